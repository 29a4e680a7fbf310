package com.game;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The save record "savHBC" (GameData.packState / loadHeader through FlagTable and SaveStore):
 * written progress and options are read back by the next start of the MIDlet; a short or
 * damaged record starts fresh.
 */
public class SaveTest {

	private static byte[] saveData(ClassLoader game) throws Exception {
		return (byte[]) Emulator.field(game, "GameData", "saveData").get(null);
	}

	@Test
	public void savedProgressIsReadBackAfterARestart() throws Exception {
		ClassLoader game = Emulator.game();
		// No valid record has been written yet: the start was fresh, on page 1.
		assertEquals(0, saveData(game)[20]);
		assertEquals(1, Emulator.field(game, "GameData", "selectedRow").getInt(null));
		// As a won level writes it (level reached, best level), saved between two passes.
		Emulator.canvas(game, "stop");
		saveData(game)[19] = 4;
		saveData(game)[20] = 4;
		Emulator.call(game, "GameData", "packState");
		Emulator.canvas(game, "start");
		assertTrue("destroyApp returned", Emulator.destroy());

		ClassLoader again = Emulator.startAgain();
		assertNotSame(game, again);
		assertEquals(4, saveData(again)[19]);
		assertEquals(4, saveData(again)[20]);
		assertEquals(1, Emulator.field(again, "GameData", "selectedRow").getInt(null));
		assertEquals(0, Emulator.field(again, "GameController", "stage").getInt(null));
	}

	@Test
	public void shortOrDamagedRecordStartsFresh() throws Exception {
		ClassLoader game = Emulator.game();
		if (!Emulator.field(game, "GameController", "running").getBoolean(null)) {
			game = Emulator.startAgain();
		}
		Emulator.canvas(game, "stop");
		saveData(game)[20] = 3;
		Emulator.call(game, "GameData", "packState");
		assertEquals(Boolean.TRUE, Emulator.call(game, "GameData", "loadHeader"));
		assertEquals(3, saveData(game)[20]);

		byte[] record = (byte[]) Emulator.call(game, "SaveStore", "loadData", "savHBC");
		record[record.length - 1] ^= 1;
		Emulator.call(game, "SaveStore", "saveData", "savHBC", record);
		assertEquals(Boolean.FALSE, Emulator.call(game, "GameData", "loadHeader"));
		assertEquals(0, saveData(game)[20]);
		assertEquals(1, Emulator.field(game, "GameData", "selectedRow").getInt(null));

		Emulator.call(game, "SaveStore", "saveData", "savHBC", new byte[5]);
		assertEquals(Boolean.FALSE, Emulator.call(game, "GameData", "loadHeader"));
		assertArrayEquals(new byte[saveData(game).length], saveData(game));
		Emulator.canvas(game, "start");
	}
}
