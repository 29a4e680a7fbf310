package com.game;

/**
 * Static holder for audio requests, sample slots and per-level tables. Bit fields in flags, flags2
 * and GameCanvas2.flags coordinate the methods, so the order in which bits are set and cleared
 * matters.
 */
final class GameData implements ScreenHolder, PaletteData, Paintable, Palette, Resettable
{
   static int cursorX;
   static int blinkTimer;
   static int cursorTile;
   static int cursorRow;
   static int flags;
   static byte[] channelMap;
   static byte[] mapData;
   static short[] animFrameTable;
   static int[] lengthArray;
   static byte[] frameBytes;
   private static int menuPosition;
   static ImageFrames[] images;
   static int[] frameIndices;
   static Actor[] entities;
   static int[] gridCells;
   static int frameCounter;
   static int moveTargetRow;
   private static int moveTargetCol;
   private static int moveStep;
   private static int moveDelay;
   private static int scrollSpeed;
   private static int scrollOffset;
   static int[] cellColors;
   static short[] stateTable;
   static short[] collisionTable;
   static short[] animTable;
   static short[] terrainHeights;
   static short[] terrainCosts;
   static byte[] frameData;
   static short[] tileData;
   static int[] lineWidths;
   static int flags2;
   static int eventCount;
   private static int turnCounter;
   private static int[] slotTable;
   private static int turnLimit;
   private static String[] labels2;
   static int level;
   static int[] reachableTiles;
   static int[] lowerLimits;
   static int[] attackPoints;
   static int[] defensePoints;
   static int[] colTable;
   static int[] depthTable;
   static int[] keyTiles;
   static int[] laneOffsets;
   private static int killCount;
   private static int killTarget;
   private static int enemyCount;
   static int roundNumber;
   static int roundTimer;
   private static int moveCost;
   private static int ammoCount;
   private static int alliesLost;
   private static int lastPathLength;
   private static int bonusX;
   private static int bonusY;
   static SpriteBuffer cursorSprite;
   static BaseItem[] bars;
   private static ActorSprite pendingHandler;
   static int[] slotStates;
   private static int selectedSlot;
   static int menuMode;
   private static int savedOffsetX;
   private static int savedOffsetY;
   private static ActorSprite barLeft;
   private static ActorSprite barRight;
   static short[] delays;
   static byte[] soundData;
   static int[] colOffsets;
   private static int playerDirection;
   static ActorSprite leftMarker;
   static ActorSprite rightMarker;
   private static BaseItem activeItem;
   private static Animator effectAnimator;
   static byte[] headerData;
   static byte[] saveData;
   static byte[] packedData;
   private static int scrollX;
   private static int cameraX;
   private static int cameraY;
   private static int scrollY;
   private static int targetCameraX;
   private static int targetCameraY;
   private static int shakeTimer;
   private static int shakeAmount;
   static int selectedRow;
   public static int selectedColumn;
   public static boolean autoEndTurn;
   private static int baseY;
   private static int panelX;
   private static int panelY;
   private static int panelWidth;
   private static int panelHeight;
   private static int listTop;
   private static int listBottom;
   private static int listScroll;
   private static int listCount;
   private static int listCursor;
   static int infoState;
   static BaseItem[] panelItems;
   static SpriteBuffer panelBuffer;
   static int panelMode;
   static int panelTimer;
   private static int pathLength;
   private static int[] baseB;
   private static int[] lastFrame;
   private static int[] windowCounts;
   private static int[] targetY;
   private static int[] targetX;
   private static int[] sideCounts;
   private static int[] sideEnds;
   private static int[] unitMoveLeft;
   private static int[] hitTable;
   private static int[] hitOffsets;
   private static int[] hitLimits;
   private static int[] shadeTable;
   static int[] exitPoints;
   static int[] baseA;
   private static Animator[] imageTable;
   private static int attackerIndex;
   private static int defenderIndex;
   private static int attackDamage;
   private static int counterDamage;
   private static int attackTimer;
   private static int attackPhase;
   private static int hitX;
   private static int hitY;
   private static int damageShown;
   private static int damageTimer;
   private static int[] attackRanges;
   private static int[] queueC;
   private static int[] queueB;
   private static int[] animOffsets;
   private static int queueHead;
   private static int queueTail;
   private static int queueSize;
   private static int pathX;
   private static int pathY;
   private static int pathStep;
   private static int pathTimer;
   private static int fadeLevel;
   private static int fadeStep;
   private static int flashTimer;
   private static int flashColor;
   static short[] tileFlags;
   static int statusCode;
   static ActorSprite upMarker;
   static ActorSprite downMarker;
   static int viewX;
   static int viewY;
   static int viewWidth;
   static int viewHeight;
   static int mapWidth;
   static int mapHeight;
   static int tileSize;
   static Animator mapAnimator;
   static int winCondition;
   static int loseCondition;
   static int turnNumber;
   private static int phaseTimer;
   private static int phaseStep;
   private static int phaseDelay;
   static int enemyTurn;
   static int allyTurn;
   private static int menuX;
   private static int menuY;
   private static int menuWidth;
   private static int menuHeight;
   private static int menuItemCount;
   private static int menuItemSelected;
   private static int menuScroll;
   static int filledMask;
   static int emptyMask;
   static int partialMask;
   private static int blinkPhase;
   private static int blinkRate;
   static int hitChance;
   static Animator hitAnimator;
   static Animator missAnimator;
   static int hitMask;
   private static int resultCode;
   static int[][] spawnTable;
   private static BaseItem focusedItem;
   static String[] menuLabels;
   static String[] labels;
   static int messageCount;
   static int stage;
   static int gameMode;
   private static ImageFrames portraitFrames;
   static int backgroundColor;
   static int textColor;

