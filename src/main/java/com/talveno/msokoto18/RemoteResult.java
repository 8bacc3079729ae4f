/*
 * Pairs the 2xx status code with the whole body, which is stored as given and not copied.
 */
package com.talveno.msokoto18;

/**
 * The status code and body of a successful remote request.
 */
final class RemoteResult {
    final int code;
    final byte[] body;

    RemoteResult(final int code, final byte[] body) {
        this.code = code;
        this.body = body;
    }
}
