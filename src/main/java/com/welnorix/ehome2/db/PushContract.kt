package com.welnorix.ehome2.db

import android.content.ContentResolver
import android.net.Uri

object PushContract {
    const val AUTHORITY = "com.fenlarex.db.ehome"
    val CONTENT_URI: Uri = Uri.parse(
        ContentResolver.SCHEME_CONTENT +
                "://" + AUTHORITY + "/" + PushDatabaseHelper.PUSH_MESSAGE_TABLE_NAME
    )
}
