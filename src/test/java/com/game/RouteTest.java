package com.game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the level rests on, read on level 0 once it is loaded: the road's route nodes and how
 * a walk picks its next node, the zones' groups and their free places, and the edge markers.
 */
public class RouteTest {

	private static ClassLoader game;

	@BeforeClass
	public static void loadLevel() throws Exception {
		game = Emulator.game();
		Emulator.playLevel(game);
		for (int i = 0; i < 20 && Emulator.field(game, "GameData", "levelPhase").getInt(null) != 6; i++) {
			Emulator.frames(game, 2);
		}
		assertEquals(6, Emulator.field(game, "GameData", "levelPhase").getInt(null));
	}

	@Test
	public void routeNodesGiveTheirOpenSides() throws Exception {
		// owner bits in the high half (1 north, 2 east, 4 south, 8 west), exit count in the low half
		assertEquals(8 << 16 | 1, call("hitTest", 444, 252));
		assertEquals(10 << 16 | 2, call("hitTest", 348, 252));
		assertEquals(2 << 16 | 1, call("hitTest", 36, 252));
		// edges count as inside; off the road the exit count is 0 (the high half then keeps the
		// last node's code, which the walk does not read)
		assertEquals(10 << 16 | 2, call("hitTest", 360, 264));
		assertEquals(0, (short) call("hitTest", 300, 100));
	}

	@Test
	public void walkTakesTheNearestNodeInItsDirection() throws Exception {
		assertEquals(348 << 16 | 252, call("nearestPoint", 444, 252, 0, 252));
		assertEquals(252 << 16 | 252, call("nearestPoint", 348, 252, 0, 252));
		assertEquals(132 << 16 | 252, call("nearestPoint", 36, 252, 480, 252));
	}

	@Test
	public void zonesBelongToTheirGroupAndTheGroupFindsAFreeZone() throws Exception {
		// zone 0 is the queue (code 18, group 0), zone 1 the goal zone (code 19, group 1)
		assertEquals(0, call("slotIndex", 0));
		assertEquals(1, call("slotIndex", 1));
		assertEquals(1, call("findFreeSlot", 1));
	}

	@Test
	public void edgeMarkerIsQueuedOnlyOutsideTheView() throws Exception {
		// the view is the screen (240x320) on the 480x480 map, scrolled to x 240..480, y 72..392
		int[] slot = (int[]) Emulator.field(game, "GameUi", "slotData").get(null);
		assertEquals(240, slot[12]);
		assertEquals(320, slot[13]);
		Object enemy = ((Object[]) Emulator.field(game, "GameData", "entities").get(null))[1];
		Field x = Emulator.field(game, "Renderable", "mapX");
		Field y = Emulator.field(game, "Renderable", "mapY");
		Field left = Emulator.field(game, "GameData", "queueSize");
		int queued = left.getInt(null);
		java.lang.reflect.Method route = enemy.getClass().getMethod("addEdgeMarker", int.class);
		route.setAccessible(true);
		// at the spawn point (444,252) it is inside: no marker
		x.setInt(enemy, 444 << 8);
		y.setInt(enemy, 252 << 8);
		route.invoke(enemy, 0);
		assertEquals(queued, left.getInt(null));
		// at the goal zone (132,252) it is left of the view: one marker on the left edge
		x.setInt(enemy, 132 << 8);
		route.invoke(enemy, 0);
		assertEquals(queued + 1, left.getInt(null));
	}

	private static int call(String name, Object... args) throws Exception {
		return ((Integer) Emulator.call(game, "GameData", name, args)).intValue();
	}
}
