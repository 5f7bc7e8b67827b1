// Stand-in for the Google Maps client of Play services (it needs the Play services app and the map renderer of a
// phone, which no machine here has): only the members that this program calls.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * No southern-above-northern check; Play services throws IllegalArgumentException.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /** A box whose west edge lies east of its east edge crosses the 180th meridian. */
    public boolean contains(LatLng point) {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) return false;
        if (southwest.longitude <= northeast.longitude)
            return point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
        return point.longitude >= southwest.longitude || point.longitude <= northeast.longitude;
    }
}
