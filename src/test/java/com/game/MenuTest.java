package com.game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Menu screens: the keys move the selection, confirm and go back as the stage rows and
 * GameData.handleKeyEvent route them, from the first screen to the stage that starts a level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	private static ClassLoader game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = Emulator.game();
	}

	private static int stage() throws Exception {
		return Emulator.field(game, "GameController", "stage").getInt(null);
	}

	private static int selection() throws Exception {
		return ((int[]) Emulator.field(game, "GameUi", "widgetData").get(null))[21];
	}

	/** Presses a key (platform code) and lets the game act on it. */
	@Test
	public void a_firstStartLeadsThroughLanguageAndSoundToTheMainMenu() throws Exception {
		// stage 0 counts down to 1; with no save yet, 1 leads to the language list (2), then the
		// sound prompt (3), the title (4) and the main menu (5)
		assertEquals(1, Emulator.stage(game, 1, 200));
		Emulator.keyAndWait(game, -5);
		assertEquals(2, stage());
		Emulator.keyAndWait(game, -5);
		assertEquals(3, stage());
		Emulator.keyAndWait(game, -5);
		assertEquals(4, stage());
		Emulator.keyAndWait(game, -5);
		assertEquals(5, stage());
		assertEquals(0, selection());
	}

	@Test
	public void b_downMovesTheSelectionAndConfirmOpensItsScreenBackReturns() throws Exception {
		Emulator.keyAndWait(game, -2);
		assertEquals(1, selection());
		Emulator.keyAndWait(game, -5);
		assertEquals(11, stage());
		assertEquals(0, selection());
		// the right soft key (-7, the game's -6) goes back
		Emulator.keyAndWait(game, -7);
		assertEquals(5, stage());
		Emulator.keyAndWait(game, -2);
		Emulator.keyAndWait(game, -2);
		Emulator.keyAndWait(game, -1);
		assertEquals(1, selection());
	}

	@Test
	public void c_keysTheScreenIgnoresChangeNothing() throws Exception {
		Emulator.keyAndWait(game, -1);
		assertEquals(0, selection());
		// up at the first entry stays there; '*' and the right soft key are no action on the main menu
		Emulator.keyAndWait(game, -1);
		Emulator.keyAndWait(game, 42);
		Emulator.keyAndWait(game, -7);
		assertEquals(5, stage());
		assertEquals(0, selection());
	}

	@Test
	public void d_playLeadsThroughTheLevelSelectToTheLevel() throws Exception {
		Emulator.keyAndWait(game, -5);
		assertEquals(6, stage());
		// no level chosen yet: "play" (option 1) goes to the level select first
		Emulator.keyAndWait(game, -5);
		assertEquals(19, stage());
		Emulator.keyAndWait(game, -7);
		assertEquals(6, stage());
		Emulator.keyAndWait(game, -5);
		assertEquals(19, stage());
		Emulator.keyAndWait(game, -5);
		assertEquals(26, Emulator.field(game, "GameController", "nextStage").getInt(null));
		assertEquals(26, stage());
	}
}
