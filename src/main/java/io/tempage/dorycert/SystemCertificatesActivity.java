package io.tempage.dorycert;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Lists the CA certificates that Android trusts, with subject, issuer and expiry date.
 */
public class SystemCertificatesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_certificates);
        List<Map<String, String>> rows = new ArrayList<>();
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (!(manager instanceof X509TrustManager)) {
                    continue;
                }
                for (X509Certificate certificate : ((X509TrustManager) manager).getAcceptedIssuers()) {
                    Map<String, String> row = new HashMap<>();
                    row.put("subject", certificate.getSubjectX500Principal().getName());
                    row.put("details", "Issuer: " + certificate.getIssuerX500Principal().getName()
                            + "\nExpires: " + certificate.getNotAfter());
                    rows.add(row);
                }
            }
        } catch (Exception e) {
            Dory.e(e.getMessage());
        }
        ((ListView) findViewById(R.id.certificates)).setAdapter(new SimpleAdapter(this, rows,
                R.layout.simple_list_item_2, new String[]{"subject", "details"}, new int[]{R.id.text1, R.id.text2}));
    }
}
