/*
 * Performs one blocking HTTP GET and reports to the listener either the full body of a 2xx answer
 * or a failure message with a negative code. The return value of send tells which of the two
 * callbacks ran. Everything runs on the caller's thread, so a caller that may not block has to
 * call send from a worker thread.
 */
package com.talveno.msokoto18;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP GET of a URL, made on the calling thread.
 */
final class RemoteRequest {
    /**
     * onFailure gets code -3 for an HTTP error status and -1 for an I/O error.
     */
    interface Listener {
        void onComplete(RemoteResult result);

        void onFailure(String message, int code);
    }

    private final String url;

    RemoteRequest(final String url) {
        this.url = url;
    }

    /**
     * Returns true when the listener got the body of a 2xx answer, false after onFailure.
     */
    boolean send(final Listener listener) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(this.url).openConnection();
            final int code = connection.getResponseCode();
            // Any code outside 200-299, such as 404, fails with -3 before the body is read.
            if (code < 200 || code > 299) {
                listener.onFailure("HTTP " + code + " " + connection.getResponseMessage(), -3);
                return false;
            }
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final InputStream in = connection.getInputStream();
            try {
                final byte[] buffer = new byte[8192];
                int n;
                // Keeps appending chunks of up to 8192 bytes until read returns -1 at the end of
                // the stream.
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            listener.onComplete(new RemoteResult(code, body.toByteArray()));
            return true;
        } catch (IOException ex) {
            // A malformed URL, a refused connection and a broken read all arrive here and are
            // reported as -1.
            listener.onFailure(ex.toString(), -1);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
