package app.store;

/**
 * A store file that cannot be read or written.
 */
public class RecordStoreException extends Exception {

	/**
	 * The message is the only detail carried; no cause is attached.
	 */
	public RecordStoreException(String message) {
		super(message);
	}
}
