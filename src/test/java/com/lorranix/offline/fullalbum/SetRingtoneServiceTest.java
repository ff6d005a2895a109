/*
 * Tests SetRingtoneService by handing it the intent the screens send and checking the local
 * broadcasts, media rows and toasts that result. Before each test, listen registers a receiver on
 * the LocalBroadcastManager that records every RINGTONE_SET or ERROR broadcast by its short name.
 * Each call to set builds the service, runs the intent and drains the main looper before the test
 * asserts anything.
 */
package com.lorranix.offline.fullalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The broadcast actions and the extra keys all begin with this prefix, so the receiver can cut
     * it off and keep short names.
     */
    private static final String PREFIX = "com.lorranix.offline.fullalbum.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, PREFIX + "ERROR" is recorded as "ERROR".
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    /** Sends the intent the screens send and lets the service handle it. */
    private void set(String uri, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Song", "", TrackType.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the test thread instead of through the
        // IntentService queue, so the work is finished when it returns; idling the main looper
        // then delivers what the service posted there.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsABundledTrackAsEachDefaultSound() throws Exception {
        // The asset's bytes are kept so the copy behind each default sound can be compared with
        // them.
        byte[] track;
        try (InputStream in = app.getAssets().open("track1.mp3")) {
            track = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            set("track1.mp3", types[i]);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // Indexing by i relies on each set call producing exactly one broadcast, in order; any
            // extra or missing broadcast shifts the later checks.
            assertEquals("RINGTONE_SET", broadcasts.get(i));
            // The default URI must lead to a media row with the matching flag set to 1 and to
            // content byte-equal to the asset.
            try (Cursor row = app.getContentResolver().query(uri, new String[] {flags[i]}, null, null, null);
                 InputStream copy = app.getContentResolver().openInputStream(uri)) {
                assertTrue(row.moveToFirst());
                assertEquals(1, row.getInt(0));
                assertArrayEquals(track, copy.readAllBytes());
            }
            // The expected toast names the sound by index: 0 is the ringtone, 1 the notification
            // sound and 2 the alarm sound.
            assertEquals("Song is now the " + app.getString(i == 0 ? R.string.ringtone : i == 1 ? R.string.notification_sound
                    : R.string.alarm_sound), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void reportsATrackItCannotRead() {
        set("missing.mp3", RingtoneManager.TYPE_ALARM);
        // A list printed as "[ERROR]" means exactly one broadcast was sent, and no RINGTONE_SET.
        assertEquals("[ERROR]", broadcasts.toString());
        assertEquals("Unable to set Song as alarm sound", ShadowToast.getTextOfLatestToast());
    }
}
