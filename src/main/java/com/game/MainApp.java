/*
 * Starts the MIDlet by building the game controller, then on the first startApp binds the display,
 * fixes the screen size, loads fonts and tables, allocates the game's working arrays and actors,
 * loads stage 0 and starts the canvas timer. Later startApp calls only clear the suspended state
 * through init, pauseApp marks the game suspended, and destroyApp sets running false and waits for
 * the update loop's teardown to finish.
 */
package com.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet {
	public MainApp() {
		GameController.instance = new GameController(this);
		GameController.currentCanvas = GameController.canvas;
		GameController.currentMidlet = GameController.midlet;
		// A null display marks that first-time setup in startApp has not run yet.
		GameController.display = null;
	}

	public void startApp() {
		if (GameController.display == null) {
			GameController.display = Display.getDisplay(this);
			GameController.display.setCurrent(GameController.currentCanvas);
			FlagTable.collectGarbage();
			// Flags start at zero, so the app is neither paused, suspended nor shutting down when
			// the timer starts.
			GameController.frameCounter = -1;
			GameController.flags = 0;
			GameController.currentCanvas.setFullScreenMode(true);
			GameController.screenWidth = 240;
			GameController.screenHeight = 320;
			// The size never falls below 240 by 320: a 176 by 208 canvas still gives 240 by 320,
			// while a 360 by 640 canvas keeps 360 by 640.
			GameController.screenWidth = Math.max(GameController.screenWidth,
					GameController.currentCanvas.getWidth());
			GameController.screenHeight = Math.max(GameController.screenHeight,
					GameController.currentCanvas.getHeight());
			FlagTable.setup(GameController.screenWidth,
					GameController.screenHeight);
			GameUi.screenWidth = GameController.screenWidth;
			GameUi.screenHeight = GameController.screenHeight;
			GameUi.setViewSize(GameUi.screenWidth, GameUi.screenHeight);
			GameController.fontRecords = LevelData.fontRecords;
			GameUi.initFonts();
			// each slot record in fontRecords takes 9 shorts
			int offset = 0;

			int slot;
			for (slot = 0; slot < 4; ++slot) {
				// A record whose third field is -1 loads a new font from its own fields; otherwise
				// it copies an earlier slot's font, and a slot matching neither case keeps
				// whatever initFonts set.
				if (GameController.fontRecords[offset + 2] == -1) {
					GameUi.loadFont(slot, GameController.fontRecords[offset],
							GameController.fontRecords[offset + 1],
							GameController.fontRecords[offset + 4],
							GameController.fontRecords[offset + 5],
							GameController.fontRecords[offset + 6]);
					GameUi.setDescent(slot, GameController.fontRecords[offset + 7]);
					GameUi.setBaseline(slot, GameController.fontRecords[offset + 8]);
				} else if (GameController.fontRecords[offset + 2] < slot
						&& GameController.fontRecords[offset + 3] >= 0) {
					GameUi.copyFont(slot, GameController.fontRecords[offset + 2],
							GameController.fontRecords[offset + 3]);
					GameUi.setDescent(slot, GameController.fontRecords[offset + 7]);
					GameUi.setBaseline(slot, GameController.fontRecords[offset + 8]);
				}

				// Step past one 9-short record; slot 3 starts at offset 27, so fontRecords must
				// hold at least 36 shorts.
				offset += 9;
			}

			GameData.loadTables();
			GameData.initMoreGames();
			GameController.prepareLayers();
			GameUi.initCache();
			GameUi.resetData();
			GameData.imageBank = Paintable.imageBank;
			GameData.animFrames = LevelData.animFrames;
			GameData.animationIds = LevelData.animationIds;
			GameData.lengthArray = PaletteData.actionTable;
			GameData.facingAngles = Palette.facingAngles;
			GameData.images = new ImageFrames[1];
			GameData.gridCells = new int[7];
			GameData.frameIndices = new int[155];

			int index;
			// All frame indices start at -1.
			for (index = 0; index < GameData.frameIndices.length; ++index) {
				GameData.frameIndices[index] = -1;
			}

			GameData.entities = new Actor[17];

			// Each of the 17 actors is built with its own slot index.
			for (index = 0; index < 17; ++index) {
				GameData.entities[index] = new Actor(index);
			}

			GameData.screenRows = Paintable.screenRows;
			GameData.menuTables = Paintable.menuTables;
			GameData.screenStyles = Paintable.screenStyles;
			GameUi.initAnimations();
			GameData.damageStages = Resettable.damageStages;
			GameData.levelRows = Resettable.levelRows;
			GameData.zoneRecords = Resettable.zoneRecords;
			GameData.kindRows = Resettable.kindRows;
			GameData.bodyEntries = Resettable.bodyEntries;
			GameData.hintRows = Resettable.hintRows;
			GameData.spawnEntries = Resettable.spawnEntries;
			GameData.paletteVariants = Resettable.paletteVariants;
			GameData.markerColors = Resettable.markerColors;
			GameData.spawnQueue = new short[30];
			GameData.spawnQueueTop = -1;
			GameData.mapAnimator = new Animator();
			GameData.hitAnimator = new Animator();
			GameData.missAnimator = new Animator();
			GameData.spawnTable = new int[5][4];
			GameData.slotStates = new int[10];
			GameData.viewX = -1;
			GameData.viewY = -1;
			GameData.viewWidth = -1;
			GameData.targetPhase = -1;
			GameData.cameraTarget = 0;
			// Stage 0 is loaded before running is set and the timer starts, so the first update
			// pass already has a screen.
			GameController.loadStage(0);
			GameController.running = true;
			GameController.currentCanvas.start();
		}

		// Runs on every start, so a resume after pauseApp clears the suspended bit that destroy
		// set.
		GameController.instance.init();
	}

	public void destroyApp(boolean unconditional) {
		GameController.running = false;

		// The canvas keeps its timer running: the next update pass sees running false, runs the
		// teardown, stops the canvas itself and sets 0x4000. Stopping the timer here left no pass to
		// do it, and this wait never ended. A hidden canvas (hideNotify) skips its passes, so it is
		// started again for that pass.
		MainCanvas canvas = GameController.currentCanvas;
		if (canvas != null && !MainCanvas.isRunning(canvas)) {
			canvas.start();
		}

		// wait until the update loop has run the teardown
		while ((GameController.flags & '\u4000') == 0) {
			Thread.yield();
		}

	}

	public void pauseApp() {
		// The timer keeps calling update, which skips every frame until startApp calls init again.
		GameController.instance.destroy();
	}
}
