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
			FlagTable.resetFlags();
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
			FlagTable.setScreenSize(GameCanvas2.screenWidth,
					GameCanvas2.screenHeight);
			GameUi.screenW = GameCanvas2.screenWidth;
			GameUi.screenH = GameCanvas2.screenHeight;
			GameUi.setArea(GameUi.screenW, GameUi.screenH);
			GameCanvas2.levelData = LevelData.spriteInfo;
			GameUi.initPools();
			// each slot record in levelData takes 9 shorts
			int offset = 0;

			int slot;
			// Four slot records are read; a third field of -1 builds the slot from its own fields,
			// while a smaller slot index with a non-negative fourth field copies that earlier
			// slot, so a record may only refer to slots before it.
			for (slot = 0; slot < 4; ++slot) {
				if (GameCanvas2.levelData[offset + 2] == -1) {
					GameUi.setupSlot(slot, GameCanvas2.levelData[offset],
							GameCanvas2.levelData[offset + 1],
							GameCanvas2.levelData[offset + 4],
							GameCanvas2.levelData[offset + 5],
							GameCanvas2.levelData[offset + 6]);
					GameUi.setSlotH(slot, GameCanvas2.levelData[offset + 7]);
					GameUi.setSlotW(slot, GameCanvas2.levelData[offset + 8]);
				} else if (GameCanvas2.levelData[offset + 2] < slot
						&& GameCanvas2.levelData[offset + 3] >= 0) {
					GameUi.cloneSlot(slot, GameCanvas2.levelData[offset + 2],
							GameCanvas2.levelData[offset + 3]);
					GameUi.setSlotH(slot, GameCanvas2.levelData[offset + 7]);
					GameUi.setSlotW(slot, GameCanvas2.levelData[offset + 8]);
				}

				// Step past one 9-short record; slot 3 starts at offset 27, so spriteInfo must
				// hold at least 36 shorts.
				offset += 9;
			}

			GameData.loadTables();
			GameData.initData();
			GameCanvas2.prepareLayers();
			GameUi.allocFrames();
			GameUi.clearTiles();
			GameData.paintData = Paintable.imageBank;
			GameData.animFrames = LevelData.animFrames;
			GameData.frameCounts = LevelData.frameCounts;
			GameData.actionTable = PaletteData.actionTable;
			GameData.palette = Palette.colors;
			GameData.frameSets = new ImageFrames[1];
			GameData.stats = new int[7];
			GameData.flagBits = new int[155];

			int index;
			// Every flag word starts at -1, all bits set.
			for (index = 0; index < GameData.flagBits.length; ++index) {
				GameData.flagBits[index] = -1;
			}

			GameData.actors = new Actor[17];

			for (index = 0; index < 17; ++index) {
				GameData.actors[index] = new Actor(index);
			}

			GameData.sprites = Paintable.spriteBank;
			GameData.tileMap = Paintable.tileBank;
			GameData.spriteSheet = Paintable.sheetBank;
			GameUi.allocWidgets();
			GameData.waypoints = Resettable.waypoints;
			GameData.routeTable = Resettable.routeTable;
			GameData.routeLengths = Resettable.routeLengths;
			GameData.exitTable = Resettable.exitTable;
			GameData.exitLengths = Resettable.exitLengths;
			GameData.linkTable = Resettable.linkTable;
			GameData.linkOffsets = Resettable.linkOffsets;
			GameData.spawnTable = Resettable.spawnTable;
			GameData.zoneTable = Resettable.zoneTable;
			GameData.scratchShorts = new short[30];
			GameData.currentLevel = -1;
			GameData.animA = new Animator();
			GameData.animB = new Animator();
			GameData.animC = new Animator();
			GameData.gridCells = new int[5][4];
			GameData.tempRegs = new int[10];
			GameData.slotA = -1;
			GameData.slotB = -1;
			GameData.slotC = -1;
			GameData.slotD = -1;
			GameData.mode = 0;
			// Stage 0 is below 26, so loadStage lays out widgets and returns 0 here.
			GameCanvas2.loadStage(0);
			GameCanvas2.running = true;
			GameCanvas2.canvas2.start();
		}

		GameCanvas2.instance.init();
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas2.running = false;

		GameCanvas2.canvas2.stop();
		// wait until the update loop has finished its current pass
		while ((GameCanvas2.flags & '\u4000') == 0) {
			Thread.yield();
		}

	}

	public void pauseApp() {
		GameCanvas2.instance.destroy();
	}
}
