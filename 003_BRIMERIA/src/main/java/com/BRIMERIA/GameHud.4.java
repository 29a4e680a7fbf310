/*
 * Drives the game's screen stages: when a stage begins, handleStateChange sets up that stage's
 * frames, images, text tokens and saved counters. While the stage runs, handleKeyEvent passes keys
 * to that stage's handler, keyed on Game.stage. All state lives in static fields that these
 * methods and the rest of the program share. Examples are the flag buffer that receives counters
 * and a checksum, the sixteen-actor pool in entities, and flat tables of level rows, object
 * definitions and per-object slot pairs. releaseResources undoes the stage setup by clearing the
 * handlers and disposing the entities, bodies and images that the setup created.
 */
package com.BRIMERIA;

final class GameHud implements Constants, Drawable, Listener, Clickable, Renderable {
    static int initStage;
    static int animCursor;
    static int menuSpacing;
    static int targetType;
    static byte[] inputCodes;
    static short[] animFrames;
    static int[] dialogEntries;
    static ImageSet[] sprites;
    static int[] spriteIds;
    /**
     * Index 0 is read through its linked target, and indices 1 to 16 form the actor pool; bit 8 of
     * flags marks a slot in use and bit 1 marks it as in view.
     */
    static Sprite[] entities;
    /**
     * Scratch array that spawnActor refills before every init call, so its contents matter only
     * during that call.
     */
    static int[] actorParams;
    /**
     * Level rows laid out flat, 18 shorts per row; read through levelCell.
     */
    static short[] levelGrid;
    /**
     * Object definitions laid out flat, 23 shorts per object; read through getObjectCell.
     */
    static short[] hitRects;
    static byte[] animData;
    static short[] resetTable;
    static int stateFlags;
    static int cursor;
    static int currentLevel;
    /**
     * This table and the slot tables below hold two ints per object slot, at slot*2 and slot*2+1;
     * a -1 in the first animSlots entry means initSlots has not filled that slot yet.
     */
    static int[] animSlots;
    static int[] fadeSteps;
    static int[] hitCounts;
    static int[] heightSlots;
    static int[] offsetsY;
    static int[] extraSlots;
    static int[] slotG;
    static int[] flipStates;
    private static int animTick;
    private static int clipCount;
    private static int clipStart;
    private static int clipEnd;
    static Pathfinder imagePalette;
    static int[] columnOffsets;
    static int[] counterTable;
    private static int gridCursor;
    static Animation leftArrow;
    static Animation rightArrow;
    private static Entity currentLayer;
    private static Body activeGroup;
    /**
     * Shared byte buffer that both holds the levels' best scores and receives saved counters:
     * offsets 23 to 102 are summed by sumLevelScores, and offsets 103 to 112 and 117 are written in
     * handleStateChange.
     */
    static byte[] flagBuffer;
    private static int stateBits;
    public static boolean muted;
    static Entity[] entityList;
    static Pathfinder drawBuffer;
    static int hoverEntity;
    static int colStep;
    private static int effectCount;
    static Animation cardLeftArrow;
    static Animation cardRightArrow;
    static int dialogQueueCount;
    static int adjustmentY;
    static int mapRotation;
    static int cardId;
    static int cardKind;
    static int cardSlot;
    static int cardState;
    static Body mapBody;
    static int cellKind;
    private static int blinkFrame;
    private static int blinkCounter;
    static int stateMode;
    static Body board;
    static Body boardPointer;
    static int animPhase;
    private static int mapOffset;
    /**
     * Five rows of four bounds, filled in stage 32 and scaled down to whole units.
     */
    static int[][] targetBoxes;
    private static Entity currentFrame;
    static String[] gmgUrls;
    static String[] menuLabels;
    static int gmgIndex;
    static int gmgMode;
    private static ImageSet backgroundImage;
    static int overlayFlags;
    static int bgColor;

