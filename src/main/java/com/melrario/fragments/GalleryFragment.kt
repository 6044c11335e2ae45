/*
 * Shows a configured gallery view for picking JPEG and PNG images and opens the editor with the
 * URI of a tapped photo. In onCreate the fragment-scoped GalleryViewModel is created and an AdMob
 * interstitial starts loading in the background. A back press shows that interstitial, or else a
 * ready Unity ad, and otherwise pops straight to the main menu. The pop after an ad comes from the
 * interstitial's dismiss or show-failure callback, or from the interstitialClosed event on the
 * activity-scoped SharedViewModel. After the view exists, the gallery is set up, nativeFlag is
 * observed, and then native ad loading is requested, so ads reach the gallery only once the flag
 * turns true.
 */
package com.melrario.fragments

import android.app.Activity
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.example.gallerylibrary.model.GallerySetup
import com.example.gallerylibrary.model.GalleryStyle
import com.example.gallerylibrary.model.NativeAdSettings
import com.example.gallerylibrary.views.CustomGalleryView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.melrario.R
import com.melrario.viewModels.GalleryViewModel
import com.melrario.viewModels.SharedViewModel
import com.sudoku.ui.utilities.event.EventUIObserver
import com.unity3d.ads.UnityAds

/**
 * Also serves as the gallery view's listener, passed in setup. Of its four callbacks, only
 * onPhotoUriClick has a body.
 */
class GalleryFragment : Fragment(), CustomGalleryView.CustomGallery {

    /**
     * Shared with the host activity. Only its interstitialClosed event is observed here, and it
     * leads to the main menu.
     */
    private val sharedViewModel: SharedViewModel by activityViewModels()
    private lateinit var viewModel: GalleryViewModel
    /**
     * Unity Ads placement used both for the readiness check and for the show call in the back
     * handler.
     */
    private var placementId: String = "video"
    /**
     * Stays null until the load callback delivers an ad and is set back to null on load failure.
     * The back handler uses null to mean no AdMob ad is available.
     */
    var adMobInterstitial:InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run in onCreate so the ViewModel exists before onViewCreated registers observers
        // and requests native ads.
        createViewModel()
        initInterstitial()

        // On back, show an interstitial if one is available; otherwise return to the main menu
        activity?.let { activity ->
            activity.onBackPressedDispatcher.addCallback(this) {
                // An interstitial takes priority over Unity Ads; when neither is available the
                // back press goes straight to the main menu. After an ad, navigation happens in
                // its close or show-failure handler, not here.
                if (adMobInterstitial != null) {
                    adMobInterstitial?.show(requireActivity())
                }else if (UnityAds.isReady(placementId)){
                    UnityAds.show(activity, placementId)
                }else {
                    findNavController().popBackStack(R.id.mainMenuFragment, false)
                }
            }
        }

