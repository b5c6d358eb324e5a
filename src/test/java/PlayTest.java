import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.Test;

/**
 * A new game through the stages: menu to play, shooting, bombs, pickups, losing a life, beating
 * a boss; then the collision, boss damage and script rules these rest on.
 */
public class PlayTest {

    /** Stage 0 running with a fixed random source. */
    private static Phone play() throws Exception {
        // Stage 0 after a new game from the menu.
        Phone p = Phone.inStage();
        // A fixed seed makes every run of a test play out the same.
        p.set("random", new Random(1));
        return p;
    }

    /** No firing and, after the script's opening speed command, no more spawns. */
    private static void quiet(Phone p) {
        p.set("firing", false);
        // One frame first so the script's opening speed command still runs before the script is
        // stopped.
        p.frame();
        // Putting the position at the script's end stops all further script entries.
        p.set("scriptPos", ((char[]) p.get("script")).length);
    }

    private static Sprite player(Phone p) {
        return (Sprite) p.get("player");
    }

    private static boolean hasEffect(Phone p, int kind) {
        // Group 4 holds the effects.
        for (int k = 0; k < p.count(4); k++) {
            if (p.group(4)[k].kind == kind) {
                return true;
            }
        }
        return false;
    }

    // A stage starts from the menu (ship, companion, briefing, play), scrolls and its
    // script spawns enemies.
    @Test
    public void stageStartsFromMenuAndItsScriptSpawnsEnemies() throws Exception {
        Phone p = Phone.atMenu();
        p.press(Phone.SELECT);
        // The first select leaves the main menu for state 6, ship choice.
        assertEquals(6, p.i("gameState"));
        p.press(Phone.RIGHT);
        p.press(Phone.SELECT);
        p.until(60, 40);
        p.press(Phone.RIGHT);
        p.press(Phone.SELECT);
        p.until(63, 60);
        assertEquals(0, p.i("stageIndex"));
        p.press(Phone.SELECT);
        assertEquals(3, p.i("gameState"));
        assertEquals(1, player(p).kind);
        assertEquals(5, ((Sprite) p.get("leftArm")).kind);
        assertEquals(64, player(p).centerX());
        assertEquals(76, player(p).centerY());
        int top = p.i("scrollY");
        p.frames(20);
        // The opening scroll moves one pixel a frame: 20 frames take scrollY down by 20.
        assertEquals(top - 20, p.i("scrollY"));
        // Waits up to 100 frames for anything in group 1 or group 10.
        for (int f = 0; f < 100 && p.count(1) + p.count(10) == 0; f++) {
            p.frame();
        }
        assertTrue(p.count(1) + p.count(10) > 0);
    }

    // The ship's own shot hits an enemy, which dies and scores its points.
    @Test
    public void playerShotKillsAnEnemyAndScores() throws Exception {
        Phone p = play();
        // The script is stopped, so the spawned enemy is the only one in group 1.
        p.set("scriptPos", ((char[]) p.get("script")).length);
        Sprite enemy = (Sprite) p.call("spawnEnemy", 0, 1, 64, 40, 0, 0);
        assertEquals(0, p.i("score"));
        for (int f = 0; f < 8 && p.count(1) > 0; f++) {
            p.frame();
        }
        assertEquals(0, p.count(1));
        assertTrue(enemy.health <= 0);
        // Points are the enemy's table value plus 100 per difficulty level.
        assertEquals(((short[]) p.get("enemyPoints"))[0] + 100 * p.i("difficulty"), p.i("score"));
    }

    // Key 5 uses up a bomb, clears the enemy shots and wears down every enemy; a second
    // press while it runs does nothing.
    @Test
    public void bombUsesUpABombAndHitsEverything() throws Exception {
        Phone p = play();
        quiet(p);
        Sprite enemy = (Sprite) p.call("spawnEnemy", 0, 10, 20, 20, 0, 0);
        p.call("spawnShot", 23, 100, 20, 0, 0);
        p.press(53);
        // A new stage starts with 3 bombs; one press spends one.
        assertEquals(2, p.i("bombs"));
        assertTrue(hasEffect(p, p.i("effectImageBase") + 12));
        p.frames(3);
        assertEquals(0, p.count(2));
        // The bomb takes the enemy from 10 to 8 in these frames while group 2 is emptied.
        assertEquals(8, enemy.health);
        p.press(53);
        // The bomb is still running, so this press spends nothing.
        assertEquals(2, p.i("bombs"));
    }

