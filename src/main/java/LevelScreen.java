class LevelScreen extends BaseComponent {
	private ItemList scene;

	// ── Stage tracking ──
	private int finished;       // 1 = result processed
	private int phase;        // 0=wait, 1=pause, 2=count, 3=hold, 4=done
	                          // 4=all stages complete, result processed
	private Segment[] slots = new Segment[3]; // [0]=bonus, [1]=time, [2]=moves
	private int inputCounter; // timer timestamp at phase entry
	private int stage;    // current stage index 0..2, 3 when all are counted
	private char[][] digitBuffers = new char[3][11]; // text of the previous records
	private String levelTitle; // title text followed by "column-row"
	private Sprite pattern; // icon shown for a new record
	private Viewport overlay = new Viewport(-16, 0, 16711935);

	LevelScreen() {
		super(3, AGR.getInstance().inputController);
		for (int i = 0; i < 3; i++) {
			this.slots[i] = new Segment();
		}
		resetState();
	}

	private void resetState() {
		this.scene = null;
		this.pattern = null;
		this.slots[0].widthFull = 1000;
		this.slots[0].interval = 500;
		this.slots[0].holdTime = 0;
		this.slots[0].delay = 100;
		this.slots[0].step = 2;
		this.slots[0].speed = 200;
		this.slots[0].value = 0;
		this.slots[0].target = 0;
		this.slots[0].startX = 0;
		this.slots[0].endX = 0;
		this.slots[0].layer = 3;
		this.slots[1].widthFull = 1000;
		this.slots[1].interval = 500;
		this.slots[1].holdTime = 0;
		this.slots[1].delay = 100;
		this.slots[1].step = -300;
		this.slots[1].speed = 300;
		this.slots[1].value = 0;
		this.slots[1].target = 0;
		this.slots[1].startX = 0;
		this.slots[1].endX = 0;
		this.slots[1].layer = 4;
		this.slots[2].widthFull = 1000;
		this.slots[2].interval = 500;
		this.slots[2].holdTime = 500;
		this.slots[2].delay = 100;
		this.slots[2].step = -30;
		this.slots[2].speed = 300;
		this.slots[2].value = 0;
		this.slots[2].target = 0;
		this.slots[2].startX = 0;
		this.slots[2].endX = 0;
		this.slots[2].layer = 5;
		this.inputCounter = 0;
		this.stage = 0;
		this.phase = 0;
		this.finished = 0;
	}

	private static String loadLabelText(int index) {
		return AGR.getInstance().paletteTable.strings[index];
	}

	final void reset() {
		AGR.getInstance().audioPlayer.play(34);
		this.scene.notifyLeave(false);
		AGR.getInstance().settingsA.restart();
		this.scene.ensureScroll();
	}

	final void onEnter(int prev) {
		super.onEnter(prev);

		int bonus = AGR.getInstance().layout.getAccumulated();
		int col = AGR.getInstance().layout.getHeight();
		int row = AGR.getInstance().layout.getWidth();
		int time = AGR.getInstance().layout.getCount();
		int moves = AGR.getInstance().layout.getTime();
		int score = AGR.getInstance().layout.getScore();
		int totalScore = AGR.getInstance().board.totalScore;
		StageProgress progress = AGR.getInstance().board;
		resetState();

		// level title
		AGR.getInstance().showLevel(AGR.getInstance().levelState.getDirection(col, row));
		this.levelTitle = new StringBuffer().append(loadLabelText(8)).append(" ").append(String.valueOf(col))
				.append("-").append(String.valueOf(row)).toString();
		this.pattern = Sprite.load(96, 1);

		this.scene = AGR.getInstance().camera.createRecordOptions(AGR.getInstance().screenBounds, AGR.getInstance().renderer,
				2, this.levelTitle, 7, 0, 7, 4, 7, 0);
		AGR.getInstance().camera.applyStyleAt(this.scene, 2, 8);
		this.scene.applyMetricsC(8, 8, 4, 0, 8, 8, 0);
		this.scene.addInfoItem(0, null);
		this.scene.addObjectItemFull(256, loadLabelText(0), 0, -1, AGR.getInstance().fontLarge, null);
		this.scene.addInfoItem(0, null);
		this.scene.addIntegerItem(16711935, 8);
		this.scene.addInfoItem(0, null);
		this.scene.appendEmpty(0);
		this.scene.addObjectItem(256, loadLabelText(75));
		this.scene.addObjectItem(256, loadLabelText(73));
		this.scene.addObjectItem(256, loadLabelText(74));

		// bonus counter
		Segment seg = this.slots[0];
		seg.value = 0;
		seg.target = bonus;
		seg.endX = bonus * seg.speed / seg.step;
		int gained = seg.endX;
		this.scene.addInfoItem(4096, null);
		this.scene.addObjectItem(1024, loadLabelText(76));
		this.scene.appendEmpty(0);
		this.scene.addWidgetEntry(1280, seg.value, seg.target, seg.value);
		this.scene.addWidgetEntry(1280, seg.startX, seg.endX, seg.startX);

		// time counter
		seg = this.slots[1];
		seg.value = Math.max(3000, moves);
		seg.target = moves;
		seg.endX = UiStyles.timeLeft(moves);
		gained = gained + seg.endX;
		this.scene.addInfoItem(4096, null);
		this.scene.addObjectItem(1024, loadLabelText(77));
		if (progress.isTimeUnder(col, row, moves)) {
			this.scene.addValueItem(1284, this.pattern);
			AGR.getInstance().counterP = 1;
		} else {
			progress.formatBestTime(col, row, this.digitBuffers[0]);
			this.scene.addObjectItem(1280, this.digitBuffers[0]);
			AGR.getInstance().counterP = 0;
		}
		this.scene.addWidgetEntry(17664, seg.target, seg.value, seg.value);
		this.scene.addWidgetEntry(1280, seg.startX, seg.endX, seg.startX);

		// moves counter
		seg = this.slots[2];
		seg.value = Math.max(300, time);
		seg.target = time;
		seg.endX = UiStyles.scaledTimeLeft(time);
		gained = gained + seg.endX;
		this.scene.addInfoItem(4096, null);
		this.scene.addObjectItem(1024, loadLabelText(78));
		if (progress.isScoreUnder(col, row, time)) {
			this.scene.addValueItem(1284, this.pattern);
			AGR.getInstance().counterQ = 1;
		} else {
			progress.formatScore(col, row, this.digitBuffers[1]);
			this.scene.addObjectItem(1280, this.digitBuffers[1]);
			AGR.getInstance().counterQ = 0;
		}
		this.scene.addWidgetEntry(1280, seg.target, seg.value, seg.value);
		this.scene.addWidgetEntry(1280, seg.startX, seg.endX, seg.startX);

		this.scene.addInfoItem(0, null);
		this.scene.addIntegerItem(16711935, 8);

		// level score
		int newScore = Math.min(score + gained, 65535);
		this.scene.addInfoItem(0, null);
		this.scene.addObjectItem(1024, loadLabelText(79));
		if (progress.isFlagOver(col, row, newScore)) {
			this.scene.addValueItem(1284, this.pattern);
			AGR.getInstance().counterR = 1;
		} else {
			Util.copyString(this.digitBuffers[2], 0, String.valueOf(progress.getBest(col, row)));
			this.scene.addObjectItem(1280, this.digitBuffers[2]);
			AGR.getInstance().counterR = 0;
		}
		this.scene.appendEmpty(0);
		this.scene.addWidgetEntry(1280, score, newScore, score);

		// total score
		int newTotal = Math.min(totalScore + gained, 9999999);
		this.scene.addInfoItem(0, null);
		this.scene.addObjectItem(1024, loadLabelText(80));
		this.scene.addWidgetEntry(512, totalScore, newTotal, totalScore);
		this.scene.addInfoItem(4096, null);
		this.scene.addObjectItem(256, loadLabelText(100));
		this.scene.layout();
		this.scene.reset();

		// store the results of this level
		progress.cells[col - 1][row - 1].offsetY++;
		if (progress.cells[col - 1][row - 1].offsetY > 999) {
			progress.cells[col - 1][row - 1].offsetY = 999;
		}
		if (progress.isTimeUnder(col, row, moves)) {
			progress.cells[col - 1][row - 1].height = moves;
		}
		if (progress.isScoreUnder(col, row, time)) {
			progress.cells[col - 1][row - 1].paddingX = (short) time;
		}
		if (progress.isFlagOver(col, row, newScore)) {
			progress.setBest(col, row, newScore);
		}
		progress.addScore(gained);
		progress.stepStage(1, false, true, true);
		SaveManager.getInstance().saveSettings();

		AGR.getInstance().menuState.fillSecondRow();
		this.overlay.run(AGR.getInstance(), this);
		this.internalComponentFlags = 2;
		onTick();
	}

	final void onExit(int next) {
		AGR.getInstance().audioPlayer.release(false);
		this.internalManager.clearScreen();
		AGR.getInstance().clearScene();
		if (AGR.getInstance().camera != null) {
			AGR.getInstance().camera.clearCaches(true);
		}
		this.scene = null;
		this.pattern = null;
		super.onExit(next);
	}

	final void onPaint(Rect2 clip) {
		AGR.getInstance().renderer.paintAll(AGR.getInstance().canvas.getGraphics(), null);
		this.scene.paint(AGR.getInstance().canvas.getGraphics(), true, null);
	}

	final void handleEvent(int type, int code, int paneIdx) {
		switch (type) {
		case 7:
			code = 5;
		case 1:
			switch (code) {
			case 5:
			case 6:
			case 11:
			case 53:
				if (this.finished != 1) {
					if (this.internalComponentFlags == 2) {
						TimedAction.resetPlayer(this);
					}
					// complete all counters at once
					for (int i = 0; i < 3; i++) {
						int layer = this.slots[i].layer;
						this.scene.clearFlags(layer, 4096);
						int diff = this.slots[i].target - this.slots[i].value;
						this.scene.setEntryFlags(layer, 2, diff);
						int gain = this.slots[i].endX - this.slots[i].startX;
						this.scene.setEntryFlags(layer, 3, gain);
						this.scene.setEntryFlags(7, 3, gain);
						this.scene.setLastValue(8, gain);
					}
					resetTimer();
					if (this.finished != 1) {
						AGR.getInstance().audioPlayer.play(36);
					}
					this.phase = 4;
					this.scene.paint(AGR.getInstance().canvas.getGraphics(), true, null);
					onTick();
					if (code != 6 && code != 11) {
						break;
					}
				}
				complete();
				return;
			default:
				return;
			}
			break;
		case 4:
			this.internalManager.clearScreen();
			if (AGR.getInstance().settingsA != null) {
				AGR.getInstance().settingsA.resumeTimed(false);
			}
			if (this.scene != null) {
				this.scene.stopScroll();
			}
			break;
		case 5:
			if (this.internalComponentFlags == 2) {
				TimedAction.resetPlayer(this);
			} else {
				onPaint(null);
				AGR.getInstance().repaint();
				this.scene.finishScroll();
				AGR.getInstance().settingsA.pauseTimed(true);
				if (this.stage == 3) {
					resetTimer();
				}
			}
			onTick();
			return;
		default:
			break;
		}
	}

	final void onTick() {
		if (AGR.getInstance().exiting) {
			return;
		}

		if (this.internalComponentFlags == 2) {
			AGR.getInstance().gameLoop.idleDelay = this.overlay.tryPerform(this);
		}

		if (this.internalComponentFlags == 3) {
			this.scene.render(AGR.getInstance().canvas.getGraphics());

			if (this.stage < 3) {
				ElapsedTimer timer = AGR.getInstance().settingsA;
				Segment seg = this.slots[this.stage];
				timer.accumulate(-1);
				switch (this.phase) {
				case 0: // initial wait
					if (timer.hasAtLeast(this.inputCounter, seg.widthFull)) {
						this.inputCounter = timer.total(false);
						this.phase = 1;
						this.scene.clearFlags(seg.layer, 4096);
					}
					break;
				case 1:
					if (timer.hasAtLeast(this.inputCounter, seg.interval)) {
						this.inputCounter = timer.total(false);
						this.phase = 2;
						AGR.getInstance().audioPlayer.play(35);
					}
					break;
				case 2:
					if (timer.hasAtLeast(this.inputCounter, seg.delay)) {
						this.inputCounter = timer.total(false);
						// the last step is shortened so the value stops at the target
						if (seg.step >= 0 && seg.value + seg.step >= seg.target) {
							seg.speed = (seg.target - seg.value) * seg.speed / Math.abs(seg.step);
							seg.value = seg.target;
						} else if (seg.step < 0 && seg.value + seg.step <= seg.target) {
							seg.speed = (seg.value - seg.target) * seg.speed / Math.abs(seg.step);
							seg.value = seg.target;
						} else {
							seg.value += seg.step;
						}
						seg.startX += seg.speed;
						this.scene.setEntryFlags(seg.layer, 2, seg.step);
						this.scene.setEntryFlags(seg.layer, 3, seg.speed);
						this.scene.setEntryFlags(7, 3, seg.speed);
						this.scene.setLastValue(8, seg.speed);
						if (seg.value == seg.target) {
							this.phase = 3;
						}
					}
					break;
				case 3:
					if (timer.hasAtLeast(this.inputCounter, seg.holdTime)) {
						this.inputCounter = timer.total(false);
						this.stage++;
						if (this.stage == 3) {
							resetTimer();
							AGR.getInstance().audioPlayer.play(36);
							this.finished = 1;
							this.phase = 4;
							break;
						}
						this.phase = 0;
					}
					break;
				case 4:
					this.finished = 1;
					this.stage = 3;
					break;
				default:
					break;
				}
			}

			if (this.phase == 4 && !this.scene.isEnabled(9)) {
				this.scene.clearFlags(9, 4096);
				this.scene.sendTouch(9, 0, 0, -85);
				if (this.scene.getItem(9).children.size() > 0) {
					this.scene.getItem(9).broadcast(9, false, false, 0, 0, 0, null, null, null);
				}
			}

			if (this.phase == 4) {
				// the whole tally has finished
				this.scene.context.stopped = false;
				if (this.scene.getItem(9).children.size() > 0) {
					this.scene.getItem(9).broadcast(16, false, false, 0, 0, 0, null, null, null);
				}
				if (!this.scene.context.stopped && !this.scene.isBlocked(9)) {
					this.scene.sendScroll(9, -1, 500, true);
				}
			}

			AGR.getInstance().gameLoop.idleDelay = 25;
			AGR.getInstance().repaint();
		}
	}

	private void resetTimer() {
		this.drawingStopwatch.restart();
		this.internalOldPivot = 45000;
	}

	final void complete() {
		int[] next = {2, 0};
		int col = AGR.getInstance().layout.getHeight();
		int row = AGR.getInstance().layout.getWidth();
		if (AGR.getInstance().exiting) {
			return;
		}
		if (AGR.getInstance().board.getTime(col, row) == 1) {
			AGR.getInstance().checkLevelAccess(3, 0, next);
		}
		AGR.getInstance().resetGame(true, false, false, false);
		this.internalManager.setScreen(next[0], next[1]);
	}
}
