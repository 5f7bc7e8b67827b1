/*
 * Draws the altitude profile of a GPX's selected line into a bitmap for an ImageView, along the
 * width or, when rotate is set, down the height, and scrolls an enclosing scroll view over it.
 * Callers pass in the image view, scroll view, background, orientation and base size through the
 * setters before calling show(). show() sizes the image from the stage count and zoom factor, then
 * draws axes, the filled profile, labelled waypoints and the current position. It leaves the
 * scales, margin, nearest waypoint and msy in fields, which getPOI() and scroll() then read, so
 * both depend on the last show().
 */
package com.brilabex.walk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.brirolio.maplib.GPX;
import com.brirolio.maplib.Waypoint;
import com.brirolio.misclib.Misc;

public class Profil
{
	private ImageView iv;
	private int backgroundcolor;
	/**
	 * Size in pixels of the last drawn bitmap; show() rebuilds them from largeurbase and
	 * hauteurbase on each call, so zoom factors never compound.
	 */
	private int largeur;
	private int hauteur;
	private Waypoint proche=null;
	/**
	 * Pixels per metre of altitude, set from the maximum-altitude bracket in show(); altitude is
	 * drawn relative to the rounded base.
	 */
	private float scalex;
	/**
	 * Pixels per unit of waypoint distance along the distance axis.
	 */
	private float scaley;
	/**
	 * Margin in pixels before the first point on the distance axis; getPOI() relies on the value
	 * left by the last show().
	 */
	private float dy;
	private int largeurbase;
	private int hauteurbase;
	protected Activity activity;
	private float minscalerelief;//echelle d'ajustement à l'écran
	private float maxscalerelief;//echelle maximale d'affichage
	private float currentscalerelief;
	private View scroll;
	private boolean rotate;//profil affiche verticalement
	private int msy;//position de scroll de l'etape du point le plus proche

