/*
 * Runs the route code server through the whole program: the start route's update at launch, the
 * fallback with no network, codes typed in a dialog, code links in a route, and the check that
 * drops saved routes whose size changed. The tests share state that outlives one activity: the
 * static `MainActivity.gpx`, the saved route list read by `Parcours.loadall`, and files under
 * `Misc.givefile`. `relaunch` depends on that state, because a second activity sees what the first
 * one saved. The helpers build on `Host`'s `launch`, `until` and `tap`. Because `until` gives up
 * without failing, each wait is followed by an assertion on the same condition.
 */
package com.brirolio.leduchet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.brirolio.maplib.Parcours;
import com.brirolio.misclib.Misc;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** The route code server's jobs, with the stand-in server of stubs/server up (stubs/server/with-server). */
@RunWith(RobolectricTestRunner.class)
public class CodeServerTest extends Host {

    /**
     * Reads the size the server gives for a code. It takes the `Size` field of the first object in
     * the JSON array. A JSON error, including an empty array where `getJSONObject(0)` throws, is
     * rethrown as an `IOException` so callers handle a single exception type.
     */
    static int size(String code) throws IOException {
        try (InputStream in = new URL("https://www.codeserver.example/code.php?code=" + code).openStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(0).getInt("Size");
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Keeps the order `Parcours.loadall` returns, and the size check test relies on that order
     * when it reads index 1.
     */
    static List<String> codes() {
        List<String> codes = new ArrayList<>();
        for (Parcours p : Parcours.loadall()) codes.add(p.code);
        return codes;
    }

    /**
     * Calling `menu` first lets the first activity finish its intro and its start work before it
     * is destroyed. The new activity then starts from the static fields and the files that the
     * first one left.
     */
    void relaunch() {
        menu();
        controller.pause().stop().destroy();
        launch();
    }

    @Test
    public void atStartTheNewerStartRouteOfTheServerIsDownloadedAndOpened() {
        launch();
        // The first launch opens the copy of the start route that ships with the program, before
        // any download has finished.
        assertEquals("Boucle du village", MainActivity.gpx.desc);
        relaunch();
        // The download runs on background threads, so the test polls for the new description. The
        // `assertEquals` below is what fails the test if the poll times out.
        until(() -> "Boucle du village, édition 2026".equals(MainActivity.gpx.desc));
        assertEquals("Boucle du village, édition 2026", MainActivity.gpx.desc);
        menu();
        assertTrue(MainActivity.gpx.findpoi("Le four à pain") != null);
    }

    @Test
    public void withNoAnswerFromTheServerTheLocalCopyOpens() {
        launch();
        // The default factory is shared by the whole JVM. It is saved here so the `finally` block
        // can put it back even when an assertion fails, which keeps the other tests online.
        SSLSocketFactory online = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Every `createSocket` variant throws, so any HTTPS connection that uses the default
        // factory fails as if the device were offline.
        HttpsURLConnection.setDefaultSSLSocketFactory(new SSLSocketFactory() {
            public String[] getDefaultCipherSuites() { return new String[0]; }
            public String[] getSupportedCipherSuites() { return new String[0]; }
            public Socket createSocket(Socket s, String h, int p, boolean a) throws IOException { throw new IOException("offline"); }
            public Socket createSocket(String h, int p) throws IOException { throw new IOException("offline"); }
            public Socket createSocket(String h, int p, java.net.InetAddress l, int lp) throws IOException { throw new IOException("offline"); }
            public Socket createSocket(java.net.InetAddress h, int p) throws IOException { throw new IOException("offline"); }
            public Socket createSocket(java.net.InetAddress h, int p, java.net.InetAddress l, int lp) throws IOException { throw new IOException("offline"); }
        });
        try {
            relaunch();
            menu();
            // With the server unreachable, the description stays that of the local copy.
            assertEquals("Boucle du village", MainActivity.gpx.desc);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(online);
        }
    }

    /** Opens the point's view from the map, then its route. */
    void openroute(String point) {
        launch();
        walkmap();
        tapmarker(point);
        tap(icon(R.drawable.ic_visibility));
    }

    /**
     * `ProgressDialog` extends `AlertDialog`, so it is excluded explicitly. Without that, the
     * progress shown during a download would be returned in place of the question. If the wait
     * times out, the cast below may fail or the wrong dialog may be returned.
     */
    AlertDialog dialog() {
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Assumes the code dialog's custom view is the `EditText` itself. The 200 ms idle after the
     * click lets the program start handling the code.
     */
    void typecode(String code) {
        AlertDialog ask = dialog();
        ((EditText) shadowOf(ask).getView()).setText(code);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        wait(200);
    }

    @Test
    public void aGoodCodeTypedByTheUserDownloadsAndOpensItsRoute() {
        openroute("Un autre parcours");
        typecode("moulin");
        // Seeing the `Le moulin` marker means the route for the code `moulin` was downloaded and
        // opened. `Moulin.zip` is the file that download saved.
        until(() -> markers().contains("Le moulin"));
        assertTrue(markers().toString(), markers().contains("Le moulin"));
        assertTrue(Misc.givefile("Moulin.zip").exists());
    }

    @Test
    public void aWrongOrExpiredCodeIsRefused() {
        openroute("Un autre parcours");
        typecode("personne");
        AlertDialog refused = dialog();
        assertEquals(activity.getString(R.string.txt_avis2), shadowOf(refused).getMessage().toString().trim());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        wait(200);
        // Tapping the view icon again reopens the code dialog, so a second code can be tried in
        // the same test.
        tap(icon(R.drawable.ic_visibility));
        typecode("ancien");
        refused = dialog();
        assertEquals(activity.getString(R.string.txt_avis2), shadowOf(refused).getMessage().toString().trim());
        // Neither refused code may leave a route file behind.
        assertFalse(Misc.givefile("Moulin.zip").exists());
    }

    @Test
    public void aCodeLinkDownloadsOpensAndKeepsItsRoute() {
        openroute("Chemin du moulin");
        until(() -> markers().contains("Le moulin"));
        assertTrue(markers().toString(), markers().contains("Le moulin"));
        // The code link must also add `moulin` to the saved route list, not just open its route.
        assertTrue(codes().toString(), codes().contains("moulin"));
    }

    @Test
    public void checkallDropsASavedRouteWhoseSizeChangedAndKeepsTheOthers() throws Exception {
        launch();
        ArrayList<Parcours> saved = Parcours.loadall();
        // `ancien` is saved with a size of 1, and the test expects the server to report a
        // different size for it. `moulin` takes its size from the server, so its size matches.
        saved.add(new Parcours(new org.json.JSONObject("{Code:'ancien',Prop:'leduchet',Name:'Ancien',Lien:'',Desc:'',Desclong:'',Date:'2020-03-01',Size:1}")));
        saved.add(new Parcours(new org.json.JSONObject("{Code:'moulin',Prop:'leduchet',Name:'Moulin',Lien:'',Desc:'',Desclong:'',Date:'2026-05-01',Size:" + size("moulin") + "}")));
        Parcours.saveall(saved);
        // One route is already saved after launch, so the list is [start, ancien, moulin].
        assertEquals(3, codes().size());
        relaunch();
        // After the check, only `ancien` is dropped: [start, ancien, moulin] becomes [start,
        // moulin], which puts `moulin` at index 1.
        until(() -> codes().size() == 2);
        assertEquals(codes().toString(), 2, codes().size());
        assertEquals("moulin", codes().get(1));
    }
}
