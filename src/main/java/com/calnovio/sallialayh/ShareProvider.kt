/*
 * Serves files from the app's cache/shared directory read-only through content URIs built by
 * uriFor. Every call resolves only the last path segment and checks that the file sits directly in
 * that directory; writes are not supported.
 */
package com.calnovio.sallialayh

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/** يخدم ملفات مجلد cache/shared (PNG و PDF و JSON) لتطبيقات أخرى عبر content:// */
class ShareProvider : ContentProvider() {

    // يرفض أي اسم يخرج عن مجلد shared
    private fun file(uri: Uri): File {
        val name = uri.lastPathSegment ?: throw FileNotFoundException()
        // Both paths are canonicalized, so names with .. or symlinks are compared by their real
        // location and nested paths are rejected.
        val dir = File(context!!.cacheDir, "shared").canonicalFile
        val f = File(dir, name).canonicalFile
        if (f.parentFile != dir) throw FileNotFoundException()
        return f
    }

    /**
     * Always opens read-only, whatever mode the caller asks for.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? {
        val f = file(uri)
        // One row with display name and byte size; projection and selection are ignored.
        val cur = MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
        cur.addRow(arrayOf(f.name, f.length()))
        return cur
    }

    /**
     * Chosen by extension only; anything other than .pdf or .json is reported as PNG.
     */
    override fun getType(uri: Uri): String {
        val n = uri.lastPathSegment
        return when {
            n?.endsWith(".pdf") == true -> "application/pdf"
            n?.endsWith(".json") == true -> "application/json"
            else -> "image/png"
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun onCreate() = true

    companion object {
        const val AUTH = "com.calnovio.sallialayh.share"
        fun uriFor(name: String): Uri = Uri.parse("content://$AUTH/$name")
    }
}
