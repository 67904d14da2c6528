package io.tempage.dorycert;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of stored keys: one row a private key, public key, request or certificate.
 */
public class KeysDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "keys.db";
    private static final int DATABASE_VERSION = 1;

    public KeysDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table keys ("
                + "id text primary key not null, "
                + "type integer not null, "
                + "format integer not null, "
                + "public_id text not null, "
                + "name text not null default '', "
                + "note text, "
                + "protected integer not null default 0, "
                + "length integer not null default 0, "
                + "data blob not null, "
                + "createdAt text, "
                + "updatedAt text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
