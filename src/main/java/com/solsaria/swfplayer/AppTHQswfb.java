/*
 * Runs a digit-pressing action game on the compat MIDP layer, with all state held in static
 * fields. The constructor loads saved settings, builds the canvas, opens the main menu and starts
 * a Timer running UpdateTask. updateFrame advances a millisecond game clock and, on the play
 * screen, steps the actors, nodes and scheduled actions before the stage flow; drawScene then
 * paints nodes, effects, HUD and menu from the same state. Frame updates, newGame, keyDown,
 * drawScene and onVisible each take frameLock, so a frame is never drawn half-updated. Screen
 * changes requested through showScreen only take effect at the start of the next frame.
 */
package com.solsaria.swfplayer;

import app.core.AppContext;
import app.store.RecordStore;

import compat.midp.ui.DisplayManager;
import compat.midp.ui.Graphics;

import java.util.Timer;

/**
 * The game's main class, created by AppContext from the manifest: it owns the canvas, the timer
 * that ticks the game, the game state the actors read and write, the tables, and the drawing.
 * Positions are longs with x in the high 32 bits and y in the low 32; angles run 512 to a turn.
 */
public class AppTHQswfb {
    /**
     * The one lock that frame updates, key presses, new games and drawing share.
     */
    static final Object frameLock = new Object();
    /**
     * Set by the constructor, so an instance method such as prepare can be reached from static
     * code.
     */
    static AppTHQswfb engine;
    static GameCanvas canvas;
    /**
     * Kept static so a later construction can cancel the timer an earlier one started.
     */
    static Timer timer;
    static final StringBuffer textBuilder = new StringBuffer();

    // ---- the clock ----
    static final int FRAME_MS = 40;
    /**
     * Game clock in milliseconds; it only moves while play runs unpaused with no menu open, so
     * durations measured with now() exclude pauses.
     */
    static int time;
    /**
     * Counts unpaused frames; seeds the random generator in newGame and sets the sign of the
     * screen shake.
     */
    static int frameCount;

    // ---- screens and menu ----
    static final int SCREEN_PLAY = 65;
    /**
     * Screen ids are compared only with screen and pendingScene.
     */
    static final int SCREEN_RESULT = 19;
    static int screen = SCREEN_PLAY;
    /**
     * An Integer screen id waiting for the next updateFrame, which moves it into screen.
     */
    static Object pendingScene;
    static Menu menu = new Menu();
    /**
     * 0 for the pause panel, 1 for the main menu; keys and touches reach Menu.key only at depth
     * above 0.
     */
    static int menuDepth;
    /**
     * Frames are skipped entirely while this is false.
     */
    static boolean active;
    /**
     * The last key code pressed, -1 for none; drawHud highlights the matching on-screen digit.
     */
    static int pressedKey = -1;

    // ---- the world: a grid of 128 px cells, the screen a view on it ----
    static final int gridWidth = 12;
    /**
     * Together with gridWidth sizes the byte cell array that newGame allocates, 12 × 8 = 96 cells.
     */
    static final int gridHeight = 8;
    /**
     * The world point the hero starts on and the view is centred around, in fixed-point units.
     */
    static final long centerPoint = pack(SpatialNode.toFixed(768), SpatialNode.toFixed(640));
    static int screenWidth = ScreenSize.WIDTH;
    static int screenHeight = ScreenSize.HEIGHT;
    /**
     * Pixel position of the screen's top-left corner in the world, set by prepare.
     */
    static int gridOriginX, gridOriginY;
    static int viewLeft, viewRight, viewTop, viewBottom;
    static int areaLeft, areaRight, areaTop, areaBottom, areaWidth;
    /**
     * Percentages of the screen height for the floor line's left and right ends, read as a pair at
     * floorIndex * 2.
     */
    static final int[] floorLines = { 40, 46 };
    static int floorIndex;

    // ---- game state ----
    static Actor hero = new Actor(0);
    static Actor boss = new Actor(8);
    static int stage;
    static int levelId;
    static int score;
    static int bestScore;
    static int mode;
    static int difficulty;
    static boolean tutorial;
    static int tutorialStep;
    /**
     * Starts as the boss so the first tutorial check sees an unlinked node and spawns the pickup.
     */
    static Actor tutorialNode = boss;
    static boolean tutorialPickupShown, tutorialPickupTaken;
    static boolean gameOver;
    static boolean facingRight = true, leaningForward, preferTurn;
    static boolean attacksPaused, invulnerable;
    static boolean bossAppeared, bossBeaten;
    static int bossIndex;
    /**
     * -1 means no boss timer running; each boss stage resets it.
     */
    static int bossTimer = -1;
    static int anchorTime;
    static int powerLevel, powerTarget, powerFill;
    /**
     * A constant fill rate for the power meter.
     */
    static final int powerFillRate = 100;
    static boolean powerChanged, shieldChanged, levelChanged;
    /**
     * The slow power-up counts as active from slowStart for slowDuration ms, besides its
     * powerUpEnds entry.
     */
    static int slowStart, slowDuration;
    /**
     * shakeLevel decays by 10 each resetState; shake is the pixel offset added to every node's x.
     */
    static int shakeLevel, shake;
    static int heroAnimation;
    static int stageStart;
    static boolean specialSpawned;
    /**
     * End times in ms of power-up kinds 0 to 3, compared with now().
     */
    static final int[] powerUpEnds = new int[4];
    /**
     * A popup slot is free while its entry here is null; freePopupSlot marks both arrays.
     */
    static final Object[] slotOwnerA = new Object[20];
    static final Object[] slotOwnerB = new Object[20];
    /**
     * Popups use 20 slots; the index is stored in the high bits of a type-18 actor's timerLimit.
     */
    static final Actor[] popupActors = new Actor[20];
    static final String[] popupTexts = new String[20];
    /**
     * A speed limit in fixed-point units.
     */
    static final int maxSpeed = SpatialNode.toFixed(8);
    static final int bonusOffset = 140;

