/*
 * Draws one frame of a game screen and keeps the per-level state that drawing relies on. Drawing
 * first centres a clip area, then shows either a HUD shortcut or a four-step loading bar, or, for
 * scenes 6 and 15, a layered scene: a level layer, an optional spotlight, blinking markers,
 * depth-sorted entities with bars and gauges, four buttons per entity, an overlay, the HUD, and
 * soft-key images. All state is static and shared: stateFlags bits choose what is redrawn, and
 * entities holds 17 slots that drawList points into. bindKeySprites must run before
 * updateKeySprites or render, because both dereference rightKeySprite and leftKeySprite.
 */
package com.BRIMERIA;

import javax.microedition.lcdui.Graphics;

final class GameScreen implements Drawable, ItemData, Listener, Clickable, Renderable {
	/**
	 * Each drawList entry packs an entity slot in its low 8 bits, a secondary depth key in bits
	 * 8–17 and a primary key in bits 18–27; only the first drawCount entries are used.
	 */
	private static int fadeCount, entityOffsetX, entityOffsetY, drawList[], drawCount, animTick, pageCount, batchLimit,
			attemptCount, dialogWidth, dialogHeight, dirtyFlags, effectCount;
	static int cursorX, cursorY, cursorMode, spriteIds[], actorParams[], rowLayout[], beamColors[], stateFlags,
			nextScene, currentLevel, frameCounts[], fadeSteps[], animSlots[], hitCounts[], heightSlots[], offsetsY[],
			slotG[], flipStates[], activeCount, blockFlag, freeEntries, freeSlots, columnOffsets[], viewX, viewY,
			groupCapacity[], groupCount[], lastSelection;
	static Sprite entities[];
	static short pathTable[];
	static byte animData[], flagBuffer[];
	static Pathfinder drawBuffer;
	static Entity frames[];
	private static Animation rightKeySprite, leftKeySprite;
	static Animation leftArrow, rightArrow;
	private static String menuLabels2[];

	/**
	 * Sets or clears bit 2 on every slot of the 17 whose bit 8 is set, except exceptSlot; passing
	 * -1 changes all of them.
	 */
	static void setEntityHighlight(boolean on, int exceptSlot) {
		int i;
		Sprite en;
		for (i = 0; i < 17; i++) {
			if (((en = entities[i]).flags & 8) == 0)
				continue;
			if (i == exceptSlot)
				continue;
			if (on) {
				en.flags |= 2;
			} else {
				en.flags &= ~2;
			}
		}
	}

