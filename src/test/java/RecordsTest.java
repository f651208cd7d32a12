/*
 * Tests record handling on screens 1 and 2 through key codes and option labels: moving between
 * rows and stopping at both ends, new rows, saving with validation, discarding edits, deleting
 * after a prompt, a bulk update that touches each row once, a filtered browse on screen 2 and the
 * Exit option.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class RecordsTest extends TestMidlet {
	/**
	 * Text of the first column of the current row.
	 */
	static String name(MainCanvas c) {
		return c.store.current.values[0].text;
	}

	@Test
	public void movesStopAtEitherEnd() throws Exception {
		MainCanvas c = fresh(() -> {
			stored("A", 1, 1);
			stored("B", 2, 1);
			stored("C", 0, 1);
		});
		String seen = name(c);
		// Starting at A: Previous stays on A, Next goes to B, Last to C, Next stays on C, Previous
		// goes to B and First to A, giving "AABCCBA".
		for (String label : new String[] { "Previous", "Next", "Last", "Next", "Previous", "First" }) {
			option(label);
			seen += name(c);
		}
		assertEquals("AABCCBA", seen);
		assertEquals("A", c.items[0].show());
		option("New");
		// New makes an unsaved row, so its key is null and Name is blank.
		assertNull(c.store.current.key);
		assertEquals("", c.items[0].show());
	}

	@Test
	public void saveValidatesStoresAndCounts() throws Exception {
		MainCanvas c = fresh(() -> stored("A", 1, 1));
		option("New");
		keys(-5);
		typeText("Cup");
		// -6 commits each typed value, -2 moves down and -5 starts the next edit; -3 deletes the
		// character already in Price before 3 is typed.
		keys(-6, -2, -5);
		typeText("4");
		keys(-6, -2, -5, -3);
		typeText("3");
		keys(-6);
		option("Save");
		assertEquals("Saved", c.message);
		keys(-6);
		assertNotNull(c.store.current.key);
		assertEquals("Cup", c.store.seek(null, c.store.current.key, false, false, true, false, false, true).values[0].text);
		// Cup's total is 4 × 3 = 12, the count is now 2, and 13 is A's total of 1 plus 12.
		assertEquals("12", c.items[3].show());
		assertEquals("2", c.items[4].show());
		assertEquals("13", c.items[5].show());
		option("New");
		// Name stays empty, so Save fails with the required-value message, the row keeps a null
		// key and the count stays at 2.
		keys(-1, -5);
		typeText("5");
		keys(-6);
		option("Save");
		assertTrue(c.message.startsWith("Error while saving current record\n\nDetails: A value is required"));
		keys(-6);
		assertNull(c.store.current.key);
		assertEquals("2", c.items[4].show());
	}

	@Test
	public void discardBringsBackTheStoredCopy() throws Exception {
		MainCanvas c = fresh(() -> stored("A", 1, 1));
		keys(-2, -5);
		typeText("9");
		keys(-6);
		// Discard reloads the stored copy, so Quantity goes back from 19 to 1.
		option("Discard");
		keys(-6);
		assertEquals(1, c.store.current.values[1].number);
		assertEquals("1", c.items[1].show());
		option("New");
		keys(-5);
		typeText("X");
		keys(-6);
		option("Discard");
		keys(-6);
		assertNull(c.store.current);
		assertEquals(3, c.selectedItem);	// Name, Quantity and Price have no record
	}

	@Test
	public void deleteAsksFirst() throws Exception {
		MainCanvas c = fresh(() -> {
			stored("A", 1, 1);
			stored("B", 2, 1);
		});
		option("Delete");
		assertEquals("Delete this record?", c.message);
		assertNotNull(c.icon);
		// After No, A is still the first row; after Yes, B becomes both the first row and the
		// current one.
		keys(-7);	// No: the condition on global 0 is false
		assertEquals("A", c.store.first(true, null).values[0].text);
		option("Delete");
		keys(-6);
		assertEquals("B", c.store.first(true, null).values[0].text);
		assertEquals("B", name(c));
		assertEquals("1", c.items[4].show());	// Records
	}

	@Test
	public void raisePricesUpdatesEveryRecordOnce() throws Exception {
		MainCanvas c = fresh(() -> {
			stored("A", 2, 3);
			stored("B", 1, 5);
		});
		// Each price rises by one and the computed total follows: A becomes 2 × 4 = 8 and B
		// becomes 1 × 6 = 6. A row met twice would be raised twice.
		option("Raise prices");
		Record a = c.store.first(true, null);
		Record b = c.store.next(a, true, true, null, false, false);
		assertEquals(4, a.values[2].number);
		assertEquals(8, a.values[3].number);
		assertEquals(6, b.values[2].number);
		assertEquals(6, b.values[3].number);
		assertEquals("4", c.items[2].show());
	}

	@Test
	public void screenTwoBrowsesTheFilterAndGoesBack() throws Exception {
		MainCanvas c = fresh(() -> {
			stored("A", 1, 1);
			stored("B", 0, 1);
			stored("C", 2, 1);
			stored("D", 0, 1);
		});
		// Four downs reach the button on page 2, which opens screen 2 on the rows with quantity 0:
		// B, then D.
		keys(-2, -2, -2, -2, -5);
		MainCanvas two = midlet.canvas;
		assertEquals(2, two.screenId);
		assertEquals("B", name(two));
		paint();
		assertEquals("Next", two.leftSoftLabel);
		keys(-6, -6);	// Next, highlighted, runs from the left soft key
		assertEquals("D", name(two));
		// Going back empties the history and leaves screen 1 on D, the row screen 2 ended on.
		keys(-7);
		assertEquals(1, midlet.canvas.screenId);
		assertEquals(0, history.size());
		assertEquals("D", midlet.canvas.items[0].show());
		// With no row of quantity 0, screen 2 is rejected: the same canvas shows the message, A
		// stays current and nothing is added to the history.
		c = fresh(() -> stored("A", 1, 1));
		keys(-2, -2, -2, -2, -5);
		assertSame(c, midlet.canvas);
		assertEquals("No records found", c.message);
		assertEquals("A", name(c));
		assertEquals(0, history.size());
	}

	@Test
	public void newRecordsFromModeTwoAndThree() throws Exception {
		MainCanvas c = fresh(() -> {});
		assertNull(c.store.current.key);	// mode 2 on an empty table
		option("Add empty");
		MainCanvas two = midlet.canvas;
		assertEquals(2, two.screenId);
		keys(-5);
		typeText("Box");
		// Committing Box and going back saves the new row with quantity 0.
		keys(-6, -7);
		Record r = c.store.first(true, null);
		assertEquals("Box", r.values[0].text);
		assertEquals(0, r.values[1].number);
		assertEquals(1, midlet.canvas.screenId);
	}

	@Test
	public void exitEndsTheApp() throws Exception {
		fresh(() -> {});
		option("Exit");
		assertEquals(1, midlet.exits);
	}
}
