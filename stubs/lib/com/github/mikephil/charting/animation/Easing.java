// Stand-in for MPAndroidChart's Easing (chart library not served): the easing the app names,
// mapped to an Android interpolator for the BarChart stand-in's animation.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;
import android.view.animation.BounceInterpolator;

public class Easing {

    public enum EasingOption { EaseOutBounce }

    public static TimeInterpolator getEasingFunctionFromOption(EasingOption easing) {
        switch (easing) {
            case EaseOutBounce:
            default:
                return new BounceInterpolator();
        }
    }
}
