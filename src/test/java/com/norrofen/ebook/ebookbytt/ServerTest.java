/*
 * End-to-end tests against a local EbookServer, started once for the class and reached over HTTPS.
 * They drive Login, eBookRegistration, myEbooks and WebViewActivity as a user would. Network
 * answers come on the main looper, so each step waits with AppHost.waitFor, and downloads finish
 * only when AppHost.downloadAll plays the device's part. Verification codes and mails are read
 * back from the server's printed output. Some tests stop the server to force failures and then
 * start it again. Each registration test uses its own mobile number.
 */
package com.norrofen.ebook.ebookbytt;

import static com.norrofen.ebook.ebookbytt.AppHost.text;
import static com.norrofen.ebook.ebookbytt.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import ebookserver.EbookServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What talks to the stand-in server: sign in, register and verify, download, share by mail. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Stops the current instance; tests that restart the server replace AppHost.server, so
        // this reaches the latest one.
        AppHost.server.stop();
    }

    /** The server's /call address with the app's secret, as the app builds it. */
    private static String callUrl() throws Exception {
        return "https://" + EbookServer.appString("api_url") + "/call?callFrom=" + EbookServer.appString("app_secret");
    }

    /** Registers and verifies a user straight on the server; answers the password. */
    private static String registeredUser(String mobile) throws Exception {
        // Operation 0 registers and 1 verifies; both are sent straight to the server without the
        // app.
        String call = callUrl() + "&CallMethod=RegisterUserJSON&Operation=";
        try (InputStream in = new URL(call + "0&strName=Ann&strMobileNo=" + mobile + "&strEmailId=ann@example.com").openStream()) {
            // Reads the whole body so the request has completed before the printed code is looked
            // up.
            in.readAllBytes();
        }
        // The code just printed for this registration. The caller uses the returned code as the
        // password.
        String code = AppHost.lastCode();
        try (InputStream in = new URL(call + "1&strVCode=" + code).openStream()) {
            in.readAllBytes();
        }
        return code;
    }

    @Test
    public void signInStoresIdAndOpensMyEbooks() throws Exception {
        String password = registeredUser("9000000001");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.txtUsername, "9000000001");
        type(login, R.id.txtPassword, "wrong");
        login.findViewById(R.id.btnSignIn).performClick();
        AppHost.waitFor(() -> text(login, R.id.tvLoginText).equals("Invalid mobile no or password"));
        // A wrong password leaves no login stored.
        assertEquals(false, new DBHelper(login).checkLogin());

        type(login, R.id.txtPassword, password);
        login.findViewById(R.id.btnSignIn).performClick();
        // peek leaves the intent in place for the get in the next assert.
        AppHost.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(myEbooks.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new DBHelper(login).checkLogin());
    }

    @Test
    public void registerThenVerifyWithTheSentCode() throws Exception {
        eBookRegistration reg = Robolectric.buildActivity(eBookRegistration.class).setup().get();
        type(reg, R.id.txtName, "Ann Lee");
        type(reg, R.id.txtMobileNo, "9000000002");
        type(reg, R.id.txtEmail, "ann@example.com");
        reg.findViewById(R.id.btnRegisterInfo).performClick();
        AppHost.waitFor(() -> text(reg, R.id.tvRegText).startsWith("Registration done.. please verify"));
        // Registering the same number again is refused by the server.
        reg.findViewById(R.id.btnRegisterInfo).performClick();
        AppHost.waitFor(() -> text(reg, R.id.tvRegText).equals("Mobile no already registered"));

        type(reg, R.id.txtVerificationCode, "wrong");
        reg.findViewById(R.id.btnVerifyNSignIn).performClick();
        AppHost.waitFor(() -> text(reg, R.id.tvRegText).equals("Invalid verification code"));

        // Within this test no other registration ran after the first one, so the latest printed
        // code belongs to it.
        type(reg, R.id.txtVerificationCode, AppHost.lastCode());
        reg.findViewById(R.id.btnVerifyNSignIn).performClick();
        // A correct code finishes the screen, opens myEbooks and stores the login.
        AppHost.waitFor(reg::isFinishing);
        assertEquals(myEbooks.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new DBHelper(reg).checkLogin());
    }

    /** Downloads the ebook with this code as the device would; answers the screen. */
    private static myEbooks download(String code) throws Exception {
        // Sets the mounted state before the screen is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a device
        myEbooks books = Robolectric.buildActivity(myEbooks.class).setup().get();
        startDownload(books, code);
        AppHost.downloadAll(books);
        return books;
    }

    private static void startDownload(myEbooks books, String code) throws Exception {
        type(books, R.id.txtSecurityCode, code);
        books.findViewById(R.id.btnDownload).performClick();
        // This text means the server accepted the code; only after it is there a request for
        // downloadAll to fetch.
        AppHost.waitFor(() -> text(books, R.id.tvText).equals("Initiating Download..."));
    }

    private static void assertSavedAndListed(myEbooks books, String album, String row, String... pages) {
        File dir = new File(books.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "downloadedEbooks");
        assertTrue(new File(dir, ".nomedia").exists());
        for (String page : pages) {
            // Each page named must exist in the album folder and be non-empty.
            assertTrue(page, new File(dir, album + "/" + page).length() > 0);
        }
        // Progress must end at 100 after the last page.
        assertEquals(100, ((ProgressBar) books.findViewById(R.id.pbStatus)).getProgress());
        assertEquals("Ebook Saved", ShadowToast.getTextOfLatestToast());
        ListView list = (ListView) books.findViewById(R.id.lst);
        assertEquals(1, list.getAdapter().getCount());
        View view = list.getAdapter().getView(0, null, list);
        Bitmap cover = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.imgCover)).getDrawable()).getBitmap();
        // The expected row string is cover width x height, then the title, the photographer line
        // and the image count, joined by bars; for example 60x20|Holiday by the Sea|...|4 Images.
        assertEquals(row, cover.getWidth() + "x" + cover.getHeight() + "|" + ((TextView) view.findViewById(R.id.tvHead)).getText() + "|"
                + ((TextView) view.findViewById(R.id.tvContent)).getText() + "|" + ((TextView) view.findViewById(R.id.tvContent2)).getText());
    }

    @Test
    public void downloadByCodeSavesAndListsTheEbook() throws Exception {
        myEbooks books = download("SC1001");
        // SC1001 has four pages: two numbered pages plus the front and back covers.
        assertSavedAndListed(books, "holiday2016", "60x20|Holiday by the Sea|Photo By: Ann Lee\nMob: 9876543210|4 Images",
                "1.jpg", "2.jpg", "front.jpg", "back.jpg");
    }

    @Test
    public void aFailedPageSavesNothingThenARetryAndTheNextEbookSave() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        myEbooks books = Robolectric.buildActivity(myEbooks.class).setup().get();
        startDownload(books, "SC1001");
        // With the server down, the first page's request fails, so nothing is saved and no row is
        // added.
        AppHost.server.stop(); // the network fails
        AppHost.downloadAll(books);
        assertEquals("Download failed: 1.jpg", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) books.findViewById(R.id.lst)).getAdapter().getCount());

        // The restart replaces AppHost.server, so later tests and stopServer act on the new
        // instance.
        AppHost.startServer();
        // A retry with the same code now saves the ebook; the second code then adds a second row.
        startDownload(books, "SC1001");
        AppHost.downloadAll(books);
        assertSavedAndListed(books, "holiday2016", "60x20|Holiday by the Sea|Photo By: Ann Lee\nMob: 9876543210|4 Images",
                "1.jpg", "2.jpg", "front.jpg", "back.jpg");
        startDownload(books, "SC2002");
        AppHost.downloadAll(books);
        assertEquals("Ebook Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((ListView) books.findViewById(R.id.lst)).getAdapter().getCount());
    }

    @Test
    public void downloadOfAnS3EbookTakesItsFileList() throws Exception {
        myEbooks books = download("SC2002");
        // SC2002 has five pages: three numbered pages plus both covers.
        assertSavedAndListed(books, "wedding2017", "30x40|Garden Wedding|Photo By: Ravi Nair\nMob: 9123456780|5 Images",
                "1.jpg", "2.jpg", "3.jpg", "front.jpg", "back.jpg");
    }

    @Test
    public void unknownSecurityCodeShowsTheServersError() throws Exception {
        myEbooks books = Robolectric.buildActivity(myEbooks.class).setup().get();
        type(books, R.id.txtSecurityCode, "NOPE");
        books.findViewById(R.id.btnDownload).performClick();
        // The server's error text is shown as it is, and nothing is listed.
        AppHost.waitFor(() -> text(books, R.id.tvText).equals("Invalid security code"));
        assertEquals(0, ((ListView) books.findViewById(R.id.lst)).getAdapter().getCount());
    }

    @Test
    public void shareViaEmailAsksTheServerToMailTheCode() throws Exception {
        myEbooks books = download("SC1001");
        // Share by email on row id 1 opens a dialog that asks for the recipient.
        books.onContextItemSelected(AppHost.contextItem(R.id.share_email_id, 1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txtToEmailId)).setText("friend@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server prints the mail instead of sending it. The test waits for that line, then for
        // the toast.
        AppHost.waitFor(() -> AppHost.printed.toString().contains("MAIL to friend@example.com: ebook 'Holiday by the Sea', security code SC1001"));
        AppHost.waitFor(() -> "Mail Sent".equals(ShadowToast.getTextOfLatestToast()));

        // With the server down, the mail request fails and the toast says so. The server is then
        // started again for the tests that follow.
        AppHost.server.stop();
        books.onContextItemSelected(AppHost.contextItem(R.id.share_email_id, 1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> "Mail Not Sent".equals(ShadowToast.getTextOfLatestToast()));
        AppHost.startServer();
    }

    @Test
    public void getWebPageReturnsThePageOrTheError() throws Exception {
        // An empty intent is enough, since only GetWebPage is used.
        WebViewActivity viewer = Robolectric.buildActivity(WebViewActivity.class, new Intent()).setup().get();
        // Returns the response body as a string; for SC1001 it is JSON holding the album title.
        String page = viewer.GetWebPage(callUrl() + "&securitycodePar=SC1001");
        assertTrue(page, page.contains("\"albumtitle\":\"Holiday by the Sea\""));
        // Port 1 refuses the connection, and the result holds the exception text instead of a
        // thrown error.
        assertTrue(viewer.GetWebPage("http://localhost:1/").contains("Connection refused"));
    }
}
