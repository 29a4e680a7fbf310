/*
 * Runs an eight-attribute confirmation editor and a small external-link menu, all through shared
 * static state. updateCursorSlots loads each attribute's current value from paired lookup tables.
 * handleInput first lays out a row of eight cells, then lets the player step the current attribute
 * through its range and confirm it against the table. advanceToFreeBit and advanceCursor move the
 * cursor over the bits that cellKind requires, while loadGmgUrls, getGmgParam, openUrl and
 * handleSoftKeys read link settings from application properties or a text resource and let the
 * player cycle or open them.
 */
package com.BRIMERIA;

final class GameHud implements HudConstants, GameConstants, SpriteConstants, TextConstants, SoundConstants {
    static int cursorX;
    static int cursorY;
    static int cursorX2;
    static int cursorY2;
    static int[] spriteIds;
    static int[] beamColors;
    /**
     * Each of these eight tables is indexed as cardId * 2 plus 0 or 1; the odd entry is also
     * the value a confirmed attribute must match.
     */
    static int[] frameCounts;
    static int[] fadeSteps;
    static int[] animSlots;
    static int[] hitCounts;
    static int[] heightSlots;
    static int[] offsetsY;
    static int[] slotG;
    static int[] flipStates;
    static int[] cursorXs;
    static int dialogQueueCount;
    static int initStage;
    static int cardId;
    static int cardKind;
    static int cardState;
    static Body menuBuffer;
    static int animFrame;
    static int bonusLevel;
    static int colHeight;
    static int primaryCharge;
    static int shieldCharge;
    /**
     * Bits confirmed so far; a wrong answer clears it.
     */
    static int completedMask;
    /**
     * Mask of attribute bits the player must confirm; editing ends when completedMask equals it,
     * and bit 32 also decides which sprite menuBuffer shows.
     */
    static int cellKind;
    static int stateMode;
    static Body board;
    static Body boardPointer;

    static int animPhase;
    static String[] gmgUrls;
    static String[] menuLabels;
    static int gmgMode;
    static int overlayFlags;
    static int bgColor;
    private static int animTick;
    private static int colorOffset;
    private static int highlightFrame;
    private static int cursorFrame;
    private static int markerX;
    private static int markerY;
    /**
     * X of the first visible cell's center relative to the view's left edge, set once when the row
     * is laid out.
     */
    private static int gridOffsetX;
    /**
     * Bit index 0..7 of the attribute being edited.
     */
    private static int cursorBit;
    private static int cellWidth;
    private static int cellsPerRow;
    /**
     * First cell of the visible window; it grows by one whenever cursorBit steps past bitBase +
     * cellsPerRow - 1.
     */
    private static int bitBase;
    private static int mapOffset;

    static int stateFlags;
    static int[] colStep;
    static int hoverEntity;
    static int[][] targetBoxes;
    static int gmgUrlCount;
    static int gmgIndex;
    static int overlayFlags2;

