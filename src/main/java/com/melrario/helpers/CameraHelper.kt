package com.melrario.helpers

import android.app.Activity
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.melrario.R
import java.io.File

/**
 * Takes a full-size photo with the device's camera app into Pictures/<app_name>/. The result
 * comes back to the activity's onActivityResult.
 */
class CameraHelper(private val activity: Activity) {

    companion object {
        /** The uri of the last photo taken, set by handleBigCameraPhoto. */
        var uriString: String = ""
    }

    /** The file the camera app writes the photo into. */
    lateinit var output: File
        private set

    fun dispatchTakePictureIntent(requestCode: Int) {
        val album = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            activity.getString(R.string.app_name)
        )
        album.mkdirs()
        output = File.createTempFile("IMG_", ".jpg", album)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(activity.packageManager) != null) {
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".provider", output)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    fun handleBigCameraPhoto() {
        MediaScannerConnection.scanFile(activity, arrayOf(output.absolutePath), null, null)
        uriString = Uri.fromFile(output).toString()
    }
}
