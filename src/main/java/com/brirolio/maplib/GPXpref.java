/*
 * Holds display and content preferences and turns them to and from a JSON string. createjsonpref
 * writes the scalar fields plus optional "Filtres", "Parcours" and "Filesdir" entries, handing
 * nested objects to Filtre.createjson and Parcours.createjsonparcours. initjsonpref reads them
 * back through Misc.openjson, rebuilds filters and the route, and also loads a "Languages" array
 * that it passes to Misc.setlanguage. haslng then tests a code against that list.
 */
package com.brirolio.maplib;

import com.brirolio.misclib.Misc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPXpref {
    public String visuelfond,logo,brand,accroche,navcolor,menucolor,textcolor;
    public int modecarte;
    public int nblevels;
    public List<Filtre> filtres;
    public String languages[];
    public int selected[];
    public Parcours parcours;
    public String filesdir;

    /**
     * Colours default to eight-digit hex strings; languages, parcours and filesdir stay null until
     * loaded.
     */
    public GPXpref()
    {
        visuelfond = "";
        logo = "";
        brand = "";
        accroche = "";
        navcolor = "#FFA3C32A";
        menucolor = "#FF253D53";
        textcolor = "#FFFFFFFF";
        modecarte = 1;
        nblevels = 3;
        filtres = new ArrayList<Filtre>();
        languages = null;
        selected = null;
        parcours = null;
        filesdir = null;
    }

    private static final int OBJ_JSONOBJ = 0, OBJ_JSONARRAY = 1, OBJ_OTHER = 2;

    public String createjsonpref()
    {
        int i;
        JSONObject j = new JSONObject();
        JSONArray ja;

        // On a JSONException the object built so far is still returned.
        try {
            j.put("Background", visuelfond);
            j.put("Logo", logo);
            j.put("Brand", brand);
            j.put("Accroche", accroche);
            j.put("Navcolor", navcolor);
            j.put("Menucolor", menucolor);
            j.put("Textcolor", textcolor);
            j.put("Modecarte", modecarte);
            j.put("Nblevels", nblevels);
            // An empty filter list writes no "Filtres" key.
            if (filtres.size() > 0) {
                ja = new JSONArray();
                for (i = 0; i < filtres.size(); i++)
                    ja.put(i, filtres.get(i).createjson());
                j.put("Filtres", ja);
            }
            if (parcours != null)
                j.put("Parcours",parcours.createjsonparcours());
            if (filesdir != null)
                j.put("Filesdir", filesdir);
        } catch (JSONException e) {
        }

        return j.toString();
    }

    /**
     * Nothing changes when data is null or Misc.openjson gives null.
     */
    public void initjsonpref(String data)
    {
        int i;
        JSONObject j, o;
        JSONArray ja;

        if (data == null)
            return;

        j = Misc.openjson(data);

        if (j == null)
            return;

        try {
            // These seven keys are read with getString or getInt, which throw when a key is
            // missing; the catch then ends reading, so fields set before keep new values and later
            // ones keep old values.
            visuelfond = j.getString("Background");
            logo = j.getString("Logo");
            navcolor = j.getString("Navcolor");
            menucolor = j.getString("Menucolor");
            textcolor = j.getString("Textcolor");
            modecarte = j.getInt("Modecarte");
            nblevels = j.getInt("Nblevels");
            if (j.has("Brand"))
                brand = j.getString("Brand");
            if (j.has("Accroche"))
                accroche = j.getString("Accroche");
            if (j.has("Filtres"))
            {
                // The filter list is replaced, not appended to.
                filtres = new ArrayList<Filtre>();
                ja = j.getJSONArray("Filtres");
                for (i=0;i<ja.length();i++)
                    filtres.add(new Filtre(ja.getJSONObject(i)));
            }
            if (j.has("Languages"))
            {
                ja = j.getJSONArray("Languages");
                languages = new String[ja.length()];
                for (i=0;i<ja.length();i++)
                    languages[i] = ja.getString(i);
                Misc.setlanguage(languages);
            }
            if (j.has("Parcours"))
            {
	            o = j.getJSONObject("Parcours");
            	parcours = new Parcours(o);
            }
            if (j.has("Filesdir"))
            	filesdir = j.getString("Filesdir");
        } catch (JSONException e) {
        }
    }

    /**
     * Compares ignoring case and returns false when no languages were loaded.
     */
    public boolean haslng(String code)
    {
    	if (languages == null)
    		return false;
    	
        for (int i=0;i<languages.length;i++)
            if (languages[i].equalsIgnoreCase(code))
                return true;

        return false;
    }
}
