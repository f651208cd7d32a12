import java.io.DataInputStream;
import java.io.IOException;

// Valore (numero e testo) oppure riferimento a un valore (kind, index)
class Value {
	byte kind;
	int index;
	long number;
	String text = "";
	FieldType type;

	Value() {
	}

	Value(FieldType type) {
		this.type = type;
	}

	void assign(Value source) {
		number = source.number;
		text = source.text;
	}

	// Testo mostrato: un numero senza testo si mostra con le sue cifre
	String show() {
		if (type != null && type.kind == 0 || text.length() > 0)
			return text;
		return String.valueOf(number);
	}

	static long readNumber(DataInputStream is) throws IOException {
		return is.readLong();
	}
}
