/*
 * Checks the main menu that the app starts on: its four controls are shown, the privacy policy and
 * more-apps controls fire ACTION_VIEW intents built from string resources, the gallery button
 * opens the gallery when storage is already granted, and back finishes the activity.
 */
package com.melrario

import android.content.Intent
import android.view.View
import com.melrario.fragments.GalleryFragment
import com.melrario.fragments.MainMenuFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {

    @Test
    fun startsOnMainMenu() {
        val app = startApp()
        assertTrue(app.screen is MainMenuFragment)
        for (id in listOf(R.id.btnOpenCamera, R.id.btnOpenGallery, R.id.btnMoreApps, R.id.txtPrivacyPolicy)) {
            assertTrue(app.findViewById<View>(id).isShown)
        }
    }

    @Test
    fun privacyPolicyOpensItsAddress() {
        val app = startApp()
        app.click(R.id.txtPrivacyPolicy)
        // nextStartedActivity hands back the intent the click launched, as recorded by the
        // Robolectric shadow.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(app.getString(R.string.txtPrivacyPolicyUrl), intent.dataString)
    }

    @Test
    fun moreAppsSearchesThePublisherInTheStore() {
        val app = startApp()
        app.click(R.id.btnMoreApps)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://search?q=pub:" + app.getString(R.string.moreAppsChannel), intent.dataString)
    }

    @Test
    fun galleryButtonOpensTheGalleryWithStoragePermission() {
        // Storage is granted before start, so the click goes straight to the gallery with no
        // permission request.
        grantStorage()
        val app = startApp()
        app.click(R.id.btnOpenGallery)
        assertTrue(app.screen is GalleryFragment)
        assertTrue(app.findViewById<View>(R.id.cvGallery).isShown)
    }

    @Test
    fun backOnMainMenuFinishesTheApp() {
        val app = startApp()
        app.back()
        assertTrue(app.isFinishing)
    }
}
