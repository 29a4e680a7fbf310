package com.game;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Wins level 0: the player sends the waiting enemy to its goal zone, walks there and serves it.
 * The zone's timer pays (zoneRecords record 1, field 4), the enemy takes the cash to zone group 1,
 * and once it has left the level ends won: cash reaches the goal, the next level is recorded and
 * the game goes to stage 20.
 */
public class WinTest {

	@Test
	public void servedEnemyPaysAndTheLevelIsWon() throws Exception {
		ClassLoader game = Emulator.game();
		Emulator.playLevel(game);
		Object player = Emulator.actor(game, 0);
		Object enemy = Emulator.actor(game, 1);
		Emulator.waitForMode(game, enemy, 3, 300);
		assertEquals(348, Emulator.actorInt(enemy, "mapX") >> 8);
		// fire takes it and the menu's item 1 sends it to the goal zone (132,252)
		Emulator.key(game, -5);
		Emulator.key(game, -5);
		Emulator.waitForMode(game, enemy, 1, 60);
		Emulator.waitForMode(game, enemy, 3, 200);
		assertEquals(132, Emulator.actorInt(enemy, "mapX") >> 8);
		assertEquals(Emulator.actorInt(enemy, "goal"), Emulator.actorInt(enemy, "progress"));

		// the player walks left onto it (8 pixels a frame at full speed, 2 for a tap): the
		// placeholder frames have no collision boxes, so it has to stand on the enemy's point
		Emulator.walkTo(game, player, Emulator.actorInt(enemy, "mapX"));
		assertEquals(Emulator.actorInt(enemy, "mapX"), Emulator.actorInt(player, "mapX"));
		// fire serves it: the zone's timer runs (reason -1), no menu opens
		Emulator.key(game, -5);
		assertTrue((Emulator.actorInt(enemy, "stateBits") & 0x200000) != 0);
		assertEquals(0, Emulator.actorInt(player, "stateBits") & 0x20000);
		// the timer's end pays 100 to the enemy, which brings it to zone group 1 as cash
		for (int i = 0; i < 40 && Emulator.data(game, "cash") == 0; i++) {
			Emulator.frames(game, 5);
		}
		assertEquals(100, Emulator.actorInt(enemy, "lastRow"));
		assertEquals(100, Emulator.data(game, "cash"));

		// it walks to the exit without counting an escape, and the level ends won
		assertEquals(20, Emulator.stage(game, 20, 300));
		assertEquals(0, Emulator.data(game, "escapes"));
		assertEquals(1, ((byte[]) Emulator.field(game, "GameData", "saveData").get(null))[19]);
		byte[] record = (byte[]) Emulator.call(game, "SaveStore", "loadData", "savHBC");
		assertArrayEquals((byte[]) Emulator.field(game, "GameData", "packedData").get(null), record);
	}
}