    /**
     * Each value comes from its table at cardId * 2, plus one when its bit counts as set: in
     * stage 0 a bit in either cellKind or cardState counts, later only cardState. For
     * cardId 3 with bit 4 set, colorOffset becomes hitCounts[7]. bonusLevel and colHeight are
     * stored one above their table entry, which handleInput subtracts again when checking.
     */
    private static void updateCursorSlots() {
        if (initStage == 0) {
            cursorFrame = frameCounts[(cardId << 1) + ((cellKind & 2) == 0 && (cardState & 2) == 0 ? 0 : 1)];
            highlightFrame = fadeSteps[(cardId << 1) + ((cellKind & 1) == 0 && (cardState & 1) == 0 ? 0 : 1)];
            animFrame = animSlots[(cardId << 1) + ((cellKind & 32) == 0 && (cardState & 32) == 0 ? 0 : 1)];
            colorOffset = hitCounts[(cardId << 1) + ((cellKind & 4) == 0 && (cardState & 4) == 0 ? 0 : 1)];
            bonusLevel = 1 + heightSlots[(cardId << 1) + ((cellKind & 8) == 0 && (cardState & 8) == 0 ? 0 : 1)];
            colHeight = 1 + offsetsY[(cardId << 1) + ((cellKind & 16) == 0 && (cardState & 16) == 0 ? 0 : 1)];
            primaryCharge = slotG[(cardId << 1) + ((cellKind & 64) == 0 && (cardState & 64) == 0 ? 0 : 1)];
            shieldCharge = flipStates[(cardId << 1) + ((cellKind & 128) == 0 && (cardState & 128) == 0 ? 0 : 1)];
        } else {
            cursorFrame = frameCounts[(cardId << 1) + ((cardState & 2) != 0 ? 1 : 0)];
            highlightFrame = fadeSteps[(cardId << 1) + ((cardState & 1) != 0 ? 1 : 0)];
            animFrame = animSlots[(cardId << 1) + ((cardState & 32) != 0 ? 1 : 0)];
            colorOffset = hitCounts[(cardId << 1) + ((cardState & 4) != 0 ? 1 : 0)];
            bonusLevel = 1 + heightSlots[(cardId << 1) + ((cardState & 8) != 0 ? 1 : 0)];
            colHeight = 1 + offsetsY[(cardId << 1) + ((cardState & 16) != 0 ? 1 : 0)];
            primaryCharge = slotG[(cardId << 1) + ((cardState & 64) != 0 ? 1 : 0)];
            shieldCharge = flipStates[(cardId << 1) + ((cardState & 128) != 0 ? 1 : 0)];
            // Stage 1 also refreshes menuBuffer's sprite: with cellKind bit 32 it shows sprite 115
            // + animFrame, the same rule handleInput uses when animFrame changes.
            int frame;
            if ((cellKind & 32) != 0) frame = 115 + animFrame;
            else frame = getObjectCell(cardKind, 22);
            menuBuffer.data = (byte[]) GameScreen.frameData[spriteIds[frame]];
            menuBuffer.setFrame(0);
        }
    }

