/*
 * Wraps a FrameLayout with its GameRect bounds and background colour, and keeps the image views
 * added through it so they can be released together. addview puts every view in the layout and
 * records plain image views in a list created on first need. freeimage empties that list, stopping
 * GifImageView instances and recycling bitmaps.
 */
package com.brirolio.gamelib;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brirolio.misclib.GifImageView;
import com.brirolio.misclib.PDF;

import java.util.ArrayList;
import java.util.List;

public class GameFL {
    public FrameLayout fl;
    /**
     * Bounds that GameRect reads to centre, move, clamp and scale rectangles inside this layout.
     */
    protected GameRect grect;
    protected int color;
    protected List<ImageView> iv;

    private void init() {
        iv = null;
    }

    public GameFL(FrameLayout flay, GameRect r) {
        init();
        fl = flay;
        grect = r;
    }

    public void setcolor(int col) {
        color = col;
        fl.setBackgroundColor(color);
    }

    public int getcolor() {
        return color;
    }

    public void addview(View v) {
        if (v == null) return;
        Class<?> vclass;
        String vfrom;
        fl.addView(v);
        vclass = v.getClass();
        vfrom = vclass.getSimpleName();
        // The test is on the exact simple name, so views of other classes, including ImageView
        // subclasses with other names, go into the layout but are not tracked.
        if (!vfrom.equalsIgnoreCase("ImageView")) return;
        if (iv == null) iv = new ArrayList<>();
        iv.add((ImageView) v);
    }

    public void freeimage() {
        if (iv == null) return;
        PDF.close();
        // Each pass takes the head and removes it, so the list ends empty but non-null.
        for (; iv.size() > 0; ) {
            if (iv.get(0) instanceof GifImageView) {
                ((GifImageView)iv.get(0)).stop();
                iv.remove(0);
            }
            else {
                // Only a bitmap drawable holds a bitmap to recycle.
                BitmapDrawable bdall = (iv.get(0).getDrawable() instanceof BitmapDrawable) ?
                        (BitmapDrawable) iv.get(0).getDrawable() : null;
                if (bdall != null) {
                    Bitmap b = bdall.getBitmap();
                    b.recycle();
                }
                iv.get(0).setImageBitmap(null);
                iv.remove(0);
            }
        }
    }
}
