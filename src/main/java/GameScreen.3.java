import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// Part of a larger class. It holds the state machine that drives the screens, the menus
// and the high-score and save handling.
public final class GameScreen extends GameCanvas implements Runnable {

    // Game states
    private static final int BOOTSTRAP = 0;
    private static final int INIT = 1;
    private static final int SHOW_INTRO_1 = 2;
    private static final int RUNNING = 3;

    // --- Screen and input ---

    private Image basement_Image;
    private int cameraZoom;
    private byte[] scratch = new byte[8];
    private int phase2;
    private int nextPhase;
    private Graphics g;
    private Graphics buffGraphics;
    private final Font font = Font.getFont(32, 0, 8);
    private final int fontHeight = font.getHeight();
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
    private int selectedLine;
    private int fps;
    private int dif;
    private int ammo;
    public static int keyLeft;
    public static int keyRight;
    public static int keyUp;
    public static int keyDown;
    public static int keyFire;

    private int loadIndex;
    private int bgOffset;
    private Image bgImg;
    private boolean needsRedraw;
    private boolean animating;
    private int delayFrames;

    private final int[][] cursorBounds;

    private byte direction;

    /** Initial save record, written when no record store exists yet. */
    private byte[] defaultSave;

    /** High scores: cellGrid[difficulty][rank], stored big-endian in the save record. */
    private int[][] cellGrid;

    /** High-score names: colorGrid[difficulty][(rank << 2) + letter], four letters per entry. */
    private byte[][] colorGrid;
    private int animFrame;
    private int boardHeight;
    private byte comboCounter;
    private final int[] levelScores;

