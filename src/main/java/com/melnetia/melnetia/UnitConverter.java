/*
 * Converts a whole-metre length for display according to the "units" preference. Setting 1 gives
 * feet, rounded; 0 or any other value returns the metres unchanged.
 */
package com.melnetia.melnetia;

import android.content.Context;
import android.content.SharedPreferences;

abstract class UnitConverter {

    public static final int toDisplayUnits(Context context, int meters) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        int unitSetting = sharedPref.getInt("units", 0);
        switch (unitSetting) {
            case 0: {
                return meters;
            }
            // Example: 10 m times 3.2808399 is 32.808, which rounds to 33 ft.
            case 1: {
                // metres to feet
                return (int) Math.round((float) meters * 3.2808399);
            }
            default:{
                return meters;
            }
        }
    }
}
