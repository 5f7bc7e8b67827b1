/*
 * Represents one step of a game sequence as one of four kinds (display, action, test or update):
 * an int code in type plus an object of the matching class, which every method casts according to
 * that code. A step is built empty, by kind, or from a JSON object; it is written back with
 * createjson and executed with run, and both dispatch to the object. extern_files gathers the
 * media files a step refers to into a FileToZip list. The rest is a popup editor. step_manage
 * builds it, initbuttons shows the panel for the current kind and wires its listeners,
 * manage_radio_disp and manage_radio_act keep the radio groups and fields in step with the object,
 * and the OK listener copies the fields back. popup and xtext are static, so all steps share them.
 */
package com.brirolio.gamelib;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.brirolio.misclib.Alert;
import com.brirolio.misclib.ChooseFile;
import com.brirolio.misclib.FileToZip;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.Popup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// A STEP CAN BE OF 4 TYPES



public class Step
{
    /**
     * Kind codes stored in type and written as the "Type" JSON value. Each one fixes the class
     * that object is cast to: Display, Action, Test or Update, in this order.
     */
    static final int STEP_DISPLAY = 0;
    static final int STEP_ACTION = 1;
    static final int STEP_TEST = 2;
    static final int STEP_UPDATE = 3;


    //------------   basics attributes
    private Game game;
    private String etiq;             // optional: os another step can link to this one (branchement)
    /**
     * Must always agree with the class of object, because every switch below casts without
     * checking. This is why initbuttons replaces object whenever the kind button changes type.
     */
    private int type;                // type of the object being the Step
    /**
     * Holds a Display, Action, Test or Update matching type. Only run, var_rename and test_rename
     * guard against null; the other methods cast it directly.
     */
    private Object object;           // specific object

    //------------   attribute used while editing only
    private static Popup popup = null;
    /**
     * Created anew by each step_manage call. The update panel in initbuttons fills it and the OK
     * listener reads the literal update value back from its etext.
     */
    private static XEditText xtext;   // for editing using WYSIWYG


    //-------------------------------   core


    private void init(Game g)
    {
        // Every constructor goes through here, so a new step starts as a display with a default
        // Display and no label.
        game = g;
        type = STEP_DISPLAY;
        etiq = null;
        // popup is static, so this assignment clears the shared editor reference for every Step,
        // not only for this one.
        popup = null;
        object  = new Display(game);
    }



    /**
     * Default step: an empty display with no label.
     */
    public Step(Game g) { init(g); }


    /**
     * Builds an empty step of kind t. type is assigned only for the three non-display kinds, since
     * init already set STEP_DISPLAY. An unknown t therefore also yields the default display.
     */
    public Step(Game g, int t)
    {
        init(g);
        switch(t)
        {
            case STEP_DISPLAY:  break;
            // Only Action and Display take the game; Test and Update are built without it.
            case STEP_ACTION:   type = t; object = new Action(game); break;
            case STEP_TEST:     type = t; object = new Test(); break;
            case STEP_UPDATE:   type = t; object = new Update(); break;
        }

    }



    // ----- Constructor using json  -----------
    // ----------------------------------------

    public Step(Game g, JSONObject jstep)
    {
        JSONObject jobject;
        init(g);
        // A null JSON object gives the same empty display as the one-argument constructor.
        if(jstep == null) return;
        try
        {
            // Type is read first. A missing "Type", or a malformed "Object", throws, and the catch
            // leaves the default empty display set by init.
            type = jstep.getInt("Type");
            // The label is optional. When the key is absent, etiq stays null, which createjson
            // reproduces by omitting the key.
            if(jstep.has("Etiquette")) etiq = jstep.getString("Etiquette");
            // A "Type" value outside the four codes is kept in type while object stays the Display
            // from init. Later switches then match no case: run does nothing, toString returns ""
            // and createjson writes only "Type" and the label.
            switch(type)
            {
                case STEP_DISPLAY:
                    // In each case, a missing "Object" key gives an empty object of that kind
                    // rather than an error.
                    if(jstep.has("Object"))
                    {
                        jobject = jstep.getJSONObject("Object");
                        object = new Display(game, jobject);
                    }
                    else
                    {
                        object = new Display(game);
                    }
                    break;

                case STEP_ACTION:
                    if(jstep.has("Object"))
                    {
                        jobject = jstep.getJSONObject("Object");
                        object = new Action(game, jobject);
                    }
                    else
                    {
                        object = new Action(game);
                    }
                    break;

                case STEP_TEST:
                    if(jstep.has("Object"))
                    {
                        jobject = jstep.getJSONObject("Object");
                        object = new Test(jobject);
                    }
                    else
                    {
                        object = new Test();
                    }
                    break;

                case STEP_UPDATE:
                    if(jstep.has("Object"))
                    {
                        jobject = jstep.getJSONObject("Object");
                        object = new Update(jobject);
                    }
                    else
                    {
                        object = new Update();
                    }
                    break;
            }
        }
        catch(JSONException e) { type = STEP_DISPLAY; }

    }


    // --------------      JSON GENERATION      ---------------
    // --------------------------------------------------------

    public JSONObject createjson()
    {
        // Writes the same keys the JSON constructor reads: "Type", the optional "Etiquette" and
        // the kind's own "Object".
        JSONObject j = new JSONObject();
        JSONObject jj;

        try
        {
            j.put("Type", type);
            if(etiq != null) j.put("Etiquette", etiq); // optional !
            // The payload is produced by the object's own createjson. For a type outside the four
            // codes, no "Object" key is written.
            switch(type)
            {
                case STEP_DISPLAY:
                   jj = ((Display) object).createjson(); j.put("Object", jj);
                    break;

                case STEP_ACTION:
                    jj = ((Action) object).createjson(); j.put("Object", jj);
                    break;

                case STEP_TEST:
                    jj = ((Test) object).createjson(); j.put("Object", jj);
                    break;

                case STEP_UPDATE:
                    jj = ((Update) object).createjson(); j.put("Object", jj);
                    break;
            }
        }
        catch(JSONException e)
        {
        }
        // Never null. After a JSONException the partly filled object built so far is returned.
        return j;
    }

    // adds to lf the external files used by this step, unless already listed in zlf or lf
    public void extern_files(List<FileToZip> lf, List<FileToZip> zlf)
    {   File f;
        String s;
        // Each branch follows one pattern: a name already present in zlf or lf is skipped, and
        // only a file that resolves is added, always with a null second argument to FileToZip.
        // Most branches add at most one file, while scan can add two and a test can add several.
        switch(type)
        {
            case STEP_DISPLAY:
                Display d = (Display) object;
                // Text display: the file to pack is the font. It is resolved with Misc.givefile
                // and kept only if it exists on disk, unlike the media below, which use
                // GPXfindfile.
                if(d.type == Display.DISP_TEXT)   // text : font file
                {
                    // An empty font name, or one starting with "Montserrat", adds nothing, so such
                    // fonts are never packed.
                    if(d.gametext.getfontname().isEmpty()) return;
                    if(d.gametext.getfontname().startsWith("Montserrat")) return;
                    if(FileToZip.exist(d.gametext.getfontname(), zlf)) return;
                    if(FileToZip.exist(d.gametext.getfontname(), lf)) return;
                    f = Misc.givefile(d.gametext.getfontname());
                    if(f.exists()) lf.add(new FileToZip(f, null));
                    return;
                }
                if(d.type == Display.DISP_SOUND)   // sound
                {
                    // A value starting with "#" is not a file name and adds nothing. For pictures
                    // and videos, a leading "@" is skipped the same way.
                    if(d.text0.startsWith("#")) return;
                    if(FileToZip.exist(d.text0, zlf)) return;
                    if(FileToZip.exist(d.text0, lf)) return;
                    // GPXfindfile may return null for a name that does not resolve. In that case
                    // nothing is added and no error is raised.
                    f = Game.gpx.GPXfindfile(d.text0);
                    if(f != null) lf.add(new FileToZip(f, null));
                    return;
                }
                // Picture and video share the same rule. They also skip a value with a leading
                // "@", which sound does not.
                if(d.type == Display.DISP_PICT || d.type == Display.DISP_VIDEO)   // background image or video
                {
                    if(d.text0.startsWith("#")) return;
                    if(d.text0.startsWith("@")) return;
                    if(FileToZip.exist(d.text0, zlf)) return;
                    if(FileToZip.exist(d.text0, lf)) return;
                    f = Game.gpx.GPXfindfile(d.text0);
                    if(f != null) lf.add(new FileToZip(f, null));
                }
                break;

            case STEP_ACTION:
                Action act = (Action) object;
                // Pano and puzzle store the image name directly in act.text, with no "#" or "@"
                // filtering.
                if(act.type == Action.ACT_PANO || act.type == Action.ACT_PUZZLE)   // pano or puzzle image
                {
                    if(FileToZip.exist(act.text, zlf)) return;
                    if(FileToZip.exist(act.text, lf)) return;
                    f = Game.gpx.GPXfindfile(act.text);
                    if(f != null) lf.add(new FileToZip(f, null));
                }
                else if(act.type == Action.ACT_SCAN)   // scan : database and its xml
                {
                    // The database base name is act.text up to its first "#", but only when that
                    // "#" is past index 0. For example, "shop#3" gives "shop.dat", "shop" gives
                    // "shop.dat", and "#x" (pos 0) gives "#x.dat".
                    int pos = act.text.indexOf('#');
                    s = (pos > 0 ? act.text.substring(0, pos) : act.text) + ".dat";
                    if(FileToZip.exist(s, zlf)) return;
                    if(FileToZip.exist(s, lf)) return;
                    f = Game.gpx.GPXfindfile(s);
                    if(f != null) lf.add(new FileToZip(f, null));
                    // The XML name replaces the last three characters "dat": "shop.dat" becomes
                    // "shop.xml". It is added whenever it resolves, whether or not the .dat did.
                    File fxml = Game.gpx.GPXfindfile(s.substring(0, s.length() - 3) + "xml");
                    if(fxml != null) lf.add(new FileToZip(fxml, null));
                }
                break;

            case STEP_TEST:
                Test test = (Test) object;
                // The branch names a sequence, with an optional "$" prefix and an optional "#"
                // suffix. For example, "$proc#lbl" loses the "$" to give "proc#lbl", then is cut
                // at the "#" (index 4) to give "proc".
                if(test.branch != null)
                {
                    String branch = test.branch;
                    if(test.branch.startsWith("$")) branch = test.branch.substring(1);
                    s = branch.indexOf("#") > 0 ? branch.substring(0, branch.indexOf("#")) : branch;
                    Sequence seq = game.findsequence(s);
                    // Only a call to a procedure that passes argument values is scanned; other
                    // tests add nothing.
                    if(seq != null && seq.isprocedure() && test.initvartest != null)
                    {
                        // file parameters passed to the procedure
                        for(int i = 0; i < test.initvartest.length && i < seq.initvarseqs.length; i++)
                        {
                            // A parameter counts as a file when its typevar has the IVS_PICTURE
                            // bit. The bit test also matches types that combine that flag with
                            // others.
                            if((seq.initvarseqs[i].typevar & InitVarSeq.IVS_PICTURE) != 0)
                            {
                                String value = test.initvartest[i].value;
                                // A parameter already listed is skipped; the later file parameters
                                // of the same call are still checked.
                                if(FileToZip.exist(value, zlf)) continue;
                                if(FileToZip.exist(value, lf)) continue;
                                f = Game.gpx.GPXfindfile(value);
                                if(f != null) lf.add(new FileToZip(f, null));
                            }
                        }
                    }
                }
                break;

            case STEP_UPDATE:
                Update up = (Update) object;
                // Only a "poi.*.picto" update whose low nibble of type is VAR_VALUE (a literal
                // value) names a file. A variable reference (type 2) is skipped.
                if(up.getname().startsWith("poi.") && up.getname().endsWith(".picto") && (up.gettype() & 0xF) == Update.VAR_VALUE)
                {
                    s = up.getvalue();
                    // A missing ".png" suffix is appended before lookup, so the value "flag" is
                    // searched as "flag.png".
                    if(!s.endsWith(".png")) s = s + ".png";
                    if(FileToZip.exist(s, zlf)) return;
                    if(FileToZip.exist(s, lf)) return;
                    f = Game.gpx.GPXfindfile(s);
                    if(f != null) lf.add(new FileToZip(f, null));
                }
                break;

        }
    }




