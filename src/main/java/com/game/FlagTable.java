/*
 * Loads packed game resources, decodes and recolors PNG images, stores save data, plays sound
 * tracks, does fixed-point angle and root math, packs bit fields, edits strings and draws
 * scrolling tile layers. All state is static and setup must run before anything else: it loads the
 * "/h" directory, builds the CRC table, creates the tile back buffer and the track slots, and
 * release frees them again. Resource ids are resolved through the directory to a typed chunk file:
 * type 'i' fills imageOffsets and imageData, other types fill offsetTable and dataBlock, and
 * openStream, loadImage and readImageFrames all go through selectChunk first. scrollLayer paints
 * changed tiles into the single shared back buffer, and drawLayer copies the view out of it in up
 * to four wrapped pieces.
 */
package com.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class FlagTable implements ScreenHolder, Component {
	/**
	 * Set by setup; scrollLayer clamps a requested view size to this and screenHeight.
	 */
	private static int screenWidth;
	private static int screenHeight;
	/**
	 * Identity map from a flip code 0..7 to the transform passed to GraphicsUtil.drawImageRegion.
	 */
	public static final int[] transforms = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
	private static int[] crcTable;
	/**
	 * Records of the "/h" file, three bytes each: a little-endian 16-bit first id, then a type
	 * byte; findChunkEntry scans directoryOffsets.length of them.
	 */
	private static int[] directoryOffsets;
	private static byte[] directoryData;
	/**
	 * First id of the non-image chunk now in offsetTable and dataBlock, or -1 when none is loaded,
	 * which forces the next selectChunk to load.
	 */
	private static int currentChunk;
	/**
	 * Offsets in the last loaded chunk file are absolute, so an entry's position in dataBlock is
	 * its offset minus offsetTable[0].
	 */
	private static int[] offsetTable;
	private static byte[] dataBlock;
	/**
	 * The image chunk, held apart so that loading another chunk type does not drop it; only
	 * unloadChunk with an index other than 2 clears it.
	 */
	private static int[] imageOffsets;
	private static byte[] imageData;
	private static MediaTrack[] players;
	protected static boolean muted;
	/**
	 * Per-slot flag: a looping track repeats without end and is only paused, not released, when
	 * sound is muted.
	 */
	protected static boolean[] looping;
	protected static int[] cosTable;
	private static int[] sqrtTable;
	private static int[] atanTable;
	protected static Random random;
	/**
	 * Bit cursor over bitBuffer, counted from the start of the buffer, most significant bit of
	 * each byte first.
	 */
	protected static int bitPosition;
	private static byte[] bitBuffer;
	/**
	 * Reused by every replaceToken call, so that method is not reentrant.
	 */
	private static StringBuffer buffer;
	/**
	 * Back buffer size in pixels, a whole number of 24-pixel cells; ring-buffer positions in
	 * scrollLayer wrap modulo these.
	 */
	private static int tiledWidth;
	private static int tiledHeight;
	/**
	 * One image shared by every TileLayer; backGraphics draws into it.
	 */
	private static ImageFrames backBuffer;
	private static Graphics backGraphics;

	/**
	 * Nulls each frame and then the array; a null holder or array is a no-op.
	 */
	public static void releaseImage(ImageFrames frames) {
		if (frames == null || frames.frames == null) {
			return;
		}
		for (int i = 0; i < frames.frames.length; i++) {
			frames.frames[i] = null;
		}
		frames.frames = null;
	}

	/**
	 * Needs the image chunk already loaded, as loadImage leaves it. pos is the entry start; the
	 * entry begins with a 4-byte image count, then count + 2 ints, then the first image's PNG
	 * bytes.
	 */
	public static byte[] readEntryBytes(ImageFrames frames) {
		int id = frames.id;
		int pos = imageOffsets[id - (findChunkEntry(id) & 65535)] - imageOffsets[0];
		// size of the offset table that follows the image count (count + 2 ints)
		int headerLength = (imageData[pos++] & 255) + ((imageData[pos++] & 255) << 8)
				+ ((imageData[pos++] & 255) << 16) + ((imageData[pos++] & 255) << 24) + 1 + 1 << 2;
		// Example: a count of 1 gives a 12-byte table, so with pos at 4 the first PNG starts at 16
		// and its second chunk at 49.
		int chunkPos = pos + headerLength;
		// skip the PNG signature and the IHDR chunk
		chunkPos += 33;
		// The chunk length is big-endian as in PNG, and its data begins 8 bytes later, after the
		// length and the chunk type; putColor edits such data as 3-byte RGB entries before it goes
		// to recolor.
		byte[] data = new byte[((imageData[chunkPos] & 255) << 24) + ((imageData[chunkPos + 1] & 255) << 16)
				+ ((imageData[chunkPos + 2] & 255) << 8) + (imageData[chunkPos + 3] & 255)];
		System.arraycopy(imageData, chunkPos + 8, data, 0, data.length);
		return data;
	}

	/**
	 * Rebuilds every non-null slot of frames with the chunk after IHDR replaced by chunkData,
	 * keeping that chunk's length; any exception, such as a chunkData shorter than the chunk,
	 * returns frames unchanged.
	 */
	public static ImageFrames recolor(ImageFrames frames, byte[] chunkData, int type) {
		try {
			ImageFrames result = new ImageFrames(frames.frames.length);
			Object[] rawImages = readImageFrames(frames.id);
			for (int index = 0; index < frames.frames.length; index++) {
				byte[] source = (byte[]) rawImages[index];
				if (source != null) {
					// Offset 33 is the chunk length, 37 its type and 41 its data, the same layout
					// readEntryBytes reads.
					int dataLength = ((source[33] & 0xFF) << 24) + ((source[34] & 0xFF) << 16)
							+ ((source[35] & 0xFF) << 8) + (source[36] & 0xFF);
					byte[] patched = new byte[source.length];
					System.arraycopy(source, 0, patched, 0, source.length);
					// replace the data of the chunk after IHDR and recompute its CRC-32
					System.arraycopy(chunkData, 0, patched, 41, dataLength);
					// The CRC covers the 4 type bytes and the data: for a 6-byte chunk it runs
					// over bytes 37..46 and is written big-endian at 47..50.
					int remaining = dataLength + 4;
					int pos = 37;
					int crc = -1;
					while (remaining-- != 0) {
						crc = crc >>> 8 ^ crcTable[(crc ^ patched[pos++]) & 255];
					}
					crc = ~crc;
					patched[dataLength + 41] = (byte) (crc >> 24);
					patched[dataLength + 41 + 1] = (byte) (crc >> 16);
					patched[dataLength + 41 + 2] = (byte) (crc >> 8);
					patched[dataLength + 41 + 3] = (byte) crc;
					result.frames[index] = Image.createImage(patched, 0, patched.length);
				}
			}
			return result;
		} catch (Exception exc) {
			return frames;
		}
	}

	/**
	 * Writes color as 0xRRGGBB into entry index: index 2 with 0x123456 puts 0x12, 0x34, 0x56 into
	 * bytes 6, 7 and 8.
	 */
	public static void putColor(byte[] data, int index, int color) {
		int pos = index * 3;
		data[pos] = (byte) (color >> 16);
		data[pos + 1] = (byte) (color >> 8);
		data[pos + 2] = (byte) color;
	}

	public static void collectGarbage() {
		try {
			System.gc();
		} catch (Exception exc) {
		}
		// Clears bit 16 of GameController.flags; unloadChunk sets it, so it stays set from an
		// unload until the next collection.
		GameController.flags &= -17;
	}

	/**
	 * Swaps -6 and -7, folds each listed pair onto one result (for example -5 and 103 both become
	 * 8) and returns any unlisted code unchanged.
	 */
	public static int mapKey(int keyCode) {
		switch (keyCode) {
			case -7:
				keyCode = -6;
				break;
			case -6:
				keyCode = -7;
				break;
			case -5:
			case 103:
				keyCode = 8;
				break;
			case -4:
			case 104:
				keyCode = 5;
				break;
			case -3:
			case 102:
				keyCode = 2;
				break;
			case -2:
			case 98:
				keyCode = 6;
				break;
			case -1:
			case 116:
				keyCode = 1;
				break;
			case 110:
				keyCode = 57;
				break;
			case 114:
				keyCode = 49;
				break;
			case 118:
				keyCode = 55;
				break;
			case 121:
				keyCode = 51;
				break;
			default:
				break;
		}
		return keyCode;
	}

	public static void setup(int width, int height) {
		ResourceReader.resetSource();
		// loadChunkFile always fills offsetTable and dataBlock, so the directory is moved into its
		// own fields before any other chunk can overwrite it.
		loadChunkFile("/h");
		directoryOffsets = offsetTable;
		directoryData = dataBlock;
		currentChunk = -1;
		FlagTable.random = new Random();
		// Reseeds the new generator from its own first value.
		FlagTable.random.setSeed(random.nextInt());
		buildCrcTable();
		FlagTable.screenWidth = width;
		FlagTable.screenHeight = height;
		// The buffer is made only when none exists, so a repeated setup keeps the old one. Size is
		// the screen in 24-pixel cells plus two, plus one for a partial cell: 240 gives (10 + 2) *
		// 24 = 288 and 176 gives (7 + 2 + 1) * 24 = 240.
		if (backBuffer == null) {
			tiledWidth = (screenWidth / 24 + 2 + ((screenWidth % 24 > 0) ? 1 : 0)) * 24;
			tiledHeight = (screenHeight / 24 + 2 + ((screenHeight % 24 > 0) ? 1 : 0)) * 24;
			ImageFrames frames = new ImageFrames(1);
			frames.frames[0] = Image.createImage(tiledWidth, tiledHeight);
			backBuffer = frames;
			backGraphics = backBuffer.frames[0].getGraphics();
		}
		players = new MediaTrack[4];
		// Starting muted means no track starts until setTrackMuted is called with pause false.
		muted = true;
		looping = new boolean[players.length];
		buffer = new StringBuffer(256);
		cosTable = Component.COS_TABLE;
		atanTable = Component.ATAN_TABLE;
		sqrtTable = Component.SQRT_TABLE;
	}

	/**
	 * Requires a prior setup, since it walks players; tracks are stopped before the slot array is
	 * dropped.
	 */
	public static void release() {
		for (int i = 0; i < players.length; i++) {
			stopTrack(i);
		}
		players = null;
		looping = null;
		random = null;
		cosTable = null;
		atanTable = null;
		sqrtTable = null;
		bitBuffer = null;
		crcTable = null;
		releaseImage(backBuffer);
		backBuffer = null;
		backGraphics = null;
		backGraphics = null;
		directoryOffsets = null;
		directoryData = null;
		// An index other than 2 also drops the image chunk, and the unload sets flag bit 16.
		unloadChunk(-1);
		ResourceReader.clearCache();
		buffer = null;
	}

	/**
	 * Creates the store with data.length bytes when missing, then copies data.length stored bytes
	 * into data; any exception, including a stored array shorter than data, is swallowed and
	 * leaves data unchanged.
	 */
	public static void loadSave(byte[] data) {
		try {
			if (!SaveStore.storeExists("savHBC")) {
				SaveStore.createStore("savHBC", data.length);
			}

			byte[] stored = SaveStore.loadData("savHBC");
			System.arraycopy(stored, 0, data, 0, data.length);
			collectGarbage();
		} catch (Exception e) {
		}

	}

	/**
	 * Unlike loadSave, exceptions from the store reach the caller.
	 */
	public static void saveData(byte[] data) {
		if (!SaveStore.storeExists("savHBC")) {
			SaveStore.createStore("savHBC", data.length);
		}

		SaveStore.saveData("savHBC", data);
		collectGarbage();
	}

	public static void unloadChunk(int idx) {
		offsetTable = null;
		dataBlock = null;
		currentChunk = -1;
		// Index 2 keeps the image chunk so images stay loadable after other data is freed.
		if (idx != 2) {
			imageOffsets = null;
			imageData = null;
		}

		GameController.flags |= 16;
	}

	/**
	 * The type byte names the file, "/" plus that char. Type 'i' is the image chunk, looping once
	 * into imageOffsets and imageData. Any other type reloads only when its first id differs from
	 * currentChunk.
	 */
	private static void selectChunk(int idx) {
		int chunkEntry = findChunkEntry(idx);
		char chunkType = (char) (chunkEntry >> 16 & 255);
		String chunkPath = new StringBuffer().append("/").append(chunkType).toString();
		// The image chunk loads once and is then kept; the current offsetTable and dataBlock are
		// saved around the load so the loaded data chunk survives.
		if (chunkType == 'i') {
			int[] savedOffs;
			byte[] savedData;
			if (imageOffsets == null) {
				savedOffs = offsetTable;
				savedData = dataBlock;
				loadChunkFile(chunkPath);
				imageOffsets = offsetTable;
				imageData = dataBlock;
				offsetTable = savedOffs;
				dataBlock = savedData;
			}
		} else {
			// Only the first id is compared, so ids inside the chunk that is already loaded cause
			// no reload.
			chunkEntry &= '\uffff';
			if (currentChunk != chunkEntry) {
				currentChunk = chunkEntry;
				loadChunkFile(chunkPath);
			}
		}

	}

	/**
	 * File layout: a 4-byte little-endian count, count + 1 little-endian offsets, then the data,
	 * whose length is the last offset minus the first. An IOException is swallowed, leaving
	 * whatever was assigned before it; the result is always true.
	 */
	private static boolean loadChunkFile(String resource) {
		DataInputStream stream = new DataInputStream(ResourceReader.openResource(resource));
		offsetTable = null;
		dataBlock = null;

		try {
			int count = (stream.readByte() & 0xFF) + ((stream.readByte() & 0xFF) << 8) + ((stream.readByte() & 0xFF) << 16)
					+ ((stream.readByte() & 0xFF) << 24);
			int idx = 0;
			offsetTable = new int[count + 1];

			for (idx = 0; idx < offsetTable.length; ++idx) {
				offsetTable[idx] = (stream.readByte() & 0xFF) + ((stream.readByte() & 0xFF) << 8)
						+ ((stream.readByte() & 0xFF) << 16) + ((stream.readByte() & 0xFF) << 24);
			}

			dataBlock = new byte[offsetTable[idx - 1] - offsetTable[0]];
			int total = 0;

			int read;
			// A single read may return fewer bytes, so reading repeats until the block is full or
			// the stream ends.
			do {
				read = stream.read(dataBlock, total, dataBlock.length - total);
				total += read;
			} while (read != -1 && total < dataBlock.length);
			stream.close();
		} catch (IOException e) {
		}

		collectGarbage();
		return true;
	}

	/**
	 * Scans records in order, keeping the last first id not above idx; a record with a larger
	 * start steps back to the previous one. With starts 0, 10 and 25 and idx 12, it stops at 25,
	 * steps back and returns record 10's type in bits 16..23 and 10 in the low 16 bits. Past the
	 * last record the type stays 0.
	 */
	private static int findChunkEntry(int idx) {
		int firstId = 0;
		byte type = 0;
		int length = directoryOffsets.length;
		int i = 0;

		while (i < length) {
			int start = (directoryData[i * 3] & 255) + ((directoryData[i * 3 + 1] & 255) << 8);
			if (idx > start) {
				firstId = start;
				i++;
				continue;
			}

			if (idx < start) {
				i--;
			} else {
				firstId = start;
			}

			type = directoryData[i * 3 + 2];
			break;
		}

		return (type & 255) << 16 | firstId & '\uffff';
	}

	public static ImageFrames loadImage(int idx) {
		Object[] rawImages = readImageFrames(idx);
		// The array has one slot or four, and slots without an image stay null.
		ImageFrames result = new ImageFrames(rawImages.length);

		for (int i = 0; i < rawImages.length; ++i) {
			if (rawImages[i] != null) {
				byte[] data = (byte[]) rawImages[i];
				Image img = Image.createImage(data, 0, data.length);
				result.frames[i] = img;
			}
		}

		// The id lets readEntryBytes and recolor find the same entry again.
		result.id = idx;
		return result;
	}

	/**
	 * Entry layout: a 4-byte count, then count + 2 ints (a slot mask followed by count + 1 image
	 * offsets), then the PNG bytes back to back.
	 */
	private static Object[] readImageFrames(int idx) {
		selectChunk(idx);
		byte[] data = copyEntry(idx, imageOffsets, imageData);
		int pos = 0;
		int imageCount = data[pos++] & 255;
		imageCount += (data[pos++] & 255) << 8;
		imageCount += (data[pos++] & 255) << 16;
		imageCount += (data[pos++] & 255) << 24;
		int[] offsets = new int[imageCount + 2];

		for (int n = 0; n < offsets.length; ++n) {
			offsets[n] = data[pos++] & 255;
			offsets[n] += (data[pos++] & 255) << 8;
			offsets[n] += (data[pos++] & 255) << 16;
			offsets[n] += (data[pos++] & 255) << 24;
		}

		// each set bit of the first value marks a filled slot of the result
		int slotMask = offsets[0];
		// Example: count 2 with mask 0101 puts the first image in slot 0, skips slot 1 and puts
		// the second in slot 2.
		Object[] result = new Object[imageCount > 1 ? 4 : 1];
		int slot = 0;

		for (int n = 0; n < imageCount; ++n) {
			// Image n's length is offsets[n + 2] minus offsets[n + 1], since offsets[0] holds the
			// mask; the bytes are taken in order from pos.
			byte[] image = new byte[offsets[n + 2] - offsets[n + 1]];
			System.arraycopy(data, pos, image, 0, image.length);
			pos += image.length;

			while ((slotMask & 1) == 0) {
				slotMask >>= 1;
				++slot;
			}

			result[slot++] = image;
			slotMask >>= 1;
		}

		return result;
	}

	/**
	 * The cursor gets its own copy of the entry, so it stays valid after the chunk is unloaded.
	 */
	public static ByteCursor openStream(int idx) {
		selectChunk(idx);
		return new ByteCursor(copyEntry(idx, offsetTable, dataBlock), idx);
	}

	/**
	 * Little-endian, advancing the cursor by four bytes.
	 */
	public static int readInt(ByteCursor cursor) {
		return (cursor.data[cursor.position++] & 255) + ((cursor.data[cursor.position++] & 255) << 8) + ((cursor.data[cursor.position++] & 255)
				<< 16) + ((cursor.data[cursor.position++] & 255) << 24);
	}

	public static byte[] readData(ByteCursor cursor, int len) {
		byte[] result = new byte[len];
		System.arraycopy(cursor.data, cursor.position, result, 0, result.length);
		cursor.position += len;
		return result;
	}

	/**
	 * pos is the entry's index within its chunk; type 105 is the same 'i' that selectChunk tests.
	 * A zero next offset is skipped: with offsets 100, 140, 0, 180 and pos 1 the end is 180, so
	 * the size is 40.
	 */
	protected static int dataSize(int idx) {
		int chunkEntry = findChunkEntry(idx);
		int pos = idx - (chunkEntry & '\uffff');
		int[] targetTable = (char) (chunkEntry >> 16 & 255) == 105 ? imageOffsets
				: offsetTable;
		int end = targetTable[pos + 1] == 0 ? targetTable[pos + 2] : targetTable[pos + 1];
		return end - targetTable[pos];
	}

	private static byte[] copyEntry(int idx, int[] originOffsets, byte[] src) {
		byte[] dst = new byte[dataSize(idx)];
		// dataBlock and imageData begin at their table's first offset, so it is subtracted to get
		// the array position.
		System.arraycopy(src, originOffsets[idx - (findChunkEntry(idx) & '\uffff')] - originOffsets[0], dst, 0,
				dst.length);
		return dst;
	}

	/**
	 * A null stream means the resource is absent; the stream is closed as soon as it is found.
	 */
	public static boolean resourceExists(String resource) {
		boolean ok = false;

		try {
			InputStream stream = ResourceReader.openResource(resource);
			if (stream != null) {
				stream.close();
				ok = true;
			}
		} catch (IOException e) {
		}

		return ok;
	}

	/**
	 * Reads the whole resource one byte at a time; type 2 wraps it as a one-frame image, and any
	 * other type returns the raw bytes. A missing resource or an IOException gives null.
	 */
	public static Object load(String resource, int type) {
		try {
			InputStream stream = ResourceReader.openResource(resource);
			if (stream != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				int c;
				while ((c = stream.read()) != -1) {
					baos.write(c);
				}

				stream.close();
				baos.close();
				byte[] data = baos.toByteArray();
				if (type == 2) {
					ImageFrames result = new ImageFrames(1);
					result.frames[0] = Image.createImage(data, 0, data.length);
					return result;
				} else {
					return data;
				}
			} else {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Builds the byte-wise table for the reflected CRC-32 that PNG chunks use; recolor reads
	 * it.
	 */
	private static void buildCrcTable() {
		crcTable = new int[256];

		for (int n = 0; n < 256; ++n) {
			int c = n;

			int bit;
			for (bit = 8; bit > 0; --bit) {
				if ((c & 1) == 1) {
					// The constant is the reflected CRC-32 polynomial written as a signed int.
					c = -306674912 ^ c >>> 1;
				} else {
					c >>>= 1;
				}
			}

			crcTable[n] = c;
		}

	}

	/**
	 * muted true means sound is off: startTrack starts, and isTrackPlaying reports, only while
	 * it is false. With pause true, tracks with a clear looping flag are released and flagged ones
	 * only paused. With pause false, only flagged tracks resume. Errors are ignored.
	 */
	protected static boolean setTrackMuted(int trackId, boolean pause) {
		try {
			if (pause) {
				muted = true;
				if (!looping[trackId]) {
					stopTrack(trackId);
				} else if (players[trackId] != null) {
					players[trackId].pause();
				}
			} else {
				muted = false;
				if (looping[trackId] && players[trackId] != null) {
					players[trackId].play();
				}
			}
		} catch (Exception e) {
		}

		// The value returned is the flag just set: true after a pause, false after a resume.
		return muted;
	}

	protected static void startTrack(int trackId, String mime, int resource) {
		try {
			if (!muted) {
				// The old player in the slot is released first, so each slot holds at most one; an
				// exception midway is swallowed.
				stopTrack(trackId);
				byte[] data = ResourceReader.readBytes(resource, resource - 127 + 1);
				players[trackId] = MediaTrack.create(data, mime);
				// A set looping flag makes the track loop without end; otherwise it plays once.
				players[trackId].setLoopCount(looping[trackId] ? -1 : 1);
				players[trackId].load();
				players[trackId].play();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * A null slot is a no-op; the slot is nulled so isTrackPlaying and setTrackMuted skip it.
	 */
	protected static void stopTrack(int trackId) {
		try {
			if (players[trackId] != null) {
				players[trackId].stop();
				players[trackId].release();
				players[trackId] = null;
			}
		} catch (Exception e) {
		}

	}

	/**
	 * A negative id, an empty slot or muted sound gives false; otherwise it is true only when the
	 * player's status equals 1.
	 */
	protected static boolean isTrackPlaying(int trackId) {
		return trackId >= 0 && players[trackId] != null && !muted
				? players[trackId].getStatus() == 1
				: false;
	}

	/**
	 * Rotates (dx, dy) into the first quadrant and adds a quadrant base. The bases 0, 23040, 46080
	 * and 69120 divided by 360 give 0, 64, 128 and 192, so a full turn spans 256 units. The origin
	 * (0, 0) falls to the last branch and returns 0.
	 */
	public static int atan2Degrees(int dx, int dy) {
		int tableIndex = 0;
		int angle;
		if (dx > 0 && dy >= 0) {
			angle = 0;
		} else if (dx <= 0 && dy > 0) {
			angle = -dx;
			dx = dy;
			dy = angle;
			angle = 23040;
		} else if (dx < 0 && dy <= 0) {
			dx = -dx;
			dy = -dy;
			angle = 46080;
		} else {
			if (dx < 0 || dy >= 0) {
				return 0;
			}

			angle = dx;
			dx = -dy;
			dy = angle;
			angle = 69120;
		}

		// The smaller side over the larger gives a 16.16 ratio of at most 65536, and the shift by
		// 10 makes a table index of 0..64; with dx = dy = 5 the index is 64. Steep vectors use the
		// complement 23040 minus the table value.
		if (dx >= dy) {
			tableIndex = fixedDivide(dy, dx) >> 10;
			angle += atanTable[tableIndex];
		} else {
			tableIndex = fixedDivide(dx, dy) >> 10;
			angle += 23040 - atanTable[tableIndex];
		}

		return angle / 360;
	}

	/**
	 * Returns a / b in 16.16 fixed point with the sign of the quotient, for example 1 / 4 gives
	 * 16384; a zero divisor gives 2147483647 with that sign.
	 */
	private static int fixedDivide(int a, int b) {
		int sign = 1;
		if (a < 0) {
			a = -a;
			sign = -1;
		}

		if (b < 0) {
			b = -b;
			sign = -sign;
		}

		int quotient;
		if (b == 0) {
			quotient = 2147483647;
		} else {
			quotient = (int) (((long) a << 16) / b);
		}

		return sign >= 0 ? quotient : -quotient;
	}

	/**
	 * Takes the integer square root of the squared distance. Each range shifts value into the
	 * table and scales the entry back, treating sqrtTable[i] as 16 times the root of i: for value
	 * in [16384, 65536) the index is value / 256 and 16 times the root of value / 256 is the root
	 * of value.
	 */
	public static int approxDistance(int x1, int y1, int x2, int y2) {
		long dx = x1 - x2;
		long dy = y1 - y2;
		int value = Math.abs((int) (dx * dx + dy * dy));
		int root;
		if (value >= 65536) {
			if (value >= 16777216) {
				if (value >= 268435456) {
					if (value >= 1073741824) {
						root = sqrtTable[value >> 24] << 8;
					} else {
						root = sqrtTable[value >> 22] << 7;
					}
				} else if (value >= 67108864) {
					root = sqrtTable[value >> 20] << 6;
				} else {
					root = sqrtTable[value >> 18] << 5;
				}

				// two Newton steps refine the table estimate
				root = root + 1 + value / root >> 1;
				root = root + 1 + value / root >> 1;
				if (root * root > value) {
					--root;
				}

				return root;
			}

			if (value >= 1048576) {
				if (value >= 4194304) {
					root = sqrtTable[value >> 16] << 4;
				} else {
					root = sqrtTable[value >> 14] << 3;
				}
			} else if (value >= 262144) {
				root = sqrtTable[value >> 12] << 2;
			} else {
				root = sqrtTable[value >> 10] << 1;
			}

			root = root + 1 + value / root >> 1;
			if (root * root > value) {
				--root;
			}

			return root;
		} else if (value >= 256) {
			if (value >= 4096) {
				if (value >= 16384) {
					root = sqrtTable[value >> 8] + 1;
				} else {
					root = (sqrtTable[value >> 6] >> 1) + 1;
				}
			} else if (value >= 1024) {
				root = (sqrtTable[value >> 4] >> 2) + 1;
			} else {
				root = (sqrtTable[value >> 2] >> 3) + 1;
			}

			if (root * root > value) {
				--root;
			}

			return root;
		} else {
			return value >= 0 ? sqrtTable[value] >> 4 : -1;
		}
	}

	/**
	 * Returns the squared distance (no root is taken; callers only compare results). The
	 * differences are taken in int before widening, and the sum is cut back to int.
	 */
	public static int distance(int x1, int y1, int x2, int y2) {
		long dx = x1 - x2;
		long dy = y1 - y2;
		return (int) (dx * dx + dy * dy);
	}

	/**
	 * Points the shared cursor at buffer and rewinds it to bit 0 for readBits and writeBits.
	 */
	public static void setBitBuffer(byte[] buffer) {
		FlagTable.bitBuffer = buffer;
		FlagTable.bitPosition = 0;
	}

	/**
	 * Reads bitCount bits most significant first: with a first byte 0xA0, readBits(3) returns
	 * binary 101, that is 5, and leaves bitPosition at 3.
	 */
	public static int readBits(int bitCount) {
		int result = 0;

		for (int count = 1; count <= bitCount; ++count) {
			int idx = bitPosition >> 3;
			int shift = 7 - (bitPosition - (idx << 3));
			int bit = bitBuffer[idx] >> shift & 1;
			result += bit << bitCount - count;
			++bitPosition;
		}

		return result;
	}

	/**
	 * Writes the low count bits of value high bit first, setting or clearing each bit so earlier
	 * contents are overwritten; after writeBits(5, 3) and a rewind, readBits(3) returns 5.
	 */
	public static void writeBits(int value, int count) {
		for (int n = 1; n <= count; ++n) {
			int idx = bitPosition >> 3;
			int shift = 7 - (bitPosition - (idx << 3));
			byte bit = (byte) (1 << shift);
			if ((value & 1 << count - n) != 0) {
				bitBuffer[idx] = (byte) (bitBuffer[idx] | bit);
			} else {
				bitBuffer[idx] = (byte) (bitBuffer[idx] & (byte) (255 ^ bit));
			}

			++bitPosition;
		}

	}

	/**
	 * Returns null when from does not occur, so callers must treat null as unchanged text.
	 * Example: "a%b%" with "%" and "-" appends "a-" and "b-", leaving start at 4 and an empty
	 * tail, giving "a-b-".
	 */
	public static String replaceToken(String text, String from, String to) {
		buffer.delete(0, buffer.length());
		int sourceLength = text.length();
		int fromLength = from.length();
		to.length();
		int start = 0;

		int index;
		while ((index = text.indexOf(from, start)) != -1) {
			int segmentLength = index - start;

			for (int i = 0; i < segmentLength; ++i) {
				buffer.append(text.charAt(start + i));
			}

			buffer.append(to);
			start += segmentLength + fromLength;
		}

		if (start != 0) {
			int trailingLength = sourceLength - start;

			for (int i = 0; i < trailingLength; ++i) {
				buffer.append(text.charAt(start + i));
			}

			return buffer.toString();
		} else {
			return null;
		}
	}

	/**
	 * The first pass counts matches plus one, so empty parts are kept: "a," gives "a" and "". The
	 * cursor moves one character past each match.
	 */
	public static String[] split(String text, String delimiter) {
		int count = 0;
		int search = -1;

		do {
			++search;
			search = text.indexOf(delimiter, search);
			++count;
		} while (search != -1);

		String[] parts = new String[count];
		int start = 0;

		for (int i = 0; i < count; ++i) {
			int index;
			if ((index = text.indexOf(delimiter, start)) == -1) {
				parts[i] = text.substring(start);
			} else {
				try {
					parts[i] = text.substring(start, index);
					start = index + 1;
				} catch (Exception ex) {
					return null;
				}
			}
		}

		return parts;
	}

	public static void clearLayer(TileLayer layer) {
		layer.tileGrid = null;
		layer.state = null;
		layer.images = null;
	}

	/**
	 * Packs palette into bits 24..31, flag into 16..23 and tile into the low 16 bits; state[0] is
	 * the row width in cells. Tile 5, flag 1 and palette 2 give 0x02010005, and tile 0 is drawn as
	 * empty.
	 */
	public static void setLayerPixel(TileLayer layer, int x, int y, int tile, int flag, int palette) {
		layer.tileGrid[x + y * layer.state[0]] = (palette & 255) << 24 | (flag & 255) << 16 | tile & '\uffff';
	}

	/**
	 * State slots: 2 and 3 are the cell size, 4..7 the view origin and size, 8 and 9 the layer
	 * size, 10 and 11 the previous origin. Bit 1 of state[15] forces a full redraw by making the
	 * previous origin MAX_VALUE.
	 */
	public static void scrollLayer(TileLayer layer, int x, int y, int width, int height) {
		if ((layer.state[15] & 1) != 0) {
			layer.state[10] = Integer.MAX_VALUE;
			layer.state[11] = Integer.MAX_VALUE;
			layer.state[15] &= -2;
		}

		if (width > screenWidth) {
			width = screenWidth;
		}

		if (height > screenHeight) {
			height = screenHeight;
		}

		// Unless a full redraw is pending, the move is measured from the origin of the previous
		// call.
		if (layer.state[10] != Integer.MAX_VALUE) {
			layer.state[10] = layer.state[4];
			layer.state[11] = layer.state[5];
		}

		layer.state[4] = x;
		layer.state[5] = y;
		layer.state[6] = width;
		layer.state[7] = height;
		int cellWidth = layer.state[2];
		int cellHeight = layer.state[3];
		int startX = layer.state[4];
		int startY = layer.state[5];
		int viewWidth = layer.state[6];
		int viewHeight = layer.state[7];
		// Nothing is drawn when the view misses the layer or has not moved.
		if (startX < layer.state[8] && startY < layer.state[9] && startX + viewWidth > 0 && startY + viewHeight > 0) {
			int dx = startX - layer.state[10];
			int dy = startY - layer.state[11];
			if (dx != 0 || dy != 0) {
				// Bits 1, 2, 4 and 8 record clipping at the left, right, bottom and top layer
				// edges; a clipped edge never draws a new column or row.
				int clipEdges = 0;
				if (startX < 0) {
					viewWidth += startX;
					startX = 0;
					clipEdges = 1;
				}

				if (startY < 0) {
					viewHeight += startY;
					startY = 0;
					clipEdges |= 8;
				}

				if (startX + viewWidth >= layer.state[8]) {
					viewWidth = layer.state[8] - startX;
					clipEdges |= 2;
				}

				if (startY + viewHeight >= layer.state[9]) {
					viewHeight = layer.state[9] - startY;
					clipEdges |= 4;
				}

				// scrollX and scrollY mark where the view origin sits in the ring buffer. A move of
				// one cell or less draws only the newly exposed column and row; a larger move
				// redraws everything.
				if (Math.abs(dx) <= cellWidth && Math.abs(dy) <= cellHeight) {
					// shift the wrapping back buffer and draw only the newly exposed column and row
					int destX = 0;
					int destY = 0;
					int tileCol = 0;
					int tileRow = 0;
					boolean drawColumn = false;
					boolean drawRow = false;
					boolean edgesDrawn = false;
					// Adding tiledWidth keeps the sum non-negative for a backward move of up to
					// one cell, since Java's % keeps the sign of the dividend.
					layer.scrollX = (layer.scrollX + dx + tiledWidth) % tiledWidth;
					layer.scrollY = (layer.scrollY + dy + tiledHeight) % tiledHeight;

					if (dx > 0) {
						// A column is drawn only once the view's right edge passes the drawn area;
						// it is the cell just past that edge, placed viewWidth beyond the wrapped
						// origin.
						drawColumn = startX >= layer.maxX - viewWidth && (clipEdges & 2) == 0;
						tileCol = (startX + viewWidth) / cellWidth;
						destX = (layer.scrollX + viewWidth + tiledWidth) % tiledWidth;
					} else if (dx < 0) {
						drawColumn = startX < layer.minX && (clipEdges & 1) == 0;
						tileCol = startX / cellWidth;
						destX = layer.scrollX;
					}

					if (dx != 0) {
						// firstW is the part of the view before the buffer wraps, and secondW
						// is the rest; a 288 buffer with scrollX 270 and a 240 view gives 18 and
						// 222.
						layer.firstW = tiledWidth - layer.scrollX;
						if (layer.firstW >= viewWidth) {
							layer.firstW = viewWidth;
							layer.secondW = 0;
						} else {
							layer.secondW = viewWidth - layer.firstW;
						}

						if (drawColumn) {
							tileRow = startY / cellHeight;
							int lastRow = (startY + viewHeight - 1) / cellHeight;
							destY = layer.scrollY;
							int cellIndex = tileRow * layer.state[0];

							for (int jj = tileRow; jj <= lastRow; ++jj) {
								int tile = layer.tileGrid[cellIndex + tileCol];
								drawTile(layer, destX, destY, tile, tile >> 16, tile >> 24);
								cellIndex += layer.state[0];
								destY = (destY + cellHeight + tiledHeight) % tiledHeight;
							}

							edgesDrawn = true;
						}
					}

					if (dy > 0) {
						drawRow = startY >= layer.maxY - viewHeight && (clipEdges & 4) == 0;
						tileRow = (startY + viewHeight) / cellHeight;
						destY = (layer.scrollY + viewHeight + tiledHeight) % tiledHeight;
					} else if (dy < 0) {
						drawRow = startY < layer.minY && (clipEdges & 8) == 0;
						tileRow = startY / cellHeight;
						destY = layer.scrollY;
					}

					if (dy != 0) {
						layer.firstH = tiledHeight - layer.scrollY;
						if (layer.firstH >= viewHeight) {
							layer.firstH = viewHeight;
							layer.secondH = 0;
						} else {
							layer.secondH = viewHeight - layer.firstH;
						}

						if (drawRow) {
							int firstCol = startX / cellWidth;
							int lastCol = (startX + viewWidth - 1) / cellWidth;
							int columnX = layer.scrollX;
							int cellIndex = tileRow * layer.state[0];

							for (int jj = firstCol; jj <= lastCol; ++jj) {
								int tile = layer.tileGrid[cellIndex + jj];
								drawTile(layer, columnX, destY, tile, tile >> 16, tile >> 24);
								columnX = (columnX + cellWidth + tiledWidth) % tiledWidth;
							}

							edgesDrawn = true;
						}
					}

					if (edgesDrawn) {
						// The drawn area snaps outward to cell bounds: with 24-pixel cells, startX
						// 30 and width 240, minX is 24 and the end 270 rounds up to a maxX of 288.
						layer.minX = startX / cellWidth * cellWidth;
						layer.minY = startY / cellHeight * cellHeight;
						layer.maxX = (startX + viewWidth + ((startX + viewWidth) % cellWidth > 0 ? cellWidth : 0))
								/ cellWidth * cellWidth;
						layer.maxY = (startY + viewHeight + ((startY + viewHeight) % cellHeight > 0 ? cellHeight : 0))
								/ cellHeight * cellHeight;
					}
				} else {
					// Redraws every cell under the view from the buffer origin, then offsets the
					// origin by the view's position inside its first cell: startX 30 with 24-pixel
					// cells gives scrollX 6.
					int startCol = startX / cellWidth;
					int endCol = (startX + viewWidth - 1) / cellWidth;
					int startRow = startY / cellHeight;
					int endRow = (startY + viewHeight - 1) / cellHeight;
					int cellIndex = startRow * layer.state[0];
					// Always 0 for a positive cell size; scrollX then gains the view's offset
					// inside its first cell.
					layer.scrollX = (cellWidth - 1) / cellWidth * cellWidth;
					layer.scrollY = (cellHeight - 1) / cellHeight * cellHeight;
					int currentRow = layer.scrollY;

					for (int jj = startRow; jj <= endRow; ++jj) {
						int currentCol = layer.scrollX;

						for (int col = startCol; col <= endCol; ++col) {
							int tile = layer.tileGrid[cellIndex + col];
							drawTile(layer, currentCol, currentRow, tile, tile >> 16, tile >> 24);
							currentCol += cellWidth;
						}

						cellIndex += layer.state[0];
						currentRow += cellHeight;
					}

					layer.scrollX += startX % cellWidth;
					layer.scrollY += startY % cellHeight;
					layer.firstW = viewWidth;
					layer.firstH = viewHeight;
					layer.secondH = 0;
					layer.secondW = 0;
					layer.minX = startCol * cellWidth;
					layer.minY = startRow * cellHeight;
					layer.maxX = (startX + viewWidth + ((startX + viewWidth) % cellWidth > 0 ? cellWidth : 0))
							/ cellWidth * cellWidth;
					layer.maxY = (startY + viewHeight + ((startY + viewHeight) % cellHeight > 0 ? cellHeight : 0))
							/ cellHeight * cellHeight;
				}

				// The clipped origin is stored; it stays in use only while a full redraw is
				// pending.
				layer.state[10] = startX;
				layer.state[11] = startY;
			}
		}
	}

	/**
	 * Draws only when the view overlaps the layer. A view starting left of or above the layer is
	 * shifted right or down, since the buffer holds only its visible part.
	 */
	public static void drawLayer(TileLayer layer, Graphics g, int x, int y) {
		if (layer.state[4] + layer.state[6] > 0 && layer.state[4] < layer.state[8]
				&& layer.state[5] + layer.state[7] > 0 && layer.state[5] < layer.state[9]) {
			int flip = 0;
			if (layer.state[4] < 0) {
				x -= layer.state[4];
			}

			if (layer.state[5] < 0) {
				y -= layer.state[5];
			}

			// The four blits rebuild the view from the ring buffer: the unwrapped part from the
			// scroll origin, the rows wrapped to y 0 below it, the columns wrapped to x 0 to its
			// right, and the corner from (0, 0).
			if (layer.firstW > 0 && layer.firstH > 0) {
				GraphicsUtil.drawImageRegion(g, backBuffer.frames[0], layer.scrollX, layer.scrollY, layer.firstW,
						layer.firstH, transforms[flip], x, y);
			}

			if (layer.firstW > 0 && layer.secondH > 0) {
				GraphicsUtil.drawImageRegion(g, backBuffer.frames[0], layer.scrollX, 0, layer.firstW,
						layer.secondH, transforms[flip], x, y + layer.firstH);
			}

			if (layer.secondW > 0 && layer.secondH > 0) {
				GraphicsUtil.drawImageRegion(g, backBuffer.frames[0], 0, 0, layer.secondW, layer.secondH,
						transforms[flip], x + layer.firstW, y + layer.firstH);
			}

			if (layer.secondW > 0 && layer.firstH > 0) {
				GraphicsUtil.drawImageRegion(g, backBuffer.frames[0], 0, layer.scrollY, layer.secondW, layer.firstH,
						transforms[flip], x + layer.firstW, y);
			}

		}
	}

	/**
	 * Tile numbers are 1-based and 0 draws nothing. The destination snaps to the cell grid; the
	 * atlas column count comes from the image width or from the high 16 bits of tileTypes.
	 * Example: tile 7 in a 4-column atlas of 24-pixel cells is index 6, read from (48, 24).
	 */
	private static void drawTile(TileLayer layer, int x, int y, int tileData, int flag, int palette) {
		int tileIdx = tileData & '\uffff';
		int flipMode = flag & 3;
		int atlasIdx = palette & 255;
		if (tileIdx - 1 < 0) {
			return;
		}

		tileIdx--;
		int tileWidth = layer.state[2];
		int tileHeight = layer.state[3];
		int tileX = x / tileWidth * tileWidth;
		int tileY = y / tileHeight * tileHeight;
		int atlasCols;
		if (layer.tileTypes == null) {
			atlasCols = layer.images[atlasIdx].frames[0].getWidth() / tileWidth;
		} else {
			atlasCols = layer.tileTypes[atlasIdx] >> 16;
		}

		int srcY = tileIdx / atlasCols * tileHeight;
		int srcX = tileIdx % atlasCols * tileWidth;
		GraphicsUtil.drawImageRegion(backGraphics, layer.images[atlasIdx].frames[0], srcX, srcY, tileWidth, tileHeight,
				transforms[flipMode], tileX, tileY);
	}
}
