/*
 * Receives long presses on an Img and the selection of an image id.
 */
package com.melrario.webelinxstickers

import android.view.MotionEvent

interface OnSelectInterface {
    fun longClickOnImage(img: Img, e: MotionEvent)
    fun onSelectImage(currentImageId: Int)
}
