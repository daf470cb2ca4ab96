package app.audio;

/**
 * Playback contract used by SoundChannel; getState returns one of the implementation's state
 * codes.
 */
public interface Player {
    public long adjustTime(long time);
    public Control getControl(String type);
    public void reset();
    public void setLoopMode(int loop);
    public void pause();
    public void start();
    public void resume() throws PlayerException;
    public void release();
    public int getState();
}
