/*
 * Lets the user pick a file of the configured extension, either from a Popup of local files or
 * through the system ACTION_GET_CONTENT chooser. Call the constructor and init before run or
 * select, since every step reads their static state. Local files are listed from the app's
 * external files folder, plus its images subfolder for image types. Chooser results come back
 * through fileresultthread, which processes them on a worker thread, may ask before overwriting,
 * and finishes in endresult. The chosen name ends up in resultname, read through getresult, and
 * the ending callback runs after a choice completes.
 */
package com.brirolio.misclib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import java.io.File;

public class ChooseFile {
	private static Popup popup;
	private static Fichier[] fichier;
	protected static Activity activity;
	private static Runnable ending;
	private static String extension, intenttype,titre1, titre2;
	private static String resultname;
	private static boolean isimage;
	private static Result result;

	public ChooseFile(Activity activity) {
		ChooseFile.activity = activity;
	}

	/**
	 * isimage decides where files live and are checked: ".png" sets it, ".gpx" does not, and any
	 * extension starting with ".#" does.
	 */
	public static void init(String extension,String intenttype, String titre1, String titre2) {
		ChooseFile.extension =extension;
		ChooseFile.intenttype =intenttype;
		ChooseFile.titre1 = titre1;
		ChooseFile.titre2 = titre2;
		isimage = false;
		if (extension.contains(".jpg") || extension.contains(".png") || extension.startsWith(".#"))
			isimage = true;
	}

	public static void close() {
		popup.close();
	}

	/**
	 * Entry 0 is a fixed "Autres..." item that opens the system chooser; listfichiers appends the
	 * matching local files after it.
	 */
	public static void run(Runnable ending, final ParamRunnable run, final ParamRunnable longrun) {
		ChooseFile.ending = ending;
		fichier = new Fichier[1];
		fichier[0] = new Fichier();
		fichier[0].text="Autres...";
		fichier[0].text2="";
		fichier[0].coul=Color.LTGRAY;
		fichier[0].nameimg="btn_download.png";
		fichier = Fichier.listfichiers(new File(activity.getExternalFilesDir(""), ""), extension, fichier, true, run, longrun);
		if (isimage)
			fichier = Fichier.listfichiers(new File(activity.getExternalFilesDir("") + "/images", ""), extension, fichier, true, run, longrun);
		// A length of 1 means no local file matched, so the chooser opens without showing the
		// popup.
		if (fichier.length == 1) {
			intentcall(Result.ONRESULT_CF);
		} else {
			popup = new Popup();
			popup.liste = fichier;
			// Image, mp3 and mp4 extensions get a grid; all others get a list.
			if (extension.contains(".jpg") || extension.contains(".png") || extension.startsWith(".#") || extension.startsWith(".mp3")
					|| extension.startsWith(".mp4")) {
				popup.init(Popup.GRID, new Runnable() {
					public void run() {
						// Picks which grid index opens the chooser: 0 normally, but 1 when the
						// extension is ".gpx".
						if(popup.itemchoisi==0 && !extension.equalsIgnoreCase(".gpx")
						|| popup.itemchoisi==1 && extension.equalsIgnoreCase(".gpx"))
							intentcall(Result.ONRESULT_CF);
						else {
							resultname = fichier[popup.itemchoisi].file.getName();
							// A file not marked prive is first copied into app storage: into
							// images for image types, otherwise through copyfileincurrent.
							if (!fichier[popup.itemchoisi].prive)
								if (isimage) {
									File file = new File(activity.getExternalFilesDir("") + "/images", fichier[popup.itemchoisi].file.getName());
									Misc.copyfile(fichier[popup.itemchoisi].file, file);
								} else
									Misc.copyfileincurrent(fichier[popup.itemchoisi].file);
							if (ending != null)
								ending.run();
						}
					}
				}, true, 0, 0, 0);
			} else {
				popup.init(Popup.LISTE, new Runnable() {
					public void run() {
						if (popup.itemchoisi == 0) {
							intentcall(Result.ONRESULT_CF);
						} else {
							resultname = fichier[popup.itemchoisi].file.getName();
							if (!fichier[popup.itemchoisi].prive)
								if (isimage) {
									File file = new File(activity.getExternalFilesDir("") + "/images", fichier[popup.itemchoisi].file.getName());
									Misc.copyfile(fichier[popup.itemchoisi].file, file);
								} else
									Misc.copyfileincurrent(fichier[popup.itemchoisi].file);
							if (ending != null)
								ending.run();
						}
					}
				}, true, 0, 0, 0);
			}
			popup.titre(titre1);
			popup.execute();
			// Sizes the popup after execute to 19/20 of the screen, e.g. a width of 1080 gives
			// 1026.
			popup.size(Misc.width * 19 / 20, Misc.height * 19 / 20);
		}
	}

