/*
 * Robolectric tests for the input and sound paths: taps are sent to the game's canvas view as
 * down-up pairs, on-screen digit keys are hit at centers computed from ScreenLayout, and volume
 * and looping are read from the MediaPlayer behind each SoundChannel through reflection and
 * Robolectric's shadows. The fade test moves AppTHQswfb.time forward by hand so update sees exact
 * elapsed times.
 */
package com.solsaria.swfplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import app.audio.Player;
import app.core.AppContext;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchSoundTest extends GameHarness {

    static void touch(int x, int y) {
        View view = AppContext.getCanvas();
        // Down then up at the same point make one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Touches the on-screen key of the digit. */
    static void touchKey(int digit) {
        // The key row is split into ten equal keys; with area26W at 400, keyW is 40 and digit 7 is
        // tapped at area26X + 7 * 40 + 20 = area26X + 300, 20 pixels below the row's top.
        int keyW = ScreenLayout.area26W / 10;
        touch(ScreenLayout.area26X + digit * keyW + keyW / 2, ScreenLayout.area26Y + 20);
    }

    static MediaPlayer mediaPlayer(SoundChannel channel) throws Exception {
        // The MediaPlayer sits in a private field named mediaPlayer of the channel's player, so it
        // is read by reflection; a player class without that field throws NoSuchFieldException.
        Field field = channel.getPlayer().getClass().getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(channel.getPlayer());
    }

    @Test
    public void touchesWorkTheMenuAndPressTheOnScreenDigits() {
        // A tap 5 pixels below the first menu item's top starts play, so the menu closes.
        touch(100, AppTHQswfb.menu.itemTop + 5);
        assertFalse("item 1 plays", AppTHQswfb.isMenuActive());
        Actor enemy = enemy(1, 7);
        touchKey(7);
        assertEquals(52, enemy.state);
        assertEquals(-1, AppTHQswfb.pressedKey);
        touchKey(2);
        step(1);
        assertEquals(1, Actor.currentLevel);
    }

    @Test
    public void strikesPlayTheirSoundsAndTheMusicLoops() throws Exception {
        play();
        // channels[4] must loop; channels[1] carries the strike sound, which plays once and leaves
        // its player in state 400.
        assertTrue(mediaPlayer(AppTHQswfb.channels[4]).isLooping());
        enemy(1, 7);
        AppTHQswfb.keyDown('7');
        Player sound = (Player) AppTHQswfb.channels[1].getPlayer();
        assertEquals("the enemy's sound", 400, sound.getState());
        assertTrue(mediaPlayer(AppTHQswfb.channels[1]).isPlaying());
        assertFalse(mediaPlayer(AppTHQswfb.channels[1]).isLooping());
    }

    @Test
    public void aChannelFadesLinearlyAndStopsAtTheEndOfAFadeOut() throws Exception {
        SoundChannel channel = new SoundChannel();
        channel.attach(AppTHQswfb.effects[2]);
        // Volume 80 becomes a left volume of 0.8, so volumes run from 0 to 100.
        assertTrue(channel.play(0, 80));
        assertEquals(0.8f, shadowOf(mediaPlayer(channel)).getLeftVolume(), 0.001);
        // A 400 ms ramp from 80 to 40 is half done after 200 ms: 80 + (40 - 80) * 200 / 400 = 60,
        // read back as 0.6.
        channel.setVolume(400, 40);
        AppTHQswfb.time += 200;
        channel.update();
        assertEquals(0.6f, shadowOf(mediaPlayer(channel)).getLeftVolume(), 0.001);
        // After a fully elapsed 400 ms fade-out the channel no longer plays and its player is in
        // state 500.
        channel.fadeOut(400);
        AppTHQswfb.time += 400;
        channel.update();
        assertFalse(channel.isPlaying(true));
        assertEquals(500, ((Player) channel.getPlayer()).getState());
    }

    @Test
    public void onlyALoopingSoundIsPausedForResume() throws Exception {
        play();
        SoundChannel music = AppTHQswfb.channels[4];
        // stop(true) on the looping music pauses it: isPlaying(true) still reports it while
        // isPlaying(false) does not.
        music.stop(true);
        assertTrue(music.isPlaying(true));
        assertFalse(music.isPlaying(false));
        // A zero-length ramp to 30 set while paused takes effect on resume, giving 0.3.
        music.setVolume(0, 30);
        music.resume();
        assertTrue(music.isPlaying(false));
        assertTrue("plays again", mediaPlayer(music).isPlaying());
        assertEquals("at the level set while paused", 0.3f, shadowOf(mediaPlayer(music)).getLeftVolume(), 0.001);
        SoundChannel effect = new SoundChannel();
        effect.attach(AppTHQswfb.effects[3]);
        effect.play(0, 80);
        // A non-looping effect stopped the same way is not kept for resume.
        effect.stop(true);
        assertFalse(effect.isPlaying(true));
    }

    @Test
    public void aNewSizeLaysTheFieldAndKeysOutAgainAndKeepsTheGame() {
        play();
        step(200);
        int enemies = Actor.enemyCount;
        int score = AppTHQswfb.score;
        // A 480 by 640 layout must place the hero at the middle, 240, and the key row 42 pixels
        // above the bottom, while the enemies, score and play go on unchanged.
        AppContext.getCanvas().layout(0, 0, 480, 640);
        assertEquals(480, AppTHQswfb.screenWidth);
        assertEquals(240, SpatialNode.screenX(AppTHQswfb.hero.position));
        assertEquals(640 - 42, ScreenLayout.area26Y);
        assertEquals(enemies, Actor.enemyCount);
        assertEquals(score, AppTHQswfb.score);
        assertFalse(AppTHQswfb.isMenuActive());
        touchKey(2);
        step(1);
        assertEquals(1, Actor.currentLevel);
    }
}
