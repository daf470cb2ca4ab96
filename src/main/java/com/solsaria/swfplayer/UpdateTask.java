/*
 * Each timer run advances the frame, draws it on the canvas, then sleeps 8 ms on the timer thread.
 */
package com.solsaria.swfplayer;

import java.util.TimerTask;

final class UpdateTask extends TimerTask {
    public final void run() {
        AppTHQswfb.updateFrame();
        AppTHQswfb.canvas.drawFrame();
        try { Thread.sleep(8); } catch(InterruptedException e) {;}
    }
}
