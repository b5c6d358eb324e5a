import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  private boolean[] keyStates = new boolean[4];
  private int phase2;
  private int nextPhase;
  private Graphics graphics;
  private final Font font = Font.getFont(32, 0, 8);
  private final int fontHeight = font.getHeight();
  private final int boxCharWidth = font.charWidth('口');
  private int currentKey;
  private int keyCode;
  private boolean hasStarted;
  private int deathTimer;
  private int stageIndex;
  private byte[] tileData = new byte[8];
  private int cursorX;
  public static int mapOffset;
  public static int scrollOffsetY;
  public static int scrollBase;
  public static int layerLimit;
  public static int spawnOffsetX;
  private boolean needsRedraw;
  private Sprite[][] spriteGroups;
  private int[] spriteCounts;
  private Sprite player;
  private Sprite enemySprite;
  private Sprite bulletSprite;
  private final int[] jumpOffsets;
  private boolean blink;
  private final int[][] attackTable2;
  private int lives;
  private int bonusTimer;
  private int bombCooldown;
  private int deathTimer2;
  private int chargeTime;
  private boolean effectActive;
  private int bossHealth;
  private Sprite[] bulletSprites;
  private int spawnCount;
  private int trailFrame;
  private final int[] orbColors;
  private int ammo;
  private int[] enemyX;
  private int[] enemyY;
  private int[] atkValues;
  private int[] defValues;
  private int[] agiValues;
  private Sprite[] explosionSprites;
  private int explosionCount;
  private final int[][][] animFrames2;
  private boolean fireRequested;
  private int animTick;
  private int animPhase;
  private int phase;
  private int tickCount;
  private int gameOver;
  public final byte[] rawData;
  private int fallTimer;
  public int difficulty2;
  private Image[] fontImages;
  private final int[] stageModes;
  private int cursorIndex;
  private boolean paused;
  private int barValue;
  private boolean alarm;
  private boolean bonusGiven;
  private Sprite bonusSprite;
  public static final int[] colorTable;
  private int bonusCount;
  private boolean aimMode;
  private int frameCounter;
  public static short[] animY;
  public static short[] animWidth;
  public static short[] animHeight;
  public static Image[] images;
  private Sprite[] targets;
  private int[] laneData;
  private boolean loaded;

  /**
   * Removes by swapping slot i2 with the last live slot, so order is not kept and the removed
   * sprite stays in the array past the count for reuse. Group 8 also moves its parallel targets
   * and laneData entries into slot i2.
   */
  private void removeSprite(int i1, int i2) {
    spriteCounts[i1]--;
    if (i2 < spriteCounts[i1]) {
      Sprite lb = spriteGroups[i1][i2];
      spriteGroups[i1][i2] = spriteGroups[i1][spriteCounts[i1]];
      spriteGroups[i1][spriteCounts[i1]] = lb;
      if (i1 == 8 && spriteCounts[8] > i2) {
        targets[i2] = targets[spriteCounts[8]];
        laneData[i2] = laneData[spriteCounts[8]];
      }
    }
  }

  private void drawBossStatus() {
    // bossHealth 4, set on player death, falls to default and draws nothing. All bars are placed
    // relative to the player's y.
    switch (bossHealth) {
      case 0:
        graphics.setColor(0xF28700);
        graphics.fillRect(0, player.getY() - 5 + 0, 128, 3);
        graphics.drawLine(0, player.getY() - 4 + 0, 128, player.getY() - 4 + 0);
        break;
      case 1:
        graphics.setColor(0xF28700);
        graphics.fillRect(0, player.getY() - 7 + 0, 128, 7);
        graphics.setColor(0xF4E0C6);
        graphics.fillRect(0, player.getY() - 5 + 0, 128, 3);
        return;
      case 2:
        graphics.setColor(0xF28700);
        graphics.drawLine(player.getX() - 41, player.getY() - 4 + 0, player.getX() + 41, player.getY() - 4 + 0);
        graphics.drawLine(player.getX() - 21, player.getY() - 5 + 0, player.getX() + 21, player.getY() - 5 + 0);
        graphics.drawLine(player.getX() - 23, player.getY() - 3 + 0, player.getX() + 23, player.getY() - 3 + 0);
        graphics.setColor(0xF4E0C6);
        graphics.drawLine(player.getX() - 28, player.getY() - 4 + 0, player.getX() + 28, player.getY() - 4 + 0);
        graphics.drawLine(player.getX() - 13, player.getY() - 5 + 0, player.getX() + 13, player.getY() - 5 + 0);
        graphics.drawLine(player.getX() - 13, player.getY() - 3 + 0, player.getX() + 13, player.getY() - 3 + 0);
        return;
      case 3:
        graphics.setColor(0xF28700);
        graphics.drawLine(player.getX() - 20, player.getY() - 4 + 0, player.getX() + 20, player.getY() - 4 + 0);
        graphics.setColor(0xF4E0C6);
        graphics.drawLine(player.getX() - 12, player.getY() - 4 + 0, player.getX() + 12, player.getY() - 4 + 0);
        return;
      default:
        break;
    }
   }

  /**
   * Every group draws from its last live slot down to slot 0.
   */
  private void drawLayer(int i1) {
    if (i1 == 6) {
      for (int i2 = spriteCounts[i1] - 1; i2 >= 0; i2--) {
        // Group 6 sprites with a kind below layerLimit are drawn through drawBack.
        if (spriteGroups[i1][i2].kind < layerLimit) {
          spriteGroups[i1][i2].drawBack(graphics);
        } else {
          spriteGroups[i1][i2].draw(graphics);
        }
      }
      return;
    }
    if (i1 == 4) {
      for (int i2 = spriteCounts[i1] - 1; i2 >= 0; i2--) {
        // Group 4 sprites of kind scrollBase + 1 to scrollBase + 4 are drawn only while blink is
        // set, so they flash. All other kinds always draw.
        if (spriteGroups[i1][i2].kind < scrollBase + 1 || spriteGroups[i1][i2].kind > scrollBase + 1 + 3 || blink) {
          spriteGroups[i1][i2].draw(graphics);
        }
      }
      return;
    }
    for (int i2 = spriteCounts[i1] - 1; i2 >= 0; i2--) {
      spriteGroups[i1][i2].draw(graphics);
    }
  }

  private void drawPlayerLayer() {
    if (blink) {
      if (player.kind == 3 && aimMode && !paused && needsRedraw) {
        drawWheel(0);
        // drawWheel leaves a narrowed clip, so the full play area is restored before the player is
        // drawn.
        graphics.setClip(0, 0, 128, 116);
      }
      player.draw(graphics);
    }
   }

  private void drawBanners() {
    if (blink) {
      enemySprite.draw(graphics);
      bulletSprite.draw(graphics);
    }
  }

  private void drawWheel(int i1) {
    // Frames 0 to 12 of each 16-frame cycle draw the wheel and lines. Frames 13 and 14 draw a
    // second wheel animation, and frames 13 to 15 draw the 1 px columns below.
    if ((frameCounter & 0xF) < 13) {
      // The 16 x 12 clip shows one frame of the strip. The image shifts 64 px per animTick and 16
      // px between alternate frames.
      graphics.setClip(player.x + 19, player.y + 8, 16, 12);
      graphics.drawImage(fontImages[0], player.x + 19 - 64 * animTick - 16 * (frameCounter & 1), player.y + 8, 0);
      graphics.setClip(player.x - 11, player.y + 8, 16, 12);
      drawTransformedImage(fontImages[0], player.x - 11 + 64 * animTick + 16 * ((frameCounter & 1) - 11), player.y + 8, 1);
      graphics.setClip(0, 0, 128, 116);
      // Draws (animTick + 1) * 2 lines, which is 2, 4 or 6 for animTick 0, 1 or 2, so jumpOffsets
      // needs that many entries.
      for (int i2 = 0; i2 < ((animTick + 1) << 1); i2++) {
        if (( frameCounter & 1) == 0) {
          graphics.setColor(0x0E7CFF);
          graphics.drawLine(player.x + jumpOffsets[i2], i1, player.x + jumpOffsets[i2], player.y + 8 );
          graphics.drawLine(player.x + jumpOffsets[i2] + 2, i1, player.x + jumpOffsets[i2] + 2, player.y + 8 );
          graphics.setColor(0xA4FFFF);
          graphics.drawLine(player.x + jumpOffsets[i2] + 1, i1, player.x + jumpOffsets[i2]  + 1, player.y + 8 );
        }
        else {
          graphics.setColor(0x0E7CFF);
          graphics.drawLine(player.x + jumpOffsets[i2] + 1, i1, player.x + jumpOffsets[i2]  + 1, player.y + 8 );
        }
      }
      return;
    } else if ((frameCounter & 0xF) < 15) {
      graphics.setClip(player.x + 19, player.y + 8, 16, 12);
      graphics.drawImage(fontImages[0], player.x + 19 - 64 * animTick - 16 * (2 + (frameCounter & 0xF) - 13), player.y + 8, 0);
      graphics.setClip(player.x - 11, player.y + 8, 16, 12);
      drawTransformedImage(fontImages[0], player.x - 11 + 64 * animTick + 16 * (13 - (frameCounter & 0xF) - 9) , player.y + 8, 1);
    }
    for (int i2 = 0; i2 < ((animTick + 1) << 1); i2++) {
      // Leaves the clip 1 px wide, and the caller resets it to the 128 x 116 play area afterwards.
      graphics.setClip(player.x + jumpOffsets[i2], i1, 1, 116);
      graphics.drawImage(fontImages[1], player.x + jumpOffsets[i2] - 1 * ((frameCounter & 0xF) - 13), player.y - 32, 0);
    }
   }

  private void drawOrbits() {
    if (bonusTimer <= 0) {
      return;
    }
    if (cursorX != 0) {
      graphics.setColor(0x4E56);
      for (int i1 = 0; i1 < 3; i1++) {
        if (explosionSprites[i1] != null) {
          graphics.fillArc(explosionSprites[i1].getX() - 13, explosionSprites[i1].getY() - 13 + 0, 26, 26, 0, 360);
        }
      }
      for (int i1 = 0; i1 < ammo; i1++) {
        graphics.setColor(atkValues[i1]);
        drawArcRing(explosionSprites[agiValues[i1]].getX() - defValues[i1], explosionSprites[agiValues[i1]].getY() - defValues[i1] + 0, defValues[i1] << 1, defValues[i1] << 1, 0, 360, enemyX[i1]);
      }
    } else {
      if (bulletSprites[1] != null) {
        int c1 = bulletSprites[1].x;
        int d1 = bulletSprites[1].y;
        if ( trailFrame > 0) {
          graphics.drawImage(images[scrollBase + 7 + 1], c1, d1 + 12, 0);
        }
        for (int i1 = 12; i1 < spawnCount; i1 += 12) {
          graphics.drawImage(images[scrollBase + 7 + 1], c1, d1-i1, 0);
        }
      }
    }
   }

  /**
   * Draws i7 nested arcs, each inset 1 px per side, forming a ring i7 px thick. Example: a 30 px
   * ring of thickness 2 draws diameters 30 and 28.
   */
  private void drawArcRing(int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
    for (int i8 = 0; i8 < i7; i8++) {
      graphics.drawArc(i1 + i8, i2 + i8, i3 - (i8 << 1), i4 - (i8 << 1), i5, i6);
    }
   }

  private void drawLayer7() {
    // In these stage-mode and timer states every live group 7 sprite is drawn. Otherwise only the
    // slots that attackTable2 lists for the stage mode are drawn.
    if ( ( stageModes[stageIndex] == 1 && gameOver == 1 && tickCount >= 15) || ( stageModes[stageIndex] == 1 && gameOver == 4 && tickCount >= 46)) {
      for (int i1 = 0; i1 < spriteCounts[7]; i1++) {
        if (spriteGroups[7][i1].life != 0) {
          spriteGroups[7][i1].drawBack(graphics);
        }
      }
    }
    else if ( ( stageModes[stageIndex] == 2 && fallTimer == 4 && tickCount > 47 && phase == 1)) {
      for (int i1 = 0; i1 < spriteCounts[7]; i1++) {
        if (spriteGroups[7][i1].life != 0) {
          spriteGroups[7][i1].drawBack(graphics);
        }
      }
    } 
    else {
      for (int i1 = 0; i1 < attackTable2[stageModes[stageIndex]].length; i1++) {
        if (spriteGroups[7][attackTable2[stageModes[stageIndex]][i1]].life != 0) {
          spriteGroups[7][attackTable2[stageModes[stageIndex]][i1]].drawBack(graphics);
        }
      }
    }
  }

  private Sprite spawnEnemy(int spriteKind, int x, int y, int offsetX, int offsetY) {
    // Group 4 holds at most 25 sprites and this returns null when it is full, so callers must
    // check. The kind is offset by scrollBase and the sprite starts on its last frame.
    if (spriteCounts[4] < 25) {
      Sprite bullet = spriteGroups[4][spriteCounts[4]];
      bullet.reset(scrollBase + spriteKind, x, y, offsetX, offsetY, 0);
      bullet.init();
      bullet.frameIndex = bullet.frames.length - 1;
      spriteCounts[4]++;
      return bullet;
     }
    return null;
  }

  private Sprite spawnFromSprite(int spriteKind, Sprite sprite) {
    return spawnEnemy(spriteKind, sprite.getX(), sprite.getY(), sprite.velX, sprite.velY);
   }

  private void spawnEffect(int i1, int i2, int i3, int i4, int i5) {
    // Group 5 is capped at 8, and further effects are dropped.
    if (spriteCounts[5] < 8) {
      spriteGroups[5][spriteCounts[5]].reset(i1 + spawnOffsetX, i2, i3, i4, i5, 0);
      spriteCounts[5]++;
    }
   }

  private void updatePlayer() {
    // -10000 marks final death and is set below. When deathTimer2 runs out, phase2 moves to 18
    // from 12 and to 17 from any other phase.
    if (player.life <= -10000) {
      deathTimer2--;
      if (deathTimer2 <= 0) {
        deathTimer2 = 12;
        if (phase2 == 12) {
          phase2 = 18;
        } else {
          phase2 = 17;
        }
        nextPhase = phase2;
      }
      return;
    }
    if (!loaded) {
      placeCursor();
    }
    // Contact with a live group 7 sprite kills the player only with no bonus running, no
    // post-death cooldown, phase below 5 and a stage mode other than 2.
    if (phase2 == 12 && bonusTimer <= 0 && bombCooldown <= 0 && phase < 5 && stageModes[stageIndex] != 2) {
      for (int i1 = spriteCounts[7] - 1; i1 >= 0; i1--) {
        if (spriteGroups[7][i1].life > 0 && player.overlaps(spriteGroups[7][i1])) {
          player.life = 0;
          break;
        }
      }
    }
    if (bombCooldown > 0) {
      bombCooldown--;
    }
    if (player.life <= 0) {
      paused = false;
      alarm = false;
      barValue = 0;
      blink = false;
      player.life = 1;
      effectActive = true;
      bossHealth = 4;
      bonusTimer = 0;
      paused = false;
      if (bonusSprite != null ) {
        bonusSprite.life = 0;
      }
      // The cases fall through, so animTick 2 may drop up to three effects, 1 up to two and 0 one.
      switch (animTick) {
        case 2:
          if (nextRandomByte() > 200) {
            spawnEffect(1, player.getX() + 3, player.y-20, 2, -3);
          }
        case 1:
          if (nextRandomByte() > 200) {
            spawnEffect(1, player.getX(), player.y-20, 0, -3);
           }
        case 0:
          if (nextRandomByte() > 100) {
            spawnEffect(1, player.getX()-3, player.y-20, -2, -3);
           }
          break;
      }
      if (animPhase > 0 && nextRandomByte() > 200) {
        spawnEffect(2, player.getX(), player.y-20, 3, -3);
      }
      // bonusCount counts the remaining tries. The last one sets the final-death marker instead of
      // respawning.
      if (bonusCount <= 1) {
        player.life = -10000;
        needsRedraw = false;
        deathTimer2 = 24;
        return;
      }
      bonusCount--;
      lives = 3;
      animTick = 0;
      animPhase = 0;
      // 80 frames of bombCooldown keep the contact check above off after a respawn.
      bombCooldown = 80;
      spriteCounts[2] = 0;
      if (phase2 == 12) {
        for (int i1 = spriteCounts[7] - 1; i1 >= 0; i1--) {
          if (spriteGroups[7][i1].life > 0) {
            damageByStage(i1, 3);
          }
        }
      } else {
        for (int i1 = spriteCounts[1] - 1; i1 >= 0; i1--) {
          spriteGroups[1][i1].life--;
        }
      }
    }
    if (needsRedraw && keyCode == -21) {
      cursorIndex = 0;
      pushValue(7);
      return;
    }
    int a1 = player.getX();
    player.frameIndex = 0;
    if (needsRedraw) {
      switch (keyCode) {
        // 51 and 53 are the MIDP codes for keys 3 and 5. Key 3 cycles explosionCount through 0, 1
        // and 2.
        case 51:
          if (++explosionCount > 2) {
            explosionCount = 0;
          }
          break;
        case 53:
          // Key 5 spends one of lives to start a 60-frame bonus in mode 1, and it cannot restart
          // while a bonus runs.
          if ((bonusCount > 0) && (lives > 0) && ( bonusTimer <= 0 ) ) {
            lives--;
            bonusTimer = 60;
            cursorX = 1;
            if (paused) {
              paused = false;
              alarm = false;
              barValue = 0;
              bonusGiven = false;
            }
          }
          break;
      }
      // Moves 6 px a frame, and only while y > 6, y + height < 111, x > 6 and x + width < 123.
      if (keyStates[0]) {
        if (player.y > 6) {
          player.y -= 6;
        }
      } else if (keyStates[1]) {
        if (player.y + player.height < 111) {
          player.y += 6;
        }
      }
      if (keyStates[2]) {
        if (player.x > 6) {
          player.x -= 6;
        }
        // Shots are requested when chargeTime is 0 or 4. chargeTime is not reset in this method.
        if (chargeTime == 0 || chargeTime == 4) {
          fireRequested = true;
        }
        if (++chargeTime > 4) {
          player.frameIndex = 2;
        }
        else {
          player.frameIndex = 1;
        }
        player.flip = 0;
      } else if (keyStates[3]) {
        if (player.x + player.width < 123 ) {
          player.x += 6;
        }
        if (chargeTime == 0 || chargeTime == 4) {
          fireRequested = true;
        }
        if (++chargeTime > 4) {
          player.frameIndex = 2;
        }
        else {
          player.frameIndex = 1;
        }
        player.flip = 1;
      }
        if (!(phase2 == 12 && phase == 8)) {
          // Every case uses the same test, so when it fails, the fall-through reaches only tests
          // that also fail and nothing spawns.
          switch (player.kind) {
            case 0:
              if (((frameCounter & 1) == 0) && aimMode && !paused) {
                int i2;
                // Entries are five ints: kind, x offset, y offset, x velocity and y velocity. On
                // frames with bit 2 set, only the first entry fires.
                if ((frameCounter & 4) == 0) {
                  i2 = animFrames2[0][animTick].length;
                } else {
                  i2 = 5;
                }
                for (int i1 = 0; i1 < i2; i1 += 5) {
                  Sprite lb;
                  if ((lb = spawnBomb(animFrames2[0][animTick][i1], a1 + animFrames2[0][animTick][i1 + 1], player.y + animFrames2[0][animTick][i1 + 2], animFrames2[0][animTick][i1 + 3], animFrames2[0][animTick][i1 + 4])) != null) {
                    lb.flip = 0;
                   }
                 }
                break;
             }
            case 1:
              if ((frameCounter & 1) == 0 && aimMode && !paused) {
                // Entries here are six ints, and the sixth is the shot's flip.
                for (int i1 = 0; i1 < animFrames2[1][animTick].length; i1 += 6) {
                  Sprite lb;
                  if ((lb = spawnBomb(animFrames2[1][animTick][i1], a1 + animFrames2[1][animTick][i1 + 1], player.y + animFrames2[1][animTick][i1 + 2], animFrames2[1][animTick][i1 + 3], animFrames2[1][animTick][i1 + 4])) != null) {
                    lb.flip = animFrames2[1][animTick][i1 + 5];
                   }
                }
                break;
             }
            case 2:
              if ((frameCounter & 1) == 0 && aimMode && !paused) {
                for (int i1 = 0; i1 < animFrames2[2][animTick].length; i1 += 5) {
                  Sprite lb;
                  if ((lb = spawnBomb(animFrames2[2][animTick][i1], a1 + animFrames2[2][animTick][i1 + 1], player.y + animFrames2[2][animTick][i1 + 2], animFrames2[2][animTick][i1 + 3], animFrames2[2][animTick][i1 + 4])) != null) {
                    lb.flip = 0;
                  }
                }
                break;
              }
            case 3:
              Sprite lb;
              if (((frameCounter & 1) == 0) && aimMode && !paused && (lb = spawnBomb(5, player.getX(), player.y, 0, -24)) != null) {
                lb.flip = 0;
              }
              break;
          }
      }
    }
  }


  private void spawnOrb() {
    if (ammo < 15) {
      enemyX[ammo] = ((nextRandomByte() >> 6) + 1);
      enemyY[ammo] = (12 + (nextRandomByte() >> 4));
      atkValues[ammo] = orbColors[(nextRandomByte() >> 6)];
      // The ring starts at radius thickness + 13, just outside the 26 px disc of radius 13 drawn
      // around its explosion sprite.
      defValues[ammo] = enemyX[ammo] + 13;
      agiValues[ammo] = nextRandomByte() % 3;
      // The index is redrawn until it names an explosion sprite that exists, so rings are only
      // drawn around spawned sprites.
      while (explosionSprites[agiValues[ammo]] == null) {
        agiValues[ammo] = nextRandomByte() % 3;
      }
      ammo++;
    }
   }

  private void updateOrbs() {
    // Walks downward so that an entry swapped in from the end has already been grown this frame.
    for (int i1 = ammo - 1; i1 >= 0; i1--) {
      defValues[i1] += enemyY[i1];
      // A radius past 58 ends the orb, and the last orb moves into this slot.
      if (defValues[i1] > 58) {
        ammo--;
        enemyX[i1] = enemyX[ammo];
        enemyY[i1] = enemyY[ammo];
        atkValues[i1] = atkValues[ammo];
        defValues[i1] = defValues[ammo];
        agiValues[i1] = agiValues[ammo];
       }
     }
   }

  private void updateState() {
    if (bonusTimer <= 0) {
      if (bonusGiven) {
        bonusGiven = false;
      }
      return;
     }
    switch (cursorX) {
      case 0:
        if (bonusTimer == barValue) {
          spriteCounts[4] = 1;
          bulletSprites[0] = spawnEnemy(7 ,player.getX(), player.y, 0, 0);
          bulletSprites[1] = spawnEnemy(8 ,player.getX(), player.y - 12, 0, 0);
          bulletSprites[2] = spawnEnemy(10 ,player.getX(), player.y - 20, 0, 0);
          bulletSprites [3] = spawnEnemy(9 ,player.getX(), player.y - 20, 0, 0);
          // if any part could not be spawned, release the others and retry next frame
          for (int i1 = 0; i1 < 4; i1++) {
            if (bulletSprites[i1] != null) {
              bulletSprites[i1].life = barValue;
            } else {
              for (int i2 = 0; i2 < i1; i2++) {
                bulletSprites[i2].life = 0;
              }
              // Cancels the decrement at the end of this method, so bonusTimer equals barValue
              // again next frame and this spawn branch runs once more.
              bonusTimer++;
              break;
            }
          }
          spawnCount = 20;
          trailFrame = 0;
        } else {
          // The beam grows 30 px a frame until its top passes the screen top, then holds with its
          // top at -10. Example with player.y 100: 20, 50, 80, 110, then it stays at 110.
          if (player.y - spawnCount > 0) {
            spawnCount += 30;
          } else if (player.y - spawnCount < -10) {
            spawnCount = player.y + 10;
          }
          if (++trailFrame > 2) {
            trailFrame = 0;
          }
          bulletSprites[0].setPosition(player.getX(), player.y);
          bulletSprites[2].setPosition(player.getX(), player.y - spawnCount);
          bulletSprites[3].setPosition(-100, -100);
          bulletSprites[1].setPosition(player.getX(), player.y - 12 - (trailFrame << 2));
          for (int i1 = 0; i1 < spriteCounts[2]; i1++) {
            Sprite lb;
            if ((lb = spriteGroups[2][i1]).getX() >= player.x && lb.getX() <= player.x + player.width && lb.getY() <= player.y && lb.getY() >= player.y - spawnCount) {
              removeSprite(2,i1);
            }
          }
          for (int i1 = 0; i1 < spriteCounts[6]; i1++) {
            Sprite lb;
            if ((lb = spriteGroups[6][i1]).getX() >= player.x && lb.getX() <= player.x + player.width && lb.getY() <= player.y && lb.getY() >= player.y - spawnCount) {
              removeSprite(6,i1);
            }
          }
          for (int i1 = 0; i1 < spriteCounts[1]; i1++) {
            Sprite lb;
            if ((lb = spriteGroups[1][i1]).x + lb.width >= player.x && lb.x <= player.x + player.width && lb.y <= player.y && lb.y + lb.height >= player.y - spawnCount) {
              lb.life -= 2;
              // A hit cuts the beam to end 10 px below the struck sprite's bottom edge, moves the
              // head part there and parks the long part off screen.
              spawnCount = player.y - lb.getY() - lb.height - 10;
              bulletSprites[3].setPosition(player.getX(), player.y - spawnCount - 25);
              bulletSprites[2].setPosition(-100, -100);
             }
          }
          for (int i1 = 0; i1 < spriteCounts[10]; i1++) {
            Sprite lb;
            // Sprites of kind scrollOffsetY + 17 can only be hit once their frameIndex reaches 5.
            if (((lb = spriteGroups[10][i1]).kind != scrollOffsetY + 17 || lb.frameIndex >= 5) && lb.x + lb.width >= player.x && lb.x <= player.x + player.width && lb.y <= player.y && lb.y + lb.height >= player.y - spawnCount) {
              lb.life -= 2;
              spawnCount = player.y - lb.getY() - lb.height - 10;
              bulletSprites[3].setPosition(player.getX(), player.y - spawnCount - 25);
              bulletSprites[2].setPosition(-100, -100);
            }
          }
          if (phase2 == 12) {
            for (int i1 = spriteCounts[7] - 1; i1 >= 0; i1--) {
              Sprite lb;
              if ((lb = spriteGroups[7][i1]).life > 0 && lb.x + lb.width >= player.x && lb.x <= player.x + player.width && lb.y <= player.y && lb.y + lb.height >= player.y - spawnCount) {
                damageByStage(i1, 2);
                spawnCount = player.y - lb.getY() - lb.getHitHeight();
                // Keeps the beam at least 12 px long.
                if (spawnCount < 12)  {
                  spawnCount = 12;
                }
                bulletSprites[3].setPosition(player.getX(), player.y - spawnCount - 20);
                bulletSprites[2].setPosition(-100, -100);
               }
             }
           }
         }
        break;
      case 1:
        // Key 5 sets bonusTimer to 60, so this first tick spawns the three bouncing sprites from
        // the centre. A full pool leaves a slot null, and later uses check for that.
        if (bonusTimer == 60) {
          spriteCounts[4] = 1;
          for (int i1 = 0; i1 < 3; i1++) {
            explosionSprites[i1] = spawnEnemy(12, 64, 58, -8 + (nextRandomByte() >> 4), -8 + (nextRandomByte() >> 4));
            if (explosionSprites[i1] != null) {
              explosionSprites[i1].life = 60;
            }
          }
        } else {
          for (int i1 = 0; i1 < 3; i1++) {
            if (explosionSprites[i1] != null) {
              // Velocity is reversed whenever the sprite leaves the 128 x 116 play area, so it
              // bounces off the edges.
              if (explosionSprites[i1].x < 0 || explosionSprites[i1].x + explosionSprites[i1].width > 128) {
                explosionSprites[i1].velX = -explosionSprites[i1].velX;
               }
              if (explosionSprites[i1].y < 0 || explosionSprites[i1].y + explosionSprites[i1].height > 116) {
                explosionSprites[i1].velY = -explosionSprites[i1].velY;
               }
             }
          }
          if (nextRandomByte() < 128) {
            spawnOrb();
           }
          updateOrbs();
          spriteCounts[2] = 0;
          // Enemy life drops only on odd bonusTimer values, so once every second frame.
          if ((bonusTimer & 1) == 1) {
            for (int i1 = 0; i1 < spriteCounts[1]; i1++) {
              spriteGroups[1][i1].life--;
            }
            for (int i1 = 0; i1 < spriteCounts[10]; i1++) {
              spriteGroups[10][i1].life--;
            }
            if (phase2 == 12) {
              for (int i1 = 0; i1 < spriteCounts[7]; i1++) {
                if (spriteGroups[7][i1].life > 0) {
                  damageByStage(i1, 2);
                }
              }
            }
          }
        }
        break;
    }
    // Runs on every frame the bonus is active, counting it down to 0.
    bonusTimer--;
    if (bonusTimer == 0 && cursorX == 0) {
      bonusGiven = false;
    }
  }


}