    // ---- tables ----
    static final int[] enemyLimits = { 4, 6, 8 };
    /**
     * Three entries each, one per difficulty 0 to 2, like burstDamage.
     */
    static final int[] reducedEnemyLimits = { 3, 4, 5 };
    static final int[] burstDamage = { 8, 12, 16 };
    /**
     * Copied from difficulty by newGame.
     */
    static int burstDamageIndex;
    /**
     * Points by actor variant.
     */
    static final int[] variantPoints = { 10, 15, 20, 30, 50 };
    /** Stage (0-19) to boss index, -1 where the stage has no boss. */
    static final int[] stageBosses = { -1, -1, -1, 0, -1, -1, 1, -1, -1, 2, -1, -1, 3, -1, -1, 4, -1, 5, -1, 6 };
    /** Stage to the special node type that appears on it (12 to 17), 0 for none. */
    static final int[] stageSpecials = { 0, 17, 16, 0, 13, 17, 0, 14, 15, 0, 17, 13, 0, 14, 15, 15, 16, 0, 17, 0 };
    /**
     * The seven boss tables are indexed by bossIndex, 0 to 6, taken from stageBosses.
     */
    static final byte[] bossStates = { 22, 23, 25, 22, 23, 25, 22 };
    static final int[] bossVariants = { 3, 4, 5, 6, 7, 5, 7 };
    static final int[] bossDamage = { 6, 8, 8, 10, 10, 12, 14 };
    static final int[] bossAttackInterval = { 240, 210, 180, 180, 150, 150, 120 };
    /**
     * Two numbers per boss, 14 for the seven.
     */
    static final int[] bossMarkerOffsets = { 0, -100, 30, -110, -30, -110, 0, -120, 20, -100, -20, -120, 0, -130 };
    static final int[] bonusVariants = { 3, 4, 5, 3, 6, 4, 7 };
    static final int bossRadius = 120;
    static final int bossHeight = 140;
    static final int bossAnimation = 200;
    /**
     * The boss's shield at stage start; startStage sets maxShield, shieldHealth and shieldMeter
     * all to this value.
     */
    static final int[] bossShields = { 60, 80, 100, 120, 140, 160, 200 };
    /**
     * Four sound files, matched to the four effect entries.
     */
    static final String[] soundFiles = { "au0.wav", "au1.wav", "au2.wav", "au3.wav" };
    /** Sound ids 147 to 154 (streak, -, boss gone, combo specials, boss beaten, power full, hit) as files. */
    static final int[] eventSounds = { 1, 2, 3, 2, 2, 3, 1, 3 };
    /**
     * The looping music, played on channel 4.
     */
    static final SoundInfo music = new SoundInfo(0, 40, 2, 300, true, false, 500, 0);
    /**
     * One entry per sound file; playSound picks the channel from the entry's id.
     */
    static final SoundInfo[] effects = { new SoundInfo(0, 80, 2, 300, false, false, 0, 1),
            new SoundInfo(1, 80, 2, 300, false, false, 0, 1), new SoundInfo(2, 80, 2, 300, false, false, 0, 1),
            new SoundInfo(3, 80, 2, 300, false, false, 0, 1) };
    /**
     * Channels 0 to 3 carry effects and channel 4 carries music; pause stops all five.
     */
    static final SoundChannel[] channels = { new SoundChannel(), new SoundChannel(), new SoundChannel(),
            new SoundChannel(), new SoundChannel() };

    /**
     * Order matters: settings are loaded before the menu opens so the mode and difficulty shown
     * are the saved ones, and the canvas exists before the timer's first tick.
     */
    public AppTHQswfb() {
        engine = this;
        loadRecords();
        canvas = new GameCanvas();
        canvas.dispatchTo(new DisplayManager());
        menu.open(1, false);
        // A new start of the activity replaces the timer of the one before.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Starts at once and repeats every 32 ms, while each frame advances the game clock by 40
        // ms.
        timer.schedule(new UpdateTask(), 0, FRAME_MS - 8);
    }

    // ---- arithmetic ----
    static final long pack(int x, int y) {
        // Packing is linear: pack(x, y) equals x * 2^32 + y, so adding or subtracting packed
        // values acts on both parts at once while each stays within int range.
        return ((long) x << 32) + y;
    }

    /**
     * The low 32 bits read back as a signed int, so negative y survive packing.
     */
    static final int unpackY(long p) {
        return (int) p;
    }

    /**
     * Subtracting the signed y first undoes the borrow a negative y took from x: pack(1, -1) is
     * 0xFFFFFFFF, minus -1 gives 0x100000000, and the shift yields 1.
     */
    static final int unpackX(long p) {
        return (int) ((p - (int) p) >> 32);
    }

    static final long add(long a, long b) {
        return a + b;
    }

    static final long subtract(long a, long b) {
        return a - b;
    }

    static final int min(int a, int b) {
        return a < b ? a : b;
    }

    static final int max(int a, int b) {
        return a > b ? a : b;
    }

    static final int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    static final int abs(int v) {
        return v < 0 ? -v : v;
    }

    /**
     * 512 units make a full turn, so angle 128 is a quarter turn: sinScaled(128, 10) returns 10.
     */
    static final int sinScaled(int angle, int r) {
        return (int) Math.round(Math.sin(angle * Math.PI / 256) * r);
    }

    static final int cosScaled(int angle, int r) {
        return (int) Math.round(Math.cos(angle * Math.PI / 256) * r);
    }

    /**
     * atan2 yields -256 to 256 units; adding 512 and taking the remainder maps this into 0 to 511,
     * so a vector (0, -1) gives -128 and then 384.
     */
    static final int angleOf(long v) {
        int a = (int) Math.round(Math.atan2(unpackY(v), unpackX(v)) * 256 / Math.PI);
        return (a + 512) % 512;
    }

    /**
     * Heading 0 moves along +x, heading 128 along +y.
     */
    static final long moveAlong(long p, int heading, int distance) {
        return p + pack(cosScaled(heading, distance), sinScaled(heading, distance));
    }

    /** The vector divided by n: a step that covers 1/n of the way each tick. */
    static final long withLength(long v, int n) {
        // Integer division truncates each component toward zero, so a component smaller than n
        // becomes 0.
        return pack(unpackX(v) / n, unpackY(v) / n);
    }

    /**
     * Uses doubles so squaring components near the int limit cannot overflow.
     */
    static final boolean isShorterThan(long v, int length) {
        double x = unpackX(v), y = unpackY(v);
        return x * x + y * y < (double) length * length;
    }

    /** How far a shown meter moves toward its value in one tick. */
    static final int approachStep(int difference) {
        // Moves a quarter of the gap plus one unit, so a meter always reaches its value: a gap of
        // 10 gives 3, and 1 gives 1, -3 gives -1.
        return difference == 0 ? 0 : difference / 4 + (difference > 0 ? 1 : -1);
    }

    /**
     * Quadratic start; the long product avoids overflow. From 0 to 100 over 10 ms, t = 5 gives 100
     * × 25 / 100 = 25, and t outside 0..duration is clamped.
     */
    static final int easeIn(int from, int to, int t, int duration) {
        t = clamp(t, 0, duration);
        return from + (int) ((long) (to - from) * t * t / ((long) duration * duration));
    }

    /**
     * The mirror of easeIn, fast at first: from 0 to 100 over 10, t = 5 leaves rest 5 and yields
     * 100 − 25 = 75.
     */
    static final int easeOut(int from, int to, int t, int duration) {
        int rest = duration - clamp(t, 0, duration);
        return to - (int) ((long) (to - from) * rest * rest / ((long) duration * duration));
    }

    /**
     * The value is capped at limit before dividing: total 200, value 150, limit 100 gives 100 ×
     * 100 / 200 = 50; a non-positive total or limit gives 0.
     */
    static final int percentOf(int total, int value, int limit) {
        return limit <= 0 || total <= 0 ? 0 : min(value, limit) * 100 / total;
    }

    /**
     * Shares the generator that newGame reseeds from frameCount.
     */
    static final int random(int n) {
        return ScheduledAction.nextRandomBelow(n);
    }

