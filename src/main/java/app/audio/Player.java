/*
 * Playback interface: seeking, named controls, realize, prefetch, start and stop, loop count,
 * release, and an integer state code.
 */
package app.audio;

public interface Player {
    public long setMediaTime(long time);
    public Control getControl(String type);
    public void realize();
    public void setLoopCount(int loop);
    public void prefetch();
    public void start();
    public void stop() throws PlayerException;
    public void release();
    public int getState();
}
