/*
 * Game state machine kept in static fields and stepped once per tick by update, with paintFrame
 * drawing the results. The flags bit field ties them together. Bit 1 marks a frame waiting to be
 * painted: update sets it and skips whole ticks while it is set, and paintFrame clears it. Bit
 * 0x2000 (set on pause or hide) stops both methods. Bit 0x20 shows a pause screen until a key is
 * pressed, and bit 2 asks for a switch to nextStage. Stages below 26 are run by GameUtil and the
 * rest by GameLevel. When running becomes false, update frees all level, UI and resource state and
 * calls notifyDestroyed.
 */
package com.game.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口，状态机
 */
public final class GameMidlet extends GameBase implements Runnable {
	
	static MIDlet      midlet;
	static GameMidlet  instance;
	static Display     display;
	static GameCanvas  canvas;
	static boolean     running;
	static int         screenWidth;
	static int         screenHeight;
	static int         stage;
	static int         nextStage;
	static int         frameCount;
	/**
	 * Shared bit field read and written by update, paintFrame, the input, lifecycle and resize
	 * methods, and startStage.
	 */
	static int         flags;
	static short[]     fontTable;
	/**
	 * Text array shown on the pause screen; filled by loadText and cleared by releaseText.
	 */
	static String[]    savedText;

	public GameMidlet(MIDlet midlet) {
		super(midlet);
	}

