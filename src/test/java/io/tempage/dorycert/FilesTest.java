/*
 * Robolectric tests that write key files into a storage folder, then drive the main activity's
 * import, inspect, export and file-picker dialogs. Each test builds its key material and files
 * before start(), then clicks views and checks the resulting cards, dialog text or started
 * intents. Three helpers support them: write puts bytes on disk, pkcs12 asks Cert for a PKCS#12
 * blob, and choose picks an entry in the list of the dialog shown last. The last test calls
 * CertManager.loadPkcs12 directly to check which inputs it refuses.
 */
package io.tempage.dorycert;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilesTest extends AppTestSupport {

    /**
     * Returns the written file so callers can feed its name and absolute path into dialog fields.
     */
    private static File write(File folder, String name, byte[] data) throws Exception {
        File file = new File(folder, name);
        FileUtils.writeByteArrayToFile(file, data);
        return file;
    }

    /**
     * Cert takes its request and returns its result in the same Bundle. A null certificate leaves
     * out the "certificate" entry, so the blob holds only the key, as plain.p12 below relies on.
     */
    private static byte[] pkcs12(Bundle keys, String certificate, String passphrase) throws Exception {
        Bundle args = new Bundle();
        args.putString("privateKey", keys.getString("privateKey"));
        if (certificate != null) {
            args.putString("certificate", certificate);
        }
        args.putString("newPassphrase", passphrase);
        args.putBoolean("getPkcs12", true);
        // The output is read from args under "pkcs12" after this call.
        Cert.getInstance().loadPrivateKey(args);
        return args.getByteArray("pkcs12");
    }

    /** Clicks the entry of the FileDialog shown last. */
    private static void choose(String entry) {
        ListView list = dialog().getListView();
        // The whole list is scanned for an exact match, and the first match is clicked with
        // position and id both set to i.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(entry)) {
                list.performItemClick(null, i, i);
                // Lets the click's handlers finish before the caller reads the dialog or activity.
                idle();
                return;
            }
        }
        fail(entry + " is not listed");
    }

    @Test
    public void importPemTextSavesEachBlockOrSaysWhyNot() throws Exception {
        // An empty passphrase means the pasted private key opens without one.
        Bundle keys = newKeyPair("");
        start();
        activity.findViewById(R.id.fab_import_pem_text).performClick();
        AlertDialog dialog = dialog();
        setText(dialog, R.id.keyName, "pasted");
        setText(dialog, R.id.keys, "nothing to see");
        clickOk(dialog);
        // Text with no PEM block keeps the dialog open with an explanation and adds no card.
        assertTrue(dialog.isShowing());
        assertTrue(dialogShows("no PEM block"));
        assertEquals(0, cards().size());

        // A certificate followed by a private key makes two cards; the certificate card comes
        // first and the second card carries the typed name.
        setText(dialog, R.id.keys, selfSigned(keys, "c").getString("certificate") + keys.getString("privateKey"));
        clickOk(dialog);
        assertFalse(dialog.isShowing());
        assertEquals(2, cards().size());
        assertEquals(Key.KeyType.CERTIFICATE, cards().get(0).getTag());
        assertEquals("pasted", text(cards().get(1), R.id.keyName));
    }

    /**
     * Fills every field but does not press OK, so a test can press it again after changing a
     * field, as the duplicates case does.
     */
    private AlertDialog importDialog(File file, int format, int type, String passphrase) {
        activity.findViewById(R.id.fab_import_file).performClick();
        AlertDialog dialog = dialog();
        setText(dialog, R.id.keyName, file.getName());
        setText(dialog, R.id.keyPath, file.getAbsolutePath());
        ((RadioButton) dialog.findViewById(format)).setChecked(true);
        ((RadioButton) dialog.findViewById(type)).setChecked(true);
        setText(dialog, R.id.keyPassphrase, passphrase);
        return dialog;
    }

    @Test
    public void importFileReadsPemDerAndPkcs12AndHandlesDuplicates() throws Exception {
        File folder = storage();
        Bundle keys = newKeyPair("pw");
        Bundle certificate = selfSigned(keys, "imported");
        // The copy carries the getEncoded flag, so the two load calls below add the DER forms
        // "privateKeyEncoded" and "certificateEncoded" to it.
        Bundle encoded = new Bundle();
        encoded.putAll(certificate);
        encoded.putBoolean("getEncoded", true);
        Cert.getInstance().loadPrivateKey(encoded);
        Cert.getInstance().loadCertificate(encoded);
        Bundle other = newKeyPair("");
        start();

        // The PEM private key was made with passphrase "pw", which the dialog must supply.
        clickOk(importDialog(write(folder, "enc.pem", keys.getString("privateKey").getBytes()),
                R.id.keyFormatPem, R.id.keyTypePrivate, "pw"));
        assertEquals(Key.KeyType.PRIVATE, cards().get(0).getTag());
        clickOk(importDialog(write(folder, "cert.der", encoded.getByteArray("certificateEncoded")),
                R.id.keyFormatDer, R.id.keyTypeCertificate, ""));
        assertEquals(Key.KeyType.CERTIFICATE, cards().get(1).getTag());
        // key.der is the enc.pem key in DER form, so importing it is a duplicate: the dialog stays
        // open with a warning and the card count stays 2.
        File keyDer = write(folder, "key.der", encoded.getByteArray("privateKeyEncoded"));
        AlertDialog dialog = importDialog(keyDer, R.id.keyFormatDer, R.id.keyTypePrivate, "");
        clickOk(dialog);
        assertTrue(dialogShows("Please check duplicates"));
        assertEquals(2, cards().size());
        ((Switch) dialog.findViewById(R.id.skipDuplicates)).setChecked(true);
        clickOk(dialog);
        assertFalse(dialog.isShowing());
        assertEquals(2, cards().size());

        // The PKCS#12 holds a key and its certificate, so the count goes from 2 to 4 and the last
        // card takes the file name.
        clickOk(importDialog(write(folder, "other.p12", pkcs12(other, selfSigned(other, "o").getString("certificate"), "p12")),
                R.id.keyFormatPkcs12, R.id.keyTypePrivate, "p12"));
        assertEquals(4, cards().size());
        assertEquals("other.p12", text(cards().get(3), R.id.keyName));

        dialog = importDialog(keyDer, R.id.keyFormatDer, R.id.keyTypePrivate, "");
        // The path button opens a file picker, and the chosen entry replaces the path already
        // typed.
        dialog.findViewById(R.id.btnKeyPath).performClick();
        choose("enc.pem");
        assertEquals(new File(folder, "enc.pem").getAbsolutePath(), text(dialog, R.id.keyPath));
    }

    /**
     * Returns null when the chosen file starts no activity.
     */
    private Intent inspect(String name) {
        activity.findViewById(R.id.fab_inspect_file).performClick();
        choose(name);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void inspectShowsFilesAndAsksForWhatItCannotTell() throws Exception {
        File folder = storage();
        Bundle keys = newKeyPair("pw");
        String certificate = selfSigned(keys, "inspected").getString("certificate");
        write(folder, "cert.pem", certificate.getBytes());
        write(folder, "plain.p12", pkcs12(newKeyPair(""), null, ""));
        write(folder, "enc.key", keys.getString("privateKey").getBytes());
        write(folder, "empty", new byte[0]);
        start();

        Intent intent = inspect("cert.pem");
        // The intent is replayed into a fresh KeysViewActivity to read the details it renders.
        String details = text(Robolectric.buildActivity(KeysViewActivity.class, intent).setup().get()
                .getWindow().getDecorView(), R.id.keyDetails);
        assertTrue(details, details.contains("Type: CERTIFICATE") && details.contains("Subject: CN=inspected")
                && details.contains("Serial: 1") && details.contains("Not after:") && details.contains(certificate.trim()));
        // A PKCS#12 without a certificate yields a "keys" list of exactly one entry.
        assertEquals(1, ((ArrayList<?>) inspect("plain.p12").getSerializableExtra("keys")).size());

        // An encrypted key cannot be read without its passphrase, so nothing starts; a dialog with
        // the path filled in asks for it.
        assertNull(inspect("enc.key"));
        AlertDialog dialog = dialog();
        assertEquals(new File(folder, "enc.key").getAbsolutePath(), text(dialog, R.id.keyPath));
        setText(dialog, R.id.keyPassphrase, "pw");
        clickOk(dialog);
        Key key = (Key) ((ArrayList<?>) shadowOf(activity).getNextStartedActivity().getSerializableExtra("keys")).get(0);
        assertTrue(key.getIsProtected());
        assertEquals(Key.KeyType.PRIVATE, key.getType());

        // A zero-byte file starts nothing and reports "wrong file." on the main screen.
        assertNull(inspect("empty"));
        assertTrue(shows(activity.getWindow().getDecorView(), "wrong file."));
    }

    @Test
    public void exportFolderButtonPutsTheChosenFolderInThePath() throws Exception {
        File folder = storage();
        // Folders are listed with a trailing slash, so this one appears as "out/".
        new File(folder, "out").mkdirs();
        Key key = store(new Key(Key.KeyType.PUBLIC, newKeyPair("")), "k");
        start();
        card(key.getId()).findViewById(R.id.keyExport).performClick();
        AlertDialog export = dialog();
        export.findViewById(R.id.btnKeyPath).performClick();
        // Choosing a folder and pressing OK in the picker copies its path into the export dialog,
        // which stays referenced by export.
        choose("out/");
        clickOk(dialog());
        assertEquals(new File(folder, "out").getAbsolutePath(), text(export, R.id.keyPath));
    }

    @Test
    public void fileDialogListsUpFoldersThenMatchingFiles() throws Exception {
        File folder = storage();
        new File(folder, "b").mkdirs();
        new File(folder, "a").mkdirs();
        write(folder, "z.pem", new byte[1]);
        write(folder, "y.pem", new byte[1]);
        write(folder, "x.der", new byte[1]);
        start();
        // ".." comes first, then folders sorted by name whatever their creation order, then files
        // sorted by name.
        assertArrayEquals(new String[]{"..", "a/", "b/", "x.der", "y.pem", "z.pem"},
                new FileDialog(activity, folder, null).listEntries());
        // The ".PEM" filter matches lower-case ".pem" names, so the match ignores case; folders
        // stay listed.
        assertArrayEquals(new String[]{"..", "a/", "b/", "y.pem", "z.pem"},
                new FileDialog(activity, folder, ".PEM").listEntries());
        FileDialog directories = new FileDialog(activity, folder);
        // In folder mode only ".." and folders remain.
        directories.setSelectDirectoryOption(true);
        assertEquals(Arrays.asList("..", "a/", "b/"), Arrays.asList(directories.listEntries()));
    }

    @Test
    public void loadPkcs12RefusesWrongPassphraseAndOtherFiles() throws Exception {
        byte[] p12 = pkcs12(newKeyPair(""), null, "right");
        CertManager certManager = start().getCertManager();
        // With the right passphrase the key-only blob yields one entry.
        assertEquals(1, certManager.loadPkcs12(p12, "right").size());
        // Each row pairs bytes with a passphrase: the right blob with a wrong passphrase, and
        // bytes that are not PKCS#12; both must throw.
        for (Object[] wrong : new Object[][]{{p12, "wrong"}, {"not pkcs12".getBytes(), ""}}) {
            try {
                certManager.loadPkcs12((byte[]) wrong[0], (String) wrong[1]);
                fail("read with " + wrong[1]);
            } catch (Exception expected) {
            }
        }
    }
}
