import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private Random random;
    private int ammo;

    public static int keyLeft;
    public static int keyRight;
    public static int keyUp;
    public static int keyDown;
    public static int keyFire;
    private boolean needsRedraw;
    private int frameCount;
    /**
     * spriteGroups[g] holds group g, and spriteCounts[g] of its slots are in use.
     */
    private Sprite[][] spriteGroups;
    private int[] spriteCounts;
    private Sprite player;
    private Sprite hero;
    /**
     * Holds a srcX, srcY pair per direction 0..15, read at direction << 1.
     */
    private final int[] animFrames3;
    private byte[] itemPrices;
    private int phase;
    private int tickCount;
    /**
     * Holds a dx, dy pair per direction 0..15, passed as the shot velocity.
     */
    public final byte[] rawData;
    /**
     * Holds an x, y offset pair from the hero for each member of group 7.
     */
    private final int[] curveTable;
    /**
     * Holds x, y offset pairs from the hero for sprites 1..5 when fallTimer is 4.
     */
    private final int[] barrierOffsets;
    private int fallTimer;
    /**
     * Indexes 0..6 keep the states of disabled cannons and sprites between bursts.
     */
    private int[] cooldowns;
    private final int[][] animFrames4;
    private int[] flags;
    public int difficulty2;
    public static final int[] colorTable;
    public static short[] animX;
    public static short[] animY;
    public static short[] animHeight;

    // Updates the sprites of group 7 and fires their shots for the current attack pattern.
    private void updateSprites() {
        int color;
        int count;

        Sprite[] sprites = spriteGroups[7];
        // While fallTimer is 0..3, sprites 1 onward stay at curveTable pairs from the hero, and
        // index 0 is never moved here. With fallTimer 4, sprites are placed from barrierOffsets
        // below instead.
        if (fallTimer < 4) {
            // keep the group's sprites at their offsets from the hero
            for (count = 1; count < spriteCounts[7]; count++) {
                sprites[count].posX = (hero.posX + curveTable[count << 1]);
                sprites[count].posY = (hero.posY + curveTable[(count << 1) + 1]);
            }
            if (sprites[20].state > 0) {
                sprites[20].updatePass1();
            }
            if (sprites[21].state > 0) {
                sprites[21].updatePass1();
            }
            for (count = 10; count < 20; count++) {
                sprites[count].updatePass1();
            }

            // Only at tick 0: sets row 1 on the odd sprites 11, 13, 15, 17 and 19.
            if (tickCount == 0) {
                for (count = 11; count < 20; count += 2) {
                    sprites[count].srcY = 1;
                }
            }
        }
        // Attack patterns run only while phase is 0 or 1. The positioning above runs in any phase.
        if (phase > 1) {
            return;
        }
        if (fallTimer == 0) {
            if (cooldowns[0] > 0) {
                // turn cannon 22 one step per tick toward the player
                color = sprites[22].aimAt(player);
                if (sprites[22].frame != color) {
                    // Directions form a ring of 16, and a gap of at most 8 is the short way.
                    // Stepping toward color then stays within 0..15 and needs no mask.
                    if (Math.abs(sprites[22].frame - color) <= 8) {
                        sprites[22].frame += sprites[22].frame > color ? -1 : 1;
                    }
                    else {
                        // the shorter way goes across the wrap-around, keep the direction in 0..15
                        sprites[22].frame += sprites[22].frame > color ? 1 : -1;
                        // Example: frame 0 stepping -1 gives -1, and & 0xf turns it into 15. Frame
                        // 15 stepping +1 gives 0.
                        sprites[22].frame = sprites[22].frame & 0xf;
                    }
                }
                sprites[22].srcX = this.animFrames3[sprites[22].frame << 1];
                sprites[22].srcY = this.animFrames3[(sprites[22].frame << 1) + 1];

                // Ticks 0..5 of each 64 show srcX 0, 0, 1, 1, 2, 2 on row 0. Ticks 6..9 show 1, 1,
                // 0, 0 on row 2.
                if ((tickCount & 0x3f) < 6) {
                	sprites[7].srcX = (tickCount &0x3f)>>1;
                	sprites[7].srcY = 0;
                }
                else if ((tickCount & 0x3f) < 10) {
                	sprites[7].srcX = 1 - ((tickCount & 0x3f) - 6 >> 1);
                	sprites[7].srcY = 2;
                }

                // In each 128-tick cycle cannon 22 is live only from tick 10 to tick 64.
                // cooldowns[0] keeps its state while it is off; the state is restored here and
                // saved back at tick 64.
                if ((tickCount & 0x7f) == 10) {
                    sprites[22].state = cooldowns[0];
                    // 50/50 chance of which type of cycle this is going to be
                    if (this.nextRandomByte() < 128) {
                        flags[0] = 0;
                        return;
                    }
                    flags[0] = 1;
                }
                else if ((tickCount & 0x7f) <= 63) {
                    if (flags[0] == 0) {
                        // Fires on even ticks 14..26, seven aimed shots.
                        if ((tickCount & 0x7f) > 12 && (tickCount & 0x7f) <= 26 && (tickCount & 1) == 0) {
                            this.spawnAimedShot(23, sprites[22].centerX(), sprites[22].centerY(), 4);
                        }
                        else if ((tickCount & 0x7f) > 32 && (tickCount & 0x7f) < 62 && (tickCount & 1) == 0) {
                            // sweep the cannon and fire three shots fanned around its direction
                        	int index;
                            // Java's >> rounds negatives down and % keeps the sign, so ticks
                            // 34..42 give offsets 0, -4, -3, -2, -1 and ticks 54..60 give 0, 1, 2,
                            // 3. Ticks 44..52 take this branch and give +4 down to 0. The & 0xf
                            // below folds the index into 0..15.
                            if ((tickCount & 0x7f) > 42 && (tickCount & 0x7f) <= 52) {
                            	index = sprites[22].frame - ((tickCount & 0x7f) - 43 >> 1) % 5 + 4;
                            }
                            else {
                                index = sprites[22].frame + ((tickCount & 0x7f) - 43 >> 1) % 5;
                            }
                            sprites[22].srcX = this.animFrames3[(index & 0xf) << 1];
                            sprites[22].srcY = this.animFrames3[((index & 0xf) << 1) + 1];

                            for (count = -1; count < 2; ++count) {
                                Sprite spawned;
                                if ((spawned = this.spawnShot(23, sprites[22].centerX(), sprites[22].centerY(), 0, 0)) != null) {
                                	// Three shots one direction step apart, centred on index.
                                	spawned.launch((index & 0xf) + count, 4);
                                }
                            }
                        }
                    }
                    else if ((tickCount & 0x7f) > 15 && (tickCount & 0x7f) < 60){
                        // rotate the cannon through all 16 directions, one shot per tick
                        count = tickCount & 0xf;
                        sprites[22].srcX = this.animFrames3[count << 1];
                        sprites[22].srcY = this.animFrames3[(count << 1) + 1];
                        this.spawnShot(23, sprites[22].centerX(), sprites[22].centerY(), this.rawData[count << 1], this.rawData[(count << 1) + 1]);
                    }
                }
                else if ((tickCount & 0x7f) == 64) {
                    this.cooldowns[0] = sprites[22].state;
                    sprites[22].state = 0;
                }
            }
        }
        else if (fallTimer == 1) {
            // sprites 20 and 21 fire while at least one of them is active
            if (sprites[20].state > 0 || sprites[21].state > 0) {
                if ((tickCount & 0x3f) == 15) {
                	// pick the pattern for this cycle
                    if ((count = this.nextRandomByte()) < 85) {
                        flags[1] = 0;
                    }
                    else if (count < 170) {
                        flags[1] = 1;
                    }
                    else {
                        flags[1] = 2;
                    }
                }
                // The odd ticks with tick & 0xf below 9 are 1, 3, 5 and 7 of each 16-tick block.
                // That gives four shots per source per block, at 17..23, 33..39 and 49..55.
                if (flags[1] == 0 && (tickCount & 0x3f) > 15 && (tickCount & 0x3f) < 63 && ( tickCount & 1) == 1 && (tickCount & 0xf) < 9) {
                	// aimed shots
                    if (sprites[20].state > 0) {
                        this.spawnAimedShot(23, sprites[20].centerX(), sprites[20].centerY(), 4);
                    }
                    if (sprites[21].state > 0) {
                        this.spawnAimedShot(23, sprites[21].centerX(), sprites[21].centerY(), 4);
                    }
                }
                else if (flags[1] == 1 && (tickCount & 0x3f) > 15 && (tickCount & 0x3f) < 63) {
                	// ring of 16 shots
                    if ((tickCount & 0xf) == 0 && sprites[20].state > 0) {
                        for (count = 0; count < 16; ++count) {
                            this.spawnShot(23, sprites[20].centerX(), sprites[20].centerY(), this.rawData[count << 1], this.rawData[(count << 1) + 1]);
                        }
                    }
                    else if ((tickCount & 0xf) == 4 && sprites[21].state > 0) {
                        for (count = 0; count < 16; ++count) {
                            this.spawnShot(23, sprites[21].centerX(), sprites[21].centerY(), this.rawData[count << 1], this.rawData[(count << 1) + 1]);
                        }
                    }
                }
                else if (flags[1] == 2) {
                	// rotating stream, one direction per tick
                    if (sprites[20].state > 0 && (tickCount & 0x3f) > 15 && (tickCount & 0x3f) <= 31) {
                        this.spawnShot(23, sprites[20].centerX(), sprites[20].centerY(), this.rawData[(tickCount & 0xf) << 1], this.rawData[((tickCount & 0xf) << 1) + 1]);
                    }
                    else if (sprites[21].state > 0 && (tickCount & 0x3f) > 31 && (tickCount & 0x3f) <= 47) {
                        // Subtraction binds tighter than <<, so this reads the pair for direction
                        // 15 - (tick & 0xf). Sprite 21 therefore turns the opposite way to sprite
                        // 20.
                        this.spawnShot(23, sprites[21].centerX(), sprites[21].centerY(), this.rawData[15 - (tickCount & 0xf) << 1], this.rawData[(15 - (tickCount & 0xf) << 1) + 1]);
                    }
                    else if ((tickCount & 0x3f) > 47 && (tickCount & 0x3f) <= 63) {
                        if (sprites[20].state > 0) {
                            this.spawnShot(23, sprites[20].centerX(), sprites[20].centerY(), this.rawData[(tickCount & 0xf) << 1], this.rawData[((tickCount & 0xf) << 1) + 1]);
                        }
                        if (sprites[21].state > 0) {
                            this.spawnShot(23, sprites[21].centerX(), sprites[21].centerY(), this.rawData[15 - (tickCount & 0xf) << 1], this.rawData[(15 - (tickCount & 0xf) << 1) + 1]);
                        }
                    }
                }
            }
        }
        else if (fallTimer == 2) {
            if ((tickCount & 0x7f) <= 10) {
                // slide the side cannons outward
                count = (tickCount & 0x7f) << 1;
                if (this.cooldowns[1] > 0 || this.cooldowns[2] > 0) {
                    sprites[8].posX -= count;
                    sprites[23].posX -= count;
                    sprites[24].posX -= count;
                }
                if (this.cooldowns[3] > 0 || this.cooldowns[4] > 0) {
                    sprites[9].posX += count;
                    sprites[25].posX += count;
                    sprites[26].posX += count;
                }
                // At tick 10, cooldowns[1..4] become the states of sprites 23..26. They are saved
                // back at tick 51.
                if ((tickCount & 0x7f) == 10) {
                    for (color = 1; color < 5; ++color) {
                        sprites[22 + color].state = this.cooldowns[color];
                    }
                    if (this.nextRandomByte() < 128) {
                        flags[0] = 0;
                    }
                    else {
                        flags[0] = 1;
                    }
                }
            }
            else if ((tickCount  & 0x7f) < 53) {
                if (this.cooldowns[1] > 0 || this.cooldowns[2] > 0) {
                    sprites[8].posX -= 20;
                    sprites[23].posX -= 20;
                    sprites[24].posX -= 20;
                }
                if (this.cooldowns[3] > 0 || this.cooldowns[4] > 0) {
                    sprites[9].posX += 20;
                    sprites[25].posX += 20;
                    sprites[26].posX += 20;
                }
                if (flags[0] == 0) {
                	// downward shots from every active cannon
                    if ((tickCount & 3) == 0) {
                        Object o = null;
                        for (count = 23; count < 27; ++count) {
                            if (sprites[count].state > 0) {
                                sprites[count].frame = 8;
                                sprites[count].srcX = 0;
                                sprites[count].srcY = 0;
                                if ((o = this.spawnShot(26, sprites[count].centerX(), sprites[count].posY + sprites[count].height, 0, 18)) != null) {
                                    ((Sprite)o).srcY = 0;
                                }
                            }
                        }
                    }
                }
                else {
                	// sideways shots from the outer cannons, downward shots from the inner ones
                    if ((tickCount - 15 & 3) == 0) {
                        Object o = null;
                        if (sprites[23].state > 0) {
                            sprites[23].srcY = 5;
                            if ((o = this.spawnShot(26, sprites[23].posX, sprites[23].centerY(), -18, 0)) != null) {
                                ((Sprite)o).srcY = 5;
                            }
                        }
                        if (sprites[25].state > 0) {
                            sprites[25].srcY = 6;
                            if ((o = this.spawnShot(26, sprites[25].posX + sprites[25].width, sprites[25].centerY(), 18, 0)) != null) {
                                ((Sprite)o).srcY = 6;
                            }
                        }
                        if (sprites[24].state > 0) {
                            if ((o = this.spawnShot(26, sprites[24].centerX(), sprites[24].posY + sprites[24].height, 0, 18)) != null) {
                                ((Sprite)o).srcY = 0;
                            }
                        }
                        if (sprites[26].state > 0) {
                            if ((o = this.spawnShot(26, sprites[26].centerX(), sprites[26].posY + sprites[26].height, 0, 18)) != null) {
                                ((Sprite)o).srcY = 0;
                            }
                        }
                    }
                }

                if ((tickCount & 0x7f) == 51) {
                	// store the remaining state of the cannons and disable them
                    for (count = 1; count < 5; ++count) {
                        if (sprites[22 + count].state > 0) {
                            this.cooldowns[count] = sprites[22 + count].state;
                            sprites[22 + count].state = -1;
                        }
                    }
                }
            }
            else if ((tickCount & 0x7f) >= 53 && (tickCount & 0x7f) < 63) {
            	// pull the side cannons back in
                color = 10 - ((tickCount & 0x7f) - 53) << 1;
                if (this.cooldowns[1] > 0 || this.cooldowns[2] > 0) {
                    sprites[8].posX -= color;
                    sprites[23].posX -= color;
                    sprites[24].posX -= color;
                }
                if (this.cooldowns[3] > 0 || this.cooldowns[4] > 0) {
                    sprites[9].posX += color;
                    sprites[25].posX += color;
                    sprites[26].posX += color;
                }
            }

            // effect at a side whose two cannons are both gone
            if (this.cooldowns[1] <= 0 && this.cooldowns[2] <= 0) {
                // The velocity is -2 + (roll >> 6), so a roll in 0..255 gives -2..1 on each axis.
                this.spawnEnemy(0, sprites[8].posX + 2, sprites[8].centerY(), -2 + (this.nextRandomByte() >> 6), -2 + (this.nextRandomByte() >> 6));
            }
            if (this.cooldowns[3] <= 0 && this.cooldowns[4] <= 0) {
                this.spawnEnemy(0, sprites[9].posX + sprites[9].width - 2, sprites[9].centerY(), -2 + (this.nextRandomByte() >> 6), -2 + (this.nextRandomByte() >> 6));
            }
        }
        else if (fallTimer == 3) {
            // A state of 0 on sprite 2 becomes -1, matching the disable at tick 74. Tick 14 then
            // restores it from cooldowns[6].
            if (sprites[2].state == 0) {
                sprites[2].state = -1;
            }
            this.spawnEnemy(0, sprites[8].posX + 2, sprites[8].centerY(), -2 + (this.nextRandomByte() >> 6), -2 + (this.nextRandomByte() >> 6));
            this.spawnEnemy(0, sprites[9].posX + sprites[9].width - 2, sprites[9].centerY(), -2 + (this.nextRandomByte() >> 6), -2 + (this.nextRandomByte() >> 6));
            if ((tickCount & 0x7f) < 15) {
            	// move sprites 5 and 6 down, then pick the pattern and enable sprites 1 and 2
                count = ((tickCount & 0xf) << 1) + 2;
                sprites[5].posY += count;
                sprites[6].posY += count;
                if ((tickCount & 0x7f) == 14) {
                    if ((count = this.nextRandomByte()) < 85) {
                        flags[0] = 0;
                    }
                    else if (count < 170) {
                        flags[0] = 1;
                    }
                    else {
                        flags[0] = 2;
                    }
                    // cooldowns[5] and [6] keep the states of sprites 1 and 2 while they are off.
                    // They are saved back at tick 74.
                    sprites[1].state = this.cooldowns[5];
                    sprites[2].state = this.cooldowns[6];
                }
            }
            else {
            	int indexInner;
            	int indexOuter;

                if ((tickCount & 0x7f) <= 63) {
                    sprites[5].posY += 30;
                    sprites[6].posY += 30;
                    switch (flags[0]) {
                        case 0: {
                        	// aimed shots from a 2x3 grid of points
                            if ((tickCount & 0xf) == 5) {
                                // Points sit at x offsets 14 and 25 and y offsets 53, 61 and 69
                                // from sprite 1. This gives six aimed shots on ticks where tick &
                                // 0xf == 5.
                                for ( indexOuter = 0; indexOuter < 15; indexOuter += 11) {
                                    for ( indexInner = 0; indexInner < 20; indexInner += 8) {
                                        this.spawnAimedShot(23, sprites[1].posX + 14 + indexOuter, sprites[1].posY + 53 + indexInner, 4);
                                    }
                                }
                            }
                            break;
                        }
                        case 1: {
                        	// ring of 16 shots from one grid point after another
                            if ((tickCount & 7) == 2) {
                                // The shot point walks the 2x3 grid once per cycle. Ticks 18, 26,
                                // 34, 42, 50 and 58 give points 0..5. Bit 0 picks the column (+0
                                // or +11) and the rest picks the row (+0, +8 or +16).
                                indexOuter = (tickCount & 0x7f) - 15 >> 3;
                                indexInner = (indexOuter & 1) * 11;
                                color = (indexOuter >> 1) * 8;
                                for (count = 0; count < 16; ++count) {
                                    this.spawnShot(23, sprites[1].posX + 14 + indexInner, sprites[1].posY + 53 + color, this.rawData[count << 1], this.rawData[(count << 1) + 1]);
                                }
                            }
                            break;
                        }
                        case 2: {
                        	// two columns firing in turning directions
                            if ((tickCount & 7) == 2 && (tickCount & 0x7f) <= 55) {
                                indexOuter = (tickCount & 0x7f) - 15 >> 3;
                                indexInner = 0;
                                color = 0;
                                for ( count = 0; count < 20; count += 8) {
                                    this.spawnShot(23, sprites[1].posX + 14, sprites[1].posY + 53 + count, this.rawData[(10 + indexOuter) << 1], this.rawData[((10 + indexOuter) << 1) + 1]);
                                    this.spawnShot(23, sprites[1].posX + 25, sprites[1].posY + 53 + count, this.rawData[(2 + indexOuter) << 1], this.rawData[((2 + indexOuter) << 1) + 1]);
                                }
                                break;
                            }
                            break;
                        }
                    }
                }
                else if ((tickCount & 0x7f) < 79) {
                    // Read as (15 - (tick & 0xf)) << 1. The step is 30 at tick 64 and falls to 2
                    // at tick 78, 240 in total. That equals the 2..30 ramp of ticks 0..14.
                    count = 15 - (tickCount & 0xf) << 1;
                    sprites[5].posY += count;
                    sprites[6].posY += count;
                    if ((tickCount & 0x7f) == 74) {
                        this.cooldowns[5] = sprites[1].state;
                        this.cooldowns[6] = sprites[2].state;
                        sprites[1].state = -1;
                        sprites[2].state = -1;
                    }
                }
            }
        }
        else if (fallTimer == 4) {
            // Here tickCount is unmasked, so nothing below runs before tick 47, while updateGame
            // handles ticks 0..47. At tick 47 both run, after the group has been cut to sprite 0.
            if (this.tickCount < 47) {
                return;
            }
            // place sprites 1-5 at their offsets from the hero
            for (count = 0; count < 5; ++count) {
                sprites[count + 1].posX = (hero.posX + this.barrierOffsets[count << 1]);
                sprites[count + 1].posY = (hero.posY + this.barrierOffsets[(count << 1) + 1]);
            }
            sprites[4].updatePass1();
            sprites[5].updatePass1();
            sprites[5].srcY = 1;
            if ((tickCount & 1) == 0) {
                sprites[2].updatePass1();
                sprites[3].updatePass1();
            }
            // animFrames4 has four [srcX, srcY] frames. (tick & 0xf) >> 2 steps through 0..3, one
            // frame per 4 ticks.
            if ((tickCount & 3) == 0) {
                sprites[1].srcX = this.animFrames4[(tickCount & 0xf) >> 2][0];
                sprites[1].srcY = this.animFrames4[(tickCount &  0xf) >> 2][1];
            }
            // Particle ticks are the multiples of 4 below 39 in each 64-tick cycle. The tick & 7
            // test in the else branch can therefore pass only at 40, 48 and 56.
            if ((tickCount  & 0x3f) < 39 && (tickCount & 3) == 0) {
                this.spawnParticle(14, sprites[0].centerX(), sprites[0].posY, 0, -1, true);
            }
            else {
                // the fewer objects in group 10, the more likely a new one is spawned
                Sprite boss2;
                // The threshold is 180, 130, 80 or 30 for 0..3 members, and negative from 4 on. &&
                // short-circuits, so the spawn roll runs only every eighth tick. spawnHunter and
                // its two direction rolls run only after that roll passes.
                if ((tickCount & 7) == 0 &&
                        this.nextRandomByte() < 180 - 50 * spriteCounts[10] &&
                        (boss2 = this.spawnHunter(17, this.itemPrices[17], sprites[0].centerX(), sprites[0].centerY(), this.nextRandomByte() >> 5, this.nextRandomByte() >> 5)) != null) {
                    boss2.srcY = 0;
                    boss2.setParam(0, 1);
                    boss2.setParam(2, 0);
                    boss2.setParam(1, 0);
                    boss2.setParam(3, 0);
                }
            }
        }
    }
    /**
     * Per-tick game step. Phase 1 steers the hero according to fallTimer, and phase 5 removes the
     * group. tickCount advances on every call, in any phase.
     */
    private void updateGame() {
        Sprite[] sprites = this.spriteGroups[7];
        if (this.phase == 1) {
            switch (this.fallTimer) {
                case 0:
                    this.steerHero(88, 98, 81, 156);
                    // dirX is decided here, after steerHero: move right until x reaches 88, then
                    // stop.
                    if (this.hero.posX < 88) {
                        this.hero.dirX = 1;
                        break;
                    }
                    this.hero.dirX = 0;
                    break;
                case 1:
                    this.steerHero(25, 90, -30, 0);
                    break;
                case 2:
                    this.steerHero(25, 90, 15, 30);
                    break;
                case 3:
                    this.steerHero(25, 90, 50, 100);
                    break;
                case 4:
                    if (this.tickCount  <= 47) {
                        // effects around the hero while sprite 0 blinks
                        this.spawnEnemy(0, (this.hero.centerX() - 16) + (this.nextRandomByte() >> 3), (this.hero.centerY() - 130) + (this.nextRandomByte() >> 1),
                                        this.nextRandomByte() >> 5, this.nextRandomByte() >> 5);
                        // Sprite 0's state alternates between 0 and -1 each tick.
                        if ((tickCount & 1) == 1) {
                            sprites[0].state = 0;
                        }
                        else {
                            sprites[0].state = -1;
                        }
                        // At tick 47 sprite 0 gets state 200 and the count drops to 1. Loops
                        // bounded by spriteCounts[7] then skip sprites 1 onward.
                        if (this.tickCount  == 47) {
                            // keep only sprite 0 in the group
                            sprites[0].state = 200;
                            for (int i = 1; i < this.spriteCounts[7]; ++i) {
                                sprites[i].state = 0;
                            }
                            this.spriteCounts[7] = 1;
                            clearBottomSlots();
                            sprites[3].srcY = 1;
                        }
                        break;
                    }
                    if (this.tickCount  > 47) {
                        // keep the hero within x 20..88 and y 5..30
                        if (this.hero.posX > 88) {
                            this.hero.dirX = -1;
                        }
                        else if (this.hero.posX < 20) {
                            this.hero.dirX = 1;
                        }

                        if (this.hero.posY < 5) {
                            this.hero.dirY = 1;
                        }
                        else if (this.hero.posY > 30) {
                            this.hero.dirY = -1;
                        }

                        // now and then pick a new random direction
                        if (this.nextRandomByte() < 10) {
                            int roll;
                            if ((roll = this.nextRandomByte()) < 64) {
                                this.hero.dirX = 1;
                            }
                            else if (roll < 128) {
                                this.hero.dirX = -1;
                            }
                            else {
                                this.hero.dirX = 0;
                            }
                        }
                        if (this.nextRandomByte() < 40) {
                            int roll;
                            if ((roll = this.nextRandomByte()) < 64) {
                                this.hero.dirY = 1;
                            }
                            else if (roll < 128) {
                                this.hero.dirY = -1;
                            }
                            else {
                                this.hero.dirY = 0;
                            }
                        }
                        break;
                    }
                    break;
            }
            // The hero moves before updateSprites, so the group is placed relative to its new
            // position.
            this.hero.update();
            this.updateSprites();
        }
        else if (this.phase == 5) {
            // Groups 2 and 6 are emptied by count, and group 10 by state, on every tick of this
            // phase.
            this.needsRedraw = false;
            this.spriteCounts[2] = 0;
            this.spriteCounts[6] = 0;
            for (int j =  spriteCounts[10]-1 ; j >= 0; j--) {
            	spriteGroups[10][j].state = 0;
            }
            // effects around the hero while the group's sprites are removed one after another
            this.spawnEnemy(0, this.hero.centerX() + this.random.nextInt() % 12, this.hero.centerY() + this.random.nextInt() % 12, 0, 6);
            // Removal order: sprites 4 and 5 at tick 10, 1 at 20, 2 and 3 at 25, and 0 at 30,
            // after which phase 8 follows.
            if (this.tickCount == 10) {
                Sprite boss = sprites[4];
                sprites[5].state = 0;
                boss.state = 0;
            }
            else if (this.tickCount == 20) {
                sprites[1].state = 0;
            }
            else if (this.tickCount == 25) {
                Sprite boss = sprites[3];
                sprites[2].state = 0;
                boss.state = 0;
            }
            else if (this.tickCount == 30) {
                sprites[0].state = 0;
                this.phase = 8;
            }
        }
        ++this.tickCount;
    }
}
