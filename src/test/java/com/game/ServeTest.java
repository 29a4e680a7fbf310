package com.game;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Level 1's serve screens, reached by winning level 0: an enemy served in zone group 2 (record
 * reason 0) opens screen 31, one served in zone group 3 (reason 3) screen 32; each takes its keys
 * and gives the level back, which goes on to its end. And the rule of screen 31's option input.
 */
public class ServeTest {

	private static int stage(ClassLoader game) throws Exception {
		return Emulator.field(game, "GameController", "stage").getInt(null);
	}

	/** Takes the enemy waiting in the queue, sends it to its zone, follows it there and serves it. */
	private static void serveNext(ClassLoader game, int zoneX) throws Exception {
		Object player = Emulator.actor(game, 0);
		Object enemy = null;
		for (int t = 0; t < 100 && enemy == null; t++) {
			Emulator.frames(game, 5);
			for (int i = 1; i < 17 && enemy == null; i++) {
				Object actor = Emulator.actor(game, i);
				if ((Emulator.actorInt(actor, "stateBits") & 8) != 0 && Emulator.actorInt(actor, "motionState") == 3
						&& Emulator.actorInt(actor, "progress") == 0) {
					enemy = actor;
				}
			}
		}
		Emulator.walkTo(game, player, Emulator.actorInt(enemy, "mapX"));
		Emulator.key(game, -5);
		Emulator.key(game, -5);
		Emulator.waitForMode(game, enemy, 1, 60);
		Emulator.waitForMode(game, enemy, 3, 300);
		assertEquals(zoneX, Emulator.actorInt(enemy, "mapX") >> 8);
		Emulator.walkTo(game, player, Emulator.actorInt(enemy, "mapX"));
		Emulator.key(game, -5);
	}

	/** The option screen's input rule, on the screen's own state (frame loop held). */
	@Test
	public void optionInputIsRefusedOutsideItsStateAndStepsToTheNextAskedOption() throws Exception {
		ClassLoader game = Emulator.game();
		Emulator.hold(game, true);
		try {
			Emulator.field(game, "GameData", "viewX").setInt(null, 1);
			Emulator.field(game, "GameData", "viewY").setInt(null, 1);
			Emulator.field(game, "GameData", "menuHeight").setInt(null, 2);
			Emulator.field(game, "GameData", "phaseTimer").setInt(null, 7);
			// state 1 (the screen closing, not 3): refused
			Emulator.call(game, "GameData", "handleOptionInput", false, false, true);
			assertEquals(7, Emulator.data(game, "phaseTimer"));
			// nextOption moves one slot, skipToRequiredOption stops at the next option asked for
			Emulator.field(game, "GameData", "menuScroll").setInt(null, 0);
			Emulator.field(game, "GameData", "menuItemSelected").setInt(null, 8);
			Emulator.call(game, "GameData", "nextOption");
			assertEquals(3, Emulator.data(game, "menuHeight"));
			Emulator.field(game, "GameData", "emptyMask").setInt(null, 1 << 5);
			Emulator.call(game, "GameData", "skipToRequiredOption");
			assertEquals(5, Emulator.data(game, "menuHeight"));
		} finally {
			Emulator.field(game, "GameData", "viewX").setInt(null, -1);
			Emulator.field(game, "GameData", "viewY").setInt(null, -1);
			Emulator.hold(game, false);
		}
	}

	@Test
	public void servingInLevelOneOpensScreens31And32AndTheLevelGoesOn() throws Exception {
		ClassLoader game = Emulator.game();
		// level 1 is what winning level 0 unlocks: the result screen and the level select lead to it
		new WinTest().servedEnemyPaysAndTheLevelIsWon();
		Emulator.walk(game, 19, 26);
		for (int i = 0; i < 100 && Emulator.data(game, "levelPhase") != 6; i++) {
			Emulator.frames(game, 2);
		}
		assertEquals(1, Emulator.data(game, "level"));

		// zone group 2 (cell 8): screen 31 loads its parts, shows its text, then takes the options
		serveNext(game, 204);
		assertEquals(31, Emulator.stage(game, 31, 10));
		for (int i = 0; i < 20 && Emulator.data(game, "viewX") != 3; i++) {
			Emulator.frames(game, 1);
		}
		assertEquals(3, Emulator.data(game, "viewX"));
		Emulator.key(game, -5);
		assertEquals(1, Emulator.data(game, "viewY"));
		// option 0 has 5 choices for kind 20 and wraps both ways; fire checks it against the
		// table's value (0)
		Emulator.key(game, -3);
		assertEquals(4, Emulator.data(game, "phaseStep"));
		Emulator.key(game, -4);
		assertEquals(0, Emulator.data(game, "phaseStep"));
		Emulator.key(game, -5);
		assertEquals(26, Emulator.stage(game, 26, 20));
		assertEquals(1, Emulator.data(game, "filledMask"));
		for (int i = 0; i < 20 && Emulator.data(game, "levelPhase") != 6; i++) {
			Emulator.frames(game, 1);
		}
		assertEquals(6, Emulator.data(game, "levelPhase"));

		// zone group 3 (cell 11): screen 32 shows once its message has run out; presses stop the
		// moving pointer on the boxes until all five are hit or one misses
		serveNext(game, 276);
		assertEquals(32, Emulator.stage(game, 32, 10));
		for (int i = 0; i < 12 && stage(game) == 32; i++) {
			Emulator.frames(game, 7);
			Emulator.key(game, -5);
		}
		assertEquals(26, Emulator.stage(game, 26, 20));
		int hits = Emulator.data(game, "hitMask");
		assertTrue("all five hit or a miss", hits == 31 || hits == 0);
		for (int i = 0; i < 20 && Emulator.data(game, "levelPhase") != 6; i++) {
			Emulator.frames(game, 1);
		}
		assertEquals(6, Emulator.data(game, "levelPhase"));

		// the level goes on: each zone's timer pays 50, both enemies leave and it ends won
		assertEquals(20, Emulator.stage(game, 20, 600));
		assertEquals(100, Emulator.data(game, "cash"));
		assertEquals(2, ((byte[]) Emulator.field(game, "GameData", "saveData").get(null))[19]);
	}
}
