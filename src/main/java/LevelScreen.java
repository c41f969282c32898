/**
 * Runs the level-results tally. onEnter reads the finished level's stats and builds an ItemList
 * with rows for coin bonus, time, moves, level score and total score, showing a medal or the
 * stored record beside each. It then writes the new records and saves before starting the entry
 * transition. Once transitionState is 3, onTick moves counters[counter] through phases 0 to 3
 * against the play clock, stepping its value field and adding its bonus to its own row and to rows
 * 7 and 8. After the third counter, phase is 4 and row 9 is brought in. handleEvent can skip the
 * tally at once, and a later press calls complete.
 */
class LevelScreen extends BaseComponent {
	private ItemList scene;

	// ── Tally tracking ──
	private int finished;       // 1 = result processed
	private int phase;        // 0=wait, 1=pause, 2=count, 3=hold, 4=done
	                          // 4=all counters done, result processed
	private Segment[] counters = new Segment[3]; // [0]=bonus, [1]=time, [2]=moves
	private int phaseStart; // timer timestamp at phase entry
	private int counter;    // current counter index 0..2, 3 when all are counted
	private char[][] digitBuffers = new char[3][11]; // text of the previous records
	private String levelTitle; // title text followed by "level-stage"
	private Sprite medal; // icon shown for a new record
	/**
	 * Entry transition: onEnter starts it, and onTick advances it with tryPerform while
	 * transitionState is 2.
	 */
	private Viewport transition = new Viewport(-16, 0, 16711935);

	LevelScreen() {
		super(3, AGR.getInstance().screenManager);
		for (int i = 0; i < 3; i++) {
			this.counters[i] = new Segment();
		}
		resetState();
	}

	/**
	 * Restores every counter's timing, step and bonus values. This is needed on each entry because
	 * the last counting step in onTick overwrites bonusPerStep. Timings are play-clock
	 * milliseconds: revealDelay before flag 4096 is cleared on the row, interval before counting
	 * starts, delay between steps, and holdTime after the target is reached.
	 */
	private void resetState() {
		this.scene = null;
		this.medal = null;
		// The coin bonus counts up from 0 by 2, worth 200 per step, so each coin is worth 100.
		this.counters[0].revealDelay = 1000;
		this.counters[0].interval = 500;
		this.counters[0].holdTime = 0;
		this.counters[0].delay = 100;
		this.counters[0].step = 2;
		this.counters[0].bonusPerStep = 200;
		this.counters[0].value = 0;
		this.counters[0].target = 0;
		this.counters[0].bonus = 0;
		this.counters[0].finalBonus = 0;
		this.counters[0].row = 3;
		// Time counts down by 300 per step, with 300 bonus for each full step.
		this.counters[1].revealDelay = 1000;
		this.counters[1].interval = 500;
		this.counters[1].holdTime = 0;
		this.counters[1].delay = 100;
		this.counters[1].step = -300;
		this.counters[1].bonusPerStep = 300;
		this.counters[1].value = 0;
		this.counters[1].target = 0;
		this.counters[1].bonus = 0;
		this.counters[1].finalBonus = 0;
		this.counters[1].row = 4;
		// Moves count down by 30 per step; this is the only counter that holds 500 ms before the
		// tally finishes.
		this.counters[2].revealDelay = 1000;
		this.counters[2].interval = 500;
		this.counters[2].holdTime = 500;
		this.counters[2].delay = 100;
		this.counters[2].step = -30;
		this.counters[2].bonusPerStep = 300;
		this.counters[2].value = 0;
		this.counters[2].target = 0;
		this.counters[2].bonus = 0;
		this.counters[2].finalBonus = 0;
		this.counters[2].row = 5;
		this.phaseStart = 0;
		this.counter = 0;
		this.phase = 0;
		this.finished = 0;
	}

	private static String loadLabelText(int index) {
		return AGR.getInstance().stringTable.strings[index];
	}

