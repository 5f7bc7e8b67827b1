/*
 * Collects static helpers around one Android activity, sharing their state through static fields.
 * The constructor records the activity, the external files directories and a two-letter language
 * code, and the file, asset, package, dialog and media helpers dereference that activity, so a
 * Misc must be constructed before they are used. Screen size and density come from initMetrics,
 * are adjusted by initcutout and rotate, and feed the orientation, tablet and pixel-size queries.
 * File names resolve against the primary external files directory through givefile and givedir,
 * and the JSON, zip, bitmap, thumbnail and debug-log helpers build on those read and write
 * primitives. The progress dialog, media player, recorder and text-to-speech engine are each held
 * in a single static field, with matching start and stop methods.
 */
package com.brirolio.misclib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Every field and method is static; an instance only exists to run the constructor, which fills
 * the shared fields.
 */
@SuppressWarnings("WeakerAccess")
public class Misc
{
    /**
     * Index 0 is the primary external files directory; existsdcard and givefileplus treat a second
     * entry as another storage volume.
     */
    private static File[] extern = null;                /* Dossiers externes pour stocker les fichiers (local et sdcard) */
    /**
     * Two-letter code set from the default locale in the constructor and possibly replaced by
     * setlanguage; getlanguage matches JSON "l" keys against it when no code is given.
     */
    public static String language;
    private static String wifiaddress = null;           /* Adresse wifi mémorisée */

    /**
     * Assigned from outside; the pedometer helpers at the end do nothing, or return 0, while it is
     * null.
     */
    public static Pedometer pedometer = null;

    /**
     * Set by the constructor and dereferenced by the file, asset, package, dialog and media
     * helpers, so those helpers fail until a Misc has been built.
     */
    public static Activity activity = null;
    public static int realheight = 0;           /* Donne la taille réelle de l'écran */
    public static int statusbar = 0;
    /**
     * initMetrics changes it only when a positive value is passed, so a zero or negative argument
     * keeps the previous value.
     */
    public static int actionbar;
    public static int width;                    /* Donne la largeur de l'écran */
    /**
     * initcutout and initMetrics may add the top cutout inset to it, and rotate swaps it with
     * width.
     */
    public static int height;                   /* Donne la hauteur de l'écran */


    /**
     * The single dialog shared by the progress helpers; null means none is open, which is why the
     * open methods only update the message when it is set.
     */
    private static ProgressDialog progressdialog = null;


    /**
     * Measured in inches, as pixels divided by dots per inch on each axis; istablet compares it
     * with 7.
     */
    public static double diagonal;              /* Donne la diagonale de l'écran */
    /**
     * Scale factor from DisplayMetrics that givesize multiplies by to turn layout sizes into
     * pixels.
     */
    private static float density;
    /**
     * Vertical dpi divided by 100; for example, 420 dpi gives 4.2.
     */
    private static float precisedensity;
    /**
     * Start time in milliseconds of the current debug log session; 0 means no session has started
     * yet.
     */
    private static long timedebug = 0;

    /**
     * Recorder created by recordfile and cleared by endrecord.
     */
    private static MediaRecorder mRecorder = null;
    /**
     * Player created by lanceson and released by stopson; protected, so code in the package and
     * subclasses can reach it.
     */
    protected static MediaPlayer mplayer = null;
    private static TextToSpeech tts = null;

    /**
     * Drops the references to any previous dialog, player or speech engine and reads the storage
     * volumes once. A locale language longer than two letters is cut, so a three-letter code such
     * as fil becomes fi.
     */
    public Misc(Activity a)
    {
        activity = a;
        progressdialog = null;
        mplayer = null;
        tts = null;
        // getExternalFilesDirs returns one entry per shared storage volume; the list is not read
        // again later.
        extern = activity.getExternalFilesDirs("");
        language = java.util.Locale.getDefault().getLanguage();
        if (language.length() > 2)
            language = language.substring(0, 2);
    }

    /**
     * Stores the pixel size, the density and the physical diagonal from the given metrics; a null
     * metrics only updates the action bar. Example: 1080x1920 px at 420 dpi on both axes gives
     * about 2.57 by 4.57 inches and a diagonal of about 5.2, so istablet returns false.
     */
    public static void initMetrics(DisplayMetrics metrics, int action)
    {
        if (metrics != null)
        {
            Misc.density = metrics.density;
            Misc.width = metrics.widthPixels;
            Misc.height = metrics.heightPixels;
            if (android.os.Build.VERSION.SDK_INT >= 28)
            {
                // isportrait reads the width and height just assigned, so the cutout inset cached
                // by initcutout is added back only when the new metrics are taller than wide.
                if (displaycutout != null && Misc.isportrait())
                    Misc.height += displaycutout.getSafeInsetTop();
            }
            Misc.precisedensity = (float)(metrics.ydpi/100.0);
            float y = (float)metrics.heightPixels/metrics.ydpi;
            float x = (float)metrics.widthPixels/metrics.xdpi;
            Misc.diagonal = Math.sqrt(x*x + y*y);
        }
        if (action > 0) Misc.actionbar = action;
    }

    /**
     * Top inset recorded by initcutout; rotate subtracts or adds it so that, across a swap, the
     * inset stays on the portrait height.
     */
    private static int safetop = 0;
    /**
     * Cached once by initcutout; initMetrics reads it to re-add the inset after loading fresh
     * metrics.
     */
    private static DisplayCutout displaycutout = null;
    /**
     * Reads the display cutout from the decor view's root insets. It returns early below API 28,
     * when a cutout is already cached, or when the root insets are still null because the view is
     * not attached, so it can be called again later. A positive top inset is remembered and added
     * to height.
     */
    public static void initcutout()
    {
        if (android.os.Build.VERSION.SDK_INT < 28) return;
        if (displaycutout != null) return;
        if (Misc.activity.getWindow().getDecorView().getRootWindowInsets() == null) return;
        displaycutout = Misc.activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
        if (displaycutout == null) return;
        if (displaycutout.getSafeInsetTop() > 0)
        {
            Misc.safetop = displaycutout.getSafeInsetTop();
            Misc.height += displaycutout.getSafeInsetTop();
        }
    }
    /**
     * Swaps width and height for an orientation change without reading new metrics. From portrait
     * 1080x2340 with safetop 80, width becomes 2260 and height 1080; rotating back gives width
     * 1080 and height 2260 + 80 = 2340.
     */
    public static void rotate()
    {
        if (Misc.isportrait())
        {
            int w = Misc.width;
            Misc.width = Misc.height - Misc.safetop;
            Misc.height = w;
        }
        else
        {
            int h = Misc.width + Misc.safetop;
            Misc.width = Misc.height;
            Misc.height = h;
        }
    }

    /**
     * A square screen counts as landscape, because equal sides fail the strict comparison.
     */
    public static boolean isportrait()
    {
        if (Misc.width < Misc.height)
            return true;
        return false;
    }

    /**
     * Threshold on the physical diagonal in inches; until initMetrics has received non-null
     * metrics the diagonal is 0 and the answer is false.
     */
    public static boolean istablet()
    {
        return (Misc.diagonal >= 7.0);
    }

    /**
     * Ratio of the long side to the short one, whatever the orientation: 1080x2340 gives 2.17 and
     * returns true, while 1080x1920 gives 1.78 and returns false.
     */
    public static boolean islongdevice()
    {
        float ratio = (float)Misc.width/Misc.height;
        if (ratio < 1f)
            ratio =  1f/ratio;
        return (ratio > 1.9f);
    }

    public static  float getdensity() { return Misc.density; }
    public static  float getprecisedensity() { return Misc.precisedensity; }
    /**
     * Scales by density and truncates: 24 at density 2.75 gives 66, and 25 gives 68.
     */
    public static int givesize(int s) { return (int)(s*Misc.density); }


