package com.example.gallerylibrary.model

/**
 * How the gallery reads and lists photos. This library lists images from the media store and
 * hands back one photo by its uri; the other select modes, delete and ways of reading images
 * are not written.
 */
class GallerySetup(
    val spanSize: Int,
    val nativeAfterXRows: Int,
    deleteEnabled: Boolean,
    gallerySelectMode: Int,
    galleryGetMethodType: Int,
    val listOfMimeTypes: List<String>
)
