import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Game canvas that loads stage resources, scrolls a tile map upward through a 128x144 off-screen
 * ring buffer and draws the menu and level-select screens. Most image arrays are loaded lazily and
 * set to null again to keep the heap small.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    public static final int[] colorTable;
    public static int keyLeft;
    public static int keyRight;
    public static int keyUp;
    public static int keyDown;
    public static int keyFire;
    private static int[] colorBuffer;
    public static short[] shortTable1;
    public static short[] shortTable2;
    public static short[] shortTable3;
    public static Image[] images;

    private final boolean[] keyStates = new boolean[80];
    private final int[] levelScores;
    private final int[] barrierOffsets;
    private final String[] levelNames;
    private final int[] stageModes;
    private final int[] linkedTiles[];
    private final int[] formationMap[];
    private final boolean[] isWalkable;
    private final boolean[] animatedStages;
    private final int[] animDelays;
    public final byte[] rawData;

    private Graphics graphics;
    private Graphics bufferGraphics;
    private Image buffer;
    private InputStream dataStream;

    private byte[] levelData;
    private short[] levelTiles;
    private byte[] maskBytes;
    private short[] maskShorts;

    private Sprite[][] spriteGroups;
    private int[] spriteCounts;
    private Sprite player;
    private Sprite enemySprite;
    private Sprite bulletSprite;

    private Image[] foregroundImages;
    private Image[] hudImages;
    private Image[] fontImages;
    private Image[] fxImages;
    private Image[] effectImages2;
    private Image[] effectImages;
    private Image[] numberImages;
    private Image[] helpImages;
    private Image[] creditImages;
    private char[] textChars;

    private Player musicPlayer;

    private int backgroundColor;
    private int stageIndex;
    private int mapColumns;
    private int objectCount;
    private int objectIndex;
    private int enemyCount;
    private int bulletCount;

    private int scriptPos;
    private int offsetY;
    private int scrollVelX;
    private int scrollAccelDX;
    private int scrollVelDX;
    private int powerupCount;
    private int musicTempo;
    private int musicVolume;
    private int bossStage;
    private int cursorIndex;
    private byte cursorSpeed;
    private byte cursorStep;
    private int hudWidth;
    private int boardHeight;

    private int keyCount;
    private int countdown;
    private int phase;
    public int difficulty2;
    private int phase2;
    private byte subState;
    private int bombCooldown;
    private int delayFrames;
    private int animFrame;
    private int animOffset;
    private int cursorWait;
    private int comboCount;
    private int hitCount;
    private int frameDelay;
    private int killCount;
    private int frameCounter;

    private boolean needsRedraw;
    private boolean mapDirty;
    private boolean paused;
    private boolean alarm;
    private boolean bonusGiven;
    private boolean autoPlay;
    private boolean loaded;


    private void loadIntroImages() {
        foregroundImages = new Image[13];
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
                stream.read(data, 0, length);
                foregroundImages[n] = Image.createImage(data, 0, length);
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadSelectImages() {
        hudImages = new Image[5];
        try {
            InputStream s = getClass().getResourceAsStream("/sel");
            byte[] b = null;
            for (int i = 0; i < 5; i++) {
                int l = readShort(s);
                // A fresh buffer per record, with gc after each image, keeps peak memory low. Any
                // exception leaves the remaining entries null.
                b = new byte[l];
                s.read(b, 0, l);
                hudImages[i] = Image.createImage(b, 0, b.length);
                showProgress(5 * i, true);
                System.gc();
            }
            s.close();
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
                // 300 is Player.PREFETCHED and 400 is Player.STARTED, so start and stop are only
                // called from the state where they apply.
                if (musicPlayer.getState() == 300) {
                    musicPlayer.start();
                }
            } else if (musicPlayer.getState() == 400) {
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
            dataStream.close();
        } catch (Exception ex) {
        }
        musicPlayer = null;
        dataStream = null;
    }

    private final void loadStage(int stage) {
        // Old buffers and images are released before anything new is allocated, so both stages
        // never occupy the heap at once.
        releaseBuffers();
        releaseImagesA();
        createSmallActorGrid();
        // Font images survive a stage change only while the player type is 3.
        if (player.type != 3) {
            fontImages = null;
        }
        System.gc();
        loaded = false;
        paused = false;
        alarm = false;
        countdown = 0;
        try {
            stageIndex = stage;
            showProgress(0, true);
            buffer = Image.createImage(128, 144);
            bufferGraphics = buffer.getGraphics();
            InputStream stream = getClass().getResourceAsStream("/s" + stage);
            int i1 = stream.read() & 0xFF;
            int[] palette = new int[i1];
            for (int i = 0; i < i1; i++) {
                // Each palette byte is shifted into 12 bits, for example 0x5A becomes 0x5A0.
                palette[i] = 0xFFF & stream.read() << 4;
            }
            int[] tileColorMapA = new int[i1];
            int[] tileColorMapB = new int[i1];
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
            enemyCount = readShort(stream);
            bulletCount = readShort(stream);
            int i3 = enemyCount;
            // Mask layer is enemyCount columns by bulletCount rows, stored row-major with
            // enemyCount as the stride.
            maskBytes = new byte[i3 * bulletCount];
            maskShorts = new short[i3 * bulletCount];
            for (int i = 0; i < bulletCount; i++) {
                for (int j = 0; j < enemyCount; j++) {
                    maskBytes[i * i3 + j] = ((byte) stream.read());
                    tileColorMapB[(maskBytes[i * i3 + j] & 0xFF)] = palette[(maskBytes[i * i3 + j] & 0xFF)];
                }
            }
            showProgress(10, true);
            for (int i = 0; i < bulletCount; i++) {
                for (int j = 0; j < enemyCount; j++) {
                    // The transform byte is read as signed, so it must be 0 to 127 to index
                    // colorTable.
                    maskShorts[i * i3 + j] = ((short) colorTable[(byte) stream.read()]);
                }
            }
            showProgress(20, true);
            objectCount = readShort(stream);
            objectIndex = readShort(stream);
            int i2 = objectCount;
            // Level layer is objectCount columns by objectIndex rows, laid out like the mask
            // layer.
            levelData = new byte[i2 * objectIndex];
            levelTiles = new short[i2 * objectIndex];
            for (int i = 0; i < objectIndex; i++) {
                for (int j = 0; j < objectCount; j++) {
                    levelData[(i * i2 + j)] = ((byte) stream.read());
                    tileColorMapA[(levelData[(i * i2 + j)] & 0xFF)] = palette[(levelData[(i * i2 + j)] & 0xFF)];
                }
            }
            showProgress(25, true);
            for (int i = 0; i < objectIndex; i++) {
                for (int j = 0; j < objectCount; j++) {
                    levelTiles[(i * i2 + j)] = ((short) colorTable[(byte) stream.read()]);
                }
            }
            showProgress(30, true);
            int nameCount = readShort(stream);
            textChars = new char[nameCount];
            for (int i = 0; i < nameCount; i++) {
                textChars[i] = ((char) readShort(stream));
            }
            stream.close();
            // mark which images of "/i" this stage needs
            for (int i = 0; i < keyStates.length; i++) {
                keyStates[i] = false;
            }
            keyStates[player.type] = true;
            keyStates[enemySprite.type] = true;
            for (int i = 0; i < isWalkable.length; i++) {
                keyStates[(keyUp + i)] = isWalkable[i];
            }
            keyStates[(keyUp + 1 + player.type)] = true;
            if (enemySprite.type == 6) {
                keyStates[(keyUp + 5)] = true;
            }
            if (stageModes[stageIndex] == 4) {
                keyStates[(keyUp + 11)] = true;
            }
            for (int i = 0; i < formationMap[stageIndex].length; i++) {
                keyStates[formationMap[stageIndex][i]] = true;
            }
            for (int i = keyFire; i < keyStates.length; i++) {
                keyStates[i] = true;
            }
            for (int i = 0; i < linkedTiles[player.type].length; i++) {
                keyStates[(keyDown + linkedTiles[player.type][i])] = true;
            }
            for (int i = 0; i < linkedTiles[enemySprite.type].length; i++) {
                keyStates[(keyDown + linkedTiles[enemySprite.type][i])] = true;
            }
            InputStream s2 = getClass().getResourceAsStream("/i");
            // The first 2048 bytes (512 ints) of "/i" are skipped before the image records.
            for (int i = 0; i < 512; i++) {
                readInt(s2);
            }
            loadImages(s2, keyStates);
            s2.close();
            showProgress(80, true);
            InputStream s3 = getClass().getResourceAsStream("t");
            loadTiles(s3, tileColorMapA, tileColorMapB);
            s3.close();
            scriptPos = 0;
            keyCount = 0;
            powerupCount = 0;
            // The view starts at the bottom of the map, 116 pixels high: 100 rows give 1600 - 116
            // = 1484.
            offsetY = (objectIndex << 4) - 116;
            scrollVelX = 0;
            scrollAccelDX = (objectIndex << 4) - 116;
            musicTempo = 0;
            // Row threshold for the ring buffer, which is 144 pixels (9 rows) tall.
            musicVolume = (objectIndex << 4) - 144;
            needsRedraw = true;
            player.setPosition(64, 76);
            resetCounters();
            showProgress(95, true);
            comboCount = 0;
            bombCooldown = 80;
            dataStream = getClass().getResourceAsStream("/" + stageIndex + ".mid");
            musicPlayer = Manager.createPlayer(dataStream, "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            // A loop count of -1 repeats the music indefinitely. It only starts now when autoPlay
            // is set.
            musicPlayer.setLoopCount(-1);
            if (autoPlay) {
                musicPlayer.start();
            }
            if (stageIndex == 4) {
                bossStage = -1;
            }
            mapDirty = true;
            bonusGiven = false;
            createActorGrid();
            loadIntroImages();
            showProgress(100, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadTiles(InputStream stream, int[] levelIndex, int[] maskIndex)
            throws Exception {
        int i1 = stream.read() & 0xFF;
        fxImages = new Image[i1];
        effectImages2 = new Image[i1];
        int[] n = new int[256];
        int[] n2 = new int[256];
        for (int i2 = 0; i2 < i1; i2++) {
            // Each tile record is 128 bytes and expands to 256 ints, one 16x16 image. Records are
            // read even for unused tiles so the stream stays aligned.
            for (int i3 = 0; i3 < 128; i3++) {
                n2[i3] = stream.read();
            }
            if (levelIndex[i2] >= 0) {
                // Level tiles are opaque over the background color. Mask tiles below get alpha and
                // a zero fill.
                decodeHalfRow(n2, n, levelIndex[i2], backgroundColor, colorBuffer);
                fxImages[i2] = Image.createRGBImage(n, 16, 16, false);
            }
            if (maskIndex[i2] >= 0) {
                decodeHalfRow(n2, n, maskIndex[i2], 0, colorBuffer);
                effectImages2[i2] = Image.createRGBImage(n, 16, 16, true);
            }
        }
    }

    private void updateScrolling() {
        // Once state 12 is reached the map stops scrolling. Only animOffset cycles 0, 4, 8, 12 for
        // animated stage modes while phase is below 5.
        if (phase2 == 12) {
            if ((animatedStages[stageModes[stageIndex]]) && (phase < 5)) {
                animOffset += 4;
                if (animOffset >= 16) {
                    animOffset = 0;
                }
            }
            return;
        }
        powerupCount += hitCount;
        offsetY += frameDelay;
        scrollVelX += scrollVelDX;
        scrollAccelDX += killCount;
        // reached the top of the map: free unneeded images and switch to state 12
        if (offsetY <= 0 && phase2 != 12) {
            spriteCounts[1] = 0;
            spriteCounts[10] = 0;
            spriteCounts[9] = 0;
            for (int i = 0; i < keyUp - keyRight; i++) {
                // Offsets 6, 7, 9 and 17 from keyRight stay loaded because they are still used
                // after the switch.
                if (i != 6 && i != 7 && i != 9 && i != 17) {
                    images[keyRight + i] = null;
                }
            }
            System.gc();
            if (stageModes[stageIndex] >= 0) {
                prepareStageMode(stageModes[stageIndex]);
            }
            phase2 = 12;
            setPhase(0);
        }
    }

    private final void renderMap() {
        if (mapDirty) {
            mapDirty = false;
            bufferGraphics.setColor(backgroundColor);
            // A full redraw starts one row above the row at offsetY - frameDelay.
            int rowStart = ((offsetY - frameDelay >> 4) - 1) * objectCount;
            for (int y = 0; y < 9; y++) {
                for (int x = 0; x < 8; x++) {
                    // rowStart advances by one per tile, so consecutive rows line up only when
                    // objectCount is 8. Tile 0 is empty and is filled with the background color.
                    int tile = levelData[rowStart] & 255;
                    if (tile == 0) {
                        bufferGraphics.fillRect(x << 4, y << 4, cursorWait, cursorWait);
                    } else {
                        bufferGraphics.drawRegion(fxImages[tile], 0, 0, cursorWait, cursorWait, levelTiles[rowStart], x << 4, y << 4, 0);
                    }
                    int mask = maskBytes[rowStart] & 255;
                    if (mask != 0) {
                        bufferGraphics.drawRegion(effectImages2[mask], 0, 0, cursorWait, cursorWait, maskShorts[rowStart], x << 4, y << 4, 0);
                    }
                    rowStart++;
                }
            }
        }
        // When the view crosses the threshold, the next map row up is drawn into the buffer row at
        // musicTempo. That row moves up and wraps to the bottom (8 * cursorWait), so the buffer is
        // used as a ring.
        if (offsetY <= musicVolume) {
            musicVolume -= cursorWait;
            bufferGraphics.setColor(backgroundColor);
            int rowStart = (musicVolume >> 4) * objectCount;
            musicTempo -= cursorWait;
            if (musicTempo < 0) {
                musicTempo = 8 * cursorWait;
            }
            // A negative rowStart means the row lies above the top of the map, so nothing is
            // drawn.
            if (rowStart >= 0) {
                for (int i = 0; i < 8; i++) {
                    int tile = levelData[rowStart] & 255;
                    if (tile == 0) {
                        bufferGraphics.fillRect(i << 4, musicTempo, cursorWait, cursorWait);
                    } else {
                        bufferGraphics.drawRegion(fxImages[tile], 0, 0, cursorWait, cursorWait, levelTiles[rowStart], i << 4, musicTempo, 0);
                    }
                    int mask = maskBytes[rowStart] & 255;
                    if (mask != 0) {
                        bufferGraphics.drawRegion(effectImages2[mask], 0, 0, cursorWait, cursorWait, maskShorts[rowStart], i << 4, musicTempo, 0);
                    }
                    rowStart++;
                }
            }
        }
        graphics.setClip(0, 0, 128, 116);
        if (phase2 == 12) {
            // The buffer is drawn twice, 144 pixels apart, so the wrapped ring covers the
            // 116-pixel view.
            graphics.drawImage(buffer, 0, (0 - musicTempo - offsetY) + musicVolume + animOffset, 0);
            graphics.drawImage(buffer, 0, (0 - musicTempo - offsetY) + musicVolume + 144 + animOffset, 0);
        } else {
            graphics.drawImage(buffer, 0, 0 - musicTempo - offsetY + musicVolume, 0);
            graphics.drawImage(buffer, 0, (0 - musicTempo - offsetY) + musicVolume + 144, 0);
        }
    }

    private final void drawMenu(int state) {
        if (hudImages == null) {
            loadSelectImages();
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 116);
        graphics.setColor(2046039);
        for (int i = 2; i < 116; i += 10) {
            graphics.drawLine(0, i, 128, i);
        }
        for (int i = 9; i < 128; i += 10) {
            graphics.drawLine(i, 0, i, 116);
        }
        for (int i = 0; i < 2; i++) {
            graphics.drawImage(hudImages[0], 0, 116 - hudImages[0].getHeight() * (i + 1), 0);
            drawTransformedImage(hudImages[0], 128 - hudImages[0].getWidth(), 116 - hudImages[0].getHeight() * (i + 1), 1);
        }
        graphics.drawImage(hudImages[1], 0, (116 - hudImages[0].getHeight() * 2) - hudImages[1].getHeight(), 0);
        drawTransformedImage(hudImages[1], 128 - hudImages[1].getWidth(), (116 - hudImages[0].getHeight() * 2) - hudImages[1].getHeight(), 1);
        graphics.drawImage(hudImages[2], 64 - hudImages[2].getWidth(), ((116 - hudImages[0].getHeight() * 2) - hudImages[1].getHeight()) - hudImages[2].getHeight(), 0);
        drawTransformedImage(hudImages[2], 64, ((116 - hudImages[0].getHeight() * 2) - hudImages[1].getHeight()) - hudImages[2].getHeight(), 1);
        switch (state) {
            case 0:
                // Slots below cursorSpeed show a character sprite and the rest show hudImages[4].
                // animDelays holds an x,y pair per slot.
                for (int i = 0; i < cursorSpeed; i++) {
                    player.setup(i, animDelays[(i << 1)], animDelays[((i << 1) + 1)], 0, 0, 1);
                    player.paint(graphics);
                }
                for (int i = 3; i >= cursorSpeed; i--) {
                    graphics.drawImage(hudImages[4], animDelays[(i << 1)] - 12, animDelays[((i << 1) + 1)] - 12, 0);
                }
                // Each cursor arrow is clipped to 4 pixels and shifted by 4 on alternate frames.
                // The right arrow runs in opposite phase, so the two blink alternately.
                graphics.setClip(animDelays[(cursorIndex << 1)] - 14, animDelays[((cursorIndex << 1) + 1)] - 13, 4, 26);
                graphics.drawImage(hudImages[3], animDelays[(cursorIndex << 1)] - 14 - 4 * (frameCounter & 0x1), animDelays[((cursorIndex << 1) + 1)] - 13, 0);
                graphics.setClip(animDelays[(cursorIndex << 1)] + 10, animDelays[((cursorIndex << 1) + 1)] - 13, 4, 26);
                drawTransformedImage(hudImages[3], animDelays[(cursorIndex << 1)] + 10 - 4 * (1 - (frameCounter & 0x1)), animDelays[((cursorIndex << 1) + 1)] - 13, 1);
                graphics.setClip(0, 0, 128, 116);
                return;
            case 1:
                player.paint(graphics);
                return;
        }
        if (state == 2) {
            player.paint(graphics);
            enemySprite.paint(graphics);
            bulletSprite.paint(graphics);
            Sprite sprite = spriteGroups[3][0];
            for (int i = 1; i < 5; i++) {
                // The type wraps modulo 5 past cursorIndex: cursorIndex 3 with i 3 gives 6 - 5 =
                // 1, so type 5. Each sprite is drawn mirrored on the right and plain on the left.
                sprite.setup(4 + ((cursorIndex + i > 4) ? cursorIndex + i - 5 : cursorIndex + i), 96 + 15 * (i - 1), 38,

                        0, 0, 1);
                sprite.flipped = 1;
                sprite.paint(graphics);
                sprite.x = (23 - 15 * (i - 1));
                sprite.flipped = 0;
                sprite.paint(graphics);
            }

            return;
        }
        if (state != 3) {
            return;
        }
        player.paint(graphics);
        enemySprite.paint(graphics);
        bulletSprite.paint(graphics);
    }

    private void loadEffectImages() {
        effectImages = new Image[5];
        int length = 0;

        try {
            InputStream stream = getClass().getResourceAsStream("/f");
            byte[] data = null;
            for (int n = 0; n < 5; n++) {
                length = readShort(stream);
                if (data == null || data.length < length)
                    data = new byte[length];
                stream.read(data, 0, length);
                effectImages[n] = Image.createImage(data, 0, length);
                showProgress(20 * (1 + n), true);
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    private void loadStateImages() {
        numberImages = new Image[7];
        int length = 0;

        try {
            InputStream stream = getClass().getResourceAsStream("/st");
            byte[] data = null;
            for (int i = 0; i < 7; i++) {
                length = readShort(stream);
                if (data == null || data.length < length)
                    data = new byte[length];
                stream.read(data, 0, length);
                numberImages[i] = Image.createImage(data, 0, length);
                showProgress(10 * (i - 1), true);
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    private void loadListImages() {
        helpImages = new Image[4];
        int length = 0;

        try {
            InputStream stream = getClass().getResourceAsStream("/li");
            byte[] data = null;
            for (int n = 0; n < 4; n++) {
                length = readShort(stream);
                if (data == null || data.length < length)
                    data = new byte[length];
                stream.read(data, 0, length);
                helpImages[n] = Image.createImage(data, 0, length);
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    private void loadOptionImages() {
        creditImages = new Image[3];
        byte[] data;
        int length;

        try {
            InputStream stream = getClass().getResourceAsStream("/op");

            data = null;
            for (int n = 0; n < 3; n++) {
                length = readShort(stream);
                if (data == null || data.length < length)
                    data = new byte[length];
                stream.read(data, 0, length);
                creditImages[n] = Image.createImage(data, 0, length);
            }

            stream.close();
        } catch (Exception ex) {
        }
    }

    private void drawLevelSelect(boolean showNames) {

        if (numberImages == null) {
            loadStateImages();
        }
        graphics.setClip(0, 0, 128, 116);
        drawScene(false);
        graphics.setClip(10, 10, 26, 10);
        // numberImages[5] is a strip of 7-pixel digits and numberImages[6] a strip of 13-pixel
        // rows. The clip window plus a negative offset selects one digit or row.
        graphics.drawImage(numberImages[5], -25, 10, 0);
        if (!showNames) {
            graphics.setClip(38, 10, 7, 10);
            graphics.drawImage(numberImages[5], 38 - 7 * cursorIndex, 10, 0);
            graphics.setClip(0, 0, 128, 116);
            int offset = 0 + stageModes[cursorIndex];
            graphics.drawImage(numberImages[offset],
                    128 - numberImages[offset].getWidth() >> 1,
                    116 - numberImages[offset].getHeight() >> 1, 0);
            graphics.setClip(73, 13, 64, 13);
            graphics.drawImage(numberImages[6], 73, 13 - cursorIndex * 13, 0);
            graphics.setClip(0, 0, 128, 116);
            // Arrows show only where the cursor can still move left or right.
            if (cursorIndex > 0) {
                graphics.drawImage(effectImages[2], 1, 98, 0);
            }
            if (cursorIndex < cursorStep - 1) {
                drawTransformedImage(effectImages[2], 49, 98, 2);
            }
        } else {
            graphics.setClip(38, 10, 7, 10);

            graphics.drawImage(numberImages[5], 38 - 7 * stageIndex, 10, 0);
            graphics.setClip(63, 13, 64, 13);
            graphics.drawImage(numberImages[6], 63, 13 - stageIndex * 13, 0);
            graphics.setClip(0, 0, 128, 116);


            graphics.setColor(63423);
            drawText(levelNames[stageIndex], hudWidth, 4, 30, 115, 0x3f);
            if (hudWidth > 0) {
                graphics.drawImage(effectImages[2], 1, 98, 0);
            }
            if (hudWidth < boardHeight - 2) {
                drawTransformedImage(effectImages[2], 49, 98, 2);
            }
        }
    }

}
