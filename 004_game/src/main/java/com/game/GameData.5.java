package com.game;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the shared state of several menu and display screens. paintOverlay draws the overlay for
 * whichever GameState.current is active; states not listed in its switch draw only the optional
 * ticker.
 */
final class GameData implements ScreenHolder, PaletteData, Paintable, Palette, Resettable {
    static int cursor;
    static int cursorMax;
    static int scrollOffset;
    static int scrollMax;
    static int[] animIds;
    static int flags;
    private static int[] scratch;
    static int levelIndex;
    static int[] columnX;
    static int[] rowY;
    private static int timer;
    static short[] timings;
    private static int selectedLevel;
    static Sprite leftArrow;
    static Sprite rightArrow;
    private static TextPanel labels;
    private static Skeleton mapLayout;
    static byte[] saveData;
    static Atlas arrowAtlas;
    static int[] slotX;
    static int[] slotY;
    private static int score;
    static Sprite prevArrow;
    static Sprite nextArrow;
    static int avatarLoaded;
    static int avatarMode;
    static int bodyType;
    static Skeleton avatarLayout;
    static int accessoryStyle;
    static int lowerStyle;
    static int upperStyle;
    private static int outfitIndex;
    private static int bodyFrame;
    private static int backFrame;
    static int accessoryFrame;
    static int extraFrame;
    private static int iconSpacing;
    private static int trayHeight;
    private static int tabStartX;
    private static int selectedTab;
    private static int tabStep;
    private static int tabCount;
    private static int firstTab;
    static int ownedMask;
    static int partMask;
    static int sparkleSlot;
    private static int sparkleFrame;
    private static int sparkleDelay;
    static Skeleton trophyLayout;
    static Skeleton trophyOverlay;
    static int trophyMask;
    private static int trophyY;
    private static TextPanel trophyBackground;
    static String[] captions;
    static int pageCount;
    private static ImageSet pictures;
    static int pictureFlags;

