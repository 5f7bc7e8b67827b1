/*
 * Holds the descriptive attributes of one mapped point (status, type, material, owner, capacity,
 * source, date and up to three photos) and converts them to and from a flat JSONObject. Both
 * constructors start from the same defaults in init, so the JSON constructor only overrides keys
 * that are present. createjson leaves out empty strings, null photos and zero counts, so reading
 * its output back gives the same values, except that an empty photo string comes back as null.
 */
package com.brirolio.maplib;

import com.brirolio.misclib.Misc;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PointSAVseine {
	// simple POJO
	public String STATUT;
	public String TYPE;
	public String SOUS_TYPE;
	public String MATIERE;
	public String ETAT;
	public String PROPRIETAIRE;
	public String GESTIONNAIRE;
	public String COUVERT;
	public String ACCES_PMR;
	public String GRATUIT;
	public int CAPACITE;
	public int NOMBRE;
	public String ID_LOCAL;
	public String SOURCE;
	public Date DATE;
	public String photo;
	public String photo2;
	public String photo3;

	/**
	 * Text fields default to empty strings rather than null, so createjson's isEmpty checks never
	 * meet a null from here. Photos stay null, and DATE defaults to the moment of construction.
	 */
	private void init()
	{
		STATUT="";
		TYPE="";
		SOUS_TYPE="";
		MATIERE="";
		ETAT="";
		PROPRIETAIRE="";
		GESTIONNAIRE="";
		COUVERT="";
		ACCES_PMR="";
		GRATUIT="";
		CAPACITE=0;
		NOMBRE=0;
		ID_LOCAL="";
		SOURCE="";
		DATE=new Date();
		photo=null;
		photo2=null;
		photo3=null;
	}
	
	public PointSAVseine()
	{
		init();
	}
	
	public PointSAVseine(JSONObject j)
	{
		init(); 
		if (j==null) return;
		// A JSONException, such as a CAPACITE value that is not numeric, ends parsing at that key.
		// Earlier fields keep their parsed values and the rest keep their defaults.
		try {
			if (j.has("STATUT")) STATUT=j.getString("STATUT");
			if (j.has("TYPE")) TYPE=j.getString("TYPE");
			if (j.has("SOUS_TYPE")) SOUS_TYPE=j.getString("SOUS_TYPE");
			if (j.has("MATIERE")) MATIERE=j.getString("MATIERE");
			if (j.has("ETAT")) ETAT=j.getString("ETAT");
			if (j.has("PROPRIETAIRE")) PROPRIETAIRE=j.getString("PROPRIETAIRE");
			if (j.has("GESTIONNAIRE")) GESTIONNAIRE=j.getString("GESTIONNAIRE");
			if (j.has("COUVERT")) COUVERT=j.getString("COUVERT");
			if (j.has("ACCES_PMR")) ACCES_PMR=j.getString("ACCES_PMR");
			if (j.has("GRATUIT")) GRATUIT=j.getString("GRATUIT");
			if (j.has("CAPACITE")) CAPACITE=j.getInt("CAPACITE");
			if (j.has("NOMBRE")) NOMBRE=j.getInt("NOMBRE");
			if (j.has("ID_LOCAL")) ID_LOCAL=j.getString("ID_LOCAL");
			if (j.has("SOURCE")) SOURCE=j.getString("SOURCE");
			// Parsed with mode 1, the same mode createjson uses when it writes DATE.
			if (j.has("DATE")) DATE=Misc.strtodate(j.getString("DATE"),1);
			if (j.has("Photo")) photo=j.getString("Photo");
			if (j.has("Photo2")) photo2=j.getString("Photo2");
			if (j.has("Photo3")) photo3=j.getString("Photo3");
		} catch (JSONException e) {}	
	}
	
	public JSONObject createjson() {
		JSONObject j=new JSONObject();
		try {
			if ((STATUT!=null) && !STATUT.isEmpty()) j.put("STATUT",STATUT);			
			if ((TYPE!=null) && !TYPE.isEmpty()) j.put("TYPE",TYPE);
			if ((SOUS_TYPE!=null) && !SOUS_TYPE.isEmpty()) j.put("SOUS_TYPE",SOUS_TYPE);
			if ((MATIERE!=null) && !MATIERE.isEmpty())  j.put("MATIERE",MATIERE);
			if ((ETAT!=null) && !ETAT.isEmpty())  j.put("ETAT",ETAT);
			if ((PROPRIETAIRE!=null) && !PROPRIETAIRE.isEmpty())  j.put("PROPRIETAIRE",PROPRIETAIRE);
			if ((GESTIONNAIRE!=null) && !GESTIONNAIRE.isEmpty())  j.put("GESTIONNAIRE",GESTIONNAIRE);
			if ((COUVERT!=null) && !COUVERT.isEmpty())  j.put("COUVERT",COUVERT);
			if ((ACCES_PMR!=null) && !ACCES_PMR.isEmpty())  j.put("ACCES_PMR",ACCES_PMR);
			if ((GRATUIT!=null) && !GRATUIT.isEmpty())  j.put("GRATUIT",GRATUIT);
			// Zero counts are left out, and reading the output back restores them to 0 through
			// init.
			if (CAPACITE!=0) j.put("CAPACITE",CAPACITE);
			if (NOMBRE!=0) j.put("NOMBRE",NOMBRE);
			// ID_LOCAL, SOURCE and DATE are put without the emptiness test the other fields get.
			j.put("ID_LOCAL",ID_LOCAL);
			j.put("SOURCE",SOURCE);
			j.put("DATE",Misc.datetostr(DATE,1));
			if ((photo!=null)&&!photo.isEmpty()) j.put("Photo", photo);
			if ((photo2!=null)&&!photo2.isEmpty()) j.put("Photo2", photo2);
			if ((photo3!=null)&&!photo3.isEmpty()) j.put("Photo3", photo3);
		} catch (JSONException e) {}
		return j;
	}
}
