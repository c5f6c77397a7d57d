// Stand-in for the AdMob ad service, which is not rebuilt here: no network, loading marks the ad
// loaded and showing it shows nothing.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
