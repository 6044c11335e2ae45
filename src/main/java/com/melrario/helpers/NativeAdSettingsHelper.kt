package com.melrario.helpers

import android.content.Context

/**
 * Colours and CTA shape of a native ad, set one by one before the ad is styled.
 */
class NativeAdSettingsHelper {
    private var bgdColor = 0
    private var titleColor = 0
    private var ctaBgdColor = 0
    private var ctaStrokeColor = 0
    private var ctaTextColor = 0
    private var stroke = false
    private var radius = false

    fun setBgdColor(color: Int) { bgdColor = color }
    fun getBgdColor() = bgdColor

    fun setTitleColor(color: Int) { titleColor = color }
    fun getTitleColor() = titleColor

    fun setCtaBgdColor(color: Int) { ctaBgdColor = color }
    fun getCtaBgdColor() = ctaBgdColor

    fun setCtaStrokeColor(color: Int) { ctaStrokeColor = color }
    fun getCtaStrokeColor() = ctaStrokeColor

    fun setCtaTextColor(color: Int) { ctaTextColor = color }
    fun getCtaTextColor() = ctaTextColor

    fun setStroke(enabled: Boolean) { stroke = enabled }
    fun isStroke() = stroke

    fun setRadius(enabled: Boolean) { radius = enabled }
    fun isRadius() = radius

    companion object {
        fun convertDpToPixel(dp: Float, context: Context): Float = dp * context.resources.displayMetrics.density
    }
}
