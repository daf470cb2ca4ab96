/*
 * Saves two records, reopens the store by name and checks their contents, their ids in order from
 * 1, and the refusal of a missing id. It then checks that repeated open and save do not leave
 * files open.
 */
package app.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.core.AppContext;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

	@Test
	public void savedRecordsComeBackAndAMissingIdIsRefused() throws Exception {
		AppContext.context = RuntimeEnvironment.getApplication();
		RecordStore store = RecordStore.open("scores", true);
		store.addRecord(new byte[] {1, 2, 3}, 0, 3);
		// Only 2 bytes from offset 1 are kept, so record 2 reads {8, 7}.
		store.addRecord(new byte[] {9, 8, 7, 6}, 1, 2);
		store.save();

		RecordStore again = RecordStore.open("scores", true);
		assertEquals(2, again.getNumRecords());
		assertArrayEquals(new byte[] {1, 2, 3}, again.getRecord(1));
		assertArrayEquals(new byte[] {8, 7}, again.getRecord(2));
		assertThrows(InvalidRecordException.class, () -> again.getRecord(3));

		// On Linux /proc/self/fd lists the process's open descriptors; twenty open-and-save rounds
		// may add fewer than ten.
		File descriptors = new File("/proc/self/fd");
		int open = descriptors.list().length;
		for (int i = 0; i < 20; i++) {
			RecordStore.open("scores", true).save();
		}
		assertTrue("the files are closed", descriptors.list().length < open + 10);
	}
}
