/*
 * Maps an icon index to one of five mipmap resource ids; an index outside 0 to 4 throws
 * ArrayIndexOutOfBoundsException.
 */
package com.melnetia.melnetia;

abstract class ClimbIcons {
    private static final Integer[] iconIds = {
            R.mipmap.top_anchor_big,
            R.mipmap.top_ring_big,
            R.mipmap.top_clip_big,
            R.mipmap.top_sling_big,
            R.mipmap.top_chain_big
    };

    public static final int getIcon(int index) { return iconIds[index]; }
}
