import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The Sprite rules play rests on, through GameScreen's own use of them: overlap, off-screen,
 * heading to a point and set heading.
 */
public class SpriteTest {

    /** Stage 0 running, no firing, no script spawns, the ship open to hits. */
    private static Phone play() throws Exception {
        Phone p = Phone.inStage();
        p.set("firing", false);
        p.set("scriptPos", ((char[]) p.get("script")).length);
        // The stage start shields the ship; zeroed so that the first overlap counts.
        p.set("invulnerableTime", 0);
        return p;
    }

    // Overlap: an enemy shot hits the ship, and the ship's shot a falling bomb, only once the
    // collision boxes overlap (a shot's box is inside its frame; touching edges do not count);
    // a pickup is taken only once its box overlaps the ship's frame rectangle.
    @Test
    public void overlapNeedsTheBoxesToOverlap() throws Exception {
        Phone p = play();
        Sprite ship = (Sprite) p.get("player");
        // an 8-px shot frame has the box 1, 1, 6, 6: here it ends at the ship's left edge
        Sprite shot = (Sprite) p.call("spawnShot", 24, 0, 0, 0, 0);
        // Box from ship.posX - 6 to ship.posX, touching the ship's left edge; 8 down keeps it
        // level with the ship.
        shot.posX = ship.posX - 7;
        shot.posY = ship.posY + 8;
        p.call("resolveCollisions");
        assertEquals(1, ship.health);
        shot.posX++;
        p.call("resolveCollisions");
        assertEquals(0, ship.health);

        Sprite bomb = (Sprite) p.call("spawnParticle", 24, 0, 0, 0, 0, false);
        bomb.posX = 40;
        bomb.posY = 20;
        Sprite mine = (Sprite) p.call("spawnPlayerShot", 0, 0, 0, 0, 0);
        // The frames overlap by one pixel here and do not hit; one pixel more does.
        mine.posX = 40 + 1 - mine.width;
        mine.posY = 20;
        p.call("resolveCollisions");
        assertEquals(1, bomb.health);
        mine.posX++;
        p.call("resolveCollisions");
        assertEquals(0, bomb.health);

        p.call("spawnPickup", 0, 0, 0, 0, 0);
        Sprite pickup = p.group(5)[0];
        pickup.posX = ship.posX + 8;
        // Level with the ship's bottom edge it is not taken; one pixel up it is.
        pickup.posY = ship.posY + ship.height;
        p.call("updatePickups");
        assertEquals(1, p.count(5));
        pickup.posY--;
        p.call("updatePickups");
        assertEquals(0, p.count(5));
        // Type 0 raises the shot level from 0 to 1.
        assertEquals(1, p.i("shotLevel"));
    }

    // Off-screen: a shot is removed once its frame lies wholly outside the 128 x 116 screen, on
    // any side, and kept while one pixel of it is still on screen.
    @Test
    public void shotLeavingTheScreenIsRemoved() throws Exception {
        Phone p = play();
        Sprite shot = (Sprite) p.call("spawnShot", 23, 0, 0, 0, 0);
        int w = shot.width;
        int h = shot.height;
        // Each case is x, y and whether the shot is kept: 128 and 116 are one past the screen, and
        // -w and -h put the frame one pixel off the other side.
        int[][] cases = {
            {128, 10, 0}, {127, 10, 1}, {-w, 10, 0}, {1 - w, 10, 1},
            {10, 116, 0}, {10, 115, 1}, {10, -h, 0}, {10, 1 - h, 1}
        };
        for (int[] c : cases) {
            ((int[]) p.get("spriteCounts"))[2] = 0;
            shot = (Sprite) p.call("spawnShot", 23, 0, 0, 0, 0);
            shot.posX = c[0];
            shot.posY = c[1];
            p.call("resolveCollisions");
            assertEquals("shot at " + c[0] + "," + c[1], c[2], p.count(2));
        }
    }

    // Heading to a point: an enemy shot fired at the ship takes the heading towards it
    // (0 up, 4 right, 8 down, 12 left) and flies closer.
    @Test
    public void aimedShotFliesTowardsTheShip() throws Exception {
        Phone p = play();
        Sprite ship = (Sprite) p.get("player");
        // Aimed shots fly at difficulty + 6.
        int speed = p.i("difficulty") + 6;
        int[][] cases = {
            {ship.centerX(), 10, 8}, {10, ship.centerY(), 4}, {120, ship.centerY(), 12},
            {ship.centerX() + 40, ship.centerY() - 40, 10}
        };
        for (int[] c : cases) {
            // Shots come from straight above, from the left, from the right, and from 40 right and
            // 40 up, which gives 10, between down and left.
            Sprite shot = (Sprite) p.call("spawnAimedShot", 23, c[0], c[1], 6);
            assertEquals(c[2], shot.direction);
            int before = shot.distanceSquaredTo(ship);
            // A resolveCollisions pass also moves the shots.
            p.call("resolveCollisions");
            assertTrue(shot.distanceSquaredTo(ship) < before);
        }
        // The first shot, fired straight down, moves on y only.
        Sprite down = p.group(2)[0];
        assertEquals(0, down.velX);
        assertEquals(speed, down.velY);
    }

    // Set heading: the 16 headings clockwise from up give the table velocity, wrap past 15 and
    // read back from the velocity; a sprite at rest keeps its heading.
    @Test
    public void setHeadingGivesTheVelocityOfEachHeading() throws Exception {
        play();
        // 256 times the sine and cosine of 22.5-degree steps, cut toward zero: 256 × 0.3827 =
        // 97.97 gives 97.
        int[] hx = {0, 97, 181, 236, 256, 236, 181, 97, 0, -97, -181, -236, -256, -236, -181, -97};
        int[] hy = {-256, -236, -181, -97, 0, 97, 181, 236, 256, 236, 181, 97, 0, -97, -181, -236};
        Sprite s = new Sprite(new int[5]);
        s.init(GameScreen.shotImageBase + 23, 64, 58, 0, 0, 1);
        for (int d = 0; d < 16; d++) {
            // d + 16 has to wrap to d.
            s.setHeading(d + 16, 256);
            assertEquals(d, s.direction);
            assertEquals(hx[d], s.velX);
            assertEquals(hy[d], s.velY);
            // Direction is spoiled first, so the heading must come from the velocity.
            s.direction = (d + 5) & 15;
            assertEquals(d, s.velocityDirection());
        }
        // Speed 4 at heading 10: 4 × 181 / 256 = 2.83, cut to 2.
        s.setHeading(10, 4);
        assertEquals(-2, s.velX);
        assertEquals(2, s.velY);
        s.velX = 0;
        s.velY = 0;
        // With no velocity the sprite keeps its last heading, 10.
        assertEquals(10, s.velocityDirection());
    }
}
