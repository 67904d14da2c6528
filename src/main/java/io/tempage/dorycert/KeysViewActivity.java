package io.tempage.dorycert;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.util.ArrayList;

/**
 * Shows the keys handed to it in the "keys" extra.
 */
public class KeysViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keys_view);
        @SuppressWarnings("unchecked")
        ArrayList<Key> keys = (ArrayList<Key>) getIntent().getSerializableExtra("keys");
        StringBuilder text = new StringBuilder();
        for (Key key : (keys == null) ? new ArrayList<Key>() : keys) {
            text.append(describe(key)).append("\n");
        }
        ((TextView) findViewById(R.id.keyDetails)).setText(text.toString());
    }

    /**
     * The key's type, length, id, public id and protection; a certificate's subject, issuer,
     * serial and validity; a request's subject; then its PEM text.
     */
    static String describe(Key key) {
        StringBuilder text = new StringBuilder();
        text.append("Type: ").append(key.getType()).append("\n");
        text.append("Length: ").append(key.getLength()).append("\n");
        text.append("Id: ").append(key.getId()).append("\n");
        text.append("Public id: ").append(key.getPublicId()).append("\n");
        text.append("Protected: ").append(key.getIsProtected() ? "yes" : "no").append("\n");
        try {
            if (key.getType() == Key.KeyType.CERTIFICATE) {
                X509CertificateHolder certificate = (X509CertificateHolder) Cert.readPem(new String(key.getData()), "");
                text.append("Subject: ").append(certificate.getSubject()).append("\n");
                text.append("Issuer: ").append(certificate.getIssuer()).append("\n");
                text.append("Serial: ").append(certificate.getSerialNumber()).append("\n");
                text.append("Not before: ").append(certificate.getNotBefore()).append("\n");
                text.append("Not after: ").append(certificate.getNotAfter()).append("\n");
            } else if (key.getType() == Key.KeyType.REQUEST) {
                PKCS10CertificationRequest request = (PKCS10CertificationRequest) Cert.readPem(new String(key.getData()), "");
                text.append("Subject: ").append(request.getSubject()).append("\n");
            }
        } catch (Exception e) {
            Dory.e(e.getMessage());
        }
        return text.append(new String(key.getData())).toString();
    }
}
