// Stand-in for the Google Maps client of Play services (it needs the Play services app and the map renderer of a
// phone, which no machine here has): only the members that this program calls.
// A tile layer kept by the stand-in GoogleMap: its provider and z-index. Nothing draws its tiles, so there is no
// tile cache to clear.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final List<TileOverlay> map;
    public final TileProvider tileProvider;
    public float zIndex;

    public TileOverlay(List<TileOverlay> map, TileOverlayOptions options) {
        this.map = map;
        tileProvider = options.tileProvider;
    }

    public void clearTileCache() {
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void remove() {
        map.remove(this);
    }
}
