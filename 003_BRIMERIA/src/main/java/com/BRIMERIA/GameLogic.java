/*
 * Runs the per-tick logic and HUD drawing for a play screen, keeping all state in static fields
 * shared across calls. pollInput turns GameCore touch events into pressed, hovered and released
 * button indices. Slots are claimed per group through findFreeSlot and setSlot, which keep
 * groupCount in step with slotOwners, and are animated through initSprite or setSpriteImage before
 * drawSprite shows them. The track lookups scan trackTiles against GameCore.rectTable to classify
 * a point or to step to the next tile along a row or column. tickTimers must run once per tick to
 * expire banners, move pending points into score, age the edge queues filled by enqueueItem and
 * drain the gauge, and drawHUD renders that same state.
 */
package com.BRIMERIA;

import javax.microedition.lcdui.Graphics;

final class GameLogic implements GameConstants, ScreenConstants, TextConstants, SoundConstants, LevelConstants {
    static int cursorIndex;
    static int menuSelection;
    static int tickCounter;
    static byte[] mapBytes;
    static byte[] tileBytes;
    static int[] resourceIds;
    static int[] tileValues;
    static int tileCount;
    static int[] tileOffsets;
    /**
     * Holds two 7-short records per group, so group g starts at g * 14; entry 6 of the first
     * record is an animation id, or -1 for none, and frameValue picks a record by slot type.
     */
    static short[] slotDefs;
    static short[] routeData;
    static short[] spawnData;
    static byte[] levelBytes;
    static int[] objectStates;
    static int stateFlags;
    static int objectCount;
    static int activeObject;
    private static String[] menuLabels2;
    static int levelIndex;
    static int[] objectPositions;
    static int[] objectTargets;
    static int[] objectTimers;
    private static int idleTimer;
    private static Animation cursorAnim;
    private static Animation markerAnim;
    static Animation backgroundAnim;
    private static Sprite cursorSprite;
    static byte[] options;
    static Button[] buttons;
    static HitRegions buttonAreas;
    /**
     * Highest valid index into buttons; every loop over buttons includes it.
     */
    static int lastButton;
    /**
     * Set to -1 when a press misses or the button refuses it; otherwise kept across calls until
     * the next press event replaces it.
     */
    static int pressedButton;
    static int releasedButton;
    private static int hoverButton;
    /**
     * Packs the reload delay in the high half and the ticks left before the next growth step in
     * the low half.
     */
    private static int effectTimer;
    /**
     * Packs radius << 16 | growth << 8 | remaining steps, or -1 when no pulse is running.
     */
    private static int effectState;
    private static int effectPos;
    /**
     * Bit 1 marks a pulse queued by queueEffect that stepEffect has not yet started.
     */
    private static int effectFlags;
    private static int effectColor;
    private static int queuedEffectPos;
    private static int queuedEffectParams;
    static int[] groupCapacity;
    static int[] groupCount;
    private static int[] slotSpeeds;
    private static int[] slotTypes;
    /**
     * Each entry packs left << 16 | top, and slotSize packs width << 16 | height; the low halves
     * are read back as signed shorts.
     */
    private static int[] slotPos;
    private static int[] slotSize;
    private static int[] slotTimers;
    private static int[] slotCells;
    private static int[] slotTargetCells;
    /**
     * Each entry packs a shape code << 16 | the index of its rectangle in GameCore.rectTable,
     * where offsets 1 to 4 hold left, top, right and bottom.
     */
    private static int[] trackTiles;
    /**
     * -1 marks a free slot; findFreeSlot only returns slots in that state.
     */
    private static int[] slotOwners;
    /**
     * Bit 1 is set by initSprite, which also clears bit 2; bit 4 is set by setSpriteImage.
     * drawSprite checks bit 1 before bit 4.
     */
    static int[] slotFlags;
    private static Sprite[] slotSprites;
    /**
     * Bits 0 to 9 are banner messages, bit 1024 a pending bonus and bit 2048 a pending reward.
     */
    private static int hudFlags;
    /**
     * A single countdown shared by every banner bit.
     */
    private static int messageTimer;
    private static int score;
    private static int gaugeRadius;
    private static int gaugeY;
    private static int gaugeInset;
    private static int rightQueueTop;
    /**
     * Arc extent of the inner gauge fill, lowered by gaugeDrain and clamped at -256.
     */
    private static int gaugeAngle;
    private static int gaugeDrain;
    private static int gaugeTick;
    /**
     * Edge popup queues whose entries pack position << 16 | frame << 8 | ticks left; only the head
     * is aged and drawn.
     */
    private static int[] topQueue;
    private static int[] bottomQueue;
    private static int[] leftQueue;
    private static int[] rightQueue;
    private static int topCount;
    private static int bottomCount;
    private static int leftCount;
    private static int rightCount;
    private static int popupWidth;
    private static int popupHeight;
    private static int hudWidth;
    private static int topPopupY;
    private static int pendingBonus;
    private static int pendingReward;
    private static int scoreTickTimer;
    static Animation overlayAnim;
    static Sprite overlaySprite;
    static int[][] levelGrid;

