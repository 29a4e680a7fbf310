/*
 * Runs the per-frame loop of the program. update advances either the menu side (Gui) for stages
 * below 26 or the game side (Game) for the rest, and render draws the matching side. The key,
 * pointer, size, pause and resume callbacks feed input or state into the shared static flags word.
 * update sets bit 1 when it runs a frame and render clears it after drawing, so the two alternate.
 * Bit 0x20 holds a pause overlay that both methods show instead of the stage. When running turns
 * false, update waits for any pending render, frees every resource and sets bit 0x4000, which
 * MainApp.destroyApp waits for.
 */
package com.BRIMERIA;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends EngineBase implements SharedTables, SpriteTables, LevelTables
{

    public GameEngine( MIDlet mid )
    {
        super( mid );
    }

    public final void update()
    {
        // Bit 0x4000 is cleared each frame and only the shutdown branch below sets it again. A
        // frame runs only while neither bit 1 (a render still pending) nor bit 0x2000 (set by
        // pause) is set.
        flags &= -16385;
        if ( running && ( flags & 0x2001 ) == 0 )
        {
            // Marks a frame as pending; render and the shutdown wait loop both depend on this bit.
            flags |= 1;
            flags &= -257;
            frameCount++;
            // Bit 0x200 is set by onSizeChanged and is cleared at the start of the next frame that
            // runs.
            if ( ( flags & 0x200 ) != 0 )
                flags &= -513;
            Gui.beginFrame();
            // 0: run a frame, 1: stay in the pause overlay, 2: leave the pause overlay
            int overlayStep;
            label0:
            {
                // While the overlay bit 0x20 is clear, the frame runs normally.
                if ( ( flags & 0x20 ) == 0 )
                {
                    overlayStep = 0;
                    break label0;
                }
                // An input change with any key held or the pointer down leaves the overlay: bits
                // 0x40 and 0x08 are set, keys are cleared and Game time is resynced before the
                // frame runs.
                if ( Gui.inputChanged )
                {
                    Gui.inputChanged = false;
                    if ( Gui.heldKeys != 0 || Gui.pointerDown != 0 )
                    {
                        flags |= 0x48;
                        Gui.clearKeys();
                        Game.syncTime();
                        overlayStep = 2;
                        break label0;
                    }
                }
                // Bit 2 of Gui.systemEvents leaves the overlay the same way; otherwise the engine
                // stays in the overlay and skips the frame.
                if ( ( Gui.systemEvents & 2 ) != 0 )
                {
                    flags |= 0x48;
                    Gui.clearKeys();
                    Game.syncTime();
                    overlayStep = 2;
                }
                else
                {
                    overlayStep = 1;
                }
            }
            if ( overlayStep != 1 )
            {
                Game.beginFrame();
                // Keys gathered since the last frame become this frame's keys, and the pending and
                // released sets restart at zero.
                Gui.frameKeys = Gui.pendingKeys;
                Gui.pendingKeys = 0;
                Gui.releasedKeys = 0;
                int flow;
                // Bit 2 requests a stage change to nextStage. Once bit 0x1000 is set, it instead
                // ends the program, saving progress first when bit 0x80 is set (flow 2) and not
                // otherwise (flow 1).
                if ( ( flags & 2 ) != 0 )
                {
                    flags &= -3;
                    if ( ( flags & 0x1000 ) != 0 )
                        if ( ( flags & 0x80 ) != 0 )
                        {
                            flags &= -129;
                            flow = 2;
                        }
                        else
                        {
                            flow = 1;
                        }
                    else
                    {
                        flow = selectStage( nextStage );
                    }
                }
                else
                {
                    boolean stageRunning;
                    if ( stage < 26 )
                        stageRunning = Gui.update();
                    else
                        stageRunning = Game.update();
                    // Gui.systemEvents is kept only while bit 8 of Device.inputState is set.
                    Gui.systemEvents = ( Device.inputState & 8 ) == 0 ? 0 : Gui.systemEvents;
                    // A false result from the stage update gives flow 3, and a true one gives flow
                    // 0.
                    flow = !stageRunning ? 3 : 0;
                }
                // The overlay bit is cleared only after the frame has run, so the stage update on
                // the leaving frame still sees it set.
                if ( overlayStep == 2 )
                    flags &= -33;
                if ( flow == 1 )
                {
                    flags &= -2;
                    running = false;
                    canvas.stopLoop();
                } else
                if ( flow == 2 )
                {
                    flags &= -2;
                    Game.saveProgress( Game.progressSlot );
                    running = false;
                    canvas.stopLoop();
                } else
                {
                    // Flows 0 and 3 finish the frame, and bit 0x10 triggers one Device.reset. Flow
                    // 0 also clears bit 1, so render skips drawing; flow 3 leaves it set for
                    // render to draw and clear.
                    Game.endFrame();
                    if ( ( flags & 0x10 ) != 0 )
                        Device.reset();
                    flags &= -17;
                    if ( flow == 0 )
                        flags &= -2;
                }
                flags &= -5;
            }
        }
        // Shutdown is reached from flows 1 and 2, or when destroyApp clears running directly; this
        // is why running is cleared and the loop stopped again here.
        if ( !running )
        {
            running = false;
            canvas.stopLoop();
            // Waits until render clears bit 1, so no draw runs while the resources below are
            // freed.
            while ((   flags & 1  ) != 0 )
                Thread.yield();
            // Bits 0x1000 and 0x04 make the input, size, pause and resume handlers return early;
            // bits 0x20 and 0x40 are dropped.
            flags |= 0x1004;
            flags &= -97;
            Game.stopAudio( 0 );
            Game.freeAudio();
            Game.background = null;
            Game.foreground = null;
            Game.overlay = null;
            if ( Game.mainBuffer != null )
            {
                Game.mainBuffer.release();
                Game.mainBuffer = null;
            }
            if ( Game.backBuffer != null )
            {
                Game.backBuffer.release();
                Game.backBuffer = null;
            }
            if ( Game.overlayBuffer != null )
            {
                Game.overlayBuffer.release();
                Game.overlayBuffer = null;
            }
            Game.rects = null;
            nextStage = 33;
            Game.freeLevel();
            Game.queue = null;
            Game.tiles = null;
            Game.tileFlags = null;
            Game.objects = null;
            Game.objectTypes = null;
            Game.paths = null;
            Game.triggers = null;
            Game.spawns = null;
            Game.waves = null;
            Game.cues = null;
            Game.values = null;
            nextStage = 33;
            Game.freeTables();
            Gui.freeMenus();
            Game.anims = null;
            Game.animSteps = null;
            Game.animTimes = null;
            Game.freeScene();
            if ( Game.assets != null )
            {
                // Each asset is passed to Device.release before the array itself is dropped.
                for ( int i = 0; i < Game.assets.length; i++ )
                {
                    Device.release( Game.assets[ i ] );
                    Game.assets[ i ] = null;
                }

                Game.assets = null;
            }
            Game.releaseStage( 33 );
            if ( Game.actors != null )
            {
                for ( int i = 0; i < Game.actors.length; i++ )
                    if ( Game.actors[ i ] != null )
                    {
                        Game.actors[ i ].dispose();
                        Game.actors[ i ] = null;
                    }

                Game.actors = null;
            }
            Game.counters = null;
            Game.progress = null;
            Gui.freeFonts();
            Game.frames = null;
            Game.indexOrder = null;
            Game.stats = null;
            Game.itemInfo = null;
            Game.effects = null;
            if ( Game.labels != null )
            {
                for ( int i = 0; i < Game.labels.length; i++ )
                    Game.labels[ i ] = null;

                Game.labels = null;
            }
            if ( Game.captions != null )
            {
                for ( int i = 0; i < Game.captions.length; i++ )
                    Game.captions[ i ] = null;

                Game.captions = null;
            }
            Gui.freeGraphics();
            Gui.freeSound();
            Gui.freeFonts();
            Gui.freeScreen();
            levelData = null;
            restoreScreens();
            Device.shutdown();
            canvas = null;
            display = null;
            // Bit 0x2000 keeps update and render idle from now on, and bit 0x4000 lets the wait
            // loop in destroyApp end.
            flags |= 0x6000;
            app.notifyDestroyed();
        }
    }

    public final void render( Graphics g )
    {
        // Draws only when update has left a frame pending (bit 1) and pause has not set bit
        // 0x2000.
        if ( ( flags & 0x2000 ) == 0 && ( flags & 1 ) != 0 )
        {
            g.setClip( 0, 0, screenWidth, screenHeight );
            boolean overlayDrawn;
label0:
            {
                if ( ( flags & 0x20 ) == 0 )
                {
                    overlayDrawn = false;
                    break label0;
                }
                Draw.setColor( g, 0, 0, 0 );
                Draw.fillRect( g, 0, 0, Gui.screenWidth, Gui.screenHeight );
                // The pause text comes from savedScreens, which is swapped into Gui.texts just for
                // this call; the current set is put back right after.
                String current[] = Gui.texts;
                Gui.texts = savedScreens;
                Gui.drawText( g, 1, Gui.viewWidth >> 1, Gui.viewHeight >> 1, 15, 0, 0, 0 );
                Gui.texts = current;
                overlayDrawn = true;
            }
            if ( !overlayDrawn )
            {
                if ( stage < 26 )
                    Gui.draw( g );
                else
                    Game.draw( g );
                // Bit 0x40, set by pause or when leaving the overlay, is cleared once a stage
                // frame has been drawn.
                flags &= -65;
            }
            // Clearing bit 1 lets the next update run a frame.
            flags &= -2;
        }
    }

    public final void onKeyPressed( int keycode )
    {
        // Input is ignored while either bit of 0x1004 is set; shutdown sets both.
        if ( ( flags & 0x1004 ) != 0 )
            return;
        Gui.keyEvent( Device.mapKey( canvas, keycode ), true );
    }

    public final void onKeyReleased( int keycode )
    {
        if ( ( flags & 0x1004 ) != 0 )
            return;
        Gui.keyEvent( Device.mapKey( canvas, keycode ), false );
    }

    public final void resume()
    {
        // After shutdown (bit 0x1000) this does nothing; otherwise it clears the 0x2000 bit that
        // pause set, so update and render work again.
        if ( ( flags & 0x1000 ) != 0 )
            return;
        flags &= -8193;
    }

    public final void pause()
    {
        if ( ( flags & 0x1000 ) != 0 )
            return;
        flags |= 0x2000;
        // Stages up to 2 only get bit 0x40, while later stages get the 0x20 overlay, which render
        // shows and update holds until input arrives. Audio is stopped unless shutdown has already
        // finished (bit 0x4000).
        if ( stage <= 2 )
            flags |= 0x40;
        else
            flags |= 0x20;
        if ( ( flags & 0x4000 ) == 0 )
            Game.stopAudio( 256 );
    }

    public final void onSizeChanged( int w, int h )
    {
        if ( ( flags & 0x1004 ) != 0 )
        {
            return;
        } 
        else
        {
            // render uses the new size for its clip at once.
            screenWidth = w;
            screenHeight = h;
            flags |= 0x200;
            return;
        }
    }

    public final void onPointerPressed( int x, int y )
    {
        if ( ( flags & 0x1004 ) != 0 )
        {
            return;
        } 
        else
        {
            Device.pointerEvent( x, y, 1 );
            flags |= 0x20000;
            return;
        }
    }

    public final void onPointerReleased( int x, int y )
    {
        if ( ( flags & 0x1004 ) != 0 )
        {
            return;
        } else
        {
            Device.pointerEvent( x, y, 0 );
            flags |= 0x20000;
            return;
        }
    }

    /**
     * Loads text set Game.textCount - 1, selects set 0, and keeps the resulting Gui.texts as
     * savedScreens for the pause overlay.
     */
    static void initScreens()
    {
        Gui.loadTexts( Game.textCount - 1 );
        Gui.selectTexts( 0 );
        savedScreens = Gui.texts;
    }

    static void restoreScreens()
    {
        // Gui.texts is cleared only if it still refers to the saved array, so a set selected later
        // stays in place.
        if ( savedScreens == Gui.texts )
            Gui.texts = null;
        savedScreens = null;
    }

    /**
     * Switches to newStage and returns a flow code for update: 0 for menu stages below 26, 3 for
     * game stages. For example, selectStage(26) loads stage 26, calls Game.enterGame and returns
     * 3, so that frame is drawn.
     */
    static int selectStage( int newStage )
    {
        stage = newStage;
        flags &= -5;
        Game.loadStage( stage );
        if ( stage < 26 )
        {
            Gui.enterMenu();
            Game.syncTime();
            return 0;
        } else
        {
            Game.enterGame();
            return 3;
        }
    }
    static MIDlet midlet;
    static GameEngine instance;
    static Display display = null;
    static GameCanvas canvas;
    static boolean running;
    static int screenWidth;
    static int screenHeight;
    static int stage;
    static int nextStage;
    static int frameCount;
    /**
     * Bit set shared by every method here and by MainApp; each bit's meaning comes only from where
     * it is set and tested above.
     */
    static int flags;
    static short levelData[];
    static String savedScreens[];

}
