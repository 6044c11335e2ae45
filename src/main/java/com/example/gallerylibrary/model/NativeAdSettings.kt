package com.example.gallerylibrary.model

/**
 * Style of the native ad rows in the gallery.
 */
class NativeAdSettings {
    var bgdColor = 0
    var titleColor = 0
    var ctaTextColor = 0
    var ctaBgdColor = 0
    var ctaStrokeColor = 0
    var bigNative = false
    var strokeEnabled = false
    var radiusEnabled = false
    /** Padding around an ad row, as a share of the gallery's width. */
    var nativeContainerPaddingPercent = 0f
}
