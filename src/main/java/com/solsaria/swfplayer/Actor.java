/*
 * Runs the game's moving things and the game-wide rules around them: enemy waves, hero health and
 * boss shield, score streaks, and the power level spent by key presses. Static fields hold the
 * shared game state. Each instance is a SpatialNode driven by a numeric state: onActivate picks
 * the first state from the type, onUpdate dispatches on the state to a tick method once per frame,
 * and setState resets the timers that those tick methods read through elapsedSinceState.
 * processPattern walks a spawn table and creates enemies through spawnFromKind and spawnActor,
 * which aim them with laneHeading over angles that placeActor stores in segmentTable. handleKey is
 * the input path: it tallies the nodes that match the pressed digit, then resolveHits scores them
 * and returns how many power levels the press costs.
 */
package com.solsaria.swfplayer;

/**
 * A thing that moves in the game (the hero, an enemy, a shot, a pickup, the boss and so on): a
 * SpatialNode with a position, and the game's states and behaviours.
 */
final class Actor extends SpatialNode {
    /**
     * Frozen value that currentTime returns while a lock runs, or -1 when no lock is active;
     * clearLock and startPattern reset it to -1.
     */
    static int lockTarget;
    static int lockStart;
    static int lockDuration;
    /**
     * now() at the time startPattern ran; currentTime measures wave time from here. startLock adds
     * the lock length to it, so wave time continues from the frozen value once the lock ends.
     */
    static int baseTime;
    /**
     * Live type-1 actors: onActivate adds one and resetCounters zeroes it. spawnActor caps new
     * enemies against it, and tickAngerCheck and releaseNearby compare against it.
     */
    static int enemyCount;
    static int shotCount;
    static int dodgeCount;
    static int specialCount;
    /**
     * How many actors are in state 13 or 54 right now; setState adds one on entry to those states
     * and takes one off on leaving them.
     */
    static int chainCount;
    /**
     * Enemies spawned with the aggressive flag. tickAngerCheck lets an enemy turn angry only while
     * this equals enemyCount.
     */
    static int aggressiveCount;
    /**
     * Taken by releaseTargets as the number of enemies that already hold slot 0; this file only
     * resets it.
     */
    static int zeroSlotCount;
    /**
     * Source of the per-actor slot id; the constructor advances it and wraps it back to 0 before
     * it reaches 1073741823.
     */
    static int serialCounter;
    /**
     * Once true, processPattern does nothing until startPattern clears it, which happens only when
     * a stage has matching rows.
     */
    static boolean waveDone;
    /**
     * Endless or boss difficulty step, raised each time the pattern restarts; it divides spawn
     * delays and waits, and adds to spawn limits and damage.
     */
    static int difficultyLevel;
    /**
     * Set when a boss attack starts in tickRest; flushSpawn applies the boss damage once and
     * clears it, so the damage lands a single time per attack.
     */
    static boolean pendingSpawn;
    static boolean lastFlag;
    static int maxHealth;
    /**
     * Hero health, kept at or above 0 by applyDamage and at or below maxHealth by recoverHealth
     * and the level-3 heal in handleKey.
     */
    static int health;
    /**
     * Displayed value that updateMeters moves toward health each call instead of jumping.
     */
    static int healthMeter;
    static int lastDamageTime;
    /**
     * recoverHealth waits until more than 250 has passed since this value; shotHitsHero sets it in
     * the future to delay recovery by recoveryDelay.
     */
    static int lastGainTime;
    static int recoveryDelay;
    static int maxShield;
    /**
     * Boss shield. tickShield sets it to -1 once the boss falls so its defeat branch runs a single
     * time; updateMeters treats -1 as 0.
     */
    static int shieldHealth;
    static int shieldMeter;
    static int lastShieldTime;
    /**
     * Set to now() by addStreak and setBadge, and to -1 by clearBadges.
     */
    static int messageTime;
    /**
     * Score multiplier, kept in 1 to 30 by addStreak; resolveHits applies it to every popup
     * created during one key press.
     */
    static int streak;
    static String streakText;
    /**
     * One bit per badge number, set by setBadge and tested by hasBadge; for example badge 5 is bit
     * value 32.
     */
    static int badgeMask;
    static int lastComboTime;
    /**
     * Bonus added to the streak for the next kill that follows within 2500 of the last one; it
     * grows by one with each such kill and falls back to 1 otherwise.
     */
    static int comboLevel;
    /**
     * applyPendingSlot compares the charged level with this value to choose its first branch.
     */
    static int topLevel;
    /**
     * Power level in 0 to 5, changed only through setLevel; key presses of digit 0 or 1 spend it
     * and the digit-0 effects in strikeEnemy depend on it.
     */
    static int currentLevel;
    static int slotTime;
    /**
     * tickBossTimer restarts the boss timer whenever this is 0 and the timer is idle; onActivate
     * zeroes it when a boss appears.
     */
    static int phaseCounter;
    static String levelText;
    static int displayedLevel;
    /**
     * Digit recorded by chargeLevel and consumed by applyPendingSlot, which sets it back to -1
     * meaning nothing pending.
     */
    static int pendingSlot;
    /**
     * now() of the last key press that matched something, or -1 when none is pending; tickDuel
     * consumes it, and while it is set the hero's turn and wait delays drop to 0.
     */
    static int holdTime;
    static int lastDigit;
    
    /**
     * Table row that the first entry of the five-row spawn window points at; advanceRing moves it
     * forward one row at a time.
     */
    private static int bufferPos;
    /**
     * Table id for the current stage's spawn pattern; startPattern sets it to stage / 2 + 12.
     */
    private static int patternOffset;
    private static int patternLength;
    /**
     * Index in slotHits and slotTimes that belongs to the row at bufferPos; the row at bufferPos +
     * step uses (ringPos + step) % 5.
     */
    private static int ringPos;
    /**
     * Offset from the body position to the head, used by isHeadInView together with the actor's
     * height.
     */
    static final long headOffset = AppTHQswfb.pack(0, -toFixed(112));
    static final int stepLength = toFixed(36);
    static final long heroBox = AppTHQswfb.pack(toFixed(52), toFixed(36));
    static final long shotBox = AppTHQswfb.pack(toFixed(10), toFixed(10));
    static final long bodyBox = AppTHQswfb.pack(toFixed(52), toFixed(36));
    static final int shotSpeed = toFixed(28);
    static final int sweepSpeed = toFixed(6);
    /**
     * Target ranges from the center; spawnFromKind picks one through table column 7 as a 1-based
     * index.
     */
    static final int[] lanePositions = { 123, 158, 202 };
    /**
     * Three-eighths of the shorter screen side; for a 240 by 320 screen this is 240 * 6 / 16 = 90.
     */
    static final int laneWidth = AppTHQswfb.min(AppTHQswfb.screenWidth, AppTHQswfb.screenHeight) * 6 / 16;
    static final int laneCenter = toFixed(laneWidth);
    /**
     * Point halfway between the first two lane positions: 123 + (158 - 123) / 2 = 123 + 17 = 140,
     * passed through toFixed.
     */
    static final int laneMid = toFixed(lanePositions[0] + (lanePositions[1] - lanePositions[0]) / 2);
    static final int reachRange = toFixed(33);
    static final int grabRange = toFixed(17);
    /**
     * Enemy speeds picked by table column 2 as a 1-based index, so column value 1 gives 140 and 5
     * gives 60.
     */
    static final int[] speedTable = { 140, 120, 100, 80, 60 };
    static final int rangeUnit = toFixed(3);
    /**
     * Number of rows in each stage pair's pattern table; startPattern uses index stage / 2, so
     * stage 5 reads 17.
     */
    static final int[] levelLimits = { 26, 25, 17, 30, 27, 27, 27, 23, 19, 10 };
    
    /**
     * Entries 0 to 3 hold the start angle of each spawn side and entries 4 to 7 the matching end
     * angle, written by setSegment and read by laneHeading.
     */
    static int[] segmentTable = new int[8];
    /**
     * Scratch list for releaseNearby; it holds at most 10 candidates and is emptied again before
     * releaseNearby returns.
     */
    static Actor[] targets = new Actor[10];
    /**
     * Matched enemies per lane for the current key press, filled by handleKey and read by
     * leftDominant, rightDominant and tickPickLane.
     */
    static int[] lineHits = new int[4];
    /**
     * Live enemies per lane, increased by spawnActor and read by chooseAction.
     */
    static int[] laneEnemies = new int[4];
    /**
     * Spawn counts for the five rows in the spawn window, indexed through ringPos.
     */
    private static byte[] slotHits = new byte[5];
    /**
     * Wave time of the last spawn for each window row; processPattern waits a random gap after it
     * before spawning again.
     */
    private static int[] slotTimes = new int[5];
    /**
     * Set to now() by a key press and back to -1 once anything handles that press, so it stays set
     * only for a press that hit nothing.
     */
    static int missTime = -1;
    
    int state;
    /**
     * onUpdate calls made in the current state; setState resets it, so 0 means the first tick of a
     * state, which tickHold uses to fire once.
     */
    int stateTicks;
    int stateStart;
    /**
     * Position at the time of the last setState.
     */
    long stateOrigin;
    int velocity;
    /**
     * Height drawn above the position; the hover, rise and fall ticks animate it and several
     * effects are placed relative to it.
     */
    int offsetY;
    /**
     * Random value from onActivate, used as a bobbing phase in tickPickup and to choose the side
     * of the spiral in tickHitTarget.
     */
    int rollValue;
    /**
     * Popups pack their height in the low 16 bits and their popup slot above them; tickFollow
     * instead stores a random wait that tickAttackTimer compares with elapsed time.
     */
    int timerLimit;
    /**
     * Popups pack their score in the upper 16 bits and the streak multiplier in the low bits; for
     * rising effects it is the starting height used by tickRise.
     */
    int baseY;
    boolean active;
    ScheduledAction ownEffect;
    int variant;
    int lane;
    int hitStyle;
    /**
     * Range from the center at which a chasing enemy stops and starts watching, taken from
     * lanePositions.
     */
    int targetRange;
    int soundId;
    /**
     * Base wait before an enemy acts, with waitRange as the random extra; tickChase swaps in
     * fleeMin and fleeRange once the enemy reaches its range.
     */
    int minWait;
    int waitRange;
    int fleeMin;
    int fleeRange;
    boolean aggressive;
    /**
     * An angry enemy stops attacking, runs away from the center, and is removed with a bonus once
     * its head leaves the screen.
     */
    boolean angry;
    /**
     * Times this actor has entered state 13 or 54; the chain bonus in setState fires only on the
     * first.
     */
    int actionCount;
    /**
     * Time of the last shot or the end of a pause; tickChase and tickWatch measure their waits
     * from it.
     */
    int nextActionTime;
    /**
     * now() when this enemy became a target; tickWatch drops the target role and turns the enemy
     * angry after 15000.
     */
    int sightTime;
    int effectHandle;
    boolean flagged = false;
    /**
     * Heading for shots in a 512-step circle, as the % 512 arithmetic in shotHitsHero shows.
     */
    int angle;
    /**
     * Slot of the enemy that fired this shot, so shotHitsEnemy does not let a shot hit its own
     * shooter.
     */
    int ownerSlot;
    int aux1;
    int aux2;
    /**
     * In target mode an enemy aims at another seen enemy instead of the hero, and its shots can
     * hit other enemies.
     */
    boolean isTarget;
    /**
     * Orbit index for tickSwoop; each step moves the start angle by a third of the circle.
     */
    int wave;
    byte kind;
    byte altKind;
    /**
     * now() when the head first came into view, or -1 before that; scoring, anger and attack
     * selection all check it.
     */
    int markTime = -1;
    boolean visible = true;
    /**
     * Id from serialCounter; findActor and shotHitsEnemy compare these to tell actors apart.
     */
    int slot;
    
    Actor(int typeId) {
        super(typeId);
        // The modulo keeps the id below 1073741823, so after that many actors ids repeat from 0.
        serialCounter = (serialCounter + 1) % 1073741823;
        slot = serialCounter;
    }