    /**
     * Returns null when the step has no label. The OK listener sets it to null for an empty label
     * field.
     */
    public String getetiq() { return etiq; }

    @Override
    public String toString()   // used for printing in the step list
    {
        // The text comes from the object of the current kind. A type outside the four codes gives
        // an empty string.
        switch(type)
        {
            case STEP_DISPLAY:  return ((Display) object).toString();
            case STEP_ACTION:   return ((Action) object).toString();
            case STEP_TEST:     return ((Test) object).toString();
            case STEP_UPDATE:   return ((Update) object).toString();
        }
        return "";
    }

    public String toStringannexe()  // used for printing as ballon in the step list
    {   String s;
        // Each listed display kind shows its text0. DISP_CLOSE, any other display kind, and action
        // and update steps give an empty string.
        s = "";
        switch(type)
        {
            case STEP_DISPLAY:
                Display d = ((Display) object);
                switch(d.type)
                {
                    case Display.DISP_COLOR: s = d.text0; break;
                    case Display.DISP_PICT: s = d.text0; break;
                    case Display.DISP_TEXT: s = d.text0; break;
                    case Display.DISP_VIDEO: s = d.text0; break;
                    case Display.DISP_WIND: s = d.text0; break;
                    case Display.DISP_MAP: s = d.text0; break;
                    case Display.DISP_SOUND: s = d.text0; break;
                    case Display.DISP_WEB: s = d.text0; break;
                }
                break;
            case STEP_ACTION: break;
            // Only test steps need the game to build their annex text, so they return directly.
            case STEP_TEST: return ((Test) object).toStringannexe(game);
            case STEP_UPDATE: break;
        }
        return s;
    }


    public int toIcon()  // used for printing as ballon in the step list
    {   int res;
        res = 0;
        switch(type)
        {
            // These are the same icons initbuttons draws on the four kind buttons. An unknown type
            // returns 0, which is not a drawable id.
            case STEP_DISPLAY:  res = R.drawable.ic_visibility; break;
            case STEP_ACTION:   res = R.drawable.ic_touch; break;
            case STEP_TEST:     res = R.drawable.ic_compare; break;
            case STEP_UPDATE:   res = R.drawable.ic_update; break;
        }
        return res;
    }

    public String hasthumb(Game g)
    {   String s;
        s = "";
        switch(type)
        {
            // Delegates to the object. Only the test variant takes the game argument, and an
            // unknown type gives "".
            case STEP_DISPLAY:  s = ((Display) object).hasthumb(); break;
            case STEP_ACTION:   s = ((Action) object).hasthumb();  break;
            case STEP_TEST:     s = ((Test) object).hasthumb(g);   break;
            case STEP_UPDATE:   s = ((Update) object).hasthumb();  break;
        }
        return s;
    }

    public boolean isexpandable(Game g)
    {   boolean res = false;
        switch(type)
        {
            // Only a test step can be expandable; every other kind returns false.
            case STEP_TEST:     res = ((Test) object).isexpandable(g); break;
        }
        return res;
    }


    public boolean isdisplay()  // to know if the step is a display, according to certain critria
    {
        // Displays that put something on screen count: window, text, picture, video and web.
        // Color, close, map and sound do not.
        if(type == STEP_DISPLAY)
        {
            Display disp = (Display) object;
            if(disp.type == Display.DISP_WIND) return true;  // display windows
            if(disp.type == Display.DISP_TEXT) return true;  // display text
            if(disp.type == Display.DISP_PICT) return true;  // display background image
            if(disp.type == Display.DISP_VIDEO) return true;  // display video
            if(disp.type == Display.DISP_WEB) return true;  // display WEB
        }

        // Actions with their own screen count: QCM, zones, input and puzzle. Wait, photo/video,
        // pano, scan and extern do not.
        if(type == STEP_ACTION)
        {
            Action act = (Action) object;
            if(act.type == Action.ACT_QCM) return true;  // qcm
            if(act.type == Action.ACT_ZONE) return true;  // zones
            if(act.type == Action.ACT_SAISIE) return true;  // input
            if(act.type == Action.ACT_PUZZLE) return true;  // puzzle
        }


        // A test counts only when its branch resolves to a procedure that has zones.
        if(type == STEP_TEST)
        {
            Test test = (Test) object;

            if(test.branch != null)
            {
                // The raw branch is passed to findsequence here, with any "$" prefix or "#" suffix
                // still attached, whereas extern_files strips both before the lookup.
                Sequence seq = game.findsequence(test.branch);
                if(seq != null)
                {
                    if(seq.isprocedurewithzones()) return true;
                }
            }
        }

        return false;
    }

    public boolean haszones()
    {
        // Resolves the sequence through test.giveseq rather than findsequence. A branch containing
        // "#" gives false even when the procedure has zones.
        if(type == STEP_TEST)
        {
            Test test = (Test) object;
            if(test.branch != null)
            {
                Sequence seq = test.giveseq(game, test.branch);
                if(seq != null)
                {
                    if(seq.isprocedurewithzones() && !test.branch.contains("#")) return true;
                }
            }
        }

        return false;
    }


    public void wysiwyg()
    {
        // Only display and action objects have a WYSIWYG view; test and update steps do nothing
        // here.
        if(type == STEP_DISPLAY) ((Display) object).wysiwyg();
        if(type == STEP_ACTION) ((Action) object).wysiwyg();
    }


    /**
     * Returns the live object reference, so changes made through it affect this step. Callers must
     * cast it according to gettype().
     */
    public Object getobject() { return object; }


    // ------------   end core


    public int gettype() { return type; }


    //-----------------------------------------------------------
    //-----------------------------------------------------------



