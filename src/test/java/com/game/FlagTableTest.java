/*
 * Checks FlagTable's key, angle, distance and bit-buffer helpers and GraphicsUtil's region drawing
 * through reflective calls into the running MIDlet's class loader, so each call sees the game's
 * own static state.
 */
package com.game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FlagTable's rules and GraphicsUtil's clipping, called in the running MIDlet after its own setup.
 */
public class FlagTableTest {

	private static ClassLoader game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = Emulator.game();
	}

	private static int call(String name, Object... args) throws Exception {
		// This unboxes the reflective result, so any method that does not return an int fails here
		// with ClassCastException.
		return ((Integer) Emulator.call(game, "FlagTable", name, args)).intValue();
	}

	@Test
	public void keysMapToGameCodes() throws Exception {
		// The left soft key's platform code -7 becomes the game's -6, while a digit code such as
		// 49 passes through unchanged.
		assertEquals(-6, call("mapKey", -7));
		assertEquals(2, call("mapKey", 102));
		assertEquals(49, call("mapKey", 49));
	}

	@Test
	public void anglesAreIn256thsOfATurn() throws Exception {
		// Angles count 256 units per turn from the positive x axis: a quarter turn is 64, the 7,7
		// diagonal is 32, and the zero vector gives 0.
		assertEquals(0, call("atan2Degrees", 10, 0));
		assertEquals(64, call("atan2Degrees", 0, 10));
		assertEquals(128, call("atan2Degrees", -10, 0));
		assertEquals(192, call("atan2Degrees", 0, -10));
		assertEquals(32, call("atan2Degrees", 7, 7));
		assertEquals(0, call("atan2Degrees", 0, 0));
	}

	@Test
	public void distanceIsTheIntegerRoot() throws Exception {
		assertEquals(5, call("approxDistance", 0, 0, 3, 4));
		assertEquals(1024, call("approxDistance", 0, 0, 1024, 0));
		assertEquals(10000, call("approxDistance", 0, 0, 6000, 8000));
		// distance returns the squared length with no root taken, so 3,4 gives 9 + 16 = 25.
		assertEquals(25, call("distance", 0, 0, 3, 4));
	}

	@Test
	public void bitsWrittenAreReadBack() throws Exception {
		byte[] buffer = new byte[] { (byte) 0xA0, (byte) 0xFF };
		Emulator.call(game, "FlagTable", "setBitBuffer", buffer);
		// Bits are read from the top of each byte first: 0xA0 is 1010 0000, so the first three
		// bits are 101, which is 5.
		assertEquals(5, call("readBits", 3));
		Emulator.call(game, "FlagTable", "setBitBuffer", buffer);
		Emulator.call(game, "FlagTable", "writeBits", 0x15, 5);
		Emulator.call(game, "FlagTable", "writeBits", 0, 4);
		// Writing 10101 and then 0000 makes 1010 1000, which is 0xA8, and clears only the top bit
		// of 0xFF, which gives 0x7F.
		assertEquals((byte) 0xA8, buffer[0]);
		assertEquals((byte) 0x7F, buffer[1]);
		Emulator.call(game, "FlagTable", "setBitBuffer", buffer);
		assertEquals(0x15, call("readBits", 5));
		assertEquals(0, call("readBits", 4));
	}

	@Test
	public void aRegionReachingPastTheImageDrawsOnlyItsPartInside() throws Exception {
		Image source = Image.createImage(4, 4);
		Graphics red = source.getGraphics();
		red.setColor(0xff0000);
		red.fillRect(0, 0, 4, 4);
		Image target = Image.createImage(8, 8);
		Emulator.call(game, "GraphicsUtil", "drawImageRegion", target.getGraphics(), source, -2, -2, 4, 4, 0, 0, 0);
		int[] row = new int[8];
		target.getRGB(row, 0, 8, 0, 0, 8, 1);
		// Only the 2 by 2 corner of the red square that lies inside lands, at pixels 0 and 1;
		// pixel 2 keeps a fresh mutable image's white.
		assertEquals(0xff0000, row[1] & 0xffffff);
		assertEquals(0xffffff, row[2] & 0xffffff);
	}
}
