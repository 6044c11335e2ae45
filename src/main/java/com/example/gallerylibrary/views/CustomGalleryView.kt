package com.example.gallerylibrary.views

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.provider.MediaStore
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.gallerylibrary.model.GallerySetup
import com.example.gallerylibrary.model.GalleryStyle
import com.example.gallerylibrary.model.NativeAdSettings
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * A photo picker: the device's images, newest first, in a grid under a bar of folder names.
 * Choosing a folder shows only its photos; a tap on a photo hands its content uri to the listener.
 * Native ads, once set, are full-width rows after every nativeAfterXRows rows of photos.
 */
class CustomGalleryView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface CustomGallery {
        fun onPermissionDenied()
        fun onSelectedPhotos(selectedPhotosPaths: List<Any>)
        fun onPhotoClick(path: String, indexOfElement: Int)
        fun onPhotoUriClick(uri: Uri?, indexOfElement: Int)
    }

    private class Photo(val uri: Uri, val folder: String)

    private val folderBar = LinearLayout(context)
    private val folderScroll = HorizontalScrollView(context)
    private val grid = RecyclerView(context)
    private val gridAdapter = GridAdapter()
    private lateinit var setup: GallerySetup
    private lateinit var style: GalleryStyle
    private lateinit var adSettings: NativeAdSettings
    private lateinit var listener: CustomGallery

    private var photos = listOf<Photo>()
    /** The chosen folder's name; null while all photos are shown. */
    private var folder: String? = null
    private var shownPhotos = listOf<Photo>()
    private var ads = listOf<Any>()
    /** What the grid shows: the shown photos with the ad rows between them. */
    private var items = listOf<Any>()

    init {
        orientation = VERTICAL
        folderScroll.addView(folderBar)
        addView(folderScroll, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(grid, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun setup(
        activity: Activity,
        setup: GallerySetup,
        style: GalleryStyle,
        nativeAdSettings: NativeAdSettings,
        listener: CustomGallery
    ) {
        this.setup = setup
        this.style = style
        this.adSettings = nativeAdSettings
        this.listener = listener
        folderScroll.setBackgroundColor(style.colorGalleryHeader)
        grid.setBackgroundColor(style.colorGalleryBackground)
        grid.layoutManager = GridLayoutManager(activity, setup.spanSize).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int) = if (items[position] is Photo) 1 else setup.spanSize
            }
        }
        grid.adapter = gridAdapter
        photos = try {
            queryPhotos(activity)
        } catch (e: SecurityException) {
            listener.onPermissionDenied()
            emptyList()
        }
        showFolder(null)
    }

    fun setNative(ads: List<Any>) {
        this.ads = ads
        showFolder(folder)
    }

    private fun queryPhotos(activity: Activity): List<Photo> {
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val mimeTypes = setup.listOfMimeTypes
        val selection = MediaStore.Images.Media.MIME_TYPE + " IN (" + mimeTypes.joinToString { "?" } + ")"
        val found = ArrayList<Photo>()
        activity.contentResolver.query(
            images,
            arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME),
            selection,
            mimeTypes.toTypedArray(),
            MediaStore.Images.Media.DATE_ADDED + " DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                found.add(Photo(ContentUris.withAppendedId(images, cursor.getLong(0)), cursor.getString(1) ?: ""))
            }
        }
        return found
    }

    private fun showFolder(name: String?) {
        folder = name
        shownPhotos = photos.filter { name == null || it.folder == name }
        val photosPerAd = setup.nativeAfterXRows * setup.spanSize
        val list = ArrayList<Any>()
        shownPhotos.forEachIndexed { index, photo ->
            list.add(photo)
            val adIndex = (index + 1) / photosPerAd - 1
            if ((index + 1) % photosPerAd == 0 && adIndex < ads.size) list.add(ads[adIndex])
        }
        items = list
        gridAdapter.notifyDataSetChanged()

        folderBar.removeAllViews()
        (listOf(null) + photos.map { it.folder }.distinct()).forEach { folderName ->
            folderBar.addView(TextView(context).apply {
                text = folderName ?: "All photos"
                val padding = dp(12)
                setPadding(padding, padding, padding, padding)
                setBackgroundColor(style.colorGalleryFoldersBackground)
                setTextColor(if (folderName == folder) style.colorGallerySelectedFolder else style.colorGalleryNotSelectedFolder)
                setOnClickListener { showFolder(folderName) }
            })
        }
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun adRow(ad: NativeAd): View {
        val title = TextView(context).apply {
            text = ad.headline
            setTextColor(adSettings.titleColor)
        }
        val cta = TextView(context).apply {
            text = ad.callToAction
            setTextColor(adSettings.ctaTextColor)
            setPadding(dp(8), dp(8), dp(8), dp(8))
            background = GradientDrawable().apply {
                setColor(adSettings.ctaBgdColor)
                if (adSettings.radiusEnabled) cornerRadius = dp(5).toFloat()
                if (adSettings.strokeEnabled) setStroke(dp(3), adSettings.ctaStrokeColor)
            }
        }
        val media = MediaView(context)
        val mediaSide = dp(if (adSettings.bigNative) 96 else 48)
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(media, LayoutParams(mediaSide, mediaSide))
            addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(cta)
        }
        return NativeAdView(context).apply {
            val padding = (adSettings.nativeContainerPaddingPercent * resources.displayMetrics.widthPixels).toInt()
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(adSettings.bgdColor)
            addView(row)
            setHeadlineView(title)
            setCallToActionView(cta)
            setMediaView(media)
            setNativeAd(ad)
        }
    }

    private inner class GridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size

        override fun getItemViewType(position: Int) = if (items[position] is Photo) TYPE_PHOTO else TYPE_AD

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = if (viewType == TYPE_PHOTO) {
                ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        resources.displayMetrics.widthPixels / setup.spanSize
                    )
                }
            } else {
                FrameLayout(context).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
            }
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            if (item is Photo) {
                val image = holder.itemView as ImageView
                Glide.with(image).load(item.uri).centerCrop().into(image)
                image.setOnClickListener { listener.onPhotoUriClick(item.uri, shownPhotos.indexOf(item)) }
            } else if (item is NativeAd) {
                val container = holder.itemView as FrameLayout
                container.removeAllViews()
                container.addView(adRow(item))
            }
        }
    }

    private companion object {
        const val TYPE_PHOTO = 0
        const val TYPE_AD = 1
    }
}