    /**
     * Moves both displayed meters a step toward their real values; the shield meter is eased only
     * in reduced mode.
     */
    static final void updateMeters() {
        healthMeter += AppTHQswfb.approachStep(health - healthMeter);
        if (AppTHQswfb.isReducedMode()) {
            shieldMeter += AppTHQswfb.approachStep(AppTHQswfb.max(0, shieldHealth) - shieldMeter);
        }
    }

    /**
     * Horizontal offset from the hero's screen point used for the level-4 flash in strikeEnemy,
     * depending on the facing.
     */
    static final int horizontalOffset() {
        return AppTHQswfb.facingRight ? 5 : -3;
    }

    static final int verticalOffset() {
        return -30;
    }

    /**
     * Zeroes the live-actor counters; only type-1 and type-7 counts are tied to spawning limits
     * here.
     */
    static final void resetCounters() {
        enemyCount = shotCount = dodgeCount = specialCount = chainCount = aggressiveCount = zeroSlotCount = 0;
    }

    /**
     * Ends any time lock, so currentTime goes back to now() - baseTime.
     */
    static final void clearLock() {
        lockTarget = lockStart = -1;
        lockDuration = 0;
    }

    /**
     * Returns wave time, held still while a lock is active; for example a lock started at wave
     * time 8000 reports 8000 until it ends.
     */
    static final int currentTime() {
        return lockTarget != -1 ? lockTarget : AppTHQswfb.now() - baseTime;
    }

    /**
     * Retires the oldest window row: its ring entry is cleared and then reused for the row that
     * newly enters at bufferPos + 4, since (ringPos + 1 + 4) % 5 equals the old ringPos.
     */
    static final void advanceRing() {
        slotHits[ringPos] = 0;
        slotTimes[ringPos] = 0;
        ringPos = (ringPos + 1) % 5;
        bufferPos++;
    }

    /**
     * Runs the spawn pattern only outside the tutorial.
     */
    static final void tickIfIdle() {
        if (AppTHQswfb.tutorialStep == 0) {
            processPattern();
        }
    }

    /**
     * Scans up to five table rows from bufferPos. Column 0 is the stage gate, 1 the enemy kind, 2
     * the start delay times 1000, 3 the spawn limit, 4 the lane-cell mask and 5 the aggressive
     * flag. A row past the table end or gated to a later stage stops the scan.
     */
    static final void processPattern() {
        if (!waveDone) {
            // A lock ends once more than lockDuration has passed since it started.
            if (lockTarget != -1 && AppTHQswfb.now() - lockStart > lockDuration) {
                clearLock();
            }
            int stage = AppTHQswfb.currentStage();
            int time = currentTime();
            for (int step = 0; step < 5; step++) {
                int row = bufferPos + step;
                if (row > (patternLength - 1) || AppTHQswfb.tableValue(patternOffset, row, 0) > stage) {
                    // Only an exhausted first row ends the wave; in endless mode, or after a boss
                    // has appeared, the pattern restarts for the stage and the difficulty step
                    // rises instead.
                    if (step == 0) {
                        if (!AppTHQswfb.isEndlessMode() && !AppTHQswfb.bossAppeared) {
                            waveDone = true;
                        } else {
                            startPattern(stage);
                            difficultyLevel++;
                        }
                    }
                    return;
                }
                int delay = AppTHQswfb.tableValue(patternOffset, row, 2) * 1000;
                // In endless or active-boss play a row starts earlier; a delay of 30 becomes 30000
                // / (2 + 1) = 10000 at difficulty step 2.
                if (AppTHQswfb.isEndlessMode() || (AppTHQswfb.bossAppeared && !AppTHQswfb.bossBeaten)) {
                    delay /= difficultyLevel + 1;
                }
                // Rows are sorted for this scan to work: once one row is not due, the later rows
                // in the window are not checked this frame.
                if (delay > time) {
                    return;
                }
                int enemyType = AppTHQswfb.tableValue(patternOffset, row, 1);
                int limit = AppTHQswfb.tableValue(patternOffset, row, 3);
                if (AppTHQswfb.isEndlessMode() || (AppTHQswfb.bossAppeared && !AppTHQswfb.bossBeaten)) {
                    limit += difficultyLevel;
                }
                int ring = (ringPos + step) % 5;
                byte spawned = slotHits[ring];
                // When the first row has used its whole limit it is retired and the scan stops for
                // this frame.
                if (step == 0 && spawned == limit) {
                    advanceRing();
                    return;
                }
                if (spawned < limit) {
                    int minGap = AppTHQswfb.tableValue(11, enemyType, 0) * 100;
                    // The gap is drawn again on every check, so the wait between spawns of one row
                    // varies from call to call.
                    int gap = minGap + AppTHQswfb.random(AppTHQswfb.tableValue(11, enemyType, 1) * 100 + 1 - minGap);
                    if (time - slotTimes[ring] > gap) {
                        // Only cells that are both allowed by the row and free of live enemies can
                        // be used.
                        int lanes = AppTHQswfb.tableValue(patternOffset, row, 4) & freeCellsMask();
                        if (lanes > 0) {
                            spawnFromKind(enemyType, lanes, AppTHQswfb.tableValue(patternOffset, row, 5) == 1);
                        }
                        // The count and time move on even when no cell was free, so a blocked
                        // spawn still uses up one of the row's limit.
                        slotHits[ring]++;
                        slotTimes[ring] = time;
                    }
                }
            }
        }
    }

    /**
     * Builds a 16-bit mask of lane and style cells not held by a live enemy; a cell's bit is
     * hitStyle + lane * 4, so lane 2 style 1 is bit 9.
     */
    static final int freeCellsMask() {
        SpatialNode node = head;
        int mask = 0;
        while (node != null) {
            if (node.type == 1) {
                Actor actor = (Actor) node;
                int laneIndex = actor.lane;
                mask = 1 << actor.hitStyle + laneIndex * 4 | mask;
            }
            node = node.getNext();
        }
        int result = (~mask) & 0xffff;
        if (AppTHQswfb.isReducedMode()) {
            // Reduced mode clears bits 0 to 3, the lane-0 cells.
            result &= 0xfff0;
        }
        if (AppTHQswfb.isNarrowMode()) {
            // Narrow mode keeps only bits 0 to 7, lanes 0 and 1.
            result &= 255;
        }
        return result;
    }

    static final void clearLaneHits() {
        for (int index = 3; index >= 0; index--) {
            lineHits[index] = 0;
        }
    }

    /**
     * True when lane 0 has more matches than the other three lanes together; on a tie both this
     * and rightDominant are false.
     */
    static final boolean leftDominant() {
        return lineHits[0] > lineHits[1] + lineHits[2] + lineHits[3];
    }

    static final boolean rightDominant() {
        return lineHits[0] < lineHits[1] + lineHits[2] + lineHits[3];
    }

    /**
     * Calls spawnFromSlot with digit 0 on every type-1 node; setLevel does this when the level
     * falls to 0 or rises.
     */
    static final void clearZeroSlots() {
        SpatialNode node = head;
        while (node != null) {
            if (node.type == 1) {
                node.spawnFromSlot(0, false, false);
            }
            node = node.getNext();
        }
    }

    static final boolean hasTarget() {
        return holdTime != -1;
    }

    /**
     * Applies a matched digit to one enemy and returns 1 when the enemy is finished and should be
     * scored, or 0 when it survives. Digit 0 at levels 1 to 5 has its own effect; other cases fall
     * to the shared rules below.
     */
    private static int strikeEnemy(int digit, SpatialNode node) {
        Actor actor = (Actor) node;
        actor.spawnFromSlot(digit, true, false);
        if (digit == 0) {
            int previousState = actor.state;
            switch (currentLevel) {
                case 1: {
                    actor.effectHandle = ScheduledAction.spawnEffect(actor, false, 0, 0, 15, 20, 8, 10000);
                    // Level 1 holds an enemy in state 54 the first time; an enemy already held in
                    // 13 or 54 is finished instead.
                    if (previousState != 13 && previousState != 54) {
                        actor.setState(54);
                        return 0;
                    }
                    actor.setState(52);
                    AppTHQswfb.spawnEffectAt(actor.soundId, actor.position, -1);
                    return 1;
                }
                case 2: {
                    ScheduledAction.spawnBurst(actor, 0, 0, currentLevel);
                    ScheduledAction.cancel(actor.effectHandle);
                    actor.offsetY = 0;
                    actor.setState(56);
                    return 0;
                }
                case 3: {
                    ScheduledAction.spawnShock(actor, 0, 0, 0, 0, 15);
                    ScheduledAction.cancel(actor.effectHandle);
                    actor.setState(59);
                    actor.effectHandle = ScheduledAction.spawnEffect(actor, true, 0, -56, 5, 5, 2, 4000);
                    return 1;
                }
                case 4: {
                    // The flash is placed at the hero, shifted by the facing-dependent offsets.
                    int centerX = screenX(AppTHQswfb.hero.position) + horizontalOffset();
                    int centerY = screenY(AppTHQswfb.hero.position) + verticalOffset();
                    ScheduledAction.spawnFlash(centerX, centerY);
                    actor.isTarget = true;
                    actor.sightTime = AppTHQswfb.now();
                    return 0;
                }
                case 5: {
                    int x1 = screenX(actor.position);
                    ScheduledAction.spawnBeam(actor, x1, 0, x1, screenY(actor.position) - 69, 20);
                    actor.setState(55);
                    return 1;
                }
                default:
                    break;
            }
        }
        int result;
        // In the tutorial each match finishes the enemy at once.
        if (AppTHQswfb.tutorialStep != 0) {
            actor.setState(52);
            result = 1;
        } else {
            // countSlots fills the SpatialNode counters read just below.
            actor.countSlots();
            // An enemy that still has digits left is held in state 13 and survives this press.
            if (SpatialNode.activeSlots > 0) {
                if (actor.state != 13 && actor.state != 54) {
                    actor.setState(13);
                    actor.effectHandle = ScheduledAction.spawnEffect(actor, false, 0, 0, 15, 20, 4, 5000);
                }
                result = 0;
            } else if (SpatialNode.zeroSlots > 0) {
                actor.setState(52);
                AppTHQswfb.spawnEffectAt(actor.soundId, actor.position, -1);
                AppTHQswfb.registerHit(actor);
                result = 1;
            } else if (actor.state != 13 && actor.state != 54
                    && AppTHQswfb.isShorterThan(AppTHQswfb.subtract(node.position, AppTHQswfb.centerPoint), laneMid)) {
                actor.setState(15);
                ScheduledAction.cancel(actor.effectHandle);
                AppTHQswfb.registerHit(actor);
                result = 0;
            } else {
                actor.setState(52);
                AppTHQswfb.spawnEffectAt(actor.soundId, actor.position, -1);
                ScheduledAction.cancel(actor.effectHandle);
                AppTHQswfb.registerHit(actor);
                result = 1;
            }
        }
        return result;
    }

    /**
     * Clamps each coordinate of a packed point into its own range and packs the result again.
     */
    static final long mixKey(long point, int minX, int maxX, int minY, int maxY) {
        return AppTHQswfb.pack(AppTHQswfb.clamp(AppTHQswfb.unpackX(point), minX, maxX), AppTHQswfb.clamp(AppTHQswfb.unpackY(point), minY, maxY));
    }

