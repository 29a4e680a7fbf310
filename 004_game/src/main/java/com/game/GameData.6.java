package com.game;

import javax.microedition.lcdui.Graphics;

/**
 * Static game state plus the save record code, the follow camera, the layer stack, the sprite
 * slots and the hit regions. All members are static, so every caller shares one copy.
 */
final class GameData implements ScreenHolder, PaletteData, Paintable, Palette, Resettable {
    static int mode;
    static int subMode;
    static int frameCount;
    static int tick;
    static int timer;
    static byte[] byteTable;
    static int[] intTable;
    static byte[] directionAngles;
    static int[] resourceIds;
    static Actor[] actors;
    static int[] slotValues;
    static int cursor;
    static int selection;
    static short[] charStats;
    static short[] slotFrames;
    static short[] itemStats;
    static short[] skillStats;
    static short[] entryTable;
    static short[] mapData;
    static int[] scores;
    static int uiFlags;
    static int nextPhase;
    private static String[] labels;
    static int stage;
    static int[] rowOffsets;
    static int[] columnOffsets;
    static int[] widths;
    static int[] heights;
    static int[] colors;
    private static int lastIndex;
    static BaseItem[] items;
    static int[] states;
    private static BaseItem activeItem;
    private static Animator cursorAnimator;
    static byte[] flagBits;
    static byte[] saveBytes;
    static byte[] recordBuffer;
    private static int saveSize;
    private static int recordSize;
    private static int flagOffset;
    private static int headerCount;
    private static int flagCount;
    private static int itemCount;
    private static int eventCount;
    private static int saveFlags;
    static int savedMode;
    public static int cameraTarget;
    public static boolean cameraFrozen;
    private static int cameraAngle;
    private static int cameraDirection;
    private static int offsetX;
    private static int offsetY;
    private static int targetOffsetX;
    private static int targetOffsetY;
    private static int cameraX;
    private static int cameraY;
    private static int selectedEntry;
    private static int entryFocus;
    static int entryType;
    static BaseItem[] layers;
    static int layerTop;
    private static int[] groupCapacity;
    private static int[] groupUsed;
    private static int[] slotKinds;
    private static int[] slotPositions;
    private static int[] slotSizes;
    private static int[] slotFrameValues;
    private static int[] boundIds;
    private static int[] altBoundIds;
    private static int[] regions;
    private static int[] slotOwners;
    static int[] markers;
    static int[] slotFlags;
    private static Animator[] slotAnimators;
    private static int lockFlags;
    private static int lockTimer;
    private static int progressValue;
    static ActorSprite mainSprite;
    static ActorSprite subSprite;
    static int waitFrames;
    static Animator animator;
    static int[][] grid;
    private static BaseItem focusItem;
    static String[] messages;

    static void markFlag(int flagIndex) {
        // Leaves exactly one entry set to 1 and all the others at 0.
        for (int i = 0; i < GameUi.flagList.count; i++) {
            GameUi.flagList.values[i] = 0;
        }
        GameUi.flagList.values[flagIndex] = 1;
    }

