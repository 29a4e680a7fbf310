package com.game;

import javax.microedition.lcdui.Graphics;

final class GameData implements ScreenHolder, PaletteData, Paintable, Palette, Resettable {
    static int mode;
    static int subMode;
    static int phase;
    static short[] tileShorts;
    private static int barLevel;
    static int[] frameIndices;
    static Actor[] entities;
    static int[] gridCells;
    private static int popupX;
    private static int popupY;
    static int[] indexTable;
    static byte[] entryData;
    static int[] lineWidths;
    static int flags2;
    static int eventCount;
    private static int[] cellValues;
    private static int orderCount;
    private static String[] labels2;
    static int level;
    static int[] slotTypes;
    static int[] slotStates;
    static int[] slotPositions;
    static int[] slotTargets;
    static int[] slotTimers;
    static int[] slotValues;
    static int[] slotCounts;
    static int[] slotLinks;
    private static int cursorA;
    private static int coinCombo;
    private static int selected;
    static int activeSpawnCount;
    static int liveEntityCount;
    private static int scrollOffset;
    private static int bonusX;
    private static int bonusY;
    static EntityTable cursorSprite;
    static BaseItem[] bars;
    static int[] spawnEntries;
    private static int countA2;
    private static int savedWidth;
    private static int savedHeight;
    private static ActorSprite barLeft;
    private static ActorSprite barRight;
    static ActorSprite auxSprite;
    static ActorSprite overlaySprite;
    private static BaseItem baseSprite;
    static byte[] saveData;
    static BaseItem[] spriteSet;
    private static int[] baseA;
    private static int[] baseB;
    static int[] auxValues;
    static int[] auxCounts;
    private static int flags1;
    private static int lastRoundScore;
    static int pathIndex;

    /**
     * Sets or clears bit 0x2 on every occupied entity (bit 0x8) in slots 0 to 16 except skipIndex.
     * Passing an index outside 0 to 16 affects all of them.
     */
    static void setSpriteFlag(boolean value, int skipIndex) {
        for (int i = 0; i < 17; i++) {
            Actor entity = entities[i];
            if ((entity.stateBits & 0x8) != 0 && i != skipIndex) {
                if (value) {
                    entity.stateBits |= 0x2;
                } else {
                    entity.stateBits &= ~0x2;
                }
            }
        }
    }

