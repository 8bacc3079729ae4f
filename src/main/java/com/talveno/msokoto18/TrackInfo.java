/*
 * Reads three fixed-width text fields at fixed offsets within the last 128 bytes, stopping each
 * field at its first zero byte.
 */
package com.talveno.msokoto18;

import java.nio.charset.StandardCharsets;

/**
 * The details of a track from the ID3v1 tag in the last 128 bytes of its file: artist, album and
 * year.
 */
final class TrackInfo {
    String primaryText;
    String secondaryText;
    String detailText;

    /**
     * Returns null when the data does not end in a tag starting with "TAG".
     */
    static TrackInfo fromId3v1(final byte[] data) {
        // For example, a 428-byte array puts the tag at 300 and the three fields at 333, 363 and
        // 393.
        final int tag = data.length - 128;
        // Testing tag < 0 first keeps arrays shorter than 128 bytes from being indexed out of
        // range.
        if (tag < 0 || data[tag] != 'T' || data[tag + 1] != 'A' || data[tag + 2] != 'G') {
            return null;
        }
        final TrackInfo info = new TrackInfo();
        info.primaryText = field(data, tag + 33, 30);
        info.secondaryText = field(data, tag + 63, 30);
        info.detailText = field(data, tag + 93, 4);
        return info;
    }

    /**
     * A field ends at its first zero byte; its padding is trimmed.
     */
    private static String field(final byte[] data, final int offset, final int length) {
        int end = offset;
        while (end < offset + length && data[end] != 0) {
            end++;
        }
        // ISO-8859-1 maps each byte to exactly one char, so any byte decodes.
        return new String(data, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
