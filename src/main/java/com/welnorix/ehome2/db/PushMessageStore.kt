/*
 * Gives the app push-message operations (add, list, unread count, mark all read, clear all). Each
 * goes through the ContentResolver to PushContract.CONTENT_URI and never opens the database
 * itself. Each call builds its own ContentValues or cursor and drops it before returning, so the
 * object holds nothing but the context.
 */
package com.welnorix.ehome2.db

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor

class PushMessageStore(private val context: Context) {

    fun addMessage(strMessage: String)
    {
        // 這裡使用contentResolver方式。
        val contentResolver = context.contentResolver
        val values = ContentValues()

        // 放入SQL欄位
        values.put("message", strMessage)
        // 預設沒讀到
        values.put("is_read", 0)
        // 呼叫contentResolver加到資料表
        contentResolver.insert(PushContract.CONTENT_URI, values)
        values.clear()
    }

    // 取得全部的推播訊息
    fun getAll(): List<PushMessage> {
        // 這裡使用contentResolver方式。
        val contentResolver = context.contentResolver
        // 要回傳的資料。
        val list: MutableList<PushMessage> = ArrayList()
        // sql查詢欄位。
        val projection = arrayOf("_id", "message", "is_read")
        // 不帶搜尋條件，依 _id 由新到舊排序
        val cursor = contentResolver.query(PushContract.CONTENT_URI, projection, null, null, "_id desc")

        // A null cursor or zero rows returns an empty list. The count check matters because the
        // do-while reads a row before it tests moveToNext.
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val pushMessage = PushMessage()
                // Columns are found by name, so their order in projection does not matter.
                // getColumnIndexOrThrow throws if a column is missing.
                pushMessage.message = cursor.getString(cursor.getColumnIndexOrThrow("message"))
                pushMessage.setRead(cursor.getInt(cursor.getColumnIndexOrThrow("is_read")))
                pushMessage.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")))
                list.add(pushMessage)
            } while (cursor.moveToNext())
        }

        cursor?.close()
        return list
    }

    // 推播訊息沒讀取數量
    fun getUnreadCount(): Int {
        // 這裡使用contentResolver方式。
        val contentResolver: ContentResolver = context.contentResolver
        // sql查詢欄位。
        val projection = arrayOf("is_read")
        // 利用contentResolver查詢is_read=0的資料，也就是沒讀取的。
        val cursor: Cursor? = contentResolver.query(PushContract.CONTENT_URI, projection, "is_read = 0", null, null)
        // 把沒讀取的數量回傳，這有利用cursor.count取得。
        val count = cursor?.count ?: 0
        // count is the number of unread rows. For example, with is_read values 0, 1, 0 it is 2.
        cursor?.close()
        return count
    }

    // 全部已讀
    fun markAllRead() {
        // 這裡使用contentResolver方式。
        val contentResolver = context.contentResolver
        // 要更新的資料
        val values = ContentValues()
        // 設定是否讀取
        values.put("is_read", 1)
        // With a null selection every row gets is_read = 1, and the provider then notifies
        // CONTENT_URI observers.
        contentResolver.update(PushContract.CONTENT_URI, values, null, null)
        values.clear()
    }

    // 全部刪除
    fun clearAll() {
        // 這裡使用contentResolver方式。
        val contentResolver: ContentResolver = context.contentResolver
        // Removes every row. Since _id is AUTOINCREMENT, later inserts get ids above the deleted
        // ones instead of starting over.
        contentResolver.delete(PushContract.CONTENT_URI, null, null)
    }
}
