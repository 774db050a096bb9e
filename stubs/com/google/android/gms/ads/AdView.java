// Stand-in for the Google Mobile Ads banner: a plain placeholder that shows "Ad"; nothing is fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Unlike this TextView, the library's AdView is a ViewGroup.
 */
public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(0xFF202020);
        setBackgroundColor(0xFFD8D8D8);
    }

    /** There is no ad server here: the placeholder stays as it is. */
    public void loadAd(AdRequest request) {
    }
}
