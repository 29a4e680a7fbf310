package com.game;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Hiding the canvas (hideNotify, or the host's pauseApp) holds the game and stops its sound; past
 * stage 2 it shows the pause screen, which a key leaves, on the same stage.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

	private static int flags(ClassLoader game) throws Exception {
		return Emulator.field(game, "GameController", "flags").getInt(null);
	}

	private static int frame(ClassLoader game) throws Exception {
		return Emulator.field(game, "GameController", "frameCounter").getInt(null);
	}

	private static int stage(ClassLoader game) throws Exception {
		return Emulator.field(game, "GameController", "stage").getInt(null);
	}

	@Test
	public void a_hostPauseHoldsAnEarlyStageWithoutThePauseScreen() throws Exception {
		ClassLoader game = Emulator.game();
		// title cards (1), language list (2)
		Emulator.stage(game, 1, 200);
		Emulator.walk(game, 2);
		assertEquals(2, stage(game));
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
		assertEquals(2, stage(game));
	}

	@Test
	public void b_hideShowAndAKeyResumeTheSameStage() throws Exception {
		ClassLoader game = Emulator.game();
		// from the language list: sound prompt (3), title (4), main menu (5)
		Emulator.walk(game, 3, 4, 5);
		assertEquals(5, stage(game));

		Emulator.canvas(game, "hideNotify");
		assertEquals(0x2020, flags(game) & 0x2020);
		assertEquals(-1, Emulator.field(game, "GameData", "pendingMusic").getInt(null));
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
}
