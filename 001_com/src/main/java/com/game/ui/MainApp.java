/*
 * Starts the game as a MIDlet: the constructor fills the shared GameMidlet fields, and the first
 * startApp call builds the whole game state in a fixed order before starting the canvas timer.
 * Later startApp calls skip that setup because display is no longer null, and they only resume.
 * pauseApp and destroyApp hand off to GameMidlet's pause and stopGame. Most of the state set here
 * lives in static fields of GameMidlet, GameUtil and GameLevel.
 */
package com.game.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet
{
    public MainApp()
    {
        // The instance is created here, but display stays null so that startApp knows the one-time
        // setup has not run yet.
        GameMidlet.instance = new GameMidlet(this);
        GameMidlet.canvas = GameMidlet.initialCanvas;
        GameMidlet.midlet = GameMidlet.initialMidlet;
        GameMidlet.display = null;
    }

    public void startApp()
    {
        // Setup runs only on the first start; a start after pauseApp finds display set and goes
        // straight to resume below.
        if(GameMidlet.display == null)
        {
            GameMidlet.display = Display.getDisplay(this);
            GameMidlet.display.setCurrent(GameMidlet.canvas);
            ResourceLoader.init();
            GameMidlet.frameCount = -1;
            GameMidlet.flags = 0;
            // Full-screen mode is set before the canvas size is read, so getWidth and getHeight
            // below report the full-screen size.
            GameMidlet.canvas.setFullScreenMode(true);
            GameMidlet.screenWidth = 240;
            GameMidlet.screenHeight = 320;
            // The size never drops below 240 by 320: a 176 by 208 canvas still yields 240 by 320,
            // while a 360 by 640 canvas yields 360 by 640.
            GameMidlet.screenWidth = Math.max(GameMidlet.screenWidth, GameMidlet.canvas.getWidth());
            GameMidlet.screenHeight = Math.max(GameMidlet.screenHeight, GameMidlet.canvas.getHeight());
            ResourceLoader.configure(GameMidlet.screenWidth, GameMidlet.screenHeight);
            GameUtil.screenWidth = GameMidlet.screenWidth;
            GameUtil.screenHeight = GameMidlet.screenHeight;
            GameUtil.setViewSize(GameUtil.screenWidth, GameUtil.screenHeight);
            GameMidlet.fontTable = GameUtil.readShorts(214);
            GameUtil.initMenu();
            // four font definitions, nine values each
            int offset = 0;
            // Each entry is nine shorts. A -1 at index 2 loads font j from fields 0, 1 and 4 to 6;
            // otherwise index 2 names an earlier font to copy, using index 3. Fields 7 and 8 set
            // descent and baseline in both cases.
            for(int j = 0; j < 4; j++)
            {
                if(GameMidlet.fontTable[offset + 2] == -1)
                {
                    GameUtil.loadFont(j, GameMidlet.fontTable[offset], GameMidlet.fontTable[offset + 1], GameMidlet.fontTable[offset + 4], GameMidlet.fontTable[offset + 5], GameMidlet.fontTable[offset + 6]);
                    GameUtil.setDescent(j, GameMidlet.fontTable[offset + 7]);
                    GameUtil.setBaseline(j, GameMidlet.fontTable[offset + 8]);
                } else
                if(GameMidlet.fontTable[offset + 2] < j && GameMidlet.fontTable[offset + 3] >= 0)
                {
                    GameUtil.copyFont(j, GameMidlet.fontTable[offset + 2], GameMidlet.fontTable[offset + 3]);
                    GameUtil.setDescent(j, GameMidlet.fontTable[offset + 7]);
                    GameUtil.setBaseline(j, GameMidlet.fontTable[offset + 8]);
                }
                offset += 9;
            }

            GameLevel.initStage();
            GameLevel.loadStage();
            GameMidlet.loadText();
            GameUtil.initCache();
            GameUtil.resetData();
            GameLevel.levelBytes = GameUtil.readBytes(220);
            GameLevel.tileBytes = GameUtil.readBytes(215);
            GameLevel.tileShorts = GameUtil.readShorts(222);
            GameLevel.masks = GameUtil.readInts(225);
            GameLevel.flagBytes = GameUtil.readBytes(207);
            GameLevel.images = new Image2[1];
            GameLevel.counters = new int[7];
            GameLevel.slots = new int[155];
            // Every slot starts at -1.
            for(int i = 0; i < GameLevel.slots.length; i++)
                GameLevel.slots[i] = -1;

            GameLevel.entities = new Entity[17];
            // Each entity is given its own index, from 0 to 16.
            for(int i = 0; i < 17; i++)
                GameLevel.entities[i] = new Entity(i);

            GameLevel.pathShorts = GameUtil.readShorts(218);
            GameLevel.pathBytes = GameUtil.readBytes(221);
            GameLevel.pathInts = GameUtil.readInts(219);
            GameUtil.initAnimations();
            GameLevel.indexInts = GameUtil.readInts(206);
            GameLevel.frameShorts = GameUtil.readShorts(217);
            GameLevel.chunkShorts = GameUtil.readShorts(205);
            GameLevel.paletteShorts = GameUtil.readShorts(208);
            GameLevel.spriteShorts = GameUtil.readShorts(216);
            GameLevel.sizeShorts = GameUtil.readShorts(209);
            GameLevel.sizeBytes = GameUtil.readBytes(210);
            GameLevel.speedShorts = GameUtil.readShorts(223);
            GameLevel.speedInts = GameUtil.readInts(211);
            GameLevel.buffer = new short[30];
            GameLevel.lastIndex = -1;
            GameLevel.tableA = new Table();
            GameLevel.tableB = new Table();
            GameLevel.tableC = new Table();
            GameLevel.grid = new int[5][4];
            GameLevel.values = new int[10];
            GameLevel.cursorA = -1;
            GameLevel.cursorB = -1;
            GameLevel.cursorC = -1;
            GameLevel.cursorD = -1;
            GameLevel.phase = 0;
            // The timer starts only after every table and stage 0 are in place.
            GameMidlet.startStage(0);
            GameMidlet.running = true;
            GameMidlet.canvas.startTimer(62);
        }
        // Runs on every start, including the first.
        GameMidlet.instance.resume();
    }

    public void destroyApp(boolean unconditional)
    {
        GameMidlet.stopGame();
    }

    public void pauseApp()
    {
        GameMidlet.instance.pause();
    }

}
