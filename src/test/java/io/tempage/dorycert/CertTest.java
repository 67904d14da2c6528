package io.tempage.dorycert;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.security.KeyChain;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.misc.MiscObjectIdentifiers;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CertTest extends AppTestSupport {

    private Key stored(String id) {
        Cursor cur = db().rawQuery("select * from keys where id = ?", new String[]{id});
        Key key = cur.moveToFirst() ? new Key(cur) : null;
        cur.close();
        return key;
    }

    private int count() {
        Cursor cur = db().rawQuery("select * from keys", null);
        int count = cur.getCount();
        cur.close();
        return count;
    }

    private static boolean opens(byte[] data, String passphrase) {
        try {
            new Key(data, Key.KeyFormat.PEM, Key.KeyType.PRIVATE, passphrase);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static Object parse(Key key) throws Exception {
        return Cert.readPem(new String(key.getData()), "");
    }

    private void newKeyPairThroughDialog(String length, String passphrase) {
        activity.findViewById(R.id.fab_new_key).performClick();
        AlertDialog dialog = dialog();
        ((RadioGroup) dialog.findViewById(R.id.radioGroup)).check(R.id.optionCustom);
        setText(dialog, R.id.keyLength, length);
        setText(dialog, R.id.keyName, "pair");
        setText(dialog, R.id.keyPassphrase, passphrase);
        clickOk(dialog);
    }

    private void waitForCards(int count) throws Exception {
        for (int i = 0; i < 600 && cards().size() < count; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(count, cards().size());
    }

    @Test
    public void newKeyPairIsStoredWithOrWithoutPassphrase() throws Exception {
        start();
        newKeyPairThroughDialog("1024", "secret");
        waitForCards(2);
        Key privateKey = stored(text(cards().get(0), R.id.keyId));
        assertEquals(Key.KeyType.PRIVATE, privateKey.getType());
        assertTrue(privateKey.getIsProtected());
        assertEquals(Key.KeyType.PUBLIC, cards().get(1).getTag());
        assertEquals("1024", text(cards().get(1), R.id.length));
        assertTrue(opens(privateKey.getData(), "secret"));
        assertFalse(opens(privateKey.getData(), ""));

        newKeyPairThroughDialog("1024", "");
        waitForCards(4);
        assertFalse(stored(text(cards().get(2), R.id.keyId)).getIsProtected());

        newKeyPairThroughDialog("0", "");
        assertTrue(shows(activity.getWindow().getDecorView(), "wrong key length."));
        assertEquals(4, count());
    }

    @Test
    public void newRequestCarriesFieldsAndExtensionsAndRefusesLongCountry() throws Exception {
        Key key = store(new Key(Key.KeyType.PRIVATE, newKeyPair("")), "k");
        start();
        card(key.getId()).findViewById(R.id.keyCreateRequest).performClick();
        AlertDialog dialog = dialog();
        int[][] hints = {{R.id.countryName, R.string.country_name}, {R.id.stateOrProvinceName, R.string.state_or_province_name},
                {R.id.localityName, R.string.locality_name}, {R.id.organizationName, R.string.organization_name},
                {R.id.organizationalUnitName, R.string.organizational_unit_name}, {R.id.commonName, R.string.common_name},
                {R.id.emailAddress, R.string.email_address}};
        for (int[] hint : hints) {
            assertEquals(activity.getString(hint[1]), ((EditText) dialog.findViewById(hint[0])).getHint().toString());
        }
        setText(dialog, R.id.keyName, "req");
        setText(dialog, R.id.countryName, "KOR");
        setText(dialog, R.id.commonName, "example.org");
        clickOk(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(1, count());

        setText(dialog, R.id.countryName, "KR");
        clickOk(dialog);
        assertFalse(dialog.isShowing());
        Key request = stored(text(cards().get(1), R.id.keyId));
        assertEquals(Key.KeyType.REQUEST, request.getType());
        assertEquals(key.getPublicId(), request.getPublicId());
        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) parse(request);
        assertEquals("C=KR,CN=example.org", csr.getSubject().toString());
        Extensions extensions = Extensions.getInstance(
                csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)[0].getAttrValues().getObjectAt(0));
        assertNotNull(extensions.getExtension(Extension.basicConstraints));
        assertNotNull(extensions.getExtension(Extension.keyUsage));
    }

    private AlertDialog signDialog(Key key, String serial, String days) {
        card(key.getId()).findViewById(R.id.keySignRequest).performClick();
        idle();
        AlertDialog dialog = dialog();
        setText(dialog, R.id.keyName, "crt");
        setText(dialog, R.id.serial, serial);
        setText(dialog, R.id.days, days);
        clickOk(dialog);
        return dialog;
    }

    @Test
    public void signRequestSelfSignedRefusesWrongSerialAndDays() throws Exception {
        Bundle keys = newKeyPair("");
        Key key = store(new Key(Key.KeyType.PRIVATE, keys), "k");
        store(new Key(Key.KeyType.REQUEST, selfSigned(keys, "self")), "r");
        start();
        assertTrue(signDialog(key, "-1", "10").isShowing());
        assertTrue(dialogShows("wrong serial"));
        assertTrue(signDialog(key, "5", "0").isShowing());
        assertTrue(dialogShows("wrong days"));
        assertEquals(2, count());

        assertFalse(signDialog(key, "5", "10").isShowing());
        X509CertificateHolder certificate = (X509CertificateHolder) parse(stored(text(cards().get(2), R.id.keyId)));
        assertEquals(certificate.getSubject(), certificate.getIssuer());
        assertEquals(BigInteger.valueOf(5), certificate.getSerialNumber());
        long days = (certificate.getNotAfter().getTime() - certificate.getNotBefore().getTime()) / 86400000L;
        assertEquals(10, days);
        assertTrue(certificate.isSignatureValid(new JcaContentVerifierProviderBuilder().build(
                Cert.toPublicKey(((PKCS10CertificationRequest) parse(stored(text(cards().get(1), R.id.keyId)))).getSubjectPublicKeyInfo()))));
    }

    @Test
    public void signRequestOfAnotherKeyUsesThisKeysCertificateAsIssuer() throws Exception {
        Bundle issuerKeys = newKeyPair("");
        Key issuer = store(new Key(Key.KeyType.PRIVATE, issuerKeys), "ca");
        X509CertificateHolder issuerCertificate = (X509CertificateHolder) parse(
                store(new Key(Key.KeyType.CERTIFICATE, selfSigned(issuerKeys, "My CA")), "ca.crt"));
        store(new Key(Key.KeyType.REQUEST, selfSigned(newKeyPair(""), "leaf")), "leaf.csr");
        start();

        assertFalse(signDialog(issuer, "7", "30").isShowing());
        X509CertificateHolder certificate = (X509CertificateHolder) parse(stored(text(cards().get(3), R.id.keyId)));
        assertEquals("CN=leaf", certificate.getSubject().toString());
        assertEquals(issuerCertificate.getSubject(), certificate.getIssuer());
        assertTrue(certificate.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuerCertificate)));
        assertNotNull(certificate.getExtension(Extension.authorityKeyIdentifier));
    }

    @Test
    public void resetPassphraseReencryptsAndRefusesMismatch() throws Exception {
        Key key = store(new Key(Key.KeyType.PRIVATE, newKeyPair("old")), "k");
        start();
        card(key.getId()).findViewById(R.id.keyResetPassphrase).performClick();
        AlertDialog dialog = dialog();
        setText(dialog, R.id.keyPassphrase, "old");
        setText(dialog, R.id.keyNewPassphrase, "new");
        setText(dialog, R.id.keyNewPassphrase2, "newer");
        clickOk(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(dialogShows("please check new passphrase."));

        setText(dialog, R.id.keyNewPassphrase2, "new");
        clickOk(dialog);
        assertFalse(dialog.isShowing());
        byte[] data = stored(key.getId()).getData();
        assertTrue(opens(data, "new"));
        assertFalse(opens(data, "old"));
    }

    private AlertDialog exportDialog(Key key, File folder, int format) {
        card(key.getId()).findViewById(R.id.keyExport).performClick();
        AlertDialog dialog = dialog();
        ((RadioButton) dialog.findViewById(format)).setChecked(true);
        setText(dialog, R.id.keyPath, folder.getAbsolutePath());
        return dialog;
    }

    @Test
    public void exportWritesPemDerAndPkcs12ThatReadBack() throws Exception {
        File folder = storage();
        Bundle keys = newKeyPair("pw");
        Key key = store(new Key(Key.KeyType.PRIVATE, keys), "server.key");
        Key certificate = store(new Key(Key.KeyType.CERTIFICATE, selfSigned(keys, "server")), "server.crt");
        Key authority = store(new Key(Key.KeyType.CERTIFICATE, selfSigned(newKeyPair(""), "ca")), "ca.crt");
        start();

        AlertDialog dialog = exportDialog(key, folder, R.id.keyFormatPem);
        assertEquals("server.key", text(dialog, R.id.keyFileName));
        setText(dialog, R.id.keyPassphrase, "pw");
        ((Spinner) dialog.findViewById(R.id.certificate)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.additionalCertificates)).setSelection(1);
        clickOk(dialog);
        assertFalse(dialog.isShowing());
        List<String> pems = CertUtils.splitPems(FileUtils.readFileToString(new File(folder, "server.key"), "UTF-8"));
        assertEquals(3, pems.size());
        assertEquals(certificate.getId(), new Key(pems.get(1).getBytes(), Key.KeyFormat.PEM, Key.KeyType.UNKNOWN).getId());
        assertEquals(authority.getId(), new Key(pems.get(2).getBytes(), Key.KeyFormat.PEM, Key.KeyType.UNKNOWN).getId());

        dialog = exportDialog(key, folder, R.id.keyFormatDer);
        setText(dialog, R.id.keyPassphrase, "pw");
        clickOk(dialog);
        byte[] der = FileUtils.readFileToByteArray(new File(folder, "server.key.der"));
        assertEquals(key.getId(), new Key(der, Key.KeyFormat.DER, Key.KeyType.PRIVATE).getId());

        dialog = exportDialog(certificate, folder, R.id.keyFormatDer);
        clickOk(dialog);
        der = FileUtils.readFileToByteArray(new File(folder, "server.crt.der"));
        assertEquals(certificate.getId(), new Key(der, Key.KeyFormat.DER, Key.KeyType.CERTIFICATE).getId());

        dialog = exportDialog(key, folder, R.id.keyFormatPkcs12);
        setText(dialog, R.id.keyPassphrase, "pw");
        setText(dialog, R.id.keyNewPassphrase, "p12");
        setText(dialog, R.id.keyPkcs12Name, "server");
        ((Spinner) dialog.findViewById(R.id.certificate)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.additionalCertificates)).setSelection(1);
        clickOk(dialog);
        List<Key> contents = activity.getCertManager().loadPkcs12(
                FileUtils.readFileToByteArray(new File(folder, "server.p12")), "p12");
        assertEquals(3, contents.size());
        assertTrue(contains(contents, key.getId()) && contains(contents, certificate.getId()) && contains(contents, authority.getId()));
    }

    private static boolean contains(List<Key> keys, String id) {
        for (Key key : keys) {
            if (key.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void installHandsTheCertificateAndNameToTheInstaller() throws Exception {
        Key certificate = store(new Key(Key.KeyType.CERTIFICATE, selfSigned(newKeyPair(""), "i")), "mine");
        start();
        card(certificate.getId()).findViewById(R.id.keyInstall).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(KeyChain.createInstallIntent().getAction(), intent.getAction());
        assertArrayEquals(certificate.getData(), intent.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE));
        assertEquals("mine", intent.getStringExtra(KeyChain.EXTRA_NAME));
    }

    private static Bundle sign(Bundle keys, String extensions) throws Exception {
        Bundle args = selfSigned(keys, "rules");
        args.putString("extensions", extensions);
        Cert.getInstance().signRequest(args);
        return args;
    }

    @Test
    public void extensionTextTakesEachSupportedNameAndRefusesUnknownOnes() throws Exception {
        Bundle keys = newKeyPair("");
        X509CertificateHolder certificate = (X509CertificateHolder) Cert.readPem(sign(keys, ""
                + "# a comment = ignored\n\n"
                + "basicConstraints = critical,CA:TRUE,pathlen:1\n"
                + "keyUsage = digitalSignature, keyCertSign\n"
                + "extendedKeyUsage = serverAuth, clientAuth\n"
                + "subjectKeyIdentifier=hash\n"
                + "authorityKeyIdentifier=keyid:always,issuer:always\n"
                + "subjectAltName = DNS:example.org, IP:127.0.0.1, email:me@example.org\n"
                + "nsCertType = server, sslCA\n"
                + "nsComment\t\t= \"made here\"  # trailing comment\n").getString("certificate"), "");
        Extensions extensions = certificate.getExtensions();
        assertEquals(8, extensions.getExtensionOIDs().length);
        BasicConstraints basicConstraints = BasicConstraints.fromExtensions(extensions);
        assertTrue(basicConstraints.isCA() && extensions.getExtension(Extension.basicConstraints).isCritical());
        assertEquals(BigInteger.ONE, basicConstraints.getPathLenConstraint());
        assertTrue(KeyUsage.fromExtensions(extensions).hasUsages(KeyUsage.digitalSignature | KeyUsage.keyCertSign));
        assertFalse(KeyUsage.fromExtensions(extensions).hasUsages(KeyUsage.keyEncipherment));
        assertTrue(ExtendedKeyUsage.fromExtensions(extensions).hasKeyPurposeId(KeyPurposeId.id_kp_clientAuth));
        assertEquals(3, GeneralNames.fromExtensions(extensions, Extension.subjectAlternativeName).getNames().length);
        AuthorityKeyIdentifier authority = AuthorityKeyIdentifier.fromExtensions(extensions);
        assertArrayEquals(SubjectKeyIdentifier.fromExtensions(extensions).getKeyIdentifier(), authority.getKeyIdentifier());
        assertEquals(BigInteger.ONE, authority.getAuthorityCertSerialNumber());
        assertEquals("made here", DERIA5String.getInstance(
                extensions.getExtensionParsedValue(MiscObjectIdentifiers.netscapeCertComment)).getString());
        assertNotNull(extensions.getExtension(MiscObjectIdentifiers.netscapeCertType));

        for (String wrong : new String[]{"fooBar = 1", "keyUsage = flying", "subjectAltName = IP:nowhere"}) {
            try {
                sign(keys, wrong);
                fail(wrong);
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().contains(wrong.substring(0, wrong.indexOf(' '))));
            }
        }
    }

    @Test
    public void everyCipherAndDigestOfTheDialogsWorks() throws Exception {
        for (String cipher : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.cipher)) {
            Bundle keys = new Bundle();
            keys.putInt("kbits", 1024);
            keys.putString("cipher", cipher);
            keys.putString("passphrase", "pw");
            Cert.getInstance().generateKeyPair(keys);
            assertTrue(cipher, keys.getString("privateKey").contains(cipher.toUpperCase()));
            assertTrue(cipher, opens(keys.getString("privateKey").getBytes(), "pw"));
        }
        Bundle keys = newKeyPair("");
        for (String digest : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.csr_digest)) {
            Bundle args = new Bundle();
            args.putString("privateKey", keys.getString("privateKey"));
            args.putString("digest", digest);
            Cert.getInstance().generateRequest(args);
            assertEquals(digest, Key.KeyType.REQUEST, new Key(Key.KeyType.REQUEST, args).getType());
        }
    }

    @Test
    public void passphrasePathsOpenOnlyWithTheRightOneAndResetCanRemoveIt() throws Exception {
        Bundle args = new Bundle();
        args.putString("privateKey", newKeyPair("pw").getString("privateKey"));
        for (String wrong : new String[]{"", "nope"}) {
            args.putString("passphrase", wrong);
            try {
                Cert.getInstance().loadPrivateKey(args);
                fail("opened with \"" + wrong + "\"");
            } catch (Exception e) {
                assertTrue(e.getMessage().contains("passphrase"));
            }
        }
        args.putString("passphrase", "pw");
        args.putString("newPassphrase", "");
        Cert.getInstance().resetPrivateKeyPassphrase(args);
        assertFalse(args.getString("privateKey").contains("ENCRYPTED"));
        assertFalse(new Key(Key.KeyType.PRIVATE, args).getIsProtected());
    }
}
