/*
 * Base for the game loop: the constructor stores the MIDlet, creates the main canvas and makes it
 * current, and subclasses supply init, update, render, teardown and input handling. It also serves
 * sixteen ints read lazily from a bundled resource.
 */
package com.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameBase {

    /**
     * Static, so the most recently built GameBase sets both midlet and canvas.
     */
    static public MIDlet midlet;

    static public MainCanvas canvas;

    public GameBase(MIDlet midlet) {
        GameBase.midlet = midlet;
        canvas = new MainCanvas(this);
        Display.getDisplay(GameBase.midlet).setCurrent(canvas);
    }

    private static int[] numbers = null;

    // Reads 16 big-endian ints after a 4-byte header; all zeros if reading fails
    public static int getWord(int index) {
        if (numbers == null) {
            DataInputStream stream = null;
            // The array exists before reading starts, so a failed read is never retried and every
            // later call sees zeros.
            numbers = new int[16];
            try {
                stream = new DataInputStream(ResourceReader.openResource("/res/wrdat.res"));
                stream.skipBytes(4);
                byte[] buffer = new byte[4];
                for (int i = 0; i < numbers.length; ++i) {
                    for (int j = 0; j < 4; ++j) {
                        buffer[j] = stream.readByte();
                    }
                    numbers[i] =
                            ((buffer[0x0] & 0xFF) << 24) +
                                    ((buffer[0x1] & 0xFF) << 16) +
                                    ((buffer[0x2] & 0xFF) << 8) +
                                    (buffer[0x3] & 0xFF);

                }
            } catch (Exception ex) {
                for (int i = 0; i < numbers.length; ++i) {
                    numbers[i] = 0;
                }
            } finally {
                if (stream != null) {
                    // A failure while closing is ignored so it cannot discard values already read.
                    try {
                        stream.close();
                    } catch (Exception closeEx) {
                    }
                }
            }
        }
        // An index outside 0-15 throws ArrayIndexOutOfBoundsException.
        return numbers[index];
    }

    public abstract void init();

    public abstract void destroy();

    public abstract void update();

    public abstract void render(Graphics g);

    public abstract void onKeyPressed(int keyCode);

    public abstract void onKeyReleased(int keyCode);

    public abstract void onPointerPressed(int x, int y);
}
