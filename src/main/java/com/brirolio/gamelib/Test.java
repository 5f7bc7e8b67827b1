/*
 * Test holds one condition line of a game sequence. It combines a TestBase comparison, an optional
 * chained Test joined by OR or AND, a target branch name, and parameter values for procedure
 * calls. It is loaded from and saved to JSON, and rendered as a short label. It is edited through
 * a popup: initbuttons fills the widgets and checkbuttons reads them back into tb, returning the
 * branch string. At play time run() evaluates the chain and either jumps through Game.gobranch or
 * continues with goon. In branch strings a leading "$" marks a loop call, while "#" either starts
 * a special name or separates a suffix after the sequence name.
 */
package com.brirolio.gamelib;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.brirolio.misclib.Alert;
import com.brirolio.misclib.Liste;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.Popup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Test {
	/**
	 * Logical link to next: 0 for none, LOGI_OU or LOGI_ET; createjson writes it only when next
	 * exists, and any other value makes eval ignore next's result.
	 */
	private int						opelogique;			//			'None' / 'ou' / 'et'
	/**
	 * Following test in the chain; eval, var_rename and test_rename all walk it recursively.
	 */
	private Test					next;
	public TestBase					tb;					// le test unitaire
	public String           		branch;				// le nom de la séquence à appeler si true
	/**
	 * Parameter values index-aligned with the called procedure's initvarseqs; addivs rebuilds it
	 * on that schema and run stops at the schema's length.
	 */
	public InitVarSeq[]				initvartest;		// init des variables de la séquence appelée

	/**
	 * Shared by every Test instance: initbuttons replaces xtext and checkbuttons reads it, so
	 * checkbuttons must follow an initbuttons call on the same popup.
	 */
	private static XEditText			xtext;
	private static GameListe 				glivs;

	static final int LOGI_OU = 1;
	static final int LOGI_ET = 2;

	private void init() {
		branch = null;
		tb = null;
		opelogique = 0;
		next = null;
		initvartest = null;
	}

	public Test() {
		init();
	}

	/**
	 * Replaces the whole comparison; the branch and the chained test are left as they are.
	 */
	public void init_test(String varname, int ope, String valuestr, boolean opevalue) {
		tb = new TestBase(varname, ope, valuestr, opevalue);
	}

	/**
	 * Strips a leading "$" and everything from "#" on, e.g. "$Fight#2" gives "Fight"; a "#" at
	 * position 0 of the original, as in "#BranchSequence", is kept.
	 */
	public Sequence giveseq(Game game, String branchname) {
		String b = branchname.startsWith("$") ? branchname.substring(1) : branchname;
		if (branchname.indexOf("#") > 0) b = b.substring(0,b.indexOf("#"));
		return game.findsequence(b);
	}

	/**
	 * A missing "Tb" throws and the exception is swallowed, leaving the defaults from init (tb
	 * null); any later failure likewise stops reading the remaining keys.
	 */
	public Test (JSONObject jobj) {
		init();
		if (jobj == null) return;
		try {
			tb = new TestBase(jobj.getJSONObject("Tb"));
			if (jobj.has("Branchement")) branch = jobj.getString("Branchement");
			if (jobj.has("Opelogique")) {
				opelogique = jobj.getInt ("Opelogique");
				// "Next" is read only when "Opelogique" is present, mirroring createjson, which
				// writes both together.
				next = new Test(jobj.getJSONObject("Next"));
			}
			if (jobj.has("Initvartest")) {
				JSONArray jiniv = jobj.getJSONArray ("Initvartest");
				initvartest = new InitVarSeq[jiniv.length()];
				for (int i = 0; i < initvartest.length; i++) {
					initvartest[i] = new InitVarSeq(jiniv.getJSONObject(i));
				}
			}
		} catch (JSONException e) {
		}
	}

	public JSONObject createjson() {
		JSONObject job;
		// A test without a comparison is not serialised; callers get null.
		if (tb == null) return null;
		job = new JSONObject ();
		try {
			job.put("Tb", tb.createjson());
			if (branch != null) job.put("Branchement", branch);
			if (next != null) {
				job.put("Opelogique", opelogique);
				job.put("Next", next.createjson());
			}
			if (initvartest != null) {
				JSONArray joiniv = new JSONArray();
				for (int i = 0; i < initvartest.length; i++)
					joiniv.put(i,initvartest[i].createjsonval());
				job.put("Initvartest", joiniv);
			}
		} catch (JSONException e) {
		}
		return job;
	}

	public String toString () {
		// The loop check must come first because isgotocall is also true for "$" branches:
		// "$Intro" shows ">>>Intro", while a plain "Intro" shows ">>Intro".
		if (isloopcall()) return ">>>" + branch.substring(1);
		if (isgotocall()) return ">>" + branch;
		// Reached for conditional tests, e.g. variable score, operator index into
		// Game.opecomparaison and value 5 give "score <op> \"5\" -> Win" when opevalue marks a
		// literal; an empty variable name leaves only the value part.
		String s = tb != null ? ("" + (tb.getvarname().isEmpty() ? "" : ("" + tb.getvarname() + " " + Game.opecomparaison[tb.getope()]))) : "";
		if (tb != null) {if (tb.getopevalue()) s += (" \"" + tb.getvaluestr() + "\""); else s += ("" + " " + tb.getvaluestr());}
		if (branch != null) s += (" -> " + branch);
		return s;
	}

	/**
	 * Lists the parameter assignments, one per line as name,'=value', only when branch names a
	 * procedure that has values set; otherwise returns an empty string.
	 */
	public String toStringannexe(Game game) {
		String s = "";
		Sequence seq;

		seq = game.findsequence(branch);
		if (seq == null)
			return ("");
		if (seq.isprocedure()) {
			if (this.initvartest != null) {
				for (int i = 0;i<this.initvartest.length; i++){
					if (i>0) s += "\n";
					s+=this.initvartest[i].namevar+",'="+this.initvartest[i].value+"'";
				}
			}
		}
		return s;
	}

	/**
	 * Returns the first parameter value with an existing thumbnail in the preference files
	 * directory, or null when none qualifies or branch is not a procedure.
	 */
	public String hasthumb(Game game) {
		Sequence seq;
		seq = game.findsequence(branch);
		if (seq == null)
			return (null);
		if (seq.isprocedure()) {
			if (this.initvartest != null) {
				for (int i = 0;i<this.initvartest.length; i++){
					// Picture and media parameters are the ones whose value is checked for a
					// thumbnail; indices past the sequence's own list are skipped.
					if ((i < seq.initvarseqs.length) && ((seq.initvarseqs[i].typevar & (InitVarSeq.IVS_PICTURE | InitVarSeq.IVS_MEDIA)) != 0)) {
						if (Misc.existthumb(initvartest[i].value, Game.gpx.pref.filesdir))
							return(initvartest[i].value);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Expandable means a procedure call that carries parameter values.
	 */
	public boolean isexpandable(Game game) {
		Sequence seq;
		seq = game.findsequence(branch);
		if (seq == null)
			return false;
		if (seq.isprocedure()) {
			return (this.initvartest != null);
		}
		return false;
	}

	/**
	 * A loop call is unconditional (empty variable name) with a "$" marked branch.
	 */
	public boolean isloopcall() {
		if (tb == null) return false;
		if (!tb.getvarname().isEmpty()) return false;
		if (branch == null) return false;
		if (branch.startsWith("$")) return true;
		return false;
	}
	
	/**
	 * Any unconditional test with a branch counts, loop calls included.
	 */
	public boolean isgotocall() {
		if (tb == null) return false;
		if (!tb.getvarname().isEmpty()) return false;
		return (branch != null);
	}
	
	/**
	 * A plain branch is unconditional, not a "#" special name, and has no parameter values.
	 */
	public boolean isbranchcall() {
		if (tb == null) return false;
		if (!tb.getvarname().isEmpty()) return false;
		if (branch == null) return false;
		if (branch.startsWith("#")) return false;
		return (initvartest == null);
	}
	
	public void var_rename(String oldname, String newname) {
		if (tb != null) tb.var_rename(oldname, newname);
		if (next != null) next.var_rename(oldname, newname);
	}
	
	/**
	 * Example: renaming Fight to Battle turns "$Fight#2" into "$Battle#2", while "Fighter" is left
	 * alone because the name must match exactly or be followed by "#".
	 */
	public void test_rename(String oldbranch, String newbranch) {
		if (branch == null) return;
		// The name alone is matched, after a "$" call mark; the mark and any "#" suffix are kept.
		String mark = branch.startsWith("$") ? "$" : "";
		String name = branch.substring(mark.length());
		if (name.equals(oldbranch) || name.startsWith(oldbranch + "#")) {
			int i = branch.indexOf("#");
			if (i < 0) branch = mark + newbranch;
			else branch = mark + newbranch + branch.substring(i);
		}
		if (next != null) next.test_rename(oldbranch,newbranch);
	}
	
	// ########## TRAITEMENT INIT VARIABLES
	private void addivs(final Game game, Popup popup, String branch) {
		Sequence seq = game.findsequence(branch);
		if (seq == null) return;
		
		if ((seq.isprocedure()) && !branch.contains("#")) {
			// Sauvegarde des init précédentes pour les insérer dans le nouveau tableau resynchronisé sur le schéma d'init de la séquence.
			InitVarSeq iv[] = initvartest;
			// Values carry over by name: old [a=1, b=2] against schema [b, c] gives [b=2, c=""]; a
			// parameter dropped from the schema loses its value.
			initvartest = new InitVarSeq[seq.initvarseqs.length];
			for (int i = 0; i < seq.initvarseqs.length; i++) {
				// A new InitVarSeq is built from the schema entry's JSON, so setting value below
				// leaves seq.initvarseqs untouched.
				initvartest[i] = new InitVarSeq(seq.initvarseqs[i].createjson());
				initvartest[i].value = "";
				if (iv != null)
					for (int j = 0; j < iv.length; j++)
						if (initvartest[i].namevar.compareTo(iv[j].namevar) == 0) {
							initvartest[i].value = iv[j].value;
							break;
						}
			}
			FrameLayout fvarseq = (FrameLayout) popup.v.findViewById(R.id.fvarseq);
			fvarseq.setVisibility(View.VISIBLE);

			// A new list replaces the shared glivs each time; clicking a row edits that parameter
			// via manageinit, whose callback then refreshes the list.
			glivs = new GameListe(Game.activity);
			glivs.init((ListView) popup.v.findViewById(R.id.listivs), 0, initlisteivsdata());
			glivs.getlv().setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
							initvartest[position].manageinit(game, new ParamRunnable (null) {
								public void run () {
									// Répartit une valeur "a/b/c" saisie sur "choix1" dans les variables "choix" suivantes encore vides
									if (initvartest != null)
										for (int i0 = 0; i0 < initvartest.length; i0++) {
											// Only the first qualifying choix1 entry is expanded,
											// and only when it has a value and the next entry is
											// still empty.
											if ((initvartest[i0].comment != null) && (initvartest[i0].comment.equalsIgnoreCase("choix1"))){
												if (((initvartest.length) > i0+1) && (!initvartest[i0].value.isEmpty()) && (initvartest[i0+1].value.isEmpty())){
													// Parts are trimmed only when there are two or more
													// of them; a single part is written back unchanged.
													String[] s = initvartest[i0].value.split("/");
													if (s.length > 1) {
														for (int i = 0; i < s.length; i++) {
															while (s[i].startsWith(" ")) s[i] = s[i].substring(1);  // *** remove l/r spaces
															while (s[i].endsWith(" ")) if (s[i].length() == 1) s[i] = ""; else s[i] = s[i].substring(0,s[i].length()-1);  // *** remove l/r spaces
														}
													}
													// Example: choix1 = "red / blue/green" followed by
													// empty choix2 and choix3 gives red, blue and green;
													// the spread stops at the first entry not commented
													// choix… or already filled, and surplus parts are
													// dropped.
													for (int i = 0; i < s.length; i++) {
														if (((i0+i) < initvartest.length) && (initvartest[i0+i].comment != null) && (initvartest[i0+i].comment.toLowerCase().startsWith("choix")) && ((i == 0) || (initvartest[i0+i].value.isEmpty()))) {
															initvartest[i0+i].value = s[i];
														} else break;
													}
													break;
												}
											}
										}
									glivs.setlst(initlisteivsdata());
								}
							});
						}
					}
					);
		}
		else {
			FrameLayout fvarseq = (FrameLayout) popup.v.findViewById(R.id.fvarseq);
			fvarseq.setVisibility(View.GONE);
		}
	}

	/**
	 * One row per parameter: value as text, comment as text2 and the index as text3; returns null
	 * when there are no parameters.
	 */
	private Liste[] initlisteivsdata() {									//*** Init la liste de valeurs
		if (initvartest == null) return null;
		Liste[] l = new Liste[initvartest.length];
		for (int i0 = 0; i0 < initvartest.length; i0++) {
			l[i0] = new Liste();
			l[i0].obj = initvartest[i0];
			l[i0].text = initvartest[i0].value;
			l[i0].text2 = initvartest[i0].comment;
			l[i0].text3 = "" + i0;
			l[i0].etiq = null;
		}
		return l;
	}

	/**
	 * Set by initbuttons and read by the radio listener, which holds no other reference to the
	 * popup.
	 */
	private Game gam;
	private Popup pop;
	/**
	 * The radio choice picks which branch names init_etiqlist fills etiqlist with (0, 1 or 2),
	 * rebuilds the branch spinner, and reselects the previously chosen name; choosing procedures
	 * also ticks the loop box.
	 */
	private RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedid) {
			// -1 is reported when the group is cleared, so no list is rebuilt.
			if (checkedid == -1) return;
			Spinner spinnerseqs = (Spinner) pop.v.findViewById(R.id.spinnerbranch);
			String last = null;
			if (spinnerseqs.getItemAtPosition(spinnerseqs.getSelectedItemPosition()) != null)
				last = spinnerseqs.getItemAtPosition(spinnerseqs.getSelectedItemPosition()).toString();
			if (checkedid == R.id.radioall) gam.init_etiqlist(0);
			if (checkedid == R.id.radioselect) gam.init_etiqlist(1);
			if (checkedid == R.id.radioproc) {gam.init_etiqlist(2); CheckBox box = (CheckBox) pop.v.findViewById(R.id.checkloop); box.setChecked(true);}
			ArrayAdapter<String> adseqs = new ArrayAdapter<String> (Game.activity, R.layout.spinner_list_item, gam.etiqlist);
			adseqs.setDropDownViewResource(R.layout.spinner_item);
			spinnerseqs.setAdapter(adseqs);
			if (last != null) spinnerseqs.setSelection(adseqs.getPosition(last));
		}
	};
	// ### INIT FORM
	public void initbuttons(Game game, String branch, Popup popup, boolean all) {
		FrameLayout fvalue = (FrameLayout) popup.v.findViewById(R.id.testwithvalue);
		fvalue.removeAllViews();
		xtext = new XEditText(game);
		xtext.create(0);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		params.setMargins(1,1, 1, 1);
		xtext.rlfull.setLayoutParams(params);
		fvalue.addView(xtext.rlfull);

		// These must be assigned before radiogroup.check below, because check can fire the
		// listener at once and it reads gam and pop.
		gam = game;
		pop = popup;
		RadioGroup radiogroup = (RadioGroup) popup.v.findViewById(R.id.rgproc);
		radiogroup.setOnCheckedChangeListener(listener);
		radiogroup.check(R.id.radioall);

		// The list is rebuilt for the "all" choice even if the listener already did so, giving the
		// spinner a fresh adapter here.
		game.init_etiqlist(0);
		final Spinner spinnerseqs = (Spinner) popup.v.findViewById(R.id.spinnerbranch);
		final CheckBox cloop = (CheckBox) popup.v.findViewById(R.id.checkloop);
		ArrayAdapter<String> adseqs = new ArrayAdapter<String> (Game.activity, R.layout.spinner_list_item, game.etiqlist);
		adseqs.setDropDownViewResource(R.layout.spinner_item);
		spinnerseqs.setAdapter(adseqs);

		if (branch != null) {
			// A "$" branch is shown by its bare name with the loop box ticked, and its parameters
			// are loaded.
			if (branch.startsWith("$")) {
				spinnerseqs.setSelection(adseqs.getPosition(branch.substring(1)));
				cloop.setChecked(true);
				addivs(game, popup, branch.substring(1));
			}
			else {
				spinnerseqs.setSelection(adseqs.getPosition(branch));
				cloop.setChecked(false);
				addivs(game, popup, branch);
			}
		}

		spinnerseqs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {
			public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
				String branch;

				branch = game.etiqlist[position];
				addivs(game, popup, branch);
				// Names starting with "#" cannot be loop calls, so the loop box is unticked and
				// locked for them.
				if (branch.indexOf('#') == 0) {
					cloop.setChecked(false);
					cloop.setEnabled(false);
				}
				else cloop.setEnabled(true);
			}
			public void onNothingSelected(AdapterView<?> adapter) {}
		});

		// ### Choix de New test ou Editer le test
		game.init_varlist(all);

		// Three layouts: no test yet shows an empty value editor; a literal comparison shows the
		// editor filled with the value; a variable-to-variable comparison shows the second
		// variable spinner and its index.
		if (tb == null) { // *** New test (branchement seul)
			FrameLayout fvaluebt = (FrameLayout) popup.v.findViewById(R.id.testwithvalue);
			fvaluebt.setVisibility(View.VISIBLE);
			RelativeLayout rvarbt = (RelativeLayout) popup.v.findViewById(R.id.testwithvar);
			rvarbt.setVisibility(View.GONE);
			CheckBox cvarbt = (CheckBox) popup.v.findViewById(R.id.checktestvar);
			cvarbt.setChecked(false);
			xtext.etext.setText("");
			xtext.displayimage();
		}
		else {
			if (tb.getopevalue()) { // *** Edit pour juste une valeur
				FrameLayout fvaluebt = (FrameLayout) popup.v.findViewById(R.id.testwithvalue);
				fvaluebt.setVisibility(View.VISIBLE);
				RelativeLayout rvarbt = (RelativeLayout) popup.v.findViewById(R.id.testwithvar);
				rvarbt.setVisibility(View.GONE);
				CheckBox cvarbt = (CheckBox) popup.v.findViewById(R.id.checktestvar);
				cvarbt.setChecked(false);
				xtext.etext.setText(tb.getvaluestr());
				xtext.displayimage();
			} else { // *** Edit pour une valeur de variable
				FrameLayout fvaluebt = (FrameLayout) popup.v.findViewById(R.id.testwithvalue);
				fvaluebt.setVisibility(View.GONE);
				RelativeLayout rvarbt = (RelativeLayout) popup.v.findViewById(R.id.testwithvar);
				rvarbt.setVisibility(View.VISIBLE);
				CheckBox cvarbt = (CheckBox) popup.v.findViewById(R.id.checktestvar);
				cvarbt.setChecked(true);
				Spinner spinnerbt = (Spinner) popup.v.findViewById(R.id.spinnertestvarvalue);
				ArrayAdapter<String> adbt = new ArrayAdapter<String> (Game.activity, R.layout.spinner_list_item, game.varlist);
				adbt.setDropDownViewResource(R.layout.spinner_item);
				spinnerbt.setAdapter(adbt);
				String valuestr = tb.getvaluestr();
				// The stored value string is split by Var into the name selected in the spinner
				// and the index text put in the field.
				spinnerbt.setSelection(adbt.getPosition(Var.givevarname(valuestr)));
				EditText etindicebt = (EditText) popup.v.findViewById(R.id.editindicevarvalue);
				etindicebt.setText(Var.givevarindice(valuestr));
			}
		}

		CheckBox cvar = (CheckBox) popup.v.findViewById(R.id.checktestvar);
		// Toggling between literal and variable comparison swaps the two panels and clears the
		// literal text or the index field.
		cvar.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton button, boolean checked) {
						if (!checked) {
							FrameLayout fvaluebt = (FrameLayout) popup.v.findViewById(R.id.testwithvalue);
							fvaluebt.setVisibility(View.VISIBLE);
							RelativeLayout rvarbt = (RelativeLayout) popup.v.findViewById(R.id.testwithvar);
							rvarbt.setVisibility(View.GONE);
							xtext.etext.setText("");
							xtext.displayimage();
						}
						else {
							FrameLayout fvaluebt = (FrameLayout) popup.v.findViewById(R.id.testwithvalue);
							fvaluebt.setVisibility(View.GONE);
							RelativeLayout rvarbt = (RelativeLayout) popup.v.findViewById(R.id.testwithvar);
							rvarbt.setVisibility(View.VISIBLE);
							Spinner spinnerbt = (Spinner) popup.v.findViewById(R.id.spinnertestvarvalue);
							ArrayAdapter<String> adbt = new ArrayAdapter<String> (Game.activity, R.layout.spinner_list_item, game.varlist);
							adbt.setDropDownViewResource(R.layout.spinner_item);
							spinnerbt.setAdapter(adbt);
							EditText etindicebt = (EditText) popup.v.findViewById(R.id.editindice);
							etindicebt.setText("");
						}
					}
				}
			);
		// Position 0 of this spinner stands for no tested variable; the option row llnovariable is
		// shown only when a variable is chosen.
		Spinner spinner = (Spinner) popup.v.findViewById(R.id.spinnertestvar);
		ArrayAdapter<String> ad = new ArrayAdapter<String> (Game.activity, R.layout.spinner_list_item, game.varlist);
		ad.setDropDownViewResource(R.layout.spinner_item);
		spinner.setAdapter(ad);
		if (tb != null) {
			String varname = tb.getvarname();
			spinner.setSelection(ad.getPosition(Var.givevarname(varname)));
			EditText etindice = (EditText) popup.v.findViewById(R.id.editindice);
			etindice.setText(Var.givevarindice(varname));
			if (varname.isEmpty()) {
				LinearLayout llvar = (LinearLayout) popup.v.findViewById(R.id.llnovariable);
				llvar.setVisibility(View.GONE);
			}
			else {
				LinearLayout llvar = (LinearLayout) popup.v.findViewById(R.id.llnovariable);
				llvar.setVisibility(View.VISIBLE);
			}
		} else {
			LinearLayout llvar = (LinearLayout) popup.v.findViewById(R.id.llnovariable);
			llvar.setVisibility(View.GONE);
		}
		spinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener () {
					public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
						if (position == 0) {
							LinearLayout llvar = (LinearLayout) popup.v.findViewById(R.id.llnovariable);
							llvar.setVisibility(View.GONE);
						}
						else {
							LinearLayout llvar = (LinearLayout) popup.v.findViewById(R.id.llnovariable);
							llvar.setVisibility(View.VISIBLE);
						}
					}
					public void onNothingSelected(AdapterView<?> adapter) {}
				});
		Spinner spinnertestope = (Spinner) popup.v.findViewById(R.id.spinnertestope);
		ArrayAdapter<String> adope = new ArrayAdapter<String> (Game.activity, R.layout.spinner_list_item, Game.comparaison);
		adope.setDropDownViewResource(R.layout.spinner_item);
		spinnertestope.setAdapter(adope);
		// The operator spinner follows Game.comparaison order, so tb.getope() is used directly as
		// its position.
		if (tb != null) spinnertestope.setSelection(tb.getope());
	}
	// Applique les éléments modifiés des boutons aux interfaces
	public String checkbuttons(Game game,  Popup popup, boolean warning) {
		String s, varname;
		String valuestr;
		boolean opevalue;
		Spinner spinner = (Spinner) popup.v.findViewById(R.id.spinnertestvar);
		// Item id 0 is the no-variable entry; with warning on, that is refused rather than saved
		// as an unconditional test.
		if ((spinner.getSelectedItemId() == 0) && warning) { Alert.alertesimple("Attention", "Sélectionner une variable à tester."); return (null); }
		varname = spinner.getItemAtPosition(spinner.getSelectedItemPosition()).toString();
		EditText et = (EditText) popup.v.findViewById(R.id.editindice);
		// Spaces are removed from the index, so score with " 2 " becomes "score[2]"; an empty
		// index adds nothing.
		String indice = et.getText().toString().replaceAll(" ","");
		if (!indice.isEmpty()) varname += "[" + indice + "]";

		String branch;
		Spinner spinnerseqs = (Spinner) popup.v.findViewById(R.id.spinnerbranch);
		branch = spinnerseqs.getItemAtPosition(spinnerseqs.getSelectedItemPosition()).toString();
		Sequence seq = game.findsequence(branch);
		if ((seq == null) || !seq.isprocedure() || (branch.indexOf("#") > 0)) initvartest = null;

		// No variable means an unconditional test: empty name, OPE_EQUAL and empty value, which
		// isloopcall and isgotocall rely on.
		if (spinner.getSelectedItemId() == 0) {	init_test("", TestBase.OPE_EQUAL, "", false);
			CheckBox cloop = (CheckBox) popup.v.findViewById(R.id.checkloop);
			if (cloop.isChecked()) return("$"+branch);
			return(branch);
		}
		CheckBox cvar = (CheckBox) popup.v.findViewById(R.id.checktestvar);
		if (cvar.isChecked()) {
			opevalue = false;
			Spinner spinnerbt = (Spinner) popup.v.findViewById(R.id.spinnertestvarvalue);
			// Comparing against a variable requires one to be picked, whatever the warning flag.
			if (spinnerbt.getSelectedItemId() == 0) { Alert.alertesimple("Attention", "Sélectionner une variable à comparer."); return (null); }
			valuestr = spinnerbt.getItemAtPosition(spinnerbt.getSelectedItemPosition()).toString();
			EditText etindicebt = (EditText) popup.v.findViewById(R.id.editindicevarvalue);
			String indicebt = etindicebt.getText().toString().replaceAll(" ","");
			if (!indicebt.isEmpty()) valuestr += "[" + indicebt + "]";
		}
		else {
			opevalue = true;
			valuestr = xtext.etext.getText().toString();
		}
		// The operator is stored as the spinner position, matching the order initbuttons uses to
		// reselect it.
		init_test(varname, ((Spinner) popup.v.findViewById(R.id.spinnertestope)).getSelectedItemPosition(), valuestr, opevalue);
		CheckBox cloop = (CheckBox) popup.v.findViewById(R.id.checkloop);
		if (cloop.isChecked()) return("$"+branch);
		return(branch);
	}

	// ########## EVALUATION

	public boolean eval(Game game) {
		boolean v = false;
		if (tb == null) return false;
		v = tb.eval(game);
		if (next == null) return v;
		boolean vn = false;
		vn = next.eval(game);
		if (opelogique == LOGI_OU) v |= vn;
		if (opelogique == LOGI_ET) v &= vn;
		return(v);
	}

	/**
	 * "#BranchSequence" jumps to the sequence named by the tested variable's value; without a
	 * variable name or with an empty value it falls through to goon without evaluating. Otherwise
	 * a true test with a branch jumps there, and every other case continues with goon(null).
	 */
	public void run(Game game) {
		if ("#BranchSequence".equalsIgnoreCase(branch)) {
			if ((tb != null) && !tb.getvarname().isEmpty() && !game.givevarvalue(tb.getvarname()).isEmpty()) {
				game.gobranch(game.givevarvalue(tb.getvarname()), true);
				return;
			}
		}
		else if (eval(game)) {
			if (branch != null) {
				Sequence seq = game.findsequence(branch);
				if ((seq != null) && seq.isprocedure() && (initvartest != null)) {	// séquence de type procédure avec des init de variables
					// Each parameter value goes through Misc.getlanguage and is assigned to its
					// named variable at index 0 before the jump; entries beyond the procedure's
					// schema are ignored.
					for (int i = 0; i < initvartest.length; i++) {						// pour chaque variable de l'array initvartest
						if (seq.initvarseqs.length <= i) break;
						game.affectvar(this.initvartest[i].namevar, 0, Misc.getlanguage(this.initvartest[i].value,null));
					}
					Game.setafterproc("");
					game.gobranch(branch, true);
				} else
					game.gobranch(branch, true);
				return;
			}
		} 
		game.goon(null);
	}
}
