import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Sprite pools: spriteGroups[g] keeps its live sprites packed below spriteCounts[g]. Spawning
 * takes the entry at the count, raises it, and returns null once the group's fixed limit is
 * reached.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private boolean[] keyStates2 = new boolean[4];
    private Image image;
    private int phase2;
    private int counter;
    private boolean enabled;
    private Random random;
    private final boolean[] flags = new boolean[80];
    private int difficulty;
    private int ammo;
    public static int keyLeft, keyRight, keyUp, keyDown, keyFire;
    private boolean needsRedraw;
    private final int[] levelScores;
    private Sprite[][] spriteGroups;
    private int[] spriteCounts;
    private Sprite player;
    private Sprite enemySprite;
    private Sprite bulletSprite;
    private int lives;
    private int chargeTime;
    private boolean effectActive;
    private int bossHealth;
    private int explosionCount;
    private final int[][][] animFrames;
    private final int[] frameDelays;
    private final int[] frameIndexes;
    private boolean fireRequested;
    private int animTick;
    private int animPhase;
    private final int[][][] attackTable;
    private final int[] animFrames3;
    private final int[] fireRates;
    public final byte[] rawData;
    private int anchorX;
    private int anchorMode;
    public int status;
    private int frameDelay;
    private boolean paused;
    private Sprite bonusSprite;
    public static final int[] lookupTable;
    private int bonusCount;
    private boolean aimMode;
    private int frameCounter;
    public static short[] animX;
    public static short[] animY;
    public static short[] animWidth;
    public static short[] animHeight;
    /**
     * Target of each missile by its index in group 8; the player means none.
     */
    private Sprite[] targets;
    /**
     * Set by findNearestTarget at the chosen sprite's index in group 1 or 10.
     */
    private boolean[] particleActive;

    // Keeps the two side sprites next to the player and lets them fire.
 private void updateArms() {
        // Horizontal gap to each side sprite is 20 pixels, 15 while key state 2 or 3 is held.
        int i = 20;
        if (keyStates2[2] || keyStates2[3]) {
            i -= 5;
        }
        // The vertical offset drops by 10 per explosionCount: 0, 1 and 2 put the side sprites at
        // player.y - 8, player.y + 2 and player.y + 12 before key adjustment.
        int i2 = 8 - (explosionCount * 10);
        if (keyStates2[0]) {
            i2 -= 5;
        } else if (keyStates2[1]) {
            i2 += 5;
        }
        enemySprite.setPos(player.getX() - i, player.getY() - i2);
        bulletSprite.setPos(player.getX() + i, player.getY() - i2);
        enemySprite.animate();
        bulletSprite.animate();
        // Frames are looked up by kind - 4, so the side sprites need kind 4 or more; both sides
        // use enemySprite's kind.
        enemySprite.image = animFrames[enemySprite.kind - 4][explosionCount][0];
        bulletSprite.image = animFrames[enemySprite.kind - 4][explosionCount][1];
        if (needsRedraw) {
            switch (enemySprite.kind) {
                case 5:
                    // Fires on one frame in four, only while aimMode is set and the game is not
                    // paused.
                    if ((frameCounter & 3) == 0 && aimMode && !paused) {
                        // Column 0 of the row is the bomb type, and explosionCount picks a speed
                        // pair: 0 uses columns 2 and 3, 1 uses 4 and 5, 2 uses 6 and 7. The second
                        // bomb negates x speed to mirror the first. spawnBomb returns null once
                        // group 3 holds 30, hence the checks below.
                        Sprite sprite = spawnBomb(attackTable[5][animPhase][0], enemySprite.getX(), enemySprite.getY(), attackTable[5][animPhase][2 + (explosionCount << 1)], attackTable[5][animPhase][3 + (explosionCount << 1)]);
                        Sprite sprite2 = spawnBomb(attackTable[5][animPhase][0], bulletSprite.getX(), bulletSprite.getY(), -attackTable[5][animPhase][2 + (explosionCount << 1)], attackTable[5][animPhase][3 + (explosionCount << 1)]);
                        switch (explosionCount) {
                            case 0:
                                if (sprite != null) {
                                    sprite.image = 0;
                                }
                                if (sprite2 != null) {
                                    sprite2.image = 0;
                                    return;
                                }
                                return;
                            case 1:
                                if (sprite != null) {
                                    sprite.image = 4;
                                    sprite.y += 3;
                                }
                                if (sprite2 != null) {
                                    sprite2.image = 5;
                                    sprite2.y += 3;
                                    return;
                                }
                                return;
                            case 2:
                                if (sprite != null) {
                                    sprite.image = 2;
                                }
                                if (sprite2 != null) {
                                    sprite2.image = 2;
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                case 6:
                    // levelScores[animPhase] acts as a bit mask here: a mask of 7 fires on one
                    // frame in eight.
                    if (aimMode && !paused && (frameCounter & levelScores[animPhase]) == 0) {
                        Sprite findNearestTarget = findNearestTarget(enemySprite);
                        spawnMissile(attackTable[6][0][0], enemySprite.getX(), enemySprite.getY(), attackTable[6][0][2 + (explosionCount << 1)], attackTable[6][0][3 + (explosionCount << 1)]);
                        // The missile just spawned is the last entry of group 8, so its target
                        // goes in the matching slot of targets.
                        targets[spriteCounts[8] - 1] = findNearestTarget;
                        Sprite findNearestTarget2 = findNearestTarget(bulletSprite);
                        spawnMissile(attackTable[6][0][0], bulletSprite.getX(), bulletSprite.getY(), -attackTable[6][0][2 + (explosionCount << 1)], attackTable[6][0][3 + (explosionCount << 1)]);
                        targets[spriteCounts[8] - 1] = findNearestTarget2;
                        return;
                    }
                    return;
                case 7:
                    if ((frameCounter & 3) == 0 && aimMode && !paused) {
                        Sprite sprite3 = spawnBomb(attackTable[7][animPhase][0], enemySprite.getX(), enemySprite.getY(), attackTable[7][animPhase][2 + (explosionCount << 1)], attackTable[7][animPhase][3 + (explosionCount << 1)]);
                        Sprite sprite4 = spawnBomb(attackTable[7][animPhase][0], bulletSprite.getX(), bulletSprite.getY(), -attackTable[7][animPhase][2 + (explosionCount << 1)], attackTable[7][animPhase][3 + (explosionCount << 1)]);
                        switch (explosionCount) {
                            case 0:
                                if (sprite3 != null) {
                                    sprite3.image = 0;
                                }
                                if (sprite4 != null) {
                                    sprite4.image = 1;
                                    return;
                                }
                                return;
                            case 1:
                                if (sprite3 != null) {
                                    sprite3.image = 6;
                                }
                                if (sprite4 != null) {
                                    sprite4.image = 7;
                                    return;
                                }
                                return;
                            case 2:
                                if (sprite3 != null) {
                                    sprite3.image = 2;
                                }
                                if (sprite4 != null) {
                                    sprite4.image = 3;
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                case 8:
                    if ((frameCounter & 3) == 0 && aimMode && !paused) {
                        Sprite sprite5 = spawnBomb(attackTable[8][animPhase][0], enemySprite.getX(), enemySprite.getY(), attackTable[8][animPhase][2 + (explosionCount << 1)], attackTable[8][animPhase][3 + (explosionCount << 1)]);
                        Sprite sprite6 = spawnBomb(attackTable[8][animPhase][0], bulletSprite.getX(), bulletSprite.getY(), -attackTable[8][animPhase][2 + (explosionCount << 1)], attackTable[8][animPhase][3 + (explosionCount << 1)]);
                        switch (explosionCount) {
                            case 0:
                                if (sprite5 != null) {
                                    sprite5.image = 0;
                                }
                                if (sprite6 != null) {
                                    sprite6.image = 0;
                                    return;
                                }
                                return;
                            case 1:
                                if (sprite5 != null) {
                                    sprite5.image = 4;
                                    sprite5.y += 7;
                                }
                                if (sprite6 != null) {
                                    sprite6.image = 5;
                                    sprite6.y += 7;
                                    return;
                                }
                                return;
                            case 2:
                                if (sprite5 != null) {
                                    sprite5.image = 2;
                                }
                                if (sprite6 != null) {
                                    sprite6.image = 2;
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                default:
                    return;
            }
        }
    }

 /**
  * Group 2 holds at most 44 shots; callers must allow for null when it is full.
  */
 private final Sprite spawnShot(int i, int i2, int i3, int i4, int i5) {
        if (spriteCounts[2] < 44) {
            Sprite sprite = spriteGroups[2][spriteCounts[2]];
            sprite.init(keyDown + i, i2, i3, i4, i5, 1);
            short s = animX[keyDown + i];
            short s2 = animWidth[keyDown + i];
            // The box values are an eighth and three quarters of the two table values: for 16 and
            // 8 they are 2, 1, 12 and 6.
            sprite.setBox(s >> 3, s2 >> 3, s - (s >> 2), s2 - (s2 >> 2));
            spriteCounts[2]++;
            return sprite;
        }
        return null;
    }

 /**
  * Group 6 holds at most 9. With z set the sprite is reset with 10, gets no box and ignores the
  * speed arguments.
  */
 private final Sprite spawnParticle(int i, int i2, int i3, int i4, int i5, boolean z) {
        if (spriteCounts[6] < 9) {
            Sprite sprite = spriteGroups[6][spriteCounts[6]];
            if (z) {
                sprite.reset(i, i2, i3, 0, 0, 10);
            } else {
                sprite.init(keyDown + i, i2, i3, i4, i5, 1);
                short s = animX[keyDown + i];
                short s2 = animWidth[keyDown + i];
                sprite.setBox(s >> 3, s2 >> 3, s - (s >> 2), s2 - (s2 >> 2));
            }
            spriteCounts[6]++;
            return sprite;
        }
        return null;
    }

    // Closest live sprite of groups 1 and 10, or the player when there is none.
    private Sprite findNearestTarget(Sprite sprite) {
        // 65535 caps the search: a sprite at squared distance 65535 or more is never chosen and
        // the player comes back instead. The index 24 is only used once a sprite is found.
        int i = 65535;
        int i2 = 24;
        Sprite sprite2 = null;
        for (int i3 = spriteCounts[1] - 1; i3 >= 0; i3--) {
            Sprite sprite3 = spriteGroups[1][i3];
            if (!sprite3.isDone()) {
                int distanceSq = sprite.distanceSq(sprite3);
                if (distanceSq < i) {
                    sprite2 = sprite3;
                    i = distanceSq;
                    i2 = i3;
                }
            }
        }
        // Group 10 is scanned second with a strict compare, so on a tie the group 1 sprite wins.
        for (int i4 = spriteCounts[10] - 1; i4 >= 0; i4--) {
            Sprite sprite4 = spriteGroups[10][i4];
            if (!sprite4.isDone()) {
                int distanceSq2 = sprite.distanceSq(sprite4);
                if (distanceSq2 < i) {
                    sprite2 = sprite4;
                    i = distanceSq2;
                    i2 = i4;
                }
            }
        }
        // The player stands for no target; callers compare the result against player.
        if (sprite2 == null) {
            sprite2 = player;
        } else {
            // The index is within the sprite's own group, so groups 1 and 10 mark the same slots
            // of particleActive.
            particleActive[i2] = true;
        }
        return sprite2;
    }

 private final Sprite spawnMissile(int i, int i2, int i3, int i4, int i5) {
        // Group 8 holds at most 12 missiles, and targets needs a slot for each.
        if (spriteCounts[8] < 12) {
            Sprite sprite = spriteGroups[8][spriteCounts[8]];
            sprite.init(keyDown + i, i2, i3, i4, i5, 1);
            short s = animX[keyDown + i];
            short s2 = animWidth[keyDown + i];
            sprite.setBox(s >> 3, s2 >> 3, s - (s >> 2), s2 - (s2 >> 2));
            sprite.pickFrame();
            spriteCounts[8]++;
            return sprite;
        }
        return null;
    }

    // Moves the homing missiles, steering them towards their targets one step at a time.
    private void updateMissiles() {
        Sprite sprite;
        // Walks from the top index down, like the other update loops, since entries are removed
        // during the walk.
        for (int i = spriteCounts[8] - 1; i >= 0; i--) {
            Sprite sprite2 = spriteGroups[8][i];
            // A trail effect spawns for every missile each frame, even one about to be removed.
            spawnEffect(5, sprite2.getX(), sprite2.getY(), 0, 0);
            if (sprite2.isDone()) {
                removeSprite(8, i);
            } else {
                if (spriteCounts[1] > 0) {
                    for (int i2 = 0; i2 < spriteCounts[1]; i2++) {
                        Sprite sprite3 = spriteGroups[1][i2];
                        // The missile hands all its health to the first live sprite it overlaps
                        // and drops to 0, so any later overlap this frame subtracts nothing.
                        if (sprite2.overlaps(sprite3) && sprite3.health > 0) {
                            sprite3.health -= sprite2.health;
                            sprite2.health = 0;
                        }
                    }
                }
                if (spriteCounts[10] > 0) {
                    for (int i3 = 0; i3 < spriteCounts[10]; i3++) {
                        Sprite sprite4 = spriteGroups[10][i3];
                        if (sprite4.kind != keyRight + 17 || sprite4.anim >= 5) {
                            if (sprite2.overlaps(sprite4) && sprite4.health > 0) {
                                sprite4.health -= sprite2.health;
                                sprite2.health = 0;
                            }
                        }
                    }
                }
                if (sprite2.health <= 0) {
                    spawnFromSprite(0, sprite2);
                    removeSprite(8, i);
                } else {
                    sprite2.move();
                    // Retargets on one frame in four, only while group 1 has sprites, and keeps
                    // the old target if the search returns the player.
                    if ((frameCounter & 3) == 0 && spriteCounts[1] > 0 && (sprite = findNearestTarget(sprite2)) != player) {
                        targets[i] = sprite;
                    }
                    // Turns by one frame step on every second frame.
                    if ((frameCounter & 1) == 0 && targets[i] != player) {
                        int angleTo = sprite2.angleTo(targets[i]);
                        if (angleTo != sprite2.frame) {
                            // A gap over 8 turns the other way, which is the shorter arc if frames
                            // wrap in a ring of 16: from frame 1 towards 14 it steps down, not up.
                            if (Math.abs(sprite2.frame - angleTo) <= 8) {
                                if (sprite2.frame < angleTo) {
                                    sprite2.setFrame(++sprite2.frame, 10);
                                } else {
                                    sprite2.setFrame(--sprite2.frame, 10);
                                }
                            } else if (sprite2.frame < angleTo) {
                                sprite2.setFrame(--sprite2.frame, 10);
                            } else {
                                sprite2.setFrame(++sprite2.frame, 10);
                            }
                        }
                    }
                    // In phase2 12 missiles chase live group 7 sprites, and the target is
                    // recomputed every frame, overriding the choice above.
                    if (phase2 == 12) {
                        int i4 = 65535;
                        Sprite sprite5 = null;
                        int i5 = 0;
                        for (int i6 = spriteCounts[7] - 1; i6 >= 0; i6--) {
                            Sprite sprite6 = spriteGroups[7][i6];
                            if (!sprite6.isDone() && sprite6.health > 0) {
                                int distanceSq = sprite2.distanceSq(sprite6);
                                if (distanceSq < i4) {
                                    sprite5 = sprite6;
                                    i4 = distanceSq;
                                    i5 = i6;
                                }
                            }
                        }
                        if (sprite5 == null) {
                            sprite5 = player;
                        }
                        targets[i] = sprite5;
                        if (targets[i] != player && sprite2.overlaps(targets[i]) && targets[i].health != 0) {
                            // This hit removes the missile without spawnFromSprite; effect 0
                            // spawns only while ammo is above 0.
                            damageByStage(i5, 2);
                            if (ammo > 0) {
                                spawnEffect(0, sprite2.getX(), sprite2.getY(), sprite5.dx, sprite5.dy);
                            }
                            removeSprite(8, i);
                        }
                    }
                }
            }
        }
    }

 /**
  * The shot starts with zero speed; setTarget gets difficulty plus i4, and callers pass 5 or 6.
  */
 private final Sprite spawnAimedShot(int i, int i2, int i3, int i4) {
        Sprite spawnShot = spawnShot(i, i2, i3, 0, 0);
        if (spawnShot != null) {
            spawnShot.setTarget(player, difficulty + i4);
        }
        return spawnShot;
    }

 private final Sprite spawnBomb(int i, int i2, int i3, int i4, int i5) {
        if (spriteCounts[3] < 30) {
            Sprite sprite = spriteGroups[3][spriteCounts[3]];
            sprite.kind = keyDown + i;
            // The kind includes keyDown but the frame delay is looked up with the raw i.
            sprite.init(keyDown + i, i2, i3, i4, i5, frameDelays[i]);
            spriteCounts[3]++;
            return sprite;
        }
        return null;
    }

 private final Sprite spawnEnemy(int i, int i2, int i3, int i4, int i5, int i6) {
        if (spriteCounts[1] < 24) {
            Sprite sprite = spriteGroups[1][spriteCounts[1]];
            // Speed is a direction pair from frameIndexes scaled by i6 sixteenths: 12 with i6 8
            // gives 6. The shift rounds down, so -3 with 8 gives -2 while 3 gives 1. Group 1 holds
            // at most 24.
            sprite.init(i + keyRight, i3, i4, (frameIndexes[i5 * 2] * i6) >> 4, (frameIndexes[i5 * 2 + 1] * i6) >> 4, i2);
            sprite.frame = sprite.pickFrame();
            spriteCounts[1]++;
            return sprite;
        }
        return null;
    }

 private final Sprite spawnDebris(int i, int i2, int i3, int i4, int i5, int i6) {
        // Group 9 holds at most 6, and these sprites keep their frame from init.
        if (spriteCounts[9] < 6) {
            Sprite sprite = spriteGroups[9][spriteCounts[9]];
            sprite.init(i + keyRight, i3, i4, (frameIndexes[i5 * 2] * i6) >> 4, (frameIndexes[i5 * 2 + 1] * i6) >> 4, i2);
            spriteCounts[9]++;
            return sprite;
        }
        return null;
    }

 private final Sprite spawnHunter(int i, int i2, int i3, int i4, int i5, int i6) {
        // Group 10 holds at most 12.
        if (spriteCounts[10] < 12) {
            Sprite sprite = spriteGroups[10][spriteCounts[10]];
            sprite.init(i + keyRight, i3, i4, (frameIndexes[i5 * 2] * i6) >> 4, (frameIndexes[i5 * 2 + 1] * i6) >> 4, i2);
            sprite.frame = sprite.pickFrame();
            spriteCounts[10]++;
            return sprite;
        }
        return null;
    }

    /**
     * While effectActive, bossHealth counts down: effect 6 spawns at the player when it reaches 2
     * and the flag clears at 0.
     */
    private void updateSpecials() {
        if (effectActive) {
            bossHealth--;
            if (bossHealth == 2) {
                spawnEffect(6, player.getX(), player.getY(), 0, 0);
            } else if (bossHealth == 0) {
                effectActive = false;
            }
        }
        for (int i = spriteCounts[4] - 1; i >= 0; i--) {
            Sprite sprite = spriteGroups[4][i];
            // Sprites of these kinds stay attached below the player.
            if (sprite.kind >= keyUp + 1 && sprite.kind <= (keyUp + 1) + 3) {
                sprite.setPos(player.getX(), player.getY() + 11);
                // fireRequested is cleared by the first attached sprite reached, so with several,
                // only the highest-indexed one takes the new anim and image.
                if (fireRequested) {
                    if (!keyStates2[2] && !keyStates2[3]) {
                        sprite.anim = 0;
                    } else {
                        // anim 2 once chargeTime passes 4, else 1; image 1 for key state 3, else
                        // 0.
                        if (chargeTime > 4) {
                            sprite.anim = 2;
                        } else {
                            sprite.anim = 1;
                        }
                        if (keyStates2[3]) {
                            sprite.image = 1;
                        } else {
                            sprite.image = 0;
                        }
                    }
                    fireRequested = false;
                }
                turnActor(1, sprite);
            } else if (sprite.health <= 0) {
                removeSprite(4, i);
            } else {
                sprite.health--;
                sprite.move();
                sprite.animate();
            }
        }
        // While paused, a bonus sprite with health above 2 is held at 6 and kept on the player, so
        // it cannot run out.
        if (paused && bonusSprite != null && bonusSprite.health > 2) {
            bonusSprite.health = 6;
            bonusSprite.setPos(player.getX(), player.y);
        }
    }

    // Moves the pickups and applies the ones the player touches.
    private void updatePickups() {
        for (int i2 = spriteCounts[5] - 1; i2 >= 0; i2--) {
            Sprite sprite = spriteGroups[5][i2];
            // i3 is the pickup type; only 0 to 6 have an effect.
            int i3 = sprite.kind - keyFire;
            if (sprite.isDone()) {
                removeSprite(5, i2);
            } else {
                // Types 3 and 4 drift with frameDelay and never bounce off the edges.
                if (i3 == 4 || i3 == 3) {
                    sprite.y -= frameDelay;
                } else {
                    // Snapping to 6 stops a sprite above the top edge from flipping dy again next
                    // frame and sticking there.
                    if (sprite.y > 96 || sprite.y < 5) {
                        if (sprite.y < 5) {
                            sprite.y = 6;
                        }
                        sprite.dy = -sprite.dy;
                    }
                    if (sprite.x > 108 || sprite.x < 5) {
                        sprite.dx = -sprite.dx;
                    }
                }
                if (sprite.overlapsRect(player.x, player.y, player.w, player.h)) {
                    removeSprite(5, i2);
                    // Every pickup scores 200 first; types 4 and 5 total 1200 and type 6 totals
                    // 2200.
                    addPoints(200);
                    switch (i3) {
                        case 0:
                            if (animTick < 2) {
                                animTick++;
                            }
                            break;
                        case 1:
                            // animPhase picks rows of attackTable and entries of levelScores in
                            // updateArms, so it stops at 2.
                            if (animPhase < 2) {
                                animPhase++;
                            }
                            break;
                        case 2:
                            lives++;
                            break;
                        case 3:
                            bonusCount++;
                            break;
                        case 4:
                            addPoints(1000);
                            break;
                        case 5:
                            addPoints(1000);
                            break;
                        case 6:
                            addPoints(2000);
                            break;
                        default:
                            break;
                    }
                } else {
                    sprite.move();
                    sprite.animate();
                }
            }
        }
    }

 private void updatePatrol(Sprite sprite) {
        int attribute = sprite.attribute(0);
        int attribute2 = sprite.attribute(2);
        sprite.move();
        // animFrames3 holds an anim and image pair per frame: frame 3 reads entries 6 and 7.
        sprite.anim = animFrames3[sprite.frame << 1];
        sprite.image = animFrames3[(sprite.frame << 1) + 1];
        switch (attribute) {
            case 1:
                // Variant 1 stops in the band y 30 to 32, then on later updates turns one step per
                // call towards frame 8 and applies setFrame(8, 4) on arriving.
                if (sprite.y >= 30 && sprite.y <= 32 && (sprite.dx != 0 || sprite.dy != 0)) {
                    sprite.dy = 0;
                    sprite.dx = 0;
                } else if (sprite.y >= 30 && sprite.y <= 32 && sprite.frame != 8) {
                    if (sprite.frame > 8) {
                        sprite.frame--;
                        if (sprite.frame == 8) {
                            sprite.setFrame(8, 4);
                        }
                    } else {
                        sprite.frame += 1;
                        if (sprite.frame == 8) {
                            sprite.setFrame(8, 4);
                        }
                    }
                }
                break;
            case 2:
                // Stopping at 35 is checked first, so it takes priority over turning.
                if (attribute2 == 35) {
                    sprite.dy = 0;
                    sprite.dx = 0;
                } else if (attribute2 > 22) {
                    if (sprite.frame == 8) {
                        sprite.setFrame(8, 4);
                    } else if (sprite.frame <= 8) {
                        sprite.frame += 1;
                        if (sprite.frame == 8) {
                            sprite.setFrame(8, 4);
                        }
                    } else {
                        sprite.frame--;
                        if (sprite.frame == 8) {
                            sprite.setFrame(8, 4);
                        }
                    }
                }
                break;
            case 3:
                // Variant 3 advances one frame per 4 counts and wraps 15 to 0; variant 4 steps
                // down and stops at 0.
                if ((sprite.y >= 46 || sprite.frame > 12) && (attribute2 & 3) == 0) {
                    sprite.frame += 1;
                    if (sprite.frame > 15) {
                        sprite.frame = 0;
                    }
                    sprite.setFrame(sprite.frame, 4);
                    break;
                }
                break;
            case 4:
                if ((sprite.y >= 46 || sprite.frame < 4) && (attribute2 & 3) == 0 && sprite.frame != 0) {
                    sprite.frame--;
                    sprite.setFrame(sprite.frame, 4);
                    break;
                }
                break;
            default:
                break;
        }
        // Fires when the low 5 bits equal 5, at odds of 180 in 256 if nextRandomByte spans 0 to
        // 255.
        if ((attribute2 & 31) == 5 && nextRandomByte() < 180) {
            spawnAimedShot(23, sprite.getX(), sprite.getY(), 5);
        }
    }

 private void updateShooter(Sprite sprite) {
        int attribute = sprite.attribute(0);
        int attribute2 = sprite.attribute(2);
        sprite.move();
        // Variants 1 and 2 add or subtract 1 from dx every second frame once y passes 10, with no
        // limit.
        switch (attribute) {
            case 1:
                if (sprite.y > 10 && (frameCounter & 1) == 0) {
                    sprite.dx += 1;
                    sprite.anim = 1;
                    sprite.image = 1;
                    break;
                }
                break;
            case 2:
                if (sprite.y > 10 && (frameCounter & 1) == 0) {
                    sprite.dx--;
                    sprite.anim = 1;
                    break;
                }
                break;
            default:
                break;
        }
        // 4608 is just under 68 squared, so no shot is aimed while the player is within about 68
        // pixels; odds per difficulty come from fireRates.
        if (attribute2 == 10 && nextRandomByte() < fireRates[difficulty] && sprite.distanceSq(player) > 4608) {
            spawnAimedShot(23, sprite.getX(), sprite.getY(), 6);
        }
    }

    private void updateSpinner(Sprite sprite) {
        int attribute = sprite.attribute(0);
        int attribute2 = sprite.attribute(2);
        sprite.move();
        // Spinners, turrets and linked sprites also shift by frameDelay towards smaller y each
        // update.
        sprite.y -= frameDelay;
        switch (attribute) {
            case 1:
                if (sprite.dy == 0) {
                    // Variant 1 turns diagonal once, on crossing x 42 moving right or x 85 moving
                    // left, and dy comes out negative either way; variant 2 makes it positive.
                    // Once dy is set these checks no longer apply.
                    if (sprite.dx > 0 && sprite.x >= 42) {
                        sprite.dy = -sprite.dx;
                        break;
                    } else if (sprite.dx < 0 && sprite.x <= 85) {
                        sprite.dy = sprite.dx;
                        break;
                    }
                }
                break;
            case 2:
                if (sprite.dy == 0) {
                    if (sprite.dx > 0 && sprite.x >= 42) {
                        sprite.dy = sprite.dx;
                        break;
                    } else if (sprite.dx < 0 && sprite.x <= 85) {
                        sprite.dy = -sprite.dx;
                        break;
                    }
                }
                break;
            case 3:
                if (attribute2 >= 5) {
                    sprite.dy = 0;
                    sprite.dx = 0;
                    break;
                }
                break;
            default:
                break;
        }
        // One chance every 16 frames, at odds of 130 in 256.
        if ((frameCounter & 15) == 5 && nextRandomByte() < 130) {
            // With image bit 4 set the shot leaves from x + 22, y + 7 instead of getX and getY.
            if ((sprite.image & 4) == 0) {
                spawnAimedShot(23, sprite.getX(), sprite.getY(), 6);
            } else {
                spawnAimedShot(23, sprite.x + 22, sprite.y + 7, 6);
            }
        }
    }

 private void updateTurret(Sprite sprite) {
        int attribute = sprite.attribute(0);
        int attribute2 = sprite.attribute(2);
        sprite.move();
        sprite.y -= frameDelay;
        // Variant 0 follows the low 5 bits of attribute2: 11 to 15 set anim 0 to 4, 16 to 26
        // alternate anim 5 and 6, 27 to 31 set anim 4 back down to 0.
        switch (attribute) {
            case 0:
                if ((attribute2 & 31) > 10 && (attribute2 & 31) <= 15) {
                    sprite.anim = (attribute2 & 31) - 11;
                    break;
                } else if ((attribute2 & 31) > 15 && (attribute2 & 31) <= 26) {
                    sprite.anim = (attribute2 & 1) + 5;
                    // Burst of shots in every second direction of the table.
                    if ((attribute2 & 31) == 21 && nextRandomByte() < 200) {
                        for (int i = 0; i < 16; i += 2) {
                            // For i 0, 2 … 14 this reads rawData entries 0 and 1, 4 and 5, up to
                            // 28 and 29.
                            spawnShot(23, sprite.getX(), sprite.getY(), rawData[i << 1], rawData[(i << 1) + 1]);
                        }
                        break;
                    }
                } else if ((attribute2 & 31) > 26) {
                    sprite.anim = 31 - (attribute2 & 31);
                    break;
                }
                break;
            case 1:
                // Variant 1 bounces inside x 0 to 118 and y 0 to 106 and uses the low 6 bits: it
                // stops at 4 and takes a new random speed at 35.
                if (sprite.x <= 0 || sprite.x >= 118) {
                    sprite.dx = -sprite.dx;
                }
                if (sprite.y <= 0 || sprite.y >= 106) {
                    sprite.dy = -sprite.dy;
                }
                if ((attribute2 & 63) == 4) {
                    sprite.dy = 0;
                    sprite.dx = 0;
                    break;
                } else if ((attribute2 & 63) > 10 && (attribute2 & 63) <= 15) {
                    sprite.anim = (attribute2 & 63) - 11;
                    break;
                } else if ((attribute2 & 63) > 15 && (attribute2 & 63) <= 26) {
                    sprite.anim = (attribute2 & 1) + 5;
                    if ((attribute2 & 63) == 21 && nextRandomByte() < 200) {
                        for (int i2 = 0; i2 < 16; i2 += 2) {
                            spawnShot(23, sprite.getX(), sprite.getY(), rawData[i2 << 1], rawData[(i2 << 1) + 1]);
                        }
                        break;
                    }
                } else if ((attribute2 & 63) > 26 && (attribute2 & 63) <= 31) {
                    // Here the value is 27 to 31, so masking with 31 gives the same result as with
                    // 63.
                    sprite.anim = 31 - (attribute2 & 31);
                    break;
                } else if ((attribute2 & 63) == 35) {
                    // New random speed in the range -4..3 on both axes.
                    sprite.dx = -4 + (nextRandomByte() >> 5);
                    sprite.dy = -4 + (nextRandomByte() >> 5);
                    break;
                }
                break;
            default:
                break;
        }
    }

    // Segment 0 sets the anchor; the other segments line up 42 pixels apart from it.
    private void updateLinked(Sprite sprite) {
        int attribute = sprite.attribute(0);
        int attribute2 = sprite.attribute(2);
        sprite.move();
        sprite.y -= frameDelay;
        // Other segments read anchorX as segment 0 last left it, which is the previous update's
        // value if they run first.
        if (attribute == 0) {
            if (anchorMode == 1) {
                anchorX = sprite.y;
            } else {
                anchorX = sprite.x;
            }
        } else if (attribute2 < 2) {
            sprite.anim = 1;
            if (anchorMode == 1) {
                // anchorMode 1 stacks segments by y, each 42 less; mode 2 places them to the right
                // and other modes to the left: segment 2 in mode 2 sits at anchorX + 84.
                sprite.y = anchorX - (attribute * 42);
            } else if (anchorMode == 2) {
                sprite.x = anchorX + (attribute * 42);
            } else {
                sprite.x = anchorX - (attribute * 42);
            }
        }
    }

}
