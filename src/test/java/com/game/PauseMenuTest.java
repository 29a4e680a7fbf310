package com.game;

import static org.junit.Assert.*;

import org.microemu.MIDletBridge;
import org.junit.Test;

/**
 * The pause menu over a level: the right soft key opens it, its sound screen switches sound off,
 * resume goes on with the level, its main-menu screen leaves the level (an enemy active in it) for
 * the main menu, the level played next loads to play, and its quit screen ends the game.
 */
public class PauseMenuTest {

	private static int stage(ClassLoader game) throws Exception {
		return Emulator.field(game, "GameController", "stage").getInt(null);
	}

	/** Opens the pause menu (right soft key) and chooses its item at the given row. */
	private static void choose(ClassLoader game, int row) throws Exception {
		Emulator.key(game, -7);
		assertEquals(27, Emulator.stage(game, 27, 10));
		assertEquals(15, Emulator.data(game, "levelPhase"));
		for (int i = 0; i < row; i++) {
			Emulator.key(game, -2);
		}
		Emulator.keyAndWait(game, -5);
	}

	@Test
	public void pauseMenuResumesSwitchesSoundAndLeaves() throws Exception {
		ClassLoader game = Emulator.game();
		Emulator.playLevel(game);
		assertEquals(6, Emulator.data(game, "levelPhase"));

		// the menu is drawn over the level: a band of its rows across the screen
		int[] level = Emulator.screen(game);
		Emulator.key(game, -7);
		Emulator.stage(game, 27, 10);
		int[] screen = Emulator.screen(game);
		int changed = 0;
		for (int i = 0; i < screen.length; i++) {
			changed += screen[i] != level[i] ? 1 : 0;
		}
		assertTrue(changed > 240 * 20);
		// resume (row 0) goes on with the level
		Emulator.keyAndWait(game, -5);
		assertEquals(6, Emulator.data(game, "levelPhase"));

		// sound (row 1): back switches sound off and returns to the menu
		choose(game, 1);
		assertEquals(28, stage(game));
		Emulator.keyAndWait(game, -7);
		assertEquals(27, stage(game));
		assertTrue(Emulator.field(game, "FlagTable", "muted").getBoolean(null));
		Emulator.keyAndWait(game, -5);
		assertEquals(6, Emulator.data(game, "levelPhase"));

		// main menu (row 2), once the enemy stands in the queue: confirm saves and leaves the level
		// for the main menu
		Emulator.waitForMode(game, Emulator.actor(game, 1), 3, 300);
		choose(game, 2);
		assertEquals(29, stage(game));
		Emulator.key(game, -5);
		assertEquals(5, Emulator.stage(game, 5, 20));

		// quit (row 3), from the level played again, which loads to play: confirm ends the game
		Emulator.walk(game, 6, 19, 26);
		for (int i = 0; i < 100 && Emulator.data(game, "levelPhase") != 6; i++) {
			Emulator.frames(game, 2);
		}
		assertEquals(6, Emulator.data(game, "levelPhase"));
		choose(game, 3);
		assertEquals(30, stage(game));
		Emulator.key(game, -5);
		for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("com.game.MainApp"); i++) {
			Thread.sleep(100);
		}
		assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("com.game.MainApp"));
	}
}
