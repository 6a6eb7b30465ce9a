/*
 * Sets a track as ringtone, notification or alarm sound from its row's context menu, where groups
 * 1, 2 and 3 pick the kind. grants sets the write-settings app-op and the storage permission
 * before each case, and choose builds the row's menu, selects the entry and runs services. Success
 * is the RINGTONE_SET broadcast plus the system default of that kind pointing at a media-store row
 * flagged for it, holding the same bytes as the track's asset. Missing grants lead through
 * dialogs, the settings screen or a permission request, and refusals show toasts without starting
 * any service.
 */
package com.pritarex.hawksounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

/** A track set as ringtone (menu group 1), notification (2) or alarm sound (3) from its context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Action prefix stripped by lastBroadcast, leaving for example "RINGTONE_SET".
     */
    private static final String SET = "com.pritarex.hawksounds.SetRingtoneService.";
    private AppServices services;
    private Audio164790 screen;
    private RecyclerView recycler;

    @Before
    public void openScreen() {
        services = new AppServices();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.list)).performItemClick(null, 0, 0);
        screen = Robolectric.buildActivity(Audio164790.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Drops the activities started so far, so later checks see only what a menu choice starts.
        shadowOf(screen).clearNextStartedActivities();
        services.run();
        recycler = screen.findViewById(R.id.recycler);
    }

    /**
     * The write-settings op is set either way; storage is only ever granted, never revoked, here.
     */
    private void grants(boolean writeSettings, boolean storage) {
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) {
            shadowOf(screen.getApplication()).grantPermissions(STORAGE);
        }
    }

    /**
     * notifyDataSetChanged lets rows added to the playlist appear; returns the first entry of the
     * group, or null when that row's menu lacks it.
     */
    private MenuItem entry(int row, int group) {
        recycler.getAdapter().notifyDataSetChanged();
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int row, int group) {
        screen.onContextItemSelected(entry(row, group));
        services.run();
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppServices.idle();
    }

    private Playlist playlist() {
        return ((PlaylistAdapter) recycler.getAdapter()).playlist;
    }

    /**
     * The app's most recent broadcast with SET removed.
     */
    private String lastBroadcast() {
        List<Intent> intents = shadowOf(screen.getApplication()).getBroadcastIntents();
        return intents.get(intents.size() - 1).getAction().replace(SET, "");
    }

    /** The default sound of the type is the media-store entry flagged as that kind, holding the row's track. */
    private void assertSoundSet(int type, int row, String flag) throws Exception {
        assertEquals("RINGTONE_SET", lastBroadcast());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        try (Cursor cursor = screen.getContentResolver().query(uri, new String[]{"is_" + flag}, null, null, null);
             InputStream copy = screen.getContentResolver().openInputStream(uri);
             InputStream track = screen.getAssets().open(playlist().getItem(row).uri)) {
            cursor.moveToFirst();
            assertEquals(1, cursor.getInt(0));
            assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void withBothGrantsTheTrackBecomesTheDefaultSound() throws Exception {
        grants(true, true);
        choose(0, 1);
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, 0, "ringtone");
        choose(1, 2);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, 1, "notification");
        choose(2, 3);
        assertSoundSet(RingtoneManager.TYPE_ALARM, 2, "alarm");
    }

    /**
     * Declining the dialog starts nothing. Accepting opens the write-settings screen with request
     * code 50; once the op is allowed, the returned result, here code 0, lets the pending set
     * finish.
     */
    @Test
    public void withoutWriteSettingsTheSettingsScreenComesFirst() throws Exception {
        grants(false, true);
        choose(1, 2);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        choose(1, 2);
        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        grants(true, true);
        shadowOf(screen).receiveResult(settings.intent, 0, null);
        services.run();
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, 1, "notification");
    }

    /**
     * With a rationale, a dialog comes first and the request uses code 3, the alarm group; granted
     * (0) sets the alarm. Without a rationale the request is direct, code 2 for notification, and
     * a denial (-1) starts no service.
     */
    @Test
    public void withoutStorageThePermissionIsAskedAndItsResultDecides() throws Exception {
        grants(true, false);
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(2, 3);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[]{STORAGE}, new int[]{0});
        services.run();
        assertSoundSet(RingtoneManager.TYPE_ALARM, 2, "alarm");

        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        choose(0, 2);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{-1});
        assertNull(shadowOf(screen.getApplication()).peekNextStartedService());
    }

    @Test
    public void refusalsEachShowTheirToast() {
        grants(true, true);
        // The live stream becomes row 3, and setting it as notification sound is refused with a
        // toast naming that sound.
        playlist().items.add(new AudioItem("http://127.0.0.1/live", "Live", "", AudioItem.Type.LIVE_STREAM));
        choose(3, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // Taken while a phone is present; with no phone the ringtone entry disappears, and
        // selecting the old entry anyway shows the Wi-Fi toast.
        MenuItem ringtone = entry(0, 1);
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(0, 1));
        screen.onContextItemSelected(ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // Read-only external storage refuses with the storage toast; through all three refusals no
        // service was started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        choose(0, 3);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen.getApplication()).peekNextStartedService());
    }

    /**
     * A file track that does not exist ends in the ERROR broadcast and leaves no default
     * notification sound.
     */
    @Test
    public void aTrackThatCannotBeCopiedIsAnError() {
        grants(true, true);
        playlist().items.add(new AudioItem(screen.getFilesDir() + "/missing.wav", "Missing", "", AudioItem.Type.FILE));
        choose(3, 2);
        assertEquals("ERROR", lastBroadcast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }
}