    static boolean loadHeader() {
        ByteCursor datacursor;
        // If the stream does not load, flagBits is left as it was and the counts keep their
        // current values for the sizes below.
        if ((datacursor = FlagTable.loadDataStream(75)) != null) {
            byte[] header = FlagTable.readBytes(datacursor, FlagTable.entrySize(datacursor.size));
            datacursor.data = null;
            FlagTable.setBitBuffer(header);
            headerCount = FlagTable.readBits(8);
            flagCount = FlagTable.readBits(16);
            itemCount = FlagTable.readBits(16);
            eventCount = FlagTable.readBits(16);
            flagCount = 127;
            // flagBits is the header followed by one bit per flag. With 127 flags that is 134 >> 3
            // = 16 more bytes.
            flagBits = new byte[header.length + (flagCount + 7 >> 3)];
            System.arraycopy(header, 0, flagBits, 0, header.length);
        }
        // Block sizes are rounded up to whole bytes
        saveSize = 121 + (itemCount + 7 >> 3);
        // This block holds two bits per header entry. For example, 10 entries take (20 + 7) >> 3 =
        // 3 bytes.
        saveSize += 2 * headerCount + 7 >> 3;
        // Remember where the flag block starts inside saveBytes. selectEntry passes this offset to
        // checkEntry.
        flagOffset = saveSize;
        saveSize += flagCount + 7 >> 3;
        saveSize += itemCount + 7 >> 3;
        saveSize += eventCount + 7 >> 3;
        recordSize = saveSize;
        // The record is the save data plus a 13-byte header.
        recordBuffer = new byte[recordSize + 13];
        saveBytes = new byte[saveSize];
        FlagTable.loadSave(recordBuffer);
        FlagTable.setBitBuffer(recordBuffer);
        FlagTable.bitPosition = 0;
        byte gametrmode = (byte) FlagTable.readBits(8);
        byte gamemode = (byte) FlagTable.readBits(8);
        byte appversion = (byte) FlagTable.readBits(8);
        saveFlags = (byte) FlagTable.readBits(8);
        savedMode = (byte) FlagTable.readBits(8);
        int datasum = (FlagTable.readBits(16) << 16) + FlagTable.readBits(16);
        boolean recordsv;
        // A record is accepted only if its first three bytes are 6, 16 and 1, the same values
        // packState writes, and its checksum matches.
        if (recordsv = (gametrmode == 6 && gamemode == 16 && appversion == 1)) {
            // The checksum adds up recordSize + 4 bytes starting at byte 9, which runs to index
            // recordSize + 12, the last byte of recordBuffer.
            recordsv = checksum(recordSize + 4) == datasum;
        }
        if (recordsv) {
            FlagTable.loadSave(recordBuffer);
            transferData(0, 0);
        } else {
            for (int i = 0; i < recordBuffer.length; i++) {
                recordBuffer[i] = 0;
            }
            for (int i = 0; i < saveBytes.length; i++) {
                saveBytes[i] = 0;
            }
            savedMode = 1;
            saveFlags = 0;
            saveBytes[1] = 0;
        }
        return recordsv;
    }

    static void packState() {
        // Copy saveBytes into the record before the checksum is taken, because the sum covers
        // those bytes.
        transferData(0, 1);
        FlagTable.setBitBuffer(recordBuffer);
        FlagTable.bitPosition = 0;
        FlagTable.writeBits(6, 8);
        FlagTable.writeBits(16, 8);
        FlagTable.writeBits(1, 8);
        // Bit 0 of saveFlags is set on every save.
        saveFlags |= 1;
        FlagTable.writeBits(saveFlags, 8);
        FlagTable.writeBits(savedMode, 8);
        int sum = checksum(recordSize + 4);
        // The 32-bit sum is written as two 16-bit halves, the same way loadHeader reads it back.
        FlagTable.writeBits(sum >> 16, 16);
        FlagTable.writeBits(sum & 0xffff, 16);
        FlagTable.saveData(recordBuffer);
    }

    private static boolean testFlag(int itemstep) {
        FlagTable.setBitBuffer(flagBits);
        // The flags follow 7 + 4 * headerCount bytes of header. For example, headerCount 3 puts
        // bit 0 at bit 152.
        FlagTable.bitPosition = (7 + (headerCount << 2) << 3) + itemstep;
        if (FlagTable.readBits(1) != 0) {
            return true;
        }
        return false;
    }

    private static void setFlag(int itemstep, boolean b) {
        FlagTable.setBitBuffer(flagBits);
        FlagTable.bitPosition = (7 + (headerCount << 2) << 3) + itemstep;
        FlagTable.writeBits(1, 1);
    }

    private static void transferData(int stepindex, int transfermode) {
        FlagTable.setBitBuffer(recordBuffer);
        // The data block starts at byte 13, that is bit 104, after the 13-byte record header.
        FlagTable.bitPosition = 13 + 0 * saveSize << 3;
        // Mode 0 reads the record into saveBytes, and mode 1 writes saveBytes into the record. Any
        // other mode does nothing.
        if (transfermode == 0) {
            for (int i = 0; i < saveSize; i++) {
                saveBytes[i] = (byte) FlagTable.readBits(8);
            }
            return;
        }
        if (transfermode == 1) {
            for (int i = 0; i < saveSize; i++) {
                FlagTable.writeBits(saveBytes[i] & 0xff, 8);
            }
        }
    }

