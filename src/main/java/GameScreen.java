import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameScreen extends GameCanvas implements Runnable {

    private boolean[] heldKeys = new boolean[4];
    private Image mapBuffer;
    private int fadeState; // 0 = inactive, 1 = les carrés rétrécissent, 2 = les carrés grandissent
    /**
     * Per-row step of the square transition, from 0 (nothing) to 4 (full cell).
     */
    private byte[] fadeRows = new byte[8];
    private int gameState;
    private int shownState;
    private Graphics graphics;
    private Graphics mapGraphics;
    private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final int fontHeight = font.getHeight();
    private final int boxCharWidth = font.charWidth('口');
    private int currentKey;
    private int keyCode;
    private boolean keyWasReleased;
    private int stateTimer;
    private int stageIndex;
    private byte[] stateStack = new byte[8];
    private int stackDepth;
    private boolean running;
    private Random random;
    private final boolean[] loadMask = new boolean[80];
    private final boolean[] menuLoadMask;
    private int specialMode;
    private int backgroundColor;
    private int difficulty;
    private int detail;
    public static int shipImageBase;
    public static int enemyImageBase;
    public static int effectImageBase;
    public static int shotImageBase;
    public static int pickupImageBase;
    private int splashIndex;
    private int splashHold;
    private Image splashImage;
    private boolean controllable;
    private int particleCount;
    private int[] particleDirs;
    private int[] particleSpeeds;
    private int[] particleX;
    private int[] particleY;
    private boolean splashStarted;
    private int lineCount;
    private final int[][] shipMoves;
    private byte endingStep;
    private byte[] defaultSave;
    private int[][] highScores;
    private byte[][] highScoreNames;
    private int nameRank;
    private int namePos;
    private byte nameLetter;
    private final int[] armFireMasks;
    private Sprite[][] spriteGroups;
    private int[] spriteCounts;
    private Sprite player;
    private Sprite leftArm;
    private Sprite rightArm;
    private Sprite boss;
    private final int[] laserOffsets;
    private boolean blink;
    private final int[][] bossDrawOrder;
    private int bombs;
    private int specialTimer;
    private int invulnerableTime;
    private int dyingTimer;
    private int strafeTime;
    private boolean deathFlashing;
    private int deathFlash;
    private Sprite[] beamParts;
    private int beamLength;
    private int beamFrame;
    private final int[] orbPalette;
    private int orbCount;
    private int[] orbThickness;
    private int[] orbGrowth;
    private int[] orbColors;
    private int[] orbRadii;
    private int[] orbBombs;
    private Sprite[] bombSprites;
    private int armMode;
    private final int[][][] armTransforms;
    private final int[][][] shipShots;
    private final int[] shotDamage;
    private final int[] spawnVectors;
    private boolean exhaustChanged;
    private int shotLevel;
    private int armLevel;
    private final int[][][] armShots;
    private final int[] headingFrames;
    private final int[] diagonalFrames;
    private final int[] fireRates;
    private final int[] unitVectors;
    private final byte[][] followOffsets;
    private final int[][] bentOffsets;
    private final byte[] followRows;
    private final int[] muzzleOffsets;
    private final int[] headingShots;
    private byte[] enemyHealth;
    private short[] enemyPoints;
    private int bossPhase;
    private final int[][] bossPartKinds;
    private final int[] boss1FormParts;
    private final int[] boss2FormParts;
    private final int[][] bossPartHealth;
    private int bossTick;
    private final int[][] bossEnemyParts;
    private final int[][] bossEnemyHealth;
    private final int[] boss1Offsets;
    private final int[][][] boss1FormFrames;
    private int boss1Form;
    public final byte[] shotVectors;
    private final int[] boss2Offsets;
    private final int[] boss2FormOffsets;
    private int boss2Form;
    private int[] boss2SavedHealth;
    private final int[][] boss2FormFrames;
    private final int[] boss3Volley;
    private final int[][][][] boss4Poses;
    private int boss4Pattern;
    private int boss4Pose;
    private final int[] boss0Offsets;
    private int[] bossPatterns;
    private int boss0Form;
    private int boss0SavedHealth;
    private final int[][] laserStrips;
    private char[] script;
    private int scriptPos;
    private int stageFrames;
    private int chainCount;
    private Sprite[] chainHeads;
    private Sprite[] chainTails;
    private int carrierCount;
    private Sprite[] carriers;
    private Sprite[] carrierLinks;
    private final boolean[] isChainHead;
    private final byte[] chainTailKinds;
    private final boolean[] isGroundUnit;
    private final boolean[] isCarrier;
    private int anchorX;
    private int anchorMode;
    private int scriptClock;
    private final byte[] scrollSpeeds;
    public int laidOutLength;
    private String laidOutStart;
    private final int lineHeight;
    private int[] lineStarts;
    private final int[] textColors;
    private int[] colorChanges;
    private Image[] titleImages;
    private Image[] uiImages;
    private Image[] playImages;
    private Image[] selectImages;
    private Image[] laserImages;
    private InputStream musicStream;
    private Player musicPlayer;
    private int mapColumns;
    private int ringRow;
    private int nextRowY;
    private boolean mapDirty;
    private final int[] stageModes;
    private final int[][] shotImageSets;
    private final int[][] stageEnemyImages;
    private final boolean[] stageEffects;
    private Image[] tileImages;
    private Image[] maskTileImages;
    private final boolean[] animatedStages;
    private int animOffset;
    private int tileSize;
    private byte[] mapTiles;
    private short[] mapTransforms;
    private byte[] maskTiles;
    private short[] maskTransforms;
    private int mapWidth;
    private int mapHeight;
    private int maskWidth;
    private int maskHeight;
    private int scrollX;
    private int scrollY;
    private int layer2X;
    private int layer2Y;
    private int scrollStepX;
    private int scrollStep;
    private int layer2StepX;
    private int layer2StepY;
    private int cursorIndex;
    private byte shipsUnlocked;
    private byte stagesUnlocked;
    private final int[] shipPositions;
    private Image[] frameImages;
    private Image[] stageImages;
    private Image[] listImages;
    private Image[] optionImages;
    private int briefingFrames;
    private int bossStage;
    private int page;
    private final String[] briefings;
    private boolean charging;
    private int charge;
    private boolean chargeFull;
    private boolean chargeReleased;
    private Sprite chargeSprite;
    public static final int[] transforms = {0, 2, 1, 3, 4, 5, 6, 7};
    private int score;
    private int lives;
    private boolean musicOn;
    private boolean autoFire;
    private boolean firing;
    private int frameCounter;
    private int progress;
    private boolean progressShown;
    private static int[] imagePalette;
    public static short[] frameWidths;
    public static short[] bossFrameWidths;
    public static short[] frameHeights;
    public static short[] bossFrameHeights;
    public static Image[] images;
    public static Image[] bossImages;
    public static short[] imageWidths;
    public static int[] hitBoxes;
    public static int[] bossHitBoxes;
    private Sprite[] missileTargets;
    private int[] missileLanes;
    private boolean[] targeted;
    private byte pendingStage;
    private boolean exhaustSpawned;
    private final int[][] exhaustOffsets;
    private final int[] cloudShadowX;
    private final int[] cloudShadowY;
    private final int[] treadWidths;
    private final int[] treadHeights;
    private final int[] treadImages;
    private int cloudCount;
    private int[] cloudX;
    private int[] cloudY;
    private int[] cloudFrame;
    private int[] cloudSpeed;
    private int[] cloudType;
    public static final int COLOR_BLACK = 0;
    public static final int COLOR_GRAY = 7209820;
    public static final int COLOR_DARKGRAY = 4916043;
    private static final int SPLASH = 0;
    private static final int TITLE = 1;
    private static final int MAIN_MENU = 2;
    private static final int PLAYING = 3;

    public GameScreen() {
        super(false);
        graphics = getGraphics();
        armFireMasks = new int[] {15, 7, 3};
        laserOffsets = new int[] {-4, 26, -8, 30, 0, 22};
        orbPalette = new int[] {0xFFFFFF, 0xFFFF00, 0xFF8000, 0xFF0000};
        armTransforms = new int[][][] {
            {{0, 0}, {6, 5}, {2, 2}},
            {{0, 0}, {6, 5}, {2, 2}},
            {{0, 0}, {6, 5}, {2, 2}},
            {{0, 0}, {6, 5}, {2, 2}},
            {{0, 0}, {6, 5}, {2, 2}}
        };
        shipShots = new int[][][] {
            {
                {0, 0, 0, 0, -16},
                {0, 0, 0, 0, -16, 0, -6, 0, 0, -16, 0, 6, 0, 0, -16},
                {0, 0, 0, 0, -16, 0, -6, 0, 0, -16, 0, 6, 0, 0, -16, 0, -12, 0, 0, -16, 0, 12, 0, 0, -16}
            },
            {
                {1, -4, 0, 0, -16, 0, 1, 4, 0, 0, -16, 0},
                {1, -4, 0, 0, -16, 0, 1, 4, 0, 0, -16, 0, 1, -8, 8, -16, 0, 6, 1, 8, 8, 16, 0, 5},
                {1, -4, 0, 0, -16, 0, 1, 4, 0, 0, -16, 0, 1, -8, 8, -16, 0, 6, 1, 8, 8, 16, 0, 5, 1, 0, 16, 0, 16, 2}
            },
            {
                {2, 0, 0, 0, -16},
                {2, 0, 0, 0, -16, 2, 0, 0, -4, -16, 2, 0, 0, 4, -16},
                {2, 0, 0, 0, -16, 2, 0, 0, -4, -16, 2, 0, 0, 4, -16, 2, 0, 0, -8, -16, 2, 0, 0, 8, -16}
            }
        };
        shotDamage = new int[] {1, 1, 1, 0, 0, 1, 1, 2, 3, 0, 1, 2, 3, 1, 2, 3};
        laserStrips = new int[][] {{-4, 3, 26, 3}, {-8, 7, 26, 7}, {-8, 11, 22, 11}};
        exhaustOffsets = new int[][] {{1, 0, 11}, {2, 0, 11}, {3, 0, 11}, {4, 0, 11}};
        armShots = new int[][][] {
            {}, {}, {}, {}, {},
            {{6, 0, 0, -16, -16, 0, 0, 16}, {7, 0, 0, -16, -16, 0, 0, 16}, {8, 0, 0, -16, -16, 0, 0, 16}},
            {{9, 0, 0, -10, -10, 0, 0, 10}},
            {{10, 0, 0, -16, -16, 0, 0, 16}, {11, 0, 0, -16, -16, 0, 0, 16}, {12, 0, 0, -16, -16, 0, 0, 16}},
            {{13, 0, 0, -16, -16, 0, 0, 16}, {14, 0, 0, -16, -16, 0, 0, 16}, {15, 0, 0, -16, -16, 0, 0, 16}}
        };
        shotImageSets = new int[][] {{0}, {1}, {2}, {5}, {}, {6, 7, 8}, {9}, {10, 11, 12}, {13, 14, 15}};
        shotVectors = new byte[] {
            0, 4, -2, 4, -3, 3, -4, 2, -4, 0, -4, -2, -3, -3, -2, -4,
            0, -4, 2, -4, 3, -3, 4, -2, 4, 0, 4, 2, 3, 3, 2, 4
        };
        spawnVectors = new int[] {
            0, -16, 6, -15, 11, -11, 15, -6, 16, 0, 15, 6, 11, 11, 6, 15,
            0, 16, -6, 15, -11, 11, -15, 6, -16, 0, -15, -6, -11, -11, -6, -15
        };
        fireRates = new int[] {64, 128, 192};
        isChainHead = new boolean[] {false, false, false, false, true, true, false, false, true, false, false, false, false, false, false, false, false, false, false, false};
        isCarrier = new boolean[] {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true, false, false, false, false};
        isGroundUnit = new boolean[] {false, false, false, false, false, false, false, true, false, false, true, true, false, true, true, false, false, true, false, false};
        chainTailKinds = new byte[] {0, 0, 0, 0, 6, 7, 0, 0, 12};
        followRows = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0};
        followOffsets = new byte[][] {{4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4}};
        bentOffsets = new int[][] {
            {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4},
            {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4},
            {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4},
            {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4},
            {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4},
            {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4},
            {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4},
            {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4}
        };
        headingFrames = new int[] {
            0, 2, 1, 3, 2, 3, 3, 3, 4, 1, 3, 1, 2, 1, 1, 1,
            0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 3, 2, 2, 2, 1, 2
        };
        diagonalFrames = new int[] {0, 2, 1, 3, 2, 1, 1, 1, 0, 0, 1, 0, 2, 0, 1, 2};
        unitVectors = new int[] {
            0, -256, 97, -236, 181, -181, 236, -97, 256, 0, 236, 97, 181, 181, 97, 236,
            0, 256, -97, 236, -181, 181, -236, 97, -256, 0, -236, -97, -181, -181, -97, -236
        };
        muzzleOffsets = new int[] {
            8, 0, 11, 1, 14, 2, 15, 5, 16, 8, 15, 11, 14, 14, 11, 15,
            8, 16, 5, 15, 2, 14, 1, 11, 0, 8, 1, 5, 2, 2, 5, 1
        };
        headingShots = new int[] {16, 17, 16, 17, 16, 17, 16, 17, 2, 3, 6, 1, 0, 0, 5, 2};
        scrollSpeeds = new byte[] {0, -1, 0, 0};
        enemyHealth = new byte[] {2, 3, 2, 3, 20, 10, 0, 5, 10, 0, 5, 10, 0, 10, 5, 40, 0, 10, 10, 20};
        enemyPoints = new short[] {100, 100, 100, 100, 500, 300, 0, 200, 300, 0, 200, 300, 0, 300, 200, 1000, 0, 300, 300, 500};
        beamParts = new Sprite[4];
        bombSprites = new Sprite[3];
        orbThickness = new int[15];
        orbGrowth = new int[15];
        orbColors = new int[15];
        orbRadii = new int[15];
        orbBombs = new int[15];
        missileTargets = new Sprite[12];
        missileLanes = new int[12];
        targeted = new boolean[24];
        chainHeads = new Sprite[6];
        chainTails = new Sprite[6];
        carriers = new Sprite[2];
        carrierLinks = new Sprite[4];
        cloudX = new int[5];
        cloudY = new int[5];
        cloudFrame = new int[5];
        cloudSpeed = new int[5];
        cloudType = new int[5];
        tileSize = 16;
        stageModes = new int[] {0, 1, 2, 3, 4};
        animatedStages = new boolean[] {false, false, false, false, false};
        bossPartKinds = new int[][] {
            {0, 0, 1, 1, 2, 3, 4, 4, 5, 5, 6},
            {0, 1, 2, 3, 3, 2, 4, 4, 5, 5, 6, 6, 7},
            {0, 1, 1, 2, 2, 3, 3, 4, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 7, 8, 9, 9, 9, 9},
            {0, 0},
            {0, 1, 2, 3, 3, 4, 5, 5}
        };
        bossPartHealth = new int[][] {
            {-1, -1, -1, -1, 30, -1, 20, 20, 30, 30, 30},
            {-1, -1, 30, 20, 20, 30, -1, -1, 20, 30, -1, -1, -1},
            {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 30, 30, 0, 0, 0, 0, 0},
            {30, 50},
            {-1, 50, 0, -1, -1, 0, 0, 0}
        };
        bossEnemyParts = new int[][] {{}, {}, {}, {}, {}};
        bossEnemyHealth = new int[][] {{}, {}, {}, {}, {}};
        bossDrawOrder = new int[][] {
            {0, 1, 5, 2, 3, 4, 10, 8, 9, 6, 7},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26},
            {0, 1},
            {0, 1, 2, 3, 4, 5, 6, 7}
        };
        boss0Offsets = new int[] {0, 0, 32, 0, 16, 0, 32, 0, 24, 32, 24, 0, 0, 16, 48, 16, 0, 16, 48, 16, 24, 16};
        boss1Offsets = new int[] {0, 0, 0, 32, -22, 0, -22, 16, 16, 16, 16, 0, -16, -16, 16, -16, -16, 32, 16, 32, -22, 0, 22, 0, 0, -16};
        boss1FormParts = new int[] {8, 8};
        boss1FormFrames = new int[][][] {
            {{0, 32, 0, 0, 0}, {-16, 8, 0, 0, -1}, {16, 8, 0, 1, -1}},
            {{0, 32, 0, 0, 0}, {-16, 8, 1, 0, -1}, {16, 8, 1, 1, -1}},
            {{0, 32, 0, 0, 0}, {-16, 8, 0, 0, -1}, {16, 8, 0, 1, -1}},
            {{0, 32, 0, 0, 0}, {-16, 8, 1, 0, -1}, {16, 8, 1, 1, -1}}
        };
        boss2Offsets = new int[] {0, 0, -4, -72, 16, -72, -28, -56, 44, -56, -4, -24, 16, -24, 8, -88, -16, 0, 32, 0,
            -12, -68, 36, -68, -12, -56, 36, -56, -12, -44, 36, -44, -12, -32, 36, -32, -12, -20, 36, -20,
            -8, 48, 24, 48, 8, -88, -16, 16, -16, 32, 32, 16, 32, 32};
        boss2FormParts = new int[] {10, 11, 11, 12, 12};
        boss2FormOffsets = new int[] {8, -16, -16, 8, 32, 8, 0, 32, 16, 32};
        boss2FormFrames = new int[][] {{0, 0}, {1, 0}, {2, 0}, {3, 0}};
        boss3Volley = new int[] {-22, 44, 0, -16, 44, 0, -10, 44, 0, -4, 44, 0, 3, 44, 0, 9, 44, 0, 15, 44, 0, 21, 44, 0};
        boss4Poses = new int[][][][] {
            {
                {{0, 0}, {0, 16}, {8, 24}, {-16, 16}, {32, 16}, {8, 48}, {-16, 48}, {32, 48}},
                {{0, 0}, {0, 16}, {8, 24}, {-16, 16}, {32, 16}, {8, 48}, {-16, 48}, {32, 48}},
                {{0, 0}, {0, 16}, {8, 24}, {-16, 16}, {32, 16}, {8, 48}, {-16, 48}, {32, 48}}
            },
            {
                {{0, 0}, {0, 16}, {8, 24}, {-16, 16}, {32, 16}, {8, 48}, {-16, 48}, {32, 48}},
                {{0, 0}, {0, 16}, {8, 24}, {-16, 16}, {32, 16}, {8, 48}, {-16, 48}, {32, 48}},
                {{0, 0}, {0, 16}, {8, 24}, {-16, 16}, {32, 16}, {8, 48}, {-16, 48}, {32, 48}},
                {{0, 0}, {0, 16}, {8, 24}, {-16, 16}, {32, 16}, {8, 48}, {-16, 48}, {32, 48}},
                {{0, 0}, {0, 16}, {8, 24}, {-16, 16}, {32, 16}, {8, 48}, {-16, 48}, {32, 48}}
            },
            {
                {{0, 0}, {0, 16}, {8, 24}, {-16, 16}, {32, 16}, {8, 48}, {-16, 48}, {32, 48}},
                {{0, 0}, {0, 16}, {8, 24}, {-16, 16}, {32, 16}, {8, 48}, {-16, 48}, {32, 48}},
                {{0, 0}, {0, 16}, {8, 24}, {-16, 16}, {32, 16}, {8, 48}, {-16, 48}, {32, 48}}
            },
            {
                {{0, 0}, {0, 16}, {8, 24}, {-16, 16}, {32, 16}, {8, 48}, {-16, 48, 5, 0}, {32, 48, 5, 1}}
            }
        };
        boss2SavedHealth = new int[7];
        bossPatterns = new int[2];
        // /i images decoded outside stages: ships 0-3 and companions 4-8 (menus, ship and
        // companion select); the stage mask loadMask[80] covers the same 80 slots.
        menuLoadMask = new boolean[] {
            true, true, true, true, true, true, true, true, true, false,
            false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false
        };
        // effects effectImageBase + i loaded in every stage: explosion, respawn, charge-bomb parts 7-10,
        // bomb orb, pause marker, big explosion, spark (exhaust 1-4, missile trail 5 and the
        // mode-4 drop 11 are flagged by loadStage itself)
        stageEffects = new boolean[] {
            true, false, false, false, false, false, true, true,
            true, true, true, false, true, true, true, true
        };
        // per stage, absolute /i indexes: enemies 9-28 and the whole shot bank 45-71
        stageEnemyImages = new int[][] {
            {9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
             45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64,
             65, 66, 67, 68, 69, 70, 71},
            {9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
             45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64,
             65, 66, 67, 68, 69, 70, 71},
            {9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
             45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64,
             65, 66, 67, 68, 69, 70, 71},
            {9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
             45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64,
             65, 66, 67, 68, 69, 70, 71},
            {9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
             45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64,
             65, 66, 67, 68, 69, 70, 71}
        };
        // ship select, ships in a 2 x 2 grid (0 1 / 2 3): {ships unlocked needed, target}
        // per ship; row 0 left/right, row 1 up/down
        shipMoves = new int[][] {
            {2, 1, 1, 0, 4, 3, 3, 2},
            {3, 2, 4, 3, 1, 0, 2, 1}
        };
        // centre (x, y) of ships 0-3 on the select screen
        shipPositions = new int[] {44, 40, 84, 40, 44, 76, 84, 76};
        briefings = new String[] {
            "$bMISSION 1\n$aFly north along the coast and destroy the enemy fortress.",
            "$bMISSION 2\n$aCross the desert. Guns guard the road to the base.",
            "$bMISSION 3\n$aThe enemy fleet waits at sea. Sink its flagship.",
            "$bMISSION 4\n$aBreak through the mountain defences to the air base.",
            "$bFINAL MISSION\n$aAttack the enemy capital and destroy its last weapon."
        };
        // "$a" text colour, "$b" title colour
        textColors = new int[] {0x00F7BF, 0xFFFF00};
        lineHeight = 12;
        // shadow offset of a cloud, by drop type (0 high, 1 low)
        cloudShadowX = new int[] {32, 16};
        cloudShadowY = new int[] {32, 16};
        // tread strip under chain heads: cell size and /sad image, slot 0 enemy type 4
        treadWidths = new int[] {24, 16};
        treadHeights = new int[] {24, 16};
        treadImages = new int[] {1, 2};
        // first-run save record: music on, auto-fire on, detail 3; normal difficulty; 2 ships;
        // 1 stage; then per difficulty 6 x {name letters (1 = A), score big-endian}
        defaultSave = new byte[] {
            15, 1, 2, 1,
            1, 14, 14, 1, 0, 0, 117, 48,
            2, 9, 12, 12, 0, 0, 78, 32,
            3, 1, 18, 12, 0, 0, 39, 16,
            4, 15, 18, 1, 0, 0, 35, 40,
            5, 18, 9, 3, 0, 0, 31, 64,
            6, 18, 5, 4, 0, 0, 27, 88,
            1, 14, 14, 1, 0, 0, 117, 48,
            2, 9, 12, 12, 0, 0, 78, 32,
            3, 1, 18, 12, 0, 0, 39, 16,
            4, 15, 18, 1, 0, 0, 35, 40,
            5, 18, 9, 3, 0, 0, 31, 64,
            6, 18, 5, 4, 0, 0, 27, 88,
            1, 14, 14, 1, 0, 0, 117, 48,
            2, 9, 12, 12, 0, 0, 78, 32,
            3, 1, 18, 12, 0, 0, 39, 16,
            4, 15, 18, 1, 0, 0, 35, 40,
            5, 18, 9, 3, 0, 0, 31, 64,
            6, 18, 5, 4, 0, 0, 27, 88
        };
        highScores = new int[3][6];
        highScoreNames = new byte[3][24];
        particleDirs = new int[8];
        particleSpeeds = new int[8];
        particleX = new int[8];
        particleY = new int[8];
        // help text: 13 lines with 5-px characters, 16 with 6-px ones; + 1
        lineStarts = new int[17];
        // two colour codes per briefing: 2 * 2 + 1
        colorChanges = new int[5];
    }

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
     * @return true si fadeState est à zéro, false sinon
     */
    private boolean isFadeIdle() {
        if (fadeState == 0) {
            return true;
        }

        return false;
    }

    /**
     * Every row starts at 4, a full 16-pixel square, and state 1 shrinks them back to 0.
     */
    private void fadeOut() {
        for (int i = 0; i < 8; i++) {
            fadeRows[i] = 4;
        }
        fadeState = 1;
    }

    /**
     * Every row starts at 0, nothing drawn, and state 2 grows them to a full square.
     */
    private void fadeIn() {
        for (int i = 0; i < 8; i++) {
            fadeRows[i] = 0;
        }
        fadeState = 2;
    }

    private void drawFade() {
        if (this.isFadeIdle()) {
            return;
        }

        // Paired with restoreClipState below, so the graphics state is put back after the squares
        // are drawn.
        int[] clipState = this.saveClipState();

        // The squares are filled in black.
        graphics.setColor(COLOR_BLACK);

        // deux pas par image ; chaque ligne attend que sa voisine soit assez avancée
        for (int pass = 0; pass < 2; ++pass) {
            if (this.fadeState == 1) {
                for (int row = 7; row >= 0; --row) {
                    if (this.fadeRows[row] != 0) {
                        if (this.fadeRows[row] < 4) {
                            --this.fadeRows[row];
                        } else if (row == 7 || this.fadeRows[row + 1] < 3) {
                            --this.fadeRows[row];
                        }
                    }
                }

                if (this.fadeRows[0] == 0) {
                    this.fadeState = 0;
                }
            } else if (this.fadeState == 2) {
                for (int row = 0; row < 8; ++row) {
                    if (this.fadeRows[row] != 4) {
                        if (this.fadeRows[row] > 0) {
                            ++this.fadeRows[row];
                        } else if (row == 0 || this.fadeRows[row - 1] > 1) {
                            ++this.fadeRows[row];
                        }
                    }
                }

                // The end is detected on the last row to start. Once fadeState is 0 the early
                // return above stops all drawing, so the fully covered frame is drawn only in the
                // call that finishes.
                if (this.fadeRows[7] == 4) {
                    this.fadeState = 0;
                }
            }
        }

        for (int row = 7; row >= 0; --row) {
            // A row at step 0 draws nothing, which leaves that strip of the screen uncovered.
            if (this.fadeRows[row] != 0) {
                // The step 0..4 maps to a side of 0..16 pixels, e.g. step 3 gives 12.
                int size = this.fadeRows[row] * 16 / 4;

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

    private void pushState(int value) {
        // stateStack is used as a stack, with stackDepth as its depth. The old gameState is stored as a
        // byte, so only values in -128..127 come back unchanged on pop. At most 8 values can be
        // pushed before the array index overflows.
        this.stateStack[this.stackDepth] = (byte) this.gameState;
        ++this.stackDepth;
        this.gameState = value;
    }

    private void popState() {
        // Must follow a matching pushState, since stackDepth at 0 would index -1.
        --this.stackDepth;
        this.gameState = this.stateStack[this.stackDepth];
    }


	private void clearSpriteGroups() {
		for (int i = 1; i < 11; i++) {
			spriteCounts [i] = 0;
        }
    }

    private void createSpriteGroups() {
        // These two stores need spriteGroups to exist with at least 4 entries before it is
        // reallocated on the next line.
        spriteGroups [0] = null;
        spriteGroups [3] = null;	
		spriteGroups = new Sprite [11][];
		spriteGroups [0] = new Sprite[3];
		spriteGroups [3] = new Sprite[30];
		spriteGroups [1] = new Sprite[24];
		spriteGroups [2] = new Sprite[44];
		spriteGroups [4] = new Sprite[25];
		spriteGroups [5] = new Sprite[8];
		spriteGroups [7] = new Sprite[27];
		spriteGroups [6] = new Sprite[9];
		spriteGroups [8] = new Sprite[12];
		spriteGroups [9] = new Sprite[6];
		spriteGroups [10] = new Sprite[12];
		for (int k = 0; k < 11; k++)
		{
			for (int l = 0; l < spriteGroups [k].length; l++) {
				// Only groups 1, 9 and 10 get a five-int array; all others are built with null.
				if(k == 1 || k == 9 || k == 10)
					spriteGroups [k] [l] = new Sprite(new int[5]);
				else
					spriteGroups [k] [l] = new Sprite(null);
			}
		}
	}

	private void createSmallSpriteGroups()
	{
		for (int i = 0; i < 11; i++)
            spriteGroups[i] = null;

		spriteGroups [0] = new Sprite[3];
		spriteGroups [3] = new Sprite[3];
		spriteGroups [7] = new Sprite[1];
		// fills groups 0, 3 and 7
		for (int k = 0; k < 8; k+=3)
		{
			for (int l = 0; l < spriteGroups [k].length; l++)
				spriteGroups [k] [l] = new Sprite(null);
			// The extra increment turns the second step into 3 -> 7, so k runs 0, 3, 7. Without it
			// k would hit 6, which has no array, and throw NullPointerException.
			if(k == 3) k++;
		}
	}

	private static void releaseImages()
	{
		images = null;
		frameWidths = null;
		frameHeights = null;
		imageWidths = null;
		hitBoxes = null;
        System.gc();
	}

	private void releaseStage()
	{
		bossImages = null;
		bossFrameWidths = null;
		bossFrameHeights = null;
		bossHitBoxes = null;
		mapTiles = null;
		maskTiles = null;
		mapTransforms = null;
		maskTransforms = null;
		tileImages = null;
		maskTileImages = null;
		script = null;
		mapBuffer = null;
		mapGraphics = null;
		optionImages = null;
		frameImages = null;
		playImages = null;
        System.gc();
	}

	private void initGame()
	{
		fadeState = 0;
		for(int i = 0; i < 4; i++)
		{
			heldKeys [i] = false;
		}
		running = true;
		splashIndex = 0;
		graphics = this.getGraphics();
		graphics.setFont(font);
		random = new Random();
		random.setSeed(System.currentTimeMillis());
		showProgress(0, false);
		difficulty = 1;
		musicOn = true;
		autoFire = true;

		loadSaveData();

		spriteGroups = new Sprite [11][];
		spriteGroups [0] = new Sprite[3];
		spriteGroups [3] = new Sprite[3];
		spriteGroups [7] = new Sprite[1];
		for (int k = 0; k < 8; k+=3)
		{
			for (int l = 0; l < spriteGroups [k].length; l++)
				spriteGroups [k] [l] = new Sprite(null);
			// Same 0, 3, 7 stepping as createSmallSpriteGroups; boss, player, leftArm and
			// rightArm below rely on groups 0 and 7 being filled.
			if(k == 3) k++;
		}

		showProgress(10, false);
		
		InputStream is;
		try
		{
			is = getClass().getResourceAsStream("/i");
			// The palette is the first 512 ints of "/i"; resetGame skips exactly this many, so the
			// two counts must stay equal.
			imagePalette = new int [512];
			for(int n = 0, len = imagePalette.length; n < len; n++)
			{
				// Forces the alpha byte to 0xff so every palette entry is opaque.
				imagePalette[n] = readInt(is) | 0xff000000;
			}
			showProgress(15, false);
			loadImages(is, menuLoadMask);
			is.close();
			showProgress(50, false);
			loadUiImages();
			showProgress(65, false);
		}
		catch(Exception e)
		{
			// A failure here skips the rest of this block, but title images and sprite setup below
			// still run.
			e.printStackTrace();
		}
		loadTitleImages();
		boss = spriteGroups [7] [0];
		player = spriteGroups [0] [0];
		leftArm = spriteGroups [0] [1];
		rightArm = spriteGroups [0] [2];
		player.init(0, 0, 58, 0, 0, 1);
		// Placed 20 px left and 8 px above player, so player must be set up first; rightArm
		// mirrors this 20 px to the right.
		leftArm.init(4, player.centerX() - 20, player.centerY() - 8, 0, 0, 10);
		rightArm.init(4, player.centerX() + 20, player.centerY() - 8, 0, 0, 10);
		armMode = 0;
		spriteCounts = new int [11];
		spriteCounts [0] = 3;
		showProgress(70, false);

		bombs = 3;
		showProgress(100, false);
		splashStarted = false;
		fadeOut();
		specialTimer = 0;
		score = 0;
		gameState = TITLE;
	}


	private final int nextRandomByte() {
	        return random.nextInt() & 255;
	}

	private void drawTransformedImage(Image image, int x, int y, int transform) {
		// transforms entries are passed as the drawRegion transform, so they must be valid
		// transform values or drawRegion throws.
		graphics.drawRegion(image, 0, 0, image
	                .getWidth(), image.getHeight(),
	                transforms[transform], x, y, 0);
	}

	private void drawTitle(int tick) {
		if (titleImages == null) {
			loadTitleImages();
		}
		graphics.setClip(0, 0, 128, 116);
		graphics.setColor(COLOR_BLACK);
		graphics.fillRect(0, 0, 128, 116);
		graphics.setColor(COLOR_DARKGRAY);
		for (int y = 2; y < 116; y += 10) {
			graphics.drawLine(0, y, 128, y);
		}
		for (int x = 9; x < 128; x += 10) {
			graphics.drawLine(x, 0, x, 116);
		}
		if (tick > 10 || (tick & 1) == 1) {
			graphics.drawImage(titleImages[0], 0, 0, 0);
		}
		if (tick > 10) {
			if (tick < 14) {
				// Slides in over ticks 11..13, for example y = -26 at tick 11 and -6 at tick
				// 13, then sits at y = 14.
				graphics.drawImage(titleImages[1], 8, -36 + (tick - 10)
		                * 10, 0);
			} else {
		    	graphics.drawImage(titleImages[1], 8, 14, 0);
			}
		}
		if (tick >= 14) {
			if (tick < 16) {
		        // At tick 14 this draws at (106, -22) and at tick 15 at (91, -7); from tick 16
		        // it rests at (91, 8).
		        graphics.drawImage(titleImages[3], 91 + (16 - tick) * 15,
		                8 - (16 - tick) * 15, 0);
			} else {
		        graphics.drawImage(titleImages[3], 91, 8, 0);
			}
		}
		if (tick > 16) {
			// The clip grows 20 px per tick past 16, revealing the image from its left edge.
			graphics.setClip(128 - titleImages[2].getWidth(), 56, 20 *
		                (tick - 16), titleImages[2].getHeight());
	        graphics.drawImage(titleImages[2], 128 - titleImages[2]
		                .getWidth(), 56, 0);
			graphics.setClip(0, 0, 128, 116);
		}
		// Blinks on for 2 of every 4 frames.
		if (tick > 20 && (frameCounter & 3) < 2) {
	    	// Subtraction binds tighter than >>, so this is (128 - width) / 2, centring the image.
	    	graphics.drawImage(titleImages[4], 128 - titleImages[4]
		                .getWidth() >> 1, 95, 0);
		}
	}

	private final int[] saveClipState()
	{
		int clip[];
		(clip = new int [6])[0] = graphics.getClipX();
		clip[1] = graphics.getClipY();
		clip[2] = graphics.getClipWidth();
		clip[3] = graphics.getClipHeight();
		clip[4] = graphics.getColor();
		clip[5] = graphics.getStrokeStyle();
		return clip;
	}

	private void restoreClipState(int clip [])
	{
		graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
		graphics.setColor(clip[4]);
		graphics.setStrokeStyle(clip[5]);
	}

	private void drawMainMenu() {
    	drawMenuBackground(false);
	    if (uiImages == null)
		    loadUiImages();

		// scroll offset of the visible menu window
    	int u = cursorIndex <= 1 ? 0
		: cursorIndex > 3 ? 3
		: cursorIndex - 1;

        graphics.drawImage(uiImages[12], 10, 10, 0);

	    graphics.setClip(128 - uiImages[8].getWidth() >> 1, 30,
	    		uiImages[8].getWidth(),
		uiImages[8].getHeight() - 17 * 4);
    	graphics.drawImage(uiImages[8], 128
		    - uiImages[8].getWidth() >> 1, 30 -
		    17 * (u + 1),
		    0);
    	graphics.setClip(128 - uiImages[8].getWidth() >> 1, 30 + (cursorIndex - u)
	        * 17, uiImages[8].getWidth(), 14);
	    graphics.drawImage(uiImages[9], 128
		    - uiImages[8].getWidth() >> 1, 30 -
		    17 * (u + 1), 0);
	    graphics.setClip(0, 0, 128, 116);

		graphics.drawImage(uiImages[7], (128
	            - uiImages[7].getWidth()) >> 1,
	            30 + (cursorIndex - u) * 17 - 1, 0);
	}

	private void drawGameMenu() {
		drawMenuBackground(true);

        graphics.drawImage(uiImages[12], 10, 10, 0);

	    graphics.setClip(128 - uiImages[8].getWidth() >> 1, 30,
	    	uiImages[8].getWidth(), 14);
    	graphics.drawImage(uiImages[8], 128
		    - uiImages[8].getWidth() >> 1, 30, 0);

	    graphics.setClip(128 - uiImages[8].getWidth() >> 1, 47,
	    	uiImages[8].getWidth(), 17 * 4);
    	// The clip starts at y 47, so the image shows from 68 px (four 17-px rows) down.
    	graphics.drawImage(uiImages[8], 128
		    - uiImages[8].getWidth() >> 1, -21, 0);

	    graphics.setClip(128 - uiImages[8].getWidth() >> 1, 30
		    + cursorIndex * 17, uiImages[8].getWidth(), 14);
	    if (cursorIndex == 0)
		    graphics.drawImage(uiImages[9], 128 -
	    	    uiImages[8].getWidth() >> 1, 30, 0);
	    else
		    graphics.drawImage(uiImages[9], 128 -
	    	    uiImages[8].getWidth() >> 1, -21, 0);

		graphics.setClip(0, 0, 128, 116);
		graphics.drawImage(uiImages[7], (128 - uiImages[7]
	        .getWidth()) >> 1, 30 + cursorIndex * 17 - 1, 0);
	}

	private void spawnMenuParticle() {
		// particleCount is the live particle count. It is capped at 8, so the four arrays need at
		// least 8 slots.
		if (particleCount < 8) {
    	    // A byte >> 6 gives a direction 0..3; the speed below is 1..16 px per frame.
    	    particleDirs[particleCount] = nextRandomByte() >> 6;
	        particleSpeeds[particleCount] = (nextRandomByte() >> 4) + 1;
		    switch (particleDirs[particleCount]) {
    	    	case 0 : particleX[particleCount] = 9
		                + 10 * (nextRandomByte() / 12);
			        particleY[particleCount] = 116;
				break;
        		case 1 : particleX[particleCount] = 9
	                    + 10 * (nextRandomByte() / 12);
		        	particleY[particleCount] = 0;
			    break;
	    	    case 2 : particleX[particleCount] = 128;
               			particleY[particleCount] = 2
		                    + 10 * (nextRandomByte() / 11);
			    break;
        		case 3 : particleX[particleCount] = 0;
    	            particleY[particleCount] = 2 + 10
		                    * (nextRandomByte() / 11);
			    break;
			}
    	    particleCount++;
		}
	}

	private void removeMenuParticle(int idx) {
		// Swap-with-last removal: O(1), but it does not keep order.
		particleCount--;
	    particleDirs[idx] = particleDirs[particleCount];
	    particleSpeeds[idx] = particleSpeeds[particleCount];
    	particleX[idx] = particleX[particleCount];
	    particleY[idx] = particleY[particleCount];
	}

	private void updateMenuParticles() {
		if (particleCount <= 0) {
	    	if (nextRandomByte() < 30)
		        spawnMenuParticle();
		return;

		}		
	    // Iterating downward means the entry moved in by removeMenuParticle was already updated this
	    // frame, so none is skipped or moved twice.
	    for (int i = particleCount - 1; i >= 0; i--)
    	    switch (particleDirs[i]) {
	        	case 0 : particleY[i] -= particleSpeeds[i];
    	        	     if (particleY[i] < 0)
	        	             removeMenuParticle(i);
			     break;
	        	case 1 : particleY[i] += particleSpeeds[i];
    	        	     if (particleY[i] > 116)
	        	             removeMenuParticle(i);
			     break;
	        	case 2 : particleX[i] -= particleSpeeds[i];
    	        	     if (particleX[i] < 0)
	        	             removeMenuParticle(i);
			     break;
	        	case 3 : particleX[i] += particleSpeeds[i];
    	        	     if (particleX[i] > 128)
	        	             removeMenuParticle(i);
			     break;
		    }
		if (nextRandomByte() < 30)
	    	spawnMenuParticle();
	}

	private void drawMenuParticles() {
	    for (int i = 0; i < particleCount; i++)
    	    switch (particleDirs[i]) {
	        	case 0 :
	        	case 1 : graphics.drawImage(frameImages[4], particleX[i], particleY[i], 0);
			    break;
    	    
	        	// Horizontal movers (directions 2 and 3) are drawn with the transforms[4]
	        	// transform; vertical ones are drawn untransformed.
	        	case 2 : 
				drawTransformedImage(frameImages[4], particleX[i], particleY[i], 4); 
				break;

	        	case 3 : drawTransformedImage(frameImages[4], particleX[i], particleY[i], 4);

			    break;
		    }
	}

	private void drawMenuBackground(boolean drawFrame) {
	    graphics.setClip(0, 0, 128, 116);
	    if (frameImages == null)
		    loadFrameImages();
	    graphics.setColor(COLOR_BLACK);
	    graphics.fillRect(0, 0, 128, 116);

	    graphics.setColor(COLOR_GRAY);
	    for (int i = 9; i < 128; i += 10) 
		    graphics.drawLine(i, 0, i, 116);
	    for (int i = 2; i < 116; i += 10) 
		    graphics.drawLine(0, i, 128, i);

	    // Particles advance on every call, so each redraw of a menu also moves them.
	    updateMenuParticles();
	    drawMenuParticles();
	    
	    // The clip is reset because the particle images may have been clipped differently.
	    graphics.setClip(0, 0, 128, 116);
	    graphics.drawImage(frameImages[0], 0, 0, 0);

	    if (!drawFrame)
		    graphics.drawImage(frameImages[1], 0, 116 - frameImages[1].getHeight(), 0);
	}

	private final void resetGame() {
	    releaseStage();
	    releaseImages();

	    createSmallSpriteGroups();
	    System.gc();
	    closeMusic();
	    try 
        {
            InputStream is = getClass().getResourceAsStream("/i");

            // skip the palette entries
            for(int n = 0; n < 512; n++) 
                readInt(is);

            loadImages(is, menuLoadMask);
            is.close();
	   } catch (Exception e) {}
	   gameState=TITLE;
	   shownState=TITLE;
	   stateTimer=0;
	   cursorIndex = 0;
	}

	private void cycleLetter(int min, int max) {
	
	    // Zero starts the counter at min. A value inside [min, max] steps up and wraps from max
	    // back to min; any other value goes to enterNameChar.
	    if (nameLetter == 0) {
		    nameLetter = (byte) min;
		return;

	    }
	    if (nameLetter >= min && nameLetter <= max) {
		    if (++nameLetter > max)
			    nameLetter = (byte) min;
		return;
	    }
	    enterNameChar((byte) min);
	}


private void updateState() {
        // Runs once per frame. keyCode is cleared at the end, so each press acts on one frame
        // only.
        switch (gameState) {
            case SPLASH:
                // Splash sequence: each of /l0.png to /l2.png is loaded while idle and held for 8
                // ticks via splashHold. It is then faded in, and splashHold -1 marks it as shown, so
                // the next step advances splashIndex and drops the image.
                if (isFadeIdle()) {
                    if (!splashStarted) {
                        splashStarted = true;
                        splashHold = 8;
                    } else if (splashHold == 0) {
                        fadeIn();
                        splashHold = -1;
                    } else if (splashHold > 0) {
                        splashHold--;
                    } else {
                        splashIndex++; splashImage = null;
                        // After the third image the game is initialised and the title state starts
                        // with its frame counter at 0.
                        if (splashIndex >= 3) {
                            initGame();
                            gameState = TITLE;
                            stateTimer = 0;
                        } else {
                            splashStarted = false;
                            fadeOut();
                        }
                    }
                } else if (!splashStarted && splashImage == null) {
                    try {
                        // A failed load leaves splashImage null, so the load is retried on the next
                        // frame.
                        splashImage = Image.createImage("/l" + splashIndex + ".png");
                    } catch (Exception e) {
e.printStackTrace();
                    }
                }
                break;
                
            case TITLE:
                // Keys are ignored for the first 30 frames of the title, so a press left over from
                // the splash does not skip it. stateTimer serves here as a plain frame counter.
                if (stateTimer >= 30 && keyCode != 0) {
                    cursorIndex = 0;
                    gameState = MAIN_MENU;
                    shownState = MAIN_MENU;
                    titleImages = null;splashImage = null;
                    System.gc();
                }
                pendingStage = 0;
                stateTimer++;
                break;

            case MAIN_MENU:
                if (keyCode == -1) {
                    // The main menu has seven entries, 0..6, wrapping at both ends.
                    cursorIndex--; if (cursorIndex < 0) cursorIndex = 6;
                } else if (keyCode == -6) {
                    cursorIndex++; if (cursorIndex > 6) cursorIndex = 0;
                } else if (keyCode == -22 || keyCode == -20) {
                    // With stagesUnlocked 1 only the first stage is unlocked, so the stage-select
                    // entry behaves like a new game.
                    if (stagesUnlocked == 1 && cursorIndex == 1) cursorIndex = 0;
                    switch (cursorIndex) {
                        case 0:
                            clearSpriteGroups(); stageIndex = 0; exhaustSpawned = false;
                            specialTimer = 0; bombs = 3;shotLevel = 0;armLevel = 0;score = 0;lives = 3;gameState = 6;shownState = 6;
                            cursorIndex = 0;player.init(cursorIndex + shipImageBase, 0, 0, 0, 0, 1);
                            cursorIndex = 0;stateTimer = 0;
                            break;
                        case 1:
                            clearSpriteGroups(); exhaustSpawned = false;
                            specialTimer = 0; bombs = 3;shotLevel = 0;armLevel = 0;score = 0;lives = 3;gameState = 62;shownState = 62;
                            // Stage select starts at the highest unlocked stage; state 62 keeps
                            // the cursor in 0..stagesUnlocked - 1.
                            cursorIndex = stagesUnlocked - 1;
                            break;
                        case 2:
                            gameState = 64;shownState = 64;cursorIndex = difficulty;
                            break;
                        case 3:
                            pushState(20);shownState = 20;cursorIndex = 0;
                            break;
                        case 4:
                            pushState(9);shownState = 9;page = 0;
                            break;
                        case 5:
                            pushState(8);shownState = 8;page = 0;
                            break;
                        case 6:
                            // Saving happens before running is cleared, so settings and scores
                            // persist when the loop ends.
                            saveData();
                            running = false;
                            break;
                                                default:
                                                    break;
                    }
                }
                stateTimer++;
                break;

            case PLAYING:
            case 12:
                if (detail == 3 && nextRandomByte() < 10) spawnCloud();
                // While charging, charge rises by one on every odd frame, and chargeFull latches once
                // it reaches 30. The conditions short-circuit, so charge only counts while
                // charging and not yet full.
                if (charging && !chargeFull && (frameCounter & 1) == 1 && (++charge) >= 30) {
                    chargeFull = true;
                }

                // Only PLAYING runs the script. State 12 shares the rest of the update and adds
                // updateBoss and the bossStage countdown.
                if (gameState == PLAYING) runScript();
                updateScrolling();
                updatePlayer();
                updateArms();
                updateSpecial();
                resolveCollisions();

                updateParticles();
                updateMissiles();
                updatePickups();
                checkArmBeams();
                updateEnemies();
                updateGroundUnits();
                if (gameState == 12) { updateBoss(); if (bossStage > 0) bossStage--; }
                updateEffects();
                moveClouds();

                // --- Action key (keycode 35, -20, or 42) ---
                if ((keyCode == -20 || keyCode == 42 || keyCode == 35) && controllable) {
                    
                    // The action key toggles. The first press starts charging and spawns chargeSprite at the
                    // player. The second press sets specialTimer to charge, or to 30 once chargeFull is
                    // set, and chargeReleased then blocks any further charging.
                    if (charging) {
                        specialMode = 0;
                        if (chargeFull) specialTimer = 30; else specialTimer = charge;
                        charging = false;chargeFull = false;chargeReleased = true;
                        if (chargeSprite != null) chargeSprite.health = 0;
                    } else {
                        if (!chargeReleased) {charging = true;charge = 0;
chargeSprite = spawnEffect(13,player.centerX(),player.posY,0,0);}
                    }
                }
                break;

            case 6:
                titleImages = null;System.gc();
                switch (keyCode) {
                    case -5:
                    case -2:
                        
                        // shipMoves rows hold (required level, target) pairs per character: row
                        // 0 for keys -5/-2, row 1 for -6/-1. The move happens only when
                        // shipsUnlocked reaches the required level, so shipsUnlocked acts as an unlock
                        // level.
                        if (shipsUnlocked >= shipMoves[0][(cursorIndex << 1)]) cursorIndex = shipMoves[0][(cursorIndex << 1) + 1];
                        break;
                    case -6:
                    case -1:
                        
                        if (shipsUnlocked >= shipMoves[1][(cursorIndex << 1)]) cursorIndex = shipMoves[1][(cursorIndex << 1) + 1];
                        break;
                    case -21:
                        resetGame();
                        break;

                    case -22:
                    case -20:
                        
                        // shipPositions supplies two values per character, read at cursorIndex * 2
                        // and cursorIndex * 2 + 1.
                        player.init(cursorIndex, shipPositions[cursorIndex << 1], shipPositions[(cursorIndex << 1) + 1], 0, 0, 1);
                        gameState = 61;shownState = 61;
                        break;

                    default:
                        break;
                }

                break;

            case 7:
                if (keyCode == -1) {
                    cursorIndex--; if (cursorIndex < 0) cursorIndex = 4;
                } else if (keyCode == -6) {
                    cursorIndex++; if (cursorIndex > 4) cursorIndex = 0;
                } else if (keyCode == -22 || keyCode == -20) {
                    switch (cursorIndex) {
                        case 0:
                            optionImages = null;System.gc();
                            popState();
                            break;
                        case 1:
                            pushState(19);
                            break;
                        case 2:
                            pushState(9);page = 0;
                            break;
                        case 3:
                            pushState(8);page = 0;
                            break;
                        case 4:
                            popState();closeMusic();checkHighScore();
                            break;
                                                default:
                                                    break;
                    }
                } else if (keyCode == -21) {
                    popState();
                }
                break;

            case 8:
            case 9:
                if (keyCode == -6) {
                    // The page index stays in 0..lineCount - 1; any other key leaves the screen.
                    if (page < lineCount - 1) page++;
                } else if (keyCode == -1) {
                    if (page > 0) page--;
                } else if (keyCode != 0) {
                    popState();
                }
                break;

            case 13:
                // The stage-clear logic waits 16 frames before running.
                if (stateTimer < 16) { stateTimer++; break; }
                // Clearing stage s unlocks the next one; e.g. stageIndex 0 with stagesUnlocked 1 sets
                // stagesUnlocked to 2. This never lowers stagesUnlocked, and stageIndex 4 unlocks nothing.
                if (stagesUnlocked <= stageIndex + 1 && stageIndex < 4) {
                    stagesUnlocked = (byte)(stageIndex + 2);saveData();
                }
                closeMusic();releaseStage();releaseImages();
                // After stage 4 the ending, state 14, begins with endingStep reset to 0.
                if (stageIndex == 4) {gameState = 14;shownState = 14;endingStep = 0;
                    spriteGroups[1][0].health = 0;
                } else {
                    stageIndex++;gameState = 63;shownState = 63;page = 0;
                }
                break;

            case 14:
                // Ending
                if (shipsUnlocked == 2) {
                    // These steps run on every frame of the ending, but each fires once because
                    // the new value no longer matches its own test. The second step needs
                    // character type 2 on difficulty 2.
                    shipsUnlocked = 3;saveData();
                } else if (shipsUnlocked == 3 && player.kind == 2 && difficulty == 2) {
                    shipsUnlocked = 4;saveData();
                }
                closeMusic();
                advanceEnding();
                // Once the ending has advanced far enough, the select key goes on to the high scores
                if (endingStep > 2 && keyCode == -22) {
                    try {
                        InputStream is = this.getClass().getResourceAsStream("/i");
                        // Same image reload as in checkHighScore. Failures are ignored and the
                        // high-score check still runs.
                        for (int ri = 0; ri < 512; ri++) readInt(is);
                        loadImages(is, menuLoadMask);
                        is.close();
                    } catch (Exception e) { /* ignore */ }
                    checkHighScore();
                }
                break;

            case 15:
                loadStage(pendingStage);
                gameState = PLAYING;
                break;

            case 16:
                if (keyCode == -22) {
                    releaseStage();releaseImages();closeMusic();
                    checkHighScore();
                }
                break;

            case 17:
            case 18:
                // Counts down: the fade starts at 8, and state 16 follows once the counter is 0 or
                // below. The decrement comes after the tests, so the value 8 is seen on exactly
                // one frame.
                if (dyingTimer == 8) {
                    fadeIn();
                } else if (dyingTimer <= 0) {
                    gameState = 16;shownState = 16;
                    releaseStage();releaseImages();
                }
                dyingTimer--;
                break;

            case 19:
                switch (keyCode) {
                    case -5:
                        switch (cursorIndex) {
                            case 0:
                                musicOn = !musicOn;controlMusic(musicOn);
                                break;
                            case 1:
                                // detail cycles 0..3. saveData packs it into two bits of header byte
                                // 0, so it must stay in this range.
                                detail += 1; if (detail > 3) detail = 0; cloudCount = 0;
                                break;
                                                        default:
                                                            break;
                        }
                        break;
                    case -6:
                    case -1:
                        cursorIndex++; if (cursorIndex > 1) cursorIndex = 0;
                        break;
                    case -2:
                        switch (cursorIndex) {
                            case 0:
                                musicOn = !musicOn;controlMusic(musicOn);
                                break;
                            case 1:
                                detail -= 1; if (detail < 0) detail = 3; cloudCount = 0;
                                break;
                                                        default:
                                                            break;
                        }
                        break;
                    case -22:
                    case -21:
                        popState();saveData();
                        break;
                    default:
                        break;
                }
                break;

            case 20:
                switch (keyCode) {
                    case -5:
                        switch (cursorIndex) {
                            case 0:
                                musicOn = !musicOn;
                                break;
                            case 1:
                                // difficulty cycles 0..2 and indexes the three high-score tables, so it
                                // must stay in this range.
                                difficulty += 1; if (difficulty > 2) difficulty = 0;
                                break;
                            case 2:
                                // firing always follows autoFire, as it does after loading.
                                autoFire = !autoFire;firing = autoFire;
                                break;
                            case 3:
                                detail += 1; if (detail > 3) detail = 0;
                                break;
                                                        default:
                                                            break;
                        }
                        break;
                    case -6:
                        cursorIndex++; if (cursorIndex > 3) cursorIndex = 0;
                        break;
                    case -1:
                        cursorIndex--; if (cursorIndex < 0) cursorIndex = 3;
                        break;
                    case -2:
                        switch (cursorIndex) {
                            case 0:
                                musicOn = !musicOn;
                                break;
                            case 1:
                                difficulty -= 1; if (difficulty < 0) difficulty = 2;
                                break;
                            case 2:
                                autoFire = !autoFire;firing = autoFire;
                                break;
                            case 3:
                                detail -= 1; if (detail < 0) detail = 3;
                                break;
                                                        default:
                                                            break;
                        }
                        break;
                    case -22:
                    case -21:
                        // Leaving the options screen puts the main menu cursor on entry 3.
                        popState();cursorIndex = 3;saveData();
                        break;
                    default:
                        break;
                }
                break;

            case 60:
                leftArm.nextFrame();rightArm.nextFrame();
                switch (keyCode) {
                    case -6:
                    case -1:
                        cursorIndex--; if (cursorIndex < 0) cursorIndex = 4;
                        // The companion sprites use types 4..8 and sit 20 px either side of the
                        // player; rightArm is mirrored.
                        leftArm.init(4 + cursorIndex, player.centerX() - 20, player.centerY(), 0, 0, 10);
                        rightArm.init(4 + cursorIndex, player.centerX() + 20, player.centerY(), 0, 0, 10);
                        rightArm.transform = 1;
                        break;
                    case -5:
                    case -2:
                        cursorIndex++; if (cursorIndex > 4) cursorIndex = 0;
                        leftArm.init(4 + cursorIndex, player.centerX() - 20, player.centerY(), 0, 0, 10);
                        rightArm.init(4 + cursorIndex, player.centerX() + 20, player.centerY(), 0, 0, 10);
                        rightArm.transform = 1;
                        break;
                    case -21:
                        gameState = 6;cursorIndex = player.kind;
                        break;
                    case -22:
                    case -20:
                        // On confirm the companions move 8 px higher before the exit animation of
                        // state 70.
                        leftArm.init(4 + cursorIndex, player.centerX() - 20, player.centerY() - 8, 0, 0, 10);
                        rightArm.init(4 + cursorIndex, player.centerX() + 20, player.centerY() - 8, 0, 0, 10);
                        rightArm.transform = 1;
                        gameState = 70;shownState = 70;
                        break;
                    default:
                        break;
                }
                break;

            case 61:
                // Move the player to the horizontal center, then up
                if (player.centerX() != 64) {
                    if (player.centerX() > 64) {
                        player.posX -= 2;
                        if (player.centerX() < 64) player.setPosition(64, player.centerY());
                    } else {
                        player.posX += 2;
                        if (player.centerX() > 64) player.setPosition(64, player.centerY());
                    }
                } else if (player.centerY() > 37) {
                    player.posY -= 2;
                } else {
                    gameState = 60;shownState = 60;cursorIndex = 0;
                    leftArm.init(4 + cursorIndex, player.centerX() - 20, player.centerY(), 0, 0, 10);
                    rightArm.init(4 + cursorIndex, player.centerX() + 20, player.centerY(), 0, 0, 10);
                }
                break;

            case 62:
                switch (keyCode) {
                    case -1:
                        if (cursorIndex > 0) cursorIndex--;
                        break;
                    case -6:
                        if (cursorIndex < stagesUnlocked - 1) cursorIndex++;
                        break;
                    case -22:
                    case -20:
                        stageIndex = cursorIndex;
                        gameState = 6;shownState = 6;stageImages = null;
                        System.gc();cursorIndex = 0;
                        break;
                    case -21:
                        gameState = MAIN_MENU;shownState = MAIN_MENU;cursorIndex = 1;
                        stageImages = null;System.gc();
                        break;
                    default:
                        break;
                }
                break;

            case 63:
                // briefingFrames saturates at 100.
                if (briefingFrames < 100) briefingFrames++;
                switch (keyCode) {
                    case -1:
                        if (page > 0) page--;
                        break;
                    case -6:
                        if (page < lineCount - 1) page++;
                        break;
                    case -22:
                    case -20:
                        stageImages = null;selectImages = null;frameImages = null;
                        System.gc();loadStage(stageIndex);
                        gameState = PLAYING;shownState = PLAYING;
                        break;
                    default:
                        break;
                }
                break;

            case 64:
                switch (keyCode) {
                    case -2:
                        if (cursorIndex > 0) cursorIndex--;
                        break;
                    case -5:
                        if (cursorIndex < 2) cursorIndex++;
                        break;
                    case -22:
                    case -21:
                    case -20:
                        gameState = MAIN_MENU;shownState = MAIN_MENU;cursorIndex = 2;
                        listImages = null;System.gc();
                        break;
                    default:
                        break;
                }
                break;

            case 65:
                switch (keyCode) {
                    case -1:
                        // The letter value wraps over 0..26.
                        nameLetter--; if (nameLetter < 0) nameLetter = 26;
                        break;
                    case -6:
                        nameLetter++; if (nameLetter > 26) nameLetter = 0;
                        break;
                    // Key '0' resets the letter to 0 and commits it at once. Keys '2' to '9' pass
                    // disjoint ranges that together cover 1..26; key '1' does nothing.
                    case 48:
                        nameLetter = 0;
                        enterNameChar((byte) 0);
                        break;
                    case 49: // '1'
                    default:
                        break;
                    case 50: // '2'
                        cycleLetter(1, 3);
                        break;
                    case 51: // '3'
                        cycleLetter(4, 6);
                        break;
                    case 52: // '4'
                        cycleLetter(7, 9);
                        break;
                    case 53: // '5'
                        cycleLetter(10, 12);
                        break;
                    case 54: // '6'
                        cycleLetter(13, 15);
                        break;
                    case 55: // '7'
                        cycleLetter(16, 19);
                        break;
                    case 56: // '8'
                        cycleLetter(20, 22);
                        break;
                    case 57: // '9'
                        cycleLetter(23, 26);
                        break;
                    case -21:
                        // If the current letter is already 0, the clear key steps back one
                        // position; either way the letter resets to 0. Key -2 below always steps
                        // back.
                        if (nameLetter == 0 && namePos > 0) namePos--;
                        nameLetter = 0;
                        break;

                    case -2:
                        if (namePos > 0) namePos--;
                        nameLetter = 0;
                        break;

                    case -22:
                    case -20:
                    case -5:
                        enterNameChar((byte) 0);
                        break;
                }

                break;

            case 70:
                leftArm.nextFrame();rightArm.nextFrame();
                // All three sprites rise 3 px per frame. Once the player is off screen, state 63
                // starts with briefingFrames reset to 0.
                player.posY -= 3;
                leftArm.posY -= 3;
                rightArm.posY -= 3;
                if (player.isOffScreen()) {
                    gameState = 63;shownState = 63;
                    selectImages = null;page = 0;
                    briefingFrames = 0;
                }
                break;
        }

        // Clear input after processing
        keyCode = 0;
        if (keyWasReleased) {
            currentKey = 0;keyWasReleased = false;
        }
}

private final void advanceEnding() {
        // endingStep saturates at Byte.MAX_VALUE. Wrapping to a negative value would make the
        // endingStep > 2 tests false again.
        if (endingStep < Byte.MAX_VALUE) endingStep++;
    }

private final void drawCongratulations() {
        graphics.setColor(COLOR_BLACK);
        // The drawn area is 128 by 116 px.
        graphics.fillRect(0, 0, 128, 116);
        graphics.setColor(0xffffff);

        if (endingStep > 2) {
            String title = "Congratulations";
            int ty = 58 - fontHeight - 6;
            // Subtraction binds tighter than the shift, so x = (128 - width) / 2, which centres
            // the title.
            graphics.drawString(title, 128 - font.stringWidth(title) >> 1, ty, 0);

            // Blinking score
            if ((frameCounter & 7) <= 3) {
                // The score is visible on 4 of every 8 frames.
                String s = Integer.toString(score);
                int centerY = 116 >> 1;
                int scoreY = centerY - 6 + 10;
                // Each digit is taken as 5 px wide; e.g. score 1234 is 20 px wide and drawn at x =
                // 54, y = 58 - 6 + 10 = 62.
                int digitW = s.length() * 5;
                drawNumber(score, 128 - digitW >> 1, scoreY);
            }
        }
    }

private final void loadSaveData() {
        try {
            RecordStore rs;
            try {
                // Record 1 is the only record. The first addRecord into a fresh store gets id 1,
                // so the default path below produces the same record this path reads.
                rs = RecordStore.openRecordStore("hs_stg", false);
                byte[] data = rs.getRecord(1);
                if ((data[0] & 1) == 1) {
                    musicOn = true;
                } else {
                    musicOn = false;
                }
                if (((data[0] >> 1) & 1) == 1) {
                    autoFire = true;
                } else {
                    autoFire = false;
                }
                // saveData only ever writes bits 0 to 3 of this byte, so the sign bit is clear and
                // the shift yields 0..3.
                detail = data[0] >> 2;
                firing = autoFire;
                difficulty = data[1];
                shipsUnlocked = data[2];
                stagesUnlocked = data[3];
                for (int i = 0; i < 3; i++) {
                    int lineOffset = 4 + i * 48;
                    // Same layout as saveData: four name bytes, then the score at col + 4 .. col +
                    // 7.
                    for (int col = lineOffset, ci = 0; col <= 51 + i * 48; col += 8, ci++) {
                        for (int j = 0; j < 4; j++) {
                            highScoreNames[i][(ci << 2) + j] = data[col + j];
                        }
                        // Masking each byte with 0xff stops sign extension; e.g. bytes 00 00 01 F4
                        // give 500.
                        highScores[i][ci] = ((data[col + 7]) & 0xff)
                                | (((data[col + 6]) & 0xff) << 8)
                                | (((data[col + 5]) & 0xff) << 16)
                                | (((data[col + 4]) & 0xff) << 24);
                    }
                }
            } catch (RecordStoreNotFoundException re) {
                // On first run the store is created, the default record is written as record 1,
                // and the same bytes are parsed so memory matches what was stored.
                rs = RecordStore.openRecordStore("hs_stg", true);
                rs.addRecord(defaultSave, 0, defaultSave.length);
                byte[] data = defaultSave;
                if ((data[0] & 1) == 1) {
                    musicOn = true;
                } else {
                    musicOn = false;
                }
                if (((data[0] >> 1) & 1) == 1) {
                    autoFire = true;
                } else {
                    autoFire = false;
                }
                detail = data[0] >> 2;
                firing = autoFire;
                difficulty = data[1];
                shipsUnlocked = data[2];
                stagesUnlocked = data[3];
                for (int i = 0; i < 3; i++) {
                    int base = 4 + i * 48;
                    for (int col = base, ci = 0; col <= 51 + i * 48; col += 8, ci++) {
                        for (int j = 0; j < 4; j++) {
                            highScoreNames[i][(ci << 2) + j] = data[col + j];
                        }
                        highScores[i][ci] = ((data[col + 7]) & 0xff)
                                | (((data[col + 6]) & 0xff) << 8)
                                | (((data[col + 5]) & 0xff) << 16)
                                | (((data[col + 4]) & 0xff) << 24);
                    }
                }
                // The default record is only needed for this first write, so it is dropped.
                defaultSave = null;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
e.printStackTrace();
        }
}

/**
 * Scans the current difficulty's table from the top. The first rank the score strictly beats
 * receives it, so a tie never displaces an existing entry.
 */
private final void checkHighScore() {
        for (int rank = 0; rank < 6; rank++) {
            if (score > highScores[difficulty][rank]) {
                // Before name entry this frees game buffers, closes music and reloads images from
                // "/i" after skipping 512 ints. Load failures are ignored and name entry still
                // starts.
                releaseStage();releaseImages();
                createSmallSpriteGroups();
                System.gc();
                closeMusic();
                try {
                    InputStream is = this.getClass().getResourceAsStream("/i");
                    for (int ri = 0; ri < 512; ri++) readInt(is);
                    loadImages(is, menuLoadMask);
                    is.close();
                } catch (Exception e) { /* ignore */ }
                // Shift lower entries down, insert at this rank
                for (int j = 5; j > rank; j--) {
                    highScores[difficulty][j] = highScores[difficulty][j - 1];
                    for (int k = 0; k < 4; k++) {
                        highScoreNames[difficulty][(j << 2) + k] = highScoreNames[difficulty][((j - 1) << 2) + k];
                    }
                }
                highScores[difficulty][rank] = score;
                // nameRank holds the rank being named and namePos the letter position, 0..3.
                nameRank = rank;namePos = 0;nameLetter = 0;
                gameState = 65;shownState = 65;cursorIndex = difficulty;
                return;
            }
        }
        // No new high score
        resetGame();
}

/**
 * The parameter shadows the field. The letter stored is the field's current value, and the
 * parameter only becomes the starting letter for the next position. Shown callers pass 0.
 */
private void enterNameChar(byte nameLetter) {
    highScoreNames[difficulty][(nameRank << 2) + namePos] = this.nameLetter;
    namePos++;

    // After the fourth letter the entry is complete. An all-zero name is replaced by a fixed
    // four-byte name, the record is saved, and state 64 starts with cursorIndex set to the current
    // difficulty.
    if (namePos > 3) {
        // Check if all 4 are empty
        if (highScoreNames[difficulty][(nameRank << 2)] == 0 && highScoreNames[difficulty][(nameRank << 2) + 1] == 0
                && highScoreNames[difficulty][(nameRank << 2) + 2] == 0 && highScoreNames[difficulty][(nameRank << 2) + 3] == 0) {
            highScoreNames[difficulty][(nameRank << 2)] = 14;
            highScoreNames[difficulty][(nameRank << 2) + 1] = 21;
            highScoreNames[difficulty][(nameRank << 2) + 2] = 12;
            highScoreNames[difficulty][(nameRank << 2) + 3] = 12;
        }
        saveData();
        gameState = 64;
        shownState = 64;
        cursorIndex = difficulty;
    } else {
        this.nameLetter = nameLetter;
    }
}

private void saveData() {
        try {
            // The store is opened without create, so if it does not exist the exception is
            // swallowed and nothing is saved. Only loadSaveData creates the store.
            RecordStore rs = RecordStore.openRecordStore("hs_stg", false);
            // The record is 148 bytes: four header bytes, then three difficulty blocks of 48
            // bytes. Each block holds six 8-byte entries: four name bytes, then the score
            // big-endian. The last entry, difficulty 2 rank 5, starts at 4 + 96 + 40 = 140 and
            // ends at byte 147.
            byte[] data = new byte[148];
            // Header byte 0 packs musicOn in bit 0, autoFire in bit 1 and detail from bit 2 up. detail
            // stays in 0..3, so the byte is at most 12 + 3 = 15.
            data[0] = (byte)(musicOn ? 1 : 0); data[0] |= autoFire ? 2 : 0; data[0] |= detail << 2; data[1] = (byte)difficulty; data[2] = shipsUnlocked; data[3] = stagesUnlocked;
            for (int i = 0; i < 3; i++) {
                int base = 4 + i * 48;
                // The bound 51 + i * 48 admits exactly six entry starts per block, e.g. 4, 12,
                // ..., 44 for difficulty 0; the next start, 52, belongs to the following block.
                for (int col = base, ci = 0; col <= 51 + i * 48; col += 8, ci++) {
                    for (int j = 0; j < 4; j++) data[col + j] = highScoreNames[i][(ci << 2) + j];
                    data[col + 7] = (byte)(highScores[i][ci] & 0xFF);
                    data[col + 6] = (byte)((highScores[i][ci] >>> 8) & 0xFF);
                    data[col + 5] = (byte)((highScores[i][ci] >>> 16) & 0xFF);
                    data[col + 4] = (byte)((highScores[i][ci] >>> 24) & 0xFF);
                }
            }
            // Record 1 is always overwritten with the whole layout, so every packed field must be
            // in range before this is called.
            rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) { /* ignore */ }
}

  /**
   * Removes by swapping the slot with the last live slot, so order is not kept and the removed
   * sprite stays in the array past the count for reuse. Group 8 also moves its parallel missileTargets
   * and missileLanes entries into the slot.
   */
  private void removeSprite(int group, int slot) {
    spriteCounts[group]--;
    if (slot < spriteCounts[group]) {
      Sprite removed = spriteGroups[group][slot];
      spriteGroups[group][slot] = spriteGroups[group][spriteCounts[group]];
      spriteGroups[group][spriteCounts[group]] = removed;
      if (group == 8 && spriteCounts[8] > slot) {
        missileTargets[slot] = missileTargets[spriteCounts[8]];
        missileLanes[slot] = missileLanes[spriteCounts[8]];
      }
    }
  }

  private void drawDeathFlash() {
    // deathFlash 4, set on player death, falls to default and draws nothing. All bars are placed
    // relative to the player's y.
    switch (deathFlash) {
      case 0:
        graphics.setColor(0xF28700);
        graphics.fillRect(0, player.centerY() - 5 + 0, 128, 3);
        graphics.drawLine(0, player.centerY() - 4 + 0, 128, player.centerY() - 4 + 0);
        break;
      case 1:
        graphics.setColor(0xF28700);
        graphics.fillRect(0, player.centerY() - 7 + 0, 128, 7);
        graphics.setColor(0xF4E0C6);
        graphics.fillRect(0, player.centerY() - 5 + 0, 128, 3);
        return;
      case 2:
        graphics.setColor(0xF28700);
        graphics.drawLine(player.centerX() - 41, player.centerY() - 4 + 0, player.centerX() + 41, player.centerY() - 4 + 0);
        graphics.drawLine(player.centerX() - 21, player.centerY() - 5 + 0, player.centerX() + 21, player.centerY() - 5 + 0);
        graphics.drawLine(player.centerX() - 23, player.centerY() - 3 + 0, player.centerX() + 23, player.centerY() - 3 + 0);
        graphics.setColor(0xF4E0C6);
        graphics.drawLine(player.centerX() - 28, player.centerY() - 4 + 0, player.centerX() + 28, player.centerY() - 4 + 0);
        graphics.drawLine(player.centerX() - 13, player.centerY() - 5 + 0, player.centerX() + 13, player.centerY() - 5 + 0);
        graphics.drawLine(player.centerX() - 13, player.centerY() - 3 + 0, player.centerX() + 13, player.centerY() - 3 + 0);
        return;
      case 3:
        graphics.setColor(0xF28700);
        graphics.drawLine(player.centerX() - 20, player.centerY() - 4 + 0, player.centerX() + 20, player.centerY() - 4 + 0);
        graphics.setColor(0xF4E0C6);
        graphics.drawLine(player.centerX() - 12, player.centerY() - 4 + 0, player.centerX() + 12, player.centerY() - 4 + 0);
        return;
      default:
        break;
    }
   }

  /**
   * Every group draws from its last live slot down to slot 0.
   */
  private void drawGroup(int group) {
    if (group == 6) {
      for (int slot = spriteCounts[group] - 1; slot >= 0; slot--) {
        // Group 6 sprites with a kind below shotImageBase are drawn through drawBack.
        if (spriteGroups[group][slot].kind < shotImageBase) {
          spriteGroups[group][slot].drawBack(graphics);
        } else {
          spriteGroups[group][slot].draw(graphics);
        }
      }
      return;
    }
    if (group == 4) {
      for (int slot = spriteCounts[group] - 1; slot >= 0; slot--) {
        // Group 4 sprites of kind effectImageBase + 1 to effectImageBase + 4 are drawn only while blink is
        // set, so they flash. All other kinds always draw.
        if (spriteGroups[group][slot].kind < effectImageBase + 1 || spriteGroups[group][slot].kind > effectImageBase + 1 + 3 || blink) {
          spriteGroups[group][slot].draw(graphics);
        }
      }
      return;
    }
    for (int slot = spriteCounts[group] - 1; slot >= 0; slot--) {
      spriteGroups[group][slot].draw(graphics);
    }
  }

  private void drawPlayer() {
    if (blink) {
      if (player.kind == 3 && firing && !charging && controllable) {
        drawLasers(0);
        // drawLasers leaves a narrowed clip, so the full play area is restored before the player is
        // drawn.
        graphics.setClip(0, 0, 128, 116);
      }
      player.draw(graphics);
    }
   }

  private void drawArms() {
    if (blink) {
      leftArm.draw(graphics);
      rightArm.draw(graphics);
    }
  }

  private void drawLasers(int top) {
    // Frames 0 to 12 of each 16-frame cycle draw the wheel and lines. Frames 13 and 14 draw a
    // second wheel animation, and frames 13 to 15 draw the 1 px columns below.
    if ((frameCounter & 0xF) < 13) {
      // The 16 x 12 clip shows one frame of the strip. The image shifts 64 px per shotLevel and 16
      // px between alternate frames.
      graphics.setClip(player.posX + 19, player.posY + 8, 16, 12);
      graphics.drawImage(laserImages[0], player.posX + 19 - 64 * shotLevel - 16 * (frameCounter & 1), player.posY + 8, 0);
      graphics.setClip(player.posX - 11, player.posY + 8, 16, 12);
      drawTransformedImage(laserImages[0], player.posX - 11 + 64 * shotLevel + 16 * ((frameCounter & 1) - 11), player.posY + 8, 1);
      graphics.setClip(0, 0, 128, 116);
      // Draws (shotLevel + 1) * 2 lines, which is 2, 4 or 6 for shotLevel 0, 1 or 2, so laserOffsets
      // needs that many entries.
      for (int line = 0; line < ((shotLevel + 1) << 1); line++) {
        if (( frameCounter & 1) == 0) {
          graphics.setColor(0x0E7CFF);
          graphics.drawLine(player.posX + laserOffsets[line], top, player.posX + laserOffsets[line], player.posY + 8 );
          graphics.drawLine(player.posX + laserOffsets[line] + 2, top, player.posX + laserOffsets[line] + 2, player.posY + 8 );
          graphics.setColor(0xA4FFFF);
          graphics.drawLine(player.posX + laserOffsets[line] + 1, top, player.posX + laserOffsets[line]  + 1, player.posY + 8 );
        }
        else {
          graphics.setColor(0x0E7CFF);
          graphics.drawLine(player.posX + laserOffsets[line] + 1, top, player.posX + laserOffsets[line]  + 1, player.posY + 8 );
        }
      }
      return;
    } else if ((frameCounter & 0xF) < 15) {
      graphics.setClip(player.posX + 19, player.posY + 8, 16, 12);
      graphics.drawImage(laserImages[0], player.posX + 19 - 64 * shotLevel - 16 * (2 + (frameCounter & 0xF) - 13), player.posY + 8, 0);
      graphics.setClip(player.posX - 11, player.posY + 8, 16, 12);
      drawTransformedImage(laserImages[0], player.posX - 11 + 64 * shotLevel + 16 * (13 - (frameCounter & 0xF) - 9) , player.posY + 8, 1);
    }
    for (int line = 0; line < ((shotLevel + 1) << 1); line++) {
      // Leaves the clip 1 px wide, and the caller resets it to the 128 x 116 play area afterwards.
      graphics.setClip(player.posX + laserOffsets[line], top, 1, 116);
      graphics.drawImage(laserImages[1], player.posX + laserOffsets[line] - 1 * ((frameCounter & 0xF) - 13), player.posY - 32, 0);
    }
   }

  private void drawSpecial() {
    if (specialTimer <= 0) {
      return;
    }
    if (specialMode != 0) {
      graphics.setColor(0x4E56);
      for (int i = 0; i < 3; i++) {
        if (bombSprites[i] != null) {
          graphics.fillArc(bombSprites[i].centerX() - 13, bombSprites[i].centerY() - 13 + 0, 26, 26, 0, 360);
        }
      }
      for (int i = 0; i < orbCount; i++) {
        graphics.setColor(orbColors[i]);
        drawArcRing(bombSprites[orbBombs[i]].centerX() - orbRadii[i], bombSprites[orbBombs[i]].centerY() - orbRadii[i] + 0, orbRadii[i] << 1, orbRadii[i] << 1, 0, 360, orbThickness[i]);
      }
    } else {
      if (beamParts[1] != null) {
        int x = beamParts[1].posX;
        int y = beamParts[1].posY;
        if ( beamFrame > 0) {
          graphics.drawImage(images[effectImageBase + 7 + 1], x, y + 12, 0);
        }
        for (int i = 12; i < beamLength; i += 12) {
          graphics.drawImage(images[effectImageBase + 7 + 1], x, y-i, 0);
        }
      }
    }
   }

  /**
   * Draws thickness nested arcs, each inset 1 px per side, forming a ring that many px thick.
   * Example: a 30 px ring of thickness 2 draws diameters 30 and 28.
   */
  private void drawArcRing(int x, int y, int width, int height, int startAngle, int arcAngle, int thickness) {
    for (int ring = 0; ring < thickness; ring++) {
      graphics.drawArc(x + ring, y + ring, width - (ring << 1), height - (ring << 1), startAngle, arcAngle);
    }
   }

  private void drawBossParts() {
    // In these stage-mode and timer states every live group 7 sprite is drawn. Otherwise only the
    // slots that bossDrawOrder lists for the stage mode are drawn.
    if ( ( stageModes[stageIndex] == 1 && boss1Form == 1 && bossTick >= 15) || ( stageModes[stageIndex] == 1 && boss1Form == 4 && bossTick >= 46)) {
      for (int i = 0; i < spriteCounts[7]; i++) {
        if (spriteGroups[7][i].health != 0) {
          spriteGroups[7][i].drawBack(graphics);
        }
      }
    }
    else if ( ( stageModes[stageIndex] == 2 && boss2Form == 4 && bossTick > 47 && bossPhase == 1)) {
      for (int i = 0; i < spriteCounts[7]; i++) {
        if (spriteGroups[7][i].health != 0) {
          spriteGroups[7][i].drawBack(graphics);
        }
      }
    } 
    else {
      for (int i = 0; i < bossDrawOrder[stageModes[stageIndex]].length; i++) {
        if (spriteGroups[7][bossDrawOrder[stageModes[stageIndex]][i]].health != 0) {
          spriteGroups[7][bossDrawOrder[stageModes[stageIndex]][i]].drawBack(graphics);
        }
      }
    }
  }

  private Sprite spawnEffect(int kind, int x, int y, int velX, int velY) {
    // Group 4 holds at most 25 sprites and this returns null when it is full, so callers must
    // check. The kind is offset by effectImageBase and the sprite starts on its last frame.
    if (spriteCounts[4] < 25) {
      Sprite effect = spriteGroups[4][spriteCounts[4]];
      effect.init(effectImageBase + kind, x, y, velX, velY, 0);
      effect.init();
      effect.frameIndex = effect.frames.length - 1;
      spriteCounts[4]++;
      return effect;
     }
    return null;
  }

  private Sprite spawnEffectAt(int kind, Sprite sprite) {
    return spawnEffect(kind, sprite.centerX(), sprite.centerY(), sprite.velX, sprite.velY);
   }

  private void spawnPickup(int kind, int x, int y, int velX, int velY) {
    // Group 5 is capped at 8, and further effects are dropped.
    if (spriteCounts[5] < 8) {
      spriteGroups[5][spriteCounts[5]].init(kind + pickupImageBase, x, y, velX, velY, 0);
      spriteCounts[5]++;
    }
   }

  private void updatePlayer() {
    // -10000 marks final death and is set below. When dyingTimer runs out, gameState moves to 18
    // from 12 and to 17 from any other phase.
    if (player.health <= -10000) {
      dyingTimer--;
      if (dyingTimer <= 0) {
        dyingTimer = 12;
        if (gameState == 12) {
          gameState = 18;
        } else {
          gameState = 17;
        }
        shownState = gameState;
      }
      return;
    }
    if (!exhaustSpawned) {
      spawnExhaust();
    }
    // Contact with a live group 7 sprite kills the player only with no special running, no
    // post-death cooldown, phase below 5 and a stage mode other than 2.
    if (gameState == 12 && specialTimer <= 0 && invulnerableTime <= 0 && bossPhase < 5 && stageModes[stageIndex] != 2) {
      for (int i = spriteCounts[7] - 1; i >= 0; i--) {
        if (spriteGroups[7][i].health > 0 && player.collidesWith(spriteGroups[7][i])) {
          player.health = 0;
          break;
        }
      }
    }
    if (invulnerableTime > 0) {
      invulnerableTime--;
    }
    if (player.health <= 0) {
      charging = false;
      chargeFull = false;
      charge = 0;
      blink = false;
      player.health = 1;
      deathFlashing = true;
      deathFlash = 4;
      specialTimer = 0;
      charging = false;
      if (chargeSprite != null ) {
        chargeSprite.health = 0;
      }
      // The cases fall through, so shotLevel 2 may drop up to three effects, 1 up to two and 0 one.
      switch (shotLevel) {
        case 2:
          if (nextRandomByte() > 200) {
            spawnPickup(1, player.centerX() + 3, player.posY-20, 2, -3);
          }
        case 1:
          if (nextRandomByte() > 200) {
            spawnPickup(1, player.centerX(), player.posY-20, 0, -3);
           }
        case 0:
          if (nextRandomByte() > 100) {
            spawnPickup(1, player.centerX()-3, player.posY-20, -2, -3);
           }
          break;
      }
      if (armLevel > 0 && nextRandomByte() > 200) {
        spawnPickup(2, player.centerX(), player.posY-20, 3, -3);
      }
      // lives counts the remaining tries. The last one sets the final-death marker instead of
      // respawning.
      if (lives <= 1) {
        player.health = -10000;
        controllable = false;
        dyingTimer = 24;
        return;
      }
      lives--;
      bombs = 3;
      shotLevel = 0;
      armLevel = 0;
      // 80 frames of invulnerableTime keep the contact check above off after a respawn.
      invulnerableTime = 80;
      spriteCounts[2] = 0;
      if (gameState == 12) {
        for (int i = spriteCounts[7] - 1; i >= 0; i--) {
          if (spriteGroups[7][i].health > 0) {
            damageBoss(i, 3);
          }
        }
      } else {
        for (int i = spriteCounts[1] - 1; i >= 0; i--) {
          spriteGroups[1][i].health--;
        }
      }
    }
    if (controllable && keyCode == -21) {
      cursorIndex = 0;
      pushState(7);
      return;
    }
    int shipX = player.centerX();
    player.frameIndex = 0;
    if (controllable) {
      switch (keyCode) {
        // 51 and 53 are the MIDP codes for keys 3 and 5. Key 3 cycles armMode through 0, 1
        // and 2.
        case 51:
          if (++armMode > 2) {
            armMode = 0;
          }
          break;
        case 53:
          // Key 5 spends one of the bombs to start a 60-frame special in mode 1, and it cannot restart
          // while a special runs.
          if ((lives > 0) && (bombs > 0) && ( specialTimer <= 0 ) ) {
            bombs--;
            specialTimer = 60;
            specialMode = 1;
            if (charging) {
              charging = false;
              chargeFull = false;
              charge = 0;
              chargeReleased = false;
            }
          }
          break;
      }
      // Moves 6 px a frame, and only while y > 6, y + height < 111, x > 6 and x + width < 123.
      if (heldKeys[0]) {
        if (player.posY > 6) {
          player.posY -= 6;
        }
      } else if (heldKeys[1]) {
        if (player.posY + player.height < 111) {
          player.posY += 6;
        }
      }
      if (heldKeys[2]) {
        if (player.posX > 6) {
          player.posX -= 6;
        }
        // The exhaust changes when strafeTime is 0 or 4. strafeTime is not reset in this method.
        if (strafeTime == 0 || strafeTime == 4) {
          exhaustChanged = true;
        }
        if (++strafeTime > 4) {
          player.frameIndex = 2;
        }
        else {
          player.frameIndex = 1;
        }
        player.transform = 0;
      } else if (heldKeys[3]) {
        if (player.posX + player.width < 123 ) {
          player.posX += 6;
        }
        if (strafeTime == 0 || strafeTime == 4) {
          exhaustChanged = true;
        }
        if (++strafeTime > 4) {
          player.frameIndex = 2;
        }
        else {
          player.frameIndex = 1;
        }
        player.transform = 1;
      }
        if (!(gameState == 12 && bossPhase == 8)) {
          // Every case uses the same test, so when it fails, the fall-through reaches only tests
          // that also fail and nothing spawns.
          switch (player.kind) {
            case 0:
              if (((frameCounter & 1) == 0) && firing && !charging) {
                int count;
                // Entries are five ints: kind, x offset, y offset, x velocity and y velocity. On
                // frames with bit 2 set, only the first entry fires.
                if ((frameCounter & 4) == 0) {
                  count = shipShots[0][shotLevel].length;
                } else {
                  count = 5;
                }
                for (int i = 0; i < count; i += 5) {
                  Sprite shot;
                  if ((shot = spawnPlayerShot(shipShots[0][shotLevel][i], shipX + shipShots[0][shotLevel][i + 1], player.posY + shipShots[0][shotLevel][i + 2], shipShots[0][shotLevel][i + 3], shipShots[0][shotLevel][i + 4])) != null) {
                    shot.transform = 0;
                   }
                 }
                break;
             }
            case 1:
              if ((frameCounter & 1) == 0 && firing && !charging) {
                // Entries here are six ints, and the sixth is the shot's flip.
                for (int i = 0; i < shipShots[1][shotLevel].length; i += 6) {
                  Sprite shot;
                  if ((shot = spawnPlayerShot(shipShots[1][shotLevel][i], shipX + shipShots[1][shotLevel][i + 1], player.posY + shipShots[1][shotLevel][i + 2], shipShots[1][shotLevel][i + 3], shipShots[1][shotLevel][i + 4])) != null) {
                    shot.transform = shipShots[1][shotLevel][i + 5];
                   }
                }
                break;
             }
            case 2:
              if ((frameCounter & 1) == 0 && firing && !charging) {
                for (int i = 0; i < shipShots[2][shotLevel].length; i += 5) {
                  Sprite shot;
                  if ((shot = spawnPlayerShot(shipShots[2][shotLevel][i], shipX + shipShots[2][shotLevel][i + 1], player.posY + shipShots[2][shotLevel][i + 2], shipShots[2][shotLevel][i + 3], shipShots[2][shotLevel][i + 4])) != null) {
                    shot.transform = 0;
                  }
                }
                break;
              }
            case 3:
              Sprite shot;
              if (((frameCounter & 1) == 0) && firing && !charging && (shot = spawnPlayerShot(5, player.centerX(), player.posY, 0, -24)) != null) {
                shot.transform = 0;
              }
              break;
          }
      }
    }
  }


  private void spawnOrb() {
    if (orbCount < 15) {
      orbThickness[orbCount] = ((nextRandomByte() >> 6) + 1);
      orbGrowth[orbCount] = (12 + (nextRandomByte() >> 4));
      orbColors[orbCount] = orbPalette[(nextRandomByte() >> 6)];
      // The ring starts at radius thickness + 13, just outside the 26 px disc of radius 13 drawn
      // around its bomb sprite.
      orbRadii[orbCount] = orbThickness[orbCount] + 13;
      orbBombs[orbCount] = nextRandomByte() % 3;
      // The index is redrawn until it names a bomb sprite that exists, so rings are only
      // drawn around spawned sprites.
      while (bombSprites[orbBombs[orbCount]] == null) {
        orbBombs[orbCount] = nextRandomByte() % 3;
      }
      orbCount++;
    }
   }

  private void updateOrbs() {
    // Walks downward so that an entry swapped in from the end has already been grown this frame.
    for (int i = orbCount - 1; i >= 0; i--) {
      orbRadii[i] += orbGrowth[i];
      // A radius past 58 ends the orb, and the last orb moves into this slot.
      if (orbRadii[i] > 58) {
        orbCount--;
        orbThickness[i] = orbThickness[orbCount];
        orbGrowth[i] = orbGrowth[orbCount];
        orbColors[i] = orbColors[orbCount];
        orbRadii[i] = orbRadii[orbCount];
        orbBombs[i] = orbBombs[orbCount];
       }
     }
   }

  private void updateSpecial() {
    if (specialTimer <= 0) {
      if (chargeReleased) {
        chargeReleased = false;
      }
      return;
     }
    switch (specialMode) {
      case 0:
        if (specialTimer == charge) {
          spriteCounts[4] = 1;
          beamParts[0] = spawnEffect(7 ,player.centerX(), player.posY, 0, 0);
          beamParts[1] = spawnEffect(8 ,player.centerX(), player.posY - 12, 0, 0);
          beamParts[2] = spawnEffect(10 ,player.centerX(), player.posY - 20, 0, 0);
          beamParts [3] = spawnEffect(9 ,player.centerX(), player.posY - 20, 0, 0);
          // if any part could not be spawned, release the others and retry next frame
          for (int i = 0; i < 4; i++) {
            if (beamParts[i] != null) {
              beamParts[i].health = charge;
            } else {
              for (int j = 0; j < i; j++) {
                beamParts[j].health = 0;
              }
              // Cancels the decrement at the end of this method, so specialTimer equals charge
              // again next frame and this spawn branch runs once more.
              specialTimer++;
              break;
            }
          }
          beamLength = 20;
          beamFrame = 0;
        } else {
          // The beam grows 30 px a frame until its top passes the screen top, then holds with its
          // top at -10. Example with player.y 100: 20, 50, 80, 110, then it stays at 110.
          if (player.posY - beamLength > 0) {
            beamLength += 30;
          } else if (player.posY - beamLength < -10) {
            beamLength = player.posY + 10;
          }
          if (++beamFrame > 2) {
            beamFrame = 0;
          }
          beamParts[0].setPosition(player.centerX(), player.posY);
          beamParts[2].setPosition(player.centerX(), player.posY - beamLength);
          beamParts[3].setPosition(-100, -100);
          beamParts[1].setPosition(player.centerX(), player.posY - 12 - (beamFrame << 2));
          for (int i = spriteCounts[2] - 1; i >= 0; i--) {
            Sprite sprite;
            if ((sprite = spriteGroups[2][i]).centerX() >= player.posX && sprite.centerX() <= player.posX + player.width && sprite.centerY() <= player.posY && sprite.centerY() >= player.posY - beamLength) {
              removeSprite(2,i);
            }
          }
          for (int i = spriteCounts[6] - 1; i >= 0; i--) {
            Sprite sprite;
            if ((sprite = spriteGroups[6][i]).centerX() >= player.posX && sprite.centerX() <= player.posX + player.width && sprite.centerY() <= player.posY && sprite.centerY() >= player.posY - beamLength) {
              removeSprite(6,i);
            }
          }
          for (int i = 0; i < spriteCounts[1]; i++) {
            Sprite sprite;
            if ((sprite = spriteGroups[1][i]).posX + sprite.width >= player.posX && sprite.posX <= player.posX + player.width && sprite.posY <= player.posY && sprite.posY + sprite.height >= player.posY - beamLength) {
              sprite.health -= 2;
              // A hit cuts the beam to end 10 px below the struck sprite's bottom edge, moves the
              // head part there and parks the long part off screen.
              beamLength = player.posY - sprite.centerY() - sprite.height - 10;
              beamParts[3].setPosition(player.centerX(), player.posY - beamLength - 25);
              beamParts[2].setPosition(-100, -100);
             }
          }
          for (int i = 0; i < spriteCounts[10]; i++) {
            Sprite sprite;
            // Sprites of kind enemyImageBase + 17 can only be hit once their frameIndex reaches 5.
            if (((sprite = spriteGroups[10][i]).kind != enemyImageBase + 17 || sprite.frameIndex >= 5) && sprite.posX + sprite.width >= player.posX && sprite.posX <= player.posX + player.width && sprite.posY <= player.posY && sprite.posY + sprite.height >= player.posY - beamLength) {
              sprite.health -= 2;
              beamLength = player.posY - sprite.centerY() - sprite.height - 10;
              beamParts[3].setPosition(player.centerX(), player.posY - beamLength - 25);
              beamParts[2].setPosition(-100, -100);
            }
          }
          if (gameState == 12) {
            for (int i = spriteCounts[7] - 1; i >= 0; i--) {
              Sprite sprite;
              if ((sprite = spriteGroups[7][i]).health > 0 && sprite.posX + sprite.width >= player.posX && sprite.posX <= player.posX + player.width && sprite.posY <= player.posY && sprite.posY + sprite.height >= player.posY - beamLength) {
                damageBoss(i, 2);
                beamLength = player.posY - sprite.centerY() - sprite.getHitHeight();
                // Keeps the beam at least 12 px long.
                if (beamLength < 12)  {
                  beamLength = 12;
                }
                beamParts[3].setPosition(player.centerX(), player.posY - beamLength - 20);
                beamParts[2].setPosition(-100, -100);
               }
             }
           }
         }
        break;
      case 1:
        // Key 5 sets specialTimer to 60, so this first tick spawns the three bouncing sprites from
        // the centre. A full pool leaves a slot null, and later uses check for that.
        if (specialTimer == 60) {
          spriteCounts[4] = 1;
          for (int i = 0; i < 3; i++) {
            bombSprites[i] = spawnEffect(12, 64, 58, -8 + (nextRandomByte() >> 4), -8 + (nextRandomByte() >> 4));
            if (bombSprites[i] != null) {
              bombSprites[i].health = 60;
            }
          }
        } else {
          for (int i = 0; i < 3; i++) {
            if (bombSprites[i] != null) {
              // Velocity is reversed whenever the sprite leaves the 128 x 116 play area, so it
              // bounces off the edges.
              if (bombSprites[i].posX < 0 || bombSprites[i].posX + bombSprites[i].width > 128) {
                bombSprites[i].velX = -bombSprites[i].velX;
               }
              if (bombSprites[i].posY < 0 || bombSprites[i].posY + bombSprites[i].height > 116) {
                bombSprites[i].velY = -bombSprites[i].velY;
               }
             }
          }
          if (nextRandomByte() < 128) {
            spawnOrb();
           }
          updateOrbs();
          spriteCounts[2] = 0;
          // Enemy life drops only on odd specialTimer values, so once every second frame.
          if ((specialTimer & 1) == 1) {
            for (int i = 0; i < spriteCounts[1]; i++) {
              spriteGroups[1][i].health--;
            }
            for (int i = 0; i < spriteCounts[10]; i++) {
              spriteGroups[10][i].health--;
            }
            if (gameState == 12) {
              for (int i = 0; i < spriteCounts[7]; i++) {
                if (spriteGroups[7][i].health > 0) {
                  damageBoss(i, 2);
                }
              }
            }
          }
        }
        break;
    }
    // Runs on every frame the special is active, counting it down to 0.
    specialTimer--;
    if (specialTimer == 0 && specialMode == 0) {
      chargeReleased = false;
    }
  }

    private void updateCarrier(Sprite sprite) {
        int variant = sprite.getCounter(0);
        int age = sprite.getCounter(2);
        sprite.move();
        sprite.posY -= scrollStep;
        Sprite parent = null;
        Sprite child = null;

        // Find the chain
        for (int link = 0; link < carrierCount; link++) {
            if (carriers[link] == sprite) {
                parent = carrierLinks[link << 1]; // parent is at [link*2], child at [link*2+1]
                child = carrierLinks[(link << 1) + 1];
                break;
            }
        }

        switch (variant) {
            case 1:
                // Once below y 26 and stopped, the sprite starts climbing one row per frame. After
                // age 150 it stops again.
                if (sprite.posY > 26 && sprite.velY == 0) {
                    sprite.velY = -1;
                } else if (age > 150 && sprite.velY != 0) {
                    sprite.velY = 0;
                }
                break;
            default:
                break;
        }

        // At most one link drops per frame. The child goes first, when health is below 20 or the
        // child is past y 116. The parent drops only when health is below 10 or the parent is past
        // y 116.
        if (child != null && (sprite.health < 20 || child.posY > 116)) {
            spawnEffectAt(0, child);
            int index;
            for (index = 0; index < carrierCount && carriers[index] != sprite; index++) {}
            for (int slot = 0; slot < spriteCounts[9]; slot++) {
                if (spriteGroups[9][slot] == carrierLinks[(index << 1) + 1]) {
                    removeSprite(9, slot);
                    // Clearing the slot makes later lookups find null, so the released link is no
                    // longer attached on later frames.
                    carrierLinks[(index << 1) + 1] = null;
                    break;
                }
            }
        } else if (parent != null && (sprite.health < 10 || parent.posY > 116)) {
            spawnEffectAt(0, parent);
            int index;
            for (index = 0; index < carrierCount && carriers[index] != sprite; index++) {}
            for (int slot = 0; slot < spriteCounts[9]; slot++) {
                if (spriteGroups[9][slot] == carrierLinks[index << 1]) {
                    removeSprite(9, slot);
                    carrierLinks[index << 1] = null;
                    break;
                }
            }
        }

        if (parent != null) {
            hangLink(parent, sprite, 0);
        }
        if (child != null) {
            hangLink(child, sprite, 1);
        }
    }

    private void hangLink(Sprite link, Sprite carrier, int side) {
        // A 64-frame cycle alternates the two links. Side 0 acts while frameCounter & 63 is 0..31,
        // and side 1 while it is 32..63.
        if (side == 0 && (frameCounter & 63) <= 31 || side == 1 && (frameCounter & 63) >= 32) {
            if ((frameCounter & 31) <= 4) {
                link.frameIndex = frameCounter & 15;
            } else if ((frameCounter & 31) >= 8 && (frameCounter & 31) <= 23) {
                int offset = frameCounter & 15;
                spawnShot(23, link.centerX(), link.centerY(), shotVectors[offset << 1], shotVectors[(offset << 1) + 1]);
            } else if ((frameCounter & 31) >= 27) {
                // Phases 27..31 give frameCounter & 15 of 11..15, so frame runs from 4 down to 0.
                // This reverses the opening at phases 0..4.
                link.frameIndex = 15 - (frameCounter & 15);
            }
        }
        if ((carrier.getCounter(2) & 15) == 5) {
            // The byte is drawn only to advance the random sequence, and its value is unused.
            nextRandomByte();
        }
        // Side 0 hangs 18 px below the carrier and side 1 a further 16 px lower. Both sit 11 px to
        // the right.
        link.posX = carrier.posX + 11;
        link.posY = carrier.posY + 18 + 16 * side;
    }

    private static void stepVelocity(Sprite sprite) {
        int variant = sprite.getCounter(0);
        int age = sprite.getCounter(2);
        sprite.move();
        sprite.nextFrame();
        // Action 1 halts at age 5 and from age 11 falls faster by 1 each frame. Actions 2 and 3
        // halt at age 3 and from age 8 speed up to the left or right.
        switch (variant) {
            case 0:
                break;
            case 1:
                if (age == 5) {
                    sprite.velX = 0;
                    sprite.velY = 0;
                } else if (age > 10) {
                    sprite.velY++;
                }
                break;
            case 2:
                sprite.transform = 5;
                if (age == 3) {
                    sprite.velX = 0;
                    sprite.velY = 0;
                } else if (age > 7) {
                    sprite.velX--;
                }
                break;
            case 3:
                if (age == 3) {
                    sprite.velX = 0;
                    sprite.velY = 0;
                } else if (age > 7) {
                    sprite.velX++;
                }
                break;
            default:
                break;
        }
    }

    private void stepDirection(Sprite sprite) {
        int variant = sprite.getCounter(0);
        int age = sprite.getCounter(2);
        sprite.move();
        // headingFrames holds one frame/transform pair per direction.
        sprite.frameIndex = headingFrames[sprite.direction << 1];
        sprite.transform = headingFrames[(sprite.direction << 1) + 1];
        switch (variant) {
            case 1:
                // Turning begins after age 15 and happens only on even frames. Cases 1..4 stop at
                // direction 12 or 4, while cases 5 and 6 keep spinning.
                if (age > 15 && (age & 1) == 0) {
                    if (sprite.direction != 12) {
                        sprite.setHeading(++sprite.direction, 5);
                    }
                }
                break;
            case 2:
                if (age > 15 && (age & 1) == 0 && sprite.direction != 4) {
                    sprite.setHeading(--sprite.direction, 5);
                }
                break;
            case 3:
                if (age > 15 && (age & 1) == 0 && sprite.direction != 12) {
                    sprite.setHeading(--sprite.direction, 5);
                }
                break;
            case 4:
                if (age > 15 && (age & 1) == 0 && sprite.direction != 4) {
                    sprite.setHeading(++sprite.direction, 5);
                }
                break;
            case 5:
                if (age > 15 && (age & 1) == 0) {
                    sprite.setHeading(++sprite.direction, 5);
                }
                break;
            case 6:
                if (age > 15 && (age & 1) == 0) {
                    sprite.setHeading(--sprite.direction, 5);
                }
                break;
            default:
                break;
        }
        // Every 16 frames, at phase 5, a roll below 130 fires an aimed shot.
        if ((age & 15) == 5 && nextRandomByte() < 130) {
            spawnAimedShot(23, sprite.centerX(), sprite.centerY(), 6);
        }
    }

    private void steerSprite(Sprite sprite) {
        // This keeps the sprite inside x 5..78 and y 5..55 by sending it back toward the middle.
        if (sprite.posX < 5) {
            sprite.velX = 1;
        } else if (sprite.posX > 78) {
            sprite.velX = -1;
        }
        if (sprite.posY < 5) {
            sprite.velY = 1;
        } else if (sprite.posY > 55) {
            sprite.velY = -1;
        }
        // Each comparison draws a new byte, so the thresholds apply to separate rolls. At most one
        // axis is re-rolled per frame, and y only when the x roll fails.
        if (nextRandomByte() < 10) {
            if (nextRandomByte() < 80) {
                sprite.velX = 0;
            } else if (nextRandomByte() < 170) {
                sprite.velX = -1;
            } else {
                sprite.velX = 1;
            }
        } else if (nextRandomByte() < 10) {
            if (nextRandomByte() < 80) {
                sprite.velY = 0;
            } else if (nextRandomByte() < 170) {
                sprite.velY = -1;
            } else {
                sprite.velY = 1;
            }
        }
    }

    private void stepShooter(Sprite sprite) {
        int variant = sprite.getCounter(0);
        int age = sprite.getCounter(2);
        sprite.move();
        switch (variant) {
            case 0:
                steerSprite(sprite);
                if ((age & 15) == 7 && nextRandomByte() < 100) {
                    // The left gun fires shotVectors directions 0..4, and the right gun fires 12..15
                    // and 0.
                    for (int index = 0; index < 5; index++) {
                        spawnShot(23, sprite.centerX() - 13, sprite.centerY() + 7, shotVectors[index << 1], shotVectors[(index << 1) + 1]);
                    }
                    // fires directions 12..15, then wraps to 0 and stops
                    for (int index = 12; index > 10; index++) {
                        if (index == 16) {
                            index = 0;
                        }
                        spawnShot(23, sprite.centerX() + 13, sprite.centerY() + 7, shotVectors[index << 1], shotVectors[(index << 1) + 1]);
                    }
                    return;
                }
                break;
            case 1:
                steerSprite(sprite);
                // Both guns puff every 4th frame during the first 31 of each 64 frames.
                if ((age & 63) < 31 && (age & 3) == 0) {
                    spawnParticle(25, sprite.centerX() - 13, sprite.centerY() + 7, 0, 8, false);
                    spawnParticle(25, sprite.centerX() + 13, sprite.centerY() + 7, 0, 8, false);
                }
                break;
            case 2:
                // After age 200 the sprite stops steering and dives at 4 rows per frame.
                if (age < 200) {
                    steerSprite(sprite);
                } else {
                    sprite.velX = 0;
                    sprite.velY = 4;
                }
                if ((age & 15) == 7 && nextRandomByte() < 100) {
                    for (int index = 0; index < 5; index++) {
                        spawnShot(23, sprite.centerX() - 13, sprite.centerY() + 7, shotVectors[index << 1], shotVectors[(index << 1) + 1]);
                    }
                    for (int index = 12; index > 10; index++) {
                        if (index == 16) {
                            index = 0;
                        }
                        spawnShot(23, sprite.centerX() + 13, sprite.centerY() + 7, shotVectors[index << 1], shotVectors[(index << 1) + 1]);
                    }
                    return;
                }
                break;
            case 3:
                if (age < 200) {
                    steerSprite(sprite);
                } else {
                    sprite.velX = 0;
                    sprite.velY = 4;
                }
                if ((age & 63) < 31 && (age & 3) == 0) {
                    spawnParticle(25, sprite.centerX() - 13, sprite.centerY() + 7, 0, 8, false);
                    spawnParticle(25, sprite.centerX() + 13, sprite.centerY() + 7, 0, 8, false);
                }
                break;
            default:
                break;
        }
    }

    private void stepChained(Sprite sprite) {
        int variant = sprite.getCounter(0);
        int age = sprite.getCounter(2);
        sprite.move();
        sprite.posY -= scrollStep;
        // This is the heading before this frame's steering. The difference after the switch is
        // added to the tail so it turns with the head.
        int prevIndex = sprite.velocityDirection();
        // diagonalFrames holds one pair per 8-way heading, so the 16-direction index is halved.
        sprite.frameIndex = diagonalFrames[(prevIndex >> 1) << 1];
        sprite.transform = diagonalFrames[((prevIndex >> 1) << 1) + 1];

        Sprite tail = null;
        for (int index = 0; index < chainCount; index++) {
            if (chainHeads[index] == sprite) {
                tail = chainTails[index];
                break;
            }
        }

        switch (variant) {
            case 1:
                if (sprite.velX > 0 && sprite.posX >= 88) {
                    sprite.velX = 0;
                } else if (sprite.velX < 0 && sprite.posX <= 20) {
                    sprite.velX = 0;
                }
                break;
            case 2:
                if (sprite.velY == 0) {
                    // Both branches turn upward. Moving right, vy takes the opposite sign of vx;
                    // moving left, vy copies the negative vx. Case 3 mirrors this downward.
                    if (sprite.velX > 0 && sprite.posX >= 42) {
                        sprite.velY = -sprite.velX;
                    } else if (sprite.velX < 0 && sprite.posX <= 85) {
                        sprite.velY = sprite.velX;
                    }
                }
                break;
            case 3:
                if (sprite.velY == 0) {
                    if (sprite.velX > 0 && sprite.posX >= 42) {
                        sprite.velY = sprite.velX;
                    } else if (sprite.velX < 0 && sprite.posX <= 85) {
                        sprite.velY = -sprite.velX;
                    }
                }
                break;
            case 4:
                if (sprite.velX > 0 && sprite.centerX() >= 64 && sprite.velY == 0) {
                    sprite.velY = -sprite.velX;
                } else if (sprite.velX < 0 && sprite.centerX() <= 64 && sprite.velY == 0) {
                    sprite.velY = sprite.velX;
                } else if (Math.abs(sprite.velX) == Math.abs(sprite.velY)) {
                    sprite.velX = 0;
                }
                break;
            case 5:
                if (sprite.velX > 0 && sprite.centerX() >= 64 && sprite.velY == 0) {
                    sprite.velY = sprite.velX;
                } else if (sprite.velX < 0 && sprite.centerX() <= 64 && sprite.velY == 0) {
                    sprite.velY = -sprite.velX;
                } else if (Math.abs(sprite.velX) == Math.abs(sprite.velY)) {
                    sprite.velX = 0;
                }
                break;
            default:
                break;
        }

        if (sprite.velocityDirection() - prevIndex != 0) {
            tail.direction += sprite.velocityDirection() - prevIndex;
            tail.direction &= 15;
        }
        // After age 200, a roll below 10 halts the sprite.
        if (age > 200 && nextRandomByte() < 10) {
            sprite.velY = 0;
            sprite.velX = 0;
        }
        if (tail != null) {
            followSprite(tail, sprite);
        }
    }

    private void followSprite(Sprite follower, Sprite leader) {
        int bent = 0;
        if (follower.kind - enemyImageBase == 12) {
            bent = 1;
        }
        int offset = 0;
        if (bent != 0) {
            // This is the heading relative to the leader, wrapped so a difference across the 15/0
            // boundary reads as small. For example, leader 1 and follower 14 give -13, which is
            // corrected to +3.
            offset = leader.direction - follower.direction;
            if (offset >= 12) {
                offset -= 16;
            } else if (offset <= -12) {
                offset += 16;
            }
        }
        // The follower turns toward the player once every 4 frames.
        if ((frameCounter & 3) == 0) {
            int targetIndex = follower.directionTo(player);
            if (bent != 0) {
                // A bent follower only turns while it is within 4 steps of the leader. Each step
                // is refused if it would push the offset past ±4.
                if (Math.abs(offset) <= 4 && follower.direction != targetIndex) {
                    if (Math.abs(follower.direction - targetIndex) <= 8) {
                        if (follower.direction > targetIndex && offset < 4) {
                            follower.direction--;
                        } else if (follower.direction < targetIndex && offset > -4) {
                            follower.direction++;
                        }
                    } else {
                        if (follower.direction > targetIndex && offset > -4) {
                            follower.direction++;
                        } else if (follower.direction < targetIndex && offset < 4) {
                            follower.direction--;
                        }
                        follower.direction &= 15;
                    }
                }
            } else if (follower.direction != targetIndex) {
                // Differences up to 8 step straight toward the target. Larger ones step the other
                // way and wrap with & 15, taking the shorter way round the 16 directions.
                if (Math.abs(follower.direction - targetIndex) <= 8) {
                    follower.direction += follower.direction > targetIndex ? -1 : 1;
                } else {
                    follower.direction += follower.direction > targetIndex ? 1 : -1;
                    follower.direction &= 15;
                }
            }
        }
        // Kind 6 uses the 8-way diagonalFrames table, and other kinds use the 16-direction
        // headingFrames.
        if (follower.kind == 6 + enemyImageBase) {
            follower.frameIndex = diagonalFrames[(follower.direction >> 1) << 1];
            follower.transform = diagonalFrames[((follower.direction >> 1) << 1) + 1];
        } else {
            follower.frameIndex = headingFrames[follower.direction << 1];
            follower.transform = headingFrames[(follower.direction << 1) + 1];
        }
        if ((leader.getCounter(2) & 15) == 5 && nextRandomByte() < 130) {
            if (follower.kind == enemyImageBase + 6 + 1) {
                Sprite shot;
                // This skips shots at a player closer than about 68 px, since 4608 is 67.9
                // squared. The muzzle sits 7 px out along the heading, with unitVectors scaled by
                // 256, so an entry of 256 gives 7.
                if (follower.distanceSquaredTo(player) > 4608 && (shot = spawnShot(23, follower.centerX() + (unitVectors[follower.direction << 1] * 7 >> 8), follower.centerY() + (unitVectors[(follower.direction << 1) + 1] * 7 >> 8), 0, 0)) != null) {
                    shot.setHeading(follower.direction, 6);
                }
            } else if (follower.kind == enemyImageBase + 6) {
                Sprite shot;
                // Bullet image and transform come from headingShots by 8-way heading, with the
                // transform half starting at index 8. The heading is snapped to an even direction
                // to match, and vy++ adds a downward drift.
                if ((shot = spawnShot(headingShots[follower.direction >> 1], follower.centerX() + (unitVectors[follower.direction << 1] * 9 >> 8), follower.centerY() + (unitVectors[(follower.direction << 1) + 1] * 9 >> 8), 0, 0)) != null) {
                    shot.transform = headingShots[8 + (follower.direction >> 1)];
                    shot.setHeading((follower.direction >> 1) << 1, 6);
                    shot.velY++;
                }
            } else {
                Sprite shot;
                if (bent != 0 && (shot = spawnShot(23, follower.posX + muzzleOffsets[follower.direction << 1], follower.posY + muzzleOffsets[(follower.direction << 1) + 1], 0, 0)) != null) {
                    shot.setHeading(follower.direction, 6);
                }
            }
        }
        if (bent != 0) {
            int mirror;
            if ((mirror = leader.direction - follower.direction) >= 12) {
                mirror -= 16;
            } else if (mirror <= -12) {
                mirror += 16;
            }
            // Adding 4 maps the ±4 offset onto 0..8, which selects the column pair in the leader's
            // bentOffsets row.
            mirror += 4;
            follower.posX = leader.posX + bentOffsets[leader.direction >> 1][mirror << 1];
            follower.posY = leader.posY + bentOffsets[leader.direction >> 1][(mirror << 1) + 1];
            return;
        }
        // Unbent followers use a fixed offset for each 8-way heading of the leader. The offset
        // comes from the followOffsets row that followRows selects for the leader's kind.
        follower.posX = leader.posX + followOffsets[followRows[leader.kind - enemyImageBase]][(leader.direction >> 1) << 1];
        follower.posY = leader.posY + followOffsets[followRows[leader.kind - enemyImageBase]][((leader.direction >> 1) << 1) + 1];
    }

    private void stepWanderer(Sprite sprite) {
        sprite.posY -= scrollStep;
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
        sprite.frameIndex = headingFrames[sprite.direction << 1];
        sprite.transform = headingFrames[(sprite.direction << 1) + 1];
        Sprite shot;
        if ((frameCounter & 15) == 5 && nextRandomByte() < 130 && (shot = spawnShot(23, sprite.centerX(), sprite.centerY(), 0, 0)) != null) {
            shot.setHeading(sprite.direction, 6);
        }
    }

    private void stepSpawner(Sprite sprite) {
        sprite.posY -= scrollStep;
        if (sprite.kind - enemyImageBase == 11) {
            // Frames 1, 2 and 3 are set as the sprite passes y 20-21, 23-24 and 26-27. The last
            // frame set is kept elsewhere.
            if (sprite.posY != 20 && sprite.posY != 21) {
                if (sprite.posY != 23 && sprite.posY != 24) {
                    if (sprite.posY == 26 || sprite.posY == 27) {
                        sprite.frameIndex = 3;
                    }
                } else {
                    sprite.frameIndex = 2;
                }
            } else {
                sprite.frameIndex = 1;
            }
            // Firing starts only once the sprite is past y 26, after the last frame change.
            if (sprite.posY > 26 && (frameCounter & 15) == 5 && nextRandomByte() < 100) {
                // A byte with its top bit clear starts at direction 0, otherwise at 2, and the
                // loop steps by 4. This fires four shots: 0, 4, 8, 12 or 2, 6, 10, 14.
                for (int index = nextRandomByte() >> 7 << 1; index < 16; index += 4) {
                    spawnShot(23, sprite.centerX(), sprite.centerY(), shotVectors[index << 1], shotVectors[(index << 1) + 1]);
                }
            }
        } else if ((frameCounter & 15) == 5 && nextRandomByte() < 100) {
            // The start is direction 0 or 1 and the step is 2, giving eight shots on alternate
            // directions.
            for (int index = nextRandomByte() >> 7; index < 16; index += 2) {
                spawnShot(23, sprite.centerX(), sprite.centerY(), shotVectors[index << 1], shotVectors[(index << 1) + 1]);
            }
        }
    }

    private void updateEnemies() {
        // The loop walks downward, so removing the current slot does not disturb slots still to be
        // visited.
        for (int index = spriteCounts[1] - 1; index >= 0; index--) {
            Sprite sprite = spriteGroups[1][index];
            // A collision moves all of the player's health into damage on the enemy and zeroes the
            // player. A running specialTimer or invulnerableTime makes the player immune.
            if (specialTimer <= 0 && player.health > 0 && invulnerableTime <= 0 && invulnerableTime <= 0 && sprite.collidesWith(player)) {
                sprite.health -= player.health;
                player.health = 0;
            }
            if (sprite.health <= 0) {
                // Homing particles aimed at this enemy are retargeted at the player, so none keeps
                // pointing at a removed sprite.
                if (targeted[index]) {
                    for (int slot = 0; slot < spriteCounts[8]; slot++) {
                        if (missileTargets[slot] == sprite) {
                            missileTargets[slot] = player;
                        }
                    }
                }
                targeted[index] = false;
                addPoints(enemyPoints[sprite.kind - enemyImageBase]);
                // This kind splits into two kind-14 spawns, 10 px either side of its centre.
                if (sprite.kind == enemyImageBase + 19) {
                    spawnEffect(14, sprite.centerX() - 10, sprite.centerY(), sprite.velX, sprite.velY);
                    spawnEffect(14, sprite.centerX() + 10, sprite.centerY(), sprite.velX, sprite.velY);
                } else {
                    spawnEffect(0, sprite.centerX(), sprite.centerY(), sprite.velX, sprite.velY);
                }
                // A first roll gates any drop, and a second roll picks which. The ranges are open,
                // so rolls of 12, 24, 36..150 and 180 drop nothing. Effects 0, 1 and 2 appear only
                // while shotLevel is below 2, armLevel is below 2 and bombs are below 4
                // respectively.
                if (nextRandomByte() < 40) {
                    int roll;
                    if ((roll = nextRandomByte()) < 12 && shotLevel < 2) {
                        // Drops drift left. A left-moving enemy passes on half its vx, and
                        // anything else passes -2. The vy is always 3.
                        spawnPickup(0, sprite.centerX(), sprite.centerY(), sprite.velX < 0 ? sprite.velX >> 1 : -2, 3);
                    } else if (roll > 12 && roll < 24 && armLevel < 2) {
                        spawnPickup(1, sprite.centerX(), sprite.centerY(), sprite.velX < 0 ? sprite.velX >> 1 : -2, 3);
                    } else if (roll > 24 && roll < 36 && bombs < 4) {
                        spawnPickup(2, sprite.centerX(), sprite.centerY(), sprite.velX < 0 ? sprite.velX >> 1 : -2, 3);
                    } else if (roll > 150 && roll < 180) {
                        spawnPickup(6, sprite.centerX(), sprite.centerY(), sprite.velX < 0 ? sprite.velX >> 1 : -2, 3);
                    } else if (roll > 180) {
                        spawnPickup(5, sprite.centerX(), sprite.centerY(), sprite.velX < 0 ? sprite.velX >> 1 : -2, 3);
                    }
                }
                removeSprite(1, index);
            } else if (sprite.isOffScreen() && sprite.getCounter(2) > 25) {
                removeSprite(1, index);
            } else {
                switch (sprite.kind - enemyImageBase) {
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

    private void updateGroundUnits() {
        for (int index = spriteCounts[10] - 1; index >= 0; index--) {
            Sprite sprite;
            int kindOffset = (sprite = spriteGroups[10][index]).kind - enemyImageBase;
            if (sprite.health <= 0) {
                if (targeted[index]) {
                    for (int slot = 0; slot < spriteCounts[8]; slot++) {
                        if (missileTargets[slot] == sprite) {
                            missileTargets[slot] = player;
                        }
                    }
                }
                targeted[index] = false;
                if (isChainHead[kindOffset]) {
                    drawWreck(sprite.posX, sprite.posY);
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
                            break;
                        }
                    }
                } else if (sprite.kind == enemyImageBase + 18) {
                    drawWreck(sprite.posX, sprite.posY);
                }
                if (!isChainHead[kindOffset] && kindOffset != 10 && kindOffset != 14 && kindOffset != 14) {
                    if (isCarrier[kindOffset]) {
                        int link = 0;
                        // This swap-removes the sprite's entry and its parent/child pair, so both
                        // lists stay packed.
                        while (link < carrierCount) {
                            if (carriers[link] != sprite) {
                                link++;
                                continue;
                            }
                            carrierCount--;
                            carriers[link] = carriers[carrierCount];
                            carrierLinks[link << 1] = carrierLinks[carrierCount << 1];
                            carrierLinks[(link << 1) + 1] = carrierLinks[(carrierCount << 1) + 1];
                            break;
                        }
                        // Offsets of -25, 0 and 25 give three kind-14 spawns stacked vertically.
                        for (int slot = -25; slot < 30; slot += 25) {
                            spawnEffect(14, sprite.centerX(), sprite.centerY() + slot, sprite.velX, sprite.velY);
                        }
                    } else {
                        spawnEffect(0, sprite.centerX(), sprite.centerY(), sprite.velX, sprite.velY);
                    }
                } else {
                    // Chained kinds and kinds 10 and 14 leave a single kind-14 spawn.
                    spawnEffect(14, sprite.centerX(), sprite.centerY(), sprite.velX, sprite.velY);
                }
                // Health of exactly -100 marks a sprite that scrolled away rather than being
                // destroyed. Such a sprite gives no points and no effect.
                if (sprite.health != -100) {
                    addPoints(enemyPoints[sprite.kind - enemyImageBase]);
                    // Effect 3 appears only on a roll below 5; otherwise effect 4 is spawned.
                    if (nextRandomByte() < 5) {
                        if (isChainHead[kindOffset]) {
                            // Chained sprites still above the screen top drop their effect at y
                            // 15.
                            spawnPickup(3, sprite.centerX(), sprite.posY < 0 ? 15 : sprite.centerY(), 0, 0);
                        } else {
                            spawnPickup(3, sprite.centerX(), sprite.centerY(), 0, 0);
                        }
                    } else if (isChainHead[kindOffset]) {
                        spawnPickup(4, sprite.centerX(), sprite.posY < 0 ? 15 : sprite.centerY(), 0, 0);
                    } else {
                        spawnPickup(4, sprite.centerX(), sprite.centerY(), 0, 0);
                    }
                }
                removeSprite(10, index);
            } else if (sprite.isOffScreen() && sprite.getCounter(2) > 25) {
                // This only flags the sprite. The next pass takes it through the death branch,
                // which still spawns its explosion and unlinks its chains.
                sprite.health = -100;
            } else {
                if (isChainHead[kindOffset]) {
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
                            updateCarrier(sprite);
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

	private void updateParticles() {
		int i = spriteCounts[6] - 1;

		// Runs from the last entry down, so removeSprite can be called inside the loop.
		while (i >= 0) {
			Sprite particle;

			if ((particle = spriteGroups[6][i]).isOffScreen()) {
				removeSprite(6, i);
			}

			else {
				particle.velY++;

				if (particle.kind < shotImageBase
						&& particle.velY > 8) {
					// On even frames velY is lowered again before the particles take it as their
					// vertical speed.
					if ((frameCounter & 1) == 0) {
						particle.velY--;
					}

					// burst into a spread of particles
					for (int dx = -3; dx < 4; dx += 2) {
						spawnParticle(
								25,
								particle.centerX(),
								particle.centerY(),
								dx,
								particle.velY, false);
					}

					particle.health = 0;
				}

				else if (specialTimer <= 0
						&& invulnerableTime <= 0
						&& particle.collidesWith(
								player)
								&& player.health > 0) {
					particle.health = 0;
					player.health = 0;
				}

				if (particle.health <= 0) {
					spawnEffectAt(0, particle);
					removeSprite(6, i);
				}

				else {
					if (particle.kind < shotImageBase) {
						// Slower kinds advance one frame every 4 ticks. A frame that wraps to 0 is
						// shown as 4 instead.
						if ((frameCounter & 3) == 0) {
							particle.nextFrame();

							if (particle.frameIndex == 0) {
								particle.frameIndex = 4;
							}
						}
					}

					else {
						particle.nextFrame();
					}

					particle.move();
				}
			}

			i--;
		}
	}

	/**
	 * Rebuilds group 7 for the layout chosen by stageModes[stageIndex], and parts[0] becomes the
	 * boss. Modes 0 to 2 index parts[9], so their tables must supply at least 10 entries.
	 */
	private void startBoss(int newPhase) {
		bossPhase = newPhase;
		spriteCounts[7] = 0;

		for (int n = 0; n < bossPartKinds[stageModes[stageIndex]].length; n++) {
			addBossPart(
					bossPartKinds[stageModes[stageIndex]][n],
					bossPartHealth[stageModes[stageIndex]][n]);
		}

		for (int n = 0; n < bossEnemyParts[stageModes[stageIndex]].length; n++) {
			addEnemyPart(
					enemyImageBase
							+ bossEnemyParts[stageModes[stageIndex]][n],
					bossEnemyHealth[stageModes[stageIndex]][n]);
		}

		Sprite[] parts = spriteGroups[7];
		boss = parts[0];

		switch (stageModes[stageIndex]) {
			case 0 :
				parts[1].transform = 1;
				parts[3].transform = 1;
				parts[7].transform = 1;
				parts[0].setPosition(64, -boss.height);
				break;

			case 1 :
				parts[5].transform = 1;
				parts[3].transform = 1;
				parts[9].transform = 1;
				parts[7].transform = 1;
				parts[0].setPosition(64, -boss.height);
				break;

			case 2 :
				parts[2].transform = 1;
				parts[4].transform = 1;
				parts[6].transform = 1;
				parts[9].transform = 1;
				parts[0].setPosition(64, -80);

				for (int n = 0; n < boss2SavedHealth.length; n++) {
					boss2SavedHealth[n] = 50;
				}
				break;

			case 3 :
				parts[1].transform = 1;
				break;

			case 4 :
				parts[4].transform = 1;
				break;
		}

		boss0Form = 0; boss1Form = 0; boss2Form = 0;
		bossTick = 0;
	}

	private void addBoss1FormParts() {
		for (int n = 0; n < boss1FormParts.length; n++) {
			addBossPart(boss1FormParts[n], -1);
		}

	}

	private void addBoss2FormParts() {
		for (int n = 0; n < boss2FormParts.length; n++) {
			addBossPart(boss2FormParts[n], -1);
		}

	}

	private void addBossPart(int type, int hp) {
		// Group 7 holds at most 27 entries, and extra requests are dropped without notice. An hp
		// of 0 or less is stored unchanged. A positive hp gains 5 per difficulty level, so 100 at
		// difficulty 2 becomes 110.
		if (spriteCounts[7] < 27) {
			spriteGroups[7][spriteCounts[7]].initSecondary(type, 0, 0, 0, 0, hp <= 0 ? hp
					: hp + difficulty * 5);
			// Slots are reused, so flip has to be reset for every new part.
			spriteGroups[7][spriteCounts[7]].transform = 0;
			spriteCounts[7]++;
		}
	}

	private void addEnemyPart(int type, int hp) {
		if (spriteCounts[7] < 27) {
			spriteGroups[7][spriteCounts[7]].init(type, 0, 0, 0, 0, hp <= 0 ? hp
					: hp + difficulty * 5);
			spriteGroups[7][spriteCounts[7]].transform = 0;
			spriteCounts[7]++;
		}
	}

	private void damageBoss0(int index, int damage) {
		Sprite[] parts = spriteGroups[7];

		// Parts 8 and 9 are shielded by parts 6 and 7: damage is passed on until the shield
		// reaches 0.
		if (index == 8 && parts[6].health > 0) {
			damageBoss0(6, damage);
		}

		else if (index == 9 && parts[7].health > 0) {
			damageBoss0(7, damage);
		}

		else {
			Sprite part;

			(
					part = parts[index]).health -= damage;
			addPoints(10);

			if (part.health <= 0) {
				part.health = 0;
				spawnEffectAt(0, part);

				if (index == 4 && boss0Form == 0) {
					boss0Form = 1;
					// The revived parts get a fixed 150 hp, not scaled by difficulty.
					parts[9].health = 150;
					parts[8].health = 150;
				}

				else if (index == 10) {
					boss0Form = 2;
					boss0SavedHealth = 50;
				}

				// This test relies on destroyed parts being clamped to exactly 0 above.
				if (parts[5].health == 0 && parts[8].health == 0
						&& parts[9].health == 0) {
					bossPhase = 5;
					bossTick = 0;
					this.boss.velY = 0;
					boss.velX = 0;
				}
			}
		}
	}

	private void damageBoss1(int index, int damage) {
		Sprite[] parts = spriteGroups[7];

		// Parts 2, 5 and 9 are shielded by 3, 4 and 8. The redirect goes only one level, since the
		// shields have no shield of their own.
		if (index == 2 && parts[3].health > 0) {
			damageBoss1(3, damage);
		}

		else if (index == 5 && parts[4].health > 0) {
			damageBoss1(4, damage);
		}

		else if (index == 9 && parts[8].health > 0) {
			damageBoss1(8, damage);
		}

		else {
			Sprite part;

			(
					part = parts[index]).health -= damage;
			addPoints(10);

			if (part.health <= 0) {
				part.health = 0;
				spawnEffectAt(0, part);

				if (index >= 2 && index <= 9) {
					part.health = -1;

					// Destroyed parts 2 to 9 hold -1. Once 2, 5 and 9 are all -1, boss1Form
					// switches updateBoss1Parts to its second branch.
					if (parts[2].health == -1
							&& parts[5].health == -1
							&& parts[9].health == -1) {
						boss1Form = 1;
						bossTick = 0;
						this.boss.velY = 0;
						boss.velX = 0;
					}
				}

				else if (index == 0) {
					parts[0].health = -1;
					bossPhase = 5;
					bossTick = 0;
					this.boss.velY = 0;
					boss.velX = 0;
				}
			}
		}
	}

	private void damageBoss2(int index, int damage) {
		Sprite[] parts;
		Sprite part = (parts = spriteGroups[7])[index];

		// Hits are ignored while boss2Form is 0, except on part 22, so part 22 has to fall before
		// anything else takes damage.
		if (boss2Form != 0 || index == 22) {
			if (index == 1 && parts[2].health > 0) {
				damageBoss2(2, damage);
			}

			else {
				part.health -= damage;
				addPoints(10);

				if (part.health > 0) {
					return;
				}

				part.health = 0;
				spawnEffectAt(0, part);
				switch (index) {
					case 0 :
						parts[0].health = -1;
						bossPhase = 5;
						bossTick = 0;
						this.boss.velY = 0;
						boss.velX = 0;
						return;

					case 2 :
						boss2SavedHealth[6] = 0;
						part.health = -1;
						return;

					case 1 :
						boss2Form = 4;
						this.boss.velY = 0;
						boss.velX = 0;
						bossTick = 0;
						part.health = -1;
						return;

					case 20 :
					case 21 :
						// Parts 23 to 26 are set to -1 only once both 20 and 21 are down. Until
						// then the dead part stays at 0.
						if (parts[20].health == 0
								&& parts[21].health == 0) {
							boss2Form = 2;
							bossTick = 0;
							int n = 1;

							while (n < 5) {
								parts[22 + n].health = -1;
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
							boss2Form = 1;
							this.boss.velX =
									-1;
							bossTick = 0;
						}

						// boss2SavedHealth needs at least 7 entries, because case 2 writes boss2SavedHealth[6].
						// Only entries 1 to 4 decide the move to boss2Form 3.
						boss2SavedHealth[index - 22] = 0;
						if (boss2SavedHealth[3] == 0
								&& boss2SavedHealth[4] == 0
								&& boss2SavedHealth[1] == 0
								&& boss2SavedHealth[2] == 0) {
							boss2Form = 3;
							bossTick = 0;
						}

						return;
				}
			}
		}
	}

	private void damageBoss3(int index, int damage) {
		Sprite[] parts;
		Sprite part;

		// A part showing frame 0 cannot be damaged. Part 0 is shielded by part 1, and destroying
		// either part moves to phase 5.
		if ((
				part = (parts = spriteGroups[7])[index]).frameIndex == 0) {
			return;
		}

		if (index == 0 && parts[1].health > 0) {
			damageBoss3(1, damage);
		}

		else {
			part.health -= damage;
			addPoints(10);

			if (part.health <= 0) {
				part.health = -1;
				spawnEffectAt(0, part);
				bossPhase = 5;
				bossTick = 0;
			}
		}
	}

	private void damageBoss4(int index, int damage) {
		Sprite[] parts;
		Sprite part = (parts = spriteGroups[7])[index];

		// No damage is taken while boss4Pattern is 2 and boss4Pose is still running. Every hit is
		// routed to part 1.
		if (boss4Pattern == 2 && boss4Pose > 0) {
			return;
		}

		if (index == 1) {
			// A hit turns a part 2 that is at 0 into -2.
			if (parts[2].health == 0) {
				parts[2].health = -2;
			}

			part.health -= damage;
			addPoints(10);

			if (part.health <= 0) {
				part.health = 0;
				parts[5].health = 0;
				parts[2].health = 0;
				spawnEffectAt(0, part);
				bossPhase = 5;
				bossTick = 0;
			}

		}

		else {
			damageBoss4(1, damage);
		}
	}

	private void damageBoss(int index, int damage) {
		// Layouts outside 0 to 4 take no damage.
		switch (stageModes[stageIndex]) {
			case 0 :
				damageBoss0(index, damage);
				return;

			case 1 :
				damageBoss1(index, damage);
				return;

			case 2 :
				damageBoss2(index, damage);
				return;

			case 3 :
				damageBoss3(index, damage);
				return;

			case 4 :
				damageBoss4(index, damage);
				return;

			default :
		}
	}

	private void updateBoss0() {
		if (bossPhase == 1) {
			boss.move();
			steerBoss(20, 48, 0, 15);
			updateBoss0Parts();
			++bossTick;
		}

		else if (bossPhase == 5) {
			controllable = false;
			spriteCounts[2] = 0;
			// The boss starts rising 20 ticks into phase 5 and leaves for phase 8 once it is above
			// -50.
			if (bossTick > 20) {
				this.boss.velY = -1;
				this.boss.velX = 0;
				this.boss.move();
			}

			updateBoss0Parts();
			++bossTick;
			if (this.boss.posY < -50) {
				bossPhase = 8;
				stateTimer = 0;
				return;
			}

			// Random.nextInt() % 12 lies between -11 and 11, so the debris lands within 11 pixels
			// of the boss's centre.
			spawnEffect(
					0, this.boss.centerX() + random.nextInt() % 12, this.boss.centerY()
							+ random.nextInt() % 12, 0, 6);
		}
	}

	private void updateBoss1Parts() {
		Sprite[] parts = spriteGroups[7];

		if (boss1Form == 0) {
			// keep every part attached to the boss at its offset
			for (int index = 1; index < spriteCounts[7]; ++index) {
				// boss1Offsets holds one (x, y) offset pair per part, at 2*index and 2*index+1.
				parts[index].posX = boss.posX
						+ boss1Offsets[index << 1];
				parts[index].posY = boss.posY + boss1Offsets[(index << 1) + 1];
			}

			if (bossPhase > 1) {
				return;
			}

			parts[10].nextFrame();
			parts[11].nextFrame();
			if ((bossTick & 1) == 0) {
				parts[12].nextFrame();
			}

			if (parts[9].health > 0) {
				if ((bossTick & 63) < 15) {
					Sprite shot;

					if ((bossTick & 31) < 6
							&& (bossTick & 1) == 1) {
						parts[1].frameIndex = 1;
						shot = spawnShot(
								23, parts[1].centerX(), parts[1].posY + parts[1].height, 0, 0);
						shot
								.aimAt(player, 4);
					}

					else {
						parts[1].frameIndex = 0;
					}
				}

				else if ((bossTick & 63) < 47
						&& (bossTick & 63) >= 31) {
					if ((bossTick & 15) < 6
							&& (bossTick & 1) == 1) {
						parts[1].frameIndex = 1;
						int dx = -3;

						while (dx < 4) {
							spawnShot(
									23, parts[1].centerX(), parts[1].posY + parts[1].height, dx, 4);
							dx += 3;
						}
					}

					else {
						parts[1].frameIndex = 0;
					}
				}

				if (bossTick > 50
						&& (bossTick & 63) < 9
						&& (bossTick & 3) == 0) {
					int dx = -4;
					int dy = 1;

					while (dx <= -2) {
						spawnShot(
								24, parts[8].centerX(), parts[8].centerY(), dx, dy);
						spawnShot(
								24, parts[9].centerX(), parts[9].centerY(), -dx, dy);
						++dx;
						++dy;
					}
				}
			}

			int dir;

			if (bossTick > 126) {
				if (parts[2].health > 0) {
					if ((bossTick & 127) < 8
							&& (bossTick & 1) == 1) {
						spawnShot(
								23, parts[2].posX + parts[2].width, parts[2].posY
										+ parts[2].height - 7, 0, 4);
					}

					else if ((bossTick & 127) > 31
							&& (bossTick & 127) <= 63) {
						// shotVectors holds a (dx, dy) pair for each of 16 directions. At tick&127 =
						// 40 dir is 8, and at 50 it wraps from 18 to 2.
						dir = (bossTick & 127) - 32;
						if (dir > 15) {
							dir -= 16;
						}

						spawnShot(
								23, parts[2].posX + parts[2].width, parts[2].posY
										+ parts[2].height - 7, shotVectors[dir << 1], shotVectors[(dir << 1)
												+ 1]);
					}

					else if ((bossTick & 127) > 95
							&& (bossTick & 127) <= 111) {
						dir = (bossTick & 127) - 96;
						spawnShot(
								23, parts[2].posX + parts[2].width, parts[2].posY
										+ parts[2].height - 7, shotVectors[dir << 1], shotVectors[(dir << 1)
												+ 1]);
					}
				}

				if (parts[5].health > 0) {
					if ((bossTick & 127) < 8
							&& (bossTick & 1) == 1) {
						spawnShot(
								23, parts[4].posX + parts[4].width, parts[4].posY
										+ parts[4].height - 7, 0, 4);
					}

					else if ((bossTick & 127) > 63
							&& (bossTick & 127) <= 95) {
						// This sweeps dir downward. tick&127 = 64 gives 15, 80 gives -1, which
						// wraps to 15, and 95 gives 0.
						dir = 15 - (bossTick & 127) + 64;
						if (dir < 0) {
							dir += 16;
						}

						spawnShot(
								23, parts[4].posX + parts[4].width, parts[4].posY
										+ parts[4].height - 7, shotVectors[dir << 1], shotVectors[(dir << 1)
												+ 1]);
					}

					else if ((bossTick & 127) > 95
							&& (bossTick & 127) <= 111) {
						dir = 15 - (bossTick & 127) + 96;
						spawnShot(
								23, parts[4].posX + parts[4].width, parts[4].posY
										+ parts[4].height - 7, shotVectors[dir << 1], shotVectors[(dir << 1)
												+ 1]);
					}
				}
			}

			if (bossTick > 174) {
				if (parts[2].health > 0) {
					if ((bossTick & 127) > 15
							&& (bossTick & 127) <= 24) {
						dir = 4 - (bossTick & 127) + 16;
						if (dir < 0) {
							dir += 16;
						}

						spawnShot(
								23, parts[2].posX + 13, parts[2].posY + 8, shotVectors[dir << 1], shotVectors[(dir << 1)
										+ 1]);
					}

					if ((bossTick & 127) >= 23
							&& (bossTick & 127) <= 31) {
						dir = (bossTick & 127) - 23 + 12;
						if (dir > 15) {
							dir -= 16;
						}

						spawnShot(
								23, parts[3].posX + 9, parts[3].posY + 8, shotVectors[dir << 1], shotVectors[(dir << 1)
										+ 1]);
					}
				}

				if (parts[5].health > 0) {
					if ((bossTick & 127) > 15
							&& (bossTick & 127) <= 24) {
						dir = (bossTick & 127) - 16 + 12;
						if (dir > 15) {
							dir -= 16;
						}

						spawnShot(
								23, parts[5].posX + 9, parts[5].posY + 8, shotVectors[dir << 1], shotVectors[(dir << 1)
										+ 1]);
					}

					if ((bossTick & 127) >= 23
							&& (bossTick & 127) <= 31) {
						dir = 4 - (bossTick & 127) + 23;
						if (dir < 0) {
							dir += 16;
						}

						spawnShot(
								23, parts[4].posX + 13, parts[4].posY + 8, shotVectors[dir << 1], shotVectors[(dir << 1)
										+ 1]);
					}
				}
			}

			if ((bossTick & 1) == 0) {
				if (parts[2].health <= 0) {
					spawnEffect(
							0, parts[2].posX + parts[2].width, parts[2].centerY(), -2
									+ (nextRandomByte()
											>> 6), -1 + (nextRandomByte() >> 6));
				}

				if (parts[5].health <= 0) {
					spawnEffect(
							0, parts[5].posX, parts[5].centerY(), -2 + (nextRandomByte()
									>> 6), -1 + (nextRandomByte() >> 6));
				}

				if (parts[9].health <= 0) {
					spawnEffect(
							0, parts[9].posX, parts[9].centerY(), -2 + (nextRandomByte()
									>> 6), -1 + (nextRandomByte() >> 6));
				}
			}
		}

		else {
			int index;
			int step;
			// Ticks 6 to 14 raise parts 0 and 1 by 9, 8, and so on down to 1 pixel, 45 pixels in
			// all.
			if (bossTick > 5 && bossTick < 15) {
				step = 15 - bossTick;
				parts[0].posY -= step;
				parts[1].posY -= step;
			}

			else if (bossTick == 15) {
				// The new form's 300 hp is not scaled by difficulty. Only parts 0 and 1 are kept
				// before the top slots are appended with hp -1.
				parts[0].health = 300;

				for (index = 2; index < spriteCounts[7]; ++index) {
					parts[index].health = 0;
				}

				spriteCounts[7] = 2;
				addBoss1FormParts();
			}

			if (bossTick >= 15) {
				step = bossTick & 3;
				// boss1FormFrames[tick&3] has one row per part after 0: x offset, y offset, frame,
				// flip, hp. Only parts whose row hp is -1 are moved.
				parts[1].posX = boss.posX + boss1FormFrames[step][0][0];
				parts[1].posY = boss.posY + boss1FormFrames[step][0][1];
				parts[1].frameIndex = boss1FormFrames[step][0][2];

				for (index = 2; index < spriteCounts[7]; ++index) {
					parts[index].health = boss1FormFrames[step][index - 1][4];
					if (parts[index].health == -1) {
						parts[index].posX = boss.posX + boss1FormFrames[step][index
								- 1][0];
						parts[index].posY = boss.posY + boss1FormFrames[step][index
								- 1][1];
						parts[index].frameIndex = boss1FormFrames[step][index - 1][2];
						parts[index].transform = boss1FormFrames[step][index - 1][3];
					}
				}

				int dx;
				if ((bossTick & 127) < 8
						&& (bossTick & 1) == 0) {
					dx = -3;
					index = 0;

					while (dx < 4) {
						spawnShot(
								24, parts[0].posX + (index << 2), parts[0].posY
										+ parts[0].height, dx, 4);
						dx += 2;
						++index;
					}
				}

				else if ((bossTick & 127) >= 32
						&& (bossTick & 127) <= 63) {
					int dir = 15 - (bossTick & 127) + 32;
					if (dir < 0) {
						dir += 16;
					}

					spawnShot(
							23, parts[1].centerX(), parts[1].posY + parts[1].height - 2, shotVectors[dir <<
									1], shotVectors[(dir << 1) + 1]);
				}

				else if ((bossTick & 127) >= 80
						&& (bossTick & 127) < 88) {
					dx = -3;
					index = 0;

					while (dx < 4) {
						spawnShot(
								24, parts[0].posX + (index << 2), parts[0].posY
										+ parts[0].height, dx, 4);
						dx += 2;
						++index;
					}
				}

				else if ((bossTick & 127) >= 112
						&& (bossTick & 127) <= 127) {
					// leftDir runs through 0 to 3, and rightDir mirrors it as 15 to 12.
					int leftDir = bossTick & 3;
					spawnShot(
							23, parts[0].posX + 4, parts[0].posY + 12, shotVectors[leftDir <<
									1], shotVectors[(leftDir << 1) + 1]);
					int rightDir = 15 - leftDir;
					spawnShot(
							23, parts[0].posX + 12, parts[0].posY + 12, shotVectors[rightDir <<
									1], shotVectors[(rightDir << 1) + 1]);
				}
			}
		}

	}

	/**
	 * Pushes the boss back inside the box, then sometimes picks a new random heading. Each
	 * nextRandomByte call is a fresh draw. A new vertical heading is only tried when no horizontal
	 * change was drawn.
	 */
	private void steerBoss(int minX, int maxX, int minY, int maxY) {
		if (boss.posX < minX) {
			boss.velX = 1;
		}

		else if (boss.posX > maxX) {
			boss.velX = -1;
		}

		if (boss.posY < minY) {
			boss.velY = 1;
		}

		else if (boss.posY > maxY) {
			boss.velY = -1;
		}

		// occasionally pick a new random direction
		if (nextRandomByte() < 10) {
			if (nextRandomByte() < 80) {
				boss.velX = 0;
			}

			else if (nextRandomByte() < 170) {
				boss.velX = -1;
			}

			else {
				boss.velX = 1;
			}
		}

		else if (nextRandomByte() < 10) {
			if (nextRandomByte() < 80) {
				boss.velY = 0;
			}

			else if (nextRandomByte() < 170) {
				boss.velY = -1;
			}

			else {
				boss.velY = 1;
			}
		}

	}

	private void updateBoss1() {
		if (bossPhase == 1) {
			steerBoss(10, 68, 5, 20);
			boss.move();
			updateBoss1Parts();
		}

		else if (bossPhase == 5) {
			controllable = false;
			spriteCounts[2] = 0;
			// This exit needs 25 ticks and y below -45. bossTick advances on every call, whatever
			// the phase.
			if (bossTick > 25) {
				this.boss.velY = -1;
				this.boss.velX = 0;
				boss.move();
				updateBoss1Parts();
				if (boss.posY < -45) {
					bossPhase = 8;
					stateTimer = 0;
				}

				spawnEffect(
						0, boss.centerX() + random.nextInt() % 12, boss.centerY()
								+ random.nextInt() % 12, 0, 6);
			}
		}

		++bossTick;
	}

    // Updates the sprites of group 7 and fires their shots for the current attack pattern.
    private void updateBoss2Parts() {
        int n;
        int count;

        Sprite[] sprites = spriteGroups[7];
        // While boss2Form is 0..3, sprites 1 onward stay at boss2Offsets pairs from the boss, and
        // index 0 is never moved here. With boss2Form 4, sprites are placed from boss2FormOffsets
        // below instead.
        if (boss2Form < 4) {
            // keep the group's sprites at their offsets from the boss
            for (count = 1; count < spriteCounts[7]; count++) {
                sprites[count].posX = (boss.posX + boss2Offsets[count << 1]);
                sprites[count].posY = (boss.posY + boss2Offsets[(count << 1) + 1]);
            }
            if (sprites[20].health > 0) {
                sprites[20].nextFrame();
            }
            if (sprites[21].health > 0) {
                sprites[21].nextFrame();
            }
            for (count = 10; count < 20; count++) {
                sprites[count].nextFrame();
            }

            // Only at tick 0: sets transform 1 on the odd sprites 11, 13, 15, 17 and 19.
            if (bossTick == 0) {
                for (count = 11; count < 20; count += 2) {
                    sprites[count].transform = 1;
                }
            }
        }
        // Attack patterns run only while phase is 0 or 1. The positioning above runs in any phase.
        if (bossPhase > 1) {
            return;
        }
        if (boss2Form == 0) {
            if (boss2SavedHealth[0] > 0) {
                // turn cannon 22 one step per tick toward the player
                n = sprites[22].directionTo(player);
                if (sprites[22].direction != n) {
                    // Directions form a ring of 16, and a gap of at most 8 is the short way.
                    // Stepping toward n then stays within 0..15 and needs no mask.
                    if (Math.abs(sprites[22].direction - n) <= 8) {
                        sprites[22].direction += sprites[22].direction > n ? -1 : 1;
                    }
                    else {
                        // the shorter way goes across the wrap-around, keep the direction in 0..15
                        sprites[22].direction += sprites[22].direction > n ? 1 : -1;
                        // Example: direction 0 stepping -1 gives -1, and & 0xf turns it into 15. Direction
                        // 15 stepping +1 gives 0.
                        sprites[22].direction = sprites[22].direction & 0xf;
                    }
                }
                sprites[22].frameIndex = this.headingFrames[sprites[22].direction << 1];
                sprites[22].transform = this.headingFrames[(sprites[22].direction << 1) + 1];

                // Ticks 0..5 of each 64 show frame 0, 0, 1, 1, 2, 2 with transform 0. Ticks 6..9 show 1, 1,
                // 0, 0 with transform 2.
                if ((bossTick & 0x3f) < 6) {
                	sprites[7].frameIndex = (bossTick &0x3f)>>1;
                	sprites[7].transform = 0;
                }
                else if ((bossTick & 0x3f) < 10) {
                	sprites[7].frameIndex = 1 - ((bossTick & 0x3f) - 6 >> 1);
                	sprites[7].transform = 2;
                }

                // In each 128-tick cycle cannon 22 is live only from tick 10 to tick 64.
                // boss2SavedHealth[0] keeps cannon 22's health while it is off; it is restored here and
                // saved back at tick 64.
                if ((bossTick & 0x7f) == 10) {
                    sprites[22].health = boss2SavedHealth[0];
                    // 50/50 chance of which type of cycle this is going to be
                    if (this.nextRandomByte() < 128) {
                        bossPatterns[0] = 0;
                        return;
                    }
                    bossPatterns[0] = 1;
                }
                else if ((bossTick & 0x7f) <= 63) {
                    if (bossPatterns[0] == 0) {
                        // Fires on even ticks 14..26, seven aimed shots.
                        if ((bossTick & 0x7f) > 12 && (bossTick & 0x7f) <= 26 && (bossTick & 1) == 0) {
                            this.spawnAimedShot(23, sprites[22].centerX(), sprites[22].centerY(), 4);
                        }
                        else if ((bossTick & 0x7f) > 32 && (bossTick & 0x7f) < 62 && (bossTick & 1) == 0) {
                            // sweep the cannon and fire three shots fanned around its direction
                        	int index;
                            // Java's >> rounds negatives down and % keeps the sign, so ticks
                            // 34..42 give offsets 0, -4, -3, -2, -1 and ticks 54..60 give 0, 1, 2,
                            // 3. Ticks 44..52 take this branch and give +4 down to 0. The & 0xf
                            // below folds the index into 0..15.
                            if ((bossTick & 0x7f) > 42 && (bossTick & 0x7f) <= 52) {
                            	index = sprites[22].direction - ((bossTick & 0x7f) - 43 >> 1) % 5 + 4;
                            }
                            else {
                                index = sprites[22].direction + ((bossTick & 0x7f) - 43 >> 1) % 5;
                            }
                            sprites[22].frameIndex = this.headingFrames[(index & 0xf) << 1];
                            sprites[22].transform = this.headingFrames[((index & 0xf) << 1) + 1];

                            for (count = -1; count < 2; ++count) {
                                Sprite spawned;
                                if ((spawned = this.spawnShot(23, sprites[22].centerX(), sprites[22].centerY(), 0, 0)) != null) {
                                	// Three shots one direction step apart, centred on index.
                                	spawned.setHeading((index & 0xf) + count, 4);
                                }
                            }
                        }
                    }
                    else if ((bossTick & 0x7f) > 15 && (bossTick & 0x7f) < 60){
                        // rotate the cannon through all 16 directions, one shot per tick
                        count = bossTick & 0xf;
                        sprites[22].frameIndex = this.headingFrames[count << 1];
                        sprites[22].transform = this.headingFrames[(count << 1) + 1];
                        this.spawnShot(23, sprites[22].centerX(), sprites[22].centerY(), this.shotVectors[count << 1], this.shotVectors[(count << 1) + 1]);
                    }
                }
                else if ((bossTick & 0x7f) == 64) {
                    this.boss2SavedHealth[0] = sprites[22].health;
                    sprites[22].health = 0;
                }
            }
        }
        else if (boss2Form == 1) {
            // sprites 20 and 21 fire while at least one of them is active
            if (sprites[20].health > 0 || sprites[21].health > 0) {
                if ((bossTick & 0x3f) == 15) {
                	// pick the pattern for this cycle
                    if ((count = this.nextRandomByte()) < 85) {
                        bossPatterns[1] = 0;
                    }
                    else if (count < 170) {
                        bossPatterns[1] = 1;
                    }
                    else {
                        bossPatterns[1] = 2;
                    }
                }
                // The odd ticks with tick & 0xf below 9 are 1, 3, 5 and 7 of each 16-tick block.
                // That gives four shots per source per block, at 17..23, 33..39 and 49..55.
                if (bossPatterns[1] == 0 && (bossTick & 0x3f) > 15 && (bossTick & 0x3f) < 63 && ( bossTick & 1) == 1 && (bossTick & 0xf) < 9) {
                	// aimed shots
                    if (sprites[20].health > 0) {
                        this.spawnAimedShot(23, sprites[20].centerX(), sprites[20].centerY(), 4);
                    }
                    if (sprites[21].health > 0) {
                        this.spawnAimedShot(23, sprites[21].centerX(), sprites[21].centerY(), 4);
                    }
                }
                else if (bossPatterns[1] == 1 && (bossTick & 0x3f) > 15 && (bossTick & 0x3f) < 63) {
                	// ring of 16 shots
                    if ((bossTick & 0xf) == 0 && sprites[20].health > 0) {
                        for (count = 0; count < 16; ++count) {
                            this.spawnShot(23, sprites[20].centerX(), sprites[20].centerY(), this.shotVectors[count << 1], this.shotVectors[(count << 1) + 1]);
                        }
                    }
                    else if ((bossTick & 0xf) == 4 && sprites[21].health > 0) {
                        for (count = 0; count < 16; ++count) {
                            this.spawnShot(23, sprites[21].centerX(), sprites[21].centerY(), this.shotVectors[count << 1], this.shotVectors[(count << 1) + 1]);
                        }
                    }
                }
                else if (bossPatterns[1] == 2) {
                	// rotating stream, one direction per tick
                    if (sprites[20].health > 0 && (bossTick & 0x3f) > 15 && (bossTick & 0x3f) <= 31) {
                        this.spawnShot(23, sprites[20].centerX(), sprites[20].centerY(), this.shotVectors[(bossTick & 0xf) << 1], this.shotVectors[((bossTick & 0xf) << 1) + 1]);
                    }
                    else if (sprites[21].health > 0 && (bossTick & 0x3f) > 31 && (bossTick & 0x3f) <= 47) {
                        // Subtraction binds tighter than <<, so this reads the pair for direction
                        // 15 - (tick & 0xf). Sprite 21 therefore turns the opposite way to sprite
                        // 20.
                        this.spawnShot(23, sprites[21].centerX(), sprites[21].centerY(), this.shotVectors[15 - (bossTick & 0xf) << 1], this.shotVectors[(15 - (bossTick & 0xf) << 1) + 1]);
                    }
                    else if ((bossTick & 0x3f) > 47 && (bossTick & 0x3f) <= 63) {
                        if (sprites[20].health > 0) {
                            this.spawnShot(23, sprites[20].centerX(), sprites[20].centerY(), this.shotVectors[(bossTick & 0xf) << 1], this.shotVectors[((bossTick & 0xf) << 1) + 1]);
                        }
                        if (sprites[21].health > 0) {
                            this.spawnShot(23, sprites[21].centerX(), sprites[21].centerY(), this.shotVectors[15 - (bossTick & 0xf) << 1], this.shotVectors[(15 - (bossTick & 0xf) << 1) + 1]);
                        }
                    }
                }
            }
        }
        else if (boss2Form == 2) {
            if ((bossTick & 0x7f) <= 10) {
                // slide the side cannons outward
                count = (bossTick & 0x7f) << 1;
                if (this.boss2SavedHealth[1] > 0 || this.boss2SavedHealth[2] > 0) {
                    sprites[8].posX -= count;
                    sprites[23].posX -= count;
                    sprites[24].posX -= count;
                }
                if (this.boss2SavedHealth[3] > 0 || this.boss2SavedHealth[4] > 0) {
                    sprites[9].posX += count;
                    sprites[25].posX += count;
                    sprites[26].posX += count;
                }
                // At tick 10, boss2SavedHealth[1..4] become the health of sprites 23..26. They are saved
                // back at tick 51.
                if ((bossTick & 0x7f) == 10) {
                    for (n = 1; n < 5; ++n) {
                        sprites[22 + n].health = this.boss2SavedHealth[n];
                    }
                    if (this.nextRandomByte() < 128) {
                        bossPatterns[0] = 0;
                    }
                    else {
                        bossPatterns[0] = 1;
                    }
                }
            }
            else if ((bossTick  & 0x7f) < 53) {
                if (this.boss2SavedHealth[1] > 0 || this.boss2SavedHealth[2] > 0) {
                    sprites[8].posX -= 20;
                    sprites[23].posX -= 20;
                    sprites[24].posX -= 20;
                }
                if (this.boss2SavedHealth[3] > 0 || this.boss2SavedHealth[4] > 0) {
                    sprites[9].posX += 20;
                    sprites[25].posX += 20;
                    sprites[26].posX += 20;
                }
                if (bossPatterns[0] == 0) {
                	// downward shots from every active cannon
                    if ((bossTick & 3) == 0) {
                        Sprite shot;
                        for (count = 23; count < 27; ++count) {
                            if (sprites[count].health > 0) {
                                sprites[count].direction = 8;
                                sprites[count].frameIndex = 0;
                                sprites[count].transform = 0;
                                if ((shot = this.spawnShot(26, sprites[count].centerX(), sprites[count].posY + sprites[count].height, 0, 18)) != null) {
                                    shot.transform = 0;
                                }
                            }
                        }
                    }
                }
                else {
                	// sideways shots from the outer cannons, downward shots from the inner ones
                    if ((bossTick - 15 & 3) == 0) {
                        Sprite shot;
                        if (sprites[23].health > 0) {
                            sprites[23].transform = 5;
                            if ((shot = this.spawnShot(26, sprites[23].posX, sprites[23].centerY(), -18, 0)) != null) {
                                shot.transform = 5;
                            }
                        }
                        if (sprites[25].health > 0) {
                            sprites[25].transform = 6;
                            if ((shot = this.spawnShot(26, sprites[25].posX + sprites[25].width, sprites[25].centerY(), 18, 0)) != null) {
                                shot.transform = 6;
                            }
                        }
                        if (sprites[24].health > 0) {
                            if ((shot = this.spawnShot(26, sprites[24].centerX(), sprites[24].posY + sprites[24].height, 0, 18)) != null) {
                                shot.transform = 0;
                            }
                        }
                        if (sprites[26].health > 0) {
                            if ((shot = this.spawnShot(26, sprites[26].centerX(), sprites[26].posY + sprites[26].height, 0, 18)) != null) {
                                shot.transform = 0;
                            }
                        }
                    }
                }

                if ((bossTick & 0x7f) == 51) {
                	// store the remaining health of the cannons and disable them
                    for (count = 1; count < 5; ++count) {
                        if (sprites[22 + count].health > 0) {
                            this.boss2SavedHealth[count] = sprites[22 + count].health;
                            sprites[22 + count].health = -1;
                        }
                    }
                }
            }
            else if ((bossTick & 0x7f) >= 53 && (bossTick & 0x7f) < 63) {
            	// pull the side cannons back in
                n = 10 - ((bossTick & 0x7f) - 53) << 1;
                if (this.boss2SavedHealth[1] > 0 || this.boss2SavedHealth[2] > 0) {
                    sprites[8].posX -= n;
                    sprites[23].posX -= n;
                    sprites[24].posX -= n;
                }
                if (this.boss2SavedHealth[3] > 0 || this.boss2SavedHealth[4] > 0) {
                    sprites[9].posX += n;
                    sprites[25].posX += n;
                    sprites[26].posX += n;
                }
            }

            // effect at a side whose two cannons are both gone
            if (this.boss2SavedHealth[1] <= 0 && this.boss2SavedHealth[2] <= 0) {
                // The velocity is -2 + (roll >> 6), so a roll in 0..255 gives -2..1 on each axis.
                this.spawnEffect(0, sprites[8].posX + 2, sprites[8].centerY(), -2 + (this.nextRandomByte() >> 6), -2 + (this.nextRandomByte() >> 6));
            }
            if (this.boss2SavedHealth[3] <= 0 && this.boss2SavedHealth[4] <= 0) {
                this.spawnEffect(0, sprites[9].posX + sprites[9].width - 2, sprites[9].centerY(), -2 + (this.nextRandomByte() >> 6), -2 + (this.nextRandomByte() >> 6));
            }
        }
        else if (boss2Form == 3) {
            // A health of 0 on sprite 2 becomes -1, matching the disable at tick 74. Tick 14 then
            // restores it from boss2SavedHealth[6].
            if (sprites[2].health == 0) {
                sprites[2].health = -1;
            }
            this.spawnEffect(0, sprites[8].posX + 2, sprites[8].centerY(), -2 + (this.nextRandomByte() >> 6), -2 + (this.nextRandomByte() >> 6));
            this.spawnEffect(0, sprites[9].posX + sprites[9].width - 2, sprites[9].centerY(), -2 + (this.nextRandomByte() >> 6), -2 + (this.nextRandomByte() >> 6));
            if ((bossTick & 0x7f) < 15) {
            	// move sprites 5 and 6 down, then pick the pattern and enable sprites 1 and 2
                count = ((bossTick & 0xf) << 1) + 2;
                sprites[5].posY += count;
                sprites[6].posY += count;
                if ((bossTick & 0x7f) == 14) {
                    if ((count = this.nextRandomByte()) < 85) {
                        bossPatterns[0] = 0;
                    }
                    else if (count < 170) {
                        bossPatterns[0] = 1;
                    }
                    else {
                        bossPatterns[0] = 2;
                    }
                    // boss2SavedHealth[5] and [6] keep the health of sprites 1 and 2 while they are off.
                    // They are saved back at tick 74.
                    sprites[1].health = this.boss2SavedHealth[5];
                    sprites[2].health = this.boss2SavedHealth[6];
                }
            }
            else {
            	int indexInner;
            	int indexOuter;

                if ((bossTick & 0x7f) <= 63) {
                    sprites[5].posY += 30;
                    sprites[6].posY += 30;
                    switch (bossPatterns[0]) {
                        case 0: {
                        	// aimed shots from a 2x3 grid of points
                            if ((bossTick & 0xf) == 5) {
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
                            if ((bossTick & 7) == 2) {
                                // The shot point walks the 2x3 grid once per cycle. Ticks 18, 26,
                                // 34, 42, 50 and 58 give points 0..5. Bit 0 picks the column (+0
                                // or +11) and the rest picks the row (+0, +8 or +16).
                                indexOuter = (bossTick & 0x7f) - 15 >> 3;
                                indexInner = (indexOuter & 1) * 11;
                                n = (indexOuter >> 1) * 8;
                                for (count = 0; count < 16; ++count) {
                                    this.spawnShot(23, sprites[1].posX + 14 + indexInner, sprites[1].posY + 53 + n, this.shotVectors[count << 1], this.shotVectors[(count << 1) + 1]);
                                }
                            }
                            break;
                        }
                        case 2: {
                        	// two columns firing in turning directions
                            if ((bossTick & 7) == 2 && (bossTick & 0x7f) <= 55) {
                                indexOuter = (bossTick & 0x7f) - 15 >> 3;
                                indexInner = 0;
                                n = 0;
                                for ( count = 0; count < 20; count += 8) {
                                    this.spawnShot(23, sprites[1].posX + 14, sprites[1].posY + 53 + count, this.shotVectors[(10 + indexOuter) << 1], this.shotVectors[((10 + indexOuter) << 1) + 1]);
                                    this.spawnShot(23, sprites[1].posX + 25, sprites[1].posY + 53 + count, this.shotVectors[(2 + indexOuter) << 1], this.shotVectors[((2 + indexOuter) << 1) + 1]);
                                }
                                break;
                            }
                            break;
                        }
                    }
                }
                else if ((bossTick & 0x7f) < 79) {
                    // Read as (15 - (tick & 0xf)) << 1. The step is 30 at tick 64 and falls to 2
                    // at tick 78, 240 in total. That equals the 2..30 ramp of ticks 0..14.
                    count = 15 - (bossTick & 0xf) << 1;
                    sprites[5].posY += count;
                    sprites[6].posY += count;
                    if ((bossTick & 0x7f) == 74) {
                        this.boss2SavedHealth[5] = sprites[1].health;
                        this.boss2SavedHealth[6] = sprites[2].health;
                        sprites[1].health = -1;
                        sprites[2].health = -1;
                    }
                }
            }
        }
        else if (boss2Form == 4) {
            // Here bossTick is unmasked, so nothing below runs before tick 47, while updateBoss2
            // handles ticks 0..47. At tick 47 both run, after the group has been cut to sprite 0.
            if (this.bossTick < 47) {
                return;
            }
            // place sprites 1-5 at their offsets from the boss
            for (count = 0; count < 5; ++count) {
                sprites[count + 1].posX = (boss.posX + this.boss2FormOffsets[count << 1]);
                sprites[count + 1].posY = (boss.posY + this.boss2FormOffsets[(count << 1) + 1]);
            }
            sprites[4].nextFrame();
            sprites[5].nextFrame();
            sprites[5].transform = 1;
            if ((bossTick & 1) == 0) {
                sprites[2].nextFrame();
                sprites[3].nextFrame();
            }
            // boss2FormFrames has four [frame, transform] pairs. (tick & 0xf) >> 2 steps through 0..3, one
            // frame per 4 ticks.
            if ((bossTick & 3) == 0) {
                sprites[1].frameIndex = this.boss2FormFrames[(bossTick & 0xf) >> 2][0];
                sprites[1].transform = this.boss2FormFrames[(bossTick &  0xf) >> 2][1];
            }
            // Particle ticks are the multiples of 4 below 39 in each 64-tick cycle. The tick & 7
            // test in the else branch can therefore pass only at 40, 48 and 56.
            if ((bossTick  & 0x3f) < 39 && (bossTick & 3) == 0) {
                this.spawnParticle(14, sprites[0].centerX(), sprites[0].posY, 0, -1, true);
            }
            else {
                // the fewer objects in group 10, the more likely a new one is spawned
                Sprite unit;
                // The threshold is 180, 130, 80 or 30 for 0..3 members, and negative from 4 on. &&
                // short-circuits, so the spawn roll runs only every eighth tick. spawnGroundUnit and
                // its two direction rolls run only after that roll passes.
                if ((bossTick & 7) == 0 &&
                        this.nextRandomByte() < 180 - 50 * spriteCounts[10] &&
                        (unit = this.spawnGroundUnit(17, this.enemyHealth[17], sprites[0].centerX(), sprites[0].centerY(), this.nextRandomByte() >> 5, this.nextRandomByte() >> 5)) != null) {
                    unit.transform = 0;
                    unit.setParam(0, 1);
                    unit.setParam(2, 0);
                    unit.setParam(1, 0);
                    unit.setParam(3, 0);
                }
            }
        }
    }
    /**
     * Per-tick game step. Phase 1 steers the boss according to boss2Form, and phase 5 removes the
     * group. bossTick advances on every call, in any phase.
     */
    private void updateBoss2() {
        Sprite[] sprites = this.spriteGroups[7];
        if (this.bossPhase == 1) {
            switch (this.boss2Form) {
                case 0:
                    this.steerBoss(88, 98, 81, 156);
                    // velX is decided here, after steerBoss: move right until x reaches 88, then
                    // stop.
                    if (this.boss.posX < 88) {
                        this.boss.velX = 1;
                        break;
                    }
                    this.boss.velX = 0;
                    break;
                case 1:
                    this.steerBoss(25, 90, -30, 0);
                    break;
                case 2:
                    this.steerBoss(25, 90, 15, 30);
                    break;
                case 3:
                    this.steerBoss(25, 90, 50, 100);
                    break;
                case 4:
                    if (this.bossTick  <= 47) {
                        // effects around the boss while sprite 0 blinks
                        this.spawnEffect(0, (this.boss.centerX() - 16) + (this.nextRandomByte() >> 3), (this.boss.centerY() - 130) + (this.nextRandomByte() >> 1),
                                        this.nextRandomByte() >> 5, this.nextRandomByte() >> 5);
                        // Sprite 0's health alternates between 0 and -1 each tick.
                        if ((bossTick & 1) == 1) {
                            sprites[0].health = 0;
                        }
                        else {
                            sprites[0].health = -1;
                        }
                        // At tick 47 sprite 0 gets health 200 and the count drops to 1. Loops
                        // bounded by spriteCounts[7] then skip sprites 1 onward.
                        if (this.bossTick  == 47) {
                            // keep only sprite 0 in the group
                            sprites[0].health = 200;
                            for (int i = 1; i < this.spriteCounts[7]; ++i) {
                                sprites[i].health = 0;
                            }
                            this.spriteCounts[7] = 1;
                            addBoss2FormParts();
                            sprites[3].transform = 1;
                        }
                        break;
                    }
                    if (this.bossTick  > 47) {
                        // keep the boss within x 20..88 and y 5..30
                        if (this.boss.posX > 88) {
                            this.boss.velX = -1;
                        }
                        else if (this.boss.posX < 20) {
                            this.boss.velX = 1;
                        }

                        if (this.boss.posY < 5) {
                            this.boss.velY = 1;
                        }
                        else if (this.boss.posY > 30) {
                            this.boss.velY = -1;
                        }

                        // now and then pick a new random direction
                        if (this.nextRandomByte() < 10) {
                            int roll;
                            if ((roll = this.nextRandomByte()) < 64) {
                                this.boss.velX = 1;
                            }
                            else if (roll < 128) {
                                this.boss.velX = -1;
                            }
                            else {
                                this.boss.velX = 0;
                            }
                        }
                        if (this.nextRandomByte() < 40) {
                            int roll;
                            if ((roll = this.nextRandomByte()) < 64) {
                                this.boss.velY = 1;
                            }
                            else if (roll < 128) {
                                this.boss.velY = -1;
                            }
                            else {
                                this.boss.velY = 0;
                            }
                        }
                        break;
                    }
                    break;
            }
            // The boss moves before updateBoss2Parts, so the group is placed relative to its new
            // position.
            this.boss.move();
            this.updateBoss2Parts();
        }
        else if (this.bossPhase == 5) {
            // Groups 2 and 6 are emptied by count, and group 10 by state, on every tick of this
            // phase.
            this.controllable = false;
            this.spriteCounts[2] = 0;
            this.spriteCounts[6] = 0;
            for (int j =  spriteCounts[10]-1 ; j >= 0; j--) {
            	spriteGroups[10][j].health = 0;
            }
            // effects around the boss while the group's sprites are removed one after another
            this.spawnEffect(0, this.boss.centerX() + this.random.nextInt() % 12, this.boss.centerY() + this.random.nextInt() % 12, 0, 6);
            // Removal order: sprites 4 and 5 at tick 10, 1 at 20, 2 and 3 at 25, and 0 at 30,
            // after which phase 8 follows.
            if (this.bossTick == 10) {
                sprites[5].health = 0;
                sprites[4].health = 0;
            }
            else if (this.bossTick == 20) {
                sprites[1].health = 0;
            }
            else if (this.bossTick == 25) {
                sprites[2].health = 0;
                sprites[3].health = 0;
            }
            else if (this.bossTick == 30) {
                sprites[0].health = 0;
                this.bossPhase = 8;
            }
        }
        ++this.bossTick;
    }

	private void updateBoss3Parts()
    {
        // parts[1] is repositioned before the phase check, so it keeps following the boss during
        // the exit phases too.
        Sprite parts[] = spriteGroups[7];
        parts[1].posX = boss.posX + boss.width;
        parts[1].posY = boss.posY;
        if(bossPhase > 1)
            return;
        // Attack cycle of 128 ticks: ticks 0..62 only alternate the timers, tick 63 picks a
        // pattern into bossPatterns[0], and ticks 64..127 run it.
        if((bossTick & 0x7f) < 63)
        {
            if((bossTick & 7) < 3)
            {
                boss.frameIndex = 2;
                parts[1].frameIndex = 2;
            } else
            {
                boss.frameIndex = 3;
                parts[1].frameIndex = 3;
            }
            return;
        }
        if((bossTick & 0x7f) == 63)
        {
            int roll;
            // The thresholds 64, 128 and 192 split the random byte into four pattern choices, 0 to
            // 3.
            if((roll = nextRandomByte()) < 64)
                bossPatterns[0] = 0;
            else
            if(roll < 128)
                bossPatterns[0] = 1;
            else
            if(roll < 192)
                bossPatterns[0] = 2;
            else
                bossPatterns[0] = 3;
            return;
        }
        switch(bossPatterns[0])
        {
        case 0:
            if((bossTick & 0x7f) < 79)
            {
                boss.velY = boss.velX = 0;
                if(boss.frameIndex > 0)
                {
                    boss.frameIndex--;
                    parts[1].frameIndex--;
                    return;
                }
                break;
            } else
            if((bossTick & 0x7f) == 79)
                boss.aimAt(player, 16);
            if(boss.posX <= 0)
                boss.velX = -boss.velX + 1;
            else
            if(boss.posX + (boss.width << 1) >= 128)
                boss.velX = -boss.velX - 1;
            if(boss.posY <= 0)
                boss.velY = -boss.velY + 1;
            else
            if(boss.posY + boss.height >= 116)
                boss.velY = -boss.velY - 1;
            break;

        case 1:
            if(boss.posX < 45)
                boss.velX = 2;
            else
            if(boss.posX > 110)
                boss.velX = -2;
            if(nextRandomByte() < 50)
                boss.velX = -boss.velX;
            if((bossTick & 7) <= 3)
            {
                boss.frameIndex = 2;
                parts[1].frameIndex = 2;
            } else
            {
                boss.frameIndex = 3;
                parts[1].frameIndex = 3;
                // Fires only when bossTick % 16 is 4 or 12. At 4, all eight shots take their pair
                // index from boss3Volley; at 12, the fixed indices are used.
                if((bossTick & 7) == 4)
                    if((bossTick & 0xf) < 7)
                    {
                        // boss3Volley is read as triples: x offset, y offset, then a shotVectors pair
                        // index.
                        for(int i = 0; i < 8; i++)
                            spawnShot(23, parts[1].posX + boss3Volley[i * 3], parts[1].posY + boss3Volley[i * 3 + 1], shotVectors[boss3Volley[i * 3 + 2] << 1], shotVectors[(boss3Volley[i * 3 + 2] << 1) + 1]);

                    } else
                    {
                        for(int j = 0; j < 4; j++)
                            spawnShot(23, parts[1].posX + boss3Volley[j * 3], parts[1].posY + boss3Volley[j * 3 + 1], shotVectors[j + 1 << 1], shotVectors[(j + 1 << 1) + 1]);

                        for(int k = 4; k < 8; k++)
                            spawnShot(23, parts[1].posX + boss3Volley[k * 3], parts[1].posY + boss3Volley[k * 3 + 1], shotVectors[19 - k << 1], shotVectors[(19 - k << 1) + 1]);

                    }
            }
            break;

        case 2:
            if((bossTick & 0x7f) == 64)
            {
                boss.frameIndex = 2;
                parts[1].frameIndex = 2;
            }
            if((bossTick & 0x7f) == 127)
                boss.velX = 1;
            else
                boss.velX = 0;
            // Within each 32-tick window, ticks 0..14 shift both parts right by 2 and ticks 15..31
            // shift them left by 2.
            if((bossTick & 0x1f) < 15)
            {
                boss.posX += 2;
                parts[1].posX += 2;
            } else
            {
                boss.posX -= 2;
                parts[1].posX -= 2;
            }
            if((bossTick & 7) == 3)
            {
                for(int dir = 0; dir < 4; dir++)
                    spawnShot(23, parts[1].posX - 3, parts[1].posY + 25, shotVectors[dir << 1], shotVectors[(dir << 1) + 1]);

                for(int dir = 13; dir < 16; dir++)
                    spawnShot(23, parts[1].posX - 3, parts[1].posY + 25, shotVectors[dir << 1], shotVectors[(dir << 1) + 1]);

            } else
            if((bossTick & 7) == 7)
            {
                for(int dir = 0; dir < 4; dir++)
                    spawnShot(23, parts[1].posX + 2, parts[1].posY + 25, shotVectors[dir << 1], shotVectors[(dir << 1) + 1]);

                for(int dir = 13; dir < 16; dir++)
                    spawnShot(23, parts[1].posX - 3, parts[1].posY + 25, shotVectors[dir << 1], shotVectors[(dir << 1) + 1]);

            }
            break;

        case 3:
            if((bossTick & 0x7f) == 64)
            {
                boss.frameIndex = 3;
                parts[1].frameIndex = 3;
                boss.velX = 0;
            }
            // Ticks 64..83 fire one shot per tick, with the pair index following bossTick & 0xf.
            // After tick 83, the boss moves sideways and fires paired volleys every fourth tick.
            if((bossTick & 0x7f) <= 83)
            {
                spawnShot(23, parts[1].posX, parts[1].posY + 45, shotVectors[(bossTick & 0xf) << 1], shotVectors[((bossTick & 0xf) << 1) + 1]);
                if((bossTick & 0x7f) == 83)
                    boss.velX = 2;
            } else
            {
                if(boss.velX > 0 && boss.posX >= 128 - (boss.width << 1))
                    boss.velX = -boss.velX;
                else
                if(boss.velX < 0 && boss.posX <= 0)
                    boss.velX = -boss.velX;
                if((bossTick & 3) == 2)
                {
                    for(int n = 0; n < 6; n++)
                    {
                        // `n % 3 << 1` is `(n % 3) << 1`, so pair indices cycle 0, 1, 2; the
                        // next line mirrors them as 15, 14, 13 from the right-hand part.
                        spawnShot(24, boss.posX + 4 + (n << 2), boss.posY + 10 + (n << 1), shotVectors[n % 3 << 1], shotVectors[(n % 3 << 1) + 1]);
                        spawnShot(24, parts[1].posX + parts[1].width - 4 - (n << 2), boss.posY + 10 + (n << 1), shotVectors[15 - n % 3 << 1], shotVectors[(15 - n % 3 << 1) + 1]);
                    }

                }
            }
            break;
        }
    }

	private void updateBoss3()
    {
        if(bossPhase == 1)
        {
            if((bossTick & 0x7f) < 63)
            {
                if(boss.posX < 15)
                    boss.velX = 1;
                else
                if(boss.posX > 70)
                    boss.velX = -1;
                if(boss.velX == 0 && nextRandomByte() < 10)
                    boss.velX = 1;
                if(nextRandomByte() < 10)
                    boss.velX = -boss.velX;
                if(boss.posY > 5)
                    boss.velY = -3;
                else
                if(boss.posY < 0)
                    boss.velY = 2;
                else
                    boss.velY = 0;
            }
            boss.move();
            updateBoss3Parts();
        } else
        if(bossPhase == 5)
        {
            controllable = false;
            spriteCounts[2] = 0;
            // Waits 25 ticks into phase 5 before the boss starts rising away.
            if(bossTick > 25)
            {
                boss.velY = -1;
                boss.velX = 0;
                boss.move();
                updateBoss3Parts();
                if(boss.isOffScreen())
                {
                    bossPhase = 8;
                    stateTimer = 0;
                }
                // random.nextInt() can be negative, so % 12 gives offsets from -11 to 11 around
                // the boss's center.
                spawnEffect(0, boss.centerX() + random.nextInt() % 12, boss.centerY() + random.nextInt() % 12, 0, 6);
            }
        }
        // bossTick advances in every phase, so the cycle masks stay aligned with the tick count
        // that the entry phase reset to 0.
        bossTick++;
    }

	private void updateBoss4Parts() {
        Sprite sprites[] = spriteGroups[7];
        for(int i = 1; i < spriteCounts[7]; i++)
        {
            // Each boss4Poses[boss4Pattern][boss4Pose][i] entry holds x and y offsets from the boss.
            // Entries longer than two also carry an animation ([2]) and a frame ([3]). Index 0 is
            // never placed here.
            if(boss4Poses[boss4Pattern][boss4Pose][i].length > 2)
            {
                sprites[i].initSecondary(boss4Poses[boss4Pattern][boss4Pose][i][2], 0, 0, 0, 0, sprites[i].health);
                sprites[i].transform = boss4Poses[boss4Pattern][boss4Pose][i][3];
            }
            sprites[i].posX = boss.posX + boss4Poses[boss4Pattern][boss4Pose][i][0];
            sprites[i].posY = boss.posY + boss4Poses[boss4Pattern][boss4Pose][i][1];
        }

        if(bossPhase > 1)
            return;
        if(sprites[2].health < 0)
            sprites[2].health++;
        // The boss state is drawn at tick 32 of each 128-tick cycle and reset to 0 at tick 0, so
        // ticks 0..31 only lay out the parts.
        if((bossTick & 0x7f) == 32)
        {
            int roll;
            if((roll = nextRandomByte()) < 64)
                boss4Pattern = 0;
            else
            if(roll < 128)
                boss4Pattern = 1;
            else
            if(roll < 192)
                boss4Pattern = 2;
            else
                boss4Pattern = 3;
        } else
        if((bossTick & 0x7f) == 0)
        {
            boss4Pattern = 0;
            boss4Pose = 0;
        }
        if((bossTick & 0x7f) < 32)
            return;
        switch(boss4Pattern)
        {
        case 0:
            // The mask 0x3f makes this pattern repeat at ticks 32 and 96 of the 128-tick cycle.
            if((bossTick & 0x3f) == 32)
                boss4Pose = 1;
            else
            if((bossTick & 0x3f) == 58)
            {
                boss4Pose = 2;
                if((bossTick & 0x7f) == 123)
                    boss4Pose = 0;
            }
            if((bossTick & 0x3f) >= 32 && (bossTick & 0x3f) <= 47)
            {
                // Wraps the pair index into 0..15: when bossTick & 7 is 0 the index is 4, and
                // when it is 7 it is -3 + 16 = 13.
                int n = 4 - (bossTick & 7);
                if(n < 0)
                    n += 16;
                spawnShot(23, sprites[2].centerX(), sprites[2].centerY(), shotVectors[n << 1], shotVectors[(n << 1) + 1]);
                return;
            }
            if((bossTick & 0x3f) >= 48)
            {
                if((bossTick & 0x3f) == 51)
                {
                    // Nine shots, from j = 4 down to -4, which read pairs 4, 3, 2, 1, 0, 15, 14,
                    // 13, 12.
                    for(int j = 4; j > -5; j--)
                    {
                        int k = j;
                        if(j < 0)
                            k += 16;
                        spawnShot(23, sprites[2].centerX(), sprites[2].centerY(), shotVectors[k << 1], shotVectors[(k << 1) + 1]);
                    }

                }
                // l cycles 0, 1, 2, stepping the paired side shots 4 px outward and 2 px up.
                int l = (bossTick & 0xf) % 3;
                spawnShot(23, sprites[1].centerX() - 12 - (l << 2), sprites[1].centerY() - 1 - (l << 1), 0, 6);
                spawnShot(23, sprites[1].centerX() + 11 + (l << 2), sprites[1].centerY() - 1 - (l << 1), 0, 6);
                return;
            }
            break;

        case 1:
            if(boss.posX < 30)
                boss.velX = 1;
            else
            if(boss.posX > 78)
                boss.velX = -1;
            if(boss.velX == 0 && nextRandomByte() < 10)
                boss.velX = 1;
            if(nextRandomByte() < 10)
                if(boss.centerX() < player.centerX())
                    boss.velX = 1;
                else
                    boss.velX = -1;
            if(boss.posY + 60 < player.posY)
                boss.velY = 2;
            else
            if(boss.posY + 20 > player.posY)
                boss.velY = -3;
            else
                boss.velY = 0;
            if((bossTick & 0x1f) <= 15)
            {
                if((bossTick & 0xf) <= 1)
                    boss4Pose = 1;
                else
                if((bossTick & 0xf) <= 13)
                {
                    boss4Pose = 2;
                    sprites[2].frameIndex = 1;
                    sprites[5].health = 100;
                    sprites[5].nextFrame();
                } else
                {
                    boss4Pose = 0;
                    sprites[2].frameIndex = 0;
                    sprites[5].health = 0;
                }
            } else
            if((bossTick & 0xf) <= 1)
            {
                boss4Pose = 3;
            } else
            if((bossTick & 0xf) <= 13)
            {
                boss4Pose = 4;
                sprites[2].frameIndex = 1;
                sprites[2].transform = 1;
                sprites[5].health = 100;
                sprites[5].nextFrame();
            } else
            {
                boss4Pose = 0;
                sprites[2].transform = 0;
                sprites[5].health = 0;
            }
            break;

        case 2:
            if((bossTick & 0x3f) == 32)
            {
                int heading;
                // The value stored in bossPatterns[0] chooses boss4Pose here (8 or more gives 1), and the
                // same value is later passed to setHeading.
                if((heading = boss.directionTo(player)) >= 8)
                    boss4Pose = 1;
                else
                    boss4Pose = 2;
                bossPatterns[0] = heading;
            } else
            if((bossTick & 0x3f) == 42)
                boss.setHeading(bossPatterns[0], 16);
            // Keeps the current pose while the boss stays within x 0..77 and y 0..115 (counting
            // its height). Leaving that area resets boss4Pose to 0.
            if(boss.posY + boss.height < 116 && boss.posY >= 0 && boss.posX >= 0 && boss.posX < 78)
                return;
            boss4Pose = 0;
            break;

        case 3:
            if((bossTick & 0x7f) <= 47)
            {
                if((bossTick & 0x7f) == 32)
                {
                    // Health -1 marks parts 6 and 7 while they are displaced. The step above
                    // counts sprites[2] back up toward 0 from a negative health.
                    sprites[7].health = -1;
                    sprites[6].health = -1;
                }
                // The downward step shrinks from 16 on tick 32 to 1 on tick 47.
                int step = 16 - (bossTick & 0xf);
                sprites[6].posY += step;
                sprites[7].posY += step;
                return;
            }
            if((bossTick & 0x7f) <= 111)
            {
                // During ticks 48..111 this fires on ticks 53, 69, 85 and 101.
                if((bossTick & 0xf) == 5)
                {
                    spawnParticle(9, sprites[6].posX + 7, sprites[6].posY - 2, 0, 0, true);
                    spawnParticle(9, sprites[7].posX + 8, sprites[7].posY - 2, 0, 0, true);
                    spawnEffect(11, sprites[6].centerX(), sprites[6].centerY(), 0, 0);
                    spawnEffect(11, sprites[7].centerX(), sprites[7].centerY(), 0, 0);
                    return;
                }
                break;
            }
            if((bossTick & 0x7f) <= 127)
            {
                // The upward step grows from 0 to 15 over ticks 112..127.
                int step = bossTick & 0xf;
                sprites[6].posY += step;
                sprites[7].posY += step;
                if((bossTick & 0x7f) == 126)
                {
                    sprites[7].health = 0;
                    sprites[6].health = 0;
                }
            }
            break;
        }
    }

	private void updateBoss4() {
        if(bossPhase == 1)
        {
            // The boss wanders on its own only while the boss state is not steering it. Boss state
            // 1 (after tick 31) and state 2 with a nonzero boss4Pose set vx and vy themselves.
            if(boss4Pattern == 0 || boss4Pattern == 3 || (bossTick & 0x7f) <= 31 || boss4Pattern == 2 && boss4Pose == 0)
            {
                if(boss.posX < 35)
                    boss.velX = 1;
                else
                if(boss.posX > 80)
                    boss.velX = -1;
                if(boss.velX == 0 && nextRandomByte() < 10)
                    boss.velX = 1;
                if(nextRandomByte() < 10)
                    boss.velX = -boss.velX;
                if(boss.posY > 5)
                    boss.velY = -3;
                else
                if(boss.posY < 0)
                    boss.velY = 2;
                else
                    boss.velY = 0;
            }
            boss.move();
            updateBoss4Parts();
        } else
        if(bossPhase == 5)
        {
            controllable = false;
            spriteCounts[2] = 0;
            if(bossTick > 25)
            {
                boss.velY = -1;
                boss.velX = 0;
                boss.move();
                updateBoss4Parts();
                // This stage ends its exit once the boss rises above y = -50, rather than waiting
                // for isOffScreen as stage mode 3 does.
                if(boss.posY < -50)
                {
                    bossPhase = 8;
                    stateTimer = 0;
                }
                spawnEffect(0, boss.centerX() + random.nextInt() % 12, boss.centerY() + random.nextInt() % 12, 0, 6);
            }
        }
        bossTick++;
    }

	private void updateBoss() {
        // Entry phase: the boss moves in at 4 px per tick until it reaches its stage's start
        // height. It then enters phase 1 with bossTick at 0, so the 128-tick cycles start
        // aligned.
        if(bossPhase == 0)
        {
            boss.velX = 0;
            boss.velY = 4;
            switch(stageModes[stageIndex])
            {
            case 0:
                boss.move();
                updateBoss0Parts();
                if(boss.posY >= 0)
                {
                    bossPhase = 1;
                    boss.velY = 0;
                    boss.velX = 1;
                    boss0Form = 0;
                    bossTick = 0;
                }
                break;

            case 1:
                boss.move();
                updateBoss1Parts();
                if(boss.posY >= 15)
                {
                    bossPhase = 1;
                    boss.velY = 1;
                    boss.velX = 1;
                    boss1Form = 0;
                    bossTick = 0;
                }
                break;

            case 2:
                boss.move();
                updateBoss2Parts();
                if(boss.posY >= 0)
                {
                    bossPhase = 1;
                    boss.velY = -1;
                    boss.velX = 1;
                    boss2Form = 0;
                    bossTick = 0;
                }
                break;

            case 3:
                boss.move();
                updateBoss3Parts();
                if(boss.posY >= 15)
                {
                    bossPhase = 1;
                    boss.velY = 0;
                    boss.velX = 1;
                    bossTick = 0;
                }
                break;

            case 4:
                boss.move();
                updateBoss4Parts();
                if(boss.posY >= 15)
                {
                    bossPhase = 1;
                    boss.velY = 0;
                    boss.velX = 1;
                    boss4Pattern = 0;
                    boss4Pose = 0;
                    bossTick = 0;
                }
                break;
            }
            return;
        }
        if(bossPhase == 8)
        {
            controllable = false;
            if(player.isOffScreen())
            {
                gameState = 13;
                return;
            }
            player.velY = -8;
            player.velX = 0;
            player.move();
            return;
        }
        // stageModes[difficulty] picks the same per-stage routine here as in the entry switch
        // above.
        switch(stageModes[stageIndex])
        {
        case 0:
            updateBoss0();
            break;

        case 1:
            updateBoss1();
            break;

        case 2:
            updateBoss2();
            break;

        case 3:
            updateBoss3();
            break;

        case 4:
            updateBoss4();
            break;
        }
    }

    private void updateBoss0Parts() {
        Sprite[] group = spriteGroups[7];
        for (int i = 1; i < spriteCounts[7]; i++) {
            // Each part i from 1 on sits at the boss plus the pair boss0Offsets[2i], boss0Offsets[2i+1];
            // entry 0 is not placed here.
            group[i].posX = boss.posX + boss0Offsets[i << 1];
            group[i].posY = boss.posY + boss0Offsets[(i << 1) + 1];
        }
        group[8].nextFrame();
        group[9].nextFrame();
        int frame;
        // Direction to the player is clamped to 6..10. headingFrames holds a frame, transform pair per
        // direction, e.g. direction 7 reads entries 14 and 15.
        if ((frame = group[10].directionTo(player)) > 10) {
            frame = 10;
        } else if (frame < 6) {
            frame = 6;
        }
        group[10].frameIndex = headingFrames[frame << 1];
        group[10].transform = headingFrames[(frame << 1) + 1];
        // Mask 0x2f leaves out bit 4, so this matches phases 0, 2, 4, 16, 18 and 20 of each
        // 64-frame cycle: six shots per cycle.
        if (group[4].health > 0 && ((frameCounter & 0x2f) == 0 || (frameCounter & 0x2f) == 2 || (frameCounter & 0x2f) == 4)) {
            spawnShot(23, group[4].centerX(), group[4].posY + group[4].height, 0, 4);
        }
        if (group[10].health > 0) {
            // Three-way spread at directions frame-1..frame+1 on phase 0. Difficulty 1 adds a
            // volley at phase 3, difficulty 2 another at phase 6.
            if ((frameCounter & 0x3f) == 0) {
                for (int i = -1; i < 2; i++) {
                    Sprite sprite;
                    if ((sprite = spawnShot(23, group[10].centerX(), group[10].centerY(), 0, 0)) != null) {
                        sprite.setHeading(frame + i, 4);
                    }
                }
            }
            if ((frameCounter & 0x3f) == 3 && difficulty >= 1) {
                for (int i = -1; i < 2; i++) {
                    Sprite sprite;
                    if ((sprite = spawnShot(23, group[10].centerX(), group[10].centerY(), 0, 0)) != null) {
                        sprite.setHeading(frame + i, 4);
                    }
                }
            }
            if ((frameCounter & 0x3f) == 6 && difficulty == 2) {
                for (int i = -1; i < 2; i++) {
                    Sprite sprite;
                    if ((sprite = spawnShot(23, group[10].centerX(), group[10].centerY(), 0, 0)) != null) {
                        sprite.setHeading(frame + i, 4);
                    }
                }
            }
        }
        if (boss0Form >= 1) {
            // For the first 15 frames of each cycle parts 6 and 7 show frame 1 and the side parts
            // 8 and 9 may fire; otherwise both show frame 0.
            if ((frameCounter & 0x3f) < 15) {
                group[7].frameIndex = 1;
                group[6].frameIndex = 1;
                // Pattern is picked once per cycle at phase 0: a random byte under 128 chooses the
                // fanned spread, otherwise aimed shots.
                if ((frameCounter & 0x3f) == 0) {
                    if (nextRandomByte() < 128) {
                        bossPatterns[0] = 0;
                    } else {
                        bossPatterns[0] = 1;
                    }
                }
                int leftAlive = 0;
                int rightAlive = 0;
                if (group[8].health > 0) {
                    leftAlive = 1;
                }
                if (group[9].health > 0) {
                    rightAlive = 1;
                }
                if (bossPatterns[0] == 0) {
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
                group[7].frameIndex = 0;
                group[6].frameIndex = 0;
            }
        }
        // Group 7 positions are reset from the boss at the top of every call, so the shifts of
        // parts 2 and 3 below are offsets for this frame only and never add up. The halves open
        // over phases 0..5, stay 6 px apart through phase 30, close over 31..37 and sit shut from
        // 38 to 63.
        if (boss0Form >= 2) {
            // Once part 5 is dead, the halves stay fully open and all firing below is skipped.
            if (group[5].health == 0) {
                group[2].posX -= 6;
                group[3].posX += 6;
                return;
            }
            if ((frameCounter & 0x3f) > 5 && ((frameCounter & 0x3f) < 31 || (frameCounter & 0x3f) > 37)) {
                if ((frameCounter & 0x3f) < 31) {
                    group[2].posX -= 6;
                    group[3].posX += 6;
                    if ((frameCounter & 0x3f) < 14) {
                        if ((frameCounter & 1) == 0) {
                            group[5].frameIndex = 1;
                            spawnShot(23, group[5].centerX(), group[5].posY + group[5].height, 0, 4);
                            return;
                        }
                        group[5].frameIndex = 0;
                        return;
                    }
                    if ((frameCounter & 0x3f) > 19 && (frameCounter & 0x3f) < 28) {
                        if ((frameCounter & 1) == 0) {
                            group[5].frameIndex = 1;
                            Sprite sprite;
                            if ((sprite = spawnShot(23, group[5].centerX(), group[5].posY + group[5].height, 0, 0)) != null) {
                                sprite.aimAt(player, 4);
                                return;
                            }
                        } else {
                            group[5].frameIndex = 0;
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
                group[2].posX -= step;
                group[3].posX += step;
                // On opening, part 5 gets back the hp saved in boss0SavedHealth.
                if ((frameCounter & 0x3f) == 5) {
                    group[5].health = boss0SavedHealth;
                    return;
                }
                // On closing, the hp is parked in boss0SavedHealth and part 5 set to -1. That value fails
                // every hp > 0 check and the hp == 0 check, so part 5 can't be hit or counted dead
                // while shut. 50 is used when it was already -1.
                if ((frameCounter & 0x3f) == 31) {
                    boss0SavedHealth = group[5].health == -1 ? 50 : group[5].health;
                    group[5].health = -1;
                    return;
                }
            }
        }
    }

    private void resolveCollisions() {
        // Melee pass only for player kind 3 while firing and not charging, with controllable set, and on 13
        // of every 16 frames (phases 0..12). Each target is tested against two areas from the
        // laserStrips row for shotLevel and loses 3 hp per frame while touched.
        if (player.kind == 3 && firing && !charging && (frameCounter & 0xf) < 13 && controllable) {
            for (int i = spriteCounts[1] - 1; i >= 0; i--) {
                Sprite sprite;
                if ((sprite = spriteGroups[1][i]).overlapsRect(player.posX + laserStrips[shotLevel][0], 0, laserStrips[shotLevel][1], player.centerY())
                        || sprite.overlapsRect(player.posX + laserStrips[shotLevel][2], 0, laserStrips[shotLevel][3], player.centerY())) {
                    sprite.health -= 3;
                    // Hit effect is limited to phase 3 of each 16 frames and only while detail is
                    // positive.
                    if (detail > 0 && (frameCounter & 0xf) == 3) {
                        spawnEffect(15, sprite.centerX(), sprite.centerY(), sprite.velX, sprite.velY);
                    }
                }
            }
            for (int i = spriteCounts[10] - 1; i >= 0; i--) {
                Sprite sprite;
                // Sprites of kind enemyImageBase + 17 can't be hit until their frame reaches 5.
                if (((sprite = spriteGroups[10][i]).kind != enemyImageBase + 17 || sprite.frameIndex >= 5) && (sprite.overlapsRect(player.posX + laserStrips[shotLevel][0], 0, laserStrips[shotLevel][1], player.centerY())
                        || sprite.overlapsRect(player.posX + laserStrips[shotLevel][2], 0, laserStrips[shotLevel][3], player.centerY()))) {
                    sprite.health -= 3;
                    if (detail > 0 && (frameCounter & 0xf) == 3) {
                        spawnEffect(15, sprite.centerX(), sprite.centerY(), sprite.velX, sprite.velY);
                    }
                }
            }
            for (int i = spriteCounts[6] - 1; i >= 0; i--) {
                Sprite sprite;
                if ((sprite = spriteGroups[6][i]).overlapsRect(player.posX + laserStrips[shotLevel][0], 0, laserStrips[shotLevel][1], player.centerY())
                        || sprite.overlapsRect(player.posX + laserStrips[shotLevel][2], 0, laserStrips[shotLevel][3], player.centerY())) {
                    sprite.health -= 3;
                    if (detail > 0 && (frameCounter & 0xf) == 3) {
                        spawnEffect(15, sprite.centerX(), sprite.centerY(), sprite.velX, sprite.velY);
                    }
                }
            }
            // Group 7 parts are hit only in gameState 12, only while hp > 0, and through
            // damageBoss instead of direct hp.
            if (gameState == 12) {
                for (int i = spriteCounts[7] - 1; i >= 0; i--) {
                    Sprite sprite;
                    if (((sprite = spriteGroups[7][i]).overlapsRect(player.posX + laserStrips[shotLevel][0], 0, laserStrips[shotLevel][1], player.centerY())
                            || sprite.overlapsRect(player.posX + laserStrips[shotLevel][2], 0, laserStrips[shotLevel][3], player.centerY())) && sprite.health > 0) {
                        damageBoss(i, 3);
                        if (detail > 0 && (frameCounter & 0xf) == 3) {
                            spawnEffect(15, sprite.centerX(), sprite.centerY(), sprite.velX, sprite.velY);
                        }
                    }
                }
            }
        }
        // Player shots: each moves, then is tested against groups 1, 10, 6 and, in gameState 12, 7 in
        // that order. The first hit takes the shot's hp as damage and removes the shot, so one
        // shot never damages two targets. Walks backwards because entries are removed inside the
        // loop.
        for (int i = spriteCounts[3] - 1; i >= 0; i--) {
            Sprite sprite;
            (sprite = spriteGroups[3][i]).nextFrame();
            sprite.move();
            if (!sprite.isOffScreen()) {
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
                                        target.health -= sprite.health;
                                        if (detail > 0) {
                                            spawnEffect(15, sprite.centerX(), sprite.centerY(), target.velX, target.velY);
                                        }
                                        removeSprite(3, i);
                                        break search;
                                    }
                                }
                                if (gameState == 12) {
                                    for (int n = spriteCounts[7] - 1; n >= 0; n--) {
                                        Sprite target = spriteGroups[7][n];
                                        if (sprite.collidesWith(target) && target.health > 0) {
                                            damageBoss(n, sprite.health);
                                            if (detail > 0) {
                                                spawnEffect(15, sprite.centerX(), sprite.centerY(), target.velX, target.velY);
                                            }
                                            removeSprite(3, i);
                                            break;
                                        }
                                    }
                                }
                                break search;
                            }
                            if (((other = spriteGroups[10][m]).kind != enemyImageBase + 17 || other.frameIndex >= 5) && sprite.collidesWith(other)) {
                                break;
                            }
                            m--;
                        }
                        other.health -= sprite.health;
                        if (detail > 0) {
                            spawnEffect(15, sprite.centerX(), sprite.centerY(), other.velX, other.velY);
                        }
                        removeSprite(3, i);
                        break;
                    }
                    Sprite other = spriteGroups[1][j];
                    if (sprite.collidesWith(other)) {
                        other.health -= sprite.health;
                        if (detail > 0) {
                            spawnEffect(15, sprite.centerX(), sprite.centerY(), other.velX, other.velY);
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
        // Enemy shots: specialTimer or invulnerableTime above zero keeps the player from being hit. A
        // hit sets player hp to 0 and consumes the shot; once hp is 0, shots pass through.
        for (int i = spriteCounts[2] - 1; i >= 0; i--) {
            Sprite sprite;
            (sprite = spriteGroups[2][i]).nextFrame();
            sprite.move();
            if (sprite.isOffScreen()) {
                removeSprite(2, i);
            } else if (specialTimer <= 0 && invulnerableTime <= 0 && sprite.collidesWith(player) && player.health > 0) {
                player.health = 0;
                removeSprite(2, i);
            }
        }
    }

    // Reads one five-char spawn record from the script and creates the sprite it describes.
    private void readSpawnRecord() {
        // Record layout: char 0 high byte is the type (its low byte is the command runScript
        // read). Char 1 low byte is info: bits 4..6 transform, bits 0..3 variant. Chars 2 and 3 are
        // signed x and y. Char 4 holds extra in the high byte, speed in bits 4..7, heading in bits
        // 0..3.
        int type = script[scriptPos] >>> 8;
        scriptPos++;
        int info = script[scriptPos] & 0xff;
        scriptPos++;
        short x = (short) script[scriptPos];
        scriptPos++;
        short y = (short) script[scriptPos];
        scriptPos++;
        int extra = script[scriptPos] >>> 8;
        int heading = script[scriptPos] & 0xf;
        int speed = script[scriptPos] >>> 4 & 0xf;
        scriptPos++;
        // All five chars are consumed before any early return, so a skipped spawn keeps scriptPos
        // on the next entry.
        int health = enemyHealth[type];
        // Difficulty 0 halves health unless it is 1 or less, e.g. 5 becomes 2; difficulty 2 doubles
        // it.
        if (difficulty == 0) {
            if (health > 1) {
                health >>= 1;
            }
        } else if (difficulty == 2) {
            health <<= 1;
        }
        // Chain heads: at most 5, speed shifted by difficulty - 1, e.g. difficulty 0 gives speed -
        // 1. chainCount advances only once the tail exists too.
        if (isChainHead[type]) {
            if (chainCount == 5) {
                return;
            }
            Sprite sprite;
            if ((sprite = spawnGroundUnit(type, health, x, y, heading, speed + difficulty - 1)) != null) {
                sprite.transform = info >>> 4 & 7;
                sprite.setParam(0, info & 0xf);
                sprite.setParam(2, 0);
                sprite.setParam(1, 0);
                sprite.setParam(3, 0);
                sprite.setParam(4, extra);
                chainHeads[chainCount] = sprite;
                Sprite link;
                if ((link = spawnLink(chainTailKinds[type], health, x, y, heading, speed + difficulty - 1)) != null) {
                    chainTails[chainCount] = link;
                    chainCount++;
                    return;
                }
            }
        } else if (isCarrier[type]) {
            // At most 2, and only while group 9 holds 4 or fewer. Count advances even if a link
            // fails, which leaves that carrierLinks slot unchanged.
            if (carrierCount == 2 || spriteCounts[9] + 2 > 6) {
                return;
            }
            Sprite sprite;
            if ((sprite = spawnGroundUnit(type, health, x, y, heading, speed)) != null) {
                sprite.transform = info >>> 4 & 7;
                sprite.setParam(0, info & 0xf);
                sprite.setParam(2, 0);
                sprite.setParam(1, 0);
                sprite.setParam(3, 0);
                sprite.setParam(4, extra);
                carriers[carrierCount] = sprite;
                Sprite link;
                if ((link = spawnLink(16, health, x, y, heading, speed)) != null) {
                    carrierLinks[carrierCount << 1] = link;
                }
                Sprite link2;
                if ((link2 = spawnLink(16, health, x, y, heading, speed)) != null) {
                    carrierLinks[(carrierCount << 1) + 1] = link2;
                }
                carrierCount++;
                return;
            }
        } else if (isGroundUnit[type]) {
            Sprite sprite;
            if ((sprite = spawnGroundUnit(type, health, x, y, heading, speed)) != null) {
                sprite.transform = info >>> 4 & 7;
                sprite.setParam(0, info & 0xf);
                sprite.setParam(2, 0);
                sprite.setParam(1, 0);
                sprite.setParam(3, 0);
                sprite.setParam(4, extra);
                return;
            }
        } else {
            // Type 18 sets the anchor: heading 1 takes its y, any other heading its x. The anchor
            // is set even when no sprite spawns.
            if (type == 18) {
                Sprite sprite;
                if ((sprite = spawnGroundUnit(type, health, x, y, heading, speed)) != null) {
                    sprite.transform = info >>> 4 & 7;
                    sprite.setParam(0, info & 0xf);
                    sprite.setParam(2, 0);
                    sprite.setParam(1, 0);
                    sprite.setParam(3, 0);
                    sprite.setParam(4, extra);
                }
                anchorMode = heading;
                if (heading == 1) {
                    anchorX = y;
                    return;
                }
                anchorX = x;
                return;
            }
            Sprite sprite;
            // Only chain heads and these plain enemies get the difficulty-shifted speed.
            if ((sprite = spawnEnemy(type, health, x, y, heading, speed + difficulty - 1)) != null) {
                sprite.transform = info >>> 4 & 7;
                sprite.setParam(0, info & 0xf);
                sprite.setParam(2, 0);
                sprite.setParam(1, 0);
                sprite.setParam(3, 0);
                sprite.setParam(4, extra);
            }
        }
    }

    private void runScript() {
        stageFrames++;
        // scriptClock moves by scrollStep each frame; an entry fires once its timestamp is no more
        // than scriptClock.
        scriptClock -= scrollStep;
        // Needs at least two chars left: a timestamp and a command.
        if (scriptPos >= script.length - 1) {
            return;
        }
        while (scriptPos < script.length - 1) {
            // Entries are a timestamp then a command. The first entry not yet due ends this
            // frame's pass, so entries must be in time order.
            if (script[scriptPos] > scriptClock) {
                return;
            }
            scriptPos++;
            char command;
            switch ((command = script[scriptPos]) & 0xff) {
                case 1:
                    {
                        // Command 1: the high byte picks a 4-byte record in scrollSpeeds, e.g. 3
                        // gives base 12; its first two bytes become scrollStepX and scrollStep.
                        int base = script[scriptPos] >>> 8 << 2;
                        scriptPos++;
                        scrollStepX = scrollSpeeds[base];
                        scrollStep = scrollSpeeds[base + 1];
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
        // Layout pass: stores the text length in laidOutLength, resets the line and colour tables
        // and counts lines from 0.
        if (storeLines) {
            this.laidOutLength = end;
            pos = 0;
            lineStart = 0;
        } else {
            lineStart = pos = lineStarts[start];
        }
        int lineWidth = 0;
        // E.g. height 80 with lineHeight 16 shows 5 lines.
        int visibleLines = height / lineHeight;
        int line = storeLines ? 0 : start;
        if (!storeLines) {
            // Drawing stops at the first line past the window, bounded by the total line count
            // kept in lineCount by the last layout.
            end = Math.min(lineStarts[Math.min(lineCount, start + Math.min(lineCount, visibleLines))], end);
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
            int lineY = drawY + lineHeight * (line - start);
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
                graphics.setColor(textColors[chars[pos] - 97]);
                lineStart = pos + 1;
                if (storeLines) {
                    colorChanges[colorChanges[colorChanges.length - 1] << 1] = pos;
                    colorChanges[(colorChanges[colorChanges.length - 1] << 1) + 1] = textColors[chars[pos] - 97];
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
                graphics.drawChars(chars, lineStart, pos - lineStart, drawX, drawY + lineHeight * (line - start), 0);
            }
            line++;
            if (storeLines) {
                lineStarts[line] = pos;
            }
        }
        if (storeLines) {
            // Total lines, used to bound later drawing passes; lineStarts needs room for this
            // count plus one.
            lineCount = line;
        }
    }

    private final void drawText(String s, int start, int drawX, int drawY, int maxWidth, int height) {
        char[] chars;
        int length = (chars = s.toCharArray()).length;
        boolean storeLines;
        // Layout is redone only when the length differs from the last laid-out text or its first
        // 10 chars differ from laidOutStart.
        if ((storeLines = laidOutLength != length || length > 10 && laidOutStart.compareTo(s.substring(0, 10)) != 0) && length > 10) {
            laidOutStart = s.substring(0, 10);
        }
        drawTextLines(chars, length, start, drawX, drawY, maxWidth, height, storeLines);
    }

    private void loadTitleImages() {
        titleImages = new Image[5];
        try {
            // "/tt" holds 5 images, each preceded by its byte size as a short.
            InputStream stream = getClass().getResourceAsStream("/tt");
            byte[] data = null;
            for (int i = 0; i < 5; i++) {
                short size = readShort(stream);
                // One buffer is reused and only grown for a larger image.
                if (data == null || data.length < size) {
                    data = new byte[size];
                }
                new DataInputStream(stream).readFully(data, 0, size);
                titleImages[i] = Image.createImage(data, 0, size);
            }
            stream.close();
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    private void loadUiImages() {
        uiImages = new Image[16];
        try {
            // "/ui" holds 16 images in the same size-prefixed form.
            InputStream stream = getClass().getResourceAsStream("/ui");
            byte[] data = null;
            for (int i = 0; i < 16; i++) {
                short size = readShort(stream);
                if (data == null || data.length < size) {
                    data = new byte[size];
                }
                new DataInputStream(stream).readFully(data, 0, size);
                uiImages[i] = Image.createImage(data, 0, size);
            }
            stream.close();
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }


    private void loadPlayImages() {
        playImages = new Image[13];
        int length = 0;

        try {
            // The resource holds 13 records, each a 16-bit length followed by that many bytes of
            // encoded image. The buffer only grows, and createImage reads just the first length
            // bytes, so leftover bytes from a longer record are ignored.
            InputStream stream = getClass().getResourceAsStream("/sad");
            byte[] data = null;
            for (int n = 0; n < 13; n++) {
                length = readShort(stream);
                if (data == null || data.length < length)
                    data = new byte[length];
                new DataInputStream(stream).readFully(data, 0, length);
                playImages[n] = Image.createImage(data, 0, length);
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadSelectImages() {
        selectImages = new Image[5];
        try {
            InputStream stream = getClass().getResourceAsStream("/sel");
            byte[] data = null;
            for (int i = 0; i < 5; i++) {
                int length = readShort(stream);
                // A fresh buffer per record, with gc after each image, keeps peak memory low. Any
                // exception leaves the remaining entries null.
                data = new byte[length];
                new DataInputStream(stream).readFully(data, 0, length);
                selectImages[i] = Image.createImage(data, 0, data.length);
                showProgress(5 * i, true);
                System.gc();
            }
            stream.close();
        } catch (Exception ex) {

        }
    }

    // little-endian 16-bit value
    private static short readShort(InputStream s)
            throws IOException {
        // Little-endian: bytes 0x34 then 0x12 give 0x1234. The result is signed, so stored lengths
        // must stay below 32768. At end of stream both reads return -1 and the result is -1.
        return (short)((s.read() & 255) | ((s.read() << 8) & 65280));
    }



    // little-endian 32-bit value
    private static int readInt(InputStream s)
            throws IOException {
        // Little-endian: bytes 01 02 03 04 give 0x04030201.
        return ((s.read() & 255) | ((s.read() << 8) & 65280) | ((s.read() << 16) & 16711680) | ((s.read() << 24) & -16777216));
    }

    private void controlMusic(boolean start) {
        // Only stages 0 to 4 have music, and after closeMusic the null player makes this a no-op.
        if ((stageIndex < 0) || (stageIndex >= 5) || (musicPlayer == null)) {
            return;
        }
        try {
            if (start) {
                // Start and stop are only called from the state where they apply.
                if (musicPlayer.getState() == Player.PREFETCHED) {
                    musicPlayer.start();
                }
            } else if (musicPlayer.getState() == Player.STARTED) {
                musicPlayer.stop();
            }
        } catch (Exception ex) {
        }
    }

    private final void closeMusic() {
        if (musicPlayer == null)
            return;
        // The player is stopped before it is closed. The stream it was created from is closed
        // afterwards, because the player does not own it here.
        controlMusic(false);
        musicPlayer.close();
        try {
            musicStream.close();
        } catch (Exception ex) {
        }
        musicPlayer = null;
        musicStream = null;
    }

    private final void loadStage(int stage) {
        // Old buffers and images are released before anything new is allocated, so both stages
        // never occupy the heap at once.
        releaseStage();
        releaseImages();
        createSmallSpriteGroups();
        // Font images survive a stage change only while the player type is 3.
        if (player.kind != 3) {
            laserImages = null;
        } else if (laserImages == null) {
            loadListImages();
            laserImages = listImages;
        }
        System.gc();
        exhaustSpawned = false;
        charging = false;
        chargeFull = false;
        stageFrames = 0;
        try {
            stageIndex = stage;
            showProgress(0, true);
            mapBuffer = Image.createImage(128, 144);
            mapGraphics = mapBuffer.getGraphics();
            InputStream stream = getClass().getResourceAsStream("/s" + stage);
            int paletteSize = stream.read() & 0xFF;
            int[] palette = new int[paletteSize];
            for (int i = 0; i < paletteSize; i++) {
                // Each palette byte is shifted into 12 bits, for example 0x5A becomes 0x5A0.
                palette[i] = 0xFFF & stream.read() << 4;
            }
            int[] tileColorMapA = new int[paletteSize];
            int[] tileColorMapB = new int[paletteSize];
            for (int i = 0; i < tileColorMapA.length; i++) {
                // -1 marks a tile index no layer uses. loadTiles builds images only for indices
                // that get a palette entry below.
                tileColorMapA[i] = -1;
                tileColorMapB[i] = -1;
            }
            showProgress(5, true);
            // The alpha byte is forced to 0xFF, so the background is always opaque.
            backgroundColor = 0xFF000000 | readInt(stream);
            mapColumns = readShort(stream);
            maskWidth = readShort(stream);
            maskHeight = readShort(stream);
            // Mask layer is maskWidth columns by maskHeight rows, stored row-major with
            // maskWidth as the stride.
            maskTiles = new byte[maskWidth * maskHeight];
            maskTransforms = new short[maskWidth * maskHeight];
            for (int i = 0; i < maskHeight; i++) {
                for (int j = 0; j < maskWidth; j++) {
                    maskTiles[i * maskWidth + j] = ((byte) stream.read());
                    tileColorMapB[(maskTiles[i * maskWidth + j] & 0xFF)] = palette[(maskTiles[i * maskWidth + j] & 0xFF)];
                }
            }
            showProgress(10, true);
            for (int i = 0; i < maskHeight; i++) {
                for (int j = 0; j < maskWidth; j++) {
                    // The transform byte is read as signed, so it must be 0 to 127 to index
                    // transforms.
                    maskTransforms[i * maskWidth + j] = ((short) transforms[(byte) stream.read()]);
                }
            }
            showProgress(20, true);
            mapWidth = readShort(stream);
            mapHeight = readShort(stream);
            // Level layer is mapWidth columns by mapHeight rows, laid out like the mask
            // layer.
            mapTiles = new byte[mapWidth * mapHeight];
            mapTransforms = new short[mapWidth * mapHeight];
            for (int i = 0; i < mapHeight; i++) {
                for (int j = 0; j < mapWidth; j++) {
                    mapTiles[(i * mapWidth + j)] = ((byte) stream.read());
                    tileColorMapA[(mapTiles[(i * mapWidth + j)] & 0xFF)] = palette[(mapTiles[(i * mapWidth + j)] & 0xFF)];
                }
            }
            showProgress(25, true);
            for (int i = 0; i < mapHeight; i++) {
                for (int j = 0; j < mapWidth; j++) {
                    mapTransforms[(i * mapWidth + j)] = ((short) transforms[(byte) stream.read()]);
                }
            }
            showProgress(30, true);
            int nameCount = readShort(stream);
            script = new char[nameCount];
            for (int i = 0; i < nameCount; i++) {
                script[i] = ((char) readShort(stream));
            }
            stream.close();
            // mark which images of "/i" this stage needs
            for (int i = 0; i < loadMask.length; i++) {
                loadMask[i] = false;
            }
            loadMask[player.kind] = true;
            loadMask[leftArm.kind] = true;
            for (int i = 0; i < stageEffects.length; i++) {
                loadMask[(effectImageBase + i)] = stageEffects[i];
            }
            loadMask[(effectImageBase + 1 + player.kind)] = true;
            if (leftArm.kind == 6) {
                loadMask[(effectImageBase + 5)] = true;
            }
            if (stageModes[stageIndex] == 4) {
                loadMask[(effectImageBase + 11)] = true;
            }
            for (int i = 0; i < stageEnemyImages[stageIndex].length; i++) {
                loadMask[stageEnemyImages[stageIndex][i]] = true;
            }
            for (int i = pickupImageBase; i < loadMask.length; i++) {
                loadMask[i] = true;
            }
            for (int i = 0; i < shotImageSets[player.kind].length; i++) {
                loadMask[(shotImageBase + shotImageSets[player.kind][i])] = true;
            }
            for (int i = 0; i < shotImageSets[leftArm.kind].length; i++) {
                loadMask[(shotImageBase + shotImageSets[leftArm.kind][i])] = true;
            }
            InputStream imageStream = getClass().getResourceAsStream("/i");
            // The first 2048 bytes (512 ints) of "/i" are skipped before the image records.
            for (int i = 0; i < 512; i++) {
                readInt(imageStream);
            }
            loadImages(imageStream, loadMask);
            imageStream.close();
            showProgress(80, true);
            InputStream tileStream = getClass().getResourceAsStream("t");
            loadTiles(tileStream, tileColorMapA, tileColorMapB);
            tileStream.close();
            scriptPos = 0;
            scriptClock = 0;
            scrollX = 0;
            // The view starts at the bottom of the map, 116 pixels high: 100 rows give 1600 - 116
            // = 1484.
            scrollY = (mapHeight << 4) - 116;
            layer2X = 0;
            layer2Y = (mapHeight << 4) - 116;
            ringRow = 0;
            // Row threshold for the ring buffer, which is 144 pixels (9 rows) tall.
            nextRowY = (mapHeight << 4) - 144;
            controllable = true;
            player.setPosition(64, 76);
            clearSpriteGroups();
            showProgress(95, true);
            layer2Y = 0;
            invulnerableTime = 80;
            musicStream = getClass().getResourceAsStream("/" + stageIndex + ".mid");
            musicPlayer = Manager.createPlayer(musicStream, "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            // A loop count of -1 repeats the music indefinitely. It only starts now when musicOn
            // is set.
            musicPlayer.setLoopCount(-1);
            if (musicOn) {
                musicPlayer.start();
            }
            if (stageIndex == 4) {
                bossStage = -1;
            }
            mapDirty = true;
            chargeReleased = false;
            createSpriteGroups();
            loadPlayImages();
            showProgress(100, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadTiles(InputStream stream, int[] levelIndex, int[] maskIndex)
            throws Exception {
        int count = stream.read() & 0xFF;
        tileImages = new Image[count];
        maskTileImages = new Image[count];
        int[] pixels = new int[256];
        int[] packed = new int[256];
        for (int tile = 0; tile < count; tile++) {
            // Each tile record is 128 bytes and expands to 256 ints, one 16x16 image. Records are
            // read even for unused tiles so the stream stays aligned.
            for (int k = 0; k < 128; k++) {
                packed[k] = stream.read();
            }
            if (levelIndex[tile] >= 0) {
                // Level tiles are opaque over the background color. Mask tiles below get alpha and
                // a zero fill.
                decodeTile(packed, pixels, levelIndex[tile], backgroundColor, imagePalette);
                tileImages[tile] = Image.createRGBImage(pixels, 16, 16, false);
            }
            if (maskIndex[tile] >= 0) {
                decodeTile(packed, pixels, maskIndex[tile], 0, imagePalette);
                maskTileImages[tile] = Image.createRGBImage(pixels, 16, 16, true);
            }
        }
    }

    private void updateScrolling() {
        // Once state 12 is reached the map stops scrolling. Only animOffset cycles 0, 4, 8, 12 for
        // animated stage modes while phase is below 5.
        if (gameState == 12) {
            if ((animatedStages[stageModes[stageIndex]]) && (bossPhase < 5)) {
                animOffset += 4;
                if (animOffset >= 16) {
                    animOffset = 0;
                }
            }
            return;
        }
        scrollX += scrollStepX;
        scrollY += scrollStep;
        layer2X += layer2StepX;
        layer2Y += layer2StepY;
        // reached the top of the map: free unneeded images and switch to state 12
        if (scrollY <= 0 && gameState != 12) {
            spriteCounts[1] = 0;
            spriteCounts[10] = 0;
            spriteCounts[9] = 0;
            for (int i = 0; i < effectImageBase - enemyImageBase; i++) {
                // Offsets 6, 7, 9 and 17 from enemyImageBase stay loaded because they are still used
                // after the switch.
                if (i != 6 && i != 7 && i != 9 && i != 17) {
                    images[enemyImageBase + i] = null;
                }
            }
            System.gc();
            if (stageModes[stageIndex] >= 0) {
                loadBossImages(stageModes[stageIndex]);
            }
            gameState = 12;
            startBoss(0);
        }
    }

    private final void renderMap() {
        if (mapDirty) {
            mapDirty = false;
            mapGraphics.setColor(backgroundColor);
            // A full redraw starts one row above the row at scrollY - scrollStep.
            int rowStart = ((scrollY - scrollStep >> 4) - 1) * mapWidth;
            for (int y = 0; y < 9; y++) {
                for (int x = 0; x < 8; x++) {
                    // rowStart advances by one per tile, so consecutive rows line up only when
                    // mapWidth is 8. Tile 0 is empty and is filled with the background color.
                    int tile = mapTiles[rowStart] & 255;
                    if (tile == 0) {
                        mapGraphics.fillRect(x << 4, y << 4, tileSize, tileSize);
                    } else {
                        mapGraphics.drawRegion(tileImages[tile], 0, 0, tileSize, tileSize, mapTransforms[rowStart], x << 4, y << 4, 0);
                    }
                    int mask = maskTiles[rowStart] & 255;
                    if (mask != 0) {
                        mapGraphics.drawRegion(maskTileImages[mask], 0, 0, tileSize, tileSize, maskTransforms[rowStart], x << 4, y << 4, 0);
                    }
                    rowStart++;
                }
            }
        }
        // When the view crosses the threshold, the next map row up is drawn into the buffer row at
        // ringRow. That row moves up and wraps to the bottom (8 * tileSize), so the buffer is
        // used as a ring.
        if (scrollY <= nextRowY) {
            nextRowY -= tileSize;
            mapGraphics.setColor(backgroundColor);
            int rowStart = (nextRowY >> 4) * mapWidth;
            ringRow -= tileSize;
            if (ringRow < 0) {
                ringRow = 8 * tileSize;
            }
            // A negative rowStart means the row lies above the top of the map, so nothing is
            // drawn.
            if (rowStart >= 0) {
                for (int i = 0; i < 8; i++) {
                    int tile = mapTiles[rowStart] & 255;
                    if (tile == 0) {
                        mapGraphics.fillRect(i << 4, ringRow, tileSize, tileSize);
                    } else {
                        mapGraphics.drawRegion(tileImages[tile], 0, 0, tileSize, tileSize, mapTransforms[rowStart], i << 4, ringRow, 0);
                    }
                    int mask = maskTiles[rowStart] & 255;
                    if (mask != 0) {
                        mapGraphics.drawRegion(maskTileImages[mask], 0, 0, tileSize, tileSize, maskTransforms[rowStart], i << 4, ringRow, 0);
                    }
                    rowStart++;
                }
            }
        }
        graphics.setClip(0, 0, 128, 116);
        if (gameState == 12) {
            // The buffer is drawn twice, 144 pixels apart, so the wrapped ring covers the
            // 116-pixel view.
            graphics.drawImage(mapBuffer, 0, (0 - ringRow - scrollY) + nextRowY + animOffset, 0);
            graphics.drawImage(mapBuffer, 0, (0 - ringRow - scrollY) + nextRowY + 144 + animOffset, 0);
        } else {
            graphics.drawImage(mapBuffer, 0, 0 - ringRow - scrollY + nextRowY, 0);
            graphics.drawImage(mapBuffer, 0, (0 - ringRow - scrollY) + nextRowY + 144, 0);
        }
    }

    private final void drawShipSelect(int state) {
        if (selectImages == null) {
            loadSelectImages();
        }
        graphics.setColor(COLOR_BLACK);
        graphics.fillRect(0, 0, 128, 116);
        graphics.setColor(2046039);
        for (int i = 2; i < 116; i += 10) {
            graphics.drawLine(0, i, 128, i);
        }
        for (int i = 9; i < 128; i += 10) {
            graphics.drawLine(i, 0, i, 116);
        }
        for (int i = 0; i < 2; i++) {
            graphics.drawImage(selectImages[0], 0, 116 - selectImages[0].getHeight() * (i + 1), 0);
            drawTransformedImage(selectImages[0], 128 - selectImages[0].getWidth(), 116 - selectImages[0].getHeight() * (i + 1), 1);
        }
        graphics.drawImage(selectImages[1], 0, (116 - selectImages[0].getHeight() * 2) - selectImages[1].getHeight(), 0);
        drawTransformedImage(selectImages[1], 128 - selectImages[1].getWidth(), (116 - selectImages[0].getHeight() * 2) - selectImages[1].getHeight(), 1);
        graphics.drawImage(selectImages[2], 64 - selectImages[2].getWidth(), ((116 - selectImages[0].getHeight() * 2) - selectImages[1].getHeight()) - selectImages[2].getHeight(), 0);
        drawTransformedImage(selectImages[2], 64, ((116 - selectImages[0].getHeight() * 2) - selectImages[1].getHeight()) - selectImages[2].getHeight(), 1);
        switch (state) {
            case 0:
                // Slots below shipsUnlocked show a character sprite and the rest show selectImages[4].
                // shipPositions holds an x,y pair per slot.
                for (int i = 0; i < shipsUnlocked; i++) {
                    player.init(i, shipPositions[(i << 1)], shipPositions[((i << 1) + 1)], 0, 0, 1);
                    player.draw(graphics);
                }
                for (int i = 3; i >= shipsUnlocked; i--) {
                    graphics.drawImage(selectImages[4], shipPositions[(i << 1)] - 12, shipPositions[((i << 1) + 1)] - 12, 0);
                }
                // Each cursor arrow is clipped to 4 pixels and shifted by 4 on alternate frames.
                // The right arrow runs in opposite phase, so the two blink alternately.
                graphics.setClip(shipPositions[(cursorIndex << 1)] - 14, shipPositions[((cursorIndex << 1) + 1)] - 13, 4, 26);
                graphics.drawImage(selectImages[3], shipPositions[(cursorIndex << 1)] - 14 - 4 * (frameCounter & 0x1), shipPositions[((cursorIndex << 1) + 1)] - 13, 0);
                graphics.setClip(shipPositions[(cursorIndex << 1)] + 10, shipPositions[((cursorIndex << 1) + 1)] - 13, 4, 26);
                drawTransformedImage(selectImages[3], shipPositions[(cursorIndex << 1)] + 10 - 4 * (1 - (frameCounter & 0x1)), shipPositions[((cursorIndex << 1) + 1)] - 13, 1);
                graphics.setClip(0, 0, 128, 116);
                return;
            case 1:
                player.draw(graphics);
                return;
        }
        if (state == 2) {
            player.draw(graphics);
            leftArm.draw(graphics);
            rightArm.draw(graphics);
            Sprite sprite = spriteGroups[3][0];
            for (int i = 1; i < 5; i++) {
                // The type wraps modulo 5 past cursorIndex: cursorIndex 3 with i 3 gives 6 - 5 =
                // 1, so type 5. Each sprite is drawn mirrored on the right and plain on the left.
                sprite.init(4 + ((cursorIndex + i > 4) ? cursorIndex + i - 5 : cursorIndex + i), 96 + 15 * (i - 1), 38,

                        0, 0, 1);
                sprite.transform = 1;
                sprite.draw(graphics);
                sprite.posX = (23 - 15 * (i - 1));
                sprite.transform = 0;
                sprite.draw(graphics);
            }

            return;
        }
        if (state != 3) {
            return;
        }
        player.draw(graphics);
        leftArm.draw(graphics);
        rightArm.draw(graphics);
    }

    private void loadFrameImages() {
        frameImages = new Image[5];
        int length = 0;

        try {
            InputStream stream = getClass().getResourceAsStream("/f");
            byte[] data = null;
            for (int n = 0; n < 5; n++) {
                length = readShort(stream);
                if (data == null || data.length < length)
                    data = new byte[length];
                new DataInputStream(stream).readFully(data, 0, length);
                frameImages[n] = Image.createImage(data, 0, length);
                showProgress(20 * (1 + n), true);
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    private void loadStageImages() {
        stageImages = new Image[7];
        int length = 0;

        try {
            InputStream stream = getClass().getResourceAsStream("/st");
            byte[] data = null;
            for (int i = 0; i < 7; i++) {
                length = readShort(stream);
                if (data == null || data.length < length)
                    data = new byte[length];
                new DataInputStream(stream).readFully(data, 0, length);
                stageImages[i] = Image.createImage(data, 0, length);
                showProgress(10 * (i + 1), true);
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    private void loadListImages() {
        listImages = new Image[4];
        int length = 0;

        try {
            InputStream stream = getClass().getResourceAsStream("/li");
            byte[] data = null;
            for (int n = 0; n < 4; n++) {
                length = readShort(stream);
                if (data == null || data.length < length)
                    data = new byte[length];
                new DataInputStream(stream).readFully(data, 0, length);
                listImages[n] = Image.createImage(data, 0, length);
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    private void loadOptionImages() {
        optionImages = new Image[3];
        byte[] data;
        int length;

        try {
            InputStream stream = getClass().getResourceAsStream("/op");

            data = null;
            for (int n = 0; n < 3; n++) {
                length = readShort(stream);
                if (data == null || data.length < length)
                    data = new byte[length];
                new DataInputStream(stream).readFully(data, 0, length);
                optionImages[n] = Image.createImage(data, 0, length);
            }

            stream.close();
        } catch (Exception ex) {
        }
    }

    private void drawStageSelect(boolean showNames) {

        if (stageImages == null) {
            loadStageImages();
        }
        graphics.setClip(0, 0, 128, 116);
        drawMenuBackground(false);
        graphics.setClip(10, 10, 26, 10);
        // stageImages[5] is a strip of 7-pixel digits and stageImages[6] a strip of 13-pixel
        // rows. The clip window plus a negative offset selects one digit or row.
        graphics.drawImage(stageImages[5], -25, 10, 0);
        if (!showNames) {
            graphics.setClip(38, 10, 7, 10);
            graphics.drawImage(stageImages[5], 38 - 7 * cursorIndex, 10, 0);
            graphics.setClip(0, 0, 128, 116);
            int offset = 0 + stageModes[cursorIndex];
            graphics.drawImage(stageImages[offset],
                    128 - stageImages[offset].getWidth() >> 1,
                    116 - stageImages[offset].getHeight() >> 1, 0);
            graphics.setClip(73, 13, 64, 13);
            graphics.drawImage(stageImages[6], 73, 13 - cursorIndex * 13, 0);
            graphics.setClip(0, 0, 128, 116);
            // Arrows show only where the cursor can still move left or right.
            if (cursorIndex > 0) {
                graphics.drawImage(frameImages[2], 1, 98, 0);
            }
            if (cursorIndex < stagesUnlocked - 1) {
                drawTransformedImage(frameImages[2], 49, 98, 2);
            }
        } else {
            graphics.setClip(38, 10, 7, 10);

            graphics.drawImage(stageImages[5], 38 - 7 * stageIndex, 10, 0);
            graphics.setClip(63, 13, 64, 13);
            graphics.drawImage(stageImages[6], 63, 13 - stageIndex * 13, 0);
            graphics.setClip(0, 0, 128, 116);


            graphics.setColor(63423);
            drawText(briefings[stageIndex], page, 4, 30, 115, 0x3f);
            if (page > 0) {
                graphics.drawImage(frameImages[2], 1, 98, 0);
            }
            if (page < lineCount - 2) {
                drawTransformedImage(frameImages[2], 49, 98, 2);
            }
        }
    }

	private void drawHighScores(boolean editing) {
		this.graphics.setClip(0, 0, 128, 116);
		this.drawMenuBackground(true);
		this.graphics.setClip(-3, 10, this.uiImages[8].getWidth(), 14);
		this.graphics.drawImage(this.uiImages[9], -3, -41, 0);
		this.graphics.setClip(0, 0, 128, 116);
		if (this.listImages == null) {
			this.loadListImages();
		}

		this.graphics.setClip(84, 16, this.listImages[3].getWidth(), 7);
		// The strip holds one 7 px label per list, and it is scrolled by cursorIndex.
		this.graphics.drawImage(this.listImages[3], 84, 16 - this.cursorIndex * 7, 0);
		this.graphics.setClip(0, 0, 128, 116);

		int row;
		for (row = 0; row < 6; ++row) {
			this.graphics.drawImage(this.frameImages[3], 4, 29 + 14 * row, 0);
			this.drawTransformedImage(this.frameImages[3], 16, 29 + 14 * row, 1);
			this.drawNumber(row + 1, 9, 31 + 14 * row);
			this.drawNumberAligned(this.highScores[this.cursorIndex][row], 124, 31 + 14 * row, true);
			this.graphics.setColor(653306);
			this.graphics.drawLine(22, 41 + 14 * row, 128, 41 + 14 * row);
			// The row being edited is drawn separately below
			if (!editing || this.nameRank != row) {
				for (int column = 0; column < 4; ++column) {
					// Each list holds 6 rows of 4 cells at (row << 2) + column. A cell value v
					// shifts the strip left by 10*v px, choosing the v-th 10 px frame.
					if (this.highScoreNames[this.cursorIndex][(row << 2) + column] > 0) {
						this.graphics.setClip(24 + column * 10, 30 + 14 * row, 10, 8);
						this.graphics.drawImage(this.listImages[2], 24 + 10 * (column - this.highScoreNames[this.cursorIndex][(row << 2) + column]), 30 + 14 * row, 0);
						this.graphics.setClip(0, 0, 128, 116);
					}
				}
			}
		}

		if (editing) {
			// The edited row shows only the cells before namePos. The cursor cell at
			// namePos uses nameLetter as its frame.
			for (int column = 0; column < this.namePos; ++column) {
				if (this.highScoreNames[this.cursorIndex][(this.nameRank << 2) + column] > 0) {
					this.graphics.setClip(24 + column * 10, 30 + 14 * this.nameRank, 10, 8);
					this.graphics.drawImage(this.listImages[2], 24 + 10 * (column - this.highScoreNames[this.cursorIndex][(this.nameRank << 2) + column]), 30 + 14 * this.nameRank, 0);
					this.graphics.setClip(0, 0, 128, 116);
				}
			}

			// Blinking cell at the current edit position
			if ((this.frameCounter & 7) < 5) {
				this.graphics.setClip(24 + this.namePos * 10, 30 + 14 * this.nameRank, 10, 8);
				this.graphics.drawImage(this.listImages[2], 24 + 10 * (this.namePos - this.nameLetter), 30 + 14 * this.nameRank, 0);
				this.graphics.setClip(0, 0, 128, 116);
			}
		} else {
			// The arrows appear only while another list exists on that side; cursorIndex runs from
			// 0 to 2.
			if (this.cursorIndex > 0) {
				this.drawTransformedImage(this.frameImages[2], 77, 13, 4);
			}

			if (this.cursorIndex < 2) {
				this.drawTransformedImage(this.frameImages[2], 115, 13, 5);
			}
		}

	}

	private void renderFrame() {
		// A pending progressShown skips drawing and flushing for exactly one frame, then clears
		// itself.
		if (this.progressShown) {
			this.progressShown = false;
			return;
		}

		int closeHeight;
		int openHeight;
		int[] clipState;
		switch(this.shownState) {
		case SPLASH:
			this.graphics.setClip(0, 0, 128, 116);
			if (this.splashIndex == 1) {
				this.graphics.setColor(16777215);
			} else {
				this.graphics.setColor(COLOR_BLACK);
			}

			this.graphics.fillRect(0, 0, 128, 116);
			if (this.splashImage != null) {
				// Shift binds looser than subtraction, so this is (128 - width) / 2, which centers
				// the image.
				this.graphics.drawImage(this.splashImage, 128 - this.splashImage.getWidth() >> 1, 116 - this.splashImage.getHeight() >> 1, 0);
			}
			break;
		case TITLE:
			this.drawTitle(this.stateTimer);
			break;
		case MAIN_MENU:
			this.drawMainMenu();
			this.drawSoftKeys(1, 0);
			break;
		case PLAYING:
		case 12:
			clipState = this.saveClipState();
			this.graphics.setClip(0, 0, 128, 116);
			// On odd specialTimer values the map is replaced by a full white fill. The layers are
			// still drawn on top.
			if ((this.specialTimer & 1) == 1) {
				this.graphics.setColor(-1);
				this.graphics.fillRect(0, 0, 128, 116);
			} else {
				this.renderMap();
			}

			this.drawShadows(1);
			this.drawGroup(10);
			this.drawGroup(9);
			this.drawHud();
			this.drawShadows(0);
			this.drawClouds(1);
			this.drawGroup(1);
			if (this.shownState == 12) {
				this.drawBossParts();
			}

			this.drawGroup(6);
			this.drawGroup(3);
			this.drawGroup(8);
			this.drawGroup(2);
			this.drawArmBeams();
			if (this.invulnerableTime > 0) {
				// Above 74 the blink stays off; below that it toggles every frame until the
				// cooldown runs out.
				if (this.invulnerableTime > 74) {
					this.blink = false;
				} else if ((this.invulnerableTime & 1) == 1) {
					this.blink = true;
				} else {
					this.blink = false;
				}
			}

			this.drawPlayer();
			this.drawArms();
			this.drawGroup(5);
			if (this.blink) {
				this.drawSpecial();
			}

			if (this.deathFlashing) {
				this.drawDeathFlash();
			}

			this.drawGroup(4);
			this.drawClouds(0);
			this.restoreClipState(clipState);
			if (this.shownState == PLAYING && this.stageFrames <= 12) {
				this.graphics.setClip(0, 0, 128, 116);
				this.graphics.setColor(COLOR_BLACK);
				// The bars grow from the top and bottom edges, each up to 58 px (half of 116). A
				// stageFrames of 12 gives 0, 6 gives 29, and 0 covers the screen.
				openHeight = (12 - this.stageFrames) * 58 / 12;
				this.graphics.fillRect(0, 0, 128, openHeight);
				this.graphics.fillRect(0, 116 - openHeight, 128, openHeight);
			}

			this.drawSoftKeys(0, -1);
			break;
		case 6:
			this.drawShipSelect(0);
			this.drawSoftKeys(1, 0);
			break;
		case 7:
			this.drawGameMenu();
			this.drawSoftKeys(1, 0);
			break;
		case 8:
			this.drawTextPage(false, "CopyRight \nSample Games Studio ");
			this.drawSoftKeys(1, 0);
			break;
		case 9:
			this.drawTextPage(true, "Control\uff1a\nleft soft key: GAME MENU\nright soft key: BACK\nkey up/2: UP\nkey down/8: DOWN\nkey left/4: LEFT\nkey right/6: RIGHT\nkey 5: BOMB\nkey 3:  change subplane direction\n7/9: start(stop) fire\n*/#: start(stop) store");
			this.drawSoftKeys(1, 0);
			break;
		case 13:
			if (this.stateTimer > 16) {
				break;
			}

			// Same shutter driven by stateTimer. 8 gives 29 px per bar, and 16 closes the screen.
			closeHeight = 58 * this.stateTimer / 16;
			this.graphics.setColor(COLOR_BLACK);
			this.graphics.fillRect(0, 0, 128, closeHeight);
			this.graphics.fillRect(0, 116 - closeHeight, 128, closeHeight);
			break;
		case 14:
			this.drawCongratulations();
			this.drawSoftKeys(-1, 0);
			break;
		case 16:
			this.graphics.setColor(COLOR_BLACK);
			this.graphics.fillRect(0, 0, 128, 116);
			this.graphics.setColor(16711680);
			this.graphics.drawString("Mission Failed", 128 - this.font.stringWidth("Mission Failed") >> 1, 116 - this.fontHeight >> 1, 0);
			this.drawSoftKeys(-1, 0);
			break;
		case 19:
			this.drawOptions(false);
			this.drawSoftKeys(1, 0);
			break;
		case 20:
			this.drawOptions(true);
			this.drawSoftKeys(1, 0);
			break;
		case 60:
			this.drawShipSelect(2);
			this.drawSoftKeys(1, 0);
			break;
		case 61:
			this.drawShipSelect(1);
			break;
		case 62:
			this.drawStageSelect(false);
			this.drawSoftKeys(1, 0);
			break;
		case 63:
			this.drawStageSelect(true);
			this.drawSoftKeys(1, 0);
			break;
		case 64:
			this.drawHighScores(false);
			this.drawSoftKeys(1, 0);
			break;
		case 65:
			this.drawHighScores(true);
			this.drawSoftKeys(1, 0);
			break;
		case 70:
			this.drawShipSelect(3);
			break;
		default:
			break;
		}

		if (this.fadeState != 0) {
			this.drawFade();
		}

		super.flushGraphics();
	}

	private void drawTextPage(boolean showHelp, String text) {
		// Selects a 17 px row of the title sheet.
		int titleIndex = showHelp ? 5 : 6;
		this.drawMenuBackground(false);
		this.graphics.setClip(-2, 10, this.uiImages[8].getWidth(), 14);
		this.graphics.drawImage(this.uiImages[9], -2, 10 - titleIndex * 17, 0);
		this.graphics.setClip(0, 0, 128, 116);
		this.graphics.setColor(63423);
		this.drawText(text, this.page, 4, 30, 115, 63);
		// page is passed to drawText as its second argument. The arrows show while it is above
		// 0 or below lineCount - 2.
		if (this.page > 0) {
			this.graphics.drawImage(this.frameImages[2], 1, 98, 0);
		}

		if (this.page < this.lineCount - 2) {
			this.drawTransformedImage(this.frameImages[2], 49, 98, 2);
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
			this.heldKeys[1] = true;
			break;
		case -5:
		case 54:
			this.heldKeys[3] = true;
			break;
		case -2:
		case 52:
			this.heldKeys[2] = true;
			break;
		case -1:
		case 50:
			this.heldKeys[0] = true;
			break;
		case 55:
		case 57:
			// While 7 or 9 is held, firing is the opposite of autoFire. Releasing the key restores
			// it to autoFire.
			this.firing = !this.autoFire;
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
			this.heldKeys[1] = false;
			break;
		case -5:
		case 54:
			this.heldKeys[3] = false;
			// Releasing the key at index 3 or index 2 flags an exhaust change and resets strafeTime.
			this.exhaustChanged = true;
			this.strafeTime = 0;
			break;
		case -2:
		case 52:
			this.heldKeys[2] = false;
			this.exhaustChanged = true;
			this.strafeTime = 0;
			break;
		case -1:
		case 50:
			this.heldKeys[0] = false;
			break;
		case 55:
		case 57:
			this.firing = this.autoFire;
			break;
		default:
			break;
		}

		// Any key release marks the game as started.
		this.keyWasReleased = true;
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
			this.drawImageClipped(this.uiImages[6], 5 * digit, 0, 5, 8, x + index * 5, y);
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

		// An extra life every 30000 points
		// Only one life is granted per call, even when a jump crosses several 30000 boundaries.
		// For example, 29900 to 30100 gives one life. Lowering the score never grants one.
		if (newScore > this.score && this.score / 30000 < newScore / 30000) {
			++this.lives;
		}

		this.score = newScore;
	}

	private void addPoints(int points) {
		// Each call adds 100 extra points per difficulty level.
		this.setScore(this.score + points + 100 * this.difficulty);
	}

	private void drawHud() {
		if (this.uiImages == null) {
			this.loadUiImages();
		}

		this.drawNumberAligned(this.score, 126, 2, true);
		this.drawNumber(this.lives, 4, 2);

		for (int life = 0; life < this.bombs; ++life) {
			this.graphics.drawImage(this.uiImages[15], 128 - 20 * (life + 1), 101, 0);
		}

		this.graphics.setClip(0, 0, 128, 116);
		if (this.chargeFull) {
			if ((this.frameCounter & 1) == 0) {
				this.graphics.setColor(16711680);
			} else {
				this.graphics.setColor(16772817);
			}

			this.graphics.fillRect(50, 108, 29, 6);
		} else if (this.chargeReleased) {
			this.graphics.setColor(16711680);
			// Fixed-point scaling of a 0..30 value onto the 29 px bar. A value of 15 gives 3840/30
			// = 128, then 128*29 >> 8 = 14 px.
			this.graphics.fillRect(50, 108, (this.specialTimer << 8) / 30 * 29 >> 8, 6);
		} else if (this.charging) {
			this.graphics.setColor(16711680);
			this.graphics.fillRect(50, 108, (this.charge << 8) / 30 * 29 >> 8, 6);
		}

	}

	private void drawSoftKeys(int leftKey, int rightKey) {
		this.graphics.setClip(0, 0, 128, 116);
		// A value of 0 draws image 4, and 1 draws image 5. Any other value, such as -1, leaves
		// that side empty.
		if (leftKey == 0) {
			this.graphics.drawImage(this.uiImages[4], 2, 116 - this.uiImages[4].getHeight() - 2, 0);
		} else if (leftKey == 1) {
			this.graphics.drawImage(this.uiImages[5], 2, 116 - this.uiImages[5].getHeight() - 2, 0);
		}

		if (rightKey == 1) {
			this.graphics.drawImage(this.uiImages[5], 128 - this.uiImages[5].getWidth() - 2, 116 - this.uiImages[5].getHeight() - 2, 0);
		} else if (rightKey == 0) {
			this.graphics.drawImage(this.uiImages[4], 128 - this.uiImages[4].getWidth() - 2, 116 - this.uiImages[4].getHeight() - 2, 0);
		}

	}

	private void drawOptions(boolean fullMenu) {
		if (this.optionImages == null) {
			this.loadOptionImages();
		}

		this.drawMenuBackground(false);
		this.graphics.setClip(-2, 10, this.uiImages[8].getWidth(), 14);
		this.graphics.drawImage(this.uiImages[9], -2, -58, 0);
		this.graphics.setClip(0, 0, 128, 116);
		int cursorTop = 30;
		int item;
		if (fullMenu) {
			for (item = 0; item < 4; ++item) {
				this.graphics.setClip(10, 30 + 15 * item, 60, 14);
				this.graphics.drawImage(this.optionImages[0], 10, 30 + 1 * item, 0);
			}

			cursorTop += 3;
			this.graphics.setClip(80, 33, 31, 7);
			this.graphics.drawImage(this.optionImages[1], 80, this.musicOn ? 33 : 26, 0);
			this.graphics.setClip(80, 48, 31, 7);
			this.graphics.drawImage(this.optionImages[1], 80, 48 - (2 + this.difficulty) * 7, 0);
			this.graphics.setClip(80, 63, 31, 7);
			this.graphics.drawImage(this.optionImages[1], 80, 63 - (this.autoFire ? 0 : 7), 0);

			// The first detail+1 slots use the first icon frame. The remaining slots up to index 3
			// are drawn from the frame 12 px to the right.
			for (item = 0; item < this.detail + 1; ++item) {
				this.graphics.setClip(80 + item * 12, 78, 12, 12);
				this.graphics.drawImage(this.optionImages[2], 80 + item * 12, 78, 0);
			}

			for (item = 3; item > this.detail; --item) {
				this.graphics.setClip(80 + item * 12, 78, 12, 12);
				this.graphics.drawImage(this.optionImages[2], 80 + (item - 1) * 12, 78, 0);
			}
		} else {
			this.graphics.setClip(10, 45, 60, 14);
			this.graphics.drawImage(this.optionImages[0], 10, 45, 0);
			this.graphics.setClip(80, 45, 31, 7);
			this.graphics.drawImage(this.optionImages[1], 80, this.musicOn ? 45 : 38, 0);
			this.graphics.setClip(10, 60, 60, 14);
			this.graphics.drawImage(this.optionImages[0], 10, 18, 0);

			for (item = 0; item < this.detail + 1; ++item) {
				this.graphics.setClip(80 + item * 12, 60, 12, 12);
				this.graphics.drawImage(this.optionImages[2], 80 + item * 12, 60, 0);
			}

			for (item = 3; item > this.detail; --item) {
				this.graphics.setClip(80 + item * 12, 60, 12, 12);
				this.graphics.drawImage(this.optionImages[2], 80 + (item - 1) * 12, 60, 0);
			}
		}

		this.graphics.setClip(0, 0, 128, 116);
		if ((this.frameCounter & 3) < 2) {
			// The cursor shifts by 2 px every two frames. The short menu starts one 15 px row
			// lower.
			this.drawTransformedImage(this.uiImages[11], 0, cursorTop + 3 + 15 * (this.cursorIndex + (fullMenu ? 0 : 1)), 1);
		} else {
			this.drawTransformedImage(this.uiImages[11], 2, cursorTop + 3 + 15 * (this.cursorIndex + (fullMenu ? 0 : 1)), 1);
		}

	}

	private final void loadImages(InputStream stream, boolean[] loadFlags) throws Exception {
		shipImageBase = 0;
		enemyImageBase = 9;
		short count;
		images = new Image[count = this.readShort(stream)];
		frameWidths = new short[count];
		frameHeights = new short[count];
		imageWidths = new short[count];
		effectImageBase = this.readShort(stream);
		// Four angle values per sprite, stored at index * 4.
		hitBoxes = new int[effectImageBase * 4];
		this.showProgress(30, true);

		int index;
		int paletteOffset;
		int width;
		int height;
		int group;
		int frameWidth;
		for (index = 0; index < effectImageBase; ++index) {
			if (loadFlags[index]) {
				paletteOffset = stream.read() << 4;
				frameWidth = stream.read() & 255;
				hitBoxes[index * 4 + 0] = stream.read() & 255;
				hitBoxes[index * 4 + 1] = stream.read() & 255;
				hitBoxes[index * 4 + 2] = stream.read() & 255;
				hitBoxes[index * 4 + 3] = stream.read() & 255;
				width = stream.read() & 255;
				height = stream.read() & 255;
				frameWidths[index] = (short)frameWidth;
				int[] pixels = new int[width * height];
				decodeImage(stream, pixels, paletteOffset, 0, imagePalette);
				images[index] = Image.createRGBImage(pixels, width, height, true);
				frameHeights[index] = (short)height;
			} else {
				// Skip the header and the packed 4-bit pixel data
				stream.skip(6L);
				stream.skip((stream.read() & 255) * (stream.read() & 255) >> 1);
			}
		}

		this.showProgress(50, true);
		int[] groupSizes = new int[3];

		for (index = 0; index < 3; ++index) {
			groupSizes[index] = this.readShort(stream);
		}

		// Group images continue the same index sequence after the sprites, so loadFlags and images
		// must cover effectImageBase plus all three group sizes.
		index = effectImageBase;

		for (group = 0; group < 3; ++group) {
			for (int member = 0; member < groupSizes[group]; ++member) {
				if (loadFlags[index]) {
					paletteOffset = stream.read() << 4;
					frameWidth = stream.read() & 255;
					width = stream.read() & 255;
					height = stream.read() & 255;
					imageWidths[index] = (short)width;
					frameWidths[index] = (short)frameWidth;
					frameHeights[index] = (short)height;
					int[] pixels = new int[width * height];
					decodeImage(stream, pixels, paletteOffset, 0, imagePalette);
					images[index] = Image.createRGBImage(pixels, width, height, true);
				} else {
					// Group entries have only a palette and a frame id before the size, so only 2
					// bytes are skipped here.
					stream.skip(2L);
					stream.skip((stream.read() & 255) * (stream.read() & 255) >> 1);
				}

				++index;
			}

			this.showProgress(60 + group * 10, true);
		}

		// shotImageBase and pickupImageBase mark where the first and second groups stop in images.
		shotImageBase = effectImageBase + groupSizes[0];
		pickupImageBase = shotImageBase + groupSizes[1];
	}

	private final void loadBossImages(int mode) {
		// Any read or decode failure ends the loop early. Entries already built stay, and later
		// bossImages entries remain null.
		try {
			InputStream stream;
			short count = this.readShort(stream = this.getClass().getResourceAsStream((new StringBuffer("/b")).append(mode).toString()));
			bossImages = null;
			bossFrameWidths = null;
			bossFrameHeights = null;
			bossHitBoxes = null;
			bossImages = new Image[count];
			bossFrameWidths = new short[count];
			bossFrameHeights = new short[count];
			bossHitBoxes = new int[count * 4];

			for (int index = 0; index < count; ++index) {
				int paletteOffset = stream.read() << 4;
				int frameWidth = stream.read() & 255;
				// Rect values are cast to byte, so each one is signed, from -128 to 127.
				bossHitBoxes[index * 4 + 0] = (byte)(stream.read() & 255);
				bossHitBoxes[index * 4 + 1] = (byte)(stream.read() & 255);
				bossHitBoxes[index * 4 + 2] = (byte)(stream.read() & 255);
				bossHitBoxes[index * 4 + 3] = (byte)(stream.read() & 255);
				int width = stream.read() & 255;
				int height = stream.read() & 255;
				bossFrameWidths[index] = (byte)frameWidth;
				int[] pixels = new int[width * height];
				decodeImage(stream, pixels, paletteOffset, 0, imagePalette);
				bossImages[index] = Image.createRGBImage(pixels, width, height, true);
				bossFrameHeights[index] = (short)height;
			}
			stream.close();
		} catch (Exception e) {
		}

	}

	// Each byte holds two 4-bit palette indices; index 0 stands for the empty color.
	private static void decodeImage(InputStream stream, int[] pixels, int paletteOffset, int emptyColor, int[] palette) throws IOException {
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
	 * emptyColor rules as decodeImage.
	 */
	private static void decodeTile(int[] packedData, int[] pixels, int paletteOffset, int emptyColor, int[] palette) throws IOException {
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
		this.gameState = SPLASH;
		this.running = true;
		this.fadeOut();

		try {
			while (this.running) {
				long frameStart = System.currentTimeMillis();
				// The phase is copied before updateState, so a phase change made during the
				// update is drawn from the next frame on.
				this.shownState = this.gameState;
				++this.frameCounter;
				this.updateState();
				this.renderFrame();
				Thread.sleep(10L);

				// Hold each frame for at least 100 ms
				while (System.currentTimeMillis() - frameStart < 100L) {
				}
			}

			CApp.quitApp();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final void showProgress(int percent, boolean barOnly) {
		this.progress = percent;
		// Flushes at once so the bar shows while loading continues on this thread.
		this.progressShown = true;
		this.drawProgress(barOnly);
		super.flushGraphics();
	}

	private final void drawProgress(boolean barOnly) {
		if (barOnly) {
			// The thin bar is not drawn while gameState is SPLASH. At 50 percent it is 64 px wide.
			if (this.gameState == SPLASH) {
				return;
			}

			this.graphics.setClip(0, 114, 128, 2);
			this.graphics.setColor(COLOR_BLACK);
			this.graphics.fillRect(0, 114, 128, 2);
			this.graphics.setColor(3001341);
			int barWidth = this.progress * 128 / 100;
			this.graphics.fillRect(0, 114, barWidth, 2);
		} else {
			this.graphics.setClip(0, 0, 128, 116);
			this.graphics.setColor(COLOR_BLACK);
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

		this.progressShown = false;
	}

	private static void turnActor(int mode, Sprite actor) {
		switch(mode) {
		case 1:
			// Turn to the opposite of six directions
			if (actor.frameIndex < 3) {
				actor.frameIndex += 3;
			} else {
				actor.frameIndex -= 3;
			}
		default:
		}
	}

	private void spawnExhaust() {
		Sprite spawned;
		// Spawn next to the player, offset by its facing
		if ((spawned = this.spawnEffect(this.exhaustOffsets[this.player.kind][0], this.player.centerX() + this.exhaustOffsets[this.player.kind][1], this.player.centerY() + this.exhaustOffsets[this.player.kind][2], 0, 0)) != null) {
			spawned.frameIndex = 0;
		}

		this.exhaustSpawned = true;
	}             // 掉落物类型

    /**
     * Draws overlays onto the play area. Layer 0 draws the 10-pixel frames for the player and
     * group 1 plus the drops. Layer 1 draws group 10. Nothing is drawn while detail is 1 or less,
     * and the clip is restored afterwards.
     */
    private void drawShadows(int layer) {
        if (detail <= 1) {
            return;
        }
        int[] saved = saveClipState();
        switch (layer) {
            case 0: {
                if (blink) {
                    // The clip height is cut so nothing spills below y 116. For example, posY 85
                    // gives a top of 110 and a height of 116 - 110 = 6.
                    graphics.setClip(player.posX + 25, player.posY + 25, 10, player.posY + 25 + 10 > 116 ? 116 - player.posY - 25 : 10);
                    // playImages[0] is a strip of 10-pixel columns. player.kind picks the
                    // column, while group 1 sprites always use column 4 (offset 40).
                    graphics.drawImage(playImages[0], player.posX + 25 - 10 * player.kind, player.posY + 25, 0);
                }
                Sprite[] sprites = spriteGroups[1];
                for (int idx = spriteCounts[1] - 1; idx >= 0; idx--) {
                    // Only kinds up to enemyImageBase + 3 are drawn, and only when the drawn top-left
                    // lies inside the play area.
                    if (sprites[idx].kind <= enemyImageBase + 3 && sprites[idx].posX + 25 < 128 && sprites[idx].posY + 25 < 116) {
                        graphics.setClip(sprites[idx].posX + 25, sprites[idx].posY + 25, 10, sprites[idx].posY + 25 + 10 > 116 ? 116 - sprites[idx].posY - 25 : 10);
                        graphics.drawImage(playImages[0], sprites[idx].posX + 25 - 40, sprites[idx].posY + 25, 0);
                    }
                }
                // Drops use the whole play-area clip because each one is drawn in full.
                graphics.setClip(0, 0, 128, 116);
                for (int idx = 0; idx < cloudCount; idx++) {
                    if (cloudX[idx] + cloudShadowX[cloudType[idx]] < 128 && cloudY[idx] + cloudShadowY[cloudType[idx]] < 116) {
                        graphics.drawImage(playImages[10 + cloudFrame[idx]], cloudX[idx] + cloudShadowX[cloudType[idx]], cloudY[idx] + cloudShadowY[cloudType[idx]], 0);
                    }
                }
                break;
            }
            case 1: {
                Sprite[] sprites = spriteGroups[10];
                for (int idx = 0; idx < spriteCounts[10]; idx++) {
                    // isChainHead is indexed by kind - enemyImageBase, so every kind in group 10 must be
                    // at least enemyImageBase and fall within the table.
                    if (isChainHead[sprites[idx].kind - enemyImageBase] && sprites[idx].posX + 2 < 128 && sprites[idx].posY + 0 + 2 < 116) {
                        // Kind enemyImageBase + 4 uses slot 0 of the clip tables. Every other kind uses
                        // slot 1.
                        int slot = sprites[idx].kind == enemyImageBase + 4 ? 0 : 1;
                        graphics.setClip(sprites[idx].posX + 2, sprites[idx].posY + 0 + 2, treadWidths[slot], treadHeights[slot]);
                        // direction >> 1 holds each animation column for two direction values. For
                        // example, direction 5 shows column 2.
                        graphics.drawImage(playImages[treadImages[slot]], sprites[idx].posX + 2 - (sprites[idx].direction >> 1) * treadWidths[slot], sprites[idx].posY + 0 + 2, 0);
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
    private void drawWreck(int x, int shift) {
        // A negative shift is clamped to zero.
        if (shift < 0) {
            shift = 0;
        }
        if (ringRow + scrollY - nextRowY + shift + 30 < 144) {
            // The clip starts at ringRow, leaving the rows above it to the wrapped copy.
            mapGraphics.setClip(0, ringRow, 128, 144 - ringRow);
            mapGraphics.drawImage(playImages[3], x, ringRow + scrollY - nextRowY + shift, 0);
        } else if (ringRow + scrollY - nextRowY + shift < 144 && ringRow + scrollY - nextRowY + shift + 30 >= 144 && shift + 30 + scrollY - nextRowY < 144) {
            mapGraphics.setClip(0, 0, 128, 144);
            mapGraphics.drawImage(playImages[3], x, ringRow + scrollY - nextRowY + shift, 0);
            mapGraphics.drawImage(playImages[3], x, ringRow + scrollY - nextRowY + shift - 144, 0);
        } else {
            // A band that has fully wrapped is drawn only above ringRow.
            mapGraphics.setClip(0, 0, 128, ringRow);
            mapGraphics.drawImage(playImages[3], x, ringRow + scrollY - nextRowY + shift - 144, 0);
        }
        // This restores the full 128x144 buffer clip so later draws are not cut off.
        mapGraphics.setClip(0, 0, 128, 144);
    }

    private void checkArmBeams() {
        if (leftArm.kind != 4 || !controllable || charging) {
            return;
        }
        boolean hitLeft = false;
        boolean hitRight = false;
        switch (armLevel) {
            case 0:
                // Phase 0 runs a 64-frame cycle. The first beam can hit on frames 3..12 and the
                // second on 35..44, which are the frames where drawArmBeams draws each beam as a glow
                // bar. Phases 1 and 2 shorten the cycle to 32 and 16 frames, and both beams are
                // live at once.
                if ((frameCounter & 63) >= 3 && (frameCounter & 63) <= 12) {
                    hitLeft = true;
                    break;
                }
                if ((frameCounter & 63) >= 35 && (frameCounter & 63) <= 44) {
                    hitRight = true;
                }
                break;
            case 1:
                if ((frameCounter & 31) >= 3 && (frameCounter & 31) <= 12) {
                    hitRight = true;
                    hitLeft = true;
                }
                break;
            case 2:
                if ((frameCounter & 15) >= 3 && (frameCounter & 15) <= 12) {
                    hitRight = true;
                    hitLeft = true;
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
            if (hitLeft) {
                switch (leftArm.transform) {
                    case 0:
                        // A beam strip is 7 pixels wide, the same as the glow bar, centred on the
                        // shooter. It runs from the shooter to the screen edge: edge 0 up to y 0,
                        // edge 2 down to y 116, edge 6 left to x 0, edge 5 right to x 128.
                        if (sprites[idx].overlapsRect(leftArm.centerX() - 3, 0, 7, leftArm.posY)) {
                            hit = true;
                        }
                        break;
                    case 2:
                        if (sprites[idx].overlapsRect(leftArm.centerX() - 3, leftArm.posY + leftArm.height, 7, 116 - leftArm.posY - leftArm.height)) {
                            hit = true;
                        }
                        break;
                    case 6:
                        if (sprites[idx].overlapsRect(0, leftArm.centerY() - 3, leftArm.posX, 7)) {
                            hit = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (hitRight) {
                switch (rightArm.transform) {
                    case 0:
                        if (sprites[idx].overlapsRect(rightArm.centerX() - 3, 0, 7, rightArm.posY)) {
                            hit = true;
                        }
                        break;
                    case 2:
                        if (sprites[idx].overlapsRect(rightArm.centerX() - 3, rightArm.posY + rightArm.height, 7, 116 - rightArm.posY - rightArm.height)) {
                            hit = true;
                        }
                        break;
                    case 5:
                        if (sprites[idx].overlapsRect(rightArm.posX + rightArm.width, rightArm.centerY() - 3, 128 - rightArm.posX - rightArm.width, 7)) {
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
                // While detail is positive, effect 15 spawns at most once per 8 frames, on frames
                // whose low three bits are 3.
                if (detail > 0 && (frameCounter & 7) == 3) {
                    spawnEffectAt(15, sprites[idx]);
                }
            }
        }
        Sprite[] others = spriteGroups[10];
        for (int idx = spriteCounts[10] - 1; idx >= 0; idx--) {
            // Sprites of kind enemyImageBase + 17 are skipped until their frame reaches 5.
            if (others[idx].kind != enemyImageBase + 17 || others[idx].frameIndex >= 5) {
                boolean hit = false;
                if (hitLeft) {
                    switch (leftArm.transform) {
                        case 0:
                            if (others[idx].overlapsRect(leftArm.centerX() - 3, 0, 7, leftArm.posY)) {
                                hit = true;
                            }
                            break;
                        case 2:
                            if (others[idx].overlapsRect(leftArm.centerX() - 3, leftArm.posY + leftArm.height, 7, 116 - leftArm.posY - leftArm.height)) {
                                hit = true;
                            }
                            break;
                        case 6:
                            if (others[idx].overlapsRect(0, leftArm.centerY() - 3, leftArm.posX, 7)) {
                                hit = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (hitRight) {
                    switch (rightArm.transform) {
                        case 0:
                            if (others[idx].overlapsRect(rightArm.centerX() - 3, 0, 7, rightArm.posY)) {
                                hit = true;
                            }
                            break;
                        case 2:
                            if (others[idx].overlapsRect(rightArm.centerX() - 3, rightArm.posY + rightArm.height, 7, 116 - rightArm.posY - rightArm.height)) {
                                hit = true;
                            }
                            break;
                        case 5:
                            if (others[idx].overlapsRect(rightArm.posX + rightArm.width, rightArm.centerY() - 3, 128 - rightArm.posX - rightArm.width, 7)) {
                                hit = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (hit) {
                    others[idx].health--;
                    if (detail > 0 && (frameCounter & 7) == 3) {
                        spawnEffectAt(15, others[idx]);
                    }
                }
            }
        }
        // Group 7 is only hit in phase 12, and only while its health is above zero. Each
        // overlapping beam calls damageBoss separately, so two beams can damage the same sprite
        // twice in one frame.
        if (gameState == 12) {
            Sprite[] extra = spriteGroups[7];
            for (int idx = spriteCounts[7] - 1; idx >= 0; idx--) {
                if (hitLeft) {
                    switch (leftArm.transform) {
                        case 0:
                            if (extra[idx].overlapsRect(leftArm.centerX() - 3, 0, 7, leftArm.posY) && extra[idx].health > 0) {
                                damageBoss(idx, 1);
                            }
                            break;
                        case 2:
                            if (extra[idx].overlapsRect(leftArm.centerX() - 3, leftArm.posY + leftArm.height, 7, 116 - leftArm.posY - leftArm.height) && extra[idx].health > 0) {
                                damageBoss(idx, 1);
                            }
                            break;
                        case 6:
                            if (extra[idx].overlapsRect(0, leftArm.centerY() - 3, leftArm.posX, 7) && extra[idx].health > 0) {
                                damageBoss(idx, 1);
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (hitRight) {
                    switch (rightArm.transform) {
                        case 0:
                            if (extra[idx].overlapsRect(rightArm.centerX() - 3, 0, 7, rightArm.posY) && extra[idx].health > 0) {
                                damageBoss(idx, 1);
                            }
                            break;
                        case 2:
                            if (extra[idx].overlapsRect(rightArm.centerX() - 3, rightArm.posY + rightArm.height, 7, 116 - rightArm.posY - rightArm.height) && extra[idx].health > 0) {
                                damageBoss(idx, 1);
                            }
                            break;
                        case 5:
                            if (extra[idx].overlapsRect(rightArm.posX + rightArm.width, rightArm.centerY() - 3, 128 - rightArm.posX - rightArm.width, 7) && extra[idx].health > 0) {
                                damageBoss(idx, 1);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void drawArmBeams() {
        if (leftArm.kind != 4 || !firing || charging || !controllable) {
            return;
        }
        // Side 1 draws only the first shooter, side 2 only the second, and side 3 both. Side 0
        // draws nothing.
        int side = 0;
        switch (armLevel) {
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
                    drawShotSegment(0, frameCounter & 15, 0, leftArm.transform);
                    return;
                }
                if ((frameCounter & 15) <= 12) {
                    drawShotSegment(1, frameCounter & 1, 0, leftArm.transform);
                    return;
                }
                drawShotSegment(2, (frameCounter & 15) - 13, 0, leftArm.transform);
                return;
            case 2:
                if ((frameCounter & 15) <= 2) {
                    drawShotSegment(0, frameCounter & 15, 1, rightArm.transform);
                    return;
                }
                if ((frameCounter & 15) <= 12) {
                    drawShotSegment(1, frameCounter & 1, 1, rightArm.transform);
                    return;
                }
                drawShotSegment(2, (frameCounter & 15) - 13, 1, rightArm.transform);
                return;
            case 3:
                if ((frameCounter & 15) <= 2) {
                    drawShotSegment(0, frameCounter & 15, 0, leftArm.transform);
                    drawShotSegment(0, frameCounter & 15, 1, rightArm.transform);
                    return;
                }
                if ((frameCounter & 15) <= 12) {
                    drawShotSegment(1, frameCounter & 1, 0, leftArm.transform);
                    drawShotSegment(1, frameCounter & 1, 1, rightArm.transform);
                    return;
                }
                drawShotSegment(2, (frameCounter & 15) - 13, 0, leftArm.transform);
                drawShotSegment(2, (frameCounter & 15) - 13, 1, rightArm.transform);
                break;
            default:
                break;
        }
    }

    /**
     * The part argument picks the stage: 0 charge, 1 glow bar, 2 tail. arm 0 draws from
     * leftArm and any other value from rightArm. The clip is saved and restored, so the
     * caller's clip is unchanged.
     */
    private void drawShotSegment(int part, int column, int arm, int edge) {
        // Images are loaded here on first use because this can run before playImages exists.
        if (leftArm.kind == 4 && playImages == null) {
            loadPlayImages();
        }
        int[] saved = saveClipState();
        switch (part) {
            case 0:
                if (arm == 0) {
                    switch (edge) {
                        case 0:
                            graphics.setClip(leftArm.posX, leftArm.posY - 24, 12, 24);
                            // The charge sheet is laid out in 12-pixel columns. The column picks a
                            // column, and the 12x24 clip shows only that column.
                            graphics.drawImage(playImages[4], leftArm.posX - column * 12, leftArm.posY - 24, 0);
                            break;
                        case 2:
                            graphics.setClip(leftArm.posX, leftArm.posY + leftArm.height, 12, 24);
                            drawTransformedImage(playImages[4], leftArm.posX - column * 12, leftArm.posY + leftArm.height, 2);
                            break;
                        case 6:
                            graphics.setClip(leftArm.posX - 24, leftArm.posY, 24, 12);
                            // For edge 6 the column counts from the far end, (2 - column) * 12, so
                            // column 0 shifts the image up 24 pixels.
                            drawTransformedImage(playImages[4], leftArm.posX - 24, leftArm.posY - (2 - column) * 12, 6);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                switch (edge) {
                    case 0:
                        graphics.setClip(rightArm.posX, rightArm.posY - 24, 12, 24);
                        graphics.drawImage(playImages[4], rightArm.posX - column * 12, rightArm.posY - 24, 0);
                        break;
                    case 2:
                        graphics.setClip(rightArm.posX, rightArm.posY + rightArm.height, 12, 24);
                        drawTransformedImage(playImages[4], rightArm.posX - column * 12, rightArm.posY + rightArm.height, 2);
                        break;
                    case 5:
                        graphics.setClip(rightArm.posX + rightArm.width, rightArm.posY, 24, 12);
                        drawTransformedImage(playImages[4], rightArm.posX + rightArm.width, rightArm.posY - column * 12, 5);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                if (arm == 0) {
                    switch (edge) {
                        case 0:
                            drawGlowBar(leftArm.centerX() - 4, leftArm.posY - 7, 0, column);
                            break;
                        case 2:
                            drawGlowBar(leftArm.centerX() - 4, leftArm.posY + leftArm.height, 8, column);
                            break;
                        case 6:
                            drawGlowBar(leftArm.posX - 7, leftArm.centerY() - 4, 12, column);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                switch (edge) {
                    case 0:
                        drawGlowBar(rightArm.centerX() - 4, rightArm.posY - 7, 0, column);
                        break;
                    case 2:
                        drawGlowBar(rightArm.centerX() - 4, rightArm.posY + rightArm.height, 8, column);
                        break;
                    case 5:
                        drawGlowBar(rightArm.posX + rightArm.width, rightArm.centerY() - 4, 4, column);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                if (arm == 0) {
                    switch (edge) {
                        case 0:
                            graphics.setClip(leftArm.posX + 4, leftArm.posY - 88, 4, 88);
                            // The tail sheet uses 4-pixel columns inside an 88-pixel-long clip,
                            // placed 4 pixels in from the shooter's edge.
                            graphics.drawImage(playImages[5], leftArm.posX + 4 - column * 4, leftArm.posY - 88, 0);
                            break;
                        case 2:
                            graphics.setClip(leftArm.posX + 4, leftArm.posY + leftArm.height, 4, 88);
                            drawTransformedImage(playImages[5], leftArm.posX + 4 - column * 4, leftArm.posY + leftArm.height, 2);
                            break;
                        case 6:
                            graphics.setClip(leftArm.posX - 88, leftArm.posY + 4, 88, 4);
                            drawTransformedImage(playImages[5], leftArm.posX - 88, leftArm.posY + 4 - (2 - column) * 4, 6);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                switch (edge) {
                    case 0:
                        graphics.setClip(rightArm.posX + 4, rightArm.posY - 88, 4, 88);
                        graphics.drawImage(playImages[5], rightArm.posX + 4 - column * 4, rightArm.posY - 88, 0);
                        break;
                    case 2:
                        graphics.setClip(rightArm.posX + 4, rightArm.posY + rightArm.height, 4, 88);
                        drawTransformedImage(playImages[5], rightArm.posX + 4 - column * 4, rightArm.posY + rightArm.height, 2);
                        break;
                    case 5:
                        graphics.setClip(rightArm.posX + rightArm.width, rightArm.posY + 4, 88, 4);
                        drawTransformedImage(playImages[5], rightArm.posX + rightArm.width, rightArm.posY + 4 - column * 4, 5);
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
     * The heading sets the direction: 0 up to y 0, 4 right to x 128, 8 down to y 116, 12 left to x
     * 0. Here x,y is the top-left of a 7x7 cap. With look 0 the bar has three nested layers: a
     * 5-wide bar in 0x0059FF, a 3-wide bar in 0x00FFFF and a 1-pixel core line in 0xFAFFFF. Any
     * other look draws only a 3-wide outer bar and the core line, so alternating look makes the beam
     * pulse.
     */
    private void drawGlowBar(int x, int y, int heading, int look) {
        switch (heading) {
            case 0:
                if (look == 0) {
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
                if (look == 0) {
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
                if (look == 0) {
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
                if (look == 0) {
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
    private void spawnCloud() {
        if (cloudCount < 5) {
            cloudX[cloudCount] = (nextRandomByte() >> 1) - 5;
            cloudY[cloudCount] = -54;
            cloudFrame[cloudCount] = nextRandomByte() % 3;
            // The speed is 2 plus the random value shifted right by 6.
            cloudSpeed[cloudCount] = (nextRandomByte() >> 6) + 2;
            // In phase 12, on stages whose mode is 2, every drop is type 0.
            if (gameState == 12 && stageModes[stageIndex] == 2) {
                cloudType[cloudCount] = 0;
            } else {
                cloudType[cloudCount] = nextRandomByte() >> 7;
            }
            cloudCount++;
        }
    }

    private void moveClouds() {
        // A removed drop is replaced by the last live drop. Iterating downward means the moved
        // drop has already been advanced this frame and is not moved twice. Removal changes the
        // draw order.
        for (int idx = cloudCount - 1; idx >= 0; idx--) {
            cloudY[idx] += cloudSpeed[idx];
            // A drop is removed only once its top passes y 116.
            if (cloudY[idx] > 116) {
                cloudCount--;
                cloudX[idx] = cloudX[cloudCount];
                cloudY[idx] = cloudY[cloudCount];
                cloudSpeed[idx] = cloudSpeed[cloudCount];
                cloudFrame[idx] = cloudFrame[cloudCount];
                cloudType[idx] = cloudType[cloudCount];
            }
        }
    }

    /**
     * The clip is left at the play area, so callers needing another clip must set it again. Drops
     * are drawn with images 7..9 at raw positions, while drawShadows uses images 10 and up plus
     * per-type offsets.
     */
    private void drawClouds(int type) {
        graphics.setClip(0, 0, 128, 116);
        for (int idx = 0; idx < cloudCount; idx++) {
            if (cloudType[idx] == type) {
                graphics.drawImage(playImages[7 + cloudFrame[idx]], cloudX[idx], cloudY[idx], 0);
            }
        }
    }

    /**
     * Clears every held-key flag when the canvas is hidden, so a key released while hidden does
     * not stay pressed. In phases 3 and 12 it also resets the cursor and pushes 7.
     */
    public final void hideNotify() {
        for (int idx = 0; idx <= 3; idx++) {
            heldKeys[idx] = false;
        }
        if (gameState == PLAYING || gameState == 12) {
            cursorIndex = 0;
            pushState(7);
        }
    }

    // Keeps the two side sprites next to the player and lets them fire.
 private void updateArms() {
        // Horizontal gap to each side sprite is 20 pixels, 15 while key state 2 or 3 is held.
        int gapX = 20;
        if (heldKeys[2] || heldKeys[3]) {
            gapX -= 5;
        }
        // The vertical offset drops by 10 per armMode: 0, 1 and 2 put the side sprites at
        // player.y - 8, player.y + 2 and player.y + 12 before key adjustment.
        int raiseY = 8 - (armMode * 10);
        if (heldKeys[0]) {
            raiseY -= 5;
        } else if (heldKeys[1]) {
            raiseY += 5;
        }
        leftArm.setPosition(player.centerX() - gapX, player.centerY() - raiseY);
        rightArm.setPosition(player.centerX() + gapX, player.centerY() - raiseY);
        leftArm.nextFrame();
        rightArm.nextFrame();
        // Frames are looked up by kind - 4, so the side sprites need kind 4 or more; both sides
        // use leftArm's kind.
        leftArm.transform = armTransforms[leftArm.kind - 4][armMode][0];
        rightArm.transform = armTransforms[leftArm.kind - 4][armMode][1];
        if (controllable) {
            switch (leftArm.kind) {
                case 5:
                    // Fires on one frame in four, only while firing is set and the player is not
                    // charging.
                    if ((frameCounter & 3) == 0 && firing && !charging) {
                        // Column 0 of the row is the shot type, and armMode picks a speed
                        // pair: 0 uses columns 2 and 3, 1 uses 4 and 5, 2 uses 6 and 7. The second
                        // shot negates x speed to mirror the first. spawnPlayerShot returns null once
                        // group 3 holds 30, hence the checks below.
                        Sprite leftShot = spawnPlayerShot(armShots[5][armLevel][0], leftArm.centerX(), leftArm.centerY(), armShots[5][armLevel][2 + (armMode << 1)], armShots[5][armLevel][3 + (armMode << 1)]);
                        Sprite rightShot = spawnPlayerShot(armShots[5][armLevel][0], rightArm.centerX(), rightArm.centerY(), -armShots[5][armLevel][2 + (armMode << 1)], armShots[5][armLevel][3 + (armMode << 1)]);
                        switch (armMode) {
                            case 0:
                                if (leftShot != null) {
                                    leftShot.transform = 0;
                                }
                                if (rightShot != null) {
                                    rightShot.transform = 0;
                                    return;
                                }
                                return;
                            case 1:
                                if (leftShot != null) {
                                    leftShot.transform = 4;
                                    leftShot.posY += 3;
                                }
                                if (rightShot != null) {
                                    rightShot.transform = 5;
                                    rightShot.posY += 3;
                                    return;
                                }
                                return;
                            case 2:
                                if (leftShot != null) {
                                    leftShot.transform = 2;
                                }
                                if (rightShot != null) {
                                    rightShot.transform = 2;
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                case 6:
                    // armFireMasks[armLevel] acts as a bit mask here: a mask of 7 fires on one
                    // frame in eight.
                    if (firing && !charging && (frameCounter & armFireMasks[armLevel]) == 0) {
                        Sprite leftTarget = findNearestTarget(leftArm);
                        if (spawnMissile(armShots[6][0][0], leftArm.centerX(), leftArm.centerY(), armShots[6][0][2 + (armMode << 1)], armShots[6][0][3 + (armMode << 1)]) != null) {
                            // The missile just spawned is the last entry of group 8, so its target
                            // goes in the matching slot of missileTargets.
                            missileTargets[spriteCounts[8] - 1] = leftTarget;
                        }
                        Sprite rightTarget = findNearestTarget(rightArm);
                        if (spawnMissile(armShots[6][0][0], rightArm.centerX(), rightArm.centerY(), -armShots[6][0][2 + (armMode << 1)], armShots[6][0][3 + (armMode << 1)]) != null) {
                            missileTargets[spriteCounts[8] - 1] = rightTarget;
                        }
                        return;
                    }
                    return;
                case 7:
                    if ((frameCounter & 3) == 0 && firing && !charging) {
                        Sprite leftShot = spawnPlayerShot(armShots[7][armLevel][0], leftArm.centerX(), leftArm.centerY(), armShots[7][armLevel][2 + (armMode << 1)], armShots[7][armLevel][3 + (armMode << 1)]);
                        Sprite rightShot = spawnPlayerShot(armShots[7][armLevel][0], rightArm.centerX(), rightArm.centerY(), -armShots[7][armLevel][2 + (armMode << 1)], armShots[7][armLevel][3 + (armMode << 1)]);
                        switch (armMode) {
                            case 0:
                                if (leftShot != null) {
                                    leftShot.transform = 0;
                                }
                                if (rightShot != null) {
                                    rightShot.transform = 1;
                                    return;
                                }
                                return;
                            case 1:
                                if (leftShot != null) {
                                    leftShot.transform = 6;
                                }
                                if (rightShot != null) {
                                    rightShot.transform = 7;
                                    return;
                                }
                                return;
                            case 2:
                                if (leftShot != null) {
                                    leftShot.transform = 2;
                                }
                                if (rightShot != null) {
                                    rightShot.transform = 3;
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                case 8:
                    if ((frameCounter & 3) == 0 && firing && !charging) {
                        Sprite leftShot = spawnPlayerShot(armShots[8][armLevel][0], leftArm.centerX(), leftArm.centerY(), armShots[8][armLevel][2 + (armMode << 1)], armShots[8][armLevel][3 + (armMode << 1)]);
                        Sprite rightShot = spawnPlayerShot(armShots[8][armLevel][0], rightArm.centerX(), rightArm.centerY(), -armShots[8][armLevel][2 + (armMode << 1)], armShots[8][armLevel][3 + (armMode << 1)]);
                        switch (armMode) {
                            case 0:
                                if (leftShot != null) {
                                    leftShot.transform = 0;
                                }
                                if (rightShot != null) {
                                    rightShot.transform = 0;
                                    return;
                                }
                                return;
                            case 1:
                                if (leftShot != null) {
                                    leftShot.transform = 4;
                                    leftShot.posY += 7;
                                }
                                if (rightShot != null) {
                                    rightShot.transform = 5;
                                    rightShot.posY += 7;
                                    return;
                                }
                                return;
                            case 2:
                                if (leftShot != null) {
                                    leftShot.transform = 2;
                                }
                                if (rightShot != null) {
                                    rightShot.transform = 2;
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
 private final Sprite spawnShot(int kind, int x, int y, int velX, int velY) {
        if (spriteCounts[2] < 44) {
            Sprite sprite = spriteGroups[2][spriteCounts[2]];
            sprite.init(shotImageBase + kind, x, y, velX, velY, 1);
            short frameWidth = frameWidths[shotImageBase + kind];
            short frameHeight = frameHeights[shotImageBase + kind];
            // The box values are an eighth and three quarters of the two table values: for 16 and
            // 8 they are 2, 1, 12 and 6.
            sprite.setBox(frameWidth >> 3, frameHeight >> 3, frameWidth - (frameWidth >> 2), frameHeight - (frameHeight >> 2));
            spriteCounts[2]++;
            return sprite;
        }
        return null;
    }

 /**
  * Group 6 holds at most 9. With fromBossBank set the sprite is reset with 10, gets no box and ignores the
  * speed arguments.
  */
 private final Sprite spawnParticle(int kind, int x, int y, int velX, int velY, boolean fromBossBank) {
        if (spriteCounts[6] < 9) {
            Sprite sprite = spriteGroups[6][spriteCounts[6]];
            if (fromBossBank) {
                sprite.initSecondary(kind, x, y, 0, 0, 10);
            } else {
                sprite.init(shotImageBase + kind, x, y, velX, velY, 1);
                short frameWidth = frameWidths[shotImageBase + kind];
                short frameHeight = frameHeights[shotImageBase + kind];
                sprite.setBox(frameWidth >> 3, frameHeight >> 3, frameWidth - (frameWidth >> 2), frameHeight - (frameHeight >> 2));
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
        int nearest = 65535;
        int index = 24;
        Sprite target = null;
        for (int k = spriteCounts[1] - 1; k >= 0; k--) {
            Sprite candidate = spriteGroups[1][k];
            if (!candidate.isOffScreen()) {
                int distanceSq = sprite.distanceSquaredTo(candidate);
                if (distanceSq < nearest) {
                    target = candidate;
                    nearest = distanceSq;
                    index = k;
                }
            }
        }
        // Group 10 is scanned second with a strict compare, so on a tie the group 1 sprite wins.
        for (int m = spriteCounts[10] - 1; m >= 0; m--) {
            Sprite other = spriteGroups[10][m];
            if (!other.isOffScreen()) {
                int distanceSq = sprite.distanceSquaredTo(other);
                if (distanceSq < nearest) {
                    target = other;
                    nearest = distanceSq;
                    index = m;
                }
            }
        }
        // The player stands for no target; callers compare the result against player.
        if (target == null) {
            target = player;
        } else {
            // The index is within the sprite's own group, so groups 1 and 10 mark the same slots
            // of targeted.
            targeted[index] = true;
        }
        return target;
    }

 private final Sprite spawnMissile(int kind, int x, int y, int velX, int velY) {
        // Group 8 holds at most 12 missiles, and missileTargets needs a slot for each.
        if (spriteCounts[8] < 12) {
            Sprite sprite = spriteGroups[8][spriteCounts[8]];
            sprite.init(shotImageBase + kind, x, y, velX, velY, 1);
            short frameWidth = frameWidths[shotImageBase + kind];
            short frameHeight = frameHeights[shotImageBase + kind];
            sprite.setBox(frameWidth >> 3, frameHeight >> 3, frameWidth - (frameWidth >> 2), frameHeight - (frameHeight >> 2));
            sprite.velocityDirection();
            spriteCounts[8]++;
            return sprite;
        }
        return null;
    }

    // Moves the homing missiles, steering them towards their targets one step at a time.
    private void updateMissiles() {
        Sprite target;
        // Walks from the top index down, like the other update loops, since entries are removed
        // during the walk.
        for (int i = spriteCounts[8] - 1; i >= 0; i--) {
            Sprite missile = spriteGroups[8][i];
            // A trail effect spawns for every missile each frame, even one about to be removed.
            spawnEffect(5, missile.centerX(), missile.centerY(), 0, 0);
            if (missile.isOffScreen()) {
                removeSprite(8, i);
            } else {
                if (spriteCounts[1] > 0) {
                    for (int k = 0; k < spriteCounts[1]; k++) {
                        Sprite enemy = spriteGroups[1][k];
                        // The missile hands all its health to the first live target it overlaps
                        // and drops to 0, so any later overlap this frame subtracts nothing.
                        if (missile.collidesWith(enemy) && enemy.health > 0) {
                            enemy.health -= missile.health;
                            missile.health = 0;
                        }
                    }
                }
                if (spriteCounts[10] > 0) {
                    for (int m = 0; m < spriteCounts[10]; m++) {
                        Sprite unit = spriteGroups[10][m];
                        if (unit.kind != enemyImageBase + 17 || unit.frameIndex >= 5) {
                            if (missile.collidesWith(unit) && unit.health > 0) {
                                unit.health -= missile.health;
                                missile.health = 0;
                            }
                        }
                    }
                }
                if (missile.health <= 0) {
                    spawnEffectAt(0, missile);
                    removeSprite(8, i);
                } else {
                    missile.move();
                    // Retargets on one frame in four, only while group 1 has sprites, and keeps
                    // the old target if the search returns the player.
                    if ((frameCounter & 3) == 0 && spriteCounts[1] > 0 && (target = findNearestTarget(missile)) != player) {
                        missileTargets[i] = target;
                    }
                    // Turns by one frame step on every second frame.
                    if ((frameCounter & 1) == 0 && missileTargets[i] != player) {
                        int heading = missile.directionTo(missileTargets[i]);
                        if (heading != missile.direction) {
                            // A gap over 8 turns the other way, which is the shorter arc as headings
                            // wrap in a ring of 16: from heading 1 towards 14 it steps down, not up.
                            if (Math.abs(missile.direction - heading) <= 8) {
                                if (missile.direction < heading) {
                                    missile.setHeading(++missile.direction, 10);
                                } else {
                                    missile.setHeading(--missile.direction, 10);
                                }
                            } else if (missile.direction < heading) {
                                missile.setHeading(--missile.direction, 10);
                            } else {
                                missile.setHeading(++missile.direction, 10);
                            }
                        }
                    }
                    // In gameState 12 missiles chase live group 7 sprites, and the target is
                    // recomputed every frame, overriding the choice above.
                    if (gameState == 12) {
                        int nearest = 65535;
                        Sprite part = null;
                        int partIndex = 0;
                        for (int n = spriteCounts[7] - 1; n >= 0; n--) {
                            Sprite candidate = spriteGroups[7][n];
                            if (!candidate.isOffScreen() && candidate.health > 0) {
                                int distanceSq = missile.distanceSquaredTo(candidate);
                                if (distanceSq < nearest) {
                                    part = candidate;
                                    nearest = distanceSq;
                                    partIndex = n;
                                }
                            }
                        }
                        if (part == null) {
                            part = player;
                        }
                        missileTargets[i] = part;
                        if (missileTargets[i] != player && missile.collidesWith(missileTargets[i]) && missileTargets[i].health != 0) {
                            // This hit removes the missile without spawnEffectAt; effect 0
                            // spawns only while detail is above 0.
                            damageBoss(partIndex, 2);
                            if (detail > 0) {
                                spawnEffect(0, missile.centerX(), missile.centerY(), part.velX, part.velY);
                            }
                            removeSprite(8, i);
                        }
                    }
                }
            }
        }
    }

 /**
  * The shot starts with zero speed; aimAt gets difficulty plus speed, and callers pass 5 or 6.
  */
 private final Sprite spawnAimedShot(int kind, int x, int y, int speed) {
        Sprite shot = spawnShot(kind, x, y, 0, 0);
        if (shot != null) {
            shot.aimAt(player, difficulty + speed);
        }
        return shot;
    }

 private final Sprite spawnPlayerShot(int kind, int x, int y, int velX, int velY) {
        if (spriteCounts[3] < 30) {
            Sprite sprite = spriteGroups[3][spriteCounts[3]];
            sprite.kind = shotImageBase + kind;
            // The kind includes shotImageBase but the frame delay is looked up with the raw i.
            sprite.init(shotImageBase + kind, x, y, velX, velY, shotDamage[kind]);
            spriteCounts[3]++;
            return sprite;
        }
        return null;
    }

 private final Sprite spawnEnemy(int type, int health, int x, int y, int heading, int speed) {
        if (spriteCounts[1] < 24) {
            Sprite sprite = spriteGroups[1][spriteCounts[1]];
            // Speed is a direction pair from spawnVectors scaled by speed sixteenths: 12 with speed 8
            // gives 6. The shift rounds down, so -3 with 8 gives -2 while 3 gives 1. Group 1 holds
            // at most 24.
            sprite.init(type + enemyImageBase, x, y, (spawnVectors[heading * 2] * speed) >> 4, (spawnVectors[heading * 2 + 1] * speed) >> 4, health);
            sprite.direction = sprite.velocityDirection();
            spriteCounts[1]++;
            return sprite;
        }
        return null;
    }

 private final Sprite spawnLink(int type, int health, int x, int y, int heading, int speed) {
        // Group 9 holds at most 6, and these sprites keep their frame from init.
        if (spriteCounts[9] < 6) {
            Sprite sprite = spriteGroups[9][spriteCounts[9]];
            sprite.init(type + enemyImageBase, x, y, (spawnVectors[heading * 2] * speed) >> 4, (spawnVectors[heading * 2 + 1] * speed) >> 4, health);
            spriteCounts[9]++;
            return sprite;
        }
        return null;
    }

 private final Sprite spawnGroundUnit(int type, int health, int x, int y, int heading, int speed) {
        // Group 10 holds at most 12.
        if (spriteCounts[10] < 12) {
            Sprite sprite = spriteGroups[10][spriteCounts[10]];
            sprite.init(type + enemyImageBase, x, y, (spawnVectors[heading * 2] * speed) >> 4, (spawnVectors[heading * 2 + 1] * speed) >> 4, health);
            sprite.direction = sprite.velocityDirection();
            spriteCounts[10]++;
            return sprite;
        }
        return null;
    }

    /**
     * While deathFlashing, deathFlash counts down: effect 6 spawns at the player when it reaches 2
     * and the flag clears at 0.
     */
    private void updateEffects() {
        if (deathFlashing) {
            deathFlash--;
            if (deathFlash == 2) {
                spawnEffect(6, player.centerX(), player.centerY(), 0, 0);
            } else if (deathFlash == 0) {
                deathFlashing = false;
            }
        }
        for (int i = spriteCounts[4] - 1; i >= 0; i--) {
            Sprite sprite = spriteGroups[4][i];
            // Sprites of these kinds stay attached below the player.
            if (sprite.kind >= effectImageBase + 1 && sprite.kind <= (effectImageBase + 1) + 3) {
                sprite.setPosition(player.centerX(), player.centerY() + 11);
                // exhaustChanged is cleared by the first attached sprite reached, so with several,
                // only the highest-indexed one takes the new frame and transform.
                if (exhaustChanged) {
                    if (!heldKeys[2] && !heldKeys[3]) {
                        sprite.frameIndex = 0;
                    } else {
                        // frame 2 once strafeTime passes 4, else 1; transform 1 for key state 3, else
                        // 0.
                        if (strafeTime > 4) {
                            sprite.frameIndex = 2;
                        } else {
                            sprite.frameIndex = 1;
                        }
                        if (heldKeys[3]) {
                            sprite.transform = 1;
                        } else {
                            sprite.transform = 0;
                        }
                    }
                    exhaustChanged = false;
                }
                turnActor(1, sprite);
            } else if (sprite.health <= 0) {
                removeSprite(4, i);
            } else {
                sprite.health--;
                sprite.move();
                sprite.nextFrame();
            }
        }
        // While charging, a charge sprite with health above 2 is held at 6 and kept on the player, so
        // it cannot run out.
        if (charging && chargeSprite != null && chargeSprite.health > 2) {
            chargeSprite.health = 6;
            chargeSprite.setPosition(player.centerX(), player.posY);
        }
    }

    // Moves the pickups and applies the ones the player touches.
    private void updatePickups() {
        for (int i = spriteCounts[5] - 1; i >= 0; i--) {
            Sprite sprite = spriteGroups[5][i];
            // type is the pickup type; only 0 to 6 have an effect.
            int type = sprite.kind - pickupImageBase;
            if (sprite.isOffScreen()) {
                removeSprite(5, i);
            } else {
                // Types 3 and 4 drift with scrollStep and never bounce off the edges.
                if (type == 4 || type == 3) {
                    sprite.posY -= scrollStep;
                } else {
                    // Snapping to 6 stops a sprite above the top edge from flipping dy again next
                    // frame and sticking there.
                    if (sprite.posY > 96 || sprite.posY < 5) {
                        if (sprite.posY < 5) {
                            sprite.posY = 6;
                        }
                        sprite.velY = -sprite.velY;
                    }
                    if (sprite.posX > 108 || sprite.posX < 5) {
                        sprite.velX = -sprite.velX;
                    }
                }
                if (sprite.overlapsRect(player.posX, player.posY, player.width, player.height)) {
                    removeSprite(5, i);
                    // Every pickup scores 200 first; types 4 and 5 total 1200 and type 6 totals
                    // 2200.
                    addPoints(200);
                    switch (type) {
                        case 0:
                            if (shotLevel < 2) {
                                shotLevel++;
                            }
                            break;
                        case 1:
                            // armLevel picks rows of armShots and entries of armFireMasks in
                            // updateArms, so it stops at 2.
                            if (armLevel < 2) {
                                armLevel++;
                            }
                            break;
                        case 2:
                            bombs++;
                            break;
                        case 3:
                            lives++;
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
                    sprite.nextFrame();
                }
            }
        }
    }

 private void updatePatrol(Sprite sprite) {
        int variant = sprite.getCounter(0);
        int age = sprite.getCounter(2);
        sprite.move();
        // headingFrames holds a frame and transform pair per heading: heading 3 reads entries 6 and 7.
        sprite.frameIndex = headingFrames[sprite.direction << 1];
        sprite.transform = headingFrames[(sprite.direction << 1) + 1];
        switch (variant) {
            case 1:
                // Variant 1 stops in the band y 30 to 32, then on later updates turns one step per
                // call towards heading 8 and applies setHeading(8, 4) on arriving.
                if (sprite.posY >= 30 && sprite.posY <= 32 && (sprite.velX != 0 || sprite.velY != 0)) {
                    sprite.velY = 0;
                    sprite.velX = 0;
                } else if (sprite.posY >= 30 && sprite.posY <= 32 && sprite.direction != 8) {
                    if (sprite.direction > 8) {
                        sprite.direction--;
                        if (sprite.direction == 8) {
                            sprite.setHeading(8, 4);
                        }
                    } else {
                        sprite.direction += 1;
                        if (sprite.direction == 8) {
                            sprite.setHeading(8, 4);
                        }
                    }
                }
                break;
            case 2:
                // Stopping at 35 is checked first, so it takes priority over turning.
                if (age == 35) {
                    sprite.velY = 0;
                    sprite.velX = 0;
                } else if (age > 22) {
                    if (sprite.direction == 8) {
                        sprite.setHeading(8, 4);
                    } else if (sprite.direction <= 8) {
                        sprite.direction += 1;
                        if (sprite.direction == 8) {
                            sprite.setHeading(8, 4);
                        }
                    } else {
                        sprite.direction--;
                        if (sprite.direction == 8) {
                            sprite.setHeading(8, 4);
                        }
                    }
                }
                break;
            case 3:
                // Variant 3 advances one frame per 4 counts and wraps 15 to 0; variant 4 steps
                // down and stops at 0.
                if ((sprite.posY >= 46 || sprite.direction > 12) && (age & 3) == 0) {
                    sprite.direction += 1;
                    if (sprite.direction > 15) {
                        sprite.direction = 0;
                    }
                    sprite.setHeading(sprite.direction, 4);
                    break;
                }
                break;
            case 4:
                if ((sprite.posY >= 46 || sprite.direction < 4) && (age & 3) == 0 && sprite.direction != 0) {
                    sprite.direction--;
                    sprite.setHeading(sprite.direction, 4);
                    break;
                }
                break;
            default:
                break;
        }
        // Fires when the low 5 bits equal 5, at odds of 180 in 256 if nextRandomByte spans 0 to
        // 255.
        if ((age & 31) == 5 && nextRandomByte() < 180) {
            spawnAimedShot(23, sprite.centerX(), sprite.centerY(), 5);
        }
    }

 private void updateShooter(Sprite sprite) {
        int variant = sprite.getCounter(0);
        int age = sprite.getCounter(2);
        sprite.move();
        // Variants 1 and 2 add or subtract 1 from dx every second frame once y passes 10, with no
        // limit.
        switch (variant) {
            case 1:
                if (sprite.posY > 10 && (frameCounter & 1) == 0) {
                    sprite.velX += 1;
                    sprite.frameIndex = 1;
                    sprite.transform = 1;
                    break;
                }
                break;
            case 2:
                if (sprite.posY > 10 && (frameCounter & 1) == 0) {
                    sprite.velX--;
                    sprite.frameIndex = 1;
                    break;
                }
                break;
            default:
                break;
        }
        // 4608 is just under 68 squared, so no shot is aimed while the player is within about 68
        // pixels; odds per difficulty come from fireRates.
        if (age == 10 && nextRandomByte() < fireRates[difficulty] && sprite.distanceSquaredTo(player) > 4608) {
            spawnAimedShot(23, sprite.centerX(), sprite.centerY(), 6);
        }
    }

    private void updateSpinner(Sprite sprite) {
        int variant = sprite.getCounter(0);
        int age = sprite.getCounter(2);
        sprite.move();
        // Spinners, turrets and linked sprites also shift by scrollStep towards smaller y each
        // update.
        sprite.posY -= scrollStep;
        switch (variant) {
            case 1:
                if (sprite.velY == 0) {
                    // Variant 1 turns diagonal once, on crossing x 42 moving right or x 85 moving
                    // left, and dy comes out negative either way; variant 2 makes it positive.
                    // Once dy is set these checks no longer apply.
                    if (sprite.velX > 0 && sprite.posX >= 42) {
                        sprite.velY = -sprite.velX;
                        break;
                    } else if (sprite.velX < 0 && sprite.posX <= 85) {
                        sprite.velY = sprite.velX;
                        break;
                    }
                }
                break;
            case 2:
                if (sprite.velY == 0) {
                    if (sprite.velX > 0 && sprite.posX >= 42) {
                        sprite.velY = sprite.velX;
                        break;
                    } else if (sprite.velX < 0 && sprite.posX <= 85) {
                        sprite.velY = -sprite.velX;
                        break;
                    }
                }
                break;
            case 3:
                if (age >= 5) {
                    sprite.velY = 0;
                    sprite.velX = 0;
                    break;
                }
                break;
            default:
                break;
        }
        // One chance every 16 frames, at odds of 130 in 256.
        if ((frameCounter & 15) == 5 && nextRandomByte() < 130) {
            // With transform bit 4 set the shot leaves from x + 22, y + 7 instead of the centre.
            if ((sprite.transform & 4) == 0) {
                spawnAimedShot(23, sprite.centerX(), sprite.centerY(), 6);
            } else {
                spawnAimedShot(23, sprite.posX + 22, sprite.posY + 7, 6);
            }
        }
    }

 private void updateTurret(Sprite sprite) {
        int variant = sprite.getCounter(0);
        int age = sprite.getCounter(2);
        sprite.move();
        sprite.posY -= scrollStep;
        // Variant 0 follows the low 5 bits of age: 11 to 15 set frame 0 to 4, 16 to 26
        // alternate frame 5 and 6, 27 to 31 set frame 4 back down to 0.
        switch (variant) {
            case 0:
                if ((age & 31) > 10 && (age & 31) <= 15) {
                    sprite.frameIndex = (age & 31) - 11;
                    break;
                } else if ((age & 31) > 15 && (age & 31) <= 26) {
                    sprite.frameIndex = (age & 1) + 5;
                    // Burst of shots in every second direction of the table.
                    if ((age & 31) == 21 && nextRandomByte() < 200) {
                        for (int i = 0; i < 16; i += 2) {
                            // For i 0, 2 … 14 this reads shotVectors entries 0 and 1, 4 and 5, up to
                            // 28 and 29.
                            spawnShot(23, sprite.centerX(), sprite.centerY(), shotVectors[i << 1], shotVectors[(i << 1) + 1]);
                        }
                        break;
                    }
                } else if ((age & 31) > 26) {
                    sprite.frameIndex = 31 - (age & 31);
                    break;
                }
                break;
            case 1:
                // Variant 1 bounces inside x 0 to 118 and y 0 to 106 and uses the low 6 bits: it
                // stops at 4 and takes a new random speed at 35.
                if (sprite.posX <= 0 || sprite.posX >= 118) {
                    sprite.velX = -sprite.velX;
                }
                if (sprite.posY <= 0 || sprite.posY >= 106) {
                    sprite.velY = -sprite.velY;
                }
                if ((age & 63) == 4) {
                    sprite.velY = 0;
                    sprite.velX = 0;
                    break;
                } else if ((age & 63) > 10 && (age & 63) <= 15) {
                    sprite.frameIndex = (age & 63) - 11;
                    break;
                } else if ((age & 63) > 15 && (age & 63) <= 26) {
                    sprite.frameIndex = (age & 1) + 5;
                    if ((age & 63) == 21 && nextRandomByte() < 200) {
                        for (int i = 0; i < 16; i += 2) {
                            spawnShot(23, sprite.centerX(), sprite.centerY(), shotVectors[i << 1], shotVectors[(i << 1) + 1]);
                        }
                        break;
                    }
                } else if ((age & 63) > 26 && (age & 63) <= 31) {
                    // Here the value is 27 to 31, so masking with 31 gives the same result as with
                    // 63.
                    sprite.frameIndex = 31 - (age & 31);
                    break;
                } else if ((age & 63) == 35) {
                    // New random speed in the range -4..3 on both axes.
                    sprite.velX = -4 + (nextRandomByte() >> 5);
                    sprite.velY = -4 + (nextRandomByte() >> 5);
                    break;
                }
                break;
            default:
                break;
        }
    }

    // Segment 0 sets the anchor; the other segments line up 42 pixels apart from it.
    private void updateLinked(Sprite sprite) {
        int variant = sprite.getCounter(0);
        int age = sprite.getCounter(2);
        sprite.move();
        sprite.posY -= scrollStep;
        // Other segments read anchorX as segment 0 last left it, which is the previous update's
        // value if they run first.
        if (variant == 0) {
            if (anchorMode == 1) {
                anchorX = sprite.posY;
            } else {
                anchorX = sprite.posX;
            }
        } else if (age < 2) {
            sprite.frameIndex = 1;
            if (anchorMode == 1) {
                // anchorMode 1 stacks segments by y, each 42 less; mode 2 places them to the right
                // and other modes to the left: segment 2 in mode 2 sits at anchorX + 84.
                sprite.posY = anchorX - (variant * 42);
            } else if (anchorMode == 2) {
                sprite.posX = anchorX + (variant * 42);
            } else {
                sprite.posX = anchorX - (variant * 42);
            }
        }
    }
}
