/*
 * Drives the audio cache service's load, save, download, delete, merge and bind paths with
 * Robolectric, a loopback HTTP server and real files. Each test creates one service instance and
 * calls it directly. run then replays every IntentService that was started, each in a fresh
 * instance whose worker looper is idled by hand, and delivers what those services post back to the
 * main thread. A local broadcast receiver records each result broadcast, plus the download
 * notification at each progress broadcast, and the assertions read those lists.
 */
package com.talveno.msokoto18;

import static com.talveno.msokoto18.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.talveno.msokoto18.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The audio cache jobs C1-C7 through AudioCacheService as started and bound; the test runs the services it starts.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation") // IntentService and AsyncTask, as the app uses them
public class AudioCacheServiceTest {
    /**
     * An 8-byte ASCII string repeated 2500 times gives a 20000-byte body that begins with ID3.
     */
    private static final byte[] AUDIO = "ID3audio".repeat(2500).getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    /** The service's broadcasts, and the download notification as each PROGRESS left it. */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Notification> progress = new ArrayList<>();
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Both registries are static and would outlive the test that filled them.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Storage starts out mounted; one test unmounts it to see a download refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileDeleteTask deletes on the calling thread; onPostExecute still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context answers every path and picks the answer by the name's ending: page.mp3 gets
        // an HTML page with 200, missing.mp3 gets a bodiless 404, and any other name gets AUDIO as
        // audio/mpeg.
        server.createContext("/", exchange -> {
            final String name = exchange.getRequestURI().getPath();
            final byte[] body = name.endsWith("page.mp3") ? "<html></html>".getBytes() : name.endsWith("missing.mp3") ? new byte[0] : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", name.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 tells HttpServer there is no body to send for the 404.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            // close ends the exchange so the client sees a complete response.
            exchange.close();
        });
        server.start();
        // The service is created but never started here; tests call onStartCommand and its public
        // methods themselves.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The PROGRESS action is spelled out in full; the other actions come from the service's
        // constants.
        final IntentFilter filter = new IntentFilter("com.talveno.msokoto18.FileDownloader.broadcast.PROGRESS");
        for (final String action : new String[] {BROADCAST_SAVED, BROADCAST_ERROR, BROADCAST_LOADED, BROADCAST_STATUS_CHANGE,
                BROADCAST_DOWNLOADED, BROADCAST_DOWNLOADING, BROADCAST_DELETED, BROADCAST_ALREADY_IN_CACHE}) {
            filter.addAction(action);
        }
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists that category,
        // so it is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registered after the service's receivers, so it sees each broadcast after the service.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Actions ending in PROGRESS feed the notification snapshots; all other actions
                // are kept as results.
                if (!intent.getAction().endsWith("PROGRESS")) broadcasts.add(intent);
                else progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(final String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent command(final String action, final String key, final String value) {
        return new Intent(action, null, app, AudioCacheService.class).putExtra(key, value);
    }

    private void start(final Intent intent) throws Exception {
        // Every call passes startId 1; run then replays whatever the call started.
        service.onStartCommand(intent, 0, 1);
        run();
    }

    private String download(final String name) throws Exception {
        start(command(ACTION_DOWNLOAD, EXTRA_FROM_URI, url(name)));
        return url(name);
    }

    /** Runs every intent started so far in a new instance of its IntentService, and what those start in turn. */
    private void run() throws Exception {
        // Main-thread work posted by the command runs first, since that work may start services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService removes the intent it returns, so the loop ends once a pass starts
        // nothing new.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // asSubclass throws ClassCastException if the started component is not an
            // IntentService.
            final Class<? extends IntentService> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            // Each intent gets a new instance, so nothing carries over from one handled intent to
            // the next.
            final ServiceController<? extends IntentService> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            // IntentService handles intents on its own looper, kept in mServiceLooper; idling that
            // looper runs onHandleIntent on the test thread.
            shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
            controller.destroy();
            // Results the worker posted to the main thread are delivered here and may start more
            // services for the next pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The service's broadcasts but STATUS_CHANGE, by the last part of their names. */
    private List<String> actions() {
        final List<String> actions = new ArrayList<>();
        for (final Intent intent : broadcasts) {
            final String action = intent.getAction();
            // For example, an action ending in .DOWNLOADED is kept as DOWNLOADED; STATUS_CHANGE
            // never appears in this list.
            if (!action.equals(BROADCAST_STATUS_CHANGE)) actions.add(action.substring(action.lastIndexOf('.') + 1));
        }
        return actions;
    }

    private String last(final String action, final String extra) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) return broadcasts.get(i).getStringExtra(extra);
        }
        // A missing action fails the test and names the actions that did arrive.
        throw new AssertionError("no " + action + " in " + actions());
    }

    /** Writes a cache file of cached items given as URL, path, URL, path... */
    private void writeCache(final String filename, final String... items) throws IOException {
        // The file is written with the map's own write, so both readCache and the service can read
        // it back.
        final AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < items.length; i += 2) {
            // Items come in pairs, so an odd count indexes past the end of the array.
            map.setCached(items[i], true);
            map.setPath(items[i], items[i + 1]);
        }
        map.write(app, filename);
    }

    private AudioCacheMap readCache(final String filename) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        map.read(app, filename);
        return map;
    }

    private Intent autoplay(final String name) {
        // FLAG_IMMUTABLE meets the platform's rule that a PendingIntent must declare its
        // mutability.
        return command(ACTION_DOWNLOAD, EXTRA_FROM_URI, url(name)).putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT,
                PendingIntent.getActivity(app, 0, new Intent(app, Audio439990.class), PendingIntent.FLAG_IMMUTABLE));
    }

    private void assertPlayerStarted() {
        // getNextStartedActivity gives null if nothing was launched, which fails here with a
        // NullPointerException.
        assertEquals(Audio439990.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loadMergesCurrentItemsAndDeletesTheFileTheyReplace() throws Exception {
        final File old = new File(app.getFilesDir(), "old.mp3");
        Files.write(old.toPath(), AUDIO);
        // The file maps saved.mp3 to a path that need not exist and maps a.mp3 to the real
        // old.mp3.
        writeCache("c1.cache", url("saved.mp3"), "/music/saved.mp3", url("a.mp3"), old.getPath());
        service.setCurrentFile("c1.cache", false);
        // The download is started but not run, so it is still pending when the load arrives.
        service.onStartCommand(command(ACTION_DOWNLOAD, EXTRA_FROM_URI, url("a.mp3")), 0, 1);
        start(command(ACTION_LOAD, EXTRA_FILENAME, "")); // the load that setCurrentFile started is not repeated
        // Expected order: the load, then the deletion of old.mp3 (the file that a.mp3's new
        // download replaces), then the download, then a save of the merged map.
        assertEquals(Arrays.asList("LOADED", "DELETED", "DOWNLOADING", "DOWNLOADED", "SAVED"), actions());
        assertEquals("/music/saved.mp3", service.getItemPath(url("saved.mp3")));
        assertEquals(old.getPath(), last(BROADCAST_DELETED, EXTRA_TO_PATH));
        assertFalse(old.exists());
        // The saved file now points a.mp3 at the new download, which exists.
        assertTrue(new File(readCache("c1.cache").getPath(url("a.mp3"))).exists());
    }

    @Test
    public void saveWritesFileThatLoadsBackAndOnlyIfChangedSkipsUnchangedMap() throws Exception {
        // The same only-if-changed intent is reused for every conditional save below.
        final Intent onlyIfChanged = command(ACTION_SAVE, EXTRA_FILENAME, "c2.cache").putExtra(EXTRA_ONLY_IF_CHANGED, true);
        service.setItemFlag(url("a.mp3"), true);
        start(command(ACTION_SAVE, EXTRA_FILENAME, "c2.cache"));
        // Nothing has changed since the first save, so this call writes nothing and sends no
        // SAVED.
        start(onlyIfChanged);
        assertEquals(Collections.singletonList("SAVED"), actions());
        assertEquals("c2.cache", last(BROADCAST_SAVED, EXTRA_FILENAME));
        assertTrue(readCache("c2.cache").isCached(url("a.mp3")));
        Thread.sleep(2); // changes are stamped by System.currentTimeMillis; the save's millisecond counts as saved
        service.setItemStatus(url("b.mp3"), Status.QUEUED);
        // The QUEUED change is newer than the last save, so the same intent saves again.
        start(onlyIfChanged);
        assertEquals(Arrays.asList("SAVED", "SAVED"), actions());
        assertEquals(Status.QUEUED, readCache("c2.cache").getItem(url("b.mp3")).status);
        // A change made after the saver wrote the file, but before its SAVED arrives, is still unsaved.
        service.onStartCommand(command(ACTION_SAVE, EXTRA_FILENAME, "c2.cache"), 0, 1);
        // The saver is run by hand rather than through run, so its SAVED result stays queued on
        // the main looper.
        final AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
        Thread.sleep(2);
        service.setItemStatus(url("c.mp3"), Status.QUEUED);
        // SAVED is delivered here, after the change to c.mp3 was made.
        shadowOf(Looper.getMainLooper()).idle();
        start(onlyIfChanged);
        assertEquals(Status.QUEUED, readCache("c2.cache").getItem(url("c.mp3")).status);
    }

    /**
     * A load asked for while a save is pending must wait for the save to finish, then read the
     * saved items back.
     */
    @Test
    public void loadAskedForDuringSaveWaitsForTheSaveThenRuns() throws Exception {
        service.setItemStatus(url("a.mp3"), Status.QUEUED);
        service.onStartCommand(command(ACTION_SAVE, EXTRA_FILENAME, "q.cache"), 0, 1);
        service.setCurrentFile("q.cache", false);
        service.onStartCommand(command(ACTION_LOAD, EXTRA_FILENAME, "q.cache"), 0, 1);
        final Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        // Only the saver was started; the load is held back.
        assertNull(shadowOf(app).peekNextStartedService());
        // The saver intent was taken off the queue above, so it is queued again for run.
        app.startService(save);
        run();
        assertEquals(Arrays.asList("SAVED", "LOADED"), actions());
        // QUEUED survives because the load read the file the save had just written.
        assertEquals(Status.QUEUED, service.getItem(url("a.mp3")).status);
    }

    @Test
    public void downloadLandsInCacheFolderWithProgressAndAutoplays() throws Exception {
        start(autoplay("a.mp3"));
        final File file = new File(last(BROADCAST_DOWNLOADED, EXTRA_TO_PATH));
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions());
        // The file lands in a msokoto18 folder under the public Music directory.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "msokoto18"), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isItemCached(url("a.mp3")));
        // The last snapshot shows the final progress state: progress and max both equal the byte
        // count, and the text is the file name.
        final Bundle shown = progress.get(progress.size() - 1).extras;
        assertEquals(AUDIO.length, shown.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(AUDIO.length, shown.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(file.getName(), String.valueOf(shown.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertPlayerStarted();
    }

    @Test
    public void cachedOrRefusedDownloadLeavesNoForegroundNotification() throws Exception {
        download("a.mp3");
        // A second download of a cached URL answers ALREADY_IN_CACHE without another DOWNLOADING.
        download("a.mp3");
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), actions());
        assertEquals(service.getItemPath(url("a.mp3")), last(BROADCAST_ALREADY_IN_CACHE, EXTRA_TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, download returns false and never enters the foreground.
        assertFalse(service.download(url("b.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void httpErrorOrHtmlAnswerBroadcastsErrorWithMessageAndUrl() throws Exception {
        // Each case pairs a file with text its error message must contain: the 404 status or the
        // HTML content type.
        for (final String[] answer : new String[][] {{"missing.mp3", "404"}, {"page.mp3", "text/html"}}) {
            download(answer[0]);
            assertTrue(last(BROADCAST_ERROR, EXTRA_ERROR_MESSAGE).contains(answer[1]));
            assertEquals(url(answer[0]), last(BROADCAST_ERROR, EXTRA_FILE));
            assertEquals(Status.ERROR, service.getItem(url(answer[0])).status);
            // No file is left at the item's path after a failed download.
            assertFalse(new File(service.getItemPath(url(answer[0]))).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileAndAFileAlreadyGoneJustResetsItem() throws Exception {
        final String path = service.getItemPath(download("a.mp3"));
        // b.mp3's file is removed behind the service's back, so its delete finds nothing on disk.
        assertTrue(new File(service.getItemPath(download("b.mp3"))).delete());
        broadcasts.clear();
        start(command(ACTION_DELETE, EXTRA_FROM_URI, url("a.mp3")));
        start(command(ACTION_DELETE, EXTRA_FROM_URI, url("b.mp3")));
        // Only a.mp3 reports DELETED; b.mp3 is reset to READY with no broadcast.
        assertEquals(Collections.singletonList("DELETED"), actions());
        assertEquals(url("a.mp3"), last(BROADCAST_DELETED, EXTRA_FROM_URI));
        assertEquals(path, last(BROADCAST_DELETED, EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(url("a.mp3")) || service.isItemCached(url("b.mp3")));
        assertEquals(Status.READY, service.getItem(url("b.mp3")).status);
        // The service is destroyed before the delete's result arrives: the map is still reset and the result sent.
        final AudioCacheMap map = service.cacheMap;
        assertTrue(service.deleteItem(download("c.mp3")));
        service.onDestroy();
        // Idling delivers the delete task's result after the service is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(map.isCached(url("c.mp3")));
        assertEquals(url("c.mp3"), last(BROADCAST_DELETED, EXTRA_FROM_URI));
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedThereByUpdater() throws Exception {
        // first.cache is made current and its load is run before the download is queued.
        service.setCurrentFile("first.cache", false);
        run();
        // The download is only queued while first.cache is current, and the current file is
        // switched before the download runs.
        service.onStartCommand(autoplay("a.mp3"), 0, 1);
        service.setCurrentFile("second.cache", false);
        run();
        final AudioCacheMap first = readCache("first.cache");
        assertTrue(first.isCached(url("a.mp3")));
        assertEquals(Status.DOWNLOADED, first.getItem(url("a.mp3")).status);
        // The record in first.cache holds the path that the DOWNLOADED broadcast reported.
        assertEquals(last(BROADCAST_DOWNLOADED, EXTRA_TO_PATH), first.getPath(url("a.mp3")));
        // The current map, which belongs to second.cache, does not get the item.
        assertFalse(service.isItemCached(url("a.mp3")));
        assertPlayerStarted();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mergeAndDeleteFoldsOtherFileIntoCurrentMapAndDeletesIt() throws Exception {
        writeCache("other.cache", url("other.mp3"), "/music/other.mp3");
        service.setItemStatus(url("current.mp3"), Status.QUEUED);
        for (final String filename : new String[] {"other.cache", "gone.cache"}) {
            // Two merge-and-delete loads are started: other.cache exists and gone.cache does not.
            app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, filename)
                    .putExtra("com.talveno.msokoto18.extra.MERGE_AND_DELETE", true));
        }
        run();
        assertEquals(Collections.singletonList("LOADED"), actions()); // a missing file gives no error
        assertEquals("other.cache", last(BROADCAST_LOADED, EXTRA_FILENAME));
        assertEquals("/music/other.mp3", service.getItemPath(url("other.mp3")));
        assertEquals(Status.QUEUED, service.getItem(url("current.mp3")).status);
        // The merged file is deleted, and no map stays registered under its name.
        assertFalse(app.getFileStreamPath("other.cache").exists());
        assertNull(AudioCacheService.getCacheMap("other.cache"));
        // Both names now read as not found, including the one that never existed.
        assertTrue(AudioCacheService.isNotFound(app, "other.cache") && AudioCacheService.isNotFound(app, "gone.cache"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientItemCallsWork() throws Exception {
        // onBind returns a ServiceBinder whose getService is this same service object.
        final AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        final String url = url("a.mp3");
        assertSame(service, bound);
        assertTrue(bound.download(url));
        run();
        final String path = bound.getItemPath(url);
        assertTrue(bound.isItemCached(url) && new File(path).exists());
        // Three item updates in turn: the status, the progress, and the cached flag cleared.
        bound.setItemStatus(url, Status.QUEUED);
        bound.setItemProgress(url, 42);
        bound.setItemFlag(url, false);
        run();
        // The last STATUS_CHANGE carries the status as its enum name.
        assertEquals("QUEUED", last(BROADCAST_STATUS_CHANGE, EXTRA_STATUS));
        assertEquals(42, bound.getItem(url).progress);
        assertFalse(bound.isItemCached(url));
        // The item is flagged cached again, with its file still on disk, before the delete.
        bound.setItemFlag(url, true);
        assertTrue(bound.deleteItem(url));
        run();
        assertFalse(new File(path).exists() || bound.isItemCached(url));
    }
}
