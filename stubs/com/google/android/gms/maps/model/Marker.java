// Stand-in for the Google Maps client of Play services (it needs the Play services app and the map renderer of a
// phone, which no machine here has): only the members that this program calls.
// A marker kept by the stand-in GoogleMap: its id is unique and stable, remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private static int count = 0;
    private final String id = "m" + count++;
    private final List<Marker> map;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private Object tag;
    public BitmapDescriptor icon;
    public boolean draggable;
    public float rotation;
    public boolean visible = true;
    public float zIndex;
    private boolean infoWindowShown;

    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    /** One info window at a time on a map. */
    public void showInfoWindow() {
        for (Marker m : map) m.infoWindowShown = false;
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        map.remove(this);
    }
}
