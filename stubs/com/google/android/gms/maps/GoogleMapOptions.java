// Stand-in for Google Maps' GoogleMapOptions: the settings a MapView starts its map with.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    boolean liteMode;
    boolean mapToolbarEnabled = true;
    boolean compassEnabled = true;
    boolean zoomControlsEnabled = true;

    public GoogleMapOptions liteMode(boolean enabled) {
        liteMode = enabled;
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        compassEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        return this;
    }
}