	static void render(Graphics g) {
		int i, j, k;
		// compute viewport (full screen when flag 0x40 is set)
		if ((GameEngine.flags & 0x40) != 0) {
			stateFlags |= 0x10002;
			dialogWidth = GameCore.screenWidth;
			dialogHeight = GameCore.screenHeight;
		}
		GameCore.clipX = dialogWidth;
		GameCore.clipY = dialogHeight;
		// Centres the clip area; for example a 240-wide screen with a 200-wide clip gives originX
		// 20.
		GameCore.originX = (GameCore.screenWidth - GameCore.clipX) >> 1;
		GameCore.originY = (GameCore.screenHeight - GameCore.clipY) >> 1;
		// Any of the dirty bits 0x3f8 makes the frame draw only the HUD.
		if ((dirtyFlags & 0x3f8) != 0) {
			drawHud(g);
			return;
		}

		if ((stateFlags & 0x02) != 0) {
			stateFlags &= ~0x02;
			Painter.setColor(g, 0x24, 0x16, 0x2e);
			Painter.fillRect(g, 0, 0, GameCore.screenWidth, GameCore.screenHeight);
		}
		if ((stateFlags & 0x40) != 0) {
			// Loading screen with progress bar
			GameCore.labels = GameEngine.GAME_LABELS_FONT;
			// Addition binds tighter than the shift, so x is (clipX + labelWidth(1)) / 2.
			GameCore.drawLabel(g, 2, GameCore.clipX + GameCore.labelWidth(1) >> 1, GameCore.clipY >> 1, 15, 0, 0, 1);
			i = GameCore.originX + 10;
			j = GameCore.originY + GameCore.clipY - 3 - 10;
			k = GameCore.clipX - 20;
			Painter.setColor(g, 0xff, 0xff, 0xff);
			Painter.drawRect(g, i, j, k - 1, 9);
			// Fill based on progress (1-4)
			Painter.setColor(g, 0x3b, 0xcb, 0xd8);
			// The fill grows in quarters: fadeCount 0 gives 1/4, 1 gives 1/2, and 3 or more gives
			// the full width. With k = 200 and fadeCount 1 the fill is 198 * 2 / 4 = 99.
			Painter.fillRect(g, i + 1, j + 1, (k - 2) * Math.min(fadeCount + 1, 4) / 4, 8);
			// Once the bar is full the loading bit is dropped, so the next frame goes on to the
			// scene; this frame still returns.
			if (fadeCount >= 3)
				stateFlags &= ~0x40;
			return;
		}
		GameCore.labels = menuLabels2;
		switch (nextScene) {
		case 6:
		case 15:
			GameCore.prepareScreen(drawBuffer);
			// The scene is redrawn when bit 0x04 is clear or when it is forced by 0x10000, which
			// is consumed here.
			if ((stateFlags & 0x04) == 0 || (stateFlags & 0x10000) != 0) {
				stateFlags &= ~0x10000;
				// Draw all layers in order
				GameCore.drawLayer(GameCore.levelIndex, g);
				if ((stateFlags & 0x100000) != 0 && flagBuffer[3] == 0) {
					// Every five levels share one colour pair: beamColors[2i+1] colours the beam
					// and beamColors[2i] colours the ellipse.
					i = currentLevel / 5;
					for (j = 0; j < 17; j++) {
						Sprite en;
						// Find first active entity for spotlight origin
						if (((en = entities[j]).flags & 8) == 0 || (en.flags & 0x10000000) == 0)
							continue;
						// The shift applies to the whole sum, so drawX is (camera + level offset +
						// world pixel − level origin) in 24.8 fixed point; posX >> 8 first turns
						// the world position into whole pixels.
						en.drawX = GameCore.cameraX + GameCore.levelData[GameCore.levelIndex * 26 + 19] + (en.posX >> 8)
								- GameCore.levelData[GameCore.levelIndex * 26 + 10] << 8;
						en.drawY = GameCore.cameraY + GameCore.levelData[GameCore.levelIndex * 26 + 20] + (en.posY >> 8)
								- GameCore.levelData[GameCore.levelIndex * 26 + 11] << 8;
						// x is packed into the high 16 bits and y into the low 16 bits; the cast
						// to short below sign-extends y again.
						k = ((en.drawX >> 8) & 0xffff) << 16 | (en.drawY >> 8) & 0xffff;
						// Draw spotlight cone: expanding beam behind character
						int ox = k >> 16, oy = (short) k, sw = 98, sh = 29;
						Painter.setColor(g, beamColors[(i << 1) + 1] >> 16 & 0xff, beamColors[(i << 1) + 1] >> 8 & 0xff,
								beamColors[(i << 1) + 1] & 0xff);
						// Drawing 98 lines from (ox, 0) to each point across the 98-pixel span at
						// oy fills a triangle-shaped beam. The break means only the first
						// qualifying entity gets a spotlight.
						for (k = ox - (sw >> 1); k < ox - (sw >> 1) + sw; k++) {
							g.drawLine(ox, 0, k, oy);
						}
						Painter.setColor(g, beamColors[(i << 1)] >> 16 & 0xff, beamColors[(i << 1)] >> 8 & 0xff,
								beamColors[(i << 1)] & 0xff);
						g.fillArc(ox - (sw >> 1), oy - (sh >> 1), sw, sh, 0, 360);
						break;
					}
				}
				// Draw markers under flagged entities
				for (i = 0; i < 17; i++) {
					Sprite en;
					// Slots that are inactive, lack marker bit 0x100, or are in state 3 get no
					// marker.
					if (((en = entities[i]).flags & 8) == 0 || (en.markFlags & 0x100) == 0 || en.state == 3)
						continue;
					// Convert fixed-point world to screen: cam + geo - worldOrigin
					int sx = GameCore.cameraX + GameCore.levelData[GameCore.levelIndex * 26 + 19] + (en.posX >> 8)
							- GameCore.levelData[GameCore.levelIndex * 26 + 10] << 8;
					int sy = GameCore.cameraY + GameCore.levelData[GameCore.levelIndex * 26 + 20] + (en.posY >> 8)
							- GameCore.levelData[GameCore.levelIndex * 26 + 11] << 8;
					j = 0;
					// Frame set 5 advances one frame every two calls and cycles through 0–3;
					// otherwise the blink frame resets to 0.
					if (isMidRange(en.hurt)) {
						j = 5;
						if (--en.blinkTimer == 0) {
							en.blinkTimer = 2;
							if (++en.blinkFrame >= 4)
								en.blinkFrame = 0;
						}
					} else
						en.blinkFrame = 0;
					GameCore.drawFrame(g, GameCore.originX + (sx >> 8),
							GameCore.originY + (sy >> 8), j, en.blinkFrame, 0, (byte[]) GameCore.assets[spriteIds[5]]);
				}
				// Sort draw list by depth key
				i = drawCount;
				k = 0;
				while (k < i - 1) {
					for (j = k + 1; j < i; j++) {
						int swap = 0;
						int slot = drawList[k];
						int otherSlot = drawList[j];
						int depth = (slot >> 18) & 0x3ff;
						int otherDepth = (otherSlot >> 18) & 0x3ff;
						if (depth == otherDepth) {
							depth = (slot >> 8) & 0x3ff;
							otherDepth = (otherSlot >> 8) & 0x3ff;
							if (depth < otherDepth)
								swap = 1;
						} else
							if (depth > otherDepth)
								swap = 1;
						if (swap != 0) {
							drawList[k] = otherSlot;
							drawList[j] = slot;
						}
					}
					k++;
				}
				// Render entities
				for (j = 0; j < i; j++) {
					// Entries whose slot byte is 17 or more are skipped, and k is reused as the
					// slot index.
					if ((k = drawList[j] & 0xff) < 17) {
						Sprite en = entities[k];
						if ((en.flags & 1) != 0) {
							en.drawX = GameCore.cameraX + GameCore.levelData[GameCore.levelIndex * 26 + 19]
									+ (en.posX >> 8) - GameCore.levelData[GameCore.levelIndex * 26 + 10] << 8;
							en.drawY = GameCore.cameraY + GameCore.levelData[GameCore.levelIndex * 26 + 20]
									+ (en.posY >> 8) - GameCore.levelData[GameCore.levelIndex * 26 + 11] << 8;
							int x = en.drawX >> 8;
							int y = en.drawY >> 8;
							en.body.draw(g, x, y);
							// Kind 2 entities draw only their body.
							if (en.kind != 2) {
								// Anchors pack an x offset in the high 16 bits and a y offset in
								// the low 16 bits, the same way as above.
								k = en.body.anchor(0);
								en.overlay.draw(g, x + (k >> 16), y + (short) k);
								if ((en.flags & 0x80000) != 0) {
									// Health bar
									k = en.body.anchor(1);
									// hp is scaled to 32 pixels per 1920, but the coloured fill is
									// barW − 2 wide; hp 960 gives barW 16 and a 14-pixel fill.
									int barW = (en.hp << 5) / 1920;
									int bx = GameCore.originX + x + (k >> 16) - 16;
									int by = GameCore.originY + y + (short) k;
									// A 32×6 rectangle and a 34×4 rectangle form the dark border,
									// and a 30×3 rectangle forms the empty track.
									Painter.setColor(g, 0x2e, 0x10, 0x36);
									Painter.fillRect(g, bx, by, 32, 6);
									Painter.fillRect(g, bx - 1, by + 1, 34, 4);
									Painter.setColor(g, 0x51, 0x49, 0x59);
									Painter.fillRect(g, bx + 1, by + 1, 30, 3);
									int barColor = (en.flags & 0x400000) != 0 ? 0xff808080 : en.barColor;
									Painter.setColor(g, barColor >> 16 & 0xff, barColor >> 8 & 0xff, barColor & 0xff);
									Painter.fillRect(g, bx + 1, by + 1, barW - 2, 3);
									if ((en.flags & 0x800000) != 0) {
										// The extra grey segment scales barFill to 30 per 1920 and
										// is clipped so that barW + fill never exceeds 30.
										int fill = en.barFill * 30 / 1920;
										if (barW + fill > 30)
											fill = 30 - barW;
										Painter.setColor(g, 128, 128, 128);
										Painter.fillRect(g, bx + 1 + barW, by + 1, fill, 3);
									}
									k = en.body.anchor(2);
									int px = GameCore.originX + x + (k >> 16);
									int py = GameCore.originY + y + (short) k;
									// When neither 0x400000 nor 0x800000 is set, frame set 134
									// alternates frames 0 and 1 every four calls. When bit 0x8000
									// is set instead, frame 18 is shown for exactly one frame and
									// the bit is cleared.
									if ((en.flags & 0xc00000) == 0) {
										int frameSet, frameNo;
										if ((en.flags & 0x8000) == 0) {
											en.timer--;
											if (en.timer == 0) {
												en.timer = 4;
												if (++en.frame >= 2)
													en.frame = 0;
											}
											GameCore.drawFrame(g, px, py, 134, en.frame, 0,
													(byte[]) GameCore.assets[spriteIds[3]]);
											frameSet = 134;
											frameNo = en.frame;
										} else {
											en.flags &= ~0x8000;
											GameCore.drawFrame(g, px, py, 0, 18, 0,
													(byte[]) GameCore.assets[spriteIds[3]]);
											frameSet = 0;
											frameNo = 18;
										}
										// Payload icon placed relative to the drawn frame
										int size = GameCore.frameSize(frameSet, frameNo, (byte[]) GameCore.assets[spriteIds[3]]);
										GameCore.drawFrame(g, px + (size >> 16), py + (short) size, 0, 4 + (en.level - 2), 0,
												(byte[]) GameCore.assets[spriteIds[3]]);
									} else
										if ((en.flags & 0x400000) != 0) {
											if ((en.flags & 0x8000) != 0) {
												Sprite.drawIcon(g, px, py);
												en.flags &= ~0x8000;
											} else {
												GameCore.drawFrame(null, 0, 0, 0, 1, 0, (byte[]) GameCore.assets[spriteIds[3]]);
												GameCore.fillRect(g, px, py, GameCore.ENheight, GameCore.ENheight, 0, 256,
														-11450023);
												int inner = GameCore.ENheight - 4;
												GameCore.fillRect(g, px, py, inner, inner, 64, en.gauge, -12858408);
												GameCore.drawFrame(g, px, py, 0, 1, 0, (byte[]) GameCore.assets[spriteIds[3]]);
											}
											drawSprite(g, en.icon);
										} else
											if ((en.flags & 0x800000) != 0) {
												if ((en.flags & 0x8000) != 0) {
													Sprite.drawIcon(g, px, py);
													en.flags &= ~0x8000;
												}
												drawSprite(g, en.icon);
											}
								} else
									if ((en.flags & 0x200000) != 0) {
										// Gauge with background
										GameCore.drawFrame(null, 0, 0, 0, 1, 0, (byte[]) GameCore.assets[spriteIds[3]]);
										k = en.body.anchor(2);
										int px = GameCore.originX + x + (k >> 16);
										int py = GameCore.originY + y + (short) k;
										GameCore.fillRect(g, px, py, GameCore.ENheight, GameCore.ENheight, 0, 256, -11450023);
										int inner = GameCore.ENheight - 4;
										GameCore.fillRect(g, px, py, inner, inner, 64, en.gauge, -12858408);
										GameCore.drawFrame(g, px, py, 0, 1, 0, (byte[]) GameCore.assets[spriteIds[3]]);
										drawSprite(g, en.icon);
									} else
										if ((en.flags & 0x2000000) != 0 && en.state == 0) {
											// Floating number: '+' prefix + value
											int numHeight = -6 + GameCore.randomRange(2);
											int numWidth = GameCore.drawGlyph(null, '+', 0, 0, 2, true)
													+ GameCore.drawText(null, en.label, 0, 0, 0, 2);
											int ex = GameCore.cameraX + GameCore.levelData[GameCore.levelIndex * 26 + 19]
													+ (entityOffsetX << 8 >> 8) - GameCore.levelData[GameCore.levelIndex * 26 + 10] << 8;
											int ey = GameCore.cameraY + GameCore.levelData[GameCore.levelIndex * 26 + 20]
													+ (entityOffsetY << 8 >> 8) - GameCore.levelData[GameCore.levelIndex * 26 + 11] << 8;
											int tx = ex >> 8;
											int ty = ey >> 8;
											// Draw '+' then value text
											tx = GameCore.drawGlyph(g, '+', tx - (numWidth >> 1), ty - numHeight, 2, true);
											GameCore.drawText(g, en.label, tx, ty - numHeight, 0, 2);
										}
							}
						}
					}
				}
				// Buttons drawn last (in front) over entities that show them
				for (i = 0; i < 16; i++) {
					Sprite en;
					if (((en = entities[i + 1]).flags & 8) == 0)
						continue;
					if ((en.flags & 1) == 0 || (en.flags & 0x100000) == 0 || en.kind != 1)
						continue;
					int x = en.drawX >> 8;
					int y = en.drawY >> 8;
					// Anchors 3–6 correspond to buttons frames[2..5]. Each icon picks an icon frame,
					// and adding 8 selects its alternative; for example, anchor 5 with freeEntries
					// 0 gives icon = 10.
					for (k = 3; k <= 6; k++) {
						j = en.body.anchor(k);
						int anchorX = j >> 16;
						short anchorY = (short) j;
						int icon;
						if (k == 4) {
							icon = 4 + (en.level - 2);
							if (groupCapacity[en.level] == groupCount[en.level])
								icon += 8;
						} else {
							icon = 0 + (k - 3);
							if (k == 5 && freeEntries == 0)
								icon += 8;
							else if (k == 6 && freeSlots == 0)
								icon += 8;
						}
						Animation button = (Animation) frames[2 + (k - 3)];
						// A pressed button keeps its current frame. Otherwise icon above 9 picks
						// frames 2 or 3 instead of 0 or 1, and the selected button takes the odd
						// frame.
						if (!button.pressed) {
							if (icon > 9) {
								button.setFrame(-1, en.selected == k - 3 ? 3 : 2);
								if (en.selected == k - 3) {}
							} else {
								button.setFrame(-1, en.selected == k - 3 ? 1 : 0);
							}
						}
						button.draw(g, 0, x + anchorX, y + anchorY, 0, 0, drawBuffer);
						GameCore.drawFrame(g, GameCore.originX + x + (anchorX + button.offsetX()),
								GameCore.originY + y + (anchorY + button.offsetY()), 0, icon, 0,
								(byte[]) GameCore.assets[spriteIds[3]]);
					}
				}
				GameCore.drawOverlay(g);
				drawHud(g);
			}
			// Top bar area
			if ((stateFlags & 0x04) != 0) {
				// The top bar is drawn whether or not the scene layers were redrawn this frame.
				drawTopBar(g, GameCore.clipY - (GameCore.barHeight + 1));
			}
			// Scene 15 uses tileTable[54] as the clip height, recentres vertically and returns
			// without drawing soft keys or the pulse.
			if (nextScene == 15) {
				GameCore.clipX = dialogWidth;
				GameCore.clipY = GameCore.tileTable[54];
				GameCore.originY = GameCore.screenHeight - GameCore.clipY >> 1;
				GameCore.drawScreen(g);
				return;
			}
			int w = GameEngine.screenWidth, h = GameEngine.screenHeight;
			Pathfinder buffer = drawBuffer;
			// Soft-key images sit at the bottom corners of the engine's screen and are drawn only
			// when updateKeySprites assigned a key.
			if (GameCore.leftKey != -1)
				leftKeySprite.draw(g, 0, 0, h - leftKeySprite.height, 0, 0, buffer);
			if (GameCore.rightKey != -1)
				rightKeySprite.draw(g, 0, w - rightKeySprite.width, h - rightKeySprite.height, 0, 0, buffer);
			if ((stateFlags & 4) == 0)
				drawPulse(g);
			break;
		// Scene numbers other than 6, 15 and 11 draw nothing after the loading check.
		case 11:
			GameCore.drawScreen(g);
			drawHud(g);
			break;
		}
	}

