/*
 * Opens push.db and creates its one table, push_message, when the file does not yet exist.
 * PushDatabaseProvider builds this helper for each of its operations.
 */
package com.welnorix.ehome2.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class PushDatabaseHelper(context: Context) :
    SQLiteOpenHelper(
        context,
        db_name,
        null,
        version
    ) {
    companion object {
        const val PUSH_MESSAGE_TABLE_NAME = "push_message" // ✅ 資料表名稱
        private const val db_name = "push.db" // ✅ 資料庫名稱
        /**
         * SQLiteOpenHelper compares this number with the installed file's version and calls
         * onUpgrade only when it is higher.
         */
        private const val version = 1 // ✅ 資料庫版本號
    }

    /**
     * PushMessageStore writes is_read as 0 for unread and 1 for read. Because _id is
     * AUTOINCREMENT, it grows with each insert, so sorting it in descending order lists the newest
     * rows first.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // 建立資料表： _id + message + is_read
        db.execSQL(
            "CREATE TABLE $PUSH_MESSAGE_TABLE_NAME (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT,  " +
                    "message TEXT NOT NULL, " +
                    "is_read INTEGER DEFAULT 0" + ")"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

}
