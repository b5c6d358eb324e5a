import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private final boolean[] loadedFlags;
    private int cursorX;
    public static int keyLeft;
    public static int keyRight;
    public static int keyUp;
    public static int keyDown;
    public static int keyFire;
    private Sprite[][] spriteGroups;
    private int[] spriteCounts;
    private Sprite player;
    private int lives;
    private int bonusTimer;
    private int bombCooldown;
    private int animTick;
    private int animPhase;
    private final int[] animFrames3;
    private final int[] diagonalFrames;
    private final int[] cosTable;
    private final byte[][] moveTable;
    private final int[][] encounterRates;
    private final byte[] flagBits;
    private final int[] bulletOffsets;
    private final int[] bulletTypes;
    private short[] attackPower;
    public final byte[] rawData;
    private int chainCount;
    private Sprite[] chainHeads;
    private Sprite[] chainTails;
    private int chainCount2;
    private Sprite[] chains;
    private Sprite[] chainLinks;
    private final boolean[] activeFlags;
    private final boolean[] isAnimated;
    public int difficulty2;
    private int frameDelay;
    public static final int[] colorTable;
    private int frameCounter;
    public static short[] animX;
    public static short[] animY;
    public static short[] animWidth;
    public static short[] animHeight;
    public static Image[] images;
    public static Image[] effectFrames;
    private Sprite[] targets;
    private boolean[] particleActive;

    private void updateLinkedSprite(Sprite sprite) {
        int action = sprite.getCounter(0);
        int state = sprite.getCounter(2);
        sprite.animate();
        sprite.y -= frameDelay;
        Sprite parent = null;
        Sprite child = null;

        // Find the chain
        for (int link = 0; link < chainCount2; link++) {
            if (chains[link] == sprite) {
                parent = chainLinks[link << 1]; // parent is at [link*2], child at [link*2+1]
                child = chainLinks[(link << 1) + 1];
                break;
            }
        }

        switch (action) {
            case 1:
                // Once below y 26 and stopped, the sprite starts climbing one row per frame. After
                // age 150 it stops again.
                if (sprite.y > 26 && sprite.vy == 0) {
                    sprite.vy = -1;
                } else if (state > 150 && sprite.vy != 0) {
                    sprite.vy = 0;
                }
                break;
            default:
                break;
        }

        // At most one link drops per frame. The child goes first, when health is below 20 or the
        // child is past y 116. The parent drops only when health is below 10 or the parent is past
        // y 116.
        if (child != null && (sprite.health < 20 || child.y > 116)) {
            spawnFromSprite(0, child);
            int index;
            for (index = 0; index < chainCount2 && chains[index] != sprite; index++) {}
            for (int slot = 0; slot < spriteCounts[9]; slot++) {
                if (spriteGroups[9][slot] == chainLinks[(index << 1) + 1]) {
                    removeSprite(9, slot);
                    // Clearing the slot makes later lookups find null, so the released link is no
                    // longer attached on later frames.
                    chainLinks[(index << 1) + 1] = null;
                    break;
                }
            }
        } else if (parent != null && (sprite.health < 10 || parent.y > 116)) {
            spawnFromSprite(0, parent);
            int index;
            for (index = 0; index < chainCount2 && chains[index] != sprite; index++) {}
            for (int slot = 0; slot < spriteCounts[9]; slot++) {
                if (spriteGroups[9][slot] == chainLinks[index << 1]) {
                    removeSprite(9, slot);
                    chainLinks[index << 1] = null;
                    break;
                }
            }
        }

        if (parent != null) {
            attachSprite(parent, sprite, 0);
        }
        if (child != null) {
            attachSprite(child, sprite, 1);
        }
    }

    private void attachSprite(Sprite sprite, Sprite parent, int side) {
        // A 64-frame cycle alternates the two links. Side 0 acts while frameCounter & 63 is 0..31,
        // and side 1 while it is 32..63.
        if (side == 0 && (frameCounter & 63) <= 31 || side == 1 && (frameCounter & 63) >= 32) {
            if ((frameCounter & 31) <= 4) {
                sprite.frame = frameCounter & 15;
            } else if ((frameCounter & 31) >= 8 && (frameCounter & 31) <= 23) {
                int offset = frameCounter & 15;
                spawnShot(23, sprite.centerX(), sprite.centerY(), rawData[offset << 1], rawData[(offset << 1) + 1]);
            } else if ((frameCounter & 31) >= 27) {
                // Phases 27..31 give frameCounter & 15 of 11..15, so frame runs from 4 down to 0.
                // This reverses the opening at phases 0..4.
                sprite.frame = 15 - (frameCounter & 15);
            }
        }
        if ((parent.getCounter(2) & 15) == 5) {
            // The byte is drawn only to advance the random sequence, and its value is unused.
            nextRandomByte();
        }
        // Side 0 hangs 18 px below the carrier and side 1 a further 16 px lower. Both sit 11 px to
        // the right.
        sprite.x = parent.x + 11;
        sprite.y = parent.y + 18 + 16 * side;
    }

    private static void stepVelocity(Sprite sprite) {
        int action = sprite.getCounter(0);
        int state = sprite.getCounter(2);
        sprite.animate();
        sprite.move();
        // Action 1 halts at age 5 and from age 11 falls faster by 1 each frame. Actions 2 and 3
        // halt at age 3 and from age 8 speed up to the left or right.
        switch (action) {
            case 0:
                break;
            case 1:
                if (state == 5) {
                    sprite.vx = 0;
                    sprite.vy = 0;
                } else if (state > 10) {
                    sprite.vy++;
                }
                break;
            case 2:
                sprite.transform = 5;
                if (state == 3) {
                    sprite.vx = 0;
                    sprite.vy = 0;
                } else if (state > 7) {
                    sprite.vx--;
                }
                break;
            case 3:
                if (state == 3) {
                    sprite.vx = 0;
                    sprite.vy = 0;
                } else if (state > 7) {
                    sprite.vx++;
                }
                break;
            default:
                break;
        }
    }

    private void stepDirection(Sprite sprite) {
        int action = sprite.getCounter(0);
        int state = sprite.getCounter(2);
        sprite.animate();
        // animFrames3 holds one frame/transform pair per direction.
        sprite.frame = animFrames3[sprite.direction << 1];
        sprite.transform = animFrames3[(sprite.direction << 1) + 1];
        switch (action) {
            case 1:
                // Turning begins after age 15 and happens only on even frames. Cases 1..4 stop at
                // direction 12 or 4, while cases 5 and 6 keep spinning.
                if (state > 15 && (state & 1) == 0) {
                    if (sprite.direction != 12) {
                        sprite.setHeading(++sprite.direction, 5);
                    }
                }
                break;
            case 2:
                if (state > 15 && (state & 1) == 0 && sprite.direction != 4) {
                    sprite.setHeading(--sprite.direction, 5);
                }
                break;
            case 3:
                if (state > 15 && (state & 1) == 0 && sprite.direction != 12) {
                    sprite.setHeading(--sprite.direction, 5);
                }
                break;
            case 4:
                if (state > 15 && (state & 1) == 0 && sprite.direction != 4) {
                    sprite.setHeading(++sprite.direction, 5);
                }
                break;
            case 5:
                if (state > 15 && (state & 1) == 0) {
                    sprite.setHeading(++sprite.direction, 5);
                }
                break;
            case 6:
                if (state > 15 && (state & 1) == 0) {
                    sprite.setHeading(--sprite.direction, 5);
                }
                break;
            default:
                break;
        }
        // Every 16 frames, at phase 5, a roll below 130 fires an aimed shot.
        if ((state & 15) == 5 && nextRandomByte() < 130) {
            spawnAimedShot(23, sprite.centerX(), sprite.centerY(), 6);
        }
    }

    private void steerSprite(Sprite sprite) {
        // This keeps the sprite inside x 5..78 and y 5..55 by sending it back toward the middle.
        if (sprite.x < 5) {
            sprite.vx = 1;
        } else if (sprite.x > 78) {
            sprite.vx = -1;
        }
        if (sprite.y < 5) {
            sprite.vy = 1;
        } else if (sprite.y > 55) {
            sprite.vy = -1;
        }
        // Each comparison draws a new byte, so the thresholds apply to separate rolls. At most one
        // axis is re-rolled per frame, and y only when the x roll fails.
        if (nextRandomByte() < 10) {
            if (nextRandomByte() < 80) {
                sprite.vx = 0;
            } else if (nextRandomByte() < 170) {
                sprite.vx = -1;
            } else {
                sprite.vx = 1;
            }
        } else if (nextRandomByte() < 10) {
            if (nextRandomByte() < 80) {
                sprite.vy = 0;
            } else if (nextRandomByte() < 170) {
                sprite.vy = -1;
            } else {
                sprite.vy = 1;
            }
        }
    }

    private void stepShooter(Sprite sprite) {
        int action = sprite.getCounter(0);
        int state = sprite.getCounter(2);
        sprite.animate();
        switch (action) {
            case 0:
                steerSprite(sprite);
                if ((state & 15) == 7 && nextRandomByte() < 100) {
                    // The left gun fires rawData directions 0..4, and the right gun fires 12..15
                    // and 0.
                    for (int index = 0; index < 5; index++) {
                        spawnShot(23, sprite.centerX() - 13, sprite.centerY() + 7, rawData[index << 1], rawData[(index << 1) + 1]);
                    }
                    // fires directions 12..15, then wraps to 0 and stops
                    for (int index = 12; index > 10; index++) {
                        if (index == 16) {
                            index = 0;
                        }
                        spawnShot(23, sprite.centerX() + 13, sprite.centerY() + 7, rawData[index << 1], rawData[(index << 1) + 1]);
                    }
                    return;
                }
                break;
            case 1:
                steerSprite(sprite);
                // Both guns puff every 4th frame during the first 31 of each 64 frames.
                if ((state & 63) < 31 && (state & 3) == 0) {
                    spawnParticle(25, sprite.centerX() - 13, sprite.centerY() + 7, 0, 8, false);
                    spawnParticle(25, sprite.centerX() + 13, sprite.centerY() + 7, 0, 8, false);
                }
                break;
            case 2:
                // After age 200 the sprite stops steering and dives at 4 rows per frame.
                if (state < 200) {
                    steerSprite(sprite);
                } else {
                    sprite.vx = 0;
                    sprite.vy = 4;
                }
                if ((state & 15) == 7 && nextRandomByte() < 100) {
                    for (int index = 0; index < 5; index++) {
                        spawnShot(23, sprite.centerX() - 13, sprite.centerY() + 7, rawData[index << 1], rawData[(index << 1) + 1]);
                    }
                    for (int index = 12; index > 10; index++) {
                        if (index == 16) {
                            index = 0;
                        }
                        spawnShot(23, sprite.centerX() + 13, sprite.centerY() + 7, rawData[index << 1], rawData[(index << 1) + 1]);
                    }
                    return;
                }
                break;
            case 3:
                if (state < 200) {
                    steerSprite(sprite);
                } else {
                    sprite.vx = 0;
                    sprite.vy = 4;
                }
                if ((state & 63) < 31 && (state & 3) == 0) {
                    spawnParticle(25, sprite.centerX() - 13, sprite.centerY() + 7, 0, 8, false);
                    spawnParticle(25, sprite.centerX() + 13, sprite.centerY() + 7, 0, 8, false);
                }
                break;
            default:
                break;
        }
    }

    private void stepChained(Sprite sprite) {
        int action = sprite.getCounter(0);
        int state = sprite.getCounter(2);
        sprite.animate();
        sprite.y -= frameDelay;
        // This is the heading before this frame's steering. The difference after the switch is
        // added to the tail so it turns with the head.
        int prevIndex = sprite.velocityDirection();
        // diagonalFrames holds one pair per 8-way heading, so the 16-direction index is halved.
        sprite.frame = diagonalFrames[(prevIndex >> 1) << 1];
        sprite.transform = diagonalFrames[((prevIndex >> 1) << 1) + 1];

        Sprite parent = null;
        for (int index = 0; index < chainCount; index++) {
            if (chainHeads[index] == sprite) {
                parent = chainTails[index];
                break;
            }
        }

        switch (action) {
            case 1:
                if (sprite.vx > 0 && sprite.x >= 88) {
                    sprite.vx = 0;
                } else if (sprite.vx < 0 && sprite.x <= 20) {
                    sprite.vx = 0;
                }
                break;
            case 2:
                if (sprite.vy == 0) {
                    // Both branches turn upward. Moving right, vy takes the opposite sign of vx;
                    // moving left, vy copies the negative vx. Case 3 mirrors this downward.
                    if (sprite.vx > 0 && sprite.x >= 42) {
                        sprite.vy = -sprite.vx;
                    } else if (sprite.vx < 0 && sprite.x <= 85) {
                        sprite.vy = sprite.vx;
                    }
                }
                break;
            case 3:
                if (sprite.vy == 0) {
                    if (sprite.vx > 0 && sprite.x >= 42) {
                        sprite.vy = sprite.vx;
                    } else if (sprite.vx < 0 && sprite.x <= 85) {
                        sprite.vy = -sprite.vx;
                    }
                }
                break;
            case 4:
                if (sprite.vx > 0 && sprite.centerX() >= 64 && sprite.vy == 0) {
                    sprite.vy = -sprite.vx;
                } else if (sprite.vx < 0 && sprite.centerX() <= 64 && sprite.vy == 0) {
                    sprite.vy = sprite.vx;
                } else if (Math.abs(sprite.vx) == Math.abs(sprite.vy)) {
                    sprite.vx = 0;
                }
                break;
            case 5:
                if (sprite.vx > 0 && sprite.centerX() >= 64 && sprite.vy == 0) {
                    sprite.vy = sprite.vx;
                } else if (sprite.vx < 0 && sprite.centerX() <= 64 && sprite.vy == 0) {
                    sprite.vy = -sprite.vx;
                } else if (Math.abs(sprite.vx) == Math.abs(sprite.vy)) {
                    sprite.vx = 0;
                }
                break;
            default:
                break;
        }

        if (sprite.velocityDirection() - prevIndex != 0) {
            parent.direction += sprite.velocityDirection() - prevIndex;
            parent.direction &= 15;
        }
        // After age 200, a roll below 10 halts the sprite.
        if (state > 200 && nextRandomByte() < 10) {
            sprite.vy = 0;
            sprite.vx = 0;
        }
        if (parent != null) {
            followSprite(parent, sprite);
        }
    }

    private void followSprite(Sprite sprite, Sprite parent) {
        int bent = 0;
        if (sprite.kind - keyRight == 12) {
            bent = 1;
        }
        int offset = 0;
        if (bent != 0) {
            // This is the heading relative to the leader, wrapped so a difference across the 15/0
            // boundary reads as small. For example, leader 1 and follower 14 give -13, which is
            // corrected to +3.
            offset = parent.direction - sprite.direction;
            if (offset >= 12) {
                offset -= 16;
            } else if (offset <= -12) {
                offset += 16;
            }
        }
        // The follower turns toward the player once every 4 frames.
        if ((frameCounter & 3) == 0) {
            int targetIndex = sprite.directionTo(player);
            if (bent != 0) {
                // A bent follower only turns while it is within 4 steps of the leader. Each step
                // is refused if it would push the offset past ±4.
                if (Math.abs(offset) <= 4 && sprite.direction != targetIndex) {
                    if (Math.abs(sprite.direction - targetIndex) <= 8) {
                        if (sprite.direction > targetIndex && offset < 4) {
                            sprite.direction--;
                        } else if (sprite.direction < targetIndex && offset > -4) {
                            sprite.direction++;
                        }
                    } else {
                        if (sprite.direction > targetIndex && offset > -4) {
                            sprite.direction++;
                        } else if (sprite.direction < targetIndex && offset < 4) {
                            sprite.direction--;
                        }
                        sprite.direction &= 15;
                    }
                }
            } else if (sprite.direction != targetIndex) {
                // Differences up to 8 step straight toward the target. Larger ones step the other
                // way and wrap with & 15, taking the shorter way round the 16 directions.
                if (Math.abs(sprite.direction - targetIndex) <= 8) {
                    sprite.direction += sprite.direction > targetIndex ? -1 : 1;
                } else {
                    sprite.direction += sprite.direction > targetIndex ? 1 : -1;
                    sprite.direction &= 15;
                }
            }
        }
        // Kind 6 uses the 8-way diagonalFrames table, and other kinds use the 16-direction
        // animFrames3.
        if (sprite.kind == 6 + keyRight) {
            sprite.frame = diagonalFrames[(sprite.direction >> 1) << 1];
            sprite.transform = diagonalFrames[((sprite.direction >> 1) << 1) + 1];
        } else {
            sprite.frame = animFrames3[sprite.direction << 1];
            sprite.transform = animFrames3[(sprite.direction << 1) + 1];
        }
        if ((parent.getCounter(2) & 15) == 5 && nextRandomByte() < 130) {
            if (sprite.kind == keyRight + 6 + 1) {
                Sprite shot;
                // This skips shots at a player closer than about 68 px, since 4608 is 67.9
                // squared. The muzzle sits 7 px out along the heading, with cosTable scaled by
                // 256, so an entry of 256 gives 7.
                if (sprite.distanceSquaredTo(player) > 4608 && (shot = spawnShot(23, sprite.centerX() + (cosTable[sprite.direction << 1] * 7 >> 8), sprite.centerY() + (cosTable[(sprite.direction << 1) + 1] * 7 >> 8), 0, 0)) != null) {
                    shot.setHeading(sprite.direction, 6);
                }
            } else if (sprite.kind == keyRight + 6) {
                Sprite shot;
                // Bullet image and transform come from bulletTypes by 8-way heading, with the
                // transform half starting at index 8. The heading is snapped to an even direction
                // to match, and vy++ adds a downward drift.
                if ((shot = spawnShot(bulletTypes[sprite.direction >> 1], sprite.centerX() + (cosTable[sprite.direction << 1] * 9 >> 8), sprite.centerY() + (cosTable[(sprite.direction << 1) + 1] * 9 >> 8), 0, 0)) != null) {
                    shot.transform = bulletTypes[8 + (sprite.direction >> 1)];
                    shot.setHeading((sprite.direction >> 1) << 1, 6);
                    shot.vy++;
                }
            } else {
                Sprite shot;
                if (bent != 0 && (shot = spawnShot(23, sprite.x + bulletOffsets[sprite.direction << 1], sprite.y + bulletOffsets[(sprite.direction << 1) + 1], 0, 0)) != null) {
                    shot.setHeading(sprite.direction, 6);
                }
            }
        }
        if (bent != 0) {
            int mirror;
            if ((mirror = parent.direction - sprite.direction) >= 12) {
                mirror -= 16;
            } else if (mirror <= -12) {
                mirror += 16;
            }
            // Adding 4 maps the ±4 offset onto 0..8, which selects the column pair in the leader's
            // encounterRates row.
            mirror += 4;
            sprite.x = parent.x + encounterRates[parent.direction >> 1][mirror << 1];
            sprite.y = parent.y + encounterRates[parent.direction >> 1][(mirror << 1) + 1];
            return;
        }
        // Unbent followers use a fixed offset for each 8-way heading of the leader. The offset
        // comes from the moveTable row that flagBits selects for the leader's kind.
        sprite.x = parent.x + moveTable[flagBits[parent.kind - keyRight]][(parent.direction >> 1) << 1];
        sprite.y = parent.y + moveTable[flagBits[parent.kind - keyRight]][((parent.direction >> 1) << 1) + 1];
    }

    private void stepWanderer(Sprite sprite) {
        sprite.y -= frameDelay;
        if ((frameCounter & 3) == 0) {
            int targetIndex = sprite.directionTo(player);
            if (sprite.direction != targetIndex) {
                if (Math.abs(sprite.direction - targetIndex) <= 8) {
                    sprite.direction += sprite.direction > targetIndex ? -1 : 1;
                } else {
                    sprite.direction += sprite.direction > targetIndex ? 1 : -1;
                    sprite.direction &= 15;
                }
            }
        }
        sprite.frame = animFrames3[sprite.direction << 1];
        sprite.transform = animFrames3[(sprite.direction << 1) + 1];
        Sprite shot;
        if ((frameCounter & 15) == 5 && nextRandomByte() < 130 && (shot = spawnShot(23, sprite.centerX(), sprite.centerY(), 0, 0)) != null) {
            shot.setHeading(sprite.direction, 6);
        }
    }

    private void stepSpawner(Sprite sprite) {
        sprite.y -= frameDelay;
        if (sprite.kind - keyRight == 11) {
            // Frames 1, 2 and 3 are set as the sprite passes y 20-21, 23-24 and 26-27. The last
            // frame set is kept elsewhere.
            if (sprite.y != 20 && sprite.y != 21) {
                if (sprite.y != 23 && sprite.y != 24) {
                    if (sprite.y == 26 || sprite.y == 27) {
                        sprite.frame = 3;
                    }
                } else {
                    sprite.frame = 2;
                }
            } else {
                sprite.frame = 1;
            }
            // Firing starts only once the sprite is past y 26, after the last frame change.
            if (sprite.y > 26 && (frameCounter & 15) == 5 && nextRandomByte() < 100) {
                // A byte with its top bit clear starts at direction 0, otherwise at 2, and the
                // loop steps by 4. This fires four shots: 0, 4, 8, 12 or 2, 6, 10, 14.
                for (int index = nextRandomByte() >> 7 << 1; index < 16; index += 4) {
                    spawnShot(23, sprite.centerX(), sprite.centerY(), rawData[index << 1], rawData[(index << 1) + 1]);
                }
            }
        } else if ((frameCounter & 15) == 5 && nextRandomByte() < 100) {
            // The start is direction 0 or 1 and the step is 2, giving eight shots on alternate
            // directions.
            for (int index = nextRandomByte() >> 7; index < 16; index += 2) {
                spawnShot(23, sprite.centerX(), sprite.centerY(), rawData[index << 1], rawData[(index << 1) + 1]);
            }
        }
    }

    private void updateEnemies() {
        // The loop walks downward, so removing the current slot does not disturb slots still to be
        // visited.
        for (int index = spriteCounts[1] - 1; index >= 0; index--) {
            Sprite sprite = spriteGroups[1][index];
            // A collision moves all of the player's health into damage on the enemy and zeroes the
            // player. A running bonusTimer or bombCooldown makes the player immune.
            if (bonusTimer <= 0 && player.health > 0 && bombCooldown <= 0 && bombCooldown <= 0 && sprite.collidesWith(player)) {
                sprite.health -= player.health;
                player.health = 0;
            }
            if (sprite.health <= 0) {
                // Homing particles aimed at this enemy are retargeted at the player, so none keeps
                // pointing at a removed sprite.
                if (particleActive[index]) {
                    for (int slot = 0; slot < spriteCounts[8]; slot++) {
                        if (targets[slot] == sprite) {
                            targets[slot] = player;
                        }
                    }
                }
                particleActive[index] = false;
                addPoints(attackPower[sprite.kind - keyRight]);
                // This kind splits into two kind-14 spawns, 10 px either side of its centre.
                if (sprite.kind == keyRight + 19) {
                    spawnEnemy(14, sprite.centerX() - 10, sprite.centerY(), sprite.vx, sprite.vy);
                    spawnEnemy(14, sprite.centerX() + 10, sprite.centerY(), sprite.vx, sprite.vy);
                } else {
                    spawnEnemy(0, sprite.centerX(), sprite.centerY(), sprite.vx, sprite.vy);
                }
                // A first roll gates any drop, and a second roll picks which. The ranges are open,
                // so rolls of 12, 24, 36..150 and 180 drop nothing. Effects 0, 1 and 2 appear only
                // while animTick is below 2, animPhase is below 2 and lives are below 4
                // respectively.
                if (nextRandomByte() < 40) {
                    int roll;
                    if ((roll = nextRandomByte()) < 12 && animTick < 2) {
                        // Drops drift left. A left-moving enemy passes on half its vx, and
                        // anything else passes -2. The vy is always 3.
                        spawnEffect(0, sprite.centerX(), sprite.centerY(), sprite.vx < 0 ? sprite.vx >> 1 : -2, 3);
                    } else if (roll > 12 && roll < 24 && animPhase < 2) {
                        spawnEffect(1, sprite.centerX(), sprite.centerY(), sprite.vx < 0 ? sprite.vx >> 1 : -2, 3);
                    } else if (roll > 24 && roll < 36 && lives < 4) {
                        spawnEffect(2, sprite.centerX(), sprite.centerY(), sprite.vx < 0 ? sprite.vx >> 1 : -2, 3);
                    } else if (roll > 150 && roll < 180) {
                        spawnEffect(6, sprite.centerX(), sprite.centerY(), sprite.vx < 0 ? sprite.vx >> 1 : -2, 3);
                    } else if (roll > 180) {
                        spawnEffect(5, sprite.centerX(), sprite.centerY(), sprite.vx < 0 ? sprite.vx >> 1 : -2, 3);
                    }
                }
                removeSprite(1, index);
            } else if (sprite.isOutOfView() && sprite.getCounter(2) > 25) {
                removeSprite(1, index);
            } else {
                switch (sprite.kind - keyRight) {
                    case 0:
                        updateShooter(sprite);
                        break;
                    case 1:
                        updatePatrol(sprite);
                        break;
                    case 2:
                        stepVelocity(sprite);
                        break;
                    case 3:
                        stepDirection(sprite);
                        break;
                    case 19:
                        stepShooter(sprite);
                        break;
                    default:
                        break;
                }
                // Counter 2 is the age that each step method reads as state.
                sprite.incrementCounter(2);
            }
        }
    }

    private void updateHazards() {
        for (int index = spriteCounts[10] - 1; index >= 0; index--) {
            Sprite sprite;
            int kindOffset = (sprite = spriteGroups[10][index]).kind - keyRight;
            if (sprite.health <= 0) {
                if (particleActive[index]) {
                    for (int slot = 0; slot < spriteCounts[8]; slot++) {
                        if (targets[slot] == sprite) {
                            targets[slot] = player;
                        }
                    }
                }
                particleActive[index] = false;
                if (activeFlags[kindOffset]) {
                    drawScrollingBand(sprite.x, sprite.y);
                    int link;
                    for (link = 0; link < chainCount && chainHeads[link] != sprite; link++) {}
                    // The chain's tail is removed from group 9, and the link is swap-removed by
                    // moving the last entry into this slot.
                    for (int slot = 0; slot < spriteCounts[9]; slot++) {
                        if (spriteGroups[9][slot] == chainTails[link]) {
                            removeSprite(9, slot);
                            chainCount--;
                            chainHeads[link] = chainHeads[chainCount];
                            chainTails[link] = chainTails[chainCount];
                        }
                    }
                } else if (sprite.kind == keyRight + 18) {
                    drawScrollingBand(sprite.x, sprite.y);
                }
                if (!activeFlags[kindOffset] && kindOffset != 10 && kindOffset != 14 && kindOffset != 14) {
                    if (isAnimated[kindOffset]) {
                        int link = 0;
                        // This swap-removes the sprite's entry and its parent/child pair, so both
                        // lists stay packed.
                        while (link < chainCount2) {
                            if (chains[link] != sprite) {
                                link++;
                                continue;
                            }
                            chainCount2--;
                            chains[link] = chains[chainCount2];
                            chainLinks[link << 1] = chainLinks[chainCount2 << 1];
                            chainLinks[(link << 1) + 1] = chainLinks[(chainCount2 << 1) + 1];
                            break;
                        }
                        // Offsets of -25, 0 and 25 give three kind-14 spawns stacked vertically.
                        for (int slot = -25; slot < 30; slot += 25) {
                            spawnEnemy(14, sprite.centerX(), sprite.centerY() + slot, sprite.vx, sprite.vy);
                        }
                    } else {
                        spawnEnemy(0, sprite.centerX(), sprite.centerY(), sprite.vx, sprite.vy);
                    }
                } else {
                    // Chained kinds and kinds 10 and 14 leave a single kind-14 spawn.
                    spawnEnemy(14, sprite.centerX(), sprite.centerY(), sprite.vx, sprite.vy);
                }
                // Health of exactly -100 marks a sprite that scrolled away rather than being
                // destroyed. Such a sprite gives no points and no effect.
                if (sprite.health != -100) {
                    addPoints(attackPower[sprite.kind - keyRight]);
                    // Effect 3 appears only on a roll below 5; otherwise effect 4 is spawned.
                    if (nextRandomByte() < 5) {
                        if (activeFlags[kindOffset]) {
                            // Chained sprites still above the screen top drop their effect at y
                            // 15.
                            spawnEffect(3, sprite.centerX(), sprite.y < 0 ? 15 : sprite.centerY(), 0, 0);
                        } else {
                            spawnEffect(3, sprite.centerX(), sprite.centerY(), 0, 0);
                        }
                    } else if (activeFlags[kindOffset]) {
                        spawnEffect(4, sprite.centerX(), sprite.y < 0 ? 15 : sprite.centerY(), 0, 0);
                    } else {
                        spawnEffect(4, sprite.centerX(), sprite.centerY(), 0, 0);
                    }
                }
                removeSprite(10, index);
            } else if (sprite.isOutOfView() && sprite.getCounter(2) > 25) {
                // This only flags the sprite. The next pass takes it through the death branch,
                // which still spawns its explosion and unlinks its chains.
                sprite.health = -100;
            } else {
                if (activeFlags[kindOffset]) {
                    stepChained(sprite);
                } else {
                    switch (kindOffset) {
                        case 7:
                        case 10:
                            stepWanderer(sprite);
                            break;
                        case 11:
                        case 13:
                            stepSpawner(sprite);
                            break;
                        case 14:
                            updateSpinner(sprite);
                            break;
                        case 15:
                            updateLinkedSprite(sprite);
                            break;
                        case 17:
                            updateTurret(sprite);
                            break;
                        case 18:
                            updateLinked(sprite);
                            break;
                        default:
                            break;
                    }
                }
                sprite.incrementCounter(2);
            }
        }
    }
}