    /**
     * In stage 0, cycleMode builds the layout and enters stage 1; in stage 1 it confirms the
     * current attribute. Otherwise invert steps the current attribute down and fakeRepeat steps it
     * up, and invert wins if both are set.
     */
    static void handleInput(boolean cycleMode, boolean invert, boolean fakeRepeat) {
        if (dialogQueueCount != 3) return;
        if ((GameMain.flags & 1048576) == 0) return;
        if (initStage == 0) {
            // Layout runs once: stateFlags bit 4 holds it back, and setting initStage to 1 keeps
            // this branch from running again.
            if (cycleMode && (stateFlags & 4) == 0) {
                GameScreen.measureFrame(null, 0, 0, 0, 1, 0, (byte[]) GameScreen.frameData[spriteIds[76]]);
                // Frame 1 of sprite 76 gives the marker size; frame 0's width less 3 becomes the
                // cell pitch.
                markerX = GameScreen.frameWidth;
                markerY = GameScreen.frameHeight;
                GameScreen.measureFrame(null, 0, 0, 0, 0, 0, (byte[]) GameScreen.frameData[spriteIds[76]]);
                cellWidth = GameScreen.frameWidth - 3;
                GameScreen.measureFrame(null, 0, 0, 0, 3, 0, (byte[]) GameScreen.frameData[spriteIds[76]]);
                // Eight cells are centered, or only as many whole cells as fit. For viewWidth 176
                // and cellWidth 25: 200 > 176, so cellsPerRow is 7, the spare pixel halves to 0,
                // and adding half a cell (12) puts the offset on the first cell's center.
                int totalW = cellWidth * 8;
                if (totalW > GameScreen.viewWidth) {
                    cellsPerRow = GameScreen.viewWidth / cellWidth;
                    gridOffsetX = (GameScreen.viewWidth - cellsPerRow * cellWidth) >> 1;
                } else {
                    cellsPerRow = 8;
                    gridOffsetX = (GameScreen.viewWidth - totalW) >> 1;
                }
                gridOffsetX += cellWidth >> 1;
                cursorBit = 0;
                bitBase = 0;
                // The cursor is placed on the lowest required bit before values load, so the first
                // attribute edited is one cellKind asks for.
                advanceToFreeBit();
                initStage = 1;
                // initStage is already 1 here, so this takes the second branch and sets
                // menuBuffer's sprite as well.
                updateCursorSlots();
                GameScreen.commitFrame();
                resetEffects();
            }
            return;
        }
        if (cycleMode) {
            // bit has a single set bit, so the chain picks exactly one table and value; the -1 on
            // bonusLevel and colHeight undoes the +1 added in updateCursorSlots.
            int bit = 1 << cursorBit;
            int[] arrayToCheck;
            int expected;
            if ((bit & 1) != 0) { arrayToCheck = fadeSteps; expected = highlightFrame; }
            else if ((bit & 2) != 0) { arrayToCheck = frameCounts; expected = cursorFrame; }
            else if ((bit & 4) != 0) { arrayToCheck = hitCounts; expected = colorOffset; }
            else if ((bit & 8) != 0) { arrayToCheck = heightSlots; expected = bonusLevel - 1; }
            else if ((bit & 16) != 0) { arrayToCheck = offsetsY; expected = colHeight - 1; }
            else if ((bit & 32) != 0) { arrayToCheck = animSlots; expected = animFrame; }
            else if ((bit & 64) != 0) { arrayToCheck = slotG; expected = primaryCharge; }
            else { arrayToCheck = flipStates; expected = shieldCharge; }

            boolean correct = expected == arrayToCheck[(cardId << 1) + 1];

            // Both a full success and any wrong answer end editing by dropping dialogQueueCount to
            // 1, which also makes this method ignore further input.
            if (correct) {
                // The cursor moves past the confirmed cell before completion is tested.
                completedMask |= 1 << cursorBit;
                advanceCursor();
                if (completedMask == cellKind) {
                    dialogQueueCount = 1;
                    GameScreen.flagTable[3] &= ~1;
                    GameScreen.markDirty();
                } else {
                    advanceToFreeBit();
                    GameScreen.commitFrame();
                    resetEffects();
                }
            } else {
                completedMask = 0;
                dialogQueueCount = 1;
                GameScreen.flagTable[3] &= ~1;
                GameScreen.markDirty();
            }
            return;
        }

        int delta = 0;
        if (invert) delta = -1;
        else if (fakeRepeat) delta = 1;

        // Each block wraps its value, so stepping down from 0 lands on the top value; bonusLevel
        // (0..4) and colHeight (0..2) compare with > because their top value is included. Only one
        // block runs, since bit has one set bit.
        if (delta != 0) {
            int bit = 1 << cursorBit;
            if ((bit & 32) != 0) {
                animFrame += delta;
                if (animFrame < 0) animFrame = 5;
                else if (animFrame >= 6) animFrame = 0;
                if (initStage == 1) {
                    menuBuffer.data = (byte[]) GameScreen.frameData[spriteIds[115 + animFrame]];
                    menuBuffer.setFrame(0);
                }
            }
            if ((bit & 4) != 0) {
                colorOffset += delta;
                if (colorOffset < 0) colorOffset = 7;
                else if (colorOffset >= 8) colorOffset = 0;
            }
            if ((bit & 2) != 0) {
                // The range depends on cardKind: 6 values when isHighRange, else 8 when
                // isLowRange, else 5; the high check comes first.
                int max = isHighRange(cardKind) ? 6 : (isLowRange(cardKind) ? 8 : 5);
                cursorFrame += delta;
                if (cursorFrame < 0) cursorFrame = max - 1;
                else if (cursorFrame >= max) cursorFrame = 0;
            }
            if ((bit & 1) != 0) {
                // Same rule with ranges 10, 8 and 5.
                int max = isHighRange(cardKind) ? 10 : (isLowRange(cardKind) ? 8 : 5);
                highlightFrame += delta;
                if (highlightFrame < 0) highlightFrame = max - 1;
                else if (highlightFrame >= max) highlightFrame = 0;
            }
            if ((bit & 8) != 0) {
                bonusLevel += delta;
                if (bonusLevel < 0) bonusLevel = 4;
                else if (bonusLevel > 4) bonusLevel = 0;
            }
            if ((bit & 16) != 0) {
                colHeight += delta;
                if (colHeight < 0) colHeight = 2;
                else if (colHeight > 2) colHeight = 0;
            }
            if ((bit & 128) != 0) {
                shieldCharge += delta;
                if (shieldCharge < 0) shieldCharge = 10;
                else if (shieldCharge >= 11) shieldCharge = 0;
            }
            if ((bit & 64) != 0) {
                primaryCharge += delta;
                if (primaryCharge < 0) primaryCharge = 3;
                else if (primaryCharge >= 4) primaryCharge = 0;
            }
        }
    }

