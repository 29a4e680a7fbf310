/*
 * Runs a scene state machine one tick per call to step(), with nextScene choosing the branch.
 * Scene 0 loads a level over four calls counted by stepCount: it reads five-short object records
 * from GameCore.objectData, builds the per-slot arrays, spawns or retires actors, and sets up the
 * score bar. Scene 6 is the play loop: commands, taps, widget menus, timed spawning, overlap
 * between entity 0 and entities 1 to 16, and slot countdowns. The other scenes save, release, open
 * dialogs or move to the next wave. When they hand control to GameEngine through nextStage and
 * flags, step() returns true. The arrays are allocated in scene 0, so scene 6 must not run before
 * it.
 */
package com.BRIMERIA;

final class GameHud implements Drawable, ItemData, Listener, Clickable, Renderable {

    static int cursorX;

    static int cursorY;

    static int flags;

    static byte[] inputCodes;

    static byte[] tileData;

    static short[] animFrames;

    /**
     * Counts the calls spent in scene 0, so sub-steps 0 to 3 each run on their own call. Scene 12
     * sets it back to 0 to rerun the load.
     */
    private static int stepCount;

    static int[] spriteIds;

    static Sprite[] entities;

    static int[] actorParams;

    /**
     * Midpoint of the spawn object's rectangle, with y passed through calcRowOffset. It stays -1
     * when the level has no such object; spawned actors start here.
     */
    static int spawnX;

    static int spawnY;

    /**
     * Midpoint of the level's id-16 object. Actors flagged 0x8000000 are sent here when they
     * finish their rounds.
     */
    private static int exitX;

    private static int exitY;

    /**
     * Midpoint of the level's id-32 object, or -1 when the level has none.
     */
    private static int markerX;

    private static int markerY;

    /**
     * Bits 9 and 10 of the spawn object's header, passed as the last argument of spawnActor for
     * every timed spawn.
     */
    private static int spawnLayer;

    static int[] rowLayout;

    static short[] frameTable;

    static short[] pathTable;

    static short[] dirTable;

    static byte[] animData;

    static int[] beamColors;

    /**
     * Bit set shared by all scenes. 0x8000 is clear on a first load and set by scene 12 for a
     * reload. 0x80 means a menu action is pending, 4 routes commands to GameCore.handleCommand, 1
     * marks an open dialog, and 0x800 and 0x1000 mark that an end-of-level flag was already
     * raised.
     */
    static int stateFlags;

    /**
     * Selects the branch step() runs on its next call. Any value without a case does nothing.
     */
    static int nextScene;

    /**
     * Read only by scene 15 to choose where to go after a dialog closes.
     */
    static int returnScene;

    private static String[] sceneLabels;

    static int currentLevel;

    /**
     * Allocated with 28 entries on a first load; the six arrays after it are given the same
     * length.
     */
    static int[] frameCounts;

    static int[] fadeSteps;

    static int[] animSlots;

    static int[] hitCounts;

    static int[] heightSlots;

    static int[] offsetsY;

    static int[] slotG;

    static int[] flipStates;

    /**
     * Number of timed spawns issued so far. Once it reaches levelCell(currentLevel, 8), the spawn
     * phase counts as complete.
     */
    private static int spawnedCount;

    /**
     * Incremented on each play tick. A spawn fires only on the tick where it equals nextSpawnTick.
     */
    private static int spawnTick;

    private static int nextSpawnTick;

    /**
     * Subtracted from the group-0 slot count when working out how many queued actors may spawn
     * now.
     */
    static int reserve;

    static int blockFlag;

    /**
     * Compared with levelCell(currentLevel, 9); going above it fails the level when flagBuffer[3]
     * is 1.
     */
    private static int killCount;

    private static int returnedCount;

    private static int escapedCount;

    private static int pendingCount;

    static int freeEntries;

    static int freeSlots;

    static HitArea hitAreas;

    static Widget[] widgets;

    /**
     * Index of the widget under the last tap, or -1. The low 16 bits of the hitTest result are
     * kept.
     */
    private static int pickedWidget;

    /**
     * Menu widget whose action waits for its animation to finish while stateFlags bit 0x80 is set.
     */
    private static Animation activeMenu;

    static int[] columnOffsets;

    private static int attemptCount;

    static int wave;

    private static int dialogWidth;

    private static int dialogHeight;

    private static Animation leftButton;

    private static Animation rightButton;

    static Animation leftArrow;

    static Animation rightArrow;

    static byte[] bitBuffer;

    /**
     * Byte state kept across levels. Entry 1 feeds the key poll and the bit offset, entry 3
     * selects the win rule, entries 19 and 20 hold the next and highest reached level, and bit 4
     * of entry 0 is set after the last level.
     */
    static byte[] flagBuffer;

    private static int flagLength;

    private static int bitsPerIndex;

    public static boolean muted;

    /**
     * Id handed to the idle handler on each play tick; -1 turns the handler off and enables the
     * overlap check.
     */
    private static int idleTimer;

    private static int idleCounter;

    static int scrollX;

    static int scrollY;

    private static int spriteCount;

    /**
     * Number of role slots in each of the eight groups, indexed by the group computed from the
     * object id.
     */
    static int[] groupCapacity;

    static int[] groupCount;

    /**
     * Id of the actor linked to each group, or -1 when none is.
     */
    private static int[] indexMap;

    private static int[] slotKinds;

    /**
     * Record index (not short offset) of the object behind each slot.
     */
    private static int[] spriteSlot;

    /**
     * Each slot's left and top packed as x << 16 | y & 0xffff. Unpack with >> 16 and a short cast
     * so negative values keep their sign.
     */
    private static int[] slotPositions;

    /**
     * Each slot's width and height packed the same way as slotPositions.
     */
    private static int[] slotOffsets;

    /**
     * Countdown for slots whose slotFlags bit 1 is set. At zero the slot's round completes.
     */
    private static int[] slotFrames;

    /**
     * Short offset of the last id-17 object overlapping each slot, or -1 when none overlaps.
     */
    private static int[] nearestMarker;

    /**
     * Short offset of the last id-0 object overlapping each slot, or -1 when none overlaps.
     */
    private static int[] nearestMarkerB;

    /**
     * One entry per id-1..15 object, packed as id << 16 | record offset.
     */
    private static int[] markerList;

    private static int[] slotOwners;

    /**
     * Id of the entity linked to each slot: -1 for none, 0 for entity 0.
     */
    static int[] slotLinks;

    /**
     * Bit 1 means the slot's countdown runs, bit 2 that it finished, and bit 4 that only its
     * effect animates.
     */
    static int[] slotFlags;

    private static Effect[] effects;

    private static int dirtyFlags;

    private static int scoreTimer;

    private static int score;

    private static int barX;

    private static int barY;

    private static int barWidth;

    private static int barHeight;

    private static int barLevel;

    private static int barStep;

    private static int barTimer;

    private static int carryC;

    private static int carryD;

    private static int barRightMargin;

    private static int barBottomMargin;

    private static int hintWidth;

    private static int hintHeight;

    private static int iconWidth;

    private static int iconHeight;

    private static int shownScore;

    private static int shownBonus;

    /**
     * Stack of short pairs for spawns that found no free room. queueTop indexes the top element
     * and is -1 when empty.
     */
    static short[] queueBuffer;

