package io.tempage.dorycert;

import android.Manifest;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: starting the app, reading its cards and dialogs, and making keys.
 */
abstract class AppTestSupport {
    MainActivity activity;

    MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Mounts external storage and grants the storage permission, as a user's device would.
     */
    static File storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File directory = Environment.getExternalStorageDirectory();
        directory.mkdirs();
        return directory;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SQLiteDatabase keysDb;

    SQLiteDatabase db() {
        if (keysDb == null) {
            keysDb = new KeysDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        }
        return keysDb;
    }

    List<CardView> cards() {
        LinearLayout layout = activity.findViewById(R.id.linearLayout);
        List<CardView> cards = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            cards.add((CardView) layout.getChildAt(i));
        }
        return cards;
    }

    CardView card(String id) {
        for (CardView card : cards()) {
            if (text(card, R.id.keyId).equals(id)) {
                return card;
            }
        }
        return null;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void setText(View view, int id, String text) {
        ((TextView) view.findViewById(id)).setText(text);
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    static void setText(Dialog dialog, int id, String text) {
        setText(dialog.getWindow().getDecorView(), id, text);
    }

    static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void clickOk(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Whether a TextView under the root shows a text that contains the given one.
     */
    static boolean shows(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean dialogShows(String text) {
        return shows(dialog().getWindow().getDecorView(), text);
    }

    static Bundle newKeyPair(String passphrase) throws Exception {
        Bundle keys = new Bundle();
        keys.putInt("kbits", 1024);
        if (!passphrase.isEmpty()) {
            keys.putString("cipher", "aes-256-cbc");
            keys.putString("passphrase", passphrase);
        }
        Cert.getInstance().generateKeyPair(keys);
        return keys;
    }

    /**
     * A request of the key pair's, with the common name, and its self-signed certificate.
     */
    static Bundle selfSigned(Bundle keys, String commonName) throws Exception {
        Bundle args = new Bundle();
        args.putString("privateKey", keys.getString("privateKey"));
        args.putString("passphrase", keys.getString("passphrase", ""));
        args.putString("commonName", commonName);
        args.putString("digest", "sha256");
        args.putString("extensions", "basicConstraints = critical,CA:true");
        Cert.getInstance().generateRequest(args);
        args.putBoolean("isSelfSigned", true);
        args.putString("serial", "1");
        args.putInt("days", 30);
        Cert.getInstance().signRequest(args);
        return args;
    }

    Key store(Key key, String name) {
        key.setName(name);
        if (key.saveToDB(db()) < 0) {
            throw new AssertionError("not stored");
        }
        return key;
    }
}
