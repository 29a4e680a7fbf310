/*
 * Runs the in-level part of a Java ME game from one static class: sound requests, sample slots,
 * level loading, the play loop, actor movement and collision, zones cut from map objects, the HUD,
 * several menu screens and the bit-packed save record. isLevelDone is the per-frame driver:
 * levelPhase and loadStep pick what runs, and the play phase calls updateActors, moveActors, the
 * zone timers and updateHud, while paint draws from the draw list that moveActors builds. Sound
 * requests only set bits through queueSound and take effect when updatePlayback runs, and tickGame
 * queues looped music again after an interruption. loadHeader must fill saveData before init
 * starts a level, and phases 2 to 5 save and call shutdown when the level ends.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

/**
 * Static holder for audio requests, sample slots and per-level tables. Bit fields in flags, flags2
 * and GameController.flags coordinate the methods, so the order in which bits are set and cleared
 * matters.
 *
 * Holds the shared state of several menu and display screens. paintOverlay draws the overlay for
 * whichever GameController.stage is active; states not listed in its switch draw only the optional
 * ticker.
 *
 * Static game state plus the save record code, the follow camera, the layer stack, the sprite
 * slots and the hit regions. All members are static, so every caller shares one copy.
 *
 * Static game state and the HUD: cash with queued bonus and income, ten blinking messages, a
 * countdown gauge, edge markers, the option-matching menu and the "more games" links.
 */
final class GameData implements ScreenHolder, PaletteData, Paintable, Palette, Resettable
{
   /**
    * Music id that queueSound stored for updatePlayback to start on track 0; stopAll sets it back
    * to -1.
    */
   static int pendingMusic;
   /**
    * Id of the music last started on track 0. updatePlayback skips a request for the same id while
    * track 0 loops, and tickGame queues this id again to resume it.
    */
   static int currentMusic;
   /**
    * Effect id stored by queueSound, which updatePlayback starts on effect track 1, 2 or 3.
    */
   static int pendingEffect;
   /**
    * Id of the effect last started. updatePlayback ignores a request for the same id. It returns
    * to -1 when music starts, when stopAll runs without bit 256, or when tickGame stops the track
    * that played it.
    */
   static int currentEffect;
   // effect track (1-3) that plays effect currentEffect
   private static int effectTrack;
   /**
    * Audio request bits: 1 music, 2, 4 or 8 an effect on track 1, 2 or 3, 16 play the music once,
    * 32 restart even the same music, 64 and 128 a pending sound-on or sound-off request.
    */
   static int flags;
   /**
    * Six signed bytes per group. Each byte names a sample slot that loadGroup loads for that
    * group, and -1 leaves the entry unused.
    */
   static byte[] imageBank;
   /**
    * Resource number of each sample slot, read as an unsigned byte by loadSample.
    */
   static byte[] animFrames;
   /**
    * Animation ids. Entries 0 to 3 give the flip mode for facings 0 to 3; other entries are read
    * at spriteOffset or bodySprite plus motionState * 4 plus facing.
    */
   static short[] animationIds;
   static int[] lengthArray;
   /**
    * Camera angle per facing, read unsigned by updateCamera. The index is the one-bit facing mask,
    * so facing 3 reads entry 8.
    */
   static byte[] facingAngles;
   /**
    * Which of the four loading steps of phase 0 runs next. paint also turns it into the width of
    * the progress bar.
    */
   private static int loadStep;
   static ImageFrames[] images;
   /**
    * Cache index of each sample slot, or -1 when the slot is empty. Here slot 2 feeds drawHud, 3
    * the actor icons and menu panels, 4 the zone animations, 5 the markers under actors, and 141 +
    * n and 127 + n the two samples of actor graphic n.
    */
   static int[] frameIndices;
   /**
    * Seventeen actors, all non-null. Slot 0 is the player and spawnSprite hands out slots 1 to 16;
    * stateBits bit 8 marks a slot in use.
    */
   static Actor[] entities;
   /**
    * Seven-int scratch record passed to Actor.loadState: x and y in 8.8, a flag, the type, the id,
    * the facing and the graphic slot, in the order spawnSprite fills it.
    */
   static int[] gridCells;
   /**
    * Centre of the map's spawn object, where spawnSprite places each wave actor. The y value is
    * snapped to a 24-unit cell centre.
    */
   static int spawnX;
   static int spawnY;
   /**
    * Centre of the code 16 object. Leaving actors plan their path to it, and paint shows the
    * "+value" popup at that point.
    */
   private static int exitX;
   private static int exitY;
   /**
    * Centre of the code 32 object, found during load step 1.
    */
   private static int markerX;
   private static int markerY;
   /**
    * Facing taken from bits 9 and 10 of the spawn object's type word and passed to spawnSprite for
    * each wave actor.
    */
   private static int spawnFacing;
   /**
    * Triples of health percent, marker frame and stage value, scanned by updateActors while a
    * waiting actor's energy drains.
    */
   static int[] damageStages;
   /**
    * Eighteen shorts per level, read through levelCell.
    */
   static short[] levelRows;
   /**
    * Fourteen shorts per zone group. frameValue reads the first or second seven by the parity of
    * the zone code; other code reads fields 3 and 6 at group * 14.
    */
   static short[] zoneRecords;
   /**
    * Twenty-three shorts per actor kind, read through getObjectCell.
    */
   static short[] kindRows;
   /**
    * Four-short entries: two keys matched against the slot's reachableTiles and lowerLimits
    * values, then the sample value that allocateVoice loads.
    */
   static short[] bodyEntries;
   /**
    * Rows of 21 shorts of text entries. Byte 8 of a wave entry picks the row and chooseEntry or
    * selectEntry picks the column.
    */
   static short[] hintRows;
   /**
    * Wave entries of 10 signed bytes each. slotStates holds the offset of each entry chosen for
    * the level.
    */
   static byte[] spawnEntries;
   /**
    * Six shorts per kind, indexed by the chosen attack point, giving the value of the body sample
    * that allocateVoice loads.
    */
   static short[] paletteVariants;
   /**
    * Two packed RGB colours per group of five levels. The odd entry colours the spotlight beam and
    * the even one its ellipse.
    */
   static int[] markerColors;
   /**
    * Level state bits shared by the load, play and paint code, for example 2 full redraw, 4
    * dialogue shown, 0x80 waiting on a panel, 0x100 gauge running, 0x8000 reload that keeps the
    * actors, 0x100000 reduced frame.
    */
   static int flags2;
   /**
    * Current case of isLevelDone: 0 loading, 6 play, 9 to 11 a screen entered from a zone, 13 next
    * segment, 14 and 15 the in-level menu, 2 to 5 leaving.
    */
   static int levelPhase;
   /**
    * Phase that phase 15 goes to when the in-level menu closes; set by initDefaultState and by the
    * fire key on stages 29 and 30.
    */
   private static int returnPhase;
   /**
    * Packed draw keys of the actors moveActors found on screen, at most one per actor, sorted and
    * drawn by paint.
    */
   private static int[] drawList;
   private static int drawCount;
   /**
    * Text lines loaded by init. isLevelDone, paint and drawHud put them back into GameUi.lines
    * because screens swap that array.
    */
   private static String[] levelTexts;
   /**
    * Row of the level in levelRows; level 23 runs no waves.
    */
   static int level;
   /**
    * First of eight parallel per-slot tables of 28 ints, two entries per slot, indexed by slot * 2
    * plus 0 or 1; -1 means unset. initSlots fills a slot's pairs and initEntries clears them.
    */
   static int[] reachableTiles;
   static int[] lowerLimits;
   static int[] attackPoints;
   static int[] defensePoints;
   static int[] colTable;
   static int[] depthTable;
   static int[] keyTiles;
   static int[] laneOffsets;
   /**
    * Number of wave entries spawned or queued so far. computeSlot reads it to pick the entry byte
    * for the next interval.
    */
   private static int spawnedCount;
   /**
    * Frames counted in play since resetRoundState. A new wave actor is due when this equals
    * nextSpawnTime.
    */
   private static int spawnTimer;
   /**
    * Frame count at which the next wave actor appears, raised by computeSlot after each spawn.
    */
   private static int nextSpawnTime;
   /**
    * Subtracted from group 0's free zones before queued spawns are placed. It is decremented when
    * an enemy reaches its first zone and reset by resetRoundState.
    */
   static int roundNumber;
   /**
    * Must be 0 before the wave counts as finished. It is decremented each time an enemy reaches
    * the exit.
    */
   static int roundTimer;
   /**
    * Actors that reached the exit carrying bit 0x1000000. In mode 1, more of them than level field
    * 9 loses the level.
    */
   private static int escapes;
   /**
    * Actors that turned back to a group 1 zone or ran out of energy; stage 20 writes it at
    * saveData offset 103.
    */
   private static int departureCount;
   /**
    * Actors sent to the exit after being served with bit 0x8000000. Menu option 2 needs it to be
    * nonzero.
    */
   private static int exitCount;
   /**
    * Spawn pairs still queued when the wave ended. Menu option 3 needs it to be nonzero and stage
    * 20 saves it.
    */
   private static int queuedBatch;
   /**
    * Uses left of menu option 2 (bonusX) and option 3 (bonusY). They come from the save, drop on
    * use, and hide or dim their panels at 0.
    */
   private static int bonusX;
   private static int bonusY;
   /**
    * Six-entry buffer through which the panel and bar sprites paint.
    */
   static EntityTable cursorSprite;
   /**
    * Six sprites: 0 and 1 the corner softkey bars, 2 to 5 the four option panels of the actor
    * menu.
    */
   static BaseItem[] bars;
   /**
    * Panel sprite whose animation must finish before its option is applied. flags2 bit 0x80 is set
    * while it waits.
    */
   private static ActorSprite pendingHandler;
   /**
    * spawnEntries offset of each wave entry, -1 beyond the wave size. getTileIndex indexes it by
    * wave number.
    */
   static int[] slotStates;
   /**
    * How many times computeSlot has shortened the mode 1 spawn interval.
    */
   private static int selectedSlot;
   /**
    * Segment number: 1 after loading, raised each time phase 13 starts a new segment.
    */
   static int menuMode;
   /**
    * View size saved by init and paint and put back after a screen changes the view.
    */
   private static int savedViewWidth;
   private static int savedViewHeight;
   /**
    * Softkey bar that paint draws at the bottom right while GameUi.pendingSlotA is set.
    */
   private static ActorSprite barLeft;
   /**
    * Softkey bar that paint draws at the bottom left while GameUi.pendingSlotB is set.
    */
   private static ActorSprite barRight;
   /**
    * Read at GameUi.widgetBase + 23 for the page time of stage 12, in units of 16 calls.
    */
   static short[] screenRows;
   static byte[] menuTables;
   static int[] screenStyles;
   /**
    * Level highlighted on the stage 19 picker, kept between 0 and saveData[20].
    */
   private static int chosenLevel;
   /**
    * Arrow sprites painted at both sides by stages 8 to 10, 19 and the link pages.
    */
   static ActorSprite leftMarker;
   static ActorSprite rightMarker;
   /**
    * Label item created for stages 7, 19 and 20 and painted by paintOverlay.
    */
   private static BaseItem activeItem;
   /**
    * World map animator of stage 19, drawing from sample slot 75.
    */
   private static Animator effectAnimator;
   /**
    * Header read from stream 75, followed by one bit per script flag for testFlag and setFlag.
    */
   static byte[] headerData;
   /**
    * Save record bytes: 0 state bits, 1 level loaded, 3 mode, 4 to 6 the mode 1 level and counts,
    * 19 to 22 the mode 0 level, highest level and counts, 23 on the best scores, 103 to 120 the
    * values written for the result screen.
    */
   static byte[] saveData;
   /**
    * Stored form of the record: tags, page and sum in the first bytes, then saveData from byte 13.
    */
   static byte[] packedData;
   /**
    * Size of saveData in bytes, computed in loadHeader from the header counts.
    */
   private static int scrollX;
   /**
    * Length of the saved data block; packedData is 13 bytes longer.
    */
   private static int saveSize;
   /**
    * Byte offset in saveData of the one-bit-per-script block that GameUi.isMarked and
    * GameUi.setBit use.
    */
   private static int flagBlockOffset;
   /**
    * Count read from the header. It places the flag bits in headerData and sizes one block of
    * saveData.
    */
   private static int scrollY;
   /**
    * Header count that loadHeader replaces with 127, the number of script flags.
    */
   private static int targetCameraX;
   /**
    * Header count read in loadHeader; it and shakeTimer each size a bit block of saveData.
    */
   private static int targetCameraY;
   private static int shakeTimer;
   /**
    * Save header byte. packState sets bit 0 on every save, and stage 1 checks that bit.
    */
   private static int shakeAmount;
   /**
    * One-based text page chosen on stages 2 and 16 and saved in the header; 1 when no valid save
    * exists.
    */
   static int selectedRow;
   /**
    * Entity index the camera follows, or -1 for a fixed camera.
    */
   public static int cameraTarget;
   /**
    * While true, updateCamera leaves the camera alone. setTarget and the player leaving a zone
    * clear it.
    */
   public static boolean autoEndTurn;
   /**
    * Camera angle on a 256-step circle, turned toward the facing angle by 32 per update.
    */
   private static int cameraAngle;
   /**
    * One-bit mask of the facing that the camera lead currently points to.
    */
   private static int facingMask;
   /**
    * Lead offset in 8.8 used for the last layout; the view is placed at the camera point plus this
    * lead.
    */
   private static int prevLeadX;
   private static int prevLeadY;
   /**
    * Lead offset being eased toward the facing direction.
    */
   private static int leadX;
   private static int leadY;
   /**
    * Camera point in 8.8 map units, moved toward the target by moveCamera.
    */
   private static int cameraX;
   private static int cameraY;
   /**
    * Text id of the script waiting to start, or -1.
    */
   private static int pendingScript;
   /**
    * Frames left before the pending script starts.
    */
   private static int scriptDelay;
   /**
    * Type passed to the last selectEntry. drawHeader looks up the speaking actor by it.
    */
   static int infoState;
   /**
    * Layer stack of the current screen; entries 0 to panelMode are live.
    */
   static BaseItem[] panelItems;
   static EntityTable panelBuffer;
   /**
    * Index of the top layer in panelItems, -1 when the stack is empty.
    */
   static int panelMode;
   static int panelTimer;
   /**
    * Number of zones cut from objects with codes 18 to 31.
    */
   private static int zoneCount;
   /**
    * Number of zones in each of the 8 groups that slotIndex derives.
    */
   private static int[] groupCapacity;
   /**
    * Zones of each group that assignSlot has handed to an actor.
    */
   private static int[] groupUsed;
   /**
    * Actor id of the placed map object that stands in each group, or -1.
    */
   private static int[] groupOccupants;
   /**
    * Object code, 18 to 31, of each zone. slotIndex and frameValue derive the group from it.
    */
   private static int[] zoneKinds;
   /**
    * Index of each zone's object in GameUi.objects order.
    */
   private static int[] zoneObjects;
   /**
    * Zone box corner packed as x << 16 | y, 16 bits each.
    */
   private static int[] zonePositions;
   /**
    * Zone box size packed as width << 16 | height, counting both edges.
    */
   private static int[] zoneSizes;
   /**
    * Frames left while a zone runs, set from zone field 1 times 16.
    */
   private static int[] zoneTimers;
   /**
    * GameUi.objects offset of the code 17 object over the zone, or -1.
    */
   private static int[] zoneDoors;
   /**
    * GameUi.objects offset of the code 0 object over the zone, the point enemies walk to, or -1.
    */
   private static int[] zoneApproaches;
   /**
    * Route markers packed as code << 16 | GameUi.objects offset, for object codes 1 to 15.
    */
   private static int[] routeNodes;
   /**
    * Id of the actor holding each zone, or -1 when free.
    */
   private static int[] zoneUsers;
   /**
    * Who occupies each zone: 0 is the player, -1 nobody, any other value an actor id.
    */
   static int[] zoneOccupants;
   /**
    * Zone state bits: 1 running, 2 finished, 4 showing an effect animation.
    */
   static int[] zoneStates;
   /**
    * One animator per zone, released in resetLevelState.
    */
   private static Animator[] zoneAnimators;
   /**
    * Bits 0 to 9 are the ten HUD messages, bit 10 a queued bonus, bit 11 queued income.
    */
   private static int messageFlags;
   /**
    * Frames left for the shown messages, shared by all of them.
    */
   private static int messageTimer;
   /**
    * Money earned in the level, compared with level fields 1 and 2 when the wave ends.
    */
   private static int cash;
   /**
    * Gauge radius, measured from HUD frame 0 in load step 3.
    */
   private static int counterDamage;
   /**
    * Gauge top y, the negative of frame 0's measured top.
    */
   private static int attackTimer;
   /**
    * Width of HUD frame 0, used to place the gauge and the cash strip.
    */
   private static int attackPhase;
   /**
    * Height of HUD frame 0, the lowest y of right-edge markers.
    */
   private static int hitX;
   /**
    * Gauge sweep angle. It starts at level field 0 minus 256 and falls toward -256.
    */
   private static int gaugeAngle;
   /**
    * Amount the gauge sweep shrinks per step, 1 after loading.
    */
   private static int damageShown;
   /**
    * Ticks left before the next gauge step.
    */
   private static int damageTimer;
   /**
    * Marker queue of the top edge; queueC holds the bottom edge, queueB the left and animOffsets
    * the right.
    */
   private static int[] attackRanges;
   private static int[] queueC;
   private static int[] queueB;
   private static int[] animOffsets;
   /**
    * Markers queued on the top edge; queueTail, queueSize and pathX count the bottom, left and
    * right queues.
    */
   private static int queueHead;
   private static int queueTail;
   private static int queueSize;
   private static int pathX;
   /**
    * Width of marker frame 9, measured in load step 3; pathStep holds its height.
    */
   private static int pathY;
   private static int pathStep;
   /**
    * Width of HUD frame 1. With attackPhase it decides how far the cash strip sits from the left.
    */
   private static int pathTimer;
   /**
    * Height of HUD frame 1, the y at which top-edge markers are drawn.
    */
   private static int fadeLevel;
   /**
    * Bonus waiting for updateHud to add it to cash.
    */
   private static int queuedBonus;
   /**
    * Income waiting to be added to cash after the bonus.
    */
   private static int queuedIncome;
   /**
    * Ticks before updateHud credits the next queued amount.
    */
   private static int creditTimer;
   /**
    * Stack of spawns that found no free zone, each pushed as value then wave number.
    */
   static short[] spawnQueue;
   /**
    * Index of the top entry of spawnQueue, -1 when empty.
    */
   static int spawnQueueTop;
   /**
    * Arrow sprites drawn beside the avatar while options are edited on stage 31.
    */
   static ActorSprite upMarker;
   static ActorSprite downMarker;
   /**
    * Stage 31 state. Its setup sets 0, handleOptionInput acts only at 3 and sets 1 when the try
    * ends.
    */
   static int viewX;
   /**
    * 0 while stage 31 shows the preview, 1 while the options are edited.
    */
   static int viewY;
   static int viewWidth;
   /**
    * Copies of the linked actor's phase, kind, zone and burst bits, made on stage 31 setup.
    */
   static int targetPhase;
   static int targetKind;
   static int targetSlot;
   static int targetBurst;
   /**
    * Avatar animator of stage 31, with data from sample 115 + winCondition or from the kind's
    * field 22.
    */
   static Animator mapAnimator;
   /**
    * Current stage 31 option values: winCondition the attack choice (0 to 5), loseCondition and
    * turnNumber one above the colTable and depthTable choices, phaseTimer the defense choice (0 to
    * 7), phaseStep and phaseDelay the lowerLimits and reachableTiles choices, enemyTurn the key
    * choice (0 to 3), allyTurn the lane choice (0 to 10).
    */
   static int winCondition;
   static int loseCondition;
   static int turnNumber;
   private static int phaseTimer;
   private static int phaseStep;
   private static int phaseDelay;
   static int enemyTurn;
   static int allyTurn;
   /**
    * Tray icon spacing, the width of frame 1 of sample 76; menuY is its height.
    */
   private static int menuX;
   private static int menuY;
   /**
    * x of the first visible tab's centre.
    */
   private static int menuWidth;
   /**
    * Index, 0 to 7, of the option being edited.
    */
   private static int menuHeight;
   /**
    * Tab spacing, frame 0's width minus 3.
    */
   private static int menuItemCount;
   /**
    * Number of tabs shown at once, 8 or as many as fit the view.
    */
   private static int menuItemSelected;
   /**
    * First visible tab.
    */
   private static int menuScroll;
   /**
    * Option bits matched so far on stage 31.
    */
   static int filledMask;
   /**
    * Option bits the stage 31 try requires, from zone field 5 or wave entry byte 9.
    */
   static int emptyMask;
   /**
    * Index 0 to 7 of the option sparkle drawn during the stage 31 dialogue.
    */
   static int partialMask;
   /**
    * Frame, 0 to 6, of that sparkle; blinkRate counts down to its next frame.
    */
   private static int blinkPhase;
   private static int blinkRate;
   /**
    * handlePointerEvent acts only while this is 1; stage 32 setup sets it.
    */
   static int hitChance;
   /**
    * Stage 32 board (hitAnimator) and pointer (missAnimator), stepped by updateEffects.
    */
   static Animator hitAnimator;
   static Animator missAnimator;
   /**
    * Stage 32 result: bits 0 to 4 for regions hit, 32 for a miss.
    */
   static int hitMask;
   /**
    * Height of HUD frame 1 measured at stage 32 setup, the base y of the board.
    */
   private static int resultCode;
   /**
    * Five region boxes, left, top, right, bottom, filled from the board's vertices.
    */
   static int[][] spawnTable;
   /**
    * Grid item painted under the board on stage 32.
    */
   private static BaseItem focusedItem;
   /**
    * Link addresses read in initMoreGames. paintOverlay also draws the current one as the page
    * caption.
    */
   static String[] menuLabels;
   /**
    * Lines of the current link page's text resource, or null.
    */
   static String[] labels;
   /**
    * Number of non-empty links found.
    */
   static int messageCount;
   /**
    * Link page index on stages 22 to 25; reloadScene also resets it to 0.
    */
   static int stage;
   /**
    * 0 links off, 1 links on without an address, 2 on with at least one address.
    */
   static int gameMode;
   /**
    * Image of the current link page.
    */
   private static ImageFrames portraitFrames;
   /**
    * Bit 2 means /GMG/o.png exists; bit 4 means the current page shows it.
    */
   static int moreGamesFlags;
   /**
    * Background colour read from GMG-BGCOLOR, opaque black otherwise.
    */
   static int moreGamesBgColor;

   /**
    * Records a sound request for updatePlayback. Example: queueSound(7, 33) stores pendingMusic 7
    * and sets flag bits 1 and 32, a forced music start.
    */
   static void queueSound(int soundId, int mode) {
      // Requests for id -1 or while muted are dropped; isMuted counts a pending on or off request
      // first.
      if (soundId != -1 && !isMuted()) {
         // An effect kind wins over the music bit when both are given, so only pendingEffect is
         // stored.
         if ((mode & 14) != 0) {
            pendingEffect = soundId;
         } else if ((mode & 1) != 0) {
            // A music request without bit 16 clears a leftover play-once bit, so the new music
            // loops.
            if ((mode & 16) == 0) {
               flags &= ~16;
            }

            pendingMusic = soundId;
         }

         // Only the low six bits are merged, so a request can never set the on or off bits 64 and
         // 128.
         flags |= mode & 63;
      }
   }

   /**
    * Applies pending requests once per call and returns true only when a track was started. Music
    * takes precedence over an effect; an effect waiting behind music is served on a later call.
    */
   static boolean updatePlayback() {
      int kind = flags & 15;
      // Maps the effect kind to its track: kind 2 gives track 1, 4 gives 2, 8 gives 3.
      int slot = kind == 8 ? 3 : kind >> 1;
      int track;
      // Pending sound-on (64) or sound-off (128) requests are applied before FlagTable.muted is
      // tested. Each bit is cleared once handled.
      if ((flags & 64) != 0) {
         for(track = 0; track <= 3; ++track) {
            FlagTable.setTrackMuted(track, false);
         }

         // -65 is ~64; the on request is done.
         flags &= -65;
      } else if ((flags & 128) != 0) {
         for(track = 0; track <= 3; ++track) {
            FlagTable.setTrackMuted(track, true);
         }

         // -129 is ~128; the off request is done.
         flags &= -129;
      }

      // Muted or no kind bit set: nothing is started and the bits stay as they are.
      if (FlagTable.muted || (flags & 15) == 0) {
         return false;
      }

      // bit 0 requests music, bits 1-3 request a sound effect
      if ((flags & 1) != 0) {
         // Skips a restart of the same music that is already loaded unless bit 32 forces it; the
         // request is then done, so an effect asked for next is still served.
         if ((flags & 32) == 0 && pendingMusic == currentMusic && FlagTable.looping[0]) {
            // -2 is ~1, dropping the music request.
            flags &= -2;
            return false;
         }

         // The force bit is cleared before the start so it affects only this request.
         flags &= -33;
         currentMusic = pendingMusic;
         // Starting music forgets the current effect, so the same effect may play again.
         currentEffect = -1;
         // The track loops unless the request carried bit 16.
         FlagTable.looping[0] = (flags & 16) == 0;
         // Stopping first makes startTrack begin from the start even when the track is already
         // playing.
         FlagTable.stopTrack(0);
         FlagTable.startTrack(0, "audio/midi", pendingMusic);
         flags &= -2;
      } else if ((flags & 14) != 0) {
         if (pendingEffect == currentEffect) {
            return false;
         }

         currentEffect = pendingEffect;
         // Remembered so tickGame can clear currentEffect when this track stops.
         effectTrack = slot;
         FlagTable.looping[slot] = false;
         FlagTable.stopTrack(slot);
         FlagTable.startTrack(slot, "audio/x-wav", pendingEffect);
         // -15 is ~14, clearing the three effect bits together.
         flags &= -15;
      }

      // Clears GameController bit 8, the resume request that tickGame checks, once any track
      // starts.
      GameController.flags &= -9;
      FlagTable.collectGarbage();
      return true;
   }

   /**
    * Stops all four tracks, drops the request kinds and looping, and forgets the pending ids. Bits
    * 16, 32, 64 and 128 of flags stay as they are.
    */
   static void stopAll(int options) {
      FlagTable.stopTrack(0);

      int track;
      for(track = 0; track <= 3; ++track) {
         FlagTable.stopTrack(track);
      }

      // -16 is ~15, clearing the music and effect request bits.
      flags &= -16;
      FlagTable.looping[0] = false;

      for(track = 0; track <= 3; ++track) {
         FlagTable.looping[track] = false;
      }

      // Option bit 256 keeps currentMusic and currentEffect, the last music and effect ids. pendingMusic
      // and pendingEffect are always cleared.
      if ((options & 256) == 0) {
         currentMusic = -1;
         currentEffect = -1;
      }

      pendingMusic = -1;
      pendingEffect = -1;
   }

   /**
    * Per-frame audio housekeeping. It marks music as playing, stops effect tracks when music is
    * not playing, and after an interruption queues the current music again.
    */
   static void tickGame() {
      int track;
      // While track 0 plays, GameController bit 65536 is set. Otherwise, any playing effect track 1-3
      // is stopped.
      if (FlagTable.isTrackPlaying(0)) {
         GameController.flags |= 65536;
      } else {
         for(track = 1; track <= 3; ++track) {
            if (FlagTable.isTrackPlaying(track)) {
               FlagTable.stopTrack(track);
               if (track == effectTrack) {
                  currentEffect = -1;
               }
            }
         }
      }

      // Bits 65536 and 8 of GameController.flags are both cleared when isMuted reports true.
      if (!((GameController.flags & 65544) == 0)) {
         if (isMuted()) {
            GameController.flags &= -65545;
         } else {
            int restart = 0;
            if ((GameController.flags & 65536) != 0) {
               GameController.flags &= -65537;
            }

            if ((GameController.flags & 8) != 0) {
               // Only looping music (bit 16 clear) with a known id is resumed.
               restart = (flags & 16) == 0 && currentMusic != -1 ? 1 : 0;
               GameController.flags &= -9;
            }

            if (restart != 0) {
               // 33 is music plus force, so updatePlayback restarts it even though currentMusic
               // already equals the id.
               queueSound(currentMusic, 33);
            }
         }
      }
   }

   /**
    * Queues a sound-off (true) or sound-on (false) request for updatePlayback and returns the
    * argument unchanged.
    */
   private static boolean requestState(boolean soundOff) {
      if (soundOff) {
         flags |= 128;
      } else {
         flags |= 64;
      }

      return soundOff;
   }

   /**
    * Used by queueSound and tickGame so that an on or off request made this frame already counts
    * before updatePlayback applies it.
    */
   private static boolean isMuted() {
      // A pending request bit takes precedence over FlagTable.muted. Bit 64 is checked before
      // 128.
      return (flags & 64) != 0
         ? false
         : ((flags & 128) != 0 ? true : FlagTable.muted);
   }

   /**
    * Loads the samples listed for one group. Slots already loaded keep their resource, so calling
    * it again loads only what is missing.
    */
   static void loadGroup(int group) {
      // Each group owns 6 consecutive imageBank entries; -1 marks an unused entry.
      int base = group * 6;

      for(int i = 0; i < 6; ++i) {
         int index = i + base;
         if (imageBank[index] != -1) {
            // The bank byte serves as both the slot number and the index into animFrames, with no
            // value (-1).
            loadSample(imageBank[index], imageBank[index], -1);
         }
      }
   }

   static void loadSample(int slot, int sourceIndex, int value) {
      // Loads only into an empty slot, so repeated calls do not reload, and only from a found
      // source index (-1 is none). The index byte is read unsigned, 0..255.
      if (frameIndices[slot] == -1 && sourceIndex != -1) {
         // The cached resource is of type 3, the same type releaseUnused and releaseFrom release.
         frameIndices[slot] = GameUi.loadCached(animFrames[sourceIndex] & 255, value, 3, null);
      }
   }

   /**
    * Frees loaded slots that the group does not list. Example: group 1 keeps only the slots named
    * in imageBank[6] to imageBank[11].
    */
   static boolean releaseUnused(int group) {
      if (frameIndices == null) {
         return false;
      } else {
         boolean released = false;
         int base = group * 6;

         // Releases every loaded slot whose index is not among the group's 6 imageBank entries.
         // Returns true if anything was released.
         for(int i = 0; i < frameIndices.length && i < animFrames.length; ++i) {
            if (frameIndices[i] != -1) {
               boolean unused = true;

               for(int j = 0; j < 6; ++j) {
                  // A -1 bank entry never equals a slot index, so it keeps nothing loaded.
                  if (i == imageBank[j + base]) {
                     unused = false;
                     break;
                  }
               }

               if (unused) {
                  GameUi.releaseCached(frameIndices[i], 3);
                  frameIndices[i] = -1;
                  released = true;
               }
            }
         }

         return released;
      }
   }

   /**
    * Releases every slot from from to the end and marks it -1; lower slots stay loaded. Callers
    * use 3 when a level is suspended, 8 for a new segment and 47 when a screen ends.
    */
   private static void releaseFrom(int from) {
      if (frameIndices != null) {
         int length = frameIndices.length;

         for(int i = from; i < length; ++i) {
            GameUi.releaseCached(frameIndices[i], 3);
            frameIndices[i] = -1;
         }

      }
   }

   /**
    * Detaches the animation data from every actor's animators so none draws from a cache entry
    * that was released; with clear set, the animators also go back to frame 0.
    */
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

   /**
    * Used by resetLevelState: frees all samples from slot 3 and resets every actor's animators.
    */
   static void stopAndReset() {
      releaseFrom(3);
      resetSamples(true);
   }

   /**
    * Stores spriteRow in the actor's timer and, when value is not -1, points its animator at that
    * cached resource.
    */
   private static void setSampleBuffer(int spriteRow, int slot, int value) {
      entities[slot].timer = spriteRow;
      if (value != -1) {
         entities[slot].animator.data = (byte[])GameUi.cache[value];
         entities[slot].animator.reset(-65536);
      }
   }

   /**
    * Snaps a coordinate to the middle of its 24-unit cell. Example: 50 / 24 = 2, so 2 * 24 + 12 =
    * 60.
    */
   private static int snapToCellCenter(int value) {
      return value / 24 * 24 + 12;
   }

   /**
    * Linear search over all 17 actors by id; returns null when none matches.
    */
   private static Actor findEntityById(int id) {
      for(int i = 0; i < entities.length; ++i) {
         Actor actor;
         if ((actor = entities[i]).actorId == id) {
            return actor;
         }
      }

      return null;
   }

