package com.brirolio.misclib;

import android.app.Activity;

import java.util.Locale;

public class User {

    public static String lang;
    public static boolean tablet;
    protected static boolean admin;

    /**
     * The constructor resets the shared static fields, so creating an instance overwrites whatever
     * init set.
     */
    public User() {
        lang = "fr";
        tablet = false;
        admin = false;
    }

    public static void init(Activity activity){
        Locale current = Locale.getDefault();
        // The ISO code of the language, such as "fr"; empty for the root locale.
        lang = current.getLanguage();
        // Only ever sets tablet to true; a smaller diagonal leaves the previous value.
        if (Misc.diagonal >= 7) tablet = true;
    }

}
