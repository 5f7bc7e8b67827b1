/*
 * Drives a Google Maps fragment through shared static state: it picks the base map or a tile
 * overlay from mode_carte, draws and clears the GPX trace polylines and markers, and builds tile
 * URLs and cache file names. Three tile providers feed the overlays: remote or cached tiles,
 * status tiles, and tiles cut from local images. A cache walk steps through the mapx, mapy and
 * mapz arrays in parallel. loadcache centres the camera on the tile at tilecpt, and savecache
 * stores a snapshot of it under a name the providers read back. Every member is static, so one map
 * is live at a time, and createMapFragment must run before initmap or any drawing call.
 */
package com.brirolio.maplib;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.ParamRunnable;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds no per-instance data; the constructor only resets the static fields that every caller
 * shares.
 */
public class Carte {
	protected static Activity activity;
	public static View view;
	public static CameraPosition campos;
	public static ScaleBar scalebar;
	protected static Polyline[] mapdir;
	protected static Polyline[] mapdirback;
	protected static Polyline selectedpolyline;
	public static Marker[] mapmarker;
	public static Marker[] mapmarkerback;
	public static Marker[] mapmarkertrace;
	public static GoogleMap gmap;
	public static MapFragment mapFragment;
	public static TileOverlay tileOverlay;
	public static TileOverlay tileOverlay2;
	/**
	 * Tile columns of the cache walk, indexed together with mapy and mapz; tilecpt is the position
	 * in all three.
	 */
	public static int[] mapx;
	protected static int[] mapy;
	protected static int[] mapz;
	private static int[] zooms;
	private static int[] xs;
	private static int[] ys;
	public static String[] mapOverlay;
	public static GPX gpx;
	private static GPX gpxbackground;
	/**
	 * Index of the next tile to cache, or -1 when no cache walk is running; percentcache and
	 * loadcache both treat a negative value as idle.
	 */
	public static int tilecpt;
	public static boolean drawmarkers;
	public static boolean compasson;
	public static boolean gothere;
	public static int mode_carte;
	public static float zoom;
	public static float zoommax;
	public static boolean zoomon;
	public static boolean noconnexion;
	public static boolean overlay2;
	public static boolean withfiltre;
	public static String ignkey;
	public static double lat;
	public static double lng;
	/**
	 * Mode code stored by gotopoint, e.g. 2 from restorepoint and 4 from loadcache, so code
	 * reacting to the camera move can tell why it moved.
	 */
	public static int initmap;
	/**
	 * Images for the special mode, parallel to zooms, xs and ys; loadspecialmode fills them once,
	 * and non-null means they are already loaded.
	 */
	private static Bitmap[] picts;

	public static final int MODE_NORMAL=0;
	public static final int MODE_TERRAIN=1;
	public static final int MODE_SATELLITE=2;
	public static final int MODE_OSM=3;
	public static final int MODE_OCM=4;
	public static final int MODE_OTM=5;
	public static final int MODE_IGN=6;
	public static final int MODE_SPECIAL=10;
	
	public static String[] fondcarte={
		"Aucun",
		"Google",
		"Google terrain",
		"Satellite",
		"OpenStreetMap",
	  	"OpenCycleMap",
	  	"OpenTopoMap",
};

	public static void setgpx(GPX current) {
		gpx=current;
	}
    
	public static void setgpxbackground(GPX background) {
		gpxbackground=background;
	}
	
	public static GPX getgpxbackground() {
		return gpxbackground;
	}
	
	/**
	 * Resets most of the shared handles and flags so a new activity starts with no map, trace or
	 * overlay; view, mapy and mapz keep their old values.
	 */
	public Carte(Activity activ) {
		activity=activ;
		scalebar=null;
		campos=null;
		mapdir=null;
		mapdirback=null;
		selectedpolyline=null;
    	mapmarker=null;
    	mapmarkerback=null;
    	mapmarkertrace=null;
    	gmap=null;
    	mapFragment=null;
    	tileOverlay=null;
    	tileOverlay2=null;
    	mapx=null;
    	gpx=null;
    	gpxbackground=null;
    	tilecpt=-1;
    	mode_carte=MODE_NORMAL;
    	zoomon=true;
    	noconnexion=false;
    	overlay2=false;
    	withfiltre=false;
    	lat=0;
    	lng=0;
    	picts=null;
	}

