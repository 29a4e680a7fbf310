package com.game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Hiding the canvas (hideNotify, or the host's pauseApp) holds the game and stops its sound; past
 * stage 2 it shows the pause screen, which a key leaves, on the same stage.
 */
public class PauseTest {

	private static int flags(ClassLoader game) throws Exception {
		return Emulator.field(game, "GameCanvas2", "flags").getInt(null);
	}

	private static int frame(ClassLoader game) throws Exception {
		return Emulator.field(game, "GameCanvas2", "frameCounter").getInt(null);
	}

	private static int stage(ClassLoader game) throws Exception {
		return Emulator.field(game, "GameCanvas2", "stage").getInt(null);
	}

	/** Asks for a stage as the menus do (next stage, bits 2 and 4), set between two passes. */
	private static void toStage(ClassLoader game, int stage) throws Exception {
		Emulator.canvas(game, "stop");
		Emulator.field(game, "GameCanvas2", "nextStage").setInt(null, stage);
		Emulator.field(game, "GameCanvas2", "flags").setInt(null, flags(game) | 6);
		Emulator.canvas(game, "start");
		Emulator.frames(game, 5);
		assertEquals(stage, stage(game));
	}

	@Test
	public void hideShowAndAKeyResumeTheSameStage() throws Exception {
		ClassLoader game = Emulator.game();
		toStage(game, 5);

		Emulator.canvas(game, "hideNotify");
		assertEquals(0x2020, flags(game) & 0x2020);
		assertEquals(-1, Emulator.field(game, "GameData", "cursorX").getInt(null));
		int held = frame(game);
		Thread.sleep(300);
		assertEquals(held, frame(game));

		Emulator.canvas(game, "showNotify");
		Emulator.frames(game, 3);
		assertEquals(0, flags(game) & 0x2000);
		// The pause screen stays until a key.
		assertEquals(32, flags(game) & 32);
		assertEquals(5, stage(game));
		Emulator.key(game, -5);
		assertEquals(0, flags(game) & 32);
		assertEquals(5, stage(game));
		Emulator.frames(game, 3);
		assertEquals(5, stage(game));
	}

	@Test
	public void hostPauseHoldsAnEarlyStageWithoutThePauseScreen() throws Exception {
		ClassLoader game = Emulator.game();
		toStage(game, 0);
		// The host's iconify: pauseApp, then startApp on restore.
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
		assertEquals(0x2000, flags(game) & 0x2020);
		int held = frame(game);
		Thread.sleep(300);
		assertEquals(held, frame(game));
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
		Emulator.frames(game, 3);
		assertTrue(frame(game) >= held + 3);
		assertEquals(0, flags(game) & 0x2020);
		assertEquals(0, stage(game));
	}
}
