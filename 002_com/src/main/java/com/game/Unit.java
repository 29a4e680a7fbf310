/*
 * A game unit with two sprites, the inherited sprite and bodySprite, whose positions are fixed
 * point with 8 fractional bits, so posX >> 8 is the tile column. loadStats copies a 7-int record
 * and setupSprite resolves its bases into GameCore.tileFlags and the frame data slots. spawn then
 * places the unit and sets its first frames, so loadStats must come first for any unit not in mode
 * 2. initTurn resets a unit for a new turn and chooseStep plans each tile step toward a goal.
 * Route slots are shared with other units through GameCore.unitTarget and unitState.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

final class Unit extends GameObject {
    int screenY;
    Tile bodySprite;
    Unit target;
    int type;
    int linkSlot;
    int rowIndex;
    int stateBits;
    int spriteBase;
    int animSlot;
    int tileBase;
    int maxHealth;
    int energy;
    int barColor;
    int rowOffset;
    int stepTarget;
    int reserve;
    int stepCounter;
    int unitSlot;
    int phase;
    int progress;
    int speed;
    int stepLength;
    int prevX;
    int prevY;
    int prevDir;
    int spareX;
    int targetSlot;
    int spareZ;
    int destX;
    int destY;
    int nextX;
    int nextY;
    int exitMask;
    int startOffset;
    int startScale;
    int startBias;
    int startLimit;
    private int bodySlot;

    /**
     * Each unit keeps its array index as unitId. bodySprite exists from construction and is
     * released only by releaseResources.
     */
    Unit(int index) {
        unitId = index;
        bodySprite = new Tile();
    }

    public final void releaseResources() {
        super.releaseResources();
        if (bodySprite != null) {
            bodySprite.releaseResources();
            bodySprite = null;
        }
        clearMoveFlag();
    }

    public final void resetTarget() {
        super.resetTarget();
        lastSelect = -1;
    }

    /**
     * source must hold at least 7 ints. Units in mode 2 keep stateBits 0 and get no sprite setup.
     */
    public final void loadStats(int[] source) {
        posX = source[0];
        posY = source[1];
        unitMode = source[2];
        type = source[3];
        linkSlot = source[4];
        facing = source[5];
        rowIndex = source[6];
        stateBits = 0;
        startOffset = 0;
        startScale = 2;
        startBias = 0;
        startLimit = 4;
        flags = 9;
        velY = 0;
        velX = 0;
        if (unitMode != 2) {
            stateBits = 1048832;
            setupSprite(false);
        }
    }

    public final void setupSprite(boolean glow) {
        // Frames in tileFlags are laid out as base + moveState * 4 + facing, with four facings per
        // state, so each base is a table index times 4.
        spriteBase = GameCore.getPair(type, 4) << 2;
        animSlot = 102 + rowIndex;
        int pairIndex = rowIndex;
        int searchStart;
        int searchCount;
        // The type picks which 4-short rows of pairTable are searched. Type 0 searches only row 0;
        // the others search 10 or 25 rows from their own start, for example indices 244 to 283 for
        // type C.
        if (type == 0) {
            searchStart = 0;
            searchCount = 1;
        } else if (GameCore.isTypeC(type)) {
            searchStart = 244;
            searchCount = 10;
        } else if (GameCore.isTypeB(type)) {
            searchStart = 204;
            searchCount = 10;
        } else if (GameCore.isTypeD(type)) {
            searchStart = 104;
            searchCount = 25;
        } else {
            searchStart = 4;
            searchCount = 25;
        }
        int pairA = GameCore.slotFlagA[pairIndex << 1];
        int pairB = GameCore.slotFlagB[pairIndex << 1];
        int offset = searchStart;
        int remaining = searchCount;
        int tileIndex = -1;
        // The first row whose fields 0 and 1 match this row's slot flags gives the tile index in
        // field 3. With no match, tileIndex stays -1 and tileBase becomes -4.
        while (remaining-- != 0) {
            if (GameCore.pairTable[offset] == pairA
                    && GameCore.pairTable[offset + 1] == pairB) {
                tileIndex = GameCore.pairTable[offset + 3];
                break;
            }
            offset += 4;
        }
        tileBase = tileIndex << 2;
        bodySlot = 88 + rowIndex;
        // Slots 102 + rowIndex and 88 + rowIndex must already hold loaded handles in slotHandles.
        sprite.data = (byte[]) Engine.frameData[GameCore.slotHandles[animSlot]];
        bodySprite.data = (byte[]) Engine.frameData[GameCore.slotHandles[bodySlot]];
        if (glow) {
            flags |= 4096;
        }
    }

    public final void spawn() {
        moveState = 0;
        // Clears flag bits 2, 512, 1024 and 4096, which also drops the glow bit set by
        // setupSprite.
        flags &= -5635;
        if ((flags & 8192) != 0) {
            flags |= 9;
            waitTicks = 0;
            int offset = 0;
            int markerIndex = 0;
            int found = -1;
            // first marker of kind 4 with a zero sub-index
            while (markerIndex < Engine.markerCount) {
                int value = Engine.markers[offset] & 8191;
                if ((Engine.markers[offset] & 57344) == 32768 && (value & 8160) >> 5 == 0) {
                    found = markerIndex;
                    break;
                }
                markerIndex++;
                offset += 5;
            }
            // Without a marker, the unit starts at half of the level's fields 4 and 5.
            if (found == -1) {
                posX = Engine.levelData[26 * Engine.levelIndex + 4] >> 1;
                posY = Engine.levelData[26 * Engine.levelIndex + 5] >> 1;
            } else {
                int base = found * 5;
                short left = Engine.markers[base + 1];
                short top = Engine.markers[base + 2];
                short right = Engine.markers[base + 3];
                short bottom = Engine.markers[base + 4];
                if ((flags & 8192) != 0) {
                    // This finds the centre of the marker box: left 10 and right 30 give 10 + (20
                    // << 7 >> 8) = 20.
                    posX = left + (right - left << 7 >> 8);
                    posY = top + (bottom - top << 7 >> 8);
                }
            }
            // Facing is taken while posX and posY are still whole units; the shifts below then
            // turn them into 8-bit fixed point.
            facing = directionTo(GameCore.baseX, GameCore.baseY);
            posX <<= 8;
            posY <<= 8;
            if ((flags & 8192) != 0) {
                if (75 + GameCore.level == -1) {
                    GameCore.placeUnit(-1, posX, facing);
                    flags |= 2;
                } else {
                    GameCore.placeUnit(unitId, 0, 0);
                }
            }
        }
        velY = 0;
        velX = 0;
        if (unitMode != 2) {
            // Both sprites start on state 0 frames for the current facing, and the body frame
            // comes from the tile base found in setupSprite.
            short frame = GameCore.tileFlags[facing];
            setAnimation((byte) frame);
            sprite.setFrame(GameCore.tileFlags[spriteBase + (moveState << 2) + facing]);
            bodySprite.data = (byte[]) Engine.frameData[GameCore.slotHandles[bodySlot]];
            bodySprite.setState(0);
            bodySprite.mode = frame;
            bodySprite.setLoop(true);
            bodySprite.setFrame(GameCore.tileFlags[tileBase + (moveState << 2) + facing]);
        }
        // Screen row = level offset + level field 20 + tile row - level top (field 11).
        screenY = Engine.offsetY + Engine.levelData[26 * Engine.levelIndex + 20] + (posY >> 8)
            - Engine.levelData[26 * Engine.levelIndex + 11];
    }

    public final void clearMoveFlag() {
        flags &= -9;
    }

    /**
     * Returns 0 or 2 when the vertical gap is larger, 0 if the target has the smaller y. Otherwise
     * returns 3 or 1, 3 if the target has the smaller x. Equal gaps go horizontal. From (5,5) to
     * target (5,2), dy is 3 and the result is 0.
     */
    private int directionTo(int targetX, int targetY) {
        int dx = posX - targetX;
        int dy = posY - targetY;
        if (Math.abs(dx) < Math.abs(dy)) {
            if (dy > 0) {
                return 0;
            }
            return 2;
        }
        if (dx > 0) {
            return 3;
        }
        return 1;
    }

    public static void drawSelection(Graphics g, int cx, int cy) {
        Widget menu = (Widget) GameCore.menus[2];
        // The menu is laid out once, then painted, and the icon in handle slot 3 is drawn at the
        // menu's offsets.
        if (!menu.laidOut) {
            menu.layout(-1, 1);
        }
        menu.paint(g, 0, cx, cy, 0, 0, GameCore.spriteList);
        byte[] iconData = (byte[]) Engine.frameData[GameCore.slotHandles[3]];
        Engine.drawSprite(g, cx + menu.getOffsetX(), cy + menu.getOffsetY(), 0, 0, 0, iconData);
    }

    public final int drawLabel(Graphics g, int x, int y, int anchor) {
        byte[] spriteData = (byte[]) Engine.frameData[GameCore.slotHandles[animSlot]];
        // textWidth is read right after each drawSprite call. The body sprite is shifted 2 pixels
        // (right for anchor 2, else left) and raised by textHeight - 1, and the larger width is
        // returned.
        Engine.drawSprite(g, x, y, GameCore.tileFlags[spriteBase + 1], 0, anchor, spriteData);
        int spriteWidth = Engine.textWidth;
        byte[] bodyData = (byte[]) Engine.frameData[GameCore.slotHandles[bodySlot]];
        Engine.drawSprite(
            g, x + (anchor == 2 ? 2 : -2), y - (Engine.textHeight - 1),
            GameCore.tileFlags[tileBase + 1], 0, anchor, bodyData);
        return Math.max(spriteWidth, Engine.textWidth);
    }

    public final void resetMoveState() {
        velX = 0;
        velY = 0;
        moveState = 0;
        // Clears flag bits 256 and 262144. Facing is reset from the sprite's mode to 3 or 1, so
        // only horizontal facings result.
        flags &= -262401;
        facing = sprite.mode == 2 ? 3 : 1;
    }

    public final void startMoving(int routeId) {
        flags |= 16384;
        moveState = 2;
        velY = 0;
        velX = 0;
        // The route slot's target is zeroed, and the old position and facing are saved before the
        // unit jumps to the route's position.
        GameCore.unitTarget[routeId] = 0;
        prevX = posX;
        prevY = posY;
        prevDir = facing;
        posX = GameCore.unitX(routeId) << 8;
        posY = GameCore.unitY(routeId) << 8;
        facing = directionTo(
            GameCore.unitCenterX(routeId) << 8,
            GameCore.unitCenterY(routeId) << 8);
        // The camera is locked only while GameCore.flags lacks bit 1048576, which initTurn sets
        // when a type-A unit takes the camera.
        if ((GameCore.flags & 1048576) == 0) {
            GameCore.cameraLocked = true;
        }
    }

    public final void moveTo(int routeId, Unit owner) {
        target = owner;
        // The old slot's target is reset to -1 before unitSlot changes, and the new slot then
        // receives linkSlot, so the unit holds one slot at a time.
        GameCore.unitTarget[unitSlot] = -1;
        moveState = 1;
        unitSlot = routeId;
        targetSlot = -1;
        posX = GameCore.unitX(unitSlot) << 8;
        posY = GameCore.unitY(unitSlot) << 8;
        velY = 0;
        velX = 0;
        GameCore.unitTarget[unitSlot] = linkSlot;
    }

    public final void retargetTo(int routeId) {
        // Starts like startMoving but keeps the position and prev fields, and switches unitSlot
        // instead of zeroing a target.
        flags |= 16384;
        moveState = 2;
        velY = 0;
        velX = 0;
        unitSlot = routeId;
        targetSlot = -1;
        facing = directionTo(
            GameCore.unitCenterX(unitSlot) << 8,
            GameCore.unitCenterY(unitSlot) << 8);
    }

    public final void initTurn() {
        moveState = 0;
        // Clears flag bits 19 through 25, which include the 524288 and 2097152 bits used by
        // enterAttackState.
        flags &= -66584577;
        velY = 0;
        velX = 0;
        // Type-A units wait 36 ticks; others wait 24.
        waitTicks = 12 * (GameCore.isTypeA(type) ? 3 : 2);
        rowOffset = 0;
        stepTarget = GameCore.getRow(rowOffset + 2, rowIndex - 4);
        phase = 0;
        barColor = -13971036;
        // Energy is kept in twelfths: 1440 is 120 whole units, matching the factor of 12 in
        // adjustEnergy.
        energy = 1440;
        int baseHealth = GameCore.getPair(type, 0);
        // Example: base 100, stat 50 and phaseCounter 2 give 100 + 50*2*100/1000 = 110, then
        // 12*110/100 = 13 after integer division.
        maxHealth = baseHealth
            + (GameCore.getStat(GameCore.level, 10) * GameCore.phaseCounter * baseHealth / 1000);
        maxHealth = 12 * maxHealth / 100;
        GameCore.bonus++;
        GameCore.alive++;
        // Only a type-A unit arriving while GameCore.flags lacks 1048576 takes the camera and
        // highlight; every other unit sets off along the road.
        if (!GameCore.isTypeA(type) || (GameCore.flags & 1048576) != 0) {
            moveAlongRoad(0);
            return;
        }
        flags |= 268435456;
        GameCore.flags |= 1048576;
        GameCore.cameraTarget = unitId;
        GameCore.cameraLocked = false;
        GameCore.setHighlight(true, unitId);
    }

    public final boolean isAtDestination() {
        // Arrival needs stepCounter to equal stepTarget exactly; only then is the slot activated
        // and the attack state entered.
        if (stepCounter != stepTarget) {
            return false;
        }
        GameCore.activateUnit(unitSlot);
        enterAttackState();
        return true;
    }

    public final void enterAttackState() {
        flags &= -524289;
        flags |= 2097152;
        velY = 0;
        velX = 0;
        progress = 0;
        // getUnitStat(unitSlot, 1) must not be zero. A stat of 4 gives speed 64.
        speed = 256 / GameCore.getUnitStat(unitSlot, 1);
        stepLength = 12;
    }

    public final void clearFlagBits(int mask) {
        flags &= ~mask;
        // Clears bit value 4 of the current slot's state before re-entering road movement.
        GameCore.unitState[unitSlot] &= -5;
        moveAlongRoad(0);
    }

    public final void adjustEnergy(int delta) {
        // delta is scaled by 12 and the sum clamped to 0..1440, so any excess past either end is
        // discarded.
        energy += delta * 12;
        if (energy > 1440) {
            energy = 1440;
        } else if (energy < 0) {
            energy = 0;
        }
    }

    public final void moveAlongRoad(int fromSide) {
        int tileX = posX >> 8;
        int tileY = posY >> 8;
        // Level fields 10 to 13 give the left, top, width and height of a rectangle in tiles, and
        // the unit is classed by where it lies outside that rectangle.
        int rowBase = Engine.levelIndex * 26;
        int left = Engine.levelData[rowBase + 10];
        int top = Engine.levelData[rowBase + 11];
        int right = left + Engine.levelData[rowBase + 12];
        int bottom = top + Engine.levelData[rowBase + 13];
        // Side codes are 0 above, 1 below, 2 left and 3 right. The coordinate along that edge is
        // mapped through offsetX + field 19 or offsetY + field 20. With left 10, top 5, width 20
        // and tile (12, 3), side 0 is queued at offsetX + field 19 + 2.
        if (tileY < top && left <= tileX && tileX <= right) {
            GameCore.queueItem(
                0,
                Engine.offsetX + Engine.levelData[Engine.levelIndex * 26 + 19]
                    + tileX - Engine.levelData[Engine.levelIndex * 26 + 10],
                fromSide);
            return;
        }
        if (tileY > bottom && left <= tileX && tileX <= right) {
            GameCore.queueItem(
                1,
                Engine.offsetX + Engine.levelData[Engine.levelIndex * 26 + 19]
                    + tileX - Engine.levelData[Engine.levelIndex * 26 + 10],
                fromSide);
            return;
        }
        if (tileX < left && top <= tileY && tileY <= bottom) {
            GameCore.queueItem(
                2,
                Engine.offsetY + Engine.levelData[Engine.levelIndex * 26 + 20]
                    + tileY - Engine.levelData[Engine.levelIndex * 26 + 11],
                fromSide);
            return;
        }
        if (tileX > right && top <= tileY && tileY <= bottom) {
            GameCore.queueItem(
                3,
                Engine.offsetY + Engine.levelData[Engine.levelIndex * 26 + 20]
                    + tileY - Engine.levelData[Engine.levelIndex * 26 + 11],
                fromSide);
            return;
        }
        // Corner positions snap to the nearer corner column and use side 0 or 1. A unit inside the
        // rectangle queues nothing.
        if (tileX < left && tileY < top) {
            GameCore.queueItem(
                0,
                Engine.offsetX + Engine.levelData[Engine.levelIndex * 26 + 19]
                    + left - Engine.levelData[Engine.levelIndex * 26 + 10],
                fromSide);
            return;
        }
        if (tileX < left && tileY > bottom) {
            GameCore.queueItem(
                1,
                Engine.offsetX + Engine.levelData[Engine.levelIndex * 26 + 19]
                    + left - Engine.levelData[Engine.levelIndex * 26 + 10],
                fromSide);
            return;
        }
        if (tileX > right && tileY < top) {
            GameCore.queueItem(
                0,
                Engine.offsetX + Engine.levelData[Engine.levelIndex * 26 + 19]
                    + right - Engine.levelData[Engine.levelIndex * 26 + 10],
                fromSide);
            return;
        }
        if (tileX > right && tileY > bottom) {
            GameCore.queueItem(
                1,
                Engine.offsetX + Engine.levelData[Engine.levelIndex * 26 + 19]
                    + right - Engine.levelData[Engine.levelIndex * 26 + 10],
                fromSide);
        }
    }

    public final void chooseStep(int goalX, int goalY) {
        int tileX = posX >> 8;
        int tileY = posY >> 8;
        destX = goalX << 8;
        destY = goalY << 8;
        // findTargetAt packs a direction mask in the high 16 bits and a count in the low 16. Bit 1
        // lowers y, 2 raises x, 4 raises y and 8 lowers x.
        int neighbors = GameCore.findTargetAt(tileX, tileY);
        int openMask = neighbors >> 16;
        int openCount = (short) neighbors;
        // The direction in exitMask, set by the previous step, is removed and no longer counted.
        int filteredMask = openMask & ~exitMask;
        if (filteredMask != openMask) {
            openCount--;
        }
        int targetX = 0;
        int targetY = 0;
        boolean fallback = false;
        // With one way open, the goal becomes a point 6 tiles in from the level edge in that
        // direction, using level fields 4 and 5 as the far edges.
        if (openCount == 1) {
            if ((filteredMask & 1) != 0) {
                goalX = tileX;
                goalY = 6;
            } else if ((filteredMask & 2) != 0) {
                goalX = Engine.levelData[Engine.levelIndex * 26 + 4] - 6;
                goalY = tileY;
            } else if ((filteredMask & 4) != 0) {
                goalX = tileX;
                goalY = Engine.levelData[Engine.levelIndex * 26 + 5] - 6;
            } else if ((filteredMask & 8) != 0) {
                goalX = 6;
                goalY = tileY;
            }
            fallback = true;
        } else if (tileX < goalX && tileY == goalY && (filteredMask & 2) != 0
                || tileX > goalX && tileY == goalY && (filteredMask & 8) != 0
                || tileY < goalY && tileX == goalX && (filteredMask & 4) != 0
                || tileY > goalY && tileX == goalX && (filteredMask & 1) != 0) {
            fallback = true;
        } else {
            int horizontalPath = -1;
            int verticalPath = -1;
            boolean verticalOpen =
                (goalY - tileY < 0 && (filteredMask & 1) != 0)
                    || (goalY - tileY > 0 && (filteredMask & 4) != 0);
            if (verticalOpen) {
                // A positive count at (tileX, goalY) moves the goal to that column and searches it
                // directly. Otherwise findNearest supplies the vertical candidate, and the
                // horizontal case below mirrors this.
                int rowTargetCount = (short) GameCore.findTargetAt(tileX, goalY);
                if (rowTargetCount <= 0) {
                    verticalPath = GameCore.findNearest(tileX, tileY, tileX, goalY);
                } else {
                    goalX = tileX;
                    fallback = true;
                }
            }
            boolean horizontalOpen =
                (goalX - tileX < 0 && (filteredMask & 8) != 0)
                    || (goalX - tileX > 0 && (filteredMask & 2) != 0);
            if (!fallback && horizontalOpen) {
                int colTargetCount = (short) GameCore.findTargetAt(goalX, tileY);
                if (colTargetCount <= 0) {
                    horizontalPath = GameCore.findNearest(tileX, tileY, goalX, tileY);
                } else {
                    goalY = tileY;
                    fallback = true;
                }
            }
            if (!verticalOpen && !horizontalOpen) {
                if ((filteredMask & 1) != 0) {
                    goalX = tileX;
                    goalY = 6;
                } else if ((filteredMask & 2) != 0) {
                    goalX = Engine.levelData[Engine.levelIndex * 26 + 4] - 6;
                    goalY = tileY;
                } else if ((filteredMask & 4) != 0) {
                    goalX = tileX;
                    goalY = Engine.levelData[Engine.levelIndex * 26 + 5] - 6;
                } else if ((filteredMask & 8) != 0) {
                    goalX = 6;
                    goalY = tileY;
                }
                fallback = true;
            }
            if (!fallback) {
                targetX = verticalPath >> 16;
                targetY = (short) verticalPath;
                int horizontalX = horizontalPath >> 16;
                int horizontalY = (short) horizontalPath;
                // Vertical wins unless it has no candidate or its pathCost is higher than the
                // horizontal one; ties go vertical.
                boolean preferHorizontal =
                    verticalPath == -1
                        || (horizontalPath != -1
                            && Util.pathCost(tileX, tileY, targetX, targetY)
                                > Util.pathCost(tileX, tileY, horizontalX, horizontalY));
                if (preferHorizontal) {
                    targetX = horizontalX;
                    targetY = horizontalY;
                }
            }
        }
        // findNearest returns the step packed as x << 16 with y in the low 16 bits.
        if (fallback) {
            int selectedPath = GameCore.findNearest(tileX, tileY, goalX, goalY);
            targetX = selectedPath >> 16;
            targetY = (short) selectedPath;
        }
        // exitMask records the direction opposite to the step just taken, so the next call will
        // not turn straight back.
        if (tileX < targetX && tileY == targetY) {
            exitMask = 8;
        } else if (targetX < tileX && tileY == targetY) {
            exitMask = 2;
        } else if (tileY < targetY && tileX == targetX) {
            exitMask = 1;
        } else {
            exitMask = 4;
        }
        moveState = 1;
        nextX = targetX << 8;
        nextY = targetY << 8;
        // Straight steps get speed 1024, four whole units in 8-bit fixed point. A diagonal step
        // gets new velocity only when flag 8192 is set.
        if (nextX == posX) {
            velX = 0;
            velY = nextY < posY ? -1024 : 1024;
        } else if (nextY == posY) {
            velX = nextX < posX ? -1024 : 1024;
            velY = 0;
        } else if ((flags & 8192) != 0) {
            // diagonal step: split the speed with the sine table
            int angle = Util.vectorAngle(nextX - posX, nextY - posY);
            int scale = Util.directionAngle(posX, posY, posX + 1024, posY);
            velX = scale * Util.sinTable[(angle < 0 ? -angle : angle) & 255] >> 16;
            velY = scale * Util.sinTable[(64 - angle < 0 ? angle - 64 : 64 - angle)
                & 255] >> 16;
        }
        facing = directionTo(nextX, nextY);
    }
}
