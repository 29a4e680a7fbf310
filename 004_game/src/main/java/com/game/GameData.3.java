package com.game;

final class GameData implements GameConstants, UnitConstants, MapConstants, MenuConstants, DrawConstants {
    static int state;
    static int phase;
    static int frame;
    static int timer;
    static int wave;
    static short[] animationTable;
    private static int cursorTile;
    static Layer[] layers;
    static Actor[] actors;
    static int[] pathTiles;
    private static int exitX;
    private static int exitY;
    private static int spawnX;
    private static int spawnY;
    private static int spawnTimer;
    static int[] damageStages;
    static short[] unitTable;
    static int[] tileMap;
    static int gameFlags;
    static int selectedTile;
    private static int selectedActor;
    private static int[] drawList;
    private static int drawCount;
    static int nodeCount;
    static int[] nodeXs;
    static int[] nodeYs;
    static int[] nodeNext;
    static int[] nodeKinds;
    static int[] nodeLinks;
    static int[] nodeCosts;
    static int[] nodeMarks;
    static int[] nodeDistances;
    static int pendingEnemies;
    static int activeEnemies;
    private static int collectedCount;
    private static int killCount;
    private static int secondActionCount;
    private static int thirdActionCount;
    static Panel[] panels;
    private static MenuPanel activePanel;
    static int[] waveTypes;
    static int[] waveCounts;
    private static Animation cursorAnimation;
    public static int highlightId;
    private static int[] unitLevels;
    private static int[] maxUnitLevels;
    private static int[] actorAtTile;
    private static int[] unitCosts;
    private static int[] unitRanges;
    private static int[] unitDamage;
    private static int[] unitRates;
    private static int[] upgradeCosts;
    static int[] tileEffects;
    static int[] tileTimers;
    private static int[] sortBuffer;
    private static int[] tempValues;
    static MenuPanel messagePanel;
    private static Panel backgroundPanel;

