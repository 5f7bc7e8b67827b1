/*
 * Keeps the file name of one media item. It reads and writes that name as JSON under the "Name"
 * key. It adds the matching file to a zip list unless a same-named entry is already there. It also
 * runs a popup in which the user edits or picks the name; the name is only stored after
 * Game.gpx.GPXfindfile resolves it.
 */
package com.brirolio.gamelib;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.brirolio.misclib.Alert;
import com.brirolio.misclib.ChooseFile;
import com.brirolio.misclib.FileToZip;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.Popup;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Media {
	private Popup popup;
	private String name; // nom complet ordinaire

	private void init() {
		name = "";
	}

	public Media() {
		init();
	}

	// lecture depuis un json
	public Media(JSONObject json) {
		init();
		if (json == null)
			return;
		try {
			// If the key is missing, the exception is swallowed and name stays the empty string
			// set by init.
			name = json.getString("Name");
		} catch (JSONException e) {
		}
	}

	// creation json
	public JSONObject createjson() {
		JSONObject json = new JSONObject();
		try {
			json.put("Name", name);
		} catch (JSONException e) {
		}
		return json;
	}

	public String getname() {
		return name;
	}

	public void setname(String s) {
		name = s;
	}

	@Override
	public String toString() {
		return name;
	}

	public void extern_files(List<FileToZip> ltozip) {
		// The comparison ignores case, so "Intro.MP3" already in the list blocks adding
		// "intro.mp3" again.
		for (int i = 0; i < ltozip.size(); i++)
			if (ltozip.get(i).file.getName().compareToIgnoreCase(name) == 0)
				return;
		// Nothing is added when the lookup returns null.
		File file = Game.gpx.GPXfindfile(name);
		if (file != null)
			ltozip.add(new FileToZip(file, null));
	}

	public void media_manage(Game game, ParamRunnable fok) {
		popup = new Popup();
		// Each call replaces the popup field, and the listeners below read the popup through that
		// field.
		popup.init(Popup.OTHER, null, false, R.layout.media_popup, 0, 0);
		((EditText) popup.v.findViewById(R.id.editmedia)).setText(name);

		ImageView iv = (ImageView) popup.v.findViewById(R.id.displien);
		iv.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				ChooseFile.init(".#", "*/*", "Choisir un media",
						"Choisir un fichier");

				// The chosen file only fills the edit box; name changes only when OK passes the
				// check.
				ChooseFile.run(new Runnable() {
					public void run() {
						((EditText) popup.v.findViewById(R.id.editmedia)) // copie
								.setText(ChooseFile.getresult());
					}
				}, null, null); // execution simple du choix d'un fichier

			}
		});

		Button button = (Button) popup.v.findViewById(R.id.cancel);
		button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				popup.close();
			}
		});

		button = (Button) popup.v.findViewById(R.id.ok);
		button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				String nom = ((EditText) popup.v.findViewById(R.id.editmedia))
						.getText().toString();
				// On an empty or unresolved name the popup stays open and name keeps its old
				// value.
				if (Game.gpx.GPXfindfile(nom) == null || nom.isEmpty()) {
					Alert.alertesimple("Attention", "Fichier inexistant.");
					return;
				}
				// name is set before the popup closes and before fok runs, so the callback sees
				// the new value.
				name = nom;
				popup.close();
				if (fok != null)
					fok.run();
			}
		});

		popup.execute();
	}

}