	public static void freemap() {
		if (mapFragment!=null) {
			removebacktrace();
			freetrace(true);
			removeOverlay();
			// Polylines, markers and overlays are removed before the fragment, while they still
			// belong to a live map.
			activity.getFragmentManager().beginTransaction().remove(mapFragment).commit();
			mapFragment=null;
			scalebar=null;
		}
	}
	
	public static boolean ismaploaded() {
		return (mapFragment!=null);
	}
	
	/**
	 * Markers that carry a tag are redrawn through gpx.drawwithzoom because their look depends on
	 * the current zoom.
	 */
	public static void redrawscale() {
		if (scalebar!=null) scalebar.invalidate();
		if (mapmarker!=null) {
			for (int i=0;i<Carte.mapmarker.length;i++) {
				if ((mapmarker[i]!=null) && (mapmarker[i].getTag()!=null)) gpx.drawwithzoom(mapmarker[i],null);
			}
		}
	}
	
	public static void initmap(int idc,int idscale) {
		if (view==null) return;
		TextView tvc = (TextView) view.findViewById(idc);
		// The scale bar is created only once and fills the given FrameLayout; passing -1 as
		// idscale skips it.
		if ((scalebar==null) && (idscale!=-1)) {
			FrameLayout mainLayout = (FrameLayout) view.findViewById(idscale);
			mainLayout.removeAllViews();
			FrameLayout.LayoutParams prm = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			scalebar=new ScaleBar(activity, gmap);
			scalebar.setLayoutParams(prm);				
			mainLayout.addView(scalebar);
		}
		// Sets the attribution text for the third-party tile sources and clears it for the Google
		// map types.
		switch (mode_carte) {
		case MODE_OSM: tvc.setText("Data carto. OpenStreetMap"); break;
		case MODE_OCM: tvc.setText("Data carto. OpenCycleMap"); break;
		case MODE_OTM: tvc.setText("Data carto. OpenTopoMap"); break;
		case MODE_IGN: tvc.setText("Data carto. IGN"); break;
		default: tvc.setText(""); break;
		}
		// In every branch the overlays are removed before the map type changes and then added
		// again, so addOverlay can choose providers for the new mode.
		switch (mode_carte) {
		 case MODE_TERRAIN:
			 removeOverlay();
			 gmap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			 addOverlay();
			 break;
		 case MODE_SATELLITE:
			 removeOverlay();
			 gmap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			 addOverlay();
			 break;
		 case MODE_OSM: case MODE_OCM: case MODE_OTM: case MODE_IGN:
			 removeOverlay();
			 gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			 addOverlay();
			 break;
		 default:
			 removeOverlay();
			 gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			 addOverlay();
		}
		// For the tile modes, the base map's points of interest and roads are hidden so they do
		// not show through the overlay; the other modes turn them back on.
		switch (mode_carte) {
		    case MODE_OSM: case MODE_OCM: case MODE_OTM: case MODE_IGN:
		    	gmap.setMapStyle(new MapStyleOptions("[{\"featureType\":\"poi\",\"stylers\":[{\"visibility\":\"off\"}]},{\"featureType\":\"road\",\"stylers\":[{\"visibility\":\"off\"}]}]"));
		    	break;
		    default:
		    	gmap.setMapStyle(new MapStyleOptions("[{\"featureType\":\"poi\",\"stylers\":[{\"visibility\":\"on\"}]},{\"featureType\":\"road\",\"stylers\":[{\"visibility\":\"on\"}]}]"));
		}
		gmap.getUiSettings().setZoomControlsEnabled(zoomon);
    	gmap.getUiSettings().setMapToolbarEnabled(false);
    	gmap.setContentDescription ("BrilaBex");
	}
	
	/**
	 * Switches to images held on the device: the base map is turned off (MAP_TYPE_NONE) and
	 * tileProviderSpecial cuts tiles from the listed files.
	 */
	public static void setspecialmode(String[] path) {
		mode_carte=Carte.MODE_SPECIAL;
		removeOverlay();
		gmap.setMapType(GoogleMap.MAP_TYPE_NONE);
		addOverlay();
		mapOverlay=path;
		loadspecialmode();
	}
	
