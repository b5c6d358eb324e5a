import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	private int deathTimer;

	private int stageIndex;

	private Random random;

	private int backgroundColor;

	private int difficulty;

	private int ammo;

	public static int spawnLimit;

	public static int sprite0Index;

	public static int hitCount;

	public static int danger;

	public static int bonusLevel;

	private int pendingStep;

	private int bgOffset;

	private Image backgroundImage;

	private boolean needsRedraw;

	private int delayFrames;

	private Sprite[][] spriteGroups;

	private int[] spriteCounts;

	private Sprite player;

	private Sprite hero;

	private int bonusTimer;

	private int bombCooldown;

	private int phase;

	private final int[][] dropTable;

	private final int[] noteDurations;

	private final int[] bottomSlots;

	private final int[][] mapRows;

	private int tickCount;

	private final int[][] extraIndices;

	private final int[][] eventTriggers;

	private final int[] menuSizes;

	private final int[][][] frameTable;

	private int gameOver;

	public final byte[] rawData;

	private int fallTimer;

	private int[] cooldowns;

	private int bossState;

	private int bossTimer;

	private int cameraX;

	private int cameraY;

	public int difficulty2;

	private final int[] stageModes;

	public static final int[] colorTable;

	private int frameCounter;

	public static short[] animX;

	public static short[] animY;

	public static short[] animHeight;

	private void updateEnemies2() {
		int i = spriteCounts[6] - 1;

		// Runs from the last entry down, so removeSprite can be called inside the loop.
		while (i >= 0) {
			Sprite obj;

			if ((obj = spriteGroups[6][i]).isOutOfScreen()) {
				removeSprite(6, i);
			}

			else {
				obj.speedY++;

				if (obj.kind < danger
						&& obj.speedY > 8) {
					// On even frames speedY is lowered again before the particles take it as their
					// vertical speed.
					if ((frameCounter & 1) == 0) {
						obj.speedY--;
					}

					// burst into a spread of particles
					for (int dx = -3; dx < 4; dx += 2) {
						spawnParticle(
								25,
								obj.centerX(),
								obj.centerY(),
								dx,
								obj.speedY, false);
					}

					obj.hp = 0;
				}

				else if (bonusTimer <= 0
						&& bombCooldown <= 0
						&& obj.collidesWith(
								player)
								&& player.hp > 0) {
					obj.hp = 0;
					player.hp = 0;
				}

				if (obj.hp <= 0) {
					spawnFromSprite(0, obj);
					removeSprite(6, i);
				}

				else {
					if (obj.kind < danger) {
						// Slower kinds advance one frame every 4 ticks. A frame that wraps to 0 is
						// shown as 4 instead.
						if ((frameCounter & 3) == 0) {
							obj.nextFrame();

							if (obj.frame == 0) {
								obj.frame = 4;
							}
						}
					}

					else {
						obj.nextFrame();
					}

					obj.move();
				}
			}

			i--;
		}
	}

	/**
	 * Rebuilds group 7 for the layout chosen by stageModes[stageIndex], and parts[0] becomes the
	 * hero. Modes 0 to 2 index parts[9], so their tables must supply at least 10 entries.
	 */
	private void setStage(int newPhase) {
		phase = newPhase;
		spriteCounts[7] = 0;

		for (int n = 0; n < dropTable[stageModes[stageIndex]].length; n++) {
			addPlayerSprite(
					dropTable[stageModes[stageIndex]][n],
					mapRows[stageModes[stageIndex]][n]);
		}

		for (int n = 0; n < extraIndices[stageModes[stageIndex]].length; n++) {
			addEffectSprite(
					sprite0Index
							+ extraIndices[stageModes[stageIndex]][n],
					eventTriggers[stageModes[stageIndex]][n]);
		}

		Sprite[] parts = spriteGroups[7];
		hero = parts[0];

		switch (stageModes[stageIndex]) {
			case 0 :
				parts[1].flip = 1;
				parts[3].flip = 1;
				parts[7].flip = 1;
				parts[0].setPosition(64, -hero.height);
				break;

			case 1 :
				parts[5].flip = 1;
				parts[3].flip = 1;
				parts[9].flip = 1;
				parts[7].flip = 1;
				parts[0].setPosition(64, -hero.height);
				break;

			case 2 :
				parts[2].flip = 1;
				parts[4].flip = 1;
				parts[6].flip = 1;
				parts[9].flip = 1;
				parts[0].setPosition(64, -80);

				for (int n = 0; n < cooldowns.length; n++) {
					cooldowns[n] = 50;
				}
				break;

			case 3 :
				parts[1].flip = 1;
				break;

			case 4 :
				parts[4].flip = 1;
				break;
		}

		tickCount = 0;
	}

	private void clearTopSlots() {
		for (int n = 0; n < noteDurations.length; n++) {
			addPlayerSprite(noteDurations[n], -1);
		}

	}

	private void clearBottomSlots() {
		for (int n = 0; n < bottomSlots.length; n++) {
			addPlayerSprite(bottomSlots[n], -1);
		}

	}

	private void addPlayerSprite(int type, int hp) {
		// Group 7 holds at most 27 entries, and extra requests are dropped without notice. An hp
		// of 0 or less is stored unchanged. A positive hp gains 5 per difficulty level, so 100 at
		// difficulty 2 becomes 110.
		if (spriteCounts[7] < 27) {
			spriteGroups[7][spriteCounts[7]].init(type, 0, 0, 0, 0, hp <= 0 ? hp
					: hp + difficulty * 5);
			// Slots are reused, so flip has to be reset for every new part.
			spriteGroups[7][spriteCounts[7]].flip = 0;
			spriteCounts[7]++;
		}
	}

	private void addEffectSprite(int type, int hp) {
		if (spriteCounts[7] < 27) {
			spriteGroups[7][spriteCounts[7]].initSecondary(type, 0, 0, 0, 0, hp <= 0 ? hp
					: hp + difficulty * 5);
			spriteGroups[7][spriteCounts[7]].flip = 0;
			spriteCounts[7]++;
		}
	}

	private void damagePart(int index, int damage) {
		Sprite[] parts = spriteGroups[7];

		// Parts 8 and 9 are shielded by parts 6 and 7: damage is passed on until the shield
		// reaches 0.
		if (index == 8 && parts[6].hp > 0) {
			damagePart(6, damage);
		}

		else if (index == 9 && parts[7].hp > 0) {
			damagePart(7, damage);
		}

		else {
			Sprite part;

			(
					part = parts[index]).hp -= damage;
			addPoints(10);

			if (part.hp <= 0) {
				part.hp = 0;
				spawnFromSprite(0, part);

				if (index == 4 && cameraX == 0) {
					cameraX = 1;
					// The revived parts get a fixed 150 hp, not scaled by difficulty.
					parts[9].hp = 150;
					parts[8].hp = 150;
				}

				else if (index == 10) {
					cameraX = 2;
					cameraY = 50;
				}

				// This test relies on destroyed parts being clamped to exactly 0 above.
				if (parts[5].hp == 0 && parts[8].hp == 0
						&& parts[9].hp == 0) {
					phase = 5;
					tickCount = 0;
					this.hero.speedY = 0;
					hero.speedX = 0;
				}
			}
		}
	}

	private void damageWing(int index, int damage) {
		Sprite[] parts = spriteGroups[7];

		// Parts 2, 5 and 9 are shielded by 3, 4 and 8. The redirect goes only one level, since the
		// shields have no shield of their own.
		if (index == 2 && parts[3].hp > 0) {
			damageWing(3, damage);
		}

		else if (index == 5 && parts[4].hp > 0) {
			damageWing(4, damage);
		}

		else if (index == 9 && parts[8].hp > 0) {
			damageWing(8, damage);
		}

		else {
			Sprite part;

			(
					part = parts[index]).hp -= damage;
			addPoints(10);

			if (part.hp <= 0) {
				part.hp = 0;
				spawnFromSprite(0, part);

				if (index >= 2 && index <= 9) {
					part.hp = -1;

					// Destroyed parts 2 to 9 hold -1. Once 2, 5 and 9 are all -1, gameOver
					// switches updateLevelSprites to its second branch.
					if (parts[2].hp == -1
							&& parts[5].hp == -1
							&& parts[9].hp == -1) {
						gameOver = 1;
						tickCount = 0;
						this.hero.speedY = 0;
						hero.speedX = 0;
					}
				}

				else if (index == 0) {
					parts[0].hp = -1;
					phase = 5;
					tickCount = 0;
					this.hero.speedY = 0;
					hero.speedX = 0;
				}
			}
		}
	}

	private void damageCore(int index, int damage) {
		Sprite[] parts;
		Sprite part = (parts = spriteGroups[7])[index];

		// Hits are ignored while fallTimer is 0, except on part 22, so part 22 has to fall before
		// anything else takes damage.
		if (fallTimer != 0 || index == 22) {
			if (index == 1 && parts[2].hp > 0) {
				damageCore(2, damage);
			}

			else {
				part.hp -= damage;
				addPoints(10);

				if (part.hp > 0) {
					return;
				}

				part.hp = 0;
				spawnFromSprite(0, part);
				switch (index) {
					case 0 :
						parts[0].hp = -1;
						phase = 5;
						tickCount = 0;
						this.hero.speedY = 0;
						hero.speedX = 0;
						return;

					case 2 :
						cooldowns[6] = 0;
						part.hp = -1;
						return;

					case 1 :
						fallTimer = 4;
						this.hero.speedY = 0;
						hero.speedX = 0;
						tickCount = 0;
						part.hp = -1;
						return;

					case 20 :
					case 21 :
						// Parts 23 to 26 are set to -1 only once both 20 and 21 are down. Until
						// then the dead part stays at 0.
						if (parts[20].hp == 0
								&& parts[21].hp == 0) {
							fallTimer = 2;
							tickCount = 0;
							int n = 1;

							while (n < 5) {
								parts[22 + n].hp = -1;
								n++;
							}

							return;
						}

						break;

					case 22 :
					case 23 :
					case 24 :
					case 25 :
					case 26 :
						if (index == 22) {
							fallTimer = 1;
							this.hero.speedX =
									-1;
							tickCount = 0;
						}

						// cooldowns needs at least 7 entries, because case 2 writes cooldowns[6].
						// Only entries 1 to 4 decide the move to fallTimer 3.
						cooldowns[index - 22] = 0;
						if (cooldowns[3] == 0
								&& cooldowns[4] == 0
								&& cooldowns[1] == 0
								&& cooldowns[2] == 0) {
							fallTimer = 3;
							tickCount = 0;
						}

						return;
				}
			}
		}
	}

	private void damageShield(int index, int damage) {
		Sprite[] parts;
		Sprite part;

		// A part showing frame 0 cannot be damaged. Part 0 is shielded by part 1, and destroying
		// either part moves to phase 5.
		if ((
				part = (parts = spriteGroups[7])[index]).frame == 0) {
			return;
		}

		if (index == 0 && parts[1].hp > 0) {
			damageShield(1, damage);
		}

		else {
			part.hp -= damage;
			addPoints(10);

			if (part.hp <= 0) {
				part.hp = -1;
				spawnFromSprite(0, part);
				phase = 5;
				tickCount = 0;
			}
		}
	}

	private void damageBody(int index, int damage) {
		Sprite[] parts;
		Sprite part = (parts = spriteGroups[7])[index];

		// No damage is taken while bossState is 2 and bossTimer is still running. Every hit is
		// routed to part 1.
		if (bossState == 2 && bossTimer > 0) {
			return;
		}

		if (index == 1) {
			// A hit turns a part 2 that is at 0 into -2.
			if (parts[2].hp == 0) {
				parts[2].hp = -2;
			}

			part.hp -= damage;
			addPoints(10);

			if (part.hp <= 0) {
				part.hp = 0;
				parts[5].hp = 0;
				parts[2].hp = 0;
				spawnFromSprite(0, part);
				phase = 5;
				tickCount = 0;
			}

		}

		else {
			damageBody(1, damage);
		}
	}

	private void damageByStage(int index, int damage) {
		// Layouts outside 0 to 4 take no damage.
		switch (stageModes[stageIndex]) {
			case 0 :
				damagePart(index, damage);
				return;

			case 1 :
				damageWing(index, damage);
				return;

			case 2 :
				damageCore(index, damage);
				return;

			case 3 :
				damageShield(index, damage);
				return;

			case 4 :
				damageBody(index, damage);
				return;

			default :
		}
	}

	private void updateEntrance() {
		if (phase == 1) {
			hero.move();
			steerHero(20, 48, 0, 15);
			updateFrameSprites();
			++tickCount;
		}

		else if (phase == 5) {
			needsRedraw = false;
			spriteCounts[2] = 0;
			// The hero starts rising 20 ticks into phase 5 and leaves for phase 8 once it is above
			// -50.
			if (tickCount > 20) {
				this.hero.speedY = -1;
				this.hero.speedX = 0;
				this.hero.move();
			}

			updateFrameSprites();
			++tickCount;
			if (this.hero.y < -50) {
				phase = 8;
				deathTimer = 0;
				return;
			}

			// Random.nextInt() % 12 lies between -11 and 11, so the debris lands within 11 pixels
			// of the hero's centre.
			spawnEnemy(
					0, this.hero.centerX() + random.nextInt() % 12, this.hero.centerY()
							+ random.nextInt() % 12, 0, 6);
		}
	}

	private void updateLevelSprites() {
		Sprite[] parts = spriteGroups[7];

		if (gameOver == 0) {
			// keep every part attached to the hero at its offset
			for (int index = 1; index < spriteCounts[7]; ++index) {
				// menuSizes holds one (x, y) offset pair per part, at 2*index and 2*index+1.
				parts[index].x = hero.x
						+ menuSizes[index << 1];
				parts[index].y = hero.y + menuSizes[(index << 1) + 1];
			}

			if (phase > 1) {
				return;
			}

			parts[10].nextFrame();
			parts[11].nextFrame();
			if ((tickCount & 1) == 0) {
				parts[12].nextFrame();
			}

			if (parts[9].hp > 0) {
				if ((tickCount & 63) < 15) {
					Sprite shot;

					if ((tickCount & 31) < 6
							&& (tickCount & 1) == 1) {
						parts[1].frame = 1;
						shot = spawnShot(
								23, parts[1].centerX(), parts[1].y + parts[1].height, 0, 0);
						shot
								.aimAt(player, 4);
					}

					else {
						parts[1].frame = 0;
					}
				}

				else if ((tickCount & 63) < 47
						&& (tickCount & 63) >= 31) {
					if ((tickCount & 15) < 6
							&& (tickCount & 1) == 1) {
						parts[1].frame = 1;
						int dx = -3;

						while (dx < 4) {
							spawnShot(
									23, parts[1].centerX(), parts[1].y + parts[1].height, dx, 4);
							dx += 3;
						}
					}

					else {
						parts[1].frame = 0;
					}
				}

				if (tickCount > 50
						&& (tickCount & 63) < 9
						&& (tickCount & 3) == 0) {
					int dx = -4;
					int dy = 1;

					while (dx <= -2) {
						spawnShot(
								24, parts[8].centerX(), parts[8].centerY(), dx, dy);
						spawnShot(
								24, parts[9].centerX(), parts[8].centerY(), -dx, dy);
						++dx;
						++dy;
					}
				}
			}

			int dir;

			if (tickCount > 126) {
				if (parts[2].hp > 0) {
					if ((tickCount & 127) < 8
							&& (tickCount & 1) == 1) {
						spawnShot(
								23, parts[2].x + parts[2].width, parts[2].y
										+ parts[2].height - 7, 0, 4);
					}

					else if ((tickCount & 127) > 31
							&& (tickCount & 127) <= 63) {
						// rawData holds a (dx, dy) pair for each of 16 directions. At tick&127 =
						// 40 dir is 8, and at 50 it wraps from 18 to 2.
						dir = (tickCount & 127) - 32;
						if (dir > 15) {
							dir -= 16;
						}

						spawnShot(
								23, parts[2].x + parts[2].width, parts[2].y
										+ parts[2].height - 7, rawData[dir << 1], rawData[(dir << 1)
												+ 1]);
					}

					else if ((tickCount & 127) > 95
							&& (tickCount & 127) <= 111) {
						dir = (tickCount & 127) - 96;
						spawnShot(
								23, parts[2].x + parts[2].width, parts[2].y
										+ parts[2].height - 7, rawData[dir << 1], rawData[(dir << 1)
												+ 1]);
					}
				}

				if (parts[5].hp > 0) {
					if ((tickCount & 127) < 8
							&& (tickCount & 1) == 1) {
						spawnShot(
								23, parts[4].x + parts[4].width, parts[4].y
										+ parts[4].height - 7, 0, 4);
					}

					else if ((tickCount & 127) > 63
							&& (tickCount & 127) <= 95) {
						// This sweeps dir downward. tick&127 = 64 gives 15, 80 gives -1, which
						// wraps to 15, and 95 gives 0.
						dir = 15 - (tickCount & 127) + 64;
						if (dir < 0) {
							dir += 16;
						}

						spawnShot(
								23, parts[4].x + parts[4].width, parts[4].y
										+ parts[4].height - 7, rawData[dir << 1], rawData[(dir << 1)
												+ 1]);
					}

					else if ((tickCount & 127) > 95
							&& (tickCount & 127) <= 111) {
						dir = 15 - (tickCount & 127) + 96;
						spawnShot(
								23, parts[4].x + parts[4].width, parts[4].y
										+ parts[4].height - 7, rawData[dir << 1], rawData[(dir << 1)
												+ 1]);
					}
				}
			}

			if (tickCount > 174) {
				if (parts[2].hp > 0) {
					if ((tickCount & 127) > 15
							&& (tickCount & 127) <= 24) {
						dir = 4 - (tickCount & 127) + 16;
						if (dir < 0) {
							dir += 16;
						}

						spawnShot(
								23, parts[2].x + 13, parts[2].y + 8, rawData[dir << 1], rawData[(dir << 1)
										+ 1]);
					}

					if ((tickCount & 127) >= 23
							&& (tickCount & 127) <= 31) {
						dir = (tickCount & 127) - 23 + 12;
						if (dir > 15) {
							dir -= 16;
						}

						spawnShot(
								23, parts[3].x + 9, parts[3].y + 8, rawData[dir << 1], rawData[(dir << 1)
										+ 1]);
					}
				}

				if (parts[5].hp > 0) {
					if ((tickCount & 127) > 15
							&& (tickCount & 127) <= 24) {
						dir = (tickCount & 127) - 16 + 12;
						if (dir > 15) {
							dir -= 16;
						}

						spawnShot(
								23, parts[5].x + 9, parts[5].y + 8, rawData[dir << 1], rawData[(dir << 1)
										+ 1]);
					}

					if ((tickCount & 127) >= 23
							&& (tickCount & 127) <= 31) {
						dir = 4 - (tickCount & 127) + 23;
						if (dir < 0) {
							dir += 16;
						}

						spawnShot(
								23, parts[4].x + 13, parts[4].y + 8, rawData[dir << 1], rawData[(dir << 1)
										+ 1]);
					}
				}
			}

			if ((tickCount & 1) == 0) {
				if (parts[2].hp <= 0) {
					spawnEnemy(
							0, parts[2].x + parts[2].width, parts[2].centerY(), -2
									+ (nextRandomByte()
											>> 6), -1 + (nextRandomByte() >> 6));
				}

				if (parts[5].hp <= 0) {
					spawnEnemy(
							0, parts[5].x, parts[5].centerY(), -2 + (nextRandomByte()
									>> 6), -1 + (nextRandomByte() >> 6));
				}

				if (parts[9].hp <= 0) {
					spawnEnemy(
							0, parts[9].x, parts[9].centerY(), -2 + (nextRandomByte()
									>> 6), -1 + (nextRandomByte() >> 6));
				}
			}
		}

		else {
			int index;
			int step;
			// Ticks 6 to 14 raise parts 0 and 1 by 9, 8, and so on down to 1 pixel, 45 pixels in
			// all.
			if (tickCount > 5 && tickCount < 15) {
				step = 15 - tickCount;
				parts[0].y -= step;
				parts[1].y -= step;
			}

			else if (tickCount == 15) {
				// The new form's 300 hp is not scaled by difficulty. Only parts 0 and 1 are kept
				// before the top slots are appended with hp -1.
				parts[0].hp = 300;

				for (index = 2; index < spriteCounts[7]; ++index) {
					parts[index].hp = 0;
				}

				spriteCounts[7] = 2;
				clearTopSlots();
			}

			if (tickCount >= 15) {
				step = tickCount & 3;
				// frameTable[tick&3] has one row per part after 0: x offset, y offset, frame,
				// flip, hp. Only parts whose row hp is -1 are moved.
				parts[1].x = hero.x + frameTable[step][0][0];
				parts[1].y = hero.y + frameTable[step][0][1];
				parts[1].frame = frameTable[step][0][2];

				for (index = 2; index < spriteCounts[7]; ++index) {
					parts[index].hp = frameTable[step][index - 1][4];
					if (parts[index].hp == -1) {
						parts[index].x = hero.x + frameTable[step][index
								- 1][0];
						parts[index].y = hero.y + frameTable[step][index
								- 1][1];
						parts[index].frame = frameTable[step][index - 1][2];
						parts[index].flip = frameTable[step][index - 1][3];
					}
				}

				int dx;
				if ((tickCount & 127) < 8
						&& (tickCount & 1) == 0) {
					dx = -3;
					index = 0;

					while (dx < 4) {
						spawnShot(
								24, parts[0].x + (index << 2), parts[0].y
										+ parts[0].height, dx, 4);
						dx += 2;
						++index;
					}
				}

				else if ((tickCount & 127) >= 32
						&& (tickCount & 127) <= 63) {
					int dir = 15 - (tickCount & 127) + 32;
					if (dir < 0) {
						dir += 16;
					}

					spawnShot(
							23, parts[1].centerX(), parts[1].y + parts[1].height - 2, rawData[dir <<
									1], rawData[(dir << 1) + 1]);
				}

				else if ((tickCount & 127) >= 80
						&& (tickCount & 127) < 88) {
					dx = -3;
					index = 0;

					while (dx < 4) {
						spawnShot(
								24, parts[0].x + (index << 2), parts[0].y
										+ parts[0].height, dx, 4);
						dx += 2;
						++index;
					}
				}

				else if ((tickCount & 127) >= 112
						&& (tickCount & 127) <= 127) {
					// leftDir runs through 0 to 3, and rightDir mirrors it as 15 to 12.
					int leftDir = tickCount & 3;
					spawnShot(
							23, parts[0].x + 4, parts[0].y + 12, rawData[leftDir <<
									1], rawData[(leftDir << 1) + 1]);
					int rightDir = 15 - leftDir;
					spawnShot(
							23, parts[0].x + 12, parts[0].y + 12, rawData[rightDir <<
									1], rawData[(rightDir << 1) + 1]);
				}
			}
		}

	}

	/**
	 * Pushes the hero back inside the box, then sometimes picks a new random heading. Each
	 * nextRandomByte call is a fresh draw. A new vertical heading is only tried when no horizontal
	 * change was drawn.
	 */
	private void steerHero(int minX, int maxX, int minY, int maxY) {
		if (hero.x < minX) {
			hero.speedX = 1;
		}

		else if (hero.x > maxX) {
			hero.speedX = -1;
		}

		if (hero.y < minY) {
			hero.speedY = 1;
		}

		else if (hero.y > maxY) {
			hero.speedY = -1;
		}

		// occasionally pick a new random direction
		if (nextRandomByte() < 10) {
			if (nextRandomByte() < 80) {
				hero.speedX = 0;
			}

			else if (nextRandomByte() < 170) {
				hero.speedX = -1;
			}

			else {
				hero.speedX = 1;
			}
		}

		else if (nextRandomByte() < 10) {
			if (nextRandomByte() < 80) {
				hero.speedY = 0;
			}

			else if (nextRandomByte() < 170) {
				hero.speedY = -1;
			}

			else {
				hero.speedY = 1;
			}
		}

	}

	private void updateStartPhase() {
		if (phase == 1) {
			steerHero(10, 68, 5, 20);
			hero.move();
			updateLevelSprites();
		}

		else if (phase == 5) {
			needsRedraw = false;
			spriteCounts[2] = 0;
			// This exit needs 25 ticks and y below -45. tickCount advances on every call, whatever
			// the phase.
			if (tickCount > 25) {
				this.hero.speedY = -1;
				this.hero.speedX = 0;
				hero.move();
				updateLevelSprites();
				if (hero.y < -45) {
					phase = 8;
					deathTimer = 0;
				}

				spawnEnemy(
						0, hero.centerX() + random.nextInt() % 12, hero.centerY()
								+ random.nextInt() % 12, 0, 6);
			}
		}

		++tickCount;
	}
}
