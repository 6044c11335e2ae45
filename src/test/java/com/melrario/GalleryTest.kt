/*
 * Runs the photo gallery against a content provider registered under the media store authority,
 * which keeps image rows in an in-memory SQLite table so the app's own projection, selection and
 * sort order run as real SQL. Each test fills that table, grants storage, starts the app and taps
 * the gallery button, then inspects the folder bar and the photo grid inside CustomGalleryView.
 * The checks cover the MIME filter, folder choice, opening the editor, and how native ads are
 * placed and released.
 */
package com.melrario

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.contentValuesOf
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.gallerylibrary.views.CustomGalleryView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.melrario.fragments.EditorFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The device's media store, a test stand-in: image rows in SQLite that the app's queries run on. */
class FakeMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        // Only the columns the app's queries use; _id as INTEGER PRIMARY KEY numbers the rows 1,
        // 2, 3 in insert order.
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, bucket_display_name TEXT, mime_type TEXT, date_added INTEGER)")
        return true
    }

    /**
     * Selection and sort order pass straight to SQLite; the uri is not consulted, since there is
     * one table.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
        db.query("images", projection, selection, selectionArgs, null, null, sortOrder)

    /**
     * Returns the table uri with the new row id appended; delete and update change nothing and
     * report 0 rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("images", null, values))
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    private val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    /** Opens the gallery on a device holding these images (folder, MIME type, date added) and ads to serve. */
    private fun galleryOf(vararg photos: Triple<String, String, Int>, ads: List<NativeAd> = emptyList()): MainActivity {
        // Registering under MediaStore.AUTHORITY routes the app's media store queries here;
        // storage is granted before the app starts, and the ads are queued only once the menu is
        // up, just ahead of the click that opens the gallery.
        val store = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        for ((folder, type, added) in photos) {
            store.insert(images, contentValuesOf("bucket_display_name" to folder, "mime_type" to type, "date_added" to added))
        }
        grantStorage()
        return startApp().apply {
            AdLoader.queueNativeAds(*ads.toTypedArray())
            click(R.id.btnOpenGallery)
        }
    }

    private val MainActivity.gallery get() = findViewById<CustomGalleryView>(R.id.cvGallery)
    /**
     * These reach into the gallery view by child position: the grid is its second child, and the
     * folder labels are the children of the LinearLayout inside its first child.
     */
    private val MainActivity.grid get() = gallery.getChildAt(1) as RecyclerView
    private val MainActivity.folders: List<TextView>
        get() = ((gallery.getChildAt(0) as ViewGroup).getChildAt(0) as LinearLayout).let { bar ->
            (0 until bar.childCount).map { bar.getChildAt(it) as TextView }
        }

    @Test
    fun showsOnlyImagesOfTheAllowedTypes() {
        val app = galleryOf(
            Triple("Camera", "image/jpeg", 100), Triple("Camera", "image/gif", 200),
            Triple("Screenshots", "image/png", 300), Triple("Camera", "video/mp4", 400)
        )
        // The JPEG and PNG rows are shown; the GIF and the MP4 are filtered out, leaving 2.
        assertEquals(2, app.grid.adapter!!.itemCount)
    }

    @Test
    fun choosingAFolderShowsOnlyItsImages() {
        val app = galleryOf(
            Triple("Camera", "image/jpeg", 100), Triple("Camera", "image/jpeg", 200),
            Triple("Screenshots", "image/png", 300)
        )
        assertEquals(listOf("All photos", "Screenshots", "Camera"), app.folders.map { it.text.toString() })
        app.folders[1].performClick()
        assertEquals(1, app.grid.adapter!!.itemCount)
        val selected = ContextCompat.getColor(app, R.color.colorSelectedFolder)
        // Only the chosen folder's label takes the selected colour; Screenshots holds one photo
        // and Camera two.
        assertEquals(listOf(false, true, false), app.folders.map { it.currentTextColor == selected })
        app.folders[2].performClick()
        assertEquals(2, app.grid.adapter!!.itemCount)
    }

    @Test
    fun tapOpensTheEditorWithThatPhoto() {
        val app = galleryOf(Triple("Camera", "image/jpeg", 100), Triple("Camera", "image/png", 300))
        // Position 0 is row 2, the PNG added at 300 rather than the JPEG at 100, so the grid lists
        // the newest first.
        app.grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        assertTrue(app.screen is EditorFragment)
        assertEquals(ContentUris.withAppendedId(images, 2).toString(), app.screen.requireArguments().getString("uriStringToPass"))
    }

    @Test
    fun nativeAdsAreFullRowsAfterEveryEightRowsOfPhotos() {
        // With 4 columns, 33 photos fill 8 rows (32 photos), then come one full-width ad row at
        // position 32 and the last photo: 34 items, span sizes 1, 4, 1 at 31 to 33. Five ads are
        // queued and only one is placed, yet all five must be destroyed, in order, when the
        // gallery is left.
        val photos = Array(33) { Triple("Camera", "image/jpeg", it) }
        val destroyed = mutableListOf<NativeAd>()
        val ads = List(5) { object : NativeAd("Ad $it", "Open") { override fun destroy() { destroyed.add(this) } } }
        val app = galleryOf(*photos, ads = ads)
        assertEquals(34, app.grid.adapter!!.itemCount)
        val spans = (app.grid.layoutManager as GridLayoutManager).spanSizeLookup
        assertEquals(listOf(1, 4, 1), (31..33).map { spans.getSpanSize(it) })
        app.grid.scrollToPosition(32)
        idle()
        val ad = app.grid.findViewHolderForAdapterPosition(32)!!.itemView
        val headline = ((ad as ViewGroup).getChildAt(0) as NativeAdView).headlineView as TextView
        assertEquals("Ad 0", headline.text.toString())
        // Leaving the gallery releases its ads.
        app.back()
        assertEquals(ads, destroyed)
    }
}
