package com.game;

final class GameData implements MidiDevice, ScreenHolder, PaletteData, Paintable, Palette {
    static int mapWidth;
    static int mapHeight;
    static int cameraX;
    static int cameraY;
    static byte[] tileData;
    static byte[] tileFlags;
    static short[] tileTable;
    static int[] tilePalette;
    private static int loadStep;
    static Animator[] animators;
    static int[] spriteIds;
    static Actor[] actors;
    static int[] actorSlots;
    static int spawnX;
    static int spawnY;
    private static int exitX;
    private static int exitY;
    private static int markerX;
    private static int markerY;
    private static int spawnDirection;
    static int[] stageValues;
    static short[] zoneInfo;
    static short[] levelTable;
    static short[] spawnTable;
    static int[] levelParams;
    static int stateFlags;
    static int phase;
    private static int returnPhase;
    private static int[] workBuffer;
    private static int menuIndex;
    private static String[] levelTexts;
    static int level;
    static int[] trackX;
    static int[] trackY;
    static int[] trackTime;
    static int[] trackType;
    static int[] trackValue;
    static int[] trackTarget;
    static int[] trackState;
    static int[] trackNext;
    private static int spawnedCount;
    private static int spawnTimer;
    private static int nextSpawnTime;
    static int reservedSpawns;
    static int activeEnemies;
    private static int escapes;
    private static int departures;
    private static int exits;
    private static int pendingBatch;
    private static int actionTwoCount;
    private static int actionThreeCount;
    static Picture backgroundPicture;
    static Widget[] widgets;
    private static Dialog activeDialog;
    static int[] scoreTable;
    private static int tickCount;
    static int round;
    private static int dialogWidth;
    private static int dialogHeight;
    static int[] textOffsets;
    static Dialog infoDialog;
    static Dialog menuDialog;
    private static Widget hudWidget;
    static byte[] levelData;
    static byte[] saveData;
    private static int saveOffset;
    private static int levelOffset;
    public static boolean playerHidden;
    private static int shakeX;
    private static int shakeY;
    private static int viewX;
    private static int viewY;
    private static int scriptId;
    private static int scriptDelay;
    static Widget[] hudWidgets;
    static Picture overlayPicture;
    private static int zoneCount;
    private static int[] groupSizes;
    private static int[] groupUsed;
    private static int[] groupOccupant;
    private static int[] zoneTypes;
    private static int[] zoneObjects;
    private static int[] zonePositions;
    private static int[] zoneSizes;
    private static int[] zoneTimers;
    private static int[] zoneDoors;
    private static int[] zoneSwitches;
    private static int[] markers;
    private static int[] zoneUsers;
    static int[] zoneOccupants;
    static int[] zoneStates;
    private static Effect[] zoneEffects;
    private static int hudCounter;
    private static int messageTicks;
    private static int bonus;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int timeLimit;
    private static int hudScale;
    private static int hudStep;
    private static int[] hudValues;
    private static int[] hudTargets;
    private static int barValue;
    private static int barTarget;
    private static int barTimer;
    private static int barFlash;
    private static int iconWidth;
    private static int iconHeight;
    private static int panelWidth;
    private static int panelHeight;
    private static int scrollOffset;
    private static int scrollTimer;
    static short[] spawnQueue;
    static int spawnQueueTop;
    static Dialog resultDialog;
    static Dialog pauseDialog;
    static int dialogChoice;
    static int frameCount;
    static int frameTime;
    static Effect cursorEffect;
    private static Widget statusWidget;

