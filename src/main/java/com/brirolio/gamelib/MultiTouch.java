/*
 * A plain holder of touch-tracking fields, visible within the package, with no logic of its own.
 */
package com.brirolio.gamelib;

public class MultiTouch {
	int nbtouch;
	int nbfingers;
	int numzone;
	boolean touching[];
	boolean waitend;
}
