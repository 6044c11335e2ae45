package com.melrario

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import com.melrario.viewModels.SharedViewModel
import com.sudoku.ui.utilities.event.EventUI
import com.unity3d.ads.UnityAds

/**
 * Hosts the navigation graph: main menu, gallery and editor.
 */
class MainActivity : FragmentActivity() {

    private val sharedViewModel: SharedViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The fragments go on after a Unity ad when interstitialClosed fires.
        UnityAds.setListener { sharedViewModel._interstitialClosed.value = EventUI(true) }
    }

    /**
     * CameraHelper starts the camera from the activity, so its result arrives here and is handed
     * to the fragment on screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        supportFragmentManager.findFragmentById(R.id.navHostFragment)
            ?.childFragmentManager?.primaryNavigationFragment
            ?.onActivityResult(requestCode, resultCode, data)
    }
}
