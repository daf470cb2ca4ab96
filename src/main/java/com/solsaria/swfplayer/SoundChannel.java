/*
 * Sound channel backed by a Player. On attach it creates a player for the sound chosen from
 * AppTHQswfb.soundFiles, then sets looping, realizes and prefetches it. Starting sets the volume
 * and plays, stopping stops, and detaching releases the player and drops it. The numeric state
 * checks match SoundPlayer's codes: 0 closed, 100 initial and 400 started.
 */
package com.solsaria.swfplayer;

import app.audio.Control;
import app.audio.Player;
import app.audio.PlayerFactory;
import app.audio.control.VolumeControl;

class SoundChannel extends BaseSoundChannel {
    private Player player;

    /**
     * -1 makes SoundPlayer loop endlessly. realize then prefetch leaves the player in the
     * prefetched state so start will play it.
     */
    private static final void configure(final Player player, final boolean loop) {
        player.setLoopCount(loop ? -1 : 1);
        try {
            player.realize();
            player.prefetch();
        }
        catch (Exception e) { ; }
    }

    protected final void onAttach() {
        Player p = null;
        try {
            // Sound choice comes from source.getId() into AppTHQswfb.soundFiles.
            final String resName = AppTHQswfb.toResourceName((String)AppTHQswfb.soundFiles[source.getId()]);
            p = PlayerFactory.create(resName);
            configure(p, source.isLooping());
            // player is set only after creation and setup succeed; a failure leaves the field
            // unchanged and is not reported.
            player = p;
        }
        catch(Exception ex) {
        }
    }

    protected final boolean startPlayer(final int vol) {
        boolean result = false;
        try {
            // For SoundPlayer this does not seek. Playing from the start relies on stop or
            // completion having re-prepared the player.
            player.setMediaTime(0);
            setCurrentVolume(vol);
            player.start();
            // result becomes true only if every call above succeeded.
            result = true;			
        } catch (final Exception ex) {
        }
        return result;
    }

    protected final void onDetach() {
        // State 0 means the player is already released, so release is not called twice.
        if ( player != null && player.getState() != 0 ) {
            player.release();
        }
        player = null;
    }

    protected final void setPlayerVolume(int vol) {
        // Skips a player still in state 100. getControl returns the SoundPlayer itself only for
        // the name VolumeControl.
        if(player.getState() != 100) {
            final Control c = player.getControl("VolumeControl");
            if (c != null) {
                ((VolumeControl)c).setVolume(vol);
            }
        }
    }

    protected final int getMaxVolume() {
        // Matches SoundPlayer's 0 to 100 clamp.
        return 100;
    }

    protected final Object getPlayer() {
        return player;
    }

    protected final void stopPlayer() {
        try {
            player.stop();
        }
        catch (Exception e) { ; }
    }

    protected final boolean isPlayerStarted() {
        return player != null && player.getState() == 400 ;
    }
}