	/**
	 * 更新状态，游戏核心循环
	 * 状态转停操作
	 */
	public final void update() {
		int step;
		flags &= ~0x4000;
		// The tick is skipped while the last frame is still unpainted (bit 1) or the game is
		// hidden (0x2000).
		if (running && (flags & 0x2001) == 0) {
			/* 锁定状态 */
			flags = (flags |= 1) & ~0x100;
			frameCount++;
			if ((flags & 0x200) != 0) {
				flags &= ~0x200;
			}
			int pauseState;
			// pauseState 1 skips the logic but leaves bit 1 set so paintFrame redraws the pause
			// screen. A key press with any key state sets 0x48, resets input and yields 2, which
			// resumes play and clears 0x20 below.
			if ((flags & 0x20) != 0) {
				if (GameUtil.keyDown) {
					GameUtil.keyDown = false;
					if (GameUtil.keyState != 0 || GameUtil.lastKey != 0) {
						GameMidlet.flags |= 0x48;
						GameUtil.resetState();
						pauseState = 2;
					} else {
						pauseState = 1;
					}
				} else {
					pauseState = 1;
				}
			} else {
				pauseState = 0;
			}
			if(pauseState != 1) {
				GameLevel.prepare();
				// Key changes gathered since the last tick are latched into keyAction for this
				// tick.
				GameUtil.keyAction = GameUtil.keyChanges;
				GameUtil.keyChanges = 0;
				GameUtil.keyPending = 0;
				if((flags & 2) != 0) {
					flags &= ~2;
					// With 0x1000 set, a stage request ends the game instead: step 2 also restores
					// GameLevel.restartState when 0x80 is set.
					if((flags & 0x1000) != 0) {
						if((flags & 0x80) != 0) {
							flags &= ~0x80;
							step = 2;
						}else {
							step = 1;
						}
					}else {
						step = startStage(nextStage);
					}
				} else {
					boolean ready;
					if(GameMidlet.stage < 26) {
						ready = GameUtil.update();
					}else {
						ready = GameLevel.checkReady();
					}
					// A tick that is not ready gets step 3, which keeps bit 1 set so the frame
					// gets painted; step 0 clears it and nothing is drawn.
					step = !ready ? 3 : 0;
				}
				if (pauseState == 2) {
					flags &= ~0x20;
				}
				// stopGame sets running to false, so the teardown below runs within this same
				// call.
				if(step == 1) {
					flags &= ~1;
					stopGame();
				}else if(step == 2) {
					flags &= ~1;
					GameLevel.setState(GameLevel.restartState);
					stopGame();
				}else {
					int busy = GameLevel.isBusy() ? 1 : 0;
					// The pending load (0x10) is finished only if the level is not busy, yet the
					// flag is cleared either way, so the attempt is made on this tick only.
					if((flags & 0x10) != 0 && busy == 0) {
						ResourceLoader.finishLoad();
					}
					flags &= ~0x10;
					if (step == 0) {
						flags &= ~1;
					}
				}
				flags &= ~4;
			}
		}
		/* 退出：释放所有资源 */
		if (!running) {
			stopGame();
			// Waits for paintFrame to clear bit 1 so that no frame is drawn while resources are
			// being freed.
			while ((flags & 1) != 0) {
				Thread.yield();
			}
			// 0x1004 blocks key input and resizes from here on, and 0x20/0x40 are dropped so no
			// pause screen shows.
			flags = (flags |= 0x1004) & ~0x60;
			GameLevel.setMode(0);
			GameLevel.clearLevel();
			GameLevel.frameData = null;
			GameLevel.levelData = null;
			GameLevel.levelTable = null;
			if (GameLevel.tileMap != null) {
				GameLevel.tileMap.release();
				GameLevel.tileMap = null;
			}
			if (GameLevel.sprites != null) {
				GameLevel.sprites.release();
				GameLevel.sprites = null;
			}
			if (GameLevel.particles != null) {
				GameLevel.particles.release();
				GameLevel.particles = null;
			}
			GameLevel.animations = null;
			nextStage = 33;
			GameLevel.clearCaches();
			GameLevel.tileLayer = null;
			GameLevel.spriteList = null;
			GameLevel.entityList = null;
			GameLevel.mapChunks = null;
			GameLevel.paletteList = null;
			GameLevel.cacheList = null;
			GameLevel.refCounts = null;
			GameLevel.pathCache = null;
			GameLevel.tileRefs = null;
			GameLevel.soundList = null;
			GameLevel.world = null;
			nextStage = 33;
			GameLevel.releaseAssets();
			GameUtil.releaseAnimations();
			GameLevel.hud = null;
			GameLevel.effects = null;
			GameLevel.camera = null;
			GameLevel.unloadAll();
			if (GameLevel.textures != null) {
				for (int i = 0; i < GameLevel.textures.length; i++) {
					ResourceLoader.release(GameLevel.textures[i]);
					GameLevel.textures[i] = null;
				}
				GameLevel.textures = null;
			}
			GameLevel.clearTriggers(33);
			if (GameLevel.layers != null) {
				for (int i = 0; i < GameLevel.layers.length; i++) {
					if (GameLevel.layers[i] != null) {
						GameLevel.layers[i].release();
						GameLevel.layers[i] = null;
					}
				}
				GameLevel.layers = null;
			}
			GameLevel.tiles = null;
			GameLevel.items = null;
			GameUtil.releaseCache();
			GameLevel.enemies = null;
			GameLevel.npcs = null;
			GameLevel.triggers = null;
			GameLevel.doors = null;
			GameLevel.cachedLevels = null;
			if (GameLevel.buffers != null) {
				for (int i = 0; i < GameLevel.buffers.length; i++) {
					GameLevel.buffers[i] = null;
				}
				GameLevel.buffers = null;
			}
			if (GameLevel.nodes != null) {
				for (int i = 0; i < GameLevel.nodes.length; i++) {
					GameLevel.nodes[i] = null;
				}
				GameLevel.nodes = null;
			}
			GameUtil.clearAll();
			GameUtil.releaseCache();
			GameUtil.shutdownMenu();
			fontTable = null;
			releaseText();
			ResourceLoader.releaseAll();
			canvas = null;
			display = null;
			// 0x2000 keeps later update and paint calls inert once the canvas is gone.
			flags |= 0x6000;
			GameMidlet.appMidlet.notifyDestroyed();
		}
	}
	/* 绘制关卡切换状态 / UI / 文字等 */
	public final void paintFrame(Graphics graphics) {
		// Draws only when the game is visible and update has left a frame pending.
		if((flags & 0x2000) == 0 && (flags & 1) != 0) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
		    int pauseScreen = (flags & 0x20) == 0 ? 0 : 1;
		    if(pauseScreen != 0) {
		    	Painter.setColor(graphics, 0, 0, 0);
		    	Painter.fillRect(graphics, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		    	String[] oldText = GameUtil.lines;
		    	GameUtil.lines = savedText;
				 GameUtil.drawFormattedLine(graphics, 0, GameUtil.viewWidth >> 1, (GameUtil.viewHeight >> 1), 15, 0, 0, 0);
		    	GameUtil.lines = oldText;
		    }
		    if (pauseScreen == 0) {
                if (stage < 26) {
                    GameUtil.render(graphics);
                } else {
                    GameLevel.paint(graphics);
                }
                flags &= ~0x40;
            }
			// Clearing bit 1 lets the next update tick run.
			flags &= ~1;
		}
	}
	
