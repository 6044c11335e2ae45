/*
 * Runs the sticker editor screen. A background image is loaded, stickers are dragged from a
 * sliding gallery grid onto a StickersContainer, and the finished composition is shared or saved
 * as a bitmap of the editor holder. Native ads are spliced into the gallery list at fixed
 * positions. AdMob interstitials, with Unity Ads as fallback, are offered on back, on every fifth
 * sticker drop, on every third successful share and on every third successful save. Leaving the
 * screen waits until the ad ends, either through the AdMob full-screen callbacks or through the
 * shared view model's interstitialClosed event read together with the isFromBackPressed and
 * isFromSave flags.
 */
package com.melrario.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.net.Uri
import android.view.DragEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.addCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.melrario.R
import com.melrario.adapters.AdapterWithNative
import com.melrario.adapters.StickersAdapter
import com.melrario.helpers.SaveToGalleryManager
import com.melrario.helpers.ShareManager
import com.melrario.viewModels.EditorViewModel
import com.melrario.viewModels.SharedViewModel
import com.melrario.webelinxstickers.Img
import com.melrario.webelinxstickers.OnSelectInterface
import com.melrario.webelinxstickers.StickersContainer
import com.melrario.webelinxstickers.UIMode
import com.melrario.webelinxstickers.UI_MODE_ANISOTROPIC_STRETCH_X
import com.melrario.webelinxstickers.UI_MODE_SCALE_ROTATE
import com.sudoku.ui.utilities.event.EventUIObserver
import com.unity3d.ads.UnityAds

/**
 * The share and save managers are handed this fragment as their status listener, so their results
 * come back through onShareTaskFinished and onSaveTaskFinished below.
 */
class EditorFragment : Fragment(), ShareManager.IShareTaskStatus,SaveToGalleryManager.ISaveTaskStatus {

    /**
     * Created per fragment in onCreate. sharedViewModel is scoped to the activity, so its
     * interstitialClosed event reaches this screen.
     */
    private lateinit var editorViewModel: EditorViewModel
    private val sharedViewModel: SharedViewModel by activityViewModels()

    /**
     * Id of the sticker last reported by onSelectImage. New selections are compared against it so
     * the edit menu closes only when the selection moves to another sticker.
     */
    var currentImageID: Int = 0
    /**
     * Set in onCreate from the uriStringToPass argument and loaded into the background ImageView
     * by Glide in onViewCreated.
     */
    private lateinit var backgroundImageUri: Uri
    private var fromGallery: Boolean = false

    /**
     * Unity Ads placement used for every fallback ad on this screen, including the one shown by
     * MyDragListener.
     */
    private var placementId: String = "video"

    //Sticker Gallery
    private lateinit var stickersAdapter: StickersAdapter
    /**
     * Gallery items are the sticker entries from the view model plus the EmptyItem placeholders
     * inserted by initNativeAds, which are later swapped for NativeAd objects. The span lookup
     * reads this same list, so its indices must stay in step with nativePositions.
     */
    var mData = ArrayList<Any>()
    /**
     * Final indices in mData where ad rows sit. For twenty stickers they are 3, 10 and 17.
     */
    var nativePositions = ArrayList<Int>()
    /**
     * Ads delivered by the loader, in arrival order. The i-th ad fills the i-th position, and all
     * of them are destroyed in onDestroy.
     */
    var nativeAds = ArrayList<NativeAd>()
    var nativeAdLoader: AdLoader? = null

    //share
    private var shareFireCounter: Int = 0

    //saving
    private var saveFireCounter: Int = 0
    /**
     * Set only when the save path falls back to a Unity ad, so the interstitialClosed observer
     * knows to go to the main menu afterwards.
     */
    private var isFromSave = false
    /**
     * Set when back falls back to a Unity ad. The observer clears it and then runs the
     * save-prompt-or-leave choice that the ad postponed.
     */
    private var isFromBackPressed = false

    private lateinit var sharedPrefs: SharedPreferences
    private var PRIVATE_MODE = Context.MODE_PRIVATE
    private val PREF_NAME = "sharedPrefs"

