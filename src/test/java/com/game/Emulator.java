package com.game;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.Injected;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Starts the packaged MIDlet in MicroEmulator's Headless host, or loads the program's classes the
 * way MicroEmulator loads a MIDlet (its MIDletClassLoader, which routes getResourceAsStream to the
 * MIDlet's resources), and reaches their members by name.
 */
final class Emulator {

	private static ClassLoader running;

	/** The MIDlet started once for the tests that share it. */
	static ClassLoader game() throws Exception {
		if (running == null) {
			running = start();
			frames(running, 5);
		}
		return running;
	}

	/**
	 * Starts com.game.MainApp from target/game.jar at 240x320 as the README's start command does,
	 * headless and with record stores in memory; returns the MIDlet's class loader.
	 */
	static ClassLoader start() throws Exception {
		MIDletBridge.setCurrentMIDlet(null);
		Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320", "--propertiesjad",
				"target/game.jad", "--appclasspath", "target/game.jar", "com.game.MainApp" });
		long end = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	/**
	 * Ends the running MIDlet the way the host's "Close MIDlet" does (destroyApp(true) through
	 * MicroEmulator's MIDletAccess); returns false if destroyApp has not returned within 10 s.
	 */
	static boolean destroy() throws Exception {
		final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		Thread host = new Thread() {
			public void run() {
				try {
					MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
				} catch (Exception e) {
				}
			}
		};
		host.start();
		host.join(10000);
		return !host.isAlive();
	}

	/**
	 * Starts the MIDlet again in the same emulator (its record stores kept), with a new class
	 * loader, as a second start of the start command on the same phone.
	 */
	static ClassLoader startAgain() throws Exception {
		MIDlet old = MIDletBridge.getCurrentMIDlet();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		long end = System.currentTimeMillis() + 20000;
		while ((MIDletBridge.getCurrentMIDlet() == old
				|| !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("com.game.MainApp"))
				&& System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		running = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		frames(running, 5);
		return running;
	}

	/** Waits until the frame counter has advanced by the given number of frames. */
	static void frames(ClassLoader game, int count) throws Exception {
		Field counter = field(game, "GameController", "frameCounter");
		int target = counter.getInt(null) + count;
		long end = System.currentTimeMillis() + 20000 + 100L * count;
		while (counter.getInt(null) < target && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	static ClassLoader load(File... resourceDirs) throws Exception {
		MIDletClassLoader loader = new MIDletClassLoader(Emulator.class.getClassLoader());
		for (int i = 0; i < resourceDirs.length; i++) {
			loader.addURL(resourceDirs[i].toURI().toURL());
		}
		loader.addURL(new File("target/classes").toURI().toURL());
		loader.disableClassPreporcessing(Injected.class);
		loader.addClassURL(Injected.class.getName());
		MIDletResourceLoader.classLoader = loader;
		return loader;
	}

	/** Presses and releases a key on the game's canvas (MainCanvas), a few frames apart. */
	static void key(ClassLoader game, int keyCode) throws Exception {
		key(game, keyCode, 2);
	}

	/** Presses and releases a key, then lets the game run 4 more frames to act on it. */
	static void keyAndWait(ClassLoader game, int keyCode) throws Exception {
		key(game, keyCode);
		frames(game, 4);
	}

	/** Holds a key on the game's canvas for the given number of frames, then lets it go. */
	static void key(ClassLoader game, int keyCode, int heldFrames) throws Exception {
		press(game, keyCode, true);
		frames(game, heldFrames);
		press(game, keyCode, false);
		frames(game, 2);
	}

	/** Calls one of the canvas's host notifications (hideNotify, showNotify, sizeChanged). */
	static void canvas(ClassLoader game, String name, Object... args) throws Exception {
		Object canvas = field(game, "GameBase", "canvas").get(null);
		for (Method method : canvas.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				method.invoke(canvas, args);
				return;
			}
		}
		throw new NoSuchMethodException("MainCanvas." + name);
	}

	/** Presses (or releases) a key on the game's canvas without waiting for frames. */
	static void press(ClassLoader game, int keyCode, boolean down) throws Exception {
		Object canvas = field(game, "GameBase", "canvas").get(null);
		Method method = canvas.getClass().getDeclaredMethod(down ? "keyPressed" : "keyReleased", int.class);
		method.setAccessible(true);
		method.invoke(canvas, keyCode);
	}

	/**
	 * Holds the frame loop (GameController flag 0x2000, which stops update and render passes) so a test
	 * can call into the game's static state, or lets it run again.
	 */
	static void hold(ClassLoader game, boolean on) throws Exception {
		Field flags = field(game, "GameController", "flags");
		flags.setInt(null, on ? flags.getInt(null) | 8192 : flags.getInt(null) & ~8192);
		Thread.sleep(on ? 200 : 0);
	}

	/**
	 * Goes from the first screen to level 0 as a first-time player does: title (1), language (2),
	 * sound prompt (3), title (4), main menu (5), play (6), level select (19), level (26).
	 */
	static void playLevel(ClassLoader game) throws Exception {
		stage(game, 1, 200);
		walk(game, 2, 3, 4, 5, 6, 19, 26);
		// phases 0-3 load the map, place the actors and set the HUD up; phase 6 is play
		for (int i = 0; i < 100 && field(game, "GameData", "levelPhase").getInt(null) != 6; i++) {
			frames(game, 2);
		}
	}

	/**
	 * Goes along a route of stages as a player takes each screen's first entry: presses fire until
	 * the game has entered the next stage.
	 */
	static void walk(ClassLoader game, int... route) throws Exception {
		for (int i = 0; i < route.length; i++) {
			// a press that a busy host lets fall between two passes is given again
			for (int tries = 0; tries < 3 && field(game, "GameController", "stage").getInt(null) != route[i]; tries++) {
				key(game, -5);
				stage(game, route[i], 50);
			}
		}
	}

	/** Waits, up to the given number of frames, until the game has entered the stage and laid it out. */
	static int stage(ClassLoader game, int wanted, int maxFrames) throws Exception {
		Field stage = field(game, "GameController", "stage");
		for (int i = 0; i < maxFrames && stage.getInt(null) != wanted; i++) {
			frames(game, 1);
		}
		// the stage is set before its screen is laid out (which clears the keys) in the same pass:
		// the next pass starts once that one is done
		frames(game, 1);
		return stage.getInt(null);
	}

	/**
	 * Paints the current screen as the frame loop's render does (GameUi.paintScreen on a menu
	 * screen, GameData.paint in a level) into a 240x320 image, and returns its pixels.
	 */
	static int[] screen(ClassLoader game) throws Exception {
		Image image = Image.createImage(240, 320);
		hold(game, true);
		if (field(game, "GameController", "stage").getInt(null) < 26) {
			call(game, "GameUi", "markDirty", 1);
			call(game, "GameUi", "paintScreen", image.getGraphics());
		} else {
			call(game, "GameData", "paint", image.getGraphics());
		}
		hold(game, false);
		int[] pixels = new int[240 * 320];
		image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
		return pixels;
	}

	/** An int field of GameData. */
	static int data(ClassLoader game, String name) throws Exception {
		return field(game, "GameData", name).getInt(null);
	}

	/** One of GameData's actors (entities). */
	static Object actor(ClassLoader game, int index) throws Exception {
		return ((Object[]) field(game, "GameData", "entities").get(null))[index];
	}

	/** An int field of an actor, declared in Actor or its base class Renderable. */
	static int actorInt(Object actor, String name) throws Exception {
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

	/**
	 * Walks the player along the row to x (8.8): the direction key held (8 px a frame at full
	 * speed), then tapped (2 px a tap) until it stands there.
	 */
	static void walkTo(ClassLoader game, Object player, int x) throws Exception {
		int dist = Math.abs(actorInt(player, "mapX") - x) >> 8;
		if (dist > 24) {
			key(game, actorInt(player, "mapX") > x ? -3 : -4, dist / 8 - 2);
		}
		for (int i = 0; i < 60 && actorInt(player, "mapX") != x; i++) {
			key(game, actorInt(player, "mapX") > x ? -3 : -4, 1);
		}
	}

	/** Waits, up to the given number of frames, for the actor's state (motionState) to become mode. */
	static void waitForMode(ClassLoader game, Object actor, int mode, int frames) throws Exception {
		for (int i = 0; i < frames / 5 && actorInt(actor, "motionState") != mode; i++) {
			frames(game, 5);
		}
		assertEquals(mode, actorInt(actor, "motionState"));
	}

	static Object call(ClassLoader loader, String className, String name, Object... args) throws Exception {
		Class<?> type = loader.loadClass("com.game." + className);
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(className + "." + name);
	}

	static Field field(ClassLoader loader, String className, String name) throws Exception {
		Field field = loader.loadClass("com.game." + className).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
