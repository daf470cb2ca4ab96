package app.audio;

/**
 * Marker for what Player.getControl returns; VolumeControl is the only kind.
 */
public interface Control {

}
