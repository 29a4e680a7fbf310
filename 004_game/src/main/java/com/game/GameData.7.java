package com.game;

import javax.microedition.lcdui.Graphics;

/**
 * Static game state and the HUD: cash with queued bonus and income, ten blinking messages, a
 * countdown gauge, edge markers, the option-matching menu and the "more games" links.
 */
final class GameData implements GameConstants, PaletteData, Paintable, Palette, Resettable {
    static int gameState;
    static int nextState;
    static int menuIndex;
    static int stateTimer;
    static int[] imageIds;
    static int[] levelData;
    static int tickCount;
    static int stageIndex;
    static int[] itemCounts;
    static byte[] flagBytes;
    static int[] scoreTable;
    static int stateFlags;
    private static String[] hudTexts;
    static int stageNumber;
    static int[] secondOptions;
    static int[] firstOptions;
    static int[] sixthOptions;
    static int[] thirdOptions;
    static int[] fourthOptions;
    static int[] fifthOptions;
    static int[] seventhOptions;
    static int[] eighthOptions;
    private static int spareValue;
    static int[] bonusTable;
    private static Widget activeWidget;
    static byte[] settings;
    static int[] extraValues;
    static int[] limitValues;
    private static Sprite[] sprites;
    /**
     * Bits 0-9 are HUD messages, 0x400 a queued bonus and 0x800 queued income.
     */
    private static int indicatorFlags;
    private static int indicatorTimer;
    private static int cash;
    private static int gaugeRadius;
    private static int gaugeY;
    private static int gaugeX;
    private static int arrowMargin;
    private static int gaugeAngle;
    private static int gaugeStep;
    private static int gaugeDelay;
    /**
     * Packed markers for each edge, oldest first, laid out as in addMarker.
     */
    private static int[] topMarkers;
    private static int[] bottomMarkers;
    private static int[] leftMarkers;
    private static int[] rightMarkers;
    private static int topMarkerCount;
    private static int bottomMarkerCount;
    private static int leftMarkerCount;
    private static int rightMarkerCount;
    private static int markerWidth;
    private static int markerHeight;
    private static int hudWidth;
    private static int topMarkerY;
    private static int pendingBonus;
    private static int pendingIncome;
    private static int bonusTimer;
    static int menuState;
    static int editMode;
    static int modelIndex;
    static int itemType;
    static int unlockedOptions;
    static Sprite previewSprite;
    static int sixthChoice;
    static int fourthChoice;
    static int fifthChoice;
    private static int thirdChoice;
    private static int firstChoice;
    private static int secondChoice;
    static int seventhChoice;
    static int eighthChoice;
    private static int cursorWidth;
    private static int cursorHeight;
    private static int slotStartX;
    private static int currentOption;
    private static int slotWidth;
    private static int visibleSlots;
    private static int firstVisibleSlot;
    static int matchedOptions;
    static int requiredOptions;
    static String[] moreGamesUrls;
    static String[] moreGamesLabels;
    static int moreGamesUrlCount;
    static int moreGamesIndex;
    static int moreGamesMode;
    static int moreGamesFlags;
    static int moreGamesBgColor;

    // Indicator 10 queues a bonus shown first; any other queues a later income.
    private static int addBonus(int amount, int indicator) {
        if (indicator == 10) {
            pendingBonus += amount;
            bonusTimer = 16;
        } else {
            pendingIncome += amount;
        }
        indicatorFlags |= 1 << indicator;
        // Returns cash before the queued amount is credited, because updateHud adds it later. Only
        // indicator 11 sets the 0x800 bit that updateHud needs before it credits pendingIncome.
        return cash;
    }

