/*
 * Shows the playlist's titles in a list and acts on taps and long presses. onCreate registers for
 * playlist broadcasts, binds the audio cache service and asks the playlist manager to load the
 * saved playlist; the receiver then either fills the adapter or requests an expansion from the
 * bundled arrays when nothing could be loaded. A tap sends the item's source to the cache service
 * for download. A long press fetches track info on a worker thread and, through the nested
 * listener and runnables, fills the info fields, composes the text and swaps dialog 3 for dialog 2
 * on the UI thread.
 */
package com.talveno.msokoto18;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The main screen: the titles of the playlist. A tap downloads an item into the audio cache; a
 * long press shows its track info, looked up from its source. Dialog 3 shows while the lookup
 * runs, dialog 2 shows the info.
 */
public class Audio439990 extends ListActivity {
    /**
     * Name of the private playlist file: it is loaded in onCreate and is also the file an
     * expansion is asked to save to.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * Cache file that the cache service is told to use each time the binding connects.
     */
    static final String CACHE_FILENAME = "audio_cache";

    /**
     * Set by TrackInfoRequestListener for failure codes -3 and -1, and cleared whenever a lookup
     * reaches dialog 2.
     */
    String errorMessage;
    /**
     * Title of dialog 2. The fields after it are the lines of its message, which composeInfoText
     * joins in declaration order.
     */
    String infoTitle;
    String infoPrimary;
    String infoSecondary;
    String infoDetail;
    String infoExtra;
    String infoSource;
    /**
     * True from just before dialog 2 is shown until its dismiss listener runs.
     */
    boolean showingInfo;
    /**
     * Built only by composeInfoText and read only when dialog 2 is created.
     */
    private String infoText;
    private ArrayAdapter<AudioItem> adapter;

