/*
 * Holds one map tile's identity (a three-letter root, zoom, x and y) parsed from a name by
 * parsetuileszip. The public counters and flags are only set to zero or false here.
 */
package com.brirolio.maplib;

import org.json.JSONObject;

public class Tuile {
    String root;
    protected int zoom;
    protected int x;
    protected int y;


    public int level;
    public int nbre;
    public int bad;
    public boolean existfile;
    public JSONObject obj;


    public Tuile() {
        this.root = "";
        this.zoom = 0;
        this.x = 0;
        this.y = 0;
        this.level = 0;
        this.nbre = 0;
        this.bad = 0;
        this.existfile = false;

    }

    public void parsetuileszip(String zip) {
        // format GKO 18#125824#87647
        String origin = zip;
        int nb;
        // The dot search starts after the three-character prefix and drops everything from the dot
        // onward. A dot at the first position after the prefix is not treated as a suffix, because
        // the test is nb>0.
        nb = zip.substring(3).indexOf(".");
        if (nb>0)
            zip = zip.substring(3, nb+3);
        else
            zip = zip.substring(3);
        // For "GKO18#125824#87647.ext" this yields zoom 18, x 125824 and y 87647.
        nb = zip.indexOf("#");
        this.zoom = Integer.valueOf(zip.substring(0, nb));
        zip = zip.substring(nb + 1);
        nb = zip.indexOf("#");
        this.x = Integer.valueOf(zip.substring(0, nb));
        this.y = Integer.valueOf(zip.substring(nb + 1));
        // root is the three-character prefix, upper-cased, taken from the unmodified input.
        this.root = (origin.substring(0, 3)).toUpperCase();

    }

}
