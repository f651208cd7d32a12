/*
 * Reads one column or item type from the schema stream in a fixed field order and checks entered
 * text against it.
 */
import java.io.DataInputStream;
import java.io.IOException;

// Tipo di un dato: 0 testo, 1 numero; un dato calcolato ha la sua espressione
class FieldType {
	byte kind;
	boolean computed;
	int expression;
	boolean required;
	long min, max;

	FieldType(DataInputStream is) throws IOException {
		kind = is.readByte();
		computed = is.readBoolean();
		if (computed)
			expression = is.readInt();
		required = is.readBoolean();
		min = is.readLong();
		max = is.readLong();
	}

	/**
	 * The required check comes first; text is then checked only for length against max, so with
	 * max 20 a 21-character name fails. For numbers, non-empty text is parsed, and number is used
	 * only when the text is empty; the range min to max is inclusive.
	 */
	String validate(Value value, String text, long number) {
		if (required && text.length() == 0)
			return "A value is required";
		if (kind == 0)
			return text.length() > max ? "The text is longer than " + max + " characters" : null;
		if (text.length() > 0) {
			try {
				number = Long.parseLong(text);
			} catch (NumberFormatException e) {
				return "Not a whole number: " + text;
			}
		}
		if (number < min || number > max)
			return "The number must be between " + min + " and " + max;
		return null;
	}
}
