/*
 * Callback for a view scrolled past its vertical limit.
 */
package com.melnetia.melnetia;

interface OverScrollListener {
    void onOverScroll(int scrollY, boolean clampedY);
}
