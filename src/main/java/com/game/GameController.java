/*
 * Runs the game's per-frame logic and painting, with every piece of state held in static fields
 * and one bit-packed flags word shared by the update loop, the paint path, the input handlers and
 * the app lifecycle. A timer task calls update, which ticks the game, advances either a menu
 * screen (stage below 26, through GameUi) or a level (through GameData), and handles stage changes
 * via loadStage. render draws the frame that update marked pending. Setting running false makes
 * the next update pass release every table, image and actor and then notify the MIDlet that it is
 * destroyed.
 */
package com.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameController extends GameBase implements ScreenHolder,
		Paintable, Resettable {
	static MIDlet currentMidlet;
	static GameController instance;
	static Display display;
	static MainCanvas currentCanvas;
	static boolean running;
	static int screenWidth;
	static int screenHeight;
	static int stage;
	static int nextStage;
	static int frameCounter;
	static int flags;
	static short[] fontRecords;
	static String[] savedTexts;

	public GameController(MIDlet midlet) {
		super(midlet);
	}

	public final void update() {
		// Bit 16384 is cleared on every pass; destroy only stops sounds with 256 while it is
		// clear, and the teardown sets it again at its end.
		flags &= -16385;
		// The frame is skipped while the app is suspended (8192) or while the previous frame has
		// not been painted yet (bit 1).
		if (running && (flags & 8193) == 0) {
			// Bit 1 marks a frame waiting to be painted; render clears it, and the teardown below
			// spins until it is clear.
			flags |= 1;
			flags &= -257;
			++frameCounter;
			if ((flags & 512) != 0) {
				flags &= -513;
				// The size stored by onPointerPressed reaches GameUi as at the start
				// (MainApp.startApp), and bit 64 makes this frame repaint and lay out the whole screen.
				GameUi.screenWidth = screenWidth;
				GameUi.screenHeight = screenHeight;
				GameUi.setViewSize(GameUi.screenWidth, GameUi.screenHeight);
				flags |= 64;
			}

			// 0: not paused, 1: still paused, 2: resumed by a key
			int pauseState;
			// While paused (bit 32), a key press only resumes the game if some key state is held;
			// it then requests a full repaint (64) and sets bit 8.
			if ((flags & 32) == 0) {
				pauseState = 0;
			} else if (GameUi.keyDown) {
				GameUi.keyDown = false;
				if (GameUi.keyState != 0 || GameUi.lastKey != 0) {
					flags |= 72;
					GameUi.resetState();
					pauseState = 2;
				} else {
					pauseState = 1;
				}
			} else {
				pauseState = 1;
			}

			if (pauseState != 1) {
				GameData.tickGame();
				GameUi.keyAction = GameUi.keyChanges;
				GameUi.keyChanges = 0;
				GameUi.keyPending = 0;
				int result;
				// Bit 2 requests a stage change. During shutdown (4096) it ends the app instead,
				// with result 2 when the more-games link is pending; otherwise loadStage gives 0
				// for a menu and 3 for a level.
				if ((flags & 2) != 0) {
					if (((flags &= -3) & 4096) != 0) {
						if ((flags & 128) != 0) {
							flags &= -129;
							result = 2;
						} else {
							result = 1;
						}
					} else {
						result = loadStage(nextStage);
					}
				} else {
					boolean leaving;
					// Stages below 26 are menu screens and 26 and above are levels, matching the
					// split in loadStage and render.
					if (stage < 26) {
						leaving = GameUi.update();
					} else {
						leaving = GameData.isLevelDone();
					}

					// Result 3 means the menu or level goes on; 0 means it has asked for a screen change.
					result = !leaving ? 3 : 0;
				}

				// The pause bit is dropped only after this resumed frame has ticked, so render
				// still draws the pause screen until then.
				if (pauseState == 2) {
					flags &= -33;
				}

				if (result == 1) {
					flags &= -2;
					running = false;
					currentCanvas.stop();
				} else if (result == 2) {
					flags &= -2;
					// Bit 128 comes from the more-games screen's select: open the chosen link, then end.
					GameData.openMoreGamesUrl(GameData.stage);
					running = false;
					currentCanvas.stop();
				} else {
					boolean processed = GameData.updatePlayback();
					// Bit 16 asks for a garbage collection, which is skipped on a frame where
					// playback did work.
					if ((flags & 16) != 0 && !processed) {
						FlagTable.collectGarbage();
					}

					flags &= -17;
					// After a screen change request the frame is left unpainted by clearing the
					// pending bit.
					if (result == 0) {
						flags &= -2;
					}
				}

				flags &= -5;
			}
		}

		// Teardown: runs once running is false, whether set by a result above or by destroyApp.
		if (!running) {
			running = false;
			currentCanvas.stop();

			// wait until the current frame has been painted
			while ((flags & 1) != 0) {
				Thread.yield();
			}

			// Bits 4096 and 4 make the key, pointer and init handlers ignore calls; clearing 32
			// and 64 drops any pause or repaint request.
			flags |= 4100;
			flags &= -97;
			GameData.stopAll(0);
			GameData.shutdown();
			GameData.headerData = null;
			GameData.saveData = null;
			GameData.packedData = null;
			if (GameData.mapAnimator != null) {
				GameData.mapAnimator.release();
				GameData.mapAnimator = null;
			}

			if (GameData.hitAnimator != null) {
				GameData.hitAnimator.release();
				GameData.hitAnimator = null;
			}

			if (GameData.missAnimator != null) {
				GameData.missAnimator.release();
				GameData.missAnimator = null;
			}

			GameData.spawnTable = null;
			nextStage = 33;
			GameData.releaseAnims();
			GameData.spawnQueue = null;
			GameData.damageStages = null;
			GameData.levelRows = null;
			GameData.zoneRecords = null;
			GameData.kindRows = null;
			GameData.bodyEntries = null;
			GameData.hintRows = null;
			GameData.spawnEntries = null;
			GameData.paletteVariants = null;
			GameData.markerColors = null;
			GameData.slotStates = null;
			nextStage = 33;
			GameData.releaseTables();
			GameUi.releaseAnimations();
			GameData.screenRows = null;
			GameData.menuTables = null;
			GameData.screenStyles = null;
			GameData.releaseSprites();
			int index;
			if (GameData.images != null) {
				for (index = 0; index < GameData.images.length; ++index) {
					FlagTable.releaseImage(GameData.images[index]);
					GameData.images[index] = null;
				}

				GameData.images = null;
			}

			GameData.releaseUnused(33);
			if (GameData.entities != null) {
				for (index = 0; index < GameData.entities.length; ++index) {
					if (GameData.entities[index] != null) {
						GameData.entities[index].release();
						GameData.entities[index] = null;
					}
				}

				GameData.entities = null;
			}

			GameData.gridCells = null;
			GameData.frameIndices = null;
			GameUi.freeCache();
			GameData.imageBank = null;
			GameData.animFrames = null;
			GameData.animationIds = null;
			GameData.lengthArray = null;
			GameData.facingAngles = null;
			if (GameData.menuLabels != null) {
				for (index = 0; index < GameData.menuLabels.length; ++index) {
					GameData.menuLabels[index] = null;
				}

				GameData.menuLabels = null;
			}

			if (GameData.labels != null) {
				for (index = 0; index < GameData.labels.length; ++index) {
					GameData.labels[index] = null;
				}

				GameData.labels = null;
			}

			GameUi.clearAll();
			GameUi.freeCache();
			GameUi.releaseFonts();
			fontRecords = null;
			releaseTexts();
			FlagTable.release();
			currentCanvas = null;
			display = null;
			// Sets 8192 so nothing more is painted, and 16384, which destroyApp waits on before
			// returning.
			flags |= 24576;
			midlet.notifyDestroyed();
		}

	}

	public final void render(Graphics graphics) {
		// Paints only a frame that update has marked pending, and nothing while suspended.
		if (((flags & 8192) == 0) && (flags & 1) != 0) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			boolean paused = true;
			if ((flags & 32) == 0) {
				paused = false;
			} else {
				GraphicsUtil.setColor(graphics, 0, 0, 0);
				GraphicsUtil.fillRoundBorder(graphics, 0, 0, GameUi.screenWidth,
						GameUi.screenHeight);
				// The pause message comes from savedTexts; GameUi.lines is swapped in only for
				// this call and then restored.
				String[] previousLines = GameUi.lines;
				GameUi.lines = savedTexts;
				GameUi.drawText(graphics, 0, GameUi.viewWidth >> 1,
						GameUi.viewHeight >> 1, 15, 0, 0, 0);
				GameUi.lines = previousLines;
			}

			if (!paused) {
				if (stage < 26) {
					GameUi.paintScreen(graphics);
				} else {
					GameData.paint(graphics);
				}

				// The full-repaint request is consumed only when a screen was actually drawn, not
				// by the pause screen.
				flags &= -65;
			}

			// Releases update to run the next frame.
			flags &= -2;
		}
	}

	public final void onKeyPressed(int key) {
		if ((flags & 4100) != 0) {
			return;
		}
		GameUi.applyKey(FlagTable.mapKey(key), true);
	}

	public final void onKeyReleased(int key) {
		if ((flags & 4100) != 0) {
			return;
		}
		GameUi.applyKey(FlagTable.mapKey(key), false);
	}

	/**
	 * On resume, clears the suspended bit unless shutdown has started.
	 */
	public final void init() {
		if ((flags & 4096) != 0) {
			return;
		}
		flags &= -8193;
	}

	public final void destroy() {
		if ((flags & 4096) != 0) {
			return;
		}
		flags |= 8192;
		// Stages 0 to 2 just get a full repaint on resume; later stages come back paused behind
		// the pause screen.
		if (stage <= 2) {
			flags |= 64;
		} else {
			flags |= 32;
		}

		if ((flags & 16384) == 0) {
			GameData.stopAll(256);
		}

	}

	/**
	 * Only records the new size; update applies it on its next frame through bit 512.
	 */
	public final void onPointerPressed(int width, int height) {
		if ((flags & 4100) != 0) {
			return;
		}
		screenWidth = width;
		screenHeight = height;
		flags |= 512;
	}

	static void prepareLayers() {
		// GameData.selectedRow is the chosen text page (language), one-based, as loadHeader reads it
		// from the save and reloadScene sets it before calling this.
		GameUi.setLanguage(GameData.selectedRow - 1);
		GameUi.countLines(0);
		// Kept so render can show these lines while paused and releaseTexts can drop them.
		savedTexts = GameUi.lines;
	}

	static void releaseTexts() {
		// GameUi.lines is cleared only if it still refers to the saved set, so any other text set
		// loaded since is kept.
		if (savedTexts == GameUi.lines) {
			GameUi.lines = null;
		}

		savedTexts = null;
	}

	/**
	 * Returns a result code in update's scheme: 0 after loading a menu screen, 3 after starting a
	 * level.
	 */
	static int loadStage(int stageId) {
		stage = stageId;
		flags &= ~4;
		GameData.loadGroup(stage);
		if (stage < 26) {
			GameUi.loadScreen();
			FlagTable.unloadChunk(2);
			FlagTable.collectGarbage();
			return 0;
		} else {
			GameData.init();
			return 3;
		}
	}
}