    private static int checksum(int len) {
        int sum = 0;
        for (int i = 9; i < len + 9; i++) {
            sum += recordBuffer[i] & 0xff;
        }
        return sum;
    }

    private static void clearAnimBytes() {
        // Clears byte 3, bits 1 and 2 of byte 0, and bytes 19 to 22.
        saveBytes[3] = 0;
        saveBytes[0] &= ~6;
        for (int i = 19; i < 23; i++) {
            saveBytes[i] = 0;
        }
    }

    static void setTarget(int entitySlot, int column, int i2) {
        cameraTarget = entitySlot;
        cameraFrozen = false;
        if (cameraTarget != -1) {
            cameraX = actors[cameraTarget].x + offsetX;
            cameraY = actors[cameraTarget].y + offsetY;
            // direction is a bit index and cameraDirection is the matching one-bit mask. Each
            // facing sets an angle on a 256-step circle and a 6144 offset along one axis, which is
            // 24 pixels after the >> 8 in moveCamera.
            if (((cameraDirection = 1 << actors[cameraTarget].direction) & 8) != 0) {
                cameraAngle = 128;
                offsetX = -6144;
                targetOffsetX = -6144;
                offsetY = 0;
                targetOffsetY = 0;
            } else if ((cameraDirection & 2) != 0) {
                cameraAngle = 0;
                offsetX = 6144;
                targetOffsetX = 6144;
                offsetY = 0;
                targetOffsetY = 0;
            } else if ((cameraDirection & 1) != 0) {
                cameraAngle = 192;
                offsetX = 0;
                targetOffsetX = 0;
                offsetY = -6144;
                targetOffsetY = -6144;
            } else {
                cameraAngle = 64;
                offsetX = 0;
                targetOffsetX = 0;
                offsetY = 6144;
                targetOffsetY = 6144;
            }
        } else {
            // With no target, the camera stays at the given column with y 0, and i2 is taken as
            // the direction bit.
            cameraX = column;
            cameraY = 0;
            cameraDirection = 1 << i2;
        }
        updateCamera(true);
    }

