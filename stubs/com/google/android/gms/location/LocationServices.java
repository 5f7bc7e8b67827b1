// Stand-in for Google Play services (the client library talks only to the Play services app of a phone, which no
// machine here has): only the members that this program calls.
// The fused provider hands on Android's LocationManager (GPS provider): its last known fix, and its
// updates forwarded on the main thread to the listener.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>();

    @SuppressLint("MissingPermission")
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        // One Android listener for each listener, so that asking twice registers once.
        private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

        private LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            // Only GPS, at the fastest interval; interval and priority are ignored, unlike the
            // real fused provider.
            manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.fastestInterval, 0,
                    forwarders.computeIfAbsent(listener, l -> l::onLocationChanged), Looper.getMainLooper());
        }
    };
}
