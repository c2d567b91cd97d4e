/*
 * Opens the local SQLite database mclouddb at schema version 1 and creates the purchase table the
 * first time the database is created.
 */
package com.ralmetia.iap;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class PurchaseDbHelper extends SQLiteOpenHelper{

    protected PurchaseDbHelper(Context context){
        super(context, "mclouddb", null, 1);
    }

    public final void onCreate(SQLiteDatabase db){
        // Only lid and time have to be supplied on insert: id is generated, sended and status
        // start at 0, and shortcode, code and txid start as NULL.
        db.execSQL("CREATE TABLE purchase (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "lid TEXT NOT NULL, " +
                "shortcode TEXT DEFAULT NULL, " +
                "sended INTEGER DEFAULT 0, " +
                "pin INTEGER, " +
                "status INTEGER DEFAULT 0, " +
                "time INTEGER NOT NULL, " +
                "code TEXT DEFAULT NULL, " +
                "txid TEXT DEFAULT NULL, " +
                "type INTEGER);");
    }
    
    /**
     * Any version change drops the table and recreates it, so every stored purchase row is lost.
     */
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
    	db.execSQL("DROP TABLE IF EXISTS purchase");
        onCreate(db);
    }

}