    static void updateHud() {
        for (int index = 0; index < 10; index++) {
            int bit = 1 << index;
            // indicatorTimer is shared by all ten message bits and is decremented once per set
            // bit, so two active messages count down twice as fast. Once it reaches zero, every
            // other set bit is also cleared in the same pass, because the next decrement goes
            // negative.
            if ((indicatorFlags & bit) != 0 && --indicatorTimer <= 0) {
                indicatorTimer = 0;
                indicatorFlags &= ~bit;
            }
        }
        // The bonus (0x400) and income (0x800) share bonusTimer. The bonus is credited first and
        // the timer restarts at 16, so queued income reaches cash 16 ticks later.
        if ((indicatorFlags & 0xc00) != 0 && --bonusTimer <= 0) {
            if ((indicatorFlags & 0x400) != 0) {
                bonusTimer = 16;
                indicatorFlags &= ~0x400;
                cash += pendingBonus;
                pendingBonus = 0;
            } else {
                bonusTimer = 0;
                indicatorFlags &= ~0x800;
                cash += pendingIncome;
                pendingIncome = 0;
            }
        }
        topMarkerCount = updateMarkers(topMarkers, topMarkerCount);
        bottomMarkerCount = updateMarkers(bottomMarkers, bottomMarkerCount);
        leftMarkerCount = updateMarkers(leftMarkers, leftMarkerCount);
        rightMarkerCount = updateMarkers(rightMarkers, rightMarkerCount);
        // 0x200 freezes only the gauge, because cash and markers were already updated above.
        if ((stateFlags & 0x200) != 0) {
            return;
        }
        if ((stateFlags & 0x100) != 0 && settings[3] == 0 && --gaugeDelay <= 0) {
            gaugeDelay = 16;
            // Every 16 ticks the sweep shrinks by gaugeStep. At -256, the same span as the full
            // outer disc, it stops: 0x100 is cleared to end the countdown and 0x400 is set.
            // Starting from 0 with a step of 16, that takes 16 steps, or 256 ticks.
            if ((gaugeAngle -= gaugeStep) <= -256) {
                gaugeAngle = -256;
                stateFlags = (stateFlags &= ~0x100) | 0x400;
            }
        }
    }

