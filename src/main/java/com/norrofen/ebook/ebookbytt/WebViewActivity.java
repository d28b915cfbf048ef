/*
 * Shows one downloaded book in a WebView by loading a bundled HTML viewer from the assets and
 * passing the book's id, size, image count and folder as query parameters. The requested
 * orientation follows the book's shape: landscape when half its width is at least its height, else
 * portrait. When landscape is requested from another orientation, the static MusicPlayingFC flag
 * makes that pass skip loading, and the next onCreate, finding the device in landscape, loads the
 * page and starts music through AudioInterface2, exposed to the page as objAnd. The back key stops
 * the music, re-arms the flag and finishes the activity.
 */
package com.norrofen.ebook.ebookbytt;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebViewActivity extends Activity {
    private WebView webView;
    private AudioInterface2 AI;
    Context context = null;
    /**
     * Shared with AudioInterface2: true while music is marked as playing, so no instance starts a
     * second track.
     */
    public static boolean MusicPlaying=false;
    /**
     * Starts true; both the skip branch and the load path clear it, and the back key sets it again
     * so the next landscape book can skip its first pass.
     */
    public static boolean MusicPlayingFC=true;
    private final String TAG = "myEbooks";

    @Override

    public void onCreate(Bundle savedInstanceState) {
        context=this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        try {
            webView = (WebView) findViewById(R.id.webView1);
            webView.getSettings().setJavaScriptEnabled(true);


            //Intent Description

            String BookId = getIntent().getStringExtra("BookId");
            String BookTitle = getIntent().getStringExtra("BookTitle");
            String CurrentEbookDir = getIntent().getStringExtra("CurrentEbookDir");
            int BookHeight = getIntent().getIntExtra("BookHeight", 0);
            int BookWidth = getIntent().getIntExtra("BookWidth", 0);
            int BookImages = getIntent().getIntExtra("BookImages", 0);
            Log.d(TAG, "BookId:" + BookId);
            Log.d(TAG, "BookTitle:" + BookTitle);
            Log.d(TAG, "CurrentEbookDir:" + CurrentEbookDir);
            Log.d(TAG, "BookHeight:" + BookHeight);
            Log.d(TAG, "BookWidth:" + BookWidth);
            Log.d(TAG, "BookImages:" + BookImages);


            // Example: 1200x500 gives 600 >= 500, so landscape; 800x500 gives 400 < 500, so
            // portrait. Integer division makes 1001x500 landscape as well.
            if ((BookWidth/2)>=BookHeight) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    MusicPlayingFC=false; // already landscape: not recreated, so load now
                }
            }else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                MusicPlayingFC=false;
            }


            // True only for a landscape book opened while not in landscape; this pass clears the
            // flag and loads nothing.
            if(MusicPlayingFC==true){
                MusicPlayingFC=false;
            }else {

                AI = new AudioInterface2(this);

                // Gives e.g.
                // ...ebookMobile.html?BookId=7&BookWidth=1200&BookHeight=500&BookImages=12&CurrentEbookDir=<dir>.
                String loadUrl = "file:///android_asset/ebookOffline/ebookMobile.html?BookId=" + BookId;
                loadUrl = loadUrl + "&BookWidth=" + String.valueOf(BookWidth);
                loadUrl = loadUrl + "&BookHeight=" + String.valueOf(BookHeight);
                loadUrl = loadUrl + "&BookImages=" + String.valueOf(BookImages);
                loadUrl = loadUrl + "&CurrentEbookDir=" + CurrentEbookDir;
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing it to another app.
                webView.setWebViewClient(new WebViewClient());
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
                // Registered before loadUrl so the page's scripts can call playAudio and stopAudio
                // on objAnd.
                webView.addJavascriptInterface(AI, "objAnd");
                Log.d(TAG, "loading eBook");
                webView.loadUrl(loadUrl);
                // Music starts from Java at once; the shared MusicPlaying flag turns a repeat
                // call, from the page or a later pass, into a no-op.
                AI.playAudio("");
            }
        }catch (Exception ex){
            Toast.makeText(context,"Error:"+ex.getMessage(),Toast.LENGTH_LONG).show();
        }
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            MusicPlayingFC=true;
            // AI is null when this instance skipped loading.
            if (AI != null) {
                AI.stopAudio();
            }
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fetches a URL with a blocking HttpURLConnection and 10-second connect and read timeouts,
     * returning the body joined without line breaks since readLine drops them. A non-200 response
     * gives an empty string.
     */
    public String GetWebPage(String sAddress)
    {
        String result;
        HttpURLConnection con = null;
        String line;
        StringBuilder sb;
        BufferedReader reader;
        int responseCode;
        try
        {
            sb = new StringBuilder();
            URL url = new URL (sAddress);

            Toast.makeText(context,"Opening Connection",Toast.LENGTH_SHORT).show();
            con = (HttpURLConnection)url.openConnection();
            Toast.makeText(context,"Connection Opened",Toast.LENGTH_SHORT).show();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);

            // getResponseCode sends the request and waits for the status line.
            responseCode=con.getResponseCode();
            Toast.makeText(context,"responseCode: "+Integer.toString(responseCode),Toast.LENGTH_SHORT).show();
            if(responseCode==HttpURLConnection.HTTP_OK) {
                BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
                reader = new BufferedReader(new InputStreamReader(bis, "UTF-8"));

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                bis.close();

            }
            result = sb.toString();
        }
        catch(Exception ex)
        {
            // On failure the exception's message is returned in place of a body, and that message
            // may be null.
            result = ex.getMessage();
        }
        finally
        {
            // Runs on success and failure alike once a connection has been opened.
            if (con != null) con.disconnect();
        }
        return result;
    }
}
