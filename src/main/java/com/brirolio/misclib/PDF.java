/*
 * Shows one PDF page at a time in an ImageView using PdfRenderer on API 21 and above, keeping a
 * single viewer in static fields. init opens the file and renders page 0, then optionally attaches
 * a swipe listener that pages on vertical swipes. A double tap toggles between fit and actual
 * size, and drags pan the enlarged page within limits. close detaches the listener and releases
 * the renderer.
 */
package com.brirolio.misclib;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import java.io.IOException;

public class PDF
{

private static ImageView ivrenderer = null;
private static PdfRenderer renderer;
private static int pdfpage;
private static int width,height;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
private static void renderpdfpage()
{
if (Build.VERSION.SDK_INT < 21) return;
PdfRenderer.Page page = renderer.openPage(pdfpage);
// The page is rendered at four times its point size; a 612x792 page becomes a 2448x3168 bitmap,
// and ARGB_4444 halves memory compared with ARGB_8888.
width  = page.getWidth()*4;
height = page.getHeight()*4;
Bitmap bitmap = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_4444);
page.render(bitmap,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
ivrenderer.setImageBitmap(bitmap);
ivrenderer.invalidate();
// Only one page may be open at a time, so it is closed after rendering.
page.close();
}

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public static void init(ImageView iv,String pdffilename,boolean suportswipe)
{
if (Build.VERSION.SDK_INT < 21) return;
ivrenderer = iv;
if (ivrenderer == null) return;
ivrenderer.setScaleType(ImageView.ScaleType.FIT_CENTER);
ivrenderer.scrollTo(0,0);
try
	{
	// An IOException is swallowed, and the null check below then ends init if nothing was opened.
	renderer = new PdfRenderer(ParcelFileDescriptor.open(Misc.givefile(pdffilename),ParcelFileDescriptor.MODE_READ_ONLY));
	}
catch (IOException e)
	{
	}
if (renderer == null) return;

pdfpage = 0;
renderpdfpage();

if (! suportswipe) return;
ivrenderer.setOnTouchListener(new OnSwipeTouchListener(Misc.activity)
				 {
				 @TargetApi(Build.VERSION_CODES.LOLLIPOP)
				 public void onSwipeTop()
					    {
 					    // Paging is disabled while zoomed in (CENTER scale), so swipes only change
 					    // pages in fit mode.
 					    if (ivrenderer.getScaleType() == ImageView.ScaleType.CENTER) return;
					    pdfpage++;
					    // The page is clamped at the last page, so a swipe past the end does
					    // nothing.
					    if (pdfpage >= renderer.getPageCount())
					    	 {
					    	 pdfpage--;
					    	 return;
					    	 }
				         renderpdfpage();
					    }
				 @TargetApi(Build.VERSION_CODES.LOLLIPOP)
				 public void onSwipeBottom()
					    {
 					    if (ivrenderer.getScaleType() == ImageView.ScaleType.CENTER) return;
					    pdfpage--;
					    if (pdfpage < 0)
					    	 {
					    	 pdfpage++;
					    	 return;
					    	 }
				         renderpdfpage();
					    }
				 public void onDoubleClick()
					    {
					    // Returning to fit mode resets the scroll, because a panned offset would
					    // shift the fitted page.
					    if (ivrenderer.getScaleType() == ImageView.ScaleType.CENTER)
						    {
						    ivrenderer.setScaleType(ImageView.ScaleType.FIT_CENTER);
						    ivrenderer.scrollTo(0,0);
						    }
					    else
					    	 ivrenderer.setScaleType(ImageView.ScaleType.CENTER);
					    }
				 public void onSimpleScroll(int mx,int my)
					    {
					    if (ivrenderer.getScaleType() == ImageView.ScaleType.CENTER)
						    {
						    ivrenderer.scrollBy(mx,my);
						    // Panning is limited to half the overflow plus 50 pixels; with a
						    // 2448-pixel-wide bitmap in a 1080-pixel-wide view, xm is 684+50 =
						    // 734, so scrollX stays within -734..734, and a narrower bitmap stays
						    // at 0.
						    int xm = (width-ivrenderer.getWidth())/2;
						    if (xm < 0)
						    	 ivrenderer.setScrollX(0);
						    else
						    	 {
						    	 xm += 50;
						    	 if (ivrenderer.getScrollX() < -xm)      ivrenderer.setScrollX(-xm);
						    	 if (ivrenderer.getScrollX() > xm)       ivrenderer.setScrollX(xm);
						    	 }

						    int ym = (height-ivrenderer.getHeight())/2;
						    if (ym < 0)
						    	 ivrenderer.setScrollY(0);
						    else
						    	 {
						    	 ym += 50;
						    	 if (ivrenderer.getScrollY() < -ym)      ivrenderer.setScrollY(-ym);
						    	 if (ivrenderer.getScrollY() > ym)       ivrenderer.setScrollY(ym);
						    	 }
						    }
					    }
				 });
}
public static void close()
{
// This does nothing unless init set an image view.
if (ivrenderer == null) return;
ivrenderer.setOnTouchListener(null);
ivrenderer = null;
if (renderer != null)
	{
	renderer.close();
	renderer = null;
	}
}
}
