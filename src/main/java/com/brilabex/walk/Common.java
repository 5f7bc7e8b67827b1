/*
 * Builds the app's screens and modal popups in code, on one shared FrameLayout: the intro screens,
 * a menu of point tiles, the full-screen view of a single point, and popups for language,
 * settings, location details and filters. State is static. The constructor stores the activity and
 * loads Options, and setparams must supply the main view, the route data and the game before
 * anything is built, because every builder adds views to mainview and reads gpx. Each popup puts a
 * tap-swallowing backdrop holding a gradientview panel over the screen and removes that backdrop
 * from its confirm button. viewpoint may start sound, speech, video, PDF, web or HTTP work, which
 * closeviewpoi stops.
 */
package com.brilabex.walk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import com.brirolio.gamelib.Game;
import com.brirolio.maplib.Filtre;
import com.brirolio.maplib.GPX;
import com.brirolio.maplib.Segment;
import com.brirolio.maplib.Waypoint;
import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.MiscRect;
import com.brirolio.misclib.MiscView;
import com.brirolio.misclib.MiscWebView;
import com.brirolio.misclib.PDF;
import com.brirolio.misclib.ParamRunnable;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import static com.brirolio.misclib.Misc.givesize;
import static com.brirolio.misclib.MiscView.initiv;
import static com.brirolio.misclib.MiscView.inittv;
import static com.brirolio.misclib.MiscView.initv;
import static com.brirolio.misclib.MiscView.placeview;

/**
 * Mostly static members, plus instance methods that read the same static fields, so any
 * constructed instance drives the same screen. The static popups can be called once setparams has
 * run.
 */