    /**
     * Creates one enemy on the spawn side given by lane and the direction given by hitStyle.
     * Either slotIndex seeds a slot, or priority sets how many digits it gets when first seen.
     */
    static final void spawnActor(int velocityArg, int minWaitArg, int waitRangeArg, int fleeMinArg, int fleeRangeArg, int targetRangeArg, int priorityArg, int variantArg, int slotIndex, int laneArg, int hitStyleArg, boolean aggressiveArg, int soundIdArg) {
        // The per-difficulty cap is never below 2. Spawning is skipped once enemyCount, the number
        // of live type-1 actors, reaches that cap.
        byte max = (byte) AppTHQswfb.max(2, (AppTHQswfb.isReducedMode() ? AppTHQswfb.reducedEnemyLimits[AppTHQswfb.difficulty] : AppTHQswfb.enemyLimits[AppTHQswfb.difficulty]));
        if (enemyCount >= max) {
            return;
        }
        // In reduced mode the outer sides always use the middle range.
        if (AppTHQswfb.isReducedMode() && (laneArg == 0 || laneArg == 3)) {
            targetRangeArg = lanePositions[1];
        }
        int heading = laneHeading(laneArg, hitStyleArg);
        // -1 means hitStyle is beyond the directions that side has, so nothing is spawned.
        if (heading == -1) {
            return;
        }
        // Steps out along the heading to the last point that is still on the map.
        long spawnPoint = AppTHQswfb.centerPoint;
        long next;
        long candidate = AppTHQswfb.moveAlong(spawnPoint, heading, 87381);
        while (isOnMap(candidate)) {
            next = AppTHQswfb.moveAlong(candidate, heading, 87381);
            spawnPoint = candidate;
            candidate = next;
        }
        Actor actor = new Actor(1);
        actor.setPosition(spawnPoint);
        actor.setVariant(variantArg);
        if (slotIndex != -1) {
            actor.addSlot(slotIndex);
        } else {
            actor.priority = priorityArg;
        }
        actor.velocity = velocityArg;
        actor.minWait = minWaitArg;
        actor.waitRange = waitRangeArg;
        actor.fleeMin = fleeMinArg;
        actor.fleeRange = fleeRangeArg;
        actor.targetRange = targetRangeArg;
        actor.lane = laneArg;
        // laneEnemies counts the live enemies of each lane and is read by chooseAction; destroy
        // decrements it.
        laneEnemies[laneArg]++;
        actor.hitStyle = hitStyleArg;
        actor.actionCount = 0;
        actor.aggressive = aggressiveArg;
        actor.soundId = soundIdArg;
        if (actor.aggressive) {
            aggressiveCount++;
        }
        // Plays the hero animation for the lane the new enemy comes from.
        faceLane(laneArg);
    }

    /**
     * Reads the kind's row from table 11: column 0 and 1 are the spawn gap, 2 the speed, 3 and 4
     * the wait, 5 and 6 the flee wait, 7 the range, 8 the priority, 9 the allowed variants and 10
     * the sound.
     */
    static final void spawnFromKind(int kind, int packed, boolean aggressiveArg) {
        // packed is a 16-bit mask of free cells; the chosen bit encodes lane = bit/4 and style =
        // bit%4, matching the layout in freeCellsMask. For example, bit 9 gives lane 2 and
        // style 1.
        int pick = AppTHQswfb.randomBit(packed, 16);
        int lane = pick / 4;
        int style = pick % 4;
        int variantBits = AppTHQswfb.tableValue(11, kind, 9);
        int variant;
        // A zero variant column allows any variant; otherwise one of its set bits is chosen.
        if (variantBits == 0) {
            variant = 3 + AppTHQswfb.random(5);
        } else {
            variant = 3 + AppTHQswfb.randomBit(variantBits, 5);
        }
        int speed = speedTable[AppTHQswfb.tableValue(11, kind, 2) - 1];
        int waitMin = AppTHQswfb.tableValue(11, kind, 3) * 100;
        // Columns 4 and 6 hold maximums, so the span is the maximum minus the minimum, both times
        // 100.
        int waitSpan = AppTHQswfb.tableValue(11, kind, 4) * 100 - waitMin;
        int fleeStart = AppTHQswfb.tableValue(11, kind, 5) * 100;
        int fleeSpan = AppTHQswfb.tableValue(11, kind, 6) * 100 - fleeStart;
        int range = lanePositions[AppTHQswfb.tableValue(11, kind, 7) - 1];
        int priorityValue = AppTHQswfb.tableValue(11, kind, 8);
        int sound = AppTHQswfb.tableValue(11, kind, 10);
        if (AppTHQswfb.isEndlessMode() || (AppTHQswfb.bossAppeared && !AppTHQswfb.bossBeaten)) {
            // Waits shrink with the difficulty step but never go below 10; a wait of 1500 at step
            // 2 becomes 500.
            waitMin = AppTHQswfb.max(10, waitMin / (difficultyLevel + 1));
            waitSpan = AppTHQswfb.max(10, waitSpan / (difficultyLevel + 1));
            fleeStart = AppTHQswfb.max(10, fleeStart / (difficultyLevel + 1));
            fleeSpan = AppTHQswfb.max(10, fleeSpan / (difficultyLevel + 1));
            // From step 4 on, about one enemy in three needs two digits, and no enemy is
            // aggressive.
            if (difficultyLevel > 3 && AppTHQswfb.random(3) == 0) {
                priorityValue = 2;
            }
            // Endless-style play rotates the variant within 3 to 7 by the difficulty level; for
            // example, variant 6 at level 4 gives 3 + (3+4)%5 = 5.
            variant = 3 + ((variant - 3 + difficultyLevel) % 5);
            if (difficultyLevel > 3) {
                aggressiveArg = false;
            }
        }
        spawnActor(speed, waitMin, waitSpan, fleeStart, fleeSpan, range, priorityValue, variant, -1, lane, style, aggressiveArg, sound);
    }

    /**
     * Stores the angle from origin to the start point at idx and to the end point at idx + 4,
     * which laneHeading interpolates between.
     */
    private static void setSegment(int idx, long origin, int x1, int y1, int x2, int y2) {
        segmentTable[idx] = AppTHQswfb.angleOf(AppTHQswfb.subtract(AppTHQswfb.pack(x1, y1), origin));
        segmentTable[idx + 4] = AppTHQswfb.angleOf(AppTHQswfb.subtract(AppTHQswfb.pack(x2, y2), origin));
    }

    /**
     * Adds a floating score: difficulty 2 doubles it and difficulty 1 adds half, so 50 becomes 75.
     * Bonus scores double again under power-up 2. Nothing is shown when no popup slot is free.
     */
    static final void spawnScorePopup(int amount, long point, int height, boolean bonus) {
        if (AppTHQswfb.difficulty == 2) {
            amount *= 2;
        } else if (AppTHQswfb.difficulty == 1) {
            amount = amount * 3 / 2;
        }
        if (bonus && AppTHQswfb.isPowerUpActive(2)) {
            amount *= 2;
        }
        int popupSlot = AppTHQswfb.freePopupSlot();
        if (popupSlot != -1) {
            Actor actor = new Actor(18);
            actor.offsetY = height;
            actor.timerLimit = actor.offsetY | popupSlot << 16;
            // Amount goes in the upper 16 bits and the multiplier starts at 1 in the low bits;
            // resolveHits replaces it with the streak.
            actor.baseY = amount << 16 | 1;
            int margin = toFixed(27);
            // Keeps the popup inside the play area, 27 units in from the sides, and no lower than
            // three-quarters of its height below the bottom.
            actor.setPosition(AppTHQswfb.pack(AppTHQswfb.clamp(AppTHQswfb.unpackX(point), AppTHQswfb.areaLeft + margin, AppTHQswfb.areaRight - margin), AppTHQswfb.clamp(AppTHQswfb.unpackY(point), AppTHQswfb.areaTop, AppTHQswfb.areaBottom + toFixed(height * 3 / 4))));
            AppTHQswfb.popupTexts[popupSlot] = AppTHQswfb.numberText(amount);
            AppTHQswfb.popupActors[popupSlot] = actor;
        }
    }

    /**
     * Scores a finished enemy, then rewards quick and long-lived kills with streak points and a
     * badge based on how long the enemy has been seen.
     */
    static final void scoreKill(int now, Actor actor, int extraHeight) {
        spawnScorePopup(actor.pointValue(), actor.position, actor.offsetY + extraHeight * 3 / 4, false);
        int seenAt = actor.markTime;
        int elapsed = now - seenAt;
        if (elapsed < 2000) {
            addStreak(1);
            setBadge(5);
        } else if (seenAt != -1 && elapsed > 30000) {
            // An enemy seen for over 30000 adds a point per extra 15000: 62000 gives 1 + 32000 /
            // 15000 = 3.
            addStreak(1 + (elapsed - 30000) / 15000);
            setBadge(3);
        }
    }

    /**
     * Applies an enemy shot to the hero; only a hero in state 0 reacts and sends the shot back.
     */
    static final void shotHitsHero(Actor defender, Actor attacker) {
        if (defender.state == 0) {
            if (!AppTHQswfb.isPowerUpActive(0)) {
                defender.setState(5);
            }
            // Adding 256 turns the shot around, then 2 rolls in 5 bend it by 25 either way.
            attacker.angle = (attacker.angle + 256) % 512;
            int roll = AppTHQswfb.random(5);
            if (roll == 0) {
                attacker.angle = (attacker.angle + 25) % 512;
            } else if (roll == 1) {
                attacker.angle = (attacker.angle + 512 - 25) % 512;
            }
            ScheduledAction.spawnDebris(false, screenX(defender.position) - 44 + AppTHQswfb.random(88), screenY(attacker.position) - attacker.offsetY, 2, attacker.angle, attacker.angle + 8, AppTHQswfb.random(50) + 100);
        }
        // Turning off collision keeps the same shot from hitting again.
        attacker.collidable = false;
        applyDamage(true, 3, false);
        // Pushes the next recovery step recoveryDelay into the future.
        lastGainTime = AppTHQswfb.now() + recoveryDelay;
        if (AppTHQswfb.tutorialStep == 0) {
            AppTHQswfb.playSound(154, -1, false);
        }
    }

    /**
     * Hurts the hero when playerSide is true, otherwise the boss shield. Hero damage is skipped
     * under power-up 0 or invulnerability; it grows by the difficulty step in endless or boss
     * play, and five times on challenge level 18 at full power, so 3 at step 2 becomes 25.
     */
    static final void applyDamage(boolean playerSide, int amount, boolean flag) {
        int now = AppTHQswfb.now();
        if (playerSide) {
            if (!AppTHQswfb.isPowerUpActive(0) && !AppTHQswfb.invulnerable) {
                if (AppTHQswfb.isEndlessMode() || (AppTHQswfb.bossAppeared && !AppTHQswfb.bossBeaten)) {
                    amount = difficultyLevel + amount;
                }
                if (AppTHQswfb.isChallengeMode() && AppTHQswfb.levelId == 18 && AppTHQswfb.powerLevel == 10) {
                    amount *= 5;
                }
                health = AppTHQswfb.max(0, health - amount);
                lastDamageTime = now;
                lastFlag = flag;
            }
        } else {
            shieldHealth = AppTHQswfb.max(0, shieldHealth - amount);
            lastShieldTime = now;
            // While the shield holds and the boss is in a resting state, the boss is anchored
            // again at its position.
            if (shieldHealth > 0) {
                byte bossState = AppTHQswfb.bossStates[AppTHQswfb.bossIndex];
                if (bossState == 22 || bossState == 23) {
                    AppTHQswfb.anchorAt(AppTHQswfb.boss.position);
                }
            }
        }
    }

    /**
     * An enemy can be given slot 0 only if it is not in target mode, has been seen, and is in one
     * of the chase, watch, hold, roll or drop states.
     */
    private static final boolean isAttackable(Actor actor) {
        boolean result;
        if (actor.isTarget || actor.markTime == -1) {
            result = false;
        } else {
            int current = actor.state;
            result = current == 10 || current == 11 || current == 12 || current == 50 || current == 51 || current == 53;
        }
        return result;
    }

    /**
     * Bobs the pickup with a random phase and removes it after 20000.
     */
    private final void tickPickup() {
        int elapsed = elapsedSinceState();
        if (elapsed >= 20000) {
            destroy(false);
        }
        offsetY = AppTHQswfb.sinScaled((elapsed / 6 + rollValue) % 256, 34);
    }

    /**
     * Flies the pickup toward the hero in steps of 5 and collects it inside grabRange; the pickup
     * type minus 2 selects what is collected.
     */
    private final void tickCollect() {
        long toHero = AppTHQswfb.subtract(AppTHQswfb.hero.position, position);
        if (AppTHQswfb.isShorterThan(toHero, grabRange)) {
            AppTHQswfb.collectPickup(type - 2);
            destroy(false);
        } else {
            long step = AppTHQswfb.withLength(toHero, 5);
            updatePosition(AppTHQswfb.add(position, step));
            // Eases the height halfway toward 69 per tick, for example 34 becomes 51.
            offsetY = (offsetY + 69) / 2;
        }
    }

