/*
 * Keeps saved presets in a single SQLite table at schema version 2 and returns cursors over them,
 * either all rows or only those of one wave type, newest first. Inserts and deletes go through the
 * writable database; an upgrade drops the table and recreates it empty.
 */
package com.normelin.apps.brainwavetherapy.a;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class PresetDatabase
        extends SQLiteOpenHelper
{
    public PresetDatabase(Context context)
    {
        super(context, "SQLite.db", null, 2);
    }

    public final Cursor queryAll()
    {
        // The caller owns the returned cursor and must close it; AUTOINCREMENT ids only grow, so
        // descending _id puts the latest insert first.
        return getReadableDatabase().rawQuery("SELECT * FROM preset ORDER BY _id DESC", null);
    }

    public final Cursor queryDelta()
    {
        // The type match is exact and case-sensitive, so a row saved as 'delta' would not appear
        // here.
        return getReadableDatabase().rawQuery("SELECT * FROM preset WHERE type = 'Delta'  ORDER BY _id DESC", null);
    }

    public final Cursor queryTheta()
    {
        return getReadableDatabase().rawQuery("SELECT * FROM preset WHERE type = 'Theta'  ORDER BY _id DESC", null);
    }

    public final Cursor queryAlpha()
    {
        return getReadableDatabase().rawQuery("SELECT * FROM preset WHERE type = 'Alpha'  ORDER BY _id DESC", null);
    }

    public final Cursor queryBeta()
    {
        return getReadableDatabase().rawQuery("SELECT * FROM preset WHERE type = 'Beta'  ORDER BY _id DESC", null);
    }

    public final Cursor queryGamma()
    {
        return getReadableDatabase().rawQuery("SELECT * FROM preset WHERE type = 'Gamma'  ORDER BY _id DESC", null);
    }

    public final void insertPreset(String name, int base, int freq, int left, int right, String type)
    {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("base", base);
        // The key is freg to match the column made in onCreate; both must change together.
        values.put("freg", freq);
        values.put("left", left);
        values.put("right", right);
        values.put("type", type);
        getWritableDatabase().insert("preset", null, values);
    }

    /**
     * Returns how many rows went, 1 when the preset was there.
     */
    public final int deletePreset(int id)
    {
        return getWritableDatabase().delete("preset", "_id = ?", new String[] { String.valueOf(id) });
    }

    public final void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE preset(_id INTEGER PRIMARY KEY AUTOINCREMENT , name TEXT, base INTEGER, freg INTEGER, left INTEGER, right INTEGER, type TEXT)");
    }

    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Every stored preset is lost on upgrade.
        db.execSQL("DROP TABLE IF EXISTS preset");
        onCreate(db);
    }
}