    /**
     * Draws the ticker strip first when asked and when vars[23] is set, then the overlay for the
     * current state. yOffset stays 0 except when state 19 falls through to the arrow drawing.
     */
    static void paintOverlay(Graphics graphics, boolean withTicker) {
        int yOffset = 0;
        if (withTicker && GameScreen.vars[23] != 0) {
            // scrolling ticker line at the bottom of the screen
            int font;
            int lineHeight = GameScreen.fontHeight(font = GameScreen.vars[4]);
            GameScreen.lineSpacing(font);
            // vars[31] packs the ticker line count in its high 16 bits and the first ticker text
            // index in its low 16 bits.
            int lineCount = GameScreen.vars[31] >> 16;
            // Centers one text line inside the 24-pixel strip at the bottom. For example, height
            // 320 and line height 16 give 296 + 4 = 300.
            int tickerY = GameScreen.height - 24 + (24 - lineHeight >> 1);
            // vars[28] is the ticker x in 8.8 fixed point, so subtracting 1024 scrolls it 4 pixels
            // per call.
            GameScreen.vars[28] -= 1024;
            // vars[29] holds minus the text width, also in 8.8. Once the line has fully left on
            // the left side, the next line starts at the right edge, wrapping to the first after
            // lineCount lines. A width of 80 gives a limit of -20480.
            if (GameScreen.vars[28] < GameScreen.vars[29]) {
                GameScreen.vars[30]++;
                if (GameScreen.vars[30] >= lineCount) {
                    GameScreen.vars[30] = 0;
                }
                GameScreen.vars[28] = GameScreen.width << 8;
                GameScreen.vars[29] = -GameScreen.stringWidth(font,
                        GameScreen.texts[(GameScreen.vars[31] & 0xffff) + GameScreen.vars[30]]) << 8;
            }
            int tickerX = GameScreen.vars[28] >> 8;
            GameScreen.drawText(graphics, GameScreen.vars[30] + (GameScreen.vars[31] & 0xffff), tickerX, tickerY, 0, 0,
                    0, font);
            // Fills a 20-pixel-high block at each end of the strip, one icon width plus 2 wide.
            // This only happens when a header icon exists.
            int barY = GameScreen.top + GameScreen.height - 24 + 2;
            Gfx.setColor(graphics, 64, 48, 0);
            if (GameScreen.headerIcon != null) {
                int edgeWidth = GameScreen.headerIcon.width + 2;
                Gfx.fillRect(graphics, GameScreen.left, barY, edgeWidth, 20);
                Gfx.fillRect(graphics, GameScreen.left + GameScreen.width - edgeWidth, barY, edgeWidth, 20);
            }
        }
        switch (GameState.current) {
            case 4:
                // Text 8 is skipped on every eighth tick, which makes it blink.
                if (GameState.ticks % 8 != 0) {
                    GameScreen.drawText(graphics, 8, GameScreen.width >> 1,
                            GameScreen.height - GameScreen.fontHeight(0) - 12, 15, 65536, 0, 0);
                    return;
                }
                break;
            case 7:
                {
                    int centerX = GameScreen.width >> 1;
                    int centerY = (GameScreen.height >> 1) + 4;
                    // The call with null graphics comes before labels.width and labels.height are
                    // read, and the centering below uses those values.
                    labels.drawLabel(null, 0, 0, 28, 11, 0);
                    int labelX = centerX - (labels.width >> 1);
                    int labelY = centerY - (labels.height >> 1);
                    labels.drawLabel(graphics, labelX, labelY, 28, 11, 0);
                    return;
                }
            case 19:
                {
                    // Levels come in groups of five per world. For example, selectedLevel 7 gives
                    // world 1, stage 3. World icons use frame 2 for the selected world, 1 for
                    // worlds below the unlocked count, and 3 for the rest.
                    int unlockedWorlds = saveData[20] / 5;
                    int world = selectedLevel / 5;
                    int stage = selectedLevel % 5 + 1;
                    int centerX = GameScreen.width >> 1;
                    int mapY = (GameScreen.height >> 2) + 20;
                    mapLayout.paint(graphics, centerX, mapY);
                    for (int i = 0; i <= 3; i++) {
                        int anchor;
                        // Anchors pack x in the high 16 bits and a signed y in the low 16 bits,
                        // which is why the y is cast to short. For example, 0x0005FFF6 gives x 5,
                        // y -10.
                        GameScreen.drawFrame(graphics, centerX + ((anchor = mapLayout.anchor(i)) >> 16),
                                mapY + (short) anchor, 0, i == world ? 2 : i < unlockedWorlds ? 1 : 3, 0,
                                (byte[]) GameScreen.resources[animIds[75]]);
                    }
                    int textY = (GameScreen.height >> 1) + 20 + 8;
                    int halfLine = GameScreen.fontHeight(2) >> 1;
                    GameScreen.drawText(graphics, world + 1, centerX, textY, 15, 65536, 0, 2);
                    int numberY = textY + halfLine;
                    GameScreen.drawNumber(graphics, stage, centerX, numberY, 0, 2);
                    int labelY = numberY + ((halfLine << 1) + 16);
                    // With null graphics the return value is used as the label width. The pair is
                    // centered as centerX - (left + right) / 2.
                    int leftWidth = labels.drawLabel(null, 0, 0, 18, 3, 8);
                    int labelX = centerX - (leftWidth + labels.drawLabel(null, 0, 0, 21, 3, 8) >> 1);
                    labels.drawLabel(graphics, labelX, labelY, 18, 3, 0);
                    labels.drawLabel(graphics, labelX + leftWidth, labelY, 21, 3, 0);
                    // Pushes the shared arrows 20 pixels down for this screen.
                    yOffset = 20;
                }
                // falls through: the arrows are drawn lower on this screen
            case 8:
            case 9:
            case 10:
                {
                    leftArrow.draw(null, 8, 0, 0, 0, 0, arrowAtlas);
                    int rightX = GameScreen.left + (GameScreen.width - leftArrow.width);
                    int arrowY = GameScreen.top + (GameScreen.height >> 1) + yOffset;
                    leftArrow.draw(graphics, 262152, GameScreen.left + leftArrow.width, arrowY, 16, 0, arrowAtlas);
                    rightArrow.draw(graphics, 8, rightX, arrowY, -16, 0, arrowAtlas);
                    return;
                }
            case 12:
                {
                    int font;
                    int lineHeight = GameScreen.fontHeight(font = GameScreen.vars[4]) + GameScreen.lineSpacing(font);
                    int end;
                    // vars[19] is the first text of the current page, and a negative value starts
                    // at text 0.
                    if ((end = GameScreen.vars[19]) < 0) {
                        end = 0;
                    }
                    int start = end;
                    int lines = 0;
                    // a page ends at the next text starting with '$'
                    while (end < GameScreen.texts.length
                            && (GameScreen.texts[end] == null || GameScreen.texts[end].length() <= 0
                                    || GameScreen.texts[end].charAt(0) != '$')) {
                        end++;
                        lines++;
                    }
                    // vars[8] counts down once per call. When it runs out, it reloads from
                    // timings[stage + 23] times 16, and the next page starts just after the '$'
                    // text.
                    GameScreen.vars[8]--;
                    if (GameScreen.vars[8] <= 0) {
                        GameScreen.vars[8] = timings[GameScreen.stage + 23] << 4;
                        GameScreen.vars[19] = end + 1;
                        GameScreen.vars[2] &= ~0x10;
                    }
                    // Past the last text, this sets bit 0x10 of vars[2] and bit 4 of vars[53] and
                    // draws nothing.
                    if (GameScreen.vars[19] >= GameScreen.texts.length) {
                        GameScreen.vars[2] |= 0x10;
                        GameScreen.vars[53] |= 4;
                        return;
                    }
                    // A first pass with null graphics returns the row count used to center the
                    // page vertically. For example, 3 rows of 18 pixels on a 320 screen start at
                    // (320 - 54) / 2 = 133. The line count sits above bit 24, so the width must
                    // fit in 24 bits.
                    int rows = GameScreen.drawText(null, start, 0, 0, 11, lines << 24 | GameScreen.width, 0, 0);
                    GameScreen.drawText(graphics, start, GameScreen.width >> 1, GameScreen.height - lineHeight * rows >> 1,
                            11, lines << 24 | GameScreen.width, 0, 0);
                    return;
                }
            case 20:
                {
                    int centerX = GameScreen.width >> 1;
                    int labelY;
                    int labelStyle;
                    int leftLabel;
                    int rightLabel;
                    // When saveData[3] is nonzero, the subtitle index is 6 + (levelIndex - 20), so
                    // levelIndex is expected to be at least 20 there. For example, 20 selects text
                    // 6.
                    if (saveData[3] == 0) {
                        int world = levelIndex / 5;
                        int stage = levelIndex % 5 + 1;
                        drawTitleRule(graphics, centerX, 18, world + 11, 2, -741852);
                        int titleWidth = GameScreen.stringWidth(2, GameScreen.texts[world + 11]);
                        GameScreen.drawText(graphics, world + 11, centerX - (titleWidth >> 1), 18, 0, 65536, 0, 2);
                        int lineY = 18 + GameScreen.fontHeight(2);
                        // Right-aligns text 15, a 4-pixel gap and the stage number with the right
                        // end of the title. The returned value is used as the x where the number
                        // starts.
                        int numberX = GameScreen.drawText(graphics, 15,
                                centerX + (titleWidth >> 1) - (GameScreen.stringWidth(1, GameScreen.texts[15])
                                        + (4 + GameScreen.drawNumber(null, stage, 0, 0, 0, 1))),
                                lineY, 65536, 65536, 0, 1);
                        numberX += 4;
                        GameScreen.drawNumber(graphics, stage, numberX, lineY, 0, 1);
                        labelY = lineY + (GameScreen.fontHeight(1) + 8);
                        labelStyle = 4;
                        leftLabel = 0;
                        rightLabel = 4;
                    } else {
                        drawTitleRule(graphics, centerX, 18, 5, 2, -741852);
                        int titleWidth = GameScreen.stringWidth(2, GameScreen.texts[5]);
                        GameScreen.drawText(graphics, 5, centerX - (titleWidth >> 1), 18, 0, 65536, 0, 2);
                        int lineY = 18 + GameScreen.fontHeight(2);
                        int subtitleWidth = GameScreen.stringWidth(1, GameScreen.texts[6 + (levelIndex - 20)]);
                        GameScreen.drawText(graphics, 6 + (levelIndex - 20), centerX + (titleWidth >> 1) - subtitleWidth,
                                lineY, 65536, 65536, 0, 1);
                        labelY = lineY + (GameScreen.fontHeight(1) + 8);
                        labelStyle = 2;
                        leftLabel = 24;
                        rightLabel = 26;
                    }
                    int leftWidth = labels.drawLabel(null, 0, 0, leftLabel, labelStyle, 8);
                    int labelX = centerX - (leftWidth + labels.drawLabel(null, 0, 0, rightLabel, labelStyle, 8) >> 1);
                    labels.drawLabel(graphics, labelX, labelY, leftLabel, labelStyle, 0);
                    labels.drawLabel(graphics, labelX + leftWidth, labelY, rightLabel, labelStyle, 0);
                    int midX = GameScreen.width >> 1;
                    int midY = GameScreen.height >> 1;
                    int lineHeight = GameScreen.fontHeight(1);
                    if (saveData[3] == 0) {
                        // Reaching the first level value shows texts 16 and 17 or 18, depending on
                        // the second value, plus a prompt with two buttons. Anything lower shows
                        // texts 19 and 20.
                        if (score >= levelValue(levelIndex, 1)) {
                            GameScreen.drawText(graphics, 16, midX, midY, 15, 65536, 0, 1);
                            GameScreen.drawText(graphics, score >= levelValue(levelIndex, 2) ? 17 : 18, midX,
                                    midY + lineHeight, 15, 65536, 0, 2);
                            int firstWidth = labels.drawLabel(null, 0, 0, 8, 5, 8);
                            int secondWidth = labels.drawLabel(null, 0, 0, 13, 5, 8);
                            int promptY = GameScreen.height - (GameScreen.height >> 2) - (labels.height + lineHeight >> 1);
                            drawTitleRule(graphics, midX, promptY, 21, 1, -14404286);
                            GameScreen.drawText(graphics, 21, midX, promptY + (lineHeight >> 1), 15, 65536, 0, 1);
                            int buttonsY = promptY + (lineHeight + 8);
                            int buttonsX = midX - (firstWidth + secondWidth >> 1);
                            labels.drawLabel(graphics, buttonsX, buttonsY, 8, 5, 0);
                            labels.drawLabel(graphics, buttonsX + firstWidth, buttonsY, 13, 5, 0);
                            return;
                        }
                        drawTitleRule(graphics, midX, midY - (lineHeight >> 1), 19, 1, -14404286);
                        GameScreen.drawText(graphics, 19, midX, midY, 15, 65536, 0, 1);
                        GameScreen.drawText(graphics, 20, midX, midY + lineHeight, 15, 65536, 0, 2);
                        return;
                    }
                    // Flag bit 0x200000 chooses text 9 alone over text 10 with text 20.
                    if ((flags & 0x200000) != 0) {
                        drawTitleRule(graphics, midX, midY - (lineHeight >> 1), 9, 1, -14404286);
                        GameScreen.drawText(graphics, 9, midX, midY, 15, 65536, 0, 1);
                        return;
                    }
                    drawTitleRule(graphics, midX, midY - (lineHeight >> 1), 10, 1, -14404286);
                    GameScreen.drawText(graphics, 10, midX, midY, 15, 65536, 0, 1);
                    GameScreen.drawText(graphics, 20, midX, midY + lineHeight, 15, 65536, 0, 2);
                    return;
                }
            case 22:
            case 23:
            case 24:
            case 25:
                {
                    int width = pictures.images[0].getWidth();
                    int height = pictures.images[0].getHeight();
                    int imageX = GameScreen.width - width >> 1;
                    int imageY;
                    // With bit 4 set, the picture is centered alone. Otherwise the picture, an
                    // 8-pixel gap and one caption line are centered as one block.
                    if ((pictureFlags & 4) != 0) {
                        imageY = GameScreen.height - height >> 1;
                    } else {
                        imageY = GameScreen.height - (height + 8 + GameScreen.fontHeight(1)) >> 1;
                        if (captions != null) {
                            int caption;
                            // Bit 2 makes the caption index one less than vars[12].
                            if ((pictureFlags & 2) != 0) {
                                caption = GameScreen.vars[12] - 1;
                            } else {
                                caption = GameScreen.vars[12];
                            }
                            GameScreen.stringWidth(1, captions[caption]);
                            // drawText indexes GameScreen.texts, so the captions are swapped in
                            // for this one call. They must be restored straight after, because
                            // every other drawText call relies on the default texts.
                            GameScreen.texts = captions;
                            GameScreen.drawText(graphics, caption, GameScreen.width >> 1, imageY + height + 8, 11,
                                    0x1000000 | GameScreen.width, 0, 1);
                            GameScreen.texts = GameScreen.defaultTexts;
                        }
                    }
                    Gfx.drawRegion(graphics, pictures.images[0], 0, 0, width, height, Transforms.table[0],
                            GameScreen.left + imageX, GameScreen.top + imageY);
                    // Page arrows appear only when there is more than one page. They use an offset
                    // of 8 here instead of the 16 used on the menu screens.
                    if (pageCount > 1) {
                        leftArrow.draw(null, 8, 0, 0, 0, 0, arrowAtlas);
                        int rightX = GameScreen.left + (GameScreen.width - leftArrow.width);
                        int arrowY = GameScreen.top + (GameScreen.height >> 1);
                        leftArrow.draw(graphics, 262152, GameScreen.left + leftArrow.width, arrowY, 8, 0, arrowAtlas);
                        rightArrow.draw(graphics, 8, rightX, arrowY, -8, 0, arrowAtlas);
                    }
                    break;
                }
            case 31:
                {
                    if (avatarLoaded > 0) {
                        int halfTiles;
                        // Rounds half the screen width up to whole 126-pixel tiles. For example,
                        // width 240 gives halfTiles 1 and startX 120 - 126 = -6. Each step then
                        // covers 252 pixels.
                        int tilesWidth = (halfTiles = ((GameScreen.width >> 1) + 125) / 126) * 126;
                        int startX = (GameScreen.width >> 1) - tilesWidth;
                        int tileCount = halfTiles << 1;
                        int backdropY;
                        // The backdrop is 320 pixels high and centered. Any space above or below
                        // is filled with flat colors, so a height of 400 leaves 40-pixel bands.
                        if ((backdropY = GameScreen.height - 320 >> 1) > 0) {
                            Gfx.setColor(graphics, 189, 169, 138);
                            Gfx.fillRect(graphics, GameScreen.left, GameScreen.top, GameScreen.width, backdropY);
                        }
                        if (backdropY + 320 < GameScreen.height) {
                            Gfx.setColor(graphics, 98, 90, 70);
                            Gfx.fillRect(graphics, GameScreen.left, GameScreen.top + backdropY + 320, GameScreen.width,
                                    GameScreen.height - (backdropY + 320));
                        }
                        int tileX = startX + GameScreen.left;
                        int tileY = backdropY + GameScreen.top;
                        ImageSet backdrop = (ImageSet) GameScreen.resources[GameScreen.backgroundIds[0]];
                        int tile = 0;
                        // each step draws a tile and its mirrored copy
                        while (tile < tileCount) {
                            Gfx.drawRegion(graphics, backdrop.images[0], 0, 0, 126, 320, Transforms.table[0], tileX, tileY);
                            Gfx.drawRegion(graphics, backdrop.images[0], 0, 0, 126, 320, Transforms.table[2], tileX + 126,
                                    tileY);
                            tile++;
                            tileX += 252;
                        }
                        int accessoryAnim = -1;
                        int bodyAnim;
                        // accessoryAnim stays -1 for the small and default body types.
                        if (isLargeBody(bodyType)) {
                            bodyAnim = 73;
                            accessoryAnim = 7;
                        } else if (isSmallBody(bodyType)) {
                            bodyAnim = 81;
                        } else if (isRoundBody(bodyType)) {
                            bodyAnim = 61;
                            accessoryAnim = 0;
                        } else {
                            bodyAnim = 49;
                        }
                        int avatarX = GameScreen.left + (GameScreen.width >> 1);
                        // For example, height 320 with vars[33] at 40 gives (320 - 40 + 232) / 2 -
                        // 10 = 246 below the top.
                        int avatarY = GameScreen.top + (GameScreen.height - GameScreen.vars[33] + 232 >> 1) - 10;
                        // Mode 0 draws a 200 by 232 panel with a 10-pixel border. Other modes move
                        // the avatar up when half the tray would cross the bottom area reserved by
                        // vars[33].
                        if (avatarMode == 0) {
                            int frameX = avatarX - 100;
                            int frameY = avatarY - 232 + 10;
                            Gfx.setColor(graphics, 255, 252, 240);
                            Gfx.fillRect(graphics, frameX, frameY, 200, 232);
                            Gfx.setColor(graphics, 255, 212, 78);
                            Gfx.fillRect(graphics, frameX + 10, frameY + 10, 180, 212);
                        } else if (avatarY + (trayHeight >> 1) > GameScreen.top + GameScreen.height - GameScreen.vars[33]) {
                            avatarY = GameScreen.top + GameScreen.height - GameScreen.vars[33] - trayHeight;
                            avatarY += 40;
                        }
                        // Bit 4 of partMask selects the outfit set, base plus outfitIndex. Without
                        // it, each body type has a fixed set from 48 to 51. bodySet below repeats
                        // the same choice, so the back and the body always come from one set.
                        int backSet;
                        if ((partMask & 4) != 0) {
                            int outfitBase;
                            if (isLargeBody(bodyType)) {
                                outfitBase = 93;
                            } else if (isSmallBody(bodyType)) {
                                outfitBase = 101;
                            } else if (isRoundBody(bodyType)) {
                                outfitBase = 77;
                            } else {
                                outfitBase = 85;
                            }
                            backSet = outfitBase + outfitIndex;
                        } else if (isLargeBody(bodyType)) {
                            backSet = 48;
                        } else if (isSmallBody(bodyType)) {
                            backSet = 49;
                        } else if (isRoundBody(bodyType)) {
                            backSet = 50;
                        } else {
                            backSet = 51;
                        }
                        // Drawing order sets layering: back, layout, accessory, upper, lower,
                        // extra, then the body on top of them all.
                        int backAnchor;
                        GameScreen.drawFrame(graphics, avatarX + ((backAnchor = avatarLayout.anchor(2)) >> 16),
                                avatarY + (short) backAnchor, 0, backFrame, 0,
                                (byte[]) GameScreen.resources[animIds[backSet]]);
                        avatarLayout.paint(graphics, avatarX, avatarY);
                        if (accessoryFrame >= 0) {
                            int accessoryAnchor;
                            GameScreen.drawFrame(graphics, avatarX + ((accessoryAnchor = avatarLayout.anchor(6)) >> 16),
                                    avatarY + (short) accessoryAnchor, accessoryAnim, accessoryFrame, 0,
                                    (byte[]) GameScreen.resources[animIds[121 + accessoryStyle]]);
                        }
                        if ((partMask & 0x10) != 0) {
                            int upperAnchor;
                            int upperX = (upperAnchor = avatarLayout.anchor(5)) >> 16;
                            short upperY = (short) upperAnchor;
                            // Style 0 means none, and styles from 1 up map to consecutive animIds
                            // starting at 113. Lower parts do the same from 109.
                            if (upperStyle > 0) {
                                GameScreen.drawFrame(graphics, avatarX + upperX, avatarY + upperY, styleIndex(bodyType, 21),
                                        0, 0, (byte[]) GameScreen.resources[animIds[113 + upperStyle - 1]]);
                            }
                        }
                        if ((partMask & 8) != 0) {
                            int lowerAnchor;
                            int lowerX = (lowerAnchor = avatarLayout.anchor(4)) >> 16;
                            short lowerY = (short) lowerAnchor;
                            if (lowerStyle > 0) {
                                GameScreen.drawFrame(graphics, avatarX + lowerX, avatarY + lowerY, 0, 0, 0,
                                        (byte[]) GameScreen.resources[animIds[109 + lowerStyle - 1]]);
                            }
                        }
                        if ((partMask & 0x80) != 0 && extraFrame >= 0) {
                            int extraAnchor;
                            GameScreen.drawFrame(graphics, avatarX + ((extraAnchor = avatarLayout.anchor(7)) >> 16),
                                    avatarY + (short) extraAnchor, 0, extraFrame, 0,
                                    (byte[]) GameScreen.resources[animIds[56]]);
                        }
                        int bodySet;
                        if ((partMask & 4) != 0) {
                            int outfitBase;
                            if (isLargeBody(bodyType)) {
                                outfitBase = 93;
                            } else if (isSmallBody(bodyType)) {
                                outfitBase = 101;
                            } else if (isRoundBody(bodyType)) {
                                outfitBase = 77;
                            } else {
                                outfitBase = 85;
                            }
                            bodySet = outfitBase + outfitIndex;
                        } else if (isLargeBody(bodyType)) {
                            bodySet = 48;
                        } else if (isSmallBody(bodyType)) {
                            bodySet = 49;
                        } else if (isRoundBody(bodyType)) {
                            bodySet = 50;
                        } else {
                            bodySet = 51;
                        }
                        int bodyAnchor;
                        GameScreen.drawFrame(graphics, avatarX + ((bodyAnchor = avatarLayout.anchor(3)) >> 16),
                                avatarY + (short) bodyAnchor, bodyAnim, bodyFrame, 0,
                                (byte[]) GameScreen.resources[animIds[bodySet]]);
                        if (avatarMode == 0) {
                            if ((flags & 4) != 0) {
                                drawSoftkeys(graphics, GameScreen.height - (GameScreen.softkeyHeight + 1));
                                // Slots 0 to 7 use anchors 8 to 15, and slot 0 also sparkles at
                                // anchor 9. Because the delay is reset to 1, the frame advances on
                                // every call once it has reached zero, cycling through 0 to 6.
                                if (sparkleSlot >= 0 && sparkleSlot < 8) {
                                    int sparkleAnchor;
                                    int sparkleX = (sparkleAnchor = avatarLayout.anchor(8 + sparkleSlot)) >> 16;
                                    short sparkleY = (short) sparkleAnchor;
                                    if (--sparkleDelay == 0) {
                                        sparkleDelay = 1;
                                        if (++sparkleFrame >= 7) {
                                            sparkleFrame = 0;
                                        }
                                    }
                                    GameScreen.drawFrame(graphics, avatarX + sparkleX, avatarY + sparkleY, 73, sparkleFrame, 0,
                                            (byte[]) GameScreen.resources[animIds[76]]);
                                    if (sparkleSlot == 0) {
                                        int secondAnchor;
                                        GameScreen.drawFrame(graphics,
                                                avatarX + ((secondAnchor = avatarLayout.anchor(8 + sparkleSlot + 1)) >> 16),
                                                avatarY + (short) secondAnchor, 73, sparkleFrame, 0,
                                                (byte[]) GameScreen.resources[animIds[76]]);
                                        return;
                                    }
                                }
                            }
                        } else {
                            prevArrow.draw(null, 8, 0, 0, 0, 0, arrowAtlas);
                            int prevAnchor;
                            int prevX = (prevAnchor = avatarLayout.anchor(0)) >> 16;
                            prevArrow.draw(graphics, 262152, GameScreen.left + avatarX + prevX,
                                    GameScreen.top + avatarY + (short) prevAnchor, 16, 0, arrowAtlas);
                            int nextAnchor;
                            int nextX = (nextAnchor = avatarLayout.anchor(1)) >> 16;
                            nextArrow.draw(graphics, 8, GameScreen.left + avatarX + nextX,
                                    GameScreen.top + avatarY + (short) nextAnchor, -16, 0, arrowAtlas);
                            // Starts from the unclamped avatar y plus half the tray and 40. It is
                            // then clamped so the tray center stays above the area reserved by
                            // vars[33].
                            int trayY = GameScreen.top + (GameScreen.height - GameScreen.vars[33] + 232 >> 1) - 10
                                    + (trayHeight >> 1);
                            trayY += 40;
                            if (trayY > GameScreen.top + GameScreen.height - GameScreen.vars[33]) {
                                trayY = GameScreen.top + GameScreen.height - GameScreen.vars[33] - (trayHeight >> 1);
                            }
                            // The tray runs half a spacing past the right edge so the last icon
                            // covers it. iconSpacing must be positive or the loop never ends.
                            int trayWidth = GameScreen.width + (iconSpacing >> 1);
                            for (int iconX = 0; iconX < trayWidth; iconX += iconSpacing) {
                                GameScreen.drawFrame(graphics, GameScreen.left + iconX, GameScreen.top + trayY, 0, 1, 0,
                                        (byte[]) GameScreen.resources[animIds[76]]);
                            }
                            int tab = firstTab;
                            int tabX = tabStartX;
                            // Draws tabs firstTab to firstTab + tabCount - 1, tabStep apart. The
                            // selected tab is lifted 4 pixels over a highlight. A tab whose
                            // partMask bit is clear uses a frame 8 higher, and an owned tab gets
                            // frame 2 on top. Tab numbers must stay below 32, because Java masks
                            // the shift count to 5 bits.
                            while (tab < firstTab + tabCount) {
                                int lift = 0;
                                if (tab == selectedTab) {
                                    lift = -4;
                                    GameScreen.drawFrame(graphics, GameScreen.left + tabX, GameScreen.top + trayY - 4, 0, 0,
                                            0, (byte[]) GameScreen.resources[animIds[76]]);
                                }
                                GameScreen.drawFrame(graphics, GameScreen.left + tabX, GameScreen.top + trayY + lift, 0,
                                        tab + 3 + ((partMask & 1 << tab) == 0 ? 8 : 0), 0,
                                        (byte[]) GameScreen.resources[animIds[76]]);
                                int bit = 1 << tab;
                                if ((ownedMask & bit) == bit) {
                                    GameScreen.drawFrame(graphics, GameScreen.left + tabX, GameScreen.top + trayY + lift, 0,
                                            2, 0, (byte[]) GameScreen.resources[animIds[76]]);
                                }
                                tab++;
                                tabX += tabStep;
                            }
                        }
                        return;
                    }
                    break;
                }
            case 32:
                {
                    int centerX = GameScreen.left + (GameScreen.width >> 1);
                    // Aligns the top of the trophy layout with trophyY.
                    int trophyTop = GameScreen.top + trophyY - Skeleton.topOf(trophyLayout);
                    trophyBackground.paint(graphics, 0, 0);
                    trophyLayout.paint(graphics, centerX, trophyTop);
                    // Each of the low five bits of trophyMask draws its own frame at the same
                    // anchor. The overlay is painted after them so it lies on top.
                    for (int i = 0; i < 5; i++) {
                        if ((trophyMask & 1 << i) != 0) {
                            GameScreen.drawFrame(graphics, centerX, trophyTop, 0, i, 0,
                                    (byte[]) GameScreen.resources[animIds[74]]);
                        }
                    }
                    trophyOverlay.paint(graphics, centerX, trophyTop);
                    return;
                }
            default:
                break;
        }
    }

