// Stand-in for Google Play services (the client library talks only to the Play services app of a phone, which no
// machine here has): only the members that this program calls.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
