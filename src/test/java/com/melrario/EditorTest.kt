/*
 * Drives the sticker editor through MainActivity. Each test opens the editor on a generated photo,
 * drops stickers from the gallery list onto the sticker container, then sends raw touch events or
 * clicks buttons. Assertions read the container's image objects directly, so centres, bounds,
 * scale and angle are in container coordinates. Touches within one gesture follow the down,
 * pointer-down, move, pointer-up, up order a finger would, since the container keeps state between
 * them.
 */
package com.melrario

import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.nativead.NativeAd
import com.melrario.adapters.AdapterWithNative
import com.melrario.fragments.EditorFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.math.PI

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorTest {

    /**
     * Resource ids of sticker_1 to sticker_8 in number order, looked up by name through
     * reflection, so index i holds sticker_(i+1) and stickerIds[2] is sticker_3.
     */
    private val stickerIds = (1..8).map { R.drawable::class.java.getField("sticker_$it").getInt(null) }

    /**
     * Holds one finger still past the long-press timeout; the extra 100 ms lets the posted
     * long-press callback fall due before the finger lifts, and the shared down time keeps both
     * events in one gesture.
     */
    private fun MainActivity.longPress(x: Float, y: Float) {
        val down = android.os.SystemClock.uptimeMillis()
        stickers.touch(MotionEvent.ACTION_DOWN, x to y, downTime = down)
        idleFor(ViewConfiguration.getLongPressTimeout() + 100L)
        stickers.touch(MotionEvent.ACTION_UP, x to y, downTime = down)
    }

    @Test
    fun stickerGalleryOpensClosesAndListsStickersAroundTheAdSlot() {
        val app = startApp().apply { openEditor() }
        val holder = app.findViewById<ConstraintLayout>(R.id.clStickersGalleryHolder)
        // Closed, the holder sits shifted down by its own height; idling 600 ms lets the open or
        // close animation finish before translationY is read.
        assertEquals(holder.height.toFloat(), holder.translationY)
        app.click(R.id.btnStickersGallery)
        idleFor(600)
        assertEquals(0f, holder.translationY)
        // The first opening after the main menu shows the tutorial once; a tap hides it.
        assertEquals(View.VISIBLE, app.findViewById<View>(R.id.imgTutorial).visibility)
        app.click(R.id.imgTutorial)
        assertEquals(View.GONE, app.findViewById<View>(R.id.imgTutorial).visibility)

        // Eight stickers plus one reserved ad slot at index 3 give 9 rows: three stickers, the
        // empty slot, then the other five.
        val items = (app.screen as EditorFragment).mData
        assertEquals(stickerIds.take(3), items.take(3).map { (it as Pair<*, *>).first })
        assertTrue(items[3] is AdapterWithNative.EmptyItem)
        assertEquals(stickerIds.drop(3), items.drop(4).map { (it as Pair<*, *>).first })
        assertEquals(9, app.findViewById<RecyclerView>(R.id.rvStickers).adapter!!.itemCount)

        app.click(R.id.btnCloseStickersGallery)
        idleFor(600)
        assertEquals(holder.height.toFloat(), holder.translationY)
    }

    @Test
    fun nativeAdsFillTheSlotThatTheGalleryReserves() {
        val app = startApp()
        // These ads are queued once the menu is up and before the editor opens; the first one
        // fills the reserved slot at index 3, and the list keeps its 9 rows.
        AdLoader.queueNativeAds(NativeAd("Sticker pack", "Get"), NativeAd("More stickers", "Open"))
        app.openEditor()
        val items = (app.screen as EditorFragment).mData
        assertEquals(9, items.size)
        assertEquals("Sticker pack", (items[3] as NativeAd).headline)
        val adRow = app.findViewById<RecyclerView>(R.id.rvStickers).findViewHolderForAdapterPosition(3)!!.itemView
        assertEquals("Get", adRow.findViewById<TextView>(R.id.nativeCTA).text.toString())
    }

    @Test
    fun droppedStickerIsCentredAtTheDropPoint() {
        val app = startApp().apply { openEditor() }
        // Position 2 is sticker_3; the drop point becomes the sticker's centre, so its bounds
        // straddle x = 100 evenly.
        app.dropSticker(2, 100f, 150f)
        val sticker = app.stickers.images.single()
        assertEquals(stickerIds[2], sticker.resourceId)
        assertEquals(100f, sticker.centerX)
        assertEquals(150f, sticker.centerY)
        assertEquals(100f, (sticker.minX + sticker.maxX) / 2)
        assertTrue(sticker.maxX - sticker.minX > 0)
    }

    @Test
    fun oneFingerMovesAndTwoFingersScaleAndTurn() {
        val app = startApp().apply { openEditor() }
        app.dropSticker(0, 100f, 150f)
        val view = app.stickers
        val sticker = view.images.single()

        // A one-finger drag from (100,150) to (130,170) moves the centre by the same (30,20).
        view.touch(MotionEvent.ACTION_DOWN, 100f to 150f)
        view.touch(MotionEvent.ACTION_MOVE, 130f to 170f)
        view.touch(MotionEvent.ACTION_UP, 130f to 170f)
        assertEquals(130f, sticker.centerX)
        assertEquals(170f, sticker.centerY)

        // Two fingers 40 apart on a horizontal line move to 80 apart on a vertical line: 80 / 40
        // gives scale 2, the line turns by π/2, and the midpoint stays at (130,170), so the centre
        // does not move.
        view.touch(MotionEvent.ACTION_DOWN, 110f to 170f)
        view.touch(secondFinger(MotionEvent.ACTION_POINTER_DOWN), 110f to 170f, 150f to 170f)
        view.touch(MotionEvent.ACTION_MOVE, 130f to 130f, 130f to 210f)
        assertEquals(2f, sticker.scaleX, 0.001f)
        assertEquals(2f, sticker.scaleY, 0.001f)
        assertEquals(PI / 2, sticker.angle.toDouble(), 0.001)
        assertEquals(130f, sticker.centerX)
        assertEquals(170f, sticker.centerY)

        // A pinch past ×3 stops there, and so does the sticker's size.
        val doubled = sticker.maxX - sticker.minX
        // The fingers now span 160 against the starting 40, a ratio of 4, which is held at 3; the
        // width therefore grows by 3 / 2 from its doubled size.
        view.touch(MotionEvent.ACTION_MOVE, 130f to 90f, 130f to 250f)
        assertEquals(3f, sticker.scaleX, 0.001f)
        assertEquals(doubled * 1.5f, sticker.maxX - sticker.minX, 0.01f)
    }

    @Test
    fun stretchScalesOnlyTheAxisOfTheSpread() {
        val app = startApp().apply { openEditor() }
        app.dropSticker(0, 130f, 170f)
        app.click(R.id.btnStretch)
        val view = app.stickers
        val sticker = view.images.single()

        // In stretch mode a horizontal spread from 40 to 80 doubles only scaleX; the second
        // gesture spreads vertically from 40 to 60, giving scaleY 1.5 and leaving scaleX at 2.
        view.touch(MotionEvent.ACTION_DOWN, 110f to 170f)
        view.touch(secondFinger(MotionEvent.ACTION_POINTER_DOWN), 110f to 170f, 150f to 170f)
        view.touch(MotionEvent.ACTION_MOVE, 90f to 170f, 170f to 170f)
        view.touch(secondFinger(MotionEvent.ACTION_POINTER_UP), 90f to 170f, 170f to 170f)
        view.touch(MotionEvent.ACTION_UP, 90f to 170f)
        assertEquals(2f, sticker.scaleX, 0.001f)
        assertEquals(1f, sticker.scaleY, 0.001f)

        view.touch(MotionEvent.ACTION_DOWN, 130f to 150f)
        view.touch(secondFinger(MotionEvent.ACTION_POINTER_DOWN), 130f to 150f, 130f to 190f)
        view.touch(MotionEvent.ACTION_MOVE, 130f to 140f, 130f to 200f)
        assertEquals(2f, sticker.scaleX, 0.001f)
        assertEquals(1.5f, sticker.scaleY, 0.001f)
    }

    @Test
    fun longPressMenuDeletesAndFlipsTheSticker() {
        val app = startApp().apply { openEditor() }
        app.dropSticker(2, 100f, 150f)
        val menu = app.findViewById<LinearLayout>(R.id.llEditPopupMenu)
        val sticker = app.stickers.images.single()

        // The menu opens at the sticker's top-right corner, its left edge on maxX and its top on
        // minY.
        app.longPress(100f, 150f)
        assertEquals(View.VISIBLE, menu.visibility)
        assertEquals(sticker.maxX, menu.translationX)
        assertEquals(sticker.minY, menu.translationY)

        // sticker_3 is a triangle standing on its base: flipped, its base is at the top.
        assertEquals(Color.TRANSPARENT, sticker.b!!.getPixel(10, 10))
        app.click(R.id.btnFlipVertical)
        assertTrue(sticker.isFlipY)
        assertEquals(Color.TRANSPARENT, sticker.b!!.getPixel(10, 85))
        assertTrue(sticker.b!!.getPixel(10, 10) != Color.TRANSPARENT)
        assertEquals(View.INVISIBLE, menu.visibility)

        app.longPress(100f, 150f)
        app.click(R.id.btnFlipHorizontal)
        assertTrue(sticker.isFlipX)

        // For this second sticker, further right, the menu is placed against its left side
        // instead, ending at minX; deleting it leaves only the first sticker.
        app.dropSticker(0, 250f, 150f)
        val right = app.stickers.images.last()
        app.longPress(250f, 150f)
        assertEquals(right.minX - menu.width, menu.translationX)
        app.click(R.id.btnDeleteSticker)
        assertEquals(listOf(sticker), app.stickers.images)
        assertEquals(View.INVISIBLE, menu.visibility)
    }

    @Test
    fun touchOnEmptySpaceClearsTheSelection() {
        val app = startApp().apply { openEditor() }
        app.dropSticker(0, 100f, 150f)
        val view = app.stickers
        // A tap on the sticker selects it; a tap at (20,380), away from it, sets the selection id
        // back to -1 and getSelectedImage to null.
        view.touch(MotionEvent.ACTION_DOWN, 100f to 150f)
        view.touch(MotionEvent.ACTION_UP, 100f to 150f)
        assertEquals(view.images.single().id, view.currentImageId)
        view.touch(MotionEvent.ACTION_DOWN, 20f to 380f)
        view.touch(MotionEvent.ACTION_UP, 20f to 380f)
        assertEquals(-1, view.currentImageId)
        assertFalse(view.getSelectedImage() != null)
    }
}