    private static void updateCamera(boolean foreIni) {
        int targetAngle = 0;
        // In UI state 30 the camera only moves when the update is forced.
        if (GameUi.state == 30 && !foreIni) {
            return;
        }
        if (cameraFrozen) {
            return;
        }
        int centerX;
        int centerY;
        if (cameraTarget != -1) {
            int diffX = cameraX - actors[cameraTarget].x >> 8;
            int diffY = cameraY - actors[cameraTarget].y >> 8;
            // This is the squared pixel distance, so 400 means 20 pixels.
            int distance = diffX * diffX + diffY * diffY;
            // A changed facing only moves the camera once the target is far enough away
            if (1 << actors[cameraTarget].direction != cameraDirection) {
                if (distance <= 400) {
                    return;
                }
                cameraDirection = 1 << actors[cameraTarget].direction;
            }
            // directionAngles is indexed by the direction mask, not by the bit index.
            targetAngle = directionAngles[cameraDirection] & 0xff;
            if (!foreIni) {
                moveCamera(foreIni);
            }
            if (targetAngle < 0) {
                targetAngle += 256;
            }
            if (targetAngle > 256) {
                targetAngle -= 256;
            }
            offsetX = targetOffsetX;
            offsetY = targetOffsetY;
            centerX = 6144 * FlagTable.cosTable[(targetAngle < 0 ? -targetAngle : targetAngle) & 0xff] >> 16;
            // Taking the cosine of 64 - angle, a quarter turn away, gives the second axis.
            centerY = 6144 * FlagTable.cosTable[(64 - targetAngle < 0 ? targetAngle - 64 : 64 - targetAngle) & 0xff] >> 16;
        } else {
            if (!foreIni) {
                moveCamera(foreIni);
            }
            offsetX = targetOffsetX;
            offsetY = targetOffsetY;
            centerY = 0;
            centerX = 0;
        }
        int anglesp = 0;
        if (foreIni) {
            targetOffsetX = centerX;
            targetAngle = 0;
        } else {
            // Each step covers a quarter of the remaining gap, at most 512. For example, a gap of
            // 4000 moves 512, while a gap of 40 gives 10 and snaps to the target.
            if ((anglesp = Math.abs(targetOffsetX - centerX >> 2)) > 512) {
                anglesp = 512;
            }
            if (offsetX < centerX) {
                targetOffsetX += anglesp;
            } else if (offsetX > centerX) {
                targetOffsetX -= anglesp;
            }
        }
        // A step under 16 snaps the offset straight to its target. A forced update has a step of
        // 0, so it always snaps.
        if (anglesp < 16) {
            targetOffsetX = centerX;
        }
        if (foreIni) {
            targetOffsetY = centerY;
        } else {
            if ((anglesp = Math.abs(targetOffsetY - centerY >> 2)) > 512) {
                anglesp = 512;
            }
            if (offsetY < centerY) {
                targetOffsetY += anglesp;
            } else if (offsetY > centerY) {
                targetOffsetY -= anglesp;
            }
        }
        if (anglesp < 16) {
            targetOffsetY = centerY;
        }
        // Within 32 steps the angle snaps. Otherwise it turns 32 steps the shorter way. For
        // example, from 16 toward 192 the forward way is 176 and the back way is 80, so it goes to
        // -16, which wraps to 240.
        if (cameraAngle <= targetAngle + 32 && cameraAngle >= targetAngle - 32) {
            cameraAngle = targetAngle;
        } else {
            // Turn by the shorter way round a 256-step circle
            int deg = targetAngle - cameraAngle;
            int deg2 = cameraAngle - targetAngle;
            if (deg < 0) {
                deg += 256;
            }
            if (deg2 < 0) {
                deg2 += 256;
            }
            if (deg < deg2) {
                cameraAngle += 32;
            } else {
                cameraAngle -= 32;
            }
        }
        if (cameraAngle < 0) {
            cameraAngle = 256 + cameraAngle;
        }
        if (cameraAngle > 256) {
            cameraAngle -= 256;
        }
        if (foreIni) {
            offsetX = targetOffsetX;
            offsetY = targetOffsetY;
            moveCamera(foreIni);
        }
    }

    private static void moveCamera(boolean shift) {
        if (cameraTarget != -1) {
            int aimX = actors[cameraTarget].x;
            int aimY = actors[cameraTarget].y;
            int moveX;
            // Each call moves at most 2048 (8 pixels) per axis. The camera jumps straight to the
            // target when it is within 256 (1 pixel) or when shift is set.
            if ((moveX = Math.abs(cameraX - aimX)) >= 256 && !shift) {
                if (moveX > 2048) {
                    moveX = 2048;
                }
                if (aimX > cameraX) {
                    cameraX += moveX;
                } else {
                    cameraX -= moveX;
                }
            } else {
                cameraX = aimX;
            }
            int moveY;
            if ((moveY = Math.abs(cameraY - aimY)) >= 256 && !shift) {
                if (moveY > 2048) {
                    moveY = 2048;
                }
                if (aimY > cameraY) {
                    cameraY += moveY;
                } else {
                    cameraY -= moveY;
                }
            } else {
                cameraY = aimY;
            }
        }
        // The layer is placed in whole pixels, 20 pixels above the camera point.
        GameUi.layerX(GameUi.layerXOffset, cameraX + offsetX >> 8, (cameraY + offsetY >> 8) - 20);
    }

    static boolean tryStart(boolean foreStart) {
        if (GameUi.dialogDone()) {
            if (foreStart) {
                FlagTable.unloadChunk(2);
                uiFlags = (uiFlags & ~0x10004) | 2;
                // This is only true when stage is 23.
                if (181 + stage == 204) {
                    nextPhase = 4;
                }
            }
            selectedEntry = -1;
            return true;
        }
        // While the dialog is still open, state 31 moves on to 34.
        if (GameUi.state == 31) {
            GameUi.state = 34;
        }
        return false;
    }

