/*
 * Performs RSA key, certificate-request, certificate and PKCS#12 work with BouncyCastle, each
 * public method reading named inputs from a Bundle and writing its results back into the same
 * Bundle. Private keys enter through readPrivateKey, which hands the PEM text and "passphrase" to
 * readPem. The signer method turns that same key into a digest-with-RSA signer for requests and
 * certificates. Extensions for both requests and certificates come from parseExtensions, which
 * reads OpenSSL-style config lines through the three word tables filled in the static block.
 * Results leave through the toPem overloads as OpenSSL PEM, encrypted when a cipher and passphrase
 * are given.
 */
package io.tempage.dorycert;

import android.os.Bundle;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.misc.MiscObjectIdentifiers;
import org.bouncycastle.asn1.misc.NetscapeCertType;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMEncryptor;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.bouncycastle.util.IPAddress;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's RSA work on BouncyCastle. Each call takes its arguments from a Bundle and leaves its
 * results in the same Bundle; PEM in and out is OpenSSL's.
 */
public class Cert {
    /**
     * One provider object handed to every JCA and BouncyCastle builder here through setProvider,
     * and to CertManager's builders as well, so algorithm lookups resolve against this object.
     */
    static final Provider BC = new BouncyCastleProvider();
    /**
     * Every method works only on its arguments and static tables, so one shared instance serves
     * all callers.
     */
    private static final Cert instance = new Cert();

    /**
     * These three tables map OpenSSL config words to BouncyCastle values. They are filled once in
     * the static block and only read afterwards, by bits() and the extendedKeyUsage case of
     * parseExtensions.
     */
    private static final Map<String, Integer> KEY_USAGES = new HashMap<>();
    private static final Map<String, Integer> NS_CERT_TYPES = new HashMap<>();
    private static final Map<String, KeyPurposeId> KEY_PURPOSES = new HashMap<>();

    static {
        KEY_USAGES.put("digitalSignature", KeyUsage.digitalSignature);
        KEY_USAGES.put("nonRepudiation", KeyUsage.nonRepudiation);
        KEY_USAGES.put("keyEncipherment", KeyUsage.keyEncipherment);
        KEY_USAGES.put("dataEncipherment", KeyUsage.dataEncipherment);
        KEY_USAGES.put("keyAgreement", KeyUsage.keyAgreement);
        KEY_USAGES.put("keyCertSign", KeyUsage.keyCertSign);
        KEY_USAGES.put("cRLSign", KeyUsage.cRLSign);
        KEY_USAGES.put("encipherOnly", KeyUsage.encipherOnly);
        KEY_USAGES.put("decipherOnly", KeyUsage.decipherOnly);
        // Each value is a bit mask; bits() ORs the masks of all listed words into one int for
        // NetscapeCertType.
        NS_CERT_TYPES.put("client", NetscapeCertType.sslClient);
        NS_CERT_TYPES.put("server", NetscapeCertType.sslServer);
        NS_CERT_TYPES.put("email", NetscapeCertType.smime);
        NS_CERT_TYPES.put("objsign", NetscapeCertType.objectSigning);
        NS_CERT_TYPES.put("reserved", NetscapeCertType.reserved);
        NS_CERT_TYPES.put("sslCA", NetscapeCertType.sslCA);
        NS_CERT_TYPES.put("emailCA", NetscapeCertType.smimeCA);
        NS_CERT_TYPES.put("objCA", NetscapeCertType.objectSigningCA);
        KEY_PURPOSES.put("serverAuth", KeyPurposeId.id_kp_serverAuth);
        KEY_PURPOSES.put("clientAuth", KeyPurposeId.id_kp_clientAuth);
        KEY_PURPOSES.put("codeSigning", KeyPurposeId.id_kp_codeSigning);
        KEY_PURPOSES.put("emailProtection", KeyPurposeId.id_kp_emailProtection);
        KEY_PURPOSES.put("timeStamping", KeyPurposeId.id_kp_timeStamping);
        KEY_PURPOSES.put("OCSPSigning", KeyPurposeId.id_kp_OCSPSigning);
    }

    public static Cert getInstance() {
        return instance;
    }