	/**
	 * Restarts the play clock so its elapsed time begins at 0, matching the phaseStart of 0 set by
	 * resetState, then starts the scene timer.
	 */
	final void onTransitionEnd() {
		AGR.getInstance().audioPlayer.play(34);
		this.scene.notifyLeave(false);
		AGR.getInstance().playClock.restart();
		this.scene.startTimer();
	}

	final void onEnter(int previous) {
		super.onEnter(previous);

		int bonus = AGR.getInstance().stats.getCoins();
		int level = AGR.getInstance().stats.getLevel();
		int stage = AGR.getInstance().stats.getStage();
		int moves = AGR.getInstance().stats.getMoves();
		int time = AGR.getInstance().stats.getTime();
		int score = AGR.getInstance().stats.getScore();
		int totalScore = AGR.getInstance().progress.totalScore;
		StageProgress progress = AGR.getInstance().progress;
		resetState();

		// level title
		AGR.getInstance().showLevel(AGR.getInstance().levels.getBackground(level, stage));
		// For level 3, stage 2 this gives string 8 of the table followed by a space and 3-2.
		this.levelTitle = new StringBuffer().append(loadLabelText(8)).append(" ").append(String.valueOf(level))
				.append("-").append(String.valueOf(stage)).toString();
		this.medal = Sprite.load(96, 1);

		this.scene = AGR.getInstance().styles.createListOptions(AGR.getInstance().screenBounds, AGR.getInstance().renderer,
				2, this.levelTitle, 7, 0, 7, 4, 7, 0);
		AGR.getInstance().styles.applyStyleAt(this.scene, 2, 8);
		this.scene.setVerticalPadding(8, 8, 4, 0, 8, 8, 0);
		// Counting addRow calls from 0, the counters land in rows 3 to 5, level score in row 7,
		// total score in row 8 and the closing label in row 9. These are the indices used by
		// counters[].row, onTick and handleEvent, so adding or removing a row here shifts them
		// all.
		this.scene.addRow(0, null);
		this.scene.addObjectItemFull(256, loadLabelText(0), 0, -1, AGR.getInstance().fontLarge, null);
		this.scene.addRow(0, null);
		this.scene.addIntegerItem(16711935, 8);
		this.scene.addRow(0, null);
		this.scene.addEmptyCell(0);
		this.scene.addObjectItem(256, loadLabelText(75));
		this.scene.addObjectItem(256, loadLabelText(73));
		this.scene.addObjectItem(256, loadLabelText(74));

		// bonus counter
		Segment seg = this.counters[0];
		seg.value = 0;
		seg.target = bonus;
		// Coins times 200, divided by 2: for example, 7 coins give 700, the same total that the
		// stepping in onTick reaches (200+200+200+100).
		seg.finalBonus = bonus * seg.bonusPerStep / seg.step;
		int gained = seg.finalBonus;
		// Added with flag 4096, which onTick clears when this counter's wait phase ends; column 2
		// is the stepped value field and column 3 the bonus field.
		this.scene.addRow(4096, null);
		this.scene.addObjectItem(1024, loadLabelText(76));
		this.scene.addEmptyCell(0);
		this.scene.addNumberField(1280, seg.value, seg.target, seg.value);
		this.scene.addNumberField(1280, seg.bonus, seg.finalBonus, seg.bonus);

		// time counter
		seg = this.counters[1];
		// Counts down from at least 3000 to the actual time; a time of 3000 or more starts at its
		// target and finishes in one zero-bonus step.
		seg.value = Math.max(3000, time);
		seg.target = time;
		seg.finalBonus = UiStyles.timeBonus(time);
		gained = gained + seg.finalBonus;
		this.scene.addRow(4096, null);
		this.scene.addObjectItem(1024, loadLabelText(77));
		// A beaten record shows the medal; otherwise the stored best is formatted into this
		// screen's buffer, and that buffer is what the item displays.
		if (progress.beatsBestTime(level, stage, time)) {
			this.scene.addValueItem(1284, this.medal);
			AGR.getInstance().counterP = 1;
		} else {
			progress.formatBestTime(level, stage, this.digitBuffers[0]);
			this.scene.addObjectItem(1280, this.digitBuffers[0]);
			AGR.getInstance().counterP = 0;
		}
		this.scene.addNumberField(17664, seg.target, seg.value, seg.value);
		this.scene.addNumberField(1280, seg.bonus, seg.finalBonus, seg.bonus);

		// moves counter
		seg = this.counters[2];
		// Same scheme as time, counting from at least 300 down to the move count.
		seg.value = Math.max(300, moves);
		seg.target = moves;
		seg.finalBonus = UiStyles.movesBonus(moves);
		gained = gained + seg.finalBonus;
		this.scene.addRow(4096, null);
		this.scene.addObjectItem(1024, loadLabelText(78));
		if (progress.beatsFewestMoves(level, stage, moves)) {
			this.scene.addValueItem(1284, this.medal);
			AGR.getInstance().counterQ = 1;
		} else {
			progress.formatFewestMoves(level, stage, this.digitBuffers[1]);
			this.scene.addObjectItem(1280, this.digitBuffers[1]);
			AGR.getInstance().counterQ = 0;
		}
		this.scene.addNumberField(1280, seg.target, seg.value, seg.value);
		this.scene.addNumberField(1280, seg.bonus, seg.finalBonus, seg.bonus);

		this.scene.addRow(0, null);
		this.scene.addIntegerItem(16711935, 8);

		// level score
		int newScore = Math.min(score + gained, 65535);
		this.scene.addRow(0, null);
		this.scene.addObjectItem(1024, loadLabelText(79));
		if (progress.beatsBestScore(level, stage, newScore)) {
			this.scene.addValueItem(1284, this.medal);
			AGR.getInstance().counterR = 1;
		} else {
			Util.copyString(this.digitBuffers[2], 0, String.valueOf(progress.getBestScore(level, stage)));
			this.scene.addObjectItem(1280, this.digitBuffers[2]);
			AGR.getInstance().counterR = 0;
		}
		this.scene.addEmptyCell(0);
		this.scene.addNumberField(1280, score, newScore, score);

		// total score
		int newTotal = Math.min(totalScore + gained, 9999999);
		this.scene.addRow(0, null);
		this.scene.addObjectItem(1024, loadLabelText(80));
		this.scene.addNumberField(512, totalScore, newTotal, totalScore);
		this.scene.addRow(4096, null);
		this.scene.addObjectItem(256, loadLabelText(100));
		this.scene.layout();
		this.scene.reset();

		// store the results of this level
		progress.records[level - 1][stage - 1].wins++;
		if (progress.records[level - 1][stage - 1].wins > 999) {
			progress.records[level - 1][stage - 1].wins = 999;
		}
		if (progress.beatsBestTime(level, stage, time)) {
			progress.records[level - 1][stage - 1].bestTime = time;
		}
		if (progress.beatsFewestMoves(level, stage, moves)) {
			progress.records[level - 1][stage - 1].fewestMoves = (short) moves;
		}
		if (progress.beatsBestScore(level, stage, newScore)) {
			progress.setBestScore(level, stage, newScore);
		}
		// Adds the summed bonuses of all three counters to the running total.
		progress.addScore(gained);
		progress.stepStage(1, false, true, true);
		SaveManager.getInstance().saveSettings();

		AGR.getInstance().softKeyPanel.showRightKey();
		// Starts the entry transition; the tally itself only animates once transitionState is 3.
		this.transition.run(AGR.getInstance(), this);
		this.transitionState = 2;
		onTick();
	}

