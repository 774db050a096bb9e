/*
 * Robolectric tests for the cities dialog: each opens it from the toolbar, clicks a row and checks
 * where the marker and camera end up. Row positions name different places per locale. An entry
 * without coordinates shows a message and leaves the marker as it was.
 */
package com.draretor.mylocationmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CitiesTest {
    /**
     * JUnit builds a new instance per test method, so each test gets a freshly launched activity.
     */
    private final MainActivity activity = Screen.launch();

    private ListView openCities() {
        // Clears older dialogs so getLatestDialog returns the one this action opens.
        ShadowDialog.reset();
        Screen.action(activity, R.id.action_cities);
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvCities);
    }

    /** Clicks a row as it is shown, then returns the name on it. */
    private String pick(ListView list, int row) {
        ListAdapter adapter = list.getAdapter();
        String name = String.valueOf(adapter.getItem(row));
        // Passes the adapter's own id for the row, as a real click would.
        list.performItemClick(adapter.getView(row, null, list), row, adapter.getItemId(row));
        Screen.idle();
        return name;
    }

    private void assertMarker(double lat, double lng) {
        LatLng position = activity.marker.getPosition();
        assertEquals(lat, position.latitude, 1e-4);
        assertEquals(lng, position.longitude, 1e-4);
        // Every city pick is expected to zoom to 7 and leave exactly one marker.
        assertEquals(7f, activity.googleMap.getCameraPosition().zoom, 0f);
        assertEquals(1, activity.googleMap.markers.size());
    }

    @Test
    public void searchAndPickMovesTheMap() throws InterruptedException {
        ListView list = openCities();
        assertEquals(244, list.getAdapter().getCount());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etSearch)).setText("panama c");
        // Filtering finishes on a background thread, so this polls up to 200 times at 10 ms, about
        // two seconds, until one row remains.
        for (int i = 0; i < 200 && list.getAdapter().getCount() != 1; i++) {
            Thread.sleep(10);
            Screen.idle();
        }
        assertEquals("Panama, Panama City", pick(list, 0));
        assertMarker(8.9824, -79.5199);
        assertEquals(false, dialog.isShowing());

        // Row 166 of the full list has no coordinates: a message appears and the marker stays at
        // Panama City.
        assertEquals("Antarctica", pick(openCities(), 166));
        assertEquals(activity.getString(R.string.no_ll_p_dialog_msg), Screen.latestMessage());
        assertMarker(8.9824, -79.5199);
    }

    @Test
    @Config(qualifiers = "es")
    public void spanishListSharesTheDefaultCoordinates() {
        assertEquals("Antártida", pick(openCities(), 166));
        assertEquals(activity.getString(R.string.no_ll_p_dialog_msg), Screen.latestMessage());
        assertEquals("Ucrania, Kiev", pick(openCities(), 228));
        assertMarker(50.4501, 30.5234);
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanListHasItsOwnOrderAndCoordinates() {
        ListView list = openCities();
        assertEquals("남극", pick(list, 228));
        assertEquals(activity.getString(R.string.no_ll_p_dialog_msg), Screen.latestMessage());
        // Nothing was picked before in this test, so an entry without coordinates leaves no marker
        // at all.
        assertNull(activity.marker);
        assertEquals("이집트, 카이로", pick(openCities(), 166));
        assertMarker(30.0444, 31.2357);
    }
}
