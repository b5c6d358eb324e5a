import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One actor of the game: ship, companion, enemy, shot, effect, pickup, debris or boss part.
 * Its image is a strip of frames from the main bank (GameScreen.images, loaded from /i) or,
 * after initSecondary, from the boss bank (GameScreen.bossImages, loaded from /b<n>).
 * posX, posY is the top-left corner; the initializers and setPosition take the centre.
 * A heading is 0..15 clockwise on the screen: 0 up, 4 right, 8 down, 12 left.
 */
public class Sprite {

    /** x and y of the 16 headings, scaled by 256. */
    private static final int[] HEADING_X = {0, 97, 181, 236, 256, 236, 181, 97, 0, -97, -181, -236, -256, -236, -181, -97};
    /**
     * Screen y grows downward, so heading 0 (up) has y -256; each step is 22.5 degrees, e.g. 256 *
     * sin 45° ≈ 181.
     */
    private static final int[] HEADING_Y = {-256, -236, -181, -97, 0, 97, 181, 236, 256, 236, 181, 97, 0, -97, -181, -236};

    public int posX;
    public int posY;
    public int width;
    public int height;
    public int velX;
    public int velY;
    public int kind;
    public int health;
    public int frameIndex;
    public int transform;
    public int direction;
    public int[] frames;

    /**
     * This array is shared, not copied, so sprites built from the same array see each other's
     * counter writes.
     */
    private final int[] counters;
    private boolean secondary;
    private int frameCount;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;

    public Sprite(int[] counters) {
        this.counters = counters;
    }

    /** Sets the sprite up from the main bank, centred on (cx, cy). */
    public void init(int kind, int cx, int cy, int velX, int velY, int health) {
        secondary = false;
        setUp(kind, GameScreen.frameWidths[kind], GameScreen.frameHeights[kind], GameScreen.images[kind].getWidth(), cx, cy, velX, velY, health);
        // Only kinds below effectImageBase take a box from hitBoxes, four ints per kind (x, y, w,
        // h); the rest keep the whole frame from setUp.
        if (kind < GameScreen.effectImageBase) {
            setBox(GameScreen.hitBoxes[kind * 4], GameScreen.hitBoxes[kind * 4 + 1], GameScreen.hitBoxes[kind * 4 + 2], GameScreen.hitBoxes[kind * 4 + 3]);
        }
    }

    /** Sets the sprite up from the boss bank of the stage, centred on (cx, cy). */
    public void initSecondary(int kind, int cx, int cy, int velX, int velY, int health) {
        secondary = true;
        setUp(kind, GameScreen.bossFrameWidths[kind], GameScreen.bossFrameHeights[kind], GameScreen.bossImages[kind].getWidth(), cx, cy, velX, velY, health);
        setBox(GameScreen.bossHitBoxes[kind * 4], GameScreen.bossHitBoxes[kind * 4 + 1], GameScreen.bossHitBoxes[kind * 4 + 2], GameScreen.bossHitBoxes[kind * 4 + 3]);
    }

    private void setUp(int kind, int frameWidth, int frameHeight, int imageWidth, int cx, int cy, int velX, int velY, int health) {
        this.kind = kind;
        width = frameWidth;
        height = frameHeight;
        // The strip holds frames side by side: a 48-pixel image of 16-pixel frames gives 3, and a
        // leftover narrower than a frame is dropped.
        frameCount = imageWidth / frameWidth;
        frameIndex = 0;
        setPosition(cx, cy);
        this.velX = velX;
        this.velY = velY;
        // A sprite set up at rest starts with heading 0.
        direction = headingOf(velX, velY, 0);
        this.health = health;
        setBox(0, 0, width, height);
    }

    /** Lives one tick a frame: the frames of the strip in turn, each shown once. */
    public void init() {
        // A new frames array is made on each call, one slot per frame of the strip.
        frames = new int[frameCount];
        health = frameCount;
    }

    public void setPosition(int cx, int cy) {
        // Halving rounds down: a width of 15 centred at 20 puts posX at 13.
        posX = cx - (width >> 1);
        posY = cy - (height >> 1);
    }

