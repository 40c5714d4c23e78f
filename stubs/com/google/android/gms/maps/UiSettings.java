// Stand-in for Google Maps' UiSettings: which controls a map shows.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mapToolbarEnabled;

    UiSettings(GoogleMapOptions options) {
        mapToolbarEnabled = options.mapToolbarEnabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }
}
