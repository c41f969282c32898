class LevelScreen extends BaseComponent {
	private ItemList scene;

	// ── Stage tracking ──
	private int finished;       // 1 = result processed
	private int phase;        // 0=wait, 1=pause, 2=count, 3=hold, 4=done
	                          // 4=all stages complete, result processed
	private Segment[] slots = new Segment[3]; // [0]=bonus, [1]=moves, [2]=time
	private int inputCounter; // timer timestamp at phase entry
	private int stage;    // current stage index 0..2, 3 when all are counted
	private char[][] digitBuffers = new char[3][11]; // text of the previous records
	private String levelTitle; // title text followed by "column-row"
	private Sprite pattern; // icon shown for a new record
	private Viewport overlay = new Viewport(-16, 0, 16711935);

	LevelScreen() {
		super(3, AGR.getInstance().screens);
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
		return AGR.getInstance().strings.values[index];
	}

	final void close() {
		AGR.getInstance().sound.play(34);
		this.scene.setActive(false);
		AGR.getInstance().elapsedTimer.restart();
		this.scene.dispose();
	}

	final void enter(int prev) {
		super.enter(prev);

		int bonus = AGR.getInstance().layout.getBonus();
		int col = AGR.getInstance().layout.getColumn();
		int row = AGR.getInstance().layout.getRow();
		int time = AGR.getInstance().layout.getTime();
		int moves = AGR.getInstance().layout.getMoves();
		int score = AGR.getInstance().layout.getScore();
		int totalScore = AGR.getInstance().progress.totalScore;
		Progress progress = AGR.getInstance().progress;
		resetState();

		// 关卡标题
		int titleCol = AGR.getInstance().layout.getColumn();
		int titleRow = AGR.getInstance().layout.getRow();
		AGR.getInstance().setCurrentStage(AGR.getInstance().stageInfo.lookup(titleCol, titleRow));
		this.levelTitle = new StringBuffer().append(loadLabelText(8)).append(" ").append(String.valueOf(titleCol))
				.append("-").append(String.valueOf(titleRow)).toString();
		this.pattern = Sprite.load(96, 1);

		this.scene = AGR.getInstance().menuFactory.createList(AGR.getInstance().screenRect, AGR.getInstance().backdrop,
				2, this.levelTitle, 7, 0, 7, 4, 7, 0);
		AGR.getInstance().menuFactory.applyStyle(this.scene, 2, 8);
		this.scene.setMargins(8, 8, 4, 0, 8, 8, 0);
		this.scene.addText(0, null);
		this.scene.addLabel(256, loadLabelText(0), 0, -1, AGR.getInstance().titleFont, null);
		this.scene.addText(0, null);
		this.scene.addSeparator(16711935, 8);
		this.scene.addText(0, null);
		this.scene.indent(0);
		this.scene.addText(256, loadLabelText(75));
		this.scene.addText(256, loadLabelText(73));
		this.scene.addText(256, loadLabelText(74));

		// bonus counter
		Segment seg = this.slots[0];
		seg.value = 0;
		seg.target = bonus;
		seg.endX = bonus * this.slots[0].speed / this.slots[0].step;
		int gained = 0 + seg.endX;
		this.scene.addText(4096, null);
		this.scene.addText(1024, loadLabelText(76));
		this.scene.indent(0);
		this.scene.addCounter(1280, seg.value, seg.target, seg.value);
		this.scene.addCounter(1280, seg.startX, seg.endX, seg.startX);

		// moves counter
		seg = this.slots[1];
		seg.value = Math.max(3000, moves);
		seg.target = moves;
		seg.endX = UiStyles.timeLeft(moves);
		gained = gained + seg.endX;
		this.scene.addText(4096, null);
		this.scene.addText(1024, loadLabelText(77));
		if (progress.isNewMovesRecord(col, row, moves)) {
			this.scene.addIcon(1284, this.pattern);
			AGR.getInstance().newMovesRecord = 1;
		} else {
			progress.formatMovesRecord(col, row, this.digitBuffers[0]);
			this.scene.addChars(1280, this.digitBuffers[0]);
			AGR.getInstance().newMovesRecord = 0;
		}
		this.scene.addCounter(17664, seg.target, seg.value, seg.value);
		this.scene.addCounter(1280, seg.startX, seg.endX, seg.startX);

		// time counter
		seg = this.slots[2];
		seg.value = Math.max(300, time);
		seg.target = time;
		seg.endX = UiStyles.scaledTimeLeft(time);
		gained = gained + seg.endX;
		this.scene.addText(4096, null);
		this.scene.addText(1024, loadLabelText(78));
		if (progress.isNewTimeRecord(col, row, time)) {
			this.scene.addIcon(1284, this.pattern);
			AGR.getInstance().newTimeRecord = 1;
		} else {
			progress.formatTimeRecord(col, row, this.digitBuffers[1]);
			this.scene.addChars(1280, this.digitBuffers[1]);
			AGR.getInstance().newTimeRecord = 0;
		}
		this.scene.addCounter(1280, seg.target, seg.value, seg.value);
		this.scene.addCounter(1280, seg.startX, seg.endX, seg.startX);

		this.scene.addText(0, null);
		this.scene.addSeparator(16711935, 8);

		// level score
		int newScore = Math.min(score + gained, 65535);
		this.scene.addText(0, null);
		this.scene.addText(1024, loadLabelText(79));
		if (progress.isNewScoreRecord(col, row, newScore)) {
			this.scene.addIcon(1284, this.pattern);
			AGR.getInstance().newScoreRecord = 1;
		} else {
			Util.setChars(this.digitBuffers[2], 0, String.valueOf(progress.getScoreRecord(col, row)));
			this.scene.addChars(1280, this.digitBuffers[2]);
			AGR.getInstance().newScoreRecord = 0;
		}
		this.scene.indent(0);
		this.scene.addCounter(1280, score, newScore, score);

		// total score
		int newTotal = Math.min(totalScore + gained, 9999999);
		this.scene.addText(0, null);
		this.scene.addText(1024, loadLabelText(80));
		this.scene.addCounter(512, totalScore, newTotal, totalScore);
		this.scene.addText(4096, null);
		this.scene.addText(256, loadLabelText(100));
		this.scene.layout();
		this.scene.build();

		// store the results of this level
		progress.levels[col - 1][row - 1].playCount++;
		if (progress.levels[col - 1][row - 1].playCount > 999) {
			progress.levels[col - 1][row - 1].playCount = 999;
		}
		if (progress.isNewMovesRecord(col, row, moves)) {
			progress.levels[col - 1][row - 1].bestMoves = moves;
		}
		if (progress.isNewTimeRecord(col, row, time)) {
			progress.levels[col - 1][row - 1].bestTime = (short) time;
		}
		if (progress.isNewScoreRecord(col, row, newScore)) {
			progress.setScoreRecord(col, row, newScore);
		}
		progress.addScore(gained);
		progress.applyLevelAdvance(1, false, true, true);
		SaveManager.getInstance().persist();

		AGR.getInstance().keyQueue.clear();
		this.overlay.begin(AGR.getInstance(), this);
		this.offset = 2;
		update();
	}

	final void leave(int next) {
		AGR.getInstance().sound.stopAll(false);
		this.navigator.cancel();
		AGR.getInstance().cleanup();
		if (AGR.getInstance().menuFactory != null) {
			AGR.getInstance().menuFactory.release(true);
		}
		this.scene = null;
		this.pattern = null;
		super.leave(next);
	}

	final void render(Rect2 clip) {
		AGR.getInstance().backdrop.draw(AGR.getInstance().canvas.getGraphics(), null);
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
					if (this.offset == 2) {
						TimedAction.resetPlayer(this);
					}
					// complete all counters at once
					for (int i = 0; i < 3; i++) {
						int layer = this.slots[i].layer;
						this.scene.clearFlags(layer, 4096);
						int diff = this.slots[i].target - this.slots[i].value;
						this.scene.writeValue(layer, 2, diff);
						int gain = this.slots[i].endX - this.slots[i].startX;
						this.scene.writeValue(layer, 3, gain);
						this.scene.writeValue(7, 3, gain);
						this.scene.setSlotValue(8, gain);
					}
					resetTimer();
					if (this.finished != 1) {
						AGR.getInstance().sound.play(36);
					}
					this.phase = 4;
					this.scene.paint(AGR.getInstance().canvas.getGraphics(), true, null);
					update();
					if (code != 6 && code != 11) {
						break;
					}
				}
				finishStage();
				return;
			default:
				return;
			}
			break;
		case 4:
			this.navigator.cancel();
			if (AGR.getInstance().elapsedTimer != null) {
				AGR.getInstance().elapsedTimer.resume(false);
			}
			if (this.scene != null) {
				this.scene.resetGL();
			}
			break;
		case 5:
			if (this.offset == 2) {
				TimedAction.resetPlayer(this);
			} else {
				render(null);
				AGR.getInstance().renderFrame();
				this.scene.refresh();
				AGR.getInstance().elapsedTimer.yield(true);
				if (this.stage == 3) {
					resetTimer();
				}
			}
			update();
			return;
		default:
			break;
		}
	}

	final void update() {
		if (AGR.getInstance().exiting) {
			return;
		}

		if (this.offset == 2) {
			AGR.getInstance().frameTimer.interval = this.overlay.checkReady(this);
		}

		if (this.offset == 3) {
			this.scene.draw(AGR.getInstance().canvas.getGraphics());

			if (this.stage < 3) {
				ElapsedTimer timer = AGR.getInstance().elapsedTimer;
				Segment seg = this.slots[this.stage];
				timer.update(-1);
				switch (this.phase) {
				case 0: //初始
					if (timer.shouldContinue(this.inputCounter, seg.widthFull)) {
						this.inputCounter = timer.now(false);
						this.phase = 1;
						this.scene.clearFlags(seg.layer, 4096);
					}
					break;
				case 1:
					if (timer.shouldContinue(this.inputCounter, seg.interval)) {
						this.inputCounter = timer.now(false);
						this.phase = 2;
						AGR.getInstance().sound.play(35);
					}
					break;
				case 2:
					if (timer.shouldContinue(this.inputCounter, seg.delay)) {
						this.inputCounter = timer.now(false);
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
						this.scene.writeValue(seg.layer, 2, seg.step);
						this.scene.writeValue(seg.layer, 3, seg.speed);
						this.scene.writeValue(7, 3, seg.speed);
						this.scene.setSlotValue(8, seg.speed);
						if (seg.value == seg.target) {
							this.phase = 3;
						}
					}
					break;
				case 3:
					if (timer.shouldContinue(this.inputCounter, seg.holdTime)) {
						this.inputCounter = timer.now(false);
						this.stage++;
						if (this.stage == 3) {
							resetTimer();
							AGR.getInstance().sound.play(36);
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

			if (this.phase == 4 && !this.scene.isVisible(9)) {
				this.scene.clearFlags(9, 4096);
				this.scene.offsetItem(9, 0, 0, -85);
				if (this.scene.getItem(9).children.size() > 0) {
					this.scene.getItem(9).animate(9, false, false, 0, 0, 0, null, null, null);
				}
			}

			if (this.phase == 4) {
				//流程完全结束
				this.scene.state.busy = false;
				if (this.scene.getItem(9).children.size() > 0) {
					this.scene.getItem(9).animate(16, false, false, 0, 0, 0, null, null, null);
				}
				if (!this.scene.state.busy && !this.scene.isFinished(9)) {
					this.scene.dispatchEvent(9, -1, 500, true);
				}
			}

			AGR.getInstance().frameTimer.interval = 25;
			AGR.getInstance().renderFrame();
		}
	}

	private void resetTimer() {
		this.idleTimer.reset();
		this.idleTimeout = 45000;
	}

	final void finishStage() {
		int[] next = {2, 0};
		int col = AGR.getInstance().layout.getColumn();
		int row = AGR.getInstance().layout.getRow();
		if (AGR.getInstance().exiting) {
			return;
		}
		if (AGR.getInstance().progress.getLevelStatus(col, row) == 1) {
			AGR.getInstance().showDialog(3, 0, next);
		}
		AGR.getInstance().saveSettings(true, false, false, false);
		this.navigator.switchTo(next[0], next[1]);
	}
}