    private static void drawHud(Graphics graphics) {
        // Installed before the message loop below draws text id index + 1.
        Screen.activeTexts = hudTexts;
        int shift;
        if ((shift = Screen.width - (hudWidth + gaugeX) + 6) < 0) {
            shift = 0;
        }
        int x = shift;
        Screen.drawSprite(graphics, Screen.originX + x, Screen.originY, 0, 1, 0, (byte[]) Screen.resources[imageIds[2]]);
        // Addition binds tighter than ==, so this is 1 only when stageNumber is 23. In that case
        // the goal is not drawn.
        int lastStage = 181 + stageNumber == 204 ? 1 : 0;
        // Drawing with null graphics at x 0 only measures, and the returned end position is the
        // width.
        int cashWidth = Screen.drawChar(null, '$', 0, 0, 2, true) + 4 + Screen.drawNumber(null, 0, 0, 0, 5, 2);
        int totalWidth;
        if (settings[3] == 0 && lastStage == 0) {
            totalWidth = cashWidth + 4 + (Screen.drawChar(null, '$', 0, 0, 1, true) + 4 + Screen.drawNumber(null, 0, 0, 0, 5, 1));
            x += Screen.getFontOffset(2);
        } else {
            totalWidth = cashWidth;
        }
        // The "+ cashWidth - cashWidth" cancels, leaving x + 20 + (142 - totalWidth) / 2. This
        // centres the cash, and the goal when shown, in a 142-wide field starting at 20. A
        // totalWidth of 100 gives x + 41.
        int dollarEnd = Screen.drawChar(graphics, '$', x + (20 + (142 - totalWidth >> 1) + cashWidth) - cashWidth, 0, 2, true);
        int cashEnd = Screen.drawNumber(graphics, cash, dollarEnd + 4, 0, 5, 2);
        int lineHeight = Screen.getFontHeight(2);
        // The bonus box wins while both are queued, matching the order in which updateHud credits
        // them.
        if ((indicatorFlags & 0xc00) != 0) {
            int amount = (indicatorFlags & 0x400) != 0 ? pendingBonus : pendingIncome;
            int boxWidth = Screen.drawChar(null, '+', 0, 0, 2, true) + 4 + Screen.drawNumber(null, amount, 0, 0, 0, 2);
            if ((indicatorFlags & 0x400) != 0) {
                GraphicsHelper.setColor(graphics, 11, 109, 24);
                GraphicsHelper.fillRect(graphics, Screen.originX + cashEnd - boxWidth, Screen.originY + lineHeight + 1 + 2, boxWidth + 2 - 1, lineHeight - 1);
                GraphicsHelper.setColor(graphics, 64, 187, 0);
                GraphicsHelper.drawRect(graphics, Screen.originX + cashEnd - boxWidth - 1, Screen.originY + lineHeight + 2, boxWidth + 2, lineHeight);
            } else {
                GraphicsHelper.setColor(graphics, 175, 134, 0);
                GraphicsHelper.fillRect(graphics, Screen.originX + cashEnd - boxWidth, Screen.originY + lineHeight + 1 + 2, boxWidth + 2 - 1, lineHeight - 1);
                GraphicsHelper.setColor(graphics, 254, 170, 0);
                GraphicsHelper.drawRect(graphics, Screen.originX + cashEnd - boxWidth - 1, Screen.originY + lineHeight + 2, boxWidth + 2, lineHeight);
            }
            Screen.drawNumber(graphics, amount, Screen.drawChar(graphics, '+', cashEnd - boxWidth, lineHeight, 2, true) + 4, lineHeight, 0, 2);
        }
        if (settings[3] == 0 && lastStage == 0) {
            // Lowers the smaller font by the height difference so both lines share the cash line's
            // bottom.
            int goalY = Screen.getFontHeight(2) - Screen.getFontHeight(1);
            // The goal is right-aligned to end 4 pixels past the centred group and is measured
            // with its current value.
            int goalDollarEnd = Screen.drawChar(graphics, '$',
                    shift + 20 + (142 - totalWidth >> 1) + totalWidth + 4
                    - (Screen.drawChar(null, '$', 0, 0, 1, true) + 4 + Screen.drawNumber(null, getGoalValue(stageNumber, 1), 0, 0, 5, 1)), goalY, 1, true);
            Screen.drawNumber(graphics, getGoalValue(stageNumber, 1), goalDollarEnd + 4, goalY, 5, 1);
        }
        int centerX = Screen.width >> 1;
        int centerY = Screen.height >> 1;
        int textHeight;
        int halfText = (textHeight = Screen.getFontHeight(2)) >> 1;
        int lineGap = Screen.getLineGap(2);
        for (int index = 0; index < 10; index++) {
            if ((indicatorFlags & 1 << index) != 0) {
                GraphicsHelper.setColor(graphics, 14, 177, 206);
                GraphicsHelper.drawRect(graphics, Screen.originX, Screen.originY + centerY - halfText, Screen.width, textHeight + lineGap);
                // blink the message text
                if ((Main.frameCounter & 3) != 0) {
                    Screen.drawText(graphics, index + 1, centerX, centerY, 15, 0, 0, 2);
                }
            }
        }
        int gaugeLeft = Screen.anchorX - (gaugeX - gaugeRadius);
        int gaugeTop = gaugeY;
        Screen.fillArc(graphics, Screen.originX + gaugeLeft, Screen.originY + gaugeTop, gaugeRadius << 1, gaugeRadius << 1, 0, 256, -11450023);
        int innerRadius = gaugeRadius - 2;
        int arcColor;
        // The inner arc changes colour once the countdown flag 0x100 clears.
        if ((stateFlags & 0x100) != 0) {
            arcColor = -12858408;
        } else {
            arcColor = -65536;
        }
        Screen.fillArc(graphics, Screen.originX + gaugeLeft, Screen.originY + gaugeTop, innerRadius << 1, innerRadius << 1, 64, gaugeAngle, arcColor);
        Screen.drawSprite(graphics, Screen.originX + gaugeLeft, Screen.originY + gaugeTop, 0, 0, 0, (byte[]) Screen.resources[imageIds[2]]);
        drawMarker(graphics, 0, topMarkers, topMarkerCount, 0, gaugeX, topMarkerY);
        drawMarker(graphics, 1, bottomMarkers, bottomMarkerCount, 0, 0, 28);
        drawMarker(graphics, 2, leftMarkers, leftMarkerCount, 0, 28, 0);
        drawMarker(graphics, 3, rightMarkers, rightMarkerCount, arrowMargin, 28, 0);
    }

