/*
 * Drives one playback channel through five states (stopped, fading in, playing, fading out and
 * paused), while subclasses supply the real player through the abstract hooks. play, setVolume and
 * fadeOut only record a start volume, a target, a start time and a duration. update must be called
 * repeatedly: it interpolates the volume, pushes it to the player, and ends a fade by switching to
 * PLAYING, or to STOPPED with reset. stop records PAUSED for a looping sound so that resume can
 * restart it at its stored target volume through play.
 */
package com.solsaria.swfplayer;

abstract class BaseSoundChannel {
    private static final int STOPPED = 0;
    private static final int FADING_IN = 1;
    private static final int PLAYING = 2;
    private static final int FADING_OUT = 3;
    private static final int PAUSED = 4;
    private static boolean enabled;
    protected SoundSource source;
    private int state;
    private int currentVolume;
    private int startVolume;
    private int startTime;
    private int fadeDuration;
    private int targetVolume;

    static {
        enabled = true;
    }

    protected abstract void onAttach();

    /**
     * Any nonzero-duration change, up or down, fades from the current volume under FADING_IN. A
     * change while PAUSED only stores the target for resume. A target equal to the current volume
     * settles the state at once, to STOPPED when that target is 0.
     */
    public final void setVolume(int duration, int volume) {
        if (currentVolume == volume) {
            targetVolume = volume;
            state = (volume == 0) ? STOPPED : PLAYING;
        } else if (state == PAUSED) {
            targetVolume = volume;
        } else if (duration != 0) {
            state = FADING_IN;
            startVolume = currentVolume;
            targetVolume = volume;
            startTime = AppTHQswfb.now();
            fadeDuration = duration;
        } else {
            state = PLAYING;
            setCurrentVolume(volume);
            targetVolume = volume;
        }
    }

    public final void attach(SoundSource newSource) {
        if (newSource != null) {
            onDetach();
        }
        source = newSource;
        onAttach();
    }

    public final void stop(boolean testResult) {
        if (source != null) {
            // A looping source with nonzero volume that is not stopped or fading out is remembered
            // as PAUSED. fadeOut(0) stops the channel, and the next line then overwrites the state
            // it left.
            int i = (source.getVolume() == 0 || !source.isLooping() || state == FADING_OUT || state == STOPPED) ? STOPPED : PAUSED;
            fadeOut(0);
            state = i;
        }
    }

    protected abstract boolean startPlayer(int volume);

    protected abstract void onDetach();

    protected abstract void setPlayerVolume(int volume);

    public final boolean play(int duration, int targetVolume) {
        this.targetVolume = targetVolume;
        if (getPlayer() == null) {
            // For a non-null source, attach runs onDetach and then onAttach, so a player can exist
            // before startPlayer is called.
            attach(source);
        }
        if (duration != 0) {
            state = FADING_IN;
            startVolume = 0;
            currentVolume = 0;
        } else {
            state = PLAYING;
            currentVolume = targetVolume;
        }
        boolean applied = tryStartPlayer(currentVolume);
        // The fade clock starts after startPlayer returns, so time spent starting does not shorten
        // the fade.
        startTime = AppTHQswfb.now();
        fadeDuration = duration;
        return applied;
    }

    public final boolean isPlaying(boolean includePaused) {
        return (!includePaused && state == PAUSED) ? false : (source != null) && (
                state == PAUSED || (state != STOPPED && source.isLooping()) || (getPlayer() != null && isPlayerStarted()));
    }

    protected abstract int getMaxVolume();

    /**
     * Any exception from startPlayer is swallowed and reported as false.
     */
    protected final boolean tryStartPlayer(int volume) {
        boolean result = false;
        try {
            result = startPlayer(volume);
        } catch (Exception e) {
        }
        return result;
    }

    protected abstract Object getPlayer();

    public final void fadeOut(int duration) {
        if (state != STOPPED) {
            if (state == PAUSED) {
                state = STOPPED;
            } else if (duration != 0) {
                state = FADING_OUT;
                startVolume = currentVolume;
                startTime = AppTHQswfb.now();
                fadeDuration = duration;
                targetVolume = 0;
            } else {
                state = STOPPED;
                reset();
            }
        }
    }

    protected final int scaleVolume(int volume) {
        // Maps a 0–100 volume onto the subclass maximum, then clamps to 1..100. With a maximum of
        // 80, volume 50 gives 40, and volume 0 gives 1.
        return AppTHQswfb.clamp(getMaxVolume() * volume / 100, 1, 100);
    }

    protected abstract void stopPlayer();

    protected final void setCurrentVolume(int volume) {
        currentVolume = volume;
        setPlayerVolume(scaleVolume(volume));
    }

    protected abstract boolean isPlayerStarted();

    public final void resume() {
        // Restarts at once, without a fade, and only from PAUSED.
        if (state == PAUSED && source != null && (source.getVolume() != 1 || AppTHQswfb.allowsPlayback())) {
            play(0, targetVolume);
        }
    }

    protected final void reset() {
        try {
            currentVolume = 0;
            stopPlayer();
        } catch (Exception e) {
            return;
        }
    }

    public final int getCurrentPosition() {
        // Reports 0 once stopped or past the halfway point of a fade-out, and otherwise the
        // source's length.
        return state == STOPPED ? 0
                : (state == FADING_OUT && AppTHQswfb.now() > startTime + (fadeDuration >> 1)) ? 0
                : source.getLength();
    }

    public final SoundSource getSource() {
        return source;
    }

    public final int getTargetVolume() {
        return targetVolume;
    }

    public final void update() {
        // Needs a non-null source. The current volume is re-sent to the player when isAudible
        // accepts the source's volume, before any step toward the target.
        if (AppTHQswfb.isAudible(source.getVolume())) {
            setCurrentVolume(currentVolume);
        }
        if (state != PAUSED && currentVolume != targetVolume) {
            if (fadeDuration == 0) {
                setCurrentVolume(targetVolume);
            } else {
                // Elapsed time is capped at fadeDuration, so the last step lands exactly on the
                // target. From 0 to 100 over 1000, an elapsed 250 gives 25.
                setCurrentVolume(
                        startVolume + (targetVolume - startVolume) * AppTHQswfb.min(AppTHQswfb.now() - startTime, fadeDuration) / fadeDuration);
            }
        }
        if (state == FADING_IN && targetVolume == currentVolume) {
            state = PLAYING;
        }
        if (state == FADING_OUT && targetVolume == 0 && currentVolume == 0) {
            state = STOPPED;
            reset();
        }
    }
}
