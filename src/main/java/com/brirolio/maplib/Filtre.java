/*
 * Reads one filter from JSON, giving an empty title and no items for missing keys, and writes the
 * same two keys back.
 */
package com.brirolio.maplib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One filter category of a route's <pref>: its title and its values, item 0 meaning "no filter".
 */
public class Filtre {
    public String title;
    public List<String> items;

    public Filtre(JSONObject j) {
        title = j.optString("Title", "");
        items = new ArrayList<String>();
        JSONArray ja = j.optJSONArray("Items");
        if (ja != null)
            for (int i = 0; i < ja.length(); i++)
                items.add(ja.optString(i));
    }

    public JSONObject createjson() {
        JSONObject j = new JSONObject();
        try {
            j.put("Title", title);
            // The items are written in list order, the order their indices refer to.
            j.put("Items", new JSONArray(items));
        } catch (JSONException e) {
        }
        return j;
    }
}
