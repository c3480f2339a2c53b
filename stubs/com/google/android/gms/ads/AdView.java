/*
 * Stand-in for the Google Mobile Ads banner view: ad services are not rebuilt here. It is a plain
 * View that a layout can hold, shows no ad, and keeps the request it was last asked to load.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdRequest mAdRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        mAdRequest = adRequest;
    }

    /** The request given to loadAd, or null when no ad was asked for. */
    public AdRequest getAdRequest() {
        return mAdRequest;
    }
}
