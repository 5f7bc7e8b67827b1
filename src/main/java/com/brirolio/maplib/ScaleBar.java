/*
 * Draws a map scale bar as an ImageView overlay on a GoogleMap. onDraw hands off to
 * drawScaleBarPicture, which sets up the paints and line width. drawXMetric then measures how many
 * metres one inch of screen spans at the view's centre, picks a round length of 1, 2 or 5 times
 * 10^n and draws the bar, its end ticks and the label. Nothing is drawn while the map or its
 * projection is null.
 */
package com.brirolio.maplib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.widget.ImageView;

import com.brirolio.misclib.Misc;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

public class ScaleBar extends ImageView {

	float mXOffset = 10;
	float mYOffset = 50;
	float mXdpi;
	float mYdpi;
	int mTextSize = 12;
	float mLineWidth;
	public GoogleMap map = null;
	
	public ScaleBar(Context context, GoogleMap googleMap) {
		super(context);
		map = googleMap;
		
		// get the density
		mXdpi = context.getResources().getDisplayMetrics().xdpi;
		mYdpi = context.getResources().getDisplayMetrics().ydpi;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (map == null)  return;
		
		// save canvas state
		canvas.save();
		
		// draw image
		drawScaleBarPicture(canvas);
		
		// restore canvas
		canvas.restore();
	}

	private void drawScaleBarPicture(Canvas canvas) {
		Projection projection = map.getProjection();
		if (projection == null) return;
		
		// set parameters
		Paint blackPaint = new Paint();
		blackPaint.setColor(Color.BLACK);
		blackPaint.setAntiAlias(true);
		blackPaint.setStrokeWidth(mLineWidth);
		
		Paint textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(Misc.givesize(mTextSize));
		mLineWidth=Misc.givesize(3)/2;
		
		// calculate x metric
		this.drawXMetric(canvas, textPaint, blackPaint);
	}

	private void drawXMetric(Canvas canvas, Paint textPaint, Paint blackPaint) {
		Projection projection = map.getProjection();
		if (projection == null) return;
		
		// The two points are one inch (mXdpi pixels) apart and centred on the view, so meterDPI
		// below is metres per inch at the current zoom.
		LatLng p1 = projection.fromScreenLocation(new Point((int)((getWidth()/2) - (mXdpi/2)), getHeight()/2));
		LatLng p2 = projection.fromScreenLocation(new Point((int)((getWidth()/2) + (mXdpi/2)), getHeight()/2));
		
		Location l1 = new Location("ScaleBar location p1");
		Location l2 = new Location("ScaleBar location p2");
		l1.setLatitude(p1.latitude);
		l2.setLatitude(p2.latitude);
		l1.setLongitude(p1.longitude);
		l2.setLongitude(p2.longitude);

		float meterDPI = l1.distanceTo(l2);
		int linelength = 0;
		int units = 1;
		// pick the first 1/2/5 x 10^n length whose bar is at least a third of an inch
		while (linelength < (mXdpi/3.0)) {
			linelength = (int)(mXdpi * units / meterDPI);
			if (linelength < (mXdpi/3.0)) {
				linelength = (int)(mXdpi * 2 * units / meterDPI);
				if (linelength < (mXdpi/3.0)) {
					linelength = (int)(mXdpi * 5 * units / meterDPI);
					if (linelength < (mXdpi/3.0)) {
						units = units * 10;
					}
					else {
						units = units * 5;
					}
				}
				else {
					units = units * 2;
				}
			}
		}
		
		String lengthText = this.scaleBarLengthText(units);
		
		Rect bounds = new Rect();
		textPaint.getTextBounds(lengthText, 0, lengthText.length(), bounds);
		// The end ticks rise a fifth of the text height above the bar, and the label baseline sits
		// at their tops.
		int textpadding = (int)(bounds.height()/5.0);
		
		// Centres the bar within a span of Misc.givesize(300) pixels, so its left edge moves as
		// the chosen length changes.
		mXOffset=(Misc.givesize(300)-linelength)/2;
		// draw upper horizontal bar ruler
		canvas.drawRect(mXOffset, mYOffset, mXOffset + linelength, mYOffset + mLineWidth, blackPaint);
		
		// draw end vertical bar ruler
		canvas.drawRect(mXOffset + linelength - mLineWidth, mYOffset - mLineWidth - textpadding, mXOffset + linelength, mYOffset, blackPaint);
		
		// draw start vertical bar ruler
		canvas.drawRect(mXOffset, mYOffset - mLineWidth - textpadding, mXOffset + mLineWidth, mYOffset, blackPaint);
		
		canvas.drawText(lengthText, mXOffset + (linelength/2) - (bounds.width()/2), mYOffset-mLineWidth-textpadding, textPaint);
	}

	
	

	
	
	
	
	/**
	 * Units are 1, 2 or 5 times a power of ten, so any value of 1000 or more divides exactly: 5000
	 * gives "5 km".
	 */
	private String scaleBarLengthText(int length) {
		if (length >= 1000) {
			return (length/1000) + " km";
		}
		else {
			return length + " m";
		}
		
	}
}
