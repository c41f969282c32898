/**
 * Shows a scrolling text page built from a text resource chosen by textId. onEnter reads the
 * bytes, splits them into '\0'-ended lines and fills a list: a page of empty rows, then one row
 * per 'T' or 'R' line, then half a page of empty rows. It then starts the auto-scroll, sound 37
 * and playClock. onTick applies held Up/Down keys and renders, and it calls complete once the
 * scroll has ended and 3000 ms more have passed. Keys and a tap leave earlier, once playClock has
 * run 2000 ms; onExit drops the list and the buffer.
 */
class TextInputScreen extends BaseComponent {
	private ItemList menu;
	private String title;
	private TextBuffer textBuffer;
	private KeyRepeater input = new KeyRepeater();
	private int textId;
	TextInputScreen() { super(4, AGR.getInstance().screenManager); menu = null; title = null; textBuffer = null; }
	final void onEnter(int textId) {
		super.onEnter(textId);
		Sprite.draw(AGR.getInstance().canvas.getGraphics(), 121, AGR.getInstance().screenBounds);
		this.textId = textId;
		AGR.getInstance().lastMenuChoice = this.textId;
		AGR.getInstance().setScene(208);
		boolean inLine = false;
		TextBuffer textBuffer = new TextBuffer();
		ByteBuffer bytebuf = ByteBuffer.fromResource(Skin.getImagePath(this.textId));
		// One char per byte; the 0xff mask keeps bytes 128-255 from turning into negative values.
		textBuffer.chars = new char[bytebuf.data.length];
		for(int i = 0; i < bytebuf.data.length; i++)
			textBuffer.chars[i] = (char)(bytebuf.data[i] & 0xff);

		// Every CR and LF becomes '\0', and each run of text ended by line ends counts once, so "T
		// A\r\nT B" gives chars T,' ',A,0,0,T,' ',B and length 2.
		for(int i = 0; i < textBuffer.chars.length; i++) {
			if((textBuffer.chars[i] == '\r') | (textBuffer.chars[i] == '\n')) {
				textBuffer.chars[i] = '\0';
				if(inLine) {
					textBuffer.length++;
					inLine = false;
				}
			} else {
				inLine = true;
			}
		}

		// A last line with no line end after it still counts.
		if(inLine)
			textBuffer.length++;
		this.textBuffer = textBuffer;
		// Texts 152, 153 and 154 are checked by id; 153, 154 and any other id get string 1 as
		// title, 152 gets string 2.
		if(this.textId == 153 || this.textId == 154) {
			title = AGR.getInstance().stringTable.strings[1];
		} else
		if(this.textId == 152) {
			title = AGR.getInstance().stringTable.strings[2];
		} else {
			title = AGR.getInstance().stringTable.strings[1];
		}
		menu = AGR.getInstance().styles.buildList(AGR.getInstance().screenBounds, AGR.getInstance().renderer, 2, title, 7, 0, 7, 7, 7, 0x88000, true);
		menu.setVerticalPadding(8, 8, 4, 4, 8, 8, 4);
		menu.layout();
		int pageRows = menu.context.getPageCount();
		// Room for the leading padding, every line and the trailing padding: with pageRows 6 and
		// 10 lines that is 6 + 10 + 3 = 19 rows.
		menu.setCapacity(pageRows + textBuffer.length + pageRows / 2, 1, 0);
		// A page of empty rows first, so the text starts below the visible page.
		for(int pad = 0; pad < pageRows; pad++) {
			menu.addRow(0, null);
			menu.addObjectItem(256, "");
		}

		while(textBuffer.offset < textBuffer.chars.length) {
			int start = textBuffer.offset;
			// The first loop moves past the line's text and the second past its '\0' run, so
			// offset lands on the next line's first char.
			for(; textBuffer.offset < textBuffer.chars.length && textBuffer.chars[textBuffer.offset] != '\0'; textBuffer.offset++);
			for(; textBuffer.offset < textBuffer.chars.length && textBuffer.chars[textBuffer.offset] == '\0'; textBuffer.offset++);
			// The first char picks the kind of line, and the text shown starts at start + 2, after
			// the letter and one more char. Lines that begin with any other char add no row.
			switch(textBuffer.chars[start]) {
			case 'T':
				menu.addRow(0, null);
				// A 'T' directly followed by its line end gives an item with no text.
				if(textBuffer.chars[start + 1] == 0)
					menu.addObjectItem(256, null);
				else
					menu.addObjectItemAt(256, textBuffer.chars, start + 2, Util.stringLength(textBuffer.chars, start + 2));
				break;

			case 'R':
				// replace the placeholders with the total score and the entry count
				String scoreMark = "PPPPPPP";
				String countMark = "XX";
				String line = new String(textBuffer.chars, start, Util.stringLength(textBuffer.chars, start));
				int at;
				// The score is written where the placeholder began, followed by the rest of the
				// line.
				if((at = line.indexOf(scoreMark)) >= 0) {
					Util.copyString(textBuffer.chars, start + at, (new StringBuffer()).append(String.valueOf(AGR.getInstance().progress.totalScore)).append(line.substring(at + scoreMark.length())).toString());
					// The line is read again because the score's digits need not be as long as the
					// placeholder, and the count search must see the shifted text.
					line = new String(textBuffer.chars, start, Util.stringLength(textBuffer.chars, start));
				}
				if((at = line.indexOf(countMark)) >= 0) {
					Util.copyString(textBuffer.chars, start + at, (new StringBuffer()).append(String.valueOf(AGR.getInstance().levels.entryCount)).append(line.substring(at + countMark.length())).toString());
				}
				menu.addRow(0, null);
				menu.addObjectItemAt(256, textBuffer.chars, start + 2, Util.stringLength(textBuffer.chars, start + 2));
				break;
			}
		}

		// Half a page of empty rows after the text.
		for(int pad = pageRows / 2; pad > 0; pad--) {
			menu.addRow(0, null);
			menu.addObjectItem(256, "");
		}

		menu.layout();
		menu.context.setAutoScroll(0, 0, 19);
		input.reset();
		AGR.getInstance().softKeyPanel.showRightKey();
		AGR.getInstance().audioPlayer.play(37);
		redraw();
		// The clock restarts here, so the 2000 ms checks count from entry.
		AGR.getInstance().playClock.reset();
		AGR.getInstance().playClock.start();
		menu.startTimer();
		onTick();
	}

