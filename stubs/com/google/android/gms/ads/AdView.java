// Stand-in for the AdMob AdView (ad service, not rebuilt): a view that layouts hold; a loaded ad shows as the word "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // Ignores the request, where AdMob would fetch an ad.
        setText("Ad");
    }
}