    /**
     * Draws a beam from a per-boss point, taken as an x and y pair from bossMarkerOffsets, to the
     * hero.
     */
    private void drawTargetMarker() {
        int bossX = screenX(AppTHQswfb.boss.position);
        int startX = AppTHQswfb.bossMarkerOffsets[AppTHQswfb.bossIndex * 2] + bossX;
        int bossY = screenY(AppTHQswfb.boss.position);
        int startY = AppTHQswfb.bossMarkerOffsets[AppTHQswfb.bossIndex * 2 + 1] + bossY;
        int heroX = screenX(AppTHQswfb.hero.position);
        int heroY = screenY(AppTHQswfb.hero.position) - 69;
        ScheduledAction.spawnBeam(AppTHQswfb.hero, startX, startY, heroX, heroY, 3);
        ScheduledAction.spawnEffect(null, false, startX, startY, 3, 3, 3, 1000);
    }

    /**
     * Expires the boss timer after 10000 outside the tutorial and anchors the boss again; with
     * phaseCounter at 0 the idle timer restarts at once.
     */
    private void tickBossTimer() {
        int now = AppTHQswfb.now();
        if (AppTHQswfb.tutorialStep == 0 && AppTHQswfb.bossTimer != -1 && (now - AppTHQswfb.bossTimer) > 10000) {
            AppTHQswfb.bossTimer = -1;
            AppTHQswfb.anchorAt(AppTHQswfb.boss.position);
        }
        if (phaseCounter == 0 && AppTHQswfb.bossTimer == -1) {
            AppTHQswfb.bossTimer = AppTHQswfb.now();
        }
    }

    /**
     * Moves the boss into the exit state 120 once, ends the wave in challenge mode, scores it and
     * releases its slots.
     */
    private void defeatBoss() {
        if (state != 120) {
            setState(120);
        }
        if (AppTHQswfb.isChallengeMode()) {
            waveDone = true;
        }
        scoreBossDefeat(position, offsetY);
        releaseSlots(false);
    }

    /**
     * Removes the actor after 1000; on the result screen it blinks on alternate frames.
     */
    private final void tickPatience() {
        if (elapsedSinceState() > 1000) {
            destroy(false);
        }
        visible = AppTHQswfb.currentScreen() != AppTHQswfb.SCREEN_RESULT || AppTHQswfb.frameCount % 2 != 0;
    }

    private final void tickRunAway() {
        if (elapsedSinceState() > AppTHQswfb.animationLength(104)) {
            setState(21);
        }
    }

    /**
     * Runs a boss attack: the shield check comes first, damage lands once after 300, and 60 before
     * the animation ends the boss returns to its rest state.
     */
    private final void tickBossAttack() {
        if (shieldHealth <= 0) {
            defeatBoss();
            return;
        }
        if (elapsedSinceState() > 300) {
            flushSpawn();
        }
        byte bossState = AppTHQswfb.bossStates[AppTHQswfb.bossIndex];
        if (bossState == 22 || bossState == 23) {
            tickBossTimer();
            // The boss accepts digit 1 only while its timer runs and the hero has power.
            setActive(AppTHQswfb.bossTimer != -1 && currentLevel > 0);
        }
        if (elapsedSinceState() >= AppTHQswfb.animationLength(AppTHQswfb.bossAnimation + 1) - 60) {
            flushSpawn();
            setState(bossState);
        }
    }

    private void flushSpawn() {
        if (pendingSpawn) {
            applyDamage(true, AppTHQswfb.bossDamage[AppTHQswfb.bossIndex], true);
            pendingSpawn = false;
        }
    }

    private final void tickDefault() {
        setActive(currentLevel > 0);
    }

    /**
     * Fills the power bar by one per tick toward powerTarget; the limit is target * rate / 10, so
     * target 4 at rate 50 stops at 20, and reaching 10 plays a sound.
     */
    private final void tickEscalate() {
        // At full power this actor stops taking digit 1.
        setActive(currentLevel > 0 && AppTHQswfb.powerLevel < 10);
        if (AppTHQswfb.powerLevel != AppTHQswfb.powerTarget) {
            int fillLimit = AppTHQswfb.powerTarget * AppTHQswfb.powerFillRate / 10;
            if (AppTHQswfb.powerFill >= fillLimit) {
                AppTHQswfb.powerFill = fillLimit;
                AppTHQswfb.powerLevel = AppTHQswfb.powerTarget;
                if (AppTHQswfb.powerLevel == 10) {
                    AppTHQswfb.playSound(153, -1, true);
                }
            } else {
                AppTHQswfb.powerFill++;
                AppTHQswfb.powerChanged = true;
            }
        }
    }

    /**
     * Moves sideways by velocity and is removed once it is 164 outside the view.
     */
    private final void tickMove() {
        if (!isInView(position, 164)) {
            destroy(false);
        } else {
            long next = AppTHQswfb.pack(AppTHQswfb.unpackX(position) + velocity, AppTHQswfb.unpackY(position));
            if (isOnMap(next)) {
                updatePosition(next);
            }
        }
    }

    /**
     * After 1000 the actor spirals in on the hero. Within 29 it is removed and, for some bosses,
     * causes a burst or beams with damage.
     */
    private final void tickHitTarget() {
        if (elapsedSinceState() > 1000) {
            long toHero = AppTHQswfb.subtract(AppTHQswfb.hero.position, position);
            if (AppTHQswfb.isShorterThan(toHero, toFixed(29))) {
                destroy(false);
                ScheduledAction.spawnEffect(null, true, screenX(position), screenY(position) - offsetY, 2, 2, 4, 300);
                int heroX, heroY, count;
                if (AppTHQswfb.bossIndex == 1) {
                    ScheduledAction.spawnBurst(AppTHQswfb.hero, 0, 0, currentLevel);
                    ScheduledAction.cancel(AppTHQswfb.hero.effectHandle);
                } else if (AppTHQswfb.bossIndex == 3 || AppTHQswfb.bossIndex == 6) {
                    heroX = screenX(AppTHQswfb.hero.position);
                    heroY = screenY(AppTHQswfb.hero.position) - 69;
                    for (count = (AppTHQswfb.bossIndex == 3 ? 0 : 2); count >= 0; count--) {
                        ScheduledAction.spawnBeam(AppTHQswfb.hero, AppTHQswfb.random(AppTHQswfb.screenWidth / 2) + heroX, 0, heroX, heroY, 40);
                    }
                    applyDamage(true, AppTHQswfb.bossDamage[AppTHQswfb.bossIndex], true);
                }
            } else {
                int radius;
                // Close to the hero the step is 88, further away 264.
                if (AppTHQswfb.isShorterThan(toHero, toFixed(88))) {
                    radius = 88;
                } else {
                    radius = 264;
                }
                long side;
                long offset;
                // The perpendicular is chosen by rollValue, so each actor spirals one way for its
                // life; it adds five-eighths of the step sideways.
                side = rollValue < 1073741823 ? AppTHQswfb.withLength(AppTHQswfb.pack(AppTHQswfb.unpackY(toHero), -AppTHQswfb.unpackX(toHero)), radius * 5 / 8) : AppTHQswfb.withLength(AppTHQswfb.pack(-AppTHQswfb.unpackY(toHero), AppTHQswfb.unpackX(toHero)), radius * 5 / 8);
                offset = AppTHQswfb.add(AppTHQswfb.withLength(toHero, radius), side);
                long next = AppTHQswfb.add(position, offset);
                if (isOnMap(next)) {
                    updatePosition(next);
                }
                if (offsetY > 69) {
                    offsetY--;
                }
            }
        }
    }

    /**
     * Orbits the boss on an ellipse three-quarters and half of the boss radius wide; wave spreads
     * orbiters a third of the circle apart and the radius grows over the first 500.
     */
    private final void tickSwoop() {
        long center = AppTHQswfb.boss.position;
        int elapsed = elapsedSinceState();
        int spin = elapsed / 8;
        int orbitAngle = (wave * 512) / 3 + spin;
        int growth = AppTHQswfb.min(500, elapsed);
        int radiusX = (toFixed(AppTHQswfb.bossRadius * 3 / 4) * growth) / 500;
        int radiusY = (growth * toFixed(AppTHQswfb.bossRadius / 2)) / 500;
        updatePosition(AppTHQswfb.add(center, AppTHQswfb.pack(AppTHQswfb.cosScaled(orbitAngle, radiusX), AppTHQswfb.sinScaled(orbitAngle, radiusY))));
        offsetY = AppTHQswfb.sinScaled(orbitAngle + elapsed / 45, AppTHQswfb.bossHeight / 4) + AppTHQswfb.bossHeight / 2;
    }

    /**
     * Rises 52 above baseY over 200 and is then removed.
     */
    private final void tickRise() {
        int elapsed = elapsedSinceState();
        if (elapsed > 200) {
            destroy(false);
        }
        offsetY = (elapsed * 52) / 200 + baseY;
    }

    /**
     * Rises 27 over 1000 from the height packed in timerLimit, then is removed.
     */
    private final void tickFall() {
        int elapsed = elapsedSinceState();
        if (elapsed > 1000) {
            destroy(false);
        }
        int base = timerLimit & 0xffff;
        offsetY = (elapsed * 27) / 1000 + base;
    }

    /**
     * Moves sideways and is removed once the next point leaves the map.
     */
    private void tickDrift() {
        long next = AppTHQswfb.pack(AppTHQswfb.unpackX(position) + velocity, AppTHQswfb.unpackY(position));
        if (isOnMap(next)) {
            updatePosition(next);
        } else {
            destroy(false);
        }
    }

    /**
     * Hero idle state. A pending key press is consumed here: facing right with lane 0 dominant, or
     * facing left with the other lanes dominant and lane 1 empty, flips the hero; any other press
     * goes to lane picking.
     */
    private final void tickDuel() {
        if (holdTime != -1) {
            holdTime = -1;
            if (AppTHQswfb.facingRight ? leftDominant() : (rightDominant() && lineHits[1] == 0)) {
                startRound();
            } else {
                setState(3);
            }
        } else {
            chooseAction();
        }
    }

    private void startRound() {
        AppTHQswfb.resetRound();
        AppTHQswfb.triggerEffect(3);
        setState(6);
    }

    /**
     * Hero movement choice. One call in 50 flips preferTurn; otherwise every 40th frame picks turn
     * left 1, turn right 2 or flip 6 from facing, lean and where the enemies are.
     */
    private void chooseAction() {
        // leftHeavy: lane 0 has more enemies than the others together; spread: not left-heavy and
        // some other lane has enemies, or reduced mode.
        boolean leftHeavy = laneEnemies[0] > laneEnemies[1] + laneEnemies[2] + laneEnemies[3];
        boolean spread = (!leftHeavy && (AppTHQswfb.isReducedMode() || laneEnemies[2] > 0 || laneEnemies[3] > 0 || laneEnemies[1] > 0));
        if (AppTHQswfb.random(50) == 0) {
            AppTHQswfb.preferTurn = !AppTHQswfb.preferTurn;
        } else if (AppTHQswfb.frameCount % 40 == 0) {
            if (AppTHQswfb.preferTurn) {
                if (AppTHQswfb.facingRight) {
                    if (AppTHQswfb.leaningForward) {
                        if (leftHeavy) {
                            setState(6);
                        } else {
                            setState(2);
                        }
                    } else {
                        if (!AppTHQswfb.isReducedMode()) {
                            AppTHQswfb.playAnimation(3);
                        }
                        setState(1);
                    }
                } else if (AppTHQswfb.leaningForward) {
                    if (!AppTHQswfb.isReducedMode()) {
                        AppTHQswfb.playAnimation(3);
                    }
                    setState(1);
                } else if (spread) {
                    setState(6);
                } else {
                    setState(2);
                }
            } else if (AppTHQswfb.facingRight) {
                if (AppTHQswfb.leaningForward) {
                    setState(2);
                } else if (leftHeavy) {
                    setState(6);
                } else {
                    setState(1);
                }
            } else if (AppTHQswfb.leaningForward) {
                if (spread) {
                    setState(6);
                } else {
                    setState(1);
                }
            } else {
                setState(2);
            }
        }
    }