	final void onExit(int next) {
		// Releases audio, cancels the pending timeout and drops the scene and medal, so the next
		// entry rebuilds them.
		AGR.getInstance().audioPlayer.release(false);
		this.manager.cancelTimeout();
		AGR.getInstance().clearScene();
		if (AGR.getInstance().styles != null) {
			AGR.getInstance().styles.clearCaches(true);
		}
		this.scene = null;
		this.medal = null;
		super.onExit(next);
	}

	final void onPaint(Rect2 clip) {
		// Paints the background renderer first, then the tally list on top.
		AGR.getInstance().renderer.paintAll(AGR.getInstance().canvas.getGraphics(), null);
		this.scene.paint(AGR.getInstance().canvas.getGraphics(), true, null);
	}

	/**
	 * Type 7 is handled as type 1 with code 5. Codes 5, 6, 11 and 53 first skip the tally. Codes 6
	 * and 11 also leave at once. Codes 5 and 53 stop after the skip, so complete runs on a later
	 * press, once onTick has set finished to 1.
	 */
	final void handleEvent(int type, int code, int extra) {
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
					if (this.transitionState == 2) {
						TimedAction.finishTransition(this);
					}
					// complete all counters at once
					for (int i = 0; i < 3; i++) {
						int row = this.counters[i].row;
						this.scene.clearFlags(row, 4096);
						int diff = this.counters[i].target - this.counters[i].value;
						this.scene.stepEntry(row, 2, diff);
						int gain = this.counters[i].finalBonus - this.counters[i].bonus;
						this.scene.stepEntry(row, 3, gain);
						this.scene.stepEntry(7, 3, gain);
						this.scene.stepLastEntry(8, gain);
					}
					// Restarts the 45000 ms timeout now that the tally is complete.
					resetTimer();
					if (this.finished != 1) {
						AGR.getInstance().audioPlayer.play(36);
					}
					this.phase = 4;
					this.scene.paint(AGR.getInstance().canvas.getGraphics(), true, null);
					// onTick applies phase 4: it sets finished, sets counter to 3 and brings in
					// row 9.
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
			// Pause event: cancels the timeout and pauses the play clock and the scene timer, each
			// guarded against null.
			this.manager.cancelTimeout();
			if (AGR.getInstance().playClock != null) {
				AGR.getInstance().playClock.pause(false);
			}
			if (this.scene != null) {
				this.scene.pauseTimer();
			}
			break;
		case 5:
			// Resume event: a still-running entry transition is finished at once. Otherwise the
			// screen is repainted and the timers resumed, and a finished tally gets a fresh
			// timeout.
			if (this.transitionState == 2) {
				TimedAction.finishTransition(this);
			} else {
				onPaint(null);
				AGR.getInstance().repaint();
				this.scene.resumeTimer();
				AGR.getInstance().playClock.resume(true);
				if (this.counter == 3) {
					resetTimer();
				}
			}
			onTick();
			return;
		default:
			break;
		}
	}

	/**
	 * Called from onEnter, handleEvent and per frame; it drives the transition in state 2 and the
	 * tally in state 3, asking for a 25 ms idle delay while the tally shows.
	 */
	final void onTick() {
		if (AGR.getInstance().exiting) {
			return;
		}

		if (this.transitionState == 2) {
			AGR.getInstance().gameLoop.idleDelay = this.transition.tryPerform(this);
		}

		if (this.transitionState == 3) {
			this.scene.render(AGR.getInstance().canvas.getGraphics());

			if (this.counter < 3) {
				ElapsedTimer timer = AGR.getInstance().playClock;
				Segment seg = this.counters[this.counter];
				// Each phase below compares the clock's total with phaseStart plus the segment's
				// duration, and resets phaseStart to that total when the phase changes.
				timer.accumulate(-1);
				switch (this.phase) {
				case 0: // initial wait
					// Phase 0 waits revealDelay, then clears flag 4096 on the counter's row.
					if (timer.hasAtLeast(this.phaseStart, seg.revealDelay)) {
						this.phaseStart = timer.total(false);
						this.phase = 1;
						this.scene.clearFlags(seg.row, 4096);
					}
					break;
				case 1:
					// Phase 1 waits interval, then plays sound 35 as counting begins.
					if (timer.hasAtLeast(this.phaseStart, seg.interval)) {
						this.phaseStart = timer.total(false);
						this.phase = 2;
						AGR.getInstance().audioPlayer.play(35);
					}
					break;
				case 2:
					if (timer.hasAtLeast(this.phaseStart, seg.delay)) {
						this.phaseStart = timer.total(false);
						// the last step is shortened so the value stops at the target
						if (seg.step >= 0 && seg.value + seg.step >= seg.target) {
							seg.bonusPerStep = (seg.target - seg.value) * seg.bonusPerStep / Math.abs(seg.step);
							seg.value = seg.target;
						} else if (seg.step < 0 && seg.value + seg.step <= seg.target) {
							seg.bonusPerStep = (seg.value - seg.target) * seg.bonusPerStep / Math.abs(seg.step);
							seg.value = seg.target;
						} else {
							seg.value += seg.step;
						}
						seg.bonus += seg.bonusPerStep;
						// The bonus goes to the counter's own row, to level score (row 7, column
						// 3) and to the last entry of total score (row 8).
						this.scene.stepEntry(seg.row, 2, seg.step);
						this.scene.stepEntry(seg.row, 3, seg.bonusPerStep);
						this.scene.stepEntry(7, 3, seg.bonusPerStep);
						this.scene.stepLastEntry(8, seg.bonusPerStep);
						if (seg.value == seg.target) {
							this.phase = 3;
						}
					}
					break;
				case 3:
					// Phase 3 holds for holdTime, then moves to the next counter. After the third
					// counter, the timeout restarts, sound 36 plays and finished is set.
					if (timer.hasAtLeast(this.phaseStart, seg.holdTime)) {
						this.phaseStart = timer.total(false);
						this.counter++;
						if (this.counter == 3) {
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
					// Reached when handleEvent forced phase 4 mid-tally: marks the tally finished
					// and stops further counting.
					this.finished = 1;
					this.counter = 3;
					break;
				default:
					break;
				}
			}

			// Runs once on entering phase 4: row 9 loses flag 4096, slideInNow is called with
			// offset -85, and its children get event 9.
			if (this.phase == 4 && !this.scene.isEnabled(9)) {
				this.scene.clearFlags(9, 4096);
				this.scene.slideInNow(9, 0, 0, -85);
				if (this.scene.getItem(9).children.size() > 0) {
					this.scene.getItem(9).broadcast(9, false, false, 0, 0, 0, null, null, null);
				}
			}

			if (this.phase == 4) {
				// the whole tally has finished
				this.scene.context.busy = false;
				if (this.scene.getItem(9).children.size() > 0) {
					this.scene.getItem(9).broadcast(16, false, false, 0, 0, 0, null, null, null);
				}
				if (!this.scene.context.busy && !this.scene.isSliding(9)) {
					this.scene.startBlink(9, -1, 500, true);
				}
			}

			AGR.getInstance().gameLoop.idleDelay = 25;
			AGR.getInstance().repaint();
		}
	}

	/**
	 * Restarts the inherited timeoutClock, with 45000 ms set in timeoutMillis.
	 */
	private void resetTimer() {
		this.timeoutClock.restart();
		this.timeoutMillis = 45000;
	}

	/**
	 * Goes to screen 2, 0 by default. When getWins reports 1, chooseNextScreen receives the array
	 * and can write another target into it. The game is then reset and the screen set.
	 */
	final void complete() {
		int[] next = {2, 0};
		int level = AGR.getInstance().stats.getLevel();
		int stage = AGR.getInstance().stats.getStage();
		if (AGR.getInstance().exiting) {
			return;
		}
		if (AGR.getInstance().progress.getWins(level, stage) == 1) {
			AGR.getInstance().chooseNextScreen(3, 0, next);
		}
		AGR.getInstance().resetGame(true, false, false, false);
		this.manager.setScreen(next[0], next[1]);
	}
}
