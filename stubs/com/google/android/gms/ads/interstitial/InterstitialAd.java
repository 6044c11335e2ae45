// Stand-in for Google Mobile Ads' InterstitialAd (the SDK is not served here). A load fails with no
// fill unless a test has made interstitials available; a shown one is dismissed at once. An ad
// shows only once, and a test can make shows fail, as they do when the app is in the background.
// All of them report later on the main thread, as the SDK does.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public final class InterstitialAd {
    private static int available;
    private static boolean showsFail;

    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private InterstitialAd() {
    }

    /** For tests only: how many of the next loads succeed. */
    public static void setAvailable(int count) {
        available = count;
    }

    /** For tests only: whether shows fail. */
    public static void setShowsFail(boolean fail) {
        showsFail = fail;
    }

    /**
     * Context, ad unit ID and request are ignored here, while the SDK loads with them.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (available > 0) {
                available--;
                callback.onAdLoaded(new InterstitialAd());
            } else {
                callback.onAdFailedToLoad(new LoadAdError());
            }
        });
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        boolean fails = shown || showsFail;
        shown = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fullScreenContentCallback == null) {
                return;
            }
            if (fails) {
                fullScreenContentCallback.onAdFailedToShowFullScreenContent(new AdError());
            } else {
                fullScreenContentCallback.onAdDismissedFullScreenContent();
            }
        });
    }
}
