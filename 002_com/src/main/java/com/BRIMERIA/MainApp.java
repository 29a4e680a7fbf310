/*
 * MIDlet lifecycle entry point that wires a GameScreen into shared static fields and runs a
 * one-time startup that fills the static state of GameScreen, MenuSystem and GameWorld. The
 * constructor leaves display null, and startApp uses that as its first-start test. After startup,
 * startApp, pauseApp and destroyApp only hand control to the GameScreen instance and its canvas.
 */
package com.BRIMERIA;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet {

	public MainApp() {
		GameScreen.instance = new GameScreen(this);
		GameScreen.canvas = GameScreen.ownCanvas;
		GameScreen.midlet = GameScreen.ownMidlet;
		GameScreen.display = null;
	}

	public void startApp() {
		// Only the first startApp sees a null display, so a start after a pause skips
		// initialization and only resumes.
		if (GameScreen.display == null) {
			GameScreen.display = Display.getDisplay(this);
			GameScreen.display.setCurrent(GameScreen.canvas);
			Device.reset();
			GameScreen.frames = -1;
			GameScreen.flags = 0;
			GameScreen.canvas.setFullScreenMode(true);
			GameScreen.width = GameScreen.canvas.getWidth();
			GameScreen.height = GameScreen.canvas.getHeight();
			// The buffer is square, sized by the larger side: a 240x320 screen gives a 320x320
			// buffer.
			int size = Math.max(GameScreen.width, GameScreen.height);
			Device.createBuffer(size, size);
			MenuSystem.screenWidth = GameScreen.width;
			MenuSystem.screenHeight = GameScreen.height;
			MenuSystem.setScreenSize(MenuSystem.screenWidth, MenuSystem.screenHeight);
			
			GameScreen.levelData = LevelData.layers; 
			int offset = 0;
			MenuSystem.resetLayers();
			// four entries of nine values: either defined directly or copied from an earlier layer
			for (int layer = 0; layer < 4; layer++) {
				// An entry whose source layer is not below the current layer, or whose offset+3
				// value is negative, matches neither branch and is skipped.
				if (GameScreen.levelData[offset + 2] == -1) {
					MenuSystem.defineLayer(layer, GameScreen.levelData[offset], GameScreen.levelData[offset + 1], GameScreen.levelData[offset + 4], GameScreen.levelData[offset + 5], GameScreen.levelData[offset + 6]);
					MenuSystem.setLayerColor(layer, GameScreen.levelData[offset + 7]);
					MenuSystem.setLayerStyle(layer, GameScreen.levelData[offset + 8]);
				} else if (GameScreen.levelData[offset + 2] < layer && GameScreen.levelData[offset + 3] >= 0) {
					MenuSystem.copyLayer(layer,GameScreen.levelData[offset + 2], GameScreen.levelData[offset + 3]);
					MenuSystem.setLayerColor(layer, GameScreen.levelData[offset + 7]);
					MenuSystem.setLayerStyle(layer, GameScreen.levelData[offset + 8]);
				}
				// Entries are nine ints apart, so layer 2 reads from index 18.
				offset += 9;
			}
			GameWorld.loadData();
			GameWorld.loadTables();
			GameScreen.initStrings();
			MenuSystem.loadFonts();
			MenuSystem.loadImages();
			MenuSystem.loadSounds();
			GameWorld.terrainTypes = TerrainData.types;
			GameWorld.tiles = LevelData.tiles;
			GameWorld.paths = LevelData.paths;
			GameWorld.objects = ObjectData.objects;
			GameWorld.effects = EffectData.effects;
			GameWorld.resources = new Resource[1];
			GameWorld.counters = new int[7];
			GameWorld.lookup = new int[155];
			// New int arrays start at zero, so every lookup entry is set to -1 by hand.
			for (int i = 0; i < GameWorld.lookup.length; i++) {
				GameWorld.lookup[i] = -1;
			}
			GameWorld.slots = new Slot[17];
			for (int i = 0; i < 17; i++) {
				GameWorld.slots[i] = new Slot(i);
			}
			GameWorld.terrainHeights = TerrainData.heights;
			GameWorld.terrainColors = TerrainData.colors;
			GameWorld.spawnPoints = TerrainData.spawns;
			MenuSystem.loadMenus();
			GameWorld.weaponNames = WeaponData.names;
			GameWorld.weaponDamage = WeaponData.damage;
			GameWorld.weaponRange = WeaponData.range;
			GameWorld.weaponSpeed = WeaponData.speed;
			GameWorld.weaponCost = WeaponData.cost;
			GameWorld.weaponAmmo = WeaponData.ammo;
			GameWorld.weaponDelay = WeaponData.delay;
			GameWorld.weaponRadius = WeaponData.radius;
			GameWorld.weaponIcons = WeaponData.icons;
			GameWorld.history = new short[30];
			GameWorld.selection = -1;
			GameWorld.frontSurface = new Surface();
			GameWorld.backSurface = new Surface();
			GameWorld.overlaySurface = new Surface();
			GameWorld.grid = new int[5][4];
			GameWorld.scores = new int[10];
			GameWorld.cursorX = -1;
			GameWorld.cursorY = -1;
			GameWorld.targetX = -1;
			GameWorld.targetY = -1;
			GameWorld.turn = 0;
			// Mode and the running flag are set before canvas.start(), so they are in place when
			// it begins.
			GameScreen.setMode(0);
			GameScreen.running = true;
			GameScreen.canvas.start();
		}
		// Runs on every call, including the first one after initialization.
		GameScreen.instance.resume();
	}

	public void destroyApp(boolean unconditional) {
		GameScreen.running = false;
		GameScreen.canvas.stop();
		// Blocks, yielding, until other code sets bit 0x4000 of flags; if it is never set,
		// destroyApp never returns.
		while ((GameScreen.flags & 0x4000) == 0) {
			Thread.yield();
		}
	}

	public void pauseApp() {
		GameScreen.instance.pause();
	}
}
