/*
 * Holds the game's HUD and menu state as static fields and provides the key handlers that menu
 * screens call, each of which writes the next screen into GameCore.registers[0] and sets bit 2 of
 * registers[53]. It also keeps the save record: loadSaveData sizes and reads packedData, checks
 * its header and checksum, and copies the body into flagBuffer, which the handlers then edit and
 * saveSaveData writes back. startTrack, updateCamera and centerCamera share the tracking and
 * camera fields to ease the view toward a focused entity. The push methods append new entities to
 * entityList, and drawTopBar and drawLabelBars paint the bars around the menus.
 */
package com.BRIMERIA;

import javax.microedition.lcdui.Graphics;

final class GameHud implements Drawable, ItemData, Listener, Clickable, Renderable {
   static int cursorX;
   static int cursorY;
   static int cursorX2;
   static int cursorY2;
   static int flags;
   static short[] animFrames;
   static int[] counterTable;
   static byte[] saveBuffer;
   static Sprite[] entities;
   static int[] actorParams;
   static int cursorTileX;
   static int cursorTileY;
   static short[] levelGrid;
   static short[] frameTable;
   static short[] dirTable;
   static short[] resetTable;
   static int stateFlags;
   static int nextScene;
   static int cursor;
   private static String[] menuLabels2;
   static int currentLevel;
   static int[] fadeSteps;
   static int[] hitCounts;
   static int[] heightSlots;
   static int[] offsetsY;
   private static int animTick;
   static Entity[] frames;
   static int[] rowOffsets;
   /**
    * Index of the currently chosen level cell, kept between 0 and flagBuffer[20] by adjustLevel
    * and stored into flagBuffer[19] on confirm.
    */
   private static int gridCursor;
   static Animation leftArrow;
   private static Entity currentLayer;
   static byte[] bitBuffer;
   static byte[] flagBuffer;
   static byte[] packedData;
   /**
    * Byte sizes of the save body, computed once by loadSaveData; transferData, checksum and the
    * slot checks rely on them, so loadSaveData must run before any other save access.
    */
   private static int dataLength;
   private static int packedLength;
   private static int flagLength;
   /**
    * Header sizes read from resource 75 by loadSaveData; they set how many bytes each section of
    * the save body takes.
    */
   private static int bitsPerIndex;
   private static int widthBits;
   private static int heightBits;
   private static int extraBits;
   private static int stateBits;
   static int headerValue;
   public static int focusEntityX;
   public static boolean muted;
   /**
    * Camera heading in units where 256 is a full turn; each update turns it toward the target
    * angle by at most 32.
    */
   private static int cameraAngle;
   private static int cameraMask;
   /**
    * The start values hold the previous call's offset and the target values ease toward the offset
    * for the current angle.
    */
   private static int cameraStartX;
   private static int cameraStartY;
   private static int cameraTargetX;
   private static int cameraTargetY;
   /**
    * Point the camera follows, moved toward the focused entity by centerCamera.
    */
   private static int trackX;
   private static int trackY;
   /**
    * Set by tryUseItem to the chosen item and reset to -1 by checkAction.
    */
   private static int idleTimer;
   private static int idleCounter;
   static int selectedSlot;
   static Entity[] entityList;
   static Pathfinder imagePalette;
   static int entityCount;
   static int hoverEntity;
   static int colStep;
   static int[] cursorXs;
   private static Body[] effects;
   private static int effectCount;
   static Animation cardLeftArrow;
   static Body menuBuffer;
   static Body board;
   private static Entity currentFrame;
   static String[] menuLabels;
   static int gmgIndex;

