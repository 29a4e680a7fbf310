package com.game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Plays level 0 from the first screen: it loads, the enemy spawns and walks the road to its place
 * in the queue zone, the player takes it and the in-level menu moves, refuses an item and sends it
 * to its goal zone, the player walks with the direction keys and the camera follows, the enemy runs
 * out of patience and walks the road to the exit, and the level ends lost (cash below the goal)
 * and returns to a screen with its state saved.
 */
public class LevelTest {

	@Test
	public void levelIsPlayedFromLoadToItsEnd() throws Exception {
		ClassLoader game = Emulator.game();
		Emulator.playLevel(game);
		for (int i = 0; i < 20 && gd(game, "eventCount") != 6; i++) {
			Emulator.frames(game, 2);
		}
		assertEquals(26, Emulator.field(game, "GameCanvas2", "stage").getInt(null));
		// phases 0-3 load the map, place the actors and set the HUD up; phase 6 is play
		assertEquals(6, gd(game, "eventCount"));
		Object player = entity(game, 0);
		assertEquals(348, get(player, "startIndex") >> 8);
		assertEquals(252, get(player, "tint") >> 8);

		// the enemy (kind 20) enters at the spawn point and walks west along the road to its
		// place in the queue zone, where the player stands, and waits there (state 3)
		Object enemy = entity(game, 1);
		waitFor(game, enemy, "stateBits", 8, 100);
		assertEquals(20, get(enemy, "kind"));
		assertEquals(444, get(enemy, "startIndex") >> 8);
		waitForMode(game, enemy, 3, 200);
		assertEquals(348, get(enemy, "startIndex") >> 8);
		assertEquals(0, get(enemy, "progress"));
		assertEquals(1, get(enemy, "goal"));

		// fire takes the waiting enemy: its goal is elsewhere, so the in-level menu opens on item 1
		Emulator.key(game, -5);
		assertTrue((get(player, "stateBits") & 0x20000) != 0);
		assertEquals(1, get(enemy, "heading"));
		// right selects item 2, which is refused while its count is 0: no panel opens
		Emulator.key(game, -4);
		assertEquals(2, get(enemy, "heading"));
		Emulator.key(game, -5);
		assertEquals(0, gd(game, "flags2") & 0x80);
		assertTrue((get(player, "stateBits") & 0x20000) != 0);
		// left back to item 1 (move to the goal zone), fire opens its panel and, once the panel's
		// animation has ended, the enemy walks to a free place of zone group 1
		Emulator.key(game, -3);
		assertEquals(1, get(enemy, "heading"));
		Emulator.key(game, -5);
		waitForMode(game, enemy, 1, 60);
		assertEquals(0, get(player, "stateBits") & 0x20000);
		waitForMode(game, enemy, 3, 200);
		assertEquals(132, get(enemy, "startIndex") >> 8);
		assertEquals(1, get(enemy, "progress"));

		// the player walks right while the key is held, and the camera point follows
		int camera = gd(game, "listBottom");
		press(game, -4, 10);
		assertTrue(get(player, "startIndex") >> 8 > 348);
		Emulator.frames(game, 10);
		assertTrue(gd(game, "listBottom") > camera);
		press(game, -2, 5);
		assertTrue(get(player, "tint") >> 8 > 252);

		// its patience runs out, it walks to the exit point and leaves as an escape
		waitForMode(game, enemy, 1, 300);
		assertTrue((get(enemy, "stateBits") & 0x1000000) != 0);
		for (int i = 0; i < 40 && (get(enemy, "stateBits") & 8) != 0; i++) {
			Emulator.frames(game, 5);
		}
		assertEquals(0, get(enemy, "stateBits") & 8);
		assertEquals(1, gd(game, "moveCost"));

		// all spawned, none left: the cash hint (text 124) shows once, then the loss message,
		// and the level packs its state and goes to stage 20
		for (int i = 0; i < 30 && Emulator.field(game, "GameCanvas2", "stage").getInt(null) == 26; i++) {
			Emulator.key(game, -5);
			Emulator.frames(game, 6);
		}
		assertEquals(20, Emulator.field(game, "GameCanvas2", "stage").getInt(null));
		assertEquals(0, gd(game, "attackDamage"));
		assertTrue((gd(game, "flags2") & 0x800) != 0);
		assertNull(Emulator.field(game, "GameData", "bars").get(null));
		// packState wrote the save record (the record store's copy equals packedData)
		byte[] record = (byte[]) Emulator.call(game, "SaveStore", "loadData", "savHBC");
		assertArrayEquals((byte[]) Emulator.field(game, "GameData", "packedData").get(null), record);
	}

	private static void press(ClassLoader game, int key, int frames) throws Exception {
		Object canvas = Emulator.field(game, "GameBase", "canvas").get(null);
		java.lang.reflect.Method pressed = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
		java.lang.reflect.Method released = canvas.getClass().getDeclaredMethod("keyReleased", int.class);
		pressed.setAccessible(true);
		released.setAccessible(true);
		pressed.invoke(canvas, key);
		Emulator.frames(game, frames);
		released.invoke(canvas, key);
		Emulator.frames(game, 2);
	}

	private static void waitFor(ClassLoader game, Object actor, String name, int bit, int frames) throws Exception {
		for (int i = 0; i < frames / 5 && (get(actor, name) & bit) == 0; i++) {
			Emulator.frames(game, 5);
		}
		assertTrue(name + " bit " + bit, (get(actor, name) & bit) != 0);
	}

	private static void waitForMode(ClassLoader game, Object actor, int mode, int frames) throws Exception {
		for (int i = 0; i < frames / 5 && get(actor, "velocityY") != mode; i++) {
			Emulator.frames(game, 5);
		}
		assertEquals(mode, get(actor, "velocityY"));
	}

	private static int gd(ClassLoader game, String name) throws Exception {
		return Emulator.field(game, "GameData", name).getInt(null);
	}

	private static Object entity(ClassLoader game, int index) throws Exception {
		return ((Object[]) Emulator.field(game, "GameData", "entities").get(null))[index];
	}

	private static int get(Object actor, String name) throws Exception {
		for (Class<?> type = actor.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.getInt(actor);
			} catch (NoSuchFieldException e) {
				// declared in the superclass (Renderable)
			}
		}
		throw new NoSuchFieldException(name);
	}
}