    /**
     * Updates every button, then handles this tick's GameCore.touchEvents and returns them so
     * callers can test the same bits. touchPoints holds one packed point per event, x << 16 | y:
     * index 1 for the press, 2 for the drag and 0 for the release. The y half is cast to short, so
     * it is sign-extended.
     */
    static int pollInput() {
        for (int index = 0; index <= lastButton; ++index) {
            buttons[index].update();
        }

        int events;

        // Bit 2: press, bit 4: drag, bit 1: release
        if (((events = GameCore.touchEvents) & 2) != 0) {
            int x = GameCore.touchPoints[1] >> 16;
            short y = (short) GameCore.touchPoints[1];

            // hitTest yields -1 on a miss, otherwise a value whose low 16 bits are the button
            // index, hence the mask.
            if ((pressedButton = GameCore.hitTest(buttonAreas, x, y)) != -1) {
                pressedButton &= 0xffff;
                int group;

                // A group of -1 resets nothing and -2 resets every button. Any other value resets
                // only the buttons sharing that group, so pressing one clears the others of its
                // group before press runs.
                if ((group = buttons[pressedButton].group) != -1) {
                    if (group == -2) {
                        for (int index = 0; index <= lastButton; ++index) {
                            ((Animation) buttons[index]).reset();
                        }
                    } else {
                        for (int index = 0; index <= lastButton; ++index) {
                            if (buttons[index].group == group) {
                                ((Animation) buttons[index]).reset();
                            }
                        }
                    }
                }

                // A button that refuses the press leaves no pressed button, so the drag and
                // release handling below is skipped for it.
                if (!buttons[pressedButton].press(x, y)) {
                    pressedButton = -1;
                } else {
                    hoverButton = pressedButton;
                }
            }
        }

        if (pressedButton != -1) {
            int x;
            short y;

            // Drag and release only count while a press is held. hoverButton tracks which button
            // the finger is over now, and is -1 when it is over none.
            if ((events & 4) != 0) {
                x = GameCore.touchPoints[2] >> 16;
                y = (short) GameCore.touchPoints[2];
                hoverButton = GameCore.hitTest(buttonAreas, x, y);

                if (hoverButton != -1) {
                    hoverButton &= 0xffff;
                }
            }

            if ((events & 1) != 0) {
                x = GameCore.touchPoints[0] >> 16;
                y = (short) GameCore.touchPoints[0];
                // Unlike hoverButton, a miss is masked here too, so releasedButton reads 65535
                // rather than -1 when the finger lifts outside every button.
                releasedButton = GameCore.hitTest(buttonAreas, x, y);
                releasedButton &= 0xffff;
            }
        }

        return events;
    }

    /**
     * Stops any running pulse and drops a queued one.
     */
    static void resetEffects() {
        effectState = -1;
        effectTimer = 0;
        effectFlags = 0;
    }

    /**
     * Queues a pulse at (x, y) with fixed parameters and colour. While a pulse is queued but not
     * yet started by stepEffect, further calls are ignored, so the first request wins.
     */
    static void queueEffect(int x, int y) {
        if ((effectFlags & 1) == 0) {
            effectFlags |= 1;
            queuedEffectPos = (x & 0xffff) << 16 | y & 0xffff;
            queuedEffectParams = 67588;
            effectColor = -269832;
        }
    }

