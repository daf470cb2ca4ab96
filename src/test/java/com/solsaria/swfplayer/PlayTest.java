/*
 * Robolectric tests that drive the game's static state through the inherited harness calls play,
 * step, await, enemy and count, then read the shared static fields of Actor, AppTHQswfb and
 * SpatialNode. Every test starts with play and then either advances steps or calls keyDown and
 * static setters directly, so each assertion reads the state left by the calls before it. Several
 * tests write static fields such as health, invulnerable, mode, waveDone or lastGainTime by hand
 * to set up a case before stepping.
 */
package com.solsaria.swfplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayTest extends GameHarness {

    @Test
    public void aStageSendsEnemiesThatCarryDigitsAndShootAtTheHero() {
        play();
        // The first row must arrive between step 45 and step 55: none after 45 steps, exactly one
        // enemy after ten more.
        step(45);
        assertEquals("no row before its time", 0, Actor.enemyCount);
        step(10);
        assertEquals(1, Actor.enemyCount);
        // await(1, 400) must return an actor, and that actor must then lie within 600 units of
        // centerPoint.
        Actor enemy = await(1, 400);
        assertNotNull(enemy);
        // The 600 is passed through SpatialNode.toFixed so it is on the same scale as the
        // subtracted positions.
        assertTrue(AppTHQswfb.isShorterThan(AppTHQswfb.subtract(enemy.position, AppTHQswfb.centerPoint), SpatialNode.toFixed(600)));
        assertNotNull(await(7, 400));
    }

    @Test
    public void shotsWearHealthDownToTheEndAndAKeyStartsAgain() {
        play();
        // The loop stops at 3000 steps, so a game that never leaves SCREEN_PLAY fails the
        // assertion below instead of hanging.
        for (int i = 0; i < 3000 && AppTHQswfb.currentScreen() == AppTHQswfb.SCREEN_PLAY; i++) {
            step(1);
        }
        assertEquals(AppTHQswfb.SCREEN_RESULT, AppTHQswfb.currentScreen());
        assertEquals(0, Actor.health);
        // On the result screen a digit key restarts play with health back at 100.
        AppTHQswfb.keyDown('5');
        assertEquals(AppTHQswfb.SCREEN_PLAY, AppTHQswfb.currentScreen());
        assertEquals(100, Actor.health);
    }

    @Test
    public void healthIsClampedAndRecoversAfterTheDelay() {
        play();
        Actor.health = 50;
        // 50 minus 80 would be -30; health must be clamped at 0.
        Actor.applyDamage(true, 80, false);
        assertEquals(0, Actor.health);
        Actor.health = 50;
        // With invulnerable set, the same kind of hit leaves health at 50.
        AppTHQswfb.invulnerable = true;
        Actor.applyDamage(true, 10, false);
        assertEquals(50, Actor.health);
        // lastGainTime 500 ahead of now holds recovery back: after 12 steps health is still 50,
        // and after 20 more it has risen by 1 to 4 points.
        Actor.lastGainTime = AppTHQswfb.now() + 500;
        step(12);
        assertEquals(50, Actor.health);
        step(20);
        assertTrue(Actor.health > 50 && Actor.health < 55);
        assertEquals("the bar follows", Actor.health, Actor.healthMeter);
    }

    @Test
    public void aDigitStrikesWhatCarriesItAndTheHerosDigitChargesTheLevel() {
        play();
        // Pressing 7 against an enemy carrying 7 removes that digit, sets its state to 52 and
        // leaves one actor counted under 10.
        Actor enemy = enemy(1, 7);
        AppTHQswfb.keyDown('7');
        assertFalse(enemy.hasSlotValue(7));
        assertEquals(52, enemy.state);
        assertEquals(1, count(10));
        // The hero's slot follows the level: at level 0 it is 2, after charging with 2 the level
        // is 1 and the slot 3, after 3 the level is 2.
        AppTHQswfb.keyDown('2');
        step(1);
        assertEquals(1, Actor.currentLevel);
        assertEquals(3, AppTHQswfb.hero.getActiveSlot());
        AppTHQswfb.keyDown('3');
        step(1);
        assertEquals(2, Actor.currentLevel);
        // Marking the target's time and stepping once lets the level hand it the 0 digit; pressing
        // 0 then strikes it with state 56, resets the level to 0 and puts the hero's slot back on
        // 2.
        Actor target = enemy(0, 8);
        target.markTime = AppTHQswfb.now();
        step(1);
        assertTrue(target.hasSlotValue(0));
        AppTHQswfb.keyDown('0');
        assertEquals("level 2's attack", 56, target.state);
        assertEquals(0, Actor.currentLevel);
        assertEquals(2, AppTHQswfb.hero.getActiveSlot());
    }

    @Test
    public void chargingStopsAtTheTopLevel() {
        play();
        // Pressing 2, 3, 4, 5 and 6 raises the level one at a time, 0 to 5; at level 5 the hero's
        // slot is -1, so no digit is left to charge it.
        for (int digit = 2; digit <= 6; digit++) {
            AppTHQswfb.keyDown('0' + digit);
            step(1);
        }
        assertEquals(5, Actor.currentLevel);
        assertEquals(-1, AppTHQswfb.hero.getActiveSlot());
    }

    @Test
    public void knockOutsOpenPopupsThatPayAmountTimesStreakWhenTheyEnd() {
        play();
        step(60);
        Actor a = enemy(0, 9);
        Actor b = enemy(1, 9);
        // Both point values are summed before the strike; the score stays unchanged while the two
        // popups are open and after 30 steps grows by 2 * points, each popup paying its amount
        // times the streak of 2.
        int points = a.pointValue() + b.pointValue();
        int score = AppTHQswfb.score;
        AppTHQswfb.keyDown('9');
        assertEquals(2, count(18));
        assertEquals("two at once", 2, Actor.streak);
        assertTrue(Actor.hasBadge(1));
        assertEquals(score, AppTHQswfb.score);
        step(30);
        assertEquals(0, count(18));
        assertEquals(score + 2 * points, AppTHQswfb.score);
    }

    @Test
    public void everyOneOfTheSixtyFourNodeSlotsTakesANode() throws Exception {
        play();
        // Actors are made on a daemon thread so a search for a free slot that never ends cannot
        // block the test; join waits at most 10 s and isAlive tells whether the loop finished.
        Thread filler = new Thread(() -> {
            while (SpatialNode.nodeCount < 64) {
                new Actor(10).setPosition(AppTHQswfb.centerPoint);
            }
        });
        filler.setDaemon(true);
        filler.start();
        filler.join(10000);
        assertFalse("a free slot was found for each", filler.isAlive());
        int listed = 0;
        // Walking from head through getNext must visit all 64 nodes, so no node is left off the
        // list.
        for (SpatialNode node = SpatialNode.head; node != null; node = node.getNext()) {
            listed++;
        }
        assertEquals(64, listed);
    }

    @Test
    public void aTimedActionEndingLeavesTheActorsOwnEffect() {
        play();
        Actor enemy = enemy(1, 7);
        // The enemy gets its own effect first; a burst spawned after it and left to run 20 steps
        // must not replace ownEffect.
        ScheduledAction.spawnEffect(enemy, false, 0, 0, 15, 20, 8, 10000);
        ScheduledAction own = enemy.ownEffect;
        ScheduledAction.spawnBurst(enemy, 0, 0, 1);
        step(20);
        assertSame(own, enemy.ownEffect);
    }

    @Test
    public void aNewGameFreesThePopupSlots() {
        play();
        // 21 requests give only 20 counted popups; after newGame a single request counts 1, so
        // newGame released the slots.
        for (int i = 0; i < 21; i++) {
            Actor.spawnScorePopup(10, AppTHQswfb.centerPoint, 0, false);
        }
        assertEquals(20, count(18));
        AppTHQswfb.newGame();
        Actor.spawnScorePopup(10, AppTHQswfb.centerPoint, 0, false);
        assertEquals(1, count(18));
    }

    @Test
    public void aKnockOutSoonAfterAnotherIsACombo() {
        play();
        step(60);
        // A second knock-out 50 steps after the first raises the streak to 2; a third 70 steps
        // after that starts again at 1.
        enemy(0, 8);
        AppTHQswfb.keyDown('8');
        assertEquals(1, Actor.streak);
        step(50);
        enemy(1, 8);
        AppTHQswfb.keyDown('8');
        assertEquals("within 2.5 s", 2, Actor.streak);
        assertTrue(Actor.hasBadge(2));
        step(70);
        enemy(2, 8);
        AppTHQswfb.keyDown('8');
        assertEquals(1, Actor.streak);
    }

    @Test
    public void theFreeCellMaskLeavesOutTakenCellsAndTheModesLanes() {
        play();
        enemy(1, 9);
        // An enemy in lane 1 clears bit 5 of the 16-bit mask, 0xffff & ~0x20 = 0xffdf; mode 3 also
        // clears the low four bits and mode 4 keeps only the low eight.
        assertEquals(0xffff & ~(1 << 5), Actor.freeCellsMask());
        AppTHQswfb.mode = 3;
        assertEquals(0xfff0 & ~(1 << 5), Actor.freeCellsMask());
        AppTHQswfb.mode = 4;
        assertEquals(0xff & ~(1 << 5), Actor.freeCellsMask());
    }

    @Test
    public void theLevelGivesTheZeroDigitToAsManyEnemiesAsItIs() {
        play();
        for (int lane = 0; lane < 3; lane++) {
            // Three enemies are marked now; level 2 gives the zero digit to exactly 2 of them and
            // level 0 takes it back from all.
            enemy(lane, 9).markTime = AppTHQswfb.now();
        }
        Actor.setLevel(2);
        step(1);
        assertEquals(2, Actor.zeroSlotCount);
        Actor.setLevel(0);
        assertEquals(0, Actor.zeroSlotCount);
    }

    @Test
    public void aStageEndsWhenItsRowsAreDoneAndNoEnemyIsLeftThenTheLastEndsTheGame() {
        play();
        // invulnerable keeps the hero alive, so the loop ends on waveDone rather than on the
        // result screen.
        AppTHQswfb.invulnerable = true;
        for (int i = 0; i < 3000 && !Actor.waveDone; i++) {
            step(1);
        }
        assertTrue(Actor.waveDone);
        assertEquals("the next stage's rows wait", 0, AppTHQswfb.currentStage());
        // With the nodes released and the hero placed again, one step moves the game to stage 1
        // and clears waveDone.
        SpatialNode.releaseAll();
        AppTHQswfb.hero.setPosition(AppTHQswfb.centerPoint);
        step(1);
        assertEquals(1, AppTHQswfb.currentStage());
        assertFalse(Actor.waveDone);
        // Stage 19 with no nodes left and waveDone forced ends on the result screen while health
        // is above 0, so the game ends by finishing the stage, not by defeat.
        AppTHQswfb.startStage(19);
        SpatialNode.releaseAll();
        Actor.waveDone = true;
        step(1);
        assertEquals(AppTHQswfb.SCREEN_RESULT, AppTHQswfb.currentScreen());
        assertTrue(Actor.health > 0);
    }
}