    // Queues a marker on a screen edge: 0 top, 1 bottom, 2 left, 3 right.
    static void addMarker(int edge, int position, int frame) {
        int[] markers;
        int count;
        if (edge == 0) {
            markers = topMarkers;
            count = topMarkerCount;
        } else if (edge == 1) {
            markers = bottomMarkers;
            count = bottomMarkerCount;
        } else if (edge == 2) {
            markers = leftMarkers;
            count = leftMarkerCount;
        } else {
            markers = rightMarkers;
            count = rightMarkerCount;
        }
        // position in the high half, frame in bits 8-15, lifetime in the low byte
        markers[count++] = (position & 0xffff) << 16 | (byte) frame << 8 | 0x10;
        if (edge == 0) {
            topMarkerCount = count;
            return;
        }
        if (edge == 1) {
            bottomMarkerCount = count;
            return;
        }
        if (edge == 2) {
            leftMarkerCount = count;
            return;
        }
        rightMarkerCount = count;
    }

    private static int updateMarkers(int[] markers, int count) {
        if (count > 0) {
            // Only the head marker ages and is drawn. Later ones wait, and each lives 16 ticks
            // once it reaches the front.
            int lifetime = markers[0] & 0xff;
            if (--lifetime <= 0) {
                // removeFirst gets the count from before the decrement.
                Screen.removeFirst(markers, count--);
            } else {
                markers[0] = markers[0] & ~0xff | (byte) lifetime;
            }
        }
        return count;
    }

    /**
     * On the top and bottom edges the position is an x checked against the width. On the left and
     * right it is a y checked against the height. offset is the distance from the edge.
     */
    private static void drawMarker(Graphics graphics, int edge, int[] markers, int count, int minPosition, int endMargin, int offset) {
        if (count <= 0) {
            return;
        }
        int frame = markers[0] >> 8 & 0xff;
        int y = markers[0] >> 16;
        int x;
        if (edge == 0) {
            if (y < minPosition) {
                y = minPosition;
            } else if (y > Screen.width - endMargin) {
                y = Screen.width - (markerWidth + endMargin);
            }
            x = y;
            y = offset;
        } else if (edge == 1) {
            if (y < minPosition) {
                y = minPosition;
            } else if (y > Screen.width - endMargin) {
                y = Screen.width - (markerWidth + endMargin);
            }
            x = y;
            y = Screen.height - (offset + markerHeight);
        } else if (edge == 2) {
            if (y < minPosition) {
                y = minPosition;
            } else if (y > Screen.height - endMargin) {
                y = Screen.height - (markerHeight + endMargin);
            }
            x = offset;
        } else {
            if (y < minPosition) {
                y = minPosition;
            } else if (y > Screen.height - endMargin) {
                y = Screen.height - (markerHeight + endMargin);
            }
            x = Screen.width - (offset + markerWidth);
        }
        // Hidden one frame in four, in the same phase as the message text blink.
        if (Main.frameCounter % 4 != 0) {
            Screen.drawSprite(graphics, Screen.originX + x, Screen.originY + y, 9, frame, 0, (byte[]) Screen.resources[imageIds[2]]);
        }
    }