    // A pickup the ship touches is collected, scores and is applied (type 2: one bomb
    // more); one out of reach stays.
    @Test
    public void pickupIsCollectedAndApplied() throws Exception {
        Phone p = play();
        quiet(p);
        // Type 2 right on the ship's centre; type 0 far off at 20, 20.
        p.call("spawnPickup", 2, player(p).centerX(), player(p).centerY(), 0, 0);
        p.call("spawnPickup", 0, 20, 20, 0, 0);
        p.frame();
        assertEquals(4, p.i("bombs"));
        assertEquals(200 + 100 * p.i("difficulty"), p.i("score"));
        assertEquals(1, p.count(5));
        // The type 0 pickup was not reached, so the shot level is unchanged.
        assertEquals(0, p.i("shotLevel"));
    }

    // A hit costs a life, and the ship comes back with full bombs and a safe spell; the
    // hit on the last life ends the game.
    @Test
    public void hitCostsALifeAndTheShipComesBack() throws Exception {
        Phone p = play();
        quiet(p);
        // One bomb, so that a refill to 3 after the hit is visible.
        p.set("bombs", 1);
        // The stage starts shielded; zeroing the timer lets the shot land.
        p.set("invulnerableTime", 0);
        p.call("spawnShot", 23, player(p).centerX(), player(p).centerY(), 0, 0);
        p.frames(3);
        assertEquals(2, p.i("lives"));
        assertEquals(1, player(p).health);
        assertEquals(3, p.i("bombs"));
        assertTrue(p.i("invulnerableTime") > 0);
        assertTrue(hasEffect(p, p.i("effectImageBase") + 6));
        assertTrue(p.b("controllable"));

        p.set("lives", 1);
        p.set("invulnerableTime", 0);
        p.call("spawnShot", 23, player(p).centerX(), player(p).centerY(), 0, 0);
        p.frames(2);
        // The last hit leaves the ship at -10000 instead of bringing it back.
        assertEquals(-10000, player(p).health);
        p.until(16, 60);
    }

    // The boss beaten at the top of the map clears the stage; the next stage is unlocked,
    // saved in the record, and its briefing follows.
    @Test
    public void bossBeatenClearsStageAndUnlocksTheNext() throws Exception {
        Phone p = play();
        quiet(p);
        // One pixel from the top: the next frame reaches it and the boss entry begins (state 12).
        p.set("scrollY", 1);
        p.frame();
        assertEquals(12, p.i("gameState"));
        for (int f = 0; f < 40 && p.i("bossPhase") == 0; f++) {
            p.frame();
        }
        assertEquals(1, p.i("bossPhase"));
        Sprite[] parts = p.group(7);
        // Every part but 8 is already down, and part 8 has 1 left, so the bomb finishes the boss.
        parts[5].health = 0;
        parts[6].health = 0;
        parts[7].health = 0;
        parts[9].health = 0;
        parts[8].health = 1;
        p.press(53);
        p.frame();
        assertEquals(5, p.i("bossPhase"));
        p.until(13, 200);
        p.until(63, 30);
        assertEquals(1, p.i("stageIndex"));
        assertEquals(2, p.i("stagesUnlocked"));
        // Byte 3 of the saved record holds the unlocked stage count.
        assertEquals(2, Phone.record()[3]);
    }

