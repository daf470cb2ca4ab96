/*
 * Checks under Robolectric that a sound made by PlayerFactory from a resource path starts, clamps
 * volumes set out of range and stops, and that a path with no resource makes create throw
 * PlayerException.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.audio.control.VolumeControl;
import app.core.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {

	@Test
	public void aRawSoundPlaysClampsItsVolumeAndRewinds() throws Exception {
		AppContext.context = RuntimeEnvironment.getApplication();
		// The host's part: without media info Robolectric's MediaPlayer.create returns null.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));

		Player player = PlayerFactory.create("/au1.wav");
		player.start();
		assertEquals(400, player.getState());
		VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
		// setVolume returns the level it kept: 150 is cut to 100 and -5 is raised to 0.
		assertEquals(100, volume.setVolume(150));
		assertEquals(0, volume.setVolume(-5));
		// The shadow refuses prepare unless stop came first.
		player.stop();
		// 400 after start and 500 after stop are the getState values this player reports.
		assertEquals(500, player.getState());
		assertThrows(PlayerException.class, () -> PlayerFactory.create("/nosuch.wav"));
	}
}
