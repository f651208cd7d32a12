/*
 * Launches the real AppMidlet headless and checks that it stays on the splash, not started, until
 * the demo expires, and then exits once the emulator drops its context.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertFalse;

public class StartTest {
	@Test
	public void splashThenDemoExpiredThenExit() throws Exception {
		TestMidlet.launch("AppMidlet");
		TestMidlet.waitFor(() -> MainCanvas.engine != null && MainCanvas.engine.canvas != null);
		MainCanvas canvas = MainCanvas.engine.canvas;
		assertFalse(canvas.started);
		assertFalse(MainCanvas.demoExpired);
		TestMidlet.waitFor(() -> MainCanvas.demoExpired);
		assertFalse(canvas.started);
		TestMidlet.waitFor(() -> MIDletBridge.getMIDletContext(MainCanvas.engine) == null);
	}
}
