/*
 * Base class for the test classes. It starts `MainActivity` as the host device would, and reads
 * and touches what is on screen. `launch` fills the shared fields `activity`, `controller` and
 * `lm`, so it or an equivalent setup must run before `fix`, which uses `lm`. The readers walk only
 * the visible views under `MainActivity.mainview`. `wait` moves the main looper's clock, while
 * `until` also sleeps real time so the program's background threads can finish. `chapel` writes a
 * replacement route file and opens it through the map.
 */
package com.brirolio.leduchet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.brilabex.walk.Common;
import com.brirolio.maplib.Carte;
import com.brirolio.misclib.Misc;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the tests of the program share: starting it as its host does, and reading and touching its screen. */
abstract class Host {

    /**
     * Set by `launch`, or directly by a test that starts the activity another way. Subclasses use
     * them to call activity methods and to destroy the activity before a relaunch.
     */
    MainActivity activity;
    org.robolectric.android.controller.ActivityController<MainActivity> controller;
    /**
     * `fix` sends its locations through this manager, so it must be set before `fix` is called.
     */
    LocationManager lm;

    /** Starts the program as the host does: location permission granted, GPS on. */
    void launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Every media source reports a 60000 ms length and no preparation delay. Without
        // registered media info, `ShadowMediaPlayer` fails on a source it does not know, and the
        // program's sounds would not play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // `setup` takes the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        until(() -> MainActivity.mainview != null && shows("Welcome to Le Duchet"));
    }

    static void wait(int ms) {
        // Advances the looper's clock by `ms` and runs the tasks due in that time. No real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the route loading threads work until the screen shows what is awaited. */
    static void until(java.util.function.BooleanSupplier done) {
        // Each round moves the looper 50 ms ahead while sleeping only 20 ms of real time, so
        // looper time runs ahead of the real clock. After 20 s of real time, or on an interrupt,
        // it returns without failing.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            wait(50);
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    void fix(double lat, double lon) {
        // A location with both its time and its elapsed-realtime set is complete, which the
        // framework requires before delivering it. The 5 m accuracy is within what the program
        // treats as a usable fix. The 1000 ms idle afterwards lets the program react before the
        // test checks the screen.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        wait(1000);
    }

    static List<View> views(View v, List<View> out) {
        // The walk is depth-first, parent before children. A view that is not `VISIBLE` is skipped
        // together with its whole subtree. `out` is filled in place and also returned, so calls
        // can be chained.
        if (v.getVisibility() != View.VISIBLE) return out;
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Returns the texts in tree order, so `shows` matches any visible text in any part of the
     * screen.
     */
    List<String> texts() {
        List<String> t = new ArrayList<>();
        for (View v : views(MainActivity.mainview, new ArrayList<>())) if (v instanceof TextView) t.add(((TextView) v).getText().toString());
        return t;
    }

    boolean shows(String s) {
        for (String t : texts()) if (t.contains(s)) return true;
        return false;
    }

    /** The visible image with this drawable, like a button of the bottom bar. */
    View icon(int drawable) {
        // Returns the first visible image whose drawable was created from this resource id, or
        // null when there is none. That lets `tap`'s null check report a missing button.
        for (View v : views(MainActivity.mainview, new ArrayList<>()))
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                    && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable) return v;
        return null;
    }

    void tap(View v) {
        // A missing view fails the test here rather than with a `NullPointerException`. The 500 ms
        // idle after the click lets the new screen build.
        assertNotNull(v);
        v.performClick();
        wait(500);
    }

    void menu() {
        // The intro stays for three seconds, so after 3000 ms of looper time the menu must be
        // showing.
        wait(3000);
        assertTrue(texts().toString(), shows("LE PARCOURS"));
    }

    List<String> markers() {
        List<String> t = new ArrayList<>();
        // Only visible markers count, so points hidden by a filter are left out.
        for (Marker m : Carte.gmap.markers) if (m.visible) t.add(m.getTitle());
        return t;
    }

    void walkmap() {
        menu();
        tap(MainActivity.mainview.findViewById(R.id.parcours));
    }

    /** Centres the map on the marker, then taps the middle of the map. */
    void tapmarker(String title) {
        Marker marker = null;
        // If several markers share the title, the last one wins.
        for (Marker m : Carte.gmap.markers) if (title.equals(m.getTitle())) marker = m;
        assertNotNull(markers().toString(), marker);
        // Centring the marker at zoom 17 and then tapping the middle of the map hits the marker
        // whatever the screen size.
        Carte.gmap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 17));
        View map = Carte.mapFragment.getView();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, read as a single tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        wait(500);
    }


    /** Writes the chapel's route (these points, this game, map tiles holding their own names) in place of the one of the assets, and opens it from its point. */
    void chapel(String points, String game, String... tiles) throws java.io.IOException {
        // Overwrites any earlier `Chapelle.zip`. The try-with-resources closes the archive before
        // the program opens it.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(Misc.givefile("Chapelle.zip")))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("Chapelle.gpx"));
            zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\"><name>La chapelle</name>" + points + "</gpx>\n")
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            if (game != null) {
                zip.putNextEntry(new java.util.zip.ZipEntry("Chapelle.game"));
                zip.write(game.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            for (String tile : tiles) {
                zip.putNextEntry(new java.util.zip.ZipEntry("tiles/" + tile));
                // Each tile stores its own name as its bytes, so a test can read a tile back and
                // tell which file it came from.
                zip.write(tile.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        // The chapel point of the main route opens this nested route through its view icon.
        walkmap();
        tapmarker("La chapelle");
        tap(icon(R.drawable.ic_visibility));
    }
}