    private static void loadOptions() {
        if (editMode == 0) {
            // Each table holds two entries per model, and slot 1 is the one select checks against.
            // Outside editing, required or unlocked options show slot 1. While editing, only
            // unlocked ones do, so required options start at slot 0 and must be stepped to the
            // slot 1 value.
            secondChoice = secondOptions[(modelIndex << 1) + ((requiredOptions & 2) == 0 && (unlockedOptions & 2) == 0 ? 0 : 1)];
            firstChoice = firstOptions[(modelIndex << 1) + ((requiredOptions & 1) == 0 && (unlockedOptions & 1) == 0 ? 0 : 1)];
            sixthChoice = sixthOptions[(modelIndex << 1) + ((requiredOptions & 0x20) == 0 && (unlockedOptions & 0x20) == 0 ? 0 : 1)];
            thirdChoice = thirdOptions[(modelIndex << 1) + ((requiredOptions & 4) == 0 && (unlockedOptions & 4) == 0 ? 0 : 1)];
            // Fourth and fifth are held one above their table value, and 384 and 387 subtract it
            // again before comparing.
            fourthChoice = 1 + fourthOptions[(modelIndex << 1) + ((requiredOptions & 8) == 0 && (unlockedOptions & 8) == 0 ? 0 : 1)];
            fifthChoice = 1 + fifthOptions[(modelIndex << 1) + ((requiredOptions & 0x10) == 0 && (unlockedOptions & 0x10) == 0 ? 0 : 1)];
            seventhChoice = seventhOptions[(modelIndex << 1) + ((requiredOptions & 0x40) == 0 && (unlockedOptions & 0x40) == 0 ? 0 : 1)];
            eighthChoice = eighthOptions[(modelIndex << 1) + ((requiredOptions & 0x80) == 0 && (unlockedOptions & 0x80) == 0 ? 0 : 1)];
            return;
        }
        secondChoice = secondOptions[(modelIndex << 1) + ((unlockedOptions & 2) != 0 ? 1 : 0)];
        firstChoice = firstOptions[(modelIndex << 1) + ((unlockedOptions & 1) != 0 ? 1 : 0)];
        sixthChoice = sixthOptions[(modelIndex << 1) + ((unlockedOptions & 0x20) != 0 ? 1 : 0)];
        thirdChoice = thirdOptions[(modelIndex << 1) + ((unlockedOptions & 4) != 0 ? 1 : 0)];
        fourthChoice = 1 + fourthOptions[(modelIndex << 1) + ((unlockedOptions & 8) != 0 ? 1 : 0)];
        fifthChoice = 1 + fifthOptions[(modelIndex << 1) + ((unlockedOptions & 0x10) != 0 ? 1 : 0)];
        seventhChoice = seventhOptions[(modelIndex << 1) + ((unlockedOptions & 0x40) != 0 ? 1 : 0)];
        eighthChoice = eighthOptions[(modelIndex << 1) + ((unlockedOptions & 0x80) != 0 ? 1 : 0)];
        int imageIndex;
        if ((requiredOptions & 0x20) != 0) {
            imageIndex = 115 + sixthChoice;
        } else {
            imageIndex = getTypeImage(itemType, 22);
        }
        previewSprite.data = (byte[]) Screen.resources[imageIds[imageIndex]];
        previewSprite.setFrame(0);
    }