    /**
     * Returns this package's versionName, or an empty string if the package lookup throws;
     * testnewversiononplaystore repeats the same lookup.
     */
    public static String getversion()
    {
        PackageManager manager = Misc.activity.getPackageManager();
        PackageInfo info;
        String version = "";
        try
        {
            info = manager.getPackageInfo(Misc.activity.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e2) {
        }
        return version;
    }

    /**
     * The lookup returns the name that getPackageName already gave; the result is an empty string
     * only if the lookup throws.
     */
    public static String getpackagename()
    {
        PackageManager manager = Misc.activity.getPackageManager();
        PackageInfo info;
        String packagename = "";
        try
        {
            info = manager.getPackageInfo(Misc.activity.getPackageName(), 0);
            packagename = info.packageName;
        } catch (PackageManager.NameNotFoundException e2) {
        }
        return packagename;
    }

    /**
     * Creates and shows a non-cancelable spinner dialog on the first call. While a dialog is open
     * only its message changes, so the style stays whatever the first opener chose. It builds and
     * shows a dialog, so it must run on the UI thread.
     */
    public static void openprogressdialog(String msg)
    {
        if (Misc.progressdialog != null)
            Misc.progressdialog.setMessage(msg);
        else
        {
            Misc.progressdialog = new ProgressDialog(Misc.activity);
            Misc.progressdialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
            Misc.progressdialog.setCancelable(false);
            Misc.progressdialog.setMessage(msg);
            Misc.progressdialog.setTitle("");
            Misc.progressdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressdialog.show();
        }
    }
    /**
     * Like openprogressdialog, but with a horizontal bar from 0 to 100 that percentprogressdialog
     * moves; if a spinner dialog is already open, it is reused as is and no bar appears.
     */
    public static void openprogressdialogbar(String msg)
    {
        if (Misc.progressdialog != null)
            Misc.progressdialog.setMessage(msg);
        else
        {
            Misc.progressdialog = new ProgressDialog(Misc.activity);
            Misc.progressdialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
            Misc.progressdialog.setCancelable(false);
            Misc.progressdialog.setMessage(msg);
            Misc.progressdialog.setTitle("");
            Misc.progressdialog.setMax(100);
            Misc.progressdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressdialog.show();
        }
    }
    /**
     * Does nothing when no dialog is open, so callers need not check first.
     */
    public static void msgprogressdialog(String msg)
    {
        if (Misc.progressdialog == null) return;
        Misc.progressdialog.setMessage(msg);
    }
    /**
     * Does nothing when no dialog is open; the value is meant for the 0 to 100 range set by
     * openprogressdialogbar.
     */
    public static void percentprogressdialog(int p)
    {
        if (Misc.progressdialog == null) return;
        Misc.progressdialog.setProgress(p);
    }
    /**
     * Clears the field even when nothing was shown, so the next open call creates a fresh dialog.
     */
    public static void closeprogressdialog()
    {
        if (Misc.progressdialog != null)
            Misc.progressdialog.dismiss();
        Misc.progressdialog = null;
    }






    /**
     * Appends an elapsed-time line to #debug.txt in the files directory. With append false, or on
     * the first call, the clock restarts and the file is deleted first, so each session starts a
     * new log. The time is split into minutes, seconds and milliseconds without padding: 65042 ms
     * gives "1:5.42 -> text".
     */
    public static void debug(String txt, Boolean append)
    {
        if (!append || Misc.timedebug == 0)
            Misc.timedebug = System.currentTimeMillis();
        long delta = (System.currentTimeMillis() - Misc.timedebug);
        long min = delta/60000;
        long sec = (delta%60000)/1000;
        long msec = delta%1000;

        String msg = min + ":" + sec + "." + msec + " -> " + txt + "\n";
        File file = Misc.givefile("#debug.txt");
        if (!append && file.exists()) file.delete();
        try
        {
            // createNewFile returns false when the file already exists, which is ignored; the
            // append stream below also creates a file that is not there.
            file.createNewFile();
        } catch (IOException e)
        {
        }
        FileOutputStream output = null;
        try
        {
            // Opened in append mode and closed on each call, so the lines from successive calls
            // pile up in order.
            output = new FileOutputStream(file, true);
            output.write(msg.getBytes());
            output.close();
        } catch (FileNotFoundException e2)
        {
        } catch (IOException e2)
        {
        }
    }

    /**
     * True when the constructor saw a second storage volume; the value is not refreshed if a card
     * is inserted or removed later.
     */
    public static boolean existsdcard()
    {
        if (extern.length >= 2)
           return true;
        return false;
    }

    /**
     * Builds a path string under the primary external files directory; recordfile passes it to the
     * recorder as the output file.
     */
    public static String givepath(String nom)
    {
        return Misc.activity.getExternalFilesDir("").getAbsolutePath()+"/"+nom;
    }

    /**
     * Retourne l'instance de fichier (interne ou externe) portant le nom passé en parametre
     * @param nom  le nom du fichier (sans /)
     * @return le fichier correspondant (vide ne signifie pas la présence du fichier dans le dossier)
     */
    public static File givefile(String nom)
    {
        // A null name returns null, while an empty name yields the files directory itself, which
        // videcache lists.
        if (nom == null) return null;
        File file = new File(Misc.activity.getExternalFilesDir(""), nom);
        return file;
    }

    public static File givefileplus(String filename, boolean needphotos)
    {
        // With needphotos set and a second volume present, a file of that name at the root of that
        // volume's files directory is returned if it exists; otherwise the primary-directory file
        // is returned, whether or not it exists.
        if (needphotos && Misc.extern.length > 1)
        {
            File file = new File(Misc.extern[1], filename);
            if (file.exists()) return file;
        }

        File file = Misc.givefile(filename);
        return file;
    }

    /**
     * Retourne l'instance d'un dossier portant le nom passé en paramètre
     * @param nom  le nom du dossier (/ en tête)
     * @return le dossier correspondant (vide ne signifie pas la présence du fichier dans le dossier)
     */
    public static File givedir(String nom)
    {
        // Plain string concatenation, so the name needs the leading slash the Javadoc asks for;
        // ecrirefichierbinaire builds its directory argument that way.
        File file = new File(Misc.activity.getExternalFilesDir("").getAbsolutePath()+nom, "");
        return file;
    }

    /**
     * Strips oldext only when the path ends with it, then appends newext: photo.jpg with new .png
     * and old .jpg gives photo.png, but with old .gif it gives photo.jpg.png.
     */
    public static String changeext(String path, String newext, String oldext)
    {
        String filename = path;

        if (oldext != null && path.endsWith(oldext))
            filename = filename.substring(0, filename.length() - oldext.length());

        return filename + newext;
    }


    /**
     * Supprime récursivement un fichier (efface son dossier ou juste lui même)
     * @param os  le fichier à supprimer
     */
    public static void deletefiledir(File os)
    {
        // A plain file is deleted and the method returns. In a directory, files are deleted and
        // each subdirectory is emptied by recursion and then removed, while the directory passed
        // in stays in place, empty.
        if(!os.isDirectory()) { os.delete(); return; }
        File[] files = os.listFiles();
        for (int i = 0; i < files.length; i++)
        {
            if(files[i].isFile()) files[i].delete();
            else
            {
                File subd = new File(os, files[i].getName());
                Misc.deletefiledir(subd);
                subd.delete();
            }
        }
    }

    /**
     * Détermine si un fichier (situé dans le dossier interne de l'application) passé en paramètre est présent
     * @param nom  le nom du fichier à examiner
     * @return true => présent sinon false
     */
    public static boolean existfile(String nom)
    {
        // Only looks in the primary external files directory, through givefile.
        File file = givefile(nom);
        return file.exists();
    }




    /**
     * Supprime un fichier (situé dans le dossier interne de l'application) passé en paramètre
     * @param nom  le nom du fichier à supprimer
     */
    public static void deletefile(String nom)
    {
        // Goes through deletefiledir, so a name that points to a folder empties it and keeps the
        // folder itself.
        Misc.deletefiledir(Misc.givefile(nom));
    }

    /**
     * Lit un fichier externe sdcard
     * @param os le fichier à lire
     * @return le texte du fichier, null si erreur
     */
    public static String lirefichierexterne(File os)
    {
        // Reads the whole file with one read of its reported length and decodes it with the
        // default charset (UTF-8 on Android). A directory or absent file gives null, while an
        // empty file gives an empty string.
        String json = "";

        FileInputStream is;
        if (os.isDirectory()) return null;
        if (!os.exists()) return null;

        int size = (int) os.length();
        byte[] buffer = new byte[size];
        try
        {
            is = new FileInputStream(os);
            is.read(buffer, 0, size);
            json = new String(buffer);
            is.close();
        } catch (IOException e)
        {
            return null;
        }

        return json;
    }


    /**
     * Lit un fichier internes
     * @param os le fichier à lire
     * @return le contenu du fichier, null si erreur
     */
    public static byte[] lirefichierbinaire(File os)
    {
        // Uses the same single read as lirefichierexterne but returns the raw bytes; an empty file
        // gives an empty array rather than null.
        FileInputStream is;
        if (os.isDirectory()) return null;
        if (!os.exists()) return null;

        int size = (int) os.length();
        byte[] buffer = new byte[size];
        try
        {
            is = new FileInputStream(os);
            is.read(buffer, 0, size);
            is.close();
        } catch (IOException e)
        {
            return null;
        }

        return buffer;
    }

    /**
     * Ecrit un fichier externe sdcard
     * @param os le fichier à écrire
     * @param pString le texte du fichier, (on ajoutera \r)
     * @return true si ok
     */
    public static boolean ecrirefichierexterne(File os, String pString)
    {
        // A null text is refused. A carriage return is appended and the stream opens in append
        // mode, so writing "abc" twice to the same file leaves "abc\rabc\r"; callers that want a
        // fresh file delete it first, as testnewversiononplaystore does with its temp file.
        if (pString == null) return false;
        pString += "\r";
        try
        {
            os.createNewFile();
            try
            {
                FileOutputStream output = new FileOutputStream(os, true);
                output.write(pString.getBytes());
                output.close();
                return true;
            } catch (FileNotFoundException e)
            {
            }
        } catch (IOException e)
        {
        }
        return false;
    }

    /**
     * Ecrit un fichier interne
     * @param nom le chemin du fichier à écrire (les dossiers sont créés)
     * @param pString le contenu du fichier
     * @return true si ok
     */
    public static boolean ecrirefichierbinaire(String nom, byte[] pString)
    {
        // Splits the name at its last slash into a folder under the files directory and a file
        // name, creates the folders, then overwrites the file. For example, thumbs/a.jpg gives
        // folder /thumbs/ and file a.jpg, and a name without a slash lands at the root with folder
        // /.
        if (pString == null) return false;
        String dir = "/";
        int slaInd = nom.lastIndexOf("/");
        if (slaInd >= 0)
        {
            dir = "/"+nom.substring(0, slaInd+1);
            nom = nom.substring(slaInd+1);
        }
        try
        {
            File os = Misc.givedir(dir);
            // mkdirs returns false when the folders already exist, which is not an error here.
            os.mkdirs();
            os = new File(os, nom);
            os.createNewFile();
            // With append set to false, any previous content is truncated.
            FileOutputStream output = new FileOutputStream(os, false);
            output.write(pString, 0, pString.length);
            output.flush();
            output.close();
            return true;
        } catch (IOException e)
        {

        }
        return false;
    }

    /**
     * Always encodes as JPEG at quality 80, whatever extension pathex has, and writes through
     * ecrirefichierbinaire, so subfolders in the path are created.
     */
    public static boolean ecrirebitmap(String pathex, Bitmap image)
    {
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 80, blob);
        byte[] arrayimg = blob.toByteArray();
        return Misc.ecrirefichierbinaire(pathex, arrayimg);
    }

