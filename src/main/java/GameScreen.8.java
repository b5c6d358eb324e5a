import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
    implements Runnable
{

	private int phase2;
	private int gameOver;
	private int difficulty;
	private Random random;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	private int pendingEvents;
	private int bootCounter;
	private Image backgroundImage;
	private boolean needsRedraw;
	private int delayFrames;
	private int bonusValues[];
	private int columnHeights[];
	private int rowColors[];
	private int boardRowMasks[];
	private boolean animating;
	private int frameCount;
	private Sprite spriteGroups[][];
	private int spriteCounts[];
	private Sprite player;
	private Sprite hero;
	private int phase;
	private int tickCount;
	private int fallTimer;
	public final byte rawData[];
	private int difficulty2;
	private final int expGrowth[];
	private final int pathData[][][][];
	private int bossState;
	private int bossTimer;
	// attack pattern of the current cycle, or the aim direction in boss state 2
	private int flags[];
	private int cameraX;
	public int selection;
	private final int stageModes[];
	public static final int colorTable[];
	public static short animY[];
	public static short animHeight[];

	private void animatePlayer()
    {
        // plMain[1] is repositioned before the phase check, so it keeps following the hero during
        // the exit phases too.
        Sprite plMain[] = spriteGroups[7];
        plMain[1].x = hero.x + hero.width;
        plMain[1].y = hero.y;
        if(phase > 1)
            return;
        // Attack cycle of 128 ticks: ticks 0..62 only alternate the timers, tick 63 picks a
        // pattern into flags[0], and ticks 64..127 run it.
        if((tickCount & 0x7f) < 63)
        {
            if((tickCount & 7) < 3)
            {
                hero.timer = 2;
                plMain[1].timer = 2;
            } else
            {
                hero.timer = 3;
                plMain[1].timer = 3;
            }
            return;
        }
        if((tickCount & 0x7f) == 63)
        {
            int byte0;
            // The thresholds 64, 128 and 192 split the random byte into four pattern choices, 0 to
            // 3.
            if((byte0 = nextRandomByte()) < 64)
                flags[0] = 0;
            else
            if(byte0 < 128)
                flags[0] = 1;
            else
            if(byte0 < 192)
                flags[0] = 2;
            else
                flags[0] = 3;
            return;
        }
        switch(flags[0])
        {
        case 0:
            if((tickCount & 0x7f) < 79)
            {
                hero.vy = hero.vx = 0;
                if(hero.timer > 0)
                {
                    hero.timer--;
                    plMain[1].timer--;
                    return;
                }
                break;
            } else
            if((tickCount & 0x7f) == 79)
                hero.aimAt(player, 16);
            if(hero.x <= 0)
                hero.vx = -hero.vx + 1;
            else
            if(hero.x + (hero.width << 1) >= 128)
                hero.vx = -hero.vx - 1;
            if(hero.y <= 0)
                hero.vy = -hero.vy + 1;
            else
            if(hero.y + hero.height >= 116)
                hero.vy = -hero.vy - 1;
            break;

        case 1:
            if(hero.x < 45)
                hero.vx = 2;
            else
            if(hero.x > 110)
                hero.vx = -2;
            if(nextRandomByte() < 50)
                hero.vx = -hero.vx;
            if((tickCount & 7) <= 3)
            {
                hero.timer = 2;
                plMain[1].timer = 2;
            } else
            {
                hero.timer = 3;
                plMain[1].timer = 3;
                // Fires only when tickCount % 16 is 4 or 12. At 4, all eight shots take their pair
                // index from expGrowth; at 12, the fixed indices are used.
                if((tickCount & 7) == 4)
                    if((tickCount & 0xf) < 7)
                    {
                        // expGrowth is read as triples: x offset, y offset, then a rawData pair
                        // index.
                        for(int i = 0; i < 8; i++)
                            spawnShot(23, plMain[1].x + expGrowth[i * 3], plMain[1].y + expGrowth[i * 3 + 1], rawData[expGrowth[i * 3 + 2] << 1], rawData[(expGrowth[i * 3 + 2] << 1) + 1]);

                    } else
                    {
                        for(int j = 0; j < 4; j++)
                            spawnShot(23, plMain[1].x + expGrowth[j * 3], plMain[1].y + expGrowth[j * 3 + 1], rawData[j + 1 << 1], rawData[(j + 1 << 1) + 1]);

                        for(int k = 4; k < 8; k++)
                            spawnShot(23, plMain[1].x + expGrowth[k * 3], plMain[1].y + expGrowth[k * 3 + 1], rawData[19 - k << 1], rawData[(19 - k << 1) + 1]);

                    }
            }
            break;

        case 2:
            if((tickCount & 0x7f) == 64)
            {
                hero.timer = 2;
                plMain[1].timer = 2;
            }
            if((tickCount & 0x7f) == 127)
                hero.vx = 1;
            else
                hero.vx = 0;
            // Within each 32-tick window, ticks 0..14 shift both parts right by 2 and ticks 15..31
            // shift them left by 2.
            if((tickCount & 0x1f) < 15)
            {
                hero.x += 2;
                plMain[1].x += 2;
            } else
            {
                hero.x -= 2;
                plMain[1].x -= 2;
            }
            if((tickCount & 7) == 3)
            {
                for(int l = 0; l < 4; l++)
                    spawnShot(23, plMain[1].x - 3, plMain[1].y + 25, rawData[l << 1], rawData[(l << 1) + 1]);

                for(int i1 = 13; i1 < 16; i1++)
                    spawnShot(23, plMain[1].x - 3, plMain[1].y + 25, rawData[i1 << 1], rawData[(i1 << 1) + 1]);

            } else
            if((tickCount & 7) == 7)
            {
                for(int j1 = 0; j1 < 4; j1++)
                    spawnShot(23, plMain[1].x + 2, plMain[1].y + 25, rawData[j1 << 1], rawData[(j1 << 1) + 1]);

                for(int k1 = 13; k1 < 16; k1++)
                    spawnShot(23, plMain[1].x - 3, plMain[1].y + 25, rawData[k1 << 1], rawData[(k1 << 1) + 1]);

            }
            break;

        case 3:
            if((tickCount & 0x7f) == 64)
            {
                hero.timer = 3;
                plMain[1].timer = 3;
                hero.vx = 0;
            }
            // Ticks 64..83 fire one shot per tick, with the pair index following tickCount & 0xf.
            // After tick 83, the hero moves sideways and fires paired volleys every fourth tick.
            if((tickCount & 0x7f) <= 83)
            {
                spawnShot(23, plMain[1].x, plMain[1].y + 45, rawData[(tickCount & 0xf) << 1], rawData[((tickCount & 0xf) << 1) + 1]);
                if((tickCount & 0x7f) == 83)
                    hero.vx = 2;
            } else
            {
                if(hero.vx > 0 && hero.x >= 128 - (hero.width << 1))
                    hero.vx = -hero.vx;
                else
                if(hero.vx < 0 && hero.x <= 0)
                    hero.vx = -hero.vx;
                if((tickCount & 3) == 2)
                {
                    for(int l1 = 0; l1 < 6; l1++)
                    {
                        // `l1 % 3 << 1` is `(l1 % 3) << 1`, so pair indices cycle 0, 1, 2; the
                        // next line mirrors them as 15, 14, 13 from the right-hand part.
                        spawnShot(24, hero.x + 4 + (l1 << 2), hero.y + 10 + (l1 << 1), rawData[l1 % 3 << 1], rawData[(l1 % 3 << 1) + 1]);
                        spawnShot(24, plMain[1].x + plMain[1].width - 4 - (l1 << 2), hero.y + 10 + (l1 << 1), rawData[15 - l1 % 3 << 1], rawData[(15 - l1 % 3 << 1) + 1]);
                    }

                }
            }
            break;
        }
    }

	private void updateStageOne()
    {
        if(phase == 1)
        {
            if((tickCount & 0x7f) < 63)
            {
                if(hero.x < 15)
                    hero.vx = 1;
                else
                if(hero.x > 70)
                    hero.vx = -1;
                if(hero.vx == 0 && nextRandomByte() < 10)
                    hero.vx = 1;
                if(nextRandomByte() < 10)
                    hero.vx = -hero.vx;
                if(hero.y > 5)
                    hero.vy = -3;
                else
                if(hero.y < 0)
                    hero.vy = 2;
                else
                    hero.vy = 0;
            }
            hero.advance();
            animatePlayer();
        } else
        if(phase == 5)
        {
            needsRedraw = false;
            spriteCounts[2] = 0;
            // Waits 25 ticks into phase 5 before the hero starts rising away.
            if(tickCount > 25)
            {
                hero.vy = -1;
                hero.vx = 0;
                hero.advance();
                animatePlayer();
                if(hero.isDone())
                {
                    phase = 8;
                    gameOver = 0;
                }
                // random.nextInt() can be negative, so % 12 gives offsets from -11 to 11 around
                // the hero's center.
                spawnEnemy(0, hero.centerX() + random.nextInt() % 12, hero.centerY() + random.nextInt() % 12, 0, 6);
            }
        }
        // tickCount advances in every phase, so the cycle masks stay aligned with the tick count
        // that the entry phase reset to 0.
        tickCount++;
    }

	private void animateEnemy() {
        Sprite sprites[] = spriteGroups[7];
        for(int i = 1; i < spriteCounts[7]; i++)
        {
            // Each pathData[bossState][bossTimer][i] entry holds x and y offsets from the hero.
            // Entries longer than two also carry an animation ([2]) and a frame ([3]). Index 0 is
            // never placed here.
            if(pathData[bossState][bossTimer][i].length > 2)
            {
                sprites[i].setAnim(pathData[bossState][bossTimer][i][2], 0, 0, 0, 0, sprites[i].mode);
                sprites[i].frame = pathData[bossState][bossTimer][i][3];
            }
            sprites[i].x = hero.x + pathData[bossState][bossTimer][i][0];
            sprites[i].y = hero.y + pathData[bossState][bossTimer][i][1];
        }

        if(phase > 1)
            return;
        if(sprites[2].mode < 0)
            sprites[2].mode++;
        // The boss state is drawn at tick 32 of each 128-tick cycle and reset to 0 at tick 0, so
        // ticks 0..31 only lay out the parts.
        if((tickCount & 0x7f) == 32)
        {
            int byte0;
            if((byte0 = nextRandomByte()) < 64)
                bossState = 0;
            else
            if(byte0 < 128)
                bossState = 1;
            else
            if(byte0 < 192)
                bossState = 2;
            else
                bossState = 3;
        } else
        if((tickCount & 0x7f) == 0)
        {
            bossState = 0;
            bossTimer = 0;
        }
        if((tickCount & 0x7f) < 32)
            return;
        switch(bossState)
        {
        case 0:
            // The mask 0x3f makes this pattern repeat at ticks 32 and 96 of the 128-tick cycle.
            if((tickCount & 0x3f) == 32)
                bossTimer = 1;
            else
            if((tickCount & 0x3f) == 58)
            {
                bossTimer = 2;
                if((tickCount & 0x7f) == 123)
                    bossTimer = 0;
            }
            if((tickCount & 0x3f) >= 32 && (tickCount & 0x3f) <= 47)
            {
                // Wraps the pair index into 0..15: when tickCount & 7 is 0 the index is 4, and
                // when it is 7 it is -3 + 16 = 13.
                int n = 4 - (tickCount & 7);
                if(n < 0)
                    n += 16;
                spawnShot(23, sprites[2].centerX(), sprites[2].centerY(), rawData[n << 1], rawData[(n << 1) + 1]);
                return;
            }
            if((tickCount & 0x3f) >= 48)
            {
                if((tickCount & 0x3f) == 51)
                {
                    // Nine shots, from j = 4 down to -4, which read pairs 4, 3, 2, 1, 0, 15, 14,
                    // 13, 12.
                    for(int j = 4; j > -5; j--)
                    {
                        int k = j;
                        if(j < 0)
                            k += 16;
                        spawnShot(23, sprites[2].centerX(), sprites[2].centerY(), rawData[k << 1], rawData[(k << 1) + 1]);
                    }

                }
                // l cycles 0, 1, 2, stepping the paired side shots 4 px outward and 2 px up.
                int l = (tickCount & 0xf) % 3;
                spawnShot(23, sprites[1].centerX() - 12 - (l << 2), sprites[1].centerY() - 1 - (l << 1), 0, 6);
                spawnShot(23, sprites[1].centerX() + 11 + (l << 2), sprites[1].centerY() - 1 - (l << 1), 0, 6);
                return;
            }
            break;

        case 1:
            if(hero.x < 30)
                hero.vx = 1;
            else
            if(hero.x > 78)
                hero.vx = -1;
            if(hero.vx == 0 && nextRandomByte() < 10)
                hero.vx = 1;
            if(nextRandomByte() < 10)
                if(hero.centerX() < player.centerX())
                    hero.vx = 1;
                else
                    hero.vx = -1;
            if(hero.y + 60 < player.y)
                hero.vy = 2;
            else
            if(hero.y + 20 > player.y)
                hero.vy = -3;
            else
                hero.vy = 0;
            if((tickCount & 0x1f) <= 15)
            {
                if((tickCount & 0xf) <= 1)
                    bossTimer = 1;
                else
                if((tickCount & 0xf) <= 13)
                {
                    bossTimer = 2;
                    sprites[2].timer = 1;
                    sprites[5].mode = 100;
                    sprites[5].activate();
                } else
                {
                    bossTimer = 0;
                    sprites[2].timer = 0;
                    sprites[5].mode = 0;
                }
            } else
            if((tickCount & 0xf) <= 1)
            {
                bossTimer = 3;
            } else
            if((tickCount & 0xf) <= 13)
            {
                bossTimer = 4;
                sprites[2].timer = 1;
                sprites[2].frame = 1;
                sprites[5].mode = 100;
                sprites[5].activate();
            } else
            {
                bossTimer = 0;
                sprites[2].frame = 0;
                sprites[5].mode = 0;
            }
            break;

        case 2:
            if((tickCount & 0x3f) == 32)
            {
                int i1;
                // The value stored in flags[0] chooses bossTimer here (8 or more gives 1), and the
                // same value is later passed to fireAt.
                if((i1 = hero.distanceTo(player)) >= 8)
                    bossTimer = 1;
                else
                    bossTimer = 2;
                flags[0] = i1;
            } else
            if((tickCount & 0x3f) == 42)
                hero.fireAt(flags[0], 16);
            // Keeps the current pose while the hero stays within x 0..77 and y 0..115 (counting
            // its height). Leaving that area resets bossTimer to 0.
            if(hero.y + hero.height < 116 && hero.y >= 0 && hero.x >= 0 && hero.x < 78)
                return;
            bossTimer = 0;
            break;

        case 3:
            if((tickCount & 0x7f) <= 47)
            {
                if((tickCount & 0x7f) == 32)
                {
                    Sprite s = sprites[6];
                    // Mode -1 marks parts 6 and 7 while they are displaced. Line 282 counts
                    // sprites[2] back up toward 0 from a negative mode.
                    sprites[7].mode = -1;
                    s.mode = -1;
                }
                // The downward step shrinks from 16 on tick 32 to 1 on tick 47.
                int j1 = 16 - (tickCount & 0xf);
                sprites[6].y += j1;
                sprites[7].y += j1;
                return;
            }
            if((tickCount & 0x7f) <= 111)
            {
                // During ticks 48..111 this fires on ticks 53, 69, 85 and 101.
                if((tickCount & 0xf) == 5)
                {
                    spawnParticle(9, sprites[6].x + 7, sprites[6].y - 2, 0, 0, true);
                    spawnParticle(9, sprites[7].x + 8, sprites[7].y - 2, 0, 0, true);
                    spawnEnemy(11, sprites[6].centerX(), sprites[6].centerY(), 0, 0);
                    spawnEnemy(11, sprites[7].centerX(), sprites[7].centerY(), 0, 0);
                    return;
                }
                break;
            }
            if((tickCount & 0x7f) <= 127)
            {
                // The upward step grows from 0 to 15 over ticks 112..127.
                int j2 = tickCount & 0xf;
                sprites[6].y += j2;
                sprites[7].y += j2;
                if((tickCount & 0x7f) == 126)
                {
                    Sprite s1 = sprites[6];
                    sprites[7].mode = 0;
                    s1.mode = 0;
                }
            }
            break;
        }
    }

	private void updateStageTwo() {
        if(phase == 1)
        {
            // The hero wanders on its own only while the boss state is not steering it. Boss state
            // 1 (after tick 31) and state 2 with a nonzero bossTimer set vx and vy themselves.
            if(bossState == 0 || bossState == 3 || (tickCount & 0x7f) <= 31 || bossState == 2 && bossTimer == 0)
            {
                if(hero.x < 35)
                    hero.vx = 1;
                else
                if(hero.x > 80)
                    hero.vx = -1;
                if(hero.vx == 0 && nextRandomByte() < 10)
                    hero.vx = 1;
                if(nextRandomByte() < 10)
                    hero.vx = -hero.vx;
                if(hero.y > 5)
                    hero.vy = -3;
                else
                if(hero.y < 0)
                    hero.vy = 2;
                else
                    hero.vy = 0;
            }
            hero.advance();
            animateEnemy();
        } else
        if(phase == 5)
        {
            needsRedraw = false;
            spriteCounts[2] = 0;
            if(tickCount > 25)
            {
                hero.vy = -1;
                hero.vx = 0;
                hero.advance();
                animateEnemy();
                // This stage ends its exit once the hero rises above y = -50, rather than waiting
                // for isDone as stage mode 3 does.
                if(hero.y < -50)
                {
                    phase = 8;
                    gameOver = 0;
                }
                spawnEnemy(0, hero.centerX() + random.nextInt() % 12, hero.centerY() + random.nextInt() % 12, 0, 6);
            }
        }
        tickCount++;
    }

	private void updateGame2() {
        // Entry phase: the hero moves in at 4 px per tick until it reaches its stage's start
        // height. It then enters phase 1 with tickCount at 0, so the 128-tick cycles start
        // aligned.
        if(phase == 0)
        {
            hero.vx = 0;
            hero.vy = 4;
            switch(stageModes[difficulty])
            {
            case 0:
                hero.advance();
                updateFrameSprites();
                if(hero.y >= 0)
                {
                    phase = 1;
                    hero.vy = 0;
                    hero.vx = 1;
                    cameraX = 0;
                    tickCount = 0;
                }
                break;

            case 1:
                hero.advance();
                updateLevelSprites();
                if(hero.y >= 15)
                {
                    phase = 1;
                    hero.vy = 1;
                    hero.vx = 1;
                    fallTimer = 0;
                    tickCount = 0;
                }
                break;

            case 2:
                // Overrides the vy = 4 set above, so this stage's hero enters moving the other
                // way.
                hero.vy = -4;
                hero.advance();
                updateSprites();
                if(hero.y >= 0)
                {
                    phase = 1;
                    hero.vy = -1;
                    hero.vx = 1;
                    difficulty2 = 0;
                    tickCount = 0;
                }
                break;

            case 3:
                hero.advance();
                animatePlayer();
                if(hero.y >= 15)
                {
                    phase = 1;
                    hero.vy = 0;
                    hero.vx = 1;
                    tickCount = 0;
                }
                break;

            case 4:
                hero.advance();
                animateEnemy();
                if(hero.y >= 15)
                {
                    phase = 1;
                    hero.vy = 0;
                    hero.vx = 1;
                    bossState = 0;
                    bossTimer = 0;
                    tickCount = 0;
                }
                break;
            }
            return;
        }
        if(phase == 8)
        {
            needsRedraw = false;
            if(player.isDone())
            {
                phase2 = 13;
                return;
            }
            player.vy = -8;
            player.vx = 0;
            player.advance();
            return;
        }
        // stageModes[difficulty] picks the same per-stage routine here as in the entry switch
        // above.
        switch(stageModes[difficulty])
        {
        case 0:
            updateStageZero();
            break;

        case 1:
            updateStartPhase();
            break;

        case 2:
            updateGame();
            break;

        case 3:
            updateStageOne();
            break;

        case 4:
            updateStageTwo();
            break;
        }
    }

}
