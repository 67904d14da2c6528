/*
 * Drives the app's screens under Robolectric, using helpers inherited from AppTestSupport to store
 * keys, start the main activity, click views and read text. Each test clicks a control, then
 * follows the intent that click started into the next activity and checks that activity's views,
 * the stored rows, or the actions of the intents that drawer items fire. next() and drawerItem()
 * both take the next intent from the main activity's queue of started intents, so each must be
 * called once per click, in order.
 */
package io.tempage.dorycert;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.security.KeyChain;
import android.support.design.widget.NavigationView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestSupport {

    /**
     * Takes the next started intent from the queue, asserts it targets the given class, then
     * builds that activity with the same intent so its extras reach it. If nothing was started the
     * intent is null and the getComponent() call throws.
     */
    private <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void viewShowsTheKeyAndSavingRenamesItsCard() throws Exception {
        Key key = store(new Key(Key.KeyType.PRIVATE, newKeyPair("")), "old");
        start();
        card(key.getId()).findViewById(R.id.keyView).performClick();
        KeyViewActivity view = next(KeyViewActivity.class);
        assertEquals("old", text(view.getWindow().getDecorView(), R.id.keyName));
        assertTrue(text(view.getWindow().getDecorView(), R.id.keyDetails).contains("Id: " + key.getId()));

        setText(view.getWindow().getDecorView(), R.id.keyName, "renamed");
        setText(view.getWindow().getDecorView(), R.id.keyNote, "a note");
        view.findViewById(R.id.keySave).performClick();
        // Runs idle() before reading the card and the keys row, so any work the save click queued
        // has finished.
        idle();
        assertEquals("renamed", text(card(key.getId()), R.id.keyName));
        // Checks the database row itself, not only the card, by reading name and note for this
        // key's id.
        Cursor cur = db().rawQuery("select name, note from keys where id = ?", new String[]{key.getId()});
        cur.moveToFirst();
        assertEquals("renamed", cur.getString(0));
        assertEquals("a note", cur.getString(1));
        cur.close();
    }

    @Test
    public void passphraseFinderNamesTheRightCandidateOrSaysNone() throws Exception {
        store(new Key(Key.KeyType.PRIVATE, newKeyPair("")), "plain");
        // One key is stored with an empty passphrase and one with "tiger", so the finder must name
        // only the candidate that opens the locked key.
        store(new Key(Key.KeyType.PRIVATE, newKeyPair("tiger")), "locked");
        start();
        activity.findViewById(R.id.fab_passphrase_finder).performClick();
        PassphraseFinderActivity finder = next(PassphraseFinderActivity.class);
        // Candidates are entered one per line; of lion, tiger and bear only tiger opens the locked
        // key.
        setText(finder.getWindow().getDecorView(), R.id.candidates, "lion\ntiger\nbear");
        finder.findViewById(R.id.find).performClick();
        assertEquals("found the passphrase: tiger", text(finder.getWindow().getDecorView(), R.id.result));

        // Dropping "tiger" leaves no candidate that opens the locked key, so the none message is
        // expected.
        setText(finder.getWindow().getDecorView(), R.id.candidates, "lion\nbear");
        finder.findViewById(R.id.find).performClick();
        assertEquals("none of the candidates opens the key.", text(finder.getWindow().getDecorView(), R.id.result));
    }

    /**
     * Fires the menu item as a tap would, lets queued work run, then returns the next started
     * intent, or null if none was started.
     */
    private Intent drawerItem(int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerItemsStartTheirScreensAndIntents() throws Exception {
        start();
        Intent caList = drawerItem(R.id.nav_view_ca_certificates_in_android);
        assertEquals(SystemCertificatesActivity.class.getName(), caList.getComponent().getClassName());
        ListView certificates = Robolectric.buildActivity(SystemCertificatesActivity.class, caList).setup().get()
                .findViewById(R.id.certificates);
        // Expects at least one certificate from the system list and expects each entry's text to
        // carry an "Issuer: " line.
        assertTrue(certificates.getAdapter().getCount() > 0);
        assertTrue(certificates.getAdapter().getItem(0).toString().contains("Issuer: "));

        assertEquals("com.android.settings.TRUSTED_CREDENTIALS_USER",
                drawerItem(R.id.nav_show_ca_certificates_in_android).getAction());
        assertEquals(KeyChain.createInstallIntent().getAction(),
                drawerItem(R.id.nav_install_ca_certificate_from_sdcard).getAction());
        assertEquals("com.android.credentials.RESET", drawerItem(R.id.nav_reset_all_certificates_in_android).getAction());

        // With activity checking on, starting an intent that no activity resolves fails, so the
        // same drawer item now takes the failure path and the test expects a toast that names the
        // action.
        shadowOf(activity.getApplication()).checkActivities(true);
        drawerItem(R.id.nav_show_ca_certificates_in_android);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("unable to open com.android.settings.TRUSTED_CREDENTIALS_USER"));
    }

    @Test
    public void opensourceTextOpensTheNotices() {
        start();
        activity.findViewById(R.id.opensource).performClick();
        OpensourceActivity notices = next(OpensourceActivity.class);
        // The notices screen should list the Bouncy Castle library.
        assertTrue(text(notices.getWindow().getDecorView(), R.id.notices).contains("Bouncy Castle"));
    }
}
