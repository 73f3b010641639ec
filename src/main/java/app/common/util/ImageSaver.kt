/*
 * Writes a bitmap as a JPEG named after the current time in milliseconds and picks the storage
 * path by Android version. I/O failures are logged and swallowed, so the caller learns nothing
 * either way.
 */
package app.common.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import common.lib.core.AppLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Saves a bitmap as a JPEG picture the user can find: through MediaStore on Android 10 and later,
 * in the public pictures folder (then scanned) below.
 */
object ImageSaver {
    fun save(context: Context, bitmap: Bitmap) {
        // Two saves within the same millisecond produce the same name.
        val name = "ehome_${System.currentTimeMillis()}.jpg"
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
                val resolver = context.contentResolver
                // A null insert result ends the save silently, with nothing logged.
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
                // Quality 90 is on the 0–100 JPEG scale; use closes the stream even if compress
                // throws.
                resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            } else {
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                // The result is ignored; if the folder cannot be made, opening the stream throws
                // and the catch below handles it.
                dir.mkdirs()
                val file = File(dir, name)
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                // Scanning adds the new file to the media index so galleries list it.
                MediaScannerConnection.scanFile(context, arrayOf(file.path), arrayOf("image/jpeg"), null)
            }
        } catch (e: IOException) {
            // Only IOException is caught here; any other exception reaches the caller.
            AppLog.log("save picture failed: $e")
        }
    }
}