    // Sums twenty little-endian ints stored from offset 23 of the flag buffer.
    private static int sumLevelScores() {
        // Bytes 23 to 102 are read, so the range ends just before offset 103, where stage 20
        // writes clipCount. Each group is read low byte first, so the bytes 01 00 00 00 add 1. The
        // sum wraps silently on int overflow.
        int sum = 0, off = 0;
        for (int i = 0; i < 20; i++, off += 4)
            sum += ((flagBuffer[23 + off + 3] & 0xFF) << 24) + ((flagBuffer[23 + off + 2] & 0xFF) << 16) + ((flagBuffer[23 + off + 1] & 0xFF) << 8) + (flagBuffer[23 + off + 0] & 0xFF);
        return sum;
    }

    private static int spawnActor(int team, int subType, int x, int y, int movePlan) {
        // Only slots 1 to 16 are searched, so slot 0 is never handed out; the first slot whose bit
        // 8 is clear wins.
        int slot = -1;
        for (int i = 0; i < 16; i++) {
            if ((entities[i + 1].flags & 8) == 0) {
                slot = i + 1;
                break;
            }
        }
        Sprite actor = entities[slot];
        // Positions are stored shifted left by 8, the same fixed-point form that markVisibleActors
        // shifts back down.
        actorParams[0] = x << 8;
        actorParams[1] = y << 8;
        actorParams[2] = 1;
        actorParams[3] = subType;
        // The actor id is its slot plus 0x2710 (10000), so slot 3 gets id 10003.
        actorParams[4] = slot + 0x2710;
        actorParams[5] = movePlan;
        actorParams[6] = team;
        // init reads actorParams at once, which lets the array be reused on the next spawn.
        actor.init(actorParams);
        setVoiceSample(actor.gridX, actor.gridY, spriteIds[actor.typeIndex]);
        actor.refresh();
        return slot;
    }

    private static void markVisibleActors() {
        // Each view rectangle takes 26 ints in viewRects; entries 10 to 13 of the current one give
        // the visible area.
        int t = 26 * Engine.viewIndex;
        int areaX = Engine.viewRects[t + 10] - 96;
        int areaY = Engine.viewRects[t + 11] - 96;
        // areaX is already 96 less than the rectangle's x, so adding 192 places the right edge 96
        // past the rectangle; the result is a 96-unit margin on every side. A view at 0,0 of size
        // 240x320 gives the area -96..336 by -96..416.
        int areaR = areaX + Engine.viewRects[t + 12] + 96 + 96;
        int areaB = areaY + Engine.viewRects[t + 13] + 96 + 96;
        for (int i = 0; i < 16; i++) entities[i + 1].flags &= ~1;  // clear the in-view bit
        for (int i = 0; i < 16; i++) {
            Sprite actor;
            if (((actor = entities[i + 1]).flags & 8) == 0) continue;  // slot not in use
            // + binds tighter than >>, so the frame bounds are added before the fixed-point shift
            // down to whole units.
            int ux1 = actor.x + actor.frame.bounds[0] >> 8, uy1 = actor.y + actor.frame.bounds[1] >> 8;
            int ux2 = actor.x + actor.frame.bounds[2] >> 8, uy2 = actor.y + actor.frame.bounds[3] >> 8;
            // The overlap test is inclusive, so an actor that only touches the margin's edge is
            // still marked as in view.
            if (ux1 <= areaR && uy1 <= areaB && ux2 >= areaX && uy2 >= areaY)
                actor.flags |= 1;
        }
    }

    static int levelCell(int row, int field) {
        return levelGrid[(row * 18) + field];
    }

    static int getTileIndex(int cellId, int layer) {
        // animData holds signed bytes, so cells above 127 come back negative; callers mask with
        // 255 when they need 0..255.
        return animData[columnOffsets[layer] + cellId];
    }

    static int getObjectCell(int objId, int field) {
        return hitRects[(objId * 23) + field];
    }

    static boolean isMidRange(int objId) {
        // Covers exactly the union of isLowRange and isHighRange.
        return objId >= 4 && objId <= 19;
    }

    static boolean isLowRange(int objId) {
        return objId >= 4 && objId <= 11;
    }

    static boolean isHighRange(int objId) {
        return objId >= 12 && objId <= 19;
    }

    static boolean isSpecialKind(int objId) {
        return objId >= 24 && objId <= 25;
    }

