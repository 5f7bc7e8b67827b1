/*
 * Plays screen transitions over a FrameLayout using bitmap snapshots held in static fields, so all
 * callers share a single transition. A caller snapshots the screen with initprevious before
 * changing it, then calls doanim, which snapshots the new state and stacks ImageViews with the old
 * and new images over the live view. A Handler re-posts a Runnable every 10 or 20 ms to move, fade
 * or grow an overlay, and closeanim then removes the overlays so the live view shows through.
 */
package com.brirolio.misclib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ScreenAppear {

    static Bitmap previousview;
    static Bitmap newview;
    private static FrameLayout mainview;
    private static FrameLayout baseview;
    private static ImageView appearview;
    private static ImageView animview;
    private static int stepanimation;
    private static Handler customhandler;
    private static int positionanimation;
    /**
     * Draws an opaque circle first; SRC_IN then keeps raw's pixels only where that circle set
     * alpha, leaving the rest transparent. The output is always Misc.width by Misc.height,
     * whatever the size of raw.
     */
    private static Bitmap circleImage(Bitmap raw, int radius) {
        Bitmap output = Bitmap.createBitmap(Misc.width, Misc.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setColor(Color.parseColor("#000000"));
        canvas.drawARGB(0, 0, 0, 0); // fully transparent background
        canvas.drawCircle(Misc.width/2, Misc.height/2, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(raw, 0, 0, paint);

        return output;
    }

    private static Bitmap viewinimage(FrameLayout view){
        // Measuring and laying out at exactly Misc.width by Misc.height lets the view be drawn
        // into the bitmap even before it has been laid out on screen.
        view.measure(View.MeasureSpec.makeMeasureSpec(Misc.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(Misc.height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, Misc.width, Misc.height);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(Misc.width, Misc.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
    public static void initprevious(FrameLayout pview){
        // Stopping a running transition first removes its overlays before the snapshot is taken,
        // and it runs closeanim's clearing before the new previousview is stored rather than
        // after.
        if (animating()) closeanim();
        previousview = viewinimage(pview);
    }
    public static void initnew(FrameLayout pview){
        newview = viewinimage(pview);
    }
    public static void doanim(String typeanim,FrameLayout view){
        if (typeanim==null) return;
        stepanimation = Math.round(Misc.givesize(35));
        if(typeanim.equalsIgnoreCase("circle")){
            // The circle captures the view as it is now and grows it from the centre, so it needs
            // no earlier snapshot.
            initprevious(view);
            circle(view);
            return;
        }
        if(typeanim.equalsIgnoreCase("left")){
            // Slides and fades need the old image from an earlier initprevious; without one, the
            // call does nothing and the view simply changes.
            if (previousview==null) return;
            initnew(view);
            fromleft(view);
            return;
        }
        if(typeanim.equalsIgnoreCase("right")){
            if (previousview==null) return;
            initnew(view);
            fromright(view);
            return;
        }
        if(typeanim.equalsIgnoreCase("fade")){
            if (previousview==null) return;
            initnew(view);
            fadeinout(view);
        }
    }
    /**
     * Removing the overlays, and the frames still to come, also drops both snapshots, so each new
     * slide or fade needs a fresh initprevious.
     */
    private static void closeanim(){
        if(customhandler!=null) customhandler.removeCallbacksAndMessages(null);
        if(appearview!=null) mainview.removeView(appearview);
        if(animview!=null) mainview.removeView(animview);
        if(baseview!=null) mainview.removeView(baseview);
        baseview = null;
        appearview = null;
        animview = null;
        previousview=null;
        newview=null;

    }
    private static boolean animating(){
        return ((appearview!=null) || (animview!=null));
    }
    private static void placeview(View iview,int x){
        MiscView.placeview(iview,new MiscRect(x ,0, Misc.width, Misc.height));
    }
//FADE//

    private static void fadeinout(FrameLayout view) {
        mainview = view;
        // animview shows the old image fully opaque beneath appearview, which starts transparent,
        // so raising appearview's alpha cross-fades to the new image.
        animview = MiscView.initiv(null,new MiscRect(0 ,0, Misc.width, Misc.height));
        animview.setImageBitmap(previousview);
        mainview.addView(animview);
        appearview = MiscView.initiv(null,new MiscRect(0 ,0, Misc.width, Misc.height));
        appearview.setImageBitmap(newview);
        appearview.setImageAlpha(0);
        mainview.addView(appearview);
        positionanimation = 0;
        customhandler = new Handler();
        dofade.run();
    }
    private static Runnable dofade = new Runnable(){
        public void run() {
            // Alpha goes 45, 90, 135, 180 and 225; the sixth step, 270, reaches the 255 limit.
            // That gives five visible frames 10 ms apart before closeanim reveals the live view.
            positionanimation += 45;
            if (positionanimation>=255) {
                closeanim();
                return;
            }
            appearview.setImageAlpha(positionanimation);
            customhandler.postDelayed(dofade,10);
        }};
//RIGHT TO LEFT//

    private static void fromright(FrameLayout view) {
        mainview = view;
        animview = new ImageView(Misc.activity);
        animview.setImageBitmap(previousview);
        placeview(animview,0);
        mainview.addView(animview);
        appearview = new ImageView(Misc.activity);
        appearview.setImageBitmap(newview);
        // The new image starts one full width beyond the right edge, while the old image stays at
        // 0 beneath it.
        placeview(appearview,Misc.width);
        mainview.addView(appearview);
        positionanimation = 0;
        customhandler = new Handler();
        doanimright.run();
    }
    private static Runnable doanimright = new Runnable(){
        public void run() {
            positionanimation += stepanimation;
            if (positionanimation>Misc.width) {
                closeanim();
                return;
            }
            FrameLayout.LayoutParams glp = (FrameLayout.LayoutParams) appearview.getLayoutParams();
            // The margin is width minus progress. With Misc.width 1080 and a step of 40, it goes
            // 1040, 1000 and so on down to 0 on the 27th frame; the next value, 1120, exceeds the
            // width and ends the slide.
            glp.leftMargin = -positionanimation+Misc.width;
            appearview.setLayoutParams(glp);
            customhandler.postDelayed(doanimright,10);
        }};
//LEFT TO RIGHT//

    public static void fromleft(FrameLayout view) {
            mainview = view;
            animview = new ImageView(Misc.activity);
            animview.setImageBitmap(previousview);
            placeview(animview, 0);
            mainview.addView(animview);
            appearview = new ImageView(Misc.activity);
            appearview.setImageBitmap(newview);
            // This mirrors fromright: the new image starts one width beyond the left edge, and its
            // margin, progress minus width, climbs toward 0.
            placeview(appearview, -Misc.width);
            mainview.addView(appearview);
            positionanimation = 0;
            customhandler = new Handler();
            doanimleft.run();
        }
    private static Runnable doanimleft = new Runnable(){
        public void run() {
            positionanimation += stepanimation;
            if (positionanimation>Misc.width) {
                closeanim();
                return;
            }
            FrameLayout.LayoutParams glp = (FrameLayout.LayoutParams) appearview.getLayoutParams();
            glp.leftMargin = positionanimation-Misc.width;
            appearview.setLayoutParams(glp);
            customhandler.postDelayed(doanimleft,10);
        }};

//CIRCLE//

        public static void circle(FrameLayout view) {
            mainview = view;
            baseview = new FrameLayout(Misc.activity);
            // The opaque black layer hides the live view, so only the growing circle shows until
            // the end.
            baseview.setBackgroundColor(0xFF000000);
            placeview(baseview,0);
            mainview.addView(baseview);
            animview = new ImageView(Misc.activity);
            placeview(animview,0);
            mainview.addView(animview);
            positionanimation = 0;
            customhandler = new Handler();
            doanimcircle.run();
        }
        private static Runnable doanimcircle = new Runnable(){
        public void run() {
            positionanimation += stepanimation;
            // Once the radius passes half of Misc.height, the two overlays are removed directly
            // rather than through closeanim, so previousview still holds the snapshot afterward.
            if (positionanimation>Misc.height/2) {
                mainview.removeView(baseview);
                mainview.removeView(animview);
                return;
            }
            mainview.removeView(animview);
            animview = new ImageView(Misc.activity);
            animview.setImageBitmap(circleImage(previousview, positionanimation));
            // The view is a square of side 2r centred through its margins, and CENTER shows the
            // middle of the full-size clipped bitmap unscaled. With radius 40, the view is 80
            // pixels wide and placed 40 pixels left of the horizontal centre.
            animview.setScaleType(ImageView.ScaleType.CENTER);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.width = positionanimation*2;
            layoutParams.height = positionanimation*2;
            layoutParams.setMargins(Misc.width/2-positionanimation,Misc.height/2-positionanimation,0,0);
            animview.setLayoutParams(layoutParams);
            mainview.addView(animview);
            customhandler.postDelayed(doanimcircle,20);
        }};

}
