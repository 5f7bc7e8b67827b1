/*
 * Holds one survey point of interest and round-trips it through JSON. init sets a new point to the
 * signal type, with follow-up "Nouveau" and no photos. The JSON constructor needs "Name" and
 * "Type" and reads every other key only when it is present. createjson writes Name and Type always
 * and the remaining fields only when they are set.
 */
package com.brirolio.maplib;

import org.json.JSONException;
import org.json.JSONObject;

public class PointSAV {
    /**
     * Values stored in type and written under the "Type" key.
     */
    final public static int POI_TRACE = 0;
    final public static int POI_RISK = 1;
    final public static int POI_SIGNAL = 2;
    final public static int POI_OUVRAGE = 3;
    public String name;
    public int type;
    public String photo;
    public String photo2;
    public String photo3;
    public String suivi;
    public String typologie;
    public String nature;
    public String jalon;
    public String implantation;
    public String direction;
    public String etat;
    public String condimplant;
    public String dimension;
    public String gironde2;

    /**
     * The descriptive fields from typologie to gironde2 are not set here and stay null until JSON
     * fills them.
     */
    private void init() {
        name = "";
        type = POI_SIGNAL;
        suivi = "Nouveau";
        photo = null;
        photo2 = null;
        photo3 = null;
    }

    public PointSAV() {
        init();
    }

    /**
     * A missing "Name" key throws before anything is read, so the point keeps its defaults. A
     * missing "Type" key keeps the name but nothing after it. The optional keys are checked with
     * has, so an absent key leaves that field at its default.
     */
    public PointSAV(JSONObject o) {
        init();

        if (o == null) return;

        try {
            name = o.getString("Name");
            type = o.getInt("Type");
            if (o.has("Photo")) photo = o.getString("Photo");
            if (o.has("Photo2")) photo2 = o.getString("Photo2");
            if (o.has("Photo3")) photo3 = o.getString("Photo3");
            if (o.has("Suivi")) suivi = o.getString("Suivi");
            if (o.has("Typo")) typologie = o.getString("Typo");
            if (o.has("Nature")) nature = o.getString("Nature");
            if (o.has("Jalon")) jalon = o.getString("Jalon");
            if (o.has("Implant")) implantation = o.getString("Implant");
            if (o.has("Direct")) direction = o.getString("Direct");
            if (o.has("Etat")) etat = o.getString("Etat");
            if (o.has("CondImplant")) condimplant = o.getString("CondImplant");
            if (o.has("Dimension")) dimension = o.getString("Dimension");
            if (o.has("Gironde2")) gironde2 = o.getString("Gironde2");
        } catch (JSONException e) {
        }

    }

    /**
     * Null or empty optional fields are left out, so an empty string comes back as null after a
     * reload. suivi is written even when it is empty.
     */
    public JSONObject createjson() {
        JSONObject o =  new JSONObject();

        try {
            o.put("Name", name);
            o.put("Type", type);
            if (photo != null && !photo.isEmpty()) o.put("Photo", photo);
            if (photo2 != null && !photo2.isEmpty()) o.put("Photo2", photo2);
            if (photo3 != null && !photo3.isEmpty()) o.put("Photo3", photo3);
            if (suivi != null) o.put("Suivi", suivi);
            if (typologie != null && !typologie.isEmpty()) o.put("Typo", typologie);
            if (nature != null && !nature.isEmpty()) o.put("Nature", nature);
            if (jalon != null && !jalon.isEmpty()) o.put("Jalon", jalon);
            if (implantation != null && !implantation.isEmpty()) o.put("Implant", implantation);
            if (direction != null && !direction.isEmpty()) o.put("Direct", direction);
            if (etat != null && !etat.isEmpty()) o.put("Etat", etat);
            if (condimplant != null && !condimplant.isEmpty()) o.put("CondImplant", condimplant);
            if (dimension != null && !dimension.isEmpty()) o.put("Dimension", dimension);
            if (gironde2 != null && !gironde2.isEmpty()) o.put("Gironde2", gironde2);
        } catch (JSONException e) {
        }

        return o;
    }


}