    private static void drawHeader(Graphics g, int ui_y) {
        if ((GameUi.textFlags & 1) != 0 && GameUi.state == 34 && (GameUi.textFlags & 2) != 0 && GameUi.state == 34) {
            GameUi.activeLines = GameUi.pendingLines;
            int line = GameUi.lineIndex;
            if (line >= GameUi.lineCount) {
                line = GameUi.lineCount - 1;
            }
            GameUi.drawText(null, 0, 0, line, true);
            GraphicsUtil.setColor(g, 255, 255, 255);
            GraphicsUtil.fillRoundBorder(g, GameUi.boxX, GameUi.boxY + ui_y, GameUi.boxWidth, 1);
            GraphicsUtil.setColor(g, 245, 172, 32);
            GraphicsUtil.fillRoundBorder(g, GameUi.boxX, GameUi.boxY + ui_y + 1, GameUi.boxWidth, 4);
            GraphicsUtil.setColor(g, 193, 199, 204);
            GraphicsUtil.fillRoundBorder(g, GameUi.boxX, GameUi.boxY + ui_y + 5, GameUi.boxWidth, 2);
            GraphicsUtil.setColor(g, 225, 240, 223);
            GraphicsUtil.fillRoundBorder(g, GameUi.boxX, GameUi.boxY + ui_y + 7, GameUi.boxWidth, GameUi.boxHeight - 12 + 1);
            GameUi.drawText(g, 40, ui_y + 7 - 1, line, false);
            if (GameUi.scrollOffset != 0) {
                GameUi.scrollOffset += 2;
            }
        }
        if (GameUi.speaker >= 0) {
            int actorIndex;
            if (GameUi.speaker == 0) {
                actorIndex = actorIndexFor(GameUi.speaker);
            } else {
                actorIndex = actorIndexFor(entryType);
            }
            Actor speaker = actors[actorIndex];
            int labelWidth = speaker.drawLabel(null, 0, 0, 0);
            int top = GameUi.headerHeight - 5;
            if ((GameUi.textFlags & 0x40) != 0) {
                uiFlags |= 0x10000;
                GameUi.portraitX = (GameUi.textFlags & 0x80) != 0 ? GameUi.boxWidth - labelWidth : 0;
                GameUi.textFlags &= ~0x40;
            }
            int anchor = GameUi.portraitX == 0 ? 0 : 2;
            speaker.drawLabel(g, GameUi.boxX + GameUi.portraitX + (labelWidth >> 1), GameUi.boxY + top, anchor);
        }
        int top = GameUi.headerHeight - 5;
        GraphicsUtil.setColor(g, 255, 255, 255);
        GraphicsUtil.fillRoundBorder(g, GameUi.boxX, GameUi.boxY + top, GameUi.boxWidth, 1);
        GraphicsUtil.setColor(g, 245, 172, 32);
        GraphicsUtil.fillRoundBorder(g, GameUi.boxX, GameUi.boxY + top + 1, GameUi.boxWidth, 4);
    }

    static void setWidth(int width) {
        GameUi.layoutText(width);
        // Each text row adds 4, on top of a base of 18. For example, 3 rows give a height of 30.
        GameUi.boxHeight = (GameUi.rowCount << 2) + 18;
        uiFlags |= 4;
    }

    private static int chooseEntry(int type, int col) {
        int strachoffset;
        if (type >= 4) {
            if ((strachoffset = getTileData(8, type - 4)) != -1) {
                // Tile entries are rows of 21 shorts in entryTable, indexed by col.
                strachoffset = entryTable[strachoffset * 21 + col];
            }
        } else {
            strachoffset = getStateEntry(stage, col);
        }
        if (strachoffset != -1) {
            setFlag(strachoffset, true);
        }
        return strachoffset;
    }

    private static int selectEntry(int type, int col, int io_focuslocare) {
        // No entry can be chosen while save byte 3 is nonzero.
        if (saveBytes[3] != 0) {
            return -1;
        }
        int strachoffset;
        if (type >= 4) {
            if ((strachoffset = getTileData(8, type - 4)) != -1) {
                strachoffset = entryTable[strachoffset * 21 + col];
            }
        } else if (col == 16) {
            // Until progressValue reaches this stage's entry 1, column 16 gives entry 124.
            if (progressValue < getStateEntry(stage, 1)) {
                strachoffset = 124;
            } else {
                strachoffset = getStateEntry(stage, col);
            }
        } else {
            strachoffset = getStateEntry(stage, col);
        }
        if (strachoffset != -1) {
            // Returns -1 for an entry whose flag is already set and that checkEntry also accepts.
            if (testFlag(strachoffset) && GameUi.checkEntry(saveBytes, strachoffset, flagOffset)) {
                return -1;
            }
            selectedEntry = strachoffset;
            entryFocus = io_focuslocare;
            entryType = type;
            GameUi.textFlags &= ~0x40;
            GameUi.portraitX = 0;
            actors[0].flags &= ~0x10000;
            // removeLock(10) clears lock bits 0 and 1.
            removeLock(10);
        }
        return strachoffset;
    }

