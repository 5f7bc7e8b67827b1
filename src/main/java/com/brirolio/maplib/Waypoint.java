/*
 * A point of interest on a map, built from a parsed GPX-style element (Balise) and written back
 * with the same tag names by save, so a saved point can be read in again. The cmt field carries
 * several formats, chosen by its first two characters: "#$" is a JSON save record with an optional
 * {type} prefix, "##" is an extended JSON record read through PointX, "#*" is a base64 photo name,
 * and anything else is an inline base64 image. The has* and give* methods decode cmt again on
 * every call rather than caching it. Icons flow from displaypicto (picto, then typeinfo, then JSON
 * save type) into givemapicon, which scales and caches a map BitmapDescriptor; affectvar and
 * initrun clear those caches so the next call rebuilds them. The static mc and currentlocation are
 * shared by all waypoints.
 */
package com.brirolio.maplib;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;

import com.brirolio.misclib.Misc;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

// un point d'interet

public class Waypoint {
    public String name = null;
    public String desc = null;
    public String link = null;
    public String cmt = null;
    public String picto = null;
    public long timestamp = 0;
    public double altitude = 0;
    public double latitude = 0;
    public double longitude = 0;
    public double distance = 0;
    public double denivelee = 0;
    public int typeinfo = NORMAL;
    /**
     * Selects which photo hasphotoname returns for displaypicture: 0 is "Photo", 1 "Photo2", 2
     * "Photo3".
     */
    public int index = 0;   // si photo multiple, 0 à N
    /**
     * Icon caches: bmppicto holds the loaded picto bitmap and prevpicto the picto string it came
     * from, and bmpdesc holds the scaled map marker; all three are cleared together when picto is
     * changed through affectvar or initrun.
     */
    private BitmapDescriptor bmpdesc = null;
    private String prevpicto = null;
    private Bitmap bmppicto = null;

    public static final int NORMAL = 0;
    public static final int ROUTE = 1;
    public static final int PATRIMOINE = 2;
    public static final int DEPART = 3;
    public static final int ARRIVEE = 4;
    public static final int ETAPE = 6;
    public static final int ROUTED  = 7;
    public static final int ROUTEG  = 8;
    public static final int SEQUENCE = 9;   // sequence de points d'interet

    /**
     * Stage number and per-stage totals; etape is the number drawn onto the ETAPE icon.
     */
    public int etape;
    public double distanceetape;
    public double deniveleeetape;

    public static final int INVISIBLE = 0;
    public static final int VISIBLE = 1;
    public static final int FINISHED = 2;
    public static final int SELECTED = 3;
    /**
     * Holds one of the four states below; isvisible tests only its low four bits.
     */
    public int visible = VISIBLE;
    public boolean alreadyseen = false; // choisit la partie du picto après '#'
    public static MediaController mc = null;
    protected String markerid = null;
    /**
     * Shared last known position, used by givevarvalue to answer the "distance" variable.
     */
    public static Location currentlocation = null;

    /**
     * Copies lat and lon from the element's attributes and the known child tags into fields,
     * leaving every other field at its default; a null element gives a point at 0,0 with no text.
     */
    public Waypoint (Balise b) {
        if (b == null) return;

        if (b.paramname != null) {
            for (int i = 0; i < b.paramname.length; i++) {
                if (b.paramname[i].equalsIgnoreCase("lat")) {
                    latitude = Double.parseDouble(b.paramvalue[i]);
                }
                if (b.paramname[i].equalsIgnoreCase("lon")) {
                    longitude = Double.parseDouble(b.paramvalue[i]);
                }
            }
        }
        if (b.balise != null) {
            for (int i = 0; i < b.balise.length; i++) {
                // A child with no name ends the whole parse, so any later children are not read.
                if (b.balise[i].name == null) return;
                if (b.balise[i].name.equalsIgnoreCase("name")) {
                    // A name whose text is exactly "Balise" (any case) is ignored and name stays
                    // null.
                    if ((b.balise[i].content != null)
                            && (!b.balise[i].content.equalsIgnoreCase("Balise")) ) {
                        name = b.balise[i].content;
                    }
                    continue;
                }
                if (b.balise[i].name.equalsIgnoreCase("desc")) {
                    desc = b.balise[i].content;
                    continue;
                }
                if (b.balise[i].name.equalsIgnoreCase("link")) {
                    link = b.balise[i].content;
                    continue;
                }
                if (b.balise[i].name.equalsIgnoreCase("picto")) {
                    picto = b.balise[i].content;
                    continue;
                }
                if (b.balise[i].name.equalsIgnoreCase("cmt")) {
                    cmt = b.balise[i].content;
                    continue;
                }
                if (b.balise[i].name.equalsIgnoreCase("inf")) {
                    typeinfo = Integer.valueOf(b.balise[i].content);
                    continue;
                }
                if (b.balise[i].name.equalsIgnoreCase("ele")) {
                    if (b.balise[i].content != null) {
                        altitude = Double.parseDouble(b.balise[i].content);
                    }
                    continue;
                }
                if (b.balise[i].name.equalsIgnoreCase("time")) {
                    if (b.balise[i].content != null) {
                        timestamp = Misc.datetimestamp(b.balise[i].content, 0);
                    }
                }
            }
        }
    }