    /**
     * With tiles set, the tiles folder is emptied through deletefiledir and the folder itself is
     * kept. With all set, plain files at the root of the files directory are deleted, except names
     * starting with # and files ending in .prf, .zip or .zipx; subfolders are left alone.
     */
    public static void videcache(boolean all, boolean tiles)
    {
        if (tiles)
        {
            File os = new File(Misc.activity.getExternalFilesDir("") + "/tiles", "");
            Misc.deletefiledir(os);
        }
        if (!all) return;
        File[] files = Misc.givefile("").listFiles();
        for (int i = 0; i < files.length; i++)
        {
            if(!files[i].isFile()) continue;
            if (files[i].getName().startsWith("#") ||
                files[i].getName().endsWith(".prf") ||
                files[i].getName().endsWith(".zip") ||
                files[i].getName().endsWith(".zipx")) continue;
            files[i].delete();
        }
    }



    /**
     * Copies an asset to a file in 2 KB chunks but never overwrites: an existing destination
     * returns true at once, without comparing contents. Any IOException while opening or copying
     * returns false, and success is confirmed by checking that the file now exists.
     */
    public static boolean copyfromasset(String source, File destination)
    {
        InputStream input;
        FileOutputStream output;
        DataInputStream inStream;

        if (destination == null) return false;
        if (destination.exists()) return true;
        try {
            input = activity.getAssets().open(source);
            inStream = new DataInputStream(input);
            final int bl = 2048;	// 2Ko
            byte []buffer = new byte[bl];   //tableau qui contiendra les octets à écrire
            output = new FileOutputStream(destination, false);
            for (int size = inStream.read(buffer, 0, bl); size > 0; size = inStream.read(buffer, 0, bl))
                output.write(buffer, 0, size);
            inStream.close();
            output.close();
        } catch (IOException e) {
            return false;
        }
        if (destination.exists()) return true;
        return false;
    }

    /**
     * Tests presence by opening the asset and closing it again; AssetManager.open throws an
     * IOException for a name it cannot find, which maps to false.
     */
    public static boolean existfileinasset(String uneasset)
    {
        AssetManager aManager = activity.getAssets();

        InputStream input = null;
        try
        {
            input = aManager.open(uneasset);
        } catch (IOException e)
        {
            return false;
        }
        if (input != null)
        {
            try {
                input.close();
            } catch (IOException e) { }
        }
        return true;
    }



    /**
     * Overwrites dst with the content of src in 2 KB chunks; any I/O failure, including an absent
     * src, returns false, possibly after dst has already been created empty.
     */
    public static boolean copyfile(File src, File dst)
    {
        try {
            dst.createNewFile();
            try {
                final int bl = 2048;	// 2Ko
                byte []buffer = new byte[bl];   //tableau qui contiendra les octets à écrire

                FileInputStream input = new FileInputStream(src);
                FileOutputStream output = new FileOutputStream(dst, false);

                for (int size = input.read(buffer, 0, bl); size > 0; size = input.read(buffer, 0, bl))
                    output.write(buffer, 0, size);
                input.close();
                output.close();
                return true;
            } catch (FileNotFoundException e) {

            }
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * Shares the file through the FileProvider whose authority is the package name plus
     * .fileProvider, which must be declared in the manifest, and asks another app to show it with
     * read access granted on the URI. The result is true even when no app can open the file,
     * because ActivityNotFoundException is caught.
     */
    public static boolean viewfile(File asset)
    {
        Uri pdfpath = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName()+ ".fileProvider", asset);
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW, pdfpath);
        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try
        {
            activity.startActivity(pdfIntent);
        }
        catch (ActivityNotFoundException e) { }
        return true;
    }
    /**
     * Copies into the root of the primary files directory under the same name, replacing any file
     * already there.
     */
    public static boolean copyfileincurrent(File asset)
    {
        File destination = new File(activity.getExternalFilesDir(""), asset.getName());
        return Misc.copyfile(asset, destination);
    }


