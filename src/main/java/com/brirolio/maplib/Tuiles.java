/*
 * Downloads map tiles into the local cache one at a time. It tracks progress in a dialog and
 * records each finished batch in a JSON registry file. A batch is either a pyramid of zoom levels
 * started by loadtuiles, or a single flat grid started by loadmaptuiles and then stitched into one
 * JPEG. All progress lives in static fields. Each HTTP callback calls display_dialog, which posts
 * rsuite after 30 ms, and rsuite calls loadnexttuile to pick the next tile. The chain therefore
 * runs strictly one tile after another until loadedcache reaches totalcache, and then endtuiles
 * runs. Setup order matters: initnbtuiles, or loadmaptuiles itself, must set the counters, and
 * beforeaddjsontuiles must set the pending record before a pyramid starts.
 */
package com.brirolio.maplib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Handler;

import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.ParamRunnable;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tuiles {

    /**
     * Margin, in tiles, added on every side of the first level of a pyramid, so that level covers
     * (nbx+2)×(nby+2) tiles.
     */
    private static final int DELTA = 1;

    /**
     * Map mode used for the tile URLs and file names of the current batch.
     */
    private static int loadmode;
    /**
     * Tile x of the top-left corner of the level being fetched. It is shifted by DELTA on the
     * first level and doubled at each deeper level.
     */
    private static int loaddebx;
    private static int loaddeby;
    /**
     * Zoom of the level being fetched; it grows by one per level.
     */
    private static int loaddebzoom;
    /**
     * Levels still to fetch; loadnexttuile ends the batch when this reaches zero.
     */
    private static int loadlevel;
    /**
     * Size of the first level's grid before the margin; a deeper level covers these counts times
     * 2^loaddz.
     */
    private static int loadnbx, loadnby;
    /**
     * loaddz is the number of levels already passed, while loaddx and loaddy are the current
     * tile's offsets from loaddebx and loaddeby.
     */
    private static int loaddz, loaddx, loaddy;
    /**
     * Tiles finished in this batch, whether downloaded, skipped or replaced by the sea image.
     * display_dialog compares it to totalcache to detect the end.
     */
    private static int loadedcache;
    private static int totalcache;
    /**
     * Downloads whose HTTPCommand reported failure, and tiles replaced by the sea image, shown in
     * the progress text as "(bad/sea)".
     */
    private static int nbbadcache;
    private static int seacache;
    /**
     * True while a loadmaptuiles batch runs. It makes loadnexttuile walk a single grid and makes
     * endtuiles build the stitched image instead of the registry entry.
     */
    private static boolean loadmap;
    protected static Activity activity;
    /**
     * Delays each step by 30 ms through rsuite, so the next tile starts from this handler rather
     * than from inside the previous HTTP callback.
     */
    private static Handler customHandler = new Handler();
    /**
     * When true, each tile is first checked against a lower-zoom tile and stored as a plain sea
     * image if its area is all sea colour; loadmaptuiles clears it.
     */
    public static boolean testmer = true;

    /**
     * When true, each downloaded tile is moved to the second external files directory, under the
     * same relative path.
     */
    public static boolean usesdcard;

    /**
     * When set, each downloaded tile is also copied into a "tiles" folder, tiles far from the GPX
     * track are skipped, and endtuiles zips the result instead of updating the registry.
     */
    public static GPX gpxtuiles;

    /**
     * Registry record prepared by beforeaddjsontuiles; endtuiles fills in its counts and
     * addjsontuiles stores and clears it.
     */
    private static Tuile tuiletuiles;

    private static JSONObject jsontuiles;

    public Tuiles(Activity a) {
        activity = a;
    }

    /**
     * Sets the expected tile count for a pyramid of nbniv levels. Level z has nbx·nby·4^z tiles,
     * except level 0, which has the margin grid instead. Example: nbniv=3 with a 2×2 grid gives
     * (1+4+16)·4 − 4 + 16 = 96, which is 16 + 16 + 64.
     */
    public void initnbtuiles(int nbniv, int nbx, int nby) {
        loadedcache = 0;
        nbbadcache = 0;
        seacache = 0;
        totalcache = 1;
        for (int z = 1; z < nbniv; z++)
            totalcache += Math.pow(4, z);
        totalcache *= nbx * nby;
        // Swaps level 0's plain grid for the grid widened by DELTA on each side.
        totalcache -= nbx * nby;
        totalcache += (nbx + 2) * (nby + 2);
    }

    /**
     * Runs once a batch is complete. It closes the dialog and then either stitches the map, or
     * stores the record's totals and writes either the registry entry or the GPX zip.
     */
    private void endtuiles() {
        Misc.closeprogressdialog();
        if (loadmap) {
            createmaptuiles();
            loadmap = false;
        }
        else {
            if (tuiletuiles != null) {
                tuiletuiles.nbre = totalcache;
                tuiletuiles.bad = nbbadcache;
            }
            if (gpxtuiles == null)
                addjsontuiles();
            else
                gpxtuiles.createzip();
            // Clearing gpxtuiles ensures the next batch neither filters by track nor copies tiles
            // unless a caller sets it again.
            gpxtuiles = null;
        }
    }

    /**
     * Counts one finished tile and then either schedules the next tile or ends the batch. Every
     * path in loadunetuile and loadunetuiledirect reaches this exactly once per tile, and this
     * call is what drives the sequence forward.
     */
    private void display_dialog(boolean affcache) {
        loadedcache += 1;
        if (loadedcache < totalcache) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Misc.msgprogressdialog("Load tuiles ... " +
                            String.valueOf(loadedcache) + "/" +
                            String.valueOf(totalcache) +
                            " (" + String.valueOf(nbbadcache) +
                            "/" +
                            String.valueOf(seacache) +
                            ")");
                    // The next tile is started only from here, so a tile whose callback never
                    // arrives stalls the batch.
                    customHandler.postDelayed(rsuite, 30);
                }
            });
        }
        else if (loadedcache == totalcache) { // dernier coup
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    loadedcache += 1;
                    endtuiles();
                }
            });
        }
    }


    /**
     * Fetches one tile in loadmode to its cache file. The callback then optionally copies it for
     * the GPX and moves it to the SD card, counts a failure, frees the command and reports
     * progress.
     */
    private void loadunetuiledirect(final TuileBase tuile) {
        HTTPManager.newcommand(
                false, // thread surcharge queue
                Carte.tilelink(loadmode, tuile.zoom, tuile.x, tuile.y), // find url
                Carte.tilefile(false, loadmode, tuile.zoom, tuile.x, tuile.y), // where to put the file
                "GET", // method GET or POST
                null, // postparam string in ASCII
                true, // put a pid*.dat during the command
                0, // size of the file for an upload
                new ParamRunnable(null) { // what to do after the call is finished
                    public void run () {
                        if (param != null) {
                            HTTPCommand command = (HTTPCommand) param;
                            String filename = command.get_name();
                            File file = Misc.givefile(filename);
                            // The GPX copy keeps the file name from its ninth character on, with
                            // "tiles" in front.
                            if (gpxtuiles != null) // pour le GPX, on recopie dans un répertoire temporaire
                                Misc.copyfile(file, Misc.givefile("tiles" + filename.substring(8)));
                            if (usesdcard) {
                                // Index 1 is the second external storage volume; the parent
                                // folders are created first so that the copy has a destination.
                                File[] externalFilesDirs = activity.getExternalFilesDirs("");
                                if (filename.lastIndexOf("/") > 0) {
                                    String parentpath = filename.substring(0, filename.lastIndexOf("/") + 1);
                                    File vfile = new File(externalFilesDirs[1].getAbsolutePath() + "/" + parentpath, "");
                                    vfile.mkdirs();
                                }
                                Misc.copyfile(file, new File(externalFilesDirs[1], filename));
                                file.delete();
                            }
                            // Failure is counted after the file handling, so a failed command
                            // still counts as a finished tile.
                            if (!command.isok())
                                nbbadcache++;
                            command.set_free();
                        }
                        // Called even when param is null, so the batch keeps moving.
                        display_dialog(false);
                    }
                }
        );
    }


    /**
     * Decides how to obtain one tile. If there is a GPX track, a tile whose centre is more than
     * twice the tile's height from the track is skipped and only counted. Otherwise the tile is
     * either fetched directly or first checked for sea.
     */
    private void loadunetuile(final TuileBase tuile) {
        if ((gpxtuiles != null) && (gpxtuiles.hastrack())) {
            LatLng tl = latlngtuiles(tuile.zoom, tuile.x, tuile.y);
            // trackdistance is given the tile centre from latlngtuiles, and the result it leaves
            // in disttrack is compared with hauteurtuile, in metres.
            if (gpxtuiles.trackdistance(tl.latitude, tl.longitude)) {
                // tuile trop loin de la trace : on la saute
                if (gpxtuiles.disttrack > hauteurtuile(tuile.zoom, tuile.x, tuile.y) * 2) {
                    display_dialog(true);
                    return;
                }
            }
        }
        if (!testmer) {
            loadunetuiledirect(tuile);
            return;
        }
        // The sea test fetches the normal-mode tile two zooms lower, which covers a 4×4 block of
        // tiles at this zoom.
        HTTPManager.newcommand(
                false, // thread surcharge queue
                Carte.tilelink(Carte.MODE_NORMAL, tuile.zoom - 2, tuile.x / 4, tuile.y / 4), // find url
                Carte.tilefile(false, Carte.MODE_NORMAL, tuile.zoom - 2, tuile.x / 4, tuile.y / 4), // where to put the file
                "GET", // method GET or POST
                null, // postparam string in ASCII
                true, // put a pid*.dat during the command
                0, // size of the file for an upload
                new ParamRunnable(tuile) { // what to do after the call is finished
                    public void run() {
                        if (param != null) {
                            boolean seafile = false;
                            // param2 is the tile given to the ParamRunnable; the outer tile
                            // variable is not used here.
                            TuileBase tuile = (TuileBase) param2;
                            HTTPCommand command = (HTTPCommand) param;
                            String filename = command.get_name();
                            command.set_free();
                            File file = Misc.givefile(filename);
                            if (file.exists()) {
                                Bitmap bitmap = Misc.loadbitmap(file);
                                if (bitmap != null) {
                                    int w = bitmap.getWidth();
                                    int h = bitmap.getHeight();
                                    seafile = true;
                                    // Picks the quarter-by-quarter square of the parent bitmap
                                    // that matches this tile. Example: tile x=523, y=345 on a
                                    // 256-pixel parent gives dw=64, sx=(523%4)·64=192 and
                                    // sy=(345%4)·64=64.
                                    int dw = (w / 4);
                                    int dh = (h / 4);
                                    int sx = (tuile.x % 4) * dw;
                                    int sy = (tuile.y % 4) * dh;
                                    int ix, iy = 0;
                                    // la zone est de la mer si tous ses pixels ont la couleur de la mer
                                    for (ix = sx; ix < sx + dw; ix++) {
                                        for (iy = sy; iy < sy + dh; iy++) {
                                            // Any pixel other than this one ARGB value ends the
                                            // scan; the outer break stops as soon as the inner
                                            // loop breaks.
                                            if (bitmap.getPixel(ix, iy) != -6042369) {
                                                break;
                                            }
                                        }
                                        if (iy < sy + dh) break;
                                    }
                                    // The loops end with ix and iy at their limits only if every
                                    // pixel matched, so any early break leaves an index short and
                                    // the tile is not sea.
                                    if ((ix < sx + dw) || (iy < sy + dh))
                                        seafile = false;
                                }
                            }
                            if (seafile) {
                                seacache++;
                                // The sea image is written under the file name for
                                // Carte.mode_carte, not loadmode, and it counts as a finished tile
                                // without a download.
                                Misc.copyfromasset("blueotm.png", Misc.givefile(Carte.tilefile(false, Carte.mode_carte, tuile.zoom, tuile.x, tuile.y)));
                                display_dialog(false);
                            }
                            else
                                loadunetuiledirect(tuile);
                        }
                    }
                }
        );
    }


    /**
     * Moves to the next tile. Removing any other pending posts of this runnable first keeps only
     * one step queued at a time.
     */
    private Runnable rsuite = new Runnable() {
        @Override
        public void run() {
            customHandler.removeCallbacks(rsuite);
            loadnexttuile();
        }
    };


    /**
     * Advances the column-major walk: y goes through a column, then x moves on. When a level is
     * exhausted, it moves to the next zoom with the origin and counts doubled. Each branch fetches
     * exactly one tile or ends the batch.
     */
    private void loadnexttuile() {
        // Flat map grid: loadnbx × loadnby tiles at one zoom, with no margin and no further
        // levels.
        if (loadmap) {
            loaddy += 1;
            if (loaddy < loadnby) {
                loadunetuile(new TuileBase(loaddebzoom, loaddebx + loaddx, loaddeby + loaddy));
                return;
            }
            loaddy = 0;
            loaddx += 1;
            if (loaddx < loadnbx) {
                loadunetuile(new TuileBase(loaddebzoom, loaddebx + loaddx, loaddeby + loaddy));
                return;
            }
            endtuiles();
            return;
        }
        // The first level includes the DELTA margin on both sides of each axis.
        if (loaddz == 0) {
            loaddy += 1;
            if (loaddy < (loadnby + 2 * DELTA)) {
                loadunetuile(new TuileBase(loaddebzoom, loaddebx + loaddx, loaddeby + loaddy));
                return;
            }
            loaddy = 0;
            loaddx += 1;
            if (loaddx < (loadnbx + 2 * DELTA)) {
                loadunetuile(new TuileBase(loaddebzoom, loaddebx + loaddx, loaddeby + loaddy));
                return;
            }
            // Undoes the −DELTA shift from loadtuiles, so the next level's doubling starts from
            // the requested x0 and y0.
            loaddebx++;
            loaddeby++;
        }
        else {
            // mz is 2^loaddz: each deeper level covers twice as many tiles on each axis.
            int mz = 1;
            for (int z = 0; z < loaddz; z++) {
                mz *= 2;
            }
            loaddy += 1;
            if (loaddy < (loadnby * mz)) {
                loadunetuile(new TuileBase(loaddebzoom, loaddebx + loaddx, loaddeby + loaddy));
                return;
            }
            loaddy = 0;
            loaddx += 1;
            if (loaddx < (loadnbx * mz)) {
                loadunetuile(new TuileBase(loaddebzoom, loaddebx + loaddx, loaddeby + loaddy));
                return;
            }
        }
        // Example: level=3 with a 2×2 grid at zoom 12 fetches 16 tiles at zoom 12, then 4×4 at
        // zoom 13, then 8×8 at zoom 14, and then ends here when loadlevel reaches 0.
        loadlevel--;
        if (loadlevel <= 0) { // en cas de 1 seule tuile par exemple
            endtuiles();
            return;
        }
        loaddebzoom++;
        loaddz++;
        // A level beyond zoom 21 is not fetched; the batch ends with fewer tiles than totalcache
        // counted.
        if (loaddebzoom > 21) { // en cas de trop gros zoom par exemple
            endtuiles();
            return;
        }
        // OpenTopoMap has no levels at zoom 17 and above.
        if ((loadmode == Carte.MODE_OTM) && (loaddebzoom >= 17)) {
            endtuiles();
            return;
        }
        // A tile (x, y) at zoom z covers tiles 2x..2x+1 and 2y..2y+1 at zoom z+1.
        loaddebx *= 2;
        loaddeby *= 2;
        loaddx = 0;
        loaddy = 0;
        loadunetuile(new TuileBase(loaddebzoom, loaddebx + loaddx, loaddeby + loaddy));
    }


    /**
     * Starts a pyramid of level zoom levels from tile (x0, y0) covering nbx×nby tiles. A negative
     * lmode means the current map mode. initnbtuiles should have set totalcache for the same
     * sizes, because completion is detected by the count.
     */
    public void loadtuiles(int x0, int y0, int zoom, int level, int nbx, int nby, int lmode) {
        // The first level starts one tile up and left, so that it includes the margin.
        loaddebx = x0 - DELTA;
        loaddeby = y0 - DELTA;
        loaddebzoom = zoom;
        loadlevel = level;
        loadnbx = nbx;
        loadnby = nby;
        if (lmode < 0)
            loadmode = Carte.mode_carte;
        else
            loadmode = lmode;
        loaddx = 0;
        loaddy = 0;
        loaddz = 0;
        loadunetuile(new TuileBase(loaddebzoom, loaddebx, loaddeby));
    }

    /**
     * Starts fetching an x×y grid at one zoom, from tile (l, h), to build a single image. It
     * resets the counters itself and switches off both the GPX filter and the sea test.
     */
    public void loadmaptuiles(int l, int h, int zoom, int x, int y) { // on charge une carte
        gpxtuiles = null;
        testmer = false;
        loadmap = true;
        loadedcache = 0;
        nbbadcache = 0;
        seacache = 0;
        // One level and no margin, so the count is simply the grid size.
        totalcache = x * y;
        loaddebx = l;
        loaddeby = h;
        loaddebzoom = zoom;
        loadlevel = 0;
        loadnbx = x;
        loadnby = y;
        loadmode = Carte.mode_carte;
        loaddx = 0;
        loaddy = 0;
        loaddz = 0;
        loadunetuile(new TuileBase(loaddebzoom, loaddebx, loaddeby));
    }

    /**
     * Draws each cached tile at 256-pixel steps onto one bitmap and saves it as a JPEG. A tile
     * that fails to load is skipped, leaving its cell empty.
     */
    private void createmaptuiles() {
        Bitmap bitmap = Bitmap.createBitmap(loadnbx * 256, loadnby * 256, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        for (int ix = 0; ix < loadnbx; ix++)
            for (int iy = 0; iy < loadnby; iy++) {
                Bitmap b = Misc.loadbitmap(Misc.givefile(Carte.tilefile(false, loadmode, loaddebzoom, loaddebx + ix, loaddeby + iy)));
                if (b != null) {
                    c.drawBitmap(b, ix * 256, iy * 256, null);
                }
            }
        // The image name carries the zoom and the top-left tile, for example
        // "@map14#8000#5000.jpg".
        String filename = String.format("@map%d#%d#%d", loaddebzoom, loaddebx, loaddeby);
        Misc.ecrirebitmap(filename + ".jpg", bitmap);
    }

    /**
     * Deletes the cached files of a zoomx×zoomy block in the current map mode, then recurses one
     * zoom deeper over the doubled block until nbniv levels are done, and closes the progress
     * dialog at the end.
     */
    public void deltuiles(int x, int y, int zoomx, int zoomy, int zoom, int nbniv) {
        for (int ix = 0; ix < zoomx; ix++) {
            for (int iy = 0; iy < zoomy; iy++) {
                File f = Misc.givefile(Carte.tilefile(false, Carte.mode_carte, zoom, x + ix, y + iy));
                f.delete();
            }
        }
        // nbniv of 1 or less deletes one level only.
        if (nbniv <= 1) {
            Misc.closeprogressdialog();
            return;
        }
        zoom++;
        nbniv--;
        deltuiles(x * 2, y * 2, zoomx * 2, zoomy * 2, zoom, nbniv);
    }


    // coordonnées du centre de la tuile
    public static LatLng latlngtuiles(int zoom, int x, int y) {
        // Using zoom+1 and 2x+1 puts the point at x+0.5 tiles, the centre. Example: zoom 0, tile
        // (0,0) gives div=2, px=360/2−180=0, and py=1−1=0 becomes latitude 0.
        zoom++;
        double div = Math.pow(2, zoom);
        double px = 2 * x + 1;
        px *= 360;
        px /= div;
        px -= 180;
        double py = 2 * y + 1;
        py *= 2;
        py /= div;
        py = 1 - py;
        py *= Math.PI;
        py = Math.exp(py);
        // (p²−1)/(2p) with p=e^a is sinh(a), so this is the inverse Mercator latitude
        // atan(sinh(a)) in radians, converted to degrees below.
        py = Math.atan((py * py - 1) / (2 * py));
        py *= 180;
        py /= Math.PI;
        LatLng latlng = new LatLng(py, px);
        return latlng;
    }

    // hauteur de la tuile en mètres
    public static double hauteurtuile(int zoom, int x, int y) {
        // Computes the latitude of the tile's top edge (row y) and bottom edge (row y+1) at the
        // left-edge longitude, and returns their distance in metres. At zoom 0 this spans about
        // ±85.05° of latitude.
        double div = Math.pow(2, zoom);
        double px = x;
        px *= 360;
        px /= div;
        px -= 180;
        double py = 2 * y;
        py /= div;
        py = 1 - py;
        py *= Math.PI;
        py = Math.exp(py);
        py = Math.atan((py * py - 1) / (2 * py));
        py *= 180;
        py /= Math.PI;
        double py1 = 2 * (y + 1);
        py1 /= div;
        py1 = 1 - py1;
        py1 *= Math.PI;
        py1 = Math.exp(py1);
        py1 = Math.atan((py1 * py1 - 1) / (2 * py1));
        py1 *= 180;
        py1 /= Math.PI;
        float[] res = new float[3];
        // res[0] receives the distance in metres; the other slots are not used.
        Location.distanceBetween(py, px, py1, px, res);
        return res[0];
    }

    /**
     * Loads the registry. If it cannot be read or parsed, it creates one with all six keys and
     * saves it. An older file missing GNM, GRM or GPM gets an empty array added and is saved
     * again.
     */
    public static void initjsontuiles() {
        String js = Misc.lirefichierexterne(Misc.givefile("@tuiles.txt"));
        if (js != null)
            jsontuiles = Misc.openjson(js);
        if (jsontuiles == null) {
            jsontuiles = new JSONObject();
            try {
                JSONArray array = new JSONArray();
                jsontuiles.put("OSM", array);
                array = new JSONArray();
                jsontuiles.put("OCM", array);
                array = new JSONArray();
                jsontuiles.put("OTM", array);
                array = new JSONArray();
                jsontuiles.put("GNM", array);
                array = new JSONArray();
                jsontuiles.put("GRM", array);
                array = new JSONArray();
                jsontuiles.put("GPM", array);
            } catch (JSONException e) {
            }
            savejsontuiles();
            return;
        }
        if (!jsontuiles.has("GNM")) {
            try {
                JSONArray array = new JSONArray();
                jsontuiles.put("GNM", array);
            } catch (JSONException e) {
            }
            savejsontuiles();
        }
        if (!jsontuiles.has("GRM")) {
            try {
                JSONArray array = new JSONArray();
                jsontuiles.put("GRM", array);
            } catch (JSONException e) {
            }
            savejsontuiles();
        }
        if (!jsontuiles.has("GPM")) {
            try {
                JSONArray array = new JSONArray();
                jsontuiles.put("GPM", array);
            } catch (JSONException e) {
            }
            savejsontuiles();
        }
    }

    /**
     * Writes the registry pretty-printed with an indent of 4. An existing file is deleted first,
     * and nothing is written if serialisation fails.
     */
    public static void savejsontuiles() {
        String js = null;
        try {
            js = jsontuiles.toString(4);
        } catch (JSONException e) {
        }
        if (js != null) {
            File f = Misc.givefile("@tuiles.txt");
            if (f.exists())
                f.delete();
            Misc.ecrirefichierexterne(f, js);
        }
    }

    /**
     * Prepares the registry record for the next pyramid batch; endtuiles later adds the tile total
     * and the failure count.
     */
    public static void beforeaddjsontuiles(int zoom, int x, int y, int level) {
        tuiletuiles = new Tuile();
        tuiletuiles.zoom = zoom;
        tuiletuiles.x = x;
        tuiletuiles.y = y;
        tuiletuiles.level = level;
    }

    /**
     * Chooses the registry key from the current map mode and stores the prepared record. Nothing
     * happens if no record was prepared.
     */
    private static void addjsontuiles() {
        if (tuiletuiles == null) return;
        // Map modes map to keys as follows: normal GNM, terrain GRM, satellite GPM, OSM, OCM,
        // anything else OTM. This mapping must match existjsontuiles.
        switch (Carte.mode_carte) {
            case Carte.MODE_NORMAL:
                tuiletuiles.root = "GNM";
                break;
            case Carte.MODE_TERRAIN:
                tuiletuiles.root = "GRM";
                break;
            case Carte.MODE_SATELLITE:
                tuiletuiles.root = "GPM";
                break;
            case Carte.MODE_OSM:
                tuiletuiles.root = "OSM";
                break;
            case Carte.MODE_OCM:
                tuiletuiles.root = "OCM";
                break;
            default:
                tuiletuiles.root = "OTM";
                break;
        }
        addjsonfiletuiles(tuiletuiles);
        // Clearing the record means a batch started without beforeaddjsontuiles adds no entry.
        tuiletuiles = null;
    }

    /**
     * Finds the first record in the current mode's array with the same zoom, x and y, whatever its
     * level. It returns null if nothing matches, if the registry is not loaded, or if any JSON
     * read fails.
     */
    public static Tuile existjsontuiles(int zoom, int x, int y) {
        if (jsontuiles != null) {
            try {
                JSONArray jsar = null;
                switch (Carte.mode_carte) {
                    case Carte.MODE_NORMAL:
                        jsar = jsontuiles.getJSONArray("GNM");
                        break;
                    case Carte.MODE_TERRAIN:
                        jsar = jsontuiles.getJSONArray("GRM");
                        break;
                    case Carte.MODE_SATELLITE:
                        jsar = jsontuiles.getJSONArray("GPM");
                        break;
                    case Carte.MODE_OSM:
                        jsar = jsontuiles.getJSONArray("OSM");
                        break;
                    case Carte.MODE_OCM:
                        jsar = jsontuiles.getJSONArray("OCM");
                        break;
                    default:
                        jsar = jsontuiles.getJSONArray("OTM");
                        break;
                }
                for (int i = 0; i < jsar.length(); i++) {
                    JSONObject jsob = jsar.getJSONObject(i);
                    Tuile t = new Tuile();
                    t.zoom = jsob.getInt("zoom");
                    t.x = jsob.getInt("x");
                    t.y = jsob.getInt("y");
                    t.level = jsob.getInt("level");
                    t.nbre = jsob.getInt("nbre");
                    t.bad = jsob.getInt("bad");
                    // The stored key is spelled "exisfile"; addjsonfiletuiles writes the same
                    // spelling, so both places must change together.
                    if (jsob.has("exisfile"))
                        t.existfile = jsob.getBoolean("exisfile");
                    t.obj = jsob;
                    // Each record is built before the check, and t.obj keeps the JSON object, so a
                    // caller can edit it in place.
                    if ((t.zoom == zoom) && (t.x == x) && (t.y == y))
                        return t;
                }
            } catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * Adds or updates a record under tuile.root and saves the registry. A record with the same
     * zoom, x, y and level has its counts and file flag overwritten; otherwise the new object is
     * appended.
     */
    public static void addjsonfiletuiles(Tuile tuile) {
        JSONObject json = new JSONObject();
        try {
            json.put("zoom", tuile.zoom);
            json.put("x", tuile.x);
            json.put("y", tuile.y);
            json.put("level", tuile.level);
            json.put("nbre", tuile.nbre);
            json.put("bad", tuile.bad);
            json.put("exisfile", tuile.existfile);
            int i;
            JSONObject jsob;
            JSONArray jsar = jsontuiles.getJSONArray(tuile.root);
            for (i = 0; i < jsar.length(); i++) {
                jsob = jsar.getJSONObject(i);
                int z = jsob.getInt("zoom");
                int x = jsob.getInt("x");
                int y = jsob.getInt("y");
                int n = jsob.getInt("level");
                if ((z == tuile.zoom) && (x == tuile.x) && (y == tuile.y) && (n == tuile.level)) {
                    jsob.put("nbre", tuile.nbre);
                    jsob.put("bad", tuile.bad);
                    jsob.put("exisfile", tuile.existfile);
                    break;
                }
            }
            // i equals the length only when the loop found no match.
            if (i == jsar.length()) {
                jsar.put(json);
            }
        } catch (JSONException e) {
        }
        // The registry is saved even if a JSON error stopped the update.
        savejsontuiles();
    }

}
