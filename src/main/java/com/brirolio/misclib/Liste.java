/*
 * Plain data holder for one list entry, with up to three text lines, a label, a colour, image
 * names or a loaded bitmap, an attached object, three callbacks and a set of state bit flags.
 */
package com.brirolio.misclib;

import android.graphics.Bitmap;

//==============================================================================================
// Liste Element
//==============================================================================================

public class Liste
{
public String     text = "";
public String     text2 = "";
public String     text3 = "";
public String     etiq = null;
/**
 * Packed ARGB, so the default is opaque white.
 */
public int        coul = 0xffffffff;
public String     nameimg = null;
public String     nameimg2 = null;
public String     nameimg3 = null;
public String     namethumb = null;
public Bitmap     bmpimg = null;
public int        typ = 0;
public int        state = 0; // selected drag canselect expandable expanded flags
public Object     obj = null;
public ParamRunnable call = null;
public ParamRunnable call2 = null;
public ParamRunnable call3 = null;
/**
 * Each flag is a distinct power of two, so flags combine with | into state; for example,
 * SELECTED|EXPANDED is 17.
 */
public static final int SELECTED   = 1;
public static final int DRAG       = 2;
public static final int CANSELECT  = 4;
public static final int EXPANDABLE = 8;
public static final int EXPANDED   = 16;
}
