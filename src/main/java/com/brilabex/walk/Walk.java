/*
 * Follows a stream of positions against a GPX track and reports, once per departure, when a walk
 * that was near the track moves 40 or more away from it. Each update call has the GPX object
 * measure the distance to the track. It then moves between three states: not following, following
 * near the track, and following but far. It keeps the nearest track, segment and point indices of
 * the last accepted fix.
 */
package com.brilabex.walk;

import android.app.Activity;

import com.brirolio.maplib.GPX;

public class Walk {
    protected Activity activity;

    protected double lastlatitude;
    protected double lastlongitude;
    protected long lastpointtime;

    protected int previouspoint;
    protected int previoussegment;
    protected int previoustrack;

    protected int nbpointspassed;
    /**
     * encours is set once a fix within 40 is accepted; loin marks that such a walk has since gone
     * 40 or more away.
     */
    protected boolean encours;
    protected boolean loin;

    protected boolean init;

    public Walk(Activity act) {
        activity = act;
        init = false;
    }


    /**
     * Stores the fix as the last accepted one, stamping the current time and copying the
     * nearest-point indices that trackdistance left in gpx.
     */
    private void affectevars(GPX gpx, double lat, double lng) {
        lastlatitude = lat;
        lastlongitude = lng;
        lastpointtime = System.currentTimeMillis();

        previoustrack = gpx.memoi;
        previoussegment = gpx.memoj;
        previouspoint = gpx.memok;
    }

    /**
     * Returns true only on the switch from near to far while following; every other path returns
     * false, including a null gpx, no track or a failed distance computation.
     */
    public boolean update(GPX gpx, double lat, double lng) {
        if (gpx==null) return false;
        if (!gpx.hastrack()) return false;
        if (!gpx.trackdistance(lat,lng)) return false;

        long time = System.currentTimeMillis();

        // The first measured fix only seeds the state and never reports.
        if (!init) {
            init = true;
            lastpointtime = time;
            if (gpx.disttrack< 40f) {
                encours = true;
                loin = false;
                nbpointspassed = 1;
                affectevars(gpx,lat,lng);
                return false;
            }
            else {
                encours = false;
                loin = false;

                previouspoint = -1;
                previoussegment = -1;
                previoustrack = -1;
                nbpointspassed = 0;
                return false;
            }
        }
        if (gpx.disttrack<40f) {
            if (!encours) {
                encours = true;
                loin = false;
                nbpointspassed = 1;
                affectevars(gpx,lat,lng);
                return false;
            }
            else { //encours
                if (loin) {
                    encours = true;
                    loin = false;
                    nbpointspassed = 1;
                    affectevars(gpx,lat,lng);
                    return false;
                }
                else {
                    // Only the point index is compared. From point 50, a fix at 57 gives delta 7
                    // and is accepted with the count rising; one at 65 gives 15 and is ignored, so
                    // the stored point stays 50.
                    int delta = gpx.memok - previouspoint;
                    if (delta>0)  {
                        if (delta<=10) {
                            nbpointspassed++;
                            affectevars(gpx,lat,lng);
                            return false;
                        }
                        else {
                            //saut de plus de 10 points : le point est ignore
                            return false;
                        }
                    }
                    else { // delta <= 0
                        // Backward jumps of up to 10 points are accepted too, so walking the track
                        // in reverse still counts.
                        if (delta>=-10) {
                            nbpointspassed++;
                            affectevars(gpx,lat,lng);
                            return false;
                        }
                        else {
                            //saut de plus de 10 points : le point est ignore
                            return false;
                        }
                    }
                }
            }
        }
        else {
            if (encours) {
                if (!loin) {
                    loin = true;
                    nbpointspassed = 0;
                    affectevars(gpx,lat,lng);
                    return true;
                }
                else {
                    //distance trop loin mais on etait deja loin avant, inutile de reafficher
                    nbpointspassed = 0;
                    affectevars(gpx,lat,lng);
                    return false;
                }
            }
            else {
                //distance trop loin mais on etait deja loin avant
                encours = false;
                loin = false;
                // The indices go back to -1 because no near fix is held while not following.
                previouspoint = -1;
                previoussegment = -1;
                previoustrack = -1;
                nbpointspassed = 0;
                return false;
            }
        }
    }
}
