/*
 * Stand-in for the ad service's AdView, which is not rebuilt here: a plain bar that shows where
 * the ad goes. It fetches and shows no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the plain bar in place of an ad. */
    public void loadAd(AdRequest adRequest) {
        setBackgroundColor(Color.LTGRAY);
    }

    public void pause() {
    }

    public void resume() {
    }

    /** Takes the bar away. */
    public void destroy() {
        setBackground(null);
    }
}