    /**
     * Advances the pulse one tick. It first promotes a queued pulse, replacing any running one,
     * then counts the delay down. Each time the delay expires it reloads from the high half, adds
     * growth to radius (capped at 255) and uses one step. Once steps reach 0, the next call sets
     * effectState to -1. Example: radius 10, growth 5, 3 steps and delay and reload 2 grow to 15,
     * 20 and 25 on ticks 2, 4 and 6, and the pulse ends on tick 7.
     */
    static void stepEffect() {
        if ((effectFlags & 1) != 0) {
            effectPos = queuedEffectPos;
            // The state word is rebuilt from queuedEffectParams, and the delay word takes the high
            // half of the params as both reload value and first countdown.
            effectState = (queuedEffectParams & 0xff00) << 8 | queuedEffectParams & 0xffff;
            effectTimer = queuedEffectParams & -65536 | queuedEffectParams >> 16;
            effectFlags &= -2;
        }

        if (effectState == -1) {
            return;
        }

        // State packs radius << 16 | growth << 8 | remaining steps
        int steps = effectState & 0xff;
        int growth = effectState >> 8 & 0xff;
        int radius = effectState >> 16 & 0xff;
        int delay = effectTimer & 0xffff;

        if (steps > 0) {
            if (--delay <= 0) {
                delay = effectTimer >> 16;

                if ((radius += growth) > 255) {
                    radius = 255;
                }

                --steps;
            }

            effectState = (radius & 0xff) << 16 | (growth & 0xff) << 8 | steps & 0xff;
            effectTimer = effectTimer & -65536 | delay & 0xffff;
        } else {
            effectState = -1;
        }
    }

    /**
     * Draws the pulse as a circle outline of its current radius, centred on effectPos, in
     * effectColor split into red, green and blue bytes.
     */
    private static void drawPulse(Graphics graphics) {
        int x = effectPos >> 16;

        int y = (short) effectPos;

        // In engine state 26 the stored position is shifted by the current layoutTable row, which
        // has 26 entries per layoutIndex. Entries 19 and 20 are added and entries 10 and 11
        // subtracted, the same mapping drawSprite uses.
        if (GameEngine.state == 26) {
            x = GameCore.layoutX + GameCore.layoutTable[26 * GameCore.layoutIndex + 19] + x - GameCore.layoutTable[26 * GameCore.layoutIndex + 10];
            y = GameCore.layoutY + GameCore.layoutTable[26 * GameCore.layoutIndex + 20] + y - GameCore.layoutTable[26 * GameCore.layoutIndex + 11];
        }

        if (effectState == -1) {
            return;
        }

        int radius = effectState >> 16 & 0xff;
        Painter.setColor(graphics, effectColor >> 16 & 0xff, effectColor >> 8 & 0xff, effectColor & 0xff);
        graphics.drawArc(GameCore.originX + x - radius, GameCore.originY + y - radius, radius << 1, radius << 1, 0, 360);
    }

    /**
     * Sets bit 1 on the slot and starts its timer at field 1 of its frameValue record times 16.
     * The animation is only assigned when entry 6 of the group's first record is not -1, which
     * drawSprite checks again.
     */
    static void initSprite(int slot) {
        int group = slotGroup(slot);
        slotFlags[slot] &= -3;
        slotFlags[slot] |= 1;
        slotTimers[slot] = frameValue(slot, 1) << 4;

        if (slotDefs[(group * 7 << 1) + 6] != -1) {
            slotSprites[slot].frames = (byte[]) GameCore.resources[resourceIds[4]];
            slotSprites[slot].setAnimation(slotDefs[(group * 7 << 1) + 6]);
        }
    }

    /**
     * setSlot and clearSlot must be paired per slot, because findFreeSlot trusts groupCount.
     * Claiming an occupied slot or freeing a free one leaves the count out of step with
     * slotOwners.
     */
    private static void setSlot(int slot, int owner) {
        slotOwners[slot] = owner;
        int group = slotGroup(slot);
        ++groupCount[group];
    }

    private static void clearSlot(int slot) {
        slotOwners[slot] = -1;
        int group = slotGroup(slot);
        --groupCount[group];
    }

    /**
     * Shows the given animation on a slot and sets bit 4, so drawSprite draws it even without bit
     * 1.
     */
    private static void setSpriteImage(int slot, int animation) {
        slotSprites[slot].frames = (byte[]) GameCore.resources[resourceIds[4]];
        slotSprites[slot].setAnimation(animation);
        slotFlags[slot] |= 4;
    }

    /**
     * Draws a slot's sprite centred on its rectangle, shifted by the same layoutTable mapping as
     * drawPulse.
     */
    private static void drawSprite(Graphics graphics, int slot) {
        int left = slotPos[slot] >> 16;
        short top = (short) slotPos[slot];
        int width = slotSize[slot] >> 16;
        short height = (short) slotSize[slot];
        int x = GameCore.layoutX + GameCore.layoutTable[26 * GameCore.layoutIndex + 19] + (left + (width >> 1)) - GameCore.layoutTable[26 * GameCore.layoutIndex + 10];
        int y = GameCore.layoutY + GameCore.layoutTable[26 * GameCore.layoutIndex + 20] + (top + (height >> 1)) - GameCore.layoutTable[26 * GameCore.layoutIndex + 11];

        // Bit 1 takes precedence over bit 4. A bit-1 slot whose group has -1 at entry 6 is not
        // drawn, even if bit 4 is set.
        if ((slotFlags[slot] & 1) != 0) {
            int group = slotGroup(slot);

            if (slotDefs[(group * 7 << 1) + 6] != -1) {
                slotSprites[slot].draw(graphics, x, y);
            }
        } else if ((slotFlags[slot] & 4) != 0) {
            slotSprites[slot].draw(graphics, x, y);
        }
    }