    /**
     * Steps the hero one stepLength, after 100 or at once when a press is pending, and sets the
     * lean to match the facing.
     */
    private final void tickTurnLeft() {
        int delay = hasTarget() ? 0 : 100;
        if (elapsedSinceState() > delay) {
            int heading;
            if (AppTHQswfb.facingRight) {
                heading = 38;
            } else {
                heading = 294;
            }
            updatePosition(AppTHQswfb.moveAlong(position, heading, stepLength));
            AppTHQswfb.leaningForward = AppTHQswfb.facingRight;
            setState(0);
        }
    }

    private final void tickTurnRight() {
        int delay = hasTarget() ? 0 : 100;
        if (elapsedSinceState() > delay) {
            int heading;
            if (AppTHQswfb.facingRight) {
                heading = 294;
            } else {
                heading = 38;
            }
            updatePosition(AppTHQswfb.moveAlong(position, heading, stepLength));
            setState(0);
            AppTHQswfb.leaningForward = !AppTHQswfb.facingRight;
        }
    }

    /**
     * Waits like the turns, then turns the hero around.
     */
    private final void tickFlip() {
        int delay = hasTarget() ? 0 : 100;
        if (elapsedSinceState() > delay) {
            tickTurnAround();
        }
    }

    /**
     * Steps along the turn-around heading, toggles the facing and waits in state 7.
     */
    private void tickTurnAround() {
        int heading;
        if (AppTHQswfb.facingRight) {
            heading = 474;
        } else {
            heading = 730;
        }
        updatePosition(AppTHQswfb.moveAlong(position, heading, stepLength));
        AppTHQswfb.facingRight = !AppTHQswfb.facingRight;
        setState(7);
    }

    private final void tickWaitLeft() {
        resolveWait(hasTarget() ? 0 : 100);
    }

    private final void tickWaitRight() {
        resolveWait(hasTarget() ? 0 : 300);
    }

    /**
     * After 100, faces the lane with the most matches; ties go to the higher lane index and no
     * matches face lane 1.
     */
    private final void tickPickLane() {
        if (elapsedSinceState() > 100) {
            int bestLane = 1;
            int bestCount = 0;
            for (int index = 3; index >= 0; index--) {
                int count = lineHits[index];
                if (count > bestCount) {
                    bestLane = index;
                    bestCount = count;
                }
            }
            faceLane(bestLane);
            setState(4);
        }
    }

    /**
     * Ends the wait after 800 with a screen shake.
     */
    private final void tickBurst() {
        if (resolveWait(800)) {
            AppTHQswfb.shakeLevel = 100;
        }
    }

    /**
     * Enemy chase. Angry enemies head away from the center and bring a 100 bonus once their head
     * leaves the screen; others head in, doubling speed under power-up 1.
     */
    private final void tickChase() {
        tickAngerCheck();
        if (angry && !isHeadInView()) {
            int height = offsetY + 84;
            spawnScorePopup(100, position, height, true);
            setBadge(6);
            destroy(false);
        }
        if (angry || !isNearCenter(targetRange)) {
            // A calm enemy that has waited three-quarters of minWait since its last action and is
            // well inside the view stops to watch.
            if (!angry && (AppTHQswfb.now() - nextActionTime) > (minWait * 3 / 4) && isInView(position, -reachRange)) {
                setState(11);
            } else {
                long toCenter = AppTHQswfb.subtract(AppTHQswfb.centerPoint, position);
                long step = AppTHQswfb.withLength(angry ? -toCenter : toCenter, AppTHQswfb.isPowerUpActive(1) ? velocity * 2 : velocity);
                long next = AppTHQswfb.add(position, step);
                if (isOnMap(next)) {
                    updatePosition(next);
                }
            }
        } else {
            // Reaching its range switches the enemy to the flee waits before watching.
            minWait = fleeMin;
            waitRange = fleeRange;
            setState(11);
        }
    }

    /**
     * Turns an aggressive enemy angry when every live enemy is aggressive and it has been seen for
     * over 2000.
     */
    private final void tickAngerCheck() {
        if (aggressive && !angry && aggressiveCount == enemyCount && markTime != -1 && (AppTHQswfb.now() - markTime > 2000)) {
            angry = true;
        }
    }

    /**
     * Watch state. After a random wait, doubled under power-up 1, the enemy fires unless attacks
     * are paused.
     */
    private final void tickWatch() {
        tickAngerCheck();
        if (angry) {
            setState(10);
        } else {
            int wait = minWait + AppTHQswfb.random(waitRange);
            if (AppTHQswfb.isPowerUpActive(1)) {
                wait <<= 1;
            }
            if ((AppTHQswfb.now() - nextActionTime) > wait) {
                if (isTarget) {
                    // Target mode lasts 15000 from sightTime and then turns the enemy angry.
                    if (isTarget && (AppTHQswfb.now() - sightTime) > 15000) {
                        isTarget = false;
                        angry = true;
                        return;
                    }
                    // Without another seen enemy to aim at, the watch restarts.
                    if (findActor(slot) == null) {
                        setState(11);
                        return;
                    }
                }
                if (!AppTHQswfb.attacksPaused) {
                    setState(12);
                }
            }
        }
    }

    /**
     * Fires once on the first tick, then rolls after 100.
     */
    private final void tickHold() {
        tickAngerCheck();
        if (stateTicks == 0) {
            shootAtTarget();
        }
        if (elapsedSinceState() > 100) {
            setState(50);
        }
    }

    /**
     * Shows solid for 500, blinks after that, and after 1000 plays the sound effect and is
     * removed.
     */
    private final void tickAlert() {
        int elapsed = elapsedSinceState();
        visible = elapsed < 500 || AppTHQswfb.frameCount % 2 != 0;
        if (elapsed > 1000) {
            AppTHQswfb.spawnEffectAt(soundId, position, -1);
            destroy(false);
        }
    }

    private final void tickLinger() {
        if (elapsedSinceState() > 800) {
            setState(57);
        }
    }

    /**
     * After 3500 the held enemy comes back as variant 3 with a new digit and pauses.
     */
    private final void tickExit() {
        if (elapsedSinceState() > 3500) {
            setVariant(3);
            addDigit();
            visible = true;
            setState(58);
        }
    }

    /**
     * After 1000 returns to chasing with its next action up to 1000 later.
     */
    private final void tickPause() {
        if (elapsedSinceState() >= 1000) {
            visible = true;
            setState(10);
            nextActionTime = AppTHQswfb.now() + AppTHQswfb.random(1000);
        }
    }

    /**
     * Pushes the enemy outward; leaving the view ends it, and passing laneCenter from the center
     * makes it drop back with a new digit.
     */
    private final void tickStrike() {
        if (tickRetreatCheck()) {
            if (!isInView(position, -reachRange)) {
                setState(52);
            } else if (!AppTHQswfb.isShorterThan(AppTHQswfb.subtract(position, AppTHQswfb.centerPoint), laneCenter)) {
                setState(53);
                addDigit();
            }
        }
    }

    private void tickWait() {
        tickRetreatCheck();
    }

    /**
     * Steps 8 away from the center; returns false and removes the actor when the step leaves the
     * map.
     */
    private boolean tickRetreatCheck() {
        boolean moved;
        long step = AppTHQswfb.withLength(AppTHQswfb.subtract(position, AppTHQswfb.centerPoint), 8);
        long next = AppTHQswfb.add(position, step);
        if (isOnMap(next)) {
            updatePosition(next);
            moved = true;
        } else {
            destroy(false);
            moved = false;
        }
        return moved;
    }

    /**
     * After 500, or 1000 under power-up 1, an enemy in range drops one time in three and otherwise
     * watches; out of range it chases.
     */
    private final void tickIdleRoll() {
        if (angry) {
            setState(10);
        } else {
            if (elapsedSinceState() > (AppTHQswfb.isPowerUpActive(1) ? 1000 : 500)) {
                if (isNearCenter(targetRange)) {
                    if (AppTHQswfb.random(3) == 0) {
                        setState(51);
                    } else {
                        setState(11);
                    }
                } else {
                    setState(10);
                }
            }
        }
    }

    /**
     * Springs outward 120 per tick for 300, then watches.
     */
    private final void tickDrop() {
        if (elapsedSinceState() > 300) {
            setState(11);
        }
        long step = AppTHQswfb.withLength(AppTHQswfb.subtract(position, AppTHQswfb.centerPoint), 120);
        long next = AppTHQswfb.add(position, step);
        if (isOnMap(next)) {
            updatePosition(next);
        }
    }

    /**
     * Fires a type-7 shot from beside the enemy toward the hero, or toward another seen enemy in
     * target mode.
     */
    private final void shootAtTarget() {
        int facing = lane;
        if (isTarget) {
            Actor other = findActor(slot);
            if (other != null) {
                // In target mode the side is taken from the angle to the other enemy, one of four
                // quadrants.
                facing = (AppTHQswfb.angleOf(AppTHQswfb.subtract(other.position, position)) / 128) % 4;
            }
        }
        long aimPoint;
        if (isTarget) {
            Actor other = findActor(slot);
            aimPoint = (other == null) ? AppTHQswfb.hero.position : other.position;
        } else {
            aimPoint = AppTHQswfb.hero.position;
        }
        int sideOffset;
        switch (facing) {
            case 0: {
                sideOffset = 11;
                break;
            }
            case 1: {
                sideOffset = -11;
                break;
            }
            case 2: {
                sideOffset = -22;
                break;
            }
            default: {
                sideOffset = 22;
                break;
            }
        }
        int x = AppTHQswfb.unpackX(position);
        long start = AppTHQswfb.pack(toFixed(sideOffset) + x, AppTHQswfb.unpackY(position));
        // The heading is scaled by 512 so the snapping below works in finer units.
        int heading = AppTHQswfb.angleOf(AppTHQswfb.subtract(aimPoint, start)) * 512;
        int step;
        if (isTarget) {
            step = 4369;
        } else {
            step = 13107;
        }
        // Snaps the heading to the nearest of a fixed set of angle steps.
        int remainder = (heading - 6656) % step;
        int snapped;
        // With step 13107, heading 20000 gives a remainder of (20000 - 6656) % 13107 = 237, below
        // half a step, so the heading snaps to 19763.
        if (remainder < step / 2) {
            snapped = heading - remainder;
        } else {
            snapped = heading + (step - remainder);
        }
        // Enemies beyond the first range miss by one step on 2 rolls in 15; the modulo keeps the
        // heading in 0 to 262143.
        if (!isTarget && targetRange > lanePositions[0]) {
            int roll = AppTHQswfb.random(15);
            if (roll == 0) {
                snapped = (snapped + step) % 262144;
            } else if (roll == 1) {
                snapped = (snapped + 262144 - step) % 262144;
            }
        }
        Actor shot = new Actor(7);
        shot.ownerSlot = slot;
        shot.angle = snapped / 512;
        shot.isTarget = isTarget;
        // The shot keeps its default position when the start point is off the map.
        if (isOnMap(start)) {
            shot.setPosition(start);
        }
        faceLane(facing);
        nextActionTime = AppTHQswfb.now();
    }

    /**
     * Moves a shot along its angle unless another actor is at the next point; off the map it is
     * removed.
     */
    private final void tickCharge() {
        long next = AppTHQswfb.moveAlong(position, angle, velocity);
        if (!hasOtherAt(slot, next)) {
            if (isOnMap(next)) {
                updatePosition(next);
            } else {
                destroy(false);
            }
        }
        // For headings in 300 to 468, a shot that rises above the floor line less 26 becomes a
        // rising effect that starts from its current height.
        if (angle > 299 && angle < 469) {
            int floorY = (AppTHQswfb.floorLines[AppTHQswfb.floorIndex * 2 + 1] * AppTHQswfb.screenHeight) / 100;
            if (screenY(position) - offsetY < floorY - 26) {
                setState(66);
                baseY = offsetY;
            }
        }
    }