    /**
     * This advances the level by one frame of the state machine selected by phase. It returns true
     * only after phases 2–5 have freed the level for a screen change, or when the overlay in phase
     * 15 closes to leave. Phase 0 performs one load step per call.
     */
    static boolean tick() {
        Engine.activeTexts = levelTexts;
        switch (phase) {
            case 0:
                switch (loadStep) {
                    case 0:
                        {
                            // Chunks are loaded until loadNextChunk reports none left.
                            while (Engine.loadNextChunk(saveData[1] + 181)) {}
                            Engine.beginRender();
                            Engine.buildLayer(Engine.backgroundLayer);
                            // The track starts only on the first load. Resuming from the overlay
                            // restarts it separately.
                            if ((stateFlags & 0x8000) == 0) {
                                startTrack(levelValue(level, 17), 1);
                            }
                            break;
                        }
                    case 1:
                        {
                            int fresh;
                            // When bit 0x8000 is clear the level is built from scratch. Spawn,
                            // exit and marker positions start at -1, so a map without such an
                            // object leaves them at -1.
                            if ((fresh = (stateFlags & 0x8000) == 0 ? 1 : 0) != 0) {
                                spawnY = -1;
                                spawnX = -1;
                                exitY = -1;
                                exitX = -1;
                                markerY = -1;
                                markerX = -1;
                                // map objects are stored as five shorts: type word, left, top, right, bottom
                                int offset = 0;
                                int index = 0;
                                while (index < Engine.objectCount) {
                                    // The top three bits hold the category and the low 13 the
                                    // code. Direction reads bits 9–10, which lie inside the code
                                    // bits.
                                    int category = Engine.objects[offset] & 0xe000;
                                    int code = Engine.objects[offset] & 0x1fff;
                                    int direction = Engine.objects[offset] >> 9 & 3;
                                    if (category == 16384 && (code & 0x1000) != 0) {
                                        // The center is the midpoint of the box, since + binds
                                        // tighter than >>. Left 10 and right 30 give 20. spawnY
                                        // first takes the raw midpoint and is then overwritten
                                        // with its toScreenY value. If several spawn objects
                                        // exist, the last one wins.
                                        spawnX = Engine.objects[offset + 1] + Engine.objects[offset + 3] >> 1;
                                        spawnY = toScreenY(spawnY = Engine.objects[offset + 2] + Engine.objects[offset + 4] >> 1);
                                        spawnDirection = direction;
                                    } else if (category == 24576) {
                                        if (code == 32) {
                                            markerX = Engine.objects[offset + 1] + Engine.objects[offset + 3] >> 1;
                                            markerY = toScreenY(markerY = Engine.objects[offset + 2] + Engine.objects[offset + 4] >> 1);
                                        } else if (code == 16) {
                                            exitX = Engine.objects[offset + 1] + Engine.objects[offset + 3] >> 1;
                                            exitY = toScreenY(exitY = Engine.objects[offset + 2] + Engine.objects[offset + 4] >> 1);
                                        }
                                    }
                                    index++;
                                    offset += 5;
                                }
                                for (int n = 0; n < actors.length; n++) {
                                    actors[n].reset();
                                }
                                // trackX is created first so its length of 28 sizes every other
                                // track array. All eight arrays must stay the same length.
                                trackY = new int[(trackX = new int[28]).length];
                                trackTime = new int[trackX.length];
                                trackType = new int[trackX.length];
                                trackValue = new int[trackX.length];
                                trackTarget = new int[trackX.length];
                                trackState = new int[trackX.length];
                                trackNext = new int[trackX.length];
                                tickCount = 0;
                                escapes = 0;
                                round = 1;
                                setMode(0);
                            }
                            spawnInitial();
                            // 181 + level equals 204 only for level 23. That level skips
                            // placeActors here, takes its bonus from loadBonus, starts script 126,
                            // and never runs the wave logic.
                            if (181 + level != 204) {
                                placeActors();
                            }
                            if (fresh != 0) {
                                // Zones (codes 18–31) and markers (codes 1–15) are counted first
                                // so the arrays are sized exactly. The fill loops below must use
                                // the same code ranges, or the writes overrun or leave slots
                                // empty.
                                int markerTotal = 0;
                                int zoneTotal = 0;
                                int offset = 0;
                                int index = 0;
                                while (index < Engine.objectCount) {
                                    int code = Engine.objects[offset] & 0x1fff;
                                    if ((Engine.objects[offset] & 0xe000) == 24576) {
                                        if (code >= 18 && code <= 31) {
                                            zoneTotal++;
                                        } else if (code > 0 && code <= 15) {
                                            markerTotal++;
                                        }
                                    }
                                    index++;
                                    offset += 5;
                                }
                                groupSizes = new int[8];
                                groupUsed = new int[8];
                                groupOccupant = new int[8];
                                zoneObjects = new int[zoneTotal];
                                zoneTypes = new int[zoneTotal];
                                zonePositions = new int[zoneTotal];
                                zoneSizes = new int[zoneTotal];
                                zoneTimers = new int[zoneTotal];
                                zoneUsers = new int[zoneTotal];
                                zoneOccupants = new int[zoneTotal];
                                zoneStates = new int[zoneTotal];
                                zoneDoors = new int[zoneTotal];
                                zoneSwitches = new int[zoneTotal];
                                markers = new int[markerTotal];
                                zoneEffects = new Effect[zoneTotal];
                                for (int n = 0; n < zoneEffects.length; n++) {
                                    zoneEffects[n] = new Effect();
                                }
                                zoneCount = 0;
                                for (int n = 0; n < groupSizes.length; n++) {
                                    groupSizes[n] = 0;
                                    groupOccupant[n] = -1;
                                }
                                for (int n = 0; n < zoneObjects.length; n++) {
                                    zoneUsers[n] = -1;
                                    zoneOccupants[n] = -1;
                                    zoneStates[n] = 0;
                                    zoneDoors[n] = -1;
                                    zoneSwitches[n] = -1;
                                }
                                int objectOffset = 0;
                                for (int objectIndex = 0; objectIndex < Engine.objectCount; objectIndex++) {
                                    int code = Engine.objects[objectOffset] & 0x1fff;
                                    if ((Engine.objects[objectOffset] & 0xe000) == 24576 && code >= 18 && code <= 31) {
                                        short left = Engine.objects[objectOffset + 1];
                                        short top = Engine.objects[objectOffset + 2];
                                        // Width and height are inclusive. A right edge of 30 and a
                                        // left edge of 10 give a width of 21. The overlap tests
                                        // rebuild the right edge as left + width - 1.
                                        int width = Engine.objects[objectOffset + 3] - Engine.objects[objectOffset + 1] + 1;
                                        int height = Engine.objects[objectOffset + 4] - Engine.objects[objectOffset + 2] + 1;
                                        int zoneWidth = width;
                                        short zoneTop = top;
                                        short zoneLeft = left;
                                        int zoneType = code;
                                        int zoneObject = objectIndex;
                                        int group;
                                        if (zoneType == 18) {
                                            group = 0;
                                        } else if (zoneType == 19) {
                                            group = 1;
                                        } else {
                                            // This maps zone codes to groups: 18 goes to 0, 19 to
                                            // 1, 20–21 to 2, 22–23 to 3, and so on up to 30–31 to
                                            // 7. The formula alone would send 18 to group 1, which
                                            // is why 18 is special-cased. Group 7 is the highest,
                                            // which matches the 8-entry group arrays.
                                            group = (zoneType - 18 >> 1) + 1;
                                        }
                                        groupSizes[group]++;
                                        groupUsed[group] = 0;
                                        zoneObjects[zoneCount] = zoneObject;
                                        zoneTypes[zoneCount] = zoneType;
                                        // The left edge is packed into the high 16 bits and the
                                        // top into the low 16. Readers unpack with >> 16 for left
                                        // and a (short) cast for top, so negative coordinates
                                        // survive. zoneSizes packs width and height the same way.
                                        zonePositions[zoneCount] = (zoneLeft & 0xffff) << 16 | zoneTop & 0xffff;
                                        zoneSizes[zoneCount] = (zoneWidth & 0xffff) << 16 | height & 0xffff;
                                        zoneTimers[zoneCount] = 0;
                                        zoneUsers[zoneCount] = -1;
                                        zoneOccupants[zoneCount] = -1;
                                        zoneStates[zoneCount] = 0;
                                        zoneCount++;
                                    }
                                    objectOffset += 5;
                                }
                                for (int zoneIndex = 0; zoneIndex < zoneCount; zoneIndex++) {
                                    int zone = zoneIndex;
                                    int scanOffset = 0;
                                    for (int scanIndex = 0; scanIndex < Engine.objectCount; scanIndex++) {
                                        int code = Engine.objects[scanOffset] & 0x1fff;
                                        if ((Engine.objects[scanOffset] & 0xe000) == 24576 && (code == 17 || code == 0)) {
                                            short left = Engine.objects[scanOffset + 1];
                                            short top = Engine.objects[scanOffset + 2];
                                            short right = Engine.objects[scanOffset + 3];
                                            short bottom = Engine.objects[scanOffset + 4];
                                            int zoneLeft = zonePositions[zone] >> 16;
                                            short zoneTop = (short) zonePositions[zone];
                                            int zoneRight = zoneLeft + (zoneSizes[zone] >> 16) - 1;
                                            int zoneBottom = zoneTop + (short) zoneSizes[zone] - 1;
                                            if (zoneLeft <= right && zoneTop <= bottom && zoneRight >= left && zoneBottom >= top) {
                                                if (code == 17) {
                                                    // This stores the object's offset into
                                                    // Engine.objects (index times 5), not its index,
                                                    // unlike zoneObjects. If several doors or switches
                                                    // overlap one zone, the last one in object order
                                                    // wins.
                                                    zoneDoors[zone] = scanOffset;
                                                } else {
                                                    zoneSwitches[zone] = scanOffset;
                                                }
                                            }
                                        }
                                        scanOffset += 5;
                                    }
                                }
                                int markerCount = 0;
                                int markerOffset = 0;
                                for (int markerIndex = 0; markerIndex < Engine.objectCount; markerIndex++) {
                                    int code = Engine.objects[markerOffset] & 0x1fff;
                                    if ((Engine.objects[markerOffset] & 0xe000) == 24576 && code > 0 && code <= 15) {
                                        // Each marker packs its code into the high 16 bits and its
                                        // object offset into the low 16. The offset is masked to
                                        // 16 bits, so it stays distinct only while objectCount * 5
                                        // is below 65536.
                                        markers[markerCount++] = (code & 0xffff) << 16 | markerOffset & 0xffff;
                                    }
                                    markerOffset += 5;
                                }
                            }
                            break;
                        }
                    case 2:
                        {
                            int spawned = 0;
                            int offset = 0;
                            int index = 0;
                            while (index < Engine.objectCount) {
                                int code = Engine.objects[offset] & 0x1fff;
                                int type;
                                if ((Engine.objects[offset] & 0xe000) == 32768 && (type = (code & 0x1fe0) >> 5) > 0) {
                                    byte slot = saveData[1];
                                    Reader.setSource(levelData);
                                    // The read position is the byte offset 7 + 2*levelOffset +
                                    // 2*slot, converted to bits. Additions bind tighter than the
                                    // shift, so with levelOffset 3 and slot 1 this is (7 + 6 + 2)
                                    // << 3 = 120.
                                    Reader.bitOffset = 7 + (levelOffset << 1) + (slot << 1) << 3;
                                    Reader.readBits(16);
                                    int base;
                                    int variant;
                                    // Types 1–3 use base 1 and variant 0. Types 4 and up use base
                                    // 4 and variant 1. The graphic number restarts at 1 for each
                                    // range, so type 4 and type 1 share graphic 1.
                                    if (type >= 4) {
                                        base = 4;
                                        variant = 1;
                                    } else {
                                        base = 1;
                                        variant = 0;
                                    }
                                    int graphic = 1 + (type - base);
                                    if ((stateFlags & 0x8000) == 0) {
                                        loadActorGraphics(graphic, type);
                                    }
                                    loadActorAnim(graphic, type, variant);
                                    if ((stateFlags & 0x8000) == 0) {
                                        int centerX = Engine.objects[offset + 1] + Engine.objects[offset + 3] >> 1;
                                        int centerY = toScreenY(Engine.objects[offset + 2] + Engine.objects[offset + 4] >> 1);
                                        short left = Engine.objects[offset + 1];
                                        short top = Engine.objects[offset + 2];
                                        short right = Engine.objects[offset + 3];
                                        short bottom = Engine.objects[offset + 4];
                                        short boxRight = right;
                                        short boxTop = top;
                                        short boxLeft = left;
                                        int zone = 0;
                                        int found;
                                        // The actor takes the first zone whose inclusive box
                                        // overlaps its own, or -1 if none does. Facing is 1 when
                                        // there is no zone or the zone edge is at or right of the
                                        // center, and 3 otherwise.
                                        while (true) {
                                            if (zone >= zoneCount) {
                                                found = -1;
                                                break;
                                            }
                                            int zoneLeft = zonePositions[zone] >> 16;
                                            short zoneTop = (short) zonePositions[zone];
                                            int zoneRight = zoneLeft + (zoneSizes[zone] >> 16) - 1;
                                            int zoneBottom = zoneTop + (short) zoneSizes[zone] - 1;
                                            if (zoneLeft <= boxRight && zoneTop <= bottom && zoneRight >= boxLeft && zoneBottom >= boxTop) {
                                                found = zone;
                                                break;
                                            }
                                            zone++;
                                        }
                                        int home = found;
                                        int facing;
                                        if (found == -1) {
                                            facing = 1;
                                        } else if (zoneEdge(home) >= centerX) {
                                            facing = 1;
                                        } else {
                                            facing = 3;
                                        }
                                        int slotIndex = spawnActor(1 + (type - base), type, centerX, centerY, facing);
                                        Actor actor;
                                        (actor = actors[slotIndex]).spawnIndex = spawned;
                                        if (home != -1) {
                                            actor.zone = home;
                                            zoneOccupants[home] = actor.id;
                                            groupOccupant[groupOf(home)] = actor.id;
                                        }
                                    } else {
                                        // On a reload, the actor created for this object is found
                                        // again by spawnIndex among slots 1–16 that carry flag 8.
                                        // spawnIndex counts qualifying objects in order, so object
                                        // order must be the same as on the first load. With no
                                        // match, target stays -1 and indexing actors with it
                                        // throws.
                                        int wanted = spawned;
                                        int n = 0;
                                        int match;
                                        while (true) {
                                            if (n >= 16) {
                                                match = -1;
                                                break;
                                            }
                                            Actor actor;
                                            if (((actor = actors[n + 1]).flags & 8) != 0 && actor.spawnIndex == wanted) {
                                                match = n + 1;
                                                break;
                                            }
                                            n++;
                                        }
                                        int target = match;
                                        actors[target].activate(false);
                                    }
                                    spawned++;
                                }
                                index++;
                                offset += 5;
                            }
                            break;
                        }
                    case 3:
                        {
                            int fresh;
                            if ((fresh = (stateFlags & 0x8000) == 0 ? 1 : 0) == 0) {
                                setupPlayer(actors[0].character, 0, 0);
                            }
                            updateHud();
                            if (fresh != 0) {
                                Engine.drawFrame(null, 0, 0, 0, 1, 0, (byte[]) Engine.spriteData[spriteIds[2]]);
                                panelWidth = Engine.frameWidth;
                                panelHeight = Engine.frameHeight;
                                Engine.drawFrame(null, Engine.screenWidth, 0, 0, 0, 0, (byte[]) Engine.spriteData[spriteIds[2]]);
                                hudX = Engine.screenWidth - Engine.frameLeft;
                                hudY = -Engine.frameTop;
                                hudWidth = Engine.frameWidth;
                                hudHeight = Engine.frameHeight;
                                timeLimit = levelValue(level, 0) - 256;
                                hudScale = 1;
                                hudStep = 16;
                                if (181 + level == 204) {
                                    bonus = loadBonus();
                                } else {
                                    bonus = 0;
                                }
                                scrollTimer = 0;
                                scrollOffset = 0;
                                hudCounter = 0;
                                messageTicks = 1;
                                barValue = 0;
                                barTarget = 0;
                                barTimer = 0;
                                barFlash = 0;
                                Engine.drawFrame(null, 0, 0, 9, 0, 0, (byte[]) Engine.spriteData[spriteIds[2]]);
                                iconWidth = Engine.frameWidth;
                                iconHeight = Engine.frameHeight;
                                resetCamera();
                                scriptId = Engine.startScript;
                                scriptDelay = 0;
                                if (181 + level == 204) {
                                    scriptId = 126;
                                } else {
                                    findScript(0, 15, 1);
                                }
                            } else {
                                loadSet(3);
                                loadSet(5);
                                resetHud();
                            }
                            // Bits 0x1, 0x8 and 0x200 are cleared and 0x2 is set before play
                            // starts in phase 6.
                            stateFlags = (stateFlags &= ~0x209) | 2;
                            phase = 6;
                            Engine.beginRender();
                            Engine.layers[0].flags[15] |= 1;
                            // Positions are in 8.8 fixed point, so >> 8 gives pixels. The
                            // background is drawn 20 pixels higher than the view.
                            Engine.scrollLayer(Engine.backgroundLayer, viewX + shakeX >> 8, (viewY + shakeY >> 8) - 20);
                            updateCamera();
                            if (App.screen > 26) {
                                Engine.refresh(false);
                            }
                            Engine.flush();
                            if (scriptId == -1) {
                                Reader.start(2);
                            }
                            break;
                        }
                    default:
                        break;
                }
                // loadStep advances after every call, so step 3, which sets phase to 6, runs
                // exactly once. Steps past 3 would do nothing.
                loadStep++;
                break;
            case 2:
                leaveLevel();
                freeLevel();
                App.nextScreen = 5;
                App.flags |= 6;
                return true;
            case 3:
                leaveLevel();
                freeLevel();
                // Unlike phases 2, 4 and 5, this sets no nextScreen. Phase 4 also skips
                // leaveLevel.
                App.flags |= 0x1006;
                return true;
            case 4:
                freeLevel();
                App.nextScreen = 12;
                App.flags |= 6;
                return true;
            case 5:
                leaveLevel();
                freeLevel();
                App.nextScreen = 20;
                App.flags |= 6;
                return true;
            case 6:
                {
                    int handled;
                    // Key -6 opens the pause overlay only when the overlay flag (bit 1) is clear
                    // and the menu (bit 4) is closed. While the menu is open, -6 is forwarded as
                    // key 0. The phase == 6 test always holds at this point.
                    if (Engine.keyPending) {
                        Engine.keyPending = false;
                        int key = Engine.lastKey;
                        if ((stateFlags & 4) != 0) {
                            Engine.handleKey(key == -6 ? 0 : key);
                            handled = 0;
                        } else if (phase == 6 && key == -6 && (stateFlags & 1) == 0) {
                            suspend(0);
                            phase = 14;
                            App.screen = 27;
                            App.flags &= ~6;
                            handled = 1;
                        } else {
                            handled = 0;
                        }
                    } else {
                        handled = 0;
                    }
                    if (handled == 0) {
                        for (int n = 0; n < widgets.length; n++) {
                            widgets[n].update();
                        }
                        int waiting;
                        // Bit 0x80 marks an open dialog, and the rest of the frame is skipped
                        // while it is active. Once it closes, a selection of 2–5 applies the
                        // chosen action to the player's target. Any other selection just closes
                        // it.
                        if ((stateFlags & 0x80) != 0) {
                            Dialog dialog;
                            if ((dialog = activeDialog).active) {
                                waiting = 1;
                            } else {
                                if (2 <= activeDialog.selection && activeDialog.selection <= 5) {
                                    if ((actors[0].target.flags & 0xc00000) != 0) {
                                        Actor player;
                                        if (((player = actors[0]).target.flags & 0x400000) != 0) {
                                            player.target.dropFlag(4194304);
                                        } else {
                                            player.target.dropFlag(8388608);
                                        }
                                    } else {
                                        Actor player = actors[0];
                                        Actor self = player;
                                        player.flags &= ~0x30000;
                                        Actor target;
                                        switch ((target = self.target).action) {
                                            case 0:
                                                target.flags |= 0x80000;
                                                break;
                                            case 1:
                                                // This only acts when the target is away from its
                                                // destination. It frees its current zone, snaps its
                                                // position to that zone in 8.8 units, reserves the
                                                // destination zone, and starts it walking there.
                                                if (target.location != target.destination) {
                                                    releaseZone(target.zone);
                                                    target.posX = zoneX(target.zone) << 8;
                                                    target.posY = zoneY(target.zone) << 8;
                                                    target.waypoint = findZone(target.destination);
                                                    reserveZone(target.waypoint, target.id);
                                                    target.pathStep = 0;
                                                    target.moveTo(zoneX(target.waypoint), zoneY(target.waypoint));
                                                    target.lastStop = target.destination;
                                                    if (target.location == 0) {
                                                        findScript(target.typeId, 2, 4);
                                                        break;
                                                    }
                                                    // The script index is 3 + (stage - 1) * 3 + 2. Stage
                                                    // 2 gives 8.
                                                    int scriptBase = 3 + (target.stage - 1) * 3;
                                                    findScript(target.typeId, scriptBase + 2, 4);
                                                }
                                                break;
                                            case 2:
                                                {
                                                    target.flags |= 0x80000;
                                                    Actor actor = target;
                                                    target.flags |= 0x400000;
                                                    setZoneAnim(actor.zone, 262);
                                                    actor.counter = 0;
                                                    actor.delay = 10;
                                                    actor.speed = 16;
                                                    actionTwoCount--;
                                                    break;
                                                }
                                            case 3:
                                                {
                                                    target.flags |= 0x80000;
                                                    Actor actor = target;
                                                    target.flags |= 0x800000;
                                                    setZoneAnim(actor.zone, 292);
                                                    actor.speed = 16;
                                                    actor.progress = 0;
                                                    actionThreeCount--;
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                        // The mask 0xfbefffff clears exactly bits 0x04000000 and
                                        // 0x00100000 and keeps every other bit.
                                        target.flags &= 0xfbefffff;
                                        Engine.flush();
                                    }
                                }
                                activeDialog = null;
                                stateFlags &= ~0x80;
                                waiting = 0;
                            }
                        } else {
                            waiting = 0;
                        }
                        if (waiting == 0) {
                            // While the menu is open, it replaces the whole play update.
                            if ((stateFlags & 4) != 0) {
                                if (runMenu(true)) {
                                    syncView();
                                }
                                break;
                            }
                            // Bit 0x100000 runs a reduced frame. Actors, camera, widgets and HUD
                            // still update, but scripts, waves, boarding and zone timers stand
                            // still.
                            if ((stateFlags & 0x100000) != 0) {
                                updateActors(false);
                                updateCamera();
                                updateWidgets();
                                updateHud();
                                break;
                            }
                            // The delay only counts down while a script is pending, because of the
                            // short-circuit. One-shot scripts are marked in saveData at saveOffset
                            // and never run again once marked.
                            if (scriptId != -1 && --scriptDelay <= 0) {
                                scriptDelay = 0;
                                int script = scriptId;
                                int run = 1;
                                if (isOneShot(script)) {
                                    if (Engine.isMarked(saveData, script, saveOffset)) {
                                        run = 0;
                                    } else {
                                        Engine.mark(saveData, script, saveOffset);
                                    }
                                }
                                if (run != 0) {
                                    runScript(script);
                                    syncView();
                                }
                            }
                            waves: {
                                if (181 + level != 204) {
                                    spawnTimer++;
                                    if ((stateFlags & 0x8000) != 0) {
                                        Actor player;
                                        // zoneInfo rows are 14 shorts: (row * 7) << 1 is row * 14.
                                        // Field 3 equal to 1 marks a zone that is entered.
                                        if ((player = actors[0]).target.hasArrived() && zoneInfo[(player.target.destination * 7 << 1) + 3] == 1) {
                                            player.enterZone(player.target.zone);
                                        }
                                        stateFlags &= ~0xe000;
                                    }
                                    // A wave counts as finished only when every scheduled enemy
                                    // has spawned and none is still active.
                                    int allSpawned = spawnedCount >= levelValue(level, 8) && activeEnemies == 0 ? 1 : 0;
                                    // The queue holds (value, wave) pairs and spawnQueueTop is the
                                    // index of the last short, or -1 when empty. The batch is the
                                    // number of whole pairs: a top of 3 means 4 shorts, so 2
                                    // pairs.
                                    int batch = (spawnQueueTop == -1 ? 0 : spawnQueueTop + 1) >> 1;
                                    if (allSpawned != 0) {
                                        if (batch > 0) {
                                            pendingBatch = batch;
                                        }
                                        spawnQueueTop = -1;
                                    }
                                    // In mode 0, the outcome is shown as a message first, marked
                                    // with flag 0x800. The result is saved only once messageTicks
                                    // reaches 0 on a later frame.
                                    if (saveData[3] == 0 && allSpawned != 0) {
                                        if (findScript(0, 16, 1) == -1) {
                                            if (bonus >= levelValue(level, 1)) {
                                                if ((stateFlags & 0x800) == 0) {
                                                    if (bonus >= levelValue(level, 2)) {
                                                        showMessage(1);
                                                    } else {
                                                        showMessage(0);
                                                    }
                                                    stateFlags |= 0x800;
                                                } else if (messageTicks == 0) {
                                                    saveResult(true);
                                                    stateFlags |= 2;
                                                    // Levels 0–18 unlock the next one, and saveData[20]
                                                    // keeps the highest level reached. Finishing level
                                                    // 19 or above sets bit 4 of saveData[0] instead.
                                                    if (level + 1 < 20) {
                                                        saveData[19] = (byte) (level + 1);
                                                        if (saveData[19] > saveData[20]) {
                                                            saveData[20] = saveData[19];
                                                        }
                                                        phase = 5;
                                                    } else {
                                                        saveData[0] |= 4;
                                                        phase = 5;
                                                    }
                                                }
                                            } else if ((stateFlags & 0x800) == 0) {
                                                showMessage(2);
                                                stateFlags |= 0x800;
                                            } else if (messageTicks == 0) {
                                                saveResult(false);
                                                phase = 5;
                                            }
                                        }
                                    } else {
                                        // In mode 1, the level is lost once escapes exceed the
                                        // level's limit. A finished wave leads to phase 13, which
                                        // starts another round instead of ending the level.
                                        if (saveData[3] == 1) {
                                            if (escapes > levelValue(level, 9)) {
                                                if ((stateFlags & 0x800) == 0) {
                                                    showMessage(2);
                                                    stateFlags |= 0x800;
                                                    break waves;
                                                }
                                                if (messageTicks == 0) {
                                                    saveResult(false);
                                                    phase = 5;
                                                }
                                                break waves;
                                            }
                                            if (allSpawned != 0) {
                                                if ((stateFlags & 0x1000) == 0) {
                                                    showMessage(0);
                                                    stateFlags |= 0x1000;
                                                    break waves;
                                                }
                                                if (messageTicks == 0) {
                                                    phase = 13;
                                                }
                                                break waves;
                                            }
                                        }
                                        if ((stateFlags & 0x400) == 0) {
                                            // Free places are group 0's capacity minus places used
                                            // minus reserved spawns. Queued pairs are released
                                            // until either runs out.
                                            int free = groupSizes[0] - groupUsed[0] - reservedSpawns;
                                            for (int n = 0; n < batch && free > 0; n++, free--) {
                                                // Java evaluates arguments left to right, so the
                                                // first pop takes the wave number (used as type plus
                                                // 4) and the second takes the value. This mirrors
                                                // the push order at 729–730, where the value goes in
                                                // first and the wave second. Each pop falls back to
                                                // 0 if the queue is already empty.
                                                int slotIndex = spawnActor((spawnQueueTop == -1 ? (short) 0 : spawnQueue[spawnQueueTop--]) + 4,
                                                        spawnQueueTop == -1 ? 0 : (int) spawnQueue[spawnQueueTop--], spawnX, spawnY, spawnDirection);
                                                actors[slotIndex].enter();
                                            }
                                            int waveSize = levelValue(level, 8);
                                            // The timer is compared for equality, so nextSpawnTime
                                            // must land on a tick the timer actually reaches. It
                                            // only advances while more spawns remain.
                                            if (spawnedCount < waveSize && spawnTimer == nextSpawnTime) {
                                                int value = tableValue(1, spawnedCount);
                                                int wave = spawnedCount;
                                                if (++spawnedCount < waveSize) {
                                                    nextSpawnTime += spawnInterval(false);
                                                }
                                                // If group 0 is full or no free place is left, the
                                                // spawn goes to the queue instead of appearing.
                                                if (groupSizes[0] != groupUsed[0] && free != 0) {
                                                    int slotIndex = spawnActor(wave + 4, value, spawnX, spawnY, spawnDirection);
                                                    actors[slotIndex].enter();
                                                } else {
                                                    // This queues a spawn that could not be placed,
                                                    // value first, then wave. The pop order at 714
                                                    // depends on this order.
                                                    spawnQueue[++spawnQueueTop] = (short) value;
                                                    spawnQueue[++spawnQueueTop] = (short) wave;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            updateActors(false);
                            updateCamera();
                            int boarded;
                            boarding: {
                                // Boarding is checked only when no script is pending and player
                                // flags 0x24000 are clear. The loop makes one overlap attempt, and
                                // any later attempt yields -1.
                                if (scriptId == -1 && (actors[0].flags & 0x24000) == 0) {
                                    int mask;
                                    // While the player carries 0x10000, only actors with flag
                                    // 0x4000000 can be touched.
                                    int requiredFlags = mask = (actors[0].flags & 0x10000) != 0 ? 67108864 : 0;
                                    int attempt = 0;
                                    while (true) {
                                        int hit;
                                        if (attempt <= 0) {
                                            Actor player;
                                            if (((player = actors[0]).flags & 8) == 0 || (player.flags & 0x600) != 0) {
                                                attempt++;
                                                continue;
                                            }
                                            int left = player.posX + player.sprite.bounds[0];
                                            int top = player.posY + player.sprite.bounds[1];
                                            int right = player.posX + player.sprite.bounds[2];
                                            int bottom = player.posY + player.sprite.bounds[3];
                                            int boxRight = right;
                                            int boxTop = top;
                                            int boxLeft = left;
                                            int wantedFlags = requiredFlags;
                                            int slot = 1;
                                            int result;
                                            while (true) {
                                                if (slot >= 17) {
                                                    result = 0;
                                                    break;
                                                }
                                                Actor other;
                                                // The first actor in slots 1–16 that is present
                                                // (flag 8), not excluded by 0x600, in mode 3 and
                                                // overlapping the player's inclusive box is taken.
                                                if (((other = actors[slot]).flags & 8) != 0 && (other.flags & 0x600) == 0 && other.mode == 3
                                                        && (wantedFlags == 0 || (other.flags & wantedFlags) != 0) && other.posX + other.sprite.bounds[0] <= boxRight
                                                        && other.posY + other.sprite.bounds[1] <= bottom && other.posX + other.sprite.bounds[2] >= boxLeft
                                                        && other.posY + other.sprite.bounds[3] >= boxTop) {
                                                    // The slot is packed into the high 16 bits with 1 in
                                                    // the low bits, so a result of 0 always means no
                                                    // hit.
                                                    result = (slot & 0xffff) << 16 | 1;
                                                    break;
                                                }
                                                slot++;
                                            }
                                            int packed = result;
                                            if (result == 0) {
                                                attempt++;
                                                continue;
                                            }
                                            hit = packed >> 16;
                                        } else {
                                            hit = -1;
                                        }
                                        int touched = hit;
                                        Actor passenger;
                                        if (hit != -1 && (passenger = actors[touched]).mode == 3) {
                                            passenger.flags |= 0x8000;
                                            int script = -1;
                                            if (passenger.location == 0) {
                                                script = findScript(passenger.typeId, 1, 1);
                                            } else if (passenger.location == passenger.destination) {
                                                int scriptBase = 3 + passenger.stage * 3;
                                                script = findScript(passenger.typeId, scriptBase, 1);
                                            }
                                            // Boarding is skipped when a usable script exists for
                                            // the touched actor. It is also skipped when button 1
                                            // is neither held nor pressed and the player lacks
                                            // 0x10000.
                                            if (script != -1 && !(!isOneShot(script) ? false : Engine.isMarked(saveData, script, saveOffset))
                                                    || (Engine.keysDown & 1) == 0 && (Engine.keysPressed & 1) == 0 && (actors[0].flags & 0x10000) == 0) {
                                                break;
                                            }
                                            Actor player = actors[0];
                                            int passengerSlot = touched;
                                            Actor self = player;
                                            player.target = actors[passengerSlot];
                                            int outcome;
                                            decide: {
                                                // An outcome is produced only when the zone has a
                                                // reason value and the actor has reached its
                                                // destination. Categories that need a special zone
                                                // accept only groups 6 and 7. Categories that avoid
                                                // one reject group 6.
                                                if ((zoneStates[self.target.zone] & 1) == 0 && (self.target.flags & 0xc00000) == 0) {
                                                    int reason;
                                                    if ((reason = zoneValue(self.target.zone, 0)) != -1 && self.target.location == self.target.destination) {
                                                        int group = groupOf(self.target.zone);
                                                        if (needsSpecialZone(self.target.category)) {
                                                            if (group == 6 || group == 7) {
                                                                outcome = reason;
                                                                break decide;
                                                            }
                                                        } else if (!avoidsSpecialZone(self.target.category) || group != 6) {
                                                            outcome = reason;
                                                            break decide;
                                                        }
                                                    }
                                                    if (self.target.hasArrived()) {
                                                        if (zoneOccupants[self.target.zone] <= 0 && zoneInfo[(self.target.destination * 7 << 1) + 3] == 1) {
                                                            self.enterZone(self.target.zone);
                                                        }
                                                        self.flags &= ~0x10000;
                                                        self.target.flags &= 0xfbffffff;
                                                    } else {
                                                        self.flags |= 0x20000;
                                                        Actor target = self.target;
                                                        Actor moved = target;
                                                        target.flags &= ~0x80000;
                                                        moved.flags |= 0x100000;
                                                        moved.action = 1;
                                                        moved.tick = 0;
                                                    }
                                                } else {
                                                    if (self.mode == 0 && (self.target.flags & 0x8000) != 0
                                                            && (self.target.flags & 0xc00000) != 0) {
                                                        Dialog dialog;
                                                        (dialog = (Dialog) widgets[2]).show();
                                                        activeDialog = dialog;
                                                        stateFlags |= 0x80;
                                                    }
                                                    self.flags &= ~0x10000;
                                                    self.target.flags &= 0xfbffffff;
                                                }
                                                outcome = -1;
                                            }
                                            int reasonCode = outcome;
                                            if (outcome != -1) {
                                                // Reason 3 uses screen 32 and flag 0x4000. Every
                                                // other reason uses screen 31 and flag 0x2000. Both
                                                // end the frame in phase 9.
                                                if (reasonCode == 3) {
                                                    stateFlags |= 0x4000;
                                                    App.screen = 32;
                                                } else {
                                                    stateFlags |= 0x2000;
                                                    App.screen = 31;
                                                }
                                                phase = 9;
                                                showMessage(6 + zoneValue(passenger.zone, 0));
                                                boarded = 1;
                                                break boarding;
                                            }
                                            Engine.flush();
                                        }
                                        break;
                                    }
                                }
                                boarded = 0;
                            }
                            if (boarded == 0) {
                                // Zones with state bit 1 count their timer down and clamp it at 0.
                                // On expiry, bit 1 is replaced by bit 2 and the zone's user is
                                // paid.
                                for (int zone = 0; zone < zoneCount; zone++) {
                                    if ((zoneStates[zone] & 1) != 0) {
                                        int group = groupOf(zone);
                                        // The zone effect only animates when field 6 of its
                                        // group's row is not -1.
                                        if (zoneInfo[(group * 7 << 1) + 6] != -1) {
                                            zoneEffects[zone].update();
                                        }
                                        zoneTimers[zone]--;
                                        if (zoneTimers[zone] <= 0) {
                                            zoneTimers[zone] = 0;
                                            zoneStates[zone] &= ~1;
                                            zoneStates[zone] |= 2;
                                            Actor user;
                                            if ((user = actorById(zoneUsers[zone])) != null) {
                                                Actor actor = user;
                                                user.flags &= ~0x200000;
                                                actor.points += zoneValue(actor.zone, 4);
                                                if (zoneValue(actor.zone, 0) == -1) {
                                                    actor.addReward(zoneValue(actor.zone, 2));
                                                }
                                                int scriptBase = 3 + actor.stage * 3;
                                                findScript(actor.typeId, scriptBase + 1, 1);
                                                actor.stage++;
                                                // The stage advances before the next destination is
                                                // read. A destination of -1 or reaching stage 6 ends
                                                // the visit.
                                                actor.destination = tableValue(2 + actor.stage, actor.typeId - 4);
                                                if (actor.destination != -1 && actor.stage != 6) {
                                                    actor.mode = 3;
                                                    actor.flags |= 0x80000;
                                                    actor.velocityX = 0;
                                                    actor.velocityY = 0;
                                                    actor.facing = 1;
                                                    actor.speed = 16;
                                                    actor.setAnimation(0);
                                                } else {
                                                    releaseZone(actor.zone);
                                                    actor.posX = zoneX(actor.zone) << 8;
                                                    actor.posY = zoneY(actor.zone) << 8;
                                                    // Flag 0x8000000 sends the actor to the exit and
                                                    // counts an exit. Otherwise it walks to zone 1 and
                                                    // counts a departure.
                                                    if ((actor.flags & 0x8000000) != 0) {
                                                        int lastBase = 3 + (actor.stage - 1) * 3;
                                                        findScript(actor.typeId, lastBase + 2, 1);
                                                        actor.flags |= 0x1000000;
                                                        exits++;
                                                        actor.pathStep = 0;
                                                        actor.waypoint = -1;
                                                        actor.moveTo(exitX, exitY);
                                                        actor.lastStop = -1;
                                                    } else {
                                                        actor.flags |= 0x2000000;
                                                        departures++;
                                                        actor.pathStep = 0;
                                                        actor.waypoint = findZone(1);
                                                        actor.moveTo(zoneX(actor.waypoint), zoneY(actor.waypoint));
                                                        actor.lastStop = 1;
                                                    }
                                                }
                                            }
                                            // For entered zones, occupant id 0 is the player. It
                                            // gets back its saved position and facing and becomes
                                            // visible.
                                            if ((zoneInfo[(group * 7 << 1) + 3] == 1 ? 1 : 0) != 0 && zoneOccupants[zone] >= 0) {
                                                if (zoneOccupants[zone] == 0) {
                                                    Actor player = actors[0];
                                                    int zoneIndex = zone;
                                                    Actor self = player;
                                                    player.mode = 0;
                                                    zoneOccupants[zoneIndex] = -1;
                                                    self.posX = self.savedX;
                                                    self.posY = self.savedY;
                                                    self.facing = self.savedFacing;
                                                    playerHidden = false;
                                                    self.flags &= ~0x4000;
                                                } else {
                                                    Actor occupant = actorById(zoneOccupants[zone]);
                                                    Actor actor = occupant;
                                                    occupant.flags &= ~0x4000;
                                                    actor.mode = 0;
                                                    actor.velocityX = 0;
                                                    actor.velocityY = 0;
                                                    if (actor.waypoint != -1) {
                                                        // A waiting actor only follows into its waypoint
                                                        // zone if nobody occupies it.
                                                        if (zoneOccupants[actor.waypoint] < 0) {
                                                            Actor leader = actorById(zoneUsers[actor.waypoint]);
                                                            actor.follow(actor.waypoint, leader);
                                                        } else {
                                                            actor.waypoint = -1;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else if ((zoneStates[zone] & 4) != 0) {
                                        zoneEffects[zone].update();
                                    }
                                }
                                updateWidgets();
                                updateHud();
                                updateEffects();
                            }
                        }
                    }
                    break;
                }
            case 9:
                finishLevel();
                return false;
            case 10:
                showScreen(App.screen);
                Engine.captureScreen();
                phase = 11;
                break;
            case 11:
                {
                    Engine.updateOverlay();
                    // While flag 0x2000 is set, effects stay frozen until dialogChoice becomes 3.
                    if ((stateFlags & 0x2000) != 0 && dialogChoice != 3) {
                        break;
                    }
                    updateEffects();
                    break;
                }
            // Setting 0x8000 and restarting at load step 0 makes the whole load sequence run again
            // in its reuse path. Objects are not re-read, actors are reactivated rather than
            // spawned, and the player and HUD are restored instead of reset.
            case 12:
                cleanup();
                Engine.releaseResources();
                phase = 0;
                loadStep = 0;
                stateFlags |= 0x8000;
                App.screen = 26;
                showScreen(26);
                return false;
            case 13:
                clearLayer(8);
                clearActors(false);
                setMode(4);
                stateFlags |= 0x80000;
                round++;
                spawnInitial();
                placeActors();
                // Allies are created for types 1–3, and graphic equals n.
                for (int n = 1; n < 4; n++) {
                    int graphic;
                    int ally;
                    // Only allies that spawnAlly actually places get graphics and are activated.
                    if ((ally = spawnAlly(graphic = 1 + (n - 1))) != -1) {
                        loadActorGraphics(graphic, n);
                        loadActorAnim(graphic, n, 0);
                        actors[ally].activate(false);
                    }
                }
                resetCamera();
                phase = 6;
                stateFlags &= ~0x1000;
                break;
            case 14:
                Engine.captureScreen();
                Engine.viewWidth = dialogWidth;
                Engine.viewHeight = Engine.layoutValues[54];
                // This centers the overlay vertically. A screen height of 320 and a view height of
                // 200 give 60.
                Engine.viewY = Engine.screenHeight - Engine.viewHeight >> 1;
                phase = 15;
                stateFlags |= 1;
                break;
            case 15:
                {
                    Engine.updateOverlay();
                    if ((App.flags & 6) != 0) {
                        App.flags &= ~6;
                        boolean leave = false;
                        // A return to phase 15 reopens the overlay on App.nextScreen. A return to
                        // 6 resumes play and restarts the track with 33. Any other value restores
                        // the dialog view and leaves.
                        phase = returnPhase;
                        if (returnPhase == 15) {
                            phase = 14;
                            App.screen = App.nextScreen;
                        } else if (returnPhase == 6) {
                            startTrack(levelValue(level, 17), 33);
                            stateFlags &= ~1;
                            resetHud();
                            syncView();
                        } else {
                            leave = true;
                            Engine.viewWidth = dialogWidth;
                            Engine.viewHeight = dialogHeight;
                            Engine.viewX = Engine.screenWidth - Engine.viewWidth >> 1;
                            Engine.viewY = Engine.screenHeight - Engine.viewHeight >> 1;
                        }
                        cleanup();
                        return leave;
                    }
                    break;
                }
            default:
                break;
        }
        // This also runs after early breaks out of phase 6, such as the menu path or the reduced
        // frame.
        if (phase == 6) {
            syncView();
        }
        return false;
    }
}