    /** The index of one of the set bits among the low bits of mask, picked at random; -1 if none. */
    static final int randomBit(int mask, int bits) {
        // Counts only the low bits, then walks them and returns the pick-th set one.
        int count = Integer.bitCount(mask & ((1 << bits) - 1));
        if (count == 0) {
            return -1;
        }
        int pick = random(count);
        for (int i = 0; i < bits; i++) {
            // The post-decrement counts set bits down; mask 0b1011, bits 4, pick 1: bit 0 fails
            // the test and leaves pick at 0, so bit 1 is returned.
            if ((mask >> i & 1) != 0 && pick-- == 0) {
                return i;
            }
        }
        return -1;
    }

    static final String numberText(int n) {
        return String.valueOf(n);
    }

    static final int now() {
        return time;
    }

    // ---- modes ----
    static final boolean isEndlessMode() {
        // Mode numbers match Menu.MODES: 0 Normal, 1 Endless, 2 Challenge, 3 Reduced, 4 Narrow.
        return mode == 1;
    }

    static final boolean isChallengeMode() {
        return mode == 2;
    }

    static final boolean isReducedMode() {
        return mode == 3;
    }

    static final boolean isNarrowMode() {
        return mode == 4;
    }

    static final int currentStage() {
        return stage;
    }

    /**
     * Table 11 reads Tables.KINDS; tables 12 and up read Tables.PATTERNS from index 0.
     */
    static final int tableValue(int table, int row, int col) {
        return table == 11 ? Tables.KINDS[row][col] : Tables.PATTERNS[table - 12][row][col];
    }

    // ---- the frame ----
    static final void updateFrame() {
        // Holds frameLock for the whole frame so input and drawing never see it half-done.
        synchronized (frameLock) {
            // A screen change requested through showScreen lands here, at a frame boundary.
            if (pendingScene != null) {
                screen = ((Integer) pendingScene).intValue();
                pendingScene = null;
            }
            // While the activity reports paused, the game opens the pause menu once and the clock
            // stops.
            if (AppContext.paused) {
                if (!isMenuActive()) {
                    pauseGame();
                }
                return;
            }
            // An open menu or an inactive game freezes play, so the clock and all timers measured
            // against it stop too.
            if (isMenuActive() || !active) {
                return;
            }
            time += FRAME_MS;
            frameCount++;
            // Order of the steps matters: actors, then node movement, then scheduled actions at
            // the new time, then meters, then stage flow, which reads the results of all of these.
            if (screen == SCREEN_PLAY) {
                Actor.tickIfIdle();
                Actor.applyPendingSlot();
                SpatialNode.updateAllNodes();
                ScheduledAction.advanceTime(time);
                // Level 0 passes 0 and level 5 passes Integer.MAX_VALUE; levels 1 to 4 pass
                // themselves.
                Actor.releaseTargets(Actor.currentLevel == 0 ? 0 : Actor.currentLevel == 5 ? Integer.MAX_VALUE : Actor.currentLevel);
                Actor.updateMeters();
                Actor.recoverHealth();
                updateStage();
            }
            // Channels update on every unpaused frame, on any screen, but only those with a source
            // attached.
            for (int i = channels.length - 1; i >= 0; i--) {
                if (channels[i].getSource() != null) {
                    channels[i].update();
                }
            }
        }
    }

    /** Stage flow: specials, swoopers, the beaten boss, stage end and game over. */
    private static void updateStage() {
        // Running out of health ends the game before any other stage logic runs this frame.
        if (Actor.health <= 0) {
            endGame();
            return;
        }
        // While the tutorial runs, stage flow is left entirely to updateTutorial.
        if (tutorialStep != 0) {
            updateTutorial();
            return;
        }
        // A stage's special appears once, 6 seconds after the stage starts, and only on stages
        // whose stageSpecials entry is non-zero.
        if (!specialSpawned && stageSpecials[stage] != 0 && now() - stageStart > 6000) {
            specialSpawned = true;
            spawnSpecial(stageSpecials[stage]);
        }
        // Swoopers set up by anchorAt are removed 5 seconds after anchoring, and the counter is
        // cleared so the boss can anchor again.
        if (Actor.phaseCounter > 0 && now() - anchorTime > 5000) {
            for (SpatialNode node = SpatialNode.head; node != null; node = node.getNext()) {
                if (node.type == 9) {
                    node.destroy(true);
                }
            }
            Actor.phaseCounter = 0;
        }
        // A boss in state 119 is removed 2 seconds after entering it.
        if (boss.linked && boss.state == 119 && boss.elapsedSinceState() > 2000) {
            boss.destroy(false);
        }
        // On a boss stage the boss leaving the list marks it beaten and ends the waves, whatever
        // else remains.
        if (stageBosses[stage] != -1 && !bossBeaten && !boss.linked) {
            bossBeaten = true;
            Actor.waveDone = true;
        }
        // A stage ends once its waves are done, no enemies remain and no boss is linked; after the
        // last of the 20 stages the game ends instead.
        if (Actor.waveDone && Actor.enemyCount == 0 && !boss.linked) {
            if (stage + 1 < stageBosses.length) {
                startStage(stage + 1);
            } else {
                endGame();
            }
        }
    }

    /** The tutorial: take the bonus pickup with 9, then strike one enemy; then play begins. */
    private static void updateTutorial() {
        // Step 1 waits for the pickup; when taken it spawns the single practice enemy and moves to
        // step 2.
        if (tutorialStep == 1 && tutorialPickupTaken) {
            tutorialStep = 2;
            Actor.spawnActor(100, 2000, 1000, 1000, 1000, Actor.lanePositions[2], 1, 3, 5, 1, 1, false, 1);
        } else if (tutorialStep == 1 && !tutorialNode.linked) {
            tutorialNode = new Actor(16);
            tutorialNode.setPosition(pack(unpackX(centerPoint) + SpatialNode.toFixed(200), unpackY(centerPoint) - SpatialNode.toFixed(150)));
        } else if (tutorialStep == 2 && Actor.enemyCount == 0) {
            tutorialStep = 0;
            attacksPaused = invulnerable = false;
            Actor.startPattern(stage);
        }
    }