    static void paint(Graphics g) {
        // A resize marks a full clear (bit 2) and a forced scene repaint (bit 0x10000), and
        // records the new screen size as the centred area.
        if ((GameCanvas2.flags & 0x40) != 0) {
            flags2 |= 0x10002;
            savedWidth = GameUi.screenW;
            savedHeight = GameUi.screenH;
        }
        GameUi.areaW = savedWidth;
        GameUi.areaH = savedHeight;
        GameUi.areaX = GameUi.screenW - GameUi.areaW >> 1;
        GameUi.areaY = GameUi.screenH - GameUi.areaH >> 1;
        // Any of bits 3 to 9 of flags1 means only the menu is painted.
        if ((flags1 & 0x3f8) != 0) {
            paintMenu(g);
            return;
        }
        if ((flags2 & 2) != 0) {
            flags2 &= ~2;
            GraphicsUtil.setColor(g, 36, 22, 46);
            GraphicsUtil.fillRect(g, 0, 0, GameUi.screenW, GameUi.screenH);
        }
        if ((flags2 & 0x40) != 0) {
            // loading screen with a progress bar
            int progress = barLevel;
            GameUi.textLines = GameCanvas2.savedTexts;
            int slotX = GameUi.getSlotX(1);
            GameUi.drawWrapped(g, 2, GameUi.areaW + slotX >> 1, GameUi.areaH >> 1, 15, 0, 0, 1);
            int x = GameUi.areaX + 10;
            int y = GameUi.areaY + GameUi.areaH - 3 - 10;
            int w1 = GameUi.areaW - 20;
            GraphicsUtil.setColor(g, 255, 255, 255);
            GraphicsUtil.drawRect(g, x, y, w1 - 1, 9);
            GraphicsUtil.setColor(g, 59, 203, 216);
            // progress + 1 is capped at 4 quarters. With an inner width of 98, barLevel 1 gives 49
            // pixels, and barLevel 3 or more gives the full bar. That frame also ends the loading
            // screen.
            GraphicsUtil.fillRect(g, x + 1, y + 1, (w1 - 2) * Math.min(progress + 1, 4) / 4, 8);
            if (barLevel >= 3) {
                flags2 &= ~0x40;
            }
            return;
        }
        GameUi.textLines = labels2;
        // Only events 6 and 15 paint the scene. Event 11 paints the screen and menu.
        if (eventCount != 6 && eventCount != 15) {
            if (eventCount == 11) {
                GameUi.paintScreen(g);
                paintMenu(g);
            }
            return;
        }
        GameUi.resetBuffer(cursorSprite);
        // With bit 4 set, the scene is skipped unless bit 0x10000 forces one repaint.
        if ((flags2 & 4) == 0 || (flags2 & 0x10000) != 0) {
            flags2 &= ~0x10000;
            GameUi.paintTile(GameUi.layerX, g);
            if ((flags2 & 0x100000) != 0) {
                if (saveData[3] == 0) {
                    // spotlight on the first marked entity
                    int colorIndex = level / 5;
                    for (int i = 0; i < 17; i++) {
                        Actor actor1 = entities[i];
                        if ((actor1.stateBits & 8) != 0 && (actor1.stateBits & 0x10000000) != 0) {
                            // Screen position is layer offset plus the widget origin (record of 26
                            // ints per layer, fields 19/20) plus the pixel position, minus the
                            // widget scroll (fields 10/11). Because + and - bind tighter than <<,
                            // the whole sum is shifted, giving 8.8 fixed point; >> 8 gives pixels
                            // back.
                            actor1.worldX = GameUi.layerXOffset + GameUi.widgetData[26 * GameUi.layerX + 19]
                                    + (actor1.posX2 >> 8) - GameUi.widgetData[26 * GameUi.layerX + 10] << 8;
                            actor1.worldY = GameUi.layerYOffset + GameUi.widgetData[26 * GameUi.layerX + 20]
                                    + (actor1.posY2 >> 8) - GameUi.widgetData[26 * GameUi.layerX + 11] << 8;
                            // Packing x and y into 16-bit halves and unpacking them sign-extends
                            // each to 16 bits.
                            int packed = (actor1.worldX >> 8 & 0xffff) << 16 | actor1.worldY >> 8 & 0xffff;
                            int cx = packed >> 16;
                            short cy = (short) packed;
                            GraphicsUtil.setColor(g, lineWidths[(colorIndex << 1) + 1] >> 16 & 0xff,
                                    lineWidths[(colorIndex << 1) + 1] >> 8 & 0xff, lineWidths[(colorIndex << 1) + 1] & 0xff);
                            int left = cx - 37;
                            int right = left + 74;
                            // The 74 lines run from (cx, 0) to every x in [cx-37, cx+37) on row
                            // cy, filling a beam that narrows to a point at the top. Only the
                            // first matching entity gets one.
                            for (int v = left; v < right; v++) {
                                g.drawLine(cx, 0, v, cy);
                            }
                            GraphicsUtil.setColor(g, lineWidths[colorIndex << 1] >> 16 & 0xff,
                                    lineWidths[colorIndex << 1] >> 8 & 0xff, lineWidths[colorIndex << 1] & 0xff);
                            g.fillArc(left, cy - 11, 74, 22, 0, 360);
                            break;
                        }
                    }
                }
            }
            for (int i = 0; i < 17; i++) {
                Actor actor2 = entities[i];
                if ((actor2.stateBits & 8) != 0 && (actor2.flags & 0x100) != 0) {
                    if (actor2.moveMode != 3) {
                        int mx = GameUi.layerXOffset + GameUi.widgetData[26 * GameUi.layerX + 19]
                                + (actor2.posX2 >> 8) - GameUi.widgetData[26 * GameUi.layerX + 10] << 8;
                        int my = GameUi.layerYOffset + GameUi.widgetData[26 * GameUi.layerX + 20]
                                + (actor2.posY2 >> 8) - GameUi.widgetData[26 * GameUi.layerX + 11] << 8;
                        mx = mx >> 8;
                        my = my >> 8;
                        int frame;
                        if (isActorKind(actor2.kind)) {
                            frame = 5;
                            // mode counts down from 2, so hitCount advances every second paint and
                            // cycles 0 to 3. Other kinds stay on frame 0, frame index 0.
                            actor2.mode--;
                            if (actor2.mode == 0) {
                                actor2.mode = 2;
                                actor2.hitCount++;
                                if (actor2.hitCount >= 4) {
                                    actor2.hitCount = 0;
                                }
                            }
                        } else {
                            frame = 0;
                            actor2.hitCount = 0;
                        }
                        GameUi.drawFrame(g, GameUi.areaX + mx, GameUi.areaY + my, frame, actor2.hitCount, 0,
                                (byte[]) GameUi.frameData[frameIndices[5]]);
                    }
                }
            }
            int count = orderCount;
            // sort the draw order by row, then by column
            for (int i = 0; i < count - 1; i++) {
                for (int j = i + 1; j < count; j++) {
                    int swap = 0;
                    int first = cellValues[i];
                    int second = cellValues[j];
                    int rowFirst = first >> 18 & 0x3ff;
                    int rowSecond = second >> 18 & 0x3ff;
                    if (rowFirst == rowSecond) {
                        if ((first >> 8 & 0x3ff) < (second >> 8 & 0x3ff)) {
                            swap = 1;
                        }
                    } else if (rowFirst > rowSecond) {
                        swap = 1;
                    }
                    if (swap != 0) {
                        cellValues[i] = second;
                        cellValues[j] = first;
                    }
                }
            }
            for (int i = 0; i < count; i++) {
                int index;
                // Low bytes of 17 or more do not name an entity and are skipped.
                if ((index = cellValues[i] & 0xff) < 17) {
                    Actor actor3 = entities[index];
                    if ((actor3.stateBits & 1) != 0) {
                        actor3.worldX = GameUi.layerXOffset + GameUi.widgetData[26 * GameUi.layerX + 19]
                                + (actor3.posX2 >> 8) - GameUi.widgetData[26 * GameUi.layerX + 10] << 8;
                        actor3.worldY = GameUi.layerYOffset + GameUi.widgetData[26 * GameUi.layerX + 20]
                                + (actor3.posY2 >> 8) - GameUi.widgetData[26 * GameUi.layerX + 11] << 8;
                        int ax = actor3.worldX >> 8;
                        int ay = actor3.worldY >> 8;
                        actor3.rig.draw(g, ax, ay);
                        if (actor3.spawnType != 2) {
                            int anchor = actor3.rig.getAnchor(0);
                            int ox = anchor >> 16;
                            actor3.animator2.draw(g, ax + ox, ay + (short) anchor);
                            if ((actor3.stateBits & 0x80000) != 0) {
                                // energy bar
                                anchor = actor3.rig.getAnchor(1);
                                ox = anchor >> 16;
                                short oy = (short) anchor;
                                // Energy 1920 fills all 24 pixels and 960 fills 12. The coloured
                                // part is barFill - 2 wide, so a full bar exactly covers the
                                // 22-pixel track.
                                int barFill = actor3.energy * 24 / 1920;
                                int bx = GameUi.areaX + ax + ox;
                                int by = GameUi.areaY + ay + oy;
                                bx -= 12;
                                GraphicsUtil.setColor(g, 46, 16, 54);
                                GraphicsUtil.fillRect(g, bx, by, 24, 6);
                                GraphicsUtil.fillRect(g, bx - 1, by + 1, 26, 4);
                                GraphicsUtil.setColor(g, 81, 73, 89);
                                GraphicsUtil.fillRect(g, bx + 1, by + 1, 22, 3);
                                int color;
                                if ((actor3.stateBits & 0x400000) != 0) {
                                    // 0xFF808080, the same grey as the pause segment.
                                    color = -8355712;
                                } else {
                                    color = actor3.tint2;
                                }
                                GraphicsUtil.setColor(g, color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff);
                                GraphicsUtil.fillRect(g, bx + 1, by + 1, barFill - 2, 3);
                                if ((actor3.stateBits & 0x800000) != 0) {
                                    // The grey pause segment scales 1920 to 22 pixels and is
                                    // clipped so that it plus the energy fill never passes 22. For
                                    // example, barFill 20 and dx 5 gives dx 2.
                                    int dx = actor3.pauseTimer * 22 / 1920;
                                    if (barFill + dx > 22) {
                                        dx = 22 - barFill;
                                    }
                                    GraphicsUtil.setColor(g, 128, 128, 128);
                                    GraphicsUtil.fillRect(g, bx + 1 + barFill, by + 1, dx, 3);
                                }
                                anchor = actor3.rig.getAnchor(2);
                                int ix = anchor >> 16;
                                short iy = (short) anchor;
                                if ((actor3.stateBits & 0xc00000) == 0) {
                                    int animId;
                                    int animFrame;
                                    if ((actor3.stateBits & 0x8000) == 0) {
                                        // aiState counts paint calls. Every 4th call toggles
                                        // blinkFrame between 0 and 1.
                                        actor3.aiState--;
                                        if (actor3.aiState == 0) {
                                            actor3.aiState = 4;
                                            actor3.blinkFrame++;
                                            if (actor3.blinkFrame >= 2) {
                                                actor3.blinkFrame = 0;
                                            }
                                        }
                                        GameUi.drawFrame(g, GameUi.areaX + ax + ix, GameUi.areaY + ay + iy, 134,
                                                actor3.blinkFrame, 0, (byte[]) GameUi.frameData[frameIndices[3]]);
                                        animId = 134;
                                        animFrame = actor3.blinkFrame;
                                    } else {
                                        // Bit 0x8000 is one-shot: frame 18 shows for a single
                                        // paint, then the blink cycle resumes.
                                        actor3.stateBits &= ~0x8000;
                                        GameUi.drawFrame(g, GameUi.areaX + ax + ix, GameUi.areaY + ay + iy, 0, 18, 0,
                                                (byte[]) GameUi.frameData[frameIndices[3]]);
                                        animId = 0;
                                        animFrame = 18;
                                    }
                                    int offset = GameUi.readFrameOffset(animId, animFrame,
                                            (byte[]) GameUi.frameData[frameIndices[3]]);
                                    // The goal icon sits at an offset read from the frame just
                                    // drawn. Goal 2 uses frame 4, goal 3 uses frame 5, and so on.
                                    GameUi.drawFrame(g, GameUi.areaX + ax + (ix + (offset >> 16)),
                                            GameUi.areaY + ay + (iy + (short) offset), 0, 4 + (actor3.goal - 2), 0,
                                            (byte[]) GameUi.frameData[frameIndices[3]]);
                                } else if ((actor3.stateBits & 0x400000) != 0) {
                                    if ((actor3.stateBits & 0x8000) != 0) {
                                        Actor.drawIcon(g, GameUi.areaX + ax + ix, GameUi.areaY + ay + iy);
                                        actor3.stateBits &= ~0x8000;
                                    } else {
                                        // Frame 1 is passed with no Graphics ahead of the sectors,
                                        // which size themselves from GameUi.maxX. Keep this order.
                                        GameUi.drawFrame(null, 0, 0, 0, 1, 0, (byte[]) GameUi.frameData[frameIndices[3]]);
                                        GameUi.fillSector(g, GameUi.areaX + ax + ix, GameUi.areaY + ay + iy, GameUi.maxX,
                                                GameUi.maxX, 0, 256, -11450023);
                                        int inner = GameUi.maxX - 6;
                                        GameUi.fillSector(g, GameUi.areaX + ax + ix, GameUi.areaY + ay + iy, inner, inner,
                                                64, actor3.speedStep, -12858408);
                                        GameUi.drawFrame(g, GameUi.areaX + ax + ix, GameUi.areaY + ay + iy, 0, 1, 0,
                                                (byte[]) GameUi.frameData[frameIndices[3]]);
                                    }
                                    drawSprite(g, actor3.slot);
                                } else if ((actor3.stateBits & 0x800000) != 0) {
                                    if ((actor3.stateBits & 0x8000) != 0) {
                                        Actor.drawIcon(g, GameUi.areaX + ax + ix, GameUi.areaY + ay + iy);
                                        actor3.stateBits &= ~0x8000;
                                    }
                                    drawSprite(g, actor3.slot);
                                }
                            } else if ((actor3.stateBits & 0x200000) != 0) {
                                GameUi.drawFrame(null, 0, 0, 0, 1, 0, (byte[]) GameUi.frameData[frameIndices[3]]);
                                anchor = actor3.rig.getAnchor(2);
                                int ix = anchor >> 16;
                                short iy = (short) anchor;
                                GameUi.fillSector(g, GameUi.areaX + ax + ix, GameUi.areaY + ay + iy, GameUi.maxX,
                                        GameUi.maxX, 0, 256, -11450023);
                                int inner = GameUi.maxX - 6;
                                GameUi.fillSector(g, GameUi.areaX + ax + ix, GameUi.areaY + ay + iy, inner, inner, 64,
                                        actor3.speedStep, -12858408);
                                GameUi.drawFrame(g, GameUi.areaX + ax + ix, GameUi.areaY + ay + iy, 0, 1, 0,
                                        (byte[]) GameUi.frameData[frameIndices[3]]);
                                drawSprite(g, actor3.slot);
                            } else if ((actor3.stateBits & 0x2000000) != 0 && actor3.moveMode == 0) {
                                // "+value" popup text
                                int lineH = GameUi.getFontHeight(2) - 4;
                                // With no Graphics these calls only measure, so the text can be
                                // centred on the popup position.
                                int textW = GameUi.drawChar(null, '+', 0, 0, 2, true)
                                        + GameUi.drawNumber(null, actor3.popupValue, 0, 0, 0, 2);
                                // popupX << 8 >> 8 sign-extends the low 24 bits.
                                int px = GameUi.layerXOffset + GameUi.widgetData[26 * GameUi.layerX + 19]
                                        + (popupX << 8 >> 8) - GameUi.widgetData[26 * GameUi.layerX + 10] << 8;
                                int py = GameUi.layerYOffset + GameUi.widgetData[26 * GameUi.layerX + 20]
                                        + (popupY << 8 >> 8) - GameUi.widgetData[26 * GameUi.layerX + 11] << 8;
                                int tx = px >> 8;
                                int ty = py >> 8;
                                int nextX = GameUi.drawChar(g, '+', tx - (textW >> 1), ty - lineH, 2, true);
                                GameUi.drawNumber(g, actor3.popupValue, nextX, ty - lineH, 0, 2);
                            }
                        }
                    }
                }
            }
            // Entities 1 to 16 only. Anchors 3 to 6 pair with bars[2] to bars[5].
            for (int i = 0; i < 16; i++) {
                Actor actor4 = entities[i + 1];
                if ((actor4.stateBits & 8) != 0) {
                    if ((actor4.stateBits & 1) != 0 && (actor4.stateBits & 0x100000) != 0 && actor4.spawnType == 1) {
                        int ax = actor4.worldX >> 8;
                        int ay = actor4.worldY >> 8;
                        for (int part = 3; part <= 6; part++) {
                            int anchor = actor4.rig.getAnchor(part);
                            int ox = anchor >> 16;
                            short oy = (short) anchor;
                            int frame;
                            // Adding 8 selects the dimmed variant. Part 4 dims when baseA equals
                            // baseB for the actor's goal. Parts 5 and 6 dim when bonusX or bonusY
                            // is zero.
                            if (part == 4) {
                                frame = 4 + (actor4.goal - 2);
                                if (baseA[actor4.goal] == baseB[actor4.goal]) {
                                    frame += 8;
                                }
                            } else {
                                frame = 0 + (part - 3);
                                if (part == 5 && bonusX == 0) {
                                    frame += 8;
                                } else if (part == 6 && bonusY == 0) {
                                    frame += 8;
                                }
                            }
                            ActorSprite actorSprite1 = (ActorSprite) bars[2 + (part - 3)];
                            // The animation is only reselected while the sprite is idle, so a
                            // running one is not restarted. The odd index marks the part the actor
                            // faces.
                            if (!actorSprite1.active) {
                                if (frame > 9) {
                                    actorSprite1.setFrameIndex(-1, actor4.heading == part - 3 ? 3 : 2);
                                } else {
                                    actorSprite1.setFrameIndex(-1, actor4.heading == part - 3 ? 1 : 0);
                                }
                            }
                            actorSprite1.paint(g, 0, ax + ox, ay + oy, 0, 0, cursorSprite);
                            int fx = ox + actorSprite1.getOffsetX();
                            int fy = oy + actorSprite1.getOffsetY();
                            GameUi.drawFrame(g, GameUi.areaX + ax + fx, GameUi.areaY + ay + fy, 0, frame, 0,
                                    (byte[]) GameUi.frameData[frameIndices[3]]);
                        }
                    }
                }
            }
            GameUi.paintBorders(g);
            paintMenu(g);
        }
        if ((flags2 & 4) != 0) {
            drawHeader(g, GameUi.areaH - (GameUi.spriteLineSize + 1));
        }
        // Event 15 re-centres an area of height layoutValues[54] and returns before the corner
        // bars.
        if (eventCount == 15) {
            GameUi.areaW = savedWidth;
            GameUi.areaH = GameUi.layoutValues[54];
            GameUi.areaY = GameUi.screenH - GameUi.areaH >> 1;
            GameUi.paintScreen(g);
            return;
        }
        int w = GameCanvas2.screenWidth;
        int h = GameCanvas2.screenHeight;
        EntityTable drawingSurface = cursorSprite;
        // barRight is drawn at the bottom-left corner and barLeft at the bottom-right.
        if (GameUi.selectedCol != -1) {
            int y = h - barRight.height;
            barRight.paint(g, 0, 0, y, 0, 0, drawingSurface);
        }
        if (GameUi.selectedRow != -1) {
            int x = w - barLeft.width;
            int y = h - barLeft.height;
            barLeft.paint(g, 0, x, y, 0, 0, drawingSurface);
        }
    }

