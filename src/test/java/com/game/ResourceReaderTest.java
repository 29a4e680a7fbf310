/*
 * Builds a data.res whose header, offset table and UTF strings are laid out by hand, then reads it
 * back through the game's ResourceReader loaded from that folder. The tests check that an entry is
 * found by its index and that a '|'-split text yields the part for the current language.
 */
package com.game;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Writes a small /res/data.res (entries 5 and 6) into a folder the MIDlet's class loader reads first.
 */
public class ResourceReaderTest {

	private File dir;
	private ClassLoader game;
	private ClassLoader running;

	@Before
	public void writeDataRes() throws Exception {
		String[] texts = { "plain", "one|two|three" };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The header is 4 + 31 + 4 = 39 bytes, so the offset table starts at byte 39 with one int
		// per text.
		out.writeInt(0);
		out.write(new byte[31]);
		out.writeInt(5);
		// With two texts, "plain" starts at 39 + 8 = 47 and "one|two|three" at 47 + 2 + 5 = 54;
		// the 2 is writeUTF's length prefix, and length() equals the byte count only because these
		// texts are ASCII.
		int offset = 39 + 4 * texts.length;
		for (int i = 0; i < texts.length; i++) {
			out.writeInt(offset);
			offset += 2 + texts[i].length();
		}
		for (int i = 0; i < texts.length; i++) {
			out.writeUTF(texts[i]);
		}
		dir = new File("target/resource-reader-test");
		new File(dir, "res").mkdirs();
		FileOutputStream stream = new FileOutputStream(new File(dir, "res/data.res"));
		stream.write(bytes.toByteArray());
		stream.close();
		// Kept here so restoreLoader can put it back after Emulator.load has run.
		running = MIDletResourceLoader.classLoader;
		game = Emulator.load(dir);
	}

	@After
	public void restoreLoader() {
		MIDletResourceLoader.classLoader = running;
	}

	private Object read(int index) throws Exception {
		return Emulator.call(game, "ResourceReader", "readLocalizedString", index);
	}

	private void language(int language) throws Exception {
		Emulator.call(game, "ResourceReader", "setLanguage", language);
	}

	@Test
	public void entryIsFoundByIndex() throws Exception {
		assertEquals("plain", read(5));
	}

	@Test
	public void languageSplitPicksItsPart() throws Exception {
		// Until setLanguage is called the first part is given; index 3 has no fourth part, so the
		// reader answers "Bad Language".
		assertEquals("one", read(6));
		language(2);
		assertEquals("three", read(6));
		language(3);
		assertEquals("Bad Language", read(6));
	}
}
