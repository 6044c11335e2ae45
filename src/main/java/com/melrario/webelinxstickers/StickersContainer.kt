/*
 * A custom View that keeps a list of sticker images, paints them in list order and turns touches
 * into selection, dragging, scaling and rotation. Each touch event first passes through the
 * stretch-mode handling, then goes to a GestureDetector when a sticker lies under the finger
 * (otherwise the selection is cleared), and always ends in MultiTouchController. That controller
 * calls back getDraggableObjectAtPoint, selectObject, getPositionAndScale and setPositionAndScale.
 * The selection is tracked by id, and the selected sticker is moved to the end of the list, so it
 * draws on top and is hit-tested first. The mode flags UIMode, scaleByX and isRotate are
 * file-level state shared with the companion file.
 */
package com.melrario.webelinxstickers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import com.melrario.webelinxstickers.utils.MultiTouchController

import java.util.ArrayList

class StickersContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr), MultiTouchController.MultiTouchObjectCanvas<Img> {

    /**
     * List order is paint order: the last element is topmost, and hit tests scan from the end.
     */
    var images: ArrayList<Img>
    /**
     * -1 means nothing is selected; otherwise it holds the Img.id of the selected sticker.
     */
    var currentImageId: Int
    /**
     * Incremented before each new Img is built, so the first sticker gets id 1 and no id collides
     * with -1.
     */
    var nextImageID: Int
    private val multiTouchController = MultiTouchController(this)
    private val currTouchPoint = MultiTouchController.PointInfo()
    private val gestureDetector: GestureDetector
    /**
     * When true, onDraw asks only the selected sticker to draw its border.
     */
    var showBorderOverSelectedImage: Boolean = false
    var listener: OnSelectInterface? = null
    /**
     * Default placement for addImage; it stays at 100,100 until onSizeChanged moves it to the
     * view's center.
     */
    var centerX: Float = 0f
    var centerY: Float = 0f