        // Observed with the fragment as owner, not viewLifecycleOwner, because it is registered in
        // onCreate before any view exists.
        sharedViewModel.interstitialClosed.observe(this, EventUIObserver {

            findNavController().popBackStack(R.id.mainMenuFragment, false)
        })
    }

    private fun initInterstitial(){

        val adRequest = AdRequest.Builder().build()

        // Loading is asynchronous, and the result arrives only through the callback below. A back
        // press before then finds adMobInterstitial null and skips the AdMob ad.
        InterstitialAd.load(requireContext(),getString(R.string.interstitialAdId), adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                // Leaving the field null sends later back presses to Unity Ads or to direct
                // navigation.
                adMobInterstitial = null
            }
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                adMobInterstitial = interstitialAd
                // Set on load, so every AdMob interstitial, shown or failing to show, ends by
                // popping back to the main menu.
                adMobInterstitial?.fullScreenContentCallback = object: FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent()
                        // Above API 23 the pop happens at once. On API 23 and lower it is posted
                        // to the main looper with a 200 ms delay.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            findNavController().popBackStack(R.id.mainMenuFragment, false)
                        } else {
                            Handler(Looper.getMainLooper()).postDelayed({
                                findNavController().popBackStack(R.id.mainMenuFragment, false)
                            }, 200)
                        }
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        super.onAdFailedToShowFullScreenContent(adError)
                        findNavController().popBackStack(R.id.mainMenuFragment, false)
                    }
                }
            }
        })
    }

    private fun createViewModel(){
        // Scoped to this fragment, so it is retained across configuration changes along with any
        // native ads it holds.
        viewModel = ViewModelProvider(this).get(GalleryViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_gallery, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters: cvGallery must be set up before the observer may call setNative on it,
        // and the observer is registered before the native ad load is requested.
        galleryInitialization()
        setViewModelObservers()
        setGalleryNativeAds()

    }

    private fun setViewModelObservers(){
        viewModel.nativeFlag.observe(viewLifecycleOwner) {
            if (it)
                // Runs on every nativeFlag change but acts only on true, looking up the gallery
                // view each time and passing the ads currently held by the ViewModel.
                requireView().findViewById<CustomGalleryView>(R.id.cvGallery).setNative(viewModel.getNativeAds())
        }
    }

    private fun setGalleryNativeAds(){
        // When this boolean resource is false, no native ad load is requested from here.
        if (resources.getBoolean(R.bool.nativeAdGallery)) {
            viewModel.loadNativeAd(requireActivity(), resources.getString(R.string.nativeAdId))
        }
    }

    private fun galleryInitialization(){

        // These values go to the gallery view's setup call as written. The MIME list names only
        // JPEG and PNG.
        val galleryObject = GallerySetup(
            spanSize = 4,
            nativeAfterXRows = 8,
            deleteEnabled = false,
            gallerySelectMode = 2,
            galleryGetMethodType = 0,
            listOfMimeTypes = arrayListOf("image/jpeg", "image/png")
        )

        val galleryStyleObject = GalleryStyle(
            colorGalleryHeader = ContextCompat.getColor(requireContext(), R.color.colorHeaderGallery),
            colorGalleryBackground = ContextCompat.getColor(requireContext(), R.color.colorBackgroundGallery),
            colorGalleryFoldersBackground = ContextCompat.getColor(requireContext(), R.color.colorMenuBackgroundFolderName),
            colorGallerySelectedFolder = ContextCompat.getColor(requireContext(), R.color.colorSelectedFolder),
            colorGalleryNotSelectedFolder = ContextCompat.getColor(requireContext(), R.color.colorNotSelectedFolder),
        )

        val galleryNativeAdSettings = NativeAdSettings().apply {
            bgdColor = ContextCompat.getColor(requireContext(), R.color.nativeGalleryBgdColor)
            titleColor = ContextCompat.getColor(requireContext(), R.color.nativeGalleryTitleColor)
            ctaTextColor = ContextCompat.getColor(requireContext(), R.color.nativeGalleryCtaTextColor)
            ctaBgdColor = ContextCompat.getColor(requireContext(), R.color.nativeGalleryCtaBgdColor)
            ctaStrokeColor = ContextCompat.getColor(requireContext(), R.color.nativeGalleryCtaStrokeColor)
            bigNative = true
            strokeEnabled = requireContext().resources.getBoolean(R.bool.nativeAdGalleryCtaStroke)
            radiusEnabled = requireContext().resources.getBoolean(R.bool.nativeAdGalleryCtaRadius)
            nativeContainerPaddingPercent = 0.01f
        }


        // Passing this as the last argument routes the gallery's callbacks back to the overrides
        // below.
        requireView().findViewById<CustomGalleryView>(R.id.cvGallery)
            .setup(requireActivity(),
                galleryObject,
                galleryStyleObject,
                galleryNativeAdSettings,
                this
            )


    }

    override fun onPermissionDenied() {
    }

    override fun onSelectedPhotos(selectedPhotosPaths: List<Any>) {

    }

    override fun onPhotoClick(path: String, indexOfElement: Int) {

    }

    override fun onPhotoUriClick(uri: Uri?, indexOfElement: Int) {
        // A null uri becomes the string "null" through Kotlin's nullable toString. The editor
        // receives it with fromGallery set to true.
        val data = bundleOf("uriStringToPass" to uri.toString(), "fromGallery" to true)
        findNavController().navigate(R.id.action_galleryFragment_to_editorFragment, data)
    }

}
