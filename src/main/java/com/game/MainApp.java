package com.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet {
	public MainApp() {
		GameCanvas2.instance = new GameCanvas2(this);
		GameCanvas2.canvas2 = GameCanvas2.canvas;
		GameCanvas2.midlet2 = GameCanvas2.midlet;
		GameCanvas2.display = null;
	}

	public void startApp() {
		// Everything below runs only on the first start; a resume after pauseApp skips to init,
		// which clears the hold flag again.
		if (GameCanvas2.display == null) {
			GameCanvas2.display = Display.getDisplay(this);
			GameCanvas2.display.setCurrent(GameCanvas2.canvas2);
			FlagTable.collectGarbage();
			GameCanvas2.frameCounter = -1;
			GameCanvas2.flags = 0;
			GameCanvas2.canvas2.setFullScreenMode(true);
			GameCanvas2.screenWidth = 240;
			GameCanvas2.screenHeight = 320;
			// The 240x320 size is a floor: a larger canvas raises it, a smaller one keeps 240x320.
			GameCanvas2.screenWidth = Math.max(GameCanvas2.screenWidth,
					GameCanvas2.canvas2.getWidth());
			GameCanvas2.screenHeight = Math.max(GameCanvas2.screenHeight,
					GameCanvas2.canvas2.getHeight());
			FlagTable.setup(GameCanvas2.screenWidth,
					GameCanvas2.screenHeight);
			GameUi.screenWidth = GameCanvas2.screenWidth;
			GameUi.screenHeight = GameCanvas2.screenHeight;
			GameUi.setViewSize(GameUi.screenWidth, GameUi.screenHeight);
			GameCanvas2.levelData = LevelData.spriteInfo;
			GameUi.initMenu();
			// each slot record in levelData takes 9 shorts
			int offset = 0;

			int slot;
			// Four slot records are read; a third field of -1 builds the slot from its own fields,
			// while a smaller slot index with a non-negative fourth field copies that earlier
			// slot, so a record may only refer to slots before it.
			for (slot = 0; slot < 4; ++slot) {
				if (GameCanvas2.levelData[offset + 2] == -1) {
					GameUi.loadFont(slot, GameCanvas2.levelData[offset],
							GameCanvas2.levelData[offset + 1],
							GameCanvas2.levelData[offset + 4],
							GameCanvas2.levelData[offset + 5],
							GameCanvas2.levelData[offset + 6]);
					GameUi.setSlotH(slot, GameCanvas2.levelData[offset + 7]);
					GameUi.setSlotW(slot, GameCanvas2.levelData[offset + 8]);
				} else if (GameCanvas2.levelData[offset + 2] < slot
						&& GameCanvas2.levelData[offset + 3] >= 0) {
					GameUi.copyFont(slot, GameCanvas2.levelData[offset + 2],
							GameCanvas2.levelData[offset + 3]);
					GameUi.setSlotH(slot, GameCanvas2.levelData[offset + 7]);
					GameUi.setSlotW(slot, GameCanvas2.levelData[offset + 8]);
				}

				// Step past one 9-short record; slot 3 starts at offset 27, so spriteInfo must
				// hold at least 36 shorts.
				offset += 9;
			}

			GameData.loadTables();
			GameData.initMoreGames();
			GameCanvas2.prepareLayers();
			GameUi.initCache();
			GameUi.resetData();
			GameData.channelMap = Paintable.imageBank;
			GameData.mapData = LevelData.animFrames;
			GameData.animFrameTable = LevelData.frameCounts;
			GameData.lengthArray = PaletteData.actionTable;
			GameData.frameBytes = Palette.colors;
			GameData.images = new ImageFrames[1];
			GameData.gridCells = new int[7];
			GameData.frameIndices = new int[155];

			int index;
			// Every flag word starts at -1, all bits set.
			for (index = 0; index < GameData.frameIndices.length; ++index) {
				GameData.frameIndices[index] = -1;
			}

			GameData.entities = new Actor[17];

			for (index = 0; index < 17; ++index) {
				GameData.entities[index] = new Actor(index);
			}

			GameData.delays = Paintable.spriteBank;
			GameData.soundData = Paintable.tileBank;
			GameData.colOffsets = Paintable.sheetBank;
			GameUi.initAnimations();
			GameData.cellColors = Resettable.waypoints;
			GameData.stateTable = Resettable.routeTable;
			GameData.collisionTable = Resettable.routeLengths;
			GameData.animTable = Resettable.exitTable;
			GameData.terrainHeights = Resettable.exitLengths;
			GameData.terrainCosts = Resettable.linkTable;
			GameData.frameData = Resettable.linkOffsets;
			GameData.tileData = Resettable.spawnTable;
			GameData.lineWidths = Resettable.zoneTable;
			GameData.tileFlags = new short[30];
			GameData.statusCode = -1;
			GameData.mapAnimator = new Animator();
			GameData.hitAnimator = new Animator();
			GameData.missAnimator = new Animator();
			GameData.spawnTable = new int[5][4];
			GameData.slotStates = new int[10];
			GameData.viewX = -1;
			GameData.viewY = -1;
			GameData.viewWidth = -1;
			GameData.viewHeight = -1;
			GameData.selectedColumn = 0;
			// Stage 0 is below 26, so loadStage lays out widgets and returns 0 here.
			GameCanvas2.loadStage(0);
			GameCanvas2.running = true;
			GameCanvas2.canvas2.start();
		}

		GameCanvas2.instance.init();
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas2.running = false;

		// The canvas keeps its timer running: the next update pass sees running false, runs the
		// teardown, stops the canvas itself and sets 0x4000. Stopping the timer here left no pass to
		// do it, and this wait never ended. A hidden canvas (hideNotify) skips its passes, so it is
		// started again for that pass.
		MainCanvas canvas = GameCanvas2.canvas2;
		if (canvas != null && !MainCanvas.isRunning(canvas)) {
			canvas.start();
		}

		// wait until the update loop has run the teardown
		while ((GameCanvas2.flags & '\u4000') == 0) {
			Thread.yield();
		}

	}

	public void pauseApp() {
		GameCanvas2.instance.destroy();
	}
}
