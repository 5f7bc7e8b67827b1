/*
 * Holds one downloadable course record and drives the server flows around it. Records are filled
 * from server JSON and written back to JSON, to a hand-built JSON string, or to numbered
 * SharedPreferences slots that loadall and saveall read and rewrite as a list. checkcodeuser asks
 * the code server about a code and checks the reply's name and validity window. It may show an
 * alert first, then calls loadcode, which downloads the .zip and an optional .zipx, saves the
 * course to slot 0 and runs the success callback, or the failure callback after an alert. checkall
 * walks the stored list one request at a time and drops entries whose size on the server changed.
 * The flows share static fields, so loadcode relies on checkcodeuser having set them, and a newer
 * call replaces the callbacks of an earlier one.
 */
package com.brirolio.maplib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brirolio.misclib.Alert;
import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.ParamRunnable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every HTTP reply is handled inside runOnUiThread, so dialogs, alerts, preference writes and
 * callbacks all run on the UI thread.
 */
public class Parcours {

    /**
     * Null marks a blank record: savepref then clears the slot. loadpref sets it to "" when the
     * slot is empty, and loadall stops at either value.
     */
    public String code;
    /**
     * Set to the time of construction and never read from JSON; checkcodeuser tests it against the
     * validity window in desclong.
     */
    public Date date;
    public String prop;
    public String name;
    public String link;
    /**
     * When it starts with '#', it holds "#company#text", which getcompany and getdesc split apart.
     */
    public String desc;
    /**
     * A leading 'V' marks a validity window. Characters 1 to 10 are parsed as the start date, and
     * everything from index 12 is parsed as the end date.
     */
    public String desclong;
    /**
     * Read from the JSON "Date" key; loadpref can leave it null, and savepref stores null for that
     * case.
     */
    public Date creation;
    /**
     * Given to HTTPManager as the expected size of the .zip download, and compared by check to
     * detect a changed course.
     */
    public int size;

    public String oldcode;

    /**
     * Index in the stored list of the next entry check asks about. It stays the same after a
     * removal, because the later entries shift down into it.
     */
    private static int checkindex;
    /**
     * The entry whose server reply check is waiting for; its callback compares against it and
     * deletes it.
     */
    private static Parcours parcourstocheck;

    /**
     * The course from the latest checkcodeuser reply, read by loadcode and by all of its
     * callbacks.
     */
    public static Parcours parcoursnouv;
    /**
     * Success and failure callbacks. askcodeuser also sets fok, so it replaces the callback of a
     * pending checkcodeuser.
     */
    private static ParamRunnable fok, fnook;

    /**
     * Size in megabytes of the extra .zipx download; 0 means there is none, and 100 accepts the
     * course even when the .zipx never arrives.
     */
    public static int sizezipx = 0;

    /**
     * Dialog texts passed to checkcodeuser and reused by loadcode's alerts.
     */
    private static String loading, attention, badcode, errorload;

    /**
     * code stays null, so a freshly built record passed to savepref clears its slot.
     */
    private void init() {
        code = null;
        date = new Date();
        prop = "";
        name = "";
        link = "";
        desc = "";
        desclong = "";
        size = 0;
        creation = new Date();
    }

    public Parcours() {
        init();
    }

    /**
     * Each key is read with getString or getInt in order. A missing key throws, and that field and
     * every later one keep their init defaults. For example, with no "Desc" key, code, prop, name
     * and link are set, while desc, desclong, creation and size stay default.
     */
    public Parcours(JSONObject o) {
        init();

        if (o == null) return;

        try {
            code = o.getString("Code");
            prop = o.getString("Prop");
            name = o.getString("Name");
            link = o.getString("Lien");
            desc = o.getString("Desc");
            desclong = o.getString("Desclong");
            creation = Misc.strtodate(o.getString("Date"), 2);
            size = o.getInt("Size");
        } catch (JSONException e) {
        }

    }

