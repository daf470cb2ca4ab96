/*
 * Starts the real activity under Robolectric: one test lets the game's own timer run and then
 * reads pixels from the view, the other checks that a later start leaves the earlier start's Timer
 * cancelled.
 */
package com.solsaria.swfplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import app.core.AppContext;

import java.util.Timer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE mode makes Robolectric really draw into bitmaps, which the getPixel checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStartTest {

    @Test
    public void theActivityStartsTheGameWhoseTimerAdvancesAndDrawsFrames() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Robolectric.buildActivity(AndroidActivityNimbus.class).setup();
        View view = AppContext.getCanvas();
        assertTrue(view instanceof GameCanvas);
        assertTrue(AppTHQswfb.isMenuActive());
        // The key passes through BaseGameCanvas.onKeyDown, which maps KEYCODE_1 to '1', the menu's
        // play choice.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        int start = AppTHQswfb.frameCount;
        // Waits up to 100 × 20 ms for twenty timer frames.
        for (int i = 0; i < 100 && AppTHQswfb.frameCount < start + 20; i++) {
            Thread.sleep(20);
        }
        // Timer.cancel lets a running task finish, hence the sleep; idling the main looper then
        // runs what flushGraphics posted.
        AppTHQswfb.timer.cancel();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppTHQswfb.frameCount >= start + 20);
        assertEquals(AppTHQswfb.SCREEN_PLAY, AppTHQswfb.currentScreen());
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        int heroX = SpatialNode.screenX(AppTHQswfb.hero.position);
        int heroY = SpatialNode.screenY(AppTHQswfb.hero.position);
        // Graphics.setColor ORs in 0xff000000, so a colour 0x3070ff reads back as 0xff3070ff, here
        // 10 px above the hero.
        assertEquals(0xff3070ff, shown.getPixel(heroX, heroY - 10));
        assertEquals(0xff000000, shown.getPixel(heroX, 2));
    }

    @Test
    public void aNewStartOfTheActivityStopsTheTimerOfTheOneBefore() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Robolectric.buildActivity(AndroidActivityNimbus.class).setup().destroy();
        Timer first = AppTHQswfb.timer;
        Robolectric.buildActivity(AndroidActivityNimbus.class).setup();
        AppTHQswfb.timer.cancel();
        // schedule on a cancelled Timer throws IllegalStateException, so this passes only if the
        // first timer was cancelled.
        assertThrows(IllegalStateException.class, () -> first.schedule(new UpdateTask(), 0));
    }
}
