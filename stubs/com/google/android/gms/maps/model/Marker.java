// Stand-in for the Maps Marker: a position in its map's list of markers.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    private final List<Marker> markers;
    private final LatLng position;

    public Marker(List<Marker> markers, LatLng position) {
        this.markers = markers;
        this.position = position;
    }

    /** Removes the marker from its map. */
    public void remove() {
        markers.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }
}
