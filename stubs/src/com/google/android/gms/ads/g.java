// Stand-in for the Google Mobile Ads SDK's interstitial interface.
package com.google.android.gms.ads;

public interface g {

    /** isLoaded */
    boolean a();

    /** show */
    void b();
}
