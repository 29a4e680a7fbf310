/*
 * Drives GameData's more-games setup and screens in the running MIDlet. The tests share one game
 * loader and run in name order. The first test reads the settings the host's properties give. The
 * second strips the GMG- keys from the host's JAD and manifest to force the gmg.txt fallback and
 * the Off mode, then restores them. The third walks the menus to a link and waits for the MIDlet
 * to end.
 */
package com.game;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * More games: GameData.initMoreGames reads the GMG-* settings from the MIDlet's properties (the
 * JAD, then the manifest) or else from /GMG/gmg.txt; "Off" turns the feature and its main-menu
 * entry off; on the more-games screens the keys page through the links and confirm hands the
 * chosen one to the host (platformRequest), which ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest {

	private static ClassLoader game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = Emulator.game();
	}

	private static String[] links() throws Exception {
		return (String[]) Emulator.field(game, "GameData", "menuLabels").get(null);
	}

	/** The host's property sets (MicroEmulator's Common: "jad", then "manifest"). */
	private static Attributes properties(String which) throws Exception {
		// The Manifest field is private to the host, so it is read by reflection; the Attributes
		// returned are the host's own, which is why the second test restores them.
		Object host = MIDletBridge.getMicroEmulator();
		Field field = host.getClass().getDeclaredField(which);
		field.setAccessible(true);
		return ((Manifest) field.get(host)).getMainAttributes();
	}

	@Test
	public void a_settingsComeFromTheMidletProperties() throws Exception {
		assertEquals(4, Emulator.data(game, "messageCount"));
		assertEquals(2, Emulator.data(game, "gameMode"));
		assertEquals("http://127.0.0.1/games/1", links()[0]);
		assertEquals("http://127.0.0.1/games/4", links()[3]);
		assertEquals(0, Emulator.data(game, "moreGamesBgColor"));
	}

	@Test
	public void b_withoutPropertiesGmgTxtIsReadAndOffTurnsTheFeatureOff() throws Exception {
		// Holding the frame loop stops the game from acting while this test changes fields and the
		// stage under it.
		Emulator.hold(game, true);
		int stage = Emulator.field(game, "GameController", "stage").getInt(null);
		Attributes jad = properties("jad");
		Attributes manifest = properties("manifest");
		Attributes jadCopy = (Attributes) jad.clone();
		Attributes manifestCopy = (Attributes) manifest.clone();
		try {
			// The loop iterates the copy so that removal does not disturb it; a manifest key is
			// removed only where the JAD has the same key.
			for (Object key : jadCopy.keySet()) {
				if (key.toString().startsWith("GMG-")) {
					jad.remove(key);
					manifest.remove(key);
				}
			}
			Emulator.call(game, "GameData", "initMoreGames");
			assertEquals(2, Emulator.data(game, "gameMode"));
			assertEquals(4, Emulator.data(game, "messageCount"));
			assertEquals("http://127.0.0.1/gmg/1", links()[0]);
			assertEquals("http://127.0.0.1/gmg/4", links()[3]);
			// a gmg.txt line is "key: value"; an empty value or another key reads as absent
			assertEquals("On", Emulator.call(game, "GameData", "readProperty", "GMG-Modes: On ", "GMG-Modes"));
			assertNull(Emulator.call(game, "GameData", "readProperty", "GMG-URL:", "GMG-URL"));
			assertNull(Emulator.call(game, "GameData", "readProperty", "GMG-URL1: x", "GMG-URL"));

			// a gmg.txt of the mode line alone: the lines it lacks read as absent
			File dir = new File("target/more-games-test");
			new File(dir, "GMG").mkdirs();
			FileOutputStream file = new FileOutputStream(new File(dir, "GMG/gmg.txt"));
			file.write("GMG-Modes: Off".getBytes());
			file.close();
			ClassLoader resources = MIDletResourceLoader.classLoader;
			// A loader with a null parent sees only the test directory, so resource lookups find
			// this gmg.txt; the finally puts the original loader back before any assert runs.
			MIDletResourceLoader.classLoader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, null);
			try {
				Emulator.call(game, "GameData", "initMoreGames");
			} finally {
				MIDletResourceLoader.classLoader = resources;
			}
			assertEquals(0, Emulator.data(game, "gameMode"));

			// Off in the JAD alone also switches the feature off and leaves no links.
			jad.putValue("GMG-Modes", "Off");
			Emulator.call(game, "GameData", "initMoreGames");
			assertEquals(0, Emulator.data(game, "gameMode"));
			assertEquals(0, Emulator.data(game, "messageCount"));
			// the main menu then reads menu table 2 (no more-games entry) instead of 6
			Emulator.field(game, "GameController", "stage").setInt(null, 5);
			assertEquals(2, Emulator.call(game, "GameData", "handleStateChange", 5));
		} finally {
			// The clones refill both sets, and initMoreGames rereads them, so mode 2 and the main
			// menu's table 6 hold again afterwards.
			jad.clear();
			jad.putAll(jadCopy);
			manifest.clear();
			manifest.putAll(manifestCopy);
			Emulator.call(game, "GameData", "initMoreGames");
			assertEquals(2, Emulator.data(game, "gameMode"));
			assertEquals(6, Emulator.call(game, "GameData", "handleStateChange", 5));
			Emulator.field(game, "GameController", "stage").setInt(null, stage);
			Emulator.hold(game, false);
		}
	}

	@Test
	public void c_choosingALinkHandsItToTheHost() throws Exception {
		// Four confirms follow the first-start path to the main menu, and then four downs reach
		// its more-games entry.
		assertEquals(1, Emulator.stage(game, 1, 200));
		for (int i = 0; i < 4; i++) {
			Emulator.keyAndWait(game, -5);
		}
		assertEquals(5, Emulator.field(game, "GameController", "stage").getInt(null));
		for (int i = 0; i < 4; i++) {
			Emulator.keyAndWait(game, -2);
		}
		Emulator.keyAndWait(game, -5);
		assertEquals(22, Emulator.field(game, "GameController", "stage").getInt(null));
		Emulator.keyAndWait(game, -4);
		assertEquals(23, Emulator.field(game, "GameController", "stage").getInt(null));
		// Two lefts from 23 end on 25, and two rights from 25 end back on 23, so the link pages
		// wrap around.
		Emulator.keyAndWait(game, -3);
		Emulator.keyAndWait(game, -3);
		assertEquals(25, Emulator.field(game, "GameController", "stage").getInt(null));
		Emulator.keyAndWait(game, -4);
		Emulator.keyAndWait(game, -4);
		assertEquals(23, Emulator.field(game, "GameController", "stage").getInt(null));
		assertEquals(1, Emulator.data(game, "stage"));
		PrintStream out = System.out;
		ByteArrayOutputStream host = new ByteArrayOutputStream();
		// The URL requested from the host shows up on standard out, so output is captured until
		// the MIDlet stops.
		System.setOut(new PrintStream(host, true));
		try {
			Emulator.press(game, -5, true);
			// Polling stops once running turns false or after ten seconds; the extra half second
			// lets the host finish printing before out is restored.
			long end = System.currentTimeMillis() + 10000;
			while (Emulator.field(game, "GameController", "running").getBoolean(null) && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			Thread.sleep(500);
		} finally {
			System.setOut(out);
		}
		assertFalse(Emulator.field(game, "GameController", "running").getBoolean(null));
		assertTrue(host.toString(), host.toString().contains("http://127.0.0.1/games/2"));
	}
}
