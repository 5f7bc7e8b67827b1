/*
 * Loads one GPX text from routeFile into a fresh GPX before each test, then checks what the load
 * derived (segments, points of interest, filters, climb, map centre) and how the walk, profile and
 * map code read the loaded route. setUp builds Misc, sets its metrics and builds Carte before the
 * GPX is made, so every test starts from that state. Some tests reload altered copies of the same
 * text to add a document type, comments or an extra segment.
 */
package com.brirolio.maplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.os.Looper;
import android.util.Base64;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brilabex.walk.Profil;
import com.brilabex.walk.Walk;
import com.brirolio.misclib.Liste;
import com.brirolio.misclib.Misc;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    /** Two segments along latitude 46: 0.001 degree of longitude is about 77 m. */
    public static String routeFile() {
        // Builds the GPX as plain text: a name, a pref JSON, two tagged points of interest, a
        // #Credits waypoint and one track of two segments.
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"test\">\n<name>Boucle</name>\n");
        // The pref JSON holds one filter group "Type" with items Tous, Patrimoine and Eau, so
        // selecting index 1 keeps Patrimoine points only.
        gpx.append("<pref>{\"Background\":\"\",\"Logo\":\"\",\"Navcolor\":\"#FFA3C32A\",\"Menucolor\":\"#FF253D53\",\"Textcolor\":\"#FFFFFFFF\","
                + "\"Modecarte\":1,\"Nblevels\":3,\"Filtres\":[{\"Title\":\"Type\",\"Items\":[\"Tous\",\"Patrimoine\",\"Eau\"]}]}</pref>\n");
        // Église and Lavoir carry different filter values, so a filter on Patrimoine keeps one and
        // drops the other.
        gpx.append(poi(46.0010, 5.7050, "Église", "Type#Patrimoine"));
        gpx.append(poi(46.0010, 5.7080, "Lavoir", "Type#Eau"));
        // The #Credits waypoint must not show in the point list or among the map markers.
        gpx.append("<wpt lat=\"46.0000\" lon=\"5.7000\"><name>#Credits</name><desc>Textes : mairie</desc></wpt>\n");
        gpx.append("<trk><name>Boucle</name><trkseg>\n");
        // Only rises add to the climb: 240 to 250 (+10) and 250 to 276 (+26) give 36, and the
        // falls back to 240 add nothing.
        double[] ele = {240, 250, 276, 260, 240, 240};
        // Longitudes run 5.7000 to 5.7100 in steps of 0.002 (about 154 m). Locale.ROOT keeps a dot
        // as the decimal separator whatever the default locale.
        for (int i = 0; i < ele.length; i++)
            gpx.append("<trkpt lat=\"46.0000\" lon=\"" + String.format(java.util.Locale.ROOT, "%.4f", 5.700 + i * 0.002) + "\"><ele>" + ele[i] + "</ele></trkpt>\n");
        gpx.append("</trkseg><trkseg>\n");
        // The second segment lies about 1.1 km north at latitude 46.0100, flat at 300 m so its
        // climb is 0. Its middle point, at longitude 5.7020, is named Belvédère.
        for (int i = 0; i < 3; i++)
            gpx.append("<trkpt lat=\"46.0100\" lon=\"" + String.format(java.util.Locale.ROOT, "%.4f", 5.700 + i * 0.002) + "\"><ele>300</ele>"
                    + (i == 1 ? "<name>Belvédère</name>" : "") + "</trkpt>\n");
        gpx.append("</trkseg></trk>\n</gpx>\n");
        return gpx.toString();
    }

    /**
     * The comment field is "##" followed by the Base64 of a JSON object holding the filter string.
     * NO_WRAP keeps the encoding on one line.
     */
    private static String poi(double lat, double lon, String name, String filters) {
        String json = "{\"Filters\":\"" + filters + "\"}";
        return "<wpt lat=\"" + lat + "\" lon=\"" + lon + "\"><name>" + name + "</name><cmt>##"
                + Base64.encodeToString(json.getBytes(), Base64.NO_WRAP) + "</cmt><inf>2</inf></wpt>\n";
    }

    /**
     * Rebuilt in setUp, so no test sees another test's changes.
     */
    private Activity activity;
    private GPX gpx;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume before the libraries receive
        // it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        new Misc(activity);
        Misc.initMetrics(activity.getResources().getDisplayMetrics(), 0);
        new Carte(activity);
        gpx = new GPX(activity);
        gpx.filename = "Boucle.gpx";
        gpx.GPXload(routeFile());
    }

    /**
     * Builds a bare "gps" Location with only a latitude and a longitude, the argument type
     * nearpoint takes.
     */
    private static Location at(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    @Test
    public void gpxloadReadsTheTrackPointsViewFiltersAndClimb() {
        assertEquals("Boucle", gpx.name);
        assertTrue(gpx.isreadytouse());
        assertEquals(2, gpx.nbsegs());
        assertEquals(6, gpx.trk[0].seg[0].wpt.length);
        assertEquals(3, gpx.poi.length);
        assertEquals("Type", gpx.pref.filtres.get(0).title);
        assertEquals(3, gpx.pref.filtres.get(0).items.size());
        assertTrue(gpx.hasfilters());
        // Up from 240 m to 276 m and back down: 36 m of climb.
        assertEquals(36, gpx.trk[0].seg[0].deniveleetotale, 0.01);
        assertEquals(36, gpx.trk[0].seg[0].wpt[5].denivelee, 0.01);
        assertEquals(0, gpx.trk[0].seg[1].deniveleetotale, 0.01);
        assertEquals(3, gpx.trk[0].seg[0].wpt[0].typeinfo);
        assertEquals(4, gpx.trk[0].seg[0].wpt[5].typeinfo);
        // The expected centre is the middle of the route's extent: latitude 46.000 to 46.010 gives
        // 46.005, longitude 5.700 to 5.710 gives 5.705.
        assertEquals(46.005, gpx.optim.optilat, 0.01);
        assertEquals(5.705, gpx.optim.optilon, 0.01);
        assertTrue(gpx.optim.optizoom > 10);
        // The filters travel back into the route's <pref>.
        GPXpref again = new GPXpref();
        again.initjsonpref(gpx.pref.createjsonpref());
        assertEquals(gpx.pref.filtres.get(0).items, again.filtres.get(0).items);

        // A document type and comments are left out of the tree.
        gpx.GPXload(routeFile().replace("<gpx version", "<!DOCTYPE gpx>\n<gpx version").replace("<trk>", "<!-- loop > 1 km --><trk>"));
        assertEquals("Boucle", gpx.name);
        assertEquals(3, gpx.poi.length);
        assertEquals(2, gpx.nbsegs());
    }

    @Test
    public void walkAlertsOnceForEachExcursionOutsideTheCorridor() {
        Walk walk = new Walk(activity);
        assertFalse(walk.update(gpx, 46.0000, 5.7010));
        assertFalse(walk.update(gpx, 46.0001, 5.7020));
        // 0.0006 degree of latitude is about 67 m, far enough off the track along 46.0000 to
        // alert. 46.0001 (about 11 m) still counts as on the track.
        assertTrue("60 m from the track", walk.update(gpx, 46.0006, 5.7030));
        assertFalse("still away: no second alert", walk.update(gpx, 46.0008, 5.7040));
        // Coming back onto the track rearms the alert, so the next fix 0.0007 degree south (about
        // 78 m) alerts again.
        assertFalse(walk.update(gpx, 46.0000, 5.7050));
        assertTrue("a new excursion", walk.update(gpx, 45.9993, 5.7060));
    }

    @Test
    public void theNearestTrackPointIsNotTakenFromALonePoint() {
        // Adds a third segment holding a single point far away at 47, 6.
        gpx.GPXload(routeFile().replace("</trkseg></trk>", "</trkseg><trkseg><trkpt lat=\"47.0\" lon=\"6.0\"><ele>0</ele></trkpt></trkseg></trk>"));
        // The point of the first segment nearest longitude 5.7041 is index 2 (5.7040), about 8 m
        // away, which memoj 0 and memok 2 must match.
        assertTrue(gpx.trackdistance(46.0001, 5.7041));
        assertEquals(0, gpx.memoj);
        assertEquals(2, gpx.memok);
    }

    @Test
    public void nearpointFindsAPointWithin35MetresOnly() {
        // 0.0002 degree north of Église is about 22 m, inside 35 m. 0.0006 degree north, on the
        // next line, is about 67 m and gives null.
        assertEquals("Église", gpx.nearpoint(at(46.0012, 5.7050), 35).name);
        assertNull(gpx.nearpoint(at(46.0016, 5.7050), 35));
        // A named track point counts too: 5.7021 is about 8 m from Belvédère at 5.7020.
        assertEquals("Belvédère", gpx.nearpoint(at(46.0100, 5.7021), 35).name);
    }

    @Test
    public void theListOfPointsHonoursTheFilterChosen() {
        gpx.diesefiltre();
        Liste[] all = gpx.listpoi(true, null, true);
        Set<String> names = new HashSet<>();
        for (Liste l : all) names.add(l.text);
        assertTrue(names.contains("Église") && names.contains("Lavoir") && names.contains("Belvédère"));
        assertFalse(names.contains("#Credits"));

        // Index 1 of the Type items is Patrimoine, so Église stays and Lavoir, tagged Eau, goes.
        gpx.pref.selected = new int[]{1};
        names.clear();
        for (Liste l : gpx.listpoi(true, null, true)) names.add(l.text);
        assertTrue(names.contains("Église"));
        assertFalse(names.contains("Lavoir"));
    }

    @Test
    public void aTapOnTheProfileFindsOnlyPointsOfTheSelectedSegment() {
        // Selects the second segment, the one at latitude 46.01.
        gpx.selectedline = 1;
        Profil profil = new Profil(activity);
        profil.setiv(new ImageView(activity));
        profil.setlh(300, 800);
        profil.setrotate(true);
        profil.show(0, gpx, null);
        Set<Waypoint> found = new HashSet<>();
        // Tries every tap position from y = -100 to 2999 with x = Integer.MAX_VALUE, past the 300
        // by 800 size given to the profile. Each point found must come from the selected segment.
        for (int y = -100; y < 3000; y++) {
            Waypoint w = profil.getPOI(gpx, Integer.MAX_VALUE, y);
            if (w != null) found.add(w);
        }
        assertFalse(found.isEmpty());
        for (Waypoint w : found) assertEquals(46.01, w.latitude, 1e-6);
    }

    @Test
    public void resettraceDrawsTheTraceAndTheMarkersOnTheMap() {
        FrameLayout container = new FrameLayout(activity);
        // The same id is passed to createMapFragment, which places the map fragment in this
        // container.
        container.setId(0x7f0f0001);
        activity.setContentView(container);
        Carte.createMapFragment(0x7f0f0001);
        // Runs the fragment transaction now, so the fragment is attached before getMapAsync.
        activity.getFragmentManager().executePendingTransactions();
        GoogleMap[] map = new GoogleMap[1];
        Carte.mapFragment.getMapAsync(m -> map[0] = m);
        // The map callback arrives only through the main looper, so it is idled before the map is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(map[0]);
        Carte.gmap = map[0];
        Carte.setgpx(gpx);
        Carte.drawmarkers = true;
        gpx.diesefiltre();
        Carte.resettrace(true);
        // One polyline per segment, and the first carries the six points of segment 0.
        assertEquals(2, map[0].polylines.size());
        assertEquals(6, map[0].polylines.get(0).points.size());
        Set<String> titles = new HashSet<>();
        for (com.google.android.gms.maps.model.Marker m : map[0].markers) titles.add(m.getTitle());
        assertTrue(titles.toString(), titles.contains("Église"));
        assertFalse(titles.contains("#Credits"));
        com.google.android.gms.maps.model.Marker church = null;
        for (com.google.android.gms.maps.model.Marker m : map[0].markers) if ("Église".equals(m.getTitle())) church = m;
        // whichpoint maps the tapped marker back to the same Waypoint object, found in poi[0] or
        // poi[1] by name.
        assertSame(gpx.poi[0].name.equals("Église") ? gpx.poi[0] : gpx.poi[1], gpx.whichpoint(church));
    }
}