    //retourne une image
    public static  Bitmap loadbitmap(File filename)
    {
        // Reads the whole file using available() as its size, then decodes it; an absent file or
        // an I/O error gives null, and so do bytes BitmapFactory cannot decode.
        if (filename == null) return null;
        if (!filename.exists()) return null;

        FileInputStream is;
        int size;
        byte[] buffer;
        Bitmap abm;
        try {
            is = new FileInputStream(filename);
            size = is.available();
            buffer = new byte[size];
            is.read(buffer, 0, size);
            is.close();
        } catch (IOException e) {
            return null;
        }
        abm = BitmapFactory.decodeByteArray(buffer, 0, size);
        return abm;
    }

    /**
     * Decodes into a mutable bitmap, so callers can draw on it; an asset that cannot be opened
     * gives null.
     */
    public static  Bitmap loadassetbitmap(String filename)
    {
        if (filename == null) return null;
        AssetManager aManager = Misc.activity.getAssets();
        InputStream input = null;
        try
        {
            input = aManager.open(filename);
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inMutable = true;
            return BitmapFactory.decodeStream(input, null, bitmapOptions);
        } catch (IOException e)
        {
        }
        return null;
    }








    //retourne l'image cherchée à la racine, dans le dossier donné ou dans images/, null si non disponible
    public static File existimage(String filename, String folder)
    {
        // Looks in three places in order and returns the first file that exists: the files root,
        // then folder/filename when folder is given, then images/filename. For a.jpg with folder
        // docs that is a.jpg, docs/a.jpg and images/a.jpg.
        if (filename == null || filename.isEmpty()) return null;
        File photo = Misc.givefile(filename);
        if (photo.exists()) return photo;
        if (folder != null)
        {
            photo = Misc.givefile(folder + "/" + filename);
            if (photo.exists()) return photo;
        }
        photo = Misc.givefile("images/" + filename);
        if (photo.exists()) return photo;
        return null;
    }







    //Regarde si une miniature est déjà crée et à jour
    public static boolean existthumb(String name, String folder)
    {
        // A thumbnail counts as present only when thumbs/name exists, existimage finds the source,
        // and the thumbnail is strictly newer than the source. An older thumbnail is deleted so
        // that createthumb rebuilds it; a thumbnail whose source cannot be found is reported
        // absent but kept.
        File imageFilename = Misc.givefile("thumbs/" + name);
        if (!imageFilename.exists())
            return false;

        File source = Misc.existimage(name, folder);
        if (source == null)
            return false;

        Date iD = new Date(imageFilename.lastModified());
        Date sD = new Date(source.lastModified());
        if (iD.after(sD))
            return true;
        imageFilename.delete();
        return false;
    }






