// Stand-in for Google Maps' BitmapDescriptor: the image a marker is drawn with (here the default pin's hue).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