    /**
     * Maps type 18 to group 0 and type 19 to group 1. From type 20 on, each pair of types shares a
     * group, so 20 and 21 give 2, and 22 and 23 give 3.
     */
    private static int slotGroup(int slot) {
        int group;
        if (slotTypes[slot] == 18) {
            group = 0;
        } else if (slotTypes[slot] == 19) {
            group = 1;
        } else {
            group = (slotTypes[slot] - 18 >> 1) + 1;
        }

        return group;
    }

    /**
     * Returns a free slot for a group, or -1 when groupCount already equals groupCapacity or no
     * matching slot is unowned. Above group 1 the scan accepts type (group - 1) * 2 + 18 and the
     * type after it, mirroring slotGroup; for example, group 3 accepts types 22 and 23.
     */
    private static int findFreeSlot(int group) {
        if (groupCapacity[group] == groupCount[group]) {
            return -1;
        }

        int type;
        if (group > 1) {
            type = (group - 1 << 1) + 18;
        } else {
            type = group + 18;
        }

        for (int slot = 0; slot < slotTypes.length; ++slot) {
            if (slotOwners[slot] == -1 && (slotTypes[slot] == type || type > 19 && slotTypes[slot] == type + 1)) {
                return slot;
            }
        }

        return -1;
    }

    /**
     * Returns left plus half the width; spriteCenterY does the same on the signed low halves.
     */
    static int spriteCenterX(int slot) {
        return (slotPos[slot] >> 16) + (slotSize[slot] >> 16 >> 1);
    }

    static int spriteCenterY(int slot) {
        return (short) slotPos[slot] + ((short) slotSize[slot] >> 1);
    }

    /**
     * Returns the centre of the rectangle at slotCells, with y passed through calcRowOffset like
     * every centre the track search compares. cellCenterX and cellCenterY below do the same for
     * slotTargetCells.
     */
    static int tileCenterX(int slot) {
        int cell = slotCells[slot];
        return GameCore.rectTable[cell + 1] + GameCore.rectTable[cell + 3] >> 1;
    }

    static int tileCenterY(int slot) {
        int cell = slotCells[slot];
        return GameHud.calcRowOffset(GameCore.rectTable[cell + 2] + GameCore.rectTable[cell + 4] >> 1);
    }

    private static int cellCenterX(int slot) {
        int cell = slotTargetCells[slot];
        return GameCore.rectTable[cell + 1] + GameCore.rectTable[cell + 3] >> 1;
    }

    private static int cellCenterY(int slot) {
        int cell = slotTargetCells[slot];
        return GameHud.calcRowOffset(GameCore.rectTable[cell + 2] + GameCore.rectTable[cell + 4] >> 1);
    }

    /**
     * Reads one field of a slot's definition record. Odd types take the second 7-short record of a
     * block, and the block number is ((type - 18) >> 1) + 1. Example: type 21 gives offset 7 and
     * block 2, so slotDefs[35 + field]. Types 18 and 19 both read block 1, whereas slotGroup puts
     * them in groups 0 and 1.
     */
    static int frameValue(int slot, int field) {
        int offset = 0;
        int type;
        if (((type = slotTypes[slot] - 18) & 1) != 0) {
            offset += 7;
        }

        return slotDefs[offset + (((type >> 1) + 1) * 7 << 1) + field];
    }

