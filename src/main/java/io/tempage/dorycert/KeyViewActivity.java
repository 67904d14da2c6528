package io.tempage.dorycert;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;

/**
 * Shows the stored key of the "id" extra; its name and note can be changed.
 */
public class KeyViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_view);
        final String id = getIntent().getStringExtra("id");
        final SQLiteDatabase keysDb = new KeysDbHelper(getApplicationContext()).getWritableDatabase();
        final EditText edtName = (EditText) findViewById(R.id.keyName);
        final EditText edtNote = (EditText) findViewById(R.id.keyNote);

        Cursor cur = keysDb.rawQuery("select * from keys where id = ?", new String[]{id});
        if (cur.moveToFirst()) {
            Key key = new Key(cur);
            edtName.setText(key.getName());
            edtNote.setText(key.getNote());
            ((TextView) findViewById(R.id.keyDetails)).setText(KeysViewActivity.describe(key));
        }
        cur.close();

        findViewById(R.id.keySave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = edtName.getText().toString();
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("note", edtNote.getText().toString());
                values.put("updatedAt", Key.formatUtc(new Date()));
                keysDb.update("keys", values, "id = ?", new String[]{id});

                Intent intent = new Intent("keyUpdated");
                intent.putExtra("id", id);
                intent.putExtra("name", name);
                sendBroadcast(intent);
                finish();
            }
        });
    }
}