public class Common {
    /**
     * Set by the constructor. Supplies resources, assets and the context for widgets created here.
     * Some lines use Misc.activity or Game.activity instead.
     */
    protected static Activity activity;
    /**
     * Route data from setparams. poi feeds the menu, and pref supplies the languages, text colour,
     * teaser text, filters and saved filter choices.
     */
    private static GPX gpx;
    /**
     * Root that every screen and popup is added to. Widgets are found again through findViewById
     * on it, so ids such as R.id.followgps or R.id.lng_fr must be present only once while their
     * popup is open.
     */
    private static FrameLayout mainview;
    private static ImageView memoview;
    /**
     * Only cleared here. closeviewpoi removes all of its pending callbacks and messages, then
     * drops the reference.
     */
    private static Handler commonhandler;
    /**
     * Receives the link of a sequence point in viewpoint, in place of building a view.
     */
    private static Game game;
    /**
     * Font file names under "fonts/", indexed by BOLD, SBOLD, REGULAR and LIGHT. Null selects the
     * fixed default paths in getfont.
     */
    private static String[] fonts;
    /**
     * The download whose result is still wanted. imagefromhttp compares a finished command against
     * this field by identity, and closeviewpoi nulls it so late results are dropped.
     */
    private static HTTPCommand httpcommandpoi;
    //------------------------------------------------------------------------------------------------------------
    public static Options options;
    //------------------------------------------------------------------------------------------------------------
    public static Runnable aftersettings;
    private float mx=0,my=0;
    //------------------------------------------------------------------------------------------------------------
    public static final int COMMON_WALK=0,COMMON_VIEW=1,COMMON_LIST=2,COMMON_RELIEF=3,COMMON_INTRO=4,COMMON_MENU=5;
    /**
     * Font kinds used as indexes. When fonts is set it needs at least four entries in this order,
     * so for example LIGHT reads fonts[3].
     */
    private static final int BOLD=0,SBOLD=1,REGULAR=2,LIGHT=3;
    //------------------------------------------------------------------------------------------------------------
    public Common(Activity _a) {activity=_a;options=new Options(activity);}
    //------------------------------------------------------------------------------------------------------------
    public static void setparams(FrameLayout _mainview,GPX _gpx,Game _game) {mainview=_mainview;gpx=_gpx;game=_game;}
    /**
     * Passing null brings back the built-in font paths.
     */
    public static void setfonts(String[] _fonts) {fonts=_fonts;}
    /**
     * With no array set, each kind maps to a fixed asset path, and an unknown kind falls back to
     * the regular one. Otherwise the result is "fonts/" plus the array entry, so SBOLD gives
     * "fonts/" + fonts[1]. An index past the array end throws.
     */
    private static String getfont(int _typefont) {if (fonts==null) {switch (_typefont) {case BOLD: return "fonts/Montserrat-Bold.otf";case SBOLD: return "fonts/Montserrat-SemiBold.otf";case LIGHT: return "fonts/Montserrat-Light.otf";case REGULAR: return "fonts/Montserrat-Regular.otf";default: return "fonts/Montserrat-Regular.otf";}} return "fonts/"+fonts[_typefont];}
    //------------------------------------------------------------------------------------------------------------
    public static FrameLayout gradientview(int _width,int _height,int _pictoid) {
        // Card shared by all popups: a rounded left-to-right gradient with a 50-unit header
        // holding the icon, a thin orange rule, a white body and a 24-unit footer line. Sizes are
        // in pixels, as returned by givesize.
        FrameLayout fl=initv(new MiscRect(-1,-1,_width,_height));
        // Two-stop gradient, from the first colour at the left edge to the second at the right.
        int[] colors={Misc.activity.getResources().getColor(R.color.vertRS),Misc.activity.getResources().getColor(R.color.degradeRS)};
        GradientDrawable gd=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,colors);
        // Rounded corners plus setClipToOutline make the white body and the footer strip take the
        // card's rounded shape instead of poking out at the corners.
        gd.setCornerRadius(givesize(25));
        fl.setBackground(gd);fl.setClipToOutline(true);
        // Two-unit orange rule at y=50, directly under the header band.
        FrameLayout fl2=initv(new MiscRect(0,givesize(50),_width,givesize(2)));
        fl2.setBackgroundColor(Misc.activity.getResources().getColor(R.color.orangeRS));
        fl.addView(fl2);
        // White body from 52 units down to 24 units above the bottom. 52 + (_height − 76) ends at
        // _height − 24, where the footer starts.
        fl2=initv(new MiscRect(0, givesize(52),_width,_height-givesize(76)));
        fl2.setBackgroundColor(Misc.activity.getResources().getColor(R.color.blanc));
        fl.addView(fl2);
        // Footer text fills the last 24 units, in white on the first gradient colour.
        TextView tv=inittv(new MiscRect(0, _height-givesize(24),_width, givesize(24)));
        tv.setText("© Walkmark");tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);tv.setTextColor(Color.WHITE);
        tv.setBackgroundColor(Misc.activity.getResources().getColor(R.color.vertRS));
        fl.addView(tv);
        // Header icon, 40 dp square, 6 dp from the top and centred horizontally. It is sized from
        // density rather than givesize. Example: width 600 px at density 2 gives an 80 px icon at
        // x = (600 − 80) / 2 = 260.
        ImageView iv=initiv(null, new MiscRect((_width-((int)(40*Misc.getdensity())))/2,(int)(6*Misc.getdensity()),(int)(40*Misc.getdensity()), (int)(40*Misc.getdensity())));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageDrawable(Misc.activity.getResources().getDrawable(_pictoid));
        // Tints the drawable white so it shows on the gradient header.
        iv.setColorFilter(Color.WHITE);
        fl.addView(iv);
        return fl;
    }
    //------------------------------------------------------------------------------------------------------------
    public void initintromenunew() {
        // Three stacked picture bands: two of a third of the height, each 2 px short to leave a
        // thin gap, then one of 4/15. Example: with height 1500 the bands span 0–498, 500–998 and
        // 1000–1400.
        ImageView iv=initiv(null,new MiscRect(0,0, Misc.width, Misc.height/3-2));
        iv.setImageDrawable(activity.getResources().getDrawable(R.drawable.front1br));
        // Ids mark the three bands: route, points of interest and relief.
        iv.setId(R.id.parcours);mainview.addView(iv);
        iv=initiv(null, new MiscRect(0, Misc.height/3, Misc.width, Misc.height/3-2));
        iv.setImageDrawable(activity.getResources().getDrawable(R.drawable.front2br));
        iv.setId(R.id.poi);mainview.addView(iv);
        iv=initiv(null, new MiscRect(0, Misc.height*2/3, Misc.width, Misc.height*4/15));
        iv.setImageDrawable(activity.getResources().getDrawable(R.drawable.front30br));
        iv.setId(R.id.relief);mainview.addView(iv);
        // top vertically centres a 54-unit text block (title, white bar at +30, subtitle at +39)
        // inside the first third. Example: height 1500 and givesize(54) = 108 give top = (500 −
        // 108) / 2 = 196.
        int top=(Misc.height/3-Misc.givesize(54))/2;
        TextView tv=inittv(new MiscRect(0,top, Misc.width, Misc.givesize(40)));
        tv.setText(activity.getResources().getString(R.string.menu_1).toUpperCase());
        tv.setTextColor(Color.WHITE);tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Misc.givesize(18));
        tv.setTypeface(Typeface.createFromAsset(activity.getAssets(),getfont(BOLD)));
        tv.setLetterSpacing(0.03f);mainview.addView(tv);
        // Short 24×3-unit white bar between the title and the subtitle.
        FrameLayout fl=initv(new MiscRect(-1, top+Misc.givesize(30), Misc.givesize(24), Misc.givesize(3)));
        fl.setBackgroundColor(Color.WHITE);mainview.addView(fl);
        tv=inittv(new MiscRect(0, top+Misc.givesize(39), Misc.width, Misc.givesize(40)));
        tv.setText(activity.getResources().getString(R.string.menu_11).toUpperCase());
        tv.setTextColor(Color.WHITE);tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Misc.givesize(15));
        tv.setTypeface(Typeface.createFromAsset(activity.getAssets(),getfont(BOLD)));
        tv.setLetterSpacing(0.03f);mainview.addView(tv);
        // Second block, exactly one third lower, centred in the second band.
        top=top+Misc.height/3;
        tv=inittv(new MiscRect(0, top, Misc.width, Misc.givesize(40)));
        tv.setText(activity.getResources().getString(R.string.menu_2).toUpperCase());
        tv.setTextColor(Color.WHITE);tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Misc.givesize(18));
        tv.setTypeface(Typeface.createFromAsset(activity.getAssets(),getfont(BOLD)));
        tv.setLetterSpacing(0.03f);mainview.addView(tv);
        fl=initv(new MiscRect(-1, top+Misc.givesize(30), Misc.givesize(24), Misc.givesize(3)));
        fl.setBackgroundColor(Color.WHITE);mainview.addView(fl);
        tv=inittv(new MiscRect(0, top+Misc.givesize(39), Misc.width, Misc.givesize(40)));
        tv.setText(activity.getResources().getString(R.string.menu_21).toUpperCase());
        tv.setTextColor(Color.WHITE);tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Misc.givesize(15));
        tv.setTypeface(Typeface.createFromAsset(activity.getAssets(),getfont(BOLD)));
        tv.setLetterSpacing(0.03f);mainview.addView(tv);
        // Third block moves by 0.3 of the height, not a third, because the last band is only 4/15
        // tall. Example: height 1500 gives top = 196 + 500 + 450 = 1146, and 1146 + 54 = 1200 is
        // the centre of the 1000–1400 band.
        top=top+Misc.height*9/15/2;
        tv=inittv(new MiscRect(0, top, Misc.width, Misc.givesize(40)));
        tv.setText(activity.getResources().getString(R.string.menu_3).toUpperCase());
        tv.setTextColor(Color.WHITE);tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Misc.givesize(18));
        tv.setTypeface(Typeface.createFromAsset(activity.getAssets(),getfont(BOLD)));
        tv.setLetterSpacing(0.03f);mainview.addView(tv);
        fl=initv(new MiscRect(-1, top+Misc.givesize(30), Misc.givesize(24), Misc.givesize(3)));
        fl.setBackgroundColor(Color.WHITE);mainview.addView(fl);
        tv=inittv(new MiscRect(0, top+Misc.givesize(39), Misc.width, Misc.givesize(40)));
        tv.setText(activity.getResources().getString(R.string.menu_31).toUpperCase());
        tv.setTextColor(Color.WHITE);tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Misc.givesize(15));
        tv.setTypeface(Typeface.createFromAsset(activity.getAssets(),getfont(BOLD)));
        tv.setLetterSpacing(0.03f);mainview.addView(tv);
    }
    //------------------------------------------------------------------------------------------------------------
    public void initintrowalk(String _avecvoiture, int _hati) {
        // Full-screen background, cropped to fill the screen.
        ImageView iv=initiv("background.jpg", new MiscRect(0,0,Misc.width,Misc.height));
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mainview.addView(iv);
        // An empty text leaves only the whole background, letterboxed on black. The argument must
        // not be null, since isEmpty is called on it.
        if (_avecvoiture.isEmpty()) {iv.setScaleType(ImageView.ScaleType.FIT_CENTER);iv.setBackgroundColor(Color.BLACK);return;}
        // width is that of a 9:16 frame that fits the screen, and positions below scale a 720-wide
        // design by width/720. Example: 1200×1920 gives 1920 < 2133, so width = 1080.
        int width=(Misc.height<Misc.width*16/9)?Misc.height*9/16:Misc.width,top;
        // Text box of 470×382 design units, 196 units from the top.
        int widthv=width*470/720,hatv=width*382/720,topv=width*196/720;
        // On screens taller than 16:9 of their width, half the extra height is added so the design
        // stays vertically centred. Example: 1080×2400 gives topv = 294, excess 480, top = 534.
        top = (Misc.height-(Misc.width*16/9)>0) ? topv+(Misc.height-(Misc.width*16/9))/2 : topv;
        TextView tv=inittv(new MiscRect(-1, top, widthv, hatv));
        // _hati is a font size in design units, scaled like every other measure here.
        tv.setTextColor(Color.WHITE);tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)_hati*width/720);
        tv.setText(_avecvoiture);tv.setTypeface(Typeface.createFromAsset(activity.getAssets(),getfont(BOLD)));
        // Top padding centres the measured text in the box. It is measured at widthv − 40 to match
        // the 20-pixel side paddings.
        tv.setPadding(20,(hatv-MiscView.giveheight(tv,widthv-40))/2,20,0);
        GradientDrawable gd=new GradientDrawable();gd.setColor(0x99414E11);gd.setStroke(1,Color.WHITE);tv.setBackground(gd);
        mainview.addView(tv);
        // Logo 179 units square, placed 80 units down with the same centring offset as the text
        // box.
        int wlogo=width*179/720;
        int hatc=width*80/720;
        top = (Misc.height-(Misc.width*16/9)>0) ? hatc+(Misc.height-(Misc.width*16/9))/2 : hatc;
        iv=initiv(null, new MiscRect(-1, top,wlogo,wlogo));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A logo.png that loads through Misc.givefile is shown. If it does not load, the bundled
        // logo drawable is used.
        Bitmap bm= Misc.loadbitmap(Misc.givefile("logo.png"));
        if (bm!=null) iv.setImageBitmap(bm);
        else iv.setImageResource(R.drawable.logo);
        mainview.addView(iv);
        // Teaser text, 160 units tall with a 10-unit margin on each side.
        tv=inittv(new MiscRect(Misc.givesize(10),-2,Misc.width-Misc.givesize(20),Misc.givesize(160)));
        tv.setTextColor(Color.WHITE);tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Misc.givesize(18));
        // Teaser text is passed through getlanguage before display.
        tv.setText(Misc.getlanguage(gpx.pref.accroche,null));
        tv.setTypeface(Typeface.createFromAsset(activity.getAssets(),getfont(SBOLD)));
        mainview.addView(tv);
    }
    //------------------------------------------------------------------------------------------------------------
    public void showmenu(ParamRunnable _runnable) {
        ImageView iv;
        //---------------------------------------------------------------------------------------------------------
        int width=(Misc.height<Misc.width*16/9)?Misc.height*9/16:Misc.width,left=0;
        // On screens wider than 9:16, left centres the design frame horizontally.
        if (Misc.height<Misc.width*16/9) left=(Misc.width-width)/2;
        // Tiles are 308 units wide and placed 332 apart, leaving a 24-unit gutter between columns
        // and rows.
        int dimbloc=width*308/720,dimecartbloc=width*332/720;
        int hateglisse= width*140/720;
        // Centres the grid of (n + 1) / 2 rows after removing the bottom strip, then shifts it 170
        // units down for the logo. Example: 5 points give 3 rows.
        int top = (Misc.height-hateglisse-((gpx.poi.length+1)/2)*dimbloc)/2+width*170/720;
        /*-------------------------------------------------------------------------------------------------------*/
        final int statutbar=Misc.statusbar;
        // (width·520/720)/2 = 260 units, so the 200-unit logo is centred in the 720-unit frame
        // (260 + 200 + 260), 80 units below the status bar.
        iv=initiv("logo.png",new MiscRect(left+(width*520/720)/2, statutbar+width*80/720, width*200/720, width*200/720));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mainview.addView(iv);
        // points of interest sorted by name
        List<Waypoint> pois=new ArrayList<Waypoint>();
        // Insertion sort: each point goes before the first already-placed point whose name is
        // greater. Equal names therefore keep their order in gpx.poi. Names must not be null, and
        // compareTo is case-sensitive.
        for (int i=0;i<gpx.poi.length;i++) {
            int j=0;
            // The break leaves j below pois.size(), so the append below is skipped.
            while (j<pois.size()) {if (gpx.poi[i].name.compareTo(pois.get(j).name)<0) {pois.add(j,gpx.poi[i]);break;} else j++;}
            // No greater name was found, so the point goes at the end.
            if (j==pois.size()) pois.add(gpx.poi[i]);
        }
        // Tile i sits at row i/2 and column i%2 in the sorted order.
        for (int i=0;i<gpx.poi.length;i++) {
            FrameLayout fl;
            final Waypoint pp= pois.get(i);
            // A last tile left alone in its row (odd count) is centred on the whole screen width.
            // Other tiles use two columns 40 units in from the frame's left edge. Example: with 5
            // points, index 4 is centred in row 2.
            if (i==gpx.poi.length-1 && i%2==0) fl = MiscView.initv(new MiscRect((Misc.width-(dimbloc))/2,top+dimecartbloc*(i/2),dimbloc,dimbloc));
            else fl = MiscView.initv(new MiscRect(left+width*40/720+dimecartbloc*(i%2),top+dimecartbloc*(i/2),dimbloc,dimbloc));
            fl.setBackgroundResource(R.drawable.dialog_bg);
            fl.setClipToOutline(true);
            mainview.addView(fl);
            // The tag ends up as the point's index in the unsorted gpx.poi, found by identity. The
            // click runnable gets the tile view and can map it back to the array. It stays 0 if no
            // match is found.
            fl.setTag(0);
            for (int j=0;j<gpx.poi.length;j++) if (gpx.poi[j]==pp) fl.setTag(j);
            // The same ParamRunnable serves every tile. Each click stores the tapped view as its
            // param just before running it.
            fl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {_runnable.setparam(view);_runnable.run();}
                });
            // Points whose load target starts with this prefix show a large "+" on the green
            // colour instead of a picture and a name.
            if (pp.toloadgpx()!=null && pp.toloadgpx().startsWith("CODE@?")) {
                TextView tv1=MiscView.inittv( new MiscRect(0,0,dimbloc,dimbloc));
                tv1.setBackgroundColor(activity.getResources().getColor(R.color.vertRS));
                tv1.setTextColor(activity.getResources().getColor(R.color.blanc));
                tv1.setText("+");
                tv1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                // The glyph is sized at 300 units to nearly fill the 308-unit tile.
                tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 300f*width/720);
                tv1.setTypeface(Typeface.createFromAsset(activity.getAssets(), getfont(REGULAR)));
                // Top padding centres the glyph vertically, nudged up by 5 units.
                tv1.setPadding(0,(dimbloc-MiscView.giveheight(tv1,dimbloc))/2-Misc.givesize(5),0,0);
                fl.addView(tv1);
            } else {
                // Uses the first photo unless it is missing, a web link or a PDF. It then tries
                // the second photo, and finally background.jpg, so s is never null after this
                // block.
                String s = pp.hasphotoname(0);
                if (s==null || s.isEmpty() || s.startsWith("http") || s.endsWith(".pdf")) {
                    s = pp.hasphotoname(1);
                    if (s==null || s.isEmpty()) s = "background.jpg";
                }
                if (s!=null) {
                    iv = MiscView.initiv(s, new MiscRect(0, 0, dimbloc, dimbloc));
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    fl.addView(iv);
                }
                // Name band 64 units tall along the bottom of the tile, with the name passed
                // through getlanguage.
                TextView tv = MiscView.inittv(new MiscRect(0, dimbloc - width * 64 / 720, dimbloc, width * 64 / 720));
                tv.setBackgroundColor(activity.getResources().getColor(R.color.vertRS));
                tv.setTextColor(activity.getResources().getColor(R.color.blanc));
                tv.setText(Misc.getlanguage(pp.name, null));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f * width / 720);
                tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), getfont(REGULAR)));
                // Text measured taller than 34 units keeps no top padding so it fits the 64-unit
                // band. Shorter text is pushed down 18 px.
                int hhauteur = MiscView.giveheight(tv, dimbloc - 10);
                if (hhauteur > width * 34 / 720) tv.setPadding(5, 0, 5, 0);
                else tv.setPadding(5, 18, 5, 0);
                fl.addView(tv);
            }
        }
    }
    //------------------------------------------------------------------------------------------------------------
    public void closeviewpoi() {
        // Cancels anything still scheduled on the shared handler before the point's views go away.
        if (commonhandler!=null) {commonhandler.removeCallbacksAndMessages(null);commonhandler=null;}
        // A picture still downloading for this point is no longer awaited.
        httpcommandpoi=null;
        // Closes the PDF and stops sound and text-to-speech that viewpoint may have started.
        PDF.close();
        Misc.stopson();
        Misc.stopTTS();
        // The video is found by the id viewpoint gave it. It is stopped only while visible, and
        // the shared controller is released through Waypoint.closevideo.
        VideoView vv=mainview.findViewById(R.id.videoview);
        if (vv!=null && vv.getVisibility()==View.VISIBLE) {vv.stopPlayback();Waypoint.closevideo();}
        WebView wv=mainview.findViewById(R.id.webview);
        // Loading a blank page stops whatever the web view was showing or playing.
        if (wv!=null && wv.getVisibility()==View.VISIBLE) wv.loadUrl("about:blank");
    }
    //------------------------------------------------------------------------------------------------------------
    private void imagefromhttp(final Waypoint _wptpoi) {
        // hashttpname must be non-null here, which both callers check first.
        String tem=_wptpoi.hashttpname();
        if (tem.startsWith("http://")) tem="https://"+tem.substring(7);
        // Fetches the picture with GET into the temporary file "#temp.txt". The command is stored
        // in httpcommandpoi so that only this request's result is used.
        httpcommandpoi=HTTPManager.newcommand(false,tem, "#temp.txt","GET", null,false, 0, new ParamRunnable(null) {
            @Override
            public void run() {
                // A null param means no command came back, so there is nothing to free or show.
                if (param==null) return;
                ((HTTPCommand)param).set_free();
                // A newer request, or closeviewpoi, has replaced the field, so this result is
                // dropped.
                if (param!=httpcommandpoi) return;
                // View work is posted to the UI thread because this callback is run by the HTTP
                // manager.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {ImageView iv=mainview.findViewById(R.id.vue);
                        if (iv!=null) {_wptpoi.displayfilename("#temp.txt",iv,-1,0,0);}
                        // The temporary file is deleted whether or not it was shown.
                        Misc.givefile("#temp.txt").delete();
                    }});
            }});
    }
    //------------------------------------------------------------------------------------------------------------
    @SneakyThrows
    public void viewpoint(Waypoint _wptpoi) {
        String tot;
        // A sequence point with a link that is not a .gpx file goes straight to the game,
        // and nothing is shown here.
        if (_wptpoi.link!=null && !_wptpoi.link.endsWith(".gpx") && _wptpoi.typeinfo==Waypoint.SEQUENCE) {game.run(_wptpoi.link,false);return;}
        // Display mode is chosen in order: web page, PDF, video, then the picture-and-text layout.
        // A web link ending in .jpg or .jpeg, in any case, is treated as a picture. Example:
        // "A.JPG" becomes "a.jpg" and leaves tot null.
        if (_wptpoi.hashttpname()!=null) {
            // The lowercase copy is only used for the extension test. The URL is read again below
            // with its case preserved.
            tot=_wptpoi.hashttpname().toLowerCase();if (tot.endsWith(".jpg") || tot.endsWith(".jpeg")) tot=null;
        } else tot=null;
        // Every full-screen mode stops height/15 above the bottom. Example: height 1500 gives a
        // 1400 px area.
        if (tot!=null) {WebView vv=MiscView.initwv(new MiscRect(0,0,Misc.width,Misc.height-Misc.height/15));
            // Id lets closeviewpoi find this view and blank it.
            vv.setId(R.id.webview);
            mainview.addView(vv);
            tot=_wptpoi.hashttpname();
            if (tot.startsWith("http://")) tot="https://"+tot.substring(7);
            // Loads the https-upgraded address into the web view; the web mode ends here.
            MiscWebView.init(vv,tot,true);
            return;
        }
        // PDF points draw their pages into a plain image view covering the same area.
        if (_wptpoi.haspdfname()!=null) {
            ImageView iv= MiscView.initiv( null,new MiscRect(0,0,Misc.width,Misc.height-Misc.height/15));
            mainview.addView(iv);
            PDF.init(iv,_wptpoi.haspdfname(),true);
            // Sound plays alongside the PDF only when the sound option is on.
            // Only a point with its own sound replaces the approach sound already playing.
            if (options.sonok && _wptpoi.hassoundname()!=null) Misc.lanceson(_wptpoi.hassoundname(),false);
            // PDF mode ends here without any title or description text.
            return;
        }
        // Video points play the file named by their first photo entry.
        if (_wptpoi.hasvideo()) {
            VideoView wv = MiscView.initvv(new MiscRect(0,0,Misc.width,Misc.height-Misc.height/15));
            // Id lets closeviewpoi stop this playback.
            wv.setId(R.id.videoview);
            mainview.addView(wv);
            // Shared controller, stored on Waypoint. The empty hide override keeps the controls on
            // screen. Every key except Back is consumed. Back really hides the controls through
            // super.hide and returns false, so the press still reaches the activity.
            Waypoint.mc=new MediaController(activity) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    if (event.getKeyCode()==KeyEvent.KEYCODE_BACK) {
                        super.hide();
                        return false;
                    }
                    return true;
                }

                @Override
                public void hide() {
                }
            };
            // The controller is anchored to the video view and drives it as its media player.
            Waypoint.mc.setAnchorView(wv);
            Waypoint.mc.setMediaPlayer(wv);
            wv.setMediaController(Waypoint.mc);
            // The file name goes through Misc.givefile and is parsed as a URI for the video view.
            wv.setVideoURI(Uri.parse(Misc.givefile(_wptpoi.hasphotoname(0)).toString()));
            // Playback always starts from the beginning.
            wv.seekTo(0);
            wv.start();
            return;
        }
        // Picture-and-text layout: s1 is the title and contenu the description, both empty strings
        // when missing.
        String s1="";
        // hat is the usable height above the bottom strip shared by all modes.
        int hat=Misc.height-Misc.height/15;
        String contenu=_wptpoi.desc;
        if (contenu==null) contenu="";
        if (_wptpoi.name!=null) s1=_wptpoi.name;
        // Title and text are only translated when the route declares languages.
        if (gpx.pref.languages!=null) {s1= Misc.getlanguage(s1, null);contenu= Misc.getlanguage(contenu, null);}
        while (contenu.endsWith("\n")) contenu=contenu.substring(0,contenu.length()-1);
        // ww is the width of the 9:16 design frame, as in the other screens. Measures below scale
        // by ww/720.
        int ww=Misc.width;
        if (Misc.height<Misc.width*16/9) {ww=Misc.height*9/16;}
        // Default text panel height: 208 design units.
        int hatpanel=ww*208/720;
        // Points with a track show a full-height picture with a translucent text panel over its
        // lower part, a white line above the panel, and a tilted marker.
        if (_wptpoi.hasgpx()) {
            ImageView iv= MiscView.initiv(null,new MiscRect(0,0,Misc.width,hat));
            iv.setId(R.id.vue);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A web picture is filled in later by imagefromhttp. Otherwise the first picture from
            // cmt is drawn at once. With neither, the image view is never added.
            if (_wptpoi.hashttpname()!=null) {imagefromhttp(_wptpoi);mainview.addView(iv);}
            else if (_wptpoi.cmt!=null) {_wptpoi.index=0;_wptpoi.displaypicture(iv,-1,Misc.width,hat); mainview.addView(iv);}
            // Text panel along the bottom of the picture, with the point's text in the route's
            // text colour.
            TextView tv = MiscView.inittv(new MiscRect(0,hat-hatpanel,Misc.width,hatpanel));
            tv.setBackgroundColor(0x99414E11);
            tv.setText(contenu);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,28f*ww/720);
            tv.setTypeface(Typeface.createFromAsset(activity.getAssets(),getfont(LIGHT)));
            // Measured at full width minus 42 design units of padding on each side.
            int hauteur=MiscView.giveheight(tv,Misc.width-ww*2*42/720);
            // textcolor must be a string Color.parseColor accepts, or this throws
            // IllegalArgumentException.
            tv.setTextColor(Color.parseColor(gpx.pref.textcolor));
            // Text taller than the panel is wrapped in a scroll view of the same box. The text
            // then fills that box, with half-size vertical padding.
            if (hauteur>hatpanel) {
                ScrollView scrollView = MiscView.initsv(new MiscRect(0, hat - hatpanel, Misc.width, hatpanel));
                tv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                tv.setPadding(42*ww/720, 42*ww/720/2, 42*ww/720, 42*ww/720/2);
                tv.setMovementMethod(new ScrollingMovementMethod());
                scrollView.addView(tv);
                mainview.addView(scrollView);
            }
            else {
                // Text that fits is centred vertically, nudged up by 2 px.
                tv.setPadding(42*ww/720,(hatpanel-hauteur)/2-2,42*ww/720,0);
                mainview.addView(tv);
            }
            // One-pixel white line directly above the panel.
            FrameLayout fla=MiscView.initv(new MiscRect(0,hat-hatpanel-1,Misc.width,1));fla.setBackgroundColor(Color.WHITE);
            mainview.addView(fla);
            // Marker 109×175 units, centred horizontally. It starts 395 units above hat, so it
            // ends 220 units above hat, just over the panel top at 208.
            int hata=ww*109/720;
            iv= MiscView.initiv(null,new MiscRect((Misc.width-hata)/2,hat-ww*395/720,hata,ww*175/720));
            iv.setId(R.id.hasgpx);
            // Marker is composed on a 202×320 bitmap: the white marker asset first, then the
            // point's pictogram offset by (1, 39).
            Bitmap b0=Bitmap.createBitmap(202,320, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b0);
            Bitmap b0t=Misc.loadassetbitmap("mkblanc.png");
            if (b0t!=null) canvas.drawBitmap(b0t,0,0,null);
            // SRC_ATOP lets the pictogram paint only where the marker bitmap is already opaque.
            Paint paint = new Paint();paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            b0t=_wptpoi.displaypicto(null);
            if (b0t!=null) canvas.drawBitmap(b0t,1f,39f,paint);
            // The composed marker is shown tilted 6.5 degrees.
            iv.setImageBitmap(b0);iv.setRotation(6.5f);
            mainview.addView(iv);
        } else {
            // Points without a track: picture on top, and below it a white panel with a scrolling
            // title and text.
            TextView tv = MiscView.inittv(null);
            tv.setText(contenu);
            // Title and body share the same size, 26 design units.
            float taillec=26f*ww/720,taillet=taillec;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, taillec);
            tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), getfont(REGULAR)));
            tv.setTextColor(Color.BLACK);
            // With no picture, the white panel fills the content area down from the status bar.
            // Direction points instead keep 250 scaled units at the top for the arrow drawn later.
            if (!_wptpoi.hasphoto() && _wptpoi.hashttpname()==null)
                    hatpanel=hat-((_wptpoi.typeinfo!=Waypoint.ROUTE && _wptpoi.typeinfo!=Waypoint.ROUTED && _wptpoi.typeinfo!=Waypoint.ROUTEG)?Misc.statusbar:Misc.givesize(250));
            else {
                // Measured text height plus a 30-unit top padding, at full width minus 50 units on
                // each side.
                int hauteur=MiscView.giveheight(tv,Misc.width-(ww*2)*50/720)+ww*30/720;
                tv.setPadding(ww*50/720,ww*30/720,ww*50/720,0);
                // Text at least 52 units plus 15 px tall is aligned to the start edge. Shorter
                // text keeps its default alignment.
                if (hauteur>=52*ww/720+15) tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                // With text, the panel is the text plus three 30-unit margins, capped so the
                // picture keeps at least 588 units. Empty text gives a 0-height panel. Example: ww
                // = 1080 and hat = 1400 give a cap of 518; text of 300 px gives 435.
                if (!contenu.isEmpty()) {
                    int hauteur2=hauteur+3*ww*30/720;
                    hatpanel=hat-ww*588/720;
                    if (hauteur2<=hatpanel) hatpanel=hauteur2;
                    if (_wptpoi.hasvideo()) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(Misc.givefile(_wptpoi.hasphotoname(0)).getAbsolutePath());
                        int vidWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                        int vidHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                        retriever.release();
                        int nhat=Misc.width*vidWidth/vidHeight+hatpanel;
                        if (nhat<hat) hatpanel=hat-Misc.width*vidWidth/vidHeight;
                    }
                }
                else hatpanel=0;
            }
            // The picture fills everything above the panel, ht = hat − hatpanel.
            if (_wptpoi.hasphoto() || _wptpoi.hashttpname()!=null) {
                int ht=hat-hatpanel;
                ImageView iv= MiscView.initiv(null,new MiscRect(0,0,Misc.width,ht));
                iv.setId(R.id.vue);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // A web picture arrives later through imagefromhttp. Otherwise the first picture
                // is drawn now, sized to the screen width and ht.
                if (_wptpoi.hashttpname()!=null) imagefromhttp(_wptpoi); else {_wptpoi.index=0;_wptpoi.displaypicture(iv, -1, Misc.width, ht);}
                mainview.addView(iv);
            }
            // The white backing is drawn only when the panel has some height.
            if (hatpanel>0) {
                FrameLayout fla=MiscView.initv(new MiscRect(0,hat-hatpanel,Misc.width,hatpanel));fla.setBackgroundColor(Color.WHITE);
                mainview.addView(fla);
            }
            // The scroll view covers the panel box and holds a vertical layout: the title, then
            // the text, each with a 30-unit top margin.
            if (!s1.isEmpty() || !contenu.isEmpty()) {
                ScrollView scrollViewg=new ScrollView(Game.activity);
                MiscView.placeview(scrollViewg,new MiscRect(0,hat-hatpanel,Misc.width,hatpanel));
                mainview.addView(scrollViewg);
                LinearLayout linearLayout=new LinearLayout(activity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                scrollViewg.addView(linearLayout);
                // Title in semi-bold, only when the point has a name.
                if (!s1.isEmpty()) {
                    TextView tvt = MiscView.inittv(null);
                    tvt.setTextSize(TypedValue.COMPLEX_UNIT_PX, taillet);
                    tvt.setTypeface(Typeface.createFromAsset(activity.getAssets(), getfont(SBOLD)));
                    tvt.setTextColor(Color.BLACK);
                    tvt.setText(s1);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.topMargin = ww * 30 / 720;
                    tvt.setLayoutParams(params);
                    linearLayout.addView(tvt);
                }
                // The body TextView created above is reused here, so its earlier measurement
                // matches what is shown.
                if (!contenu.isEmpty()) {
                    // Replaces the padding set for measuring: the top is now 0 because the layout
                    // margin gives the spacing, and 30 units are added at the bottom.
                    tv.setPadding(ww*50/720,0,ww*50/720,ww*30/720);
                    LinearLayout.LayoutParams paramst = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);paramst.topMargin=ww*30/720;
                    tv.setLayoutParams(paramst);
                    linearLayout.addView(tv);
                }
            }
            // Direction points show a right, left or straight-on arrow centred in the top band
            // reserved above.
            if (_wptpoi.typeinfo==Waypoint.ROUTE || _wptpoi.typeinfo==Waypoint.ROUTED || _wptpoi.typeinfo==Waypoint.ROUTEG) {
                // Arrow of 350×250 units, centred at the top, matching the band kept free for
                // direction points.
                ImageView iv= MiscView.initiv(null,new MiscRect((Misc.width-Misc.givesize(350))/2,0,Misc.givesize(350),Misc.givesize(250)));
                mainview.addView(iv);
                switch (_wptpoi.typeinfo) {
                    case Waypoint.ROUTED:iv.setImageResource(R.drawable.f_droite);break;
                    case Waypoint.ROUTEG:iv.setImageResource(R.drawable.f_gauche);break;
                    case Waypoint.ROUTE:iv.setImageResource(R.drawable.f_continue);break;
                }
            }
            // Sound and speech start only when the sound option is on.
            if (options.sonok) {
                if (_wptpoi.hassoundname()!=null) Misc.lanceson(_wptpoi.hassoundname(), false);
                // Speech reads the raw desc, not the translated and trimmed contenu. It runs only
                // for points whose hastts is true.
                if (_wptpoi.desc!=null && _wptpoi.hastts()) Misc.lanceTTS(_wptpoi.desc);
            }
        }
    }
    //------------------------------------------------------------------------------------------------------------
    public static void popuplanguage() {
        // Full-screen translucent backdrop that holds the popup and is removed from mainview to
        // close it.
        FrameLayout bg = initv(new MiscRect(0,0, Misc.width, Misc.height)); // bg
        bg.setBackgroundColor(0x80000000);mainview.addView(bg);
        // An empty click listener swallows taps so the views underneath cannot be touched while
        // the popup is open.
        bg.setOnClickListener(new View.OnClickListener() {public void onClick(View view) { }});
        // Language card, 300×450 units, with the language icon.
        FrameLayout fl=gradientview(Misc.givesize(300), Misc.givesize(450),R.drawable.ic_language);
        bg.addView(fl);
        // hat walks down 60 units per offered language, starting 10 units below the header, so
        // each flag lines up with its radio button.
        int hat=Misc.givesize(10);
        RadioGroup rg=new RadioGroup(activity);rg.setOrientation(RadioGroup.VERTICAL);
        // Radio group at x = 80 units, 300 units tall. The group keeps exactly one of its buttons
        // checked.
        placeview(rg,new MiscRect(Misc.givesize(80), Misc.givesize(50)+hat, Misc.givesize(50), Misc.givesize(300)));
        fl.addView(rg);
        ImageView iv;RadioButton rb;
        // Each language the route offers adds a radio button with a fixed id, plus a flag at x =
        // 170 units that checks that button when tapped. The order is fr, en, es, de, it. Example:
        // a route offering only en and de puts their flags at 70 and 130 units.
        if (gpx.pref.haslng("fr")) {
            // Each button row is 60 units tall to match the flag spacing.
            hat+=Misc.givesize(60);rb=new RadioButton(activity);rb.setId(R.id.lng_fr);LinearLayout.LayoutParams params=new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            params.height=Misc.givesize(60); rb.setLayoutParams(params);rg.addView(rb);
            iv=initiv(null,new MiscRect(Misc.givesize(170),hat, Misc.givesize(60), Misc.givesize(40)));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);iv.setImageDrawable(activity.getResources().getDrawable(R.drawable.flag_fr));fl.addView(iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {RadioButton rb1=mainview.findViewById(R.id.lng_fr); rb1.setChecked(true);}});
        }
        // Same row for English; the ids of absent languages are never created.
        if (gpx.pref.haslng("en")) {
            hat+=Misc.givesize(60);rb=new RadioButton(activity);rb.setId(R.id.lng_en);LinearLayout.LayoutParams params=new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            params.height=Misc.givesize(60); rb.setLayoutParams(params);rg.addView(rb);
            iv=initiv(null,new MiscRect(Misc.givesize(170),hat, Misc.givesize(60), Misc.givesize(40)));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);iv.setImageDrawable(activity.getResources().getDrawable(R.drawable.flag_en));fl.addView(iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {RadioButton rb1=mainview.findViewById(R.id.lng_en); rb1.setChecked(true);}});
        }
        if (gpx.pref.haslng("es")) {
            hat+=Misc.givesize(60);rb=new RadioButton(activity);rb.setId(R.id.lng_es);LinearLayout.LayoutParams params=new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            params.height=Misc.givesize(60); rb.setLayoutParams(params);rg.addView(rb);
            iv=initiv(null,new MiscRect(Misc.givesize(170),hat, Misc.givesize(60), Misc.givesize(40)));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);iv.setImageDrawable(activity.getResources().getDrawable(R.drawable.flag_es));fl.addView(iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {RadioButton rb1=mainview.findViewById(R.id.lng_es); rb1.setChecked(true);}});
        }
        if (gpx.pref.haslng("de")) {
            hat+=Misc.givesize(60);rb=new RadioButton(activity);rb.setId(R.id.lng_de);LinearLayout.LayoutParams params=new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            params.height=Misc.givesize(60); rb.setLayoutParams(params);rg.addView(rb);
            iv=initiv(null,new MiscRect(Misc.givesize(170),hat, Misc.givesize(60), Misc.givesize(40)));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);iv.setImageDrawable(activity.getResources().getDrawable(R.drawable.flag_de));fl.addView(iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {RadioButton rb1=mainview.findViewById(R.id.lng_de); rb1.setChecked(true);}});
        }
        if (gpx.pref.haslng("it")) {
            hat+=Misc.givesize(60);rb=new RadioButton(activity);rb.setId(R.id.lng_it);LinearLayout.LayoutParams params=new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            params.height=Misc.givesize(60); rb.setLayoutParams(params);rg.addView(rb);
            iv=initiv(null,new MiscRect(Misc.givesize(170),hat, Misc.givesize(60), Misc.givesize(40)));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);iv.setImageDrawable(activity.getResources().getDrawable(R.drawable.flag_it));fl.addView(iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {RadioButton rb1=mainview.findViewById(R.id.lng_it); rb1.setChecked(true);}});
        }
        // A language that the route does not offer has no button to check.
        rb=mainview.findViewById(R.id.lng_fr); if (rb!=null) rb.setChecked(true);
        // The current language overrides the French default. If the current language is not
        // offered, French stays checked when present, or nothing is checked.
        if (Misc.language.equalsIgnoreCase("en")) {rb=mainview.findViewById(R.id.lng_en); if (rb!=null) rb.setChecked(true);}
        if (Misc.language.equalsIgnoreCase("es")) {rb=mainview.findViewById(R.id.lng_es); if (rb!=null) rb.setChecked(true);}
        if (Misc.language.equalsIgnoreCase("de")) {rb=mainview.findViewById(R.id.lng_de); if (rb!=null) rb.setChecked(true);}
        if (Misc.language.equalsIgnoreCase("it")) {rb=mainview.findViewById(R.id.lng_it); if (rb!=null) rb.setChecked(true);}
        // Confirm button, 80×40 units, centred near the bottom of the card.
        iv=initiv(null,new MiscRect(Misc.givesize(110), Misc.givesize(370), Misc.givesize(80), Misc.givesize(40)));
        GradientDrawable gd=new GradientDrawable();gd.setCornerRadius(Misc.givesize(8));gd.setColor(activity.getResources().getColor(R.color.orangeRS));
        iv.setBackground(gd);iv.setPadding(Misc.givesize(5),Misc.givesize(5),Misc.givesize(5),Misc.givesize(5));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);iv.setColorFilter(Color.WHITE);iv.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_valid));fl.addView(iv);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads each offered button, and Misc.language takes the checked one. With none
                // checked it keeps its previous value.
                RadioButton rb=mainview.findViewById(R.id.lng_fr);
                if (rb!=null) {if (rb.isChecked()) Misc.language="fr";}
                rb=mainview.findViewById(R.id.lng_en);
                if (rb!=null) {if (rb.isChecked()) Misc.language="en";}
                rb=mainview.findViewById(R.id.lng_es);
                if (rb!=null) {if (rb.isChecked()) Misc.language="es";}
                rb=mainview.findViewById(R.id.lng_de);
                if (rb!=null) {if (rb.isChecked()) Misc.language="de";}
                rb=mainview.findViewById(R.id.lng_it);
                if (rb!=null) {if (rb.isChecked()) Misc.language="it";}
                // The choice is saved before the popup is removed.
                options.savepreferences();
                mainview.removeView(bg);
                // Returns to the settings popup, which rebuilds its language row with the new
                // name.
                Common.popupsettings();
            }});
    }
    //------------------------------------------------------------------------------------------------------------
    private static void endsettings() {
        // Reads the switches back by id, so it must run while the settings popup is still
        // attached. After its removal findViewById returns null and isChecked throws.
        Switch s=mainview.findViewById(R.id.followgps);
        options.followgps=s.isChecked();
        s=mainview.findViewById(R.id.poiauto);
        options.poiauto=s.isChecked();
        s=mainview.findViewById(R.id.sonok);
        options.sonok=s.isChecked();
        s=mainview.findViewById(R.id.alertloin);
        options.alertloin=s.isChecked();
        s=mainview.findViewById(R.id.modeeco);
        options.modeeco=s.isChecked();
        // Persists all five flags at once.
        options.savepreferences();
    }
    //------------------------------------------------------------------------------------------------------------
    public static void popupsettings() {
        // Same blocking backdrop pattern as the other popups.
        FrameLayout bg = initv(new MiscRect(0,0, Misc.width, Misc.height)); // bg
        bg.setBackgroundColor(0x80000000);mainview.addView(bg);
        // An empty click listener swallows taps so the views underneath cannot be touched.
        bg.setOnClickListener(new View.OnClickListener() {public void onClick(View view) { }});
        FrameLayout fl=gradientview(Misc.givesize(300), Misc.givesize(500),R.drawable.ic_settings);
        bg.addView(fl);
        // Rows start 70 units down and step 55 units, one per option.
        int hat=Misc.givesize(70);
        //--------------------------------------------------------------------------------------------------------
        Switch s=MiscView.initsw(new MiscRect(Misc.givesize(30), hat, Misc.givesize(240), Misc.givesize(60)));
        //--------------------------------------------------------------------------------------------------------
        s.setTextSize(TypedValue.COMPLEX_UNIT_PX,Misc.givesize(15));
        s.setTextColor(Misc.activity.getResources().getColor(R.color.gris_sombre));
        s.setText(Misc.activity.getResources().getText(R.string.settings_show));
        // Each switch starts from the current Options value. Its id is how endsettings reads it
        // back: GPS follow, automatic points, sound, far-away alert and eco mode.
        s.setChecked(options.followgps);s.setId(R.id.followgps);
        //--------------------------------------------------------------------------------------------------------
        fl.addView(s);
        //--------------------------------------------------------------------------------------------------------
        hat+=Misc.givesize(55);
        s=MiscView.initsw(new MiscRect(Misc.givesize(30), hat, Misc.givesize(240), Misc.givesize(60)));
        //--------------------------------------------------------------------------------------------------------
        s.setTextSize(TypedValue.COMPLEX_UNIT_PX,Misc.givesize(15));
        s.setTextColor(Misc.activity.getResources().getColor(R.color.gris_sombre));
        s.setText(Misc.activity.getResources().getText(R.string.settings_display));
        // Second switch: automatic display of points.
        s.setChecked(options.poiauto);s.setId(R.id.poiauto);
        //--------------------------------------------------------------------------------------------------------
        fl.addView(s);
        //--------------------------------------------------------------------------------------------------------
        hat+=Misc.givesize(55);
        s=MiscView.initsw(new MiscRect(Misc.givesize(30), hat, Misc.givesize(240), Misc.givesize(60)));
        //--------------------------------------------------------------------------------------------------------
        s.setTextSize(TypedValue.COMPLEX_UNIT_PX,Misc.givesize(15));
        s.setTextColor(Misc.activity.getResources().getColor(R.color.gris_sombre));
        s.setText(Misc.activity.getResources().getText(R.string.settings_sound));
        // Third switch: sound, which also gates text-to-speech in viewpoint.
        s.setChecked(options.sonok);s.setId(R.id.sonok);
        //--------------------------------------------------------------------------------------------------------
        fl.addView(s);
        //--------------------------------------------------------------------------------------------------------
        hat+=Misc.givesize(55);
        s=MiscView.initsw(new MiscRect(Misc.givesize(30), hat, Misc.givesize(240), Misc.givesize(60)));
        //--------------------------------------------------------------------------------------------------------
        s.setTextSize(TypedValue.COMPLEX_UNIT_PX,Misc.givesize(15));
        s.setTextColor(Misc.activity.getResources().getColor(R.color.gris_sombre));
        s.setText(Misc.activity.getResources().getText(R.string.settings_away));
        // Fourth switch: the far-away alert.
        s.setChecked(options.alertloin);s.setId(R.id.alertloin);
        //--------------------------------------------------------------------------------------------------------
        fl.addView(s);
        //--------------------------------------------------------------------------------------------------------
        hat+=Misc.givesize(55);
        s=MiscView.initsw(new MiscRect(Misc.givesize(30), hat, Misc.givesize(240), Misc.givesize(60)));
        //--------------------------------------------------------------------------------------------------------
        s.setTextSize(TypedValue.COMPLEX_UNIT_PX,Misc.givesize(15));
        s.setTextColor(Misc.activity.getResources().getColor(R.color.gris_sombre));
        s.setText(Misc.activity.getResources().getText(R.string.settings_hide));
        // Fifth switch: eco mode.
        s.setChecked(options.modeeco);s.setId(R.id.modeeco);
        //--------------------------------------------------------------------------------------------------------
        fl.addView(s);
        //-------------------------------------------------------------------------------------
        FrameLayout fl2;TextView tv;ImageView iv;
        // A language row appears only when the route declares languages. It shows the current
        // language name, or a generic label for any other code.
        if (gpx.pref.languages!=null) {hat+=Misc.givesize(55);
            fl2=MiscView.initv(new MiscRect(Misc.givesize(30),hat,Misc.givesize(240),Misc.givesize(60)));
            tv=MiscView.inittv(new MiscRect(0,Misc.givesize(10), Misc.givesize(240), Misc.givesize(60)));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,Misc.givesize(15));
            tv.setTextColor(Misc.activity.getResources().getColor(R.color.gris_sombre));
            tv.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            tv.setText("Language   >");
            if (Misc.language.equalsIgnoreCase("fr")) tv.setText("Français");
            if (Misc.language.equalsIgnoreCase("en")) tv.setText("Anglais");
            if (Misc.language.equalsIgnoreCase("es")) tv.setText("Español");
            if (Misc.language.equalsIgnoreCase("de")) tv.setText("Deutsch");
            if (Misc.language.equalsIgnoreCase("it")) tv.setText("Italiano");
            fl2.addView(tv);
            // Language icon at the right end of the row, sized in dp.
            iv=MiscView.initiv(null, new MiscRect(Misc.givesize(240)-(int)(40*Misc.getdensity()), 0, (int)(40*Misc.getdensity()), (int)(40*Misc.getdensity())));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageDrawable(Misc.activity.getResources().getDrawable(R.drawable.ic_language));
            iv.setColorFilter(activity.getResources().getColor(R.color.vertRS));
            fl2.addView(iv);
            fl.addView(fl2);
            // Saves the switches before removing the popup, because endsettings needs them
            // attached, then opens the language popup.
            fl2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {Common.endsettings();mainview.removeView(bg);Common.popuplanguage();}});
        }
        //------------------------------------------------------------------------------------
        ImageView iv2=initiv(null,new MiscRect(Misc.givesize(110), Misc.givesize(420), Misc.givesize(80), Misc.givesize(40)));
        // Confirm button 420 units down, inside the 500-unit card.
        GradientDrawable gd=new GradientDrawable();gd.setCornerRadius(Misc.givesize(8));gd.setColor(activity.getResources().getColor(R.color.orangeRS));
        iv2.setBackground(gd);iv2.setPadding(Misc.givesize(5),Misc.givesize(5),Misc.givesize(5),Misc.givesize(5));
        iv2.setScaleType(ImageView.ScaleType.FIT_CENTER);iv2.setColorFilter(Color.WHITE);iv2.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_valid));fl.addView(iv2);
        // Saves the switches, then closes. aftersettings is not run here.
        iv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {Common.endsettings();mainview.removeView(bg);}});
    }
    //------------------------------------------------------------------------------------------------------------
    public void popupinfo(Location _l, GPX _g) {
        // Hemisphere letter comes from the sign, so a latitude of exactly 0 prints S and a
        // longitude of 0 prints W. The number keeps its own sign. Example: −3.5 prints "W
        // -3.50000".
        String s = activity.getResources().getString(R.string.poi_lat)+" : ";
        if (_l.getLatitude()>0) s+="N ";else s+="S ";
        // String.format uses the default locale, so the decimal separator can be a comma.
        s+=String.format("%.5f",_l.getLatitude())+"\n\n";
        s+=activity.getResources().getString(R.string.poi_lon)+" : ";
        if (_l.getLongitude()>0) s+="E ";else s+="W ";
        s+=String.format("%.5f",_l.getLongitude())+"\n\n";
        String ss="";
        // Track details are added only when trackdistance returns true. Otherwise the second block
        // stays empty.
        if (_g.trackdistance(_l.getLatitude(),_l.getLongitude())) {
            // Close to the track: details of the nearest track point, whose indexes trackdistance
            // leaves in memoi, memoj and memok.
            if (_g.disttrack<1000) {
                // The segment and point found are read straight from those indexes, so they must
                // be valid for trk.
                Segment seg=_g.trk[_g.memoi].seg[_g.memoj];
                Waypoint tp= seg.wpt[_g.memok];
                // Altitude of the point, followed by the route's minimum and maximum altitude.
                s+=activity.getResources().getString(R.string.poi_alt)+" : "+String.format("%.0f m",tp.altitude);
                s+=" ("+String.format("%.0f",_g.optim.getminalt())+"/"+String.format("%.0f",_g.optim.getmaxalt())+")\n\n";
                // When the stage distance differs from the total distance, the track is split into
                // stages. The stage end is the next stage point from the current point onward,
                // or the segment end if there is none.
                if (tp.distance!=tp.distanceetape || seg.wpt[seg.wpt.length-1].distance!=seg.wpt[seg.wpt.length-1].distanceetape) {
                    // dd defaults to the stage distance at the segment's last point, then takes
                    // that of the first stage point from the current index on. Example: 1200 m
                    // into a stage ending at 3500 m prints 2.300 km to go.
                    double dd=seg.wpt[seg.wpt.length-1].distanceetape;
                    // The scan starts at the current point itself, so standing on a stage point
                    // uses that point's own stage distance.
                    for (int j=_g.memok;j<seg.wpt.length;j++) if (seg.wpt[j].typeinfo == Waypoint.ETAPE) {dd=seg.wpt[j].distanceetape;break;}
                    // Shows the distance in the stage with the whole distance in parentheses.
                    // Divided by 1000 and printed as km.
                    ss+=activity.getResources().getString(R.string.poi_dist)+" : "+String.format("%.3f",tp.distanceetape/1000)+" km ("+String.format("%.1f",tp.distance/1000)+")\n\n";
                    // Remaining distance in the stage, then remaining distance in the whole
                    // segment, both in km.
                    ss+=activity.getResources().getString(R.string.poi_arr)+" : "+String.format("%.3f",(dd-tp.distanceetape)/1000)+" km ("+String.format("%.3f",(seg.distancetotale-tp.distance)/1000)+")\n\n";
                } else {
                    ss+=activity.getResources().getString(R.string.poi_dist)+" : "+String.format("%.3f",tp.distance/1000)+" km\n\n";
                    ss+=activity.getResources().getString(R.string.poi_arr)+" : "+String.format("%.3f",(seg.distancetotale-tp.distance)/1000)+"km\n\n";
                }
                // Climb so far against the segment's total climb.
                ss+="Dénivelée positive : "+String.format("%.0f / %.0f",tp.denivelee,seg.deniveleetotale)+"m";
            } else {
                // Far from the track: distance to the start and total climb of the selected line.
                ss+=activity.getResources().getString(R.string.poi_dep)+" : "+String.format("%.3f",_g.distdepart/1000)+"km\n\n";
                ss+=activity.getResources().getString(R.string.poi_deniv)+" : "+String.format("%.0f",_g.givelineselected().deniveleetotale)+"m";
            }
        }
        // Same blocking backdrop pattern as the other popups.
        FrameLayout bg = initv(new MiscRect(0,0, Misc.width, Misc.height)); // bg
        bg.setBackgroundColor(0x80000000);mainview.addView(bg);
        bg.setOnClickListener(new View.OnClickListener() {public void onClick(View view) { }});
        // Info card, 300×450 units, with the mentions icon.
        FrameLayout fl=gradientview(Misc.givesize(300), Misc.givesize(450),R.drawable.ic_mentions);
        bg.addView(fl);
        int hat=Misc.givesize(70);
        // Coordinates and altitude in bold at 18 units. The route block follows 100 units lower at
        // 15 units.
        TextView tv=inittv(new MiscRect(Misc.givesize(10), hat, Misc.givesize(280), Misc.givesize(100)));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,Misc.givesize(18));
        tv.setTypeface(null, Typeface.BOLD);tv.setTextColor(Misc.activity.getResources().getColor(R.color.gris_fonce));
        tv.setText(s);fl.addView(tv);
        hat+=Misc.givesize(100);
        tv=inittv(new MiscRect(Misc.givesize(10), hat, Misc.givesize(280), Misc.givesize(100)));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,Misc.givesize(15));
        tv.setTextColor(Misc.activity.getResources().getColor(R.color.gris_fonce));
        tv.setText(ss);fl.addView(tv);
        // Confirm only closes the card; nothing is saved.
        ImageView iv=initiv(null,new MiscRect(Misc.givesize(110), Misc.givesize(370), Misc.givesize(80), Misc.givesize(40)));
        GradientDrawable gd=new GradientDrawable();gd.setCornerRadius(Misc.givesize(8));gd.setColor(activity.getResources().getColor(R.color.orangeRS));
        iv.setBackground(gd);iv.setPadding(Misc.givesize(5),Misc.givesize(5),Misc.givesize(5),Misc.givesize(5));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);iv.setColorFilter(Color.WHITE);iv.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_valid));fl.addView(iv);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {mainview.removeView(bg);}});
    }
    //------------------------------------------------------------------------------------------------------------
    public void popupfilters(final Runnable _callafter) {
        // Created lazily with one choice per filter, each starting at the first item.
        if (gpx.pref.selected==null) {
            gpx.pref.selected = new int[gpx.pref.filtres.size()];
            for (int i = 0; i < gpx.pref.filtres.size(); i++) {
                gpx.pref.selected[i] = 0;
            }
        }
        FrameLayout bg = initv(new MiscRect(0,0, Misc.width, Misc.height)); // bg
        bg.setBackgroundColor(0x80000000);mainview.addView(bg);
        bg.setOnClickListener(new View.OnClickListener() {public void onClick(View view) { }});
        FrameLayout fl=gradientview(Misc.givesize(300), Misc.givesize(450),R.drawable.ic_sort);
        bg.addView(fl);
        int hat=Misc.givesize(70);
        Filtre f;
        TextView tv;Spinner sp;ImageView iv;
        // One row per filter: a title, a spinner over its items, and a dropdown icon.
        for (int i=0;i<gpx.pref.filtres.size();i++) {
            f=gpx.pref.filtres.get(i);
            // Rows are spaced 100 raw pixels apart and offsets use that step, while the other
            // sizes go through givesize.
            tv=inittv(new MiscRect(Misc.givesize(20), hat+100*i, Misc.givesize(260), 100));
            tv.setText(f.title);tv.setTextSize(12);tv.setTextColor(Color.BLACK);tv.setBackgroundColor(Color.WHITE);
            fl.addView(tv);
            sp = new Spinner(activity,Spinner.MODE_DROPDOWN);
            // Spinner 22 units under the filter title, 40 units tall.
            placeview(sp,new MiscRect(Misc.givesize(20), hat+Misc.givesize(22)+100*i, Misc.givesize(260), Misc.givesize(40)));
            // Configure l'adaptateur avec un layout personnalisé
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_list_item, f.items);
            // Appliquer le fond personnalisé
            GradientDrawable gd=new GradientDrawable();gd.setCornerRadius(Misc.givesize(8));gd.setColor(activity.getResources().getColor(R.color.light_gray));
            sp.setBackground(gd);
            // Closed and open states use separate item layouts.
            adapter.setDropDownViewResource(R.layout.spinner_item);sp.setAdapter(adapter);
            // Shows the stored choice. The tag holds the filter index, which the listener reads
            // back to know which slot to write.
            sp.setSelection(gpx.pref.selected[i]);sp.setTag(i);
            // Each change is written straight into gpx.pref.selected, so the choice holds even if
            // the popup is only closed.
            sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {int ii=(int)parent.getTag(); gpx.pref.selected[ii] = position;}
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            fl.addView(sp);
            // Dropdown icon drawn over the right end of the spinner.
            iv=initiv(null, new MiscRect(Misc.givesize(250), hat+Misc.givesize(27)+100*i, Misc.givesize(30), Misc.givesize(30)));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);iv.setColorFilter(activity.getResources().getColor(R.color.gris_fonce));iv.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_fb));
            fl.addView(iv);
        }
        // Confirm button, 370 units down in the 450-unit card.
        ImageView iv2=initiv(null,new MiscRect(Misc.givesize(110), Misc.givesize(370), Misc.givesize(80), Misc.givesize(40)));
        GradientDrawable gd=new GradientDrawable();gd.setCornerRadius(Misc.givesize(8));gd.setColor(activity.getResources().getColor(R.color.orangeRS));
        iv2.setBackground(gd);iv2.setPadding(Misc.givesize(5),Misc.givesize(5),Misc.givesize(5),Misc.givesize(5));
        iv2.setScaleType(ImageView.ScaleType.FIT_CENTER);iv2.setColorFilter(Color.WHITE);iv2.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_valid));fl.addView(iv2);
        iv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choices are already stored, so closing only removes the backdrop before handing
                // control back.
                mainview.removeView(bg);
                // The callback runs after the popup is gone and must not be null.
                _callafter.run();
            }});
    }
}