    /**
     * Computes the four spawn sides around a point and stores their angle ranges in segmentTable,
     * ready for laneHeading.
     */
    static final void placeActor(int floor, long point) {
        // Floor lines are percentages of screen height, moved 2 down, then lowered further by the
        // scroll percentage.
        int leftY = ((AppTHQswfb.floorLines[floor * 2] + 2) * AppTHQswfb.screenHeight) / 100;
        int rightY = ((AppTHQswfb.floorLines[floor * 2 + 1] + 2) * AppTHQswfb.screenHeight) / 100;
        int percent = AppTHQswfb.percentOf(AppTHQswfb.screenHeight, ScreenLayout.scrollOffset, ScreenLayout.scrollLimit);
        leftY += ((AppTHQswfb.screenHeight - leftY) * percent) / 100;
        rightY += (percent * (AppTHQswfb.screenHeight - rightY)) / 100;
        int x = screenX(point);
        int y = screenY(point);
        long origin = AppTHQswfb.pack(x, y);
        int bottomY = AppTHQswfb.screenHeight - ((AppTHQswfb.screenHeight - y) * 70) / 100;
        // Sides 0 and 1 run between 80 percent of the way from the floor line to the point and the
        // floor line; sides 2 and 3 run along the lower screen corners at 70 percent.
        setSegment(0, origin, 0, ((y - leftY) * 80) / 100 + leftY, 0, leftY);
        setSegment(1, origin, AppTHQswfb.screenWidth, rightY, AppTHQswfb.screenWidth, rightY + ((y - rightY) * 80) / 100);
        setSegment(2, origin, AppTHQswfb.screenWidth, bottomY, AppTHQswfb.screenWidth - ((AppTHQswfb.screenWidth - x) * 70) / 100, AppTHQswfb.screenHeight);
        setSegment(3, origin, (x * 70) / 100, AppTHQswfb.screenHeight, 0, bottomY);
    }

    /**
     * Lifts the actor 56 over 500, hovers with a small wave until 200 before duration, lowers it
     * over the last 200, then leaves the held state. At exactly 500 no branch runs and the height
     * stays as it was.
     */
    private final void placeAtOffsetTick(int duration, boolean shoot, boolean cancelEffect) {
        int fallStart = duration - 200;
        int elapsed = elapsedSinceState();
        if (elapsed < 500) {
            offsetY = (elapsed * 56) / 500;
        } else if (elapsed > 500 && elapsed <= fallStart) {
            offsetY = 56 + AppTHQswfb.sinScaled((elapsed - 500) / 4, 5);
        } else if (elapsed > fallStart && elapsed <= duration) {
            offsetY = (56 * (200 - (elapsed - fallStart))) / 200;
        } else if (elapsed > duration) {
            offsetY = 0;
            // cancelEffect ends in state 14; otherwise the actor chases if angry or watches.
            if (cancelEffect) {
                ScheduledAction.cancel(effectHandle);
                setState(14);
            } else {
                setState(angry ? 10 : 11);
            }
            if (shoot) {
                addDigit();
            }
        }
    }

    /**
     * Boss score is 500 per level id, so level 4 gives 2000 before the difficulty scaling.
     */
    static final void scoreBossDefeat(long point, int height) {
        spawnScorePopup(AppTHQswfb.levelId * 500, point, AppTHQswfb.bossHeight * 3 / 4 + height, true);
    }

    /**
     * Only target-mode shots hurt enemies, never their own shooter and never one already in a
     * removal state.
     */
    static final void shotHitsEnemy(Actor victim, Actor shot) {
        if (shot.isTarget && victim.slot != shot.ownerSlot && victim.state != 14 && victim.state != 55) {
            victim.offsetY = 0;
            victim.setState(14);
            spawnScorePopup(50, victim.position, victim.offsetY + 84, true);
            shot.destroy(false);
            ScheduledAction.spawnEffect(null, true, screenX(victim.position), screenY(victim.position) - victim.offsetY - 56, 2, 2, 4, 300);
        }
    }

    /**
     * Boss rest state. A lost shield ends the boss; otherwise attacks start on frames that are
     * multiples of the interval times 100 / 60, so interval 30 attacks every 50 frames.
     */
    private final void tickRest(boolean canAttack) {
        if (shieldHealth <= 0) {
            defeatBoss();
        } else {
            tickBossTimer();
            setActive(AppTHQswfb.bossTimer != -1 && currentLevel > 0);
            if (canAttack && AppTHQswfb.frameCount % (AppTHQswfb.bossAttackInterval[AppTHQswfb.bossIndex] * 100 / 60) == 0) {
                pendingSpawn = true;
                AppTHQswfb.playAnimation(4);
                setState(24);
                if (AppTHQswfb.bossIndex == 5) {
                    drawTargetMarker();
                }
            }
        }
    }

    /**
     * Returns a spawn heading for a side: sides 0 and 1 have three directions and sides 2 and 3
     * four. With start 100 and end 160 on side 0, indexes 0, 1 and 2 give 100, 130 and 160; a
     * higher index gives -1.
     */
    static final int laneHeading(int side, int index) {
        int start = segmentTable[side];
        int span = segmentTable[side + 4] - start;
        int count;
        if (side < 2) {
            count = 3;
        } else {
            count = 4;
        }
        int result;
        if (index > count - 1) {
            result = -1;
        } else {
            // The span is divided before multiplying, so integer rounding can leave the last
            // direction short of the end angle.
            result = start + (span / (count - 1)) * index;
        }
        return result;
    }

    static final void markMiss(long point) {
        missTime = AppTHQswfb.now();
        AppTHQswfb.refreshHud();
    }

    private static final boolean isEnemyWithoutZero(SpatialNode node) {
        return node.type == 1 && !node.hasSlotValue(0);
    }

    /**
     * Handles a pressed digit. A menu at depth 0 is closed and play resumes; otherwise every
     * linked node holding the digit is examined, then resolveHits scores them.
     */
    static final void handleKey(int digit) {
        if (AppTHQswfb.isMenuActive()) {
            if (AppTHQswfb.menuDepth == 0) {
                AppTHQswfb.menu.close();
                AppTHQswfb.resumeGame();
                AppTHQswfb.showScreen(AppTHQswfb.SCREEN_PLAY);
            }
            return;
        }
        // Lane counts and the miss time are reset for this press; any node that handles it clears
        // missTime again.
        clearLaneHits();
        missTime = AppTHQswfb.now();
        int handled = 0;
        SpatialNode node = head;
        while (node != null) {
            if (node.linked && node.hasSlotValue(digit)) {
                if (node.type == 1) {
                    Actor actor = (Actor) node;
                    lineHits[actor.lane] += 1;
                    handled = 1;
                } else if (node.type == 0) {
                    // A hero match charges a level at once and scores no hit.
                    chargeLevel(digit);
                    missTime = -1;
                } else if (node.isPickup()) {
                    Actor actor = (Actor) node;
                    actor.setState(71);
                    actor.spawnFromSlot(digit, true, false);
                    missTime = -1;
                } else if (node.type == 8) {
                    lineHits[1]++;
                    handled = 1;
                } else if (node.type == 15 || node.type == 13 || node.type == 16 || node.type == 17 || node.type == 14) {
                    handled = 1;
                }
            }
            node = node.getNext();
        }
        if (handled != 0) {
            holdTime = AppTHQswfb.now();
            lastDigit = digit;
            // Digits 0 and 1 spend power: the level drops by resolveHits' result, 5 when no
            // special node set it. Level 4 with a plain hit falls to 0; a type-14 hit returns 1,
            // so level 4 becomes 3.
            int lost = resolveHits(lastDigit);
            if (digit == 0 || digit == 1) {
                ScheduledAction.spawnEffect(AppTHQswfb.hero, false, 0, 0, 4, 4, 6, 1000);
                if (digit == 0) {
                    // At level 3, digit 0 heals 40 percent of max; 50 of 100 becomes 90.
                    if (currentLevel == 3) {
                        health = AppTHQswfb.clamp(health + (maxHealth * 40) / 100, 0, maxHealth);
                    } else if (currentLevel == 5) {
                        if (AppTHQswfb.isChallengeMode() && lockTarget == -1) {
                            startLock(1500);
                        }
                        ScheduledAction.spawnAura(AppTHQswfb.hero, 0, 0);
                    }
                }
                AppTHQswfb.hero.resetSlots(false, -1);
                setLevel(AppTHQswfb.max(0, currentLevel - lost));
                AppTHQswfb.hero.addSlot(2 + currentLevel);
                displayedLevel = currentLevel;
            }
        }
        AppTHQswfb.refreshHud();
    }

    /**
     * Starts charging: the digit is kept for applyPendingSlot and the shown level is digit - 1, so
     * digit 4 shows 3 and sets badge 10.
     */
    static final void chargeLevel(int digit) {
        pendingSlot = digit;
        AppTHQswfb.hero.releaseSlots(false);
        int level = pendingSlot - 2;
        displayedLevel = level + 1;
        slotTime = AppTHQswfb.now();
        Actor heroActor = AppTHQswfb.hero;
        spawnScorePopup(20, heroActor.position, heroActor.offsetY + 69, true);
        setBadge(8 + level);
    }

    /**
     * Clamps to 0 to 5 and updates the text; dropping to 0 or rising clears the zero slots of
     * every enemy.
     */
    static final void setLevel(int level) {
        int prev = currentLevel;
        currentLevel = AppTHQswfb.clamp(level, 0, 5);
        levelText = AppTHQswfb.numberText(currentLevel);
        if (currentLevel == 0 || currentLevel > prev) {
            clearZeroSlots();
        }
    }

    /**
     * Changes the streak within 1 to 30 and rebuilds its "*" text.
     */
    static final void addStreak(int amount) {
        streak = AppTHQswfb.clamp(streak + amount, 1, 30);
        AppTHQswfb.textBuilder.setLength(0);
        AppTHQswfb.textBuilder.append("*");
        AppTHQswfb.textBuilder.append(streak);
        streakText = AppTHQswfb.textBuilder.toString();
        messageTime = AppTHQswfb.now();
    }

    static final void setBadge(int badge) {
        badgeMask |= 1 << badge;
        messageTime = AppTHQswfb.now();
    }

    static final boolean hasBadge(int badge) {
        return (badgeMask & (1 << badge)) != 0;
    }

