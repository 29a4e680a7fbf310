package com.game;

import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sound: the prompt switches sound on and starts the music track, the options' sound screen
 * switches it off; queued requests become track starts through GameData.updatePlayback and
 * FlagTable's tracks (MediaTrack players; on a machine without audio MediaTrack keeps the failure).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

	private static ClassLoader game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = Emulator.game();
	}

	private static boolean soundOff() throws Exception {
		return Emulator.field(game, "FlagTable", "muted").getBoolean(null);
	}

	private static Object track(int id) throws Exception {
		return Array.get(Emulator.field(game, "FlagTable", "players").get(null), id);
	}

	@Test
	public void a_confirmAtThePromptSwitchesSoundOnAndStartsTheMusic() throws Exception {
		assertEquals(1, Emulator.stage(game, 1, 200));
		Emulator.keyAndWait(game, -5);
		Emulator.keyAndWait(game, -5);
		assertEquals(3, Emulator.field(game, "GameController", "stage").getInt(null));
		assertTrue(soundOff());
		assertNull(track(0));
		Emulator.keyAndWait(game, -5);
		assertFalse(soundOff());
		// the stage row's music (127) was requested with mode 33 and handed to track 0
		assertEquals(127, Emulator.data(game, "currentMusic"));
		assertNotNull(track(0));
		assertEquals(0, Emulator.data(game, "flags") & 15);
		// either answer leaves the prompt for the title
		assertEquals(4, Emulator.field(game, "GameController", "stage").getInt(null));
	}

	@Test
	public void b_theOptionsSoundScreenBackSwitchesSoundOffAndStopsTheTracks() throws Exception {
		Emulator.keyAndWait(game, -5);
		Emulator.keyAndWait(game, -2);
		Emulator.keyAndWait(game, -5);
		assertEquals(11, Emulator.field(game, "GameController", "stage").getInt(null));
		Emulator.keyAndWait(game, -2);
		Emulator.keyAndWait(game, -5);
		assertEquals(17, Emulator.field(game, "GameController", "stage").getInt(null));
		Emulator.keyAndWait(game, -7);
		assertEquals(11, Emulator.field(game, "GameController", "stage").getInt(null));
		assertTrue(soundOff());
		assertNull(track(0));
		assertEquals(-1, Emulator.data(game, "currentMusic"));
	}

	@Test
	public void c_requestBitsBecomeTrackStartsOnlyWhileSoundIsOn() throws Exception {
		Emulator.hold(game, true);
		try {
			// sound off: the request is dropped
			Emulator.call(game, "GameData", "queueSound", 128, 2);
			assertEquals(0, Emulator.data(game, "flags") & 15);
			// requestState(false) asks for sound on (bit 64), applied by the next updatePlayback
			Emulator.call(game, "GameData", "requestState", false);
			Emulator.call(game, "GameData", "updatePlayback");
			assertFalse(soundOff());
			// effect bit 2 -> track 1 ("audio/x-wav"), music bit 1 -> track 0
			Emulator.call(game, "GameData", "queueSound", 128, 2);
			assertEquals(2, Emulator.data(game, "flags") & 15);
			assertEquals(128, Emulator.data(game, "pendingEffect"));
			assertEquals(Boolean.TRUE, Emulator.call(game, "GameData", "updatePlayback"));
			assertNotNull(track(1));
			assertEquals(0, Emulator.data(game, "flags") & 14);
			Emulator.call(game, "GameData", "queueSound", 127, 1);
			assertEquals(Boolean.TRUE, Emulator.call(game, "GameData", "updatePlayback"));
			assertNotNull(track(0));
			assertEquals(127, Emulator.data(game, "currentMusic"));
			// the same music again is not restarted
			Emulator.call(game, "GameData", "queueSound", 127, 1);
			assertEquals(Boolean.FALSE, Emulator.call(game, "GameData", "updatePlayback"));
			// and that request is done with: an effect asked for next is still served
			Emulator.call(game, "GameData", "queueSound", 128, 2);
			assertEquals(Boolean.TRUE, Emulator.call(game, "GameData", "updatePlayback"));
			// stopAll (pause: option 256, GameController.destroy) releases every track and keeps the
			// music id for resuming
			Emulator.call(game, "GameData", "stopAll", 256);
			assertNull(track(0));
			assertNull(track(1));
			assertEquals(127, Emulator.data(game, "currentMusic"));
			// resuming (GameController flag 8) queues that music again with a forced restart
			Field canvasFlags = Emulator.field(game, "GameController", "flags");
			canvasFlags.setInt(null, canvasFlags.getInt(null) | 8);
			Emulator.call(game, "GameData", "tickGame");
			assertEquals(33, Emulator.data(game, "flags") & 33);
			assertEquals(127, Emulator.data(game, "pendingMusic"));
			Emulator.call(game, "GameData", "updatePlayback");
			assertNotNull(track(0));
		} finally {
			Emulator.hold(game, false);
		}
	}
}