    // Returns the connection mask of the tile at (x, y) in the high half and its number of connections in the low half
    static int findTileAt(int x, int y) {
        int connections = 0;
        int shape = 0;

        // Scans tiles in order and stops at the first whose rectangle contains the point, edges
        // included. Raw codes 1 to 15 are rewritten into 4-bit masks whose set-bit count equals
        // the connection count; for example, code 8 becomes mask 6 with 2 connections and code 12
        // becomes mask 14 with 3.
        for (int index = 0; index < trackTiles.length; ++index) {
            short cell = (short) trackTiles[index];
            short left = GameCore.rectTable[cell + 1];
            short top = GameCore.rectTable[cell + 2];
            short right = GameCore.rectTable[cell + 3];
            short bottom = GameCore.rectTable[cell + 4];
            // shape is overwritten on every pass. If no rectangle contains the point, the result
            // has 0 connections and carries the raw code of the last tile scanned, or 0 when
            // trackTiles is empty. A hit on code 0 or above 15 also keeps its raw code with 0
            // connections.
            shape = trackTiles[index] >> 16;

            if (x >= left && x <= right && y >= top && y <= bottom) {
                if (shape == 15) {
                    connections = 4;
                    shape = 15;
                } else if (shape >= 11 && shape <= 14) {
                    connections = 3;
                    if (shape == 11) {
                        shape = 7;
                    } else if (shape == 12) {
                        shape = 14;
                    } else if (shape == 13) {
                        shape = 13;
                    } else {
                        shape = 11;
                    }
                } else if (shape >= 5 && shape <= 10) {
                    connections = 2;
                    if (shape == 5) {
                        shape = 5;
                    } else if (shape == 6) {
                        shape = 10;
                    } else if (shape == 7) {
                        shape = 3;
                    } else if (shape == 8) {
                        shape = 6;
                    } else if (shape == 9) {
                        shape = 12;
                    } else {
                        shape = 9;
                    }
                } else if (shape > 0 && shape <= 4) {
                    if (shape == 1) {
                        shape = 1;
                    } else if (shape == 2) {
                        shape = 2;
                    } else if (shape == 3) {
                        shape = 4;
                    } else {
                        shape = 8;
                    }

                    connections = 1;
                }
                break;
            }
        }

        return (shape & 0xffff) << 16 | connections & 0xffff;
    }

    // Nearest tile centre on the same row or column as (fromX, fromY), towards (toX, toY); returns x << 16 | y
    static int findNearestTile(int fromX, int fromY, int toX, int toY) {
        int bestX;
        int bestY;
        // Only a move towards larger x on the same row, or larger y on the same column, takes the
        // else branch, which keeps the smallest centre beyond the start. Every other case,
        // including a diagonal or zero move, keeps the largest centre before the start. A tile
        // centred exactly on the start is skipped.
        if ((fromX >= toX || fromY != toY) && (fromY >= toY || fromX != toX)) {
            bestX = Integer.MIN_VALUE;
            bestY = Integer.MIN_VALUE;

            for (int index = 0; index < trackTiles.length; ++index) {
                short cell = (short) trackTiles[index];
                int centerX = GameCore.rectTable[cell + 1] + GameCore.rectTable[cell + 3] >> 1;
                int centerY = GameHud.calcRowOffset(GameCore.rectTable[cell + 2] + GameCore.rectTable[cell + 4] >> 1);

                if (centerX != fromX || centerY != fromY) {
                    if (fromY == toY && fromY == centerY && bestX < centerX && centerX < fromX) {
                        bestX = centerX;
                        bestY = centerY;
                    } else if (fromX == toX && fromX == centerX && bestY < centerY && centerY < fromY) {
                        bestX = centerX;
                        bestY = centerY;
                    }
                }
            }
        } else {
            bestX = Integer.MAX_VALUE;
            bestY = Integer.MAX_VALUE;

            for (int index = 0; index < trackTiles.length; ++index) {
                short cell = (short) trackTiles[index];
                int centerX = GameCore.rectTable[cell + 1] + GameCore.rectTable[cell + 3] >> 1;
                int centerY = GameHud.calcRowOffset(GameCore.rectTable[cell + 2] + GameCore.rectTable[cell + 4] >> 1);

                if (centerX != fromX || centerY != fromY) {
                    if (fromY == toY && fromY == centerY && centerX < bestX && fromX < centerX) {
                        bestX = centerX;
                        bestY = centerY;
                    } else if (fromX == toX && fromX == centerX && centerY < bestY && fromY < centerY) {
                        bestY = centerY;
                        bestX = centerX;
                    }
                }
            }
        }

        // Coordinates are cut to 16 bits. If nothing is found, the sentinels remain: a search
        // towards smaller values returns 0, because MIN_VALUE has zero low bits, and a search
        // towards larger values returns -1, because both halves are 0xffff.
        return (bestX & 0xffff) << 16 | bestY & 0xffff;
    }

    /**
     * Raises a banner bit and restarts the shared 48-tick timer. Message 2 replaces every flag,
     * including the pending-score bits, and while it is up all later show and hide calls are
     * ignored. Message 1 also replaces all flags, while other messages are added to those already
     * showing.
     */
    static void showMessage(int message) {
        if ((hudFlags & 4) != 0) {
            return;
        }

        if (message == 2) {
            hudFlags = 4;
        } else if (message == 1) {
            hudFlags = 2;
        } else {
            hudFlags |= 1 << message;
        }

        messageTimer = 48;
    }

