/*
 * Holds one location game (its sequences, variables, triggers and media) and both edits and runs
 * it. It is loaded from and saved to a JSON ".game" file named after a GPX track. The editor side
 * fills list views, popups and a drag-and-drop WYSIWYG preview, and rebuilds each list from the
 * arrays after every change. The run side starts sequences inside tasks, moves between them
 * through gobranch and endseq, and ticks the triggers once a second through a Handler. It also
 * writes variable values to a session file each time a sequence ends. Names such as "game.input",
 * "poi.X.field" or a user variable all go through affectvar and givevarvalue. Much state is static
 * and shared by every instance, so constructing any Game resets the run flags. fl_run and the
 * flarray stack of nested frames form the drawing surface, and initflrun must run before any frame
 * is pushed.
 */
package com.brirolio.gamelib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brirolio.maplib.GPX;
import com.brirolio.maplib.Parcours;
import com.brirolio.maplib.Waypoint;
import com.brirolio.misclib.Alert;
import com.brirolio.misclib.ChooseFile;
import com.brirolio.misclib.FileToZip;
import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Liste;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.Popup;
import com.brirolio.misclib.User;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// Game ----------------------------------------------------------------------------------------------------------------------

public class Game {
    /**
     * View ids accepted by preparelayout; each selects one fragment layout to inflate.
     */
    public static final int NB_VIEW = 3;
    public static final int VIEW_GAME = 0;
    public static final int VIEW_VISU = 1;
    public static final int VIEW_LIST = 2;
    /**
     * Static UI context shared by every instance. activity must be set before any popup, list or
     * frame is built, because they all receive it. rootview must be the layout inflated by
     * preparelayout, since the editor methods look up their widgets there by id.
     */
    public static Activity activity = null;
    public static View rootview = null;
    public static FrameLayout runview = null;
    /**
     * Root frame covering the whole normalized game area. flarray stacks nested frames above it,
     * and its last element is the current one (see givecurrentflrun).
     */
    public static GameFL fl_run = null;
    private static List<GameFL> flarray = null;
    /**
     * Track whose points of interest back the "poi." variables and whose filename names the
     * session, CSV and media folder files. Many run and editor methods read it without a null
     * check, so it must be set before they are called.
     */
    public static GPX gpx = null;
    public static Parcours parcours;
    public static HTTPManager httpmanager;
    private static String httperror;
    /**
     * Drives the once-a-second trigger loop; initrun replaces it on each run that has triggers.
     */
    private static Handler handler = null;
    /**
     * initiated limits initial() to one run of the init sequence per loaded game; load() and
     * init() clear it. running is true from initrun until forceend. finished is set only when a
     * branch reaches "#end".
     */
    private static boolean initiated = false;
    private static boolean running = false;
    private static boolean finished = false;
    public static Game currentgame = null;
    public static Intent intentvuforia = null;
    /**
     * Set by getConnectedDevices to the first matching host address on the local subnet, and reset
     * to null at the start of each scan.
     */
    public static String localserverquizz = null;
    public static final int REQUEST_VUFORIA = 2000;
    /**
     * Orientation and ratio codes stored in the game file; together they select the normalized
     * size returned by getnormwidth and getnormheight.
     */
    public static final int ORIENTATION_HOR = 0;
    public static final int ORIENTATION_VER = 1;
    public static final int RATIO_4_3 = 0;
    public static final int RATIO_3_2 = 1;
    public static final int RATIO_16_9 = 2;
    /**
     * Always equals this (set in init), so anonymous listeners and child objects such as Sequence
     * can be handed the game without a qualified this.
     */
    private Game current;
    private String name;
    private int orientation;
    private int screenratio;
    /**
     * Game content arrays. null stands for none. The add and del helpers grow or shrink them one
     * slot at a time and set them back to null when the last entry goes.
     */
    private Sequence[] sequences;
    private Var[] vars;
    /**
     * Step whose zones addzones is editing; endzones writes the edited zones back into its Test.
     */
    private static Step memostepzones;
    /**
     * Sequence index saved by addzones before it switches to the temporary sequence, so endzones
     * can restore it. -2 means managedisplay opened a plain display step and endzones has nothing
     * to restore.
     */
    private static int memoseqedited;
    /**
     * Link of the POI sequence started by runpoi; closepoi runs that sequence again at its "close"
     * label and then clears it.
     */
    private String seqpoiopen;
    private Trigger[] triggers;
    private Media[] media;
    public static Action aftervideo;
    public static boolean isadmin = false;
    /**
     * Set by each run() call. When true, failures raise alerts, a single sequence run asks for
     * confirmation first, and the end of a run makes every POI visible again.
     */
    private static boolean debugmode = false;
    /**
     * runningall is true during a full game started by run(null, ...); runningAR is true during a
     * runseqAR run and decides how endseq finishes a task.
     */
    private static boolean runningall=false;
    private static boolean runningAR=false;
    public static boolean fadeinout=false;
    /**
     * Optional hooks, each checked for null before use. In this code fullscreen runs in
     * firstinitflrun, endfullscreen in cleanframerun, smallscreen when the editor opens a display,
     * and launch360 receives "close" when an AR task ends.
     */
    public static ParamRunnable launch360 = null;
    public static Runnable launchvuforia = null;
    public static Runnable checkcamera = null;
    public static Runnable checkcameraback = null;
    public static Runnable checkpedo = null;
    public static Runnable checkpedoback = null;
    public static Runnable fullscreen = null;
    public static Runnable endfullscreen = null;
    public static Runnable smallscreen = null;
    /**
     * Parallel arrays: entry i of comparaison is the label shown for operator i of opecomparaison.
     * For example, index 2 pairs "<= Inférieur ou égal" with "<=".
     */
    public static String[] comparaison={"= Egal", "!= Différent", "<= Inférieur ou égal", ">= Supérieur ou égal", "< Inférieur", "> Supérieur"};
    public static String[] opecomparaison={"=", "!=", "<=", ">=", "<", ">"};
    /**
     * Built-in names, exposed as "game." plus the name (17 entries) by init_varlist. savesession
     * stores every one of them except random, poi, scancmd, httperror and httpnbre.
     */
    private static String[] globals={"duration", "input", "qcm", "random", "zones", "distance", "poi", "afterproc", "httperror", "httpnbre", "scancmd", "date", "heure", "annee", "mois", "jour", "day"};
    /**
     * Trigger loop. Each tick runs every trigger once, then reposts itself 1000 ms later. Once
     * running is false the next tick removes its own callbacks, so forceend stops the loop within
     * about a second.
     */
    private Runnable triggers_run = new Runnable() {
        @Override
        public void run() {
            if (triggers == null) return;
            if (!running) {
                handler.removeCallbacks(triggers_run);
                return;
            }

            for(int i=0; i<triggers.length; i++) {
                triggers[i].run(current);
            }
            handler.postDelayed(triggers_run, 1000);

        }
    };

    /**
     * listetext holds the items of the last single-column list popup (JSON texts, CSV cells or
     * media names). listetextext holds CSV rows as cell lists for the LISTECSV popup. The position
     * fields remember the last choice, so a reopened popup starts there.
     */
    private Liste[] listetext;
    private ArrayList<ArrayList<String>> listetextext;
    private Popup popup;
    private int positionlistCSV=0;
    private int positionlistCSVx=0;
    private int positionlistMEDIA=0;

    public String aftergame;

    public static Step[] stepcopy = null;

    /**
     * Index of the sequence whose steps are open in the editor, or -1 while the sequence list is
     * shown. It is static, so every instance sees the same value. numstepedited is the step
     * rendered in the WYSIWYG preview.
     */
    private static int numseqedited = -1;
    private static int numstepedited = -1;

    /**
     * Index into memodisp of the selected display, or -1 to select the last one. dispdrag is the
     * display being dragged after a long press on its centre. highlightfl is the selection
     * overlay, removed before a new one is added.
     */
    private static int numviewedited = -1;
    private static Display dispdrag = null;
    private static FrameLayout highlightfl = null;

    /**
     * Builds a game from its JSON; every section is optional except "Name". getString throws when
     * "Name" is missing, and the empty catch then skips every later section, leaving the empty
     * game set up by init. Later sections behave the same way: a bad entry stops parsing there and
     * keeps what was read so far.
     */
    public Game(JSONObject jgame) {
        // init must come first: it sets current, which the Sequence constructor receives below.
        init();

        if (jgame == null) return;

        try {

            this.name = jgame.getString("Name");

            if (jgame.has("Orientation")) orientation=jgame.getInt("Orientation");
            if (jgame.has("ScreenRatio")) screenratio=jgame.getInt("ScreenRatio");

            if (jgame.has("Sequences")) {
                JSONArray jseq = jgame.getJSONArray("Sequences");
                this.sequences = new Sequence[jseq.length()];
                for (int i = 0; i < this.sequences.length; i++) {
                    this.sequences[i] = new Sequence(current, jseq.getJSONObject(i));
                }
            }

            if (jgame.has("Vars")) {
                JSONArray jvar = jgame.getJSONArray("Vars");
                this.vars = new Var[jvar.length()];
                for (int i = 0; i < this.vars.length; i++) {
                    this.vars[i] = new Var(jvar.getJSONObject(i));
                }
            }

            if (jgame.has("Triggers")) {
                JSONArray jtrigger = jgame.getJSONArray("Triggers");
                this.triggers = new Trigger[jtrigger.length()];
                for (int i = 0; i < this.triggers.length; i++) {
                    this.triggers[i] = new Trigger(jtrigger.getJSONObject(i));
                }
            }

            if (jgame.has("Media")) {
                JSONArray jmedia = jgame.getJSONArray("Media");
                this.media = new Media[jmedia.length()];
                for (int i = 0; i < this.media.length; i++) {
                    this.media[i] = new Media(jmedia.getJSONObject(i));
                }
            }

        } catch (JSONException e) {
        }

    }

    /**
     * Resets instance content and the static run state, then lists font files. Because running,
     * finished, initiated and stepcopy are static, constructing any Game clears them for every
     * instance, including one loaded only for import.
     */
    private void init() {
        current = this;
        aftergame="";
        name = "";
        sequences = null;
        vars = null;
        triggers = null;
        media = null;

        glvar = null;
        glseq = null;
        gltrig = null;
        glmedia = null;
        stepcopy=null;

        running = false;
        finished=false;
        initiated=false;

        // Two passes over the same listing: the first counts the fonts and the second fills them,
        // so fonts has exactly count+1 slots with "default" at index 0. For example a.ttf, b.otf
        // and c.png give {"default", "a.ttf", "b.otf"}.
        File[] dir = Misc.givedir("").listFiles();
        int nb=0;
        for (int i = 0; i < dir.length; i++) {
            if ((dir[i].getName().endsWith(".ttf"))||(dir[i].getName().endsWith(".otf"))) nb++;
        }
        fonts=new String[nb+1];
        fonts[0]="default";
        nb=0;
        for (int i = 0; i < dir.length; i++) {
            if ((dir[i].getName().endsWith(".ttf"))||(dir[i].getName().endsWith(".otf"))) {
                nb++;
                fonts[nb] = dir[i].getName();
            }
        }

    }

    /**
     * Inflates the fragment for a VIEW_ id; any other id returns null.
     */
    public static View preparelayout(int viewid, LayoutInflater inflater, ViewGroup container) {
        View view = null;
        switch (viewid) {
            case VIEW_GAME:
                view = inflater.inflate(R.layout.fragment_game, container, false);
                break;
            case VIEW_VISU:
                view = inflater.inflate(R.layout.fragment_visu, container, false);
                break;
            case VIEW_LIST:
                view = inflater.inflate(R.layout.fragment_listvar, container, false);
                break;
        }
        return view;
    }

    public void setrootview(View root) {
        rootview = root;
    }

    public void setrunview(FrameLayout runv) { runview = runv; }

    public void setgpx(GPX infogpx) { gpx = infogpx; }

    public Game() {
        init();
    }

    /**
     * Width of the normalized game area in game units; all display rectangles use these units. A
     * vertical game swaps the horizontal pair: 16:9 is 1600 x 900 horizontal and 900 x 1600
     * vertical. An unknown ratio falls back to the 4:3 values.
     */
    public int getnormwidth() {
        if (orientation == ORIENTATION_HOR) {
            switch (screenratio) {
                case RATIO_4_3:
                    return 1000;
                case RATIO_3_2:
                    return 1500;
                case RATIO_16_9:
                    return 1600;
                default:
                    return 1000;
            }
        } else {
            switch (screenratio) {
                case RATIO_4_3:
                    return 750;
                case RATIO_3_2:
                    return 1000;
                case RATIO_16_9:
                    return 900;
                default:
                    return 750;
            }

        }
    }

    /**
     * Height counterpart of getnormwidth. For example, horizontal 3:2 gives 1500 x 1000 and
     * vertical 3:2 gives 1000 x 1500.
     */
    public int getnormheight() {
        if (orientation == ORIENTATION_VER) {
            switch (screenratio) {
                case RATIO_4_3:
                    return 1000;
                case RATIO_3_2:
                    return 1500;
                case RATIO_16_9:
                    return 1600;
                default:
                    return 1000;
            }
        } else {
            switch (screenratio) {
                case RATIO_4_3:
                    return 750;
                case RATIO_3_2:
                    return 1000;
                case RATIO_16_9:
                    return 900;
                default:
                    return 750;
            }

        }
    }

    public boolean isphoneformat() {
        return (orientation == ORIENTATION_VER);
    }

    /**
     * Media is not counted, so a game holding only media is reported empty and initial() does
     * nothing for it.
     */
    public boolean isempty() {
        return ((sequences == null) && (vars == null) && (triggers == null));
    }

    public boolean hasfirstsequence() {
        if (sequences == null) return false;

        for (int i = 0; i < sequences.length; i++) {
            if (sequences[i].isfirst()) return true;
        }

        return false;
    }

    /**
     * Matches "init" ignoring case, whereas existgame and initial look it up through numsequence,
     * which needs the exact name.
     */
    public boolean hasinitsequence() {
        if (sequences == null) return false;

        for (int i = 0; i < sequences.length; i++) {
            if (sequences[i].getname().equalsIgnoreCase("init")) return true;
        }

        return false;
    }

    public boolean hasbacksequence() {
        if (sequences == null) return false;

        for (int i = 0; i < sequences.length; i++) {
            if (sequences[i].getname().equalsIgnoreCase("backpress")) return true;
        }

        return false;
    }

    /**
     * Serializes the game in the same layout the constructor reads. Orientation and ScreenRatio
     * are always written; the other sections only when their array exists.
     */
    public JSONObject createjson() {
        JSONObject jgame = new JSONObject();
        try {

            jgame.put("Name", this.name);

            jgame.put("Orientation", this.orientation);
            jgame.put("ScreenRatio", this.screenratio);

            if (this.sequences != null) {
                JSONArray jseq = new JSONArray();
                for (int i = 0; i < this.sequences.length; i++) {
                    // Names starting with "###" are skipped, so the temporary zone-editing
                    // sequence built by addzones never reaches the file.
                    if ((this.sequences[i].getname().startsWith("###"))) continue;
                    jseq.put(i, this.sequences[i].createjson());
                }
                jgame.put("Sequences", jseq);
            }

            if (this.vars != null) {
                JSONArray jvar = new JSONArray();
                for (int i = 0; i < this.vars.length; i++) {
                    jvar.put(i, this.vars[i].createjson());
                }
                jgame.put("Vars", jvar);
            }

            if (this.triggers != null) {
                JSONArray jtrigger = new JSONArray();
                for (int i = 0; i < this.triggers.length; i++) {
                    jtrigger.put(i, this.triggers[i].createjson());
                }
                jgame.put("Triggers", jtrigger);
            }

            if (this.media != null) {
                JSONArray jmedia = new JSONArray();
                for (int i = 0; i < this.media.length; i++) {
                    jmedia.put(i, this.media[i].createjson());
                }
                jgame.put("Media", jmedia);
            }

        } catch (JSONException e) {
        }

        return jgame;
    }

    /**
     * The file name is always derived the same way: "walk.gpx" or "walk" becomes "walk.game". The
     * old file is deleted first, and when derby is false nothing is written back. With media
     * present, gpx.pref.filesdir is pointed at the base name "walk".
     */
    public void save(String namefile, boolean derby) {
        String nl=namefile;
        if (namefile.endsWith(".gpx")) {
            nl=namefile.substring(0, namefile.length() - 4);
        }
        nl+=".game";
        Misc.givefile(nl).delete();
        if (!derby) return;
        if (media!=null)  if (media.length>0) {
            gpx.pref.filesdir=nl.substring(0, nl.length() - 5);
        }
        String s = createjson().toString();
        Misc.ecrirefichierexterne(Misc.givefile(nl), s);
    }

    /**
     * Accepts "walk.gpx", "walk" or "walk.game". Clearing initiated lets initial() run the init
     * sequence again for the new game. A null JSON result gives an empty game.
     */
    public static Game load(String namefile) {
        initiated=false;
        if (namefile.endsWith(".gpx")) {
            namefile=namefile.substring(0, namefile.length() - 4);
        }
        if (!namefile.endsWith(".game")) namefile+=".game";
        JSONObject jgame = Misc.lirejson(namefile);
        Game game = new Game(jgame);
        return game;
    }

    /**
     * Makes sure every media file sits in the given folder. A file missing there is looked for in
     * the base directory, then under "images/"; if found it is copied in and the source deleted,
     * which amounts to a move. A ".jpg" also gets a thumbnail when Misc.existthumb reports none
     * for gpx.pref.filesdir.
     */
    public void checkmedia(String directory) {
        if (media==null) return;
        if (media.length<1) return;

        Misc.givedir("/"+directory).mkdirs();
        for (int i=0; i<media.length;i++) {
            File file = Misc.givefile(directory+"/"+media[i].getname());
            if (!file.exists()) {
                File file2 = Misc.givefile(media[i].getname());
                if (!file2.exists()) {
                    file2 = Misc.givefile("images/" + media[i].getname());
                }
                if (file2.exists()) {
                    Misc.copyfile(file2, file);
                    file2.delete();
                }
            }

            if (file == null) continue;
            if (media[i].getname().endsWith(".jpg")) {
                if (!Misc.existthumb(media[i].getname(), gpx.pref.filesdir)) {
                    Misc.createthumb(Misc.loadbitmap(file), media[i].getname());
                }
            }
        }
    }

