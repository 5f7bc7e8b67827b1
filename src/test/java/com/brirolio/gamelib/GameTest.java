/*
 * Runs whole games under Robolectric. Each test writes a game file built as JSON by the string
 * helpers and loads it against a route that has one extra waypoint. It starts the game, drains the
 * main looper, and checks which text views are shown, what a variable holds and whether the game
 * is still running. Taps and answers are simulated by clicking views found in the run frame. The
 * helpers only join strings, so their arguments must be valid JSON fragments with no quotes to
 * escape.
 */
package com.brirolio.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brirolio.maplib.GPX;
import com.brirolio.maplib.RouteTest;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Misc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * A display step with one text; s goes unescaped into a JSON string.
     */
    public static String text(String s) { return "{\"Type\":0,\"Object\":{\"Type\":2,\"Coul\":0,\"Text0\":\"" + s + "\"}}"; }
    /**
     * Wraps raw object JSON as a step of the given type number.
     */
    public static String step(int type, String object) { return "{\"Type\":" + type + ",\"Object\":" + object + "}"; }
    /**
     * Used wherever a game must stop until tap() answers it.
     */
    public static String waittap() { return step(1, "{\"Type\":0,\"Text\":\"0\"}"); }
    /**
     * A type 3 step on var; the type is passed through as given, and the tests sum flag values
     * into it, such as 2 + 16.
     */
    public static String update(String var, int type, String value) { return step(3, "{\"Type\":" + type + ",\"Name\":\"" + var + "\",\"Value\":\"" + value + "\"}"); }
    /**
     * A type 2 step comparing var with value and branching to branch; the tests use an empty var
     * and value with "#End" or "$name" wherever the branch must be taken.
     */
    public static String test(String var, String value, String branch) {
        return step(2, "{\"Tb\":{\"Varname\":\"" + var + "\",\"Ope\":0,\"Opevalue\":true,\"Valuestr\":\"" + value + "\"},\"Branchement\":\"" + branch + "\"}");
    }
    /**
     * extra is spliced right after First, so it must be empty or start with a comma, as the
     * Comment and Initvarseqs arguments do.
     */
    public static String seq(String name, boolean first, String extra, String... steps) {
        return "{\"Name\":\"" + name + "\",\"First\":" + first + extra + ",\"Steps\":[" + String.join(",", steps) + "]}";
    }

    /** The game of the route: a first sequence, a point's sequence, a procedure and a trigger. */
    static String gameFile() {
        // debut greets, waits, asks a three-choice question, stores the answer in score, branches
        // to bravo when score is 2, and ends; the trigger cinq runs gagne once score equals 5.
        return "{\"Name\":\"Jeu\",\"Vars\":[{\"Type\":2,\"Name\":\"score\",\"Value\":\"0\"}],"
                + "\"Triggers\":[{\"Name\":\"cinq\",\"Action\":1,\"Actionname\":\"gagne\",\"Onlyone\":true,"
                + "\"Test\":{\"Tb\":{\"Varname\":\"score\",\"Ope\":0,\"Opevalue\":true,\"Valuestr\":\"5\"}}}],"
                + "\"Sequences\":["
                + seq("debut", true, "", text("Bonjour, score #score#"), waittap(),
                        step(1, "{\"Type\":1,\"Disp\":[" + "{\"Type\":2,\"Coul\":0,\"Text0\":\"Question ?\"},{\"Type\":2,\"Coul\":0,\"Text0\":\"Oui\"},{\"Type\":2,\"Coul\":0,\"Text0\":\"Non\"}]}"),
                        update("score", 2 + 16, "game.qcm"), test("score", "2", "$bravo"), test("", "", "#End"))
                + "," + seq("bravo", false, "", text("Bravo"))
                + "," + seq("gagne", false, "", text("Gagné"), test("", "", "#End"))
                + "," + seq("pointseq", false, "", test("", "", "$ajoute"), text("Point #score#"), waittap())
                + "," + seq("ajoute", false, ",\"Initvarseqs\":[]", update("score", 1 + 16, "3"))
                + "," + seq("attente", false, "", update("score", 1, "5"), waittap())
                + "]}";
    }

    private Activity activity;
    private FrameLayout runview;
    private GPX gpx;

    @Before
    public void setUp() throws Exception {
        // Misc and HTTPManager are built only for their side effects, since the new objects are
        // not kept.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        new Misc(activity);
        Misc.initMetrics(activity.getResources().getDisplayMetrics(), 0);
        new HTTPManager(activity);
        Game.activity = activity;
        runview = new FrameLayout(activity);
        activity.setContentView(runview);
        gpx = new GPX(activity);
        gpx.filename = "Boucle.gpx";
        // The Fontaine waypoint, linked to pointseq, is inserted just before the first <trk> of
        // the shared route file.
        gpx.GPXload(RouteTest.routeFile().replace("<trk>",
                "<wpt lat=\"46.0020\" lon=\"5.7040\"><name>Fontaine</name><link>pointseq</link><inf>9</inf></wpt>\n<trk>"));
        // The game file is named after the route with the .game ending, the name Game.load is
        // expected to find from the GPX file name.
        Files.write(Misc.givefile("Boucle.game").toPath(), gameFile().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each call reads the file on disk again, so a test that rewrites Boucle.game before load gets
     * the new game.
     */
    private Game load() {
        Game game = Game.load(gpx.filename);
        game.setgpx(gpx);
        game.setrunview(runview);
        return game;
    }

    /**
     * Depth-first list of a view and all its descendants, each parent before its children.
     */
    private static List<View> all(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Exact text match anywhere in the run frame; null when no such view exists, which is how the
     * tests check that something is not shown.
     */
    private TextView shown(String s) {
        for (View v : all(Game.fl_run.fl, new ArrayList<>()))
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return (TextView) v;
        return null;
    }

    /** The topmost view of the run frame: the layer a wait puts over the screen. */
    private void tap() {
        // Idling the main looper lets the work posted by the tap run before the next assertion.
        Game.fl_run.fl.getChildAt(Game.fl_run.fl.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFirstSequenceShowsWaitsAsksUpdatesBranchesAndEnds() {
        Game game = load();
        assertTrue(game.hasfirstsequence());
        // A null name starts the first sequence, here debut.
        game.run(null, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("variables start empty", shown("Bonjour, score "));
        assertTrue(Game.isrunning());
        assertTrue("waiting for a tap", shown("Question ?") == null);
        tap();
        assertNotNull(shown("Question ?"));
        // Answering the second choice must leave score at 2, which makes the test step branch to
        // bravo.
        shown("Non").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", game.givevarvalue("score"));
        assertNotNull("the test branched", shown("Bravo"));
        // bravo has only its text step, and the game counts as finished once that step is done.
        assertTrue(Game.isfinished());
        assertFalse(Game.isrunning());

        // The session was saved at the end of the called sequence and is read back by the next run.
        assertTrue(Misc.givefile("@Boucle.game.prf").exists());
        Game again = load();
        again.run(null, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The second run shows the score of 2 restored from the saved session.
        assertNotNull(shown("Bonjour, score 2"));
        // forceend stops the running game so it does not carry into the next test.
        again.forceend();
    }

    @Test
    public void aPointsSequenceRunsOnARouteWithATrackAndAProcedureReturnsToTheNextStep() {
        Game game = load();
        // Runs the sequence linked from the waypoint instead of the first sequence.
        game.runpoi(gpx.findpoi("Fontaine"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Game.isrunning());
        // After the ajoute procedure, score is 3 and control is back at pointseq's next step.
        assertNotNull("the step after the procedure call", shown("Point 3"));
        tap();
        // Tapping completes pointseq's last step, which ends the run.
        assertFalse(Game.isrunning());
    }

    @Test
    public void aTriggerBranchesWhenItsTestHolds() {
        Game game = load();
        game.run("attente", false);
        shadowOf(Looper.getMainLooper()).idle();
        // attente has set score to 5 and now waits; the trigger has not fired yet.
        assertEquals("5", game.givevarvalue("score"));
        assertTrue(shown("Gagné") == null);
        // Advancing the clock by 1.1 seconds must be enough for the trigger check to run and
        // branch to gagne.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNotNull(shown("Gagné"));
    }

    @Test
    public void aNewRunKeepsOneTriggerLoop() throws Exception {
        Files.write(Misc.givefile("Boucle.game").toPath(), ("{\"Name\":\"Jeu\",\"Vars\":[{\"Type\":2,\"Name\":\"score\",\"Value\":\"0\"}],"
                + "\"Triggers\":[{\"Name\":\"compte\",\"Action\":1,\"Actionname\":\"$ajoute\",\"Onlyone\":false,\"Test\":{\"Tb\":{\"Varname\":\"\",\"Ope\":0,\"Opevalue\":true,\"Valuestr\":\"\"}}}],"
                + "\"Sequences\":[" + seq("attente", false, "", waittap()) + "," + seq("ajoute", false, ",\"Initvarseqs\":[]", update("score", 1 + 16, "1")) + "]}")
                .getBytes(StandardCharsets.UTF_8));
        Game game = load();
        // Starting the same sequence twice must still leave one trigger loop; two loops would run
        // the always-true trigger twice in that second and leave score at 2.
        game.run("attente", false);
        game.run("attente", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("the trigger ran once in the second", "1", game.givevarvalue("score"));
        game.forceend();
    }

    /**
     * Writes a game whose first sequence debut has the given steps, plus a bravo sequence, with
     * vars as the raw content of the Vars array; then loads and starts it.
     */
    private Game run(String vars, String... steps) throws Exception {
        Files.write(Misc.givefile("Boucle.game").toPath(), ("{\"Name\":\"Jeu\",\"Vars\":[" + vars + "],\"Sequences\":["
                + seq("debut", true, "", steps) + "," + seq("bravo", false, "", text("Bravo")) + "]}").getBytes(StandardCharsets.UTF_8));
        Game game = load();
        game.run(null, false);
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    @Test
    public void displaysWithoutARectangleOrTheirFileFillTheirFrame() throws Exception {
        // A film, a GIF and an HTML page whose files are not on disk must not stop the run before
        // Après, and the last input step must produce exactly four NumberPicker views.
        Game game = run("", step(0, "{\"Type\":3,\"Coul\":0,\"Text0\":\"film.mp4\"}"), step(0, "{\"Type\":1,\"Coul\":0,\"Text0\":\"anim.gif\"}"),
                step(0, "{\"Type\":8,\"Coul\":0,\"Text0\":\"absent.html\"}"), text("Après"),
                step(1, "{\"Type\":2,\"Text\":\"#CRYP\",\"Disp\":[{\"Type\":2,\"Coul\":0,\"Text0\":\"\"}]}"));
        assertNotNull(shown("Après"));
        int pickers = 0;
        for (View v : all(Game.fl_run.fl, new ArrayList<>())) if (v instanceof android.widget.NumberPicker) pickers++;
        assertEquals("the letter picker", 4, pickers);
        game.forceend();
    }

    @Test
    public void updatesFollowTheirChainAndTestsCompareNumbersOfAnyLength() throws Exception {
        // Four update objects on score are linked through Next, with values 7, 3, 0 and 0, and are
        // expected to act in that order.
        String chain = "{\"Type\":1,\"Name\":\"score\",\"Value\":\"7\",\"Next\":{\"Type\":65,\"Name\":\"score\",\"Value\":\"3\","
                + "\"Next\":{\"Type\":129,\"Name\":\"score\",\"Value\":\"0\",\"Next\":{\"Type\":257,\"Name\":\"score\",\"Value\":\"0\"}}}}";
        // 12345678901 is above the int maximum of 2147483647, so comparing it with 12345678902
        // needs wider numbers; the two differ, so bravo must never be shown.
        Game game = run("{\"Type\":2,\"Name\":\"score\",\"Value\":\"0\"}", step(3, chain), text("Score #score#"),
                update("score", 1, "12345678901"), test("score", "12345678902", "$bravo"), text("Fin"));
        assertNotNull("7 * 3, then a zero divisor changes nothing", shown("Score 21"));
        assertNotNull(shown("Fin"));
        assertTrue(shown("Bravo") == null);
        game.forceend();
    }

    @Test
    public void aGameWithoutVariablesReturnsFromItsProcedureAndSkipsABrokenStep() throws Exception {
        // The last step's object is a JSON string instead of an object, yet the game must still
        // load and run it.
        Files.write(Misc.givefile("Boucle.game").toPath(), ("{\"Name\":\"Jeu\",\"Sequences\":["
                + seq("debut", true, "", test("", "", "$proc"), text("Après"), waittap(), step(1, "\"cassé\""))
                + "," + seq("proc", false, ",\"Initvarseqs\":[]", text("Dans")) + "]}").getBytes(StandardCharsets.UTF_8));
        Game.setafterproc(null); // as at the program's start
        Game game = load();
        game.run(null, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shown("Après"));
        tap();
        assertEquals("the broken step is the empty display, black", 0xFF000000, Game.fl_run.getcolor());
        game.forceend();
    }

    @Test
    public void anAnswerIsTakenOnceAndAZoneWithoutOptionsAnswersItsNumber() throws Exception {
        // The same rectangle, from 100,100 to 300,150, places both the input field and the zone.
        String rect = ",\"Rect\":{\"Left\":100,\"Top\":100,\"Right\":300,\"Bottom\":150}";
        String style = ",\"Text\":{\"BackColor\":0,\"Color\":-1,\"FontSize\":20}";
        Game game = run("{\"Type\":2,\"Name\":\"score\",\"Value\":\"0\"}",
                step(1, "{\"Type\":2,\"Disp\":[{\"Type\":2,\"Coul\":0,\"Text0\":\"Nom ?\"" + rect + "}]}"), text("Bonjour #game.input#"),
                step(1, "{\"Type\":7,\"Disp\":[{\"Type\":2,\"Coul\":0,\"Text0\":\"Où ?\"" + style + "},{\"Type\":2,\"Coul\":0,\"Text0\":\"\"" + rect + style + "}]}"),
                update("score", 2, "game.qcm"), text("Zone #score#"));
        android.widget.EditText name = null;
        View ok = null;
        // Keeps the last EditText and the last ImageView whose drawable comes from ic_valid, which
        // is the confirm button.
        for (View v : all(Game.fl_run.fl, new ArrayList<>())) {
            if (v instanceof android.widget.EditText) name = (android.widget.EditText) v;
            if (v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() != null
                    && shadowOf(((android.widget.ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.ic_valid) ok = v;
        }
        name.setText("Marie");
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shown("Bonjour Marie"));
        assertTrue("the confirm button left with its field", ok.getParent() == null);
        View zone = null;
        // The zone is found by its tag "1", the number it is expected to answer with since it has
        // no options.
        for (View v : all(Game.fl_run.fl, new ArrayList<>())) if ("1".equals(v.getTag())) zone = v;
        zone.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shown("Zone 1"));
        game.forceend();
    }

    @Test
    public void aSequenceWritesBackWhatItReads() throws Exception {
        Sequence s = new Sequence(load(), new org.json.JSONObject(seq("ajoute", false, ",\"Comment\":\"c\",\"Initvarseqs\":[{\"Namevar\":\"score\",\"Typevar\":1}]",
                text("a"), step(2, "{\"Tb\":{\"Varname\":\"\",\"Ope\":0,\"Opevalue\":true,\"Valuestr\":\"\"}}"))));
        // Reading back what createjson wrote must give identical JSON text, so every key that is
        // read is also written.
        Sequence copy = new Sequence(load(), s.createjson());
        assertEquals("ajoute", copy.getname());
        assertEquals("c", copy.getcomment());
        assertTrue(copy.isprocedure());
        assertEquals("score", copy.initvarseqs[0].namevar);
        assertEquals(2, copy.steps.length);
        assertEquals(s.createjson().toString(), copy.createjson().toString());
    }
}
