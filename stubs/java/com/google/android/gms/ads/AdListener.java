// Stand-in for the AdMob ad service, which is not rebuilt here: no network, loading marks the ad
// loaded and showing it shows nothing.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdOpened() {
    }
}
