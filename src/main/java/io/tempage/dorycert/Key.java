package io.tempage.dorycert;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * One private key, public key, request or certificate, kept as PEM text. Its id comes from its
 * content, and its public id from its public key, so that a private key, its public key, its
 * requests and their certificates share the public id.
 */
public class Key implements Serializable {

    public enum KeyType {
        UNKNOWN(0), PRIVATE(1), PUBLIC(2), REQUEST(3), CERTIFICATE(4);

        private final int value;

        KeyType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static KeyType fromInteger(int value) {
            for (KeyType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    public enum KeyFormat {
        PEM(0), DER(1);

        private final int value;

        KeyFormat(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private String id;
    private String publicId;
    private KeyType type;
    private KeyFormat format = KeyFormat.PEM;
    private String name = "";
    private String note = "";
    private boolean isProtected;
    private int length;
    private byte[] data;

    public Key(byte[] data, KeyFormat format, KeyType type) throws Exception {
        this(data, format, type, "");
    }

    /**
     * Parses the data; UNKNOWN takes the type from the PEM header. DER input is kept as PEM. An
     * encrypted private key is opened with the passphrase, and a wrong or missing one throws.
     */
    public Key(byte[] data, KeyFormat format, KeyType type, String passphrase) throws Exception {
        Object object;
        String pem;
        if (format == KeyFormat.DER) {
            object = Cert.readDer(data, type);
            pem = Cert.toPem(object);
        } else {
            pem = new String(data).trim() + "\n";
            isProtected = pem.contains("Proc-Type: 4,ENCRYPTED") || pem.contains("BEGIN ENCRYPTED PRIVATE KEY");
            object = Cert.readPem(pem, passphrase);
        }

        PublicKey publicKey;
        byte[] content;
        KeyType parsedType;
        if (object instanceof PrivateKeyInfo) {
            parsedType = KeyType.PRIVATE;
            content = Cert.toPrivateKey((PrivateKeyInfo) object).getEncoded();
            publicKey = Cert.toPublicKey((PrivateKeyInfo) object);
        } else if (object instanceof SubjectPublicKeyInfo) {
            parsedType = KeyType.PUBLIC;
            publicKey = Cert.toPublicKey((SubjectPublicKeyInfo) object);
            content = publicKey.getEncoded();
        } else if (object instanceof PKCS10CertificationRequest) {
            parsedType = KeyType.REQUEST;
            content = ((PKCS10CertificationRequest) object).getEncoded();
            publicKey = Cert.toPublicKey(((PKCS10CertificationRequest) object).getSubjectPublicKeyInfo());
        } else if (object instanceof X509CertificateHolder) {
            parsedType = KeyType.CERTIFICATE;
            content = ((X509CertificateHolder) object).getEncoded();
            publicKey = Cert.toPublicKey(((X509CertificateHolder) object).getSubjectPublicKeyInfo());
        } else {
            throw new Exception("unsupported PEM object.");
        }
        if (type != KeyType.UNKNOWN && type != parsedType) {
            throw new Exception("the data is not of the type " + type + ".");
        }

        this.type = parsedType;
        this.data = pem.getBytes();
        this.id = sha1(content);
        this.publicId = sha1(publicKey.getEncoded());
        if (publicKey instanceof RSAPublicKey) {
            this.length = ((RSAPublicKey) publicKey).getModulus().bitLength();
        }
    }

    /**
     * The key that Cert left in the bundle: "privateKey" (opened with "passphrase"), "publicKey",
     * "request" or "certificate".
     */
    public Key(KeyType type, Bundle bundle) throws Exception {
        this(bundle.getString(bundleKey(type), "").getBytes(), KeyFormat.PEM, type,
                type == KeyType.PRIVATE ? bundle.getString("passphrase", "") : "");
    }

    /**
     * A stored row, as it is.
     */
    Key(Cursor cur) {
        id = cur.getString(cur.getColumnIndexOrThrow("id"));
        type = KeyType.fromInteger(cur.getInt(cur.getColumnIndexOrThrow("type")));
        publicId = cur.getString(cur.getColumnIndexOrThrow("public_id"));
        name = cur.getString(cur.getColumnIndexOrThrow("name"));
        note = cur.getString(cur.getColumnIndexOrThrow("note"));
        isProtected = cur.getInt(cur.getColumnIndexOrThrow("protected")) == 1;
        length = cur.getInt(cur.getColumnIndexOrThrow("length"));
        data = cur.getBlob(cur.getColumnIndexOrThrow("data"));
    }

    private static String bundleKey(KeyType type) {
        switch (type) {
            case PRIVATE:
                return "privateKey";
            case PUBLIC:
                return "publicKey";
            case REQUEST:
                return "request";
            case CERTIFICATE:
                return "certificate";
            default:
                throw new IllegalArgumentException("unknown key type.");
        }
    }

    private static String sha1(byte[] content) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(content)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * The stored form of a time: "yyyy-MM-dd HH:mm:ss" in UTC.
     */
    static String formatUtc(Date date) {
        SimpleDateFormat dateFormatUtc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormatUtc.format(date);
    }

    public long saveToDB(SQLiteDatabase db) {
        return saveToDB(db, new Date());
    }

    /**
     * Inserts the row; a negative result means it was not stored (a duplicate id, say).
     */
    public long saveToDB(SQLiteDatabase db, Date now) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("type", type.getValue());
        values.put("format", format.getValue());
        values.put("public_id", publicId);
        values.put("name", name);
        values.put("note", note);
        values.put("protected", isProtected ? 1 : 0);
        values.put("length", length);
        values.put("data", data);
        values.put("createdAt", formatUtc(now));
        values.put("updatedAt", formatUtc(now));
        return db.insert("keys", null, values);
    }

    public String getId() {
        return id;
    }

    public String getPublicId() {
        return publicId;
    }

    public KeyType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNote() {
        return note;
    }

    public boolean getIsProtected() {
        return isProtected;
    }

    public void setIsProtected(boolean isProtected) {
        this.isProtected = isProtected;
    }

    public int getLength() {
        return length;
    }

    public byte[] getData() {
        return data;
    }
}
