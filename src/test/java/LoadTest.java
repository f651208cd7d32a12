/*
 * Tests how screen 1 loads under TestMidlet: the first six items show a stored row with its
 * computed values, the soft key labels are set, and the selected item has its fill colour. A
 * changed saved schema triggers a prompt: declining exits the application, and accepting deletes
 * the old stores and loads the full screen.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoadTest extends TestMidlet {
	@Test
	public void screenOneShowsTheStoredRecord() throws Exception {
		MainCanvas c = fresh(() -> stored("Pen", 3, 2));
		String[] shown = new String[6];
		for (int i = 0; i < 6; i++)
			shown[i] = c.items[i].show();
		assertArrayEquals(new String[] { "Pen", "3", "2", "6", "1", "6" }, shown);
		Image image = paint();
		assertEquals("Options", c.leftSoftLabel);
		assertEquals("Esci", c.rightSoftLabel);
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 170, c.items[0].top + 4, 1, 1);
		// The pixel is read at x 170, inside the 176-pixel frame of the first item.
		assertEquals(0xDDE8FF, pixel[0] & 0xFFFFFF);	// the selected item's fill
	}

	@Test
	public void oldTablesArePromptedThenDeleted() throws Exception {
		// load repeats the start-up call after clearing MainCanvas.globals.
		Step load = () -> {
			MainCanvas.globals = null;
			midlet.showScreen(null, 1, null, 2, true);
		};
		fresh(() -> {});
		serial(() -> {
			RecordStore old = RecordStore.openRecordStore("schema", true);
			// Overwriting the saved schema with a single byte makes checkTables see a mismatch.
			old.setRecord(1, new byte[] { 1 }, 0, 1);
			old.closeRecordStore();
			load.run();
		});
		MainCanvas c = midlet.canvas;
		assertEquals("Old tables found. Ok to delete the old tables?", c.message);
		assertEquals(0, c.items.length);
		// -7 declines, which counts one exit; the second load prompts again, and -6 accepts.
		keys(-7);
		assertEquals(1, midlet.exits);
		serial(load);
		assertTrue(midlet.canvas.message.startsWith("Old tables"));
		keys(-6);
		assertNotSame(c, midlet.canvas);
		assertNull(midlet.canvas.message);
		assertEquals(8, midlet.canvas.items.length);
		assertArrayEquals(schema, RecordStore.openRecordStore("schema", false).getRecord(1));
	}
}
