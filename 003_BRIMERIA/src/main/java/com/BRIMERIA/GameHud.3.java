/*
 * Runs the per-frame logic for the 17 entity slots in `entities` and then moves them on the tile
 * map. `updateEntities` reads `GameCore.keysPressed`/`keysHeld` for the kind-0 entity, steps the
 * linked action of kinds 1 to 3, and drives every other kind through a small state machine: wait,
 * walk via waypoints, then sit in a slot while health decays or a fade runs. It finishes by
 * choosing direction and animation. Positions and velocities are fixed point with 8 fractional
 * bits, so 256 is one whole unit. `moveEntities` clamps and applies those velocities, resolves
 * tile collisions from the four bounding-box corners and rebuilds the packed draw-order keys in
 * `sortKeys`. The two methods share state only through the sprite fields and the static counters
 * below.
 */
package com.BRIMERIA;

final class GameHud implements Drawable, ItemData, Listener, Clickable, Renderable {
    static int nextScene;
    static int blockFlag;
    static int currentLevel;
    static short[] animFrames;
    static byte[] saveBuffer;
    static Sprite[] entities;
    static int[] actorParams;
    /**
     * Spawn point in whole units; leaving actors and actors whose health ran out are sent here
     * with `moveTo`, and reaching it despawns them.
     */
    private static int spawnX;
    private static int spawnY;
    // Triples of (health percent, condition, stage) applied as health drops
    static int[] healthStages;
    /**
     * Read with a stride of 14 per action index; entry +3 equal to 1 means the sprite walks to its
     * slot after advancing its action.
     */
    static short[] frameTable;
    static int[] rowLayout;
    static int stateFlags;
    static int colStep;
    static int clipStart;
    // Packed draw-order keys filled by moveEntities()
    private static int[] sortKeys;
    /**
     * Number of valid entries in `sortKeys`; reset to zero at the start of every `moveEntities`
     * call.
     */
    private static int sortCount;
    static int hoverEntity;
    static int[] cursorXs;
    static int[] cellValues;
    static int[] cellFlags;
    private static int animTick;
    /**
     * Decremented each time an actor reaches a slot with destination 0.
     */
    static int pendingArrivals;
    /**
     * Decremented when a leaving actor despawns on arrival.
     */
    static int activeCount;
    /**
     * Counts despawned actors that carried flag 0x1000000, the mark set when their health reached
     * zero.
     */
    private static int deadRemoved;
    /**
     * Incremented at the moment an actor's health reaches zero.
     */
    private static int killCount;
    static Entity[] frames;
    /**
     * Holds the `Animation` from `frames[2 + selection]` started when a selection is confirmed in
     * selection mode.
     */
    private static Animation activeMenu;
    private static Body activeGroup;
    /**
     * Reset to the id of `entities[0]` when a highlighted actor's timer expires.
     */
    public static int focusEntityX;
    static int cursorX;
    static int cursorY;
    /**
     * Indexed by `slotGroup(slot)`; -1 means the group has no owner, otherwise the value is an id
     * passed to `findVoiceById`.
     */
    private static int[] indexMap;
    /**
     * Indexed by slot; the sign picks what the group owner does on arrival: positive advances an
     * action, negative approaches, zero does nothing.
     */
    static int[] slotRoutes;
    static Body board;
    static Body overlayBody;

