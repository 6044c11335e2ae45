package com.melrario

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.melrario.fragments.GalleryFragment
import com.melrario.fragments.MainMenuFragment
import com.unity3d.ads.UnityAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    private fun nativeAdContainer(app: MainActivity): RelativeLayout {
        idleFor(2000)
        return app.findViewById(R.id.rlNativeAdContainer)
    }

    @Test
    fun withNoAdTheMenuAdStaysEmptyAndBackLeavesTheGallery() {
        grantStorage()
        val app = startApp()
        assertEquals(0, nativeAdContainer(app).childCount)
        app.click(R.id.btnOpenGallery)
        assertTrue(app.screen is GalleryFragment)
        app.back()
        assertTrue(app.screen is MainMenuFragment)
        assertFalse(app.isFinishing)
    }

    @Test
    fun menuShowsANativeAdThatLoads() {
        val app = startApp(NativeAd("Photo frames", "Install"))
        assertEquals(1, nativeAdContainer(app).childCount)
        assertEquals("Photo frames", app.findViewById<TextView>(R.id.nativeTitle).text.toString())
        assertEquals("Install", app.findViewById<TextView>(R.id.nativeCTA).text.toString())
    }

    @Test
    fun galleryShowsAnInterstitialOnBackThenReturnsToTheMenu() {
        grantStorage()
        val app = startApp()
        InterstitialAd.setAvailable(1)
        app.click(R.id.btnOpenGallery)
        assertNotNull((app.screen as GalleryFragment).adMobInterstitial)
        app.onBackPressedDispatcher.onBackPressed()
        assertEquals(R.id.galleryFragment, app.navController.currentDestination!!.id)
        idle()
        assertTrue(app.screen is MainMenuFragment)
    }

    @Test
    fun galleryReturnsToTheMenuWhenItsInterstitialFailsToShow() {
        grantStorage()
        val app = startApp()
        InterstitialAd.setAvailable(1)
        InterstitialAd.setShowsFail(true)
        app.click(R.id.btnOpenGallery)
        app.back()
        assertTrue(app.screen is MainMenuFragment)
    }

    private fun editorWithStickerAndBackAd(): MainActivity = startApp().apply {
        InterstitialAd.setAvailable(3)
        openEditor()
        dropSticker(0, 100f, 150f)
    }

    @Test
    fun editorBackAdIsShownOnceThenBackGoesOnWithoutIt() {
        val app = editorWithStickerAndBackAd()
        app.back()
        assertEquals(View.VISIBLE, app.findViewById<View>(R.id.rlSavePopup).visibility)
        UnityAds.setReady("video")
        app.back()
        assertFalse(UnityAds.isReady("video"))
    }

    @Test
    fun editorBackAdThatFailsToShowGoesOnToTheSavePrompt() {
        val app = editorWithStickerAndBackAd()
        InterstitialAd.setShowsFail(true)
        app.back()
        assertEquals(View.VISIBLE, app.findViewById<View>(R.id.rlSavePopup).visibility)
    }

    @Test
    fun backOnTheMenuShowsAReadyUnityAdAndFinishesWhenItEnds() {
        val app = startApp()
        UnityAds.setReady("video")
        app.onBackPressedDispatcher.onBackPressed()
        assertFalse(app.isFinishing)
        assertFalse(UnityAds.isReady("video"))
        idle()
        assertTrue(app.isFinishing)
    }
}