   /**
    * Bits 1-3 of mode request an effect and bit 0 requests music. Only bits 0-5 are kept in flags.
    * An id of -1 is ignored.
    */
   static void queueSound(int soundId, int mode) {
      if (soundId != -1 && !isMuted()) {
         if ((mode & 14) != 0) {
            cursorTile = soundId;
         } else if ((mode & 1) != 0) {
            // A music request without bit 16 clears any earlier bit 16.
            if ((mode & 16) == 0) {
               flags &= ~16;
            }

            cursorX = soundId;
         }

         flags |= mode & 63;
      }
   }

   static boolean updatePlayback() {
      int kind = flags & 15;
      // Effect kinds 2, 4 and 8 map to tracks 1, 2 and 3.
      int slot = kind == 8 ? 3 : kind >> 1;
      int track;
      // Pending off (64) or on (128) requests are applied before FlagTable.playing is tested. Each
      // bit is cleared once handled.
      if ((flags & 64) != 0) {
         for(track = 0; track <= 3; ++track) {
            FlagTable.setTrackPlaying(track, false);
         }

         flags &= -65;
      } else if ((flags & 128) != 0) {
         for(track = 0; track <= 3; ++track) {
            FlagTable.setTrackPlaying(track, true);
         }

         flags &= -129;
      }

      if (FlagTable.playing || (flags & 15) == 0) {
         return false;
      }

      // bit 0 requests music, bits 1-3 request a sound effect
      if ((flags & 1) != 0) {
         // Skips a restart of the same music that is already loaded unless bit 32 forces it.
         if ((flags & 32) == 0 && cursorX == blinkTimer && FlagTable.loaded[0]) {
            return false;
         }

         flags &= -33;
         blinkTimer = cursorX;
         cursorRow = -1;
         // Bit 16 set leaves loaded[0] false, so the next request for the same track is not
         // skipped.
         FlagTable.loaded[0] = (flags & 16) == 0;
         FlagTable.stopTrack(0);
         FlagTable.startTrack(0, "audio/midi", cursorX);
         flags &= -2;
      } else if ((flags & 14) != 0) {
         if (cursorTile == cursorRow) {
            return false;
         }

         cursorRow = cursorTile;
         FlagTable.loaded[slot] = false;
         FlagTable.stopTrack(slot);
         FlagTable.startTrack(slot, "audio/x-wav", cursorTile);
         flags &= -15;
      }

      GameCanvas2.flags &= -9;
      FlagTable.collectGarbage();
      return true;
   }