    /**
     * Runs behaviour and animation selection for every active slot, setting velocities but never
     * positions except when snapping to a waypoint or target. Slots 0 to 16 of `entities` must all
     * be non-null.
     */
    private static void updateEntities() {
        for (int index = 0; index < 17; index++) {
            Sprite entity;
            // Flag 8 marks a slot as active; inactive slots are skipped entirely.
            if (((entity = entities[index]).flags & 8) != 0) {
                // Animation playback, direction and animation switching only happen when flag 4 is
                // clear.
                int animate = (entity.flags & 4) == 0 ? 1 : 0;
                // Flag 2 freezes the entity: no behaviour, no direction update and no animation
                // change.
                if ((entity.flags & 2) == 0) {
                    if (animate != 0) {
                        // The body advances before behaviour runs, so the animation switch further
                        // down sees this frame's cursor.
                        entity.body.advance();
                    }
                    // Mode 2 skips all behaviour and direction handling but still reaches the
                    // animation switch below, minus the overlay.
                    if (entity.mode != 2) {
                        if (entity.kind == 0) {
                            // Player-controlled entity
                            int moved = 0;
                            int pressed = GameCore.keysPressed;
                            int held = GameCore.keysHeld;
                            // Flag 0x20000 is selection mode. Bit 8 lowers and bit 0x10 raises
                            // `linked.selection` within 0..3, and bit 1 confirms. `lastKeys`
                            // latches the first press, so each action fires once until all of bits
                            // 0x19 are released.
                            if ((entity.flags & 0x20000) != 0) {
                                if ((pressed & 8) != 0 && entity.lastKeys == 0) {
                                    entity.lastKeys = pressed;
                                    if (entity.linked.selection > 0) {
                                        entity.linked.selection--;
                                    }
                                } else if ((pressed & 0x10) != 0 && entity.lastKeys == 0) {
                                    entity.lastKeys = pressed;
                                    if (entity.linked.selection < 3) {
                                        entity.linked.selection++;
                                    }
                                } else if ((pressed & 1) != 0 && entity.lastKeys == 0) {
                                    entity.lastKeys = pressed;
                                    // A confirm only starts an animation and sets bit 0x80 of
                                    // `stateFlags` when `selectedItem()` is not -1.
                                    if (entity.linked.selectedItem() != -1) {
                                        Animation animation;
                                        (animation = (Animation) frames[2 + entity.linked.selection]).start(0, 0);
                                        activeMenu = animation;
                                        stateFlags |= 0x80;
                                    }
                                } else if ((pressed & 0x19) == 0) {
                                    entity.lastKeys = 0;
                                }
                            } else if (entity.state != 2) {
                                if ((pressed & 2) == 0 && (held & 2) == 0) {
                                    if ((pressed & 4) == 0 && (held & 4) == 0) {
                                        // With no key held the velocity drops to zero at once,
                                        // unless flag 0x40000 (auto-walk) is set.
                                        if ((entity.flags & 0x40000) == 0) {
                                            entity.velY = 0;
                                        }
                                    } else {
                                        entity.facing = 2;
                                        moved = 1;
                                        entity.velY += 682;
                                    }
                                } else {
                                    entity.facing = 0;
                                    moved = 1;
                                    entity.velY -= 682;
                                }
                                if ((pressed & 8) == 0 && (held & 8) == 0) {
                                    if ((pressed & 0x10) == 0 && (held & 0x10) == 0) {
                                        if ((entity.flags & 0x40000) == 0) {
                                            entity.velX = 0;
                                        }
                                    } else {
                                        // The horizontal branch runs after the vertical one, so on
                                        // a diagonal the facing ends up horizontal (1 or 3).
                                        entity.facing = 1;
                                        moved = 1;
                                        entity.velX += 682;
                                    }
                                } else {
                                    entity.facing = 3;
                                    moved = 1;
                                    entity.velX -= 682;
                                }
                            }
                            // Movement resolution only happens in states 0 and 1; other states
                            // keep whatever velocity they have.
                            if (entity.state == 0 || entity.state == 1) {
                                if ((entity.flags & 0x40000) != 0) {
                                    // Automatic walk towards the target through the waypoint
                                    int arrival;
                                    // Flag 0x100 is set by `moveEntities` when a blocked move left
                                    // the sprite exactly where it was; it ends the walk as arrival
                                    // 3.
                                    if ((entity.flags & 0x100) != 0) {
                                        arrival = 3;
                                    } else {
                                        int distX = Math.abs(entity.targetX - entity.posX);
                                        int distY = Math.abs(entity.targetY - entity.posY);
                                        // Within 256 (one whole unit) on both axes the sprite
                                        // snaps onto the target and stops as arrival 2.
                                        if (distX <= 256 && distY <= 256) {
                                            entity.posX = entity.targetX;
                                            entity.posY = entity.targetY;
                                            arrival = 2;
                                        } else {
                                            // Each axis accelerates by 682 toward the waypoint. If
                                            // the next step would pass it, the sprite snaps onto
                                            // it and that velocity becomes zero. An axis already
                                            // aligned keeps its velocity here.
                                            if (entity.waypointY < entity.posY) {
                                                entity.velY -= 682;
                                                if (entity.posY + entity.velY < entity.waypointY) {
                                                    entity.velY = 0;
                                                    entity.posY = entity.waypointY;
                                                }
                                            } else if (entity.waypointY > entity.posY) {
                                                entity.velY += 682;
                                                if (entity.posY + entity.velY > entity.waypointY) {
                                                    entity.velY = 0;
                                                    entity.posY = entity.waypointY;
                                                }
                                            }
                                            if (entity.waypointX < entity.posX) {
                                                entity.velX -= 682;
                                                if (entity.posX + entity.velX < entity.waypointX) {
                                                    entity.velX = 0;
                                                    entity.posX = entity.waypointX;
                                                }
                                            } else if (entity.waypointX > entity.posX) {
                                                entity.velX += 682;
                                                if (entity.posX + entity.velX > entity.waypointX) {
                                                    entity.velX = 0;
                                                    entity.posX = entity.waypointX;
                                                }
                                            }
                                            arrival = 0;
                                        }
                                    }
                                    int result = arrival;
                                    // Arrival 0 means still walking, so `stop` is only called for
                                    // reaching the target (2) or being stuck (3).
                                    if (arrival == 2 || result == 3) {
                                        entity.stop();
                                    }
                                } else {
                                    int speedX = Math.abs(entity.velX);
                                    int speedY = Math.abs(entity.velY);
                                    // Walking state needs both a non-zero speed and a key held
                                    // this frame; otherwise the entity stops.
                                    if ((speedX > speedY ? speedX : speedY) > 0 && moved != 0) {
                                        entity.state = 1;
                                    } else {
                                        entity.stop();
                                    }
                                }
                            }
                        } else if (entity.kind > 0 && entity.kind < 4) {
                            // Only state 1 does anything for kinds 1 to 3. `(actionIndex * 7 <<
                            // 1)` is `actionIndex * 14`, so action 2 reads `frameTable[31]`. A
                            // value of 1 sends the sprite back to its slot; anything else idles it
                            // with no target.
                            if (entity.state == 1) {
                                initSprite(entity.slot);
                                entity.linked.advanceAction();
                                if (frameTable[(entity.linked.actionIndex * 7 << 1) + 3] == 1) {
                                    entity.moveToSlot(entity.slot);
                                } else {
                                    entity.state = 0;
                                    entity.velY = 0;
                                    entity.velX = 0;
                                    entity.targetSlot = -1;
                                }
                            }
                        } else {
                            switch (entity.state) {
                                case 0:
                                    // The countdown only acts on the tick it reaches zero; a timer
                                    // already at zero leaves the actor waiting forever.
                                    if (entity.timer > 0) {
                                        entity.timer--;
                                        if (entity.timer == 0) {
                                            // Flag 0x10000000 marks a highlighted actor. Expiry
                                            // clears that flag, bit 0x100000 of `stateFlags` and
                                            // the highlight, and moves the focus back to the
                                            // player in slot 0.
                                            if ((entity.flags & 0x10000000) != 0) {
                                                Sprite player = entities[0];
                                                entity.flags &= 0xefffffff;
                                                stateFlags &= ~0x100000;
                                                setEntityHighlight(false, entity.id);
                                                focusEntityX = player.id;
                                            }
                                            // Flag 0x2000000 sends the actor to the spawn point
                                            // with `nextDestination` -1, so arrival there despawns
                                            // it.
                                            if ((entity.flags & 0x2000000) != 0) {
                                                entity.targetSlot = -1;
                                                entity.nextDestination = -1;
                                                entity.pathStep = 0;
                                                entity.moveTo(spawnX, spawnY);
                                                break;
                                            }
                                            // Otherwise the actor claims a free slot and walks to
                                            // that cell's centre. `nextDestination` 0 means
                                            // arrival takes the in-slot path and decrements
                                            // `pendingArrivals`.
                                            entity.targetSlot = findFreeSlot(0);
                                            setSlot(entity.targetSlot, entity.variant);
                                            entity.pathStep = 0;
                                            entity.moveTo(cellCenterX(entity.targetSlot), cellCenterY(entity.targetSlot));
                                            entity.nextDestination = 0;
                                        }
                                    }
                                    break;
                                case 1:
                                    {
                                        int distX = Math.abs(entity.targetX - entity.posX);
                                        int distY = Math.abs(entity.targetY - entity.posY);
                                        if (distX <= 256 && distY <= 256) {
                                            // `nextDestination` -1 means the actor was leaving: it
                                            // despawns, `activeCount` drops, and `deadRemoved`
                                            // counts it too when it had died.
                                            if (entity.nextDestination == -1) {
                                                if ((entity.flags & 0x1000000) != 0) {
                                                    deadRemoved++;
                                                }
                                                entity.despawn();
                                                activeCount--;
                                                break;
                                            }
                                            entity.destination = entity.nextDestination;
                                            entity.slot = entity.targetSlot;
                                            // `spriteCenterX`/`Y` return whole units, so `<< 8`
                                            // turns them into fixed-point positions.
                                            entity.posX = spriteCenterX(entity.slot) << 8;
                                            entity.posY = spriteCenterY(entity.slot) << 8;
                                            // A flag-0x2000000 actor goes back to waiting for 32
                                            // ticks and then leaves, because the flag is still set
                                            // when the timer expires. Its earnings are
                                            // `itemStat(kind, 1) * health / 1920`; for example a
                                            // stat of 40 at health 960 gives 40 * 960 / 1920 = 20,
                                            // which is added to its balance.
                                            if ((entity.flags & 0x2000000) != 0) {
                                                entity.state = 0;
                                                entity.velY = 0;
                                                entity.velX = 0;
                                                entity.timer = 32;
                                                addScore(entity.balance, 10);
                                                int earned;
                                                addScore(earned = itemStat(entity.kind, 1) * entity.health / 1920, 11);
                                                entity.balance += earned;
                                                break;
                                            }
                                            // State 3 with flag 0x80000 turns on the in-slot
                                            // countdown; `tickCounter` 16 makes the first decay
                                            // step 16 frames away.
                                            entity.state = 3;
                                            entity.flags |= 0x80000;
                                            entity.velY = 0;
                                            entity.velX = 0;
                                            entity.facing = 1;
                                            entity.tickCounter = 16;
                                            int ownerId;
                                            // Only a group with an owner reacts. A negative route
                                            // makes the owner approach this slot, unless the owner
                                            // has flag 0x4000, in which case the slot is only
                                            // recorded as its target.
                                            if ((ownerId = indexMap[slotGroup(entity.slot)]) != -1) {
                                                Sprite owner = findVoiceById(ownerId);
                                                if (slotRoutes[entity.slot] > 0) {
                                                    initSprite(entity.slot);
                                                    entity.advanceAction();
                                                    if (frameTable[(entity.actionIndex * 7 << 1) + 3] == 1) {
                                                        owner.moveToSlot(entity.slot);
                                                    }
                                                } else if (slotRoutes[entity.slot] < 0) {
                                                    if ((owner.flags & 0x4000) == 0) {
                                                        owner.approach(entity.slot, entity);
                                                    } else {
                                                        owner.targetSlot = entity.slot;
                                                    }
                                                }
                                            }
                                            // Destination 0 is the slot claimed when the timer
                                            // expired, so only those arrivals are counted against
                                            // `pendingArrivals` and the category.
                                            if (entity.destination == 0) {
                                                pendingArrivals--;
                                                adjustCategory(entity.category, 0, 1);
                                            }
                                            break;
                                        }
                                        int waypointDistX = Math.abs(entity.waypointX - entity.posX);
                                        int waypointDistY = Math.abs(entity.waypointY - entity.posY);
                                        // On reaching the waypoint the next leg is planned.
                                        // `targetX`/`Y` are fixed point, so `>> 8` gives the whole
                                        // units `moveTo` is given elsewhere; a claimed slot uses
                                        // its cell centre instead.
                                        if (waypointDistX <= 256 && waypointDistY <= 256) {
                                            entity.posX = entity.waypointX;
                                            entity.posY = entity.waypointY;
                                            int nextX;
                                            int nextY;
                                            if (entity.targetSlot == -1) {
                                                nextX = entity.targetX >> 8;
                                                nextY = entity.targetY >> 8;
                                            } else {
                                                nextX = cellCenterX(entity.targetSlot);
                                                nextY = cellCenterY(entity.targetSlot);
                                            }
                                            entity.moveTo(nextX, nextY);
                                            break;
                                        }
                                        // This is the same 682 step with overshoot snapping as the
                                        // auto-walk, except that an aligned axis has its velocity
                                        // zeroed.
                                        if (entity.waypointY < entity.posY) {
                                            entity.velY -= 682;
                                            if (entity.posY + entity.velY < entity.waypointY) {
                                                entity.velY = 0;
                                                entity.posY = entity.waypointY;
                                            }
                                        } else if (entity.waypointY > entity.posY) {
                                            entity.velY += 682;
                                            if (entity.posY + entity.velY > entity.waypointY) {
                                                entity.velY = 0;
                                                entity.posY = entity.waypointY;
                                            }
                                        } else {
                                            entity.velY = 0;
                                        }
                                        if (entity.waypointX < entity.posX) {
                                            entity.velX -= 682;
                                            if (entity.posX + entity.velX < entity.waypointX) {
                                                entity.velX = 0;
                                                entity.posX = entity.waypointX;
                                            }
                                            break;
                                        }
                                        if (entity.waypointX > entity.posX) {
                                            entity.velX += 682;
                                            if (entity.posX + entity.velX > entity.waypointX) {
                                                entity.velX = 0;
                                                entity.posX = entity.waypointX;
                                            }
                                            break;
                                        }
                                        entity.velX = 0;
                                        break;
                                    }
                                case 3:
                                    // Flag 0x80000 means the actor is active in its slot. Flags
                                    // 0x400000 and 0x800000 take priority, in that order, over
                                    // health decay.
                                    if ((entity.flags & 0x80000) != 0) {
                                        // The fade runs every 16 ticks. With a `fadeStep` of 32 it
                                        // reaches -256 after 8 steps (128 frames), then `finish`
                                        // is called with 0x400000, the same flag value.
                                        if ((entity.flags & 0x400000) != 0) {
                                            entity.tickCounter--;
                                            if (entity.tickCounter <= 0) {
                                                entity.tickCounter = 16;
                                                entity.fade -= entity.fadeStep;
                                                if (entity.fade <= -256) {
                                                    entity.fade = -256;
                                                    entity.finish(4194304);
                                                }
                                            }
                                            break;
                                        }
                                        // `timer` grows by 16 every 16 ticks, so it reaches 64
                                        // after 4 steps (64 frames). Then `begin(25)` runs and
                                        // `finish` is called with 0x800000, the same flag value.
                                        if ((entity.flags & 0x800000) != 0) {
                                            entity.tickCounter--;
                                            if (entity.tickCounter <= 0) {
                                                entity.tickCounter = 16;
                                                entity.timer += 16;
                                                if (entity.timer >= 64) {
                                                    entity.begin(25);
                                                    entity.timer = 64;
                                                    entity.finish(8388608);
                                                }
                                            }
                                            break;
                                        }
                                        entity.tickCounter--;
                                        if (entity.tickCounter <= 0) {
                                            entity.tickCounter = 16;
                                            // `decay` is subtracted once per 16 ticks, not every
                                            // frame.
                                            entity.health -= entity.decay;
                                            // At zero health the actor swaps flag 0x80000 for
                                            // 0x1000000, frees its slot and walks from the cell
                                            // centre to the spawn point. With `nextDestination` -1
                                            // it despawns on arrival and is counted in
                                            // `deadRemoved`.
                                            if (entity.health <= 0) {
                                                entity.health = 0;
                                                entity.flags &= ~0x80000;
                                                entity.flags |= 0x1000000;
                                                killCount++;
                                                clearSlot(entity.slot);
                                                entity.posX = cellCenterX(entity.slot) << 8;
                                                entity.posY = cellCenterY(entity.slot) << 8;
                                                entity.pathStep = 0;
                                                entity.targetSlot = -1;
                                                entity.moveTo(spawnX, spawnY);
                                                entity.nextDestination = -1;
                                                break;
                                            }
                                            // Each triple's percent is scaled to the 1920 health
                                            // range. The first stage whose threshold lies within
                                            // one decay step below the current health is applied;
                                            // for example 50% gives 960, so with a decay of 30 a
                                            // health of 980 triggers it, since 980 - 960 = 20 <=
                                            // 30.
                                            int stageCount = healthStages.length / 3;
                                            int stageIndex = 0;
                                            int step = 0;
                                            while (step < stageCount) {
                                                int threshold = healthStages[stageIndex] * 1920 / 100;
                                                if (entity.health > threshold && entity.health - threshold <= entity.decay) {
                                                    entity.stage = healthStages[stageIndex + 2];
                                                    entity.setCondition(healthStages[stageIndex + 1]);
                                                    break;
                                                }
                                                step++;
                                                stageIndex += 3;
                                            }
                                        }
                                        break;
                                    }
                                    // Without flag 0x80000, flag 0x200000 still fades the actor
                                    // every 16 ticks, clamped at -256 with no `finish` call.
                                    if ((entity.flags & 0x200000) != 0) {
                                        entity.tickCounter--;
                                        if (entity.tickCounter <= 0) {
                                            entity.tickCounter = 16;
                                            entity.fade -= entity.fadeStep;
                                            if (entity.fade <= -256) {
                                                entity.fade = -256;
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (animate != 0) {
                            int direction;
                            // With flag 0x2000, a walking entity takes its direction from the sign
                            // of `velX`: negative gives 2, positive gives 0, zero keeps the body's
                            // current direction. Otherwise the first four entries of `animFrames`
                            // map facing to direction.
                            if ((entity.flags & 0x2000) != 0) {
                                if (entity.state == 1) {
                                    if (entity.velX < 0) {
                                        direction = 2;
                                    } else if (entity.velX > 0) {
                                        direction = 0;
                                    } else {
                                        direction = entity.body.direction;
                                    }
                                } else {
                                    direction = animFrames[0 + entity.facing];
                                }
                            } else {
                                direction = animFrames[0 + entity.facing];
                            }
                            entity.setDirection((byte) direction);
                            // The shadow copies the direction and is set playing on every animated
                            // frame.
                            entity.shadow.direction = direction;
                            entity.shadow.setPlaying(true);
                        }
                    }
                    // Switch the animation when the current one differs from the state's one
                    short animationId;
                    Body body;
                    // The wanted id is `animFrames[animBase + state * 4 + facing]`, and a negative
                    // id means no animation. The current index comes from the body cursor: skip a
                    // 2-byte header plus 4 bytes per record, with the record count stored
                    // little-endian in `data[0..1]`, then divide by 4. For example, 10 records and
                    // a cursor of 54 give (54 - 42) >> 2 = 3. Flag 0x1000 forces a reset even when
                    // the ids match.
                    if (animate != 0 && (animationId = animFrames[entity.animBase + (entity.state << 2) + entity.facing]) >= 0 && ((body = entity.body).cursor
                            - (2 + ((body.data[0] & 0xff) + ((body.data[1] & 0xff) << 8) << 2)) >> 2 != animationId || (entity.flags & 0x1000) != 0)) {
                        entity.body.setAnimation(animationId);
                        entity.flags &= ~0x1000;
                        // Mode 2 entities have no overlay animation set.
                        if (entity.mode != 2) {
                            short overlayId = animFrames[entity.overlayBase + (entity.state << 2) + entity.facing];
                            entity.shadow.setAnimation(overlayId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies each active entity's velocity with map-edge clamping and tile collision, then
     * computes its screen Y and appends its draw-order key. Slots with mode 2, flag 2 or zero
     * velocity do not move but still get a key.
     */
    private static void moveEntities() {
        sortCount = 0;
        for (int index = 0; index < 17; index++) {
            Sprite entity;
            if (((entity = entities[index]).flags & 8) != 0) {
                if (entity.mode != 2) {
                    int commit = 1;
                    if ((entity.flags & 2) == 0 && (entity.velX != 0 || entity.velY != 0)) {
                        // The left and right edges before the move are kept to tell, in
                        // single-corner cases, which side the entity came from.
                        int oldLeft = entity.posX + entity.body.bounds[0];
                        int oldRight = entity.posX + entity.body.bounds[2];
                        // 2730 is about 10.7 whole units per frame; both axes are clamped
                        // independently, so a diagonal can move farther.
                        if (entity.velX > 2730) {
                            entity.velX = 2730;
                        } else if (entity.velX < -2730) {
                            entity.velX = -2730;
                        }
                        if (entity.velY > 2730) {
                            entity.velY = 2730;
                        } else if (entity.velY < -2730) {
                            entity.velY = -2730;
                        }
                        int newX = entity.posX + entity.velX;
                        int newY = entity.posY + entity.velY;
                        // Fields 4 and 5 of the level's 26-entry `levelInfo` record bound the
                        // position. Past the limit it drops to one unit inside; with field 4 =
                        // 320, any X above 81920 becomes 81664.
                        if (newX < 0) {
                            newX = 0;
                        } else if (newX > GameCore.levelInfo[26 * GameCore.levelIndex + 4] << 8) {
                            newX = GameCore.levelInfo[26 * GameCore.levelIndex + 4] - 1 << 8;
                        }
                        if (newY < 0) {
                            newY = 0;
                        } else if (newY > GameCore.levelInfo[26 * GameCore.levelIndex + 5] << 8) {
                            newY = GameCore.levelInfo[26 * GameCore.levelIndex + 5] - 1 << 8;
                        }
                        int left = newX + entity.body.bounds[0];
                        int top = newY + entity.body.bounds[1];
                        int right = newX + entity.body.bounds[2];
                        int bottom = newY + entity.body.bounds[3];
                        // Fields 1 and 2 are the map size in tiles and fields 6 and 7 the tile
                        // size in whole units; their product, shifted into fixed point, is the map
                        // extent in pixels.
                        int tilesX = GameCore.levelInfo[26 * GameCore.levelIndex + 1];
                        int tilesY = GameCore.levelInfo[26 * GameCore.levelIndex + 2];
                        int tileWidth = GameCore.levelInfo[26 * GameCore.levelIndex + 6];
                        int tileHeight = GameCore.levelInfo[26 * GameCore.levelIndex + 7];
                        int mapWidth = tilesX * tileWidth << 8;
                        int mapHeight = tilesY * tileHeight << 8;
                        // The bounding box, not just the position, is shifted back inside the map,
                        // with right and bottom stopping at extent minus one, so the corner tile
                        // lookups below stay in range.
                        if (left < 0) {
                            int shift = left;
                            newX -= shift;
                            left -= shift;
                            right -= shift;
                        } else if (right >= mapWidth) {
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
                        // Corner tiles are found by dropping the fraction and dividing by the tile
                        // size.
                        int leftTile = (left >> 8) / tileWidth;
                        int topTile = (top >> 8) / tileHeight;
                        int rightTile = (right >> 8) / tileWidth;
                        int bottomTile = (bottom >> 8) / tileHeight;
                        // Bit mask of blocked corners: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right
                        int blocked = 0;
                        // The low two bits of a map cell give its type: 0 is free, 1 and 2 always
                        // block, and 3 blocks unless flag 0x2000 is set.
                        int blockedByLedge = (entity.flags & 0x2000) == 0 ? 1 : 0;
                        int topLeft;
                        if ((topLeft = GameCore.mapCells[topTile * tilesX + leftTile] & 3) == 1 || topLeft == 2 || topLeft == 3 && blockedByLedge != 0) {
                            blocked = 1;
                        }
                        int topRight;
                        if ((topRight = GameCore.mapCells[topTile * tilesX + rightTile] & 3) == 1 || topRight == 2 || topRight == 3 && blockedByLedge != 0) {
                            blocked |= 2;
                        }
                        int bottomLeft;
                        if ((bottomLeft = GameCore.mapCells[bottomTile * tilesX + leftTile] & 3) == 1 || bottomLeft == 2 || bottomLeft == 3 && blockedByLedge != 0) {
                            blocked |= 4;
                        }
                        int bottomRight;
                        if ((bottomRight = GameCore.mapCells[bottomTile * tilesX + rightTile] & 3) == 1 || bottomRight == 2 || bottomRight == 3 && blockedByLedge != 0) {
                            blocked |= 8;
                        }
                        int pushY = 0;
                        int pushX = 0;
                        // For a single blocked corner, the old edge tells whether the entity was
                        // already beside the tile column, so it hit from above or below and is
                        // pushed vertically, or came from the side and is pushed horizontally. If
                        // the other overlap is at most one unit it is also nudged by 256 to slide
                        // round the corner. For example, with 16-unit tiles and `rightTile` 5 the
                        // edge is 20480, and a right edge of 20736 overlaps by 1 unit.
                        if (blocked != 0) {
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
                                // For the left corners the edge is the last whole unit of the
                                // blocked tile, so the comparison is against that tile's right
                                // side.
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
                                commit = 0;
                            }
                        }
                        // Pushes are subtracted, so a positive push moves up or left.
                        int finalY = newY - pushY;
                        int finalX = newX - pushX;
                        // Flag 0x100 records that a blocked move ended exactly at the start
                        // position; the auto-walk treats it as stuck. It is never cleared here.
                        if (entity.posX == finalX && entity.posY == finalY && blocked != 0) {
                            entity.flags |= 0x100;
                        }
                        if (commit != 0) {
                            entity.posX = finalX;
                            entity.posY = finalY;
                        }
                    }
                }
                // Screen Y adds the scroll and level field 20 to the whole-unit world Y and
                // subtracts level field 11.
                entity.screenY = GameCore.scrollY + GameCore.levelInfo[26 * GameCore.levelIndex + 20] + (entity.posY >> 8) - GameCore.levelInfo[26 * GameCore.levelIndex + 11];
                // Only entities above screen Y 1024 without flag 0x800 get a key, so `sortCount`
                // can be lower than the number of active slots.
                if (entity.screenY < 1024 && (entity.flags & 0x800) == 0) {
                    // The key packs slot index in bits 0 to 7, world Y in bits 8 to 17 and screen
                    // Y in bits 18 to 27, each cut to its width. Comparing keys as integers orders
                    // by screen Y, then world Y, then index. `sortKeys` needs room for 17 keys.
                    sortKeys[sortCount++] = (entity.posY >> 8 & 0x3ff) << 8 | (entity.screenY & 0x3ff) << 18 | index & 0xff;
                }
            }
        }
    }
}
