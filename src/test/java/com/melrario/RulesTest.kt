/*
 * Checks helpers outside the screens: bitmap subsampling, EXIF orientation, one-shot UI events and
 * sticker resource lookup. Bitmaps are built in memory or written as JPEGs by the driver's photo
 * helper, and native graphics mode lets their pixels be read back exactly.
 */
package com.melrario

import android.graphics.Bitmap
import android.graphics.Color
import androidx.exifinterface.media.ExifInterface
import com.melrario.data.ResourcesRepository
import com.melrario.webelinxstickers.utils.ExifUtil
import com.melrario.webelinxstickers.utils.ImageHelper
import com.sudoku.ui.utilities.event.EventUI
import com.sudoku.ui.utilities.event.EventUIObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val r = Color.RED
    private val g = Color.GREEN
    private val b = Color.BLUE
    private val w = Color.WHITE

    @Test
    fun imageHelperTakesTheLargestHalvingThatStaysAtLeastTheRequestedSize() {
        // Sampling halves while the result stays at least the requested size: 800x600 asked for
        // 200x150 takes 1/4, giving 200x150; 201 wide rules out 1/4 (200 < 201) and gives 1/2,
        // 400x300; a request above the photo's size keeps 1/1.
        val path = photo(800, 600).path
        val quarter = ImageHelper.decodeSampledBitmapFromResource(path, 200, 150)!!
        assertEquals(200 to 150, quarter.width to quarter.height)
        val half = ImageHelper.decodeSampledBitmapFromResource(path, 201, 100)!!
        assertEquals(400 to 300, half.width to half.height)
        val whole = ImageHelper.decodeSampledBitmapFromResource(path, 1000, 1000)!!
        assertEquals(800 to 600, whole.width to whole.height)

        val sticker = ImageHelper.decodeSampledBitmapFromResource(context.resources, R.drawable.sticker_1, 40, 40)!!
        assertEquals(48, sticker.width)
        // A null path and a file that is not an image both give null rather than throwing.
        assertNull(ImageHelper.decodeSampledBitmapFromResource(null, 10, 10))
        assertNull(ImageHelper.decodeSampledBitmapFromResource(photo(name = "x").apply { writeText("no image") }.path, 10, 10))
    }

    /** A 2x2 bitmap, red green over blue white, turned as a file with this EXIF orientation says. */
    private fun turned(orientation: Int): List<Int> {
        val file = photo(name = "exif$orientation.jpg")
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
            saveAttributes()
        }
        // Four distinct colours make each corner traceable: after ROTATE_90, a clockwise quarter
        // turn, the left column, blue under red, becomes the top row, so the order reads b, r, w,
        // g.
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        bitmap.setPixel(0, 0, r)
        bitmap.setPixel(1, 0, g)
        bitmap.setPixel(0, 1, b)
        bitmap.setPixel(1, 1, w)
        val upright = ExifUtil.rotateBitmap(context, file.path, bitmap)!!
        return listOf(upright.getPixel(0, 0), upright.getPixel(1, 0), upright.getPixel(0, 1), upright.getPixel(1, 1))
    }

    @Test
    fun exifUtilTurnsPhotosUpright() {
        assertEquals(listOf(r, g, b, w), turned(ExifInterface.ORIENTATION_NORMAL))
        assertEquals(listOf(r, g, b, w), turned(ExifInterface.ORIENTATION_UNDEFINED))
        assertEquals(listOf(g, r, w, b), turned(ExifInterface.ORIENTATION_FLIP_HORIZONTAL))
        assertEquals(listOf(w, b, g, r), turned(ExifInterface.ORIENTATION_ROTATE_180))
        assertEquals(listOf(b, w, r, g), turned(ExifInterface.ORIENTATION_FLIP_VERTICAL))
        assertEquals(listOf(b, r, w, g), turned(ExifInterface.ORIENTATION_ROTATE_90))
        assertEquals(listOf(g, w, r, b), turned(ExifInterface.ORIENTATION_ROTATE_270))
        assertEquals(listOf(r, b, g, w), turned(ExifInterface.ORIENTATION_TRANSPOSE))
        assertEquals(listOf(w, g, b, r), turned(ExifInterface.ORIENTATION_TRANSVERSE))
        // A null bitmap gives null, and an unreadable file path hands back the same bitmap object
        // untouched.
        assertNull(ExifUtil.rotateBitmap(context, photo().path, null))
        val unreadable = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        assertSame(unreadable, ExifUtil.rotateBitmap(context, "/no/such/file.jpg", unreadable))
    }

    @Test
    fun eventContentIsHandedOutOnce() {
        val event = EventUI(true)
        val seen = mutableListOf<Boolean>()
        // The same event is delivered twice but the observer sees its content only once, and
        // afterwards getContentIfNotHandled returns null too.
        val observer = EventUIObserver<Boolean> { seen.add(it) }
        observer.onChanged(event)
        observer.onChanged(event)
        assertEquals(listOf(true), seen)
        assertNull(event.getContentIfNotHandled())
    }

    @Test
    fun stickersAreOrderedByTheirNumber() {
        // Stickers come back as sticker_1 to sticker_8 in number order; the flip icons are sorted
        // here because their order is not part of the check.
        val names = ResourcesRepository().getAllResForName("sticker").map { it.second }
        assertEquals((1..8).map { "sticker_$it" }, names)
        // Names with no number at their end are listed too.
        val flips = ResourcesRepository().getAllResForName("ic_flip").map { it.second }
        assertEquals(listOf("ic_flip_horizontal", "ic_flip_vertical"), flips.sorted())
    }
}
