package io.tempage.dorycert;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Tries candidate passphrases, one a line, on a stored protected private key.
 */
public class PassphraseFinderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passphrase_finder);
        SQLiteDatabase keysDb = new KeysDbHelper(getApplicationContext()).getWritableDatabase();
        final ArrayList<Key> keys = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        Cursor cur = keysDb.rawQuery("select * from keys where type = ? and protected = 1 order by createdAt, rowid",
                new String[]{String.valueOf(Key.KeyType.PRIVATE.getValue())});
        while (cur.moveToNext()) {
            Key key = new Key(cur);
            keys.add(key);
            names.add(key.getName() + "  " + key.getId());
        }
        cur.close();

        final Spinner spKey = (Spinner) findViewById(R.id.keyList);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spKey.setAdapter(adapter);
        final EditText edtCandidates = (EditText) findViewById(R.id.candidates);
        final TextView result = (TextView) findViewById(R.id.result);

        findViewById(R.id.find).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = spKey.getSelectedItemPosition();
                if (position < 0) {
                    result.setText("no protected private key is stored.");
                    return;
                }
                String privateKey = new String(keys.get(position).getData());
                for (String candidate : edtCandidates.getText().toString().split("\r?\n")) {
                    if (candidate.isEmpty()) {
                        continue;
                    }
                    Bundle args = new Bundle();
                    args.putString("privateKey", privateKey);
                    args.putString("passphrase", candidate);
                    try {
                        Cert.getInstance().loadPrivateKey(args);
                        result.setText("found the passphrase: " + candidate);
                        return;
                    } catch (Exception e) {
                        // not this one
                    }
                }
                result.setText("none of the candidates opens the key.");
            }
        });
    }
}
