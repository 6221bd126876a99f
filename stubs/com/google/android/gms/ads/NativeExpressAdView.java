package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for Google Mobile Ads' NativeExpressAdView (an ad service, not on Maven Central): a
 * plain view that keeps the request it is given and shows nothing.
 */
public class NativeExpressAdView extends View {

    private AdRequest request;

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // Only stored; the real view fetches an ad.
        this.request = request;
    }
}