   static void stopAll(int options) {
      FlagTable.stopTrack(0);

      int track;
      for(track = 0; track <= 3; ++track) {
         FlagTable.stopTrack(track);
      }

      // Drops all pending requests in bits 0-3. Higher bits are kept.
      flags &= -16;
      FlagTable.loaded[0] = false;

      for(track = 0; track <= 3; ++track) {
         FlagTable.loaded[track] = false;
      }

      // Option bit 256 keeps blinkTimer and cursorRow, the last music and effect ids. cursorX and
      // cursorTile are always cleared.
      if ((options & 256) == 0) {
         blinkTimer = -1;
         cursorRow = -1;
      }

      cursorX = -1;
      cursorTile = -1;
   }

   static void tick() {
      int track;
      // While track 0 plays, GameCanvas2 bit 65536 is set. Otherwise, any playing effect track 1-3
      // is stopped.
      if (FlagTable.isTrackPlaying(0)) {
         GameCanvas2.flags |= 65536;
      } else {
         for(track = 1; track <= 3; ++track) {
            if (FlagTable.isTrackPlaying(track)) {
               FlagTable.stopTrack(track);
               if (track == cursorRow) {
                  cursorRow = -1;
               }
            }
         }
      }

      // Bits 65536 and 8 of GameCanvas2.flags are both cleared when isMuted reports true.
      if (!((GameCanvas2.flags & 65544) == 0)) {
         if (isMuted()) {
            GameCanvas2.flags &= -65545;
         } else {
            track = 0;
            if ((GameCanvas2.flags & 65536) != 0) {
               GameCanvas2.flags &= -65537;
            }

            if ((GameCanvas2.flags & 8) != 0) {
               track = (flags & 16) == 0 && blinkTimer != -1 ? 1 : 0;
               GameCanvas2.flags &= -9;
            }

            if (track != 0) {
               // Mode 33 is music (bit 0) plus forced restart (bit 32). It lacks bit 16, so
               // queueSound also clears bit 16.
               queueSound(blinkTimer, 33);
            }
         }
      }
   }

   private static boolean requestState(boolean on) {
      if (on) {
         flags |= 128;
      } else {
         flags |= 64;
      }

      return on;
   }

   private static boolean isMuted() {
      // A pending request bit takes precedence over FlagTable.playing. Bit 64 is checked before
      // 128.
      return (flags & 64) != 0
         ? false
         : ((flags & 128) != 0 ? true : FlagTable.playing);
   }

   static void loadGroup(int group) {
      // Each group owns 6 consecutive channelMap entries; -1 marks an unused entry.
      int base = group * 6;

      for(int i = 0; i < 6; ++i) {
         int index = i + base;
         if (channelMap[index] != -1) {
            loadSample(channelMap[index], channelMap[index], -1);
         }
      }
   }

   static void loadSample(int slot, int sourceIndex, int value) {
      // Loads only into an empty slot, so repeated calls do not reload. The index byte is read
      // unsigned, 0..255.
      if (frameIndices[slot] == -1) {
         frameIndices[slot] = GameUi.loadResource(mapData[sourceIndex] & 255, value, 3, null);
      }
   }

   static boolean releaseUnused(int group) {
      if (frameIndices == null) {
         return false;
      } else {
         boolean released = false;
         int base = group * 6;

         // Releases every loaded slot whose index is not among the group's 6 channelMap entries.
         // Returns true if anything was released.
         for(int i = 0; i < frameIndices.length && i < mapData.length; ++i) {
            if (frameIndices[i] != -1) {
               boolean unused = true;

               for(int j = 0; j < 6; ++j) {
                  if (i == channelMap[j + base]) {
                     unused = false;
                     break;
                  }
               }

               if (unused) {
                  GameUi.releaseResource(frameIndices[i], 3);
                  frameIndices[i] = -1;
                  released = true;
               }
            }
         }

         return released;
      }
   }

   private static void releaseFrom(int from) {
      if (frameIndices != null) {
         int length = frameIndices.length;

         for(int i = from; i < length; ++i) {
            GameUi.releaseResource(frameIndices[i], 3);
            frameIndices[i] = -1;
         }

      }
   }

   private static void resetSamples(boolean clear) {
      if (entities != null) {
         for(int i = 0; i < entities.length; ++i) {
            if (entities[i] != null) {
               Actor actor = entities[i];
               actor.animator.data = null;
               if (clear) {
                  actor.animator.reset(0);
               }

               if (actor.animator2 != null) {
                  actor.animator2.data = null;
                  if (clear) {
                     actor.animator2.reset(0);
                  }
               }
            }
         }

      }
   }

