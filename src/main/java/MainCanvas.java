/*
 * Runs one screen of a form-style phone app on a full-screen GameCanvas. The constructor reads the
 * screen's layout, soft-key labels, option list and items from a numbered resource, binds an
 * optional table and its current record, then refreshes the items. paint draws the background, the
 * items in the current 220-pixel page, any modal message popup, the soft keys and the option list,
 * nesting clip and translate states on a small stack. Keys are routed first to the popup, then to
 * item editing, then to the option list, then to item navigation. Numeric action codes run either
 * inline (negative codes) or as script steps that chain until a step yields 0 or -1. Background
 * tasks report back through notifyTaskResult, and queued actions run later on the display thread
 * via callSerially.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

class MainCanvas extends GameCanvas implements Runnable {
	/**
	 * Shared by every canvas; used to switch screens, exit and hand control to external calls.
	 */
	public static AppMidlet engine;
	/**
	 * Shared across screens and loaded once by loadGlobals; slot 0 receives a prompt's answer (1
	 * for left, 0 for right) and slot 1 a finished task's result.
	 */
	public static Value[] globals;

	// Applicazione (parte stabile durante l'esecuzione)
	int screenId, mode;
	/**
	 * Table bound to this screen, or null when the resource's table id is negative.
	 */
	Table store;
	Record startRecord;
	String emptyMessage;
	Throwable loadError;
	boolean recording;
	/**
	 * Null means the statistics must be rebuilt; refreshItems rebuilds them only when recording,
	 * and saves or script edits reset this to null.
	 */
	long[] recordStats;		// Contatore dei record + {min,max,tot} per ogni dato
	Item[] items;
	/**
	 * Pages are 220 pixels tall, so an item lies on page top / 220; pageId starts at -1 until
	 * navigation picks a page.
	 */
	int pageCount, pageId, scrollOffset;
	int[] backgroundStyle, bodyStyle, listStyle;
	/**
	 * Six ints per saved state, so 48 slots allow eight nested saves.
	 */
	int[] clipStack;
	int clipDepth;
	int selectedItem;
	boolean editMode;
	/**
	 * Dimming level for setDimmedColor: 1 while a popup or the option list is open, one more while
	 * an item is edited.
	 */
	byte dim;

	// Pagina (parte che cambia di solito da una pagina alla prossima)
	int firstItem;
	Font bodyFont;
	/**
	 * Y of the soft-key row, computed in the constructor from the body font height and body
	 * padding.
	 */
	int footerTop;
	String[] labels;
	String optionsText;
	/**
	 * When at least 0, the left soft key runs operations[highlighted] directly instead of opening
	 * the option list.
	 */
	int highlighted;
	/**
	 * Zero means the right soft key does nothing outside popups, lists and editing.
	 */
	int backCommand;

	// Lista di opzioni (popup)
	String backLabel;
	int listBoxTop, listBoxHeight, listRows;
	/**
	 * listCursor is -1 while the option list is closed; listTop is the first row shown.
	 */
	int listTop, listCursor;
	int[] operations;

	// Finestra popup modale
	String message;
	int iconId;
	String leftLabel;
	int leftOperation;
	String rightLabel;
	int rightOperation;
	boolean isPrompt;
	/**
	 * Line-break cache for message; null makes the next paint wrap the text again.
	 */
	IntList wrappedText;
	/**
	 * visibleLines is set by paint and used to clamp textScroll in handleKey.
	 */
	int textScroll, visibleLines;
	Image icon;
	/**
	 * Only callbacks from this exact worker are accepted by onTaskResult.
	 */
	Worker worker;
	/**
	 * Action run once the current task finishes.
	 */
	int pendingResult;
	/**
	 * Next script step to run when the -5 action resumes after an external call.
	 */
	int resumeCode;
	boolean pendingRetry;
	/**
	 * Next script step that action -6 continues with after a prompt or a task.
	 */
	int resumeAction;
	String leftSoftLabel, rightSoftLabel;
	boolean started;
	IntList taskQueue;
	/**
	 * Scroll-arrow requests gathered during paint and drawn last: [0] and [1] colors, [2..5]
	 * horizontal flags and position, [6..9] vertical flags and position.
	 */
	int[] overlayState;

	static final int FRAME_PAD = 6;
	static final int BORDER_WIDTH = 2;
	static final int TITLE_ROWS = 12;
	static final int ITEM_HEIGHT = 11;
	static final int BUTTON_SIZE = 16;
	static int[] popupStyle;
	/**
	 * firstRun makes later splash screens wait 3 seconds instead of 6.
	 */
	static boolean firstRun, demoExpired;
	/**
	 * Popup text font, taken from popupStyle[1] when the first canvas is built.
	 */
	static Font textFont;

	/**
	 * Key presses and auto-repeats both go through onKey.
	 */
	protected void keyPressed(int keyCode) {
		onKey(keyCode, false);
	}

	protected void keyRepeated(int keyCode) {
		onKey(keyCode, true);
	}

	protected void handleKey(int keyCode, boolean isRepeated, boolean isDeviceSpecific) {
		// Keys are ignored until the splash has finished.
		if (!started) return;
		if (keyCode == -6) {	// Soft-key sinistro
			if (message != null)
				runSoftKey(true);
			else if (editMode)
				editMode = items[selectedItem].edit(false, true);
			else if (highlighted >= 0)
				executeAction(operations[highlighted]);
			else if (listCursor >= 0) {
				executeAction(operations[listCursor]);
				listCursor = -1;
				repaint();
			} else if (operations != null) {
				// The option list opens only when the options label is non-empty.
				if (optionsText.length() > 0) {
					listCursor = 0;
					listTop = 0;
				}
			}
			repaint();
		} else if (keyCode == -7) {	// Soft-key destro
			if (message != null) {
				runSoftKey(false);
				if (worker != null) {
					// Pressing the right key while a task runs cancels it: code 3 finishes without
					// a message or retry and runs the pending action.
					notifyTaskResult(worker, 3, null, false);
				}
			} else if (editMode) {
				items[selectedItem].edit(false, false);
				editMode = false;
			} else if (listCursor >= 0) {
				listCursor = -1;
			} else if (backCommand != 0) {
				executeAction(backCommand);
			}
			repaint();
		} else {
			// Trasforma il tasto in azione e prova a gestirlo
			int action;
			// A device-specific code is already a game action, so keyCode is cleared and items get
			// 0 as the raw key.
			if (isDeviceSpecific) {
				action = keyCode;
				keyCode = 0;
			} else
				action = getGameAction(keyCode);
			if (message != null) {
				if (action == UP || action == DOWN) {
					if (action == UP)
						textScroll--;
					else
						textScroll++;
					// Clamp by the maximum first and the minimum second, so text shorter than the
					// window stays at 0; with 10 lines and 4 visible, textScroll ranges 0..6.
					textScroll = Math.min(wrappedText.size - visibleLines, textScroll);
					textScroll = Math.max(0, textScroll);
					repaint();
				} else if (action == FIRE)
					runSoftKey(true);
			} else if (editMode) {
				editMode = items[selectedItem].handleKey(keyCode, action);
				repaint();
			} else if (listCursor >= 0) {
				if (action == UP && listCursor > 0) {
					listCursor--;
					// Keep the cursor inside the window of listRows rows.
					if (listCursor < listTop)
						listTop = listCursor;
				} else if (action == DOWN && listCursor < labels.length - 1) {
					listCursor++;
					// With listRows 5 and listTop 0, moving to row 5 sets listTop to 1.
					if (listCursor >= listTop + listRows)
						listTop = listCursor - listRows + 1;
				} else if (action == FIRE) {
					executeAction(operations[listCursor]);
					listCursor = -1;
					repaint();
				}
				repaint();
			} else {
				if (action == UP || action == DOWN) {
					boolean isDown = false;
					if (action == DOWN)
						isDown = true;
					moveSelection(isDown);
				} else if (action == FIRE && selectedItem >= 0) {
					Item item = items[selectedItem];
					// Editing starts only if the item's top lies on the page being shown.
					if (item.top / 220 == pageId) {	// Se casella visibile
						editMode = item.edit(true, false);
						repaint();
					}
				}
			}
		}
	}

	protected void onKey(int keyCode, boolean isRepeated) {
		handleKey(keyCode, isRepeated, false);
	}

	// Se non riesce a selezionare l'item voluto, cambia pagina
	protected void moveSelection(boolean isDown) {
		int direction;
		if (isDown)
			direction = 1;
		else
			direction = -1;
		int targetId = selectedItem;

		// Cerca l'item voluto
		do {
			if (targetId < 0)
				targetId = firstItem;
			else
				targetId = isDown ? items[targetId].next : items[targetId].previous;
		} while (targetId >= 0 && (!items[targetId].visible || !items[targetId].enabled));
		int currentItemTop;

		if (targetId >= 0) {		// L'item voluto esiste
			Item item = items[targetId];
			int edgePage;		// Pagina a cui si trova il bordo voluto dell'item

			if (isDown) {
				edgePage = item.top / 220;
				if (edgePage < pageId)
					edgePage = pageId;	// Non si può scendere e pagine in alto
			} else {
				edgePage = (item.top + item.height) / 220;
				if (edgePage > pageId)
					edgePage = pageId;	// Non si può salire e pagine in basso
			}
			if (edgePage == pageId || edgePage == pageId + direction) {
				// Seleziona item se sta nella pagina nuova/centrale
				pageId = edgePage;
				selectedItem = targetId;
			} else
				pageId = pageId + direction;	// Altrimenti sposta solo la pagina

		// Se non c'è l'item voluto, sposta la pagina
		} else {
			// Without a target, step one page, staying within 0..pageCount-1.
			currentItemTop = pageId + direction;
			if (currentItemTop >= 0 && currentItemTop < pageCount)
				pageId = currentItemTop;
		}
		repaint();
	}

	/**
	 * Draws the splash: a white screen with a double rounded frame, an optional logo from image id
	 * -11, and text spaced by quarters of the height the logo leaves. It also starts the thread
	 * whose run() ends the splash.
	 */
	void drawSplash(Graphics canvas) {
		int width = getWidth();
		int height = getHeight();
		canvas.setColor(0xFFFFFF);
		canvas.fillRect(0, 0, width, height);
		canvas.setColor(0);
		canvas.drawRoundRect(2, 2, width - 5, height - 5, 16, 16);
		canvas.drawRoundRect(4, 4, width - 9, height - 9, 14, 14);
		Font font = getFontForStyle(0);
		canvas.setFont(font);
		int lineHeight = font.getHeight();
		if (!demoExpired) {
			int space = height - 10;
			Image logo = Item.loadImage(-11);
			if (logo != null) {
				canvas.drawImage(logo, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
				space -= logo.getHeight();
			}
			canvas.drawString("Built with", width / 2, 6 + space / 4 - lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
			Font smallFont = getFontForStyle(8);
			int blockHeight = smallFont.getHeight() + lineHeight;
			int textY = height - 6 - space / 4 - blockHeight / 2;
			canvas.drawString("apps for phones", width / 2, textY, Graphics.TOP | Graphics.HCENTER);
			canvas.setFont(smallFont);
			canvas.drawString("Evaluation version", width / 2, textY + lineHeight, Graphics.TOP | Graphics.HCENTER);
			new Thread(this).start();
		} else {
			canvas.drawString("Demo expired!", width / 2, (height - lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * On the first call (not yet started) waits out the splash, checks the evaluation period
	 * against the clock, then marks the canvas started and queues itself with callSerially. Later
	 * calls run on the display thread and execute at most one queued action. Interrupts during the
	 * waits are ignored.
	 */
	public void run() {
		if (!started) {
			try {
				Thread.currentThread().sleep(firstRun ? 3000 : 6000);
				// Versione di valutazione: scade 31 giorni dopo una data fissa
				if (System.currentTimeMillis() / 1000 - 1259675783L > 2678400) {
					demoExpired = true;
					repaint();
					Thread.currentThread().sleep(10000);
					engine.exit(true);
					return;
				}
			} catch (Throwable e) {
			}
			firstRun = true;
			started = true;
			repaint();
			Display.getDisplay(engine).callSerially(this);
		} else {
			int op = 0;
			synchronized (taskQueue) {
				if (taskQueue.size > 0) {
					op = taskQueue.values[0];
					taskQueue.removeAt(0);
				}
			}
			if (op != 0)
				executeAction(op);
		}
	}

	/**
	 * Paints the screen at a fixed 176x220 layout. Items are drawn through the page window, the
	 * edited item last, then the popup, the soft keys and the option list, each inside saved clip
	 * states; scroll arrows are drawn last over everything.
	 */
	public void paint(Graphics canvas) {
		if (!started) {
			drawSplash(canvas);
			return;
		}
		overlayState = null;
		Item editedItem = null;
		int w = 176;
		int h = 220;
		getPaddingSum(backgroundStyle);

		clipDepth = 0;
		canvas.setClip(0, 0, w, getHeight());
		dim = 0;
		// Everything drawn while a popup or the list is open is dimmed; editing adds one level.
		if (message != null || listCursor != -1)
			dim = 1;
		if (editMode) ++dim;

		// Disegna bordo raggiungibile da tutti
		saveClip(canvas);
		saveClip(canvas);
		drawFramedBox(canvas, backgroundStyle, 0, 0, -scrollOffset, w, h + scrollOffset);
		popClip(canvas);
		// Top of the visible window in content coordinates, e.g. page 2 with no scroll gives 440.
		int winTop = pageId * h + scrollOffset;
		for (int i = 0; i < items.length; i++) {
			Item item = items[i];
			// Draw only items overlapping the window: top at or above its bottom and bottom below
			// its top.
			if (item.visible && item.top <= winTop + h && item.top + item.height > winTop) {
				int state = i == selectedItem ? 1 : 0;

				// Se casella continua ad essere editata, aspetta fino alla fine
				if (i == selectedItem && editMode)
					editedItem = item;
				else
					drawItem(canvas, item, winTop, state);
			}
		}
		// The edited item is drawn after the others with one dim level less, so it stands out from
		// the dimmed page.
		if (editedItem != null) {
			--dim;
			drawItem(canvas, editedItem, winTop, 2);
		}
		dim = 0;

		if (message != null) {
			int iconWidth, iconHeight;
			iconWidth = iconHeight = 0;
			if (icon != null) {
				iconWidth = icon.getWidth() + 2;
				iconHeight = icon.getHeight();
			}
			int frameWidth = getPaddingSum(popupStyle) * 2;
			boolean wrappedNow = false;
			// Wrap width is the screen minus both frame paddings, the icon and a 10-pixel margin.
			int availableWidth = w - frameWidth - iconWidth - 10;

			if (wrappedText == null) {
				wrappedText = Item.wrapText(message,
						textFont, availableWidth);
				wrappedNow = true;
			}
			int lineHeight = textFont.getHeight();
			int textHeight = Math.max(wrappedText.size * lineHeight,
					iconHeight);
			int availableHeight = Math.min(footerTop, frameWidth + textHeight
					+ 6);

			// At least one line is shown, and the box height is snapped to whole lines.
			visibleLines = Math.max(1, (availableHeight - frameWidth - 6) / lineHeight);
			availableHeight = visibleLines * lineHeight + frameWidth + 6;
			// Overflowing text loses 17 pixels for the arrows; the text is re-wrapped only if it
			// was wrapped in this paint, since a cached wrap already used the narrow width.
			if (visibleLines < wrappedText.size) {
				availableWidth -= 17;
				if (wrappedNow)
					wrappedText = Item.wrapText(message, textFont, availableWidth);
			}

			saveClip(canvas);
			// Centered in the area above the soft keys, with a dark rectangle offset by 2 pixels
			// as a shadow.
			int top = (footerTop - availableHeight) / 2;
			canvas.setColor(0x404040);
			canvas.fillRect(4, top + 2, w - 6, availableHeight - 2);
			drawFramedBox(canvas, popupStyle, 0, 2, top, w - 6, availableHeight - 2);
			int textX = 2;
			if (icon != null) {
				canvas.drawImage(icon, 2, 2, Graphics.TOP | Graphics.LEFT);
				textX += iconWidth;
			}
			int lines = wrappedText.size;

			Item.drawWrappedText(canvas, textX, 2, message, availableWidth, wrappedText, textScroll, lines, -1, Graphics.LEFT);
			boolean moreAbove = textScroll > 0;
			boolean moreBelow = textScroll + visibleLines < wrappedText.size;
			if (moreAbove || moreBelow)
				drawScrollArrows(canvas, false, moreAbove, moreBelow, popupStyle[8], popupStyle[9]);

			popClip(canvas);
		}

		// Disegna soft-key/opzioni
		leftSoftLabel = rightSoftLabel = null;
		if (labels != null || editMode || message != null) {
			if (message != null) {
				leftSoftLabel = leftLabel;
				rightSoftLabel = rightLabel;
			} else if (editMode) {
				if (items[selectedItem].viewOnly) {
					leftSoftLabel = null;
					rightSoftLabel = "Indietro";
				} else {
					// An empty left label draws nothing; the right key cancels the edit.
					leftSoftLabel = "";
					rightSoftLabel = "Annulla";
				}
			} else if (listCursor >= 0) {
				leftSoftLabel = "Seleziona";
				rightSoftLabel = "Annulla";
			} else {
				leftSoftLabel = highlighted >= 0 ? labels[highlighted] : optionsText;
				rightSoftLabel = backLabel;
			}
			drawSoftKey(canvas, true, leftSoftLabel, w);
			drawSoftKey(canvas, false, rightSoftLabel, w);

			// Disegna lista di opzioni
			if (listCursor >= 0) {
				saveClip(canvas);
				int listWidth = drawFramedBox(canvas, listStyle, 0, 0, listBoxTop, w, listBoxHeight);
				int itemHeight = canvas.getFont().getHeight();
				int itemY = 0;
				int fillColor = listStyle[9];
				int textColor = listStyle[8];

				for (int k = 0; k < listRows; k++) {
					int itemIndex = k + listTop;

					if (itemIndex == listCursor) {
						canvas.setColor(listStyle[11]);
						canvas.fillRect(0, itemY, listWidth, itemHeight);
						canvas.setColor(listStyle[10]);
					} else
						canvas.setColor(textColor);
					drawUnderlinedText(canvas, 0, itemY, labels[itemIndex], listWidth, -1, Graphics.LEFT);
					itemY += itemHeight;
				}
				boolean moreAbove = listTop > 0;
				boolean moreBelow = listTop + listRows < labels.length;
				drawScrollArrows(canvas, false, moreAbove, moreBelow, textColor, fillColor);
				popClip(canvas);
			}
		}
		// Clip and translation are back to the full screen before the arrows are drawn.
		popClip(canvas);
		drawScrollIndicators(canvas);
	}

	/**
	 * The button box starts paddingSum pixels past the screen edge, so the frame on that outer
	 * side falls off screen. The left label sits at 1 (or 0 when it does not fit) and the right
	 * label is right-aligned inside the inner width that drawFramedBox returns.
	 */
	protected void drawSoftKey(Graphics canvas, boolean isLeftKey, String softLabel, int pageWidth) {
		if (softLabel == null || softLabel.length() == 0)
			return;
		saveClip(canvas);

		int buttonWidth = pageWidth / 2 - 8;
		int paddingSum = getPaddingSum(bodyStyle);
		int x = isLeftKey ? -paddingSum
				: pageWidth - buttonWidth - paddingSum;
		int bodyWidth = buttonWidth + paddingSum * 2;
		int bodyHeight = bodyFont.getHeight() + paddingSum * 2;
		int rightEdge = drawFramedBox(canvas, bodyStyle, 0, x, footerTop, bodyWidth, bodyHeight);
		int labelWidth = canvas.getFont().stringWidth(softLabel);
		int keyX = isLeftKey ? (rightEdge - labelWidth - 1 > 0 ? 1 : 0)
				: Math.max(0, rightEdge - labelWidth - 1);

		drawUnderlinedText(canvas, keyX, 0, softLabel, buttonWidth, -1, Graphics.LEFT);
		popClip(canvas);
	}

	/**
	 * Splits a style code using the MIDP font constants: bits 96 choose the face, bits 7 the style
	 * and bits 24 the size; a negative code gives the default font. For example, 8 gives a small
	 * plain system font.
	 */
	public static Font getFontForStyle(int code) {
		return code < 0 ? Font.getDefaultFont() : Font.getFont(code & 96, code & 7, code & 24);
	}

	public static DataInputStream openResource(String name) throws ClassNotFoundException {
		// Resources are loaded through the MIDlet class; a missing resource is not detected here,
		// so the first read fails instead.
		InputStream is = Class.forName("javax.microedition.midlet.MIDlet").getResourceAsStream(name);
		DataInputStream dis = new DataInputStream(is);
		return dis;
	}

	/**
	 * Returns true for null or a successful close, false if close throws.
	 */
	public static boolean closeStream(InputStream is) {
		if (is == null)
			return true;
		try {
			is.close();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Sums the thicknesses of the three border layers in a style (indices 3, 5 and 7), i.e. how
	 * far the interior is inset on each side.
	 */
	static int getPaddingSum(int[] fill) {
		return fill[3] + fill[5] + fill[7];
	}

	/**
	 * Mixes a with weight alpha/256 and b with the rest. Red and blue are multiplied in one int
	 * because their 16-bit lanes cannot carry into each other. Example: white with black at 128
	 * gives 0x7F7F7F.
	 */
	static int blendColor(int a, int b, int alpha) {
		if (alpha >= 256) {
			return a;
		} else if (alpha <= 0) {
			return b;
		} else {
			int af = alpha;
			int bf = 256 - alpha;
			int blendRB = (af * (a & 0xFF00FF) + bf * (b & 0xFF00FF)) & 0xFF00FF00;
			int blendG = (af * (a & 0x00FF00) + bf * (b & 0x00FF00)) & 0x00FF0000;
			return (blendRB | blendG) >>> 8;
		}
	}

	/**
	 * Style layout: [0] is the stride between variants chosen by offset, [1] a font code, then
	 * three color/thickness border pairs, a text color and a fill color (-1 means skip). Each
	 * border pixel insets the rectangle by 1 on every side even when not drawn. Afterwards the
	 * clip is replaced by the interior and the origin moved to it, so callers wrap this in
	 * saveClip/popClip. It returns the inner width, e.g. 176 with borders 1,0,1 gives 172.
	 */
	int drawFramedBox(Graphics canvas, int[] style, int offset, int x, int y, int width, int height) {
		canvas.setFont(getFontForStyle(style[1]));
		int i = 2 + style[0] * offset;

		for (int k = 0; k < 3; k++) {
			int borderColor = style[i++];
			int thickness = style[i++];
			while (thickness > 0) {
				if (borderColor != -1) {
					setDimmedColor(canvas, borderColor);
					canvas.drawRect(x, y, width - 1, height - 1);
				}
				++x;
				++y;
				width -= 2;
				height -= 2;
				--thickness;
			}
		}
		int textColor = style[i++];
		int fillColor = style[i++];
		if (fillColor != -1) {
			setDimmedColor(canvas, fillColor);
			canvas.fillRect(x, y, width, height);
		}
		canvas.setClip(x, y, width, height);
		canvas.translate(x, y);
		setDimmedColor(canvas, textColor);

		return width;
	}

	/**
	 * The worker is stored before the "Starting " progress popup is posted, because onTaskResult
	 * ignores any other worker.
	 */
	void startTask(int taskCode, int taskId, Record record, boolean keepRetry, boolean deferRepaint) {
		pendingResult = taskId;
		worker = new Worker(taskCode, this, record, keepRetry);
		notifyTaskResult(worker, 0, "Starting ", deferRepaint);
		worker.start();
	}

	public int getStyle() {
		return 0;
	}

	/**
	 * Detaches and cancels the worker, so its late callbacks are rejected, clears the popup,
	 * re-finds a current record if none is left, and stores result in globals[1]. With a message
	 * it shows a popup whose empty, non-null left label dismisses it and runs the pending action.
	 * With retry it queues that action for the display thread. Otherwise it returns the action for
	 * the caller to run; the other paths return 0.
	 */
	int finishTask(int result, String message, boolean retry, boolean deferRepaint) {
		Worker task = worker;
		worker = null;
		if (task != null) {
			task.cancelled = true;
		}
		this.message = null;
		try {
			if (store != null && store.current == null) {
				store.setCurrent(store.find(true, false, startRecord));
			}
		} catch (Exception e) {
		}
		refreshItems(null);
		repaint();
		globals[1].number = result;
		if (message != null) {
			showMessage(message, 0, "", pendingResult, null, pendingResult, false, deferRepaint);
		} else if (retry && pendingResult != 0) {
			synchronized (taskQueue) {
				taskQueue.add(pendingResult);
				Display.getDisplay(engine).callSerially(this);
			}
		} else {
			return pendingResult;
		}
		return 0;
	}

	/**
	 * Codes: 0 shows progress text with a cancel key, 1 is success (result 1, queued), 2 is
	 * failure with a reason (result 0), and 3 is cancel (result 0, action returned directly).
	 */
	synchronized int onTaskResult(Worker task, int code, String reason, boolean deferRepaint) {
		if (task != worker || task == null) {
			return 0;
		}
		switch (code) {
		case 0:
			showMessage(reason, 0, null, 0, "Annulla", 0, false, deferRepaint);
			return 0;
		case 1:
			return finishTask(1, null, true, deferRepaint);
		case 2:
			return finishTask(0, reason, true, deferRepaint);
		case 3:
			return finishTask(0, null, false, deferRepaint);
		}
		return 0;
	}

	/**
	 * The returned action runs after the synchronized method has returned, so it does not hold the
	 * canvas lock.
	 */
	void notifyTaskResult(Worker task, int code, String reason, boolean deferRepaint) {
		int i = onTaskResult(task, code, reason, deferRepaint);
		if (i != 0)
			executeAction(i);
	}

	/**
	 * Clearing wrappedText and textScroll makes paint wrap and show the new text from its first
	 * line. With deferRepaint a shared flag is set instead of repainting now.
	 */
	void showMessage(String messageText, int iconId, String leftText, int leftOp,
			String rightText, int rightOp, boolean isPrompt, boolean deferRepaint) {
		message = messageText;
		leftLabel = leftText;
		leftOperation = leftOp;
		rightLabel = rightText;
		rightOperation = rightOp;
		this.iconId = iconId;
		wrappedText = null;
		icon = Item.loadImage(iconId);
		this.isPrompt = isPrompt;
		textScroll = 0;
		if (deferRepaint) {
			AppMidlet.repaintRequested = true;
		} else
			repaint();
	}

	/**
	 * Pushes record changes, rebuilds statistics when needed, then refreshes the items in two
	 * passes, plain items first and computed ones second, so computed values see fresh inputs;
	 * activeItem is skipped. Finally, a hidden or disabled selection moves down, else up, else
	 * becomes -1.
	 */
	void refreshItems(Item activeItem) {
		int k;
		if (store != null && store.current != null) {
			store.current.update();
		}
		if (recording && recordStats == null) {
			recordStats = new long[1 + store.columns.length * 3];
			boolean init = true;
			try {
				Record r = store.first(true, startRecord);
				while (r != null) {
					recordStats[0]++;
					int fptr = 1;
					for (int j = 0; j < r.values.length; j++) {
						// The first record seeds min and max; sums start from the zeroed array. An
						// exception mid-scan leaves partial totals.
						if (init) {
							recordStats[fptr] = r.values[j].number;
							recordStats[fptr + 1] = r.values[j].number;
						} else {
							recordStats[fptr] = Math.min(r.values[j].number, recordStats[fptr]);
							recordStats[fptr + 1] = Math.max(r.values[j].number, recordStats[fptr + 1]);
						}
						recordStats[fptr + 2] = recordStats[fptr + 2] + r.values[j].number;
						fptr += 3;
					}
					init = false;
					r = store.next(r, true, true, startRecord,
							false, false);
				}
			} catch (Throwable e) {
			}
		}
		for (k = 0; k < 2; k++) {
			for (int j = 0; j < items.length; j++) {
				Item item = items[j];
				int flag = 0;
				if (item.type != null && item.type.computed) {
					flag = 1;
				}
				if (item != activeItem && k == flag) {
					item.refresh();
				}
			}
		}
		if (items.length == 0) {
			return;
		}
		if (selectedItem < 0) {
			moveSelection(true);
		} else if (!items[selectedItem].visible || !items[selectedItem].enabled) {
			k = selectedItem;
			moveSelection(true);
			if (selectedItem == k) {
				moveSelection(false);
				if (selectedItem == k) {
					selectedItem = -1;
				}
			}
		}
		repaint();
	}

	/**
	 * Validates every field of a modified current record with its type; the first error is shown
	 * in a popup and false is returned. True means nothing needed saving or the save worked.
	 */
	boolean saveCurrentRecord() {
		if (store == null) {
			return true;
		}
		Record r = store.current;
		if (r != null && r.modified) {
			try {
				for (int j = 0; j < r.values.length; j++) {
					Value field = r.values[j];
					String error = field.type.validate(
							field, field.text, field.number);
					if (error != null) {
						throw new Exception(error);
					}
				}
				store.save(r);
				recordStats = null;
				return true;
			} catch (Throwable e) {
				showMessage(describeError("Error while saving current record", e), 0,
						"", 0, null, 0, false, false);
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns false with no table or when the move fails; the items are refreshed only on success.
	 */
	public boolean moveRecord(int code) {
		if (store == null) {
			return false;
		}
		if (store.move(code, startRecord)) {
			refreshItems(null);
			return true;
		}
		return false;
	}

	/**
	 * A null label means the key is inactive. The popup is cleared and the prompt answer stored
	 * before refreshing, so items and the action see the answer.
	 */
	protected void runSoftKey(boolean isLeftKey) {
		String label;
		int operation;
		if (isLeftKey) {
			label = leftLabel;
			operation = leftOperation;
		} else {
			label = rightLabel;
			operation = rightOperation;
		}
		if (label != null) {
			message = null;
			wrappedText = null;
			leftOperation = 0;
			rightOperation = 0;
			if (isPrompt) {
				int k = isLeftKey ? 1 : 0;
				globals[0].number = k;
			}
			refreshItems(null);
			executeAction(operation);
		}
	}

	/**
	 * Negative codes run inline: -1 starts editing, -2 ends it, -3 reloads the tables and reopens
	 * this screen, -4 exits, -5 resumes after an external call and -6 continues a prompt or task.
	 * Other codes are script steps: the upper bits name the resource and the low byte picks the
	 * step, e.g. 0x0305 reads resource "3", step 5. Steps chain until 0 or -1, and an error ends
	 * the chain with a popup.
	 */
	public void executeAction(int targetId) {
		Throwable error = null;

		try {
			switch (targetId) {
			case -1:
				if (!editMode) {
					editMode = items[selectedItem].beginEdit();
				}
				return;
			case -2:
				if (editMode) {
					items[selectedItem].edit(false, false);
					editMode = false;
				}
				return;
			case -3:
				if (loadTables(false)) {
					engine.showScreen(null, screenId, startRecord, mode, true);
				}
				return;
			case -4:
				engine.exit(true);
				return;
			case -5:
				AppMidlet.waiting = false;
				// replyLock is taken before requestLock is notified, so a reply sent under
				// replyLock cannot arrive before this thread waits.
				synchronized (AppMidlet.replyLock) {
					synchronized (AppMidlet.requestLock) {
						AppMidlet.requestLock.notifyAll();
					}
					try {
						AppMidlet.replyLock.wait();
					} catch (Throwable th) {
					}
				}
				// Still waiting means control stays outside the canvas; otherwise the remembered
				// step continues.
				if (AppMidlet.waiting) {
					if (AppMidlet.repaintRequested)
						repaint();
					return;
				}
				engine.resumeCanvas();
				targetId = resumeCode;
				break;
			case -6:
				pendingRetry = false;
				targetId = resumeAction;
				break;
			}
		} catch (Throwable err) {
			error = err;
			targetId = -1;
		}
		// Esegue i passi dello script finché uno non termina la catena
		while (targetId != 0 && targetId != -1) {
			DataInputStream input = null;
			try {
				input = openResource(
						"" + (targetId >>> 8));
				targetId = runScript(input, targetId);
			} catch (Throwable thrown) {
				error = thrown;
				targetId = -1;
			}
			closeStream(input);
		}
		if (targetId == -1) {
			if (error != null) {
				showMessage(describeError("Unexpected error", error), 0,
						"", 0, null, 0, false, false);
			}
		}
	}

	/**
	 * Reads one step: the resource starts with a table of 4-byte offsets, each relative to the
	 * position after its own entry, e.g. step 2 reads bytes 8..11 then skips that value. The
	 * header gives the main op, a follow-up op for the current record, and the next step within
	 * the same resource (0 ends the chain). An optional record parameter and an optional condition
	 * follow; a false condition skips straight to the next step. Returning -1 stops the chain.
	 */
	int runScript(DataInputStream source, int initialStep) throws Exception {
		byte primaryOp, followUpOp;
		Record dynamicRecord;

		int operation;
		source.skip((initialStep & 255) << 2);
		source.skip(source.readInt());
		primaryOp = source.readByte();
		followUpOp = source.readByte();
		operation = source.readByte() & 255;
		if (operation != 0) {
			operation = initialStep & -256 | operation;
		}
		dynamicRecord = null;
		if (source.readBoolean()) {
			dynamicRecord = new Record(this, source);
		}
		if (source.readBoolean()
				&& !Record.evaluate(new Record(this, source), this, null)) {
			return operation;
		}
		if (store != null && store.current != null) {
			if (followUpOp == 1) {
				// A failed save stops the chain; the error popup is already shown.
				if (!saveCurrentRecord()) {
					return -1;
				}
			} else if (followUpOp == 2) {
				Record currentRecord = store.current;
				// Replaces the current record with the one found by seeking its key, or null when
				// it has no key.
				Record saveRecord = currentRecord.key == null ? null
						: store.seek(currentRecord, currentRecord.key, false, false, true, false, false, true);
				store.setCurrent(saveRecord);
			}
		}
		int targetId;
		switch (primaryOp) {
		case 1:
			engine.showScreen(this, source.readInt(), dynamicRecord, source.readByte(), true);
			return -1;
		case 2:
			// Goes back only when history has entries; otherwise the chain continues.
			if (!AppMidlet.history.isEmpty()) {
				engine.showScreen(this, 0, null, 0, false);
				return -1;
			}
			break;
		case 3:
			moveRecord(4);
			break;
		case 4:
			moveRecord(0);
			break;
		case 5:
			moveRecord(2);
			break;
		case 6:
			moveRecord(1);
			break;
		case 7:
			moveRecord(3);
			break;
		case 8: {
			String prompt = source.readUTF();
			int media = source.readInt();
			String label1 = source.readUTF();
			String label2 = source.readUTF();
			int flow = -6;
			// Without a right label the right key is inactive; the left key resumes the chain
			// through -6.
			if (label2.length() == 0) {
				label2 = null;
				flow = 0;
			}
			pendingRetry = true;
			resumeAction = operation;
			showMessage(prompt, media, label1, -6, label2, flow, true, false);
			return -1;
		}
		case 9: {
			pendingRetry = true;
			resumeAction = operation;
			startTask(source.readInt(), -6, dynamicRecord, source.readBoolean(), false);
			return -1;
		}
		case 10:
			engine.exit(true);
			return -1;
		case 11:
		// 11 assigns a value to a column and 12 deletes, on either the table's current record or
		// every record matching dynamicRecord; target -1 means the globals row.
		case 12: {
			boolean isDelete = true;
			int column = 0;
			Value srcField = null;
			targetId = source.readInt();
			boolean currentOnly = source.readBoolean();
			if (primaryOp == 11) {
				isDelete = false;
				column = source.readInt();
				srcField = readRef(source);
			}
			IntList addList = new IntList();
			Table table = null;
			Record current = null;
			if (targetId != -1) {
				table = AppMidlet.tables[targetId];
				current = currentOnly ? table.current : table.firstMatch(
						dynamicRecord);
			}
			while (true) {
				if (current != null || targetId == -1) {
					if (isDelete) {
						table.delete(current);
					} else {
						Value[] row;
						Value field, src;
						if (targetId == -1)
							row = globals;
						else
							row = current.values;
						field = row[column];
						src = resolveRef(srcField, row);
						// References that resolve to null leave the field unchanged.
						if (src != null)
							field.assign(src);
						if (current != null)
							table.update(current, addList);
					}
					if (!currentOnly)
						current = table.nextMatch(current, dynamicRecord,
								addList);
					else
						break;
				} else {
					break;
				}
			}
			// After deleting, the table gets a new current record if its old one went away.
			if (isDelete && table.current == null) {
				table.setCurrent(table.find(true, false, dynamicRecord));
			}
			recordStats = null;
			refreshItems(null);
			break;
		}
		case 13:
			operation = 0;
			break;
		case 14:
			targetId = source.readInt();
			engine.startExternal(targetId);
			// While waiting, the next step is kept for the -5 action that resumes it.
			if (AppMidlet.waiting) {
				if (AppMidlet.repaintRequested)
					repaint();
				resumeCode = operation;
				return -1;
			}
			engine.resumeCanvas();
			break;
		}
		return operation;
	}

	/**
	 * Uses the exception's message, or its toString when the message is null or empty.
	 */
	public static String describeError(String reason, Throwable error) {
		String output = reason + "\n\nDetails: ";
		String details;
		details = error.getMessage();
		if (details == null || details.length() == 0) {
			details = error.toString();
		}
		return output + details;
	}

	/**
	 * Reads "/globals": a count, then one field type per value.
	 */
	public static void loadGlobals() throws Exception {
		Value[] vector;
		DataInputStream is = openResource("/globals");
		int numberOfGlobals = is.readInt();
		globals = vector = new Value[numberOfGlobals];
		for (int k = 0; k < numberOfGlobals; k++) {
			FieldType valueFlags = new FieldType(is);
			vector[k] = new Value(
					valueFlags);
		}
		MainCanvas.closeStream(is);
	}

	/**
	 * On the first load, globals are read first. If checkTables rejects the stored tables, the
	 * user is asked; the empty-labelled left key runs -3, which repeats this with initialLoad
	 * false, and "Esci" runs -4. Other errors offer only exit.
	 */
	boolean loadTables(boolean initialLoad) {
		try {
			if (initialLoad)
				loadGlobals();
			if (Table.checkTables(AppMidlet.schema,
					!initialLoad))
				return true;
			showMessage("Old tables found. Ok to delete the old tables?", 0, "",
					-3, "Esci", -4, false, false);
			return false;
		} catch (Throwable e) {
			showMessage(describeError("An error ocurred while loading the application", e), 0,
					"Esci", -4, null, 0, false, false);
			return false;
		}
	}

	/**
	 * Kind -6 has no payload, -1 carries a literal number and text, and any other kind carries an
	 * index.
	 */
	Value readRef(DataInputStream is) throws IOException {
		Value ref = new Value();
		ref.kind = is.readByte();
		if (ref.kind == -6) {
			return ref;
		}
		if (ref.kind != -1) {
			ref.index = is.readInt();
			return ref;
		}
		ref.number = Value.readNumber(is);
		ref.text = is.readUTF();
		return ref;
	}

	/**
	 * -5 reads the current record's field (null without a record), -4 evaluates into ref itself,
	 * -3 returns an item, -2 a global and -1 the literal; any other kind gives null.
	 */
	Value resolveRef(Value ref, Value[] row) {
		switch (ref.kind) {
		case -5:
			return store.current != null
					? store.current.values[ref.index] : null;
		case -4:
			AppMidlet.evaluate(ref.index, ref,
					items, row, null);
			return ref;
		case -3:
			return items[ref.index];
		case -2:
			return globals[ref.index];
		case -1:
			return ref;
		default:
			return null;
		}
	}

	/**
	 * Flag 1 intersects with the current clip, 2 replaces it, and anything else only saves; every
	 * call needs a matching popClip.
	 */
	void pushClip(Graphics g, int cx, int cy, int cw, int ch, int flags) {
		saveClip(g);
		if (flags == 1) {
			g.clipRect(cx, cy, cw, ch);
		} else if (flags == 2) {
			g.setClip(cx, cy, cw, ch);
		}
	}

	void saveClip(Graphics g) {
		clipStack[clipDepth++] = g.getClipX();
		clipStack[clipDepth++] = g.getClipY();
		clipStack[clipDepth++] = g.getClipWidth();
		clipStack[clipDepth++] = g.getClipHeight();
		clipStack[clipDepth++] = g.getTranslateX();
		clipStack[clipDepth++] = g.getTranslateY();
	}

	/**
	 * The translation is restored first because setClip coordinates are relative to the current
	 * translation, and translate is relative, hence the differences.
	 */
	void popClip(Graphics g) {
		clipDepth -= 6;
		g.translate(clipStack[clipDepth + 4] - g.getTranslateX(), clipStack[clipDepth + 5] - g.getTranslateY());
		g.setClip(clipStack[clipDepth + 0], clipStack[clipDepth + 1], clipStack[clipDepth + 2], clipStack[clipDepth + 3]);
	}

	/**
	 * Level 1 keeps 160/256 of the color and level 2 half, e.g. white at level 1 becomes 0x9F9F9F.
	 */
	void setDimmedColor(Graphics canvas, int color) {
		if (dim == 1) {
			color = blendColor(color, 0, 160);
		} else if (dim == 2) {
			color = blendColor(color, 0, 128);
		}
		canvas.setColor(color);
	}

	/**
	 * Clips to one line of maxWidth. A non-negative underlineOffset draws a two-pixel vertical bar
	 * after that many characters, measured from x.
	 */
	void drawUnderlinedText(Graphics canvas, int x, int y, String text, int maxWidth, int underlineOffset,
			int anchor) {
		Font font = canvas.getFont();
		int lineHeight = font.getHeight();
		pushClip(canvas, x, y, maxWidth, lineHeight, 1);

		int tx = x;
		if (anchor == Graphics.RIGHT) {
			tx += maxWidth;
		} else if (anchor == Graphics.HCENTER) {
			tx += maxWidth / 2;
		}
		canvas.drawString(text, tx, y, anchor | Graphics.TOP);
		if (underlineOffset >= 0) {
			int ux = x + (font.substringWidth(text, 0, underlineOffset) - 1);

			canvas.drawLine(ux, y, ux, y + lineHeight);
			ux = ux + 1;
			canvas.drawLine(ux, y, ux, y + lineHeight);
		}
		popClip(canvas);
	}

	/**
	 * Item coordinates are in content space, so shifting by the window top places them on screen.
	 * An exception from one item is swallowed so the rest of the frame still draws.
	 */
	private final void drawItem(Graphics g, Item item, int viewOffset, int state) {
		saveClip(g);
		g.translate(0, -viewOffset);
		try {
			item.paint(g, this, state);
		} catch (Throwable thrown) {
		}
		popClip(g);
	}

	/**
	 * Draws nothing now; it records colors, flags and an absolute position (from the current
	 * translation) for drawScrollIndicators. A later call overwrites the colors.
	 */
	void drawScrollArrows(Graphics g, boolean horizontal, boolean negativeMore,
			boolean positiveMore, int lowColor, int highColor) {
		if (overlayState == null)
			overlayState = new int[10];
		overlayState[0] = highColor;
		overlayState[1] = lowColor;
		int ox = g.getTranslateX();
		int oy = g.getTranslateY();
		int w = g.getClipWidth();
		int h = g.getClipHeight();
		int x, y;
		int idx;
		if (horizontal) {
			idx = 2;
			x = ox + w / 2 - 11 - 1;
			y = oy + h - 16 - 1;
		} else {
			idx = 6;
			x = ox + w - 16 - 1;
			y = oy + h / 2 - 16 - 1;
		}
		overlayState[idx++] = negativeMore ? 1 : 0;
		overlayState[idx++] = positiveMore ? 1 : 0;
		overlayState[idx++] = x;
		overlayState[idx++] = y;
	}

	/**
	 * Each box is split into two halves holding six-row triangles. A direction with more content
	 * uses the frame color and any other a half blend, and a box appears only when at least one of
	 * its flags is set.
	 */
	void drawScrollIndicators(Graphics g) {
		if (overlayState == null)
			return;
		int arrowColor = overlayState[0];
		int frameColor = overlayState[1];
		int disabledColor = blendColor(frameColor, arrowColor, 128);
		boolean orthogonal = (overlayState[2] + overlayState[3]) != 0;

		if (orthogonal) {
			int ox = overlayState[4];
			int oy = overlayState[5];

			g.translate(ox, oy);
			g.setColor(arrowColor);
			g.fillRect(0, 0, 24, 17);
			g.setColor(frameColor);
			g.drawRect(0, 0, 24, 17);
			g.drawLine(12, 0, 12, 17);
			int firstColor = overlayState[2] != 0
					? frameColor : disabledColor;
			int lastColor = overlayState[3] != 0
					? frameColor : disabledColor;
			for (int row = 0; row < 6; row++) {
				g.setColor(firstColor);
				g.drawLine(8 - row, row + 1 + 2, 9, row + 1 + 2);
				g.drawLine(8 - row, 14 - row, 9, 14 - row);
				g.setColor(lastColor);
				g.drawLine(15, row + 1 + 2, 16 + row, row + 1 + 2);
				g.drawLine(15, 14 - row, 16 + row, 14 - row);
			}
			g.translate(-ox, -oy);
		}
		if (overlayState[6] + overlayState[7] != 0) {
			int ox = overlayState[8];
			int oy = overlayState[9];
			g.translate(ox, oy);
			g.setColor(arrowColor);
			g.fillRect(0, 0, 17, 24);
			g.setColor(frameColor);
			g.drawRect(0, 0, 17, 24);
			g.drawLine(0, 12, 17, 12);
			int firstColor = overlayState[6] != 0
					? frameColor
					: disabledColor;
			int lastColor = overlayState[7] != 0
					? frameColor
					: disabledColor;
			for (int row = 0; row < 6; row++) {
				g.setColor(firstColor);
				g.drawLine(row + 1 + 2, 8 - row, row + 1 + 2, 9);
				g.drawLine(14 - row, 8 - row, 14 - row, 9);
				g.setColor(lastColor);
				g.drawLine(row + 1 + 2, 15, row + 1 + 2, 16 + row);
				g.drawLine(14 - row, 15, 14 - row, 16 + row);
			}
			g.translate(-ox, -oy);
		}
	}

	/**
	 * Going back pops the saved screen id, mode and start record from history and later restores
	 * item values from it; going forward pushes the previous canvas, keeping at most five entries.
	 * Resource fields are read in a fixed order. A table is then bound: mode 3 forward creates a
	 * record, otherwise a non-matching current record is re-found, and when none exists going
	 * forward, mode 1 sets emptyMessage and stops while mode 2 creates one. Errors are kept in
	 * loadError and the stream is always closed.
	 */
	public MainCanvas(int screenId, Record startRecord, int mode, boolean forward, MainCanvas previous) {
		super(false);
		setFullScreenMode(true);
		repaint();
		DataInputStream stream = null;
		try {
			listCursor = -1;
			selectedItem = -1;
			pageId = -1;
			taskQueue = new IntList();
			// Popup style is read once, with no stream, and shared by all canvases.
			if (popupStyle == null) {
				popupStyle = Item.readStyle(null,
						"");
				textFont = getFontForStyle(popupStyle[1]);
			}
			Record restored = null;
			if (!forward) {
				restored = (Record) AppMidlet.history.pop();
				screenId = restored.screenId;
				mode = restored.mode;
				startRecord = restored.startRecord;
			}
			this.screenId = screenId;
			this.mode = mode;
			this.startRecord = startRecord;
			Item.images.clear();
			stream = openResource("" + screenId);
			// Cronologia delle pagine limitata a 5 voci
			if (forward && previous != null) {
				if (AppMidlet.history.size() == 5) {
					AppMidlet.history.removeElementAt(0);
				}
				AppMidlet.history.addElement(new Record(previous));
			}
			pageCount = stream.readInt();
			firstItem = stream.readInt();
			backgroundStyle = Item.readStyle(stream,
					"");
			bodyStyle = Item.readStyle(stream,
					"");
			listStyle = Item.readStyle(stream,
					"");
			bodyFont = getFontForStyle(bodyStyle[1]);
			// E.g. a 15-pixel font with padding 2 puts the soft keys at y 203.
			footerTop = 220 - bodyFont.getHeight() - getPaddingSum(bodyStyle);
			int labelCount = stream.readInt();
			highlighted = stream.readInt();
			labels = new String[labelCount];
			operations = new int[labelCount];
			for (int k = 0; k < labelCount; k++) {
				labels[k] = stream.readUTF();
				operations[k] = stream.readInt();
			}
			optionsText = stream.readUTF();
			listBoxTop = stream.readShort();
			listBoxHeight = stream.readShort();
			listRows = stream.readShort();
			backLabel = stream.readUTF();
			backCommand = stream.readInt();
			clipStack = new int[48];
			// Tables are loaded by the first canvas; on failure an empty item array lets paint
			// show the popup.
			if (globals == null && !loadTables(true)) {
				items = new Item[0];
				return;
			}
			int tableId = stream.readInt();
			if (tableId >= 0) {
				store = AppMidlet.tables[tableId];
				if (mode == 3 && forward) {
					store.setCurrent(store.create(this.startRecord));
				} else {
					if (store.current == null || !store.current.matches(this.startRecord)) {
						store.current = null;
						store.setCurrent(store.find(true, false, this.startRecord));
					}
					if (store.current == null && forward) {
						switch (mode) {
						case 1:
							emptyMessage = "No records found";
							return;
						case 2:
							store.setCurrent(store.create(this.startRecord));
							break;
						default:
							break;
						}
					}
				}
			}
			recording = stream.readBoolean();
			int itemCount = stream.readInt();
			items = new Item[itemCount];
			for (int k = 0; k < itemCount; k++) {
				Item item = new Item(this, stream);
				if (restored != null) {
					item.assign(restored.values[k]);
				}
				items[k] = item;
			}
			refreshItems(null);
		} catch (Throwable e) {
			loadError = e;
		} finally {
			closeStream(stream);
		}
	}
}
