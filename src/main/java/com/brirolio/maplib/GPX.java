/*
 * Holds one GPX document as free waypoints (poi) and tracks made of segments of points
 * (trk[].seg[].wpt[]). It parses, edits, measures, exports, saves, zips and draws that document on
 * the map held in Carte's static fields. GPXload or GPXnew fills the model and ends with
 * calcullimites, which rebuilds the bounds object optim and every per-point distance and climb;
 * edits call it again. memoi, memoj and memok form a shared cursor on one point: trackdistance,
 * whichpoint, initijk and givelineselected set it, and ajoutpoi, memopoint, the remove methods and
 * GPXitineraire read it. Background work reports through the static activity on the UI thread.
 */
package com.brirolio.maplib;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import com.brirolio.misclib.ChooseFile;
import com.brirolio.misclib.FileToZip;
import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Liste;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.Popup;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPX
{
    /**
     * Static, so every GPX instance shares the activity passed to the most recent constructor.
     * Background threads use it to post UI work, and ajoutlistpoi reads its package name and
     * string resources.
     */
    protected static Activity activity;
    public static final String versiongpx="3.00";
    /**
     * Upper bound on the per-point markers drawmarkers places. When more track points than this
     * lie in the visible map area, drawmarkers places none at all.
     */
    private static final int NBMAX_MARKERS=128;
    /**
     * Outputs of trackdistance. disttrack is the metres from the queried position to the nearest
     * point or segment line. distdepart is the metres to the first point of the last multi-point
     * segment scanned. ajoutpoi and the CSV importers compare disttrack with 40 m.
     */
    public float disttrack,distdepart;
    public Optim optim;
    public String filename;
    public String name,desc,link,auteur,version;
    public String datagpx;
    public Waypoint[] poi;
    public Track[] trk;
    /**
     * Shared cursor on one point. With memoj < 0, memoi indexes poi; otherwise memoi, memoj and
     * memok index track, segment and point. Set by trackdistance, whichpoint, initijk and
     * givelineselected; GPXitineraire also advances memok while it inserts points.
     */
    public int memoi,memoj,memok;
    public boolean tracevisible;
    public boolean markerdraggable;
    public GPXpref pref;
    /**
     * -1 means every segment is drawn. Otherwise drawtraces and givelineselected treat it as an
     * index into a running count of segments, and each of them has its own rule for which segments
     * that count includes.
     */
    public int selectedline;
    /**
     * Position in the GPX text where the next Balise is read; loadheader and GPXload advance it to
     * each element's end cursor.
     */
    private int cursor;
    /**
     * False while GPXload or GPXnew is rebuilding the model, and true again once calcullimites has
     * run.
     */
    private boolean readytouse;
    /**
     * Written by nbtiles: nbtile is the tile estimate for the requested levels and zoommax the
     * deepest zoom, capped at 20.
     */
    public int nbtile,zoommax;
    /**
     * Minimum camera zoom at which drawwithzoom shows markers whose tag is not "ARROW"; arrow
     * markers need zoom 15 instead.
     */
    public static int POI_ZOOM=10;
    /**
     * Read lazily from the application's manifest meta-data key "keyroots" by getapikey, then
     * appended to every Google Maps web service URL built here.
     */
    public String API_key=null;
    public Thread thread;
    /**
     * Progress of the altitude request chain. It is -1 while the POIs are pending; otherwise it is
     * the index of the next point of the first segment of the first track to request.
     */
    private int nbprimaltitude;
    /**
     * Name of the zip built by createzip, derived from filename in GPXprepare. createzip also
     * writes a second archive under this name plus "x".
     */
    private String nameuploadzip;
    /**
     * File lists set by GPXprepare. addfiletozip appends to lst and skips files already in lstx;
     * lst and a non-empty lstx each become their own zip archive.
     */
    private List<FileToZip> lst,lstx;
    /**
     * HTML text naming every file addfiletozip could not find. createzip resets it to "" and, when
     * it is not empty afterwards, shows it in a popup instead of running endprepare.
     */
    private String errorzip;
    /**
     * Callback run by createzip on the UI thread once both archives have been written and no file
     * was missing.
     */
    private ParamRunnable endprepare;
    /**
     * withgame adds the matching .game file to the zip. withsav switches CSV export to createsav
     * and skips both tile loading and tile zipping.
     */
    private boolean withgame,withsav;

    public void setwithgame(boolean state) { withgame=state; }

    public void setwithsav(boolean state) { withsav=state; }

    public boolean isreadytouse()
    {
        return readytouse;
    }

    /**
     * True only when there are no track points and poi holds at most four points whose optim spans
     * are under 0.002 in both optim.deltalat() and optim.deltalng(). optim must exist, so
     * calcullimites has to have run first.
     */
    public boolean ismenu()
    {
        if (!hastrack() && poi!=null && poi.length<=4 && optim.deltalat()<0.002 && optim.deltalng()<0.002) return true;
        return false;
    }

    /**
     * Only sets defaults: filename and optim stay null until GPXload, GPXnew or calcullimites
     * runs. Until then trackdistance returns false, and ismenu, which reads optim, cannot be used.
     * The activity goes into the shared static field.
     */
    public GPX(Activity act)
    {
        activity=act;
        filename=null;
        optim=null;
        pref=new GPXpref();
        tracevisible=true;
        markerdraggable=true;
        withgame=false;
        readytouse=true;
        selectedline=-1; // pas de trace sélectionnée
    }

    /**
     * Scans GPX text for the document's name, description and one representative position without
     * building the model. Inside the gpx element, the first trkpt of any trk child is returned at
     * once, even when a wpt came earlier. Otherwise, at the end of the text, check false returns
     * the first wpt that has attributes (or null) and check true returns null. A child element
     * with no name also returns null.
     */
    public Waypoint loadheader(String data,boolean check)
    {
        name=null;
        desc=null;
        // Line breaks become spaces one character for one, so positions in the text are unchanged
        // while Balise reads it as a single line.
        data=data.replace('\n',' ').replace('\r',' ');
        cursor=0;
        Waypoint point=null;
        for (;;) {
            Balise b=new Balise(data,cursor);
            if (b.name==null) {
                if (check) return null; else return point;
            }
            if (b.name.equalsIgnoreCase("gpx")) {
                name="";
                if (b.paramname!=null) for (int j=0; j<b.paramname.length; j++) {
                    if (b.paramname[j].equalsIgnoreCase("name")) name=convertfromutf8(b.paramvalue[j]);
                    if (b.paramname[j].equalsIgnoreCase("desc")) desc=convertfromutf8(b.paramvalue[j]);
                }
                if (b.balise!=null) for (int baln=0; baln<b.balise.length; baln++) {
                    if (b.balise[baln].name==null) return null;
                    if (b.balise[baln].name.equalsIgnoreCase("name")) name=convertfromutf8(b.balise[baln].content);
                    if (b.balise[baln].name.equalsIgnoreCase("desc")) desc=convertfromutf8(b.balise[baln].content);
                    if (b.balise[baln].name.equalsIgnoreCase("wpt") && b.balise[baln].paramname!=null && point==null) {
                        point=new Waypoint(b.balise[baln]);
                        for (int j=0; j<b.balise[baln].paramname.length; j++) {
                            if (b.balise[baln].paramname[j].equalsIgnoreCase("lat")) point.latitude=Double.parseDouble(b.balise[baln].paramvalue[j]);
                            if (b.balise[baln].paramname[j].equalsIgnoreCase("lon")) point.longitude=Double.parseDouble(b.balise[baln].paramvalue[j]);
                        }
                    }
                    if (b.balise[baln].name.equalsIgnoreCase("trk")) {
                        if (b.balise[baln].balise!=null) for (int balni=0; balni<b.balise[baln].balise.length; balni++) {
                            if (b.balise[baln].balise[balni].name==null) return null;
                            if (b.balise[baln].balise[balni].balise!=null) for (int balntrkpt=0; balntrkpt<b.balise[baln].balise[balni].balise.length; balntrkpt++) {
                                if (b.balise[baln].balise[balni].balise[balntrkpt].name==null) return null;
                                if (b.balise[baln].balise[balni].balise[balntrkpt].name.equalsIgnoreCase("trkpt") && b.balise[baln].balise[balni].balise[balntrkpt].paramname!=null) {
                                    Waypoint point2=new Waypoint(b.balise[baln].balise[balni].balise[balntrkpt]);
                                    for (int j=0; j<b.balise[baln].balise[balni].balise[balntrkpt].paramname.length; j++) {
                                        if (b.balise[baln].balise[balni].balise[balntrkpt].paramname[j].equalsIgnoreCase("lat")) point2.latitude=Double.parseDouble(b.balise[baln].balise[balni].balise[balntrkpt].paramvalue[j]);
                                        if (b.balise[baln].balise[balni].balise[balntrkpt].paramname[j].equalsIgnoreCase("lon")) point2.longitude=Double.parseDouble(b.balise[baln].balise[balni].balise[balntrkpt].paramvalue[j]);
                                    }
                                    return point2;
                                }
                            }
                        }
                    }
                }
            }
            cursor=b.cursor;
        }
    }

    /**
     * Adds p as a free POI, unless cancreate is false and trackdistance finds the track within 40
     * m; then p's text is copied into the nearest track point and p is not stored. Always returns
     * true. Example: a point 25 m from a track node renames that node, while one 60 m away is
     * appended to poi. The chosen point may be the start of the nearest segment line rather than
     * the closest node.
     */
    public boolean ajoutpoi(Waypoint p,boolean cancreate,boolean todoundertrack)
    {
        if (!cancreate && trackdistance(p.latitude,p.longitude) && (disttrack<40)) {
            // trackdistance has just set memoi, memoj and memok. name and desc are always
            // overwritten, while link, cmt and picto change only when p has them.
            Waypoint v = trk[memoi].seg[memoj].wpt[memok];
            v.name=p.name;
            v.desc=p.desc;
            if (p.link!=null) v.link=p.link;
            if (p.cmt!=null) v.cmt=p.cmt;
            // Unless forced, the departure, arrival and stage labels of the track point are kept.
            if (todoundertrack) v.typeinfo=p.typeinfo; else {
                if (v.typeinfo!=Waypoint.ETAPE && v.typeinfo!=Waypoint.DEPART && v.typeinfo!=Waypoint.ARRIVEE) v.typeinfo=p.typeinfo;
            }
            if (p.picto!=null) v.picto=p.picto;
            return true;
        }
        // The array grows by one copied slot per call, and p itself is stored, not a copy of it.
        if (poi==null) {
            poi=new Waypoint[1];
            poi[0]=p;
            return true;
        }
        Waypoint[] v=poi;
        poi=new Waypoint[v.length+1];
        for (int j=0; j<v.length; j++) poi[j]=v[j];
        poi[v.length]=p;
        return true;
    }

    public void exportPOI(GPX g)
    {
        // The loop variable memoi shadows the cursor field, so this document's cursor is
        // untouched; g.ajoutpoi moves g's cursor instead.
        if (poi!=null) for (int memoi=0; memoi<poi.length; memoi++) {
            // For a source whose filename starts with "@", a POI whose exact coordinates already
            // exist in g is skipped. Each exported POI has its picto cleared on the source object
            // itself.
            if (this.filename.startsWith("@") && g.poi!=null) {
                int ng;
                for (ng=0; ng<g.poi.length; ng++) {
                    if (g.poi[ng].latitude==this.poi[memoi].latitude && g.poi[ng].longitude==this.poi[memoi].longitude) break;
                }
                if (ng<g.poi.length) continue; // point déjà présent dans la destination
                this.poi[memoi].picto=null; // on supprime l'image quand on exporte un point d'un fichier d'icone vers un autre fichier
            }
            g.ajoutpoi(this.poi[memoi],false,true);
        }
        if (this.trk==null) return;
        if (this.trk[0].seg==null) return;
        for (int nt=0; nt<this.trk.length; nt++) {
            if (this.trk[nt].seg==null) continue;
            if (this.trk[nt].seg.length<1) continue;
            for (int ns=0; ns<this.trk[nt].seg.length; ns++) {
                if (this.trk[nt].seg[ns].wpt==null) continue;
                if (this.trk[nt].seg[ns].wpt.length<=1) continue;
                for (int nw=0; nw<this.trk[nt].seg[ns].wpt.length; nw++) {
                    if (this.trk[nt].seg[ns].wpt[nw].hascomment()) g.ajoutpoi(this.trk[nt].seg[ns].wpt[nw],false,true);
                }
            }
        }
    }

    /**
     * Imports one SAV record per CSV line after a header line. The columns are read in this order:
     * name, latitude, longitude, description, status, second name, type, three photos, typologie,
     * nature, jalon, implantation, direction, etat, condimplant and dimension. The SAV fields are
     * stored as Base64 JSON in cmt. Each record either updates a track point within 40 m or
     * becomes a new POI. Parsing stops at the first line that runs out of separators.
     */
    public void importPOIfromcsvSAV(String ident)
    {
        if (ident==null) return;
        String data=Misc.lirefichierexterne(Misc.givefile(ident));
        // Newlines become carriage returns, so every line break is '\r'. Doubled quotes become
        // apostrophes, so a quoted description ends at the first '"' found.
        data=data.replaceAll("\n","\r");
        data=data.replaceAll("\"\"","'");
        data=data+"\r";
        int index0=data.indexOf("\r");
        if (index0<0) return;
        // The separator is whichever of ',' and ';' occurs first anywhere in the text, and ';'
        // when there is no comma at all. A text with neither character is not imported.
        int index1=data.indexOf(",");
        int index2=data.indexOf(";");
        String cp;
        if (index1<0) {
            if (index2<0) return;
            cp=";";
        } else if (index2>=0 && index2<=index1) cp=";"; else cp=",";
        // Each pass starts at the first character of a line; the loop's cursor++ steps over the
        // '\r' the previous pass left cursor on. A blank line is skipped, and a line starting with
        // a separator ends the whole import. When no separator is left, cursor jumps to the next
        // line end.
        for (int cursor=index0+1; ; cursor++) {
            Waypoint point=new Waypoint(null);
            PointSAV w=new PointSAV(null);
            if (data.indexOf("\r",cursor)==cursor) continue;
            int index=data.indexOf(cp,cursor);
            if (cursor==index) return;
            if (index<0) {
                cursor=data.indexOf("\r",cursor);
                if (cursor<0) return;
                continue;
            }
            point.name=data.substring(cursor,index);
            int index_1=index;
            index=data.indexOf(cp,index+1);
            // A latitude that does not start with a digit or '-' marks a non-data line, such as a
            // repeated header, and that line is skipped.
            if (Character.isDigit(data.charAt(index_1+1)) || data.charAt(index_1+1)=='-') {
                point.latitude=Double.valueOf(data.substring(index_1+1,index));
            } else {
                cursor=data.indexOf("\r",index_1+1);
                if (cursor<0) return;
                continue;
            }
            index_1=index;
            index=data.indexOf(cp,index+1);
            if (index<0) return;
            point.longitude=Double.valueOf(data.substring(index_1+1,index));
            index_1=index;
            index=data.indexOf(cp,index+1);
            if (index<0) return;
            // A description starting with '"' runs to the next '"', so it may contain separators.
            // index is then moved past the closing quote onto the separator that follows.
            if (data.charAt(index_1+1)=='"') {
                index_1++;
                index=data.indexOf("\"",index_1+1);
                if (index<0) return;
                point.desc=data.substring(index_1+1,index);
                index+=1;
            } else
                point.desc=data.substring(index_1+1,index);
            index_1=index;
            index=data.indexOf(cp,index+1);
            if (index<0) return;
            w.suivi=data.substring(index_1+1,index);
            // Unaccented status words, in any case, are stored in the accented spelling that
            // ajoutlistpoi and removeallnewpoi compare with.
            if (w.suivi.equalsIgnoreCase("inchange")) w.suivi="Inchangé";
            if (w.suivi.equalsIgnoreCase("modifie")) w.suivi="Modifié";
            index_1=index;
            index=data.indexOf(cp,index+1);
            if (index<0) return;
            w.name=data.substring(index_1+1,index);
            index_1=index;
            index=data.indexOf(cp,index+1);
            if (index<0) return;
            // The type defaults to POI_TRACE. A field beginning with "SIGN", "DANG" or "OUVR"
            // selects POI_SIGNAL, POI_RISK or POI_OUVRAGE; any other text, digits included, stays
            // POI_TRACE.
            w.type=PointSAV.POI_TRACE;
            if (data.startsWith("SIGN",index_1+1)) w.type=PointSAV.POI_SIGNAL;
            if (data.startsWith("DANG",index_1+1)) w.type=PointSAV.POI_RISK;
            if (data.startsWith("OUVR",index_1+1)) w.type=PointSAV.POI_OUVRAGE;
            index_1=index;
            index=data.indexOf(cp,index+1);
            if (index<0) return;
            w.photo=data.substring(index_1+1,index);
            index_1=index;
            index=data.indexOf(cp,index+1);
            if (index<0) return;
            w.photo2=data.substring(index_1+1,index);
            index_1=index;
            index=data.indexOf(cp,index+1);
            if (index<0) return;
            w.photo3=data.substring(index_1+1,index);
            index_1=index;
            index=data.indexOf(cp,index+1);
            if (index<0) return;
            w.typologie=data.substring(index_1+1,index);
            index_1=index;
            index=data.indexOf(cp,index+1);
            if (index<0) return;
            w.nature=data.substring(index_1+1,index);
            index_1=index;
            index=data.indexOf(cp,index+1);
            if (index<0) return;
            w.jalon=data.substring(index_1+1,index);
            index_1=index;
            index=data.indexOf(cp,index+1);
            if (index<0) return;
            w.implantation=data.substring(index_1+1,index);
            index_1=index;
            index=data.indexOf(cp,index+1);
            if (index<0) return;
            w.direction=data.substring(index_1+1,index);
            index_1=index;
            index=data.indexOf(cp,index+1);
            if (index<0) return;
            w.etat=data.substring(index_1+1,index);
            index_1=index;
            index=data.indexOf(cp,index+1);
            if (index<0) return;
            w.condimplant=data.substring(index_1+1,index);
            index_1=index;
            // The last field ends at the line break, so any further columns stay inside dimension.
            // cursor then sits on that '\r'.
            index=data.indexOf("\r",index+1);
            if (index<0) return;
            w.dimension=data.substring(index_1+1,index);
            cursor=index;
            // The SAV data is serialised as JSON, Base64 encoded on one line and prefixed with
            // "#$" in cmt, the same form that savegpxthread and removeallnewpoi rebuild.
            point.cmt="#$"+Base64.encodeToString(w.createjson().toString().getBytes(),Base64.NO_WRAP);
            point.typeinfo=Waypoint.NORMAL;
            // Near the track, the nearest point is reused when it has no comment; otherwise a
            // blank point is inserted at memok, before the point found. Either way it takes the
            // CSV coordinates. Points far from the track become POIs with cancreate true, so
            // ajoutpoi does not test the track again.
            if (trackdistance(point.latitude,point.longitude) && (disttrack<40)) {
                Waypoint v;
                if (!trk[memoi].seg[memoj].wpt[memok].hascomment()) v=trk[memoi].seg[memoj].wpt[memok]; else v=addpoint(memoi,memoj,memok);
                v.name=point.name;
                v.desc=point.desc;
                v.latitude=point.latitude;
                v.longitude=point.longitude;
                if (point.cmt!=null) v.cmt=point.cmt;
             } else
                if (!ajoutpoi(point,true,false)) return;
            if (cursor>=data.length()) break;
        }
    }

    /**
     * Imports plain POIs from a CSV with a header line. The columns are latitude, longitude,
     * photo, name, description and an optional sixth column. Records are split on '\r' only. Each
     * point goes through ajoutpoi with cancreate false, so one within 40 m of the track labels the
     * nearest track point and keeps its departure, arrival or stage label. Import stops at the
     * first record that lacks a separator after its latitude.
     */
    public void importPOIfromcsv(String ident)
    {
        if (ident==null) return;
        String data=Misc.lirefichierexterne(Misc.givefile(ident));
        data=data.replaceAll("\"\"","'");
        data=data+"\r";
        int index0=data.indexOf("\r");
        if (index0<0) return;
        int index1=data.indexOf(",");
        int index2=data.indexOf(";");
        // ';' is the default separator. ',' is used when the text has a comma and either has no
        // ';' or has its first ';' after the first comma.
        String cp=";";
        if (index1<0) {
            if (index2<0) return;
        } else
        if (index2<0 || index2>index1) cp=",";
        int cursor;
        for (cursor=index0+1; ;cursor++) {
            Waypoint point=new Waypoint(null);
            int index=data.indexOf(cp,cursor);
            // A line that starts with a separator, or that has no separator left after it, is
            // skipped to its line end.
            if (cursor==index || index<0) {
                cursor=data.indexOf("\r",cursor);
                if (cursor<0) return;
                continue;
            }
            if (Character.isDigit(data.charAt(cursor)) || data.charAt(cursor)=='-') {
                // Decimal commas become dots, so "45,5" and "45.5" read alike when ';' is the
                // separator.
                point.latitude=Double.valueOf(data.substring(cursor,index).replace(",","."));
            } else {
                cursor=data.indexOf("\r",cursor);
                if (cursor<0) return;
                continue;
            }
            index+=1;
            cursor=index;
            index=data.indexOf(cp,index);
            if (index<0) return;
            point.longitude=Double.valueOf(data.substring(cursor,index).replace(",","."));
            index+=1;
            cursor=index;
            index=data.indexOf(cp,index);
            if (index<0) return;
            String photo=data.substring(cursor,index);
            // A .mp4 or .pdf name is stored as PointX JSON in cmt with the prefix "##"; any other
            // name is stored Base64 encoded with the prefix "#*". When the file cannot be found,
            // ChooseFile is started with its name and MIME type.
            if (!photo.isEmpty()) {
                if (photo.endsWith(".mp4") ||  photo.endsWith(".pdf")) {
                    PointX x=new PointX();
                    x.photo=photo;
                    point.cmt="##"+Base64.encodeToString(x.createjson().toString().getBytes(),Base64.NO_WRAP);
                    if (!Misc.existfile(photo)) {
                        if (photo.endsWith(".mp4"))
                            ChooseFile.init(".mp4","video/mp4",photo,photo); else
                            ChooseFile.init(".pdf","application/pdf",photo,photo);
                        ChooseFile.select(null);
                    }
                }
                else {
                    point.cmt="#*"+Base64.encodeToString(data.substring(cursor,index).getBytes(),Base64.NO_WRAP);
                    photo=data.substring(cursor,index);
                    if (GPXfindfile(photo)==null) {
                        ChooseFile.init(".jpg","image/jpeg",photo,photo);
                        ChooseFile.select(null);
                    }
                }
            }
             index+=1;
             cursor=index;
             // A quoted name runs to the next '"', and index+=2 steps over the closing quote and
             // its separator. An unquoted name ends at the next separator. When the text ends
             // right after the photo column, the name stays null and the check below returns.
             if (index<data.length())
                 if (data.charAt(index)=='\"') {
                     index++;
                     index=data.indexOf("\"",index);
                     if (index<0) return;
                     point.name=data.substring(cursor+1,index);
                     index+=2;
                 } else {
                     index=data.indexOf(cp,index);
                     if (index<0) return;
                     point.name=data.substring(cursor,index);
                     index+=1;
                 }
             cursor=index;
             if (index>=data.length()) return;
             // A quoted description may contain separators and line breaks; its newlines are
             // turned into carriage returns.
             if (data.charAt(index)=='\"') {
                 index++;
                 index=data.indexOf("\"",index);
                 if (index<0) return;
                 point.desc=data.substring(cursor+1,index).replaceAll("\n","\r");
                 // Skips the closing quote, and the separator after it unless the line ends there.
                 index+=(data.charAt(index+1)=='\r') ? 1 : 2;
             } else {
                 // An unquoted description ends at the next separator or the line end, whichever
                 // comes first. A separator first means a sixth column follows.
                 int index1b=data.indexOf(cp,index);
                 int index2b=data.indexOf("\r",index);
                 if (index1b>=0 && index1b<index2b) {
                     point.desc=data.substring(cursor,index1b);
                     index=index1b+1;
                 } else {
                    if (index2b<0) return;
                    point.desc=data.substring(cursor,index2b);
                    index=index2b;
                 }
             }
             cursor=index;
             if (index>=data.length()) return;
             // The sixth column sets typeinfo when it is an integer from 0 to 2; anything else is
             // kept as the picto name. Example: "2" sets typeinfo 2, while "7", "-1" or "castle"
             // become picto values.
             if (data.charAt(index)!='\r') {
                 index=data.indexOf("\r",index);
                 if (index<0) return;
                 String num=data.substring(cursor,index);
                 if (!Misc.isinteger(num) || Integer.valueOf(num)<0 || Integer.valueOf(num)>2) point.picto=num;
                     else point.typeinfo=Integer.valueOf(num);
             }
             cursor=index; // la ligne suivante commence après le retour chariot
             if (!ajoutpoi(point,false,false)) return;
             // Stops once only the final '\r' appended above remains.
             if (cursor+1>=data.length()) return;
        }
    }

    /**
     * Builds one CSV row in the column order importPOIfromcsv reads: latitude, longitude, photo,
     * name and quoted description, ending with '\r'. When the point has no photo name,
     * savepicture(num) is called and the photo column stays empty. Callers pass -np-1 for POIs and
     * the point index for track points. The description is always quoted, so separators inside it
     * survive a reimport.
     */
    private String csvPOI(Waypoint p,int num)
    {
        String data=p.latitude+";"+p.longitude+";";
        if (p.hasphotoname(0)!=null) data=data+p.hasphotoname(0); else p.savepicture(num);
        data=data+";";
        if (p.name!=null) data=data+convertfromutf8(p.name);
        data=data+";";
        if (p.desc!=null) data=data.replaceAll("\r","\n")+"\""+convertfromutf8(p.desc)+"\"";
        data=data+"\r";
        return data;
    }

    /**
     * Returns false when there is nothing to export; in SAV mode createsav writes the file
     * instead. The CSV name replaces the last four characters of filename, so "walk.gpx" gives
     * "walk.csv", and the old file is deleted first. Track points are exported only when they
     * carry a comment and belong to a segment of at least two points.
     */
    public boolean exportPOIincsv()
    {
        if (!hasPOI()) return false;
        if (withsav) { createsav(); return true; }
        String fn=filename.substring(0,filename.length()-4)+".csv";
        String data="Latitude;Longitude;Photo;Nom;Commentaire\r";
        if (poi!=null) for (int np=0; np<poi.length; np++)
            data=data+csvPOI(poi[np],-np-1);
        if (trk!=null && trk[0].seg!=null) for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                if (trk[nt].seg[ns].wpt.length<=1) continue;
                for (int nw=0; nw<trk[nt].seg[ns].wpt.length; nw++) {
                    if (trk[nt].seg[ns].wpt[nw].hascomment()) data=data+csvPOI(trk[nt].seg[ns].wpt[nw],nw);
                 }
            }
        }
        Misc.givefile(fn).delete();
        Misc.ecrirefichierexterne(Misc.givefile(fn),data);
        return true;
    }

    /**
     * Rebuilds the whole model from GPX text, or from datagpx when data is null; without a
     * filename it returns at once. Every wpt child is appended to poi with cancreate true, so none
     * is merged into a track, and every trk child becomes a new Track appended to trk. readytouse
     * stays false until calcullimites has run at the end.
     */
    public void GPXload(String data)
    {
        selectedline=-1; // pas de trace sélectionnée
        if (filename==null) return;
        readytouse=false;
        if (data==null) data= datagpx;
        name=null;desc=null;link=null;auteur=null;poi=null;trk=null;optim=null;
        // analyser le document GPX
        cursor=0;
        boolean haspref=false;
        for (;;) {
            Balise b=new Balise(data,cursor);
            if (b.name==null) break;
            if (b.name.equalsIgnoreCase("gpx")) {
                name="";
                if (b.paramname!=null) for (int j=0; j<b.paramname.length; j++) {
                    if (b.paramname[j].equalsIgnoreCase("name")) name=convertfromutf8(b.paramvalue[j]);
                    if (b.paramname[j].equalsIgnoreCase("version")) version=b.paramvalue[j];
                    if (b.paramname[j].equalsIgnoreCase("desc")) desc=convertfromutf8(b.paramvalue[j]);
                    if (b.paramname[j].equalsIgnoreCase("author")) auteur=convertfromutf8(b.paramvalue[j]);
                    if (b.paramname[j].equalsIgnoreCase("link")) link=convertfromutf8(b.paramvalue[j]);
                }
                if (b.balise!=null) for (int baln=0; baln<b.balise.length; baln++) {
                    if (b.balise[baln].name==null) return;
                    if (b.balise[baln].name.equalsIgnoreCase("name")) name=convertfromutf8(b.balise[baln].content);
                    if (b.balise[baln].name.equalsIgnoreCase("desc")) desc=convertfromutf8(b.balise[baln].content);
                    if (b.balise[baln].name.equalsIgnoreCase("author")) auteur=convertfromutf8(b.balise[baln].content);
                    if (b.balise[baln].name.equalsIgnoreCase("link")) link=convertfromutf8(b.balise[baln].content);
                    if (b.balise[baln].name.equalsIgnoreCase("pref")) {
                        haspref=true;
                        String flux= b.balise[baln].content;
                        // A pref body starting with '#' holds the preference JSON Base64 encoded
                        // after that character.
                        if (flux.startsWith("#")) { // format encodé en base64
                            byte[] b2= Base64.decode(flux.substring(1),Base64.DEFAULT);
                            if (b2!=null) flux=new String(b2);
                        }
                        pref.initjsonpref(flux);
                    }
                    if (b.balise[baln].name.equalsIgnoreCase("wpt")) ajoutpoi(new Waypoint(b.balise[baln]),true,true);
                    if (b.balise[baln].name.equalsIgnoreCase("trk")) {
                        if (trk!=null) {
                            Track[] f=trk;
                            trk=new Track[f.length+1];
                            for (int t=0; t<f.length; t++) trk[t]=f[t];
                        } else trk=new Track[1];
                        trk[trk.length-1]=new Track(b.balise[baln]);
                    }
                }
            }
            cursor=b.cursor;
        }
        // A file that has tracks but no pref element gets the default navigation colour set here.
        if (!haspref && trk!=null) pref.navcolor="#FF00A000";// couleur verte par défaut
        calcullimites();
        readytouse=true;
    }

    /**
     * Starts an empty document named newgpx1.gpx to newgpx99.gpx, taking the first name with no
     * existing file; when all 99 exist, the name stays newgpx99.gpx. Preferences are reset, and
     * calcullimites leaves an empty optim.
     */
    public void GPXnew()
    {
        for (int n=1; n<100; n++) {
            filename="newgpx"+n+".gpx";
            if (!Misc.givefile(filename).exists()) break;
        }
        readytouse=false;
        name=null;desc=null;link=null;auteur=null;trk=null;poi=null;pref=new GPXpref();
        calcullimites();
        readytouse=true;
        selectedline=-1; // pas de trace sélectionnée
    }

    /**
     * Rebuilds optim from every POI and track point, then walks each segment in order to fill
     * cumulative distance, climb and stage values for each point. Each POI is tested with
     * trackdistance, which reads the new optim. Its etape gets the index of the nearest point, and
     * its distance gets the metres to the track, not the distance along it. A one-point segment
     * only extends the bounds.
     */
    public void calcullimites()
    {
        float []result=new float[3];
        optim=new Optim();
        if (poi!=null) for (int np=0; np<poi.length; np++) {
            optim.ajout(poi[np].latitude,poi[np].longitude,0);
            if (trackdistance(poi[np].latitude,poi[np].longitude)) {
                poi[np].etape=memok;
                poi[np].distance=disttrack;
            }
        }
        if (trk!=null && trk[0].seg!=null) {
            // lastlat/lastlng and the stage baselines are not reset between segments. Distances
            // and climb for a later segment continue from the previous segment's values. Z2, the
            // altitude the climb is measured from, restarts at each segment's first point.
            double lastlat=0,lastlng=0;
            double distancedebutetape=0,deniveleedebutetape=0;
            double Z2=0;
            for (int nt=0; nt<trk.length; nt++) {
                if (trk[nt].seg==null) continue;
                if (trk[nt].seg.length<1) continue;
                int nbetape=1;
                for (int ns=0; ns<trk[nt].seg.length; ns++) {
                    if (trk[nt].seg[ns].wpt==null) continue;
                    if (trk[nt].seg[ns].wpt.length<1) continue;
                    // setdistance and setdenivelee are called with 0 and false before the walk and
                    // with each step and true during it. getdistance and getdenivelee are then
                    // read as the running totals stored on each point.
                    trk[nt].seg[ns].setdistance(0,false);
                    trk[nt].seg[ns].setdenivelee(0,false);
                    if (trk[nt].seg[ns].wpt.length==1) {
                        optim.ajout(trk[nt].seg[ns].wpt[0].latitude,trk[nt].seg[ns].wpt[0].longitude,trk[nt].seg[ns].wpt[0].altitude);
                        continue;
                    }
                    // The first and last points of every multi-point segment are always relabelled
                    // as departure and arrival, overwriting any other type.
                    trk[nt].seg[ns].wpt[0].typeinfo=Waypoint.DEPART; // forcer l'étiquette point de départ
                    trk[nt].seg[ns].wpt[trk[nt].seg[ns].wpt.length-1].typeinfo=Waypoint.ARRIVEE; // avec l'étiquette point d'arrivée
                    for (int nw=0; nw<trk[nt].seg[ns].wpt.length; nw++) {
                        double lat=trk[nt].seg[ns].wpt[nw].latitude;
                        double lng=trk[nt].seg[ns].wpt[nw].longitude;
                        // Climb counts only rises of at least 2 m above Z2, the last counted or
                        // lowest altitude. Example: altitudes 100, 101, 103, 102, 105 start Z2 at
                        // 100. 101 adds nothing and keeps Z2, 103 adds 3, 102 lowers Z2, and 105
                        // adds 3, for a total of 6 m.
                        double Z=trk[nt].seg[ns].wpt[nw].altitude;
                        optim.ajout(lat,lng,Z);
                        if (nw==0) {
                            Z2=Z;
                        } else {
                            // Each step is the Location.distanceBetween result in metres from the
                            // previous point. distanceetape subtracts the total reached at the
                            // last stage point.
                            Location.distanceBetween(lastlat,lastlng,lat,lng,result);
                            trk[nt].seg[ns].setdistance(result[0],true);
                            trk[nt].seg[ns].wpt[nw].distance=trk[nt].seg[ns].getdistance();
                            trk[nt].seg[ns].wpt[nw].distanceetape=trk[nt].seg[ns].getdistance()-distancedebutetape;
                            // le dénivelé représente l'accumulation des montées ; en descente, Z2 suit l'altitude
                            if (Z>=Z2+2) { trk[nt].seg[ns].setdenivelee(Z-Z2,true); Z2=Z; } // si augmentation d'altitude de 2 m (filtrage)
                            else if (Z<Z2) Z2=Z;
                            trk[nt].seg[ns].wpt[nw].denivelee=trk[nt].seg[ns].getdenivelee();
                            trk[nt].seg[ns].wpt[nw].deniveleeetape=trk[nt].seg[ns].getdenivelee()-deniveleedebutetape;
                        }
                        // A commented stage point starts a new stage. Later points measure stage
                        // distance and climb from its totals.
                        if (trk[nt].seg[ns].wpt[nw].hascomment() && trk[nt].seg[ns].wpt[nw].typeinfo==Waypoint.ETAPE) {
                            // Stage numbers count from 1 within each track, because nbetape is
                            // reset per track, while the stage baselines carry over between
                            // tracks.
                            trk[nt].seg[ns].wpt[nw].etape=nbetape++; // point d'étape remarquable
                            distancedebutetape=trk[nt].seg[ns].wpt[nw].distance;
                            deniveleedebutetape=trk[nt].seg[ns].wpt[nw].denivelee;
                        }
                        lastlat=lat;
                        lastlng=lng;
                    }
                }
            }
        }
        // zoommax and optimtile derive the zoom and tile range that optimcarte, nbtiles and
        // loadmap read.
        optim.zoommax();
        optim.optimtile();
    }

    /**
     * Passes optim's centre and zoom to Carte's target fields and to Carte.gotopoint; optim must
     * exist.
     */
    public void optimcarte()
    {
        Carte.gothere=true;
        Carte.lat=optim.optilat;
        Carte.lng=optim.optilon;
        Carte.zoom=optim.optizoom;
        Carte.gotopoint(Carte.lat,Carte.lng,Carte.zoom,1000,2);
    }

    /**
     * Counts stages as 1 plus the number of commented stage points on multi-point segments.
     */
    public int nbetape()
    {
        int nbp=1;
        if (trk==null) return nbp;
        if (trk[0].seg==null) return nbp;
        for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                if (trk[nt].seg[ns].wpt.length<=1) continue;
                for (int nw=0; nw<trk[nt].seg[ns].wpt.length; nw++) {
                    if (trk[nt].seg[ns].wpt[nw].hascomment() && trk[nt].seg[ns].wpt[nw].typeinfo==Waypoint.ETAPE) nbp++;
                }
            }
        }
        return nbp;
    }

    /**
     * True when any point of a multi-point segment holds SAV JSON; POIs and one-point segments are
     * not checked.
     */
    public boolean issav()
    {
        if (trk==null) return false;
        if (trk[0].seg==null) return false;
        for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                if (trk[nt].seg[ns].wpt.length<=1) continue;
                for (int nw=0; nw<trk[nt].seg[ns].wpt.length; nw++) {
                    if (trk[nt].seg[ns].wpt[nw].isjsonsav()) return true;
                }
            }
        }
        return false;
    }

    /**
     * True when poi exists or a multi-point segment has a commented point. A non-null poi always
     * has at least one entry, since removepoint sets it to null rather than leaving it empty.
     */
    public boolean hasPOI()
    {
        if (poi!=null) return true;
        if (trk==null) return false;
        if (trk[0].seg==null) return false;
        for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                if (trk[nt].seg[ns].wpt.length<=1) continue;
                for (int nw=0; nw<trk[nt].seg[ns].wpt.length; nw++) {
                    if (trk[nt].seg[ns].wpt[nw].hascomment()) return true;
                }
            }
        }
        return false;
    }

    /**
     * True when a POI or a point of a multi-point segment links to a name ending with ".gpx".
     */
    public boolean hasgpxin()
    {
        if (poi!=null) for (int p=0; p<poi.length; p++) {
            if (poi[p].link!=null && poi[p].link.endsWith(".gpx")) return true;
        }
        if (trk==null) return false;
        if (trk[0].seg==null) return false;
        for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                if (trk[nt].seg[ns].wpt.length<=1) continue;
                for (int nw=0; nw<trk[nt].seg[ns].wpt.length; nw++) {
                    if (trk[nt].seg[ns].wpt[nw].link!=null && trk[nt].seg[ns].wpt[nw].link.endsWith(".gpx")) return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts the segments with at least one point, one-point segments included, unlike the drawing
     * loops, which skip them.
     */
    public int nbsegs()
    {
        if (trk==null) return 0;
        int nl=0;
        for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                if (trk[nt].seg[ns].wpt.length<=0) continue;
                nl++;
            }
        }
        return nl;
    }

    /**
     * Returns the first non-empty segment whose running index is at least selectedline, so -1
     * gives the first segment, and points the cursor at that segment's first point. Example:
     * selectedline 1 with segments of 5, 0 and 8 points returns the 8-point segment.
     */
    public Segment givelineselected()
    {
        if (trk==null) return null;
        int nl=0;
        for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                if (trk[nt].seg[ns].wpt.length<=0) continue;
                if (selectedline<=nl) {
                    memoi=nt;
                    memoj=ns;
                    memok=0;
                    return trk[nt].seg[ns];
                }
                nl++;
            }
        }
        return null;
    }

    /**
     * True when some segment has at least one point; a one-point segment counts.
     */
    public boolean hastrack()
    {
        if (trk==null) return false;
        if (trk[0].seg==null) return false;
        for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                if (trk[nt].seg[ns].wpt.length<=0) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * True when at least one filter category exists and the first one has more than one item;
     * without this, canbedisplayed filters nothing.
     */
    public boolean hasfilters()
    {
        if (pref.filtres.size()>0 && pref.filtres.get(0).items.size()>1) return true;
        return false;
    }

    /**
     * True when some segment has two or more points.
     */
    public boolean hasseg()
    {
        if (trk==null) return false;
        if (trk[0].seg==null) return false;
        for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                if (trk[nt].seg[ns].wpt.length>1) return true;
            }
        }
        return false;
    }

    public boolean isempty()
    {
        if (hastrack()) return false; else return !hasPOI();
    }

    /**
     * Writes each multi-point segment to its own file, named after filename with the track and
     * segment index: "walk.gpx", track 0, segment 1 gives "walk-0-1.gpx". No track, or a single
     * track with fewer than two segments, falls back to GPXsave. The split files hold only the
     * points, with no description, preferences or POIs.
     */
    public void GPXsavealltrack()
    {
        if (filename==null) return;
        if (trk!=null && trk.length>=1) {
            if (trk.length==1 && (trk[0].seg==null || trk[0].seg.length<2)) {
                GPXsave();
                return;
            }
            for (int nt=0; nt<trk.length; nt++) {
                if (trk[nt].seg==null) continue;
                if (trk[nt].seg.length<1) continue;
                for (int ns=0; ns<trk[nt].seg.length; ns++) {
                    if (trk[nt].seg[ns].wpt==null) continue;
                    if (trk[nt].seg[ns].wpt.length<=1) continue;
                    String fn=filename.substring(0,filename.length()-4)+"-"+nt+"-"+ns+".gpx";
                    File f=Misc.givefile(fn);
                    f.delete();
                    Misc.ecrirefichierexterne(f,"<?xml version=\"1.0\"?>");
                    Misc.ecrirefichierexterne(f,"<gpx version=\""+versiongpx+"\" creator=\"AdelRando2\">");
                    Misc.ecrirefichierexterne(f,"<trk>");
                    Misc.ecrirefichierexterne(f,"<name>Trace "+nt+"</name>");
                    Misc.ecrirefichierexterne(f,"<trkseg>");
                    for (int nw=0; nw<trk[nt].seg[ns].wpt.length; nw++)
                        trk[nt].seg[ns].wpt[nw].save(f,"trkpt");
                    Misc.ecrirefichierexterne(f,"</trkseg>");
                    Misc.ecrirefichierexterne(f,"</trk>");
                    Misc.ecrirefichierexterne(f,"</gpx>");
                }
            }
            return;
        }
        GPXsave();
    }

    /**
     * Rewrites filename from scratch as GPX: header, description, preference JSON, POIs, then each
     * track with its segments and their colour and thickness. Segments of fewer than two points
     * are left out, although their track element is still written. name, link and auteur are not
     * written.
     */
    public void GPXsave()
    {
        if (filename==null) return;
        File f=Misc.givefile(filename);
        f.delete();
        Misc.ecrirefichierexterne(f,"<?xml version=\"1.0\"?>");
        Misc.ecrirefichierexterne(f,"<gpx version=\""+versiongpx+"\" creator=\"AdelRando2\">");
        if (desc!=null) Misc.ecrirefichierexterne(f,"<desc>"+desc+"</desc>");
        Misc.ecrirefichierexterne(f,"<pref>"+pref.createjsonpref()+"</pref>");
        if (poi!=null) for(int np=0; np<poi.length; np++)
            poi[np].save(f,"wpt");
        if (trk!=null && trk[0].seg!=null) for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            Misc.ecrirefichierexterne(f,"<trk>");
            Misc.ecrirefichierexterne(f,"<name>Trace "+nt+"</name>");
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                if (trk[nt].seg[ns].wpt.length<=1) continue;
                Misc.ecrirefichierexterne(f,"<trkseg>");
                if (trk[nt].seg[ns].color!=null) Misc.ecrirefichierexterne(f,"<color>"+trk[nt].seg[ns].color+"</color>");
                if (trk[nt].seg[ns].thick!=null) Misc.ecrirefichierexterne(f,"<thick>"+trk[nt].seg[ns].thick+"</thick>");
                for (int nw=0; nw<trk[nt].seg[ns].wpt.length; nw++)
                    trk[nt].seg[ns].wpt[nw].save(f,"trkpt");
                Misc.ecrirefichierexterne(f,"</trkseg>");
            }
            Misc.ecrirefichierexterne(f,"</trk>");
        }
        Misc.ecrirefichierexterne(f,"</gpx>");
    }

    /**
     * Reverses the point order of every multi-point segment. calcullimites then relabels the new
     * ends as departure and arrival and recomputes all distances from the new start.
     */
    public void GPXinverse()
    {
        if (trk!=null && trk[0].seg!=null) for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                if (trk[nt].seg[ns].wpt.length<=1) continue;
                Waypoint[] v;
                v = new Waypoint[trk[nt].seg[ns].wpt.length];
                for (int nw=0; nw<trk[nt].seg[ns].wpt.length; nw++)
                    v[nw]=trk[nt].seg[ns].wpt[trk[nt].seg[ns].wpt.length-nw-1];
                trk[nt].seg[ns].wpt=v;
            }
        }
        calcullimites();
    }

    /**
     * Runs Segment.optimise on each segment of every track that has segments; nothing is
     * recomputed here.
     */
    public void GPXreduce()
    {
        if (filename==null) return;
        if (trk==null) return;
        if (trk[0].seg==null) return;
        for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                trk[nt].seg[ns].optimise();
            }
        }
    }

    /**
     * Renumbers the SAV points of the first segment of the first track whose names have at least
     * five characters. The prefix is the first two characters when the third is a digit, otherwise
     * the first three, and findnumber supplies the number from the points before it. Example:
     * "AB009" followed by "AB004" become "AB001" and "AB002", because each point is numbered after
     * the already renamed ones.
     */
    public void recalculnumero()
    {
        if (!issav()) return;
        if (trk==null) return;
        if (trk[0].seg==null) return;
        for (int nt=0; nt<1; nt++) {
            for (int ns=0; ns<1; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                if (trk[nt].seg[ns].wpt.length<=1) continue;
                for (int nw=0; nw<trk[nt].seg[ns].wpt.length; nw++) {
                    if (trk[nt].seg[ns].wpt[nw].isjsonsav() && trk[nt].seg[ns].wpt[nw].name!=null && trk[nt].seg[ns].wpt[nw].name.length()>=5) {
                        String ID3;
                        if (Character.isDigit(trk[nt].seg[ns].wpt[nw].name.charAt(2)))
                            ID3=trk[nt].seg[ns].wpt[nw].name.substring(0,2); else
                            ID3=trk[nt].seg[ns].wpt[nw].name.substring(0,3);
                        trk[nt].seg[ns].wpt[nw].name=ID3+findnumber(ID3,nw);
                    }
                }
            }
        }
    }

    /**
     * For SAV documents, first cleans the SAV data of points in the first segment and renumbers
     * them on the calling thread. It then saves on a new thread kept in thread, and posts the
     * toast and closeprogressdialog to the UI thread afterwards. alltrack chooses GPXsavealltrack
     * over GPXsave.
     */
    public void savegpxthread(boolean alltrack)
    {
        if (filename==null) return;
        if (issav()) { // le GPX contient des SAV
            if (trk!=null && trk[0].seg!=null && trk[0].seg[0].wpt!=null && trk[0].seg[0].wpt.length>0) {
                for (int n=0; n<trk[0].seg[0].wpt.length; n++) {
                    Waypoint p=trk[0].seg[0].wpt[n];
                    if (p.isjsonsav() && p.jsonsavtype().equalsIgnoreCase("gironde")) {
                        PointSAV w=new PointSAV(p.givejson());
                        // Empty photo names are set to null before cmt is rebuilt in the same "#$"
                        // Base64 form.
                        if (w.photo!=null && w.photo.isEmpty()) w.photo=null;
                        if (w.photo2!=null && w.photo2.isEmpty()) w.photo2=null;
                        if (w.photo3!=null && w.photo3.isEmpty()) w.photo3=null;
                        p.cmt="#$"+Base64.encodeToString(w.createjson().toString().getBytes(),Base64.NO_WRAP);
                    }
                }
            }
            recalculnumero();
        }
        thread = new Thread(new Runnable() {
            public void run() {
                if (alltrack) GPXsavealltrack(); else GPXsave();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity.getApplicationContext(),"File saved.",Toast.LENGTH_SHORT).show();
                        Misc.closeprogressdialog();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Reads the key once. When the application info or its meta-data bundle is missing, the
     * exception is caught, API_key stays null and the next call tries again.
     */
    private void getapikey()
    {
        if (API_key!=null) return;
        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            API_key=bundle.getString("keyroots");
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            // surtout rien à faire
        }
    }

    /**
     * Callback run when an Elevation API request has written #altitude.txt. Results are assigned
     * in request order: to the POIs in the first round, then to consecutive points of the first
     * segment starting at nbprimaltitude, before the next batch is requested. No JSON, a non-OK
     * status or a JSON error ends the chain by saving.
     */
    ParamRunnable raltitude=new ParamRunnable(null) {
        public void run() {
            if (param!=null) ((HTTPCommand)param).set_free();
            JSONObject json;
	        json=Misc.lirejson("#altitude.txt");
	        if (json==null) { savegpxthread(false); return; }
            try {
                if (json.getString("status").compareToIgnoreCase("ok")==0) {
                    JSONArray results = json.getJSONArray("results");
                    for (int nr=0; nr<results.length(); nr++) {
                        double ele=results.getJSONObject(nr).getDouble("elevation");
                        if (nbprimaltitude<0) poi[nr].altitude=ele; else
                            trk[0].seg[0].wpt[nbprimaltitude+nr].altitude=ele;
                    }
                    // Example: a 1200-point segment is fetched as 500, 500 and 200 points. After
                    // the third reply nbprimaltitude is 1200, and updatealtitudessuite saves.
                    if (nbprimaltitude<0) nbprimaltitude=0; else nbprimaltitude+=results.length();
                    updatealtitudessuite();
                }
                // An error status is answered as no reply: the file is saved without altitudes.
                else savegpxthread(false);
            } catch (JSONException e) {
                savegpxthread(false); return;
            }
        }
    };

    /**
     * Sends the next Elevation API request. The POI round sends every POI as "lat,lng" pairs
     * joined by '|' in one URL, or moves straight to the track when there are no POIs. Each track
     * round sends up to 500 points of the first segment of the first track as an encoded polyline.
     * With nothing left, it saves the file.
     */
    private void updatealtitudessuite()
    {
        List<LatLng> list=new ArrayList<>();
        getapikey();
        if (nbprimaltitude<0) {
            if (poi==null) { nbprimaltitude=0; updatealtitudessuite(); return; }
            String url="https://maps.googleapis.com/maps/api/elevation/json?locations=";
            for (int np=0; np<poi.length; np++) {
                if (np>0) url=url+"|";
                url=url+poi[np].latitude+","+poi[np].longitude;
            }
            url=url+"&key="+API_key;
            HTTPManager.newcommand(false,url,"#altitude.txt","GET",null,false,0,raltitude);
            return;
        }
        if (trk!=null && trk[0].seg!=null && trk[0].seg[0].wpt!=null && nbprimaltitude<trk[0].seg[0].wpt.length) {
            int nbmax=trk[0].seg[0].wpt.length-nbprimaltitude;
            if (nbmax>500) nbmax=500;
            for (int np=0; np<nbmax; np++)
                list.add(new LatLng(trk[0].seg[0].wpt[nbprimaltitude+np].latitude,trk[0].seg[0].wpt[nbprimaltitude+np].longitude));
            HTTPManager.newcommand(false,"https://maps.googleapis.com/maps/api/elevation/json?locations=enc:"+PolyUtil.encode(list)+"&key="+API_key,"#altitude.txt","GET",null,false,0,raltitude);
        } else savegpxthread(false);
    }

    /**
     * True when any POI or any point of the first segment of the first track has an altitude of
     * exactly 0; only then are altitudes fetched.
     */
    private boolean checkaltitudes()
    {
        if (poi!=null) for (int np=0; np<poi.length; np++)
            if (poi[np].altitude==0) return true;
        if (trk==null || trk[0].seg==null || trk[0].seg[0].wpt==null) return false;
        for (int np=0; np<trk[0].seg[0].wpt.length; np++)
            if (trk[0].seg[0].wpt[np].altitude==0) return true;
        return false;
    }

    /**
     * Either saves at once or starts the request chain at the POI round. Every branch of the chain
     * shown here ends in savegpxthread(false). Once started, the chain requests all POIs and all
     * first-segment points, not only those at 0.
     */
    public void GPXaltitudes()
    {
        if (!checkaltitudes()) {
            savegpxthread(false);
            return;
        }
        nbprimaltitude=-1;
        updatealtitudessuite();
    }

    /**
     * Asks the Directions API for a route from the cursor point to the next point of the same
     * segment, so memok+1 must exist. param is appended to the query as is, so it must start with
     * '&'. On reply, on the UI thread, each step polyline of the first leg of the first route is
     * decoded, and its points are inserted after memok, which advances with each insert. JSON
     * errors are ignored, and the trace is redrawn either way.
     */
    public void GPXitineraire(String param)
    {
        getapikey();
        String url="https://maps.googleapis.com/maps/api/directions/json?";
        Waypoint p1=trk[memoi].seg[memoj].wpt[memok];
        url=url+"origin="+p1.latitude+","+p1.longitude;
        Waypoint p2=trk[memoi].seg[memoj].wpt[memok+1];
        url=url+"&destination="+p2.latitude+","+p2.longitude;
        url=url+param;
        url=url+"&key="+API_key;
        HTTPManager.newcommand(false,url,"#temp.txt","GET",null,false,0,new ParamRunnable(null) {
            public void run() {
                if (param!=null) ((HTTPCommand)param).set_free();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Misc.closeprogressdialog();
                        JSONObject json=null;
                        String flux;
                        flux=Misc.lirefichierexterne(Misc.givefile("#temp.txt"));
                        Misc.givefile("#temp.txt").delete();
                        try {
                            json=Misc.openjson(flux);
                            if (json!=null && json.has("routes")) {
                                JSONArray routes=json.getJSONArray("routes");
                                if (routes!=null && routes.length()>0) {
                                    JSONObject iti=(JSONObject)routes.get(0);
                                    JSONArray legs;
                                    if (iti!=null && iti.has("legs")) legs=iti.getJSONArray("legs"); else legs=null;
                                    if (legs!=null && legs.length()>0) {
                                        JSONObject leg=(JSONObject)legs.get(0);
                                        JSONArray steps;
                                        if (leg!=null && leg.has("steps")) steps=leg.getJSONArray("steps"); else steps=null;
                                        if (steps!=null && steps.length()>0) {
                                            List<LatLng> list;
                                            for (int nst=0; nst<steps.length(); nst++) {
                                                JSONObject step=(JSONObject)steps.get(nst);
                                                JSONObject poly;
                                                if (step!=null && step.has("polyline")) poly=step.getJSONObject("polyline"); else poly=null;
                                                if (poly!=null && poly.has("points")) {
                                                    list=PolyUtil.decode(poly.getString("points"));
                                                    // Each decoded point goes right after the previous
                                                    // insert, so the points keep their order between the
                                                    // two original points. When one step ends where the
                                                    // next starts, that shared point is inserted twice.
                                                    for (int nl=0; nl<list.size(); nl++) {
                                                        Waypoint p3=addpoint(memoi,memoj,memok+1);
                                                        p3.latitude=list.get(nl).latitude;
                                                        p3.longitude=list.get(nl).longitude;
                                                        memok++;
                                                    }
                                                }
                                            }
                                            calcullimites();
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) { }
                        Carte.resettrace(true);
                    }
                });
            }
        });
    }

    /**
     * Appends the points of the first segment of the first g2 track that has segments to the end
     * of this document's first segment that has a points array. Both junction points are set to
     * NORMAL, so neither keeps an arrival or departure label. g2's Waypoint objects are shared,
     * not copied, and distances are not recomputed here.
     */
    public void GPXconcat(GPX g2)
    {
        Segment seg1=null;
        if (trk!=null && trk[0].seg!=null)
        for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt!=null) {
                    seg1=trk[nt].seg[ns];
                    break;
                }
            }
            if (seg1!=null) break;
        }
        if (seg1==null) return;
        if (g2.trk==null) return;
        if (g2.trk[0].seg==null) return;
        int nt;
        for (nt=0; nt<g2.trk.length; nt++) {
            if (g2.trk[nt].seg!=null && g2.trk[nt].seg.length>=1) break;
        }
        if (nt>=g2.trk.length) return;
        Waypoint[] v=new Waypoint[seg1.wpt.length+g2.trk[nt].seg[0].wpt.length];
        seg1.wpt[seg1.wpt.length-1].typeinfo=Waypoint.NORMAL;
        for (int nw=0; nw<seg1.wpt.length; nw++)
            v[nw]=seg1.wpt[nw];
        g2.trk[nt].seg[0].wpt[0].typeinfo=Waypoint.NORMAL;
        for (int nw=0; nw<g2.trk[nt].seg[0].wpt.length; nw++)
            v[seg1.wpt.length+nw]=g2.trk[nt].seg[0].wpt[nw];
        seg1.wpt=v;
    }

    /**
     * Returns one more than the numeric suffix of the last SAV point before index maxi in the
     * first segment whose name starts with ID and has at least five characters, formatted as three
     * digits. With no such point it returns "001". Example: ID "AB" after "AB007" gives "008".
     */
    private String findnumber(String ID,int maxi)
    {
        String lastnumber="001";
        for (int np=0; np<maxi; np++) {
            Waypoint p2=trk[0].seg[0].wpt[np];
            if (p2.isjsonsav() && p2.name!=null && p2.name.length()>=5 && p2.name.startsWith(ID)) lastnumber=String.format("%03d",Integer.valueOf(p2.name.substring(ID.length()))+1);
        }
        return lastnumber;
    }

    /**
     * Starts packaging: recomputes bounds, saves the file, centres the map and derives the zip
     * name from filename. With a map mode of 0 or more outside SAV mode, tile loading starts;
     * otherwise createzip runs at once. The name is returned before the background work finishes,
     * and lst, lstx and endprepare are kept for createzip.
     */
    public String GPXprepare(Tuiles tuiles,List<FileToZip> lst,List<FileToZip> lstx,ParamRunnable endprepare)
    {
        this.lst=lst;
        this.lstx=lstx;
        calcullimites();
        GPXsave();
        optimcarte();
        this.endprepare=endprepare;
        nameuploadzip=Misc.changeext(filename,".zip",".gpx");
        if (pref.modecarte>=0 && !withsav) loadmap(tuiles); else createzip();
        return nameuploadzip;
    }

    /**
     * Estimates the tile count. The base level has (dx+1)(dy+1) tiles, and each of nblevels
     * further levels adds 4^level*dx*dy, with dx and dy two more than optim's minimum spans.
     * zoommax is optizoom+nblevels-1, capped at 20 with the excess taken off nblevels, which is
     * returned. Example: spans 1 and 1 with three levels give 16+36+144+576 = 772; optizoom 19
     * with four levels returns 2 and zoommax 20.
     */
    public int nbtiles(int nblevels)
    {
        optimcarte();
        int minx=optim.minx;
        int miny=optim.miny;
        int dx=optim.mindx+2;
        int dy=optim.mindy+2;
        zoommax=(int)optim.optizoom+nblevels-1;
        if (zoommax>20) {
            nblevels-=zoommax-20; // le zoom maximal est limité à 20
            zoommax=20;
        }
        nbtile=(dx+1)*(dy+1);
        for (int level=1; level<=nblevels; level++)
            nbtile=(int)(nbtile+Math.pow(4,level)*dx*dy);
        return nblevels;
    }

    /**
     * Computes the tile counts, then on a new thread frees the cache, creates the tiles directory
     * and starts Tuiles loading. Loading begins one tile left of and above optim's minimum,
     * matching the two-tile margin in dx and dy. Progress messages are posted to the UI thread.
     */
    private void loadmap(Tuiles tuiles)
    {
        nbtiles(pref.nblevels);
        new Thread() {
            public void run() {
                int minx=optim.minx;
                int miny=optim.miny;
                int mindx=optim.mindx;
                int mindy=optim.mindy;
                float optizoom=optim.optizoom;
                int dx=mindx+2;
                int dy=mindy+2;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Misc.msgprogressdialog("Free cache...");
                    }
                });
                Misc.videcache(false,true);
                Misc.givedir("/tiles").mkdirs();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Misc.openprogressdialog("In progress...");
                    }
                });
                Tuiles.testmer=false;
                Tuiles.gpxtuiles=Carte.gpx;
                tuiles.initnbtuiles(pref.nblevels,dx,dy);
                tuiles.loadtuiles(minx-1,miny-1,(int)optizoom,pref.nblevels,dx,dy,pref.modecarte);
            }
        }.start();
    }

    public File GPXfindfile(String ident)
    {
        return Misc.existimage(ident,pref.filesdir);
    }

    /**
     * Adds a local file to lst under newname, or under its own name when newname is null. URLs are
     * skipped. So is a name already in lst without a rename (case ignored) and any name
     * FileToZip.exist reports in lstx. A name GPXfindfile cannot resolve is appended to errorzip
     * instead.
     */
    private void addfiletozip(String ident,String newname)
    {
        if (ident.startsWith("http:") || ident.startsWith("https:")) return;
        for (int n=0; n<lst.size(); n++)
            if (lst.get(n).file.getName().compareToIgnoreCase(ident)==0 && lst.get(n).newname==null && newname==null) return;
        if (FileToZip.exist(ident,lstx)) return;
        File f=GPXfindfile(ident);
        if (f==null) { errorzip=errorzip+"Fichier manquant : "+ident+"<br>"; return; }
        lst.add(new FileToZip(f,newname));
    }

    /**
     * Shrinks a large image in place, saved as JPEG at quality 95. It divides by 3 when both sides
     * exceed 2700 px, then by 2 when both still exceed 1800 px. Example: 6000×4000 becomes
     * 2000×1333 and stops there; 2000×2000 skips the first step and becomes 1000×1000.
     */
    private void resizebeforezip(String ident)
    {
        File ff=GPXfindfile(ident);
        if (ff==null) return;
        Bitmap b= Misc.loadbitmap(ff);
        if (b==null) return;
        int size=900;
        if (b.getHeight()/3>size && b.getWidth()/3>size) {
            ff.delete();
            try { ff.createNewFile(); } catch (IOException e) { }
            FileOutputStream fos;
            try {
                fos=new FileOutputStream(ff);
                b=Bitmap.createScaledBitmap(b,b.getWidth()/3,b.getHeight()/3,false);
                b.compress(Bitmap.CompressFormat.JPEG,95,fos);
            } catch (FileNotFoundException e) {
            }
        }
        if (b.getHeight()/2>size && b.getWidth()/2>size) {
            ff.delete();
            try { ff.createNewFile(); } catch (IOException e) { }
            FileOutputStream fos;
            try {
                fos=new FileOutputStream(ff);
                b=Bitmap.createScaledBitmap(b,b.getWidth()/2,b.getHeight()/2,false);
                b.compress(Bitmap.CompressFormat.JPEG,95,fos);
            } catch (FileNotFoundException e) {
            }
        }
    }

    /**
     * Adds the files a commented point refers to. SAV points add their three photos after resizing
     * them. Other points add their photos and sound unless they are SEQUENCE points, and every
     * '#'-separated picto with ".png" added when missing. A local link adds the .zip of the same
     * name when it ends in ".gpx" and does not start with '#'; any other local link adds the file
     * itself.
     */
    private void wptexternfiles(Waypoint wpt)
    {
        if (!wpt.hascomment()) return;
        if (wpt.isjsonsav()) { // SAV
            String f=wpt.hasphotoname(0);
            if (f!=null && !f.isEmpty()) { resizebeforezip(f); addfiletozip(f,null); }
            f=wpt.hasphotoname(1);
            if (f!=null && !f.isEmpty()) { resizebeforezip(f); addfiletozip(f,null); }
            f=wpt.hasphotoname(2);
            if (f!=null && !f.isEmpty()) { resizebeforezip(f); addfiletozip(f,null); }
        }
        else { // POI standard
            // Sequence points take no photos, sound or linked file from here.
            if (wpt.typeinfo!=Waypoint.SEQUENCE) {
                String f = wpt.hasphotoname(0);
                if (f != null && !f.isEmpty()) addfiletozip(f,null);
                f = wpt.hasphotoname(1);
                if (f != null && !f.isEmpty()) addfiletozip(f,null);
                f = wpt.hasphotoname(2);
                if (f != null && !f.isEmpty()) addfiletozip(f,null);
                f = wpt.hassoundname();
                if (f != null && !f.isEmpty()) addfiletozip(f,null);
            }
            if (wpt.picto!=null) {
                String[] filepictos=wpt.picto.split("#");
                for (int n=0; n<filepictos.length; n++) {
                    String pf=filepictos[n];
                    if (pf.isEmpty()) continue;
                    if (!pf.endsWith(".png")) pf=pf+".png";
                    addfiletozip(pf,null);
                }
            }
            if (wpt.link!=null && !wpt.link.startsWith("http") && wpt.typeinfo!=Waypoint.SEQUENCE) {
                if (wpt.link.endsWith(".gpx")) {
                    if (!wpt.link.startsWith("#")) addfiletozip(wpt.link.substring(0,wpt.link.length()-4)+".zip",null);
                } else
                    addfiletozip(wpt.link,null);
            }
        }
    }

    /**
     * On a new thread, collects the files to zip: the GPX file, the .game file in game mode,
     * background and logo under fixed names, the tiles directory for a map mode above 0 outside
     * SAV mode, and every file referenced by POIs and track points. lst goes to nameuploadzip and
     * a non-empty lstx to that name plus "x", each replacing any old file. GPXprepare must have
     * set nameuploadzip, lst and lstx first.
     */
    public void createzip()
    {
        new Thread() {
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Misc.openprogressdialog("Working...");
                    }
                });
                errorzip="";
                addfiletozip(filename,null);
                if (withgame) {
                    String fg=filename.substring(0,filename.length()-4)+".game";
                    addfiletozip(fg,null);
                }
                if (!pref.visuelfond.isEmpty()) addfiletozip(pref.visuelfond,"background.jpg");
                if (!pref.logo.isEmpty()) addfiletozip(pref.logo,"logo.png");
                if (pref.modecarte>0 && !withsav) {
                    // The tiles directory goes into the second archive when lstx already has
                    // entries, otherwise into the main one.
                    if (lstx!=null && lstx.size()>0) lstx.add(new FileToZip(Misc.givedir("/tiles"),null)); else lst.add(new FileToZip(Misc.givedir("/tiles"),null));
                }
                if (poi!=null) for (int np=0; np<poi.length; np++)
                    wptexternfiles(poi[np]);
                if (trk!=null) for (int nt=0; nt<trk.length; nt++) {
                    if (trk[nt].seg==null) continue;
                    if (trk[nt].seg.length<1) continue;
                    for (int ns=0; ns<trk[nt].seg.length; ns++) {
                        if (trk[nt].seg[ns].wpt==null) continue;
                        if (trk[nt].seg[ns].wpt.length<1) continue;
                        for (int nw=0; nw<trk[nt].seg[ns].wpt.length; nw++)
                            wptexternfiles(trk[nt].seg[ns].wpt[nw]);
                    }
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Misc.msgprogressdialog("Creating zip file...");
                    }
                });
                File ff;
                Misc.givefile(nameuploadzip).delete();
                Misc.zip(lst, "/", nameuploadzip);
                ff=Misc.givefile(nameuploadzip+"x");
                ff.delete();
                if (lstx!=null && lstx.size()>0) Misc.zip(lstx, "/", nameuploadzip+"x");
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Misc.closeprogressdialog();
                        // endprepare runs only when no file was missing; otherwise a popup lists
                        // the missing files and endprepare is not called.
                        if (errorzip.isEmpty()) {
                            if (endprepare!=null) endprepare.run();
                        } else {
                            Popup popup=new Popup();
                            popup.init(Popup.TEXT,null,true,0,0,0);
                            popup.titre("Attention!");
                            popup.content(errorzip,false);
                            popup.execute();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Writes the SAV CSV next to filename: a header, then one row for every track point whose
     * givejson is not null, one-point segments included. Descriptions lose their line breaks and
     * ';'. The "LG" and "LD" numbers found in them move to the last two columns. Example: "Bord LG
     * 12 fin" gives LG "12" and the description "Bord  fin", with two spaces.
     */
    private void createsav()
    {
        String fn=filename.substring(0,filename.length()-4)+".csv";
        File f=Misc.givefile(fn);
        f.delete();
        Misc.ecrirefichierexterne(f,"nom;latitude;longitude;commentaire;name2;suivi;type;photo1;photo2;photo3;typologie;nature;jalonnement;implantation;direction;état;conditionsimplant;dimensions;LG;LD");
        if (trk==null) return;
        for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                if (trk[nt].seg[ns].wpt.length<1) continue;
                for (int nw=0; nw<trk[nt].seg[ns].wpt.length; nw++) {
                    Waypoint p=trk[nt].seg[ns].wpt[nw];
                    JSONObject j=p.givejson();
                    if (j==null) continue;
                    String data="";
                    if (p.name!=null) data=data+p.name;
                    data=data+";";
                    data=data+p.latitude+";";
                    data=data+p.longitude+";";
                    String LD="";
                    String LG="";
                    if (p.desc!=null) {
                        String desc=p.desc.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(";"," ");
                        int index=desc.indexOf("LG ");
                        if (index>=0) {
                            String stg=desc.substring(index+3);
                            int n=0;
                            // Spaces after the tag are counted in n and digits in n2, so "LG ",
                            // the spaces and the digits are all cut out. A tag with no digits
                            // leaves LG empty but is still removed together with its spaces.
                            while (!stg.isEmpty() && stg.charAt(0)==' ') { n++; stg=stg.substring(1); }
                            int n2=0;
                            while (n2<stg.length() && Character.isDigit(stg.charAt(n2))) n2++;
                            if (n2==0) LG=""; else LG=stg.substring(0,n2);
                            desc=desc.substring(0,index)+desc.substring(index+3+n+n2);
                        }
                        index = desc.indexOf("LD ");
                        if (index >= 0) {
                            String stg = desc.substring(index + 3);
                            int n=0;
                            while (!stg.isEmpty() && stg.charAt(0)==' ') { n++; stg=stg.substring(1); }
                            int n2=0;
                            while (n2<stg.length() && Character.isDigit(stg.charAt(n2))) n2++;
                            if (n2==0) LD=""; else LD=stg.substring(0,n2);
                            desc=desc.substring(0,index)+desc.substring(index+3+n+n2);
                        }
                        data=data+desc;
                    }
                    data=data+";";
                    try {
                        data=data+j.getString("Name")+";";
                        data=data+j.getString("Suivi")+";";
                        data=data+j.getInt("Type")+";";
                        if (j.has("Photo")) data=data+j.getString("Photo");
                        data=data+";";
                        if (j.has("Photo2")) data=data+j.getString("Photo2");
                        data=data+";";
                        if (j.has("Photo3")) data=data+j.getString("Photo3");
                        data=data+";";
                        if (j.has("Typo")) data=data+j.getString("Typo");
                        data=data+";";
                        if (j.has("Nature")) data=data+j.getString("Nature");
                        data=data+";";
                        if (j.has("Jalon")) data=data+j.getString("Jalon");
                        data=data+";";
                        if (j.has("Implant")) data=data+j.getString("Implant");
                        data=data+";";
                        if (j.has("Direct")) data=data+j.getString("Direct");
                        data=data+";";
                        if (j.has("Etat")) data=data+j.getString("Etat");
                        data=data+";";
                        if (j.has("CondImplant")) data=data+j.getString("CondImplant");
                        data=data+";";
                        if (j.has("Dimension")) data=data+j.getString("Dimension");
                    } catch (JSONException e) { }
                    data=data+";";
                    if (!LG.isEmpty()) data=data+LG;
                    data=data+";";
                    if (!LD.isEmpty()) data=data+LD;
                    Misc.ecrirefichierexterne(f,data);
                }
            }
        }
    }

    /**
     * Decides whether a PointX point passes the current filter selection. Its filters field holds
     * '#'-separated pairs, with the value for category n at position 2n+1. A category whose
     * selected entry is 0 filters nothing. Otherwise the point is hidden when its value matches an
     * item of that category other than item 0 and the selected item. Example: items All, Red, Blue
     * with Red selected hide "Blue", and show "Red" and "Green", which is in no list.
     */
    private boolean canbedisplayed(Waypoint p)
    {
        if (!hasfilters()) return true; // pas de filtres
        if (pref.selected==null) return true; // rien de sélectionné donc rien à filtrer
        if (!p.isjsonx()) return true; // pas d'option filtrage
        PointX p2=new PointX(p.givejson());
        if (p2.filters==null) return true;
        String[] filters=p2.filters.split("#");
        for (int n=0; n<filters.length/2; n++) {
            if (pref.selected[n]==0) continue; // pas de filtrage => on passe à la catégorie suivante
            // il faut refuser l'affichage si on trouve pas un filtre occurence identique
            for (int n2=0; n2<pref.filtres.get(n).items.size(); n2++) {
                if (filters[n*2+1].equalsIgnoreCase(pref.filtres.get(n).items.get(n2)) && n2!=pref.selected[n] && n2!=0) return false; // il y a une occurence, elle ne correspond pas au filtre
            }
        }
        return true; // aucune contradiction, pas de filtrage !
    }

    /**
     * Builds one list row, or returns null when the point fails the filter (with check) or is
     * invisible. num is -1 for POIs and for segment first points, and the row then shows the
     * description. Otherwise num is the point index, and the row shows the distance from the start
     * in km and, when different, from the last stage. Altitude and climb lines need a non-zero
     * altitude, and climb appears only when num >= 0.
     */
    private Liste ajoutlistpoi(Waypoint p,String defaultlogo,int num,boolean check,Location position)
    {
        if (check && !canbedisplayed(p)) return null;
        if (!p.isvisible()) return null;
        Liste item=new Liste();
        item.text=p.name!=null?p.name:defaultlogo;
        // Coordinates are shown only in the com.brirolio.gpx package.
        if (activity.getPackageName().equalsIgnoreCase("com.brirolio.gpx")) {
            item.text2 = activity.getResources().getString(R.string.poi_lat);
            // A latitude of exactly 0 is shown as S, and a longitude of exactly 0 as W.
            if (p.latitude>0) item.text2 = item.text2 + " N:"; else item.text2 = item.text2 + " S:";
            item.text2 = item.text2 + String.format("%.5f", p.latitude)+" ------    ";
            item.text2 = item.text2 + activity.getResources().getString(R.string.poi_lon);
            if (p.longitude>0) item.text2 = item.text2 + " E:"; else item.text2 = item.text2 + " W:";
            item.text2 = item.text2 + String.format("%.5f", p.longitude)+"\n";
        } else item.text2="";
        if (num>=0) {
            item.text2=item.text2+ activity.getResources().getString(R.string.poi_distance)+" "+String.format("%.1f",p.distance/1000)+" km";
            if (p.distance!=p.distanceetape) item.text2=item.text2+" / "+ activity.getResources().getString(R.string.poi_etape)+" "+String.format("%.1f",(p.distanceetape)/1000)+" km";
            item.text2=item.text2+"\n";
        } else if (p.desc!=null) item.text2=item.text2+p.desc;
        if (p.altitude!=0) {
            if (activity.getPackageName().equalsIgnoreCase("com.brirolio.gpx"))
                item.text2=item.text2+ activity.getResources().getString(R.string.poi_alt)+" "+String.format("%.0f",p.altitude)+"\n";
            if (num>=0) {
                item.text2 = item.text2 + activity.getResources().getString(R.string.poi_deniv) + " " + String.format("%.1f", p.denivelee) + " m";
                if (p.denivelee != p.deniveleeetape) item.text2 = item.text2 + " / " + activity.getResources().getString(R.string.poi_etape) + " " + String.format("%.1f", p.deniveleeetape) + " m";
            }
        }
        item.obj=p;
        item.coul=Color.WHITE;
        // SAV points of the type tested here are yellow within 35 m of position and are otherwise
        // coloured by their status; any other status stays white.
        if (p.isjsonsav() && p.jsonsavtype().equalsIgnoreCase("gironde")) {
            if (position!=null && p.distance(position)<35) item.coul=Color.YELLOW; // point proche de la position
            else {
                PointSAV w=new PointSAV(p.givejson());
                if (w.suivi.equalsIgnoreCase("Nouveau")) item.coul = Color.LTGRAY;
                if (w.suivi.equalsIgnoreCase("Résolu")) item.coul = 0xFFE0E0FF;
                if (w.suivi.equalsIgnoreCase("Inchangé")) item.coul = 0xFFFF0E0E;
            }
        }
        item.bmpimg=p.displaypicto(this);
        return item;
    }

    /**
     * Case-sensitive exact name match among POIs only; null when there are no POIs.
     */
    public Waypoint existpoi(String name)
    {
        if (poi==null) return null;
        for (int np=0; np<poi.length; np++) {
            if (poi[np].name!=null && poi[np].name.compareTo(name)==0) return poi[np];
        }
        return null;
    }

    /**
     * Hides every POI whose name starts with '#'. listpoi with rien true also leaves such POIs
     * out.
     */
    public void diesefiltre()
    {
        if (poi==null) return;
        for (int np=0; np<poi.length; np++) {
            if (poi[np].name!=null && poi[np].name.startsWith("#")) poi[np].visible=Waypoint.INVISIBLE;
        }
    }

    /**
     * POIs come first, kept sorted by text in case-sensitive String order through insertion. Track
     * points follow in track order without sorting. For each segment, the first point is listed
     * with num -1 and the last with its index, and each is relabelled departure or arrival when it
     * carries a comment. Returns null rather than an empty array.
     */
    public Liste[] listpoi(boolean check,Location position,boolean rien)
    {
        List<Liste> list=new ArrayList<>();
        // analyser le GPX et refaire la liste des balises
        if (poi!=null) for (int np=0; np<poi.length; np++) {
            if (rien && poi[np].name!=null && poi[np].name.startsWith("#")) continue; // pour ne pas afficher les points de filtres
            Liste item=ajoutlistpoi(poi[np],"Point d'intérêt",-1,check,position);
            if (item==null) continue;
            boolean insert=false;
            for (int n2=0; n2<list.size(); n2++) {
                if (item.text.compareTo(list.get(n2).text)<0) { list.add(n2,item); insert=true; break; }
            }
            if (!insert) list.add(item);
        }
        if (trk!=null) for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                if (trk[nt].seg[ns].wpt.length<1) continue;
                // A one-point segment lists its single point once, as the departure, since the
                // arrival pass below needs two points.
                if (trk[nt].seg[ns].wpt[0].hascomment()) {
                    String defaultlogo="Départ";
                    trk[nt].seg[ns].wpt[0].typeinfo=Waypoint.DEPART; // forcer l'étiquette point de départ
                    Liste item=ajoutlistpoi(trk[nt].seg[ns].wpt[0], defaultlogo, -1,check,position);
                    if (item!=null) list.add(item);
                }
                if (trk[nt].seg[ns].wpt.length<2) continue;
                for (int nw=1; nw<trk[nt].seg[ns].wpt.length-1; nw++) {
                    if (trk[nt].seg[ns].wpt[nw].hascomment()) {
                        String defaultlogo="POI";
                        Liste item=ajoutlistpoi(trk[nt].seg[ns].wpt[nw],defaultlogo,nw,check,position);
                        if (item!=null) list.add(item);
                    }
                }
                int nw=trk[nt].seg[ns].wpt.length-1;
                if (trk[nt].seg[ns].wpt[nw].hascomment()) {
                    String defaultlogo="Arrivée";
                    trk[nt].seg[ns].wpt[nw].typeinfo=Waypoint.ARRIVEE; // forcer l'étiquette point d'arrivée
                    Liste item=ajoutlistpoi(trk[nt].seg[ns].wpt[nw],defaultlogo,nw,check,position);
                    if (item!=null) list.add(item);
                }
            }
        }
        if (list.size()==0) return null; // ne rien afficher dans ce cas
        Liste[] items=new Liste[list.size()];
        for (int n=0; n<list.size(); n++) items[n]=list.get(n);
        return items;
    }

    /**
     * Name match ignoring case among POIs; a null name or no POIs give null.
     */
    public Waypoint findpoi(String nom)
    {
        if (poi==null) return null;
        if (nom==null) return null;
        for (int np=0; np<poi.length; np++) {
            if (nom.equalsIgnoreCase(poi[np].name)) return poi[np];
        }
        return null;
    }

    /**
     * Places small coloured markers on the uncommented inner points of multi-point segments that
     * lie in the visible region. Each snippet shows distances, altitude and the gaps to the
     * neighbouring points. Nothing is drawn while tiles load (Carte.tilecpt >= 0) or when too many
     * points are visible, and Carte.mapmarkertrace then keeps its previous array. Colours cycle
     * with the track index.
     */
    public void drawmarkers()
    {
        if (Carte.tilecpt>=0) return;
        if (filename==null) return;
        LatLngBounds bounds=Carte.gmap.getProjection().getVisibleRegion().latLngBounds;
        if (trk==null) return;
        if (trk[0].seg==null) return;
        int nbpas=0;
        for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                if (trk[nt].seg[ns].wpt.length<=1) continue;
                for (int nw=0; nw<trk[nt].seg[ns].wpt.length; nw++) {
                    LatLng point=new LatLng(trk[nt].seg[ns].wpt[nw].latitude,trk[nt].seg[ns].wpt[nw].longitude);
                    if (bounds.contains(point)) nbpas++;
                }
            }
        }
        // The count covers every visible point, ends and commented ones included, so the markers
        // placed below never outnumber it and fit the array.
        if (nbpas>NBMAX_MARKERS) return; // trop de points dans la zone visible de la carte
        Carte.mapmarkertrace=new Marker[NBMAX_MARKERS];
        for (int n=0; n<NBMAX_MARKERS; n++)
            Carte.mapmarkertrace[n]=null;
        int indice=0;
        for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                if (trk[nt].seg[ns].wpt.length<=2) continue;
                for (int nw=1; nw<trk[nt].seg[ns].wpt.length-1; nw++) {
                    // premier et dernier point non traités
                    if (trk[nt].seg[ns].wpt[nw].hascomment()) continue;
                    // markerid is cleared on every uncommented inner point, visible or not, so
                    // whichpoint cannot match a marker from an earlier drawing.
                    trk[nt].seg[ns].wpt[nw].markerid=null; // important pour trouver le point avec son marqueur
                    LatLng point=new LatLng(trk[nt].seg[ns].wpt[nw].latitude,trk[nt].seg[ns].wpt[nw].longitude);
                    if (!bounds.contains(point)) continue;
                    float []result=new float[3];
                    Location.distanceBetween(trk[nt].seg[ns].wpt[nw].latitude,trk[nt].seg[ns].wpt[nw].longitude,trk[nt].seg[ns].wpt[nw-1].latitude,trk[nt].seg[ns].wpt[nw-1].longitude,result);
                    float distavant=result[0];
                    Location.distanceBetween(trk[nt].seg[ns].wpt[nw].latitude,trk[nt].seg[ns].wpt[nw].longitude,trk[nt].seg[ns].wpt[nw+1].latitude,trk[nt].seg[ns].wpt[nw+1].longitude,result);
                    float distapres=result[0];
                    String snippet="Départ : "+String.format("%.3f",trk[nt].seg[ns].wpt[nw].distance/1000)+"km\n";
                    // The distance to the arrival is the segment total minus the distance reached
                    // at this point; both are in metres and shown in km.
                    snippet=snippet+"Arrivée : "+String.format("%.3f",(trk[nt].seg[ns].distancetotale-trk[nt].seg[ns].wpt[nw].distance)/1000)+"km\n";
                    snippet=snippet+"Altitude : "+String.format("%.0f",trk[nt].seg[ns].wpt[nw].altitude)+" m\n";
                    snippet=snippet+"Point précédent : "+String.format("%.1f",distavant)+"m\n";
                    snippet=snippet+"Point suivant : "+String.format("%.1f",distapres)+"m\n";
                    MarkerOptions options=new MarkerOptions().title("WayPoint("+nw+")").snippet(snippet);
                    options.position(point);
                    Carte.mapmarkertrace[indice]=Carte.gmap.addMarker(options);
                    Carte.mapmarkertrace[indice].setDraggable(markerdraggable);
                    trk[nt].seg[ns].wpt[nw].markerid=Carte.mapmarkertrace[indice].getId();
                    switch(nt%4)  {
                        case 1: Carte.markeronmap(Carte.mapmarkertrace[indice],0.5f,null,Color.GREEN); break;
                        case 2: Carte.markeronmap(Carte.mapmarkertrace[indice],0.5f,null,Color.BLUE); break;
                        case 3: Carte.markeronmap(Carte.mapmarkertrace[indice],0.5f,null,Color.MAGENTA); break;
                        default: Carte.markeronmap(Carte.mapmarkertrace[indice],0.5f,null,Color.RED); break; // nt%4= 0
                    }
                    indice++;
                }
            }
        }
    }

    /**
     * Draws every multi-point segment as one polyline in couleur at z-index 3, below drawtraces'
     * 4, and doubles the width in OTM mode. The array is sized by all segments, so the slots at
     * the end for skipped segments stay null.
     */
    public void drawtracesonly(int couleur,boolean handle)
    {
        if (filename==null) return;
        if (Carte.tilecpt>=0) return;
        if (trk==null || trk[0].seg==null) return;
        int nbseg=0;
        for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            nbseg+=trk[nt].seg.length;
        }
        if (nbseg==0) return;
        Carte.mapdirback=new Polyline[nbseg];
        for (int n=0; n<nbseg; n++)
            Carte.mapdirback[n]=null;
        nbseg=0;
        for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                if (trk[nt].seg[ns].wpt.length<=1) continue;
                int w=Misc.givesize(2);
                if (Carte.mode_carte==Carte.MODE_OTM) w=w*2;
                PolylineOptions option = new PolylineOptions().width(w).color(couleur);
                for (int nw=0; nw<trk[nt].seg[ns].wpt.length; nw++) {
                    LatLng point=new LatLng(trk[nt].seg[ns].wpt[nw].latitude,trk[nt].seg[ns].wpt[nw].longitude);
                    option.add(point);
                }
	            Carte.mapdirback[nbseg] = Carte.gmap.addPolyline(option);
	            Carte.mapdirback[nbseg].setZIndex(3);
                nbseg++;
            }
        }
    }

    /**
     * Calls givemapicon ahead of drawing for every POI and for the ends and commented points of
     * every segment, the same points drawtraces gives markers to.
     */
    public void preparemarkers()
    {
        if (filename==null) return;
        if (poi!=null) for (int np=0; np<poi.length; np++)
            poi[np].givemapicon(this);
        if (trk!=null) for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                for (int nw=0; nw<trk[nt].seg[ns].wpt.length; nw++) {
                    if (trk[nt].seg[ns].wpt[nw].hascomment() || nw==0 || nw==trk[nt].seg[ns].wpt.length-1) trk[nt].seg[ns].wpt[nw].givemapicon(this);
                }
            }
        }
    }

    /**
     * Stores tag when one is given, then shows the marker only when a camera position is known:
     * "ARROW" markers from zoom 15, others from POI_ZOOM. With tag null, the marker must already
     * carry a String tag.
     */
    public void drawwithzoom(Marker m,String tag)
    {
        if (tag!=null) m.setTag(tag);
        if (Carte.campos==null) { m.setVisible(false); return; }
        if (((String)m.getTag()).equalsIgnoreCase("ARROW")) m.setVisible(Carte.campos.zoom>=15); else m.setVisible(Carte.campos.zoom>=POI_ZOOM);
    }

    /**
     * Draws the track lines, then the markers, and does nothing while tiles load. With
     * donnergradient and a single non-empty segment that has no set colour, that segment is cut
     * into at most 101 pieces whose red channel rises by one per piece. Other segments take their
     * own colour or cycle red, yellow, blue and magenta. Markers go on visible POIs and on segment
     * ends and commented points, filtered when check is true.
     */
    public void drawtraces(boolean donnergradient,boolean check)
    {
        if (filename==null) return;
        if (Carte.tilecpt>=0) return;
        int nbseg=nbsegs();
        PolylineOptions option=null;
        if (nbseg>0) {
            int nbpt=0,pas=0;
            for (int nt=0; nt<trk.length; nt++) {
                if (trk[nt].seg == null) continue;
                if (trk[nt].seg.length < 1) continue;
                if (donnergradient && nt == 0 && nbsegs() == 1) {
                    nbpt = trk[0].seg[0].wpt.length - 1;
                    // Example: 251 points give 250 steps, pas 3 and an array of 85 slots. Pieces
                    // start at points 0, 3, … 249, which gives 84 polylines, and the last slot
                    // stays null.
                    pas = (nbpt + 99) / 100; // gradient sur 100 points maximum
                    if (pas < 1) pas = 1;
                    nbpt = (nbpt + pas - 1) / pas + 1;
                    nbpt += trk[nt].seg.length - 1;

                } else nbpt += trk[nt].seg.length;
            }
            if (!tracevisible || nbpt == 0) nbpt = 0;
            if (nbpt != 0) {
            Carte.mapdir = new Polyline[nbpt];
            for (int n = 0; n < nbpt; n++) Carte.mapdir[n] = null;
            nbpt = 0;
            for (int nt = 0; nt < trk.length; nt++) {
                if (trk[nt].seg == null) continue;
                if (trk[nt].seg.length < 1) continue;
                for (int ns = 0; ns < trk[nt].seg.length; ns++) {
                    if (trk[nt].seg[ns].wpt == null) continue;
                    if (trk[nt].seg[ns].wpt.length <= 1) continue;
                    // selectedline is compared here with nbpt, the number of multi-point segments
                    // drawn or skipped so far.
                    if (selectedline != -1 && selectedline != nbpt) { nbpt++; continue; }

                    int w = Misc.givesize(2);
                    if (Carte.mode_carte == Carte.MODE_OTM) w = w * 3;
                    if (trk[nt].seg[ns].thick != null) w = Math.round(w * Float.parseFloat(trk[nt].seg[ns].thick));
                    if (donnergradient && nt == 0 && ns == 0 && nbsegs() == 1 && trk[0].seg[0].color == null) {
                        // Pieces share their boundary point, because the closing point is added to
                        // the old piece before the new one starts, so the gradient line has no
                        // gaps. The colour starts at 0xFF800000 and adds 0x00010000 with each
                        // piece.
                        int color = 0xFF800000;
                        for (int nw = 0; nw < trk[nt].seg[ns].wpt.length; nw++) {
                            LatLng point = new LatLng(trk[0].seg[0].wpt[nw].latitude, trk[0].seg[0].wpt[nw].longitude);
                            if (nw % pas == 0) {
                                if (option != null) {
                                    option.add(point);
                                    Carte.mapdir[nbpt] = Carte.gmap.addPolyline(option);
                                    Carte.mapdir[nbpt].setZIndex(4);
                                    nbpt++;
                                    color += 0x00010000;
                                }
                                option = new PolylineOptions().width(w).color(color);
                            }
                            option.add(point);
                        }

                    } else {
                        if (trk[nt].seg[ns].color != null)
                            option = new PolylineOptions().width(w).color(Color.parseColor(trk[nt].seg[ns].color));
                        else {
                            switch(nbpt%4)  {
                                case 0: option = new PolylineOptions().width(w).color(Color.RED); break;
                                case 1: option = new PolylineOptions().width(w).color(Color.YELLOW); break;
                                case 2: option = new PolylineOptions().width(w).color(Color.BLUE); break;
                                default: option = new PolylineOptions().width(w).color(Color.MAGENTA); break;
                            }
                        }
                        for (int nw = 0; nw < trk[nt].seg[ns].wpt.length; nw++) {
                            LatLng point = new LatLng(trk[nt].seg[ns].wpt[nw].latitude, trk[nt].seg[ns].wpt[nw].longitude);
                            option.add(point);
                        }
                    }
                    Carte.mapdir[nbpt] = Carte.gmap.addPolyline(option);
                    // Lines are made clickable only when the array has more than one slot.
                    if (Carte.mapdir.length>1) Carte.mapdir[nbpt].setClickable(true);
                    Carte.mapdir[nbpt].setZIndex(4);
                    nbpt++;
                    option = null;
                }
            }
        }
        }
        // Marker array size: every POI, one for each one-point segment, and two for each longer
        // segment plus its commented inner points.
        int nbi=0;
        if (poi!=null) nbi=poi.length;
        if (trk!=null) for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                if (trk[nt].seg[ns].wpt.length==1) nbi=nbi+1;
                if (trk[nt].seg[ns].wpt.length>=2) {
                    nbi=nbi+2;
                    for (int nw=1; nw<trk[nt].seg[ns].wpt.length-1; nw++) {
                        // premier et dernier point non traités
                        if (trk[nt].seg[ns].wpt[nw].hascomment()) nbi=nbi+1;
                    }
                }
            }
        }
        Carte.mapmarker=new Marker[nbi];
        nbi=0;
        if (poi!=null) for (int np=0; np<poi.length; np++) {
            Waypoint p=poi[np];
            if (check && !canbedisplayed(p)) continue; // display checking can be ignored when check == false
            if (!p.isvisible()) { Carte.mapmarker[np]=null; }
            else {
                String pref2="POI";
                if (p.name!=null) pref2=p.name;
                String suf2="POI numéro : "+np;
                if (p.desc!=null) suf2=p.desc;
                String snippet=pref2+"\n"+suf2;
                LatLng point=new LatLng(p.latitude,p.longitude);
                if (markerdraggable) {
                    Carte.mapmarker[nbi] = Carte.gmap.addMarker(new MarkerOptions().title(pref2).snippet(snippet).position(point));
                } else {
                    Carte.mapmarker[nbi] = Carte.gmap.addMarker(new MarkerOptions().title(pref2).position(point));
                    drawwithzoom(Carte.mapmarker[nbi],"ZOOM");
                }
                Carte.mapmarker[nbi].setDraggable(markerdraggable);
                p.markerid = Carte.mapmarker[nbi].getId();
                Carte.mapmarker[nbi].setIcon(p.givemapicon(this));
                nbi++;
            }
        }
        int nl=0;
        if (trk!=null) for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                // Here the segment count used for selectedline includes segments of any length
                // that have a points array.
                if (selectedline != -1 && selectedline != nl) { nl++; continue; }
                nl++;
                for (int nw=0; nw<trk[nt].seg[ns].wpt.length; nw++) {
                    if (!(trk[nt].seg[ns].wpt[nw].hascomment() || nw==0 || nw==trk[nt].seg[ns].wpt.length-1)) continue;
                    Waypoint p=trk[nt].seg[ns].wpt[nw];
                    if (check && !canbedisplayed(p)) continue;
                    // When the document has more than one segment, an end point closer than 50 (by
                    // distancewpt) to its segment's start gets no marker, the segment being
                    // treated as a closed loop.
                    if (nw==trk[nt].seg[ns].wpt.length-1 && nbsegs()>1 && trk[nt].seg[ns].wpt[nw].distancewpt(trk[nt].seg[ns].wpt[0])<50) continue; // trace fermée
                    String pref;
                    // ROUTE points get an arrow icon scaled by Misc.givesize(30), rotated to the
                    // heading from the previous point minus 180 degrees and shown only from zoom
                    // 15.
                    if (p.typeinfo==Waypoint.ROUTE) {
                        LatLng point = new LatLng(p.latitude, p.longitude);
                        Carte.mapmarker[nbi] = Carte.gmap.addMarker(new MarkerOptions().position(point));
                        p.markerid = Carte.mapmarker[nbi].getId();
                        Bitmap bitmap=Misc.loadassetbitmap("marrow.png");
                        Carte.mapmarker[nbi].setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap,Misc.givesize(30),Misc.givesize(30),false)));
                        drawwithzoom(Carte.mapmarker[nbi],"ARROW");
                        if (nw>0) {
                            double heading=SphericalUtil.computeHeading(new LatLng(trk[nt].seg[ns].wpt[nw-1].latitude,trk[nt].seg[ns].wpt[nw-1].longitude),point);
                            Carte.mapmarker[nbi].setRotation((float)heading-180);
                        }
                    } else {
                        if (p.name!=null) {
                            pref = p.name;
                        } else {
                            if (nw == 0) pref = "Départ"; else
                                if (nw==trk[nt].seg[ns].wpt.length-1) pref = "Arrivée"; else pref = "POI";
                        }
                        String suf="Point numéro : "+nw;
                        if (p.desc!=null) suf=p.desc;
                        String snippet=pref+"\n"+suf;
                        LatLng point=new LatLng(p.latitude,p.longitude);
                        if (markerdraggable)
                            Carte.mapmarker[nbi]=Carte.gmap.addMarker(new MarkerOptions().title(pref).snippet(snippet).position(point));
                        else
                            Carte.mapmarker[nbi]=Carte.gmap.addMarker(new MarkerOptions().title(pref).position(point));
                        Carte.mapmarker[nbi].setDraggable(markerdraggable);
                        p.markerid=Carte.mapmarker[nbi].getId();
                        if (!p.isjsonsav()) { // pas SAV
                            // In non-draggable mode, the markers of points other than the start
                            // appear only from POI_ZOOM; the start marker is always visible.
                            if (!markerdraggable && nw!=0) drawwithzoom(Carte.mapmarker[nbi],"ZOOM");
                            Carte.mapmarker[nbi].setIcon(p.givemapicon(this));
                        } else if (p.jsonsavtype().equalsIgnoreCase("gironde")) { // point SAV
                            JSONObject p2=p.givejson();
                            try {
                                switch(p2.getInt("Type")) {
                                    // A trace point shows the first letter of its "Typo" field on a
                                    // yellow marker. The other types are told apart by colour
                                    // only.
                                    case PointSAV.POI_TRACE: String nature=p2.getString("Typo"); Carte.markeronmap(Carte.mapmarker[nbi], 0.8f, nature.substring(0,1), Color.YELLOW); break;
                                    case PointSAV.POI_RISK: Carte.markeronmap(Carte.mapmarker[nbi], 0.8f, null, Color.GREEN); break;
                                    case PointSAV.POI_SIGNAL: Carte.markeronmap(Carte.mapmarker[nbi], 0.8f, null, Color.BLUE); break;
                                    default: Carte.markeronmap(Carte.mapmarker[nbi], 0.8f, null, Color.MAGENTA); break;
                                }
                                // SAV markers sit at z-index 10, above the track lines at 4. A
                                // missing Type or Typo key skips the styling through the caught
                                // exception.
                                Carte.mapmarker[nbi].setZIndex(10);
                            } catch (JSONException ignored) { }
                        } else {
                            Carte.mapmarker[nbi].setIcon(p.givemapicon(this));
                        }
                    }
                    nbi++;
                }
            }
        }
    }

    /**
     * Places one marker per POI at the same index in Carte.mapmarker, null for invisible POIs,
     * with game pictograms and no dragging. Skipped while tiles load.
     */
    public void drawpoigame()
    {
        if (filename==null) return;
        if (Carte.tilecpt>=0) return;
        if (poi==null) return;
        Carte.mapmarker=new Marker[poi.length];
        for (int np=0; np<poi.length; np++) {
            Waypoint p=poi[np];
            String pref="POI";
            if (p.name!=null) pref=p.name;
            String suf="POI numéro : "+np;
            if (p.desc!=null) suf=p.desc;
            String snippet=pref+"\n"+suf;
            LatLng point=new LatLng(p.latitude,p.longitude);
            if (!p.isvisible()) { Carte.mapmarker[np]=null; }
            else {
                Carte.mapmarker[np] = Carte.gmap.addMarker(new MarkerOptions().title(pref).snippet(snippet).position(point));
                Carte.mapmarker[np].setDraggable(false);
                p.markerid=Carte.mapmarker[np].getId();
                Bitmap bitmap=p.displaypictogame(this);
                Carte.mapmarker[np].setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            }
        }
    }

    /**
     * Finds the point whose stored marker id equals m's, POIs first, and sets the cursor. A POI
     * match sets memoi to its index and memoj and memok to -1; a track match sets all three
     * indexes. Returns null, leaving the cursor as it was, when nothing matches.
     */
    public Waypoint whichpoint(Marker m)
    {
        if (poi!=null) for (int np=0; np<poi.length; np++) {
            if (poi[np].markerid!=null && poi[np].markerid.equals(m.getId())) {
                memoi=np; memoj=-1; memok=-1;
                return poi[np];
            }
        }
        if (trk==null) return null;
        for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                if (trk[nt].seg[ns].wpt.length<1) continue;
                for (int nw=0; nw<trk[nt].seg[ns].wpt.length; nw++) {
                    if (trk[nt].seg[ns].wpt[nw].markerid!=null && trk[nt].seg[ns].wpt[nw].markerid.equals(m.getId())) {
                        memoi=nt; memoj=ns; memok=nw;
                        return trk[nt].seg[ns].wpt[nw];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the point under the cursor, where memoj < 0 selects poi[memoi]. A locating call must
     * have set the cursor first.
     */
    public Waypoint memopoint()
    {
        if (memoj<0) return poi[memoi]; else return trk[memoi].seg[memoj].wpt[memok];
    }

    /**
     * Returns the POI or commented track point strictly closer than distmini to position, the
     * closest one when several qualify, or null.
     */
    public Waypoint nearpoint(Location position,float distmini)
    {
        float dist=distmini;
        Waypoint pmin=null;
        if (poi!=null) for (int np=0; np<poi.length; np++) {
            if (poi[np].distance(position)<dist) { pmin=poi[np]; dist=pmin.distance(position); }
        }
        if (trk==null) return pmin;
        for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                if (trk[nt].seg[ns].wpt.length<1) continue;
                for (int nw=0; nw<trk[nt].seg[ns].wpt.length; nw++) {
                    if (trk[nt].seg[ns].wpt[nw].hascomment() && trk[nt].seg[ns].wpt[nw].distance(position)<dist) { pmin=trk[nt].seg[ns].wpt[nw]; dist=pmin.distance(position); }
                }
            }
        }
        return pmin;
    }

    /**
     * Sets the cursor by object identity, not by coordinates. All three fields stay -1 when p is
     * absent, and a POI match leaves memoj at -1.
     */
    public void initijk(Waypoint p)
    {
        memoi=-1;memoj=-1;memok=-1;
        if (poi!=null) for (int np=0; np<poi.length; np++) if (poi[np]==p) { memoi=np; return; }
        if (trk==null) return;
        for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                if (trk[nt].seg[ns].wpt.length<1) continue;
                for (int nw=0; nw<trk[nt].seg[ns].wpt.length; nw++)
                    if (trk[nt].seg[ns].wpt[nw]==p) {
                        memoi=nt; memoj=ns; memok=nw;
                        return;
                    }
            }
        }
    }

    /**
     * Drops all POIs and the comments of the inner points of segments longer than two points;
     * segment ends keep their comments.
     */
    public void removeallpoi()
    {
        poi=null;
        if (trk==null) return;
        for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt == null) continue;
                if (trk[nt].seg[ns].wpt.length <= 2) continue;
                for (int nw=1; nw<trk[nt].seg[ns].wpt.length-1; nw++)
                    trk[nt].seg[ns].wpt[nw].delcomment();
            }
        }
        calcullimites();
    }

    /**
     * Drops all POIs, then turns every inner SAV point with status "Nouveau" into "Inchangé" and
     * rebuilds its cmt. Only when no such point was found are all inner comments removed through
     * removeallpoi.
     */
    public void removeallnewpoi()
    {
        poi=null;
        if (trk==null) return;
        boolean removenew=true;
        for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt == null) continue;
                if (trk[nt].seg[ns].wpt.length <= 2) continue;
                for (int nw=1; nw<trk[nt].seg[ns].wpt.length-1; nw++) {
                    Waypoint p=trk[nt].seg[ns].wpt[nw];
                    if (p.isjsonsav()) {
                        PointSAV w = new PointSAV(p.givejson());
                        if (w.suivi.equalsIgnoreCase("Nouveau")) {
                            w.suivi = "Inchangé";
                            p.cmt = "#$" + Base64.encodeToString(w.createjson().toString().getBytes(), Base64.NO_WRAP);
                            removenew=false;
                        }
                    }
                }
            }
        }
        if (removenew) removeallpoi(); else calcullimites();
    }

    /**
     * With poitrk true, removes the cursor's POI or track point from its array; with false, only
     * the track point's comment is cleared. poi must be non-null when memoj < 0. Bounds and
     * distances are recomputed afterwards.
     */
    public void removepoint(boolean poitrk)
    {
        if (poitrk) {
            if (memoj < 0) {
                if (poi.length == 1) {
                    poi = null;
                } else {
                    Waypoint[] v = poi;
                    poi = new Waypoint[v.length - 1];
                    int m = 0;
                    for (int n = 0; n < v.length; n++)
                        if (n != memoi) {
                            poi[m] = v[n];
                            m++;
                        }
                }
            } else {
                Waypoint[] v = trk[memoi].seg[memoj].wpt;
                trk[memoi].seg[memoj].wpt = new Waypoint[v.length - 1];
                int m = 0;
                for (int n = 0; n < v.length; n++)
                    if (n != memok) {
                        trk[memoi].seg[memoj].wpt[m] = v[n];
                        m++;
                    }
            }
        } else {
            Waypoint p=trk[memoi].seg[memoj].wpt[memok];
            p.delcomment();
            // on ne supprime pas le point de la trace, seulement son commentaire
        }
        calcullimites();
    }

    /**
     * Cuts every point after memok. Example: 10 points with memok 6 keep indexes 0 to 6.
     */
    public void removearrivee()
    {
        int n=trk[memoi].seg[memoj].wpt.length-memok-1;
        if (n==0) return;
        Waypoint[] v=trk[memoi].seg[memoj].wpt;
        trk[memoi].seg[memoj].wpt=new Waypoint[v.length-n];
        for (int j=0; j<v.length-n; j++) {
            trk[memoi].seg[memoj].wpt[j]=v[j];
        }
        calcullimites();
    }

    /**
     * Drops the points before memok, which becomes the new start. Example: 10 points with memok 4
     * leave 6 points, starting with old index 4.
     */
    public void removedepart()
    {
        if (memok==0) return;
        // effacer de 0 à memok-1
        Waypoint[] v=trk[memoi].seg[memoj].wpt;
        trk[memoi].seg[memoj].wpt=new Waypoint[v.length-memok];
        for (int j=0; j<v.length-memok; j++) {
            trk[memoi].seg[memoj].wpt[j]= v[j+memok];
        }
        calcullimites();
    }

    /**
     * Rotates the segment so that it starts at memok. Example: A,B,C,D,E with memok 2 becomes
     * C,D,E,A,B, and calcullimites relabels the new ends.
     */
    public void newdepart()
    {
        // rotation de la trace pour commencer au point memok
        Waypoint[] v=trk[memoi].seg[memoj].wpt;
        trk[memoi].seg[memoj].wpt=new Waypoint[v.length];
        for (int j=memok; j<v.length; j++) trk[memoi].seg[memoj].wpt[j-memok]= v[j];
        for (int j=0; j<memok; j++) trk[memoi].seg[memoj].wpt[v.length-memok+j]= v[j];
        calcullimites();
    }

    /**
     * Removes the run of uncommented points after memok, stopping before the next commented point
     * or the last point. Example: 10 points, memok 2 and point 6 commented remove points 3, 4 and
     * 5.
     */
    public void removeportionsuivante()
    {
        int nb=trk[memoi].seg[memoj].wpt.length;
        int n;
        for (n=0; memok+n+1<nb && !trk[memoi].seg[memoj].wpt[memok+n+1].hascomment() && memok+n+1!=nb-1; n++) { }
        if (n==0) return;
        Waypoint[] v=trk[memoi].seg[memoj].wpt;
        trk[memoi].seg[memoj].wpt=new Waypoint[v.length-n];
        int m=0;
        for (int j=0; j<v.length; j++) {
            if (j>memok && j<=memok+n) continue;
            trk[memoi].seg[memoj].wpt[m]= v[j];
            m++;
        }
        calcullimites();
    }

    /**
     * Removes the run of uncommented points before memok, stopping after a commented point or
     * point 0. Example: memok 7 with point 3 commented removes points 4, 5 and 6.
     */
    public void removeportionprecedente()
    {
        int n;
        for (n=0; memok-n-1>0 && !trk[memoi].seg[memoj].wpt[memok-n-1].hascomment() && memok-n-1!=0; n++) { }
        if (n==0) return;
        Waypoint[] v=trk[memoi].seg[memoj].wpt;
        trk[memoi].seg[memoj].wpt=new Waypoint[v.length-n];
        int m=0;
        for (int j=0; j<v.length; j++) {
            if (j>=memok-n && j<memok) continue;
            trk[memoi].seg[memoj].wpt[m]=v[j];
            m++;
        }
        calcullimites();
    }

    /**
     * Inserts a blank point at index memok of the given segment and shifts the later points right;
     * memok equal to the length appends. The parameters shadow the cursor fields, which stay
     * unchanged, and nothing is recomputed.
     */
    public Waypoint addpoint(int memoi,int memoj,int memok)
    {
        Waypoint[] v=trk[memoi].seg[memoj].wpt;
        trk[memoi].seg[memoj].wpt=new Waypoint[v.length+1];
        int w=0;
        for (int j=0; j<trk[memoi].seg[memoj].wpt.length; j++) {
            if (j!=memok) {
                trk[memoi].seg[memoj].wpt[j]=v[w];
                w++;
            } else {
                trk[memoi].seg[memoj].wpt[j]=new Waypoint(null);
            }
        }
        return trk[memoi].seg[memoj].wpt[memok];
    }

    // returns true if the track has at least one point; memoi/memoj/memok point to the nearest point
    public boolean trackdistance(double thepointlat,double thepointlon)
    {
        if (optim==null) return false;
        if (trk==null) return false;
        float []result=new float[3];
        float mindist=-1;
        disttrack=1000000000;
        distdepart=0;
        for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                if (trk[nt].seg[ns].wpt.length<1) continue;
                // A one-point segment still counts as "has a track". It records that point as the
                // nearest one, unless a real segment was seen, but gives disttrack no real distance.
                if (trk[nt].seg[ns].wpt.length==1) {
                    if (mindist<0) {memoi=nt;memoj=ns;memok=0;mindist=1000000000;}
                    continue;
                }
                for (int w=0; w<trk[nt].seg[ns].wpt.length-1; w++) {
                    Waypoint v= trk[nt].seg[ns].wpt[w];
                    Waypoint vn=trk[nt].seg[ns].wpt[w+1];
                    Location.distanceBetween(v.latitude,v.longitude,vn.latitude,vn.longitude,result);
                    double dab=result[0];
                    Location.distanceBetween(thepointlat,thepointlon,v.latitude,v.longitude,result);
                    float da=result[0];
                    double a=result[0];
                    if (w==0) distdepart=result[0];
                    // A query exactly on a point returns at once with disttrack 0; distdepart then
                    // comes from the segments scanned so far.
                    if (thepointlat==v.latitude && thepointlon==v.longitude) {
                        // on a trouvé le point
                        disttrack=0;
                        memoi=nt;memoj=ns;memok=w;
                        return true;
                    }
                    if (result[0]<disttrack) {
                        disttrack=result[0];
                        memoi = nt;
                        memoj = ns;
                        memok = w;
                    }
                    Location.distanceBetween(thepointlat,thepointlon,vn.latitude,vn.longitude,result);
                    float dsum=da+result[0];
                    double b=result[0];
                    if (thepointlat==vn.latitude && thepointlon==vn.longitude) {
                        // on a trouvé le point
                        disttrack=0;
                        memoi=nt;memoj=ns;memok=w+1;
                        return true;
                    }
                    if (result[0]<disttrack) {
                        disttrack=result[0];
                        memoi=nt;memoj=ns;memok=w+1;
                    }
                    if (
                        ((Math.min(v.latitude,vn.latitude)<=thepointlat && thepointlat<=Math.max(v.latitude,vn.latitude)) ||
                         (Math.min(v.longitude,vn.longitude)<=thepointlon && thepointlon<=Math.max(v.longitude,vn.longitude))) // projeté du point entre les limites latitudes & longitudes
                      &&
                        (a<=dab) && (b<=dab)  // projeté dans le "tube"
                      ) { // distance à la droite
                        // The projection on the line, measured from vn, is (dab²+b²−a²)/(2·dab),
                        // and h is the remaining leg. Example: a 3, b 4 and dab 5 give 3.2 and h
                        // 2.4. A line counts only when the position lies within the segment's
                        // latitude or longitude range and is no farther from either end than the
                        // segment is long. memok then takes the segment's first point.
                        double h;
                        h=b*b-Math.pow(((dab*dab+b*b-a*a)/(2*dab)),2);
                        h=Math.sqrt(h);
                        if (h<disttrack) { disttrack=(float)h; memoi=nt;memoj=ns;memok=w; }
                    }
                    if (mindist<0 || dsum<mindist) mindist=dsum;
                }
            }
        }
        if (mindist<0) return false; else return true;
    }

    /**
     * Inserts a point where it fits best along the track, named nom when one is given, or starts a
     * one-point track when there is none. Each edge is scored by the sum of the distances to its
     * ends and by the perpendicular distance, and the first and last edges get special handling.
     * The new point's altitude and timestamp are averaged from its neighbours when it has two.
     */
    public void ajoutbalise(LatLng point,String nom)
    {
        if (trk==null) {
            trk=new Track[1];
            trk[0]=new Track(null);
            trk[0].seg=new Segment[1];
            trk[0].seg[0]=new Segment(null);
            trk[0].seg[0].wpt=new Waypoint[1];
            trk[0].seg[0].wpt[0]=new Waypoint(null);
            Waypoint wpt2=trk[0].seg[0].wpt[0];
            wpt2.latitude=point.latitude;
            wpt2.longitude=point.longitude;
            wpt2.altitude=0;
            wpt2.timestamp=0;
            calcullimites();
            return;
        }
        float []result=new float[3];
        float dmin=-1,dmini=1000000000;
        float distarrivee=1000000000;
        double pointlat=point.latitude,pointlon=point.longitude;
        // memoi/memoj/memok : noeud le plus proche ; nti/nsi/nwi : droite la plus proche puis point retenu
        int memoi=0,memoj=0,memok=0,nti=0,nsi=0,nwi=0;
        for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                if (trk[nt].seg[ns].wpt.length<1) continue;
                // A one-point segment resets the node choice to itself and dmin to 1e9, so a point
                // added near it, with nothing closer, is appended after that single point.
                if (trk[nt].seg[ns].wpt.length==1) {
                    memoi=nt;memoj=ns;memok=0;
                    dmin=1000000000;
                    continue;
                }
                for (int w=0; w<trk[nt].seg[ns].wpt.length-1; w++) {
                    Waypoint v=trk[nt].seg[ns].wpt[w];
                    Waypoint vn=trk[nt].seg[ns].wpt[w+1];
                    Location.distanceBetween(v.latitude,v.longitude,vn.latitude,vn.longitude,result);
                    double dab=result[0];
                    Location.distanceBetween(pointlat,pointlon,v.latitude,v.longitude,result);
                    float da=result[0];
                    double a=result[0];
                    if (result[0]<distarrivee) distarrivee=result[0];
                    Location.distanceBetween(pointlat,pointlon,vn.latitude,vn.longitude,result);
                    float dsum=da+result[0];
                    double b=result[0];
                    if (
                            ((Math.min(v.latitude,vn.latitude)<=pointlat && pointlat<=Math.max(v.latitude,vn.latitude)) ||
                                    (Math.min(v.longitude,vn.longitude)<=pointlon && pointlon<=Math.max(v.longitude,vn.longitude))) // projeté du point entre les limites latitudes & longitudes
                                    &&
                                    (a<=dab) && (b<=dab)  // projeté dans le "tube"
                    ) { // distance à la droite
                        double h;
                        h=b*b-Math.pow(((dab*dab+b*b-a*a)/(2*dab)),2);
                        h=Math.sqrt(h);
                        Misc.debug("distance droite "+w+">>"+h+"|"+dmini,true);
                        if (h<dmini) {
                            dmini=(float)h;
                            nwi=w;
                            nsi=ns;
                            nti=nt;
                        }
                    }
                    if (result[0]<distarrivee) distarrivee=result[0];
                    // The first edge only sets dmin, so the node choice keeps its initial zero
                    // indexes unless a later edge scores lower.
                    if (dmin<0) dmin=dsum;
                    else if (dsum<dmin) { memok=w; dmin=dsum; memoj=ns; memoi=nt; }
                }
            }
        }
        // No edge at all, or a point lying exactly on both ends of the best edge, leaves dmin at
        // or below 0, and nothing is added.
        if (dmin<=0) return;
        // When the best edge is the first one, a point farther from either end than the edge is
        // long lies outside it. It then goes before the start (nwi -1, index 0), or after the end
        // of a two-point segment when it is nearer the second point. Otherwise it goes inside the
        // edge.
        if (memok==0 && trk[memoi].seg[memoj].wpt.length>1) {
            Location.distanceBetween(pointlat,pointlon,trk[memoi].seg[memoj].wpt[0].latitude, trk[memoi].seg[memoj].wpt[0].longitude,result);
            float distal=result[0];
            Location.distanceBetween(pointlat,pointlon,trk[memoi].seg[memoj].wpt[1].latitude, trk[memoi].seg[memoj].wpt[1].longitude,result);
            float distbe=result[0];
            Location.distanceBetween(trk[memoi].seg[memoj].wpt[0].latitude, trk[memoi].seg[memoj].wpt[0].longitude,trk[memoi].seg[memoj].wpt[1].latitude, trk[memoi].seg[memoj].wpt[1].longitude,result);
            float distlb=result[0];
            if (distal>distlb || distbe>distlb) {
                if (trk[memoi].seg[memoj].wpt.length==2 && distbe<distal) nwi=1; else nwi=-1; // le point est hors du premier tronçon
            } else nwi=memok;
            nti=memoi;
            nsi=memoj;
        } else if (memok==trk[memoi].seg[memoj].wpt.length-2) {
            Location.distanceBetween(pointlat,pointlon,trk[memoi].seg[memoj].wpt[memok].latitude, trk[memoi].seg[memoj].wpt[memok].longitude,result);
            float distal=result[0];
            Location.distanceBetween(pointlat,pointlon,trk[memoi].seg[memoj].wpt[memok+1].latitude, trk[memoi].seg[memoj].wpt[memok+1].longitude,result);
            float distbe=result[0];
            Location.distanceBetween(trk[memoi].seg[memoj].wpt[memok].latitude, trk[memoi].seg[memoj].wpt[memok].longitude,trk[memoi].seg[memoj].wpt[memok+1].latitude, trk[memoi].seg[memoj].wpt[memok+1].longitude,result);
            float distlb=result[0];
            if (distal>distlb || distbe>distlb) nwi=memok+1; else nwi=memok; // après l'arrivée ou dans le dernier tronçon
            nti=memoi;
            nsi=memoj;
        } else if (dmini<dmin/2) {
            Misc.debug("distance droite choisie "+nwi,true); // la droite la plus proche est retenue
        } else {
            nwi=memok;
            nti=memoi;
            nsi=memoj;
        }
        Waypoint wpt;
        // The new point lands at nwi+1, between points nwi and nwi+2 after the insert, which is
        // where the averaging below reads.
        wpt=addpoint(nti,nsi,nwi+1);
        wpt.latitude=point.latitude;
        wpt.longitude=point.longitude;
        if (nom!=null) wpt.name=nom;
        if (nwi>=0) {
            if (trk[nti].seg[nsi].wpt.length>nwi+2) {
                wpt.altitude=(trk[nti].seg[nsi].wpt[nwi].altitude+trk[nti].seg[nsi].wpt[nwi+2].altitude)/2;
                wpt.timestamp=(trk[nti].seg[nsi].wpt[nwi].timestamp+trk[nti].seg[nsi].wpt[nwi+2].timestamp)/2;
            } else {
                wpt.altitude=0;
                wpt.timestamp=0;
            }
        } else {
            wpt.altitude=0;
            wpt.timestamp=0;
        }
        calcullimites();
    }

    /**
     * Appends p to the first segment of the first track, creating the track, segment or points
     * array as needed, then recomputes.
     */
    public void ajoutwaypoint(Waypoint p)
    {
        if (trk==null) { trk=new Track[1]; trk[0]=new Track(null); }
        if (trk[0].seg==null) { trk[0].seg=new Segment[1]; trk[0].seg[0]=new Segment(null); }
        if (trk[0].seg[0].wpt==null) {
            trk[0].seg[0].wpt=new Waypoint[1];
            trk[0].seg[0].wpt[0]=p;
            calcullimites();
            return;
        }
        Waypoint[] v=trk[0].seg[0].wpt;
        trk[0].seg[0].wpt=new Waypoint[v.length+1];
        for (int n=0; n<v.length; n++) trk[0].seg[0].wpt[n]=v[n];
        trk[0].seg[0].wpt[trk[0].seg[0].wpt.length-1]=p;
        calcullimites();
    }

    /**
     * Returns the first point of the first non-empty segment, or null without track points; for a
     * one-point segment this is the same point getarrivee returns.
     */
    public Waypoint getdepart()
    {
        if (trk==null) return null;
        for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                if (trk[nt].seg[ns].wpt.length<1) continue;
                return trk[nt].seg[ns].wpt[0];
            }
        }
        return null;
    }

    /**
     * Returns the last point of the first non-empty segment, or null without track points.
     */
    public Waypoint getarrivee()
    {
        if (trk==null) return null;
        for (int nt=0; nt<trk.length; nt++) {
            if (trk[nt].seg==null) continue;
            if (trk[nt].seg.length<1) continue;
            for (int ns=0; ns<trk[nt].seg.length; ns++) {
                if (trk[nt].seg[ns].wpt==null) continue;
                if (trk[nt].seg[ns].wpt.length<1) continue;
                return trk[nt].seg[ns].wpt[trk[nt].seg[ns].wpt.length-1];
            }
        }
        return null;
    }

    /**
     * Returns its input unchanged, so every name, description, author and link read through it
     * keeps its parsed text.
     */
    private String convertfromutf8(String s)
    {
        return s;
    }
}
