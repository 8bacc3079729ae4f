/*
 * Runs the launched activity under Robolectric against a loopback HTTP server that serves a tagged
 * track, an untagged track and a 404. Tests point list items' source fields at these paths and tap
 * or long-press rows. They then poll the main looper until the lookup thread's result appears as a
 * dialog, a toast or a field on the activity. Expected titles and file URLs come from the shipped
 * string arrays. A fresh server on a new port is started before every test and stopped after it.
 */
package com.talveno.msokoto18;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The main activity's jobs through the app as launched: A1 the playlist shown on first and later
 * starts, A2 a tap downloading an item, A3 a long press showing its track info. Robolectric's
 * removeDialog drops a managed dialog without dismissing it, so a closed dialog is one that
 * getDialogById no longer gives.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio439990Test {
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system choose a free port; base reads the actual port back after start.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/tag", exchange -> reply(exchange, 200, audio(true)));
        this.server.createContext("/plain", exchange -> reply(exchange, 200, audio(false)));
        // The reply helper sends an empty body as length -1, so this 404 carries no content.
        this.server.createContext("/gone", exchange -> reply(exchange, 404, new byte[0]));
        this.server.start();
        this.base = "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    @After
    public void stop() {
        this.server.stop(0);
    }

    /**
     * The first launch should show the shipped titles; after a full teardown, a second launch
     * should find the status FRESH and show the same titles.
     */
    @Test
    public void startBuildsListFromShippedArraysThenLoadsSavedFile() {
        final Application app = RuntimeEnvironment.getApplication();
        final List<String> shipped = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
        final ActivityController<Audio439990> first = Start.launch();
        assertEquals(shipped, titles(first.get()));
        first.pause().stop().destroy();
        final ActivityController<Audio439990> second = Start.launch();
        assertEquals(PlaylistStatus.FRESH, Audio439990_PlaylistManager.readStatus(app));
        assertEquals(shipped, titles(second.get()));
    }

    @Test
    public void tapDownloadsItemSourceThroughCacheService() {
        final Audio439990 activity = Start.launch().get();
        // Position and id 1 pick the second row, so the service intent must carry the second
        // playlist_files entry.
        activity.getListView().performItemClick(null, 1, 1);
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioCacheService.class.getName(), intent.getComponent().getClassName());
        assertEquals(AudioCacheService.ACTION_DOWNLOAD, intent.getAction());
        assertEquals(activity.getResources().getStringArray(R.array.playlist_files)[1],
                intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void longPressShowsTagDetailsAfterFetchingDialog() throws InterruptedException {
        final Audio439990 activity = Start.launch().get();
        item(activity, 0).source = this.base + "/tag";
        final Dialog fetching = longPress(activity, 0);
        // The fetching dialog is already showing when the long press returns, before any network
        // answer has come.
        assertTrue(fetching instanceof ProgressDialog && fetching.isShowing());
        final AlertDialog info = awaitInfo();
        // Id 3 no longer resolving means that managed dialog was removed once the answer came.
        assertNull(shadowOf(activity).getDialogById(3));
        // These values match what audio(true) wrote at offsets 333, 363 and 393.
        assertEquals(Arrays.asList("Amani Kit", "Pwani", "1998"),
                Arrays.asList(activity.infoPrimary, activity.infoSecondary, activity.infoDetail));
        assertEquals("Amani Kit\nPwani\n1998\n" + this.base + "/tag", message(info));
        assertEquals(item(activity, 0).title, shadowOf(info).getTitle().toString());
        assertTrue(activity.showingInfo);
    }

    /**
     * Checks that each lookup replaces the previous values: the untagged file leaves all three
     * fields empty, and a null source still shows an empty info dialog at once.
     */
    @Test
    public void untaggedFileAndMissingSourceShowOnlyTheirOwnEmptyDetails() throws InterruptedException {
        final Audio439990 activity = Start.launch().get();
        item(activity, 0).source = this.base + "/tag";
        item(activity, 1).source = this.base + "/plain";
        item(activity, 2).source = null;
        longPress(activity, 0);
        final AlertDialog tagged = awaitInfo();
        longPress(activity, 1);
        final AlertDialog plain = awaitInfo();
        // Each lookup shows a new dialog instance rather than reusing the previous one.
        assertNotSame(tagged, plain);
        // The concatenation is empty only if all three fields are empty strings; a null field
        // would add the text null.
        assertEquals("", activity.infoPrimary + activity.infoSecondary + activity.infoDetail);
        assertEquals(this.base + "/plain", message(plain));
        final Dialog bare = longPress(activity, 2);
        assertNotSame(plain, bare);
        assertTrue(bare.isShowing() && activity.showingInfo);
        assertEquals(item(activity, 2).title, activity.infoTitle);
        assertEquals("", message(bare));
        // Idling after dismiss lets the dismissal's callbacks run before showingInfo is checked.
        bare.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.showingInfo);
    }

    /**
     * A failed lookup shows a toast, keeps errorMessage set and opens no info dialog; a later
     * successful lookup clears errorMessage.
     */
    @Test
    public void failedFetchToastsAndLeavesErrorUntilNextLookup() throws InterruptedException {
        final Audio439990 activity = Start.launch().get();
        // Port 1 on loopback is expected to refuse the connection, which gives an I/O failure.
        item(activity, 0).source = "http://127.0.0.1:1/x";
        final Dialog fetching = longPress(activity, 0);
        // The toast count accumulates within the test, so the second failure waits for a count of
        // 2.
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        // The latest dialog is still the fetching one, so no info dialog was created.
        assertSame(fetching, ShadowDialog.getLatestDialog());
        assertNotNull(activity.errorMessage);
        // The 404 from /gone should show its status code in errorMessage.
        item(activity, 0).source = this.base + "/gone";
        longPress(activity, 0);
        await(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(activity.errorMessage, activity.errorMessage.contains("404"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        item(activity, 0).source = this.base + "/tag";
        longPress(activity, 0);
        awaitInfo();
        assertNull(activity.errorMessage);
    }

    private static AudioItem item(final Audio439990 activity, final int position) {
        return (AudioItem) activity.getListAdapter().getItem(position);
    }

    private static List<String> titles(final Audio439990 activity) {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
            // Each item's toString is what gets compared with the shipped titles.
            titles.add(item(activity, i).toString());
        }
        return titles;
    }

    private static String message(final Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    /**
     * Long-presses the item as the list does and returns the dialog shown last.
     */
    private static Dialog longPress(final Audio439990 activity, final int position) {
        final ListView list = activity.getListView();
        // The listener is called directly with a null view; it must return true to mark the long
        // press as handled.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, position, position));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Waits for the lookup thread to post dialog 2 and returns it.
     */
    private static AlertDialog awaitInfo() throws InterruptedException {
        // ProgressDialog is a subclass of AlertDialog, so the second check is needed to skip the
        // fetching dialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idles the main looper until the condition holds, for at most 5 s.
     */
    private static void await(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 5000;
        // Idling once before the first check lets already-posted work meet the condition without
        // any sleep.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives the lookup thread time to post its result before the next idle.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * 300 bytes of audio, then (when tagged) an ID3v1 tag: "TAG", title 30 and album 30 space
     * padded, artist 30 zero padded, year 4, comment 30, genre 1.
     */
    private static byte[] audio(final boolean tagged) {
        // 300 bytes of filler plus the 128-byte tag give 428 bytes.
        final byte[] data = new byte[tagged ? 428 : 300];
        Arrays.fill(data, 0, 300, (byte) 0x55);
        if (tagged) {
            // TAG plus a 30-character padded title fills bytes 300 to 332, so the artist starts at
            // 333.
            put(data, 300, String.format("TAG%-30s", "Upepo"));
            // The artist is not padded, so its remaining 21 bytes stay zero and the field reader
            // stops at the first of them.
            put(data, 333, "Amani Kit");
            // The album fills bytes 363 to 392 and the year 393 to 396; the comment and genre
            // bytes stay zero.
            put(data, 363, String.format("%-30s1998", "Pwani"));
        }
        return data;
    }

    private static void put(final byte[] data, final int offset, final String text) {
        final byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, data, offset, bytes.length);
    }

    private static void reply(final HttpExchange exchange, final int code, final byte[] body) throws IOException {
        // For HttpServer a length of -1 means no body, while 0 would mean chunked output of any
        // length.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
