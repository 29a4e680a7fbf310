/*
 * Bootstraps the game when the platform first starts the MIDlet. The constructor wires the shared
 * GameMain statics. The first startApp call sizes the screen, loads numbered data resources into
 * Engine and GameCore tables, builds the unit objects and starts the view's timer. Later startApp
 * calls skip all of that because GameMain.display is then non-null, and only unpause. pauseApp and
 * destroyApp forward to GameMain.instance and the view, so both depend on the constructor having
 * run.
 */
package com.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet {
    public MainApp() {
        GameMain.instance = new GameMain(this);
        GameMain.view = GameMain.startView;
        GameMain.midlet = GameMain.startMenu;
        GameMain.display = null;
    }

    public void startApp() {
        // display is null only until the first start, so this block runs once per process, even
        // though the platform may call startApp again after every pause.
        if (GameMain.display == null) {
            GameMain.display = Display.getDisplay(this);
            GameMain.display.setCurrent(GameMain.view);
            Util.init();
            GameMain.frameCount = -1;
            GameMain.flags = 0;
            GameMain.view.setFullScreenMode(true);
            // The screen is at least 128 by 160. On a 176x208 canvas both maxima take the canvas
            // size; on a 120x160 one the width stays 128.
            GameMain.width = 128;
            GameMain.height = 160;
            GameMain.width = Math.max(GameMain.width, GameMain.view.getWidth());
            GameMain.height = Math.max(GameMain.height, GameMain.view.getHeight());
            Util.setBounds(GameMain.width, GameMain.height);
            Engine.screenWidth = GameMain.width;
            Engine.screenHeight = GameMain.height;
            Engine.setSize(Engine.screenWidth, Engine.screenHeight);
            GameMain.tileData = Engine.loadShorts(99);
            // Resource 99 holds two 9-short entries, one per starting unit. tableOffset walks them
            // in steps of 9, so entry 1 starts at index 9.
            int tableOffset = 0;
            Engine.initUnitTable();
            int unitIndex = 0;
            while (unitIndex < 2) {
                // Field 2 is -1 for a unit set up from its own fields 0, 1, 4, 5 and 6. Otherwise
                // it names an earlier unit to bind to, accepted only if it is below unitIndex and
                // field 3 is not negative; any other entry leaves the unit untouched.
                if (GameMain.tileData[tableOffset + 2] == -1) {
                    Engine.setupUnit(
                        unitIndex,
                        GameMain.tileData[tableOffset],
                        GameMain.tileData[tableOffset + 1],
                        GameMain.tileData[tableOffset + 4],
                        GameMain.tileData[tableOffset + 5],
                        GameMain.tileData[tableOffset + 6]);
                    Engine.setUnitRow(unitIndex, GameMain.tileData[tableOffset + 7]);
                    Engine.setUnitCol(unitIndex, GameMain.tileData[tableOffset + 8]);
                } else if (GameMain.tileData[tableOffset + 2] < unitIndex
                        && GameMain.tileData[tableOffset + 3] >= 0) {
                    Engine.bindUnit(
                        unitIndex,
                        GameMain.tileData[tableOffset + 2],
                        GameMain.tileData[tableOffset + 3]);
                    Engine.setUnitRow(unitIndex, GameMain.tileData[tableOffset + 7]);
                    Engine.setUnitCol(unitIndex, GameMain.tileData[tableOffset + 8]);
                }
                unitIndex++;
                tableOffset += 9;
            }
            // Level data and config are loaded before Engine.loadLevel(0), and menuLabels is read
            // from Engine.labelTable only after that call.
            GameCore.loadLevelData();
            GameCore.loadConfig();
            Engine.loadLevel(0);
            GameMain.menuLabels = Engine.labelTable;
            Engine.initTiles();
            Engine.initSprites();
            GameCore.tileSlots = Engine.loadInts(105);
            GameCore.tileData = Engine.loadInts(100);
            GameCore.tileFlags = Engine.loadShorts(107);
            GameCore.tileIndex = Engine.loadBytes(110);
            GameCore.tileAttr = Engine.loadInts(92);
            GameCore.unitSprites = new ImageSet[1];
            GameCore.unitParams = new int[7];
            GameCore.slotHandles = new int[116];
            int slotIndex = 0;
            // Every handle slot starts at -1, so no slot counts as loaded until it is assigned.
            while (slotIndex < GameCore.slotHandles.length) {
                GameCore.slotHandles[slotIndex] = -1;
                slotIndex++;
            }
            GameCore.units = new Unit[9];
            int unitObjectIndex = 0;
            while (unitObjectIndex < 9) {
                GameCore.units[unitObjectIndex] = new Unit(unitObjectIndex);
                unitObjectIndex++;
            }
            GameCore.hitBoxes = Engine.loadShorts(103);
            GameCore.tileRaw = Engine.loadInts(106);
            GameCore.hitIndex = Engine.loadBytes(104);
            Engine.initCamera();
            GameCore.spawnTable = Engine.loadBytes(91);
            GameCore.frameCoords = Engine.loadShorts(102);
            GameCore.unitStats = Engine.loadShorts(90);
            GameCore.typeTable = Engine.loadShorts(93);
            GameCore.pairTable = Engine.loadShorts(101);
            GameCore.stateFrames = Engine.loadShorts(94);
            GameCore.rowTable = Engine.loadInts(95);
            GameCore.pageOffsets = Engine.loadShorts(108);
            Engine.loadBytes(96);
            // queueTop starts at -1, one below the first index of the 30-entry queue.
            GameCore.pendingQueue = new short[30];
            GameCore.queueTop = -1;
            GameCore.timeouts = new int[10];
            // Level 0 is loaded and running is set before startTimer, so the first timer tick
            // already finds a loaded level.
            GameMain.loadLevel(0);
            GameMain.running = true;
            GameMain.view.startTimer();
        }
        // This runs on every start, including the first, so a resume after pauseApp reaches
        // unpause.
        GameMain.instance.unpause();
    }

    public void destroyApp(boolean unconditional) {
        GameMain.running = false;
        GameMain.view.stopTimer();
    }

    public void pauseApp() {
        GameMain.instance.pause();
    }
}
