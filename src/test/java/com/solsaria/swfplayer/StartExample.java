/*
 * Runs the game as a scripted session instead of a check: after the activity is set up, each step
 * advances real time while draining the main looper, sends input to the game's canvas view, moves
 * the activity through pause and resume, or renders the view to a file. The game's static fields
 * are printed after every step, and the game's timer is cancelled once the script is done.
 */
package com.solsaria.swfplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.core.AppContext;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host's part only. Launches the activity under Robolectric, lets the game's own
 * timer run and feeds the steps of -Dsteps, printing one line read from the game after each:
 * wait:MS, key:DIGIT (or up, down, fire), touch:X/Y, pause, resume, png:NAME (saved under target/).
 * Not a test: surefire runs it only when named with -Dtest=StartExample.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Every media source reports a 300 ms duration and no preparation delay, so the game's
        // sound players can be built with no real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ActivityController<AndroidActivityNimbus> controller = Robolectric.buildActivity(AndroidActivityNimbus.class).setup();
        View view = AppContext.getCanvas();
        // Without -Dsteps the script waits 1 s, presses 1, waits 5 s and saves target/start.png.
        for (String step : System.getProperty("steps", "wait:1000,key:1,wait:5000,png:start").split(",")) {
            String[] part = step.split(":");
            // A step with no colon, such as pause, gets an empty argument.
            String arg = part.length > 1 ? part[1] : "";
            switch (part[0]) {
                case "wait":
                    // The wait is measured on the wall clock; idling the main looper every 20 ms
                    // runs the messages posted to it meanwhile, which Robolectric otherwise holds.
                    for (long end = System.currentTimeMillis() + Long.parseLong(arg); System.currentTimeMillis() < end; ) {
                        Thread.sleep(20);
                        shadowOf(Looper.getMainLooper()).idle();
                    }
                    break;
                case "key":
                    // A digit maps to KEYCODE_0 plus the digit, so key:7 sends KEYCODE_7; any
                    // other word than up, down or fire throws NumberFormatException.
                    int code = arg.equals("up") ? KeyEvent.KEYCODE_DPAD_UP : arg.equals("down") ? KeyEvent.KEYCODE_DPAD_DOWN
                            : arg.equals("fire") ? KeyEvent.KEYCODE_DPAD_CENTER : KeyEvent.KEYCODE_0 + Integer.parseInt(arg);
                    view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                    view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                    break;
                case "touch":
                    String[] xy = arg.split("/");
                    for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
                        // Each event takes the current uptime as both its down time and event
                        // time.
                        long t = SystemClock.uptimeMillis();
                        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
                    }
                    break;
                case "pause":
                    controller.pause();
                    break;
                case "resume":
                    controller.resume();
                    break;
                case "png":
                    // The image takes the view's laid-out size; a view with zero width or height
                    // makes createBitmap throw.
                    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                    view.draw(new Canvas(bitmap));
                    // The path is relative to the working directory, so target/ must exist there.
                    try (FileOutputStream out = new FileOutputStream("target/" + arg + ".png")) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("unknown step " + step);
            }
            // The menu depth is printed only while a menu is active.
            System.out.println(step + ": screen=" + AppTHQswfb.currentScreen() + (AppTHQswfb.isMenuActive() ? " menu=" + AppTHQswfb.menuDepth : "")
                    + " stage=" + AppTHQswfb.levelId + " score=" + AppTHQswfb.score + " health=" + Actor.health
                    + " enemies=" + Actor.enemyCount + " shield=" + Actor.shieldHealth);
        }
        // Cancelling the timer stops the game's ticks once the last step is done.
        AppTHQswfb.timer.cancel();
    }
}
