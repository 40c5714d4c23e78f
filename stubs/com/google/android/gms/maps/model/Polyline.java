// Stand-in for Google Maps' Polyline: a line on a map, kept in memory until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private List<LatLng> points;
    final int color;
    final float width;
    private final Runnable onRemove;

    /** Made by GoogleMap.addPolyline, which passes what removing it from the map takes. */
    public Polyline(PolylineOptions options, Runnable onRemove) {
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
        this.onRemove = onRemove;
    }

    public void setPoints(List<LatLng> latLngs) {
        points = new ArrayList<>(latLngs);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        onRemove.run();
    }
}
