/*
 * Runs playlist jobs on a background worker. LOAD reads a saved playlist from app-private storage,
 * EXPAND builds a new playlist from the current one plus four string-array resources, SAVE writes
 * the current playlist to a file, and CANCEL stops loader and expander work. LOAD, EXPAND and SAVE
 * record their progress as a PlaylistStatus, both in a field and in SharedPreferences, so the
 * static readStatus, isLoading, isExpanding and isSaving helpers can poll it from any context.
 * Results go out as local broadcasts that carry filename, playlist id or status extras. A
 * successful LOAD or EXPAND replaces the static currentPlaylist, which EXPAND and SAVE then work
 * on, so those two need an earlier LOAD or setCurrentPlaylist call.
 */
package com.talveno.msokoto18;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Requests are queued and handled one at a time on a single worker thread by onHandleIntent, while
 * onStartCommand runs on the main thread; the volatile fields carry cancellation between the two
 * threads.
 */
public class Audio439990_PlaylistManager extends IntentService
{
    /**
     * Shared by all instances and by the static accessors. It is replaced only after a successful
     * LOAD or EXPAND, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL in onStartCommand and read by the LOAD and EXPAND handling in
     * onHandleIntent.
     */
    private volatile boolean _canceled;
    /**
     * Holds the most recent expander so that onStartCommand and onDestroy can cancel it.
     */
    private volatile Playlist.Expander _expander;
    /**
     * Holds the most recent loader, whether it reads a file or wraps a playlist being saved, so
     * that onStartCommand and onDestroy can mark it cancelled.
     */
    private volatile Playlist.Loader _loader;
    /**
     * Created in onCreate, which the platform calls before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast report its name.
     */
    private volatile PlaylistStatus loadStatus;

    static {
        Audio439990_PlaylistManager.currentPlaylist = null;
    }

