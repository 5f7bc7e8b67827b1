/*
 * Holds five on/off settings and the shared Misc.language value, persisted in the default
 * SharedPreferences of the activity's base context. The constructor sets defaults and then loads
 * stored values over them, and savepreferences writes them back under the keys that
 * loadpreferences reads.
 */
package com.brilabex.walk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brirolio.misclib.Misc;

public class Options {
    private Activity activity;
    public boolean sonok;
    public boolean alertloin;
    public boolean poiauto;
    public boolean modeeco;
    public boolean followgps;

    public Options(Activity activity) {
        this.activity = activity;
        sonok = true;
        alertloin = true;
        poiauto = true;
        modeeco = false;
        followgps = true;
        // The defaults given to getBoolean in loadpreferences match these values, so a setting
        // that was never saved keeps the same value either way.
        loadpreferences();
    }
    protected void savepreferences(){
        SharedPreferences datapref;
        datapref =  PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        // Each key goes through its own edit and asynchronous apply; the key strings must stay
        // identical to those read in loadpreferences.
        datapref.edit().putBoolean("Sonok", sonok).apply();
        datapref.edit().putBoolean("Alertloin", alertloin).apply();
        datapref.edit().putBoolean("Poiauto", poiauto).apply();
        datapref.edit().putBoolean("Modeeco", modeeco).apply();
        datapref.edit().putBoolean("Followgps", followgps).apply();
        datapref.edit().putString("Language", Misc.language).apply();
    }
    private void loadpreferences() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        if (settings==null) return;
        sonok = settings.getBoolean("Sonok", true);
        alertloin = settings.getBoolean("Alertloin", true);
        poiauto = settings.getBoolean("Poiauto", true);
        modeeco = settings.getBoolean("Modeeco", false);
        followgps = settings.getBoolean("Followgps", true);
        // The current Misc.language is the fallback, so a language that was never saved keeps
        // whatever Misc already holds.
        Misc.language = settings.getString("Language", Misc.language);
    }

}
