import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas for a 128x116 play area. It holds the sprite groups, a drifting-particle backdrop
 * and the menus, and reloads its images lazily after they are released.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
	private boolean[] keyStates2 = new boolean[4];

	private Image buffer;

	private int  frameStep;
	private int  phase2;
	private int  nextPhase;

	private Graphics graphics;
	private Graphics bufferGraphics;

	private final Font font  = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private int deathTimer;

	private boolean running;

	private Random random;

	private final boolean loadedFlags[];

	private int difficulty;

	public static int mode;
	public static int level;
	public static int option;

	private int pendingStage;
	private int frameCount;
	private int boardRowMasks[];
	private int rowColors [];
	private int columnHeights[];
	private int bonusValues[];
	private boolean animating;

	private int cellGrid [][];
	private byte colorGrid [][];
	private byte comboCounter;
	private Sprite spriteGroups [][];
	private int spriteCounts [];

	private Sprite enemySprite;
	private Sprite bulletSprite;
	private Sprite hero;
	private Sprite player;
	private int lives;
	private int bonusTimer;
	private int explosionCount;

    public final byte[] rawData;

    private char[] textChars;

	public int difficulty2;

	private Image [] cachedImages;
	private Image [] backgroundImages;
	private Image [] foregroundImages;
	private Image [] fxImages;
	private Image [] effectImages2;
	private byte levelData[];
	private short levelTiles[];
	private byte maskBytes[];
	private short maskShorts[];
	private int cursorIndex;
	private Image effectImages[];
	private Image[] creditImages;
	public static final int colorTable[];

	public static final int COLOR_BLACK = 0;
	public static final int COLOR_GRAY = 7209820;
	public static final int COLOR_DARKGRAY = 4916043;

	private int score;

	private boolean autoPlay;
	private boolean isMuted;

	private int frameCounter;

	private static int colorBuffer [];
	public static short animX [];
	public static short animY [];
	public static short animWidth [];
	public static short animHeight [];
	public static Image images[];
	public static Image effectFrames[];
	public static short imageWidths[];
	public static int angleTable[];
	public static int pieceRects[];

	private void resetCounters() {
		for (int i = 1; i < 11; i++) {
			spriteCounts [i] = 0;
        }
    }

    private void createActorGrid() {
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

	private void createSmallActorGrid()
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

	private static void releaseImagesA()
	{
		images = null;
		animX = null;
		animWidth = null;
		imageWidths = null;
		angleTable = null;
        System.gc();
	}

	private void releaseBuffers()
	{
		effectFrames = null;
		animY = null;
		animHeight = null;
		pieceRects = null;
		levelData = null;
		maskBytes = null;
		levelTiles = null;
		maskShorts = null;
		fxImages = null;
		effectImages2 = null;
		textChars = null;
		buffer = null;
		bufferGraphics = null;
		creditImages = null;
		effectImages = null;
		foregroundImages = null;
        System.gc();
	}

	private void initGame()
	{
		frameStep = 0;
		for(int i = 0; i < 4; i++)
		{
			keyStates2 [i] = false;
		}
		running = true;
		pendingStage = 0;
		graphics = this.getGraphics();
		graphics.setFont(font);
		random = new Random();
		random.setSeed(System.currentTimeMillis());
		showProgress(0, false);
		difficulty = 1;
		autoPlay = true;
		isMuted = true;

		loadSaveData();

		spriteGroups = new Sprite [11][];
		spriteGroups [0] = new Sprite[3];
		spriteGroups [3] = new Sprite[3];
		spriteGroups [7] = new Sprite[1];
		for (int k = 0; k < 8; k+=3)
		{
			for (int l = 0; l < spriteGroups [k].length; l++)
				spriteGroups [k] [l] = new Sprite(null);
			// Same 0, 3, 7 stepping as createSmallActorGrid; player, enemySprite, bulletSprite and
			// hero below rely on groups 0 and 7 being filled.
			if(k == 3) k++;
		}

		showProgress(10, false);
		
		InputStream is;
		try
		{
			is = getClass().getResourceAsStream("/i");
			// The palette is the first 512 ints of "/i"; resetGame skips exactly this many, so the
			// two counts must stay equal.
			colorBuffer = new int [512];
			for(int n = 0, len = colorBuffer.length; n < len; n++)
			{
				// Forces the alpha byte to 0xff so every palette entry is opaque.
				colorBuffer[n] = readInt(is) | 0xff000000;
			}
			showProgress(15, false);
			loadImages(is, loadedFlags);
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
		player = spriteGroups [7] [0];
		enemySprite = spriteGroups [0] [0];
		bulletSprite = spriteGroups [0] [1];
		hero = spriteGroups [0] [2];
		enemySprite.setup(0, 0, 58, 0, 0, 1);
		// Placed 20 px left and 8 px above enemySprite, so enemySprite must be set up first; hero
		// mirrors this 20 px to the right.
		bulletSprite.setup(4, enemySprite.getX() - 20, enemySprite.getY() - 8, 0, 0, 10);
		hero.setup(4, enemySprite.getX() + 20, enemySprite.getY() - 8, 0, 0, 10);
		explosionCount = 0;
		spriteCounts = new int [11];
		spriteCounts [0] = 3;
		showProgress(70, false);

		lives = 3;
		showProgress(100, false);
		animating = false;
		fadeOut();
		bonusTimer = 0;
		score = 0;
		phase2 = 1;
	}


	private final int nextRandomByte() {
	        return random.nextInt() & 255;
	}

	private void drawTransformedImage(Image image, int x, int y, int clrIdx) {
		// colorTable entries are passed as the drawRegion transform, so they must be valid
		// transform values or drawRegion throws.
		graphics.drawRegion(image, 0, 0, image
	                .getWidth(), image.getHeight(),
	                colorTable[clrIdx], x, y, 0);
	}

	private void drawLevelBackdrop(int stage) {
		if (cachedImages == null) {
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
		if (stage > 10 || (stage & 1) == 1) {
			graphics.drawImage(cachedImages[0], 0, 0, 0);
		}
		if (stage > 10) {
			if (stage < 14) {
				// Slides in over stages 11..13, for example y = -26 at stage 11 and -6 at stage
				// 13, then sits at y = 14.
				graphics.drawImage(cachedImages[1], 8, -36 + (stage - 10)
		                * 10, 0);
			} else {
		    	graphics.drawImage(cachedImages[1], 8, 14, 0);
			}
		}
		if (stage >= 14) {
			if (stage < 16) {
		        // At stage 14 this draws at (106, -22) and at stage 15 at (91, -7); from stage 16
		        // it rests at (91, 8).
		        graphics.drawImage(cachedImages[3], 91 + (16 - stage) * 15,
		                8 - (16 - stage) * 15, 0);
			} else {
		        graphics.drawImage(cachedImages[3], 91, 8, 0);
			}
		}
		if (stage > 16) {
			// The clip grows 20 px per stage past 16, revealing the image from its left edge.
			graphics.setClip(128 - cachedImages[2].getWidth(), 56, 20 *
		                (stage - 16), cachedImages[2].getHeight());
	        graphics.drawImage(cachedImages[2], 128 - cachedImages[2]
		                .getWidth(), 56, 0);
			graphics.setClip(0, 0, 128, 116);
		}
		// Blinks on for 2 of every 4 frames.
		if (stage > 20 && (frameCounter & 3) < 2) {
	    	// Subtraction binds tighter than >>, so this is (128 - width) / 2, centring the image.
	    	graphics.drawImage(cachedImages[4], 128 - cachedImages[4]
		                .getWidth() >> 1, 95, 0);
		}
	}

	private final int[] saveClipState()
	{
		int localClip[];
		(localClip = new int [6])[0] = graphics.getClipX();
		localClip[1] = graphics.getClipY();
		localClip[2] = graphics.getClipWidth();
		localClip[3] = graphics.getClipHeight();
		localClip[4] = graphics.getColor();
		localClip[5] = graphics.getStrokeStyle();
		return localClip;
	}

	private void restoreClipState(int localClip [])
	{
		graphics.setClip(localClip[0], localClip[1], localClip[2], localClip[3]);
		graphics.setColor(localClip[4]);
		graphics.setStrokeStyle(localClip[5]);
	}

	private void drawSelectionMenu() {
    	drawScene(false);
	    if (backgroundImages == null)
		    loadUiImages();

		// scroll offset of the visible menu window
    	int u = cursorIndex <= 1 ? 0
		: cursorIndex > 3 ? 3
		: cursorIndex - 1;

        graphics.drawImage(backgroundImages[12], 10, 10, 0);

	    graphics.setClip(128 - backgroundImages[8].getWidth() >> 1, 30,
	    		backgroundImages[8].getWidth(),
		backgroundImages[8].getHeight() - 17 * 4);
    	graphics.drawImage(backgroundImages[8], 128
		    - backgroundImages[8].getWidth() >> 1, 30 -
		    17 * (u + 1),
		    0);
    	graphics.setClip(128 - backgroundImages[8].getWidth() >> 1, 30 + (cursorIndex - u)
	        * 17, backgroundImages[8].getWidth(), 14);
	    graphics.drawImage(backgroundImages[9], 128
		    - backgroundImages[8].getWidth() >> 1, 30 -
		    17 * (u + 1), 0);
	    graphics.setClip(0, 0, 128, 116);

		graphics.drawImage(backgroundImages[7], (128
	            - backgroundImages[7].getWidth()) >> 1,
	            30 + (cursorIndex - u) * 17 - 1, 0);
	}

	private void drawOptionsMenu() {
		drawScene(true);

        graphics.drawImage(backgroundImages[12], 10, 10, 0);

	    graphics.setClip(128 - backgroundImages[8].getWidth() >> 1, 30,
	    	backgroundImages[8].getWidth(), 14);
    	graphics.drawImage(backgroundImages[8], 128
		    - backgroundImages[8].getWidth() >> 1, 30, 0);

	    graphics.setClip(128 - backgroundImages[8].getWidth() >> 1, 47,
	    	backgroundImages[8].getWidth(), 17 * 4);
    	// The clip starts at y 47, so the image shows from 68 px (four 17-px rows) down.
    	graphics.drawImage(backgroundImages[8], 128
		    - backgroundImages[8].getWidth() >> 1, -21, 0);

	    graphics.setClip(128 - backgroundImages[8].getWidth() >> 1, 30
		    + cursorIndex * 17, backgroundImages[8].getWidth(), 14);
	    if (cursorIndex == 0)
		    graphics.drawImage(backgroundImages[9], 128 -
	    	    backgroundImages[8].getWidth() >> 1, 30, 0);
	    else
		    graphics.drawImage(backgroundImages[9], 128 -
	    	    backgroundImages[8].getWidth() >> 1, -21, 0);

		graphics.setClip(0, 0, 128, 116);
		graphics.drawImage(backgroundImages[7], (128 - backgroundImages[7]
	        .getWidth()) >> 1, 30 + cursorIndex * 17 - 1, 0);
	}

	private void spawnParticle() {
		// frameCount is the live particle count. It is capped at 8, so the four arrays need at
		// least 8 slots.
		if (frameCount < 8) {
    	    // A byte >> 6 gives a direction 0..3; the speed below is 1..16 px per frame.
    	    boardRowMasks[frameCount] = nextRandomByte() >> 6;
	        rowColors[frameCount] = (nextRandomByte() >> 4) + 1;
		    switch (boardRowMasks[frameCount]) {
    	    	case 0 : columnHeights[frameCount] = 9
		                + 10 * (nextRandomByte() / 12);
			        bonusValues[frameCount] = 116;
				break;
        		case 1 : columnHeights[frameCount] = 9
	                    + 10 * (nextRandomByte() / 12);
		        	bonusValues[frameCount] = 0;
			    break;
	    	    case 2 : columnHeights[frameCount] = 128;
               			bonusValues[frameCount] = 2
		                    + 10 * (nextRandomByte() / 11);
			    break;
        		case 3 : columnHeights[frameCount] = 0;
    	            bonusValues[frameCount] = 2 + 10
		                    * (nextRandomByte() / 11);
			    break;
			}
    	    frameCount++;
		}
	}

	private void removeParticle(int idx) {
		// Swap-with-last removal: O(1), but it does not keep order.
		frameCount--;
	    boardRowMasks[idx] = boardRowMasks[frameCount];
	    rowColors[idx] = rowColors[frameCount];
    	columnHeights[idx] = columnHeights[frameCount];
	    bonusValues[idx] = bonusValues[frameCount];
	}

	private void updateParticles() {
		if (frameCount <= 0) {
	    	if (nextRandomByte() < 30)
		        spawnParticle();
		return;

		}		
	    // Iterating downward means the entry moved in by removeParticle was already updated this
	    // frame, so none is skipped or moved twice.
	    for (int i = frameCount - 1; i >= 0; i--)
    	    switch (boardRowMasks[i]) {
	        	case 0 : bonusValues[i] -= rowColors[i];
    	        	     if (bonusValues[i] < 0)
	        	             removeParticle(i);
			     break;
	        	case 1 : bonusValues[i] += rowColors[i];
    	        	     if (bonusValues[i] > 116)
	        	             removeParticle(i);
			     break;
	        	case 2 : columnHeights[i] -= rowColors[i];
    	        	     if (columnHeights[i] < 0)
	        	             removeParticle(i);
			     break;
	        	case 3 : columnHeights[i] += rowColors[i];
    	        	     if (columnHeights[i] > 128)
	        	             removeParticle(i);
			     break;
		    }
		if (nextRandomByte() < 30)
	    	spawnParticle();
	}

	private void drawParticles() {
	    for (int i = 0; i < frameCount; i++)
    	    switch (boardRowMasks[i]) {
	        	case 0 :
	        	case 1 : graphics.drawImage(effectImages[4], columnHeights[i], bonusValues[i], 0);
			    break;
    	    
	        	// Horizontal movers (directions 2 and 3) are drawn with the colorTable[4]
	        	// transform; vertical ones are drawn untransformed.
	        	case 2 : 
				drawTransformedImage(effectImages[4], columnHeights[i], bonusValues[i], 4); 
				break;

	        	case 3 : drawTransformedImage(effectImages[4], columnHeights[i], bonusValues[i], 4);

			    break;
		    }
	}

	private void drawScene(boolean drawFrame) {
	    graphics.setClip(0, 0, 128, 116);
	    if (effectImages == null)
		    loadEffectImages();
	    graphics.setColor(COLOR_BLACK);
	    graphics.fillRect(0, 0, 128, 116);

	    graphics.setColor(COLOR_GRAY);
	    for (int i = 9; i < 128; i += 10) 
		    graphics.drawLine(i, 0, i, 116);
	    for (int i = 2; i < 116; i += 10) 
		    graphics.drawLine(0, i, 128, i);

	    // Particles advance on every call, so each redraw of a menu also moves them.
	    updateParticles();
	    drawParticles();
	    
	    // The clip is reset because the particle images may have been clipped differently.
	    graphics.setClip(0, 0, 128, 116);
	    graphics.drawImage(effectImages[0], 0, 0, 0);

	    if (!drawFrame)
		    graphics.drawImage(effectImages[1], 0, 116 - effectImages[1].getHeight(), 0);
	}

	private final void resetGame() {
	    releaseBuffers();
	    releaseImagesA();

	    createSmallActorGrid();
	    System.gc();
	    closeMusic();
	    try 
        {
            InputStream is = getClass().getResourceAsStream("/i");

            // skip the palette entries
            for(int n = 0; n < 512; n++) 
                readInt(is);

            loadImages(is, loadedFlags);
            is.close();
	   } catch (Exception e) {}
	   phase2=1;
	   nextPhase=1;
	   deathTimer=0;
	   cursorIndex = 0;
	}

	private void stepCounter(int min, int max) {
	
	    // Zero starts the counter at min. A value inside [min, max] steps up and wraps from max
	    // back to min; any other value goes to enterNameChar.
	    if (comboCounter == 0) {
		    comboCounter = (byte) min;
		return;

	    }
	    if (comboCounter >= min && comboCounter <= max) {
		    if (++comboCounter > (byte) max)
			    comboCounter = (byte) min;
		return;
	    }
	    enterNameChar((byte) min);
	}
}
