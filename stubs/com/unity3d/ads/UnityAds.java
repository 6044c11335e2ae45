// Stand-in for the Unity Ads SDK (not served here). No placement is ready unless a test makes it
// ready; showing a ready placement uses it up and reports its finish later on the main thread to
// the one listener that was set.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class UnityAds {
    private static final Set<String> readyPlacements = new HashSet<>();
    private static IUnityAdsListener listener;

    private UnityAds() {
    }

    /**
     * Only finish is reported here, without the finish state the SDK passes.
     */
    public interface IUnityAdsListener {
        void onUnityAdsFinish(String placementId);
    }

    public static void setListener(IUnityAdsListener adsListener) {
        listener = adsListener;
    }

    /** For tests only: makes the placement ready to show. */
    public static void setReady(String placementId) {
        readyPlacements.add(placementId);
    }

    public static boolean isReady(String placementId) {
        return readyPlacements.contains(placementId);
    }

    public static void show(Activity activity, String placementId) {
        if (!readyPlacements.remove(placementId)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onUnityAdsFinish(placementId);
            }
        });
    }
}
