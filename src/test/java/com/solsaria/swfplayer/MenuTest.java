/*
 * Uses GameHarness to check the start menu's keys, endless and challenge rules, difficulty
 * effects, the tutorial, pausing through the activity's lifecycle, and the keeping of best score
 * and choices. The harness zeroes mode, difficulty, bestScore and tutorial first, so keys here
 * start from those values.
 */
package com.solsaria.swfplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.audio.Player;
import app.core.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends GameHarness {

    @Test
    public void theStartMenuSetsModeDifficultyAndTutorialThenPlays() {
        assertTrue(AppTHQswfb.isMenuActive());
        assertEquals(1, AppTHQswfb.menuDepth);
        // From those zeros, '2' gives endless mode, each '3' raises difficulty by one (two
        // presses, 2) and '4' turns the tutorial on.
        AppTHQswfb.keyDown('2');
        AppTHQswfb.keyDown('3');
        AppTHQswfb.keyDown('3');
        AppTHQswfb.keyDown('4');
        assertTrue(AppTHQswfb.isEndlessMode() && AppTHQswfb.difficulty == 2 && AppTHQswfb.tutorial);
        // -2 and -5 are the codes midpKey gives D-pad down and centre.
        AppTHQswfb.keyDown(-2);
        AppTHQswfb.keyDown(-5);
        assertTrue("down then fire picks the mode", AppTHQswfb.isChallengeMode());
        // While the menu is up, ticks leave now() unchanged; once '1' starts play, five ticks add
        // 5 × FRAME_MS.
        int time = AppTHQswfb.now();
        step(5);
        assertEquals("the menu holds the game", time, AppTHQswfb.now());
        AppTHQswfb.keyDown('1');
        assertFalse(AppTHQswfb.isMenuActive());
        step(5);
        assertEquals(time + 5 * AppTHQswfb.FRAME_MS, AppTHQswfb.now());
    }

    @Test
    public void endlessPlayRestartsThePatternAndRaisesTheDifficulty() {
        AppTHQswfb.mode = 1;
        play();
        AppTHQswfb.invulnerable = true;
        // Up to 3000 ticks until difficultyLevel first rises; waveDone false then shows the
        // pattern began again.
        for (int i = 0; i < 3000 && Actor.difficultyLevel == 0; i++) {
            step(1);
        }
        assertEquals(1, Actor.difficultyLevel);
        assertFalse(Actor.waveDone);
    }

    @Test
    public void difficultyRaisesTheEnemyLimitAndThePoints() {
        AppTHQswfb.difficulty = 2;
        play();
        AppTHQswfb.invulnerable = true;
        // Twelve spawns, four lanes by three styles, leave eight enemies at difficulty 2, and a
        // 100-point popup then reads "200".
        for (int lane = 0; lane < 4; lane++) {
            for (int style = 0; style < 3; style++) {
                Actor.spawnActor(100, 2000, 1000, 1000, 1000, 202, 1, 3, 9, lane, style, false, 1);
            }
        }
        assertEquals(8, Actor.enemyCount);
        Actor.spawnScorePopup(100, AppTHQswfb.centerPoint, 0, false);
        assertEquals("200", AppTHQswfb.popupTexts[0]);
    }

    @Test
    public void theChallengeAtFullPowerOnStageEighteenHurtsFiveTimesAndStopsRecovery() {
        AppTHQswfb.mode = 2;
        play();
        AppTHQswfb.levelId = 18;
        AppTHQswfb.powerLevel = 10;
        // One applyDamage call leaves health at 85; with lastGainTime 0 recoverHealth then adds
        // nothing.
        Actor.applyDamage(true, 3, false);
        assertEquals(85, Actor.health);
        Actor.lastGainTime = 0;
        Actor.recoverHealth();
        assertEquals(85, Actor.health);
    }

    @Test
    public void theTutorialHoldsAttacksUntilTheNinePickupAndOneEnemyAreTaken() {
        AppTHQswfb.tutorial = true;
        play();
        // With the tutorial on, 200 ticks bring no enemy but a pickup on tutorialNode carrying 9.
        step(200);
        assertEquals("no waves", 0, Actor.enemyCount);
        assertTrue(AppTHQswfb.tutorialPickupShown && AppTHQswfb.tutorialNode.hasSlotValue(9));
        AppTHQswfb.keyDown('9');
        assertTrue(AppTHQswfb.tutorialPickupTaken);
        step(1);
        assertEquals(2, AppTHQswfb.tutorialStep);
        Actor enemy = await(1, 300);
        assertNotNull(enemy);
        // After '5', up to 300 ticks for tutorialStep to return to 0, when attacksPaused is clear.
        AppTHQswfb.keyDown('5');
        for (int i = 0; i < 300 && AppTHQswfb.tutorialStep != 0; i++) {
            step(1);
        }
        assertEquals(0, AppTHQswfb.tutorialStep);
        assertFalse(AppTHQswfb.attacksPaused);
    }

    @Test
    public void pausingStopsTheGameAndItsSoundsAndAKeyResumesFromTheMenu() {
        play();
        step(10);
        Player music = (Player) AppTHQswfb.channels[4].getPlayer();
        assertEquals(400, music.getState());
        // controller.pause runs the activity's onPause; one tick later the menu is up at depth 0
        // and channel 4 has stopped.
        controller.pause();
        step(1);
        int time = AppTHQswfb.now();
        assertTrue(AppTHQswfb.isMenuActive());
        assertEquals(0, AppTHQswfb.menuDepth);
        assertFalse(AppTHQswfb.channels[4].isPlaying(false));
        // Resuming alone keeps the clock held; only the key '7' closes the menu and restarts
        // channel 4.
        controller.resume();
        assertFalse(AppContext.paused);
        step(5);
        assertEquals(time, AppTHQswfb.now());
        AppTHQswfb.keyDown('7');
        assertFalse(AppTHQswfb.isMenuActive());
        assertTrue(AppTHQswfb.channels[4].isPlaying(false));
        step(1);
        assertEquals(time + AppTHQswfb.FRAME_MS, AppTHQswfb.now());
    }

    @Test
    public void theBestScoreAndTheChoicesOutliveTheRun() {
        // '3' before play leaves difficulty 1; zero health ends the run on the next tick.
        AppTHQswfb.keyDown('3');
        play();
        AppTHQswfb.score = 1234;
        Actor.health = 0;
        step(1);
        assertEquals(AppTHQswfb.SCREEN_RESULT, AppTHQswfb.currentScreen());
        AppTHQswfb.timer.cancel();
        AppTHQswfb.bestScore = AppTHQswfb.difficulty = 0;
        // A new activity must read back best score 1234 and difficulty 1, so both were stored
        // outside the statics zeroed above.
        Robolectric.buildActivity(AndroidActivityNimbus.class).setup();
        AppTHQswfb.timer.cancel();
        assertEquals(1234, AppTHQswfb.bestScore);
        assertEquals(1, AppTHQswfb.difficulty);
    }
}