    private static void bindBarSprites() {
        barLeft = (ActorSprite) bars[0];
        barRight = (ActorSprite) bars[1];
    }

    private static void updateBarVisibility() {
        GameUi.selectedCol = -1;
        GameUi.selectedRow = -1;
        if ((flags2 & 4) != 0) {
            GameUi.selectedCol = 1;
        } else if (181 + level != 204) {
            GameUi.selectedRow = 3;
        }

        barLeft.setActive(GameUi.selectedRow != -1);
        barRight.setActive(GameUi.selectedCol != -1);

        // The animation is reset only when the selection changes. The null-Graphics paint with
        // mode 4 runs without drawing.
        if (GameUi.selectedCol != -1 && GameUi.selectedCol != barRight.index) {
            barRight.setAnimation(GameUi.selectedCol);
            barRight.paint(null, 4, 0, 0, 0, 0, null);
        }
        if (GameUi.selectedRow != -1 && GameUi.selectedRow != barLeft.index) {
            barLeft.setAnimation(GameUi.selectedRow);
            barLeft.paint(null, 4, 0, 0, 0, 0, null);
        }
    }

    private static void resetRoundState() {
        coinCombo = 0;
        // Sets bit 0x100 and clears bit 0x400 in one expression.
        flags2 = (flags2 |= 0x100) & ~0x400;
        activeSpawnCount = 0;
        liveEntityCount = 0;
        pathIndex = -1;
    }

