/*
 * Actor is a map entity whose position (mapX, mapY) and path points carry 8 fraction bits, and
 * whose look and movement are driven by static tables in GameData and GameUi. loadState seeds it
 * from a seven-int record and refreshSprite picks its head and body sprite indexes. respawn reads
 * those indexes to place it and start both animation layers, so refreshSprite must have run first.
 * planPath steps it one tile at a time, setting the next tile, the exit it came from, its speed
 * and its facing. moveToTile, linkTo and retargetTo move it between slots and keep
 * GameData.zoneOccupants up to date, while stateBits holds its shared bit flags.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

final class Actor extends Renderable implements ScreenHolder, Palette, Resettable
{
    /**
     * Frame set index phase + 127 for the second animation layer; headSprite (phase + 141) feeds
     * the inherited animator.
     */
    private int altSprite;

    int screenY;
    /**
     * Second animation layer drawn with the body sprite; release sets it to null, and
     * refreshSprite and respawn both dereference it.
     */
    Animator animator2;

    Actor linkedActor;
    int kind;
    int actorId;
    int phase;
    int burst;
    int flags;

    /**
     * spriteOffset and bodySprite are base indexes into GameData.animationIds, each already
     * multiplied by 4 so a direction 0 to 3 can be added.
     */
    int spriteOffset;
    int headSprite;
    int bodySprite;
    int maxHealth;
    /**
     * energy and maxHealth keep 4 fraction bits; energy runs from 0 to 1920, that is 0 to 120
     * whole units.
     */
    int energy;

    int barColor;
    int counter;
    int goal;
    int heading;
    int progress;

    int slot;
    int lastRow;
    int speedStep;
    int stepDelta;
    int stepCount;

    /**
     * moveToTile stores the position and facing here just before jumping to a tile center.
     */
    int savedX;
    int savedY;
    int savedDir;
    int tick;
    int linkId;

    int pathX;
    /**
     * goalX, goalY, nextX and nextY carry 8 fraction bits and are set by planPath.
     */
    int goalX;
    int goalY;
    int nextX;
    int nextY;

    /**
     * Exit bit of the current tile that points back to the previous tile; planPath ignores it when
     * counting ways out.
     */
    int backExit;
    int hitCount;
    int mode;
    int aiState;
    int speedLimit;

    // Read and written by GameData only; Actor's own code never touches them.
    int spawnIndex;
    int pathStep;
    int nextStep;
    int stageValue;
    int lastKeys;

    /**
     * entityIndex is inherited and is later passed to GameData as this actor's id, for example as
     * the camera target.
     */
    Actor(int index)
    {
        entityIndex = index;
        animator2 = new Animator();
    }

    public final void release()
    {
        super.release();
        if (animator2 != null)
        {
            animator2.release();
            animator2 = null;
        }
        // Runs after the layers are released, so bit 8 of stateBits is cleared last.
        stopMoving();
    }

    public final void resetState()
    {
        super.resetState();
        flipMode = -1;
    }

    /**
     * state needs at least seven entries: x, y, timer, kind, id, facing and phase, in that order.
     * Burst, flags and AI fields are reset on every load, and stateBits becomes exactly 9.
     */
    public final void loadState(int[] state)
    {
        mapX = state[0];
        mapY = state[1];
        timer = state[2];
        kind = state[3];
        actorId = state[4];
        facing = state[5];
        phase = state[6];
        burst = 0;
        flags = 0;
        hitCount = 0;
        mode = 2;
        aiState = 0;
        speedLimit = 4;
        stateBits = 9;
        speedY = 0;
        speedX = 0;
        // Actors whose timer is 2 get no sprite lookup here, and respawn also skips their
        // animations.
        if (timer != 2)
        {
            flags = 256 | 1048576;
            refreshSprite(false);
        }
    }

    /**
     * Looks up the body sprite in a table of 4-short entries. The first two shorts must equal
     * reachableTiles and lowerLimits at phase*2+lane, and the fourth short is the sprite. Each
     * kind group searches its own slice of the table.
     */
    public final void refreshSprite(boolean refresh)
    {
        // The shifted value is scaled by 4 because animationIds entries are read as four
        // consecutive entries, one per direction (see respawn).
        spriteOffset = GameData.getObjectCell(kind, 4) << 2;
        headSprite = phase + 141;
        int entryOff;
        int entryCount;
        // The kind tests run in this order, so a kind that is both high and low range uses the
        // slice at 244. The slices cover shorts 0 to 3, 4 to 103, 104 to 203, 204 to 243 and 244
        // to 283.
        if (kind == 0)
        {
            entryOff = 0;
            entryCount = 1;
        }
        else if (GameData.isHighRange(kind))
        {
            entryOff = 244;
            entryCount = 10;
        }
        else if (GameData.isLowRange(kind))
        {
            entryOff = 204;
            entryCount = 10;
        }
        else if (GameData.isSpecialKind(kind))
        {
            entryOff = 104;
            entryCount = 25;
        }
        else
        {
            entryOff = 4;
            entryCount = 25;
        }
        // Example: phase 3 with burst 1 gives lane 1 and tableIdx 6, so entries are compared
        // against reachableTiles[7] and lowerLimits[7].
        int lane = (burst & 3) != 0 ? 1 : 0;
        int tableIdx = phase << 1;
        int idx = 0;
        short found;
        while (true)
        {
            // When no entry matches, found is -1 and bodySprite becomes -4.
            if (idx >= entryCount)
            {
                found = -1;
                break;
            }
            if (GameData.bodyEntries[entryOff] == GameData.reachableTiles[tableIdx + lane]
                    && GameData.bodyEntries[entryOff + 1] == GameData.lowerLimits[tableIdx + lane])
            {
                found = GameData.bodyEntries[entryOff + 3];
                break;
            }
            idx++;
            entryOff += 4;
        }
        bodySprite = found << 2;
        altSprite = phase + 127;
        // Both layers take their frame data from GameUi.cache through frameIndices, keyed by
        // headSprite and altSprite.
        animator.data = (byte[]) GameUi.cache[GameData.frameIndices[headSprite]];
        animator2.data = (byte[]) GameUi.cache[GameData.frameIndices[altSprite]];
        if (refresh)
        {
            stateBits |= 0x1000;
        }
    }

    public final void respawn()
    {
        motionState = 0;
        stateBits &= ~0x1602;
        // Bit 8192 picks a placement on the map; without it the position is kept and only speeds,
        // animations and screenY are refreshed.
        if ((stateBits & 8192) != 0)
        {
            stateBits |= 9;
            velocityX = 0;
            int entryIdx = 0;
            int idx = 0;
            int found = -1;
            // GameUi.objects holds records of 5 shorts. A record qualifies when its top three bits equal
            // 0b100 and bits 5 to 12 are clear.
            while (idx < GameUi.regionCount)
            {
                int bits = GameUi.objects[entryIdx] & 8191;
                if ((GameUi.objects[entryIdx] & 57344) == 32768 && (bits & 8160) >> 5 == 0)
                {
                    found = idx;
                    break;
                }
                idx++;
                entryIdx += 5;
            }
            // With no qualifying record, the actor goes to half of the layer record's entries 4
            // and 5.
            if (found == -1)
            {
                mapX = GameUi.slotData[26 * GameUi.mapLayer + 4] >> 1;
                mapY = GameUi.slotData[26 * GameUi.mapLayer + 5] >> 1;
            }
            else
            {
                int base = found * 5;
                short x0 = GameUi.objects[base + 1];
                short y0 = GameUi.objects[base + 2];
                short x1 = GameUi.objects[base + 3];
                short y1 = GameUi.objects[base + 4];
                if ((stateBits & 8192) != 0)
                {
                    // Shifting left 7 then right 8 halves the span, so x0 10 and x1 30 give 10 +
                    // 10 = 20, the midpoint.
                    mapX = x0 + (x1 - x0 << 7 >> 8);
                    mapY = y0 + (y1 - y0 << 7 >> 8);
                }
            }
            // Facing is worked out while mapX and mapY are still whole units, before the shift
            // below turns them into 8.8 values.
            facing = directionTo(GameData.spawnX, GameData.spawnY);
            mapX <<= 8;
            mapY <<= 8;
            if ((stateBits & 8192) != 0)
            {
                // True only when GameData.level is 23; in that case the target is set with id -1
                // and stateBits bit 2 is raised.
                if (181 + GameData.level == 204)
                {
                    GameData.setTarget(-1, mapX, facing);
                    stateBits |= 2;
                }
                else
                {
                    GameData.setTarget(entityIndex, 0, 0);
                }
            }
        }
        speedY = 0;
        speedX = 0;
        // The flip value from animationIds[facing] is applied to both layers, so head and body
        // face the same way.
        if (timer != 2)
        {
            // The first animationIds entries are indexed by direction alone. The sprite tables are
            // indexed by base + motionState*4 + direction.
            short flip = GameData.animationIds[0 + facing];
            setFlipMode((byte) flip);
            animator.selectAnimation(GameData.animationIds[spriteOffset + (motionState << 2) + facing]);
            this.animator2.data = (byte[]) GameUi.cache[GameData.frameIndices[altSprite]];
            this.animator2.reset(0);
            this.animator2.flip = flip;
            this.animator2.computeTransforms(true);
            this.animator2.selectAnimation(GameData.animationIds[bodySprite + (motionState << 2) + facing]);
        }
        // Converts the map y into a screen y using the layer's screen y origin (entry 20) minus
        // its top edge (entry 11), the same mapping addEdgeMarker uses for side markers.
        screenY = GameUi.layerYOffset + GameUi.slotData[26 * GameUi.mapLayer + 20] + (mapY >> 8)
                  - GameUi.slotData[26 * GameUi.mapLayer + 11];
    }

    public final void stopMoving()
    {
        stateBits &= ~8;
    }

    /**
     * Both points must use the same units. The result is 0 when the target has the smaller y, 2
     * when it has the larger y, 3 when it has the smaller x and 1 when it has the larger x.
     */
    private int directionTo(int targetX, int targetY)
    {
        int dx = mapX - targetX;
        int dy = mapY - targetY;
        // Equal distances go to the horizontal branch. An identical point gives dx 0 and so
        // returns 1. Example: actor at (100, 50) and target at (40, 60) give dx 60 and dy -10,
        // which returns 3.
        if (Math.abs(dx) < Math.abs(dy))
        {
            if (dy > 0)
            {
                return 0;
            }
            return 2;
        }
        if (dx > 0)
        {
            return 3;
        }
        return 1;
    }

    public static void drawIcon(Graphics graphics, int x, int y)
    {
        // Uses the shared sprite in GameData.bars[2], setting its frame first if it is inactive,
        // then draws cached frame set 3 at that sprite's offsets.
        ActorSprite sprite = (ActorSprite) GameData.bars[2];
        if (!sprite.active)
        {
            sprite.setFrameIndex(-1, 1);
        }
        sprite.paint(graphics, 0, x, y, 0, 0, GameData.cursorSprite);
        GameUi.drawFrame(graphics, x + sprite.getOffsetX(), y + sprite.getOffsetY(), 0, 0, 0,
                         (byte[]) GameUi.cache[GameData.frameIndices[3]]);
    }

    public final int drawLabel(Graphics graphics, int x, int y, int side)
    {
        GameUi.drawFrame(graphics, x, y, GameData.animationIds[spriteOffset + 1], 0, side,
                         (byte[]) GameUi.cache[GameData.frameIndices[headSprite]]);
        // GameUi.maxX is saved after the head is drawn. The body is then drawn one pixel toward
        // side and raised by GameUi.maxY - 5 as read at that point, and the larger of the two maxX
        // readings is returned.
        int firstMaxX = GameUi.maxX;
        GameUi.drawFrame(graphics, side == 2 ? x + 1 : x - 1, y - (GameUi.maxY - 5),
                         GameData.animationIds[bodySprite + 1], 0, side,
                         (byte[]) GameUi.cache[GameData.frameIndices[altSprite]]);
        return Math.max(firstMaxX, GameUi.maxX);
    }

    public final void resetMotion()
    {
        speedX = 0;
        speedY = 0;
        motionState = 0;
        stateBits &= ~0x40100;
        // Flip value 2 maps to facing 3 and every other flip to facing 1, so only the two
        // horizontal facings come out of this.
        facing = animator.flip == 2 ? 3 : 1;
    }

    /**
     * Writes 0 to zoneOccupants for this tile and leaves the actor's own slot field unchanged. The
     * actor is placed on the tile center and faces its door.
     */
    public final void moveToTile(int tile)
    {
        stateBits |= 16384;
        motionState = 2;
        speedY = 0;
        speedX = 0;
        GameData.zoneOccupants[tile] = 0;
        savedX = mapX;
        savedY = mapY;
        savedDir = facing;
        mapX = GameData.getCenterX(tile) << 8;
        mapY = GameData.getCenterY(tile) << 8;
        facing = directionTo(GameData.getDoorX(tile) << 8, GameData.getDoorY(tile) << 8);
        // Global flag 0x100000 is the one init raises for the first mid-range kind; while it is
        // clear, entering a tile ends the turn automatically.
        if ((GameData.flags2 & 1048576) == 0)
        {
            GameData.autoEndTurn = true;
        }
    }

    /**
     * The old slot is released by setting it to -1 before slot changes. The new slot is then
     * claimed with actorId, so the actor never holds two slots at once.
     */
    public final void linkTo(int newSlot, Actor target)
    {
        linkedActor = target;
        // Because the old slot is cleared before the new one is written, calling this with the
        // current slot still leaves actorId in that slot.
        GameData.zoneOccupants[slot] = -1;
        motionState = 1;
        slot = newSlot;
        linkId = -1;
        mapX = GameData.getCenterX(slot) << 8;
        mapY = GameData.getCenterY(slot) << 8;
        speedY = 0;
        speedX = 0;
        GameData.zoneOccupants[slot] = actorId;
    }

    /**
     * Unlike moveToTile, the position, the saved fields and zoneOccupants are left as they were;
     * only the slot and the facing toward its door change.
     */
    public final void retargetTo(int newSlot)
    {
        stateBits |= 16384;
        motionState = 2;
        speedY = 0;
        speedX = 0;
        slot = newSlot;
        linkId = -1;
        facing = directionTo(GameData.getDoorX(slot) << 8, GameData.getDoorY(slot) << 8);
    }

    public final void init()
    {
        motionState = 0;
        // The mask clears stateBits bits 19 to 25 (0x03F80000) and keeps all the others.
        stateBits &= 0xfc07ffff;
        speedY = 0;
        speedX = 0;
        // Mid-range kinds get 48 and others 32, both with 4 fraction bits, so 3.0 and 2.0.
        velocityX = (GameData.isMidRange(kind) ? 3 : 2) << 4;
        counter = 0;
        // counter is 0 here, so the goal tile always comes from column 2 and row phase - 4.
        goal = GameData.getTileIndex(2 + counter, phase - 4);
        lastRow = 0;
        barColor = -13971036;
        energy = 1920;
        int base = GameData.getObjectCell(kind, 0);
        // Addition binds tighter than the shift. Example: base 500, level cell 10 and menuMode 2
        // give 10 * 2 * 500 / 1000 = 10, then (510 << 4) / 100 = 81.
        maxHealth = (base + GameData.levelCell(GameData.level, 10) * GameData.menuMode * base / 1000 << 4) / 100;
        GameData.roundNumber++;
        GameData.roundTimer++;
        // Only the first boss spawned while global flag 0x100000 is clear starts a level. That
        // spawn returns early and skips addEdgeMarker.
        if (GameData.isMidRange(kind) && (GameData.flags2 & 1048576) == 0)
        {
            stateBits |= 268435456;
            GameData.flags2 |= 1048576;
            GameData.cameraTarget = entityIndex;
            GameData.autoEndTurn = false;
            GameData.setSpriteFlag(true, entityIndex);
            return;
        }
        addEdgeMarker(0);
    }

    /**
     * Arrival is exact equality of progress and goal; on arrival the slot's sprite is set up and a
     * turn starts.
     */
    public final boolean isArrived()
    {
        if (progress == goal)
        {
            GameData.initSprite(slot);
            startTurn();
            return true;
        }
        return false;
    }

    public final void startTurn()
    {
        // Clears bit 0x80000 and sets bit 0x200000, then restarts the step counters for a 16-step
        // move.
        stateBits &= -524289;
        stateBits |= 2097152;
        speedY = 0;
        speedX = 0;
        speedStep = 0;
        // frameValue must not return 0, or the division throws ArithmeticException. With speed 4 the
        // step is 64 per tick.
        stepDelta = 256 / GameData.frameValue(slot, 1);
        stepCount = 16;
    }

    public final void clearFlag(int flag)
    {
        stateBits &= ~flag;
        // Also clears bit 4 of the slot's zone state and adds a marker with frame 0 for the
        // actor's current position.
        GameData.zoneStates[slot] &= ~4;
        addEdgeMarker(0);
    }

    public final void adjustEnergy(int delta)
    {
        // delta is in whole units. Example: energy 1900 plus delta 5 gives 1980, which is clamped
        // to 1920.
        energy += delta << 4;
        if (energy > 1920)
        {
            energy = 1920;
            return;
        }
        if (energy < 0)
        {
            energy = 0;
        }
    }

    /**
     * Chooses the edge from where the actor lies relative to the layer rectangle. Sides are
     * checked first, then corners. Corners use the rectangle's x edge as the marker position. An
     * actor inside the rectangle gets no marker.
     */
    public final void addEdgeMarker(int frame)
    {
        // The rectangle is read from the layer's 26-int record: left at 10, top at 11, width at 12
        // and height at 13. Its edges count as inside.
        int x = mapX >> 8;
        int y = mapY >> 8;
        int base = 26 * GameUi.mapLayer;
        int left = GameUi.slotData[base + 10];
        int top = GameUi.slotData[base + 11];
        int right = left + GameUi.slotData[base + 12];
        int bottom = top + GameUi.slotData[base + 13];
        if (y < top && left <= x && x <= right)
        {
            // Markers 0 and 1 take a screen x (layer x offset + entry 19 + x - left); markers 2
            // and 3 take a screen y built the same way from entries 20 and 11.
            GameData.addMarker(0, GameUi.layerXOffset + GameUi.slotData[26 * GameUi.mapLayer + 19] + x
                                    - GameUi.slotData[26 * GameUi.mapLayer + 10], frame);
            return;
        }
        if (y > bottom && left <= x && x <= right)
        {
            GameData.addMarker(1, GameUi.layerXOffset + GameUi.slotData[26 * GameUi.mapLayer + 19] + x
                                    - GameUi.slotData[26 * GameUi.mapLayer + 10], frame);
            return;
        }
        if (x < left && top <= y && y <= bottom)
        {
            GameData.addMarker(2, GameUi.layerYOffset + GameUi.slotData[26 * GameUi.mapLayer + 20] + y
                                    - GameUi.slotData[26 * GameUi.mapLayer + 11], frame);
            return;
        }
        if (x > right && top <= y && y <= bottom)
        {
            GameData.addMarker(3, GameUi.layerYOffset + GameUi.slotData[26 * GameUi.mapLayer + 20] + y
                                    - GameUi.slotData[26 * GameUi.mapLayer + 11], frame);
            return;
        }
        // Corner cases report on the top or bottom edge (marker 0 or 1), clamped to the
        // rectangle's left or right x.
        if (x < left && y < top)
        {
            GameData.addMarker(0, GameUi.layerXOffset + GameUi.slotData[26 * GameUi.mapLayer + 19] + left
                                    - GameUi.slotData[26 * GameUi.mapLayer + 10], frame);
            return;
        }
        if (x < left && y > bottom)
        {
            GameData.addMarker(1, GameUi.layerXOffset + GameUi.slotData[26 * GameUi.mapLayer + 19] + left
                                    - GameUi.slotData[26 * GameUi.mapLayer + 10], frame);
            return;
        }
        if (x > right && y < top)
        {
            GameData.addMarker(0, GameUi.layerXOffset + GameUi.slotData[26 * GameUi.mapLayer + 19] + right
                                    - GameUi.slotData[26 * GameUi.mapLayer + 10], frame);
            return;
        }
        if (x > right && y > bottom)
        {
            GameData.addMarker(1, GameUi.layerXOffset + GameUi.slotData[26 * GameUi.mapLayer + 19] + right
                                    - GameUi.slotData[26 * GameUi.mapLayer + 10], frame);
        }
    }

    /**
     * backExit bits are 1 north, 2 east, 4 south and 8 west, matching openBits.
     */
    public final void planPath(int targetX, int targetY)
    {
        // targetX and targetY are whole tile units. They are overwritten below with the point the
        // actor should head for, and nearestPoint turns that point into the next tile.
        int tileX = mapX >> 8;
        int tileY = mapY >> 8;
        goalX = targetX << 8;
        goalY = targetY << 8;

        // packed tile word: exit bits in the high half, a count in the low half
        int tileVal = GameData.hitTest(tileX, tileY);
        int cellBits = tileVal >> 16;
        int exitCount = (short) tileVal;

        int openBits;

        // the exit leading back the way we came is not counted
        if ((openBits = cellBits & ~backExit) != cellBits)
        {
            exitCount--;
        }

        int done = 0;
        short nextTileY = 0;
        int nextTileX = 0;

        // a single way out: head for the border in fixed N/E/S/W order
        if (exitCount == 1)
        {
            // Border points sit 12 units inside the edge, using the layer record's entries 4 and 5
            // for the far edges.
            if ((openBits & 1) != 0)
            {
                targetX = tileX;
                targetY = 12;
            }
            else if ((openBits & 2) != 0)
            {
                targetX = GameUi.slotData[26 * GameUi.mapLayer + 4] - 12;
                targetY = tileY;
            }
            else if ((openBits & 4) != 0)
            {
                targetX = tileX;
                targetY = GameUi.slotData[26 * GameUi.mapLayer + 5] - 12;
            }
            else if ((openBits & 8) != 0)
            {
                targetX = 12;
                targetY = tileY;
            }
            done = 1;
        }

        // target lies straight ahead through an open exit
        else if (tileX < targetX && tileY == targetY && (openBits & 2) != 0
                 || tileX > targetX && tileY == targetY && (openBits & 8) != 0
                 || tileY < targetY && tileX == targetX && (openBits & 4) != 0
                 || tileY > targetY && tileX == targetX && (openBits & 1) != 0)
        {
            done = 1;
        }

        else
        {
            int horizontalRoute = -1;
            int verticalRoute = -1;

            // vertical approach towards the target row
            int dy;
            int preferV;
            if ((preferV = ((dy = targetY - tileY) < 0 && (openBits & 1) != 0 || dy > 0 && (openBits & 4) != 0) ? 1 : 0) != 0)
            {
                // A positive count at (tileX, targetY) sends the actor straight along its column,
                // and the horizontal check is then skipped.
                if ((short) GameData.hitTest(tileX, targetY) > 0)
                {
                    targetX = tileX;
                    done = 1;
                }
                else
                {
                    verticalRoute = GameData.nearestPoint(tileX, tileY, tileX, targetY);
                }
            }

            // horizontal approach towards the target column
            int dx;
            int preferH = (((dx = targetX - tileX) < 0 && (openBits & 8) != 0 || dx > 0 && (openBits & 2) != 0)) ? 1 : 0;
            if (done == 0 && preferH != 0)
            {
                if ((short) GameData.hitTest(targetX, tileY) > 0)
                {
                    targetY = tileY;
                    done = 1;
                }
                else
                {
                    horizontalRoute = GameData.nearestPoint(tileX, tileY, targetX, tileY);
                }
            }

            // neither approach is open: same fixed N/E/S/W choice as above
            if (preferV == 0 && preferH == 0)
            {
                if ((openBits & 1) != 0)
                {
                    targetX = tileX;
                    targetY = 12;
                }
                else if ((openBits & 2) != 0)
                {
                    targetX = GameUi.slotData[26 * GameUi.mapLayer + 4] - 12;
                    targetY = tileY;
                }
                else if ((openBits & 4) != 0)
                {
                    targetX = tileX;
                    targetY = GameUi.slotData[26 * GameUi.mapLayer + 5] - 12;
                }
                else if ((openBits & 8) != 0)
                {
                    targetX = 12;
                    targetY = tileY;
                }
                done = 1;
            }

            // pick the nearer of the two candidate routes
            if (done == 0)
            {
                nextTileX = verticalRoute >> 16;
                nextTileY = (short) verticalRoute;
                int candX = horizontalRoute >> 16;
                short candY = (short) horizontalRoute;
                // The vertical route wins unless it is -1, or the horizontal route exists and is
                // strictly nearer; on a tie the vertical route is kept.
                if ((verticalRoute == -1
                        ? 1
                        : (horizontalRoute != -1
                           && (FlagTable.distance(tileX, tileY, nextTileX, nextTileY)
                               > FlagTable.distance(tileX, tileY, candX, candY))) ? 1 : 0) != 0)
                {
                    nextTileX = candX;
                    nextTileY = candY;
                }
            }
        }

        if (done != 0)
        {
            tileVal = GameData.nearestPoint(tileX, tileY, targetX, targetY);
            nextTileX = tileVal >> 16;
            nextTileY = (short) tileVal;
        }

        // remember the exit opposite to the direction of travel
        if (tileX < nextTileX && tileY == nextTileY)
        {
            // Example: a next tile to the east records 8 (west) as the way back. A next tile that
            // is neither in the same row nor the same column, or is the same tile, falls through
            // to 4.
            backExit = 8;
        }
        else if (nextTileX < tileX && tileY == nextTileY)
        {
            backExit = 2;
        }
        else if (tileY < nextTileY && tileX == nextTileX)
        {
            backExit = 1;
        }
        else
        {
            backExit = 4;
        }

        // Axis-aligned moves use plus or minus 1024, which is 4 whole units per tick in 8.8.
        motionState = 1;
        nextX = nextTileX << 8;
        nextY = nextTileY << 8;
        if (nextX == mapX)
        {
            speedX = 0;
            speedY = nextY < mapY ? -1024 : 1024;
        }
        else if (nextY == mapY)
        {
            speedX = nextX < mapX ? -1024 : 1024;
            speedY = 0;
        }
        else if ((stateBits & 8192) != 0)
        {
            int dx = nextX - mapX;
            int dy = nextY - mapY;
            int angle = FlagTable.atan2Degrees(dx, dy);
            // axisScale is the approximate length of a 1024 step along x, so both components are
            // scaled to that length.
            int axisScale = FlagTable.approxDistance(mapX, mapY, mapX + 1024, mapY);
            int absAngle = angle < 0 ? -angle : angle;
            // cosTable is indexed modulo 256, so 64 minus the angle reads the complementary entry.
            // This gives X and Y their two components of a step scaled by axisScale.
            speedX = (axisScale * FlagTable.cosTable[absAngle & 255]) >> 16;
            int complement = 64 - angle;
            int absComplement = complement < 0 ? angle - 64 : complement;
            speedY = (axisScale * FlagTable.cosTable[absComplement & 255]) >> 16;
        }
        // The facing follows the next tile, so it matches the direction of travel chosen above.
        facing = directionTo(nextX, nextY);
    }
}