   static void stopAndReset() {
      // Slots 0-2 stay loaded.
      releaseFrom(3);
      resetSamples(true);
   }

   private static void setSampleBuffer(int spriteRow, int slot, int value) {
      entities[slot].spawnType = spriteRow;
      // A value of -1 sets the spawn type but leaves the animator's data untouched.
      if (value != -1) {
         entities[slot].animator.data = (byte[])GameUi.resourceSlots[value];
         entities[slot].animator.reset(-65536);
      }
   }

   private static int alignToFrame(int value) {
      // Snaps to the centre of a 24-unit cell. For example, 50 becomes 48 + 12 = 60, and 5 becomes
      // 12.
      return value / 24 * 24 + 12;
   }

   private static Actor findEntityById(int id) {
      // Every entry of entities must be non-null. Returns null when no id matches.
      for(int i = 0; i < entities.length; ++i) {
         Actor actor;
         if ((actor = entities[i]).id == id) {
            return actor;
         }
      }

      return null;
   }

   static void init() {
      stopAll(0);
      savedOffsetX = GameUi.offsetX;
      savedOffsetY = GameUi.offsetY;
      GameUi.countLines(11);
      labels2 = GameUi.textLines;
      menuPosition = 0;
      flags2 = 66;
      eventCount = 0;
      // saveData[3] == 0 selects level and bonuses from bytes 19, 21 and 22. Otherwise bytes 4, 5
      // and 6 are used. Bonuses are read unsigned.
      if (saveData[3] == 0) {
         level = saveData[19];
         // Level 19 with bit 4 of saveData[0] becomes level 23, and the bit is cleared so this
         // happens once.
         if (level == 19 && (saveData[0] & 4) != 0) {
            saveData[0] &= -5;
            level = 23;
         }

         bonusX = saveData[21] & 255;
         bonusY = saveData[22] & 255;
      } else {
         level = (saveData[4]);
         bonusX = saveData[5] & 255;
         bonusY = saveData[6] & 255;
      }

      ammoCount = 0;
      alliesLost = 0;
      lastPathLength = 0;
      saveData[1] = (byte)level;

      for(int i = 0; i < 127; ++i) {
         GameUi.clearBit(saveData, i, cameraY);
      }

      slotTable = new int[17];
      // queueB, queueC and animOffsets are sized to match attackRanges, 10 entries each.
      queueC = new int[(attackRanges = new int[10]).length];
      queueB = new int[attackRanges.length];
      animOffsets = new int[attackRanges.length];
      cursorSprite = new SpriteBuffer(6);
      bars = new BaseItem[6];
      (barLeft = new ActorSprite(0)).setAnimation(0);
      bars[0] = barLeft;
      (barRight = new ActorSprite(1)).setAnimation(1);
      bars[1] = barRight;

      // Bars 2-5 use animations 7-10. Bars 4 and 5 are hidden below when their bonus is zero.
      for(int i = 2; i <= 5; ++i) {
         bars[i] = new ActorSprite(i);
         ((ActorSprite)bars[i]).setAnimation(7 + (i - 2));
      }

      if (bonusX == 0) {
         ((ActorSprite)bars[4]).setVisible(false);
      }

      if (bonusY == 0) {
         ((ActorSprite)bars[5]).setVisible(false);
      }

      pendingHandler = null;
      flags2 &= -129;
      FlagTable.random.setSeed((FlagTable.random.nextInt()));
   }

   static void shutdown() {
      // Clears bits 8192 and 16384 first so that resetLevelState takes its full-release branch.
      // Without this, level tables and image animators would outlive shutdown.
      flags2 &= -24577;
      resetLevelState();
      if (labels2 != null) {
         for(int i = 0; i < labels2.length; ++i) {
            labels2[i] = null;
         }

         // Also clears GameUi.textLines when it is the same array, so the emptied array is not
         // left shared there.
         if (labels2 == GameUi.textLines) {
            GameUi.textLines = null;
         }

         labels2 = null;
      }

      slotTable = null;
      attackRanges = null;
      queueB = null;
      queueC = null;
      animOffsets = null;
      releaseUnused(GameCanvas2.currentGroup);
      stopAll(0);
      if (bars != null) {
         for(int i = 0; i < bars.length; ++i) {
            if (bars[i] != null) {
               bars[i].reset();
               bars[i] = null;
            }
         }

         bars = null;
      }

      GameUi.releaseBuffer(cursorSprite);
      cursorSprite = null;
      barLeft = null;
      barRight = null;
   }