	/**
	 * Drops the entry whose absolute path equals f's, shifting later entries down one. For
	 * example, removing index 2 of 5 keeps 0 and 1 and moves 3 and 4 to 2 and 3. With no match the
	 * array stays as it is, but the popup is still refreshed.
	 */
	public static void clean(File f) {
		if (fichier == null)
			return;
		int fsup;
		for (fsup = 0; fsup < fichier.length; fsup++) {
			if (fichier[fsup].file != null && fichier[fsup].file.getAbsolutePath().compareTo(f.getAbsolutePath()) == 0)
				break;
		}
		if (fsup < fichier.length) {
			Fichier[] newfichier = new Fichier[fichier.length - 1];
			for (int j = 0; j < fichier.length; j++) {
				if (j != fsup) {
					if (j < fsup)
						newfichier[j] = fichier[j];
					else
						newfichier[j - 1] = fichier[j];
				}
			}
			fichier = newfichier;
		}
		popup.clean(fichier);
	}

	/**
	 * Skips the local list and goes straight to the chooser under a separate request code.
	 */
	public static void select(Runnable ending) {
		ChooseFile.ending = ending;
		intentcall(Result.ONRESULT_CFSELECT);
	}

	/**
	 * The request code lets the result handling tell run from select; only ONRESULT_CF gets the
	 * overwrite prompt.
	 */
	private static void intentcall(int requestcode) {
		Intent intent = new Intent();
		intent.setType(intenttype);
		intent.setAction(Intent.ACTION_GET_CONTENT);
		activity.startActivityForResult(Intent.createChooser(intent, titre2), requestcode);
	}

	public static String getresult() {
		return resultname;
	}

	/**
	 * The progress dialog opens on the calling thread and result.traite runs on a new thread. All
	 * UI work is posted back through runOnUiThread. When traite returns false, only the progress
	 * dialog is closed and ending does not run.
	 */
	public static void fileresultthread(Result result, final int requestCode, final int resultCode, final Intent data) {
		ChooseFile.result = result;
		Misc.openprogressdialog("En cours...");
		new Thread(new Runnable() {
			public void run() {
				if (!result.traite(requestCode, resultCode, data)) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Misc.closeprogressdialog();
						}
					});
					return;
				} else {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Misc.closeprogressdialog();
							String fn;
							if (isimage)
								fn = "images/" + result.filename;
							else
								fn = result.filename;
							// On confirm the existing file is deleted before endresult. The cancel
							// callback is null, so declining runs nothing, ending included.
							if (requestCode == Result.ONRESULT_CF && Misc.existfile(fn))
								Alert.alerte("Attention", "Le fichier existe déjà. Voulez-vous le remplacer ?", 2, new ParamRunnable(null) {
									public void run() {
										if (isimage)
											Misc.deletefile("images/" + result.filename);
										else
											Misc.deletefile(result.filename);
										endresult();
									}
								}, null);
							else
								endresult();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Creates the images folder when needed and lets result rename the file. If the final name
	 * lacks the configured extension, the file is deleted and getresult then returns an empty
	 * string; ending runs in both cases.
	 */
	private static void endresult() {
		if (isimage)
			(Misc.givedir("/images")).mkdirs();
		result.rename(isimage);
		resultname = result.filename;
		if (!Fichier.hasextension(resultname, extension)) {
			if (isimage)
				Misc.givefile("images/" + resultname).delete();
			else
				Misc.givefile(resultname).delete();
			resultname = "";
		}
		if (ending != null)
			ending.run();
	}
}
