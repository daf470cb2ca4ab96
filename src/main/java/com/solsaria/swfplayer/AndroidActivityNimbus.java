/*
 * Android activity that shows the app's canvas full screen without a title bar and publishes
 * itself in AppContext. Pause and resume are passed on to the canvas. AppContext.paused records
 * whether the activity is currently paused.
 */
package com.solsaria.swfplayer;

import app.core.AppContext;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class AndroidActivityNimbus extends Activity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
        		WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        
        AppContext.init(this);

        setContentView(AppContext.getCanvas());

        // The hardware volume keys then adjust the music stream, which is the default stream for
        // MediaPlayer sounds.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // SoundPlayer and RecordStore read AppContext.context to reach resources and files.
        AppContext.context = this;
    }
    
    protected void onDestroy() {
    	AppContext.paused = false;
    	
    	super.onDestroy();
    }

    @Override
    protected void onPause() {
        AppContext.getCanvas().pause();
        AppContext.paused = true;
        
        super.onPause();
    }

    @Override
    protected void onResume() {
        AppContext.getCanvas().resume();

    	super.onResume();
    }

}
