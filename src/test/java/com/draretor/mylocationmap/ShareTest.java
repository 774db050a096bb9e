/*
 * Tests the share action. Without storage write permission it asks with code 3; once granted, it
 * saves a map snapshot as a digits-named JPEG under the app's external files, records it as a
 * media row and opens a chooser to send it, and the next share deletes the previous row. Also
 * covers unmounted storage, denials, and the double-back exit that deletes the last shared file
 * and its folder.
 */
package com.draretor.mylocationmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Before
    public void recordMediaRows() {
        // Robolectric's own media provider takes no _data column, which the app writes: the resolver
        // only records the rows here.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
    }

    /** Shares the map with the permission held; returns the shared file's path. */
    private static String share(MainActivity activity) {
        Screen.action(activity, R.id.action_send);
        // Takes the chooser this action started off the shadow's queue of started activities.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send Map", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the actual send intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpg", send.getType());
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(activity.getContentResolver()).getInsertStatements();
        // The latest insert is the snapshot this share recorded.
        ShadowContentResolver.InsertStatement row = rows.get(rows.size() - 1);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getUri());
        // The stream is the inserted row's URI, which begins with the collection URI.
        assertTrue(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith(row.getUri().toString()));
        // The DATA column holds the snapshot's path on disk.
        return row.getContentValues().getAsString(MediaStore.Images.Media.DATA);
    }

    private static String deletedPath(MainActivity activity) {
        List<ShadowContentResolver.DeleteStatement> deletes = shadowOf(activity.getContentResolver()).getDeleteStatements();
        // The first selection argument of the latest delete is the removed file's path.
        return deletes.get(deletes.size() - 1).getSelectionArgs()[0];
    }

    @Test
    public void shareAsksThenSendsTheSnapshot() {
        // Mounted storage, since unmounted storage stops the share with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Screen.launch();
        Screen.action(activity, R.id.action_send);
        // Code 3 is the storage request, matching the result call below.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        activity.onRequestPermissionsResult(3, new String[]{WRITE}, new int[]{0});
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.hasExtra(Intent.EXTRA_STREAM));
        // Index 0: the first insert in this test, the snapshot made right after the grant.
        String first = shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.DATA);
        File file = new File(first);
        assertEquals(new File(activity.getExternalFilesDir(null), "mapImg"), file.getParentFile());
        // The name is digits plus .jpg, and the snapshot was actually written.
        assertTrue(file.getName().matches("\\d+\\.jpg") && file.length() > 0);

        // A second share deletes the first snapshot's media row.
        share(activity);
        assertEquals(first, deletedPath(activity));
    }

    @Test
    public void shareBranches() {
        MainActivity activity = Screen.launch();
        // Set after launch, so only the share action meets unmounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Screen.action(activity, R.id.action_send);
        assertEquals(activity.getString(R.string.media_not_available), ShadowToast.getTextOfLatestToast());

        // -1 is PERMISSION_DENIED; without rationale the not-allowed dialog shows.
        activity.onRequestPermissionsResult(3, new String[]{WRITE}, new int[]{-1});
        assertEquals(activity.getString(R.string.storage_not_allowed), Screen.latestMessage());
        // With the rationale flag set, the reason is shown instead.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        activity.onRequestPermissionsResult(3, new String[]{WRITE}, new int[]{-1});
        assertEquals(activity.getString(R.string.storage_perm_req_reason), Screen.latestMessage());
    }

    @Test
    public void secondBackWithinTwoSecondsExitsAndCleansUp() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.idle();
        MainActivity activity = controller.get();
        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        // Leaves one shared file for the exit to remove.
        String shared = share(activity);

        // The first back only warns with a toast.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.back_pressed), ShadowToast.getTextOfLatestToast());
        // Sleeping past two seconds makes the next back count as a first press again, so it toasts
        // instead of exiting.
        Thread.sleep(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());

        // This back comes within two seconds of the last, so the activity finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The exit deletes the shared file's media row and the whole snapshot folder.
        assertEquals(shared, deletedPath(activity));
        assertFalse(new File(activity.getExternalFilesDir(null), "mapImg").exists());
        controller.pause().stop();
        // The default here is true, so only a stored false passes.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("NetChecked", true));
    }
}
