/*
 * Holds one hike's GPX file and parser, and fills its starting waypoint from the file header
 * through loadbase.
 */
package com.brirolio.maplib;

import android.app.Activity;

import com.brirolio.misclib.Misc;

import java.io.File;

public class Rando {
	public Waypoint depart;
	public File file;
	public double distance;
	public String markerid;
	public GPX gpx;
	/**
	 * Static, so it is shared by all instances, and each new Rando replaces it.
	 */
	protected static Activity activity;
		
	
	public Rando(Activity act)
	{
		activity=act;
		file=null;
		gpx=null;
		depart=null;
		distance=0.0d;
	}
	

	/**
	 * gpx and file must be set first. A file that reads as null leaves depart unchanged.
	 */
	public void loadbase(boolean approx) {
	   	gpx.filename=file.getName();
		String k=Misc.lirefichierexterne(file);
	   	if (k==null) return;
	   	depart=gpx.loadheader(k,approx);
	}
		
	
}
