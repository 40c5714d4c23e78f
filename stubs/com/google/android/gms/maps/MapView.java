// Stand-in for Google Maps' MapView: a view holding an in-memory GoogleMap, which it hands out once created.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
    }

    /** Creates the map and hands it to the callbacks that asked for it before. */
    public void onCreate(Bundle savedInstanceState) {
        if (map != null) return;
        map = new GoogleMap();
        for (OnMapReadyCallback callback : pending) deliver(callback);
        pending.clear();
    }

    public void onResume() {
        // Nothing is drawn, so there is no rendering to resume.
    }

    public void onPause() {
        // Nothing is drawn, so there is no rendering to pause.
    }

    /** Drops the map; callbacks not yet called back are not called any more. */
    public void onDestroy() {
        map = null;
        pending.clear();
    }

    /** Calls back on the main thread once the map exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            pending.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(OnMapReadyCallback callback) {
        GoogleMap ready = map;
        mainHandler.post(() -> {
            if (map == ready) callback.onMapReady(ready);
        });
    }
}
