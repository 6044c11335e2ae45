package com.melrario.adapters

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.melrario.R
import com.melrario.helpers.NativeAdSettingsHelper

/**
 * A list that mixes the subclass's own items with native ads. A NativeAd item is shown in
 * native_ad_item_small_admob, styled from the settings; an EmptyItem keeps an ad's place as an
 * empty row; every other item is the subclass's to create and bind.
 */
abstract class AdapterWithNative(
    private val activity: Activity,
    private val items: ArrayList<Any>,
    private val settings: NativeAdSettings,
    bigNative: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class NativeAdSettings {
        var bgdColor = 0
        var ctaBgdColor = 0
        var ctaStrokeColor = 0
        var ctaTextColor = 0
        var titleColor = 0
        var radius = false
        var stroke = false
    }

    class EmptyItem

    abstract fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    abstract fun bind(viewHolder: RecyclerView.ViewHolder?, position: Int)

    private class AdHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = when (items[position]) {
        is NativeAd -> TYPE_NATIVE
        is EmptyItem -> TYPE_EMPTY
        else -> TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(activity)
        return when (viewType) {
            TYPE_NATIVE -> AdHolder(inflater.inflate(R.layout.native_ad_item_small_admob, parent, false))
            TYPE_EMPTY -> AdHolder(View(activity).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
            })
            else -> createViewHolder(inflater, parent, viewType)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is NativeAd -> bindNative(holder.itemView, item)
            is EmptyItem -> Unit
            else -> bind(holder, position)
        }
    }

    private fun bindNative(view: View, ad: NativeAd) {
        view.findViewById<ProgressBar>(R.id.progressBarP).visibility = View.GONE
        val adView = view.findViewById<NativeAdView>(R.id.nativeContainer)
        val title = view.findViewById<TextView>(R.id.nativeTitle)
        val cta = view.findViewById<TextView>(R.id.nativeCTA)
        adView.setBackgroundColor(settings.bgdColor)
        title.setTextColor(settings.titleColor)
        title.text = ad.headline
        cta.setTextColor(settings.ctaTextColor)
        cta.text = ad.callToAction
        cta.background = GradientDrawable().apply {
            setColor(settings.ctaBgdColor)
            if (settings.radius) cornerRadius = NativeAdSettingsHelper.convertDpToPixel(5.0f, activity)
            if (settings.stroke) {
                setStroke(NativeAdSettingsHelper.convertDpToPixel(3.0f, activity).toInt(), settings.ctaStrokeColor)
            }
        }
        adView.setHeadlineView(title)
        adView.setCallToActionView(cta)
        adView.setNativeAd(ad)
    }

    private companion object {
        const val TYPE_ITEM = 0
        const val TYPE_NATIVE = 1
        const val TYPE_EMPTY = 2
    }
}