    private Sprite[][] spriteGroups;
    private Sprite player;
private Sprite enemySprite;
    private Sprite bulletSprite;
    private final int[][] attackTable2;

private int lives;

private int bonusTimer;
private int bombCooldown;
private int deathTimer2;
private int animTick;
private int animPhase;

public final byte[] rawData;
private final int[] barrierOffsets;

public int difficulty2;
private Image[] cachedImages;
private Image[] hudImages;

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
private boolean paused;

private int barValue;
private boolean alarm;
private boolean bonusGiven;

private Sprite bonusSprite;

public static final int[] colorTable;
private int score;
private int bonusCount;
private boolean autoPlay;
private boolean isMuted;
private boolean aimMode;
private int frameCounter;
public static short[] animX;
public static short[] animY;
public static short[] animWidth;
public static short[] animHeight;
private byte dropMode;
private boolean loaded;
private int blinkTimer;

// ---- Game-state machine ----


private void updateState2() {
        // Runs once per frame. keyCode is cleared at the end, so each press acts on one frame
        // only.
        switch (phase2) {
            case BOOTSTRAP:
                // Splash sequence: each of /l0.png to /l2.png is loaded while idle and held for 8
                // ticks via bgOffset. It is then faded in, and bgOffset -1 marks it as shown, so
                // the next step advances loadIndex and drops the image.
                if (isAnimationIdle()) {
                    if (!animating) {
                        animating = true;
                        bgOffset = 8;
                    } else if (bgOffset == 0) {
                        fadeIn();
                        bgOffset = -1;
                    } else if (bgOffset > 0) {
                        bgOffset--;
                    } else {
                        loadIndex++; bgImg = null;
                        // After the third image the game is initialised and the title state starts
                        // with its frame counter at 0.
                        if (loadIndex >= 3) {
                            initGame();
                            phase2 = INIT;
                            deathTimer = 0;
                        } else {
                            animating = false;
                            fadeOut();
                        }
                    }
                } else if (!animating && bgImg == null) {
                    try {
                        // A failed load leaves bgImg null, so the load is retried on the next
                        // frame.
                        bgImg = Image.createImage("/l" + loadIndex + ".png");
                    } catch (Exception e) {
e.printStackTrace();
                    }
                }
                break;
                
            case INIT:
                // Keys are ignored for the first 30 frames of the title, so a press left over from
                // the splash does not skip it. deathTimer serves here as a plain frame counter.
                if (deathTimer >= 30 && keyCode != 0) {
                    cursorIndex = 0;
                    phase2 = SHOW_INTRO_1;
                    nextPhase = SHOW_INTRO_1;
                    cachedImages = null;bgImg = null;
                    System.gc();
                }
                dropMode = 0;
                deathTimer++;
                break;

            case SHOW_INTRO_1:
                if (keyCode == -1) {
                    // The main menu has seven entries, 0..6, wrapping at both ends.
                    cursorIndex--; if (cursorIndex < 0) cursorIndex = 6;
                } else if (keyCode == -6) {
                    cursorIndex++; if (cursorIndex > 6) cursorIndex = 0;
                } else if (keyCode == -22 || keyCode == -20) {
                    // With cursorStep 1 only the first stage is unlocked, so the stage-select
                    // entry behaves like a new game.
                    if (cursorStep == 1 && cursorIndex == 1) cursorIndex = 0;
                    switch (cursorIndex) {
                        case 0:
                            resetCounters(); stageIndex = 0; loaded = false;
                            bonusTimer = 0; lives = 3;animTick = 0;animPhase = 0;score = 0;bonusCount = 3;phase2 = 6;nextPhase = 6;
                            cursorIndex = 0;player.init(cursorIndex + keyLeft, 0, 0, 0, 0, 1);
                            cursorIndex = 0;deathTimer = 0;
                            break;
                        case 1:
                            resetCounters(); loaded = false;
                            bonusTimer = 0; lives = 3;animTick = 0;animPhase = 0;score = 0;bonusCount = 3;phase2 = 62;nextPhase = 62;
                            // Stage select starts at the highest unlocked stage; state 62 keeps
                            // the cursor in 0..cursorStep - 1.
                            cursorIndex = cursorStep - 1;
                            break;
                        case 2:
                            phase2 = 64;nextPhase = 64;cursorIndex = dif;
                            break;
                        case 3:
                            pushValue(20);nextPhase = 20;cursorIndex = 0;
                            break;
                        case 4:
                            pushValue(9);nextPhase = 9;hudWidth = 0;
                            break;
                        case 5:
                            pushValue(8);nextPhase = 8;hudWidth = 0;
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
                deathTimer++;
                break;

            case RUNNING:
            case 12:
                if (ammo == 3 && nextRandomByte() < 10) spawnDrop();
                // While paused, barValue rises by one on every odd frame, and alarm latches once
                // it reaches 30. The conditions short-circuit, so barValue only counts while
                // paused and not yet alarmed.
                if (paused && !alarm && (frameCounter & 1) == 1 && (++barValue) >= 30) {
                    alarm = true;
                }

                // Only RUNNING runs the script. State 12 shares the rest of the update and adds
                // updateGame2 and the bossStage countdown.
                if (phase2 == RUNNING) runScript();
                updateScrolling();
                updatePlayer();
                updateArms();
                updateState();
                resolveCollisions();

                updateEnemies2();
                updateMissiles();
                updatePickups();
                checkHits();
                updateEnemies();
                updateHazards();
                if (phase2 == 12) { updateGame2(); if (bossStage > 0) bossStage--; }
                updateSpecials();
                moveDrops();

                // --- Action key (keycode 35, -20, or 42) ---
                if ((keyCode == -20 || keyCode == 42 || keyCode == 35) && needsRedraw) {
                    
                    // The action key toggles. The first press pauses and spawns bonusSprite at the
                    // player. The second press sets bonusTimer to barValue, or to 30 once alarm is
                    // set, and bonusGiven then blocks any further pause.
                    if (paused) {
                        selectedLine = 0;
                        if (alarm) bonusTimer = 30; else bonusTimer = barValue;
                        paused = false;alarm = false;bonusGiven = true;
                        if (bonusSprite != null) bonusSprite.state = 0;
                    } else {
                        if (!bonusGiven) {paused = true;barValue = 0;
bonusSprite = spawnEnemy(13,player.getX(),player.y,0,0);}
                    }
                }
                break;

            case 6:
                cachedImages = null;System.gc();
                switch (keyCode) {
                    case -5:
                    case -2:
                        
                        // cursorBounds rows hold (required level, target) pairs per character: row
                        // 0 for keys -5/-2, row 1 for -6/-1. The move happens only when
                        // cursorSpeed reaches the required level, so cursorSpeed acts as an unlock
                        // level.
                        if (cursorSpeed >= cursorBounds[0][(cursorIndex << 1)]) cursorIndex = cursorBounds[0][(cursorIndex << 1) + 1];
                        break;
                    case -6:
                    case -1:
                        
                        if (cursorSpeed >= cursorBounds[1][(cursorIndex << 1)]) cursorIndex = cursorBounds[1][(cursorIndex << 1) + 1];
                        break;
                    case -21:
                        resetGame();
                        break;

                    case -22:
                    case -20:
                        
                        // animDelays supplies two values per character, read at cursorIndex * 2
                        // and cursorIndex * 2 + 1.
                        player.init(cursorIndex, animDelays[cursorIndex << 1], animDelays[(cursorIndex << 1) + 1], 0, 0, 1);
                        phase2 = 61;nextPhase = 61;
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
                            creditImages = null;System.gc();
                            popValue();
                            break;
                        case 1:
                            pushValue(19);
                            break;
                        case 2:
                            pushValue(9);hudWidth = 0;
                            break;
                        case 3:
                            pushValue(8);hudWidth = 0;
                            break;
                        case 4:
                            popValue();closeMusic();checkHighScore();
                            break;
                                                default:
                                                    break;
                    }
                } else if (keyCode == -21) {
                    popValue();
                }
                break;

            case 8:
            case 9:
                if (keyCode == -6) {
                    // The page index stays in 0..delayFrames - 1; any other key leaves the screen.
                    if (hudWidth < delayFrames - 1) hudWidth++;
                } else if (keyCode == -1) {
                    if (hudWidth > 0) hudWidth--;
                } else if (keyCode != 0) {
                    popValue();
                }
                break;

            case 13:
                // The stage-clear logic waits 16 frames before running.
                if (deathTimer < 16) { deathTimer++; break; }
                // Clearing stage s unlocks the next one; e.g. stageIndex 0 with cursorStep 1 sets
                // cursorStep to 2. This never lowers cursorStep, and stageIndex 4 unlocks nothing.
                if (cursorStep <= stageIndex + 1 && stageIndex < 4) {
                    cursorStep = (byte)(stageIndex + 2);saveData();
                }
                closeMusic();releaseBuffers();releaseImagesA();
                // After stage 4 the ending, state 14, begins with direction reset to 0.
                if (stageIndex == 4) {phase2 = 14;nextPhase = 14;direction = 0;
                    spriteGroups[1][0].state = 0;
                } else {
                    stageIndex++;phase2 = 63;nextPhase = 63;hudWidth = 0;
                }
                break;

            case 14:
                // Ending
                if (cursorSpeed == 2) {
                    // These steps run on every frame of the ending, but each fires once because
                    // the new value no longer matches its own test. The second step needs
                    // character type 2 on difficulty 2.
                    cursorSpeed = 3;saveData();
                } else if (cursorSpeed == 3 && player.type == 2 && dif == 2) {
                    cursorSpeed = 4;saveData();
                }
                closeMusic();
                advanceEnding();
                // Once the ending has advanced far enough, the select key goes on to the high scores
                if (direction > 2 && keyCode == -22) {
                    try {
                        InputStream is = this.getClass().getResourceAsStream("/i");
                        // Same image reload as in checkHighScore. Failures are ignored and the
                        // high-score check still runs.
                        for (int ri = 0; ri < 512; ri++) readInt(is);
                        loadImages(is, loadedFlags);
                        is.close();
                    } catch (Exception e) { /* ignore */ }
                    checkHighScore();
                }
                break;

            case 15:
                loadStage(dropMode);
                phase2 = RUNNING;
                break;

            case 16:
                if (keyCode == -22) {
                    releaseBuffers();releaseImagesA();closeMusic();
                    checkHighScore();
                }
                break;

            case 17:
            case 18:
                // Counts down: the fade starts at 8, and state 16 follows once the counter is 0 or
                // below. The decrement comes after the tests, so the value 8 is seen on exactly
                // one frame.
                if (deathTimer2 == 8) {
                    fadeIn();
                } else if (deathTimer2 <= 0) {
                    phase2 = 16;nextPhase = 16;
                    releaseBuffers();releaseImagesA();
                }
                deathTimer2--;
                break;

            case 19:
                switch (keyCode) {
                    case -5:
                        switch (cursorIndex) {
                            case 0:
                                autoPlay = !autoPlay;controlMusic(autoPlay);
                                break;
                            case 1:
                                // ammo cycles 0..3. saveData packs it into two bits of header byte
                                // 0, so it must stay in this range.
                                ammo += 1; if (ammo > 3) ammo = 0; blinkTimer = 0;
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
                                autoPlay = !autoPlay;controlMusic(autoPlay);
                                break;
                            case 1:
                                ammo -= 1; if (ammo < 0) ammo = 3; blinkTimer = 0;
                                break;
                                                        default:
                                                            break;
                        }
                        break;
                    case -22:
                    case -21:
                        popValue();saveData();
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
                                autoPlay = !autoPlay;
                                break;
                            case 1:
                                // dif cycles 0..2 and indexes the three high-score tables, so it
                                // must stay in this range.
                                dif += 1; if (dif > 2) dif = 0;
                                break;
                            case 2:
                                // aimMode always follows isMuted, as it does after loading.
                                isMuted = !isMuted;aimMode = isMuted;
                                break;
                            case 3:
                                ammo += 1; if (ammo > 3) ammo = 0;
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
                                autoPlay = !autoPlay;
                                break;
                            case 1:
                                dif -= 1; if (dif < 0) dif = 2;
                                break;
                            case 2:
                                isMuted = !isMuted;aimMode = isMuted;
                                break;
                            case 3:
                                ammo -= 1; if (ammo < 0) ammo = 3;
                                break;
                                                        default:
                                                            break;
                        }
                        break;
                    case -22:
                    case -21:
                        // Leaving the options screen puts the main menu cursor on entry 3.
                        popValue();cursorIndex = 3;saveData();
                        break;
                    default:
                        break;
                }
                break;

            case 60:
                enemySprite.animate();bulletSprite.animate();
                switch (keyCode) {
                    case -6:
                    case -1:
                        cursorIndex--; if (cursorIndex < 0) cursorIndex = 4;
                        // The companion sprites use types 4..8 and sit 20 px either side of the
                        // player; bulletSprite is mirrored.
                        enemySprite.init(4 + cursorIndex, player.getX() - 20, player.getY(), 0, 0, 10);
                        bulletSprite.init(4 + cursorIndex, player.getX() + 20, player.getY(), 0, 0, 10);
                        bulletSprite.flip = 1;
                        break;
                    case -5:
                    case -2:
                        cursorIndex++; if (cursorIndex > 4) cursorIndex = 0;
                        enemySprite.init(4 + cursorIndex, player.getX() - 20, player.getY(), 0, 0, 10);
                        bulletSprite.init(4 + cursorIndex, player.getX() + 20, player.getY(), 0, 0, 10);
                        bulletSprite.flip = 1;
                        break;
                    case -21:
                        phase2 = 6;cursorIndex = player.type;
                        break;
                    case -22:
                    case -20:
                        // On confirm the companions move 8 px higher before the exit animation of
                        // state 70.
                        enemySprite.init(4 + cursorIndex, player.getX() - 20, player.getY() - 8, 0, 0, 10);
                        bulletSprite.init(4 + cursorIndex, player.getX() + 20, player.getY() - 8, 0, 0, 10);
                        bulletSprite.flip = 1;
                        phase2 = 70;nextPhase = 70;
                        break;
                    default:
                        break;
                }
                break;

            case 61:
                // Move the player to the horizontal center, then up
                if (player.getX() != 64) {
                    if (player.getX() > 64) {
                        player.x -= 2;
                        if (player.getX() < 64) player.setPosition(64, player.getY());
                    } else {
                        player.x += 2;
                        if (player.getX() > 64) player.setPosition(64, player.getY());
                    }
                } else if (player.getY() > 37) {
                    player.y -= 2;
                } else {
                    phase2 = 60;nextPhase = 60;cursorIndex = 0;
                    enemySprite.init(4 + cursorIndex, player.getX() - 20, player.getY(), 0, 0, 10);
                    bulletSprite.init(4 + cursorIndex, player.getX() + 20, player.getY(), 0, 0, 10);
                }
                break;

            case 62:
                switch (keyCode) {
                    case -1:
                        if (cursorIndex > 0) cursorIndex--;
                        break;
                    case -6:
                        if (cursorIndex < cursorStep - 1) cursorIndex++;
                        break;
                    case -22:
                    case -20:
                        stageIndex = cursorIndex;
                        phase2 = 6;nextPhase = 6;numberImages = null;
                        System.gc();cursorIndex = 0;
                        break;
                    case -21:
                        phase2 = 2;nextPhase = 2;cursorIndex = 1;
                        numberImages = null;System.gc();
                        break;
                    default:
                        break;
                }
                break;

            case 63:
                // chapterIndex saturates at 100.
                if (chapterIndex < 100) chapterIndex++;
                switch (keyCode) {
                    case -1:
                        if (hudWidth > 0) hudWidth--;
                        break;
                    case -6:
                        if (hudWidth < delayFrames - 1) hudWidth++;
                        break;
                    case -22:
                    case -20:
                        numberImages = null;hudImages = null;effectImages = null;
                        System.gc();loadStage(stageIndex);
                        phase2 = RUNNING;nextPhase = RUNNING;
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
                        phase2 = 2;nextPhase = 2;cursorIndex = 2;
                        helpImages = null;System.gc();
                        break;
                    default:
                        break;
                }
                break;

            case 65:
                switch (keyCode) {
                    case -1:
                        // The letter value wraps over 0..26.
                        comboCounter--; if (comboCounter < 0) comboCounter = 26;
                        break;
                    case -6:
                        comboCounter++; if (comboCounter > 26) comboCounter = 0;
                        break;
                    // Key '0' resets the letter to 0 and commits it at once. Keys '2' to '9' pass
                    // disjoint ranges that together cover 1..26; key '1' does nothing.
                    case 48:
                        comboCounter = 0;
                        enterNameChar((byte) 0);
                        break;
                    case 49: // '1'
                    default:
                        break;
                    case 50: // '2'
                        stepCounter(1, 3);
                        break;
                    case 51: // '3'
                        stepCounter(4, 6);
                        break;
                    case 52: // '4'
                        stepCounter(7, 9);
                        break;
                    case 53: // '5'
                        stepCounter(10, 12);
                        break;
                    case 54: // '6'
                        stepCounter(13, 15);
                        break;
                    case 55: // '7'
                        stepCounter(16, 19);
                        break;
                    case 56: // '8'
                        stepCounter(20, 22);
                        break;
                    case 57: // '9'
                        stepCounter(23, 26);
                        break;
                    case -21:
                        // If the current letter is already 0, the clear key steps back one
                        // position; either way the letter resets to 0. Key -2 below always steps
                        // back.
                        if (comboCounter == 0 && boardHeight > 0) boardHeight--;
                        comboCounter = 0;
                        break;

                    case -2:
                        if (boardHeight > 0) boardHeight--;
                        comboCounter = 0;
                        break;

                    case -22:
                    case -20:
                    case -5:
                        enterNameChar((byte) 0);
                        break;
                }

                break;

            case 70:
                enemySprite.animate();bulletSprite.animate();
                // All three sprites rise 3 px per frame. Once the player is off screen, state 63
                // starts with chapterIndex reset to 0.
                player.y -= 3;
                enemySprite.y -= 3;
                bulletSprite.y -= 3;
                if (player.isOffScreen()) {
                    phase2 = 63;nextPhase = 63;
                    hudImages = null;hudWidth = 0;
                    chapterIndex = 0;
                }
                break;
        }

        // Clear input after processing
        keyCode = 0;
        if (hasStarted) {
            currentKey = 0;hasStarted = false;
        }
}

private final void advanceEnding() {
        // direction saturates at Byte.MAX_VALUE. Wrapping to a negative value would make the
        // ending's direction > 2 tests false again.
        if (direction < Byte.MAX_VALUE) direction++;
    }

private final void drawCongratulations() {
        g.setColor(0x000000);
        // The drawn area is 128 by 116 px.
        g.fillRect(0, 0, 128, 116);
        g.setColor(0xffffff);

        if (direction > 2) {
            String title = "Congratulations";
            int ty = 58 - fontHeight - 6;
            // Subtraction binds tighter than the shift, so x = (128 - width) / 2, which centres
            // the title.
            g.drawString(title, 128 - font.stringWidth(title) >> 1, ty, 0);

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
                    autoPlay = true;
                } else {
                    autoPlay = false;
                }
                if (((data[0] >> 1) & 1) == 1) {
                    isMuted = true;
                } else {
                    isMuted = false;
                }
                // saveData only ever writes bits 0 to 3 of this byte, so the sign bit is clear and
                // the shift yields 0..3.
                ammo = data[0] >> 2;
                aimMode = isMuted;
                dif = data[1];
                cursorSpeed = data[2];
                cursorStep = data[3];
                for (int i = 0; i < 3; i++) {
                    int lineOffset = 4 + i * 48;
                    // Same layout as saveData: four name bytes, then the score at col + 4 .. col +
                    // 7.
                    for (int col = lineOffset, ci = 0; col <= 51 + i * 48; col += 8, ci++) {
                        for (int j = 0; j < 4; j++) {
                            colorGrid[i][(ci << 2) + j] = data[col + j];
                        }
                        // Masking each byte with 0xff stops sign extension; e.g. bytes 00 00 01 F4
                        // give 500.
                        cellGrid[i][ci] = ((data[col + 7]) & 0xff)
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
                    autoPlay = true;
                } else {
                    autoPlay = false;
                }
                if (((data[0] >> 1) & 1) == 1) {
                    isMuted = true;
                } else {
                    isMuted = false;
                }
                ammo = data[0] >> 2;
                aimMode = isMuted;
                dif = data[1];
                cursorSpeed = data[2];
                cursorStep = data[3];
                for (int i = 0; i < 3; i++) {
                    int base = 4 + i * 48;
                    for (int col = base, ci = 0; col <= 51 + i * 48; col += 8, ci++) {
                        for (int j = 0; j < 4; j++) {
                            colorGrid[i][(ci << 2) + j] = data[col + j];
                        }
                        cellGrid[i][ci] = ((data[col + 7]) & 0xff)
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
            if (score > cellGrid[dif][rank]) {
                // Before name entry this frees game buffers, closes music and reloads images from
                // "/i" after skipping 512 ints. Load failures are ignored and name entry still
                // starts.
                releaseBuffers();releaseImagesA();
                createSmallActorGrid();
                System.gc();
                closeMusic();
                try {
                    InputStream is = this.getClass().getResourceAsStream("/i");
                    for (int ri = 0; ri < 512; ri++) readInt(is);
                    loadImages(is, loadedFlags);
                    is.close();
                } catch (Exception e) { /* ignore */ }
                // Shift lower entries down, insert at this rank
                for (int j = 5; j > rank; j--) {
                    cellGrid[dif][j] = cellGrid[dif][j - 1];
                    for (int k = 0; k < 4; k++) {
                        colorGrid[dif][(j << 2) + k] = colorGrid[dif][((j - 1) << 2) + k];
                    }
                }
                cellGrid[dif][rank] = score;
                // animFrame holds the rank being named and boardHeight the letter position, 0..3.
                animFrame = rank;boardHeight = 0;comboCounter = 0;
                phase2 = 65;nextPhase = 65;cursorIndex = dif;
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
private void enterNameChar(byte comboCounter) {
    colorGrid[dif][(animFrame << 2) + boardHeight] = this.comboCounter;
    boardHeight++;

    // After the fourth letter the entry is complete. An all-zero name is replaced by a fixed
    // four-byte name, the record is saved, and state 64 starts with cursorIndex set to the current
    // difficulty.
    if (boardHeight > 3) {
        // Check if all 4 are empty
        if (colorGrid[dif][(animFrame << 2)] == 0 && colorGrid[dif][(animFrame << 2) + 1] == 0
                && colorGrid[dif][(animFrame << 2) + 2] == 0 && colorGrid[dif][(animFrame << 2) + 3] == 0) {
            colorGrid[dif][(animFrame << 2)] = 14;
            colorGrid[dif][(animFrame << 2) + 1] = 21;
            colorGrid[dif][(animFrame << 2) + 2] = 12;
            colorGrid[dif][(animFrame << 2) + 3] = 12;
        }
        saveData();
        phase2 = 64;
        nextPhase = 64;
        cursorIndex = dif;
    } else {
        this.comboCounter = comboCounter;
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
            // Header byte 0 packs autoPlay in bit 0, isMuted in bit 1 and ammo from bit 2 up. ammo
            // stays in 0..3, so the byte is at most 12 + 3 = 15.
            data[0] = (byte)(autoPlay ? 1 : 0); data[0] |= (byte)(isMuted ? 2 : 0); data[0] |= (byte)(ammo << 2); data[1] = (byte)dif; data[2] = cursorSpeed; data[3] = cursorStep;
            for (int i = 0; i < 3; i++) {
                int base = 4 + i * 48;
                // The bound 51 + i * 48 admits exactly six entry starts per block, e.g. 4, 12,
                // ..., 44 for difficulty 0; the next start, 52, belongs to the following block.
                for (int col = base, ci = 0; col <= 51 + i * 48; col += 8, ci++) {
                    for (int j = 0; j < 4; j++) data[col + j] = colorGrid[i][(ci << 2) + j];
                    data[col + 7] = (byte)(cellGrid[i][ci] & 0xFF);
                    data[col + 6] = (byte)((cellGrid[i][ci] >>> 8) & 0xFF);
                    data[col + 5] = (byte)((cellGrid[i][ci] >>> 16) & 0xFF);
                    data[col + 4] = (byte)((cellGrid[i][ci] >>> 24) & 0xFF);
                }
            }
            // Record 1 is always overwritten with the whole layout, so every packed field must be
            // in range before this is called.
            rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) { /* ignore */ }
}




}
