/*
 * Serves the push_message table to a ContentResolver. Query, insert, update and delete each act on
 * that table and pass the caller's selection straight to SQLite. Each successful write then
 * notifies observers of the URI it was given. Queries share one helper that is built on first use,
 * and its database stays open so returned cursors can keep reading. Each write builds its own
 * helper, opens a writable database and closes it after the statement.
 */
package com.welnorix.ehome2.db

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri

/**
 * 以 query/insert/update/delete 實作 Push Message 資料存取
 */
class PushDatabaseProvider : ContentProvider() {

    companion object {
        private const val PUSH_MESSAGE = 1
    }

    private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)
    /** Every query reads through this one helper, so its database is opened once, not per query. */
    private var queryHelper: PushDatabaseHelper? = null

    init {
        // The path is registered when the object is constructed, so it is in place before any
        // operation runs.
        uriMatcher.addURI(
            PushContract.AUTHORITY,
            PushDatabaseHelper.PUSH_MESSAGE_TABLE_NAME,
            PUSH_MESSAGE
        )
    }

    override fun onCreate(): Boolean {
        // 回傳 true代表成功初始化
        return false
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        // Returns null without a context. The database is left open because the cursor reads from
        // it; the next query uses it again.
        return context?.let { ctx ->
            val db = (queryHelper ?: PushDatabaseHelper(ctx).also { queryHelper = it }).readableDatabase
            // Group-by and having are null, so the caller's selection and sortOrder are the only
            // filters. For example, getUnreadCount passes "is_read = 0" with no arguments.
            db.query(
                PushDatabaseHelper.PUSH_MESSAGE_TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null, null,
                sortOrder
            )
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        context?.let { ctx ->
            val db = PushDatabaseHelper(ctx).writableDatabase
            // insertOrThrow raises an SQLException when the insert fails, for example when message
            // is null against its NOT NULL column. In that case neither the close nor the
            // notification below runs.
            db.insertOrThrow(
                PushDatabaseHelper.PUSH_MESSAGE_TABLE_NAME,
                null,
                values
            )
            db.close()
            notifyUriChanged(uri)
        }
        return null
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        // Without a context, nothing is written or notified and 0 is returned.
        return context?.let { ctx ->
            val db = PushDatabaseHelper(ctx).writableDatabase
            // A null selection updates every row, and the returned count is the number of rows
            // changed. markAllRead relies on this.
            val affected = db.update(
                PushDatabaseHelper.PUSH_MESSAGE_TABLE_NAME,
                values,
                selection,
                selectionArgs
            )
            db.close()
            notifyUriChanged(uri)
            affected
        } ?: 0
    }

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        return context?.let { ctx ->
            val db = PushDatabaseHelper(ctx).writableDatabase
            // A null selection removes all rows, and affected is the number of rows deleted.
            val affected = db.delete(
                PushDatabaseHelper.PUSH_MESSAGE_TABLE_NAME,
                selection,
                selectionArgs
            )
            db.close()
            notifyUriChanged(uri)
            affected
        } ?: 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    // ✅ 每次資料有異動都通知監聽者
    private fun notifyUriChanged(uri: Uri) {
        // The null observer means no observer is skipped. The safe calls do nothing when there is
        // no context.
        context?.contentResolver?.notifyChange(uri, null)
    }
}
