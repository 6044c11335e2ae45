/*
 * Saves a bitmap as a PNG in app storage, exposes it through a FileProvider URI and sends it with
 * ACTION_SEND, either through the system chooser or straight to a named app package.
 * shareViaSocialNetworks starts a ShareTask, whose background step returns a code (1 success, -1
 * general failure, -5 no target app or activity). onPostExecute turns that code into a ShareStatus
 * stored in EditorViewModel. Errors are passed to the listener at once, while success and
 * cancellation wait until the host calls onResume.
 */
package com.melrario.helpers

import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.melrario.R
import com.melrario.viewModels.EditorViewModel
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

/**
 * Runs one share at a time through an AsyncTask and reports the outcome through EditorViewModel's
 * static listener and status, so a result can outlive the ShareManager that started it.
 */
class ShareManager {

    /**
     * Implemented by the fragment that starts a share; it receives the finished task's status and
     * message.
     */
    interface IShareTaskStatus {
        fun onShareTaskFinished(shareProcessStatus: Boolean, shareProcessMessage: String)
    }
    /**
     * Being inner, it can only be built from within a ShareManager, as ShareTask does.
     */
    inner class ShareStatus (var shareTaskStatus: Boolean, var shareTaskMessage: String)

    private lateinit var loading: ProgressDialog
    private  lateinit var shareTask: ShareTask

    companion object {
        /**
         * SYSTEM_SHARE selects the chooser; any other socialNetwork value is treated as the
         * package name of the target app.
         */
        val SYSTEM_SHARE = "system_share"
        val FACEBOOK = "com.facebook.katana"
        val INSTAGRAM = "com.instagram.android"
        val TWITTER = "com.twitter.android"

        val SHARE_LOADING = "Loading...Please wait"

        /**
         * Shared by every ShareManager: set true when a task ends or is cancelled, and cleared
         * when informFragment delivers the result, so each result reaches the listener at most
         * once.
         */
        var sharingTaskCompleted: Boolean = false
    }

    fun shareViaSocialNetworks(fragment: Fragment, activity: Activity, bitmapToShare: Bitmap, socialNetwork: String) {
        loading = ProgressDialog(activity)
        loading.setMessage(SHARE_LOADING)
        shareTask = ShareTask(activity, bitmapToShare, loading)
        shareTask.execute(socialNetwork)
        // execute returns after onPreExecute, and onPostExecute runs later on the main thread, so
        // the listener is in place before any result arrives; the cast throws if the fragment does
        // not implement IShareTaskStatus.
        EditorViewModel.shareStatusListener = fragment as IShareTaskStatus
    }

    /**
     * Delivers a result that finished while the host was paused, such as a success after returning
     * from the chooser or the target app.
     */
    fun onResume() {
        informFragment()
    }

    private fun informFragment() {
        if (sharingTaskCompleted) {
            sharingTaskCompleted = false
            // The listener is null until a share starts and again once its editor is destroyed.
            if (EditorViewModel.shareStatusListener != null && EditorViewModel.currentShareStatus != null) {
                EditorViewModel.shareStatusListener!!.onShareTaskFinished(
                    EditorViewModel.currentShareStatus!!.shareTaskStatus,
                    EditorViewModel.currentShareStatus!!.shareTaskMessage
                )
            }
        }
    }

    inner class ShareTask(private val activity: Activity,
                          private val bitmapToShare: Bitmap,
                          private val loading: ProgressDialog
    ) : AsyncTask<String, Void, Int>() {

        override fun onPreExecute() {
            super.onPreExecute()
            // Clears any earlier undelivered completion when a new share starts.
            sharingTaskCompleted = false
            if (!activity.isFinishing) {
                if (!loading.isShowing) {
                    loading.show()
                }
            }
        }

        override fun doInBackground(vararg socialNetwork: String?): Int {
            try {

                // A null URI means the directory or image could not be written, which gives the
                // general error code -1.
                val uriFromSavedBitmap = getUriFromSavedBitmap(activity, bitmapToShare) ?: return -1

                // handle normal share
                if (socialNetwork[0] == SYSTEM_SHARE) {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "image/*"
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uriFromSavedBitmap)

                    activity.startActivity(Intent.createChooser(shareIntent,
                        activity.getString(R.string.shareVia)))
                } else {
                    // check if target app is installed
                    // Package lookup only; a missing app gives null and ends in -5.
                    val targetAppInfo = getInstalledAppInfo(activity, socialNetwork[0]!!)

                    targetAppInfo ?.let {
                        val shareIntent = Intent(Intent.ACTION_SEND)
                        shareIntent.type = "image/*"

                        // Read access is granted to the target package both directly and through
                        // the intent flag, so it can open the FileProvider URI.
                        activity.grantUriPermission(it.packageName, uriFromSavedBitmap, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uriFromSavedBitmap)
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        shareIntent.setPackage(targetAppInfo.packageName)

                        activity.startActivity(shareIntent)
                    } ?: return -5

                }

            } catch (e: ActivityNotFoundException) {
                return -5 // no activity found to handle this action
            } catch (e: Exception) {
               // Any other failure ends as -1, including an IllegalArgumentException from
               // FileProvider when no provider matches the authority.
               return -1
            }
            return 1
        }

        override fun onPostExecute(result: Int) {
            super.onPostExecute(result)
            sharingTaskCompleted = true
            if (loading.isShowing) {
                loading.dismiss()
            }
            // Success is only stored and is delivered by a later onResume, while -1 and -5 are
            // reported at once.
            if (result > 0) {
                // success in task
                val message = activity.getString(R.string.successfullyShared)
                EditorViewModel.currentShareStatus = ShareStatus(true, message)
            } else if (result == -1) {
                // general error in task
                val message = activity.getString(R.string.sharingGeneralError)
                EditorViewModel.currentShareStatus = ShareStatus(false, message)
                informFragment()
            }  else if (result == -5) {
                // target app or activity not available
                val message = activity.getString(R.string.sharingNoActivityError)
                EditorViewModel.currentShareStatus = ShareStatus(false, message)
                informFragment()
            }
        }

        /**
         * Cancellation stores a failed status but, like success, waits for onResume to deliver it.
         */
        override fun onCancelled() {
            super.onCancelled()
            if (loading.isShowing) {
                loading.dismiss()
            }
            sharingTaskCompleted = true
            val message = activity.getString(R.string.sharingCancelled)
            EditorViewModel.currentShareStatus = ShareStatus(false, message)
        }
    }

    /**
     * Every call rewrites the same sharable_image.png in a folder named after the app under
     * filesDir, so each share replaces the previous image.
     */
    fun getUriFromSavedBitmap(context: Context, shareableImage: Bitmap): Uri? {
        var uri: Uri? = null
        try {
            val directory = File(context.filesDir, context.getString(R.string.app_name))
            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    return null
                }
            }
            val imagePath = File(directory, "sharable_image.png")
            // use closes the stream even on the early return when compress fails.
            FileOutputStream(imagePath).use { outputStream ->
                if (!shareableImage.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                    return null
                }
                outputStream.flush()
            }

            // The authority is the package name plus ".provider"; a FileProvider must be declared
            // with that authority for this call to succeed.
            uri = FileProvider.getUriForFile(context, context.packageName + ".provider", imagePath)
        } catch (e: FileNotFoundException) {
          e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return uri
    }

    /**
     * A package that is not installed throws NameNotFoundException, which is mapped to null.
     */
    private fun getInstalledAppInfo(context: Context, appPackageName: String): ApplicationInfo? {
        return try {
            context.packageManager.getApplicationInfo(appPackageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }
}