    private RadioGroup.OnCheckedChangeListener listener1 = new RadioGroup.OnCheckedChangeListener ()
        {
            @Override
            public void onCheckedChanged(RadioGroup rg, int checkedid)
            {
                // Listener for the first display group: color, picture, text, window and close.
                // clearCheck on this group delivers -1, which is ignored, so clearing the group
                // never changes the display.
                if (checkedid != -1)
                {
                    // Choosing a kind also resets text0 to that kind's default, discarding the
                    // previous value. Color gets opaque black "#FF000000", window gets opaque
                    // white "#FFFFFFFF", and every other kind gets an empty string.
                    if (checkedid == R.id.radiobackcol)
                    {
                        ((Display) object).type = Display.DISP_COLOR;
                        ((Display) object).text0 = "#FF000000";
                    } else if (checkedid == R.id.radiobackpict)
                    {
                        ((Display) object).type = Display.DISP_PICT;
                        ((Display) object).text0 = "";
                    } else if (checkedid == R.id.radiotext)
                    {
                        ((Display) object).type = Display.DISP_TEXT;
                        ((Display) object).text0 = "";
                    } else if (checkedid == R.id.radiowindow)
                    {
                        ((Display) object).type = Display.DISP_WIND;
                        ((Display) object).text0 = "#FFFFFFFF";
                    } else if (checkedid == R.id.radioclosewindow)
                    {
                        ((Display) object).type = Display.DISP_CLOSE;
                        ((Display) object).text0 = "";
                    } else
                    {
                        // An id outside this group changes nothing and skips clearing rg2 and
                        // redrawing.
                        return;
                    }

                    ((RadioGroup) popup.v.findViewById(R.id.rg2)).setOnCheckedChangeListener(null);
                    ((RadioGroup) popup.v.findViewById(R.id.rg2)).clearCheck();
                    ((RadioGroup) popup.v.findViewById(R.id.rg2)).setOnCheckedChangeListener(listener2);

                    // Before this, rg2 was cleared with its listener detached, so its clearCheck
                    // cannot call listener2 and undo the choice just made, and then listener2 was
                    // put back. Only one button across both groups stays checked. The redraw then
                    // shows the fields for the new kind.
                    manage_radio_disp();
                }
            }
        };


    /**
     * Mirror of listener1 for the second group: video, sound, map and web. Each choice empties
     * text0 and clears rg1 in the same detached way.
     */
    private RadioGroup.OnCheckedChangeListener listener2 = new RadioGroup.OnCheckedChangeListener ()
        {
            @Override
            public void onCheckedChanged(RadioGroup rg, int checkedid)
            {
                if (checkedid != -1)
                {
                    if (checkedid == R.id.radiovideo)
                    {
                        ((Display) object).type = Display.DISP_VIDEO;
                        ((Display) object).text0 = "";
                    } else if (checkedid == R.id.radiosound)
                    {
                        ((Display) object).type = Display.DISP_SOUND;
                        ((Display) object).text0 = "";
                    }  else if (checkedid == R.id.radiomap)
                    {
                        ((Display) object).type = Display.DISP_MAP;
                        ((Display) object).text0 = "";
                    }  else if (checkedid == R.id.radioweb)
                    {
                        ((Display) object).type = Display.DISP_WEB;
                        ((Display) object).text0 = "";
                    } else
                    {
                        // An id outside this group leaves the display and rg1 untouched.
                        return;
                    }

                    ((RadioGroup) popup.v.findViewById(R.id.rg1)).setOnCheckedChangeListener(null);
                    ((RadioGroup) popup.v.findViewById(R.id.rg1)).clearCheck();
                    ((RadioGroup) popup.v.findViewById(R.id.rg1)).setOnCheckedChangeListener(listener1);

                    // Redraws after rg1 has been cleared and listener1 reattached.
                    manage_radio_disp();
                }
            }
        };



    private void manage_radio_disp()
    {
        // Pushes the Display state into the popup. It fills disptext0 from text0, checks the
        // matching radio button, and shows the color swatch, text field or file link as the kind
        // needs.
        int dt = ((Display) object).type;
        ((EditText) popup.v.findViewById(R.id.disptext0)).setText("");
        // The field is emptied first, so a null text0 leaves it blank instead of keeping the
        // previous kind's text.
        if(((Display) object).text0 != null)
            ((EditText) popup.v.findViewById(R.id.disptext0)).setText(((Display) object).text0);
        // The link icon opens a file chooser. Only picture, video and sound make it visible, and
        // each visit gives it a fresh click listener for its file type.
        ImageView lien = ((ImageView) popup.v.findViewById(R.id.displien));

        // In a fresh popup, initbuttons runs this before attaching the group listeners, so the
        // check() calls below do not go through listener1 or listener2 on first display.
        switch(dt)
        {
            // Color: the text field is INVISIBLE, keeping its space, and the swatch dispfl0 is
            // painted from text0. Color.parseColor throws IllegalArgumentException for a string it
            // does not accept, so text0 must hold a parsable color here.
            case Display.DISP_COLOR:  ((RadioGroup)popup.v.findViewById(R.id.rg1)).check(R.id.radiobackcol);
                     ((LinearLayout) popup.v.findViewById(R.id.displlvalue)).setVisibility(View.VISIBLE);
                     ((EditText) popup.v.findViewById(R.id.disptext0)).setVisibility(View.INVISIBLE);
                     ((FrameLayout) popup.v.findViewById(R.id.dispfl0)).setVisibility(View.VISIBLE);
                     ((FrameLayout) popup.v.findViewById(R.id.dispfl0)).setBackgroundColor(Color.parseColor(((Display) object).text0));
                     lien.setVisibility(View.GONE);
                     ((FrameLayout) popup.v.findViewById(R.id.dispfl0)).setOnClickListener(new View.OnClickListener()
                                                     {
                         @Override
                         public void onClick(View v)
                         {
                             // Tapping the swatch opens an input dialog seeded with the current
                             // text0. One callback takes the typed string as the color, and the
                             // other opens a color picker.
                             Alert.initboutons(null, null, "Colors");
                             Alert.alertesaisie("", "Backgroundcolor :", 3, ((Display) object).text0, "",  // type 3 pour affichage d'une couleur personnalisable
                                                             new ParamRunnable(null){public void run(){
                                 // The typed value is stored as text0 and the swatch repainted on
                                 // the UI thread. parseColor runs on that stored string, so it
                                 // must be a color it accepts.
                                 Game.activity.runOnUiThread(new Runnable(){public void run(){
                                     ((Display) object).text0 = (String) param;
                                     ((FrameLayout) popup.v.findViewById(R.id.dispfl0)).setBackgroundColor(Color.parseColor(((Display) object).text0));
                                    }
                                });
                            }
                        }, null, new ParamRunnable(null){
                                                                     public void run(){
                                                                         Game.activity.runOnUiThread(new Runnable(){public void run()
                                {
                                    final Popup pp = new Popup(Game.activity);
                                    // The picker is seeded with the current color. On selection,
                                    // pp.itemchoisi is an ARGB int that "#%08X" prints as eight
                                    // hex digits: 0xFF0000FF prints as "#FF0000FF", and 0xFF
                                    // (alpha zero) as "#000000FF".
                                    pp.init(Popup.COLOR, new Runnable() { public void run()
                                    {
                                        ((FrameLayout) popup.v.findViewById(R.id.dispfl0)).setBackgroundColor(pp.itemchoisi);
                                        ((Display) object).text0 = String.format("#%08X", 0xFFFFFFFF & pp.itemchoisi);
                                    }
                                }, false, Color.parseColor(((Display) object).text0),0,0);
                                // Shows the picker. Its Runnable updates both the swatch and text0
                                // when a color is picked.
                                pp.execute();
                            }
                        });
                    }});
                }});
                    break;
            // Picture: text field visible, swatch hidden, and the link opens a chooser for .jpg,
            // .png or .gif. The chosen path goes only into disptext0; it reaches text0 when OK is
            // pressed.
            case Display.DISP_PICT:  ((RadioGroup)popup.v.findViewById(R.id.rg1)).check(R.id.radiobackpict);
                     ((LinearLayout) popup.v.findViewById(R.id.displlvalue)).setVisibility(View.VISIBLE);
                     ((EditText) popup.v.findViewById(R.id.disptext0)).setVisibility(View.VISIBLE);
                     ((FrameLayout) popup.v.findViewById(R.id.dispfl0)).setVisibility(View.GONE);
                     lien.setVisibility(View.VISIBLE);
                     lien.setOnClickListener(new View.OnClickListener() {
                                                         @Override
                                                         public void onClick(View v) {

                                 ChooseFile.init(".jpg;.png;.gif", "image/jpeg", "Choisir une image", "Choisir un JPG/PNG/GIF");
                                 ChooseFile.run(new Runnable() {
                             @Override
                             public void run() {
                                 // getresult is read inside the completion Runnable, after the
                                 // chooser has produced its result.
                                 String s = ChooseFile.getresult();
                                 ((EditText) popup.v.findViewById(R.id.disptext0)).setText(s);
                             }
                         }, null, null);
                         }
                     });
                    break;
            // Text: only the plain text field, with no swatch and no link.
            case Display.DISP_TEXT:    ((RadioGroup)popup.v.findViewById(R.id.rg1)).check(R.id.radiotext);
                        ((LinearLayout) popup.v.findViewById(R.id.displlvalue)).setVisibility(View.VISIBLE);
                        ((EditText) popup.v.findViewById(R.id.disptext0)).setVisibility(View.VISIBLE);
                        ((FrameLayout) popup.v.findViewById(R.id.dispfl0)).setVisibility(View.GONE);
                        lien.setVisibility(View.GONE);
                        break;
            // Video: same layout as picture, checked in rg2. The link offers .mp4 files and writes
            // the result into disptext0.
            case Display.DISP_VIDEO:  ((RadioGroup)popup.v.findViewById(R.id.rg2)).check(R.id.radiovideo);
                      ((LinearLayout) popup.v.findViewById(R.id.displlvalue)).setVisibility(View.VISIBLE);
                      ((EditText) popup.v.findViewById(R.id.disptext0)).setVisibility(View.VISIBLE);
                      ((FrameLayout) popup.v.findViewById(R.id.dispfl0)).setVisibility(View.GONE);
                      lien.setVisibility(View.VISIBLE);
                      lien.setOnClickListener(new View.OnClickListener() {
                              @Override
                              public void onClick(View v) {

                                      ChooseFile.init(".mp4", "video/mp4", "Choisir une video", "Choisir un MP4");
                                      ChooseFile.run(new Runnable() {
                              @Override
                              public void run() {
                                  ((EditText) popup.v.findViewById(R.id.disptext0)).setText(ChooseFile.getresult());
                              }
                          }, null, null);
                          }
                      });
                     break;

            // Window: same swatch layout and dialogs as color, but checks radiowindow. text0 again
            // must parse as a color.
            case Display.DISP_WIND:  ((RadioGroup)popup.v.findViewById(R.id.rg1)).check(R.id.radiowindow);
                      ((LinearLayout) popup.v.findViewById(R.id.displlvalue)).setVisibility(View.VISIBLE);
                     ((EditText) popup.v.findViewById(R.id.disptext0)).setVisibility(View.INVISIBLE);
                     ((FrameLayout) popup.v.findViewById(R.id.dispfl0)).setVisibility(View.VISIBLE);
                     ((FrameLayout) popup.v.findViewById(R.id.dispfl0)).setBackgroundColor(Color.parseColor(((Display) object).text0));
                     lien.setVisibility(View.GONE);
                     ((FrameLayout) popup.v.findViewById(R.id.dispfl0)).setOnClickListener(new View.OnClickListener()
                     {
                         @Override
                         public void onClick(View v)
                         {
                             // Same dialog flow as the color swatch: the typed string or the
                             // picked color becomes text0 and repaints dispfl0.
                             Alert.initboutons(null, null, "Colors");
                             Alert.alertesaisie("", "Backgroundcolor :", 3, ((Display) object).text0, "",  // type 3 pour affichage d'une couleur personnalisable
                                     new ParamRunnable(null){public void run(){
                                         Game.activity.runOnUiThread(new Runnable(){public void run(){
                                             ((Display) object).text0 = (String) param;
                                             ((FrameLayout) popup.v.findViewById(R.id.dispfl0)).setBackgroundColor(Color.parseColor(((Display) object).text0));
                                         }
                                         });
                                     }
                                     }, null, new ParamRunnable(null){
                                         public void run(){
                                             Game.activity.runOnUiThread(new Runnable(){public void run()
                                             {
                                                 final Popup pp = new Popup(Game.activity);
                                                 pp.init(Popup.COLOR, new Runnable() { public void run()
                                                 {
                                                     ((FrameLayout) popup.v.findViewById(R.id.dispfl0)).setBackgroundColor(pp.itemchoisi);
                                                     ((Display) object).text0 = String.format("#%08X", 0xFFFFFFFF & pp.itemchoisi);
                                                 }
                                                 }, false, Color.parseColor(((Display) object).text0),0,0);
                                                 pp.execute();
                                             }
                                             });
                                         }
                                     });
                         }});
                     break;
            // Closing a window needs no value, so the whole value row displlvalue is hidden.
            case Display.DISP_CLOSE:  ((RadioGroup)popup.v.findViewById(R.id.rg1)).check(R.id.radioclosewindow);
                      ((LinearLayout) popup.v.findViewById(R.id.displlvalue)).setVisibility(View.GONE);
                      lien.setVisibility(View.GONE);
                      break;

            // Map: the value is typed in disptext0; there is no chooser and no swatch.
            case Display.DISP_MAP:  ((RadioGroup)popup.v.findViewById(R.id.rg2)).check(R.id.radiomap);
                    ((LinearLayout) popup.v.findViewById(R.id.displlvalue)).setVisibility(View.VISIBLE);
                    ((EditText) popup.v.findViewById(R.id.disptext0)).setVisibility(View.VISIBLE);
                    ((FrameLayout) popup.v.findViewById(R.id.dispfl0)).setVisibility(View.GONE);
                    lien.setVisibility(View.GONE);
                    break;
            // Sound: text field with a link that offers .mp3 files.
            case Display.DISP_SOUND:  ((RadioGroup)popup.v.findViewById(R.id.rg2)).check(R.id.radiosound);
                    ((LinearLayout) popup.v.findViewById(R.id.displlvalue)).setVisibility(View.VISIBLE);
                    ((EditText) popup.v.findViewById(R.id.disptext0)).setVisibility(View.VISIBLE);
                    ((FrameLayout) popup.v.findViewById(R.id.dispfl0)).setVisibility(View.GONE);
                    lien.setVisibility(View.VISIBLE);
                    lien.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                    ChooseFile.init(".mp3", "sound/mp3", "Choisir un son", "Choisir un MP3");
                                    ChooseFile.run(new Runnable() {
                            @Override
                            public void run() {
                                ((EditText) popup.v.findViewById(R.id.disptext0)).setText(ChooseFile.getresult());
                         }
                     }, null, null);
                     }
                 });
                    break;
            // Web: the value is typed in disptext0, with no chooser.
            case Display.DISP_WEB:  ((RadioGroup)popup.v.findViewById(R.id.rg2)).check(R.id.radioweb);
                     ((LinearLayout) popup.v.findViewById(R.id.displlvalue)).setVisibility(View.VISIBLE);
                     ((EditText) popup.v.findViewById(R.id.disptext0)).setVisibility(View.VISIBLE);
                     ((FrameLayout) popup.v.findViewById(R.id.dispfl0)).setVisibility(View.GONE);
                     lien.setVisibility(View.GONE);
                    break;
        }
    }


