/*
 * Holds a bitmap together with its title and a sort order, all set once in the constructor.
 */
package com.melnetia.melnetia;

import android.graphics.Bitmap;

class MarkerIcon {
    Bitmap iconBitmap;
    String title;
    int sortOrder;

    public MarkerIcon(Bitmap iconBitmap, String title, int sortOrder)
    {
        this.iconBitmap = iconBitmap;
        this.title = title;
        this.sortOrder = sortOrder;
    }

}