   private static void startSegment() {
      int first;
      // Neither bit 32768 nor 524288 set means a fresh start: the hero's slots are initialised and
      // its state is rebuilt.
      if ((flags2 & 557056) == 0) {
         first = 1;
      } else {
         first = 0;
      }

      if (first != 0) {
         initSpriteSlots(0, 0);
      }

      // Slot 0 always allocates into sample slot 141, whose resource is bound to entity 0 below.
      int slot = allocateVoice(0, 0, 0);
      if (first != 0) {
         setSampleBuffer(0, 0, frameIndices[slot]);
         entities[0].resetState();
         gridCells[0] = 0;
         gridCells[1] = 0;
         gridCells[2] = 0;
         gridCells[3] = 0;
         gridCells[4] = 0;
         gridCells[5] = 1;
         gridCells[6] = 0;
         entities[0].loadState(gridCells);
         entities[0].actorFlags |= 8192;
         entities[0].respawn();
         chooseEntry(0, 15);
         chooseEntry(0, 16);
         setFlag(124, true);
      } else {
         entities[0].refreshSprite(false);
      }

      // Clears bit 524288.
      flags2 &= -524289;
   }

   private static void updateVoices() {
      int action;
      Actor hero;
      // With bit 32768, the hero's energy gains the action value when filledMask (under bit 8192)
      // or hitMask is nonzero, and loses it otherwise.
      if ((flags2 & 32768) != 0) {
         hero = entities[0].linkedActor;
         action = frameValue(hero.slot, 2);
         if ((flags2 & 8192) != 0) {
            int bits;
            if (frameValue(hero.slot, 0) == 2) {
               bits = getTileData(9, hero.phase - 4);
               if (isActorKind(hero.kind) && filledMask == 0) {
                  hero.actorFlags |= 134217728;
                  flags2 |= 131072;
               }
            } else {
               bits = frameValue(hero.slot, 5);
            }

            if (filledMask != 0) {
               hero.burst |= bits;
               if (isActorKind(hero.kind)) {
                  hero.burst |= 32;
               }

               hero.adjustEnergy(action);
            } else {
              hero.adjustEnergy(-action);
            }
         } else if (hitMask != 0) {
           hero.adjustEnergy(action);
         } else {
           hero.adjustEnergy(-action);
         }
      }

      action = getStateEntry(level, 8);

      for(int i = 0; i < action; ++i) {
         // Voice i uses entity slot i + 4. It reuses an active entity of that phase or initialises
         // a new one.
         int slot = i + 4;
         int active;
         if ((active = findActiveVoice(slot)) == -1) {
            int bits = getTileData(1, i);
            initSpriteSlots(slot, bits);
            allocateVoice(slot, bits, 0);
         } else {
            allocateVoice(slot, entities[active].kind, entities[active].burst);
            entities[active].refreshSprite(true);
         }

         chooseEntry(slot, 1);

         for(int j = 0; j < 6; ++j) {
            // Picks entries 3, 6, ..., 18 for each voice.
            chooseEntry(slot, 3 + j * 3);
         }
      }

   }

