/*
 * Creates players: each call builds a new SoundPlayer for the named sound resource.
 */
package app.audio;

public class PlayerFactory {
    private static final PlayerBase silentPlayer = new SilentPlayer();

    public static Player create(String name) throws PlayerException {
        return new SoundPlayer(name);
    }
}
