/*
 * Marks one downloaded URL as cached in a cache file that may not be loaded. It uses the
 * registered map when there is one, otherwise it reads the file or starts empty, then writes the
 * result back. The broadcast, SAVED or ERROR, copies all of the request's extras, including KEY
 * and PATH, so a receiver can tell which download it concerns.
 */
package com.talveno.msokoto18;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file that is not the current one: in the map registered
 * under AUDIO_CACHE_FILENAME, else the one read from that file, else a new one, KEY is marked
 * cached at PATH and DOWNLOADED, and the file is written. The result broadcast carries the
 * intent's extras. Started with startForegroundService, like the saver.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.startForeground(3, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.talveno.msokoto18.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.talveno.msokoto18.extra.KEY");
        String action = "com.talveno.msokoto18.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A map read here is not registered, so it is dropped once written.
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    map.read(this, filename);
                } catch (FileNotFoundException ex) {
                    // A cache file that does not exist yet starts empty.
                }
            }
            map.setCached(key, true);
            map.setPath(key, intent.getStringExtra("com.talveno.msokoto18.extra.PATH"));
            // Status is set last, so a callback from setStatus on a registered map already finds
            // the item cached and its path set.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Any other IOException, from reading or writing, leads to the ERROR broadcast.
            map.write(this, filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            action = "com.talveno.msokoto18.AudioCacheUpdater.broadcast.ERROR";
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