    /**
     * A playlist that is loaded or expanded is shown. One that could not be loaded is built anew
     * from the shipped arrays and saved.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Every action checked here is built from the same prefix as the filter in onCreate,
            // so the two must stay in step.
            final String prefix = Audio439990_PlaylistManager.getActionPrefix();
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // An empty playlist named after the app becomes current before the expand request
                // is sent.
                Audio439990_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
                final Intent expand = new Intent(prefix + "action.EXPAND", null, Audio439990.this, Audio439990_PlaylistManager.class);
                // The four arrays are read in parallel by index, so each must have at least as
                // many entries as playlist_files.
                expand.putExtra("com.talveno.msokoto18.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
                expand.putExtra("com.talveno.msokoto18.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
                expand.putExtra("com.talveno.msokoto18.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
                expand.putExtra("com.talveno.msokoto18.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
                expand.putExtra("com.talveno.msokoto18.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                // The expansion is saved under PLAYLIST_FILENAME, the same name onCreate loads
                // from.
                expand.putExtra("com.talveno.msokoto18.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                // Both LOADED and EXPANDED reach this branch. Clearing first means the list is
                // replaced, not appended to.
                Audio439990.this.adapter.clear();
                Audio439990.this.adapter.addAll(Audio439990_PlaylistManager.getCurrentPlaylist().items);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            ((ServiceBinder<AudioCacheService>) binder).getService().setCurrentFile(CACHE_FILENAME, false);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
        }
    };

    /**
     * Makes the track info for an item from a lookup's result, then shows it on the UI thread.
     */
    static void showFetchedTrackInfo(final Audio439990 audio, final AudioItem item, final RemoteResult result) {
        // The body is parsed on the caller's thread; only the dialog work is posted to the UI
        // thread.
        final TrackInfo info = TrackInfo.fromId3v1(result.body);
        audio.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new TrackInfoFiller(audio, item).onTrackInfo(info);
            }
        });
    }

    /**
     * Composes the text of dialog 2: the info fields that are not empty, one a line.
     */
    static void composeInfoText(final Audio439990 audio) {
        final StringBuilder text = new StringBuilder();
        // The array order fixes the line order. For example, primary "A", secondary "", detail "B"
        // and source "s" give "A\nB\ns", because empty and null fields are skipped and no line
        // break is added before the first line.
        for (final String field : new String[] {audio.infoPrimary, audio.infoSecondary, audio.infoDetail, audio.infoExtra, audio.infoSource}) {
            if (field != null && field.length() > 0) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(field);
            }
        }
        audio.infoText = text.toString();
    }

    /**
     * A lookup that reached dialog 2 clears the last failure.
     */
    static void clearErrorMessage(final Audio439990 audio) {
        audio.errorMessage = null;
    }

    /**
     * Dialog 2 is built anew when next shown, with the current text.
     */
    static void removeInfoDialog(final Audio439990 audio) {
        audio.removeDialog(2);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list stays empty until a playlist broadcast arrives.
        this.adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<AudioItem>());
        this.setListAdapter(this.adapter);
        this.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                showTrackInfo(Audio439990.this.adapter.getItem(position));
                // Returning true consumes the long press, so the tap handler does not also start a
                // download.
                return true;
            }
        });
        final String prefix = Audio439990_PlaylistManager.getActionPrefix();
        final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started, because LocalBroadcastManager
        // only delivers to receivers that are registered when it sends.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
        // BIND_AUTO_CREATE creates the cache service if it is not already running.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        this.startService(Audio439990_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
        this.unbindService(this.cacheConnection);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(final ListView list, final View view, final int position, final long id) {
        final Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, this, AudioCacheService.class);
        // The item's source URL is the download's FROM_URI.
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, this.adapter.getItem(position).source);
        this.startService(intent);
    }

    /**
     * An item without a source gets dialog 2 at once. Otherwise dialog 3 shows while its source
     * is fetched on a worker thread.
     */
    private void showTrackInfo(final AudioItem item) {
        // Null and "" are both treated as "no source", and no request is made.
        if (item.source == null || item.source.length() == 0) {
            this.runOnUiThread(new EmptyTrackInfoOpener(this, item));
            return;
        }
        // Dialog 3 is shown before the thread starts, so it is up for the whole request.
        this.showDialog(3);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // send returning false is the only case that reaches the failure toast from here;
                // a completed request goes through TrackInfoRequestListener.onComplete.
                if (!new RemoteRequest(item.source).send(new TrackInfoRequestListener(Audio439990.this, item))) {
                    Audio439990.this.runOnUiThread(new TrackInfoFailureReporter(Audio439990.this));
                }
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == 3) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(this.getString(R.string.getting_track_info));
            return dialog;
        }
        if (id == 2) {
            // The title and message are fixed when the dialog is created. showDialog reuses a
            // created dialog, which is why removeInfoDialog runs before each new showing.
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(this.infoTitle)
                    .setMessage(this.infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialogInterface) {
                    // Cleared on every dismissal, whether by the OK button or by cancelling.
                    Audio439990.this.showingInfo = false;
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Listener for one remote request about a single item. Only failure codes -3 and -1 leave a
     * message behind.
     */
    static final class TrackInfoRequestListener implements RemoteRequest.Listener {
        final Audio439990 audio;
        final AudioItem item;

        @Override
        public final void onComplete(final RemoteResult result) {
            // Called on the request's thread; showFetchedTrackInfo posts the dialog work to the UI
            // thread.
            showFetchedTrackInfo(this.audio, this.item, result);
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

        TrackInfoRequestListener(final Audio439990 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }
    }

    /**
     * Fills the info fields for one item from a track-info lookup, then switches from dialog 3 to
     * dialog 2.
     */
    static final class TrackInfoFiller implements TrackInfoListener {
        final Audio439990 audio;
        final AudioItem item;

        TrackInfoFiller(final Audio439990 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            // Dialog 3 is removed first so it is never left open under dialog 2.
            this.audio.removeDialog(3);
            clearErrorMessage(this.audio);
            this.audio.infoTitle = this.item.title;
            if (info != null) {
                // Fields from the lookup may be null; composeInfoText skips them as it does empty
                // ones.
                this.audio.infoPrimary = info.primaryText;
                this.audio.infoSecondary = info.secondaryText;
                this.audio.infoDetail = info.detailText;
            } else {
                // A null info still opens dialog 2, with only the source as its message.
                this.audio.infoDetail = "";
                this.audio.infoPrimary = "";
                this.audio.infoSecondary = "";
            }
            // infoExtra is cleared on both paths so text from an earlier item never carries over.
            this.audio.infoExtra = "";
            // The source always becomes the last line of dialog 2's message.
            this.audio.infoSource = this.item.source;
            composeInfoText(this.audio);
            // showingInfo is set before showDialog(2) is called.
            this.audio.showingInfo = true;
            // Removing the old dialog 2 makes showDialog build a new one from the infoText just
            // composed.
            removeInfoDialog(this.audio);
            this.audio.showDialog(2);
        }
    }

    /**
     * Opens dialog 2 for an item without any looked-up details. Every info text field is left
     * empty.
     */
    static final class EmptyTrackInfoOpener implements Runnable {
        final Audio439990 audio;
        final AudioItem item;

        EmptyTrackInfoOpener(final Audio439990 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            clearErrorMessage(this.audio);
            // Unlike the lookup path, removeInfoDialog runs here before the fields are filled rather
            // than after composeInfoText.
            removeInfoDialog(this.audio);
            // Since removeDialog(2) already ran, the dialog built by showDialog below picks up
            // these fields through composeInfoText.
            this.audio.infoTitle = this.item.title;
            this.audio.infoDetail = "";
            this.audio.infoPrimary = "";
            this.audio.infoSecondary = "";
            this.audio.infoExtra = "";
            this.audio.infoSource = this.item.source;
            composeInfoText(this.audio);
            this.audio.showingInfo = true;
            this.audio.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and reports that track info could not be fetched.
     */
    static final class TrackInfoFailureReporter implements Runnable {
        final Audio439990 audio;

        TrackInfoFailureReporter(final Audio439990 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Dialog 3 is closed before the toast, so no progress dialog remains after a failure.
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