    /**
     * Runs only in menu state 3 with Main.flags 0x100000 set. The first select enters edit mode
     * and lays out the slots. After that, select checks the current option and left or right
     * cycles it.
     */
    static void handleOptionInput(boolean select, boolean left, boolean right) {
        if (menuState != 3) {
            return;
        }
        if ((Main.flags & 0x100000) == 0) {
            return;
        }
        if (editMode == 0) {
            if (select && (stateFlags & 4) == 0) {
                // Drawing with null graphics only loads frame sizes into Screen.frameWidth and
                // frameHeight.
                Screen.drawSprite(null, 0, 0, 0, 1, 0, (byte[]) Screen.resources[imageIds[76]]);
                cursorWidth = Screen.frameWidth;
                cursorHeight = Screen.frameHeight;
                Screen.drawSprite(null, 0, 0, 0, 0, 0, (byte[]) Screen.resources[imageIds[76]]);
                slotWidth = Screen.frameWidth - 3;
                Screen.drawSprite(null, 0, 0, 0, 3, 0, (byte[]) Screen.resources[imageIds[76]]);
                int rowWidth;
                // When eight slots do not fit, only as many as fit are shown, centred. For
                // example, width 176 and slotWidth 25 give a rowWidth of 200, so 7 slots start at
                // 0 and then at 12 after the centre shift.
                if ((rowWidth = slotWidth << 3) > Screen.width) {
                    visibleSlots = Screen.width / slotWidth;
                    slotStartX = Screen.width - visibleSlots * slotWidth >> 1;
                } else {
                    visibleSlots = 8;
                    slotStartX = Screen.width - rowWidth >> 1;
                }
                // Moves slotStartX from the row's left edge to the centre of the first slot.
                slotStartX += slotWidth >> 1;
                currentOption = 0;
                firstVisibleSlot = 0;
                skipToRequiredOption();
                editMode = 1;
                loadOptions();
                Screen.requestRepaint();
            }
            return;
        }
        if (select) {
            int bit;
            int[] table;
            int choice;
            // currentOption selects exactly one bit, so exactly one branch here and one wrap block
            // below runs.
            if (((bit = 1 << currentOption) & 1) != 0) {
                table = firstOptions;
                choice = firstChoice;
            } else if ((bit & 2) != 0) {
                table = secondOptions;
                choice = secondChoice;
            } else if ((bit & 4) != 0) {
                table = thirdOptions;
                choice = thirdChoice;
            } else if ((bit & 8) != 0) {
                table = fourthOptions;
                choice = fourthChoice - 1;
            } else if ((bit & 0x10) != 0) {
                table = fifthOptions;
                choice = fifthChoice - 1;
            } else if ((bit & 0x20) != 0) {
                table = sixthOptions;
                choice = sixthChoice;
            } else if ((bit & 0x40) != 0) {
                table = seventhOptions;
                choice = seventhChoice;
            } else {
                table = eighthOptions;
                choice = eighthChoice;
            }
            // Slot model*2+1 of each table is the value a choice must equal. A miss resets all
            // matches and closes the menu. A hit moves on until matchedOptions equals
            // requiredOptions exactly.
            if (choice == table[(modelIndex << 1) + 1]) {
                matchedOptions |= 1 << currentOption;
                nextOption();
                if (matchedOptions == requiredOptions) {
                    menuState = 1;
                    Screen.screenState[3] &= ~1;
                    Screen.closeMenu();
                    return;
                }
                skipToRequiredOption();
                Screen.requestRepaint();
                return;
            }
            matchedOptions = 0;
            menuState = 1;
            Screen.screenState[3] &= ~1;
            Screen.closeMenu();
            return;
        }
        int delta;
        if (left) {
            delta = -1;
        } else if (right) {
            delta = 1;
        } else {
            delta = 0;
        }
        if (delta != 0) {
            int bit;
            if (((bit = 1 << currentOption) & 0x20) != 0) {
                if ((sixthChoice += delta) < 0) {
                    sixthChoice = 5;
                } else if (sixthChoice >= 6) {
                    sixthChoice = 0;
                }
                if (editMode == 1) {
                    previewSprite.data = (byte[]) Screen.resources[imageIds[115 + sixthChoice]];
                    previewSprite.setFrame(0);
                }
            }
            if ((bit & 4) != 0) {
                if ((thirdChoice += delta) < 0) {
                    thirdChoice = 7;
                } else if (thirdChoice >= 8) {
                    thirdChoice = 0;
                }
            }
            // The count depends on item type (special 6, premium 8, otherwise 5), and the value
            // wraps at both ends.
            if ((bit & 2) != 0) {
                int choiceCount;
                if (isSpecialType(itemType)) {
                    choiceCount = 6;
                } else if (isPremiumType(itemType)) {
                    choiceCount = 8;
                } else {
                    choiceCount = 5;
                }
                if ((secondChoice += delta) < 0) {
                    secondChoice = choiceCount - 1;
                } else if (secondChoice >= choiceCount) {
                    secondChoice = 0;
                }
            }
            // The count depends on item type (special 10, premium 8, otherwise 5), and the value
            // wraps at both ends.
            if ((bit & 1) != 0) {
                int choiceCount;
                if (isSpecialType(itemType)) {
                    choiceCount = 10;
                } else if (isPremiumType(itemType)) {
                    choiceCount = 8;
                } else {
                    choiceCount = 5;
                }
                if ((firstChoice += delta) < 0) {
                    firstChoice = choiceCount - 1;
                } else if (firstChoice >= choiceCount) {
                    firstChoice = 0;
                }
            }
            if ((bit & 8) != 0) {
                if ((fourthChoice += delta) < 0) {
                    fourthChoice = 4;
                } else if (fourthChoice > 4) {
                    fourthChoice = 0;
                }
            }
            if ((bit & 0x10) != 0) {
                if ((fifthChoice += delta) < 0) {
                    fifthChoice = 2;
                } else if (fifthChoice > 2) {
                    fifthChoice = 0;
                }
            }
            if ((bit & 0x80) != 0) {
                if ((eighthChoice += delta) < 0) {
                    eighthChoice = 10;
                } else if (eighthChoice >= 11) {
                    eighthChoice = 0;
                }
            }
            if ((bit & 0x40) != 0) {
                if ((seventhChoice += delta) < 0) {
                    seventhChoice = 3;
                    return;
                }
                if (seventhChoice >= 4) {
                    seventhChoice = 0;
                }
            }
        }
    }

