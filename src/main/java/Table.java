/*
 * Keeps each table in a record store named "t" plus its index, one record per row, holding each
 * column's long and UTF text in column order. checkTables compares the saved schema bytes with the
 * application's, wipes every record store when asked, and builds all tables from the schema
 * stream. Rows are found by walking record ids from 1 up to nextId and reading each one with seek,
 * which skips deleted ids. current is the row a screen shows; move, delete and update keep it in
 * step.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// Tabella salvata nel record store "t" + id; le righe seguono l'ordine degli id
class Table {
	Record current;
	FieldType[] columns;
	RecordStore store;
	int nextId;

	Table(int id, DataInputStream is) throws Exception {
		columns = new FieldType[is.readInt()];
		for (int j = 0; j < columns.length; j++)
			columns[j] = new FieldType(is);
		store = RecordStore.openRecordStore("t" + id, true);
		// Ids from 1 up to nextId - 1 are the ones next scans.
		nextId = store.getNextRecordID();
	}

	// Confronta lo schema salvato con quello dell'applicazione, poi crea le tabelle
	static boolean checkTables(byte[] schema, boolean reset) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("schema", true);
		byte[] old = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
		rs.closeRecordStore();
		boolean same = old != null && old.length == schema.length;
		for (int i = 0; same && i < old.length; i++)
			same = old[i] == schema[i];
		if (!same || reset) {
			if (old != null && !reset)
				return false;
			// deleteRecordStore fails on a store that is still open, so the open tables are closed
			// first.
			for (int i = 0; AppMidlet.tables != null && i < AppMidlet.tables.length; i++)
				AppMidlet.tables[i].store.closeRecordStore();
			String[] names = RecordStore.listRecordStores();
			for (int i = 0; names != null && i < names.length; i++)
				RecordStore.deleteRecordStore(names[i]);
			rs = RecordStore.openRecordStore("schema", true);
			rs.addRecord(schema, 0, schema.length);
			rs.closeRecordStore();
		}
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(schema));
		Table[] tables = new Table[is.readInt()];
		for (int i = 0; i < tables.length; i++)
			tables[i] = new Table(i, is);
		AppMidlet.tables = tables;
		return true;
	}

	Record first(boolean forward, Record filter) {
		return next(null, forward, true, filter, false, false);
	}

	Record next(Record r, boolean forward, boolean p3, Record filter, boolean p5, boolean p6) {
		int step = forward ? 1 : -1;
		// A forward scan starts at id 1 or just after r's key; a backward scan starts at nextId -
		// 1 or just before, so key 3 scanned backward starts at 2.
		int id = r == null || r.key == null ? (forward ? 1 : nextId - 1) : r.key.intValue() + step;
		// Ids that seek cannot read, such as deleted rows, are skipped, as are rows the filter
		// rejects.
		for (; id > 0 && id < nextId; id += step) {
			Record found = seek(null, new Integer(id), false, false, true, false, false, true);
			if (found != null && found.matches(filter))
				return found;
		}
		return null;
	}

	Record find(boolean forward, boolean p2, Record filter) {
		return first(forward, filter);
	}

	Record firstMatch(Record filter) {
		return first(true, filter);
	}

	// Prossima riga del filtro, saltando quelle già trattate
	Record nextMatch(Record r, Record filter, IntList done) {
		r = next(r, true, true, filter, false, false);
		// Setting i to -1 restarts the check against done after each skip, so rows in any order in
		// done are all passed over.
		for (int i = 0; r != null && i < done.size; i++) {
			if (done.values[i] == r.key.intValue()) {
				r = next(r, true, true, filter, false, false);
				i = -1;
			}
		}
		return r;
	}

	// Copia salvata della riga key, oppure null
	Record seek(Record r, Integer key, boolean p3, boolean p4, boolean p5, boolean p6, boolean p7, boolean p8) {
		try {
			// getRecord throws for a missing id, which the catch turns into null.
			DataInputStream is = new DataInputStream(new ByteArrayInputStream(store.getRecord(key.intValue())));
			Record found = create(null);
			found.key = key;
			for (int j = 0; j < columns.length; j++) {
				found.values[j].number = is.readLong();
				found.values[j].text = is.readUTF();
			}
			return found;
		} catch (Exception e) {
			return null;
		}
	}

	Record create(Record filter) {
		Value[] values = new Value[columns.length];
		for (int j = 0; j < values.length; j++) {
			values[j] = new Value(columns[j]);
			// A new row starts with the filter's values, so a row created on a filtered screen
			// already matches that filter.
			if (filter != null && filter.values[j] != null)
				values[j].assign(filter.values[j]);
		}
		return new Record(values);
	}

	void save(Record r) throws Exception {
		// Computed columns are recalculated before the row is written.
		r.update();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bytes);
		for (int j = 0; j < r.values.length; j++) {
			os.writeLong(r.values[j].number);
			os.writeUTF(r.values[j].text);
		}
		byte[] data = bytes.toByteArray();
		if (r.key == null) {
			r.key = new Integer(store.addRecord(data, 0, data.length));
			// A new row takes the id addRecord returns, and nextId moves past it so scans reach
			// the new row.
			nextId = r.key.intValue() + 1;
		} else
			store.setRecord(r.key.intValue(), data, 0, data.length);
		r.modified = false;
	}

	void delete(Record r) throws Exception {
		if (r.key != null)
			store.deleteRecord(r.key.intValue());
		// current is cleared only when it is this same object.
		if (current == r)
			current = null;
	}

	void update(Record r, IntList done) throws Exception {
		save(r);
		// The key goes into done so nextMatch does not meet this row again in the same pass.
		done.add(r.key.intValue());
		// Saving a copy of the current row makes that copy the current one.
		if (current != null && r.key.equals(current.key))
			current = r;
	}

	void setCurrent(Record r) {
		current = r;
	}

	// 0 prima, 1 precedente, 2 successiva, 3 ultima, 4 nuova riga
	boolean move(int code, Record filter) {
		// Last is a backward scan from the end; previous and next step from current.
		Record r;
		if (code == 4)
			r = create(filter);
		else if (code == 0 || code == 3)
			r = first(code == 0, filter);
		else
			r = next(current, code == 2, true, filter, false, false);
		// When no row is found, current is left unchanged and false is returned.
		if (r == null)
			return false;
		setCurrent(r);
		return true;
	}
}