    /** A stage chosen in stage select, firing, with no spawns. */
    private static Phone inStage(int stage) throws Exception {
        Phone p = Phone.atMenu();
        // All five stages open in stage select.
        p.set("stagesUnlocked", 5);
        p.press(Phone.DOWN);
        p.press(Phone.SELECT);
        // Moves up 4 - stage times, so the cursor is taken to start on stage 4; stage 4 needs no
        // press.
        for (int k = stage; k < 4; k++) {
            p.press(Phone.UP);
        }
        p.press(Phone.SELECT);
        p.press(Phone.SELECT);
        p.until(60, 200);
        p.press(Phone.SELECT);
        p.until(63, 200);
        p.press(Phone.SELECT);
        assertEquals(stage, p.i("stageIndex"));
        p.set("random", new Random(1));
        quiet(p);
        // Firing stays on so the boss fights below can be won.
        p.set("firing", true);
        return p;
    }

    /** The top of the map: the boss starts its entry. */
    private static void toBoss(Phone p) {
        p.set("scrollY", 1);
        p.frame();
        assertEquals(12, p.i("gameState"));
    }

    // Each stage's boss form enters, fights and can be beaten by a ship that stays under it
    // and fires, and its stage clears.
    @Test
    public void everyBossEntersAndIsBeaten() throws Exception {
        // At most 8000 frames a boss; the ship follows the lowest-numbered living part between x 8
        // and 120, or the boss sprite when there is none.
        for (int stage = 0; stage < 5; stage++) {
            Phone p = inStage(stage);
            toBoss(p);
            for (int f = 0; f < 60 && p.i("bossPhase") == 0; f++) {
                p.frame();
            }
            assertEquals("boss " + stage + " entered", 1, p.i("bossPhase"));
            for (int f = 0; f < 8000 && p.i("gameState") == 12; f++) {
                // Lives are topped up every frame so the fight can never end in game over.
                p.set("lives", 3);
                Sprite target = (Sprite) p.get("boss");
                for (int k = p.count(7) - 1; k >= 0; k--) {
                    Sprite part = p.group(7)[k];
                    if (part.health > 0 && part.centerX() > 8 && part.centerX() < 120) {
                        target = part;
                    }
                }
                int dx = target.centerX() - player(p).centerX();
                // A 4-pixel dead zone stops the ship from swinging around the target.
                int key = dx < -4 ? Phone.LEFT : dx > 4 ? Phone.RIGHT : 0;
                if (key != 0) {
                    p.game.keyPressed(key);
                }
                p.frame();
                if (key != 0) {
                    p.game.keyReleased(key);
                }
            }
            assertEquals("boss " + stage + " beaten", 13, p.i("gameState"));
        }
    }

    // A boss form met again (a new game, stage select) enters afresh: what its last fight
    // left in the form's state does not pile its parts in the corner.
    @Test
    public void bossMetAgainEntersAfresh() throws Exception {
        for (int stage = 1; stage <= 2; stage++) {
            Phone p = inStage(stage);
            // Form values as an earlier fight can leave them.
            p.set("boss1Form", 1);
            p.set("boss2Form", 4);
            toBoss(p);
            p.frames(10);
            Sprite hero = (Sprite) p.get("boss");
            for (int k = 1; k < p.count(7); k++) {
                // Every part but 0 has to sit within 100 pixels of the boss vertically and away
                // from x 0.
                assertTrue("part " + k, Math.abs(p.group(7)[k].centerY() - hero.centerY()) < 100 && p.group(7)[k].centerX() != 0);
            }
        }
    }