	private static void bindKeySprites() {
		// frames[0] serves the right soft key and frames[1] the left.
		rightKeySprite = (Animation) frames[0];
		leftKeySprite = (Animation) frames[1];
	}

	private static void updateKeySprites() {
		GameCore.leftKey = -1;
		GameCore.rightKey = -1;
		// With bit 0x04 set, only the left key (1) is shown; otherwise the right key (3) is shown
		// unless currentLevel is 23.
		if ((stateFlags & 0x04) != 0)
			GameCore.leftKey = 1;
		else
			if (181 + currentLevel != 204)
				GameCore.rightKey = 3;
		rightKeySprite.setVisible(GameCore.rightKey != -1);
		leftKeySprite.setVisible(GameCore.leftKey != -1);
		// Setting a kind and redrawing with mode 4 and a null Graphics happens only when the key
		// differs from the current kind.
		if (GameCore.leftKey != -1 && GameCore.leftKey != leftKeySprite.kind) {
			leftKeySprite.setKind(GameCore.leftKey);
			leftKeySprite.draw(null, 4, 0, 0, 0, 0, null);
		}
		if (GameCore.rightKey != -1 && GameCore.rightKey != rightKeySprite.kind) {
			rightKeySprite.setKind(GameCore.rightKey);
			rightKeySprite.draw(null, 4, 0, 0, 0, 0, null);
		}
	}

