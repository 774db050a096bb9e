// Stand-in for the Maps street-view panorama: holds the position it is set to and writes it on its
// placeholder view; no imagery is drawn.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

public class StreetViewPanorama {
    TextView view;
    private LatLng position;

    public void setPosition(LatLng latLng) {
        position = latLng;
        if (view != null) view.setText("Street view\n" + latLng.latitude + ", " + latLng.longitude);
    }

    public LatLng getPosition() {
        return position;
    }
}
