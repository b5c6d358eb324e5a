import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private boolean[] keyStates2 = new boolean[4];
	private int animState;
	private int phase2;
	private int nextPhase;
	private Graphics graphics;
	/**
	 * MIDP constants: monospace face, plain style, small size.
	 */
	private final Font font = Font.getFont(32, 0, 8);
	private final int fontHeight = font.getHeight();
	private final int boxCharWidth = font.charWidth('\u53e3');
	private int currentKey;
	private int keyCode;
	private boolean hasStarted;
	private int deathTimer;
	private boolean running;
	private int difficulty;
	private int ammo;
	public static int frameBase;
	public static int frameLimit;
	public static int spriteCount;
	public static int groupOneEnd;
	public static int groupTwoEnd;
	private int backgroundMode;
	private Image backgroundImage;
	private int delayFrames;
	private int[][] cellGrid;
	private byte[][] colorGrid;
	private int animFrame;
	private int boardHeight;
	private byte comboCounter;
	private Sprite[][] spriteGroups;
	private Sprite player;
	private Sprite enemySprite;
	private Sprite bulletSprite;
	private Sprite hero;
	private final int[] jumpOffsets;
	private boolean blink;
	private int lives;
	private int bonusTimer;
	private int bombCooldown;
	private int chargeTime;
	private boolean effectActive;
	private boolean fireRequested;
	public final byte[] rawData;
	private int countdown;
	private Image[] backgroundImages;
	private int cursorIndex;
	private Image[] effectImages;
	private Image[] helpImages;
	private Image[] creditImages;
	private int hudWidth;
	private boolean paused;
	private int barValue;
	private boolean alarm;
	private boolean bonusGiven;
	public static final int[] colorTable;
	private int score;
	private int bonusCount;
	private boolean autoPlay;
	private boolean isMuted;
	private boolean aimMode;
	private int frameCounter;
	private int progress;
	private boolean isConfirmed;
	private static int[] colorBuffer;
	public static short[] frameIds;
	public static short[] altFrameIds;
	public static short[] frameHeights;
	public static short[] altFrameHeights;
	public static Image[] images;
	public static Image[] effectFrames;
	public static short[] imageWidths;
	public static int[] angleTable;
	public static int[] pieceRects;
	private boolean loaded;
	private final int[][] mapOffsets;

	private void drawRowList(boolean editing) {
		this.graphics.setClip(0, 0, 128, 116);
		this.drawScene(true);
		this.graphics.setClip(-3, 10, this.backgroundImages[8].getWidth(), 14);
		this.graphics.drawImage(this.backgroundImages[9], -3, -41, 0);
		this.graphics.setClip(0, 0, 128, 116);
		if (this.helpImages == null) {
			this.loadListImages();
		}

		this.graphics.setClip(84, 16, this.helpImages[3].getWidth(), 7);
		// The strip holds one 7 px label per list, and it is scrolled by cursorIndex.
		this.graphics.drawImage(this.helpImages[3], 84, 16 - this.cursorIndex * 7, 0);
		this.graphics.setClip(0, 0, 128, 116);

		int row;
		for (row = 0; row < 6; ++row) {
			this.graphics.drawImage(this.effectImages[3], 4, 29 + 14 * row, 0);
			this.drawTransformedImage(this.effectImages[3], 16, 29 + 14 * row, 1);
			this.drawNumber(row + 1, 9, 31 + 14 * row);
			this.drawNumberAligned(this.cellGrid[this.cursorIndex][row], 124, 31 + 14 * row, true);
			this.graphics.setColor(653306);
			this.graphics.drawLine(22, 41 + 14 * row, 128, 41 + 14 * row);
			// The row being edited is drawn separately below
			if (!editing || this.animFrame != row) {
				for (int column = 0; column < 4; ++column) {
					// Each list holds 6 rows of 4 cells at (row << 2) + column. A cell value v
					// shifts the strip left by 10*v px, choosing the v-th 10 px frame.
					if (this.colorGrid[this.cursorIndex][(row << 2) + column] > 0) {
						this.graphics.setClip(24 + column * 10, 30 + 14 * row, 10, 8);
						this.graphics.drawImage(this.helpImages[2], 24 + 10 * (column - this.colorGrid[this.cursorIndex][(row << 2) + column]), 30 + 14 * row, 0);
						this.graphics.setClip(0, 0, 128, 116);
					}
				}
			}
		}

		if (editing) {
			// The edited row shows only the cells before boardHeight. The cursor cell at
			// boardHeight uses comboCounter as its frame.
			for (int column = 0; column < this.boardHeight; ++column) {
				if (this.colorGrid[this.cursorIndex][(this.animFrame << 2) + column] > 0) {
					this.graphics.setClip(24 + column * 10, 30 + 14 * this.animFrame, 10, 8);
					this.graphics.drawImage(this.helpImages[2], 24 + 10 * (column - this.colorGrid[this.cursorIndex][(this.animFrame << 2) + column]), 30 + 14 * this.animFrame, 0);
					this.graphics.setClip(0, 0, 128, 116);
				}
			}

			// Blinking cell at the current edit position
			if ((this.frameCounter & 7) < 5) {
				this.graphics.setClip(24 + this.boardHeight * 10, 30 + 14 * this.animFrame, 10, 8);
				this.graphics.drawImage(this.helpImages[2], 24 + 10 * (this.boardHeight - this.comboCounter), 30 + 14 * this.animFrame, 0);
				this.graphics.setClip(0, 0, 128, 116);
			}
		} else {
			// The arrows appear only while another list exists on that side; cursorIndex runs from
			// 0 to 2.
			if (this.cursorIndex > 0) {
				this.drawTransformedImage(this.effectImages[2], 77, 13, 4);
			}

			if (this.cursorIndex < 2) {
				this.drawTransformedImage(this.effectImages[2], 115, 13, 5);
			}
		}

	}

	private void renderFrame() {
		// A pending isConfirmed skips drawing and flushing for exactly one frame, then clears
		// itself.
		if (this.isConfirmed) {
			this.isConfirmed = false;
			return;
		}

		int closeHeight;
		int openHeight;
		int[] clipState;
		switch(this.nextPhase) {
		case 0:
			this.graphics.setClip(0, 0, 128, 116);
			if (this.backgroundMode == 1) {
				this.graphics.setColor(16777215);
			} else {
				this.graphics.setColor(0);
			}

			this.graphics.fillRect(0, 0, 128, 116);
			if (this.backgroundImage != null) {
				// Shift binds looser than subtraction, so this is (128 - width) / 2, which centers
				// the image.
				this.graphics.drawImage(this.backgroundImage, 128 - this.backgroundImage.getWidth() >> 1, 116 - this.backgroundImage.getHeight() >> 1, 0);
			}
			break;
		case 1:
			this.drawLevelBackdrop(this.deathTimer);
			break;
		case 2:
			this.drawSelectionMenu();
			this.drawSoftKeys(1, 0);
			break;
		case 3:
		case 12:
			clipState = this.saveClipState();
			this.graphics.setClip(0, 0, 128, 116);
			// On odd bonusTimer values the map is replaced by a full white fill. The layers are
			// still drawn on top.
			if ((this.bonusTimer & 1) == 1) {
				this.graphics.setColor(-1);
				this.graphics.fillRect(0, 0, 128, 116);
			} else {
				this.renderMap();
			}

			this.renderLayer(1);
			this.drawLayer(10);
			this.drawLayer(9);
			this.drawHud();
			this.renderLayer(0);
			this.drawDropsOfType(1);
			this.drawLayer(1);
			if (this.nextPhase == 12) {
				this.drawLayer7();
			}

			this.drawLayer(6);
			this.drawLayer(3);
			this.drawLayer(8);
			this.drawLayer(2);
			this.fireShots();
			if (this.bombCooldown > 0) {
				// Above 74 the blink stays off; below that it toggles every frame until the
				// cooldown runs out.
				if (this.bombCooldown > 74) {
					this.blink = false;
				} else if ((this.bombCooldown & 1) == 1) {
					this.blink = true;
				} else {
					this.blink = false;
				}
			}

			this.drawPlayerLayer();
			this.drawBanners();
			this.drawLayer(5);
			if (this.blink) {
				this.drawOrbits();
			}

			if (this.effectActive) {
				this.drawPlatform();
			}

			this.drawLayer(4);
			this.drawDropsOfType(0);
			this.restoreClipState(clipState);
			if (this.nextPhase == 3 && this.countdown <= 12) {
				this.graphics.setClip(0, 0, 128, 116);
				this.graphics.setColor(0);
				// The bars grow from the top and bottom edges, each up to 58 px (half of 116). A
				// countdown of 12 gives 0, 6 gives 29, and 0 covers the screen.
				openHeight = (12 - this.countdown) * 58 / 12;
				this.graphics.fillRect(0, 0, 128, openHeight);
				this.graphics.fillRect(0, 116 - openHeight, 128, openHeight);
			}

			this.drawSoftKeys(0, -1);
			break;
		case 6:
			this.drawMenu(0);
			this.drawSoftKeys(1, 0);
			break;
		case 7:
			this.drawOptionsMenu();
			this.drawSoftKeys(1, 0);
			break;
		case 8:
			this.drawMessagePanel(false, "CopyRight \nSample Games Studio ");
			this.drawSoftKeys(1, 0);
			break;
		case 9:
			this.drawMessagePanel(true, "Control\uff1a\nleft soft key: GAME MENU\nright soft key: BACK\nkey up/2: UP\nkey down/8: DOWN\nkey left/4: LEFT\nkey right/6: RIGHT\nkey 5: BOMB\nkey 3:  change subplane direction\n7/9: start(stop) fire\n*/#: start(stop) store");
			this.drawSoftKeys(1, 0);
			break;
		case 13:
			if (this.deathTimer > 16) {
				break;
			}

			// Same shutter driven by deathTimer. 8 gives 29 px per bar, and 16 closes the screen.
			closeHeight = 58 * this.deathTimer / 16;
			this.graphics.setColor(0);
			this.graphics.fillRect(0, 0, 128, closeHeight);
			this.graphics.fillRect(0, 116 - closeHeight, 128, closeHeight);
			break;
		case 14:
			this.drawCongratulations();
			this.drawSoftKeys(-1, 0);
			break;
		case 16:
			this.graphics.setColor(0);
			this.graphics.fillRect(0, 0, 128, 116);
			this.graphics.setColor(16711680);
			this.graphics.drawString("Mission Failed", 128 - this.font.stringWidth("Mission Failed") >> 1, 116 - this.fontHeight >> 1, 0);
			this.drawSoftKeys(-1, 0);
			break;
		case 19:
			this.drawSettingsMenu(false);
			this.drawSoftKeys(1, 0);
			break;
		case 20:
			this.drawSettingsMenu(true);
			this.drawSoftKeys(1, 0);
			break;
		case 60:
			this.drawMenu(2);
			this.drawSoftKeys(1, 0);
			break;
		case 61:
			this.drawMenu(1);
			break;
		case 62:
			this.drawLevelSelect(false);
			this.drawSoftKeys(1, 0);
			break;
		case 63:
			this.drawLevelSelect(true);
			this.drawSoftKeys(1, 0);
			break;
		case 64:
			this.drawRowList(false);
			this.drawSoftKeys(1, 0);
			break;
		case 65:
			this.drawRowList(true);
			this.drawSoftKeys(1, 0);
			break;
		case 70:
			this.drawMenu(3);
			break;
		default:
			break;
		}

		if (this.animState != 0) {
			this.animateTransition();
		}

		super.flushGraphics();
	}

	private void drawMessagePanel(boolean showHelp, String text) {
		// Selects a 17 px row of the title sheet.
		int titleIndex = showHelp ? 5 : 6;
		this.drawScene(false);
		this.graphics.setClip(-2, 10, this.backgroundImages[8].getWidth(), 14);
		this.graphics.drawImage(this.backgroundImages[9], -2, 10 - titleIndex * 17, 0);
		this.graphics.setClip(0, 0, 128, 116);
		this.graphics.setColor(63423);
		this.drawText(text, this.hudWidth, 4, 30, 115, 63);
		// hudWidth is passed to drawText as its second argument. The arrows show while it is above
		// 0 or below delayFrames - 2.
		if (this.hudWidth > 0) {
			this.graphics.drawImage(this.effectImages[2], 1, 98, 0);
		}

		if (this.hudWidth < this.delayFrames - 2) {
			this.drawTransformedImage(this.effectImages[2], 49, 98, 2);
		}

	}

	/**
	 * Index 0 is up (2), 1 is down (8), 2 is left (4) and 3 is right (6). Each is paired with one
	 * negative key code.
	 */
	public final void keyPressed(int key) {
		this.currentKey = key;
		switch(this.currentKey) {
		case -6:
		case 56:
			this.keyStates2[1] = true;
			break;
		case -5:
		case 54:
			this.keyStates2[3] = true;
			break;
		case -2:
		case 52:
			this.keyStates2[2] = true;
			break;
		case -1:
		case 50:
			this.keyStates2[0] = true;
			break;
		case 55:
		case 57:
			// While 7 or 9 is held, aimMode is the opposite of isMuted. Releasing the key restores
			// it to isMuted.
			this.aimMode = !this.isMuted;
			break;
		default:
			break;
		}

		this.keyCode = key;
	}

	public final void keyReleased(int key) {
		switch(key) {
		case -6:
		case 56:
			this.keyStates2[1] = false;
			break;
		case -5:
		case 54:
			this.keyStates2[3] = false;
			// Releasing the key at index 3 or index 2 requests a shot and resets chargeTime.
			this.fireRequested = true;
			this.chargeTime = 0;
			break;
		case -2:
		case 52:
			this.keyStates2[2] = false;
			this.fireRequested = true;
			this.chargeTime = 0;
			break;
		case -1:
		case 50:
			this.keyStates2[0] = false;
			break;
		case 55:
		case 57:
			this.aimMode = this.isMuted;
			break;
		default:
			break;
		}

		// Any key release marks the game as started.
		this.hasStarted = true;
	}

	/**
	 * Draws the sub-rectangle at (srcX, srcY) of a sheet by clipping and offsetting. The caller's
	 * clip is restored afterwards.
	 */
	private void drawImageClipped(Image image, int srcX, int srcY, int width, int height, int destX, int destY) {
		int[] clipState = this.saveClipState();
		this.graphics.setClip(destX, destY, width, height);
		this.graphics.drawImage(image, destX - srcX, destY - srcY, 0);
		this.restoreClipState(clipState);
	}

	private void drawNumber(int value, int x, int y) {
		String digits = Integer.toString(value);

		for (int index = 0; index < digits.length(); ++index) {
			// Digits are 5 px wide cells in one sheet, with '0' at offset 0. The value is expected
			// to be non-negative.
			int digit = digits.charAt(index) - 48;
			this.drawImageClipped(this.backgroundImages[6], 5 * digit, 0, 5, 8, x + index * 5, y);
		}

	}

	private void drawNumberAligned(int value, int x, int y, boolean alignRight) {
		if (alignRight) {
			// x is the right edge. For example, 123 at x 124 starts at 109.
			x -= 5 * Integer.toString(value).length();
		}

		this.drawNumber(value, x, y);
	}

	private void setScore(int newScore) {
		// Clamped to eight digits so the right-aligned HUD number keeps its width.
		if (newScore > 99999999) {
			newScore = 99999999;
		}

		// An extra bonus every 30000 points
		int oldBonus;
		// Only one bonus is granted per call, even when a jump crosses several 30000 boundaries.
		// For example, 29900 to 30100 gives one bonus. Lowering the score never grants one.
		if (newScore > this.score && (oldBonus = this.score / 30000) < newScore / 30000) {
			++this.bonusCount;
		}

		this.score = newScore;
	}

	private void addPoints(int points) {
		// Each call adds 100 extra points per difficulty level.
		this.setScore(this.score + points + 100 * this.difficulty);
	}

	private void drawHud() {
		if (this.backgroundImages == null) {
			this.loadUiImages();
		}

		this.drawNumberAligned(this.score, 126, 2, true);
		this.drawNumber(this.bonusCount, 4, 2);

		for (int life = 0; life < this.lives; ++life) {
			this.graphics.drawImage(this.backgroundImages[15], 128 - 20 * (life + 1), 101, 0);
		}

		this.graphics.setClip(0, 0, 128, 116);
		if (this.alarm) {
			if ((this.frameCounter & 1) == 0) {
				this.graphics.setColor(16711680);
			} else {
				this.graphics.setColor(16772817);
			}

			this.graphics.fillRect(50, 108, 29, 6);
		} else if (this.bonusGiven) {
			this.graphics.setColor(16711680);
			// Fixed-point scaling of a 0..30 value onto the 29 px bar. A value of 15 gives 3840/30
			// = 128, then 128*29 >> 8 = 14 px.
			this.graphics.fillRect(50, 108, (this.bonusTimer << 8) / 30 * 29 >> 8, 6);
		} else if (this.paused) {
			this.graphics.setColor(16711680);
			this.graphics.fillRect(50, 108, (this.barValue << 8) / 30 * 29 >> 8, 6);
		}

	}

	private void drawSoftKeys(int leftKey, int rightKey) {
		this.graphics.setClip(0, 0, 128, 116);
		// A value of 0 draws image 4, and 1 draws image 5. Any other value, such as -1, leaves
		// that side empty.
		if (leftKey == 0) {
			this.graphics.drawImage(this.backgroundImages[4], 2, 116 - this.backgroundImages[4].getHeight() - 2, 0);
		} else if (leftKey == 1) {
			this.graphics.drawImage(this.backgroundImages[5], 2, 116 - this.backgroundImages[5].getHeight() - 2, 0);
		}

		if (rightKey == 1) {
			this.graphics.drawImage(this.backgroundImages[5], 128 - this.backgroundImages[5].getWidth() - 2, 116 - this.backgroundImages[5].getHeight() - 2, 0);
		} else if (rightKey == 0) {
			this.graphics.drawImage(this.backgroundImages[4], 128 - this.backgroundImages[4].getWidth() - 2, 116 - this.backgroundImages[4].getHeight() - 2, 0);
		}

	}

	private void drawSettingsMenu(boolean fullMenu) {
		if (this.creditImages == null) {
			this.loadOptionImages();
		}

		this.drawScene(false);
		this.graphics.setClip(-2, 10, this.backgroundImages[8].getWidth(), 14);
		this.graphics.drawImage(this.backgroundImages[9], -2, -58, 0);
		this.graphics.setClip(0, 0, 128, 116);
		int cursorTop = 30;
		int item;
		if (fullMenu) {
			for (item = 0; item < 4; ++item) {
				this.graphics.setClip(10, 30 + 15 * item, 60, 14);
				this.graphics.drawImage(this.creditImages[0], 10, 30 + 1 * item, 0);
			}

			cursorTop += 3;
			this.graphics.setClip(80, 33, 31, 7);
			this.graphics.drawImage(this.creditImages[1], 80, this.autoPlay ? 33 : 26, 0);
			this.graphics.setClip(80, 48, 31, 7);
			this.graphics.drawImage(this.creditImages[1], 80, 48 - (2 + this.difficulty) * 7, 0);
			this.graphics.setClip(80, 63, 31, 7);
			this.graphics.drawImage(this.creditImages[1], 80, 63 - (this.isMuted ? 0 : 7), 0);

			// The first ammo+1 slots use the first icon frame. The remaining slots up to index 3
			// are drawn from the frame 12 px to the right.
			for (item = 0; item < this.ammo + 1; ++item) {
				this.graphics.setClip(80 + item * 12, 78, 12, 12);
				this.graphics.drawImage(this.creditImages[2], 80 + item * 12, 78, 0);
			}

			for (item = 3; item > this.ammo; --item) {
				this.graphics.setClip(80 + item * 12, 78, 12, 12);
				this.graphics.drawImage(this.creditImages[2], 80 + (item - 1) * 12, 78, 0);
			}
		} else {
			this.graphics.setClip(10, 45, 60, 14);
			this.graphics.drawImage(this.creditImages[0], 10, 45, 0);
			this.graphics.setClip(80, 45, 31, 7);
			this.graphics.drawImage(this.creditImages[1], 80, this.autoPlay ? 45 : 38, 0);
			this.graphics.setClip(10, 60, 60, 14);
			this.graphics.drawImage(this.creditImages[0], 10, 18, 0);

			for (item = 0; item < this.ammo + 1; ++item) {
				this.graphics.setClip(80 + item * 12, 60, 12, 12);
				this.graphics.drawImage(this.creditImages[2], 80 + item * 12, 60, 0);
			}

			for (item = 3; item > this.ammo; --item) {
				this.graphics.setClip(80 + item * 12, 60, 12, 12);
				this.graphics.drawImage(this.creditImages[2], 80 + (item - 1) * 12, 60, 0);
			}
		}

		this.graphics.setClip(0, 0, 128, 116);
		if ((this.frameCounter & 3) < 2) {
			// The cursor shifts by 2 px every two frames. The short menu starts one 15 px row
			// lower.
			this.drawTransformedImage(this.backgroundImages[11], 0, cursorTop + 3 + 15 * (this.cursorIndex + (fullMenu ? 0 : 1)), 1);
		} else {
			this.drawTransformedImage(this.backgroundImages[11], 2, cursorTop + 3 + 15 * (this.cursorIndex + (fullMenu ? 0 : 1)), 1);
		}

	}

	private final void loadImages(InputStream stream, boolean[] loadFlags) throws Exception {
		frameBase = 0;
		frameLimit = 9;
		short count;
		images = new Image[count = this.readShort(stream)];
		frameIds = new short[count];
		frameHeights = new short[count];
		imageWidths = new short[count];
		spriteCount = this.readShort(stream);
		// Four angle values per sprite, stored at index * 4.
		angleTable = new int[spriteCount * 4];
		this.showProgress(30, true);

		int index;
		int paletteOffset;
		int width;
		int height;
		int group;
		int frameId;
		for (index = 0; index < spriteCount; ++index) {
			if (loadFlags[index]) {
				paletteOffset = stream.read() << 4;
				frameId = stream.read() & 255;
				angleTable[index * 4 + 0] = stream.read() & 255;
				angleTable[index * 4 + 1] = stream.read() & 255;
				angleTable[index * 4 + 2] = stream.read() & 255;
				angleTable[index * 4 + 3] = stream.read() & 255;
				width = stream.read() & 255;
				height = stream.read() & 255;
				frameIds[index] = (short)frameId;
				int[] pixels = new int[width * height];
				decodeRow(stream, pixels, paletteOffset, 0, colorBuffer);
				images[index] = Image.createRGBImage(pixels, width, height, true);
				frameHeights[index] = (short)height;
			} else {
				// Skip the header and the packed 4-bit pixel data
				stream.skip(6L);
				stream.skip((long)((stream.read() & 255) * (stream.read() & 255) >> 1));
			}
		}

		this.showProgress(50, true);
		int[] groupSizes = new int[3];

		for (index = 0; index < 3; ++index) {
			groupSizes[index] = this.readShort(stream);
		}

		// Group images continue the same index sequence after the sprites, so loadFlags and images
		// must cover spriteCount plus all three group sizes.
		index = spriteCount;

		for (group = 0; group < 3; ++group) {
			for (int member = 0; member < groupSizes[group]; ++member) {
				if (loadFlags[index]) {
					paletteOffset = stream.read() << 4;
					frameId = stream.read() & 255;
					width = stream.read() & 255;
					height = stream.read() & 255;
					imageWidths[index] = (short)width;
					frameIds[index] = (short)frameId;
					frameHeights[index] = (short)height;
					int[] pixels = new int[width * height];
					decodeRow(stream, pixels, paletteOffset, 0, colorBuffer);
					images[index] = Image.createRGBImage(pixels, width, height, true);
				} else {
					// Group entries have only a palette and a frame id before the size, so only 2
					// bytes are skipped here.
					stream.skip(2L);
					stream.skip((long)((stream.read() & 255) * (stream.read() & 255) >> 1));
				}

				++index;
			}

			this.showProgress(60 + group * 10, true);
		}

		// groupOneEnd and groupTwoEnd mark where the first and second groups stop in images.
		groupOneEnd = spriteCount + groupSizes[0];
		groupTwoEnd = groupOneEnd + groupSizes[1];
	}

	private final void loadLevelImages(int level) {
		// Any read or decode failure ends the loop early. Entries already built stay, and later
		// effectFrames entries remain null.
		try {
			InputStream stream;
			short count = this.readShort(stream = this.getClass().getResourceAsStream((new StringBuffer("/b")).append(level).toString()));
			effectFrames = null;
			altFrameIds = null;
			altFrameHeights = null;
			pieceRects = null;
			effectFrames = new Image[count];
			altFrameIds = new short[count];
			altFrameHeights = new short[count];
			pieceRects = new int[count * 4];

			for (int index = 0; index < count; ++index) {
				int paletteOffset = stream.read() << 4;
				int frameId = stream.read() & 255;
				// Rect values are cast to byte, so each one is signed, from -128 to 127.
				pieceRects[index * 4 + 0] = (byte)(stream.read() & 255);
				pieceRects[index * 4 + 1] = (byte)(stream.read() & 255);
				pieceRects[index * 4 + 2] = (byte)(stream.read() & 255);
				pieceRects[index * 4 + 3] = (byte)(stream.read() & 255);
				int width = stream.read() & 255;
				int height = stream.read() & 255;
				altFrameIds[index] = (byte)frameId;
				int[] pixels = new int[width * height];
				decodeRow(stream, pixels, paletteOffset, 0, colorBuffer);
				effectFrames[index] = Image.createRGBImage(pixels, width, height, true);
				altFrameHeights[index] = (short)height;
			}
		} catch (Exception e) {
		}

	}

	// Each byte holds two 4-bit palette indices; index 0 stands for the empty color.
	private static void decodeRow(InputStream stream, int[] pixels, int paletteOffset, int emptyColor, int[] palette) throws IOException {
		int index = 0;

		int colorIndex;
		while (index < pixels.length) {
			int packed;
			if ((colorIndex = (packed = stream.read() & 255) & 15) != 0) {
				pixels[index] = palette[paletteOffset + colorIndex];
			} else {
				pixels[index] = emptyColor;
			}

			if ((colorIndex = packed >> 4 & 15) != 0) {
				pixels[index + 1] = palette[paletteOffset + colorIndex];
			} else {
				pixels[index + 1] = emptyColor;
			}

			index += 2;
		}

	}

	/**
	 * Fills exactly 256 pixels from 128 packed ints, low nibble first, with the same palette and
	 * emptyColor rules as decodeRow.
	 */
	private static void decodeHalfRow(int[] packedData, int[] pixels, int paletteOffset, int emptyColor, int[] palette) throws IOException {
		int index = 0;

		int colorIndex;
		while (index < 256) {
			int packed;
			if ((colorIndex = (packed = packedData[index >> 1]) & 15) != 0) {
				pixels[index] = palette[paletteOffset + colorIndex];
			} else {
				pixels[index] = emptyColor;
			}

			if ((colorIndex = packed >> 4 & 15) != 0) {
				pixels[index + 1] = palette[paletteOffset + colorIndex];
			} else {
				pixels[index + 1] = emptyColor;
			}

			index += 2;
		}

	}

	public final void run() {
		this.phase2 = 0;
		this.running = true;
		this.fadeOut();

		try {
			while (this.running) {
				long frameStart = System.currentTimeMillis();
				// The phase is copied before updateState2, so a phase change made during the
				// update is drawn from the next frame on.
				this.nextPhase = this.phase2;
				++this.frameCounter;
				this.updateState2();
				this.renderFrame();
				Thread.sleep(10L);

				// Hold each frame for at least 100 ms
				while (System.currentTimeMillis() - frameStart < 100L) {
				}
			}

			CApp.quitApp();
		} catch (Exception e) {
			Exception caught = e;
			e.printStackTrace();
		}
	}

	private final void showProgress(int percent, boolean barOnly) {
		this.progress = percent;
		// Flushes at once so the bar shows while loading continues on this thread.
		this.isConfirmed = true;
		this.drawProgress(barOnly);
		super.flushGraphics();
	}

	private final void drawProgress(boolean barOnly) {
		if (barOnly) {
			// The thin bar is not drawn while phase2 is 0. At 50 percent it is 64 px wide.
			if (this.phase2 == 0) {
				return;
			}

			this.graphics.setClip(0, 114, 128, 2);
			this.graphics.setColor(0);
			this.graphics.fillRect(0, 114, 128, 2);
			this.graphics.setColor(3001341);
			int barWidth = this.progress * 128 / 100;
			this.graphics.fillRect(0, 114, barWidth, 2);
		} else {
			this.graphics.setClip(0, 0, 128, 116);
			this.graphics.setColor(0);
			this.graphics.fillRect(0, 0, 128, 116);
			this.graphics.setColor(-1);
			this.graphics.drawRoundRect(12, 53, 104, 6, 5, 5);
			// The inner bar is 1 px per percent, so it fits inside the 104 px frame drawn at x 12.
			int barWidth = this.progress * 100 / 100;
			this.graphics.setColor(16711680);
			this.graphics.fillRect(14, 55, barWidth, 4);
			this.graphics.setColor(-1);
			// Centered as if the text were four characters of boxCharWidth each.
			this.graphics.drawString("loading..", 128 - this.boxCharWidth * 4 >> 1, 63, 0);
		}

		this.isConfirmed = false;
	}

	private static void turnActor(int mode, Sprite actor) {
		switch(mode) {
		case 1:
			// Turn to the opposite of six directions
			if (actor.direction < 3) {
				actor.direction += 3;
			} else {
				actor.direction -= 3;
			}
		default:
		}
	}

	private void placeCursor() {
		Sprite spawned;
		// Spawn next to the player, offset by its facing
		if ((spawned = this.spawnEnemy(this.mapOffsets[this.player.facing][0], this.player.getX() + this.mapOffsets[this.player.facing][1], this.player.getY() + this.mapOffsets[this.player.facing][2], 0, 0)) != null) {
			spawned.direction = 0;
		}

		this.loaded = true;
	}

}
