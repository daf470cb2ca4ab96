/*
 * Control that sets a volume from an integer and returns the value applied.
 */
package app.audio.control;

import app.audio.Control;

public interface VolumeControl extends Control  {

  int setVolume(int vl);

}
