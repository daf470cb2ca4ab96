/*
 * Plays one sound from the app's raw resources through an Android MediaPlayer and keeps its own
 * state code beside it. The constructor finds the resource id by reflection, creates an already
 * prepared MediaPlayer and registers itself for its completion, prepare and error callbacks. start
 * plays the sound. stop and the completion callback both stop and re-prepare the MediaPlayer, so
 * the next start plays again. release frees it. Every method is synchronized, so callbacks and
 * callers change the state one at a time.
 */
package app.audio;

import android.media.MediaPlayer;

import app.audio.control.VolumeControl;

import app.core.AppContext;

import java.io.IOException;
import java.lang.reflect.Field;

class SoundPlayer implements VolumeControl, Player, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	
	/**
	 * getState returns these codes. SoundChannel compares them against 0, 100 and 400 as plain
	 * numbers, so the values must stay as they are.
	 */
	private static final int STATE_CLOSED 			= 0;
	private static final int STATE_NONE 			= 100;
	private static final int STATE_REALIZED 		= 200;  
	private static final int STATE_PREFETCHED 		= 300;  
	private static final int STATE_STARTED  		= 400;  
	private static final int STATE_STOPPED  		= 500;  

	private MediaPlayer mediaPlayer;
	private int volume = 100;
	private int loop = 1;
	private int state = STATE_NONE;
	private String resourceName;
	
  	SoundPlayer(String name) throws PlayerException {
		resourceName = name;
		loadResource(resourceName);

  		// The listeners are set after loadResource because mediaPlayer is created there; a failed
  		// load throws before this point.
  		mediaPlayer.setOnCompletionListener(this);
  		mediaPlayer.setOnPreparedListener(this);
  		mediaPlayer.setOnErrorListener(this);
  	}
  
  	private void loadResource(String name) throws PlayerException {
  		
  		String resName;
  		// A leading slash is dropped, and the part before the first dot names the field. For
  		// example, "/au1.mp3" looks up au1 in the R$raw class.
  		if (name.startsWith("/")) {
  			resName = name.substring(1);
  		}
  		else {
  			resName = name;
  		}
  		int id;
  		String androidPackage = AppContext.getMeta("Android-Package");
  		try {
	  		Class c = Class.forName(androidPackage+".R$raw");
	  		// A name without a dot makes indexOf return -1 and substring throw. Like a missing
	  		// class or field, this lands in the catch and becomes a PlayerException.
	  		Field f = c.getDeclaredField(resName.substring(0,resName.indexOf('.')));
	  		id = f.getInt(null);
  		}
  		catch (Exception e) {
  			throw new PlayerException("Cannot read the sound: "+resName);
  		}
  		
  		// MediaPlayer.create returns an already prepared player, or null if it cannot create one.
  		// That is why the state becomes prefetched straight away.
  		mediaPlayer = MediaPlayer.create(AppContext.context, id);

  		if (mediaPlayer == null) {
  			throw new PlayerException("Cannot read the sound: "+resName);
  		}
  		state = STATE_PREFETCHED;
	}

	/**
	 * Returns the requested time without seeking. The position only resets through the re-prepare
	 * done by stop or completion.
	 */
	public synchronized long setMediaTime(long time) {
		return time;
	}

	public synchronized Control getControl(String type) {
		return type.equals("VolumeControl") ? this : null;
	}
	
	public synchronized void realize() {
		state = STATE_REALIZED;
	}

	public synchronized void setLoopCount(int count) {
		loop = count;
		// Any count other than 1 loops endlessly, so -1 and 3 both set looping.
		mediaPlayer.setLooping(count != 1);
	}
	
	public synchronized int setVolume(int percent) {
		// Clamps to the range 0 to 100, so 150 becomes 100 and -5 becomes 0. The value is then
		// mapped to MediaPlayer's 0.0 to 1.0 scale for both channels, with 60 giving 0.6.
		volume = percent < 0 ? 0 : percent > 100 ? 100 : percent;
		float setVolume = volume/100.0f;
		mediaPlayer.setVolume(setVolume, setVolume);
		return volume;
	}
	
	public synchronized void prefetch() {
		// A started or stopped player keeps its state, so prefetch cannot overwrite it.
		if (state != STATE_STARTED && state != STATE_STOPPED) {
			state = STATE_PREFETCHED;
		}
	}

 	public synchronized void start() {
		// A started player ignores start; a stopped one was prepared again, so it plays anew.
		if (state != STATE_STARTED) {
			state = STATE_STARTED;
			mediaPlayer.start();
		}
	}

	/**
	 * Stops a playing sound and re-prepares it so a later start plays from the beginning. Looping
	 * is set again after prepare.
	 */
	public synchronized void stop() throws PlayerException {
		if (state == STATE_STARTED) {
			state = STATE_STOPPED;
			mediaPlayer.stop();
			try {
				// A stopped MediaPlayer cannot start again until it is prepared. An IOException
				// here is passed on as a PlayerException.
				mediaPlayer.prepare();
			}
			catch (IOException e) {
				throw new PlayerException(e.getMessage());
			}			
			setLoopCount(loop);
		}
	}

	public synchronized void release() {
		// Afterwards mediaPlayer is null, so any later call that uses it throws
		// NullPointerException. getState returns 0, which SoundChannel checks before releasing.
		mediaPlayer.release();
		mediaPlayer = null;
		state = STATE_CLOSED;
	}

	public synchronized int getState() {
		return state; 
	}

    // This method is called once
    // the media file is done playing.
    public synchronized void onCompletion(MediaPlayer player) {
    	// Runs when a non-looping sound ends. Like stop, it stops and re-prepares, so start plays
    	// from the beginning; a failed prepare is swallowed here.
    	if (state != STATE_STOPPED) {
    		state = STATE_STOPPED;
    		mediaPlayer.stop();
    		try {
    			mediaPlayer.prepare();
    		}
    		catch (IOException e) {
    			
    		}
    	}
    }


    // This method is called if there is an error
    // playing the media file.
    public synchronized boolean onError(MediaPlayer player, int what, int extra) {
    	// Returning false lets MediaPlayer go on to call onCompletion, which resets the state.
    	return false;
    }

    // This method is called when
    // a media file has been prepared.
    public synchronized void onPrepared(MediaPlayer player) {
    	state = STATE_PREFETCHED;
    }
}
