/*
 * Gives the unit word that matches UnitConverter's output. It reads the same "units" preference,
 * where 1 picks the feet string and 0 or any other value the metres string. The preference is read
 * on every call, so a changed setting shows without building a new instance.
 */
package com.melnetia.melnetia;

import android.content.Context;
import android.content.SharedPreferences;

class UnitLabelProvider {

    private Context context;

    public UnitLabelProvider(Context context){
        this.context = context;
    }

    public String getUnitLabel() {
        SharedPreferences sharedPref = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        int unitSetting = sharedPref.getInt("units", 0);
        switch (unitSetting) {
            case 0: {
                return context.getResources().getString(R.string.meters);
            }
            case 1: {
                return context.getResources().getString(R.string.feets);
            }
            default:{
                return context.getResources().getString(R.string.meters);
            }
        }
    }
}
