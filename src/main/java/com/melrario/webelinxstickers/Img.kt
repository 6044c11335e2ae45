/*
 * Holds one placed image: its bitmap, its centre, its X and Y scale, its rotation angle and the
 * bounds that follow from them. load picks a source, decodes it to a size set from the screen,
 * then prepare wraps it in a drawable and places it at scale 1 and angle 0. The setPos calls keep
 * centre, scale, angle and the min/max bounds in step, and draw and containsPoint both read those
 * bounds. The flips rebuild the bitmap and replace the drawable, and unload drops both.
 */
package com.melrario.webelinxstickers

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log

import com.melrario.webelinxstickers.utils.ExifUtil
import com.melrario.webelinxstickers.utils.ImageHelper
import com.melrario.webelinxstickers.utils.MultiTouchController

import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min

class Img(
    val context: Context,
    var id: Int = -1,
    var resourceId: Int = 0,
    var path: String? = null,
    var b: Bitmap? = null,
    var characteristic: Any? = null,
    private var width: Int = 0,
    private var height: Int = 0,
    var centerX: Float = 100f,
    var centerY: Float = 100f,
    var containerWidth: Int = 0,
    var containerHeight: Int = 0
){
    var isFlipX = false
    var isFlipY = false
    /**
     * Unrotated bounds around the centre; rotation is applied only when drawing and hit-testing.
     */
    var minX : Float = 0f
    var maxX : Float  = 0f
    var minY : Float = 0f
    var maxY : Float = 0f
    var scaleX : Float = 0f
    var scaleY : Float = 0f
    /**
     * In radians; containsPoint and draw convert it to degrees.
     */
    var angle : Float = 0f
    var drawable: Drawable? = null
        private set
    /**
     * Cleared by prepare, so each load call decodes at most once; unload does not set it back.
     */
    private var firstLoad = true
    var displayHeight = 0
    var displayWidth = 0

    private var scale = 1.0f
    private val linePaintTouchPointCircle = Paint()

    init {
        // Runs before any load so the decode sizes use the screen-based factor.
        setScale()

        linePaintTouchPointCircle.color = Color.WHITE
        linePaintTouchPointCircle.strokeWidth = 5f
        linePaintTouchPointCircle.style = Paint.Style.STROKE
        linePaintTouchPointCircle.isAntiAlias = true
        if (this.resourceId > 0) {
            val res = context.resources
            getMetrics(res)
        }
    }

    private fun prepare(bmp: Bitmap) {

        drawable = BitmapDrawable(context.resources, bmp)
        if (drawable != null) {

            // A size passed to the constructor wins over the bitmap's own size.
            if (width <= 0) width = drawable!!.intrinsicWidth
            if (height <= 0) height = drawable!!.intrinsicHeight
            firstLoad = false
            setPos(centerX, centerY, 1f, 1f, 0f)
        }

    }

     fun load(res: Resources) {
        // The source is chosen in order: resource id if positive, else path, else the given
        // bitmap.
        if (firstLoad){
            getMetrics(res)
            if (resourceId > 0)
                load(resourceId, res)
            else if (path != null)
                load(path)
            else
                load(this.b)
        }
    }

    private fun load(resId: Int, res: Resources) {
        // Adding 0.5 rounds to the nearest pixel: scale 2.625 gives 656.25 + 0.5, so 656.
        val w: Int = (250 * scale + 0.5f).toInt()
        val h: Int = (250 * scale + 0.5f).toInt()
        b = ImageHelper.decodeSampledBitmapFromResource(res, resId, w, h)
        if (b != null)
            prepare(b!!)
    }

     private fun load(bmp: Bitmap?) {
        if (firstLoad)
            if (bmp != null) {
                b = bmp
                prepare(bmp)
            }
    }

     private fun load(path: String?) {
        if (firstLoad) {
            val w: Int = (180 * scale + 0.5f).toInt()
            val h: Int = (180 * scale + 0.5f).toInt()
            b = ImageHelper.decodeSampledBitmapFromResource(path, w, h)
            if (path != null)
                b = ExifUtil.rotateBitmap(context, path, b)
            if (b != null)
                prepare(b!!)
        }
    }

     fun unload() {
        drawable = null
        if (b != null)
            // The bitmap is recycled, so it must not be drawn or flipped after this.
            b?.recycle()
        b = null
        characteristic = null
    }



    fun setPos(newImgPosAndScale: MultiTouchController.PositionAndScale): Boolean {
        var newImgPosAndScaleX: Float = newImgPosAndScale.scale
        var newImgPosAndScaleY: Float = newImgPosAndScale.scale
        // The X stretch mode scales only horizontally, the Y stretch mode only vertically
        if (UIMode == UI_MODE_ANISOTROPIC_STRETCH_X){
            newImgPosAndScaleX = newImgPosAndScale.scaleX
            // Keeps the current vertical scale, so only the width follows the gesture.
            newImgPosAndScaleY = this.scaleY

        }
        if (UIMode == UI_MODE_ANISOTROPIC_STRETCH_Y){
            newImgPosAndScaleX = this.scaleX
            newImgPosAndScaleY = newImgPosAndScale.scaleY
        }

        return setPos(
            newImgPosAndScale.xOff,
            newImgPosAndScale.yOff,
            newImgPosAndScaleX,
            newImgPosAndScaleY,
            newImgPosAndScale.angle
        )
    }

    fun setPos(centerX: Float, centerY: Float, scaleX: Float, scaleY: Float, angle: Float) : Boolean{
        // The centre is cut to whole pixels and clamped to the container; with containerWidth
        // still 0, any centerX becomes 0.
        val cx = max(min(centerX.toInt(), containerWidth), 0);
        val cy = max(min(centerY.toInt(), containerHeight), 0);

        // Integer halving first: a width of 101 gives 50 before scaling. The bounds use the scale
        // as it is stored below, held at 3 or below.
        var w2 = (width / 2) * min(scaleX, 3f)
        var h2 = (height / 2) * min(scaleY, 3f)

        var nMinX:Float = cx - w2
        var nMinY:Float = cy - h2
        var nMaxX:Float = cx + w2
        var nMaxY:Float = cy + h2

        this.centerX = cx.toFloat()
        this.centerY = cy.toFloat()
        // Only an upper limit is applied; values below 3 are stored as given.
        this.scaleX = if (scaleX > 3) 3f else scaleX
        this.scaleY = if (scaleY > 3) 3f else scaleY
        this.angle = angle

        this.minX = nMinX
        this.minY = nMinY
        this.maxX = nMaxX
        this.maxY = nMaxY

        // Returns true in every case.
        return true;
    }


    /**
     * rot is in degrees. The point is turned back by the inverse rotation about the rect's centre,
     * so testing the plain rect is enough.
     */
    fun pointInRotatedRect(point: FloatArray, bound: RectF, rot: Float): Boolean {
        //rotate point opposite the rotation
        val original = point.copyOf(2)
        val rotate = Matrix().apply {
            setRotate(rot, bound.centerX(), bound.centerY())
        }
        val inverse = Matrix()


        // The inverse is taken before mapping; if it cannot be formed, the point counts as
        // outside.
        if (!rotate.invert(inverse))
            return false
        inverse.mapPoints(original)

        //check if point is inside the unrotated rect
        return inclusiveContains(bound, original[0], original[1])
    }


    /**
     * Unlike RectF.contains, points on the right and bottom edges count as inside.
     */
    fun inclusiveContains(r: RectF, x: Float, y: Float): Boolean {
        return !(x > r.right ||
                x < r.left ||
                y > r.bottom ||
                y < r.top)
    }

    fun containsPoint(scrnX: Float, scrnY: Float): Boolean {
        val point = floatArrayOf(scrnX, scrnY)
        val bound = RectF(minX, minY, maxX, maxY)
        // Radians to degrees: an angle of PI/2 becomes 90.
        return pointInRotatedRect(point, bound, (angle * 180 / PI).toFloat())
    }

    fun draw(canvas: Canvas, canDrawBorder: Boolean = false) {
        val drawable = this@Img.drawable
        if (drawable != null) {
            canvas.save()
            val cX:Float = (minX + maxX) / 2
            val cY:Float = (minY + maxY) / 2
            // Bounds are cut to whole pixels, so up to one pixel of the float bounds can be lost.
            drawable.setBounds(minX.toInt(), minY.toInt(), maxX.toInt(), maxY.toInt())
            // Rotating about the centre of the bounds: move the centre to the origin, rotate, move
            // back.
            canvas.translate(cX, cY)
            canvas.rotate(180 * angle / PI.toFloat())
            canvas.translate(-cX, -cY)
            if (canDrawBorder)
                // The border is drawn in the same rotated frame and under the image.
                drawBorder(canvas)
            drawable.draw(canvas)
            // Restores the canvas so this image's rotation does not carry over to later draws.
            canvas.restore()
        }else{
            Log.v("testLog", "drawable null")
        }
    }

    fun drawBorder(canvas: Canvas) {
        canvas.drawRect(minX, minY, maxX, maxY, linePaintTouchPointCircle)
    }

    fun setScale() {

        val res = context.resources
        val dm = res.displayMetrics
        // Screen diagonal in inches is the pixel diagonal over dpi: 1080 by 1920 at 420 dpi gives
        // about 2203 / 420, about 5.2, so scale stays at density.
        val screenInches =
            (Math.sqrt(
                (dm.widthPixels * dm.widthPixels).toDouble() + (dm.heightPixels *
                        dm.heightPixels).toDouble()
            ) / dm.densityDpi).toDouble()
        scale = dm.density
        if (screenInches > 9)
            // Diagonals over 9 inches double the factor and those over 6 inches raise it by half.
            scale = dm.density * 2.0f else if (screenInches > 6) scale = dm.density * 1.5f

    }

    fun flipX() {
        // The flag only records the state; the flip itself is done on the bitmap, so two flips
        // bring back the first orientation.
        isFlipX = !isFlipX
        val m = Matrix()
        m.preScale(-1f, 1f)
        myPreScale(m)

    }

    fun flipY(){
        isFlipY = !isFlipY
        val m = Matrix()
        m.preScale(1f, -1f)
        myPreScale(m)
    }

    private fun myPreScale(m: Matrix){
        // With no bitmap only the flag changes.
        val oldBitmap = b
        if (oldBitmap != null) {
            val res = context.resources
            // The whole bitmap is redrawn through the mirror matrix into a new bitmap of the same
            // size.
            b = Bitmap.createBitmap(
                oldBitmap.copy(oldBitmap.getConfig(), true),
                0,
                0,
                oldBitmap.getWidth(),
                oldBitmap.getHeight(),
                m,
                true
            )
            // A new drawable is needed because the old one still wraps the old bitmap.
            drawable = BitmapDrawable(res, b)
        }
    }

    private fun getMetrics(res: Resources) {
        val metrics = res.displayMetrics
        // In landscape the longer side is the width; otherwise the longer side is the height.
        displayWidth =
            if (res.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Math.max(metrics.widthPixels, metrics.heightPixels)
            } else {
                Math.min(metrics.widthPixels, metrics.heightPixels)
            }
        displayHeight =
            if (res.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Math.min(metrics.widthPixels, metrics.heightPixels)
            } else {
                Math.max(metrics.widthPixels, metrics.heightPixels)
            }
    }


}