	/**
	 * Each file name carries its zoom and tile origin. For example "abc12#10#20.png" becomes
	 * "12#10#20", giving zoom 12, x 10 and y 20.
	 */
	private static void loadspecialmode() {
		if (picts!=null) return;
		picts=new Bitmap[mapOverlay.length];
		zooms=new int[mapOverlay.length];
		xs=new int[mapOverlay.length];
		ys=new int[mapOverlay.length];
		for (int i=0; i<mapOverlay.length; i++) {
			String name=mapOverlay[i].substring(0,mapOverlay[i].indexOf("."));
			name=name.substring(3); // drop the 3-char prefix
			String[] w=name.split("#");
			zooms[i]=Misc.strtoint(w[0]);
			xs[i]=Misc.strtoint(w[1]);
			ys[i]=Misc.strtoint(w[2]);
			picts[i]=Misc.loadbitmap(Misc.givefile(mapOverlay[i]));
		}

	}

	/**
	 * Restricted mode keeps the camera inside the current GPX bounds and sets the zoom range from
	 * the tiles cached under /tiles. With no cached tiles, or tiles at a single zoom level, the
	 * range is optizoom to 19 and tiles still come from the network. Otherwise noconnexion is set,
	 * and the overlay reads only local files.
	 */
	public static void restrictedmode(boolean restricted) {
		zoommax=25;
		if (gmap==null) return;
	    if (restricted) {
		    int minzoom=25;
	    	LatLngBounds bounds=new LatLngBounds(gpx.optim.getminlatlng(),gpx.optim.getmaxlatlng());
	    	gmap.setLatLngBoundsForCameraTarget(bounds);
	    	// The tile cache is cleared so tiles drawn for an earlier area are fetched again.
	    	if ((mode_carte==MODE_OCM)||(mode_carte==MODE_OSM)||(mode_carte==MODE_OTM)||(mode_carte==MODE_SATELLITE)) 
	    		tileOverlay.clearTileCache(); // new map to discover
			File[] files=Misc.givedir("/tiles").listFiles();
			if ((files==null) || (files.length<=0)) {
				minzoom=(int) gpx.optim.optizoom;
			    zoommax=19;
				noconnexion=false;
			}
	    	else {
	    		// Starting at zoommax 6 and minzoom 25 means any cached level replaces them; the
	    		// largest zoom found is never below 6.
	    		zoommax=6;
				for (int i=0; i<files.length; i++) {
					if (files[i].isFile()) {
						String name=files[i].getName();
						if (name.endsWith(".png")) {
							int num=name.indexOf("#");
							if (num<0) continue;
							// Cached names read "tile" plus one source letter, then zoom#x#y, so
							// the zoom runs from index 5 to the first '#'. For example
							// "tiles14#8300#5600.png" gives 14.
							if (Integer.valueOf(name.substring(5,num))>zoommax) zoommax=Integer.valueOf(name.substring(5,num));
							if (Integer.valueOf(name.substring(5,num))<minzoom) minzoom=Integer.valueOf(name.substring(5,num));
						}
					}
				}
				if (minzoom==zoommax) {
					minzoom=(int) gpx.optim.optizoom;
				    zoommax=19;
					noconnexion=false;
				}
				else {
					noconnexion=true;
				}
	    	}
			// Zoom limits are applied only when the lower bound is below 18; otherwise the earlier
			// preferences stay.
			if (minzoom<18) {
				gmap.setMaxZoomPreference(zoommax);
				gmap.setMinZoomPreference(minzoom);
			}	
	    }
		else {
			// Null bounds lift the camera restriction.
			gmap.setLatLngBoundsForCameraTarget(null);
			if (tileOverlay!=null) tileOverlay.clearTileCache(); // new map enabled
			noconnexion=false;
		}

	}
	
	
	/**
	 * Reuses a MapFragment already in the container res; otherwise it creates one and puts it in
	 * that container.
	 */
	public static void createMapFragment(int res) {
	    FragmentManager fm = activity.getFragmentManager();
	    mapFragment = (MapFragment) fm.findFragmentById(res);
		// create if not found
		if(mapFragment == null) {
		   mapFragment = MapFragment.newInstance();
		   fm.beginTransaction().replace(res, mapFragment).commit();
		}
	}

