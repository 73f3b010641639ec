/*
 * Shows a non-cancellable dialog with a text message and keeps at most one such dialog referenced.
 * Before building a new dialog, show closes any dialog it still holds, so callers can call show
 * repeatedly and then dismiss once.
 */
package com.fenlarex.ui

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import common.lib.core.R

class LoadingDialog(private val mContext: Context) {
    private var dialog: AlertDialog? = null

    fun dismiss() {
        val tmp = this.dialog
        if (tmp != null && tmp.isShowing) {
            tmp.dismiss()
            // The reference is cleared only when the dialog was showing; a held dialog that is not
            // showing stays referenced.
            this.dialog = null
        }
    }

    fun show(msg: String) {
        // An empty message falls back to the loading string resource.
        val msg = if (TextUtils.isEmpty(msg)) mContext.getString(R.string.loading) else msg
        // A dialog still showing is closed first, or it could never be closed once replaced.
        dismiss()
        dialog = AlertDialog.Builder(mContext, R.style.LoadingDialogTheme).create().apply {
            setCancelable(false)
            val view = LayoutInflater.from(mContext).inflate(R.layout.loading_dialog, null)
            // Zero spacing on all four sides lets the inflated layout fill the dialog's content
            // area.
            setView(view, 0, 0, 0, 0)
            setCanceledOnTouchOutside(false)
            view.findViewById<TextView>(R.id.tvTip).text = msg
            show()
        }
    }
}
