/*
 * Holds one heritage point and round-trips it through JSON. Every key is optional. Text fields
 * default to "" and photos to null, and the constructor only overwrites a field when its key is
 * present. createjson leaves out null and empty fields, so a point that is only defaults becomes
 * an empty object, and reading that back gives the same defaults.
 */
package com.brirolio.maplib;

import org.json.JSONException;
import org.json.JSONObject;

public class PointSAVpatrimoine {
    public String TYPE;
    public String SOUS_TYPE;
    public String CLASSEMENT;
    public String LABEL;
    public String NOM;
    public String COMMUNE;
    public String photo;
    public String photo2;
    public String photo3;

    private void init() {
        TYPE = "";
        SOUS_TYPE = "";
        CLASSEMENT = "";
        LABEL = "";
        NOM = "";
        COMMUNE = "";
        photo = null;
        photo2 = null;
        photo3 = null;
    }

    public PointSAVpatrimoine() {
        init();
    }

    /**
     * Each key is tested with has, so a missing key never throws and that field keeps its init
     * value.
     */
    public PointSAVpatrimoine(JSONObject o) {
        init();

        if (o == null) return;

        try {
            if (o.has("TYPE")) TYPE = o.getString("TYPE");
            if (o.has("SOUS_TYPE")) SOUS_TYPE = o.getString("SOUS_TYPE");
            if (o.has("CLASSEMENT")) CLASSEMENT = o.getString("CLASSEMENT");
            if (o.has("LABEL")) LABEL = o.getString("LABEL");
            if (o.has("NOM")) NOM = o.getString("NOM");
            if (o.has("COMMUNE")) COMMUNE = o.getString("COMMUNE");
            if (o.has("Photo")) photo = o.getString("Photo");
            if (o.has("Photo2")) photo2 = o.getString("Photo2");
            if (o.has("Photo3")) photo3 = o.getString("Photo3");
        } catch (JSONException e) {
        }

    }

    /**
     * An empty photo is dropped here, so after a reload it comes back as null, not "".
     */
    public JSONObject createjson() {
        JSONObject o =  new JSONObject();

        try {
            if (TYPE != null && !TYPE.isEmpty()) o.put("TYPE", TYPE);
            if (SOUS_TYPE != null && !SOUS_TYPE.isEmpty()) o.put("SOUS_TYPE", SOUS_TYPE);
            if (CLASSEMENT != null && !CLASSEMENT.isEmpty()) o.put("CLASSEMENT", CLASSEMENT);
            if (LABEL != null && !LABEL.isEmpty()) o.put("LABEL", LABEL);
            if (NOM != null && !NOM.isEmpty()) o.put("NOM", NOM);
            if (COMMUNE != null && !COMMUNE.isEmpty()) o.put("COMMUNE", COMMUNE);
            if (photo != null && !photo.isEmpty()) o.put("Photo", photo);
            if (photo2 != null && !photo2.isEmpty()) o.put("Photo2", photo2);
            if (photo3 != null && !photo3.isEmpty()) o.put("Photo3", photo3);
        } catch (JSONException e) {
        }

        return o;
    }


}
