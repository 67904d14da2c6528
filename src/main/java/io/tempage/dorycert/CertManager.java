/*
 * Reads the keys and certificates out of a PKCS#12 file, and splits pasted PEM text into blocks
 * that are saved to the keys database in one transaction. Saved keys get cards on the screen only
 * after the whole save succeeds.
 */
package io.tempage.dorycert;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

import java.util.ArrayList;
import java.util.Date;

/**
 * Reads PKCS#12 files and saves pasted PEM text as keys.
 */
public class CertManager {
    private final MainCardViewManager cardViewManager;
    private final SQLiteDatabase keysDb;

    public CertManager(Context context, MainCardViewManager cardViewManager, SQLiteDatabase keysDb) {
        this.cardViewManager = cardViewManager;
        this.keysDb = keysDb;
    }

    /**
     * The private key and each certificate of a PKCS#12 file, as PEM keys. A wrong passphrase or
     * a file that isn't PKCS#12 throws.
     */
    public ArrayList<Key> loadPkcs12(byte[] data, String passphrase) throws Exception {
        char[] password = passphrase.toCharArray();
        PKCS12PfxPdu pfx;
        try {
            pfx = new PKCS12PfxPdu(data);
        } catch (Exception e) {
            throw new Exception("not a PKCS#12 file.");
        }
        // The MAC is checked only when the file has one, so a wrong passphrase is caught here
        // before any decryption is tried.
        if (pfx.hasMac() && !pfx.isMacValid(new JcePKCS12MacCalculatorBuilderProvider().setProvider(Cert.BC), password)) {
            throw new Exception("wrong passphrase.");
        }
        // One decryptor built from the passphrase serves both encrypted content blocks and
        // shrouded key bags.
        InputDecryptorProvider decryptor = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(Cert.BC).build(password);
        ArrayList<Key> keys = new ArrayList<>();
        for (ContentInfo info : pfx.getContentInfos()) {
            // Encrypted content blocks need the decryptor to be read; plain data blocks are read
            // directly.
            PKCS12SafeBagFactory factory = info.getContentType().equals(PKCSObjectIdentifiers.encryptedData)
                    ? new PKCS12SafeBagFactory(info, decryptor) : new PKCS12SafeBagFactory(info);
            for (PKCS12SafeBag bag : factory.getSafeBags()) {
                Object value = bag.getBagValue();
                // A shrouded key bag is decrypted first, so the check below sees a PrivateKeyInfo.
                if (value instanceof PKCS8EncryptedPrivateKeyInfo) {
                    value = ((PKCS8EncryptedPrivateKeyInfo) value).decryptPrivateKeyInfo(decryptor);
                }
                if (value instanceof PrivateKeyInfo) {
                    // Only private keys and certificates are kept, written out as PEM; bags of any
                    // other kind are skipped.
                    keys.add(new Key(Cert.toPem(value).getBytes(), Key.KeyFormat.PEM, Key.KeyType.PRIVATE));
                } else if (value instanceof X509CertificateHolder) {
                    keys.add(new Key(Cert.toPem(value).getBytes(), Key.KeyFormat.PEM, Key.KeyType.CERTIFICATE));
                }
            }
        }
        return keys;
    }

    /**
     * Saves each PEM block of the text under the name in one transaction, adds its card and closes
     * the dialog. Otherwise nothing is saved, a Snackbar says why and the dialog stays.
     */
    public void parseMultiplePemsAndSave(Context context, String text, String name, View dialogLayout, AlertDialog dialog) {
        ArrayList<Key> keys = new ArrayList<>();
        // Every block is saved inside one transaction, so a failure on any block leaves none of
        // them stored.
        keysDb.beginTransaction();
        try {
            Date now = new Date();
            for (String pem : CertUtils.splitPems(text)) {
                Key key = new Key(pem.getBytes(), Key.KeyFormat.PEM, Key.KeyType.UNKNOWN);
                key.setName(name);
                // A negative result from saveToDB counts as a failed save, such as a duplicate,
                // and aborts the whole import.
                if (key.saveToDB(keysDb, now) < 0) {
                    throw new Exception("unable to save. Please check duplicates.");
                }
                keys.add(key);
            }
            keysDb.setTransactionSuccessful();
        } catch (Exception e) {
            Dory.e(e.getMessage());
            Snackbar.make(dialogLayout, "unable to import the keys.\n" + e.getMessage(), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return;
        } finally {
            // Ending the transaction without setTransactionSuccessful rolls back every save made
            // so far.
            keysDb.endTransaction();
        }
        // Cards are added only after the commit, so the screen never shows keys that were rolled
        // back.
        for (Key key : keys) {
            cardViewManager.addCardView(key);
        }
        dialog.dismiss();
    }
}
