/*
 * Holds numbered byte-array records in memory and stores them in an app-private file named after
 * the store plus ".rms". open reads that file if it exists, re-adding each record so ids run 1, 2,
 * 3 in file order. save writes a 3-byte tag, the count, then each record as an int length followed
 * by its bytes. Ids come from a counter that only grows, and nothing here removes records, so ids
 * stay dense from 1 to the count; save relies on this. Changes reach the file only through save.
 */
package app.store;

import app.core.AppContext;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

public class RecordStore {

	private RecordStore(String name) {
		recordName = name;
	}

	public static RecordStore open(String name, boolean create)
			throws RecordStoreException {

		RecordStore store = new RecordStore(name);

		Context context = AppContext.context;
		try (DataInputStream in = new DataInputStream(context.openFileInput(name	+ FILE_EXT))) {
			// The tag is skipped, not checked.
			in.skipBytes(FILE_HEADER_LAYOUTTAG_LEN);
			
			int recordCount = in.readInt();
			
			// For a file holding records of 4 and 2 bytes, the count reads 2 and the records get
			// ids 1 and 2.
			for (int i = 1; i <= recordCount; i++) {
				int recSize = in.readInt();
				byte[] data = new byte[recSize];
				in.read(data, 0, recSize);
				store.addRecord(data, 0, recSize);
			}
		} catch (FileNotFoundException ex) {
			// do nothing - file not found, empty model
		} catch (IOException e) {
			throw new RecordStoreException(e.getMessage());
		}

		return store;
	}

	public int readRecord(int recordId, byte[] data, int targetOffs)
			throws InvalidRecordException {

		byte[] d = (byte[]) records.get(new Integer(recordId));
		if (d == null) {
			throw new InvalidRecordException(recordId);
		}
		// Copies the whole record, so data needs room for targetOffs plus the record's length. The
		// method returns that byte count.
		System.arraycopy(d, 0, data, targetOffs, d.length);
		return d.length;
	}

	public int addRecord(byte[] data, int offs, int length) {
		// Copies the caller's bytes so the caller can reuse the buffer.
		byte[] r = new byte[length];
		System.arraycopy(data, offs, r, 0, length);
		// Ids start at 1 and rise by one with each add.
		Integer n = new Integer(nextId++);
		records.put(n, r);
		recordCount++;
		return n.intValue();
	}
	
	public void save() throws RecordStoreException {
		try (DataOutputStream out = new DataOutputStream(AppContext.context.openFileOutput(recordName+FILE_EXT, Context.MODE_PRIVATE))) {
			
			int cnt = getNumRecords();
			out.writeBytes(FILE_HEADER_LAYOUTTAG);
			out.writeInt(cnt);

			for(int recNo=1; recNo<=cnt; recNo++) {
				// Ids run from 1 to the count here, so each lookup finds a record.
				byte[] d = getRecord(recNo);
				out.writeInt(d.length);
				out.write(d);
			}
		}
		catch (IOException e) {
			throw new RecordStoreException(e.getMessage());
		}
	}

	public void writeRecord(int id, byte[] data, int offs, int size) throws InvalidRecordException {
		Integer integer = new Integer(id);
		if(!records.containsKey(integer)) {
			throw new InvalidRecordException(id);
		}
		// Replaces the whole record with a copy of size bytes; the count and the ids stay the
		// same.
		byte[] b = new byte[size];
		System.arraycopy(data, offs, b, 0, size);
		records.put(integer, b);
	}
	
	public byte[] getRecord(int id) throws InvalidRecordException {
		byte[] b = (byte[]) records.get(new Integer(id));
		if(b == null) {
			throw new InvalidRecordException(id);
		}
		// Returns the stored array itself, so writing into it changes the record.
		return b;
	}

	public int getNumRecords() {
		return recordCount;
	}

	private static boolean initialized = false;
	private int nextId = 1;
	private int recordCount;
	private String recordName;
	private Hashtable records = new Hashtable();

	private static final String FILE_EXT = ".rms";
	private static final String FILE_HEADER_LAYOUTTAG = "RS0";
	private static final int FILE_HEADER_LAYOUTTAG_LEN = 3;
}
