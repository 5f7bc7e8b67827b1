// Stand-in for the Google Maps client of Play services (it needs the Play services app and the map renderer of a
// phone, which no machine here has): only the members that this program calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
