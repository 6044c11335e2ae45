package com.melrario.helpers

import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Environment
import androidx.fragment.app.Fragment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Saves a picture into an album of the public Pictures folder off the main thread, and reports
 * the outcome to the fragment, which must implement ISaveTaskStatus, on the main thread.
 */
class SaveToGalleryManager {

    interface ISaveTaskStatus {
        fun onSaveTaskFinished(result: Boolean)
    }

    fun saveBitmapToGallery(fragment: Fragment, activity: Activity, bitmap: Bitmap, albumName: String, fileName: String) {
        val listener = fragment as ISaveTaskStatus
        Thread {
            val saved = save(activity, bitmap, albumName, fileName)
            activity.runOnUiThread { listener.onSaveTaskFinished(saved) }
        }.start()
    }

    private fun save(activity: Activity, bitmap: Bitmap, albumName: String, fileName: String): Boolean {
        val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName)
        if (!album.isDirectory && !album.mkdirs()) return false
        val file = File(album, "$fileName.jpg")
        return try {
            val written = FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            // The media scan makes the new photo show in the device's gallery.
            if (written) MediaScannerConnection.scanFile(activity, arrayOf(file.absolutePath), null, null)
            written
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }
}