    static final void newGame() {
        // Everything is reset under frameLock so no frame or draw sees a mix of old and new game
        // state.
        synchronized (frameLock) {
            SpatialNode.releaseAll();
            // A fresh grid of gridWidth × gridHeight cells.
            SpatialNode.cells = new byte[gridWidth * gridHeight];
            ScheduledAction.resetPool();
            // Seeding from frameCount makes each game's random sequence depend on how long the app
            // has run.
            ScheduledAction.setSeed(frameCount);
            Actor.resetCounters();
            Actor.maxHealth = Actor.health = Actor.healthMeter = 100;
            Actor.recoveryDelay = 1000;
            Actor.difficultyLevel = 0;
            Actor.lastComboTime = -1;
            Actor.holdTime = -1;
            Actor.pendingSlot = -1;
            // The top level: charging up to it leaves the hero no digit to charge with.
            Actor.topLevel = 5;
            Actor.shieldHealth = -1;
            Actor.currentLevel = 0;
            Actor.resetStreak();
            Actor.clearBadges();
            // Difficulty 0 to 2 picks the burstDamage entry.
            burstDamageIndex = difficulty;
            score = 0;
            gameOver = false;
            // The tutorial, when enabled, starts at step 1 and keeps attacks off and the hero
            // invulnerable until it finishes.
            tutorialStep = tutorial ? 1 : 0;
            tutorialPickupShown = tutorialPickupTaken = false;
            attacksPaused = invulnerable = tutorial;
            // Clears the 20 popup and owner slots; the four powerUpEnds entries are cleared
            // through i % 4.
            for (int i = 19; i >= 0; i--) {
                powerUpEnds[i % 4] = 0;
                slotOwnerA[i] = slotOwnerB[i] = popupActors[i] = null;
            }
            // The hero is created before startStage, which places it by hero.position.
            hero = new Actor(0);
            hero.setPosition(centerPoint);
            Actor.setLevel(0);
            hero.addSlot(2);
            // Starts stage 0, switches to the play screen directly rather than through
            // pendingScene, then starts the music.
            startStage(0);
            screen = SCREEN_PLAY;
            playMusic();
        }
    }

    /**
     * levelId is the 1-based stage number the HUD and banner show.
     */
    static final void startStage(int index) {
        stage = index;
        levelId = index + 1;
        stageStart = now();
        specialSpawned = false;
        bossAppeared = bossBeaten = false;
        // Specials of types 12 to 17 left from the stage before are removed.
        for (SpatialNode node = SpatialNode.head; node != null; node = node.getNext()) {
            if (node.type >= 12 && node.type <= 17) {
                node.destroy(true);
            }
        }
        // The hero is placed and the stage pattern started before the action queue is cleared and
        // restarted.
        Actor.clearLock();
        Actor.placeActor(floorIndex, hero.position);
        Actor.startPattern(index);
        ScheduledAction.clearQueue();
        ScheduledAction.start();
        // Boss stages get a new boss Actor(8) 100 px above the centre, with the shield from
        // bossShields.
        if (stageBosses[index] != -1) {
            bossIndex = stageBosses[index];
            Actor.maxShield = Actor.shieldHealth = Actor.shieldMeter = bossShields[bossIndex];
            bossTimer = -1;
            boss = new Actor(8);
            boss.setPosition(pack(unpackX(centerPoint), unpackY(centerPoint) - SpatialNode.toFixed(100)));
        }
    }

    /**
     * The special appears 200 px left or right of centre at random, type 14 at 260 px on the other
     * side from that, and type 16 higher up than the others.
     */
    private static void spawnSpecial(int type) {
        Actor special = new Actor(type);
        int side = random(2) == 0 ? -1 : 1;
        special.setPosition(pack(unpackX(centerPoint) + side * SpatialNode.toFixed(type == 14 ? -260 : 200),
                unpackY(centerPoint) - SpatialNode.toFixed(type == 16 ? 150 : 60)));
        // Types 13 to 15 carry a digit different from the hero's active slot.
        if (type >= 13 && type <= 15) {
            special.addSlot(nextDigit(special.variant, hero.getActiveSlot()));
        }
        // Type 15 gets a velocity whose sign is opposite to the side it was placed on.
        if (type == 15) {
            special.velocity = -side * SpatialNode.toFixed(2);
        }
    }

    /**
     * Used both for running out of health and for clearing the last stage; drawScene tells them
     * apart by health.
     */
    static final void endGame() {
        gameOver = true;
        Actor.waveDone = true;
        screen = SCREEN_RESULT;
        // Music fades over 500 ms on channel 4; effects keep playing.
        channels[4].fadeOut(500);
        // The record is saved only when the best score is beaten.
        if (score > bestScore) {
            bestScore = score;
            saveRecords();
        }
    }

    /**
     * Stops all five channels and opens the pause panel at depth 0.
     */
    static final void pauseGame() {
        for (int i = channels.length - 1; i >= 0; i--) {
            channels[i].stop(true);
        }
        menu.open(0, true);
    }

    /**
     * Only the music channel is resumed.
     */
    static final void resumeGame() {
        AppContext.paused = false;
        channels[4].resume();
    }

    // ---- the scene and the menu ----
    static final Menu currentScene() {
        // The menu while it is open, otherwise null.
        return isMenuActive() ? menu : null;
    }

    static final boolean isMenuActive() {
        return menu.open;
    }

    static final int currentScreen() {
        return screen;
    }

    /**
     * Takes effect at the start of the next updateFrame.
     */
    static final void showScreen(int id) {
        pendingScene = Integer.valueOf(id);
    }

    /**
     * Clears only the menu's keyboard selection.
     */
    static final void clearPendingScene() {
        menu.selected = -1;
    }

    static final void refreshScene() {
        menu.layout();
    }

    /** The canvas shows again: a game paused meanwhile waits in the menu. */
    static final void onVisible() {
        // Under frameLock; when the game was paused and no menu is open, the pause panel opens
        // before the paused flag is cleared.
        synchronized (frameLock) {
            if (AppContext.paused && !isMenuActive()) {
                pauseGame();
            }
            AppContext.paused = false;
        }
    }

    static final void setActive(boolean value) {
        active = value;
    }

    static final void resetInput() {
        pressedKey = -1;
    }

    /** Lays the play field out on the screen; runs on every size change. */
    final void prepare() {
        // Dimensions are kept at least 1 so later divisions by the width cannot be by zero.
        screenWidth = max(1, ScreenLayout.baseW);
        screenHeight = max(1, ScreenLayout.baseH);
        // Puts the world centre at the horizontal middle of the screen and 62% of the way down.
        gridOriginX = SpatialNode.toPixel(unpackX(centerPoint)) - screenWidth / 2;
        gridOriginY = SpatialNode.toPixel(unpackY(centerPoint)) - screenHeight * 62 / 100;
        // The view and the play area start equal: the screen's rectangle in fixed-point world
        // units.
        viewLeft = areaLeft = SpatialNode.toFixed(gridOriginX);
        viewTop = areaTop = SpatialNode.toFixed(gridOriginY);
        viewRight = areaRight = SpatialNode.toFixed(gridOriginX + screenWidth);
        viewBottom = areaBottom = SpatialNode.toFixed(gridOriginY + screenHeight);
        areaWidth = areaRight - areaLeft;
        // The hero is re-placed only while it is in the node list.
        if (hero.linked) {
            Actor.placeActor(floorIndex, hero.position);
        }
    }

    /** Drops what was shown for the old size. */
    final void flush() {
        // Drops the current shake offset and flags the HUD for redraw.
        shake = 0;
        refreshHud();
    }

    // ---- input ----
    static final void keyDown(int keyCode) {
        // Handled in priority order: an open main menu, then the result screen, then digits, then
        // remaining keys while a menu is open.
        synchronized (frameLock) {
            pressedKey = keyCode;
            // At depth 0 keys skip Menu.key and fall through to the branches below.
            if (isMenuActive() && menuDepth > 0) {
                menu.key(keyCode);
            } else if (screen == SCREEN_RESULT && !isMenuActive()) {
                newGame();
            } else if (keyCode >= '0' && keyCode <= '9') {
                Actor.handleKey(keyCode - '0');
            } else if (isMenuActive()) {
                Actor.handleKey(-1);
            }
        }
    }

