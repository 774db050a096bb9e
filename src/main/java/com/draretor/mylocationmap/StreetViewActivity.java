/*
 * Adds a panorama fragment filling the activity's content area and asks it for its panorama
 * asynchronously. When the panorama is ready, the callback reads the two stored strings, parses
 * them as doubles and moves the panorama there.
 */
package com.draretor.mylocationmap;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

/**
 * Shows the street-view panorama at the position MainActivity left in MapPrefs.
 */
public class StreetViewActivity extends AppCompatActivity implements OnStreetViewPanoramaReadyCallback {
    StreetViewPanorama panorama;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StreetViewPanoramaFragment fragment = new StreetViewPanoramaFragment();
        getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        fragment.getStreetViewPanoramaAsync(this);
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
        panorama = streetViewPanorama;
        // Double.valueOf throws if either string is null or not a number, so MapPrefs must be set
        // before this activity starts.
        panorama.setPosition(new LatLng(Double.valueOf(MapPrefs.getLatitude()), Double.valueOf(MapPrefs.getLongitude())));
    }
}
