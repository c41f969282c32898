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
		super(6, GameMidlet.getInstance().inputController);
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
		this.board = GameMidlet.getInstance().camera.buildRecord(GameMidlet.getInstance().screenBounds, GameMidlet.getInstance().renderer, 2, title, 1, 0, 0, 7, 7, 672000 | flags | 40, enabled);
		this.board.setCapacity(rows, columns, 0);
	}

	private void fillCellInfo(int level)
	{
		StageProgress progress = GameMidlet.getInstance().board;
		char[] label = this.cardText[0][level - 1];
		String gameText = String.valueOf(this.gameNumber);
		char[] target = label;
		Util.copyString(label, 0, (new StringBuffer()).append(gameText).append("-").append(String.valueOf(level)).toString());
		progress.fillPrimaryText(this.gameNumber, level, this.cardText[1][level - 1]);
		progress.fillSecondaryText(this.gameNumber, level, this.cardText[2][level - 1]);
		target = this.cardText[3][level - 1];
		Util.copyString(target, 0, String.valueOf(progress.getRecordValue(this.gameNumber, level)));
	}

	private void drawCurrentCell()
	{
		int row = this.board.getSize();
		this.board.addObjectItem(0, null);
		this.board.addObjectItem(256, this.cardText[0][row]);
		this.board.addObjectItem(256, this.cardText[1][row]);
		this.board.addObjectItem(256, this.cardText[2][row]);
		this.board.addObjectItem(256, this.cardText[3][row]);
	}

	private void fillCellText(int level)
	{
		StageProgress progress = GameMidlet.getInstance().board;
		char[] label = this.cardText[0][level - 1];
		String gameText = String.valueOf(this.gameNumber);
		char[] target = label;
		Util.copyString(label, 0, (new StringBuffer()).append(gameText).append("-").append(String.valueOf(level)).toString());
		target = this.cardText[1][level - 1];
		Util.copyString(target, 0, String.valueOf(progress.getStars(this.gameNumber, level)));
		target = this.cardText[2][level - 1];
		Util.copyString(target, 0, String.valueOf(progress.getTime(this.gameNumber, level)));
		Util.formatTime(progress.getPlays(this.gameNumber, level), false, 0, this.cardText[3][level - 1]);
	}

	private void buildPlayLayout()
	{
		LevelMap levels = GameMidlet.getInstance().levelState;
		int levelCount = levels.getSectionSize(this.gameNumber);
		int widest = 0;
		int sectionCount = levels.sectionCount;
		int flags = 262656;

		char[] title;
		for (int section = 1; section <= sectionCount; ++section)
		{
			widest = Math.max(widest, levels.getSectionSize(section));
		}

		title = this.titleBuffer;
		String prefix = GameMidlet.getInstance().paletteTable.strings[99];
		Util.copyString(title, 0, (new StringBuffer()).append(prefix).append(" ").append(String.valueOf(this.gameNumber)).toString());
		this.createView(this.titleBuffer, widest, 4, flags, true);
		GameMidlet.getInstance().camera.addMarker(this.board, 2304, GameMidlet.getInstance().paletteTable.strings[7]);
		GameMidlet.getInstance().camera.addMarker(this.board, 2304, GameMidlet.getInstance().paletteTable.strings[42]);
		GameMidlet.getInstance().camera.addMarker(this.board, 2304, GameMidlet.getInstance().paletteTable.strings[44]);
		GameMidlet.getInstance().camera.addMarker(this.board, 256, GameMidlet.getInstance().paletteTable.strings[45]);
		this.allocateGrid(4, widest);

		for (int level = 1; level <= levelCount; ++level)
		{
			this.fillCellText(level);
			this.drawCurrentCell();
		}

		this.board.layout();
		GameMidlet.getInstance().camera.animate(this.board, 1);
	}

	private void showStatsScreen()
	{
		LevelMap levels = GameMidlet.getInstance().levelState;
		StageProgress progress = GameMidlet.getInstance().board;
		int sectionCount = levels.sectionCount;
		this.createView(GameMidlet.getInstance().paletteTable.strings[31], sectionCount, 4, 0, true);
		GameMidlet.getInstance().camera.addMarker(this.board, 2304, GameMidlet.getInstance().paletteTable.strings[47]);
		GameMidlet.getInstance().camera.addMarker(this.board, 256, GameMidlet.getInstance().paletteTable.strings[48]);
		GameMidlet.getInstance().camera.addMarker(this.board, 2304, GameMidlet.getInstance().paletteTable.strings[42]);
		GameMidlet.getInstance().camera.addMarker(this.board, 2304, GameMidlet.getInstance().paletteTable.strings[44]);
		this.allocateGrid(4, sectionCount);

		for (int section = 0; section < sectionCount; ++section)
		{
			this.board.addObjectItem(0, null);
			Util.copyString(this.cardText[0][section], 0, String.valueOf(section + 1));
			this.board.addObjectItem(256, this.cardText[0][section]);
			Util.copyString(this.cardText[1][section], 0, String.valueOf(progress.getSectionScore(section + 1)));
			this.board.addObjectItem(256, this.cardText[1][section]);
			Util.copyString(this.cardText[2][section], 0, (new StringBuffer()).append(String.valueOf(progress.getClearedCount(section + 1))).append("/").append(String.valueOf(levels.getSectionSize(section + 1))).toString());
			this.board.addObjectItem(256, this.cardText[2][section]);
			Util.copyString(this.cardText[3][section], 0, (new StringBuffer()).append(String.valueOf(progress.getBonusCount(section + 1))).append("/").append(String.valueOf(levels.getSectionSize(section + 1))).toString());
			this.board.addObjectItem(256, this.cardText[3][section]);
		}

		this.board.layout();
		GameMidlet.getInstance().camera.animate(this.board, 1);
	}

	final void enterState(int newMode)
	{
		super.enterState(newMode);
		this.gameNumber = 1;
		this.mode = newMode;
		GameMidlet.getInstance().counterN = this.mode;
		Sprite.draw(GameMidlet.getInstance().canvas.getGraphics(), 121, GameMidlet.getInstance().screenBounds);
		GameMidlet.getInstance().setScene(208);
		switch (this.mode)
		{
			case 0:
			{
				LevelMap levels = GameMidlet.getInstance().levelState;
				int levelCount = levels.getSectionSize(this.gameNumber);
				int widest = 0;
				int sectionCount = levels.sectionCount;
				int flags = 262656;

				char[] title;
				for (int section = 1; section <= sectionCount; ++section)
				{
					widest = Math.max(widest, levels.getSectionSize(section));
				}

				title = this.titleBuffer;
				String prefix = GameMidlet.getInstance().paletteTable.strings[99];
				Util.copyString(title, 0, (new StringBuffer()).append(prefix).append(" ").append(String.valueOf(this.gameNumber)).toString());
				this.createView(this.titleBuffer, widest, 4, flags, true);
				GameMidlet.getInstance().camera.addMarker(this.board, 2304, GameMidlet.getInstance().paletteTable.strings[7]);
				GameMidlet.getInstance().camera.addMarker(this.board, 256, GameMidlet.getInstance().paletteTable.strings[39]);
				GameMidlet.getInstance().camera.addMarker(this.board, 256, GameMidlet.getInstance().paletteTable.strings[40]);
				GameMidlet.getInstance().camera.addMarker(this.board, 256, GameMidlet.getInstance().paletteTable.strings[41]);
				this.allocateGrid(4, widest);

				for (int level = 1; level <= levelCount; ++level)
				{
					this.fillCellInfo(level);
					this.drawCurrentCell();
				}

				this.board.layout();
				GameMidlet.getInstance().camera.animate(this.board, 1);
				break;
			}
			case 1:
			{
				LevelMap levels = GameMidlet.getInstance().levelState;
				StageProgress progress = GameMidlet.getInstance().board;
				int entryCount = levels.entryCount;
				int[] sectionsDone = new int[1];
				int[] extraCount = new int[1];
				this.createView(GameMidlet.getInstance().paletteTable.strings[30], 6, 2, 0, true);
				this.allocateGrid(1, 6);
				this.board.addObjectItem(0, null);
				this.board.addObjectItem(0, GameMidlet.getInstance().paletteTable.strings[49]);
				char[] cell = this.cardText[0][0];
				String text = (new StringBuffer()).append(String.valueOf(progress.getTotalCleared())).append("/").append(String.valueOf(entryCount)).toString();
				Util.copyString(cell, 0, text);
				this.board.addObjectItem(256, this.cardText[0][0]);
				this.board.addObjectItem(0, null);
				this.board.addObjectItem(0, GameMidlet.getInstance().paletteTable.strings[50]);
				cell = this.cardText[0][1];
				text = (new StringBuffer()).append(String.valueOf(progress.getTotalBonus())).append("/").append(String.valueOf(entryCount)).toString();
				Util.copyString(cell, 0, text);
				this.board.addObjectItem(256, this.cardText[0][1]);
				this.board.addObjectItem(0, null);
				this.board.addObjectItem(0, GameMidlet.getInstance().paletteTable.strings[51]);
				progress.getSectionTotals(sectionsDone, null, extraCount);
				cell = this.cardText[0][2];
				text = (new StringBuffer()).append(String.valueOf(sectionsDone[0])).append("/").append(String.valueOf(levels.sectionCount)).toString();
				Util.copyString(cell, 0, text);
				this.board.addObjectItem(256, this.cardText[0][2]);
				this.board.addObjectItem(0, null);
				this.board.addObjectItem(0, GameMidlet.getInstance().paletteTable.strings[52]);
				cell = this.cardText[0][3];
				text = String.valueOf(extraCount[0]);
				Util.copyString(cell, 0, text);
				this.board.addObjectItem(256, this.cardText[0][3]);
				this.board.addObjectItem(0, null);
				this.board.addObjectItem(0, GameMidlet.getInstance().paletteTable.strings[53]);
				Util.formatTime(progress.getTotalTime(), false, 0, this.cardText[0][4]);
				this.board.addObjectItem(256, this.cardText[0][4]);
				this.board.addObjectItem(0, null);
				this.board.addObjectItem(0, GameMidlet.getInstance().paletteTable.strings[54]);
				cell = this.cardText[0][5];
				text = String.valueOf(progress.totalScore);
				Util.copyString(cell, 0, text);
				this.board.addObjectItem(256, this.cardText[0][5]);
				this.board.layout();
				GameMidlet.getInstance().camera.animate(this.board, 1);
				break;
			}
			case 2:
				this.showStatsScreen();
				break;
			case 3:
				this.buildPlayLayout();
		}

		this.inputHandler.reset();
		GameMidlet.getInstance().menuState.isEmpty();
		GameMidlet.getInstance().audioPlayer.playWith(37, 1, false);
		this.resetView();
		this.board.ensureScroll();
		this.handleInput();
	}

	final void exitState(int nextState)
	{
		this.owner.clearScreen();
		GameMidlet.getInstance().counterO = this.gameNumber;
		if (GameMidlet.getInstance().exiting)
		{
			GameMidlet.getInstance().clearScene();
		}

		if (GameMidlet.getInstance().camera != null)
		{
			GameMidlet.getInstance().camera.clearCaches(true);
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
		super.exitState(nextState);
	}

	final void drawScreen(Rect2 area)
	{
		GameMidlet.getInstance().renderer.drawBackground(GameMidlet.getInstance().canvas.getGraphics(), null);
		this.board.paint(GameMidlet.getInstance().canvas.getGraphics(), true, null);
	}

	private void resetView()
	{
		this.drawScreen(null);
		GameMidlet.getInstance().repaint();
	}

	private void changeLevel(int direction)
	{
		Rect2 oldBounds = new Rect2(this.board.context.bounds);
		Rect2 newBounds = new Rect2();
		boolean oldOwner = this.board.context.owner;
		int oldSize = GameMidlet.getInstance().levelState.getSectionSize(this.gameNumber);
		this.gameNumber = Util.wrapIndex(this.gameNumber, direction, 1, GameMidlet.getInstance().levelState.sectionCount, true);
		int newSize = GameMidlet.getInstance().levelState.getSectionSize(this.gameNumber);
		String prefix = GameMidlet.getInstance().paletteTable.strings[99];
		Util.copyString(this.titleBuffer, 0, (new StringBuffer()).append(prefix).append(" ").append(String.valueOf(this.gameNumber)).toString());
		this.board.context.scrollPosition.set(0, 0);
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
		if (GameMidlet.getInstance().camera.getMode() == 7 || !newBounds.matches(oldBounds) || this.board.context.owner != oldOwner)
		{
			GameMidlet.getInstance().renderer.drawBackground(GameMidlet.getInstance().canvas.getGraphics(), oldBounds);
		}

		this.board.paint(GameMidlet.getInstance().canvas.getGraphics(), true, null);
		this.board.ensureScroll();
	}

	final void handleInput()
	{
		if (!GameMidlet.getInstance().exiting)
		{
			switch (this.inputHandler.poll())
			{
			case 1:
			case 50:
				this.board.scrollBy(false, -1);
				break;
			case 2:
			case 56:
				this.board.scrollBy(false, 1);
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

			this.board.render(GameMidlet.getInstance().canvas.getGraphics());
			GameMidlet.getInstance().repaint();
			GameMidlet.getInstance().gameLoop.frameDelay = 25;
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
					this.board.render(GameMidlet.getInstance().canvas.getGraphics());
					if (code != 6 && code != 11)
					{
						return;
					}
				}

				if (code == 5 || code == 53 || code == 6 || code == 11)
				{
					this.owner.changeState(2, 0);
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
			this.owner.clearScreen();
			if (this.board != null)
			{
				this.board.stopScroll();
			}
			break;
		case 5:
			GameMidlet.getInstance().audioPlayer.play(37);
			this.resetView();
			this.board.finishScroll();
			this.inputHandler.reset();
			this.handleInput();
			break;
		case 7:
			if (!this.board.active)
			{
				this.board.notifyUpdate();
				this.board.render(GameMidlet.getInstance().canvas.getGraphics());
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
				this.owner.changeState(2, 0);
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
