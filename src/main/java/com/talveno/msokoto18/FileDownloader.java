/*
 * Downloads one URL to one file in a background service and reports each stage by local broadcast.
 * Every broadcast carries all of the request's extras, so receivers can match it to the request.
 * An HTTP status outside 200 to 299 or a Content-Type in the unacceptable list is reported as
 * ERROR before any file is written. An IOException deletes the target file before ERROR is sent. A
 * successful run sends DOWNLOADING, then PROGRESS once per block read, then DOWNLOADED.
 */
package com.talveno.msokoto18;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH with one HTTP GET. Every broadcast carries the incoming extras:
 * DOWNLOADING at the start, PROGRESS after each block read, then DOWNLOADED, or ERROR with
 * EXTRA_ERROR_MESSAGE for an HTTP error status, a type in UNACCEPTABLE_MIME_TYPES or an I/O error.
 * An error leaves no partial file behind.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcast(final Intent request, final Intent result) {
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are added after the result's own, so a request extra with the same key
        // replaces the result's value.
        result.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void broadcastError(final Intent request, final String message) {
        this.broadcast(request, new Intent("com.talveno.msokoto18.FileDownloader.broadcast.ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // TO_PATH must be present; the File is built before anything else runs.
        final File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        this.broadcast(intent, new Intent("com.talveno.msokoto18.FileDownloader.broadcast.DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            final String accept = intent.getStringExtra("com.talveno.msokoto18.extra.ACCEPT_HEADER");
            // Without ACCEPT_HEADER, no Accept header is set here.
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // For example, 304 and 404 both give "HTTP 404 Not Found"-style messages and end the
            // handling with no file written.
            if (code < 200 || code > 299) {
                this.broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // A type such as "text/html; charset=utf-8" is compared without its parameters.
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.talveno.msokoto18.extra.UNACCEPTABLE_MIME_TYPES");
            // With an unacceptable list of ["text/html"], "text/html; charset=utf-8" is rejected.
            // A missing type or list skips the check.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                this.broadcastError(intent, "Unacceptable type " + type);
                return;
            }
            // getContentLengthLong gives -1 when the length is unknown, and that -1 is passed on
            // as TOTAL_BYTES.
            final long total = connection.getContentLengthLong();
            long done = 0;
            final byte[] buffer = new byte[8192];
            final InputStream in = connection.getInputStream();
            // FileOutputStream truncates an existing file at the target path.
            final OutputStream out = new FileOutputStream(file);
            try {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    // One broadcast per block of up to 8192 bytes, so a 1 MiB body sends at least
                    // 128 PROGRESS broadcasts. PROGRESS_BYTES is cumulative.
                    this.broadcast(intent, new Intent("com.talveno.msokoto18.FileDownloader.broadcast.PROGRESS")
                            .putExtra("com.talveno.msokoto18.extra.PROGRESS_BYTES", done)
                            .putExtra("com.talveno.msokoto18.extra.TOTAL_BYTES", total));
                }
            } finally {
                out.close();
                in.close();
            }
            this.broadcast(intent, new Intent("com.talveno.msokoto18.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException ex) {
            // Removes any partly written file before ERROR is reported.
            file.delete();
            this.broadcastError(intent, ex.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for a bad status or type.
                connection.disconnect();
            }
        }
    }
}