	/* 键控制入口 */
	public final void pressKey(int keyCode) {
		if ((flags & 0x1004) == 0) {
			// Input is ignored during shutdown (0x1000) or while 0x4 is set; otherwise the value
			// ResourceLoader.loadFrame gives for the key is applied as a press.
			GameUtil.applyKeyInput(ResourceLoader.loadFrame(canvas, keyCode), true);
		}
	}

	public final void releaseKey(int keyCode) {
		if ((flags & 0x1004) == 0) {
			GameUtil.applyKeyInput(ResourceLoader.loadFrame(canvas, keyCode), false);
		}
	}
	public final void resume() {
		if ((flags & 0x1000) == 0) {
			// Resuming does not clear 0x20, so a pause screen stays up until a key is pressed.
			flags &= ~0x2000;
		}
	}

	public final void pause() {
		if ((flags & 0x1000) == 0) {
			flags |= 0x2000;
			// Stages 0 to 2 get flag 0x40 and later stages get the pause screen (0x20).
			if(GameMidlet.stage <= 2) {
				flags |= 0x40;
			}else {
				flags |= 0x20;
			}
			if((flags & 0x4000) == 0) {
				GameLevel.setMode(256);
			}
		}
	}
	public final void setScreenSize(int width, int height) {
		if ((flags & 0x1004) == 0) {
			screenWidth = width;
			screenHeight = height;
			// 0x200 marks the resize and is cleared by the next update tick.
			flags |= 0x200;
		}
	}

	static void stopGame() {
		running = false;
		canvas.stopTimer();
	}

	public final void run() {
	}

	static void loadText() {
		// Selects the last page (levelCount - 1), then keeps a reference to the resulting lines
		// for the pause screen.
		GameUtil.setCurrentPage(GameLevel.levelCount - 1);
		GameUtil.countLines(0);
		savedText = GameUtil.lines;
	}

	static void releaseText() {
		int i;
		if (savedText != null) {
			for (i = 0; i < savedText.length; i++) {
				savedText[i] = null;
			}
			// If GameUtil still shows the same array, its reference is cleared too, so the emptied
			// array is not left in use.
			if (savedText == GameUtil.lines) {
				GameUtil.lines = null;
			}
			savedText = null;
		}
	}

	static int startStage(int stage) {
        int result;
        GameMidlet.stage = stage;
        flags &= ~4;
        GameLevel.loadStage(GameMidlet.stage);
        // For example, stage 10 loads through GameUtil and returns 0 (no paint this tick), while
        // stage 30 enters through GameLevel and returns 3 (frame kept for paint).
        if (GameMidlet.stage < 26) {
            GameUtil.loadLevel();
            ResourceLoader.setLoadState(2);
            ResourceLoader.finishLoad();
            result = 0;
        } else {
            GameLevel.enterStage();
            result = 3;
        }
        return result;
    }

}
