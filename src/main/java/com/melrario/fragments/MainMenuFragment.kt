/*
 * Builds the app's main menu screen: camera and gallery buttons, privacy-policy and more-apps
 * links, an optional AdMob native ad, and a back-press path through a Unity ad. Both the camera
 * and gallery buttons first need WRITE_EXTERNAL_STORAGE. The clickedOnGallery flag carries the
 * user's choice across the permission dialog, the rationale dialog and the app-settings round
 * trip, so onRequestPermissionsResult and onActivityResult can resume the right action. A camera
 * result comes back through onActivityResult, which reads the photo's URI from CameraHelper and
 * navigates to the editor. The native ad is loaded in onViewCreated, kept in a field and destroyed
 * with the view.
 */
package com.melrario.fragments

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.melrario.R
import com.melrario.helpers.CameraHelper
import com.melrario.helpers.NativeAdSettingsHelper
import com.melrario.viewModels.SharedViewModel
import com.sudoku.ui.utilities.event.EventUIObserver
import com.unity3d.ads.UnityAds

class MainMenuFragment : Fragment() {
    /**
     * Name of the SharedPreferences file that onCreate writes the tutorial flag into.
     */
    private val PREF_NAME = "sharedPrefs"
    /**
     * Declared var, but no code here changes it, so the preferences are always opened in
     * MODE_PRIVATE.
     */
    private var PRIVATE_MODE = Context.MODE_PRIVATE
    private lateinit var sharedPrefs: SharedPreferences
    private val sharedViewModel: SharedViewModel by activityViewModels()
    /**
     * Unity placement checked and shown by the back-press callback in onCreate.
     */
    var placementId = "video"
    companion object {
        /**
         * Request code shared by the permission request, the rationale re-request and the
         * app-settings activity, so onRequestPermissionsResult and onActivityResult can both match
         * it.
         */
        val REQUEST_EXTERNAL_STORAGE_CODE = 123
        val REQUEST_GALLERY_CODE = 1234
        /**
         * Passed to CameraHelper when launching the camera and matched in onActivityResult to
         * handle the captured photo.
         */
        val REQUEST_CAMERA_CODE = 1313
    }
    /**
     * Set only in the RESULT_OK camera branch, just before it is passed on, so it is never read
     * uninitialised.
     */
    private lateinit var currentUriString: String
    private lateinit var cameraHelper: CameraHelper
    private var isCameraOn: Boolean = false
    /**
     * True when the pending action is opening the gallery, false for the camera; read after any
     * permission or settings round trip to decide which one to run.
     */
    private var clickedOnGallery = false
    /**
     * Kept so onDestroyView can destroy the last loaded ad; null until an ad arrives.
     */
    private var nativeAd: NativeAd? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
       // The view is inflated without attaching; the fragment manager adds it to the container.
       return inflater.inflate(R.layout.fragment_main_menu, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created with the hosting activity, so requireActivity throws if the fragment is not yet
        // attached.
        cameraHelper = CameraHelper(requireActivity())
        activity?.let { activity ->
            // On back press show a Unity ad if one is ready, otherwise close the activity
            activity.onBackPressedDispatcher.addCallback(this) {
                // When no ad is ready the activity closes straight away; when an ad is shown,
                // closing is left to the interstitialClosed observer below.
                if (UnityAds.isReady(placementId))
                    UnityAds.show(activity, placementId)
                else
                    activity.finish()
            }
        }

        // Observed with the fragment's lifecycle; each event delivered through EventUIObserver
        // closes the host activity.
        sharedViewModel.interstitialClosed.observe(this, EventUIObserver {
            activity?.finish()
        })

        sharedPrefs = requireContext().getSharedPreferences(PREF_NAME, PRIVATE_MODE)
        // Runs on every fragment creation, so the tutorial flag is reset to true each time; commit
        // writes synchronously before onCreate returns.
        sharedPrefs.edit().putBoolean("toShowTutorial", true).commit()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both buttons set the flag before checking the permission, so the later callbacks know
        // which action was asked for.
        requireView().findViewById<ImageView>(R.id.btnOpenCamera).setOnClickListener {
            clickedOnGallery = false
            checkPermissionAndRun()
        }

        requireView().findViewById<ImageView>(R.id.btnOpenGallery).setOnClickListener {
            clickedOnGallery = true
            checkPermissionAndRun()
        }

        // Runs after the click listeners are set; it needs the view because the ad container is
        // looked up in it.
        initNativeAd()

        // Adds the underline bit to the existing paint flags with a bitwise OR instead of
        // replacing them.
        requireView().findViewById<TextView>(R.id.txtPrivacyPolicy).paintFlags =
            requireView().findViewById<TextView>(R.id.txtPrivacyPolicy).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        requireView().findViewById<TextView>(R.id.txtPrivacyPolicy).setTextColor(ContextCompat.getColor(requireContext(), R.color.privacyPolicyTextColor))
        requireView().findViewById<TextView>(R.id.txtPrivacyPolicy).setOnClickListener {
            var url = getString(R.string.txtPrivacyPolicyUrl)

            // An empty URL string leads to a long toast instead of an intent; a URL of only spaces
            // still passes this check and goes to Uri.parse.
            if (url.length > 0) {
                // Any exception from parsing or from startActivity, such as no app able to handle
                // the URL, is printed and the tap does nothing.
                try{
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url)
                    )
                    startActivity(intent)
                }catch(e: Exception){
                    e.printStackTrace()
                }
            } else
                Toast.makeText(
                    requireContext(),
                    "Upisite link u okviru strings.xml -> txtPrivacyPolicyUrl koji pocinje sa http://",
                    Toast.LENGTH_LONG
                ).show()
        }

        requireView().findViewById<ImageView>(R.id.btnMoreApps).setOnClickListener {
            // Uses isNotBlank, so a channel name made only of whitespace shows the toast as well.
            if (getString(R.string.moreAppsChannel).isNotBlank()) {
                val intent = Intent(Intent.ACTION_VIEW)

                // Builds a Play Store publisher search; if no app handles the market scheme, the
                // ActivityNotFoundException is printed and nothing opens.
                intent.data =
                    Uri.parse("market://search?q=pub:" + getString(R.string.moreAppsChannel))
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            } else Toast.makeText(
                requireContext(),
                "Ubacite naziv kanala za more apps",
                Toast.LENGTH_LONG
            )
                .show()
        }
    }

    override fun onDestroyView() {
        // The ad is released with the view that shows it; the next view loads its own.
        nativeAd?.destroy()
        super.onDestroyView()
    }

    /**
     * Loads a native ad into rlNativeAdContainer when the nativeAdMainMenu resource flag is true;
     * otherwise it shrinks the container and hides it.
     */
    private fun initNativeAd(){
        if(resources.getBoolean(R.bool.nativeAdMainMenu)){
            val adLoader = AdLoader.Builder(
                requireContext(),
                getString(R.string.nativeAdId)
            )
                .forNativeAd { ad: NativeAd ->
                    nativeAd = ad
                    try{
                        // requireContext and requireView throw IllegalStateException once the
                        // fragment is detached, so an ad that arrives after the user leaves is
                        // dropped here.
                        setNative(ad)
                    }catch (e: IllegalStateException){
                        e.printStackTrace()
                    }
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(errorCode: LoadAdError) {
                    }
                })
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        // Methods in the NativeAdOptions.Builder class can be used here to specify individual options settings.
                        .build()
                )
                .build()

            adLoader.loadAd(AdRequest.Builder().build())
        }else{
            // Reduces the container to a 10dp strip; INVISIBLE, unlike GONE, keeps that strip in
            // the layout.
            requireView().findViewById<RelativeLayout>(R.id.rlNativeAdContainer).layoutParams.height =
                NativeAdSettingsHelper.convertDpToPixel(10.0f, requireContext()).toInt()
            requireView().findViewById<RelativeLayout>(R.id.rlNativeAdContainer).visibility = View.INVISIBLE
        }
    }

    /**
     * Inflates the small AdMob item, adds it to the container at once with a progress bar showing,
     * and after 1000 ms on the main thread styles the call-to-action button, title and "AD" label,
     * then binds the ad.
     */
    private fun setNative(nativeAd: NativeAd) {

        // Inflated with a null parent, so the root takes default layout params when it is added at
        // the end of this method.
        var inflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflate a layout and add it to the parent ViewGroup.
        var adView = inflater.inflate(
            R.layout.native_ad_item_small_admob,
            null
        )

        val nativeAdView = adView.findViewById<NativeAdView>(R.id.nativeContainer)
        val progressBar = adView.findViewById<ProgressBar>(R.id.progressBarP)

        // The ad view stays invisible behind the progress bar until the delayed block swaps them.
        progressBar.visibility = View.VISIBLE
        nativeAdView.visibility = View.INVISIBLE

        // The delayed block is not cancelled when the view goes away; its requireContext calls
        // then throw IllegalStateException, which the catch below absorbs.
        Handler(Looper.getMainLooper()).postDelayed({
            progressBar.visibility = View.GONE
            nativeAdView.visibility = View.VISIBLE

            try {
                // Reads each colour and the stroke and radius switches from resources into the
                // helper, and the code below reads them back.
                var settings = NativeAdSettingsHelper()

                settings.setBgdColor(ContextCompat.getColor(requireContext(), R.color.nativeAdMainMenuBgdColor))

                settings.setTitleColor(ContextCompat.getColor(requireContext(), R.color.nativeAdMainMenuTitleColor))

                settings.setCtaBgdColor(ContextCompat.getColor(requireContext(), R.color.nativeAdMainMenuCtaBgdColor))

                settings.setCtaStrokeColor(ContextCompat.getColor(requireContext(), R.color.nativeAdMainMenuCtaStrokeColor))

                settings.setCtaTextColor(ContextCompat.getColor(requireContext(), R.color.nativeAdMainMenuCtaTextColor))

                settings.setStroke(resources.getBoolean(R.bool.nativeAdMainMenuCtaStroke))

                settings.setRadius(resources.getBoolean(R.bool.nativeAdMainMenuCtaRadius))

                var mediaView: MediaView = nativeAdView.findViewById(R.id.mediaContainer)
                var tvNativeTitle = nativeAdView.findViewById<TextView>(R.id.nativeTitle)
                var tvNativeAction = nativeAdView.findViewById<TextView>(R.id.nativeCTA)
                var rlAd = nativeAdView.findViewById<RelativeLayout>(R.id.nativeAdLabelContainer)

                var bgdAction = GradientDrawable()
                bgdAction.shape = GradientDrawable.RECTANGLE
                if(settings.isRadius()){
                    val radius = NativeAdSettingsHelper.convertDpToPixel(5.0f, requireContext())
                    // cornerRadii takes eight values, an x and a y radius for each corner in turn,
                    // so the same value eight times gives four equal round corners.
                    bgdAction.cornerRadii = floatArrayOf(
                        radius, radius, // Top left radius in px
                        radius, radius, // Top right radius in px
                        radius, radius, // Bottom right radius in px
                        radius, radius  // Bottom left radius in px
                    )
                }
                bgdAction.setColor(settings.getCtaBgdColor())
                if(settings.isStroke()){
                    // The stroke is 3dp wide, converted to whole pixels with toInt, which
                    // truncates.
                    bgdAction.setStroke(NativeAdSettingsHelper.convertDpToPixel(3.0f, requireContext()).toInt(), settings.getCtaStrokeColor())
                }

                tvNativeAction.background = bgdAction
                tvNativeAction.setTextColor(settings.getCtaTextColor())

                tvNativeTitle.setTextColor(settings.getTitleColor())
                nativeAdView.setBackgroundColor(settings.getBgdColor())

                // Registering the headline, call-to-action and media views tells the SDK which
                // views belong to the ad before it is bound.
                nativeAdView.setHeadlineView(tvNativeTitle)
                nativeAdView.setCallToActionView(tvNativeAction)
                nativeAdView.setMediaView(mediaView)
                var tvAdLabel = TextView(requireContext())
                var params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                tvAdLabel.layoutParams = params
                tvAdLabel.text = "AD"
                val padding =
                    NativeAdSettingsHelper.convertDpToPixel(5.0f, requireContext()).toInt()
                tvAdLabel.setPadding(padding, padding, padding, padding)
                tvAdLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f)
                tvAdLabel.setTypeface(null, Typeface.BOLD)

                val gradientDrawable = GradientDrawable()
                gradientDrawable.shape = GradientDrawable.RECTANGLE
                // All radii are zero, so the label background has square corners.
                gradientDrawable.cornerRadii = floatArrayOf(
                    0.0f, 0.0f, // Top left radius in px
                    0.0f, 0.0f, // Top right radius in px
                    0.0f, 0.0f, // Bottom right radius in px
                    0.0f, 0.0f  // Bottom left radius in px
                )
                gradientDrawable.setColor(Color.parseColor("#77000000"))

                rlAd.background = gradientDrawable

                tvAdLabel.setTextColor(Color.WHITE)

                // Clears the label container first, so only one label is present even if its
                // layout already held children.
                rlAd.removeAllViews()
                rlAd.addView(tvAdLabel)
                (nativeAdView.headlineView as TextView).text = nativeAd.headline
                (nativeAdView.callToActionView as TextView).text = nativeAd.callToAction

                // Called last, after the text is filled in, so the SDK binds a fully populated
                // view.
                nativeAdView.setNativeAd(nativeAd)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }, 1000)

        // Runs immediately, before the delayed styling, so the progress bar is visible during the
        // one-second wait.
        requireView().findViewById<RelativeLayout>(R.id.rlNativeAdContainer).addView(adView)
    }

    /**
     * If the permission is missing it only requests it, and the chosen action resumes in
     * onRequestPermissionsResult; otherwise it runs the gallery or camera at once according to
     * clickedOnGallery.
     */
    private fun checkPermissionAndRun() {
        val permissionCheck = ContextCompat.checkSelfPermission(
            requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
            // The fragment's own requestPermissions is used, so the result is delivered to this
            // fragment's onRequestPermissionsResult.
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_EXTERNAL_STORAGE_CODE
            )
        else if(clickedOnGallery){
            openGallery()
        }
        else{
            openCamera()
        }
    }

    private fun openGallery() {
        // The gallery is a navigation destination, not an external picker, so no activity result
        // comes back for it here.
        findNavController().navigate(R.id.action_mainMenuFragment_to_galleryFragment)
    }

    private fun openCamera() {
        // Resets the flag so a later settings round trip defaults to the camera unless the gallery
        // is chosen again.
        clickedOnGallery = false
        cameraHelper.dispatchTakePictureIntent(REQUEST_CAMERA_CODE)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty result array happens when the request is interrupted, and then nothing runs.
        if (grantResults.size > 0) {
            // Only index 0 is checked because each request here asks for the single storage
            // permission.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == REQUEST_EXTERNAL_STORAGE_CODE) {
                    if(clickedOnGallery)
                        openGallery()
                    else
                        openCamera()
                }
            }else if(grantResults[0] == PackageManager.PERMISSION_DENIED){
                if(requestCode == REQUEST_EXTERNAL_STORAGE_CODE){
                    // A true rationale means the user denied without blocking future prompts, so
                    // the dialog offers to ask again; false usually means prompts are blocked, so
                    // the other branch sends the user to the app's settings.
                    if (shouldShowRequestPermissionRationale(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    ) {
                        val alert = AlertDialog.Builder(requireActivity())
                        alert.setTitle(getString(R.string.permission_denied))
                        alert.setMessage(getString(R.string.permission_storage))
                        // Re-requesting loops back into this method with the same request code;
                        // the negative button does nothing.
                        alert.setPositiveButton(
                            getString(R.string.yes)
                        ) { dialog, whichButton ->
                            requestPermissions(
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                REQUEST_EXTERNAL_STORAGE_CODE
                            )
                        }
                        alert.setNegativeButton(
                            getString(R.string.no)
                        ) { dialog, whichButton ->
                        }
                        alert.show()

                    } else {
                        val alert = AlertDialog.Builder(requireActivity())
                        alert.setTitle(getString(R.string.permission_denied))
                        alert.setMessage(getString(R.string.permission_storage_settings))
                        alert.setPositiveButton(
                            getString(R.string.goToSettings)
                        ) { dialog, whichButton ->
                            var intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            // A package URI opens this app's details page in system settings.
                            intent.data = Uri.fromParts("package", requireContext().packageName, null)
                            // Started for a result with the storage code, so returning from
                            // settings re-checks the permission in onActivityResult; for example,
                            // a user who taps Gallery, grants access in settings and comes back
                            // gets openGallery.
                            startActivityForResult(intent, REQUEST_EXTERNAL_STORAGE_CODE)

                        }
                        alert.setNegativeButton(
                            getString(R.string.cancel)
                        ) { dialog, whichButton ->
                        }
                        alert.show()
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The settings screen returns no useful result code, so the permission is checked again
        // directly instead of reading resultCode.
        if (requestCode == REQUEST_EXTERNAL_STORAGE_CODE) {
            val permissionCheck = ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            // Continue only if the permission was granted in the app settings
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                if(clickedOnGallery)
                    openGallery()
                else
                    openCamera()
            }
        }


        if(requestCode == REQUEST_CAMERA_CODE){
            isCameraOn = false

            if (resultCode == Activity.RESULT_OK) {
                // The photo is handled first, and only then is the static CameraHelper.uriString
                // read for navigation.
                cameraHelper.handleBigCameraPhoto()

                currentUriString = CameraHelper.uriString

                // The editor receives the URI string with fromGallery set to false to mark a
                // camera capture.
                findNavController().navigate(R.id.action_mainMenuFragment_to_editorFragment,
                    bundleOf("uriStringToPass" to currentUriString, "fromGallery" to false))
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // On cancel, the helper's output file is deleted if one exists; any other result
                // code leaves it untouched.
                if (cameraHelper.output != null) {
                    cameraHelper.output.delete()
                }
            }
        }
    }
}
