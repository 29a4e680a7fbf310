package com.game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu side of the methods ported into GameData, through its own code (frame loop held):
 * handleStateChange's menu-table result per stage, and handleKeyEvent's dispatch of the option
 * screen's keys to handleOptionInput.
 */
public class GameDataTest {

	private static ClassLoader game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = Emulator.game();
	}

	private static int data(String name) throws Exception {
		return Emulator.field(game, "GameData", name).getInt(null);
	}

	private static void set(String name, int value) throws Exception {
		Emulator.field(game, "GameData", name).setInt(null, value);
	}

	private static void stage(int stage) throws Exception {
		Emulator.field(game, "GameCanvas2", "stage").setInt(null, stage);
	}

	private static Object stateChange(int stage, int table) throws Exception {
		stage(stage);
		return Emulator.call(game, "GameData", "handleStateChange", table);
	}

	@Test
	public void stateChangeGivesEachStageItsMenuTable() throws Exception {
		Emulator.hold(game, true);
		int stage = Emulator.field(game, "GameCanvas2", "stage").getInt(null);
		try {
			// the options menu always reads table 11; other stages keep the row's table
			assertEquals(11, stateChange(11, 3));
			assertEquals(3, stateChange(6, 3));
			assertEquals(-1, stateChange(13, -1));
		} finally {
			stage(stage);
			Emulator.hold(game, false);
		}
	}

	@Test
	public void keyEventsOnTheOptionScreenGoToTheOptionHandler() throws Exception {
		Emulator.hold(game, true);
		int stage = Emulator.field(game, "GameCanvas2", "stage").getInt(null);
		int flags = Emulator.field(game, "GameCanvas2", "flags").getInt(null);
		try {
			Emulator.field(game, "GameCanvas2", "flags").setInt(null, flags | 0x100000);
			set("viewX", 3);
			set("viewY", 1);
			// option 1 (bit 2): its choice count comes from the item kind's range
			set("menuHeight", 1);
			Emulator.field(game, "GameUi", "keyState").setInt(null, 16);
			set("mapWidth", 4);
			set("phaseDelay", 7);
			stage(31);
			assertEquals(Boolean.TRUE, Emulator.call(game, "GameData", "handleKeyEvent", 1, false, false));
			assertEquals(0, data("phaseDelay"));
			set("mapWidth", 12);
			set("phaseDelay", 5);
			assertEquals(Boolean.TRUE, Emulator.call(game, "GameData", "handleKeyEvent", 1, false, false));
			assertEquals(0, data("phaseDelay"));
			set("mapWidth", 20);
			set("phaseDelay", 4);
			assertEquals(Boolean.TRUE, Emulator.call(game, "GameData", "handleKeyEvent", 1, false, false));
			assertEquals(0, data("phaseDelay"));
			// the same key on a screen with no handler is not taken
			set("phaseDelay", 4);
			stage(13);
			assertEquals(Boolean.FALSE, Emulator.call(game, "GameData", "handleKeyEvent", 1, false, false));
			assertEquals(4, data("phaseDelay"));
		} finally {
			Emulator.field(game, "GameUi", "keyState").setInt(null, 0);
			set("viewX", -1);
			set("viewY", -1);
			stage(stage);
			Emulator.field(game, "GameCanvas2", "flags").setInt(null, flags);
			Emulator.hold(game, false);
		}
	}
}
