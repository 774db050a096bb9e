/*
 * Tests that the street-view entry of the map-type spinner starts StreetViewActivity at the
 * marker, or at the camera target when there is no marker, and resets the spinner to its first
 * entry.
 */
package com.draretor.mylocationmap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreetViewTest {
    /** Picks street view in the spinner and returns where the started panorama stands. */
    private static LatLng openStreetView(MainActivity activity) {
        Spinner spinner = Screen.spinner(activity);
        // Position 2 opens street view instead of changing the map type.
        spinner.setSelection(2);
        Screen.idle();
        // The spinner is reset to 0 once street view is started.
        assertEquals(0, spinner.getSelectedItemPosition());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StreetViewActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records the started intent without running it, so the activity is built from
        // it here.
        StreetViewActivity streetView = Robolectric.buildActivity(StreetViewActivity.class, intent).setup().get();
        Screen.idle();
        return streetView.panorama.getPosition();
    }

    @Test
    public void streetViewStandsAtTheMarkerElseTheCameraTarget() {
        MainActivity activity = Screen.launch();
        LatLng position = openStreetView(activity);
        // No marker yet, so the launch camera target is used.
        assertEquals(28.619570, position.latitude, 1e-9);
        assertEquals(77.088104, position.longitude, 1e-9);

        // A map click places the marker that street view then follows.
        activity.onMapClick(new LatLng(35.6762, 139.6503));
        position = openStreetView(activity);
        assertEquals(35.6762, position.latitude, 1e-9);
        assertEquals(139.6503, position.longitude, 1e-9);
    }
}