    public Profil(Activity ma)
    {
    	this.activity=ma;
    }
    public void setBackgroundcolor(int c)
    {
    	backgroundcolor=c;
    }
    public void setiv(ImageView iv)
    {
    	this.iv=iv;
    }
    public void setscroll(View vi)
    {
    	this.scroll=vi;
    }
    public void setrotate(boolean b)
    {
    	rotate=b;
    }
    public void setlh(int l,int h)
    {
    	largeurbase=l;
    	hauteurbase=h;
    }
    public Waypoint getproche()
    {
    	return proche;
    }
    public int getmsy()
    {
    	return msy;
    }
    public float getminscale()
    {
    	return minscalerelief;
    }
    public float getmaxscale()
    {
    	return maxscalerelief;
    }
    public float getcurrentscale()
    {
    	return currentscalerelief;
    }
    /**
     * Walks the same waypoints the label pass keeps: first, last and any with a comment, skipping
     * one closer than givesize(30) pixels to the previous kept one. A touch matches when y is
     * within givesize(15) of dy+distance*scaley and x is at least largeur-givesize(70). With dy
     * 30, scaley 0.1 and distance 2000 the label sits at 230, so y from 215 to 245 hits if
     * givesize(15) returns 15.
     */
    public Waypoint getPOI(GPX gpx,int x,int y)
    {
    	// Only the selected line, the one show() draws, is searched. A route without a line
    	// returns null.
    	if (gpx.nbsegs()==0)
    		return null;
		Waypoint[] wpt=gpx.givelineselected().wpt;
		int dx=-1;
		for (int i=0;i<wpt.length;i++)
    	{
   			if ((wpt[i].hascomment()) || (i==0) || (i==wpt.length-1)){
   				// A skipped waypoint leaves dx unchanged, so spacing is measured from the last
   				// kept label: kept at 100, 120 skipped, 135 kept when givesize(30) is 30.
   				if ((dx<0)||(((int)(dy+wpt[i].distance*scaley)-dx)>=Misc.givesize(30)))
   				{
   					dx=(int)(dy+wpt[i].distance*scaley);
   					if ((y>=dx-Misc.givesize(15))&&(y<=dx+Misc.givesize(15)))
   						if (x>=largeur-Misc.givesize(70))
   	   						return wpt[i];
   				}
   			}
    	}
    	return null;
    }
    /**
     * Returns false and draws nothing when the route has no segment. A factorrelief of 0 resets
     * the zoom to 1 and recomputes the zoom limits; any other value multiplies the stage-stretched
     * width and becomes the current scale.
     */
    public boolean show(float factorrelief,GPX gpx,Location maposition)
    {
    	if (rotate)
    		return showrotate(factorrelief,gpx,maposition);
    	if (gpx.nbsegs()==0)
			return false;
    	Waypoint[] wpt=gpx.givelineselected().wpt;
    	largeur=largeurbase;
		hauteur=hauteurbase;
		int etape=gpx.nbetape();
		// More stages give a wider image: with base width 1000, 3 stages give 1000*3*3/4 = 2250, 6
		// give 3000 and 12 give 4000.
		if (etape>1)
		{
			if ((etape>=2)&&(etape<5))
				largeur=largeur*etape*3/4;
			else if ((etape>=5)&&(etape<10))
				largeur=largeur*etape/2;
			else
				largeur=largeur*etape/3;
		}	
		if (factorrelief==0)
		{
			// minscalerelief is the factor that shrinks the stretched width back to the base
			// width, e.g. 1000/2250 ≈ 0.44. maxscalerelief keeps hauteur*largeur*factor under
			// 8388608 pixels: 400 by 2250 gives 9.32 minus 0.1.
			minscalerelief=((float)largeurbase)/((float)largeur);
			maxscalerelief=8388608f/(hauteur*largeur)-0.1f;
			currentscalerelief=1;
		}
		else
		{
			largeur=(int)((float)largeur*factorrelief);
			currentscalerelief=factorrelief;
		}
		
	    // The params are cast to RelativeLayout's; a new one is built only when none is set, and
	    // its size is overwritten right after.
	    RelativeLayout.LayoutParams pl = (RelativeLayout.LayoutParams)iv.getLayoutParams();
	    if (pl==null)
	    	pl=new RelativeLayout.LayoutParams(30,30);
	    pl.width=largeur;
	    pl.height=hauteur;
    	iv.setLayoutParams(pl);

    	// ARGB_4444 uses two bytes per pixel, half of ARGB_8888, which matters for these wide
    	// bitmaps.
    	Bitmap thumb=Bitmap.createBitmap(largeur,hauteur,Bitmap.Config.ARGB_4444);
    	thumb.eraseColor(backgroundcolor);
    	Canvas leCanvas = new Canvas(thumb);
		if (largeur>leCanvas.getMaximumBitmapWidth())
			largeur=leCanvas.getMaximumBitmapWidth();//ca fera un scroll
		//on trace les points 2 en 2
	    Paint paint=new Paint();
    	paint.setColor(Color.BLACK);
    	paint.setAntiAlias(true);
    	paint.setStrokeWidth(5);
    	Paint paint2=new Paint();
    	paint2.setColor(Color.BLACK);
    	paint2.setAntiAlias(true);
    	paint2.setTextSize(Misc.givesize(10));
		// Because the extremes start at 10000 and 0, altitudes all below 0 leave maxalt at 0.
		double minalt=10000;
		double maxalt=0;
		for (int i=0;i<wpt.length;i++)
		{
			if (wpt[i].altitude>maxalt)
				maxalt=wpt[i].altitude;
			if (wpt[i].altitude<minalt)
				minalt=wpt[i].altitude;
		}
		// The lower altitude bound drops a third of the range below the minimum and truncates to
		// hundreds: minalt 820 and maxalt 1420 give 820-200 = 620, then 600.
		int base=(int)((float)(minalt-(maxalt-minalt)*5/3/5)/100.0f)*100;
		if (base<0)
			base=0;
		// hrule reserves room under the baseline for distance labels and above the top for the
		// unit label.
		float hrule=Misc.givesize(20);//laisse de la place pour la derniere etiquette pour la coordonnee
		dy=Misc.givesize(30);//laisse de la place pour la derniere etiquette pour la coordonnee
		float ystep=0;
		float xstep=0;

		
		// maxalt picks the altitude span and label step: 1420 falls in the 1500 bracket, so scalex
		// is (hauteur-1.5*hrule)/1500 and labels go every 300 m.
		if (maxalt<500)
    	{
    		scalex=(hauteur-hrule*1.5f)/(500);
    		ystep=100;
    	}
    	else if (maxalt<1000)
    	{
    		scalex=(hauteur-hrule*1.5f)/(1000);
    		ystep=200;
    	}	
    	else if (maxalt<1500)
    	{
    		scalex=(hauteur-hrule*1.5f)/(1500);
    		ystep=300;
    	}	
    	else if (maxalt<2000)
    	{
    		scalex=(hauteur-hrule*1.5f)/(2000);
    		ystep=400;
    	}
    	else
    	{
    		scalex=(hauteur-hrule*1.5f)/(4000);
    		ystep=800;
    	}
    	// Distance is scaled from the last waypoint's distance alone, leaving dy pixels at each
    	// end.
    	scaley=(largeur-dy*2)/(float)(wpt[wpt.length-1].distance);
    	// xstep is the distance spanning a fifth of Misc.height, rounded down to its magnitude:
    	// 2500 becomes 2000, labelled 2, 4, 6 km.
    	xstep=Misc.height/5.0f/scaley;
    	if (xstep<1000)
    		xstep=100*(int)(xstep/100.0f);
    	else if (xstep<10000)
    		xstep=1000*(int)(xstep/1000.0f);
    	else if (xstep<100000)
    		xstep=10000*(int)(xstep/10000.0f);
    	else
    		xstep=100000*(int)(xstep/100000.0f);
    	// A raw step under 100 truncates to 0, which would never advance the label loop, so it is
    	// forced to 100.
    	if (xstep==0)
    		xstep=100;
    	
    	leCanvas.drawRect(dy*2/3, hrule*2/3, dy*2/3+4, hauteur-hrule*2/3, paint);
    	leCanvas.drawText("m",dy/5, hrule, paint2);

    	// Altitude labels start at base and stop before reaching the top margin.
    	for (int i=0;i*ystep*scalex+hrule<=hauteur-hrule;i++)
		{
			leCanvas.drawText(""+(int)(i*ystep+base),0,hauteur-i*ystep*scalex-hrule, paint2);
		}
		leCanvas.drawRect(dy*2/3, hauteur-hrule*2/3, largeur-dy*2/3, hauteur-(hrule*2/3+4), paint);
		if (xstep<1000)
			leCanvas.drawText("m",largeur-dy, hauteur-hrule/4, paint2);
		else
			leCanvas.drawText("km",largeur-dy, hauteur-hrule/4, paint2);
		for (int i=1;dy+i*xstep*scaley<=largeur-dy;i++)
		{
			if (xstep<1000)
				leCanvas.drawText(""+(int)(i*xstep), dy+i*xstep*scaley, hauteur-hrule/4, paint2);
			else
				leCanvas.drawText(""+(int)(i*xstep/1000), dy+i*xstep*scaley, hauteur-hrule/4, paint2);
		}
		float x,y;//precedent
		float x2=0,y2=0;
    	// The profile is filled with one-pixel columns from the baseline at hauteur-hrule up to
    	// the altitude height.
    	for (int i=0;i<wpt.length;i++)
    	{
    		//on trace
   			x=x2;
   			y=y2;
   			x2=(float)(dy+wpt[i].distance*scaley);
   			y2=(float)(hrule+(wpt[i].altitude-base)*scalex);
   			leCanvas.drawRect(x2, hauteur-hrule,x2+1, hauteur-y2,paint);
   			if (i>0)
   			{
				float dx=x2-x;
				// These locals shadow the dy field only inside this block; the label pass below
				// reads the field again.
				float dy=y2-y;
				// Slope between consecutive points, used to interpolate each column height between
				// x and x2.
				float tgt=dy/dx;
				float t=x+1;
				while (t<x2)
				{
					t++;
					leCanvas.drawRect(t, hauteur-hrule, t+1, hauteur-(y2-(x2-t)*tgt),paint);
				}   				
   			}
    	}
    	// dx holds the x of the last drawn label, so labels closer than givesize(30) pixels are
    	// dropped.
    	int dx=-1;
		for (int i=0;i<wpt.length;i++)
    	{
   			if ((wpt[i].hascomment()) || (i==0) || (i==wpt.length-1)){
   				if ((dx<0)||(((int)(dy+wpt[i].distance*scaley)-dx)>=Misc.givesize(30)))
   				{
   					dx=(int)(dy+wpt[i].distance*scaley);
   	   				// Draws a stem from the profile point up to givesize(30), where the pictogram
   	   				// and name sit.
   	   				leCanvas.drawRect((float)(dy+wpt[i].distance*scaley), (float)hauteur-(float)(hrule+(wpt[i].altitude-base)*scalex),(float)(dy+wpt[i].distance*scaley+2),Misc.givesize(30), paint);
   	   				Bitmap pict=wpt[i].displaypicto(gpx);
   	   				if (pict!=null)
   	   				{
	   	   				Rect r=new Rect((int)(dy+wpt[i].distance*scaley-Misc.givesize(15)),20,(int)(dy+wpt[i].distance*scaley+Misc.givesize(15)),20+Misc.givesize(30));
	   	   				leCanvas.drawBitmap(pict,null, r, null);
   	   				}
					leCanvas.drawText((int)(wpt[i].altitude)+" m",(float)(dy+wpt[i].distance*scaley)-Misc.givesize(12),Misc.givesize(70), paint2);
					if (wpt[i].name!=null)
					{
						Rect bounds=new Rect();
						String name=wpt[i].name;
						//on raccourcit le nom jusqu'a ce qu'il tienne
						while (true)
						{
							// The name loses one trailing character per pass until it fits under
							// givesize(26) pixels, and gets "..." once shortened.
							paint2.getTextBounds(name,0,name.length(),bounds);
							if (bounds.width()<Misc.givesize(26))
							{
								if (!name.equalsIgnoreCase(wpt[i].name))
									name=name+"...";
								leCanvas.drawText(name,(float)(dy+wpt[i].distance*scaley)-bounds.width()/2,18, paint2);
								break;
							}
							name=name.substring(0,name.length()-1);
						}

					}
   				}
   			}
    	}
		//position la plus proche sur la trace
		if (maposition!=null)
		{
			// The marker is drawn only when trackdistance() succeeds and disttrack is under 1000;
			// memoi, memoj and memok then index the nearest waypoint.
			if (gpx.trackdistance(maposition.getLatitude(), maposition.getLongitude()))
			{
				if (gpx.disttrack<1000)
				{
					Paint paint3=new Paint();
			    	paint3.setColor(Color.BLUE);
			    	paint3.setAntiAlias(true);
			    	proche=gpx.trk[gpx.memoi].seg[gpx.memoj].wpt[gpx.memok];
					leCanvas.drawCircle((float)(dy+proche.distance*scaley), (float)hauteur-(float)(hrule+(proche.altitude-base)*scalex+Misc.givesize(6)), Misc.givesize(4), paint3);
				}
			}
		}
		iv.setImageBitmap(thumb);
    	//msy speciale
		if (proche!=null)
		{
			// Walks back from the nearest waypoint to the closest one with a nonzero etape, or to
			// index 0: memok 57 with wpt[50] the last marked one gives msy from wpt[50].
			int i=gpx.memok;
			while ((i>0)&&(gpx.trk[gpx.memoi].seg[gpx.memoj].wpt[i].etape==0))
				i--;
			msy=(int)(dy+gpx.trk[gpx.memoi].seg[gpx.memoj].wpt[i].distance*scaley);
		}
		else
			msy=0;
	   	return true;
    }
    /**
     * Draws the same profile with axes swapped: altitude grows rightward from hrule and distance
     * runs down from dy. Distances are measured from the first waypoint's distance, and text and
     * pictograms are drawn under a 90-degree canvas rotation.
     */
    private boolean showrotate(float factorrelief,GPX gpx,Location maposition)
    {
    	if (gpx.nbsegs()==0)
			return false;
    	Waypoint[] wpt=gpx.givelineselected().wpt;
    	largeur=largeurbase;
		int etape=gpx.nbetape();
		// Past the early return nbsegs() is nonzero, so etape is 1 here and only factorrelief
		// changes the height.
		etape=gpx.nbsegs()>0?1:etape;
		hauteur=hauteurbase;
		if (etape>1)
		{
			if ((etape>=2)&&(etape<5))
				hauteur=hauteur*etape*3/4;
			else if ((etape>=5)&&(etape<10))
				hauteur=hauteur*etape/2;
			else
				hauteur=hauteur*etape/3;
		}	
		if (factorrelief==0)
		{
			minscalerelief=((float)hauteurbase)/((float)hauteur);
			maxscalerelief=8388608f/(hauteur*largeur)-0.1f;
			currentscalerelief=1;
		}
		else
		{
			hauteur=(int)((float)hauteur*factorrelief);
			currentscalerelief=factorrelief;
		}
		// Both FrameLayout and RelativeLayout parents are handled; the size is set the same way in
		// each.
		if (iv.getLayoutParams() instanceof FrameLayout.LayoutParams)
		{
		    FrameLayout.LayoutParams pl = (FrameLayout.LayoutParams)iv.getLayoutParams();
		    if (pl==null)
		    	pl=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		    pl.width=largeur;
		    pl.height=hauteur;
	    	iv.setLayoutParams(pl);
		}
		else
		{
		    RelativeLayout.LayoutParams pl = (RelativeLayout.LayoutParams)iv.getLayoutParams();
		    if (pl==null)
		    	pl=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		    pl.width=largeur;
		    pl.height=hauteur;
	    	iv.setLayoutParams(pl);
		}
    	Bitmap thumb=Bitmap.createBitmap(largeur,hauteur,Bitmap.Config.ARGB_4444);
    	thumb.eraseColor(backgroundcolor);
    	Canvas leCanvas = new Canvas(thumb);
		if (hauteur>leCanvas.getMaximumBitmapHeight())
			hauteur=leCanvas.getMaximumBitmapHeight();//ca fera un scroll quoique par forcement possible avec le rotate
		//on trace les points 2 en 2
	    Paint paint=new Paint();
    	paint.setColor(Color.BLACK);
    	paint.setAntiAlias(true);
    	paint.setStrokeWidth(5);
    	Paint paint2=new Paint();
    	paint2.setColor(Color.BLACK);
    	paint2.setAntiAlias(true);
    	paint2.setTextSize(Misc.givesize(10));
		double minalt=10000;
		double maxalt=0;
		for (int i=0;i<wpt.length;i++)
		{
			if (wpt[i].altitude>maxalt)
				maxalt=wpt[i].altitude;
			if (wpt[i].altitude<minalt)
				minalt=wpt[i].altitude;
		}
		int base=(int)((float)(minalt-((maxalt-minalt)*5/3/5))/100.0f)*100;
		if (base<0)
			base=0;
		float hrule=Misc.givesize(20);//laisse de la place pour la derniere etiquette pour la coordonnee
		dy=Misc.givesize(30);//laisse de la place pour la derniere etiquette pour la coordonnee
		float ystep=0;
		float xstep=0;
		if (maxalt<500)
    	{
    		// The altitude span is fitted to the width here, with the same brackets as show().
    		scalex=(largeur-hrule*1.5f)/(500);
    		ystep=100;
    	}
    	else if (maxalt<1000)
    	{
    		scalex=(largeur-hrule*1.5f)/(1000);
    		ystep=200;
    	}	
    	else if (maxalt<1500)
    	{
    		scalex=(largeur-hrule*1.5f)/(1500);
    		ystep=300;
    	}	
    	else if (maxalt<2000)
    	{
    		scalex=(largeur-hrule*1.5f)/(2000);
    		ystep=400;
    	}
    	else
    	{
    		scalex=(largeur-hrule*1.5f)/(4000);
    		ystep=800;
    	}
    	scaley=(hauteur-dy*2)/(float)(wpt[wpt.length-1].distance-wpt[0].distance);
    	xstep=Misc.height/5.0f/scaley;
    	if (xstep<1000)
    		xstep=100*(int)(xstep/100.0f);
    	else if (xstep<10000)
    		xstep=1000*(int)(xstep/1000.0f);
    	else if (xstep<100000)
    		xstep=10000*(int)(xstep/10000.0f);
    	else
    		xstep=100000*(int)(xstep/100000.0f);
    	if (xstep==0)
    		xstep=100;
    	leCanvas.drawRect(hrule*2/3, dy*2/3, largeur-hrule*2/3, dy*2/3+4, paint);
    	leCanvas.save();
		// Under rotate(90) a point (px, py) lands at screen (-py, px): the "m" at (dy/5,
		// -largeur+hrule) appears near the right edge, top.
		leCanvas.rotate(90);
		leCanvas.drawText("m",dy/5, -largeur+hrule, paint2);

		for (int i=0;i*ystep*scalex+hrule<=largeur-hrule;i++)
		{
			// Altitude labels run along the top: label i lands at screen x = i*ystep*scalex+hrule.
			leCanvas.drawText(""+(int)(i*ystep+base),0,-i*ystep*scalex-hrule, paint2);
		}
		leCanvas.restore();
		leCanvas.drawRect(hrule*2/3, dy*2/3, hrule*2/3+4, hauteur-dy*2/3, paint);
		leCanvas.save();
		leCanvas.rotate(90);
		if (xstep<1000)
			leCanvas.drawText("m",hauteur-dy, -hrule/4, paint2);
		else
			leCanvas.drawText("km",hauteur-dy, -hrule/4, paint2);
		// Distance labels run down the left edge at screen x = hrule/4.
		for (int i=1;dy+i*xstep*scaley<=hauteur-dy;i++)
		{
			if (xstep<1000)
				leCanvas.drawText(""+(int)(i*xstep), dy+i*xstep*scaley, -hrule/4, paint2);
			else
				leCanvas.drawText(""+(int)(i*xstep/1000), dy+i*xstep*scaley, -hrule/4, paint2);
		}
		leCanvas.restore();
		float x,y;//precedent
		float x2=0,y2=0;
    	for (int i=0;i<wpt.length;i++)
    	{
    		//on trace
   			x=x2;
   			y=y2;
   			y2=(float)(dy+(wpt[i].distance-wpt[0].distance)*scaley);
   			x2=(float)(hrule+(wpt[i].altitude-base)*scalex);
   			// Each row is a horizontal bar from hrule out to the altitude; rows between points are
   			// interpolated with the inverse slope tgt.
   			leCanvas.drawRect(hrule, y2, x2,y2+1, paint);
   			if (i>0)
   			{
				float dx=x2-x;
				float dy=y2-y;
				float tgt=dx/dy;
				float t=y+1;
				while (t<y2)
				{
					t++;
					leCanvas.drawRect(hrule, t, x2-(y2-t)*tgt, t+1,paint);
				}   				
   			}
    	}
		// The last label's position, down the y axis; the dy field is read as this.dy in the loop.
		int labely=-1;
		for (int i=0;i<wpt.length;i++)
    	{
   			if ((wpt[i].hascomment()) || (i==0) || (i==wpt.length-1)){
   				if ((labely<0)||(((int)(this.dy+(wpt[i].distance-wpt[0].distance)*scaley)-labely)>=Misc.givesize(30)))
   				{
   					labely=(int)(this.dy+(wpt[i].distance-wpt[0].distance)*scaley);
   					Bitmap pict=wpt[i].displaypicto(gpx);
   					if (pict!=null)
   					{
   						// After rotation this rectangle maps to screen x from largeur-givesize(30)
   						// to largeur, centred on the label's distance.
   						Rect r=new Rect((int)(this.dy+(wpt[i].distance-wpt[0].distance)*scaley-Misc.givesize(15)),-largeur,(int)(this.dy+(wpt[i].distance-wpt[0].distance)*scaley+Misc.givesize(15)),-largeur+Misc.givesize(30));
   						leCanvas.save();
   						leCanvas.rotate(90);
	   	   				leCanvas.drawBitmap(pict,null, r, null);
	   	   				leCanvas.restore();
   					}
 
   	   				// Leader line from the profile point to largeur-givesize(30), beside the
   	   				// pictogram.
   	   				leCanvas.drawRect((float)(hrule+(wpt[i].altitude-base)*scalex),(float)(this.dy+(wpt[i].distance-wpt[0].distance)*scaley),largeur-Misc.givesize(30),(float)(this.dy+(wpt[i].distance-wpt[0].distance)*scaley+2), paint);
					leCanvas.drawText((int)(wpt[i].altitude)+" m",largeur-Misc.givesize(70),(float)(this.dy+(wpt[i].distance-wpt[0].distance)*scaley)-Misc.givesize(2), paint2);
					if (wpt[i].name!=null)
					{
						Rect bounds=new Rect();
						paint2.getTextBounds(wpt[i].name,0,wpt[i].name.length(),bounds);
						// Names are right-aligned to end at largeur-givesize(33) and are not
						// shortened here.
						leCanvas.drawText(wpt[i].name,largeur-Misc.givesize(33)-bounds.width(),(float)(this.dy+(wpt[i].distance-wpt[0].distance)*scaley)+Misc.givesize(8), paint2);
					}
   				}
   			}
    	}
		//position la plus proche sur la trace
		if (maposition!=null)
		{
			if (gpx.trackdistance(maposition.getLatitude(), maposition.getLongitude()))
			{
				if (gpx.disttrack<1000)
				{
					Paint paint3=new Paint();
			    	paint3.setColor(Color.BLUE);
			    	paint3.setAntiAlias(true);
			    	proche=gpx.trk[gpx.memoi].seg[gpx.memoj].wpt[gpx.memok];
					// Like the plotted points, the circle is placed from the first waypoint's distance.
					leCanvas.drawCircle((float)(hrule+(proche.altitude-base)*scalex+Misc.givesize(6)),(float)(this.dy+(proche.distance-wpt[0].distance)*scaley), Misc.givesize(4), paint3);
				}
			}
		}
		iv.setImageBitmap(thumb);
    	//msy speciale
		if (proche!=null)
		{
			int i=gpx.memok;
			while ((i>0)&&(gpx.trk[gpx.memoi].seg[gpx.memoj].wpt[i].etape==0))
			{
				i--;
			}
			// msy uses the stage start's distance from the first waypoint, as it is drawn.
			msy=(int)(this.dy+(gpx.trk[gpx.memoi].seg[gpx.memoj].wpt[i].distance-wpt[0].distance)*scaley);
		}
		else
			msy=0;
	   	return true;
    }
    /**
     * With zoompmm 0 it scrolls to msy, only when a nearest waypoint exists. Otherwise it keeps
     * the content under pivot in place after the zoom changes from ancienzoom to the current
     * scale.
     */
    public void scroll(float zoompmm,float pivot,float ancienzoom)
    {
    	if (zoompmm==0)
	    {
	    	if (getproche()!=null)
	    	{   	 
	    		// The no-argument Handler binds to the calling thread's Looper, so this needs a
	    		// Looper thread such as the UI thread. The 100 ms delay lets the new layout size
	    		// from show() be applied first.
	    		new Handler().postDelayed(new Runnable()
	    		{
	    			@Override
	    			public void run()
	    			{
	    				if (rotate)
	    				{
	    					if (scroll instanceof ScrollView)
	    						((ScrollView)scroll).smoothScrollTo(0,msy);
	    				}
	    				else
	    					((HorizontalScrollView)scroll).smoothScrollTo(msy,0);
	    			}
	    		},100);
	    	}
	    }
	    else
		{
			if (rotate)
			{
				if (scroll instanceof ScrollView)
				{
					ScrollView scc=(ScrollView)scroll;
					// scrollY 500, pivot 200 and zoom from 1 to 2 give (700)*2-200 = 1200, so
					// content once at 700 stays under the pivot.
					float v=(scc.getScrollY()+pivot)*getcurrentscale()/ancienzoom-pivot;
					scc.scrollTo(0,(int)v);
				}
			}
			else
			{
				HorizontalScrollView hs=(HorizontalScrollView)scroll;
				// Same pivot rule along x for the horizontal profile.
				float h=(hs.getScrollX()+pivot)*getcurrentscale()/ancienzoom-pivot;
				hs.scrollTo((int)h,0);
			}

		}
    }
}
