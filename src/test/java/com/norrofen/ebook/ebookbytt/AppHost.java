/*
 * Shared helpers for the Robolectric tests. It starts an EbookServer whose printed output is
 * captured in one buffer, reads and types view text, and runs the main looper while polling a
 * condition. It pulls the latest verification code out of the printed output. It also acts as the
 * device's download manager: it copies each pending request to its destination and broadcasts
 * completion. Tests call startServer before anything that uses the network, and use waitFor after
 * any click whose answer arrives later.
 */
package com.norrofen.ebook.ebookbytt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ebookserver.EbookServer;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDownloadManager;

/** The host's part in the tests: the stand-in server, the device's downloads, waiting, typing and reading fields, menus. */
class AppHost {
    static EbookServer server;
    /**
     * Never cleared, so it gathers all server output across restarts; lastCode scans it whole.
     */
    static ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static void startServer() throws Exception {
        // The second PrintStream argument turns on autoflush, so each printed line reaches the
        // buffer at once, before a test polls it.
        server = new EbookServer(EbookServer.appString("api_url"), EbookServer.appString("app_secret"), new PrintStream(printed, true));
        server.start();
    }

    static String text(Activity activity, int id) {
        // Casts, so the id must name a TextView or a subclass such as EditText; an id not found in
        // the layout gives a NullPointerException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** Runs the main looper until the condition holds, as Volley answers there. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Twenty-second deadline. On timeout the assertion message carries the latest toast, which
        // often shows what the app said instead.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            // Runs the tasks posted to the main thread, where responses are delivered, then sleeps
            // briefly so background network threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The last verification code that the server "sent". */
    static String lastCode() {
        // The last match wins. For example, output with codes 1234 then 5678 gives 5678. The
        // result is null if no code was ever printed.
        Matcher m = Pattern.compile("verification code is (\\d+)").matcher(printed.toString());
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /** The device's part: fetches each new enqueued download to its destination and reports it done or failed. */
    static void downloadAll(Activity activity) throws Exception {
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Assumes request ids run from 0 without gaps and stops at the first id with no request.
        // Requests enqueued while earlier ones are handled get later ids, so the same loop reaches
        // them.
        for (long id = 0; manager.getRequest(id) != null; id++) {
            DownloadManager.Request request = manager.getRequest(id);
            // Status 0 means not yet handled. Requests already marked successful or failed by an
            // earlier call are skipped, so each one is fetched only once across calls.
            if (shadowOf(request).getStatus() != 0) {
                continue;
            }
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                Files.copy(in, new File(shadowOf(request).getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                // Any IO error, such as a refused connection while the server is stopped, marks
                // only this request as failed, and the loop goes on.
                shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
            }
            // Broadcasts completion with this id, as the system would, then idles the main looper
            // so receivers run before the next request is looked at.
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A context menu item chosen on the list row with this id. */
    static MenuItem contextItem(int itemId, long rowId) {
        // A long-press on that list row would give this menu info. Here the view is null and the
        // position is 0, so only the row id carries meaning.
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
            }
        };
    }
}
