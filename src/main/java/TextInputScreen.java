class TextInputScreen extends BaseComponent {
	private ItemList menu;
	private String statusText;
	private TextBuffer textBuffer;
	private KeyRepeater input = new KeyRepeater();
	private int level;
	TextInputScreen() { super(4, AGR.getInstance().inputController); menu = null; statusText = null; textBuffer = null; }
	final void onEnter(int level) {
		super.onEnter(level);
		Sprite.draw(AGR.getInstance().canvas.getGraphics(), 121, AGR.getInstance().screenBounds);
		this.level = level;
		AGR.getInstance().counterN = this.level;
		AGR.getInstance().setScene(208);
		int k = this.level;
		boolean flag = false;
		TextBuffer textBuffer = new TextBuffer();
		ByteBuffer bytebuf = ByteBuffer.fromResource(Skin.getImagePath(k));
		textBuffer.chars = new char[bytebuf.data.length];
		for(int i = 0; i < bytebuf.data.length; i++)
			textBuffer.chars[i] = (char)(bytebuf.data[i] & 0xff);

		for(int i = 0; i < textBuffer.chars.length; i++) {
			if((textBuffer.chars[i] == '\r') | (textBuffer.chars[i] == '\n')) {
				textBuffer.chars[i] = '\0';
				if(flag) {
					textBuffer.length++;
					flag = false;
				}
			} else {
				flag = true;
			}
		}

		if(flag)
			textBuffer.length++;
		this.textBuffer = textBuffer;
		if(this.level == 153 || this.level == 154) {
			statusText = AGR.getInstance().paletteTable.strings[1];
		} else
		if(this.level == 152) {
			statusText = AGR.getInstance().paletteTable.strings[2];
		} else {
			statusText = AGR.getInstance().paletteTable.strings[1];
		}
		menu = AGR.getInstance().camera.buildRecord(AGR.getInstance().screenBounds, AGR.getInstance().renderer, 2, statusText, 7, 0, 7, 7, 7, 0x88000, true);
		menu.applyMetricsC(8, 8, 4, 4, 8, 8, 4);
		menu.layout();
		int i = menu.context.getPageCount();
		menu.setCapacity(i + textBuffer.length + i / 2, 1, 0);
		for(int pad = 0; pad < i; pad++) {
			menu.addInfoItem(0, (LayerNode)null);
			menu.addObjectItem(256, "");
		}

		while(textBuffer.offset < textBuffer.chars.length) {
			int j = textBuffer.offset;
			for(; textBuffer.offset < textBuffer.chars.length && textBuffer.chars[textBuffer.offset] != '\0'; textBuffer.offset++);
			for(; textBuffer.offset < textBuffer.chars.length && textBuffer.chars[textBuffer.offset] == '\0'; textBuffer.offset++);
			int l = j;
			switch(textBuffer.chars[l]) {
			case 84: // 'T'
				menu.addInfoItem(0, (LayerNode)null);
				if(textBuffer.chars[l + 1] == 0)
					menu.addObjectItem(256, (Object)null);
				else
					menu.addObjectItemAt(256, textBuffer.chars, l + 2, Util.stringLength(textBuffer.chars, l + 2));
				break;

			case 82: // 'R'
				// replace the placeholders with the total score and the entry count
				int k1 = l;
				String s2 = new String("PPPPPPP");
				String s3 = new String("XX");
				int i1 = Util.stringLength(textBuffer.chars, k1);
				String s1 = new String(textBuffer.chars, k1, i1);
				int j1;
				if((j1 = s1.indexOf(s2)) >= 0) {
					StageProgress gameUI = AGR.getInstance().board;
					int k3 = gameUI.totalScore;
					Util.copyString(textBuffer.chars, k1 + j1, (new StringBuffer()).append(String.valueOf(k3)).append(s1.substring(j1 + s2.length())).toString());
					s1 = new String(textBuffer.chars, k1, Util.stringLength(textBuffer.chars, k1));
				}
				if((j1 = s1.indexOf(s3)) >= 0) {
					LevelMap levelState = AGR.getInstance().levelState;
					int l3 = levelState.entryCount;
					Util.copyString(textBuffer.chars, k1 + j1, (new StringBuffer()).append(String.valueOf(l3)).append(s1.substring(j1 + s3.length())).toString());
				}
				menu.addInfoItem(0, (LayerNode)null);
				menu.addObjectItemAt(256, textBuffer.chars, l + 2, Util.stringLength(textBuffer.chars, l + 2));
				break;
			}
		}

		for(int pad = i / 2; pad > 0; pad--) {
			menu.addInfoItem(0, (LayerNode)null);
			menu.addObjectItem(256, "");
		}

		menu.layout();
		menu.context.setStyle(0, 0, 19);
		input.reset();
		AGR.getInstance().menuState.fillSecondRow();
		AGR.getInstance().audioPlayer.play(37);
		redraw();
		AGR.getInstance().settingsA.reset();
		AGR.getInstance().settingsA.start();
		menu.ensureScroll();
		onTick();
	}

	final void onExit(int i) {
		AGR.getInstance().audioPlayer.release(false);
		internalManager.clearScreen();
		if(AGR.getInstance().exiting)
			AGR.getInstance().clearScene();
		if(AGR.getInstance().camera != null)
			AGR.getInstance().camera.clearCaches(true);
		menu = null;
		if(textBuffer != null) {
			textBuffer.chars = null;
			textBuffer.offset = 0;
			textBuffer.length = 0;
			textBuffer = null;
		}
		super.onExit(i);
	}

	private void redraw() {
		AGR.getInstance().renderer.paintAll(AGR.getInstance().canvas.getGraphics(), null);
		menu.paint(AGR.getInstance().canvas.getGraphics(), true, null);
		AGR.getInstance().repaint();
	}

	final void handleEvent(int event, int cmd, int extra) {
		switch(event) {
		case 1: // '\001'
			switch(cmd) {
			case 5: // '\005'
			case 6: // '\006'
			case 11: // '\013'
			case 53: // '5'
				if(AGR.getInstance().settingsA.hasAtLeast(0, 2000))
					complete();
				break;
			}
			break;

		case 2: // '\002'
		case 3: // '\003'
			switch(cmd) {
			case 1: // '\001'
			case 2: // '\002'
			case 50: // '2'
			case 56: // '8'
				input.onEvent(event, cmd);
				break;
			}
			break;

		case 4: // '\004'
			internalManager.clearScreen();
			if(AGR.getInstance().settingsA != null)
				AGR.getInstance().settingsA.resumeTimed(false);
			if(menu != null) {
				menu.stopScroll();
			}
			break;
		case 5: // '\005'
			AGR.getInstance().audioPlayer.play(37);
			redraw();
			menu.finishScroll();
			AGR.getInstance().settingsA.pauseTimed(true);
			input.reset();
			onTick();
			break;

		case 9: // '\t'
			if(!menu.tryGetPosition(null)) {
				menu.scrollBy(0, -AGR.getInstance().dragDeltaY(extra));
				return;
			}
			break;

		case 8: // '\b'
			if(!AGR.getInstance().isDragging())
				if(AGR.getInstance().settingsA.hasAtLeast(0, 2000))
					complete();
			break;
		}
	}

	final void onTick() {
		int position[] = {
				-1
		};
		if(AGR.getInstance().exiting)
			return;
		switch(input.poll()) {
		case 1: // '\001'
		case 50: // '2'
			if(!menu.tryGetPosition(null))
				menu.scrollBy(0, -50);
			break;

		case 2: // '\002'
		case 56: // '8'
			if(!menu.tryGetPosition(null))
				menu.scrollBy(0, 25);
			break;
		}
		AGR.getInstance().settingsA.accumulate(-1);
		menu.render(AGR.getInstance().canvas.getGraphics());
		AGR.getInstance().repaint();
		if(menu.tryGetPosition(position) && position[0] >= 3000)
			complete();
		AGR.getInstance().gameLoop.idleDelay = 25;
	}

	final void complete() {
		int target[] = {
				2, 0
		};
		if(AGR.getInstance().exiting)
			return;
		AGR.getInstance().checkLevelAccess(4, level, target);
		internalManager.setScreen(target[0], target[1]);
	}
}