    /**
     * Always copies the text fields and picto; with sub it also copies type, time, altitude and
     * position. Distance, visibility, index and the icon caches are never copied.
     */
    public void copyfrom(Waypoint wpt, boolean sub) {
        this.name = wpt.name;
        this.desc = wpt.desc;
        this.link = wpt.link;
        this.cmt = wpt.cmt;
        this.picto = wpt.picto;
        if (sub) {
            this.typeinfo = wpt.typeinfo;
            this.timestamp = wpt.timestamp;
            this.altitude = wpt.altitude;
            this.latitude = wpt.latitude;
            this.longitude = wpt.longitude;
        }
    }

    /**
     * True as soon as any text field is set; picto alone does not count. save uses this to decide
     * whether to write the inf tag.
     */
    public boolean hascomment() {
        if (name != null) return true;
        if (desc != null) return true;
        if (link != null) return true;
        if (cmt != null) return true;
        return false;
    }

    public void delcomment() {
        name = null;
        desc = null;
        link = null;
        cmt = null;
    }

    /**
     * distanceBetween puts the distance in metres in the first slot and bearings in the others, so
     * the array needs three slots and only d[0] is returned.
     */
    public float distance(Location l) {
        float d[] = new float[3];
        Location.distanceBetween(l.getLatitude(), l.getLongitude(), latitude, longitude, d);
        return d[0];
    }

    public float distancell(LatLng l) {
        float d[] = new float[3];
        Location.distanceBetween(l.latitude, l.longitude, latitude, longitude, d);
        return d[0];
    }


