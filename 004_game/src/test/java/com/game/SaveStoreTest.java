package com.game;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

public class SaveStoreTest {

	@Before
	public void memoryRecordStores() {
		Common emulator = new Common(null);
		emulator.setRecordStoreManager(new MemoryRecordStoreManager());
		MIDletBridge.setMicroEmulator(emulator);
	}

	@Test
	public void savedRecordIsReadBack() {
		assertEquals(1, SaveStore.createStore("save", 4));
		assertEquals(0, SaveStore.createStore("save", 4));
		assertArrayEquals(new byte[4], SaveStore.loadData("save"));
		assertTrue(SaveStore.saveData("save", new byte[] { 1, 2, 3, 4, 5 }));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, SaveStore.loadData("save"));
	}

	@Test
	public void missingStoreIsNotReadOrWritten() {
		assertFalse(SaveStore.storeExists("none"));
		assertNull(SaveStore.loadData("none"));
		assertFalse(SaveStore.saveData("none", new byte[1]));
		assertEquals(-1, SaveStore.createStore("none", 0));
	}
}
