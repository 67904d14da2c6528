package io.tempage.dorycert;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Reads the stored keys for the main screen.
 */
public class KeysDbManager {
    private final SQLiteDatabase keysDb;

    public KeysDbManager(Context context, MainCardViewManager cardViewManager, SQLiteDatabase keysDb) {
        this.keysDb = keysDb;
    }

    /**
     * Every stored key, oldest first.
     */
    public ArrayList<Key> retrieveAllKeys() {
        ArrayList<Key> keys = new ArrayList<>();
        Cursor cur = keysDb.rawQuery("select * from keys order by createdAt, rowid", null);
        try {
            while (cur.moveToNext()) {
                keys.add(new Key(cur));
            }
        } finally {
            cur.close();
        }
        return keys;
    }
}
