/*
 * Builds the track points of one GPX track segment from a parsed element's children and picks up
 * its desc, color and thick values. optimise can then thin the points. Distance and climb totals
 * are kept by the setters at the end, which either add to the running value or replace it.
 */
package com.brirolio.maplib;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;

public class Segment {
	public Waypoint wpt[];
	public String desc;
	public String color;
	public  String thick;
	public  double distancetotale;
	public  double deniveleetotale;

	public Segment(Balise trkseg) {
		wpt=null;
		desc=null;
		color=null;

		if (trkseg==null) return;
		if (trkseg.balise==null) return;
		wpt=new Waypoint[trkseg.balise.length];
	
		int i=0;
		// When every child is a trkpt, this pass fills an array of exactly the right size and
		// returns below.
		while ((i<trkseg.balise.length) && (trkseg.balise[i].name!=null)) {
			if (trkseg.balise[i].name.equalsIgnoreCase("desc")) desc=trkseg.balise[i].content;
			if (trkseg.balise[i].name.equalsIgnoreCase("color")) color=trkseg.balise[i].content;
			if (trkseg.balise[i].name.equalsIgnoreCase("thick")) thick=trkseg.balise[i].content;
			if (!trkseg.balise[i].name.equalsIgnoreCase("trkpt")) break;
			wpt[i]=new Waypoint(trkseg.balise[i]);
			i++;
		} 
		if (i==trkseg.balise.length) return;
		
		// Otherwise the array is rebuilt from scratch and grows by one per trkpt. With no trkpt
		// child, wpt stays null.
		wpt=null;
		for (i=0;i<trkseg.balise.length;i++) {
			if (trkseg.balise[i].name==null) break; // end of waypoints and descriptions
			else {
				if (trkseg.balise[i].name.equalsIgnoreCase("desc")) desc=trkseg.balise[i].content;
				if (trkseg.balise[i].name.equalsIgnoreCase("color")) color=trkseg.balise[i].content;
				if (trkseg.balise[i].name.equalsIgnoreCase("thick")) thick=trkseg.balise[i].content;
				if (trkseg.balise[i].name.equalsIgnoreCase("trkpt")) {
					if (wpt==null) {
						wpt=new Waypoint[1];
					} else {
						Waypoint[] tmp=wpt;
						wpt=new Waypoint[wpt.length+1];
						for (int j=0;j<tmp.length;j++) wpt[j]=tmp[j];
					}
					wpt[wpt.length-1]=new Waypoint(trkseg.balise[i]);
				}
			}
		}
	}

	
	/* Removes track points that are too close or on a nearly straight line */
	public void optimise()
	{
		ArrayList<Waypoint> list = new ArrayList<Waypoint>();
		int i;
		// Short tracks are left as they are. Otherwise the first and last points are always kept.
		if (wpt.length<10) return;
		float[] data=new float[3];
		double lastlat=0.0;
		double lastlon=0.0;
		double la=wpt[0].latitude;
		double lo=wpt[0].longitude;
		list.add(wpt[0]);
		i=1;
		// la and lo are the last kept point. When lastok is non-zero, it is the index of a pending
		// point 8 to 100 m away that may still be skipped.
		int lastok=0;
		while (i<wpt.length-1) {
			if (!wpt[i].hascomment()) {
				double lat=wpt[i].latitude;
				double lon=wpt[i].longitude;
				Location.distanceBetween(la, lo, lat, lon,data);
				if (data[0]<8f) {i++; continue;} // to close are removed
				if (lastok==0) {
					if (data[0]<100f) {lastok=i;lastlat=lat;lastlon=lon;} // candidat for ignore
					else {list.add(wpt[i]);la=wpt[i].latitude;lo=wpt[i].longitude;} // keeped
				} else {
					double heading1=SphericalUtil.computeHeading(new LatLng(la, lo), new LatLng(lastlat, lastlon));
					double heading2=SphericalUtil.computeHeading(new LatLng(la, lo), new LatLng(lat, lon));
					// The expression folds the bearing difference into -180..180. Headings of 359
					// and 1 give (898 % 360) - 180 = -2, which is under 3 degrees, so the newer
					// point replaces the candidate.
					if ((Math.abs((heading1-heading2+540d)%360d-180d)<3d) && (data[0]<100f)) {lastlat=lat;lastlon=lon;lastok=i;} // still on a straight line
					else // not any quite line, we keep last
					{
						// Rewinding i to the candidate makes the loop resume right after it and
						// recheck the skipped points against the new anchor.
						if (lastok!=0) {list.add(wpt[lastok]);i=lastok;} else list.add(wpt[i]);
						la=wpt[i].latitude;lo=wpt[i].longitude;lastok=0;lastlat=0.0;lastlon=0.0;
					}
				}
			} else // for comment we keep last 
			{
				// A point with a comment first flushes any pending candidate and rewinds. The
				// commented point itself is added on a later pass, once no candidate is pending.
				if (lastok!=0) {list.add(wpt[lastok]);i=lastok;} else list.add(wpt[i]);
				la=wpt[i].latitude;lo=wpt[i].longitude;lastlat=0.0;lastlon=0.0;lastok=0;
			}
			i++;
		}
		if (lastok!=0) {list.add(wpt[lastok]);}
		list.add(wpt[wpt.length-1]);
		// The array is replaced only when at least one point was dropped.
		if (list.size()<wpt.length) 
		{
			wpt=new Waypoint[list.size()];
			for (i=0;i<list.size();i++) {
				wpt[i]=list.get(i);
			}
		}
	}
	  
	/**
	 * With add false the total is overwritten, and with add true the value accumulates from the
	 * default of 0.
	 */
	public void setdistance(double a, boolean add) {if (add) distancetotale+=a;else distancetotale=a;}
	public void setdenivelee(double a, boolean add) {if (add) deniveleetotale+=a;else deniveleetotale=a;}
	public double getdistance() { return distancetotale;}
	public double getdenivelee() { return deniveleetotale;}

}
