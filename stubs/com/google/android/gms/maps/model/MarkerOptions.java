// Stand-in for the Maps MarkerOptions: only the position.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    public LatLng position;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }
}
