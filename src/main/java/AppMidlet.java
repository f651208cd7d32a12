/*
 * Starts the application and holds the state every screen shares. On start it reads the table
 * schema and the stored expression programs from resources, then opens screen 1 through
 * showScreen. showScreen builds a MainCanvas; if that canvas reports an empty message or a load
 * error, it falls back to the calling canvas, or to an exit alert when there is none.
 * startExternal hands a global's text to the phone's TextBox on a second thread and blocks until
 * that editor is showing. evaluate runs one postfix program over the globals, the screen items, a
 * table row and the record statistics.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

// Avvio dell'applicazione: tabelle, espressioni, schermate ed editor del telefono
public class AppMidlet extends MIDlet implements CommandListener, Runnable {
	/**
	 * showScreen pops one entry from this stack when a forward move to a new screen fails.
	 */
	static Stack history = new Stack();
	static Table[] tables;
	static byte[] schema;
	static byte[][] expressions;
	/**
	 * waiting is read and written under replyLock; it is true only while the TextBox is current
	 * and run is blocked on requestLock.
	 */
	static boolean waiting, repaintRequested;
	static Object requestLock = new Object(), replyLock = new Object();
	MainCanvas canvas;
	TextBox editor;
	int editedGlobal;

	/**
	 * startApp can be called again after a pause, so a non-null engine means loading has already
	 * happened and the method returns.
	 */
	protected void startApp() {
		if (MainCanvas.engine != null)
			return;
		MainCanvas.engine = this;
		try {
			schema = readAll(MainCanvas.openResource("/tables"));
			// The expressions resource holds an int count, then for each program an int length
			// followed by that many bytes.
			DataInputStream is = new DataInputStream(new ByteArrayInputStream(readAll(MainCanvas.openResource("/expressions"))));
			expressions = new byte[is.readInt()][];
			for (int i = 0; i < expressions.length; i++) {
				expressions[i] = new byte[is.readInt()];
				is.readFully(expressions[i]);
			}
		} catch (Throwable e) {
			// L'errore si mostra al caricamento delle tabelle
		}
		// With no origin canvas, a screen that cannot be built ends in an alert whose only command
		// exits.
		showScreen(null, 1, null, 2, true);
	}

	/**
	 * Reads byte by byte until read returns -1, and closes the stream even when reading throws.
	 */
	static byte[] readAll(DataInputStream is) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			int b;
			while ((b = is.read()) >= 0)
				bytes.write(b);
		} finally {
			MainCanvas.closeStream(is);
		}
		return bytes.toByteArray();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	void exit(boolean unconditional) {
		destroyApp(unconditional);
		notifyDestroyed();
	}

	// Una schermata che non si può costruire non si mostra: il messaggio va su quella di partenza
	void showScreen(MainCanvas from, int screen, Record record, int mode, boolean forward) {
		// The origin's current row is saved before the new canvas is built and restored if that
		// screen is rejected, so the origin goes on showing the same row.
		Record kept = from != null && from.store != null ? from.store.current : null;
		MainCanvas next = new MainCanvas(screen, record, mode, forward, from);
		// An empty message wins over a load error when both are set.
		if (next.emptyMessage != null || next.loadError != null) {
			String text = next.emptyMessage != null ? next.emptyMessage
					: MainCanvas.describeError("An error ocurred while loading the screen", next.loadError);
			if (from == null) {
				Alert alert = new Alert("", text, null, AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				alert.addCommand(new Command("Esci", Command.EXIT, 1));
				alert.setCommandListener(this);
				Display.getDisplay(this).setCurrent(alert);
				return;
			}
			// A failed forward move drops its history entry, so a later back step does not return
			// to a screen that was never shown.
			if (forward)
				history.pop();
			if (from.store != null)
				from.store.setCurrent(kept);
			from.showMessage(text, 0, "", 0, null, 0, false, false);
			next = from;
		}
		canvas = next;
		resumeCanvas();
	}

	void resumeCanvas() {
		Display.getDisplay(this).setCurrent(canvas);
	}

	// Editor del telefono per il globale id, in un thread che aspetta il comando OK
	void startExternal(int id) {
		// Runs on the event thread: it starts run on a new thread and waits on replyLock until run
		// has made the editor current and set waiting; the loop also absorbs spurious wake-ups.
		editedGlobal = id;
		synchronized (replyLock) {
			new Thread(this).start();
			while (!waiting) {
				try {
					replyLock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public void run() {
		Value global = MainCanvas.globals[editedGlobal];
		// The editor's maximum size is the global type's max cast to int.
		editor = new TextBox("", global.text, (int) global.type.max, TextField.ANY);
		editor.addCommand(new Command("OK", Command.OK, 1));
		editor.setCommandListener(this);
		// Holding requestLock before setting waiting means a thread that sees waiting true can
		// notify requestLock only once run is already waiting on it.
		synchronized (requestLock) {
			Display.getDisplay(this).setCurrent(editor);
			synchronized (replyLock) {
				waiting = true;
				replyLock.notifyAll();
			}
			try {
				requestLock.wait();
			} catch (InterruptedException e) {
			}
		}
		// After being woken, run copies the edited string into the global, clears waiting and
		// wakes any thread waiting on replyLock.
		synchronized (replyLock) {
			global.text = editor.getString();
			waiting = false;
			replyLock.notifyAll();
		}
	}

	/**
	 * OK from the editor goes to the current canvas as action -5; any other command, such as the
	 * exit alert's Esci, ends the application.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (displayable == editor)
			canvas.executeAction(-5);
		else
			exit(true);
	}

	// Programma in notazione postfissa: costanti, globali, caselle, colonne, statistiche, operatori
	static void evaluate(int index, Value result, Item[] items, Value[] row, long[] stats) {
		// Opcode 1 pushes a constant (a long and a UTF string); 2, 3 and 4 push a copy of the
		// global, item or row slot at an int index; 5 pushes a statistic; every other opcode pops
		// two values and pushes a result.
		Stack stack = new Stack();
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(expressions[index]));
		try {
			while (is.available() > 0) {
				byte op = is.readByte();
				Value value = new Value();
				if (op == 1) {
					value.number = Value.readNumber(is);
					value.text = is.readUTF();
				} else if (op >= 2 && op <= 4) {
					Value[] values = op == 2 ? MainCanvas.globals : op == 3 ? items : row;
					int i = is.readInt();
					// A missing array or an empty slot pushes an empty value, with number 0 and
					// text "".
					if (values != null && values[i] != null)
						value.assign(values[i]);
				} else if (op == 5) {
					int column = is.readInt();
					byte kind = is.readByte();
					if (stats != null)
						value.number = stats[kind == 0 ? 0 : column * 3 + kind];
				} else {
					// b is popped first, so a is the left operand: constants 6 and 2 followed by
					// opcode 11 leave 6 - 2 = 4. Opcode 13 with a zero divisor throws
					// ArithmeticException, and an opcode outside 10 to 16 pushes an empty value.
					Value b = (Value) stack.pop();
					Value a = (Value) stack.pop();
					if (op == 10)
						value.number = a.number + b.number;
					else if (op == 11)
						value.number = a.number - b.number;
					else if (op == 12)
						value.number = a.number * b.number;
					else if (op == 13)
						value.number = a.number / b.number;
					else if (op == 14)
						value.text = a.show() + b.show();
					else if (op == 15)
						value.number = a.show().equals(b.show()) ? 1 : 0;
					else if (op == 16)
						value.number = a.number < b.number ? 1 : 0;
				}
				stack.push(value);
			}
		} catch (IOException e) {
			// A truncated program surfaces as an IllegalArgumentException.
			throw new IllegalArgumentException(e.toString());
		}
		// The result is the top of the stack; a program that pushes nothing makes this pop throw
		// EmptyStackException.
		result.assign((Value) stack.pop());
	}
}
