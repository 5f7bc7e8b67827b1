/*
 * Integer rectangle with inclusive edges, placed inside the rect of a GameFL. It can be centred,
 * moved to a touch point, scaled and initialised with clamping, and it is saved to and loaded from
 * JSON under the keys Left, Top, Right and Bottom. The placement methods measure from 0 against
 * the layout's width l() and height h().
 */
package com.brirolio.gamelib;

import org.json.JSONException;
import org.json.JSONObject;

public class GameRect {
    /**
     * Edges are inclusive, so width is right-left+1: a rect built at 10 with width 30 ends at 39.
     */
    protected int left,top,right,bottom;
    public static float ratio;
    public GameRect() {}

    public GameRect(int l,int t,int w,int h) {
        left=l; top=t; right=l+w-1; bottom=t+h-1;
    }

    public GameRect(JSONObject json) {
        if (json==null) return;
        // Reading stops at the first missing key, leaving that edge and any later ones at 0.
        try {
            left=json.getInt("Left");
            top=json.getInt("Top");
            right=json.getInt("Right");
            bottom=json.getInt("Bottom");
        } catch (JSONException e) {
        }
    }

    public JSONObject createjson() {
        JSONObject json = new JSONObject();
        try {
            json.put("Left", left);
            json.put("Top", top);
            json.put("Right", right);
            json.put("Bottom", bottom);
        } catch (JSONException e) {
        }
        return json;
    }

    public int l() {
        return right-left+1;
    }

    public int h() {
        return bottom-top+1;
    }
    /**
     * Centres within the layout's width, measured from 0: width 30 in a layout 100 wide gives left
     * 35 and right 64.
     */
    public void centerh(GameFL gfl) {
        int w=l();
        left=(gfl.grect.l()-w)/2;
        right=left+w-1;
    }
    public void centerv(GameFL gfl) {
        int h=h();
        top=(gfl.grect.h()-h)/2;
        bottom=top+h-1;
    }

    /**
     * Touch coordinates are converted by norme and then clamped so the rect stays inside the
     * layout. A rect wider or taller than the layout is pinned to 0.
     */
    public void move(int touchgx,int touchgy,GameFL gfl) {
        int w=l();
        int h=h();
        touchgx=norme(touchgx);
        if (touchgx<0) touchgx=0;
        if (l()+touchgx>gfl.grect.l())
            touchgx=gfl.grect.l()-l();
        if (touchgx<0) touchgx=0;
        touchgy=norme(touchgy);
        if (touchgy<0) touchgy=0;
        if (h()+touchgy>gfl.grect.h())
            touchgy=gfl.grect.h()-h();
        if (touchgy<0) touchgy=0;
        left=touchgx;
        top=touchgy;
        right=left+w-1;
        bottom=top+h-1;
    }

    // Returns the requested size (before the 20 minimum) over the resulting width
    private float scalex(float valeur,GameFL gfl) {
        int asked=(int)(l()*valeur), y=asked;
        if (y<20) y=20;
        if (left+y>gfl.grect.l()) {
            left=gfl.grect.l()-y;
            if (left<0) {
                left=0;
                right=gfl.grect.l()-1;
            }
            else right=left+y-1;
        }
        else right=left+y-1;
        return ((float)asked)/(right-left+1);
    }

    // Returns the requested size (before the 20 minimum) over the resulting height
    private float scaley(float valeur,GameFL gfl) {
        int asked=(int)(h()*valeur), y=asked;
        if (y<20) y=20;
        if (top+y>gfl.grect.h()) {
            top=gfl.grect.h()-y;
            if (top<0) {
                top=0;
                bottom=gfl.grect.h()-1;
            }
            else bottom=top+y-1;
        }
        else bottom=top+y-1;
        return ((float)asked)/(bottom-top+1);
    }

    /**
     * valy is divided by the width factor actually reached, and the width is redone if the height
     * gets clamped, so proportions hold. A 50x40 rect at left 10 in a layout 80 wide, scaled by 2,
     * gets width 80 (factor 1.25), so the height scales by 1.6 to 64.
     */
    public void scale(float valx,float valy,GameFL gfl) {
        valx=scalex(valx,gfl);
        if (valx!=1) valy=valy/valx;
        valy=scaley(valy,gfl);
        if (valy!=1) scalex(1/valy,gfl);
    }

    /**
     * Clamps the size to between 10 and the layout's size, then pulls the origin back so the rect
     * fits: left 50 with w 120 in a layout 100 wide becomes width 100 at left 0.
     */
    public void checkinit(int l,int t,int w,int h,GameFL gfl) {
        if (l<0) l=0;
        if (t<0) t=0;
        if (w<10) w=10;
        if (h<10) h=10;
        if (w>gfl.grect.l()) w=gfl.grect.l();
        if (h>gfl.grect.h()) h=gfl.grect.h();
        if (l+w>gfl.grect.l()) l=gfl.grect.l()-w;
        if (t+h>gfl.grect.h()) t=gfl.grect.h()-h;
        left=l; top=t; right=l+w-1; bottom=t+h-1;
    }

    public static int adapt(int v) {
        return Math.round(v*ratio);
    }
    public static int norme(int v) { return Math.round(v/ratio); }
}
