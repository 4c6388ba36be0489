/*
 * Checks that a byte slot survives a save, close, reopen and load cycle, and that unpackInt and
 * toInt round-trip ints.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveStoreTest {

	@BeforeClass
	public static void startHost() throws Exception {
		Harness.start();
	}

	@Test
	public void slotsSurviveSaveAndLoad() {
		SaveStore store = new SaveStore();
		store.open();
		store.load();
		// The old slot value is kept and saved back at the end, so the stored data is left as it
		// was.
		byte old = SaveStore.readSlot((byte) 26);
		SaveStore.writeSlot((byte) 26, (byte) 42);
		store.save();
		store.close();
		// Zeroing the slot in memory before reopening means the 42 read later can only come from
		// the store.
		SaveStore.writeSlot((byte) 26, (byte) 0);
		store.open();
		store.load();
		assertEquals(42, SaveStore.readSlot((byte) 26));
		SaveStore.writeSlot((byte) 26, old);
		store.save();
		store.close();
	}

	@Test
	public void intsSurviveUnpackAndToInt() {
		int[] values = {0, 1, 255, 256, 70000, -1, Integer.MAX_VALUE, Integer.MIN_VALUE};
		for (int i = 0; i < values.length; i++) {
			byte[] b = SaveStore.unpackInt(values[i]);
			assertEquals(values[i], SaveStore.toInt(b[0], b[1], b[2], b[3]));
		}
		// 256 packs as {0, 0, 1, 0}, so the most significant byte comes first.
		assertArrayEquals(new byte[] {0, 0, 1, 0}, SaveStore.unpackInt(256));
	}
}
