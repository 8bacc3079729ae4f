/*
 * Drives the playlist manager service under Robolectric with save, load, expand and cancel
 * requests, then checks the broadcasts, the stored status and the current playlist that each
 * request leaves. setUp clears the static broadcast manager and the current playlist, registers
 * one receiver that records every manager broadcast, and builds a manager. run hands intents to
 * onStartCommand, drains the manager's worker looper and then the main looper so the broadcasts
 * arrive, and returns the last broadcast. Tests share state only through the static current
 * playlist, the app's files and its shared preferences.
 */
package com.talveno.msokoto18;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's action and broadcast names; without its trailing dot it is also the
     * name of the preferences file that holds the status, as the EXPANDING check below uses.
     */
    private static final String PREFIX = "com.talveno.msokoto18.Audio439990.PlaylistManager.";
    private static final String EXTRA = "com.talveno.msokoto18.PlaylistManager.extra.";

    /**
     * Filled in delivery order by the receiver; each test gets a new instance, so the list starts
     * empty and index 0 is that test's first broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private Audio439990_PlaylistManager manager;
    private Looper worker;

    @Before
    public void setUp() {
        this.app = RuntimeEnvironment.getApplication();
        // Statics outlive a test in Robolectric: the app of an earlier test keeps its receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio439990_PlaylistManager.setCurrentPlaylist(null);
        final IntentFilter filter = new IntentFilter();
        // Every broadcast kind the tests look at, so run finds the latest one whatever the
        // outcome.
        for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                PlaylistManagerTest.this.broadcasts.add(intent);
            }
        }, filter);
        this.startManager();
    }

    /** A new manager instance, as the system makes after a CANCEL's stopSelf. */
    private void startManager() {
        this.manager = Robolectric.buildService(Audio439990_PlaylistManager.class).create().get();
        // The IntentService's private worker looper; run idles it so the work queued by
        // onStartCommand runs before the assertions.
        this.worker = ReflectionHelpers.getField(this.manager, "mServiceLooper");
    }

    private static Intent action(final String name) {
        return new Intent(PREFIX + "action." + name);
    }

    /** Starts each intent, runs the manager's worker and delivers the broadcasts; returns the last. */
    private Intent run(final Intent... intents) {
        for (final Intent intent : intents) {
            // Every intent gets start id 1; with a paused worker all of them are queued before any
            // is handled, which the cancel test relies on.
            this.manager.onStartCommand(intent, 0, 1);
        }
        shadowOf(this.worker).idle();
        // LocalBroadcastManager delivers on the main looper, so this is idled only after the
        // worker has sent its broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException when nothing has been broadcast.
        return this.broadcasts.get(this.broadcasts.size() - 1);
    }

    private static Playlist playlist() {
        final Playlist playlist = new Playlist("p1", "Songs");
        playlist.properties.put("genre", "folk");
        // A null extra value and an item with no fields set check that the saved form keeps nulls
        // and empty items.
        playlist.extras.put("note", null);
        final AudioItem item = new AudioItem();
        item.source = "http://127.0.0.1/a.mp3";
        item.title = "A";
        playlist.items.add(item);
        playlist.items.add(new AudioItem());
        return playlist;
    }

    private static Intent expandIntent() {
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    @Test
    public void savedPlaylistLoadsBackEqual() {
        final Playlist saved = playlist();
        // SAVE stores whatever playlist is current, so it is set first.
        Audio439990_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", this.run(action("SAVE").putExtra(EXTRA + "FILENAME", "list")).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio439990_PlaylistManager.readStatus(this.app));
        // Cleared so the LOAD below must read the file instead of reusing the object in memory.
        Audio439990_PlaylistManager.setCurrentPlaylist(null);

        final Intent loaded = this.run(Audio439990_PlaylistManager.createLoadIntent(this.app, "list"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist current = Audio439990_PlaylistManager.getCurrentPlaylist();
        // A load also hands the same object to AudioService.
        assertSame(current, AudioService.getPlaylist());
        assertEquals(PlaylistStatus.FRESH, Audio439990_PlaylistManager.readStatus(this.app));
        assertEquals("Songs", current.title);
        assertEquals(saved.properties, current.properties);
        assertEquals(saved.extras, current.extras);
        assertEquals(2, current.items.size());
        assertEquals("http://127.0.0.1/a.mp3", current.items.get(0).source);
        assertEquals("A", current.items.get(0).title);
        assertNull(current.items.get(1).source);
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        // A missing file is reported by PLAYLIST_NOT_LOADED, not by ERROR.
        Intent result = this.run(Audio439990_PlaylistManager.createLoadIntent(this.app, "absent"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));

        Audio439990_PlaylistManager.setCurrentPlaylist(playlist());
        this.run(action("SAVE").putExtra(EXTRA + "FILENAME", "list"));
        // The file is made 25 hours old.
        final Path file = this.app.getFileStreamPath("list").toPath();
        final byte[] bytes = Files.readAllBytes(file);
        // Overwrites the long right after the leading four-byte version int, which the test treats
        // as the save time: 25 * 3600000 ms = 90,000,000 ms earlier.
        ByteBuffer.wrap(bytes).putLong(4, System.currentTimeMillis() - 25 * 3600000L);
        Files.write(file, bytes);
        // Without MAX_AGE a LOAD allows 24 hours.
        result = this.run(action("LOAD").putExtra(EXTRA + "FILENAME", "list"));
        assertEquals("STALE", result.getStringExtra(EXTRA + "STATUS"));

        // A LOAD with no FILENAME extra is reported by ERROR rather than PLAYLIST_NOT_LOADED.
        result = this.run(action("LOAD"));
        assertEquals(PREFIX + "broadcast.ERROR", result.getAction());
        assertEquals("ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void fileOfAnotherVersionFailsWithErrorLoading() throws Exception {
        final DataOutputStream out = new DataOutputStream(this.app.openFileOutput("old", 0));
        // Only a version int one above the loader's, so the load must fail on that header alone.
        out.writeInt(Playlist.Loader.VERSION + 1);
        out.close();
        final Intent result = this.run(Audio439990_PlaylistManager.createLoadIntent(this.app, "old"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio439990_PlaylistManager.getCurrentPlaylist());
        // A failed load leaves none of the busy states set.
        assertFalse(Audio439990_PlaylistManager.isLoading(this.app));
        assertFalse(Audio439990_PlaylistManager.isSaving(this.app));
        assertFalse(Audio439990_PlaylistManager.isExpanding(this.app));
        // EXPANDING counts as loading and saving both.
        this.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio439990_PlaylistManager.isLoading(this.app) && Audio439990_PlaylistManager.isSaving(this.app));
    }

    @Test
    public void expandBuildsFromArraysAndSavesAfter() {
        final Playlist current = playlist();
        Audio439990_PlaylistManager.setCurrentPlaylist(current);
        this.run(expandIntent().putExtra(EXTRA + "FILENAME", "list").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // One intent gives both broadcasts, the expansion before the save it triggers.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", this.broadcasts.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", this.broadcasts.get(1).getAction());
        final Playlist expanded = Audio439990_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.getPlaylist());
        assertEquals("p1", expanded.id);
        // Expansion keeps the id and properties of the current playlist and takes its items from
        // the resource arrays.
        assertEquals(current.properties, expanded.properties);
        final String[] files = this.app.getResources().getStringArray(R.array.playlist_files);
        final String[] titles = this.app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(files.length, expanded.items.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], expanded.items.get(i).source);
            assertEquals(titles[i], expanded.items.get(i).title);
        }
        assertEquals(PlaylistStatus.SAVED, Audio439990_PlaylistManager.readStatus(this.app));
    }

    @Test
    public void expandAndSaveWithoutPlaylistOrFilenameFail() {
        // With no current playlist the expand fails.
        Intent result = this.run(expandIntent());
        assertEquals(PREFIX + "broadcast.ERROR", result.getAction());
        assertEquals("ERROR_EXPANDING", result.getStringExtra(EXTRA + "STATUS"));

        result = this.run(action("SAVE").putExtra(EXTRA + "FILENAME", "list"));
        assertEquals("ERROR_SAVING", result.getStringExtra(EXTRA + "STATUS"));

        Audio439990_PlaylistManager.setCurrentPlaylist(playlist());
        // A playlist without a FILENAME also fails, and neither SAVE has written a file named
        // list.
        result = this.run(action("SAVE"));
        assertEquals("ERROR_SAVING", result.getStringExtra(EXTRA + "STATUS"));
        assertFalse(Arrays.asList(this.app.fileList()).contains("list"));
    }

    @Test
    public void cancelStopsLoadAndExpand() {
        // Paused so that LOAD and CANCEL both reach onStartCommand before the worker handles the
        // LOAD.
        shadowOf(this.worker).pause();
        Intent result = this.run(Audio439990_PlaylistManager.createLoadIntent(this.app, "absent"), action("CANCEL"));
        assertEquals("CANCELLED_LOADING", result.getStringExtra(EXTRA + "STATUS"));

        Audio439990_PlaylistManager.setCurrentPlaylist(playlist());
        // A fresh manager replaces the one the cancel stopped, and the first half's broadcasts are
        // dropped so the count below covers only the expand.
        this.startManager();
        this.broadcasts.clear();
        shadowOf(this.worker).pause();
        result = this.run(expandIntent(), action("CANCEL"));
        // Only the cancellation is broadcast, with no PLAYLIST_EXPANDED.
        assertEquals(1, this.broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", result.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio439990_PlaylistManager.readStatus(this.app));
        // The current playlist still has the two items of playlist(), so the cancelled expand left
        // it as it was.
        assertEquals(2, Audio439990_PlaylistManager.getCurrentPlaylist().items.size());
    }
}