    private static void updateRecord(boolean demoCompleted) {
        if (saveData[3] == 0) {
            if (demoCompleted) {
                // In this mode, records change only after a completed run. Reaching the level's
                // threshold (column 2) stores the bonus totals in bytes 21 and 22.
                if (lastRoundScore >= getStateEntry(level, 2)) {
                    saveData[21] = (byte) (bonusX + getStateEntry(level, 6));
                    saveData[22] = (byte) (bonusY + getStateEntry(level, 7));
                }
                // stored best score, little-endian
                int bestScore = ((saveData[23 + (level << 2) + 3] & 0xff) << 24)
                        + ((saveData[23 + (level << 2) + 2] & 0xff) << 16)
                        + ((saveData[23 + (level << 2) + 1] & 0xff) << 8)
                        + (saveData[23 + (level << 2)] & 0xff);
                // Level n's best score is the 4 bytes at 23 + 4n, read little-endian. Level 0 uses
                // 23-26 and level 19 uses 99-102.
                if (lastRoundScore > bestScore) {
                    GameUi.writeInt(saveData, 23 + (level << 2), lastRoundScore);
                    return;
                }
            }
        } else {
            // Levels from 20 keep their scores at 7 + 4 * (level - 20). A new record raises bit
            // 0x200000.
            int score = ((saveData[7 + (level - 20 << 2) + 3] & 0xff) << 24)
                    + ((saveData[7 + (level - 20 << 2) + 2] & 0xff) << 16)
                    + ((saveData[7 + (level - 20 << 2) + 1] & 0xff) << 8)
                    + (saveData[7 + (level - 20 << 2)] & 0xff);
            if (lastRoundScore > score) {
                GameUi.writeInt(saveData, 7 + (level - 20 << 2), lastRoundScore);
                flags2 |= 0x200000;
            }
        }
    }

