/*
 * Provides the screen, text and resource layer for a MIDP game. It turns key codes into bit
 * states, decodes bitmap fonts and sprite frame tables from packed little-endian byte arrays,
 * pages dialogue text, and runs one data-driven screen widget. It also keeps a reference-counted
 * object cache and streams tile map layers from a chunked file. All state is static and shared, so
 * order matters: initCache and initAnimations come before loadScreen, initFonts and loadFont come
 * before any text call, and setViewSize comes before layout. A screen runs as loadScreen, then
 * update and paintScreen each frame, then unloadScreen; dialogue runs as initState, then handleKey
 * and advanceState. Map loading calls loadChunk until it returns false, then uses beginRender,
 * layoutSlot, drawSlot and buildMask on the filled slotData.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

final class GameUi {

	/**
	 * Full display size, used by setViewSize when it is given a non-positive width or height.
	 */
	static int screenWidth;
	static int screenHeight;

	/**
	 * Size of the active view, which is centered on the screen.
	 */
	static int viewWidth;
	static int viewHeight;
	/**
	 * Top-left corner of the view in screen pixels; drawChar, drawNumber, drawSlot and the paint
	 * code add it to every position.
	 */
	static int areaX;
	static int areaY;
	/**
	 * Low four bits are cleared by setViewSize. Bits 0x80, 0x20, 0x10 and 0x40 mark the left,
	 * right, top and bottom strips that beginRender found outside the layout area; paintBorders
	 * fills them.
	 */
	private static int layoutFlags;

	/**
	 * Bounds left by the last drawFrame that had parts. After that call, maxX and maxY hold the
	 * width and height, not the right and bottom edges.
	 */
	static int minX;
	static int minY;
	static int maxX;
	static int maxY;

	/**
	 * Bits of the keys held now, built by applyKey. Bits 2/4 and 8/16 are opposite pairs that
	 * cancel each other, and bit 1 is the accept bit that handleKey tests.
	 */
	static int keyState;
	static int keyAction;
	/**
	 * Collects the bits of every press until resetState.
	 */
	static int keyChanges;
	/**
	 * Collects the bits of released keys until resetState.
	 */
	static int keyPending;
	/**
	 * Set on each press; update clears it once it has handled that press, so each press is
	 * processed once.
	 */
	static boolean keyDown;
	/**
	 * Raw code of the latest press. -6 and -7 are treated as back and accept, and update and
	 * drawLayer also read 8 as accept.
	 */
	static int lastKey;

	/**
	 * Animation indices chosen by updateFlags for animA and animB; -1 means none.
	 */
	static int pendingSlotA;
	static int pendingSlotB;

	/**
	 * Ten-char scratch buffer in which drawNumber builds its digits in reverse.
	 */
	private static char[] charBuffer;

	/**
	 * Text lines that drawText, replaceLine and swapLines index. countLines replaces the array;
	 * update, paintScreen and unloadScreen point it at backupLines, and advanceState points it at
	 * textLines.
	 */
	static String[] lines;
	/**
	 * Per-line copies made by swapLines(true); lines without '~' stay null.
	 */
	private static String[] savedLines;
	/**
	 * Glyphs counted and glyph cap for drawChar; a cap of 0 means unlimited.
	 */
	private static int charCount;
	private static int charLimit;
	/**
	 * Set by drawChar when the cap holds a glyph back; cleared at the start of each drawString.
	 */
	private static boolean wrapped;
	static int language;

	/**
	 * Glyph sheet for each of the four font slots.
	 */
	private static ImageFrames[] images;
	/**
	 * Glyph table of each font slot as a byte array; copyFont lets two slots share one array.
	 */
	private static Object[] imageData;
	/**
	 * Start of a font's metrics block, recomputed from the table header by nearly every font
	 * method as 3 + 8 * bs[2].
	 */
	private static int dataOffset;

	/**
	 * Dialogue state: 30 loads the text, 34 waits for keys, 35 ends; other values are left alone
	 * by advanceState.
	 */
	static int screenState;
	/**
	 * Bit 0x80 reserves panelWidth on the dialogue rows and flips on each speaker change, which
	 * also sets 0x40.
	 */
	static int renderFlags;
	private static int dialogueTextId;

	private static int navMode;
	/**
	 * Line bound for layoutText: -1 runs through every line, otherwise layout stops at line
	 * navIndex - 1.
	 */
	private static int navIndex;

	/**
	 * Page shown and total page count from layoutText; handleKey moves dialoguePage forward.
	 */
	static int dialoguePage;
	static int dialoguePages;
	/**
	 * Current and previous speaker, taken from the letter after '@' in dialogue text; -1 means
	 * none yet.
	 */
	static int speaker;
	private static int prevSpeaker;
	private static int panelWidth;
	static int dialogueHeight;
	static int lineHeight;
	private static int dialogueFont;

	/**
	 * Glyph cap passed to layoutText. A positive value limits how many glyphs the drawn page
	 * shows, and 0 shows the whole page and lets the next accept turn it.
	 */
	static int visibleGlyphs;

	/**
	 * Dialogue lines kept between advanceState calls; clearLineCache drops them.
	 */
	static String[] textLines;

	static int portraitX;
	/**
	 * Cache slots for widget 0's images: entry 0 holds the main image and entry 1 the tiled
	 * background; -1 means none.
	 */
	static int[] frameIds;
	/**
	 * 63 ints per widget filled from GameData rows by loadScreen. Word 2 holds feature bits and
	 * word 3 animation bits. Word 53 holds run bits: 1 active, 2 and 4 exit requests, 8 repaint
	 * needed, 16 keys go to handleKey, 64 wait for an animation.
	 */
	static int[] widgetData;
	/**
	 * One packed three-byte entry per list item, built in loadScreen and unpacked by drawLayer.
	 */
	private static int[] paletteColors;
	/**
	 * Level text lines loaded by loadScreen, restored into lines before each update and paint.
	 */
	static String[] backupLines;

	/**
	 * Number of 63-int widget records; initAnimations sets it to 1.
	 */
	private static int widgetCount;
	static int widgetBase;

	/**
	 * Created only when word 2 has bit 256 (scroller) or bit 512 (menu); the code that uses each
	 * checks the same bit first.
	 */
	static ListItem textScroller;
	private static ScrollableItem cursorMenu;
	static ActorSprite animA;
	private static ActorSprite animB;

	/**
	 * Four parallel arrays of 210 entries: the key for each slot (-1 when free), the object, its
	 * reference count and its flag bits. Flag bit 1 pins a slot so its count never changes.
	 */
	private static int[] cacheKeys;
	private static int[] refCounts;
	public static Object[] cache;
	private static byte[] cacheFlags;

	/**
	 * Counts from the map header; both size the arrays that loadChunk allocates.
	 */
	private static int layerCount;
	private static int tileRefCount;
	/**
	 * 26 ints per map layer: 1 and 2 columns and rows, 3 cells, 4 and 5 pixel size, 6 and 7 tile
	 * size, 8 and 9 maximum scroll, 10 and 11 scroll position, 12 and 13 visible size, 19 and 20
	 * offsets, 21 anchor mode, 22 palette variant count.
	 */
	static int[] slotData;
	/**
	 * Layer objects, their tile images and the packed palette references that each TileLayer is
	 * built with.
	 */
	static TileLayer[] tileMaps;
	private static ImageFrames[] tileImages;
	/**
	 * Packed pairs (high half, low half) taken from layer chunks, indexed through tileOffset.
	 */
	private static int[] tileRefs;

	/**
	 * Optional 16-bit index from the map header; -1 when the header has none.
	 */
	static int loadedIndex;
	/**
	 * Whole map file, held between loadChunk calls and dropped at the end or on failure.
	 */
	private static byte[] chunkData;
	/**
	 * Resume point for the next loadChunk call: group << 24 | layer index << 16 | byte position.
	 */
	private static int chunkOffset;
	/**
	 * Running count of palette variants, used as the base into tileRefs for each new layer.
	 */
	private static int tileOffset;

	/**
	 * Layers chosen by beginRender: with one layer slotIndex is -1 and mapLayer 0, otherwise 0 and
	 * 1.
	 */
	private static int slotIndex;
	static int mapLayer;

	/**
	 * Offset of the centered layout area inside the view, set by beginRender.
	 */
	static int layerXOffset;
	static int layerYOffset;
	/**
	 * Size of the layout area, no larger than the view.
	 */
	private static int layoutW;
	private static int layoutH;

	/**
	 * Object rectangles from the map: five shorts each (tag, left, top, right, bottom), turned by
	 * buildMask into one byte per cell.
	 */
	static int regionCount;
	static short[] objects;
	static byte[] mask;

	// returns y in the high 16 bits and x in the low 16 bits
	static int alignPoint(int width, int height, int align) {
		int dx = 0;
		int dy = 0;

		// Vertical bits: 1 is top and 4 is bottom, and both together center; with neither, dy
		// stays 0. Example: view height 320, height 20 and align 5 give dy 150.
		if ((align & 5) == 5) {
			dy = viewHeight - height >> 1;
		} else if ((align & 1) != 0) {
			dy = 0;
		} else if ((align & 4) != 0) {
			dy = viewHeight - height;
		}

		// Horizontal bits: 8 is left and 2 is right, and both together center. Example: view width
		// 240, width 40 and align 10 give dx 100.
		if ((align & 10) == 10) {
			dx = viewWidth - width >> 1;
		} else if ((align & 8) != 0) {
			dx = 0;
		} else if ((align & 2) != 0) {
			dx = viewWidth - width;
		}

		int x = dx + areaX;
		// Each half is masked to 16 bits, so a negative coordinate is stored in two's complement.
		// Example: areaX 0, areaY 10 and dx 5, dy 0 give 0x000A0005.
		return (dy + areaY & 0xffff) << 16 | x & 0xffff;
	}

	/**
	 * Clears every key field and both pending animation slots, so a new screen or a finished
	 * dialogue does not see old presses.
	 */
	static void resetState() {
		keyState = 0;
		lastKey = 0;
		keyDown = false;
		keyAction = 0;
		keyPending = 0;
		keyChanges = 0;
		pendingSlotB = -1;
		pendingSlotA = -1;
	}

	/**
	 * Turns a key code into state bits. Codes 49, 51, 55 and 57 set two direction bits at once;
	 * for example 49 gives 10, that is 8 | 2. Unknown codes give no bits, but a press still sets
	 * keyDown and lastKey.
	 */
	static void applyKey(int key, boolean pressed) {
		int prev;
		// A press adds to the held bits and a release adds to the released record, so prev is
		// taken from the matching field.
		if (pressed) {
			prev = keyState;
		} else {
			prev = keyPending;
		}

		int bits = 0;
		switch (key) {
		case 1:
			bits = 2;
			break;
		case 2:
			bits = 8;
			break;
		case 5:
			bits = 16;
			break;
		case 6:
			bits = 4;
			break;
		case 8:
		case 53:
			bits = 1;
			break;
		case 35:
			bits = 64;
			break;
		case 42:
			bits = 32;
			break;
		case 48:
			bits = 128;
			break;
		case 49:
			bits = 10;
			break;
		case 51:
			bits = 18;
			break;
		case 55:
			bits = 12;
			break;
		case 57:
			bits = 20;
			break;
		default:
			break;
		}

		int state;
		if (pressed) {
			keyDown = true;
			lastKey = key;

			// opposite directions cancel the one held before
			if (((state = prev | bits) & 30) != 0) {
				// Of two opposite bits, the one pressed last wins. Example: bit 8 held and a press
				// giving bit 16 leaves 16 alone.
				if ((prev & 8) != 0 && (bits & 16) != 0) {
					state &= ~8;
				} else if ((prev & 16) != 0 && (bits & 8) != 0) {
					state &= ~16;
				}

				if ((prev & 2) != 0 && (bits & 4) != 0) {
					state &= ~2;
				} else if ((prev & 4) != 0 && (bits & 2) != 0) {
					state &= ~4;
				}
			}

			// keyChanges keeps bits from every press, while keyState loses them on release.
			keyChanges |= bits;
			keyState = state;
		} else {
			// The bits leave keyState and join keyPending, which is cleared only by resetState.
			state = prev | bits;
			keyState &= ~bits;
			keyPending = state;
		}
	}

	/**
	 * Returns 0..bound-1 from the shared FlagTable.random; a bound of 0 throws
	 * ArithmeticException.
	 */
	static int randomIndex(int bound) {
		return 0 + Math.abs(FlagTable.random.nextInt()) % bound;
	}

	public static void setViewSize(int width, int height) {
		// A non-positive size means the full screen.
		viewWidth = width <= 0 ? screenWidth : width;
		viewHeight = height <= 0 ? screenHeight : height;

		// Centers the view. Example: screen 240 wide with view 176 gives areaX 32.
		areaX = screenWidth - viewWidth >> 1;
		areaY = screenHeight - viewHeight >> 1;

		// -16 clears the low four flag bits and keeps the border bits 0xf0 that beginRender sets.
		layoutFlags &= -16;
	}

	/**
	 * Fills in black the strips that beginRender flagged around a layout area smaller than the
	 * view. It reads layerXOffset, layoutW and the other beginRender results, so it is only
	 * meaningful after beginRender.
	 */
	public static void paintBorders(Graphics graphics) {
		if ((layoutFlags & 0xf0) != 0) {
			GraphicsUtil.setColor(graphics, 0, 0, 0);

			// Left strip, as wide as the offset of the layout area.
			if ((layoutFlags & 0x80) != 0) {
				GraphicsUtil.fillRoundBorder(graphics, areaX, areaY, layerXOffset, viewHeight);
			}

			if ((layoutFlags & 0x20) != 0) {
				// Right strip, made of what is left after the offset and the layout width.
				// Example: view 240, layoutW 200 and offset 20 give a 20-pixel strip at areaX +
				// 220.
				GraphicsUtil.fillRoundBorder(graphics, areaX + layerXOffset + layoutW, areaY, viewWidth - layoutW - layerXOffset, viewHeight);
			}

			if ((layoutFlags & 0x10) != 0) {
				GraphicsUtil.fillRoundBorder(graphics, areaX, areaY, viewWidth, layerYOffset);
			}

			if ((layoutFlags & 0x40) != 0) {
				GraphicsUtil.fillRoundBorder(graphics, areaX, areaY + layoutH + layerYOffset, viewWidth, viewHeight - layoutH - layerYOffset);
			}
		}
	}

	// angles are given in 1/256 of a full turn
	static void fillSector(Graphics graphics, int centerX, int centerY, int width, int height, int startAngle, int arcAngle, int color) {
		// Turns the center point into the top-left corner of the arc's bounding box.
		int left = centerX - (width >> 1);
		int top = centerY - (height >> 1);

		// color is packed as 0xRRGGBB.
		GraphicsUtil.setColor(graphics, color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff);
		// Turns 1/256 turns into the degrees Graphics.fillArc expects; for example 64 becomes 90.
		// Integer division rounds down, so 1 becomes 1.
		graphics.fillArc(left, top, width, height, startAngle = startAngle * 360 / 256, arcAngle = arcAngle * 360 / 256);
	}

	/**
	 * Reads one stored point from a frame of a sprite table laid out like drawFrame's. It returns
	 * x in the high 16 bits and y in the low 16 bits, or 0 when the frame has no point.
	 */
	public static int readPackedPoint(int index, int sub, byte[] data) {
		// The 16-bit count at bytes 0-1 sizes the reference table of 4-byte entries at byte 2.
		// Animation records follow at 4 bytes per index, and a 16-bit offset, relative to the
		// record, is read at record + 2 + 2 * sub.
		int base = (index = 2 + ((data[0] & 0xff) + ((data[1] & 0xff) << 8) << 2) + (index << 2)) + 2 + (sub << 1);

		int entry = index + ((data[base + 1] & 0xff) << 8) + (data[base] & 0xff);

		// Only a frame whose head has bit 8 set and a nonzero byte 3 carries a point.
		if ((data[entry] & 8) != 0 && 0 < (data[entry + 3] & 0xff)) {
			int q = entry + 4;
			// The point comes after the 4-byte frame head, byte 1 records of 9 bytes (drawFrame's
			// part size) and byte 2 records of 5 bytes.
			int point = q + (data[entry + 1] & 0xff) * 9 + (data[entry + 2] & 0xff) * 5;

			int xValue;
			// Flag bits 1 and 2 negate the single-byte magnitudes, so each axis lies in -255..255.
			if ((data[point] & 1) != 0) {
				xValue = -(data[point + 1] & 0xff);
			} else {
				xValue = data[point + 1] & 0xff;
			}

			int yValue;
			if ((data[point] & 2) != 0) {
				yValue = -(data[point + 2] & 0xff);
			} else {
				yValue = data[point + 2] & 0xff;
			}

			short x = (short) xValue;
			short y = (short) yValue;
			// x goes in the high half, the reverse of alignPoint, which puts y there.
			return (x & 0xffff) << 16 | y & 0xffff;
		}

		return 0;
	}

	/**
	 * Draws frame sub of animation index from a sprite table whose references loadCached kind 3
	 * has already replaced with cache slots, placing each part relative to baseX, baseY. xorFlags
	 * bit 2 mirrors the frame horizontally and bit 1 vertically. With graphics null it only
	 * measures. It returns true when sub reached the last cell and was clamped.
	 */
	static boolean drawFrame(Graphics graphics, int baseX, int baseY, int index, int sub, int xorFlags, byte[] data) {
		boolean clamped = false;
		int header = 2 + ((data[0] & 0xff) + ((data[1] & 0xff) << 8) << 2) + (index << 2);
		int cellCount = data[header + 1] & 0xff;

		// Clamping at cellCount - 1 means that asking for the last cell itself reports true.
		if (sub >= cellCount - 1) {
			sub = cellCount - 1;
			clamped = true;
		}

		int subPos = header + 2 + (sub << 1);
		// The frame offset is relative to the animation record.
		int entryPos = header + ((data[subPos + 1] & 0xff) << 8) + (data[subPos] & 0xff);

		int entryCount = data[entryPos + 1] & 0xff;
		// Skips the 4-byte frame head; the parts follow, 9 bytes each.
		entryPos += 4;

		// An empty frame returns before the bounds are reset, so minX..maxY keep the previous
		// call's values.
		if (entryCount == 0) {
			return clamped;
		}

		// The bounds start inverted so that the first part sets all four.
		minX = Integer.MAX_VALUE;
		minY = minX;
		maxX = -1;
		maxY = -1;

		int n = 0;
		while (n < entryCount) {
			boolean visible = (~0 & 1 << (data[entryPos + 8] & 0xff)) != 0;

			if (visible) {
				// Each part holds two byte offsets into the reference table. The image and
				// frame-data cache slots that loadCached wrote there are read 2 bytes further on.
				int aPos = (data[entryPos] & 0xff) + ((data[entryPos + 1] & 0xff) << 8);
				int bPos = (data[entryPos + 2] & 0xff) + ((data[entryPos + 2 + 1] & 0xff) << 8);
				int imgIdx = (data[aPos + 2] & 0xff) + ((data[aPos + 2 + 1] & 0xff) << 8);
				int dataIdx = (data[bPos + 2] & 0xff) + ((data[bPos + 2 + 1] & 0xff) << 8);

				// The image slot holds an ImageFrames; the data slot holds the rectangle table as
				// bytes.
				ImageFrames sheet = (ImageFrames) cache[imgIdx];
				byte[] frame = (byte[]) cache[dataIdx];
				byte attr = data[entryPos + 4];

				int srcX;
				int srcY;
				int srcW;
				int srcH;

				// Byte 7 selects a source rectangle of four values.
				int frameOff = (data[entryPos + 7] & 0xff) << 2;
				if ((frame[1] & 4) != 0) {
					// 16-bit source rectangles
					int tp = 3 + (frameOff << 1);
					// The stored values are halved, so each is doubled back to pixels; a stored 12
					// gives 24.
					srcX = ((frame[tp] & 0xff) + ((frame[tp + 1] & 0xff) << 8)) << 1;
					srcY = ((frame[tp + 2] & 0xff) + ((frame[tp + 3] & 0xff) << 8)) << 1;
					srcW = ((frame[tp + 4] & 0xff) + ((frame[tp + 5] & 0xff) << 8)) << 1;
					srcH = ((frame[tp + 6] & 0xff) + ((frame[tp + 7] & 0xff) << 8)) << 1;
				} else {
					// In the 8-bit layout the rectangles start after a 3-byte head, 4 bytes each.
					frameOff += 3;
					srcX = (frame[frameOff] & 0xff) << 1;
					srcY = (frame[frameOff + 1] & 0xff) << 1;
					srcW = (frame[frameOff + 2] & 0xff) << 1;
					srcH = (frame[frameOff + 3] & 0xff) << 1;
				}

				// Part bits 16 and 32 give its own horizontal (2) and vertical (1) flips. XOR with
				// the frame's flips selects one of the four entries in FlagTable.transforms.
				int flipBits = 0;
				if ((attr & 16) != 0) {
					flipBits = 2;
				}

				if ((attr & 32) != 0) {
					flipBits |= 1;
				}

				int frameIdx = flipBits ^ xorFlags;

				int dx = data[entryPos + 5] & 0xff;
				int dy = data[entryPos + 6] & 0xff;

				// Part bits 1 and 2 negate its offset from the frame origin.
				if ((attr & 1) != 0) {
					dx = -dx;
				}
				if ((attr & 2) != 0) {
					dy = -dy;
				}

				int x;
				// A frame mirror reflects each part about the base point. Example: dx 10 and width
				// 16 place the part at baseX - 26 instead of baseX + 10.
				if ((xorFlags & 2) != 0) {
					x = baseX - (dx + srcW);
				} else {
					x = baseX + dx;
				}

				int y;
				if ((xorFlags & 1) != 0) {
					y = baseY - (dy + srcH);
				} else {
					y = baseY + dy;
				}

				// A null graphics skips drawing, but the bounds below are still collected.
				if (graphics != null) {
					GraphicsUtil.drawImageRegion(graphics, sheet.frames[0], srcX, srcY, srcW, srcH, FlagTable.transforms[frameIdx], x, y);
				}

				// extraX and extraY hold where the mirrored copies go, so the bounds can include
				// them.
				int extraX = 0;
				int extraY = 0;
				int spanW = srcW;
				int spanH = srcH;

				// mirrored copy to the side
				if ((attr & 64) != 0) {
					// The copy goes on the side the part faces after both flips. With no flip at
					// all it sits one width to the right, and transform frameIdx ^ 2 mirrors it
					// horizontally.
					if ((xorFlags & 2) != 0) {
						if ((attr & 16) != 0) {
							extraX = srcW;
						} else {
							extraX = -srcW;
						}
					} else if ((attr & 16) != 0) {
						extraX = -srcW;
					} else {
						extraX = srcW;
					}
					// The part now spans twice its width in the bounds.
					spanW <<= 1;

					if (graphics != null) {
						GraphicsUtil.drawImageRegion(graphics, sheet.frames[0], srcX, srcY, srcW, srcH, FlagTable.transforms[frameIdx ^ 2], x + extraX, y);
					}
				}

				// mirrored copy below or above
				if ((attr & 128) != 0) {
					// Same as the side copy, along y: with no flip the copy sits one height below,
					// mirrored by frameIdx ^ 1.
					if ((xorFlags & 1) != 0) {
						if ((attr & 32) != 0) {
							extraY = srcH;
						} else {
							extraY = -srcH;
						}
					} else if ((attr & 32) != 0) {
						extraY = -srcH;
					} else {
						extraY = srcH;
					}
					spanH <<= 1;

					if (graphics != null) {
						GraphicsUtil.drawImageRegion(graphics, sheet.frames[0], srcX, srcY, srcW, srcH, FlagTable.transforms[frameIdx ^ 1], x, y + extraY);
					}
				}

				// With both copy bits set, a fourth copy fills the diagonal corner, mirrored both
				// ways.
				if (graphics != null && (attr & 192) == 192) {
					GraphicsUtil.drawImageRegion(graphics, sheet.frames[0], srcX, srcY, srcW, srcH, FlagTable.transforms[frameIdx ^ 3], x + extraX, y + extraY);
				}

				// A copy placed left or above moves the origin of the box, not the drawn part.
				if (extraX < 0) {
					x += extraX;
				}

				if (extraY < 0) {
					y += extraY;
				}

				if (x < minX) {
					minX = x;
				}

				if (y < minY) {
					minY = y;
				}

				if (x + spanW > maxX) {
					maxX = x + spanW;
				}

				if (y + spanH > maxY) {
					maxY = y + spanH;
				}
			}

			n++;
			entryPos += 9;
		}

		// Turns the right and bottom edges into width and height.
		maxX -= minX;
		maxY -= minY;
		return clamped;
	}

	/**
	 * Drops arr[0], moves entries 1..count-1 down one place and zeroes the freed last one.
	 * Example: {5, 6, 7} with count 3 becomes {6, 7, 0}. A count of 0 or 1 just zeroes arr[0].
	 */
	static void shiftArrayLeft(int[] arr, int count) {
		int idx;
		for (idx = 1; idx < count; idx++) {
			arr[idx - 1] = arr[idx];
		}
		arr[idx - 1] = 0;
	}

	/**
	 * Little-endian, the same byte order every reader in this class uses.
	 */
	static void writeInt(byte[] data, int off, int value) {
		data[off + 3] = (byte) (value >> 24);
		data[off + 2] = (byte) (value >> 16);
		data[off + 1] = (byte) (value >> 8);
		data[off] = (byte) value;
	}

	/**
	 * Little-endian 16-bit store; setGlyphAdvance uses it to patch font tables.
	 */
	static void writeShort(byte[] data, int off, short value) {
		data[off + 1] = (byte) (value >> 8);
		data[off] = (byte) value;
	}

	/**
	 * Bits count from the top of each byte: bit 0 is 0x80 of data[base], and bit 9 is 0x40 of
	 * data[base + 1].
	 */
	static boolean isMarked(byte[] data, int bit, int base) {
		boolean result = false;
		if ((data[base + (bit >> 3)] & 1 << 7 - bit % 8) != 0) {
			result = true;
		}
		return result;
	}

	/**
	 * Same bit order as isMarked.
	 */
	static void setBit(byte[] data, int bit, int base) {
		data[base + (bit >> 3)] = (byte) (data[base + (bit >> 3)] | 1 << 7 - bit % 8);
	}

	static void clearBit(byte[] data, int bit, int base) {
		data[base + (bit >> 3)] = (byte) (data[base + (bit >> 3)] & ~(1 << 7 - bit % 8));
	}

	/**
	 * Drops the buffer's array; resetBuffer and appendQuad need a new one before the buffer is
	 * used again.
	 */
	public static void releaseBuffer(EntityTable buf) {
		if (buf == null) {
			return;
		}
		buf.data = null;
	}

	/**
	 * Zeroes the records and rewinds the write index; paintScreen does this before each full
	 * repaint.
	 */
	public static void resetBuffer(EntityTable buf) {
		if (buf == null) {
			return;
		}

		int idx = 0;
		while (idx < buf.data.length) {
			buf.data[idx] = 0;
			idx++;
		}
		buf.index = 0;
	}

	/**
	 * Appends one five-short record that findQuad reads back: x is stored as the tag, y and z as
	 * the top-left corner, and y + dy, z + dz as the far corner. Nothing is stored when graphics
	 * is null, so measuring passes leave the buffer alone. The array must have room for five more
	 * shorts.
	 */
	public static void appendQuad(EntityTable buf, Graphics graphics, int x, int y, int z, int dy, int dz) {
		if (buf == null || graphics == null) {
			return;
		}
		buf.data[buf.index++] = (short) x;
		buf.data[buf.index++] = (short) y;
		buf.data[buf.index++] = (short) z;
		buf.data[buf.index++] = (short) (y + dy);
		buf.data[buf.index++] = (short) (z + dz);
	}

	/**
	 * Hit-tests the point against records in insertion order, and the first hit wins.
	 */
	public static int findQuad(EntityTable buf, int x, int y) {
		if (buf == null) {
			return -1;
		}

		int quads = buf.index / 5;
		int pos = 0;
		int idx = 0;

		while (idx < quads) {
			if (x >= buf.data[pos + 1] && x < buf.data[pos + 3] && y >= buf.data[pos + 2] && y < buf.data[pos + 4]) {
				// The high half is the record's array offset plus one, so a hit on record 0 still
				// gives a nonzero high half. The low half is the tag.
				return (pos + 1 & 0xffff) << 16 | buf.data[pos] & 0xffff;
			}

			idx++;
			pos += 5;
		}

		return -1;
	}

	/**
	 * Sets up the four font slots and the digit buffer; it must run before loadFont and any text
	 * call.
	 */
	public static void initFonts() {
		images = new ImageFrames[4];
		imageData = new Object[4];
		charBuffer = new char[10];
		charCount = 0;
		charLimit = 0;
		wrapped = false;
		setLanguage(0);
	}

	/**
	 * Releases every slot's image. After this, any font or text method throws until initFonts runs
	 * again.
	 */
	public static void releaseFonts() {
		for (int idx = 0; idx < images.length; idx++) {
			if (images[idx] != null) {
				FlagTable.releaseImage(images[idx]);
				images[idx] = null;
			}

			if (imageData[idx] != null) {
				imageData[idx] = null;
			}
		}

		images = null;
		imageData = null;
		charBuffer = null;
	}

	/**
	 * Loads a font sheet and table into a slot, then overrides some metrics with the given values.
	 */
	public static void loadFont(int slot, int imageId, int dataId, int advance, int glyphGap, int spacing) {
		images[slot] = FlagTable.loadImage(imageId);

		ByteCursor reader;
		// The stream starts with a 4-byte int that is skipped, so the table is the entry size
		// minus 4 bytes.
		FlagTable.readInt(reader = FlagTable.openStream(dataId));
		imageData[slot] = FlagTable.readData(reader, FlagTable.dataSize(reader.entryId) - 4);
		reader.data = null;

		// Forces the advance of ' ' and of char 215 ('×'); drawChar advances over both without
		// drawing a glyph.
		setGlyphAdvance(slot, 32, advance);
		setGlyphAdvance(slot, 215, advance);

		byte[] bs = (byte[]) imageData[slot];
		// Metrics block, after a 3-byte head and bs[2] rectangles of 8 bytes: +1 height, +2 glyph
		// gap, +3 line spacing, +4 baseline, +5 descent, then 4 bytes per char code (rectangle
		// index, advance).
		dataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);
		bs[dataOffset + 2] = (byte) glyphGap;

		byte[] glyphTable = (byte[]) imageData[slot];
		dataOffset = 3 + ((glyphTable[2] & 0xff) << 2 << 1);
		glyphTable[dataOffset + 3] = (byte) spacing;
	}

	/**
	 * Makes slot dst a recolored copy of slot src. The glyph table array is shared, not copied, so
	 * later metric writes through either slot change both.
	 */
	public static void copyFont(int dst, int src, int paletteId) {
		images[dst] = FlagTable.recolor(images[src], readPalette(paletteId), -1);
		imageData[dst] = imageData[src];
	}

	/**
	 * Splits text id in the current language at the pilcrow and makes the pieces the current lines;
	 * returns their count.
	 */
	public static int countLines(int id) {
		return (lines = FlagTable.split(ResourceReader.readLocalizedString(id), String.valueOf('\u00b6'))).length;
	}

	/**
	 * Stores the page and passes it to ResourceReader, which the localized strings read by
	 * countLines come from.
	 */
	public static void setLanguage(int page) {
		language = page;
		ResourceReader.setLanguage(page);
	}

	/**
	 * Sums advance plus glyph gap over every char, skipping control pairs. Example: "A@bB"
	 * measures only A and B, and "@@" measures one '@'.
	 */
	public static int stringWidth(int slot, String text) {
		byte[] bs = (byte[]) imageData[slot];

		int base = (dataOffset = 3 + ((bs[2] & 0xff) << 2 << 1)) + 6;

		byte glyphGap = bs[dataOffset + 2];

		int len = text.length();
		int width = 0;

		for (int idx = 0; idx < len; idx++) {
			char ch;
			// "@x" is a control code, "@@" stands for '@'
			if ((ch = text.charAt(idx)) == '@' && idx + 1 < len && (ch = text.charAt(++idx)) != '@') {
				continue;
			}

			// The advance is the second short of the char's 4-byte entry.
			int entry = base + (ch << 2) + 2;
			short adv = (short) (((bs[entry + 1] & 0xff) << 8) + (bs[entry] & 0xff));
			// A zero-advance char adds no gap either.
			width += adv + (adv != 0 ? glyphGap : (byte) 0);
		}

		return width;
	}

	/**
	 * Line height is byte +1 minus the baseline byte +4. Example: 14 and 2 give 12.
	 */
	public static int fontHeight(int slot) {
		byte[] bs = (byte[]) imageData[slot];
		dataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);
		return (bs[dataOffset + 1] & 0xff) - (bs[dataOffset + 4] & 0xff);
	}

	public static int getGlyphGap(int slot) {
		byte[] bs = (byte[]) imageData[slot];
		dataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);
		return bs[dataOffset + 2];
	}

	public static int lineSpacing(int slot) {
		byte[] bs = (byte[]) imageData[slot];
		dataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);
		return bs[dataOffset + 3];
	}

	public static int getBaseline(int slot) {
		byte[] bs = (byte[]) imageData[slot];
		dataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);
		return bs[dataOffset + 4] & 0xff;
	}

	public static void setBaseline(int slot, int value) {
		byte[] bs = (byte[]) imageData[slot];
		dataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);
		bs[dataOffset + 4] = (byte) value;
	}

	public static int getDescent(int slot) {
		byte[] bs = (byte[]) imageData[slot];
		dataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);
		return bs[dataOffset + 5] & 0xff;
	}

	public static void setDescent(int slot, int value) {
		byte[] bs = (byte[]) imageData[slot];
		dataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);
		bs[dataOffset + 5] = (byte) value;
	}

	/**
	 * Writes the advance short of one char entry in place.
	 */
	private static void setGlyphAdvance(int slot, int ch, int advance) {
		byte[] bs = (byte[]) imageData[slot];
		dataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);
		writeShort(bs, dataOffset + 6 + (ch << 2) + 2, (short) advance);
	}

	/**
	 * true snapshots every line that holds '~' (code 126); false puts those snapshots back in
	 * their slots, which undoes replaceLine edits on them. The false call needs an earlier true
	 * call and a lines array at least as long.
	 */
	public static void swapLines(boolean swap) {
		if (swap) {
			savedLines = new String[lines.length];

			for (int idx = 0; idx < lines.length; idx++) {
				if (lines[idx].indexOf(126) != -1) {
					savedLines[idx] = new String(lines[idx]);
				}
			}
		} else {
			// Only the saved slots are restored; lines without '~' keep their current text.
			for (int idx = 0; idx < savedLines.length; idx++) {
				if (savedLines[idx] != null) {
					if (lines[idx] != savedLines[idx]) {
						lines[idx] = null;
					}

					lines[idx] = savedLines[idx];
				}
			}
		}
	}

	/**
	 * Forgets the snapshots, so a later swapLines(false) would need a new true call first.
	 */
	public static void clearSavedLines() {
		if (savedLines != null) {
			for (int idx = 0; idx < savedLines.length; idx++) {
				savedLines[idx] = null;
			}
			savedLines = null;
		}
	}

	/**
	 * Puts the first len chars of value, or "0" when value is null, in place of key in the first
	 * line FlagTable.replaceToken accepts, then stops. len must not exceed value's length.
	 */
	public static void replaceLine(String key, String value, int len) {
		String text;
		if (value != null) {
			text = value.substring(0, len);
		} else {
			text = String.valueOf(0);
		}

		for (int idx = 0; idx < lines.length; idx++) {
			String result;
			if ((result = FlagTable.replaceToken(lines[idx], key, text)) != null) {
				if (savedLines != null && lines[idx] != savedLines[idx]) {
					lines[idx] = null;
				}

				lines[idx] = result;
				return;
			}
		}
	}

	/**
	 * Draws one glyph at x, y relative to the view and returns x moved on by advance plus glyph
	 * gap. Only the low byte of ch picks the table entry. When reset is true, the glyph count and
	 * cap are cleared first.
	 */
	public static int drawChar(Graphics graphics, char ch, int x, int y, int slot, boolean reset) {
		byte[] bs = (byte[]) imageData[slot];

		dataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);

		// Each char entry holds a rectangle index, then the advance.
		int glyph = dataOffset + 6 + ((ch & 0xff) << 2);
		short srcIdx = (short) (((bs[glyph + 1] & 0xff) << 8) + (bs[glyph] & 0xff));
		short adv = (short) (((bs[glyph + 2 + 1] & 0xff) << 8) + (bs[glyph + 2] & 0xff));

		if (reset) {
			charCount = 0;
			charLimit = 0;
		}

		if (adv > 0) {
			if (ch > ' ' && ch != '\u00d7' && ch != '\u00b6' && graphics != null) {
				// Past the cap the glyph is counted but not drawn, and wrapped is set; this is how
				// layoutText shows only the first visibleGlyphs glyphs.
				if (charLimit == 0 || charCount < charLimit) {
					// The rectangle entry holds halved x, y, w, h. The advance is used as the
					// drawn width, and its stored w is not read.
					int g = 3 + (srcIdx << 2 << 1);
					int sx = (short) (((bs[g + 1] & 0xff) << 8) + (bs[g] & 0xff)) << 1;
					int sy = (short) (((bs[g + 2 + 1] & 0xff) << 8) + (bs[g + 2] & 0xff)) << 1;
					int sh = (short) (((bs[g + 6 + 1] & 0xff) << 8) + (bs[g + 6] & 0xff)) << 1;

					GraphicsUtil.drawImageRegion(graphics, images[slot].frames[0], sx, sy, adv, sh, FlagTable.transforms[0], areaX + x, areaY + y);
				} else {
					wrapped = true;
				}
				charCount++;
			}
			// The pen moves even for a glyph that is held back or not drawn, so hidden text keeps
			// its place.
			x += adv + bs[dataOffset + 2];
		}

		return x;
	}

	private static int drawString(Graphics graphics, String text, int start, int count, int x, int y, int slot) {
		int end = start + count;
		wrapped = false;

		for (; start < end; start++) {
			char ch;
			if ((ch = text.charAt(start)) != '$' && ch != '~') {
				// The pair must lie inside the range, so a lone '@' at the end is drawn as itself.
				if (ch == '@' && start + 1 < end && (ch = text.charAt(++start)) != '@') {
					continue;
				}

				x = drawChar(graphics, ch, x, y, slot, false);
			}
		}

		return x;
	}

	// packed: line limit in the top byte, lines to draw in the next byte, wrap width in the low 16 bits
	public static int drawText(Graphics graphics, int lineIdx, int posX, int posY, int align, int packed, int skipLines, int slot) {
		int endX;

		// The top byte is taken with a signed shift, so 0x80 or more makes maxLines negative and
		// drawing runs to the last line. updateMenu packs 255 for this reason.
		int maxLines = packed >> 24;
		int repeat = packed >> 16 & 0xff;
		int maxWidth = packed & 0xffff;

		byte[] bs = (byte[]) imageData[slot];

		dataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);

		int charH = fontHeight(slot);

		int lastLine;
		// lastLine is an exclusive bound on source lines; it falls back to lines.length when
		// maxLines would run past the end.
		if (maxLines > 0 && lineIdx + maxLines <= lines.length) {
			lastLine = maxLines + lineIdx;
		} else {
			lastLine = lines.length;
		}

		byte spacing = bs[dataOffset + 3];
		int length = lines[lineIdx].length();
		int drawn = 0;

		// Wrapping: each source line is split into rows no wider than maxWidth, at the last space
		// or at a '¶'.
		if (maxWidth != 0) {
			l1: while (true) {
				int pos = 0;
				endX = posX;
				boolean drawing;

				// An empty line still uses one row of height once skipLines rows have passed.
				if (length == 0) {
					if (graphics != null && (lastLine == 0 || lastLine != 0 && drawn >= skipLines)) {
						posY += charH + spacing;

						// repeat counts the rows still allowed. At zero the method returns at
						// once: y below the row when align bits 16-23 are 0, otherwise the x where
						// drawing ended.
						if (lastLine != 0 && repeat != 0 && --repeat <= 0) {
							if ((align >> 16 & 0xff) == 0) {
								return posY;
							}
							return posX;
						}
					}
					drawing = false;
				} else {
					drawing = true;
				}

				while (true) {
					if (drawing) {
						if (pos < length) {
							int lineY = posY;
							int width = 0;
							int best = 0;
							endX = 0;
							int lineEnd = pos;
							int end;

							// Scans from pos for the end of the row, adding advance plus gap for
							// each char.
							for (end = pos; end < length; end++) {
								char ch;
								if ((ch = lines[lineIdx].charAt(end)) != '$' && ch != '~') {
									// "@@" adds the width of '@', and "@x" adds nothing.
									if (ch == '@' && end + 1 < length) {
										end++;

										if ((ch = lines[lineIdx].charAt(end)) == '@') {
											width += (short) (((bs[dataOffset + 6 + (ch << 2) + 2 + 1] & 0xff) << 8) + (bs[dataOffset + 6 + (ch << 2) + 2] & 0xff)) + bs[dataOffset + 2];
										}
									} else {
										// '¶' forces the row to end just before it.
										if (ch == '\u00b6') {
											lineEnd = end - 1;
											best = width;
											break;
										}

										// The latest space becomes the break candidate, and best
										// keeps the width up to it.
										if (ch == ' ') {
											best = width;
											lineEnd = end - 1;
										}

										width += (short) (((bs[dataOffset + 6 + (ch << 2) + 2 + 1] & 0xff) << 8) + (bs[dataOffset + 6 + (ch << 2) + 2] & 0xff)) + bs[dataOffset + 2];
									}

									// The scan stops at the char whose width reaches maxWidth.
									if (width >= maxWidth) {
										break;
									}
								}
							}

							// If the scan reached the end, the row takes the rest of the line. If
							// no break was found after pos, lineEnd moves to end + 1. Otherwise
							// the row stops before the last space.
							if (end >= length) {
								lineEnd = length - 1;
								best = width;
							} else if (lineEnd == pos) {
								lineEnd = end + 1;
								best = width;
							}

							if (graphics != null && (lastLine == 0 || lastLine != 0 && drawn >= skipLines)) {
								// Number of chars in this row, lineEnd inclusive.
								int count = lineEnd - pos + 1;

								int drawX = posX;
								// Low byte 3 right-aligns within maxWidth, 11 centers on posX, and
								// 15 also centers the row on posY. Example: best 60 with align 11
								// draws at posX - 30.
								switch (align & 0xff) {
								case 3:
									drawX = posX + maxWidth - best;
									break;
								case 11:
									drawX = posX - (best >> 1);
									break;
								case 15:
									drawX = posX - (best >> 1);
									lineY = posY - (charH + spacing >> 1);
									break;
								default:
									break;
								}

								endX = drawString(graphics, lines[lineIdx], pos, count, drawX, lineY, slot);
								posY += charH + spacing;

								if (lastLine != 0 && repeat != 0 && --repeat <= 0) {
									if ((align >> 16 & 0xff) == 0) {
										return posY;
									}
									return endX;
								}
							}

							// Adding 2 steps over the separator (the space or '¶') that follows
							// the row.
							pos = lineEnd + 2;
							drawing = false;
							continue;
						}

						// When a source line is used up, the next one is loaded, with null treated
						// as empty, until lastLine.
						if (++lineIdx < lastLine) {
							if (lines[lineIdx] == null) {
								length = 0;
								break;
							}

							length = lines[lineIdx].length();
							break;
						}

						break l1;
					}

					// drawn counts rows produced, including empty lines. It decides which rows
					// skipLines hides and is the result when graphics is null.
					drawn++;
					drawing = true;
				}
			}
		} else {
			// Without a wrap width the single source line is one row; align 11 and 15 center it on
			// the measured width.
			endX = posX;
			int textWidth = stringWidth(slot, lines[lineIdx]);

			switch (align & 0xff) {
			case 11:
				posX -= textWidth >> 1;
				break;
			case 15:
				posX -= textWidth >> 1;
				posY -= charH >> 1;
				break;
			default:
				break;
			}

			if (graphics != null) {
				endX = drawString(graphics, lines[lineIdx], 0, length, posX, posY, slot);
			}

			posY += charH + spacing;
		}

		// The result is y below the last row, or the end x when align bits 16-23 are set. With
		// null graphics it is the row count; for example 3 wrapped rows give 3, while the no-wrap
		// branch gives 0.
		if (graphics != null) {
			if ((align >> 16 & 0xff) == 0) {
				return posY;
			}
			return endX;
		}

		return drawn;
	}

	/**
	 * Draws a signed integer at x, y relative to the view and returns the end x, also relative to
	 * the view. With null graphics it only measures.
	 */
	public static int drawNumber(Graphics graphics, int value, int x, int y, int minDigits, int slot) {
		int count = 0;
		int negative = 0;

		// px and py are screen coordinates.
		int px = x + areaX;
		int py = y + areaY;

		if (value < 0) {
			negative = 1;
			value = -value;
		}

		// digits are collected in reverse order
		if (value == 0) {
			count++;
			charBuffer[0] = '0';
		} else {
			for (; value > 0; value /= 10) {
				// Digits go in from the least significant, so the buffer is read backward when
				// drawing.
				charBuffer[count++] = (char) (48 + value % 10);
			}

			// The sign goes in last, so it is drawn first.
			if (negative != 0) {
				charBuffer[count++] = '-';
			}
		}

		// Pads with '0' up to minDigits, with the sign counted toward that total and the padding
		// capped by the 10-char buffer. Example: 7 with minDigits 3 draws "007".
		if (minDigits > 0 && minDigits - count - negative > 0) {
			int min = Math.min(minDigits - count - negative, 10 - count);

			for (int idx = 0; idx < min; idx++) {
				charBuffer[count++] = '0';
			}
		}

		byte[] bs = (byte[]) imageData[slot];

		dataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);

		if (graphics != null) {
			// Reads the buffer from the end, which gives the normal digit order.
			while (--count >= 0) {
				char ch = charBuffer[count];

				int glyph = dataOffset + 6 + (ch << 2);
				short srcIdx = (short) (((bs[glyph + 1] & 0xff) << 8) + (bs[glyph] & 0xff));
				short adv;
				if ((adv = (short) (((bs[glyph + 2 + 1] & 0xff) << 8) + (bs[glyph + 2] & 0xff))) != 0) {
					int g = 3 + (srcIdx << 2 << 1);
					int sx = (short) (((bs[g + 1] & 0xff) << 8) + (bs[g] & 0xff)) << 1;
					int sy = (short) (((bs[g + 2 + 1] & 0xff) << 8) + (bs[g + 2] & 0xff)) << 1;
					// Unlike drawChar, this path reads the rectangle's own width.
					int sw = (short) (((bs[g + 4 + 1] & 0xff) << 8) + (bs[g + 4] & 0xff)) << 1;
					int sh = (short) (((bs[g + 6 + 1] & 0xff) << 8) + (bs[g + 6] & 0xff)) << 1;

					GraphicsUtil.drawImageRegion(graphics, images[slot].frames[0], sx, sy, sw, sh, FlagTable.transforms[0], px, py);
					px += adv + bs[dataOffset + 2];
				}
			}
		} else {
			// The measuring pass moves by the same advance and gap without drawing.
			while (--count >= 0) {
				char ch = charBuffer[count];

				int glyph = dataOffset + 6 + (ch << 2);
				short adv;
				if ((adv = (short) (((bs[glyph + 2 + 1] & 0xff) << 8) + (bs[glyph + 2] & 0xff))) != 0) {
					px += adv + bs[dataOffset + 2];
				}
			}
		}

		// Taking off areaX makes the result relative to the view, like x.
		return px - areaX;
	}

	/**
	 * Starts the paged dialogue for text textId in font slot 3. lineHeight is that font's line
	 * height and dialogueHeight is 6 plus four of those rows, matching layoutText's four-line pages.
	 */
	static void initState(int textId) {
		dialogueFont = 3;
		lineHeight = fontHeight(dialogueFont);
		panelWidth = 30;
		dialogueHeight = 6 + (lineHeight << 2);

		dialogueTextId = textId;
		// State 30 makes the advanceState call at the end load the text and count its pages
		// straight away.
		screenState = 30;
		renderFlags = 16;

		renderFlags |= 16;
		prevSpeaker = -1;
		speaker = -1;
		charCount = 0;
		// Starts the reveal with a cap of one glyph.
		visibleGlyphs = 1;
		wrapped = true;
		navMode = 0;
		navIndex = -1;
		dialoguePage = 0;

		if (screenState != 30 && screenState != 35) {
			dialoguePages = layoutText(null, 0, 0, 0, false);
		}

		advanceState();
	}

	/**
	 * Drops the dialogue lines, and lines too when it shares that array.
	 */
	public static void clearLineCache() {
		if (textLines != null) {
			for (int idx = 0; idx < textLines.length; idx++) {
				textLines[idx] = null;
			}

			// Clearing lines as well keeps drawText from reading the emptied array.
			if (textLines == lines) {
				lines = null;
			}

			textLines = null;
		}
	}

	/**
	 * Works only in state 34. When visibleGlyphs is 0, an accept moves to the next page and
	 * returns true. Otherwise the accept clears visibleGlyphs, which is also layoutText's glyph
	 * limit, so the whole page shows. Key -6 jumps to the last page and ends the dialogue.
	 */
	public static boolean handleKey(int key) {
		if (screenState != 34) {
			return false;
		}

		// -7 or a held accept bit counts as accept; -6 counts as back.
		boolean accept = key == -7 || (keyState & 1) != 0;
		boolean back = key == -6;

		if (accept) {
			if (visibleGlyphs == 0) {
				visibleGlyphs = 1;
				dialoguePage++;
				return true;
			}
			visibleGlyphs = 0;
		} else if (back) {
			// Back moves past the last page and ends the dialogue; lastKey is set to -7.
			dialoguePage = dialoguePages;
			screenState = 35;
			lastKey = -7;
		}

		return false;
	}

	/**
	 * Moves the dialogue state machine one step and returns true when the dialogue is over: 30
	 * loads and pages the text and moves to 31; 32 moves to 34; 34 moves to 35 after the last
	 * page; 35 frees the text and key state.
	 */
	public static boolean advanceState() {
		// Points lines at the dialogue text so that layoutText reads it.
		lines = textLines;

		switch (screenState) {
		case 30:
			countLines(dialogueTextId);
			textLines = lines;
			dialoguePage = 0;
			// A null graphics makes layoutText count pages instead of drawing.
			dialoguePages = layoutText(null, 0, 0, 0, false);
			renderFlags |= 3;
			screenState = 31;
			break;
		case 32:
			screenState = 34;
			break;
		case 34:
			if (dialoguePage >= dialoguePages) {
				screenState = 35;
			}
			break;
		case 35:
			clearLineCache();
			resetState();
			return true;
		default:
			break;
		}

		return false;
	}

	// Wraps the text into pages of four lines; draws the given page, or counts pages without graphics
	static int layoutText(Graphics graphics, int x, int y, int page, boolean measureOnly) {
		// lastLine is navIndex, so -1 means every line.
		int lastLine = navIndex;
		// Text is inset 4 pixels from x and 2 from y.
		int drawY = y + 3 - 1;
		int drawX = x + 4;
		charCount = 0;
		// The glyph cap comes from visibleGlyphs, so drawChar draws only that many glyphs of the
		// page.
		charLimit = visibleGlyphs;
		byte[] bs = (byte[]) imageData[dialogueFont];
		dataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);
		byte glyphGap = bs[dataOffset + 2];
		int lineIdx = 0;
		int endLine = lastLine == -1 ? -1 : lastLine + 0 - 1;
		int clipped = 0;
		int pageClosed = 0;
		int pageIdx = 0;
		int pageLine = 0;
		int pageBreak = 0;
		// 48 pixels of margin, plus panelWidth while bit 0x80 is set.
		int maxWidth = viewWidth - 48 - ((renderFlags & 0x80) != 0 ? panelWidth : 0);

		do {
			int length = lines[lineIdx].length();
			int pos = 0;
			int lineEnd = 0;

			while (pos < length) {
				pageClosed = 0;
				int width = 0;
				int end;

				for (end = pos; end < length; end++) {
					// '@' is followed by a speaker letter, which is not drawn or measured.
					if (lines[lineIdx].charAt(end) == '@') {
						end++;

						// a speaker change inside a page starts a new page
						if (pageLine > 0) {
							pageBreak = 1;
							break;
						}

						// The letter gives the speaker index: 'a' or 'A' is 0 and 'c' is 2.
						prevSpeaker = speaker;
						speaker = (lines[lineIdx].charAt(end) | 0x20) - 97;

						// A new speaker flips bit 0x80 and sets 0x40, and the row width is
						// recomputed. Example: view 240 with panelWidth 30 gives 192 with the bit
						// clear and 162 with it set.
						if (prevSpeaker != -1 && speaker != prevSpeaker) {
							renderFlags = (renderFlags | 0x40) ^ 0x80;
							maxWidth = viewWidth - 48 - ((renderFlags & 0x80) != 0 ? panelWidth : 0);
						}
					} else {
						// A space marks the latest break point; lineEnd is the char before it.
						if (lines[lineIdx].charAt(end) == ' ') {
							lineEnd = end - 1;
						}

						// Advance plus gap of the char, looked up by its low byte.
						int charW = (short) (((bs[dataOffset + 6 + ((lines[lineIdx].charAt(end) & 0xff) << 2) + 2 + 1] & 0xff) << 8) + (bs[dataOffset + 6 + ((lines[lineIdx].charAt(end) & 0xff) << 2) + 2] & 0xff)) + glyphGap;

						// The row ends before the char that would reach maxWidth.
						if (width + charW >= maxWidth) {
							break;
						}

						width += charW;
					}
				}

				if (end >= length) {
					lineEnd = length - 1;
				}

				// On a page break the row is neither drawn nor consumed. The next page scans it
				// again from the same pos with pageLine 0, so the speaker code is read there.
				if (pageBreak == 0) {
					// Only rows of the requested page are drawn.
					if (graphics != null && pageIdx == page) {
						drawString(graphics, lines[lineIdx], pos, lineEnd - pos + 1, drawX, drawY, dialogueFont);

						// If any row hit charLimit, visibleGlyphs stays set after drawing.
						if (wrapped) {
							clipped = 1;
						}

						drawY += lineHeight;
					}

					// Adding 2 steps over the space after the row.
					pos = lineEnd + 2;
				}

				// Four rows make a page, unless a speaker change closes it early.
				if (++pageLine < 4 && pageBreak == 0) {
					continue;
				}

				pageLine = 0;
				pageBreak = 0;
				pageClosed = 1;
				pageIdx++;

				// Drawing or measuring stops once past the requested page; counting runs to the
				// end.
				if ((graphics != null || measureOnly) && pageIdx > page) {
					break;
				}
			}

			if ((graphics != null || measureOnly) && pageIdx > page) {
				break;
			}

			lineIdx++;
		} while (endLine == -1 && lineIdx < lines.length || endLine != -1 && lineIdx <= endLine);

		// A page drawn with no glyph held back clears visibleGlyphs, so handleKey's next accept
		// turns the page.
		if (graphics != null && clipped == 0) {
			visibleGlyphs = 0;
		}

		// A part-filled last page still counts.
		if (pageClosed == 0) {
			pageIdx++;
		}

		charCount = 0;
		charLimit = 0;
		// The page count with null graphics, otherwise the y below the drawn rows.
		return graphics == null ? pageIdx : drawY;
	}

	/**
	 * Sets up one widget record and marks both image ids empty; it must run before loadScreen.
	 */
	static void initAnimations() {
		widgetCount = 1;
		widgetData = new int[63 * widgetCount];
		frameIds = new int[2];

		for (int idx = 0; idx < frameIds.length; idx++) {
			frameIds[idx] = -1;
		}
	}

	/**
	 * Drops the widget records; update and paintScreen then do nothing.
	 */
	static void releaseAnimations() {
		widgetData = null;
		frameIds = null;
	}

	/**
	 * Builds widget 0 for GameController.stage from its 34-entry levelTable row and two levelColors
	 * entries, then creates layers, animations, scroller or menu, text and palette. initAnimations
	 * and initCache must run first.
	 */
	static void loadScreen() {
		// Zeroes the record so words not filled from the table start at 0.
		for (int idx = 0; idx < widgetData.length; idx++) {
			widgetData[idx] = 0;
		}

		widgetBase = GameController.stage * 34;

		for (int slot = 0; slot < widgetCount; slot++) {
			// Widget slot reads row stage - slot.
			int src = (GameController.stage - slot) * 34;
			int pairIdx = GameController.stage - slot << 1;
			int base = slot * 63;

			// Copies table columns into fixed widget words, not in column order. Column 23 is
			// multiplied by 16 into word 8, the countdown that update lowers by one per call when
			// word 2 bit 2048 is set.
			widgetData[base] = GameData.screenRows[src];
			widgetData[base + 1] = GameData.screenRows[src + 1];
			widgetData[base + 3] = GameData.screenRows[src + 2];
			widgetData[base + 10] = GameData.screenRows[src + 3];
			widgetData[base + 14] = GameData.screenRows[src + 4];
			widgetData[base + 16] = GameData.screenRows[src + 5];
			widgetData[base + 60] = GameData.screenRows[src + 6];
			widgetData[base + 62] = GameData.screenRows[src + 7];
			widgetData[base + 42] = GameData.screenRows[src + 8];
			widgetData[base + 40] = GameData.screenRows[src + 9];
			widgetData[base + 55] = GameData.screenRows[src + 10];
			widgetData[base + 38] = GameData.screenRows[src + 11];
			widgetData[base + 37] = GameData.screenRows[src + 12];
			widgetData[base + 5] = GameData.screenRows[src + 13];
			widgetData[base + 6] = GameData.screenRows[src + 15];
			widgetData[base + 43] = GameData.screenRows[src + 16];
			widgetData[base + 50] = GameData.screenRows[src + 17];
			widgetData[base + 51] = GameData.screenRows[src + 18];
			widgetData[base + 7] = GameData.screenRows[src + 19];
			widgetData[base + 47] = GameData.screenRows[src + 20];
			widgetData[base + 48] = GameData.screenRows[src + 21];
			widgetData[base + 36] = GameData.screenRows[src + 22];
			widgetData[base + 8] = GameData.screenRows[src + 23] << 4;
			widgetData[base + 57] = GameData.screenRows[src + 24];
			widgetData[base + 58] = GameData.screenRows[src + 25];
			widgetData[base + 59] = GameData.screenRows[src + 26];
			widgetData[base + 49] = GameData.screenRows[src + 28];
			widgetData[base + 52] = GameData.screenRows[src + 27];
			widgetData[base + 27] = GameData.screenRows[src + 29];
			widgetData[base + 44] = GameData.screenRows[src + 30];
			widgetData[base + 45] = GameData.screenRows[src + 31];
			widgetData[base + 61] = GameData.screenRows[src + 14];
			// The style pair gives word 9, the background color paintScreen fills with, and word
			// 2, the feature bits.
			widgetData[base + 9] = GameData.screenStyles[pairIdx];
			widgetData[base + 2] = GameData.screenStyles[pairIdx + 1];

			widgetData[base + 4] = 1;

			// Word 53 is cleared before prepareFrame and later gets bits 1 (active) and 8
			// (repaint).
			widgetData[base + 53] = 0;
			prepareFrame(slot);

			// Word 57 names the tiled background image; it is loaded into frameIds[1].
			if (widgetData[base + 57] != -1) {
				frameIds[slot + 1] = loadCached(widgetData[base + 57], -1, 0, null);
			}

			widgetData[base + 53] |= 9;
		}

		int maxHeight = 0;
		// New panel items and a 10-record hit buffer for the screen; unloadScreen releases them.
		GameData.panelMode = -1;
		GameData.panelItems = new BaseItem[10];
		GameData.panelBuffer = new EntityTable(10);
		GameData.panelTimer = -1;

		for (int pass = 0; pass <= 0; pass++) {
			GameData.newLayer();
		}

		// Bit 262144 enables the corner animations. Word 3 bits 2-32 create animA and bit 1
		// creates animB, and the taller content height raises word 33, the space kept at the
		// bottom.
		if ((widgetData[2] & 262144) != 0) {
			if ((widgetData[3] & 62) != 0) {
				animA = (ActorSprite) GameData.newLayerWith(2);
				animA.paint(null, 4, 0, 0, 0, 0, null);
				maxHeight = animA.contentHeight;
			}

			if ((widgetData[3] & 1) != 0) {
				animB = (ActorSprite) GameData.newLayerWith(1);
				animB.paint(null, 4, 0, 0, 0, 0, null);

				if (maxHeight < animB.contentHeight) {
					maxHeight = animB.contentHeight;
				}
			}

			if (widgetData[33] < maxHeight) {
				widgetData[33] = maxHeight;
			}
		}

		// Bit 256 selects a list scroller and bit 512 a menu; refresh and update check the same
		// bits.
		if ((widgetData[2] & 256) != 0) {
			textScroller = (ListItem) GameData.newPanelLayer();
		}

		if ((widgetData[2] & 512) != 0) {
			cursorMenu = (ScrollableItem) GameData.newWidgetLayer();
		}

		GameData.queueSound(widgetData[27], 1);

		// Word 10 names the level text, which becomes backupLines. Bit 33554432 snapshots its '~'
		// lines so that replaceLine edits can be undone.
		if (widgetData[10] != -1) {
			countLines(widgetData[10]);
			backupLines = lines;

			if ((widgetData[2] & 33554432) != 0) {
				swapLines(true);
			}
		}

		int paletteIdx;
		// Word 40 names a palette. handleStateChange gives a row of 22 bytes in menuTables: a
		// count, then 3-byte entries.
		if ((paletteIdx = widgetData[40]) != -1) {
			int offset = GameData.handleStateChange(paletteIdx) * 22;
			byte count;
			paletteColors = new int[count = GameData.menuTables[offset]];

			int idx = 0;
			int pos = offset + 1;
			while (idx < paletteColors.length) {
				// Entry bytes (a, b, c) pack as b << 16 | a << 8 | c. Example: 5, 7, 9 gives
				// 0x070509.
				paletteColors[idx] = (GameData.menuTables[pos + 1] & 255) << 16 | (GameData.menuTables[pos] & 255) << 8 | GameData.menuTables[pos + 2] & 255;
				idx++;
				pos += 3;
			}

			// Word 16, the visible row count, defaults to the entry count and is capped by it.
			if (widgetData[16] == -1) {
				widgetData[16] = count;
			}

			if (widgetData[16] > count) {
				widgetData[16] = count;
			}
		} else if ((widgetData[2] & 204800) != 0) {
			GameData.handleStateChange(-1);
		}

		// Builds the scroller or menu layout from the data just loaded.
		refresh(true);
		// Clears only bit 0x100000, which paintScreen sets once a frame has been drawn.
		GameController.flags &= -1048577;
		resetState();
	}

	/**
	 * Reverses loadScreen. The level text becomes lines first, so lines is dropped along with it.
	 */
	static void unloadScreen() {
		lines = backupLines;

		// Resets and drops the panel items that loadScreen created.
		if (GameData.panelItems != null) {
			for (int idx = 0; idx < GameData.panelItems.length; idx++) {
				if (GameData.panelItems[idx] != null) {
					GameData.panelItems[idx].reset();
					GameData.panelItems[idx] = null;
				}
			}
			GameData.panelItems = null;
		}

		releaseBuffer(GameData.panelBuffer);
		GameData.panelBuffer = null;
		GameData.panelMode = -1;

		textScroller = null;
		cursorMenu = null;

		animA = null;
		animB = null;

		paletteColors = null;

		// Gives back both widget images; mode 0 releases them as images.
		if (frameIds != null) {
			for (int idx = 0; idx < frameIds.length; idx++) {
				releaseCached(frameIds[idx], 0);
				frameIds[idx] = -1;
			}
		}

		if (backupLines != null) {
			for (int idx = 0; idx < backupLines.length; idx++) {
				backupLines[idx] = null;
			}

			if (backupLines == lines) {
				lines = null;
			}

			backupLines = null;
		}

		// Below stage 26, resources the next stage does not need are released.
		if (GameController.stage < 26) {
			GameData.releaseUnused(GameController.nextStage);
		}

		GameController.flags |= 16;
	}

	/**
	 * Rebuilds the list layout when forced or when the widget is active. A forced scroller rebuild
	 * refills its items from the palette, while otherwise the scroller is only measured again.
	 */
	public static void refresh(boolean force) {
		if (force || (widgetData[53] & 1) != 0) {
			if ((widgetData[2] & 256) != 0) {
				prepareFrame(0);
				drawLayer(force ? 0 : 4, null);
			} else if ((widgetData[2] & 512) != 0) {
				updateMenu(0, null);
			}
		}
	}

	/**
	 * Reserves top and bottom space and loads the main image of a widget.
	 */
	private static void prepareFrame(int slot) {
		int base = slot * 63;

		// Bit 128 reserves 28 pixels at the bottom (word 33), plus 24 at the top (word 32) when
		// word 6 names a title.
		if ((widgetData[base + 2] & 128) != 0) {
			// -1 means "none".
			if (widgetData[base + 6] != -1) {
				widgetData[base + 32] = 24;
			}
			widgetData[base + 33] = 28;
		}

		// Word 7 names the main image. Word 2 bit 8 loads it as a PNG file named from the id under
		// "GMG/"; otherwise it is a packed image. The image is loaded only once per slot.
		if (widgetData[base + 7] != -1) {
			int mode = (widgetData[base + 2] & 8) != 0 ? 6 : 0;

			if (frameIds[slot] == -1) {
				frameIds[slot] = loadCached(widgetData[base + 7], -1, mode, "GMG/");
			}

			// Word 36 bit 1 without bit 4 makes the top space equal word 48.
			if ((widgetData[base + 36] & 1) != 0 && (widgetData[base + 36] & 4) == 0) {
				widgetData[base + 32] = widgetData[base + 48];
			}
		}
	}

	/**
	 * Runs the widget's logic for one frame. It returns true when it has released resources and
	 * chosen GameController.nextStage, and false otherwise.
	 */
	public static boolean update() {
		if (widgetData == null || (widgetData[53] & 1) == 0) {
			return false;
		}

		// Puts the level text back in lines, since a dialogue may have replaced it.
		lines = backupLines;

		// Exits wait until a frame has been painted (flag 0x100000) and bit 2 or 4 asks for one.
		if ((GameController.flags & 1048576) != 0 && (widgetData[53] & 6) != 0) {
			// With bit 64 only the layers update. Bit 64 is cleared once either animation reports
			// active, so the exit runs on a later call.
			if ((widgetData[53] & 64) != 0) {
				widgetData[13] = GameData.updateLayers();

				if ((animA != null && animA.active) || (animB != null && animB.active)) {
					widgetData[53] &= -65;
				}

				return false;
			}

			// Clearing bit 1 makes later update and paintScreen calls do nothing.
			GameController.flags |= 6;
			widgetData[53] &= -2;

			// Bit 2 takes the target from word 0, which a scroller choice can overwrite, and bit 4
			// takes it from word 1.
			if ((widgetData[53] & 2) != 0) {
				GameController.nextStage = widgetData[0];
			} else {
				GameController.nextStage = widgetData[1];
			}

			GameData.releaseResources();

			// Stage 33 as the target also sets flag 4096.
			if (GameController.nextStage == 33) {
				GameController.flags |= 4096;
			}

			return true;
		}

		widgetData[13] = GameData.updateLayers();

		boolean exitState = false;

		// Stage 31 runs on GameData.viewX: 0 loads one group of samples per call, with
		// GameData.viewWidth as the step; 1 shows a message; 2 loads the remaining variants and
		// moves to 3; 3 handles input.
		switch (GameController.stage) {
		case 31:
			switch (GameData.viewX) {
			case 0:
				switch (GameData.viewWidth) {
				case 0: {
					int frameA;
					int frameB;

					// The target kind picks a pair of sample ids; the same choice is repeated in
					// case 2.
					if (GameData.isHighRange(GameData.targetKind)) {
						frameA = 48;
						frameB = 93;
					} else if (GameData.isLowRange(GameData.targetKind)) {
						frameA = 49;
						frameB = 101;
					} else if (GameData.isSpecialKind(GameData.targetKind)) {
						frameA = 50;
						frameB = 77;
					} else {
						frameA = 51;
						frameB = 85;
					}

					// Mask bit 4 loads the chosen variant at frameB plus its index, with id 427
					// plus the index; otherwise the base frame is loaded with the chosen index or
					// -1.
					if ((GameData.emptyMask & 4) != 0) {
						int slotIdx = GameData.defensePoints[(GameData.targetPhase << 1) + 1];
						GameData.loadSample(frameB + slotIdx, frameA, slotIdx + 427);
					} else {
						int slotIdx = GameData.defensePoints[(GameData.targetPhase << 1) + ((GameData.targetBurst & 4) != 0 ? 1 : 0)];
						GameData.loadSample(frameA, frameA, slotIdx == -1 ? -1 : 427 + slotIdx);
					}
					break;
				}
				case 1: {
					int slot = GameData.getObjectCell(GameData.targetKind, 22);
					int hIdx;
					int fIdx;

					if ((GameData.emptyMask & 32) != 0) {
						fIdx = 437 + (hIdx = GameData.attackPoints[(GameData.targetPhase << 1) + 1]);
						GameData.loadSample(hIdx + 115, slot, fIdx);
					} else {
						fIdx = (hIdx = GameData.attackPoints[(GameData.targetPhase << 1) + ((GameData.targetBurst & 32) != 0 ? 1 : 0)]) == -1 ? -1 : hIdx + 437;
						GameData.loadSample(slot, slot, fIdx);
					}

					if (GameData.keyTiles[(GameData.targetPhase << 1) + 1] != -1) {
						GameData.loadSample(hIdx + 121, 55, fIdx);
					}
					break;
				}
				case 2: {
					GameData.loadSample(76, 47, -1);

					int mIdx;
					if ((mIdx = GameData.laneOffsets[(GameData.targetPhase << 1) + 1]) == -1) {
						mIdx = GameData.laneOffsets[GameData.targetPhase << 1];
					}

					if (mIdx != -1) {
						GameData.loadSample(56, 56, -1);
					}

					GameData.loadSample(52, 52, -1);

					int jIdx;
					if ((jIdx = GameData.colTable[(GameData.targetPhase << 1) + 1]) != -1) {
						GameData.loadSample(jIdx + 109, 52, jIdx + 423);
					}

					int alt;
					if (GameData.isMidRange(GameData.targetKind)) {
						alt = 54;
					} else {
						alt = 53;
					}

					GameData.loadSample(53, alt, -1);

					int kIdx;
					if ((kIdx = GameData.depthTable[(GameData.targetPhase << 1) + 1]) != -1) {
						GameData.loadSample(kIdx + 113, alt, kIdx + 435);
					}
					break;
				}
				case 3: {
					int slot;
					if ((GameData.emptyMask & 32) != 0) {
						slot = 115 + GameData.winCondition;
					} else {
						slot = GameData.getObjectCell(GameData.targetKind, 22);
					}

					// Step 3 points the map animator at a cache slot, starts dialogue 123 and
					// moves viewX to 2.
					GameData.mapAnimator.data = (byte[]) cache[GameData.frameIndices[slot]];
					GameData.mapAnimator.selectAnimation(0);

					GameData.startDialogue(123);
					GameData.infoState = GameData.targetPhase;
					renderFlags &= -65;
					portraitX = 0;

					GameData.allocateVoice(GameData.targetPhase, GameData.targetKind, GameData.targetBurst);

					int index = GameData.findActorByPhase(GameData.targetPhase);
					GameData.entities[index].refreshSprite(true);

					// A cap of 0 and state 34 show the dialogue's first page whole and wait for
					// keys.
					visibleGlyphs = 0;
					screenState = 34;

					GameData.hideMessage(6 + GameData.frameValue(GameData.targetSlot, 0));
					GameData.partialMask = -1;
					GameData.viewX = 2;
					break;
				}
				default:
					break;
				}
				// Each call advances one step; step 3 has already moved viewX on.
				GameData.viewWidth++;
				break;
			case 1:
				// Message 5 when every required part is filled, otherwise message 3.
				if (GameData.filledMask == GameData.emptyMask) {
					GameData.showMessage(5);
				} else {
					GameData.showMessage(3);
				}

				GameData.levelPhase = 12;
				break;
			case 2: {
				int frameA;
				int frameB;

				if (GameData.isHighRange(GameData.targetKind)) {
					frameA = 48;
					frameB = 93;
				} else if (GameData.isLowRange(GameData.targetKind)) {
					frameA = 49;
					frameB = 101;
				} else if (GameData.isSpecialKind(GameData.targetKind)) {
					frameA = 50;
					frameB = 77;
				} else {
					frameA = 51;
					frameB = 85;
				}

				// For each mask bit, every variant except the chosen one is loaded, so all choices
				// are ready for state 3.
				if ((GameData.emptyMask & 4) != 0) {
					int sel = GameData.defensePoints[(GameData.targetPhase << 1) + 1];

					for (int idx = 0; idx < 8; idx++) {
						if (idx != sel) {
							GameData.loadSample(frameB + idx, frameA, idx + 427);
						}
					}
				}

				if ((GameData.emptyMask & 32) != 0) {
					int sel = GameData.attackPoints[(GameData.targetPhase << 1) + 1];

					for (int idx = 0; idx < 6; idx++) {
						if (idx != sel) {
							GameData.loadSample(idx + 115, GameData.getObjectCell(GameData.targetKind, 22), idx + 437);

							if (GameData.attackPoints[(GameData.targetPhase << 1) + ((GameData.targetBurst & 32) != 0 ? 1 : 0)] != -1) {
								GameData.loadSample(idx + 121, 55, idx + 437);
							}
						}
					}
				}

				if ((GameData.emptyMask & 8) != 0) {
					int sel = GameData.colTable[(GameData.targetPhase << 1) + 1];

					for (int idx = 0; idx < 4; idx++) {
						if (idx != sel) {
							GameData.loadSample(idx + 109, 52, idx + 423);
						}
					}
				}

				if ((GameData.emptyMask & 16) != 0) {
					int alt;
					if (GameData.isMidRange(GameData.targetKind)) {
						alt = 54;
					} else {
						alt = 53;
					}

					int sel = GameData.depthTable[(GameData.targetPhase << 1) + 1];

					for (int idx = 0; idx < 2; idx++) {
						if (idx != sel) {
							GameData.loadSample(idx + 113, alt, idx + 435);
						}
					}
				}

				GameData.viewX = 3;
				GameData.filledMask = 0;
				resetState();
				FlagTable.unloadChunk(2);
				break;
			}
			case 3:
				if ((GameController.flags & 1048576) != 0) {
					int target;
					// With viewY 0, keys go to the dialogue while flags2 bit 4 is set; otherwise
					// GameData handles option input.
					if (GameData.viewY == 0) {
						if ((GameData.flags2 & 4) != 0) {
							// -6 is passed as 0, so back cannot end the dialogue here and only the
							// accept bit turns pages.
							if (keyDown && handleKey(lastKey == -6 ? 0 : lastKey)) {
								// Part 1 is never shown on its own; the index goes from 0 straight
								// to 2.
								if (++GameData.partialMask == 1) {
									GameData.partialMask++;
								}

								int flagBit = 0;
								int idx = GameData.partialMask;

								// skip to the next unlocked part
								while (idx < 8) {
									if ((GameData.emptyMask & 1 << idx) == 0) {
										GameData.partialMask++;
										idx++;
										continue;
									}

									// Parts 3, 4, 6 and 7 use the page after their usual one when
									// their counter is 0.
									if ((idx == 3 && GameData.loseCondition == 0) || (idx == 4 && GameData.turnNumber == 0) || (idx == 6 && GameData.enemyTurn == 0) || (idx == 7 && GameData.allyTurn == 0)) {
										flagBit = 1;
									}

									break;
								}

								// Example: partialMask 3 with loseCondition 0 gives page (3 * 2 + 1)
								// + 1 = 8.
								dialoguePage = (GameData.partialMask < 2 ? 1 : (GameData.partialMask << 1) + 1) + flagBit;
							}

							// Once tryStart succeeds, flags2 bits 4 and 0x10000 are cleared
							// (-65541 is ~0x10004) and input moves to the options.
							if (GameData.tryStart(false)) {
								GameData.flags2 &= -65541;
								FlagTable.unloadChunk(2);
								GameData.handleOptionInput(true, false, false);
							}
						}
					} else {
						// panelTimer holds the focused owner id, compared with the up and down
						// markers.
						if ((target = GameData.panelTimer) != -1) {
							GameData.handleOptionInput(lastKey == -7 || lastKey == 8, target == GameData.upMarker.ownerId, target == GameData.downMarker.ownerId);
						}
					}
				}
				break;
			default:
				break;
			}

			// Bit 524288 together with 262144 lets paintScreen draw the corner animations.
			if (GameData.viewX == 3) {
				widgetData[2] |= 524288;
			}

			GameData.updateEffects();
			break;
		case 32:
			if ((GameController.flags & 1048576) != 0) {
				if (GameData.hitChance == 2) {
					GameData.levelPhase = 12;

					if (GameData.hitMask == 31) {
						GameData.showMessage(5);
					} else {
						GameData.hitMask = 0;
						GameData.showMessage(3);
					}
				} else if (GameData.hitMask == 31 || GameData.hitMask == 32) {
					widgetData[3] &= -2;
					updateFlags();
					GameData.hitChance = 2;
				} else {
					GameData.missAnimator.advanceFrame();
					GameData.missAnimator.computeTransforms(true);
				}
			}
			break;
		default:
			break;
		}

		// a chosen scroller entry leads to its target state
		if ((widgetData[2] & 256) != 0 && textScroller.focusIndex != -1) {
			// The chosen item's flag value becomes the exit target, taken through bit 2 on a later
			// call.
			widgetData[0] = textScroller.itemFlags[textScroller.focusIndex];
			widgetData[53] |= 2;
			return false;
		}

		// Clearing keyDown makes each press count once.
		if (widgetData != null && keyDown) {
			keyDown = false;

			// Bit 16 sends keys to the dialogue instead of the list.
			if ((widgetData[53] & 16) != 0) {
				handleKey(0);
			} else if ((widgetData[2] & 32768) == 0 || !GameData.handleKeyEvent(lastKey, false, false)) {
				boolean consumed = false;

				if ((widgetData[2] & 256) != 0) {
					consumed = drawLayer(3, null);
				} else if ((widgetData[2] & 512) != 0) {
					consumed = updateMenu(3, null);
				}

				// Any handled key marks the widget for repaint.
				if (consumed) {
					markDirty(0);
				} else {
					// Back exits through bit 4 when word 3 has bit 2 or 4, or through bit 2 when
					// it has bit 8 or 16.
					if (lastKey == -6) {
						if ((widgetData[3] & 6) != 0) {
							widgetData[53] |= 4;
						} else if ((widgetData[3] & 24) != 0) {
							widgetData[53] |= 2;
						}
					} else if (lastKey != -7 && lastKey != 8) {
						// keyState 2 and 4 move the scroller selection in word 21, clamped to
						// 0..totalItems - 1.
						if (keyState == 2) {
							if ((widgetData[2] & 256) != 0) {
								widgetData[21]--;
								if (widgetData[21] <= 0) {
									widgetData[21] = 0;
								}
							}
						} else if (keyState == 4) {
							if ((widgetData[2] & 256) != 0) {
								widgetData[21]++;
								if (widgetData[21] >= textScroller.totalItems) {
									widgetData[21] = textScroller.totalItems - 1;
								}
							}
						}
					} else if ((widgetData[3] & 1) != 0) {
						widgetData[53] |= 2;
					}

					markDirty(0);
				}
			} else {
				// A key consumed by GameData ends the stage when nextStage is 33.
				exitState = GameController.nextStage == 33;
			}
		}

		// 4102 is 4096 | 6, the same flags the bit-2/4 exit sets for stage 33.
		if (exitState) {
			GameData.releaseResources();
			GameController.flags |= 4102;
			return true;
		}

		// New animations are set, and measured with mode 4, only when the choice changed.
		if ((widgetData[2] & 262144) != 0) {
			updateFlags();

			if (pendingSlotB != -1 && pendingSlotB != animB.index) {
				animB.setAnimation(pendingSlotB);
				animB.paint(null, 4, 0, 0, 0, 0, null);
			}

			if (pendingSlotA != -1 && pendingSlotA != animA.index) {
				animA.setAnimation(pendingSlotA);
				animA.paint(null, 4, 0, 0, 0, 0, null);
			}
		}

		// The countdown stops at 0; with bit 4096 it then asks for the bit-2 exit on every call.
		if ((widgetData[2] & 2048) != 0) {
			widgetData[8]--;

			if (widgetData[8] <= 0) {
				widgetData[8] = 0;

				if ((widgetData[2] & 4096) != 0) {
					widgetData[53] |= 2;
				}
			}
		}
		return false;
	}

	/**
	 * Repaints the widget only while word 53 bit 8 is set; every call marks a frame as painted.
	 */
	public static void paintScreen(Graphics graphics) {
		if (widgetData == null || (widgetData[53] & 1) == 0) {
			return;
		}

		// Flag 64 forces a full repaint.
		if ((GameController.flags & 64) != 0) {
			markDirty(1);
		}

		// Restores the level text, as update does.
		lines = backupLines;

		if ((widgetData[53] & 8) != 0) {
			if ((widgetData[2] & 16) == 0 || (widgetData[53] & 8) != 0) {
				// Fills the view with the word 9 color, packed 0xRRGGBB.
				GraphicsUtil.setColor(graphics, widgetData[9] >> 16 & 255, widgetData[9] >> 8 & 255, widgetData[9] & 255);
				GraphicsUtil.fillRoundBorder(graphics, areaX, areaY, viewWidth, viewHeight);
			}

			// Empties the hit buffer, so this paint's appendQuad calls refill it.
			resetBuffer(GameData.panelBuffer);

			// tiled background
			if (widgetData[57] != -1) {
				int fillW = screenWidth;
				int fillH = screenHeight;

				// Tiles cover the screen from the view origin in word 58 by word 59 steps, always
				// from x 0 and y 0 of the sheet. Example: 240 wide with 16-pixel tiles gives 15
				// columns.
				ImageFrames sheet = (ImageFrames) cache[frameIds[1]];
				int tileW = widgetData[58];
				int tileH = widgetData[59];

				int startX = 0 + areaX;
				int startY = 0 + areaY;
				int srcX = 0;

				graphics.clipRect(startX, startY, fillW, fillH);

				for (int py = startY; py < startY + fillH; py += tileH) {
					for (int px = startX; px < startX + fillW; px += tileW) {
						GraphicsUtil.drawImageRegion(graphics, sheet.frames[0], srcX, 0, tileW, tileH, FlagTable.transforms[0], px, py);
					}
				}

				// The clip is reset to the full screen.
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}

			if ((widgetData[2] & 65536) != 0) {
				GameData.paintOverlay(graphics, true);
			}

			// Word 7's image is drawn by the first panel item, plus a second copy chosen by word 2
			// bit 2 or 4.
			if (widgetData[7] != -1) {
				GameData.panelItems[0].paintRevealImage(graphics, 0, (ImageFrames) cache[frameIds[0]], widgetData[47], widgetData[48], widgetData[36]);

				int flagA = 0;
				int flagB = 0;

				if ((widgetData[2] & 2) != 0) {
					flagA = 262144;
					flagB = 3;
				} else if ((widgetData[2] & 4) != 0) {
					flagA = 524288;
					flagB = 12;
				}

				if (flagA != 0) {
					GameData.panelItems[0].paintRevealImage(graphics, flagA, (ImageFrames) cache[frameIds[0]], widgetData[47], widgetData[48], flagB);
				}
			}

			switch (GameController.stage) {
			case 4:
				GameData.panelItems[0].paintRevealImage(graphics, 0, (ImageFrames) cache[frameIds[1]], 184, 120, 11);
				break;
			default:
				break;
			}

			// Word 6 is a title line placed at words 50 and 51; word 43 centers it (11),
			// right-aligns it (3) or centers it both ways (15).
			if (widgetData[6] != -1) {
				int textW = stringWidth(1, lines[widgetData[6]]);

				int x = areaX + widgetData[50];
				int y = areaY + widgetData[51];

				if (widgetData[43] == 11) {
					x += viewWidth - textW >> 1;
				} else if (widgetData[43] == 3) {
					x += viewWidth - textW;
				} else if (widgetData[43] == 15) {
					x += viewWidth - textW >> 1;
					y += viewHeight - fontHeight(1) >> 1;
				}

				drawText(graphics, widgetData[6], x, y, 0, 0, 0, 1);
			}

			// Word 5 is a line drawn near the bottom of the view, moved by word 61 and raised by
			// one font height.
			if (widgetData[5] >= 0) {
				int textW = stringWidth(1, lines[widgetData[5]]);

				int x = areaX + (viewWidth - textW) >> 1;
				int y = areaY + viewHeight;

				drawText(graphics, widgetData[5], x, (y += widgetData[61]) - fontHeight(1), 0, 0, 0, 1);
			}

			if ((widgetData[2] & 256) != 0) {
				drawLayer(2, graphics);
			} else if ((widgetData[2] & 512) != 0) {
				updateMenu(2, graphics);
			}

			if ((widgetData[2] & 131072) != 0) {
				GameData.paintOverlay(graphics, false);
			}

			// The corner animations are drawn only when both bits 262144 and 524288 are set.
			if ((widgetData[2] & 786432) == 786432) {
				int sw = GameController.screenWidth;
				int sh = GameController.screenHeight;

				EntityTable buf = GameData.panelBuffer;

				if (pendingSlotB != -1) {
					int offY = sh - animB.contentHeight;
					animB.paint(graphics, 0, 0, offY, 0, 0, buf);
				}

				if (pendingSlotA != -1) {
					int offX = sw - animA.contentWidth;
					int offY = sh - animA.contentHeight;
					animA.paint(graphics, 0, offX, offY, 0, 0, buf);
				}
			}

			// Unless bit 32 asks for repaint every frame, the repaint bit is cleared and word 2
			// bit 16 is set.
			if ((widgetData[2] & 32) == 0) {
				widgetData[53] &= -9;
				widgetData[2] |= 16;
			}
		}

		// update waits for this flag before running exits.
		GameController.flags |= 1048576;

		// Bit 1024 asks for the bit-2 exit right after the first paint.
		if ((widgetData[2] & 1024) != 0) {
			widgetData[53] |= 2;
			GameController.flags |= 1048576;
		}
	}

	/**
	 * Mode 0 lays out the menu, 2 draws it and 3 scrolls it. result is never set, so update counts
	 * menu keys as not consumed and repaints.
	 */
	private static boolean updateMenu(int mode, Graphics graphics) {
		boolean result = false;

		if (mode == 0) {
			// Word 37 is a margin taken from both sides.
			int width = viewWidth - (widgetData[37] << 1);
			int height = viewHeight;

			// 262272 is 262144 | 128; either bit means words 32 and 33 reserve top and bottom
			// space.
			if ((widgetData[2] & 262272) != 0) {
				height -= widgetData[32] + widgetData[33];
			}

			ScrollableItem menu = cursorMenu;
			int itemX = widgetData[14];
			int extra = widgetData[16];
			int tile = widgetData[22];
			int limit = height;

			// The arrow sprites are created once, and their height is measured with mode 4.
			if (menu.prevButton == null) {
				menu.prevButton = new ActorSprite(menu.nextOwnerId++);
				menu.nextButton = new ActorSprite(menu.nextOwnerId++);
			}
			menu.prevButton.setAnimation(6);

			int itemHeight = menu.prevButton.paint(null, 4, 0, 0, 0, 0, null);

			menu.nextButton.setAnimation(6);
			menu.nextButton.paint(null, 4, 0, 0, 0, 0, null);

			if (limit != -1) {
				// Leaves room for the two arrows, one above and one below.
				limit -= itemHeight << 1;
			}

			MenuItem list = menu.textItem;

			list.align = 11;
			// Word 22, the row gap, goes into align bits 8-15; the center code 11 sits in the low
			// byte.
			list.align |= (tile & 255) << 8;
			list.textWidth = (short) width;
			list.fontSlot = 0;
			list.lineIndex = itemX;
			list.cursor = 0;
			// A top byte of 255 reads as -1 in drawText, so every row is counted.
			list.packedWidth = 255 << 24 | list.textWidth;

			list.maxCursor = drawText(null, list.lineIndex, 0, 0, list.align, list.packedWidth, 0, list.fontSlot);
			// Word 16 set to 0 means all rows are visible.
			list.visibleRows = extra == 0 ? list.maxCursor : extra;

			// Rows are font height plus gap apart. Example: font 12 and gap 2 give 14, so a
			// 100-pixel limit fits 7 rows.
			int step = fontHeight(list.fontSlot) + tile;

			list.textHeight = list.visibleRows * step;

			if (limit != -1 && list.textHeight > limit) {
				list.visibleRows = limit / step;
				list.textHeight = list.visibleRows * step;
			}

			// maxCursor becomes the number of rows that can be scrolled past.
			list.maxCursor -= list.visibleRows;
			// The visible rows go into the repeat byte, so drawText stops after them.
			list.packedWidth = (list.visibleRows & 255) << 16 | list.textWidth;

			// The measured menu height, kept in word 54 for centering in mode 2.
			widgetData[54] = cursorMenu.paintItem(null, 0, 0, 0, widgetData[44], widgetData[45], null);
		} else if (mode == 2) {
			int x = areaX + (viewWidth >> 1);
			int y = areaY;
			int h = viewHeight;

			if ((widgetData[2] & 262272) != 0) {
				h -= widgetData[32] + widgetData[33];
				y += widgetData[32];
			}

			// Centers the menu in the space left between the reserves.
			int top = y + (h - widgetData[54] >> 1);
			cursorMenu.paintItem(graphics, 8196, x, top, widgetData[44], widgetData[45], GameData.panelBuffer);
		} else if (mode == 3) {
			if (keyState == 2) {
				cursorMenu.scroll(-1);
			} else if (keyState == 4) {
				cursorMenu.scroll(1);
			}
		}

		return result;
	}

	/**
	 * 0 builds the items from the palette and measures, 4 only measures, 2 draws, and 3 passes
	 * keys to GameData.
	 */
	private static boolean drawLayer(int layer, Graphics graphics) {
		boolean result = false;

		if (layer == 0 || layer == 4) {
			int y;
			if (layer == 0) {
				textScroller.initLayout(widgetData[60], paletteColors.length, widgetData[62]);

				for (int idx = 0; idx < paletteColors.length; idx++) {
					ListItem scroller = textScroller;
					// A palette entry splits into icon (low byte), item id (byte 1) and flags
					// (byte 2); update uses the flags as the exit target.
					byte lo = (byte) (paletteColors[idx] >> 8);
					byte mid = (byte) (paletteColors[idx] >> 16);
					byte hi = (byte) paletteColors[idx];

					scroller.selectedIcons[scroller.totalItems] = hi;
					scroller.itemIds[scroller.totalItems] = (short) lo;
					scroller.itemFlags[scroller.totalItems] = (short) mid;
					scroller.totalItems++;
				}

				// Stages 5 and 2 override the reserves.
				if (GameController.stage == 5) {
					widgetData[32] = 100;
					widgetData[33] = 0;
				} else if (GameController.stage == 2) {
					widgetData[32] = 0;
					widgetData[33] = 0;
				}

				GameData.markFlag(0);
			}

			// The space reserved at top and bottom shrinks the height given to the list.
			int spaceH = widgetData[32] + widgetData[33];

			// a result of -1 in the high half means the visible row count must shrink to the low half
			if ((y = textScroller.paintList(null, 4, 0, 0, viewHeight - spaceH, widgetData[16], widgetData[21], widgetData[45], widgetData[38], widgetData[55], null)) >> 16 == -1) {
				widgetData[16] = y & 65535;

				y = textScroller.paintList(null, 4, 0, 0, viewHeight - spaceH, widgetData[16], widgetData[21], widgetData[45], widgetData[38], widgetData[55], null);
			}

			// Word 54 keeps the list height for placing the list in layer 2.
			widgetData[54] = y;
		} else if (layer == 2) {
			int x = areaX + (viewWidth - textScroller.contentWidth >> 1);
			int y = areaY;
			int h = viewHeight;

			// Word 42 places the list vertically: 5 centers it, 1 puts it at the top and 4 at the
			// bottom, each within the space between the reserves.
			if ((widgetData[42] & 5) == 5) {
				if ((widgetData[2] & 262272) != 0) {
					h -= widgetData[32] + widgetData[33];
					y += widgetData[32];
				}
				y += h - widgetData[54] >> 1;
			} else if ((widgetData[42] & 1) == 1) {
				if ((widgetData[2] & 262272) != 0) {
					y += widgetData[32];
				}
			} else if ((widgetData[42] & 4) == 4) {
				y += h - widgetData[54];
				if ((widgetData[2] & 262272) != 0) {
					y -= widgetData[33];
				}
			}

			textScroller.paintList(graphics, 0, x, y, h, widgetData[16], widgetData[21], widgetData[45], widgetData[38], widgetData[55], GameData.panelBuffer);
		} else if (layer == 3) {
			if ((widgetData[2] & 32768) == 0) {
				result = GameData.handleKeyEvent(0, lastKey == -7 || lastKey == 8, lastKey == -6);
			}
		}
		return result;
	}

	/**
	 * Sets the repaint bit on every widget for mode 1, otherwise on widget 0 only.
	 */
	static void markDirty(int mode) {
		int count = mode == 1 ? widgetCount : 1;

		int idx = 0;
		int base = 0;
		while (idx < count) {
			widgetData[base + 53] |= 8;
			idx++;
			base += 63;
		}
	}

	/**
	 * The first matching bit in word 3 wins for animA; -1 means none, and paintScreen then skips that
	 * animation.
	 */
	static void updateFlags() {
		pendingSlotA = -1;
		pendingSlotB = -1;

		// Bit 1 gives animB its animation 1.
		if ((widgetData[3] & 1) != 0) {
			pendingSlotB = 1;
		}

		// Bits 4 and 8 pick animation 0, then bit 2 picks 2, bit 16 picks 4 and bit 32 picks 3.
		if ((widgetData[3] & 0xc) != 0) {
			pendingSlotA = 0;
		} else if ((widgetData[3] & 2) != 0) {
			pendingSlotA = 2;
		} else if ((widgetData[3] & 0x10) != 0) {
			pendingSlotA = 4;
		} else if ((widgetData[3] & 0x20) != 0) {
			pendingSlotA = 3;
		}
	}

	/**
	 * Creates 210 empty slots; it must run before any loadCached call.
	 */
	public static void initCache() {
		cacheKeys = new int[210];
		cache = new Object[210];
		refCounts = new int[cacheKeys.length];
		cacheFlags = new byte[cacheKeys.length];

		for (int idx = 0; idx < cacheKeys.length; idx++) {
			cacheKeys[idx] = -1;
			cache[idx] = null;
			refCounts[idx] = 0;
			cacheFlags[idx] = 0;
		}
	}

	/**
	 * Drops the whole cache without releasing the images it holds.
	 */
	public static void freeCache() {
		cacheFlags = null;
		cacheKeys = null;
		refCounts = null;

		if (cache != null) {
			for (int idx = 0; idx < cache.length; idx++) {
				cache[idx] = null;
			}
		}
		cache = null;
	}

	/**
	 * Looks up a live slot by key and counts the lookup as a new reference, so each hit needs a
	 * matching releaseCached. Pinned slots are not counted.
	 */
	private static int findCached(int id, int sub) {
		// A non-negative sub goes in the high half. Example: id 80 with sub 2 gives 0x20050.
		int key = sub < 0 ? id & 0xffff : (sub << 16) + (id & 0xffff);

		for (int idx = 0; idx < cacheKeys.length; idx++) {
			if (cacheKeys[idx] == key && cache[idx] != null) {
				if ((cacheFlags[idx] & 1) == 0) {
					refCounts[idx]++;
				}
				return idx;
			}
		}
		return -1;
	}

	// kind: 0 image, 1 recolored image, 3 sprite set with its images and frames, 4 stream, 5 palette, 6 image file
	public static int loadCached(int id, int sub, int kind, String path) {
		int found;

		// A hit returns the existing slot and loads nothing.
		if ((found = findCached(id, sub)) == -1) {
			int slot = freeSlot();
			int key = sub < 0 ? id & 0xffff : (sub << 16) + (id & 0xffff);

			switch (kind) {
			case 0:
				cache[slot] = FlagTable.loadImage(id);
				break;
			case 1:
				// The recolored copy is kept and the base image is released.
				ImageFrames img = FlagTable.loadImage(id);
				cache[slot] = FlagTable.recolor(img, readPalette(sub), -1);
				FlagTable.releaseImage(img);
				break;
			case 5:
				cache[slot] = readPalette(id);
				break;
			// Unknown kinds return -1 before the slot gets a key, so the slot stays free.
			default:
				return -1;
			case 4:
				cache[slot] = FlagTable.openStream(id);
				break;
			case 6:
				String filePath;

				if (path != null) {
					// The id is used as a single char of the file name. Example: id 65 with "GMG/"
					// gives "/GMG/A.png".
					filePath = new StringBuffer().append("/").append(path).append((char) id).append(".png").toString();
				} else {
					filePath = new StringBuffer().append("/").append((char) id).append(".png").toString();
				}
				cache[slot] = FlagTable.load(filePath, 2);
				break;
			case 3:
				// Sprite table: the key and object are stored before the references are resolved,
				// so the nested freeSlot calls below do not give this slot out again.
				ByteCursor reader = FlagTable.openStream(id);
				byte[] bs = FlagTable.readData(reader, FlagTable.dataSize(reader.entryId));
				reader.data = null;

				cache[slot] = bs;
				cacheKeys[slot] = key;

				if ((cacheFlags[slot] & 1) == 0) {
					refCounts[slot]++;
				}

				int count = (bs[0] & 255) + ((bs[1] & 255) << 8);

				// replace image ids in the table with cache slots
				for (int p = 2; p < 2 + (count << 2); p += 4) {
					int ref = (bs[p] & 255) + ((bs[p + 1] & 255) << 8);
					// Image ids are 76 plus the low 15 bits; bit 15 marks an image that is
					// recolored with palette sub and keyed with it.
					int refId = 76 + (ref & 32767);

					int cachedRef;

					if ((ref & 32768) != 0) {
						cachedRef = findCached(refId, sub);
					} else {
						cachedRef = findCached(refId, -1);
					}

					if (cachedRef == -1) {
						int newSlot = freeSlot();
						ImageFrames refImage = FlagTable.loadImage(refId);

						if ((ref & 32768) != 0 && sub != -1) {
							cache[newSlot] = FlagTable.recolor(refImage, readPalette(sub), -1);
							FlagTable.releaseImage(refImage);
						} else {
							cache[newSlot] = refImage;
						}

						cacheKeys[newSlot] = sub < 0 ? refId & 0xffff : (sub << 16) + (refId & 0xffff);

						// The slot number is written back into the cached table in place. Tables
						// are resolved once, and a later hit returns the array already resolved.
						bs[p] = (byte) newSlot;
						bs[p + 1] = (byte) (newSlot >> 8);
						// A new image starts with one reference from this table; a found one got
						// its reference inside findCached.
						refCounts[newSlot]++;
					} else {
						bs[p] = (byte) cachedRef;
						bs[p + 1] = (byte) (cachedRef >> 8);
					}
				}

				// replace frame data ids with cache slots
				for (int p = 2; p < 2 + (count << 2); p += 4) {
					int frameId;
					int cachedRef;

					// Frame data ids are 205 plus the low 15 bits, keyed without sub.
					if ((cachedRef = findCached(frameId = 205 + ((bs[p + 2] & 255) + ((bs[p + 3] & 255) << 8) & 32767), -1)) == -1) {
						int newSlot = freeSlot();

						ByteCursor frameReader;

						FlagTable.readInt(frameReader = FlagTable.openStream(frameId));
						byte[] frameData = FlagTable.readData(frameReader, FlagTable.dataSize(frameReader.entryId) - 4);

						frameReader.data = null;
						cache[newSlot] = frameData;
						cacheKeys[newSlot] = frameId & 0xffff;

						bs[p + 2] = (byte) newSlot;
						bs[p + 3] = (byte) (newSlot >> 8);
						refCounts[newSlot]++;
					} else {
						bs[p + 2] = (byte) cachedRef;
						bs[p + 3] = (byte) (cachedRef >> 8);
					}
				}
				return slot;
			}
			// Other kinds store the key and count one reference here.
			cacheKeys[slot] = key;

			if ((cacheFlags[slot] & 1) == 0) {
				refCounts[slot]++;
			}
			return slot;
		}
		return found;
	}

	/**
	 * Drops one reference. At zero it frees the object as mode says, and mode must match the kind
	 * it was loaded with. Returns true only when the slot was freed.
	 */
	public static boolean releaseCached(int slot, int mode) {
		if (slot < 0) {
			return false;
		}

		// Pinned slots and slots with no references are left alone.
		if (refCounts[slot] - 1 >= 0 && (cacheFlags[slot] & 1) == 0) {
			refCounts[slot]--;

			if (refCounts[slot] == 0) {
				switch (mode) {
				case 0:
				case 1:
				case 6:
					FlagTable.releaseImage((ImageFrames) cache[slot]);
					cache[slot] = null;
					break;
				case 3:
					byte[] bs;
					// The reference table ends at 2 + 4 * count, the same layout loadCached
					// resolved.
					int end = 2 + (((bs = (byte[]) cache[slot])[0] & 255) + ((bs[1] & 255) << 8) << 2);

					for (int p = 2; p < end; p += 4) {
						int refA = (bs[p] & 255) + ((bs[p + 1] & 255) << 8);
						// Each entry gives back one reference to its image and one to its frame
						// data, freeing either at zero.
						if (refCounts[refA] - 1 >= 0) {
							refCounts[refA]--;
							if (refCounts[refA] == 0) {
								FlagTable.releaseImage((ImageFrames) cache[refA]);
								cache[refA] = null;
								cacheKeys[refA] = -1;
							}
						}

						int refB = (bs[p + 2] & 255) + ((bs[p + 3] & 255) << 8);
						if (refCounts[refB] - 1 >= 0) {
							refCounts[refB]--;
							if (refCounts[refB] == 0) {
								cacheKeys[refB] = -1;
								cache[refB] = null;
							}
						}
					}
					break;
				case 4:
					((ByteCursor) cache[slot]).data = null;
					cache[slot] = null;
					break;
				default:
					break;
				}
				cacheKeys[slot] = -1;
				cache[slot] = null;
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first slot with no key and no object, or -1.
	 */
	private static int freeSlot() {
		for (int idx = 0; idx < cacheKeys.length; idx++) {
			if (cacheKeys[idx] == -1 && cache[idx] == null) {
				return idx;
			}
		}
		return -1;
	}

	/**
	 * Skips a 4-byte int, reads a 32-bit little-endian length, then reads that many bytes.
	 */
	public static byte[] readBytes(int id) {
		ByteCursor reader;
		FlagTable.readInt(reader = FlagTable.openStream(id));

		// The four length bytes are read in order, low byte first.
		byte[] bs = FlagTable.readData(reader, (reader.data[reader.position++] & 255) + ((reader.data[reader.position++] & 255) << 8) + ((reader.data[reader.position++] & 255) << 16) + ((reader.data[reader.position++] & 255) << 24));

		reader.data = null;
		return bs;
	}

	/**
	 * Skips a 4-byte int, reads a 32-bit count, then that many little-endian 16-bit values.
	 */
	public static short[] readShorts(int id) {
		ByteCursor reader;
		FlagTable.readInt(reader = FlagTable.openStream(id));

		int count;
		short[] values = new short[(count = (reader.data[reader.position++] & 255) + ((reader.data[reader.position++] & 255) << 8) + ((reader.data[reader.position++] & 255) << 16) + ((reader.data[reader.position++] & 255) << 24))];

		for (int idx = 0; idx < count; idx++) {
			values[idx] = (short) (reader.data[reader.position++] & 255);
			values[idx] += (short) ((reader.data[reader.position++] & 255) << 8);
		}

		reader.data = null;
		return values;
	}

	/**
	 * Same layout as readShorts with 32-bit values.
	 */
	public static int[] readInts(int id) {
		ByteCursor reader;
		FlagTable.readInt(reader = FlagTable.openStream(id));

		int count;
		int[] values = new int[(count = (reader.data[reader.position++] & 255) + ((reader.data[reader.position++] & 255) << 8) + ((reader.data[reader.position++] & 255) << 16) + ((reader.data[reader.position++] & 255) << 24))];

		for (int idx = 0; idx < count; idx++) {
			values[idx] = reader.data[reader.position++] & 255;
			values[idx] += (reader.data[reader.position++] & 255) << 8;
			values[idx] += (reader.data[reader.position++] & 255) << 16;
			values[idx] += (reader.data[reader.position++] & 255) << 24;
		}

		reader.data = null;
		return values;
	}

	// 16 RGB entries; the first color loses its alpha
	private static byte[] readPalette(int id) {
		ByteCursor reader;
		FlagTable.readInt(reader = FlagTable.openStream(id));
		// 48 bytes is 16 entries of 3 bytes.
		byte[] bs = FlagTable.readData(reader, 48);

		byte[] rgb;
		FlagTable.putColor(rgb = new byte[48], 0, (0xff000000 | (bs[0] & 255 & 0xff) << 16 | (bs[1] & 255 & 0xff) << 8 | bs[2] & 255 & 0xff) & 0xffffff);

		// Entries 1-15 keep full alpha 0xff.
		for (int idx = 1; idx < 16; idx++) {
			FlagTable.putColor(rgb, idx, 0xff000000 | (bs[idx * 3] & 255 & 0xff) << 16 | (bs[idx * 3 + 1] & 255 & 0xff) << 8 | bs[idx * 3 + 2] & 255 & 0xff);
		}
		reader.data = null;
		return rgb;
	}

	/**
	 * Forgets all map state without releasing images or layers; clearResources releases them.
	 */
	public static void resetData() {
		slotData = null;
		tileMaps = null;
		tileImages = null;
		tileRefs = null;
		chunkData = null;
		objects = null;
		mask = null;
		layerCount = 0;
		tileRefCount = 0;
		regionCount = 0;
		chunkOffset = 0;
		tileOffset = 0;
		loadedIndex = -1;
	}

	public static void clearAll() {
		clearResources();
	}

	/**
	 * Releases the tile layers and tile images and drops every map array.
	 */
	public static void clearResources() {
		objects = null;
		regionCount = 0;
		chunkData = null;
		mask = null;

		if (tileRefs != null) {
			tileRefs = null;
		}

		slotData = null;
		layerCount = 0;
		tileRefCount = 0;

		if (tileMaps != null) {
			for (int idx = 0; idx < tileMaps.length; idx++) {
				if (tileMaps[idx] != null) {
					FlagTable.clearLayer(tileMaps[idx]);
				}
				tileMaps[idx] = null;
			}
			tileMaps = null;
		}

		if (tileImages != null) {
			for (int idx = 0; idx < tileImages.length; idx++) {
				for (int sub = 0; sub <= 0; sub++) {
					FlagTable.releaseImage(tileImages[idx + sub]);
					tileImages[idx + sub] = null;
				}
			}
			tileImages = null;
		}
	}

	/**
	 * Sets the visible size to the requested size capped by the map size, and the maximum scroll
	 * to the difference. Example: a 320-wide map in a 240 view gives visible 240 and maximum
	 * scroll 80.
	 */
	private static void clampSize(int slot, int maxW, int maxH) {
		int base = slot * 26;

		if (maxW > slotData[base + 4]) {
			maxW = slotData[base + 4];
		}

		if (maxH > slotData[base + 5]) {
			maxH = slotData[base + 5];
		}

		slotData[base + 12] = maxW;
		slotData[base + 13] = maxH;

		slotData[base + 8] = slotData[base + 4] - slotData[base + 12];
		slotData[base + 9] = slotData[base + 5] - slotData[base + 13];
	}

	/**
	 * Centers the layer's window on posX, posY, clamps it to 0..maximum scroll and scrolls the
	 * layer. The result flags the clamped edges: 4 left, 8 right, 1 top, 2 bottom. Example: posX
	 * 100 with width 240 gives -20, clamped to 0 with flag 4.
	 */
	public static int layoutSlot(int slot, int posX, int posY) {
		int base = slot * 26;
		int flags = 0;

		slotData[base + 10] = posX;
		slotData[base + 11] = posY;

		slotData[base + 10] -= slotData[base + 12] >> 1;
		slotData[base + 11] -= slotData[base + 13] >> 1;

		if (slotData[base + 10] < 0) {
			slotData[base + 10] = 0;
			flags = 4;
		} else if (slotData[base + 10] > slotData[base + 8]) {
			slotData[base + 10] = slotData[base + 8];
			flags = 8;
		}

		if (slotData[base + 11] < 0) {
			slotData[base + 11] = 0;
			flags |= 1;
		} else if (slotData[base + 11] > slotData[base + 9]) {
			slotData[base + 11] = slotData[base + 9];
			flags |= 2;
		}

		FlagTable.scrollLayer(tileMaps[slot], slotData[base + 10], slotData[base + 11], slotData[base + 12], slotData[base + 13]);
		return flags;
	}

	public static void drawSlot(int slot, Graphics graphics) {
		int base = slot * 26;

		// Draws at the view origin plus the layout offset plus the layer's own offset.
		int x = 0 + (areaX + layerXOffset + slotData[base + 19]);
		int y = 0 + (areaY + layerYOffset + slotData[base + 20]);

		FlagTable.drawLayer(tileMaps[slot], graphics, x, y);
	}

	/**
	 * Sizes the layout area from the loaded layers and anchors each layer inside it; it needs
	 * slotData from loadChunk.
	 */
	static void beginRender() {
		// One layer is drawn alone; with more, layers 0 and 1 are paired.
		if (layerCount == 1) {
			slotIndex = -1;
			mapLayer = 0;
		} else {
			slotIndex = 0;
			mapLayer = 1;
		}

		int width;
		int height;

		if (slotIndex != -1) {
			clampSize(slotIndex, viewWidth, viewHeight);
			clampSize(mapLayer, viewWidth, viewHeight);

			// The area is as wide as the wider layer, but no wider than the view.
			width = Math.min(viewWidth, Math.max(slotData[26 * slotIndex + 4], slotData[26 * mapLayer + 4]));
			height = Math.min(viewHeight, Math.max(slotData[26 * slotIndex + 5], slotData[26 * mapLayer + 5]));
		} else {
			clampSize(mapLayer, viewWidth, viewHeight);

			width = Math.min(viewWidth, slotData[26 * mapLayer + 4]);
			height = Math.min(viewHeight, slotData[26 * mapLayer + 5]);
		}

		// Example: view 240 with a layer 200 wide gives layerXOffset 20.
		int ox = viewWidth - width >> 1;
		int oy = viewHeight - height >> 1;

		layerXOffset = ox;
		layerYOffset = oy;
		layoutW = width;
		layoutH = height;

		// anchor each layer to its corner of the layout area
		int base = 0;
		int idx = 0;
		int mode;
		// Mode 5 anchors the layer to the bottom, 7 to the bottom right and 2 to the right. Words
		// 19 and 20 are rewritten in place, so a second call on the same load turns them back.
		while (idx < layerCount) {
			if ((mode = slotData[base + 21]) == 5) {
				slotData[base + 20] = layoutH - slotData[base + 20] - slotData[base + 13];
			} else if (mode == 7) {
				slotData[base + 19] = layoutW - slotData[base + 19] - slotData[base + 12];
				slotData[base + 20] = layoutH - slotData[base + 20] - slotData[base + 13];
			} else if (mode == 2) {
				slotData[base + 19] = layoutW - slotData[base + 19] - slotData[base + 12];
			}
			idx++;
			base += 26;
		}

		// The border bits are rebuilt for paintBorders.
		layoutFlags &= ~0xf0;

		if (layoutW < viewWidth) {
			if (layerXOffset > 0) {
				layoutFlags |= 128;
			}
			if (viewWidth - layoutW - layerXOffset > 0) {
				layoutFlags |= 32;
			}
		}

		if (layoutH < viewHeight) {
			if (layerYOffset > 0) {
				layoutFlags |= 16;
			}
			if (viewHeight - layoutH - layerYOffset > 0) {
				layoutFlags |= 64;
			}
		}
	}

	// Loads one chunk per call; returns false when the level is complete or failed
	public static boolean loadChunk(int id) {
		int group;
		int index;
		int pos;

		// The first call reads the whole file and its header; later calls resume from chunkOffset.
		if (chunkData == null) {
			loadedIndex = -1;

			ByteCursor reader;
			if ((reader = FlagTable.openStream(id)) == null) {
				return false;
			}
			chunkData = FlagTable.readData(reader, FlagTable.dataSize(reader.entryId));
			reader.data = null;

			group = 0;
			index = 0;
			pos = 0;

			chunkOffset = 0;
			tileOffset = 0;

			// A little-endian header value that must match for the file to be used.
			int magic = ((chunkData[3] & 255) << 24) + ((chunkData[2] & 255) << 16) + ((chunkData[1] & 255) << 8) + (chunkData[0] & 255);
			pos += 4;
			pos += 4;

			if (magic != 1280920903) {
				chunkData = null;
				return false;
			}

			pos++;
			// Header bytes 8, 9 and 10 hold the flags, the layer count and the tile reference
			// count.
			int headerFlags = chunkData[8] & 255;

			pos++;
			layerCount = chunkData[9] & 255;

			pos++;
			tileRefCount = chunkData[10] & 255;

			// Flag 1 adds a 16-bit index at bytes 11-12; flag 2 adds one more byte.
			if ((headerFlags & 1) != 0) {
				loadedIndex = (short) (((chunkData[12] & 255) << 8) + (chunkData[11] & 255));
				pos += 2;
			}

			if ((headerFlags & 2) != 0) {
				pos++;
			}

			if (layerCount == 0) {
				chunkData = null;
				return false;
			}

			tileMaps = new TileLayer[layerCount];
			tileImages = new ImageFrames[layerCount];
			tileRefs = new int[tileRefCount];
			slotData = new int[layerCount * 26];
		} else {
			// Unpacks the resume point. Example: 0x000201A4 resumes layer 2 at byte 0x1A4.
			pos = chunkOffset & 65535;
			index = chunkOffset >> 16 & 255;
			group = chunkOffset >> 24;
		}

		int tag;
		// The end tag frees the file and unloads chunk 2, and the false result ends the loading
		// loop.
		if ((tag = ((chunkData[pos + 3] & 255) << 24) + ((chunkData[pos + 2] & 255) << 16) + ((chunkData[pos + 1] & 255) << 8) + (chunkData[pos] & 255)) == 1162757152) {
			chunkData = null;
			FlagTable.unloadChunk(2);
			return false;
		}

		// A layer chunk builds one TileLayer per call; other chunks are skipped by their size.
		if (tag == 1279351122) {
			// The chunk size at +4 is counted from the tag, so chunkEnd is absolute.
			int chunkEnd = pos + (((chunkData[pos + 4 + 3] & 255) << 24) + ((chunkData[pos + 4 + 2] & 255) << 16) + ((chunkData[pos + 4 + 1] & 255) << 8) + (chunkData[pos + 4] & 255));
			pos += 8;

			byte[] palette = null;
			int imgFlags = chunkData[pos++] & 255;
			short resId = (short) (((chunkData[pos + 1] & 255) << 8) + (chunkData[pos] & 255));
			pos += 2;
			int imageId = chunkData[pos++] & 255;

			// Word 23 keeps the map resource id minus 160.
			slotData[index * 26 + 23] = resId - 160;

			ImageFrames sheet = FlagTable.loadImage(imageId);

			boolean needRelease = false;

			// Flag 2 gives a list of palette ids plus one packed pair copied into tileRefs. A
			// single valid id recolors the sheet.
			if ((imgFlags & 2) != 0) {
				int refCount = chunkData[pos++] & 255;
				short hiPart = (short) (((chunkData[pos + 1] & 255) << 8) + (chunkData[pos] & 255));
				pos += 2;
				short loPart = (short) (((chunkData[pos + 1] & 255) << 8) + (chunkData[pos] & 255));
				pos += 2;

				int idx = 0;
				while (idx < refCount) {
					short value = (short) (((chunkData[pos + 1] & 255) << 8) + (chunkData[pos] & 255));
					pos += 2;
					slotData[index * 26 + 25 + idx] = value;
					tileRefs[tileOffset + idx] = (hiPart & 65535) << 16 | loPart & 65535;
					idx++;
				}

				tileImages[index] = sheet;

				int firstRef;
				if (refCount == 1 && (firstRef = slotData[index * 26 + 25]) != -1) {
					palette = readPalette(firstRef);
					tileImages[index] = FlagTable.recolor(sheet, palette, -1);
					needRelease = true;
				}
			} else if ((imgFlags & 1) != 0) {
				short palId = (short) (((chunkData[pos + 1] & 255) << 8) + (chunkData[pos] & 255));

				if ((imgFlags & 1) != 0) {
					pos += 2;
				}

				palette = readPalette(palId);
				tileImages[index] = FlagTable.recolor(sheet, palette, -1);
				needRelease = true;
			} else {
				tileImages[index] = sheet;
			}

			// Offsets are signed 16-bit; beginRender applies the anchor mode in word 21.
			slotData[index * 26 + 19] = (short) (((chunkData[pos + 1] & 255) << 8) + (chunkData[pos] & 255));
			pos += 2;
			slotData[index * 26 + 20] = (short) (((chunkData[pos + 1] & 255) << 8) + (chunkData[pos] & 255));
			pos += 2;

			slotData[index * 26 + 21] = chunkData[pos++] & 255;

			ImageFrames baseImage = tileImages[index];

			int sBase = index * 26;

			// The cell data lives in a separate resource named by resId.
			ByteCursor reader = FlagTable.openStream(resId);

			byte[] mapData = FlagTable.readData(reader, FlagTable.dataSize(reader.entryId));
			reader.data = null;

			int mapPos = 0;

			boolean ok = false;
			// A map resource whose header value does not match fails the load.
			if (((mapData[3] & 255) << 24) + ((mapData[2] & 255) << 16) + ((mapData[1] & 255) << 8) + (mapData[0] & 255) != 1347174745) {
				ok = false;
			} else {
				mapPos += 8;

				// Bytes 8-14 hold columns, rows, attribute bits per cell, layer flags, tile width
				// and height, and one extra value.
				int cols = mapData[8] & 255;
				int rows = mapData[9] & 255;
				byte attrBits = mapData[10];
				int layerFlags = mapData[11] & 255;

				int tileW = mapData[12] & 255;
				int tileH = mapData[13] & 255;

				int extraVal = mapData[14] & 255;
				mapPos += 7;

				slotData[sBase + 18] = extraVal;

				// Layer flag 1 stores the tile sizes as powers of two; for example 4 becomes 16.
				if ((layerFlags & 1) != 0) {
					tileW = 1 << tileW;
					tileH = 1 << tileH;
				}

				slotData[sBase + 1] = cols;
				slotData[sBase + 2] = rows;
				slotData[sBase + 6] = tileW;
				slotData[sBase + 7] = tileH;
				slotData[sBase + 3] = cols * rows;
				slotData[sBase + 4] = cols * tileW;
				slotData[sBase + 5] = rows * tileH;
				slotData[sBase + 14] = slotData[sBase + 1];
				slotData[sBase + 16] = -16777216;
				slotData[sBase + 10] = 0;
				slotData[sBase + 11] = 0;

				tileMaps[index] = new TileLayer(cols, rows, tileImages, tileRefs, tileW, tileH);

				int paletteBits = 0;

				// Flag 16 gives the variant count and the bit width of each cell's palette index.
				// An id from the chunk takes the place of the map's; otherwise the map id recolors
				// the base image.
				if ((layerFlags & 16) != 0) {
					mapPos++;
					slotData[sBase + 22] = mapData[15] & 255;

					mapPos++;
					paletteBits = mapData[16] & 255;

					int idx = 0;
					while (idx < slotData[sBase + 22]) {
						slotData[sBase + 24 + idx] = (short) (((mapData[mapPos + 1] & 255) << 8) + (mapData[mapPos] & 255));
						mapPos += 2;

						if (slotData[sBase + 25 + idx] != -1) {
							slotData[sBase + 24 + idx] = slotData[sBase + 25 + idx];
						} else if (slotData[sBase + 24 + idx] != -1) {
							byte[] variantPalette = readPalette(slotData[sBase + 24 + idx]);
							tileImages[index + idx] = FlagTable.recolor(baseImage, variantPalette, -1);
						}
						idx++;
					}
				}

				int maskA = 0;
				int maskB = 0;

				// Flags 4 and 2 move the bits that maskA and maskB test. With both set, bits 0-1
				// are flips, bit 2 gives cell flag 8 and bit 3 drops the cell.
				if (attrBits != 0) {
					if ((layerFlags & 4) != 0) {
						slotData[sBase] |= 4;
						maskB += 2;
						maskA += 2;
					}

					if ((layerFlags & 2) != 0) {
						slotData[sBase] |= 2;
						maskA++;
					}

					maskB = 1 << maskB;
					maskA = 1 << maskA;
				}

				// per-cell attribute bits follow the cell bytes
				FlagTable.setBitBuffer(mapData);
				// Bit reading starts right after the cell bytes, at bit (mapPos + cols * rows) * 8.
				FlagTable.bitPosition = mapPos + cols * rows << 3;

				int paletteIdx = 0;
				int cellVal;
				int cellFlags;

				for (int yy = 0; yy < rows; yy++) {
					for (int xx = 0; xx < cols; xx++) {
						// Cell values are stored minus one, so a byte of 0 gives tile 1.
						cellVal = 1 + (mapData[mapPos++] & 255);
						cellFlags = 0;

						if (attrBits != 0) {
							int cellAttr = FlagTable.readBits(attrBits);

							if ((layerFlags & 8) != 0 && (cellAttr & maskA) != 0) {
								// With layer flag 8, a cell whose maskA bit is set is not written
								// at all.
								continue;
							}

							if ((layerFlags & 2) != 0 && (cellAttr & maskB) != 0) {
								cellFlags = 8;
							}

							if ((layerFlags & 4) != 0) {
								if ((cellAttr & 2) != 0) {
									cellFlags |= 1;
								}

								if ((cellAttr & 1) != 0) {
									cellFlags |= 2;
								}
							}
						}

						// Each cell can read its own palette index, which is offset by tileOffset
						// into tileRefs.
						if (paletteBits != 0) {
							paletteIdx = FlagTable.readBits(paletteBits);
						}

						FlagTable.setLayerPixel(tileMaps[index], xx, yy, cellVal, cellFlags, tileOffset + paletteIdx);
					}
				}

				// Advances the palette base for the next layer.
				tileOffset += slotData[sBase + 22];
				FlagTable.setBitBuffer(null);
				ok = true;
			}

			// A bad map resource releases everything loaded so far and ends loading.
			if (!ok) {
				clearResources();
				chunkData = null;
				return false;
			}

			if ((imgFlags & 2) != 0 && tileImages[index] != sheet) {
				needRelease = true;
			}

			// Slot flag 2 puts a second copy of the sheet in the next tileImages entry, recolored
			// with the chunk palette or the sheet's own entry bytes.
			if ((slotData[index * 26] & 2) != 0) {
				if (palette == null) {
					palette = FlagTable.readEntryBytes(sheet);
				}

				tileImages[index + 1] = FlagTable.recolor(sheet, palette, -1);
			}

			// The plain sheet is released once only recolored copies are in use.
			if (needRelease) {
				FlagTable.releaseImage(sheet);
				needRelease = false;
			}

			slotData[index * 26 + 17] = imageId;

			// Sub-chunks are read until chunkEnd or an end tag.
			while (pos < chunkEnd) {
				int tagNext;
				if ((tagNext = ((chunkData[pos + 3] & 255) << 24) + ((chunkData[pos + 2] & 255) << 16) + ((chunkData[pos + 1] & 255) << 8) + (chunkData[pos] & 255)) == 1162757152) {
					break;
				}

				// A region sub-chunk lists object rectangles: a count byte after an 8-byte head,
				// then 10 bytes each.
				if (tagNext == 1515146821) {
					int regionPos = pos;

					if (((chunkData[regionPos + 3] & 255) << 24) + ((chunkData[regionPos + 2] & 255) << 16) + ((chunkData[regionPos + 1] & 255) << 8) + (chunkData[regionPos] & 255) == 1515146821) {
						regionPos += 8;

						// objects: tag, x, y, right, bottom
						if ((regionCount = chunkData[regionPos++] & 255) != 0) {
							slotData[index * 26] |= 1;
							// Layer flag 1 records that this layer has objects.
							objects = new short[regionCount * 5];

							int region = 0;
							int rIdx = 0;

							while (region < regionCount) {
								objects[rIdx] = (short) (((chunkData[regionPos + 1] & 255) << 8) + (chunkData[regionPos] & 255));
								regionPos += 2;

								// Stored coordinates are halved, so they are doubled, and right
								// and bottom are computed from the size. Example: x 10 and width
								// 20 become left 20 and right 60.
								objects[rIdx + 1] = (short) ((short) (((chunkData[regionPos + 1] & 255) << 8) + (chunkData[regionPos] & 255)) << 1);
								regionPos += 2;

								objects[rIdx + 2] = (short) ((short) (((chunkData[regionPos + 1] & 255) << 8) + (chunkData[regionPos] & 255)) << 1);
								regionPos += 2;

								objects[rIdx + 3] = (short) (objects[rIdx + 1] + ((short) (((chunkData[regionPos + 1] & 255) << 8) + (chunkData[regionPos] & 255)) << 1));
								regionPos += 2;

								objects[rIdx + 4] = (short) (objects[rIdx + 2] + ((short) (((chunkData[regionPos + 1] & 255) << 8) + (chunkData[regionPos] & 255)) << 1));
								regionPos += 2;

								region++;
								rIdx += 5;
							}
						}
					}
					// Reading goes on after the last region.
					pos = regionPos;
				} else if (tagNext == 1346458696) {
					pos += ((chunkData[pos + 4 + 3] & 255) << 24) + ((chunkData[pos + 4 + 2] & 255) << 16) + ((chunkData[pos + 4 + 1] & 255) << 8) + (chunkData[pos + 4] & 255);
				} else {
					pos += ((chunkData[pos + 4 + 3] & 255) << 24) + ((chunkData[pos + 4 + 2] & 255) << 16) + ((chunkData[pos + 4 + 1] & 255) << 8) + (chunkData[pos + 4] & 255);
				}
			}

			// The next layer chunk fills the next slot.
			index++;
		} else {
			pos += ((chunkData[pos + 4 + 3] & 255) << 24) + ((chunkData[pos + 4 + 2] & 255) << 16) + ((chunkData[pos + 4 + 1] & 255) << 8) + (chunkData[pos + 4] & 255);
		}

		// Saves where the next call resumes.
		chunkOffset = group << 24 | index << 16 | pos & 65535;
		return true;
	}

	/**
	 * Converts the objects into one byte per map cell, with 1 as the default. The four passes run
	 * in a fixed order, so later kinds overwrite earlier ones.
	 */
	static boolean buildMask(int slot) {
		int base = slot * 26;
		mask = new byte[slotData[base + 3]];

		for (int idx = 0; idx < mask.length; idx++) {
			mask[idx] = 1;
		}

		int maskValue = 0;
		int tagBits = 0;

		// Pass 0 writes 0 for tag 0. Pass 1 writes 1, or 3 when bit 0 is set, for tag 0x2000. Pass
		// 2 writes 4 for tag 0 with bit 0x1000. Pass 3 writes 2 plus extra bits for tag 0xC000
		// with bit 0x1000.
		for (int pass = 0; pass < 4; pass++) {
			switch (pass) {
			case 0:
				tagBits = 0;
				maskValue = 0;
				break;
			case 1:
				tagBits = 8192;
				maskValue = 1;
				break;
			case 2:
				tagBits = 0;
				maskValue = 4;
				break;
			case 3:
				tagBits = 49152;
				maskValue = 2;
				break;
			default:
				break;
			}

			int p = 0;

			for (int r = 0; r < regionCount; r++) {
				// The top three tag bits must equal tagBits for the object to be used in this
				// pass.
				if ((objects[p] & 57344) != tagBits || (pass == 2 && (objects[p] & 4096) == 0) || (pass == 3 && (objects[p] & 4096) == 0)) {
					p += 5;
					continue;
				}

				if (pass == 1) {
					if ((objects[p] & 1) == 0) {
						maskValue = 1;
					} else {
						maskValue = 3;
					}
				}

				int m = objects[p++] & 8191;

				if (pass == 3) {
					// Tag bits 6-11 go to mask bits 2-7. Example: m 0x0C0 gives 2 | 3 << 2 = 14.
					maskValue = maskValue & 3 | (m & 4032) >> 6 << 2;
				}

				// Left and top round down to a cell, and right and bottom round to the nearest
				// cell edge. Example: tile 16 and x 20..52 fill columns 1 and 2.
				int x0 = objects[p++] / slotData[base + 6];
				int y0 = objects[p++] / slotData[base + 7];
				int x1 = (objects[p++] + (slotData[base + 6] >> 1)) / slotData[base + 6];
				int y1 = (objects[p++] + (slotData[base + 7] >> 1)) / slotData[base + 7];

				// Clamps to the map size, so rectangles past the edge stop there.
				if (x0 > slotData[base + 1]) {
					x0 = slotData[base + 1];
				}

				if (x1 > slotData[base + 1]) {
					x1 = slotData[base + 1];
				}

				if (y0 > slotData[base + 2]) {
					y0 = slotData[base + 2];
				}

				if (y1 > slotData[base + 2]) {
					y1 = slotData[base + 2];
				}

				// The rectangle is filled row by row, overwriting earlier values.
				for (int yy = y0; yy < y1; yy++) {
					int row = yy * slotData[base + 1];

					for (int xx = x0; xx < x1; xx++) {
						mask[row + xx] = (byte) maskValue;
					}
				}
			}
		}
		return true;
	}
}
