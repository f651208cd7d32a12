import java.io.DataInputStream;
import java.io.IOException;

// Riga di una tabella, filtro, condizione oppure voce della cronologia
class Record {
	Value[] values;
	Integer key;
	boolean modified;
	int screenId, mode;
	Record startRecord;

	Record(Value[] values) {
		this.values = values;
	}

	// Ogni valore è la copia di ciò a cui punta il riferimento (null se non impostato)
	Record(MainCanvas canvas, DataInputStream is) throws IOException {
		values = new Value[is.readInt()];
		for (int j = 0; j < values.length; j++) {
			Value ref = canvas.readRef(is);
			Value source = ref.kind == -6 ? null : canvas.resolveRef(ref, null);
			if (source != null) {
				values[j] = new Value(source.type);
				values[j].assign(source);
			}
		}
	}

	// Voce della cronologia: schermata, modo, filtro e valori delle caselle
	Record(MainCanvas previous) {
		screenId = previous.screenId;
		mode = previous.mode;
		startRecord = previous.startRecord;
		values = new Value[previous.items.length];
		for (int j = 0; j < values.length; j++) {
			values[j] = new Value();
			values[j].assign(previous.items[j]);
		}
	}

	boolean matches(Record filter) {
		if (filter == null)
			return true;
		for (int j = 0; j < filter.values.length; j++) {
			if (filter.values[j] != null && !filter.values[j].show().equals(values[j].show()))
				return false;
		}
		return true;
	}

	void update() {
		for (int j = 0; j < values.length; j++) {
			if (values[j].type.computed)
				AppMidlet.evaluate(values[j].type.expression, values[j], null, values, null);
		}
	}

	static boolean evaluate(Record cond, MainCanvas canvas, Value[] row) {
		for (int j = 0; j < cond.values.length; j++) {
			if (cond.values[j] != null && cond.values[j].number == 0)
				return false;
		}
		return true;
	}
}
