/*
 * Schedules short-lived timed actions in a fixed pool of 16 reusable objects, each handed to an
 * AppTHQswfb drawing method chosen by its type. The spawn helpers and start fill in a type and up
 * to six arguments through enqueue and configure. advanceTime ages every active action and
 * releases those past their duration, dispatchGroup draws one group, and cancel releases one
 * action by serial. All of this shares the static pool, whose first activeCount slots are the
 * active actions, so resetPool must run before anything is enqueued.
 */
package com.solsaria.swfplayer;

public class ScheduledAction {
    /**
     * arg1 to arg6 are set by configure and read by the drawing methods; getDuration also reads
     * arg6 for types 2 and 10, and advance reads arg3 for type 5.
     */
    int arg3;
    /**
     * Taken from serialCounter by configure, so it differs between any two configurations since
     * the last resetPool; cancel matches on it.
     */
    int serial;
    int arg2;
    int arg4;
    int arg1;
    int arg6;
    int arg5;
    // bits 16..31: elapsed time, bits 8..15: pool index, bits 0..7: action type
    private int packedState;
    /**
     * Matched by dispatchGroup; start uses group 1 and every other helper uses group 0.
     */
    private byte group;
    Actor target;
    /**
     * Time given to the previous advanceTime call, zero before the first call.
     */
    private static int lastTime;
    /**
     * Slots below activeCount are active; the rest hold idle objects waiting to be configured
     * again.
     */
    private static ScheduledAction[] pool;
    static boolean running;
    private static int activeCount;
    private static int serialCounter;
    private static int randomSeed;

    ScheduledAction(int index) {
        setPoolIndex(index);
    }

    // Scrambles the seed into a non-negative pseudo-random value
    static final int mix(int seed) {
        // Masking clears the sign bit, so nextRandomBelow returns a value in 0..bound-1 for a
        // positive bound, and throws when bound is zero.
        seed = (seed ^ 0xdeece66d) * -554899859 + 11;
        seed &= 0x7fffffff;
        return seed;
    }

    static final int enqueue(int type, Actor actor, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int group) {
        // With a full pool, droppable types 3, 7 and 11 are refused with -1, while other types
        // take over a pending droppable action.
        if (activeCount >= 16) {
            if (isDroppableType(type))
                return -1;
            // Pool is full: reuse the newest pending action
            for (int index = activeCount - 1; index >= 0;
                 index--) {
                if (pool[index].isDroppable()) {
                    // The reused slot keeps its pool index but gets a new serial, so a cancel with
                    // the old serial no longer finds it.
                    pool[index].configure(actor, type, arg1, arg2, arg3, arg4, arg5, arg6);
                    pool[index].group = (byte) group;
                    return serialCounter;
                }
            }
            return -1;
        }
        pool[activeCount].configure(actor, type, arg1, arg2, arg3, arg4, arg5, arg6);
        pool[activeCount].group = (byte) group;
        // Keeps the stored index equal to the slot, which release relies on to find the action.
        pool[activeCount].setPoolIndex(activeCount);
        activeCount++;
        // The returned serial is the one configure just gave this action, so callers can later
        // pass it to cancel.
        return serialCounter;
    }

