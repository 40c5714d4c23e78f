// Stand-in for Material's CarouselLayoutManager: refreshKeylineState drops the computed keylines
// and asks for a new layout, which computes them again.
package com.google.android.material.carousel;

public class CarouselLayoutManager {
    public Object keylineState;
    public int layoutRequests;

    public void refreshKeylineState() {
        keylineState = null;
        layoutRequests++;
    }
}
