/*
 * Runs the game on its own thread, with the canvas's paint and event callbacks on the platform
 * side. The first paint draws the splash and starts the thread. The thread loads every table once,
 * then loops: it steps the current stage or menu, asks for a repaint and caps the frame rate. On
 * exit it waits for any paint still in progress, releases all shared data and tells the MIDlet it
 * is done. The two sides take turns through bits of the shared flags word: bit 1 marks a frame
 * that is waiting to be drawn, and bit 0x2000 pauses both sides.
 */
package com.BRIMERIA;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends BaseGame implements Runnable {
	/**
	 * Milliseconds the last frame's work took, measured from its start to just before the
	 * frame-rate sleep.
	 */
	private static long frameTime;

	static MIDlet midlet;

	static GameEngine instance;

	static Display display;

	static GameScreen canvas;

	static boolean running;

	/**
	 * Image drawn by the first paint; run() releases it and sets it to null once loading is
	 * finished.
	 */
	static ImageBank splash;

	/**
	 * When true, run() loads every table before it enters the frame loop; it is cleared once
	 * loading is done.
	 */
	static boolean initPending;

	/**
	 * Makes the first drawn paint show the splash and start the game thread; render() clears it so
	 * this happens only once.
	 */
	static boolean showSplash;

	static int width;

	static int height;

	static int stage;

	static int gameState;

	static int frameCount;

	// Changed by the paint and event callbacks and by the game thread: each change is made under
	// the GameEngine.class lock, and volatile lets the waiting loops see the other thread's changes.
	static volatile int flags;

	private static short levelData[];

	/**
	 * Item labels of menu 0, taken during loading and shown in the pause overlay.
	 */
	static String menuLabels[];

	public GameEngine(MIDlet midlet) {
		super(midlet);
	}

	/**
	 * Draws only while the game thread has set bit 1, then clears that bit so the thread can start
	 * its next frame.
	 */
	public final void render(Graphics g) {
		if ((flags & 0x2000) != 0) {
			return;
		}
		if ((flags & 1) == 0) {
			return;
		}

		g.setClip(0, 0, width, height);

		// The splash is centred with the region offset: on a 176 by 208 screen it is drawn at
		// ((176 - 104) >> 1, (208 - 52) >> 1) = (36, 78).
		if (showSplash) {
			GraphicsUtil.setColor(g, 255, 255, 255);
			GraphicsUtil.fillRect(g, 0, 0, width, height);

			GraphicsUtil.drawRegion(g, splash.images[0], 0, 0,
					splash.images[0].getWidth(), splash.images[0].getHeight(),
					0, (width - 104) >> 1,
					(height - 52) >> 1);

			// The game thread starts from the first drawn paint, so all loading happens while the
			// splash is on screen.
			running = true;
			new Thread(instance).start();
			synchronized (GameEngine.class) { flags &= ~1; }
			showSplash = false;
			return;
		}

		boolean menuOverlay;

		// Bit 0x20 is set by pause() and stays set until a menu action is committed in run();
		// while it is set, only the overlay menu is drawn.
		if ((flags & 0x20) == 0) {
			menuOverlay = false;
		} else {
			GraphicsUtil.setColor(g, 0, 0, 0);
			GraphicsUtil.fillRect(g, 0, 0, MenuScreen.screenWidth,
					MenuScreen.screenHeight);

			// MenuScreen.items is swapped for the overlay labels just for this draw and then
			// restored, so the current menu's own list stays the same.
			String savedItems[] = MenuScreen.items;
			MenuScreen.items = menuLabels;
			MenuScreen.drawMenuItems(g, 0,
					(MenuScreen.menuWidth >> 1),
					(MenuScreen.menuHeight >> 1),
					0xf, 0, 0, 0);
			MenuScreen.items = savedItems;
			menuOverlay = true;
		}

		if (!menuOverlay) {
			// Stage numbers below 26 are menu screens; higher numbers are drawn as game stages.
			if (stage < 26) {
				MenuScreen.drawMenu(g);
			} else {
				GameData.drawStage(g);
			}
			synchronized (GameEngine.class) { flags &= ~0x40; }
		}

		synchronized (GameEngine.class) { flags &= ~1; }
	}

	/**
	 * Keys are ignored while bit 0x1000 or 4 is set; run() sets both before it starts releasing
	 * resources.
	 */
	public final void onKeyPressed(int keyCode) {
		if ((flags & 0x1004) != 0) {
			return;
		}
		int key = ResourceLoader.mapKey(canvas, keyCode);
		MenuScreen.handleKey(key, true);
	}

	public final void onKeyReleased(int keyCode) {
		if ((flags & 0x1004) != 0) {
			return;
		}
		int key = ResourceLoader.mapKey(canvas, keyCode);
		MenuScreen.handleKey(key, false);
	}

	public final void resume() {
		if ((flags & 0x1000) != 0) {
			return;
		}
		synchronized (GameEngine.class) { flags &= ~0x2000; }
	}

	/**
	 * Besides pausing, this sets the overlay bit, so after resume() the overlay menu shows until
	 * the player commits an action.
	 */
	public final void pause() {
		if ((flags & 0x1000) != 0) {
			return;
		}
		synchronized (GameEngine.class) { flags |= 0x2000; }
		synchronized (GameEngine.class) { flags |= 0x20; }
	}

	/**
	 * Bit 0x200 records the size change; the game thread clears it at its next stepped frame.
	 */
	public final void setSize(int w, int h) {
		if ((flags & 0x1004) != 0) {
			return;
		}
		width = w;
		height = h;
		synchronized (GameEngine.class) { flags |= 0x200; }
	}

	public final void run() {
		synchronized (GameEngine.class) { flags &= ~0x4000; }

		int stepResult;
		// One-time loading; every array read below must be in place before the first stage is
		// entered.
		if (initPending) {
			ResourceLoader.configure(width, height);

			MenuScreen.screenWidth = width;
			MenuScreen.screenHeight = height;
			MenuScreen.setViewport(MenuScreen.screenWidth,
					MenuScreen.screenHeight);

			// four slot records of nine shorts each
			levelData = MenuScreen.loadShorts(0x87);

			MenuScreen.clear();
			// Each slot reads nine shorts starting at p = slot * 9, so slot 2 reads
			// levelData[18..26]. A record that neither defines itself nor names an earlier slot
			// with a non-negative entry 3 leaves the slot as clear() left it.
			for (int slot = 0, p = 0; slot < 4; slot++, p += 9) {
				if (levelData[p + 2] == -1) {
					// slot defined by its own values.
					MenuScreen.setSlot(slot, levelData[p], levelData[p + 1],
							levelData[p + 4], levelData[p + 5], levelData[p + 6]);
					MenuScreen.setSlotStyle(slot, levelData[p + 7]);
					MenuScreen.setSlotMode(slot, levelData[p + 8]);
				} else if (levelData[p + 2] < slot && levelData[p + 3] >= 0) {
					// slot derived from an earlier slot.
					MenuScreen.setSlotRange(slot, levelData[p + 2], levelData[p + 3]);
					MenuScreen.setSlotStyle(slot, levelData[p + 7]);
					MenuScreen.setSlotMode(slot, levelData[p + 8]);
				}
			}

			GameData.initTables();

			GameData.gmgUrls = new String[4];
			GameData.urlLabels = new String[GameData.gmgUrls.length];
			GameData.urlCount = 0;
			GameData.startMode = 0;

			boolean gmgEnabled = false;
			boolean gmgHasUrl = false;
			String gmgLines[] = null;
			String gmgMode = GameData.findParam(null, "GMG-Modes");
			// settings come from the application properties, else from /GMG/gmg.txt
			boolean fromProperties = gmgMode != null;

			if (!fromProperties) {
				byte gmgData[] = (byte[]) ResourceLoader
						.loadResource("/GMG/gmg.txt", 4);
				if (gmgData != null) {
					gmgLines = ResourceLoader.split(new String(gmgData), "\n");
					if (gmgLines != null && gmgLines.length > 0) {
						gmgMode = GameData.findParam(gmgLines[0], "GMG-Modes");
					}
				}
			}

			// With properties, findParam is given null; with the text file, line 0 holds the mode
			// and line i + 1 the i-th URL, and a line past the end is read as an empty one (no key).
			if (gmgMode != null) {
				int i = 0;
				String url;

				// Only the exact value "On" enables the feature; any other mode still goes on to
				// read the background colour.
				if (gmgMode.equals("On")) {
					gmgEnabled = true;
					url = GameData.findParam(
							fromProperties ? null : (i + 1 < gmgLines.length ? gmgLines[i + 1] : ""),
							"GMG-URL");

					// Keys are "GMG-URL", then "GMG-URL1", "GMG-URL2", and so on. An empty value
					// adds no URL but still moves to the next key, which leaves a null gap in
					// gmgUrls; a missing value ends the loop.
					while (url != null) {
						if (url.length() > 0) {
							gmgHasUrl = true;
							if (url.startsWith("http://")) {
								GameData.gmgUrls[i] = url;
							} else {
								GameData.gmgUrls[i] = "http://"
										+ url;
							}
							GameData.urlCount++;
						}

						i++;
						url = GameData.findParam(
								fromProperties ? null : (i + 1 < gmgLines.length ? gmgLines[i + 1] : ""),
								"GMG-URL" + i);

						// Stops after four keys, the size of gmgUrls.
						if (i >= GameData.gmgUrls.length) {
							break;
						}
					}
				}

				// The colour text is read as hexadecimal; if it is missing or does not parse, the
				// default set here stays.
				GameData.bgColor = -16777216;
				String bgColorText = GameData.findParam(
						fromProperties ? null : (i + 1 < gmgLines.length ? gmgLines[i + 1] : ""),
						"GMG-BGCOLOR");
				if (bgColorText != null) {
					try {
						GameData.bgColor = Integer.parseInt(bgColorText, 16);
					} catch (Exception e) {
					}
				}

				if (gmgLines != null) {
					for (int n = 0; n < gmgLines.length; n++) {
						gmgLines[n] = null;
					}
				}
			}

			// 0 means disabled, 1 means enabled with no usable URL, and 2 means enabled with at
			// least one URL.
			if (!gmgEnabled) {
				GameData.gmgMode = 0;
			} else if (gmgHasUrl) {
				GameData.gmgMode = 2;
			} else {
				GameData.gmgMode = 1;
			}

			GameData.featureFlags = 0;
			if (ResourceLoader.exists("/GMG/o.png")) {
				GameData.featureFlags |= 2;
			}
			GameData.startMode = 0;

			// menuLabels keeps menu 0's item array, which the overlay draws later even after
			// MenuScreen.items has changed.
			MenuScreen.open(0);
			menuLabels = MenuScreen.items;

			MenuScreen.loadAssets();
			MenuScreen.loadLabels();

			GameData.tiles = MenuScreen.loadInts(0x8d);
			GameData.tileFlags = MenuScreen.loadInts(0x88);
			GameData.tileData = MenuScreen.loadShorts(0x8f);
			GameData.tileTable = MenuScreen.loadTable(0x93);
			GameData.spriteData = MenuScreen.loadInts(0x80);

			GameData.images = new ImageBank[1];
			GameData.counters = new int[7];
			GameData.slots = new int[139];
			// Every slot starts as -1, that is, unassigned.
			for (int i = 0; i < GameData.slots.length; i++) {
				GameData.slots[i] = -1;
			}

			GameData.cells = new Cell[17];
			for (int i = 0; i < GameData.cells.length; i++) {
				GameData.cells[i] = new Cell(i);
			}

			GameData.scripts = MenuScreen.loadShorts(0x8b);
			GameData.pathData = MenuScreen.loadInts(0x8e);
			GameData.pathTable = MenuScreen.loadTable(0x8c);

			MenuScreen.releaseAll();
			GameData.spawnTable = MenuScreen.loadTable(0x7f);
			GameData.enemyData = MenuScreen.loadShorts(0x8a);
			GameData.itemData = MenuScreen.loadShorts(0x7e);
			GameData.mapData = MenuScreen.loadShorts(0x81);
			GameData.triggerData = MenuScreen.loadShorts(0x89);
			GameData.soundData = MenuScreen.loadShorts(0x82);
			GameData.musicData = MenuScreen.loadInts(0x83);
			GameData.textData = MenuScreen.loadShorts(0x90);
			MenuScreen.loadTable(0x84);

			GameData.shortBuffer = new short[30];

			GameData.currentSlot = -1;
			GameData.scoreBuffer = new int[10];

			stepResult = enterStage(0);

			// The splash is released only after everything is loaded, because it was the image on
			// screen while loading ran.
			ResourceLoader.release(splash);
			splash = null;

			initPending = false;
		}

		while (running) {
			// Idles while paused, or while the last frame still waits to be painted.
			if ((flags & 0x2001) != 0) {
				Thread.yield();
			} else {
				// Setting bit 1 marks this frame as in progress; render() draws only while it is
				// set.
				synchronized (GameEngine.class) { flags |= 1; }

				synchronized (GameEngine.class) { flags &= ~0x100; }
				long t0 = System.currentTimeMillis();

				frameCount++;
				int mode;
				// Mode 0 is normal play. Mode 1 means the overlay is up with nothing to commit, so
				// the screen is only repainted. Mode 2 commits the chosen overlay action, runs a
				// normal frame and removes the overlay.
				if ((flags & 0x20) == 0) {
					mode = 0;
				} else if (!MenuScreen.actionPending) {
					mode = 1;
				} else {
					MenuScreen.actionPending = false;

					if (MenuScreen.pendingCount != 0
							|| MenuScreen.pendingFlag != 0) {
						synchronized (GameEngine.class) { flags |= 0x48; }
						MenuScreen.commitAction();
						mode = 2;
					} else {
						mode = 1;
					}
				}

				if (mode != 1) {
					if ((flags & 0x200) != 0) {
						synchronized (GameEngine.class) { flags &= ~0x200; }
					}

					// The key state rolls over once per stepped frame: last frame's keys move to
					// prevKeys and the current and new key masks are zeroed.
					MenuScreen.prevKeys = MenuScreen.keys;
					MenuScreen.keys = 0;
					MenuScreen.newKeys = 0;

					// Bit 2 asks for a stage change to gameState. If bit 0x1000 is also set, the
					// loop ends instead, going through GameData.exit when bit 0x80 is set.
					if ((flags & 2) != 0) {
						synchronized (GameEngine.class) { flags &= ~2; }

						if ((flags & 0x1000) != 0) {
							if ((flags & 0x80) != 0) {
								synchronized (GameEngine.class) { flags &= ~0x80; }
								stepResult = 2;
							} else {
								stepResult = 1;
							}
						} else {
							stepResult = enterStage(gameState);
						}
					} else {
						if (stage < 26) {
							if (!MenuScreen.isSplashDone()) {
								stepResult = 3;
							} else {
								stepResult = 0;
							}
						} else {
							if (!GameData.stageDone()) {
								stepResult = 3;
							} else {
								stepResult = 0;
							}
						}
					}

					if (mode == 2) {
						synchronized (GameEngine.class) { flags &= ~0x20; }
					}
					// Result 1 ends the loop, 2 calls GameData.exit and then ends it, 3 requests a
					// repaint, and 0 skips drawing.
					if (stepResult == 1) {
						synchronized (GameEngine.class) { flags &= ~1; }
						break;
					} else if (stepResult == 2) {
						synchronized (GameEngine.class) { flags &= ~1; }
						GameData.exit(GameData.startMode);
						break;
					} else {
						if ((flags & 0x10) != 0) {
							ResourceLoader.flush();
						}

						synchronized (GameEngine.class) { flags &= ~0x10; }
						// For result 3, bit 1 stays set until render() clears it after drawing;
						// for result 0 it is cleared here so the next frame is not held up.
						if (stepResult == 3) {
							ResourceLoader.present(canvas);
						} else {
							synchronized (GameEngine.class) { flags &= ~1; }
						}
						synchronized (GameEngine.class) { flags &= ~4; }
					}
				} else {
					ResourceLoader.present(GameEngine.canvas);
				}

				// Limit to 14 fps.
				frameTime = System.currentTimeMillis() - t0;
				// With a 71 ms budget, a frame whose work took 30 ms sleeps 41 ms. A frame over
				// budget sets bit 0x100 instead, and that bit is cleared when the next frame
				// starts.
				try {
					if (frameTime < 71L) {
						Thread.sleep(71L - frameTime);
					} else if (frameTime > 71L) {
						synchronized (GameEngine.class) { flags |= 0x100; }
					}
				} catch (InterruptedException ex) {
				}
			}
		}

		// Shutdown. Nothing below runs until any paint in progress has finished drawing from the
		// shared data.
		running = false;

		while ((flags & 1) != 0) {
			Thread.yield();
		}

		// Bits 0x1000 and 4 block key, size and visibility callbacks, and clearing 0x20 and 0x40
		// drops any overlay state.
		synchronized (GameEngine.class) { flags |= 0x1004; }
		synchronized (GameEngine.class) { flags &= ~0x60; }

		GameData.releaseTables();

		GameData.cacheA = null;
		GameData.cacheB = null;
		GameData.cacheC = null;
		gameState = 33;

		GameData.releaseBuffers();

		GameData.shortBuffer = null;
		GameData.spawnTable = null;
		GameData.enemyData = null;
		GameData.itemData = null;
		GameData.mapData = null;
		GameData.triggerData = null;
		GameData.soundData = null;
		GameData.musicData = null;
		GameData.textData = null;
		GameData.scoreBuffer = null;

		gameState = 33;
		GameData.releaseCells();

		MenuScreen.freeAssets();

		GameData.scripts = null;
		GameData.pathData = null;
		GameData.pathTable = null;

		GameData.releaseCaches();

		if (GameData.images != null) {
			for (int i = 0; i < GameData.images.length; i++) {
				ResourceLoader.release(GameData.images[i]);
				GameData.images[i] = null;
			}
			GameData.images = null;
		}
		GameData.unloadImages(33);

		if (GameData.cells != null) {
			for (int i = 0; i < GameData.cells.length; i++) {
				if (GameData.cells[i] != null) {
					GameData.cells[i].release();
					GameData.cells[i] = null;
				}
			}
			GameData.cells = null;
		}

		GameData.counters = null;
		GameData.slots = null;

		MenuScreen.clearLabels();

		GameData.tiles = null;
		GameData.tileFlags = null;
		GameData.tileData = null;
		GameData.tileTable = null;
		GameData.spriteData = null;

		if (GameData.gmgUrls != null) {
			for (int i = 0; i < GameData.gmgUrls.length; i++) {
				GameData.gmgUrls[i] = null;
			}
			GameData.gmgUrls = null;
		}

		if (GameData.urlLabels != null) {
			for (int i = 0; i < GameData.urlLabels.length; i++) {
				GameData.urlLabels[i] = null;
			}
			GameData.urlLabels = null;
		}

		MenuScreen.releaseLayout();
		MenuScreen.clearLabels();
		MenuScreen.dispose();

		levelData = null;

		// If MenuScreen.items still points at the same array, it is cleared as well, so the
		// emptied labels are not drawn.
		if (menuLabels != null) {
			for (int i = 0; i < menuLabels.length; i++) {
				menuLabels[i] = null;
			}
			if (menuLabels == MenuScreen.items) {
				MenuScreen.items = null;
			}
			menuLabels = null;
		}

		ResourceLoader.shutdown();

		GameEngine.canvas = null;
		display = null;
		// Bit 0x2000 makes any later render() return at once, because the canvas data has been
		// released.
		synchronized (GameEngine.class) { flags |= 0x6000; }
		owner.notifyDestroyed();
	}

	/**
	 * Sets the current stage, applies its tile settings and returns the first step result: 0 for a
	 * menu stage, 3 for a game stage.
	 */
	private static int enterStage(int stageIndex) {
		stage = stageIndex;
		synchronized (GameEngine.class) { flags &= ~4; }

		// Each stage has six tile entries, so stage 3 uses tiles[18..23]; an entry of -1 is
		// skipped.
		int base = stage * 6;
		for (int i = 0; i < 6; i++) {
			int t = i + base;
			if (GameData.tiles[t] != -1) {
				GameData.setTile(GameData.tiles[t], GameData.tiles[t],
						-1);
			}
		}

		if (stage < 26) {
			MenuScreen.enterMenu();
			GraphicsUtil.reset();
			return 0;
		}

		GameData.endStage();
		return 3;
	}
}
