/*
 * Represents one display step of a game scene (a background colour, picture, text, video, child
 * window, map move, sound or web page), saved as JSON and turned into Android views on demand.
 * run() plays the step during a game: it builds the view through one of the display* helpers, adds
 * it to the current run frame and then calls goon to move on. wysiwyg() builds the same views for
 * the editor and registers them instead of advancing. Positions come from gamerect in game units,
 * which placeview converts to screen pixels, and several helpers store a default rectangle when
 * none exists. Text can embed #variable# references that a per-display handler refreshes each
 * second, and pictures can carry animation scripts driven by one static handler shared by every
 * Display.
 */
package com.brirolio.gamelib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.brirolio.maplib.Carte;
import com.brirolio.maplib.Waypoint;
import com.brirolio.misclib.GifImageView;
import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.MiscRect;
import com.brirolio.misclib.MiscView;
import com.brirolio.misclib.PDF;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.Photo;
import com.brirolio.misclib.ScreenAppear;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Display {
    /**
     * Extra multiplier used with GameRect.ratio to turn a GameText font size into the pixel size
     * passed to setTextSize; fontsize 15 at ratio 1.5 gives 15 × 1.5 × 2 = 45 px.
     */
    static final float FONTRATIO = 2.0f;

    /**
     * Type codes stored under the "Type" key of the JSON form and switched on by run, wysiwyg,
     * toString and hasthumb, so renumbering them changes how saved displays are read back.
     */
    static final int DISP_COLOR = 0;
    static final int DISP_PICT = 1;
    static final int DISP_TEXT = 2;
    static final int DISP_VIDEO = 3;
    static final int DISP_WIND = 4;
    static final int DISP_CLOSE = 5;
    static final int DISP_MAP = 6;
    static final int DISP_SOUND = 7;
    static final int DISP_WEB = 8;

    /**
     * Owning game, used for variable values, zones and image-name substitution; every constructor
     * sets it through init.
     */
    private Game game;
    public int type;
    /**
     * Payload whose meaning depends on type: a colour string for DISP_COLOR and DISP_WIND, a file
     * or page name for pictures, video, sound and web, text with #variable# references for
     * DISP_TEXT, and a position spec for DISP_MAP.
     */
    public String text0;
    /**
     * Placement in game units. When it is null, the helper that builds the view computes a default
     * and stores it here, so that default stays with this object afterwards.
     */
    public GameRect gamerect;
    public GameText gametext;
    /**
     * Bit field for pictures: bit 0 selects CENTER_CROP over FIT_CENTER, and the bits from 8
     * upward are subtracted from 255 to give the image alpha.
     */
    public int coul;
    /**
     * Last view built by this display. redisplay rewrites its text, so for DISP_TEXT it must be
     * the TextView itself even when that view sits inside a ScrollView.
     */
    public View memoview;
    /**
     * Animation record that becomes the view tag of an animated picture and travels in animhandler
     * messages.
     */
    public AnimHolder memoanim;

    /**
     * Per-display handler that drives the one-second text refresh; evaltext0 replaces it whenever
     * it finds a timer variable.
     */
    private Handler customhandler;
    /**
     * Static, so one handler runs the animation loops of all displays; messages are told apart by
     * their what code, which is the numeric picture key.
     */
    private static Handler animhandler;

    /**
     * Web view built by displaywv and loaded later by waitserver once the local server address is
     * known; stringurl holds the HTML it loads at that point.
     */
    private WebView wv;
    private WebView serverwv;
    private String stringurl;
    private Handler serverhandler;

    /**
     * Defaults shared by all constructors: an opaque black colour step with no rectangle and no
     * text style.
     */
    private void init(Game _game) {
        game = _game;
        type = DISP_COLOR;
        text0="#FF000000";
        coul = 0;
        gamerect = null;
        gametext = null;
    }

    public Display(Game _game) {
        init(_game);
    }

    /**
     * Builds a DISP_TEXT display whose text0 is the given string.
     */
    public Display(Game _game, String image) {
        init(_game);
        type = DISP_TEXT;
        text0 = image;
    }

    /**
     * Fields are read in order and a JSONException stops the read. A missing Type therefore leaves
     * the colour defaults, and a missing Coul skips Text0. Rect, Text and Text0 are optional.
     */
    public Display(Game _game, JSONObject json) {
        init(_game);
        if (json == null) return;
        try {
            type = json.getInt("Type");
            if (json.has("Rect"))
                gamerect = new GameRect(json.getJSONObject("Rect"));
            if (json.has("Text"))
                gametext = new GameText(json.getJSONObject("Text"));
            coul = json.getInt("Coul");
            if (json.has("Text0"))
                text0 = json.getString("Text0");
        } catch (JSONException ex) {
        }
    }

    /**
     * Writes the same keys the JSON constructor reads and omits a null rectangle, style or text0,
     * so an object survives a round trip through createjson and that constructor.
     */
    public JSONObject createjson() {
        JSONObject json = new JSONObject();
        try {
            json.put("Type", type);
            if (gamerect != null) json.put("Rect", gamerect.createjson());
            if (gametext != null) json.put("Text", gametext.createjson());
            json.put("Coul", coul);
            if (text0 != null) json.put("Text0", text0);
        } catch (JSONException ex) {
        }
        return json;
    }

    @Override
    public String toString() {
        // Short label per type for lists; an unknown type yields an empty string.
        String ret="";
        switch (type) {
            case DISP_COLOR:
                ret += "backcolor";
                break;
            case DISP_TEXT:
                ret += "texte";
                break;
            case DISP_PICT:
                ret += "picture";
                break;
            case DISP_VIDEO:
                ret += "video";
                break;
            case DISP_WIND:
                ret += "window";
                break;
            case DISP_CLOSE:
                ret += "closewindow";
                break;
            case DISP_MAP:
                ret += "map";
                break;
            case DISP_SOUND:
                ret += "sound";
                break;
            case DISP_WEB:
                ret += "webview";
                break;
        }
        return ret;
    }

    /**
     * Returns the colour string or image name that can stand for this display in a thumbnail, and
     * null for every other type.
     */
    public String hasthumb() {
        switch (type) {
            case DISP_COLOR:
            case DISP_PICT:
                return text0;
        }
        return null;
    }

    public void placeview(View v) {
        // Without a rectangle the view fills its frame, until one is known (a video's, once prepared).
        if (gamerect==null) return;
        // GameRect.adapt converts each game-unit value (left, top, width l() and height h()) into
        // screen pixels before MiscView positions the view.
        MiscRect miscrect = new MiscRect(GameRect.adapt(gamerect.left),GameRect.adapt(gamerect.top),GameRect.adapt(gamerect.l()),GameRect.adapt(gamerect.h()));
        MiscView.placeview(v, miscrect);
    }

    /**
     * Builds four side-by-side letter wheels, each starting on a random letter and playing a click
     * sound on every change; the frame takes the style's background colour when a style exists.
     */
    public FrameLayout displaynb() {
        FrameLayout frameLayout = new FrameLayout(Game.activity);
        if (gametext!=null) frameLayout.setBackgroundColor(gametext.backcolor);
        placeview(frameLayout);
        Random rand = new Random();
        for (int i=0; i<4; i++) {
            NumberPicker picker = new NumberPicker(Game.activity);
            picker.setMinValue(0);
            picker.setMaxValue(25);
            String[] lettres = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
            picker.setDisplayedValues(lettres);
            picker.setWrapSelectorWheel(true);
            // nextInt(26) yields 0 to 25, which matches the picker range and the 26 labels.
            picker.setValue(rand.nextInt(26));
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    Misc.lanceson("clic.mp3", true);
                }
            });
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Each wheel is a quarter of the rectangle wide and shifted right by i quarters. For a
            // width of 400 the quarter is 100, so the left margins are 0, 100, 200 and 300 before
            // adapt. Without a rectangle the wheels keep wrap-content size and stack at the left
            // edge.
            if (gamerect != null) {
                lp.width = GameRect.adapt(gamerect.l() / 4);
                lp.height = GameRect.adapt(gamerect.h());
                lp.setMargins(GameRect.adapt(gamerect.l() / 4) * i,0,0,0);
            }
            picker.setLayoutParams(lp);
            frameLayout.addView(picker);
        }
        return frameLayout;
    }

    /**
     * Builds a single-line input whose hint is text0. It is styled like displaytv and placed near
     * the bottom of the current frame when no rectangle is stored.
     */
    public EditText displayet() {
        EditText ett_run;
        ett_run = MiscView.initet(null);
        ett_run.setHint(text0);
        ett_run.setText("");
        ett_run.setSingleLine();
        ett_run.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);//return key indication
        ett_run.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);//return key indication
        // Pans the window instead of resizing it when the keyboard opens, so a field near the
        // bottom stays visible.
        Game.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Default style: transparent background, light grey text and a size from
        // Misc.givesize(15). It is stored back on this object.
        if (gametext==null) {
            gametext = new GameText();
            gametext.backcolor=0;
            gametext.color=0xFFf0f0f0;
            gametext.fontsize=Misc.givesize(15);
        }
        ett_run.setTextSize(TypedValue.COMPLEX_UNIT_PX, gametext.fontsize * GameRect.ratio * FONTRATIO);
        ett_run.setTextColor(gametext.color);
        ett_run.setHintTextColor(gametext.color);
        // A custom font file is applied only when it exists; otherwise the platform font stays.
        if (!gametext.getfontname().isEmpty()) {
            File file=Misc.givefile(gametext.getfontname());
            if (file.exists()) {
                Typeface fontface=Typeface.createFromFile(file);
                ett_run.setTypeface(fontface);
            }
        }
        if (gametext.isfontbold()&&gametext.isfontitalic()) ett_run.setTypeface(null, Typeface.BOLD_ITALIC);
        else if (gametext.isfontbold()) ett_run.setTypeface(null, Typeface.BOLD);
        else if (gametext.isfontitalic()) ett_run.setTypeface(null, Typeface.ITALIC);
        if (gametext.isfontunder())
            ett_run.setPaintFlags(ett_run.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Button style centres the text and keeps the field's own background; any other style
        // paints the style's background colour.
        if (gametext.isfontbutton())
            ett_run.setGravity(Gravity.CENTER);
        else
            ett_run.setBackgroundColor(gametext.backcolor);
        if (gametext.isfontcenter())
            ett_run.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        // Default rectangle: givesize(50) in from the left, givesize(100) short of the right edge,
        // and from givesize(100) to givesize(50) above the bottom, each normed into game units.
        if (gamerect == null) {
            gamerect = new GameRect();
            gamerect.left = GameRect.norme(Misc.givesize(50));
            gamerect.right = Game.givecurrentflrun().grect.l() - GameRect.norme(Misc.givesize(100))-1;
            gamerect.top = Game.givecurrentflrun().grect.h()-GameRect.norme(Misc.givesize(100));
            gamerect.bottom = Game.givecurrentflrun().grect.h()-GameRect.norme(Misc.givesize(50))-1;
        }
        // Padding of ten units scaled by GameRect.ratio, doubled, then divided by density; at
        // ratio 1.5 and density 3 that is 1.5 × 10 × 2 / 3 = 10 px.
        int margin = (int)(GameRect.ratio * 10 * 2.0 / Misc.getdensity());
        ett_run.setPadding(margin, margin, margin, margin);

        placeview(ett_run);
        return ett_run;
    }

    // retour 0 si pas de reaffichage sinon temps en ms pour ré-affiche
    int executeanim(AnimHolder animholder) {
        // Returning 0 once the game stops ends the animhandler loop for this animation.
        if (!Game.isrunning()) return 0;

        ImageView iv = null;

        // Finds the animated view in the current frame by matching the tag string of its
        // AnimHolder; if that view is gone, the loop ends.
        GameFL gfl = Game.givecurrentflrun();
        for (int i=0; i<gfl.fl.getChildCount(); i++) {
            if (gfl.fl.getChildAt(i).getTag()!=null) {
                if (((AnimHolder)gfl.fl.getChildAt(i).getTag()).tag.compareTo(animholder.tag)==0) {
                    iv = (ImageView)gfl.fl.getChildAt(i);
                    break;
                }
            }
        }
        if (iv==null) return 0;

        // The script is a comma list of tokens whose first letter picks the action. X and Y move
        // the view by an adapted delta on each tick, R gives the frame-file prefix, C the
        // two-character frame codes, E the final frame, L a limit and T the delay in ms (100 by
        // default). Every token must be non-empty and numeric tokens must parse, because charAt
        // and parseInt throw otherwise.
        String[] tabs=animholder.anim.split(Pattern.quote(","));
        int count=100;
        String rsc=null;
        String frames=null;
        String endframe=null;
        int limit=0;
        for (int i=0; i<tabs.length; i++) {
            switch (tabs[i].charAt(0)) {
                case 'X': {
                    int delta=Integer.parseInt(tabs[i].substring(1));
                    iv.setX(iv.getX()+GameRect.adapt(delta));
                    break;
                }
                case 'Y': {
                    int delta=Integer.parseInt(tabs[i].substring(1));
                    iv.setY(iv.getY()+GameRect.adapt(delta));
                    break;
                }
                case 'R':
                    rsc=tabs[i].substring(1);
                    break;
                case 'C':
                    frames=tabs[i].substring(1);
                    break;
                case 'E':
                    endframe=tabs[i].substring(1);
                    break;
                case 'L':
                    limit = Integer.parseInt(tabs[i].substring(1));
                    break;
                case 'T':
                    count=Integer.parseInt(tabs[i].substring(1));
                    break;
            }
        }
        if (rsc!=null&&frames!=null) {
            // Frames cycle by tick count. With C "010203" there are three frames, so at count 4
            // the index is 4 % 3 = 1 and the file is the R prefix followed by "02" and ".png".
            int i=animholder.count % (frames.length()/2);
            Bitmap bmp = Misc.loadbitmap(Game.gpx.GPXfindfile(rsc + frames.substring(i * 2, i * 2 + 2) + ".png"));
            if (bmp != null) iv.setImageBitmap(bmp);
        }
        animholder.count++;
        // With frames, L counts full cycles: L2 over three frames ends once count reaches 6.
        // Without frames it counts single ticks. L0 or a missing L never ends the loop by itself.
        // At the end the E frame, if given, is shown and 0 stops the loop.
        if (limit!=0&&(frames!=null||animholder.count>=limit)&&(frames==null||animholder.count>=limit*frames.length()/2)) {
            if (endframe!=null) {
                Bitmap bmp = Misc.loadbitmap(Game.gpx.GPXfindfile(endframe + ".png"));
                if (bmp != null) iv.setImageBitmap(bmp);
            }
            return 0;
        }
        return count;
    }

    /**
     * Refreshes the text view every second while the game runs. Removing pending callbacks first
     * keeps only one refresh queued, and once the game stops nothing is reposted.
     */
    private Runnable redisplay= new Runnable() {
        @Override
        public void run() {
            customhandler.removeCallbacks(redisplay);
            if (Game.isrunning()) {
                if (memoview!=null) ((TextView)memoview).setText(evaltext0(false));
                customhandler.postDelayed(redisplay, 1000);
            }
        }
    };

    /**
     * Builds the text to show from text0: it strips a leading #{n}# zone prefix and replaces each
     * #name# with the game's display value. With newtimer true it also drops the current refresh
     * handler and starts a new one if any referenced variable is a timer.
     */
    private String evaltext0(boolean newtimer) {
        String ret;

        ret=text0;
        if (Game.isrunning()) {
            if (newtimer)
                customhandler = null;

            // The zone prefix only decides placement (see displaytv) and is not shown; "#{2}#Hi"
            // becomes "Hi".
            if (ret.startsWith("#{")) {
                int end = ret.indexOf("}#");
                if (end > 0) ret = ret.substring(end + 2);
            }

            String varname="";
            // Each pass replaces the first #name# pair with its value and then rescans from the
            // start; "Score: #pts# pts" with pts 12 gives "Score: 12 pts". A # at the very end, or
            // one with no closing partner, is left as text.
            int pos = ret.indexOf('#');
            boolean modif = false;
            while (pos>=0) {
                if (pos+1 >= ret.length()) break;
                int fpos = ret.indexOf('#',pos+1);
                if (fpos < 0) break;
                varname = ret.substring(pos+1, fpos);
                if (newtimer) {
                    if (game.isvartimer(varname)) {
                        // modif can only be set while customhandler is null, which newtimer
                        // ensured above, so a call creates at most one new handler.
                        if (customhandler == null) modif = true;
                    }
                }
                String val = game.givedisplayvarvalue(varname);
                if (fpos+1 >= ret.length()) ret=ret.substring(0,pos)+val;
                else ret=ret.substring(0,pos)+val+ret.substring(fpos+1);
                pos = ret.indexOf('#');
            }
            if (modif) {
                customhandler = new Handler();
                customhandler.postDelayed(redisplay, 1000);
            }
        }
        // Carriage returns become line feeds so that text stored with \r breaks lines in the
        // TextView.
        return ret.replaceAll("\r","\n");
    }

    /**
     * Empty scroll container positioned by gamerect; the caller adds the content.
     */
    private ScrollView displaysv() {
        ScrollView scrollView = new ScrollView(Game.activity);
        placeview(scrollView);
        return scrollView;
    }

    private HorizontalScrollView displayhsv() {
        HorizontalScrollView scrollView = new HorizontalScrollView(Game.activity);
        placeview(scrollView);
        return scrollView;
    }

    /**
     * Builds the text view for DISP_TEXT. topmargin, in givesize units, sets how far above the
     * bottom an unplaced text sits. recenter lets text taller than its rectangle be wrapped in a
     * ScrollView. Returns null when a zone prefix names no existing zone.
     */
    public View displaytv(int topmargin, boolean recenter) {
        TextView tv;

        // A #{n}# prefix copies the rectangle of zone n, counted from 1, so "#{2}#" uses index 1
        // of givezones. A non-numeric n parses as 0 and also maps to the first zone.
        if (text0.startsWith("#{")) {
            int end = text0.indexOf("}#");
            if (end>0) {
                String sz=text0.substring(2,end);
                int zone=0;
                try{
                    zone=Integer.parseInt(sz);
                } catch (NumberFormatException e){
                }
                if (zone>0) zone--;
                List<Display> arraydis = game.givezones();
                if (arraydis!=null && zone>=0 && arraydis.size()>zone) {
                    // A zone only overrides an existing rectangle; with none stored, the text is
                    // not shown.
                    if (gamerect == null) return null;
                    gamerect.left = arraydis.get(zone).gamerect.left;
                    gamerect.right = arraydis.get(zone).gamerect.right;
                    gamerect.top = arraydis.get(zone).gamerect.top;
                    gamerect.bottom = arraydis.get(zone).gamerect.bottom;
                } else
                    return null;
            }
        }

        tv = MiscView.inittv(null);

        tv.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        // true starts the one-second refresh when the text names a timer variable.
        tv.setText(evaltext0(true));

        if (gametext==null) {
            gametext = new GameText();
            gametext.backcolor=0;
            gametext.color=0xFFf0f0f0;
            gametext.fontsize=Misc.givesize(15);
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, gametext.fontsize * GameRect.ratio * FONTRATIO);
        tv.setTextColor(gametext.color);
        if (!gametext.getfontname().isEmpty()) {
            File file=Misc.givefile(gametext.getfontname());
            if (file.exists()) {
                Typeface fontface=Typeface.createFromFile(file);
                tv.setTypeface(fontface);
            } else if (gametext.getfontname().startsWith("Montserrat")) {
                // Without a font file, names starting with that family prefix load a bundled
                // asset; substring(11) drops the prefix and the separator after it.
                String asset="fonts/Montserrat-"+gametext.getfontname().substring(11);
                Typeface fontface=Typeface.createFromAsset(Misc.activity.getAssets(), asset);
                tv.setTypeface(fontface);
            }
        }
        if (gametext.isfontbold()&&gametext.isfontitalic()) tv.setTypeface(null, Typeface.BOLD_ITALIC);
        else if (gametext.isfontbold()) tv.setTypeface(null, Typeface.BOLD);
        else if (gametext.isfontitalic()) tv.setTypeface(null, Typeface.ITALIC);
        if (gametext.isfontunder())
            tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Button style centres the text both horizontally and vertically on its background.
        if (gametext.isfontbutton()) {
            tv.setBackgroundColor(gametext.backcolor);
            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            tv.setGravity(Gravity.CENTER);
        } else {
            tv.setBackgroundColor(gametext.backcolor);
        }
        if (gametext.isfontcenter())
            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        // Padding is a fixed 10 px on each side, unlike the scaled padding in displayet.
        tv.setPadding(10, 10, 10, 10);

        // With no rectangle, the text is measured at most the frame width minus givesize(100) wide
        // with unbounded height, and the rectangle is fitted to that height so its bottom sits
        // givesize(topmargin) above the frame's bottom. With topmargin 100 and a measured height
        // of 60 px, top is h minus norme(60 + givesize(100)).
        if (gamerect==null) {
            gamerect = new GameRect();
            int mwidth=GameRect.adapt(Game.givecurrentflrun().grect.l())- Misc.givesize(100);
            int mheight=View.MeasureSpec.UNSPECIFIED;
            tv.measure(View.MeasureSpec.makeMeasureSpec(mwidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, mheight));
            gamerect.left = GameRect.norme(Misc.givesize(50));
            gamerect.right = Game.givecurrentflrun().grect.l() - GameRect.norme(Misc.givesize(100))-1;
            gamerect.top = Game.givecurrentflrun().grect.h()-GameRect.norme(tv.getMeasuredHeight()+Misc.givesize(topmargin));
            gamerect.bottom = Game.givecurrentflrun().grect.h()-GameRect.norme(Misc.givesize(topmargin))-1;

        } else if (recenter) {
            // With a stored rectangle and recenter set, text measured at the rectangle's width
            // that is taller than the rectangle goes into a ScrollView sized by gamerect. The
            // scroll view is returned, while memoview still points at the inner TextView so
            // refreshes reach it.
            int mwidth=GameRect.adapt(gamerect.l());
            int mheight=View.MeasureSpec.UNSPECIFIED;
            tv.measure(View.MeasureSpec.makeMeasureSpec(mwidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0,mheight));
            if (tv.getMeasuredHeight() > GameRect.adapt(gamerect.h())) {
                ScrollView scrollView = displaysv();
                tv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                tv.setMovementMethod(new ScrollingMovementMethod());
                scrollView.addView(tv);
                memoview=tv;
                return scrollView;
            }
        }
        placeview(tv);
        memoview=tv;
        return tv;
    }

    /**
     * Animated GIF picture: the file is resolved among the game's GPX files and playback starts at
     * once.
     */
    private GifImageView displaygif(String filename) {
        GifImageView gifpane;
        gifpane=new GifImageView(Game.activity);
        placeview(gifpane);
        memoview=gifpane;
        gifpane.setFile(Game.gpx.GPXfindfile(filename));
        gifpane.play();
        return gifpane;
    }

    /**
     * Builds a picture view from text0 after the game's imgtext0 substitution. A "{|SCROLL|}"
     * prefix gives a horizontally scrolling image. A "{|key|option|...|}" prefix names the picture
     * by key and can rotate or animate a picture already on screen under that key. Returns null
     * when only an existing picture was changed or when no image name follows the prefix.
     */
    public View displayiv() {
        String imgname,imgname2;
        ImageView iv_run;
        String angle=null;
        String key=null;

        imgname=text0;
        imgname2=game.imgtext0(imgname);
        if (imgname2.startsWith("{|")) {
            if (imgname2.startsWith("{|SCROLL|}")) {
                // 10 is the length of the "{|SCROLL|}" prefix being dropped.
                imgname2 = imgname2.substring(10);
                HorizontalScrollView horizontalScrollView = displayhsv();
                iv_run = new ImageView(Game.activity);
                if ((coul & 1) == 0)
                    iv_run.setScaleType(ImageView.ScaleType.FIT_CENTER);
                else
                    iv_run.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Bitmap bmp = Misc.loadbitmap(Game.gpx.GPXfindfile(imgname2));
                if (bmp != null) iv_run.setImageBitmap(bmp);
                // Alpha is 255 minus the bits of coul above bit 7; coul 0x4001 gives 255 − 64 =
                // 191 together with CENTER_CROP.
                iv_run.setImageAlpha(255 - (coul >> 8));
                iv_run.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                horizontalScrollView.addView(iv_run);
                memoview = iv_run;
                return horizontalScrollView;
            }
            // Without a closing "|}" the prefix is malformed and nothing is shown.
            int endtag = imgname2.indexOf("|}");
            if (endtag<0) return null;
            // The first field is the key and later fields are options; the image name follows the
            // prefix and may be empty.
            String[] tabs=imgname2.substring(2, endtag).split(Pattern.quote("|"));
            imgname2 = imgname2.substring(endtag+2);
            if (tabs.length>0) {
                key=tabs[0];

                // Looks for a picture already shown under this key, matching on its AnimHolder
                // tag.
                GameFL gfl = Game.givecurrentflrun();
                ImageView iv = null;
                for (int i=0; i<gfl.fl.getChildCount(); i++) {
                    if (gfl.fl.getChildAt(i).getTag()!=null) {
                        if (((AnimHolder)gfl.fl.getChildAt(i).getTag()).tag.compareTo(key)==0) {
                            iv = (ImageView)gfl.fl.getChildAt(i);
                            break;
                        }
                    }
                }

                for (int i=1; i<tabs.length; i++) {
                    // R sets the rotation angle. If the keyed picture exists and no image name
                    // follows, that picture is turned by the angle from its current rotation and
                    // nothing new is built.
                    if (tabs[i].startsWith("R")) {
                        angle=tabs[i].substring(1);
                        if (iv!=null&&imgname2.isEmpty()) {
                            iv.animate().rotationBy(Float.valueOf(angle));
                            return null;
                        }
                    } else if (tabs[i].startsWith("Tx")) {
                        if (iv!=null) iv.setX(iv.getX()+40);
                    } else if (tabs[i].startsWith("Ty")) {
                    } else if (tabs[i].startsWith("C")) {
                        if (iv!=null) {
                            Bitmap bmp = Misc.loadbitmap(Game.gpx.GPXfindfile("rouge-02.png"));
                            if (bmp != null) iv.setImageBitmap(bmp);
                        }
                    } else if (tabs[i].startsWith("A")) {
                        // A sets the animation script for this key. The holder becomes the tag of
                        // the existing picture only while the game runs, which is how executeanim
                        // finds it.
                        memoanim = new AnimHolder();
                        memoanim.anim=tabs[i].substring(1);
                        memoanim.tag=tabs[0];
                        if (iv!=null&&Game.isrunning())
                            iv.setTag(memoanim);

                        // Created on first use. Each message runs one tick and, while executeanim
                        // returns a delay, a copy of the message is posted after that delay.
                        if (animhandler==null) {
                            animhandler = new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    int nexttime = executeanim((AnimHolder) msg.obj);
                                    if (nexttime>0) {
                                        Message msg2 = new Message();
                                        msg2.obj = msg.obj;
                                        msg2.what = msg.what;
                                        animhandler.sendMessageDelayed(msg2, nexttime);
                                    }
                                }
                            };
                        }
                        Message msg = new Message();
                        msg.obj = memoanim;
                        // The key must be numeric because it becomes the message code. Removing
                        // pending messages with that code first keeps one loop per key, so running
                        // the step again restarts the animation instead of doubling it.
                        msg.what=Integer.parseInt(tabs[0]);
                        animhandler.removeMessages(msg.what);
                        animhandler.sendMessage(msg);
                    }
                }
            }
            if (imgname2.isEmpty()) return null;
        }

        // A new picture is tagged with its key only while the game runs, so later steps can find
        // it; in the editor it stays untagged.
        iv_run = MiscView.initiv(null, null);
        if (key!=null&&Game.isrunning()) {
            memoanim = new AnimHolder();
            memoanim.tag = key;
            iv_run.setTag(memoanim);
        }

        // Here the angle must parse as an integer, while the rotate-existing path above accepts a
        // decimal.
        if (key!=null&&angle!=null) iv_run.setRotation(Integer.valueOf(angle));

        if ((coul&1)==0)
            iv_run.setScaleType(ImageView.ScaleType.FIT_CENTER);
        else
            iv_run.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap bmp=Misc.loadbitmap(Game.gpx.GPXfindfile(imgname2));
        if (bmp!=null) iv_run.setImageBitmap(bmp);

        // With no rectangle, the picture uses the bitmap's own size from the top-left corner,
        // passed through GameRect.scale, or the whole current frame if the image fails to load.
        if (gamerect==null) {
            gamerect = new GameRect();
            gamerect.left=0;
            gamerect.top=0;
            if (bmp!=null) {
                gamerect.right = bmp.getWidth() - 1;
                gamerect.bottom = bmp.getHeight() - 1;
                gamerect.scale(1, 1, Game.givecurrentflrun());
            } else {
                gamerect.right = Game.givecurrentflrun().grect.l() - 1;
                gamerect.bottom = Game.givecurrentflrun().grect.h() - 1;
            }
        }

        iv_run.setImageAlpha(255-(coul>>8));
 
        placeview(iv_run);
        memoview=iv_run;
        return iv_run;
    }

    /**
     * Builds a video view that plays the named game file or, when no such file is found, a stream
     * addressed by the name. A progress bar shows until the player is prepared.
     */
    public VideoView displayvv() {
        VideoView vv_run;

        vv_run = new VideoView(Game.activity);
        vv_run.setMediaController(null);
        // Cleared so that a continuation left from an earlier video does not run when this one
        // ends; completion only advances if something sets aftervideo afterwards.
        Game.aftervideo=null;

        vv_run.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (Game.aftervideo!=null) Game.aftervideo.gotonext();
            }
        });
        vv_run.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                MiscView.hideprogressbar((FrameLayout)Game.runview.getParent());
                int videoWidth = mediaPlayer.getVideoWidth();
                int videoHeight = mediaPlayer.getVideoHeight();

                // The video's size is known only at this point, so a rectangle-less video is
                // fitted to its native size and placed again.
                if (gamerect==null) {
                    gamerect = new GameRect();
                    gamerect.left=0;
                    gamerect.top=0;
                    gamerect.right = videoWidth - 1;
                    gamerect.bottom = videoHeight - 1;
                    gamerect.scale(1, 1, Game.givecurrentflrun());
                    placeview(vv_run);
                }
            }
        });
        String imgname2=game.imgtext0(text0);
        File file=Game.gpx.GPXfindfile(imgname2);
        Uri uri;
        if (file!=null) {
            // A local file is played from its path; otherwise the name is appended to a fixed
            // remote base address.
            uri=Uri.parse(file.toString());
        }
        else {
            uri = Uri.parse("https://videos.example/video/" + imgname2);
        }
        vv_run.setVideoURI(uri);
        placeview(vv_run);
        vv_run.start();
        // The progress bar is added to runview's parent frame, and onPrepared removes it from
        // there.
        MiscView.showprogressbar((FrameLayout)Game.runview.getParent());

        return vv_run;
    }

    /**
     * Intercepts links with the rspro: scheme so page content can ask the app for actions; all
     * other URLs load normally in the web view.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("rspro:")) {
                String urltest=url.substring(6);
                // rspro:photo#ID takes a photo saved as photoID.jpg, then sends the file as Base64
                // text in a POST to the local quiz server on port 8080, with the name as a query
                // parameter; the HTTP callback frees the command when it receives one.
                if (urltest.startsWith("photo#")) {
                    final String name = "photo" + urltest.substring(6) + ".jpg";

                    Activity act = Game.activity;
                    ImageView refimage = new ImageView(act);
                    refimage.setImageDrawable(Game.activity.getResources().getDrawable(R.drawable.btn_run));
                    refimage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    Photo.takepicture(Game.activity, GameRect.adapt(1000), GameRect.adapt(750), refimage, null, null, null, Game.fl_run.fl, name, new ParamRunnable(null) {
                        @Override
                        public void run() {
                            byte[] contenu = Misc.lirefichierbinaire(Misc.givefile(name));
                            String result=android.util.Base64.encodeToString(contenu, android.util.Base64.NO_WRAP);
                            HTTPManager.newcommand(false, "http://"+Game.localserverquizz+":8080/save?name="+name, "#temp.txt", "POST", result, false, 0, new ParamRunnable(null) {
                                @Override
                                public void run() {
                                    HTTPCommand cmd = (HTTPCommand) param;
                                    if (param!=null)
                                        cmd.set_free();
                                }
                            });
                        }
                    });
                }
                // Any rspro: URL counts as handled, so unknown actions are dropped instead of
                // loaded.
                return true;
            }
            return false;
        }
    }

    /**
     * Polls for the local quiz server once a second. It switches to the UI thread before touching
     * the web view, and while the address is still unknown it restarts device discovery on the
     * Wi-Fi address and reposts itself.
     */
    private Runnable waitserver = new Runnable() {
        @Override
        public void run() {
            Game.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removing pending callbacks first ensures only one poll is ever queued.
                    serverhandler.removeCallbacks(waitserver);
                    if (Game.localserverquizz == null) {
                        Log.e("test","not connected");
                        Game.getConnectedDevices(Misc.getwifiaddress());
                        serverhandler.postDelayed(waitserver, 1000);
                    } else {
                        Log.e("test","connected");
                        // A page built before the server was found names a null host.
                        wv.loadDataWithBaseURL("http://" + Game.localserverquizz + ":3000", stringurl.replace("http://null:3000", "http://" + Game.localserverquizz + ":3000"), "text/html", "utf-8", null);
                    }
                }
            });
        }
    };

    /**
     * Builds a web display. A local .pdf name is shown in an ImageView through PDF instead. A name
     * starting with LOCAL waits for the local quiz server. Anything else is loaded as a URL, with
     * local names first resolved to file URLs.
     */
    public View displaywv() {
        String imgname2;
        imgname2=game.imgtext0(text0);
        if (!imgname2.startsWith("http")&&imgname2.endsWith(".pdf")) {
            ImageView iv_run = MiscView.initiv(null, null);
            placeview(iv_run);
            memoview=iv_run;
            PDF.init(iv_run, imgname2, true);
            return iv_run;
        }
        wv = new WebView(Game.activity);
        // The default rectangle is the middle three fifths of the current frame; for a 1000 × 750
        // frame it spans 200 to 799 across and 150 to 599 down.
        if (gamerect==null) {
            gamerect = new GameRect();
            gamerect.left=Game.givecurrentflrun().grect.l()/5;
            gamerect.top=Game.givecurrentflrun().grect.h()/5;
            gamerect.right = Game.givecurrentflrun().grect.l()*4/5-1;
            gamerect.bottom = Game.givecurrentflrun().grect.h()*4/5-1;
        }
        // Links from the page go through MyWebViewClient; the settings below enable scripts and
        // DOM storage, disable caching, and turn off scroll bars and over-scroll.
        wv.setWebViewClient(new MyWebViewClient());
        wv.setClickable(true);
        wv.setWebChromeClient(new WebChromeClient());
        WebSettings webSetting;
        webSetting = wv.getSettings();
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setUseWideViewPort(false);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setAllowFileAccessFromFileURLs(false);
        webSetting.setAllowUniversalAccessFromFileURLs(false);
        webSetting.setSupportMultipleWindows(true);
        webSetting.setAllowContentAccess(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setBlockNetworkLoads(false);
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSetting.setSaveFormData(true);
        webSetting.setSupportZoom(true);
        wv.setVerticalScrollBarEnabled(false);
        wv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        wv.setScrollContainer(false);

        if (imgname2.startsWith("LOCAL")) {
            if (imgname2.startsWith("LOCAL#")) {
                // LOCAL#WRITE builds a page that stores the game.qcm variable in a param cookie
                // and then moves to the server on port 3000; JSONObject.quote escapes both values
                // as JavaScript string literals.
                String[] tabs = imgname2.substring(6).split("#");

                for (int i=0; i < tabs.length; i++) {
                    if (tabs[i].startsWith("WRITE")) {
                        String varvalue = game.givevarvalue("game.qcm");
                        String quizzloc = "http://" + Game.localserverquizz + ":3000";
                        stringurl = "<script language='JavaScript' type='text/JavaScript'>document.cookie=" + JSONObject.quote("param=" + varvalue) + ";window.location.replace(" + JSONObject.quote(quizzloc) + ");</script>";
                    }
                }
            } else {
                // Plain LOCAL only redirects to the server on port 3000.
                String quizzloc="http://"+Game.localserverquizz+":3000";
                stringurl="<script language='JavaScript' type='text/JavaScript'>window.location.replace('"+quizzloc+"');</script>";
            }
            // The HTML is not loaded here; waitserver loads it on a later poll, once
            // Game.localserverquizz is set.
            serverwv=wv;
            serverhandler=new Handler();
            serverhandler.postDelayed(waitserver, 1000);

            // Discovery starts immediately instead of waiting for the first poll.
            if (Game.localserverquizz==null) {
                Game.getConnectedDevices(Misc.getwifiaddress());
            }


        } else {
            // Names without http are looked up among the game files and turned into file URLs; if
            // no file is found or the URL is malformed, the name is loaded unchanged.
            if (!imgname2.startsWith("http")) {
                File file = Game.gpx.GPXfindfile(imgname2);
                try {
                    if (file!=null) imgname2 = file.toURI().toURL().toString();
                } catch (MalformedURLException e) {
                }
            }
            wv.loadUrl(imgname2);
        }
        placeview(wv);

        return wv;
    }

    /**
     * Builds a child window filled with the colour in text0, over the middle three fifths of the
     * frame by default as in displaywv. text0 must be a colour string that Color.parseColor
     * accepts, otherwise it throws.
     */
    private FrameLayout displayfl() {
        FrameLayout fl=new FrameLayout(Game.activity);
        fl.setBackgroundColor(Color.parseColor(text0));

        if (gamerect ==null) {
            gamerect = new GameRect();
            gamerect.left=Game.givecurrentflrun().grect.l()/5;
            gamerect.top=Game.givecurrentflrun().grect.h()/5;
            gamerect.right = Game.givecurrentflrun().grect.l()*4/5-1;
            gamerect.bottom = Game.givecurrentflrun().grect.h()*4/5-1;
        }
        placeview(fl);

        return fl;
    }

    /**
     * Plays this step during a game. goon runs after the switch, so it also runs when a case
     * leaves early through break.
     */
    public void run(Game _game) {
        switch (type) {
            case DISP_COLOR:
                // A colour step clears and rebuilds the run frame unless both the old and new
                // colours are 0 (fully transparent). It fades out the previous content only when
                // there was some and the new colour is not 0, and it sends "clean" to
                // Game.launch360 when that is set.
                if (Game.fl_run.getcolor() != 0 || Color.parseColor(text0) != 0) {
                    if (Game.fl_run.fl.getChildCount() > 0 && Color.parseColor(text0) != 0) {
                        ScreenAppear.initprevious(Game.fl_run.fl);
                        Game.fadeinout = true;
                    }
                    Game.fl_run.freeimage();
                    _game.initflrun();
                    if (Game.launch360 != null) {
                        Game.launch360.setparam("clean");
                        Game.launch360.run();
                    }
                }
                // A colour of 0 also asks endedAR and, on true, resets the map's game trace.
                if (Color.parseColor(text0)==0) {
                    // endedAR
                    if (_game.endedAR()) {
                        Carte.resetgametrace();
                    }
                }
                Game.fl_run.setcolor(Color.parseColor(text0));
                break;
            case DISP_PICT:
                // "#$#path" saves a JPEG snapshot of the current frame at quality 80 to path
                // instead of showing a picture; any failure is ignored.
                if (text0.startsWith("#$#")) {
                    try {
                        View mcurrentView = Game.givecurrentflrun().fl;
                        mcurrentView.setDrawingCacheEnabled(true);
                        Bitmap b = Bitmap.createBitmap(mcurrentView.getDrawingCache());
                        mcurrentView.setDrawingCacheEnabled(false);
                        ByteArrayOutputStream blob = new ByteArrayOutputStream();
                        b.compress(Bitmap.CompressFormat.JPEG, 80, blob);
                        byte[] bytes = blob.toByteArray();
                        Misc.ecrirefichierbinaire(text0.substring(3), bytes);
                    } catch (Throwable e) {
                    }
                    break;
                }
                // GIF names get an animated view; every other picture goes through displayiv.
                if (_game.imgtext0(text0).endsWith(".gif")) {
                    GifImageView gifpane = displaygif(_game.imgtext0(text0));
                    if (gifpane!=null) Game.givecurrentflrun().addview(gifpane);
                    break;
                }
                View iv_run=displayiv();
                Game.givecurrentflrun().addview(iv_run);
                break;
            case DISP_TEXT:
                // Unplaced text sits 100 givesize units above the bottom and may scroll when too
                // tall; a null view means its zone was missing.
                View runtv=displaytv(100, true);
                if (runtv!=null)
                    Game.givecurrentflrun().fl.addView(runtv);
                break;
            case DISP_VIDEO:
                // start is called again once the view is attached.
                VideoView vv_run=displayvv();
                Game.givecurrentflrun().fl.addView(vv_run);
                vv_run.start();
                break;
            case DISP_WIND:
                FrameLayout fl=displayfl();
                // The window consumes every touch so views beneath it cannot be tapped while it is
                // open. It is then pushed as the new current run frame with its own colour, and
                // DISP_CLOSE pops it.
                fl.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });
                Game.fl_run.fl.addView(fl);
                Game.addflrun(fl, gamerect);
                Game.givecurrentflrun().setcolor(Color.parseColor(text0));
                break;
            case DISP_CLOSE:
                Game.removeflrun();
                break;
            case DISP_MAP:
                // text0 is an optional "{mode,...}" prefix followed by "poi#zoom#x#y"; with any
                // other field count the map is left alone after the trace reset.
                Carte.resetgametrace();

                if (text0!=null&&!text0.isEmpty()) {
                    String text = text0;
                    if (text.startsWith("{")) {
                        int pos=text.indexOf("}");
                        text=text.substring(pos+1);
                        Carte.setspecialmode(text0.substring(1, pos).split(","));
                    }
                    String[] settings = text.split("#");
                    if (settings.length != 4) break;
                    // An unknown POI falls back to the one Game.getpoi(-1) names; if that also
                    // fails, the camera does not move.
                    Waypoint waypoint = Game.gpx.findpoi(settings[0]);
                    if (waypoint == null) waypoint = Game.gpx.findpoi(Game.getpoi(-1));
                    if (waypoint == null) break;
                    int zoom = -1;
                    if (settings.length >= 2) {
                        try {
                            zoom = Integer.valueOf(settings[1]);
                        } catch (NumberFormatException ignored) {
                            break;
                        }
                    }
                    int posx = 500;
                    if (settings.length >= 3) {
                        try {
                            posx = Integer.valueOf(settings[2]);
                        } catch (NumberFormatException ignored) {
                            break;
                        }
                    }
                    int posy = 500 * 3 / 4;
                    if (settings.length >= 4) {
                        try {
                            posy = Integer.valueOf(settings[3]);
                        } catch (NumberFormatException ignored) {
                            break;
                        }
                    }
                    // After zooming, two screen points 100 game units apart in each direction give
                    // degrees per 100 units at this zoom. The target is shifted so the waypoint
                    // appears at (x, y) relative to the reference point (500, 375): x 500 and y
                    // 375 centre the camera on it, while x 400 moves the camera one 100-unit step
                    // east so the waypoint shows 100 units left of that point.
                    float zoomlevel = zoom;
                    Carte.gmap.moveCamera(CameraUpdateFactory.zoomTo(zoomlevel));
                    Projection projection = Carte.gmap.getProjection();
                    LatLng northleft = projection.fromScreenLocation(new Point(GameRect.adapt(500), GameRect.adapt(500 * 3 / 4)));
                    LatLng southright = projection.fromScreenLocation(new Point(GameRect.adapt(400), GameRect.adapt(500 * 3 / 4 - 100)));
                    double deltalat = (northleft.latitude - southright.latitude) * (500 * 3 / 4 - posy) / 100.0;
                    double deltalon = (northleft.longitude - southright.longitude) * (500 - posx) / 100.0;
                    Carte.gotopoint(deltalat + waypoint.latitude, waypoint.longitude + deltalon, zoomlevel, 1000, 1);
                }
                break;
            case DISP_SOUND:
                Misc.lanceson(text0,false);
                break;
            case DISP_WEB:
                View wv=displaywv();
                Game.givecurrentflrun().fl.addView(wv);
                break;
        }
        _game.goon(null);
    }

    /**
     * Editor counterpart of run. It builds the same views without side effects such as sounds, map
     * moves or frame clears, registers this display with addmemodisp, lets the game set up
     * editing, and does not call goon. Types other than picture, text, video, window and web do
     * nothing here.
     */
    public void wysiwyg() {
        switch (type) {
            case DISP_PICT:
                View refview=displayiv();
                if (refview!=null) {
                    Game.givecurrentflrun().fl.addView(refview);
                    memoview=refview;
                    Game.addmemodisp(this);
                }
                game.managewysiwyg();
                break;
            case DISP_TEXT:
                // false keeps a stored rectangle as it is, even when the text is taller, so the
                // editor shows the real placement.
                refview=displaytv(100, false);
                if (refview!=null) {
                    Game.givecurrentflrun().fl.addView(refview);
                    memoview=refview;
                    Game.addmemodisp(this);
                }
                game.managewysiwyg();
                break;
            case DISP_VIDEO:
                VideoView vv_run=displayvv();
                Game.givecurrentflrun().fl.addView(vv_run);
                memoview=vv_run;
                Game.addmemodisp(this);
                game.managewysiwyg();
                vv_run.start();
                break;
            case DISP_WIND:
                // Unlike in run, the window does not swallow touches here, so views beneath it
                // stay reachable in the editor.
                FrameLayout fl=displayfl();
                Game.givecurrentflrun().fl.addView(fl);
                Game.addflrun(fl, gamerect);
                memoview=fl;
                Game.addmemodisp(this);
                game.managewysiwyg();
                break;
            case DISP_WEB:
                refview=displaywv();
                Game.givecurrentflrun().fl.addView(refview);
                memoview=refview;
                Game.addmemodisp(this);
                game.managewysiwyg();
                break;
        }
    }

    /**
     * Resets picture flags to FIT_CENTER and full opacity, then reshapes gamerect to the image's
     * aspect by stretching one side. For an 800 × 400 image in a 400 × 400 rectangle the ratios
     * are 2 and 1, so the width is scaled by 2. A stored rectangle is required; an image that
     * fails to load leaves it unchanged.
     */
    public void putinitscale(Game _game) {
        // adapt scaling
        coul = 0;
        Bitmap bmp=Misc.loadbitmap(Game.gpx.GPXfindfile(text0));
        if (bmp==null) return;

        // adapt rect
        float ratiowidth = (float)bmp.getWidth()/gamerect.l();
        float ratioheight = (float)bmp.getHeight()/gamerect.h();

        if (ratiowidth > ratioheight) {
            gamerect.scale(ratiowidth/ratioheight,1,Game.givecurrentflrun());
        } else {
            gamerect.scale(1,ratioheight/ratiowidth,Game.givecurrentflrun());
        }
    }

    /**
     * Renames a #variable# reference inside text. Both names go into a regular expression and a
     * replacement string, so regex characters in them are read as such. Renaming a to c turns "#a#
     * and #ab#" into "#c# and #ab#".
     */
    public static String var_rename_string(String refstring, String ancien, String nouveau) {
        if (refstring==null) return null;
        return refstring.replaceAll("#"+ancien+"#","#"+nouveau+"#");
    }

    /**
     * Only text displays hold variable references, so every other type is left unchanged.
     */
    public void var_rename(String ancien, String nouveau) {
        switch (type) {
            case DISP_TEXT:
                text0=var_rename_string(text0,ancien,nouveau);
                break;
        }
    }
}
