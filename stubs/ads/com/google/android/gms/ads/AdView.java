/*
 * Stand-in for the ad SDK's banner view, which is not rebuilt here: an empty frame that never has
 * an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Requests nothing and never calls a listener, whereas the SDK's loadAd fetches an ad and
     * reports the result to its AdListener.
     */
    public void loadAd(AdRequest adRequest) {
    }

    public void setAdListener(AdListener adListener) {
    }
}
