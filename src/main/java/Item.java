/*
 * A screen item read from the screen stream; as a Value, it holds the number and text it shows.
 * refresh either runs the item's expression with the canvas items, the current row and the record
 * statistics, or copies whatever its source reference resolves to, and then sets enabled. FIRE
 * goes to edit: an action runs, a view-only item opens for scrolling, and an editable item gets a
 * buffer that handleKey fills and that edit validates and writes back through the source. Images
 * are loaded once per id and shared.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Casella di una schermata: etichetta, valore legato alla sua sorgente, azione
class Item extends Value {
	static Hashtable images = new Hashtable();

	MainCanvas canvas;
	int top, height, next, previous;
	int[] style;
	String caption;
	Value source;
	int action;
	boolean visible, enabled, viewOnly;
	StringBuffer editText;		// Testo in modifica (null se la casella non è in modifica)
	boolean open;
	int scroll;
	IntList lines;

	/**
	 * Fields are read in this exact order, so it must match the order in the screen resource.
	 */
	Item(MainCanvas canvas, DataInputStream is) throws IOException {
		this.canvas = canvas;
		top = is.readInt();
		height = is.readInt();
		next = is.readInt();
		previous = is.readInt();
		style = readStyle(is, "");
		caption = is.readUTF();
		if (is.readBoolean())
			type = new FieldType(is);
		source = canvas.readRef(is);
		action = is.readInt();
		visible = is.readBoolean();
		viewOnly = is.readBoolean();
	}

	boolean editable() {
		// Besides a non-computed, editable type, the source must be kind -2, or kind -5 while the
		// store has a current row; writes through kind -5 also mark that row modified.
		return type != null && !type.computed && !viewOnly
				&& (source.kind == -2 || source.kind == -5 && canvas.store.current != null);
	}

	void refresh() {
		if (type != null && type.computed) {
			Table store = canvas.store;
			Value[] row = store != null && store.current != null ? store.current.values : null;
			AppMidlet.evaluate(type.expression, this, canvas.items, row, canvas.recordStats);
		} else {
			Value value = canvas.resolveRef(source, null);
			// An unresolved kind -5 source blanks the item, so a screen with no current row shows
			// empty fields; other unresolved sources keep their last value.
			if (value != null)
				assign(value);
			else if (source.kind == -5)
				assign(new Value());
		}
		enabled = action != 0 || viewOnly || editable();
	}

	void paint(Graphics g, MainCanvas canvas, int state) {
		// The frame is always 176 pixels wide; the returned width is what is left for text.
		int width = canvas.drawFramedBox(g, style, state, 0, top, 176, height);
		Font font = g.getFont();
		// The value starts 4 pixels after the caption, or at 0 when there is no caption.
		int x = caption.length() > 0 ? font.stringWidth(caption) + 4 : 0;
		g.drawString(caption, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (editText != null) {
			canvas.drawUnderlinedText(g, x, 0, editText.toString(), width - x, editText.length(), Graphics.LEFT);
		} else if (source.kind != -6 || type != null) {
			String text = show();
			lines = wrapText(text, font, width - x);
			drawWrappedText(g, x, 0, text, width - x, lines, open ? scroll : 0, lines.size, -1, Graphics.LEFT);
		}
	}

	// Inizio (FIRE), conferma o annullamento della modifica; torna true se la modifica continua
	boolean edit(boolean start, boolean commit) {
		// Returns true when the item stays in edit, so the caller keeps routing keys to it.
		if (start) {
			if (action != 0) {
				canvas.executeAction(action);
				return false;
			}
			if (viewOnly) {
				open = true;
				scroll = 0;
				return true;
			}
			if (!editable())
				return false;
			editText = new StringBuffer(show());
			return true;
		}
		// Ending or cancelling always closes a view-only item; without a buffer there is nothing
		// to store.
		open = false;
		if (editText == null)
			return false;
		if (commit) {
			String text = editText.toString();
			long number = 0;
			// number is passed as 0 because validate parses the text itself.
			String error = type.validate(this, text, number);
			if (error != null) {
				// On a rejected value the buffer is kept and true is returned, so editing resumes
				// after the message.
				canvas.showMessage(error, 0, "", 0, null, 0, false, false);
				return true;
			}
			// A number is stored in canonical form, so "007" becomes 7 with text "7".
			if (type.kind == 1 && text.length() > 0) {
				number = Long.parseLong(text);
				text = String.valueOf(number);
			}
			// The source is resolved again so the stored value, not only the item, receives the
			// edit; the item then copies it and the canvas refreshes its items.
			Value target = canvas.resolveRef(source, null);
			target.number = number;
			target.text = text;
			assign(target);
			if (source.kind == -5)
				canvas.store.current.modified = true;
			canvas.refreshItems(this);
		}
		editText = null;
		return false;
	}

	boolean beginEdit() {
		return edit(true, false);
	}

	/**
	 * An open item only scrolls. A printable key is always consumed, but a number item keeps only
	 * digits and '-', so typing "a-5" yields "-5". LEFT deletes the last character, and FIRE
	 * commits.
	 */
	boolean handleKey(int keyCode, int action) {
		if (open) {
			if (action == Canvas.UP && scroll > 0)
				scroll--;
			else if (action == Canvas.DOWN && scroll < lines.size - 1)
				scroll++;
		} else if (keyCode >= 32) {
			if (type.kind == 0 || keyCode == '-' || keyCode >= '0' && keyCode <= '9')
				editText.append((char) keyCode);
			return true;
		} else if (action == Canvas.LEFT && editText.length() > 0)
			editText.setLength(editText.length() - 1);
		if (action == Canvas.FIRE)
			return edit(false, true);
		return true;
	}

	/**
	 * A failed load is not cached, so the same id is tried again on the next call.
	 */
	static Image loadImage(int id) {
		if (id == 0)
			return null;
		Integer key = new Integer(id);
		Image image = (Image) images.get(key);
		if (image == null) {
			try {
				image = Image.createImage("/" + id + ".png");
				images.put(key, image);
			} catch (Exception e) {
			}
		}
		return image;
	}

	// Stile: n interi; senza stream, lo stile dei popup (bordo nero, testo nero, fondo bianco)
	static int[] readStyle(DataInputStream is, String name) throws IOException {
		if (is == null)
			return new int[] { 8, -1, 0, 1, -1, 0, -1, 0, 0, 0xFFFFFF };
		int[] style = new int[is.readInt()];
		for (int i = 0; i < style.length; i++)
			style[i] = is.readInt();
		return style;
	}

	// Inizi delle righe: si va a capo agli spazi e a '\n'
	static IntList wrapText(String text, Font font, int width) {
		IntList lines = new IntList();
		lines.add(0);
		int start = 0;
		int length = text.length();
		while (true) {
			int end = start;
			int space = -1;
			while (end < length && text.charAt(end) != '\n'
					&& font.substringWidth(text, start, end + 1 - start) <= width) {
				if (text.charAt(end) == ' ')
					space = end;
				end++;
			}
			if (end >= length)
				return lines;
			if (text.charAt(end) == '\n')
				start = end + 1;
			else
				start = space >= start ? space + 1 : Math.max(end, start + 1);
			lines.add(start);
		}
	}

	static void drawWrappedText(Graphics g, int x, int y, String text, int width, IntList lines,
			int firstLine, int count, int caret, int anchor) {
		int lineHeight = g.getFont().getHeight();
		for (int i = firstLine; i < lines.size && i < firstLine + count; i++) {
			// Each line runs to the next start, or to the end of the text; trim drops the spaces
			// left at a break.
			int end = i + 1 < lines.size ? lines.values[i + 1] : text.length();
			g.drawString(text.substring(lines.values[i], end).trim(), x, y, anchor | Graphics.TOP);
			y += lineHeight;
		}
	}
}