	final void onExit(int next) {
		AGR.getInstance().audioPlayer.release(false);
		manager.cancelTimeout();
		if(AGR.getInstance().exiting)
			AGR.getInstance().clearScene();
		if(AGR.getInstance().styles != null)
			AGR.getInstance().styles.clearCaches(true);
		menu = null;
		if(textBuffer != null) {
			textBuffer.chars = null;
			textBuffer.offset = 0;
			textBuffer.length = 0;
			textBuffer = null;
		}
		super.onExit(next);
	}

	private void redraw() {
		AGR.getInstance().renderer.paintAll(AGR.getInstance().canvas.getGraphics(), null);
		menu.paint(AGR.getInstance().canvas.getGraphics(), true, null);
		AGR.getInstance().repaint();
	}

	final void handleEvent(int event, int cmd, int extra) {
		switch(event) {
		case 1:
			switch(cmd) {
			case 5:
			case 6:
			case 11:
			case 53:
				// Confirm commands are ignored until playClock has run 2000 ms.
				if(AGR.getInstance().playClock.hasAtLeast(0, 2000))
					complete();
				break;
			}
			break;

		case 2:
		case 3:
			switch(cmd) {
			case 1:
			case 2:
			case 50:
			case 56:
				// Press and release of Up/Down go to the key repeater, which onTick polls.
				input.onEvent(event, cmd);
				break;
			}
			break;

		// Pause: the timeout, playClock and the list's timer stop.
		case 4:
			manager.cancelTimeout();
			if(AGR.getInstance().playClock != null)
				AGR.getInstance().playClock.pause(false);
			if(menu != null) {
				menu.pauseTimer();
			}
			break;
		case 5:
			AGR.getInstance().audioPlayer.play(37);
			redraw();
			menu.resumeTimer();
			AGR.getInstance().playClock.resume(true);
			input.reset();
			onTick();
			break;

		case 9:
			// A drag scrolls the list only while the auto-scroll is still running.
			if(!menu.isAutoScrollDone(null)) {
				menu.scrollBy(0, -AGR.getInstance().dragDeltaY(extra));
				return;
			}
			break;

		case 8:
			// A release that ends a drag does not leave the screen.
			if(!AGR.getInstance().isDragging())
				if(AGR.getInstance().playClock.hasAtLeast(0, 2000))
					complete();
			break;
		}
	}

	final void onTick() {
		// isAutoScrollDone may write a time into this; if nothing is written, the -1 fails the
		// 3000 ms check.
		int elapsed[] = {
				-1
		};
		if(AGR.getInstance().exiting)
			return;
		switch(input.poll()) {
		case 1:
		case 50:
			// Up scrolls back by 50 and Down forward by 25, and neither does anything once the
			// auto-scroll is done.
			if(!menu.isAutoScrollDone(null))
				menu.scrollBy(0, -50);
			break;

		case 2:
		case 56:
			if(!menu.isAutoScrollDone(null))
				menu.scrollBy(0, 25);
			break;
		}
		AGR.getInstance().playClock.accumulate(-1);
		menu.render(AGR.getInstance().canvas.getGraphics());
		AGR.getInstance().repaint();
		if(menu.isAutoScrollDone(elapsed) && elapsed[0] >= 3000)
			complete();
		AGR.getInstance().gameLoop.idleDelay = 25;
	}

	final void complete() {
		int target[] = {
				2, 0
		};
		if(AGR.getInstance().exiting)
			return;
		AGR.getInstance().chooseNextScreen(4, textId, target);
		manager.setScreen(target[0], target[1]);
	}
}
