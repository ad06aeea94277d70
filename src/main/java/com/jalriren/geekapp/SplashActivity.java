/*
 * Acts as the entry splash: first-time users see a logo video that leads to TerminalSplashActivity
 * when it ends, while users who have registered or finished the briefing (flags in the AUTH
 * preferences) go there at once.
 */
package com.jalriren.geekapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.jalriren.geekapp.app.AppController;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;

public class SplashActivity extends Activity implements MediaPlayer.OnCompletionListener {
    SharedPreferences prefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the process-wide handler, as the other activities do, logging and then passing
        // the error to the platform handler.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e("Error", "Uncaught exception", e);
                if (AppController.platformHandler != null)
                    AppController.platformHandler.uncaughtException(t, e);
            }
        });

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash1);

        prefs = getSharedPreferences(PrefGroup.AUTH.getKey(), MODE_PRIVATE);

        // Any exception while reading preferences or setting up the video falls through to
        // openTerminalSplash, so the user still moves on.
        try {
            if(prefs != null
                    && (prefs.getBoolean(PrefKey.IS_REGISTERED.getKey(), false)
                        || prefs.getBoolean(PrefKey.BRIEFING_DONE.getKey(), false))){
                openTerminalSplash();
            } else {
                VideoView video = (VideoView) findViewById(R.id.splashVV);
                // The URI is built from the package name and the numeric id of the raw resource.
                video.setVideoPath("android.resource://com.jalriren.geekapp/raw/" + R.raw.jalriren_logo_animation_1_1);
                video.start();
                // When playback completes, onCompletion opens the next screen.
                video.setOnCompletionListener(this);
            }
        } catch (Exception e){
            openTerminalSplash();

            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion(MediaPlayer m) {
        openTerminalSplash();
    }

    private void openTerminalSplash(){
        Intent introIntent = new Intent(this, TerminalSplashActivity.class);
        startActivity(introIntent);
        // finish() keeps the splash off the back stack.
        finish();
    }
}