    /**
     * Scores every linked node holding the digit and returns the power cost for handleKey. Streak
     * and badges reset at the start, so bonuses count only this press.
     */
    static final int resolveHits(int digit) {
        int now = AppTHQswfb.now();
        resetStreak();
        clearBadges();
        SpatialNode node = head;
        int kills = 0;
        int result = 5;
        while (node != null) {
            if (node.linked && node.hasSlotValue(digit)) {
                if (node.type == 1) {
                    Actor actor = (Actor) node;
                    int killed = strikeEnemy(digit, node);
                    if (killed > 0) {
                        scoreKill(now, actor, 112);
                        kills += killed;
                    }
                    missTime = -1;
                } else if (node.type == 8) {
                    missTime = -1;
                    Actor actor = (Actor) node;
                    actor.spawnFromSlot(digit, false, false);
                    if (digit == 1) {
                        if (AppTHQswfb.bossIndex == 0) {
                            ScheduledAction.spawnEffect(AppTHQswfb.boss, false, 0, 0, 25, 3, 4, 1000);
                            // Boss damage is 6 per power level, so level 3 removes 18 shield.
                            applyDamage(false, currentLevel * 6, false);
                        } else if (AppTHQswfb.bossIndex == 1) {
                            ScheduledAction.spawnBurst(AppTHQswfb.boss, 0, 0, currentLevel);
                        } else if (AppTHQswfb.bossIndex == 2) {
                            ScheduledAction.spawnShock(AppTHQswfb.boss, 0, 0, 0, 0, 15);
                            applyDamage(false, currentLevel * 6, false);
                        } else {
                            ScheduledAction.spawnBeam(AppTHQswfb.boss, 0, 0, AppTHQswfb.random(AppTHQswfb.screenWidth), 0, 20);
                            applyDamage(false, currentLevel * 6, false);
                        }
                        if (actor.state == 25) {
                            int spread = AppTHQswfb.random(256) + 128;
                            ScheduledAction.spawnDebris(false, screenX(actor.position), screenY(actor.position) - AppTHQswfb.random(AppTHQswfb.bossHeight >> 1), 15, spread - 16, spread + 16, 650);
                        }
                        if (shieldHealth > 0) {
                            spawnScorePopup(currentLevel * 10, actor.position, actor.offsetY + AppTHQswfb.bossHeight * 3 / 4, true);
                        }
                    }
                } else if (node.type == 15) {
                    missTime = -1;
                    Actor actor = (Actor) node;
                    actor.releaseSlots(false);
                    scoreKill(now, actor, 112);
                    kills++;
                    actor.velocity = 0;
                    actor.setState(118);
                    if (AppTHQswfb.levelId == 16) {
                        AppTHQswfb.slowStart = now;
                        AppTHQswfb.slowDuration = 3000;
                    }
                    long point = actor.position;
                    ScheduledAction.spawnEffect(null, false, screenX(point), screenY(point) - 36, 20, 20, 7, 1000);
                    result = 1;
                } else if (node.type == 13) {
                    missTime = -1;
                    Actor actor = (Actor) node;
                    actor.releaseSlots(false);
                    actor.setState(120);
                    long point = actor.position;
                    spawnScorePopup(actor.pointValue(), point, actor.offsetY + 48, false);
                    ScheduledAction.spawnRing(screenX(point), screenY(point) - 48, 40);
                    ScheduledAction.spawnBeam(actor, 0, 0, AppTHQswfb.random(AppTHQswfb.screenWidth), 0, 10);
                    result = 1;
                } else if (node.type == 16) {
                    missTime = -1;
                    if (AppTHQswfb.tutorialStep != 0 && !AppTHQswfb.tutorialPickupTaken && digit == 9) {
                        AppTHQswfb.tutorialPickupTaken = true;
                    }
                    Actor actor = (Actor) node;
                    actor.releaseSlots(true);
                    actor.destroy(false);
                    spawnScorePopup(actor.pointValue(), actor.position, actor.offsetY + 48, false);
                    result = 1;
                } else if (node.type == 14) {
                    missTime = -1;
                    Actor actor = (Actor) node;
                    actor.releaseSlots(false);
                    actor.setState(116);
                    long point = actor.position;
                    spawnScorePopup(actor.pointValue(), point, actor.offsetY + 108, false);
                    int x = screenX(point);
                    int y = screenY(point);
                    ScheduledAction.spawnRing(x, y - 72, 20);
                    ScheduledAction.spawnEffect(null, false, x, y - 72, 20, 20, 7, 1000);
                    result = 1;
                } else if (node.type == 17) {
                    missTime = -1;
                    Actor actor = (Actor) node;
                    actor.releaseSlots(false);
                    // Power target rises by the current level, capped at 10, and the bonus is 100
                    // times each newly gained level: from 2 to 5 that is 300 + 400 + 500 = 1200.
                    AppTHQswfb.powerTarget = AppTHQswfb.min(10, AppTHQswfb.max(AppTHQswfb.powerTarget, AppTHQswfb.powerLevel) + currentLevel);
                    result = currentLevel;
                    long point = actor.position;
                    ScheduledAction.spawnEffect(null, false, screenX(point), screenY(point), 20, 20, 7, 1000);
                    int level = AppTHQswfb.powerLevel + 1;
                    int bonus = 0;
                    while (level <= AppTHQswfb.powerTarget) {
                        bonus += level * 100;
                        level++;
                    }
                    spawnScorePopup(bonus, point, actor.offsetY, false);
                }
            }
            node = node.getNext();
        }
        if (kills > 0) {
            if (AppTHQswfb.isPowerUpActive(2)) {
                addStreak(1);
                setBadge(1);
            }
            // A kill within 2500 of the last one adds comboLevel to the streak, so the second
            // quick kill adds 1 and the third adds 2.
            if (lastComboTime != -1 && now - lastComboTime < 2500) {
                setBadge(2);
                addStreak(comboLevel);
                comboLevel++;
            } else {
                comboLevel = 1;
            }
            lastComboTime = AppTHQswfb.now();
        }
        // Extra kills in the same press each add one more to the streak.
        if (kills > 1) {
            setBadge(1);
            addStreak(kills - 1);
        }
        // Every popup made during this press is finished with the final streak: 75 at streak 3
        // shows 225, and its slot is freed.
        for (int index = 19; index >= 0; index--) {
            Actor popup = AppTHQswfb.popupActors[index];
            if (popup != null) {
                int amount = AppTHQswfb.clamp(popup.baseY >> 16, 0, 65535);
                popup.baseY = streak | amount << 16;
                AppTHQswfb.popupActors[index] = null;
                AppTHQswfb.popupTexts[index] = "" + (amount * streak);
            }
        }
        if (streak > 1 && AppTHQswfb.tutorialStep == 0) {
            AppTHQswfb.playSound(147, -1, false);
        }
        return result;
    }

    /**
     * Freezes wave time for duration; because baseTime moves forward by the same amount, time
     * resumes from the frozen value when the lock ends.
     */
    static final void startLock(int duration) {
        lockTarget = currentTime();
        lockStart = AppTHQswfb.now();
        lockDuration = duration;
        baseTime += duration;
    }

    /**
     * Picks the stage's table and starts the window at its first row whose stage column equals the
     * stage; with no such row the wave is done at once.
     */
    static final void startPattern(int stage) {
        bufferPos = -1;
        patternOffset = stage / 2 + 12;
        patternLength = levelLimits[stage / 2];
        int index = 0;
        while (index < patternLength) {
            if (stage == AppTHQswfb.tableValue(patternOffset, index, 0)) {
                bufferPos = index;
                break;
            }
            index++;
        }
        for (index = 4; index >= 0; index--) {
            slotHits[index] = 0;
            slotTimes[index] = 0;
        }
        waveDone = (bufferPos == -1);
        lockTarget = -1;
        lockDuration = 0;
        baseTime = AppTHQswfb.now();
    }

    /**
     * Moves the number of enemies holding slot 0 toward target; for example 2 held and target 5
     * releases 3 more.
     */
    static final void releaseTargets(int target) {
        int current = zeroSlotCount;
        // Nothing is released when the target equals zeroSlotCount, or when zeroSlotCount already
        // equals enemyCount and the target is higher, because that increase has no more enemies to
        // release.
        if (target != current && (current != enemyCount || target <= current)) {
            releaseNearby(target - current);
        }
    }

    static final void releaseNearby(int count) {
        int found;
        // When the request covers every live enemy (count at least enemyCount, or Integer.MAX_VALUE
        // as "all"), slots are assigned in list order; otherwise up to 10 attackable candidates
        // are gathered into targets and picked at random.
        if (enemyCount <= count || count == Integer.MAX_VALUE) {
            for (SpatialNode node = head; node != null && count > 0; node = node.getNext()) {
                if (isEnemyWithoutZero(node) && isAttackable((Actor) node)) {
                    node.addSlot(0);
                    count--;
                }
            }
        } else {
            SpatialNode node = head;
            found = 0;
            for (; node != null && found < 10; node = node.getNext()) {
                if (isEnemyWithoutZero(node)) {
                    Actor actor = (Actor) node;
                    if (isAttackable(actor)) {
                        targets[found] = actor;
                        found++;
                    }
                }
            }
            // Each pass takes a random start and probes forward to the next unused candidate, then
            // clears it; all candidates are cleared, but only count of them gain slot 0.
            for (int remaining = found - 1; remaining >= 0; remaining--) {
                int start = AppTHQswfb.random(found);
                Actor picked = targets[start];
                int index = start;
                int step = 1;
                while (picked == null) {
                    index = (start + step) % found;
                    picked = targets[index];
                    step++;
                }
                targets[index] = null;
                if (count > 0) {
                    picked.addSlot(0);
                    count--;
                }
            }
        }
    }

    /**
     * Returns the first seen enemy whose slot differs from excludedSlot, or null.
     */
    static final Actor findActor(int excludedSlot) {
        Actor found;
        SpatialNode node = head;
        while (true) {
            if (node == null) {
                found = null;
                break;
            }
            if (node.type == 1) {
                Actor actor = (Actor) node;
                if (actor.slot != excludedSlot && actor.markTime != -1) {
                    found = actor;
                    break;
                }
            }
            node = node.getNext();
        }
        return found;
    }

    /**
     * Plays the hero animation for a lane with a mild shake; the mapping differs with facing and
     * lanes outside 0 to 3 use animation 2.
     */
    static final void faceLane(int laneIndex) {
        int animation;
        AppTHQswfb.shakeLevel = 50;
        if (AppTHQswfb.facingRight) {
            switch (laneIndex) {
                case 0: {
                    animation = 0;
                    break;
                }
                case 1: {
                    animation = 4;
                    break;
                }
                case 2: {
                    animation = 3;
                    break;
                }
                case 3: {
                    animation = 1;
                    break;
                }
                default: {
                    animation = 2;
                    break;
                }
            }
        } else {
            switch (laneIndex) {
                case 0: {
                    animation = 4;
                    break;
                }
                case 1: {
                    animation = 0;
                    break;
                }
                case 2: {
                    animation = 0;
                    break;
                }
                case 3: {
                    animation = 4;
                    break;
                }
                default: {
                    animation = 2;
                    break;
                }
            }
        }
        AppTHQswfb.playAnimation(animation);
    }

    /**
     * Applies a charged digit. Its level is the digit - 1: matching topLevel or the next level
     * raises the power level, and the next level also adds the slot above. With level 2, digit 4
     * gives level 3, adds slot 5 and sets level 3.
     */
    static final void applyPendingSlot() {
        if (pendingSlot != -1) {
            int level = pendingSlot - 1;
            if (level == topLevel) {
                AppTHQswfb.hero.spawnFromSlot(pendingSlot, true, false);
                setLevel(currentLevel + 1);
            } else if (level == currentLevel + 1) {
                AppTHQswfb.hero.spawnFromSlot(pendingSlot, true, false);
                AppTHQswfb.hero.addSlot(level + 2);
                setLevel(currentLevel + 1);
            } else {
                AppTHQswfb.hero.spawnFromSlot(pendingSlot, true, false);
                AppTHQswfb.hero.addSlot(pendingSlot + 1);
                displayedLevel = level + 1;
            }
            pendingSlot = -1;
            AppTHQswfb.levelChanged = true;
        }
    }

    static final void resetStreak() {
        streak = 1;
        streakText = null;
    }

    /**
     * Returns true and leaves the state once delay has passed, to state 0 or the stance nextStance
     * chooses.
     */
    private boolean resolveWait(int delay) {
        boolean done;
        if (elapsedSinceState() > delay) {
            if (AppTHQswfb.shouldResetStance()) {
                setState(0);
            } else {
                setState(AppTHQswfb.nextStance());
            }
            done = true;
        } else {
            done = false;
        }
        return done;
    }

    static final void clearBadges() {
        badgeMask = 0;
        messageTime = -1;
    }

    /**
     * Regains one health per gap over 250 while alive and below max; never on challenge level 18
     * at full power, and in reduced mode not while the boss attacks.
     */
    static final void recoverHealth() {
        if (!AppTHQswfb.isChallengeMode() || AppTHQswfb.levelId != 18 || AppTHQswfb.powerLevel != 10) {
            int now = AppTHQswfb.now();
            if (health > 0 && health < maxHealth && (now - lastGainTime) > 250 && (!AppTHQswfb.isReducedMode() || AppTHQswfb.boss.state != 24)) {
                health = AppTHQswfb.min(maxHealth, health + 1);
                lastGainTime = now;
            }
        }
    }

    /**
     * Score for this actor: variants outside 3 to 7 count as 3, and each priority point above 1
     * adds half the base. A table value of 5 gives base 50, and priority 3 gives 50 + 25 * 2 =
     * 100.
     */
    final int pointValue() {
        int current = variant;
        int index = current < 3 || current > 7 ? 3 : current;
        int base = AppTHQswfb.variantPoints[index - 3] * 10;
        return base + base / 2 * (priority - 1);
    }

