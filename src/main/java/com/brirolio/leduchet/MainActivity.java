/*
 * Runs one Android screen that loads a walking route packaged as a zip, shows it on a Google map,
 * opens point views as the walker nears them and hosts an optional game drawn in a full-screen
 * frame. Start-up runs onCreate, suiteoncreate, checkGPS, initfragment, loadpreferences, then
 * runspecific. A route then flows through runloadedparcours, loadzipthread and loadgpxthread,
 * which parse off the UI thread and end in playgame. Screens change through changestatus, which
 * sets the status state, and changeinstance, which rebuilds the views under mainview and then the
 * bottom bar. Nearly all state sits in static fields shared by callbacks, runnables and helper
 * classes, and nested routes opened from points push onto a name stack that decrootgpx pops.
 */
package com.brirolio.leduchet;

import android.Manifest.permission;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brirolio.gamelib.Game;
import com.brirolio.maplib.Carte;
import com.brirolio.maplib.GPX;
import com.brirolio.maplib.Parcours;
import com.brirolio.maplib.Waypoint;
import com.brirolio.misclib.Alert;
import com.brirolio.misclib.Compass;
import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.ListAdapter;
import com.brirolio.misclib.Liste;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.MiscRect;
import com.brirolio.misclib.MiscView;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.Photo;
import com.brirolio.misclib.Popup;
import com.brirolio.misclib.Result;
import com.brirolio.misclib.ScreenAppear;
import com.brirolio.misclib.User;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.brilabex.walk.Common;
import com.brilabex.walk.Profil;
import com.brilabex.walk.Walk;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import static com.brirolio.misclib.Misc.givesize;
import static com.brirolio.misclib.Misc.height;
import static com.brirolio.misclib.Misc.statusbar;
import static com.brirolio.misclib.Misc.width;

/**
 * The activity is itself the listener for location, connection, permission and map callbacks, so
 * every callback method below reads and writes the same static state and no separate listener
 * objects exist.
 */