    private static void skipToRequiredOption() {
        // Advances until the cursor sits on a required option. nextOption stops at 7, so the
        // cursor never leaves 0..7.
        for (int option = currentOption; option < 8; option++) {
            if ((requiredOptions & 1 << option) != 0) {
                return;
            }
            nextOption();
        }
    }

    private static void nextOption() {
        if (currentOption >= 7) {
            return;
        }
        // Scrolls the visible window by one slot when the cursor passes its last slot.
        if (++currentOption >= firstVisibleSlot + visibleSlots) {
            firstVisibleSlot++;
        }
    }

    public static void initMoreGames() {
        moreGamesLabels = new String[(moreGamesUrls = new String[4]).length];
        int fromFile = 0;
        int hasUrl = 0;
        int modesOn = 0;
        String[] lines = null;
        moreGamesUrlCount = 0;
        moreGamesIndex = 0;
        String modes;
        int fromJad;
        // settings come from the application properties, else from /GMG/gmg.txt
        if ((modes = readProperty(null, "GMG-Modes")) != null) {
            fromJad = 1;
        } else {
            fromJad = 0;
            byte[] bytes;
            if ((bytes = (byte[]) Resources.load("/GMG/gmg.txt", 4)) != null && (lines = Resources.split(new String(bytes), "\n")) != null
                    && lines.length > 0 && (modes = readProperty(lines[0], "GMG-Modes")) != null) {
                fromFile = 1;
            }
        }
        if (fromJad != 0 || fromFile != 0) {
            int urlIndex = 0;
            if (modes.equals("On")) {
                modesOn = 1;
                String url = readProperty(fromJad != 0 ? null : lines[1], "GMG-URL");
                do {
                    if (url == null) {
                        break;
                    }
                    if (url.length() > 0) {
                        hasUrl = 1;
                        if (!url.startsWith("http://")) {
                            moreGamesUrls[urlIndex] = "http://".concat(url);
                        } else {
                            moreGamesUrls[urlIndex] = url;
                        }
                        moreGamesUrlCount++;
                    }
                    urlIndex++;
                    url = readProperty(fromJad != 0 ? null : lines[urlIndex + 1], new StringBuffer().append("GMG-URL").append(urlIndex).toString());
                } while (urlIndex < moreGamesUrls.length);
            }
            moreGamesBgColor = -16777216;
            String color;
            // With Modes On and two URLs on lines 1-2, the colour comes from line 3. With Modes
            // not On, it comes from line 1.
            if ((color = readProperty(fromJad != 0 ? null : lines[urlIndex + 1], "GMG-BGCOLOR")) != null) {
                try {
                    // Parsed as hex into a signed int. Eight digits starting with 8-F exceed
                    // Integer.MAX_VALUE and throw, which keeps the default.
                    moreGamesBgColor = Integer.parseInt(color, 16);
                } catch (Exception e) {}
            }
            if (lines != null) {
                for (int index = 0; index < lines.length; index++) {
                    lines[index] = null;
                }
            }
        }
        // 0 means disabled, 1 enabled with no URL, 2 enabled with a URL. Only mode 2 lets select
        // open a link.
        if (modesOn == 0) {
            moreGamesMode = 0;
        } else if (hasUrl != 0) {
            moreGamesMode = 2;
        } else {
            moreGamesMode = 1;
        }
        moreGamesFlags = 0;
        if (Resources.exists("/GMG/o.png")) {
            moreGamesFlags |= 2;
        }
        moreGamesIndex = 0;
    }