//-------------------------------------------------------

    private RadioGroup.OnCheckedChangeListener listeneraction1 = new RadioGroup.OnCheckedChangeListener ()
    {
        @Override
        public void onCheckedChanged(RadioGroup rg, int checkedid)
        {
            // First action group: wait, QCM, input, photo and extern. A real selection nulls text
            // and disp before changing the kind, so manage_radio_act finds no old parameter or
            // answers to show.
            if (checkedid != -1)
            {
                ((Action) object).text = null;
                ((Action) object).disp = null;

                // Unlike the display listeners, there is no final else-return. An unmatched id
                // keeps the type but has already emptied text and disp, and still clears rginter2.
                if (checkedid == R.id.radiowait)
                {
                    ((Action) object).type = Action.ACT_WAIT;
                } else if (checkedid == R.id.radioqcm)
                {
                    ((Action) object).type = Action.ACT_QCM;
                } else if (checkedid == R.id.radioinput)
                {
                    ((Action) object).type = Action.ACT_SAISIE;
                } else if (checkedid == R.id.radiophoto)
                {
                    ((Action) object).type = Action.ACT_VIDEO;
                } else if (checkedid == R.id.radioextern)
                {
                    ((Action) object).type = Action.ACT_EXTERN;
                }

                ((RadioGroup) popup.v.findViewById(R.id.rginter2)).setOnCheckedChangeListener(null);
                ((RadioGroup) popup.v.findViewById(R.id.rginter2)).clearCheck();
                ((RadioGroup) popup.v.findViewById(R.id.rginter2)).setOnCheckedChangeListener(listeneraction2);

                // rginter2 has been cleared with its listener detached, so listeneraction2 is not
                // triggered, and then reattached. The redraw follows.
                manage_radio_act();
            }
        }
    };

    /**
     * Second action group: pano, scan, puzzle and zone. It empties text and disp and clears
     * rginter1 the same way.
     */
    private RadioGroup.OnCheckedChangeListener listeneraction2 = new RadioGroup.OnCheckedChangeListener ()
    {   @Override
        public void onCheckedChanged(RadioGroup rg, int checkedid)
        {
        if (checkedid != -1)
        {
            ((Action) object).text = null;
            ((Action) object).disp = null;

            if (checkedid == R.id.radiopano)
            {
                ((Action) object).type = Action.ACT_PANO;
            } else if (checkedid == R.id.radioscan)
            {
                ((Action) object).type = Action.ACT_SCAN;
            } else if (checkedid == R.id.radiopuzzle)
            {
                ((Action) object).type = Action.ACT_PUZZLE;
            } else if (checkedid == R.id.radiozone)
            {
                ((Action) object).type = Action.ACT_ZONE;
            }

            ((RadioGroup) popup.v.findViewById(R.id.rginter1)).setOnCheckedChangeListener(null);
            ((RadioGroup) popup.v.findViewById(R.id.rginter1)).clearCheck();
            ((RadioGroup) popup.v.findViewById(R.id.rginter1)).setOnCheckedChangeListener(listeneraction1);

            // Redraws after rginter1 has been cleared and listeneraction1 reattached.
            manage_radio_act();
        }
        }
    };




    /**
     * Pushes the Action into the popup. It checks its radio button, shows the link icon only for
     * pano, puzzle and scan, shows the answer frames flinter0 to flinter4 the kind uses, and fills
     * intertextparam from text and the intertextN fields from disp.
     */
    private void manage_radio_act()
    {
        switch(((Action) object).type)
        {

            // Wait: only the parameter field. intertextparam is written only when text is
            // non-null, so after a kind change, which nulls text, it keeps whatever was typed
            // before.
            case Action.ACT_WAIT:  ((RadioGroup)popup.v.findViewById(R.id.rginter1)).check(R.id.radiowait);
                ((LinearLayout) popup.v.findViewById(R.id.llinter)).setVisibility(View.VISIBLE);
                ((ImageView) popup.v.findViewById(R.id.interlien)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter0)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter1)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter2)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter3)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter4)).setVisibility(View.GONE);
                ((EditText) popup.v.findViewById(R.id.intertext0)).setText("");
                if(((Action) object).text != null)
                    ((EditText) popup.v.findViewById(R.id.intertextparam)).setText(((Action) object).text);
                break;

            // QCM: all five answer frames are visible.
            case Action.ACT_QCM:  ((RadioGroup)popup.v.findViewById(R.id.rginter1)).check(R.id.radioqcm);
                ((LinearLayout) popup.v.findViewById(R.id.llinter)).setVisibility(View.VISIBLE);
                ((ImageView) popup.v.findViewById(R.id.interlien)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter0)).setVisibility(View.VISIBLE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter1)).setVisibility(View.VISIBLE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter2)).setVisibility(View.VISIBLE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter3)).setVisibility(View.VISIBLE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter4)).setVisibility(View.VISIBLE);
                if(((Action) object).text != null)
                    ((EditText) popup.v.findViewById(R.id.intertextparam)).setText(((Action) object).text);

                ((EditText) popup.v.findViewById(R.id.intertext0)).setText("");
                ((EditText) popup.v.findViewById(R.id.intertext1)).setText("");
                ((EditText) popup.v.findViewById(R.id.intertext2)).setText("");
                ((EditText) popup.v.findViewById(R.id.intertext3)).setText("");
                ((EditText) popup.v.findViewById(R.id.intertext4)).setText("");

                // Answers come from disp[0..4].text0 where present. Missing or null entries leave
                // their field empty, since every field was cleared just above.
                if(((Action) object).disp != null)
                {
                    if(((Action) object).disp.size()>0)
                    {   String sz = ((Action) object).disp.get(0).text0;
                        if(sz != null) ((EditText) popup.v.findViewById(R.id.intertext0)).setText(sz);
                    }

                    if(((Action) object).disp.size()>1)
                    {   String sz = ((Action) object).disp.get(1).text0;
                        if(sz != null) ((EditText) popup.v.findViewById(R.id.intertext1)).setText(sz);
                    }

                    if(((Action) object).disp.size()>2)
                    {   String sz = ((Action) object).disp.get(2).text0;
                        if(sz != null) ((EditText) popup.v.findViewById(R.id.intertext2)).setText(sz);
                    }

                    if(((Action) object).disp.size()>3)
                    {   String sz = ((Action) object).disp.get(3).text0;
                        if(sz != null) ((EditText) popup.v.findViewById(R.id.intertext3)).setText(sz);
                    }

                    if(((Action) object).disp.size()>4)
                    {   String sz = ((Action) object).disp.get(4).text0;
                        if(sz != null) ((EditText) popup.v.findViewById(R.id.intertext4)).setText(sz);
                    }
                }
                break;

            // Input: one answer frame, filled from disp[0].
            case Action.ACT_SAISIE:  ((RadioGroup)popup.v.findViewById(R.id.rginter1)).check(R.id.radioinput);
                ((LinearLayout) popup.v.findViewById(R.id.llinter)).setVisibility(View.VISIBLE);
                ((ImageView) popup.v.findViewById(R.id.interlien)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter0)).setVisibility(View.VISIBLE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter1)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter2)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter3)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter4)).setVisibility(View.GONE);
                if(((Action) object).text != null)
                    ((EditText) popup.v.findViewById(R.id.intertextparam)).setText(((Action) object).text);

                ((EditText) popup.v.findViewById(R.id.intertext0)).setText("");
                if(((Action) object).disp != null)
                {
                    if(((Action) object).disp.size()>0)
                    {   String sz = ((Action) object).disp.get(0).text0;
                        if(sz != null) ((EditText) popup.v.findViewById(R.id.intertext0)).setText(sz);
                    }
                }
                break;

            // Photo/video (ACT_VIDEO): only the parameter field, with no frames and no link.
            case Action.ACT_VIDEO:  ((RadioGroup)popup.v.findViewById(R.id.rginter1)).check(R.id.radiophoto);
                ((LinearLayout) popup.v.findViewById(R.id.llinter)).setVisibility(View.VISIBLE);
                ((ImageView) popup.v.findViewById(R.id.interlien)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter0)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter1)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter2)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter3)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter4)).setVisibility(View.GONE);
                ((EditText) popup.v.findViewById(R.id.intertext0)).setText("");
                if(((Action) object).text != null)
                    ((EditText) popup.v.findViewById(R.id.intertextparam)).setText(((Action) object).text);
                break;

            // Pano: the link is visible so an image can be chosen into intertextparam.
            case Action.ACT_PANO:  ((RadioGroup)popup.v.findViewById(R.id.rginter2)).check(R.id.radiopano);
                ((LinearLayout) popup.v.findViewById(R.id.llinter)).setVisibility(View.VISIBLE);
                ((ImageView) popup.v.findViewById(R.id.interlien)).setVisibility(View.VISIBLE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter0)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter1)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter2)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter3)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter4)).setVisibility(View.GONE);
                ((EditText) popup.v.findViewById(R.id.intertext0)).setText("");
                if(((Action) object).text != null)
                    ((EditText) popup.v.findViewById(R.id.intertextparam)).setText(((Action) object).text);
                break;

            // Puzzle: link visible and one frame.
            case Action.ACT_PUZZLE:  ((RadioGroup)popup.v.findViewById(R.id.rginter2)).check(R.id.radiopuzzle);
                ((LinearLayout) popup.v.findViewById(R.id.llinter)).setVisibility(View.VISIBLE);
                ((ImageView) popup.v.findViewById(R.id.interlien)).setVisibility(View.VISIBLE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter0)).setVisibility(View.VISIBLE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter1)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter2)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter3)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter4)).setVisibility(View.GONE);

                ((EditText) popup.v.findViewById(R.id.intertext0)).setText("");
                if(((Action) object).disp != null)
                {
                    // The frame shows disp[1], not disp[0], because the OK listener keeps the
                    // image path in disp[0] for a puzzle.
                    if(((Action) object).disp.size()>1)
                    {   String sz = ((Action) object).disp.get(1).text0;
                        if(sz != null) ((EditText) popup.v.findViewById(R.id.intertext0)).setText(sz);
                    }
                }

                if(((Action) object).text != null)
                    ((EditText) popup.v.findViewById(R.id.intertextparam)).setText(((Action) object).text);
                break;

            // Scan: the link is visible, and its click picks a .dat database instead of an image.
            case Action.ACT_SCAN:  ((RadioGroup)popup.v.findViewById(R.id.rginter2)).check(R.id.radioscan);
                ((LinearLayout) popup.v.findViewById(R.id.llinter)).setVisibility(View.VISIBLE);
                ((ImageView) popup.v.findViewById(R.id.interlien)).setVisibility(View.VISIBLE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter0)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter1)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter2)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter3)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter4)).setVisibility(View.GONE);
                ((EditText) popup.v.findViewById(R.id.intertext0)).setText("");
                if(((Action) object).text != null)
                    ((EditText) popup.v.findViewById(R.id.intertextparam)).setText(((Action) object).text);
                break;

            // Zone: one answer frame, filled from disp[0].
            case Action.ACT_ZONE:  ((RadioGroup)popup.v.findViewById(R.id.rginter2)).check(R.id.radiozone);
                ((LinearLayout) popup.v.findViewById(R.id.llinter)).setVisibility(View.VISIBLE);
                ((ImageView) popup.v.findViewById(R.id.interlien)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter0)).setVisibility(View.VISIBLE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter1)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter2)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter3)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter4)).setVisibility(View.GONE);
                if(((Action) object).text != null)
                    ((EditText) popup.v.findViewById(R.id.intertextparam)).setText(((Action) object).text);

                ((EditText) popup.v.findViewById(R.id.intertext0)).setText("");
                if(((Action) object).disp != null)
                {
                    if(((Action) object).disp.size()>0)
                    {   String sz = ((Action) object).disp.get(0).text0;
                        if(sz != null) ((EditText) popup.v.findViewById(R.id.intertext0)).setText(sz);
                    }
                }
                break;

            // Extern: only the parameter field.
            case Action.ACT_EXTERN:  ((RadioGroup)popup.v.findViewById(R.id.rginter1)).check(R.id.radioextern);
                ((LinearLayout) popup.v.findViewById(R.id.llinter)).setVisibility(View.VISIBLE);
                ((ImageView) popup.v.findViewById(R.id.interlien)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter0)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter1)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter2)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter3)).setVisibility(View.GONE);
                ((FrameLayout) popup.v.findViewById(R.id.flinter4)).setVisibility(View.GONE);
                ((EditText) popup.v.findViewById(R.id.intertext0)).setText("");
                if(((Action) object).text != null)
                    ((EditText) popup.v.findViewById(R.id.intertextparam)).setText(((Action) object).text);
                break;

        }

    }



    
    /**
     * Shows the panel for the current type. It hides all four panels, paints the four kind buttons
     * white with black icons, then highlights the current one in sky blue, replaces object with a
     * fresh instance when reset is true, fills the panel and attaches its listeners. reset is
     * false when step_manage opens an existing step and true when a kind button switches kind.
     */
    private void initbuttons(final Game g, boolean reset)
    {

        ((RelativeLayout) popup.v.findViewById(R.id.reldisplay)).setVisibility(View.GONE);
        ((RelativeLayout) popup.v.findViewById(R.id.relinter)).setVisibility(View.GONE);
        ((RelativeLayout) popup.v.findViewById(R.id.reltest)).setVisibility(View.GONE);
        ((RelativeLayout) popup.v.findViewById(R.id.relupdate)).setVisibility(View.GONE);

        ((Button) popup.v.findViewById(R.id.stepdisplay)).setBackgroundColor(Popup.activity.getResources().getColor(R.color.blanc));
        ((Button) popup.v.findViewById(R.id.stepinter)).setBackgroundColor(Popup.activity.getResources().getColor(R.color.blanc));
        ((Button) popup.v.findViewById(R.id.steptest)).setBackgroundColor(Popup.activity.getResources().getColor(R.color.blanc));
        ((Button) popup.v.findViewById(R.id.stepupdate)).setBackgroundColor(Popup.activity.getResources().getColor(R.color.blanc));

        ((Button) popup.v.findViewById(R.id.stepdisplay)).setCompoundDrawablesWithIntrinsicBounds(null, Misc.resize(R.drawable.ic_visibility, 32, Color.BLACK), null, null);
        ((Button) popup.v.findViewById(R.id.stepinter)).setCompoundDrawablesWithIntrinsicBounds(null, Misc.resize(R.drawable.ic_touch, 32, Color.BLACK), null, null);
        ((Button) popup.v.findViewById(R.id.steptest)).setCompoundDrawablesWithIntrinsicBounds(null, Misc.resize(R.drawable.ic_compare, 32, Color.BLACK), null, null);
        ((Button) popup.v.findViewById(R.id.stepupdate)).setCompoundDrawablesWithIntrinsicBounds(null, Misc.resize(R.drawable.ic_update, 32, Color.BLACK), null, null);


        switch(type)
        {
            case STEP_DISPLAY: ((RelativeLayout) popup.v.findViewById(R.id.reldisplay)).setVisibility(View.VISIBLE);
                ((Button) popup.v.findViewById(R.id.stepdisplay)).setBackgroundColor(Popup.activity.getResources().getColor(R.color.bleu_ciel));
                // On a kind switch the old object is discarded. On first opening, the existing
                // Display is edited in place.
                if(reset) object = new Display(g);
                ((RadioGroup) popup.v.findViewById(R.id.rg1)).clearCheck();
                ((RadioGroup) popup.v.findViewById(R.id.rg2)).clearCheck();
                // Both groups are cleared and redrawn before listener1 and listener2 are attached.
                // In a fresh popup, neither the clearing nor the check() calls inside
                // manage_radio_disp reset text0.
                manage_radio_disp();

                ((RadioGroup) popup.v.findViewById(R.id.rg1)).setOnCheckedChangeListener(listener1);
                ((RadioGroup) popup.v.findViewById(R.id.rg2)).setOnCheckedChangeListener(listener2);
                break;

            case STEP_ACTION: ((RelativeLayout) popup.v.findViewById(R.id.relinter)).setVisibility(View.VISIBLE);
                ((Button) popup.v.findViewById(R.id.stepinter)).setBackgroundColor(Popup.activity.getResources().getColor(R.color.bleu_ciel));
                // A new Action starts with the defaults of its constructor. manage_radio_act then
                // shows whichever kind that is.
                if(reset) object = new Action(g);

                manage_radio_act();
                ((RadioGroup) popup.v.findViewById(R.id.rginter1)).setOnCheckedChangeListener(listeneraction1);
                ((RadioGroup) popup.v.findViewById(R.id.rginter2)).setOnCheckedChangeListener(listeneraction2);
                ((ImageView) popup.v.findViewById(R.id.interlien)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chooser follows the action kind at click time: scan picks a .dat,
                        // and pano or puzzle pick an image. Both write the result into
                        // intertextparam, which the OK listener copies into act.text.
                        if(((Action) object).type == Action.ACT_SCAN) // scan : database
                        {
                            ChooseFile.init(".dat", "*.*", "Choisir une database", "Choisir un DAT");
                            ChooseFile.run(new Runnable() {
                                @Override
                                public void run() {
                                    String s = ChooseFile.getresult();
                                    ((EditText) popup.v.findViewById(R.id.intertextparam)).setText(s);
                                }
                            }, null, null);
                        }
                        else   // pano or puzzle
                        {
                            ChooseFile.init(".jpg;.png", "image/jpeg", "Choisir une image", "Choisir un JPG");
                            ChooseFile.run(new Runnable() {
                                @Override
                                public void run() {
                                    String s = ChooseFile.getresult();
                                    ((EditText) popup.v.findViewById(R.id.intertextparam)).setText(s);
                                }
                            }, null, null);
                        }
                    }
                });

                break;

            // The test panel is filled by Test.initbuttons, using its current branch and the
            // shared popup. fvarseq is hidden first.
            case STEP_TEST: ((FrameLayout) popup.v.findViewById(R.id.fvarseq)).setVisibility(View.GONE);
                            ((RelativeLayout) popup.v.findViewById(R.id.reltest)).setVisibility(View.VISIBLE);
                            ((Button) popup.v.findViewById(R.id.steptest)).setBackgroundColor(Popup.activity.getResources().getColor(R.color.bleu_ciel));
                            if(reset) object = new Test();
                            ((Test) object).initbuttons(g, ((Test) object).branch, popup, false);

                            break;


            case STEP_UPDATE: ((RelativeLayout) popup.v.findViewById(R.id.relupdate)).setVisibility(View.VISIBLE);
                ((Button) popup.v.findViewById(R.id.stepupdate)).setBackgroundColor(Popup.activity.getResources().getColor(R.color.bleu_ciel));

                if(reset) object = new Update();

                // Refreshes g.varlist, which serves as the item list of both variable spinners
                // below.
                g.init_varlist(true);

                // 1er spinner : requete
                Spinner spinner = (Spinner) popup.v.findViewById(R.id.spinnervar);
                ArrayAdapter<String> adapter_diff = new ArrayAdapter<String>(Game.activity, R.layout.spinner_list_item, g.varlist);
                adapter_diff.setDropDownViewResource(R.layout.spinner_item);  // liste deroulante
                spinner.setAdapter(adapter_diff);
                // The update name is split by the Var helpers into a variable name, which
                // positions the spinner, and an index, which goes into editindice1.
                // ArrayAdapter.getPosition returns -1 for a name not in varlist.
                String sz = ((Update) object).getname();
                String szvar = Var.givevarname(sz);
                spinner.setSelection(adapter_diff.getPosition(szvar));
                String szind = Var.givevarindice(sz);
                ((EditText) popup.v.findViewById(R.id.editindice1)).setText(szind);

                // 2eme spinner : cible

                if(((Update) object).isvalue())   // c'est une valeur
                {
                    ((CheckBox) popup.v.findViewById(R.id.chktestvar)).setChecked(false);

                    ((RelativeLayout) popup.v.findViewById(R.id.reltestvar)).setVisibility(View.GONE);
                    ((FrameLayout) popup.v.findViewById(R.id.fratestvar)).setVisibility(View.VISIBLE);

                    // Literal value: shown in the xtext WYSIWYG editor, whose etext the OK
                    // listener reads back.
                    String sztxt = ((Update) object).getvalue();
                    xtext.etext.setText(sztxt);
                    xtext.displayimage();

                }
                else   // c'est une var
                {
                    ((CheckBox) popup.v.findViewById(R.id.chktestvar)).setChecked(true);

                    ((RelativeLayout) popup.v.findViewById(R.id.reltestvar)).setVisibility(View.VISIBLE);
                    ((FrameLayout) popup.v.findViewById(R.id.fratestvar)).setVisibility(View.GONE);

                    // Variable target: a second spinner on the same varlist, positioned on the
                    // target name, with its index in editindice2.
                    Spinner sp2 = (Spinner) popup.v.findViewById(R.id.spinnertestvar2);
                    ArrayAdapter<String> adapter_diff2 = new ArrayAdapter<String>(Game.activity, R.layout.spinner_list_item, g.varlist);
                    adapter_diff2.setDropDownViewResource(R.layout.spinner_item);  // liste deroulante
                    sp2.setAdapter(adapter_diff2);
                    String szc = ((Update) object).getvalue();
                    String szvarc = Var.givevarname(szc);
                    sp2.setSelection(adapter_diff2.getPosition(szvarc));
                    String szindc = Var.givevarindice(szc);
                    ((EditText) popup.v.findViewById(R.id.editindice2)).setText(szindc);
                }

                // operation (type)
                int dt = ((Update) object).gettype();
                // Masking with 0xFF0 keeps the operation bits and drops the low nibble that marks
                // value versus variable. Any type whose operation bits match none of the five
                // arithmetic codes, for example 0, checks the plain update button.
                switch(dt&0xFF0)
                {
                    case Update.VAR_ADD: ((RadioGroup) popup.v.findViewById(R.id.radiogroupvar)).check(R.id.radioplus); break;
                    case Update.VAR_SUB: ((RadioGroup) popup.v.findViewById(R.id.radiogroupvar)).check(R.id.radiomoins); break;
                    case Update.VAR_MUL: ((RadioGroup) popup.v.findViewById(R.id.radiogroupvar)).check(R.id.radiomulti); break;
                    case Update.VAR_DIV: ((RadioGroup) popup.v.findViewById(R.id.radiogroupvar)).check(R.id.radiodiv); break;
                    case Update.VAR_MOD: ((RadioGroup) popup.v.findViewById(R.id.radiogroupvar)).check(R.id.radiomodulo); break;
                    default: ((RadioGroup) popup.v.findViewById(R.id.radiogroupvar)).check(R.id.radioupdate); break;
                }

                //--------  listener du switch variable/valeur
                ((CheckBox) popup.v.findViewById(R.id.chktestvar)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
                    {
                        // Unchecked means a literal value: the value editor is shown and emptied.
                        if(!checked)   // c'est une valeur
                        {
                            ((RelativeLayout) popup.v.findViewById(R.id.reltestvar)).setVisibility(View.GONE);
                            ((FrameLayout) popup.v.findViewById(R.id.fratestvar)).setVisibility(View.VISIBLE);
                            xtext.etext.setText("");
                        }
                        else   // variable
                        {
                            // Checked means a variable: varlist is refreshed, and the second
                            // spinner is rebuilt at position 0 with an empty index, discarding any
                            // earlier target.
                            g.init_varlist(true);
                            ((RelativeLayout) popup.v.findViewById(R.id.reltestvar)).setVisibility(View.VISIBLE);
                            ((FrameLayout) popup.v.findViewById(R.id.fratestvar)).setVisibility(View.GONE);

                            Spinner spinvar = (Spinner) popup.v.findViewById(R.id.spinnertestvar2);
                            ArrayAdapter<String> adapterdiff = new ArrayAdapter<String>(Game.activity, R.layout.spinner_list_item, g.varlist);
                            adapterdiff.setDropDownViewResource(R.layout.spinner_item);  // liste deroulante
                            spinvar.setAdapter(adapterdiff);
                            spinvar.setSelection(0);
                            ((EditText) popup.v.findViewById(R.id.editindice2)).setText("");
                        }
                    }
                });

                break;

        }


        //--------------  les listener pour les boutons selection

        Button b0 = ((Button) popup.v.findViewById(R.id.stepdisplay));
        // The current kind's button gets no listener, so pressing it does not rebuild and reset
        // the object. Each other button sets type and rebuilds with reset true, replacing object
        // with an empty one of the new kind.
        if(type == STEP_DISPLAY) b0.setOnClickListener(null);
        else b0.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v){ type = STEP_DISPLAY; initbuttons(g, true); } });

        Button b1 = ((Button) popup.v.findViewById(R.id.stepinter));
        if(type == STEP_ACTION) b1.setOnClickListener(null);
        else b1.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v){ type = STEP_ACTION; initbuttons(g, true); } });

        Button b2 = ((Button) popup.v.findViewById(R.id.steptest));
        if(type == STEP_TEST) b2.setOnClickListener(null);
        else b2.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v){ type = STEP_TEST; initbuttons(g, true); } });

        Button b3 = ((Button) popup.v.findViewById(R.id.stepupdate));
        if(type == STEP_UPDATE) b3.setOnClickListener(null);
        else b3.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v){ type = STEP_UPDATE; initbuttons(g, true); } });
    }




    //——————————————————————————————————————————————————————————————
    //——————————————     gestion edition de la step     —————————————
    //——————————————————————————————————————————————————————————————


    public void step_manage(final Game g, final ParamRunnable fok)
    {
        // While the static popup is set, a second call does nothing. Cancel and a successful OK
        // set it back to null.
        if(popup != null) return;
        popup = new Popup();
        // Loads the step_popup layout. popup.v is the root that every findViewById in this class
        // searches.
        popup.init(Popup.OTHER, null, false, R.layout.step_popup, 0,0);
        if(etiq != null) ((EditText) popup.v.findViewById(R.id.etiq)).setText(etiq);

        // on gere le sous parti WYSIWYG
        FrameLayout frtestvar = ((FrameLayout) popup.v.findViewById(R.id.fratestvar));
        // xtext must exist before initbuttons, whose update panel writes the current value into
        // xtext.etext.
        xtext = new XEditText(g);

        // The editor accepts text, picture and media content, combined as bit flags.
        xtext.create(InitVarSeq.IVS_TEXT | InitVarSeq.IVS_PICTURE | InitVarSeq.IVS_MEDIA);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params1.setMargins(1, 1, 1, 1);
        xtext.rlfull.setLayoutParams(params1);
        // The editor fills fratestvar, minus a 1-pixel margin on each side. The update panel shows
        // or hides it through that frame as the variable checkbox changes.
        frtestvar.addView(xtext.rlfull);

        // on affiche les boutons du step (ok, cancel et type)
        initbuttons(g, false);


        // bouton annuler, cela cloture la popup
        ((Button) popup.v.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View p1)
            {
                // Only closes. Changes already applied by the radio listeners and kind buttons,
                // such as a new type, a reset text0 or a fresh object, remain in the step.
                popup.close();
                popup = null;
            }
        });

        // bouton ok, cela cloture la popup après avoir enregistré les attributs dans le step
        ((Button) popup.v.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View p1)
            {
                // Validates and copies the popup fields into the step. A failed check shows an
                // alert and returns with the popup still open so it can be corrected. Only full
                // success closes the popup and runs fok.
                String sztag, szvar, s;
                int dt, resid;

                // le tag
                sztag = ((EditText) popup.v.findViewById(R.id.etiq)).getText().toString();
                // An empty field removes the label.
                if (sztag.isEmpty())
                {
                    etiq = null;
                }
                else   // tag à traiter
                {
                    // The label must pass Prog.nameok, whose rule the alert text states.
                    if(!Prog.nameok(sztag))  // on verifie sa validité
                    {
                        Alert.alertesimple("Attention", "Nom de branchement : utiliser seulement lettres, chiffres et _.\nPas de chiffre en premier.");
                        return;
                    }
                    // The comparison ignores case, so keeping the current label, even retyped in
                    // another case, skips the check. Any other label must not already exist in the
                    // sequence being edited.
                    if(!sztag.equalsIgnoreCase(etiq))   // si c'est le meme que precedent, on skip la verif
                    {
                        Sequence seq = g.getseqedited();
                        if (seq.existetiq(sztag))  // on verifie sa non existence prealable, sinon ce n'est pas unique
                        {
                            Alert.alertesimple("Attention", "Nom de branchement déjà utilisé.");
                            return;
                        }
                    }
                    // The label is stored before the kind-specific checks below. If one of them
                    // returns, the step keeps the new label while its object fields stay as they
                    // were.
                    etiq = sztag;  // si ok, on l'attribue definitivement à l'objet Step
                }


                switch(type)
                {
                    case STEP_DISPLAY:
                        Display disp = (Display) object;
                        // Both groups are read. At most one button is checked across them, since
                        // each listener clears the other group. With neither checked, the display
                        // stays as the listeners left it.
                        resid = ((RadioGroup) popup.v.findViewById(R.id.rg1)).getCheckedRadioButtonId();
                        if(resid == R.id.radiobackcol)
                        {
                            // Color and window keep text0 as set through the swatch; only the text
                            // kinds copy disptext0.
                            disp.type = Display.DISP_COLOR;
                        }
                        else if(resid == R.id.radiobackpict)
                        {
                            disp.type = Display.DISP_PICT;
                            disp.text0 = ((EditText) popup.v.findViewById(R.id.disptext0)).getText().toString();
                        }
                        else if(resid == R.id.radiotext)
                        {
                            disp.type = Display.DISP_TEXT;
                            disp.text0 = ((EditText) popup.v.findViewById(R.id.disptext0)).getText().toString();
                        }
                        else if(resid == R.id.radiowindow)
                        {
                            disp.type = Display.DISP_WIND;
                        }
                        else if(resid == R.id.radioclosewindow)
                        {
                            disp.type = Display.DISP_CLOSE;
                        }

                        // The media kinds of the second group copy disptext0 into text0, so a path
                        // typed or chosen there is saved here.
                        resid = ((RadioGroup) popup.v.findViewById(R.id.rg2)).getCheckedRadioButtonId();
                        if(resid == R.id.radiovideo)
                        {
                            disp.type = Display.DISP_VIDEO;
                            disp.text0 = ((EditText) popup.v.findViewById(R.id.disptext0)).getText().toString();
                        }
                        else if(resid == R.id.radiosound)
                        {
                            disp.type = Display.DISP_SOUND;
                            disp.text0 = ((EditText) popup.v.findViewById(R.id.disptext0)).getText().toString();
                        }
                        else if(resid == R.id.radiomap)
                        {
                            disp.type = Display.DISP_MAP;
                            disp.text0 = ((EditText) popup.v.findViewById(R.id.disptext0)).getText().toString();
                        }
                        else if(resid == R.id.radioweb)
                        {
                            disp.type = Display.DISP_WEB;
                            disp.text0 = ((EditText) popup.v.findViewById(R.id.disptext0)).getText().toString();
                        }
                        break;


                    case STEP_ACTION:
                        Action act = (Action) object;

                        switch(act.type)
                        {
                            // These kinds keep only the parameter field, with no answers in disp.
                            case Action.ACT_WAIT :   // wait
                            case Action.ACT_VIDEO :   // photo
                            case Action.ACT_PANO :   // pano
                            case Action.ACT_SCAN :   // scan
                            case Action.ACT_EXTERN :   // extern
                                act.text = ((EditText) popup.v.findViewById(R.id.intertextparam)).getText().toString();
                                break;

                            case Action.ACT_QCM :   // qcm
                                // The first answer is always stored, even when empty. Later fields
                                // are packed: each non-empty one fills the next slot after nq, and
                                // slots past nq are removed at the end. Existing Display objects
                                // are reused with only text0 replaced. For example, fields "A",
                                // "", "C", "", "E" give answers A, C and E with nq = 2.
                                act.text = ((EditText) popup.v.findViewById(R.id.intertextparam)).getText().toString();
                                if(act.disp == null) act.disp = new ArrayList <>();
                                s = ((EditText) popup.v.findViewById(R.id.intertext0)).getText().toString();
                                if(act.disp.size()>0) act.disp.get(0).text0 = s;
                                else  act.disp.add(new Display(g, s));
                                int nq = 0;   // index of the last answer kept
                                s = ((EditText) popup.v.findViewById(R.id.intertext1)).getText().toString();
                                if(!s.isEmpty())
                                {
                                    if(act.disp.size()>1) act.disp.get(1).text0 = s;
                                    else  act.disp.add(new Display(g, s));
                                    nq = 1;
                                }
                                s = ((EditText) popup.v.findViewById(R.id.intertext2)).getText().toString();
                                if(!s.isEmpty())
                                {
                                    nq++;
                                    if(act.disp.size()>nq) act.disp.get(nq).text0 = s;
                                    else  act.disp.add(new Display(g, s));
                                }
                                s = ((EditText) popup.v.findViewById(R.id.intertext3)).getText().toString();
                                if(!s.isEmpty())
                                {
                                    nq++;
                                    if(act.disp.size()>nq) act.disp.get(nq).text0 = s;
                                    else  act.disp.add(new Display(g, s));
                                }
                                s = ((EditText) popup.v.findViewById(R.id.intertext4)).getText().toString();
                                if(!s.isEmpty())
                                {
                                    nq++;
                                    if(act.disp.size()>nq) act.disp.get(nq).text0 = s;
                                    else  act.disp.add(new Display(g, s));
                                }
                                while(act.disp.size()>(nq+1)) act.disp.remove(nq+1);
                                break;

                            case Action.ACT_SAISIE :   // input
                                // Input keeps one prompt in disp[0], created if disp is empty.
                                act.text = ((EditText) popup.v.findViewById(R.id.intertextparam)).getText().toString();
                                if(act.disp == null) act.disp = new ArrayList <>();

                                s = ((EditText) popup.v.findViewById(R.id.intertext0)).getText().toString();
                                if(act.disp.size()>0) act.disp.get(0).text0 = s;
                                else  act.disp.add(new Display(g, s));
                                break;

                            case Action.ACT_PUZZLE :   // puzzle
                                act.text = ((EditText) popup.v.findViewById(R.id.intertextparam)).getText().toString();
                                if(act.disp == null) act.disp = new ArrayList <>();
                                // For a puzzle, disp[0] mirrors the image path in act.text and is
                                // forced to a background image. disp[1] holds the
                                // intertext0 field. This is why manage_radio_act reads disp.get(1)
                                // for a puzzle, not disp.get(0).
                                if(act.disp.size()>0) act.disp.get(0).text0 = act.text;
                                else  act.disp.add(new Display(g, act.text));
                                // Whatever type disp[0] had, it becomes a background picture of
                                // the chosen image.
                                act.disp.get(0).type = Display.DISP_PICT;


                                s = ((EditText) popup.v.findViewById(R.id.intertext0)).getText().toString();
                                // The second entry is created when disp has only the image entry.
                                if(act.disp.size()>1) act.disp.get(1).text0 = s;
                                else  act.disp.add(new Display(g, s));
                                break;

                            case Action.ACT_ZONE :   // zone
                                // Zone keeps one text in disp[0], created if disp is empty.
                                act.text = ((EditText) popup.v.findViewById(R.id.intertextparam)).getText().toString();
                                if(act.disp == null) act.disp = new ArrayList <>();

                                s = ((EditText) popup.v.findViewById(R.id.intertext0)).getText().toString();
                                if(act.disp.size()>0) act.disp.get(0).text0 = s;
                                else  act.disp.add(new Display(g, s));
                                break;

                        }
                        break;



                    case STEP_TEST:
                        Test te = (Test) object;
                        // checkbuttons returns null on error, keeping the popup open; an empty
                        // string, which clears the branch; or the branch to store.
                        String res = te.checkbuttons(g, popup, false);
                        if(res == null) return;                // cas d'erreur
                        else if(res.isEmpty()) te.branch = null;
                        else te.branch = res;

                        break;

                    case STEP_UPDATE: Update up = (Update) object;
                        Spinner spinner = (Spinner) popup.v.findViewById(R.id.spinnervar);
                        // ArrayAdapter uses the position as item id, so selecting the first entry
                        // of varlist counts as no selection and is refused.
                        if(spinner.getSelectedItemId() == 0L)
                        {
                            Alert.alertesimple("Attention", "Sélectionner une variable à tester.");
                            return;
                        }
                        sztag = spinner.getItemAtPosition(spinner.getSelectedItemPosition()).toString();

                        String szt = ((EditText) popup.v.findViewById(R.id.editindice1)).getText().toString();
                        szt = szt.replaceAll(" ", "");
                        // Spaces are stripped from the index, and a non-empty index is appended in
                        // brackets. For example, "score" with index " i + 1 " is stored as
                        // "score[i+1]".
                        if(!szt.isEmpty()) sztag+="["+szt+"]";

                        // dt stays 0 for the plain update button. The operation code is added to
                        // VAR_VALUE or VAR_VAR, and initbuttons later splits the sum with the
                        // 0xFF0 mask.
                        dt = 0;
                        resid = ((RadioGroup) popup.v.findViewById(R.id.radiogroupvar)).getCheckedRadioButtonId();
                        if(resid == R.id.radioplus) dt = Update.VAR_ADD;
                        else if(resid == R.id.radiomoins) dt = Update.VAR_SUB;
                        else if(resid == R.id.radiomulti) dt = Update.VAR_MUL;
                        else if(resid == R.id.radiodiv) dt = Update.VAR_DIV;
                        else if(resid == R.id.radiomodulo) dt = Update.VAR_MOD;

                        // The name is set before the value check below. If the target variable is
                        // missing, the return leaves the new name already in the Update.
                        up.setname(sztag);

                        if(!((CheckBox) popup.v.findViewById(R.id.chktestvar)).isChecked())  // on compare a une valeur !
                        {
                            // The literal is taken from the WYSIWYG editor rather than a plain
                            // field.
                            up.setvalue(xtext.etext.getText().toString());
                            up.settype(Update.VAR_VALUE + dt);
                        }
                        else
                        {
                            spinner = (Spinner) popup.v.findViewById(R.id.spinnertestvar2);
                            // The target spinner has the same rule: its first entry counts as
                            // nothing selected.
                            if(spinner.getSelectedItemId() == 0L)
                            {
                                Alert.alertesimple("Attention", "Sélectionner une variable à comparer.");
                                return;
                            }

                            szvar = spinner.getItemAtPosition(spinner.getSelectedItemPosition()).toString();
                            String szt2 = ((EditText) popup.v.findViewById(R.id.editindice2)).getText().toString();
                            szt2 = szt2.replaceAll(" ", "");
                            // The target index gets the same space stripping and brackets as the
                            // updated variable's index.
                            if(!szt2.isEmpty()) szvar+="["+szt2+"]";
                            up.setvalue(szvar);
                            up.settype(Update.VAR_VAR+dt);
                        }
                        break;
                }


                // tout s'est bien passé, on ferme la popup
                popup.close();
                // popup is cleared before fok runs, so fok can open another step editor without
                // hitting the early return at the top.
                popup = null;
                if(fok != null) fok.run();
            }
        });

        // Shows the popup; all further work happens in the listeners set up above.
        popup.execute();  
    }


   //----------------   step execution  ------------------------------

    // Warning ! this run does not test if the step must be run or not, it runs it
    public void run(Game g)
    {
        // A null object does nothing. Otherwise the object of the current kind runs against the
        // given game, not the stored one.
        if(object == null) return;
        switch(type)
        {
            case Step.STEP_DISPLAY:  ((Display) object).run(g); break;
            case Step.STEP_ACTION:   ((Action) object).run(g); break;
            case Step.STEP_TEST:     ((Test) object).run(g); break;
            case Step.STEP_UPDATE:   ((Update) object).run(g); break;
        }
    }

    
    
    
    // -------------  UTILITIES  ----------------------
    // -----------------------------------------------  
    
    public void var_rename(String oldname, String newname)
    {   if(object == null) return;
        // Forwards the rename to whichever object the step holds. A null object or a type outside
        // the four codes does nothing.
        switch(type)
        {
            case Step.STEP_DISPLAY:  ((Display) object).var_rename(oldname,newname); break;
            case Step.STEP_ACTION:   ((Action) object).var_rename(oldname,newname); break;
            case Step.STEP_TEST:     ((Test) object).var_rename(oldname,newname); break;
            case Step.STEP_UPDATE:   ((Update) object).var_rename(oldname,newname); break;
        }
    }

    
    public void test_rename(String seqn, String newseqn)  // the sequence name has been modified
    {   if(object == null) return;
        // Only a test step's object receives the sequence rename; the other kinds are left
        // unchanged.
        if(type == Step.STEP_TEST)   ((Test) object).test_rename(seqn,newseqn);
    }  


}