    // Collisions between groups. Enemy shots and enemy bodies kill the ship only when it is
    // not shielded; a player shot is spent on one target; a rising turret (type 17) can't be hit
    // before frame 5.
    @Test
    public void collisionsBetweenGroups() throws Exception {
        Phone p = play();
        quiet(p);
        Sprite ship = player(p);
        p.call("spawnShot", 23, ship.centerX(), ship.centerY(), 0, 0);
        // The stage start still shields the ship: it keeps its health and the shot stays.
        p.call("resolveCollisions");
        assertEquals(1, ship.health);
        assertEquals(1, p.count(2));
        p.set("invulnerableTime", 0);
        p.call("resolveCollisions");
        assertEquals(0, ship.health);
        assertEquals(0, p.count(2));

        ship.health = 1;
        Sprite enemy = (Sprite) p.call("spawnEnemy", 0, 5, ship.centerX(), ship.centerY(), 0, 0);
        p.call("updateEnemies");
        // Touching the ship costs the enemy one point, 5 to 4.
        assertEquals(4, enemy.health);
        assertEquals(0, ship.health);

        // A fresh count array empties all 11 groups.
        p.set("spriteCounts", new int[11]);
        Sprite a = (Sprite) p.call("spawnEnemy", 0, 5, 30, 30, 0, 0);
        Sprite b = (Sprite) p.call("spawnEnemy", 0, 5, 30, 30, 0, 0);
        p.call("spawnPlayerShot", 0, 30, 30, 0, 0);
        p.call("resolveCollisions");
        // 5 + 5 - 1: one shot damages one of the two overlapping enemies, then is gone.
        assertEquals(9, a.health + b.health);
        assertEquals(0, p.count(3));

        Sprite turret = (Sprite) p.call("spawnGroundUnit", 17, 5, 90, 30, 0, 0);
        p.call("spawnPlayerShot", 0, 90, 30, 0, 0);
        p.call("resolveCollisions");
        // Frame index below 5: the shot passes and is kept.
        assertEquals(5, turret.health);
        assertEquals(1, p.count(3));
        turret.frameIndex = 5;
        p.call("resolveCollisions");
        assertEquals(4, turret.health);
        assertEquals(0, p.count(3));
    }

    /** Builds the boss of a stage mode as the top of the map does. */
    private static Sprite[] boss(Phone p, int mode) {
        p.set("stageIndex", mode);
        // Images for the mode are loaded before startBoss builds the parts.
        p.call("loadBossImages", mode);
        p.call("startBoss", 0);
        return p.group(7);
    }

    // Boss damage per form, routed by the stage mode: shields take the hits of the parts
    // they cover (modes 0, 1, 3), mode 2 takes none until part 22 falls, mode 4 sends every hit
    // to part 1 except while it is steering.
    @Test
    public void bossDamageFollowsEachForm() throws Exception {
        Phone p = play();
        quiet(p);
        Sprite[] parts = boss(p, 0);
        p.call("damageBoss", 8, 5);
        // Part 8 starts at 35; shield part 6 takes the 5 instead.
        assertEquals(20, parts[6].health);
        assertEquals(35, parts[8].health);
        parts[6].health = 0;
        // With the shield down the hit reaches part 8 itself, 35 to 30.
        p.call("damageBoss", 8, 5);
        assertEquals(30, parts[8].health);

        parts = boss(p, 1);
        p.call("damageBoss", 2, 5);
        assertEquals(20, parts[3].health);
        assertEquals(35, parts[2].health);

        parts = boss(p, 2);
        p.set("boss2Form", 0);
        int score = p.i("score");
        // While boss2Form is 0 part 20 takes no damage and no score.
        p.call("damageBoss", 20, 5);
        assertEquals(35, parts[20].health);
        assertEquals(score, p.i("score"));
        p.call("damageBoss", 22, 5);
        // A hit on part 22 moves the form on, after which part 20 can be hurt.
        assertEquals(1, p.i("boss2Form"));
        p.call("damageBoss", 20, 5);
        assertEquals(30, parts[20].health);

        parts = boss(p, 3);
        p.call("damageBoss", 0, 5);
        assertEquals(35, parts[0].health);
        // Frame index 1 on parts 0 and 1 leaves both at their health after the hit.
        parts[0].frameIndex = 1;
        parts[1].frameIndex = 1;
        p.call("damageBoss", 0, 5);
        assertEquals(35, parts[0].health);
        assertEquals(50, parts[1].health);

        parts = boss(p, 4);
        p.call("damageBoss", 6, 5);
        assertEquals(50, parts[1].health);
        p.set("boss4Pattern", 2);
        // Pattern 2 with pose 5 leaves part 1 at its health after the hit.
        p.set("boss4Pose", 5);
        p.call("damageBoss", 1, 5);
        assertEquals(50, parts[1].health);
    }