	private static void resetState() {
		pageCount = 0;
		// Bit 0x100 is set and bit 0x400 is cleared on every reset; lastSelection goes back to -1.
		stateFlags |= 0x100;
		stateFlags &= ~0x400;

		activeCount = 0;
		blockFlag = 0;

		lastSelection = -1;
	}

	private static void recordScore(boolean won) {
		int bestScore = 0, bestTime = 0;
		// When flagBuffer[3] is 0, only a win records anything. Otherwise the best score is
		// checked whatever the outcome.
		if (GameScreen.flagBuffer[3] == 0) {
			if (won) {
				if (effectCount >= GameHud.levelCell(currentLevel, 2)) {
					// The mask applies to the sum: (levelCell + freeEntries) & 0xff.
					bestScore = GameHud.levelCell(currentLevel, 6) + freeEntries & 0xff;
					bestTime = GameHud.levelCell(currentLevel, 7) + freeSlots & 0xff;
					flagBuffer[21] = (byte) bestScore;
					flagBuffer[22] = (byte) bestTime;
				}
				// Reads a little-endian int from four bytes at 23 + 4·level; level 2 uses bytes
				// 31–34, with byte 31 as the lowest.
				bestScore = (flagBuffer[23 + (currentLevel << 2) + 3] & 0xFF) << 24
						| (flagBuffer[23 + (currentLevel << 2) + 2] & 0xFF) << 16
						| (flagBuffer[23 + (currentLevel << 2) + 1] & 0xFF) << 8
						| flagBuffer[23 + (currentLevel << 2)] & 0xFF;
				if (effectCount > bestScore) {
					GameCore.storeInt(flagBuffer, 23 + (currentLevel << 2), effectCount);
				}
			}
		} else {
			// Subtraction binds tighter than the shift, so level 20 reads bytes 7–10 and level 21
			// reads bytes 11–14.
			bestScore = (flagBuffer[7 + (currentLevel - 20 << 2) + 3] & 0xFF) << 24
					| (flagBuffer[7 + (currentLevel - 20 << 2) + 2] & 0xFF) << 16
					| (flagBuffer[7 + (currentLevel - 20 << 2) + 1] & 0xFF) << 8
					| flagBuffer[7 + (currentLevel - 20 << 2)] & 0xFF;
			if (effectCount > bestScore) {
				GameCore.storeInt(flagBuffer, 7 + (currentLevel - 20 << 2), effectCount);
				stateFlags |= 0x200000; // new best score
			}
		}
	}