    public int centerX() {
        return posX + (width >> 1);
    }

    public int centerY() {
        return posY + (height >> 1);
    }

    /** The collision box, relative to the top-left corner. */
    public void setBox(int x, int y, int w, int h) {
        boxX = x;
        boxY = y;
        boxWidth = w;
        boxHeight = h;
    }

    /** From the centre down to the bottom of the collision box. */
    public int getHitHeight() {
        // Example: height 16, box y 2, box height 12 gives 2 + 12 - 8 = 6.
        return boxY + boxHeight - (height >> 1);
    }

    public void move() {
        posX += velX;
        posY += velY;
    }

    public void nextFrame() {
        if (++frameIndex >= frameCount) {
            frameIndex = 0;
        }
    }

    /** Draws the current frame from the bank the sprite was set up from. */
    public void draw(Graphics g) {
        Image image = secondary ? GameScreen.bossImages[kind] : GameScreen.images[kind];
        // Frame n starts at x n * width in the strip; transform indexes GameScreen.transforms.
        g.drawRegion(image, frameIndex * width, 0, width, height, GameScreen.transforms[transform], posX, posY, Graphics.TOP | Graphics.LEFT);
    }

    public void drawBack(Graphics g) {
        draw(g);
    }

    public boolean collidesWith(Sprite other) {
        return overlapsRect(other.posX + other.boxX, other.posY + other.boxY, other.boxWidth, other.boxHeight);
    }

    public boolean overlapsRect(int x, int y, int w, int h) {
        int left = posX + boxX;
        int top = posY + boxY;
        // The comparisons are strict, so boxes that only touch at an edge do not collide, and a
        // box with zero width or height never collides.
        return left < x + w && x < left + boxWidth && top < y + h && y < top + boxHeight;
    }

    /** True once the frame lies wholly outside the 128 x 116 screen. */
    public boolean isOffScreen() {
        return posX + width <= 0 || posX >= 128 || posY + height <= 0 || posY >= 116;
    }

    public int distanceSquaredTo(Sprite other) {
        int dx = other.centerX() - centerX();
        int dy = other.centerY() - centerY();
        // Computed in int: correct while each difference stays within ±32767.
        return dx * dx + dy * dy;
    }

    public int directionTo(Sprite other) {
        return headingOf(other.centerX() - centerX(), other.centerY() - centerY(), direction);
    }

    /** The heading of the velocity, kept in direction; a sprite at rest keeps its heading. */
    public int velocityDirection() {
        direction = headingOf(velX, velY, direction);
        return direction;
    }

    /**
     * Picks the heading with the largest dot product, i.e. the nearest of the 16 directions; on a
     * tie the lower index wins, and long products cannot overflow.
     */
    private static int headingOf(int dx, int dy, int none) {
        if (dx == 0 && dy == 0) {
            return none;
        }
        int best = 0;
        // Starts below any possible product, so the first heading is always taken before the
        // others compete.
        long bestDot = Long.MIN_VALUE;
        for (int i = 0; i < 16; i++) {
            long dot = (long) dx * HEADING_X[i] + (long) dy * HEADING_Y[i];
            if (dot > bestDot) {
                bestDot = dot;
                best = i;
            }
        }
        return best;
    }

    public void setHeading(int dir, int speed) {
        // The mask wraps any int, negatives included, into 0..15: -1 becomes 15, 17 becomes 1.
        direction = dir & 15;
        // Division truncates toward zero: speed 3 at heading 2 gives 181 * 3 / 256 = 2 on both
        // axes.
        velX = HEADING_X[direction] * speed / 256;
        velY = HEADING_Y[direction] * speed / 256;
    }

    public void aimAt(Sprite target, int speed) {
        setHeading(directionTo(target), speed);
    }

    public int getCounter(int i) {
        return counters[i];
    }

    public void setParam(int i, int value) {
        counters[i] = value;
    }

    public void incrementCounter(int i) {
        counters[i]++;
    }
}
