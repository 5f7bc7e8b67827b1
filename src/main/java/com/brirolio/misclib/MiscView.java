/*
 * Static factories that build Android widgets on Misc.activity and size and position them from a
 * MiscRect, resolved against the screen size held in Misc.width and Misc.height. Each init method
 * creates its view, applies its own styling and then calls placeview, which turns the rect into
 * FrameLayout margins. A single shared progress spinner is kept in a static field, so
 * showprogressbar and hideprogressbar should be given the same layout.
 */
package com.brirolio.misclib;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

public class MiscView
{

// -1 for width/height fills to the screen edge; -1 for x/y centers, other negatives align to the far edge
public static void placeview(View v,MiscRect rect)
{
// A null rect leaves the view's current layout params untouched.
if (rect == null) return;
int vh,vl,topmrg,lmrg;
// For example, with Misc.width 1080, l -1 and x 100, the width becomes 980 so the view reaches the
// right edge.
if (rect.l == -1) vl = Misc.width - rect.x;
else              vl = rect.l;
if (rect.h == -1) vh = Misc.height - rect.y;
else              vh = rect.h;

if      (rect.y <  0)
	{
	if      (rect.y == -1) topmrg = (Misc.height - vh)/2;
	else                   topmrg = Misc.height  - vh;
	}
else	topmrg = rect.y;
// With width 1080 and vl 200, x of -1 gives a left margin of (1080-200)/2 = 440, and x of -2 gives
// 880, flush with the right edge.
if      (rect.x <  0)
	{
	if      (rect.x == -1) lmrg = (Misc.width - vl)/2;
	else                   lmrg = Misc.width  - vl;
	}
else 	lmrg = rect.x;

// The WRAP_CONTENT sizes are overwritten straight away; only the explicit width, height and
// top-left margins position the view inside a FrameLayout parent.
FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
												        FrameLayout.LayoutParams.WRAP_CONTENT);
layoutParams.width = vl;
layoutParams.height= vh;
layoutParams.setMargins(lmrg,topmrg,0,0);
v.setLayoutParams(layoutParams);
}
//==============================================================================================
public static FrameLayout initv(MiscRect rect)
{
FrameLayout v = new FrameLayout(Misc.activity);
placeview(v,rect);
return v;
}
//==============================================================================================
public static ListView initlv(MiscRect rect)
{
ListView v = new ListView(Misc.activity);
placeview(v,rect);
v.setBackgroundColor(0xffffffff);
return v;
}
//==============================================================================================
public static VideoView initvv(MiscRect rect)
{
VideoView v = new VideoView(Misc.activity);
placeview(v,rect);
return v;
}
//==============================================================================================
public static ScrollView initsv(MiscRect rect)
{
ScrollView v = new ScrollView(Misc.activity);
placeview(v,rect);
return v;
}
//==============================================================================================
public static Switch initsw(MiscRect rect)
{
Switch v = new Switch(Misc.activity);
placeview(v,rect);
return v;
}
//==============================================================================================
public static ImageView initiv(String path,MiscRect rect)
{
ImageView v = new ImageView(Misc.activity);
// CENTER_CROP fills the whole rect and crops whatever overflows, rather than letterboxing.
v.setScaleType(ImageView.ScaleType.CENTER_CROP);
// If the bitmap fails to load, the view is still returned, just without an image.
Bitmap bmp = Misc.loadbitmap(Misc.givefile(path));
if (bmp != null) v.setImageBitmap(bmp);
placeview(v,rect);
return v;
}
//==============================================================================================
public static ImageView initassetiv(String path,MiscRect rect)
{
ImageView v = new ImageView(Misc.activity);
v.setScaleType(ImageView.ScaleType.CENTER_CROP);
Bitmap bmp = Misc.loadassetbitmap(path);
if (bmp != null) v.setImageBitmap(bmp);
placeview(v,rect);
return v;
}
//==============================================================================================
public static GifImageView initgif(String path,MiscRect rect)
{
// The asset is copied out to the file path first, because the GIF view reads from that file, not
// from assets; setFile must come before play.
Misc.copyfromasset(path,Misc.givefile(path));
GifImageView v = new GifImageView(Misc.activity);
placeview(v,rect);
v.setFile(Misc.givefile(path));
v.play();
return v;
}
//==============================================================================================
public static void setfont(TextView tv,String filename,float siz)
{
// Fonts come from assets/fonts; a name starting with "icomoon" uses .ttf, and every other name
// uses .otf.
if (filename.startsWith("icomoon")) tv.setTypeface(Typeface.createFromAsset(Misc.activity.getAssets(), "fonts/" + filename + ".ttf"));
else                               tv.setTypeface(Typeface.createFromAsset(Misc.activity.getAssets(), "fonts/" + filename + ".otf"));
// The size is in raw pixels, so callers must scale it themselves; it is not treated as sp.
tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,siz);
}
//==============================================================================================
public static int giveheight(TextView tv,int width)
{
// Width AT_MOST with an unspecified height yields the height the text needs when wrapped to that
// width; this overwrites the view's measured size until its next layout.
tv.measure(MeasureSpec.makeMeasureSpec(width,MeasureSpec.AT_MOST),MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
return tv.getMeasuredHeight();
}
//==============================================================================================
public static TextView inittv(MiscRect rect)
{
TextView v = new TextView(Misc.activity);
v.setBackgroundColor(0x00000000);
// Transparent background with centred text.
v.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
placeview(v,rect);
return v;
}
//==============================================================================================
public static EditText initet(MiscRect rect)
{
EditText v = new EditText(Misc.activity);
// Zero padding and a transparent background strip the usual underline look, so only the text shows
// in the rect.
v.setPadding(0,0,0,0);
v.setSingleLine();
v.setText("");
v.setBackgroundColor(0x00000000);
placeview(v,rect);
return v;
}
//==============================================================================================
public static WebView initwv(MiscRect rect)
{
WebView wv = new WebView(Misc.activity);
WebSettings settings = wv.getSettings();
settings.setBuiltInZoomControls (false);
settings.setLoadWithOverviewMode(true);
settings.setUseWideViewPort(true);
// JavaScript and DOM storage are on; pages loaded from file URLs still may not read other files or
// other origins.
settings.setJavaScriptEnabled(true);
settings.setDomStorageEnabled(true);
settings.setJavaScriptCanOpenWindowsAutomatically(true);
settings.setAllowFileAccessFromFileURLs(false);
settings.setAllowUniversalAccessFromFileURLs(false);
settings.setSupportMultipleWindows(true);
settings.setAllowContentAccess(true);
settings.setAllowFileAccess(true);
settings.setBlockNetworkLoads(false);
settings.setMediaPlaybackRequiresUserGesture(false);
settings.setAppCacheEnabled(true);
// LOAD_NO_CACHE makes every load go to the network rather than the HTTP cache.
settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
wv.setVerticalScrollBarEnabled(false);
wv.setOverScrollMode(View.OVER_SCROLL_NEVER);
wv.setScrollContainer(false);
placeview(wv,rect);
return wv;
}
//==============================================================================================
private static ProgressBar pbar = null;
//==============================================================================================
public static void showprogressbar(FrameLayout mainlayout)
{
// A repeated show is a no-op, so at most one spinner is ever added.
if (pbar != null) return;
pbar = new ProgressBar(Misc.activity,null,android.R.attr.progressBarStyleLarge);
// Centred at both axes with -1, 100 units square after Misc.givesize scaling.
MiscView.placeview(pbar,new MiscRect(-1,-1,Misc.givesize(100),Misc.givesize(100)));
mainlayout.addView(pbar);
}
//==============================================================================================
public static void hideprogressbar(FrameLayout mainlayout)
{
if (pbar != null)
	{
	mainlayout.removeView(pbar);
	}
// Cleared even when nothing was showing, so the next show builds a fresh spinner.
pbar = null;
}
//==============================================================================================
}
