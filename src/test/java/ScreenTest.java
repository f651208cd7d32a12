/*
 * Tests screen 1 interaction: selection that skips disabled items and turns pages, the options
 * list and soft keys, inline editing with number filtering, rejected values that leave the row
 * unchanged, view-only items that open and scroll, and a long message that wraps, scrolls and then
 * reports an error for an action code with no handler.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ScreenTest extends TestMidlet {
	@Test
	public void selectionSkipsDisabledItemsAndTurnsPages() throws Exception {
		MainCanvas c = fresh(() -> stored("Pen", 3, 2));
		// Three downs go from Name to item 3, passing Quantity and Price.
		keys(-2, -2, -2);
		assertEquals(3, c.selectedItem);
		keys(-2);	// Records and Sum have nothing to do: the button on page 2
		assertEquals(6, c.selectedItem);
		assertEquals(1, c.pageId);
		keys(-1);
		assertEquals(3, c.selectedItem);
		assertEquals(0, c.pageId);
		serial(() -> {
			// With page 2 hidden and no current row, item 3 is the only item left enabled.
			c.items[6].visible = c.items[7].visible = false;
			c.store.setCurrent(null);
			c.refreshItems(null);
		});
		keys(-1);	// Name, Quantity and Price need a record
		assertEquals(3, c.selectedItem);
		keys(-2);	// nothing to select below: the page still scrolls
		assertEquals(3, c.selectedItem);
		assertEquals(1, c.pageId);
	}

	@Test
	public void optionsListAndSoftKeys() throws Exception {
		MainCanvas c = fresh(() -> stored("Pen", 3, 2));
		keys(-6);
		assertEquals(0, c.listCursor);
		// Seven downs put the cursor on entry 7 and scroll the list so that it starts at entry 2.
		keys(-2, -2, -2, -2, -2, -2, -2);
		assertEquals(7, c.listCursor);
		assertEquals(2, c.listTop);
		keys(-7);
		assertEquals(-1, c.listCursor);
		option("Edit");
		assertTrue(c.editMode);
		// -7 closes the list, -6 opens it again and the second -6 runs Save.
		keys(-7, -6, -6);	// Save runs from the left soft key
		assertEquals("Saved", c.message);
		keys(-6, -7);
		assertEquals(1, midlet.exits);	// Esci
	}

	@Test
	public void inlineEditingStoresInTheRecord() throws Exception {
		MainCanvas c = fresh(() -> stored("Pen", 3, 2));
		keys(-5);
		// "Pen" plus "sx", then LEFT deletes the x, leaving "Pens" to be committed by -6.
		typeText("sx");
		keys(-3, -6);
		assertFalse(c.editMode);
		assertEquals("Pens", c.store.current.values[0].text);
		assertTrue(c.store.current.modified);
		keys(-2, -5, -3);
		typeText("a-5");	// a number takes digits and '-'
		assertEquals("-5", c.items[1].editText.toString());
		// Two LEFTs clear "-5", then 5 is committed with FIRE, so the total becomes 5 × 2 = 10.
		keys(-3, -3);
		typeText("5");
		keys(-5);
		assertEquals(5, c.store.current.values[1].number);
		assertEquals("10", c.items[3].show());
		// Price is edited to "29" but -7 cancels, so both the item and the row keep 2.
		keys(-2, -5);
		typeText("9");
		keys(-7);
		assertEquals("2", c.items[2].show());
		assertEquals(2, c.store.current.values[2].number);
	}

	@Test
	public void invalidValuesAreNotStored() throws Exception {
		MainCanvas c = fresh(() -> stored("Pen", 3, 2));
		// Three LEFTs clear "Pen"; committing the empty text fails the required check, and
		// dismissing the message leaves editing on.
		keys(-5, -3, -3, -3, -6);
		assertEquals("A value is required", c.message);
		keys(-6);
		assertTrue(c.editMode);
		// This text has 21 characters, one over Name's limit of 20.
		typeText("A very long name here");
		keys(-6);
		assertEquals("The text is longer than 20 characters", c.message);
		keys(-6, -7, -2, -5);
		// Appending to Quantity's "3" gives 3999, above 999; three LEFTs then leave "3", and "-"
		// makes "3-", which does not parse.
		typeText("999");
		keys(-6);
		assertEquals("The number must be between 0 and 999", c.message);
		keys(-6, -3, -3, -3);
		typeText("-");
		keys(-6);
		assertEquals("Not a whole number: 3-", c.message);
		keys(-6, -7);
		// After the cancel nothing was stored, so the row is unchanged and not marked modified.
		assertEquals("Pen", c.store.current.values[0].text);
		assertEquals(3, c.store.current.values[1].number);
		assertFalse(c.store.current.modified);
	}

	@Test
	public void viewOnlyItemsOpenAndScroll() throws Exception {
		MainCanvas c = fresh(() -> stored("Pen", 3, 2));
		// FIRE on view-only item 3 opens it: no left label and Indietro on the right; the typed 7
		// is ignored and -7 closes it.
		keys(-2, -2, -2, -5);
		assertTrue(c.editMode);
		paint();
		assertNull(c.leftSoftLabel);
		assertEquals("Indietro", c.rightSoftLabel);
		typeText("7");
		keys(-7);
		assertFalse(c.editMode);
		assertEquals("6", c.items[3].show());
		keys(-2, -2, -5);
		paint();
		keys(-2, -2, -1);
		assertEquals(1, c.items[7].scroll);
		keys(-5);
		assertFalse(c.editMode);
	}

	@Test
	public void messagesWrapScrollAndReportErrors() throws Exception {
		MainCanvas c = fresh(() -> {});
		String text = "";
		// Eighty words make a message with more lines than fit on screen.
		for (int i = 0; i < 80; i++)
			text += "word" + i + " ";
		String message = text;
		serial(() -> c.showMessage(message, 1, "OK", 0, null, 0, false, false));
		paint();
		assertNotNull(c.icon);
		assertTrue(c.visibleLines < c.wrappedText.size);
		assertNotNull(c.overlayState);	// the scroll arrows
		// Down, down, up leaves the message scrolled by one line, and FIRE closes it.
		keys(-2, -2, -1);
		assertEquals(1, c.textScroll);
		keys(-5);
		assertNull(c.message);
		// The composite code 99 << 8 | 1 ends in the Unexpected error message.
		serial(() -> c.executeAction(99 << 8 | 1));
		assertTrue(c.message.startsWith("Unexpected error\n\nDetails: "));
	}
}
