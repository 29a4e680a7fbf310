package com.game;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A size change from the host (MainCanvas.sizeChanged) reaches GameUi on the next frame, which
 * lays the screen out for it.
 */
public class ResizeTest {

	private static int get(ClassLoader game, String className, String name) throws Exception {
		return Emulator.field(game, className, name).getInt(null);
	}

	@Test
	public void newSizeReachesTheLayout() throws Exception {
		ClassLoader game = Emulator.game();
		Emulator.canvas(game, "sizeChanged", 320, 240);
		Emulator.frames(game, 3);
		assertEquals(320, get(game, "GameController", "screenWidth"));
		assertEquals(240, get(game, "GameController", "screenHeight"));
		assertEquals(320, get(game, "GameUi", "screenWidth"));
		assertEquals(240, get(game, "GameUi", "screenHeight"));
		assertEquals(320, get(game, "GameUi", "viewWidth"));
		assertEquals(240, get(game, "GameUi", "viewHeight"));
		assertEquals(0, get(game, "GameUi", "areaX"));
		assertEquals(0, get(game, "GameUi", "areaY"));
		// Bits 512 (size changed) and 64 (whole-screen repaint) are both used up.
		assertEquals(0, get(game, "GameController", "flags") & (512 | 64));

		Emulator.canvas(game, "sizeChanged", 240, 320);
		Emulator.frames(game, 3);
		assertEquals(240, get(game, "GameUi", "viewWidth"));
		assertEquals(320, get(game, "GameUi", "viewHeight"));
	}
}
