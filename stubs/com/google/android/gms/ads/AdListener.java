// Stand-in for the Google Mobile Ads SDK's AdListener; it is never called, since no ad loads.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