    // Draws a horizontal rule on both sides of a centered text line.
    private static void drawTitleRule(Graphics graphics, int centerX, int y, int textId, int font, int color) {
        int textWidth = GameScreen.stringWidth(font, GameScreen.texts[textId]);
        int lineHeight = GameScreen.fontHeight(font) + GameScreen.fontDescent(font);
        // Leaves 16 pixels clear on each side of the text. The 4-pixel rule is centered in the
        // line height, which includes the descent.
        int gap = (textWidth >> 1) + 16;
        int ruleOffset = lineHeight - 4 >> 1;
        // The color is unpacked as 0xRRGGBB. The top byte of a negative value such as -741852 is
        // dropped.
        Gfx.setColor(graphics, color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff);
        Gfx.fillRect(graphics, GameScreen.left, GameScreen.top + y + ruleOffset, centerX - gap, 4);
        Gfx.fillRect(graphics, GameScreen.left + centerX + gap, GameScreen.top + y + ruleOffset,
                GameScreen.width - (centerX + gap), 4);
    }

    /**
     * Copies the two level values to save offsets 113 and 115, then the low 16 bits of the level's
     * record to 117. Records are 4 bytes each from offset 23, so level 2 uses bytes 31 to 34.
     */
    private static void storeSelectedRecord() {
        GameScreen.writeShort(saveData, 113, levelValue(selectedLevel, 1));
        GameScreen.writeShort(saveData, 115, (short) levelValue(selectedLevel, 2));
        // little-endian record of the selected level
        int record = ((saveData[23 + (selectedLevel << 2) + 3] & 0xff) << 24)
                + ((saveData[23 + (selectedLevel << 2) + 2] & 0xff) << 16)
                + ((saveData[23 + (selectedLevel << 2) + 1] & 0xff) << 8) + (saveData[23 + (selectedLevel << 2)] & 0xff);
        GameScreen.writeShort(saveData, 117, (short) record);
    }

    /**
     * Returns true when either key was handled, and confirm takes precedence over cancel. In both
     * cases leaveScreen runs before any state change. Confirm switches to the state in vars[27]
     * unless stay is set, and cancel always returns to state 0.
     */
    private static boolean handleSoftkeys(boolean confirmed, boolean cancelled, boolean stay) {
        if (confirmed) {
            leaveScreen(false);
            if (!stay) {
                switchState(GameScreen.vars[27], 33);
            }
        } else if (cancelled) {
            leaveScreen(true);
            enterState(0);
        }
        if (!confirmed && !cancelled) {
            return false;
        }
        return true;
    }
}