    /**
     * Message 10 clears bits 0 and 1 together rather than bit 10, and any other value clears its
     * own bit. The shared timer is zeroed either way.
     */
    static void hideMessage(int message) {
        if ((hudFlags & 4) != 0) {
            return;
        }

        if (message == 10) {
            hudFlags &= -4;
        } else {
            hudFlags &= ~(1 << message);
        }

        messageTimer = 0;
    }

    /**
     * Adds points to a pending total and sets hud bit 1 << kind. Kind 10 fills pendingBonus and
     * restarts the 16-tick flush delay. Any other kind fills pendingReward, which tickTimers only
     * moves into score while bit 2048 (kind 11) is set. Returns score before either pending total
     * is applied.
     */
    private static int addScore(int points, int kind) {
        if (kind == 10) {
            pendingBonus += points;
            scoreTickTimer = 16;
        } else {
            pendingReward += points;
        }

        hudFlags |= 1 << kind;
        return score;
    }

    static void tickTimers() {
        int bit;

        // Each set banner bit takes one off the shared timer per call, so two banners run out in
        // about half the time. When the count reaches 0 the bit being checked is cleared, and any
        // other still-set bit is cleared the next time it is checked, since the count then drops
        // below 0.
        for (bit = 0; bit < 10; ++bit) {
            int mask = 1 << bit;

            if ((hudFlags & mask) != 0 && --messageTimer <= 0) {
                messageTimer = 0;
                hudFlags &= ~mask;
            }
        }

        // The bonus is flushed first and re-arms the 16-tick delay, so the reward follows 16 ticks
        // later. Example: addScore(50, 10) then addScore(30, 11) adds 50 to score 16 calls later
        // and 30 another 16 calls after that. A reward on its own flushes on the next call when
        // the timer is already 0.
        if ((hudFlags & (1024 | 2048)) != 0 && --scoreTickTimer <= 0) {
            if ((hudFlags & 1024) != 0) {
                scoreTickTimer = 16;
                hudFlags &= ~1024;
                score += pendingBonus;
                pendingBonus = 0;
            } else {
                scoreTickTimer = 0;
                hudFlags &= ~2048;
                score += pendingReward;
                pendingReward = 0;
            }
        }

        // The queues age on every call, even while bit 512 below halts the gauge.
        topCount = decrementQueue(topQueue, topCount);
        bottomCount = decrementQueue(bottomQueue, bottomCount);
        leftCount = decrementQueue(leftQueue, leftCount);
        rightCount = decrementQueue(rightQueue, rightCount);

        if ((stateFlags & 512) != 0) {
            return;
        }

        // The gauge only drains while bit 256 is set and options[3] is 0, by gaugeDrain every 16
        // ticks. At -256 it stops and bit 256 is swapped for 1024. Example: gaugeAngle 0 with
        // gaugeDrain 8 reaches -256 after 32 drains, about 512 ticks.
        if ((stateFlags & 256) != 0 && options[3] == 0 && --gaugeTick <= 0) {
            gaugeTick = 16;

            if ((gaugeAngle -= gaugeDrain) <= -256) {
                gaugeAngle = -256;
                stateFlags = stateFlags & -257 | 1024;
            }
        }
    }

