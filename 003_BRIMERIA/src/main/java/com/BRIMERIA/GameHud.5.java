/*
 * Draws the per-stage overlay of the game screen on top of whatever was already painted. When
 * doLogic is set and GameCore.state[23] is non-zero, a text ticker first scrolls along the bottom
 * 32 pixels. The method then switches on StageManager.stage to draw that stage's panel: a blinking
 * prompt, the level select, paged text, the result screen, help or settings pages, the item card,
 * or the board. All inputs come from static fields and GameCore.state slots that other code sets.
 * Many draw calls run first with a null Graphics to get a size that the real call then uses for
 * centering.
 */
package com.BRIMERIA;

import javax.microedition.lcdui.Graphics;

//游戏画面
final class GameHud implements Drawable, ItemData, Listener, Clickable, Renderable {

	static int colStep;
	static int effectCount;
	static int cursorX;
	static int cursorY;
	static int[] spriteIds;
	static int stateFlags;
	/**
	 * Level index used by the result screen. It is split into chapter (currentLevel / 5) and
	 * number within the chapter (currentLevel % 5 + 1).
	 */
	static int currentLevel;
	static int[] heightSlots;
	static int[] hitCounts;
	private static int gridCursor;
	static short[] frameDelays;
	/**
	 * Level highlighted on the select screen, split into chapter and number the same way as
	 * currentLevel.
	 */
	private static int selectedLevel;
	static Animation leftArrow;
	static Animation rightArrow;
	private static Entity currentLayer;
	private static Body chapterLayout;
	/**
	 * Index 20 is divided by 5 to get the count of unlocked chapters. A zero at index 3 selects
	 * the chapter/number layout of the result screen.
	 */
	static byte[] flagBuffer;
	static Pathfinder imagePalette;
	static int mapRotation;
	static int animTick;
	private static int progressScore;
	static Animation cardLeftArrow;
	static Animation cardRightArrow;
	static int dialogQueueCount;
	static int hoverEntity;
	static int initStage;
	static int cardKind;
	static Body menuBuffer;
	static int animFrame;
	static int bonusLevel;
	static int colHeight;
	private static int colorOffset;
	private static int highlightFrame;
	private static int cursorFrame;
	static int primaryCharge;
	static int shieldCharge;
	private static int markerX;
	private static int markerY;
	private static int gridOffsetX;
	private static int cursorBit;
	private static int cellWidth;
	private static int cellsPerRow;
	private static int bitBase;
	static int completedMask;
	/**
	 * Bit field: bit 4 selects colour-variant sprites, bits 8, 16 and 0x80 enable card extras, and
	 * bits 0 and up mark which strip cells are active.
	 */
	static int cellKind;
	static int hintIndex;
	private static int blinkFrame;
	private static int blinkCounter;
	static Body board;
	static Body boardPointer;
	static int animPhase;
	private static int mapOffset;
	private static Entity currentFrame;
	static String[] menuLabels;
	static int gmgUrlCount;
	private static ImageSet backgroundImage;
	/**
	 * Bit 4 shows a help page image without a caption. Bit 2 shifts the caption index down by one.
	 */
	static int R;