    // Fills the slot tables of one object once, from its object definition.
    private static void initSlots(int slot, int type) {
        if (animSlots[slot << 1] != -1) return;        // already initialized
        // The random spread depends on the type: 6 for types 12 to 19, 8 for types 4 to 11, and 5
        // for all others.
        fillSlot(slot, type, 7, isHighRange(type) ? 6 : (isLowRange(type) ? 8 : 5), animSlots);
        fillSlot(slot, type, 5, isHighRange(type) ? 10 : (isLowRange(type) ? 8 : 5), fadeSteps);
        fillSlot(slot, type, 9, 4, hitCounts);
        fillSlot(slot, type, 11, 8, heightSlots);
        // The first branch takes types 12 to 19 and types above 23. The else branch takes types up
        // to 11 and types 20 to 23.
        if ((type > 4 && (type < 20 || type > 23)) && !isLowRange(type)) {
            // Types above 25 reach this point but fill neither slotG nor the offset tables.
            if (isSpecialKind(type) || isHighRange(type))
                fillSlot(slot, type, 17, isSpecialKind(type) ? 2 : 4, slotG);
        } else {
            fillSlot(slot, type, 13, 4, offsetsY);
            fillSlot(slot, type, 15, 2, extraSlots);
        }
        // flipStates is filled only for object types 4 to 19.
        if (isHighRange(type) || isLowRange(type))
            fillSlot(slot, type, 19, 0xb, flipStates);
    }

    // -2 picks a random value, -3 a random value unlike the first one, -4 repeats the first one.
    private static void fillSlot(int slot, int type, int field, int mod, int[] arr) {
        int i = slot << 1;
        int v;
        // Only the first entry treats -2 as a random pick; the second entry handles only -3 and -4
        // and copies any other value, -2 included, as it stands.
        arr[i] = (v = getObjectCell(type, field)) == -2 ? Engine.random(mod) : v;
        if ((v = getObjectCell(type, field + 1)) == -3) {
            // The loop ends only when Engine.random can return a value other than the first one;
            // every caller passes a mod of at least 2.
            while ((v = Engine.random(mod)) == arr[i]) {}
        } else if (v == -4) {
            v = arr[i];
        }
        arr[i + 1] = v;
    }

    static void releaseResources() {
        Engine.texts = Engine.defaultTexts;
        leftArrow = rightArrow = null;
        // Bit 32768 of stateFlags blocks both release branches. Bits 8192 and 16384 are tested on
        // their own, so both branches can run in one call.
        if ((stateFlags & 8192) != 0 && (stateFlags & 32768) == 0) {
            cardLeftArrow = cardRightArrow = null;
            releaseFrom(47);
            releaseUnused(0x1a);
            Engine.releaseMap();
        }
        if ((stateFlags & 16384) != 0 && (stateFlags & 32768) == 0) {
            releaseFrom(47);
            releaseUnused(0x1a);
            if (currentFrame != null) {
                currentFrame.dispose();
                currentFrame = null;
            }
        }
        if (activeGroup != null) {
            activeGroup.dispose();
            activeGroup = null;
        }
        if (currentLayer != null) {
            currentLayer.dispose();
            currentLayer = null;
        }
        if (backgroundImage != null) {
            Utils.releaseImages(backgroundImage);
            backgroundImage = null;
        }
        // The caches are released and flushed last, after every object above has been disposed or
        // set to null.
        Engine.releaseCaches();
        Engine.flush();
    }