   /**
    * Prepares a new level from the save: picks the level and the option counts, clears the script
    * marks, and creates the marker queues and the six bar sprites. isLevelDone then loads it step
    * by step.
    */
   static void init() {
      // Silences all tracks before the level starts.
      stopAll(0);
      savedViewWidth = GameUi.viewWidth;
      savedViewHeight = GameUi.viewHeight;
      GameUi.countLines(11);
      levelTexts = GameUi.lines;
      loadStep = 0;
      // 66 sets bit 2 (clear the screen) and bit 64 (show the loading screen with its progress
      // bar).
      flags2 = 66;
      levelPhase = 0;
      // saveData[3] 0 takes the level from byte 19 and the counts from bytes 21 and 22; any other
      // value takes bytes 4 to 6.
      if (saveData[3] == 0) {
         level = saveData[19];
         if (level == 19 && (saveData[0] & 4) != 0) {
            // -5 is ~4; the jump to level 23 happens once and clears the bit.
            saveData[0] &= -5;
            level = 23;
         }

         // Masking with 255 reads the stored counts as 0 to 255.
         bonusX = saveData[21] & 255;
         bonusY = saveData[22] & 255;
      } else {
         level = saveData[4];
         bonusX = saveData[5] & 255;
         bonusY = saveData[6] & 255;
      }

      departureCount = 0;
      exitCount = 0;
      queuedBatch = 0;
      // saveData[1] keeps the level being loaded; load step 0 picks its map chunk and load step 2
      // reads a header offset from it.
      saveData[1] = (byte)level;

      for(int i = 0; i < 127; ++i) {
         // Clears every one of the 127 marks so each one-shot script of the level can run again.
         GameUi.clearBit(saveData, i, flagBlockOffset);
      }

      drawList = new int[17];
      // The array of 10 created for attackRanges sizes the other three marker queues.
      queueC = new int[(attackRanges = new int[10]).length];
      queueB = new int[attackRanges.length];
      animOffsets = new int[attackRanges.length];
      cursorSprite = new EntityTable(6);
      // Six bars: indexes 0 and 1 are the softkey bars and 2 to 5 the option panels.
      bars = new BaseItem[6];
      (barLeft = new ActorSprite(0)).setAnimation(0);
      bars[0] = barLeft;
      (barRight = new ActorSprite(1)).setAnimation(1);
      bars[1] = barRight;

      for(int i = 2; i <= 5; ++i) {
         bars[i] = new ActorSprite(i);
         ((ActorSprite)bars[i]).setAnimation(7 + (i - 2));
      }

      // A count of 0 hides its option panel from the start.
      if (bonusX == 0) {
         ((ActorSprite)bars[4]).setVisible(false);
      }

      if (bonusY == 0) {
         ((ActorSprite)bars[5]).setVisible(false);
      }

      // No panel is waiting and flags2 bit 0x80 is cleared with it.
      pendingHandler = null;
      flags2 &= -129;
      // Reseeds the generator with a value drawn from itself.
      FlagTable.random.setSeed(FlagTable.random.nextInt());
   }

   /**
    * Ends the level: releases its tables, samples, texts and sprites and stops all sound.
    */
   static void shutdown() {
      // -24577 is ~0x6001, clearing bits 1, 0x2000 and 0x4000, so resetLevelState below takes its
      // full-release branch.
      flags2 &= -24577;
      resetLevelState();
      if (levelTexts != null) {
         for(int i = 0; i < levelTexts.length; ++i) {
            levelTexts[i] = null;
         }

         // Also clears GameUi.lines when it is the same array, so the emptied array is not
         // left shared there.
         if (levelTexts == GameUi.lines) {
            GameUi.lines = null;
         }

         levelTexts = null;
      }

      drawList = null;
      attackRanges = null;
      queueB = null;
      queueC = null;
      animOffsets = null;
      // Keeps only the samples listed for the current stage's group.
      releaseUnused(GameController.stage);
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

   /**
    * Creates and places the player in slot 0 on a fresh load, or only refreshes its sprite when
    * the level is reloaded (0x8000) or a new segment starts (0x80000).
    */
   private static void startSegment() {
      int first;
      // 557056 is 0x88000, the reload bit 0x8000 and the segment bit 0x80000.
      if ((flags2 & 557056) == 0) {
         first = 1;
      } else {
         first = 0;
      }

      if (first != 0) {
         // Slot 0 gets its option tables only once; initSlots returns early when the pair is
         // already set.
         initSlots(0, 0);
      }

      // Loads the player's two samples with kind 0 and no option bits.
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
         // Fields 0 to 4 and 6 are 0 and field 5, the facing in spawnSprite's layout, is 1.
         entities[0].loadState(gridCells);
         // Bit 0x2000 lets the player face by horizontal speed while walking (updateActors) and
         // pass mask cells of type 3 (moveActors).
         entities[0].stateBits |= 8192;
         entities[0].respawn();
         // Marks the script flags of level columns 15 and 16, the start and end scripts that
         // selectEntry schedules.
         chooseEntry(0, 15);
         chooseEntry(0, 16);
         // Flag 124 is the entry selectEntry uses for column 16 while cash is below level field 1.
         setFlag(124, true);
      } else {
         entities[0].refreshSprite(false);
      }

      // -524289 is ~0x80000; the segment start request is done.
      flags2 &= -524289;
   }

   /**
    * Reapplies the result of a stage 31 try to the linked actor when bit 0x8000 is set, then makes
    * sure every wave entry has its option tables, samples and script flags.
    */
   private static void updateVoices() {
      int action;
      Actor passenger;
      // With bit 32768, the passenger's energy gains the action value when filledMask (under bit
      // 8192) or hitMask is nonzero, and loses it otherwise.
      if ((flags2 & 32768) != 0) {
         passenger = entities[0].linkedActor;
         action = frameValue(passenger.slot, 2);
         if ((flags2 & 8192) != 0) {
            int bits;
            if (frameValue(passenger.slot, 0) == 2) {
               bits = getTileIndex(9, passenger.phase - 4);
               // A mid-range kind with no matched option is marked with 0x8000000, which later
               // sends it to the exit when its zone finishes.
               if (isMidRange(passenger.kind) && filledMask == 0) {
                  passenger.stateBits |= 134217728;
                  flags2 |= 131072;
               }
            } else {
               bits = frameValue(passenger.slot, 5);
            }

            if (filledMask != 0) {
               // A success ORs the option bits into the actor's burst bits, which loadOptions and
               // allocateVoice read back.
               passenger.burst |= bits;
               if (isMidRange(passenger.kind)) {
                  // Bit 32 of burst selects the second attackPoints entry, which in turn changes
                  // the body sample.
                  passenger.burst |= 32;
               }

               passenger.adjustEnergy(action);
            } else {
              passenger.adjustEnergy(-action);
            }
         } else if (hitMask != 0) {
           passenger.adjustEnergy(action);
         } else {
           passenger.adjustEnergy(-action);
         }
      }

      // The wave size of the level, field 8 of its row.
      int waveSize = levelCell(level, 8);

      for(int i = 0; i < waveSize; ++i) {
         // Wave entry i uses graphic slot i + 4, and wave actors carry that number as their phase.
         int slot = i + 4;
         int active;
         if ((active = findActorByPhase(slot)) == -1) {
            // Byte 1 of the wave entry is the kind used when no actor of this phase exists yet.
            int bits = getTileIndex(1, i);
            initSlots(slot, bits);
            allocateVoice(slot, bits, 0);
         } else {
            // A live actor's own kind and burst bits pick its samples.
            allocateVoice(slot, entities[active].kind, entities[active].burst);
            entities[active].refreshSprite(true);
         }

         // Marks the flags of hintRows columns 1, 3, 6, 9, 12, 15 and 18 of this entry.
         chooseEntry(slot, 1);

         for(int j = 0; j < 6; ++j) {
            chooseEntry(slot, 3 + j * 3);
         }
      }

   }

   /**
    * Loads the two samples of graphic slot slot: slot + 141 for the body and slot + 127 for a
    * second resource keyed by the slot's option values, and returns the first slot number.
    */
   static int allocateVoice(int slot, int sourceIndex, int value) {
      // Field 3 of the kind row names the body resource.
      int animEntry = getObjectCell(sourceIndex, 3);
      int base = slot << 1;
      // Burst bit 32 picks the second entry of the slot's attackPoints pair.
      int raised = (value & 32) != 0 ? 1 : 0;
      int attack = attackPoints[base + raised];
      // paletteVariants has six entries per kind, indexed by the chosen attack point.
      int tile = paletteVariants[sourceIndex * 6 + attack];
      if (isMidRange(sourceIndex) && raised == 1) {
         ++tile;
      }

      int firstSlot = slot + 141;
      int count;
      int offset;
      // each kind has its own range of 4-short entries in the terrain table
      if (sourceIndex == 0) {
         offset = 0;
         count = 1;
      } else if (isHighRange(sourceIndex)) {
         offset = 244;
         count = 10;
      } else if (isLowRange(sourceIndex)) {
         offset = 204;
         count = 10;
      } else if (isSpecialKind(sourceIndex)) {
         offset = 104;
         count = 25;
      } else {
         offset = 4;
         count = 25;
      }

      // Burst bits 1 or 2 pick the second entries of the reachableTiles and lowerLimits pairs.
      int low = (value & 3) != 0 ? 1 : 0;
      int lookupBase = slot << 1;
      short found = -1;

      // Scans count entries of four shorts from offset. Example: a high kind starts at short 244
      // and checks 10 entries, up to short 283.
      for(int step = 0; step < count; offset += 4) {
         if (bodyEntries[offset] == reachableTiles[lookupBase + low] && bodyEntries[offset + 1] == lowerLimits[lookupBase + low]) {
            // The third short of the matching entry is the resource to load; found stays -1 when
            // nothing matches.
            found = bodyEntries[offset + 2];
            break;
         }

         ++step;
      }

      int secondSlot = slot + 127;
      int pairBase = slot << 1;
      int raisedBit = (value & 32) != 0 ? 1 : 0;
      int attackIndex = attackPoints[pairBase + raisedBit];
      int defendBit = (value & 4) != 0 ? 1 : 0;
      int defense = defensePoints[pairBase + defendBit];
      int columnBit = (value & 8) != 0 ? 1 : 0;
      int column = colTable[pairBase + columnBit];
      int depthBit = (value & 16) != 0 ? 1 : 0;
      int depth = depthTable[pairBase + depthBit];
      int keyBit = (value & 64) != 0 ? 1 : 0;
      int key = keyTiles[pairBase + keyBit];
      // The value is 338 + attack * 16 + defense * 2, plus 1 when any of the column, depth or key
      // choices is set. Example: attack 2, defense 3, column -1, depth 0 gives 338 + 32 + 6 + 1 =
      // 377.
      int secondValue = 338 + (attackIndex << 3 << 1) + (defense << 1) + (column != -1 || depth != -1 || key != -1 ? 1 : 0);
      // Both loads are skipped for slots that already hold a resource, the second also when no
      // entry matched. A changed value only takes effect after the slot has been released to -1.
      loadSample(firstSlot, animEntry, tile);
      loadSample(secondSlot, found, secondValue);
      return firstSlot;
   }

