package com.brirolio.misclib;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A simple class that stores references to views so that the GetView()
 * call is more efficient.
 */

public  class ViewHolder {
    /**
     * Fields are filled by the list adapter; thread and threadfinished let a row track background
     * loading for the item at pos.
     */
    public Bitmap bmp;
    public TextView etiq;
    public TextView more;
    public TextView text;
    public CheckBox cb;
    public TextView text2;
    public ImageView thumb;
    public ImageView typ;
    public ImageView img;
    public ImageView img2;
    public ImageView img3;
    public TextView numligne;
    public Thread thread;
    public boolean threadfinished;
    public View v;
    public int pos;
    public LinearLayout ll;

    /** Marks the loader finished unless it was interrupted for a new pos, which it then loads. */
    public synchronized boolean endthread() {
        threadfinished = !Thread.interrupted();
        return threadfinished;
    }
}