    private static void updateActors() {
        // The actor table always holds 17 slots. Flag 8 marks a slot as live, and slot 0 is the
        // player, which the enemy code reads back as actors[0].
        for (int index = 0; index < 17; index++) {
            Actor actor;
            if (((actor = actors[index]).flags & 8) != 0) {
                Actor current = actor;
                // Flag 4 freezes animation: no frame advance, no facing change and no animation
                // switch. Movement and state logic still run.
                int animate = (actor.flags & 4) == 0 ? 1 : 0;
                // Flag 2 skips both logic and animation for this actor this frame.
                if ((current.flags & 2) == 0) {
                    if (animate != 0) {
                        current.animation.nextFrame();
                    }
                    if (current.type != 2) {
                        if (current.role == 0) {
                            Actor cursor = current;
                            Actor player = current;
                            int moved = 0;
                            int pressed = Stage.keysPressed;
                            int held = Stage.keysHeld;
                            if ((player.flags & 0x20000) != 0) {
                                // Menu open: 8/0x10 move the selection, 1 confirms it
                                if ((pressed & 8) != 0 && player.lastKeys == 0) {
                                    player.lastKeys = pressed;
                                    if (player.selection.menuIndex > 0) {
                                        player.selection.menuIndex--;
                                    }
                                } else if ((pressed & 0x10) != 0 && player.lastKeys == 0) {
                                    player.lastKeys = pressed;
                                    if (player.selection.menuIndex < 3) {
                                        player.selection.menuIndex++;
                                    }
                                } else if ((pressed & 1) != 0 && player.lastKeys == 0) {
                                    player.lastKeys = pressed;
                                    Actor selected;
                                    int option;
                                    // option -1 means the entry is unavailable and nothing opens.
                                    // Entry 1 is refused at max level, and entries 2 and 3 need a
                                    // nonzero count and their per-actor flag clear.
                                    switch ((selected = player.selection).menuIndex) {
                                        case 1:
                                            if (unitLevels[selected.typeId] == maxUnitLevels[selected.typeId]) {
                                                option = -1;
                                                break;
                                            }
                                            option = selected.menuIndex;
                                            break;
                                        case 2:
                                            if (secondActionCount != 0 && (selected.flags & 0x400000) == 0) {
                                                option = selected.menuIndex;
                                                break;
                                            }
                                            option = -1;
                                            break;
                                        case 3:
                                            if (thirdActionCount != 0 && (selected.flags & 0x800000) == 0) {
                                                option = selected.menuIndex;
                                                break;
                                            }
                                            option = -1;
                                            break;
                                        default:
                                            option = selected.menuIndex;
                                            break;
                                    }
                                    if (option != -1) {
                                        MenuPanel panel;
                                        (panel = (MenuPanel) panels[2 + player.selection.menuIndex]).open();
                                        activePanel = panel;
                                        gameFlags |= 0x80;
                                    }
                                } else if ((pressed & 0x19) == 0) {
                                    player.lastKeys = 0;
                                }
                            } else if (player.state != 2) {
                                // Vertical keys are read before horizontal ones, so a diagonal
                                // press leaves direction set to the horizontal value (1 or 3).
                                if ((pressed & 2) == 0 && (held & 2) == 0) {
                                    if ((pressed & 4) == 0 && (held & 4) == 0) {
                                        if ((player.flags & 0x40000) == 0) {
                                            // With no key and flag 0x40000 clear, speed drops to
                                            // zero at once. There is no deceleration.
                                            player.speedY = 0;
                                        }
                                    } else {
                                        player.direction = 2;
                                        moved = 1;
                                        // Each held frame adds 512 (two map units in 8.8 fixed
                                        // point). moveActors caps the total at 2048.
                                        player.speedY += 512;
                                    }
                                } else {
                                    player.direction = 0;
                                    moved = 1;
                                    player.speedY -= 512;
                                }
                                if ((pressed & 8) == 0 && (held & 8) == 0) {
                                    if ((pressed & 0x10) == 0 && (held & 0x10) == 0) {
                                        if ((player.flags & 0x40000) == 0) {
                                            player.speedX = 0;
                                        }
                                    } else {
                                        player.direction = 1;
                                        moved = 1;
                                        player.speedX += 512;
                                    }
                                } else {
                                    player.direction = 3;
                                    moved = 1;
                                    player.speedX -= 512;
                                }
                            }
                            // Flag 0x40000 hands movement to the walk below, which steers toward
                            // the step point and ends at targetX/targetY.
                            if (cursor.state == 0 || cursor.state == 1) {
                                if ((cursor.flags & 0x40000) != 0) {
                                    Actor walker = cursor;
                                    int result;
                                    // Flag 0x100 is set by moveActors when a blocked move left the
                                    // actor where it was. That ends the walk as result 3.
                                    if ((cursor.flags & 0x100) != 0) {
                                        result = 3;
                                    } else {
                                        int distX = Math.abs(walker.targetX - walker.x);
                                        int distY = Math.abs(walker.targetY - walker.y);
                                        // Within 256 (one map unit) on both axes the walker snaps
                                        // exactly onto the target. This keeps it from oscillating
                                        // around a point it can never land on.
                                        if (distX <= 256 && distY <= 256) {
                                            walker.x = walker.targetX;
                                            walker.y = walker.targetY;
                                            result = 2;
                                        } else {
                                            if (walker.stepY < walker.y) {
                                                walker.speedY -= 512;
                                                // If the next step would pass the step point, speed
                                                // is zeroed and the position snaps to it instead.
                                                if (walker.y + walker.speedY < walker.stepY) {
                                                    walker.speedY = 0;
                                                    walker.y = walker.stepY;
                                                }
                                            } else if (walker.stepY > walker.y) {
                                                walker.speedY += 512;
                                                if (walker.y + walker.speedY > walker.stepY) {
                                                    walker.speedY = 0;
                                                    walker.y = walker.stepY;
                                                }
                                            }
                                            if (walker.stepX < walker.x) {
                                                walker.speedX -= 512;
                                                if (walker.x + walker.speedX < walker.stepX) {
                                                    walker.speedX = 0;
                                                    walker.x = walker.stepX;
                                                }
                                            } else if (walker.stepX > walker.x) {
                                                walker.speedX += 512;
                                                if (walker.x + walker.speedX > walker.stepX) {
                                                    walker.speedX = 0;
                                                    walker.x = walker.stepX;
                                                }
                                            }
                                            result = 0;
                                        }
                                    }
                                    int finished = result;
                                    if (result == 2 || finished == 3) {
                                        cursor.stop();
                                    }
                                } else {
                                    int speedX = Math.abs(cursor.speedX);
                                    int speedY = Math.abs(cursor.speedY);
                                    // Entering state 1 needs both a nonzero speed and a direction
                                    // key this frame. Otherwise the cursor stops.
                                    if ((speedX > speedY ? speedX : speedY) > 0 && moved != 0) {
                                        cursor.state = 1;
                                    } else {
                                        cursor.stop();
                                    }
                                }
                            }
                        } else if (current.role > 0 && current.role < 4) {
                            Actor tower = current;
                            // For roles 1 to 3, state 1 is a one-frame refresh request. It always
                            // ends in placeAt or in a reset to state 0.
                            if (current.state == 1) {
                                refreshTile(tower.node);
                                tower.selection.refresh();
                                // unitTable holds 14 shorts per type, and entry 3 equal to 1
                                // selects placement. Example: typeId 2 reads index 31.
                                if (unitTable[(tower.selection.typeId * 7 << 1) + 3] == 1) {
                                    tower.placeAt(tower.node);
                                } else {
                                    tower.state = 0;
                                    tower.speedY = 0;
                                    tower.speedX = 0;
                                    tower.nextNode = -1;
                                }
                            }
                        } else {
                            Actor enemy = current;
                            switch (current.state) {
                                case 0:
                                    // State 0 is a countdown. Nothing happens until timer reaches
                                    // zero, and a timer already at zero waits forever.
                                    if (enemy.timer > 0) {
                                        enemy.timer--;
                                        if (enemy.timer == 0) {
                                            // Flag 0x10000000 means this enemy holds the
                                            // highlight. When the countdown ends, the highlight
                                            // goes back to the player's marker.
                                            if ((enemy.flags & 0x10000000) != 0) {
                                                Actor player = actors[0];
                                                enemy.flags &= 0xefffffff;
                                                gameFlags &= ~0x100000;
                                                setHighlight(false, enemy.markerId);
                                                highlightId = player.markerId;
                                            }
                                            // Flag 0x2000000 sends the enemy straight to the exit
                                            // instead of onto the path. nextStep -1 makes state 1
                                            // remove it on arrival.
                                            if ((enemy.flags & 0x2000000) != 0) {
                                                enemy.nextNode = -1;
                                                enemy.nextStep = -1;
                                                enemy.progress = 0;
                                                enemy.moveTo(exitX, exitY);
                                                break;
                                            }
                                            // A path start claims its node for this slot before
                                            // the enemy moves toward it.
                                            enemy.nextNode = firstNode(0);
                                            occupyNode(enemy.nextNode, enemy.slot);
                                            enemy.progress = 0;
                                            enemy.moveTo(nodeX(enemy.nextNode), nodeY(enemy.nextNode));
                                            enemy.nextStep = 0;
                                        }
                                    }
                                    break;
                                case 1:
                                    {
                                        int distX = Math.abs(enemy.targetX - enemy.x);
                                        int distY = Math.abs(enemy.targetY - enemy.y);
                                        if (distX <= 256 && distY <= 256) {
                                            // nextStep -1 marks the exit leg. Arrival removes the
                                            // actor, and it counts as collected only if it was
                                            // killed first (flag 0x1000000).
                                            if (enemy.nextStep == -1) {
                                                Actor leaving = enemy;
                                                if ((enemy.flags & 0x1000000) != 0) {
                                                    collectedCount++;
                                                }
                                                leaving.remove();
                                                activeEnemies--;
                                                break;
                                            }
                                            enemy.step = enemy.nextStep;
                                            enemy.node = enemy.nextNode;
                                            // The position snaps to the node centre so later steps
                                            // start from an exact point.
                                            enemy.x = nodeCenterX(enemy.node) << 8;
                                            enemy.y = nodeCenterY(enemy.node) << 8;
                                            if ((enemy.flags & 0x2000000) != 0) {
                                                Actor arrived = enemy;
                                                enemy.state = 0;
                                                arrived.speedY = 0;
                                                arrived.speedX = 0;
                                                // Flag 0x2000000 enemies go back to the state 0
                                                // countdown for 32 frames instead of stopping.
                                                arrived.timer = 32;
                                                addStat(arrived.reward, 10);
                                                int bonus;
                                                // 1920 is full health in the scale used here.
                                                // Example: a stat of 100 at health 960 adds 50 to
                                                // stat 11 and raises reward to match.
                                                addStat(bonus = unitStat(arrived.role, 1) * arrived.health / 1920, 11);
                                                arrived.reward += bonus;
                                                break;
                                            }
                                            Actor arrived = enemy;
                                            enemy.state = 3;
                                            arrived.flags |= 0x80000;
                                            arrived.speedY = 0;
                                            arrived.speedX = 0;
                                            arrived.direction = 1;
                                            // State 3 with flag 0x80000 applies the tick effects
                                            // below every 16 frames.
                                            arrived.tickCounter = 16;
                                            int towerIndex;
                                            if ((towerIndex = actorAtTile[tileIndex(arrived.node)]) != -1) {
                                                Actor tower = getActor(towerIndex);
                                                // The tile effect's sign picks the tower's response.
                                                // Positive refreshes the tile and may re-place the
                                                // tower. Negative engages the enemy, or only queues
                                                // the node while the tower has flag 0x4000.
                                                if (tileEffects[arrived.node] > 0) {
                                                    refreshTile(arrived.node);
                                                    arrived.refresh();
                                                    if (unitTable[(arrived.typeId * 7 << 1) + 3] == 1) {
                                                        tower.placeAt(arrived.node);
                                                    }
                                                } else if (tileEffects[arrived.node] < 0) {
                                                    if ((tower.flags & 0x4000) == 0) {
                                                        tower.engage(arrived.node, arrived);
                                                    } else {
                                                        tower.nextNode = arrived.node;
                                                    }
                                                }
                                            }
                                            // pendingEnemies and the counter drop only when step 0
                                            // is reached, so each enemy is counted once.
                                            if (arrived.step == 0) {
                                                pendingEnemies--;
                                                updateCounter(arrived.counterId, 0, 1);
                                            }
                                            break;
                                        }
                                        int stepDistX = Math.abs(enemy.stepX - enemy.x);
                                        int stepDistY = Math.abs(enemy.stepY - enemy.y);
                                        // On reaching the intermediate step point, the next leg
                                        // aims at the next node. With no next node it aims at the
                                        // stored target, converted back from 8.8 to whole units
                                        // for moveTo.
                                        if (stepDistX <= 256 && stepDistY <= 256) {
                                            enemy.x = enemy.stepX;
                                            enemy.y = enemy.stepY;
                                            int nextX;
                                            int nextY;
                                            if (enemy.nextNode == -1) {
                                                nextX = enemy.targetX >> 8;
                                                nextY = enemy.targetY >> 8;
                                            } else {
                                                nextX = nodeX(enemy.nextNode);
                                                nextY = nodeY(enemy.nextNode);
                                            }
                                            enemy.moveTo(nextX, nextY);
                                            break;
                                        }
                                        // Speed builds by 512 a frame toward the step point
                                        // without a cap here. moveActors clamps it to 2048.
                                        if (enemy.stepY < enemy.y) {
                                            enemy.speedY -= 512;
                                            if (enemy.y + enemy.speedY < enemy.stepY) {
                                                enemy.speedY = 0;
                                                enemy.y = enemy.stepY;
                                            }
                                        } else if (enemy.stepY > enemy.y) {
                                            enemy.speedY += 512;
                                            if (enemy.y + enemy.speedY > enemy.stepY) {
                                                enemy.speedY = 0;
                                                enemy.y = enemy.stepY;
                                            }
                                        } else {
                                            enemy.speedY = 0;
                                        }
                                        if (enemy.stepX < enemy.x) {
                                            enemy.speedX -= 512;
                                            if (enemy.x + enemy.speedX < enemy.stepX) {
                                                enemy.speedX = 0;
                                                enemy.x = enemy.stepX;
                                            }
                                            // Each horizontal branch breaks on its own, so speedX
                                            // is zeroed only when the x position already matches.
                                            break;
                                        }
                                        if (enemy.stepX > enemy.x) {
                                            enemy.speedX += 512;
                                            if (enemy.x + enemy.speedX > enemy.stepX) {
                                                enemy.speedX = 0;
                                                enemy.x = enemy.stepX;
                                            }
                                            break;
                                        }
                                        enemy.speedX = 0;
                                        break;
                                    }
                                case 3:
                                    if ((enemy.flags & 0x80000) != 0) {
                                        // Flag 0x400000 fades the enemy. Alpha drops by fadeStep
                                        // every 16 frames, bottoms out at -256, and then the
                                        // effect is cleared.
                                        if ((enemy.flags & 0x400000) != 0) {
                                            enemy.tickCounter--;
                                            if (enemy.tickCounter <= 0) {
                                                enemy.tickCounter = 16;
                                                enemy.alpha -= enemy.fadeStep;
                                                if (enemy.alpha <= -256) {
                                                    enemy.alpha = -256;
                                                    enemy.clearEffect(4194304);
                                                }
                                            }
                                            break;
                                        }
                                        // Flag 0x800000 raises timer by 16 every 16 frames. At 64,
                                        // which is four ticks from zero, it applies effect 25,
                                        // pins timer at 64 and clears the flag.
                                        if ((enemy.flags & 0x800000) != 0) {
                                            enemy.tickCounter--;
                                            if (enemy.tickCounter <= 0) {
                                                enemy.tickCounter = 16;
                                                enemy.timer += 16;
                                                if (enemy.timer >= 64) {
                                                    enemy.applyEffect(25);
                                                    enemy.timer = 64;
                                                    enemy.clearEffect(8388608);
                                                }
                                            }
                                            break;
                                        }
                                        enemy.tickCounter--;
                                        if (enemy.tickCounter <= 0) {
                                            enemy.tickCounter = 16;
                                            // Plain damage lands once per 16 frames, not every
                                            // frame.
                                            enemy.health -= enemy.damagePerTick;
                                            // On death the enemy stops taking ticks (0x80000
                                            // cleared), is marked for collection (0x1000000) and
                                            // walks from the node's corner to the exit. nextStep
                                            // -1 lets state 1 remove it there.
                                            if (enemy.health <= 0) {
                                                enemy.health = 0;
                                                enemy.flags &= ~0x80000;
                                                enemy.flags |= 0x1000000;
                                                killCount++;
                                                onActorKilled(enemy.node);
                                                enemy.x = nodeX(enemy.node) << 8;
                                                enemy.y = nodeY(enemy.node) << 8;
                                                enemy.progress = 0;
                                                enemy.nextNode = -1;
                                                enemy.moveTo(exitX, exitY);
                                                enemy.nextStep = -1;
                                                break;
                                            }
                                            // Stages are triples: health percent, stage, stage value
                                            int stageCount = damageStages.length / 3;
                                            int offset = 0;
                                            int stage = 0;
                                            while (stage < stageCount) {
                                                // The percent is scaled to the 1920 health range.
                                                // Example: 50 gives 960.
                                                int threshold = damageStages[offset] * 1920 / 100;
                                                // This matches when the next tick will cross the
                                                // threshold, so the stage is set one tick early.
                                                // Example: threshold 960, damage 40, health 990.
                                                // Only the first matching triple applies.
                                                if (enemy.health > threshold && enemy.health - threshold <= enemy.damagePerTick) {
                                                    enemy.stageValue = damageStages[offset + 2];
                                                    enemy.setStage(damageStages[offset + 1]);
                                                    break;
                                                }
                                                stage++;
                                                offset += 3;
                                            }
                                        }
                                        break;
                                    }
                                    // Without 0x80000, flag 0x200000 keeps fading the enemy and
                                    // holds alpha at -256. Nothing is cleared.
                                    if ((enemy.flags & 0x200000) != 0) {
                                        enemy.tickCounter--;
                                        if (enemy.tickCounter <= 0) {
                                            enemy.tickCounter = 16;
                                            enemy.alpha -= enemy.fadeStep;
                                            if (enemy.alpha <= -256) {
                                                enemy.alpha = -256;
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
                            // Flag 0x2000 actors face by horizontal speed while moving. With zero
                            // horizontal speed they keep the facing already playing.
                            if ((current.flags & 0x2000) != 0) {
                                if (current.state == 1) {
                                    if (current.speedX < 0) {
                                        facing = 2;
                                    } else if (current.speedX > 0) {
                                        facing = 0;
                                    } else {
                                        facing = current.animation.direction;
                                    }
                                } else {
                                    facing = animationTable[0 + current.direction];
                                }
                            } else {
                                facing = animationTable[0 + current.direction];
                            }
                            current.setDirection((byte) facing);
                            current.overlay.direction = facing;
                            current.overlay.update(true);
                        }
                    }
                    short animationId;
                    Animation anim;
                    // Switch animation when the one playing differs or a refresh was requested
                    if (animate != 0 && (animationId = animationTable[current.animationBase + (current.state << 2) + current.direction]) >= 0 && ((anim = current.animation).position
                            - (2 + ((anim.data[0] & 0xff) + ((anim.data[1] & 0xff) << 8) << 2)) >> 2 != animationId || (current.flags & 0x1000) != 0)) {
                        current.animation.setAnimation(animationId);
                        // The refresh request (0x1000) is used once and cleared. Type 2 actors
                        // have no overlay to switch.
                        current.flags &= ~0x1000;
                        if (current.type != 2) {
                            short overlayId = animationTable[current.overlayBase + (current.state << 2) + current.direction];
                            current.overlay.setAnimation(overlayId);
                        }
                    }
                }
            }
        }
    }

    private static void moveActors() {
        // The draw list is rebuilt from scratch every frame, so it needs room for all 17 actors.
        drawCount = 0;
        for (int index = 0; index < 17; index++) {
            Actor actor;
            if (((actor = actors[index]).flags & 8) != 0) {
                // Type 2 actors never move, but they are still placed in the draw list below.
                if (actor.type != 2) {
                    Actor mover = actor;
                    int apply = 1;
                    if ((mover.flags & 2) == 0 && (mover.speedX != 0 || mover.speedY != 0)) {
                        // The old box edges are kept to tell, in single-corner collisions, whether
                        // the actor came in from the side or from above or below.
                        int oldLeft = mover.x + mover.animation.bounds[0];
                        int oldRight = mover.x + mover.animation.bounds[2];
                        // Each axis is capped at 2048 a frame (eight map units) so a move cannot
                        // skip a whole tile of collision checks.
                        if (mover.speedX > 2048) {
                            mover.speedX = 2048;
                        } else if (mover.speedX < -2048) {
                            mover.speedX = -2048;
                        }
                        if (mover.speedY > 2048) {
                            mover.speedY = 2048;
                        } else if (mover.speedY < -2048) {
                            mover.speedY = -2048;
                        }
                        int newX = mover.x + mover.speedX;
                        int newY = mover.y + mover.speedY;
                        if (newX < 0) {
                            newX = 0;
                        } else if (newX > Stage.levelInfo[26 * Stage.level + 4] << 8) {
                            newX = Stage.levelInfo[26 * Stage.level + 4] - 1 << 8;
                        }
                        if (newY < 0) {
                            newY = 0;
                        } else if (newY > Stage.levelInfo[26 * Stage.level + 5] << 8) {
                            newY = Stage.levelInfo[26 * Stage.level + 5] - 1 << 8;
                        }
                        int left = newX + mover.animation.bounds[0];
                        int top = newY + mover.animation.bounds[1];
                        int right = newX + mover.animation.bounds[2];
                        int bottom = newY + mover.animation.bounds[3];
                        int columns = Stage.levelInfo[26 * Stage.level + 1];
                        int rows = Stage.levelInfo[26 * Stage.level + 2];
                        int tileWidth = Stage.levelInfo[26 * Stage.level + 6];
                        int tileHeight = Stage.levelInfo[26 * Stage.level + 7];
                        int mapWidth = columns * tileWidth << 8;
                        int mapHeight = rows * tileHeight << 8;
                        // The box is shifted back inside the map. Example: right at mapWidth +
                        // 0x80 shifts by 0x81, leaving right at mapWidth - 1.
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
                        // Tile indices come from the integer part of each edge. After the shift
                        // above they stay within the map, which keeps the tileFlags lookups in
                        // range.
                        int leftTile = (left >> 8) / tileWidth;
                        int topTile = (top >> 8) / tileHeight;
                        int rightTile = (right >> 8) / tileWidth;
                        int bottomTile = (bottom >> 8) / tileHeight;
                        // Bits 1, 2, 4, 8: top-left, top-right, bottom-left, bottom-right corner blocked
                        int blocked = 0;
                        // Cell types 1 and 2 always block. Type 3 blocks only actors without flag
                        // 0x2000.
                        int blockedByType3 = (mover.flags & 0x2000) == 0 ? 1 : 0;
                        int topLeftCell;
                        if ((topLeftCell = Stage.tileFlags[topTile * columns + leftTile] & 3) == 1 || topLeftCell == 2 || topLeftCell == 3 && blockedByType3 != 0) {
                            blocked = 1;
                        }
                        int topRightCell;
                        if ((topRightCell = Stage.tileFlags[topTile * columns + rightTile] & 3) == 1 || topRightCell == 2 || topRightCell == 3 && blockedByType3 != 0) {
                            blocked |= 2;
                        }
                        int bottomLeftCell;
                        if ((bottomLeftCell = Stage.tileFlags[bottomTile * columns + leftTile] & 3) == 1 || bottomLeftCell == 2 || bottomLeftCell == 3 && blockedByType3 != 0) {
                            blocked |= 4;
                        }
                        int bottomRightCell;
                        if ((bottomRightCell = Stage.tileFlags[bottomTile * columns + rightTile] & 3) == 1 || bottomRightCell == 2 || bottomRightCell == 3 && blockedByType3 != 0) {
                            blocked |= 8;
                        }
                        int pushY = 0;
                        int pushX = 0;
                        if (blocked != 0) {
                            // A single blocked corner pushes out along the axis the actor entered
                            // from. If the overlap on the other axis is at most one unit, it is
                            // also nudged one unit so it slides around the corner.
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
                                    int overlap = top - (bottomTile * tileHeight << 8);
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
                                    int overlap = (topTile * tileHeight + tileHeight - 1 << 8) - bottom;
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
                                // Diagonal pairs and all four corners (6, 9, 15) throw the move
                                // away and keep the old position.
                                apply = 0;
                            }
                        }
                        int finalY = newY - pushY;
                        int finalX = newX - pushX;
                        // Flag 0x100 records a blocked move that changed nothing. The walk logic
                        // reads it to give up on its target.
                        if (mover.x == finalX && mover.y == finalY && blocked != 0) {
                            mover.flags |= 0x100;
                        }
                        if (apply != 0) {
                            mover.x = finalX;
                            mover.y = finalY;
                        }
                    }
                }
                // The screen row combines scroll, two per-level offsets and the map row in whole
                // units.
                actor.screenY = Stage.scrollY + Stage.levelInfo[26 * Stage.level + 20] + (actor.y >> 8) - Stage.levelInfo[26 * Stage.level + 11];
                // Only actors above row 1024 with flag 0x800 clear are drawn. The 10-bit masks
                // below rely on that limit, and the index fits in 8 bits since there are 17 slots.
                if (actor.screenY < 1024 && (actor.flags & 0x800) == 0) {
                    // Draw order key: screen row, map row, actor index
                    drawList[drawCount++] = (actor.y >> 8 & 0x3ff) << 8 | (actor.screenY & 0x3ff) << 18 | index & 0xff;
                }
            }
        }
    }
}
