package com.melnetia.melnetia;

import android.content.Context;
import android.util.DisplayMetrics;

class ScreenUtils {
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The screen diagonal in whole inches, e.g. 5 for a 5.5" phone and 10 for a 10.1" tablet.
     */
    static int getDisplaySize(Context context) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        return (int) Math.hypot(m.widthPixels / m.xdpi, m.heightPixels / m.ydpi);
    }
}