	/**
	 * When polyline is false, only the trace markers (mapmarkertrace) are removed, and the route
	 * lines and waypoint markers stay.
	 */
	public static void freetrace(boolean polyline) {
		if (polyline) { 
			if (mapdir!=null) {
				for (int i=0;i<Carte.mapdir.length;i++) if (mapdir[i]!=null) mapdir[i].remove();
				mapdir=null;
			}
			if (mapmarker!=null) {
				for (int i=0;i<Carte.mapmarker.length;i++) if (mapmarker[i]!=null)mapmarker[i].remove();
				mapmarker=null;			
			}
		}
		if (mapmarkertrace!=null) {
			for (int i=0;i<Carte.mapmarkertrace.length;i++) if (mapmarkertrace[i]!=null) mapmarkertrace[i].remove();
			mapmarkertrace=null;	
		}
	}

	/**
	 * Gives the index of the polyline in mapdir, e.g. for a tapped line, or -1 when it is absent
	 * or no trace is drawn.
	 */
	public static int findpolyline(Polyline polyline ) {
		if (mapdir==null) return -1;
		for (int i=0;i<mapdir.length;i++) {
			if ((mapdir[i]!=null) && (mapdir[i].equals(polyline))) return i;
		}
		return -1;
	}

	/**
	 * A full reset clears and redraws the polylines as well, using the current filter setting;
	 * otherwise only the trace markers are cleared before the markers are drawn again.
	 */
	public static void resettrace(boolean fulltrace) {
		Carte.freetrace(fulltrace);
    	if (fulltrace) gpx.drawtraces(true, withfiltre);
    	if (drawmarkers) gpx.drawmarkers();
	}

	/**
	 * The background track is drawn as lines only, in opaque green (0xFF008000).
	 */
	public static void displaybacktrace() {
		if (gpxbackground!=null) gpxbackground.drawtracesonly(0xFF008000, false);
	}

	public static void removebacktrace() {
		if (mapdirback!=null) {
			for (int i=0;i<Carte.mapdirback.length;i++) if (mapdirback[i]!=null) mapdirback[i].remove();
			mapdirback=null;
		}
		if (mapmarkerback!=null) {
			for (int i=0;i<Carte.mapmarkerback.length;i++) if (mapmarkerback[i]!=null) mapmarkerback[i].remove();
			mapmarkerback=null;
		}
		
	}

	public static boolean hasbacktrace() {
		return (mapdirback!=null);
	}

	public static void resetgametrace() {
   		freetrace(true);
		gpx.drawpoigame();
	}

	/**
	 * Saves the last camera position recorded in campos so restorepoint can return to it; nothing
	 * is saved if no position has been seen yet.
	 */
	public static void memopoint() {
		if (campos==null) return;
		lat=campos.target.latitude;
		lng=campos.target.longitude;
		zoom=campos.zoom;
	}
	
	/**
	 * Jumps without animation, then redraws the full trace; it does nothing while the GPX has no
	 * file name.
	 */
	public static void restorepoint() {
		if (gpx.filename==null) return;
		gotopoint(lat, lng, zoom, 0, 2);					
		resettrace(true);
	}
	
