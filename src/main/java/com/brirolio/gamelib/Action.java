/*
 * Holds one step of a game script and plays it on screen. Each step has a type code, an optional
 * text parameter and a list of Display items, and it is read from and written back to JSON.
 * run(game) stores the game's current task, then builds views or starts a device feature for the
 * type. Most paths resume the script by calling game.goon with that stored task, either at once or
 * later from a click, drag, touch, timer or HTTP callback posted to the UI thread. wysiwyg places
 * the displays for the layout editor, and var_rename rewrites variable names in displays and text.
 * The puzzle state is held in static fields, so all instances share it.
 */
package com.brirolio.gamelib;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Base64;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.MiscRect;
import com.brirolio.misclib.MiscView;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.Photo;
import com.brirolio.misclib.ScreenAppear;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Action {
    /**
     * Type codes stored under the JSON key "Type". toString, run, wysiwyg and var_rename all
     * switch on them.
     */
    static final int ACT_WAIT=0;
    static final int ACT_QCM=1;
    static final int ACT_SAISIE=2;
    static final int ACT_VIDEO=3;
    static final int ACT_PANO=4;
    static final int ACT_PUZZLE=5;
    static final int ACT_SCAN=6;
    static final int ACT_ZONE=7;
    static final int ACT_EXTERN=8;

    /**
     * One of the ACT_ codes. A value outside them only logs in run and adds nothing to the screen.
     */
    public  int				    type;
    /**
     * Parameter whose meaning depends on type: seconds or #-tags for a wait, flags for text input,
     * keywords for the video type, a database name for a scan, or a command prefix for the
     * external type.
     */
    public  String  			text;
    /**
     * Index 0 is shown as the question or image. Later items are answers, zones or, for the
     * puzzle, the grid size.
     */
    public  List<Display>       disp;

    /**
     * Set by passalasuite and cleared by gotonext, so the first click or timer that fires advances
     * and any later one does nothing.
     */
    private boolean				attente;
    private Game				game;
    /**
     * Task captured at the start of run. Listeners that fire later pass it back to game.goon.
     */
    private Task                memotask;
    /**
     * Overlay added by passalasuite and removed again in gotonext.
     */
    private View                waitview;
    /**
     * Confirm icon shown next to the text field, removed in answerinput.
     */
    private ImageView           validview;
    /**
     * Transparent full-screen view placed behind the choices. removeallzone removes it and sets it
     * back to null.
     */
    private TextView			fullzone;

    /**
     * Shared by both constructors, so an action with no JSON is a wait step with no text and no
     * displays.
     */
    private void init(Game g)
    {
        game=g;
        type=ACT_WAIT;
        text=null;
        disp=null;
        fullzone=null;
    }

    public Action(Game g)
    {
        init(g);
    }

    /**
     * Reads "Type", then the optional "Text" and "Disp". A JSONException is swallowed, so fields
     * read before the error keep their values. A missing "Type" throws first and leaves the
     * default wait action.
     */
    public  Action(Game g,JSONObject json_obj)
    {
        init(g);
        // A null object yields the same defaults as the one-argument constructor.
        if (json_obj==null) return;
        try {
            type = json_obj.getInt("Type");
            if (json_obj.has("Text"))
                text = json_obj.getString("Text");
            if (json_obj.has("Disp")) {
                JSONArray jr = json_obj.getJSONArray("Disp");
                disp = new ArrayList<Display>();
                for (int i = 0; i < jr.length(); i++)
                    disp.add(new Display(game,jr.getJSONObject(i)));
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Mirror of the JSON constructor. Null text or displays are left out, so a read-then-write
     * round trip keeps the same keys.
     */
    public JSONObject createjson()
    {
        JSONObject json_obj=new JSONObject();
        try {
            json_obj.put("Type",type);
            if (text!=null)
                json_obj.put("Text",text);
            if (disp!=null){
                JSONArray ja=new JSONArray();
                for (int i=0;i<disp.size();i++)
                    ja.put(i,disp.get(i).createjson());
                json_obj.put("Disp",ja);
            }
        } catch (JSONException e) {
        }
        return(json_obj);
    }

    /**
     * One-line summary of the step. Choice-like types join the text with " >> ", the others with "
     * : ". The input type also appends its first display's text0.
     */
    @Override
    public String toString()
    {
        String s="";
        switch(type)
        {
            case ACT_WAIT:
                s+="wait";
                if (text!=null) s+=" : "+text;
                break;
            case ACT_QCM:
                s+="qcm";
                if (text!=null) s+=" >> "+text;
                break;
            case ACT_SAISIE:
                s+="saisie";
                if (text!=null) s+=" >> "+text;
                if (disp!=null && disp.size()>0) s+=" >> "+disp.get(0).text0;
                break;
            case ACT_VIDEO:
                s+="video";
                if (text!=null) s+=" : "+text;
                break;
            case ACT_PANO:
                s+="pano";
                if (text!=null) s+=" : "+text;
                break;
            case ACT_PUZZLE:
                s+="puzzle";
                if (text!=null) s+=" : "+text;
                break;
            case ACT_SCAN:
                s+="scan";
                if (text!=null) s+=" : "+text;
                break;
            case ACT_ZONE:
                s+="qcmzone";
                if (text!=null) s+=" >> "+text;
                break;
            case ACT_EXTERN:
                s+="extern";
                if (text!=null) s+=" : "+text;
                break;
        }
        return(s);
    }

    /**
     * Returns the text for the puzzle, panorama and video types only; every other type gives null.
     */
    public  String hasthumb()
    {
        if (type==Action.ACT_PUZZLE || type==Action.ACT_PANO || type==Action.ACT_VIDEO)
            return(text);
        return(null);
    }

    /**
     * The attente check keeps a click and a timer for the same wait from both resuming the task.
     * The overlay comes off the current run layout before the script continues.
     */
    public void gotonext()
    {
        if (!attente) return;
        attente=false;
        Game.givecurrentflrun().fl.removeView(waitview);
        game.goon(memotask);
    }

    /**
     * Tag flags taken from the action text apply to the typed answer: #U upper-cases it, #L
     * lower-cases it and #B removes spaces. They run in that order, so #L wins over #U. The field
     * and its confirm button leave the screen, and the system UI is set back to fullscreen.
     */
    private void answerinput(EditText et)
    {
        // The keyboard is closed through the field's window token before the field is removed,
        // while it is still attached.
        InputMethodManager imm = (InputMethodManager)Game.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        // run stores the action text in the tag. A null tag applies no flag.
        String s=(String) et.getTag();
        String ss=et.getText().toString();
        if (s!=null) {
            if (s.contains("#U"))
                ss = ss.toUpperCase();
            if (s.contains("#L"))
                ss = ss.toLowerCase();
            if (s.contains("#B"))
                ss = ss.replace(" ", "");
        }
        // The answer is stored through Game.setsaisie before goon, so the next task can read it.
        Game.setsaisie(ss);
        Game.givecurrentflrun().fl.removeView(et);
        Game.givecurrentflrun().fl.removeView(validview);
        Game.activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
        game.goon(memotask);
    }

    //---------------------------------------------------------
    // RUNNABLE
    //---------------------------------------------------------

    private Runnable stepcounter=new Runnable(){
        @Override
        public void run() {
            // Callback handed to Game.checkpedo as checkpedoback. It starts the step counter, then
            // resumes the stored task.
            Misc.startpedo();
            game.goon(memotask);
        }
    };

    /**
     * Records audio into the file named by the current saisie value. run calls it directly, or
     * stores it as the camera-check callback.
     */
    private Runnable recordaudio=new Runnable(){
        @Override
        public void run() {
            Misc.recordfile(Game.getsaisie());
            game.goon(memotask);
        }
    };

    /**
     * With text "video" it records a movie, otherwise it takes a photo. Both use the game's
     * normalized size converted by GameRect.adapt and resume the task in the completion callback.
     */
    private Runnable takephoto=new Runnable(){
        @Override
        public void run(){
            ImageView snapshot=new ImageView(Game.activity); snapshot.setScaleType(ImageView.ScaleType.FIT_CENTER);
            String file=Game.getsaisie();

            if (text!=null && text.equalsIgnoreCase("video")) {
                snapshot.setImageDrawable(Game.activity.getResources().getDrawable(R.drawable.btn_video));
                ImageView run=new ImageView(Game.activity); run.setScaleType(ImageView.ScaleType.FIT_CENTER); run.setImageDrawable(Game.activity.getResources().getDrawable(R.drawable.btn_run));
                // An empty saisie value means no file name was given, so the movie goes to
                // "#movie.mp4".
                if (file.isEmpty()) file="#movie.mp4";
                Photo.takemovie(Game.activity, GameRect.adapt(game.getnormwidth()), GameRect.adapt(game.getnormheight()), snapshot, run, Game.fl_run.fl, file, new ParamRunnable(null) {
                    @Override
                    public void run() {
                        game.goon(memotask);
                    }
                });
            }
            else {
                snapshot.setImageDrawable(Game.activity.getResources().getDrawable(R.drawable.btn_snapshot));
                ImageView screen=new ImageView(Game.activity); screen.setScaleType(ImageView.ScaleType.FIT_CENTER); screen.setImageDrawable(Game.activity.getResources().getDrawable(R.drawable.btn_screen));
                ImageView check=new ImageView(Game.activity); check.setScaleType(ImageView.ScaleType.FIT_CENTER); check.setImageDrawable(Game.activity.getResources().getDrawable(R.drawable.btn_cheked));
                ImageView cross=new ImageView(Game.activity); cross.setScaleType(ImageView.ScaleType.FIT_CENTER); cross.setImageDrawable(Game.activity.getResources().getDrawable(R.drawable.btn_delete));
                // Same default rule as for the movie, with "#photo.jpg".
                if (file.isEmpty()) file="#photo.jpg";
                Photo.takepicture(Game.activity, GameRect.adapt(game.getnormwidth()), GameRect.adapt(game.getnormheight()), snapshot, screen, check, cross, Game.fl_run.fl, file, new ParamRunnable(null) {
                    @Override
                    public void run() {
                        game.goon(memotask);
                    }
                });
            }
        }
    };

    /**
     * Resolves the database name with changevar. The part before the first '#' plus ".xml" must
     * exist as a file. If it does not, and the file exists under pref.filesdir, the whole name is
     * prefixed with that directory. Example: "city#1" checks "city.xml", and if only
     * "dir/city.xml" exists, the database becomes "dir/city#1".
     */
    private Runnable govuforia=new Runnable(){
        @Override
        public void run() {
            //cherche la base dans le filesdir si elle n'est pas trouvee directement
            String database=changevar(text);
            String ss[]=database.split("#");
            String xml=ss[0]+".xml";
            if (!Misc.givefile(xml).exists())
                if (Game.gpx.pref.filesdir!=null)
                    if (Misc.givefile(Game.gpx.pref.filesdir+"/"+xml).exists())
                        database=Game.gpx.pref.filesdir+"/"+database;

            // The intent asks for the full screen, from the origin to Misc.width by Misc.height,
            // and Game.launchvuforia starts it.
            Game.intentvuforia=new Intent();
            Game.currentgame=game;
            Game.intentvuforia.putExtra("database",database);
            Game.intentvuforia.putExtra("x", 0);
            Game.intentvuforia.putExtra("y", 0);
            Game.intentvuforia.putExtra("l", Misc.width);
            Game.intentvuforia.putExtra("h", Misc.height);
            Game.launchvuforia.run();
        }
    };

    //---------------------------------------------------------
    // GAME
    //---------------------------------------------------------

    private void passalasuite(boolean icon, int nbsec, final Game ga)
    {
        // icon=true shows a small run icon near the bottom-right corner; false covers the whole
        // game area. For nbsec >= 0 the overlay is clickable; nbsec > 0 also advances after nbsec
        // seconds, and 0 waits for a click only. Negative nbsec gives no click listener and
        // advances after -nbsec seconds, e.g. -5 after 5000 ms.
        if (icon) {
            FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Misc.givesize(50), Misc.givesize(50));
            ImageView iv=new ImageView(Game.activity);
            iv.setImageDrawable(Game.activity.getResources().getDrawable(R.drawable.btn_run));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The 50-unit icon is offset 60 units from the right and bottom edges of the run area,
            // which leaves a 10-unit margin.
            lp.setMargins(GameRect.adapt(Game.givecurrentflrun().grect.l()) - Misc.givesize(60), GameRect.adapt(Game.givecurrentflrun().grect.h())-Misc.givesize(60), 0, 0);
            iv.setLayoutParams(lp);
            waitview=iv;
        }
        else {
            FrameLayout fl=new FrameLayout(Game.activity);
            FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.width=GameRect.adapt(ga.getnormwidth());
            lp.height=GameRect.adapt(ga.getnormheight());
            lp.setMargins(0, 0, 0, 0);
            fl.setLayoutParams(lp);
            waitview=fl;
        }
        // The overlay is added before the listeners and attente, so it is already on screen when
        // gotonext removes it.
        Game.givecurrentflrun().fl.addView(waitview);
        if (nbsec>=0)
            waitview.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {gotonext();}
            });

        // Set before any timer is posted, so gotonext accepts the first trigger.
        attente=true;
        if (nbsec>0)
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {gotonext();}
            }, nbsec*1000);
        if (nbsec<0)
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {gotonext();}
            }, -nbsec*1000);
    }

    /**
     * Tile currently being dragged. It is static and therefore shared by all puzzle instances.
     */
    private static View memoview;
    /**
     * index[k] is the grid cell where tile k is drawn. The puzzle is solved when index[k]==k for
     * every k.
     */
    private static int[] index;							//indice pour le melange initial
    private static int lpuzzle;							//taille reelle d'une piece
    private static int hpuzzle;							//en pixels
    private static int PUZZLEWIDTH;						//Nombre de pieces en largeur
    private static int PUZZLEHEIGHT;					//Nombre de pieces en hauteur
    private static ImageView ivp[];
    /**
     * ss of the form "WxH", e.g. "3x2", sets 3 columns and 2 rows; null or no 'x' after the first
     * character keeps 4x2. The image named by xd.text0 is scaled to the display rectangle,
     * shuffled and cut into tiles. A long press drags a tile, and dropping it on another tile
     * swaps their cells. When every tile is home, the task resumes.
     */
    private void puzzle(final Game game, final Display xd, String ss)
    {
        PUZZLEHEIGHT = 2;
        PUZZLEWIDTH = 4;
        if (ss != null) {
            int i0=ss.indexOf('x');
            if (i0>0) {
                // Integer.valueOf throws NumberFormatException when either side is not a number,
                // and nothing here catches it.
                PUZZLEWIDTH = Integer.valueOf(ss.substring(0, i0));
                PUZZLEHEIGHT = Integer.valueOf(ss.substring(i0+1));
            }
        }
        Bitmap bm=Misc.loadbitmap(Game.gpx.GPXfindfile(game.imgtext0(xd.text0)));
        // If the image cannot be loaded, the step is skipped by resuming at once.
        if (bm==null) {game.goon(memotask); return;}
        // Scaling to the display rectangle makes the tile size follow the display size on screen.
        bm = Bitmap.createScaledBitmap(bm, GameRect.adapt(xd.gamerect.l()), GameRect.adapt(xd.gamerect.h()), false);
        if (bm==null) {game.goon(memotask); return;}
        int lb=bm.getWidth();
        int hb=bm.getHeight();

        ivp=new ImageView[PUZZLEHEIGHT * PUZZLEWIDTH];
        index=new int[PUZZLEHEIGHT * PUZZLEWIDTH];

        //melange
        Random r;
        r = new Random();
        int i = 0;
        // Rejection sampling: a random cell is drawn and drawn again while it already appears in
        // index[0..i-1], so the result is a permutation. With 8 cells the last slot keeps retrying
        // until the single unused cell comes up.
        while (i < PUZZLEHEIGHT * PUZZLEWIDTH) {
            int ii = r.nextInt(PUZZLEWIDTH * PUZZLEHEIGHT);
            int j;
            for (j = 0; j < i; j++)
                if (index[j] == ii) break;
            if (j < i) continue;
            index[i++] = ii;
        }
        // Integer division drops leftover pixels. A 401-pixel-wide bitmap in 4 columns gives
        // 100-pixel tiles, and the last pixel column is never shown.
        lpuzzle=lb/PUZZLEWIDTH;
        hpuzzle=hb/PUZZLEHEIGHT;
        // One listener is shared by every tile. v is the tile under the drag, and memoview is the
        // tile being moved.
        View.OnDragListener dl = new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent evt) {
                //on ne peut drag qu'un objet
                if (memoview.getVisibility() == View.VISIBLE) return(false);
                switch (evt.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        // Only drags whose clip label is "label" are accepted, which matches the
                        // ClipData built in the long-click handler.
                        if (!((String) evt.getClipDescription().getLabel()).contentEquals("label")) return(false);
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                    case DragEvent.ACTION_DRAG_LOCATION:
                    case DragEvent.ACTION_DRAG_EXITED:
                        return(true);
                    case DragEvent.ACTION_DROP:
                        // The hidden dragged tile is shown again whether or not a swap follows.
                        memoview.setVisibility(View.VISIBLE);
                        //recherche d'indexchg
                        int indexchg=0; for (;indexchg<PUZZLEWIDTH*PUZZLEHEIGHT;indexchg++) if (ivp[indexchg]==memoview) break;
                        //recherche de indexdrp
                        int indexdrp=0; for (;indexdrp<PUZZLEWIDTH*PUZZLEHEIGHT;indexdrp++) if (ivp[indexdrp]==v) break;
                        // Both tiles must be found and different. Dropping a tile on itself only
                        // restores its visibility.
                        if (indexdrp<PUZZLEWIDTH*PUZZLEHEIGHT && indexchg<PUZZLEWIDTH*PUZZLEHEIGHT && indexdrp!=indexchg) {
                            //change les 2 tuiles
                            int i = index[indexchg];
                            index[indexchg] = index[indexdrp];
                            index[indexdrp] = i;
                            //replace les 2 tuiles
                            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp.width = lpuzzle; lp.height = hpuzzle;
                            // Cell to pixels: with 4 columns, cell 5 is column 1, row 1, so the
                            // tile goes to (lpuzzle, hpuzzle) plus the display's top-left corner.
                            int x = index[indexchg] % PUZZLEWIDTH * lpuzzle;
                            int y = index[indexchg] / PUZZLEWIDTH * hpuzzle;
                            x += GameRect.adapt(xd.gamerect.left);
                            y += GameRect.adapt(xd.gamerect.top);
                            lp.setMargins(x, y, 0, 0);
                            ivp[indexchg].setLayoutParams(lp);
                            ivp[indexchg].invalidate();
                            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp.width = lpuzzle; lp.height = hpuzzle;
                            x = index[indexdrp] % PUZZLEWIDTH * lpuzzle;
                            y = index[indexdrp] / PUZZLEWIDTH * hpuzzle;
                            x += GameRect.adapt(xd.gamerect.left);
                            y += GameRect.adapt(xd.gamerect.top);
                            lp.setMargins(x, y, 0, 0);
                            ivp[indexdrp].setLayoutParams(lp);
                            ivp[indexdrp].invalidate();
                            Game.givecurrentflrun().fl.invalidate();
                            //puzzle ordonne ?
                            int j=0; for (;j<PUZZLEWIDTH*PUZZLEHEIGHT;j++) if (index[j]!=j) break;
                            // The loop stops at the first misplaced tile, so reaching the end
                            // means the picture is whole.
                            if (j==PUZZLEWIDTH*PUZZLEHEIGHT) game.goon(memotask);
                        }
                        break;
                    // Ending the drag also covers drops outside any tile, so the dragged tile
                    // never stays invisible.
                    case DragEvent.ACTION_DRAG_ENDED:
                        memoview.setVisibility(View.VISIBLE);
                        break;
                    default:
                        return(false);
                }
                return (true);
            }
        };
        // Tile k = y*W+x is cut from cell (x,y) of the source, but it is drawn at cell index[k].
        for (int x = 0; x < PUZZLEWIDTH; x++)
            for (int y = 0; y < PUZZLEHEIGHT; y++) {
                ivp[y * PUZZLEWIDTH + x] = new ImageView(Game.activity);
                ivp[y * PUZZLEWIDTH + x].setScaleType(ImageView.ScaleType.FIT_CENTER);
                ivp[y * PUZZLEWIDTH + x].setImageBitmap(Bitmap.createBitmap(bm, x * lpuzzle, y * hpuzzle, lpuzzle, hpuzzle));
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.width = lpuzzle; lp.height = hpuzzle;
                int px = index[y * PUZZLEWIDTH + x] % PUZZLEWIDTH * lpuzzle;
                int py = index[y * PUZZLEWIDTH + x] / PUZZLEWIDTH * hpuzzle;
                px += GameRect.adapt(xd.gamerect.left);
                py += GameRect.adapt(xd.gamerect.top);
                lp.setMargins(px, py, 0, 0);
                ivp[y * PUZZLEWIDTH + x].setLayoutParams(lp);
                Game.givecurrentflrun().fl.addView(ivp[y * PUZZLEWIDTH + x]);
                // Starts a drag whose local state is the tile itself, hides the original and
                // records it in memoview for the drop handler.
                ivp[y * PUZZLEWIDTH + x].setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        View.DragShadowBuilder shadow;
                        shadow = new View.DragShadowBuilder(v);
                        ClipData cd=ClipData.newPlainText("label","");
                        v.startDrag(cd, shadow, v, 0);
                        v.setVisibility(View.INVISIBLE);
                        memoview = v;
                        return (true);
                    }
                });
                ivp[y * PUZZLEWIDTH + x].setOnDragListener(dl);
            }
    }

    /**
     * Editor helper driven by a "#NBn" tag. It makes disp hold item 0 plus n zones. Extra items
     * are removed; exactly n are renamed "1".."n"; missing ones are added as 80-unit squares, ten
     * per row from y=80. Example: zone 12 gets the rectangle (160,160,80,80).
     */
    private void zoneinitdisp()
    {
        if (text==null) return;
        String txt[]=text.split("#");
        for (int i=0;i<txt.length;i++) if (txt[i].startsWith("NB")) {
            String ss=txt[i].substring(2);
            int nb=0;
            try{
                nb=Integer.parseInt(ss);
            }catch(java.lang.NumberFormatException e){}
            // A count that is not a number, or is zero or less, stops the whole method.
            if (nb<=0) return;
            //on a nb zones dans disp
            if (nb<disp.size()-1) {
                // After trimming, the size equals n+1, so the rename branch just below runs and
                // the loop ends.
                for (int x=disp.size()-1;x>nb;x--) disp.remove(x);}
            if (nb==disp.size()-1) {
                for (int x=1;x<=nb;x++) {
                    Display xd=disp.get(x); xd.text0=""+x; xd.gametext.backcolor=-R.anim.abc_fade_in;
                }
                break;
            }
            // Adding starts at the current size, e.g. "#NB3" with only item 0 adds zones 1, 2 and
            // 3.
            for (int x=disp.size();x<=nb;x++) {
                Display xd=new Display(game,""+x); xd.gamerect=new GameRect(80*(x%10),80+80*(x/10),80,80); xd.gametext=new GameText(); xd.gametext.backcolor=-R.anim.abc_fade_in; xd.gametext.fontsize=Misc.givesize(6);
                disp.add(xd);
            }
        }
    }

    /**
     * Thin wrapper over Display.displaytv that passes the given value through and false.
     */
    private TextView disptext(Display xd, int opacity)
    {
        return (TextView) xd.displaytv(opacity, false);
    }

    /**
     * The Display's own text and background are cleared before it is drawn, so the zone is
     * invisible but still clickable. The cleared label stays on that Display for later uses.
     */
    private TextView dispzone(Display xd)
    {
        xd.text0="";
        xd.gametext.backcolor=Color.TRANSPARENT;
        return (TextView) xd.displaytv(0, false);
    }

    /**
     * Full-size transparent view inserted at index 0, below every other child. Its empty click
     * listener takes taps that miss every answer.
     */
    private void dispfullzone(final Game game)
    {
        fullzone=new TextView(Game.activity);
        fullzone.setText("");
        fullzone.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.width = GameRect.adapt(game.getnormwidth());
        lp.height = GameRect.adapt(game.getnormheight());
        lp.setMargins(0, 0, 0, 0);
        fullzone.setLayoutParams(lp);
        Game.givecurrentflrun().fl.addView(fullzone,0);
        fullzone.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {}
        });
    }

    /**
     * Removes the full-screen catcher and the views recorded in memoview for items 1 onward. Item
     * 0 stays on screen.
     */
    private void removeallzone(Game game)
    {
        if (fullzone!=null) {
            Game.givecurrentflrun().fl.removeView(fullzone);
            fullzone=null;
        }
        if (disp==null) return;
        for (int x=1;x<disp.size();x++)
            if (disp.get(x).memoview!=null) {
                Game.givecurrentflrun().fl.removeView(disp.get(x).memoview);
                disp.get(x).memoview=null;
            }
    }

    /**
     * Replaces each #name# segment with game.givedisplayvarvalue(name) and keeps the text between
     * segments. Text not starting with '#' is returned unchanged. Example: "#score# pts #name#"
     * gives value(score) + " pts " + value(name). Text after the last complete pair, as in "#a#b",
     * is appended as is, giving value(a)+"b".
     */
    private String changevar(String s)
    {
        String ss="";
        if (!s.startsWith("#")) return(s);

        int idx1=0;
        int idx2=0;
        while (++idx1<s.length()) {
            idx2=s.indexOf('#',idx1);
            if (idx2<0) break;								//fin forcee
            ss+=game.givedisplayvarvalue(s.substring(idx1,idx2));
            // A '#' as the last character ends the scan, so nothing follows it.
            if (++idx2>=s.length()) break;					//le # n'a pas de partenaire on considere qu'il est fin de ligne apres un #
            idx1=s.indexOf('#',idx2);
            if (idx1<0) {ss+=s.substring(idx2); break;}
            ss+=s.substring(idx2,idx1);
        }

        return(ss);
    }

    /**
     * Runs on the UI thread after an HTTP GET or POST. The reply file is read and deleted. Saisie
     * becomes the reply, or "" when it cannot be read, before the task resumes.
     */
    private void rhttpcommand(final Game game)
    {
        Misc.closeprogressdialog();
        String reponse=Misc.lirefichierexterne(Misc.givefile("#temp.txt"));
        Misc.givefile("#temp.txt").delete();
        Game.setsaisie("");
        if (reponse!=null) Game.setsaisie(reponse);
        game.goon(memotask);
    }

    /**
     * The upload reply is not read; the temporary file is deleted and the task resumes.
     */
    private void ruploadfiledirect(final Game game)
    {
        Misc.closeprogressdialog();
        Misc.givefile("#temp.txt").delete();
        game.goon(memotask);
    }

    /**
     * Shrinks large photos in two passes, rewriting the file as JPEG at quality 95. First pass:
     * divide by 3 when both sides over 3 are above 900. Second pass, on the result: halve under
     * the same rule for 2. Example: 3000x2000 skips the first pass, since 2000/3=666, and becomes
     * 1500x1000 in the second.
     */
    private void resizebeforezip(String filename)
    {
        File ff=Misc.givefile(filename);
        if (ff==null) return;
        Bitmap bm=Misc.loadbitmap(ff);
        if (bm==null) return;
        //resize du bitmap si énorme
        if (bm.getHeight()/3>900 && bm.getWidth()/3>900) {
            ff.delete();
            try {
                ff.createNewFile();
            } catch (IOException e) {
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(ff);
                bm = Bitmap.createScaledBitmap(bm, bm.getWidth()/3,bm.getHeight()/3,false);
                bm.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            } catch (FileNotFoundException e) {
            }
        }
        // Tested on the bitmap after any first-pass scaling, so 6000x4000 becomes 2000x1333 and
        // then stays, since 1333/2=666.
        if (bm.getHeight()/2>900 && bm.getWidth()/2>900) {
            ff.delete();
            try {
                ff.createNewFile();
            } catch (IOException e) {
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(ff);
                bm = Bitmap.createScaledBitmap(bm, bm.getWidth()/2,bm.getHeight()/2,false);
                bm.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            } catch (FileNotFoundException e) {
            }
        }
    }

    /**
     * Resizes the file, then posts its bytes as Base64 without line breaks, together with the base
     * name, item 0 and ending "true". A progress dialog stays open until ruploadfiledirect closes
     * it on the UI thread.
     */
    private void uploadfile(final Game game, String filetosend, String basename)
    {
        JSONObject json_reglage= new JSONObject();
        resizebeforezip(filetosend);
        try {
            json_reglage.put("file",basename);
            json_reglage.put("item",0);
            json_reglage.put("ending","true");
            byte[] byteArray=Misc.lirefichierbinaire(Misc.givefile(filetosend));
            json_reglage.put("text",Base64.encodeToString(byteArray,Base64.NO_WRAP));
        } catch (JSONException e) {
        }
        Misc.openprogressdialog("Chargement...");
        HTTPManager.newcommand(false, "https://upload.example/uploadfiledirect", "#temp.txt", "POST", json_reglage.toString(), false, 0, new ParamRunnable(null) {
            @Override
            public void run() {
                // The command object is freed when the callback receives one.
                if (param != null) {
                    ((HTTPCommand) param).set_free();
                }
                Misc.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ruploadfiledirect(game);
                    }
                });
            }
        });
    }

    //-------------------RUN----------------------------

    public void run(final Game game)
    {

        // Stored first, because listeners and callbacks set up below resume this task later.
        memotask=game.currenttask;
        String txt[];
        switch (type) {
            // Plain text is a number of seconds: "5" advances on a click or after 5 s, and empty
            // text waits for a click. Text holding '#' is split into tags instead. Plain text that
            // is not a number makes Integer.valueOf throw.
            case ACT_WAIT:
                int nbsec = 0;
                if (text!=null && !text.isEmpty()) {
                    if (text.contains("#")) {
                        txt = text.split("#");
                        for (int i = 0; i < txt.length; i++) {
                            // A "V" tag shows a full-screen click wait and registers this action
                            // as Game.aftervideo. Later tags are still checked.
                            if (txt[i].startsWith("V")) {
                                passalasuite(false, 0, game);
                                Game.aftervideo=this;
                            }
                            // "#F3" splits to "" and "F3". After 3000 ms a click-to-continue
                            // overlay appears, and until then an empty click listener sits on the
                            // run layout.
                            if (txt[i].startsWith("F")) {
                                final int x = Integer.valueOf(txt[i].substring(1));
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        passalasuite(false, 0, game);
                                    }
                                }, x * 1000);
                                Game.fl_run.fl.setOnClickListener(new View.OnClickListener(){
                                    @Override
                                    public void onClick(View v) {}
                                });
                                return;
                            }
                            if (txt[i].startsWith("D")) {
                                // "#D4" gives nbsec -4: a non-clickable overlay that advances
                                // after 4 s.
                                nbsec = -Integer.valueOf(txt[i].substring(1));
                                passalasuite(false, nbsec, game);
                                return;
                            }
                        }
                        // Text with '#' but none of these tags leaves here without adding an
                        // overlay.
                        break;
                    }
                    else
                        nbsec = Integer.valueOf(text);
                }
                passalasuite(false, nbsec, game);
                break;
            // Display 0 is the question and has no listener. Displays 1 to 4 are answers; a tap
            // records its number through setqcm(n,0), clears the zones and resumes. Items past
            // index 4 are not shown.
            case ACT_QCM:
                dispfullzone(game);
                if (disp!=null && disp.size()>0) {
                    TextView tv0 = disptext(disp.get(0), 300);
                    Game.givecurrentflrun().fl.addView(tv0);
                }
                if (disp!=null && disp.size()>1) {
                    TextView tv1 = disptext(disp.get(1), 240);
                    Game.givecurrentflrun().fl.addView(tv1);
                    tv1.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {Game.setqcm(1,0); removeallzone(game); game.goon(memotask);}
                    });
                }
                if (disp!=null && disp.size()>2) {
                    TextView tv2 = disptext(disp.get(2), 180);
                    Game.givecurrentflrun().fl.addView(tv2);
                    tv2.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {Game.setqcm(2,0); removeallzone(game); game.goon(memotask);}
                    });
                }
                if (disp!=null && disp.size()>3) {
                    TextView tv3 = disptext(disp.get(3), 120);
                    Game.givecurrentflrun().fl.addView(tv3);
                    tv3.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {Game.setqcm(3,0); removeallzone(game); game.goon(memotask);}
                    });
                }
                if (disp!=null && disp.size()>4) {
                    TextView tv4 = disptext(disp.get(4), 60);
                    Game.givecurrentflrun().fl.addView(tv4);
                    tv4.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {Game.setqcm(4,0); removeallzone(game); game.goon(memotask);}
                    });
                }
                break;
            // "#CRYP" adds the frame from displaynb instead of a text field. Otherwise the Done
            // key or the confirm icon sends the field to answerinput. Without displays a run icon
            // waits for a click.
            case ACT_SAISIE:
                if (disp!=null && disp.size()>0) {
                    if (text!=null && text.equalsIgnoreCase("#CRYP")) {
                        FrameLayout fl = disp.get(0).displaynb();
                        Game.givecurrentflrun().fl.addView(fl);
                    }
                    else {
                        final EditText et = disp.get(0).displayet();
                        Game.givecurrentflrun().fl.addView(et);
                        // The tag carries the flags that answerinput applies when the answer is
                        // sent.
                        et.setTag(text);
                        if (text!=null && text.contains("#U")) {
                            // Existing filters are copied first, so AllCaps is added to those the
                            // field already has.
                            InputFilter[] filterArray = new InputFilter[et.getFilters().length + 1];
                            System.arraycopy(et.getFilters(), 0, filterArray, 0, et.getFilters().length);
                            filterArray[et.getFilters().length] = new InputFilter.AllCaps();
                            et.setFilters(filterArray);
                        }
                        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    answerinput(et);
                                    return (true);
                                }
                                return (false);
                            }
                        });
                        ImageView iv = MiscView.initiv(null, null);
                        validview = iv;
                        // The icon is half the field height wide and sits inside the field's right
                        // edge. Example: top 100, bottom 140, right 500 puts a 20x40 icon at
                        // (480,100) in game units.
                        int hview = disp.get(0).gamerect.bottom - disp.get(0).gamerect.top;
                        int x = disp.get(0).gamerect.right;
                        int y = disp.get(0).gamerect.top;
                        MiscView.placeview(iv, new MiscRect(GameRect.adapt(x - hview / 2), GameRect.adapt(y), GameRect.adapt(hview / 2), GameRect.adapt(hview)));
                        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        iv.setImageDrawable(Misc.activity.getResources().getDrawable(R.drawable.ic_valid));
                        Game.givecurrentflrun().fl.addView(iv);
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                answerinput(et);
                            }
                        });
                    }
                }
                else
                    passalasuite(true, 0, game);
                break;
            // The text picks one of PEDO, READPEDO, STOPPEDO, AUDIO or STOP; any other text takes
            // a photo or video. When Game.checkpedo or Game.checkcamera is set, the runnable is
            // stored as its callback and the check runs first.
            case ACT_VIDEO:
                if (text!=null && text.equalsIgnoreCase("PEDO")) {
                    if (Game.checkpedo!=null) {
                        Game.checkpedoback=stepcounter;
                        Game.checkpedo.run();
                    }
                    else {
                        Misc.startpedo();
                        game.goon(memotask);
                        return;
                    }
                    break;
                }
                if (text!=null && text.equalsIgnoreCase("READPEDO")) {
                    // The step count is cast to int and stored as the choice value.
                    Game.setqcm((int)Misc.readpedo(),0);
                    game.goon(memotask);
                    return;
                }
                if (text!=null && text.equalsIgnoreCase("STOPPEDO")) {
                    Misc.stoppedo();
                    game.goon(memotask);
                    return;
                }
                if (text!=null && text.equalsIgnoreCase("AUDIO")) {
                    if (Game.checkcamera==null) recordaudio.run();
                    else { Game.checkcameraback=recordaudio; Game.checkcamera.run(); }
                    return;
                }
                if (text!=null && text.equalsIgnoreCase("STOP")) {
                    Misc.endrecord();
                    game.goon(memotask);
                    return;
                }
                if (Game.checkcamera==null) takephoto.run();
                else { Game.checkcameraback=takephoto; Game.checkcamera.run(); }
                break;
            case ACT_PANO:
                // Without text or a panorama launcher the step is skipped by resuming at once.
                if (text!=null && Game.launch360!=null) {
                    Game.launch360.setparam(text);
                    Game.launch360.run();
                }
                else {
                    game.goon(memotask);
                    return;
                }
                break;
            case ACT_PUZZLE:
                // With no displays nothing is shown and the task is not resumed.
                if (disp==null) break;
                if (disp.size()>1) {
                    // The second display's text0 gives the grid size, e.g. "3x2".
                    puzzle(game, disp.get(0), disp.get(1).text0);
                    break;
                }
                if (disp!=null && disp.size()>0) {
                    puzzle(game, disp.get(0), null);
                }
                break;
            case ACT_SCAN:
                // A missing database name or scanner launcher skips the step.
                if (text==null || Game.launchvuforia==null) {game.goon(memotask); return;}
                if (Game.checkcamera==null) govuforia.run();
                else { Game.checkcameraback=govuforia; Game.checkcamera.run(); }
                break;
            // Unless the text contains "#ALL", a full-screen catcher takes taps outside the zones.
            // Display 0 is drawn visibly, and every later display becomes an invisible tappable
            // zone whose number is the answer.
            case ACT_ZONE:
                if (disp==null) break;
                if (text==null || !text.contains("#ALL")) dispfullzone(game);
                if (disp.size()>0) {
                    TextView tv0 = disptext(disp.get(0), 300);
                    Game.givecurrentflrun().fl.addView(tv0);
                }
                for (int x = 1; x < disp.size(); x++) {
                    TextView tv = dispzone(disp.get(x));
                    Game.givecurrentflrun().fl.addView(tv);
                    String multi="#MULTI"+x+",";
                    // Without "#MULTIx," for this zone a tap answers. A "#3Dn,x" tag extends the
                    // tag to "x,n", e.g. "#3D7,2" gives zone 2 the tag "2,7". The click handler
                    // keeps only the part before the comma.
                    if (text==null || !text.contains(multi)) {
                        txt=(text==null?"":text).split("#");
                        String s=""+x;
                        if (txt.length>1) {
                            for (int y = 1; y < txt.length; y++) {
                                if (txt[y].startsWith("3D"))
                                    if (txt[y].indexOf(",")>0)
                                        if (x==Integer.valueOf(txt[y].substring(txt[y].indexOf(",")+1))) {
                                            s += "," + txt[y].substring(2, txt[y].indexOf(","));
                                            break;
                                        }
                            }
                        }
                        tv.setTag(s);
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String ss=(String)v.getTag();
                                int i0=ss.indexOf(",");
                                if (i0>0) ss=ss.substring(0,i0);
                                Game.setqcm(Integer.valueOf(ss), 0);
                                removeallzone(game);
                                game.goon(memotask);
                            }
                        });
                    }
                    else {	//MULTI ACTIF
                        // "#MULTI2,3#ALL" means zone 2 needs three fingers: the text after the tag
                        // is cut at the next '#', giving "3". A value that is not a number leaves
                        // 1.
                        MultiTouch mt=new MultiTouch();
                        int i0=text.indexOf(multi);
                        String ss=text.substring(i0+multi.length());
                        i0=ss.indexOf('#');
                        if (i0>0) ss=ss.substring(0,i0);
                        mt.nbfingers=1; try{mt.nbfingers=Integer.parseInt(ss);}catch(java.lang.NumberFormatException e){}
                        mt.nbtouch=0;
                        mt.numzone=x;
                        mt.touching=new boolean[10];
                        mt.waitend=false;
                        tv.setTag(mt);
                        tv.setOnTouchListener(new View.OnTouchListener() {
                            public Display disp;
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                MultiTouch mt = (MultiTouch) v.getTag();
                                int action = event.getAction();
                                int actionCode = action & MotionEvent.ACTION_MASK;
                                int count = event.getPointerCount();
                                // Pointer IDs 0 to 9 are tracked. Down, pointer-down and move mark
                                // every listed pointer as touching; any other action clears every
                                // pointer listed in the event.
                                for (int x = 0; x < count; x++) {
                                    int pointerId = event.getPointerId(x);
                                    if (pointerId >= 10) continue;
                                    if (actionCode == MotionEvent.ACTION_DOWN || actionCode == MotionEvent.ACTION_POINTER_DOWN || actionCode == MotionEvent.ACTION_MOVE)
                                        mt.touching[pointerId] = true;
                                    else
                                        mt.touching[pointerId] = false;
                                }
                                mt.nbtouch = 0;
                                for (int i = 0; i < 10; i++) if (mt.touching[i]) mt.nbtouch++;
                                //tous les doigts leves apres avoir atteint le nombre voulu -> reponse
                                if (mt.nbtouch == 0 && mt.waitend) {
                                    v.setOnTouchListener(null);
                                    Game.setqcm(mt.numzone, 0);
                                    removeallzone(game);
                                    game.goon(memotask);
                                }
                                // The sound plays once when the finger count is first reached, and
                                // waitend makes the next all-up event answer.
                                if (mt.nbtouch == mt.nbfingers && !mt.waitend) {
                                    Misc.lanceson("ajout.mp3", true);
                                    mt.waitend = true;
                                }
                                return (true);
                            }
                        });
                    }
                }
                // Extra zones supplied by the game answer numbers starting at disp.size(), so with
                // four displays they give 4, 5 and so on.
                List<Display> zone= game.givezones();
                if (zone!=null && zone.size()>0)
                        for (int y=0;y<zone.size();y++) {
                            TextView tv = dispzone(zone.get(y));
                            Game.givecurrentflrun().fl.addView(tv);
                            tv.setTag(disp.size()+y);
                            tv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Game.setqcm((Integer)v.getTag(), 0);
                                    removeallzone(game);
                                    game.goon(memotask);
                                }
                            });
                        }
                break;
            // The text holds one command chosen by its prefix. CODE@, DERBY@ and unknown FCT@
            // commands resume at once; FCT@ HTTP and upload commands resume from their callbacks.
            // SEND#, AFFECT#, RESET and GETADD send a request and resume without waiting for the
            // reply.
            case ACT_EXTERN:
                if (text==null || text.isEmpty()) {game.goon(memotask); return;}
                if (text.startsWith("CODE@")) {
                    // The whole text, prefix included, is stored in game.aftergame.
                    game.aftergame=text;
                    game.goon(memotask);
                    return;
                }
                if (text.startsWith("DERBY@")) {
                    String s=text.substring(6);
                    if (s.equalsIgnoreCase("INIT")) {
                        if (Game.derbyuser==null || Game.derbyuser.isEmpty()) {
                            // INIT seeds derbyuser from the saisie value when it is empty, then
                            // loads its JSON into the game variables.
                            Game.derbyuser=Game.getsaisie();
                        }
                        game.jsonstringtovars(Game.derbyuser);
                    }
                    else if (s.equalsIgnoreCase("UPDATE")) {
                        // UPDATE serializes these eight variables back into derbyuser and hands it
                        // to game.setderbyuser.
                        Game.derbyuser=game.varstojsonstring(new String[]{"Id","Operation","Login","Team","Pseudo","Status","Score","Param0"});
                        game.setderbyuser();
                    }
                    game.goon(memotask);
                    return;
                }
                if (text.startsWith("FCT@")) {
                    String fct=text.substring(4);
                    if (fct.startsWith("HTTPGET:")) {
                        // Variables are substituted into the URL, and rhttpcommand later puts the
                        // reply into saisie.
                        String url = changevar(fct.substring(8));
                        HTTPManager.newcommand(false, url, "#temp.txt", "GET", null, false, 0, new ParamRunnable(null) {
                            @Override
                            public void run() {
                                if (param != null) {
                                    ((HTTPCommand) param).set_free();
                                }
                                Misc.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        rhttpcommand(game);
                                    }
                                });
                            }
                        });
                        return;
                    }
                    if (fct.startsWith("HTTPPOST:")) {
                        // The text is split on commas: the first part is the URL and only the
                        // second part becomes the body.
                        String ss[]=fct.substring(9).split(",");
                        String url = changevar(ss[0]);
                        String json = changevar(ss[1]);
                        HTTPManager.newcommand(false, url, "#temp.txt", "POST", json, false, 0, new ParamRunnable(null) {
                            @Override
                            public void run() {
                                if (param != null) {
                                    ((HTTPCommand) param).set_free();
                                }
                                Misc.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        rhttpcommand(game);
                                    }
                                });
                            }
                        });
                            return;
                    }
                    // "file,name": the local file and the name sent with it, both after variable
                    // substitution.
                    if (fct.startsWith("UPLOADFILE:")) {
                        String ss[]=fct.substring(11).split(",");
                        String filetosend = changevar(ss[0]);
                        String basename = changevar(ss[1]);
                        uploadfile(game,filetosend,basename);
                        return;
                    }
                    // An unknown FCT@ command resumes without doing anything.
                    game.goon(memotask);
                    return;
                }
                if (text.startsWith("SEND#")) {
                    String s=text.substring(5);
                    String value=game.givevarvalue(s);
                    // The last four characters of the game file name are dropped, so "hunt.gpx"
                    // gives "hunt".
                    String gamename=Game.gpx.filename.substring(0,Game.gpx.filename.length()-4);
                    final String filename = "#tmp.txt";
                    // The variable's value is URL-encoded with Uri.encode; the variable name is
                    // sent as written.
                    String qs = "https://survey.example/surveyinsertkb.php?prop="+Game.parcours.prop+"&game="+gamename+"&var="+s+"&value="+Uri.encode(value);
                    ParamRunnable hscl=new ParamRunnable(null) {
                        @Override
                        public void run() {
                            // This callback only frees the command and deletes the reply file.
                            if (param!=null) ((HTTPCommand)param).set_free();
                            Misc.deletefile(filename);
                        }
                    };
                    HTTPManager.newcommand(false,qs,filename,"GET",null,false,0,hscl);
                }
                if (text.startsWith("AFFECT#")) {
                    String s=text.substring(7);
                    String value=game.givevarvalue(s);
                    String gamename=Game.gpx.filename.substring(0,Game.gpx.filename.length()-4);
                    final String filename = "#tmp.txt";
                    String qs = "https://survey.example/surveychange.php?prop="+Game.parcours.prop+"&game="+gamename+"&var="+s+"&value="+Uri.encode(value);
                    ParamRunnable hscl=new ParamRunnable(null) {
                        @Override
                        public void run() {
                            if (param!=null) ((HTTPCommand)param).set_free();
                            Misc.deletefile(filename);
                        }
                    };
                    HTTPManager.newcommand(false,qs,filename,"GET",null,false,0,hscl);
                }
                if (text.startsWith("RESET")) {
                    String gamename=Game.gpx.filename.substring(0,Game.gpx.filename.length()-4);
                    final String filename = "#tmp.txt";
                    String qs = "https://survey.example/surveydelete.php?prop="+Game.parcours.prop+"&game="+gamename;
                    ParamRunnable hscl=new ParamRunnable(null) {
                        @Override
                        public void run() {
                            if (param!=null) ((HTTPCommand)param).set_free();
                            Misc.deletefile(filename);
                        }
                    };
                    HTTPManager.newcommand(false,qs,filename,"GET",null,false,0,hscl);
                }
                if (text.startsWith("GETADD")) {
                    String gamename=Game.gpx.filename.substring(0,Game.gpx.filename.length()-4);
                    final String filename = "#tmp.txt";
                    String qs = "https://survey.example/surveylist.php?prop="+Game.parcours.prop+"&game="+gamename;
                    ParamRunnable hscl=new ParamRunnable(null) {
                        @Override
                        public void run() {
                            if (param!=null) ((HTTPCommand)param).set_free();
                            // The reply is a JSON array of objects with "Var" and "Value". Entries
                            // missing either key are skipped.
                            JSONArray res=Misc.lirejsontab(filename);
                            Misc.givefile(filename).delete();
                            if (res == null || res.length()==0) return;
                            for (int y=0;y<res.length();y++) {
                                JSONObject jo = res.optJSONObject(y);
                                if (jo == null || !jo.has("Var") || !jo.has("Value")) continue;
                                String var = jo.optString("Var");
                                String value = jo.optString("Value");
                                //la variable est-elle deja apparue plus haut dans la liste ?
                                int x=0;
                                // The first entry for a variable assigns it with mode 0, and later
                                // entries for the same name use VAR_ADD. Example: [{a,1},{a,2}]
                                // sets a to 1, then applies VAR_ADD with 2.
                                for (;x<y;x++)
                                    if (res.optJSONObject(x).optString("Var").compareTo(var)==0) break;
                                if (x>=y) game.affectvar(var,0,value);
                                else      game.affectvar(var,Update.VAR_ADD,value);
                            }
                        }
                    };
                    HTTPManager.newcommand(false,qs,filename,"GET",null,false,0,hscl);
                }
                // Resumes right away, so GETADD's variable updates can arrive after later tasks
                // have already run.
                game.goon(memotask);
                break;
            default:
                Log.d("Error action","Type "+type);
                break;
        }
        // The fade runs only for types that stay on the run layout. The flag is cleared in every
        // case, so it fires at most once.
        if (type!=ACT_SCAN && type!=ACT_PANO && type!=ACT_PUZZLE && Game.fadeinout) ScreenAppear.doanim("fade",Game.fl_run.fl);
        Game.fadeinout=false;
    }

    //---------------------------------------------------------
    //		MANAGEWYSIWYG
    //---------------------------------------------------------

    public  void wysiwyg()
    {
        // Layout editor view: each shown display gets a view stored in memoview, is registered
        // with Game.addmemodisp and is followed by game.managewysiwyg. The choice type shows up to
        // five items with values falling from 300 in steps of 60.
        switch(type){
            case ACT_QCM:
                for (int x=0;x<5;x++)
                    if (disp!=null && disp.size()>x) {
                        TextView tv0 = disptext(disp.get(x), 300 - x * 60);
                        Game.givecurrentflrun().fl.addView(tv0);
                        disp.get(x).memoview=tv0;
                        Game.addmemodisp(disp.get(x));
                        game.managewysiwyg();
                    }
                break;
            case ACT_PUZZLE:
                if (disp!=null && disp.size()>0) {
                    ImageView iv0 = (ImageView) disp.get(0).displayiv();
                    Game.givecurrentflrun().fl.addView(iv0);
                    disp.get(0).memoview=iv0;
                    Game.addmemodisp(disp.get(0));
                    game.managewysiwyg();
                }
                break;
            case ACT_SAISIE:
                if (disp!=null && disp.size()>0) {
                    TextView tv0 = disptext(disp.get(0), 60);
                    Game.givecurrentflrun().fl.addView(tv0);
                    disp.get(0).memoview=tv0;
                    Game.addmemodisp(disp.get(0));
                    game.managewysiwyg();
                }
                break;
            case ACT_ZONE:
                if (disp!=null) {
                    // zoneinitdisp runs first, so the drawn zones match any "#NBn" count.
                    zoneinitdisp();
                    for (int x=0;x<disp.size();x++) {
                        TextView tv0 = disptext(disp.get(x), 300 - x * 60);
                        Game.givecurrentflrun().fl.addView(tv0);
                        disp.get(x).memoview=tv0;
                        Game.addmemodisp(disp.get(x));
                        game.managewysiwyg();
                    }
                }
                break;
        }
    }

    /**
     * Every display renames the variable. In the text it is renamed only for the choice and input
     * types.
     */
    public  void var_rename(String s_old, String s_new)
    {
        if (disp!=null)
            for (int x=0;x<disp.size();x++) disp.get(x).var_rename(s_old,s_new);
        switch(type)
        {
            case ACT_WAIT:
                break;
            case ACT_QCM:
                text=Display.var_rename_string(text,s_old,s_new);
                break;
            case ACT_SAISIE:
                text=Display.var_rename_string(text,s_old,s_new);
                break;
            case ACT_VIDEO:
                break;
            case ACT_PANO:
                break;
            case ACT_PUZZLE:
                break;
            case ACT_SCAN:
                break;
            case ACT_ZONE:
                break;
            case ACT_EXTERN:
                break;
        }
    }
}