    // Script timing. The speed command takes its record from scrollSpeeds and sets the
    // scroll; a spawn record fires on the frame the scroll count reaches its time, not before.
    @Test
    public void scriptFiresOnTimeAndSetsTheScroll() throws Exception {
        Phone p = play();
        p.set("firing", false);
        p.set("scrollSpeeds", new byte[] {0, -1, 0, 0, 0, -2, 0, 0});
        // Entry layout here: time, then type << 8 | command; the spawn entry carries six chars and
        // the 65535 time is never reached.
        p.set("script", new char[] {0, (1 << 8) | 1, 6, (0 << 8) | 2, 0, 40, 30, 0, 65535, 0});
        p.set("scriptPos", 0);
        p.set("scriptClock", 0);
        p.set("scrollStep", 0);
        int top = p.i("scrollY");
        p.frame();
        // Record 1 of scrollSpeeds gives a step of -2, so scrollY drops 2 in the first frame.
        assertEquals(-2, p.i("scrollStep"));
        assertEquals(top - 2, p.i("scrollY"));
        p.frames(2);
        assertEquals(0, p.count(1));
        p.frame();
        // The spawn entry is due on the fourth frame and not one before.
        assertEquals(1, p.count(1));
        Sprite enemy = p.group(1)[0];
        assertEquals(p.i("enemyImageBase"), enemy.kind);
        assertEquals(40, enemy.centerX());
        assertEquals(30, enemy.centerY());
        // Position 0 to 2 past the speed entry, then to 8 past the six-char spawn entry; it then
        // waits on the 65535 entry.
        assertEquals(8, p.i("scriptPos"));
        p.frames(2);
        assertEquals(8, p.i("scriptPos"));

        // A script whose last entry is due ends its pass there.
        p.set("script", new char[] {0, (1 << 8) | 1});
        p.set("scriptPos", 0);
        p.frame();
        // The position stops at the script length, 2.
        assertEquals(2, p.i("scriptPos"));
        assertEquals(-2, p.i("scrollStep"));
    }

    // A script chain whose tail is a bent follower (head type 8, tail type 12) spawns and
    // runs, its tail following the head.
    @Test
    public void chainWithBentTailSpawnsAndRuns() throws Exception {
        Phone p = play();
        quiet(p);
        p.set("script", new char[] {0, (8 << 8) | 2, 0, 64, 20, (1 << 4) | 8, 65535, 0});
        p.set("scriptPos", 0);
        p.set("scriptClock", 0);
        p.frames(5);
        assertEquals(1, p.count(10));
        assertEquals(1, p.count(9));
        // The tail goes to group 9 with kind enemyImageBase + 12 and the head to group 10.
        assertEquals(p.i("enemyImageBase") + 12, p.group(9)[0].kind);

        // Two chains and a carrier's two links share group 9; the first head dies and takes
        // only its own tail with it.
        p.set("spriteCounts", new int[11]);
        p.set("chainCount", 0);
        p.set("script", new char[] {0, (8 << 8) | 2, 0, 64, 20, (1 << 4) | 8, 0, (8 << 8) | 2, 0, 32, 20, (1 << 4) | 8,
            0, (15 << 8) | 2, 0, 96, 20, 0, 65535, 0});
        p.set("scriptPos", 0);
        p.frame();
        // Two chain tails and the carrier's two links: 4 in group 9.
        assertEquals(4, p.count(9));
        Sprite[] heads = (Sprite[]) p.get("chainHeads");
        Sprite[] tails = (Sprite[]) p.get("chainTails");
        Sprite secondHead = heads[1];
        Sprite secondTail = tails[1];
        heads[0].health = 0;
        p.frame();
        assertEquals(3, p.count(9));
        assertEquals(1, p.i("chainCount"));
        // The chain lists close up, so the second chain moves to slot 0.
        assertEquals(secondHead, heads[0]);
        assertEquals(secondTail, tails[0]);
        // The surviving tail has to stay among the 3 live entries of group 9.
        assertTrue(java.util.Arrays.asList(p.group(9)).subList(0, 3).contains(secondTail));
    }
}
