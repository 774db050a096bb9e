// Stand-in for Play services' LocationServices: the last fix comes from Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    /** The location API handed to GoogleApiClient.Builder.addApi. */
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        /** The newest last known fix of the enabled providers, or null when there is none. */
        public Location getLastLocation(GoogleApiClient client) {
            // No check that the client is connected here, unlike Play services, which throws
            // IllegalStateException for a client not yet connected.
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
            }
            return newest;
        }
    }
}
