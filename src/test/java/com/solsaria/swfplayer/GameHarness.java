package com.solsaria.swfplayer;

import app.core.AppContext;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts the activity as the program does, then stops the timer so that tests tick the game by hand. */
abstract class GameHarness {
    ActivityController<AndroidActivityNimbus> controller;

    @Before
    public void startGame() throws Exception {
        // The host's part: without media info Robolectric's MediaPlayer.create returns null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Game state is static and outlives an activity, so each test resets it before setup.
        AppTHQswfb.mode = AppTHQswfb.difficulty = AppTHQswfb.bestScore = 0;
        AppTHQswfb.tutorial = AppContext.paused = false;
        controller = Robolectric.buildActivity(AndroidActivityNimbus.class).setup();
        // Cancelling does not stop a tick already running, so the sleep lets it finish before
        // frameCount is zeroed.
        AppTHQswfb.timer.cancel();
        Thread.sleep(100);
        AppTHQswfb.frameCount = 0;
    }

    /** Picks play in the start menu. */
    static void play() {
        AppTHQswfb.keyDown('1');
    }

    static void step(int ticks) {
        for (int i = 0; i < ticks; i++) {
            AppTHQswfb.updateFrame();
        }
    }

    /** Ticks until a node of the type is in play, at most the given ticks; null if none came. */
    static Actor await(int type, int ticks) {
        for (int i = 0; i < ticks; i++) {
            for (SpatialNode node = SpatialNode.head; node != null; node = node.getNext()) {
                // A type 1 node counts only once marked and carrying a digit.
                if (node.type == type && (type != 1 || ((Actor) node).markTime != -1 && node.getActiveSlot() > 0)) {
                    return (Actor) node;
                }
            }
            AppTHQswfb.updateFrame();
        }
        return null;
    }

    static int count(int type) {
        int n = 0;
        for (SpatialNode node = SpatialNode.head; node != null; node = node.getNext()) {
            n += node.type == type ? 1 : 0;
        }
        return n;
    }

    /** An enemy off screen on the lane, carrying the digit. */
    static Actor enemy(int lane, int digit) {
        Actor.spawnActor(100, 2000, 1000, 1000, 1000, 202, 1, 3, digit, lane, 1, false, 1);
        return last(1);
    }

    static Actor last(int type) {
        Actor found = null;
        for (SpatialNode node = SpatialNode.head; node != null; node = node.getNext()) {
            // The highest slot wins, not the place in the list.
            found = node.type == type && (found == null || ((Actor) node).slot > found.slot) ? (Actor) node : found;
        }
        return found;
    }
}
