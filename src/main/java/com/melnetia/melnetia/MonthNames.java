/*
 * Constructing one loads the months string array into a static field, which callers then read
 * without an instance.
 */
package com.melnetia.melnetia;

import android.content.Context;

class MonthNames {
    public static String[] monthNames;
    public MonthNames(Context context) {
        monthNames = context.getResources().getStringArray(R.array.months);
    }
}
