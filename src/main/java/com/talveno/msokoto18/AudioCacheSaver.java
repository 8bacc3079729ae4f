/*
 * Saves one registered cache map to its private file in the background and broadcasts SAVED or
 * ERROR with the filename. It runs as a foreground service with a notification on the
 * "audio_cache" channel for as long as it is alive.
 */
package com.talveno.msokoto18;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to that private cache file. It is started with
 * startForegroundService, so it shows a notification on AudioCacheService's channel while it runs.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification id 2 here; the updater uses id 3.
        this.startForeground(2, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action = "com.talveno.msokoto18.AudioCacheSaver.broadcast.SAVED";
        try {
            // The map is looked up at save time, so the file holds whatever the map contains when
            // the write takes its lock.
            AudioCacheService.getCacheMap(filename).write(this, filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            action = "com.talveno.msokoto18.AudioCacheSaver.broadcast.ERROR";
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