    static BaseItem newLayer() {
        pushLayer(0);
        return layers[layerTop];
    }

    static BaseItem newLayerWith(int layerWidth) {
        pushLayer(9);
        ((ActorSprite) layers[layerTop]).setSize(layerWidth);
        return layers[layerTop];
    }

    static BaseItem newLayerWithValue(int layerWidth) {
        pushLayer(10);
        ((ActorSprite) layers[layerTop]).setValue(layerWidth);
        return layers[layerTop];
    }

    static BaseItem newWidgetLayer() {
        pushLayer(21);
        return layers[layerTop];
    }

    static BaseItem newPanelLayer() {
        pushLayer(22);
        return layers[layerTop];
    }

    /**
     * layerTop is raised before the store, so the first pushed layer lands at index 0. The kind is
     * kept in the new layer's width field.
     */
    private static boolean pushLayer(int stepway) {
        layerTop++;
        // Kinds 9 to 12 make an ActorSprite, 21 a ScrollableItem and 22 a ListItem. Every other
        // kind makes a BaseItem. The casts in newLayerWith and newLayerWithValue depend on this.
        layers[layerTop] = (stepway == 9 || stepway == 10 || stepway == 11 || stepway == 12) ?
            new ActorSprite(layerTop) :
            stepway == 21 ?
            new ScrollableItem(layerTop) :
            stepway == 22 ?
            ((BaseItem) new ListItem(layerTop)) : new BaseItem(layerTop);
        layers[layerTop].width = stepway;
        return true;
    }

    static int updateLayers() {
        for (int i = 0; i <= layerTop; i++) {
            layers[i].update();
        }
        return 0;
    }

    static void initSprite(int entityId) {
        int itemId = slotIndex(entityId);
        slotFlags[entityId] &= ~2;
        slotFlags[entityId] |= 1;
        slotFrameValues[entityId] = frameValue(entityId, 1) << 4;
        // slotFrames holds 14 shorts per group, and entry 6 of a group set to -1 means it has no
        // animation.
        if (slotFrames[(itemId * 7 << 1) + 6] != -1) {
            slotAnimators[entityId].data = (byte[]) GameUi.resources[resourceIds[4]];
            slotAnimators[entityId].selectAnimation(slotFrames[(itemId * 7 << 1) + 6]);
        }
    }

    private static void assignSlot(int entityId, int progress) {
        // assignSlot and releaseSlot keep groupUsed equal to the number of owned slots in each
        // group, so they must be called in pairs.
        slotOwners[entityId] = progress;
        int aniIndex = slotIndex(entityId);
        groupUsed[aniIndex]++;
    }

    private static void releaseSlot(int entityId) {
        slotOwners[entityId] = -1;
        int aniIndex = slotIndex(entityId);
        groupUsed[aniIndex]--;
    }

    private static void setSpriteFrame(int entityId, int animationId) {
        slotAnimators[entityId].data = (byte[]) GameUi.resources[resourceIds[4]];
        slotAnimators[entityId].selectAnimation(animationId);
        slotFlags[entityId] |= 4;
    }

