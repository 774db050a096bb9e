/*
 * Tests the map screen by driving MainActivity through Robolectric. Tapping the map moves its
 * single marker; the chosen map type, spinner and marker survive recreation. The my-location
 * action asks for fine location with code 2 and then shows the last known fix. The camera is kept
 * across launches, and Play services failures either start a resolution with code 20 or show an
 * error dialog.
 */
package com.draretor.mylocationmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * Taps dxDp density-independent pixels right of the map's horizontal centre; y is half of the
     * height less 50 dp, e.g. a 500 px map at density 1 is tapped at y 225.
     */
    private static void tap(MainActivity activity, float dxDp) {
        View map = activity.getFragmentManager().findFragmentById(R.id.map).getView();
        // At density 2 on an 800 px wide map, dxDp 64 gives x = 400 + 128 = 528.
        float x = map.getWidth() / 2f + dxDp * map.getResources().getDisplayMetrics().density;
        float y = (map.getHeight() - 50 * map.getResources().getDisplayMetrics().density) / 2f;
        // A down followed by an up at the same point reads as a click on the map.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void assertMarker(MainActivity activity, double lat, double lng) {
        assertEquals(1, activity.googleMap.markers.size());
        assertEquals(lat, activity.marker.getPosition().latitude, 1e-4);
        assertEquals(lng, activity.marker.getPosition().longitude, 1e-4);
    }

    @Test
    public void tapPutsTheOneMarkerThere() {
        MainActivity activity = Screen.launch();
        tap(activity, 0);
        assertMarker(activity, 28.619570, 77.088104);
        tap(activity, 64);  // a quarter of the 256 dp world at zoom 0
        // At zoom 0 the 256 dp world spans 360 degrees, so 64 dp right is 90 degrees east:
        // 77.088104 + 90 = 167.088104; latitude matches the first tap, which used the same row.
        assertMarker(activity, 28.619570, 167.088104);
    }

    @Test
    public void mapTypeAndMarkerSurviveRotation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.idle();
        // Spinner position 1 is the hybrid map type.
        Screen.spinner(controller.get()).setSelection(1);
        Screen.idle();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, controller.get().googleMap.getMapType());
        tap(controller.get(), 0);

        // Recreate destroys and rebuilds the activity as a rotation would, so type and marker must
        // be restored.
        controller.recreate();
        Screen.idle();
        MainActivity rotated = controller.get();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, rotated.googleMap.getMapType());
        assertMarker(rotated, 28.619570, 77.088104);
        Spinner spinner = Screen.spinner(rotated);
        // The spinner selection is restored too, not only the map type.
        assertEquals(1, spinner.getSelectedItemPosition());
        // Going back to 0 shows that the restored spinner still drives the map.
        spinner.setSelection(0);
        Screen.idle();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, rotated.googleMap.getMapType());
    }

    @Test
    public void myLocationAsksThenShowsTheLastFix() {
        MainActivity activity = Screen.launch();
        Screen.action(activity, R.id.action_location);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Code 2 is the code the result handler is called with below.
        assertEquals(2, request.requestCode);
        assertEquals(FINE, request.requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(FINE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // This last known GPS fix is what the action should show.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // 0 is PackageManager.PERMISSION_GRANTED; -1 below is PERMISSION_DENIED.
        activity.onRequestPermissionsResult(2, new String[]{FINE}, new int[]{0});
        assertMarker(activity, 48.8566, 2.3522);
        // My location zooms to 15, unlike the 7 of a city pick.
        assertEquals(15f, activity.googleMap.getCameraPosition().zoom, 0f);
    }

    @Test
    public void myLocationBranches() {
        MainActivity activity = Screen.launch();
        // A denial without rationale shows the not-allowed message.
        activity.onRequestPermissionsResult(2, new String[]{FINE}, new int[]{-1});
        assertEquals(activity.getString(R.string.loc_not_allowed), Screen.latestMessage());
        // With the rationale flag set, the same denial shows the reason instead.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        activity.onRequestPermissionsResult(2, new String[]{FINE}, new int[]{-1});
        assertEquals(activity.getString(R.string.loc_perm_req_reason), Screen.latestMessage());

        shadowOf(activity.getApplication()).grantPermissions(FINE);
        Screen.action(activity, R.id.action_location);
        // Permission held but no fix known: a dialog offers the location settings.
        assertEquals(activity.getString(R.string.no_location_detected), Screen.latestMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
        // Its positive button starts the location source settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(activity.marker);

        // A disconnected API client makes the action show the no-Google-API message instead.
        activity.apiClient.disconnect();
        Screen.action(activity, R.id.action_location);
        assertEquals(activity.getString(R.string.no_google_api_dialog_msg), Screen.latestMessage());
    }

    @Test
    public void stopKeepsTheCameraForTheNextLaunch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.idle();
        // Moves the camera without a tap, so only the stop can have saved it.
        controller.get().googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10.5, 20.25), 3));
        controller.pause().stop();
        ShadowDialog.reset();
        MainActivity next = Screen.launch();
        Screen.assertCamera(next, 10.5, 20.25, 3);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void playServicesCallbacks() {
        MainActivity activity = Screen.launch();
        // A result carrying a pending intent has a resolution, so the activity starts it for
        // result.
        PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE);
        activity.onConnectionFailed(new ConnectionResult(resolution));
        ShadowActivity.IntentSenderRequest started = shadowOf(activity).getLastIntentSenderRequest();
        // 20 is the request code the activity gives that resolution.
        assertEquals(20, started.requestCode);
        activity.onConnectionFailed(new ConnectionResult(resolution));
        // The second failure starts no new resolution.
        assertSame(started, shadowOf(activity).getLastIntentSenderRequest());

        MainActivity other = Screen.launch();
        ShadowDialog.reset();
        // No resolution: an error dialog is shown instead.
        other.onConnectionFailed(new ConnectionResult(null));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        other.apiClient.disconnect();
        // After a suspension the client is connected again.
        other.onConnectionSuspended(1);
        assertTrue(other.apiClient.isConnected());
    }
}
