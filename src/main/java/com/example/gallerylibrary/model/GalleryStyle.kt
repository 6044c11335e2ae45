package com.example.gallerylibrary.model

class GalleryStyle(
    val colorGalleryHeader: Int,
    val colorGalleryBackground: Int,
    val colorGalleryFoldersBackground: Int,
    val colorGallerySelectedFolder: Int,
    val colorGalleryNotSelectedFolder: Int
)
