// Stand-in for the old AdMob SDK's banner view (ads are not rebuilt): logs a request.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only logs; the AdMob SDK's loadAd fetches and shows an ad.
     */
    public void loadAd(AdRequest request) {
        Log.i("AdView", "ad requested");
    }
}
