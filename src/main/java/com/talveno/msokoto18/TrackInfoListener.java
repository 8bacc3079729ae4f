/*
 * Callback through which a finished track-info lookup hands its result back.
 */
package com.talveno.msokoto18;

/**
 * Takes the result of a track-info lookup; info is null when the track has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