   /**
    * Draws two 4-pixel-high bars, one on each side of the centered label, leaving a gap of half
    * the text width plus 16 on each side. For a text width of 60 and a line height of 12, halfGap
    * is 46 and barOffset is 4, so the left bar ends 46 pixels left of centerX.
    */
   private static void drawLabelBars(Graphics graphics, int centerX, int y, int itemIndex, int font, int color) {
      int textWidth = GameCore.rowWidth(font, GameCore.menuItems[itemIndex]);
      int lineHeight = GameCore.glyphWidth(font) + GameCore.glyphHeight(font);
      int halfGap = (textWidth >> 1) + 16;
      int barOffset = lineHeight - 4 >> 1;
      // color is packed as 0xRRGGBB and split into its three channels.
      Painter.setColor(graphics, color >> 16 & 255, color >> 8 & 255, color & 255);
      Painter.fillRect(graphics, GameCore.viewX, GameCore.viewY + y + barOffset, centerX - halfGap, 4);
      Painter.fillRect(graphics, GameCore.viewX + centerX + halfGap, GameCore.viewY + y + barOffset, GameCore.viewWidth - (centerX + halfGap), 4);
   }

   /**
    * Only the first press while bit 2 of registers[53] is clear stores the entry's target screen;
    * later presses still return true but change nothing.
    */
   static boolean setDefaultAction(boolean pressed) {
      if (pressed) {
         if ((GameCore.registers[53] & 2) == 0) {
            GameCore.registers[0] = GameCore.scene.animTargets[GameCore.registers[21]];
            GameCore.registers[53] |= 2;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Picks cursor 6 or 15 from the selected entry's flag, then jumps to its target; it always
    * returns false, so the caller goes on handling the input.
    */
   static boolean initDefaultState(boolean pressed) {
      if (pressed && (GameCore.registers[53] & 2) == 0) {
         if (GameCore.scene.flags[GameCore.registers[21]] == 0) {
            cursor = 6;
         } else {
            cursor = 15;
         }

         GameCore.registers[0] = GameCore.scene.animTargets[GameCore.registers[21]];
         GameCore.registers[53] |= 2;
      }

      return false;
   }

   static boolean handleConfirm(boolean pressed) {
      // The entry's flag counts as the option only when bit 256 of registers[2] is set; otherwise
      // option is 0.
      short option = (GameCore.registers[2] & 256) != 0 ? GameCore.scene.flags[GameCore.registers[21]] : 0;
      if (pressed) {
         // Option 1 with bit 2 of flagBuffer[0] clear resets the selection state and jumps to
         // screen 19 instead of the entry's own target.
         if (option == 1 && (flagBuffer[0] & 2) == 0) {
            resetFlags();
            GameCore.registers[0] = 19;
            GameCore.registers[53] |= 2;
            return true;
         }

         GameCore.registers[0] = GameCore.scene.animTargets[GameCore.registers[21]];
         GameCore.registers[53] |= 2;
         return true;
      } else {
         return false;
      }
   }

   static void handleOption(boolean pressed) {
      short option = (GameCore.registers[2] & 256) != 0 ? GameCore.scene.flags[GameCore.registers[21]] : 0;
      if (pressed) {
         if (option == 2) {
            flagBuffer[3] = 0;
         }

         GameCore.registers[0] = GameCore.scene.animTargets[GameCore.registers[21]];
         GameCore.registers[53] |= 2;
      }

   }

   static void handleFlag(boolean pressed) {
      short option = (GameCore.registers[2] & 256) != 0 ? GameCore.scene.flags[GameCore.registers[21]] : 0;
      if (pressed) {
         // The option maps to a level by subtracting 6 and adding 20, so option 7 gives level 21;
         // the level and two of its cells go into flagBuffer[4] to [6], and flagBuffer[3] marks
         // them as present.
         int level = option - 6 + 20;
         flagBuffer[3] = 1;
         flagBuffer[4] = (byte)level;
         flagBuffer[5] = (byte)levelCell(level, 6);
         flagBuffer[6] = (byte)levelCell(level, 7);
         GameCore.registers[0] = GameCore.scene.animTargets[GameCore.registers[21]];
         GameCore.registers[53] |= 2;
      }

   }

   static void reloadScene(boolean pressed) {
      if (pressed) {
         // The selected entry's flag is a one-based room number; it becomes headerValue, which
         // saveSaveData writes into the header, and the room index passed on is one less.
         headerValue = GameCore.scene.flags[GameCore.registers[21]];
         GameCore.setRoom(headerValue - 1);
         gmgIndex = 0;
         GameEngine.restoreScreens();
         GameEngine.initScreens();
         // Saving after the screens are rebuilt stores the new headerValue together with the
         // current flagBuffer.
         saveSaveData();
         GameCore.registers[0] = GameCore.scene.animTargets[GameCore.registers[21]];
         GameCore.registers[53] |= 2;
      }

   }

   /**
    * Cycles the stage through 8, 9 and 10 with wrap-around: up from 8 gives 7, which wraps to 10,
    * and down from 10 wraps to 8. Returns true only when a direction was pressed.
    */
   static boolean moveCursor(boolean up, boolean down) {
      boolean moved = false;
      int stage = GameEngine.stage;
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
         GameCore.registers[0] = stage;
         GameCore.registers[53] |= 2;
      }

      return moved;
   }

   static boolean chooseAction(boolean pressed) {
      if (pressed) {
         // With no level stored in flagBuffer[3], goes to screen 19, unless the current level is
         // 19 and bit 4 of flagBuffer[0] is set, which sends it to 26; a stored level always leads
         // to 15.
         if (flagBuffer[3] == 0) {
            if (currentLevel == 19 && (flagBuffer[0] & 4) != 0) {
               GameCore.registers[0] = 26;
            } else {
               GameCore.registers[0] = 19;
            }
         } else {
            GameCore.registers[0] = 15;
         }
      }

      return false;
   }

   /**
    * Confirm stores gridCursor in flagBuffer[19] and sets bit 2 of flagBuffer[0]; left or right
    * alone move gridCursor by one within 0 to flagBuffer[20]. A lone direction press returns true
    * even when the move is blocked at an end.
    */
   static boolean adjustLevel(boolean cancel, boolean confirm, boolean left, boolean right) {
      if (confirm) {
         flagBuffer[19] = (byte)gridCursor;
         flagBuffer[0] = (byte)(flagBuffer[0] | 2);
      }

      if (!left && !right || confirm || cancel) {
         return false;
      } else {
         int step = left ? -1 : 1;
         boolean canMove = false;
         if (step < 0 && gridCursor > 0 || step > 0 && gridCursor < flagBuffer[20]) {
            canMove = true;
         }

         if (canMove) {
            gridCursor += step;
            GameCore.refreshView(false);
            updateLevelData();
         }

         return true;
      }
   }

   /**
    * Copies cells of the level at gridCursor into flagBuffer bytes 113 to 118: one byte at 113, a
    * short at 115, and at 117 the low 16 bits of the int stored for that cursor.
    */
   private static void updateLevelData() {
      GameCore.writeByteAt(flagBuffer, 113, levelCell(gridCursor, 1));
      GameCore.writeShortAt(flagBuffer, 115, (short)levelCell(gridCursor, 2));
      // little-endian int stored at 23 + 4 * gridCursor
      int bestScore = (flagBuffer[23 + (gridCursor << 2) + 3] & 255) << 24;
      bestScore += (flagBuffer[23 + (gridCursor << 2) + 2] & 255) << 16;
      bestScore += (flagBuffer[23 + (gridCursor << 2) + 1] & 255) << 8;
      bestScore += flagBuffer[23 + (gridCursor << 2)] & 255;
      GameCore.writeShortAt(flagBuffer, 117, (short)bestScore);
   }

   /**
    * Back plays channel 33 unless silent; reset is handled only when back is false. Returns true
    * if either was pressed.
    */
   static boolean handleBack(boolean back, boolean reset, boolean silent) {
      if (back) {
         requestMute(false);
         if (!silent) {
            requestSound(GameCore.registers[27], 33);
         }
      } else if (reset) {
         requestMute(true);
         stopAll(0);
      }

      return back || reset;
   }

   /**
    * Clears every mark in the scene, then marks only the selected entry; selected must be below
    * scene.size.
    */
   static void resetSelection(int selected) {
      for(int i = 0; i < GameCore.scene.size; ++i) {
         GameCore.scene.marks[i] = 0;
      }

      GameCore.scene.marks[selected] = 1;
   }

   static boolean loadSaveData() {
      boolean valid = false;
      ByteReader reader;
      // When resource 75 can't be opened, the header sizes keep their earlier values.
      if ((reader = GameEngine2.openReader(75)) != null) {
         byte[] data = GameEngine2.readBytes(reader, GameEngine2.entrySize(reader.length));
         reader.buffer = null;
         GameEngine2.setBitSource(data);
         bitsPerIndex = GameEngine2.readBits(8);
         widthBits = GameEngine2.readBits(16);
         heightBits = GameEngine2.readBits(16);
         extraBits = GameEngine2.readBits(16);
         // widthBits is set to 127 after reading, so bitBuffer gets (127 + 7) >> 3 = 16 zero bytes
         // past the copied data.
         widthBits = 127;
         bitBuffer = new byte[data.length + (widthBits + 7 >> 3)];
         System.arraycopy(data, 0, bitBuffer, 0, data.length);
      }

      // Each section is rounded up to whole bytes, and flagLength marks where the first two
      // sections end. With heightBits 20 and bitsPerIndex 10, that is 121 + 3 + 3 = 127 bytes.
      dataLength = 121 + (1 * heightBits + 7 >> 3);
      dataLength += 2 * bitsPerIndex + 7 >> 3;
      flagLength = dataLength;
      dataLength += 1 * widthBits + 7 >> 3;
      dataLength += 1 * heightBits + 7 >> 3;
      dataLength += 1 * extraBits + 7 >> 3;
      packedLength = 1 * dataLength;
      // packedData holds a 13-byte header followed by the dataLength-byte body; flagBuffer holds
      // the body alone.
      packedData = new byte[packedLength + 13];
      flagBuffer = new byte[dataLength];
      GameEngine2.loadSave(packedData);
      GameEngine2.setBitSource(packedData);
      GameEngine2.bitPos = 0;
      // Header layout: three magic bytes, stateBits, headerValue, then a 32-bit checksum written
      // as two 16-bit halves, nine bytes in all.
      byte magic1 = (byte)GameEngine2.readBits(8);
      byte magic2 = (byte)GameEngine2.readBits(8);
      byte magic3 = (byte)GameEngine2.readBits(8);
      stateBits = (byte)GameEngine2.readBits(8);
      headerValue = (byte)GameEngine2.readBits(8);
      int storedSum = GameEngine2.readBits(16) << 16;
      storedSum += GameEngine2.readBits(16);
      // The record is accepted only when the magic bytes are 6, 16 and 1 and the sum computed from
      // byte 9 onward matches the stored sum.
      if (magic1 == 6 && magic2 == 16 && magic3 == 1) {
         valid = checksum(packedLength + 4) == storedSum;
      }

      if (valid) {
         GameEngine2.loadSave(packedData);
         transferData(0, 0);
      } else {
         for(int i = 0; i < packedData.length; ++i) {
            packedData[i] = 0;
         }

         for(int i = 0; i < flagBuffer.length; ++i) {
            flagBuffer[i] = 0;
         }

         headerValue = 1;
         stateBits = 0;
         flagBuffer[1] = 0;
      }

      return valid;
   }

   /**
    * The body must be copied into packedData before the checksum is computed, because the sum
    * covers the body bytes. Every save also sets bit 1 of stateBits.
    */
   static void saveSaveData() {
      transferData(0, 1);
      GameEngine2.setBitSource(packedData);
      GameEngine2.bitPos = 0;
      GameEngine2.writeBits(6, 8);
      GameEngine2.writeBits(16, 8);
      GameEngine2.writeBits(1, 8);
      GameEngine2.writeBits(stateBits |= 1, 8);
      GameEngine2.writeBits(headerValue, 8);
      int sum;
      GameEngine2.writeBits((sum = checksum(packedLength + 4)) >> 16, 16);
      GameEngine2.writeBits(sum & 0xffff, 16);
      GameEngine2.storeSave(packedData);
   }

   /**
    * Flags live in bitBuffer after the first 7 + 4 * bitsPerIndex bytes; with bitsPerIndex 2 that
    * is 15 bytes, so flag 0 sits at bit position 120.
    */
   private static boolean isBitSet(int bit) {
      GameEngine2.setBitSource(bitBuffer);
      GameEngine2.bitPos = (7 + (bitsPerIndex << 2) << 3) + bit;
      return GameEngine2.readBits(1) != 0;
   }

   private static void setBit(int bit, boolean value) {
      GameEngine2.setBitSource(bitBuffer);
      GameEngine2.bitPos = (7 + (bitsPerIndex << 2) << 3) + bit;
      GameEngine2.writeBits(1, 1);
   }

   /**
    * Copies dataLength bytes between flagBuffer and packedData, starting at byte 13 just past the
    * header; direction 0 reads into flagBuffer and 1 writes from it, while slot is not used.
    */
   private static void transferData(int slot, int direction) {
      GameEngine2.setBitSource(packedData);
      GameEngine2.bitPos = 13 + 0 * dataLength << 3;
      int i;
      if (direction == 0) {
         for(i = 0; i < dataLength; ++i) {
            flagBuffer[i] = (byte)GameEngine2.readBits(8);
         }
      } else if (direction == 1) {
         for(i = 0; i < dataLength; ++i) {
            GameEngine2.writeBits(flagBuffer[i] & 255, 8);
         }
      }

   }

   /**
    * Adds length unsigned bytes starting at byte 9; with length packedLength + 4 it covers bytes 9
    * to 12 and the whole body, ending at the last byte of packedData.
    */
   private static int checksum(int length) {
      int sum = 0;

      for(int i = 9; i < length + 9; ++i) {
         sum += packedData[i] & 255;
      }

      return sum;
   }

   /**
    * The mask -7 clears the bits worth 2 and 4 in flagBuffer[0]; the loop clears bytes 19 to 22,
    * including the confirmed cursor in byte 19.
    */
   private static void resetFlags() {
      flagBuffer[3] = 0;
      flagBuffer[0] = (byte)(flagBuffer[0] & -7);

      for(int i = 19; i < 23; ++i) {
         flagBuffer[i] = 0;
      }

   }

   /**
    * With an entity index, the entity's layer picks the starting camera side: layer 3 gives an x
    * offset of -8192, layer 1 an x offset of +8192, layer 0 a y offset of -8192, and any other
    * layer a y offset of +8192. With -1, the camera follows the given x and layer.
    */
   static void startTrack(int entityIndex, int x, int layer) {
      focusEntityX = entityIndex;
      muted = false;
      if (focusEntityX != -1) {
         // trackX and trackY use cameraStartX and cameraStartY before these are reset below, so
         // they include the previous offset.
         trackX = entities[focusEntityX].posX + cameraStartX;
         trackY = entities[focusEntityX].posY + cameraStartY;
         cameraMask = 1 << entities[focusEntityX].layer;
         if ((cameraMask & 8) != 0) {
            cameraAngle = 128;
            cameraStartX = cameraTargetX = -8192;
            cameraStartY = cameraTargetY = 0;
         } else if ((cameraMask & 2) != 0) {
            cameraAngle = 0;
            cameraStartX = cameraTargetX = 8192;
            cameraStartY = cameraTargetY = 0;
         } else if ((cameraMask & 1) != 0) {
            cameraAngle = 192;
            cameraStartX = cameraTargetX = 0;
            cameraStartY = cameraTargetY = -8192;
         } else {
            cameraAngle = 64;
            cameraStartX = cameraTargetX = 0;
            cameraStartY = cameraTargetY = 8192;
         }
      } else {
         trackX = x;
         trackY = 0;
         cameraMask = 1 << layer;
      }

      // Snap mode applies the target offset and the tracking point at once instead of easing
      // toward them.
      updateCamera(true);
   }

   /**
    * Works out the offset for the target angle, then moves the camera offsets a quarter of the
    * remaining distance toward it on each call, capped at 512 per axis. Returns early in game
    * state 30 unless snapping, and always while muted.
    */
   private static void updateCamera(boolean snap) {
      int angle = 0;
      if (GameCore.gameState == 30 && !snap) {
         return;
      } else if (muted) {
         return;
      } else {
         int offsetX;
         int offsetY;
         if (focusEntityX != -1) {
            int dx = trackX - entities[focusEntityX].posX >> 8;
            int dy = trackY - entities[focusEntityX].posY >> 8;
            int distSq = dx * dx + dy * dy;
            // When the entity changes layer, the camera keeps its old layer until the tracked
            // point is more than 20 pixels away, which is a squared distance above 400.
            if (1 << entities[focusEntityX].layer != cameraMask) {
               if (distSq <= 400) {
                  return;
               }

               cameraMask = 1 << entities[focusEntityX].layer;
            }

            // The target angle for the layer is read from saveBuffer, indexed by the layer mask.
            angle = saveBuffer[cameraMask] & 255;
            if (!snap) {
               centerCamera(snap);
            }

            if (angle < 0) {
               angle += 256;
            }

            if (angle > 256) {
               angle -= 256;
            }

            cameraStartX = cameraTargetX;
            cameraStartY = cameraTargetY;
            // The offsets are 8192 times a lookup table entry, shifted down by 16; the y entry is
            // taken at 64 minus the angle.
            offsetX = 8192 * GameEngine2.lookup[(angle < 0 ? -angle : angle) & 255] >> 16;
            offsetY = 8192 * GameEngine2.lookup[(64 - angle < 0 ? angle - 64 : 64 - angle) & 255] >> 16;
         } else {
            if (!snap) {
               centerCamera(snap);
            }

            cameraStartX = cameraTargetX;
            cameraStartY = cameraTargetY;
            offsetY = 0;
            offsetX = 0;
         }

         int step = 0;
         if (snap) {
            cameraTargetX = offsetX;
            cameraAngle = angle;
         } else {
            // Example: a target of 4000 and an offset of 0 give a step of 1000, capped to 512; a
            // step under 16 jumps straight to the offset.
            step = Math.abs(cameraTargetX - offsetX >> 2);
            if (step > 512) {
               step = 512;
            }

            if (cameraStartX < offsetX) {
               cameraTargetX += step;
            } else if (cameraStartX > offsetX) {
               cameraTargetX -= step;
            }
         }

         if (step < 16) {
            cameraTargetX = offsetX;
         }

         if (snap) {
            cameraTargetY = offsetY;
         } else {
            step = Math.abs(cameraTargetY - offsetY >> 2);
            if (step > 512) {
               step = 512;
            }

            if (cameraStartY < offsetY) {
               cameraTargetY += step;
            } else if (cameraStartY > offsetY) {
               cameraTargetY -= step;
            }
         }

         if (step < 16) {
            cameraTargetY = offsetY;
         }

         // rotate towards the target angle by at most 32 units the shorter way round
         if (cameraAngle <= angle + 32 && cameraAngle >= angle - 32) {
            cameraAngle = angle;
         } else {
            // From heading 10 toward 200, forward is 190 and backward wraps to 66, so the heading
            // drops by 32 to -22, which then wraps to 234.
            int forward = angle - cameraAngle;
            int backward = cameraAngle - angle;
            if (forward < 0) {
               forward += 256;
            }

            if (backward < 0) {
               backward += 256;
            }

            if (forward < backward) {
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

         // In snap mode the offsets are final, and centerCamera then jumps the tracking point onto
         // the entity.
         if (snap) {
            cameraStartX = cameraTargetX;
            cameraStartY = cameraTargetY;
            centerCamera(snap);
         }

      }
   }

   /**
    * Moves the tracking point toward the focused entity by the whole distance, capped at 2730 per
    * axis, and jumps straight there when it is closer than 256 or when snapping. The screen target
    * is the tracked point plus the offset, shifted down by 8 and raised by 20.
    */
   private static void centerCamera(boolean snap) {
      if (focusEntityX != -1) {
         int targetX = entities[focusEntityX].posX;
         int targetY = entities[focusEntityX].posY;
         int distX = Math.abs(trackX - targetX);
         if (distX >= 256 && !snap) {
            if (distX > 2730) {
               distX = 2730;
            }

            if (targetX > trackX) {
               trackX += distX;
            } else {
               trackX -= distX;
            }
         } else {
            trackX = targetX;
         }

         int distY = Math.abs(trackY - targetY);
         if (distY >= 256 && !snap) {
            if (distY > 2730) {
               distY = 2730;
            }

            if (targetY > trackY) {
               trackY += distY;
            } else {
               trackY -= distY;
            }
         } else {
            trackY = targetY;
         }
      }

      int screenX = trackX + cameraStartX >> 8;
      int screenY = (trackY + cameraStartY >> 8) - 20;
      GameCore.setCameraTarget(GameCore.cameraIndex, screenX, screenY);
   }

   /**
    * While the scene is active, a press clears stateFlags bits 4 and 0x10000 and sets bit 2, and
    * at level 23 it queues scene 4; idleTimer is reset in either case. Otherwise game state 31
    * becomes 34 and the method returns false.
    */
   static boolean checkAction(boolean pressed) {
      if (GameCore.sceneActive()) {
         if (pressed) {
            stateFlags = (stateFlags &= ~0x10004) | 2;
            if (181 + currentLevel == 204) {
               nextScene = 4;
            }
         }

         idleTimer = -1;
         return true;
      } else {
         if (GameCore.gameState == 31) {
            GameCore.gameState = 34;
         }

         return false;
      }
   }

   /**
    * Draws the menu panel when input flags 1 and 2 are set in state 34, calling drawMenu first
    * with null graphics and then over white, orange, grey and pale bands. Next it draws a sprite
    * above the bottom bar when an index is active, and it always draws the bottom white line and
    * orange band.
    */
   private static void drawTopBar(Graphics graphics, int y) {
      if ((GameCore.inputFlags & 1) != 0 && GameCore.gameState == 34 && (GameCore.inputFlags & 2) != 0 && GameCore.gameState == 34) {
         GameCore.menuItems = GameCore.menuBase;
         int item = GameCore.menuIndex;
         if (item >= GameCore.menuCount) {
            item = GameCore.menuCount - 1;
         }

         GameCore.drawMenu(null, 0, 0, item, true);
         Painter.setColor(graphics, 255, 255, 255);
         Painter.fillRect(graphics, GameCore.viewX, GameCore.viewY + y, GameCore.viewWidth, 1);
         Painter.setColor(graphics, 245, 172, 32);
         Painter.fillRect(graphics, GameCore.viewX, GameCore.viewY + y + 1, GameCore.viewWidth, 4);
         Painter.setColor(graphics, 193, 199, 204);
         Painter.fillRect(graphics, GameCore.viewX, GameCore.viewY + y + 5, GameCore.viewWidth, 2);
         Painter.setColor(graphics, 225, 240, 223);
         Painter.fillRect(graphics, GameCore.viewX, GameCore.viewY + y + 7, GameCore.viewWidth, GameCore.barWidth - 12 + 1);
         GameCore.drawMenu(graphics, 54, y + 7 - 1, item, false);
         if (GameCore.scrollOffset != 0) {
            GameCore.scrollOffset += 2;
         }
      }

      if (GameCore.activeIndex >= 0) {
         int spriteIndex;
         if (GameCore.activeIndex == 0) {
            spriteIndex = findActiveVoice(GameCore.activeIndex);
         } else {
            spriteIndex = findActiveVoice(selectedSlot);
         }

         Sprite sprite = entities[spriteIndex];
         // The return of this null-graphics call is used as the sprite width for placement.
         int width = sprite.draw(null, 0, 0, 0);
         int barY = GameCore.viewHeight - 5;
         // Input flag 64 is a one-shot request: it places the sprite at the right edge when flag
         // 128 is set, else at the left, and is then cleared.
         if ((GameCore.inputFlags & 64) != 0) {
            stateFlags |= 65536;
            GameCore.scrollPos = (GameCore.inputFlags & 128) != 0 ? GameCore.viewWidth - width : 0;
            GameCore.inputFlags &= -65;
         }

         int anchor = GameCore.scrollPos == 0 ? 0 : 2;
         sprite.draw(graphics, GameCore.viewX + GameCore.scrollPos + (width >> 1), GameCore.viewY + barY, anchor);
      }

      int barY = GameCore.viewHeight - 5;
      Painter.setColor(graphics, 255, 255, 255);
      Painter.fillRect(graphics, GameCore.viewX, GameCore.viewY + barY, GameCore.viewWidth, 1);
      Painter.setColor(graphics, 245, 172, 32);
      Painter.fillRect(graphics, GameCore.viewX, GameCore.viewY + barY + 1, GameCore.viewWidth, 4);
   }

   /**
    * The bar height grows by 3 per row, so 4 rows give a barWidth of 32; bit 4 of stateFlags
    * records the change.
    */
   static void setScrollOffset(int row) {
      GameCore.setRowIndex(row);
      GameCore.barWidth = GameCore.rowCount * 3 + 20;
      stateFlags |= 4;
   }

   /**
    * Slots 4 and up find the frame through the type-8 tile and dirTable rows of 21 entries, and
    * lower slots use the current level's cell. Any frame found gets its bit set in bitBuffer.
    */
   private static int findFrame(int slot, int index) {
      int frame;
      if (slot >= 4) {
         frame = getTileIndex(8, slot - 4);
         if (frame != -1) {
            frame = dirTable[frame * 21 + index];
         }
      } else {
         frame = levelCell(currentLevel, index);
      }

      if (frame != -1) {
         setBit(frame, true);
      }

      return frame;
   }

   /**
    * Returns -1 when a level is stored in flagBuffer[3], or when the item's bit is set and
    * GameCore.checkSlotBlock reports a block. For index 16 in slots below 4, item 124 is used
    * while there are fewer effects than the level's cell 1 allows. A chosen item is kept in
    * idleTimer, idleCounter and selectedSlot, and the scroll state is reset.
    */
   private static int tryUseItem(int slot, int index, int counter) {
      if (flagBuffer[3] != 0) {
         return -1;
      } else {
         int item;
         if (slot >= 4) {
            int tile = getTileIndex(8, slot - 4);
            item = tile;
            if (tile != -1) {
               item = dirTable[tile * 21 + index];
            }
         } else if (index == 16) {
            if (effectCount < levelCell(currentLevel, 1)) {
               item = 124;
            } else {
               item = levelCell(currentLevel, index);
            }
         } else {
            item = levelCell(currentLevel, index);
         }

         if (item != -1) {
            if (isBitSet(item) && GameCore.checkSlotBlock(flagBuffer, item, flagLength)) {
               return -1;
            }

            idleTimer = item;
            idleCounter = counter;
            selectedSlot = slot;
            GameCore.inputFlags &= -65;
            GameCore.scrollPos = 0;
            entities[0].flags &= -65537;
            removeFlag(10);
         }

         return item;
      }
   }

   /**
    * Each push method adds one entity and returns it from the new top slot of entityList.
    */
   static Entity pushDefaultFrame() {
      pushFrame(0);
      return entityList[entityCount];
   }

   static Entity pushFrameWithArg(int frame) {
      // Kind 9 creates an Animation, so the cast below holds.
      pushFrame(9);
      ((Animation)entityList[entityCount]).setFrame(frame);
      return entityList[entityCount];
   }

   static Entity pushFrameWithCount(int count) {
      pushFrame(10);
      ((Animation)entityList[entityCount]).setParam(-1, count);
      return entityList[entityCount];
   }

   static Entity pushFrameAlt() {
      pushFrame(21);
      return entityList[entityCount];
   }

   static Entity pushFrameLast() {
      pushFrame(22);
      return entityList[entityCount];
   }

   /**
    * Increments entityCount first, so the new entity fills the next slot and takes that index, and
    * the list must have room for it. Kinds 9 to 12 create an Animation, 21 a SceneTimer, 22 a
    * SceneState and any other kind a plain Entity, and the kind is stored on it. Always returns
    * true.
    */
   private static boolean pushFrame(int kind) {
      ++entityCount;
      if (kind != 9 && kind != 10 && kind != 11 && kind != 12) {
         if (kind == 21) {
            entityList[entityCount] = new SceneTimer(entityCount);
         } else if (kind == 22) {
            entityList[entityCount] = new SceneState(entityCount);
         } else {
            entityList[entityCount] = new Entity(entityCount);
         }
      } else {
         entityList[entityCount] = new Animation(entityCount);
      }

      entityList[entityCount].kind = kind;
      return true;
   }

}