	// distance avec un autre waypoint
    public float distancewpt(Waypoint w) {
        float d[] = new float[3];
        Location.distanceBetween(w.latitude, w.longitude, latitude, longitude, d);
        return d[0];
    }

	
	// sauve
    public void save(File f, String mrkorwpt) {
        // Opens the element named by mrkorwpt with lat and lon attributes plus ele and time;
        // timestamp is multiplied by 1000 before formatting. The tags match the ones the
        // constructor reads.
        Misc.ecrirefichierexterne(f, "<" + mrkorwpt + " lat=\"" + latitude + "\" lon=\"" + longitude + "\"><ele>" + altitude + "</ele><time>"
                + Misc.timestampdate(timestamp*1000, 2) + "</time>");
        if (name != null) Misc.ecrirefichierexterne(f, "<name>" + name + "</name>");
        if (desc != null) Misc.ecrirefichierexterne(f, "<desc>" + desc + "</desc>");
        if (link != null) Misc.ecrirefichierexterne(f, "<link>" + link + "</link>");
        if (picto != null) Misc.ecrirefichierexterne(f, "<picto>" + picto + "</picto>");
        if (cmt != null) Misc.ecrirefichierexterne(f, "<cmt>" + cmt + "</cmt>");
        // typeinfo is written only for points with text, so a point without text is read back as
        // NORMAL.
        if (hascomment()) Misc.ecrirefichierexterne(f, "<inf>" + typeinfo + "</inf>");
        Misc.ecrirefichierexterne(f, "</" + mrkorwpt + ">");
    }

	
	// trouve l'icone associée à l'image définie par le picto
    public Bitmap displaypicto (GPX gpx) {
        Bitmap b = null;

        // Cache hit only when a bitmap is loaded and picto is still the same String object it was
        // loaded from; assigning picto a new object forces a reload.
        if ((bmppicto != null) && (prevpicto == picto)) return bmppicto;
        if ((picto != null) && (!picto.isEmpty())) {
        	// A picto like "a#b" gives "a" before the point is seen and "b" once alreadyseen is
        	// set; a ".png" suffix is added if missing, so "a" loads "a.png".
        	int index = picto.indexOf ('#');
        	String p;
        	if (index < 0)  {
        		p = picto;
        	} else {
        	    if (alreadyseen) {
        	        p = picto.substring(index + 1);
                } else {
        		    p = picto.substring(0, index);
                }
        	}
        	
            if (!p.endsWith(".png")) p += ".png";
            // Looks in the app assets first, then falls back to a file, located through the GPX
            // when one is given.
            bmppicto = Misc.loadassetbitmap(p);
            if (bmppicto == null) {
            	if (gpx == null) {
            		bmppicto = Misc.loadbitmap(Misc.givefile(p));
                } else {
    				bmppicto = Misc.loadbitmap(gpx.GPXfindfile(p));
            	}
            }
            prevpicto = picto;
            bmpdesc = null;
            if (bmppicto != null) return bmppicto;
            // On failure picto is cleared, so later calls go to the typeinfo branch instead of
            // retrying, and the default info icon is returned without being cached.
            prevpicto = null;
            picto = null;
            return Misc.loadassetbitmap("mk-info.png");
        }

        // With no picto the cached picto bitmap is freed and the icon comes from typeinfo;
        // prevpicto is set to null so givemapicon can keep its marker cached.
        if (bmppicto != null) bmppicto.recycle();
        bmppicto = null;
        bmpdesc = null;
        prevpicto = picto;
        switch (typeinfo) {
            case DEPART:    return Misc.loadassetbitmap("mk-d.png");
            case ARRIVEE:   return Misc.loadassetbitmap("mk-a.png");
            case PATRIMOINE:return Misc.loadassetbitmap("mk-patrimoine.png");
            case ROUTE:
            case ROUTED:
            case ROUTEG:    return Misc.loadassetbitmap("mk-route.png");
            // Draws the stage number in bold on the stage icon: a one-digit number starts at 38%
            // of the width, two or more digits at 24%, both with the baseline at 46% of the
            // height.
            case ETAPE:     b = Misc.loadassetbitmap("mk-e.png");
                            String s = "" + etape;
                            Canvas canvas = new Canvas(b);
                            Paint paint = new Paint();
                            paint.setColor(Color.BLACK);
                            paint.setAntiAlias(true);
                            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                            paint.setTextSize(Misc.givesize(28));
                            if (s.length() < 2) {
                                canvas.drawText(s, b.getWidth() * 38 / 100, b.getHeight() * 46 / 100, paint);
                            } else {
                                canvas.drawText(s, b.getWidth() * 24 / 100, b.getHeight() * 46 / 100, paint);
                            }
                            return (b);
        }
        // For "#$" records, isjsonsav guarantees jsonsavtype returns a non-null string, possibly
        // empty, which then falls through to the info icon.
        if (isjsonsav()) {
            String t = jsonsavtype();
            if (t.equalsIgnoreCase("gironde")) return Misc.loadassetbitmap("mkr-walk.png");
            if (t.equalsIgnoreCase("seine")) return Misc.loadassetbitmap("mkr-bike.png");
            if (t.equalsIgnoreCase("patrimoine")) {
                // The icon is picked from the record's TYPE and SOUS_TYPE and stored in picto, so
                // the next call takes the picto branch instead of decoding the JSON again; a TYPE
                // matching none of the tests keeps mk-patrimoine.png.
                if (picto == null) {
                    PointSAVpatrimoine p = new PointSAVpatrimoine(givejson());
                    picto = "mk-patrimoine.png";
                    if (p.TYPE.equalsIgnoreCase("Patrimoine culturel")) {
                        if (p.SOUS_TYPE.equalsIgnoreCase("Religieux")) picto = "mkr-moulin.png";
                        if (p.SOUS_TYPE.equalsIgnoreCase("Architectural")) picto = "mkr-music.png";
                    }
                    if (p.TYPE.equalsIgnoreCase("Patrimoine naturel")) picto = "mkr-leaf.png";
                    if (p.TYPE.equalsIgnoreCase("Activité touristique")) picto = "mkr-sport.png";
                    if (p.TYPE.equalsIgnoreCase("Hébergement")) picto = "mkr-bed.png";
                    if (p.TYPE.equalsIgnoreCase("Restauration")) picto = "mkr-resto.png";
                    if (p.TYPE.equalsIgnoreCase("Servide transports")) picto = "mkr-sea.png";
                    if (p.TYPE.equalsIgnoreCase("Commerce")) picto = "mkr-shop.png";
                }
                return Misc.loadassetbitmap(picto);
            }
        }
        return Misc.loadassetbitmap("mk-info.png");
    }

	
	// icone pour jeu de chasse aux cartes
    public Bitmap displaypictogame (GPX gpx) {
        // Points with a picto use the normal icon; others get the base game marker, resized and
        // coloured by state.
        if ((picto != null) && (!picto.isEmpty())) return displaypicto (gpx);

        AssetManager assetManager = Carte.activity.getAssets();
        Bitmap bmp = null;
		
        try {
            InputStream is = assetManager.open("mk-base.png");
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Decoded as mutable so the bitmap can be changed further; INVISIBLE, or any unlisted
            // value, returns the base bitmap unchanged.
            opt.inMutable = true;

            bmp = BitmapFactory.decodeStream(is, null, opt);
            is.close();
        } catch (IOException e) {
            return null;
        }
        if (bmp == null) return null;

        switch (visible) {
            case FINISHED:
                bmp = Misc.resizebitmap(bmp, 50, Color.GREEN);
                break;
            case VISIBLE:
                bmp = Misc.resizebitmap(bmp, 50, Color.BLUE);
                break;
            case SELECTED:
                bmp = Misc.resizebitmap(bmp, 50, Color.RED);
                break;
        }

        return bmp;
    }
	

