/*
 * Full-screen canvas that forwards key and pointer input to AppTHQswfb, rebuilds layout and scene
 * state on resize, and draws each frame into its buffered graphics before flushing it. Pointer
 * moves, presses and releases pass the codes 1, 4 and 2 to one shared pointerEvent handler.
 */
package com.solsaria.swfplayer;

import compat.midp.ui.DisplayManager;
import compat.midp.ui.Graphics;
import compat.midp.ui.game.BaseGameCanvas;

final class GameCanvas extends BaseGameCanvas {
    GameCanvas() {
        super(false);
        setFullScreenMode(true);
        ScreenLayout.setScreenSize(getWidth(), getHeight());
    }

    @Override
    protected final void onKeyPressed(int keyCode) {
        AppTHQswfb.keyDown(keyCode);
    }

    @Override
    public final void onPointerMoved(int x, int y) {
        AppTHQswfb.pointerEvent(x, y, 1);
    }

    void dispatchTo(DisplayManager display) {
        display.setCurrent(this);
    }

    @Override
    protected final void onKeyReleased(int keyCode) {
        AppTHQswfb.keyUp(keyCode);
    }

    @Override
    public final void onPointerPressed(int x, int y) {
        AppTHQswfb.pointerEvent(x, y, 4);
    }

    @Override
    public final void onPointerReleased(int x, int y) {
        AppTHQswfb.pointerEvent(x, y, 2);
    }

    @Override
    protected final void sizeChanged(int width, int height) {
        // The rebuild runs under frameLock, so other code synchronized on it waits until it ends.
        // The engine is flushed before prepare, the current scene's paused flag is saved before
        // refreshScene and restored after it, and any pending scene is dropped.
        synchronized (AppTHQswfb.frameLock) {
            ScreenLayout.setScreenSize(width, height);
            AppTHQswfb.engine.flush();
            if (AppTHQswfb.currentScene() != null) {
                boolean paused = AppTHQswfb.currentScene().isPaused();
                AppTHQswfb.engine.prepare();
                AppTHQswfb.refreshScene();
                AppTHQswfb.currentScene().setPaused(paused);
            } else {
                AppTHQswfb.engine.prepare();
            }
            if (AppTHQswfb.pendingScene != null) {
                AppTHQswfb.pendingScene = null;
                AppTHQswfb.clearPendingScene();
            }
            AppTHQswfb.resetInput();
            AppTHQswfb.setActive(true);
        }
    }

    @Override
    protected final void onShow() {
        AppTHQswfb.onVisible();
    }

    public final void drawFrame() {
        Graphics g = getGraphics();
        // State is reset before every draw, and flushGraphics then shows the finished frame.
        AppTHQswfb.resetState();
        AppTHQswfb.drawScene(g, getWidth(), getHeight());
        flushGraphics();
    }
}
