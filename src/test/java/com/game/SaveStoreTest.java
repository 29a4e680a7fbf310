/*
 * Checks SaveStore's store calls end to end: creating a store, reading back its sized empty
 * record, overwriting it, and how each call answers for a store that does not exist.
 */
package com.game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SaveStore on the running MIDlet's record stores (kept in memory for the tests).
 */
public class SaveStoreTest {

	private static ClassLoader game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = Emulator.game();
	}

	private static Object call(String name, Object... args) throws Exception {
		return Emulator.call(game, "SaveStore", name, args);
	}

	@Test
	public void savedRecordIsReadBack() throws Exception {
		// createStore answers 1 when it made the store and 0 when the name is already there; the
		// new record is 4 zero bytes.
		assertEquals(1, call("createStore", "save", 4));
		assertEquals(0, call("createStore", "save", 4));
		assertArrayEquals(new byte[4], (byte[]) call("loadData", "save"));
		assertEquals(Boolean.TRUE, call("saveData", "save", new byte[] { 1, 2, 3, 4, 5 }));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, (byte[]) call("loadData", "save"));
	}

	@Test
	public void missingStoreIsNotReadOrWritten() throws Exception {
		// For a missing store, storeExists is false, loadData returns null, saveData false, and
		// createStore with size 0 returns -1.
		assertEquals(Boolean.FALSE, call("storeExists", "none"));
		assertNull(call("loadData", "none"));
		assertEquals(Boolean.FALSE, call("saveData", "none", new byte[1]));
		assertEquals(-1, call("createStore", "none", 0));
	}
}
