/*
 * Stand-in for LitePal's org.litepal.tablemanager.LitePalOpenHelper (LitePal is not served by any
 * Maven repository): a plain SQLiteOpenHelper for the database named in assets/litepal.xml. The
 * app maps no classes to tables, so there is nothing to create or upgrade.
 */
package org.litepal.tablemanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class LitePalOpenHelper extends SQLiteOpenHelper {
    LitePalOpenHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