   static int allocateVoice(int slot, int sourceIndex, int value) {
      int animEntry = getAnimEntry(sourceIndex, 3);
      int base = slot << 1;
      // Bit 32 of value picks the second entry of the slot's pair. Actor kinds also step to the
      // next tile.
      int raised = (value & 32) != 0 ? 1 : 0;
      int attack = attackPoints[base + raised];
      int tile = tileData[sourceIndex * 6 + attack];
      if (isActorKind(sourceIndex) && raised == 1) {
         ++tile;
      }

      int firstValue = tile;
      // Every slot uses two sample slots: slot+141 for the animation and slot+127 for the terrain
      // result. Slot 0 uses 141 and 127.
      int firstSlot = slot + 141;
      int lookupValue = value;
      int lookupKind = sourceIndex;
      int lookupSlot = slot;
      int count;
      int offset;
      // each kind has its own range of 4-short entries in the terrain table
      if (lookupKind == 0) {
         offset = 0;
         count = 1;
      } else if (isFlyerKind(lookupKind)) {
         offset = 244;
         count = 10;
      } else if (isWalkerKind(lookupKind)) {
         offset = 204;
         count = 10;
      } else if (isBossKind(lookupKind)) {
         offset = 104;
         count = 25;
      } else {
         offset = 4;
         count = 25;
      }

      int low = (lookupValue & 3) != 0 ? 1 : 0;
      int lookupBase = lookupSlot << 1;
      short found = -1;

      // Each entry is 4 shorts: two keys, then the result at offset+2. If nothing matches, found
      // stays -1.
      for(int step = 0; step < count; offset += 4) {
         if (terrainHeights[offset] == reachableTiles[lookupBase + low] && terrainHeights[offset + 1] == lowerLimits[lookupBase + low]) {
            found = terrainHeights[offset + 2];
            break;
         }

         ++step;
      }

      short secondSource = found;
      int secondSlot = slot + 127;
      int bits = value;
      int pairBase = slot << 1;
      int raisedBit = (value & 32) != 0 ? 1 : 0;
      int attackIndex = attackPoints[pairBase + raisedBit];
      int defendBit = (bits & 4) != 0 ? 1 : 0;
      int defense = defensePoints[pairBase + defendBit];
      int columnBit = (bits & 8) != 0 ? 1 : 0;
      int column = colTable[pairBase + columnBit];
      int depthBit = (bits & 16) != 0 ? 1 : 0;
      int depth = depthTable[pairBase + depthBit];
      int keyBit = (bits & 64) != 0 ? 1 : 0;
      int key = keyTiles[pairBase + keyBit];
      // Packs the indices into one value: 338 + attackIndex*16 + defense*2 + 1 if any of column,
      // depth or key is set. For example, 1, 2 and a set column give 338 + 16 + 4 + 1 = 359.
      // Values stay distinct only while defense is in 0..7.
      int secondValue = 338 + (attackIndex << 3 << 1) + (defense << 1) + (column != -1 || depth != -1 || key != -1 ? 1 : 0);
      // Both loads are skipped for slots that already hold a resource. A changed value only takes
      // effect after the slot has been released to -1.
      loadSample(firstSlot, animEntry, firstValue);
      loadSample(secondSlot, secondSource, secondValue);
      return firstSlot;
   }

   static int findActiveVoice(int id) {
      // Returns the first entity with actorFlags bit 8 whose phase equals id, or -1. Entries must
      // be non-null.
      for(int i = 0; i < entities.length; ++i) {
         Actor actor;
         if (((actor = entities[i]).actorFlags & 8) != 0
            && actor.phase == id) {
            return i;
         }
      }

      return -1;
   }

   private static void resetLevelState() {
      GameUi.releaseMap();
      // Bits 8192 or 16384 keep the level tables. Only slots from 3 upward are released, and
      // animators are detached but not reset.
      if ((flags2 & 24576) == 0) {
         stopAndReset();
         reachableTiles = null;
         lowerLimits = null;
         attackPoints = null;
         defensePoints = null;
         colTable = null;
         depthTable = null;
         keyTiles = null;
         laneOffsets = null;
         targetX = null;
         targetY = null;
         sideCounts = null;
         sideEnds = null;
         unitMoveLeft = null;
         shadeTable = null;
         exitPoints = null;
         baseA = null;
         baseB = null;
         lastFrame = null;
         windowCounts = null;
         hitTable = null;
         hitOffsets = null;
         hitLimits = null;
         if (imageTable != null) {
            for(int i = 0; i < imageTable.length; ++i) {
               if (imageTable[i] != null) {
                  imageTable[i].release();
                  imageTable[i] = null;
               }
            }
         }

         eventCount = 0;
      } else {
         releaseFrom(3);
         resetSamples(false);
         eventCount = 10;
         flags2 |= 512;
      }

      // Bit 16 of GameCanvas2.flags is set on both branches.
      GameCanvas2.flags |= 16;
   }
}