    /**
     * Draws the score header, pending points, level number, banners, gauge and edge popups from
     * the state tickTimers keeps. GameCore.strings is switched to menuLabels2 before any text is
     * drawn.
     */
    private static void drawHUD(Graphics graphics) {
        GameCore.strings = menuLabels2;

        int left;
        if ((left = GameCore.screenWidth - (hudWidth + gaugeInset) + 6) < 0) {
            left = 0;
        }

        int x = left;
        GameCore.drawFrame(graphics, GameCore.originX + x, GameCore.originY, 0, 1, 0,
                (byte[]) GameCore.resources[resourceIds[2]]);
        // True only when levelIndex is 23; that level, like a nonzero options[3], drops the second
        // number from the header.
        boolean lastLevel = 181 + levelIndex == 204;

        // Widths are measured by drawing with a null Graphics at x 0, so the returned end position
        // serves as the width.
        int scoreWidth = GameCore.drawChar(null, '$', 0, 0, 2, true) + 4 +
                GameCore.drawNumber(null, 0, 0, 0, 5, 2);
        int totalWidth;

        if (options[3] == 0 && !lastLevel) {
            totalWidth = scoreWidth + 4 + (GameCore.drawChar(null, '$', 0, 0, 1, true) + 4 +
                    GameCore.drawNumber(null, 0, 0, 0, 5, 1));
            x += GameCore.fontCharWidth(2);
        } else {
            totalWidth = scoreWidth;
        }

        // The scoreWidth terms cancel, so the block of totalWidth is centred in a 188-wide field
        // starting 67 past x. Example: totalWidth 100 puts the '$' at x + 111.
        int scoreX = GameCore.drawChar(graphics, '$', x + (67 + (188 - totalWidth >> 1) + scoreWidth) - scoreWidth, 0, 2, true);
        int scoreEnd = GameCore.drawNumber(graphics, score, scoreX + 4, 0, 5, 2);
        int lineHeight = GameCore.fontHeight(2);

        // While points wait to be flushed, they are shown one line below the score, right-aligned
        // to its end, in a green box for a bonus or an amber one for a reward.
        if ((hudFlags & (1024 | 2048)) != 0) {
            int points;

            if ((hudFlags & 1024) != 0) {
                points = pendingBonus;
            } else {
                points = pendingReward;
            }

            int pointsWidth = GameCore.drawChar(null, '+', 0, 0, 2, true) + 4 + GameCore.drawNumber(null, points, 0, 0, 0, 2);

            if ((hudFlags & 1024) != 0) {
                Painter.setColor(graphics, 11, 109, 24);
                Painter.fillRect(graphics, GameCore.originX + scoreEnd - pointsWidth, GameCore.originY + lineHeight + 1 + 2,
                        pointsWidth + 2 - 1, lineHeight - 1);
                Painter.setColor(graphics, 64, 187, 0);
                Painter.drawRect(graphics, GameCore.originX + scoreEnd - pointsWidth - 1, GameCore.originY + lineHeight + 2,
                        pointsWidth + 2, lineHeight);
            } else {
                Painter.setColor(graphics, 175, 134, 0);
                Painter.fillRect(graphics, GameCore.originX + scoreEnd - pointsWidth, GameCore.originY + lineHeight + 1 + 2,
                        pointsWidth + 2 - 1, lineHeight - 1);
                Painter.setColor(graphics, 254, 170, 0);
                Painter.drawRect(graphics, GameCore.originX + scoreEnd - pointsWidth - 1, GameCore.originY + lineHeight + 2,
                        pointsWidth + 2, lineHeight);
            }

            GameCore.drawNumber(graphics, points,
                    GameCore.drawChar(graphics, '+', scoreEnd - pointsWidth, lineHeight, 2, true) + 4, lineHeight, 0, 2);
        }

        if (options[3] == 0 && !lastLevel) {
            // rowY offsets the font-1 number by the height difference between the two fonts, and
            // its x right-aligns it to the end of the centred block.
            int rowY = GameCore.fontHeight(2) - GameCore.fontHeight(1);
            int levelX = GameCore.drawChar(graphics, '$',
                    left + 67 + (188 - totalWidth >> 1) + totalWidth + 4
                            - (GameCore.drawChar(null, '$', 0, 0, 1, true) + 4 +
                                    GameCore.drawNumber(null, GameHud.levelCell(levelIndex, 1), 0, 0, 5, 1)),
                    rowY, 1, true);
            GameCore.drawNumber(graphics, GameHud.levelCell(levelIndex, 1), levelX + 4, rowY, 5, 1);
        }

        int centerX = GameCore.screenWidth >> 1;
        int centerY = GameCore.screenHeight >> 1;
        int bannerHeight = GameCore.fontHeight(2);
        int halfBanner = bannerHeight >> 1;
        int lineGap = GameCore.fontLineGap(2);

        // Every raised banner draws a box across the full width, centred vertically, and passes
        // message + 1 to drawText. The text is skipped on ticks where frameCount is a multiple of
        // 4, so it blinks.
        for (int message = 0; message < 10; ++message) {
            if ((hudFlags & 1 << message) != 0) {
                Painter.setColor(graphics, 14, 177, 206);
                Painter.drawRect(graphics, GameCore.originX, GameCore.originY + centerY - halfBanner, GameCore.screenWidth,
                        bannerHeight + lineGap);

                // Blink the message text
                if ((GameEngine.frameCount & 3) != 0) {
                    GameCore.drawText(graphics, message + 1, centerX, centerY, 15, 0, 0, 2);
                }
            }
        }

        // Draws a full disc of diameter 2 * gaugeRadius, then a disc 2 pixels smaller in radius
        // filled from 64 through gaugeAngle, then the frame on top. The fill colour depends on
        // whether bit 256 is still set.
        int gaugeX = GameCore.screenRight - (gaugeInset - gaugeRadius);
        int gaugeTop = gaugeY;
        GameCore.fillArc(graphics, GameCore.originX + gaugeX, GameCore.originY + gaugeTop, gaugeRadius << 1, gaugeRadius << 1, 0, 256, -11450023);
        int innerRadius = gaugeRadius - 2;
        int gaugeColor;
        if ((stateFlags & 256) != 0) {
            gaugeColor = -12858408;
        } else {
            gaugeColor = -65536;
        }
        GameCore.fillArc(graphics, GameCore.originX + gaugeX, GameCore.originY + gaugeTop, innerRadius << 1, innerRadius << 1, 64, gaugeAngle, gaugeColor);
        GameCore.drawFrame(graphics, GameCore.originX + gaugeX, GameCore.originY + gaugeTop, 0, 0, 0,
                (byte[]) GameCore.resources[resourceIds[2]]);

        // Each queue passes its own clamp minimum, edge margin and distance from its edge to
        // drawQueueBar.
        drawQueueBar(graphics, 0, topQueue, topCount, 0, gaugeInset, topPopupY);
        drawQueueBar(graphics, 1, bottomQueue, bottomCount, 0, 0, 38);
        drawQueueBar(graphics, 2, leftQueue, leftCount, 0, 38, 0);
        drawQueueBar(graphics, 3, rightQueue, rightCount, rightQueueTop, 38, 0);
    }