	// icone pour overlay ou carte standard
    public BitmapDescriptor givemapicon (GPX gpx) {
        // Rebuilt when nothing is cached or picto has changed since the last load; otherwise the
        // cached marker is reused.
        if ((bmpdesc == null) || (prevpicto != picto)) {
            Bitmap bmp = displaypicto (gpx);
            if (bmp != null) {
                double ratio = (float) bmp.getHeight () / (float) bmp.getWidth ();
                // A picture that is already marker-shaped is scaled to 40 by 56 (1.4 ratio):
                // 100x140 gives ratio 1.4 and this size. Any other shape is scaled to a fifth, so
                // 200x200 becomes givesize(40) square.
                if ((ratio > 1.3) && (ratio < 1.5)) { // proportions proches de celles d'un marqueur
                    bmpdesc = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bmp, Misc.givesize(40), Misc.givesize(56), false));
                } else {
                    bmpdesc = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bmp, Misc.givesize(bmp.getWidth () / 5), Misc.givesize(bmp.getHeight () / 5), false));
                }
            }
        }
        return bmpdesc;
    }

    /**
     * A cmt that does not start with '#' is an inline image, so it counts as a photo. For a cmt
     * starting with '#', the second character decides: JSON records need a "Photo" key, while "#*"
     * always names a photo.
     */
    public boolean hasphoto() {
        if (cmt == null) return false;
        if (cmt.charAt(0) != '#') return true;
        switch (cmt.charAt(1)) {
            case '#':
            case '$':
                JSONObject jsonObj = givejson ();
                if (jsonObj == null) return false;
                if (jsonObj.has("Photo")) return true;
                return false;
            case '*':
                return true;
            default: return false;
        }
    }

    // quelle est le nom de la photo numero index ?
    public String hasphotoname (int index) {
        if (cmt == null) return null;
        if (cmt.charAt(0) != '#') return null;
        switch (cmt.charAt(1)) {
            case '#':
            case '$':
                JSONObject jsonObj = givejson ();
                if (jsonObj == null) return null;
                try {
                    if ((index == 0) && (jsonObj.has("Photo"))) return jsonObj.getString("Photo");
                    if ((index == 1) && (jsonObj.has("Photo2"))) return jsonObj.getString("Photo2");
                    if ((index == 2) && (jsonObj.has("Photo3"))) return jsonObj.getString("Photo3");
                } catch (JSONException ignore) {}
                return null;
            case '*':
                if (index > 0) return null;
                byte[] convert = Base64.decode(cmt.substring(2), Base64.DEFAULT);
                if (convert == null) return null;
                String photoname = new String(convert);
                if (photoname.isEmpty()) return null;
                return photoname;
            default: return null;
        }
    }

    // donne la version json de ce point
    public JSONObject givejson () {
        if (cmt == null) return null;
        if (cmt.charAt(0) != '#') return null;
        if ((cmt.charAt(1) != '$') && (cmt.charAt(1) != '#')) return null;
        String json = cmt.substring(2);
        if (json.charAt(0) == '{') {    // saute le type de sauvegarde entre accolades
            int index = json.indexOf('}');
            if (index < 0) return null;
            json = json.substring(index + 1);
        }

        byte[] convert = Base64.decode(json, Base64.DEFAULT);
        if (convert == null) return null;
        String res = new String(convert);
        return Misc.openjson(res);
    }

	// donne le type de sauvegarde
    public String jsonsavtype () {
        if (cmt == null) return null;
        if (cmt.charAt(0) != '#') return null;
        if (cmt.charAt(1) != '$') return null;
        if (cmt.charAt(2) != '{') return "Gironde";
        int index = cmt.indexOf('}');
        // A '{' without its '}' names no save type, so the point is not read as JSON.
        if (index < 0) return "";
        return cmt.substring(3, index);
    }

    public boolean isjsonsav() {
        if (cmt == null) return false;
        if (cmt.charAt(0) != '#') return false;
        return (cmt.charAt(1) == '$');
    }

    public boolean isjsonx() {
        if (cmt == null) return false;
        if (cmt.charAt(0) != '#') return false;
        return (cmt.charAt(1) == '#');
    }

    /**
     * A video is an extended JSON record whose first photo name ends in ".mp4".
     */
    public boolean hasvideo() {
        if (cmt == null) return false;
        if (!isjsonx()) return false;
        String f = hasphotoname(0);
        if (f == null) return false;
        return (f.endsWith(".mp4"));
    }

    /**
     * Sound, PDF, web link and speech settings are all read from a PointX built from the decoded
     * extended JSON record, so they exist only for "##" values.
     */
    public String hassoundname() {
        if (cmt == null) return null;
        if (!isjsonx()) return null;
        PointX px = new PointX(givejson());
        if (px.hassound()) return px.sound;
        return null;
    }

    public String haspdfname() {
        // A PDF link field takes precedence over the JSON record; hashttpname does the same for
        // links starting with "http".
        if ((link != null) && (link.endsWith(".pdf"))) return link;
        if (cmt == null) return null;
        if (!isjsonx()) return null;
        PointX px = new PointX(givejson());
        if (px.ispdf()) return px.photo;
        return null;
    }

    public String hashttpname() {
        if ((link != null) && (link.startsWith("http"))) return link;
        if (cmt == null) return null;
        if (!isjsonx()) return null;
        PointX px = new PointX(givejson());
        if (px.ishttp()) return px.photo;
        return null;
    }

    public boolean hastts() {
        if (cmt == null) return false;
        if (!isjsonx()) return false;
        PointX px = new PointX(givejson());
        return px.ttsok;
    }

    // a-t il un lien vers un autre fichier gpx à charger ?
    public boolean hasgpx() {
        if (link == null) return false;
        if (typeinfo == SEQUENCE) return false; // jamais en mode séquence
        if (link.endsWith(".gpx")) return true;
        if (link.contains ("CODE@")) return true;
        return false;
    }

    /**
     * Links of the form "#<digit><name>": '1' loads at once, '2' is loaded later through
     * toloadgpx, and '3' does both, so "#3trail.gpx" gives "trail.gpx" from each method.
     */
    public String immediategpx() {
        if (!hasgpx()) return null;
        if (!link.startsWith("#")) return null;
        if ((link.charAt(1) == '1') || (link.charAt(1) == '3')) return link.substring(2);
        return null;
    }

    public String toloadgpx() {
        if (!hasgpx()) return null;
        if (!link.startsWith("#")) return null;
        if ((link.charAt(1) == '2') || (link.charAt(1) == '3')) return link.substring(2);
        return null;
    }

    /**
     * Hides and detaches the shared controller, then drops it, so the next video must create a new
     * one.
     */
    public static void closevideo() {
        if (mc != null) {
            mc.hide();
            mc.setVisibility(View.GONE);
            mc.setAnchorView(null);
        }
        mc = null;
    }

    /**
     * Uses the view's own size once it has been laid out; before layout the given size is used,
     * and nothing is shown if sizex is not positive. The image is looked for under "images/"
     * first, then as given; if it cannot be shown, a blank bitmap filled with backcolor is used
     * instead.
     */
    public void displayfilename (String filename, ImageView iv, int backcolor, int sizex, int sizey) {

        int w = iv.getWidth();
        int h = iv.getHeight();
        if ((w == 0) || (h == 0)) {
            if (sizex <= 0) return;
        } else {
            sizex = w;
            sizey = h;
        }
        if (filename != null) {
            File f;
            if (!filename.isEmpty()) {
                f = Misc.givefile("images/" + filename);
                if (!f.exists()) f = Misc.givefile(filename);
                if (f.exists()) {
                    Bitmap b = Misc.loadbitmap(f);
                    if (b != null) {
                        iv.setImageBitmap(b);
                        return;
                    }
                }
            }
        }
        Bitmap bmp = Bitmap.createBitmap(sizex, sizey, Bitmap.Config.ARGB_4444);
        bmp.eraseColor(backcolor);
        iv.setImageBitmap(bmp);
    }

    public void displaypicture (ImageView iv, int backcolor, int sizex, int sizey) {
        // A '#' cmt names a file, picked by this.index; any other cmt is handed on as inline
        // base64 image data.
        if ((cmt != null) && (cmt.charAt(0) == '#')) {
            displayfilename(hasphotoname (index), iv, backcolor, sizex, sizey);
        } else {
            Misc.ivphotobase64(cmt, iv, backcolor, sizex, sizey);
        }
    }

    // pour sauver la photo en base64 dans un fichier
    public void savepicture(int n) {
        if (cmt == null) return;
        if (cmt.charAt(0) == '#') return;
        byte[] bitmapdata = Base64.decode(cmt, Base64.DEFAULT);
        if (bitmapdata == null) return;
        Misc.ecrirefichierbinaire("imagePOI" + n + ".jpg", bitmapdata);
    }

    public boolean isvisible() {
        // INVISIBLE (0) is false and the other three states are true; a value such as 16, whose
        // low four bits are zero, would also count as hidden.
        return (visible & 0xf) != 0;
    }

    /**
     * Names of the per-point variables that scripts can read and write, matched without regard to
     * case; the array position selects the case below.
     */
    public static String globals[] = { "visible", "picto", "distance" };
    public static String[] getvars() { return globals; }
    public void affectvar (String v, String val) {
        for (int j = 0; j < globals.length; j++) {
            if (v.equalsIgnoreCase(globals[j])) {
                switch (j) {
                    // Setting "visible" parses an integer; setting "picto" clears every icon cache
                    // so the new picto is loaded on the next draw. "distance" has no case here, so
                    // it can only be read.
                    case 0: visible = Integer.valueOf(val); break;
                    case 1:
                        bmppicto = null;
                        bmpdesc = null;
                        prevpicto = null;
                        picto = val;
                        break;
                }
            }
        }
    }
    /**
     * A null picto breaks out of the switch and returns "", as do unknown names. Distance is given
     * in whole metres from currentlocation, truncated, or "10000" when no position is known.
     */
    public String givevarvalue (String v) {
        for (int j = 0; j < globals.length; j++) {
            if (v.equalsIgnoreCase(globals[j])) {
                switch (j) {
                    case 0: return "" + visible;
                    case 1: if (picto != null) return picto;
                        break;
                    case 2:
                        if (currentlocation == null) return "" + 10000;
                        return "" + ((int) distance (currentlocation));
                }
            }
        }
        return "";
    }

    /**
     * Restores the starting state for a new run: visible, no picto, and empty icon caches, so
     * icons come again from typeinfo or the JSON record.
     */
    public void initrun() {
        visible = VISIBLE;
        picto = null;
        bmppicto = null;
        bmpdesc = null;
        prevpicto = null;
    }
}
