// Stand-in for Google Mobile Ads' AdError (the SDK is not served here): an ad that failed to show.
// The app reads nothing from it.
package com.google.android.gms.ads;

public class AdError {
}