    static int handleStateChange(int arg) {
        // Only stages 5 and 11 replace the returned value; every other stage returns arg
        // unchanged.
        int result = arg;
        switch (Game.stage) {
            case 1:
                if ((stateBits & 1) != 0) Engine.vars[0] = 3;
                break;
            case 4:
                {
                    Engine.handles[1] = Engine.open(0x51, -1, 0, null);
                    Engine.vars[0x20] = 0xa7;
                }
                break;
            case 5:
                // Gives 2, or 6 when gmgMode is not zero.
                result = 2 + (gmgMode != 0 ? 4 : 0);
                break;
            case 7:
                currentLayer = new Entity(0x1c);
                // The sum of the levels' best scores is saved at offset 117, the same place stage
                // 20 later uses for effectCount.
                Engine.writeInt(flagBuffer, 117, sumLevelScores());
                break;
            case 8:
                {
                    String app = Game.midlet.getAppProperty("MIDlet-Description");
                    // No break follows, so stage 8 also pushes the two frames that stages 9 and 10
                    // push.
                    Engine.setToken("~1", app, app.length());
                }
                // fall through
            case 9:
            case 10:
                rightArrow = (Animation) pushFrameWithArg(5);
                leftArrow = (Animation) pushFrameWithArg(5);
                break;
            case 11:
                result = 0x0b;
                break;
            case 12:
                {
                    String app = Game.midlet.getAppProperty("MIDlet-Description");
                    Engine.setToken("~1", app, app.length());
                    Engine.setToken("~1", app, app.length());
                    String ver = Game.midlet.getAppProperty("MIDlet-Version");
                    Engine.setToken("~2", ver, ver.length());
                    Engine.vars[0x13] = Engine.vars[0x0E];
                }
                break;
            case 19:
                {
                    activeGroup = new Body();
                    activeGroup.data = (byte[]) Engine.resources[spriteIds[0x04b]];
                    activeGroup.setAnimation(0);
                    activeGroup.prepare(null, 0, 0);
                    currentLayer = new Entity(0x12);
                    gridCursor = flagBuffer[19];
                    Engine.prepare(true);
                    updateLevelData();
                    rightArrow = (Animation) pushFrameWithArg(5);
                    leftArrow = (Animation) pushFrameWithArg(5);
                }
                break;
            case 20:
                currentLayer = new Entity(0);
                // When flagBuffer[3] is zero, the clip values and level row fields 3 to 7 are
                // saved as single bytes, so higher bits are lost. Otherwise only effectCount and
                // clipCount are written.
                if (flagBuffer[3] == 0) {
                    Engine.writeInt(flagBuffer, 117, effectCount);
                    Engine.writeShort(flagBuffer, 103, (short) clipCount);
                    Engine.writeShort(flagBuffer, 105, (short) clipEnd);
                    flagBuffer[107] = (byte) clipStart;
                    flagBuffer[108] = (byte) levelCell(currentLevel, 3);
                    flagBuffer[109] = (byte) levelCell(currentLevel, 4);
                    flagBuffer[110] = (byte) levelCell(currentLevel, 5);
                    flagBuffer[111] = (byte) levelCell(currentLevel, 6);
                    flagBuffer[112] = (byte) levelCell(currentLevel, 7);
                } else {
                    Engine.writeInt(flagBuffer, 117, effectCount);
                    Engine.writeShort(flagBuffer, 103, (short) clipCount);
                }
                break;
            case 21:
                Engine.vars[4] = 1;
                break;
            case 22:
                // Falls through, so stage 22 always starts from level image index 0.
                gmgIndex = 0;
                // fall through
            case 23:
            case 24:
            case 25:
                {
                    Engine.vars[12] = gmgIndex;
                    overlayFlags &= ~4;
                    Engine.vars[9] = 0xff000000;
                    // With bit 2 of overlayFlags set, index 0 uses the 'o' image and the stored
                    // bgColor, and later indexes shift down by one letter.
                    if (gmgIndex == 0 && (overlayFlags & 2) != 0) {
                        backgroundImage = (ImageSet) loadResource('o', "GMG/", ".png");
                        overlayFlags |= 4;
                        Engine.vars[9] = bgColor;
                    }
                    boolean load = false;
                    char suffix = 0;
                    if ((overlayFlags & 2) == 0) {
                        load = true;
                        // Without bit 2, gmgIndex 2 picks suffix 'c'; with bit 2, it picks 'b'.
                        suffix = (char) ('a' + gmgIndex);
                    } else if (gmgIndex > 0) {
                        load = true;
                        suffix = (char) ('a' + gmgIndex - 1);
                    }
                    if (load) {
                        // The folder is numbered from 1, so Engine.level 0 gives "GMG/l1/".
                        String dir = new StringBuffer().append("GMG/l").append((Engine.level + 1)).append("/").toString();
                        backgroundImage = (ImageSet) loadResource(suffix, dir, ".png");
                        byte[] textData = (byte[]) loadResource('t', dir, ".txt");
                        // The text resource is split into one label per line; if the resource is
                        // missing, menuLabels is set to null.
                        if (textData != null)
                            menuLabels = Utils.split(new String(textData), "\n");
                        else
                            menuLabels = null;
                    }
                }
                rightArrow = (Animation) pushFrameWithArg(5);
                leftArrow = (Animation) pushFrameWithArg(5);
                if (gmgMode == 2) {
                    Engine.vars[0] = 0x21;
                    Engine.vars[1] = 5;
                    Engine.vars[3] = 5;
                } else {
                    Engine.vars[1] = 5;
                    Engine.vars[3] = 2;
                }
                break;
            case 27:
            case 28:
            case 29:
            case 30:
                Engine.vars[0x20] = 0;
                Engine.vars[0x21] = 0;
                break;
            case 31:
                {
                    Sprite target = entities[0].linked;
                    int id = target.id, kind = target.kind;
                    int category = target.category, state = target.state;
                    Engine.handles[0] = Engine.open(0x52, -1, 0, null);
                    // Copies the linked target's fields into the card state that the stage's
                    // input handlers read.
                    cardId = id;
                    cardKind = kind;
                    cardSlot = category;
                    cardState = state;
                    cardRightArrow = (Animation) pushFrameWithArg(5);
                    cardLeftArrow = (Animation) pushFrameWithArg(5);
                    dialogQueueCount = 0;
                    mapRotation = 0;
                    if (frameValue(cardSlot, 0) == 2) {
                        // Layers are counted from id 4, so an id of 4 reads layer 0. The result is
                        // masked to 0..255, which turns the byte -1 into 255.
                        cellKind = getTileIndex(9, cardId - 4) & 255;
                    } else {
                        cellKind = frameValue(cardSlot, 5) & 255;
                    }
                    updateCursorSlots();
                    adjustmentY = 0;
                    blinkFrame = 0;
                    blinkCounter = 1;
                    // -524289 is ~524288, so this clears only bit 19 of vars[2].
                    Engine.vars[2] &= -524289;
                }
                break;
            case 32:
                {
                    Sprite target = entities[0].linked;
                    int id = target.id, kind = target.kind;
                    // The second entry of the target's hitCounts pair is chosen when bit 32 of its
                    // state is set.
                    int type = hitCounts[(id << 1) + ((target.state & 32) != 0 ? 1 : 0)];
                    // A -1 entry is passed on unchanged; any other value is offset by 416, so 3
                    // becomes 419.
                    loadSample(0x49, 0x49, type == -1 ? -1 : type + 416);
                    board.data = (byte[]) Engine.resources[spriteIds[0x049]];
                    board.setAnimation(0);
                    boardPointer.data = (byte[]) Engine.resources[spriteIds[0x049]];
                    boardPointer.setAnimation(0x0b);
                    int sample;
                    // Index 423 is used when kind lies in 4 to 11, and 422 otherwise.
                    if (!isLowRange(kind) && !isLowRange(kind))
                        sample = 422;
                    else
                        sample = 423;
                    loadSample(0x4a, 0x4a, sample);
                    for (int j = 0; j < 5; j++) {
                        board.readBounds(j, targetBoxes[j], 0);
                        int[] set = targetBoxes[j];
                        // readBounds fills each row in fixed-point form, and shifting by 8 brings
                        // it to whole units.
                        set[0] >>= 8;
                        set[1] >>= 8;
                        set[2] >>= 8;
                        set[3] >>= 8;
                    }
                    Engine.loadLayer(null, 0, 0, 0, 1, 0, (byte[]) Engine.resources[spriteIds[2]]);
                    // Records the tick at which this stage began.
                    mapOffset = Engine.ticks;
                    animPhase = 0;
                    stateMode = 1;
                    Engine.reset();
                    resetEffects();
                    currentFrame = new Entity(0);
                }
                break;
            default:
                break;
        }
        // Runs after every stage's setup. A nonzero vars[0x17] picks text t, starts it at the
        // right screen edge and stores its negative width, both in fixed point.
        if (Engine.vars[0x17] != 0) {
            int t = Engine.vars[0x17] - 1;
            // Bit 16 is set above the low 16 bits of the text index.
            Engine.vars[0x1f] = 0x10000 | (t & 0xFFFF);
            Engine.vars[0x1e] = 0;
            Engine.vars[0x1c] = Engine.screenWidth << 8;
            Engine.vars[0x1d] = -(Engine.textWidth(Engine.vars[4], Engine.texts[t + Engine.vars[0x1e]]) << 8);
        }
        return result;
    }

