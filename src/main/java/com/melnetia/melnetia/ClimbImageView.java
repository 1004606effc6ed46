/*
 * An image view that also holds latitude, longitude, owner type, id, titles, count, index and
 * visibility and selection flags; the constructor sets only id.
 */
package com.melnetia.melnetia;

import android.content.Context;

class ClimbImageView extends androidx.appcompat.widget.AppCompatImageView {
    String label;
    Double latitude;
    Double longitude;
    EntityType owner;
    String id;
    float offsetY;
    boolean visible;
    String title;
    String subtitle;
    int count;
    int index;
    boolean selected;

    public ClimbImageView(Context context, String id) {
        super(context);
        this.id = id;
    }
}