    // Entries pack position << 16 | frame << 8 | remaining ticks
    static void enqueueItem(int side, int position, int frame) {
        int[] queue;
        int count;

        // Side 0 is the top, 1 the bottom, 2 the left and 3 the right, matching drawQueueBar.
        if (side == 0) {
            queue = topQueue;
            count = topCount;
        } else if (side == 1) {
            queue = bottomQueue;
            count = bottomCount;
        } else if (side == 2) {
            queue = leftQueue;
            count = leftCount;
        } else {
            queue = rightQueue;
            count = rightCount;
        }

        // A new item waits behind the head and gets a fresh 16 ticks. Example: position 40 and
        // frame 3 store 2622224.
        queue[count++] = (position & 0xffff) << 16 | (byte) frame << 8 | 16;

        if (side == 0) {
            topCount = count;
        } else if (side == 1) {
            bottomCount = count;
        } else if (side == 2) {
            leftCount = count;
        } else {
            rightCount = count;
        }
    }

    /**
     * Ages only the head: its low byte counts down and the item is removed after its last tick, so
     * queued items appear one after another for 16 ticks each. Returns the new count, which the
     * caller must store back.
     */
    private static int decrementQueue(int[] queue, int count) {
        if (count > 0) {
            int ticks = queue[0] & 255;

            if (--ticks <= 0) {
                GameCore.removeFirst(queue, count--);
            } else {
                queue[0] = queue[0] & -256 | (byte) ticks;
            }
        }

        return count;
    }

    /**
     * Draws only the head item. A position below min becomes min, and one past the edge length
     * minus margin becomes the edge length minus popup size and margin. The item is then placed at
     * y = offset on the top, offset up from the bottom, at x = offset on the left, or offset in
     * from the right.
     */
    private static void drawQueueBar(Graphics graphics, int side, int[] queue, int count, int min, int margin, int offset) {
        if (count <= 0) {
            return;
        }

        int frame = queue[0] >> 8 & 255;
        // Position along the edge; becomes the y coordinate once x is known
        int y = queue[0] >> 16;
        int x;

        if (side == 0) {
            if (y < min) {
                y = min;
            } else if (y > GameCore.screenWidth - margin) {
                y = GameCore.screenWidth - (popupWidth + margin);
            }

            x = y;
            y = offset;
        } else if (side == 1) {
            if (y < min) {
                y = min;
            } else if (y > GameCore.screenWidth - margin) {
                y = GameCore.screenWidth - (popupWidth + margin);
            }

            x = y;
            y = GameCore.screenHeight - (offset + popupHeight);
        } else if (side == 2) {
            if (y < min) {
                y = min;
            } else if (y > GameCore.screenHeight - margin) {
                y = GameCore.screenHeight - (popupHeight + margin);
            }

            x = offset;
        } else {
            if (y < min) {
                y = min;
            } else if (y > GameCore.screenHeight - margin) {
                y = GameCore.screenHeight - (popupHeight + margin);
            }

            x = GameCore.screenWidth - (offset + popupWidth);
        }

        // Skipped when frameCount is a multiple of 4, so the popup blinks in step with the
        // banners.
        if (GameEngine.frameCount % 4 != 0) {
            GameCore.drawFrame(graphics, GameCore.originX + x, GameCore.originY + y, 9, frame, 0,
                    (byte[]) GameCore.resources[resourceIds[2]]);
        }
    }
}