    /**
     * Copies into directorydest each media file that is not there yet. The source is left in
     * place, and a name missing from directorysrc is skipped.
     */
    public void copymedia(String directorydest, String directorysrc) {
        if (media==null) return;
        if (media.length<1) return;

        Misc.givedir("/"+directorydest).mkdirs();
        for (int i=0; i<media.length;i++) {
            File dest = Misc.givefile(directorydest+"/"+media[i].getname());
            if (!dest.exists()) {
                File src = Misc.givefile(directorysrc + "/" + media[i].getname());
                if (src.exists()) Misc.copyfile(src, dest);
            }
        }
    }

    // RUN ---------------------------------------------------------------------------------------------------------------------------------

    public static boolean isrunning() {
        // True during a single sequence run (running) or a full game (runningall).
        return (running || runningall);
    }

    public static boolean isfinished() {
        return finished;
    }

    /**
     * True when a sequence named exactly "init" exists.
     */
    public boolean existgame() {
        int nb = numsequence("init");
        return (nb >= 0);
    }

    public boolean endedAR() {
        return (!runningAR);
    }

    // GESTION DES VARIABLES GLOBALES --------------------------------------------------------------------------------------------------

    private GameListe gltrig;

    /**
     * initspinner makes the font spinner ignore the selection event fired while dispbuttons fills
     * it. fonts is built by init and shown by that spinner.
     */
    private static boolean initspinner;
    private String[] fonts;

    /**
     * varlist is filled by init_varlist and etiqlist by init_etiqlist or init_etiqonlylist;
     * callers read them right after the call.
     */
    public String[] varlist;
    private GameListe glvar;

    public String[] etiqlist;
    private GameListe glseq;

    private GameListe glmedia;

