/*
 * Holds one push message's text, which PushMessageStore.getAll fills from the message column.
 */
package com.welnorix.ehome2.db

class PushMessage {
    fun setId(id: Int) {

    }
    var message = ""
    fun setRead(read: Int) {

    }

}
