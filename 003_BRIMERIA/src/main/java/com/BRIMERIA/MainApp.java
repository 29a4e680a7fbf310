/*
 * Starts the program on the device. The constructor builds the single GameEngine. startApp sizes
 * the screen and loads tables, buffers and actors, then enters stage 0 and starts the canvas loop;
 * pauseApp and destroyApp forward to the engine. A null display marks that setup has not run yet,
 * so setup happens on the first startApp only, while every call ends with resume.
 */
package com.BRIMERIA;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet
{
    public MainApp()
    {
        GameEngine.instance = new GameEngine( this );
        GameEngine.canvas = GameEngine.canvasView;
        GameEngine.midlet = GameEngine.app;
        // A null display tells startApp that setup is still needed.
        GameEngine.display = null;
    }

    public void startApp()
    {
        if ( GameEngine.display == null )
        {
            GameEngine.display = Display.getDisplay( this );
            GameEngine.display.setCurrent( GameEngine.canvas );
            Device.reset();
            GameEngine.frameCount = -1;
            GameEngine.flags = 0;
            GameEngine.canvas.setFullScreenMode( true );
            // The screen is at least 640 by 360 and grows to the canvas size when that is larger.
            // An 800 by 480 canvas gives 800 by 480; a 320 by 240 one gives 640 by 360.
            GameEngine.screenWidth = 640;
            GameEngine.screenHeight = 360;
            GameEngine.screenWidth = Math.max( GameEngine.screenWidth, GameEngine.canvas.getWidth() );
            GameEngine.screenHeight = Math.max( GameEngine.screenHeight, GameEngine.canvas.getHeight() );
            Device.init( GameEngine.screenWidth, GameEngine.screenHeight );
            Gui.screenWidth = GameEngine.screenWidth;
            Gui.screenHeight = GameEngine.screenHeight;
            Gui.initScreen( Gui.screenWidth, Gui.screenHeight );
            GameEngine.levelData = GameData.layoutData;
            Gui.initLayers();
            // four layer entries of nine values each; a source index of -1 creates a new layer,
            // a lower index copies an earlier one
            int i = 0;
            int j = 0;
            for ( ; j < 4; j++, i += 9 )
                if ( GameEngine.levelData[ i + 2 ] == -1 )
                {
                    Gui.createLayer( j, GameEngine.levelData[ i ], GameEngine.levelData[ i + 1 ], GameEngine.levelData[ i + 4 ], GameEngine.levelData[ i + 5 ], GameEngine.levelData[ i + 6 ] );
                    Gui.setLayerSpeed( j, GameEngine.levelData[ i + 7 ] );
                    Gui.setLayerMode( j, GameEngine.levelData[ i + 8 ] );
                }
                else if ( GameEngine.levelData[ i + 2 ] < j && GameEngine.levelData[ i + 3 ] >= 0 )
                {
                    Gui.copyLayer( j, GameEngine.levelData[ i + 2 ], GameEngine.levelData[ i + 3 ] );
                    Gui.setLayerSpeed( j, GameEngine.levelData[ i + 7 ] );
                    Gui.setLayerMode( j, GameEngine.levelData[ i + 8 ] );
                }

            Game.initTables();
            Game.initState();
            GameEngine.initScreens();
            Gui.initFonts();
            Gui.initGraphics();
            Gui.initSound();
            Game.frames = SpriteTables.frames;
            Game.indexOrder = GameData.indexOrder;
            Game.stats = GameData.statsData;
            Game.itemInfo = ItemData.itemInfo;
            Game.effects = EffectTables.effects;
            Game.assets = new Asset[ 1 ];
            Game.counters = new int[ 7 ];
            Game.progress = new int[ 155 ];
            // Every progress slot starts at -1.
            int k = 0;
            for ( ; k < Game.progress.length; k++ )
                Game.progress[ k ] = -1;

            Game.actors = new Actor[ 17 ];
            k = 0;
            // All 17 slots get an Actor built with its slot index.
            for ( ; k < 17; k++ )
                Game.actors[ k ] = new Actor( k );

            Game.anims = SpriteTables.anims;
            Game.animSteps = SpriteTables.animSteps;
            Game.animTimes = SpriteTables.animTimes;
            Gui.initMenus();
            Game.tiles = LevelTables.tiles;
            Game.tileFlags = LevelTables.tileFlags;
            Game.objects = LevelTables.objects;
            Game.objectTypes = LevelTables.objectTypes;
            Game.paths = LevelTables.paths;
            Game.triggers = LevelTables.triggers;
            Game.spawns = LevelTables.spawns;
            Game.waves = LevelTables.waves;
            Game.cues = LevelTables.cues;
            Game.queue = new short[ 30 ];
            Game.cursor = -1;
            Game.mainBuffer = new Buffer();
            Game.backBuffer = new Buffer();
            Game.overlayBuffer = new Buffer();
            Game.rects = new int[ 5 ][ 4 ];
            Game.values = new int[ 10 ];
            Game.hoverIndex =
            Game.pressIndex =
            Game.dragIndex =
            Game.dropIndex = -1;
            Game.mode = 0;
            // Stage 0 is below 26, so the engine starts on the menu side; the returned flow code
            // is not needed here.
            GameEngine.selectStage( 0 );
            GameEngine.running = true;
            GameEngine.canvas.startLoop();
        }
        // Runs on every startApp call and clears the bit that a pauseApp set.
        GameEngine.instance.resume();
    }

    public void destroyApp( boolean unconditional )
    {
        GameEngine.running = false;
        GameEngine.canvas.stopLoop();
        // Blocks until the shutdown path in GameEngine.update has freed resources and set bit
        // 0x4000.
        while ( ( GameEngine.flags & 0x4000 ) == 0 )
            Thread.yield();
    }

    public void pauseApp()
    {
        GameEngine.instance.pause();
    }
}