    /**
     * Fills the game settings view: the name field, a help text listing every variable name from
     * varlist[1] onward (index 0 is the placeholder), and three buttons for importing from another
     * game file, running the whole game and choosing its screen format.
     */
    public void manage_open() {
        TextView name;

        name = (TextView) rootview.findViewById(R.id.editname);
        name.setText(this.name);

        name = (TextView) rootview.findViewById(R.id.comment);
        // Must precede the loop, which reads varlist.
        init_varlist(false);
        String s = "Accès à la variable jeu par 'Game'.\nduration = durée de jeu écoulée en secondes.\nVariables :\n";
        for(int i = 1; i < varlist.length; i++){
            s += varlist[i] + "\n";
        }
        name.setText(s);

        ((ImageView) rootview.findViewById(R.id.addgame))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ChooseFile.init(".game","*/*","Choisir un gpx/game","Choisir un gpx/game");
                        ChooseFile.run(new Runnable() {
                                           @Override
                                           public void run() {
                                               String namefile=ChooseFile.getresult();
                                               if (namefile.isEmpty()) return;
                                               // load() constructs a Game, and its init resets the
                                               // static run flags shared with this game.
                                               final Game addgame=load(namefile);
                                               if (addgame.isempty()) return;
                                               // Two fixed rows (MEDIA, VARS) plus one per trigger
                                               // and per sequence; 3 triggers and 4 sequences give
                                               // 9 rows, all preselected.
                                               int n=2;
                                               if (addgame.triggers!=null) n+=addgame.triggers.length;
                                               if (addgame.sequences!=null) n+=addgame.sequences.length;
                                               final Liste[] liste = new Liste[n];
                                               int k=0;
                                               liste[k]=new Liste(); liste[k].text="MEDIA"; liste[k].state=Liste.SELECTED;
                                               k+=1;
                                               liste[k]=new Liste(); liste[k].text="VARS"; liste[k].state=Liste.SELECTED;
                                               k+=1;
                                               if (addgame.triggers!=null) for (int i=0; i< addgame.triggers.length; i++) {
                                                   liste[k]=new Liste(); liste[k].text="TRIG:"+ addgame.triggers[i].getname();
                                                   liste[k].state=Liste.SELECTED;
                                                   // Marks rows whose name already exists here with
                                                   // another colour; importing such a row replaces the
                                                   // local trigger or sequence.
                                                   if (existtrigger( addgame.triggers[i].getname())) {
                                                       liste[k].coul = 0xFFCCCCCC;
                                                   }
                                                   k+=1;
                                               }
                                               if (addgame.sequences!=null) for (int i=0; i< addgame.sequences.length; i++) {
                                                   liste[k]=new Liste(); liste[k].text="SEQ:"+ addgame.sequences[i].getname();
                                                   liste[k].state=Liste.SELECTED;
                                                   if (existsequence( addgame.sequences[i].getname())) {
                                                       liste[k].coul = 0xFFCCCCCC;
                                                   }
                                                   k+=1;
                                               }
                                               popup = new Popup();
                                               popup.liste=liste;
                                               popup.init(Popup.LISTESELECT, new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       // Applies the selection. Media goes through
                                                       // addmedia, which skips names already present.
                                                       // Variables are added only when new. Triggers and
                                                       // sequences are matched by the text after the
                                                       // 5-character "TRIG:" or 4-character "SEQ:" prefix,
                                                       // and an existing one is deleted before the import
                                                       // is appended, so a replaced sequence moves to the
                                                       // end of the list.
                                                       for (int k=0; k<liste.length; k++) {
                                                           if (liste[k].state==Liste.SELECTED) {
                                                               if ((liste[k].text.compareTo("MEDIA")==0)&&(addgame.media!=null)) {
                                                                   for (int i=0; i<addgame.media.length; i++) {
                                                                       // Each imported item is rebuilt from its JSON, so
                                                                       // this game shares no objects with addgame.
                                                                       addmedia(new Media(addgame.media[i].createjson()));
                                                                   }
                                                               }
                                                               if ((liste[k].text.compareTo("VARS")==0)&&(addgame.vars!=null)) {
                                                                   for (int i=0; i< addgame.vars.length; i++) {
                                                                       if (existvar(addgame.vars[i].getname())) continue;
                                                                       addvar(new Var(addgame.vars[i].createjson()));
                                                                   }
                                                               }
                                                               if (liste[k].text.startsWith("TRIG:")) {
                                                                   for (int i=0; i< addgame.triggers.length; i++) {
                                                                       if (addgame.triggers[i].getname().compareTo(liste[k].text.substring(5)) == 0) {
                                                                           if (!existtrigger(addgame.triggers[i].getname())) {
                                                                               addtrigger(new Trigger(addgame.triggers[i].createjson()));
                                                                           } else {
                                                                               deltrigger(addgame.triggers[i].getname());
                                                                               addtrigger(new Trigger(addgame.triggers[i].createjson()));
                                                                           }
                                                                       }
                                                                   }
                                                               }
                                                               if (liste[k].text.startsWith("SEQ:")) {
                                                                   for (int i=0; i< addgame.sequences.length; i++) {
                                                                       if (addgame.sequences[i].getname().compareTo(liste[k].text.substring(4)) == 0) {
                                                                           if (!existsequence(addgame.sequences[i].getname())) {
                                                                               addsequence(new Sequence(current, addgame.sequences[i].createjson()),-1);
                                                                           } else {
                                                                               delsequence(addgame.sequences[i].getname());
                                                                               addsequence(new Sequence(current, addgame.sequences[i].createjson()),-1);
                                                                           }
                                                                       }
                                                                   }
                                                               }
                                                           }
                                                       }
                                                   }
                                               }, true, 0, R.drawable.dialog_bg, 0);

                                               popup.titre("Choisissez");
                                               popup.execute();
                                           }
                                       },
                                null, null);

                    }
                }
        );

        ((ImageView) rootview.findViewById(R.id.rungame))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Full run from the sequence flagged first, in debug mode.
                        run(null, true);
                    }
                }
        );

        ((ImageView) rootview.findViewById(R.id.sizegame))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Popup preset from the current orientation and ratio; anything not 4:3 or
                        // 3:2 shows as 16:9.
                        final Popup pp = new Popup(activity);
                        pp.init(Popup.OTHER, null, false, R.layout.gamesize_popup, 0, 0);
                        if (orientation==ORIENTATION_HOR) ((RadioGroup) pp.v.findViewById(R.id.orientation)).check(R.id.radiohor);
                        else ((RadioGroup) pp.v.findViewById(R.id.orientation)).check(R.id.radiover);
                        if (screenratio==RATIO_4_3) ((RadioGroup) pp.v.findViewById(R.id.ratio)).check(R.id.radio43);
                        else if (screenratio==RATIO_3_2) ((RadioGroup) pp.v.findViewById(R.id.ratio)).check(R.id.radio32);
                        else ((RadioGroup) pp.v.findViewById(R.id.ratio)).check(R.id.radio169);

                        ((Button) pp.v.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pp.close();
                            }
                        });
                        ((Button) pp.v.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Anything other than vertical is stored as horizontal, and
                                // anything other than 16:9 or 3:2 as 4:3. This changes the
                                // normalized area returned by getnormwidth and getnormheight.
                                if (((RadioGroup) pp.v.findViewById(R.id.orientation)).getCheckedRadioButtonId() == R.id.radiover) orientation = ORIENTATION_VER;
                                else orientation = ORIENTATION_HOR;
                                if (((RadioGroup) pp.v.findViewById(R.id.ratio)).getCheckedRadioButtonId() == R.id.radio169) screenratio = RATIO_16_9;
                                else if (((RadioGroup) pp.v.findViewById(R.id.ratio)).getCheckedRadioButtonId() == R.id.radio32) screenratio = RATIO_3_2;
                                else screenratio = RATIO_4_3;
                                pp.close();
                            }
                        });
                        pp.execute();
                    }
                }
        );
    }

    /**
     * Copies the edited name back into the game; the editor can always close.
     */
    public boolean manage_close() {
        TextView name = (TextView) rootview.findViewById(R.id.editname);
        this.name=""+name.getText();
        return true;
    }

    /**
     * Collects the files the game needs. When listerun is given, media files go there instead of
     * into listefiles; sequences receive both lists.
     */
    public void extern_files(List<FileToZip> listefiles, List<FileToZip> listerun) {
        int i;

        if (media!=null) for (i=0; i<media.length; i++){
            if (listerun==null) media[i].extern_files(listefiles);
            else media[i].extern_files(listerun);
        }

        if (sequences!=null) for (i=0; i<sequences.length; i++){
            sequences[i].extern_files(listefiles, listerun);
        }
    }

    //////// ETIQ

    public boolean existetiq(String nametag) {
        // True when any sequence has a label with that name; false with no sequences.
        if (sequences==null) return false;

        for(int i=0; i<sequences.length; i++) {
            if (sequences[i].existetiq(nametag)) return true;
        }

        return false;
    }

    /**
     * Builds etiqlist for a branch picker; p must be 0, 1 or 2. Modes 0 and 1 start with "#End",
     * "#EndSequence" and "#BranchSequence". Mode 0 then lists each sequence name followed by its
     * labels. Mode 1 lists names only. Mode 2 lists only sequences that declare initvarseqs.
     * Example for mode 0: sequence A with labels x and y, then B with none, gives 3+2+2 = 7
     * entries: #End, #EndSequence, #BranchSequence, A, x, y, B.
     */
    public void init_etiqlist(int p) {
        if(sequences==null) {
            etiqlist=new String[1];
            etiqlist[0]="#End";
            return;
        }

        int nb=0;
        if (p==0) {
            nb+=3+sequences.length;
            for (int i=0; i<sequences.length; i++) {
                nb+=sequences[i].nbetiq();
            }
        }
        if (p==1) {
            nb+=3+sequences.length;
        }
        if(p==2) {
            nb = 0;
            for (int i = 0; i < sequences.length; i++) {
                if (sequences[i].initvarseqs != null) nb++;
            }

        }
        etiqlist = new String[nb];

        int j=0;
        if (p!=2) {
            etiqlist[0] = "#End";
            etiqlist[1] = "#EndSequence";
            etiqlist[2] = "#BranchSequence";
            j += 3;
        }

        if (p==0) {
            for (int i = 0; i < sequences.length; i++) {
                etiqlist[j] = sequences[i].getname();
                j++;
                // filletiq writes A's labels from j onward; its return value moves j past them.
                j+=sequences[i].filletiq(etiqlist, j);
            }
        }
        if (p==1) {
            for (int i = 0; i < sequences.length; i++) {
                etiqlist[j] = sequences[i].getname();
                j++;
            }
        }
        if (p==2) {
            for (int i = 0; i < sequences.length; i++) {
                if (sequences[i].initvarseqs != null) {
                    etiqlist[j] = sequences[i].getname();
                    j++;
                }
            }
        }

    }

    /**
     * "--None--" followed by every sequence name; with no sequences only "--None--".
     */
    public void init_etiqonlylist() {
        if(sequences==null) {
            etiqlist=new String[1];
            etiqlist[0]="--None--";
            return;
        }

        etiqlist=new String[sequences.length+1];
        etiqlist[0]="--None--";
        for (int i=0; i<sequences.length; i++) {
            etiqlist[i+1]=sequences[i].getname();
        }

    }
    // GESTION DES BUILTIN FUNCTIONS --------------------------------------------------------------------------------------------------

    private static long debutexec;
    /**
     * Milliseconds since debutexec, which initrun sets and a full game resets each time it starts
     * another sequence.
     */
    public static long getduree() {
        return (System.currentTimeMillis()-debutexec);
    }

    private static String saisie;
    private static String afterproc;
    private static String scancmd;
    /**
     * Plain holders for "game.input", "game.afterproc" and "game.scancmd"; initvars clears
     * afterproc at the start of a run.
     */
    public static void setsaisie(String param) { saisie=param;}
    public static String getsaisie() { return saisie;}
    public static void setafterproc(String param) { afterproc=param;}
    public static String getafterproc() { return afterproc;}
    public static void setscancmd(String param) { scancmd=param;}
    public static String getscancmd() { return scancmd;}

    /**
     * Raw "game.zones" value, either a count or "count=>[json array]"; initvars sets it to "".
     */
    private static String zones;
    public void setzones(String param) { zones = param;}
    /**
     * Returns the number of parsed zones when the value has the "=>" form, otherwise the raw
     * string. For example "2=>[frame,a,b]" gives "2".
     */
    public String getzones() {
        List<Display> zonesreel  = givezones();
        if (zonesreel==null) return zones;
        return ""+zonesreel.size();
    }
    /**
     * Parses the JSON array after "=>". Element 0 describes the frame and is skipped, so each
     * following element becomes one Display. Returns null when zones is null, empty, has no "=>"
     * or starts with it. Invalid JSON gives an empty list.
     */
    public List<Display> givezones() {
        if (zones==null) return null;
        if (zones.isEmpty()) return null;
        if (zones.indexOf("=>")<=0) return null;
        String s=zones.substring(zones.indexOf("=>")+2);

        List<Display> lzones = new ArrayList<Display>();

        try {
            Object json = new JSONTokener(s).nextValue();
            if (json != null)  if (json instanceof JSONArray) {
                JSONArray jzones = (JSONArray) json;
                for (int i=1; i<jzones.length(); i++) {
                        lzones.add(i-1, new Display(this, jzones.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
        }

        return  lzones;
    }

    private static int qcm;
    /**
     * state picks the operation from Update's constants; any other value assigns. With param 0,
     * VAR_DIV and VAR_MOD throw ArithmeticException, as Java integer division does.
     */
    public static void setqcm(int param, int state) {
        switch (state) {
            case Update.VAR_ADD: qcm+=param; break;
            case Update.VAR_SUB: qcm-=param; break;
            case Update.VAR_MUL: qcm*=param; break;
            case Update.VAR_DIV: qcm/=param; break;
            case Update.VAR_MOD: qcm%=param; break;
            default: qcm=param;
        }
    }
    public static int getqcm() {
        return qcm;
    }
    /**
     * Returns 0 to qcm-1, using qcm as the bound. Random.nextInt throws IllegalArgumentException
     * unless qcm is positive.
     */
    public static int getrandom() {
        Random r = new Random();
        return r.nextInt(qcm);
    }

    private static String currentpoi;
    public static void setpoi(String param) { currentpoi=param;}
    /**
     * -1 returns the current POI name; any other out-of-range index, or no POI at all, returns "".
     */
    public static String getpoi(int ind) {
        if (ind==-1) return currentpoi;
        if (gpx.poi==null) return "";
        if ((ind<0)||(ind>=gpx.poi.length)) return "";
        return gpx.poi[ind].name;
    }

    // GESTION DES VARIABLES UTILISATEURS --------------------------------------------------------------------------------------------------

    public boolean existvar(String nom) {

        // Exact, case-sensitive name match.
        if (vars != null) for (int i = 0; i < vars.length; i++) {
            if (nom.equals(vars[i].getname())) return true;
        }

        return false;
    }

    /**
     * Appends to a copy one slot longer. There is no duplicate check here; the import in
     * manage_open checks existvar first.
     */
    private void addvar(Var var) {
        int i;
        if (vars == null) vars = new Var[1];
        else {
            Var[] vars2 = new Var[vars.length + 1];
            for (i = 0; i < vars.length; i++) {
                vars2[i] = vars[i];
            }
            vars = vars2;
        }
        vars[vars.length - 1] = var;
    }

    /**
     * An unknown name leaves the array unchanged, and removing the only entry sets it to null. The
     * new array is one slot shorter while every non-matching entry is copied, so this expects the
     * name to appear once.
     */
    private void delvar(String nom) {
        int i, j;

        if (vars==null) return;

        for (i=0; i<vars.length; i++) {
            if (nom.equals(vars[i].getname())) break;
        }
        if (i==vars.length) return;

        if (vars.length==1) { vars=null; return;}

        Var[] vars2 = new Var[vars.length - 1];

        for (i=0, j=0; i<vars.length; i++) {
            if (!nom.equals(vars[i].getname())) {
                vars2[j]=vars[i];
                j++;
            }
        }

        vars=vars2;
    }

    /**
     * Assigns a value by name. "game.X" sets a built-in, "poi.Name.field", "poi.All.field" or
     * "poi.Current.field" sets waypoint fields, and any other name is a user variable. For example
     * "poi.All.visible" with "0" passes field "visible" and value "0" to every POI.
     */
    public void affectvar(String chname, int state, String value) {
        int i;
        int in1=chname.indexOf('.');
        if (in1>=0) {
            String s = chname.substring(0, in1);
            if (s.equalsIgnoreCase("game")) {
                // in1 is 4 here, so substring(5) drops "game.". Built-ins without a setter below,
                // such as duration or date, are ignored.
                String s2=chname.substring(5);
                if (s2.equalsIgnoreCase("input")) setsaisie(value);
                if (s2.equalsIgnoreCase("zones")) setzones(value);
                if (s2.equalsIgnoreCase("afterproc")) setafterproc(value);
                if (s2.equalsIgnoreCase("scancmd")) setscancmd(value);
                // Integer.valueOf throws NumberFormatException when value is not an integer.
                if (s2.equalsIgnoreCase("qcm")) setqcm(Integer.valueOf(value), state);
                if (s2.equalsIgnoreCase("poi")) setpoi(value);
            }
            else if (s.equalsIgnoreCase("poi")) {
                String s2=chname.substring(in1+1);
                in1=s2.indexOf('.');
                // "poi.Name" without a field is ignored.
                if (in1<0) return;
                s=s2.substring(0,in1);
                if (s.equalsIgnoreCase("All")) {
                    if (gpx.poi!=null)
                        for (int j = 0; j < gpx.poi.length; j++) {
                            gpx.poi[j].affectvar(s2.substring(in1+1),value);
                        }
                }
                else {
                    if (s.equalsIgnoreCase("Current")) s=Game.currentpoi;
                    Waypoint poi=gpx.findpoi(s);
                    if (poi != null) {
                        poi.affectvar(s2.substring(in1+1), value);
                    }
                }
            }
            // Dotted names never fall through to user variables.
            return;
        }

        if (vars == null) return;

        // A user name may carry an index read by Var.givevarindice. An integer index is used as
        // is. Otherwise it is taken as another variable's name whose value must be an integer.
        // With no index, or a non-integer one, inde stays -1.
        String vnom=Var.givevarname(chname);
        String vindice=Var.givevarindice(chname);

        for (i = 0; i < vars.length; i++) {
            if (vnom.equals(vars[i].getname())) {
                int inde=-1;
                if (!vindice.isEmpty()) {
                    if (Misc.isinteger(vindice)) inde=Integer.valueOf(vindice);
                    else {
                        String ss=givevarvalue(vindice);
                        if (Misc.isinteger(ss)) inde=Integer.valueOf(ss);
                    }
                }
                vars[i].setvalue(value, state, inde);
                return;
            }
        }
    }

    /**
     * False both for a non-timer variable and for an unknown name.
     */
    public boolean isvartimer(String chname) {
        if (vars == null) return false;

        for (int i = 0; i < vars.length; i++) {
            if (chname.equals(vars[i].getname())) {
                return vars[i].istimer();
            }
        }

        return false;
    }

    public boolean isvartimerpaused(String chname) {
        if (vars == null) return false;

        for (int i = 0; i < vars.length; i++) {
            if (chname.equals(vars[i].getname())) {
                return vars[i].istimerpaused();
            }
        }

        return false;
    }

    /**
     * Reads a value by the same naming scheme as affectvar. Unknown "game." fields, unknown POIs
     * and unknown variables all return "".
     */
    public String givevarvalue(String chname) {
        if (chname.startsWith("game.")) {
            String sgame=chname.substring(5);
            if (sgame.equalsIgnoreCase("duration")) return getduree()+"";
            if (sgame.equalsIgnoreCase("input")) return getsaisie();
            if (sgame.equalsIgnoreCase("zones")) return getzones();
            if (sgame.equalsIgnoreCase("afterproc")) return getafterproc();
            if (sgame.equalsIgnoreCase("scancmd")) return getscancmd();
            if (sgame.equalsIgnoreCase("qcm")) return getqcm()+"";
            if (sgame.equalsIgnoreCase("random")) return getrandom()+"";
            if (sgame.equalsIgnoreCase("poi")) return getpoi(getqcm());
            if (sgame.equalsIgnoreCase("httperror")) return httperror;
            if (sgame.equalsIgnoreCase("date")) {
                Date d = Calendar.getInstance().getTime();
                // Date as year-month-day, for example 2024-03-05.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                return df.format(d);
            }
            if (sgame.equalsIgnoreCase("heure")) {
                Date d = Calendar.getInstance().getTime();
                SimpleDateFormat df = new SimpleDateFormat("hh:mm:ss");
                return df.format(d);
            }
            if (sgame.equalsIgnoreCase("jour")) {
                Calendar calendar = Calendar.getInstance();
                return ""+calendar.get(Calendar.DAY_OF_MONTH);
            }
            if (sgame.equalsIgnoreCase("mois")) {
                Calendar calendar = Calendar.getInstance();
                // Calendar.MONTH counts from 0, hence the +1 (March gives 3).
                return ""+(calendar.get(Calendar.MONTH)+1);
            }
            if (sgame.equalsIgnoreCase("annee")) {
                Calendar calendar = Calendar.getInstance();
                return ""+calendar.get(Calendar.YEAR);
            }
            if (sgame.equalsIgnoreCase("day")) {
                Calendar calendar = Calendar.getInstance();
                // Renumbers Calendar's Sunday=1 to Saturday=7 so Monday is 1 and Sunday 7: Monday
                // gives ((2+5)%7)+1 = 1, Sunday gives ((1+5)%7)+1 = 7.
                return ""+(((calendar.get(Calendar.DAY_OF_WEEK)+5)%7)+1);
            }
            return "";
        }

        if (chname.startsWith("poi.")) {
            if (chname.equalsIgnoreCase("poi.All")) return "";
            if (chname.equalsIgnoreCase("poi.Current")) return "";
            // Finds the dot after the POI name: in "poi.Tower.visible" it is at 9, giving name
            // "Tower" and field "visible".
            int in1=chname.indexOf('.',4);
            if (in1<0) return "";
            String s;
            if (chname.startsWith("poi.Current.")) s=currentpoi;
            else s=chname.substring(4,in1);
            // The POI name is matched ignoring case here, while affectvar goes through
            // gpx.findpoi.
            if ((gpx.poi==null)||(s==null)) return "";
            for (int j = 0; j < gpx.poi.length; j++) {
                if (s.equalsIgnoreCase(gpx.poi[j].name)) return gpx.poi[j].givevarvalue(chname.substring(in1+1));
            }
            return "";
        }

        if (vars == null) return "";

        int i;
        String vnom=Var.givevarname(chname);
        String vindice=Var.givevarindice(chname);

        for (i = 0; i < vars.length; i++) {
            if (vnom.equals(vars[i].getname())) {
                // A numeric index is passed as is. Otherwise the index text is resolved as another
                // name through this method, recursively, and its value is used.
                if (Misc.isinteger(vindice)) return vars[i].getvalue(vindice);
                else {
                    String ss=givevarvalue(vindice);
                    return vars[i].getvalue(ss);
                }
            }
        }
        return "";
    }

    /**
     * Value for on-screen text, used by imgtext0. Only duration, input and qcm are served from
     * "game.", POI names go to givevarvalue, and user variables are matched by exact name without
     * index handling and read through getdisplayvalue.
     */
    public String givedisplayvarvalue(String chname) {
        if (chname.startsWith("game.")) {
            String sgame=chname.substring(5);
            if (sgame.equalsIgnoreCase("duration")) return getduree()+"";
            if (sgame.equalsIgnoreCase("input")) return getsaisie();
            if (sgame.equalsIgnoreCase("qcm")) return getqcm()+"";
            return "";
        }

        if (chname.startsWith("poi.")) {
            return givevarvalue(chname);
        }

        if (vars == null) return "";

        int i;

        for (i = 0; i < vars.length; i++) {
            if (chname.equals(vars[i].getname())) return vars[i].getdisplayvalue();
        }
        return "";
    }

    /**
     * Replaces each "#name#" pair with its display value. For example "Score: #points# pts" with
     * points at 12 becomes "Score: 12 pts". A lone "#" with no closing partner stops the scan and
     * stays in the text.
     */
    public String imgtext0(String nameimg) {
        int in1 = nameimg.indexOf('#');
        int in2;
        String ns;

        while (in1 >= 0) {
            if (in1+1>=nameimg.length()) break;
            in2 = nameimg.indexOf('#', in1 + 1);
            if (in2 < 0) break;
            ns = nameimg.substring(in1 + 1, in2);
            ns = givedisplayvarvalue(ns);
            if (in2+1>=nameimg.length()) nameimg=nameimg.substring(0, in1) + ns;
            else nameimg=nameimg.substring(0, in1) + ns + nameimg.substring(in2+1);
            // The scan restarts from the beginning after each replacement, since the string has
            // changed length.
            in1 = nameimg.indexOf('#');
        }

        return nameimg;
    }

    // TRIGGER ////////////////////////////////////////////////////////////////////////////////////////////

    public boolean existtrigger(String nom) {

        // Exact, case-sensitive match; false with no triggers.
        if (triggers != null) {
            for (int i = 0; i < triggers.length; i++) {
                if (nom.equals(triggers[i].getname())) return true;
            }
        }

        return false;
    }

    /**
     * Appends to a copy one slot longer; no duplicate check.
     */
    private void addtrigger(Trigger tri) {
        int i;
        if (triggers == null) triggers = new Trigger[1];
        else {
            Trigger[] trigs2 = new Trigger[triggers.length + 1];
            for (i = 0; i < triggers.length; i++) {
                trigs2[i] = triggers[i];
            }
            triggers = trigs2;
        }
        triggers[triggers.length - 1] = tri;
    }

    /**
     * Same removal scheme as delvar: an unknown name is a no-op, the last entry leaves null, and
     * the name is expected once.
     */
    private void deltrigger(String nom) {
        int i, j;

        if (triggers==null) return;

        for (i=0; i<triggers.length; i++) {
            if (nom.equals(triggers[i].getname())) break;
        }
        if (i==triggers.length) return;

        if (triggers.length==1) { triggers=null; return;}

        Trigger[] trigs2 = new Trigger[triggers.length - 1];

        for (i=0, j=0; i<triggers.length; i++) {
            if (!nom.equals(triggers[i].getname())) {
                trigs2[j]=triggers[i];
                j++;
            }
        }

        triggers=trigs2;
    }

    /**
     * Row delete button. After the user confirms through Alert.alerte, the deletion and the list
     * rebuild run through runOnUiThread.
     */
    private ParamRunnable removetrigger = new ParamRunnable(null) {
        @Override
        public void run() {
            Liste liste = (Liste) param;
            Trigger trig=(Trigger) liste.obj;
            Alert.alerte("ATTENTION","Voulez-vous supprimer le trigger : " + trig.getname() + " ?",2,
                    new ParamRunnable(liste) {
                        @Override
                        public void run() {
                            final Liste liste = (Liste) param;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Trigger trig=(Trigger) liste.obj;
                                    deltrigger(trig.getname());
                                    gltrig.setlst(initlistetrigger());
                                }
                            });
                        }
                    }, null);
        }
    };

    /**
     * Returns null for no triggers, the same way the other list builders signal an empty list to
     * GameListe.
     */
    private Liste[] initlistetrigger() {
        if (triggers == null) return null;
        if (triggers.length <= 0) return null;

        Liste[] liste = new Liste[triggers.length];

        for (int i = 0; i < triggers.length; i++) {
            liste[i] = new Liste();
            liste[i].obj = triggers[i];
            liste[i].text = triggers[i].getname();
            liste[i].text2 = triggers[i].toString();
            liste[i].nameimg = "btn_effacer.png";
            liste[i].call = removetrigger;

        }

        return liste;
    }

    /**
     * Shows the trigger list. The GameListe is created once and reused, and init gives it fresh
     * rows each time.
     */
    public void trigger_manage_open() {

        TextView textvar = (TextView) rootview.findViewById(R.id.textvar);
        textvar.setVisibility(View.VISIBLE);
        textvar.setText("Les triggers sont des interruptions programmables sur toute la durée du jeu.\n" +
                "Pour créer un trigger, cliquer le '+' en haut à droite de l'écran.\n");

        if (gltrig == null) gltrig = new GameListe(activity);
        gltrig.init((ListView) rootview.findViewById(R.id.listvar), -1, initlistetrigger());

        gltrig.getlv().setOnItemClickListener(
                new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> bp, View bv, int pos, long lg) {
                        // pos indexes triggers directly, which relies on initlistetrigger building
                        // rows in array order.
                        triggers[pos].trigger_manage(current, new ParamRunnable(null) {
                            @Override
                            public void run() {
                                gltrig.setlst(initlistetrigger());
                            }
                        });
                    }
                });

    }

    public boolean trigger_manage_close() {
        return true;
    }

    /**
     * The new trigger joins the array only when its editor calls back, after which the list is
     * rebuilt.
     */
    public void manage_add_trigger() {
        final Trigger nouveau = new Trigger();
        nouveau.trigger_manage(this, new ParamRunnable(null) {
            @Override
            public void run() {
                addtrigger(nouveau);
                gltrig.setlst(initlistetrigger());
            }
        });
    }

    // VARIABLES ----------------------------------------------------------------------------------------------------------------------

    private ParamRunnable movevar = new ParamRunnable(null) {
        // Drop handler: moves the variable from the drag start to the drop position, then rebuilds
        // the rows so they match the array.
        @Override
        public void run() {
            movevar(glvar.getstartdragpos(), glvar.getenddragpos());
            glvar.setlst(initlistevar());
        }
    };
    /**
     * Cancel handler: rebuilds the rows from the unchanged array.
     */
    private ParamRunnable canceldragvar = new ParamRunnable(null) {
        @Override
        public void run() {
            glvar.setlst(initlistevar());
        }
    };
    /**
     * Same confirm-then-delete flow as removetrigger, for variables.
     */
    private ParamRunnable removevar = new ParamRunnable(null) {
        @Override
        public void run() {
            Liste liste = (Liste) param;
            Var var=(Var) liste.obj;
            Alert.alerte("ATTENTION","Voulez-vous supprimer la variable : " + var.getname() + " ?",2,
                    new ParamRunnable(liste) {
                        @Override
                        public void run() {
                            final Liste liste = (Liste) param;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Var var=(Var) liste.obj;
                                    delvar(var.getname());
                                    glvar.setlst(initlistevar());
                                }
                            });
                        }
                    }, null);
        }
    };

    /**
     * Timer variables get the update icon; null means no variables.
     */
    private Liste[] initlistevar() {
        if (vars == null) return null;
        if (vars.length <= 0) return null;

        Liste[] liste = new Liste[vars.length];

        for (int i = 0; i < vars.length; i++) {
            liste[i] = new Liste();
            if (vars[i].istimer()) liste[i].typ=R.drawable.ic_update;
            liste[i].obj = vars[i];
            liste[i].text = vars[i].getname();
            liste[i].nameimg = "btn_effacer.png";
            liste[i].call = removevar;

        }

        return liste;
    }

    /**
     * Moves entry src to index dst and shifts the others. For example [A,B,C] with src 0 and dst 2
     * gives [B,C,A], and src 2 with dst 0 gives [C,A,B]. dst past the end is clamped to the last
     * slot, and fewer than two entries leave the array as is.
     */
    private void movevar(int src, int dst) {

        if (vars==null) return;
        if (vars.length<=1) return;

        if (dst>=vars.length) dst=vars.length-1;

        Var[] vars2 = new Var[vars.length];
        int i,j;

        for (i=0, j=0; i<vars.length; i++) {
            if (dst==i) vars2[i]=vars[src];
            else {
                if (j==src) j++;
                vars2[i]=vars[j];
                j++;
            }
        }

        vars=vars2;
    }

    /**
     * Builds varlist for variable pickers: a placeholder, the "game." built-ins, then two
     * "poi.All" fields, "poi.Current" fields, one block per POI, and finally the user variables.
     * With 17 built-ins, 3 waypoint fields, 2 POIs and 4 variables it holds 1+17 + 2+3+6 + 4 = 33
     * names. gpx must be set.
     */
    public void init_varlist(boolean typ) {
        int i,j,k;
        int nb = globals.length + 1;
        if (gpx.poi!=null) nb += 2 + Waypoint.getvars().length + Waypoint.getvars().length * gpx.poi.length;
        if (vars!=null) nb += vars.length;

        varlist = new String[nb];
        // typ true is the prompt for choosing a variable; false offers the "no test" choice.
        if (typ) varlist[0]="<Choisir une variable>";
        else varlist[0]="<< Aucun test >>";
        for (i=0; i<globals.length; i++) {
            varlist[i+1]="game."+globals[i];
        }
        k=globals.length+1;
        if (gpx.poi!=null) {
            String[] str = Waypoint.getvars();
            varlist[k]="poi.All.visible";
            k++;
            varlist[k]="poi.All.picto";
            k++;
            for (i=0; i<str.length; i++) {
                varlist[i+k]="poi.Current." + str[i];
            }
            // After the loop i equals str.length, so k moves past the "poi.Current" block.
            k=k+i;
            for (j=0; j<gpx.poi.length; j++) {
                for (i=0; i<str.length; i++) {
                    varlist[i+j*str.length+k]="poi." + gpx.poi[j].name + "."+ str[i];
                }
            }
            // Likewise j equals gpx.poi.length here, so k moves past every per-POI block.
            k=k+j*str.length;
        }
        if (vars==null) return;
        for (i=0; i<vars.length; i++) {
            varlist[k+i]=vars[i].getname();
        }

    }

    /**
     * Shows the variable list with edit on tap, delete buttons and drag reordering.
     */
    public void var_manage_open() {

        TextView textvar = (TextView) rootview.findViewById(R.id.textvar);
        textvar.setVisibility(View.VISIBLE);
        textvar.setText("Les variables sont accessibles durant tout le jeu, elles sont globales.\n" +
                "Pour créer une variable, cliquer le '+' en haut à droite de l'écran.\n");

        if (glvar == null) glvar = new GameListe(activity);
        glvar.init((ListView) rootview.findViewById(R.id.listvar), -1, initlistevar());

        glvar.getlv().setOnItemClickListener(
                new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> bp, View bv, int pos, long lg) {
                        // pos indexes vars directly, matching the row order from initlistevar.
                        vars[pos].var_manage(current, new ParamRunnable(null) {
                            @Override
                            public void run() {
                                glvar.setlst(initlistevar());
                            }
                        });
                    }
                });

        // The first callback moves to the drop index and the second to the index before it; the
        // last one restores the rows when the drag is cancelled.
        glvar.initdrag(movevar, new ParamRunnable(null) {
            @Override
            public void run() {
                movevar(glvar.getstartdragpos(), glvar.getenddragpos() - 1);
                glvar.setlst(initlistevar());
            }
        }, null, canceldragvar);
    }

    public boolean var_manage_close() {
        return true;
    }

    /**
     * Forwards a rename to every sequence and trigger so their references follow. The Var itself
     * is not renamed here.
     */
    public void var_rename(String oldname, String newname) {
        int i;
        if (sequences!=null) for (i=0; i<sequences.length; i++) {
            sequences[i].var_rename(oldname, newname);
        }

        if (triggers!=null) for (i=0; i<triggers.length; i++) {
            triggers[i].var_rename(oldname, newname);
        }
    }

    /**
     * The new variable is appended only when its editor calls back.
     */
    public void manage_add_var() {
        final Var nouveau = new Var();
        nouveau.var_manage(this, new ParamRunnable(null) {
            @Override
            public void run() {
                addvar(nouveau);
                glvar.setlst(initlistevar());
            }
        });
    }

    // SEQUENCES -----------------------------------------------------------------------------------------------------------------------

    public boolean existsequence(String nom) {

        // Exact, case-sensitive match; false with no sequences.
        if (sequences != null) {
            for (int i = 0; i < sequences.length; i++) {
                if (nom.equals(sequences[i].getname())) return true;
            }
        }

        return false;
    }

    /**
     * Accepts branch targets as well as plain names: "$Quiz#start" is looked up as "Quiz". A "#"
     * at index 0 is not stripped. Returns null for null or unknown names.
     */
    public Sequence findsequence(String nom) {
        if (nom==null) return null;
        if (nom.startsWith("$")) nom=nom.substring(1);
        if (nom.indexOf("#")>0) nom=nom.substring(0, nom.indexOf("#"));

        if (sequences != null) {
            for (int i = 0; i < sequences.length; i++) {
                if (nom.equals(sequences[i].getname())) return sequences[i];
            }
        }

        return null;
    }

    /**
     * Array index of the exact name, or -1.
     */
    private int numsequence(String nom) {

        if (sequences != null) {
            for (int i = 0; i < sequences.length; i++) {
                if (nom.equals(sequences[i].getname())) return i;
            }
        }

        return -1;
    }

    /**
     * Inserts seq at index n, or appends it when n matches no slot (callers pass -1). For example
     * [A,B,C] with n=1 gives [A,seq,B,C]. With n=-1, j reaches the old length at the last slot,
     * which takes seq.
     */
    private void addsequence(Sequence seq, int n) {
        int i, j;

        if (sequences == null) {
            sequences = new Sequence[1];
            sequences[0] = seq;
            return;
        } else {
            Sequence[] seq2 = new Sequence[sequences.length + 1];

            for (i = 0, j = 0; i < sequences.length + 1; i++) {
                if (i == n) seq2[i] = seq;
                else {
                    if (j >= sequences.length) seq2[i] = seq;
                    else seq2[i] = sequences[j];
                    j++;
                }
            }

            sequences = seq2;
        }
    }

    /**
     * Same removal scheme as delvar: an unknown name is a no-op, the last sequence leaves null,
     * and the name is expected once.
     */
    private void delsequence(String nom) {
        int i, j;

        if (sequences == null) return;

        for (i = 0; i < sequences.length; i++) {
            if (nom.equals(sequences[i].getname())) break;
        }
        if (i == sequences.length) return;

        if (sequences.length == 1) {
            sequences = null;
            return;
        }

        Sequence[] seq2 = new Sequence[sequences.length - 1];

        for (i = 0, j = 0; i < sequences.length; i++) {
            if (!nom.equals(sequences[i].getname())) {
                seq2[j] = sequences[i];
                j++;
            }
        }

        sequences = seq2;
    }

    /**
     * Same confirm-then-delete flow as removetrigger, for sequences.
     */
    private ParamRunnable removesequence = new ParamRunnable(null) {
        @Override
        public void run() {
            Liste liste = (Liste) param;
            Sequence seq = (Sequence) liste.obj;
            Alert.alerte("ATTENTION", "Voulez-vous supprimer la séquence : " + seq.getname() + " ?", 2,
                    new ParamRunnable(liste) {
                        @Override
                        public void run() {
                            final Liste liste = (Liste) param;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Sequence seq = (Sequence) liste.obj;
                                    delsequence(seq.getname());
                                    glseq.setlst(initlistesequence());
                                }
                            });
                        }
                    }, null);
        }
    };

    /**
     * Opens the steps of the chosen sequence. previous_seqedited = -1 marks it as opened from the
     * list, so its third button runs it rather than going back.
     */
    private ParamRunnable gotosequence = new ParamRunnable(null) {
        @Override
        public void run() {
            Liste liste = (Liste) param;
            Sequence seq = (Sequence) liste.obj;
            numseqedited = numsequence(seq.getname());
            sequences[numseqedited].previous_seqedited = -1;
            initlistestepsequence();
        }
    };

    /**
     * Duplicates a sequence through its JSON, names it with "_copie" appended and inserts it right
     * after the original: copying "Intro" at index 2 puts "Intro_copie" at index 3.
     */
    private ParamRunnable copysequence = new ParamRunnable(null) {
        @Override
        public void run() {
            Liste liste = (Liste) param;
            Sequence seq = (Sequence) liste.obj;
            String oldname = seq.getname();
            Sequence seq2 = new Sequence(current, seq.createjson());
            seq2.setname(oldname+"_copie");
            addsequence(seq2, numsequence(oldname) + 1);
            glseq.setlst(initlistesequence());
        }
    };

    /**
     * Opens another sequence's steps from inside one, remembering the caller so the back button
     * can return to it. "Quiz#start" opens "Quiz"; an unknown name does nothing.
     */
    public void initlistestepsequencename(String nom) {
        int in1 = nom.indexOf('#');
        String nm=nom;
        if (in1>0) nm=nom.substring(0, in1);
        int in2 = numsequence(nm);
        if (in2 < 0) return;
        sequences[in2].previous_seqedited = numseqedited;
        numseqedited = in2;
        initlistestepsequence();
    }

    /**
     * Shows the steps of sequences[numseqedited]; numseqedited must be a valid index. The first
     * button appends the steps of a named sequence, the second returns to the list, and the third
     * runs this sequence or goes back to the caller.
     */
    private void initlistestepsequence() {
        sequences[numseqedited].step_manage_open(this, rootview);

        TextView textvar = (TextView) rootview.findViewById(R.id.textvar);
        textvar.setVisibility(View.GONE);

        RelativeLayout rseq = (RelativeLayout) rootview.findViewById(R.id.relseq);
        rseq.setVisibility(View.VISIBLE);

        TextView txtseq = (TextView) rootview.findViewById(R.id.txtsequence);
        txtseq.setText(sequences[numseqedited].getname());

        ImageView img = (ImageView) rootview.findViewById(R.id.img);
        img.setImageResource(R.drawable.btn_add);
        img.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Alert.alertesaisie("", "Ajouter la séquence :", 2, "", "", new ParamRunnable(null) {
                    @Override
                    public void run() {
                        final String st = (String) param;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // The named sequence is rebuilt from JSON so the appended steps
                                // are new objects. The list is redrawn even when no sequence
                                // matches.
                                Sequence seq0 = findsequence(st);
                                if (seq0 != null) {
                                    Sequence seq = new Sequence(current, seq0.createjson());
                                    seq.setname(sequences[numseqedited].getname());
                                    for (int i = 0; i < seq.steps.length; i++) {
                                        sequences[numseqedited].addstep(seq.steps[i]);
                                    }
                                }
                                initlistestepsequence();
                            }
                        });
                    }
                }, null, null);
            }
        });

        img = (ImageView) rootview.findViewById(R.id.img2);
        img.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // -1 makes sequence_manage_open show the list instead of reopening these steps.
                numseqedited = -1;
                sequence_manage_open();
            }
        });

        img = (ImageView) rootview.findViewById(R.id.img3);
        // A negative previous index means the sequence was opened from the list.
        if (sequences[numseqedited].previous_seqedited < 0) {
            img.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_run));
            img.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    run(sequences[numseqedited].getname(), true);
                }
            });
        } else {
            img.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_out));
            img.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    numseqedited = sequences[numseqedited].previous_seqedited;
                    initlistestepsequence();
                }
            });
        }
    }

    /**
     * Same move scheme as movevar, for sequences.
     */
    private void movesequence(int src, int dst) {

        if (sequences==null) return;
        if (sequences.length<=1) return;

        if (dst>=sequences.length) dst=sequences.length-1;

        Sequence[] seq2 = new Sequence[sequences.length];
        int i,j;

        for (i=0, j=0; i<sequences.length; i++) {
            if (dst==i) seq2[i]=sequences[src];
            else {
                if (j==src) j++;
                seq2[i]=sequences[j];
                j++;
            }
        }

        sequences=seq2;
    }

    /**
     * The touch icon marks the first sequence and the update icon a procedure; a sequence that is
     * both shows the update icon, set last.
     */
    private Liste[] initlistesequence() {
        if (sequences == null) return null;
        if (sequences.length <= 0) return null;

        Liste[] liste = new Liste[sequences.length];

        for (int i = 0; i < sequences.length; i++) {
            liste[i] = new Liste();
            liste[i].obj = sequences[i];
            liste[i].text = sequences[i].getname();
            liste[i].text2= sequences[i].getcomment();
            if (sequences[i].isfirst()) liste[i].typ=R.drawable.ic_touch;
            if (sequences[i].isprocedure()) liste[i].typ=R.drawable.ic_update;
            liste[i].nameimg = "btn_effacer.png";
            liste[i].nameimg2 = "btn_fh.png";
            liste[i].nameimg3 = "btn_copy.png";
            liste[i].call = removesequence;
            liste[i].call2 = gotosequence;
            liste[i].call3 = copysequence;

        }

        return liste;
    }

    /**
     * Reopens the step view when a sequence is being edited, otherwise shows the sequence list
     * with edit, delete, open, copy and drag reordering.
     */
    public void sequence_manage_open() {

        if ( (sequences != null)&&(sequences.length > 0)&&(numseqedited >= 0)) {
            initlistestepsequence();
            return;
        }

        TextView textvar = (TextView) rootview.findViewById(R.id.textvar);
        textvar.setVisibility(View.VISIBLE);
        textvar.setText("Les séquences sont des successions d'évènements élémentaires pouvant être de l'affichage, de " +
                "l'interactivité, des mises à jour de variables ou des exécutions conditionnelles.\n" +
                "Pour créer une séquence, cliquer le '+' en haut à droite de l'écran.\n");

        RelativeLayout rseq = (RelativeLayout) rootview.findViewById(R.id.relseq);
        rseq.setVisibility(View.GONE);

        if (glseq == null) glseq = new GameListe(activity);
        glseq.init((ListView) rootview.findViewById(R.id.listvar), -1, initlistesequence());

        glseq.getlv().setOnItemClickListener(
                new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> bp, View bv, int pos, long lg) {
                        // pos indexes sequences directly; after editing the whole view is rebuilt
                        // through this method.
                        sequences[pos].sequence_manage(current, new ParamRunnable(null) {
                            @Override
                            public void run() {
                                sequence_manage_open();
                            }
                        });
                    }
                });

        glseq.initdrag(new ParamRunnable(null) {
            @Override
            public void run() {
                movesequence(glseq.getstartdragpos(), glseq.getenddragpos());
                glseq.setlst(initlistesequence());
            }
        }, new ParamRunnable(null) {
            @Override
            public void run() {
                movesequence(glseq.getstartdragpos(), glseq.getenddragpos() - 1);
                glseq.setlst(initlistesequence());
            }
        }, null, new ParamRunnable(null) {
            @Override
            public void run() {
                glseq.setlst(initlistesequence());
            }
        });
    }

    public boolean sequence_manage_close() {
        return true;
    }

    /**
     * The "+" button: while the step view is visible it adds a step to the edited sequence,
     * otherwise it edits a new sequence that is appended on callback.
     */
    public void manage_add_sequence() {
        RelativeLayout rseq = (RelativeLayout) rootview.findViewById(R.id.relseq);
        if (rseq.getVisibility() == View.VISIBLE) {
            sequences[numseqedited].manage_add_step(-1);
            return;
        }

        final Sequence nouveau = new Sequence(current);
            nouveau.sequence_manage(this, new ParamRunnable(null) {
            @Override
            public void run() {
                addsequence(nouveau,-1);
                glseq.setlst(initlistesequence());
            }
        });
    }

    /**
     * In the step view this copies a step; in the sequence list it behaves like the "+" button.
     */
    public void manage_copy_sequence() {
        RelativeLayout rseq = (RelativeLayout) rootview.findViewById(R.id.relseq);
        if (rseq.getVisibility() == View.VISIBLE) {
            sequences[numseqedited].manage_copy_step();
            return;
        }

        manage_add_sequence();
    }

    /**
     * Clears the "first" flag on every sequence.
     */
    public void sequence_clearallfirst() {
        if ( (sequences != null)&&(sequences.length > 0)) {
            for (int i = 0; i < sequences.length; i++) {
                sequences[i].setfirst(false);
            }
        }
    }

    // MEDIA --------------------------------------------------------------------------------------------------------------------

    private void addmedia(Media med) {
        // A name already present, compared ignoring case, is silently skipped; otherwise the media
        // is appended to a copy one slot longer.
        int i;
        if (media!=null) for (i=0; i<media.length; i++) {
            if (media[i].getname().equalsIgnoreCase(med.getname())) return;
        }
        if (media == null) media= new Media[1];
        else {
            Media[] med2 = new Media[media.length + 1];
            for (i = 0; i < media.length; i++) {
                med2[i] = media[i];
            }
            media = med2;
        }
        media[media.length - 1] = med;
    }

    /**
     * Finds the entry by exact name and copies every other one into an array one slot shorter; an
     * unknown name leaves the array unchanged.
     */
    private void delmedia(String nom) {
        int i, j, found;

        if (media==null) return;

        if (media.length==1) { media=null; return;}

        for (i=0; i<media.length; i++) {
            if (nom.equals(media[i].getname())) break;
        }
        if (i==media.length) return;
        found=i;

        Media[] med2 = new Media[media.length - 1];

        for (i=0, j=0; i<media.length; i++) {
            if (i==found) continue;
            med2[j]=media[i];
            j++;
        }

        media=med2;
    }

    /**
     * Same confirm-then-delete flow as removetrigger, followed by a resort so the list stays
     * alphabetical.
     */
    private ParamRunnable removemedia = new ParamRunnable(null) {
        @Override
        public void run() {
            Liste liste = (Liste) param;
            Media med=(Media) liste.obj;
            Alert.alerte("ATTENTION","Voulez-vous supprimer ce media : " + med.getname() + " ?",2,
                    new ParamRunnable(liste) {
                        @Override
                        public void run() {
                            final Liste liste = (Liste) param;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Media med=(Media) liste.obj;
                                    delmedia(med.getname());
                                    trilistemedia();
                                    glmedia.setlst(initlistemedia());
                                }
                            });
                        }
                    }, null);
        }
    };

    /**
     * Opens a media file in a viewer. A file that GPXfindfile cannot locate raises an alert, and a
     * ".jpg" has its thumbnail rebuilt first.
     */
    private ParamRunnable viewmedia = new ParamRunnable(null) {
        @Override
        public void run() {
            Liste liste = (Liste) param;
            Media med=(Media) liste.obj;
            String st=med.getname();

            File file=gpx.GPXfindfile(st);
            if (file==null) {
                Alert.alertesimple("ATTENTION", "Fichier inexistant!!!");
                return;
            }
            if (st.endsWith(".jpg")) {
                Misc.createthumb(Misc.loadbitmap(file), st);
            }
            Misc.viewfile(file);
        }
    };

    /**
     * Rows with delete and view buttons; null for no media.
     */
    private Liste[] initlistemedia() {
        if (media == null) return null;
        if (media.length <= 0) return null;

        Liste[] liste = new Liste[media.length];

        for (int i = 0; i < media.length; i++) {
            liste[i] = new Liste();
            liste[i].obj = media[i];
            liste[i].text = media[i].getname();
            liste[i].nameimg = "btn_effacer.png";
            liste[i].nameimg2 = "btn_view.png";
            liste[i].call = removemedia;
            liste[i].call2 = viewmedia;

        }

        return liste;
    }

    /**
     * Insertion sort by lower-cased name: ["b.png","A.jpg","c.mp3"] becomes
     * ["A.jpg","b.png","c.mp3"]. Equal names keep their order, because an entry is placed only
     * before the first strictly greater one.
     */
    private void trilistemedia() {
        if (media==null) return;
        if (media.length<=1) return;

        String st;
        int i,j;
        List<Media> listemed=new ArrayList<Media>();
        for (i=0; i<media.length; i++) {
            st=media[i].getname();
            st=st.toLowerCase();
            for (j=0; j<listemed.size(); j++) {
                if (st.compareTo(listemed.get(j).getname().toLowerCase())<0) break;
            }
            if (j==listemed.size()) listemed.add(media[i]);
            else listemed.add(j, media[i]);
        }

        if (listemed.size()==0) return;
        media=new Media[listemed.size()];
        for (i=0; i<media.length; i++) {
            media[i]=listemed.get(i);
        }
    }

    /**
     * The new media is appended, deduplicated and sorted only when its editor calls back.
     */
    public void manage_add_media() {
        final Media nouveau = new Media();
        nouveau.media_manage(this, new ParamRunnable(null) {
            @Override
            public void run() {
                addmedia(nouveau);
                trilistemedia();
                glmedia.setlst(initlistemedia());
            }
        });
    }

    /**
     * Imports media from a chosen ZIP. A worker thread lists and unzips it into a folder named
     * after the GPX file without ".gpx" and points gpx.pref.filesdir there. An empty ZIP closes
     * the progress dialog and leaves everything unchanged, ZIP included.
     */
    public void manage_addzip_media() {
        ChooseFile.init(".zip","*/*","Select a ZIP file","Select a ZIP file");
        ChooseFile.run(new Runnable() {
                           @Override
                           public void run() {
                               final String namezip=ChooseFile.getresult();
                               if (namezip.isEmpty()) return;
                               Misc.openprogressdialog("Working...");
                               Thread t = new Thread(new Runnable() {
                                   @Override
                                   public void run() {
                                       final List<String> lst = Misc.listinzip(Misc.givefile(namezip));

                                       if (lst.size()<1) {
                                           Misc.closeprogressdialog();
                                           return;
                                       }

                                       String st=gpx.filename;
                                       if (st.endsWith(".gpx")) st=st.substring(0, st.length() - 4);
                                       Misc.givedir("/"+st).mkdirs();

                                       Misc.unzip(Misc.givefile(namezip), st+"/", null);
                                       gpx.pref.filesdir=st;

                                       // The media array and the list widget are updated on the UI
                                       // thread. The ZIP is deleted only after its entries are
                                       // registered.
                                       activity.runOnUiThread(new Runnable() {
                                           @Override
                                           public void run() {
                                               int i;
                                               for (i=0; i<lst.size(); i++) {
                                                   Media m = new Media();
                                                   m.setname(lst.get(i));
                                                   addmedia(m);
                                               }
                                               Misc.givefile(namezip).delete();
                                               Misc.closeprogressdialog();
                                               trilistemedia();
                                               glmedia.setlst(initlistemedia());
                                           }
                                       });
                                   }
                               });
                               t.start();
                           }
                       },
                null, null);
    }

    public boolean media_manage_close() {
        return true;
    }

    /**
     * Shows the media list; after an item is edited the whole view is rebuilt.
     */
    public void media_manage_open() {

        TextView textvar = (TextView) rootview.findViewById(R.id.textvar);
        textvar.setVisibility(View.VISIBLE);
        textvar.setText("Les media ajoutés ici sont des fichiers (PNG, JPEG, MP3, MP4) qui seront mis dans le fichier 'exécutable' sans condition.\n" +
                "Pour ajouter un media, cliquer le '+' en haut à droite de l'écran.\n");

        if (glmedia == null) glmedia = new GameListe(activity);
        glmedia.init((ListView) rootview.findViewById(R.id.listvar), -1, initlistemedia());

        glmedia.getlv().setOnItemClickListener(
                new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> bp, View bv, int pos, long lg) {
                        media[pos].media_manage(current, new ParamRunnable(null) {
                            @Override
                            public void run() {
                                media_manage_open();
                            }
                        });
                    }
                });
    }

    // WYSIWYG ----------------------------------------------------------------------------------------------------------------------

    private static List<Display> memodisp = null;

    /**
     * memodisp collects the Displays drawn in the preview, so touches can be mapped back to them.
     * It is emptied before each render.
     */
    public static void initmemodisp() {
        if (memodisp==null) memodisp = new ArrayList<Display>();
        memodisp.clear();
    }

    /**
     * initmemodisp must have run once, or the list is still null.
     */
    public static void addmemodisp(Display disp) {
        memodisp.add(disp);
    }

    /**
     * Compares view identity; null when the view is not a preview display.
     */
    public static Display finddisp(View v) {
        int i;
        if (memodisp==null) return null;
        for(i=0; i<memodisp.size(); i++) {
            if (memodisp.get(i).memoview==v) return memodisp.get(i);
        }
        return null;
    }

    /**
     * null when no sequence is open or the index is stale.
     */
    public Sequence getseqedited() {
        if (sequences==null) return null;
        if ((numseqedited<0)||(numseqedited>=sequences.length)) return null;
        return sequences[numseqedited];
    }

    /**
     * memogamerect is a snapshot of the rectangle at the long press, and memorawx/y the raw screen
     * point of that press. Resizing offsets are applied to the snapshot, so repeated move events
     * do not accumulate.
     */
    private static GameRect memogamerect=null;
    private static float memorawx=0,memorawy=0;

    /**
     * Attaches a touch handler to each preview display. A tap selects it, a double tap opens exact
     * coordinates, a long press on an edge or corner starts a resize, and a long press in the
     * centre starts a drag. Call it after the displays are rendered.
     */
    public void managewysiwyg() {
        int i;
        for(i=0; i<memodisp.size(); i++) {
            memodisp.get(i).memoview.setOnTouchListener(new View.OnTouchListener() {

                // Reassigned by every onTouch before the gesture detector sees the event, so the
                // gesture callbacks act on the touched display.
                public Display disp;
                float dx, dy;

                GestureDetector mgd = new GestureDetector(activity,
                        new GestureDetector.SimpleOnGestureListener() {
                            public boolean onSingleTapConfirmed(MotionEvent event) {
                                dispbuttons(disp);
                                return true;
                            }

                            public void onLongPress(MotionEvent event) {
                                Log.e("ONLONG", "Coords " + event.getX() + "/" + event.getY() + ":" + disp.memoview.getWidth() + "/" + disp.memoview.getHeight());

                                // For a 400-pixel-wide view the columns are x < 50, x from 50 to
                                // 349, and x of 350 or more; rows use the same eighths of the
                                // height.
                                int x = (int) event.getX();
                                int y = (int) event.getY();
                                int w = disp.memoview.getWidth();
                                int h = disp.memoview.getHeight();

                                // Tag 1..9 marks which ninth of the view was pressed (5 = centre, drag)
                                if (x < w / 8) {
                                    if (y < h / 8) disp.memoview.setTag(1);
                                    else if (y < h * 7 / 8) disp.memoview.setTag(4);
                                    else disp.memoview.setTag(7);
                                } else if (x < w * 7 / 8) {
                                    if (y < h / 8) disp.memoview.setTag(2);
                                    else if (y < h * 7 / 8) disp.memoview.setTag(5);
                                    else {
                                        disp.memoview.setTag(8);
                                    }
                                } else {
                                    if (y < h / 8) disp.memoview.setTag(3);
                                    else if (y < h * 7 / 8) disp.memoview.setTag(6);
                                    else disp.memoview.setTag(9);
                                }

                                memorawx = (int) event.getRawX();
                                memorawy = (int) event.getRawY();
                                // Rebuilt from JSON so later resizing cannot alter the snapshot.
                                memogamerect = new GameRect(disp.gamerect.createjson());

                                // Centre press: the view is hidden and dragged as a shadow, and
                                // dispdrag tells the drop listener which display moves.
                                if ( (int)disp.memoview.getTag()==5 ) {
                                    ClipData data = ClipData.newPlainText("", "");
                                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(disp.memoview);
                                    disp.memoview.startDrag(data, shadowBuilder, disp.memoview, 0);
                                    disp.memoview.setVisibility(View.INVISIBLE);
                                    dispdrag=disp;
                                    dispbuttons(dispdrag);
                                }

                            }

                            // Edits the rectangle numerically. checkinit receives the frame
                            // containing the view.
                            public boolean onDoubleTap(MotionEvent event) {
                                dispbuttons(disp);
                                final Popup pp = new Popup(activity);
                                pp.init(Popup.OTHER, null, false, R.layout.coords_popup, 0, 0);
                                ((EditText) pp.v.findViewById(R.id.coordx)).setText(""+disp.gamerect.left);
                                ((EditText) pp.v.findViewById(R.id.coordy)).setText(""+disp.gamerect.top);
                                ((EditText) pp.v.findViewById(R.id.coordl)).setText(""+disp.gamerect.l());
                                ((EditText) pp.v.findViewById(R.id.coordh)).setText(""+disp.gamerect.h());
                                ((Button) pp.v.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        pp.close();
                                        disp.memoview.setVisibility(View.VISIBLE);}
                                });
                                ((Button) pp.v.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        int x,y,l,h;
                                        // The popup stays open until every field holds a number.
                                        try {
                                        x=Integer.valueOf(((EditText) pp.v.findViewById(R.id.coordx)).getText().toString());
                                        y=Integer.valueOf(((EditText) pp.v.findViewById(R.id.coordy)).getText().toString());
                                        l=Integer.valueOf(((EditText) pp.v.findViewById(R.id.coordl)).getText().toString());
                                        h=Integer.valueOf(((EditText) pp.v.findViewById(R.id.coordh)).getText().toString());
                                        } catch (NumberFormatException e) { return; }
                                        disp.gamerect.checkinit(x, y, l, h, giveviewflrun(disp.memoview));
                                        pp.close();
                                        disp.memoview.setVisibility(View.VISIBLE);
                                        disp.placeview(disp.memoview);
                                        disp.memoview.invalidate();
                                        dispbuttons(disp);
                                    }
                                });
                                pp.execute();
                                return true;
                            }
                        });

                // Converts the finger offset from screen pixels to game units: with ratio 1.2, 60
                // pixels up moves top by -50. top stays at 0 or more and at least 5 units above
                // bottom.
                public void bougehaut() {
                    disp.gamerect.top = memogamerect.top + (int) (dy / GameRect.ratio);
                    if (disp.gamerect.top < 0) disp.gamerect.top = 0;
                    if (disp.gamerect.top >= disp.gamerect.bottom)
                        disp.gamerect.top = disp.gamerect.bottom - 5;
                }

                // Same for the left edge, kept at 0 or more and 5 units left of right.
                public void bougegauche() {
                    disp.gamerect.left = memogamerect.left + (int) (dx / GameRect.ratio);
                    if (disp.gamerect.left < 0) disp.gamerect.left = 0;
                    if (disp.gamerect.left >= disp.gamerect.right)
                        disp.gamerect.left = disp.gamerect.right - 5;
                }

                // right is capped at getnormwidth()-1 and kept 5 units right of left.
                public void bougedroite() {
                    disp.gamerect.right = memogamerect.right + (int) (dx / GameRect.ratio);
                    if (disp.gamerect.right >= getnormwidth())
                        disp.gamerect.right = getnormwidth() - 1;
                    if (disp.gamerect.left >= disp.gamerect.right)
                        disp.gamerect.right = disp.gamerect.left + 5;
                }

                // bottom is capped at getnormheight()-1 and kept 5 units below top.
                public void bougebas() {
                    disp.gamerect.bottom = memogamerect.bottom + (int) (dy / GameRect.ratio);
                    if (disp.gamerect.bottom >= getnormheight())
                        disp.gamerect.bottom = getnormheight() - 1;
                    if (disp.gamerect.top >= disp.gamerect.bottom)
                        disp.gamerect.bottom = disp.gamerect.top + 5;
                }

                public boolean onTouch(View v, MotionEvent event) {
                    Log.e("ONTOUCH", "Coords " + event.getX() + "/" + event.getY() + "->" + event.getAction());

                    disp = finddisp(v);

                    // Any action other than down or move, such as lifting the finger, sets the tag
                    // back to 0 and ends the resize.
                    if ((event.getAction() != MotionEvent.ACTION_DOWN) && (event.getAction() != MotionEvent.ACTION_MOVE))
                        disp.memoview.setTag(0);
                    // Only a move after a long press on an edge or corner resizes; a centre press
                    // became a drag, so tag 5 is absent from the switch.
                    if ((event.getAction() == MotionEvent.ACTION_MOVE) && (disp.memoview.getTag() != null)
                            && (((int) disp.memoview.getTag()) != 0)) {
                        // Raw screen coordinates are used because the view moves and resizes under
                        // the finger, which would skew view-relative positions.
                        dx = event.getRawX() - memorawx;
                        dy = event.getRawY() - memorawy;

                        Log.e("ONMOVE", "Coords " + dx + "/" + dy);

                        switch ((int) disp.memoview.getTag()) {
                            case 1:
                                bougegauche();
                                bougehaut();
                                break;
                            case 2:
                                bougehaut();
                                break;
                            case 3:
                                bougedroite();
                                bougehaut();
                                break;
                            case 4:
                                bougegauche();
                                break;
                            case 6:
                                bougedroite();
                                break;
                            case 7:
                                bougegauche();
                                bougebas();
                                break;
                            case 8:
                                bougebas();
                                break;
                            case 9:
                                bougebas();
                                bougedroite();
                                break;

                        }
                        // Repositions the view from the new rectangle and moves the highlight with
                        // it.
                        disp.placeview(disp.memoview);
                        disp.memoview.invalidate();

                        dispbuttons(disp);

                        return true;
                    }

                    return !mgd.onTouchEvent(event);

                }
            });
        }

    }

    /**
     * Registers drop handling on the root frame and on nested frames, so a dragged display is
     * placed at its drop point and the preview rebuilt once the drag ends.
     */
    private void managedragwysiwyg() {
        fl_run.fl.setOnDragListener(new View.OnDragListener() {
            public boolean onDrag(View v, DragEvent event) {

                Log.e("ONDRAG", "Coords " + event.getX() + "/" + event.getY());

                int n = event.getAction();
                switch (n) {
                    case DragEvent.ACTION_DROP:
                        // Subtracts half the display's size, converted by GameRect.adapt, so the
                        // display is centred on the drop point.
                        int x = (int) event.getX() - GameRect.adapt(dispdrag.gamerect.l() / 2);
                        int y = (int) event.getY() - GameRect.adapt(dispdrag.gamerect.h() / 2);
                        dispdrag.gamerect.move(x, y, fl_run);
                        break;
                    // Rebuilds the whole preview from the step data, restoring the view hidden
                    // when the drag started.
                    case DragEvent.ACTION_DRAG_ENDED:
                        wysiwyg();
                        break;
                }
                return true;
            }
        });

        int i;
        for(i=0; i< flarray.size(); i++) {
            flarray.get(flarray.size()-1).fl.setOnDragListener(new View.OnDragListener() {
                public boolean onDrag(View v, DragEvent event) {

                    int n = event.getAction();
                    switch (n) {
                        case DragEvent.ACTION_DROP:
                            int x = (int) event.getX() - GameRect.adapt(dispdrag.gamerect.l() / 2);
                            int y = (int) event.getY() - GameRect.adapt(dispdrag.gamerect.h() / 2);
                            dispdrag.gamerect.move(x, y, giveviewflrun(v));
                            break;
                        case DragEvent.ACTION_DRAG_ENDED:
                            wysiwyg();
                            break;
                    }
                    return true;
                }
            });
        }

    }

    /**
     * Draws, in order, the run of display steps just before the edited one, so the edited display
     * appears over the displays it follows. For steps [action, disp, disp, disp] with step 3
     * edited, i walks back to 1, steps 1 and 2 are drawn here, and wysiwyg then draws step 3.
     */
    public void disppartialseq() {
        if (numseqedited<0) return;
        int i=numstepedited;
        while ((i>0)&&(sequences[numseqedited].steps[i-1].isdisplay())) i--;
        while (i!=numstepedited) {
            sequences[numseqedited].steps[i].wysiwyg();
            i++;
        }
    }

    /**
     * Redraws the editor preview. Sizing must come first because it sets GameRect.ratio, used when
     * frames and displays are placed. memodisp is emptied before the steps add their displays, and
     * the selection is restored from numviewedited last.
     */
    private void wysiwyg() {

        firstinitflrunlite();
        initflrun();

        initmemodisp();
        disppartialseq();
        sequences[numseqedited].steps[numstepedited].wysiwyg();
        managedragwysiwyg();

        dispbuttons(null);
    }

    /**
     * Draws a selection frame over the display. The previous overlay is removed first, so only one
     * exists.
     */
    private static void highlight(Display disp) {
        if (highlightfl!=null) fl_run.fl.removeView(highlightfl);
        highlightfl=new FrameLayout(activity);
        Drawable shape = activity.getResources().getDrawable(R.drawable.shape_highlight);
        if (shape==null) return;
        highlightfl.setBackground(shape);
        Drawable background = highlightfl.getBackground();
        if (background instanceof ShapeDrawable) {
            ((ShapeDrawable)background).getPaint().setColor(Color.parseColor("#00000000"));
        } else if (background instanceof GradientDrawable) {
            ((GradientDrawable)background).setColor(Color.parseColor("#00000000"));
        } else if (background instanceof ColorDrawable) {
            ((ColorDrawable)background).setColor(Color.parseColor("#00000000"));
        }

        if (disp.gamerect!=null) {
            FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The overlay is one Misc.givesize unit larger than the display in each direction.
            parms.width = GameRect.adapt(disp.gamerect.l()) + Misc.givesize(1);
            parms.height = GameRect.adapt(disp.gamerect.h()) + Misc.givesize(1);

            int i, j, k;
            k = 0;
            j = 0;
            // For a display inside a nested frame, the offsets of that frame and of the frames
            // before it in flarray are added, so the overlay lands on the display within the root
            // frame.
            if ((disp.memoview.getParent() != fl_run) && (flarray != null)) {
                for (i = 0; i < flarray.size(); i++) {
                    if (disp.memoview.getParent() == flarray.get(i).fl) {
                        j += flarray.get(i).grect.left;
                        k += flarray.get(i).grect.top;
                        for (int l = 0; l < i; l++) {
                            j += flarray.get(l).grect.left;
                            k += flarray.get(l).grect.top;
                        }
                        break;
                    }
                }
            }
            parms.setMargins(GameRect.adapt(disp.gamerect.left + j), GameRect.adapt(disp.gamerect.top + k), 0, 0);
            highlightfl.setLayoutParams(parms);
        }
        fl_run.fl.addView(highlightfl);

    }

    /**
     * Selects a display and shows the style buttons that fit its type. A null display selects
     * numviewedited, or the last display when it is -1; memodisp must then be non-empty. Every
     * style button is hidden first, then the type's own buttons are shown with handlers that edit
     * the display and redraw.
     */
    private void dispbuttons(Display display) {
        if (display == null) {
            if (numviewedited < 0) numviewedited = memodisp.size()-1;
            display = memodisp.get(numviewedited);
        }
        else {
            if (memodisp != null) {
                for (int i = 0; i < memodisp.size(); i++) {
                    if (memodisp.get(i)==display) { numviewedited = i; break; }
                }
            }
        }

        highlight(display);

        ((ImageButton) rootview.findViewById(R.id.wbackcolor)).setVisibility(View.INVISIBLE);
        ((ImageButton) rootview.findViewById(R.id.wtextcolor)).setVisibility(View.INVISIBLE);
        ((ImageButton) rootview.findViewById(R.id.wtextsizem)).setVisibility(View.INVISIBLE);
        ((ImageButton) rootview.findViewById(R.id.wtextsizep)).setVisibility(View.INVISIBLE);
        ((ImageButton) rootview.findViewById(R.id.wtextbold)).setVisibility(View.INVISIBLE);
        ((ImageButton) rootview.findViewById(R.id.wtextitalic)).setVisibility(View.INVISIBLE);
        ((ImageButton) rootview.findViewById(R.id.wtextunder)).setVisibility(View.INVISIBLE);
        ((ImageButton) rootview.findViewById(R.id.wtextcenter)).setVisibility(View.INVISIBLE);
        ((ImageButton) rootview.findViewById(R.id.wtextbutton)).setVisibility(View.INVISIBLE);
        ((Spinner) rootview.findViewById(R.id.spinnerfont)).setVisibility(View.VISIBLE);

        ImageButton bw = ((ImageButton) rootview.findViewById(R.id.whcenter));
        bw.setVisibility(View.VISIBLE);
        bw.setImageDrawable(Misc.resize(R.drawable.ic_horizontal_center, 48, 0));
        // Final copy for the listeners below.
        final Display disp = display;
        bw.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                disp.gamerect.centerh(giveviewflrun(disp.memoview));
                wysiwyg();
            }
        });

        bw = ((ImageButton) rootview.findViewById(R.id.wvcenter));
        bw.setVisibility(View.VISIBLE);
        bw.setImageDrawable(Misc.resize(R.drawable.ic_vertical_center, 48, 0));
        bw.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                disp.gamerect.centerv(giveviewflrun(disp.memoview));
                wysiwyg();
            }
        });

        switch(disp.type) {
            case Display.DISP_PICT:
                bw = ((ImageButton) rootview.findViewById(R.id.wbackcolor));
                bw.setVisibility(View.VISIBLE);
                bw.setImageDrawable(Misc.resize(R.drawable.ic_crop, 48, 0));
                bw.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Bit 0 of coul switches cropping of the picture on and off.
                        if ((disp.coul&1)==0) disp.coul=disp.coul|1;
                        else disp.coul=disp.coul&0xFFFE;
                        wysiwyg();
                    }
                });

                bw = ((ImageButton) rootview.findViewById(R.id.wtextcolor));
                bw.setVisibility(View.VISIBLE);
                bw.setImageDrawable(Misc.resize(R.drawable.ic_origine, 48, 0));
                bw.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String st="Transparence (0 à 255) :";
                        // Transparency is stored above the low byte of coul: with coul = 200*256+1
                        // the dialog shows 200, and entering 128 stores 128*256+1 = 32769, keeping
                        // the crop bit.
                        String st2 = ""+disp.coul/256;
                        Alert.alertesaisie("", st, 2, st2, "",
                                new ParamRunnable(null) {
                                    @Override
                                    public void run() {
                                        final String couleur = (String) param;
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (Misc.isinteger(couleur)) disp.coul=Integer.valueOf(couleur)*256+(disp.coul&0xFF);
                                                wysiwyg();
                                            }
                                        });
                                    }
                                }, null, null);
                        wysiwyg();
                    }
                });

                break;
            case Display.DISP_TEXT:
                bw = ((ImageButton) rootview.findViewById(R.id.wbackcolor));
                bw.setVisibility(View.VISIBLE);
                bw.setImageDrawable(Misc.resize(R.drawable.ic_text_backcolor, 48, 0));
                bw.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Alert.initboutons(null, null, "Colors");
                        String st="Backgroundcolor :";
                        // Shown as "#AARRGGBB"; for example -1 formats as "#FFFFFFFF".
                        String st2 = String.format("#%08X", disp.gametext.backcolor);
                        Alert.alertesaisie("", st, 3, st2, "",
                                new ParamRunnable(null) {
                                    @Override
                                    public void run() {
                                        final String couleur = (String) param;
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                // Color.parseColor throws IllegalArgumentException
                                                // for text it cannot read.
                                                disp.gametext.backcolor = Color.parseColor(couleur);
                                                wysiwyg();
                                            }
                                        });
                                    }
                                }, null,
                                new ParamRunnable(null) {
                                    @Override
                                    public void run() {
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                Popup pp = new Popup(activity);
                                                pp.init(Popup.COLOR, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Third callback of the dialog: opens a colour
                                                        // picker preset to the current colour instead of
                                                        // typing one.
                                                        disp.gametext.backcolor = pp.itemchoisi;
                                                        wysiwyg();
                                                    }
                                                }, false, disp.gametext.backcolor, 0, 0);
                                                pp.execute();
                                            }
                                        });
                                    }
                                });
                    }
                });

                bw = ((ImageButton) rootview.findViewById(R.id.wtextcolor));
                bw.setVisibility(View.VISIBLE);
                bw.setImageDrawable(Misc.resize(R.drawable.ic_text_color, 48, 0));
                bw.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Alert.initboutons(null, null, "Colors");
                        String st="Textcolor :";
                        String st2 = String.format("#%08X", disp.gametext.color);
                        Alert.alertesaisie("", st, 3, st2, "",
                                new ParamRunnable(null) {
                                    @Override
                                    public void run() {
                                        final String couleur = (String) param;
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                disp.gametext.color = Color.parseColor(couleur);
                                                wysiwyg();
                                            }
                                        });
                                    }
                                }, null,
                                new ParamRunnable(null) {
                                    @Override
                                    public void run() {
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                Popup pp = new Popup(activity);
                                                pp.init(Popup.COLOR, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        disp.gametext.color = pp.itemchoisi;
                                                        wysiwyg();
                                                    }
                                                }, false, disp.gametext.color, 0, 0);
                                                pp.execute();
                                            }
                                        });
                                    }
                                });
                    }
                });

                bw = ((ImageButton) rootview.findViewById(R.id.wtextsizem));
                bw.setVisibility(View.VISIBLE);
                bw.setImageDrawable(Misc.resize(R.drawable.ic_text_sizem, 48, 0));
                bw.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Font size never drops below 2 through this button; there is no upper
                        // limit.
                        if (disp.gametext.fontsize>2) disp.gametext.fontsize--;
                        Toast.makeText(activity, "Fontsize : " + disp.gametext.fontsize, Toast.LENGTH_SHORT).show();
                        wysiwyg();
                    }
                });

                bw = ((ImageButton) rootview.findViewById(R.id.wtextsizep));
                bw.setVisibility(View.VISIBLE);
                bw.setImageDrawable(Misc.resize(R.drawable.ic_text_sizep, 48, 0));
                bw.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        disp.gametext.fontsize++;
                        Toast.makeText(activity, "Fontsize : " + disp.gametext.fontsize, Toast.LENGTH_SHORT).show();
                        wysiwyg();
                    }
                });

                bw = ((ImageButton) rootview.findViewById(R.id.wtextbold));
                bw.setVisibility(View.VISIBLE);
                // Each style toggle shows a tinted icon while the style is on.
                if (disp.gametext.isfontbold()) bw.setImageDrawable(Misc.resize(R.drawable.ic_text_bold, 48, 0xFFFF0000));
                else bw.setImageDrawable(Misc.resize(R.drawable.ic_text_bold, 48, 0));
                bw.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        disp.gametext.setfontbold(!disp.gametext.isfontbold());
                        wysiwyg();
                    }
                });

                bw = ((ImageButton) rootview.findViewById(R.id.wtextitalic));
                bw.setVisibility(View.VISIBLE);
                if (disp.gametext.isfontitalic()) bw.setImageDrawable(Misc.resize(R.drawable.ic_text_italic, 48, 0xFFFF0000));
                else bw.setImageDrawable(Misc.resize(R.drawable.ic_text_italic, 48, 0));
                bw.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        disp.gametext.setfontitalic(!disp.gametext.isfontitalic());
                        wysiwyg();
                    }
                });

                bw = ((ImageButton) rootview.findViewById(R.id.wtextunder));
                bw.setVisibility(View.VISIBLE);
                if (disp.gametext.isfontunder()) bw.setImageDrawable(Misc.resize(R.drawable.ic_text_under, 48, 0xFFFF0000));
                else bw.setImageDrawable(Misc.resize(R.drawable.ic_text_under, 48, 0));
                bw.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        disp.gametext.setfontunder(!disp.gametext.isfontunder());
                        wysiwyg();
                    }
                });

                bw = ((ImageButton) rootview.findViewById(R.id.wtextcenter));
                bw.setVisibility(View.VISIBLE);
                if (disp.gametext.isfontcenter()) bw.setImageDrawable(Misc.resize(R.drawable.ic_center, 48, 0xFFFF0000));
                else bw.setImageDrawable(Misc.resize(R.drawable.ic_center, 48, 0));
                bw.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        disp.gametext.setfontcenter(!disp.gametext.isfontcenter());
                        wysiwyg();
                    }
                });

                bw = ((ImageButton) rootview.findViewById(R.id.wtextbutton));
                bw.setVisibility(View.VISIBLE);
                if (disp.gametext.isfontbutton()) bw.setImageDrawable(Misc.resize(R.drawable.ic_button, 48, 0xFFFF0000));
                else bw.setImageDrawable(Misc.resize(R.drawable.ic_button, 48, 0));
                bw.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        disp.gametext.setfontbutton(!disp.gametext.isfontbutton());
                        wysiwyg();
                    }
                });

                // setAdapter and setSelection fire one selection event; this flag makes the
                // listener skip it so the font is not rewritten on open.
                initspinner=true;
                Spinner sp=(Spinner)rootview.findViewById(R.id.spinnerfont);
                sp.setVisibility(View.VISIBLE);
                ArrayAdapter<String> fontSpinnerAdapter = new ArrayAdapter<String>(activity, R.layout.spinner_list_item, fonts);
                fontSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
                sp.setAdapter(fontSpinnerAdapter);
                int selpos = fontSpinnerAdapter.getPosition(disp.gametext.getfontname());
                sp.setSelection(selpos);
                sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int n, long l) {
                        if (initspinner) {initspinner=false; return;}
                        Spinner sp=(Spinner)rootview.findViewById(R.id.spinnerfont);
                        // Position 0 is the "default" entry, stored as an empty font name.
                        if (sp.getSelectedItemPosition()>0) {
                            disp.gametext.setfontname(sp.getItemAtPosition(sp.getSelectedItemPosition()).toString());
                        }
                        else disp.gametext.setfontname("");
                        wysiwyg();
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
        }
    }

    /**
     * Opens a display step in the preview. A step with zones goes to zone editing instead, and a
     * non-display step is ignored.
     */
    public void managedisplay(final Step step, int numstep) {
        if (!step.isdisplay()) return;
        if (step.haszones()) {
            addzones(step);
            return;
        }
        if (smallscreen!= null) smallscreen.run();

        // -2 tells endzones that no zone edit is pending. numviewedited -1 selects the newest
        // display.
        memoseqedited=-2;

        numstepedited=numstep;
        numviewedited=-1;

        wysiwyg();
    }

    /**
     * Builds a temporary "###tempo###" sequence holding a full-screen frame step, from picture
     * zones variables, and an Action with the zone Displays, from zones variables that are not
     * pictures. It is then
     * edited as if it were a normal sequence.
     */
    public void addzones(final Step step) {
        // test.branch must name an existing sequence with initvarseqs, since seq is dereferenced
        // in the loop.
        memostepzones=step;
        Test test = (Test) step.getobject();
        Sequence seq = findsequence(test.branch);

        Sequence stemposeq = new Sequence(this);
        stemposeq.setname("###tempo###");

        int i,j;
        Step newstep=null;
        if (test.initvartest!=null) {
            for (i = 0; i < test.initvartest.length; i++) {
                for (j = 0; j < seq.initvarseqs.length; j++) {
                    if (test.initvartest[i].namevar.compareTo(seq.initvarseqs[j].namevar) == 0) {
                        // Matching variables declared as picture and zones become a full-area
                        // picture step, placed before the zones step.
                        if (((seq.initvarseqs[j].typevar & InitVarSeq.IVS_PICTURE) != 0) && ((seq.initvarseqs[j].typevar & InitVarSeq.IVS_ZONES) != 0)) {
                            newstep=new Step(this);
                            ((Display) newstep.getobject()).type = Display.DISP_PICT;
                            ((Display) newstep.getobject()).text0 = test.initvartest[i].value;
                            ((Display) newstep.getobject()).gamerect = new GameRect(0, 0, getnormwidth(), getnormheight());
                            stemposeq.addstep(newstep);
                        }

                        // Matching variables declared as zones but not as picture become an
                        // ACT_ZONE action. Its display list starts with a blank Display at index
                        // 0, so zone k sits at index k.
                        if (((seq.initvarseqs[j].typevar & InitVarSeq.IVS_PICTURE) == 0) && ((seq.initvarseqs[j].typevar & InitVarSeq.IVS_ZONES) != 0)) {
                            String st = test.initvartest[i].value;
                            Step actionstep=new Step(this, Step.STEP_ACTION);
                            ((Action) actionstep.getobject()).type = Action.ACT_ZONE;
                            ((Action) actionstep.getobject()).disp = new ArrayList<>();
                            ((Action) actionstep.getobject()).disp.add(new Display(this,""));
                            // A plain count: "3" gives NB3, while a non-positive or unreadable
                            // value gives NB5.
                            if (st.indexOf("=>")<0) {
                                int nb = 0;
                                try { nb=Integer.parseInt(st); } catch (NumberFormatException e) { }
                                if (nb<=0) nb=5;
                                ((Action) actionstep.getobject()).text="NB"+nb;
                            }
                            else {
                                // "2=>[...]" gives NB2. Element 0 resizes the picture step,
                                // elements 1 and 2 become zones, and a count of 0 or less keeps
                                // every element after the first.
                                String s = st.substring(0,st.indexOf("=>"));
                                int nb = 0;
                                try { nb=Integer.parseInt(s); } catch (NumberFormatException e) { }
                                ((Action) actionstep.getobject()).text="NB"+nb;
                                s=st.substring(st.indexOf("=>")+2);
                                try {
                                    Object json = new JSONTokener(s).nextValue();
                                    if (json != null)  if (json instanceof JSONArray) {
                                        JSONArray jzones = (JSONArray) json;
                                        if (nb<=0) nb=jzones.length()-1;
                                        int k;
                                        Display disp = new Display(this, jzones.getJSONObject(0));
                                        if (newstep!=null) ((Display) newstep.getobject()).gamerect=disp.gamerect;
                                        for (k=1; k<jzones.length(); k++) {
                                            if (k>nb) break;
                                            ((Action) actionstep.getobject()).disp.add(new Display(this, jzones.getJSONObject(k)));
                                        }
                                    }
                                } catch (JSONException e) {
                                }
                            }
                            stemposeq.addstep(actionstep);
                        }

                    }
                }
            }
        }

        // Appended last, which is why numseqedited becomes length-1 below.
        addsequence(stemposeq,-1);

        if (smallscreen!= null) smallscreen.run();

        memoseqedited=numseqedited;
        numseqedited=sequences.length-1;
        // Step 1 is the action step that follows the picture step added first.
        numstepedited=1;
        numviewedited=-1;

        wysiwyg();
    }

    /**
     * Leaves zone editing. With validation, the frame rectangle and edited zones are written back
     * into the Test value as "count=>[frame, zone1, ...]". The temporary sequence is removed and
     * the previous sequence restored in both cases.
     */
    public void endzones(boolean validation) {
        int i,j;
        Test test;
        Sequence seq;
        Step newstep=null;

        if (memoseqedited==-2) return;

        if (validation) {
            test = (Test) memostepzones.getobject();
            seq = test.giveseq(this, test.branch);

            if (test.initvartest!=null) {
                for (i = 0; i < test.initvartest.length; i++) {
                    for (j = 0; j < seq.initvarseqs.length; j++) {
                        if (test.initvartest[i].namevar.compareTo(seq.initvarseqs[j].namevar) == 0) {
                            if (((seq.initvarseqs[j].typevar & InitVarSeq.IVS_PICTURE) == 0) && ((seq.initvarseqs[j].typevar & InitVarSeq.IVS_ZONES) != 0)) {
                                Sequence seqtempo = test.giveseq(this, "###tempo###");
                                // The zones action is the last step of the temporary sequence, and
                                // step 0 holds the frame.
                                newstep = seqtempo.steps[seqtempo.steps.length - 1];
                                if (((Action) newstep.getobject()).disp != null) {
                                    int k;
                                    JSONArray jzones = new JSONArray();
                                    try {
                                        jzones.put(0, ((Display) seqtempo.steps[0].getobject()).createjson());
                                        for (k = 1; k < ((Action) newstep.getobject()).disp.size(); k++) {
                                            jzones.put(k, ((Action) newstep.getobject()).disp.get(k).createjson());
                                        }
                                    } catch (JSONException e) {
                                    }
                                    // With a display list of 4 entries (blank plus 3 zones) this
                                    // gives "3=>[" followed by frame, zone 1, zone 2 and zone 3
                                    // and a closing "]".
                                    String s = (((Action) newstep.getobject()).disp.size() - 1) + "=>" + jzones.toString();
                                    test.initvartest[i].value = s;
                                }
                            }
                        }
                    }
                }
            }
        }

        numseqedited=memoseqedited;
        delsequence("###tempo###");
    }

    // GAMEFL gestion -----------------------------------------------------------------------------------------------------------------------

    public FrameLayout initflAR() {
        // Pushes a new frame covering the full game area for an AR run. closeflAR pops it again.
        FrameLayout fl = new FrameLayout(activity);
        addflrun(fl,new GameRect(0, 0, getnormwidth(), getnormheight()));
        givecurrentflrun().setcolor(0);
        return fl;
    }

    /**
     * Pops the top frame and ends the AR state; with no frames it does nothing.
     */
    public void closeflAR() {
        if (flarray.size() <= 0) return;
        flarray.remove(flarray.size()-1);
        runningAR=false;
    }

    /**
     * Outside AR, creates a fresh root frame over runview, empties the frame stack and drops every
     * task but the current one. During AR, only the top frame is cleared.
     */
    public void initflrun() {
        if (endedAR()) {
            fl_run=new GameFL(runview, new GameRect(0, 0, getnormwidth(), getnormheight()));
            fl_run.fl.removeAllViews();
            flarray=new ArrayList<>();
            cleantasks();
        }
        else {
            if (flarray.size()>0) {
                givecurrentflrun().freeimage();
                givecurrentflrun().fl.removeAllViewsInLayout();
            }
        }
    }

    /**
     * GameRect.ratio is screen pixels per game unit: a 1080-pixel-wide area for a 900-unit-wide
     * game gives 1.2.
     */
    private void initgamerectvalues(int width, int height) {
        GameRect.ratio=(float) width/getnormwidth();
    }

    /**
     * Fits the game area into the whole screen for play. A horizontal 4:3 game on 1920x1080 first
     * gets height 1920*750/1000 = 1440, too tall, so height becomes 1080 and width 1080*1000/750 =
     * 1440, giving ratio 1.44.
     */
    private void firstinitflrun() {
        int width = Misc.width;
        int height = width * getnormheight() / getnormwidth();
        if (height > Misc.height) {
            height = Misc.height;
            width = height * getnormwidth() / getnormheight();
        }

        initgamerectvalues(width, height);
        if (fullscreen!=null) fullscreen.run();
    }

    /**
     * Fits the preview into the editor. Width loses the button column on tablets, and height must
     * leave room for the action bar, 25 size units and the bottom button row. When the area is
     * narrower than the space left of the buttons, it is centred by a left margin of half the gap.
     */
    private void firstinitflrunlite() {
        int width = 0;
        if (User.tablet) {
            width = Misc.width-(int)activity.getResources().getDimension(R.dimen.button_width);
        }
        else {
            width = Misc.width;
        }
        int height = width * getnormheight() / getnormwidth();
        if (height > Misc.height-Misc.actionbar-Misc.givesize(25)-(int)activity.getResources().getDimension(R.dimen.button_height2)) {
            height = Misc.height-Misc.actionbar-Misc.givesize(25)-(int)activity.getResources().getDimension(R.dimen.button_height2);
            width = height * getnormwidth() / getnormheight();
        }
        initgamerectvalues(width, height);

        if (Misc.width-(int)activity.getResources().getDimension(R.dimen.button_width) > width) {
            FrameLayout frame = (FrameLayout) rootview.findViewById(R.id.framerun);
            RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            parms.width = width;
            parms.height = height;
            parms.setMargins((Misc.width - (int)activity.getResources().getDimension(R.dimen.button_width) - width) / 2, 0, 0, 0);
            frame.setLayoutParams(parms);
        }
    }

    /**
     * flarray must exist, which initflrun ensures.
     */
    public static void addflrun(FrameLayout fl, GameRect grect) {
        flarray.add(new GameFL(fl, grect));
    }

    /**
     * Frees and detaches the top nested frame; with none it does nothing.
     */
    public static void removeflrun() {
        if (flarray.size() <= 0) return;
        givecurrentflrun().freeimage();
        fl_run.fl.removeView(givecurrentflrun().fl);
        flarray.remove(flarray.size()-1);
    }

    /**
     * The top nested frame, or the root frame when none is stacked.
     */
    public static GameFL givecurrentflrun() {
        if (flarray.size()>0) return flarray.get(flarray.size()-1);
        return fl_run;
    }

    /**
     * The stacked frame that directly contains the view, or the root frame otherwise.
     */
    private static GameFL giveviewflrun(View v) {
        int i;
        for(i=0; i<flarray.size(); i++) {
            if (flarray.get(i).fl==v.getParent()) return flarray.get(i);
        }
        return fl_run;
    }

    /**
     * The frame under the top one: the root when one frame is stacked, null when none is.
     */
    private static GameFL givepreviousflrun() {
        if (flarray.size()>1) return flarray.get(flarray.size()-2);
        if (flarray.size()>0) return fl_run;
        return null;
    }

    // VARS ------------------------------------------------------------------------------------------------------------


    private void initvars() {
        // Clears afterproc and zones, then gives each variable its run-start value.
        int i;
        afterproc="";
        zones="";
        if (vars == null) return;
        for (i = 0; i < vars.length; i++) {
            vars[i].initrun();
        }
    }

    // TRIGGERS ------------------------------------------------------------------------------------------------------------

    private void inittriggers() {
        // Prepares every trigger for a new run.
        int i;
        if (triggers == null) return;
        for (i = 0; i < triggers.length; i++) {
            triggers[i].initrun();
        }
    }

    // Scans hosts .10 to .255 of the local subnet for one whose name contains "macbook"
    public static void getConnectedDevices(String myAddress){

        // Up to 246 hosts are probed with a 100 ms timeout each, so a full scan can take about 25
        // seconds plus name lookups; initrun runs it on its own thread. Unreachable hosts and
        // IOExceptions are skipped.
        localserverquizz=null;

        if (myAddress==null) return;

        String ioAddress;
        String[] adSplit = myAddress.split("\\.");

        for (int i = 10; i <= 255; i++)
        {
            try {
                ioAddress = adSplit[0] + "." + adSplit [1] + "." + adSplit[2] + "." + Integer.toString (i);
                InetAddress address = InetAddress.getByName(ioAddress);
                boolean reachable = address.isReachable(100);

                if (reachable){
                    String hostName = address.getCanonicalHostName();
                    if (hostName.toLowerCase().contains("macbook")) {
                        Log.e("NETWORK", "Trouvé adresse " + ioAddress);
                        localserverquizz = ioAddress;
                        break;
                    }
                    else {
                        Log.e("NETWORK", "Adresse " + i + " / " + hostName);
                    }
                }
            }
            catch(IOException e){}
        }
    }

    // TASKS ------------------------------------------------------------------------------------------------------------

    public Task currenttask;
    /**
     * Every task of the current run. Each newtask links to the one that was current, and endtask
     * returns to it.
     */
    private ArrayList<Task> tasks;

    private void inittasks() {
        tasks = new ArrayList<Task>();
        currenttask=null;
    }

    /**
     * Drops every task except the current one; with no current task nothing is dropped.
     */
    private void cleantasks() {
        if (tasks==null) return;
        if (currenttask==null) return;
        for (int i=0; i<tasks.size(); i++) {
            if (currenttask != tasks.get(i)) {
                tasks.remove(i);
                i--;
            }
        }
    }

    /**
     * first is passed to the Task; a run started by run(null) or by a "first" sequence passes
     * false, and the others pass true.
     */
    private void newtask(boolean first) {
        currenttask=new Task(currenttask, first);
        tasks.add(currenttask);
    }

    /**
     * currenttask must not be null. The previous task becomes current only while it is still in
     * the list, otherwise there is none.
     */
    private void endtask() {
        Task t = currenttask.getprevious();
        tasks.remove(currenttask);
        currenttask=t;
        if (!tasks.contains(t)) currenttask=null;
    }

    // INITRUN ------------------------------------------------------------------------------------------------------------

    private void initrun(boolean firstrun) {
        // Prepares a run: screen metrics, a background scan for the local server, run flags, the
        // start time, full-screen sizing and a fresh frame, then triggers.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Misc.initMetrics(displayMetrics, 0);

        // Network calls are not allowed on Android's main thread, hence the separate thread.
        new Thread() {
            public void run() {
                getConnectedDevices(Misc.getwifiaddress());
            }
        }.start();

        running = true;
        finished=false;

        debutexec=System.currentTimeMillis();
        firstinitflrun();
        initflrun();
        // Removes the editor's drop handling from the root frame while the game runs.
        fl_run.fl.setOnDragListener(null);
        // A non-first run keeps the task list, variable values and the open POI sequence, so a
        // single sequence can continue from the current state; with no run before there is no
        // state to keep, so it starts fresh.
        if (firstrun || tasks == null) {
            inittasks();
            initvars();
            seqpoiopen=null;
        }
        inittriggers();
        if (triggers != null) {
            // A loop left pending by an earlier run is dropped, so only one runs.
            if (handler != null) handler.removeCallbacksAndMessages(null);
            handler = new Handler();
            handler.postDelayed(triggers_run, 1000);
        }
    }

    /**
     * Runs one sequence from a label, in a new task. currentpoi becomes the POI linked to this
     * sequence, so "poi.Current.*" resolves. An unknown sequence ends the run.
     */
    public void runseqalone(String seq, String tag) {
        currentpoi=null;
        if (gpx.poi!=null) {
            for(int i=0; i<gpx.poi.length; i++) {
                if ( (gpx.poi[i].link!=null)&&(gpx.poi[i].typeinfo==Waypoint.SEQUENCE) ) {
                    if (seq.compareTo(gpx.poi[i].link)==0) {
                        currentpoi=gpx.poi[i].name;
                        break;
                    }
                }
            }
        }
        int i = numsequence(seq);
        if (i >= 0) {
            runningAR=false;
            newtask(true);
            currenttask.incstack(i, sequences[i].numetiq(tag));
            sequences[i].run(current);
        } else {
            endrun(false);
        }
    }
    /**
     * Runs a sequence for AR in a new task; an unknown name is ignored. endseq later uses
     * runningAR to hand control back through launch360.
     */
    public void runseqAR(String seq, String tag) {
        int i = numsequence(seq);
        if (i < 0) return;

        runningAR=true;
        newtask(true);
        currenttask.incstack(i, sequences[i].numetiq(tag));
        sequences[i].run(current);
    }

    /**
     * Starts the game once per load: full run setup, saved values, then the "init" sequence, which
     * must exist with that exact name.
     */
    public void initial() {
        if (isempty()) return;
        if (initiated) return;
        initiated=true;
        initrun(true);
        loadsession();
        runseqalone("init", null);
    }

    /**
     * Entry point for running. null starts the whole game at the sequence flagged first. A name
     * while a full game runs starts that sequence in an extra task. Otherwise one sequence runs
     * alone, after confirmation in debug mode.
     */
    public void run(String seq, boolean dbgmode) {
        debugmode=dbgmode;
        if (sequences==null) {
            if (debugmode) Alert.alerte("ATTENTION", "Aucune séquence définie!", 1, null, null);
            return;
        }

        if (seq==null) {
            boolean trouve=false;
            int i;
            for (i=0; i<sequences.length; i++) {
                if (sequences[i].isfirst()) {
                    trouve=true;
                    break;
                }
            }
            if (!trouve) {
                if (debugmode) Alert.alerte("ATTENTION", "Aucune séquence d'initialisation définie!", 1, null, null);
                return;
            }

            // loadsession follows initrun so saved values replace the start values set by
            // initvars.
            initrun(true);
            loadsession();
            runningall=true;
            finished=false;
            runningAR=false;
            newtask(false);
            currenttask.incstack(i, 0);
            sequences[i].run(current);
            return;
        }

        if (runningall) {
            int i = numsequence(seq);
            if (i >= 0) {
                // Restarts the duration clock for this sequence, and clears the root frame when
                // its colour is non-zero.
                debutexec=System.currentTimeMillis();
                if (fl_run.getcolor()!=0) initflrun();
                newtask(true);
                currenttask.incstack(i, 0);
                sequences[i].run(current);
            }
            return;
        }

        if (debugmode) {
            final String nseq = seq;
            Alert.alerte("ATTENTION", "Voulez-vous exécuter la séquence : " + seq + " ?",2, new ParamRunnable(null) {
                @Override
                public void run() {
                    initrun(true);
                    runseqalone(nseq, null);
                }
            }, null);
        }
        else {
            // A non-debug single run keeps existing variables and tasks (initrun(false)).
            initrun(false);
            runseqalone(seq, null);
        }
    }

    /**
     * Sends the open POI sequence to its "close" label once; without one it does nothing.
     */
    public void closepoi() {
        if (seqpoiopen==null) return;
        runseqalone(seqpoiopen, "close");
        seqpoiopen=null;
    }

    /**
     * Runs the sequence linked to a POI, remembering it for closepoi and setting the current POI.
     * A POI with no link, a non-sequence type or an unknown sequence does nothing, with an alert
     * in debug mode.
     */
    public void runpoi(Waypoint poi) {
        if ((poi.link==null)||(poi.typeinfo!=Waypoint.SEQUENCE)) {
            if (debugmode) Alert.alerte("ATTENTION", "Aucune séquence associée à ce point!", 1, null, null);
            return;
        }
        if (!existsequence(poi.link)) {
            if (debugmode) Alert.alerte("ATTENTION", "Aucune séquence associée à ce point!", 1, null, null);
            return;
        }

        seqpoiopen=poi.link;
        currentpoi=poi.name;
        run(poi.link, debugmode);
    }

    /**
     * Resumes the sequence recorded in the given task, or in the current one when task is null;
     * ignored once the run has stopped.
     */
    public void goon(Task task) {
        if (!running) return;
        if (task!=null) currenttask=task;
        sequences[currenttask.getseq()].goon(this);
    }

    /**
     * Branches by target name. "#end" finishes the run and "#EndSequence" ends the current
     * sequence. "$Seq#label" enters Seq on top of the current task without clearing it.
     * "Seq#label" or "Seq" replaces the current position. The sequence flagged first, named
     * without a label, restarts the game state. An unknown sequence does nothing.
     */
    public void gobranch(String nom, boolean oldetiq) {
        if (!running) return;

        int i;
        String seq, etiq=null;
        i = nom.indexOf('#');
        if (nom.equalsIgnoreCase("#end")) {
            finished=true;
            endrun(true);
            return;
        }
        if (nom.equalsIgnoreCase("#EndSequence")) {
            endseq();
            return;
        }
        if (nom.startsWith("$")) {
            seq=nom.substring(1);
            i = seq.indexOf('#');
            if (i>0) {
                etiq=seq.substring(i+1);
                seq=seq.substring(0,i);
            }
            for (i = 0; i < sequences.length; i++) {
                if (sequences[i].getname().equals(seq)) {
                    // Recorded without clearing, so the task holds both positions and endseq
                    // resumes the caller afterwards.
                    currenttask.incstack(i, sequences[i].numetiq(etiq));
                    sequences[i].run(current);
                    return;
                }
            }
            return;
        }
        if (i > 0) {
            seq = nom.substring(0, i);
            etiq = nom.substring(i+1);
        }
        else seq = nom;
        for (i = 0; i < sequences.length; i++) {
            if (sequences[i].getname().equals(seq)) {
                if ((sequences[i].isfirst())&&(etiq==null)) {
                    // Restart: tasks, variables, the open POI and triggers are reset, but running,
                    // runningall and the trigger handler stay as they are.
                    inittasks();
                    initvars();
                    seqpoiopen=null;
                    inittriggers();
                    newtask(false);
                    currenttask.incstack(i, 0);
                    sequences[i].run(current);
                    return;
                }
                // With oldetiq, the top entry is replaced in place, which is how endseq reaches
                // afterproc.
                if ((oldetiq)&&((etiq!=null)||(!sequences[i].isfirst()))) {
                    currenttask.decstack();
                    currenttask.incstack(i, sequences[i].numetiq(etiq));
                    sequences[i].run(current);
                }
                else {
                    // Otherwise the task's stack is emptied and the target becomes its only entry;
                    // a task is created when none exists.
                    if (currenttask==null) newtask(true);
                    currenttask.clearstack();
                    currenttask.incstack(i, sequences[i].numetiq(etiq));
                    sequences[i].run(current);
                }
                return;
            }
        }
    }

    // ENDRUN ------------------------------------------------------------------------------------------------------------

    private void cleanframerun() {
        // Leaves full screen, and in debug mode makes every POI visible again.
        if (endfullscreen!= null) endfullscreen.run();
        if ((debugmode)&&(gpx.poi!=null))
            for (int i=0; i<gpx.poi.length;i++) {
                gpx.poi[i].affectvar("visible","1");
            }
    }

    /**
     * Ends the run once: no-op when not running. In debug mode with aff, shows a message first.
     * numseqedited -1 sends the editor back to the sequence list.
     */
    public void endrun(boolean aff) {
        if (!running) return;

        if ((debugmode)&&(aff)) Alert.alertesimple("Message", "Exécution terminée.");
        numseqedited=-1;
        forceend();

    }

    /**
     * Finishes the sequence on top of the current task. Variables are saved, then control goes to
     * afterproc after a procedure, back to the caller, to another task, or the run ends.
     */
    public void endseq() {

        if (!running) return;

        savesession();
        System.gc();

        // Read before decstack, so i is the sequence that just finished.
        int i = currenttask.getseq();
        currenttask.decstack();
        // afterproc is never null here: initvars sets it to "" at the start of a run.
        if ((sequences[i].isprocedure())&&(!getafterproc().isEmpty())) {
            gobranch(getafterproc(), true);
            return;
        }

        // An emptied task is closed. A task that is alone ends the run when no task remains
        // outside full-game and AR modes. In AR mode with launch360 set, the 360 view is told to
        // close. Either way the AR state ends.
        if (currenttask.isempty()) {
            if (currenttask.isalone()) {
                endtask();
                if ( (currenttask==null) && (!runningall) && (!runningAR)) endrun(true);
                if (runningAR) {
                    if (launch360 != null) {
                        runningAR=false;
                        launch360.setparam("close");
                        launch360.run();
                        return;
                    }
                }
                runningAR=false;
                return;
            }
            endtask();
        }
        if (currenttask!=null) goon(null);
        else {
            // In a full game with no task left the run stays active (running and runningall remain
            // true); only a coloured root frame is cleared.
            if (!runningall) endrun(true);
            else {
                Log.d("GAME", "Endseq");
                if (fl_run.getcolor() != 0) {
                    fl_run.freeimage();
                    fl_run.fl.removeAllViews();
                    fl_run.fl.setBackgroundColor(0);
                }
            }
        }

    }

    /**
     * Stops the run: clears both run flags, which also stops the trigger loop at its next tick,
     * and restores the frame state.
     */
    public void forceend() {
        if (!running) return;

        running=false;
        runningall=false;
        cleanframerun();
    }

    // Save/Load Game ----------------------------------------------------------------------------------------------------------------

    private void savesession() {
        // Writes the session file. With no user variables only "Name" is written; the built-ins
        // and POI fields are skipped too. Any JSONException abandons the save before the file is
        // written, and the old file has already been deleted.
        String st=gpx.filename;
        // "trip.gpx" gives "@trip.game.prf": the last 3 characters are replaced, keeping the dot.
        st = "@"+st.substring(0, st.length() - 3)+"game.prf";
        File file = Misc.givefile(st);
        if (file.exists()) file.delete();

        JSONObject jgame = new JSONObject();
        try {

            jgame.put("Name", st);

            if (vars != null) {
                JSONArray jvars = new JSONArray();
                int i,j;

                for (i=0, j=0; i<globals.length; i++) {
                    if ( (!globals[i].equalsIgnoreCase("random"))
                            &&(!globals[i].equalsIgnoreCase("poi"))
                            &&(!globals[i].equalsIgnoreCase("scancmd"))
                            &&(!globals[i].equalsIgnoreCase("httperror"))
                            &&(!globals[i].equalsIgnoreCase("httpnbre")) ) {
                        st = givevarvalue("game." + globals[i]);
                        // Skips a built-in whose value is null, such as input before any entry.
                        if (st != null) {
                            JSONObject jvar = new JSONObject();
                            try {
                                jvar.put("Name", "game." + globals[i]);
                                jvar.put("Value", st);
                            } catch (JSONException e) {
                                return;
                            }
                            jvars.put(j, jvar);
                            j++;
                        }
                    }
                }

                if (gpx.poi!=null) {
                    for (i = 0; i < gpx.poi.length; i++) {
                        for (int k = 0; k < Waypoint.globals.length; k++) {
                            JSONObject jvar = new JSONObject();
                            try {
                                st="poi."+gpx.poi[i].name+"."+Waypoint.globals[k];
                                jvar.put("Name", st);
                                st=givevarvalue(st);
                                jvar.put("Value", st);
                            } catch (JSONException e) {
                                return;
                            }
                            jvars.put(j, jvar);
                            j++;
                        }
                    }
                }

                for (i=0; i < vars.length; i++) {
                    JSONObject jvar=new JSONObject();
                    try{
                        jvar.put("Name", vars[i].getname());
                        jvar.put("Value", vars[i].getsavevalue());
                    }
                    catch (JSONException e) {
                        return;
                    }
                    jvars.put(j, jvar);
                    j++;
                }
                jgame.put("Vars",jvars);
            }

            st=jgame.toString(4);
            if (st==null) return;

        } catch (JSONException e) {
            return;
        }

        Misc.ecrirefichierexterne(file, st);

    }

    /**
     * Restores one saved pair. Dotted names go through affectvar with state 0, so read-only
     * built-ins such as duration or date are ignored. Plain names restore every user variable with
     * that name through setsavevalue.
     */
    private void affectvarsession(String nom, String valeur) {
        int i;

        i = nom.indexOf('.');
        if (i >= 0) {
            affectvar(nom, 0, valeur);
            return;
        }

        if (vars == null) return;

        for (i = 0; i < vars.length; i++) {
            if (nom.equals(vars[i].getname())) {
                vars[i].setsavevalue(valeur);
            }
        }
    }

    /**
     * Reads the session file written by savesession, if any, and assigns each saved pair; a
     * missing or unreadable file leaves the values unchanged. Parsing stops at the first malformed
     * entry.
     */
    private void loadsession() {
        int i;
        String st=gpx.filename;
        st = "@"+st.substring(0, st.length() - 3)+"game.prf";
        st=Misc.lirefichierexterne(Misc.givefile(st));
        if (st==null) return;
        JSONObject jgame= Misc.openjson(st);
        if (jgame==null) return;

        try {

            if (jgame.has("Vars")) {
                JSONArray jvar = jgame.getJSONArray("Vars");
                JSONObject jvart;
                for (i = 0; i < jvar.length(); i++) {
                    jvart = jvar.getJSONObject(i);
                    affectvarsession(jvart.getString("Name"), jvart.getString("Value"));
                }
            }

        } catch (JSONException e) {
        }

    }

    // DERBY

    public static String derbyuser;

    /**
     * Passes derbyuser to HTTPManager.newcommand with "#temp.txt" and POST, behind a progress
     * dialog. The callback releases the command, then on the UI thread closes the dialog and
     * deletes "#temp.txt".
     */
    public void setderbyuser() {
        Misc.openprogressdialog("...");
        HTTPManager.newcommand(false, "https://www.gameserver.example/derbychange.php", "#temp.txt", "POST",
                derbyuser, false, 0,
                new ParamRunnable(null) {
                    @Override
                    public void run() {
                        final HTTPCommand http = (HTTPCommand) param;
                        if (http!=null) http.set_free();
                        Misc.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Misc.closeprogressdialog();
                                Misc.givefile("#temp.txt").delete();
                            }
                        });
                    }});
    }

    // GESTION DU JSON ----------------------------------------------------------------------------------------------------------

    public void jsonstringtovars(String jstring) {
        // Assigns variables from a JSON object, or from the first object of a JSON array. Each key
        // is a variable name and each value is converted to text: {"score":12,"game.input":"abc"}
        // sets score to "12" and game.input to "abc".
        if (jstring == null) return;
        JSONObject jgame = null;
        if (jstring.startsWith("["))
            jgame=Misc.openjsontab(jstring).optJSONObject(0);
        else
            jgame=Misc.openjson(jstring);
        if (jgame==null) return;

        try {
            Iterator<?> jnames = jgame.keys();
            String st;
            while( jnames.hasNext() ){
                st = (String) jnames.next();
                affectvar(st, 0, jgame.get(st).toString());
            }

        } catch (JSONException e) {
        }

    }

    /**
     * Builds a JSON object mapping each given name to its current value from givevarvalue, the
     * reverse of jsonstringtovars.
     */
    public String varstojsonstring(String[] variables) {
        int i;
        JSONObject jgame=new JSONObject();
        try {
            for (i = 0; i < variables.length; i++) {
                jgame.put(variables[i], givevarvalue(variables[i]));
            }
        } catch (JSONException e) {
        }
        return jgame.toString();
    }

    // OUVERTURE LISTE DE TEXTE CSV ---------------------------------------------------------------------------------------------

    public void inputtext(final XEditText xet) {
        // Lets the user pick a text for the field. "data.json" takes precedence; otherwise a CSV
        // named after the GPX file is used, then "@rspro.csv". With none of them, or no usable
        // rows, nothing opens.
        if (Misc.givefile("data.json").exists()) {
            listetext = null;
            initlistfromJSON();
            if (listetext == null) return;
            popup = new Popup();
            popup.liste = listetext;
            popup.init(Popup.LISTE, new Runnable() {
                @Override
                public void run() {
                    positionlistCSV = popup.itemchoisi;
                    xet.etext.setText(listetext[popup.itemchoisi].text);
                    xet.displayimage();
                }
            }, true, positionlistCSV, R.drawable.dialog_bg, 0);
            popup.execute();
            return;
        }

        String st=gpx.filename;
        if (st.endsWith(".gpx")) st=st.substring(0, st.length() - 4);
        st += ".csv";
        if (!Misc.givefile(st).exists()) {
            st="@rspro.csv";
            if (!Misc.givefile(st).exists()) return;
        }

        listetextext = initlistfromCSVext(st);
        if (listetextext == null) return;

        popup = new Popup();
        popup.listecsv = listetextext;
        popup.init(Popup.LISTECSV, new Runnable() {
            @Override
            public void run() {
                positionlistCSV = popup.itemchoisi;
                positionlistCSVx=popup.posh;

                ArrayList<String> chaine = listetextext.get(popup.itemchoisi);
                // The cell after the chosen column is taken: for row [key, fr, en] and posh 1 the
                // field gets "en". A shorter row clears the field.
                if (chaine.size() >= popup.posh+2) {
                    xet.etext.setText(chaine.get(popup.posh + 1));
                }
                else xet.etext.setText("");
                listetextext = null;
                xet.displayimage();
            }
        }, true, positionlistCSV, R.drawable.dialog_bg, positionlistCSVx);
        popup.titre(st);
        popup.execute();
        // Resized after execute, to 90% of the screen in each direction.
        popup.size(Misc.width * 9 / 10, Misc.height * 9 / 10);

    }

    /**
     * Appends the texts of one POI scene to list in reading order: title, speaker names, phrases,
     * multiple-choice answers and dialogue phrases. A JSONException stops this scene but keeps
     * what was added.
     */
    private void addlistfromJSON(JSONObject jscene, List<String> list) {
        try {

            if (jscene.has("title")) {
                list.add(jscene.getString("title"));
            }
            if (jscene.has("action")) {
                JSONObject jaction = jscene.getJSONObject("action");
                if (jaction.has("scenes")) {
                    JSONArray jscenes = jaction.getJSONArray("scenes");
                    int i;
                    for (i = 0; i < jscenes.length(); i++) {
                        jscene = jscenes.getJSONObject(i);
                        if (jscene.has("speaker")) {
                            // Drops the first 8 characters, the length of the "SPEAKER:" prefix
                            // used for entity keys in initlistfromJSON.
                            list.add(jscene.getString("speaker").substring(8));
                        }
                        if (jscene.has("phrases")) {
                            list.add(jscene.getString("phrases"));
                        }
                        if (jscene.has("type"))
                            if (jscene.getString("type").equalsIgnoreCase("multipleChoiceQuestion"))
                                if (jscene.has("possibleAnswers")) {
                                    JSONArray jreponses = jscene.getJSONArray("possibleAnswers");
                                    for (int j = 0; j < jreponses.length(); j++) {
                                        JSONObject jreponse = jreponses.getJSONObject(j);
                                        if (jreponse.has("text")) list.add(jreponse.getString("text"));
                                    }
                                }

                        if (jscene.has("dialogues")) {
                            JSONArray jdialogues = jscene.getJSONArray("dialogues");
                            for (int j = 0; j < jdialogues.length(); j++) {
                                JSONObject jdial = jdialogues.getJSONObject(j);
                                if (jdial.has("phrases")) {
                                    JSONArray jphrases = jdial.getJSONArray("phrases");
                                    for (int k = 0; k < jphrases.length(); k++) {
                                        list.add(jphrases.getString(k));
                                    }
                                }
                            }
                        }

                    }
                }
            }

        } catch (JSONException e) {

        }
    }

    /**
     * Builds listetext from "data.json". The name and description come first, then phases whose
     * key ends in "-jeu" (their POI scenes) or "-rallye" (speaker display names, then POI scenes).
     * Every other row gets another colour, and an empty result leaves listetext null.
     */
    private void initlistfromJSON() {
        JSONObject jpuzzle = Misc.lirejson("data.json");
        if (jpuzzle == null) return;

        List<String> list = new ArrayList<>();
        try {

            if (jpuzzle.has("name")) list.add(jpuzzle.getString("name"));
            if (jpuzzle.has("description")) list.add(jpuzzle.getString("description"));

            if (jpuzzle.has("phases")) {
                JSONObject jphases = jpuzzle.getJSONObject("phases");
                JSONObject jphase, jpois, jentities, jentity;
                Iterator<?> jes = jphases.keys();
                while( jes.hasNext() ){
                    String key = (String) jes.next();

                    if ((key.endsWith("-jeu"))&&(jphases.get(key) instanceof JSONObject)) {
                        jphase = jphases.getJSONObject(key);
                        if (jphase.has("pois")) {
                            jpois = jphase.getJSONObject("pois");
                            Iterator<?> jep = jpois.keys();
                            while( jep.hasNext() ) {
                                String key2 = (String) jep.next();

                                if (jpois.get(key2) instanceof JSONObject) {
                                    addlistfromJSON(jpois.getJSONObject(key2), list);
                                }
                            }
                        }
                    }

                    if ((key.endsWith("-rallye"))&&(jphases.get(key) instanceof JSONObject)) {
                        jphase = jphases.getJSONObject(key);
                        if (jphase.has("entities")) {
                            jentities = jphase.getJSONObject("entities");
                            Iterator<?> jee = jentities.keys();
                            while( jee.hasNext() ) {
                                String key2 = (String) jee.next();

                                if ((key2.startsWith("SPEAKER:"))&&(jentities.get(key2) instanceof JSONObject)) {
                                    jentity = jentities.getJSONObject(key2);
                                    if (jentity.has("displayName")) list.add(jentity.getString("displayName"));
                                }
                            }
                        }

                        if (jphase.has("pois")) {
                            jpois = jphase.getJSONObject("pois");
                            Iterator<?> jep = jpois.keys();
                            while( jep.hasNext() ) {
                                String key2 = (String) jep.next();

                                if (jpois.get(key2) instanceof JSONObject) {
                                    addlistfromJSON(jpois.getJSONObject(key2), list);
                                }
                            }
                        }

                    }
                }
            }


        } catch (JSONException e) {
        }

        if (list.size()<1) return;
        listetext = new Liste[list.size()];

        for (int i = 0; i < list.size(); i++) {
            listetext[i] = new Liste();
            listetext[i].text = list.get(i);
            Misc.ecrirefichierexterne(Misc.givefile("#json.txt"), listetext[i].text);
            if (i%2==1) listetext[i].coul=0xFFCCCCCC;
        }

    }

    /**
     * Reads a CSV into listetext as one flat list of cells, skipping the first line. Row
     * boundaries are not kept. The separator is ";" when it appears before the first comma or when
     * there is no comma; "a;b,c" therefore uses ";".
     */
    private void initlistfromCSV(String namefile) {
        if (namefile==null) return;

        List<String> list = new ArrayList<String>();
        String s=Misc.lirefichierexterne(Misc.givefile(namefile));
        // Line ends become "\r", doubled quotes become a single quote, and a final "\r" makes sure
        // the last line ends.
        s=s.replaceAll("\n","\r");
        s=s.replaceAll("\"\"","'");
        s=s+"\r";
        int ind1 = s.indexOf("\r");
        if (ind1<0) return;

        String separateur=",";
        int ind2 = s.indexOf(",");
        int ind3 = s.indexOf(";");
        if (ind2<0) {
            if (ind3<0) return;
            separateur=";";
        }
        else {
            if (ind3>=0 && ind3<=ind2) {
                separateur=";";
            }
        }

        // The first line is skipped
        int debut = ind1+1;
        do {
            ind1 = s.indexOf(separateur, debut);
            ind2 = s.indexOf("\r", debut);
            // A separator right at debut is an empty cell.
            if (debut == ind1) { list.add(""); debut++; continue; }
            if ((ind2 < ind1) && (ind2 >= 0)) {
                ind1 = ind2;
            } else if (ind1 < 0) {
                if (ind2 < 0) break;
                debut = ind2+1;
                continue;
            }

            // A quoted cell runs to the next quote; +2 then skips that quote and the following
            // separator.
            if (s.charAt(debut) == '"') {
                ind1 = s.indexOf('"', debut + 1);
                if (ind1 < 0) break;
                list.add(s.substring(debut + 1, ind1));
                ind1=ind1+2;
            }
            else {
                list.add(s.substring(debut, ind1));
                ind1=ind1+1;
            }
            debut = ind1;
        } while (debut<s.length());
        if (list.size()<1) return;
        listetext = new Liste[list.size()];
        for (int i = 0; i < list.size(); i++) {
            listetext[i] = new Liste();
            listetext[i].text = list.get(i);
            if (i%2==1) listetext[i].coul=0xFFCCCCCC;
        }
    }

    /**
     * Reads a CSV into rows of cells, using the same separator choice and the same cleanup as
     * initlistfromCSV. Trailing empty cells are trimmed and rows whose cells are all empty are
     * dropped: ",a,," keeps ["", "a"], while ",," is discarded. Returns null when no row remains
     * or no separator is found.
     */
    private ArrayList<ArrayList<String>> initlistfromCSVext(String namefile) {
        if (namefile == null) return null;

        String s = Misc.lirefichierexterne(Misc.givefile(namefile));
        s = s.replaceAll("\n", "\r");
        s = s.replaceAll("\"\"", "'");
        s = s + "\r";
        String separateur = ",";
        int ind1, ind2, ind3;
        ind2 = s.indexOf(",");
        ind3 = s.indexOf(";");
        if (ind2 < 0) {
            if (ind3 < 0) return null;
            separateur = ";";
        }
        else {
            if (ind3>=0 && ind3<=ind2) {
                separateur=";";
            }
        }

        ArrayList<ArrayList<String>> list = new ArrayList<ArrayList<String>>();
        ArrayList<String> chaine = new ArrayList<String>();

        int debut = 0;
        while (true) {
            ind1 = s.indexOf(separateur, debut);
            ind2 = s.indexOf("\r", debut);
            if (debut == ind1) {
                chaine.add("");
                debut++;
                continue;
            }
            // The line end comes before the next separator, or no separator is left, so the cell
            // ends at the line end.
            if (((ind2 < ind1) && (ind2 >= 0)) || ((ind1 < 0) && (ind2 >= 0))) ind1 = ind2;
            if (ind1 >= 0) {
                if (s.charAt(debut) == '"') {
                    debut++;
                    ind1 = s.indexOf('"', debut);
                    if (ind1 < 0) break;
                    chaine.add(s.substring(debut, ind1));
                    // A closing quote followed by the line end ends the row.
                    if (s.charAt(ind1 + 1) == '\r') ind2 = ind1;
                    debut = ind1 + 2;
                } else {
                    chaine.add(s.substring(debut, ind1));
                    debut = ind1 + 1;
                }
            }
            // End of line: keep the row unless all its cells are empty
            if ((ind1 == ind2) || (ind1 < 0) || (debut >= s.length())) {
                while ( (chaine.size()>0) && (chaine.get(chaine.size()-1).isEmpty()) ) {
                    chaine.remove(chaine.size()-1);
                }
                int i=0;
                while ( (i<chaine.size()) && (chaine.get(i).isEmpty()) ) {
                    i++;
                }
                if (i<chaine.size()) list.add(chaine);
                chaine=new ArrayList<String>();
            }
            if ((ind1 < 0) || (debut >= s.length())) break;
        }

        if (list.size() < 1) return null;

        return list;
    }


    // IMAGE ---------------------------------------------------------------------------------------------------------------


    public void inputmedia(final XEditText xet) {
        // Lets the user pick a media name for the field; no media means no popup.
        if ((media == null)||(media.length < 1)) return;

        listetext = null;
        initlistfromMEDIA();
        if (listetext == null) return;

        popup = new Popup();
        popup.liste = listetext;
        popup.init(Popup.LISTE, new Runnable() {
            @Override
            public void run() {
                positionlistMEDIA = popup.itemchoisi;
                xet.etext.setText(listetext[popup.itemchoisi].text);
                xet.displayimage();
            }
        }, true, positionlistMEDIA, R.drawable.dialog_bg, 0);
        popup.execute();
    }

    /**
     * One row per media name, every other row in another colour.
     */
    private void initlistfromMEDIA() {
        if (media == null) return;
        if (media.length < 1) return;

        listetext = new Liste[media.length];
        for (int i = 0; i < media.length; i++) {
            listetext[i] = new Liste();
            listetext[i].text = media[i].getname();
            if (i%2==1) listetext[i].coul=0xFFCCCCCC;
        }

    }



}
