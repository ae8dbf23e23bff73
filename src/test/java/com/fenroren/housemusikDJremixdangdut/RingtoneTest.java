/*
 * Drives the ringtone, notification and alarm entries of Audio268944's context menu and checks the
 * system defaults that result. start launches the activity with storage mounted. choose fires a
 * menu item whose group picks the sound type and whose id picks the row. The checks compare a
 * type's default URI with the copy of the bundled asset tone_a.wav in the matching public folder.
 * Other tests switch the write-settings app op, the storage permission, the phone type and the
 * storage state, covering refusals, confirmations, and answers that arrive later through
 * onActivityResult and the permission-result dispatch.
 */
package com.fenroren.housemusikDJremixdangdut;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

/** Context-menu groups 1-3 set a bundled track as ringtone, notification or alarm. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Row index of the live stream in the track list, passed as the menu item id.
     */
    private static final int LIVE_STREAM_ROW = 3;

    private Host host;
    private Audio268944 activity;

    @Before
    public void start() {
        host = new Host();
        // Storage is mounted before the activity starts; the refusal test unmounts it later to
        // reach the no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Audio268944.class.getName());
        activity = Robolectric.buildActivity(Audio268944.class, launch).setup().get();
        host.settle();
    }

    private void allowWriteSettings(boolean allowed) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        // Checks that the app-op change reached Settings.System.canWrite, so no test runs on a
        // setting that did not take.
        assertEquals(allowed, Settings.System.canWrite(activity));
    }

    private void choose(int group, int row) {
        // The item id is the row index and the group is the sound type: 1 ringtone, 2
        // notification, 3 alarm.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.settle();
    }

    private Uri defaultOf(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(activity, type);
    }

    /** The default of the type is the copy of track 0 in the shared folder. */
    private void assertSet(int type, String folder) throws Exception {
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), "tone_a.wav");
        try (InputStream asset = activity.getAssets().open("tone_a.wav")) {
            // The copy's size must equal what available() reports for the freshly opened asset.
            assertEquals(asset.available(), copy.length());
        }
        assertEquals(Uri.fromFile(copy), defaultOf(type));
    }

    private void assertNothingSet() {
        assertNull(defaultOf(TYPE_RINGTONE));
        assertNull(defaultOf(TYPE_NOTIFICATION));
        assertNull(defaultOf(TYPE_ALARM));
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachGroupSetsTheTrackAsThatDefault() throws Exception {
        // Both checks pass up front, so each choice copies the file and sets the default without
        // asking first.
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        choose(1, 0);
        // Each type goes to its own public folder: ringtones, notifications and alarms.
        assertSet(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
        choose(2, 0);
        assertSet(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
        choose(3, 0);
        assertSet(TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void liveStreamNoStorageAndNoPhoneAreRefusedWithAToast() {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        choose(3, LIVE_STREAM_ROW);
        // The toast names the sound type, here the alarm sound, through a format argument.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        // PHONE_TYPE_NONE makes the ringtone entry refuse with the Wi-Fi toast and drop out of the
        // row's long-press menu.
        shadowOf(activity.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi),
                ShadowToast.getTextOfLatestToast());
        ListView list = activity.findViewById(R.id.recycler);
        list.getChildAt(0).performLongClick();
        ListAdapter menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        // The loop below checks that none of the remaining entries belongs to group 1.
        assertEquals(4, menu.getCount());   // info, notification, alarm, share
        for (int i = 0; i < menu.getCount(); i++)
            assertTrue(((MenuItem) menu.getItem(i)).getGroupId() != 1);

        // With storage unmounted the notification entry is refused too, and the final check shows
        // that none of these refusals set a default.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertNothingSet();
    }

    @Test
    public void writeSettingsAnswerCarriesOnOrClearsThePendingTrack() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        allowWriteSettings(false);
        // With write settings refused, choosing the alarm first shows a dialog, and confirming it
        // sends the user to the system settings screen.
        choose(3, 0);
        confirm();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        // The answers below are delivered with this same request code, 50.
        assertEquals(50, asked.requestCode);
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);   // still refused
        allowWriteSettings(true);
        // The first answer came while writing was still refused and dropped the pending track, so
        // this answer sets nothing even though writing is now allowed.
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);   // nothing pending now
        host.settle();
        assertNothingSet();

        allowWriteSettings(false);
        choose(2, 0);
        confirm();
        allowWriteSettings(true);
        // This time writing is already allowed when the answer arrives, so the pending
        // notification track is set.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
        assertSet(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
    }

    @Test
    public void storagePermissionAnswerCarriesOnOrSetsNothing() throws Exception {
        allowWriteSettings(true);
        // With a rationale due, choosing the ringtone first shows an explanation; confirming it
        // requests the storage permission with the group number as the request code.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(1, 0);
        confirm();   // the rationale
        // Denied: the pending ringtone is dropped and no default is set.
        answerPermission(1, PackageManager.PERMISSION_DENIED);
        assertNothingSet();

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        // Without a rationale the request goes out at once, so there is no dialog to confirm.
        choose(3, 0);
        answerPermission(3, PackageManager.PERMISSION_GRANTED);
        assertSet(TYPE_ALARM, Environment.DIRECTORY_ALARMS);
        // Only the alarm default is set; the earlier denied ringtone did not come back with this
        // grant.
        assertNull(defaultOf(TYPE_RINGTONE));
    }

    /** The system's answer to the last request, delivered as it delivers it. */
    private void answerPermission(int requestCode, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        // These are the extras the platform puts in a permission result: the requested names and
        // one result per name.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // Activity routes results for this who string to onRequestPermissionsResult, as it does
        // after the system's permission dialog.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                requestCode, Activity.RESULT_OK, answer);
        host.settle();
    }
}
