// Stand-in for the Google Mobile Ads banner view: an empty view that never loads an ad.
// Only the members the app calls are here, under the names the app calls them by.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    /** resume */
    public void a() {
    }

    /** pause */
    public void b() {
    }
}
