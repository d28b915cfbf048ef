/*
 * Tests actions on one ebook already saved in the database and on disk, with no server: opening it
 * in WebViewActivity, deleting it after a confirm dialog, and sharing it through three targets.
 * saveAnEbook creates the album folder with an empty cover file. Each test then calls tapRow,
 * which inserts the database row, builds myEbooks and clicks row 0, leaving books set for later
 * context-menu calls. bookUrl rebuilds the expected viewer URL from the same width, height and
 * image count that tapRow stores.
 */
package com.norrofen.ebook.ebookbytt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** A saved ebook: read it, delete it, share it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderAndShareTest {
    /**
     * Set by tapRow and null until it runs.
     */
    myEbooks books;
    /**
     * The album folder under the app's external downloads directory; the delete test expects it to
     * be gone afterwards.
     */
    File folder;

    @Before
    public void saveAnEbook() throws Exception {
        // Static, so it outlives each activity and is set again before every test.
        WebViewActivity.MusicPlayingFC = true; // as the app starts
        // Gives every media source a 1000 ms duration and no preparation delay, so the player can
        // prepare and play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "downloadedEbooks/holiday2016");
        folder.mkdirs();
        // An empty cover file is enough, because the share tests only compare its Uri.
        new File(folder, "front.jpg").createNewFile();
    }

    /** Saves the ebook as a finished download does, shows the list, and taps its row. */
    private Intent tapRow(int width, int height) {
        // Stored as the assertions read it back. SC1001 is the pass in the share text and the
        // title is the mail subject. Height is passed before width, and 4 is the image count in
        // the viewer URL.
        new DBHelper(RuntimeEnvironment.getApplication()).insertData("localhost:8765", "holiday2016", "SC1001", "Holiday by the Sea", "holiday2016", height, width, 4, "{}");
        books = Robolectric.buildActivity(myEbooks.class).setup().get();
        ((ListView) books.findViewById(R.id.lst)).performItemClick(null, 0, 1);
        return shadowOf(books).getNextStartedActivity();
    }

    private String bookUrl(int width, int height) {
        String dir = "file://" + books.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "//downloadedEbooks/";
        return "file:///android_asset/ebookOffline/ebookMobile.html?BookId=holiday2016&BookWidth=" + width + "&BookHeight=" + height
                + "&BookImages=4&CurrentEbookDir=" + dir.replace("/", "~");
    }

    @Test
    public void readOpensTheViewerWithMusicAndBackStopsIt() throws Exception {
        // 600 wide by 800 high is portrait, so the viewer asks for portrait and loads the page on
        // its first setup.
        Intent intent = tapRow(600, 800);
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        WebViewActivity viewer = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, viewer.getRequestedOrientation());
        WebView web = (WebView) viewer.findViewById(R.id.webView1);
        assertEquals(bookUrl(600, 800), shadowOf(web).getLastLoadedUrl());
        // Opening the asset fails if the page is missing, so the loaded URL points at a real file.
        viewer.getAssets().open("ebookOffline/ebookMobile.html").close();
        // The page reaches audio through the JavaScript interface registered as objAnd. Its player
        // must be playing and looping once the viewer is up.
        AudioInterface2 audio = (AudioInterface2) shadowOf(web).getJavascriptInterface("objAnd");
        assertTrue(audio.mp.isPlaying());
        assertTrue(audio.mp.isLooping());

        // Back stops the music and finishes the viewer.
        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(audio.mp.isPlaying());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aWideBookTurnsToLandscapeAndLoadsOnceRecreated() throws Exception {
        // 1200 by 400 is wider than high, so the viewer asks for landscape and loads nothing until
        // it is recreated in that orientation.
        Intent intent = tapRow(1200, 400);
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
        assertNull(shadowOf((WebView) controller.get().findViewById(R.id.webView1)).getLastLoadedUrl());
        // Acts as the system recreating the activity after the turn; only the new instance loads
        // the URL.
        controller.recreate();
        assertEquals(bookUrl(1200, 400), shadowOf((WebView) controller.get().findViewById(R.id.webView1)).getLastLoadedUrl());
        // Closes the recreated viewer so its player stops before the next viewer starts.
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        RuntimeEnvironment.setQualifiers("+land"); // already landscape: no recreate follows
        // Already in landscape, this instance loads the page on its first setup.
        WebViewActivity viewer = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(bookUrl(1200, 400), shadowOf((WebView) viewer.findViewById(R.id.webView1)).getLastLoadedUrl());
        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void deleteAsksThenRemovesFolderAndRow() {
        tapRow(600, 800);
        ListView list = (ListView) books.findViewById(R.id.lst);
        // Asks for delete on row id 1; this only opens the confirm dialog.
        books.onContextItemSelected(AppHost.contextItem(R.id.delete_id, 1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete?", shadowOf(dialog).getMessage());
        // The negative button cancels, so both the row and the folder stay.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idles so any work posted by the dialog runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(folder.exists());

        books.onContextItemSelected(AppHost.contextItem(R.id.delete_id, 1));
        // Confirming removes the row from the list and deletes the album folder from disk.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(folder.exists());
    }

    @Test
    public void shareViaWhatsappSendsCoverAndPass() {
        tapRow(600, 800);
        books.onContextItemSelected(AppHost.contextItem(R.id.share_whataspp_id, 1));
        Intent share = shadowOf(books).getNextStartedActivity();
        // Action and package are joined in one string, so a mismatch shows both.
        assertEquals(Intent.ACTION_SEND + " com.whatsapp", share.getAction() + " " + share.getPackage());
        // The attached stream is the file Uri of the cover in the album folder.
        assertEquals(Uri.fromFile(new File(folder, "front.jpg")), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The text ends with Pass: and the row's security code.
        assertEquals("View my ebook on www.ebook.sample-host.example\nPass:SC1001", share.getStringExtra(Intent.EXTRA_TEXT));

        // From here startActivity throws ActivityNotFoundException for any intent that nothing
        // installed resolves. The app answers with a toast instead.
        shadowOf(books.getApplication()).checkActivities(true);
        books.onContextItemSelected(AppHost.contextItem(R.id.share_whataspp_id, 1));
        assertEquals("Whatsapp have not been installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareViaGmailSendsCoverFileAndTitle() {
        tapRow(600, 800);
        books.onContextItemSelected(AppHost.contextItem(R.id.share_gmail_id, 1));
        Intent share = shadowOf(books).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " com.google.android.gm", share.getAction() + " " + share.getPackage());
        assertEquals(Uri.fromFile(new File(folder, "front.jpg")), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The subject carries the row's title.
        assertEquals("View my ebook - Holiday by the Sea", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("Pass:SC1001"));

        shadowOf(books.getApplication()).checkActivities(true);
        books.onContextItemSelected(AppHost.contextItem(R.id.share_gmail_id, 1));
        assertEquals("Gmail has not been installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOnFacebookSharesTheSharingLink() {
        tapRow(600, 800);
        books.onContextItemSelected(AppHost.contextItem(R.id.share_facebook_id, 1));
        Intent share = shadowOf(books).getNextStartedActivity();
        // The shared text is the sharing link built from the row's sharing code, holiday2016, not
        // its security code. It arrives as the text extra of an ACTION_SEND intent.
        assertEquals("http://ebook.sample-host.example/share.html?SharingCode=holiday2016", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