	/**
	 * A non-zero delay animates the move over that many milliseconds; zero moves the camera at
	 * once.
	 */
	public static void gotopoint(double lat,double lng,float zoom,int delay,int mode) {
		CameraUpdate cu=CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom);
		if (delay!=0) gmap.animateCamera(cu, delay, null);
		else gmap.moveCamera(cu);
		initmap=mode;
	}
	
	public static void closecache() {
		tilecpt=-1;
		mapx=null;
	}

	/**
	 * Integer percentage of the walk done; for example, 30 of 120 tiles gives 25. It returns -1
	 * when idle.
	 */
	public static int percentcache() {
		if (tilecpt<0) return -1;
		return (tilecpt*100)/(mapx.length);
	}

	/**
	 * Turns the current tile index into its geographic centre with the Web Mercator tile formulas,
	 * then flies there at the tile's own zoom.
	 */
	public static boolean loadcache() {
		if (tilecpt<0) return false;
		// At zoom 1, n is 2: tile x=1 spans longitudes 0 to 180 (centre 90), and tile y=0 spans
		// latitudes about 85.05 down to 0.
		double n = Math.pow(2, mapz[tilecpt]);
	    double x0 = (double) mapx[tilecpt] / n * 360.0 - 180.0;
	    double x2 = (double) (mapx[tilecpt]+1) / n * 360.0 - 180.0;
	    double y0 = Math.atan(Math.sinh(Math.PI * (1.0 - (double) (mapy[tilecpt]*2) / n))) * (180.0 / Math.PI);
	    double y2 = Math.atan(Math.sinh(Math.PI * (1.0 - (double) ((mapy[tilecpt]+1)*2) / n))) * (180.0 / Math.PI);
	    gotopoint((y0+y2)/2.0, (x0+x2)/2.0, mapz[tilecpt], 1000, 4);
	    return true;
	}
	
	/**
	 * Cuts an n by n square from the centre of the snapshot, scales it by Misc.givesize(1), writes
	 * it as PNG under /tiles, then advances tilecpt to the next tile.
	 */
	public static void savecache(Bitmap snap){
		int n=Misc.givesize(256);
		int h=snap.getHeight();
		int w=snap.getWidth();
		int[] pixels = new int[ n * n];
		int startx=(w-n)/2;
		int starty=(h-n)/2;
		snap.getPixels(pixels, 0,n,startx,starty,n,n);
		Bitmap b = Bitmap.createBitmap(n, n, snap.getConfig());
		b.setPixels(pixels, 0, n, 0, 0,n,n);
		Matrix matrix = new Matrix();
		float scaleWidth = Misc.givesize(1);
		float scaleHeight = Misc.givesize(1);
		matrix.postScale(scaleWidth, scaleHeight);
		b= Bitmap.createBitmap(b, 0, 0, n, n, matrix, false);
		try {
		    File path = Misc.givedir("/tiles");
		    path.mkdirs();
		    // The name holds x, y and zoom of the tile being walked, so it must be built before
		    // tilecpt is incremented; tilefile gives it the form that the tile readers look for.
		    File file = Misc.givefile(tilefile(true, mode_carte, mapz[tilecpt], mapx[tilecpt], mapy[tilecpt]));
			FileOutputStream fos = new FileOutputStream(file);
			b.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.flush();
			fos.close();
		}catch (Throwable e) {
			e.printStackTrace();
		}
	    // The index advances even when the write fails, so a bad tile does not stall the walk.
	    tilecpt++;		
	}

	
    /**
     * Only adds what is missing: a null tileOverlay gets the special or URL provider for its mode,
     * and a null tileOverlay2 gets the status provider when overlay2 is set.
     */
    public static void addOverlay() {
    	// Special mode returns early, so the status overlay is never added in it.
    	if ((tileOverlay==null) && (mode_carte==MODE_SPECIAL)) {
            tileOverlay = gmap.addTileOverlay(new TileOverlayOptions()
            	    .tileProvider(tileProviderSpecial));
            return;
    	}
    	else if ((tileOverlay==null) && 
    			((mode_carte==MODE_OCM) || (mode_carte==MODE_OSM) || (mode_carte==MODE_OTM) ||
    			 (mode_carte==MODE_SATELLITE) || (mode_carte==MODE_IGN))) {
            tileOverlay = gmap.addTileOverlay(new TileOverlayOptions()
            	    .tileProvider(tileProvider));
    	}
    	// The three status images are copied from the assets first, because tileProvider2 serves
    	// them by file URL.
    	if ((tileOverlay2==null) && (overlay2)) {
            Misc.copyfromasset("tilea.png",Misc.givefile("tilea.png"));
            Misc.copyfromasset("tileb.png",Misc.givefile("tileb.png"));
            Misc.copyfromasset("tilec.png",Misc.givefile("tilec.png"));
    		tileOverlay2 = gmap.addTileOverlay(new TileOverlayOptions()
        		    .tileProvider(tileProvider2));
    		// Z-index 1 draws the status tiles above the base tile overlay.
    		tileOverlay2.setZIndex(1);
    	}
    }
    
    public static void removeOverlay() {
    	if (tileOverlay!=null) tileOverlay.remove();
    	if (tileOverlay2!=null) tileOverlay2.remove();
    	tileOverlay=null;
    	tileOverlay2=null;
    }
	
	  /**
	   * Builds the remote tile URL for a source and returns null for modes without one, such as
	   * MODE_SPECIAL. For example, OSM at zoom 14, x 8300, y 5600 gives ".../14/8300/5600.png".
	   */
	  public static String tilelink(int type,int zoom, int x,int y) {
	        String link;
	        switch (type) {
	           case MODE_OSM: 
	        	   link="https://tile.openstreetmap.org";
	               link+=String.format("/%d/%d/%d", zoom, x, y)+".png";
	               break;
	           case MODE_OCM:
		        	   link="https://tile.thunderforest.com/cycle";
		        	   link+=String.format("/%d/%d/%d", zoom, x, y)+".png?apikey=YOUR_THUNDERFOREST_API_KEY";
		        	   break;
	           case MODE_OTM:
	        	   link="https://a.tile.opentopomap.org";
	        	   link+=String.format("/%d/%d/%d", zoom, x, y)+".png";
	        	   break;
	           case MODE_SATELLITE: case MODE_TERRAIN: case MODE_NORMAL:
	        	   link="https://mt0.google.com/vt/";
	        	   if (type==MODE_SATELLITE) link+="lyrs=y&";
	        	   else if (type==MODE_TERRAIN) link+="lyrs=p&";
	        	   else link+="lyrs=m&";
	    		   link+=String.format("x=%d&y=%d&z=%d", x,y,zoom);
	        	   break;
	           case MODE_IGN:
	        	   link="https://wxs.ign.fr/"+ignkey+"/geoportail/wmts?";
	        	   link+="SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=GEOGRAPHICALGRIDSYSTEMS.FRANCERASTER&TILEMATRIXSET=PM&";
	    		   link+=String.format("TILEMATRIX=%d&TILECOL=%d&TILEROW=%d&STYLE=normal&FORMAT=image/jpeg", zoom, x,y);
	        	   break;
	        	default:
	        	   link=null;
	       }
		   return link;
	    }
	
	  /**
	   * For example, OSM at zoom 14, x 8300, y 5600 gives "tilesosm/tiles14#8300#5600.png", or
	   * "tiles/tiles14#8300#5600.png" when noprefix is true, which is the form savecache writes.
	   * IGN tiles end in ".jpg".
	   */
	  public static String tilefile(boolean noprefix,int type,int zoom, int x,int y) {
		  String fname="";
		  String ext=".png";
		  String pref;
		  String extnoc;
		  String key;
		  switch (type) {
		   case MODE_OSM: pref="osm"; extnoc="s"; break;
		   case MODE_OCM: pref="ocm"; extnoc="c"; break;
		   case MODE_OTM: pref="otm"; extnoc="t"; break;
		   case MODE_SATELLITE: pref="gpm"; extnoc="p"; break;
		   case MODE_TERRAIN: pref="grm"; extnoc="r"; break;
		   case MODE_NORMAL: pref="gnm"; extnoc="n"; break;
		   case MODE_IGN: pref="ign"; extnoc="i"; break;
		  default: pref=""; extnoc="";
		  }
		  if (!noprefix) key=pref;
		  else key="";
		  if (type==MODE_IGN) ext=".jpg";
		  // Builds a relative path such as tiles + prefix + "/tile" + letter + "z#x#y.png"; when
		  // noprefix is true the prefix folder is left out, so every source shares one folder.
		  fname=key+"/tile"+extnoc+String.format("%d#%d#%d", zoom, x,y)+ext;
		  fname="tiles"+fname;
		  return fname;
	  }

	    /**
	     * Marks each tile by its state in Tuiles: tilea when it has no entry, tileb when bad is 0,
	     * and tilec otherwise.
	     */
	    public static TileProvider tileProvider2 = new UrlTileProvider(256, 256) {
	        @Override
	        public URL getTileUrl(int x, int y, int zoom) {
	        	File file;
	        	Tuile t=Tuiles.existjsontuiles(zoom,x,y);
	        	if (t==null) file=Misc.givefile("tilea.png");
	        	else if (t.bad==0) file=Misc.givefile("tileb.png");
	    		else file=Misc.givefile("tilec.png");
	        	// Returning null leaves that tile blank.
	        	if (!file.exists()) return null;
	        	try {
	        		return file.toURI().toURL();
	            } catch (MalformedURLException e) {
	            	throw new AssertionError(e);
	            }
	        }
	    };
    
    /**
     * In the OSM, OCM, OTM and IGN modes, it serves the local file if one is cached and otherwise
     * the remote URL. Every other mode gets the tilea image.
     */
    public static TileProvider tileProvider = new UrlTileProvider(256, 256) {
	@Override
	public URL getTileUrl(int x, int y, int zoom) {
        URL urltile=null;
		if ((mode_carte==MODE_OSM)||(mode_carte==MODE_OCM)||(mode_carte==MODE_OTM)||(mode_carte==MODE_IGN)) {
			String urlstring=Carte.tilelink(mode_carte,zoom, x, y);
			// noconnexion picks the shared folder without a source prefix, where the cached tiles
			// are kept.
			String tilename=Carte.tilefile(noconnexion,mode_carte,zoom, x, y);
			// tile not cached yet
			File file=Misc.givefileplus(tilename,true);
			if (!file.exists()) {
				// With overlay2 or IGN, a missing tile is queued for download into tilename, and
				// the finished command is freed in its callback. Non-IGN modes then return null
				// and show the saved file on a later request.
				if ((overlay2) || (mode_carte==MODE_IGN)) {
				    HTTPManager.newcommand(false,urlstring,tilename,"GET",null,true,0,new ParamRunnable(null){ public void run(){
					    if (param!=null) ((HTTPCommand)param).set_free();
				    }});
				    if (mode_carte!=MODE_IGN) return null;
				}
				try {
					urltile= new URL(urlstring);
				}
				catch (MalformedURLException e) {
					throw new AssertionError(e);
				}
				// Offline, a missing tile yields null instead of a network URL.
				if (noconnexion) urltile=null;
				return urltile;
			}
			try {
				urltile= file.toURI().toURL();
			} catch (MalformedURLException e) {
				throw new AssertionError(e);
			}
			return urltile;
   		}
		File file=Misc.givefile("tilea.png");
		if (!file.exists()) return null;
		try {
			return file.toURI().toURL();
		} catch (MalformedURLException e) {
			throw new AssertionError(e);
		}
	}
   };
   
   /**
    * Supplies tiles without any URL: from saved files when no overlay list is set, otherwise by
    * cropping the loaded images. It works from one zoom level below to one above each image's
    * zoom.
    */
   public static TileProvider tileProviderSpecial = new TileProvider() {       
	// Packs a crop of the image as a PNG Tile of the crop's size, or NO_TILE if the crop or the
	// compression fails.
	private Tile tilecropped(Bitmap b ,int x,int y, int tilex,int tiley) {
		  Bitmap bcrop=Bitmap.createBitmap(b,x,y,tilex,tiley);
		  if (bcrop==null) return NO_TILE;
		  ByteArrayOutputStream stream = new ByteArrayOutputStream();
		  if (bcrop.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
			  byte[] array = stream.toByteArray();			 
			  return new Tile(tilex,tiley, array);
		  }
		  else return NO_TILE;
    
	}

	   @Override
	   public Tile getTile(int x, int y, int zoom) {
		    if (mapOverlay==null) {
		    	String path="tiles/tile"+String.format("%d#%d#%d.png", zoom, x,y);
		    	byte[] array=Misc.lirefichierbinaire(Misc.givefile(path));
		    	if (array!=null) return new Tile(256,256, array);
		    	else return NO_TILE;
		    }
		    else {
		    	if (picts==null) return NO_TILE;
		    	int found=-1,i;
		    	boolean expandasked=false;
		    	boolean shrinkasked=false;
		    	// An exact zoom match is tried first. Failing that, the first image one level
		    	// above or below wins, checked image by image.
		    	for (i=0;i<zooms.length;i++) if (zoom==zooms[i]) {
		    		found=i;
		    		break;
		    	}
		    	if (found<0) {
		    		for (i=0;i<zooms.length;i++) if (zoom==zooms[i]-1) {
		    			found=i; 
		    			shrinkasked=true; 
		    			break;
		    		}
		    		else if (zoom==zooms[i]+1) {
		    			found=i; 
		    			expandasked=true; 
		    			break;
		    		}
		    	}
		    	if (found<0) return NO_TILE;
		    	// One level out, each map tile covers 2×2 image tiles, so the origin halves and a
		    	// 512-pixel square is cut. For example, xs 100 and x 51 give xp 1 and a crop at
		    	// 512.
		    	if (shrinkasked) {
		    		int xp=x-xs[found]/2;
		    		int yp=y-ys[found]/2;
		    		if ((xp<0) || (yp<0)) return NO_TILE;
		    		Bitmap pict=picts[found];
		    		if (pict==null) return NO_TILE;
		    		// The request is rejected when the crop would go past the image edge.
		    		if ((xp+1)*512>pict.getWidth()) return NO_TILE;
		    		if ((yp+1)*512>pict.getHeight()) return NO_TILE;
		    		return tilecropped(pict,xp*512,yp*512,512,512);
		    	}
		    	else if (expandasked) {
		    		// One level in, each map tile is a quarter of an image tile, so the origin
		    		// doubles and a 128-pixel square is cut.
		    		int xp=x-xs[found]*2;
		    		int yp=y-ys[found]*2;
		    		if ((xp<0) || (yp<0)) return NO_TILE;
		    		Bitmap pict=picts[found];
		    		if (pict==null) return NO_TILE;
		    		if ((xp+1)*128>pict.getWidth()) return NO_TILE;
		    		if ((yp+1)*128>pict.getHeight()) return NO_TILE;
		    		return tilecropped(pict,xp*128,yp*128,128,128);
		    	}
		    	else {
		    		// At the image's own zoom, the offset from its origin picks a 256-pixel
		    		// square. For example, xs 100 and x 102 crop from pixel 512.
		    		int xp=x-xs[found];
		    		int yp=y-ys[found];
		    		if ((xp<0) || (yp<0)) return NO_TILE;
		    		Bitmap pict=picts[found];
		    		if (pict==null) return NO_TILE;
		    		if ((xp+1)*256>pict.getWidth()) return NO_TILE;
		    		if ((yp+1)*256>pict.getHeight()) return NO_TILE;
		    		return tilecropped(pict,xp*256,yp*256,256,256);
		    	}
		    	
		    }

	   }       
	}; 

    
      
    /**
     * Draws the marker label onto a mutable copy of the mk-base.png asset, resized first unless
     * sizepix is -1. It returns null if the asset cannot be read.
     */
    private static Bitmap bmpmarker(String tag,int sizepix) {
    	Bitmap b;
    	AssetManager assetManager = activity.getAssets();
        InputStream istr;
        try {
            istr = assetManager.open("mk-base.png");
    		BitmapFactory.Options options = new BitmapFactory.Options();
    	    // The bitmap must be mutable, because the Canvas below draws into it.
    	    options.inMutable = true;
           b = BitmapFactory.decodeStream(istr,null,options);
           if (sizepix!=-1) b=Misc.resizebitmap(b, 50, sizepix);
        } catch (IOException e) {
     	   b=null;
        }
    	if (b==null) return null;
    	int w=b.getWidth();
    	int h=b.getHeight();
		if (tag!=null) {
			Canvas comboImage = new Canvas(b);
			Paint paint = new Paint();
			paint.setColor(0xFF000000);
			paint.setAntiAlias(true);
			paint.setTextSize(Misc.givesize(20));
			// One-character labels start at 36% of the width to stay centred, and longer ones at
			// 22%. Both sit at half the height.
			if (tag.length()<2) {
				comboImage.drawText(tag,w*36/100,h*50/100, paint);
			}
			else {
				comboImage.drawText(tag,w*22/100,h*50/100, paint);
			}
		}
    	return b;
    }
    
    /**
     * An iconcoef of -1 keeps the bitmap's size; otherwise it is scaled by 0.38 times iconcoef,
     * passed through Misc.givesize. The marker is left unchanged if no bitmap could be built.
     */
    public static void markeronmap(Marker marker, float iconcoef, String tag,int sizepix) {
    	Bitmap b=bmpmarker(tag,sizepix);
    	if (b==null) return;
		if (iconcoef==-1) {
		   marker.setIcon(BitmapDescriptorFactory.fromBitmap(b));
		}
		else {
	    	int w=b.getWidth();
			int h=b.getHeight();		
			float coef=0.38f*iconcoef;
		   marker.setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(b, Misc.givesize((int)(w*coef)),Misc.givesize((int)(h*coef)), false)));
		}
    }
    
	/**
	 * Gives the distance between the two waypoints in metres, from the first result of
	 * Location.distanceBetween.
	 */
	public static float distance(Waypoint p1,Waypoint p2) { 
		float[] d = new float[3];
		Location.distanceBetween(p1.latitude,p1.longitude,p2.latitude,p2.longitude,d); 
		return d[0];
   }
	
}