    //cree et enregistre une miniature
    public static Bitmap createthumb(Bitmap image, String name)
    {
        if (image == null) return null;

        // Both ratios use integer division before becoming floats, so they are whole numbers: a
        // 1000x700 image gives w=3, h=2 and m=2, and is scaled to 500x350. If either side is under
        // 600 px, its ratio is 1 or less and the image is saved unscaled. Either way a JPEG at
        // quality 80 is written to thumbs/name.
        float w = image.getWidth()/300;
        float h = image.getHeight()/300;
        if (w > 1.0 && h > 1.0)
        {
            float m = Math.min(w,h);
            Bitmap bm = Bitmap.createScaledBitmap(image, (int)((float)image.getWidth()/m), (int)((float)image.getHeight()/m), false);
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 80, blob);
            byte[] arrayimg = blob.toByteArray();
            Misc.ecrirefichierbinaire("thumbs/" + name, arrayimg);
            return bm;
        }
        else
        {
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 80, blob);
            byte[] arrayimg = blob.toByteArray();
            Misc.ecrirefichierbinaire("thumbs/" + name, arrayimg);
            return image;
        }
    }



    /**
     * Scales to a square of givesize(size) pixels per side, ignoring the aspect ratio. A non-zero
     * tint first paints that color over the opaque pixels of an ARGB_4444 copy (SRC_ATOP keeps the
     * image's alpha), so the bitmap passed in is not drawn on; a tint of 0 skips the recoloring.
     */
    public static Bitmap resizebitmap(Bitmap image, int size, int tint)
    {
        if (tint != 0)
        {
            int width = image.getWidth();
            int height = image.getHeight();
            Bitmap copyBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(copyBitmap);
            canvas.drawBitmap(image, 0, 0, null);
            Paint paint = new Paint();
            paint.setColor(tint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            canvas.drawRect(0, 0, width, height, paint);
            return Bitmap.createScaledBitmap(copyBitmap, Misc.givesize(size), Misc.givesize(size), false);
        }
        return Bitmap.createScaledBitmap(image, Misc.givesize(size), Misc.givesize(size), false);
    }




    /**
     * Loads a resource drawable, which must be a BitmapDrawable for the cast to succeed, and draws
     * it stretched into a square of givesize(newsize). It then recolors its opaque pixels with
     * tint through SRC_ATOP, where a fully transparent tint such as 0 leaves the colors unchanged.
     * Context and resources come from Popup.activity rather than Misc.activity.
     */
    public static Drawable resize(int imageResource, int newsize, int tint)
    {
        Drawable image = ContextCompat.getDrawable(Popup.activity, imageResource);
        Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
        Bitmap newbm = Bitmap.createBitmap(Misc.givesize(newsize), Misc.givesize(newsize), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(newbm);
        canvas.drawBitmap(bitmap, new Rect(0, 0, (bitmap.getWidth() - 1), (bitmap.getHeight() - 1)), new Rect(0, 0, (Misc.givesize(newsize) - 1), (Misc.givesize(newsize) - 1)), null);
        Paint paint = new Paint();
        paint.setColor(tint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawRect(0, 0, newbm.getWidth(), newbm.getHeight(), paint);
        return new BitmapDrawable(Popup.activity.getResources(), newbm);
    }

    /**
     * Composes a button from the btn_.png asset, scaled to a square of givesize(size), with the
     * resource icon recolored white over its opaque pixels and drawn at 80% of that side with a
     * 10% offset. Example: size 48 at density 2 gives a 96 px button with a 76 px icon drawn at
     * 9,9.
     */
    public static Drawable redresize(int resource, int size)
    {
        //l'icone à poser sur le bouton
        Drawable image = ContextCompat.getDrawable(Misc.activity, resource);
        Bitmap bm = ((BitmapDrawable) image).getBitmap();




        //l'image du bouton
        Bitmap btn = Misc.loadassetbitmap("btn_.png");
        int width = btn.getWidth();
        int height = btn.getHeight();
        // Redrawing into a new ARGB_4444 bitmap sets the button's pixel format before scaling,
        // matching the icon copy below.
        Bitmap copyBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(copyBitmap);
        canvas.drawBitmap(btn, 0, 0, null);
        btn = copyBitmap;
        btn = Bitmap.createScaledBitmap(btn, Misc.givesize(size), Misc.givesize(size), false);


        //On passe l'icone en blanc et on la pose au centre du bouton
        canvas = new Canvas(btn);
        width = bm.getWidth();
        height = bm.getHeight();
        copyBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas2 = new Canvas(copyBitmap);
        canvas2.drawBitmap(bm, 0, 0, null);
        Paint paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas2.drawRect(0, 0, bm.getWidth(), bm.getHeight(), paint);
        bm = Bitmap.createScaledBitmap(copyBitmap, Misc.givesize(size)*8/10, Misc.givesize(size)*8/10, false);
        paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        canvas.drawBitmap(bm, Misc.givesize(size)/10, Misc.givesize(size)/10, paint);

        return new BitmapDrawable(Popup.activity.getResources(), btn);
    }


    /**
     * Returns false without touching the view when the view has no size yet and owndim is not
     * positive; owndim only serves to bypass that check. Otherwise the view is cleared and given
     * the background color; a null document stops there and returns true, while bytes that do not
     * decode to a bitmap return false.
     */
    public static boolean ivphotobase64(String base64doc, ImageView photoImageView, int backgroundcolor, int owndim, int orientation)
    {
        int ow = photoImageView.getWidth();
        int oh = photoImageView.getHeight();
        if ((ow == 0 || oh == 0) && owndim <= 0) return false;
        photoImageView.setImageBitmap(null);
        photoImageView.setBackgroundColor(backgroundcolor);

        byte[] docdata = null;
        if (base64doc != null) docdata = Base64.decode(base64doc, Base64.DEFAULT);

        if (base64doc == null || docdata == null) return true;
        Bitmap thumbNailBMP = BitmapFactory.decodeByteArray(docdata, 0, docdata.length);
        if (thumbNailBMP == null) return false;

        photoImageView.setImageBitmap(thumbNailBMP);
        return true;
    }




    /**
     * Sauve des fichiers locaux dans une archive ZIP
     * @param files la liste des fichiers à inclure
     * @param rep le dossier où sera enregistré le fichier archive
     * @param filezip le nom du fichier archive
     */
    public static boolean zip(List<FileToZip> files, String rep, String filezip)
    {
        // Creates or truncates rep/filezip under the files directory and writes the list through
        // zipfile with an empty prefix. rep gets a trailing slash if it lacks one and is joined by
        // givedir, so it needs a leading slash. Any IOException returns false, including one from
        // close, the call that finishes the archive.
        File fz = null;
        ZipOutputStream out = null;
        try
        {
            rep = rep.endsWith("/")?rep:rep+"/";
            File fichierzip = Misc.givedir(rep);
            fichierzip.mkdirs();
            fichierzip = new File(fichierzip, filezip);
            fichierzip.createNewFile();
            fz = fichierzip;
            FileOutputStream dest = new FileOutputStream(fz);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            Misc.zipfile(out, files, "");
        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            try { if (out != null) out.close(); } catch (IOException e) { return false; }
        }
        return true;
    }

    /**
     * Buffer size of 8 KB, used both for the read array and for the BufferedInputStream in
     * zipfile.
     */
    private final static int ZIPBUFFER_SIZE = 8192;
    /**
     * A file is stored as prefix plus its newname, or its own name when newname is null; a folder
     * recurses with its children under prefix plus folder name and a slash. Null entries and files
     * that do not exist are skipped, and no folder entries are written, so empty folders add
     * nothing. For example, a folder photos holding a.jpg becomes the entry photos/a.jpg.
     */
    private static void zipfile(ZipOutputStream out, List<FileToZip> files, String lerep) throws IOException
    {
        for (int i = 0; i < files.size(); i++)
        {
            if (files.get(i) == null || !files.get(i).file.exists())
                continue;
            if (!files.get(i).file.isDirectory())
            {
                byte data[] = new byte[ZIPBUFFER_SIZE];
                FileInputStream fi = new FileInputStream(files.get(i).file.getPath());
                BufferedInputStream origin = new BufferedInputStream(fi, ZIPBUFFER_SIZE);
                String entryname = (files.get(i).newname == null)?(lerep+files.get(i).file.getName()):(lerep+files.get(i).newname);
                ZipEntry entry = new ZipEntry(entryname);
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, ZIPBUFFER_SIZE)) != -1)
                    out.write(data, 0, count);
                origin.close();
            }
            else
            {
                File[] subfiles = files.get(i).file.listFiles();
                if (subfiles.length == 0)
                    continue;
                List<FileToZip> thefiles = new ArrayList<FileToZip>();
                for (int j = 0; j < subfiles.length; j++)
                    thefiles.add(new FileToZip(subfiles[j], null));

                Misc.zipfile(out, thefiles, lerep+files.get(i).file.getName()+"/");
            }
        }
    }


    /**
     * Dezip des fichiers dans le zip (pris dans les assets s'il n'existe pas)
     * @param zipp le fichier archive à decompresser
     * @param rep le dossier de décompression
     * @param photorep sous-dossier où vont les images jpeg, null pour ne pas en avoir
     */
    public static boolean unzip(File zipp, String rep, String photorep)
    {
        InputStream fi;
        ZipInputStream zi = null;

        String lerep = "";
        byte[] buffer = new byte[1024];
        if (!zipp.exists())
        {
            String assetname = zipp.getName();
            try
            {
                fi = Misc.activity.getAssets().open(assetname);
            } catch (IOException e)
            {
                return false;
            }
        } else {
            try
            {
                fi = new FileInputStream(zipp);
            } catch (FileNotFoundException e)
            {
                return false;
            }
            lerep = zipp.getName().toLowerCase();
            lerep = lerep.endsWith(".zip")?(lerep.substring(0, lerep.length()-4)+"/"):lerep;    //préfixe du dossier racine de l'archive, retiré des noms
        }
        zi = new ZipInputStream(new BufferedInputStream(fi));
        try
        {
            ZipEntry ze;
            while ((ze = zi.getNextEntry()) != null)
            {
                // Each entry is buffered whole in memory before it is written out.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int len = 0;
                while ((len = zi.read(buffer)) != -1)
                    baos.write(buffer, 0, len);
                String filename = ze.getName();
                // Entries under __MACOSX, entries with an empty name and entries with no bytes are
                // skipped, so folder entries never create anything.
                if (!(filename.startsWith("__MACOSX") || filename.isEmpty()))
                {
                    byte[] data = baos.toByteArray();
                    if (data.length > 0)
                    {
                        filename = (!lerep.isEmpty() && filename.startsWith(lerep))?filename.substring(lerep.length()):filename;
                        // With photorep set, names ending in .jpg or .jpeg (all lower or all upper
                        // case) go to rep + photorep and other files go to rep. Without it,
                        // logo.png and background.jpg at the archive root are skipped, ignoring
                        // case, and the rest go to rep.
                        if (photorep != null)
                        {
                            if (filename.endsWith(".jpg") || filename.endsWith(".JPG") || filename.endsWith(".jpeg") || filename.endsWith(".JPEG"))
                            {
                                // isinfilesdir rejects targets whose canonical path leaves the
                                // files directory, such as names containing ../, so those entries
                                // are dropped silently.
                                if (Misc.isinfilesdir(rep + photorep + filename))
                                    Misc.ecrirefichierbinaire(rep+photorep+filename, data);
                            }
                            else if (Misc.isinfilesdir(rep + filename))
                                Misc.ecrirefichierbinaire(rep + filename, data);
                        }
                        else
                        {
                            if (filename.equalsIgnoreCase("logo.png") || filename.equalsIgnoreCase("background.jpg")) continue;
                            if (Misc.isinfilesdir(rep + filename))
                                Misc.ecrirefichierbinaire(rep + filename, data);
                        }
                    }
                }
            }
        }
        catch (IOException e) { return false; }
        finally
        {
            // Closing also closes the underlying file or asset stream; a failure there makes the
            // result false even after every entry was written.
            try { zi.close(); } catch (IOException e) { return false; }
        }
        return true;
    }



    /**
     * Resolves the name against the files directory and compares canonical paths, so .. segments
     * and symbolic links are resolved first. Appending the separator stops a sibling folder whose
     * name only begins with the same text from matching, and the base directory itself does not
     * count as inside.
     */
    private static boolean isinfilesdir(String nom)
    {
        try
        {
            File base = Misc.activity.getExternalFilesDir("");
            String basepath = base.getCanonicalPath();
            String target = new File(base, nom).getCanonicalPath();
            return target.startsWith(basepath + File.separator);
        } catch (IOException e)
        {
            return false;
        }
    }

    /**
     * True when an entry name starts with tiles/, stopping at the first match; each entry scanned
     * is read to its end before its name is tested. A file that does not exist gives false, and a
     * read error ends the scan with the result found so far.
     */
    public static boolean tileinzip(File zipp)
    {
        byte[] buffer = new byte[1024];
        FileInputStream fi;
        boolean trouve = false;
        if (!zipp.exists())
            return false;
        else
        {
            try {
                fi = new FileInputStream(zipp);
            } catch (FileNotFoundException e)
            {
                fi = null;
            }
        }
        ZipInputStream zi = new ZipInputStream(new BufferedInputStream(fi));
        try
        {
            ZipEntry ze;
            while ((ze = zi.getNextEntry()) != null)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int len = 0;
                while ((len = zi.read(buffer)) != -1)
                    baos.write(buffer, 0, len);
                String filename = ze.getName();
                if (filename.startsWith("tiles/"))
                {
                    trouve = true;
                    break;
                }
            }
        } catch (IOException e) { } finally
        {
            try { zi.close(); } catch (IOException e) {}
        }
        return trouve;
    }



    /**
     * Returns the full name of the first entry, in archive order, whose name ends with suffix. It
     * returns null when none matches, when the file does not exist, or when reading fails before a
     * match; an empty suffix matches the first entry.
     */
    public static String findinzip(File zipp, String suffix)
    {
        byte[] buffer = new byte[1024];
        FileInputStream fi;
        String fileinzip = null;
        if (!zipp.exists())
            return null;
        else
        {
            try {
                fi = new FileInputStream(zipp);
            } catch (FileNotFoundException e)
            {
                fi = null;
            }
        }
        ZipInputStream zi = new ZipInputStream(new BufferedInputStream(fi));
        try
        {
            ZipEntry ze;
            while ((ze = zi.getNextEntry()) != null)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int len = 0;
                while ((len = zi.read(buffer)) != -1)
                    baos.write(buffer, 0, len);
                String filename = ze.getName();
                if (filename.endsWith(suffix))
                {
                    fileinzip = filename;
                    break;
                }
            }
        } catch (IOException e) { } finally
        {
            try { zi.close(); } catch (IOException e) {}
        }
        return fileinzip;
    }


    /**
     * Looks for an entry whose whole name, folder part included, equals nametosearch exactly
     * (case-sensitive) and writes its bytes to destination under the files directory through
     * ecrirefichierbinaire. It stops at the first match; an empty entry writes nothing, and a name
     * that is not found leaves destination untouched.
     */
    public static void loadfromzip(File tilezipfile, String nametosearch, String destination)
    {
        byte[] buffer = new byte[1024];
        FileInputStream fi;
        try {
            fi = new FileInputStream(tilezipfile);
        } catch (FileNotFoundException e)
        {
            fi = null;
        }
        ZipInputStream zi = new ZipInputStream(new BufferedInputStream(fi));
        try
        {
            ZipEntry ze;
            while ((ze = zi.getNextEntry()) != null)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int len = 0;
                while ((len = zi.read(buffer)) != -1)
                    baos.write(buffer, 0, len);
                String filename = ze.getName();
                if (filename.compareTo(nametosearch) == 0)
                {
                    byte[] data = baos.toByteArray();
                    if (data.length <= 0) break;
                    Misc.ecrirefichierbinaire(destination, data);
                    break;
                }
            }
        } catch (IOException e) { } finally
        {
            try { zi.close(); } catch (IOException e) {}
        }
    }



    /**
     * Returns the bare names of the entries in archive order, with any folder part cut off, so
     * a/b/c.txt gives c.txt. Folder entries, whose names end in a slash, and __MACOSX entries are
     * dropped, and the same name found in two folders appears twice.
     */
    public static List<String> listinzip(File zipp)
    {
        List<String> filesinzip = new ArrayList<>();
        byte[] buffer = new byte[1024];
        FileInputStream fi;
        try {
            fi = new FileInputStream(zipp);
        } catch (FileNotFoundException e)
        {
            fi = null;
        }
        ZipInputStream zi = new ZipInputStream(new BufferedInputStream(fi));
        try
        {
            ZipEntry ze;
            while ((ze = zi.getNextEntry()) != null)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int len = 0;
                while ((len = zi.read(buffer)) != -1)
                    baos.write(buffer, 0, len);
                String filename = ze.getName();
                if (filename.startsWith("__MACOSX")) continue;
                if (filename.lastIndexOf("/") >= 0)
                    filename = filename.substring(filename.lastIndexOf("/") + 1);
                if (filename.isEmpty()) continue;
                filesinzip.add(filename);
            }
        } catch (IOException e) { } finally
        {
            try { zi.close(); } catch (IOException e) {}
        }
        return filesinzip;
    }





    //Transforme un texte en objet json , pour analyse
    public static JSONObject openjson(String text)
    {
        // Parses only the first JSON value of the text; an array, JSON null, malformed text or
        // empty input all give null.
        JSONObject oobj = null;
        Object json;
        try
        {
            json = new JSONTokener(text).nextValue();
            if (json == null)
                return null;
            if (!(json instanceof JSONObject))
                return null;
            oobj = (JSONObject)json;
        }
        catch (JSONException e)
        {
            return null;
        }
        return oobj;
    }


    //Transforme un texte en tableau d'objetss json
    public static JSONArray openjsontab(String text)
    {
        // Same rules as openjson, except that only a top-level array is accepted.
        JSONArray oobj = null;
        Object json;
        try
        {
            json = new JSONTokener(text).nextValue();
            if (json == null)
                return null;
            if (!(json instanceof JSONArray))
                return null;
            oobj = (JSONArray)json;
        }
        catch (JSONException e)
        {
            return null;
        }
        return oobj;
    }

    //Transforme le fichier texte voulu en objet json , pour analyse
    public static JSONObject lirejson(String fichierjson)
    {
        // The name is resolved by givefile in the primary files directory; a directory or a file
        // that does not exist makes lirefichierexterne return null, which is passed on.
        File fi = Misc.givefile(fichierjson);
        String json = Misc.lirefichierexterne(fi);
        if (json == null) return null;
        return Misc.openjson(json);
    }

    public static JSONArray lirejsontab(String fichierjson)
    {
        // Array counterpart of lirejson, with the same null results.
        File fi = Misc.givefile(fichierjson);
        String json = Misc.lirefichierexterne(fi);
        if (json == null) return null;
        return Misc.openjsontab(json);
    }



    /**
     * Accepts an optional leading minus followed only by ASCII digits, with no plus sign, spaces
     * or range check, so a digit string too large for an int still returns true while strtoint
     * would give 0. For example, -12 is true, and - and 1.5 are false.
     */
    public static boolean isinteger(String entier)
    {
        if (entier == null) return false;
        if (entier.isEmpty()) return false;
        int i = 0;
        if (entier.charAt(i) == '-')
        {
            if (entier.length() == 1) return false;
            i++;
        }
        for ( ; i < entier.length(); i++) {
            char c = entier.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }


    /**
     * Formats a millisecond timestamp in the default time zone. Type 1 gives day/month/year, 2 a
     * date and time followed by a literal Z with no conversion to UTC, 3 only the time, and 0 the
     * locale's medium date; any other type gives an empty string.
     */
    public static String timestampdate(long timestamp, int type)
    {
        String sampledate = "";
        switch(type)
        {
            case 1:
                sampledate += new SimpleDateFormat("dd/MM/yyyy").format(new Date(timestamp));
                break;
            case 2:
                sampledate += new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date(timestamp));
                break;
            case 3:
                sampledate += new SimpleDateFormat("HH:mm:ss").format(new Date(timestamp));
                break;
            case 0:
                sampledate += DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(timestamp));
                break;
        }
        return sampledate;
    }

    /**
     * Returns seconds, not milliseconds, parsed in the default time zone, so the result must be
     * multiplied by 1000 before timestampdate. The type numbers differ from timestampdate: here 2
     * is date only, and 0, 3 and any other type use the full date-time pattern. 0000-00-00 with
     * type 2 gives 0 before parsing; unparseable text is logged through debug, which restarts the
     * debug file, and also gives 0.
     */
    public static long datetimestamp(String stringdate, int type){
        SimpleDateFormat dateFormat;
        switch(type)
        {
            case 1:
                dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                break;
            case 2:
                dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                if (stringdate.contentEquals("0000-00-00")) return 0;
                break;
            case 0:
            default:
                dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                break;
        }

        Date date = null;
        try {
            date = dateFormat.parse(stringdate);

        } catch (ParseException e) {
            Misc.debug("date : "+e.getMessage(), false);
        }
        if (date == null) return 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.getTimeInMillis()/1000;
    }

    /**
     * A null date gives null. Type 2 is date only, 3 a stamp with dashes in place of colons
     * (year-month-day--HH-mm-ss), and 0 or any other type the full pattern with a literal Z.
     */
    public static String datetostr(Date date, int type)
    {
        if (date == null) return null;
        SimpleDateFormat dateFormat;
        switch(type)
        {
            case 1:
                dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                break;
            case 2:
                dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                break;
            case 3:
                dateFormat = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss");
                break;
            case 0:
            default:
                dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                break;
        }

        return dateFormat.format(date);
    }

    //TYPE 0 => yyyy-MM-dd'T'HH:mm:ss'Z'
    //TYPE 1 => dd/MM/yyyy
    //TYPE 2 => yyyy-MM-dd
    public static Date strtodate(String stringdate, int type){
        // Null input gives null. Types other than 1 and 2 fall back to the type 0 pattern; a parse
        // failure is logged through debug, restarting the debug file, and returns null, as does
        // 0000-00-00 with type 2.
        SimpleDateFormat dateFormat;
        if (stringdate == null) return null;
        switch(type)
        {
            case 1:
                dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                break;
            case 2:
                dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                if (stringdate.contentEquals("0000-00-00")) return null;
                break;
            case 0:
            default:
                dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                break;
        }
        Date date = null;
        try {
            date = dateFormat.parse(stringdate);

        } catch (ParseException e) {
            Misc.debug("date : "+e.getMessage(), false);
        }
        return date;
    }

    /**
     * Returns 0 for null, empty, non-numeric or out-of-range text, so a result of 0 cannot be told
     * apart from a failed parse.
     */
    public static int strtoint(String s)
    {
        int integer = 0;
        try
        {
            integer = Integer.parseInt(s);
        }
        catch (NumberFormatException e)
        {
        }
        return integer;
    }

    public static String removeaccents(String s)
    {
        // NFKD splits an accented letter into its base letter and a combining mark, and the regex
        // deletes the marks, so é becomes e; compatibility forms are folded too, so the ligature ﬁ
        // becomes fi.
        return Normalizer.normalize(s, Normalizer.Form.NFKD).replaceAll("[\\p{InCombiningDiacriticalMarks}]","");
    }

    public static void datepicker(TextView tx)
    {
        // The text view is handed to the fragment through setET, and the fragment is shown with
        // the activity's framework fragment manager.
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.setET(tx);
        newFragment.show(activity.getFragmentManager(), "datePicker");
    }


    /**
     * True when the wifi or the mobile network reports being connected; other transports such as
     * ethernet are not checked.
     */
    public static boolean testconnexion()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager == null) return false;
        NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) return true;
        NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (mobileNetwork != null && mobileNetwork.isConnected());
    }



    public static void setwifiaddress(String address)
    {
        Misc.wifiaddress = address;
    }

    /**
     * Returns null until setwifiaddress has stored a value.
     */
    public static String getwifiaddress()
    {
        return Misc.wifiaddress;
    }


    /**
     * Stops and releases any current sound first, so at most one plays at a time. The path names a
     * file under the files directory, or an asset when fromassets is set; openFd needs the asset
     * to be stored uncompressed in the package. A setup failure returns without playing.
     */
    public static void lanceson(String path, boolean fromassets)
    {
        Misc.stopson();
        if (path == null) return;
        if (!fromassets)
        {
            File file = Misc.givefile(path);
            if (!file.isFile()) return;
            Uri uri = Uri.fromFile(file);
            try
            {
                Misc.mplayer = new MediaPlayer();
                Misc.mplayer.setDataSource(Misc.activity.getBaseContext(), uri);
                Misc.mplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                Misc.mplayer.prepare();
            } catch (Exception ex)
            {
                return;
            }
        }
        else
        {
            try
            {
                AssetFileDescriptor descriptor = Misc.activity.getBaseContext().getAssets().openFd(path);
                Misc.mplayer = new MediaPlayer();
                Misc.mplayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
                Misc.mplayer.prepare();
            } catch (Exception ex)
            {
                return;
            }
        }
        // Reached only after prepare succeeded; playback runs asynchronously and the player stays
        // in mplayer until stopson.
        Misc.mplayer.start();
    }

    /**
     * The player is stopped and released, and the field is cleared so sonplaying reports false
     * afterwards.
     */
    public static void stopson()
    {
        if (Misc.mplayer == null) return;
        Misc.mplayer.stop();
        Misc.mplayer.release();
        Misc.mplayer = null;
    }

    public static boolean sonplaying()
    {
        if (Misc.mplayer == null) return false;
        return Misc.mplayer.isPlaying();
    }



    /**
     * Stops current speech, then speaks the text in French. The engine is created on first use and
     * initializes asynchronously, so that first text is spoken from onInit, and only if
     * initialization succeeds; later calls reuse the engine and speak at once. The same fixed
     * utterance id is used for every call.
     */
    public static void lanceTTS(String texte)
    {
        Misc.stopTTS();
        if (texte == null) return;
        if (Misc.tts == null)
        {
            Misc.tts = new TextToSpeech(Misc.activity, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        Misc.tts.setLanguage(Locale.FRANCE);
                        Misc.tts.speak(texte, TextToSpeech.QUEUE_ADD, null, "RSPRO");
                    }
                }
            });
        }
        else
            Misc.tts.speak(texte, TextToSpeech.QUEUE_ADD, null, "RSPRO");
    }

    public static void stopTTS()
    {
        // Interrupts and discards queued speech but keeps the engine for the next lanceTTS.
        if (Misc.tts != null)
            Misc.tts.stop();
    }

    public static boolean TTSplaying()
    {
        // False before the first lanceTTS has created an engine.
        if (Misc.tts == null) return false;
        return Misc.tts.isSpeaking();
    }


    /**
     * Picks a translation from a JSON array of objects with an "l" language code and a "v" value;
     * text that does not start with [ or does not parse as an array is returned unchanged. With
     * codelang null, the entry for Misc.language wins, else the first entry's value; an empty
     * codelang gives the first value; otherwise the matching code's value, or an empty string. For
     * example, [{"l":"fr","v":"Bonjour"},{"l":"en","v":"Hello"}] with en gives Hello.
     */
    public static String getlanguage(String multilang, String codelang)
    {
        if (!multilang.startsWith("["))
            return multilang;
        JSONArray joa = Misc.openjsontab(multilang);
        if (joa == null)
            return multilang;
        try
        {
            if (codelang == null)
                for (int i = 0; i < joa.length(); i++)
                {
                    JSONObject obj = joa.getJSONObject(i);
                    if (obj.getString("l").equalsIgnoreCase(Misc.language))
                        return obj.getString("v");
                }
            for (int i = 0; i < joa.length(); i++)
            {
                JSONObject obj = joa.getJSONObject(i);
                if (codelang == null || codelang.isEmpty()) return obj.getString("v");
                if (obj.getString("l").equalsIgnoreCase(codelang))
                    return obj.getString("v");
            }
            return "";
        }
        catch (JSONException e)
        {
        }
        return multilang;
    }

    /**
     * Chooses among the offered codes, ignoring case. A single code is used as is; otherwise the
     * current language is kept if offered, then the device language cut to two letters, then en,
     * then the first code. For example, fr and de offered on an English device set to it give fr.
     */
    public static void setlanguage(String[] codelangues)
    {
        if (codelangues.length == 1)
        {
            Misc.language = codelangues[0];
            return;
        }

        for (int i = 0; i < codelangues.length; i++)
        {
            if (Misc.language.equalsIgnoreCase(codelangues[i]))
                return;
        }
        Misc.language = java.util.Locale.getDefault().getLanguage();
        if (Misc.language.length() > 2)
            Misc.language = Misc.language.substring(0, 2);
        for (int i = 0; i < codelangues.length; i++)
        {
            if (Misc.language.equalsIgnoreCase(codelangues[i]))
                return;
        }
        for (int i = 0; i < codelangues.length; i++)
        {
            if (codelangues[i].equalsIgnoreCase("en"))
            {
                Misc.language = "en";
                return;
            }
        }
        Misc.language = codelangues[0];
    }





    /**
     * Downloads the store page of this package into #tempver.txt through HTTPManager.newcommand.
     * The callback scrapes the text after the first "Current Version" label, skipping the tags
     * that start right after it and taking the text up to the next < as the published version. If
     * the installed versionName sorts lower as a string, an alert offers to update, and accepting
     * it opens the store and exits the app.
     */
    public static void testnewversiononplaystore(HTTPManager httpmgr, String name)
    {
        HTTPManager.newcommand(false, "https://play.google.com/store/apps/details?id=" + Misc.activity.getPackageName(), "#tempver.txt",
                "GET", null, false, 0,
                new ParamRunnable(null)
                {
                    @Override
                    public void run()
                    {
                        if (param != null)
                            ((HTTPCommand)param).set_free();
                        File file = Misc.givefile("#tempver.txt");
                        if (file.exists())
                        {
                            String result = Misc.lirefichierexterne(file);
                            int startIndex = result.indexOf("Current Version");
                            if (startIndex >= 0)
                            {
                                // 15 is the length of "Current Version", so the index now points
                                // just past the label.
                                startIndex += 15;
                                //on saute les balises qui précèdent le numéro de version
                                if (startIndex < result.length())
                                    while (result.charAt(startIndex) == '<')
                                    {
                                        //on va jusqu'au prochain >
                                        while (startIndex < result.length() && result.charAt(startIndex) != '>')
                                            startIndex += 1;
                                        if (startIndex >= result.length()) break;
                                        startIndex += 1;
                                        if (startIndex >= result.length()) break;
                                    }
                                // After the loop, the index is on the first character that does
                                // not open a tag, or at the end of the text, in which case nothing
                                // is extracted.
                                if (startIndex < result.length())
                                {
                                    int endIndex = startIndex;
                                    while (endIndex < result.length() && result.charAt(endIndex) != '<')
                                        endIndex += 1;
                                    // A version with no < after it runs to the end of the text and
                                    // is ignored.
                                    if (endIndex < result.length())
                                    {
                                        String newName = result.substring(startIndex, endIndex);

                                        PackageManager manager = Misc.activity.getPackageManager();
                                        PackageInfo info;
                                        String version = "";
                                        try
                                        {
                                            info = manager.getPackageInfo(Misc.activity.getPackageName(), 0);
                                            version = info.versionName;
                                        } catch (PackageManager.NameNotFoundException e2)
                                        {

                                        }
                                        // Plain string order, compared character by character; an
                                        // empty installed version never triggers the alert, and
                                        // equal strings mean up to date.
                                        if (!version.isEmpty() && version.compareTo(newName) < 0)
                                            Alert.alerte("Attention!", "Une nouvelle version de " + name + " est disponible. Mettre à jour maintenant ?", 2, new ParamRunnable(null) {
                                                @Override
                                                public void run() {
                                                    // After the store opens, the activity is finished
                                                    // and the process ended with System.exit, so any
                                                    // state that was not saved is lost.
                                                    Misc.launchplaystore(null);
                                                    Misc.activity.finish();
                                                    System.exit(0);
                                                }
                                            }, null);
                                    }
                                }
                            }
                            // Deleted once the downloaded file exists, whether or not a version
                            // was found in it.
                            Misc.givefile("#tempver.txt").delete();
                        }
                    }
                });
    }

    public static void launchplaystore(String browser)
    {
        String packagename = Misc.activity.getPackageName();
        String url = (browser == null)?packagename:browser;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( "market://details?id="+url));

        PackageManager pm = Misc.activity.getPackageManager();
        boolean processed = false;
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0))
        {
            if (!info.activityInfo.applicationInfo.packageName.equals("com.android.vending"))
                continue;
            ActivityInfo activityInfo = info.activityInfo;
            ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setComponent(componentName);
            Misc.activity.startActivity(intent);
            processed = true;
            break;
        }

        if(!processed)
        {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id="+url));
            Misc.activity.startActivity(webIntent);
        }
    }


    /**
     * Records AMR-NB audio in a 3GP container to the files dir. A recorder that fails to prepare
     * is released and nothing is recorded.
     */
    public static void recordfile(String nom)
    {
        // The calls follow MediaRecorder's required order: the source before the format, and the
        // format before the output file and the encoder, all before prepare. A new recorder
        // replaces mRecorder, so endrecord should end the previous recording before another one
        // starts.
        Misc.mRecorder = new MediaRecorder();
        Misc.mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        Misc.mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        Misc.mRecorder.setOutputFile(Misc.givepath(nom));
        Misc.mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try
        {
            Misc.mRecorder.prepare();
        } catch (IOException e)
        {
            Log.e("CCLX", "prepare() failed");
            Misc.mRecorder.release();
            Misc.mRecorder = null;
            return;
        }
        Misc.mRecorder.start();
    }

    public static void endrecord()
    {
        // stop finishes the file at the path given to recordfile; the field is then cleared, so a
        // second call does nothing.
        if (Misc.mRecorder == null) return;
        Misc.mRecorder.stop();
        Misc.mRecorder = null;
    }

    /**
     * Like readpedo and stoppedo, does nothing while Misc.pedometer is null, so callers need not
     * check whether one was assigned.
     */
    public static void startpedo()
    {
        if (Misc.pedometer == null) return;
        Misc.pedometer.start();
    }

    public static long readpedo()
    {
        // A result of 0 can mean that no pedometer is assigned or that read returned 0.
        if (Misc.pedometer == null) return 0;
        return Misc.pedometer.read();
    }

    public static void stoppedo()
    {
        if (Misc.pedometer == null) return;
        Misc.pedometer.stop();
    }
}
