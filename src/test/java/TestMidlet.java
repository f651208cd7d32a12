import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Test harness: the emulator runs this MIDlet; every step goes through the event thread
public class TestMidlet extends AppMidlet {
	static TestMidlet midlet;
	static CountDownLatch ready = new CountDownLatch(1);
	int exits;

	protected void startApp() {
		midlet = this;
		ready.countDown();
	}

	// Counts the exits instead of ending the emulator that the other tests still use
	void exit(boolean unconditional) {
		exits++;
	}

	static void launch(String midletClass) {
		new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", midletClass })).start();
	}

	// Starts the emulator and the real AppMidlet.startApp, behind the evaluation check
	static TestMidlet boot(boolean start) throws Exception {
		if (midlet == null) {
			launch("TestMidlet");
			assertTrue(ready.await(30, TimeUnit.SECONDS));
		}
		if (start)
			serial(() -> midlet.super_startApp());
		return midlet;
	}

	void super_startApp() {
		super.startApp();
	}

	// A fresh start: empty tables but for the setup's records, no history, screen 1 in mode 2
	static MainCanvas fresh(Step setup) throws Exception {
		boot(MainCanvas.engine == null);
		serial(() -> {
			history.removeAllElements();
			Table.checkTables(schema, true);
			setup.run();
			midlet.showScreen(null, 1, null, 2, true);
		});
		return midlet.canvas;
	}

	// Paints the canvas on show as the phone would
	static Image paint() throws Exception {
		Image image = Image.createImage(176, 220);
		serial(() -> midlet.canvas.paint(image.getGraphics()));
		return image;
	}

	interface Step {
		void run() throws Exception;
	}

	// Runs the step in the event thread; the canvas on show then skips the splash
	static void serial(Step step) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		Exception[] error = new Exception[1];
		Display.getDisplay(midlet).callSerially(() -> {
			try {
				step.run();
				if (midlet.canvas != null)
					midlet.canvas.started = true;
			} catch (Exception e) {
				error[0] = e;
			}
			done.countDown();
		});
		assertTrue(done.await(30, TimeUnit.SECONDS));
		if (error[0] != null)
			throw error[0];
	}

	static void keys(int... codes) throws Exception {
		for (int code : codes)
			serial(() -> midlet.canvas.keyPressed(code));
	}

	static void typeText(String text) throws Exception {
		for (char c : text.toCharArray())
			keys(c);
	}

	// Runs the options-list label as the user picks it: left soft key, DOWN to it, FIRE
	static void option(String label) throws Exception {
		keys(-6);
		for (int i = 0; !midlet.canvas.labels[i].equals(label); i++)
			keys(-2);
		keys(-5);
	}

	static Record stored(String name, int quantity, int price) throws Exception {
		Table table = tables[0];
		Record r = table.create(null);
		r.values[0].text = name;
		r.values[1].number = quantity;
		r.values[2].number = price;
		table.save(r);
		return r;
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}
}
