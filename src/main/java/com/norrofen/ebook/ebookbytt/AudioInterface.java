/*
 * Exposes audio playback to a WebView page through JavaScript-callable methods: playAudio plays
 * one fixed bundled MP3 from the app assets, and stopAudio halts it. A per-instance flag,
 * MusicPlaying, makes repeated play calls do nothing until stopAudio clears it. Each start
 * releases the previous MediaPlayer and builds a fresh one, so playback can begin again after a
 * stop.
 */
package com.norrofen.ebook.ebookbytt;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class AudioInterface {
    Context mContext;
    /**
     * Created up front so the first playAudio can release it and stopAudio can call stop without a
     * null check.
     */
    MediaPlayer mp = new MediaPlayer();
    private static final String TAG ="WebViewActivity";
    private boolean MusicPlaying=false;

    AudioInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void playAudio(String aud) {
        // The aud argument is not used; the path is always music.mp3 under ebookOffline/audio in
        // the assets.
        String s="ebookOffline"+File.separator+"audio"+File.separator+"music.mp3";
        Log.d(TAG,"Playing="+s);
        Log.d(TAG,"Playing="+String.valueOf(MusicPlaying));
        try {
            // Only the first call after construction or after stopAudio loads and starts the
            // track; later calls fall through.
            if (MusicPlaying==false) {
                MusicPlaying=true;
                mp.release();
                mp = new MediaPlayer();
                AssetFileDescriptor afd = mContext.getAssets().openFd(s);
                // Offset and length pick the asset's bytes out of the package file, and the
                // descriptor can be closed once the player has been given them.
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mp.prepare();
                mp.start();
                Toast.makeText(mContext,"Played",Toast.LENGTH_SHORT).show();
            }
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
            Toast.makeText(mContext,"1:"+e.getMessage(),Toast.LENGTH_SHORT).show();
        }catch (IllegalStateException e) {
            e.printStackTrace();
            Toast.makeText(mContext,"2:"+e.getMessage(),Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(mContext,"3:"+e.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }
    @JavascriptInterface
    public void stopAudio() {
        try {
            Log.d(TAG,"Stopping");
            Log.d(TAG,"Stopping="+String.valueOf(MusicPlaying));
            // The flag is cleared before stop, so even when stop throws IllegalStateException the
            // next playAudio can start again.
            MusicPlaying=false;
            mp.stop();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void testCall() {
        Log.d(TAG,"testCall");
    }
}