    static final int spawnEffect(Actor actor, boolean detached,
                                    int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {
        // Type 10 is always drawn by dispatch, while type 2 ties the effect to the actor through
        // ownEffect.
        int type = detached ? 10 : 2;
        return enqueue(type, actor, arg1, arg2, arg3, arg4, arg5, arg6, 0);
    }

    static final void start() {
        // Being type 9, the start action never expires and is not droppable.
        enqueue(9, null, 0, 0, 25, 0, 0, 0, 1);
        running = true;
    }

    static final void spawnFlash(int arg1, int arg2) {
        enqueue(8, null, arg1, arg2, 0, 0, 0, 0, 0);
    }

    static final void spawnRing(int arg1, int arg2, int arg3) {
        enqueue(7, null, arg1, arg2, arg3, 0, 0, 0, 0);
    }

    static final void spawnAura(Actor actor, int arg1, int arg2) {
        enqueue(6, actor, arg1, arg2, 0, 0, 0, 0, 0);
    }

    static final void spawnBurst(Actor actor, int arg1, int arg2, int arg3) {
        enqueue(5, actor, arg1, arg2, arg3, 0, 0, 0, 0);
    }

    static final void spawnShock(Actor actor, int arg1, int arg2, int arg3, int arg4, int arg5) {
        enqueue(4, actor, arg1, arg2, arg3, arg4, arg5, 0, 0);
    }

    static final void spawnDebris(boolean flagged, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {
        int type = flagged ? 11 : 3;
        enqueue(type, null, arg1, arg2, arg3, arg4, arg5, arg6, 0);
    }

    static final void resetPool() {
        // Builds the pool only on the first call; later calls just mark every slot idle and
        // restart serials at 1.
        if (pool == null || pool[0] == null)
            initPool();
        activeCount = 0;
        serialCounter = 0;
        running = false;
    }

    static final void setSeed(int seed) {
        randomSeed = seed;
    }

    static final void spawnBeam(Actor actor, int arg3, int arg4, int arg1, int arg2, int arg5) {
        enqueue(1, actor, arg1, arg2, arg3, arg4, arg5, 0, 0);
        // With a full pool this debris is always refused, because debris is a droppable type.
        spawnDebris(false, arg1, arg2, 10,
                128, 384, 512);
    }

    static final int nextRandomBelow(int bound) {
        randomSeed++;
        // The seed moves by one per call before mixing, so bound 4 yields a value from 0 to 3.
        return mix(randomSeed) % bound;
    }

    static final void clearQueue() {
        // Unlike resetPool, this leaves serialCounter and running as they are.
        activeCount = 0;
    }

    static final void advanceTime(int now) {
        int delta = now - lastTime;
        // Walking from the top down means a release, which only shifts slots above it, never moves
        // an action not yet advanced.
        for (int index = activeCount - 1; index >= 0; index--)
            pool[index].advance(delta);
        lastTime = now;
    }

    static final void dispatchGroup(int group) {
        for (int index = activeCount - 1; index >= 0; index--) {
            ScheduledAction action = pool[index];
            if (action.group == group)
                action.dispatch(false);
        }
    }

    static final boolean isDroppableType(int type) {
        return type == 7 || type == 3 || type == 11;
    }

    static final void cancel(int serial) {
        // The downward loop keeps the shift inside release from skipping a slot.
        for (int index = activeCount - 1; index >= 0; index--) {
            if (pool[index].serial == serial)
                pool[index].release();
        }
    }

    private static final void initPool() {
        pool = new ScheduledAction[16];
        for (int i = 0; i < 16; i++)
            pool[i] = new ScheduledAction(i);
    }

    private final void configure(Actor actor, int type, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {
        setElapsed(0);
        setType(type);
        target = actor;
        if (type == 2 && actor != null)
            actor.ownEffect = this;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg4 = arg4;
        this.arg5 = arg5;
        this.arg6 = arg6;
        // Pre-incrementing makes the first serial after a reset 1, so a serial never equals the -1
        // failure value until it overflows.
        serialCounter++;
        serial = serialCounter;
    }

    final void dispatch(boolean force) {
        int type = getType();

        switch (type) {
            case 9:
                AppTHQswfb.drawStageBanner(this);

                return;
            case 10:
                AppTHQswfb.drawEffect(this);

                return;
            case 8:
                AppTHQswfb.drawFlash(this);


                return;
            case 7:
                AppTHQswfb.drawRing(this);


                return;
            case 3:
            case 11:
                // Types 3 and 11 share drawDebris, told apart by the flag.
                AppTHQswfb.drawDebris(type == 11, this);

                return;
            case 1:
                AppTHQswfb.drawBeam(this);

                return;
            case 6:
                AppTHQswfb.drawAura(this);


                return;
            case 5:
                AppTHQswfb.drawBurst(this);


                return;
            case 4:
                AppTHQswfb.drawShock(this);


                return;
            case 2:
                // A type 2 action with an actor is run only when forced, which dispatchGroup never
                // does, so such actions wait for their actor unless the caller forces them.
                if (force || (this.target == null))
                    AppTHQswfb.drawEffect(this);
        }
    }

    final int getElapsed() {
        return packedState >>> 16;
    }

    final int getPoolIndex() {
        return packedState >> 8 & 0xff;
    }

    final int getType() {
        return packedState & 0xff;
    }

    final void setElapsed(int elapsed) {
        // Only the low 16 bits of elapsed survive the shift, so 70000 reads back as 4464; the type
        // and index bits are kept.
        packedState = packedState & 0xffff | elapsed << 16;
    }

    final void setPoolIndex(int index) {
        packedState = packedState & ~0xff00 | index << 8;
    }

    final boolean isDroppable() {
        return isDroppableType(getType());
    }

    final void release() {
        int i = getPoolIndex();
        ScheduledAction action = pool[i];
        // Clears the actor's back-reference, which configure sets for type 2, when it points at
        // this action, so the actor no longer points at a recycled slot.
        if (action.target != null) {
            if (action.target.ownEffect == action)
                action.target.ownEffect = null;
            action.target = null;
        }
        // Shift the following actions down and park this one after them
        while (i < activeCount - 1) {
            pool[i] = pool[i + 1];
            pool[i].setPoolIndex(i);
            i++;
        }
        // Example: with five active and slot 1 released, slots 1 to 3 take the old slots 2 to 4
        // and the released object ends in slot 4, outside the new count of four.
        pool[i] = action;
        pool[i].setPoolIndex(i);
        activeCount--;
    }

    final void setType(int type) {
        // The type must fit in 8 bits; the values used are 1 to 11.
        packedState = packedState & ~0xff | type;
    }

    final boolean canExpire() {
        return getType() != 9;
    }

    final int getDuration() {
        // Type 8 falls through to 1500, type 9 gets the default, and types 2 and 10 take arg6,
        // which must not be zero when getProgress divides by it.
        switch (getType()) {
            default:
                return 1000;
            case 10:
            case 2:
                return this.arg6;
            case 3:
            case 11:
                return 700;
            case 7:
                return 800;
            case 1:
                return 700;
            case 6:
                return 1000;
            case 4:
                return 3000;
            case 5:
                return 700;
            case 8:
        }
        return 1500;
    }

    final int getProgress() {
        // Scales elapsed to 0..1023: type 7 at 400 of 800 gives 409600 / 800 = 512, and anything
        // past the duration is capped.
        int progress = (packedState >>> 16 << 10) / getDuration();
        if (progress > 1023)
            progress = 1023;
        return progress;
    }

    final void advance(int delta) {
        int elapsed = getElapsed() + delta;
        int type = getType();
        // Type 9 never expires, so the start action is never released here, however much
        // time passes.
        if (canExpire() && elapsed > getDuration()) {
            if (type == 5) {
                // This dereferences target, so a type 5 action must have a non-null actor.
                spawnRing(Actor.screenX(target.position), Actor.screenY(target.position) - 69, 8);
                // The hero takes damage from the burstDamage table, while the boss takes arg3
                // times 6, 30 for arg3 of 5, and only while phaseCounter is 0.
                if (target == AppTHQswfb.hero)
                    Actor.applyDamage(true, AppTHQswfb.burstDamage[AppTHQswfb.burstDamageIndex],
                            true);
                else if (target == AppTHQswfb.boss && Actor.phaseCounter == 0)
                    Actor.applyDamage(false, this.arg3 * 6, false);
            }
            // After release this object sits outside the active slots, so the setElapsed below
            // only touches an idle object that configure will reset.
            release();
        }
        setElapsed(elapsed);
    }
}
