import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private int phase2;
    private Graphics graphics;
    /**
     * Monospace, plain, small system font.
     */
    private final Font font = Font.getFont(32, 0, 8);
    private int difficulty;
    private int ammo;
    public static int keyLeft;
    public static int keyRight;
    public static int keyUp;
    public static int keyDown;
    private boolean needsRedraw;
    private int delayFrames;
    private final int[][] tables;
    private byte state;
    private byte[] data;
    private int[][] cellGrid;
    private byte[][] colorGrid;
    private Sprite[][] spriteGroups;
    private int[] spriteCounts;
    private Sprite player;
    private Sprite hero;
    private int bonusTimer;
    private int bombCooldown;
    private int animTick;
    private final int[] animFrames3;
    private byte[] itemPrices;
    public final byte[] rawData;
    private final int[] params;
    private final int[] offsets;
    private int[] flags;
    private int cameraX;
    private int cameraY;
    private final int[][] hitBoxes;
    private char[] textChars;
    private int scriptPos;
    private int countdown;
    private int chainCount;
    private Sprite[] chainHeads;
    private Sprite[] chainTails;
    private int chainCount2;
    private Sprite[] chains;
    private Sprite[] chainLinks;
    private final boolean[] activeFlags;
    private final byte[] fxAnim;
    private final boolean[] isPickup;
    private final boolean[] isAnimated;
    private int anchorX;
    private int anchorMode;
    private int keyCount;
    private final byte[] fileBuffer;
    public int difficulty2;
    private String statusText;
    private final int bottomLine;
    private int[] lineStarts;
    private final int[] colorPalette;
    private int[] colorChanges;
    private Image[] cachedImages;
    private Image[] backgroundImages;
    private final boolean[] toggles;
    private int hitCount;
    private int frameDelay;
    private boolean paused;
    public static final int[] colorTable;
    private boolean aimMode;
    private int frameCounter;
    public static short animY[];
    public static short animHeight[];

    private void updateFrameSprites() {
        Sprite[] group = spriteGroups[7];
        for (int i = 1; i < spriteCounts[7]; i++) {
            // Each part i from 1 on sits at the hero plus the pair offsets[2i], offsets[2i+1];
            // entry 0 is not placed here.
            group[i].x = hero.x + offsets[i << 1];
            group[i].y = hero.y + offsets[(i << 1) + 1];
        }
        group[8].move();
        group[9].move();
        int frame;
        // Direction to the player is clamped to 6..10. animFrames3 holds a frame, anim pair per
        // direction, e.g. direction 7 reads entries 14 and 15.
        if ((frame = group[10].directionTo(player)) > 10) {
            frame = 10;
        } else if (frame < 6) {
            frame = 6;
        }
        group[10].frame = animFrames3[frame << 1];
        group[10].anim = animFrames3[(frame << 1) + 1];
        // Mask 0x2f leaves out bit 4, so this matches phases 0, 2, 4, 16, 18 and 20 of each
        // 64-frame cycle: six shots per cycle.
        if (group[4].hp > 0 && ((frameCounter & 0x2f) == 0 || (frameCounter & 0x2f) == 2 || (frameCounter & 0x2f) == 4)) {
            spawnShot(23, group[4].centerX(), group[4].y + group[4].height, 0, 4);
        }
        if (group[10].hp > 0) {
            // Three-way spread at directions frame-1..frame+1 on phase 0. Difficulty 1 adds a
            // volley at phase 3, difficulty 2 another at phase 6.
            if ((frameCounter & 0x3f) == 0) {
                for (int i = -1; i < 2; i++) {
                    Sprite sprite;
                    if ((sprite = spawnShot(23, group[10].centerX(), group[10].centerY(), 0, 0)) != null) {
                        sprite.setDirection(frame + i, 4);
                    }
                }
            }
            if ((frameCounter & 0x3f) == 3 && difficulty >= 1) {
                for (int i = -1; i < 2; i++) {
                    Sprite sprite;
                    if ((sprite = spawnShot(23, group[10].centerX(), group[10].centerY(), 0, 0)) != null) {
                        sprite.setDirection(frame + i, 4);
                    }
                }
            }
            if ((frameCounter & 0x3f) == 6 && difficulty == 2) {
                for (int i = -1; i < 2; i++) {
                    Sprite sprite;
                    if ((sprite = spawnShot(23, group[10].centerX(), group[10].centerY(), 0, 0)) != null) {
                        sprite.setDirection(frame + i, 4);
                    }
                }
            }
        }
        if (cameraX >= 1) {
            // For the first 15 frames of each cycle parts 6 and 7 show frame 1 and the side parts
            // 8 and 9 may fire; otherwise both show frame 0.
            if ((frameCounter & 0x3f) < 15) {
                Sprite sprite = group[6];
                spriteGroups[7][7].frame = 1;
                sprite.frame = 1;
                // Pattern is picked once per cycle at phase 0: a random byte under 128 chooses the
                // fanned spread, otherwise aimed shots.
                if ((frameCounter & 0x3f) == 0) {
                    if (nextRandomByte() < 128) {
                        flags[0] = 0;
                    } else {
                        flags[0] = 1;
                    }
                }
                int leftAlive = 0;
                int rightAlive = 0;
                if (group[8].hp > 0) {
                    leftAlive = 1;
                }
                if (group[9].hp > 0) {
                    rightAlive = 1;
                }
                if (flags[0] == 0) {
                    // Volleys at phases 4, 8 and 12, the later two only at higher difficulty.
                    if ((frameCounter & 0x3f) == 4) {
                        for (int k = 0; k < 4; k++) {
                            if (leftAlive != 0) {
                                // Four shots with sideways speed -3, -1, 1 and 3.
                                spawnShot(23, group[8].centerX(), group[8].centerY(), -3 + (k << 1), 4);
                            }
                            if (rightAlive != 0) {
                                spawnShot(23, group[9].centerX(), group[8].centerY(), -3 + (k << 1), 4);
                            }
                        }
                    }
                    if ((frameCounter & 0x3f) == 8 && difficulty >= 1) {
                        for (int k = 0; k < 4; k++) {
                            if (leftAlive != 0) {
                                spawnShot(23, group[8].centerX(), group[8].centerY(), -3 + (k << 1), 4);
                            }
                            if (rightAlive != 0) {
                                spawnShot(23, group[9].centerX(), group[8].centerY(), -3 + (k << 1), 4);
                            }
                        }
                    }
                    if ((frameCounter & 0x3f) == 12 && difficulty == 2) {
                        for (int k = 0; k < 4; k++) {
                            if (leftAlive != 0) {
                                spawnShot(23, group[8].centerX(), group[8].centerY(), -3 + (k << 1), 4);
                            }
                            if (rightAlive != 0) {
                                spawnShot(23, group[9].centerX(), group[8].centerY(), -3 + (k << 1), 4);
                            }
                        }
                    }
                } else {
                    if ((frameCounter & 0x3f) == 4) {
                        if (leftAlive != 0) {
                            spawnAimedShot(23, group[8].centerX(), group[8].centerY(), 4);
                        }
                        if (rightAlive != 0) {
                            spawnAimedShot(23, group[9].centerX(), group[8].centerY(), 4);
                        }
                    }
                    if ((frameCounter & 0x3f) == 8 && difficulty >= 1) {
                        if (leftAlive != 0) {
                            spawnAimedShot(23, group[8].centerX(), group[8].centerY(), 4);
                        }
                        if (rightAlive != 0) {
                            spawnAimedShot(23, group[9].centerX(), group[8].centerY(), 4);
                        }
                    }
                    if ((frameCounter & 0x3f) == 12 && difficulty == 2) {
                        if (leftAlive != 0) {
                            spawnAimedShot(23, group[8].centerX(), group[8].centerY(), 4);
                        }
                        if (rightAlive != 0) {
                            spawnAimedShot(23, group[9].centerX(), group[8].centerY(), 4);
                        }
                    }
                }
            } else {
                Sprite sprite = group[6];
                spriteGroups[7][7].frame = 0;
                sprite.frame = 0;
            }
        }
        // Group 7 positions are reset from the hero at the top of every call, so the shifts of
        // parts 2 and 3 below are offsets for this frame only and never add up. The halves open
        // over phases 0..5, stay 6 px apart through phase 30, close over 31..37 and sit shut from
        // 38 to 63.
        if (cameraX >= 2) {
            // Once part 5 is dead, the halves stay fully open and all firing below is skipped.
            if (group[5].hp == 0) {
                group[2].x -= 6;
                group[3].x += 6;
                return;
            }
            if ((frameCounter & 0x3f) > 5 && ((frameCounter & 0x3f) < 31 || (frameCounter & 0x3f) > 37)) {
                if ((frameCounter & 0x3f) < 31) {
                    group[2].x -= 6;
                    group[3].x += 6;
                    if ((frameCounter & 0x3f) < 14) {
                        if ((frameCounter & 1) == 0) {
                            group[5].frame = 1;
                            spawnShot(23, group[5].centerX(), group[5].y + group[5].height, 0, 4);
                            return;
                        }
                        group[5].frame = 0;
                        return;
                    }
                    if ((frameCounter & 0x3f) > 19 && (frameCounter & 0x3f) < 28) {
                        if ((frameCounter & 1) == 0) {
                            group[5].frame = 1;
                            Sprite sprite;
                            if ((sprite = spawnShot(23, group[5].centerX(), group[5].y + group[5].height, 0, 0)) != null) {
                                sprite.aimAt(player, 4);
                                return;
                            }
                        } else {
                            group[5].frame = 0;
                        }
                    }
                }
            } else {
                // Step is the phase up to 6, then 37 minus the phase, e.g. phase 31 gives 6 and
                // phase 37 gives 0.
                int step;
                if ((step = frameCounter & 0x3f) > 6) {
                    step = 37 - step;
                }
                group[2].x -= step;
                group[3].x += step;
                // On opening, part 5 gets back the hp saved in cameraY.
                if ((frameCounter & 0x3f) == 5) {
                    group[5].hp = cameraY;
                    return;
                }
                // On closing, the hp is parked in cameraY and part 5 set to -1. That value fails
                // every hp > 0 check and the hp == 0 check, so part 5 can't be hit or counted dead
                // while shut. 50 is used when it was already -1.
                if ((frameCounter & 0x3f) == 31) {
                    cameraY = group[5].hp == -1 ? 50 : group[5].hp;
                    group[5].hp = -1;
                    return;
                }
            }
        }
    }

    private void resolveCollisions() {
        // Melee pass only for player kind 3 in aim mode, unpaused, with needsRedraw set, and on 13
        // of every 16 frames (phases 0..12). Each target is tested against two areas from the
        // hitBoxes row for animTick and loses 3 hp per frame while touched.
        if (player.kind == 3 && aimMode && !paused && (frameCounter & 0xf) < 13 && needsRedraw) {
            for (int i = spriteCounts[1] - 1; i >= 0; i--) {
                Sprite sprite;
                if ((sprite = spriteGroups[1][i]).intersects(player.x + hitBoxes[animTick][0], 0, hitBoxes[animTick][1], player.centerY())
                        || sprite.intersects(player.x + hitBoxes[animTick][2], 0, hitBoxes[animTick][3], player.centerY())) {
                    sprite.hp -= 3;
                    // Hit effect is limited to phase 3 of each 16 frames and only while ammo is
                    // positive.
                    if (ammo > 0 && (frameCounter & 0xf) == 3) {
                        spawnHitEffect(15, sprite.centerX(), sprite.centerY(), sprite.vx, sprite.vy);
                    }
                }
            }
            for (int i = spriteCounts[10] - 1; i >= 0; i--) {
                Sprite sprite;
                // Sprites of kind keyRight + 17 can't be hit until their frame reaches 5.
                if (((sprite = spriteGroups[10][i]).kind != keyRight + 17 || sprite.frame >= 5) && (sprite.intersects(player.x + hitBoxes[animTick][0], 0, hitBoxes[animTick][1], player.centerY())
                        || sprite.intersects(player.x + hitBoxes[animTick][2], 0, hitBoxes[animTick][3], player.centerY()))) {
                    sprite.hp -= 3;
                    if (ammo > 0 && (frameCounter & 0xf) == 3) {
                        spawnHitEffect(15, sprite.centerX(), sprite.centerY(), sprite.vx, sprite.vy);
                    }
                }
            }
            for (int i = spriteCounts[6] - 1; i >= 0; i--) {
                Sprite sprite;
                if ((sprite = spriteGroups[6][i]).intersects(player.x + hitBoxes[animTick][0], 0, hitBoxes[animTick][1], player.centerY())
                        || sprite.intersects(player.x + hitBoxes[animTick][2], 0, hitBoxes[animTick][3], player.centerY())) {
                    sprite.hp -= 3;
                    if (ammo > 0 && (frameCounter & 0xf) == 3) {
                        spawnHitEffect(15, sprite.centerX(), sprite.centerY(), sprite.vx, sprite.vy);
                    }
                }
            }
            // Group 7 parts are hit only in phase2 12, only while hp > 0, and through
            // damageByStage instead of direct hp.
            if (phase2 == 12) {
                for (int i = spriteCounts[7] - 1; i >= 0; i--) {
                    Sprite sprite;
                    if (((sprite = spriteGroups[7][i]).intersects(player.x + hitBoxes[animTick][0], 0, hitBoxes[animTick][1], player.centerY())
                            || sprite.intersects(player.x + hitBoxes[animTick][2], 0, hitBoxes[animTick][3], player.centerY())) && sprite.hp > 0) {
                        damageByStage(i, 3);
                        if (ammo > 0 && (frameCounter & 0xf) == 3) {
                            spawnHitEffect(15, sprite.centerX(), sprite.centerY(), sprite.vx, sprite.vy);
                        }
                    }
                }
            }
        }
        // Player shots: each moves, then is tested against groups 1, 10, 6 and, in phase2 12, 7 in
        // that order. The first hit takes the shot's hp as damage and removes the shot, so one
        // shot never damages two targets. Walks backwards because entries are removed inside the
        // loop.
        for (int i = spriteCounts[3] - 1; i >= 0; i--) {
            Sprite sprite;
            (sprite = spriteGroups[3][i]).move();
            sprite.animate();
            if (!sprite.isOffscreen()) {
                int j = spriteCounts[1] - 1;
                search:
                while (true) {
                    if (j < 0) {
                        int m = spriteCounts[10] - 1;
                        Sprite other;
                        while (true) {
                            if (m < 0) {
                                for (int n = spriteCounts[6] - 1; n >= 0; n--) {
                                    Sprite target = spriteGroups[6][n];
                                    if (sprite.collidesWith(target)) {
                                        target.hp -= sprite.hp;
                                        if (ammo > 0) {
                                            spawnHitEffect(15, sprite.centerX(), sprite.centerY(), target.vx, target.vy);
                                        }
                                        removeSprite(3, i);
                                        break search;
                                    }
                                }
                                if (phase2 == 12) {
                                    for (int n = spriteCounts[7] - 1; n >= 0; n--) {
                                        Sprite target = spriteGroups[7][n];
                                        if (sprite.collidesWith(target) && target.hp > 0) {
                                            damageByStage(n, sprite.hp);
                                            if (ammo > 0) {
                                                spawnHitEffect(15, sprite.centerX(), sprite.centerY(), target.vx, target.vy);
                                            }
                                            removeSprite(3, i);
                                            break;
                                        }
                                    }
                                }
                                break search;
                            }
                            if (((other = spriteGroups[10][m]).kind != keyRight + 17 || other.frame >= 5) && sprite.collidesWith(other)) {
                                break;
                            }
                            m--;
                        }
                        other.hp -= sprite.hp;
                        if (ammo > 0) {
                            spawnHitEffect(15, sprite.centerX(), sprite.centerY(), other.vx, other.vy);
                        }
                        removeSprite(3, i);
                        break;
                    }
                    Sprite other = spriteGroups[1][j];
                    if (sprite.collidesWith(other)) {
                        other.hp -= sprite.hp;
                        if (ammo > 0) {
                            spawnHitEffect(15, sprite.centerX(), sprite.centerY(), other.vx, other.vy);
                        }
                        removeSprite(3, i);
                        break;
                    }
                    j--;
                }
            } else {
                // Shots off screen are removed without testing.
                removeSprite(3, i);
            }
        }
        // Enemy shots: bonusTimer or bombCooldown above zero keeps the player from being hit. A
        // hit sets player hp to 0 and consumes the shot; once hp is 0, shots pass through.
        for (int i = spriteCounts[2] - 1; i >= 0; i--) {
            Sprite sprite;
            (sprite = spriteGroups[2][i]).move();
            sprite.animate();
            if (sprite.isOffscreen()) {
                removeSprite(2, i);
            } else if (bonusTimer <= 0 && bombCooldown <= 0 && sprite.collidesWith(player) && player.hp > 0) {
                player.hp = 0;
                removeSprite(2, i);
            }
        }
    }

    // Reads one five-char spawn record from the script and creates the sprite it describes.
    private void readSpawnRecord() {
        // Record layout: char 0 high byte is the type (its low byte is the command runScript
        // read). Char 1 low byte is info: bits 4..6 anim, bits 0..3 param 0. Chars 2 and 3 are
        // signed x and y. Char 4 holds extra in the high byte, level in bits 4..7, variant in bits
        // 0..3.
        int type = textChars[scriptPos] >>> 8;
        scriptPos++;
        int info = textChars[scriptPos] & 0xff;
        scriptPos++;
        short x = (short) textChars[scriptPos];
        scriptPos++;
        short y = (short) textChars[scriptPos];
        scriptPos++;
        int extra = textChars[scriptPos] >>> 8;
        int variant = textChars[scriptPos] & 0xf;
        int level = textChars[scriptPos] >>> 4 & 0xf;
        scriptPos++;
        // All five chars are consumed before any early return, so a skipped spawn keeps scriptPos
        // on the next entry.
        int speed = itemPrices[type];
        // Difficulty 0 halves speed unless it is 1 or less, e.g. 5 becomes 2; difficulty 2 doubles
        // it.
        if (difficulty == 0) {
            if (speed > 1) {
                speed >>= 1;
            }
        } else if (difficulty == 2) {
            speed <<= 1;
        }
        // Chain heads: at most 5, level shifted by difficulty - 1, e.g. difficulty 0 gives level -
        // 1. chainCount advances only once the tail exists too.
        if (activeFlags[type]) {
            if (chainCount == 5) {
                return;
            }
            Sprite sprite;
            if ((sprite = spawnHunter(type, speed, x, y, variant, level + difficulty - 1)) != null) {
                sprite.anim = info >>> 4 & 7;
                sprite.setParam(0, info & 0xf);
                sprite.setParam(2, 0);
                sprite.setParam(1, 0);
                sprite.setParam(3, 0);
                sprite.setParam(4, extra);
                chainHeads[chainCount] = sprite;
                Sprite link;
                if ((link = spawnDebris(fxAnim[type], speed, x, y, variant, level + difficulty - 1)) != null) {
                    chainTails[chainCount] = link;
                    chainCount++;
                    return;
                }
            }
        } else if (isAnimated[type]) {
            // At most 2, and only while group 9 holds 4 or fewer. Count advances even if a link
            // fails, which leaves that chainLinks slot unchanged.
            if (chainCount2 == 2 || spriteCounts[9] + 2 > 6) {
                return;
            }
            Sprite sprite;
            if ((sprite = spawnHunter(type, speed, x, y, variant, level)) != null) {
                sprite.anim = info >>> 4 & 7;
                sprite.setParam(0, info & 0xf);
                sprite.setParam(2, 0);
                sprite.setParam(1, 0);
                sprite.setParam(3, 0);
                sprite.setParam(4, extra);
                chains[chainCount2] = sprite;
                Sprite link;
                if ((link = spawnDebris(16, speed, x, y, variant, level)) != null) {
                    chainLinks[chainCount2 << 1] = link;
                }
                Sprite link2;
                if ((link2 = spawnDebris(16, speed, x, y, variant, level)) != null) {
                    chainLinks[(chainCount2 << 1) + 1] = link2;
                }
                chainCount2++;
                return;
            }
        } else if (isPickup[type]) {
            Sprite sprite;
            if ((sprite = spawnHunter(type, speed, x, y, variant, level)) != null) {
                sprite.anim = info >>> 4 & 7;
                sprite.setParam(0, info & 0xf);
                sprite.setParam(2, 0);
                sprite.setParam(1, 0);
                sprite.setParam(3, 0);
                sprite.setParam(4, extra);
                return;
            }
        } else {
            // Type 18 sets the anchor: variant 1 takes its y, any other variant its x. The anchor
            // is set even when no sprite spawns.
            if (type == 18) {
                Sprite sprite;
                if ((sprite = spawnHunter(type, speed, x, y, variant, level)) != null) {
                    sprite.anim = info >>> 4 & 7;
                    sprite.setParam(0, info & 0xf);
                    sprite.setParam(2, 0);
                    sprite.setParam(1, 0);
                    sprite.setParam(3, 0);
                    sprite.setParam(4, extra);
                }
                anchorMode = variant;
                if (variant == 1) {
                    anchorX = y;
                    return;
                }
                anchorX = x;
                return;
            }
            Sprite sprite;
            // Only chain heads and these plain enemies get the difficulty-shifted level.
            if ((sprite = spawnEnemy(type, speed, x, y, variant, level + difficulty - 1)) != null) {
                sprite.anim = info >>> 4 & 7;
                sprite.setParam(0, info & 0xf);
                sprite.setParam(2, 0);
                sprite.setParam(1, 0);
                sprite.setParam(3, 0);
                sprite.setParam(4, extra);
            }
        }
    }

    private void runScript() {
        countdown++;
        // keyCount moves by frameDelay each frame; an entry fires once its timestamp is no more
        // than keyCount.
        keyCount -= frameDelay;
        // Needs at least two chars left: a timestamp and a command.
        if (scriptPos >= textChars.length - 1) {
            return;
        }
        while (true) {
            // Entries are a timestamp then a command. The first entry not yet due ends this
            // frame's pass, so entries must be in time order.
            if (textChars[scriptPos] > keyCount) {
                return;
            }
            scriptPos++;
            char command;
            switch ((command = textChars[scriptPos]) & 0xff) {
                case 1:
                    {
                        // Command 1: the high byte picks a 4-byte record in fileBuffer, e.g. 3
                        // gives base 12; its first two bytes become hitCount and frameDelay.
                        int base = textChars[scriptPos] >>> 8 << 2;
                        scriptPos++;
                        hitCount = fileBuffer[base];
                        frameDelay = fileBuffer[base + 1];
                        continue;
                    }
                case 2:
                    // scriptPos still points at the command char, which readSpawnRecord reads as
                    // char 0.
                    readSpawnRecord();
                    continue;
                default:
                    continue;
            }
        }
    }

    // Word-wraps and draws the text; with storeLines set it also records line starts and colour changes.
    private final void drawTextLines(char[] chars, int end, int start, int drawX, int drawY, int maxWidth, int height, boolean storeLines) {
        int pos;
        int lineStart;
        // Layout pass: stores the text length in difficulty2, resets the line and colour tables
        // and counts lines from 0.
        if (storeLines) {
            this.difficulty2 = end;
            pos = 0;
            lineStart = 0;
        } else {
            lineStart = pos = lineStarts[start];
        }
        int lineWidth = 0;
        // E.g. height 80 with bottomLine 16 shows 5 lines.
        int visibleLines = height / bottomLine;
        int line = storeLines ? 0 : start;
        if (!storeLines) {
            // Drawing stops at the first line past the window, bounded by the total line count
            // kept in delayFrames by the last layout.
            end = Math.min(lineStarts[Math.min(delayFrames, start + Math.min(delayFrames, visibleLines))], end);
            // Replays colour changes before the first drawn char so the colour matches the layout.
            for (int k = 0; k < colorChanges[colorChanges.length - 1] && pos > colorChanges[k << 1]; k++) {
                graphics.setColor(colorChanges[(k << 1) + 1]);
            }
        } else {
            lineStarts[0] = 0;
            // The last slot of colorChanges counts the (position, colour) pairs stored before it,
            // so n changes need 2n + 1 slots.
            colorChanges[colorChanges.length - 1] = 0;
        }
        int atLineStart = 1;
        int wordStart = 1;
        while (pos < end) {
            int lineY = drawY + bottomLine * (line - start);
            char ch = chars[pos];
            // At each word start the whole word is measured. If it would overflow a line that
            // already has text, the line breaks before the word; a word too long for an empty line
            // is split by the per-char check below.
            if (wordStart != 0) {
                int w = lineWidth;
                int p = pos;
                while (p < end && w <= maxWidth) {
                    if (chars[p] != ' ' && chars[p] != '\n') {
                        w += this.font.charWidth(chars[p]);
                        p++;
                        continue;
                    }
                    wordStart = 0;
                    if (w > 0) {
                        atLineStart = 0;
                    }
                    break;
                }
                if (w > maxWidth && atLineStart == 0) {
                    if (line >= start && line < start + visibleLines && pos > lineStart) {
                        graphics.drawChars(chars, lineStart, pos - lineStart, drawX, lineY, 0);
                    }
                    line++;
                    if (storeLines) {
                        lineStarts[line] = pos;
                    }
                    lineWidth = 0;
                    lineStart = pos;
                    atLineStart = 1;
                    wordStart = 1;
                    continue;
                }
            }
            if (ch == '\n') {
                if (line >= start && line < start + visibleLines && pos > lineStart) {
                    graphics.drawChars(chars, lineStart, pos - lineStart, drawX, lineY, 0);
                }
                line++;
                pos++;
                if (storeLines) {
                    lineStarts[line] = pos;
                }
                lineWidth = 0;
                lineStart = pos;
                atLineStart = 1;
                wordStart = 1;
                continue;
            }
            // '$' followed by a letter selects a palette colour
            if (ch == '$') {
                pos++;
                // Index is the letter minus 'a', so "$a" picks palette entry 0; both chars are
                // left out of the drawn line.
                graphics.setColor(colorPalette[chars[pos] - 97]);
                lineStart = pos + 1;
                if (storeLines) {
                    colorChanges[colorChanges[colorChanges.length - 1] << 1] = pos;
                    colorChanges[(colorChanges[colorChanges.length - 1] << 1) + 1] = colorPalette[chars[pos] - 97];
                    colorChanges[colorChanges.length - 1]++;
                }
            } else {
                if (ch == ' ') {
                    // Spaces at a line start are neither drawn nor counted in its width.
                    if (atLineStart != 0) {
                        lineStart++;
                        lineWidth -= this.font.charWidth(ch);
                    }
                    wordStart = 1;
                }
                lineWidth += this.font.charWidth(ch);
            }
            // Breaks before the current char, which is not consumed and starts the next line.
            if (lineWidth > maxWidth) {
                if (line >= start && line < start + visibleLines) {
                    graphics.drawChars(chars, lineStart, pos - lineStart, drawX, lineY, 0);
                }
                line++;
                if (storeLines) {
                    lineStarts[line] = pos;
                }
                lineWidth = 0;
                lineStart = pos;
                atLineStart = 1;
                continue;
            }
            pos++;
        }
        if (pos > lineStart) {
            if (line >= start && line < start + visibleLines) {
                graphics.drawChars(chars, lineStart, pos - lineStart, drawX, drawY + bottomLine * (line - start), 0);
            }
            line++;
            if (storeLines) {
                lineStarts[line] = pos;
            }
        }
        if (storeLines) {
            // Total lines, used to bound later drawing passes; lineStarts needs room for this
            // count plus one.
            delayFrames = line;
        }
    }

    private final void drawText(String s, int start, int drawX, int drawY, int maxWidth, int height) {
        char[] chars;
        int length = (chars = s.toCharArray()).length;
        boolean storeLines;
        // Layout is redone only when the length differs from the last laid-out text or its first
        // 10 chars differ from statusText.
        if ((storeLines = difficulty2 != length || length > 10 && statusText.compareTo(s.substring(0, 10)) != 0) && length > 10) {
            statusText = s.substring(0, 10);
        }
        drawTextLines(chars, length, start, drawX, drawY, maxWidth, height, storeLines);
    }

    private void loadTitleImages() {
        cachedImages = new Image[5];
        try {
            // "/tt" holds 5 images, each preceded by its byte size as a short.
            InputStream resourceAsStream = getClass().getResourceAsStream("/tt");
            byte[] data = null;
            for (int i = 0; i < 5; i++) {
                short size = readShort(resourceAsStream);
                // One buffer is reused and only grown for a larger image.
                if (data == null || data.length < size) {
                    data = new byte[size];
                }
                resourceAsStream.read(data, 0, size);
                cachedImages[i] = Image.createImage(data, 0, size);
            }
            resourceAsStream.close();
            return;
        } catch (Exception exception) {
            Exception copy = exception;
            exception.printStackTrace();
            return;
        }
    }

    private void loadUiImages() {
        backgroundImages = new Image[16];
        try {
            // "/ui" holds 16 images in the same size-prefixed form.
            InputStream resourceAsStream = getClass().getResourceAsStream("/ui");
            byte[] data = null;
            for (int i = 0; i < 16; i++) {
                short size = readShort(resourceAsStream);
                if (data == null || data.length < size) {
                    data = new byte[size];
                }
                resourceAsStream.read(data, 0, size);
                backgroundImages[i] = Image.createImage(data, 0, size);
            }
            resourceAsStream.close();
            return;
        } catch (Exception exception) {
            Exception copy = exception;
            exception.printStackTrace();
            return;
        }
    }

}
