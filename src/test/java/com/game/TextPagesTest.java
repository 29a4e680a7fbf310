package com.game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Text pages: the help pages (stages 8 to 10) turn with left and right and their text box
 * scrolls with up and down; the about screen (stage 12) shows the manifest's description and
 * version in place of its tokens and turns its '$' pages by itself, then goes back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextPagesTest {

	private static ClassLoader game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = Emulator.game();
	}

	private static int stage() throws Exception {
		return Emulator.field(game, "GameController", "stage").getInt(null);
	}

	private static String[] lines() throws Exception {
		return (String[]) Emulator.field(game, "GameUi", "backupLines").get(null);
	}

	private static int scrollRow() throws Exception {
		Object menu = Emulator.field(game, "GameUi", "cursorMenu").get(null);
		java.lang.reflect.Field bar = menu.getClass().getDeclaredField("textItem");
		bar.setAccessible(true);
		java.lang.reflect.Field cursor = bar.getType().getDeclaredField("cursor");
		cursor.setAccessible(true);
		return cursor.getInt(bar.get(menu));
	}

	private static void toMainMenu() throws Exception {
		assertEquals(1, Emulator.stage(game, 1, 200));
		for (int i = 0; i < 4; i++) {
			Emulator.keyAndWait(game, -5);
		}
		assertEquals(5, stage());
	}

	@Test
	public void a_helpPagesTurnAndScroll() throws Exception {
		toMainMenu();
		Emulator.keyAndWait(game, -2);
		Emulator.keyAndWait(game, -2);
		Emulator.keyAndWait(game, -5);
		assertEquals(8, stage());
		// the first help page names the game: its description replaces ~1
		assertEquals("T38 MIDP 2.0 game", lines()[0]);
		assertEquals(0, scrollRow());
		Emulator.keyAndWait(game, -2);
		Emulator.keyAndWait(game, -2);
		assertEquals(2, scrollRow());
		Emulator.keyAndWait(game, -1);
		assertEquals(1, scrollRow());
		Emulator.keyAndWait(game, -4);
		assertEquals(9, stage());
		assertEquals(0, scrollRow());
		Emulator.keyAndWait(game, -3);
		assertEquals(8, stage());
		Emulator.keyAndWait(game, -3);
		assertEquals(10, stage());
		Emulator.keyAndWait(game, -4);
		assertEquals(8, stage());
		Emulator.keyAndWait(game, -7);
		assertEquals(5, stage());
	}

	@Test
	public void b_aboutShowsDescriptionAndVersionAndTurnsItsPages() throws Exception {
		Emulator.keyAndWait(game, -2);
		Emulator.keyAndWait(game, -2);
		Emulator.keyAndWait(game, -2);
		Emulator.keyAndWait(game, -5);
		assertEquals(12, stage());
		assertEquals("T42 MIDP 2.0 game 1.0.0", lines()[0]);
		int[] widget = (int[]) Emulator.field(game, "GameUi", "widgetData").get(null);
		assertEquals(0, widget[19]);
		// each page shows for the row's countdown (8 x 16 frames); the next starts after its '$' line
		Emulator.frames(game, 140);
		assertEquals(5, widget[19]);
		// after the last page the screen leaves to its back stage, the main menu
		assertEquals(5, Emulator.stage(game, 5, 400));
	}
}
