import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

    private boolean[] stateFlags = new boolean[4];
    private Image buffer;
    private int animState; // 0 = inactive, 1 = les carrés rétrécissent, 2 = les carrés grandissent
    /**
     * Per-row step of the square transition, from 0 (nothing) to 4 (full cell).
     */
    private byte[] rowAnimation = new byte[8];
    private int phase2;
    private int nextPhase;
    private Graphics graphics;
    private Graphics bufferGraphics;
    private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final int fontHeight = font.getHeight();
    private final int boxCharWidth = font.charWidth('口');
    private int currentKey;
    private int keyCode;
    private boolean hasStarted;
    private int deathTimer;
    private int stageIndex;
    private byte[] tileData = new byte[8];
    private int pauseTicks;
    private boolean running;
    private Random random;
    private final boolean[] keyStates = new boolean[80];
    private final boolean[] loadedFlags;
    private int cursorX;
    private int backgroundColor;
    private int difficulty;
    private int ammo;
    public static int keyLeft;
    public static int keyRight;
    public static int keyUp;
    public static int keyDown;
    public static int keyFire;
    private int pendingCount;
    private int bgOffset;
    private Image backgroundImage;
    private boolean needsRedraw;
    private int frameCount;
    private int[] boardRowMasks;
    private int[] rowColors;
    private int[] columnHeights;
    private int[] bonusValues;
    private boolean animating;
    private int delayFrames;
    private final int[][] cursorBounds;
    private byte direction;
    private byte[] defaultSave;
    private int[][] cellGrid;
    private byte[][] colorGrid;
    private int animFrame;
    private int boardHeight;
    private byte comboCounter;
    private final int[] levelScores;
    private Sprite[][] spriteGroups;
    private int[] spriteCounts;
    private Sprite player;
    private Sprite enemySprite;
    private Sprite bulletSprite;
    private Sprite hero;
    private final int[] jumpOffsets;
    private boolean blink;
    private final int[][] pairTable;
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
    private int ammo2;
    private int[] enemyX;
    private int[] enemyY;
    private int[] atkValues;
    private int[] defValues;
    private int[] agiValues;
    private Sprite[] explosionSprites;
    private int explosionCount;
    private final int[][][] animFrames;
    private final int[][][] animFrames2;
    private final int[] frameDelays;
    private final int[] frameIndexes;
    private boolean fireRequested;
    private int animTick;
    private int animPhase;
    private final int[][][] attackTable;
    private final int[] animFrames3;
    private final int[] diagonalFrames;
    private final int[] fireRates;
    private final int[] cosTable;
    private final byte[][] moveTable;
    private final int[][] encounterRates;
    private final byte[] flagBits;
    private final int[] bulletOffsets;
    private final int[] bulletTypes;
    private byte[] itemPrices;
    private short[] attackPower;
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
    public final byte[] sharedBytes;
    private final int[] curveTable;
    private final int[] barrierOffsets;
    private int fallTimer;
    private int[] cooldowns;
    private final int[][] animFrames4;
    private final int[] expGrowth;
    private final int[][][][] pathData;
    private int bossState;
    private int bossTimer;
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
    public int sharedValue;
    private String statusText;
    private final int bottomLine;
    private int[] lineStarts;
    private final int[] colorPalette;
    private int[] colorChanges;
    private Image[] cachedImages;
    private Image[] backgroundImages;
    private Image[] foregroundImages;
    private Image[] hudImages;
    private Image[] fontImages;
    private InputStream dataStream;
    private Player musicPlayer;
    private int mapColumns;
    private int musicTempo;
    private int musicVolume;
    private boolean mapDirty;
    private final int[] stageModes;
    private final int[][] linkedTiles;
    private final int[][] formationMap;
    private final boolean[] isWalkable;
    private Image[] fxImages;
    private Image[] effectImages2;
    private final boolean[] animatedStages;
    private int animOffset;
    private int cursorWait;
    private byte[] levelData;
    private short[] levelTiles;
    private byte[] maskBytes;
    private short[] maskShorts;
    private int objectCount;
    private int objectIndex;
    private int enemyCount;
    private int bulletCount;
    private int powerupCount;
    private int offsetY;
    private int scrollVelX;
    private int comboCount;
    private int hitCount;
    private int frameDelay;
    private int scrollAccelDX;
    private int killCount;
    private int cursorIndex;
    private byte cursorSpeed;
    private byte cursorStep;
    private final int[] animDelays;
    private Image[] effectImages;
    private Image[] numberImages;
    private Image[] helpImages;
    private Image[] creditImages;
    private int chapterIndex;
    private int bossStage;
    private int hudWidth;
    private final String[] levelNames;
    private boolean paused;
    private int barValue;
    private boolean alarm;
    private boolean bonusGiven;
    private Sprite bonusSprite;
    public static final int[] colorTable = {0, 2, 1, 3, 4, 5, 6, 7};
    private int score;
    private int bonusCount;
    private boolean autoPlay;
    private boolean isMuted;
    private boolean aimMode;
    private int frameCounter;
    private int progress;
    private boolean isConfirmed;
    private static int[] colorBuffer;
    public static short[] animX;
    public static short[] animY;
    public static short[] animWidth;
    public static short[] animHeight;
    public static Image[] images;
    public static Image[] effectFrames;
    public static short[] imageWidths;
    public static int[] angleTable;
    public static int[] pieceRects;
    private Sprite[] targets;
    private int[] laneData;
    private boolean[] particleActive;
    private byte dropMode;
    private boolean loaded;
    private final int[][] mapOffsets;
    private final int[] barWidths;
    private final int[] barHeights;
    private final int[] clipWidths;
    private final int[] clipHeights;
    private final int[] imageIndexes;
    private int blinkTimer;
    private int[] dropX;
    private int[] dropY;
    private int[] dropFrame;
    private int[] dropSpeed;
    private int[] dropType;

    static {
        // quart de sinus sur 0..256, construit mais jamais conservé
        short[] quarterSine = {
            0, 6, 12, 18, 25, 31, 37, 43, 49, 56, 62, 68, 74, 80, 86, 92,
            97, 103, 109, 115, 120, 126, 131, 136, 142, 147, 152, 157, 162, 167, 171, 176,
            181, 185, 189, 193, 197, 201, 205, 209, 212, 216, 219, 222, 225, 228, 231, 234,
            236, 238, 241, 243, 244, 246, 248, 249, 251, 252, 253, 254, 254, 255, 255, 255,
            256
        };
    }

    /**
     * Vérifie si l'animation de transition est terminée.
     *
     * @return true si animState est à zéro, false sinon
     */
    private boolean isAnimationIdle() {
        if (animState == 0) {
            return true;
        }

        return false;
    }

    /**
     * Every row starts at 4, a full 16-pixel square, and state 1 shrinks them back to 0.
     */
    private void fadeOut() {
        for (int i = 0; i < 8; i++) {
            rowAnimation[i] = 4;
        }
        animState = 1;
    }

    /**
     * Every row starts at 0, nothing drawn, and state 2 grows them to a full square.
     */
    private void fadeIn() {
        for (int i = 0; i < 8; i++) {
            rowAnimation[i] = 0;
        }
        animState = 2;
    }

    private void animateTransition() {
        if (this.isAnimationIdle()) {
            return;
        }

        // Paired with restoreClipState below, so the graphics state is put back after the squares
        // are drawn.
        int[] clipState = this.saveClipState();

        // The squares are filled in black.
        graphics.setColor(0);

        // deux pas par image ; chaque ligne attend que sa voisine soit assez avancée
        for (int pass = 0; pass < 2; ++pass) {
            if (this.animState == 1) {
                for (int row = 7; row >= 0; --row) {
                    if (this.rowAnimation[row] != 0) {
                        if (this.rowAnimation[row] < 4) {
                            --this.rowAnimation[row];
                        } else if (row == 7 || this.rowAnimation[row + 1] < 3) {
                            --this.rowAnimation[row];
                        }
                    }
                }

                if (this.rowAnimation[0] == 0) {
                    this.animState = 0;
                }
            } else if (this.animState == 2) {
                for (int row = 0; row < 8; ++row) {
                    if (this.rowAnimation[row] != 4) {
                        if (this.rowAnimation[row] > 0) {
                            ++this.rowAnimation[row];
                        } else if (row == 0 || this.rowAnimation[row - 1] > 1) {
                            ++this.rowAnimation[row];
                        }
                    }
                }

                // The end is detected on the last row to start. Once animState is 0 the early
                // return above stops all drawing, so the fully covered frame is drawn only in the
                // call that finishes.
                if (this.rowAnimation[7] == 4) {
                    this.animState = 0;
                }
            }
        }

        for (int row = 7; row >= 0; --row) {
            // A row at step 0 draws nothing, which leaves that strip of the screen uncovered.
            if (this.rowAnimation[row] != 0) {
                // The step 0..4 maps to a side of 0..16 pixels, e.g. step 3 gives 12.
                int size = this.rowAnimation[row] * 16 / 4;

                for (int x = 0; x < 128; x += 16) {
                    // The shift binds looser than the minus, so this centres the square in its
                    // 16-pixel cell: side 12 gives an offset of 2. Eight rows by eight columns of
                    // 16 pixels cover 128 by 128.
                    this.graphics.fillRect(x + (16 - size >> 1), row * 16, size, size);
                }
            }
        }

        this.restoreClipState(clipState);
    }

    private void pushValue(int value) {
        // tileData is used as a stack, with pauseTicks as its depth. The old phase2 is stored as a
        // byte, so only values in -128..127 come back unchanged on pop. At most 8 values can be
        // pushed before the array index overflows.
        this.tileData[this.pauseTicks] = (byte) this.phase2;
        ++this.pauseTicks;
        this.phase2 = value;
    }

    private void popValue() {
        // Must follow a matching pushValue, since pauseTicks at 0 would index -1.
        --this.pauseTicks;
        this.phase2 = this.tileData[this.pauseTicks];
    }

}