   static int findActorByPhase(int id) {
      // Returns the first entity with stateBits bit 8 whose phase equals id, or -1. Entries must
      // be non-null.
      for(int i = 0; i < entities.length; ++i) {
         Actor actor;
         if (((actor = entities[i]).stateBits & 8) != 0
            && actor.phase == id) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Drops the level's map resources. Without a screen in progress (bits 0x2000 and 0x4000 clear)
    * it frees all level tables and restarts loading; otherwise it frees only samples from slot 3
    * and jumps to phase 10 to show that screen.
    */
   private static void resetLevelState() {
      GameUi.clearResources();
      if ((flags2 & 24576) == 0) {
         // Frees samples from slot 3 up and detaches every actor's animations before the tables
         // go.
         stopAndReset();
         reachableTiles = null;
         lowerLimits = null;
         attackPoints = null;
         defensePoints = null;
         colTable = null;
         depthTable = null;
         keyTiles = null;
         laneOffsets = null;
         zoneObjects = null;
         zoneKinds = null;
         zonePositions = null;
         zoneSizes = null;
         zoneTimers = null;
         zoneUsers = null;
         zoneOccupants = null;
         zoneStates = null;
         groupCapacity = null;
         groupUsed = null;
         groupOccupants = null;
         zoneDoors = null;
         zoneApproaches = null;
         routeNodes = null;
         // Each zone animator is released before its reference is dropped.
         if (zoneAnimators != null) {
            for(int i = 0; i < zoneAnimators.length; ++i) {
               if (zoneAnimators[i] != null) {
                  zoneAnimators[i].release();
                  zoneAnimators[i] = null;
               }
            }
         }

         // Phase 0 with the old loadStep left as it is; phase 12 resets loadStep before reloading.
         levelPhase = 0;
      } else {
         releaseFrom(3);
         resetSamples(false);
         // Phase 10 loads and shows the screen picked when the player entered the zone.
         levelPhase = 10;
         // 512 freezes the gauge countdown in updateHud while the screen is open.
         flags2 |= 512;
      }

      // Bit 16 of GameController.flags is set on both branches.
      GameController.flags |= 16;
   }

    /**
     * Start-up game state, run once by MainApp.startApp before the text page is chosen
     * (GameController.prepareLayers) and before the in-code tables are assigned. No sound is pending or
     * current, the save record is read (loadHeader creates headerData, saveData and packedData,
     * which GameController's teardown drops again) with selectedRow, the text page (language) that
     * prepareLayers selects.
     */
    static void loadTables() {
        stopAll(0);
        loadHeader();
    }

    /**
     * Releases the animators that only GameData reaches: the screen animator made by
     * handleStateChange (stage 19) and the zone animators of the last level. GameController releases
     * the three shared ones (mapAnimator, hitAnimator, missAnimator) itself.
     */
    static void releaseAnims() {
        if (effectAnimator != null) {
            effectAnimator.release();
            effectAnimator = null;
        }
        if (zoneAnimators != null) {
            for (int i = 0; i < zoneAnimators.length; i++) {
                if (zoneAnimators[i] != null) {
                    zoneAnimators[i].release();
                    zoneAnimators[i] = null;
                }
            }
            zoneAnimators = null;
        }
    }

    /**
     * Drops the tables a level builds from the shared ones (load steps, init), after GameController
     * has dropped the shared tables themselves. shutdown() has normally freed them already; every
     * step is safe to repeat.
     */
    static void releaseTables() {
        if (levelTexts != null) {
            for (int i = 0; i < levelTexts.length; i++) {
                levelTexts[i] = null;
            }
            if (levelTexts == GameUi.lines) {
                GameUi.lines = null;
            }
            levelTexts = null;
        }
        drawList = null;
        attackRanges = null;
        queueB = null;
        queueC = null;
        animOffsets = null;
        reachableTiles = null;
        lowerLimits = null;
        attackPoints = null;
        defensePoints = null;
        colTable = null;
        depthTable = null;
        keyTiles = null;
        laneOffsets = null;
        zoneObjects = null;
        zoneKinds = null;
        zonePositions = null;
        zoneSizes = null;
        zoneTimers = null;
        zoneUsers = null;
        zoneOccupants = null;
        zoneStates = null;
        groupCapacity = null;
        groupUsed = null;
        groupOccupants = null;
        zoneDoors = null;
        zoneApproaches = null;
        routeNodes = null;
    }

    /**
     * Releases the sprite and widget objects still held when the MIDlet ends: the level's bar
     * sprites and hit list, the markers and items a screen set up (handleStateChange), and the
     * layer stack of the last screen, which GameUi.unloadScreen has not freed if the MIDlet is
     * destroyed while that screen is shown.
     */
    static void releaseSprites() {
        pendingHandler = null;
        barLeft = null;
        barRight = null;
        leftMarker = null;
        rightMarker = null;
        upMarker = null;
        downMarker = null;
        if (bars != null) {
            for (int i = 0; i < bars.length; i++) {
                if (bars[i] != null) {
                    bars[i].reset();
                    bars[i] = null;
                }
            }
            bars = null;
        }
        GameUi.releaseBuffer(cursorSprite);
        cursorSprite = null;
        if (activeItem != null) {
            activeItem.reset();
            activeItem = null;
        }
        if (focusedItem != null) {
            focusedItem.reset();
            focusedItem = null;
        }
        if (portraitFrames != null) {
            FlagTable.releaseImage(portraitFrames);
            portraitFrames = null;
        }
        if (panelItems != null) {
            for (int i = 0; i < panelItems.length; i++) {
                if (panelItems[i] != null) {
                    panelItems[i].reset();
                    panelItems[i] = null;
                }
            }
            panelItems = null;
        }
        GameUi.releaseBuffer(panelBuffer);
        panelBuffer = null;
        panelMode = -1;
    }

    /**
     * Runs after a screen shown over the level (phases 14/15, and before the restart of phase 12)
     * has been left. GameUi.update has already run releaseResources for it; what remains is that
     * screen's layer stack, and the level's own text lines and input state.
     */
    static void cleanup() {
        if (panelItems != null) {
            GameUi.unloadScreen();
        }
        // Puts the level's text lines back as the table that GameUi.drawText reads.
        GameUi.lines = levelTexts;
        GameUi.resetState();
    }

    /**
     * Per-frame actor step, called in the full and the reduced (0x100000) play frame: behaviour and
     * input (updateActors), then movement, collisions and the draw list that paint uses
     * (moveActors).
     */
    static void updateWidgets() {
        updateActors();
        moveActors();
    }

    /**
     * Per-frame step of the shared animators that the in-level screens show (the map/avatar
     * animator and the two trophy animators of stage 32) and of the screen animator of
     * handleStateChange. Runs in the play frame (full and reduced) and at load step 3, and in every
     * frame of screen 31 (GameUi.update). An animator without data is skipped.
     */
    static void updateEffects() {
        if (mapAnimator != null && mapAnimator.data != null) {
            mapAnimator.advanceFrame();
        }
        if (hitAnimator != null && hitAnimator.data != null) {
            hitAnimator.advanceFrame();
        }
        if (missAnimator != null && missAnimator.data != null) {
            missAnimator.advanceFrame();
        }
        if (effectAnimator != null && effectAnimator.data != null) {
            effectAnimator.advanceFrame();
        }
    }

    /**
     * Reloads one sample slot (slot index = source index, as loadGroup does for a bank entry) when
     * the level resumes on its reuse path (flag 0x8000): the suspension released every slot from
     * 3 up (resetLevelState), and paint draws from slots 3 and 5. A loaded slot is left as it is.
     */
    private static void loadSet(int slot) {
        loadSample(slot, slot, -1);
    }

    /**
     * Kinds 20 to 23: the kinds that initSlots treats apart from the high kinds (12 to 19) and the
     * special kinds (24 and 25). A rider of such a kind does not take a group 6 zone.
     */
    static boolean avoidsSpecialZone(int kind) {
        return kind >= 20 && kind <= 23;
    }

    /**
     * Plays the sound effect an activated menu sprite names (PaletteData.actionTable) on effect
     * channel 0, 1 or 2, that is effect kind 2, 4 or 8 of queueSound (tracks 1 to 3). An id of -1
     * (no effect) is ignored by queueSound.
     */
    static void applyEffect(int soundId, int channel) {
        queueSound(soundId, 2 << channel);
    }

    /**
     * Runs one frame of the level, chosen by levelPhase. It returns true only when the controller
     * should leave the level: phases 2 to 5 after saving and releasing, and phase 15 when the menu
     * closes to a phase other than 6 or 15.
     */
    static boolean isLevelDone() {
        // Screens swap GameUi.lines, so the level texts are put back on every call.
        GameUi.lines = levelTexts;
        switch (levelPhase) {
            case 0:
                switch (loadStep) {
                    case 0:
                        {
                            // Chunks are loaded until GameUi.loadChunk reports none left.
                            while (GameUi.loadChunk(saveData[1] + 181)) {}
                            GameUi.beginRender();
                            GameUi.buildMask(GameUi.mapLayer);
                            // A reload (0x8000) does not request the level music again.
                            if ((flags2 & 0x8000) == 0) {
                                queueSound(levelCell(level, 17), 1);
                            }
                            break;
                        }
                    case 1:
                        {
                            int fresh;
                            if ((fresh = (flags2 & 0x8000) == 0 ? 1 : 0) != 0) {
                                // -1 marks the spawn, exit and marker points as not found.
                                spawnY = -1;
                                spawnX = -1;
                                exitY = -1;
                                exitX = -1;
                                markerY = -1;
                                markerX = -1;
                                // map objects are stored as five shorts: type word, left, top, right, bottom
                                int offset = 0;
                                int index = 0;
                                while (index < GameUi.regionCount) {
                                    // The top three bits give the category and the low 13 bits the
                                    // code.
                                    int category = GameUi.objects[offset] & 0xe000;
                                    int code = GameUi.objects[offset] & 0x1fff;
                                    // Bits 9 and 10 of the word hold the facing of the spawn
                                    // object.
                                    int direction = GameUi.objects[offset] >> 9 & 3;
                                    // Category 0x4000 with code bit 0x1000 is the spawn point.
                                    if (category == 16384 && (code & 0x1000) != 0) {
                                        // The center is the midpoint of the box, since + binds
                                        // tighter than >>. Left 10 and right 30 give 20. spawnY
                                        // first takes the raw midpoint and is then overwritten
                                        // with its snapToCellCenter value. If several spawn objects
                                        // exist, the last one wins.
                                        spawnX = GameUi.objects[offset + 1] + GameUi.objects[offset + 3] >> 1;
                                        spawnY = snapToCellCenter(spawnY = GameUi.objects[offset + 2] + GameUi.objects[offset + 4] >> 1);
                                        spawnFacing = direction;
                                    } else if (category == 24576) {
                                        if (code == 32) {
                                            markerX = GameUi.objects[offset + 1] + GameUi.objects[offset + 3] >> 1;
                                            markerY = snapToCellCenter(markerY = GameUi.objects[offset + 2] + GameUi.objects[offset + 4] >> 1);
                                        } else if (code == 16) {
                                            exitX = GameUi.objects[offset + 1] + GameUi.objects[offset + 3] >> 1;
                                            exitY = snapToCellCenter(exitY = GameUi.objects[offset + 2] + GameUi.objects[offset + 4] >> 1);
                                        }
                                    }
                                    index++;
                                    offset += 5;
                                }
                                for (int n = 0; n < entities.length; n++) {
                                    // Every actor is reset before the player and the placed
                                    // objects are created again.
                                    entities[n].resetState();
                                }
                                // reachableTiles is created first so its length of 28 sizes every other
                                // track array. All eight arrays must stay the same length.
                                lowerLimits = new int[(reachableTiles = new int[28]).length];
                                attackPoints = new int[reachableTiles.length];
                                defensePoints = new int[reachableTiles.length];
                                colTable = new int[reachableTiles.length];
                                depthTable = new int[reachableTiles.length];
                                keyTiles = new int[reachableTiles.length];
                                laneOffsets = new int[reachableTiles.length];
                                // The mode 1 spawn interval starts again from level field 11.
                                selectedSlot = 0;
                                escapes = 0;
                                menuMode = 1;
                                // Clears all 14 slot pairs and picks the level's wave entries.
                                initEntries(0);
                            }
                            // Creates the player, or refreshes it on a reload.
                            startSegment();
                            // 181 + level equals 204 only for level 23. That level skips
                            // updateVoices here, takes its bonus from recordChecksum, starts script 126,
                            // and never runs the wave logic.
                            if (181 + level != 204) {
                                updateVoices();
                            }
                            if (fresh != 0) {
                                // Counts zone objects (codes 18 to 31) and route markers (codes 1
                                // to 15) of category 0x6000 to size the arrays; codes 0, 16, 17
                                // and 32 are counted in neither.
                                int markerTotal = 0;
                                int zoneTotal = 0;
                                int offset = 0;
                                int index = 0;
                                while (index < GameUi.regionCount) {
                                    int code = GameUi.objects[offset] & 0x1fff;
                                    if ((GameUi.objects[offset] & 0xe000) == 24576) {
                                        if (code >= 18 && code <= 31) {
                                            zoneTotal++;
                                        } else if (code > 0 && code <= 15) {
                                            markerTotal++;
                                        }
                                    }
                                    index++;
                                    offset += 5;
                                }
                                // Eight groups: code 18 is group 0, 19 group 1, and each later
                                // pair shares a group, 20 and 21 group 2 up to 30 and 31 group 7.
                                groupCapacity = new int[8];
                                groupUsed = new int[8];
                                groupOccupants = new int[8];
                                zoneObjects = new int[zoneTotal];
                                zoneKinds = new int[zoneTotal];
                                zonePositions = new int[zoneTotal];
                                zoneSizes = new int[zoneTotal];
                                zoneTimers = new int[zoneTotal];
                                zoneUsers = new int[zoneTotal];
                                zoneOccupants = new int[zoneTotal];
                                zoneStates = new int[zoneTotal];
                                zoneDoors = new int[zoneTotal];
                                zoneApproaches = new int[zoneTotal];
                                routeNodes = new int[markerTotal];
                                zoneAnimators = new Animator[zoneTotal];
                                for (int n = 0; n < zoneAnimators.length; n++) {
                                    zoneAnimators[n] = new Animator();
                                }
                                zoneCount = 0;
                                for (int n = 0; n < groupCapacity.length; n++) {
                                    groupCapacity[n] = 0;
                                    // -1 means no placed object stands in the group.
                                    groupOccupants[n] = -1;
                                }
                                for (int n = 0; n < zoneObjects.length; n++) {
                                    zoneUsers[n] = -1;
                                    zoneOccupants[n] = -1;
                                    zoneStates[n] = 0;
                                    zoneDoors[n] = -1;
                                    zoneApproaches[n] = -1;
                                }
                                int objectOffset = 0;
                                for (int objectIndex = 0; objectIndex < GameUi.regionCount; objectIndex++) {
                                    int code = GameUi.objects[objectOffset] & 0x1fff;
                                    if ((GameUi.objects[objectOffset] & 0xe000) == 24576 && code >= 18 && code <= 31) {
                                        short left = GameUi.objects[objectOffset + 1];
                                        short top = GameUi.objects[objectOffset + 2];
                                        // Width and height count both edges. Example: left 10 and
                                        // right 33 give 24.
                                        int width = GameUi.objects[objectOffset + 3] - GameUi.objects[objectOffset + 1] + 1;
                                        int height = GameUi.objects[objectOffset + 4] - GameUi.objects[objectOffset + 2] + 1;
                                        int group;
                                        if (code == 18) {
                                            group = 0;
                                        } else if (code == 19) {
                                            group = 1;
                                        } else {
                                            // Codes 20 to 31 pair up. Example: code 25 gives (7 >>
                                            // 1) + 1 = 4.
                                            group = (code - 18 >> 1) + 1;
                                        }
                                        // groupUsed starts at 0, since no actor holds a zone yet.
                                        groupCapacity[group]++;
                                        groupUsed[group] = 0;
                                        zoneObjects[zoneCount] = objectIndex;
                                        zoneKinds[zoneCount] = code;
                                        // Both halves keep 16 bits; reading back with >> 16 and
                                        // (short) restores signed values.
                                        zonePositions[zoneCount] = (left & 0xffff) << 16 | top & 0xffff;
                                        zoneSizes[zoneCount] = (width & 0xffff) << 16 | height & 0xffff;
                                        zoneTimers[zoneCount] = 0;
                                        zoneUsers[zoneCount] = -1;
                                        zoneOccupants[zoneCount] = -1;
                                        zoneStates[zoneCount] = 0;
                                        zoneCount++;
                                    }
                                    objectOffset += 5;
                                }
                                // For each zone, scans all objects for code 17 doors and code 0
                                // approach points whose box overlaps the zone.
                                for (int zone = 0; zone < zoneCount; zone++) {
                                    int scanOffset = 0;
                                    for (int scanIndex = 0; scanIndex < GameUi.regionCount; scanIndex++) {
                                        int code = GameUi.objects[scanOffset] & 0x1fff;
                                        if ((GameUi.objects[scanOffset] & 0xe000) == 24576 && (code == 17 || code == 0)) {
                                            short left = GameUi.objects[scanOffset + 1];
                                            short top = GameUi.objects[scanOffset + 2];
                                            short right = GameUi.objects[scanOffset + 3];
                                            short bottom = GameUi.objects[scanOffset + 4];
                                            int zoneLeft = zonePositions[zone] >> 16;
                                            short zoneTop = (short) zonePositions[zone];
                                            int zoneRight = zoneLeft + (zoneSizes[zone] >> 16) - 1;
                                            int zoneBottom = zoneTop + (short) zoneSizes[zone] - 1;
                                            // The overlap test includes touching edges.
                                            if (zoneLeft <= right && zoneTop <= bottom && zoneRight >= left && zoneBottom >= top) {
                                                if (code == 17) {
                                                    // This stores the object's offset into
                                                    // GameUi.objects (index times 5), not its index,
                                                    // unlike zoneObjects. If several doors or switches
                                                    // overlap one zone, the last one in object order
                                                    // wins.
                                                    zoneDoors[zone] = scanOffset;
                                                } else {
                                                    // Also an offset into GameUi.objects; if several
                                                    // overlap, the last one wins.
                                                    zoneApproaches[zone] = scanOffset;
                                                }
                                            }
                                        }
                                        scanOffset += 5;
                                    }
                                }
                                int markerCount = 0;
                                int markerOffset = 0;
                                for (int markerIndex = 0; markerIndex < GameUi.regionCount; markerIndex++) {
                                    int code = GameUi.objects[markerOffset] & 0x1fff;
                                    if ((GameUi.objects[markerOffset] & 0xe000) == 24576 && code > 0 && code <= 15) {
                                        // routeNodes keep the object order of GameUi.objects.
                                        routeNodes[markerCount++] = (code & 0xffff) << 16 | markerOffset & 0xffff;
                                    }
                                    markerOffset += 5;
                                }
                            }
                            break;
                        }
                    case 2:
                        {
                            // Creates or finds again the actors of placed objects: category 0x8000
                            // with a nonzero type in bits 5 to 12 of the code.
                            int spawned = 0;
                            int offset = 0;
                            int index = 0;
                            while (index < GameUi.regionCount) {
                                int code = GameUi.objects[offset] & 0x1fff;
                                int type;
                                // Example: code 0xA0 gives type (0xA0 & 0x1fe0) >> 5 = 5.
                                if ((GameUi.objects[offset] & 0xe000) == 32768 && (type = (code & 0x1fe0) >> 5) > 0) {
                                    byte savedLevel = saveData[1];
                                    FlagTable.setBitBuffer(headerData);
                                    // The read position is the byte offset 7 + 2*scrollY +
                                    // 2*savedLevel, converted to bits. Additions bind tighter
                                    // than the shift, so with scrollY 3 and savedLevel 1 this
                                    // is (7 + 6 + 2) << 3 = 120.
                                    FlagTable.bitPosition = 7 + (scrollY << 1) + (savedLevel << 1) << 3;
                                    FlagTable.readBits(16);
                                    int base;
                                    int variant;
                                    // Types 4 and up count from base 4 with variant 1, types 1 to
                                    // 3 from base 1 with variant 0. Example: type 5 gives graphic
                                    // 2.
                                    if (type >= 4) {
                                        base = 4;
                                        variant = 1;
                                    } else {
                                        base = 1;
                                        variant = 0;
                                    }
                                    int graphic = 1 + (type - base);
                                    if ((flags2 & 0x8000) == 0) {
                                        initSlots(graphic, type);
                                    }
                                    // Samples are loaded on both fresh loads and reloads, because
                                    // the reload path released them.
                                    allocateVoice(graphic, type, variant);
                                    if ((flags2 & 0x8000) == 0) {
                                        int centerX = GameUi.objects[offset + 1] + GameUi.objects[offset + 3] >> 1;
                                        int centerY = snapToCellCenter(GameUi.objects[offset + 2] + GameUi.objects[offset + 4] >> 1);
                                        short left = GameUi.objects[offset + 1];
                                        short top = GameUi.objects[offset + 2];
                                        short right = GameUi.objects[offset + 3];
                                        short bottom = GameUi.objects[offset + 4];
                                        // The object's home is the first zone whose box overlaps
                                        // it.
                                        int zone = 0;
                                        int home;
                                        while (true) {
                                            if (zone >= zoneCount) {
                                                home = -1;
                                                break;
                                            }
                                            int zoneLeft = zonePositions[zone] >> 16;
                                            short zoneTop = (short) zonePositions[zone];
                                            int zoneRight = zoneLeft + (zoneSizes[zone] >> 16) - 1;
                                            int zoneBottom = zoneTop + (short) zoneSizes[zone] - 1;
                                            if (zoneLeft <= right && zoneTop <= bottom && zoneRight >= left && zoneBottom >= top) {
                                                home = zone;
                                                break;
                                            }
                                            zone++;
                                        }
                                        // Facing 1 (right) when there is no home or its door lies
                                        // at or right of the object's centre, else 3 (left).
                                        int facing;
                                        if (home == -1) {
                                            facing = 1;
                                        } else if (getDoorX(home) >= centerX) {
                                            facing = 1;
                                        } else {
                                            facing = 3;
                                        }
                                        // The facing is passed in the skillEnergy argument, which
                                        // spawnSprite stores in the facing field.
                                        int actorIndex = spawnSprite(1 + (type - base), type, centerX, centerY, facing);
                                        Actor actor;
                                        (actor = entities[actorIndex]).spawnIndex = spawned;
                                        if (home != -1) {
                                            actor.slot = home;
                                            zoneOccupants[home] = actor.actorId;
                                            // The object becomes the zone's occupant and the
                                            // group's standing actor.
                                            groupOccupants[slotIndex(home)] = actor.actorId;
                                        }
                                    } else {
                                        // On a reload, the actor created for this object is found
                                        // again by spawnIndex among slots 1–16 that carry flag 8.
                                        // spawnIndex counts qualifying objects in order, so object
                                        // order must be the same as on the first load. Without one,
                                        // match stays -1 and indexing entities with it
                                        // throws.
                                        int n = 0;
                                        int match;
                                        while (true) {
                                            if (n >= 16) {
                                                match = -1;
                                                break;
                                            }
                                            Actor actor;
                                            if (((actor = entities[n + 1]).stateBits & 8) != 0 && actor.spawnIndex == spawned) {
                                                match = n + 1;
                                                break;
                                            }
                                            n++;
                                        }
                                        entities[match].refreshSprite(false);
                                    }
                                    // Counts every qualifying object, new or reused, so spawnIndex
                                    // matches across loads.
                                    spawned++;
                                }
                                index++;
                                offset += 5;
                            }
                            break;
                        }
                    // Finishes loading: measures the HUD, resets cash, messages, markers and the
                    // round, and enters play.
                    case 3:
                        {
                            int fresh;
                            if ((fresh = (flags2 & 0x8000) == 0 ? 1 : 0) == 0) {
                                // On a reload the camera jumps straight to the player.
                                setTarget(entities[0].entityIndex, 0, 0);
                            }
                            updateEffects();
                            if (fresh != 0) {
                                // Drawing with null graphics only measures frame 1 of the HUD
                                // sheet into GameUi.minX..maxY.
                                GameUi.drawFrame(null, 0, 0, 0, 1, 0, (byte[]) GameUi.cache[frameIndices[2]]);
                                pathTimer = GameUi.maxX;
                                fadeLevel = GameUi.maxY;
                                // Frame 0 is measured at the right screen edge; its extent gives
                                // the gauge radius and top.
                                GameUi.drawFrame(null, GameUi.screenWidth, 0, 0, 0, 0, (byte[]) GameUi.cache[frameIndices[2]]);
                                counterDamage = GameUi.screenWidth - GameUi.minX;
                                attackTimer = -GameUi.minY;
                                attackPhase = GameUi.maxX;
                                hitX = GameUi.maxY;
                                // Example: level field 0 equal to 192 starts the sweep at -64.
                                gaugeAngle = levelCell(level, 0) - 256;
                                damageShown = 1;
                                // The sweep shrinks by 1 every 16 ticks.
                                damageTimer = 16;
                                if (181 + level == 204) {
                                    // Level 23 starts with the sum of all best scores as cash.
                                    cash = recordChecksum();
                                } else {
                                    cash = 0;
                                }
                                queuedIncome = 0;
                                queuedBonus = 0;
                                messageFlags = 0;
                                messageTimer = 1;
                                queueHead = 0;
                                queueTail = 0;
                                queueSize = 0;
                                pathX = 0;
                                // Frame 9 is the edge marker; its width and height clamp the
                                // markers in drawMarker.
                                GameUi.drawFrame(null, 0, 0, 9, 0, 0, (byte[]) GameUi.cache[frameIndices[2]]);
                                pathY = GameUi.maxX;
                                pathStep = GameUi.maxY;
                                resetRoundState();
                                pendingScript = GameUi.loadedIndex;
                                scriptDelay = 0;
                                if (181 + level == 204) {
                                    pendingScript = 126;
                                } else {
                                    // Other levels schedule their start script from level column
                                    // 15.
                                    selectEntry(0, 15, 1);
                                }
                            } else {
                                loadSet(3);
                                loadSet(5);
                                // Writes the targets and record of chosenLevel into saveData for
                                // display.
                                storeSelectedRecord();
                            }
                            // Clears bits 1, 8 and 0x200 and sets 2, so the gauge runs again and
                            // the screen is cleared once.
                            flags2 = (flags2 &= ~0x209) | 2;
                            levelPhase = 6;
                            GameUi.beginRender();
                            GameUi.tileMaps[0].state[15] |= 1;
                            // Lays out the map at the camera plus its lead, 20 pixels up, as
                            // moveCamera does.
                            GameUi.layoutSlot(GameUi.mapLayer, cameraX + prevLeadX >> 8, (cameraY + prevLeadY >> 8) - 20);
                            markVisibleActors();
                            if (GameController.stage > 26) {
                                GameUi.refresh(false);
                            }
                            GameUi.resetState();
                            if (pendingScript == -1) {
                                // With no script waiting, chunk 2 is unloaded as tryStart does
                                // when a dialogue closes.
                                FlagTable.unloadChunk(2);
                            }
                            break;
                        }
                    default:
                        break;
                }
                // Runs after each step; loadStep also drives paint's progress bar.
                loadStep++;
                break;
            case 2:
                // Phases 2, 3 and 5 save the record before everything is released.
                packState();
                shutdown();
                GameController.nextStage = 5;
                // Bits 2 and 4 of GameController.flags request the stage change.
                GameController.flags |= 6;
                return true;
            case 3:
                packState();
                shutdown();
                // Unlike phases 2, 4 and 5, this sets no nextStage. Phase 4 also skips
                // packState.
                GameController.flags |= 0x1006;
                return true;
            case 4:
                shutdown();
                GameController.nextStage = 12;
                GameController.flags |= 6;
                return true;
            case 5:
                packState();
                shutdown();
                GameController.nextStage = 20;
                GameController.flags |= 6;
                return true;
            case 6:
                {
                    int handled;
                    // A key press is consumed once.
                    if (GameUi.keyDown) {
                        GameUi.keyDown = false;
                        int key = GameUi.lastKey;
                        if ((flags2 & 4) != 0) {
                            // During a dialogue every key goes to GameUi.handleKey, with -6 passed
                            // as 0.
                            GameUi.handleKey(key == -6 ? 0 : key);
                            handled = 0;
                        } else if (levelPhase == 6 && key == -6 && (flags2 & 1) == 0) {
                            stopAll(0);
                            levelPhase = 14;
                            GameController.stage = 27;
                            GameController.flags &= ~6;
                            handled = 1;
                        } else {
                            handled = 0;
                        }
                    } else {
                        handled = 0;
                    }
                    if (handled == 0) {
                        for (int n = 0; n < bars.length; n++) {
                            // Every bar sprite animates each play frame.
                            bars[n].update();
                        }
                        int waiting;
                        if ((flags2 & 0x80) != 0) {
                            // While the chosen panel still animates, nothing else of the play
                            // frame runs.
                            if (pendingHandler.active) {
                                waiting = 1;
                            } else {
                                // Owners 2 to 5 are the four option panels; their option is
                                // applied once the animation ends.
                                if (2 <= pendingHandler.ownerId && pendingHandler.ownerId <= 5) {
                                    // If the actor already fades (0x400000) or fills (0x800000),
                                    // the option cancels that effect instead.
                                    if ((entities[0].linkedActor.stateBits & 0xc00000) != 0) {
                                        Actor player;
                                        if (((player = entities[0]).linkedActor.stateBits & 0x400000) != 0) {
                                            player.linkedActor.clearFlag(4194304);
                                        } else {
                                            player.linkedActor.clearFlag(8388608);
                                        }
                                    } else {
                                        Actor player = entities[0];
                                        // Clears the player's menu bits 0x10000 and 0x20000.
                                        player.stateBits &= ~0x30000;
                                        Actor target;
                                        switch ((target = player.linkedActor).heading) {
                                            case 0:
                                                // Option 0 only shows the actor's bar (0x80000).
                                                target.stateBits |= 0x80000;
                                                break;
                                            case 1:
                                                // Option 1 moves an actor that is not at its goal
                                                // step to a free zone of its goal group.
                                                if (target.progress != target.goal) {
                                                    releaseSlot(target.slot);
                                                    target.mapX = getCenterX(target.slot) << 8;
                                                    target.mapY = getCenterY(target.slot) << 8;
                                                    target.linkId = findFreeSlot(target.goal);
                                                    assignSlot(target.linkId, target.actorId);
                                                    target.pathStep = 0;
                                                    target.planPath(getCenterX(target.linkId), getCenterY(target.linkId));
                                                    target.nextStep = target.goal;
                                                    if (target.progress == 0) {
                                                        // An actor at step 0 schedules column 2; one further
                                                        // on schedules the third column of its last step.
                                                        selectEntry(target.phase, 2, 4);
                                                        break;
                                                    }
                                                    int scriptBase = 3 + (target.counter - 1) * 3;
                                                    selectEntry(target.phase, scriptBase + 2, 4);
                                                }
                                                break;
                                            case 2:
                                                {
                                                    // Option 2 starts the fade: frame 262 on the zone,
                                                    // speedStep 0, lowered by 10 every 16 frames, and
                                                    // uses one bonusX.
                                                    target.stateBits |= 0x80000;
                                                    target.stateBits |= 0x400000;
                                                    setSpriteFrame(target.slot, 262);
                                                    target.speedStep = 0;
                                                    target.stepDelta = 10;
                                                    target.stepCount = 16;
                                                    bonusX--;
                                                    break;
                                                }
                                            case 3:
                                                {
                                                    // Option 3 starts the fill with frame 292 and uses
                                                    // one bonusY; updateActors raises velocityX by 16
                                                    // every 16 frames.
                                                    target.stateBits |= 0x80000;
                                                    target.stateBits |= 0x800000;
                                                    setSpriteFrame(target.slot, 292);
                                                    target.stepCount = 16;
                                                    target.velocityX = 0;
                                                    bonusY--;
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                        // 0xfbefffff is ~0x04100000, clearing the panel bit
                                        // 0x100000 and bit 0x4000000.
                                        target.stateBits &= 0xfbefffff;
                                        GameUi.resetState();
                                    }
                                }
                                pendingHandler = null;
                                flags2 &= ~0x80;
                                waiting = 0;
                            }
                        } else {
                            waiting = 0;
                        }
                        if (waiting == 0) {
                            if ((flags2 & 4) != 0) {
                                // tryStart(true) closes the dialogue when GameUi.advanceState
                                // reports it done, and the bars change with it.
                                if (tryStart(true)) {
                                    updateBarVisibility();
                                }
                                break;
                            }
                            // Bit 0x100000 runs a reduced frame. Actors, camera, widgets and
                            // animators still update, but scripts, waves, boarding, zone and HUD
                            // timers stand still.
                            if ((flags2 & 0x100000) != 0) {
                                updateCamera(false);
                                markVisibleActors();
                                updateWidgets();
                                updateEffects();
                                break;
                            }
                            // The delay only counts down while a script is pending, because of the
                            // short-circuit. One-shot scripts are marked in saveData at flagBlockOffset
                            // and never run again once marked.
                            if (pendingScript != -1 && --scriptDelay <= 0) {
                                scriptDelay = 0;
                                int script = pendingScript;
                                int run = 1;
                                if (testFlag(script)) {
                                    if (GameUi.isMarked(saveData, script, flagBlockOffset)) {
                                        run = 0;
                                    } else {
                                        GameUi.setBit(saveData, script, flagBlockOffset);
                                    }
                                }
                                if (run != 0) {
                                    startDialogue(script);
                                    updateBarVisibility();
                                }
                            }
                            waves: {
                                // Level 23 runs no waves at all.
                                if (181 + level != 204) {
                                    spawnTimer++;
                                    if ((flags2 & 0x8000) != 0) {
                                        Actor player;
                                        // zoneRecords rows are 14 shorts: (row * 7) << 1 is row * 14.
                                        // Field 3 equal to 1 marks a zone that is entered.
                                        if ((player = entities[0]).linkedActor.isArrived() && zoneRecords[(player.linkedActor.goal * 7 << 1) + 3] == 1) {
                                            player.moveToTile(player.linkedActor.slot);
                                        }
                                        // 0xe000 clears 0x2000, 0x4000 and 0x8000, so the reload
                                        // and screen bits act only once.
                                        flags2 &= ~0xe000;
                                    }
                                    // The wave is over when every entry was spawned or queued and
                                    // roundTimer is back at 0.
                                    int allSpawned = spawnedCount >= levelCell(level, 8) && roundTimer == 0 ? 1 : 0;
                                    // The queue holds pairs. Example: top 5 means 6 shorts, so 3
                                    // spawns wait.
                                    int batch = (spawnQueueTop == -1 ? 0 : spawnQueueTop + 1) >> 1;
                                    if (allSpawned != 0) {
                                        if (batch > 0) {
                                            // Remembered for menu option 3 and for the result
                                            // screen.
                                            queuedBatch = batch;
                                        }
                                        spawnQueueTop = -1;
                                    }
                                    // In mode 0, the outcome is shown as a message first, marked
                                    // with flag 0x800. The result is saved only once messageTimer
                                    // reaches 0 on a later frame.
                                    if (saveData[3] == 0 && allSpawned != 0) {
                                        // Goes on to the outcome only when selectEntry has nothing
                                        // new to run for the end column.
                                        if (selectEntry(0, 16, 1) == -1) {
                                            // Cash at or above level field 1 passes; at or above
                                            // field 2 shows message 1, otherwise message 0.
                                            if (cash >= levelCell(level, 1)) {
                                                if ((flags2 & 0x800) == 0) {
                                                    if (cash >= levelCell(level, 2)) {
                                                        showMessage(1);
                                                    } else {
                                                        showMessage(0);
                                                    }
                                                    flags2 |= 0x800;
                                                } else if (messageTimer == 0) {
                                                    // Saves the score and counts before the next level
                                                    // is stored.
                                                    updateRecord(true);
                                                    flags2 |= 2;
                                                    if (level + 1 < 20) {
                                                        // Levels below 20 store the next level and raise the
                                                        // highest level reached in saveData[20].
                                                        saveData[19] = (byte) (level + 1);
                                                        if (saveData[19] > saveData[20]) {
                                                            saveData[20] = saveData[19];
                                                        }
                                                        levelPhase = 5;
                                                    } else {
                                                        // After level 19 bit 4 of saveData[0] is set, which
                                                        // init turns into level 23.
                                                        saveData[0] |= 4;
                                                        levelPhase = 5;
                                                    }
                                                }
                                            } else if ((flags2 & 0x800) == 0) {
                                                showMessage(2);
                                                flags2 |= 0x800;
                                            } else if (messageTimer == 0) {
                                                // A failed level still stores the record, but only a
                                                // win updates the score.
                                                updateRecord(false);
                                                levelPhase = 5;
                                            }
                                        }
                                    } else {
                                        if (saveData[3] == 1) {
                                            // In mode 1 more escapes than level field 9 lose the
                                            // level after message 2.
                                            if (escapes > levelCell(level, 9)) {
                                                if ((flags2 & 0x800) == 0) {
                                                    showMessage(2);
                                                    flags2 |= 0x800;
                                                    break waves;
                                                }
                                                if (messageTimer == 0) {
                                                    updateRecord(false);
                                                    levelPhase = 5;
                                                }
                                                break waves;
                                            }
                                            if (allSpawned != 0) {
                                                if ((flags2 & 0x1000) == 0) {
                                                    showMessage(0);
                                                    flags2 |= 0x1000;
                                                    break waves;
                                                }
                                                if (messageTimer == 0) {
                                                    // In mode 1 a finished wave moves to phase 13, the
                                                    // next segment, after message 0.
                                                    levelPhase = 13;
                                                }
                                                break waves;
                                            }
                                        }
                                        // Bit 0x400 is set when the gauge runs out; after that
                                        // nothing more spawns.
                                        if ((flags2 & 0x400) == 0) {
                                            // Free places in group 0 minus the enemies still on
                                            // their way there.
                                            int free = groupCapacity[0] - groupUsed[0] - roundNumber;
                                            for (int n = 0; n < batch && free > 0; n++, free--) {
                                                // Java evaluates arguments left to right, so the
                                                // first pop takes the wave number (used as type plus
                                                // 4) and the second takes the value. This mirrors
                                                // the push order below, where the value goes in
                                                // first and the wave second. Each pop falls back to
                                                // 0 if the queue is already empty.
                                                int actorIndex = spawnSprite((spawnQueueTop == -1 ? 0 : spawnQueue[spawnQueueTop--]) + 4,
                                                        spawnQueueTop == -1 ? 0 : spawnQueue[spawnQueueTop--], spawnX, spawnY, spawnFacing);
                                                entities[actorIndex].init();
                                            }
                                            int waveSize = levelCell(level, 8);
                                            // A new wave actor is due when spawnTimer reaches
                                            // nextSpawnTime.
                                            if (spawnedCount < waveSize && spawnTimer == nextSpawnTime) {
                                                int value = getTileIndex(1, spawnedCount);
                                                int wave = spawnedCount;
                                                // The next time is added only while entries remain.
                                                if (++spawnedCount < waveSize) {
                                                    nextSpawnTime += computeSlot(false);
                                                }
                                                // The actor is placed only when group 0 has a free
                                                // zone and places are left.
                                                if (groupCapacity[0] != groupUsed[0] && free > 0) {
                                                    int actorIndex = spawnSprite(wave + 4, value, spawnX, spawnY, spawnFacing);
                                                    entities[actorIndex].init();
                                                } else {
                                                    // This queues a spawn that could not be placed,
                                                    // value first, then wave. The pop order above
                                                    // depends on this order.
                                                    spawnQueue[++spawnQueueTop] = (short) value;
                                                    spawnQueue[++spawnQueueTop] = (short) wave;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Camera and visibility update every play frame.
                            updateCamera(false);
                            markVisibleActors();
                            int boarded;
                            boarding: {
                                // Boarding is checked only with no script waiting and the player
                                // neither in a zone (0x4000) nor in the actor menu (0x20000).
                                if (pendingScript == -1 && (entities[0].stateBits & 0x24000) == 0) {
                                    // While the player has 0x10000, only actors carrying 0x4000000
                                    // qualify.
                                    int requiredFlags = (entities[0].stateBits & 0x10000) != 0 ? 67108864 : 0;
                                    int attempt = 0;
                                    while (true) {
                                        int hit;
                                        // The loop runs at most twice: attempt 0 looks for an
                                        // actor overlapping the player, and any miss moves to
                                        // attempt 1, which sets hit to -1 and leaves at the break
                                        // below.
                                        if (attempt <= 0) {
                                            Actor player;
                                            // The player must be live and carry neither of the
                                            // bits 0x200 and 0x400.
                                            if (((player = entities[0]).stateBits & 8) == 0 || (player.stateBits & 0x600) != 0) {
                                                attempt++;
                                                continue;
                                            }
                                            int left = player.mapX + player.animator.pose[0];
                                            int top = player.mapY + player.animator.pose[1];
                                            int right = player.mapX + player.animator.pose[2];
                                            int bottom = player.mapY + player.animator.pose[3];
                                            int slot = 1;
                                            int result;
                                            while (true) {
                                                if (slot >= 17) {
                                                    result = 0;
                                                    break;
                                                }
                                                Actor other;
                                                // The other actor must be live, waiting in state 3
                                                // and overlap the player's box, edges included.
                                                if (((other = entities[slot]).stateBits & 8) != 0 && (other.stateBits & 0x600) == 0 && other.motionState == 3
                                                        && (requiredFlags == 0 || (other.stateBits & requiredFlags) != 0) && other.mapX + other.animator.pose[0] <= right
                                                        && other.mapY + other.animator.pose[1] <= bottom && other.mapX + other.animator.pose[2] >= left
                                                        && other.mapY + other.animator.pose[3] >= top) {
                                                    // Packs the slot above a found flag of 1.
                                                    result = (slot & 0xffff) << 16 | 1;
                                                    break;
                                                }
                                                slot++;
                                            }
                                            if (result == 0) {
                                                attempt++;
                                                continue;
                                            }
                                            hit = result >> 16;
                                        } else {
                                            hit = -1;
                                        }
                                        Actor passenger;
                                        if (hit != -1 && (passenger = entities[hit]).motionState == 3) {
                                            // Bit 0x8000 makes paint show the touch icon on the
                                            // next frame.
                                            passenger.stateBits |= 0x8000;
                                            int script = -1;
                                            if (passenger.progress == 0) {
                                                // At step 0 the script is hintRows column 1; at the
                                                // goal step it is the first column of the current
                                                // step.
                                                script = selectEntry(passenger.phase, 1, 1);
                                            } else if (passenger.progress == passenger.goal) {
                                                int scriptBase = 3 + passenger.counter * 3;
                                                script = selectEntry(passenger.phase, scriptBase, 1);
                                            }
                                            // Nothing happens while an unshown script waits, or
                                            // when neither the fire key nor bit 0x10000 is
                                            // present.
                                            if (script != -1 && !(!testFlag(script) ? false : GameUi.isMarked(saveData, script, flagBlockOffset))
                                                    || (GameUi.keyState & 1) == 0 && (GameUi.keyAction & 1) == 0 && (entities[0].stateBits & 0x10000) == 0) {
                                                break;
                                            }
                                            Actor player = entities[0];
                                            player.linkedActor = entities[hit];
                                            int outcome;
                                            decide: {
                                                // The actor's zone must not be running and the actor
                                                // must not fade or fill.
                                                if ((zoneStates[player.linkedActor.slot] & 1) == 0 && (player.linkedActor.stateBits & 0xc00000) == 0) {
                                                    int reason;
                                                    // Zone field 0 names a screen; it is offered only
                                                    // when the actor stands at its goal step.
                                                    if ((reason = frameValue(player.linkedActor.slot, 0)) != -1 && player.linkedActor.progress == player.linkedActor.goal) {
                                                        int group = slotIndex(player.linkedActor.slot);
                                                        if (isSpecialKind(player.linkedActor.kind)) {
                                                            // Special kinds take a screen only in groups 6 and
                                                            // 7; kinds 20 to 23 never in group 6.
                                                            if (group == 6 || group == 7) {
                                                                outcome = reason;
                                                                break decide;
                                                            }
                                                        } else if (!avoidsSpecialZone(player.linkedActor.kind) || group != 6) {
                                                            outcome = reason;
                                                            break decide;
                                                        }
                                                    }
                                                    if (player.linkedActor.isArrived()) {
                                                        // An arrived actor lets the player into a free zone
                                                        // whose field 3 is 1.
                                                        if (zoneOccupants[player.linkedActor.slot] <= 0 && zoneRecords[(player.linkedActor.goal * 7 << 1) + 3] == 1) {
                                                            player.moveToTile(player.linkedActor.slot);
                                                        }
                                                        player.stateBits &= ~0x10000;
                                                        player.linkedActor.stateBits &= 0xfbffffff;
                                                    } else {
                                                        // Otherwise the actor menu opens: the player gets
                                                        // 0x20000 and the actor shows its panels (0x100000)
                                                        // with option 1 highlighted.
                                                        player.stateBits |= 0x20000;
                                                        Actor target = player.linkedActor;
                                                        target.stateBits &= ~0x80000;
                                                        target.stateBits |= 0x100000;
                                                        target.heading = 1;
                                                        target.tick = 0;
                                                    }
                                                } else {
                                                    // If the actor fades or fills and the player stands
                                                    // still, panel 2 is played so that option can cancel
                                                    // the effect.
                                                    if (player.motionState == 0 && (player.linkedActor.stateBits & 0x8000) != 0
                                                            && (player.linkedActor.stateBits & 0xc00000) != 0) {
                                                        ActorSprite dialog;
                                                        (dialog = (ActorSprite) bars[2]).isReady();
                                                        pendingHandler = dialog;
                                                        flags2 |= 0x80;
                                                    }
                                                    player.stateBits &= ~0x10000;
                                                    player.linkedActor.stateBits &= 0xfbffffff;
                                                }
                                                outcome = -1;
                                            }
                                            if (outcome != -1) {
                                                // Screen 3 opens stage 32 with flag 0x4000, any
                                                // other stage 31 with flag 0x2000.
                                                if (outcome == 3) {
                                                    flags2 |= 0x4000;
                                                    GameController.stage = 32;
                                                } else {
                                                    flags2 |= 0x2000;
                                                    GameController.stage = 31;
                                                }
                                                // Phase 9 runs resetLevelState, which keeps the
                                                // actors because of those flags.
                                                levelPhase = 9;
                                                // Messages 6 and up name the screen.
                                                showMessage(6 + frameValue(passenger.slot, 0));
                                                boarded = 1;
                                                break boarding;
                                            }
                                            GameUi.resetState();
                                        }
                                        break;
                                    }
                                }
                                boarded = 0;
                            }
                            if (boarded == 0) {
                                for (int zone = 0; zone < zoneCount; zone++) {
                                    // Running zones animate when their group has an animation and
                                    // count down.
                                    if ((zoneStates[zone] & 1) != 0) {
                                        int group = slotIndex(zone);
                                        if (zoneRecords[(group * 7 << 1) + 6] != -1) {
                                            zoneAnimators[zone].advanceFrame();
                                        }
                                        zoneTimers[zone]--;
                                        if (zoneTimers[zone] <= 0) {
                                            zoneTimers[zone] = 0;
                                            // A finished zone clears bit 1 and sets bit 2.
                                            zoneStates[zone] &= ~1;
                                            zoneStates[zone] |= 2;
                                            Actor user;
                                            if ((user = findEntityById(zoneUsers[zone])) != null) {
                                                user.stateBits &= ~0x200000;
                                                // The user's payment grows by zone field 4, and
                                                // zones without a screen also restore energy by
                                                // field 2.
                                                user.lastRow += frameValue(user.slot, 4);
                                                if (frameValue(user.slot, 0) == -1) {
                                                    user.adjustEnergy(frameValue(user.slot, 2));
                                                }
                                                int scriptBase = 3 + user.counter * 3;
                                                selectEntry(user.phase, scriptBase + 1, 1);
                                                user.counter++;
                                                // The next goal is byte 2 + counter of the user's
                                                // wave entry.
                                                user.goal = getTileIndex(2 + user.counter, user.phase - 4);
                                                // With a next goal and fewer than 6 steps, the user
                                                // waits in state 3 again.
                                                if (user.goal != -1 && user.counter != 6) {
                                                    user.motionState = 3;
                                                    user.stateBits |= 0x80000;
                                                    user.speedY = 0;
                                                    user.speedX = 0;
                                                    user.facing = 1;
                                                    user.stepCount = 16;
                                                    user.addEdgeMarker(0);
                                                } else {
                                                    releaseSlot(user.slot);
                                                    user.mapX = getCenterX(user.slot) << 8;
                                                    user.mapY = getCenterY(user.slot) << 8;
                                                    // Users marked 0x8000000 walk to the exit and count
                                                    // in exitCount.
                                                    if ((user.stateBits & 0x8000000) != 0) {
                                                        int lastBase = 3 + (user.counter - 1) * 3;
                                                        selectEntry(user.phase, lastBase + 2, 1);
                                                        user.stateBits |= 0x1000000;
                                                        exitCount++;
                                                        user.pathStep = 0;
                                                        user.linkId = -1;
                                                        user.planPath(exitX, exitY);
                                                        user.nextStep = -1;
                                                    } else {
                                                        user.stateBits |= 0x2000000;
                                                        departureCount++;
                                                        user.pathStep = 0;
                                                        // Others walk back to a free group 1 zone and count
                                                        // as departures.
                                                        user.linkId = findFreeSlot(1);
                                                        user.planPath(getCenterX(user.linkId), getCenterY(user.linkId));
                                                        user.nextStep = 1;
                                                    }
                                                }
                                            }
                                            // Zones with field 3 equal to 1 release their occupant
                                            // when they finish.
                                            if ((zoneRecords[(group * 7 << 1) + 3] == 1 ? 1 : 0) != 0 && zoneOccupants[zone] >= 0) {
                                                if (zoneOccupants[zone] == 0) {
                                                    Actor player = entities[0];
                                                    player.motionState = 0;
                                                    zoneOccupants[zone] = -1;
                                                    // The player returns to the position and facing
                                                    // saved when it entered.
                                                    player.mapX = player.savedX;
                                                    player.mapY = player.savedY;
                                                    player.facing = player.savedDir;
                                                    autoEndTurn = false;
                                                    player.stateBits &= ~0x4000;
                                                } else {
                                                    Actor occupant = findEntityById(zoneOccupants[zone]);
                                                    occupant.stateBits &= ~0x4000;
                                                    occupant.motionState = 0;
                                                    occupant.speedY = 0;
                                                    occupant.speedX = 0;
                                                    // An occupant linked to a zone rejoins that zone's
                                                    // user if the zone is now free, else drops the link.
                                                    if (occupant.linkId != -1) {
                                                        if (zoneOccupants[occupant.linkId] < 0) {
                                                            Actor leader = findEntityById(zoneUsers[occupant.linkId]);
                                                            occupant.linkTo(occupant.linkId, leader);
                                                        } else {
                                                            occupant.linkId = -1;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else if ((zoneStates[zone] & 4) != 0) {
                                        // Finished zones with bit 4 keep animating their effect.
                                        zoneAnimators[zone].advanceFrame();
                                    }
                                }
                                updateWidgets();
                                updateEffects();
                                updateHud();
                            }
                        }
                    }
                    break;
                }
            case 9:
                // Frees the map and moves to phase 10 (see resetLevelState).
                resetLevelState();
                return false;
            case 10:
                // Loads the samples of the stage chosen on entry before its screen.
                loadGroup(GameController.stage);
                GameUi.loadScreen();
                levelPhase = 11;
                break;
            case 11:
                {
                    // The screen takes over input and drawing while it is open.
                    GameUi.update();
                    // While flag 0x2000 is set, the HUD timers stay frozen until viewX becomes 3.
                    if ((flags2 & 0x2000) != 0 && viewX != 3) {
                        break;
                    }
                    updateHud();
                    break;
                }
            case 12:
                // Reload after the menu screen: samples and actors are kept (0x8000) and stage 26
                // is shown while loading.
                cleanup();
                GameUi.clearResources();
                levelPhase = 0;
                loadStep = 0;
                flags2 |= 0x8000;
                GameController.stage = 26;
                loadGroup(26);
                return false;
            case 13:
                // A new segment keeps samples 0 to 7 and the first four slot pairs.
                releaseFrom(8);
                resetSamples(false);
                // initEntries(4) keeps pairs 0 to 3, the player and graphic slots 1 to 3, and
                // picks new wave entries.
                initEntries(4);
                // 0x80000 makes startSegment only refresh the player.
                flags2 |= 0x80000;
                menuMode++;
                startSegment();
                updateVoices();
                for (int n = 1; n < 4; n++) {
                    int graphic;
                    int ally;
                    // Only allies that findActorByPhase actually places get graphics and are activated.
                    if ((ally = findActorByPhase(graphic = 1 + (n - 1))) != -1) {
                        initSlots(graphic, n);
                        allocateVoice(graphic, n, 0);
                        entities[ally].refreshSprite(false);
                    }
                }
                // The round restarts with the gauge running.
                resetRoundState();
                levelPhase = 6;
                // Clears the segment message bit 0x1000 so the next finished wave shows it again.
                flags2 &= ~0x1000;
                break;
            case 14:
                GameUi.loadScreen();
                GameUi.viewWidth = savedViewWidth;
                // The menu uses the saved width with the height from widgetData[54], centred
                // vertically.
                GameUi.viewHeight = GameUi.widgetData[54];
                GameUi.areaY = GameUi.screenHeight - GameUi.viewHeight >> 1;
                levelPhase = 15;
                // Bit 1 marks the menu as open, which blocks -6 from reopening it.
                flags2 |= 1;
                break;
            case 15:
                {
                    GameUi.update();
                    // Bits 2 and 4 of GameController.flags mean the menu asked to close.
                    if ((GameController.flags & 6) != 0) {
                        GameController.flags &= ~6;
                        boolean leave = false;
                        // A return to phase 15 reopens the overlay on GameController.nextStage. A return to
                        // 6 resumes play and restarts the track with 33. Any other value restores
                        // the dialog view and leaves.
                        levelPhase = returnPhase;
                        if (returnPhase == 15) {
                            levelPhase = 14;
                            GameController.stage = GameController.nextStage;
                        } else if (returnPhase == 6) {
                            queueSound(levelCell(level, 17), 33);
                            flags2 &= ~1;
                            storeSelectedRecord();
                            updateBarVisibility();
                        } else {
                            leave = true;
                            GameUi.viewWidth = savedViewWidth;
                            GameUi.viewHeight = savedViewHeight;
                            GameUi.areaX = GameUi.screenWidth - GameUi.viewWidth >> 1;
                            GameUi.areaY = GameUi.screenHeight - GameUi.viewHeight >> 1;
                        }
                        cleanup();
                        return leave;
                    }
                    break;
                }
            default:
                break;
        }
        // The bar sprites follow any change of dialogue state made this frame.
        if (levelPhase == 6) {
            updateBarVisibility();
        }
        return false;
    }

    /**
     * Runs each live actor's behaviour for one frame: player input and auto-walk, object
     * refreshes, enemy walking, waiting and zone effects, then facing and animation choice.
     */
    private static void updateActors() {
        // The actor table always holds 17 slots. Flag 8 marks a slot as live, and slot 0 is the
        // player, which the enemy code reads back as entities[0].
        for (int index = 0; index < 17; index++) {
            Actor actor;
            if (((actor = entities[index]).stateBits & 8) != 0) {
                // Bit 4 stops the animator and the facing and animation updates below.
                int animate = (actor.stateBits & 4) == 0 ? 1 : 0;
                // Bit 2, set by setSpriteFlag, freezes the behaviour of everyone but the spotlight
                // actor.
                if ((actor.stateBits & 2) == 0) {
                    if (animate != 0) {
                        actor.animator.advanceFrame();
                    }
                    // Actors with timer 2 only animate; they also have no overlay animator update.
                    if (actor.timer != 2) {
                        if (actor.kind == 0) {
                            Actor player = actor;
                            int moved = 0;
                            int pressed = GameUi.keyAction;
                            int held = GameUi.keyState;
                            if ((player.stateBits & 0x20000) != 0) {
                                // Menu open: 8/0x10 move the selection, 1 confirms it
                                if ((pressed & 8) != 0 && player.lastKeys == 0) {
                                    // lastKeys debounces: a new move needs all of keys 1, 8 and
                                    // 0x10 released in between.
                                    player.lastKeys = pressed;
                                    if (player.linkedActor.heading > 0) {
                                        player.linkedActor.heading--;
                                    }
                                } else if ((pressed & 0x10) != 0 && player.lastKeys == 0) {
                                    player.lastKeys = pressed;
                                    if (player.linkedActor.heading < 3) {
                                        player.linkedActor.heading++;
                                    }
                                } else if ((pressed & 1) != 0 && player.lastKeys == 0) {
                                    player.lastKeys = pressed;
                                    Actor selected;
                                    int option;
                                    switch ((selected = player.linkedActor).heading) {
                                        case 1:
                                            // Option 1 is refused when the goal group has no free
                                            // zone.
                                            if (groupCapacity[selected.goal] == groupUsed[selected.goal]) {
                                                option = -1;
                                                break;
                                            }
                                            option = selected.heading;
                                            break;
                                        case 2:
                                            // Option 2 needs exitCount nonzero and no fade
                                            // running.
                                            if (exitCount != 0 && (selected.stateBits & 0x400000) == 0) {
                                                option = selected.heading;
                                                break;
                                            }
                                            option = -1;
                                            break;
                                        case 3:
                                            // Option 3 needs queued spawns and no fill running.
                                            if (queuedBatch != 0 && (selected.stateBits & 0x800000) == 0) {
                                                option = selected.heading;
                                                break;
                                            }
                                            option = -1;
                                            break;
                                        default:
                                            option = selected.heading;
                                            break;
                                    }
                                    if (option != -1) {
                                        ActorSprite panel;
                                        (panel = (ActorSprite) bars[2 + player.linkedActor.heading]).isReady();
                                        pendingHandler = panel;
                                        flags2 |= 0x80;
                                    }
                                } else if ((pressed & 0x19) == 0) {
                                    player.lastKeys = 0;
                                }
                            } else if (player.motionState != 2) {
                                if ((pressed & 2) == 0 && (held & 2) == 0) {
                                    if ((pressed & 4) == 0 && (held & 4) == 0) {
                                        // Without a key and outside auto-walk the vertical speed
                                        // stops at once.
                                        if ((player.stateBits & 0x40000) == 0) {
                                            player.speedY = 0;
                                        }
                                    } else {
                                        player.facing = 2;
                                        moved = 1;
                                        player.speedY += 512;
                                    }
                                } else {
                                    player.facing = 0;
                                    moved = 1;
                                    player.speedY -= 512;
                                }
                                if ((pressed & 8) == 0 && (held & 8) == 0) {
                                    if ((pressed & 0x10) == 0 && (held & 0x10) == 0) {
                                        if ((player.stateBits & 0x40000) == 0) {
                                            player.speedX = 0;
                                        }
                                    } else {
                                        // A horizontal key overrides the facing a vertical key set
                                        // in the same frame.
                                        player.facing = 1;
                                        moved = 1;
                                        player.speedX += 512;
                                    }
                                } else {
                                    player.facing = 3;
                                    moved = 1;
                                    player.speedX -= 512;
                                }
                            }
                            // Flag 0x40000 hands movement to the walk below, which steers toward
                            // the step point and ends at goalX/goalY.
                            if (player.motionState == 0 || player.motionState == 1) {
                                if ((player.stateBits & 0x40000) != 0) {
                                    int result;
                                    if ((player.stateBits & 0x100) != 0) {
                                        // Bit 0x100, set by moveActors when the player got stuck,
                                        // ends the auto-walk.
                                        result = 3;
                                    } else {
                                        int distX = Math.abs(player.goalX - player.mapX);
                                        int distY = Math.abs(player.goalY - player.mapY);
                                        // Within 256 (one map unit) on both axes the player snaps
                                        // exactly onto the target. This keeps it from oscillating
                                        // around a point it can never land on.
                                        if (distX <= 256 && distY <= 256) {
                                            player.mapX = player.goalX;
                                            player.mapY = player.goalY;
                                            result = 2;
                                        } else {
                                            if (player.nextY < player.mapY) {
                                                player.speedY -= 512;
                                                if (player.mapY + player.speedY < player.nextY) {
                                                    player.speedY = 0;
                                                    player.mapY = player.nextY;
                                                }
                                            } else if (player.nextY > player.mapY) {
                                                player.speedY += 512;
                                                if (player.mapY + player.speedY > player.nextY) {
                                                    player.speedY = 0;
                                                    player.mapY = player.nextY;
                                                }
                                            }
                                            if (player.nextX < player.mapX) {
                                                player.speedX -= 512;
                                                if (player.mapX + player.speedX < player.nextX) {
                                                    player.speedX = 0;
                                                    player.mapX = player.nextX;
                                                }
                                            } else if (player.nextX > player.mapX) {
                                                player.speedX += 512;
                                                if (player.mapX + player.speedX > player.nextX) {
                                                    player.speedX = 0;
                                                    player.mapX = player.nextX;
                                                }
                                            }
                                            result = 0;
                                        }
                                    }
                                    if (result == 2 || result == 3) {
                                        // Arriving or being stuck returns the player to standing.
                                        player.resetMotion();
                                    }
                                } else {
                                    int speedX = Math.abs(player.speedX);
                                    int speedY = Math.abs(player.speedY);
                                    // Entering state 1 needs both a nonzero speed and a direction
                                    // key this frame. Otherwise the player stops.
                                    if ((speedX > speedY ? speedX : speedY) > 0 && moved != 0) {
                                        player.motionState = 1;
                                    } else {
                                        player.resetMotion();
                                    }
                                }
                            }
                        } else if (actor.kind > 0 && actor.kind < 4) {
                            // Kinds 1 to 3 are the placed objects; they only react to refresh
                            // requests.
                            Actor tower = actor;
                            // For roles 1 to 3, state 1 is a one-frame refresh request. It always
                            // ends in retargetTo or in a reset to state 0.
                            if (tower.motionState == 1) {
                                initSprite(tower.slot);
                                tower.linkedActor.startTurn();
                                // zoneRecords holds 14 shorts per type, and entry 3 equal to 1
                                // selects placement. Example: goal 2 reads index 31.
                                if (zoneRecords[(tower.linkedActor.goal * 7 << 1) + 3] == 1) {
                                    tower.retargetTo(tower.slot);
                                } else {
                                    tower.motionState = 0;
                                    tower.speedY = 0;
                                    tower.speedX = 0;
                                    tower.linkId = -1;
                                }
                            }
                        } else {
                            Actor enemy = actor;
                            switch (enemy.motionState) {
                                case 0:
                                    // State 0 is a countdown. Nothing happens until velocityX reaches
                                    // zero, and a velocityX already at zero waits forever.
                                    if (enemy.velocityX > 0) {
                                        enemy.velocityX--;
                                        if (enemy.velocityX == 0) {
                                            // The spotlight actor ends the reduced frame,
                                            // unfreezes the others and gives the camera back to
                                            // the player.
                                            if ((enemy.stateBits & 0x10000000) != 0) {
                                                Actor player = entities[0];
                                                enemy.stateBits &= 0xefffffff;
                                                flags2 &= ~0x100000;
                                                setSpriteFlag(false, enemy.entityIndex);
                                                cameraTarget = player.entityIndex;
                                            }
                                            // Departed actors walk to the exit with no next step.
                                            if ((enemy.stateBits & 0x2000000) != 0) {
                                                enemy.linkId = -1;
                                                enemy.nextStep = -1;
                                                enemy.pathStep = 0;
                                                enemy.planPath(exitX, exitY);
                                                break;
                                            }
                                            // Others take a free group 0 zone and walk to its
                                            // approach point.
                                            enemy.linkId = findFreeSlot(0);
                                            assignSlot(enemy.linkId, enemy.actorId);
                                            enemy.pathStep = 0;
                                            enemy.planPath(getApproachX(enemy.linkId), getApproachY(enemy.linkId));
                                            enemy.nextStep = 0;
                                        }
                                    }
                                    break;
                                case 1:
                                    {
                                        // State 1 walks along the planned path; within one pixel
                                        // of the target it arrives.
                                        int distX = Math.abs(enemy.goalX - enemy.mapX);
                                        int distY = Math.abs(enemy.goalY - enemy.mapY);
                                        if (distX <= 256 && distY <= 256) {
                                            // Reaching the exit (nextStep -1) removes the actor
                                            // and lowers roundTimer.
                                            if (enemy.nextStep == -1) {
                                                if ((enemy.stateBits & 0x1000000) != 0) {
                                                    escapes++;
                                                }
                                                enemy.stopMoving();
                                                roundTimer--;
                                                break;
                                            }
                                            // Arriving at a zone: the actor takes its step and
                                            // zone and stands at the zone centre.
                                            enemy.progress = enemy.nextStep;
                                            enemy.slot = enemy.linkId;
                                            enemy.mapX = getCenterX(enemy.slot) << 8;
                                            enemy.mapY = getCenterY(enemy.slot) << 8;
                                            if ((enemy.stateBits & 0x2000000) != 0) {
                                                // A departed actor waits 32 frames in state 0, then
                                                // the payments are queued for the HUD.
                                                enemy.motionState = 0;
                                                enemy.speedY = 0;
                                                enemy.speedX = 0;
                                                enemy.velocityX = 32;
                                                // The accumulated payment is queued as a bonus
                                                // (indicator 10).
                                                addBonus(enemy.lastRow, 10);
                                                int bonus;
                                                // 1920 is full health in the scale used here.
                                                // Example: a stat of 100 at health 960 adds 50 to
                                                // stat 11 and raises lastRow to match.
                                                addBonus(bonus = getObjectCell(enemy.kind, 1) * enemy.energy / 1920, 11);
                                                enemy.lastRow += bonus;
                                                break;
                                            }
                                            // Otherwise the actor waits in state 3 with its bar
                                            // shown, facing right.
                                            enemy.motionState = 3;
                                            enemy.stateBits |= 0x80000;
                                            enemy.speedY = 0;
                                            enemy.speedX = 0;
                                            enemy.facing = 1;
                                            enemy.stepCount = 16;
                                            int towerId;
                                            // If a placed object stands in the group, it is
                                            // started or linked to this zone.
                                            if ((towerId = groupOccupants[slotIndex(enemy.slot)]) != -1) {
                                                Actor tower = findEntityById(towerId);
                                                // An occupied zone (not the player) starts at once.
                                                if (zoneOccupants[enemy.slot] > 0) {
                                                    initSprite(enemy.slot);
                                                    enemy.startTurn();
                                                    if (zoneRecords[(enemy.goal * 7 << 1) + 3] == 1) {
                                                        tower.retargetTo(enemy.slot);
                                                    }
                                                } else if (zoneOccupants[enemy.slot] < 0) {
                                                    // An empty zone links the object to this actor
                                                    // unless the object is inside a zone, where it only
                                                    // remembers the zone.
                                                    if ((tower.stateBits & 0x4000) == 0) {
                                                        tower.linkTo(enemy.slot, enemy);
                                                    } else {
                                                        tower.linkId = enemy.slot;
                                                    }
                                                }
                                            }
                                            // roundNumber and the counter drop only when step 0
                                            // is reached, so each enemy is counted once.
                                            if (enemy.progress == 0) {
                                                roundNumber--;
                                                selectEntry(enemy.phase, 0, 1);
                                            }
                                            break;
                                        }
                                        // Distance to the current step point of the path.
                                        int stepDistX = Math.abs(enemy.nextX - enemy.mapX);
                                        int stepDistY = Math.abs(enemy.nextY - enemy.mapY);
                                        // On reaching the intermediate step point, the next leg
                                        // aims at the next node. With no next node it aims at the
                                        // stored target, converted back from 8.8 to whole units
                                        // for planPath.
                                        if (stepDistX <= 256 && stepDistY <= 256) {
                                            enemy.mapX = enemy.nextX;
                                            enemy.mapY = enemy.nextY;
                                            int nextX;
                                            int nextY;
                                            if (enemy.linkId == -1) {
                                                nextX = enemy.goalX >> 8;
                                                nextY = enemy.goalY >> 8;
                                            } else {
                                                nextX = getApproachX(enemy.linkId);
                                                nextY = getApproachY(enemy.linkId);
                                            }
                                            enemy.planPath(nextX, nextY);
                                            break;
                                        }
                                        // Same acceleration as the player: 512 per frame, stopping
                                        // exactly on the step point.
                                        if (enemy.nextY < enemy.mapY) {
                                            enemy.speedY -= 512;
                                            if (enemy.mapY + enemy.speedY < enemy.nextY) {
                                                enemy.speedY = 0;
                                                enemy.mapY = enemy.nextY;
                                            }
                                        } else if (enemy.nextY > enemy.mapY) {
                                            enemy.speedY += 512;
                                            if (enemy.mapY + enemy.speedY > enemy.nextY) {
                                                enemy.speedY = 0;
                                                enemy.mapY = enemy.nextY;
                                            }
                                        } else {
                                            enemy.speedY = 0;
                                        }
                                        // After a horizontal move the loop leaves; a zero speedX
                                        // is set only when x already matches.
                                        if (enemy.nextX < enemy.mapX) {
                                            enemy.speedX -= 512;
                                            if (enemy.mapX + enemy.speedX < enemy.nextX) {
                                                enemy.speedX = 0;
                                                enemy.mapX = enemy.nextX;
                                            }
                                            break;
                                        }
                                        if (enemy.nextX > enemy.mapX) {
                                            enemy.speedX += 512;
                                            if (enemy.mapX + enemy.speedX > enemy.nextX) {
                                                enemy.speedX = 0;
                                                enemy.mapX = enemy.nextX;
                                            }
                                            break;
                                        }
                                        enemy.speedX = 0;
                                        break;
                                    }
                                case 3:
                                    // Bit 0x80000 means the actor waits with its bar shown.
                                    if ((enemy.stateBits & 0x80000) != 0) {
                                        // Flag 0x400000 fades the enemy. Alpha drops by stepDelta
                                        // every 16 frames, bottoms out at -256, and then the
                                        // effect is cleared.
                                        if ((enemy.stateBits & 0x400000) != 0) {
                                            enemy.stepCount--;
                                            if (enemy.stepCount <= 0) {
                                                enemy.stepCount = 16;
                                                enemy.speedStep -= enemy.stepDelta;
                                                if (enemy.speedStep <= -256) {
                                                    enemy.speedStep = -256;
                                                    enemy.clearFlag(4194304);
                                                }
                                            }
                                            break;
                                        }
                                        // Flag 0x800000 raises velocityX by 16 every 16 frames. At 64,
                                        // which is four ticks from zero, it applies effect 25,
                                        // pins velocityX at 64 and clears the flag.
                                        if ((enemy.stateBits & 0x800000) != 0) {
                                            enemy.stepCount--;
                                            if (enemy.stepCount <= 0) {
                                                enemy.stepCount = 16;
                                                enemy.velocityX += 16;
                                                if (enemy.velocityX >= 64) {
                                                    enemy.adjustEnergy(25);
                                                    enemy.velocityX = 64;
                                                    enemy.clearFlag(8388608);
                                                }
                                            }
                                            break;
                                        }
                                        // Otherwise the energy drains by maxHealth every 16
                                        // frames.
                                        enemy.stepCount--;
                                        if (enemy.stepCount <= 0) {
                                            enemy.stepCount = 16;
                                            enemy.energy -= enemy.maxHealth;
                                            if (enemy.energy <= 0) {
                                                enemy.energy = 0;
                                                enemy.stateBits &= ~0x80000;
                                                // At 0 the actor leaves for the exit with 0x1000000,
                                                // counted as a departure.
                                                enemy.stateBits |= 0x1000000;
                                                departureCount++;
                                                releaseSlot(enemy.slot);
                                                enemy.mapX = getApproachX(enemy.slot) << 8;
                                                enemy.mapY = getApproachY(enemy.slot) << 8;
                                                enemy.pathStep = 0;
                                                enemy.linkId = -1;
                                                enemy.planPath(exitX, exitY);
                                                enemy.nextStep = -1;
                                                break;
                                            }
                                            // Stages are triples: health percent, stage, stage value
                                            int stageCount = damageStages.length / 3;
                                            int offset = 0;
                                            int stage = 0;
                                            while (stage < stageCount) {
                                                // Example: 50 percent gives 960; with maxHealth 10
                                                // and energy 965, 965 - 960 = 5 fits, so marker
                                                // damageStages[offset + 1] is queued.
                                                int threshold = damageStages[offset] * 1920 / 100;
                                                if (enemy.energy > threshold && enemy.energy - threshold <= enemy.maxHealth) {
                                                    enemy.stageValue = damageStages[offset + 2];
                                                    enemy.addEdgeMarker(damageStages[offset + 1]);
                                                    break;
                                                }
                                                stage++;
                                                offset += 3;
                                            }
                                        }
                                        break;
                                    }
                                    // Bit 0x200000, an actor being served, sweeps its gauge down
                                    // by stepDelta every 16 frames.
                                    if ((enemy.stateBits & 0x200000) != 0) {
                                        enemy.stepCount--;
                                        if (enemy.stepCount <= 0) {
                                            enemy.stepCount = 16;
                                            enemy.speedStep -= enemy.stepDelta;
                                            if (enemy.speedStep <= -256) {
                                                enemy.speedStep = -256;
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (animate != 0) {
                            int facing;
                            if ((actor.stateBits & 0x2000) != 0) {
                                if (actor.motionState == 1) {
                                    // Walking actors with 0x2000 face by the sign of speedX:
                                    // negative gives 2, positive 0, zero keeps the flip.
                                    if (actor.speedX < 0) {
                                        facing = 2;
                                    } else if (actor.speedX > 0) {
                                        facing = 0;
                                    } else {
                                        facing = actor.animator.flip;
                                    }
                                } else {
                                    // Other actors take the flip from animationIds[facing].
                                    facing = animationIds[0 + actor.facing];
                                }
                            } else {
                                facing = animationIds[0 + actor.facing];
                            }
                            actor.setFlipMode((byte) facing);
                            actor.animator2.flip = facing;
                            actor.animator2.computeTransforms(true);
                        }
                    }
                    short animationId;
                    Animator anim;
                    // Switch animation when the one playing differs or a refresh was requested
                    if (animate != 0 && (animationId = animationIds[actor.spriteOffset + (actor.motionState << 2) + actor.facing]) >= 0 && ((anim = actor.animator).headerOffset
                            - (2 + ((anim.data[0] & 0xff) + ((anim.data[1] & 0xff) << 8) << 2)) >> 2 != animationId || (actor.stateBits & 0x1000) != 0)) {
                        actor.animator.selectAnimation(animationId);
                        actor.stateBits &= ~0x1000;
                        if (actor.timer != 2) {
                            // The overlay animator switches with the body, from the bodySprite
                            // base at the same offset.
                            short overlayId = animationIds[actor.bodySprite + (actor.motionState << 2) + actor.facing];
                            actor.animator2.selectAnimation(overlayId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves each live actor by its speed, keeps it inside the map, pushes it out of blocked tiles
     * and builds the draw list for paint. Positions are 8.8 fixed point.
     */
    private static void moveActors() {
        // The draw list is rebuilt from empty every frame.
        drawCount = 0;
        for (int index = 0; index < 17; index++) {
            Actor actor;
            if (((actor = entities[index]).stateBits & 8) != 0) {
                if (actor.timer != 2) {
                    int apply = 1;
                    // Frozen actors (bit 2) and actors at rest do not move but are still listed
                    // for drawing.
                    if ((actor.stateBits & 2) == 0 && (actor.speedX != 0 || actor.speedY != 0)) {
                        int oldLeft = actor.mapX + actor.animator.pose[0];
                        int oldRight = actor.mapX + actor.animator.pose[2];
                        // Speed is capped at 2048, 8 pixels per frame, on each axis.
                        if (actor.speedX > 2048) {
                            actor.speedX = 2048;
                        } else if (actor.speedX < -2048) {
                            actor.speedX = -2048;
                        }
                        if (actor.speedY > 2048) {
                            actor.speedY = 2048;
                        } else if (actor.speedY < -2048) {
                            actor.speedY = -2048;
                        }
                        int newX = actor.mapX + actor.speedX;
                        int newY = actor.mapY + actor.speedY;
                        if (newX < 0) {
                            newX = 0;
                        } else if (newX > GameUi.slotData[26 * GameUi.mapLayer + 4] << 8) {
                            newX = GameUi.slotData[26 * GameUi.mapLayer + 4] - 1 << 8;
                        }
                        if (newY < 0) {
                            newY = 0;
                        } else if (newY > GameUi.slotData[26 * GameUi.mapLayer + 5] << 8) {
                            newY = GameUi.slotData[26 * GameUi.mapLayer + 5] - 1 << 8;
                        }
                        int left = newX + actor.animator.pose[0];
                        int top = newY + actor.animator.pose[1];
                        int right = newX + actor.animator.pose[2];
                        int bottom = newY + actor.animator.pose[3];
                        // Layer fields 1 and 2 give columns and rows, 6 and 7 the tile size.
                        int columns = GameUi.slotData[26 * GameUi.mapLayer + 1];
                        int rows = GameUi.slotData[26 * GameUi.mapLayer + 2];
                        int tileWidth = GameUi.slotData[26 * GameUi.mapLayer + 6];
                        int tileHeight = GameUi.slotData[26 * GameUi.mapLayer + 7];
                        int mapWidth = columns * tileWidth << 8;
                        int mapHeight = rows * tileHeight << 8;
                        if (left < 0) {
                            // A negative left edge moves the whole box right by that amount.
                            int shift = left;
                            newX -= shift;
                            left -= shift;
                            right -= shift;
                        } else if (right >= mapWidth) {
                            // Shifts the box left so its right edge lies on the last map pixel.
                            int shift = right - mapWidth + 1;
                            newX -= shift;
                            left -= shift;
                            right -= shift;
                        }
                        if (top < 0) {
                            int shift = top;
                            newY -= shift;
                            top -= shift;
                            bottom -= shift;
                        } else if (bottom >= mapHeight) {
                            int shift = bottom - mapHeight + 1;
                            newY -= shift;
                            top -= shift;
                            bottom -= shift;
                        }
                        // Tile indices come from the integer part of each edge. After the shift
                        // above they stay within the map, which keeps the GameUi.mask lookups in
                        // range.
                        int leftTile = (left >> 8) / tileWidth;
                        int topTile = (top >> 8) / tileHeight;
                        int rightTile = (right >> 8) / tileWidth;
                        int bottomTile = (bottom >> 8) / tileHeight;
                        // Bits 1, 2, 4, 8: top-left, top-right, bottom-left, bottom-right corner blocked
                        int blocked = 0;
                        // Cells of type 3 block only actors without 0x2000.
                        int blockedByType3 = (actor.stateBits & 0x2000) == 0 ? 1 : 0;
                        int topLeftCell;
                        // The mask's low two bits: 1 and 2 always block, 3 blocks as above, 0 is
                        // free.
                        if ((topLeftCell = GameUi.mask[topTile * columns + leftTile] & 3) == 1 || topLeftCell == 2 || topLeftCell == 3 && blockedByType3 != 0) {
                            blocked = 1;
                        }
                        int topRightCell;
                        if ((topRightCell = GameUi.mask[topTile * columns + rightTile] & 3) == 1 || topRightCell == 2 || topRightCell == 3 && blockedByType3 != 0) {
                            blocked |= 2;
                        }
                        int bottomLeftCell;
                        if ((bottomLeftCell = GameUi.mask[bottomTile * columns + leftTile] & 3) == 1 || bottomLeftCell == 2 || bottomLeftCell == 3 && blockedByType3 != 0) {
                            blocked |= 4;
                        }
                        int bottomRightCell;
                        if ((bottomRightCell = GameUi.mask[bottomTile * columns + rightTile] & 3) == 1 || bottomRightCell == 2 || bottomRightCell == 3 && blockedByType3 != 0) {
                            blocked |= 8;
                        }
                        int pushY = 0;
                        int pushX = 0;
                        if (blocked != 0) {
                            // One blocked corner: the old edge shows whether the actor came in
                            // from the side or from above or below. It is pushed out on the other
                            // axis and slides one pixel (256) aside when it overlaps by at most
                            // one pixel.
                            if (blocked == 8) {
                                int edge = rightTile * tileWidth << 8;
                                if (oldRight > edge) {
                                    int overlap = right - edge;
                                    pushY = bottom - (bottomTile * tileHeight - 1 << 8);
                                    if (overlap >> 8 <= 1) {
                                        pushX = 256;
                                    }
                                } else {
                                    int overlap = bottom - (bottomTile * tileHeight << 8);
                                    pushX = right - (rightTile * tileWidth - 1 << 8);
                                    if (overlap >> 8 <= 1) {
                                        pushY = 256;
                                    }
                                }
                            } else if (blocked == 4) {
                                int edge = leftTile * tileWidth + tileWidth - 1 << 8;
                                if (oldLeft < edge) {
                                    int overlap = edge - left;
                                    pushY = bottom - (bottomTile * tileHeight - 1 << 8);
                                    if (overlap >> 8 <= 1) {
                                        pushX = -256;
                                    }
                                } else {
                                    int overlap = bottom - (bottomTile * tileHeight << 8);
                                    pushX = left - (leftTile * tileWidth + tileWidth << 8);
                                    if (overlap >> 8 <= 1) {
                                        pushY = 256;
                                    }
                                }
                            } else if (blocked == 2) {
                                int edge = rightTile * tileWidth << 8;
                                if (oldRight > edge) {
                                    int overlap = right - edge;
                                    pushY = top - (topTile * tileHeight + tileHeight << 8);
                                    if (overlap >> 8 <= 1) {
                                        pushX = 256;
                                    }
                                } else {
                                    int overlap = (topTile * tileHeight + tileHeight - 1 << 8) - top;
                                    pushX = right - (rightTile * tileWidth - 1 << 8);
                                    if (overlap >> 8 <= 1) {
                                        pushY = -256;
                                    }
                                }
                            } else if (blocked == 1) {
                                int edge = leftTile * tileWidth + tileWidth - 1 << 8;
                                if (oldLeft < edge) {
                                    int overlap = edge - left;
                                    pushY = top - (topTile * tileHeight + tileHeight << 8);
                                    if (overlap >> 8 <= 1) {
                                        pushX = -256;
                                    }
                                } else {
                                    int overlap = (topTile * tileHeight + tileHeight - 1 << 8) - top;
                                    pushX = left - (leftTile * tileWidth + tileWidth << 8);
                                    if (overlap >> 8 <= 1) {
                                        pushY = -256;
                                    }
                                }
                            } else if (blocked == 12) {
                                pushY = bottom - (bottomTile * tileHeight - 1 << 8);
                            } else if (blocked == 10) {
                                pushX = right - (rightTile * tileWidth - 1 << 8);
                            } else if (blocked == 5) {
                                pushX = left - (leftTile * tileWidth + tileWidth << 8);
                            } else if (blocked == 3) {
                                pushY = top - (topTile * tileHeight + tileHeight << 8);
                            } else if (blocked == 11) {
                                pushY = top - (topTile * tileHeight + tileHeight << 8);
                                pushX = right - (rightTile * tileWidth - 1 << 8);
                            } else if (blocked == 14) {
                                pushY = bottom - (bottomTile * tileHeight - 1 << 8);
                                pushX = right - (rightTile * tileWidth - 1 << 8);
                            } else if (blocked == 13) {
                                pushY = bottom - (bottomTile * tileHeight - 1 << 8);
                                pushX = left - (leftTile * tileWidth + tileWidth << 8);
                            } else if (blocked == 7) {
                                pushY = top - (topTile * tileHeight + tileHeight << 8);
                                pushX = left - (leftTile * tileWidth + tileWidth << 8);
                            } else {
                                // Diagonal pairs (6, 9) and all four corners (15) cancel the move.
                                apply = 0;
                            }
                        }
                        // Push values are subtracted, so a positive push moves up or left.
                        int finalY = newY - pushY;
                        int finalX = newX - pushX;
                        if (actor.mapX == finalX && actor.mapY == finalY && blocked != 0) {
                            // Bit 0x100 marks an actor that was blocked and ended where it
                            // started; auto-walk gives up on it.
                            actor.stateBits |= 0x100;
                        }
                        if (apply != 0) {
                            actor.mapX = finalX;
                            actor.mapY = finalY;
                        }
                    }
                }
                // Screen y from the layer offsets and the view origin in layer fields 20 and 11.
                actor.screenY = GameUi.layerYOffset + GameUi.slotData[26 * GameUi.mapLayer + 20] + (actor.mapY >> 8) - GameUi.slotData[26 * GameUi.mapLayer + 11];
                // Actors with 0x800 are never drawn, and screenY must fit the 10-bit field of the
                // key.
                if (actor.screenY < 1024 && (actor.stateBits & 0x800) == 0) {
                    // Draw order key: screen row, map row, actor index
                    drawList[drawCount++] = (actor.mapY >> 8 & 0x3ff) << 8 | (actor.screenY & 0x3ff) << 18 | index & 0xff;
                }
            }
        }
    }

    /**
     * Sets or clears the freeze bit 2 on every live actor except skipIndex.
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

    /**
     * Draws one level frame: the loading screen, or the map with spotlight, markers, actors, bars,
     * icons, menus, HUD, dialogue and softkey bars, depending on flags2 and levelPhase.
     */
    static void paint(Graphics g) {
        // GameController bit 0x40 switches to the full screen and forces a clear and a map redraw.
        if ((GameController.flags & 0x40) != 0) {
            flags2 |= 0x10002;
            savedViewWidth = GameUi.screenWidth;
            savedViewHeight = GameUi.screenHeight;
        }
        GameUi.viewWidth = savedViewWidth;
        GameUi.viewHeight = savedViewHeight;
        GameUi.areaX = GameUi.screenWidth - GameUi.viewWidth >> 1;
        GameUi.areaY = GameUi.screenHeight - GameUi.viewHeight >> 1;
        // Any of bits 3 to 9 of messageFlags means only the menu is painted.
        if ((messageFlags & 0x3f8) != 0) {
            drawHud(g);
            return;
        }
        // Bit 2 clears the screen once in a dark fill.
        if ((flags2 & 2) != 0) {
            flags2 &= ~2;
            GraphicsUtil.setColor(g, 36, 22, 46);
            GraphicsUtil.fillRoundBorder(g, 0, 0, GameUi.screenWidth, GameUi.screenHeight);
        }
        if ((flags2 & 0x40) != 0) {
            // loading screen with a progress bar
            int progress = loadStep;
            GameUi.lines = GameController.savedTexts;
            int leading = GameUi.getGlyphGap(1);
            // Text 2 of the saved texts is centred in the view.
            GameUi.drawText(g, 2, GameUi.viewWidth + leading >> 1, GameUi.viewHeight >> 1, 15, 0, 0, 1);
            int x = GameUi.areaX + 10;
            int y = GameUi.areaY + GameUi.viewHeight - 3 - 10;
            int barWidth = GameUi.viewWidth - 20;
            GraphicsUtil.setColor(g, 255, 255, 255);
            GraphicsUtil.drawRoundBorder(g, x, y, barWidth - 1, 9);
            GraphicsUtil.setColor(g, 59, 203, 216);
            // progress + 1 is capped at 4 quarters. With an inner width of 98, loadStep 1 gives 49
            // pixels, and loadStep 3 or more gives the full bar. That frame also ends the loading
            // screen.
            GraphicsUtil.fillRoundBorder(g, x + 1, y + 1, (barWidth - 2) * Math.min(progress + 1, 4) / 4, 8);
            if (loadStep >= 3) {
                flags2 &= ~0x40;
            }
            return;
        }
        GameUi.lines = levelTexts;
        // Outside play and the menu overlay, only phase 11 draws its screen and the HUD.
        if (levelPhase != 6 && levelPhase != 15) {
            if (levelPhase == 11) {
                GameUi.paintScreen(g);
                drawHud(g);
            }
            return;
        }
        GameUi.resetBuffer(cursorSprite);
        // During a dialogue the map is redrawn only when 0x10000 asks for it.
        if ((flags2 & 4) == 0 || (flags2 & 0x10000) != 0) {
            flags2 &= ~0x10000;
            GameUi.drawSlot(GameUi.mapLayer, g);
            if ((flags2 & 0x100000) != 0) {
                // The spotlight is drawn only in mode 0 during the reduced frame.
                if (saveData[3] == 0) {
                    // spotlight on the first marked entity
                    int colorIndex = level / 5;
                    for (int i = 0; i < 17; i++) {
                        Actor actor = entities[i];
                        if ((actor.stateBits & 8) != 0 && (actor.stateBits & 0x10000000) != 0) {
                            actor.posX = GameUi.layerXOffset + GameUi.slotData[26 * GameUi.mapLayer + 19]
                                    + (actor.mapX >> 8) - GameUi.slotData[26 * GameUi.mapLayer + 10] << 8;
                            actor.posY = GameUi.layerYOffset + GameUi.slotData[26 * GameUi.mapLayer + 20]
                                    + (actor.mapY >> 8) - GameUi.slotData[26 * GameUi.mapLayer + 11] << 8;
                            int packed = (actor.posX >> 8 & 0xffff) << 16 | actor.posY >> 8 & 0xffff;
                            int cx = packed >> 16;
                            short cy = (short) packed;
                            GraphicsUtil.setColor(g, markerColors[(colorIndex << 1) + 1] >> 16 & 0xff,
                                    markerColors[(colorIndex << 1) + 1] >> 8 & 0xff, markerColors[(colorIndex << 1) + 1] & 0xff);
                            int left = cx - 37;
                            int right = left + 74;
                            // Lines from the top of the screen to every x across the ellipse fill
                            // the beam.
                            for (int v = left; v < right; v++) {
                                g.drawLine(cx, 0, v, cy);
                            }
                            GraphicsUtil.setColor(g, markerColors[colorIndex << 1] >> 16 & 0xff,
                                    markerColors[colorIndex << 1] >> 8 & 0xff, markerColors[colorIndex << 1] & 0xff);
                            // Ellipse 74 by 22 centred under the actor.
                            g.fillArc(left, cy - 11, 74, 22, 0, 360);
                            break;
                        }
                    }
                }
            }
            for (int i = 0; i < 17; i++) {
                Actor actor = entities[i];
                // Actor.flags bit 0x100 draws a floor marker under actors that are not waiting.
                if ((actor.stateBits & 8) != 0 && (actor.flags & 0x100) != 0) {
                    if (actor.motionState != 3) {
                        int mx = GameUi.layerXOffset + GameUi.slotData[26 * GameUi.mapLayer + 19]
                                + (actor.mapX >> 8) - GameUi.slotData[26 * GameUi.mapLayer + 10] << 8;
                        int my = GameUi.layerYOffset + GameUi.slotData[26 * GameUi.mapLayer + 20]
                                + (actor.mapY >> 8) - GameUi.slotData[26 * GameUi.mapLayer + 11] << 8;
                        mx = mx >> 8;
                        my = my >> 8;
                        int frame;
                        // Mid-range kinds cycle through 4 frames, one step every 2 paints.
                        if (isMidRange(actor.kind)) {
                            frame = 5;
                            actor.mode--;
                            if (actor.mode == 0) {
                                actor.mode = 2;
                                actor.hitCount++;
                                if (actor.hitCount >= 4) {
                                    actor.hitCount = 0;
                                }
                            }
                        } else {
                            frame = 0;
                            actor.hitCount = 0;
                        }
                        GameUi.drawFrame(g, GameUi.areaX + mx, GameUi.areaY + my, frame, actor.hitCount, 0,
                                (byte[]) GameUi.cache[frameIndices[5]]);
                    }
                }
            }
            int count = drawCount;
            // sort the draw order by row, then by column
            for (int i = 0; i < count - 1; i++) {
                for (int j = i + 1; j < count; j++) {
                    int swap = 0;
                    int first = drawList[i];
                    int second = drawList[j];
                    int rowFirst = first >> 18 & 0x3ff;
                    int rowSecond = second >> 18 & 0x3ff;
                    if (rowFirst == rowSecond) {
                        // Within one screen row the larger map row is drawn first, since a smaller
                        // one is swapped behind.
                        if ((first >> 8 & 0x3ff) < (second >> 8 & 0x3ff)) {
                            swap = 1;
                        }
                    } else if (rowFirst > rowSecond) {
                        swap = 1;
                    }
                    if (swap != 0) {
                        drawList[i] = second;
                        drawList[j] = first;
                    }
                }
            }
            for (int i = 0; i < count; i++) {
                int index;
                if ((index = drawList[i] & 0xff) < 17) {
                    Actor actor = entities[index];
                    // Only actors markVisibleActors marked as near the view are drawn.
                    if ((actor.stateBits & 1) != 0) {
                        actor.posX = GameUi.layerXOffset + GameUi.slotData[26 * GameUi.mapLayer + 19]
                                + (actor.mapX >> 8) - GameUi.slotData[26 * GameUi.mapLayer + 10] << 8;
                        actor.posY = GameUi.layerYOffset + GameUi.slotData[26 * GameUi.mapLayer + 20]
                                + (actor.mapY >> 8) - GameUi.slotData[26 * GameUi.mapLayer + 11] << 8;
                        int ax = actor.posX >> 8;
                        int ay = actor.posY >> 8;
                        actor.animator.draw(g, ax, ay);
                        if (actor.timer != 2) {
                            // The overlay is drawn at anchor 0 of the body frame.
                            int anchor = actor.animator.getAnchor(0);
                            int ox = anchor >> 16;
                            actor.animator2.draw(g, ax + ox, ay + (short) anchor);
                            if ((actor.stateBits & 0x80000) != 0) {
                                // energy bar
                                anchor = actor.animator.getAnchor(1);
                                ox = anchor >> 16;
                                short oy = (short) anchor;
                                // Example: energy 960 fills 960 * 24 / 1920 = 12 pixels.
                                int barFill = actor.energy * 24 / 1920;
                                int bx = GameUi.areaX + ax + ox;
                                int by = GameUi.areaY + ay + oy;
                                bx -= 12;
                                GraphicsUtil.setColor(g, 46, 16, 54);
                                GraphicsUtil.fillRoundBorder(g, bx, by, 24, 6);
                                GraphicsUtil.fillRoundBorder(g, bx - 1, by + 1, 26, 4);
                                GraphicsUtil.setColor(g, 81, 73, 89);
                                GraphicsUtil.fillRoundBorder(g, bx + 1, by + 1, 22, 3);
                                int color;
                                // A fading actor's bar turns grey.
                                if ((actor.stateBits & 0x400000) != 0) {
                                    color = -8355712;
                                } else {
                                    color = actor.barColor;
                                }
                                GraphicsUtil.setColor(g, color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff);
                                GraphicsUtil.fillRoundBorder(g, bx + 1, by + 1, barFill - 2, 3);
                                if ((actor.stateBits & 0x800000) != 0) {
                                    // During a fill the grey part shows velocityX ahead of the
                                    // bar, never past 22 pixels.
                                    int dx = actor.velocityX * 22 / 1920;
                                    if (barFill + dx > 22) {
                                        dx = 22 - barFill;
                                    }
                                    GraphicsUtil.setColor(g, 128, 128, 128);
                                    GraphicsUtil.fillRoundBorder(g, bx + 1 + barFill, by + 1, dx, 3);
                                }
                                anchor = actor.animator.getAnchor(2);
                                int ix = anchor >> 16;
                                short iy = (short) anchor;
                                if ((actor.stateBits & 0xc00000) == 0) {
                                    int animId;
                                    int animFrame;
                                    // A waiting actor shows a blinking bubble with the icon of its
                                    // goal step.
                                    if ((actor.stateBits & 0x8000) == 0) {
                                        // speedLimit counts paint calls. Every 4th call toggles
                                        // aiState between 0 and 1.
                                        actor.speedLimit--;
                                        if (actor.speedLimit == 0) {
                                            actor.speedLimit = 4;
                                            actor.aiState++;
                                            if (actor.aiState >= 2) {
                                                actor.aiState = 0;
                                            }
                                        }
                                        GameUi.drawFrame(g, GameUi.areaX + ax + ix, GameUi.areaY + ay + iy, 134,
                                                actor.aiState, 0, (byte[]) GameUi.cache[frameIndices[3]]);
                                        animId = 134;
                                        animFrame = actor.aiState;
                                    } else {
                                        // A touched actor (0x8000) shows frame 18 for this one
                                        // paint.
                                        actor.stateBits &= ~0x8000;
                                        GameUi.drawFrame(g, GameUi.areaX + ax + ix, GameUi.areaY + ay + iy, 0, 18, 0,
                                                (byte[]) GameUi.cache[frameIndices[3]]);
                                        animId = 0;
                                        animFrame = 18;
                                    }
                                    int offset = GameUi.readPackedPoint(animId, animFrame,
                                            (byte[]) GameUi.cache[frameIndices[3]]);
                                    GameUi.drawFrame(g, GameUi.areaX + ax + (ix + (offset >> 16)),
                                            GameUi.areaY + ay + (iy + (short) offset), 0, 4 + (actor.goal - 2), 0,
                                            (byte[]) GameUi.cache[frameIndices[3]]);
                                } else if ((actor.stateBits & 0x400000) != 0) {
                                    // A fading actor shows the fade gauge, or the touch icon once,
                                    // and its zone effect.
                                    if ((actor.stateBits & 0x8000) != 0) {
                                        Actor.drawIcon(g, GameUi.areaX + ax + ix, GameUi.areaY + ay + iy);
                                        actor.stateBits &= ~0x8000;
                                    } else {
                                        GameUi.drawFrame(null, 0, 0, 0, 1, 0, (byte[]) GameUi.cache[frameIndices[3]]);
                                        GameUi.fillSector(g, GameUi.areaX + ax + ix, GameUi.areaY + ay + iy, GameUi.maxX,
                                                GameUi.maxX, 0, 256, -11450023);
                                        int inner = GameUi.maxX - 6;
                                        GameUi.fillSector(g, GameUi.areaX + ax + ix, GameUi.areaY + ay + iy, inner, inner,
                                                64, actor.speedStep, -12858408);
                                        GameUi.drawFrame(g, GameUi.areaX + ax + ix, GameUi.areaY + ay + iy, 0, 1, 0,
                                                (byte[]) GameUi.cache[frameIndices[3]]);
                                    }
                                    drawSprite(g, actor.slot);
                                } else if ((actor.stateBits & 0x800000) != 0) {
                                    if ((actor.stateBits & 0x8000) != 0) {
                                        Actor.drawIcon(g, GameUi.areaX + ax + ix, GameUi.areaY + ay + iy);
                                        actor.stateBits &= ~0x8000;
                                    }
                                    drawSprite(g, actor.slot);
                                }
                            } else if ((actor.stateBits & 0x200000) != 0) {
                                GameUi.drawFrame(null, 0, 0, 0, 1, 0, (byte[]) GameUi.cache[frameIndices[3]]);
                                anchor = actor.animator.getAnchor(2);
                                int ix = anchor >> 16;
                                short iy = (short) anchor;
                                GameUi.fillSector(g, GameUi.areaX + ax + ix, GameUi.areaY + ay + iy, GameUi.maxX,
                                        GameUi.maxX, 0, 256, -11450023);
                                int inner = GameUi.maxX - 6;
                                GameUi.fillSector(g, GameUi.areaX + ax + ix, GameUi.areaY + ay + iy, inner, inner, 64,
                                        actor.speedStep, -12858408);
                                GameUi.drawFrame(g, GameUi.areaX + ax + ix, GameUi.areaY + ay + iy, 0, 1, 0,
                                        (byte[]) GameUi.cache[frameIndices[3]]);
                                drawSprite(g, actor.slot);
                            } else if ((actor.stateBits & 0x2000000) != 0 && actor.motionState == 0) {
                                // "+value" popup text
                                int lineH = GameUi.fontHeight(2) - 4;
                                int textW = GameUi.drawChar(null, '+', 0, 0, 2, true)
                                        + GameUi.drawNumber(null, actor.lastRow, 0, 0, 0, 2);
                                // exitX << 8 >> 8 sign-extends the low 24 bits.
                                int px = GameUi.layerXOffset + GameUi.slotData[26 * GameUi.mapLayer + 19]
                                        + (exitX << 8 >> 8) - GameUi.slotData[26 * GameUi.mapLayer + 10] << 8;
                                int py = GameUi.layerYOffset + GameUi.slotData[26 * GameUi.mapLayer + 20]
                                        + (exitY << 8 >> 8) - GameUi.slotData[26 * GameUi.mapLayer + 11] << 8;
                                int tx = px >> 8;
                                int ty = py >> 8;
                                int nextX = GameUi.drawChar(g, '+', tx - (textW >> 1), ty - lineH, 2, true);
                                GameUi.drawNumber(g, actor.lastRow, nextX, ty - lineH, 0, 2);
                            }
                        }
                    }
                }
            }
            for (int i = 0; i < 16; i++) {
                Actor actor = entities[i + 1];
                if ((actor.stateBits & 8) != 0) {
                    // Actors with their menu open (0x100000 and timer 1) draw the four option
                    // panels at anchors 3 to 6.
                    if ((actor.stateBits & 1) != 0 && (actor.stateBits & 0x100000) != 0 && actor.timer == 1) {
                        int ax = actor.posX >> 8;
                        int ay = actor.posY >> 8;
                        for (int part = 3; part <= 6; part++) {
                            int anchor = actor.animator.getAnchor(part);
                            int ox = anchor >> 16;
                            short oy = (short) anchor;
                            int frame;
                            // Adding 8 selects the dimmed variant. Part 4 dims when groupCapacity equals
                            // groupUsed for the actor's goal. Parts 5 and 6 dim when bonusX or bonusY
                            // is zero.
                            if (part == 4) {
                                frame = 4 + (actor.goal - 2);
                                if (groupCapacity[actor.goal] == groupUsed[actor.goal]) {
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
                            ActorSprite panel = (ActorSprite) bars[2 + (part - 3)];
                            if (!panel.active) {
                                if (frame > 9) {
                                    // The highlighted option uses frame 1, others 0; dimmed panels
                                    // use 3 and 2.
                                    panel.setFrameIndex(-1, actor.heading == part - 3 ? 3 : 2);
                                } else {
                                    panel.setFrameIndex(-1, actor.heading == part - 3 ? 1 : 0);
                                }
                            }
                            panel.paint(g, 0, ax + ox, ay + oy, 0, 0, cursorSprite);
                            int fx = ox + panel.getOffsetX();
                            int fy = oy + panel.getOffsetY();
                            GameUi.drawFrame(g, GameUi.areaX + ax + fx, GameUi.areaY + ay + fy, 0, frame, 0,
                                    (byte[]) GameUi.cache[frameIndices[3]]);
                        }
                    }
                }
            }
            // Borders and HUD are drawn over the actors.
            GameUi.paintBorders(g);
            drawHud(g);
        }
        if ((flags2 & 4) != 0) {
            // The dialogue box sits just above the bottom of the view.
            drawHeader(g, GameUi.viewHeight - (GameUi.dialogueHeight + 1));
        }
        // Event 15 re-centres an area of height widgetData[54] and returns before the corner
        // bars.
        if (levelPhase == 15) {
            GameUi.viewWidth = savedViewWidth;
            GameUi.viewHeight = GameUi.widgetData[54];
            GameUi.areaY = GameUi.screenHeight - GameUi.viewHeight >> 1;
            GameUi.paintScreen(g);
            return;
        }
        int w = GameController.screenWidth;
        int h = GameController.screenHeight;
        EntityTable drawingSurface = cursorSprite;
        // Softkey bars are drawn in the bottom corners of the whole screen.
        if (GameUi.pendingSlotB != -1) {
            int y = h - barRight.contentHeight;
            barRight.paint(g, 0, 0, y, 0, 0, drawingSurface);
        }
        if (GameUi.pendingSlotA != -1) {
            int x = w - barLeft.contentWidth;
            int y = h - barLeft.contentHeight;
            barLeft.paint(g, 0, x, y, 0, 0, drawingSurface);
        }
    }

    /**
     * Points barLeft and barRight back at bars 0 and 1.
     */
    private static void bindBarSprites() {
        barLeft = (ActorSprite) bars[0];
        barRight = (ActorSprite) bars[1];
    }

    /**
     * Chooses the softkey bars: during a dialogue the left one with animation 1, else the right
     * one with animation 3, except in level 23.
     */
    private static void updateBarVisibility() {
        GameUi.pendingSlotB = -1;
        GameUi.pendingSlotA = -1;
        if ((flags2 & 4) != 0) {
            GameUi.pendingSlotB = 1;
        } else if (181 + level != 204) {
            GameUi.pendingSlotA = 3;
        }

        barLeft.setVisible(GameUi.pendingSlotA != -1);
        barRight.setVisible(GameUi.pendingSlotB != -1);

        // The animation is set only when it differs, and the bar is then painted once without
        // graphics.
        if (GameUi.pendingSlotB != -1 && GameUi.pendingSlotB != barRight.index) {
            barRight.setAnimation(GameUi.pendingSlotB);
            barRight.paint(null, 4, 0, 0, 0, 0, null);
        }
        if (GameUi.pendingSlotA != -1 && GameUi.pendingSlotA != barLeft.index) {
            barLeft.setAnimation(GameUi.pendingSlotA);
            barLeft.paint(null, 4, 0, 0, 0, 0, null);
        }
    }

    /**
     * Restarts the spawn clock, the round counters and the queue, and sets the gauge running.
     */
    private static void resetRoundState() {
        spawnTimer = 0;
        // Sets 0x100 (gauge running) and clears 0x400 (gauge ran out).
        flags2 = (flags2 |= 0x100) & ~0x400;
        roundNumber = 0;
        roundTimer = 0;
        spawnQueueTop = -1;
    }

    /**
     * Stores the level result. In mode 0 a win reaching field 2 raises the saved option counts by
     * fields 6 and 7 and a higher cash becomes the best score; in mode 1 a higher cash becomes the
     * record and sets flag 0x200000.
     */
    private static void updateRecord(boolean levelWon) {
        if (saveData[3] == 0) {
            if (levelWon) {
                if (cash >= levelCell(level, 2)) {
                    saveData[21] = (byte) (bonusX + levelCell(level, 6));
                    saveData[22] = (byte) (bonusY + levelCell(level, 7));
                }
                // stored best score, little-endian
                int bestScore = ((saveData[23 + (level << 2) + 3] & 0xff) << 24)
                        + ((saveData[23 + (level << 2) + 2] & 0xff) << 16)
                        + ((saveData[23 + (level << 2) + 1] & 0xff) << 8)
                        + (saveData[23 + (level << 2)] & 0xff);
                if (cash > bestScore) {
                    GameUi.writeInt(saveData, 23 + (level << 2), cash);
                    return;
                }
            }
        } else {
            // Mode 1 records start at byte 7. Example: level 21 reads bytes 11 to 14.
            int score = ((saveData[7 + (level - 20 << 2) + 3] & 0xff) << 24)
                    + ((saveData[7 + (level - 20 << 2) + 2] & 0xff) << 16)
                    + ((saveData[7 + (level - 20 << 2) + 1] & 0xff) << 8)
                    + (saveData[7 + (level - 20 << 2)] & 0xff);
            if (cash > score) {
                GameUi.writeInt(saveData, 7 + (level - 20 << 2), cash);
                // Bit 0x200000 makes the result screen show text 9.
                flags2 |= 0x200000;
            }
        }
    }

    /**
     * Clears slot pairs from count upward, then fills slotStates with the level's wave entries: in
     * order in mode 0, a random pick from a level range in mode 1.
     */
    private static void initEntries(int count) {
        for (int i = count << 1; i < attackPoints.length; i++) {
            reachableTiles[i] = -1;
            lowerLimits[i] = -1;
            attackPoints[i] = -1;
            defensePoints[i] = -1;
            colTable[i] = -1;
            depthTable[i] = -1;
            keyTiles[i] = -1;
            laneOffsets[i] = -1;
        }
        // Every wave slot is reset before the new entries are written.
        for (int i = 0; i < slotStates.length; i++) {
            slotStates[i] = -1;
        }
        // Level 23 has no wave entries.
        if (181 + level == 204) {
            return;
        }
        int entryCount = levelCell(level, 8);
        if (saveData[3] == 0) {
            int earlierEntries = 0;
            for (int i = 0; i < level; i++) {
                earlierEntries += levelCell(i, 8);
            }
            // Each entry is 10 bytes of spawnEntries, placed after all earlier levels' entries. If
            // levels 0 and 1 have 3 and 4 entries, level 2 starts at 70.
            int offset = earlierEntries * 10;
            int i = 0;
            while (i < entryCount) {
                slotStates[i] = offset;
                i++;
                offset += 10;
            }
        } else {
            // Fields 13 and 14 give the first and last level (one-based) of the range to draw
            // from.
            int firstLevel = levelCell(level, 13) - 1;
            int lastLevel = levelCell(level, 14) - 1;
            int skipped = 0;
            for (int i = 0; i < firstLevel; i++) {
                skipped += levelCell(i, 8);
            }
            int rangeStart = skipped * 10;
            int range = 0;
            for (int i = firstLevel; i < lastLevel; i++) {
                range += levelCell(i, 8);
            }
            // pick distinct random entries from the level range
            int filled = 0;
            // Draws until entryCount distinct entries are found, rejecting repeats and entries
            // whose kind byte passes isMidRange. The range must hold at least that many eligible
            // entries, or this never ends.
            do {
                int entry = rangeStart + GameUi.randomIndex(range) * 10;
                int k;
                for (k = 0; k < slotStates.length && slotStates[k] != entry; k++) {
                }
                // k equal to the length means no slot already holds this entry.
                if (k == slotStates.length && !isMidRange(spawnEntries[entry + 1])) {
                    slotStates[filled] = entry;
                    filled++;
                }
            } while (filled < entryCount);
        }
        spawnedCount = 0;
        // The first interval starts the spawn clock.
        nextSpawnTime = computeSlot(true);
    }

    /**
     * Returns the next spawn interval in frames, a slot count times 16. Mode 0 reads byte 0 of the
     * current wave entry; mode 1 starts with 1 and then shrinks from level field 11 toward field
     * 12.
     */
    private static int computeSlot(boolean first) {
        int slot;
        if (saveData[3] == 0) {
            slot = getTileIndex(0, spawnedCount) & 0xff;
        } else if (first) {
            slot = 1;
        } else if ((slot = levelCell(level, 11) - selectedSlot) < levelCell(level, 12)) {
            // Example: field 11 equal to 10 and field 12 equal to 4 give intervals of 10, 9, 8 and
            // so on, never below 4.
            slot = levelCell(level, 12);
        } else {
            selectedSlot++;
        }
        return slot << 4;
    }

    /**
     * Sums the 20 best scores of levels 0 to 19, stored in bytes 23 to 102.
     */
    private static int recordChecksum() {
        int offset = 0;
        int sum = 0;
        int i = 0;
        while (i < 20) {
            sum += ((saveData[offset + 23 + 3] & 0xff) << 24) + ((saveData[offset + 23 + 2] & 0xff) << 16)
                    + ((saveData[offset + 23 + 1] & 0xff) << 8) + (saveData[offset + 23] & 0xff);
            i++;
            offset += 4;
        }
        return sum;
    }

    /**
     * Places a new actor in the first free slot 1 to 16 and returns that slot.
     */
    private static int spawnSprite(int heading, int spawnType, int x, int y, int skillEnergy) {
        int i = 0;
        int slot;
        while (true) {
            if (i >= 16) {
                slot = -1;
                break;
            }
            if ((entities[i + 1].stateBits & 8) == 0) {
                slot = i + 1;
                break;
            }
            i++;
        }
        Actor actor = entities[slot];
        gridCells[0] = x << 8;
        gridCells[1] = y << 8;
        gridCells[2] = 1;
        gridCells[3] = spawnType;
        // Ids are the slot plus 10000.
        gridCells[4] = slot + 10000;
        gridCells[5] = skillEnergy;
        gridCells[6] = heading;
        actor.loadState(gridCells);
        // The actor's head sprite slot picks the cached resource of its animator.
        setSampleBuffer(actor.timer, actor.entityIndex, frameIndices[actor.headSprite]);
        actor.respawn();
        return slot;
    }

    private static void markVisibleActors() {
        // Each view rectangle takes 26 ints in slotData; entries 10 to 13 of the current one give
        // the visible area.
        int t = 26 * GameUi.mapLayer;
        int areaX = GameUi.slotData[t + 10] - 72;
        int areaY = GameUi.slotData[t + 11] - 72;
        // areaX is already 72 less than the rectangle's x, so adding 144 places the right edge 72
        // past the rectangle; the result is a 72-unit margin (three 24-unit cells) on every side.
        int areaR = areaX + GameUi.slotData[t + 12] + 72 + 72;
        int areaB = areaY + GameUi.slotData[t + 13] + 72 + 72;
        for (int i = 0; i < 16; i++) {
            entities[i + 1].stateBits &= ~1;  // clear the in-view bit
        }
        for (int i = 0; i < 16; i++) {
            Actor actor;
            if (((actor = entities[i + 1]).stateBits & 8) == 0) {
                continue;  // slot not in use
            }
            // + binds tighter than >>, so the frame box is added before the fixed-point shift
            // down to whole units.
            int ux1 = actor.mapX + actor.animator.pose[0] >> 8, uy1 = actor.mapY + actor.animator.pose[1] >> 8;
            int ux2 = actor.mapX + actor.animator.pose[2] >> 8, uy2 = actor.mapY + actor.animator.pose[3] >> 8;
            // The overlap test is inclusive, so an actor that only touches the margin's edge is
            // still marked as in view.
            if (ux1 <= areaR && uy1 <= areaB && ux2 >= areaX && uy2 >= areaY) {
                actor.stateBits |= 1;
            }
        }
    }

    /**
     * Level rows are 18 shorts. Example: level 2 field 8 is entry 44.
     */
    static int levelCell(int row, int field) {
        return levelRows[(row * 18) + field];
    }

    /**
     * Reads byte cellId of the wave entry assigned to slot layer.
     */
    static int getTileIndex(int cellId, int layer) {
        // spawnEntries holds signed bytes, so cells above 127 come back negative; callers mask with
        // 255 when they need 0..255.
        return spawnEntries[slotStates[layer] + cellId];
    }

    /**
     * Kind rows are 23 shorts. Example: kind 3 field 1 is entry 70.
     */
    static int getObjectCell(int objId, int field) {
        return kindRows[(objId * 23) + field];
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

    /**
     * Fills the eight option pairs of slot for a kind from the kind's fields, skipping slots
     * already set.
     */
    private static void initSlots(int slot, int type) {
        if (reachableTiles[slot << 1] != -1) {
            return;  // already initialized
        }
        // The random spread depends on the type: 6 for types 12 to 19, 8 for types 4 to 11, and 5
        // for all others.
        fillSlot(slot, type, 7, isHighRange(type) ? 6 : (isLowRange(type) ? 8 : 5), reachableTiles);
        fillSlot(slot, type, 5, isHighRange(type) ? 10 : (isLowRange(type) ? 8 : 5), lowerLimits);
        // Attack points pick from 4 values, defense points from 8.
        fillSlot(slot, type, 9, 4, attackPoints);
        fillSlot(slot, type, 11, 8, defensePoints);
        // The first branch takes types 12 to 19 and types above 23. The else branch takes types up
        // to 11 and types 20 to 23.
        if ((type > 4 && (type < 20 || type > 23)) && !isLowRange(type)) {
            // Types above 25 reach this point but fill neither keyTiles nor colTable/depthTable.
            if (isSpecialKind(type) || isHighRange(type)) {
                fillSlot(slot, type, 17, isSpecialKind(type) ? 2 : 4, keyTiles);
            }
        } else {
            fillSlot(slot, type, 13, 4, colTable);
            fillSlot(slot, type, 15, 2, depthTable);
        }
        // laneOffsets is filled only for object types 4 to 19.
        if (isHighRange(type) || isLowRange(type)) {
            fillSlot(slot, type, 19, 0xb, laneOffsets);
        }
    }

    private static void fillSlot(int slot, int type, int field, int mod, int[] arr) {
        int i = slot << 1;
        int v;
        // -2 picks a random value, -3 a random value unlike the first one, -4 repeats the first
        // one. Only the first entry treats -2 as a random pick; the second entry handles only -3
        // and -4 and copies any other value, -2 included, as it stands.
        arr[i] = (v = getObjectCell(type, field)) == -2 ? GameUi.randomIndex(mod) : v;
        if ((v = getObjectCell(type, field + 1)) == -3) {
            // The loop ends only when randomIndex can return a value other than the first one;
            // every caller passes a mod of at least 2.
            while ((v = GameUi.randomIndex(mod)) == arr[i]) {
            }
        } else if (v == -4) {
            v = arr[i];
        }
        arr[i + 1] = v;
    }

    /**
     * Cleanup for a screen shown over the level, run when it ends.
     */
    static void releaseResources() {
        GameUi.lines = GameUi.backupLines;
        leftMarker = rightMarker = null;
        // Bit 32768 of flags2 blocks both release branches. Bits 8192 and 16384 are tested on
        // their own, so both branches can run in one call.
        if ((flags2 & 8192) != 0 && (flags2 & 32768) == 0) {
            upMarker = downMarker = null;
            // Samples from slot 47 go, and those not listed for group 26.
            releaseFrom(47);
            releaseUnused(0x1a);
            GameUi.clearResources();
        }
        if ((flags2 & 16384) != 0 && (flags2 & 32768) == 0) {
            releaseFrom(47);
            releaseUnused(0x1a);
            if (focusedItem != null) {
                focusedItem.reset();
                focusedItem = null;
            }
        }
        if (effectAnimator != null) {
            effectAnimator.release();
            effectAnimator = null;
        }
        if (activeItem != null) {
            activeItem.reset();
            activeItem = null;
        }
        if (portraitFrames != null) {
            FlagTable.releaseImage(portraitFrames);
            portraitFrames = null;
        }
        // The caches are released and flushed last, after every object above has been disposed or
        // set to null.
        GameUi.unloadScreen();
        GameUi.resetState();
    }

    /**
     * Sets up the screen of the new GameController.stage: items, markers, animators and texts. A
     * set widgetData[0x17] also starts the ticker.
     */
    static int handleStateChange(int arg) {
        // Only stages 5 and 11 replace the returned value; every other stage returns arg
        // unchanged.
        int result = arg;
        switch (GameController.stage) {
            case 1:
                // Bit 0 of shakeAmount is set by packState, so after a stored save stage 1 writes
                // 3 into widgetData[0].
                if ((shakeAmount & 1) != 0) {
                    GameUi.widgetData[0] = 3;
                }
                break;
            case 4:
                {
                    // Loads resource 0x51 of type 0 into frame id 1.
                    GameUi.frameIds[1] = GameUi.loadCached(0x51, -1, 0, null);
                    GameUi.widgetData[0x20] = 125;
                }
                break;
            case 5:
                // Gives 2, or 6 when gameMode is not zero.
                result = 2 + (gameMode != 0 ? 4 : 0);
                break;
            case 7:
                // Label item 0x1c for stage 7.
                activeItem = new BaseItem(0x1c);
                // The checksum of the score area is saved at offset 117, the same place stage 20
                // later uses for the score.
                GameUi.writeInt(saveData, 117, recordChecksum());
                break;
            case 8:
                {
                    String app = GameController.midlet.getAppProperty("MIDlet-Description");
                    // No break follows, so stage 8 also pushes the two layers that stages 9 and 10
                    // push.
                    GameUi.replaceLine("~1", app, app.length());
                }
                // fall through
            case 9:
            case 10:
                // Both arrows are sprites with action 5.
                rightMarker = (ActorSprite) newLayerWith(5);
                leftMarker = (ActorSprite) newLayerWith(5);
                break;
            case 11:
                result = 0x0b;
                break;
            case 12:
                {
                    String app = GameController.midlet.getAppProperty("MIDlet-Description");
                    GameUi.replaceLine("~1", app, app.length());
                    GameUi.replaceLine("~1", app, app.length());
                    String ver = GameController.midlet.getAppProperty("MIDlet-Version");
                    GameUi.replaceLine("~2", ver, ver.length());
                    // Copies widgetData[0x0E] into the first page index.
                    GameUi.widgetData[0x13] = GameUi.widgetData[0x0E];
                }
                break;
            case 19:
                {
                    // The world map animator draws from sample slot 75, drawn once without
                    // graphics to lay it out.
                    effectAnimator = new Animator();
                    effectAnimator.data = (byte[]) GameUi.cache[frameIndices[0x04b]];
                    effectAnimator.selectAnimation(0);
                    effectAnimator.draw(null, 0, 0);
                    activeItem = new BaseItem(0x12);
                    // The picker starts at the level stored in the save.
                    chosenLevel = saveData[19];
                    GameUi.swapLines(true);
                    // Writes the targets and record of the highlighted level for the screen.
                    storeSelectedRecord();
                    rightMarker = (ActorSprite) newLayerWith(5);
                    leftMarker = (ActorSprite) newLayerWith(5);
                }
                break;
            case 20:
                // Label item 0 for the result screen.
                activeItem = new BaseItem(0);
                // When saveData[3] is zero, the counters and level row fields 3 to 7 are saved as
                // single bytes, so higher bits are lost. Otherwise only the score and departureCount
                // are written.
                if (saveData[3] == 0) {
                    GameUi.writeInt(saveData, 117, cash);
                    GameUi.writeShort(saveData, 103, (short) departureCount);
                    GameUi.writeShort(saveData, 105, (short) queuedBatch);
                    saveData[107] = (byte) exitCount;
                    saveData[108] = (byte) levelCell(level, 3);
                    saveData[109] = (byte) levelCell(level, 4);
                    saveData[110] = (byte) levelCell(level, 5);
                    saveData[111] = (byte) levelCell(level, 6);
                    saveData[112] = (byte) levelCell(level, 7);
                } else {
                    GameUi.writeInt(saveData, 117, cash);
                    GameUi.writeShort(saveData, 103, (short) departureCount);
                }
                break;
            case 21:
                GameUi.widgetData[4] = 1;
                break;
            case 22:
                // Falls through, so stage 22 always starts from link index 0.
                stage = 0;
                // fall through
            case 23:
            case 24:
            case 25:
                {
                    // The page index goes to widgetData[12], which the caption lookup reads.
                    GameUi.widgetData[12] = stage;
                    moreGamesFlags &= ~4;
                    GameUi.widgetData[9] = 0xff000000;
                    // With bit 2 of moreGamesFlags set, index 0 uses the 'o' image and the stored
                    // moreGamesBgColor, and later indexes shift down by one letter.
                    if (stage == 0 && (moreGamesFlags & 2) != 0) {
                        portraitFrames = (ImageFrames) loadResource('o', "GMG/", ".png");
                        moreGamesFlags |= 4;
                        GameUi.widgetData[9] = moreGamesBgColor;
                    }
                    boolean load = false;
                    char suffix = 0;
                    if ((moreGamesFlags & 2) == 0) {
                        load = true;
                        // Without bit 2, index 2 picks suffix 'c'; with bit 2, it picks 'b'.
                        suffix = (char) ('a' + stage);
                    } else if (stage > 0) {
                        load = true;
                        suffix = (char) ('a' + stage - 1);
                    }
                    if (load) {
                        // The folder is numbered from 1, so page 0 gives "GMG/l1/".
                        String dir = new StringBuffer().append("GMG/l").append((GameUi.language + 1)).append("/").toString();
                        portraitFrames = (ImageFrames) loadResource(suffix, dir, ".png");
                        byte[] labelData = (byte[]) loadResource('t', dir, ".txt");
                        // The text resource is split into one label per line; if the resource is
                        // missing, labels is set to null.
                        if (labelData != null) {
                            labels = FlagTable.split(new String(labelData), "\n");
                        } else {
                            labels = null;
                        }
                    }
                }
                rightMarker = (ActorSprite) newLayerWith(5);
                leftMarker = (ActorSprite) newLayerWith(5);
                // Mode 2 makes the page selectable with widgetData[0] 0x21.
                if (gameMode == 2) {
                    GameUi.widgetData[0] = 0x21;
                    GameUi.widgetData[1] = 5;
                    GameUi.widgetData[3] = 5;
                } else {
                    GameUi.widgetData[1] = 5;
                    GameUi.widgetData[3] = 2;
                }
                break;
            case 27:
            case 28:
            case 29:
            case 30:
                // The in-level menu stages start with these two widget values at 0.
                GameUi.widgetData[0x20] = 0;
                GameUi.widgetData[0x21] = 0;
                break;
            case 31:
                {
                    Actor target = entities[0].linkedActor;
                    int id = target.phase, kind = target.kind;
                    int category = target.slot, state = target.burst;
                    // Loads resource 0x52 as the stage 31 backdrop, which paintOverlay tiles.
                    GameUi.frameIds[0] = GameUi.loadCached(0x52, -1, 0, null);
                    // Copies the linked target's fields into the option-screen state that
                    // loadOptions and handleOptionInput read.
                    targetPhase = id;
                    targetKind = kind;
                    targetSlot = category;
                    targetBurst = state;
                    downMarker = (ActorSprite) newLayerWith(5);
                    upMarker = (ActorSprite) newLayerWith(5);
                    // viewX 0 holds input back until it reaches 3.
                    viewX = 0;
                    viewWidth = 0;
                    if (frameValue(targetSlot, 0) == 2) {
                        // Layers are counted from id 4, so an id of 4 reads layer 0. The result is
                        // masked to 0..255, which turns the byte -1 into 255.
                        emptyMask = getTileIndex(9, targetPhase - 4) & 255;
                    } else {
                        emptyMask = frameValue(targetSlot, 5) & 255;
                    }
                    // Loads the preview values of the options.
                    loadOptions();
                    viewY = 0;
                    blinkPhase = 0;
                    blinkRate = 1;
                    // -524289 is ~524288, so this clears only bit 19 of widgetData[2].
                    GameUi.widgetData[2] &= -524289;
                }
                break;
            case 32:
                {
                    Actor target = entities[0].linkedActor;
                    int id = target.phase, kind = target.kind;
                    // The second entry of the target's attackPoints pair is chosen when bit 32 of
                    // its burst bits is set.
                    int type = attackPoints[(id << 1) + ((target.burst & 32) != 0 ? 1 : 0)];
                    // A -1 entry is passed on unchanged; any other value is offset by 416, so 3
                    // becomes 419.
                    loadSample(0x49, 0x49, type == -1 ? -1 : type + 416);
                    // Board and pointer share sample 0x49, showing animations 0 and 0x0b.
                    hitAnimator.data = (byte[]) GameUi.cache[frameIndices[0x049]];
                    hitAnimator.selectAnimation(0);
                    missAnimator.data = (byte[]) GameUi.cache[frameIndices[0x049]];
                    missAnimator.selectAnimation(0x0b);
                    int idx;
                    // Index 423 is used when kind lies in 4 to 11, and 422 otherwise.
                    if (!isLowRange(kind) && !isLowRange(kind)) {
                        idx = 422;
                    } else {
                        idx = 423;
                    }
                    loadSample(0x4a, 0x4a, idx);
                    for (int j = 0; j < 5; j++) {
                        hitAnimator.getVertex(j, spawnTable[j], 0);
                        int[] set = spawnTable[j];
                        // getVertex fills each row in 8.8 fixed point, and shifting by 8 brings
                        // it to whole units.
                        set[0] >>= 8;
                        set[1] >>= 8;
                        set[2] >>= 8;
                        set[3] >>= 8;
                    }
                    // Drawing with null graphics only measures the frame into GameUi.minX..maxY.
                    GameUi.drawFrame(null, 0, 0, 0, 1, 0, (byte[]) GameUi.cache[frameIndices[2]]);
                    // The board's base y is the measured height of HUD frame 1.
                    resultCode = GameUi.maxY;
                    hitMask = 0;
                    hitChance = 1;
                    GameUi.resetState();
                    // Grid item 0 painted under the board.
                    focusedItem = new BaseItem(0);
                }
                break;
            default:
                break;
        }
        // Runs after every stage's setup. A nonzero widgetData[0x17] picks text t, starts it at
        // the right screen edge and stores its negative width, both in fixed point.
        if (GameUi.widgetData[0x17] != 0) {
            int t = GameUi.widgetData[0x17] - 1;
            // Bit 16 is set above the low 16 bits of the text index.
            GameUi.widgetData[0x1f] = 0x10000 | (t & 0xFFFF);
            GameUi.widgetData[0x1e] = 0;
            GameUi.widgetData[0x1c] = GameUi.screenWidth << 8;
            GameUi.widgetData[0x1d] = -(GameUi.stringWidth(GameUi.widgetData[4], GameUi.lines[t + GameUi.widgetData[0x1e]]) << 8);
        }
        return result;
    }

    /**
     * Passes a key to the current stage's handler. key is the raw code (-6, -7 and 8 are tested),
     * fire and back are the decoded actions. It returns what the stage handler returns, true on
     * stages 31 and 32, and false otherwise.
     */
    static boolean handleKeyEvent(int key, boolean fire, boolean back) {
        // Runs only with bit 256 of widgetData[2] set and key 0. The key state must equal 2 or 4
        // exactly, so combined keys move nothing. The step is consumed by clearing its bit.
        if ((GameUi.widgetData[2] & 256) != 0 && key == 0) {
            if (GameUi.keyState == 2) {
                GameUi.widgetData[0x15]--;
                if (GameUi.widgetData[0x15] <= 0) {
                    GameUi.widgetData[0x15] = 0;
                }
                markFlag(GameUi.widgetData[0x15]);
                GameUi.keyState &= ~2;
            } else if (GameUi.keyState == 4) {
                GameUi.widgetData[0x15]++;
                // Clamped to the last entry, so with 3 entries, moving down from index 2 stays at
                // 2.
                if (GameUi.widgetData[0x15] >= GameUi.textScroller.totalItems) {
                    GameUi.widgetData[0x15] = GameUi.textScroller.totalItems - 1;
                }
                markFlag(GameUi.widgetData[0x15]);
                GameUi.keyState &= ~4;
            }
        }
        switch (GameController.stage) {
            case 2:
            case 16:
                // Stages 2 and 16 set the text page on fire.
                reloadScene(fire);
                break;
            case 4:
                // Key codes -7 and 8 are treated as the same action in every stage below, and -6
                // as a separate one.
                if (key == -7 || key == 8) {
                    // Bit 2 of widgetData[0x35] asks for the stage to end.
                    GameUi.widgetData[0x35] |= 2;
                }
                break;
            case 5:
                return setDefaultAction(fire);
            case 6:
                return handleConfirm(fire);
            case 8:
            case 9:
            case 10:
                // Stages that return here skip the fire and back handling that follows the switch.
                return moveCursor(GameUi.keyState == 8, GameUi.keyState == 16);
            case 11:
                if (fire) {
                    // Stores the target state of the highlighted entry; without fire, stage 11
                    // falls through to the checks below.
                    GameUi.widgetData[0] = GameUi.textScroller.itemFlags[GameUi.widgetData[0x15]];
                    GameUi.widgetData[0x35] |= 2;
                    return true;
                }
                break;
            case 14:
                // Stages 14 and 15 return whether fire was pressed.
                handleOption(fire);
                return fire;
            case 15:
                handleFlag(fire);
                return fire;
            case 19:
                return adjustLevel(key == -6, key == -7 || key == 8, GameUi.keyState == 8, GameUi.keyState == 16);
            case 20:
                return chooseAction(key == -7 || key == 8);
            case 22:
            case 23:
            case 24:
            case 25:
                // The link pages always return false through the end of the method.
                handleMoreGamesInput(key == -7 || key == 8, key == -6, GameUi.keyState == 8, GameUi.keyState == 16);
                break;
            case 27:
                return initDefaultState(fire);
            case 31:
                handleOptionInput(key == -7 || key == 8, GameUi.keyState == 8, GameUi.keyState == 16);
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
            switch (GameController.stage) {
                case 3:
                case 17:
                    // Inside this case the stage is 3 or 17, so the third argument is always false
                    // here; in case 28 below it is always true.
                    handleSoftkeys(true, false, GameController.stage == 28);
                    break;
                case 18:
                    clearSelection();
                    break;
                case 28:
                    handleSoftkeys(true, false, GameController.stage == 28);
                    break;
                case 29:
                    // Stage 29 returns the level to phase 2, stage 30 to phase 3, when the menu
                    // closes.
                    returnPhase = 2;
                    break;
                case 30:
                    returnPhase = 3;
                    break;
                default:
                    break;
            }
            return false;
        }
        if (back) {
            switch (GameController.stage) {
                case 3:
                case 17:
                    handleSoftkeys(false, true, GameController.stage == 28);
                    break;
                case 28:
                    handleSoftkeys(false, true, GameController.stage == 28);
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Draws the ticker strip first when asked and when widgetData[23] is set, then the overlay for the
     * current state. yOffset stays 0 except when state 19 falls through to the arrow drawing.
     */
    static void paintOverlay(Graphics graphics, boolean withTicker) {
        int yOffset = 0;
        if (withTicker && GameUi.widgetData[23] != 0) {
            // scrolling ticker line at the bottom of the screen
            int font;
            int lineHeight = GameUi.fontHeight(font = GameUi.widgetData[4]);
            GameUi.lineSpacing(font);
            // widgetData[31] packs the ticker line count in its high 16 bits and the first ticker text
            // index in its low 16 bits.
            int lineCount = GameUi.widgetData[31] >> 16;
            int tickerY = GameUi.viewHeight - 24 + (24 - lineHeight >> 1);
            // widgetData[28] is the ticker x in 8.8 fixed point, so subtracting 1024 scrolls it 4 pixels
            // per call.
            GameUi.widgetData[28] -= 1024;
            // widgetData[29] holds minus the text width, also in 8.8. Once the line has fully left on
            // the left side, the next line starts at the right edge, wrapping to the first after
            // lineCount lines. A width of 80 gives a limit of -20480.
            if (GameUi.widgetData[28] < GameUi.widgetData[29]) {
                GameUi.widgetData[30]++;
                if (GameUi.widgetData[30] >= lineCount) {
                    GameUi.widgetData[30] = 0;
                }
                GameUi.widgetData[28] = GameUi.viewWidth << 8;
                GameUi.widgetData[29] = -GameUi.stringWidth(font,
                        GameUi.lines[(GameUi.widgetData[31] & 0xffff) + GameUi.widgetData[30]]) << 8;
            }
            int tickerX = GameUi.widgetData[28] >> 8;
            GameUi.drawText(graphics, GameUi.widgetData[30] + (GameUi.widgetData[31] & 0xffff), tickerX, tickerY, 0, 0,
                    0, font);
            int barY = GameUi.areaY + GameUi.viewHeight - 24 + 2;
            GraphicsUtil.setColor(graphics, 64, 48, 0);
            if (GameUi.animA != null) {
                int edgeWidth = GameUi.animA.contentWidth + 2;
                GraphicsUtil.fillRoundBorder(graphics, GameUi.areaX, barY, edgeWidth, 20);
                GraphicsUtil.fillRoundBorder(graphics, GameUi.areaX + GameUi.viewWidth - edgeWidth, barY, edgeWidth, 20);
            }
        }
        switch (GameController.stage) {
            case 4:
                // The prompt blinks: drawn on 7 of every 8 frames.
                if (GameController.frameCounter % 8 != 0) {
                    GameUi.drawText(graphics, 8, GameUi.viewWidth >> 1,
                            GameUi.viewHeight - GameUi.fontHeight(0) - 12, 15, 65536, 0, 0);
                    return;
                }
                break;
            case 7:
                {
                    int centerX = GameUi.viewWidth >> 1;
                    int centerY = (GameUi.viewHeight >> 1) + 4;
                    // The call with null graphics comes before activeItem.contentWidth and activeItem.contentHeight are
                    // read, and the centering below uses those values.
                    activeItem.paintSized(null, 0, 0, 28, 11, 0);
                    int labelX = centerX - (activeItem.contentWidth >> 1);
                    int labelY = centerY - (activeItem.contentHeight >> 1);
                    activeItem.paintSized(graphics, labelX, labelY, 28, 11, 0);
                    return;
                }
            case 19:
                {
                    // Levels come in groups of five per world. For example, chosenLevel 7 gives
                    // world 1, stage 3. World icons use frame 2 for the selected world, 1 for
                    // worlds below the unlocked count, and 3 for the rest.
                    int unlockedWorlds = saveData[20] / 5;
                    int world = chosenLevel / 5;
                    int stage = chosenLevel % 5 + 1;
                    int centerX = GameUi.viewWidth >> 1;
                    int mapY = (GameUi.viewHeight >> 2) + 20;
                    // The world map is drawn centred a quarter down the view, with four world
                    // icons at anchors 0 to 3.
                    effectAnimator.draw(graphics, centerX, mapY);
                    for (int i = 0; i <= 3; i++) {
                        int anchor;
                        GameUi.drawFrame(graphics, centerX + ((anchor = effectAnimator.getAnchor(i)) >> 16),
                                mapY + (short) anchor, 0, i == world ? 2 : i < unlockedWorlds ? 1 : 3, 0,
                                (byte[]) GameUi.cache[frameIndices[75]]);
                    }
                    int textY = (GameUi.viewHeight >> 1) + 20 + 8;
                    int halfLine = GameUi.fontHeight(2) >> 1;
                    GameUi.drawText(graphics, world + 1, centerX, textY, 15, 65536, 0, 2);
                    int numberY = textY + halfLine;
                    GameUi.drawNumber(graphics, stage, centerX, numberY, 0, 2);
                    int labelY = numberY + ((halfLine << 1) + 16);
                    // The two labels are measured, then drawn side by side centred under the
                    // number.
                    int leftWidth = activeItem.paintSized(null, 0, 0, 18, 3, 8);
                    int labelX = centerX - (leftWidth + activeItem.paintSized(null, 0, 0, 21, 3, 8) >> 1);
                    activeItem.paintSized(graphics, labelX, labelY, 18, 3, 0);
                    activeItem.paintSized(graphics, labelX + leftWidth, labelY, 21, 3, 0);
                    yOffset = 20;
                }
                // falls through: the arrows are drawn lower on this screen
            case 8:
            case 9:
            case 10:
                {
                    // Drawn without graphics to learn the arrow width.
                    leftMarker.paint(null, 8, 0, 0, 0, 0, panelBuffer);
                    int rightX = GameUi.areaX + (GameUi.viewWidth - leftMarker.contentWidth);
                    int arrowY = GameUi.areaY + (GameUi.viewHeight >> 1) + yOffset;
                    // The left arrow stands its width in from the left edge and the right one
                    // flush with the right edge, with offsets 16 and -16.
                    leftMarker.paint(graphics, 262152, GameUi.areaX + leftMarker.contentWidth, arrowY, 16, 0, panelBuffer);
                    rightMarker.paint(graphics, 8, rightX, arrowY, -16, 0, panelBuffer);
                    return;
                }
            case 12:
                {
                    int font;
                    // Line height plus spacing of the ticker font.
                    int lineHeight = GameUi.fontHeight(font = GameUi.widgetData[4]) + GameUi.lineSpacing(font);
                    int end;
                    // widgetData[19] is the first text of the current page, and a negative value starts
                    // at text 0.
                    if ((end = GameUi.widgetData[19]) < 0) {
                        end = 0;
                    }
                    int start = end;
                    int lines = 0;
                    // a page ends at the next text starting with '$'
                    while (end < GameUi.lines.length
                            && (GameUi.lines[end] == null || GameUi.lines[end].length() <= 0
                                    || GameUi.lines[end].charAt(0) != '$')) {
                        end++;
                        lines++;
                    }
                    // widgetData[8] counts down once per call. When it runs out, it reloads from
                    // screenRows[GameUi.widgetBase + 23] times 16, and the next page starts just after the '$'
                    // text.
                    GameUi.widgetData[8]--;
                    if (GameUi.widgetData[8] <= 0) {
                        GameUi.widgetData[8] = screenRows[GameUi.widgetBase + 23] << 4;
                        GameUi.widgetData[19] = end + 1;
                        GameUi.widgetData[2] &= ~0x10;
                    }
                    // Past the last text, this sets bit 0x10 of widgetData[2] and bit 4 of widgetData[53] and
                    // draws nothing.
                    if (GameUi.widgetData[19] >= GameUi.lines.length) {
                        GameUi.widgetData[2] |= 0x10;
                        GameUi.widgetData[53] |= 4;
                        return;
                    }
                    // Counts the wrapped rows first, so the page can be centred vertically.
                    int rows = GameUi.drawText(null, start, 0, 0, 11, lines << 24 | GameUi.viewWidth, 0, 0);
                    GameUi.drawText(graphics, start, GameUi.viewWidth >> 1, GameUi.viewHeight - lineHeight * rows >> 1,
                            11, lines << 24 | GameUi.viewWidth, 0, 0);
                    return;
                }
            case 20:
                {
                    int centerX = GameUi.viewWidth >> 1;
                    int labelY;
                    int labelStyle;
                    int leftLabel;
                    int rightLabel;
                    // When saveData[3] is nonzero, the subtitle index is 6 + (level - 20), so
                    // level is expected to be at least 20 there. For example, 20 selects text
                    // 6.
                    if (saveData[3] == 0) {
                        // Mode 0 titles with the world name and stage number; mode 1 uses text 5
                        // and the level's subtitle.
                        int world = level / 5;
                        int stage = level % 5 + 1;
                        // drawTitleRule draws rules on both sides of the title.
                        drawTitleRule(graphics, centerX, 18, world + 11, 2, -741852);
                        int titleWidth = GameUi.stringWidth(2, GameUi.lines[world + 11]);
                        GameUi.drawText(graphics, world + 11, centerX - (titleWidth >> 1), 18, 0, 65536, 0, 2);
                        int lineY = 18 + GameUi.fontHeight(2);
                        int numberX = GameUi.drawText(graphics, 15,
                                centerX + (titleWidth >> 1) - (GameUi.stringWidth(1, GameUi.lines[15])
                                        + (4 + GameUi.drawNumber(null, stage, 0, 0, 0, 1))),
                                lineY, 65536, 65536, 0, 1);
                        numberX += 4;
                        GameUi.drawNumber(graphics, stage, numberX, lineY, 0, 1);
                        labelY = lineY + (GameUi.fontHeight(1) + 8);
                        labelStyle = 4;
                        leftLabel = 0;
                        rightLabel = 4;
                    } else {
                        drawTitleRule(graphics, centerX, 18, 5, 2, -741852);
                        int titleWidth = GameUi.stringWidth(2, GameUi.lines[5]);
                        GameUi.drawText(graphics, 5, centerX - (titleWidth >> 1), 18, 0, 65536, 0, 2);
                        int lineY = 18 + GameUi.fontHeight(2);
                        int subtitleWidth = GameUi.stringWidth(1, GameUi.lines[6 + (level - 20)]);
                        GameUi.drawText(graphics, 6 + (level - 20), centerX + (titleWidth >> 1) - subtitleWidth,
                                lineY, 65536, 65536, 0, 1);
                        labelY = lineY + (GameUi.fontHeight(1) + 8);
                        labelStyle = 2;
                        leftLabel = 24;
                        rightLabel = 26;
                    }
                    // Measures both labels to centre the pair.
                    int leftWidth = activeItem.paintSized(null, 0, 0, leftLabel, labelStyle, 8);
                    int labelX = centerX - (leftWidth + activeItem.paintSized(null, 0, 0, rightLabel, labelStyle, 8) >> 1);
                    activeItem.paintSized(graphics, labelX, labelY, leftLabel, labelStyle, 0);
                    activeItem.paintSized(graphics, labelX + leftWidth, labelY, rightLabel, labelStyle, 0);
                    int midX = GameUi.viewWidth >> 1;
                    int midY = GameUi.viewHeight >> 1;
                    int lineHeight = GameUi.fontHeight(1);
                    if (saveData[3] == 0) {
                        // Mode 0 shows the result texts: 16, then 17 or 18 depending on field 2,
                        // and the two buttons; a missed field 1 shows texts 19 and 20.
                        if (cash >= levelCell(level, 1)) {
                            GameUi.drawText(graphics, 16, midX, midY, 15, 65536, 0, 1);
                            GameUi.drawText(graphics, cash >= levelCell(level, 2) ? 17 : 18, midX,
                                    midY + lineHeight, 15, 65536, 0, 2);
                            int firstWidth = activeItem.paintSized(null, 0, 0, 8, 5, 8);
                            int secondWidth = activeItem.paintSized(null, 0, 0, 13, 5, 8);
                            int promptY = GameUi.viewHeight - (GameUi.viewHeight >> 2) - (activeItem.contentHeight + lineHeight >> 1);
                            drawTitleRule(graphics, midX, promptY, 21, 1, -14404286);
                            GameUi.drawText(graphics, 21, midX, promptY + (lineHeight >> 1), 15, 65536, 0, 1);
                            int buttonsY = promptY + (lineHeight + 8);
                            int buttonsX = midX - (firstWidth + secondWidth >> 1);
                            activeItem.paintSized(graphics, buttonsX, buttonsY, 8, 5, 0);
                            activeItem.paintSized(graphics, buttonsX + firstWidth, buttonsY, 13, 5, 0);
                            return;
                        }
                        drawTitleRule(graphics, midX, midY - (lineHeight >> 1), 19, 1, -14404286);
                        GameUi.drawText(graphics, 19, midX, midY, 15, 65536, 0, 1);
                        GameUi.drawText(graphics, 20, midX, midY + lineHeight, 15, 65536, 0, 2);
                        return;
                    }
                    // Mode 1 shows text 9 for a new record, else texts 10 and 20.
                    if ((flags2 & 0x200000) != 0) {
                        drawTitleRule(graphics, midX, midY - (lineHeight >> 1), 9, 1, -14404286);
                        GameUi.drawText(graphics, 9, midX, midY, 15, 65536, 0, 1);
                        return;
                    }
                    drawTitleRule(graphics, midX, midY - (lineHeight >> 1), 10, 1, -14404286);
                    GameUi.drawText(graphics, 10, midX, midY, 15, 65536, 0, 1);
                    GameUi.drawText(graphics, 20, midX, midY + lineHeight, 15, 65536, 0, 2);
                    return;
                }
            case 22:
            case 23:
            case 24:
            case 25:
                {
                    int width = portraitFrames.frames[0].getWidth();
                    int height = portraitFrames.frames[0].getHeight();
                    // The page image is centred horizontally.
                    int imageX = GameUi.viewWidth - width >> 1;
                    int imageY;
                    if ((moreGamesFlags & 4) != 0) {
                        imageY = GameUi.viewHeight - height >> 1;
                    } else {
                        // Without the 'o' image the caption line below it is included in the
                        // centring.
                        imageY = GameUi.viewHeight - (height + 8 + GameUi.fontHeight(1)) >> 1;
                        if (menuLabels != null) {
                            int caption;
                            // Bit 2 makes the caption index one less than widgetData[12].
                            if ((moreGamesFlags & 2) != 0) {
                                caption = GameUi.widgetData[12] - 1;
                            } else {
                                caption = GameUi.widgetData[12];
                            }
                            GameUi.stringWidth(1, menuLabels[caption]);
                            // drawText indexes GameUi.lines, so the captions are swapped in
                            // for this one call. They must be restored straight after, because
                            // every other drawText call relies on the default texts.
                            GameUi.lines = menuLabels;
                            GameUi.drawText(graphics, caption, GameUi.viewWidth >> 1, imageY + height + 8, 11,
                                    0x1000000 | GameUi.viewWidth, 0, 1);
                            GameUi.lines = GameUi.backupLines;
                        }
                    }
                    GraphicsUtil.drawImageRegion(graphics, portraitFrames.frames[0], 0, 0, width, height, FlagTable.transforms[0],
                            GameUi.areaX + imageX, GameUi.areaY + imageY);
                    // Arrows only show when there is more than one link page.
                    if (messageCount > 1) {
                        leftMarker.paint(null, 8, 0, 0, 0, 0, panelBuffer);
                        int rightX = GameUi.areaX + (GameUi.viewWidth - leftMarker.contentWidth);
                        int arrowY = GameUi.areaY + (GameUi.viewHeight >> 1);
                        leftMarker.paint(graphics, 262152, GameUi.areaX + leftMarker.contentWidth, arrowY, 8, 0, panelBuffer);
                        rightMarker.paint(graphics, 8, rightX, arrowY, -8, 0, panelBuffer);
                    }
                    break;
                }
            case 31:
                {
                    if (viewX > 0) {
                        int halfTiles;
                        // Example: viewWidth 240 gives halfTiles (120 + 125) / 126 = 1, so two
                        // tile pairs of 252 start at x -6.
                        int tilesWidth = (halfTiles = ((GameUi.viewWidth >> 1) + 125) / 126) * 126;
                        int startX = (GameUi.viewWidth >> 1) - tilesWidth;
                        int tileCount = halfTiles << 1;
                        int backdropY;
                        // The backdrop is 320 tall, centred, with colour bands filling above and
                        // below.
                        if ((backdropY = GameUi.viewHeight - 320 >> 1) > 0) {
                            GraphicsUtil.setColor(graphics, 189, 169, 138);
                            GraphicsUtil.fillRoundBorder(graphics, GameUi.areaX, GameUi.areaY, GameUi.viewWidth, backdropY);
                        }
                        if (backdropY + 320 < GameUi.viewHeight) {
                            GraphicsUtil.setColor(graphics, 98, 90, 70);
                            GraphicsUtil.fillRoundBorder(graphics, GameUi.areaX, GameUi.areaY + backdropY + 320, GameUi.viewWidth,
                                    GameUi.viewHeight - (backdropY + 320));
                        }
                        int tileX = startX + GameUi.areaX;
                        int tileY = backdropY + GameUi.areaY;
                        ImageFrames backdrop = (ImageFrames) GameUi.cache[GameUi.frameIds[0]];
                        int tile = 0;
                        // each step draws a tile and its mirrored copy
                        while (tile < tileCount) {
                            GraphicsUtil.drawImageRegion(graphics, backdrop.frames[0], 0, 0, 126, 320, FlagTable.transforms[0], tileX, tileY);
                            GraphicsUtil.drawImageRegion(graphics, backdrop.frames[0], 0, 0, 126, 320, FlagTable.transforms[2], tileX + 126,
                                    tileY);
                            tile++;
                            tileX += 252;
                        }
                        int accessoryAnim = -1;
                        int bodyAnim;
                        // The kind picks the body animation; high and special kinds also get an
                        // accessory.
                        if (isHighRange(targetKind)) {
                            bodyAnim = 73;
                            accessoryAnim = 7;
                        } else if (isLowRange(targetKind)) {
                            bodyAnim = 81;
                        } else if (isSpecialKind(targetKind)) {
                            bodyAnim = 61;
                            accessoryAnim = 0;
                        } else {
                            bodyAnim = 49;
                        }
                        // The avatar stands on the middle of the area above widgetData[33].
                        int avatarX = GameUi.areaX + (GameUi.viewWidth >> 1);
                        // For example, height 320 with widgetData[33] at 40 gives (320 - 40 + 232) / 2 -
                        // 10 = 246 below the top.
                        int avatarY = GameUi.areaY + (GameUi.viewHeight - GameUi.widgetData[33] + 232 >> 1) - 10;
                        // Mode 0 draws a 200 by 232 panel with a 10-pixel border. Other modes move
                        // the avatar up when half the tray would cross the bottom area reserved by
                        // widgetData[33].
                        if (viewY == 0) {
                            int frameX = avatarX - 100;
                            int frameY = avatarY - 232 + 10;
                            GraphicsUtil.setColor(graphics, 255, 252, 240);
                            GraphicsUtil.fillRoundBorder(graphics, frameX, frameY, 200, 232);
                            GraphicsUtil.setColor(graphics, 255, 212, 78);
                            GraphicsUtil.fillRoundBorder(graphics, frameX + 10, frameY + 10, 180, 212);
                        } else if (avatarY + (menuY >> 1) > GameUi.areaY + GameUi.viewHeight - GameUi.widgetData[33]) {
                            avatarY = GameUi.areaY + GameUi.viewHeight - GameUi.widgetData[33] - menuY;
                            avatarY += 40;
                        }
                        // Bit 4 of emptyMask selects the outfit set, base plus phaseTimer. Without
                        // it, each body type has a fixed set from 48 to 51. bodySet below repeats
                        // the same choice, so the back and the body always come from one set.
                        int backSet;
                        if ((emptyMask & 4) != 0) {
                            int outfitBase;
                            if (isHighRange(targetKind)) {
                                outfitBase = 93;
                            } else if (isLowRange(targetKind)) {
                                outfitBase = 101;
                            } else if (isSpecialKind(targetKind)) {
                                outfitBase = 77;
                            } else {
                                outfitBase = 85;
                            }
                            backSet = outfitBase + phaseTimer;
                        } else if (isHighRange(targetKind)) {
                            backSet = 48;
                        } else if (isLowRange(targetKind)) {
                            backSet = 49;
                        } else if (isSpecialKind(targetKind)) {
                            backSet = 50;
                        } else {
                            backSet = 51;
                        }
                        int backAnchor;
                        // The back part is drawn first, from anchor 2, using the phaseDelay frame.
                        GameUi.drawFrame(graphics, avatarX + ((backAnchor = mapAnimator.getAnchor(2)) >> 16),
                                avatarY + (short) backAnchor, 0, phaseDelay, 0,
                                (byte[]) GameUi.cache[frameIndices[backSet]]);
                        mapAnimator.draw(graphics, avatarX, avatarY);
                        // A key choice of -1 draws no accessory.
                        if (enemyTurn >= 0) {
                            int accessoryAnchor;
                            GameUi.drawFrame(graphics, avatarX + ((accessoryAnchor = mapAnimator.getAnchor(6)) >> 16),
                                    avatarY + (short) accessoryAnchor, accessoryAnim, enemyTurn, 0,
                                    (byte[]) GameUi.cache[frameIndices[121 + winCondition]]);
                        }
                        if ((emptyMask & 0x10) != 0) {
                            int upperAnchor;
                            int upperX = (upperAnchor = mapAnimator.getAnchor(5)) >> 16;
                            short upperY = (short) upperAnchor;
                            // Style 0 means none, and styles from 1 up map to consecutive frameIndices slots
                            // starting at 113. Lower parts do the same from 109.
                            if (turnNumber > 0) {
                                // Field 21 of the kind row is the animation of the upper part.
                                GameUi.drawFrame(graphics, avatarX + upperX, avatarY + upperY, getObjectCell(targetKind, 21),
                                        0, 0, (byte[]) GameUi.cache[frameIndices[113 + turnNumber - 1]]);
                            }
                        }
                        if ((emptyMask & 8) != 0) {
                            int lowerAnchor;
                            int lowerX = (lowerAnchor = mapAnimator.getAnchor(4)) >> 16;
                            short lowerY = (short) lowerAnchor;
                            if (loseCondition > 0) {
                                GameUi.drawFrame(graphics, avatarX + lowerX, avatarY + lowerY, 0, 0, 0,
                                        (byte[]) GameUi.cache[frameIndices[109 + loseCondition - 1]]);
                            }
                        }
                        // A lane choice below 0 or without option bit 0x80 draws nothing.
                        if ((emptyMask & 0x80) != 0 && allyTurn >= 0) {
                            int extraAnchor;
                            GameUi.drawFrame(graphics, avatarX + ((extraAnchor = mapAnimator.getAnchor(7)) >> 16),
                                    avatarY + (short) extraAnchor, 0, allyTurn, 0,
                                    (byte[]) GameUi.cache[frameIndices[56]]);
                        }
                        int bodySet;
                        if ((emptyMask & 4) != 0) {
                            int outfitBase;
                            if (isHighRange(targetKind)) {
                                outfitBase = 93;
                            } else if (isLowRange(targetKind)) {
                                outfitBase = 101;
                            } else if (isSpecialKind(targetKind)) {
                                outfitBase = 77;
                            } else {
                                outfitBase = 85;
                            }
                            bodySet = outfitBase + phaseTimer;
                        } else if (isHighRange(targetKind)) {
                            bodySet = 48;
                        } else if (isLowRange(targetKind)) {
                            bodySet = 49;
                        } else if (isSpecialKind(targetKind)) {
                            bodySet = 50;
                        } else {
                            bodySet = 51;
                        }
                        int bodyAnchor;
                        // The body goes on top of the animator at anchor 3, using the phaseStep
                        // frame.
                        GameUi.drawFrame(graphics, avatarX + ((bodyAnchor = mapAnimator.getAnchor(3)) >> 16),
                                avatarY + (short) bodyAnchor, bodyAnim, phaseStep, 0,
                                (byte[]) GameUi.cache[frameIndices[bodySet]]);
                        if (viewY == 0) {
                            if ((flags2 & 4) != 0) {
                                drawHeader(graphics, GameUi.viewHeight - (GameUi.dialogueHeight + 1));
                                // During the dialogue a sparkle blinks on the option named by
                                // partialMask.
                                if (partialMask >= 0 && partialMask < 8) {
                                    int sparkleAnchor;
                                    int sparkleX = (sparkleAnchor = mapAnimator.getAnchor(8 + partialMask)) >> 16;
                                    short sparkleY = (short) sparkleAnchor;
                                    // blinkRate 1 moves the sparkle one frame per paint, through
                                    // frames 0 to 6.
                                    if (--blinkRate == 0) {
                                        blinkRate = 1;
                                        if (++blinkPhase >= 7) {
                                            blinkPhase = 0;
                                        }
                                    }
                                    GameUi.drawFrame(graphics, avatarX + sparkleX, avatarY + sparkleY, 73, blinkPhase, 0,
                                            (byte[]) GameUi.cache[frameIndices[76]]);
                                    // Option 0 sparkles at two anchors.
                                    if (partialMask == 0) {
                                        int secondAnchor;
                                        GameUi.drawFrame(graphics,
                                                avatarX + ((secondAnchor = mapAnimator.getAnchor(8 + partialMask + 1)) >> 16),
                                                avatarY + (short) secondAnchor, 73, blinkPhase, 0,
                                                (byte[]) GameUi.cache[frameIndices[76]]);
                                        return;
                                    }
                                }
                            }
                        } else {
                            // Editing shows arrows at anchors 0 and 1 of the avatar.
                            upMarker.paint(null, 8, 0, 0, 0, 0, panelBuffer);
                            int prevAnchor;
                            int prevX = (prevAnchor = mapAnimator.getAnchor(0)) >> 16;
                            upMarker.paint(graphics, 262152, GameUi.areaX + avatarX + prevX,
                                    GameUi.areaY + avatarY + (short) prevAnchor, 16, 0, panelBuffer);
                            int nextAnchor;
                            int nextX = (nextAnchor = mapAnimator.getAnchor(1)) >> 16;
                            downMarker.paint(graphics, 8, GameUi.areaX + avatarX + nextX,
                                    GameUi.areaY + avatarY + (short) nextAnchor, -16, 0, panelBuffer);
                            // Starts from the unclamped avatar y plus half the tray and 40. It is
                            // then clamped so the tray center stays above the area reserved by
                            // widgetData[33].
                            int trayY = GameUi.areaY + (GameUi.viewHeight - GameUi.widgetData[33] + 232 >> 1) - 10
                                    + (menuY >> 1);
                            trayY += 40;
                            if (trayY > GameUi.areaY + GameUi.viewHeight - GameUi.widgetData[33]) {
                                trayY = GameUi.areaY + GameUi.viewHeight - GameUi.widgetData[33] - (menuY >> 1);
                            }
                            // The tray runs half a spacing past the right edge so the last icon
                            // covers it. menuX must be positive or the loop never ends.
                            int trayWidth = GameUi.viewWidth + (menuX >> 1);
                            // Icons are drawn every menuX pixels across the tray.
                            for (int iconX = 0; iconX < trayWidth; iconX += menuX) {
                                GameUi.drawFrame(graphics, GameUi.areaX + iconX, GameUi.areaY + trayY, 0, 1, 0,
                                        (byte[]) GameUi.cache[frameIndices[76]]);
                            }
                            int tab = menuScroll;
                            int tabX = menuWidth;
                            // Draws tabs menuScroll to menuScroll + menuItemSelected - 1, menuItemCount apart. The
                            // selected tab is lifted 4 pixels over a highlight. A tab whose
                            // emptyMask bit is clear uses a frame 8 higher, and an owned tab gets
                            // frame 2 on top. Tab numbers must stay below 32, because Java masks
                            // the shift count to 5 bits.
                            while (tab < menuScroll + menuItemSelected) {
                                int lift = 0;
                                // The edited option is raised over the highlight frame 0.
                                if (tab == menuHeight) {
                                    lift = -4;
                                    GameUi.drawFrame(graphics, GameUi.areaX + tabX, GameUi.areaY + trayY - 4, 0, 0,
                                            0, (byte[]) GameUi.cache[frameIndices[76]]);
                                }
                                GameUi.drawFrame(graphics, GameUi.areaX + tabX, GameUi.areaY + trayY + lift, 0,
                                        tab + 3 + ((emptyMask & 1 << tab) == 0 ? 8 : 0), 0,
                                        (byte[]) GameUi.cache[frameIndices[76]]);
                                int bit = 1 << tab;
                                // A matched option gets frame 2 on top.
                                if ((filledMask & bit) == bit) {
                                    GameUi.drawFrame(graphics, GameUi.areaX + tabX, GameUi.areaY + trayY + lift, 0,
                                            2, 0, (byte[]) GameUi.cache[frameIndices[76]]);
                                }
                                tab++;
                                tabX += menuItemCount;
                            }
                        }
                        return;
                    }
                    break;
                }
            case 32:
                {
                    int centerX = GameUi.areaX + (GameUi.viewWidth >> 1);
                    // Aligns the top of the trophy layout with resultCode.
                    int trophyTop = GameUi.areaY + resultCode - Animator.getFrameSize(hitAnimator);
                    focusedItem.paintGrid(graphics, 0, 0);
                    hitAnimator.draw(graphics, centerX, trophyTop);
                    // Each of the low five bits of hitMask draws its own frame at the same
                    // anchor. The overlay is painted after them so it lies on top.
                    for (int i = 0; i < 5; i++) {
                        if ((hitMask & 1 << i) != 0) {
                            GameUi.drawFrame(graphics, centerX, trophyTop, 0, i, 0,
                                    (byte[]) GameUi.cache[frameIndices[74]]);
                        }
                    }
                    missAnimator.draw(graphics, centerX, trophyTop);
                    return;
                }
            default:
                break;
        }
    }

    // Draws a horizontal rule on both sides of a centered text line.
    private static void drawTitleRule(Graphics graphics, int centerX, int y, int textId, int font, int color) {
        int textWidth = GameUi.stringWidth(font, GameUi.lines[textId]);
        int lineHeight = GameUi.fontHeight(font) + GameUi.getDescent(font);
        int gap = (textWidth >> 1) + 16;
        // Centres the 4-pixel rule on the line height with descent.
        int ruleOffset = lineHeight - 4 >> 1;
        GraphicsUtil.setColor(graphics, color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff);
        GraphicsUtil.fillRoundBorder(graphics, GameUi.areaX, GameUi.areaY + y + ruleOffset, centerX - gap, 4);
        GraphicsUtil.fillRoundBorder(graphics, GameUi.areaX + centerX + gap, GameUi.areaY + y + ruleOffset,
                GameUi.viewWidth - (centerX + gap), 4);
    }

    /**
     * Confirms the highlighted entry of stage 5 once; bit 2 of widgetData[53] blocks a second
     * confirm.
     */
    static boolean setDefaultAction(boolean pressed) {
        if (pressed) {
            if ((GameUi.widgetData[53] & 2) == 0) {
                GameUi.widgetData[0] = GameUi.textScroller.itemFlags[GameUi.widgetData[21]];
                GameUi.widgetData[53] |= 2;
            }
            return true;
        } else {
            return false;
        }
    }

    static boolean initDefaultState(boolean pressed) {
        if (pressed && (GameUi.widgetData[53] & 2) == 0) {
            // returnPhase is the phase the level returns to when the overlay closes: 6 resumes
            // play, 15 reopens the overlay.
            if (GameUi.textScroller.itemIds[GameUi.widgetData[21]] == 0) {
                returnPhase = 6;
            } else {
                returnPhase = 15;
            }
            GameUi.widgetData[0] = GameUi.textScroller.itemFlags[GameUi.widgetData[21]];
            GameUi.widgetData[53] |= 2;
        }
        return false;
    }

    /**
     * Confirms the highlighted entry of stage 6, moving to the stage in its itemFlags.
     */
    static boolean handleConfirm(boolean pressed) {
        // The entry's value counts as the option only when bit 256 of widgetData[2] is set;
        // otherwise option is 0.
        short option = (GameUi.widgetData[2] & 256) != 0 ? GameUi.textScroller.itemIds[GameUi.widgetData[21]] : 0;
        if (pressed) {
            // Option 1 with bit 2 of saveData[0] clear resets the selection state and jumps to
            // screen 19 instead of the entry's own target.
            if (option == 1 && (saveData[0] & 2) == 0) {
                clearSelection();
                GameUi.widgetData[0] = 19;
                GameUi.widgetData[53] |= 2;
                return true;
            }
            GameUi.widgetData[0] = GameUi.textScroller.itemFlags[GameUi.widgetData[21]];
            GameUi.widgetData[53] |= 2;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stage 14 confirm: option 2 switches to mode 0 before leaving.
     */
    static void handleOption(boolean pressed) {
        short option = (GameUi.widgetData[2] & 256) != 0 ? GameUi.textScroller.itemIds[GameUi.widgetData[21]] : 0;
        if (pressed) {
            if (option == 2) {
                saveData[3] = 0;
            }
            GameUi.widgetData[0] = GameUi.textScroller.itemFlags[GameUi.widgetData[21]];
            GameUi.widgetData[53] |= 2;
        }
    }

    /**
     * Stage 15 confirm: stores the chosen mode 1 level.
     */
    static void handleFlag(boolean pressed) {
        short option = (GameUi.widgetData[2] & 256) != 0 ? GameUi.textScroller.itemIds[GameUi.widgetData[21]] : 0;
        if (pressed) {
            // The option maps to a level by subtracting 6 and adding 20, so option 7 gives level
            // 21; the level and two of its cells go into saveData[4] to [6], and saveData[3]
            // marks them as present.
            int level = option - 6 + 20;
            saveData[3] = 1;
            saveData[4] = (byte) level;
            saveData[5] = (byte) levelCell(level, 6);
            saveData[6] = (byte) levelCell(level, 7);
            GameUi.widgetData[0] = GameUi.textScroller.itemFlags[GameUi.widgetData[21]];
            GameUi.widgetData[53] |= 2;
        }
    }

    /**
     * Switches the text page, rebuilds the texts and saves.
     */
    static void reloadScene(boolean pressed) {
        if (pressed) {
            // The selected entry's value is a one-based page (language) number; it becomes
            // selectedRow, which packState writes into the header, and the page passed on is one
            // less.
            selectedRow = GameUi.textScroller.itemIds[GameUi.widgetData[21]];
            GameUi.setLanguage(selectedRow - 1);
            stage = 0;
            GameController.releaseTexts();
            GameController.prepareLayers();
            // Saving after the texts are rebuilt stores the new selectedRow together with the
            // current saveData.
            packState();
            GameUi.widgetData[0] = GameUi.textScroller.itemFlags[GameUi.widgetData[21]];
            GameUi.widgetData[53] |= 2;
        }
    }

    /**
     * Stages 8 to 10 form a ring of screens stepped by left and right.
     */
    static boolean moveCursor(boolean up, boolean down) {
        // Cycles the stage through 8, 9 and 10 with wrap-around. Returns true only when a
        // direction was pressed.
        boolean moved = false;
        int stage = GameController.stage;
        if (up) {
            --stage;
            if (stage < 8) {
                stage = 10;
            }
            moved = true;
        } else if (down) {
            ++stage;
            if (stage > 10) {
                stage = 8;
            }
            moved = true;
        }
        if (moved) {
            GameUi.widgetData[0] = stage;
            GameUi.widgetData[53] |= 2;
        }
        return moved;
    }

    /**
     * Stage 20 confirm picks the next screen.
     */
    static boolean chooseAction(boolean pressed) {
        if (pressed) {
            // With no level stored in saveData[3], goes to screen 19, unless the current level is
            // 19 and bit 4 of saveData[0] is set, which sends it to 26; a stored level always
            // leads to 15.
            if (saveData[3] == 0) {
                if (level == 19 && (saveData[0] & 4) != 0) {
                    GameUi.widgetData[0] = 26;
                } else {
                    GameUi.widgetData[0] = 19;
                }
            } else {
                GameUi.widgetData[0] = 15;
            }
        }
        return false;
    }

    /**
     * Stage 19 picker input.
     */
    static boolean adjustLevel(boolean cancel, boolean confirm, boolean left, boolean right) {
        // Confirm stores chosenLevel in saveData[19] and sets bit 2 of saveData[0]; left or
        // right alone move chosenLevel by one within 0 to saveData[20]. A lone direction
        // press returns true even when the move is blocked at an end.
        if (confirm) {
            saveData[19] = (byte) chosenLevel;
            saveData[0] = (byte) (saveData[0] | 2);
        }
        if (!left && !right || confirm || cancel) {
            return false;
        } else {
            int step = left ? -1 : 1;
            boolean canMove = false;
            if (step < 0 && chosenLevel > 0 || step > 0 && chosenLevel < saveData[20]) {
                canMove = true;
            }
            if (canMove) {
                chosenLevel += step;
                GameUi.refresh(false);
                storeSelectedRecord();
            }
            return true;
        }
    }

    /**
     * Writes fields 1 and 2 of the highlighted level and its best score into saveData at 113, 115
     * and 117; the score keeps only its low 16 bits.
     */
    private static void storeSelectedRecord() {
        GameUi.writeShort(saveData, 113, (short) levelCell(chosenLevel, 1));
        GameUi.writeShort(saveData, 115, (short) levelCell(chosenLevel, 2));
        // little-endian record of the selected level
        int record = ((saveData[23 + (chosenLevel << 2) + 3] & 0xff) << 24)
                + ((saveData[23 + (chosenLevel << 2) + 2] & 0xff) << 16)
                + ((saveData[23 + (chosenLevel << 2) + 1] & 0xff) << 8) + (saveData[23 + (chosenLevel << 2)] & 0xff);
        GameUi.writeShort(saveData, 117, (short) record);
    }

    /**
     * Returns true when either key was handled, and confirm takes precedence over cancel. In both
     * cases requestState runs before any state change. Confirm switches to the state in widgetData[27]
     * unless stay is set, and cancel always returns to state 0.
     */
    private static boolean handleSoftkeys(boolean confirmed, boolean cancelled, boolean stay) {
        if (confirmed) {
            requestState(false);
            if (!stay) {
                // Confirm starts the music id in widgetData[27] with force (33).
                queueSound(GameUi.widgetData[27], 33);
            }
        } else if (cancelled) {
            requestState(true);
            // Cancel queues sound off and stops every track.
            stopAll(0);
        }
        if (!confirmed && !cancelled) {
            return false;
        }
        return true;
    }

    /**
     * Marks entry flagIndex as the only highlighted item of the scroller.
     */
    static void markFlag(int flagIndex) {
        for (int i = 0; i < GameUi.textScroller.totalItems; i++) {
            GameUi.textScroller.itemOrders[i] = 0;
        }
        GameUi.textScroller.itemOrders[flagIndex] = 1;
    }

    /**
     * Reads the header counts and the stored save, sizes headerData, saveData and packedData, and
     * returns whether the save was valid.
     */
    static boolean loadHeader() {
        ByteCursor cursor;
        // If the stream does not load, headerData is left as it was and the counts keep their
        // current values for the sizes below.
        if ((cursor = FlagTable.openStream(75)) != null) {
            // Reads the whole stream, then drops the cursor's data.
            byte[] header = FlagTable.readData(cursor, FlagTable.dataSize(cursor.entryId));
            cursor.data = null;
            FlagTable.setBitBuffer(header);
            // The counts are read as 8, 16, 16 and 16 bits.
            scrollY = FlagTable.readBits(8);
            targetCameraX = FlagTable.readBits(16);
            targetCameraY = FlagTable.readBits(16);
            shakeTimer = FlagTable.readBits(16);
            targetCameraX = 127;
            // headerData is the header followed by one bit per flag. With 127 flags that is 134 >> 3
            // = 16 more bytes.
            headerData = new byte[header.length + (targetCameraX + 7 >> 3)];
            System.arraycopy(header, 0, headerData, 0, header.length);
        }
        // Block sizes are rounded up to whole bytes
        scrollX = 121 + (targetCameraY + 7 >> 3);
        // The sum is formed before the shift, so this adds (2 * scrollY + 7) >> 3 bytes.
        scrollX += 2 * scrollY + 7 >> 3;
        // Remember where the flag block starts inside saveData. selectEntry passes this offset to
        // GameUi.isMarked.
        flagBlockOffset = scrollX;
        scrollX += targetCameraX + 7 >> 3;
        scrollX += targetCameraY + 7 >> 3;
        scrollX += shakeTimer + 7 >> 3;
        saveSize = scrollX;
        // Bytes 0 to 8 hold three tag bytes, shakeAmount, selectedRow and the 32-bit sum; the data
        // starts at byte 13.
        packedData = new byte[saveSize + 13];
        saveData = new byte[scrollX];
        FlagTable.loadSave(packedData);
        FlagTable.setBitBuffer(packedData);
        FlagTable.bitPosition = 0;
        byte gametrmode = (byte) FlagTable.readBits(8);
        byte gamemode = (byte) FlagTable.readBits(8);
        byte appversion = (byte) FlagTable.readBits(8);
        shakeAmount = (byte) FlagTable.readBits(8);
        selectedRow = (byte) FlagTable.readBits(8);
        int storedSum = (FlagTable.readBits(16) << 16) + FlagTable.readBits(16);
        boolean valid;
        // The three tags must be 6, 16 and 1, as packState writes them.
        if (valid = (gametrmode == 6 && gamemode == 16 && appversion == 1)) {
            // The checksum adds up saveSize + 4 bytes starting at byte 9, which runs to index
            // saveSize + 12, the last byte of packedData.
            valid = checksum(saveSize + 4) == storedSum;
        }
        if (valid) {
            FlagTable.loadSave(packedData);
            // Copies the stored record into saveData.
            transferData(0, 0);
        } else {
            // An invalid save starts from zeros, page 1.
            for (int i = 0; i < packedData.length; i++) {
                packedData[i] = 0;
            }
            for (int i = 0; i < saveData.length; i++) {
                saveData[i] = 0;
            }
            selectedRow = 1;
            shakeAmount = 0;
            saveData[1] = 0;
        }
        return valid;
    }

    /**
     * Writes saveData, the tags, the page and the sum into packedData and stores it.
     */
    static void packState() {
        // Copy saveData into the record before the checksum is taken, because the sum covers
        // those bytes.
        transferData(0, 1);
        FlagTable.setBitBuffer(packedData);
        FlagTable.bitPosition = 0;
        // The tags that loadHeader checks.
        FlagTable.writeBits(6, 8);
        FlagTable.writeBits(16, 8);
        FlagTable.writeBits(1, 8);
        // Bit 0 of shakeAmount is set on every save.
        shakeAmount |= 1;
        FlagTable.writeBits(shakeAmount, 8);
        FlagTable.writeBits(selectedRow, 8);
        // The sum covers the saved data after it is copied.
        int sum = checksum(saveSize + 4);
        FlagTable.writeBits(sum >> 16, 16);
        FlagTable.writeBits(sum & 0xffff, 16);
        FlagTable.saveData(packedData);
    }

    private static boolean testFlag(int flag) {
        FlagTable.setBitBuffer(headerData);
        // The flags follow 7 + 4 * scrollY bytes of header. For example, scrollY 3 puts
        // bit 0 at bit 152.
        FlagTable.bitPosition = (7 + (scrollY << 2) << 3) + flag;
        if (FlagTable.readBits(1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets the script flag's bit in headerData, at the position testFlag reads.
     */
    private static void setFlag(int flag, boolean b) {
        FlagTable.setBitBuffer(headerData);
        FlagTable.bitPosition = (7 + (scrollY << 2) << 3) + flag;
        FlagTable.writeBits(1, 1);
    }

    private static void transferData(int stepindex, int mode) {
        FlagTable.setBitBuffer(packedData);
        // 13 << 3 is bit 104, the first data byte.
        FlagTable.bitPosition = 13 + 0 * scrollX << 3;
        // Mode 0 reads the record into saveData, and mode 1 writes saveData into the record. Any
        // other mode does nothing.
        if (mode == 0) {
            for (int i = 0; i < scrollX; i++) {
                saveData[i] = (byte) FlagTable.readBits(8);
            }
            return;
        }
        if (mode == 1) {
            for (int i = 0; i < scrollX; i++) {
                FlagTable.writeBits(saveData[i] & 0xff, 8);
            }
        }
    }

    /**
     * Sums len unsigned bytes of packedData from byte 9.
     */
    private static int checksum(int len) {
        int sum = 0;
        for (int i = 9; i < len + 9; i++) {
            sum += packedData[i] & 0xff;
        }
        return sum;
    }

    /**
     * Clears mode 1, bits 2 and 4 of byte 0, and bytes 19 to 22 (level, highest level and counts).
     */
    private static void clearSelection() {
        saveData[3] = 0;
        // ~6 clears bits 2 and 4.
        saveData[0] &= ~6;
        for (int i = 19; i < 23; i++) {
            saveData[i] = 0;
        }
    }

    static void setTarget(int entitySlot, int x, int direction) {
        cameraTarget = entitySlot;
        autoEndTurn = false;
        if (cameraTarget != -1) {
            cameraX = entities[cameraTarget].mapX + prevLeadX;
            cameraY = entities[cameraTarget].mapY + prevLeadY;
            // direction is a bit index and facingMask is the matching one-bit mask. Each
            // facing sets an angle on a 256-step circle and a 6144 offset along one axis, which is
            // 24 pixels after the >> 8 in moveCamera.
            if (((facingMask = 1 << entities[cameraTarget].facing) & 8) != 0) {
                cameraAngle = 128;
                prevLeadX = -6144;
                leadX = -6144;
                prevLeadY = 0;
                leadY = 0;
            } else if ((facingMask & 2) != 0) {
                cameraAngle = 0;
                prevLeadX = 6144;
                leadX = 6144;
                prevLeadY = 0;
                leadY = 0;
            } else if ((facingMask & 1) != 0) {
                cameraAngle = 192;
                prevLeadX = 0;
                leadX = 0;
                prevLeadY = -6144;
                leadY = -6144;
            } else {
                cameraAngle = 64;
                prevLeadX = 0;
                leadX = 0;
                prevLeadY = 6144;
                leadY = 6144;
            }
        } else {
            // With no target, the camera stays at the given x with y 0, and direction is
            // taken as the direction bit.
            cameraX = x;
            cameraY = 0;
            facingMask = 1 << direction;
        }
        updateCamera(true);
    }

    /**
     * Eases the camera lead toward the target's facing and the camera angle toward the facing
     * angle. force snaps both and moves the camera at once.
     */
    private static void updateCamera(boolean force) {
        int targetAngle = 0;
        // Screen state 30 leaves the camera still unless forced.
        if (GameUi.screenState == 30 && !force) {
            return;
        }
        if (autoEndTurn) {
            return;
        }
        int centerX;
        int centerY;
        if (cameraTarget != -1) {
            int diffX = cameraX - entities[cameraTarget].mapX >> 8;
            int diffY = cameraY - entities[cameraTarget].mapY >> 8;
            // Squared distance in whole pixels, so 400 is 20 pixels.
            int distance = diffX * diffX + diffY * diffY;
            // A changed facing only moves the camera once the target is far enough away
            if (1 << entities[cameraTarget].facing != facingMask) {
                if (distance <= 400) {
                    return;
                }
                facingMask = 1 << entities[cameraTarget].facing;
            }
            // facingAngles is indexed by the direction mask, not by the bit index.
            targetAngle = facingAngles[facingMask] & 0xff;
            if (!force) {
                // The camera moves before the new lead is worked out.
                moveCamera(force);
            }
            if (targetAngle < 0) {
                targetAngle += 256;
            }
            if (targetAngle > 256) {
                targetAngle -= 256;
            }
            prevLeadX = leadX;
            prevLeadY = leadY;
            // The lead is 6144 scaled by the cos table at the angle and at its quarter-turn
            // complement.
            centerX = 6144 * FlagTable.cosTable[(targetAngle < 0 ? -targetAngle : targetAngle) & 0xff] >> 16;
            centerY = 6144 * FlagTable.cosTable[(64 - targetAngle < 0 ? targetAngle - 64 : 64 - targetAngle) & 0xff] >> 16;
        } else {
            if (!force) {
                moveCamera(force);
            }
            prevLeadX = leadX;
            prevLeadY = leadY;
            centerY = 0;
            centerX = 0;
        }
        int step = 0;
        if (force) {
            leadX = centerX;
            cameraAngle = targetAngle;
        } else {
            // The lead moves a quarter of the gap, at most 512 per frame.
            if ((step = Math.abs(leadX - centerX >> 2)) > 512) {
                step = 512;
            }
            if (prevLeadX < centerX) {
                leadX += step;
            } else if (prevLeadX > centerX) {
                leadX -= step;
            }
        }
        // Under 16 it snaps onto the target lead.
        if (step < 16) {
            leadX = centerX;
        }
        if (force) {
            leadY = centerY;
        } else {
            if ((step = Math.abs(leadY - centerY >> 2)) > 512) {
                step = 512;
            }
            if (prevLeadY < centerY) {
                leadY += step;
            } else if (prevLeadY > centerY) {
                leadY -= step;
            }
        }
        if (step < 16) {
            leadY = centerY;
        }
        // Within 32 the angle snaps; otherwise it turns 32 steps the shorter way.
        if (cameraAngle <= targetAngle + 32 && cameraAngle >= targetAngle - 32) {
            cameraAngle = targetAngle;
        } else {
            // Turn by the shorter way round a 256-step circle
            int forward = targetAngle - cameraAngle;
            int back = cameraAngle - targetAngle;
            if (forward < 0) {
                forward += 256;
            }
            if (back < 0) {
                back += 256;
            }
            if (forward < back) {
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
        if (force) {
            prevLeadX = leadX;
            prevLeadY = leadY;
            moveCamera(force);
        }
    }

    private static void moveCamera(boolean snap) {
        if (cameraTarget != -1) {
            int aimX = entities[cameraTarget].mapX;
            int aimY = entities[cameraTarget].mapY;
            int moveX;
            // Each call moves at most 2048 (8 pixels) per axis. The camera jumps straight to the
            // target when it is within 256 (1 pixel) or when snap is set.
            if ((moveX = Math.abs(cameraX - aimX)) >= 256 && !snap) {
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
            if ((moveY = Math.abs(cameraY - aimY)) >= 256 && !snap) {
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
        GameUi.layoutSlot(GameUi.mapLayer, cameraX + prevLeadX >> 8, (cameraY + prevLeadY >> 8) - 20);
    }

    /**
     * When GameUi.advanceState returns true, closeMenu unloads chunk 2, clears the dialogue bit 4
     * and 0x10000, requests a redraw, and level 23 goes to phase 4; pendingScript is cleared
     * either way.
     */
    static boolean tryStart(boolean closeMenu) {
        if (GameUi.advanceState()) {
            if (closeMenu) {
                FlagTable.unloadChunk(2);
                flags2 = (flags2 & ~0x10004) | 2;
                if (181 + level == 204) {
                    levelPhase = 4;
                }
            }
            pendingScript = -1;
            return true;
        }
        if (GameUi.screenState == 31) {
            // Otherwise screen state 31 becomes 34.
            GameUi.screenState = 34;
        }
        return false;
    }

    /**
     * Draws the dialogue box at y: coloured bands, the current page of text, the speaker's label
     * and the bottom rule.
     */
    private static void drawHeader(Graphics g, int y) {
        if ((GameUi.renderFlags & 1) != 0 && GameUi.screenState == 34 && (GameUi.renderFlags & 2) != 0 && GameUi.screenState == 34) {
            GameUi.lines = GameUi.textLines;
            int line = GameUi.dialoguePage;
            // The page is capped at the last one.
            if (line >= GameUi.dialoguePages) {
                line = GameUi.dialoguePages - 1;
            }
            GameUi.layoutText(null, 0, 0, line, true);
            GraphicsUtil.setColor(g, 255, 255, 255);
            GraphicsUtil.fillRoundBorder(g, GameUi.areaX, GameUi.areaY + y, GameUi.viewWidth, 1);
            GraphicsUtil.setColor(g, 245, 172, 32);
            GraphicsUtil.fillRoundBorder(g, GameUi.areaX, GameUi.areaY + y + 1, GameUi.viewWidth, 4);
            GraphicsUtil.setColor(g, 193, 199, 204);
            GraphicsUtil.fillRoundBorder(g, GameUi.areaX, GameUi.areaY + y + 5, GameUi.viewWidth, 2);
            GraphicsUtil.setColor(g, 225, 240, 223);
            GraphicsUtil.fillRoundBorder(g, GameUi.areaX, GameUi.areaY + y + 7, GameUi.viewWidth, GameUi.dialogueHeight - 12 + 1);
            GameUi.layoutText(g, 40, y + 7 - 1, line, false);
            // Once glyphs are showing, 2 more show each paint.
            if (GameUi.visibleGlyphs != 0) {
                GameUi.visibleGlyphs += 2;
            }
        }
        if (GameUi.speaker >= 0) {
            int actorIndex;
            if (GameUi.speaker == 0) {
                // Speaker 0 looks up the actor with phase 0; any other speaker uses infoState, the
                // type of the last selectEntry.
                actorIndex = findActorByPhase(GameUi.speaker);
            } else {
                actorIndex = findActorByPhase(infoState);
            }
            Actor speaker = entities[actorIndex];
            int labelWidth = speaker.drawLabel(null, 0, 0, 0);
            int top = GameUi.viewHeight - 5;
            if ((GameUi.renderFlags & 0x40) != 0) {
                // A moved label forces a map redraw (0x10000).
                flags2 |= 0x10000;
                // With 0x80 the label sits at the right edge, else at the left.
                GameUi.portraitX = (GameUi.renderFlags & 0x80) != 0 ? GameUi.viewWidth - labelWidth : 0;
                GameUi.renderFlags &= ~0x40;
            }
            int anchor = GameUi.portraitX == 0 ? 0 : 2;
            speaker.drawLabel(g, GameUi.areaX + GameUi.portraitX + (labelWidth >> 1), GameUi.areaY + top, anchor);
        }
        int top = GameUi.viewHeight - 5;
        GraphicsUtil.setColor(g, 255, 255, 255);
        GraphicsUtil.fillRoundBorder(g, GameUi.areaX, GameUi.areaY + top, GameUi.viewWidth, 1);
        GraphicsUtil.setColor(g, 245, 172, 32);
        GraphicsUtil.fillRoundBorder(g, GameUi.areaX, GameUi.areaY + top + 1, GameUi.viewWidth, 4);
    }

    static void startDialogue(int textId) {
        GameUi.initState(textId);
        // Four text lines plus 18. For example, a line height of 12 gives a height of 66.
        GameUi.dialogueHeight = (GameUi.lineHeight << 2) + 18;
        flags2 |= 4;
    }

    /**
     * Returns the text entry of a slot's column and marks its flag. Slots from 4 read the hintRows
     * row of their wave entry; lower slots read the level row.
     */
    private static int chooseEntry(int type, int col) {
        int entry;
        if (type >= 4) {
            if ((entry = getTileIndex(8, type - 4)) != -1) {
                // Tile entries are rows of 21 shorts in hintRows, indexed by col.
                entry = hintRows[entry * 21 + col];
            }
        } else {
            entry = levelCell(level, col);
        }
        if (entry != -1) {
            setFlag(entry, true);
        }
        return entry;
    }

    /**
     * Schedules the script of a slot's column after delay frames, and returns its id or -1 when
     * there is none or it already ran.
     */
    private static int selectEntry(int type, int col, int delay) {
        // Mode 1 runs no scripts.
        if (saveData[3] != 0) {
            return -1;
        }
        int entry;
        if (type >= 4) {
            if ((entry = getTileIndex(8, type - 4)) != -1) {
                entry = hintRows[entry * 21 + col];
            }
        } else if (col == 16) {
            // Until cash reaches this stage's entry 1, column 16 gives entry 124.
            if (cash < levelCell(level, 1)) {
                entry = 124;
            } else {
                entry = levelCell(level, col);
            }
        } else {
            entry = levelCell(level, col);
        }
        if (entry != -1) {
            // Returns -1 for an entry whose flag is already set and that GameUi.isMarked also accepts.
            if (testFlag(entry) && GameUi.isMarked(saveData, entry, flagBlockOffset)) {
                return -1;
            }
            // The script waits in pendingScript until scriptDelay counts down in play.
            pendingScript = entry;
            scriptDelay = delay;
            infoState = type;
            GameUi.renderFlags &= ~0x40;
            GameUi.portraitX = 0;
            // Clears the player's 0x10000 bit.
            entities[0].stateBits &= ~0x10000;
            // hideMessage(10) clears message bits 0 and 1.
            hideMessage(10);
        }
        return entry;
    }

    /**
     * Pushes a plain layer and returns it.
     */
    static BaseItem newLayer() {
        pushLayer(0);
        return panelItems[panelMode];
    }

    /**
     * Pushes a sprite layer (kind 9) playing actionIndex.
     */
    static BaseItem newLayerWith(int actionIndex) {
        pushLayer(9);
        ((ActorSprite) panelItems[panelMode]).setAnimation(actionIndex);
        return panelItems[panelMode];
    }

    /**
     * Pushes a sprite layer (kind 10) showing frame.
     */
    static BaseItem newLayerWithValue(int frame) {
        pushLayer(10);
        ((ActorSprite) panelItems[panelMode]).setFrameIndex(-1, frame);
        return panelItems[panelMode];
    }

    /**
     * Pushes a scrollable layer (kind 21).
     */
    static BaseItem newWidgetLayer() {
        pushLayer(21);
        return panelItems[panelMode];
    }

    /**
     * Pushes a list layer (kind 22).
     */
    static BaseItem newPanelLayer() {
        pushLayer(22);
        return panelItems[panelMode];
    }

    /**
     * panelMode is raised before the store, so the first pushed layer lands at index 0. The kind is
     * kept in the new layer's width field.
     */
    private static boolean pushLayer(int kind) {
        panelMode++;
        // Kinds 9 to 12 create sprites, 21 a scrollable item, 22 a list, others a plain item.
        panelItems[panelMode] = (kind == 9 || kind == 10 || kind == 11 || kind == 12) ?
            new ActorSprite(panelMode) :
            kind == 21 ?
            new ScrollableItem(panelMode) :
            kind == 22 ?
            new ListItem(panelMode) : new BaseItem(panelMode);
        panelItems[panelMode].kind = kind;
        return true;
    }

    /**
     * Updates layers 0 to panelMode in order; always returns 0.
     */
    static int updateLayers() {
        for (int i = 0; i <= panelMode; i++) {
            panelItems[i].update();
        }
        return 0;
    }

    /**
     * Starts a zone: sets the running bit, clears finished, sets the timer and its animation.
     */
    static void initSprite(int zone) {
        int group = slotIndex(zone);
        zoneStates[zone] &= ~2;
        zoneStates[zone] |= 1;
        // Zone field 1 is in units of 16 frames.
        zoneTimers[zone] = frameValue(zone, 1) << 4;
        // zoneRecords holds 14 shorts per group, and entry 6 of a group set to -1 means it has no
        // animation.
        if (zoneRecords[(group * 7 << 1) + 6] != -1) {
            zoneAnimators[zone].data = (byte[]) GameUi.cache[frameIndices[4]];
            zoneAnimators[zone].selectAnimation(zoneRecords[(group * 7 << 1) + 6]);
        }
    }

    /**
     * Gives a zone to an actor and counts it as used in its group.
     */
    private static void assignSlot(int zone, int ownerId) {
        zoneUsers[zone] = ownerId;
        groupUsed[slotIndex(zone)]++;
    }

    /**
     * Frees a zone and lowers its group's count.
     */
    private static void releaseSlot(int zone) {
        zoneUsers[zone] = -1;
        groupUsed[slotIndex(zone)]--;
    }

    /**
     * Plays animationId on the zone with sample 4 and sets bit 4.
     */
    private static void setSpriteFrame(int zone, int animationId) {
        zoneAnimators[zone].data = (byte[]) GameUi.cache[frameIndices[4]];
        zoneAnimators[zone].selectAnimation(animationId);
        zoneStates[zone] |= 4;
    }

    private static void drawSprite(Graphics graphics, int zone) {
        // Positions and sizes are packed as (x << 16 | y) and (w << 16 | h)
        int x = zonePositions[zone] >> 16;
        short y = (short) zonePositions[zone];
        int width = zoneSizes[zone] >> 16;
        short height = (short) zoneSizes[zone];
        int drawX = GameUi.layerXOffset + GameUi.slotData[26 * GameUi.mapLayer + 19] + (x + (width >> 1)) - GameUi.slotData[26 * GameUi.mapLayer + 10];
        int drawY = GameUi.layerYOffset + GameUi.slotData[26 * GameUi.mapLayer + 20] + (y + (height >> 1)) - GameUi.slotData[26 * GameUi.mapLayer + 11];
        if ((zoneStates[zone] & 1) != 0) {
            int group = slotIndex(zone);
            if (zoneRecords[(group * 7 << 1) + 6] != -1) {
                zoneAnimators[zone].draw(graphics, drawX, drawY);
                return;
            }
        } else if ((zoneStates[zone] & 4) != 0) {
            zoneAnimators[zone].draw(graphics, drawX, drawY);
        }
    }

    /**
     * Group of a zone from its code. Example: code 23 gives ((23 - 18) >> 1) + 1 = 3.
     */
    private static int slotIndex(int zone) {
        int group;
        if (zoneKinds[zone] == 18) {
            group = 0;
        } else if (zoneKinds[zone] == 19) {
            group = 1;
        } else {
            group = (zoneKinds[zone] - 18 >> 1) + 1;
        }
        return group;
    }

    /**
     * Returns the first free zone of group, or -1. Example: group 3 looks for codes 22 and 23.
     */
    private static int findFreeSlot(int group) {
        if (groupCapacity[group] == groupUsed[group]) {
            return -1;
        }
        int kind;
        if (group > 1) {
            kind = (group - 1 << 1) + 18;
        } else {
            kind = group + 18;
        }
        for (int j = 0; j < zoneKinds.length; j++) {
            if (zoneUsers[j] == -1
                    && (zoneKinds[j] == kind || kind > 19 && zoneKinds[j] == kind + 1)) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Example: x 100 and width 24 give 112.
     */
    static int getCenterX(int zone) {
        return (zonePositions[zone] >> 16) + (zoneSizes[zone] >> 16 >> 1);
    }

    static int getCenterY(int zone) {
        return (short) zonePositions[zone] + ((short) zoneSizes[zone] >> 1);
    }

    static int getDoorX(int zone) {
        int boundid = zoneDoors[zone];
        // This is the midpoint of the bound's left and right edges, at GameUi.objects offsets 1
        // and 3.
        return GameUi.objects[boundid + 1] + GameUi.objects[boundid + 3] >> 1;
    }

    /**
     * y of the door's centre, snapped to a cell centre.
     */
    static int getDoorY(int zone) {
        int boundid = zoneDoors[zone];
        return snapToCellCenter(GameUi.objects[boundid + 2] + GameUi.objects[boundid + 4] >> 1);
    }

    /**
     * x of the approach point's centre, where enemies go.
     */
    private static int getApproachX(int zone) {
        int boundid = zoneApproaches[zone];
        return GameUi.objects[boundid + 1] + GameUi.objects[boundid + 3] >> 1;
    }

    private static int getApproachY(int zone) {
        int boundid = zoneApproaches[zone];
        return snapToCellCenter(GameUi.objects[boundid + 2] + GameUi.objects[boundid + 4] >> 1);
    }

    /**
     * Reads a zone field: odd codes read the second seven shorts of the row. Example: code 21
     * reads 7 + 28 + frameid, code 18 reads 14 + frameid.
     */
    static int frameValue(int zone, int frameid) {
        int base = 0;
        int kindOffset;
        if (((kindOffset = zoneKinds[zone] - 18) & 1) != 0) {
            base += 7;
        }
        return zoneRecords[base + (((kindOffset >> 1) + 1) * 7 << 1) + frameid];
    }

    /**
     * Returns owner << 16 | kind for the first route node whose box contains the point. Codes map
     * to direction masks: 1 to 4 one bit (kind 1), 5 to 10 two bits (kind 2), 11 to 14 three bits
     * (kind 3), 15 all (kind 4).
     */
    static int hitTest(int px, int py) {
        int kind = 0;
        int owner = 0;
        int n = 0;
        for (; n < routeNodes.length; n++) {
            owner = routeNodes[n] >> 16;
            short boundid = (short) routeNodes[n];
            short left = GameUi.objects[boundid + 1];
            short top = GameUi.objects[boundid + 2];
            short right = GameUi.objects[boundid + 3];
            short bottom = GameUi.objects[boundid + 4];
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
            // Without a containing node, kind stays 0 and owner is the last node's code, 0 with no
            // nodes.
            break;
        }
        return (owner & 0xffff) << 16 | kind & 0xffff;
    }

    /**
     * From (x1, y1) along one axis toward (x2, y2), returns the closest route node centre beyond
     * the start. With none, the packed result is -1 moving right or down and 0 moving left or up.
     */
    static int nearestPoint(int x1, int y1, int x2, int y2) {
        int bestY;
        int bestX;
        // Both ascending cases share the first search.
        if (x1 < x2 && y1 == y2 || y1 < y2 && x1 == x2) {
            bestY = Integer.MAX_VALUE;
            bestX = Integer.MAX_VALUE;
            for (int i = 0; i < routeNodes.length; i++) {
                short boundid = (short) routeNodes[i];
                int midX = GameUi.objects[boundid + 1] + GameUi.objects[boundid + 3] >> 1;
                int midY = snapToCellCenter(GameUi.objects[boundid + 2] + GameUi.objects[boundid + 4] >> 1);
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
            for (int i = 0; i < routeNodes.length; i++) {
                short boundid = (short) routeNodes[i];
                int midX = GameUi.objects[boundid + 1] + GameUi.objects[boundid + 3] >> 1;
                int midY = snapToCellCenter(GameUi.objects[boundid + 2] + GameUi.objects[boundid + 4] >> 1);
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
        return (bestX & 0xffff) << 16 | bestY & 0xffff;
    }

    static void showMessage(int messageId) {
        // Once bit 4 is set, neither showMessage nor hideMessage changes anything.
        if ((messageFlags & 4) != 0) {
            return;
        }
        // Ids 2 and 1 replace every message bit, while other ids add their own bit. Each call
        // restarts the timer at 48.
        if (messageId == 2) {
            messageFlags = 4;
        } else if (messageId == 1) {
            messageFlags = 2;
        } else {
            messageFlags |= 1 << messageId;
        }
        messageTimer = 48;
    }

    /**
     * Hides a message: id 10 clears bits 0 and 1, others their own bit; the timer goes to 0.
     */
    static void hideMessage(int messageId) {
        if ((messageFlags & 4) != 0) {
            return;
        }
        if (messageId == 10) {
            messageFlags &= ~3;
        } else {
            messageFlags &= ~(1 << messageId);
        }
        messageTimer = 0;
    }

    // Indicator 10 queues a bonus shown first; any other queues a later income.
    private static int addBonus(int amount, int indicator) {
        if (indicator == 10) {
            queuedBonus += amount;
            creditTimer = 16;
        } else {
            queuedIncome += amount;
        }
        messageFlags |= 1 << indicator;
        // Returns cash before the queued amount is credited, because updateHud adds it later. Only
        // indicator 11 sets the 0x800 bit that updateHud needs before it credits queuedIncome.
        return cash;
    }

    static void updateHud() {
        for (int index = 0; index < 10; index++) {
            int bit = 1 << index;
            // messageTimer is shared by all ten message bits and is decremented once per set
            // bit, so two active messages count down twice as fast. Once it reaches zero, every
            // other set bit is also cleared in the same pass, because the next decrement goes
            // negative.
            if ((messageFlags & bit) != 0 && --messageTimer <= 0) {
                messageTimer = 0;
                messageFlags &= ~bit;
            }
        }
        // The bonus (0x400) and income (0x800) share creditTimer. The bonus is credited first and
        // the timer restarts at 16, so queued income reaches cash 16 ticks later.
        if ((messageFlags & 0xc00) != 0 && --creditTimer <= 0) {
            if ((messageFlags & 0x400) != 0) {
                creditTimer = 16;
                messageFlags &= ~0x400;
                cash += queuedBonus;
                queuedBonus = 0;
            } else {
                creditTimer = 0;
                messageFlags &= ~0x800;
                cash += queuedIncome;
                queuedIncome = 0;
            }
        }
        // Only the front marker of each queue ages.
        queueHead = updateMarkers(attackRanges, queueHead);
        queueTail = updateMarkers(queueC, queueTail);
        queueSize = updateMarkers(queueB, queueSize);
        pathX = updateMarkers(animOffsets, pathX);
        if ((flags2 & 0x200) != 0) {
            return;
        }
        if ((flags2 & 0x100) != 0 && headerData[3] == 0 && --damageTimer <= 0) {
            damageTimer = 16;
            // Every 16 ticks the sweep shrinks by damageShown. At -256, the same span as the full
            // outer disc, it stops: 0x100 is cleared to end the countdown and 0x400 is set.
            // Starting from 0 with a step of 16, that takes 16 steps, or 256 ticks.
            if ((gaugeAngle -= damageShown) <= -256) {
                gaugeAngle = -256;
                flags2 = (flags2 &= ~0x100) | 0x400;
            }
        }
    }

    /**
     * Draws the HUD: cash with its pending credit, the goal, messages, the gauge and the edge
     * markers.
     */
    private static void drawHud(Graphics graphics) {
        GameUi.lines = levelTexts;
        int shift;
        // The strip starts so that it and the gauge fit the view with 6 pixels to spare, never
        // left of 0.
        if ((shift = GameUi.viewWidth - (pathTimer + attackPhase) + 6) < 0) {
            shift = 0;
        }
        int x = shift;
        GameUi.drawFrame(graphics, GameUi.areaX + x, GameUi.areaY, 0, 1, 0, (byte[]) GameUi.cache[frameIndices[2]]);
        // Addition binds tighter than ==, so this is 1 only when level is 23. In that case
        // the goal is not drawn.
        int lastStage = 181 + level == 204 ? 1 : 0;
        // cashWidth measures "$" and 5 digits.
        int cashWidth = GameUi.drawChar(null, '$', 0, 0, 2, true) + 4 + GameUi.drawNumber(null, 0, 0, 0, 5, 2);
        int totalWidth;
        // The goal is shown next to the cash when headerData[3] is 0, except on level 23.
        if (headerData[3] == 0 && lastStage == 0) {
            totalWidth = cashWidth + 4 + (GameUi.drawChar(null, '$', 0, 0, 1, true) + 4 + GameUi.drawNumber(null, 0, 0, 0, 5, 1));
            x += GameUi.getGlyphGap(2);
        } else {
            totalWidth = cashWidth;
        }
        // Cash is centred in a 142-pixel span that starts 20 pixels into the strip.
        int dollarEnd = GameUi.drawChar(graphics, '$', x + (20 + (142 - totalWidth >> 1) + cashWidth) - cashWidth, 0, 2, true);
        int cashEnd = GameUi.drawNumber(graphics, cash, dollarEnd + 4, 0, 5, 2);
        int lineHeight = GameUi.fontHeight(2);
        // A pending credit shows under the cash: green for the bonus, amber for income.
        if ((messageFlags & 0xc00) != 0) {
            int amount = (messageFlags & 0x400) != 0 ? queuedBonus : queuedIncome;
            int boxWidth = GameUi.drawChar(null, '+', 0, 0, 2, true) + 4 + GameUi.drawNumber(null, amount, 0, 0, 0, 2);
            if ((messageFlags & 0x400) != 0) {
                GraphicsUtil.setColor(graphics, 11, 109, 24);
                GraphicsUtil.fillRoundBorder(graphics, GameUi.areaX + cashEnd - boxWidth, GameUi.areaY + lineHeight + 1 + 2, boxWidth + 2 - 1, lineHeight - 1);
                GraphicsUtil.setColor(graphics, 64, 187, 0);
                GraphicsUtil.drawRoundBorder(graphics, GameUi.areaX + cashEnd - boxWidth - 1, GameUi.areaY + lineHeight + 2, boxWidth + 2, lineHeight);
            } else {
                GraphicsUtil.setColor(graphics, 175, 134, 0);
                GraphicsUtil.fillRoundBorder(graphics, GameUi.areaX + cashEnd - boxWidth, GameUi.areaY + lineHeight + 1 + 2, boxWidth + 2 - 1, lineHeight - 1);
                GraphicsUtil.setColor(graphics, 254, 170, 0);
                GraphicsUtil.drawRoundBorder(graphics, GameUi.areaX + cashEnd - boxWidth - 1, GameUi.areaY + lineHeight + 2, boxWidth + 2, lineHeight);
            }
            GameUi.drawNumber(graphics, amount, GameUi.drawChar(graphics, '+', cashEnd - boxWidth, lineHeight, 2, true) + 4, lineHeight, 0, 2);
        }
        if (headerData[3] == 0 && lastStage == 0) {
            int goalY = GameUi.fontHeight(2) - GameUi.fontHeight(1);
            int goalDollarEnd = GameUi.drawChar(graphics, '$',
                    shift + 20 + (142 - totalWidth >> 1) + totalWidth + 4
                    - (GameUi.drawChar(null, '$', 0, 0, 1, true) + 4 + GameUi.drawNumber(null, levelCell(level, 1), 0, 0, 5, 1)), goalY, 1, true);
            GameUi.drawNumber(graphics, levelCell(level, 1), goalDollarEnd + 4, goalY, 5, 1);
        }
        int centerX = GameUi.viewWidth >> 1;
        int centerY = GameUi.viewHeight >> 1;
        int textHeight;
        int halfText = (textHeight = GameUi.fontHeight(2)) >> 1;
        int lineGap = GameUi.lineSpacing(2);
        for (int index = 0; index < 10; index++) {
            // Each shown message draws text index + 1 in a frame at the view centre.
            if ((messageFlags & 1 << index) != 0) {
                GraphicsUtil.setColor(graphics, 14, 177, 206);
                GraphicsUtil.drawRoundBorder(graphics, GameUi.areaX, GameUi.areaY + centerY - halfText, GameUi.viewWidth, textHeight + lineGap);
                // blink the message text
                if ((GameController.frameCounter & 3) != 0) {
                    GameUi.drawText(graphics, index + 1, centerX, centerY, 15, 0, 0, 2);
                }
            }
        }
        // The gauge disc sits at the top right.
        int gaugeLeft = GameUi.screenWidth - (attackPhase - counterDamage);
        int gaugeTop = attackTimer;
        GameUi.fillSector(graphics, GameUi.areaX + gaugeLeft, GameUi.areaY + gaugeTop, counterDamage << 1, counterDamage << 1, 0, 256, -11450023);
        int innerRadius = counterDamage - 2;
        int arcColor;
        // The sweep changes colour when the gauge stops.
        if ((flags2 & 0x100) != 0) {
            arcColor = -12858408;
        } else {
            arcColor = -65536;
        }
        GameUi.fillSector(graphics, GameUi.areaX + gaugeLeft, GameUi.areaY + gaugeTop, innerRadius << 1, innerRadius << 1, 64, gaugeAngle, arcColor);
        GameUi.drawFrame(graphics, GameUi.areaX + gaugeLeft, GameUi.areaY + gaugeTop, 0, 0, 0, (byte[]) GameUi.cache[frameIndices[2]]);
        // Each edge uses its own queue and margins.
        drawMarker(graphics, 0, attackRanges, queueHead, 0, attackPhase, fadeLevel);
        drawMarker(graphics, 1, queueC, queueTail, 0, 0, 28);
        drawMarker(graphics, 2, queueB, queueSize, 0, 28, 0);
        drawMarker(graphics, 3, animOffsets, pathX, hitX, 28, 0);
    }

    // Queues a marker on a screen edge: 0 top, 1 bottom, 2 left, 3 right.
    static void addMarker(int edge, int position, int frame) {
        int[] markers;
        int count;
        if (edge == 0) {
            markers = attackRanges;
            count = queueHead;
        } else if (edge == 1) {
            markers = queueC;
            count = queueTail;
        } else if (edge == 2) {
            markers = queueB;
            count = queueSize;
        } else {
            markers = animOffsets;
            count = pathX;
        }
        // position in the high half, frame in bits 8-15, lifetime in the low byte
        markers[count++] = (position & 0xffff) << 16 | (byte) frame << 8 | 0x10;
        if (edge == 0) {
            queueHead = count;
            return;
        }
        if (edge == 1) {
            queueTail = count;
            return;
        }
        if (edge == 2) {
            queueSize = count;
            return;
        }
        pathX = count;
    }

    /**
     * Ages the front marker by one; at 0 it is removed and the new count returned.
     */
    private static int updateMarkers(int[] markers, int count) {
        if (count > 0) {
            int lifetime = markers[0] & 0xff;
            if (--lifetime <= 0) {
                // shiftArrayLeft gets the count from before the decrement.
                GameUi.shiftArrayLeft(markers, count--);
            } else {
                markers[0] = markers[0] & ~0xff | (byte) lifetime;
            }
        }
        return count;
    }

    /**
     * Draws the front marker of an edge, clamped to the view.
     */
    private static void drawMarker(Graphics graphics, int edge, int[] markers, int count, int minPosition, int endMargin, int offset) {
        if (count <= 0) {
            return;
        }
        int frame = markers[0] >> 8 & 0xff;
        int y = markers[0] >> 16;
        int x;
        // Edges 0 and 1 use the position as x; 2 and 3 as y.
        if (edge == 0) {
            if (y < minPosition) {
                y = minPosition;
            } else if (y > GameUi.viewWidth - endMargin) {
                y = GameUi.viewWidth - (pathY + endMargin);
            }
            x = y;
            y = offset;
        } else if (edge == 1) {
            if (y < minPosition) {
                y = minPosition;
            } else if (y > GameUi.viewWidth - endMargin) {
                y = GameUi.viewWidth - (pathY + endMargin);
            }
            x = y;
            y = GameUi.viewHeight - (offset + pathStep);
        } else if (edge == 2) {
            if (y < minPosition) {
                y = minPosition;
            } else if (y > GameUi.viewHeight - endMargin) {
                y = GameUi.viewHeight - (pathStep + endMargin);
            }
            x = offset;
        } else {
            if (y < minPosition) {
                y = minPosition;
            } else if (y > GameUi.viewHeight - endMargin) {
                y = GameUi.viewHeight - (pathStep + endMargin);
            }
            x = GameUi.viewWidth - (offset + pathY);
        }
        // Markers blink: drawn on 3 of every 4 frames.
        if (GameController.frameCounter % 4 != 0) {
            GameUi.drawFrame(graphics, GameUi.areaX + x, GameUi.areaY + y, 9, frame, 0, (byte[]) GameUi.cache[frameIndices[2]]);
        }
    }

    /**
     * Loads the option values of stage 31. The preview (viewY 0) shows the target value for
     * required or applied options; editing starts from the applied ones.
     */
    private static void loadOptions() {
        if (viewY == 0) {
            phaseDelay = reachableTiles[(targetPhase << 1) + ((emptyMask & 2) == 0 && (targetBurst & 2) == 0 ? 0 : 1)];
            phaseStep = lowerLimits[(targetPhase << 1) + ((emptyMask & 1) == 0 && (targetBurst & 1) == 0 ? 0 : 1)];
            winCondition = attackPoints[(targetPhase << 1) + ((emptyMask & 0x20) == 0 && (targetBurst & 0x20) == 0 ? 0 : 1)];
            phaseTimer = defensePoints[(targetPhase << 1) + ((emptyMask & 4) == 0 && (targetBurst & 4) == 0 ? 0 : 1)];
            // Fourth and fifth are held one above their table value, and handleOptionInput subtracts it
            // again before comparing.
            loseCondition = 1 + colTable[(targetPhase << 1) + ((emptyMask & 8) == 0 && (targetBurst & 8) == 0 ? 0 : 1)];
            turnNumber = 1 + depthTable[(targetPhase << 1) + ((emptyMask & 0x10) == 0 && (targetBurst & 0x10) == 0 ? 0 : 1)];
            enemyTurn = keyTiles[(targetPhase << 1) + ((emptyMask & 0x40) == 0 && (targetBurst & 0x40) == 0 ? 0 : 1)];
            allyTurn = laneOffsets[(targetPhase << 1) + ((emptyMask & 0x80) == 0 && (targetBurst & 0x80) == 0 ? 0 : 1)];
            return;
        }
        phaseDelay = reachableTiles[(targetPhase << 1) + ((targetBurst & 2) != 0 ? 1 : 0)];
        phaseStep = lowerLimits[(targetPhase << 1) + ((targetBurst & 1) != 0 ? 1 : 0)];
        winCondition = attackPoints[(targetPhase << 1) + ((targetBurst & 0x20) != 0 ? 1 : 0)];
        phaseTimer = defensePoints[(targetPhase << 1) + ((targetBurst & 4) != 0 ? 1 : 0)];
        loseCondition = 1 + colTable[(targetPhase << 1) + ((targetBurst & 8) != 0 ? 1 : 0)];
        turnNumber = 1 + depthTable[(targetPhase << 1) + ((targetBurst & 0x10) != 0 ? 1 : 0)];
        enemyTurn = keyTiles[(targetPhase << 1) + ((targetBurst & 0x40) != 0 ? 1 : 0)];
        allyTurn = laneOffsets[(targetPhase << 1) + ((targetBurst & 0x80) != 0 ? 1 : 0)];
        int imageIndex;
        // With option bit 0x20 the avatar uses sample 115 + winCondition, otherwise the kind's
        // field 22.
        if ((emptyMask & 0x20) != 0) {
            imageIndex = 115 + winCondition;
        } else {
            imageIndex = getObjectCell(targetKind, 22);
        }
        mapAnimator.data = (byte[]) GameUi.cache[frameIndices[imageIndex]];
        mapAnimator.selectAnimation(0);
    }

    /**
     * Runs only in menu state 3 with GameController.flags 0x100000 set. The first select enters edit mode
     * and lays out the slots. After that, select checks the current option and left or right
     * cycles it.
     */
    static void handleOptionInput(boolean select, boolean left, boolean right) {
        if (viewX != 3) {
            return;
        }
        if ((GameController.flags & 0x100000) == 0) {
            return;
        }
        if (viewY == 0) {
            if (select && (flags2 & 4) == 0) {
                // Drawing with null graphics only loads frame sizes into GameUi.maxX and
                // GameUi.maxY.
                GameUi.drawFrame(null, 0, 0, 0, 1, 0, (byte[]) GameUi.cache[frameIndices[76]]);
                // menuX is the tray icon width, menuY its height.
                menuX = GameUi.maxX;
                menuY = GameUi.maxY;
                GameUi.drawFrame(null, 0, 0, 0, 0, 0, (byte[]) GameUi.cache[frameIndices[76]]);
                menuItemCount = GameUi.maxX - 3;
                GameUi.drawFrame(null, 0, 0, 0, 3, 0, (byte[]) GameUi.cache[frameIndices[76]]);
                int rowWidth;
                // When eight slots do not fit, only as many as fit are shown, centred. For
                // example, width 176 and menuItemCount 25 give a rowWidth of 200, so 7 slots start at
                // 0 and then at 12 after the centre shift.
                if ((rowWidth = menuItemCount << 3) > GameUi.viewWidth) {
                    menuItemSelected = GameUi.viewWidth / menuItemCount;
                    menuWidth = GameUi.viewWidth - menuItemSelected * menuItemCount >> 1;
                } else {
                    menuItemSelected = 8;
                    menuWidth = GameUi.viewWidth - rowWidth >> 1;
                }
                // Moves menuWidth from the row's left edge to the centre of the first slot.
                menuWidth += menuItemCount >> 1;
                menuHeight = 0;
                menuScroll = 0;
                skipToRequiredOption();
                viewY = 1;
                loadOptions();
                GameUi.markDirty(0);
            }
            return;
        }
        if (select) {
            int bit;
            int[] table;
            int choice;
            // menuHeight selects exactly one bit, so exactly one branch here and one wrap block
            // below runs.
            if (((bit = 1 << menuHeight) & 1) != 0) {
                table = lowerLimits;
                choice = phaseStep;
            } else if ((bit & 2) != 0) {
                table = reachableTiles;
                choice = phaseDelay;
            } else if ((bit & 4) != 0) {
                table = defensePoints;
                choice = phaseTimer;
            } else if ((bit & 8) != 0) {
                table = colTable;
                choice = loseCondition - 1;
            } else if ((bit & 0x10) != 0) {
                table = depthTable;
                choice = turnNumber - 1;
            } else if ((bit & 0x20) != 0) {
                table = attackPoints;
                choice = winCondition;
            } else if ((bit & 0x40) != 0) {
                table = keyTiles;
                choice = enemyTurn;
            } else {
                table = laneOffsets;
                choice = allyTurn;
            }
            // Slot model*2+1 of each table is the value a choice must equal. A miss resets all
            // matches and closes the menu. A hit moves on until filledMask equals
            // emptyMask exactly.
            if (choice == table[(targetPhase << 1) + 1]) {
                // Each match sets the option's bit.
                filledMask |= 1 << menuHeight;
                nextOption();
                if (filledMask == emptyMask) {
                    viewX = 1;
                    GameUi.widgetData[3] &= ~1;
                    GameUi.updateFlags();
                    return;
                }
                skipToRequiredOption();
                GameUi.markDirty(0);
                return;
            }
            filledMask = 0;
            // A miss ends the try with viewX 1.
            viewX = 1;
            GameUi.widgetData[3] &= ~1;
            GameUi.updateFlags();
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
            if (((bit = 1 << menuHeight) & 0x20) != 0) {
                // The attack choice wraps in 0 to 5 and changes the avatar sample.
                if ((winCondition += delta) < 0) {
                    winCondition = 5;
                } else if (winCondition >= 6) {
                    winCondition = 0;
                }
                if (viewY == 1) {
                    mapAnimator.data = (byte[]) GameUi.cache[frameIndices[115 + winCondition]];
                    mapAnimator.selectAnimation(0);
                }
            }
            if ((bit & 4) != 0) {
                // Defense wraps in 0 to 7.
                if ((phaseTimer += delta) < 0) {
                    phaseTimer = 7;
                } else if (phaseTimer >= 8) {
                    phaseTimer = 0;
                }
            }
            if ((bit & 2) != 0) {
                // Kinds decide the choices: 6 for high kinds, 8 for low kinds, 5 otherwise.
                int choiceCount;
                if (isHighRange(targetKind)) {
                    choiceCount = 6;
                } else if (isLowRange(targetKind)) {
                    choiceCount = 8;
                } else {
                    choiceCount = 5;
                }
                if ((phaseDelay += delta) < 0) {
                    phaseDelay = choiceCount - 1;
                } else if (phaseDelay >= choiceCount) {
                    phaseDelay = 0;
                }
            }
            if ((bit & 1) != 0) {
                int choiceCount;
                if (isHighRange(targetKind)) {
                    choiceCount = 10;
                } else if (isLowRange(targetKind)) {
                    choiceCount = 8;
                } else {
                    choiceCount = 5;
                }
                if ((phaseStep += delta) < 0) {
                    phaseStep = choiceCount - 1;
                } else if (phaseStep >= choiceCount) {
                    phaseStep = 0;
                }
            }
            if ((bit & 8) != 0) {
                // loseCondition wraps in 0 to 4.
                if ((loseCondition += delta) < 0) {
                    loseCondition = 4;
                } else if (loseCondition > 4) {
                    loseCondition = 0;
                }
            }
            if ((bit & 0x10) != 0) {
                // turnNumber wraps in 0 to 2.
                if ((turnNumber += delta) < 0) {
                    turnNumber = 2;
                } else if (turnNumber > 2) {
                    turnNumber = 0;
                }
            }
            if ((bit & 0x80) != 0) {
                // The lane wraps in 0 to 10.
                if ((allyTurn += delta) < 0) {
                    allyTurn = 10;
                } else if (allyTurn >= 11) {
                    allyTurn = 0;
                }
            }
            if ((bit & 0x40) != 0) {
                // The key wraps in 0 to 3.
                if ((enemyTurn += delta) < 0) {
                    enemyTurn = 3;
                    return;
                }
                if (enemyTurn >= 4) {
                    enemyTurn = 0;
                }
            }
        }
    }

    /**
     * Moves menuHeight to the next required option, no further than index 7.
     */
    private static void skipToRequiredOption() {
        for (int option = menuHeight; option < 8; option++) {
            if ((emptyMask & 1 << option) != 0) {
                return;
            }
            nextOption();
        }
    }

    /**
     * Advances to the next option and scrolls when it leaves the visible tabs.
     */
    private static void nextOption() {
        if (menuHeight >= 7) {
            return;
        }
        if (++menuHeight >= menuScroll + menuItemSelected) {
            menuScroll++;
        }
    }

    static void handlePointerEvent(boolean pressed) {
        if (hitChance != 1) {
            return;
        }
        if ((GameController.flags & 1048576) == 0) {
            return;
        }
        if (!pressed) {
            return;
        }
        // The base point is the view's horizontal center, raised by the board body's height;
        // pose[8..11] hold the tip box corners with 8 fractional bits, so 5120 is 20 pixels from
        // the base.
        int baseX = GameUi.areaX + (GameUi.viewWidth >> 1);
        int baseY = GameUi.areaY + resultCode - Animator.getFrameSize(hitAnimator);
        int tipX1 = baseX + (missAnimator.pose[8] >> 8);
        int tipY1 = baseY + (missAnimator.pose[9] >> 8);
        int tipX2 = baseX + (missAnimator.pose[10] >> 8);
        int tipY2 = baseY + (missAnimator.pose[11] >> 8);
        int i;
        // Each spawnTable row is a box (left, top, right, bottom) relative to the base point; the
        // first region the tip box overlaps, edges included, is recorded as a bit in hitMask.
        // With no overlap, hitMask becomes 32, replacing earlier bits.
        for (i = 0; i < 5; i++) {
            int ax = baseX + spawnTable[i][0];
            int ay = baseY + spawnTable[i][1];
            int bx = baseX + spawnTable[i][2];
            int by = baseY + spawnTable[i][3];
            if (tipX1 <= bx && tipX2 >= ax && tipY1 <= by && tipY2 >= ay) {
                hitMask |= 1 << i;
                GameUi.markDirty(0);
                break;
            }
        }
        if (i == 5) {
            hitMask = 32;
        }
    }

    /**
     * Reads the link settings from the application properties, else from /GMG/gmg.txt, and sets
     * gameMode and the link count.
     */
    public static void initMoreGames() {
        labels = new String[(menuLabels = new String[4]).length];
        int fromFile = 0;
        int hasUrl = 0;
        int modesOn = 0;
        String[] lines = null;
        messageCount = 0;
        stage = 0;
        String modes;
        int fromJad;
        // settings come from the application properties, else from /GMG/gmg.txt
        if ((modes = readProperty(null, "GMG-Modes")) != null) {
            fromJad = 1;
        } else {
            fromJad = 0;
            byte[] bytes;
            if ((bytes = (byte[]) FlagTable.load("/GMG/gmg.txt", 4)) != null && (lines = FlagTable.split(new String(bytes), "\n")) != null
                    && lines.length > 0 && (modes = readProperty(lines[0], "GMG-Modes")) != null) {
                fromFile = 1;
            }
        }
        if (fromJad != 0 || fromFile != 0) {
            int urlIndex = 0;
            if (modes.equals("On")) {
                modesOn = 1;
                String url = readProperty(fromJad != 0 ? null : (lines.length > 1 ? lines[1] : ""), "GMG-URL");
                do {
                    if (url == null) {
                        break;
                    }
                    if (url.length() > 0) {
                        hasUrl = 1;
                        if (!url.startsWith("http://")) {
                            menuLabels[urlIndex] = "http://".concat(url);
                        } else {
                            menuLabels[urlIndex] = url;
                        }
                        messageCount++;
                    }
                    urlIndex++;
                    // Up to 4 addresses are read; an empty one keeps its place but is not counted.
                    url = readProperty(fromJad != 0 ? null : (urlIndex + 1 < lines.length ? lines[urlIndex + 1] : ""), new StringBuffer().append("GMG-URL").append(urlIndex).toString());
                } while (urlIndex < menuLabels.length);
            }
            moreGamesBgColor = -16777216;
            String color;
            // The colour is read from the line after the last address, as hexadecimal.
            if ((color = readProperty(fromJad != 0 ? null : (urlIndex + 1 < lines.length ? lines[urlIndex + 1] : ""), "GMG-BGCOLOR")) != null) {
                try {
                    // A value that does not parse keeps opaque black.
                    moreGamesBgColor = Integer.parseInt(color, 16);
                } catch (Exception e) {}
            }
            if (lines != null) {
                for (int index = 0; index < lines.length; index++) {
                    lines[index] = null;
                }
            }
        }
        // Modes off, on without addresses, and on with addresses.
        if (modesOn == 0) {
            gameMode = 0;
        } else if (hasUrl != 0) {
            gameMode = 2;
        } else {
            gameMode = 1;
        }
        moreGamesFlags = 0;
        // The optional 'o' image makes page 0 a cover page.
        if (FlagTable.resourceExists("/GMG/o.png")) {
            moreGamesFlags |= 2;
        }
        stage = 0;
    }

    // With no line, reads the application property; else parses "key: value" from the line.
    static String readProperty(String line, String key) {
        if (line == null) {
            return GameController.midlet.getAppProperty(key);
        }
        String prefix = new StringBuffer().append(key).append(':').toString();
        String value;
        if (line != null && line.startsWith(prefix)) {
            value = line.substring(prefix.length(), line.length()).trim();
        } else {
            value = null;
        }
        // A present but empty value counts as missing.
        if (value != null && value.length() == 0) {
            value = null;
        }
        return value;
    }

    /**
     * Asks the platform to open link index; returns false if that throws.
     */
    public static boolean openMoreGamesUrl(int index) {
        try {
            GameController.midlet.platformRequest(menuLabels[index]);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stage 22 to 25 input: cancel ends, select in mode 2 opens stage 33, left and right cycle the
     * pages.
     */
    static boolean handleMoreGamesInput(boolean select, boolean cancel, boolean previous, boolean next) {
        if (cancel) {
            GameUi.widgetData[53] |= 4;
        } else if (gameMode == 2 && select) {
            GameUi.widgetData[53] |= 2;
            // GameController bit 0x80 with nextStage 33 leads to the link.
            GameController.nextStage = 33;
            GameController.flags |= 0x80;
        } else if (messageCount > 1 && (previous || next)) {
            if (previous) {
                if (--stage < 0) {
                    stage = messageCount - 1;
                }
            } else if (++stage > messageCount - 1) {
                stage = 0;
            }
            // Page n is stage 22 + n.
            GameUi.widgetData[0] = 22 + stage;
            GameUi.widgetData[53] |= 2;
        }
        return false;
    }

    /**
     * Loads "/" + folder + separator + extension, type 2 for .png and 4 otherwise. Example: 'o',
     * "GMG/", ".png" gives "/GMG/o.png".
     */
    private static Object loadResource(char separator, String folder, String extension) {
        return FlagTable.load(new StringBuffer().append("/").append(folder).append(separator).append(extension).toString(),
                extension.equals(".png") ? 2 : 4);
    }
}
