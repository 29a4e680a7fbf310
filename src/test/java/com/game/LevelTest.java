package com.game;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Plays level 0 from the first screen: it loads, the enemy spawns and walks the road to its place
 * in the queue zone, the player takes it and the in-level menu moves, refuses an item and sends it
 * to its goal zone, the player walks with the direction keys and the camera follows, the enemy runs
 * out of patience and walks the road to the exit, and the level ends lost (cash below the goal)
 * with its state saved, on the result screen, whose confirm leads to the level select.
 */
public class LevelTest {

	@Test
	public void levelIsPlayedFromLoadToItsEnd() throws Exception {
		ClassLoader game = Emulator.game();
		Emulator.playLevel(game);
		for (int i = 0; i < 20 && Emulator.data(game, "levelPhase") != 6; i++) {
			Emulator.frames(game, 2);
		}
		assertEquals(26, Emulator.field(game, "GameController", "stage").getInt(null));
		// phases 0-3 load the map, place the actors and set the HUD up; phase 6 is play
		assertEquals(6, Emulator.data(game, "levelPhase"));
		Object player = Emulator.actor(game, 0);
		assertEquals(348, Emulator.actorInt(player, "mapX") >> 8);
		assertEquals(252, Emulator.actorInt(player, "mapY") >> 8);

		// the enemy (kind 20) enters at the spawn point and walks west along the road to its
		// place in the queue zone, where the player stands, and waits there (state 3)
		Object enemy = Emulator.actor(game, 1);
		waitFor(game, enemy, "stateBits", 8, 100);
		assertEquals(20, Emulator.actorInt(enemy, "kind"));
		assertEquals(444, Emulator.actorInt(enemy, "mapX") >> 8);
		Emulator.waitForMode(game, enemy, 3, 200);
		assertEquals(348, Emulator.actorInt(enemy, "mapX") >> 8);
		assertEquals(0, Emulator.actorInt(enemy, "progress"));
		assertEquals(1, Emulator.actorInt(enemy, "goal"));

		// fire takes the waiting enemy: its goal is elsewhere, so the in-level menu opens on item 1
		Emulator.key(game, -5);
		assertTrue((Emulator.actorInt(player, "stateBits") & 0x20000) != 0);
		assertEquals(1, Emulator.actorInt(enemy, "heading"));
		// right selects item 2, which is refused while its count is 0: no panel opens
		Emulator.key(game, -4);
		assertEquals(2, Emulator.actorInt(enemy, "heading"));
		Emulator.key(game, -5);
		assertEquals(0, Emulator.data(game, "flags2") & 0x80);
		assertTrue((Emulator.actorInt(player, "stateBits") & 0x20000) != 0);
		// left back to item 1 (move to the goal zone), fire opens its panel and, once the panel's
		// animation has ended, the enemy walks to a free place of zone group 1
		Emulator.key(game, -3);
		assertEquals(1, Emulator.actorInt(enemy, "heading"));
		Emulator.key(game, -5);
		Emulator.waitForMode(game, enemy, 1, 60);
		assertEquals(0, Emulator.actorInt(player, "stateBits") & 0x20000);
		Emulator.waitForMode(game, enemy, 3, 200);
		assertEquals(132, Emulator.actorInt(enemy, "mapX") >> 8);
		assertEquals(1, Emulator.actorInt(enemy, "progress"));

		// the player walks right while the key is held, and the camera point follows
		int camera = Emulator.data(game, "cameraX");
		Emulator.key(game, -4, 10);
		assertTrue(Emulator.actorInt(player, "mapX") >> 8 > 348);
		Emulator.frames(game, 10);
		assertTrue(Emulator.data(game, "cameraX") > camera);
		Emulator.key(game, -2, 5);
		assertTrue(Emulator.actorInt(player, "mapY") >> 8 > 252);

		// its patience runs out, it walks to the exit point and leaves as an escape
		Emulator.waitForMode(game, enemy, 1, 300);
		assertTrue((Emulator.actorInt(enemy, "stateBits") & 0x1000000) != 0);
		for (int i = 0; i < 40 && (Emulator.actorInt(enemy, "stateBits") & 8) != 0; i++) {
			Emulator.frames(game, 5);
		}
		assertEquals(0, Emulator.actorInt(enemy, "stateBits") & 8);
		assertEquals(1, Emulator.data(game, "escapes"));

		// all spawned, none left: the cash hint (text 124) shows once, then the loss message,
		// and the level packs its state and goes to stage 20
		for (int i = 0; i < 30 && Emulator.field(game, "GameController", "stage").getInt(null) == 26; i++) {
			Emulator.key(game, -5);
			Emulator.frames(game, 6);
		}
		assertEquals(20, Emulator.field(game, "GameController", "stage").getInt(null));
		assertEquals(0, Emulator.data(game, "cash"));
		assertTrue((Emulator.data(game, "flags2") & 0x800) != 0);
		assertNull(Emulator.field(game, "GameData", "bars").get(null));
		// packState wrote the save record (the record store's copy equals packedData)
		byte[] record = (byte[]) Emulator.call(game, "SaveStore", "loadData", "savHBC");
		assertArrayEquals((byte[]) Emulator.field(game, "GameData", "packedData").get(null), record);

		// the result screen draws the level's title, its stage number and the loss texts, and
		// confirm leads to the level select
		Emulator.stage(game, 20, 10);
		int[] screen = Emulator.screen(game);
		boolean drawn = false;
		for (int i = 0; i < screen.length; i++) {
			drawn |= screen[i] != screen[0];
		}
		assertTrue(drawn);
		Emulator.key(game, -5);
		assertEquals(19, Emulator.stage(game, 19, 50));
	}

	private static void waitFor(ClassLoader game, Object actor, String name, int bit, int frames) throws Exception {
		for (int i = 0; i < frames / 5 && (Emulator.actorInt(actor, name) & bit) == 0; i++) {
			Emulator.frames(game, 5);
		}
		assertTrue(name + " bit " + bit, (Emulator.actorInt(actor, name) & bit) != 0);
	}
}
