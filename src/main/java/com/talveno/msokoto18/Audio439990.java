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

import java.util.ArrayList;

/**
 * The main screen: the titles of the playlist. A tap downloads an item into the audio cache; a
 * long press shows its track info, looked up from its source. Dialog 3 shows while the lookup
 * runs, dialog 2 shows the info.
 */
public class Audio439990 extends ListActivity {
    static final String PLAYLIST_FILENAME = "playlist";
    static final String CACHE_FILENAME = "audio_cache";

    String errorMessage;
    String infoTitle;
    String infoPrimary;
    String infoSecondary;
    String infoDetail;
    String infoExtra;
    String infoSource;
    boolean showingInfo;
    private String infoText;
    private ArrayAdapter<AudioItem> adapter;

    /**
     * A playlist that is loaded or expanded is shown. One that could not be loaded is built anew
     * from the shipped arrays and saved.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String prefix = Audio439990_PlaylistManager.getActionPrefix();
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                Audio439990_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
                final Intent expand = new Intent(prefix + "action.EXPAND", null, Audio439990.this, Audio439990_PlaylistManager.class);
                expand.putExtra("com.talveno.msokoto18.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
                expand.putExtra("com.talveno.msokoto18.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
                expand.putExtra("com.talveno.msokoto18.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
                expand.putExtra("com.talveno.msokoto18.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
                expand.putExtra("com.talveno.msokoto18.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                expand.putExtra("com.talveno.msokoto18.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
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
    static void access$3300(final Audio439990 audio, final AudioItem item, final RemoteResult result) {
        final TrackInfo info = TrackInfo.fromId3v1(result.body);
        audio.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Audio439990$17(audio, item).onTrackInfo(info);
            }
        });
    }

    /**
     * Composes the text of dialog 2: the info fields that are not empty, one a line.
     */
    static void access$5100(final Audio439990 audio) {
        final StringBuilder text = new StringBuilder();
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
    static void access$5300(final Audio439990 audio) {
        audio.errorMessage = null;
    }

    /**
     * Dialog 2 is built anew when next shown, with the current text.
     */
    static void access$5500(final Audio439990 audio) {
        audio.removeDialog(2);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<AudioItem>());
        this.setListAdapter(this.adapter);
        this.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                showTrackInfo(Audio439990.this.adapter.getItem(position));
                return true;
            }
        });
        final String prefix = Audio439990_PlaylistManager.getActionPrefix();
        final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        this.startService(Audio439990_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
        this.unbindService(this.cacheConnection);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(final ListView list, final View view, final int position, final long id) {
        final Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, this, AudioCacheService.class);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, this.adapter.getItem(position).source);
        this.startService(intent);
    }

    /**
     * An item without a source gets dialog 2 at once. Otherwise dialog 3 shows while its source
     * is fetched on a worker thread.
     */
    private void showTrackInfo(final AudioItem item) {
        if (item.source == null || item.source.length() == 0) {
            this.runOnUiThread(new Audio439990$18(this, item));
            return;
        }
        this.showDialog(3);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!new RemoteRequest(item.source).send(new Audio439990$16(Audio439990.this, item))) {
                    Audio439990.this.runOnUiThread(new Audio439990$19(Audio439990.this));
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
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(this.infoTitle)
                    .setMessage(this.infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialogInterface) {
                    Audio439990.this.showingInfo = false;
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
