// Stand-in for Google Maps' UiSettings: which controls a map shows; nothing is rendered, so nothing reads them.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMapToolbarEnabled(boolean enabled) {
    }
}