    // Moves the cursor forward until it reaches a bit that is set in cellKind.
    private static void advanceToFreeBit() {
        // The loop variable and cursorBit advance together until cursorBit reaches 7; the test
        // reads cellKind & (1 << bit), since shift binds tighter than &. If no required bit
        // remains, the cursor is left at 7.
        for (int bit = cursorBit; bit < 8; bit++) {
            if ((cellKind & 1 << bit) != 0) {
                return;
            }
            advanceCursor();
        }
    }

    /**
     * With cellsPerRow 7, stepping from bit 6 to 7 reaches bitBase + 7, so bitBase becomes 1 and
     * the window scrolls one cell.
     */
    private static void advanceCursor() {
        if (cursorBit >= 7) {
            return;
        }
        if (++cursorBit >= bitBase + cellsPerRow) {
            bitBase++;
        }
    }

    static void handlePointerEvent(boolean pressed) {
        if (stateMode != 1) return;
        if ((GameMain.flags & 1048576) == 0) return;
        if (!pressed) return;

        // The base point is the view's horizontal center, raised by the board body's height;
        // coords[8..11] hold the tip box corners with 8 fractional bits, so 5120 is 20 pixels from
        // the base.
        int baseX = GameScreen.viewX + (GameScreen.viewWidth >> 1);
        int baseY = GameScreen.viewY + mapOffset - Body.bodyHeight(board);
        int tipX1 = baseX + (boardPointer.coords[8] >> 8);
        int tipY1 = baseY + (boardPointer.coords[9] >> 8);
        int tipX2 = baseX + (boardPointer.coords[10] >> 8);
        int tipY2 = baseY + (boardPointer.coords[11] >> 8);

        int i;
        // Each targetBoxes row is a box (left, top, right, bottom) relative to the base point; the
        // first region the tip box overlaps, edges included, is recorded as a bit in animPhase.
        // With no overlap, animPhase becomes 32, replacing earlier bits.
        for (i = 0; i < 5; i++) {
            int ax = baseX + targetBoxes[i][0];
            int ay = baseY + targetBoxes[i][1];
            int bx = baseX + targetBoxes[i][2];
            int by = baseY + targetBoxes[i][3];
            if (tipX1 <= bx && tipX2 >= ax && tipY1 <= by && tipY2 >= ay) {
                animPhase |= 1 << i;
                GameScreen.commitFrame();
                resetEffects();
                break;
            }
        }
        if (i == 5) animPhase = 32;
    }

