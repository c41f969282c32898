/**
 * Shows one of four read-only tables, chosen by the mode passed to onEnter: per-stage records for
 * a chapter (mode 0), overall totals (mode 1), a per-chapter summary (mode 2), or per-stage
 * statistics for a chapter (mode 3). Cell text lives in the char buffers of cellText, indexed
 * [column][row], and those buffers are handed to the ItemList as items. onEnter builds the table
 * and starts its timer. handleEvent feeds key and hit events into the KeyRepeater, and onTick
 * polls it to scroll or to switch chapter. changeChapter refills the same buffers in place and
 * grows or shrinks the row list. onExit drops the table and the buffers and stores the current
 * chapter in recordsChapter.
 */
class GameScreen2
		extends BaseComponent
{

	/**
	 * Created by createView in onEnter and set to null in onExit. Only the type 4 branch of
	 * handleEvent checks it for null; every other user expects it to exist.
	 */
	private ItemList table;
	/**
	 * The outer index is the column and holds at most 4 arrays; the inner index is the row, and
	 * each row buffer has 11 chars.
	 */
	private char[][][] cellText;
	/**
	 * Title for modes 0 and 3, holding string 99, a space and the chapter number; changeChapter
	 * rewrites it in place.
	 */
	private char[] titleBuffer;
	/**
	 * Set by allocateGrid; onExit uses it to know how many column arrays to drop.
	 */
	private int columnCount;
	private int rowCount;
	/**
	 * Chapter shown in modes 0 and 3, kept in the range 1 to sectionCount; onEnter resets it to 1.
	 */
	private int chapter;
	/**
	 * Selects the table; only modes 0 and 3 react to chapter-change input.
	 */
	private int mode;
	private KeyRepeater inputHandler = new KeyRepeater();

	GameScreen2()
	{
		// The table stays null until onEnter builds it.
		super(6, AGR.getInstance().screenManager);
		this.cellText = new char[4][][];
		this.titleBuffer = new char[30];
		this.table = null;
	}

	/**
	 * Columns must not exceed 4, the outer length of cellText. Callers size the rows to the widest
	 * chapter, so changeChapter can fill any chapter without reallocating.
	 */
	private void allocateGrid(int columns, int rows)
	{
		this.columnCount = columns;
		this.rowCount = rows;

		for (int column = 0; column < this.columnCount; ++column)
		{
			this.cellText[column] = new char[this.rowCount][];

			for (int row = 0; row < this.rowCount; ++row)
			{
				this.cellText[column][row] = new char[11];
			}
		}

	}

	/**
	 * The rows and columns become the list's capacity; the flags are OR'd into a fixed style
	 * value.
	 */
	private void createView(Object title, int rows, int columns, int flags, boolean enabled)
	{
		this.table = AGR.getInstance().styles.buildList(AGR.getInstance().screenBounds, AGR.getInstance().renderer, 2, title, 1, 0, 0, 7, 7, 672000 | flags | 40, enabled);
		this.table.setCapacity(rows, columns, 0);
	}

	/**
	 * Stage is 1-based and fills row stage-1. Column 0 gets a "chapter-stage" label, so chapter 2,
	 * stage 5 gives "2-5". StageProgress writes best time and fewest moves straight into their
	 * buffers, and column 3 gets the best score.
	 */
	private void fillRecordRow(int stage)
	{
		StageProgress progress = AGR.getInstance().progress;
		Util.copyString(this.cellText[0][stage - 1], 0, (new StringBuffer()).append(String.valueOf(this.chapter)).append("-").append(String.valueOf(stage)).toString());
		progress.formatBestTime(this.chapter, stage, this.cellText[1][stage - 1]);
		progress.formatFewestMoves(this.chapter, stage, this.cellText[2][stage - 1]);
		Util.copyString(this.cellText[3][stage - 1], 0, String.valueOf(progress.getBestScore(this.chapter, stage)));
	}

	/**
	 * The row index is the table's current size, so rows must be added in order. Calling
	 * fillX(stage) and then addRow when the table holds stage-1 rows binds row stage-1's buffers.
	 */
	private void addRow()
	{
		int row = this.table.getSize();
		this.table.addRow(0, null);
		this.table.addObjectItem(256, this.cellText[0][row]);
		this.table.addObjectItem(256, this.cellText[1][row]);
		this.table.addObjectItem(256, this.cellText[2][row]);
		this.table.addObjectItem(256, this.cellText[3][row]);
	}

	/**
	 * Same layout as fillRecordRow, but the columns hold tries, wins and the formatted play time.
	 */
	private void fillStatisticsRow(int stage)
	{
		StageProgress progress = AGR.getInstance().progress;
		Util.copyString(this.cellText[0][stage - 1], 0, (new StringBuffer()).append(String.valueOf(this.chapter)).append("-").append(String.valueOf(stage)).toString());
		Util.copyString(this.cellText[1][stage - 1], 0, String.valueOf(progress.getTries(this.chapter, stage)));
		Util.copyString(this.cellText[2][stage - 1], 0, String.valueOf(progress.getWins(this.chapter, stage)));
		Util.formatTime(progress.getPlayTime(this.chapter, stage), false, 0, this.cellText[3][stage - 1]);
	}

	/**
	 * Mode 3 table. It is built like mode 0 but with different headers and filled by
	 * fillStatisticsRow. Capacity and grid use the widest chapter: with sections of 8, 12 and 10
	 * stages, widest is 12 while chapter 1 fills only 8 rows.
	 */
	private void buildStatisticsTable()
	{
		LevelMap levels = AGR.getInstance().levels;
		int stageCount = levels.getStageCount(this.chapter);
		int widest = 0;
		int sectionCount = levels.sectionCount;
		int flags = 262656;

		for (int section = 1; section <= sectionCount; ++section)
		{
			widest = Math.max(widest, levels.getStageCount(section));
		}

		String prefix = AGR.getInstance().stringTable.strings[99];
		Util.copyString(this.titleBuffer, 0, (new StringBuffer()).append(prefix).append(" ").append(String.valueOf(this.chapter)).toString());
		this.createView(this.titleBuffer, widest, 4, flags, true);
		// One header marker per column, in column order.
		AGR.getInstance().styles.addMarker(this.table, 2304, AGR.getInstance().stringTable.strings[7]);
		AGR.getInstance().styles.addMarker(this.table, 2304, AGR.getInstance().stringTable.strings[42]);
		AGR.getInstance().styles.addMarker(this.table, 2304, AGR.getInstance().stringTable.strings[44]);
		AGR.getInstance().styles.addMarker(this.table, 256, AGR.getInstance().stringTable.strings[45]);
		this.allocateGrid(4, widest);

		for (int stage = 1; stage <= stageCount; ++stage)
		{
			this.fillStatisticsRow(stage);
			this.addRow();
		}

		this.table.layout();
		AGR.getInstance().styles.slideAll(this.table, 1);
	}

	/**
	 * Mode 2 table with one row per section. Rows are 0-based while sections are 1-based, hence
	 * section + 1. The columns are the section number, section score, tried/stages and
	 * solved/stages, for example "3/10".
	 */
	private void buildChapterTable()
	{
		LevelMap levels = AGR.getInstance().levels;
		StageProgress progress = AGR.getInstance().progress;
		int sectionCount = levels.sectionCount;
		this.createView(AGR.getInstance().stringTable.strings[31], sectionCount, 4, 0, true);
		AGR.getInstance().styles.addMarker(this.table, 2304, AGR.getInstance().stringTable.strings[47]);
		AGR.getInstance().styles.addMarker(this.table, 256, AGR.getInstance().stringTable.strings[48]);
		AGR.getInstance().styles.addMarker(this.table, 2304, AGR.getInstance().stringTable.strings[42]);
		AGR.getInstance().styles.addMarker(this.table, 2304, AGR.getInstance().stringTable.strings[44]);
		this.allocateGrid(4, sectionCount);

		for (int section = 0; section < sectionCount; ++section)
		{
			this.table.addRow(0, null);
			Util.copyString(this.cellText[0][section], 0, String.valueOf(section + 1));
			this.table.addObjectItem(256, this.cellText[0][section]);
			Util.copyString(this.cellText[1][section], 0, String.valueOf(progress.getSectionScore(section + 1)));
			this.table.addObjectItem(256, this.cellText[1][section]);
			Util.copyString(this.cellText[2][section], 0, (new StringBuffer()).append(String.valueOf(progress.countTried(section + 1))).append("/").append(String.valueOf(levels.getStageCount(section + 1))).toString());
			this.table.addObjectItem(256, this.cellText[2][section]);
			Util.copyString(this.cellText[3][section], 0, (new StringBuffer()).append(String.valueOf(progress.countSolved(section + 1))).append("/").append(String.valueOf(levels.getStageCount(section + 1))).toString());
			this.table.addObjectItem(256, this.cellText[3][section]);
		}

		this.table.layout();
		AGR.getInstance().styles.slideAll(this.table, 1);
	}

	/**
	 * The background is drawn and the scene set before the table is built. Whatever the mode, a
	 * table must exist once the switch ends, because the steps after it use it.
	 */
	final void onEnter(int newMode)
	{
		super.onEnter(newMode);
		this.chapter = 1;
		this.mode = newMode;
		AGR.getInstance().lastMenuChoice = this.mode;
		Sprite.draw(AGR.getInstance().canvas.getGraphics(), 121, AGR.getInstance().screenBounds);
		AGR.getInstance().setScene(208);
		switch (this.mode)
		{
			// Mode 0 duplicates buildStatisticsTable except for three headers and the fill method.
			case 0:
			{
				LevelMap levels = AGR.getInstance().levels;
				int stageCount = levels.getStageCount(this.chapter);
				int widest = 0;
				int sectionCount = levels.sectionCount;
				int flags = 262656;

				for (int section = 1; section <= sectionCount; ++section)
				{
					widest = Math.max(widest, levels.getStageCount(section));
				}

				String prefix = AGR.getInstance().stringTable.strings[99];
				Util.copyString(this.titleBuffer, 0, (new StringBuffer()).append(prefix).append(" ").append(String.valueOf(this.chapter)).toString());
				this.createView(this.titleBuffer, widest, 4, flags, true);
				AGR.getInstance().styles.addMarker(this.table, 2304, AGR.getInstance().stringTable.strings[7]);
				AGR.getInstance().styles.addMarker(this.table, 256, AGR.getInstance().stringTable.strings[39]);
				AGR.getInstance().styles.addMarker(this.table, 256, AGR.getInstance().stringTable.strings[40]);
				AGR.getInstance().styles.addMarker(this.table, 256, AGR.getInstance().stringTable.strings[41]);
				this.allocateGrid(4, widest);

				for (int stage = 1; stage <= stageCount; ++stage)
				{
					this.fillRecordRow(stage);
					this.addRow();
				}

				this.table.layout();
				AGR.getInstance().styles.slideAll(this.table, 1);
				break;
			}
			// Mode 1 uses a single grid column of 6 rows. Each row pairs a label string added with
			// flag 0 and a value buffer added with flag 256, which is why the capacity is 2
			// columns.
			case 1:
			{
				LevelMap levels = AGR.getInstance().levels;
				StageProgress progress = AGR.getInstance().progress;
				int entryCount = levels.entryCount;
				// One-element arrays act as out parameters for countUnlocked; its second output is
				// passed as null.
				int[] openChapters = new int[1];
				int[] remaining = new int[1];
				this.createView(AGR.getInstance().stringTable.strings[30], 6, 2, 0, true);
				this.allocateGrid(1, 6);
				this.table.addRow(0, null);
				this.table.addObjectItem(0, AGR.getInstance().stringTable.strings[49]);
				Util.copyString(this.cellText[0][0], 0, (new StringBuffer()).append(String.valueOf(progress.countAllTried())).append("/").append(String.valueOf(entryCount)).toString());
				this.table.addObjectItem(256, this.cellText[0][0]);
				this.table.addRow(0, null);
				this.table.addObjectItem(0, AGR.getInstance().stringTable.strings[50]);
				Util.copyString(this.cellText[0][1], 0, (new StringBuffer()).append(String.valueOf(progress.countAllSolved())).append("/").append(String.valueOf(entryCount)).toString());
				this.table.addObjectItem(256, this.cellText[0][1]);
				this.table.addRow(0, null);
				this.table.addObjectItem(0, AGR.getInstance().stringTable.strings[51]);
				progress.countUnlocked(openChapters, null, remaining);
				Util.copyString(this.cellText[0][2], 0, (new StringBuffer()).append(String.valueOf(openChapters[0])).append("/").append(String.valueOf(levels.sectionCount)).toString());
				this.table.addObjectItem(256, this.cellText[0][2]);
				this.table.addRow(0, null);
				this.table.addObjectItem(0, AGR.getInstance().stringTable.strings[52]);
				Util.copyString(this.cellText[0][3], 0, String.valueOf(remaining[0]));
				this.table.addObjectItem(256, this.cellText[0][3]);
				this.table.addRow(0, null);
				this.table.addObjectItem(0, AGR.getInstance().stringTable.strings[53]);
				Util.formatTime(progress.sumPlayTime(), false, 0, this.cellText[0][4]);
				this.table.addObjectItem(256, this.cellText[0][4]);
				this.table.addRow(0, null);
				this.table.addObjectItem(0, AGR.getInstance().stringTable.strings[54]);
				Util.copyString(this.cellText[0][5], 0, String.valueOf(progress.totalScore));
				this.table.addObjectItem(256, this.cellText[0][5]);
				this.table.layout();
				AGR.getInstance().styles.slideAll(this.table, 1);
				break;
			}
			case 2:
				this.buildChapterTable();
				break;
			case 3:
				this.buildStatisticsTable();
		}

		// Once the table exists: reset the input, show the left soft key, start audio, paint the
		// full screen, start the table timer and run one tick straight away.
		this.inputHandler.reset();
		AGR.getInstance().softKeyPanel.showLeftKey();
		AGR.getInstance().audioPlayer.playWith(37, 1, false);
		this.resetView();
		this.table.startTimer();
		this.onTick();
	}

	final void onExit(int nextState)
	{
		// onExit cancels the manager's timeout before anything else. It saves the chapter so other
		// code can read it through recordsChapter.
		this.manager.cancelTimeout();
		AGR.getInstance().recordsChapter = this.chapter;
		if (AGR.getInstance().exiting)
		{
			AGR.getInstance().clearScene();
		}

		if (AGR.getInstance().styles != null)
		{
			AGR.getInstance().styles.clearCaches(true);
		}

		this.table = null;

		// This runs before columnCount is reset, so every allocated column is dropped and the next
		// onEnter starts from fresh buffers.
		for (int column = 0; column < this.columnCount; ++column)
		{
			if (this.cellText[column] != null)
			{
				this.cellText[column] = null;
			}
		}

		this.columnCount = 0;
		this.rowCount = 0;
		super.onExit(nextState);
	}

	/**
	 * The area argument is ignored: the whole renderer is painted first, then the table over it.
	 */
	final void onPaint(Rect2 area)
	{
		AGR.getInstance().renderer.paintAll(AGR.getInstance().canvas.getGraphics(), null);
		this.table.paint(AGR.getInstance().canvas.getGraphics(), true, null);
	}

	private void resetView()
	{
		this.onPaint(null);
		AGR.getInstance().repaint();
	}

	/**
	 * The old bounds and scroll-bar state are captured before anything changes, so the end can
	 * decide whether the background must be repainted.
	 */
	private void changeChapter(int direction)
	{
		Rect2 oldBounds = new Rect2(this.table.context.bounds);
		Rect2 newBounds = new Rect2();
		boolean hadScrollBar = this.table.context.scrollBarShown;
		int oldSize = AGR.getInstance().levels.getStageCount(this.chapter);
		// Util.wrapIndex steps the chapter by direction within 1 to sectionCount.
		this.chapter = Util.wrapIndex(this.chapter, direction, 1, AGR.getInstance().levels.sectionCount, true);
		int newSize = AGR.getInstance().levels.getStageCount(this.chapter);
		String prefix = AGR.getInstance().stringTable.strings[99];
		Util.copyString(this.titleBuffer, 0, (new StringBuffer()).append(prefix).append(" ").append(String.valueOf(this.chapter)).toString());
		// The scroll origin is reset so the new chapter is shown from its first row.
		this.table.context.origin.setPosition(0, 0);
		// With 8 old stages and 12 new, stages 1-8 are refilled and finished and 9-12 are added.
		// With 12 old and 8 new, stages 1-8 are refilled and the last item is removed 4 times.
		int rows = Math.max(oldSize, newSize);

		// reuse existing rows, append missing ones and drop the surplus
		for (int stage = 1; stage <= rows; ++stage)
		{
			if (stage <= newSize)
			{
				if (this.mode == 0)
				{
					this.fillRecordRow(stage);
				}
				else
				{
					this.fillStatisticsRow(stage);
				}

				if (stage <= oldSize)
				{
					this.table.finishItem(stage - 1);
				}
				else
				{
					this.addRow();
				}
			}
			else
			{
				this.table.removeLastItem();
			}
		}

		this.table.layout();
		this.table.dispatchEvent(6, false, false, 0, 0, 0, null, null, null);
		newBounds.copyFrom(this.table.context.bounds);
		// The background under the old bounds is repainted only in style mode 7 or when the
		// table's size or scroll bar changed; otherwise the table repaint alone covers it.
		if (AGR.getInstance().styles.getMode() == 7 || !newBounds.matches(oldBounds) || this.table.context.scrollBarShown != hadScrollBar)
		{
			AGR.getInstance().renderer.paintAll(AGR.getInstance().canvas.getGraphics(), oldBounds);
		}

		this.table.paint(AGR.getInstance().canvas.getGraphics(), true, null);
		this.table.startTimer();
	}

	/**
	 * Does nothing while exiting. Otherwise it takes one polled input, acts on it, renders,
	 * repaints and sets the loop's idle delay to 25.
	 */
	final void onTick()
	{
		if (!AGR.getInstance().exiting)
		{
			switch (this.inputHandler.poll())
			{
			case 1:
			case 50:
				this.table.scrollPage(false, -1);
				break;
			case 2:
			case 56:
				this.table.scrollPage(false, 1);
				break;
			case 3:
			case 52:
				// Other modes ignore these codes, but the table is still rendered below.
				if (this.mode == 0 || this.mode == 3)
				{
					this.changeChapter(-1);
				}
				break;
			case 4:
			case 54:
				if (this.mode == 0 || this.mode == 3)
				{
					this.changeChapter(1);
				}
			}

			this.table.render(AGR.getInstance().canvas.getGraphics());
			AGR.getInstance().repaint();
			AGR.getInstance().gameLoop.idleDelay = 25;
		}
	}

	/**
	 * For type 1, while the table is not active, a listed key first finishes its slides and
	 * renders. Only codes 6 and 11 then go on to leave; the rest stop there.
	 */
	final void handleEvent(int type, int code, int extra)
	{
		switch (type)
		{
		case 1:
			switch (code)
			{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 11:
			case 50:
			case 52:
			case 53:
			case 54:
			case 56:
				if (!this.table.active)
				{
					this.table.finishSlides();
					this.table.render(AGR.getInstance().canvas.getGraphics());
					if (code != 6 && code != 11)
					{
						return;
					}
				}

				// These four codes switch the manager to screen 2, but only once the slide-in
				// check above lets them through.
				if (code == 5 || code == 53 || code == 6 || code == 11)
				{
					this.manager.setScreen(2, 0);
				}
				return;
			default:
				return;
			}
		// Types 2 and 3 go to the repeater only while the table is active. The listed cases fall
		// through into an empty default, then return.
		case 2:
		case 3:
			switch (code)
			{
			case 1:
			case 2:
			case 3:
			case 4:
			case 50:
			case 52:
			case 54:
			case 56:
				if (this.table.active)
				{
					this.inputHandler.onEvent(type, code);
				}
			default:
			}
			return;
		// The null check is needed here because this event can arrive while no table exists.
		case 4:
			this.manager.cancelTimeout();
			if (this.table != null)
			{
				this.table.pauseTimer();
			}
			break;
		// Resuming redoes the onEnter tail: audio, full repaint, timer, a reset of the input and
		// one immediate tick.
		case 5:
			AGR.getInstance().audioPlayer.play(37);
			this.resetView();
			this.table.resumeTimer();
			this.inputHandler.reset();
			this.onTick();
			break;
		// As in type 1, an inactive table only finishes its slides.
		case 7:
			if (!this.table.active)
			{
				this.table.finishSlides();
				this.table.render(AGR.getInstance().canvas.getGraphics());
				return;
			}

			int[] direction = new int[1];
			// findHit results map to the key codes onTick understands: result 1 becomes code 1 or
			// 2 and result 3 becomes code 3 or 4, depending on whether direction is -1. Result 4
			// leaves to screen 2.
			switch (this.table.findHit(code, extra, direction))
			{
			case 1:
				this.inputHandler.onEvent(2, direction[0] == -1 ? 1 : 2);
				return;
			case 3:
				this.inputHandler.onEvent(2, direction[0] == -1 ? 3 : 4);
				return;
			case 4:
				this.manager.setScreen(2, 0);
				return;
			default:
				return;
			}
		case 8:
			// Sends the repeater a type 3 event for the key it currently holds.
			this.inputHandler.onEvent(3, this.inputHandler.key);
			break;
		}

	}
}
