package com.game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Ending the MIDlet, from the host (destroyApp) or from the main menu's exit entry (stage 33): the
 * next update pass runs GameController's teardown once, which releases what it lists and calls
 * notifyDestroyed; destroyApp returns on bit 0x4000.
 */
public class ExitTest {

	/** The running game; started again if an earlier test has ended it. */
	private static ClassLoader runningGame() throws Exception {
		ClassLoader game = Emulator.game();
		if (!Emulator.field(game, "GameController", "running").getBoolean(null)) {
			game = Emulator.startAgain();
		}
		return game;
	}

	private static int flags(ClassLoader game) throws Exception {
		return Emulator.field(game, "GameController", "flags").getInt(null);
	}

	private static int selection(ClassLoader game) throws Exception {
		return ((int[]) Emulator.field(game, "GameUi", "widgetData").get(null))[21];
	}

	private static void assertTornDownOnce(ClassLoader game, MIDlet midlet) throws Exception {
		// 0x4000 releases destroyApp, 0x2000 stops later passes, 0x1000 and 4 drop input.
		assertEquals(0x7004, flags(game) & 0x7004);
		assertFalse(Emulator.field(game, "GameController", "running").getBoolean(null));
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertTrue("notifyDestroyed reached", destroyed.getBoolean(midlet));
		assertNull(Emulator.field(game, "GameController", "currentCanvas").get(null));
		assertNull(Emulator.field(game, "GameData", "saveData").get(null));
		assertNull(Emulator.field(game, "GameData", "entities").get(null));
		assertNull(Emulator.field(game, "GameData", "frameIndices").get(null));
		assertNull(Emulator.field(game, "GameController", "savedTexts").get(null));
		// A second pass would clear 0x4000 first and count a frame: neither happens.
		int frame = Emulator.field(game, "GameController", "frameCounter").getInt(null);
		Thread.sleep(500);
		assertEquals(frame, Emulator.field(game, "GameController", "frameCounter").getInt(null));
		assertEquals(0x4000, flags(game) & 0x4000);
	}

	@Test
	public void destroyAppRunsTheTeardownOnce() throws Exception {
		ClassLoader game = runningGame();
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		assertTrue("destroyApp returned", Emulator.destroy());
		assertTornDownOnce(game, midlet);
	}

	@Test
	public void pausedGameEndsToo() throws Exception {
		ClassLoader game = runningGame();
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// The host's iconify holds the game (0x2000); its teardown still runs on destroyApp.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		assertEquals(0x2000, flags(game) & 0x2000);
		assertTrue("destroyApp returned", Emulator.destroy());
		assertTornDownOnce(game, midlet);
	}

	@Test
	public void hiddenGameEndsToo() throws Exception {
		ClassLoader game = runningGame();
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// A hidden canvas runs no passes until destroyApp starts it again for the teardown.
		Emulator.canvas(game, "hideNotify");
		assertTrue("destroyApp returned", Emulator.destroy());
		assertTornDownOnce(game, midlet);
	}

	@Test
	public void quittingFromTheMenuEndsTheMidlet() throws Exception {
		ClassLoader game = runningGame();
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// title cards (1), language list (2), sound prompt (3), title (4), main menu (5)
		Emulator.stage(game, 1, 200);
		Emulator.walk(game, 2, 3, 4, 5);
		assertEquals(5, Emulator.field(game, "GameController", "stage").getInt(null));
		// down to the last entry, exit (play, options, help, about, more games, exit)
		for (int i = 0; i < 10 && selection(game) != 5; i++) {
			Emulator.key(game, -2);
		}
		assertEquals(5, selection(game));
		// confirm: the entry leads to stage 33, which ends instead of loading a screen
		Emulator.press(game, -5, true);
		long end = System.currentTimeMillis() + 10000;
		while ((flags(game) & 0x4000) == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTornDownOnce(game, midlet);
	}
}