    // With no line, reads the application property; else parses "key: value" from the line.
    static String readProperty(String line, String key) {
        if (line == null) {
            return Main.midlet.getAppProperty(key);
        }
        String prefix = new StringBuffer().append(key).append(':').toString();
        String value;
        // The key must start the line and matches case-sensitively. An empty value comes back as
        // null, like a missing key, but an application property is returned unchanged.
        if (line != null && line.startsWith(prefix)) {
            value = line.substring(prefix.length(), line.length()).trim();
        } else {
            value = null;
        }
        if (value != null && value.length() == 0) {
            value = null;
        }
        return value;
    }

    public static boolean openMoreGamesUrl(int index) {
        // Any exception, including an index outside the stored URLs, gives false.
        try {
            Main.midlet.platformRequest(moreGamesUrls[index]);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static boolean handleMoreGamesInput(boolean select, boolean cancel, boolean previous, boolean next) {
        // Cancel wins over select. Paging needs at least two URLs and wraps both ways. Always
        // returns false.
        if (cancel) {
            Screen.screenState[53] |= 4;
        } else if (moreGamesMode == 2 && select) {
            Screen.screenState[53] |= 2;
            Main.state = 33;
            Main.flags |= 0x80;
        } else if (moreGamesUrlCount > 1 && (previous || next)) {
            if (previous) {
                if (--moreGamesIndex < 0) {
                    moreGamesIndex = moreGamesUrlCount - 1;
                }
            } else if (++moreGamesIndex > moreGamesUrlCount - 1) {
                moreGamesIndex = 0;
            }
            Screen.screenState[0] = 22 + moreGamesIndex;
            Screen.screenState[53] |= 2;
        }
        return false;
    }

    private static Object loadResource(char separator, String folder, String extension) {
        // The extension follows the separator directly. .png loads with type 2 and anything else
        // with 4.
        return Resources.load(new StringBuffer().append("/").append(folder).append(separator).append(extension).toString(),
                extension.equals(".png") ? 2 : 4);
    }
}