    private static void drawSprite(Graphics graphics, int entityId) {
        // Positions and sizes are packed as (x << 16 | y) and (w << 16 | h)
        int offset_x = slotPositions[entityId] >> 16;
        short offset_y = (short) slotPositions[entityId];
        int off_w = slotSizes[entityId] >> 16;
        short off_h = (short) slotSizes[entityId];
        int drawX = GameUi.originX + GameUi.layerData[26 * GameUi.layerXOffset + 19] + (offset_x + (off_w >> 1)) - GameUi.layerData[26 * GameUi.layerXOffset + 10];
        int drawY = GameUi.originY + GameUi.layerData[26 * GameUi.layerXOffset + 20] + (offset_y + (off_h >> 1)) - GameUi.layerData[26 * GameUi.layerXOffset + 11];
        // Flag 1 (set by initSprite) draws only if the group has an animation. Flag 4 (set by
        // setSpriteFrame) always draws.
        if ((slotFlags[entityId] & 1) != 0) {
            int itemId = slotIndex(entityId);
            if (slotFrames[(itemId * 7 << 1) + 6] != -1) {
                slotAnimators[entityId].draw(graphics, drawX, drawY);
                return;
            }
        } else if ((slotFlags[entityId] & 4) != 0) {
            slotAnimators[entityId].draw(graphics, drawX, drawY);
        }
    }

    private static int slotIndex(int entityId) {
        int itemId;
        // Maps slot kinds to groups: 18 to 0, 19 to 1, 20 and 21 to 2, 22 and 23 to 3.
        if (slotKinds[entityId] == 18) {
            itemId = 0;
        } else if (slotKinds[entityId] == 19) {
            itemId = 1;
        } else {
            itemId = (slotKinds[entityId] - 18 >> 1) + 1;
        }
        return itemId;
    }

    private static int findFreeSlot(int ui_idx) {
        // Returns -1 when the group is full or when no free slot of its kind is found.
        if (groupCapacity[ui_idx] == groupUsed[ui_idx]) {
            return -1;
        }
        int progress;
        if (ui_idx > 1) {
            // Group g above 1 takes kind 2(g-1) + 18 or the next kind up. For example, group 2
            // takes kind 20 or 21.
            progress = (ui_idx - 1 << 1) + 18;
        } else {
            progress = ui_idx + 18;
        }
        for (int j = 0; j < slotKinds.length; j++) {
            if (slotOwners[j] == -1
                    && (slotKinds[j] == progress || progress > 19 && slotKinds[j] == progress + 1)) {
                return j;
            }
        }
        return -1;
    }

    static int getCenterX(int entityId) {
        return (slotPositions[entityId] >> 16) + (slotSizes[entityId] >> 16 >> 1);
    }

    static int getCenterY(int entityId) {
        // The y and height values are sign-extended from the low 16 bits.
        return (short) slotPositions[entityId] + ((short) slotSizes[entityId] >> 1);
    }

    static int getMinX(int entityId) {
        int boundid = boundIds[entityId];
        // This is the midpoint of the bound's left and right edges, at boundsTable offsets 1 and
        // 3.
        return GameUi.boundsTable[boundid + 1] + GameUi.boundsTable[boundid + 3] >> 1;
    }

    static int getTileRow(int entityId) {
        int boundid = boundIds[entityId];
        return alignToFrame(GameUi.boundsTable[boundid + 2] + GameUi.boundsTable[boundid + 4] >> 1);
    }

    private static int getMinY(int entityId) {
        int boundid = altBoundIds[entityId];
        return GameUi.boundsTable[boundid + 1] + GameUi.boundsTable[boundid + 3] >> 1;
    }

    private static int getTileCol(int entityId) {
        int boundid = altBoundIds[entityId];
        return alignToFrame(GameUi.boundsTable[boundid + 2] + GameUi.boundsTable[boundid + 4] >> 1);
    }

    static int frameValue(int entityId, int frameid) {
        int base = 0;
        int progressStep;
        // Odd kinds read the second half of the group's 14 entries. For example, kind 18 reads
        // index 14 + frameid, and kind 19 reads 21 + frameid.
        if (((progressStep = slotKinds[entityId] - 18) & 1) != 0) {
            base += 7;
        }
        return slotFrames[base + (((progressStep >> 1) + 1) * 7 << 1) + frameid];
    }

