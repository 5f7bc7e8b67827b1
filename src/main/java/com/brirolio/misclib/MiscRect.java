package com.brirolio.misclib;

// Rectangle of a view: x,y (left, top), l,h (width, height), read by MiscView.placeview
public class MiscRect
{
public int x,y,l,h;

/**
 * Values are kept as given, with no check of sign or size.
 */
public MiscRect(int x,int y,int l,int h)
{
this.x = x;
this.y = y;
this.l = l;
this.h = h;
}
}
