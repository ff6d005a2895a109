package com.lorranix.offline.fullalbum;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. The track, bundled or
 * remote, is copied to the shared folder of that kind of sound, registered with the media store
 * and made the default. The outcome is broadcast locally (RINGTONE_SET or ERROR) and told with a
 * toast. The callers have checked the storage and settings permissions and that the track is no
 * live stream.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.lorranix.offline.fullalbum.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        int soundName = type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone;
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        boolean set = false;
        // A bundled track is read from folder/uri, or uri alone when there is no folder.
        try (InputStream in = item.isLocalAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : MetadataTask.open(new URL(item.uri)).getInputStream()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = store(in, Uri.parse(item.uri).getLastPathSegment(), directory, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                set = true;
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR")));
        final String message = getString(set ? R.string.ringtone_set : R.string.unable_to_set_ringtone,
                item.title, getString(soundName));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Copies the track into the shared folder of its kind of sound and registers the copy with the
     * media store. From Android 10 on, the media store makes the file and the copy goes through it.
     */
    private Uri store(InputStream in, String name, String directory, ContentValues values) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri uri = resolver.insert(table, values);
            if (uri != null) {
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                } catch (IOException e) {
                    resolver.delete(uri, null, null);
                    throw e;
                }
            }
            return uri;
        }
        File folder = Environment.getExternalStoragePublicDirectory(directory);
        folder.mkdirs();
        File file = new File(folder, name);
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return resolver.insert(table, values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
