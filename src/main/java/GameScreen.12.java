import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas that also runs as its own Runnable. Beams and drops are drawn on a 128x116 play
 * area, and the scrolling band is drawn on a 128x144 buffer.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Four held-key flags. hideNotify clears them all.
     */
    private boolean[] keyStates2 = new boolean[4];
    private int phase2;                // 游戏主状态
    private Graphics graphics;               // 主图形上下文
    private Graphics bufferGraphics;
    private int stageIndex;               // 当前关卡/场景索引
    private int ammo;
    public static int frameDelay;
    public static int typeBase;               // 精灵类型ID基址
    public static int scrollX;
    public static int scrollY;
    private boolean needsRedraw;
    private int animFrame;
    private Sprite[][] spriteGroups;           // 精灵对象池：[组][序号]
    private int[] spriteCounts;             // 每类精灵池的激活对象数量
    private Sprite player;
    private Sprite enemySprite;
    private Sprite bulletSprite;
    private boolean blink;
    private final int[][] attackTable2;
    private int lives;
    private int bonusTimer;
    private int bombCooldown;
    private int animPhase;
    public final byte[] rawData;
    private final boolean[] activeFlags;          // 精灵类型激活标记：[类型 - typeBase]
    private Image[] foregroundImages;          // 绘制用图片资源
    private int musicTempo;
    private int musicVolume;
    private final int[] stageModes;            // 关卡模式表：[关卡]
    private int offsetY;             // Y轴绘制偏移
    private int cursorIndex;
    private boolean paused;
    private boolean aimMode;
    private int frameCounter;              // 游戏内帧计数器
    public static short[] animX;
    public static short[] animY;
    public static short[] animHeight;
    public static Image[] images;
    private final int[] barWidths;              // 掉落物绘制X偏移：[类型]
    private final int[] barHeights;              // 掉落物绘制Y偏移：[类型]
    private final int[] clipWidths;           // 裁剪宽度表
    private final int[] clipHeights;          // 裁剪高度表
    private final int[] imageIndexes;           // 图片索引号
    private int blinkTimer;             // 当前掉落物数量
    private int[] dropX;             // 掉落物X坐标
    private int[] dropY;             // 掉落物Y坐标
    private int[] dropFrame;             // 掉落物图片变体
    private int[] dropSpeed;             // 掉落物下落速度
    private int[] dropType;             // 掉落物类型

    /**
     * Draws overlays onto the play area. Layer 0 draws the 10-pixel frames for the player and
     * group 1 plus the drops. Layer 1 draws group 10. Nothing is drawn while ammo is 1 or less,
     * and the clip is restored afterwards.
     */
    private void renderLayer(int layer) {
        if (ammo <= 1) {
            return;
        }
        int[] saved = saveClipState();
        switch (layer) {
            case 0: {
                if (blink) {
                    // The clip height is cut so nothing spills below y 116. For example, posY 85
                    // gives a top of 110 and a height of 116 - 110 = 6.
                    graphics.setClip(player.posX + 25, player.posY + 25, 10, player.posY + 25 + 10 > 116 ? 116 - player.posY - 25 : 10);
                    // foregroundImages[0] is a strip of 10-pixel columns. player.kind picks the
                    // column, while group 1 sprites always use column 4 (offset 40).
                    graphics.drawImage(foregroundImages[0], player.posX + 25 - 10 * player.kind, player.posY + 25, 0);
                }
                Sprite[] sprites = spriteGroups[1];
                for (int idx = spriteCounts[1] - 1; idx >= 0; idx--) {
                    // Only kinds up to typeBase + 3 are drawn, and only when the drawn top-left
                    // lies inside the play area.
                    if (sprites[idx].kind <= typeBase + 3 && sprites[idx].posX + 25 < 128 && sprites[idx].posY + 25 < 116) {
                        graphics.setClip(sprites[idx].posX + 25, sprites[idx].posY + 25, 10, sprites[idx].posY + 25 + 10 > 116 ? 116 - sprites[idx].posY - 25 : 10);
                        graphics.drawImage(foregroundImages[0], sprites[idx].posX + 25 - 40, sprites[idx].posY + 25, 0);
                    }
                }
                // Drops use the whole play-area clip because each one is drawn in full.
                graphics.setClip(0, 0, 128, 116);
                for (int idx = 0; idx < blinkTimer; idx++) {
                    if (dropX[idx] + barWidths[dropType[idx]] < 128 && dropY[idx] + barHeights[dropType[idx]] < 116) {
                        graphics.drawImage(foregroundImages[10 + dropFrame[idx]], dropX[idx] + barWidths[dropType[idx]], dropY[idx] + barHeights[dropType[idx]], 0);
                    }
                }
                break;
            }
            case 1: {
                Sprite[] sprites = spriteGroups[10];
                for (int idx = 0; idx < spriteCounts[10]; idx++) {
                    // activeFlags is indexed by kind - typeBase, so every kind in group 10 must be
                    // at least typeBase and fall within the table.
                    if (activeFlags[sprites[idx].kind - typeBase] && sprites[idx].posX + 2 < 128 && sprites[idx].posY + 0 + 2 < 116) {
                        // Kind typeBase + 4 uses slot 0 of the clip tables. Every other kind uses
                        // slot 1.
                        int slot = sprites[idx].kind == typeBase + 4 ? 0 : 1;
                        graphics.setClip(sprites[idx].posX + 2, sprites[idx].posY + 0 + 2, clipWidths[slot], clipHeights[slot]);
                        // frame >> 1 holds each animation column for two frame values. For
                        // example, frame 5 shows column 2.
                        graphics.drawImage(foregroundImages[imageIndexes[slot]], sprites[idx].posX + 2 - (sprites[idx].frame >> 1) * clipWidths[slot], sprites[idx].posY + 0 + 2, 0);
                    }
                }
                break;
            }
            default:
                break;
        }
        restoreClipState(saved);
    }

    // 纵向循环卷动：跨越144像素边界时分两段绘制
    private void drawScrollingBand(int x, int shift) {
        // A negative shift is clamped to zero.
        if (shift < 0) {
            shift = 0;
        }
        if (musicTempo + offsetY - musicVolume + shift + 30 < 144) {
            // The clip starts at musicTempo, leaving the rows above it to the wrapped copy.
            bufferGraphics.setClip(0, musicTempo, 128, 144 - musicTempo);
            bufferGraphics.drawImage(foregroundImages[3], x, musicTempo + offsetY - musicVolume + shift, 0);
        } else if (musicTempo + offsetY - musicVolume + shift < 144 && musicTempo + offsetY - musicVolume + shift + 30 >= 144 && shift + 30 + offsetY - musicVolume < 144) {
            bufferGraphics.setClip(0, 0, 128, 144);
            bufferGraphics.drawImage(foregroundImages[3], x, musicTempo + offsetY - musicVolume + shift, 0);
            bufferGraphics.drawImage(foregroundImages[3], x, musicTempo + offsetY - musicVolume + shift - 144, 0);
        } else {
            // A band that has fully wrapped is drawn only above musicTempo.
            bufferGraphics.setClip(0, 0, 128, musicTempo);
            bufferGraphics.drawImage(foregroundImages[3], x, musicTempo + offsetY - musicVolume + shift - 144, 0);
        }
        // This restores the full 128x144 buffer clip so later draws are not cut off.
        bufferGraphics.setClip(0, 0, 128, 144);
    }

    private void checkHits() {
        if (enemySprite.kind != 4 || !needsRedraw || paused) {
            return;
        }
        boolean hitPlayer = false;
        boolean hitBullet = false;
        switch (animPhase) {
            case 0:
                // Phase 0 runs a 64-frame cycle. The first beam can hit on frames 3..12 and the
                // second on 35..44, which are the frames where fireShots draws each beam as a glow
                // bar. Phases 1 and 2 shorten the cycle to 32 and 16 frames, and both beams are
                // live at once.
                if ((frameCounter & 63) >= 3 && (frameCounter & 63) <= 12) {
                    hitPlayer = true;
                    break;
                }
                if ((frameCounter & 63) >= 35 && (frameCounter & 63) <= 44) {
                    hitBullet = true;
                }
                break;
            case 1:
                if ((frameCounter & 31) >= 3 && (frameCounter & 31) <= 12) {
                    hitBullet = true;
                    hitPlayer = true;
                }
                break;
            case 2:
                if ((frameCounter & 15) >= 3 && (frameCounter & 15) <= 12) {
                    hitBullet = true;
                    hitPlayer = true;
                }
                break;
            default:
                break;
        }
        boolean anyHit = false;
        Sprite[] sprites = spriteGroups[1];
        for (int idx = spriteCounts[1] - 1; idx >= 0; idx--) {
            // There is one flag per target, so a target overlapped by both beams loses only one
            // health point this frame.
            boolean hit = false;
            if (hitPlayer) {
                switch (enemySprite.edge) {
                    case 0:
                        // A beam strip is 7 pixels wide, the same as the glow bar, centred on the
                        // shooter. It runs from the shooter to the screen edge: edge 0 up to y 0,
                        // edge 2 down to y 116, edge 6 left to x 0, edge 5 right to x 128.
                        if (sprites[idx].overlaps(enemySprite.centerX() - 3, 0, 7, enemySprite.posY)) {
                            hit = true;
                        }
                        break;
                    case 2:
                        if (sprites[idx].overlaps(enemySprite.centerX() - 3, enemySprite.posY + enemySprite.size, 7, 116 - enemySprite.posY - enemySprite.size)) {
                            hit = true;
                        }
                        break;
                    case 6:
                        if (sprites[idx].overlaps(0, enemySprite.centerY() - 3, enemySprite.posX, 7)) {
                            hit = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (hitBullet) {
                switch (bulletSprite.edge) {
                    case 0:
                        if (sprites[idx].overlaps(bulletSprite.centerX() - 3, 0, 7, bulletSprite.posY)) {
                            hit = true;
                        }
                        break;
                    case 2:
                        if (sprites[idx].overlaps(bulletSprite.centerX() - 3, bulletSprite.posY + bulletSprite.size, 7, 116 - bulletSprite.posY - bulletSprite.size)) {
                            hit = true;
                        }
                        break;
                    case 5:
                        if (sprites[idx].overlaps(bulletSprite.posX + bulletSprite.size, bulletSprite.centerY() - 3, 128 - bulletSprite.posX - bulletSprite.size, 7)) {
                            hit = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (hit) {
                // Health drops by one on every frame of overlap, so a full ten-frame hit window
                // can cost ten points.
                sprites[idx].health--;
                // While ammo is positive, effect 15 spawns at most once per 8 frames, on frames
                // whose low three bits are 3.
                if (ammo > 0 && (frameCounter & 7) == 3) {
                    spawnFromSprite(15, sprites[idx]);
                }
            }
        }
        Sprite[] others = spriteGroups[10];
        for (int idx = spriteCounts[10] - 1; idx >= 0; idx--) {
            // Sprites of kind typeBase + 17 are skipped until their hit count reaches 5.
            if (others[idx].kind != typeBase + 17 || others[idx].hits >= 5) {
                boolean hit = false;
                if (hitPlayer) {
                    switch (enemySprite.edge) {
                        case 0:
                            if (others[idx].overlaps(enemySprite.centerX() - 3, 0, 7, enemySprite.posY)) {
                                hit = true;
                            }
                            break;
                        case 2:
                            if (others[idx].overlaps(enemySprite.centerX() - 3, enemySprite.posY + enemySprite.size, 7, 116 - enemySprite.posY - enemySprite.size)) {
                                hit = true;
                            }
                            break;
                        case 6:
                            if (others[idx].overlaps(0, enemySprite.centerY() - 3, enemySprite.posX, 7)) {
                                hit = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (hitBullet) {
                    switch (bulletSprite.edge) {
                        case 0:
                            if (others[idx].overlaps(bulletSprite.centerX() - 3, 0, 7, bulletSprite.posY)) {
                                hit = true;
                            }
                            break;
                        case 2:
                            if (others[idx].overlaps(bulletSprite.centerX() - 3, bulletSprite.posY + bulletSprite.size, 7, 116 - bulletSprite.posY - bulletSprite.size)) {
                                hit = true;
                            }
                            break;
                        case 5:
                            if (others[idx].overlaps(bulletSprite.posX + bulletSprite.size, bulletSprite.centerY() - 3, 128 - bulletSprite.posX - bulletSprite.size, 7)) {
                                hit = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (hit) {
                    others[idx].health--;
                    if (ammo > 0 && (frameCounter & 7) == 3) {
                        spawnFromSprite(15, others[idx]);
                    }
                }
            }
        }
        // Group 7 is only hit in phase 12, and only while its health is above zero. Each
        // overlapping beam calls damageByStage separately, so two beams can damage the same sprite
        // twice in one frame.
        if (phase2 == 12) {
            Sprite[] extra = spriteGroups[7];
            for (int idx = spriteCounts[7] - 1; idx >= 0; idx--) {
                if (hitPlayer) {
                    switch (enemySprite.edge) {
                        case 0:
                            if (extra[idx].overlaps(enemySprite.centerX() - 3, 0, 7, enemySprite.posY) && extra[idx].health > 0) {
                                damageByStage(idx, 1);
                            }
                            break;
                        case 2:
                            if (extra[idx].overlaps(enemySprite.centerX() - 3, enemySprite.posY + enemySprite.size, 7, 116 - enemySprite.posY - enemySprite.size) && extra[idx].health > 0) {
                                damageByStage(idx, 1);
                            }
                            break;
                        case 6:
                            if (extra[idx].overlaps(0, enemySprite.centerY() - 3, enemySprite.posX, 7) && extra[idx].health > 0) {
                                damageByStage(idx, 1);
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (hitBullet) {
                    switch (bulletSprite.edge) {
                        case 0:
                            if (extra[idx].overlaps(bulletSprite.centerX() - 3, 0, 7, bulletSprite.posY) && extra[idx].health > 0) {
                                damageByStage(idx, 1);
                            }
                            break;
                        case 2:
                            if (extra[idx].overlaps(bulletSprite.centerX() - 3, bulletSprite.posY + bulletSprite.size, 7, 116 - bulletSprite.posY - bulletSprite.size) && extra[idx].health > 0) {
                                damageByStage(idx, 1);
                            }
                            break;
                        case 5:
                            if (extra[idx].overlaps(bulletSprite.posX + bulletSprite.size, bulletSprite.centerY() - 3, 128 - bulletSprite.posX - bulletSprite.size, 7) && extra[idx].health > 0) {
                                damageByStage(idx, 1);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void fireShots() {
        if (enemySprite.kind != 4 || !aimMode || paused || !needsRedraw) {
            return;
        }
        // Side 1 draws only the first shooter, side 2 only the second, and side 3 both. Side 0
        // draws nothing.
        int side = 0;
        switch (animPhase) {
            case 0:
                if ((frameCounter & 63) <= 15) {
                    side = 1;
                    break;
                }
                if ((frameCounter & 63) >= 32 && (frameCounter & 63) <= 47) {
                    side = 2;
                }
                break;
            case 1:
                if ((frameCounter & 31) <= 15) {
                    side = 3;
                }
                break;
            case 2:
                side = 3;
                break;
            default:
                break;
        }
        switch (side) {
            case 1:
                // Each 16-frame slice has three stages. Frames 0..2 show charge columns 0..2.
                // Frames 3..12 show the glow bar, switching between its two looks every frame.
                // Frames 13..15 show tail columns 0..2. For example, frameCounter 45 gives slice
                // position 13, so tail column 0 is drawn.
                if ((frameCounter & 15) <= 2) {
                    drawShotSegment(0, frameCounter & 15, 0, enemySprite.edge);
                    return;
                }
                if ((frameCounter & 15) <= 12) {
                    drawShotSegment(1, frameCounter & 1, 0, enemySprite.edge);
                    return;
                }
                drawShotSegment(2, (frameCounter & 15) - 13, 0, enemySprite.edge);
                return;
            case 2:
                if ((frameCounter & 15) <= 2) {
                    drawShotSegment(0, frameCounter & 15, 1, bulletSprite.edge);
                    return;
                }
                if ((frameCounter & 15) <= 12) {
                    drawShotSegment(1, frameCounter & 1, 1, bulletSprite.edge);
                    return;
                }
                drawShotSegment(2, (frameCounter & 15) - 13, 1, bulletSprite.edge);
                return;
            case 3:
                if ((frameCounter & 15) <= 2) {
                    drawShotSegment(0, frameCounter & 15, 0, enemySprite.edge);
                    drawShotSegment(0, frameCounter & 15, 1, bulletSprite.edge);
                    return;
                }
                if ((frameCounter & 15) <= 12) {
                    drawShotSegment(1, frameCounter & 1, 0, enemySprite.edge);
                    drawShotSegment(1, frameCounter & 1, 1, bulletSprite.edge);
                    return;
                }
                drawShotSegment(2, (frameCounter & 15) - 13, 0, enemySprite.edge);
                drawShotSegment(2, (frameCounter & 15) - 13, 1, bulletSprite.edge);
                break;
            default:
                break;
        }
    }

    /**
     * The kind argument picks the stage: 0 charge, 1 glow bar, 2 tail. playerIndex 0 draws from
     * enemySprite and any other value from bulletSprite. The clip is saved and restored, so the
     * caller's clip is unchanged.
     */
    private void drawShotSegment(int kind, int offset, int playerIndex, int side) {
        // Images are loaded here on first use because this can run before foregroundImages exists.
        if (enemySprite.kind == 4 && foregroundImages == null) {
            loadIntroImages();
        }
        int[] saved = saveClipState();
        switch (kind) {
            case 0:
                if (playerIndex == 0) {
                    switch (side) {
                        case 0:
                            graphics.setClip(enemySprite.posX, enemySprite.posY - 24, 12, 24);
                            // The charge sheet is laid out in 12-pixel columns. The offset picks a
                            // column, and the 12x24 clip shows only that column.
                            graphics.drawImage(foregroundImages[4], enemySprite.posX - offset * 12, enemySprite.posY - 24, 0);
                            break;
                        case 2:
                            graphics.setClip(enemySprite.posX, enemySprite.posY + enemySprite.size, 12, 24);
                            drawTransformedImage(foregroundImages[4], enemySprite.posX - offset * 12, enemySprite.posY + enemySprite.size, 2);
                            break;
                        case 6:
                            graphics.setClip(enemySprite.posX - 24, enemySprite.posY, 24, 12);
                            // For edge 6 the offset counts from the far end, (2 - offset) * 12, so
                            // offset 0 shifts the image up 24 pixels.
                            drawTransformedImage(foregroundImages[4], enemySprite.posX - 24, enemySprite.posY - (2 - offset) * 12, 6);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                switch (side) {
                    case 0:
                        graphics.setClip(bulletSprite.posX, bulletSprite.posY - 24, 12, 24);
                        graphics.drawImage(foregroundImages[4], bulletSprite.posX - offset * 12, bulletSprite.posY - 24, 0);
                        break;
                    case 2:
                        graphics.setClip(bulletSprite.posX, bulletSprite.posY + bulletSprite.size, 12, 24);
                        drawTransformedImage(foregroundImages[4], bulletSprite.posX - offset * 12, bulletSprite.posY + bulletSprite.size, 2);
                        break;
                    case 5:
                        graphics.setClip(bulletSprite.posX + bulletSprite.size, bulletSprite.posY, 24, 12);
                        drawTransformedImage(foregroundImages[4], bulletSprite.posX + bulletSprite.size, bulletSprite.posY - offset * 12, 5);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                if (playerIndex == 0) {
                    switch (side) {
                        case 0:
                            drawGlowBar(enemySprite.centerX() - 4, enemySprite.posY - 7, 0, offset);
                            break;
                        case 2:
                            drawGlowBar(enemySprite.centerX() - 4, enemySprite.posY + enemySprite.size, 8, offset);
                            break;
                        case 6:
                            drawGlowBar(enemySprite.posX - 7, enemySprite.centerY() - 4, 12, offset);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                switch (side) {
                    case 0:
                        drawGlowBar(bulletSprite.centerX() - 4, bulletSprite.posY - 7, 0, offset);
                        break;
                    case 2:
                        drawGlowBar(bulletSprite.centerX() - 4, bulletSprite.posY + bulletSprite.size, 8, offset);
                        break;
                    case 5:
                        drawGlowBar(bulletSprite.posX + bulletSprite.size, enemySprite.centerY() - 4, 4, offset);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                if (playerIndex == 0) {
                    switch (side) {
                        case 0:
                            graphics.setClip(enemySprite.posX + 4, enemySprite.posY - 88, 4, 88);
                            // The tail sheet uses 4-pixel columns inside an 88-pixel-long clip,
                            // placed 4 pixels in from the shooter's edge.
                            graphics.drawImage(foregroundImages[5], enemySprite.posX + 4 - offset * 4, enemySprite.posY - 88, 0);
                            break;
                        case 2:
                            graphics.setClip(enemySprite.posX + 4, enemySprite.posY + enemySprite.size, 4, 88);
                            drawTransformedImage(foregroundImages[5], enemySprite.posX + 4 - offset * 4, enemySprite.posY + enemySprite.size, 2);
                            break;
                        case 6:
                            graphics.setClip(enemySprite.posX - 88, enemySprite.posY + 4, 88, 4);
                            drawTransformedImage(foregroundImages[5], enemySprite.posX - 88, enemySprite.posY + 4 - (2 - offset) * 4, 6);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                switch (side) {
                    case 0:
                        graphics.setClip(bulletSprite.posX + 4, bulletSprite.posY - 88, 4, 88);
                        graphics.drawImage(foregroundImages[5], bulletSprite.posX + 4 - offset * 4, bulletSprite.posY - 88, 0);
                        break;
                    case 2:
                        graphics.setClip(bulletSprite.posX + 4, bulletSprite.posY + bulletSprite.size, 4, 88);
                        drawTransformedImage(foregroundImages[5], bulletSprite.posX + 4 - offset * 4, bulletSprite.posY + bulletSprite.size, 2);
                        break;
                    case 5:
                        graphics.setClip(bulletSprite.posX + bulletSprite.size, bulletSprite.posY + 4, 88, 4);
                        drawTransformedImage(foregroundImages[5], bulletSprite.posX + bulletSprite.size, bulletSprite.posY + 4 - offset * 4, 5);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        restoreClipState(saved);
    }

    /**
     * The style sets the direction: 0 up to y 0, 4 right to x 128, 8 down to y 116, 12 left to x
     * 0. Here x,y is the top-left of a 7x7 cap. With dir 0 the bar has three nested layers: a
     * 5-wide bar in 0x0059FF, a 3-wide bar in 0x00FFFF and a 1-pixel core line in 0xFAFFFF. Any
     * other dir draws only a 3-wide outer bar and the core line, so alternating dir makes the beam
     * pulse.
     */
    private void drawGlowBar(int x, int y, int style, int dir) {
        switch (style) {
            case 0:
                if (dir == 0) {
                    graphics.setColor(23039);
                    // A 359-degree filled arc serves as the round cap.
                    graphics.fillArc(x, y, 7, 7, 0, 359);
                    graphics.fillRect(x + 1, 0, 5, y);
                    graphics.setColor(65535);
                    graphics.fillArc(x + 1, y, 5, 5, 0, 359);
                    graphics.fillRect(x + 2, 0, 3, y);
                    graphics.setColor(16449535);
                    graphics.fillArc(x + 2, y, 3, 3, 0, 359);
                    graphics.drawLine(x + 3, 0, x + 3, y);
                    return;
                }
                graphics.setColor(23039);
                graphics.fillArc(x, y, 7, 7, 0, 359);
                graphics.fillRect(x + 2, 0, 3, y);
                graphics.setColor(65535);
                graphics.fillArc(x + 1, y, 5, 5, 0, 359);
                graphics.setColor(16449535);
                graphics.fillArc(x + 2, y, 3, 3, 0, 359);
                graphics.drawLine(x + 3, 0, x + 3, y);
                return;
            case 4:
                if (dir == 0) {
                    graphics.setColor(23039);
                    graphics.fillArc(x, y, 7, 7, 0, 359);
                    graphics.fillRect(x + 7, y + 1, 128 - x - 7, 5);
                    graphics.setColor(65535);
                    graphics.fillArc(x + 2, y + 1, 5, 5, 0, 359);
                    graphics.fillRect(x + 7, y + 2, 128 - x - 7, 3);
                    graphics.setColor(16449535);
                    graphics.fillArc(x + 4, y + 2, 3, 3, 0, 359);
                    graphics.drawLine(x + 7, y + 3, 128, y + 3);
                    return;
                }
                graphics.setColor(23039);
                graphics.fillArc(x, y, 7, 7, 0, 359);
                graphics.fillRect(x + 7, y + 2, 128 - x - 7, 3);
                graphics.setColor(65535);
                graphics.fillArc(x + 2, y + 1, 5, 5, 0, 359);
                graphics.setColor(16449535);
                graphics.fillArc(x + 4, y + 2, 3, 3, 0, 359);
                graphics.drawLine(x + 7, y + 3, 128, y + 3);
                break;
            case 8:
                if (dir == 0) {
                    graphics.setColor(23039);
                    graphics.fillArc(x, y, 7, 7, 0, 359);
                    graphics.fillRect(x + 1, 0 + y + 7, 5, 116 - y - 7);
                    graphics.setColor(65535);
                    graphics.fillArc(x + 1, y + 2, 5, 5, 0, 359);
                    graphics.fillRect(x + 2, 0 + y + 7, 3, 116 - y - 7);
                    graphics.setColor(16449535);
                    graphics.fillArc(x + 2, y + 4, 3, 3, 0, 359);
                    graphics.drawLine(x + 3, 0 + y + 7, x + 3, 116);
                    return;
                }
                graphics.setColor(23039);
                graphics.fillArc(x, y, 7, 7, 0, 359);
                graphics.fillRect(x + 2, 0 + y + 7, 3, 116 - y - 7);
                graphics.setColor(65535);
                graphics.fillArc(x + 1, y + 2, 5, 5, 0, 359);
                graphics.setColor(16449535);
                graphics.fillArc(x + 2, y + 4, 3, 3, 0, 359);
                graphics.drawLine(x + 3, 0 + y + 7, x + 3, 116);
                return;
            case 12:
                if (dir == 0) {
                    graphics.setColor(23039);
                    graphics.fillArc(x, y, 7, 7, 0, 359);
                    graphics.fillRect(0, y + 1, x, 5);
                    graphics.setColor(65535);
                    graphics.fillArc(x, y + 1, 5, 5, 0, 359);
                    graphics.fillRect(0, y + 2, x, 3);
                    graphics.setColor(16449535);
                    graphics.fillArc(x, y + 2, 3, 3, 0, 359);
                    graphics.drawLine(0, y + 3, x, y + 3);
                    return;
                }
                graphics.setColor(23039);
                graphics.fillArc(x, y, 7, 7, 0, 359);
                graphics.fillRect(0, y + 2, x, 3);
                graphics.setColor(65535);
                graphics.fillArc(x, y + 1, 5, 5, 0, 359);
                graphics.setColor(16449535);
                graphics.fillArc(x, y + 2, 3, 3, 0, 359);
                graphics.drawLine(0, y + 3, x, y + 3);
                return;
            default:
                break;
        }
    }

    /**
     * At most five drops exist at once, and calls made while full do nothing. A new drop starts at
     * y -54, above the play area, and falls into view.
     */
    private void spawnDrop() {
        if (blinkTimer < 5) {
            dropX[blinkTimer] = (nextRandomByte() >> 1) - 5;
            dropY[blinkTimer] = -54;
            dropFrame[blinkTimer] = nextRandomByte() % 3;
            // The speed is 2 plus the random value shifted right by 6.
            dropSpeed[blinkTimer] = (nextRandomByte() >> 6) + 2;
            // In phase 12, on stages whose mode is 2, every drop is type 0.
            if (phase2 == 12 && stageModes[stageIndex] == 2) {
                dropType[blinkTimer] = 0;
            } else {
                dropType[blinkTimer] = nextRandomByte() >> 7;
            }
            blinkTimer++;
        }
    }

    private void moveDrops() {
        // A removed drop is replaced by the last live drop. Iterating downward means the moved
        // drop has already been advanced this frame and is not moved twice. Removal changes the
        // draw order.
        for (int idx = blinkTimer - 1; idx >= 0; idx--) {
            dropY[idx] += dropSpeed[idx];
            // A drop is removed only once its top passes y 116.
            if (dropY[idx] > 116) {
                blinkTimer--;
                dropX[idx] = dropX[blinkTimer];
                dropY[idx] = dropY[blinkTimer];
                dropSpeed[idx] = dropSpeed[blinkTimer];
                dropFrame[idx] = dropFrame[blinkTimer];
                dropType[idx] = dropType[blinkTimer];
            }
        }
    }

    /**
     * The clip is left at the play area, so callers needing another clip must set it again. Drops
     * are drawn with images 7..9 at raw positions, while renderLayer uses images 10 and up plus
     * per-type offsets.
     */
    private void drawDropsOfType(int type) {
        graphics.setClip(0, 0, 128, 116);
        for (int idx = 0; idx < blinkTimer; idx++) {
            if (dropType[idx] == type) {
                graphics.drawImage(foregroundImages[7 + dropFrame[idx]], dropX[idx], dropY[idx], 0);
            }
        }
    }

    /**
     * Clears every held-key flag when the canvas is hidden, so a key released while hidden does
     * not stay pressed. In phases 3 and 12 it also resets the cursor and pushes 7.
     */
    public final void hideNotify() {
        for (int idx = 0; idx <= 3; idx++) {
            keyStates2[idx] = false;
        }
        if (phase2 == 3 || phase2 == 12) {
            cursorIndex = 0;
            pushValue(7);
        }
    }
}