    private static void initEntries(int count) {
        // Slots below 2 * count keep their values. The rest, and every spawn entry, become -1.
        for (int i = count << 1; i < slotPositions.length; i++) {
            slotTypes[i] = -1;
            slotStates[i] = -1;
            slotPositions[i] = -1;
            slotTargets[i] = -1;
            slotTimers[i] = -1;
            slotValues[i] = -1;
            slotCounts[i] = -1;
            slotLinks[i] = -1;
        }
        for (int i = 0; i < spawnEntries.length; i++) {
            spawnEntries[i] = -1;
        }
        // Level 23 gets no spawn entries.
        if (181 + level == 204) {
            return;
        }
        int entryCount = getStateEntry(level, 8);
        if (saveData[3] == 0) {
            int outerLevelCount = 0;
            for (int i = 0; i < level; i++) {
                outerLevelCount += getStateEntry(i, 8);
            }
            // Each entry is 10 bytes of entryData, placed after all earlier levels' entries. If
            // levels 0 and 1 have 3 and 4 entries, level 2 starts at 70.
            int offset = outerLevelCount * 10;
            int i = 0;
            while (i < entryCount) {
                spawnEntries[i] = offset;
                i++;
                offset += 10;
            }
        } else {
            // Columns 13 and 14 are 1-based bounds. Entries come from levels firstLevel up to
            // lastLevel - 1.
            int firstLevel = getStateEntry(level, 13) - 1;
            int lastLevel = getStateEntry(level, 14) - 1;
            int skipped = 0;
            for (int i = 0; i < firstLevel; i++) {
                skipped += getStateEntry(i, 8);
            }
            int outerLevelCount = skipped * 10;
            int range = 0;
            for (int i = firstLevel; i < lastLevel; i++) {
                range += getStateEntry(i, 8);
            }
            // pick distinct random entries from the level range
            int filled = 0;
            // Draws until entryCount distinct entries are found, rejecting repeats and entries
            // whose kind byte passes isActorKind. The range must hold at least that many eligible
            // entries, or this never ends.
            do {
                int entry = outerLevelCount + GameUi.randomInt(range) * 10;
                int k;
                for (k = 0; k < spawnEntries.length && spawnEntries[k] != entry; k++) {
                }
                if (k == spawnEntries.length && !isActorKind(entryData[entry + 1])) {
                    spawnEntries[filled] = entry;
                    filled++;
                }
            } while (filled < entryCount);
        }
        cursorA = 0;
        selected = computeSlot(true);
    }

