class GameScreen2
		extends BaseComponent
{

	private ItemList board;
	private char[][][] cardText;
	private char[] titleBuffer;
	private int rowCount;
	private int colCount;
	private int gameNumber;
	private int mode;
	private KeyRepeater inputHandler = new KeyRepeater();

	GameScreen2()
	{
		super(6, AGR.getInstance().inputController);
		this.cardText = new char[4][][];
		this.titleBuffer = new char[30];
		this.board = null;
	}

	private void allocateGrid(int rows, int columns)
	{
		this.rowCount = rows;
		this.colCount = columns;

		for (int row = 0; row < this.rowCount; ++row)
		{
			this.cardText[row] = new char[this.colCount][];

			for (int column = 0; column < this.colCount; ++column)
			{
				this.cardText[row][column] = new char[11];
			}
		}

	}

	private void createView(Object title, int rows, int columns, int flags, boolean enabled)
	{
		this.board = AGR.getInstance().camera.buildRecord(AGR.getInstance().screenBounds, AGR.getInstance().renderer, 2, title, 1, 0, 0, 7, 7, 672000 | flags | 40, enabled);
		this.board.setCapacity(rows, columns, 0);
	}

	private void fillCellInfo(int level)
	{
		StageProgress progress = AGR.getInstance().board;
		Util.copyString(this.cardText[0][level - 1], 0, (new StringBuffer()).append(String.valueOf(this.gameNumber)).append("-").append(String.valueOf(level)).toString());
		progress.formatBestTime(this.gameNumber, level, this.cardText[1][level - 1]);
		progress.formatScore(this.gameNumber, level, this.cardText[2][level - 1]);
		Util.copyString(this.cardText[3][level - 1], 0, String.valueOf(progress.getBest(this.gameNumber, level)));
	}

	private void drawCurrentCell()
	{
		int row = this.board.getSize();
		this.board.addInfoItem(0, null);
		this.board.addObjectItem(256, this.cardText[0][row]);
		this.board.addObjectItem(256, this.cardText[1][row]);
		this.board.addObjectItem(256, this.cardText[2][row]);
		this.board.addObjectItem(256, this.cardText[3][row]);
	}

	private void fillCellText(int level)
	{
		StageProgress progress = AGR.getInstance().board;
		Util.copyString(this.cardText[0][level - 1], 0, (new StringBuffer()).append(String.valueOf(this.gameNumber)).append("-").append(String.valueOf(level)).toString());
		Util.copyString(this.cardText[1][level - 1], 0, String.valueOf(progress.getStars(this.gameNumber, level)));
		Util.copyString(this.cardText[2][level - 1], 0, String.valueOf(progress.getTime(this.gameNumber, level)));
		Util.formatTime(progress.getPlays(this.gameNumber, level), false, 0, this.cardText[3][level - 1]);
	}

	private void buildPlayLayout()
	{
		LevelMap levels = AGR.getInstance().levelState;
		int levelCount = levels.getCellSize(this.gameNumber);
		int widest = 0;
		int sectionCount = levels.sectionCount;
		int flags = 262656;

		for (int section = 1; section <= sectionCount; ++section)
		{
			widest = Math.max(widest, levels.getCellSize(section));
		}

		String prefix = AGR.getInstance().paletteTable.strings[99];
		Util.copyString(this.titleBuffer, 0, (new StringBuffer()).append(prefix).append(" ").append(String.valueOf(this.gameNumber)).toString());
		this.createView(this.titleBuffer, widest, 4, flags, true);
		AGR.getInstance().camera.addMarker(this.board, 2304, AGR.getInstance().paletteTable.strings[7]);
		AGR.getInstance().camera.addMarker(this.board, 2304, AGR.getInstance().paletteTable.strings[42]);
		AGR.getInstance().camera.addMarker(this.board, 2304, AGR.getInstance().paletteTable.strings[44]);
		AGR.getInstance().camera.addMarker(this.board, 256, AGR.getInstance().paletteTable.strings[45]);
		this.allocateGrid(4, widest);

		for (int level = 1; level <= levelCount; ++level)
		{
			this.fillCellText(level);
			this.drawCurrentCell();
		}

		this.board.layout();
		AGR.getInstance().camera.applyStyleFull(this.board, 1);
	}

	private void showStatsScreen()
	{
		LevelMap levels = AGR.getInstance().levelState;
		StageProgress progress = AGR.getInstance().board;
		int sectionCount = levels.sectionCount;
		this.createView(AGR.getInstance().paletteTable.strings[31], sectionCount, 4, 0, true);
		AGR.getInstance().camera.addMarker(this.board, 2304, AGR.getInstance().paletteTable.strings[47]);
		AGR.getInstance().camera.addMarker(this.board, 256, AGR.getInstance().paletteTable.strings[48]);
		AGR.getInstance().camera.addMarker(this.board, 2304, AGR.getInstance().paletteTable.strings[42]);
		AGR.getInstance().camera.addMarker(this.board, 2304, AGR.getInstance().paletteTable.strings[44]);
		this.allocateGrid(4, sectionCount);

		for (int section = 0; section < sectionCount; ++section)
		{
			this.board.addInfoItem(0, null);
			Util.copyString(this.cardText[0][section], 0, String.valueOf(section + 1));
			this.board.addObjectItem(256, this.cardText[0][section]);
			Util.copyString(this.cardText[1][section], 0, String.valueOf(progress.getSectionScore(section + 1)));
			this.board.addObjectItem(256, this.cardText[1][section]);
			Util.copyString(this.cardText[2][section], 0, (new StringBuffer()).append(String.valueOf(progress.countStars(section + 1))).append("/").append(String.valueOf(levels.getCellSize(section + 1))).toString());
			this.board.addObjectItem(256, this.cardText[2][section]);
			Util.copyString(this.cardText[3][section], 0, (new StringBuffer()).append(String.valueOf(progress.countPlays(section + 1))).append("/").append(String.valueOf(levels.getCellSize(section + 1))).toString());
			this.board.addObjectItem(256, this.cardText[3][section]);
		}

		this.board.layout();
		AGR.getInstance().camera.applyStyleFull(this.board, 1);
	}

	final void onEnter(int newMode)
	{
		super.onEnter(newMode);
		this.gameNumber = 1;
		this.mode = newMode;
		AGR.getInstance().counterN = this.mode;
		Sprite.draw(AGR.getInstance().canvas.getGraphics(), 121, AGR.getInstance().screenBounds);
		AGR.getInstance().setScene(208);
		switch (this.mode)
		{
			case 0:
			{
				LevelMap levels = AGR.getInstance().levelState;
				int levelCount = levels.getCellSize(this.gameNumber);
				int widest = 0;
				int sectionCount = levels.sectionCount;
				int flags = 262656;

				for (int section = 1; section <= sectionCount; ++section)
				{
					widest = Math.max(widest, levels.getCellSize(section));
				}

				String prefix = AGR.getInstance().paletteTable.strings[99];
				Util.copyString(this.titleBuffer, 0, (new StringBuffer()).append(prefix).append(" ").append(String.valueOf(this.gameNumber)).toString());
				this.createView(this.titleBuffer, widest, 4, flags, true);
				AGR.getInstance().camera.addMarker(this.board, 2304, AGR.getInstance().paletteTable.strings[7]);
				AGR.getInstance().camera.addMarker(this.board, 256, AGR.getInstance().paletteTable.strings[39]);
				AGR.getInstance().camera.addMarker(this.board, 256, AGR.getInstance().paletteTable.strings[40]);
				AGR.getInstance().camera.addMarker(this.board, 256, AGR.getInstance().paletteTable.strings[41]);
				this.allocateGrid(4, widest);

				for (int level = 1; level <= levelCount; ++level)
				{
					this.fillCellInfo(level);
					this.drawCurrentCell();
				}

				this.board.layout();
				AGR.getInstance().camera.applyStyleFull(this.board, 1);
				break;
			}
			case 1:
			{
				LevelMap levels = AGR.getInstance().levelState;
				StageProgress progress = AGR.getInstance().board;
				int entryCount = levels.entryCount;
				int[] sectionsDone = new int[1];
				int[] extraCount = new int[1];
				this.createView(AGR.getInstance().paletteTable.strings[30], 6, 2, 0, true);
				this.allocateGrid(1, 6);
				this.board.addInfoItem(0, null);
				this.board.addObjectItem(0, AGR.getInstance().paletteTable.strings[49]);
				Util.copyString(this.cardText[0][0], 0, (new StringBuffer()).append(String.valueOf(progress.countAllStars())).append("/").append(String.valueOf(entryCount)).toString());
				this.board.addObjectItem(256, this.cardText[0][0]);
				this.board.addInfoItem(0, null);
				this.board.addObjectItem(0, AGR.getInstance().paletteTable.strings[50]);
				Util.copyString(this.cardText[0][1], 0, (new StringBuffer()).append(String.valueOf(progress.countAllPlays())).append("/").append(String.valueOf(entryCount)).toString());
				this.board.addObjectItem(256, this.cardText[0][1]);
				this.board.addInfoItem(0, null);
				this.board.addObjectItem(0, AGR.getInstance().paletteTable.strings[51]);
				progress.measure(sectionsDone, null, extraCount);
				Util.copyString(this.cardText[0][2], 0, (new StringBuffer()).append(String.valueOf(sectionsDone[0])).append("/").append(String.valueOf(levels.sectionCount)).toString());
				this.board.addObjectItem(256, this.cardText[0][2]);
				this.board.addInfoItem(0, null);
				this.board.addObjectItem(0, AGR.getInstance().paletteTable.strings[52]);
				Util.copyString(this.cardText[0][3], 0, String.valueOf(extraCount[0]));
				this.board.addObjectItem(256, this.cardText[0][3]);
				this.board.addInfoItem(0, null);
				this.board.addObjectItem(0, AGR.getInstance().paletteTable.strings[53]);
				Util.formatTime(progress.sumAllPlays(), false, 0, this.cardText[0][4]);
				this.board.addObjectItem(256, this.cardText[0][4]);
				this.board.addInfoItem(0, null);
				this.board.addObjectItem(0, AGR.getInstance().paletteTable.strings[54]);
				Util.copyString(this.cardText[0][5], 0, String.valueOf(progress.totalScore));
				this.board.addObjectItem(256, this.cardText[0][5]);
				this.board.layout();
				AGR.getInstance().camera.applyStyleFull(this.board, 1);
				break;
			}
			case 2:
				this.showStatsScreen();
				break;
			case 3:
				this.buildPlayLayout();
		}

		this.inputHandler.reset();
		AGR.getInstance().menuState.fillFirstRow();
		AGR.getInstance().audioPlayer.playWith(37, 1, false);
		this.resetView();
		this.board.ensureScroll();
		this.onTick();
	}

	final void onExit(int nextState)
	{
		this.internalManager.clearScreen();
		AGR.getInstance().counterO = this.gameNumber;
		if (AGR.getInstance().exiting)
		{
			AGR.getInstance().clearScene();
		}

		if (AGR.getInstance().camera != null)
		{
			AGR.getInstance().camera.clearCaches(true);
		}

		this.board = null;

		for (int row = 0; row < this.rowCount; ++row)
		{
			if (this.cardText[row] != null)
			{
				this.cardText[row] = null;
			}
		}

		this.rowCount = 0;
		this.colCount = 0;
		super.onExit(nextState);
	}

	final void onPaint(Rect2 area)
	{
		AGR.getInstance().renderer.paintAll(AGR.getInstance().canvas.getGraphics(), null);
		this.board.paint(AGR.getInstance().canvas.getGraphics(), true, null);
	}

	private void resetView()
	{
		this.onPaint(null);
		AGR.getInstance().repaint();
	}

	private void changeLevel(int direction)
	{
		Rect2 oldBounds = new Rect2(this.board.context.bounds);
		Rect2 newBounds = new Rect2();
		boolean oldOwner = this.board.context.hasTrailer;
		int oldSize = AGR.getInstance().levelState.getCellSize(this.gameNumber);
		this.gameNumber = Util.wrapIndex(this.gameNumber, direction, 1, AGR.getInstance().levelState.sectionCount, true);
		int newSize = AGR.getInstance().levelState.getCellSize(this.gameNumber);
		String prefix = AGR.getInstance().paletteTable.strings[99];
		Util.copyString(this.titleBuffer, 0, (new StringBuffer()).append(prefix).append(" ").append(String.valueOf(this.gameNumber)).toString());
		this.board.context.origin.setPosition(0, 0);
		int rows = Math.max(oldSize, newSize);

		// reuse existing rows, append missing ones and drop the surplus
		for (int level = 1; level <= rows; ++level)
		{
			if (level <= newSize)
			{
				if (this.mode == 0)
				{
					this.fillCellInfo(level);
				}
				else
				{
					this.fillCellText(level);
				}

				if (level <= oldSize)
				{
					this.board.finishItem(level - 1);
				}
				else
				{
					this.drawCurrentCell();
				}
			}
			else
			{
				this.board.removeLastItem();
			}
		}

		this.board.layout();
		this.board.dispatchEvent(6, false, false, 0, 0, 0, null, null, null);
		newBounds.copyFrom(this.board.context.bounds);
		if (AGR.getInstance().camera.getMode() == 7 || !newBounds.matches(oldBounds) || this.board.context.hasTrailer != oldOwner)
		{
			AGR.getInstance().renderer.paintAll(AGR.getInstance().canvas.getGraphics(), oldBounds);
		}

		this.board.paint(AGR.getInstance().canvas.getGraphics(), true, null);
		this.board.ensureScroll();
	}

	final void onTick()
	{
		if (!AGR.getInstance().exiting)
		{
			switch (this.inputHandler.poll())
			{
			case 1:
			case 50:
				this.board.scrollPage(false, -1);
				break;
			case 2:
			case 56:
				this.board.scrollPage(false, 1);
				break;
			case 3:
			case 52:
				if (this.mode == 0 || this.mode == 3)
				{
					this.changeLevel(-1);
				}
				break;
			case 4:
			case 54:
				if (this.mode == 0 || this.mode == 3)
				{
					this.changeLevel(1);
				}
			}

			this.board.render(AGR.getInstance().canvas.getGraphics());
			AGR.getInstance().repaint();
			AGR.getInstance().gameLoop.idleDelay = 25;
		}
	}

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
				if (!this.board.active)
				{
					this.board.notifyUpdate();
					this.board.render(AGR.getInstance().canvas.getGraphics());
					if (code != 6 && code != 11)
					{
						return;
					}
				}

				if (code == 5 || code == 53 || code == 6 || code == 11)
				{
					this.internalManager.setScreen(2, 0);
				}
				return;
			default:
				return;
			}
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
				if (this.board.active)
				{
					this.inputHandler.onEvent(type, code);
				}
			default:
			}
			return;
		case 4:
			this.internalManager.clearScreen();
			if (this.board != null)
			{
				this.board.stopScroll();
			}
			break;
		case 5:
			AGR.getInstance().audioPlayer.play(37);
			this.resetView();
			this.board.finishScroll();
			this.inputHandler.reset();
			this.onTick();
			break;
		case 7:
			if (!this.board.active)
			{
				this.board.notifyUpdate();
				this.board.render(AGR.getInstance().canvas.getGraphics());
				return;
			}

			int[] direction = new int[1];
			switch (this.board.findHit(code, extra, direction))
			{
			case 1:
				this.inputHandler.onEvent(2, direction[0] == -1 ? 1 : 2);
				return;
			case 3:
				this.inputHandler.onEvent(2, direction[0] == -1 ? 3 : 4);
				return;
			case 4:
				this.internalManager.setScreen(2, 0);
				return;
			default:
				return;
			}
		case 8:
			this.inputHandler.onEvent(3, this.inputHandler.key);
			break;
		}

	}
}
