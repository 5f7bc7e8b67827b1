/*
 * Keeps the last five positions of a dragged waypoint with their times to estimate drag speed. add
 * fills a five-slot window; v1 is the speed between the two newest points and, once the window is
 * full, v5 the speed across all five.
 */
package com.brirolio.maplib;

import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public class MarkerDrag {
	
	public Waypoint wpt;
	public double lat[],lon[];
	public long time[];
	public int nbre;
	public double dlat,v1,v5;
	public boolean buttonpressed,linefinished;
	public PolylineOptions rectline;
	public Polyline line;
	
	public MarkerDrag(Waypoint wpt)
	{
		this.wpt = wpt;
		lat = new double[5];
		lon = new double[5];
		time = new long[5];
		nbre = 0;
		// The visible latitude span scales speeds to map heights per millisecond; Carte.gmap must
		// exist here.
		dlat = Math.abs(Carte.gmap.getProjection().getVisibleRegion().latLngBounds.northeast.latitude - Carte.gmap.getProjection().getVisibleRegion().latLngBounds.southwest.latitude);
		buttonpressed = false;
		linefinished = false;
		rectline = null;
		line = null;
	}
	
	public void add(double lt, double ln)
	{
		int i;
		double dst;
		
		if (nbre < 5)
		{
			lat[nbre] = lt;
			lon[nbre] = ln;
			time[nbre] = System.currentTimeMillis();
			nbre++;
			if (nbre > 1)
			{
				dst = Math.sqrt(Math.pow(lat[nbre-1] - lat[nbre-2],2) + Math.pow(lon[nbre-1] - lon[nbre-2],2));
				v1 = dst / (time[nbre-1] - time[nbre-2]) / dlat;
			}
			return;
		}
	
		// Once full, the oldest point drops out and the rest shift down one slot.
		for (i = 0; i < 4; i++)
		{
			lat[i] = lat[i+1];
			lon[i] = lon[i+1];
			time[i] = time[i+1];
		}
		
		lat[4] = lt;
		lon[4] = ln;
		time[4] = System.currentTimeMillis();
		dst = Math.sqrt(Math.pow(lat[4] - lat[3],2) + Math.pow(lon[4] - lon[3],2));
		v1 = dst / (time[4] - time[3]) / dlat;
		
		dst = Math.sqrt(Math.pow(lat[4] - lat[0],2) + Math.pow(lon[4] - lon[0],2));
		v5 = dst / (time[4] - time[0]) / dlat;
	}
}
