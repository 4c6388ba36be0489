import javax.microedition.rms.RecordStore;

/**
 * The game's saved slots: one record of a record store holding a byte per slot. The slots are
 * kept in static storage, so readSlot and writeSlot work on what the last load() read, and save()
 * writes them back. Slot 2 counts launches, 3 to 6 hold the achievements, 7 to 18 three 4-byte
 * career totals and 19 to 26 a saved tournament (-1 in slot 19 means none).
 */
public final class SaveStore {

	private static final String STORE_NAME = "TennisSave";

	private static byte[] slots = newSlots();

	private RecordStore store;

	private static byte[] newSlots() {
		byte[] fresh = new byte[27];
		for (int i = 19; i <= 26; i++)
			fresh[i] = -1;
		return fresh;
	}

	public final void open() {
		try {
			store = RecordStore.openRecordStore(STORE_NAME, true);
		} catch (Exception e) {
			System.out.println("Exception while opening the store " + e);
		}
	}

	/**
	 * Reads the slots; a store that has no record yet starts with a new set.
	 */
	public final void load() {
		try {
			if (store.getNumRecords() == 0) {
				slots = newSlots();
				store.addRecord(slots, 0, slots.length);
			} else {
				slots = store.getRecord(1);
			}
		} catch (Exception e) {
			System.out.println("Exception while loading the store " + e);
		}
	}

	public final void save() {
		try {
			store.setRecord(1, slots, 0, slots.length);
		} catch (Exception e) {
			System.out.println("Exception while saving the store " + e);
		}
	}

	public final void close() {
		try {
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Exception while closing the store " + e);
		}
		store = null;
	}

	public static byte readSlot(byte slot) {
		return slots[slot];
	}

	public static void writeSlot(byte slot, byte value) {
		slots[slot] = value;
	}

	/**
	 * Builds an int from four bytes, the first the highest; unpackInt is its inverse.
	 */
	public static int toInt(byte b0, byte b1, byte b2, byte b3) {
		return ((b0 & 0xff) << 24) | ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b3 & 0xff);
	}

	public static byte[] unpackInt(int value) {
		return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
	}
}
