package com.game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GameUi's rules the screens rest on, in the running MIDlet (frame loop held): key presses and
 * releases through MainCanvas into the key state, and its reset; texts split into lines, and
 * lines into pages of four rows.
 */
public class GameUiTest {

	private static ClassLoader game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = Emulator.game();
	}

	private static int ui(String name) throws Exception {
		return Emulator.field(game, "GameUi", name).getInt(null);
	}

	@Test
	public void keysPressedAndReleasedMakeTheKeyStateAndResetClearsIt() throws Exception {
		Emulator.hold(game, true);
		try {
			Emulator.call(game, "GameUi", "resetState");
			// platform up (-1) is the game's 1, key bit 2
			Emulator.press(game, -1, true);
			assertEquals(2, ui("keyState"));
			assertEquals(2, ui("keyChanges"));
			assertEquals(1, ui("lastKey"));
			assertTrue(Emulator.field(game, "GameUi", "keyDown").getBoolean(null));
			// down (bit 4) pressed while up is held: the newer direction wins
			Emulator.press(game, -2, true);
			assertEquals(4, ui("keyState"));
			assertEquals(6, ui("keyChanges"));
			// a release clears its bits and adds them to the pending ones
			Emulator.press(game, -2, false);
			assertEquals(0, ui("keyState"));
			assertEquals(4, ui("keyPending"));
			// fire is bit 1; the soft keys add no bits, only the (swapped) last key
			Emulator.press(game, -5, true);
			assertEquals(1, ui("keyState"));
			assertEquals(8, ui("lastKey"));
			Emulator.press(game, -6, true);
			assertEquals(1, ui("keyState"));
			assertEquals(-7, ui("lastKey"));
			Emulator.call(game, "GameUi", "resetState");
			assertEquals(0, ui("keyState"));
			assertEquals(0, ui("keyChanges"));
			assertEquals(0, ui("keyPending"));
			assertEquals(0, ui("lastKey"));
			assertFalse(Emulator.field(game, "GameUi", "keyDown").getBoolean(null));
		} finally {
			Emulator.hold(game, false);
		}
	}

	@Test
	public void textsSplitIntoLinesAndLinesIntoPages() throws Exception {
		Emulator.hold(game, true);
		Object lines = Emulator.field(game, "GameUi", "lines").get(null);
		try {
			assertEquals(3, Emulator.call(game, "GameUi", "countLines", 0));
			assertEquals(40, Emulator.call(game, "GameUi", "countLines", 38));
			String[] help = (String[]) Emulator.field(game, "GameUi", "lines").get(null);
			assertEquals("T38.39", help[39]);
			// with no Graphics drawText returns the rows it would draw: 3 consecutive lines (max lines 3
			// in the top byte), or line 0 ("T38 ~1") wrapped at its space to a width of 40 pixels
			assertEquals(3, Emulator.call(game, "GameUi", "drawText", null, 1, 0, 0, 0, 3 << 24 | 200, 0, 0));
			assertEquals(2, Emulator.call(game, "GameUi", "drawText", null, 0, 0, 0, 0, 1 << 24 | 40, 0, 0));
			// the dialogue text lays 40 one-row lines out on pages of four rows
			Emulator.call(game, "GameUi", "initState", 38);
			assertEquals(31, ui("screenState"));
			assertEquals(10, ui("dialoguePages"));
			assertEquals(10, Emulator.call(game, "GameUi", "layoutText", null, 0, 0, 0, false));
			Emulator.field(game, "GameUi", "screenState").setInt(null, 35);
			assertEquals(Boolean.TRUE, Emulator.call(game, "GameUi", "advanceState"));
		} finally {
			Emulator.field(game, "GameUi", "lines").set(null, lines);
			Emulator.hold(game, false);
		}
	}
}
