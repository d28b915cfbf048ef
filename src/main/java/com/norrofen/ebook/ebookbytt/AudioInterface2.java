/*
 * Bridges audio playback to a WebView page as JavaScript-callable methods, keeping the playing
 * flag in the static WebViewActivity.MusicPlaying instead of in the instance. Because that flag is
 * shared, any instance skips playAudio while another call has marked music as playing. playAudio
 * loads the bundled music.mp3 and loops it; stopAudio clears the shared flag and stops the player.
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

public class AudioInterface2 {
    Context mContext;
    /**
     * Null until the first successful playAudio reaches the creation step.
     */
    MediaPlayer mp;
    private final String TAG ="WebViewActivity";

    AudioInterface2(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void playAudio(String aud) {
        String s="ebookOffline"+File.separator+"audio"+File.separator+"music.mp3";
        try {
            Log.d(TAG,"playingCall");
            // The static flag is checked, not instance state, so a newly created bridge also stays
            // silent while music is marked as playing.
            if (WebViewActivity.MusicPlaying==false) {
                WebViewActivity.MusicPlaying=true;
                Log.d(TAG,"Playing"+String.valueOf(WebViewActivity.MusicPlaying));
                // Null on the first call; otherwise the earlier player is released before being
                // replaced.
                if (mp != null) mp.release();
                mp = new MediaPlayer();
                AssetFileDescriptor afd = mContext.getAssets().openFd(s);
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mp.prepare();
                // Looping keeps the music going until stopAudio is called.
                mp.setLooping(true);
                mp.start();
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
            WebViewActivity.MusicPlaying=false;
            mp.stop();
            Log.d(TAG,"Stopped");
        }
        catch (Exception e) {
            Log.d(TAG,e.getMessage());
        }
    }

    @JavascriptInterface
    public void testCall() {
        Log.d(TAG,"testCall");
    }
}
