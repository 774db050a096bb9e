/*
 * Helpers shared by the tests: launching MainActivity and letting it settle, running queued
 * main-looper work, picking toolbar items, and reading the camera and the message of the latest
 * dialog still showing.
 */
package com.draretor.mylocationmap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** What the tests do on the screen as a person would. */
class Screen {
    static MainActivity launch() {
        // setupActivity runs create through resume; idling afterwards lets work posted during
        // startup finish before the test looks.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        return activity;
    }

    static void idle() {
        // Runs every task queued on the main looper, so posted handlers and callbacks have
        // completed before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a toolbar action. */
    static void action(MainActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The map-type spinner in the toolbar. */
    static Spinner spinner(MainActivity activity) {
        return (Spinner) ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.spinner).getActionView();
    }

    static void assertCamera(MainActivity activity, double lat, double lng, float zoom) {
        CameraPosition camera = activity.googleMap.getCameraPosition();
        // A 1e-9 tolerance, and 0 for zoom, so the camera must be exactly where expected.
        assertEquals(lat, camera.target.latitude, 1e-9);
        assertEquals(lng, camera.target.longitude, 1e-9);
        assertEquals(zoom, camera.zoom, 0f);
    }

    static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when there is no dialog or it has closed, so a dismissed dialog's text is never
        // reported.
        return dialog == null || !dialog.isShowing() ? null
                : String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }
}
