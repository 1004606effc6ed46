package com.melnetia.melnetia;

import android.app.Activity;
import android.os.Bundle;

/**
 * Searchable activity that gives the route SearchView of ACUserProfile.showAddAscentDialog its
 * suggestions (res/xml/searchable_route.xml). The dialog's listeners consume suggestion taps and
 * submits, so a search intent that still arrives is dropped.
 */
public class ACSearchRouteresults extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
