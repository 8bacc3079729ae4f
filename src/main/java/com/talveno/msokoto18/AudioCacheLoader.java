/*
 * Loads one audio cache file in the background and reports the outcome with a local broadcast. On
 * success the map is registered with AudioCacheService under the file's name, so other code can
 * reach it through getCacheMap. The result is LOADED, FILE_NOT_FOUND or ERROR, always with the
 * filename and MERGE_AND_DELETE flag of the request.
 */
package com.talveno.msokoto18;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file named by EXTRA_FILENAME into a new map and registers it with
 * AudioCacheService under that name. The result broadcast echoes EXTRA_FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action = "com.talveno.msokoto18.AudioCacheLoader.broadcast.LOADED";
        try {
            // The map gets no delete listener, and it is registered only when the whole file was
            // read.
            final AudioCacheMap map = new AudioCacheMap(null);
            map.read(this, filename);
            AudioCacheService.registerMap(filename, map);
        } catch (FileNotFoundException ex) {
            // A missing file is an expected outcome: it is reported without a stack trace and
            // nothing is registered.
            action = "com.talveno.msokoto18.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException ex) {
            ex.printStackTrace();
            action = "com.talveno.msokoto18.AudioCacheLoader.broadcast.ERROR";
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // MERGE_AND_DELETE defaults to false when the request did not carry it.
        result.putExtra("com.talveno.msokoto18.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.talveno.msokoto18.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
