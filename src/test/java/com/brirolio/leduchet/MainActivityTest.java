/*
 * Checks the program's screens with the route that ships in its assets: the intro and menu, the
 * map with its track and markers, GPS fixes that open points or sound the off-track alert, marker
 * and list taps, the relief profile, settings and languages, position info, filters, credits, a
 * nested route, quitting, orientation, and chapel routes written by `Host.chapel`. Every test
 * starts from `launch` in `start`, so `activity`, `controller` and `lm` are always set.
 */
package com.brirolio.leduchet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Host {

    @Before
    public void start() {
        launch();
    }

    @Test
    public void theIntroShowsTheRouteThenTheMenuAfterThreeSeconds() {
        assertTrue(texts().toString(), shows("Welcome to Le Duchet"));
        assertFalse(shows("LE PARCOURS"));
        menu();
        assertTrue(shows("LES POINTS D'INTÉRÊT") && shows("LE RELIEF"));
        assertNotNull("settings in the bottom bar", icon(R.drawable.ic_settings));
        assertNotNull("credits in the bottom bar", icon(R.drawable.ic_link));
    }

    @Test
    public void theMapShowsTheTrackAndItsMarkers() {
        walkmap();
        assertFalse(Carte.gmap.polylines.isEmpty());
        // The first point of the first track line must lie at latitude 46.45, within 1e-6.
        assertEquals(46.45, Carte.gmap.polylines.get(0).points.get(0).latitude, 1e-6);
        List<String> titles = markers();
        assertTrue(titles.toString(), titles.contains("L'église") && titles.contains("Le lavoir") && titles.contains("La chapelle"));
        // The `#Credits` point is kept off the map. The credits test shows it on its own page.
        assertFalse(titles.contains("#Credits"));
        assertNotNull("the scale bar", ((ViewGroup) activity.findViewById(R.id.scale)).getChildAt(0));
        LatLng target = Carte.gmap.getCameraPosition().target;
        assertEquals(46.453, target.latitude, 0.01);
        assertNotNull("the list of points in the bottom bar", icon(R.drawable.ic_mentions));
        assertNotNull(icon(R.drawable.ic_sort));
    }

    @Test
    public void aFixNearAPointOpensItsViewWithASoundAndAFixBeyond70MetresClosesIt() {
        walkmap();
        // This fix is far from the lavoir. The next one, near it, opens its view and plays a
        // sound. Coming back here, beyond 70 m, closes the view again.
        fix(46.45000, 5.55130);
        assertFalse(shows("Le lavoir restauré"));
        fix(46.45185, 5.55480);
        assertTrue(MainActivity.status + " " + texts().toString(), shows("restauré en 1998"));
        assertTrue(Misc.sonplaying());
        fix(46.45000, 5.55130);
        assertFalse(shows("restauré en 1998"));
        // After the view closes, `status` must again hold 4, the value the assertion message calls
        // the walk.
        assertEquals("back to the walk", 4, MainActivity.status);
        // A fix near a direction point shows its instruction and its arrow.
        fix(46.45012, 5.55390);
        assertTrue(texts().toString(), shows("Continuer tout droit"));
        assertNotNull("the arrow of a direction point", icon(R.drawable.f_continue));
    }

    @Test
    public void leavingTheTrackPlaysTheAlertOnce() {
        walkmap();
        // Two fixes on the track come first so the program knows the walker is following it. The
        // sound is then stopped so the check below sees only a new alert.
        fix(46.45000, 5.55050);
        fix(46.45000, 5.55080);
        Misc.stopson();
        // From 46.45000 to 46.44920 is 0.0008° of latitude, about 89 m off the track.
        fix(46.44920, 5.55080);
        assertTrue("90 m away", Misc.sonplaying());
        Misc.stopson();
        // A second fix that is still off the track must not replay the alert.
        fix(46.44910, 5.55090);
        assertFalse(Misc.sonplaying());
    }

    @Test
    public void aMarkerTapOpensThePointOrStartsItsGame() {
        walkmap();
        tapmarker("L'église");
        assertTrue(texts().toString(), shows("clocher comtois"));
        assertNotNull("its picture", ((ImageView) MainActivity.mainview.findViewById(R.id.vue)).getDrawable());
        tap(icon(R.drawable.ic_back));
        assertFalse(shows("clocher comtois"));
        tapmarker("La fontaine");
        assertTrue(texts().toString(), shows("coule depuis 1850"));
        // Tapping the run frame starts the fountain's game. Tapping its topmost layer then ends
        // the game.
        tap(activity.findViewById(R.id.framerun));
        View last = ((ViewGroup) com.brirolio.gamelib.Game.fl_run.fl).getChildAt(((ViewGroup) com.brirolio.gamelib.Game.fl_run.fl).getChildCount() - 1);
        tap(last);
        assertFalse("the game ended and the map is back", shows("coule depuis 1850"));
        assertNotNull(activity.findViewById(R.id.bottombar));
    }

    @Test
    public void theListOfPointsOpensThePointTapped() {
        menu();
        tap(MainActivity.mainview.findViewById(R.id.poi));
        ListView list = null;
        for (View v : views(MainActivity.mainview, new ArrayList<>())) if (v instanceof ListView) list = (ListView) v;
        assertNotNull(list);
        // Measuring and laying out the list gives it a size, which its rows need before they can
        // be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        List<String> rows = new ArrayList<>();
        // The rows are read from `MainActivity.liste` in adapter order, so `indexOf` gives the
        // position to click.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(MainActivity.liste[i].text);
        assertTrue(rows.toString(), rows.contains("L'église") && rows.contains("Le lavoir") && !rows.contains("#Credits"));
        shadowOf(list).performItemClick(rows.indexOf("L'église"));
        wait(500);
        assertTrue(shows("clocher comtois"));
    }

    @Test
    public void theReliefShowsTheProfileAndATapOpensAPoint() {
        menu();
        tap(MainActivity.mainview.findViewById(R.id.relief));
        ImageView relief = MainActivity.mainview.findViewById(R.id.scroll).findViewById(R.id.relief);
        assertNotNull(relief.getDrawable());
        boolean opened = false;
        // Touches the right edge of the profile every 2 px from the top, letting each touch run
        // 200 ms. It stops as soon as `status` turns 19, which the assertion below takes as a
        // point opened.
        for (int y = 0; y < relief.getHeight() && !opened; y += 2) {
            long t = SystemClock.uptimeMillis();
            relief.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, relief.getWidth() - 5, y, 0));
            wait(200);
            opened = MainActivity.status == 19;
        }
        assertTrue("a point of the profile opened", opened);
    }

    @Test
    public void theSettingsAreSavedAndReadBack() {
        menu();
        tap(icon(R.drawable.ic_settings));
        Switch follow = MainActivity.mainview.findViewById(R.id.followgps);
        Switch eco = MainActivity.mainview.findViewById(R.id.modeeco);
        assertTrue(follow.isChecked());
        follow.setChecked(false);
        eco.setChecked(true);
        tap(icon(R.drawable.ic_valid));
        assertNull(MainActivity.mainview.findViewById(R.id.followgps));
        // A fresh `Common` reads the options back from storage, which proves that the valid tap
        // saved them.
        Common again = new Common(activity);
        assertFalse(again.options.followgps);
        assertTrue(again.options.modeeco);
    }

    @Test
    public void theLanguageChosenChangesTheTextsOfTheRoute() {
        menu();
        tap(icon(R.drawable.ic_settings));
        assertTrue(shows("Anglais"));
        // The language control is the icon's parent row. If the parent is not a `View`, null is
        // passed, and `tap` fails the test.
        tap(icon(R.drawable.ic_language).getParent() instanceof View ? (View) icon(R.drawable.ic_language).getParent() : null);
        ((android.widget.RadioButton) MainActivity.mainview.findViewById(R.id.lng_fr)).setChecked(true);
        tap(icon(R.drawable.ic_valid));
        assertEquals("fr", Misc.language);
        assertTrue(shows("Français"));

        // Limiting the route to English and German must leave no French button the next time the
        // choice opens.
        MainActivity.gpx.pref.languages = new String[]{"en", "de"};
        tap((View) icon(R.drawable.ic_language).getParent());
        assertNull("no French button", MainActivity.mainview.findViewById(R.id.lng_fr));
        ((android.widget.RadioButton) MainActivity.mainview.findViewById(R.id.lng_de)).setChecked(true);
        tap(icon(R.drawable.ic_valid));
        assertEquals("de", Misc.language);
    }

    @Test
    public void theInfoGivesThePositionDistancesAndClimb() {
        walkmap();
        // The fix sets the position. The two back taps return to the menu, and the reopened map's
        // info page shows that position to five decimals along with the climb.
        fix(46.45180, 5.55480);
        tap(icon(R.drawable.ic_back));
        tap(icon(R.drawable.ic_back));
        walkmap();
        tap(icon(R.drawable.ic_mentions));
        assertTrue(texts().toString(), shows("N 46.45180"));
        assertTrue(shows("Dénivelée positive : 32 / 50m"));
    }

    @Test
    public void theFiltersHideThePointsOfAnotherKind() {
        walkmap();
        tap(icon(R.drawable.ic_sort));
        Spinner spinner = null;
        for (View v : views(MainActivity.mainview, new ArrayList<>())) if (v instanceof Spinner) spinner = (Spinner) v;
        assertNotNull(spinner);
        // The third filter entry keeps the fountain and hides the church.
        spinner.setSelection(2);
        wait(200);
        tap(icon(R.drawable.ic_valid));
        List<String> titles = markers();
        assertTrue(titles.toString(), titles.contains("La fontaine"));
        assertFalse(titles.contains("L'église"));
    }

    @Test
    public void theCreditsShowTheHiddenPoint() {
        menu();
        tap(icon(R.drawable.ic_link));
        assertTrue(texts().toString(), shows("mairie du Duchet"));
        tap(icon(R.drawable.ic_back));
        assertTrue(shows("LE PARCOURS"));
    }

    @Test
    public void aPointOpensItsNestedRouteFromTheAssetsAndBackReturns() {
        walkmap();
        tapmarker("La chapelle");
        assertTrue(shows("domine le village"));
        tap(icon(R.drawable.ic_visibility));
        // The nested route's game starts on a background load, so the test waits for its welcome
        // text.
        until(() -> shows("Bienvenue à la chapelle"));
        assertTrue(texts().toString(), shows("Bienvenue à la chapelle"));
        View last = com.brirolio.gamelib.Game.fl_run.fl.getChildAt(com.brirolio.gamelib.Game.fl_run.fl.getChildCount() - 1);
        tap(last);
        // Tapping the game's top layer asks whether to quit, and the positive answer returns to
        // the main route with its markers.
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.txt_main7), shadowOf(quit).getMessage().toString().trim());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> markers().contains("L'église"));
        assertTrue(markers().toString(), markers().contains("L'église"));
    }

    @Test
    public void backAsksBeforeQuitting() {
        menu();
        activity.onBackPressed();
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.txt_main7), shadowOf(quit).getMessage().toString().trim());
        // Refusing to quit must leave the activity running.
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        wait(200);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void turningTheDeviceKeepsTheRouteUpright() {
        menu();
        // Switching the qualifiers to landscape and passing the new configuration to the activity
        // must leave it requesting portrait.
        RuntimeEnvironment.setQualifiers("+land");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void aRouteWithoutATrackOpensAsTilesAndAWebPointIsBlankedWhenLeft() throws Exception {
        // Two points with no track and no game. The route must open as a grid of tiles showing the
        // point names.
        chapel("<wpt lat=\"46.45560\" lon=\"5.55460\"><name>La chapelle Saint-Roch</name><desc>Bâtie en 1636.</desc><inf>2</inf></wpt>"
                + "<wpt lat=\"46.45580\" lon=\"5.55500\"><name>Le calvaire</name><link>https://www.gameserver.example/calvaire.html</link><inf>2</inf></wpt>", null);
        until(() -> shows("Le calvaire") && shows("La chapelle Saint-Roch"));
        View tile = null;
        for (View v : views(MainActivity.mainview, new ArrayList<>()))
            if (v instanceof TextView && ((TextView) v).getText().toString().equals("Le calvaire")) tile = (View) v.getParent();
        tap(tile);
        android.webkit.WebView page = MainActivity.mainview.findViewById(R.id.webview);
        // A point with a link opens that page in the web view. Leaving it loads `about:blank`, so
        // the page does not keep running.
        assertEquals("https://www.gameserver.example/calvaire.html", shadowOf(page).getLastLoadedUrl());
        tap(icon(R.drawable.ic_back));
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        assertTrue(shows("La chapelle Saint-Roch"));
    }

    @Test
    public void aRouteWithTilesOpensOfflineInTheMapModeOfItsTileLetter() throws Exception {
        // A track and two tile files whose names start with `tilec`. The route must open without a
        // network connection in the map mode tied to that letter, with its credits line.
        chapel("<wpt lat=\"46.45560\" lon=\"5.55460\"><name>La chapelle Saint-Roch</name><inf>2</inf></wpt><trk><trkseg>"
                + "<trkpt lat=\"46.45560\" lon=\"5.55460\"><ele>470</ele></trkpt><trkpt lat=\"46.45600\" lon=\"5.55520\"><ele>475</ele></trkpt></trkseg></trk>",
                null, "tilec15#16890#11614.png", "tilec16#33781#23229.png");
        until(() -> markers().contains("La chapelle Saint-Roch"));
        assertEquals(Carte.MODE_OCM, Carte.mode_carte);
        assertEquals("Data carto. OpenCycleMap", ((TextView) activity.findViewById(R.id.credits)).getText().toString());
        assertTrue(Carte.noconnexion);
        // The provider serves the zipped tile that matches zoom 16, x 33781, y 23229, whose bytes
        // are its own name. x 33782 has no file in the archive, so the provider answers `NO_TILE`
        // instead of fetching it.
        assertEquals("tilec16#33781#23229.png", new String(Carte.gmap.tileOverlays.get(0).tileProvider.getTile(33781, 23229, 16).data, "UTF-8"));
        assertSame("no tile is fetched offline", com.google.android.gms.maps.model.TileProvider.NO_TILE, Carte.gmap.tileOverlays.get(0).tileProvider.getTile(33782, 23229, 16));
    }
}
