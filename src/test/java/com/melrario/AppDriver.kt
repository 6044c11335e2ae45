package com.melrario

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.melrario.webelinxstickers.StickersContainer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/** Drives the app as a user would, from MainActivity. */

/** Starts the app with no interstitial to load and these native ads for the first requests. */
fun startApp(vararg nativeAds: NativeAd): MainActivity {
    InterstitialAd.setAvailable(0)
    InterstitialAd.setShowsFail(false)
    // Queued before the activity is built, so the first native requests made during setup get
    // these ads.
    AdLoader.queueNativeAds(*nativeAds)
    // FileProvider keeps its folders from the first test; each test has folders of its own.
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    // setup() takes the activity through create, start and resume, and idling then runs the work
    // those steps posted. The main menu is therefore on screen when this returns.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
}

/**
 * Runs everything already due on the main looper. With the looper paused, posted work runs only
 * when a test idles it.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets this much of the main thread's time pass, running what falls due. */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Idles the main looper until the condition holds, for work that runs on other threads. */
fun waitUntil(condition: () -> Boolean) {
    // 1000 tries with 10 ms sleeps come to about ten seconds before the test fails. The sleep
    // gives other threads time, and idling runs what they post back.
    repeat(1000) {
        idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

/**
 * Granted to the application, so a permission check anywhere in the app sees it as granted.
 */
fun grantStorage() =
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

val MainActivity.navController: NavController
    get() = (supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment).navController

/**
 * The fragment the nav host shows now. The !! make the test fail if no screen is shown.
 */
val MainActivity.screen: Fragment
    get() = supportFragmentManager.findFragmentById(R.id.navHostFragment)!!.childFragmentManager.primaryNavigationFragment!!

/**
 * Idles after the click, so any navigation or posted work is done before the test asserts.
 */
fun MainActivity.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

fun MainActivity.back() {
    onBackPressedDispatcher.onBackPressed()
    idle()
}

/** A JPEG photo in the app's cache folder. */
fun photo(width: Int = 200, height: Int = 300, name: String = "photo.jpg"): File {
    val file = File(RuntimeEnvironment.getApplication().cacheDir, name)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.GRAY)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return file
}

/** Opens the editor on a photo, as the main menu does after the camera. */
fun MainActivity.openEditor(photo: Uri = Uri.fromFile(photo())) {
    // Passes the arguments EditorFragment is given from the camera path: the photo's URI as a
    // string and fromGallery set to false.
    navController.navigate(
        R.id.action_mainMenuFragment_to_editorFragment,
        bundleOf("uriStringToPass" to photo.toString(), "fromGallery" to false)
    )
    idle()
}

val MainActivity.stickers: StickersContainer get() = findViewById(R.id.stickerContainer)

/**
 * Long-presses the sticker gallery item at the position, which starts its drag, and drops it on
 * the sticker container at (x, y).
 */
fun MainActivity.dropSticker(position: Int, x: Float, y: Float) {
    val list = findViewById<RecyclerView>(R.id.rvStickers)
    val item = list.findViewHolderForAdapterPosition(position)!!.itemView
    item.performLongClick()
    // DragEvent offers no public way to build one, so the fields are set by reflection. The
    // long-pressed item goes in as local state, as a drag started from it would carry.
    val drop = ReflectionHelpers.callConstructor(DragEvent::class.java)
    ReflectionHelpers.setField(drop, "mAction", DragEvent.ACTION_DROP)
    ReflectionHelpers.setField(drop, "mX", x)
    ReflectionHelpers.setField(drop, "mY", y)
    ReflectionHelpers.setField(drop, "mLocalState", item)
    stickers.dispatchDragEvent(drop)
    idle()
}

/** Sends one touch event with a finger at each point. */
fun View.touch(action: Int, vararg points: Pair<Float, Float>, downTime: Long = SystemClock.uptimeMillis()) {
    // Pointer ids follow the order of the points, so the first point is pointer 0.
    val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it } }
    val coords = Array(points.size) {
        MotionEvent.PointerCoords().apply {
            x = points[it].first
            y = points[it].second
            pressure = 1f
            size = 1f
        }
    }
    // Every event of one gesture must share downTime, and eventTime is now. The trailing arguments
    // are metaState 0, buttonState 0, x and y precision 1, then deviceId, edgeFlags, source and
    // flags, all 0.
    val event = MotionEvent.obtain(
        downTime, SystemClock.uptimeMillis(), action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0
    )
    dispatchTouchEvent(event)
    // The event came from obtain's pool, so it is returned once dispatched.
    event.recycle()
}

/** The action of the pointer-down or pointer-up of the second finger. */
fun secondFinger(action: Int) = action or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