    //AdMob
    var adMobInterstitial: InterstitialAd? = null
    /**
     * Cleared after it is dismissed or fails to show and never reloaded, so only the first back
     * press on a view can show it.
     */
    var adMobBackInterstitial: InterstitialAd? = null
    /**
     * Shown only on the third successful save. Its dismiss callback performs the navigation to the
     * main menu that onSaveTaskFinished leaves to it.
     */
    var adMobSaveInterstitial: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backgroundImageUri = Uri.parse(arguments?.getString("uriStringToPass"))
        fromGallery = requireArguments().getBoolean("fromGallery")
        editorViewModel = ViewModelProvider(this).get(EditorViewModel::class.java)
        sharedPrefs = requireContext().getSharedPreferences(PREF_NAME, PRIVATE_MODE)

        // BackPressedCallback:
        activity?.onBackPressedDispatcher?.addCallback(this) {
            // An AdMob back ad takes priority, then a ready Unity ad. Only when neither is
            // available does back act at once. While an ad is up, the real navigation waits for
            // its callback. btnBack repeats this same sequence.
            if (adMobBackInterstitial != null) {
                adMobBackInterstitial?.show(requireActivity())
            }else if (UnityAds.isReady(placementId)) {
                isFromBackPressed = true
                UnityAds.show(activity,placementId)
            } else {
                // With stickers on the canvas the save prompt opens instead of leaving. An empty
                // canvas pops straight back to mainMenuFragment, and the false argument keeps that
                // destination on the stack.
                if (requireView().findViewById<StickersContainer>(R.id.stickerContainer).getStickersCount() > 0) {
                    requireView().findViewById<ConstraintLayout>(R.id.rlSavePopup).visibility =
                            View.VISIBLE
                } else {
                    findNavController().popBackStack(R.id.mainMenuFragment, false)
                }
            }
        }

        // The observer is registered with the fragment as owner, not its view. Only the two flags
        // decide what happens, so an event with neither flag set does nothing here; that includes
        // ads shown after drops and shares.
        sharedViewModel.interstitialClosed.observe(this, EventUIObserver {
            if (isFromBackPressed) {
                isFromBackPressed = false
                if (requireView().findViewById<StickersContainer>(R.id.stickerContainer).getStickersCount() > 0) {
                    requireView().findViewById<ConstraintLayout>(R.id.rlSavePopup).visibility =
                            View.VISIBLE
                } else {
                    findNavController().popBackStack(R.id.mainMenuFragment, false)
                }
            } else if (isFromSave) {
                findNavController().popBackStack(R.id.mainMenuFragment, false)
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_editor, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        Glide.with(requireContext()).load(backgroundImageUri).into(requireView().findViewById<ImageView>(R.id.imgBackground))

        //Sticker Gallery
        mData.addAll(editorViewModel.getAllResForName("sticker"))

        //Sticker Gallery
        val settings = AdapterWithNative.NativeAdSettings().apply {
            bgdColor = ContextCompat.getColor(requireContext(), R.color.nativeStickersGalleryBgdColor)
            ctaBgdColor = ContextCompat.getColor(requireContext(), R.color.nativeStickersGalleryCtaBgdColor)
            ctaStrokeColor = ContextCompat.getColor(requireContext(), R.color.nativeStickersGalleryCtaStrokeColor)
            ctaTextColor = ContextCompat.getColor(requireContext(), R.color.nativeStickersGalleryCtaTextColor)
            titleColor = ContextCompat.getColor(requireContext(), R.color.nativeStickersGalleryTitleColor)
            radius = resources.getBoolean(R.bool.nativeAdStickersGalleryCtaRadius)
            stroke = resources.getBoolean(R.bool.nativeAdStickersGalleryCtaStroke)
        }
        stickersAdapter = StickersAdapter(requireActivity(), mData, settings, false)

        // Three columns: ad rows and their placeholders span all three, and stickers take one cell
        // each. With ads at index 3 and every 7 after it, the 3 stickers before the first ad and
        // the 6 between later ads fill whole rows, so each ad starts a fresh row.
        val gridLayoutManager = GridLayoutManager(requireContext(), 3).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (mData[position] is NativeAd || mData[position] is AdapterWithNative.EmptyItem) {
                        3
                    } else {
                        1
                    }
                }
            }
        }

