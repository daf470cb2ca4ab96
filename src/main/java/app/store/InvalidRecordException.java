package app.store;

/**
 * A record id that the store does not hold; a RecordStoreException so save can pass it on.
 */
public class InvalidRecordException extends RecordStoreException {

	/**
	 * The message names the missing id so the failing lookup can be traced.
	 */
	public InvalidRecordException(int recordId) {
		super("No record with id " + recordId);
	}
}
