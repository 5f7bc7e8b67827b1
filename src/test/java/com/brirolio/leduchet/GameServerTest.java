/*
 * Runs games against their servers: a survey that stores and returns values, a derby that keeps
 * team data, a file upload, and the store page that offers a newer version. `chapelgame` writes
 * the chapel route with a one-sequence game and opens it. Each step sends a text command through
 * `extern`, then a `waittap` pauses the game. `next` waits until no HTTP command is pending, then
 * taps past the pause, so every check sees the server's reply already applied. The tests verify
 * what reached a server by reading its files under `STORE` directly.
 */
package com.brirolio.leduchet;

import static com.brirolio.gamelib.GameTest.seq;
import static com.brirolio.gamelib.GameTest.step;
import static com.brirolio.gamelib.GameTest.test;
import static com.brirolio.gamelib.GameTest.update;
import static com.brirolio.gamelib.GameTest.waittap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.FrameLayout;

import com.brirolio.gamelib.Game;
import com.brirolio.misclib.Misc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The game servers' jobs, with the stand-in server of stubs/server up (stubs/server/with-server). */
@RunWith(RobolectricTestRunner.class)
public class GameServerTest extends Host {

    /**
     * Takes the folder that holds the hosts file and resolves `store` inside it. With the default
     * property this gives `target/stubs/hosts` → `target/stubs` → `target/stubs/store`.
     */
    static final Path STORE = Paths.get(System.getProperty("jdk.net.hosts.file", "target/stubs/hosts")).getParent().resolve("store");

    static String extern(String text) {
        // The text goes into the JSON unescaped, so it must contain no double quote or backslash.
        return step(1, "{\"Type\":8,\"Text\":\"" + text + "\"}");
    }

    /** The chapel's route, with this game, in place of the one of the assets. */
    void chapelgame(String vars, String... steps) throws IOException {
        // The chapel point replaces the one in the shipped route. The game's variables and its
        // single `accueil` sequence come from the arguments.
        chapel("<wpt lat=\"46.45560\" lon=\"5.55460\"><name>La chapelle Saint-Roch</name><inf>2</inf></wpt>",
                "{\"Name\":\"Chapelle\",\"Orientation\":1,\"Vars\":[" + vars + "],\"Sequences\":[" + seq("accueil", true, "", steps) + "]}");
        // The game starts on a background load, so the helper waits until it is running before any
        // step is driven.
        until(() -> Game.isrunning());
    }

    static String var(String name) {
        // Declares a game variable with an empty starting value. Several of these are joined with
        // commas to fill `Vars`.
        return "{\"Type\":1,\"Name\":\"" + name + "\",\"Value\":\"\"}";
    }

    /** A tap on the layer that the game's wait puts over its screen, once the program has handled the server's last reply. */
    void next() {
        // Tapping before the pending commands drain would move the game on before the reply sets
        // its variables, and the value checks would then read old values. The last child of the
        // game layout is the topmost view, the layer that the wait puts over the screen.
        until(() -> com.brirolio.misclib.HTTPManager.nbcommandencours() == 0);
        FrameLayout fl = Game.fl_run.fl;
        tap(fl.getChildAt(fl.getChildCount() - 1));
    }

