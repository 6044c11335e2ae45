package com.melrario.webelinxstickers.utils

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Decodes images no larger than needed: the bounds are read first, then the image is decoded
 * with the largest power-of-two sample size that keeps both sides at least the requested size.
 */
object ImageHelper {

    fun decodeSampledBitmapFromResource(res: Resources, resId: Int, reqWidth: Int, reqHeight: Int): Bitmap? =
        decodeSampled(reqWidth, reqHeight) { BitmapFactory.decodeResource(res, resId, it) }

    fun decodeSampledBitmapFromResource(path: String?, reqWidth: Int, reqHeight: Int): Bitmap? {
        if (path == null) return null
        return decodeSampled(reqWidth, reqHeight) { BitmapFactory.decodeFile(path, it) }
    }

    private fun decodeSampled(reqWidth: Int, reqHeight: Int, decode: (BitmapFactory.Options) -> Bitmap?): Bitmap? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        decode(options)
        if (options.outWidth <= 0 || options.outHeight <= 0) return null
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight)
        options.inJustDecodeBounds = false
        return decode(options)
    }

    private fun calculateInSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1
        while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2
        }
        return inSampleSize
    }
}