    static int queueTop;

    static Animation cardRightArrow;

    /**
     * Scene 11 waits until this reaches 3 whenever stateFlags bit 0x2000 is set.
     */
    static int dialogQueueCount;

    static Effect board;

    static Effect boardPointer;

    static boolean step() {
        // Reassigned on every call, so a scene that swapped the labels gets them back on the next
        // tick.
        GameCore.menuLabels = sceneLabels;
        switch (nextScene) {
            case 0:
                // stepCount is incremented after this inner switch, so one call runs one sub-step.
                // Sub-step 3 moves to scene 6, so the default branch is not normally reached.
                switch (stepCount) {
                    case 0: {
                        // Polls key code flagBuffer[1] + 181 repeatedly until pollKey returns
                        // false.
                        while (GameCore.pollKey(flagBuffer[1] + 181)) {
                        }
                        GameCore.resetCounters();
                        GameCore.setScene(GameCore.sceneIndex);
                        // Only a first load selects a channel; a reload keeps the current one.
                        if ((stateFlags & 0x8000) == 0) {
                            requestSound(levelCell(currentLevel, 17), 1);
                        }
                        break;
                    }
                    case 1: {
                        boolean firstLoad = (stateFlags & 0x8000) == 0;
                        if (firstLoad) {
                            // Set to -1 first, so a level lacking one of these objects leaves -1
                            // rather than the previous level's value.
                            spawnY = -1;
                            spawnX = -1;
                            exitY = -1;
                            exitX = -1;
                            markerY = -1;
                            markerX = -1;
                            // level objects are stored as five shorts: type/id, left, top, right, bottom
                            int p = 0;
                            for (int i = 0; i < GameCore.objectCount; i++) {
                                // The top three bits of the header give the type and the low 13
                                // bits the id; layer is bits 9-10. For example, header 0x5000
                                // gives type 0x4000, id 0x1000 and layer (0x5000 >> 9) & 3 = 0,
                                // which marks a spawn object.
                                int objType = GameCore.objectData[p] & 0xe000;
                                int nObj = GameCore.objectData[p] & 0x1fff;
                                int layer = GameCore.objectData[p] >> 9 & 3;
                                if (objType == 16384 && (nObj & 0x1000) != 0) {
                                    // Since + binds tighter than >>, this is (left + right) >> 1.
                                    // For a left of 10 and a right of 30 the midpoint is 20.
                                    spawnX = GameCore.objectData[p + 1] + GameCore.objectData[p + 3] >> 1;
                                    // The inner assignment is overwritten at once by the
                                    // calcRowOffset result of the vertical midpoint.
                                    spawnY = calcRowOffset(spawnY = GameCore.objectData[p + 2] + GameCore.objectData[p + 4] >> 1);
                                    spawnLayer = layer;
                                } else if (objType == 24576) {
                                    if (nObj == 32) {
                                        markerX = GameCore.objectData[p + 1] + GameCore.objectData[p + 3] >> 1;
                                        markerY = calcRowOffset(markerY = GameCore.objectData[p + 2] + GameCore.objectData[p + 4] >> 1);
                                    } else if (nObj == 16) {
                                        exitX = GameCore.objectData[p + 1] + GameCore.objectData[p + 3] >> 1;
                                        exitY = calcRowOffset(exitY = GameCore.objectData[p + 2] + GameCore.objectData[p + 4] >> 1);
                                    }
                                }
                                // Each record is five shorts, so p always points at a header.
                                p += 5;
                            }
                            for (int i = 0; i < entities.length; i++) {
                                entities[i].reset();
                            }
                            // The seven per-entry arrays are rebuilt fresh on each first load, so
                            // earlier values do not carry into a new level.
                            fadeSteps = new int[(frameCounts = new int[28]).length];
                            animSlots = new int[frameCounts.length];
                            hitCounts = new int[frameCounts.length];
                            heightSlots = new int[frameCounts.length];
                            offsetsY = new int[frameCounts.length];
                            slotG = new int[frameCounts.length];
                            flipStates = new int[frameCounts.length];
                            attemptCount = 0;
                            killCount = 0;
                            wave = 1;
                            resetLists(0);
                        }
                        tickTimers();
                        // 181 + currentLevel equals 204 only when currentLevel is 23. That level
                        // skips updateVoices, skips timed spawning, takes its score from
                        // sumLevelScores and starts idleTimer at 126.
                        if (181 + currentLevel != 204) {
                            updateVoices();
                        }
                        if (firstLoad) {
                            // A first pass counts role objects (ids 18-31) and id-1..15 objects,
                            // so each array is allocated at its exact size before filling.
                            int spawnCount = 0;
                            int roleCount = 0;
                            int p = 0;
                            for (int i = 0; i < GameCore.objectCount; i++) {
                                int nObj = GameCore.objectData[p] & 0x1fff;
                                if ((GameCore.objectData[p] & 0xe000) == 24576) {
                                    if (nObj >= 18 && nObj <= 31) {
                                        roleCount++;
                                    } else if (nObj > 0 && nObj <= 15) {
                                        spawnCount++;
                                    }
                                }
                                p += 5;
                            }
                            groupCapacity = new int[8];
                            groupCount = new int[8];
                            indexMap = new int[8];
                            spriteSlot = new int[roleCount];
                            slotKinds = new int[roleCount];
                            slotPositions = new int[roleCount];
                            slotOffsets = new int[roleCount];
                            slotFrames = new int[roleCount];
                            slotOwners = new int[roleCount];
                            slotLinks = new int[roleCount];
                            slotFlags = new int[roleCount];
                            nearestMarker = new int[roleCount];
                            nearestMarkerB = new int[roleCount];
                            markerList = new int[spawnCount];
                            effects = new Effect[roleCount];
                            for (int i = 0; i < effects.length; i++) {
                                effects[i] = new Effect();
                            }
                            spriteCount = 0;
                            // Every group starts with no slots and no linked actor; -1 in indexMap
                            // means unlinked.
                            for (int i = 0; i < groupCapacity.length; i++) {
                                groupCapacity[i] = 0;
                                indexMap[i] = -1;
                            }
                            for (int i = 0; i < spriteSlot.length; i++) {
                                slotOwners[i] = -1;
                                slotLinks[i] = -1;
                                slotFlags[i] = 0;
                                nearestMarker[i] = -1;
                                nearestMarkerB[i] = -1;
                            }
                            p = 0;
                            // Second pass: every type-0x6000 object with id 18-31 becomes one
                            // slot, in record order.
                            for (int j = 0; j < GameCore.objectCount; j++) {
                                int nObj = GameCore.objectData[p] & 0x1fff;
                                if ((GameCore.objectData[p] & 0xe000) == 24576 && nObj >= 18 && nObj <= 31) {
                                    short x1 = GameCore.objectData[p + 1];
                                    short y1 = GameCore.objectData[p + 2];
                                    int w1 = GameCore.objectData[p + 3] - GameCore.objectData[p + 1] + 1;
                                    int h1 = GameCore.objectData[p + 4] - GameCore.objectData[p + 2] + 1;
                                    int group;
                                    // Maps the id to one of eight groups: 18 gives 0, 19 gives 1,
                                    // and the rest pair up through ((id - 18) >> 1) + 1. Thus 20
                                    // and 21 give 2, and 31 gives (13 >> 1) + 1 = 7.
                                    if (nObj == 18) {
                                        group = 0;
                                    } else if (nObj == 19) {
                                        group = 1;
                                    } else {
                                        group = (nObj - 18 >> 1) + 1;
                                    }
                                    groupCapacity[group]++;
                                    groupCount[group] = 0;
                                    spriteSlot[spriteCount] = j;
                                    slotKinds[spriteCount] = nObj;
                                    // Masking each half to 16 bits keeps a negative y from
                                    // spilling into the x half.
                                    slotPositions[spriteCount] = (x1 & 0xffff) << 16 | y1 & 0xffff;
                                    slotOffsets[spriteCount] = (w1 & 0xffff) << 16 | h1 & 0xffff;
                                    slotFrames[spriteCount] = 0;
                                    slotOwners[spriteCount] = -1;
                                    slotLinks[spriteCount] = -1;
                                    slotFlags[spriteCount] = 0;
                                    spriteCount++;
                                }
                                p += 5;
                            }
                            // For each slot, every type-0x6000 object with id 17 or 0 is tested.
                            // With no break, the last overlapping one in record order is kept.
                            for (int s = 0; s < spriteCount; s++) {
                                p = 0;
                                for (int i = 0; i < GameCore.objectCount; i++) {
                                    int nObj = GameCore.objectData[p] & 0x1fff;
                                    if ((GameCore.objectData[p] & 0xe000) == 24576 && (nObj == 17 || nObj == 0)) {
                                        short objLeft = GameCore.objectData[p + 1];
                                        short objTop = GameCore.objectData[p + 2];
                                        short objRight = GameCore.objectData[p + 3];
                                        short objBottom = GameCore.objectData[p + 4];
                                        int slotLeft = slotPositions[s] >> 16;
                                        short slotTop = (short) slotPositions[s];
                                        int slotRight = slotLeft + (slotOffsets[s] >> 16) - 1;
                                        int slotBottom = slotTop + (short) slotOffsets[s] - 1;
                                        // Inclusive rectangle overlap: the slot's left must be at
                                        // most the object's right, its top at most the object's
                                        // bottom, its right at least the object's left, and its
                                        // bottom at least the object's top.
                                        if (slotLeft <= objRight && slotTop <= objBottom && slotRight >= objLeft && slotBottom >= objTop) {
                                            if (nObj == 17) {
                                                nearestMarker[s] = p;
                                            } else {
                                                nearestMarkerB[s] = p;
                                            }
                                        }
                                    }
                                    p += 5;
                                }
                            }
                            int spawnCountB = 0;
                            p = 0;
                            for (int i = 0; i < GameCore.objectCount; i++) {
                                int nObj = GameCore.objectData[p] & 0x1fff;
                                if ((GameCore.objectData[p] & 0xe000) == 24576 && nObj > 0 && nObj <= 15) {
                                    // The same id range counted earlier fills markerList, so the
                                    // index cannot exceed its length.
                                    markerList[spawnCountB++] = (nObj & 0xffff) << 16 | p & 0xffff;
                                }
                                p += 5;
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Counts each type-0x8000 object with a nonzero subType, in record order.
                        // Actors record this index in group, so a reload can find them again.
                        int marchIndex = 0;
                        int p = 0;
                        for (int i = 0; i < GameCore.objectCount; i++) {
                            int nObj = GameCore.objectData[p] & 0x1fff;
                            int subType;
                            // subType is bits 5-12 of the id. For example, id 0x0060 gives
                            // (0x0060 & 0x1fe0) >> 5 = 3.
                            if ((GameCore.objectData[p] & 0xe000) == 32768 && (subType = (nObj & 0x1fe0) >> 5) > 0) {
                                GameEngine2.setBitSource(bitBuffer);
                                // The byte offset 7 + 2 * bitsPerIndex + 2 * flagBuffer[1] is
                                // shifted left by 3 to give a bit position. With bitsPerIndex 2
                                // and flagBuffer[1] 1 this is 13 << 3 = 104.
                                GameEngine2.bitPos = 7 + (bitsPerIndex << 1) + (flagBuffer[1] << 1) << 3;
                                GameEngine2.readBits(16);
                                int base;
                                int drawFlags;
                                // subType of 4 or more uses base 4 and drawFlags 1; lower values
                                // use base 1 and 0. c = 1 + subType - base, so subType = 5 gives
                                // 2, subType = 2 gives 2 and subType = 4 gives 1.
                                if (subType >= 4) {
                                    base = 4;
                                    drawFlags = 1;
                                } else {
                                    base = 1;
                                    drawFlags = 0;
                                }
                                int c = 1 + (subType - base);
                                if ((stateFlags & 0x8000) == 0) {
                                    initSlots(c, subType);
                                }
                                computeVoiceIndex(c, subType, drawFlags);
                                if ((stateFlags & 0x8000) == 0) {
                                    int cx = GameCore.objectData[p + 1] + GameCore.objectData[p + 3] >> 1;
                                    int cy = calcRowOffset(GameCore.objectData[p + 2] + GameCore.objectData[p + 4] >> 1);
                                    short x1 = GameCore.objectData[p + 1];
                                    short y1 = GameCore.objectData[p + 2];
                                    short x2 = GameCore.objectData[p + 3];
                                    short y2 = GameCore.objectData[p + 4];
                                    int freeIdx = -1;
                                    // Takes the first slot whose rectangle overlaps the object.
                                    // The actor starts in state 3 only if that slot's centre x
                                    // lies left of the object's centre; otherwise, or with no
                                    // slot, it starts in state 1.
                                    for (int s = 0; s < spriteCount; s++) {
                                        int slotLeft = slotPositions[s] >> 16;
                                        short slotTop = (short) slotPositions[s];
                                        int slotRight = slotLeft + (slotOffsets[s] >> 16) - 1;
                                        int slotBottom = slotTop + (short) slotOffsets[s] - 1;
                                        if (slotLeft <= x2 && slotTop <= y2 && slotRight >= x1 && slotBottom >= y1) {
                                            freeIdx = s;
                                            break;
                                        }
                                    }
                                    int startState;
                                    if (freeIdx == -1) {
                                        startState = 1;
                                    } else if (slotCenterX(freeIdx) >= cx) {
                                        startState = 1;
                                    } else {
                                        startState = 3;
                                    }
                                    int actor = spawnActor(1 + (subType - base), subType, cx, cy, startState);
                                    Sprite e = entities[actor];
                                    e.group = marchIndex;
                                    // Links both ways: the actor records its slot, and the slot
                                    // and its group record the actor id.
                                    if (freeIdx != -1) {
                                        e.slot = freeIdx;
                                        slotLinks[freeIdx] = e.id;
                                        indexMap[slotGroup(freeIdx)] = e.id;
                                    }
                                } else {
                                    int matchSlot = -1;
                                    // On a reload the actor already exists. The first active
                                    // entity among 1-16 (flags bit 8) with the same group is
                                    // deactivated instead of spawning a new one.
                                    for (int k = 0; k < 16; k++) {
                                        Sprite e = entities[k + 1];
                                        if ((e.flags & 8) != 0 && e.group == marchIndex) {
                                            matchSlot = k + 1;
                                            break;
                                        }
                                    }
                                    entities[matchSlot].setActive(false);
                                }
                                marchIndex++;
                            }
                            p += 5;
                        }
                        break;
                    }
                    case 3: {
                        // True on a first load, when 0x8000 is clear. A reload instead restarts
                        // entity 0's track.
                        boolean fromEditor = (stateFlags & 0x8000) == 0;
                        if (!fromEditor) {
                            startTrack(entities[0].trackId, 0, 0);
                        }
                        buildDrawList();
                        if (fromEditor) {
                            // decodeFrame with a null first argument is used here for the metrics
                            // it leaves in GameCore.frameWidth, frameHeight, frameX and frameY,
                            // which are read right after each call.
                            GameCore.decodeFrame(null, 0, 0, 0, 1, 0, (byte[]) GameCore.images[spriteIds[2]]);
                            iconWidth = GameCore.frameWidth;
                            iconHeight = GameCore.frameHeight;
                            GameCore.decodeFrame(null, GameCore.viewWidth, 0, 0, 0, 0, (byte[]) GameCore.images[spriteIds[2]]);
                            // The second call places the same frame at the view's right edge.
                            // Subtracting frameX from viewWidth then gives the bar's left edge.
                            barX = GameCore.viewWidth - GameCore.frameX;
                            barY = -GameCore.frameY;
                            barWidth = GameCore.frameWidth;
                            barHeight = GameCore.frameHeight;
                            // levelCell value 0 of the level, minus 256, is the starting bar
                            // level.
                            barLevel = levelCell(currentLevel, 0) - 256;
                            barStep = 1;
                            barTimer = 16;
                            if (181 + currentLevel == 204) {
                                score = sumLevelScores();
                            } else {
                                score = 0;
                            }
                            shownBonus = 0;
                            shownScore = 0;
                            dirtyFlags = 0;
                            scoreTimer = 1;
                            carryC = 0;
                            carryD = 0;
                            barRightMargin = 0;
                            barBottomMargin = 0;
                            GameCore.decodeFrame(null, 0, 0, 9, 0, 0, (byte[]) GameCore.images[spriteIds[2]]);
                            hintWidth = GameCore.frameWidth;
                            hintHeight = GameCore.frameHeight;
                            resetState();
                            idleTimer = GameCore.startTimer;
                            idleCounter = 0;
                            if (181 + currentLevel == 204) {
                                idleTimer = 126;
                            } else {
                                // On normal levels, item 15 of type 0 is tried once at the start;
                                // the special level sets a fixed idleTimer instead.
                                tryUseItem(0, 15, 1);
                            }
                        } else {
                            // A reload keeps the score and bar state and only refreshes layers 3
                            // and 5 and the level data.
                            resetLayer(3);
                            resetLayer(5);
                            updateLevelData();
                        }
                        updateChannels();
                        pickedWidget = -1;
                        activeMenu = null;
                        // Clears bits 1, 8 and 0x200 and sets bit 2 before entering play, so no
                        // dialog or pending flag survives the load.
                        stateFlags &= ~0x209;
                        stateFlags |= 2;
                        nextScene = 6;
                        GameCore.resetCounters();
                        GameCore.layers[0].flags[15] |= 1;
                        updateView(false);
                        markVisibleActors();
                        if (GameEngine.stage > 26) {
                            GameCore.setMute(false);
                        }
                        // commit followed by updateChannels recurs after each change to actor
                        // state, so channels always see the committed state.
                        GameCore.commit();
                        updateChannels();
                        break;
                    }
                    default:
                        break;
                }
                stepCount++;
                break;
            // Scenes 2, 3 and 5 save before releasing, and scene 4 releases without saving. All
            // four return true to show GameEngine takes over, and scene 3 sets flags without
            // choosing a nextStage.
            case 2:
                saveSaveData();
                release();
                GameEngine.nextStage = 5;
                GameEngine.flags |= 6;
                return true;
            case 3:
                saveSaveData();
                release();
                GameEngine.flags |= 0x1006;
                return true;
            case 4:
                release();
                GameEngine.nextStage = 12;
                GameEngine.flags |= 6;
                return true;
            case 5:
                saveSaveData();
                release();
                GameEngine.nextStage = 20;
                GameEngine.flags |= 6;
                return true;
            case 6: {
                boolean pauseOpened;
                // GameCore.ready is a one-shot: it is cleared here and the command is consumed
                // once. When stateFlags bit 4 is set, the command goes to handleCommand with -6
                // mapped to 0.
                if (GameCore.ready) {
                    GameCore.ready = false;
                    int arg = GameCore.command;
                    if ((stateFlags & 4) != 0) {
                        GameCore.handleCommand(arg == -6 ? 0 : arg);
                        pauseOpened = false;
                    } else if (nextScene == 6 && arg == -6 && (stateFlags & 1) == 0) {
                        stopAll(0);
                        nextScene = 14;
                        GameEngine.stage = 27;
                        GameEngine.flags &= ~6;
                        pauseOpened = true;
                    } else {
                        pauseOpened = false;
                    }
                } else {
                    pauseOpened = false;
                }
                if (!pauseOpened) {
                    for (int i = 0; i < widgets.length; i++) {
                        widgets[i].update();
                    }
                    boolean waiting;
                    // While a menu action is pending, nothing else in the tick runs until its
                    // animation stops being busy. The action is then applied to entity 0's target
                    // once.
                    if ((stateFlags & 0x80) != 0) {
                        if (activeMenu.busy) {
                            waiting = true;
                        } else {
                            if (2 <= activeMenu.id && activeMenu.id <= 5) {
                                // If the target already carries 0x400000 or 0x800000, that same
                                // bit (4194304 or 8388608) is passed to handleFlag instead of
                                // applying the menu's mode.
                                if ((entities[0].target.flags & 0xc00000) != 0) {
                                    Sprite e = entities[0];
                                    if ((e.target.flags & 0x400000) != 0) {
                                        e.target.handleFlag(4194304);
                                    } else {
                                        e.target.handleFlag(8388608);
                                    }
                                } else {
                                    Sprite e = entities[0];
                                    e.flags &= ~0x30000;
                                    Sprite target = e.target;
                                    // mode is the picked widget index minus 2. Modes 2 and 3 set
                                    // 0x400000 or 0x800000, change the slot image, and reduce
                                    // freeEntries or freeSlots by one.
                                    switch (target.mode) {
                                        case 0:
                                            target.flags |= 0x80000;
                                            break;
                                        case 1:
                                            // Mode 1 moves the target only when its current and
                                            // next steps differ: it frees its slot, snaps to it,
                                            // then claims a free slot for nextStep and heads
                                            // there.
                                            if (target.currentStep != target.nextStep) {
                                                clearSlot(target.slot);
                                                target.posX = slotX(target.slot) << 8;
                                                target.posY = slotY(target.slot) << 8;
                                                target.destSlot = findFreeSlot(target.nextStep);
                                                setSlot(target.destSlot, target.id);
                                                target.pathIndex = 0;
                                                target.setDestination(slotX(target.destSlot), slotY(target.destSlot));
                                                target.goalStep = target.nextStep;
                                                if (target.currentStep == 0) {
                                                    tryUseItem(target.type, 2, 4);
                                                    break;
                                                }
                                                // Item offsets run three per round. For round 2 this
                                                // gives 3 + (2 - 1) * 3 = 6, and the item used is 6
                                                // + 2 = 8; step 0 uses item 2 instead.
                                                int itemOffset = 3 + (target.round - 1) * 3;
                                                tryUseItem(target.type, itemOffset + 2, 4);
                                            }
                                            break;
                                        case 2:
                                            target.flags |= 0x80000;
                                            target.flags |= 0x400000;
                                            setSlotImage(target.slot, 262);
                                            target.animFrame = 0;
                                            target.animLength = 10;
                                            target.fadeLevel = 16;
                                            freeEntries--;
                                            break;
                                        case 3:
                                            target.flags |= 0x80000;
                                            target.flags |= 0x800000;
                                            setSlotImage(target.slot, 292);
                                            target.fadeLevel = 16;
                                            target.animTick = 0;
                                            freeSlots--;
                                            break;
                                        default:
                                            break;
                                    }
                                    // 0xfbefffff clears exactly bits 0x04000000 and 0x00100000,
                                    // dropping the tap-target mark and the mode-1 mark set
                                    // elsewhere in this method.
                                    target.flags &= 0xfbefffff;
                                    GameCore.commit();
                                    updateChannels();
                                }
                            }
                            activeMenu = null;
                            stateFlags &= ~0x80;
                            waiting = false;
                        }
                    } else {
                        if ((GameCore.inputMask & 2) != 0) {
                            // Tap position is packed as x << 16 | y. The y half is recovered with
                            // a short cast so it keeps its sign.
                            int absX = GameCore.packedPos[1] >> 16;
                            short absY = (short) GameCore.packedPos[1];
                            if ((stateFlags & 4) == 0) {
                                // Each scene owns 26 entries of slotTable. Entries 10 and 11 are
                                // the offset that turns screen coordinates into world coordinates.
                                queueEffect(absX + GameCore.slotTable[26 * GameCore.sceneIndex + 10], absY + GameCore.slotTable[26 * GameCore.sceneIndex + 11]);
                            }
                            boolean onWidget;
                            // hitTest narrows the tap to a widget, and the widget's own hit() must
                            // also accept it, or the tap falls through to the world.
                            if ((pickedWidget = GameCore.hitTest(hitAreas, absX, absY)) != -1) {
                                pickedWidget &= 0xffff;
                                if (!widgets[pickedWidget].hit(absX, absY)) {
                                    pickedWidget = -1;
                                }
                                onWidget = pickedWidget != -1;
                            } else {
                                onWidget = false;
                            }
                            if (!onWidget) {
                                Sprite e = entities[0];
                                // World taps are ignored while commands are rerouted (bit 4) or
                                // entity 0 carries 0x24000. In that case only a commit runs.
                                if ((stateFlags & 4) == 0 && (e.flags & 0x24000) == 0) {
                                    int packedTarget = -1;
                                    int k;
                                    for (k = 0; k < 16; k++) {
                                        Sprite actor = entities[k + 1];
                                        int packed;
                                        // Only active actors of type 4 or more in state 3 can be
                                        // tapped. Their hit box spans the wider of body and label,
                                        // from the label's top down through both heights less 7.
                                        if ((actor.flags & 8) != 0 && actor.type >= 4 && actor.state == 3) {
                                            boolean hit = false;
                                            int x1 = Math.min(actor.body.x, actor.label.x);
                                            int y1 = actor.label.y;
                                            int x2 = x1 + Math.max(actor.body.width, actor.label.width);
                                            int y2 = y1 + actor.label.height + actor.body.height - 7;
                                            if (x1 <= absX && absX < x2 && y1 <= absY && absY < y2) {
                                                hit = true;
                                            } else if ((actor.flags & 0x80000) != 0) {
                                                // posX and posY carry 8 fractional bits. Since +
                                                // binds tighter than <<, the whole screen sum is
                                                // shifted left by 8, then shifted right by 8 again
                                                // to get pixels.
                                                int ax = GameCore.camX + GameCore.slotTable[26 * GameCore.sceneIndex + 19] + (actor.posX >> 8)
                                                        - GameCore.slotTable[26 * GameCore.sceneIndex + 10] << 8;
                                                int ay = GameCore.camY + GameCore.slotTable[26 * GameCore.sceneIndex + 20] + (actor.posY >> 8)
                                                        - GameCore.slotTable[26 * GameCore.sceneIndex + 11] << 8;
                                                int screenX = ax >> 8;
                                                int screenY = ay >> 8;
                                                int point = actor.body.packedPoint(2);
                                                int fx1 = point >> 16;
                                                short fy1 = (short) point;
                                                // The icon frame at body point 2 is also tappable,
                                                // but only while the actor has neither 0x400000 nor
                                                // 0x800000.
                                                if ((actor.flags & 0xc00000) == 0) {
                                                    GameCore.decodeFrame(null, GameCore.panelX + screenX + fx1, GameCore.panelY + screenY + fy1, 0, 18, 0,
                                                            (byte[]) GameCore.images[spriteIds[3]]);
                                                    int iconLeft = GameCore.frameX;
                                                    int iconTop = GameCore.frameY;
                                                    int iconRight = iconLeft + GameCore.frameWidth;
                                                    int iconBottom = iconTop + GameCore.frameHeight;
                                                    if (iconLeft <= absX && absX < iconRight && iconTop <= absY && absY < iconBottom) {
                                                        hit = true;
                                                    }
                                                }
                                            }
                                            int cellX;
                                            int cellY;
                                            if (hit) {
                                                cellX = slotX(actor.slot);
                                                cellY = slotY(actor.slot);
                                            } else {
                                                cellY = -1;
                                                cellX = -1;
                                            }
                                            // A miss leaves both halves at 0xffff, which packs to
                                            // -1, so the loop moves on to the next actor.
                                            packed = (cellX & 0xffff) << 16 | cellY & 0xffff;
                                        } else {
                                            packed = -1;
                                        }
                                        packedTarget = packed;
                                        // The first actor hit wins. Entity 0 gets 0x10000 and the
                                        // actor 0x4000000, and the overlap check later matches
                                        // only that actor.
                                        if (packed != -1) {
                                            e.flags |= 0x10000;
                                            actor.flags |= 0x4000000;
                                            break;
                                        }
                                    }
                                    // k reaching 16 means no actor was hit, so entity 0 walks to
                                    // the tapped world point instead.
                                    if (k == 16) {
                                        packedTarget = (absX + GameCore.slotTable[26 * GameCore.sceneIndex + 10] & 0xffff) << 16
                                                | absY + GameCore.slotTable[26 * GameCore.sceneIndex + 11] & 0xffff;
                                    }
                                    if (packedTarget != -1) {
                                        e.walkTo(packedTarget >> 16, (short) packedTarget);
                                    }
                                } else {
                                    GameCore.commit();
                                    updateChannels();
                                }
                            }
                        }
                        int picked;
                        if ((picked = pickedWidget) != -1) {
                            boolean doAction = false;
                            // The side buttons put -6 or -7 into GameCore.command and set ready
                            // again, so the command branch above acts on it next tick once the
                            // animation is no longer busy.
                            if (picked == leftButton.id && !leftButton.busy) {
                                GameCore.command = -6;
                                activeMenu = leftButton;
                                doAction = true;
                            } else if (picked == rightButton.id && !rightButton.busy) {
                                GameCore.command = -7;
                                activeMenu = rightButton;
                                doAction = true;
                            } else if (2 <= picked && picked <= 5) {
                                Animation h = (Animation) widgets[picked];
                                Sprite target = entities[0].target;
                                target.mode = picked - 2;
                                if (activeMenu != h && target.nextAction() != -1) {
                                    activeMenu = h;
                                    stateFlags |= 0x80;
                                    pickedWidget = -1;
                                }
                            }
                            if (doAction) {
                                stateFlags |= 0x80;
                                pickedWidget = -1;
                                GameCore.ready = true;
                            }
                        }
                        waiting = false;
                    }
                    if (!waiting) {
                        // While bit 4 is set, the tick ends after checkAction, and the soft-key
                        // sprites are refreshed only when it returns true.
                        if ((stateFlags & 4) != 0) {
                            if (checkAction(true)) {
                                updateKeySprites();
                            }
                            break;
                        }
                        stepEffect();
                        // Bit 0x100000 freezes game logic: the view and sprites are still redrawn,
                        // but spawning, overlap and slot timers are skipped.
                        if ((stateFlags & 0x100000) != 0) {
                            updateView(false);
                            markVisibleActors();
                            updateSprites();
                            buildDrawList();
                            break;
                        }
                        // idleCounter is reset to 0 after each firing, so this runs on every tick
                        // while idleTimer is not -1.
                        if (idleTimer != -1 && --idleCounter <= 0) {
                            idleCounter = 0;
                            int idleId = idleTimer;
                            boolean scroll = true;
                            // Ids in the middle range are tracked in flagBuffer. If tryLoad
                            // reports the id, the scroll step is skipped; otherwise the id is
                            // stored and the step runs.
                            if (isMidRange(idleId)) {
                                if (GameCore.tryLoad(flagBuffer, idleId, flagLength)) {
                                    scroll = false;
                                } else {
                                    GameCore.store(flagBuffer, idleId, flagLength);
                                }
                            }
                            if (scroll) {
                                setScrollOffset(idleId);
                                updateKeySprites();
                            }
                        }
                        spawning: {
                            // Spawning and the win or lose checks are skipped entirely on level
                            // 23.
                            if (181 + currentLevel != 204) {
                                spawnTick++;
                                if ((stateFlags & 0x8000) != 0) {
                                    Sprite e = entities[0];
                                    // frameTable rows are 14 shorts wide, since step * 7 << 1
                                    // equals step * 14. Column 3 equal to 1 lets entity 0 enter
                                    // its linked target's slot.
                                    if (e.target.isLinked() && frameTable[(e.target.nextStep * 7 << 1) + 3] == 1) {
                                        e.enterSlot(e.target.slot);
                                    }
                                    stateFlags &= ~0xe000;
                                }
                                // The spawn phase is complete when every scheduled spawn has been
                                // issued and blockFlag is 0. Leftover queued pairs are then
                                // counted into pendingCount and dropped.
                                boolean spawnPhaseDone = spawnedCount >= levelCell(currentLevel, 8) && blockFlag == 0;
                                // the queue holds pairs of shorts, so its length is halved
                                int zoneCount = (queueTop == -1 ? 0 : queueTop + 1) >> 1;
                                if (spawnPhaseDone) {
                                    if (zoneCount > 0) {
                                        pendingCount = zoneCount;
                                    }
                                    queueTop = -1;
                                }
                                // With rule 0, the end check runs only once item 16 of type 0
                                // reports -1. The first tick shows message 1 for a score at or
                                // above cell 2, message 0 for one at or above cell 1, or message 2
                                // below it. A later tick with scoreTimer 0 records the score and
                                // leaves through scene 5.
                                if (flagBuffer[3] == 0 && spawnPhaseDone) {
                                    if (tryUseItem(0, 16, 1) == -1) {
                                        if (score >= levelCell(currentLevel, 1)) {
                                            if ((stateFlags & 0x800) == 0) {
                                                if (score >= levelCell(currentLevel, 2)) {
                                                    showMessage(1);
                                                } else {
                                                    showMessage(0);
                                                }
                                                stateFlags |= 0x800;
                                            } else if (scoreTimer == 0) {
                                                recordScore(true);
                                                stateFlags |= 2;
                                                // Passing below level 19 stores currentLevel + 1 as
                                                // the next level and raises the highest reached
                                                // level if needed. Passing level 19 sets bit 4 of
                                                // flagBuffer[0] instead.
                                                if (currentLevel + 1 < 20) {
                                                    flagBuffer[19] = (byte) (currentLevel + 1);
                                                    if (flagBuffer[19] > flagBuffer[20]) {
                                                        flagBuffer[20] = flagBuffer[19];
                                                    }
                                                    nextScene = 5;
                                                } else {
                                                    flagBuffer[0] |= 4;
                                                    nextScene = 5;
                                                }
                                            }
                                        } else if ((stateFlags & 0x800) == 0) {
                                            showMessage(2);
                                            stateFlags |= 0x800;
                                        } else if (scoreTimer == 0) {
                                            recordScore(false);
                                            nextScene = 5;
                                        }
                                    }
                                } else {
                                    // Rule 1 fails once kills exceed cell 9. When the spawn phase
                                    // completes, it shows message 0 once, then moves to scene 13 for
                                    // the next wave when scoreTimer reaches 0.
                                    if (flagBuffer[3] == 1) {
                                        if (killCount > levelCell(currentLevel, 9)) {
                                            if ((stateFlags & 0x800) == 0) {
                                                showMessage(2);
                                                stateFlags |= 0x800;
                                                break spawning;
                                            }
                                            if (scoreTimer == 0) {
                                                recordScore(false);
                                                nextScene = 5;
                                            }
                                            break spawning;
                                        }
                                        if (spawnPhaseDone) {
                                            if ((stateFlags & 0x1000) == 0) {
                                                showMessage(0);
                                                stateFlags |= 0x1000;
                                                break spawning;
                                            }
                                            if (scoreTimer == 0) {
                                                nextScene = 13;
                                            }
                                            break spawning;
                                        }
                                    }
                                    // Bit 0x400 stops all spawning. Otherwise queued spawns go
                                    // first, limited by the group-0 slots not yet taken and by
                                    // reserve.
                                    if ((stateFlags & 0x400) == 0) {
                                        int remaining = groupCapacity[0] - groupCount[0] - reserve;
                                        for (int count = 0; count < zoneCount && remaining > 0; count++, remaining--) {
                                            // Arguments are evaluated left to right, so the first
                                            // pop takes the later-pushed spawnIndex and the
                                            // second takes subType. This matches the direct call
                                            // spawnActor(spawnIndex + 4, subType, ...).
                                            int spawned = spawnActor((queueTop == -1 ? (short) 0 : queueBuffer[queueTop--]) + 4,
                                                    queueTop == -1 ? 0 : (int) queueBuffer[queueTop--], spawnX, spawnY, spawnLayer);
                                            entities[spawned].activate();
                                        }
                                        int limit = levelCell(currentLevel, 8);
                                        // A timed spawn fires when spawnTick reaches
                                        // nextSpawnTick. The next time is scheduled only while
                                        // more spawns remain, and with no room the pair is pushed
                                        // onto the queue.
                                        if (spawnedCount < limit && spawnTick == nextSpawnTick) {
                                            int subType = getTileIndex(1, spawnedCount);
                                            int spawnIndex = spawnedCount;
                                            if (++spawnedCount < limit) {
                                                nextSpawnTick += getSlotOffset(false);
                                            }
                                            if (groupCapacity[0] != groupCount[0] && remaining > 0) {
                                                int spawned = spawnActor(spawnIndex + 4, subType, spawnX, spawnY, spawnLayer);
                                                entities[spawned].activate();
                                            } else {
                                                queueBuffer[++queueTop] = (short) subType;
                                                queueBuffer[++queueTop] = (short) spawnIndex;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        updateView(false);
                        markVisibleActors();
                        boolean sceneChanged = false;
                        // Overlap is checked only once idleTimer is -1 and entity 0 lacks 0x24000.
                        if (idleTimer == -1 && (entities[0].flags & 0x24000) == 0) {
                            // 67108864 is 0x4000000. When entity 0 is heading to a tapped actor,
                            // only that marked actor may match.
                            int skip = (entities[0].flags & 0x10000) != 0 ? 67108864 : 0;
                            int item = -1;
                            Sprite e = entities[0];
                            if ((e.flags & 8) != 0 && (e.flags & 0x600) == 0) {
                                // body.offsets hold box corners relative to the position. The test
                                // is an inclusive box overlap, and the lowest-numbered matching
                                // entity wins.
                                int left = e.posX + e.body.offsets[0];
                                int top = e.posY + e.body.offsets[1];
                                int right = e.posX + e.body.offsets[2];
                                int bottom = e.posY + e.body.offsets[3];
                                for (int i = 1; i < 17; i++) {
                                    Sprite other = entities[i];
                                    if ((other.flags & 8) != 0 && (other.flags & 0x600) == 0 && other.state == 3
                                            && (skip == 0 || (other.flags & skip) != 0) && other.posX + other.body.offsets[0] <= right
                                            && other.posY + other.body.offsets[1] <= bottom && other.posX + other.body.offsets[2] >= left
                                            && other.posY + other.body.offsets[3] >= top) {
                                        item = i;
                                        break;
                                    }
                                }
                            }
                            Sprite touched;
                            if (item != -1 && (touched = entities[item]).state == 3) {
                                touched.flags |= 0x8000;
                                int moduleIndex = -1;
                                // Step 0 uses item 1. A settled actor (current step equals next
                                // step) uses 3 + round * 3, for example 6 in round 1.
                                if (touched.currentStep == 0) {
                                    moduleIndex = tryUseItem(touched.type, 1, 1);
                                } else if (touched.currentStep == touched.nextStep) {
                                    int itemOffset = 3 + touched.round * 3;
                                    moduleIndex = tryUseItem(touched.type, itemOffset, 1);
                                }
                                // && binds tighter than ||. The action is blocked when an item
                                // exists that tryLoad does not report, or when neither input bit
                                // is set and entity 0 is not heading to a tap target.
                                boolean blocked = moduleIndex != -1
                                        && !(isMidRange(moduleIndex) && GameCore.tryLoad(flagBuffer, moduleIndex, flagLength))
                                        || (GameCore.keys & 1) == 0 && (GameCore.locks & 1) == 0 && (entities[0].flags & 0x10000) == 0;
                                if (!blocked) {
                                    Sprite player = entities[0];
                                    player.target = entities[item];
                                    int outcome;
                                    decide: {
                                        // frameValue(slot, 0) is the outcome only if the slot's
                                        // countdown is idle, the target has neither 0x400000 nor
                                        // 0x800000, and it is settled. Special kinds also need
                                        // group 6 or 7, and restricted kinds must not be in group
                                        // 6.
                                        if ((slotFlags[player.target.slot] & 1) == 0 && (player.target.flags & 0xc00000) == 0) {
                                            int itemCode;
                                            if ((itemCode = frameValue(player.target.slot, 0)) != -1
                                                    && player.target.currentStep == player.target.nextStep) {
                                                int group = slotGroup(player.target.slot);
                                                if (isSpecialKind(player.target.kind)) {
                                                    if (group == 6 || group == 7) {
                                                        outcome = itemCode;
                                                        break decide;
                                                    }
                                                } else if (!isRestrictedKind(player.target.kind) || group != 6) {
                                                    outcome = itemCode;
                                                    break decide;
                                                }
                                            }
                                            // A linked target lets entity 0 take its slot if the
                                            // slot has no actor link and frameTable column 3 is 1.
                                            // An unlinked target is put into mode 1 and waits for
                                            // the menu.
                                            if (player.target.isLinked()) {
                                                if (slotLinks[player.target.slot] <= 0 && frameTable[(player.target.nextStep * 7 << 1) + 3] == 1) {
                                                    player.enterSlot(player.target.slot);
                                                }
                                                player.flags &= ~0x10000;
                                                player.target.flags &= 0xfbffffff;
                                            } else {
                                                player.flags |= 0x20000;
                                                Sprite target = player.target;
                                                target.flags &= ~0x80000;
                                                target.flags |= 0x100000;
                                                target.mode = 1;
                                                target.actionTimer = 0;
                                            }
                                        } else {
                                            // A busy or flagged target that entity 0 reaches while
                                            // idle opens widget 2 automatically, as if it had been
                                            // pressed.
                                            if (player.state == 0 && (player.target.flags & 0x8000) != 0
                                                    && (player.target.flags & 0xc00000) != 0) {
                                                Animation done = (Animation) widgets[2];
                                                done.hit(0, 0);
                                                activeMenu = done;
                                                stateFlags |= 0x80;
                                            }
                                            player.flags &= ~0x10000;
                                            player.target.flags &= 0xfbffffff;
                                        }
                                        outcome = -1;
                                    }
                                    if (outcome != -1) {
                                        // Outcome 3 selects stage 32 with bit 0x4000; any other
                                        // outcome selects stage 31 with bit 0x2000. Both go to
                                        // scene 9, and the slot timers are skipped this tick.
                                        if (outcome == 3) {
                                            stateFlags |= 0x4000;
                                            GameEngine.stage = 32;
                                        } else {
                                            stateFlags |= 0x2000;
                                            GameEngine.stage = 31;
                                        }
                                        nextScene = 9;
                                        showMessage(6 + frameValue(touched.slot, 0));
                                        sceneChanged = true;
                                    } else {
                                        GameCore.commit();
                                        updateChannels();
                                    }
                                }
                            }
                        }
                        if (!sceneChanged) {
                            // Runs each slot's countdown. The effect animates only if the group's
                            // frameTable column 6 is not -1.
                            for (int i = 0; i < spriteCount; i++) {
                                if ((slotFlags[i] & 1) != 0) {
                                    int t = slotGroup(i);
                                    if (frameTable[(t * 7 << 1) + 6] != -1) {
                                        effects[i].update();
                                    }
                                    slotFrames[i]--;
                                    // At zero, bit 1 becomes bit 2 and the owner gains
                                    // frameValue(slot, 4). The owner then advances one round, with
                                    // its next step taken from getTileIndex(2 + round, type - 4).
                                    if (slotFrames[i] <= 0) {
                                        slotFrames[i] = 0;
                                        slotFlags[i] &= ~1;
                                        slotFlags[i] |= 2;
                                        Sprite owner;
                                        if ((owner = findVoiceById(slotOwners[i])) != null) {
                                            owner.flags &= ~0x200000;
                                            owner.score += frameValue(owner.slot, 4);
                                            if (frameValue(owner.slot, 0) == -1) {
                                                owner.changeType(frameValue(owner.slot, 2));
                                            }
                                            int itemOffset = 3 + owner.round * 3;
                                            tryUseItem(owner.type, itemOffset + 1, 1);
                                            owner.round++;
                                            owner.nextStep = getTileIndex(2 + owner.round, owner.type - 4);
                                            // The owner keeps going unless no next step exists or
                                            // it reached round 6. It then leaves: to exitX and
                                            // exitY if flagged 0x8000000, otherwise back to a free
                                            // step-1 slot, and escapedCount or returnedCount goes
                                            // up by one.
                                            if (owner.nextStep != -1 && owner.round != 6) {
                                                owner.state = 3;
                                                owner.flags |= 0x80000;
                                                owner.stepY = 0;
                                                owner.stepX = 0;
                                                owner.direction = 1;
                                                owner.fadeLevel = 16;
                                                owner.setState(0);
                                            } else {
                                                clearSlot(owner.slot);
                                                owner.posX = slotX(owner.slot) << 8;
                                                owner.posY = slotY(owner.slot) << 8;
                                                if ((owner.flags & 0x8000000) != 0) {
                                                    int leaveOffset = 3 + (owner.round - 1) * 3;
                                                    tryUseItem(owner.type, leaveOffset + 2, 1);
                                                    owner.flags |= 0x1000000;
                                                    escapedCount++;
                                                    owner.pathIndex = 0;
                                                    owner.destSlot = -1;
                                                    owner.setDestination(exitX, exitY);
                                                    owner.goalStep = -1;
                                                } else {
                                                    owner.flags |= 0x2000000;
                                                    returnedCount++;
                                                    owner.pathIndex = 0;
                                                    owner.destSlot = findFreeSlot(1);
                                                    owner.setDestination(slotX(owner.destSlot), slotY(owner.destSlot));
                                                    owner.goalStep = 1;
                                                }
                                            }
                                        }
                                        // With column 3 equal to 1, the slot's linked entity is
                                        // released. Entity 0 (link 0) gets back its saved position
                                        // and direction; another entity rejoins its destination
                                        // only if that slot has no link.
                                        if (frameTable[(t * 7 << 1) + 3] == 1 && slotLinks[i] >= 0) {
                                            if (slotLinks[i] == 0) {
                                                Sprite player = entities[0];
                                                player.state = 0;
                                                slotLinks[i] = -1;
                                                player.posX = player.savedX;
                                                player.posY = player.savedY;
                                                player.direction = player.savedDirection;
                                                muted = false;
                                                player.flags &= ~0x4000;
                                            } else {
                                                Sprite linked = findVoiceById(slotLinks[i]);
                                                linked.flags &= ~0x4000;
                                                linked.state = 0;
                                                linked.stepY = 0;
                                                linked.stepX = 0;
                                                if (linked.destSlot != -1) {
                                                    if (slotLinks[linked.destSlot] < 0) {
                                                        Sprite destOwner = findVoiceById(slotOwners[linked.destSlot]);
                                                        linked.joinSlot(linked.destSlot, destOwner);
                                                    } else {
                                                        linked.destSlot = -1;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if ((slotFlags[i] & 4) != 0) {
                                    // Slots with only bit 4 set animate their effect without
                                    // counting down.
                                    effects[i].update();
                                }
                            }
                            updateSprites();
                            buildDrawList();
                            updateTimers();
                        }
                    }
                }
                break;
            }
            case 9:
                // Returns false after reset; nextScene is left as it was.
                reset();
                return false;
            case 10:
                loadStage(GameEngine.stage);
                GameCore.flushFrame();
                updateChannels();
                nextScene = 11;
                break;
            case 11: {
                GameCore.tickSound();
                // While bit 0x2000 is set, timers pause until dialogQueueCount reaches 3.
                if ((stateFlags & 0x2000) != 0 && dialogQueueCount != 3) {
                    break;
                }
                updateTimers();
                break;
            }
            // Restarts the level: scene 0 with stepCount 0 and 0x8000 set, so the load takes the
            // reload path and keeps existing actors.
            case 12:
                releaseScene();
                GameCore.clearBuffers();
                nextScene = 0;
                stepCount = 0;
                stateFlags |= 0x8000;
                GameEngine.stage = 26;
                loadStage(26);
                return false;
            case 13:
                releaseFrom(8);
                resetVoices(false);
                resetLists(4);
                stateFlags |= 0x80000;
                wave++;
                tickTimers();
                updateVoices();
                // For groups 1-3, an actor found by findActiveVoice has its slots re-initialised and
                // is then deactivated.
                for (int i = 1; i < 4; i++) {
                    int e;
                    if ((e = findActiveVoice(i)) != -1) {
                        initSlots(i, i);
                        computeVoiceIndex(i, i, 0);
                        entities[e].setActive(false);
                    }
                }
                resetState();
                nextScene = 6;
                stateFlags &= ~0x1000;
                break;
            case 14:
                GameCore.flushFrame();
                updateChannels();
                // The dialog keeps dialogWidth, takes its height from layoutTable[54] and is
                // centred vertically. Bit 1 stops a second -6 from reopening it.
                GameCore.panelWidth = dialogWidth;
                GameCore.panelHeight = GameCore.layoutTable[54];
                GameCore.panelY = GameCore.viewHeight - GameCore.panelHeight >> 1;
                nextScene = 15;
                stateFlags |= 1;
                break;
            case 15: {
                GameCore.tickSound();
                // Waits until GameEngine sets flag bits 6. returnScene 15 reopens the dialog on
                // nextStage, 6 resumes play and reselects the channel, and any other value
                // recentres the panel and returns true.
                if ((GameEngine.flags & 6) != 0) {
                    GameEngine.flags &= ~6;
                    boolean result = false;
                    nextScene = returnScene;
                    if (returnScene == 15) {
                        nextScene = 14;
                        GameEngine.stage = GameEngine.nextStage;
                    } else if (returnScene == 6) {
                        requestSound(levelCell(currentLevel, 17), 33);
                        stateFlags &= ~1;
                        updateLevelData();
                        updateKeySprites();
                    } else {
                        result = true;
                        GameCore.panelWidth = dialogWidth;
                        GameCore.panelHeight = dialogHeight;
                        GameCore.panelX = GameCore.viewWidth - GameCore.panelWidth >> 1;
                        GameCore.panelY = GameCore.viewHeight - GameCore.panelHeight >> 1;
                    }
                    releaseScene();
                    return result;
                }
                break;
            }
            default:
                break;
        }
        // Reached only by cases that break rather than return. This includes the early exits
        // inside scene 6, so the soft-key sprites refresh after every play tick.
        if (nextScene == 6) {
            updateKeySprites();
        }
        return false;
    }
}
