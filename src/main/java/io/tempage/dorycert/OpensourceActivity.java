package io.tempage.dorycert;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The notices of the open-source libraries the app ships.
 */
public class OpensourceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opensource);
    }
}
