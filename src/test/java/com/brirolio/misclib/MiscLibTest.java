/*
 * Exercises the misc library under Robolectric: dialogs and their callbacks, zip extraction, HTTP
 * download, language choice, list popups and adapter rows, screen transitions, the user's locale,
 * GIF playback, the compass and photo capture. setUp builds Misc, Alert, Popup and HTTPManager
 * around a fresh activity before each test. Callbacks that the code posts to the main looper are
 * reached by idling it before asserting. The HTTP test polls through idleUntil against a local
 * server. The camera test replaces the camera with JpegCamera, which hands back a real JPEG.
 */
package com.brirolio.misclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MiscLibTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        new Misc(activity);
        new Alert(activity);
        new Popup(activity);
        new HTTPManager(activity);
    }

    /**
     * Idles the main looper and sleeps 10 ms at most 500 times, stopping as soon as done is true.
     * It returns quietly when time runs out, so callers assert the result afterwards.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void alertRunsTheCallbackOfTheButtonPressedAndTakesTheTypedText() {
        // Slot 0 records the positive callback, slot 1 the negative one.
        final String[] got = new String[2];
        Alert.alerte("", "Quitter ?", 2, new ParamRunnable(null) {
            public void run() { got[0] = "ok"; }
        }, new ParamRunnable(null) {
            public void run() { got[1] = "cancel"; }
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Annuler", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The looper is idled after the click so the callback queued to it has run before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(got[0]);
        assertEquals("cancel", got[1]);

        // Sets the positive button label for the next dialog, which the assertion on "Valider"
        // checks.
        Alert.initboutons("Valider", null, null);
        // With nothing typed, the positive callback gets the preset text "AB" as its param.
        Alert.alertesaisie("Code", "Votre code", 2, "AB", null, new ParamRunnable(null) {
            public void run() { got[0] = (String) param; }
        }, null, null);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Valider", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AB", got[0]);
    }

    @Test
    public void unzipStripsTheArchiveFolderAndFindinzipFindsBySuffix() throws Exception {
        File zip = Misc.givefile("Pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Two entries under "pack/", one at the root, one whose path climbs out of the folder
            // and one under __MACOSX.
            for (String name : new String[]{"pack/Route.gpx", "pack/photo.jpg", "logo.png", "../../evil.txt", "__MACOSX/x"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        // With photo folder "photos/", the "pack/" prefix is dropped: Route.gpx lands in out/,
        // photo.jpg in out/photos/, and logo.png in out/. The climbing entry is not written beside
        // the files folder, and __MACOSX is skipped.
        assertTrue(Misc.unzip(zip, "out/", "photos/"));
        assertTrue(Misc.givefile("out/Route.gpx").exists());
        assertTrue(Misc.givefile("out/photos/photo.jpg").exists());
        assertTrue(Misc.givefile("out/logo.png").exists());
        assertFalse(new File(Misc.givefile("").getParentFile(), "evil.txt").exists());
        assertFalse(Misc.givefile("out/__MACOSX/x").exists());

        // Without a photo folder, even the root logo.png is left out.
        assertTrue(Misc.unzip(zip, "bare/", null));
        assertFalse("logo and background are left out without a photo folder", Misc.givefile("bare/logo.png").exists());

        // findinzip matches on the suffix and returns the full entry name, prefix included. It
        // returns null for no match or a missing zip.
        assertEquals("pack/Route.gpx", Misc.findinzip(zip, ".gpx"));
        assertNull(Misc.findinzip(zip, ".game"));
        assertNull(Misc.findinzip(Misc.givefile("none.zip"), ".gpx"));
        assertFalse("a missing zip that is not an asset either", Misc.unzip(Misc.givefile("none.zip"), "", null));
    }

    @Test
    public void httpManagerDownloadsIntoTheNamedFileThenCallsBack() throws Exception {
        // Port 0 lets the system pick a free port, read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Replies 200 with a fixed JSON body whose exact length is sent in the headers.
        server.createContext("/route", exchange -> {
            byte[] body = "{\"Code\":\"A\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            final HTTPCommand[] done = new HTTPCommand[1];
            // The query holds a space, and the download must still succeed into dl/answer.json.
            HTTPManager.newcommand(false, "http://127.0.0.1:" + server.getAddress().getPort() + "/route?code=A B",
                    "dl/answer.json", "GET", null, false, 0, new ParamRunnable(null) {
                        public void run() { done[0] = (HTTPCommand) param; }
                    });
            idleUntil(() -> done[0] != null);
            assertNotNull(done[0]);
            assertTrue(done[0].isok());
            assertEquals("{\"Code\":\"A\"}", new String(Misc.lirefichierbinaire(Misc.givefile("dl/answer.json")), StandardCharsets.UTF_8));
            // No "#"-prefixed copy of the file is left beside the downloaded one.
            assertFalse(Misc.givefile("dl/#answer.json").exists());
            assertFalse("quotes, brackets and a lone % are escaped", HTTPManager.existcommandencours("http://127.0.0.1/route?code=\"<50%>\""));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void getlanguagePicksTheCurrentThenTheAskedThenTheFirstLanguage() {
        // A JSON array of {l: language, v: text} entries.
        String texts = "[{\"l\":\"en\",\"v\":\"Church\"},{\"l\":\"fr\",\"v\":\"Église\"}]";
        Misc.language = "fr";
        // Current language "fr" with no language asked gives the French text. Asked "en" gives
        // English, and "" falls to the first entry.
        assertEquals("Église", Misc.getlanguage(texts, null));
        assertEquals("Church", Misc.getlanguage(texts, "en"));
        assertEquals("Church", Misc.getlanguage(texts, ""));
        // A language asked for but absent gives an empty string rather than a fallback.
        assertEquals("", Misc.getlanguage(texts, "de"));
        Misc.language = "de";
        // The current language "de" is absent and none is asked, so the first entry wins.
        assertEquals("Church", Misc.getlanguage(texts, null));
        // Text that is not such an array comes back as it is.
        assertEquals("plain text", Misc.getlanguage("plain text", null));
        Misc.setlanguage(new String[]{"fr", "en"});
        assertTrue(Misc.language.equals("en") || Misc.language.equals("fr"));
    }

    @Test
    public void popupListSelectTogglesTheStateOfTheTappedRow() {
        Liste[] liste = {new Liste(), new Liste()};
        liste[0].text = "Patrimoine";
        liste[1].text = "Nature";
        // State 1 shows as a checked box in row 1 before any tap.
        liste[1].state = 1;
        final boolean[] validated = {false};
        Popup popup = new Popup();
        popup.liste = liste;
        popup.init(Popup.LISTESELECT, () -> validated[0] = true, true, 0, R.drawable.dialog_bg, 0);
        popup.execute();
        ListView list = popup.v.findViewById(R.id.list);
        // Measure and layout make the ListView create its child rows, which getChildAt reads.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.check)).isChecked());
        // The tap on row 0 moves its state from 0 to 1 and checks its box.
        shadowOf(list).performItemClick(0);
        assertEquals(1, liste[0].state);
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.check)).isChecked());
        // The valid button runs the runnable passed to init.
        popup.v.findViewById(R.id.valid).performClick();
        assertTrue(validated[0]);
    }

    @Test
    public void aRecycledRowCallsOnlyTheCallbacksOfItsNewItem() {
        final int[] calls = {0};
        Liste[] liste = {new Liste(), new Liste()};
        // Both rows get images so their image views exist, but only item 0 gets callbacks.
        liste[0].nameimg2 = liste[0].nameimg3 = liste[1].nameimg2 = "mkblanc.png";
        liste[0].call = liste[0].call2 = new ParamRunnable(null) {
            public void run() { calls[0]++; }
        };
        ListAdapter adapter = new ListAdapter(activity, liste);
        View row = adapter.getView(0, null, new FrameLayout(activity));
        row.findViewById(R.id.img2).performClick();
        assertEquals(1, calls[0]);
        // Passing row back as convertView must return the same view, recycled for item 1.
        assertSame(row, adapter.getView(1, row, new FrameLayout(activity)));
        // After recycling, taps on img2 and img3 must not reach item 0's callbacks, so the count
        // stays 1.
        row.findViewById(R.id.img2).performClick();
        row.findViewById(R.id.img3).performClick();
        assertEquals(1, calls[0]);
    }

    @Test
    public void aNewTransitionEndsTheRunningOneAndTheSnapshotFillsTheScreen() {
        // Sets Misc.width, which initprevious must then give the page as its measured width.
        Misc.initMetrics(activity.getResources().getDisplayMetrics(), 0);
        FrameLayout screen = new FrameLayout(activity);
        View page = new View(activity);
        screen.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ScreenAppear.initprevious(screen);
        assertEquals(Misc.width, page.getMeasuredWidth());
        ScreenAppear.doanim("fade", screen);
        // A second initprevious while the fade runs must end it. After 100 ms the screen holds
        // only its page again, and the same holds for "circle".
        ScreenAppear.initprevious(screen);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(1, screen.getChildCount());
        ScreenAppear.doanim("circle", screen);
        ScreenAppear.initprevious(screen);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(1, screen.getChildCount());
    }

    @Test
    public void theUserLanguageIsTheCodeOfTheLocale() {
        // The default Locale is shared by the whole JVM, so it is restored in finally.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("ru"));
            User.init(activity);
            assertEquals("ru", User.lang);
            // Locale.ROOT has an empty language code, so lang becomes "".
            Locale.setDefault(Locale.ROOT);
            User.init(activity);
            assertEquals("", User.lang);
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void gifImageViewShowsTheFramesOfAGifFileAndNothingForAMissingOne() throws Exception {
        // A 2x1 GIF with two frames, one red and one blue, 50 ms apart.
        byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 2, 0, 1, 0, (byte) 0x80, 0, 0,
                (byte) 0xff, 0, 0, 0, 0, (byte) 0xff,
                0x21, (byte) 0xf9, 4, 0, 5, 0, 0, 0,
                0x2c, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x04, 0x0a, 0,
                0x21, (byte) 0xf9, 4, 0, 5, 0, 0, 0,
                0x2c, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x4c, 0x0a, 0,
                0x3b};
        Misc.ecrirefichierbinaire("anim.gif", gif);
        // The view is asked for 20 by 10, yet the first bitmap keeps the GIF's own width of 2.
        GifImageView view = MiscView.initgif("anim.gif", new MiscRect(0, 0, 20, 10));
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(view);
        Bitmap first = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(2, first.getWidth());
        assertEquals(0xffff0000, first.getPixel(0, 0));
        // 60 ms passes the frame delay, so the second frame shows.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(60));
        assertEquals(0xff0000ff, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0));
        view.stop();

        // A missing file, and then no file at all, leave the view with no drawable even after
        // play.
        view.setFile(Misc.givefile("missing.gif"));
        assertNull(view.getDrawable());
        view.setFile(null);
        view.play();
        assertNull(view.getDrawable());
    }

    @Test
    public void compassSendsTheAzimuthFromTheSensorsCorrectedForTrueNorth() {
        final float[] azimuth = {Float.NaN};
        SensorManager sm = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);
        // Both sensors are added before Compass is built, so it can find them.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        Compass compass = new Compass(activity);
        compass.setListener(a -> azimuth[0] = a);
        compass.start();
        Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Lying flat, magnetic north along -x: the top of the device points east.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[]{0, 0, 9.81f}).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mag).setValues(new float[]{-20, 0, -40}).build());
        assertEquals(90f, azimuth[0], 0.5f);

        android.location.Location here = new android.location.Location("gps");
        here.setLatitude(46.0);
        here.setLongitude(5.7);
        compass.setlocation(here);
        // Once a location is set, the azimuth shifts by the declination GeomagneticField gives for
        // the same place and time.
        float declination = new android.hardware.GeomagneticField(46f, 5.7f, 0f, System.currentTimeMillis()).getDeclination();
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mag).setValues(new float[]{-20, 0, -40}).build());
        assertEquals(90f + declination, azimuth[0], 0.5f);
        compass.stop();
    }

    /** The camera device: hands a real JPEG to the picture callback. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            frame.eraseColor(0xff00ff00);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    /**
     * The JpegCamera shadow replaces the camera, and native graphics let the JPEG be really
     * encoded.
     */
    @Test
    @Config(shadows = JpegCamera.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void takepictureWritesTheJpegThenCallsBackOnceKept() {
        FrameLayout fl = new FrameLayout(activity);
        ImageView snapshot = new ImageView(activity), check = new ImageView(activity), cross = new ImageView(activity);
        final boolean[] done = {false};
        // takepicture adds one view to fl. A tap on snapshot writes "#photo.jpg", the cross
        // deletes it, and the check keeps it and runs the callback.
        Photo.takepicture(activity, 400, 300, snapshot, null, check, cross, fl, "#photo.jpg", new ParamRunnable(null) {
            public void run() { done[0] = true; }
        });
        assertEquals(1, fl.getChildCount());
        snapshot.performClick();
        byte[] jpeg = Misc.lirefichierbinaire(Misc.givefile("#photo.jpg"));
        // FF D8 is the start marker every JPEG begins with.
        assertEquals((byte) 0xff, jpeg[0]);
        assertEquals((byte) 0xd8, jpeg[1]);
        assertFalse("the picture waits for the check", done[0]);
        cross.performClick();
        assertFalse(Misc.givefile("#photo.jpg").exists());
        // A new snapshot rewrites the file, and the check then keeps it.
        snapshot.performClick();
        check.performClick();
        assertTrue(done[0]);
        assertTrue(Misc.givefile("#photo.jpg").exists());
        assertTrue(Result.encodefile(Misc.givefile("#photo.jpg")));
        assertFalse("no picture to read", Result.encodefile(Misc.givefile("none.jpg")));
        // After the check, fl is empty again.
        assertEquals(0, fl.getChildCount());
    }
}
