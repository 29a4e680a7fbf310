package com.game;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The MIDlet starts at 240x320, loads stage 0 and runs its frame loop, painting through GameUi.
 */
public class StartTest {

	@Test
	public void firstScreenIsPaintedFrameAfterFrame() throws Exception {
		ClassLoader game = Emulator.game();
		assertEquals(0, Emulator.field(game, "GameController", "stage").getInt(null));
		assertEquals(240, Emulator.field(game, "GameController", "screenWidth").getInt(null));
		assertEquals(320, Emulator.field(game, "GameController", "screenHeight").getInt(null));
		int frame = Emulator.field(game, "GameController", "frameCounter").getInt(null);
		Emulator.frames(game, 3);
		assertTrue(Emulator.field(game, "GameController", "frameCounter").getInt(null) >= frame + 3);
		// paintScreen sets bit 0x100000 once it has drawn a frame of the screen.
		assertTrue((Emulator.field(game, "GameController", "flags").getInt(null) & 1048576) != 0);
	}

	@Test
	public void missingEntryReadsAsNull() throws Exception {
		ClassLoader game = Emulator.game();
		assertNull(Emulator.call(game, "ResourceReader", "readBytes", 0, 9));
	}
}
