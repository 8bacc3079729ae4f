/*
 * A named playlist of AudioItems with four string maps, plus two helpers that produce one. Loader
 * reads the private playlist file in a fixed order (version, timestamp, id, title, four maps, then
 * the items) and writes the same order back. Nullable strings are stored as a presence flag
 * followed by UTF text. Expander turns four parallel arrays into items and publishes the result
 * only when every item was added. Both helpers have a volatile state that another thread can set
 * to CANCELLED.
 */
package com.talveno.msokoto18;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named list of audio items with four maps of strings. Loader reads and writes it as a private
 * file; Expander builds it from four parallel string arrays.
 */
public class Playlist {
    /**
     * The public constructor always creates non-null maps and an empty item list.
     */
    public String id;
    public String title;
    public Map<String, String> properties;
    public Map<String, String> attributes;
    public Map<String, String> metadata;
    public Map<String, String> extras;
    public List<AudioItem> items;

    public Playlist(final String id, final String title) {
        this.id = id;
        this.title = title;
        this.properties = new HashMap<>();
        this.attributes = new HashMap<>();
        this.metadata = new HashMap<>();
        this.extras = new HashMap<>();
        this.items = new ArrayList<>();
    }

    /**
     * Takes the data that the loader read.
     */
    Playlist(final Loader loader, final Context context, final byte b) {
        this.id = loader.playlist.id;
        this.title = loader.playlist.title;
        this.properties = loader.playlist.properties;
        this.attributes = loader.playlist.attributes;
        this.metadata = loader.playlist.metadata;
        this.extras = loader.playlist.extras;
        this.items = loader.playlist.items;
    }

    /**
     * Reads a playlist file, or writes one for the playlist it was made with. A file whose format
     * version is not VERSION leaves the state FAILED. Setting the state to CANCELLED stops a load
     * between items.
     */
    public static class Loader {
        public enum State { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Written first in each playlist file; load sets FAILED for any other value.
         */
        static final int VERSION = 1;

        /**
         * Volatile so a CANCELLED set on another thread is seen between items.
         */
        volatile State state = State.LOADING;
        /**
         * The time the file was written, as stored in it. A Loader made from a playlist keeps 0
         * until a load.
         */
        long timestamp;
        private Playlist playlist;

        public Loader() {
        }

        public Loader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file does not exist.
         */
        public void load(final Context context, final String filename) throws IOException {
            final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                if (in.readInt() != VERSION) {
                    // A wrong version returns normally with FAILED; no exception is thrown.
                    this.state = State.FAILED;
                    return;
                }
                this.timestamp = in.readLong();
                // Java evaluates arguments left to right, so the id is read before the title,
                // matching write's order.
                this.playlist = new Playlist(readString(in), readString(in));
                this.playlist.properties = readMap(in);
                this.playlist.attributes = readMap(in);
                this.playlist.metadata = readMap(in);
                this.playlist.extras = readMap(in);
                final int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    // A cancelled load returns with the items read so far in the playlist and the
                    // state left at CANCELLED.
                    if (this.isCancelled()) {
                        return;
                    }
                    final AudioItem item = new AudioItem();
                    item.source = readString(in);
                    item.title = readString(in);
                    item.description = readString(in);
                    item.trackType = readString(in);
                    this.playlist.items.add(item);
                }
                // Checked again so a cancel after the last item is not overwritten by DONE.
                if (!this.isCancelled()) {
                    this.state = State.DONE;
                }
            } finally {
                in.close();
            }
        }

        /**
         * The timestamp written is the time of writing.
         */
        public void write(final DataOutputStream out) throws IOException {
            out.writeInt(VERSION);
            // The timestamp written is the time of writing, not the value read by load.
            out.writeLong(System.currentTimeMillis());
            writeString(out, this.playlist.id);
            writeString(out, this.playlist.title);
            writeMap(out, this.playlist.properties);
            writeMap(out, this.playlist.attributes);
            writeMap(out, this.playlist.metadata);
            writeMap(out, this.playlist.extras);
            out.writeInt(this.playlist.items.size());
            for (final AudioItem item : this.playlist.items) {
                writeString(out, item.source);
                writeString(out, item.title);
                writeString(out, item.description);
                writeString(out, item.trackType);
            }
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        /**
         * A null string is written as a false flag, so it reads back as null.
         */
        private static void writeString(final DataOutputStream out, final String s) throws IOException {
            // The flag always comes first, so readString can tell null apart from "".
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }

        private static String readString(final DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeMap(final DataOutputStream out, final Map<String, String> map) throws IOException {
            out.writeInt(map.size());
            for (final Map.Entry<String, String> entry : map.entrySet()) {
                writeString(out, entry.getKey());
                writeString(out, entry.getValue());
            }
        }

        private static Map<String, String> readMap(final DataInputStream in) throws IOException {
            final int size = in.readInt();
            final Map<String, String> map = new HashMap<>();
            for (int i = 0; i < size; i++) {
                // The key is read before the value because arguments are evaluated left to right.
                // A null key is accepted by HashMap.
                map.put(readString(in), readString(in));
            }
            return map;
        }
    }

    /**
     * Builds a playlist with one item per file from four parallel arrays. cancel() stops it
     * between items, and then getPlaylist() stays null.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile so cancel() from another thread is seen between items.
         */
        volatile State state = State.PENDING;
        /**
         * These maps are handed to the new playlist by reference and are null unless set before
         * expand runs.
         */
        Map<String, String> properties;
        Map<String, String> attributes;
        Map<String, String> metadata;
        Map<String, String> extras;
        private final String id;
        private final String title;
        private Playlist playlist;

        public Expander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        public Expander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            // A cancel before expand starts keeps the state CANCELLED and leaves getPlaylist()
            // null.
            if (this.isCancelled()) {
                return this;
            }
            this.state = State.RUNNING;
            final Playlist playlist = new Playlist(this.id, this.title);
            playlist.properties = this.properties;
            playlist.attributes = this.attributes;
            playlist.metadata = this.metadata;
            playlist.extras = this.extras;
            // Each array is indexed by the position in files, so a shorter titles, descriptions or
            // trackTypes array throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                if (this.isCancelled()) {
                    return this;
                }
                final AudioItem item = new AudioItem();
                item.source = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.trackType = trackTypes[i];
                playlist.items.add(item);
            }
            // The playlist is published only after every item is added, so readers never see a
            // partial list.
            this.playlist = playlist;
            this.state = State.DONE;
            return this;
        }

        public Playlist getPlaylist() {
            return this.playlist;
        }

        public void cancel() {
            this.state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }
    }
}