    static int hitTest(int px, int py) {
        int kind = 0;
        int owner = 0;
        int n = 0;
        // The first region that holds the point wins, and its edges count as inside. The result is
        // owner << 16 | kind.
        for (; n < regions.length; n++) {
            owner = regions[n] >> 16;
            short boundid = (short) regions[n];
            short left = GameUi.boundsTable[boundid + 1];
            short top = GameUi.boundsTable[boundid + 2];
            short right = GameUi.boundsTable[boundid + 3];
            short bottom = GameUi.boundsTable[boundid + 4];
            if (px < left || px > right || py < top || py > bottom) {
                continue;
            }
            // Region owners are remapped to direction bit masks
            if (owner == 15) {
                kind = 4;
                owner = 15;
            } else if (owner >= 11 && owner <= 14) {
                kind = 3;
                owner =
                    owner == 11 ? 7 :
                    owner == 12 ? 14 :
                    owner == 13 ? 13 :
                    11;
            } else if (owner >= 5 && owner <= 10) {
                kind = 2;
                owner =
                    owner == 5 ? 5 :
                    owner == 6 ? 10 :
                    owner == 7 ? 3 :
                    owner == 8 ? 6 :
                    owner == 9 ? 12 :
                    9;
            } else if (owner > 0 && owner <= 4) {
                owner =
                    owner == 1 ? 1 :
                    owner == 2 ? 2 :
                    owner == 3 ? 4 :
                    8;
                kind = 1;
            }
            break;
        }
        return (owner & 0xffff) << 16 | kind & 0xffff;
    }

    static int nearestPoint(int x1, int y1, int x2, int y2) {
        int bestY;
        int bestX;
        // When the second point lies to the right of or below the first on the same line, this
        // finds the nearest region centre beyond the first point in that direction. Otherwise it
        // searches the other way.
        if (x1 < x2 && y1 == y2 || y1 < y2 && x1 == x2) {
            bestY = Integer.MAX_VALUE;
            bestX = Integer.MAX_VALUE;
            for (int i = 0; i < regions.length; i++) {
                short boundid = (short) regions[i];
                int midX = GameUi.boundsTable[boundid + 1] + GameUi.boundsTable[boundid + 3] >> 1;
                int midY = alignToFrame(GameUi.boundsTable[boundid + 2] + GameUi.boundsTable[boundid + 4] >> 1);
                if (midX != x1 || midY != y1) {
                    if (y1 == y2 && y1 == midY && x1 < midX && midX < bestX) {
                        bestX = midX;
                        bestY = midY;
                    } else if (x1 == x2 && x1 == midX && y1 < midY && midY < bestY) {
                        bestY = midY;
                        bestX = midX;
                    }
                }
            }
        } else {
            bestY = Integer.MIN_VALUE;
            bestX = Integer.MIN_VALUE;
            for (int i = 0; i < regions.length; i++) {
                short boundid = (short) regions[i];
                int midX = GameUi.boundsTable[boundid + 1] + GameUi.boundsTable[boundid + 3] >> 1;
                int midY = alignToFrame(GameUi.boundsTable[boundid + 2] + GameUi.boundsTable[boundid + 4] >> 1);
                if (midX != x1 || midY != y1) {
                    if (y1 == y2 && y1 == midY && bestX < midX && midX < x1) {
                        bestX = midX;
                        bestY = midY;
                    } else if (x1 == x2 && x1 == midX && bestY < midY && midY < y1) {
                        bestY = midY;
                        bestX = midX;
                    }
                }
            }
        }
        // If nothing is found, the MAX_VALUE or MIN_VALUE start values are packed into the result,
        // keeping only their low 16 bits.
        return (bestX & 0xffff) << 16 | bestY & 0xffff;
    }

    static void addLock(int fid) {
        // Once bit 4 is set, neither addLock nor removeLock changes anything.
        if ((lockFlags & 4) != 0) {
            return;
        }
        // Ids 2 and 1 replace every lock bit, while other ids add their own bit. Each call
        // restarts the timer at 48.
        if (fid == 2) {
            lockFlags = 4;
        } else if (fid == 1) {
            lockFlags = 2;
        } else {
            lockFlags |= 1 << fid;
        }
        lockTimer = 48;
    }

    static void removeLock(int fid) {
        if ((lockFlags & 4) != 0) {
            return;
        }
        if (fid == 10) {
            lockFlags &= ~3;
        } else {
            lockFlags &= ~(1 << fid);
        }
        lockTimer = 0;
    }
}
