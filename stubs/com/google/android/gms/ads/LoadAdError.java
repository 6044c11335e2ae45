// Stand-in for Google Mobile Ads' LoadAdError (the SDK is not served here): the stand-ins fail
// only for want of an ad, so an error carries nothing more.
package com.google.android.gms.ads;

public final class LoadAdError {
}