    /**
     * The name given to super names the IntentService worker thread.
     */
    public Audio439990_PlaylistManager() {
        super("Audio439990_PlaylistManager");
        // Starts as UNKNOWN, the same value readStatus returns when nothing is stored.
        this.loadStatus = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist. A LOAD intent without the extra gets
     * DateUtils.DAY_IN_MILLIS, which is 24 hours.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.talveno.msokoto18.Audio439990.PlaylistManager.action.LOAD", null, context, Audio439990_PlaylistManager.class);
        intent.putExtra("com.talveno.msokoto18.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.talveno.msokoto18.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null whenever no usable playlist results. Cancellation returns null without
     * changing the status; a FAILED loader sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        this._loader = new Playlist.Loader();
        if (this._loader != null) {
            try {
                // The time is taken before the load, so the time spent reading the file does not
                // count toward the age.
                final long currentTimeMillis = System.currentTimeMillis();
                this._loader.load(this, filename);
                if (this._loader.state == Playlist.Loader.State.FAILED) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (this._loader.isCancelled() || this._loader.state == Playlist.Loader.State.FAILED) {
                    return null;
                }
                // Example: with the LOAD default of DAY_IN_MILLIS (86,400,000), a file stamped 25
                // hours ago gives an age of 90,000,000 and is reported STALE. A timestamp later
                // than now gives a negative age and is also STALE.
                if (maxAge > 0L) {
                    final long age = currentTimeMillis - this._loader.timestamp;
                    if (age < 0L || age > maxAge) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                // currentPlaylist is not set here; onHandleIntent sets it when it sends
                // PLAYLIST_LOADED.
                final Playlist pl = new Playlist(this._loader, this, (byte) 0);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(pl);
                return pl;
            } catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the value that setStatus writes to the same preferences file, so any component with a
     * context can check progress. When no value is stored, the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.talveno.msokoto18.Audio439990.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", unknown.name()));
        }
        return unknown;
    }

    /**
     * The action and broadcast names used below begin with this prefix; the extra keys use a
     * different one.
     */
    public static String getActionPrefix() {
        return "com.talveno.msokoto18.Audio439990.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio439990_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or any write error ends in ERROR_SAVING and an
     * ERROR broadcast. Success ends in SAVED and a PLAYLIST_SAVED broadcast that carries the
     * filename.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this._loader = new Playlist.Loader(pl);
            if (this._loader == null) {
                return;
            }
            try {
                final Playlist.Loader reader = this._loader;
                // The loader's state follows the save, so onDestroy and a CANCEL can see that a
                // write is in progress.
                reader.state = Playlist.Loader.State.SAVING;
                DataOutputStream dataOutputStream = null;
                try {
                    // In private mode an existing file of the same name is replaced.
                    dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
                    reader.write(dataOutputStream);
                    reader.state = Playlist.Loader.State.DONE;
                } catch (IOException ex) {
                    // Rethrown so that the outer catch skips the success path; the finally block
                    // still flushes and closes the stream.
                    reader.state = Playlist.Loader.State.FAILED;
                    throw ex;
                } finally {
                    // The nested finally closes the stream even when flush throws. An error from
                    // either call still reaches the outer catch and ends in ERROR_SAVING, even
                    // after the state was set to DONE.
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.flush();
                        } finally {
                            dataOutputStream.close();
                        }
                    }
                }
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.talveno.msokoto18.Audio439990.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.talveno.msokoto18.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException ex2) {
                ex2.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Updates both the field and the shared preference. commit writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus loadStatus) {
        this.loadStatus = loadStatus;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.talveno.msokoto18.Audio439990.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", loadStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra carries loadStatus, so callers set the status before calling this. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.talveno.msokoto18.Audio439990.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.talveno.msokoto18.PlaylistManager.extra.STATUS", this.loadStatus.name());
        if (filename != null) {
            intent.putExtra("com.talveno.msokoto18.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.talveno.msokoto18.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio439990_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Before teardown, a loader still LOADING or SAVING is marked CANCELLED unless the
        // recorded status is SAVING, and an expander still PENDING or RUNNING is cancelled.
        if (this.loadStatus != PlaylistStatus.SAVING && this._loader != null
                && (this._loader.state == Playlist.Loader.State.LOADING || this._loader.state == Playlist.Loader.State.SAVING)) {
            this._loader.state = Playlist.Loader.State.CANCELLED;
        }
        if (this._expander != null
                && (this._expander.state == Playlist.Expander.State.PENDING || this._expander.state == Playlist.Expander.State.RUNNING)) {
            this._expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread; a null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.talveno.msokoto18.Audio439990.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.talveno.msokoto18.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.talveno.msokoto18.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // Cancellation from any of the three sources wins over the load result. The
                    // status becomes CANCELLED_LOADING and an ERROR broadcast goes out, even if a
                    // playlist was loaded, and currentPlaylist is left unchanged.
                    if (this._canceled || (this._loader != null && this._loader.isCancelled())
                            || (this._expander != null && this._expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent intent2 = new Intent();
                                intent2.setAction("com.talveno.msokoto18.Audio439990.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent2.addCategory("android.intent.category.DEFAULT");
                                // currentPlaylist is replaced only on success, so a failed or
                                // stale load keeps the previous playlist for EXPAND and SAVE.
                                Audio439990_PlaylistManager.currentPlaylist = playlist;
                                intent2.putExtra("com.talveno.msokoto18.PlaylistManager.extra.FILENAME", filename);
                                intent2.putExtra("com.talveno.msokoto18.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(intent2);
                            }
                            return;
                        }
                        final Intent intent3 = new Intent();
                        intent3.setAction("com.talveno.msokoto18.Audio439990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent3.addCategory("android.intent.category.DEFAULT");
                        // STATUS here can be STALE, NOT_FOUND or ERROR_LOADING.
                        intent3.putExtra("com.talveno.msokoto18.PlaylistManager.extra.STATUS", this.loadStatus.name());
                        intent3.putExtra("com.talveno.msokoto18.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(intent3);
                        return;
                    }
                    this.broadcastError(filename, null);
                    return;
                }
                // Reached only when the filename extra is null or empty.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            }
            else if ("com.talveno.msokoto18.Audio439990.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio439990_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // The four arrays are read with these IDs, so each extra must name a
                    // string-array resource.
                    final int filesResId = intent.getIntExtra("com.talveno.msokoto18.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.talveno.msokoto18.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.talveno.msokoto18.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.talveno.msokoto18.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.talveno.msokoto18.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.talveno.msokoto18.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    // A CANCEL that arrived before this point skips expanding entirely and reports
                    // CANCELLED_EXPANDING with the current playlist's id.
                    if (this._canceled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        expanded = null;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this._expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.title);
                            if (this._expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.Expander expander = this._expander;
                                // The id and title go in through the constructor, and these four
                                // fields are assigned from the current playlist before expand
                                // runs.
                                expander.properties = currentPlaylist.properties;
                                expander.attributes = currentPlaylist.attributes;
                                expander.metadata = currentPlaylist.metadata;
                                expander.extras = currentPlaylist.extras;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                            else {
                                expanded = null;
                            }
                        }
                        else {
                            expanded = null;
                        }
                    }
                    else {
                        expanded = null;
                    }
                    // A cancel seen on the expander after expand wins over its result.
                    if (this._expander != null && this._expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, as LOAD hands it the
                        // loaded one. currentPlaylist is swapped to it only after this call.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent intent4 = new Intent();
                            intent4.setAction("com.talveno.msokoto18.Audio439990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent4.addCategory("android.intent.category.DEFAULT");
                            Audio439990_PlaylistManager.currentPlaylist = expanded;
                            intent4.putExtra("com.talveno.msokoto18.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(intent4);
                        }
                        // Saving happens after the EXPANDED broadcast, so listeners get
                        // PLAYLIST_EXPANDED before the status moves to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                        }
                    }
                    // A cancel seen before expanding was already reported above.
                    else if (!this._canceled) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                // With no current playlist, the ERROR broadcast carries only the ERROR_EXPANDING
                // status, with no filename or id.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
            else if ("com.talveno.msokoto18.Audio439990.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and turns a null current playlist or a missing
                // filename into ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio439990_PlaylistManager.currentPlaylist, intent.getStringExtra("com.talveno.msokoto18.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.talveno.msokoto18.Audio439990.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
        // earlier LOAD or EXPAND is still running on the worker; the volatile fields make the
        // change visible there.
        if (intent != null && "com.talveno.msokoto18.Audio439990.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this._canceled = true;
            if (this._loader != null) {
                this._loader.state = Playlist.Loader.State.CANCELLED;
            }
            if (this._expander != null) {
                this._expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent still goes to super, which queues it; onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