    /**
     * In "kbits", and "cipher" with "passphrase" to encrypt the private key; out "privateKey" and
     * "publicKey" (PEM).
     */
    public void generateKeyPair(Bundle args) throws Exception {
        // The Bundle value goes straight to initialize as the modulus size in bits, e.g. 2048.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", BC);
        generator.initialize(args.getInt("kbits"));
        KeyPair keyPair = generator.generateKeyPair();
        // An empty or missing passphrase writes the key as plain PEM, and "cipher" is read only
        // when a passphrase is present.
        String passphrase = args.getString("passphrase", "");
        args.putString("privateKey", passphrase.isEmpty() ? toPem(keyPair.getPrivate())
                : toPem(keyPair.getPrivate(), args.getString("cipher"), passphrase));
        args.putString("publicKey", toPem(keyPair.getPublic()));
    }

    /**
     * In "privateKey", "passphrase", the subject fields, "extensions" and "digest"; out "request".
     */
    public void generateRequest(Bundle args) throws Exception {
        // The private key is decrypted with "passphrase", and its public half is derived from it,
        // so no separate public key input is needed; only RSA keys get past toPublicKey.
        PrivateKeyInfo privateKeyInfo = readPrivateKey(args);
        PublicKey publicKey = toPublicKey(privateKeyInfo);
        X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE);
        // The two arrays run in parallel: fields[i] is the Bundle key for oids[i]. Present fields
        // are added in this fixed order C, ST, L, O, OU, CN, emailAddress, and absent ones are
        // skipped.
        String[] fields = {"countryName", "stateOrProvinceName", "localityName", "organizationName",
                "organizationalUnitName", "commonName", "emailAddress"};
        ASN1ObjectIdentifier[] oids = {BCStyle.C, BCStyle.ST, BCStyle.L, BCStyle.O, BCStyle.OU,
                BCStyle.CN, BCStyle.EmailAddress};
        for (int i = 0; i < fields.length; i++) {
            if (args.containsKey(fields[i])) {
                subject.addRDN(oids[i], args.getString(fields[i]));
            }
        }
        X500Name name = subject.build();
        // The request's own key is passed as both subject and issuer key because a request is
        // signed by that key. Issuer name and serial are null, so an authorityKeyIdentifier here
        // can carry only a key identifier.
        SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
        ExtensionsGenerator extensions = parseExtensions(args.getString("extensions", ""),
                publicKeyInfo, publicKeyInfo, null, null, name);
        JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(name, publicKey);
        // With no extension lines, the request carries no extensionRequest attribute at all.
        if (!extensions.isEmpty()) {
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate());
        }
        // The request is signed with the key being certified, using the "digest" chosen in signer.
        args.putString("request", toPem(builder.build(signer(args, privateKeyInfo))));
    }

    /**
     * In "privateKey", "passphrase", "request", "days", "serial", "isSelfSigned",
     * "issuerCertificate", "extensions" and "digest"; out "certificate".
     */
    public void signRequest(Bundle args) throws Exception {
        // This is the signing key: for a self-signed certificate it is the request's own key,
        // otherwise the issuer's key. The code does not check that it matches either public key.
        PrivateKeyInfo privateKeyInfo = readPrivateKey(args);
        // The request is parsed with an empty passphrase, since only keys can be encrypted.
        Object request = readPem(args.getString("request", ""), "");
        if (!(request instanceof PKCS10CertificationRequest)) {
            throw new Exception("the request is not a certificate request.");
        }
        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) request;
        // The serial is decimal text, e.g. "1000" gives 1000; text that is not a number throws
        // NumberFormatException.
        BigInteger serial = new BigInteger(args.getString("serial"));
        // These defaults describe the self-signed case. The certificate's issuer is the request's
        // own subject, and its key feeds authorityKeyIdentifier. The issuer name and serial for
        // "issuer:always" are the subject itself and the new serial.
        X500Name issuer = csr.getSubject();
        SubjectPublicKeyInfo issuerKey = csr.getSubjectPublicKeyInfo();
        X500Name issuerOfIssuer = issuer;
        BigInteger issuerSerial = serial;
        // Otherwise everything issuer-related comes from the issuer certificate. Its subject
        // becomes this certificate's issuer and its key the authority key. Its own issuer and
        // serial go into an authorityKeyIdentifier that asks for the issuer.
        if (!args.getBoolean("isSelfSigned")) {
            Object issuerCertificate = readPem(args.getString("issuerCertificate", ""), "");
            if (!(issuerCertificate instanceof X509CertificateHolder)) {
                throw new Exception("the issuer is not a certificate.");
            }
            X509CertificateHolder holder = (X509CertificateHolder) issuerCertificate;
            issuer = holder.getSubject();
            issuerKey = holder.getSubjectPublicKeyInfo();
            issuerOfIssuer = holder.getIssuer();
            issuerSerial = holder.getSerialNumber();
        }
        // Milliseconds are cut to whole seconds, e.g. 12345 ms becomes 12000 ms.
        Date notBefore = new Date(System.currentTimeMillis() / 1000 * 1000);
        // The long constant makes the product a long, so 3650 days gives 315360000000 ms without
        // int overflow.
        Date notAfter = new Date(notBefore.getTime() + args.getInt("days") * 86400000L);
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer, serial, notBefore,
                notAfter, csr.getSubject(), csr.getSubjectPublicKeyInfo());
        // Extensions are built with the request key as subject key and the issuer key as authority
        // key, then copied one at a time into the builder. Any extensions inside the request
        // itself are not carried over.
        Extensions extensions = parseExtensions(args.getString("extensions", ""),
                csr.getSubjectPublicKeyInfo(), issuerKey, issuerOfIssuer, issuerSerial, csr.getSubject()).generate();
        for (ASN1ObjectIdentifier oid : extensions.getExtensionOIDs()) {
            builder.addExtension(extensions.getExtension(oid));
        }
        args.putString("certificate", toPem(builder.build(signer(args, privateKeyInfo))));
    }

    /**
     * In "privateKey", "passphrase", "newPassphrase" and "cipher"; out "privateKey", encrypted with
     * the new passphrase, or plain when it is empty.
     */
    public void resetPrivateKeyPassphrase(Bundle args) throws Exception {
        // The key is decrypted with the old "passphrase" and re-encoded, so only the outer
        // protection changes, not the key.
        PrivateKey privateKey = toPrivateKey(readPrivateKey(args));
        String newPassphrase = args.getString("newPassphrase", "");
        args.putString("privateKey", newPassphrase.isEmpty() ? toPem(privateKey)
                : toPem(privateKey, args.getString("cipher"), newPassphrase));
    }

    /**
     * In "privateKey" and "passphrase"; with "getEncoded" out "privateKeyEncoded" (DER), with
     * "getPkcs12" out "pkcs12": the key ("privateKey" "" leaves it out), "certificate" and each of
     * "certificateAuthorities", protected by "newPassphrase" and named "pkcs12Name".
     */
    public void loadPrivateKey(Bundle args) throws Exception {
        String pem = args.getString("privateKey", "");
        // An empty "privateKey" leaves privateKey null, which lets a PKCS#12 hold certificates
        // only.
        PrivateKey privateKey = pem.isEmpty() ? null : toPrivateKey(readPrivateKey(args));
        if (args.getBoolean("getEncoded")) {
            args.putByteArray("privateKeyEncoded", privateKey.getEncoded());
        }
        if (args.getBoolean("getPkcs12")) {
            // This one passphrase protects the certificate bag encryption, the key bag encryption
            // and the MAC; a missing value gives an empty char array.
            char[] passphrase = args.getString("newPassphrase", "").toCharArray();
            String name = args.getString("pkcs12Name", "");
            List<PKCS12SafeBag> certificates = new ArrayList<>();
            // The own certificate goes first and the authorities follow, so index 0 is the own
            // certificate only when "certificate" was given, which the check at i == 0 repeats.
            List<String> pems = new ArrayList<>();
            if (args.containsKey("certificate")) {
                pems.add(args.getString("certificate"));
            }
            if (args.containsKey("certificateAuthorities")) {
                pems.addAll(args.getStringArrayList("certificateAuthorities"));
            }
            byte[] localKeyId = null;
            for (int i = 0; i < pems.size(); i++) {
                Object certificate = readPem(pems.get(i), "");
                if (!(certificate instanceof X509CertificateHolder)) {
                    throw new Exception("not a certificate.");
                }
                PKCS12SafeBagBuilder bag = new PKCS12SafeBagBuilder((X509CertificateHolder) certificate);
                if (i == 0 && args.containsKey("certificate")) {
                    // The local key id is the subject key identifier of the certificate's public
                    // key. Setting the same id and friendly name on the certificate bag and the
                    // key bag pairs the two inside the file.
                    localKeyId = new JcaX509ExtensionUtils().createSubjectKeyIdentifier(
                            ((X509CertificateHolder) certificate).getSubjectPublicKeyInfo()).getKeyIdentifier();
                    bag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(name));
                    bag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DEROctetString(localKeyId));
                }
                certificates.add(bag.build());
            }
            PKCS12PfxPduBuilder pfx = new PKCS12PfxPduBuilder();
            // All certificates go into one encrypted content block; with no certificates that
            // block is left out.
            if (!certificates.isEmpty()) {
                pfx.addEncryptedData(encryptor(passphrase), certificates.toArray(new PKCS12SafeBag[0]));
            }
            if (privateKey != null) {
                // The key bag is itself shrouded with its own encryptor and then added as plain
                // data, so the key is encrypted even though its content block is not.
                PKCS12SafeBagBuilder bag = new PKCS12SafeBagBuilder(
                        PrivateKeyInfo.getInstance(privateKey.getEncoded()), encryptor(passphrase));
                bag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(name));
                // Without a certificate there is no id to link, so the key bag gets only its
                // friendly name.
                if (localKeyId != null) {
                    bag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DEROctetString(localKeyId));
                }
                pfx.addData(bag.build());
            }
            // The whole PFX is sealed with a SHA-256 MAC over the same passphrase and encoded as
            // DER bytes.
            args.putByteArray("pkcs12", pfx.build(new JcePKCS12MacCalculatorBuilder(NISTObjectIdentifiers.id_sha256)
                    .setProvider(BC), passphrase).getEncoded(ASN1Encoding.DER));
        }
    }

    /**
     * In "certificate"; with "getEncoded" out "certificateEncoded" (DER).
     */
    public void loadCertificate(Bundle args) throws Exception {
        Object certificate = readPem(args.getString("certificate", ""), "");
        if (!(certificate instanceof X509CertificateHolder)) {
            throw new Exception("not a certificate.");
        }
        if (args.getBoolean("getEncoded")) {
            args.putByteArray("certificateEncoded", ((X509CertificateHolder) certificate).getEncoded());
        }
    }

    /**
     * A new encryptor is built on each call, using password-based triple-DES with SHA-1, for both
     * certificate contents and key bags.
     */
    private static OutputEncryptor encryptor(char[] passphrase) throws Exception {
        return new JcePKCSPBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC)
                .setProvider(BC).build(passphrase);
    }

    private static PrivateKeyInfo readPrivateKey(Bundle args) throws Exception {
        // A missing key reads as empty text, which readPem rejects with "no PEM object found."
        Object object = readPem(args.getString("privateKey", ""), args.getString("passphrase", ""));
        if (!(object instanceof PrivateKeyInfo)) {
            throw new Exception("not a private key.");
        }
        return (PrivateKeyInfo) object;
    }

    private static ContentSigner signer(Bundle args, PrivateKeyInfo privateKeyInfo) throws Exception {
        // The digest defaults to sha256 and is uppercased into the algorithm name, e.g. "sha512"
        // gives "SHA512WITHRSA".
        String digest = args.getString("digest", "sha256").toUpperCase();
        return new JcaContentSignerBuilder(digest + "WITHRSA").setProvider(BC).build(toPrivateKey(privateKeyInfo));
    }

    /**
     * The first PEM object of the text: a PrivateKeyInfo (opened with the passphrase when it is
     * encrypted), SubjectPublicKeyInfo, PKCS10CertificationRequest or X509CertificateHolder.
     */
    static Object readPem(String pem, String passphrase) throws Exception {
        Object object;
        // Only the first PEM object is read and any later text is ignored; try-with-resources
        // closes the parser before the result is examined.
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            object = parser.readObject();
        }
        // The parser yields null when the text holds no PEM block, e.g. an empty string.
        if (object == null) {
            throw new Exception("no PEM object found.");
        }
        // The missing passphrase is checked before decrypting, so the caller gets a distinct
        // message instead of "wrong passphrase."
        boolean encrypted = object instanceof PEMEncryptedKeyPair || object instanceof PKCS8EncryptedPrivateKeyInfo;
        if (encrypted && (passphrase == null || passphrase.isEmpty())) {
            throw new Exception("the key is encrypted: a passphrase is needed.");
        }
        // The legacy OpenSSL encrypted PEM and encrypted PKCS#8 each need their own decryptor
        // builder. Any failure in either, whatever its cause, is reported only as a wrong
        // passphrase.
        try {
            if (object instanceof PEMEncryptedKeyPair) {
                object = ((PEMEncryptedKeyPair) object).decryptKeyPair(
                        new JcePEMDecryptorProviderBuilder().setProvider(BC).build(passphrase.toCharArray()));
            } else if (object instanceof PKCS8EncryptedPrivateKeyInfo) {
                object = ((PKCS8EncryptedPrivateKeyInfo) object).decryptPrivateKeyInfo(
                        new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BC).build(passphrase.toCharArray()));
            }
        } catch (Exception e) {
            throw new Exception("wrong passphrase.");
        }
        // A key pair from traditional RSA PEM, plain or just decrypted, is reduced to its
        // PrivateKeyInfo. Callers therefore see the same type as for PKCS#8 keys.
        if (object instanceof PEMKeyPair) {
            object = ((PEMKeyPair) object).getPrivateKeyInfo();
        }
        return object;
    }

    /**
     * A DER private key (PKCS#8 or PKCS#1), public key, request or certificate.
     */
    static Object readDer(byte[] der, Key.KeyType type) throws Exception {
        // The caller must say which kind the DER bytes are, since the same bytes are not tried
        // against every type.
        switch (type) {
            case PRIVATE:
                try {
                    // PKCS#8 is tried first. If it fails, the bytes are read as a PKCS#1
                    // RSAPrivateKey and wrapped with the rsaEncryption identifier and NULL
                    // parameters. If that also fails, its exception propagates.
                    return PrivateKeyInfo.getInstance(der);
                } catch (Exception e) {
                    return new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,
                            DERNull.INSTANCE), RSAPrivateKey.getInstance(der));
                }
            case PUBLIC:
                return SubjectPublicKeyInfo.getInstance(der);
            case REQUEST:
                return new PKCS10CertificationRequest(der);
            case CERTIFICATE:
                return new X509CertificateHolder(der);
            // Any other type, such as UNKNOWN, is refused.
            default:
                throw new Exception("the type of DER data must be given.");
        }
    }

    static String toPem(Object object) throws Exception {
        // A null encryptor makes the writer emit plain, unencrypted PEM.
        return toPem(object, null);
    }

    static String toPem(Object object, String cipher, String passphrase) throws Exception {
        // The cipher name is uppercased, e.g. "aes-256-cbc" becomes "AES-256-CBC". The result is
        // legacy encrypted PEM, which readPem reads back as a PEMEncryptedKeyPair.
        return toPem(object, new JcePEMEncryptorBuilder(cipher.toUpperCase()).setProvider(BC).build(passphrase.toCharArray()));
    }

    private static String toPem(Object object, PEMEncryptor encryptor) throws Exception {
        StringWriter out = new StringWriter();
        // Closing the writer flushes it, so the StringWriter is read only after the try block
        // ends.
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object, encryptor);
        }
        return out.toString();
    }

    static PrivateKey toPrivateKey(PrivateKeyInfo privateKeyInfo) throws Exception {
        return new JcaPEMKeyConverter().setProvider(BC).getPrivateKey(privateKeyInfo);
    }

    static PublicKey toPublicKey(SubjectPublicKeyInfo publicKeyInfo) throws Exception {
        return new JcaPEMKeyConverter().setProvider(BC).getPublicKey(publicKeyInfo);
    }

    /**
     * The public half of an RSA private key.
     */
    static PublicKey toPublicKey(PrivateKeyInfo privateKeyInfo) throws Exception {
        // Only keys whose algorithm identifier is rsaEncryption are accepted.
        if (!PKCSObjectIdentifiers.rsaEncryption.equals(privateKeyInfo.getPrivateKeyAlgorithm().getAlgorithm())) {
            throw new Exception("only RSA keys are supported.");
        }
        // An RSA private key structure also carries the modulus and public exponent, so the public
        // key is rebuilt from those two numbers alone.
        RSAPrivateKey key = RSAPrivateKey.getInstance(privateKeyInfo.parsePrivateKey());
        return KeyFactory.getInstance("RSA", BC).generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
    }

    /**
     * The OpenSSL extension text: "name = value" lines, # comments and blank lines.
     */
    static ExtensionsGenerator parseExtensions(String text, SubjectPublicKeyInfo subjectKey,
                                               SubjectPublicKeyInfo issuerKey, X500Name issuer,
                                               BigInteger issuerSerial, X500Name subject) throws Exception {
        ExtensionsGenerator generator = new ExtensionsGenerator();
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        // Lines split on "\n"; a trailing "\r" from CRLF text is then removed by trim.
        for (String rawLine : text.split("\n")) {
            // Everything from the first # to the end of the line is dropped, so a # cannot appear
            // inside a value.
            String line = rawLine.replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            // The line splits at its first '=', so a value may itself contain '='.
            int equals = line.indexOf('=');
            if (equals < 0) {
                throw new Exception("wrong extension line: " + line);
            }
            String name = line.substring(0, equals).trim();
            String raw = line.substring(equals + 1).trim();
            List<String> values = new ArrayList<>();
            // Values split on commas and are trimmed. An empty value gives one empty string, which
            // every case except nsComment rejects.
            for (String value : raw.split(",")) {
                values.add(value.trim());
            }
            // The first "critical" is removed wherever it stands, e.g. "critical, CA:true" gives
            // critical true and values [CA:true].
            boolean critical = values.remove("critical");
            ASN1ObjectIdentifier oid;
            ASN1Encodable value;
            switch (name) {
                case "basicConstraints": {
                    boolean ca = false;
                    Integer pathLen = null;
                    for (String v : values) {
                        String[] pair = v.split(":", 2);
                        if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("CA")) {
                            ca = pair[1].trim().equalsIgnoreCase("true");
                        } else if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("pathlen")) {
                            pathLen = Integer.valueOf(pair[1].trim());
                        } else {
                            throw wrongValue(name, v);
                        }
                    }
                    oid = Extension.basicConstraints;
                    // The path length counts only for a CA. For example, "CA:true, pathlen:0"
                    // gives BasicConstraints(0), while "CA:false, pathlen:3" drops the 3.
                    value = (ca && pathLen != null) ? new BasicConstraints(pathLen) : new BasicConstraints(ca);
                    break;
                }
                case "keyUsage":
                    oid = Extension.keyUsage;
                    // For example, "digitalSignature, keyEncipherment" ORs those two bits; an
                    // unknown word throws with the extension name.
                    value = new KeyUsage(bits(KEY_USAGES, name, values));
                    break;
                case "nsCertType":
                    oid = MiscObjectIdentifiers.netscapeCertType;
                    value = new NetscapeCertType(bits(NS_CERT_TYPES, name, values));
                    break;
                case "extendedKeyUsage": {
                    // Purposes keep the order they were listed in.
                    KeyPurposeId[] purposes = new KeyPurposeId[values.size()];
                    for (int i = 0; i < purposes.length; i++) {
                        purposes[i] = KEY_PURPOSES.get(values.get(i));
                        if (purposes[i] == null) {
                            throw wrongValue(name, values.get(i));
                        }
                    }
                    oid = Extension.extendedKeyUsage;
                    value = new ExtendedKeyUsage(purposes);
                    break;
                }
                case "subjectKeyIdentifier":
                    // Only the single value "hash" is accepted, and the identifier is computed
                    // from the subject key.
                    if (!values.equals(Collections.singletonList("hash"))) {
                        throw wrongValue(name, raw);
                    }
                    oid = Extension.subjectKeyIdentifier;
                    value = utils.createSubjectKeyIdentifier(subjectKey);
                    break;
                case "authorityKeyIdentifier": {
                    boolean keyId = false;
                    boolean withIssuer = false;
                    for (String v : values) {
                        // "keyid" and "keyid:always" are treated alike. "issuer:always" always
                        // asks for the issuer, while a plain "issuer" counts only when no keyid is
                        // listed.
                        if (v.equals("keyid") || v.equals("keyid:always")) {
                            keyId = true;
                        } else if (v.equals("issuer:always") || v.equals("issuer")) {
                            withIssuer |= v.equals("issuer:always");
                        } else {
                            throw wrongValue(name, v);
                        }
                    }
                    // Traces: "keyid, issuer" gives the key id only, "issuer" alone gives the
                    // issuer, and "keyid, issuer:always" gives both.
                    withIssuer |= !keyId && values.contains("issuer");
                    byte[] keyIdentifier = keyId ? utils.createAuthorityKeyIdentifier(issuerKey).getKeyIdentifier() : null;
                    oid = Extension.authorityKeyIdentifier;
                    // Issuer name and serial are added only when an issuer is known, which
                    // generateRequest never supplies.
                    value = (withIssuer && issuer != null)
                            ? new AuthorityKeyIdentifier(keyIdentifier, new GeneralNames(new GeneralName(issuer)), issuerSerial)
                            : new AuthorityKeyIdentifier(keyIdentifier);
                    break;
                }
                case "subjectAltName": {
                    List<GeneralName> names = new ArrayList<>();
                    for (String v : values) {
                        names.add(generalName(v, subject));
                    }
                    oid = Extension.subjectAlternativeName;
                    value = new GeneralNames(names.toArray(new GeneralName[0]));
                    break;
                }
                case "nsComment":
                    oid = MiscObjectIdentifiers.netscapeCertComment;
                    // The whole raw text is kept, commas included, and one leading and one
                    // trailing double quote are stripped, e.g. "\"hello\"" becomes hello.
                    value = new DERIA5String(raw.replaceAll("^\"|\"$", ""));
                    break;
                default:
                    throw new Exception("unknown extension: " + name);
            }
            generator.addExtension(oid, critical, value);
        }
        return generator;
    }

    private static int bits(Map<String, Integer> names, String extension, List<String> values) throws Exception {
        // For example, with keyUsage, digitalSignature and keyEncipherment OR to one int that
        // holds both bits.
        int bits = 0;
        for (String value : values) {
            Integer bit = names.get(value);
            if (bit == null) {
                throw wrongValue(extension, value);
            }
            bits |= bit;
        }
        return bits;
    }

    private static GeneralName generalName(String value, X500Name subject) throws Exception {
        String[] pair = value.split(":", 2);
        if (pair.length == 2) {
            String type = pair[0].trim();
            String name = pair[1].trim();
            if (type.equals("DNS")) {
                return new GeneralName(GeneralName.dNSName, name);
            } else if (type.equals("IP") && (IPAddress.isValid(name))) {
                return new GeneralName(GeneralName.iPAddress, name);
            } else if (type.equals("URI")) {
                return new GeneralName(GeneralName.uniformResourceIdentifier, name);
            } else if (type.equals("email") && name.equals("copy")) {
                // "email:copy" takes the first emailAddress in the subject and fails when there is
                // none or no subject was given.
                RDN[] emails = subject == null ? new RDN[0] : subject.getRDNs(BCStyle.EmailAddress);
                if (emails.length == 0) {
                    throw new Exception("subjectAltName: email:copy needs an email address in the subject.");
                }
                return new GeneralName(GeneralName.rfc822Name, IETFUtils.valueToString(emails[0].getFirst().getValue()));
            } else if (type.equals("email")) {
                return new GeneralName(GeneralName.rfc822Name, name);
            }
        }
        throw wrongValue("subjectAltName", value);
    }

    /**
     * The exception is returned rather than thrown, so callers write "throw wrongValue(...)" and
     * the compiler sees the branch end, e.g. "keyUsage: unknown value foo".
     */
    private static Exception wrongValue(String extension, String value) {
        return new Exception(extension + ": unknown value " + value);
    }
}
