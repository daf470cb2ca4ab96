/*
 * Drives the game by hand through GameHarness: each test picks play, sets statics of AppTHQswfb
 * and Actor directly, ticks with step and presses digits with keyDown. It covers a boss fight, a
 * pickup taken by its digit, a stage's special, the power charge and a shield-restoring node.
 */
package com.solsaria.swfplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BossTest extends GameHarness {

    @Test
    public void theBossComesWithItsShieldAttacksIsWornDownByOneAndPaysWhenBeaten() {
        play();
        // startStage(3) brings the boss in at once, with 60 shield and three type 9 nodes the
        // message calls swoopers.
        AppTHQswfb.startStage(3);
        Actor boss = AppTHQswfb.boss;
        assertTrue(boss.linked && AppTHQswfb.bossAppeared);
        assertEquals(60, Actor.shieldHealth);
        assertEquals("swoopers", 3, count(9));
        AppTHQswfb.invulnerable = true;
        step(130);
        assertEquals(0, count(9));
        assertFalse("no digit without a level", boss.hasSlotValue(1));
        Actor.setLevel(2);
        step(1);
        assertTrue(boss.hasSlotValue(1));
        // At level 2 one press of '1' takes the shield from 60 to 48 and clears currentLevel to 0.
        AppTHQswfb.keyDown('1');
        assertEquals(48, Actor.shieldHealth);
        assertEquals(0, Actor.currentLevel);
        // With waveDone set and the nodes of type 1 and 7 destroyed, the loop below waits up to
        // 400 ticks, vulnerable again, for boss state 24.
        Actor.waveDone = true;
        for (SpatialNode node = SpatialNode.head; node != null; node = node.getNext()) {
            if (node.type == 1 || node.type == 7) {
                node.destroy(true);
            }
        }
        AppTHQswfb.invulnerable = false;
        for (int i = 0; i < 400 && boss.state != 24; i++) {
            step(1);
        }
        int health = Actor.health;
        // The exact check below needs no health gained in these ten ticks, so lastGainTime is put
        // 10000 ahead of now().
        Actor.lastGainTime = AppTHQswfb.now() + 10000;
        step(10);
        assertEquals("the attack's damage", health - AppTHQswfb.bossDamage[0], Actor.health);
        // With 6 shield left, one press at level 1 beats the boss once its digit shows.
        Actor.shieldHealth = 6;
        Actor.setLevel(1);
        for (int i = 0; i < 400 && !boss.hasSlotValue(1); i++) {
            step(1);
        }
        int score = AppTHQswfb.score;
        AppTHQswfb.keyDown('1');
        step(60);
        assertFalse(boss.linked);
        assertEquals("beaten, the stage ends", 4, AppTHQswfb.currentStage());
        // The message gives stage 4's bonus as 4 × 500 = 2000.
        assertTrue("the bonus of stage 4", AppTHQswfb.score >= score + 4 * 500);
    }

    @Test
    public void aPickupFliesToTheHeroOnItsDigitAndItsPowerUpLastsEightSeconds() {
        play();
        // The call GameHarness.enemy makes, with digit 9 on lane 1; hits on the list's head then
        // repeat until a node of type 2 to 5 appears.
        Actor.spawnActor(100, 2000, 1000, 1000, 1000, 202, 1, 3, 9, 1, 1, false, 1);
        for (int i = 0; i < 100 && count(2) + count(3) + count(4) + count(5) == 0; i++) {
            AppTHQswfb.registerHit((Actor) SpatialNode.head);
        }
        Actor pickup = null;
        for (SpatialNode node = SpatialNode.head; node != null; node = node.getNext()) {
            pickup = node.isPickup() ? (Actor) node : pickup;
        }
        assertNotNull(pickup);
        // Types 2..5 give kinds 0..3; kind 3 restores health, here 40 to 100, and the others start
        // a power-up that ends within 200 ticks.
        int kind = pickup.type - 2;
        Actor.health = 40;
        // The key is '0' plus the pickup's active slot; state 71 follows at once.
        AppTHQswfb.keyDown('0' + pickup.getActiveSlot());
        assertEquals(71, pickup.state);
        for (int i = 0; i < 100 && pickup.linked; i++) {
            step(1);
        }
        assertFalse(pickup.linked);
        if (kind == 3) {
            assertEquals(100, Actor.health);
        } else {
            assertTrue(AppTHQswfb.isPowerUpActive(kind));
            step(200);
            assertFalse(AppTHQswfb.isPowerUpActive(kind));
        }
    }

    @Test
    public void specialsAppearWhereTheStageSaysAndTheirRemovalReachesTheGame() {
        play();
        AppTHQswfb.invulnerable = true;
        AppTHQswfb.startStage(4);
        Actor special = await(13, 200);
        assertNotNull(special);
        assertTrue(AppTHQswfb.bossAppeared && Actor.specialCount == 1);
        AppTHQswfb.keyDown('0' + special.getActiveSlot());
        assertEquals(120, special.state);
        step(30);
        assertFalse(special.linked);
        assertTrue("its waves are done", Actor.waveDone);
    }

    @Test
    public void thePowerChargeFillsTowardItsTargetTickByTick() {
        play();
        AppTHQswfb.invulnerable = true;
        AppTHQswfb.startStage(1);
        Actor charge = await(17, 200);
        assertNotNull(charge);
        Actor.setLevel(3);
        step(1);
        AppTHQswfb.keyDown('1');
        assertEquals(3, AppTHQswfb.powerTarget);
        // After 10 ticks powerFill is between 10 and 30 while powerLevel stays 0; 30 ticks later
        // the fill is 30 and the level 3.
        step(10);
        assertEquals(0, AppTHQswfb.powerLevel);
        assertTrue(AppTHQswfb.powerFill >= 10 && AppTHQswfb.powerFill < 30);
        step(30);
        assertEquals(3, AppTHQswfb.powerLevel);
        assertEquals(30, AppTHQswfb.powerFill);
    }

    @Test
    public void onStageSixteenTheDodgerRegeneratesTheShield() {
        play();
        AppTHQswfb.invulnerable = true;
        AppTHQswfb.startStage(15);
        Actor.shieldHealth = 10;
        Actor dodger = new Actor(15);
        dodger.setPosition(AppTHQswfb.centerPoint);
        dodger.setState(112);
        step(33);
        assertEquals(13, Actor.shieldHealth);
    }
}