    static boolean handleKeyEvent(int key, boolean fire, boolean back) {
        // Runs only with bit 256 of vars[2] set and key 0. The key state must equal 2 or 4
        // exactly, so combined keys move nothing. The step is consumed by clearing its bit.
        if ((Engine.vars[2] & 256) != 0 && key == 0) {
            if (Engine.keys == 2) {
                Engine.vars[0x15]--;
                if (Engine.vars[0x15] <= 0)
                    Engine.vars[0x15] = 0;
                resetSelection(Engine.vars[0x15]);
                Engine.keys &= ~2;
            } else if (Engine.keys == 4) {
                Engine.vars[0x15]++;
                // Clamped to the last entry, so with 3 entries, moving down from index 2 stays at
                // 2.
                if (Engine.vars[0x15] >= Engine.menu.size)
                    Engine.vars[0x15] = Engine.menu.size - 1;
                resetSelection(Engine.vars[0x15]);
                Engine.keys &= ~4;
            }
        }
        switch (Game.stage) {
            case 2:
            case 16:
                reloadScene(fire);
                break;
            case 4:
                // Key codes -7 and 8 are treated as the same action in every stage below, and -6
                // as a separate one.
                if (key == -7 || key == 8)
                    Engine.vars[0x35] |= 2;
                break;
            case 5:
                return setDefaultAction(fire);
            case 6:
                return handleConfirm(fire);
            case 8:
            case 9:
            case 10:
                // Stages that return here skip the fire and back handling that follows the switch.
                return moveCursor(Engine.keys == 8, Engine.keys == 16);
            case 11:
                if (fire) {
                    // Stores the menu id of the highlighted entry; without fire, stage 11 falls
                    // through to the checks below.
                    Engine.vars[0] = Engine.menu.ids[Engine.vars[0x15]];
                    Engine.vars[0x35] |= 2;
                    return true;
                }
                break;
            case 14:
                handleOption(fire);
                return fire;
            case 15:
                handleFlag(fire);
                return fire;
            case 19:
                return adjustLevel(key == -6, key == -7 || key == 8, Engine.keys == 8, Engine.keys == 16);
            case 20:
                return chooseAction(key == -7 || key == 8);
            case 22:
            case 23:
            case 24:
            case 25:
                handleSoftKeys(key == -7 || key == 8, key == -6, Engine.keys == 8, Engine.keys == 16);
                break;
            case 27:
                return initDefaultState(fire);
            case 31:
                handleInput(key == -7 || key == 8, Engine.keys == 8, Engine.keys == 16);
                return true;
            case 32:
                handlePointerEvent(key == -7 || key == 8);
                return true;
            default:
                break;
        }
        // Fire takes priority: when it is set, back is never looked at, and the method returns
        // false.
        if (fire) {
            switch (Game.stage) {
                case 3:
                case 17:
                    // Inside this case the stage is 3 or 17, so the third argument is always false
                    // here; in case 28 below it is always true.
                    handleBack(true, false, Game.stage == 28);
                    break;
                case 18:
                    resetFlags();
                    break;
                case 28:
                    handleBack(true, false, Game.stage == 28);
                    break;
                case 29:
                    cursor = 2;
                    break;
                case 30:
                    cursor = 3;
                    break;
                default:
                    break;
            }
            return false;
        }
        if (back) {
            switch (Game.stage) {
                case 3:
                case 17:
                    handleBack(false, true, Game.stage == 28);
                    break;
                case 28:
                    handleBack(false, true, Game.stage == 28);
                    break;
                default:
                    break;
            }
        }
        return false;
    }

}