	private static void initLevelList(int k) {
		// Clear remaining slots
		for (int i = k << 1; i < GameScreen.animSlots.length; i++) {
			GameScreen.frameCounts[i] = -1;
			GameScreen.fadeSteps[i] = -1;
			GameScreen.animSlots[i] = -1;
			GameScreen.hitCounts[i] = -1;
			GameScreen.heightSlots[i] = -1;
			GameScreen.offsetsY[i] = -1;
			GameScreen.slotG[i] = -1;
			GameScreen.flipStates[i] = -1;
		}
		for (int i = 0; i < GameScreen.columnOffsets.length; i++)
			GameScreen.columnOffsets[i] = -1;
		// Level 23 returns here, leaving animTick and batchLimit unchanged.
		if (181 + currentLevel == 204)
			return;
		int limit = GameHud.levelCell(currentLevel, 8);
		if (GameScreen.flagBuffer[3] == 0) {
			// Consecutive entries starting after those of earlier levels
			int offset = 0;
			// Entries are spaced 10 apart after the entries of all earlier levels; earlier counts
			// of 3 and 4 give offsets 70, 80, and so on.
			for (int i = 0; i < currentLevel; i++)
				offset += GameHud.levelCell(i, 8);
			offset *= 10;
			for (int i = 0,
					j = offset; i < limit; i++, j += 10)
				GameScreen.columnOffsets[i] = j;
		} else {
			// Random distinct entries picked from a range of levels
			int i = GameHud.levelCell(currentLevel, 13) - 1,
					m = GameHud.levelCell(currentLevel, 14) - 1;
			int offset = 0;
			for (int j = 0; j < i; j++)
				offset += GameHud.levelCell(j, 8);
			offset *= 10;
			int range = 0;
			for (int j = i; j < m; j++)
				range += GameHud.levelCell(j, 8);
			int count = 0;
			do {
				int entry = offset + GameCore.cellFor(range) * 10;
				int j;
				for (j = 0; j < GameScreen.columnOffsets.length && GameScreen.columnOffsets[j] != entry; j++)
					;
				if (j == GameScreen.columnOffsets.length && !GameScreen.isMidRange(GameScreen.animData[entry + 1])) {
					GameScreen.columnOffsets[count] = entry;
					count++;
				}
			} while (count < limit);
		}

		// animTick is reset before getSlotOffset reads it.
		animTick = 0;
		batchLimit = getSlotOffset(true);
	}

	private static int getSlotOffset(boolean first) {
		int offset = 0;
		if (GameScreen.flagBuffer[3] == 0) {
			offset = GameScreen.getTileIndex(0, animTick) & 0xff;
		} else {
			if (first) {
				offset = 1;
			} else {
				// Each later call lowers the offset by one until it reaches the floor in cell 12.
				// For example, with cells 6 and 3 the calls return 6, 5, 4, 3, 3, and attemptCount
				// still grows while the offset equals the floor.
				offset = GameHud.levelCell(currentLevel, 11) - attemptCount;
				if (offset < GameHud.levelCell(currentLevel, 12))
					offset = GameHud.levelCell(currentLevel, 12);
				else
					attemptCount++;
			}
		}
		// The result is scaled by 16; the first-call value of 1 becomes 16.
		return offset << 4;
	}
}
