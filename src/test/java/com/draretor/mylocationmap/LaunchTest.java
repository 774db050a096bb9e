/*
 * Tests startup. The first launch with no network shows the map notice and, once it is closed, an
 * offline toast; the notice's checkbox is stored in preferences so a later launch shows only the
 * toast. Also checks the Korean start camera, the info action, and that a copy started from the
 * launcher that is not the task root finishes during create while a copy started otherwise does
 * not.
 */
package com.draretor.mylocationmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void firstLaunchShowsMapNoticeOnceAndOfflineToast() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the app sees itself offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.idle();
        MainActivity activity = controller.get();
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        // Five toolbar items, one of which holds the map-type spinner as its action view.
        assertEquals(5, toolbar.getMenu().size());
        assertTrue(toolbar.getMenu().findItem(R.id.spinner).getActionView() instanceof Spinner);
        assertTrue(activity.findViewById(R.id.adView).isShown());
        // Default camera target at zoom 0, as nothing was saved by an earlier run.
        Screen.assertCamera(activity, 28.619570, 77.088104, 0);

        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The offline toast waits until the notice is closed.
        assertNull(ShadowToast.getLatestToast());
        ((CheckBox) notice.findViewById(R.id.cbPricingChk)).setChecked(true);
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertFalse(notice.isShowing());
        assertEquals(activity.getString(R.string.internet_connection), ShadowToast.getTextOfLatestToast());
        // The checkbox flag is read only after the activity has paused and stopped.
        controller.pause().stop();
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("DoNotOpenChecked", false));

        // The check runs again after an exit, now with the toast alone.
        prefs.edit().putBoolean("NetChecked", false).commit();
        // Resets both shadows so the asserts below see only what the second launch shows.
        ShadowDialog.reset();
        ShadowToast.reset();
        Screen.launch();
        // The stored checkbox keeps the notice from showing again.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanLaunchStartsOverKorea() {
        // The Korean locale starts over Korea at zoom 5 instead of the default target.
        Screen.assertCamera(Screen.launch(), 37.553913, 127.968537, 5);
    }

    @Test
    public void infoActionShowsInfoDialog() {
        MainActivity activity = Screen.launch();
        Screen.action(activity, R.id.action_info);
        assertEquals(activity.getString(R.string.action_info_text), Screen.latestMessage());
    }

    @Test
    public void launcherCopyThatIsNotTaskRootFinishes() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> copy = Robolectric.buildActivity(MainActivity.class, launch);
        // Not task root: the launcher opened this copy over a task that already exists.
        shadowOf(copy.get()).setIsTaskRoot(false);
        assertTrue(copy.create().get().isFinishing());

        ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class);
        shadowOf(other.get()).setIsTaskRoot(false);
        // Without the launcher intent, the same case must not finish.
        assertFalse(other.create().get().isFinishing());
    }
}