    static String stored(String file) {
        try {
            // A missing or unreadable file reads as an empty string. Polls on `contains` then
            // simply keep going, and `!contains` holds at once.
            return new String(Files.readAllBytes(STORE.resolve(file)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    String value(String var) {
        return MainActivity.game.givevarvalue(var);
    }

    @Test
    public void theSurveyKeepsWhatGamesSendAndGivesItBack() throws IOException {
        // Deletes the survey entries left for this game before the program starts, so each check
        // below sees only this run's lines.
        new java.net.URL("https://survey.example/surveydelete.php?prop=&game=Chapelle").openStream().close();
        launch();
        // The steps are: send `score` as `7 & 8=x`, clear it, read it back; set it to 9, replace
        // the stored value, clear, read back; reset the survey; then fetch the list over HTTP.
        // Each `waittap` matches one `next` below. The `&` and `=` check that the value is not cut
        // or re-encoded on its way.
        chapelgame(var("score"), update("score", 1, "7 & 8=x"), extern("SEND#score"), waittap(), update("score", 1, "0"), extern("GETADD"), waittap(),
                update("score", 1, "9"), extern("AFFECT#score"), waittap(), update("score", 1, "0"), extern("GETADD"), waittap(),
                extern("RESET"), waittap(), extern("FCT@HTTPGET:https://survey.example/surveylist.php?prop=&game=Chapelle"), waittap(), test("", "", "#End"));
        until(() -> stored("survey.txt").contains("Chapelle\tscore\t7 & 8=x\n"));
        next();
        until(() -> "7 & 8=x".equals(value("score")));
        assertEquals("the value travels whole", "7 & 8=x", value("score"));
        next();
        until(() -> stored("survey.txt").contains("Chapelle\tscore\t9"));
        // The replace command swaps the earlier line for the new value instead of adding a second
        // line for `score`.
        assertFalse(stored("survey.txt").contains("Chapelle\tscore\t7"));
        next();
        until(() -> "9".equals(value("score")));
        assertEquals("9", value("score"));
        next();
        // The reset removes every survey line for this game.
        until(() -> !stored("survey.txt").contains("Chapelle"));
        next();
        // The list request answers `[]` once the survey is empty, and the game takes that reply as
        // its input.
        until(() -> "[]".equals(Game.getsaisie()));
        assertEquals("the reply of the HTTP call is the game's input", "[]", Game.getsaisie());
    }

    @Test
    public void theDerbyAndTheUploadReachTheirServers() throws IOException {
        launch();
        // A 40×30 bitmap compressed as JPEG gives real image bytes. They are written as
        // `photo.jpg` in the program's files, where the upload command looks for it, and compared
        // byte for byte after the upload.
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        picture.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] photo = jpeg.toByteArray();
        Files.write(Misc.givefile("photo.jpg").toPath(), photo);
        String vars = String.join(",", var("Id"), var("Operation"), var("Login"), var("Team"), var("Pseudo"), var("Status"), var("Score"), var("Param0"));
        // The steps update the derby with `Pseudo` Marie and `Score` 42, set `Score` to 0, read
        // the derby back, then upload `photo.jpg` to the server under the name `envoi.jpg`.
        chapelgame(vars, update("Pseudo", 1, "Marie"), update("Score", 1, "42"), extern("DERBY@UPDATE"), waittap(),
                update("Score", 1, "0"), extern("DERBY@INIT"), waittap(), extern("FCT@UPLOADFILE:photo.jpg,envoi.jpg"), waittap(), test("", "", "#End"));
        until(() -> stored("derby.json").contains("\"Score\":\"42\""));
        assertTrue(stored("derby.json"), stored("derby.json").contains("\"Pseudo\":\"Marie\""));
        next();
        // The derby read restores the 42 that was set to 0 just before.
        assertEquals("42", value("Score"));
        next();
        until(() -> Files.exists(STORE.resolve("uploads/envoi.jpg")));
        assertArrayEquals(photo, Files.readAllBytes(STORE.resolve("uploads/envoi.jpg")));
    }

    boolean updateoffered() {
        // Checks every dialog shown so far that is still showing. `String.valueOf` turns a null
        // message into `"null"`, so a dialog with no message never matches.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d instanceof AlertDialog && String.valueOf(org.robolectric.Shadows.shadowOf((AlertDialog) d).getMessage()).contains("nouvelle version"))
                return true;
        return false;
    }

    @Test
    public void aHigherVersionOnTheStorePageIsOfferedAndTheSameOneIsNot() throws IOException {
        // The store's version file is saved first and written back in `finally`, because other
        // tests read it. If the file is missing, `stored` gives `""` and an empty file is written
        // back.
        String version = stored("version");
        try {
            // The test expects 1.15 to count as higher than the program's own version and 1.14 not
            // to, so only the first launch offers the update.
            Files.write(STORE.resolve("version"), "1.15".getBytes(StandardCharsets.UTF_8));
            launch();
            until(this::updateoffered);
            assertTrue(updateoffered());
            // Each dialog still showing is dismissed with its negative button. The cast assumes
            // every such dialog is an `AlertDialog`.
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // The first activity is destroyed before the second launch, so its offer cannot leak
            // into the second check.
            controller.pause().stop().destroy();
            Files.write(STORE.resolve("version"), "1.14".getBytes(StandardCharsets.UTF_8));
            launch();
            // The 3 s in `menu` gives the second launch time to show an offer, which makes the
            // negative check meaningful.
            menu();
            assertFalse(updateoffered());
        } finally {
            Files.write(STORE.resolve("version"), version.getBytes(StandardCharsets.UTF_8));
        }
    }
}
