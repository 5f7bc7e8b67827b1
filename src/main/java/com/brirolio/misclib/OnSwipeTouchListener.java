/*
 * Touch listener that feeds a view's events to a GestureDetector and turns them into overridable
 * callbacks for four-way swipes, double taps and scroll deltas. Subclasses override only the hooks
 * they need; the rest are empty.
 */
package com.brirolio.misclib;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener
{

private final GestureDetector gestureDetector;

public OnSwipeTouchListener (Context ctx)
{
gestureDetector = new GestureDetector(ctx, new GestureListener());
}

@Override
public boolean onTouch(View v, MotionEvent event)
{
// Returning the detector's result consumes the events it handled.
return gestureDetector.onTouchEvent(event);
}

private final class GestureListener extends GestureDetector.SimpleOnGestureListener
{

private static final int SWIPE_THRESHOLD = 100;
private static final int SWIPE_VELOCITY_THRESHOLD = 100;
private float mx,my;

@Override
public boolean onDoubleTap(MotionEvent e)
{
onDoubleClick();
return true;
}
@Override
public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
{
// distanceX and distanceY are the previous position minus the current one, so dragging left gives
// a positive x; fractions are truncated.
onSimpleScroll((int)distanceX,(int)distanceY);
return true;
}

@Override
public boolean onDown(MotionEvent e)
{
// Claiming every down event keeps the detector receiving the rest of the gesture; without it,
// fling, scroll and double tap would not fire.
return true;
}

@Override
public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
{
boolean result = false;
try
	{
	float diffY = e2.getY() - e1.getY();
	float diffX = e2.getX() - e1.getX();
	// The larger displacement picks the axis; for example, dx 150, dy 40 and vx 300 exceed both
	// thresholds of 100 and trigger onSwipeRight.
	if (Math.abs(diffX) > Math.abs(diffY))
		{
		if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
			{
			if (diffX > 0)    onSwipeRight();
			else              onSwipeLeft();
			result = true;
			}
		}
	else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD)
		{
		if (diffY > 0)   onSwipeBottom();
		else             onSwipeTop();
		result = true;
		}
	}
catch (Exception e)
	{
	e.printStackTrace();
	}
return result;
}
}

public void onSwipeRight()    {}
public void onSwipeLeft()     {}
public void onSwipeTop()      {}
public void onSwipeBottom()   {}
public void onDoubleClick()   {}
public void onSimpleScroll(int x,int y)   {}

}