        requireView().findViewById<RecyclerView>(R.id.rvStickers).layoutManager = gridLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rvStickers).adapter = stickersAdapter

        // Native slots are built only when the nativeAdStickersGallery resource flag is true.
        // Otherwise mData holds only stickers and every span is 1.
        if(resources.getBoolean(R.bool.nativeAdStickersGallery)){
            initNativeAds()
        }
        // The three interstitials load independently from the same ad unit id. Each stays null
        // until its load succeeds, and every show site checks for null before falling back to
        // Unity Ads.
        initInterstitial()
        initBackInterstitial()
        initSaveInterstitial()

        setupStickersGallery()
        // UIMode is a top-level setting shared with the sticker package. Resetting it here makes
        // each new editor view start in scale-rotate, matching the selected Transform icon set
        // below.
        UIMode = UI_MODE_SCALE_ROTATE

        view.findViewById<ImageView>(R.id.btnTransform).setImageResource(R.drawable.option_0transform_selected)
        view.findViewById<ImageView>(R.id.btnStretch).setImageResource(R.drawable.option_1stretch)

        view.findViewById<ImageView>(R.id.btnStickersGallery).setOnClickListener {
            showStickersGalleryAnimation()
        }

        view.findViewById<ImageView>(R.id.btnCloseStickersGallery).setOnClickListener {
            hideStickersGalleryAnimation()
        }

        view.findViewById<StickersContainer>(R.id.stickerContainer).showBorderOverSelectedImage = true
        // The drag listener places dropped stickers and counts drops for its own ad. It receives
        // this fragment so it can close the edit menu after each drop.
        view.findViewById<StickersContainer>(R.id.stickerContainer).setOnDragListener(MyDragListener(view.findViewById(R.id.stickerContainer), sharedPrefs, requireActivity(), adMobInterstitial, placementId,this))

        view.findViewById<StickersContainer>(R.id.stickerContainer).listener = object : OnSelectInterface {
            // Clearing the selection (-1) or moving it to a different sticker hides the edit menu.
            // Re-selecting the same id leaves the menu as it is.
            override fun onSelectImage(currentImageId: Int) {
                if (currentImageId == -1) { //nothing is selected!
                    hideEditPopupMenu()
                } else if (currentImageId != currentImageID) {
                    currentImageID = currentImageId
                    hideEditPopupMenu()
                }
            }

            override fun longClickOnImage(img: Img, e: MotionEvent) {
                // The popup opens on the side away from the touch. For a long press in the right
                // half (x ≥ width/2, e.g. x 700 on a 1080 px screen), its right edge sits at the
                // sticker's minX; otherwise its left edge sits at maxX. Its top lines up with minY
                // in both cases.
                if (e.x >= resources.displayMetrics.widthPixels / 2) {
                    view.findViewById<LinearLayout>(R.id.llEditPopupMenu).translationX = img.minX - view.findViewById<LinearLayout>(R.id.llEditPopupMenu).width
                    view.findViewById<LinearLayout>(R.id.llEditPopupMenu).translationY = img.minY
                    view.findViewById<LinearLayout>(R.id.llEditPopupMenu).visibility = View.VISIBLE
                } else {
                    view.findViewById<LinearLayout>(R.id.llEditPopupMenu).translationX = img.maxX
                    view.findViewById<LinearLayout>(R.id.llEditPopupMenu).translationY = img.minY
                    view.findViewById<LinearLayout>(R.id.llEditPopupMenu).visibility = View.VISIBLE
                }
            }
        }

        view.findViewById<ImageView>(R.id.btnCancel).setOnClickListener {
            hideEditPopupMenu()
        }

        view.findViewById<ImageView>(R.id.btnDeleteSticker).setOnClickListener {
            view.findViewById<StickersContainer>(R.id.stickerContainer).removeImage(view.findViewById<StickersContainer>(R.id.stickerContainer).getSelectedImage()!!)
            hideEditPopupMenu()
        }

        view.findViewById<ImageView>(R.id.btnFlipHorizontal).setOnClickListener {
            // The flip applies only when a sticker is selected. invalidate asks the container to
            // redraw with the flipped image.
            view.findViewById<StickersContainer>(R.id.stickerContainer).getSelectedImage()?.apply {
                flipX()
            }
            view.findViewById<StickersContainer>(R.id.stickerContainer).invalidate()
            hideEditPopupMenu()
        }

        view.findViewById<ImageView>(R.id.btnFlipVertical).setOnClickListener {
            view.findViewById<StickersContainer>(R.id.stickerContainer).getSelectedImage()?.apply {
                flipY()
            }
            view.findViewById<StickersContainer>(R.id.stickerContainer).invalidate()
            hideEditPopupMenu()
        }

        // The two mode buttons act as a radio pair. Each sets the global UIMode and swaps both
        // icons so only the active one shows as selected.
        view.findViewById<ImageView>(R.id.btnTransform).setOnClickListener {
            UIMode = UI_MODE_SCALE_ROTATE
            hideEditPopupMenu()

            view.findViewById<ImageView>(R.id.btnTransform).setImageResource(R.drawable.option_0transform_selected)
            view.findViewById<ImageView>(R.id.btnStretch).setImageResource(R.drawable.option_1stretch)
        }

        view.findViewById<ImageView>(R.id.btnStretch).setOnClickListener {
            UIMode = UI_MODE_ANISOTROPIC_STRETCH_X
            hideEditPopupMenu()

            view.findViewById<ImageView>(R.id.btnTransform).setImageResource(R.drawable.option_0transform)
            view.findViewById<ImageView>(R.id.btnStretch).setImageResource(R.drawable.option_1stretch_selected)
        }

        // The tutorial overlay, shown at the end of the gallery open animation, is dismissed with
        // a single tap.
        view.findViewById<ImageView>(R.id.imgTutorial).setOnClickListener {
            view.findViewById<ImageView>(R.id.imgTutorial).visibility = View.GONE
        }

        view.findViewById<ImageView>(R.id.btnShare).setOnClickListener {
            // The selection is cleared before the bitmap of rlEditorHolder is taken, so the
            // snapshot is made with no sticker selected.
            view.findViewById<StickersContainer>(R.id.stickerContainer).nothingSelected()

            // The result comes back through onShareTaskFinished, which also keeps the share count
            // that decides when an ad is offered.
            ShareManager().shareViaSocialNetworks(this,requireActivity(), editorViewModel.getViewBitmap(view.findViewById(R.id.rlEditorHolder))!! , ShareManager.SYSTEM_SHARE)

        }

        // Same order as the back-press callback in onCreate: the AdMob back ad, then Unity with
        // isFromBackPressed set, then the prompt or leaving.
        view.findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            if (adMobBackInterstitial != null) {
                adMobBackInterstitial?.show(requireActivity())
            }else if (UnityAds.isReady(placementId)) {
                isFromBackPressed = true
                UnityAds.show(activity,placementId)
            } else {
                if (view.findViewById<StickersContainer>(R.id.stickerContainer).getStickersCount() > 0) {
                    view.findViewById<ConstraintLayout>(R.id.rlSavePopup).visibility = View.VISIBLE
                } else {
                    findNavController().popBackStack(R.id.mainMenuFragment, false)
                }
            }
        }

        // The save prompt's yes button clears the selection, hides the prompt and passes the
        // snapshot, the app name and the current time in milliseconds to SaveToGalleryManager.
        // Navigation then happens in onSaveTaskFinished or in an ad's dismiss callback.
        view.findViewById<ImageView>(R.id.btnYes).setOnClickListener {

            view.findViewById<StickersContainer>(R.id.stickerContainer).nothingSelected()

            view.findViewById<ConstraintLayout>(R.id.rlSavePopup).visibility = View.GONE
            SaveToGalleryManager().saveBitmapToGallery(this,requireActivity(), editorViewModel.getViewBitmap(view.findViewById(R.id.rlEditorHolder))!!,getString(R.string.app_name), System.currentTimeMillis().toString())
        }

        // The save prompt's no button returns to the main menu without saving the stickers.
        view.findViewById<ImageView>(R.id.btnNo).setOnClickListener {
            findNavController().popBackStack(R.id.mainMenuFragment,false)
        }
    }

    /**
     * Loads the interstitial used by onShareTaskFinished and handed to MyDragListener. Each
     * dismissal starts a fresh load, so a later trigger can show an ad again. On load failure the
     * field is null and callers fall back to Unity Ads.
     */
    fun initInterstitial() {
        InterstitialAd.load(
                requireContext(),
                getString(R.string.interstitialAdId),
                AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        adMobInterstitial = interstitialAd

                        adMobInterstitial?.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent()
                                initInterstitial()
                            }
                        }
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        super.onAdFailedToLoad(adError)
                        adMobInterstitial = null
                    }
                }
        )
    }

    private fun initBackInterstitial() {
        InterstitialAd.load(
                requireContext(),
                getString(R.string.interstitialAdId),
                AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        adMobBackInterstitial = interstitialAd

                        // After the back ad is dismissed, or fails to show, the flow goes on as
                        // back would have without an ad. With stickers on screen the save prompt
                        // appears; otherwise it returns to the main menu. The ad shows only once,
                        // so it is dropped and a later back goes on without it.
                        adMobBackInterstitial?.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent()
                                adMobBackInterstitial = null

                                if (requireView().findViewById<StickersContainer>(R.id.stickerContainer).getStickersCount() > 0) {
                                    requireView().findViewById<ConstraintLayout>(R.id.rlSavePopup).visibility = View.VISIBLE
                                } else if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                    findNavController().popBackStack(R.id.mainMenuFragment, false)
                                } else {
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        findNavController().popBackStack(R.id.mainMenuFragment, false)
                                    }, 200)
                                }
                            }

                            // A failed show is routed into the dismiss handler, so back still goes
                            // on as if the ad had closed.
                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                super.onAdFailedToShowFullScreenContent(adError)
                                onAdDismissedFullScreenContent()
                            }
                        }
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        super.onAdFailedToLoad(adError)
                        adMobBackInterstitial = null
                    }
                }
        )
    }

    /**
     * By the time this ad is shown a save has already succeeded, so its dismiss handler always
     * returns to the main menu, with the same API-level split as the back ad.
     */
    private fun initSaveInterstitial() {
        InterstitialAd.load(
                requireContext(),
                getString(R.string.interstitialAdId),
                AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        adMobSaveInterstitial = interstitialAd

                        adMobSaveInterstitial?.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent()
                                if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                    findNavController().popBackStack(R.id.mainMenuFragment, false)
                                } else {
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        findNavController().popBackStack(R.id.mainMenuFragment, false)
                                    }, 200)
                                }
                            }
                        }
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        super.onAdFailedToLoad(adError)
                        adMobSaveInterstitial = null
                    }
                }
        )
    }

    override fun onResume() {
        super.onResume()

        ShareManager().onResume()
    }

    override fun onDestroy() {
        // The native ads and the share listener are released with the editor.
        nativeAds.forEach { it.destroy() }
        EditorViewModel.shareStatusListener = null
        super.onDestroy()
    }

    /**
     * INVISIBLE rather than GONE keeps the menu measured, so its width is known when
     * longClickOnImage places it to the left of a sticker.
     */
    private fun hideEditPopupMenu() {
        requireView().findViewById<LinearLayout>(R.id.llEditPopupMenu).visibility = View.INVISIBLE
    }

    //Stickers Gallery
    private fun setupStickersGallery() {

        requireView().findViewById<ConstraintLayout>(R.id.clStickersGalleryHolder).visibility = View.INVISIBLE
        // Hide the gallery below the screen once its height is known
        requireView().findViewById<ConstraintLayout>(R.id.clStickersGalleryHolder).post {
            requireView().findViewById<ConstraintLayout>(R.id.clStickersGalleryHolder).translationY = requireView().findViewById<ConstraintLayout>(R.id.clStickersGalleryHolder).height.toFloat()
            requireView().findViewById<ConstraintLayout>(R.id.clStickersGalleryHolder).visibility = View.VISIBLE
        }
    }

    /**
     * Slides the gallery up to translationY 0 over 500 ms. hideStickersGalleryAnimation slides it
     * back down by its height, the offset that setupStickersGallery set first.
     */
    private fun showStickersGalleryAnimation() {

        ObjectAnimator.ofFloat( requireView().findViewById<ConstraintLayout>(R.id.clStickersGalleryHolder), View.TRANSLATION_Y, 0f).apply {
            duration = 500

            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    //tutorialToShowAfterRestartCount
                    var showTutorialCount = sharedPrefs.getInt("tutorialToShowAfterRestartCount",0)

                    if (sharedPrefs.getBoolean("toShowTutorial", false)) {
                        if (showTutorialCount < requireContext().resources.getInteger(R.integer.tutorialToShowAfterRestartCount)) {
                            sharedPrefs.edit().putBoolean("toShowTutorial", false).commit()
                            sharedPrefs.edit().putInt("tutorialToShowAfterRestartCount", showTutorialCount+1).commit()
                            requireView().findViewById<ImageView>(R.id.imgTutorial).visibility = View.VISIBLE
                        }

                    }

                }
            })
            start()
        }
    }

    private fun hideStickersGalleryAnimation() {
        ObjectAnimator.ofFloat(requireView().findViewById<ConstraintLayout>(R.id.clStickersGalleryHolder), View.TRANSLATION_Y, requireView().findViewById<ConstraintLayout>(R.id.clStickersGalleryHolder).height.toFloat()).apply {
            duration = 500
            start()
        }
    }

    /**
     * Handles drops on the sticker container. The drag's local state must be a View whose tag
     * holds the sticker's Int resource id, or the casts below throw.
     */
    class MyDragListener(//place in the sticker container where we can drop our stickers
            private val stickersContainer: StickersContainer, private val sharedPrefs: SharedPreferences, private val activity: Activity, private val adMobInterstitial: InterstitialAd? = null, private val placementId : String,private val editorFragment: EditorFragment) : View.OnDragListener {

        /**
         * Counts drops since the last ad. It lives in this listener instance, so it starts again
         * at 0 with each new view.
         */
        private var chosenStickerCount: Int = 0

        override fun onDrag(v: View, event: DragEvent): Boolean {
            if (event.action == DragEvent.ACTION_DROP) {

                val view = event.localState as View
                val stickerResourceId = view.tag as Int

                // The sticker is placed at the drop point, which the drop event gives in the
                // container's own coordinates.
                stickersContainer.addImage(null, null, stickerResourceId, null, 0, 0, event.x, event.y)

                editorFragment.hideEditPopupMenu()

                // An ad is offered on every fifth drop. Drops one to four raise the count to 4;
                // the fifth sees 4, resets it to 0 and shows the AdMob ad or, failing that, a
                // ready Unity ad. No flag is set, so interstitialClosed leaves the editor in
                // place.
                if (chosenStickerCount == 4) {
                    chosenStickerCount = 0
                    if (adMobInterstitial != null) {
                        adMobInterstitial?.show(activity)
                    }else if (UnityAds.isReady(placementId)) {
                        UnityAds.show(activity,placementId)
                    }
                } else {
                    chosenStickerCount += 1
                }
            }
            // Returning true for every event, including ACTION_DRAG_STARTED, keeps the container
            // receiving the rest of the drag, ACTION_DROP among them.
            return true
        }
    }

    //Native Ad
    private fun initNativeAds() {
        // Positions are built as final list indices: 3, then i+3 for each i that is a multiple of
        // 7 below the original size. For 20 stickers, i=7 and i=14 give 10 and 17, so the
        // positions are [3, 10, 17].
        nativePositions.add(3)

        var index = 4
        for (i in 1 until mData.size) {
            if (i % 7 == 0) {
                nativePositions.add(index)
            }
            index++
        }

        // Inserting in ascending order means each position already counts the placeholders before
        // it. With 20 stickers the list grows to 21, 22 and then 23 items, leaving 3 stickers
        // before the first ad and 6 stickers before each later one. A position at or past the
        // current size gets no placeholder.
        for (i in 0 until nativePositions.size) {
            if (nativePositions[i] < mData.size) {
                mData.add(nativePositions[i], AdapterWithNative.EmptyItem())
            }
        }

        val adLoaderBuilder = AdLoader.Builder(requireContext(), getString(R.string.nativeAdId))
                .forNativeAd(object : NativeAd.OnNativeAdLoadedListener {
                    override fun onNativeAdLoaded(ad: NativeAd) {
                        if (!nativeAds.contains(ad)) {
                            nativeAds.add(ad)
                        }
                        // Ads are placed only once the loader has stopped loading, so the whole
                        // batch goes in together, with slot i taking the i-th collected ad.
                        if (!nativeAdLoader!!.isLoading) {
                            for (i in 0 until nativePositions.size) {
                                // Fewer ads than slots leaves the extra slots holding EmptyItem
                                // placeholders; a slot skipped above, past the list's end, takes
                                // no ad.
                                if (i<nativeAds.size && nativePositions[i] < mData.size) {
                                    mData[nativePositions[i]] = nativeAds[i]
                                    // Only that row is rebound. The item count does not change,
                                    // because a placeholder is being replaced.
                                    stickersAdapter.notifyItemChanged(nativePositions[i])
                                }
                            }
                        }
                    }
                })
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                    }
                })

        val adOptions = NativeAdOptions.Builder()
                .build()

        adLoaderBuilder.withNativeAdOptions(adOptions)

        nativeAdLoader = adLoaderBuilder.build()
        // Requests one ad per slot, capped at 5. With positions [3, 10, 17] it asks for 3, and any
        // slot past the fifth keeps its placeholder.
        nativeAdLoader?.loadAds(AdRequest.Builder().build(), if (nativePositions.size<=5)  nativePositions.size else 5)
    }

    //IShareTaskStatus
    override fun onShareTaskFinished(shareProcessStatus: Boolean, shareProcessMessage: String) {
        // A failed share only shows the message. Successful shares are counted in memory: the
        // first and second raise the count to 1 and 2, and the third sees 2, resets it and shows
        // an ad without leaving the screen.
        if(!shareProcessStatus){
            Toast.makeText(requireContext(),shareProcessMessage,Toast.LENGTH_LONG).show()
        }else{
            if (shareFireCounter == 2) {
                shareFireCounter = 0
                if (adMobInterstitial != null) {
                    adMobInterstitial?.show(requireActivity())
                }else if (UnityAds.isReady(placementId)) {
                    UnityAds.show(requireActivity(),placementId)
                }
            } else {
                shareFireCounter += 1
            }
        }
    }

    //ISaveTaskStatus
    override fun onSaveTaskFinished(result: Boolean) {
        // The save count lives in shared preferences, so it carries across editor visits. A save
        // that finds 0 or 1 stored raises the count and leaves at once; a save that finds 2 resets
        // it to 0 and shows an ad. Leaving then waits for the AdMob dismiss callback or, for
        // Unity, the isFromSave observer, and with no ad ready it leaves immediately.
        if (result) {
            Toast.makeText(requireContext(), requireContext().getString(R.string.photoSuccessfullySaved), Toast.LENGTH_SHORT).show()
            saveFireCounter = sharedPrefs.getInt("saveFireCounter",0)
            if (saveFireCounter == 2) {
                saveFireCounter = 0
                sharedPrefs.edit().putInt("saveFireCounter", saveFireCounter).commit()
                if (adMobSaveInterstitial != null) {
                    adMobSaveInterstitial?.show(requireActivity())
                }else if (UnityAds.isReady(placementId)) {
                    isFromSave = true
                    UnityAds.show(requireActivity(), placementId)
                }else {
                    findNavController().popBackStack(R.id.mainMenuFragment, false)
                }
            } else {
                saveFireCounter += 1
                sharedPrefs.edit().putInt("saveFireCounter", saveFireCounter).commit()
                findNavController().popBackStack(R.id.mainMenuFragment, false)
            }

        } else {
            // A failed save also returns to the main menu after its toast, without touching the
            // stored count.
            Toast.makeText(requireContext(), requireContext().getString(R.string.savingPhotoError), Toast.LENGTH_LONG).show()
            findNavController().popBackStack(R.id.mainMenuFragment, false)
        }
    }
}
