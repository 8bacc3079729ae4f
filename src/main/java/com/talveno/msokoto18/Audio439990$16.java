package com.talveno.msokoto18;

/**
 * Listener for one remote request about a single item. Only failure codes -3 and -1 leave a
 * message behind.
 */
final class Audio439990$16 implements RemoteRequest.Listener {
    final Audio439990 audio;
    final AudioItem item;
    
    @Override
    public final void onComplete(final RemoteResult result) {
        Audio439990.access$3300(this.audio, this.item, result);
    }
    
    @Override
    public final void onFailure(final String message, final int code) {
        // Codes -3 and -1 store the message in errorMessage. Every other code is ignored and
        // leaves the previous errorMessage unchanged.
        switch (code) {
            case -3:
            case -1: {
                this.audio.errorMessage = message;
            }
            default:
                return;
        }
    }
    
    Audio439990$16(final Audio439990 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
}