    // Reads the GMG settings from the application properties or, failing that, from /GMG/gmg.txt.
    public static void loadGmgUrls() {
        gmgUrls = new String[4];
        menuLabels = new String[gmgUrls.length];
        String modeValue;
        String[] lines = null;
        boolean hasFile = false;
        boolean hasManifest;
        boolean modesOn = false;
        boolean hasAnyUrl = false;
        gmgUrlCount = 0;
        gmgIndex = 0;
        // Application properties take precedence; /GMG/gmg.txt is read only when GMG-Modes is
        // absent there, and then its first line must hold GMG-Modes.
        if ((modeValue = getGmgParam(null, "GMG-Modes")) != null) {
            hasManifest = true;
        } else {
            hasManifest = false;
            byte[] manifest = (byte[]) ResourceLoader.readResource("/GMG/gmg.txt", 4);
            if (manifest != null && (lines = ResourceLoader.split(new String(manifest), "\n")) != null
                    && lines.length > 0 && (modeValue = getGmgParam(lines[0], "GMG-Modes")) != null) {
                hasFile = true;
            }
        }
        if (hasManifest || hasFile) {
            int i = 0;
            if (modeValue.equals("On")) {
                modesOn = true;
                String urlParam = getGmgParam(hasManifest ? null : (lines.length > 1 ? lines[1] : ""), "GMG-URL");
                do {
                    if (urlParam == null) break;
                    if (urlParam.length() > 0) {
                        hasAnyUrl = true;
                        if (!urlParam.startsWith("http://")) {
                            gmgUrls[i] = "http://".concat(urlParam);
                        } else {
                            gmgUrls[i] = urlParam;
                        }
                        gmgUrlCount++;
                    }
                    i++;
                    urlParam = getGmgParam(hasManifest ? null : (i + 1 < lines.length ? lines[i + 1] : ""), "GMG-URL" + i);
                } while (i < gmgUrls.length);
            }
            bgColor = -16777216;
            String colorParam = getGmgParam(hasManifest ? null : (i + 1 < lines.length ? lines[i + 1] : ""), "GMG-BGCOLOR");
            if (colorParam != null) {
                try {
                    bgColor = Integer.parseInt(colorParam, 16);
                } catch (Exception e) {}
            }
            if (lines != null) {
                for (i = 0; i < lines.length; i++) lines[i] = null;
            }
        }
        // Only gmgMode 2 lets handleSoftKeys open a link.
        if (!modesOn) gmgMode = 0;
        else if (hasAnyUrl) gmgMode = 2;
        else gmgMode = 1;
        overlayFlags = 0;
        if (ResourceLoader.exists("/GMG/o.png")) overlayFlags |= 2;

        gmgIndex = 0;
    }

    // Without a source line the value comes from the application properties;
    // otherwise it is the trimmed text after "key:" in the line.
    static String getGmgParam(String source, String key) {
        if (source == null) return GameMain.midlet.getAppProperty(key);
        String value = null;
        String prefix = key + ':';
        // The colon belongs to the prefix, so key GMG-URL never matches a GMG-URL1 line;
        // "GMG-Modes: On" yields "On", and a value that trims to nothing becomes null.
        if (source != null && source.startsWith(prefix)) value = source.substring(prefix.length(), source.length()).trim();
        if (value != null && value.length() == 0) value = null;
        return value;
    }

    /**
     * Any exception, such as an index outside 0..3, makes this return false; otherwise true.
     */
    public static boolean openUrl(int index) {
        boolean success = true;
        try {
            String urlString = gmgUrls[index];
            GameMain.midlet.platformRequest(urlString);
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    static boolean handleSoftKeys(boolean okHeld, boolean okRelease, boolean leftHeld, boolean rightHeld) {
        // Release outranks the other keys. With more than one URL, left and right cycle gmgIndex
        // with wraparound and set flagTable[0] to 22 + gmgIndex, so index 2 gives 24. The method
        // always returns false.
        if (okRelease) {
            GameScreen.flagTable[53] |= 4;
        } else if (gmgMode == 2 && okHeld) {
            GameScreen.flagTable[53] |= 2;
            GameMain.nextStage = 33;
            GameMain.flags |= 128;
        } else if (gmgUrlCount > 1 && (leftHeld || rightHeld)) {
            if (leftHeld) {
                gmgIndex--;
                if (gmgIndex < 0) gmgIndex = gmgUrlCount - 1;
            } else {
                gmgIndex++;
                if (gmgIndex > gmgUrlCount - 1) gmgIndex = 0;
            }
            GameScreen.flagTable[0] = 22 + gmgIndex;
            GameScreen.flagTable[53] |= 2;
        }
        return false;
    }

    private static Object loadResource(char type, String section, String path) {
        // The path is "/" + section + type + path, so section "a", type 'b' and path ".png" read
        // "/ab.png"; a path of exactly ".png" uses mode 2, anything else mode 4.
        Object data = ResourceLoader.readResource("/".concat(String.valueOf(section)).concat(String.valueOf(type)).concat(String.valueOf(path)),
                path.equals(".png") ? 2 : 4);
        return data;
    }
}
