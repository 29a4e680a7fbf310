package com.game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Wins level 0: the player sends the waiting enemy to its goal zone, walks there and serves it.
 * The zone's timer pays (routeLengths record 1, field 4), the enemy takes the cash to zone group 1,
 * and once it has left the level ends won: cash reaches the goal, the next level is recorded and
 * the game goes to stage 20.
 */
public class WinTest {

	@Test
	public void servedEnemyPaysAndTheLevelIsWon() throws Exception {
		ClassLoader game = Emulator.game();
		Emulator.playLevel(game);
		Object player = entity(game, 0);
		Object enemy = entity(game, 1);
		waitForMode(game, enemy, 3, 300);
		assertEquals(348, get(enemy, "startIndex") >> 8);
		// fire takes it and the menu's item 1 sends it to the goal zone (132,252)
		Emulator.key(game, -5);
		Emulator.key(game, -5);
		waitForMode(game, enemy, 1, 60);
		waitForMode(game, enemy, 3, 200);
		assertEquals(132, get(enemy, "startIndex") >> 8);
		assertEquals(get(enemy, "goal"), get(enemy, "progress"));

		// the player walks left onto it (8 pixels a frame at full speed, 2 for a tap): the
		// placeholder frames have no collision boxes, so it has to stand on the enemy's point
		press(game, -3, 26);
		for (int i = 0; i < 20 && get(player, "startIndex") > get(enemy, "startIndex"); i++) {
			press(game, -3, 1);
		}
		assertEquals(get(enemy, "startIndex"), get(player, "startIndex"));
		// fire serves it: the zone's timer runs (reason -1), no menu opens
		Emulator.key(game, -5);
		assertTrue((get(enemy, "stateBits") & 0x200000) != 0);
		assertEquals(0, get(player, "stateBits") & 0x20000);
		// the timer's end pays 100 to the enemy, which brings it to zone group 1 as cash
		for (int i = 0; i < 40 && gd(game, "attackDamage") == 0; i++) {
			Emulator.frames(game, 5);
		}
		assertEquals(100, get(enemy, "lastRow"));
		assertEquals(100, gd(game, "attackDamage"));

		// it walks to the exit without counting an escape, and the level ends won
		assertEquals(20, Emulator.stage(game, 20, 300));
		assertEquals(0, gd(game, "moveCost"));
		assertEquals(1, ((byte[]) Emulator.field(game, "GameData", "saveData").get(null))[19]);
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
