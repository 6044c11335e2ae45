/*
 * Follows the editor's exits and the camera path end to end. Saving and sharing run off the main
 * thread, so those tests poll with waitUntil, which idles the main looper between checks; the
 * album under Pictures is then checked on disk. Camera tests register an activity that answers the
 * capture intent and point shared storage at the folder holding Pictures, then deliver results and
 * permission answers by hand through the Robolectric shadows.
 */
package com.melrario

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import com.melrario.fragments.EditorFragment
import com.melrario.fragments.MainMenuFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SaveShareCameraTest {

    /**
     * Resolved on each read, so it follows the storage root that the camera tests move.
     */
    private val album: File
        get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "StickerEditor")

    private fun editorWithSticker() = startApp().apply {
        openEditor()
        dropSticker(0, 100f, 150f)
    }

    @Test
    fun yesSavesThePictureIntoTheAlbumAndReturnsToTheMenu() {
        val app = editorWithSticker()
        // Back with a sticker on the canvas asks whether to save; Yes writes a file named by the
        // current time in milliseconds, which must fall between the times read before and after.
        app.click(R.id.btnBack)
        assertEquals(View.VISIBLE, app.findViewById<View>(R.id.rlSavePopup).visibility)
        val before = System.currentTimeMillis()
        app.click(R.id.btnYes)
        waitUntil { app.screen is MainMenuFragment }
        val saved = album.listFiles()!!.single()
        assertTrue(saved.nameWithoutExtension.toLong() in before..System.currentTimeMillis())
        assertNotNull(BitmapFactory.decodeFile(saved.path))
        assertEquals(app.getString(R.string.photoSuccessfullySaved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noAndBackWithoutStickerReturnToTheMenuWithoutSaving() {
        val app = editorWithSticker()
        app.click(R.id.btnBack)
        app.click(R.id.btnNo)
        assertTrue(app.screen is MainMenuFragment)

        // With no sticker, back skips the popup and returns at once; neither path creates the
        // album.
        app.openEditor()
        app.click(R.id.btnBack)
        assertTrue(app.screen is MainMenuFragment)
        assertFalse(album.exists())
    }

    @Test
    fun aSaveThatCannotWriteReportsItsError() {
        // A plain file sits where the album folder would be, so the folder cannot be made; the
        // error toast is shown and the app still returns to the menu.
        album.parentFile!!.mkdirs()
        album.writeText("a file where the album folder should be")
        val app = editorWithSticker()
        app.click(R.id.btnBack)
        app.click(R.id.btnYes)
        waitUntil { app.screen is MainMenuFragment }
        assertEquals(app.getString(R.string.savingPhotoError), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareSendsThePictureThroughAChooser() {
        val app = editorWithSticker()
        app.click(R.id.btnShare)
        // The picture is written in the background, so the test waits until an activity start is
        // recorded. The shared uri comes from the FileProvider over the app's files folder, and
        // the image keeps the editor holder's width.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.melrario.provider/shared_images/sharable_image.png", uri.toString())
        assertTrue(File(app.filesDir, "StickerEditor/sharable_image.png").exists())
        val picture = app.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
        assertEquals(app.findViewById<View>(R.id.rlEditorHolder).width, picture.width)
    }

    /** A camera app, and shared storage whose root holds Pictures, as on a device. */
    private fun cameraApp() {
        // Moving the storage root two levels above the album places Pictures/StickerEditor under
        // it; the resolve info gives the capture intent an activity to resolve to.
        ShadowEnvironment.setExternalStorageDirectory(album.parentFile!!.parentFile!!.toPath())
        val camera = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.example.camera"
                name = "CameraActivity"
            }
        }
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
    }

    /** Taps the camera button and returns what the app asked the camera app to do. */
    private fun MainActivity.takePhoto(): Intent {
        click(R.id.btnOpenCamera)
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(MainMenuFragment.REQUEST_CAMERA_CODE, request.requestCode)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        return request.intent
    }

    @Test
    fun aTakenPhotoOpensInTheEditor() {
        grantStorage()
        cameraApp()
        val app = startApp()
        val request = app.takePhoto()
        val output = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Acts as the camera app: writes a JPEG to the output uri it was handed, then returns
        // RESULT_OK with no data. The editor receives a file in the album, and the background
        // image loads later, hence the wait.
        app.contentResolver.openOutputStream(output)!!.use { it.write(photo().readBytes()) }
        shadowOf(app).receiveResult(request, Activity.RESULT_OK, null)
        idle()
        assertTrue(app.screen is EditorFragment)
        val background = Uri.parse(app.screen.requireArguments().getString("uriStringToPass"))
        assertEquals(album, File(background.path!!).parentFile)
        waitUntil { app.findViewById<ImageView>(R.id.imgBackground).drawable != null }
    }

    @Test
    fun aCancelledPhotoLeavesNoFile() {
        grantStorage()
        cameraApp()
        val app = startApp()
        val request = app.takePhoto()
        // The output file exists as soon as the camera starts; cancelling deletes it.
        assertEquals(1, album.listFiles()!!.size)
        shadowOf(app).receiveResult(request, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(0, album.listFiles()!!.size)
        assertTrue(app.screen is MainMenuFragment)
    }

    /** Answers the app's last permission request. */
    private fun MainActivity.answerPermission(result: Int) {
        val request = shadowOf(this).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // Granting before the callback lets any permission check the app makes on this answer
        // succeed.
        if (result == PackageManager.PERMISSION_GRANTED) grantStorage()
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        // As the system does when it hands back an answer: a new request may follow.
        ReflectionHelpers.setField(this, "mHasCurrentPermissionsRequest", false)
        idle()
    }

    @Test
    fun cameraAsksForStorageAndGoesOnOnceGranted() {
        // Storage is not granted here, so the click requests it first and the capture intent
        // starts only after the grant.
        cameraApp()
        val app = startApp()
        app.click(R.id.btnOpenCamera)
        app.answerPermission(PackageManager.PERMISSION_GRANTED)
        val request = shadowOf(app).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
    }

    @Test
    fun aDenialAsksAgainOrPointsToTheSettings() {
        val app = startApp()
        val packageManager = shadowOf(app.packageManager)
        // While the rationale flag is set, a denial brings the ask-again dialog; with it cleared,
        // the next denial brings the dialog that points to the settings.
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true)
        app.click(R.id.btnOpenCamera)
        app.answerPermission(PackageManager.PERMISSION_DENIED)
        val askAgain = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(app.getString(R.string.permission_storage), askAgain.message.toString())

        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)
        app.click(R.id.btnOpenCamera)
        app.answerPermission(PackageManager.PERMISSION_DENIED)
        val settings = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(app.getString(R.string.permission_storage_settings), settings.message.toString())
    }
}