    init {
        this.images = ArrayList<Img>()
        this.currentImageId = -1
        this.nextImageID = 0
        // Makes sure onDraw is called, since the stickers are painted there.
        setWillNotDraw(false)
        this.gestureDetector = GestureDetector(context, GestureListener())
        this.centerX = 100f
        this.centerY = 100f
    }


    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        for (i in this.images) {
            i.draw(c, showBorderOverSelectedImage && currentImageId == i.id)

        }
    }


    /**
     * Angle of the two-finger line, captured when the second pointer goes down and compared on
     * each later move to set isRotate.
     */
    var startAngle = 0f

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (UIMode == UI_MODE_ANISOTROPIC_STRETCH_X || UIMode == UI_MODE_ANISOTROPIC_STRETCH_Y) {
            when (ev.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    if (images.size > 0) {
                        if (ev.pointerCount >= 2) {
                            val angle = rotation(ev)
                            val currentImage = getSelectedImage()
                            if (currentImage != null) {
                                // Flags a rotation once the two-finger line has turned more than
                                // 30 degrees since the second finger went down. For example, a
                                // start of 10 and a current angle of 45 differ by 35, so isRotate
                                // becomes true. A turn across ±180, from 175 to -175, is 10.
                                isRotate = (Math.abs(angle - startAngle) % 360).let { Math.min(it, 360 - it) } > 30
                            }
                        }
                    }
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                    if (images.size > 0) {
                        if (ev.pointerCount >= 2) {
                            startAngle = rotation(ev)
                            val x1 = ev.getX(0)
                            val y1 = ev.getY(0)
                            val x2 = ev.getX(1)
                            val y2 = ev.getY(1)

                            val currentImage = getSelectedImage()
                            if (currentImage != null) {
                                // A tan of the sticker angle below 1 treats the sticker as nearer
                                // level, so the axis with the wider finger spread becomes the
                                // stretch axis; steeper stickers swap the choice. For example,
                                // angle 0 with fingers 200 apart in x and 50 in y gives scaleByX
                                // true.
                                scaleByX = (if (Math.abs(Math.tan(currentImage.angle.toDouble())) < 1) {
                                    Math.abs(x1 - x2) > Math.abs(y1 - y2)
                                } else {
                                    Math.abs(x1 - x2) < Math.abs(y1 - y2)
                                })
                                if (scaleByX) {
                                    UIMode = UI_MODE_ANISOTROPIC_STRETCH_X
                                } else {
                                    UIMode = UI_MODE_ANISOTROPIC_STRETCH_Y
                                }
                                Log.i("FaceArea", if (scaleByX) "scale po X" else "scale po Y")
                            }
                        }
                    }
                }
            }
        }

        // Hit test uses the first pointer's coordinates and returns the topmost sticker there.
        val imgUnderTouch = getImageFromPoint(ev)
        if (imgUnderTouch != null) {
            // The gesture detector only sees events that start over a sticker, so long presses
            // fire only on stickers.
            this.gestureDetector.onTouchEvent(ev)
        } else {
            nothingSelected()
        }
        // The controller receives every event, and its result decides whether the view consumes
        // it.
        return this.multiTouchController.onTouchEvent(ev)
    }

    // Angle in degrees of the line through the first two pointers
    private fun rotation(event: MotionEvent): Float {
        // atan2 yields -180 to 180 degrees; pointer 0 at (0,0) and pointer 1 at (10,10) give dx
        // -10 and dy -10, so -135.
        val dx = (event.getX(0) - event.getX(1)).toDouble()
        val dy = (event.getY(0) - event.getY(1)).toDouble()
        val radians = Math.atan2(dy, dx)
        return Math.toDegrees(radians).toFloat()
    }


    private fun getImageFromPoint(ev: MotionEvent): Img? {
        val x = ev.x
        val y = ev.y
        // Scanning from the end returns the topmost sticker when several overlap.
        for (i in this.images.indices.reversed()) {
            val img = this.images[i]
            if (img.containsPoint(x, y)) {
                return img
            }
        }
        return null
    }

    /**
     * The same top-first search, on the controller's point; null means there is nothing to drag.
     */
    override fun getDraggableObjectAtPoint(touchPoint: MultiTouchController.PointInfo): Img? {
        val count = this.images.size
        val x = touchPoint.x
        val y = touchPoint.y
        for (i in count - 1 downTo 0) {
            val img = this.images[i]
            if (img.containsPoint(x, y)) {
                return img
            }
        }
        return null
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onLongPress(e: MotionEvent) {
            super.onLongPress(e)
            val img = getImageFromPoint(e)
            if (img != null) {
                listener?.longClickOnImage(img, e)
            }
        }
    }

    /**
     * Linear search by id; returns null when currentImageId is -1 or that id is no longer in the
     * list.
     */
    fun getSelectedImage(): Img? {
        for (img in images) {
            if (img.id == currentImageId) {
                return img
            }
        }
        return null
    }

    fun clearContainer() {
        for (img in images) {
            img.unload()
        }
        images.clear()
    }

    fun getStickersCount(): Int {
        return images.size
    }

    /**
     * Gives the controller the sticker's current center, average scale, separate x and y scales
     * and angle. Separate axis scaling is enabled only in the two stretch modes, and rotation is
     * always enabled.
     */
    override fun getPositionAndScale(img: Img?, objPosAndScaleOut: MultiTouchController.PositionAndScale?) {
        img?.let {
            objPosAndScaleOut!!.set(
                it.centerX,
                it.centerY,
                (UIMode and UI_MODE_ANISOTROPIC_STRETCH_X) == 0 || (UIMode and UI_MODE_ANISOTROPIC_STRETCH_Y) == 0,
                (it.scaleX + it.scaleY) / 2,
                UIMode == UI_MODE_ANISOTROPIC_STRETCH_X || UIMode == UI_MODE_ANISOTROPIC_STRETCH_Y,
                it.scaleX,
                it.scaleY,
                true,
                it.angle
            )
        }
    }

    override fun setPositionAndScale(
        img: Img?,
        newObjPosAndScale: MultiTouchController.PositionAndScale?,
        touchPoint: MultiTouchController.PointInfo?
    ): Boolean {
        currTouchPoint.set(touchPoint)
        // The view is redrawn only when the sticker accepts the new position and scale.
        val ok = img!!.setPos(newObjPosAndScale!!)
        if (ok) this.invalidate()
        return ok
    }

    /**
     * Selecting notifies the listener, then removes and re-adds the sticker, which keeps a single
     * copy while moving it to the top of the paint order.
     */
    override fun selectObject(img: Img?, touchPoint: MultiTouchController.PointInfo?) {
        this.currTouchPoint.set(touchPoint)
        if (img != null) {
            this.currentImageId = img.id
            listener?.onSelectImage(this.currentImageId)
            images.remove(img)
            images.add(img)

        }
        this.invalidate()
    }

    /**
     * Matches by identity rather than equality, searching from the top, and unloads and removes
     * only the first match.
     */
    fun removeImage(image: Img) {
        for (i in this.images.indices.reversed()) {
            if (this.images.get(i) === image) {
                this.images.get(i).unload()
                this.images.removeAt(i)
                this.invalidate()
                break
            }
        }
    }

    /**
     * Clears the selection and reports -1 to the listener so it can react to deselection.
     */
    override fun nothingSelected() {
        currentImageId = -1
        listener?.onSelectImage(this.currentImageId)
        this.invalidate()
    }

    fun addImage(
        path: String? = null,
        bmp: Bitmap? = null,
        resId: Int = 0,
        characteristic: Any? = null,
        width: Int = -1,
        height: Int = -1,
        centerX: Float = this.centerX,
        centerY: Float = this.centerY,

        ) {
        this.nextImageID++
        val i = Img(
            context,
            nextImageID,
            resId,
            path, bmp,
            characteristic,
            width,
            height,
            centerX,
            centerY,
            getWidth(),
            getHeight()
        )
        // The image is loaded before it is added, so the next onDraw has content to paint.
        i.load(resources)
        this.images.add(i)
        this.invalidate()
    }

    /**
     * Zero sizes are ignored; a real size recenters the default placement and updates every
     * sticker's bounds.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) {
            centerX = w * 0.5f;
            centerY = h * 0.5f;
            for (img in images) {
                img.containerWidth = w;
                img.containerHeight = h;
            }
        }
    }
}
