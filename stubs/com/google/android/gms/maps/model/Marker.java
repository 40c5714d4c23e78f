// Stand-in for Google Maps' Marker: a marker on a map, kept in memory.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    final BitmapDescriptor icon;
    final float anchorU;
    final float anchorV;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
    }

    public void setPosition(LatLng latLng) {
        if (latLng == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        position = latLng;
    }

    public LatLng getPosition() {
        return position;
    }
}
