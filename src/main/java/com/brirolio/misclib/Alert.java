/*
 * Builds and shows modal AlertDialogs on the activity saved by the constructor. They have one to
 * three buttons and an optional single-line text field. alertesimple and alerte both call
 * alertesaisie, which does all the building. Labels set by initboutons apply only to the next
 * dialog, because alertesaisie clears them once used. The constructor must run first, since every
 * dialog and system service lookup goes through the static activity.
 */
package com.brirolio.misclib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Alert {
	protected static Activity activity;
	/**
	 * Holds the most recently created dialog so the text field's Done handler can cancel it.
	 */
	private static AlertDialog dialog;
	/**
	 * Labels for the positive, negative and neutral buttons; null selects each button's default
	 * label.
	 */
	private static String txtbouton1, txtbouton2, txtbouton3;

	public Alert(Activity activity) {
		Alert.activity = activity;
	}

	public static void alertesimple(String titre, String message) {
		alertesaisie(titre, message, 1, null, null, null, null, null);
	}

	/**
	 * With nbboutons 2 or more, f2 runs on the negative button; f1 runs on the positive button.
	 */
	public static void alerte(String titre, String message, int nbboutons, ParamRunnable f1, ParamRunnable f2) {
		alertesaisie(titre, message, nbboutons, null, null, f1, f2, null);
	}

	public static void initboutons(String txtbouton1, String txtbouton2, String txtbouton3) {
		Alert.txtbouton1 = txtbouton1;
		Alert.txtbouton2 = txtbouton2;
		Alert.txtbouton3 = txtbouton3;
	}

	/**
	 * A non-null saisie turns on the text field, prefilled with that text, and hands the typed
	 * text to fok through setparam before run. nbboutons 1 shows only the positive button, 2 adds
	 * the negative button and 3 adds the neutral one. titre must not be null; an empty titre gets
	 * a fixed title.
	 */
	public static void alertesaisie(String titre, String message, int nbboutons, String saisie, String hint, final ParamRunnable fok,
			final ParamRunnable fcancel, final ParamRunnable fautre) {
		final EditText input = new EditText(activity);
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		if (titre.isEmpty())
			alert.setTitle("Brilabex");
		else
			alert.setTitle(titre);
		if (saisie != null) {
			alert.setMessage(message);
			input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			if (hint != null)
				input.setHint(hint);
			input.setSingleLine(true);
			input.setMaxLines(1);
			input.setText(saisie);
			input.setTextColor(Color.DKGRAY);
			// Puts the cursor after the prefilled text, e.g. position 3 for "abc".
			input.setSelection(saisie.length());
			// Keeps the keyboard out of fullscreen/extract mode and makes its enter key a Done
			// action.
			input.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
			alert.setView(input);
			input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean traite = false;
					// Done acts like the positive button: it hides the keyboard, closes the dialog
					// and passes the text to fok; returning true marks the action as consumed.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
						dialog.cancel();
						traite = true;
						if (fok != null) {
							fok.setparam(input.getText().toString());
							fok.run();
						}
					}
					return traite;
				}
			});
		}
		else
			alert.setMessage("\n" + message);
		// Back and outside touches do not close it; only a button or Done does.
		alert.setCancelable(false);
		alert.setPositiveButton(txtbouton1 == null ? activity.getResources().getString(R.string.txt_gene1) : txtbouton1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Without a text field fok runs without setparam being called.
						dialog.cancel();
						if (fok != null) {
							if (saisie != null)
								fok.setparam(input.getText().toString());
							fok.run();
						}
					}
				});
		if (nbboutons >= 2) {
			alert.setNegativeButton(txtbouton2 == null ? activity.getResources().getString(R.string.txt_gene0) : txtbouton2,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// input always exists, so the keyboard is hidden even when no field
							// was shown.
							InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
							dialog.cancel();
							if (fcancel != null) {
								fcancel.run();
							}
						}
					});
		}
		if (nbboutons >= 3) {
			alert.setNeutralButton(txtbouton3 == null ? "GO!" : txtbouton3, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
					dialog.cancel();
					if (fautre != null) {
						fautre.run();
					}
				}
			});
		}
		// Cleared here so labels from initboutons affect this one dialog only.
		txtbouton1 = null;
		txtbouton2 = null;
		txtbouton3 = null;
		dialog = alert.create();
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bgalert);
		dialog.show();
		// Forces the keyboard open only after show(), and only when there is a text field.
		if (saisie != null)
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
}