    /**
     * Any release clears the highlighted key.
     */
    static final void keyUp(int keyCode) {
        pressedKey = -1;
    }

    /** Touch: a press on an on-screen key presses its digit; the menu takes presses on its items. */
    static final void pointerEvent(int x, int y, int kind) {
        // -1 means the touch maps to no key.
        int key = -1;
        // With the main menu open, touches pick its items as the keys '1' to '4'.
        if (isMenuActive() && menuDepth > 0) {
            key = menu.itemAt(x, y);
        } else if (y >= ScreenLayout.area26Y) {
            key = '0' + clamp(x * 10 / max(1, ScreenLayout.area26W), 0, 9);
        } else if (kind == 4 && (isMenuActive() || screen == SCREEN_RESULT)) {
            key = -5;
        }
        // Kind 4 is handled as a press and kind 2 as a release; a press that maps to no key is
        // ignored.
        if (kind == 4 && key != -1) {
            keyDown(key);
        } else if (kind == 2) {
            keyUp(key);
        }
    }

    // ---- hooks of the rules ----
    static final void refreshHud() {
        // Only raises a flag that resetState clears.
        levelChanged = true;
    }

    /**
     * Shake alternates direction each frame and decays: shakeLevel 100 gives an offset of 4 or -4,
     * and the next call leaves 90.
     */
    static final void resetState() {
        shake = shakeLevel > 0 ? (frameCount % 2 == 0 ? 1 : -1) * shakeLevel / 25 : 0;
        shakeLevel = max(0, shakeLevel - 10);
        levelChanged = shieldChanged = powerChanged = false;
    }

    /**
     * Kind 1 (slow) is also active inside its slow window.
     */
    static final boolean isPowerUpActive(int kind) {
        return now() < powerUpEnds[kind] || kind == 1 && now() - slowStart < slowDuration;
    }

    /**
     * Kind 3 refills health at once; kinds 0 to 2 last 8 seconds from now. Sound 153 maps to
     * effect file 1.
     */
    static final void collectPickup(int kind) {
        if (kind == 3) {
            Actor.health = Actor.maxHealth;
        } else {
            powerUpEnds[kind] = now() + 8000;
        }
        playSound(153, -1, false);
    }

    /**
     * Outside the tutorial one hit in six drops a pickup of type 2 to 5 at the hit actor's place,
     * carrying a digit.
     */
    static final void registerHit(Actor actor) {
        if (tutorialStep == 0 && random(6) == 0) {
            Actor pickup = new Actor(2 + random(4));
            pickup.setPosition(actor.position);
            pickup.addSlot(nextDigit(pickup.variant, -1));
        }
    }

    /** The digit a node takes next: one of 2 .. variant+1, not the one it carries. */
    static final int nextDigit(int variant, int current) {
        // span clamps the variant to 3..7, so the digit falls in 2..span+1.
        int span = clamp(variant, 3, 7);
        int digit = 2 + random(span);
        // A clash moves to the next digit, wrapping the top one to 2: span 3 and current 4 gives 2
        // + 3 % 3 = 2, while current 2 gives 3.
        return digit == current ? 2 + (digit - 1) % span : digit;
    }

    /**
     * Returns the first free of the 20 slots after claiming it in both owner arrays, or -1 when
     * all are taken.
     */
    static final int freePopupSlot() {
        for (int i = 0; i < 20; i++) {
            if (slotOwnerA[i] == null) {
                slotOwnerA[i] = slotOwnerB[i] = Boolean.TRUE;
                return i;
            }
        }
        return -1;
    }

    /**
     * No bound is applied.
     */
    static final void addScore(int delta) {
        score += delta;
    }

    /** The last of a stage's specials 13 and 14 is gone: its waves are done. */
    static final void onNodeRemoved(SpatialNode node) {
        // Only the special counter is checked; the node passed in is not read.
        if (Actor.specialCount == 0) {
            Actor.waveDone = true;
        }
    }

    /**
     * Only flags the HUD; the slot number is not read.
     */
    static final void releaseSlot(int slot) {
        refreshHud();
    }

    /** Anchors the boss: three swoopers circle it for a while, unless they already do. */
    static final void anchorAt(long position) {
        // At most one set of swoopers exists at a time; updateStage clears the counter after 5
        // seconds.
        if (Actor.phaseCounter > 0) {
            return;
        }
        // Each swooper gets its wave index 0 to 2, all starting at the given position.
        anchorTime = now();
        Actor.phaseCounter = 3;
        for (int i = 0; i < 3; i++) {
            Actor swooper = new Actor(9);
            swooper.wave = i;
            swooper.setPosition(position);
        }
    }

    /** Moves the boss: in from the top on its entry (state 21), then side to side (state 23). */
    static final void updateBossScene() {
        // x swings across a third of the screen width either side of centre, one full swing every
        // 512 × 16 = 8192 ms since the state began.
        int elapsed = boss.elapsedSinceState();
        int x = unpackX(centerPoint) + sinScaled(elapsed / 16, SpatialNode.toFixed(screenWidth / 3));
        // On entry the boss drops from 140 px up at 1 px per 8 ms, reaching the floor after 1120
        // ms, then takes its bossStates state.
        if (boss.state == 21) {
            // offsetY never goes below 0, so the state change happens exactly once per entry.
            boss.offsetY = max(0, bossHeight - elapsed / 8);
            if (boss.offsetY == 0) {
                boss.setState(bossStates[bossIndex]);
            }
        } else {
            boss.updatePosition(pack(x, unpackY(boss.position)));
        }
    }

    /**
     * Animations numbered 200 and up, from bossAnimation, last 700 ms; others 600.
     */
    static final int animationLength(int animation) {
        return animation >= bossAnimation ? 700 : 600;
    }

    static final void playAnimation(int animation) {
        heroAnimation = animation;
    }

    static final void resetRound() {
        Actor.clearLaneHits();
    }

    /**
     * The aura sits kind × 10 higher above the hero.
     */
    static final void triggerEffect(int kind) {
        ScheduledAction.spawnAura(hero, 0, -kind * 10);
    }

    /**
     * True two times in three.
     */
    static final boolean shouldResetStance() {
        return random(3) != 0;
    }

    static final int nextStance() {
        return 3;
    }

    // ---- sound ----
    static final String toResourceName(String name) {
        // A file name as a resource path from the root.
        return "/" + name;
    }

    static final boolean allowsPlayback() {
        return !AppContext.paused;
    }

    /**
     * Volumes of 1 or less count as silent, as does any sound while paused.
     */
    static final boolean isAudible(int volume) {
        return volume > 1 && !AppContext.paused;
    }

    /**
     * Music always runs on channel 4 with the fade and volume of its SoundInfo.
     */
    static final void playMusic() {
        channels[4].attach(music);
        channels[4].play(music.getFadeTime(), music.getVolume());
    }