public class MainActivity extends AppCompatActivity
		implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
		EasyPermissions.PermissionCallbacks,
		OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, GoogleMap.OnCameraChangeListener,
		GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnMapClickListener,
		GoogleMap.OnPolylineClickListener {
	/**
	 * Location update interval in milliseconds; initfragment passes it to the fused location
	 * request along with the 500 ms fastest interval.
	 */
	private static final int LOCALISATION_INTERVAL = 1000;
	private static final int LOCALISATION_INTERVAL_MINI = 500;

	/**
	 * Root container that each screen builder clears and refills; clearcontainer keeps its first
	 * child and removes the rest.
	 */
	public static FrameLayout mainview;

	/**
	 * Built in buildGoogleApiClient, connected in suiteoncreate and onStart, and disconnected in
	 * onDestroy.
	 */
	public static GoogleApiClient mGoogleApiClient = null;
	/**
	 * Request code given to the Play services error dialog and matched again in onActivityResult.
	 */
	static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
	static final int REQUEST_PERMISSION_GPS = 1006;
	static final int REQUEST_PERMISSION_CAMERA = 1007;
	static final int REQUEST_PERMISSION_MICRO = 1008;
	static final int REQUEST_PERMISSION_PEDO = 1005;
	static final int REQUEST_PERMISSION_FILE = 1009;

	/**
	 * Floor of the eco dimming in updateUI, in the same units as brightnessori.
	 */
	private static final int LOWBRIGHT = 10;
	/**
	 * brightnessori is read once from the system setting in onCreate. brightnessinstant tracks the
	 * dimmed value and equals brightnessori at full brightness, which maxbright uses to decide
	 * whether a touch counts as an interaction.
	 */
	public static int brightnessinstant;
	public static int brightnessori;
	/**
	 * When false, initfragment runs Parcours.checkall and routes unlocked by code are added to the
	 * saved list; when true, the intro screen adds its slide-in animation.
	 */
	private static boolean generic;

	/**
	 * Latest position from the fused provider; mLastLocation holds the cached position read when
	 * the map becomes ready or finishes loading.
	 */
	public static Location mCurrentLocation;
	public static Location mLastLocation;

	/**
	 * Font files handed to Common.setfonts on every screen change that has content.
	 */
	private static final String[] FONTS = {"Comfortaa-Bold.ttf", "Comfortaa-Regular.ttf",  // f1,f2
			"Montserrat-Regular.otf", "Montserrat-Light.otf"};            // f3,f4

	private static GestureDetector gestureDetector; // Declare the GestureDetector

	public static Profil profil;
	public static Common common;
	/**
	 * instance is the screen last built by changeinstance, one of the INST_ values; oldinstance
	 * keeps the one before it.
	 */
	private static int instance, oldinstance; // état utilisateur

	public static Alert alert;
	public static Misc misc; 	private static Compass compass;
	public static Photo photo;  public static HTTPManager httpmanager;
	public static Popup popup; 	public static Result result;
	public static Walk walk;
	public static MainActivity activity;

	public static LocationRequest mLocationRequest;
	public static User user;
	public static Game game;
	public static Carte carte;
	public static GPX gpx;
	public static Parcours choosenparcours;
	public static Waypoint currentwpt;
	/**
	 * Rows of the point list, rebuilt from gpx.listpoi before INST_POIVIEW2 is shown; null means
	 * no point passed the filters.
	 */
	public static Liste[] liste;
	/**
	 * Current state, one of the STATE_ values, or 0 before loadpreferences runs; most callbacks
	 * branch on it.
	 */
	public static int status;
	/**
	 * Map mode used outside walk states; loadgpxthread stores it after setting up a walk state and
	 * restores it when a non-walk state loads.
	 */
	private static int memomodecarte;
	/**
	 * Point the walker reached or the user picked; updateUI compares new near points with it by
	 * reference, so the same point does not reopen its view.
	 */
	private static Waypoint nearwpt;
	/**
	 * False while a point reached in the background has not been shown yet; onResume then opens
	 * its view.
	 */
	private static boolean pointdejavu;
	private static boolean simplebottombar;
	/**
	 * Name of the gpx found in the zip last opened, shared between the background unzip thread and
	 * its UI-thread continuation.
	 */
	private static String namegpxinzip;
	private Parcours parcoursnouv;
	/**
	 * Screen states. Each point-view state records where back leads: POIWALK returns to the map,
	 * POIWALKFROMLIST to the list and POIWALKFROMRELIEF to the elevation profile.
	 */
	public final int STATE_EDIT = 3;
	public final int STATE_WALK = 4;
	public final int STATE_POI = 8;
	public final int STATE_POIRECORD = 9;
	public final int STATE_POIWALK = 10;
	public final int STATE_LISTPOIWALK = 12;
	public final int STATE_POIWALKFROMLIST = 13;
	public final int STATE_RELIEF = 15;
	public final int STATE_MENUWALK = 16;
	public final int STATE_POIWALKFROMRELIEF = 19;
	public static final int STATE_MENUNEW = 24;
	public static final int STATE_CREDITS = 25;

	/**
	 * Screen kinds built by changeinstance; several states share one, for example every point-view
	 * state uses INST_POIVIEW.
	 */
	public static final int INST_MAP = 1;
	public static final int INST_POIVIEW = 3;
	public static final int INST_POIVIEW2 = 5;
	public static final int INST_RELIEF = 7;
	public static final int INST_INTRO = 11;
	public static final int INST_MENUNEW = 12;
	public static final int Color_Beige = 0xffedebdf;

	/**
	 * DELAY_ACT is the pause after a map interaction before GPS following moves the camera again.
	 * DELAY_DIM is the idle time before eco dimming starts. lastusertouch is set on every touch,
	 * and lastuserinteract only on a touch at full brightness.
	 */
	private static final long DELAY_ACT = 10 * 1000;
	private static final long DELAY_DIM = 15 * 1000;
	private long oldupdatecompass = 0;
	private static long lastusertouch;
	private static long lastuserinteract;

	/**
	 * Depth of nested routes, where 0 is the root route. namegpx holds the base names of the open
	 * nested routes, one per level, with the top one last.
	 */
	private static int rootgpx=0;
	private static ArrayList<String> namegpx;

	/**
	 * playdone stops play from running twice when both the tap and the 3 s timer fire. appvisible
	 * is true between onResume and onPause or onStop and decides whether a reached point is shown
	 * at once.
	 */
	private static Handler playhandler;
	private static boolean playdone, appvisible;

	/**
	 * Name of the point whose view acts as the credits screen; the link icon appears only when
	 * gpx.existpoi finds it.
	 */
	private static String CREDITS = "#Credits";
	/**
	 * Built-in route settings: its access code, the zip base name, the zip copied from assets, the
	 * description saved with it and the creation date written to the preferences when the asset
	 * copy is used.
	 */
	private String begincode = "leduchet39";
	private String basename = "@Le Duchet_Accueil";
	private String zipinasset = "@Le Duchet_Accueil.zip";
	private String titre = "#Le Duchet#";
	private String datezip = "2021-02-01";
	/**
	 * Set by whichever of the 3 s timer and the server reply in runspecific comes first, so
	 * runspecificsuite runs once.
	 */
	private boolean suitespecificdone = false;
	private static Waypoint memonearwpt;

	/**
	 * Camera target that onMapReady falls back on when no location is known.
	 */
	private static final double LAT_CENTRE = 46.7, LNG_CENTRE = 2.5; // france
	private static final int TEXTINTROSIZE = 60;

	/**
	 * Fits the game frame to the screen at the game's normalised aspect ratio, trying full width
	 * first and full height if that overflows. On 1080x1920 with a 1000x1600 game the height is
	 * 1080*1600/1000 = 1728, centred with (1920-1728)/2 = 96 px above.
	 */
	private Runnable fullscreen = new Runnable() {
		public void run() {
			gpx.preparemarkers();
			Carte.resettrace(true);
			int newwidth = Misc.width;
			int newheight = newwidth * game.getnormheight() / game.getnormwidth();
			if (newheight > Misc.height) {
				newheight = Misc.height;
				newwidth = newheight * game.getnormwidth() / game.getnormheight();
			}
			int decalh = (Misc.height - newheight) / 2;
			// A centred top margin under givesize(25) is replaced by the whole spare height, so
			// the frame sits on the bottom edge. With a 1000x1750 game on 1080x1920 the height is
			// 1890 and the margin goes from 15 to 30, if 15 is under givesize(25).
			if (decalh < Misc.givesize(25)) { // economie de la bottombar
				decalh = Misc.height - newheight;
			}
			FrameLayout fl = MiscView.initv(new MiscRect((Misc.width - newwidth) / 2, decalh,
					newwidth, newheight));
			fl.setId(R.id.framerun);
			game.setrunview(fl);
			mainview.setBackgroundColor(0xff000000);
			mainview.addView(fl);
			// Without an initial sequence the map stays visible, placed exactly under the game
			// frame with its credits and scale hidden; with one, the map is removed from the
			// layout.
			if (!game.hasinitsequence()) {
				findViewById(R.id.credits).setVisibility(View.INVISIBLE);
				findViewById(R.id.scale).setVisibility(View.INVISIBLE);
				RelativeLayout relativelayout = (RelativeLayout) findViewById(R.id.relativemap);
				MiscView.placeview(relativelayout, new MiscRect((Misc.width - newwidth) / 2, decalh,
						newwidth, newheight));
			} else ((RelativeLayout) findViewById(R.id.relativemap)).setVisibility(View.GONE);
			((FrameLayout) findViewById(R.id.bottombar)).setVisibility(View.GONE);
		}
	};

	/**
	 * Run by the game when its full-screen view ends. With a first sequence it chains to the
	 * game's next route, ends a finished module at root, pops one nested level, or else returns to
	 * the map. Without one it returns to the map and steps back if the game is unfinished.
	 */
	private Runnable endfullscreen = new Runnable() {
		public void run() {
			if (game.hasfirstsequence()) {
				if (!game.aftergame.isEmpty())
					launchothergpx(game.aftergame);
				else if (Game.isfinished()) {
					if (rootgpx == 0) endmodule();
					else backarrow(false);
				} else removebackgroundgame();
			} else {
				removebackgroundgame();
				if (!Game.isfinished()) backarrow(true);
				// Restarts the eco dimming countdown in updateUI from now.
				lastusertouch = System.currentTimeMillis();
			}
		}
	};

	private ParamRunnable launch360 = new ParamRunnable(null) {
		public void run() {
		}
	};

	/**
	 * The game runs these to obtain permissions: checkpedo for activity recognition and
	 * checkcamera for camera, microphone and storage, each ending in a Game callback once granted.
	 */
	private Runnable checkpedo = new Runnable() {
		@Override
		public void run() {
			checkPedo();
		}
	};
	private Runnable checkcamera = new Runnable() {
		@Override
		public void run() {
			checkCamera();
		}
	};
	private Runnable launchvuforia = new Runnable() {
		@Override
		public void run() {
		}
	};

	/**
	 * Downloads the newer zip of the built-in route behind a progress dialog, then goes on to
	 * runspecificsuite whether or not the file arrived.
	 */
	private void reloadcode() {
		Misc.openprogressdialogbar(Misc.activity.getResources().getString(R.string.txt_main5));
		HTTPManager.newcommand(false, parcoursnouv.link, parcoursnouv.name + ".zip", "GET", null, false, parcoursnouv.size, new ParamRunnable(null) {
			public void run() {
				// The ParamRunnable param carries the finished HTTPCommand, which is released
				// before the UI work.
				if (param != null) ((HTTPCommand) param).set_free();
				Misc.activity.runOnUiThread(new Runnable() {
					public void run() {
						Misc.closeprogressdialog();
						File file = Misc.givefile(parcoursnouv.name + ".zip");
						// Only a zip that reached the disk gets its description and preferences
						// saved; runspecificsuite then looks for the file again.
						if (file.exists()) {
							parcoursnouv.desc = titre;
							parcoursnouv.savepref(Misc.activity, 0);
						}
						runspecificsuite();
					}
				});
			}
		});

	}

	/**
	 * Picks the first route in this order: the saved route if its code matches begincode and its
	 * zip exists, else the asset zip registered under the built-in names, else a server lookup by
	 * code that quits the app on failure. Each path ends in runloadedparcours with unzip and tile
	 * update turned on.
	 */
	private void runspecificsuite() {
		suitespecificdone = true;
		choosenparcours = new Parcours();
		choosenparcours.loadpref(Misc.activity, 0);
		// equalsIgnoreCase lets a code saved in another letter case still count as the built-in
		// route.
		if (choosenparcours.code.equalsIgnoreCase(begincode) && Misc.givefile(choosenparcours.name + ".zip").exists()) {
			runloadedparcours(null, true, true, -1);
		} else if (!zipinasset.isEmpty()) {
			Misc.copyfromasset(zipinasset, Misc.givefile(zipinasset));
			choosenparcours = new Parcours();
			choosenparcours.code = begincode;
			choosenparcours.name = basename;
			// The date string is parsed with format selector 2 of Misc.strtodate; runspecific
			// later compares this saved date with the server's.
			choosenparcours.creation = Misc.strtodate(datezip, 2);
			choosenparcours.desc = titre;
			choosenparcours.savepref(Misc.activity, 0);
			runloadedparcours(null, true, true, -1);
		} else {
			Parcours.checkcodeuser(begincode, 0, false,
					new ParamRunnable(null) {
						public void run() {
							choosenparcours = (Parcours) this.param;
							runloadedparcours(null, true, true, -1);
						}
					},
					new ParamRunnable(null) {
						public void run() {
							Misc.activity.finish();
							System.exit(0);
						}
					},
					Misc.activity.getResources().getString(R.string.txt_main5),
					Misc.activity.getResources().getString(R.string.txt_avis3),
					Misc.activity.getResources().getString(R.string.txt_avis2),  // abandon
					Misc.activity.getResources().getString(R.string.txt_avis2));
		}
	}

	/**
	 * Checks the saved built-in route against the server. The server reply and a 3 s timer race;
	 * whichever comes first sets suitespecificdone, so a slow or missing reply still lets the
	 * saved route start.
	 */
	private void runspecific() {
		// Sets GPX.POI_ZOOM to 10 before any route loads.
		GPX.POI_ZOOM = 10;
		Misc.testnewversiononplaystore(httpmanager, "Le Duchet");
		choosenparcours = new Parcours();
		choosenparcours.loadpref(Misc.activity, 0);
		if (choosenparcours.code.equalsIgnoreCase(begincode)) {
			playhandler = new Handler();
			playhandler.postDelayed(new Runnable() {
				public void run() {
					if (suitespecificdone) return;
					else runspecificsuite();
				}
			}, 3000);
			Parcours.askcodeuser(begincode, new ParamRunnable(null) {
				public void run() {
					if (suitespecificdone) return;
					suitespecificdone = true;
					JSONObject json = (JSONObject) param;
					// A null reply means no server data, so the saved route is used as it is.
					if (json == null) runspecificsuite();
					else {
						parcoursnouv = new Parcours(json);
						// The saved route is kept unless it changed: sizes differ while the saved
						// size is nonzero, or the server date is later. A saved size of 0 skips
						// the size test so only the date counts; saved size 5 against server size
						// 6 forces a reload.
						if ((choosenparcours.size == 0 || parcoursnouv.size == choosenparcours.size) && !parcoursnouv.creation.after(choosenparcours.creation))
							runspecificsuite();
						else {
							choosenparcours.delete();
							reloadcode();
						}
					}
				}
			});
		} else runspecificsuite();
	}

	/**
	 * Sets up metrics, helpers and the compass, then stops early if storage is short. The Play
	 * services check only shows an alert and still goes on to suiteoncreate.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;
		misc = new Misc(activity);
		misc.debug("Begin", false);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Misc.initMetrics(dm, 0);
		// The status bar height comes from the platform dimen when present, otherwise 24 dp on API
		// 23 and later or 25 dp before, rounded up; at density 2.75 that is ceil(66) = 66 px.
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) Misc.statusbar = activity.getResources().getDimensionPixelSize(resourceId);
		else
			Misc.statusbar = (int) Math.ceil((Build.VERSION.SDK_INT >= 23 ? 24 : 25) * activity.getResources().getDisplayMetrics().density);

		user = new User();
		user.init(activity);
		alert = new Alert(activity);
		common = new Common(activity);
		photo = new Photo(activity);
		compass = new Compass(this);
		Compass.CompassListener compassnotify = new Compass.CompassListener() {
			@Override
			public void onNewAzimuth(float azimuth) {
				// Rotates the map only in walk state with the compass option on, and at most once
				// per 50 ms, about 20 times a second.
				if (status != STATE_WALK) return;
				if (!Carte.compasson) return;
				if (System.currentTimeMillis() - oldupdatecompass < 50) return;
				oldupdatecompass = System.currentTimeMillis();
				updateCamera(azimuth);
			}
		};
		compass.setListener(compassnotify);

		Misc.videcache(true, true);
		ContentResolver cResolver = getContentResolver();
		// If the setting cannot be read, both brightness fields stay at 0.
		try {
			brightnessori = Settings.System.getInt(cResolver,
					Settings.System.SCREEN_BRIGHTNESS);
			brightnessinstant = brightnessori;
		} catch (Settings.SettingNotFoundException e) {
		}
		File httupdir = new File(getApplicationContext().getFilesDir().getAbsoluteFile().toString());
		// Free bytes become MiB, rounded; below MINSIZEAVAIL (200), the alert closes the app and
		// the return skips the rest of onCreate.
		long freespace = Math.round(httupdir.getFreeSpace() / (1024d * 1024d));
		if (freespace < MINSIZEAVAIL) {
			Alert.alerte(activity.getResources().getString(R.string.txt_avis3),
					activity.getResources().getString(R.string.txt_main12),
					1,
					new ParamRunnable(null) {
						public void run() {
							finish();
							System.exit(0);
						}
					},
					null);
			return;
		}
		if (!isGooglePlayServicesAvailable()) Alert.alerte(activity.getResources().getString(R.string.txt_avis3),
				activity.getResources().getString(R.string.txt_main8),
				1,
				new ParamRunnable(null) {
					public void run() {
						acquireGooglePlayServices();
					}
				},
				null);

		suiteoncreate();
	}

	private static final int MINSIZEAVAIL = 200;

	/**
	 * Creates a new game and hands it the activity and the runnables it calls back into; endmodule
	 * also calls this to reset the game.
	 */
	private void initgame() {
		game = new Game();
		game.activity = activity;
		game.fullscreen = fullscreen;
		game.endfullscreen = endfullscreen;
		game.checkpedo = checkpedo;
		game.checkcamera = checkcamera;
		game.launchvuforia = launchvuforia;
		game.launch360 = launch360;
	}

	/**
	 * Creates the map, route and helper objects with status 0, no near point and root depth,
	 * connects the location client, then asks for fine location; initfragment runs once that
	 * permission is held.
	 */
	private void suiteoncreate() {
		gpx = new GPX(activity);
		carte = new Carte(activity);
		carte.withfiltre = true;
		carte.setgpx(gpx);
		popup = new Popup(activity);
		result = new Result(activity);
		profil = new Profil(activity);
		httpmanager = new HTTPManager(activity);
		walk = new Walk(activity);
		initgame();
		status = 0;
		nearwpt = null;
		rootgpx = 0;
		buildGoogleApiClient();
		// A null client stops here with an alert, so checkGPS never runs.
		if (mGoogleApiClient == null) {
			Alert.alertesimple(activity.getResources().getString(R.string.txt_avis3),
					activity.getResources().getString(R.string.txt_main9));
			return;
		}
		mGoogleApiClient.connect();
		checkGPS();
	}

	/**
	 * Builds the gesture detectors and location request, inflates the layout and, on first entry
	 * while status is still 0, removes the action bar and loads the saved preferences, which
	 * starts the route. Last it offers the location settings when the GPS provider is off.
	 */
	private void initfragment() {
		createdetector();
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(LOCALISATION_INTERVAL);      // toutes les secondes
		mLocationRequest.setFastestInterval(LOCALISATION_INTERVAL_MINI);   // au plus 2x/sec
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);// utiliser GPS
		// Connected before the location permission was granted: the updates start now.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) onConnected(null);
		setContentView(R.layout.activity_main);
		// Keeps the screen on for the whole activity, so updateUI dims it only through the window
		// brightness.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mainview = findViewById(R.id.containerall);
		if (!generic) Parcours.checkall(1);
		if (status == 0) {
			removeactionbar();
			loadpreferences();
		}
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!gps_enabled) Alert.alerte(activity.getResources().getString(R.string.txt_avis3),
				activity.getResources().getString(R.string.txt_main6),
				2, new ParamRunnable(null) {
					@Override
					public void run() {
						final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				}, null);
	}

	/**
	 * Landscape hides the status bar and uses no margin; portrait shows it and pulls the layout up
	 * by its height so content runs beneath it. playgame then checks again which orientation the
	 * content needs.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			CoordinatorLayout layout = activity.findViewById(R.id.coordinatorlayout);
			DrawerLayout.LayoutParams clp =
					new DrawerLayout.LayoutParams(
							DrawerLayout.LayoutParams.MATCH_PARENT,
							DrawerLayout.LayoutParams.MATCH_PARENT);
			clp.setMargins(0, 0, 0, 0);
			layout.setLayoutParams(clp);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			CoordinatorLayout layout = activity.findViewById(R.id.coordinatorlayout);
			DrawerLayout.LayoutParams clp =
					new DrawerLayout.LayoutParams(
							DrawerLayout.LayoutParams.MATCH_PARENT,
							DrawerLayout.LayoutParams.MATCH_PARENT);
			clp.setMargins(0, -Misc.statusbar, 0, 0);
			layout.setLayoutParams(clp);
		}
		Misc.rotate();
		playgame();
	}

	/**
	 * Restores full brightness and restarts the dim timer. With testinteract, a touch at full
	 * brightness also restarts the camera-follow timer, while the touch that wakes a dimmed screen
	 * does not.
	 */
	private void maxbright(boolean testinteract) {
		if (testinteract && brightnessinstant == brightnessori)
			lastuserinteract = System.currentTimeMillis();
		lastusertouch = System.currentTimeMillis();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = ((float) brightnessori) / 100.0f;
		brightnessinstant = brightnessori;
		getWindow().setAttributes(lp);
	}

	private void restorebright() {
		// il faut toujours restorer la luminosité, même si on est déjà à fond
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = ((float) brightnessori) / 100.0f;
		getWindow().setAttributes(lp);
	}

	/**
	 * Takes one back step and returns true if it did, false to let the caller offer to quit. Point
	 * views return to the screen that opened them; credits and the profile go to the menu, as do
	 * map and list at root when a track exists. With fullscreenend true, as from endfullscreen,
	 * game and nested-route handling is skipped.
	 */
	private boolean backarrow(boolean fullscreenend) {
		if (status == STATE_CREDITS) {
			common.closeviewpoi();
			changestatus(STATE_MENUNEW);
			return true;
		} else if (status == STATE_RELIEF && gpx.hastrack()) {
			changestatus(STATE_MENUNEW);
			return true;
		} else if ((status == STATE_WALK || status == STATE_LISTPOIWALK) && gpx.hastrack() && rootgpx == 0) {
			if (status == STATE_WALK) Carte.memopoint();
			changestatus(STATE_MENUNEW);
			return true;
		} else if (status == STATE_POIWALK) {
			common.closeviewpoi();
			status = STATE_WALK;
			Carte.gothere = true;
			changeinstance(INST_MAP);
			return true;
		} else if (status == STATE_POIWALKFROMLIST) {
			common.closeviewpoi();
			status = STATE_LISTPOIWALK;
			changeinstance(INST_POIVIEW2);
			return true;
		} else if (status == STATE_POIWALKFROMRELIEF) {
			common.closeviewpoi();
			status = STATE_RELIEF;
			changeinstance(INST_RELIEF);
			return true;
		} else {
			// In a nested route, a game with an opening sequence but no back sequence asks before
			// leaving, a running game with one plays its backpress sequence, and otherwise the
			// level is popped.
			if (!fullscreenend) {
				if (rootgpx != 0) {
					if (!game.isempty() && (game.hasinitsequence() || game.hasfirstsequence())) {
						if (!game.hasbacksequence()) {
							Alert.alerte(activity.getResources().getString(R.string.txt_avis3),
									activity.getResources().getString(R.string.txt_main7),
									2, new ParamRunnable(null) {
										@Override
										public void run() {
											decrootgpx();
										}
									}, null);
							return true;
						}
						if (Game.isrunning()) {
							game.runseqalone("backpress", null);
							return true;
						}
					}
					decrootgpx();
					return true;
				}
				// At root, a game with a back sequence plays it, unless the game has finished, in
				// which case false lets onBackPressed ask to quit.
				if (!game.isempty() && (game.hasinitsequence() || game.hasfirstsequence()) && game.hasbacksequence()) {
					if (Game.isfinished()) return false;
					game.runseqalone("backpress", null);
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Quits the app unless this is the com.brirolio.gpx2 package or a nested route is open. In that
	 * case it reloads an empty GPX and game and restarts play, and it quits only if both were
	 * already empty.
	 */
	private void endmodule() {
		PackageManager manager = getPackageManager();
		boolean isgpx2 = false;
		try {
			PackageInfo info = manager.getPackageInfo(
					MainActivity.this.getPackageName(), 0);
			String pn = info.packageName;
			isgpx2 = pn.equalsIgnoreCase("com.brirolio.gpx2");
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (isgpx2 || rootgpx > 0) {
			// Both empty means there is nothing to replay, so the preferences are saved and the
			// app ends.
			if (gpx.isempty() && game.isempty()) {
				savepreferences(false);
				finish();
				System.exit(0); // arrêt brutal
			} else {
				gpx = new GPX(activity);
				initgame();
				playgame();
			}
		} else {
			savepreferences(false);
			finish();
			System.exit(0); // arrêt brutal
		}
	}

	/**
	 * When backarrow took no step, a confirmation dialog offers to end the module.
	 */
	public void onBackPressed() {
		if (backarrow(false)) return;
		Alert.alerte(activity.getResources().getString(R.string.txt_avis3),
				activity.getResources().getString(R.string.txt_main7),
				2, new ParamRunnable(null) {
					@Override
					public void run() {
						endmodule();
					}
				}, null);
	}

	// A appeler lors de changement de page lourds
	private void optimmemory() {
		System.gc();
		checkmemory();
	}

	private void checkmemory() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
	}

	/**
	 * Sets status and asks changeinstance for the matching screen. STATE_MENUNEW may redirect:
	 * with no track it becomes the list for menu routes or the map otherwise, and in a nested
	 * route with a track it becomes the map. States with no branch here leave status unchanged.
	 */
	public void changestatus(int newstate) {
		Misc.initcutout();
		if (newstate == STATE_POI
				|| newstate == STATE_POIRECORD || newstate == STATE_POIWALK
				|| newstate == STATE_POIWALKFROMLIST || newstate == STATE_POIWALKFROMRELIEF) {
			// changeinstance picks the point again for the walk-origin states, so any previous one
			// is dropped here.
			currentwpt = null;
			status = newstate;
			changeinstance(INST_POIVIEW);
		} else if (newstate == STATE_RELIEF) {
			status = newstate;
			// Carte.memopoint saves the camera before leaving the map so it can be restored later.
			Carte.memopoint();
			changeinstance(INST_RELIEF);
		} else if (newstate == STATE_MENUNEW) {
			status = newstate;
			Carte.memopoint();
			if (!gpx.hastrack()) {
				if (gpx.ismenu()) changestatus(STATE_LISTPOIWALK);
				else changestatus(STATE_WALK);
			} else {
				if (rootgpx > 0) changestatus(STATE_WALK);
				else changeinstance(INST_MENUNEW);
			}
		} else if (newstate == STATE_LISTPOIWALK) {
			status = newstate;
			Carte.memopoint();
			liste = gpx.listpoi(true, null, true);
			// With no point to list, status has already changed but the screen stays as it was.
			if (liste == null) {
				Alert.alertesimple(activity.getResources().getString(R.string.txt_avis3),
						activity.getResources().getString(R.string.txt_avis7));
				return;
			}
			changeinstance(INST_POIVIEW2);
		} else if (newstate == STATE_MENUWALK) {
			status = newstate;
			Carte.memopoint();
			// At root the intro screen shows; nested routes go straight to the menu.
			if (rootgpx == 0) changeinstance(INST_INTRO);
			else changeinstance(INST_MENUNEW);
		} else if (newstate == STATE_WALK) {
			status = newstate;
			Carte.gothere = true;
			changeinstance(INST_MAP);
		}
	}

	/**
	 * Adds a spinner of givesize(100) unless one with this id is already in mainview, so repeated
	 * calls add no second one.
	 */
	private void showprogressbar() {
		ProgressBar progressbar = mainview.findViewById(R.id.progressbar);
		if (progressbar != null) return;
		progressbar = new ProgressBar(activity, null,
				android.R.attr.progressBarStyleLarge);
		progressbar.setId(R.id.progressbar);
		MiscView.placeview(progressbar, new MiscRect(-1, -1, givesize(100), givesize(100)));
		mainview.addView(progressbar);
	}

	private void hideprogressbar() {
		ProgressBar progressbar = mainview.findViewById(R.id.progressbar);
		if (progressbar != null) mainview.removeView(progressbar);
	}

	/**
	 * Removes every child except the first and shows or hides the map area; screens call it before
	 * adding their own views.
	 */
	private void clearcontainer(boolean affiche) {
		hideprogressbar();
		while (mainview.getChildCount() > 1) // garder la première vue
			mainview.removeViewAt(1);
		if (affiche) findViewById(R.id.relativemap).setVisibility(View.VISIBLE);
		else findViewById(R.id.relativemap).setVisibility(View.GONE);
	}

	/**
	 * Rebuilds mainview for the given screen. With no route and no game loaded yet it only creates
	 * the map fragment once, whose onMapReady follows later, and leaves the container empty.
	 */
	public void changeinstance(int newinstance) {
		oldinstance = instance;
		instance = newinstance;
		optimmemory();
		showprogressbar();
		if (gpx.isempty() && game.isempty()) {
			if (!carte.ismaploaded()) {
				Carte.createMapFragment(R.id.googlemap);
				carte.mapFragment.getMapAsync(activity);
			}
			carte.view = mainview;
			clearcontainer(false);
			return;
		}

		Common.setparams(mainview, gpx, game);
		Common.setfonts(FONTS);
		switch (instance) {
			case INST_MAP:
				ScreenAppear.initprevious(mainview);
				clearcontainer(true);
				gpx.preparemarkers();
				Carte.resettrace(true);
				bottombar();
				ScreenAppear.doanim("fade", mainview);
				break;
			case INST_POIVIEW:
				// Screens other than the map undo any eco dimming.
				restorebright();
				Waypoint wpt = null;
				// Walk-origin views show the near point, or the point the route remembers; a point
				// that loads another route at once opens that route instead of a view.
				if (status == STATE_POIWALK || status == STATE_POIWALKFROMLIST
						|| status == STATE_POIWALKFROMRELIEF) {
					wpt = nearwpt;
					if (wpt == null) wpt = gpx.memopoint();
					currentwpt = wpt;
					memonearwpt = wpt;
					pointdejavu = true;
					if (wpt.immediategpx() != null) {
						launchothergpx(null);
						return;
					}
				} else wpt = gpx.existpoi(CREDITS);
				ScreenAppear.initprevious(mainview);
				clearcontainer(false);
				if (wpt != null) // l'écran peut-être avait changé depuis l'appel thread
					common.viewpoint(wpt);
				bottombar();
				ScreenAppear.doanim("fade", mainview);
				break;
			case INST_POIVIEW2:
				restorebright();
				initlistdialog();
				bottombar();
				break;
			case INST_RELIEF:
				restorebright();
				showrelief(0, 0, true);
				bottombar();
				break;
			case INST_INTRO:
				restorebright();
				initintrowalk();
				break;
			case INST_MENUNEW:
				initintromenunew();
				break;
		}
	}

	/**
	 * Each position from the fused provider goes straight to updateUI.
	 */
	public void onLocationChanged(Location location) {
		mCurrentLocation = location;
		updateUI(mCurrentLocation);
	}

	/**
	 * Returns null when neither fine nor coarse location is granted.
	 */
	private Location givelastlocation() {
		if (ActivityCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED)
			if (ActivityCompat.checkSelfPermission(this, permission.ACCESS_COARSE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED)
				return null;
		return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
	}

	/**
	 * Runs on each position: feeds the compass and waypoints, plays a sound when walk.update
	 * returns true, dims the screen, follows the walker and opens or closes point views as the
	 * distance changes.
	 */
	private void updateUI(Location location) {
		if (location == null) return;
		compass.setlocation(location);
		Waypoint.currentlocation = location;
		if (walk != null && status == STATE_WALK &&
				walk.update(gpx, location.getLatitude(), location.getLongitude()))
			if (Common.options.alertloin)
				Misc.lanceson("ajout.mp3", true);
		// Eco dimming starts DELAY_DIM after the last touch and fades linearly to LOWBRIGHT over
		// the next DELAY_DIM, in integer arithmetic. With brightnessori 100 and 20 s idle: 10 +
		// 90*10000/15000 = 70; from 30 s on it stays at 10.
		if (status == STATE_WALK && !Game.isrunning() &&
				(System.currentTimeMillis() - lastusertouch) > DELAY_DIM && Common.options.modeeco) {
			long f = System.currentTimeMillis() - lastusertouch;
			final int LONG_TRANS = (int) DELAY_DIM * 2;
			brightnessinstant = LOWBRIGHT;
			if (f < LONG_TRANS)
				brightnessinstant = LOWBRIGHT + (brightnessori - LOWBRIGHT) *
						(int) (LONG_TRANS - f) / (int) DELAY_DIM;
			WindowManager.LayoutParams lp =
					getWindow().getAttributes();
			lp.screenBrightness = ((float) brightnessinstant) / 100.0f;
			getWindow().setAttributes(lp);
		}
		if (gpx != null && gpx.isreadytouse() && gpx.hastrack()) {
			if (Carte.campos != null) {
				// Following waits DELAY_ACT after the last interaction, then centres on the
				// position, keeping the current zoom, tilt and bearing.
				if (Common.options.followgps && status == STATE_WALK && (System.currentTimeMillis() - lastuserinteract) > DELAY_ACT) {
					LatLngBounds bounds = Carte.gmap.getProjection().getVisibleRegion().latLngBounds;
					LatLng latlong = new LatLng(location.getLatitude(), location.getLongitude());
					if (!bounds.contains(latlong) || status == STATE_WALK) {
						CameraPosition cp = Carte.gmap.getCameraPosition();
						CameraPosition newcp = new CameraPosition(latlong, Carte.campos.zoom, cp.tilt, cp.bearing);
						Carte.gmap.moveCamera(CameraUpdateFactory.newCameraPosition(newcp));
					}
				}
			}
		}
		if (status == STATE_WALK) {
			if (!carte.ismaploaded()) return;
			if (!Common.options.poiauto) return;
			if (!Game.isrunning() && !game.existgame()) {
				if (gpx.hastrack()) {
					// A point within 35 m that differs from nearwpt opens its view after the
					// camera is saved; in the background, pointdejavu defers the view to onResume.
					Waypoint wpt = gpx.nearpoint(location, 35.0f);
					if (wpt != null) {
						if (wpt != nearwpt) {
							Carte.memopoint(); // pour ne pas perdre la main
							nearwpt = wpt;
							currentwpt = wpt;
							status = STATE_POIWALK;
							if (Common.options.sonok) Misc.lanceson("ajout.mp3", true);
							if (appvisible) {
								changeinstance(INST_POIVIEW);
								nearwpt.alreadyseen = true;
							} else pointdejavu = false;
						}
					}
				}
			}
		} else if (status == STATE_POIWALK) {
			if (nearwpt == null) return;
			if (!Game.isrunning() && !game.existgame()) {
				if (gpx.hastrack()) {
					Waypoint newwpt = gpx.nearpoint(location, 35.0f);
					if (newwpt != null && newwpt != nearwpt) {
						nearwpt = newwpt;
						currentwpt = newwpt;
						if (Common.options.sonok) Misc.lanceson("ajout.mp3", true);
						if (appvisible) {
							changeinstance(INST_POIVIEW);
							nearwpt.alreadyseen = true;
						} else pointdejavu = false;
					} else if (nearwpt.distance(location) > 70.0f) {
						common.closeviewpoi();
						changestatus(STATE_WALK);
					}
				}
			}
		}
	}

	/**
	 * Keeps target, zoom and tilt and changes only the bearing.
	 */
	private void updateCamera(float bearing) {
		CameraPosition oldPos = Carte.gmap.getCameraPosition();
		CameraPosition pos = CameraPosition.builder(oldPos).bearing(bearing).build();
		Carte.gmap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
	}

	protected synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}

	/**
	 * Any result other than SUCCESS counts as unavailable.
	 */
	private boolean isGooglePlayServicesAvailable() {
		GoogleApiAvailability googleApiAvailability =
				GoogleApiAvailability.getInstance();
		int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS) {
			return false;
		} else return true;
	}

	/**
	 * Shows the Play services dialog only for errors the user can resolve; its result returns as
	 * REQUEST_GOOGLE_PLAY_SERVICES.
	 */
	private void acquireGooglePlayServices() {
		GoogleApiAvailability apiAvailability =
				GoogleApiAvailability.getInstance();
		final int status = apiAvailability.isGooglePlayServicesAvailable(this);
		if (apiAvailability.isUserResolvableError(status))
			showGooglePlayServicesAvailabilityErrorDialog(status);
	}

	void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode) {
		GoogleApiAvailability apiAvailability =
				GoogleApiAvailability.getInstance();
		Dialog dialog = apiAvailability.getErrorDialog(this, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES);
		dialog.show();
	}

	/**
	 * After the user resolves Play services, setup restarts at suiteoncreate; any other result
	 * closes the app.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_GOOGLE_PLAY_SERVICES: {
				if (resultCode != RESULT_OK) {
					Alert.alerte(activity.getResources().getString(R.string.txt_avis3),
							activity.getResources().getString(R.string.txt_main11),
							1,
							new ParamRunnable(null) {
								public void run() {
									finish();
									System.exit(0);
								}
							},
							null);
					return;
				}
				suiteoncreate();
				break;
			}
			case Game.REQUEST_VUFORIA: {
				if (resultCode == RESULT_OK) {
					// A result from the scan request hands the detected string to the game and
					// resumes it.
					Game.setsaisie(data.getStringExtra("Vuforia_detect"));
					game.goon(null);
				}
				break;
			}
			case 10000: {
				// Request code 10000 unwinds the three point-view states in the same way backarrow
				// does.
				int status = MainActivity.status;
				if (status == STATE_POIWALK) {
					common.closeviewpoi();
					MainActivity.status = STATE_WALK;
					Carte.gothere = true;
					changeinstance(INST_MAP);
				} else if (status == STATE_POIWALKFROMLIST) {
					common.closeviewpoi();
					MainActivity.status = STATE_LISTPOIWALK;
					changeinstance(INST_POIVIEW2);
				} else if (status == STATE_POIWALKFROMRELIEF) {
					common.closeviewpoi();
					MainActivity.status = STATE_RELIEF;
					changeinstance(INST_RELIEF);
				}
				break;
			}
		}
	}

	/**
	 * First checks orientation: a phone-format game needs portrait, another game landscape, and
	 * other content portrait. When it requests a change it returns, leaving the load to a later
	 * call. Then an empty state starts runspecific, a track or no game shows the map or list, and
	 * a game without a track starts its initial or first sequence over the map.
	 */
	private void playgame() {
		if (!gpx.hastrack() && game != null && !game.isempty() && game.hasfirstsequence()) {
			if (game.isphoneformat()) {
				int rotation = Misc.activity.getWindowManager().getDefaultDisplay().getRotation();
				// At 90 or 270 degrees the device is sideways.
				if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					return;
				}
			} else {
				int rotation = Misc.activity.getWindowManager().getDefaultDisplay().getRotation();
				if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					return;
				}
			}
		} else {
			int rotation = Misc.activity.getWindowManager().getDefaultDisplay().getRotation();
			if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				return;
			}
		}
		if (gpx.isempty() && game.isempty()) {
			ScreenAppear.initprevious(mainview);
			runspecific();
		} else if (gpx.hastrack() || game == null || game.isempty()) {
			removebackgroundgame();
			if (gpx.ismenu()) changestatus(STATE_LISTPOIWALK);
			else changestatus(STATE_WALK);
		} else { // pas de gpx (mais game) ou bien gpx sans tracé (et game aussi)
			changestatus(STATE_WALK);
			if (game.hasinitsequence()) game.initial();
			else if (game.hasfirstsequence()) game.run(null, false);
		}
	}

	/**
	 * playdone lets the tap and the timer of initintrowalk run this only once; a route with a
	 * track opens the menu, others go to playgame.
	 */
	private void play() {
		if (playdone) return;
		else playdone = true;
		if (gpx.hastrack()) changeinstance(INST_MENUNEW);
		else playgame();
	}

	/**
	 * Shows an intro only when a background, a logo or a language-specific company text exists,
	 * otherwise plays at once; a tap or the 3 s timer continues.
	 */
	private void initintrowalk() {
		playdone = false;
		boolean existfileintro = false;
		String namebitmap = Misc.getlanguage(choosenparcours.getcompany(), null);
		if (Misc.existfile("background.jpg")) existfileintro = true;
		if (Misc.existfile("logo.png")) existfileintro = true;
		if (!namebitmap.isEmpty()) existfileintro = true;
		if (!existfileintro) {
			play();
			return;
		}
		// When generic is set, the intro slides in from the previous screen.
		if (generic) ScreenAppear.initprevious(mainview);
		clearcontainer(false);
		mainview.setBackgroundColor(0xffffffff);
		common.initintrowalk(namebitmap, TEXTINTROSIZE);
		mainview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				play();
			}
		});
		playhandler = new Handler();
		playhandler.postDelayed(new Runnable() {
			public void run() {
				play();
			}
		}, 3000);
		if (generic) ScreenAppear.doanim("right", mainview);
	}

	/**
	 * Menu of three choices: the map with no near point, the point list and, only when a track
	 * exists, the elevation profile.
	 */
	private void initintromenunew() {
		mainview.setBackgroundColor(0xffffffff);
		ScreenAppear.initprevious(mainview);
		clearcontainer(false);
		common.initintromenunew();
		ImageView view = mainview.findViewById(R.id.parcours);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nearwpt = null;
				activity.changestatus(STATE_WALK);
			}
		});
		view = mainview.findViewById(R.id.poi);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.changestatus(STATE_LISTPOIWALK);
			}
		});
		view = mainview.findViewById(R.id.relief);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (gpx.hastrack()) activity.changestatus(STATE_RELIEF);
			}
		});
		bottombar();
		ScreenAppear.doanim("fade", mainview);
	}

	/**
	 * Menu routes show Common's menu, where each view's tag indexes gpx.poi; other routes show a
	 * list above the bottom bar.
	 */
	private void initlistdialog() {
		mainview.setBackgroundColor(0xffffffff);
		ScreenAppear.initprevious(mainview);
		clearcontainer(false);
		if (gpx.ismenu()) {
			common.showmenu(new ParamRunnable(null) {
				public void run() {
					View view = (View) param;
					nearwpt = gpx.poi[(Integer) view.getTag()];
					currentwpt = nearwpt;
					// A point with an immediate route whose load name starts with "CODE@" skips
					// its view and opens that route.
					if (currentwpt.immediategpx() != null
							&& currentwpt.toloadgpx() != null && currentwpt.toloadgpx().startsWith("CODE@")) {
						launchothergpx(null);
						return;
					}
					activity.status = STATE_POIWALKFROMLIST;
					changeinstance(INST_POIVIEW);
				}
			});
			ScreenAppear.doanim("fade", mainview);
			return;
		}
		// The list height leaves room for the status bar above and the height/15 bottom bar below.
		ListView lv = MiscView.initlv(new MiscRect(0, statusbar, width, height - height / 15 - statusbar));
		mainview.addView(lv);
		ListAdapter adapter = new ListAdapter(activity, liste);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			                        int itemchoisi, long id) {
				popup.itemchoisi = itemchoisi;
				Waypoint wpt = (Waypoint) liste[itemchoisi].obj;
				// On routes with several segments, picking the first point of a segment selects
				// that segment and opens the map. n counts segments that hold points across all
				// tracks in order; a match in the second track's first segment, after two earlier
				// such segments, gives n = 2.
				if (gpx.nbsegs() > 1) { // chercher à travers les nœud
					int n = 0;
					for (int nt = 0; nt < gpx.trk.length; nt++)
						if (gpx.trk[nt].seg != null)
							if (gpx.trk[nt].seg.length >= 1)
								for (int ns = 0; ns < gpx.trk[nt].seg.length; ns++) {
									if (gpx.trk[nt].seg[ns].wpt != null)
										if (gpx.trk[nt].seg[ns].wpt.length > 0) {
											if (gpx.trk[nt].seg[ns].wpt[0] == wpt) {
												gpx.selectedline = n;
												activity.changestatus(STATE_WALK);
												return;
											} else n++;
										}
								}
				}
				// Any other point opens its view with back leading to the list.
				nearwpt = (Waypoint) liste[itemchoisi].obj;
				currentwpt = nearwpt;
				activity.status = STATE_POIWALKFROMLIST;
				changeinstance(INST_POIVIEW);
			}
		});
		ScreenAppear.doanim("fade", mainview);
	}

	/**
	 * Draws the elevation profile. With first it builds the scroll view and image and sets up
	 * profil; later calls only redraw at the new scale around focusy. Scale 0 marks the first draw
	 * and attaches the tap-to-point listener.
	 */
	private void showrelief(float scale, float focusy, boolean first) {
		Location location = givelastlocation();

		if (first) {
			ScreenAppear.initprevious(mainview);
			clearcontainer(false);
			ScrollView sv = MiscView.initsv(new MiscRect(0, 0, width, height - height / 15));
			sv.setId(R.id.scroll);
			mainview.addView(sv);
			ImageView iv = MiscView.initiv(null, new MiscRect(givesize(10), givesize(10), width - givesize(20), height - height / 15 - givesize(20)));
			iv.setId(R.id.relief);
			sv.addView(iv);
			profil.setscroll(sv);
			profil.setBackgroundcolor(Color_Beige);
			profil.setiv(iv);
			profil.setrotate(true);
			profil.setlh(width - givesize(20), height - height / 15 - givesize(20));
		}
		float oldscale = profil.getcurrentscale();
		if (profil.show(scale, gpx, location))
			profil.scroll(scale, focusy, oldscale);
		ScreenAppear.doanim("fade", mainview);
		if (scale == 0) {
			ImageView iv = mainview.findViewById(R.id.relief);
			iv.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// A touch down on the image looks up a point at those pixel coordinates and
					// opens its view with back leading to the profile; returning false still lets
					// the scroll view receive the event.
					if (v.getId() == R.id.relief && event.getAction() == MotionEvent.ACTION_DOWN) {
						Waypoint wpt = profil.getPOI(gpx, (int) event.getX(), (int) event.getY());
						if (wpt != null) {
							nearwpt = wpt;
							currentwpt = nearwpt;
							activity.status = STATE_POIWALKFROMRELIEF;
							changeinstance(INST_POIVIEW);
						}
					}
					return false;
				}
			});
		}
	}

	/**
	 * Builds a bottom bar height/15 tall with four width/4 slots, white separators between them
	 * and icons height/30 tall placed height/60 below its top; on 1080x1920 that is 128 px, 270 px
	 * and 64 px. The map area shrinks to height - height/15. Icons depend on instance, track,
	 * depth and selection, so callers rebuild the bar after changing any of them.
	 */
	private void bottombar() {
		MiscView.placeview((RelativeLayout) findViewById(R.id.relativemap), new MiscRect(0, 0, width, height - height / 15));
		FrameLayout fl = MiscView.initv(new MiscRect(0, -2, width, height / 15));
		fl.setId(R.id.bottombar);
		fl.setBackgroundColor(activity.getResources().getColor(R.color.vertRS));
		mainview.addView(fl);
		FrameLayout separator = MiscView.initv(new MiscRect(width / 4, height / 60, 1, height / 30));
		separator.setBackgroundColor(0xffffffff);
		fl.addView(separator);
		separator = MiscView.initv(new MiscRect(width * 2 / 4, height / 60, 1, height / 30));
		separator.setBackgroundColor(0xffffffff);
		fl.addView(separator);
		separator = MiscView.initv(new MiscRect(width * 3 / 4, height / 60, 1, height / 30));
		separator.setBackgroundColor(0xffffffff);
		fl.addView(separator);

		ImageView settings = MiscView.initiv(null, new MiscRect(0, height / 60, width / 4, height / 30));
		settings.setScaleType(ImageView.ScaleType.FIT_CENTER);
		settings.setColorFilter(0xffffffff);
		fl.addView(settings);
		// Slot one is settings on top root screens and back everywhere else.
		if (((instance == INST_MENUNEW && gpx.hastrack()) ||
				(instance == INST_MAP && !gpx.hastrack()) ||
				(instance == INST_POIVIEW2 && !gpx.hastrack())) && rootgpx == 0) {
			settings.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings));
			settings.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					common.popupsettings();
				}
			});
		} else {
			settings.setImageDrawable(getResources().getDrawable(R.drawable.ic_back));
			settings.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					backarrow(false);
				}
			});
		}

		// Slot two: route info on track screens at root, the selected segment's first point on a
		// multi-segment map, the list on a plain map without a game, or the map from the list; if
		// no branch matches the slot stays empty.
		ImageView listpoi = MiscView.initiv(null, new MiscRect(width / 4, height / 60, width / 4, height / 30));
		listpoi.setScaleType(ImageView.ScaleType.FIT_CENTER);
		listpoi.setColorFilter(0xffffffff);
		if ((instance == INST_MAP || instance == INST_POIVIEW2 || instance == INST_RELIEF)
				&& gpx.hastrack() && rootgpx == 0) {
			fl.addView(listpoi);
			listpoi.setImageDrawable(getResources().getDrawable(R.drawable.ic_mentions));
			listpoi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Location location = givelastlocation();
					common.popupinfo(location, gpx);
				}
			});
		} else if (instance == INST_MAP && gpx.nbsegs() > 1 && gpx.selectedline != -1) {
			fl.addView(listpoi);
			listpoi.setImageDrawable(getResources().getDrawable(R.drawable.ic_mentions));
			listpoi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					nearwpt = null;
					currentwpt = gpx.givelineselected().wpt[0];
					Carte.memopoint();
					activity.status = STATE_POIWALK;
					changeinstance(INST_POIVIEW);
				}
			});
		} else if (!simplebottombar && instance == INST_MAP && game.isempty()
				&& (!gpx.hastrack() || rootgpx > 0)) {
			fl.addView(listpoi);
			listpoi.setImageDrawable(getResources().getDrawable(R.drawable.ic_list));
			listpoi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.changestatus(STATE_LISTPOIWALK);
				}
			});
		} else if (instance == INST_POIVIEW2 && !gpx.ismenu() || (instance == INST_POIVIEW2 && gpx.hastrack() && rootgpx > 0)) {
			fl.addView(listpoi);
			listpoi.setImageDrawable(getResources().getDrawable(R.drawable.ic_map));
			listpoi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.changestatus(STATE_WALK);
				}
			});
		}

		ImageView relief = MiscView.initiv(null, new MiscRect(width * 2 / 4, height / 60, width / 4, height / 30));
		relief.setScaleType(ImageView.ScaleType.FIT_CENTER);
		relief.setColorFilter(0xffffffff);
		// Slot three offers the profile only in a nested route with a track, when a single segment
		// or a selected one gives a line to draw.
		if (!simplebottombar && gpx.hastrack() &&
				(instance == INST_MAP || instance == INST_POIVIEW2) && rootgpx > 0 &&
				(gpx.nbsegs() == 1 || gpx.selectedline != -1)) {
			fl.addView(relief);
			relief.setImageDrawable(getResources().getDrawable(R.drawable.ic_relief));
			relief.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.changestatus(STATE_RELIEF);
				}
			});
		}

		ImageView gofilter = MiscView.initiv(null, new MiscRect(width * 3 / 4, height / 60, width / 4, height / 30));
		gofilter.setScaleType(ImageView.ScaleType.FIT_CENTER);
		gofilter.setColorFilter(0xffffffff);
		// Slot four: credits on top root screens, opening the linked route from a point view, or
		// the filters on map and list.
		if (((instance == INST_MENUNEW && gpx.hastrack()) ||
				(instance == INST_MAP && !gpx.hastrack())) && gpx.existpoi(CREDITS) != null && rootgpx == 0) {
			fl.addView(gofilter);
			gofilter.setImageDrawable(getResources().getDrawable(R.drawable.ic_link));
			gofilter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					status = STATE_CREDITS;
					changeinstance(INST_POIVIEW);
				}
			});
		} else if (instance == INST_POIVIEW && currentwpt != null && currentwpt.hasgpx()) {
			fl.addView(gofilter);
			gofilter.setImageDrawable(getResources().getDrawable(R.drawable.ic_visibility));
			gofilter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					launchothergpx(null);
				}
			});
			// The point view's hasgpx image also opens the linked route; it is looked up in the
			// whole activity, after common.viewpoint has built the view.
			ImageView hasgpx = findViewById(R.id.hasgpx);
			hasgpx.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					launchothergpx(null);
				}
			});
		} else if ((instance == INST_MAP || instance == INST_POIVIEW2) && gpx.hasfilters()) {
			fl.addView(gofilter);
			gofilter.setImageDrawable(getResources().getDrawable(R.drawable.ic_sort));
			gofilter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					managefilters();
				}
			});
		}
	}

	/**
	 * Opens the filter popup and, when it closes, rebuilds the map or recomputes the list. An
	 * empty filtered list shows an alert and reopens the popup.
	 */
	private void managefilters() {
		common.popupfilters(new Runnable() {
			public void run() {
				if (instance == INST_MAP) changeinstance(INST_MAP);
				else {
					liste = gpx.listpoi(true, null, true);
					if (liste == null) {
						Alert.alertesimple(activity.getResources().getString(R.string.txt_avis3),
								activity.getResources().getString(R.string.txt_avis7));
						managefilters();
						return;
					}
					changeinstance(INST_POIVIEW2);
				}
			}
		});
	}

	/**
	 * Writes state to the default shared preferences, and does nothing until initfragment has made
	 * the location request. destroy true writes only the Destroy flag; otherwise status, the gpx
	 * file name and, once the camera has a position, the map point, zoom, mode and zoom flag are
	 * written, each with its own apply.
	 */
	private void savepreferences(boolean destroy) {
		if (mLocationRequest == null) return;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		pref.edit().putBoolean("Destroy", destroy).apply();
		if (destroy) return;
		pref.edit().putInt("Status", status).apply();
		pref.edit().putString("GPXname", gpx.filename).apply();
		if (carte == null || carte.campos == null) return;
		carte.memopoint();
		pref.edit().putFloat("Latitude", (float) carte.lat).apply();
		pref.edit().putFloat("Longitude", (float) carte.lng).apply();
		pref.edit().putFloat("Zoom", carte.zoom).apply();
		pref.edit().putInt("ModeCarte", carte.mode_carte).apply();
		pref.edit().putBoolean("Zoomon", carte.zoomon).apply();
	}

	/**
	 * Sets status to STATE_EDIT, restores the saved map point and mode, then shows the map and
	 * starts the route.
	 */
	private void loadpreferences() {
		if (mLocationRequest == null) return;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		status = STATE_EDIT;
		// A saved latitude of 0 means nothing was saved, so the first GPS position places the map.
		if (pref.getFloat("Latitude", 0) != 0) { // sinon, laisser l'initialisation par GPS automatique
			carte.gothere = true;
			carte.lat = pref.getFloat("Latitude", 0);
			carte.lng = pref.getFloat("Longitude", 0);
			carte.zoom = pref.getFloat("Zoom", 0);
		}
		carte.mode_carte = pref.getInt("ModeCarte", 0);
		changeinstance(INST_MAP);
		runspecific();
	}

	/**
	 * The compass runs between start and stop; the client reconnects when the screen comes back.
	 */
	protected void onStart() {
		super.onStart();
		compass.start();
		if (mGoogleApiClient != null)
			if (!mGoogleApiClient.isConnected()) mGoogleApiClient.connect();
	}

	protected void onResume() {
		super.onResume();
		compass.start();
		appvisible = true;
		// Shows a point reached while the app was hidden.
		if (status == STATE_POIWALK && !pointdejavu) changeinstance(INST_POIVIEW);
	}

	protected void onPause() {
		super.onPause();
		compass.stop();
		restorebright();
		appvisible = false;
	}

	protected void onStop() {
		super.onStop();
		compass.stop();
		appvisible = false;
		savepreferences(false);
	}

	/**
	 * Marks the exit as a destroy before the superclass call, then stops location updates by
	 * disconnecting.
	 */
	protected void onDestroy() {
		savepreferences(true);
		super.onDestroy();
		if (mGoogleApiClient != null) // arrêt géoloc
			if (mGoogleApiClient.isConnected()) mGoogleApiClient.disconnect();
	}

	/**
	 * Without fine or coarse location granted, no updates are requested.
	 */
	public void onConnected(Bundle connectionHint) {
		if (ActivityCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED)
			if (ActivityCompat.checkSelfPermission(this, permission.ACCESS_COARSE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED)
				return;
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
	}

	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Runs initfragment once fine location is held; the annotation repeats this call after a
	 * grant.
	 */
	@AfterPermissionGranted(REQUEST_PERMISSION_GPS)
	private void checkGPS() {
		if (EasyPermissions.hasPermissions(this, permission.ACCESS_FINE_LOCATION)) initfragment();
		else EasyPermissions.requestPermissions(this, activity.getResources().getString(R.string.rsc_req2),
				REQUEST_PERMISSION_GPS, permission.ACCESS_FINE_LOCATION);
	}

	/**
	 * Camera, then microphone, then storage are asked in turn, each granted step starting the
	 * next; only the storage step runs Game.checkcameraback.
	 */
	@AfterPermissionGranted(REQUEST_PERMISSION_CAMERA)
	private void checkCamera() {
		if (EasyPermissions.hasPermissions(this, permission.CAMERA)) checkMicro();
		else EasyPermissions.requestPermissions(this, activity.getResources().getString(R.string.rsc_req3),
				REQUEST_PERMISSION_CAMERA, permission.CAMERA);
	}

	@AfterPermissionGranted(REQUEST_PERMISSION_MICRO)
	private void checkMicro() {
		if (EasyPermissions.hasPermissions(this, permission.RECORD_AUDIO)) checkFile();
		else EasyPermissions.requestPermissions(this, activity.getResources().getString(R.string.rsc_req4),
				REQUEST_PERMISSION_MICRO, permission.RECORD_AUDIO);
	}

	@AfterPermissionGranted(REQUEST_PERMISSION_FILE)
	private void checkFile() {
		if (EasyPermissions.hasPermissions(this, permission.WRITE_EXTERNAL_STORAGE)) {
			if (Game.checkcameraback != null) Game.checkcameraback.run();
		} else EasyPermissions.requestPermissions(this, activity.getResources().getString(R.string.rsc_req1),
				REQUEST_PERMISSION_FILE, permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Once activity recognition is granted, Game.checkpedoback runs if the game set it.
	 */
	@AfterPermissionGranted(REQUEST_PERMISSION_PEDO)
	private void checkPedo() {
		if (EasyPermissions.hasPermissions(this, permission.ACTIVITY_RECOGNITION)) {
			if (Game.checkpedoback != null) Game.checkpedoback.run();
		} else EasyPermissions.requestPermissions(this, activity.getResources().getString(R.string.rsc_req5),
				REQUEST_PERMISSION_PEDO, permission.ACTIVITY_RECOGNITION);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards the result so EasyPermissions can call the annotated method or the callbacks
		// below.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// A denial only shows a toast naming the request code; the flow that asked does not
		// continue.
		Toast.makeText(activity.getApplicationContext(), "Denied " + requestCode, Toast.LENGTH_LONG).show();
	}

	/**
	 * Returning true for down and double-tap events keeps the detector following the gesture.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return true;
		}
	}

	/**
	 * Profile zoom kept across pinches and clamped to profil's range.
	 */
	private static ScaleGestureDetector mScaleDetector;
	private static float mScale = 1f;

	private void createdetector() {
		gestureDetector = new GestureDetector(this, new GestureListener());
		mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if (status != STATE_RELIEF) return true;
				float scaleFactor = detector.getScaleFactor();
				// Scale factors multiply: 1, then 1.5, then 0.8 gives 1.2, within the limits.
				mScale *= scaleFactor;
				if (mScale < profil.getminscale()) mScale = profil.getminscale();
				if (mScale > profil.getmaxscale()) mScale = profil.getmaxscale();
				showrelief(mScale, detector.getFocusY(), false);
				return true;
			}
		});
	}

	/**
	 * Views always receive the event first; the detectors see it only on the profile screen, and
	 * outside it the method returns false.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		if (status != STATE_RELIEF) return false;
		mScaleDetector.onTouchEvent(ev);
		gestureDetector.onTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev);
	}

	/**
	 * Wires the map callbacks, locks the map in walk state, then restores the saved point or goes
	 * to the last location at zoom 4, using LAT_CENTRE and LNG_CENTRE when no location is known.
	 */
	public void onMapReady(GoogleMap googleMap) {
		carte.gmap = googleMap;
		carte.initmap(R.id.credits, R.id.scale);
		googleMap.setMyLocationEnabled(true);
		googleMap.setOnCameraChangeListener(this);
		googleMap.setOnCameraMoveStartedListener(this);
		googleMap.setOnMarkerClickListener(this);
		googleMap.setOnMapClickListener(this);
		googleMap.setOnPolylineClickListener(this);
		if (status == STATE_WALK) carte.restrictedmode(true);
		else carte.restrictedmode(false);
		mLastLocation = givelastlocation();
		double lat, lng;
		if (mLastLocation == null) {
			lat = LAT_CENTRE;
			lng = LNG_CENTRE;
		} else {
			lat = mLastLocation.getLatitude();
			lng = mLastLocation.getLongitude();
		}
		if (carte.gothere) {
			carte.restorepoint();
			carte.gothere = false;
		} else carte.gotopoint(lat, lng, 4.0f, 0, 3);
		carte.gmap.setOnMapLoadedCallback(this);
	}

	/**
	 * While walking, tapping a point with a comment opens its view, or starts its game when it is
	 * a sequence point with a link. Route points and points without a comment keep the default
	 * marker behaviour. Elsewhere the map centres a little above the marker.
	 */
	public boolean onMarkerClick(Marker marker) {
		if (status == STATE_WALK) {
			maxbright(true);
			Waypoint wpt = gpx.whichpoint(marker);
			if (wpt == null) return false;
			if (!wpt.hascomment()) return false;
			if (wpt.typeinfo == Waypoint.ROUTE) return false;
			nearwpt = null;
			if (wpt.typeinfo == Waypoint.SEQUENCE && wpt.link != null) game.runpoi(wpt);
			else {
				carte.memopoint(); // pour ne pas perdre la main
				changestatus(STATE_POIWALK);
			}
			return true;
		} else if (status == STATE_EDIT && gpx.whichpoint(marker) == null) return false;
		else {
			marker.showInfoWindow();
			LatLng target = marker.getPosition();
			// Centrer l'écran au dessus du marker
			LatLngBounds bounds = Carte.gmap.getProjection().getVisibleRegion().latLngBounds;
			// Moves the target north by 10% of the visible latitude span so the marker sits below
			// the centre; a span of 0.02 adds 0.002.
			double latmin = bounds.southwest.latitude;
			double latmax = bounds.northeast.latitude;
			double dlat = latmax - latmin;
			double newlat = target.latitude + dlat * 0.1d;
			carte.gotopoint(newlat, target.longitude, carte.campos.zoom, 600, 1);
			return true;
		}
	}

	public void onPolylineClick(Polyline polyline) {
		int n = carte.findpolyline(polyline);
		if (n == -1) gpx.selectedline = -1;
		else {
			if (gpx.selectedline == n) gpx.selectedline = -1;
			else gpx.selectedline = n;
		}
		clearcontainer(true);
		bottombar();
		carte.resettrace(true);
	}

	/**
	 * With carte.initmap 2, it stores the camera and redraws a loaded route. With 3, it moves to
	 * the route's launch view or the last position at zoom 12, or to fixed coordinates with an
	 * alert, then registers for one more load event.
	 */
	public void onMapLoaded() {
		if (carte.initmap == 2) {
			carte.campos = carte.gmap.getCameraPosition();
			if (gpx.filename == null) return;
			carte.resettrace(true);
		} else if (carte.initmap == 3) {
			mLastLocation = givelastlocation();
			float zoom = 12.f;
			double lat, lng;
			if (mLastLocation == null) {
				Alert.alertesimple(activity.getResources().getString(R.string.txt_avis3),
						activity.getResources().getString(R.string.txt_main10));
				lat = 48.853;
				lng = 2.35;
			} else {
				lat = mLastLocation.getLatitude();
				lng = mLastLocation.getLongitude();
				if (gpx.filename != null) {
					if (gpx.optim != null) {
						lat = gpx.optim.optilat; // déterminer la position de lancement
						lng = gpx.optim.optilon; //
						zoom = gpx.optim.optizoom;
					}
				}
			}
			carte.gotopoint(lat, lng, zoom, 1500, 2);
			carte.gmap.setOnMapLoadedCallback(this);
		}
	}

	/**
	 * Stores the camera and, while connected, keeps zoom from going below the route's optizoom: 11
	 * is raised to 13 when optizoom is 13. The scale is redrawn after any correction.
	 */
	public void onCameraChange(CameraPosition camerapos) {
		carte.campos = camerapos;
		if (!carte.noconnexion && gpx.optim != null)
			if (camerapos.zoom < gpx.optim.optizoom)
				Carte.gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(camerapos.target, gpx.optim.optizoom));
		if (Carte.mode_carte == Carte.MODE_OSM || Carte.mode_carte == Carte.MODE_OCM ||
				Carte.mode_carte == Carte.MODE_OTM) {
			// The OpenStreetMap, OpenCycleMap and OpenTopoMap modes snap to whole zoom levels,
			// for example 13.4 to 13.
			if (camerapos.zoom % 1 != 0)
				Carte.gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(camerapos.target, (float) Math.round(camerapos.zoom)));
		}
		carte.redrawscale();
	}

	/**
	 * Gestures and API animations restore brightness; other reasons leave it as it is.
	 */
	public void onCameraMoveStarted(int reason) {
		if (reason == REASON_GESTURE) maxbright(true);
		else if (reason == REASON_API_ANIMATION) maxbright(true);
	}

	/**
	 * A tap on empty map clears the segment selection and rebuilds bar and trace.
	 */
	public void onMapClick(LatLng pos) {
		maxbright(false);
		if (gpx.selectedline != -1) {
			gpx.selectedline = -1;
			clearcontainer(true);
			bottombar();
			carte.resettrace(true);
		}
	}

	/**
	 * Pops one nested level: ends the game, lowers the depth and takes the name below. Stack
	 * ["a","b"] at depth 2 becomes depth 1, removes "b" and loads "a"; at depth 0 the name is
	 * null, so runloadedparcours loads choosenparcours.name.
	 */
	private void decrootgpx() {
		if (!game.isempty()) game.forceend();
		String newgpxname = null;
		rootgpx--;
		if (rootgpx > 0) {
			namegpx.remove(namegpx.size() - 1);
			newgpxname = namegpx.get(namegpx.size() - 1);
		}
		// A negative modecarte reloads without touching tiles; otherwise the tile folder is
		// deleted and the zip extracted again.
		if (gpx.pref.modecarte < 0)
			runloadedparcours(newgpxname, false, false, STATE_WALK);
		else {
			Misc.deletefiledir(Misc.givefile("tiles"));
			runloadedparcours(newgpxname, false, true, STATE_WALK);
		}
	}

	/**
	 * Unzips on a background thread, then continues on the UI thread. When the zip holds no gpx,
	 * the name comes from the zip's: "walk.zip" gives "walk.gpx". Nested zips pass null as the
	 * last unzip argument and the root passes "". A companion file named as the zip plus "x" is
	 * also extracted.
	 */
	private void loadzipthread(final File file, int newstatus) {
		showprogressbar();
		new Thread(new Runnable() {
			public void run() {
				namegpxinzip = Misc.findinzip(file, ".gpx");
				if (namegpxinzip == null) {
					namegpxinzip = file.getName();
					namegpxinzip = namegpxinzip.substring(0, namegpxinzip.length() - 4);
					namegpxinzip = namegpxinzip + ".gpx";
				}
				if (rootgpx > 0) Misc.unzip(file, "", null);
				else Misc.unzip(file, "", "");
				if (Misc.givefile(file.getName() + "x").exists()) // parcours exceptionnel
					Misc.unzip(Misc.givefile(file.getName() + "x"), "", "");
				activity.runOnUiThread(new Runnable() {
					public void run() {
						File file = Misc.givefile(namegpxinzip);
						// Nested routes go back through runloadedparcours aiming at the menu; the
						// root loads the gpx directly, where a negative newstatus means
						// STATE_MENUWALK and so the intro.
						if (rootgpx > 0) runloadedparcours(namegpxinzip.substring(0, namegpxinzip.length() - 4), false, false, STATE_MENUNEW);
						else if (newstatus < 0) loadgpxthread(file, true, STATE_MENUWALK);
						else loadgpxthread(file, true, newstatus);
					}
				});
			}
		}).start();
	}

	/**
	 * Pushes a nested level: the depth rises and the name without its last four characters joins
	 * namegpx, so "trail.gpx" gives "trail" and the zip "trail.zip". Tiles are cleared if the zip
	 * carries some, then the zip is extracted.
	 */
	private void runloadedzipparcours(String filename) {
		rootgpx++;
		if (namegpx == null) namegpx = new ArrayList<>();
		namegpx.add(filename.substring(0, filename.length() - 4));
		File file = Misc.givefile(filename.substring(0, filename.length() - 4) + ".zip");
		namegpxinzip = Misc.findinzip(file, ".gpx");
		if (Misc.tileinzip(file)) {
			Misc.deletefiledir(Misc.givefile("tiles"));
		}
		loadzipthread(file, -1);
	}

	/**
	 * Loads a route by base name, or choosenparcours when the name is null. An extracted gpx is
	 * reused unless unzip is true or the file is missing, and fresh tiles force a new extraction.
	 */
	private void runloadedparcours(final String namegpx, final boolean unzip, boolean updatetiles, final int etat) {
		String namefile = namegpx;
		if (namefile == null) namefile = choosenparcours.name;
		File file = Misc.givefile(namefile + ".zip");
		boolean overwritetiles = false;
		if (updatetiles && Misc.tileinzip(file)) {
			Misc.deletefiledir(Misc.givefile("tiles"));
			overwritetiles = true;
		}
		namegpxinzip = Misc.findinzip(file, ".gpx");
		File gpxfile = Misc.givefile(namegpxinzip); // il peut y avoir plusieurs gpx!
		if (gpxfile.exists() && !unzip) {
			if (overwritetiles) loadzipthread(file, etat);
			else loadgpxthread(gpxfile, true, etat);
		} else {
			// Removes the intro images that initintrowalk looks for before the zip is extracted
			// again.
			Misc.givefile("background.jpg").delete();
			Misc.givefile("logo.png").delete();
			loadzipthread(file, -1);
		}
	}

	/**
	 * Reads the text on the UI thread, parses it on gpx.thread, then on the UI thread loads the
	 * game, sets the map mode, moves the camera to the route's launch view and sets the status. An
	 * unreadable file leaves gpx with a null filename and only sets status.
	 */
	private void loadgpxthread(final File _gpxfile, final boolean fromzip, final int nstatus) {
		gpx = new GPX(activity);
		String res = Misc.lirefichierexterne(_gpxfile);
		if (res == null) {
			gpx.filename = null;
			status = nstatus;
			return;
		}
		gpx.datagpx = res;
		showprogressbar();
		gpx.filename = _gpxfile.getName();
		gpx.thread = new Thread(new Runnable() {
			public void run() {
				gpx.GPXload(null);
				gpx.diesefiltre();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							game = Game.load(gpx.filename);
							game.setgpx(gpx);
							Game.parcours = choosenparcours;
							// setwithgame tells the route whether a game goes with it.
							if (game.isempty()) gpx.setwithgame(false);
							else gpx.setwithgame(true);
							gpx.markerdraggable = false;
							carte.gpx = gpx;
							if (nstatus == STATE_WALK || nstatus == STATE_MENUNEW ||
									nstatus == STATE_MENUWALK) {
								// Walk states start in terrain mode. The letter at index 4 of the
								// first tile file name picks the mode, as Carte.tilefile names
								// the tiles.
								carte.mode_carte = Carte.MODE_TERRAIN; // mettre toutes les cartes à jour
								if (fromzip) { // modifier si les tiles y existent
									File tiles = Misc.givefile("tiles");
									if (tiles.exists() && tiles.isDirectory()) {
										File[] files = tiles.listFiles();
										if (files != null)
											if (files.length > 0) {
												String letter = files[0].getName().substring(4, 5); // lettre après "tile"
												if (letter.compareTo("s") == 0) carte.mode_carte = Carte.MODE_OSM;
												if (letter.compareTo("c") == 0) carte.mode_carte = Carte.MODE_OCM;
												if (letter.compareTo("t") == 0) carte.mode_carte = Carte.MODE_OTM;
												if (letter.compareTo("n") == 0)
													carte.mode_carte = Carte.MODE_NORMAL;
												if (letter.compareTo("r") == 0)
													carte.mode_carte = Carte.MODE_TERRAIN;
												if (letter.compareTo("p") == 0)
													carte.mode_carte = Carte.MODE_SATELLITE;
												if (letter.compareTo("i") == 0)
													carte.mode_carte = Carte.MODE_IGN;
											}
									}
								}
								// Remembered so that non-walk states loaded later restore this
								// mode.
								memomodecarte = carte.mode_carte;
								carte.drawmarkers = false;
								carte.initmap(R.id.credits, R.id.scale);
								if (carte.tileOverlay != null) carte.tileOverlay.clearTileCache();
								carte.restrictedmode(true);
							} else {
								carte.mode_carte = memomodecarte;
								carte.initmap(R.id.credits, R.id.scale);
								carte.restrictedmode(false);
							}
							carte.resettrace(true);
							// The camera goes to the launch position and zoom that GPXload placed
							// in gpx.optim.
							carte.gotopoint(gpx.optim.optilat, gpx.optim.optilon, gpx.optim.optizoom, 0, 2);
							status = nstatus;
							// STATE_MENUWALK goes through changestatus to show the intro; other
							// states go through playgame.
							if (nstatus != STATE_MENUWALK) playgame();
							else changestatus(nstatus);
						}
					});

			}
		});
		gpx.thread.start();
	}

	/**
	 * Opens a route linked from currentwpt or named by filename. With no filename, the point's
	 * load name is used; if it has none, its immediate name or link opens straight away. "CODE@?"
	 * asks the user for a code. Otherwise the last path part names the zip, found on disk, then in
	 * assets, then through a server check by code.
	 */
	private void launchothergpx(String filename) {
		if (filename == null) {
			filename = currentwpt.toloadgpx();
			if (filename == null) {
				filename = currentwpt.immediategpx(); // peut être null si server
				if (filename == null) filename = currentwpt.link;
				runloadedzipparcours(filename);
				return;
			}
		}
		String code = filename;
		if (code.startsWith("CODE@?")) {
			Alert.alertesaisie(Misc.activity.getResources().getString(R.string.txt_avis5),
					"\n" + Misc.activity.getResources().getString(R.string.txt_main3),
					2,
					"",
					Misc.activity.getResources().getString(R.string.txt_avis6),
					new ParamRunnable(null) {
						public void run() {
							String usercode = (String) this.param;
							Parcours.checkcodeuser(usercode, 100, false,
									new ParamRunnable(null) {
										public void run() {
											runloadedzipparcours(Parcours.parcoursnouv.name + ".gpx");
										}
									}, null,
									Misc.activity.getResources().getString(R.string.txt_main5),
									Misc.activity.getResources().getString(R.string.txt_avis3),
									Misc.activity.getResources().getString(R.string.txt_avis2),  // abandon
									Misc.activity.getResources().getString(R.string.txt_avis2));
						}
					}, null,
					null);
			return;
		}
		// "CODE@k/3/x.gpx" splits into "CODE@k", "3" and "x.gpx", giving zip "x", key "k" after
		// the five-character prefix, and numencours 3; with only two parts numencours stays 100.
		final String[] decomposition = code.split("/");
		final String baseName = decomposition[decomposition.length - 1];
		final String zip = baseName.substring(0, baseName.length() - 4);
		File file = Misc.givefile(zip + ".zip");
		if (file.exists()) runloadedzipparcours(zip + ".gpx");
		else if (Misc.existfileinasset(zip + ".zip")) {
			Misc.copyfromasset(zip + ".zip", Misc.givefile(zip + ".zip"));
			runloadedzipparcours(zip + ".gpx");
		} else {
			final String key = decomposition[0];
			// A name without the "CODE@" prefix and no local or asset copy does nothing.
			if (!key.startsWith("CODE@")) return;
			int numencours = 100;
			if (decomposition.length > 2) numencours = Integer.valueOf(decomposition[1]);
			Parcours.checkcodeuser(key.substring(5), numencours, false,
					new ParamRunnable(null) {
						public void run() {
							if (!generic) {
								Parcours pref = (Parcours) this.param;
								ArrayList<Parcours> list = Parcours.loadall();
								list.add(pref);
								Parcours.saveall(list);
							}
							runloadedzipparcours(zip + ".gpx");
						}
					}, null,
					Misc.activity.getResources().getString(R.string.txt_main5),
					Misc.activity.getResources().getString(R.string.txt_avis3),
					Misc.activity.getResources().getString(R.string.txt_avis2),  // abandon
					Misc.activity.getResources().getString(R.string.txt_avis2));
		}
	}

	/**
	 * Lets content draw under the status bar: transparent drawer background, layout flags and a
	 * negative top margin of the status bar height on the coordinator, with mainview filling it.
	 */
	private void removeactionbar() {
		activity.findViewById(R.id.drawer_layout).setBackgroundColor(
				activity.getResources().getColor(R.color.transparent));
		// permettre d'agir sous la barre de titre
		activity.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		CoordinatorLayout layout = activity.findViewById(R.id.coordinatorlayout);
		DrawerLayout.LayoutParams clp = new DrawerLayout.LayoutParams(
				DrawerLayout.LayoutParams.MATCH_PARENT,
				DrawerLayout.LayoutParams.MATCH_PARENT);
		clp.setMargins(0, -statusbar, 0, 0);
		layout.setLayoutParams(clp);
		CoordinatorLayout.LayoutParams clp2 = new CoordinatorLayout.LayoutParams(
				CoordinatorLayout.LayoutParams.MATCH_PARENT,
				CoordinatorLayout.LayoutParams.MATCH_PARENT);
		clp2.setMargins(0, 0, 0, 0);
		mainview.setLayoutParams(clp2);
	}

	/**
	 * Undoes fullscreen: removes the game frame, shows the bottom bar, the map area above it,
	 * credits and scale, then rebuilds the map screen.
	 */
	private void removebackgroundgame() {
		FrameLayout framerun = (FrameLayout) findViewById(R.id.framerun);
		mainview.removeView(framerun);
		FrameLayout bottombar = (FrameLayout) findViewById(R.id.bottombar);
		if (bottombar != null) bottombar.setVisibility(View.VISIBLE);
		RelativeLayout relativelayout = (RelativeLayout) findViewById(R.id.relativemap);
		relativelayout.setVisibility(View.VISIBLE);
		MiscView.placeview(relativelayout, new MiscRect(0, 0, width, height - height / 15));
		findViewById(R.id.credits).setVisibility(View.VISIBLE);
		findViewById(R.id.scale).setVisibility(View.VISIBLE);
		changeinstance(INST_MAP);
	}
}
