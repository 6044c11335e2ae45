package com.melrario.viewModels

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd

class GalleryViewModel : ViewModel() {

    private lateinit var adLoader: AdLoader
    /**
     * Holds NativeAd objects typed as Any, so they can sit in a list together with other items.
     */
    private val mNativeAds: MutableList<Any> = ArrayList()
    val nativeFlag: MutableLiveData<Boolean> = MutableLiveData(false)

    fun getNativeAds(): List<Any> {
        return mNativeAds
    }

    fun loadNativeAd(activity: Activity, nativeId:String) {
        adLoader = AdLoader.Builder(activity, nativeId).forNativeAd { ad ->
            mNativeAds.add(ad)
            // A callback fires once for each ad; the flag is set only when the whole batch of up
            // to 5 has finished loading.
            if (!adLoader.isLoading) {
                setNativeFlag()
            }
        }.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                // One failure during the batch is ignored while other requests are still loading;
                // at the end the flag tells whether any ad of the batch loaded.
                if (!adLoader.isLoading) {
                    setNativeFlag(mNativeAds.isNotEmpty())
                }
            }
        }).build()
        adLoader.loadAds(AdRequest.Builder().build(), 5)
    }

    private fun setNativeFlag(value: Boolean = true) {
        nativeFlag.value = value
    }

    override fun onCleared() {
        // The ads are released with the gallery that showed them.
        mNativeAds.forEach { (it as NativeAd).destroy() }
    }
}
