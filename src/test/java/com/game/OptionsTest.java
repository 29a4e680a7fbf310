package com.game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Options: the language choice is written to the save record ("savHBC") and read back by
 * loadHeader, and a saved game skips the language list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

	private static ClassLoader game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = Emulator.game();
	}

	private static void set(String name, int value) throws Exception {
		Emulator.field(game, "GameData", name).setInt(null, value);
	}

	@Test
	public void a_theChosenLanguageIsSavedAndReadBackAtTheNextStart() throws Exception {
		assertEquals(1, Emulator.stage(game, 1, 200));
		// a first start has no record: language 1
		assertEquals(1, Emulator.data(game, "selectedRow"));
		Emulator.keyAndWait(game, -5);
		assertEquals(2, Emulator.field(game, "GameController", "stage").getInt(null));
		Emulator.keyAndWait(game, -2);
		Emulator.keyAndWait(game, -5);
		assertEquals(3, Emulator.field(game, "GameController", "stage").getInt(null));
		assertEquals(2, Emulator.data(game, "selectedRow"));
		assertEquals(1, Emulator.field(game, "GameUi", "language").getInt(null));
		Emulator.hold(game, true);
		try {
			// read the record store again, as MainApp.startApp does through loadTables
			set("selectedRow", 0);
			assertEquals(Boolean.TRUE, Emulator.call(game, "GameData", "loadHeader"));
			assertEquals(2, Emulator.data(game, "selectedRow"));
			assertEquals(1, Emulator.data(game, "shakeAmount") & 1);
			Emulator.call(game, "GameController", "prepareLayers");
			assertEquals(1, Emulator.field(game, "GameUi", "language").getInt(null));
			// with a saved record, the second title card leads to the sound prompt, not the list
			Emulator.call(game, "GameController", "loadStage", 1);
			assertEquals(3, ((int[]) Emulator.field(game, "GameUi", "widgetData").get(null))[0]);
		} finally {
			Emulator.hold(game, false);
		}
		Emulator.keyAndWait(game, -5);
		assertEquals(3, Emulator.field(game, "GameController", "stage").getInt(null));
	}

	@Test
	public void b_theOptionsMenuChangesTheLanguageBack() throws Exception {
		Emulator.keyAndWait(game, -5);
		Emulator.keyAndWait(game, -5);
		Emulator.keyAndWait(game, -2);
		Emulator.keyAndWait(game, -5);
		assertEquals(11, Emulator.field(game, "GameController", "stage").getInt(null));
		Emulator.keyAndWait(game, -5);
		assertEquals(16, Emulator.field(game, "GameController", "stage").getInt(null));
		Emulator.keyAndWait(game, -5);
		assertEquals(11, Emulator.field(game, "GameController", "stage").getInt(null));
		assertEquals(1, Emulator.data(game, "selectedRow"));
		Emulator.hold(game, true);
		try {
			set("selectedRow", 0);
			assertEquals(Boolean.TRUE, Emulator.call(game, "GameData", "loadHeader"));
			assertEquals(1, Emulator.data(game, "selectedRow"));
		} finally {
			Emulator.hold(game, false);
		}
	}
}
