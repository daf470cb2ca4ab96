package app.audio;

/**
 * A sound that cannot be read or re-prepared.
 */
public class PlayerException extends Exception {

	/**
	 * Carries the message only; no cause is attached.
	 */
	public PlayerException(String message) {
		super(message);
	}
}
