package com.game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu side of the methods ported into GameData, through its own code (frame loop held):
 * handleStateChange's menu-table result per stage.
 */
public class GameDataTest {

	private static ClassLoader game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = Emulator.game();
	}

	private static void stage(int stage) throws Exception {
		Emulator.field(game, "GameController", "stage").setInt(null, stage);
	}

	private static Object stateChange(int stage, int table) throws Exception {
		stage(stage);
		return Emulator.call(game, "GameData", "handleStateChange", table);
	}

	@Test
	public void stateChangeGivesEachStageItsMenuTable() throws Exception {
		Emulator.hold(game, true);
		int stage = Emulator.field(game, "GameController", "stage").getInt(null);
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
}