	static void paintScreen(Graphics g, boolean doLogic) {
		// vertical shift of the side arrows, set by the level select screen
		int arrowOffsetY = 0;

		if (doLogic) {
			if (GameCore.state[23] != 0) {

				int by = GameCore.fontHeight(GameCore.state[4]);
				GameCore.fontSpacing(GameCore.state[4]);
				// state[31] packs the first ticker line in its low 16 bits and the number of
				// ticker lines in its high 16 bits.
				int tickerLines = GameCore.state[31] >> 16;
				// Centres the font inside the 32-pixel band. For a font height of 12, the line
				// sits at viewHeight - 32 + 10.
				int ly = GameCore.viewHeight - 32 + (32 - by >> 1);

				// The ticker x position in state[28] is fixed point with 8 fractional bits, so
				// this moves the text left one pixel per frame.
				GameCore.state[28] -= 1 << 8;

				// state[29] holds the negated text width in the same fixed point. Once the line
				// has fully left the screen, the next line starts at the right edge, wrapping back
				// to the first line after tickerLines lines.
				if (GameCore.state[28] < GameCore.state[29]) {
					GameCore.state[30]++;
					if (GameCore.state[30] >= tickerLines) {
						GameCore.state[30] = 0;
					}
					GameCore.state[28] = GameCore.viewWidth << 8;
					GameCore.state[29] = -GameCore.measureText(GameCore.state[4],
							GameCore.textLines[(GameCore.state[31] & 0xffff) + GameCore.state[30]]) << 8;
				}

				GameCore.drawText(
						g,
						GameCore.state[30] + (GameCore.state[31] & 0xffff),
						GameCore.state[28] >> 8,
						ly,
						0,
						0,
						0,
						GameCore.state[4]);
				// The end bars are filled after the text, so they paint over the ticker where it
				// enters and leaves the band.
				int barTop = GameCore.viewY + GameCore.viewHeight - 32 + 2;
				Painter.setColor(g, 64, 48, 0);
				if (GameCore.overlay != null) {
					int barWidth = GameCore.overlay.width + 2;
					Painter.fillRect(g, GameCore.viewX, barTop, barWidth, 28);

					Painter.fillRect(
							g,
							GameCore.viewX + GameCore.viewWidth - barWidth,
							barTop,
							barWidth,
							28);
				}
			}
		}

		switch (StageManager.stage) {

		case 4: {
			// The prompt is skipped on one frame in eight, which makes it blink.
			if (StageManager.frameCount % 8 != 0) {
				GameCore.drawText(
						g,
						9,
						GameCore.viewWidth >> 1,
						GameCore.viewHeight
								- GameCore.fontHeight(0)
								- 12,
						15,
						65536,
						0,
						0);
			}
			break;
		}
		case 7: {
			int x = GameCore.viewWidth >> 1;
			int y = (GameCore.viewHeight >> 1) + 4;
			// The null-Graphics call runs before width and height are read, and the centering
			// below uses those two values.
			currentLayer.draw(null, 0, 0, 28, 11, 0);
			x -= currentLayer.width >> 1;
			y -= currentLayer.height >> 1;
			currentLayer.draw(g, x, y, 28, 11, 0);
			break;
		}
		case 19: {
			// Five levels make one chapter. For selectedLevel 7 this gives chapter 1 and number 3.
			int unlockedChapters = flagBuffer[20] / 5;
			int chapter = selectedLevel / 5;
			int number = selectedLevel % 5 + 1;
			int cx = GameCore.viewWidth >> 1;
			int cy = (GameCore.viewHeight >> 2) + 22;
			chapterLayout.draw(g, cx, cy);
			for (int i = 0; i <= 3; i++) {
				int point = chapterLayout.pointAt(i);
				// Frame 2 marks the selected chapter, frame 1 an unlocked one and frame 3 a locked
				// one.
				GameCore.drawFrame(
						g,
						cx + (point >> 16),
						cy + (short) point,
						0,
						i == chapter ? 2 : i < unlockedChapters ? 1 : 3,
						0,
						(byte[]) GameCore.resources[spriteIds[75]]);
			}
			int y = (GameCore.viewHeight >> 1) + 22 + 6;
			int halfLine = GameCore.fontHeight(2) >> 1;
			GameCore.drawText(g, chapter + 1, cx, y, 15, 65536, 0, 2);
			y += halfLine;
			GameCore.drawFrame(g, number, cx, y, 0, 2);
			y += (halfLine << 1) + 16;
			// Both halves are measured first so the pair can be centred. Widths of 40 and 60 put
			// the left edge at cx - 50.
			int leftWidth = currentLayer.draw(null, 0, 0, 18, 3, 8);
			int left = cx - (leftWidth + currentLayer.draw(null, 0, 0, 21, 3, 8) >> 1);
			currentLayer.draw(g, left, y, 18, 3, 0);
			currentLayer.draw(g, left + leftWidth, y, 21, 3, 0);
			// Lowers the side arrows drawn by the fallthrough cases by 22 pixels, below the
			// chapter layout.
			arrowOffsetY = 22;
		}
		// falls through: the level select also shows the side arrows
		case 8:
		case 9:
		case 10: {
			leftArrow.draw(null, 8, 0, 0, 0, 0, imagePalette);
			// The arrow's width comes from the null-Graphics call just above. The right arrow is
			// inset by that width from the right edge, and the left arrow by the same width from
			// the left.
			int rightX = GameCore.viewX + (GameCore.viewWidth - leftArrow.width);
			int midY = GameCore.viewY + (GameCore.viewHeight >> 1) + arrowOffsetY;
			leftArrow.draw(g, 262152, GameCore.viewX + leftArrow.width, midY, 16, 0, imagePalette);
			rightArrow.draw(g, 8, rightX, midY, -16, 0, imagePalette);
			break;
		}
		case 12: {
			int text = 0;
			int lineHeight = GameCore.fontHeight(GameCore.state[4]);
			lineHeight = lineHeight + GameCore.fontSpacing(GameCore.state[4]);
			// state[19] is the first line of the current page and is clamped to 0. pageStart keeps
			// it, because state[19] may move on below before this page is drawn.
			text = GameCore.state[19];
			if (text < 0) {
				text = 0;
			}
			int rHeight = 0;
			int pageStart = text;
			// count the lines up to the next '$' marker
			while (text < GameCore.textLines.length) {
				if (GameCore.textLines[text] != null) {
					if (GameCore.textLines[text].length() > 0) {
						if (GameCore.textLines[text].charAt(0) == 0x24) {
							break;
						}
					}
				}
				text += 1;
				rHeight = rHeight + 1;
			}
			// state[8] counts frames down. At zero it reloads from frameDelays scaled by 16 and
			// moves state[19] past the '$' line that ends this page.
			GameCore.state[8] -= 1;
			if (GameCore.state[8] <= 0) {
				GameCore.state[8] = frameDelays[GameCore.slotIndex + 23] << 4;
				GameCore.state[19] = text + 1;
				GameCore.state[2] &= ~0x10;
			}

			// Past the last line, flag bit 0x10 in state[2] and bit 0x4 in state[53] are set, and
			// nothing is drawn.
			if (GameCore.state[19] >= GameCore.textLines.length) {
				GameCore.state[2] |= 0x10;
				GameCore.state[53] |= 0x4;
				break;
			}

			// This dry run gets the wrapped line count. The page's line count sits in the top byte
			// and the wrap width in the low bits.
			int lineCount = GameCore.drawText(
					null,
					pageStart,
					0,
					0,
					11,
					rHeight << 24 | GameCore.viewWidth,
					0,
					0);

			// Centres the page vertically. With viewHeight 320, a line height of 16 and 3 lines,
			// the text starts at y 136.
			GameCore.drawText(
					g,
					pageStart,
					GameCore.viewWidth >> 1,
					GameCore.viewHeight
							- lineHeight * lineCount
							>> 1,
					11,
					rHeight << 24 | GameCore.viewWidth,
					0,
					0);

			break;
		}

		//解锁关卡
		case 20: {
			int cx = GameCore.viewWidth >> 1;
			int ly;
			int lh;
			int firstPiece;
			int secondPiece;
			if (flagBuffer[3] == 0) {
				int chapIdx = currentLevel / 5;
				int numberIdx = currentLevel % 5 + 1;

				drawLabelBars(
						g,
						cx,
						22,
						chapIdx + 11,
						2,
						-741852);
				int width = GameCore.measureText(
						2,
						GameCore.textLines[chapIdx + 11]);
				GameCore.drawText(
						g,
						chapIdx + 11,
						cx - (width >> 1),
						22,
						0,
						65536,
						0,
						2);

				int y = 22 + GameCore.fontHeight(2);

				// Starts the label far enough left that the label, a 4-pixel gap and the level
				// number end at the title's right edge.
				int x = cx + (width >> 1) - (GameCore.measureText(1, GameCore.textLines[15]) + (4 + GameCore.drawFrame(null, numberIdx, 0, 0, 0, 1)));

				x = GameCore.drawText(
						g,
						15,
						x,
						y,
						65536,
						65536,
						0,
						1);
				x += 4;
				GameCore.drawFrame(
						g,
						numberIdx,
						x,
						y,
						0,
						1);

				ly = y + (GameCore.fontHeight(1) + 8);
				lh = 4;
				firstPiece = 0;
				// lh, firstPiece and secondPiece pick the two currentLayer pieces that form the
				// row under the title. Each layout uses its own pair.
				secondPiece = 4;

			} else {
				drawLabelBars(
						g,
						cx,
						22,
						5,
						2,
						-741852);
				int width = GameCore.measureText(
						2,
						GameCore.textLines[5]);
				GameCore.drawText(
						g,
						5,
						cx - (width >> 1),
						22,
						0,
						65536,
						0,
						2);
				int y = 22 + GameCore.fontHeight(2);
				// Right-aligns the subtitle, whose text index is counted from level 20, under the
				// title's right edge.
				int x = cx
						+ (width >> 1)
						- GameCore.measureText(
								1,
								GameCore.textLines[6 + (currentLevel - 20)]);
				GameCore.drawText(
						g,
						6 + (currentLevel - 20),
						x,
						y,
						65536,
						65536,
						0,
						1);

				ly = y + (GameCore.fontHeight(1) + 8);
				lh = 2;
				firstPiece = 24;
				secondPiece = 26;
			}

			// Measures both pieces, then places them side by side centred on cx.
			int firstWidth = currentLayer.draw(null, 0, 0, firstPiece, lh, 0x00000008);
			int secondWidth = currentLayer.draw(null, 0, 0, secondPiece, lh, 0x00000008);
			int anX = cx - (firstWidth + secondWidth >> 1);
			currentLayer.draw(g, anX, ly, firstPiece, lh, 0x00000000);
			currentLayer.draw(g, anX + firstWidth, ly, secondPiece, lh, 0x00000000);

			int y = GameCore.viewHeight >> 1;

			// lh is reused from here on as the line height of font 1.
			lh = GameCore.fontHeight(1);
			//only show text
			if (flagBuffer[3] == 0) {
				y -= 10;
				//newly unlocked
				if (progressScore >= levelCell(currentLevel, 1)) {
					//show new act
					GameCore.drawText(
							g,
							16,
							cx,
							y,
							15,
							65536,
							0,
							1);
					int resultText = progressScore >= levelCell(currentLevel, 2) ? 17 : 18;
					GameCore.drawText(
							g,
							resultText,
							cx,
							y + lh,
							15,
							65536,
							0,
							2);
					int leftWidth = currentLayer.draw(null, 0, 0, 8, 5, 8);
					int rightWidth = currentLayer.draw(null, 0, 0, 13, 5, 8);
					int bottomSpace = 4;
					// Places the box a quarter of the screen above the bottom. For viewHeight 320,
					// a layer height of 20 and lh 16, boxY is 320 - 80 - 18 - 4 = 218.
					int boxY = GameCore.viewHeight - (GameCore.viewHeight >> 2) - (currentLayer.height + lh >> 1) - bottomSpace;
					drawLabelBars(
							g,
							cx,
							boxY,
							21,
							1,
							-14404286);
					GameCore.drawText(
							g,
							21,
							cx,
							boxY + (lh >> 1),
							15,
							65536,
							0,
							1);
					int h = boxY + (lh + 8);
					// Moves cx left by half the combined width so pieces 8 and 13 are centred
					// under the box.
					cx -= (leftWidth + rightWidth) >> 1;
					currentLayer.draw(g, cx, h, 8, 5, 0);
					currentLayer.draw(g, cx + leftWidth, h, 13, 5, 0);
					break;
				}
				//old unlocked
				drawLabelBars(
						g,
						cx,
						y - (lh >> 1),
						19,
						1,
						-14404286);
				GameCore.drawText(
						g,
						19,
						cx,
						y,
						15,
						65536,
						0,
						1);
				GameCore.drawText(
						g,
						20,
						cx,
						y + lh,
						15,
						65536,
						0,
						2);
				break;
			}

			//levelComplete
			if ((stateFlags & 0x200000) != 0) {
				drawLabelBars(
						g,
						cx,
						y - (lh >> 1),
						9,
						1,
						-14404286);
				GameCore.drawText(
						g,
						9,
						cx,
						y,
						15,
						65536,
						0,
						1);
				break;
			}
			//gameOver
			drawLabelBars(
					g,
					cx,
					y - (lh >> 1),
					10,
					1,
					-14404286);
			GameCore.drawText(
					g,
					10,
					cx,
					y,
					15,
					65536,
					0,
					1);
			GameCore.drawText(
					g,
					20,
					cx,
					y + lh,
					15,
					65536,
					0,
					2);
			break;
		}
		//Help菜单/设置菜单
		case 22:
		case 23:
		case 24:
		case 25: {
			int xCol;
			// Every help or settings page is built from the first frame of backgroundImage.
			int w = backgroundImage.frames[0].getWidth();
			int h = backgroundImage.frames[0].getHeight();
			int y;
			int x = (GameCore.viewWidth - w) >> 1;

			if ((R & 4) != 0) {
				y = (GameCore.viewHeight - h) >> 1;
			} else {
				// Centres the image and its caption as one block, with 8 pixels between them.
				y = (GameCore.viewHeight - (h + 8 + GameCore.fontHeight(1))) >> 1;
				if (menuLabels != null) {
					int drawIndex = 0;
					if ((R & 2) != 0) {
						drawIndex = GameCore.state[12] - 1;
					} else {
						drawIndex = GameCore.state[12];
					}
					GameCore.measureText(
							1,
							menuLabels[drawIndex]);
					// drawText takes an index into GameCore.textLines, so the menu labels are
					// swapped in for this one call. The defaults are put back straight after.
					GameCore.textLines = menuLabels;
					GameCore.drawText(
							g,
							drawIndex,
							GameCore.viewWidth >> 1,
							y + h + 8,
							11,
							(1 << 24) | GameCore.viewWidth,
							0,
							1);
					GameCore.textLines = GameCore.defaultLines;
				}
			}
			Painter.drawRegion(
					g,
					backgroundImage.frames[0],
					0,
					0,
					w,
					h,
					GameEngine2.transforms[0],
					GameCore.viewX + x,
					GameCore.viewY + y);
			// Page arrows appear only when there is more than one page.
			if (gmgUrlCount > 1) {
				leftArrow.draw(null, 8, 0, 0, 0, 0, imagePalette);
				xCol = GameCore.viewX
						+ (GameCore.viewWidth - leftArrow.width);
				y = GameCore.viewY + (GameCore.viewHeight >> 1);
				leftArrow.draw(
						g,
						262152,
						GameCore.viewX + leftArrow.width,
						y,
						16,
						0,
						imagePalette);
				rightArrow.draw(g, 8, xCol, y, -16, 0, imagePalette);
			}
			break;
		}
		case 31: {
			if (dialogQueueCount > 0) {
				// count is half the screen width divided by 168, rounded up. For viewWidth 240,
				// count is 1 and offset is -48, and two passes of 336 pixels cover the width.
				int len = (GameCore.viewWidth >> 1) + 168 - 1;
				int count = len / 168;
				len = count * 168;
				int offset = (GameCore.viewWidth >> 1) - len;
				int amount = 2 * count;
				// Centres the 426-pixel background vertically. When the screen is taller, the
				// bands above and below are filled with solid colours.
				int y = GameCore.viewHeight - 426 >> 1;
				if (y > 0) {
					Painter.setColor(g, 189, 169, 138);
					Painter.fillRect(g, GameCore.viewX, GameCore.viewY, GameCore.viewWidth, y);
				}
				if (y + 426 < GameCore.viewHeight) {
					Painter.setColor(g, 98, 90, 70);
					Painter.fillRect(
							g,
							GameCore.viewX,
							GameCore.viewY + y + 426,
							GameCore.viewWidth,
							GameCore.viewHeight - (y + 426));
				}
				offset += GameCore.viewX;
				y += GameCore.viewY;
				ImageSet tile = (ImageSet) GameCore.resources[GameCore.selection[0]];
				for (int i = 0; i < amount; i++) {
					// Each pass draws the tile twice: as is, then with transforms[2] in the next
					// 168 pixels.
					Painter.drawRegion(
							g,
							tile.frames[0],
							0,
							0,
							168,
							426,
							GameEngine2.transforms[0],
							offset,
							y);
					Painter.drawRegion(
							g,
							tile.frames[0],
							0,
							0,
							168,
							426,
							GameEngine2.transforms[2],
							offset + 168,
							y);
					offset += 336;
				}
				int chargeParam = -1;
				int bodyParam = 0;
				// The category of cardKind picks the body sprite's draw parameter. chargeParam
				// is used by the charge icon.
				if (isHighRange(cardKind)) {
					bodyParam = 73;
					chargeParam = 9;
				} else if (isLowRange(cardKind)) {
					bodyParam = 81;
				} else if (isSpecialKind(cardKind)) {
					bodyParam = 49 + 12;
					chargeParam = 0;
				} else {
					bodyParam = 49;
				}
				int cx = GameCore.viewX + (GameCore.viewWidth >> 1);
				// Centres the 306-pixel card in the area above the bottom state[33] pixels. For
				// viewHeight 400 and state[33] 40, cy is 320 and the card top is 27.
				int cy = GameCore.viewY + (GameCore.viewHeight - GameCore.state[33] + 306 >> 1) - 13;
				if (initStage == 0) {
					int left = cx - 132;
					int top = cy - 306 + 13;
					Painter.setColor(g, 255, 252, 240);
					Painter.fillRect(g, left, top, 264, 306);
					Painter.setColor(g, 255, 212, 78);
					Painter.fillRect(g, left + 13, top + 13, 238, 280);
				} else if (cy + (markerY >> 1) > GameCore.viewY + GameCore.viewHeight - GameCore.state[33]) {
					cy = GameCore.viewY + GameCore.viewHeight - GameCore.state[33] - markerY;
				}
				// Draw Title
				int titleSprite;
				// Title sprite. With bit 4 set, colorOffset is added to the chosen base to select
				// a colour variant.
				if ((cellKind & 4) != 0) {
					if (isHighRange(cardKind)) {
						titleSprite = 93;
					} else if (isLowRange(cardKind)) {
						titleSprite = 101;
					} else if (isSpecialKind(cardKind)) {
						titleSprite = 77;
					} else {
						titleSprite = 85;
					}

					titleSprite += colorOffset;
				} else {
					if (isHighRange(cardKind)) {
						titleSprite = 48;
					} else if (isLowRange(cardKind)) {
						titleSprite = 49;
					} else if (isSpecialKind(cardKind)) {
						titleSprite = 50;
					} else {
						titleSprite = 51;
					}
				}

				// points are packed as x in the high 16 bits and y in the low 16 bits
				int point = menuBuffer.pointAt(2);
				GameCore.drawFrame(
						g,
						cx + (point >> 16),
						cy + (short) point,
						0,
						cursorFrame,
						0,
						(byte[]) GameCore.resources[spriteIds[titleSprite]]);
				menuBuffer.draw(g, cx, cy);
				// A negative primaryCharge hides the charge icon.
				if (primaryCharge >= 0) {
					point = menuBuffer.pointAt(6);
					GameCore.drawFrame(
							g,
							cx + (point >> 16),
							cy + (short) point,
							chargeParam,
							primaryCharge,
							0,
							(byte[]) GameCore.resources[spriteIds[115 + 6 + animFrame]]);
				}
				if ((cellKind & 16) != 0) {
					point = menuBuffer.pointAt(5);
					int rx = point >> 16;
					short ry = (short) point;
					// colHeight selects the sprite from index 113. A value of 1 uses 113, and 0
					// draws nothing.
					if (colHeight > 0) {
						GameCore.drawFrame(
								g,
								cx + rx,
								cy + ry,
								getObjectCell(cardKind, 21),
								0,
								0,
								(byte[]) GameCore.resources[spriteIds[113 + colHeight - 1]]);
					}
				}
				if ((cellKind & 8) != 0) {
					point = menuBuffer.pointAt(4);
					int rx = point >> 16;
					short ry = (short) point;
					if (bonusLevel > 0) {
						GameCore.drawFrame(
								g,
								cx + rx,
								cy + ry,
								0,
								0,
								0,
								(byte[]) GameCore.resources[spriteIds[109 + bonusLevel - 1]]);
					}
				}
				if ((cellKind & 0x80) != 0 && shieldCharge >= 0) {
					point = menuBuffer.pointAt(7);
					GameCore.drawFrame(
							g,
							cx + (point >> 16),
							cy + (short) point,
							0,
							shieldCharge,
							0,
							(byte[]) GameCore.resources[spriteIds[56]]);
				}
				//Draw Body
				int bodySprite;
				// The body sprite is chosen by the same category rules as the title sprite.
				if ((cellKind & 4) != 0) {
					if (isHighRange(cardKind)) {
						bodySprite = 93;
					} else if (isLowRange(cardKind)) {
						bodySprite = 101;
					} else if (isSpecialKind(cardKind)) {
						bodySprite = 77;
					} else {
						bodySprite = 85;
					}

					bodySprite += colorOffset;
				} else {
					if (isHighRange(cardKind)) {
						bodySprite = 48;
					} else if (isLowRange(cardKind)) {
						bodySprite = 49;
					} else if (isSpecialKind(cardKind)) {
						bodySprite = 50;
					} else {
						bodySprite = 51;
					}
				}
				point = menuBuffer.pointAt(3);
				GameCore.drawFrame(
						g,
						cx + (point >> 16),
						cy + (short) point,
						bodyParam,
						highlightFrame,
						0,
						(byte[]) GameCore.resources[spriteIds[bodySprite]]);
				// With initStage 0 the card stands alone. Otherwise it gets side arrows and a
				// strip of cells.
				if (initStage == 0) {
					if ((stateFlags & 4) != 0) {
						drawTopBar(g, GameCore.viewHeight - (GameCore.hudHeight + 1));

						if (hintIndex >= 0 && hintIndex < 8) {
							point = menuBuffer.pointAt(8 + hintIndex);
							int dx = point >> 16;
							short dy = (short) point;
							// After blinkCounter first reaches zero it is reset to 1, so from then
							// on blinkFrame advances on every call and cycles through 0 to 7.
							if (--blinkCounter == 0) {
								blinkCounter = 1;
								if (++blinkFrame >= 8) {
									blinkFrame = 0;
								}
							}

							GameCore.drawFrame(
									g,
									cx + dx,
									cy + dy,
									73,
									blinkFrame,
									0,
									(byte[]) GameCore.resources[spriteIds[76]]);

							// Hint 0 also highlights the next point, number 9.
							if (hintIndex == 0) {
								point = menuBuffer.pointAt(8 + hintIndex + 1);
								GameCore.drawFrame(
										g,
										cx + (point >> 16),
										cy + (short) point,
										73,
										blinkFrame,
										0,
										(byte[]) GameCore.resources[spriteIds[76]]);
							}
						}
					}
				} else {
					cardLeftArrow.draw(null, 8, 0, 0, 0, 0, imagePalette);
					point = menuBuffer.pointAt(0);
					cardLeftArrow.draw(
							g,
							262152,
							GameCore.viewX
									+ cx
									+ (point >> 16),
							GameCore.viewY
									+ cy
									+ (short) point,
							16,
							0,
							imagePalette);

					point = menuBuffer.pointAt(1);
					cardRightArrow.draw(
							g,
							8,
							GameCore.viewX
									+ cx
									+ (point >> 16),
							GameCore.viewY
									+ cy
									+ (short) point,
							-16,
							0,
							imagePalette);
					int cY = GameCore.viewY + (GameCore.viewHeight - GameCore.state[33] + 306 >> 1) - 13 + (markerY >> 1);
					if (cY > GameCore.viewY + GameCore.viewHeight - GameCore.state[33]) {
						cY = GameCore.viewY + GameCore.viewHeight - GameCore.state[33] - (markerY >> 1);
					}
					// Tiles marker frame 1 across the whole width, running half a marker past the
					// right edge.
					for (int i = 0, end = GameCore.viewWidth + (markerX >> 1); i < end; i += markerX) {
						GameCore.drawFrame(g, GameCore.viewX + i, GameCore.viewY + cY, 0, 1, 0, (byte[]) GameCore.resources[spriteIds[76]]);
					}
					int sx = gridOffsetX;
					// Draws one cell for each bit from bitBase. Frame i + 3 is used for an active
					// cell and i + 11 when that bit of cellKind is clear. The cursor cell is
					// raised 4 pixels over frame 0.
					for (int i = bitBase; i < bitBase + cellsPerRow; i++) {
						int cellOffsetY = 0;
						if (i == cursorBit) {
							cellOffsetY = -4;
							GameCore.drawFrame(g, GameCore.viewX + sx, GameCore.viewY + cY - 4, 0, 0, 0, (byte[]) GameCore.resources[spriteIds[76]]);
						}
						GameCore.drawFrame(g, GameCore.viewX + sx, GameCore.viewY + cY + cellOffsetY, 0,
								i + 3 + ((cellKind & 1 << i) == 0 ? 8 : 0), 0, (byte[]) GameCore.resources[spriteIds[76]]);
						int bit = 1 << i;
						// Completed cells get frame 2 drawn on top.
						if ((completedMask & bit) == bit) {
							GameCore.drawFrame(g, GameCore.viewX + sx, GameCore.viewY + cY + cellOffsetY, 0, 2, 0, (byte[]) GameCore.resources[spriteIds[76]]);
						}
						sx += cellWidth;
					}
				}
			}

			break;
		}
		case 32: {
			int cX = GameCore.viewX + (GameCore.viewWidth >> 1);
			// The board hangs above mapOffset by its own height.
			int cY = GameCore.viewY
					+ mapOffset
					- Body.heightOf(board);
			currentFrame.draw(g, 0, 0);
			board.draw(g, cX, cY);

			// Each of the five low bits of animPhase overlays its own frame of sprite 74, before
			// boardPointer is drawn on top.
			for (int i = 0; i < 5; i++) {
				if ((animPhase & (1 << i)) != 0) {
					GameCore.drawFrame(g, cX, cY, 0, i, 0, (byte[]) GameCore.resources[spriteIds[74]]);
				}
			}
			boardPointer.draw(g, cX, cY);
			break;

		}
		default: {
			break;
		}
		}

		// Runs after every stage, including those with no panel.
		drawPulse(g);
	}

}