    /**
     * Date and creation are not written, and any put error is swallowed, which leaves a partial
     * object.
     */
    public JSONObject createjsonparcours() {
        JSONObject o =  new JSONObject();

        try {
            o.put("Code", code);
            o.put("Prop", prop);
            o.put("Name", name);
            o.put("Lien", link);
            o.put("Desc", desc);
            o.put("Desclong", desclong);
            o.put("Size", size);

        } catch (JSONException e) {
        }

        return o;
    }

    /**
     * Builds the JSON text by concatenation. desc first has apostrophes turned into backquotes,
     * pound signs into backslashes and newlines into spaces. date is formatted yyyy-MM-dd, and
     * size is written as a quoted string, unlike the number createjsonparcours writes.
     */
    public String encode() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
        String s;
        String st = desc.replaceAll ("'", "`") ;
        st = st.replace('\u00a3', '\\');
        st = st.replaceAll ("\n", " ") ;
        st = st.replaceAll ("\\ ", " ") ;
        s  = "{\"Code\":\""+code+"\",";
        s  = s + "\"Date\":\""+dateFormat.format(date)+"\",";
        s  = s + "\"Desc\":\""+st+"\",";
        s  = s + "\"Desclong\":\""+desclong+"\",";
        s  = s + "\"Lien\":\""+link+"\",";
        s  = s + "\"Prop\":\""+prop+"\",";
        s  = s + "\"Name\":\""+name+"\",";
        s  = s + "\"Size\":\""+size+"\"}";
        return s;
    }

    /**
     * "#Acme#Hello" splits into "", "Acme", "Hello" and gives "Hello". A desc without a leading
     * '#' is returned whole, "#Acme" gives "", and null is returned as null.
     */
    public String getdesc() {
        if (desc == null) return(desc);
        if (!desc.startsWith("#")) return(desc);
        String[] parts = desc.split("#");
        if (parts.length < 3) return("");
        else return(parts[2]);
    }

    /**
     * "#Acme#Hello" gives "Acme". A null desc, or one without the leading '#', gives "".
     */
    public String getcompany() {
        if (desc == null) return("");
        if (!desc.startsWith("#")) return("");
        String[] parts = desc.split("#");
        if (parts.length < 2) return("");
        else return(parts[1]);
    }

    /**
     * False for null and for any name holding '/', '\\' or the platform separator, so the name is
     * only ever used as a single file name.
     */
    private static boolean isfilename(String n) {
        return n != null && n.indexOf('/') < 0 && n.indexOf('\\') < 0 && n.indexOf(File.separatorChar) < 0;
    }

    /**
     * Removes the five files derived from the name. Missing files are passed over, because
     * File.delete just returns false for them.
     */
    public void delete() {

        if (!isfilename(name)) return;
        File fi = Misc.givefile(name+".gpx");
        fi.delete();
        fi = Misc.givefile(name+".game");
        fi.delete();
        fi = Misc.givefile("@"+name+".game.prf");
        fi.delete();
        fi = Misc.givefile(name+".zip");
        fi.delete();
        fi = Misc.givefile(name+".zipx");
        fi.delete();

    }

    /**
     * Slot 0 uses the bare keys and slot n appends n, so index 3 writes "Pcode3", "Pname3" and so
     * on. With a null code, every key is blanked, so loadpref later reads an empty code.
     */
    public void savepref(Activity act, int parcoursindex) {
        String particule= "";
        if (parcoursindex > 0) particule = ""+parcoursindex;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act.getBaseContext());
        if (code == null) {
            prefs.edit().putString("Pcode" + particule, "").apply();
            prefs.edit().putString("Pname" + particule, "").apply();
            prefs.edit().putString("Pprop" + particule, "").apply();
            prefs.edit().putString("Plink" + particule, "").apply();
            prefs.edit().putInt("Psize" + particule, 0).apply();
            prefs.edit().putString("Pdesc" + particule, "").apply();
            prefs.edit().putString("Pdesclong" + particule, "").apply();
            prefs.edit().putString("Pdate" + particule, null).apply();
            prefs.edit().putString("Pcreation" + particule, null).apply();
        }
        else {
            prefs.edit().putString("Pcode" + particule, code).apply();
            prefs.edit().putString("Pname" + particule, name).apply();
            prefs.edit().putString("Pprop" + particule, prop).apply();
            prefs.edit().putString("Plink" + particule, link).apply();
            prefs.edit().putInt("Psize" + particule, size).apply();
            prefs.edit().putString("Pdesc" + particule, desc).apply();
            prefs.edit().putString("Pdesclong" + particule, desclong).apply();
            prefs.edit().putString("Pdate" + particule, Misc.datetostr(date, 1)).apply();
            if (creation == null) prefs.edit().putString("Pcreation" + particule, null).apply();
            else prefs.edit().putString("Pcreation" + particule, Misc.datetostr(creation, 1)).apply();
        }
    }

    /**
     * Uses the same key suffix as savepref. When the stored code is empty it returns at once, and
     * every other field keeps its current value.
     */
    public void loadpref(Activity act, int parcoursindex) {
        String particule= "";
        if (parcoursindex > 0) particule = ""+parcoursindex;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act.getBaseContext());
        code = prefs.getString("Pcode" + particule, "");
        if (code.isEmpty()) return;
        name = prefs.getString("Pname" + particule, "");
        prop = prefs.getString("Pprop" + particule, "");
        link = prefs.getString("Plink" + particule, "");
        size = prefs.getInt("Psize" + particule, 0);
        desc = prefs.getString("Pdesc" + particule, "");
        desclong = prefs.getString("Pdesclong" + particule, "");
        date = Misc.strtodate(prefs.getString("Pdate" + particule, null), 1);
        String st = prefs.getString("Pcreation" + particule, null);
        if (st == null) creation = null;
        else creation = Misc.strtodate(st, 1);
    }

    /**
     * Reads slots 0, 1, 2 and so on until the first empty code, so a cleared slot in the middle
     * hides every slot after it.
     */
    public static ArrayList<Parcours> loadall() {
        ArrayList<Parcours> pl = new ArrayList<>();
        Parcours p1;
        int i = 0;
        do {
            p1 = new Parcours();
            p1.loadpref(Misc.activity, i++);
            if (p1.code == null || p1.code.isEmpty()) break;
            pl.add(p1);
        } while(true);
        return (pl);
    }

    public static void saveall(ArrayList<Parcours> pl) {
        // A null list clears slot 0, which makes loadall return an empty list. The slot after the
        // last one is cleared too, so a list that shrank does not keep its old last entry.
        if (pl == null) { new Parcours().savepref(Misc.activity, 0); return; }
        for (int i = 0; i < pl.size(); i++) pl.get(i).savepref(Misc.activity, i);
        new Parcours().savepref(Misc.activity, pl.size());
    }

    /**
     * Reloads the stored list on each step and stops once checkindex passes its end. After each
     * reply it calls itself again, so only one request is ever in flight.
     */
    private static void check() {
        // The reply has a file of its own: the update check at start asks the same server at the
        // same time through #temp.txt.
        ArrayList<Parcours> pl = loadall();
        if (checkindex >= pl.size()) return;
        parcourstocheck = pl.get(checkindex);
        HTTPManager.newcommand(false, "https://www.codeserver.example/code.php?code="+parcourstocheck.code, "#tempcheck.txt", "GET", null, false, 0, new ParamRunnable(null) {
            @Override
            public void run() {
                // The finished command is released with set_free before the reply is handled.
                if (param != null) ((HTTPCommand) param).set_free();
                Misc.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean modif = false;
                        JSONArray jd = Misc.lirejsontab("#tempcheck.txt");
                        Misc.givefile("#tempcheck.txt").delete();
                        // The loop runs once; its breaks only leave the parsing early. An empty or
                        // unreadable reply counts as unchanged.
                        do {
                            if (jd == null || jd.length() <= 0) break;
                            JSONObject o = jd.optJSONObject(0);
                            if (o == null) break;
                            Parcours received = new Parcours(o);
                            // Only size is compared; a course whose other fields changed is kept.
                            if (received.size != parcourstocheck.size) { modif = true; break; }
                            break;
                        } while (true);
                        if (modif) {
                            parcourstocheck.delete();
                            ArrayList<Parcours> pl = loadall();
                            // The list is reloaded and the entry is removed by position. Because
                            // checkindex is not advanced, the next call checks the entry that
                            // moved into its place.
                            pl.remove(checkindex);
                            saveall(pl);
                            check();
                        }
                        else {
                            checkindex++;
                            check();
                        }
                    }
                });
            }
        });

    }

    /**
     * Passing 0 checks every stored course; a higher value skips the entries before it.
     */
    public static void checkall(int indexpile) {
        checkindex = indexpile;
        check();
    }

    /**
     * Needs parcoursnouv, fok, fnook and the dialog texts set by checkcodeuser. It downloads the
     * course link to name.zip, using size as the expected length.
     */
    private static void loadcode() {
        Misc.openprogressdialogbar(loading);
        HTTPManager.newcommand(false, parcoursnouv.link, parcoursnouv.name+".zip", "GET", null, false, parcoursnouv.size, new ParamRunnable(null) {
            @Override
            public void run() {
                if (param != null) ((HTTPCommand) param).set_free();
                Misc.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        File f;
                        do {
                            f = Misc.givefile(parcoursnouv.name + ".zip");
                            if (!f.exists()) break;
                            // fichier supplementaire
                            if (sizezipx == 0) {
                                Misc.closeprogressdialog();
                                parcoursnouv.savepref(Misc.activity, 0);
                                fok.setparam(parcoursnouv);
                                fok.run();
                                break;
                            }
                            Misc.openprogressdialogbar(loading);
                            // The extra archive's URL is the course link plus "x", so ".../a.zip"
                            // becomes ".../a.zipx". The expected size is in bytes: sizezipx 5
                            // gives 5242880.
                            HTTPManager.newcommand(false, parcoursnouv.link+"x", parcoursnouv.name + ".zipx", "GET", null, false, sizezipx*1024*1024, new ParamRunnable(null) {
                                @Override
                                public void run() {
                                    if (param != null) ((HTTPCommand) param).set_free();
                                    Misc.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Misc.closeprogressdialog();
                                            do {
                                                File f = Misc.givefile(parcoursnouv.name + ".zipx");
                                                // With sizezipx 100, a missing .zipx still counts as
                                                // success.
                                                if (f.exists() || sizezipx == 100) {
                                                    parcoursnouv.savepref(Misc.activity, 0);
                                                    fok.setparam(parcoursnouv);
                                                    fok.run();
                                                    break;
                                                }
                                                // On failure the .zip is deleted as well, so no
                                                // half-loaded course stays on disk.
                                                f = Misc.givefile(parcoursnouv.name + ".zip");
                                                f.delete();
                                                Alert.alerte(attention, errorload, 1, new ParamRunnable(null) {
                                                    @Override
                                                    public void run() {
                                                        if (fnook != null) fnook.run();
                                                    }
                                                }, null);
                                                break;
                                            } while (true);
                                        }
                                    });
                                }
                            });
                            break;
                        } while (true);
                        // f still holds the .zip here; when it exists, the branches above already
                        // took over, so this path only handles a missing download.
                        if (!f.exists()) {
                            Misc.closeprogressdialog();
                            Alert.alerte(attention, errorload, 1, new ParamRunnable(null) {
                                @Override
                                public void run() {
                                    if (fnook != null) fnook.run();
                                }
                            }, null);
                            return;
                        }
                    }
                });
            }
        });
    }

    /**
     * Looks up a code without dialogs or checks. fok receives the first JSON object of the reply,
     * or null when there is none, and then always runs.
     */
    public static void askcodeuser(String pcode, ParamRunnable pfok) {
        fok = pfok;
        HTTPManager.newcommand(false, "https://www.codeserver.example/code.php?code="+pcode, "#temp.txt", "GET", null, false, 0, new ParamRunnable(null) {
            @Override
            public void run() {
                if (param != null) ((HTTPCommand) param).set_free();
                Misc.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared first, so a failed lookup passes null instead of an earlier
                        // result.
                        fok.setparam(null);
                        JSONArray jd = Misc.lirejsontab("#temp.txt");
                        Misc.givefile("#temp.txt").delete();
                        do {
                            if (jd == null || jd.length() <= 0) break;
                            JSONObject jr = jd.optJSONObject(0);
                            if (jr == null) break;
                            fok.setparam(jr);
                            break;
                        } while (true);
                        fok.run();
                    }
                });
            }
        });
    }

    // depuis l'utilisateur
    public static void checkcodeuser(String pcode, int psizezipx, boolean palarm, ParamRunnable pfok, ParamRunnable pfnook, String ploading, String pattention, String pbadcode, String perrorload) {
        // These values are kept in static fields because loadcode and its callbacks read them
        // after this method has returned.
        sizezipx = psizezipx;
        fok = pfok;
        fnook = pfnook;
        loading  = ploading;
        attention = pattention;
        badcode   = pbadcode;
        errorload = perrorload;
        Misc.openprogressdialog(loading);
        HTTPManager.newcommand(false, "https://www.codeserver.example/code.php?code="+pcode, "#temp.txt", "GET", null, false, 0, new ParamRunnable(null) {
            @Override
            public void run() {
                if (param != null) ((HTTPCommand) param).set_free();
                Misc.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean test = false;
                        JSONArray jd = Misc.lirejsontab("#temp.txt");
                        Misc.givefile("#temp.txt").delete();
                        do {
                            if (jd == null || jd.length() <= 0) break;
                            JSONObject jr = jd.optJSONObject(0);
                            if (jr == null) break;
                            // The progress dialog is closed here once a reply object exists, or at
                            // the bad-code path below.
                            Misc.closeprogressdialog();
                            parcoursnouv = new Parcours(jr);
                            // A name that could act as a path is treated as a bad code.
                            if (!isfilename(parcoursnouv.name)) break;
                            // Inside a validity window, date must fall between d1 and d2, both
                            // ends included. Without a leading 'V', the code is always accepted.
                            if (!parcoursnouv.desclong.isEmpty() && parcoursnouv.desclong.charAt(0) == 'V') {
                                //expirable
                                Date d1 = Misc.strtodate(parcoursnouv.desclong.substring(1,11), 1);
                                Date d2 = Misc.strtodate(parcoursnouv.desclong.substring(12), 1);
                                if (!parcoursnouv.date.after(d2) && !parcoursnouv.date.before(d1)) test = true;
                            }
                            else test = true;
                            if (test) {
                                // When alarm is off or the code starts with "ccl", the download
                                // starts at once. Otherwise the company and desc are shown first,
                                // and closing the alert starts it.
                                if (!palarm || pcode.startsWith("ccl")) loadcode();
                                else {
                                    String st = Misc.getlanguage(parcoursnouv.getcompany(), null);
                                    // When no company text is found, a fixed default title is used
                                    // instead.
                                    if (st.isEmpty()) st = "Brilabex";
                                    Alert.alerte(st, Misc.getlanguage(parcoursnouv.getdesc(), null), 1, new ParamRunnable(null) {
                                        @Override
                                        public void run() {
                                            loadcode();
                                        }
                                    }, null);
                                }
                                // Returning here skips the bad-code alert below.
                                return;
                            }
                            break;
                        } while (true);
                        // Reached for an empty reply, a missing object, a bad name or a date
                        // outside the window; the badcode alert then runs fnook.
                        Misc.closeprogressdialog();
                        Alert.alerte(attention, badcode, 1, new ParamRunnable(null) {
                            @Override
                            public void run() {
                                if (fnook != null) fnook.run();
                            }
                        }, null);
                    }
                });
            }
        });
    }

}
