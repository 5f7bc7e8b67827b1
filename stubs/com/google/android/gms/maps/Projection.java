// Stand-in for the Google Maps client of Play services (it needs the Play services app and the map renderer of a
// phone, which no machine here has): only the members that this program calls.
// Web Mercator for the camera and the map view's size: the target is at the view's centre, the map turned by the
// bearing, 256 dp a world at zoom 0 (tilt is not drawn).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double world;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        world = 256 * density * Math.pow(2, camera.zoom);
    }

    private double worldX(LatLng p) {
        return (p.longitude + 180) / 360 * world;
    }

    private double worldY(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    public LatLng fromScreenLocation(Point point) {
        double dx = point.x - width / 2.0, dy = point.y - height / 2.0;
        double b = Math.toRadians(camera.bearing);
        double x = worldX(camera.target) + dx * Math.cos(b) - dy * Math.sin(b);
        double y = worldY(camera.target) + dx * Math.sin(b) + dy * Math.cos(b);
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
        return new LatLng(lat, x / world * 360 - 180);
    }

    /** Where a point stands on the view; the map uses it to find what a tap touches. */
    Point toScreenLocation(LatLng p) {
        // Package-private in this stub, whereas the real Projection makes toScreenLocation public.
        double dx = worldX(p) - worldX(camera.target), dy = worldY(p) - worldY(camera.target);
        if (dx > world / 2) dx -= world;
        if (dx < -world / 2) dx += world;
        double b = Math.toRadians(camera.bearing);
        return new Point((int) Math.round(width / 2.0 + dx * Math.cos(b) + dy * Math.sin(b)),
                (int) Math.round(height / 2.0 - dx * Math.sin(b) + dy * Math.cos(b)));
    }

    public VisibleRegion getVisibleRegion() {
        double south = 90, north = -90, west = 180, east = -180;
        for (Point corner : new Point[]{new Point(0, 0), new Point(width, 0), new Point(0, height), new Point(width, height)}) {
            LatLng p = fromScreenLocation(corner);
            south = Math.min(south, p.latitude);
            north = Math.max(north, p.latitude);
            west = Math.min(west, p.longitude);
            east = Math.max(east, p.longitude);
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }
}
