/*
 * Keeps strings in a MIDP record store. openStore must run first, because addRecord, readRecords
 * and closeStore all use the store it opened. Failures are printed or swallowed rather than
 * thrown.
 */
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class SaveStore {

	private RecordStore rs = null;

	public void openStore(String name) {
		try {
			rs = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void closeStore() {
		try {
			rs.closeRecordStore();
		} catch (Exception e) {}
	}

	public static void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {}
	}

	public void addRecord(String data) {
		try {
			byte[] b = data.getBytes();
			rs.addRecord(b, 0, b.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// the records in the order they were added
	public Vector readRecords() {
		Vector v = new Vector();
		try {
			// Record IDs start at 1. IDs below getNextRecordID that were deleted throw
			// InvalidRecordIDException and are skipped, so only surviving records are returned.
			for (int id = 1; id < rs.getNextRecordID(); id++) {
				try {
					byte[] b = rs.getRecord(id);
					v.addElement(b == null ? "" : new String(b));
				} catch (InvalidRecordIDException e) {}
			}
		} catch (Exception e) {}
		return v;
	}
}
