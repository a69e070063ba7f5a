// Stand-in for the Google Mobile Ads listener; a() is onAdLoaded and b() onAdClosed.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void a() {
    }

    public void b() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