    static final void playSound(int id, int volume, boolean fade) {
        // Ids from 147 use the eventSounds table: 153 maps to eventSounds[6] = 1. Lower ids use id
        // % 4.
        SoundInfo info = effects[id >= 147 ? eventSounds[id - 147] : id % 4];
        // The channel is picked by the effect's id, so a new sound on the same channel replaces
        // the old one.
        SoundChannel channel = channels[info.getId()];
        channel.attach(info);
        // A fade of 200 ms when asked; volume -1 takes the sound's own volume.
        channel.play(fade ? 200 : 0, volume == -1 ? info.getVolume() : volume);
    }

    /**
     * Also stamps the message time, which shows the badge lines in the HUD for 1.5 s.
     */
    static final void playEvent(int id, int volume, boolean fade) {
        playSound(id, volume, fade);
        Actor.messageTime = now();
    }

    /**
     * The ring is drawn 60 px above the node's screen point, 30 px wide.
     */
    static final void spawnEffectAt(int soundId, long position, int volume) {
        playSound(soundId, volume, false);
        ScheduledAction.spawnRing(SpatialNode.screenX(position), SpatialNode.screenY(position) - 60, 30);
    }

    // ---- records ----
    static final void loadRecords() {
        // Record 1 holds seven bytes: the best score big-endian in four bytes, then mode,
        // difficulty and the tutorial flag; an exception leaves the defaults.
        try {
            RecordStore store = RecordStore.open("nimbus", true);
            if (store.getNumRecords() > 0) {
                byte[] b = store.getRecord(1);
                // Masking each byte with 0xff keeps sign extension from spoiling the higher bytes.
                bestScore = (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | b[3] & 0xff;
                mode = b[4];
                difficulty = b[5];
                tutorial = b[6] != 0;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the same seven-byte layout as loadRecords, adding record 1 the first time and
     * overwriting it afterwards.
     */
    static final void saveRecords() {
        try {
            RecordStore store = RecordStore.open("nimbus", true);
            byte[] b = { (byte) (bestScore >> 24), (byte) (bestScore >> 16), (byte) (bestScore >> 8), (byte) bestScore,
                    (byte) mode, (byte) difficulty, (byte) (tutorial ? 1 : 0) };
            if (store.getNumRecords() == 0) {
                store.addRecord(b, 0, b.length);
            } else {
                store.writeRecord(1, b, 0, b.length);
            }
            store.save();
        } catch (Exception e) {
        }
    }

    // ---- drawing ----
    static Graphics gfx;
    /**
     * Colours for node types 0 to 5, power-up labels and effect colours by index.
     */
    static final int[] PALETTE = { 0xffffff, 0xffe040, 0x40e0ff, 0xff6040, 0xa0ff60, 0xff60ff, 0xffa020, 0x80a0ff, 0xff4040 };

    /**
     * Paint order: background, floor, nodes, effect groups 0 and 1, HUD, then the menu or result
     * panel on top.
     */
    static final void drawScene(Graphics g, int width, int height) {
        // The same lock as updateFrame, so each picture shows one finished frame.
        synchronized (frameLock) {
            gfx = g;
            g.setColor(0x102030);
            g.fillRect(0, 0, width, height);
            g.setColor(0x304860);
            // The floor line slopes from leftY to rightY: at height 640, floorIndex 0 gives 40%
            // and 46%, that is 256 and 294 px.
            int leftY = floorLines[floorIndex * 2] * height / 100;
            int rightY = floorLines[floorIndex * 2 + 1] * height / 100;
            g.fillRect(0, min(leftY, rightY), width, height);
            g.setColor(0x80a0c0);
            g.drawLine(0, leftY, width, rightY);
            // Every node in the list is drawn as an Actor, in list order, so later nodes paint
            // over earlier ones.
            for (SpatialNode node = SpatialNode.head; node != null; node = node.getNext()) {
                drawNode(g, (Actor) node);
            }
            // Effects are drawn after nodes so they show on top.
            ScheduledAction.dispatchGroup(0);
            ScheduledAction.dispatchGroup(1);
            drawHud(g, width, height);
            if (isMenuActive()) {
                menu.draw(g, width, height);
            } else if (screen == SCREEN_RESULT) {
                // The result title depends on health: GAME OVER when it ran out, otherwise the
                // clear message.
                drawPanel(g, width, height, gameOver && Actor.health <= 0 ? "GAME OVER" : "ALL STAGES CLEAR",
                        "Score " + score + "   Best " + bestScore, "Press a key");
            }
        }
    }

    /**
     * Nodes are drawn from their screen point up, raised by offsetY.
     */
    private static void drawNode(Graphics g, Actor actor) {
        // Only x takes the shake offset.
        int x = SpatialNode.screenX(actor.position) + shake;
        int y = SpatialNode.screenY(actor.position);
        if (!actor.visible) {
            return;
        }
        int top = y - actor.offsetY;
        switch (actor.type) {
            case 0:
                g.setColor(isPowerUpActive(0) ? 0x80ffff : 0x3070ff);
                g.fillRect(x - 18, top - 90 + heroAnimation * 2, 36, 90 - heroAnimation * 2);
                break;
            case 1:
                // Enemies grey in states 14, 52 and 55; otherwise a target, angry or plain colour.
                g.setColor(actor.state == 52 || actor.state == 14 || actor.state == 55 ? 0x806060
                        : actor.isTarget ? 0xffa0ff : actor.angry ? 0xff2020 : 0xd05040);
                g.fillRect(x - 16, top - 84, 32, 84);
                break;
            case 7:
                ring(0xffff40, x, top, 6);
                break;
            case 8:
                g.setColor(0x9040c0);
                g.fillArc(x - bossRadius / 2, top - bossHeight, bossRadius, bossHeight, 0, 360);
                break;
            case 9:
                ring(0xc080ff, x, top - 10, 10);
                break;
            case 10:
            case 11:
                g.setColor(actor.type == 11 ? 0xffe040 : 0xffffff);
                g.drawString(numberText(actor.timerLimit), x, top, Graphics.HCENTER | Graphics.TOP);
                break;
            case 18:
                g.setColor(0xffe040);
                // The popup slot index sits in timerLimit's high 16 bits.
                g.drawString(popupTexts[actor.timerLimit >> 16], x, top, Graphics.HCENTER | Graphics.TOP);
                break;
            default:
                // Types 2 to 5 take their palette colour; other unlisted types share a green.
                g.setColor(actor.type <= 5 ? PALETTE[actor.type] : 0x40ffa0);
                g.fillRect(x - 14, top - 28, 28, 28);
                break;
        }
        // Slots are read from 2 down to 0, and n counts only filled ones, so the stacking offset
        // has no gaps.
        for (int i = 2, n = 0; i >= 0; i--) {
            if (actor.slots[i] != -1) {
                int dy = actor.computeSlotOffset(n++);
                g.setColor(0xffffff);
                g.fillRect(x - 11, top + dy - 4, 22, 22);
                g.setColor(0x000000);
                g.drawString(numberText(actor.slots[i]), x, top + dy - 2, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // A node's own effect draws right after the node.
        if (actor.ownEffect != null) {
            actor.ownEffect.dispatch(true);
        }
    }

    /**
     * A 26 px bar at the top, panels below it from y 30, and the on-screen digit row at the
     * bottom.
     */
    private static void drawHud(Graphics g, int width, int height) {
        g.setColor(0x000000);
        g.fillRect(0, 0, width, 26);
        g.setColor(0xffffff);
        g.drawString("Score " + score, 6, 4, Graphics.LEFT | Graphics.TOP);
        g.drawString("Stage " + levelId + "  Lv " + Actor.currentLevel, width / 2, 4, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0x404040);
        g.fillRect(width - 126, 6, 120, 14);
        g.setColor(Actor.healthMeter > 30 ? 0x40e040 : 0xe04040);
        // Bar width scales to 120 px: meter 50 of 100 fills 60 px; the meter is clamped to 0..max
        // first.
        g.fillRect(width - 126, 6, 120 * clamp(Actor.healthMeter, 0, Actor.maxHealth) / max(1, Actor.maxHealth), 14);
        if (boss.linked && Actor.shieldHealth > 0) {
            // In Reduced mode the shield bar follows the shown meter, otherwise the shield's real
            // value.
            int shield = isReducedMode() ? Actor.shieldMeter : Actor.shieldHealth;
            g.setColor(0x9040c0);
            g.fillRect(width / 4, 30, width / 2 * shield / max(1, Actor.maxShield), 8);
        }
        int line = 30;
        // Badges and the streak text show for 1.5 s after the last message.
        if (Actor.messageTime != -1 && now() - Actor.messageTime < 1500) {
            for (int badge = 1; badge <= 13; badge++) {
                if (Actor.hasBadge(badge)) {
                    // line grows before each draw, so the first badge sits at y 48 and each next
                    // one 18 px lower.
                    g.drawString(BADGES[badge], width - 6, line += 18, Graphics.RIGHT | Graphics.TOP);
                }
            }
            if (Actor.streakText != null) {
                g.drawString(Actor.streakText, width - 6, line + 18, Graphics.RIGHT | Graphics.TOP);
            }
        }
        // Kinds 0 to 2 are labelled; kind 3 has no label.
        for (int kind = 0; kind < 3; kind++) {
            if (isPowerUpActive(kind)) {
                g.setColor(PALETTE[2 + kind]);
                g.drawString(POWER_UPS[kind], 6, 30 + kind * 18, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (tutorialStep != 0) {
            g.setColor(0xffe040);
            g.drawString("Press the digit that a thing carries", width / 2, height - 82, Graphics.HCENTER | Graphics.TOP);
        }
        if (powerLevel > 0 || powerFill > 0) {
            g.setColor(0xffe040);
            g.drawString("POWER " + powerLevel + "/10", width / 2, height - 62, Graphics.HCENTER | Graphics.TOP);
        }
        // The miss text shows for half a second.
        if (Actor.missTime != -1 && now() - Actor.missTime < 500) {
            g.setColor(0xff4040);
            g.drawString("MISS", width / 2, 30, Graphics.HCENTER | Graphics.TOP);
        }
        // The key row matches pointerEvent's columns: width 480 gives 48 px per key.
        int keyW = max(1, ScreenLayout.area26W / 10);
        for (int digit = 0; digit < 10; digit++) {
            // The pressed digit is shown inverted.
            g.setColor(pressedKey == '0' + digit ? 0xffe040 : 0x203040);
            g.fillRect(ScreenLayout.area26X + digit * keyW + 2, ScreenLayout.area26Y + 2, keyW - 4, ScreenLayout.area26H - 4);
            g.setColor(pressedKey == '0' + digit ? 0x000000 : 0xffffff);
            g.drawString(numberText(digit), ScreenLayout.area26X + digit * keyW + keyW / 2, ScreenLayout.area26Y + 12,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Indexed by badge number 1 to 13; index 0 is unused.
     */
    static final String[] BADGES = { "", "MULTI", "COMBO", "PATIENT", "CHAIN", "QUICK", "ESCAPED", "", "LEVEL 1",
            "LEVEL 2", "LEVEL 3", "LEVEL 4", "LEVEL 5", "LEVEL 6" };
    static final String[] POWER_UPS = { "SHIELD", "SLOW", "DOUBLE" };

    /**
     * Text lines sit 8, 36 and 64 px below the panel top.
     */
    static final void drawPanel(Graphics g, int width, int height, String title, String line1, String line2) {
        g.setColor(0x000000);
        // The panel is at least 90 px tall so its three lines fit.
        g.fillRect(ScreenLayout.area33X, ScreenLayout.area33Y, ScreenLayout.area33W, max(90, ScreenLayout.area33H));
        g.setColor(0xffffff);
        g.drawRect(ScreenLayout.area33X, ScreenLayout.area33Y, ScreenLayout.area33W, max(90, ScreenLayout.area33H));
        g.drawString(title, width / 2, ScreenLayout.area33Y + 8, Graphics.HCENTER | Graphics.TOP);
        g.drawString(line1, width / 2, ScreenLayout.area33Y + 36, Graphics.HCENTER | Graphics.TOP);
        g.drawString(line2, width / 2, ScreenLayout.area33Y + 64, Graphics.HCENTER | Graphics.TOP);
    }

    // ---- the effects, drawn each frame by ScheduledAction.dispatchGroup ----
    private static int effectX(ScheduledAction a) {
        // Relative to the target's screen point when there is one, otherwise arg1 is a screen x.
        return (a.target != null ? SpatialNode.screenX(a.target.position) : 0) + a.arg1;
    }

    /**
     * Also lifted by the target's offsetY when attached.
     */
    private static int effectY(ScheduledAction a) {
        return (a.target != null ? SpatialNode.screenY(a.target.position) - a.target.offsetY : 0) + a.arg2;
    }

    /**
     * Draws into gfx, which drawScene sets before any effect is dispatched.
     */
    private static void ring(int color, int x, int y, int r) {
        gfx.setColor(color);
        gfx.fillArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
    }

    /** Effect type 9, the stage start: a banner for its first seconds. */
    static final void drawStageBanner(ScheduledAction a) {
        // Shows for 2.5 s of the effect's elapsed time, hidden while a menu is open.
        if (a.getElapsed() < 2500 && !isMenuActive()) {
            gfx.setColor(0xffe040);
            gfx.drawString("STAGE " + levelId, screenWidth / 2, screenHeight / 3, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** Effect types 2 and 10: a glow growing from radius arg3 to arg4, in colour arg5. */
    static final void drawEffect(ScheduledAction a) {
        // Progress is read as a fraction of 1024: arg3 10, arg4 40, progress 512 gives radius 10 +
        // 30 × 512 / 1024 = 25.
        int p = a.getProgress();
        // An effect tied to a node is raised 60 px; the colour index wraps through the palette.
        ring(PALETTE[a.arg5 % PALETTE.length], effectX(a), effectY(a) - (a.target != null ? 60 : 0),
                a.arg3 + (a.arg4 - a.arg3) * p / 1024);
    }

    /** Effect type 8: a flash at a screen point. */
    static final void drawFlash(ScheduledAction a) {
        // Grows by 1 px per 12 units of progress from 10 px.
        ring(0xffffff, a.arg1, a.arg2, 10 + a.getProgress() / 12);
    }

    /** Effect type 7: a ring at a screen point, growing to radius arg3. */
    static final void drawRing(ScheduledAction a) {
        // At least 1 px so a ring at progress 0 still shows.
        ring(0xffe040, a.arg1, a.arg2, max(1, a.arg3 * a.getProgress() / 1024));
    }

    /** Effect types 3 and 11: arg3 sparks flying from (arg1, arg2) at angles arg4 to arg5, arg6 px far. */
    static final void drawDebris(boolean flagged, ScheduledAction a) {
        int p = a.getProgress();
        for (int i = a.arg3 - 1; i >= 0; i--) {
            // Sparks spread evenly from arg4 toward arg5: 4 sparks over 0 to 128 sit at 0, 32, 64
            // and 96.
            int angle = a.arg4 + (a.arg5 - a.arg4) * i / max(1, a.arg3);
            int d = a.arg6 * p / 1024;
            // The p × p / 8192 term drops sparks as they fly, 128 px at progress 1024.
            ring(flagged ? 0xff60ff : 0xffa020, a.arg1 + cosScaled(angle, d), a.arg2 + sinScaled(angle, d) + p * p / 8192, 3);
        }
    }

    /** Effect type 1: a beam from (arg3, arg4) to (arg1, arg2), arg5 px wide. */
    static final void drawBeam(ScheduledAction a) {
        gfx.setColor(0xa0e0ff);
        // Draws arg5 / 2 × 2 + 1 parallel lines, so width 4 draws 5.
        for (int w = -a.arg5 / 2; w <= a.arg5 / 2; w++) {
            gfx.drawLine(a.arg3 + w, a.arg4, a.arg1 + w, a.arg2);
        }
    }

    /** Effect type 6: an aura around the node. */
    static final void drawAura(ScheduledAction a) {
        // Grows by 1 px per 20 units of progress from 30 px.
        ring(0x40ffff, effectX(a), effectY(a) - 50, 30 + a.getProgress() / 20);
    }

    /** Effect type 5: a burst of 4 + arg3 rays around the node. */
    static final void drawBurst(ScheduledAction a) {
        int x = effectX(a), y = effectY(a) - 50, r = 20 + a.getProgress() / 16;
        gfx.setColor(0xff8040);
        for (int i = 4 + a.arg3; i > 0; i--) {
            // Rays spaced a whole turn apart evenly: arg3 0 gives 4 rays 128 units apart.
            int angle = i * 512 / (4 + a.arg3);
            gfx.drawLine(x, y, x + cosScaled(angle, r), y + sinScaled(angle, r));
        }
    }

    /** Effect type 4: shock waves of amplitude arg5 around the node. */
    static final void drawShock(ScheduledAction a) {
        // The extra radius cycles 0 to 63 four times over the effect's progress, making repeated
        // waves.
        int r = a.arg5 + (a.getProgress() * 4 % 1024) / 16;
        gfx.setColor(0x80ffff);
        gfx.drawRect(effectX(a) - r, effectY(a) - 50 - r, 2 * r, 2 * r);
    }

    /**
     * The menu: depth 1 offers play, the mode, the difficulty and the tutorial; depth 0 is the pause
     * screen, which any key closes.
     */
    static final class Menu {
        /**
         * Indexed by mode.
         */
        static final String[] MODES = { "Normal", "Endless", "Challenge", "Reduced", "Narrow" };
        /**
         * Read by isMenuActive; an open menu freezes play.
         */
        boolean open;
        boolean paused;
        /**
         * -1 until up or down is pressed.
         */
        int selected = -1;
        /**
         * Set by layout from the screen layout; itemAt and draw depend on them.
         */
        int itemTop, itemHeight;

        /**
         * Opening always re-lays the items, so a size change since the last open is taken up.
         */
        void open(int depth, boolean pausedGame) {
            menuDepth = depth;
            paused = pausedGame;
            open = true;
            layout();
        }

        void close() {
            open = false;
        }

        boolean isPaused() {
            return paused;
        }

        void setPaused(boolean value) {
            paused = value;
        }

        void layout() {
            itemTop = ScreenLayout.area32Y;
            // Items split the area into fifths but stay at least 24 px tall.
            itemHeight = max(24, ScreenLayout.area32H / 5);
        }

        /**
         * Any index of 3 or more gives the tutorial line.
         */
        String item(int i) {
            switch (i) {
                case 0: return "1  Play";
                case 1: return "2  Mode: " + MODES[mode];
                case 2: return "3  Difficulty: " + difficulty;
                default: return "4  Tutorial: " + (tutorial ? "on" : "off");
            }
        }

        int itemAt(int x, int y) {
            int i = (y - itemTop) / itemHeight;
            // The y check is needed because integer division rounds toward zero, which would map a
            // point just above the items to item 0.
            return y >= itemTop && i < 4 ? '1' + i : -1;
        }

        /** Digits 1-4 pick an item; up and down move the selection and fire picks it. */
        void key(int keyCode) {
            // Up (-1) steps back by adding 3 modulo 4, down (-2) steps forward: from -1, up gives
            // 3.
            if (keyCode == -1 || keyCode == -2) {
                selected = (max(0, selected) + (keyCode == -1 ? 3 : 1)) % 4;
                return;
            }
            // Fire (-5) takes the selected item, item 0 when none; digits '1' to '4' give items 0
            // to 3.
            int item = keyCode == -5 ? max(0, selected) : keyCode - '1';
            // Play closes the menu before newGame, which resets everything under frameLock.
            if (item == 0) {
                close();
                newGame();
                return;
            }
            // Each of the other items cycles its setting, and the change is saved at once.
            if (item == 1) {
                mode = (mode + 1) % MODES.length;
            } else if (item == 2) {
                difficulty = (difficulty + 1) % 3;
            } else if (item == 3) {
                tutorial = !tutorial;
            } else {
                return;
            }
            // Only reached after a setting changed; other keys return earlier.
            saveRecords();
        }

        void draw(Graphics g, int width, int height) {
            // Depth 0 draws only the pause panel.
            if (menuDepth == 0) {
                drawPanel(g, width, height, "PAUSED", "Score " + score, "Press a key to play");
                return;
            }
            g.setColor(0x000000);
            // The backdrop starts 40 px above the first item to hold the title line.
            g.fillRect(0, itemTop - 40, width, itemHeight * 4 + 48);
            g.setColor(0xffffff);
            g.drawString("NIMBUS   Best " + bestScore, width / 2, itemTop - 32, Graphics.HCENTER | Graphics.TOP);
            for (int i = 0; i < 4; i++) {
                g.setColor(i == selected ? 0xffe040 : 0xffffff);
                g.drawString(item(i), width / 2, itemTop + i * itemHeight + 4, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }
}
