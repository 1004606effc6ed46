package com.melnetia.melnetia;

import com.google.android.gms.maps.model.LatLng;

import e5.p_2;

/**
 * Keeps the marker field together with its LatLng position.
 */
class MapPin {
    p_2 marker;
    LatLng position;
    public MapPin(p_2 marker, LatLng position) {
        this.marker = marker;
        this.position = position;
    }
}
