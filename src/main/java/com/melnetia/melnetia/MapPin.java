/*
 * Pairs a drawn map polyline with its LatLng position, both set by the constructor.
 */
package com.melnetia.melnetia;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

class MapPin {
    Polyline marker;
    LatLng position;
    public MapPin(Polyline marker, LatLng position) {
        this.marker = marker;
        this.position = position;
    }
}
