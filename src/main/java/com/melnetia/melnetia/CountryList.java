/*
 * Loads country names from resources and builds a display list that starts with a prompt entry.
 */
package com.melnetia.melnetia;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

class CountryList {
    private String[] countryNames;
    public ArrayList countryList;

    public CountryList(Context context)
    {
        this.countryNames = context.getResources().getStringArray(R.array.countries);
        this.countryList = new ArrayList (Arrays.asList(this.countryNames));
        // The prompt takes index 0, so list position n holds countryNames[n-1]; getCountryName
        // indexes the raw array, which has no such offset.
        this.countryList.add(0,context.getResources().getString(R.string.country));

    }

    public String getCountryName(int index)
    {
        return this.countryNames[index];
    }


}