    /**
     * Returns a slot number times 16.
     */
    private static int computeSlot(boolean first) {
        int i;
        if (saveData[3] == 0) {
            i = getTileData(0, cursorA) & 0xff;
        } else if (first) {
            i = 1;
        } else if ((i = getStateEntry(level, 11) - countA2) < getStateEntry(level, 12)) {
            i = getStateEntry(level, 12);
        } else {
            countA2++;
        }
        return i << 4;
    }

    private static int recordChecksum() {
        int itemIndex = 0;
        int n = 0;
        int i = 0;
        // Sums the 20 stored best scores at bytes 23 to 102. The int sum wraps on overflow.
        while (i < 20) {
            n += ((saveData[itemIndex + 23 + 3] & 0xff) << 24) + ((saveData[itemIndex + 23 + 2] & 0xff) << 16)
                    + ((saveData[itemIndex + 23 + 1] & 0xff) << 8) + (saveData[itemIndex + 23] & 0xff);
            i++;
            itemIndex += 4;
        }
        return n;
    }

    private static int spawnSprite(int heading, int spawnType, int x, int y, int skillEnergy) {
        int i = 0;
        int newSlot;
        // Slot 0 is never handed out. The first free slot among 1 to 16 is taken.
        while (true) {
            if (i >= 16) {
                newSlot = -1;
                break;
            }
            if ((entities[i + 1].stateBits & 8) == 0) {
                newSlot = i + 1;
                break;
            }
            i++;
        }
        int slot = newSlot;
        Actor actor = entities[slot];
        // Position goes in as 8.8 fixed point, and the id is the slot plus 10000.
        gridCells[0] = x << 8;
        gridCells[1] = y << 8;
        gridCells[2] = 1;
        gridCells[3] = spawnType;
        gridCells[4] = slot + 10000;
        gridCells[5] = skillEnergy;
        gridCells[6] = heading;
        actor.loadState(gridCells);
        setSampleBuffer(actor.spawnType, actor.startTile, frameIndices[actor.headSprite]);
        actor.respawn();
        return slot;
    }
}
