/*
 * Grows a latitude, longitude and altitude box from points and derives a map centre, zoom level
 * and covering tile range. ajout widens the box; zoommax then sets optilat, optilon and optizoom,
 * and optimtile must follow it since it turns the box corners into tile indices at optizoom.
 */
package com.brirolio.maplib;

import com.google.android.gms.maps.model.LatLng;

public class Optim {
    protected double minlat, maxlat, minlon, maxlon, minalt, maxalt;
    public double optilat, optilon;
    public float optizoom;
    public int minx, miny, mindx, mindy;

    public Optim() {
        minlat = 0;
        maxlat = 0;
        minlon = 0;
        maxlon = 0;
        minalt = 0;
        maxalt = 0;
    }

    public Optim(double minlat, double maxlat, double minlon, double maxlon) {
        this.minlat = minlat;
        this.maxlat = maxlat;
        this.minlon = minlon;
        this.maxlon = maxlon;
    }

    /**
     * Counts how often the span can halve before reaching it, e.g. a latitude span of 1 stops at
     * 360/512, zoomy 10, minus one gives 9; results run from 0 to 18.
     */
    public void zoommax() {
        float zoomy, zoomx;
        double degre;

        optilat = (minlat + maxlat) / 2;
        optilon = (minlon + maxlon) / 2;

        zoomy = 1;
        degre = 360;
        while (Math.abs(minlat - maxlat) < degre) {
            degre /= 2;
            zoomy++;
            if (zoomy >= 19) {
                break;
            }
        }
        zoomy -= 1;

        zoomx = 1;
        degre = 180;
        while (Math.abs(minlon - maxlon) < degre) {
            degre /= 2;
            zoomx++;
            if (zoomx >= 19) {
                break;
            }
        }
        zoomx -= 1;

        optizoom = Math.min(zoomy, zoomx);
    }

    /**
     * Web Mercator tile indices, where log(t + sqrt(t*t+1)) is asinh(tan lat); the northern corner
     * gives the smaller y, hence min, and counts are inclusive.
     */
    public void optimtile() {
        int x1, y1, x2, y2;
        double puissance = Math.pow(2, optizoom);
        double latrad;

        x1 = (int) ((minlon + 180) * puissance / 360);
        latrad = Math.tan(minlat * Math.PI / 180);
        y1 = (int) ((1 - Math.log(latrad + Math.sqrt(latrad * latrad + 1)) / Math.PI) * puissance / 2);

        x2 = (int) ((maxlon + 180) * puissance / 360);
        latrad = Math.tan(maxlat * Math.PI / 180);
        y2 = (int) ((1 - Math.log(latrad + Math.sqrt(latrad * latrad + 1)) / Math.PI) * puissance / 2);

        minx = Math.min(x1, x2);
        miny = Math.min(y1, y2);
        mindx = Math.abs(x2 - x1) + 1;
        mindy = Math.abs(y2 - y1) + 1;
    }

    public LatLng getminlatlng() {
        return new LatLng(minlat, minlon);
    }

    public LatLng getmaxlatlng() {
        return new LatLng(maxlat, maxlon);
    }

    public double getminalt() {
        return minalt;
    }

    public double getmaxalt() {
        return maxalt;
    }

    public double deltalat() {
        return Math.abs(minlat - maxlat);
    }

    public double deltalng() {
        return Math.abs(minlon - maxlon);
    }

    /**
     * A minlat of exactly 0 means no point yet, so the first point sets every bound.
     */
    public void ajout(double lat, double lon, double alt) {
        if (minlat == 0) {
            minlat = lat;
            minlon = lon;
            maxlat = lat;
            maxlon = lon;
            minalt = alt;
            maxalt = alt;
        } else {
            if (lat < minlat) minlat = lat;
            if (lat > maxlat) maxlat = lat;
            if (lon < minlon) minlon = lon;
            if (lon > maxlon) maxlon = lon;
            // After the first point a zero altitude is ignored, and a zero minalt is replaced by
            // the next nonzero altitude.
            if (alt != 0) {
                if (alt < minalt || minalt == 0) minalt = alt;
                if (alt > maxalt) maxalt = alt;
            }
        }
    }
}
