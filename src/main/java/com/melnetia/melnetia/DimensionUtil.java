/*
 * Converts density-independent pixels to screen pixels by multiplying by display density; e.g. 10
 * dp at density 2.0 gives 20.0.
 */
package com.melnetia.melnetia;

import android.content.Context;
import android.util.DisplayMetrics;

abstract class DimensionUtil {
    public static final float dpToPx(Context context, int dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * metrics.density;
    }
}
