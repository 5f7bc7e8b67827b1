/*
 * Callback type whose single method reports a changed location.
 */
package com.brirolio.maplib;

public abstract class FusedLocationReceiver {

    public abstract void onLocationChanged();

}