    final int elapsedSinceState() {
        return AppTHQswfb.now() - stateStart;
    }

    /**
     * Boss defeat check first: a shield of 0 becomes -1 so defeat runs once. Otherwise debris
     * grows with the damage taken and digit 1 is accepted only while the hero has power.
     */
    final void tickShield() {
        if (shieldHealth == 0) {
            if (AppTHQswfb.isChallengeMode()) {
                waveDone = true;
            }
            shieldHealth = -1;
            setState(119);
            scoreBossDefeat(position, offsetY);
            AppTHQswfb.playSound(152, -1, true);
            return;
        }
        if (AppTHQswfb.frameCount % 6 == 0) {
            ScheduledAction.spawnDebris(false, screenX(position), screenY(position) - AppTHQswfb.random(AppTHQswfb.bossHeight - AppTHQswfb.bossHeight / 4), (maxShield - shieldHealth) / 4, 128, 384, 200);
        }
        setActive(currentLevel > 0);
    }

    /**
     * The first tick sets a speed whose sign depends on which half of the play area the actor is
     * in.
     */
    final void tickStart() {
        if (velocity == 0) {
            velocity = AppTHQswfb.max(4, toFixed(29)) * (AppTHQswfb.unpackX(position) > AppTHQswfb.areaLeft + AppTHQswfb.areaWidth / 2 ? 1 : -1);
        }
        tickDrift();
    }

    final void addDigit() {
        addSlot(AppTHQswfb.nextDigit(variant, getActiveSlot()));
    }

    final boolean isHeadInView() {
        return isInView(AppTHQswfb.add(position, headOffset - toFixed(offsetY)), 0);
    }

    /**
     * On level 16 the actor retreats when it comes within the boss radius horizontally; elsewhere,
     * after 3000, a 3 in 100 chance per tick retreats it and sets a wait of 2000 plus
     * random(3000).
     */
    final void tickFollow() {
        if (AppTHQswfb.levelId == 16) {
            if (AppTHQswfb.abs(AppTHQswfb.unpackX(AppTHQswfb.boss.position) - AppTHQswfb.unpackX(position)) < toFixed(AppTHQswfb.bossRadius)) {
                setState(111);
            }
        } else if (elapsedSinceState() > 3000 && AppTHQswfb.random(100) < 3) {
            timerLimit = AppTHQswfb.random(3000) + 2000;
            setState(111);
            return;
        }
        clampVelocity();
        tickDrift();
    }

    /**
     * Slows until the speed is under 15, then waits in state 112.
     */
    final void tickRetreat() {
        if (AppTHQswfb.abs(velocity) < 15) {
            setState(112);
        } else {
            decelerate();
            tickDrift();
        }
    }

    /**
     * Eases speed up toward maxSpeed over 1500, keeping the sign; speeds already at the limit stay
     * unchanged.
     */
    final void clampVelocity() {
        if (velocity < 0 && velocity > -AppTHQswfb.maxSpeed) {
            velocity = AppTHQswfb.easeIn(-1, -AppTHQswfb.maxSpeed, elapsedSinceState(), 1500);
        } else if (velocity > 0 && velocity < AppTHQswfb.maxSpeed) {
            velocity = AppTHQswfb.easeIn(1, AppTHQswfb.maxSpeed, elapsedSinceState(), 1500);
        }
    }

    final void decelerate() {
        if (velocity < 0) {
            velocity = AppTHQswfb.easeOut(-AppTHQswfb.maxSpeed, -10, elapsedSinceState(), 800);
        } else if (velocity > 0) {
            velocity = AppTHQswfb.easeOut(AppTHQswfb.maxSpeed, 10, elapsedSinceState(), 800);
        }
    }

    /**
     * On level 16 the state refills the shield by one every 16 ticks until it reaches max;
     * elsewhere it returns to following after timerLimit.
     */
    final void tickAttackTimer() {
        int elapsed = elapsedSinceState();
        if (AppTHQswfb.levelId == 16) {
            if (shieldHealth != -1 && stateTicks % 16 == 0) {
                shieldHealth = AppTHQswfb.clamp(shieldHealth + 1, 0, maxShield);
                AppTHQswfb.shieldChanged = true;
            }
        } else if (elapsed > timerLimit) {
            setState(110);
        }
    }

    /**
     * Adds slot 1 when enabled and missing, removes the slots when disabled and present, so
     * repeated calls change nothing.
     */
    final void setActive(boolean enabled) {
        boolean present = hasSlotValue(1);
        if (enabled) {
            if (!present) {
                addSlot(1);
            }
        } else if (present) {
            resetSlots(true, type);
        }
    }

    @Override
    final boolean isCollidable() {
        return true;
    }

    @Override
    final long getBoxSize() {
        return type == 7 ? shotBox : (type == 0 ? heroBox : bodyBox);
    }

    @Override
    final void onActivate() {
        collidable = false;
        rollValue = AppTHQswfb.random(Integer.MAX_VALUE);
        switch (type) {
            case 0: {
                collidable = true;
                setState(0);
                break;
            }
            case 1: {
                collidable = true;
                isTarget = false;
                enemyCount++;
                setState(10);
                break;
            }
            case 7: {
                collidable = true;
                shotCount++;
                velocity = shotSpeed;
                setState(65);
                offsetY = 77;
                aux1 = -1;
                aux2 = -1;
                break;
            }
            case 8: {
                setVariant(AppTHQswfb.bossVariants[AppTHQswfb.bossIndex]);
                setState(AppTHQswfb.levelId == 18 ? 20 : AppTHQswfb.bossStates[AppTHQswfb.bossIndex]);
                resetSlots(false, -1);
                phaseCounter = 0;
                wave = 0;
                // A boss starting at rest is anchored where it appeared.
                if (state == 22 || state == 23) {
                    AppTHQswfb.anchorAt(position);
                }
                AppTHQswfb.bossAppeared = true;
                break;
            }
            case 9: {
                setState(80);
                break;
            }
            case 10:
            case 11: {
                setState(81);
                break;
            }
            case 12: {
                setState(100);
                break;
            }
            case 13: {
                specialCount++;
                setState(100);
                setVariant(1);
                AppTHQswfb.bossAppeared = true;
                break;
            }
            case 14: {
                specialCount++;
                velocity = -sweepSpeed * 9 / 6;
                setState(100);
                AppTHQswfb.bossAppeared = true;
                break;
            }
            case 15: {
                setState(110);
                dodgeCount++;
                break;
            }
            case 16: {
                setVariant(AppTHQswfb.bonusVariants[AppTHQswfb.bossIndex]);
                velocity = rangeUnit;
                // In the tutorial the first bonus pickup holds digit 9 until it is taken.
                if (AppTHQswfb.tutorialStep != 0 && !AppTHQswfb.tutorialPickupTaken) {
                    addSlot(9);
                    AppTHQswfb.tutorialPickupShown = true;
                } else {
                    addDigit();
                }
                setState(114);
                break;
            }
            case 17: {
                setVariant(1);
                AppTHQswfb.powerLevel = 0;
                AppTHQswfb.powerTarget = AppTHQswfb.powerLevel;
                AppTHQswfb.powerFill = 0;
                setState(115);
                break;
            }
            case 18: {
                collidable = false;
                setState(117);
                break;
            }
            default: {
                setVariant(8);
                setState(70);
                break;
            }
        }
    }

    /**
     * Below difficulty 2, variant 7 is replaced by 6.
     */
    final void setVariant(int value) {
        variant = AppTHQswfb.difficulty < 2 && value == 7 ? 6 : value;
    }

    @Override
    final void onDeactivate() {
    }

    /**
     * Changes state and restarts its timer and tick count, keeping chainCount equal to the actors
     * held in 13 or 54.
     */
    final void setState(int newState) {
        int previousCount = chainCount;
        int previousState = state;
        state = newState;
        stateTicks = 0;
        stateStart = AppTHQswfb.now();
        stateOrigin = position;
        if (state == 13 || state == 54) {
            chainCount++;
            actionCount++;
        }
        if (previousState == 13 || previousState == 54) {
            chainCount--;
        }
        // On an actor's first hold, joining another actor already held gives a 100 bonus and badge
        // 4.
        if (actionCount == 1 && chainCount > 1 && chainCount > previousCount) {
            spawnScorePopup(100, position, offsetY + 84, true);
            setBadge(4);
        }
        // Removal and hold-release states drop the actor's remaining slots.
        if (newState == 52 || newState == 14 || newState == 55 || newState == 59 || newState == 56) {
            resetSlots(true, type);
        }
    }

    @Override
    final void onUpdate() {
        // markTime records the first time the actor's head shows on screen; it starts at -1. At
        // that moment it takes one digit per priority point, except during the tutorial.
        if (markTime == -1 && (type == 1 || type == 15) && isHeadInView()) {
            markTime = AppTHQswfb.now();
            if (AppTHQswfb.tutorialStep == 0) {
                for (int remaining = priority; remaining > 0; remaining--) {
                    addDigit();
                }
            }
        }
        int previousState = state;
        switch (state) {
            case 0: {
                tickDuel();
                break;
            }
            case 1: {
                tickTurnLeft();
                break;
            }
            case 2: {
                tickTurnRight();
                break;
            }
            case 3: {
                tickPickLane();
                break;
            }
            case 4: {
                tickBurst();
                break;
            }
            case 5: {
                tickWaitRight();
                break;
            }
            case 6: {
                tickFlip();
                break;
            }
            case 7: {
                tickWaitLeft();
                break;
            }
            case 10: {
                tickChase();
                break;
            }
            case 11: {
                tickWatch();
                break;
            }
            case 12: {
                tickHold();
                break;
            }
            case 13: {
                placeAtOffsetTick(5000, true, false);
                break;
            }
            case 14:
            case 55: {
                tickAlert();
                break;
            }
            case 15: {
                tickStrike();
                break;
            }
            case 20: {
                tickRunAway();
                break;
            }
            case 21: {
                AppTHQswfb.updateBossScene();
                break;
            }
            case 22: {
                tickRest(true);
                break;
            }
            case 23: {
                AppTHQswfb.updateBossScene();
                tickRest(false);
                break;
            }
            case 24: {
                tickBossAttack();
                break;
            }
            case 25: {
                tickShield();
                break;
            }
            case 50: {
                tickIdleRoll();
                break;
            }
            case 51:
            case 53: {
                tickDrop();
                break;
            }
            case 52: {
                tickWait();
                break;
            }
            case 54: {
                placeAtOffsetTick(10000, false, false);
                break;
            }
            case 56: {
                tickLinger();
                break;
            }
            case 57: {
                tickExit();
                break;
            }
            case 58: {
                tickPause();
                break;
            }
            case 59: {
                placeAtOffsetTick(2000, false, true);
                break;
            }
            case 65: {
                tickCharge();
                break;
            }
            case 70: {
                tickPickup();
                break;
            }
            case 71: {
                tickCollect();
                break;
            }
            case 80: {
                tickSwoop();
                break;
            }
            case 66:
            case 81: {
                tickRise();
                break;
            }
            case 110: {
                tickFollow();
                break;
            }
            case 111: {
                tickRetreat();
                break;
            }
            case 112: {
                tickAttackTimer();
                break;
            }
            case 113: {
                tickDefault();
                break;
            }
            case 114: {
                tickHitTarget();
                break;
            }
            case 115: {
                tickEscalate();
                break;
            }
            case 116: {
                tickMove();
                break;
            }
            case 117: {
                tickFall();
                break;
            }
            case 118: {
                tickStart();
                break;
            }
            case 120: {
                tickPatience();
                break;
            }
            default:
                break;
        }
        // A state changed during this tick keeps its tick count at 0, so the new state's first
        // tick still sees 0.
        if (previousState == state) {
            stateTicks++;
        }
    }

    /**
     * True when the actor is within range of the center, with the range passed through toFixed.
     */
    final boolean isNearCenter(int range) {
        return AppTHQswfb.isShorterThan(AppTHQswfb.subtract(AppTHQswfb.centerPoint, position), toFixed(range));
    }
}
