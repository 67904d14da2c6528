/*
 * Robolectric tests of the main card list and of the Key and CertUtils classes behind it. Rows
 * stored before start appear as cards tagged with their key type. The screen tests reach new rows
 * through the swipe-refresh listener, then check the type and name filters, removal after a
 * confirm dialog, and renaming by a "keyUpdated" broadcast. The remaining tests build Key objects
 * directly to check type detection, DER to PEM conversion, passphrase checks, shared public ids,
 * duplicate saves, and PEM block splitting.
 */
package io.tempage.dorycert;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestSupport {

    @Test
    public void startShowsStoredKeysAndRefreshShowsNewOnes() throws Exception {
        Bundle keys = newKeyPair("");
        // Both rows share the name "alice"; the asserts below show cards in storing order, private
        // first.
        store(new Key(Key.KeyType.PRIVATE, keys), "alice");
        store(new Key(Key.KeyType.PUBLIC, keys), "alice");
        start();

        List<CardView> cards = cards();
        assertEquals(2, cards.size());
        assertEquals(Key.KeyType.PRIVATE, cards.get(0).getTag());
        assertEquals(Key.KeyType.PUBLIC, cards.get(1).getTag());
        assertEquals("alice", text(cards.get(0), R.id.keyName));
        // The public card's length field reads "1024" for the pair newKeyPair makes.
        assertEquals("1024", text(cards.get(1), R.id.length));

        // A row stored after start shows up only once the list is refreshed.
        Key certificate = store(new Key(Key.KeyType.CERTIFICATE, selfSigned(keys, "alice")), "alice.crt");
        refresh();
        assertEquals(3, cards().size());
        assertEquals(Key.KeyType.CERTIFICATE, card(certificate.getId()).getTag());
    }

    private void refresh() throws Exception {
        // The support library offers no public way to fire the refresh listener. Reflection reads
        // the private field mListener and calls onRefresh as a swipe would; this breaks if that
        // field is renamed.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swiperefresh))).onRefresh();
        idle();
    }

    @Test
    public void filtersHideCardsOfOtherTypesAndNames() throws Exception {
        Bundle keys = newKeyPair("");
        Key privateKey = store(new Key(Key.KeyType.PRIVATE, keys), "server");
        Key publicKey = store(new Key(Key.KeyType.PUBLIC, keys), "client");
        start();
        Spinner spinner = activity.findViewById(R.id.spinner);
        // Position 1 shows only private keys: the private card stays visible and the public one is
        // hidden.
        spinner.setSelection(1);
        idle();
        assertEquals(View.VISIBLE, card(privateKey.getId()).getVisibility());
        assertEquals(View.GONE, card(publicKey.getId()).getVisibility());

        // a card added later follows the type filter
        Key request = store(new Key(Key.KeyType.REQUEST, selfSigned(keys, "r")), "server");
        refresh();
        assertEquals(View.GONE, card(request.getId()).getVisibility());

        // Position 0 clears the type filter before the name filter is tried.
        spinner.setSelection(0);
        idle();
        EditText nameFilter = activity.findViewById(R.id.nameFilter);
        activity.findViewById(R.id.nameFilterVisible).performClick();
        assertEquals(View.VISIBLE, nameFilter.getVisibility());
        // "cli" matches "client" but not "server", so only the public card stays visible.
        nameFilter.setText("cli");
        assertEquals(View.GONE, card(privateKey.getId()).getVisibility());
        assertEquals(View.VISIBLE, card(publicKey.getId()).getVisibility());

        // A second click hides the field as INVISIBLE rather than GONE and drops the name filter,
        // so the server card returns.
        activity.findViewById(R.id.nameFilterVisible).performClick();
        assertEquals(View.INVISIBLE, nameFilter.getVisibility());
        assertEquals(View.VISIBLE, card(privateKey.getId()).getVisibility());
    }

    @Test
    public void removeDeletesRowAndCardOnlyAfterYes() throws Exception {
        Key key = store(new Key(Key.KeyType.PRIVATE, newKeyPair("")), "gone");
        start();
        card(key.getId()).findViewById(R.id.keyRemove).performClick();
        // Answering no keeps both the card and its database row.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, cards().size());
        assertEquals(1, rows(key.getId()));

        card(key.getId()).findViewById(R.id.keyRemove).performClick();
        // OK removes the card, so card() returns null, and deletes the row.
        clickOk(dialog());
        assertNull(card(key.getId()));
        assertEquals(0, rows(key.getId()));
    }

    private int rows(String id) {
        // Counts the rows with this id in the keys table and closes the cursor before returning.
        Cursor cur = db().rawQuery("select * from keys where id = ?", new String[]{id});
        int count = cur.getCount();
        cur.close();
        return count;
    }

    @Test
    public void keyUpdatedBroadcastRenamesTheCard() throws Exception {
        Key key = store(new Key(Key.KeyType.PRIVATE, newKeyPair("")), "old");
        // recreate() replaces the activity as a rotation would; the broadcast must reach the new
        // instance to rename the card.
        activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        idle();
        activity.sendBroadcast(new Intent("keyUpdated").putExtra("id", key.getId()).putExtra("name", "new"));
        idle();
        assertEquals("new", text(card(key.getId()), R.id.keyName));
        // the activity that the rotation replaced no longer receives
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("keyUpdated")).size());
    }

    @Test
    public void keyTellsTypeFromHeaderAndKeepsDerAsPem() throws Exception {
        Bundle keys = newKeyPair("");
        Bundle certificate = selfSigned(keys, "t");
        // Passing UNKNOWN makes Key take the type from the PEM header.
        assertEquals(Key.KeyType.PRIVATE, pem(keys.getString("privateKey")).getType());
        assertEquals(Key.KeyType.PUBLIC, pem(keys.getString("publicKey")).getType());
        assertEquals(Key.KeyType.REQUEST, pem(certificate.getString("request")).getType());
        Key fromPem = pem(certificate.getString("certificate"));
        assertEquals(Key.KeyType.CERTIFICATE, fromPem.getType());

        Bundle encoded = new Bundle();
        encoded.putString("certificate", certificate.getString("certificate"));
        encoded.putBoolean("getEncoded", true);
        Cert.getInstance().loadCertificate(encoded);
        // The same certificate given as DER is stored as PEM text and gets the same id as the PEM
        // copy, so the id follows content, not input format.
        Key fromDer = new Key(encoded.getByteArray("certificateEncoded"), Key.KeyFormat.DER, Key.KeyType.CERTIFICATE);
        assertTrue(new String(fromDer.getData()).startsWith("-----BEGIN CERTIFICATE-----"));
        assertEquals(fromPem.getId(), fromDer.getId());

        try {
            // A stated type that contradicts the content throws.
            new Key(keys.getString("privateKey").getBytes(), Key.KeyFormat.PEM, Key.KeyType.CERTIFICATE);
            fail("a private key taken for a certificate");
        } catch (Exception expected) {
        }
    }

    private static Key pem(String text) throws Exception {
        return new Key(text.getBytes(), Key.KeyFormat.PEM, Key.KeyType.UNKNOWN);
    }

    @Test
    public void keyOpensEncryptedKeyOnlyWithItsPassphrase() throws Exception {
        byte[] encrypted = newKeyPair("secret").getString("privateKey").getBytes();
        // The right passphrase opens the key and marks it protected; a wrong or empty one throws.
        assertTrue(new Key(encrypted, Key.KeyFormat.PEM, Key.KeyType.UNKNOWN, "secret").getIsProtected());
        for (String wrong : new String[]{"wrong", ""}) {
            try {
                new Key(encrypted, Key.KeyFormat.PEM, Key.KeyType.UNKNOWN, wrong);
                fail("opened with \"" + wrong + "\"");
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void keysOfOnePairShareThePublicIdAndAreStoredOnce() throws Exception {
        Bundle keys = newKeyPair("");
        Key privateKey = new Key(Key.KeyType.PRIVATE, keys);
        Key publicKey = new Key(Key.KeyType.PUBLIC, keys);
        Key request = new Key(Key.KeyType.REQUEST, selfSigned(keys, "p"));
        // The private key, public key and request of one pair share a public id, while their own
        // ids differ and another pair's public id differs.
        assertEquals(privateKey.getPublicId(), publicKey.getPublicId());
        assertEquals(privateKey.getPublicId(), request.getPublicId());
        assertNotEquals(privateKey.getId(), publicKey.getId());
        assertNotEquals(privateKey.getPublicId(), new Key(Key.KeyType.PRIVATE, newKeyPair("")).getPublicId());

        assertTrue(privateKey.saveToDB(db()) >= 0);
        // Saving returns a non-negative value the first time and a negative one for a second Key
        // from the same private key.
        assertTrue(new Key(Key.KeyType.PRIVATE, keys).saveToDB(db()) < 0);
    }

    @Test
    public void splitPemsFindsEachBlockAndThrowsOnNone() throws Exception {
        Bundle keys = newKeyPair("");
        // Junk before and between blocks is skipped, and blocks keep their order; trim() is
        // compared because the whitespace kept around a block may differ.
        String text = "junk\n" + keys.getString("privateKey") + "between\n" + keys.getString("publicKey");
        List<String> pems = CertUtils.splitPems(text);
        assertEquals(2, pems.size());
        assertEquals(keys.getString("privateKey").trim(), pems.get(0).trim());
        assertEquals(keys.getString("publicKey").trim(), pems.get(1).trim());
        try {
            // Text with no block throws rather than returning an empty list.
            CertUtils.splitPems("no blocks here");
            fail("no block found, no exception");
        } catch (Exception expected) {
        }
    }
}
