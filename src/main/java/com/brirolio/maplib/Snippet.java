/*
 * Builds the content view for a map marker's info window and keeps the marker, view, image view
 * and matched waypoint so that updateSnippet can refresh them later. In MODE_NORMAL it splits the
 * marker snippet into description, distance and duration, formats them, and picks an image from
 * the waypoint that gpx matches to the marker. In any other mode it finds the Rando whose marker
 * id matches and loads its GPX file once to cache the track distance. gpx must be set before a
 * MODE_NORMAL call, and rando is read only in the other mode.
 */
package com.brirolio.maplib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirolio.misclib.Misc;
import com.google.android.gms.maps.model.Marker;

public class Snippet {

    /**
     * Stays null until viewSnippet inflates it, and updateSnippet(true) returns false while it is
     * null.
     */
    public View view;

    protected Marker marker;
    protected String markerId;

    protected String desc;

    protected String dist;

    protected String duree;

    protected ImageView imageView;

    protected String img;

    protected Activity activity;

    /**
     * Searched only outside MODE_NORMAL, by matching each entry's markerid to the marker id.
     */
    public Rando[] rando;

    public GPX gpx;

    protected Waypoint wpt;

    public int mode;
    public final static int MODE_NORMAL=0;
    public final static int MODE_LOAD=1;

    public Snippet(Activity activity) {
        this.view = null;
        this.activity = activity;
        this.img = null;
        this.marker = null;
        this.rando = null;
        this.gpx=null;
        this.wpt = null;
        this.mode=MODE_NORMAL;
    }

    public View viewSnippet(Marker marker) {

        int nb;
        this.view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.snippet, null);
        this.marker = marker;
        this.markerId = marker.getId();
        TextView title = ((TextView) this.view.findViewById(R.id.textView1));
        title.setText(this.marker.getTitle());

        TextView content = ((TextView) this.view.findViewById(R.id.textView2));

        String snip = this.marker.getSnippet();
        if (mode==MODE_NORMAL) {
            // The snippet reads "desc#dist#duree": "Col#12345#3725" gives desc "Col", dist "12345"
            // and duree "3725". Without a '#', the whole text is the description.
            nb = snip.indexOf("#");
            if (nb >= 0) {
                this.desc = snip.substring(0, nb);
                snip = snip.substring(nb + 1);
                nb = snip.indexOf("#");
                this.dist = snip.substring(0, nb);
                snip = snip.substring(nb + 1);
                this.duree = snip;

            } else {
                this.desc = snip;
                this.dist = null;
                this.duree = null;

            }

            String s = this.desc;
            if (this.dist != null) {
                // The distance is in metres and is shown in km with three decimals, so 12345
                // becomes "12.345 km". String.format uses the default locale, so the decimal
                // separator can be a comma.
                s += "\nDistance : " + String.format("%.3f", Double.parseDouble(this.dist) / 1000.) + " km";
            }
            if (this.duree != null) {
                // The duration is in seconds. For 3725: 3725/3600=1, (3725/60)%60=2 and 3725%60=5,
                // which gives "01:02:05". Hours do not wrap, so 100 hours or more shows three
                // digits.
                long i = Long.parseLong(this.duree);
                s += "\nDurée : " + String.format("%02d", i / (60 * 60))
                        + ":" + String.format("%02d", (i / 60) % 60)
                        + ":" + String.format("%02d", i % 60);
            }

            content.setText(s);

            this.imageView = (ImageView) this.view.findViewById(R.id.img);

            // Kept in wpt so that updateSnippet(false) can reload the picture without looking it
            // up again.
            this.wpt = gpx.whichpoint(marker);
            if (this.wpt != null) {
                // A commented waypoint with a cmt shows its picture at the snippet dimensions, one
                // with a null cmt gets btn_ajouter, and any other case gets btn_options.
                if (this.wpt.hascomment()) {
                    if (this.wpt.cmt != null) {
                        wpt.displaypicture(this.imageView, -1,
                                activity.getResources().getDimensionPixelSize(R.dimen.snippet_img_width),
                                activity.getResources().getDimensionPixelSize(R.dimen.snippet_img_heigth));
                    } else {
                        this.imageView.setImageResource(R.drawable.btn_ajouter);
                    }
                } else {
                    this.imageView.setImageResource(R.drawable.btn_options);
                }
            }else{
                this.imageView.setImageResource(R.drawable.btn_options);
            }

        } else {
            if (this.rando != null) {
                // Stops at the first entry with a non-null depart whose markerid matches.
                for (nb = 0; nb < this.rando.length; nb++)
                    if ((this.rando[nb].depart != null) && (this.rando[nb].markerid.equals(marker.getId())))
                        break;
                // A distance of 0 means it has not been computed yet. It is loaded from the file
                // once and cached, and -1 marks a file with no track or segment so that it is not
                // read again.
                if (this.rando[nb].distance==0){
                    String s=Misc.lirefichierexterne(this.rando[nb].file);
                    this.rando[nb].gpx.GPXload(s);
                    if (this.rando[nb].gpx.trk!=null && this.rando[nb].gpx.trk[0].seg!=null)
                      this.rando[nb].distance=this.rando[nb].gpx.trk[0].seg[0].distancetotale;
                    else
                        this.rando[nb].distance=-1;
                }
                // Appended straight after the snippet text, with no separator.
                if (this.rando[nb].distance>0)
                snip += String.format("Distance : %.3f", this.rando[nb].distance / 1000.) + " km";
            }
            content.setText(snip);

            this.imageView = (ImageView) this.view.findViewById(R.id.img);
            this.imageView.setImageResource(R.drawable.btn_charger);

        }


        return this.view;
    }

    /**
     * With true, it re-shows the info window only when it is already open, which redraws it. With
     * false, it reloads the waypoint picture with zero sizes and returns true.
     */
    boolean updateSnippet(boolean forcerafficher) {
        if (forcerafficher) {
            if (this.view == null) return false;
            if (this.marker.isInfoWindowShown()) {
                this.marker.showInfoWindow();
                return true;
            } else {
                return false;
            }
        } else {
            if (this.wpt != null)
                wpt.displaypicture(this.imageView, -1, 0, 0);
            return true;
        }
    }

}
