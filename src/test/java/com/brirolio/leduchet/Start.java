package com.brirolio.leduchet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the program in its host, Robolectric: mvn -q test-compile exec:exec [-Dgpx=walk.gpx] [-Dpng=screen.png].
 * Starts it as the tests' Host does (location permission granted, GPS on) and waits for the menu; if a gpx file is
 * named, opens the route's map from the menu as the user does and replays its fixes there; then prints the texts on
 * screen and writes a PNG of the screen.
 */
public class Start {
    /**
     * Runs Run through JUnitCore rather than a build's test phase, so the trace of each failure is
     * printed here.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // The exit code is 0 only when the run passed, so a calling script can tell the two apart.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run extends Host {
        @Test
        public void start() throws Exception {
            launch();
            String gpx = System.getProperty("gpx", "");
            if (gpx.isEmpty()) menu();
            else {
                walkmap();
                // Only trkpt elements whose lat attribute comes right before lon are read, as
                // plain decimals; other points are skipped. Fixes are replayed in file order.
                Matcher m = Pattern.compile("<trkpt lat=\"([-0-9.]+)\" lon=\"([-0-9.]+)\"").matcher(new String(Files.readAllBytes(Paths.get(gpx))));
                while (m.find()) fix(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)));
            }
            View screen = activity.getWindow().getDecorView();
            // Only texts that are not empty are printed, one per line.
            for (View v : views(screen, new ArrayList<>()))
                if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
            // The bitmap takes the decor view's laid-out size; the NATIVE graphics mode on Run
            // makes draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
