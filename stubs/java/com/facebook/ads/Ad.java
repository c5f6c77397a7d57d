// Stand-in for the Facebook Audience Network ad service, which is not rebuilt here: no network,
// loading marks the ad loaded and showing it shows nothing.
package com.facebook.ads;

public interface Ad {
}
