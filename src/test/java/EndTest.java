import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import org.junit.Test;

public class EndTest {
    // Default tables (every difficulty): 30000, 20000, 10000, 9000, 8000, 7000.

    // Losing the last try: "Mission Failed" after states 17, then 16, and the right soft key
    // goes on to the high-score check.
    @Test
    public void losingTheLastTryEndsTheMission() throws Exception {
        Phone p = inPlay();
        Sprite ship = (Sprite) p.get("player");
        p.set("score", 50000);
        p.set("lives", 2);
        ship.health = 0;
        // With two lives, the first loss spends one and play continues in state 3.
        p.frame();
        assertEquals("a try left: play goes on", 3, p.i("gameState"));
        assertEquals(1, p.i("lives"));
        ship.health = 0;
        p.frame();
        // The loss with one try left sets health to -10000 instead of bringing the ship back.
        assertEquals(-10000, ship.health);
        int k = 0;
        // The loop is capped at 30 frames, so a game that never leaves play fails on the next
        // assert instead of hanging.
        while (p.i("gameState") == 3 && k++ < 30) {
            p.frame();
        }
        assertEquals(17, p.i("gameState"));
        // Minus binds tighter than the shift, so this is the vertically centred row (116 -
        // fontHeight) / 2; state 17 does not draw the text yet.
        assertFalse(shows(p, "Mission Failed", 0xff0000, 116 - p.i("fontHeight") >> 1));
        for (k = 0; p.i("gameState") == 17 && k < 20; k++) {
            p.frame();
        }
        assertEquals(16, p.i("gameState"));
        assertTrue(shows(p, "Mission Failed", 0xff0000, 116 - p.i("fontHeight") >> 1));
        // In state 16 select does nothing; only the right soft key moves on.
        p.press(Phone.SELECT);
        assertEquals(16, p.i("gameState"));
        p.press(Phone.SOFT_RIGHT);
        assertEquals("high enough: name entry", 65, p.i("gameState"));
        // 50000 beats the default top score of 30000, so it takes rank 0.
        assertEquals(0, p.i("nameRank"));
    }

    // A table score: letters picked by up/down and digit keys, a step back, select commits;
    // the name and score are saved in "hs_stg" and shown in the difficulty's table.
    @Test
    public void nameEntrySavesAndShowsTheScore() throws Exception {
        Phone p = Phone.atMenu();
        gameOver(p, 15000);
        assertEquals(65, p.i("gameState"));
        // 15000 falls between 20000 and 10000, so it takes rank 2.
        assertEquals(2, p.i("nameRank"));
        p.press(Phone.UP);
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        p.press(Phone.SELECT);          // letter 1
        // Key 53 walks letters 10..12: the first press gives 10, the second 11.
        p.press(53);
        p.press(53);                    // 11
        p.press(Phone.LEFT);            // back to the first letter
        // Key 51 gives 4, and select commits it at the first position.
        p.press(51);
        p.press(Phone.SELECT);          // letter 4
        p.press(57);
        p.press(Phone.SELECT);          // 23
        // This commits a blank at the third position; down then starts the fourth letter.
        p.press(48);                    // blank
        p.press(Phone.DOWN);
        assertEquals(65, p.i("gameState"));
        p.press(Phone.SELECT);          // 1, name complete
        assertEquals(64, p.i("gameState"));
        assertEquals("the table shown is the difficulty's", 1, p.i("cursorIndex"));
        assertEquals(15000, ((int[][]) p.get("highScores"))[1][2]);
        assertArrayEquals(new byte[] {4, 23, 0, 1}, name(p, 1, 2));
        byte[] rec = Phone.record();
        // Record layout: 4 option bytes, then 48 bytes per difficulty of 6 rows, each 4 name bytes
        // and a big-endian score. 15000 is 0x3A98; the displaced row follows with 10000 (0x2710).
        assertArrayEquals(new byte[] {4, 23, 0, 1, 0, 0, 0x3a, (byte) 0x98, 3, 1, 18, 12, 0, 0, 0x27, 0x10},
                java.util.Arrays.copyOfRange(rec, 4 + 48 + 16, 4 + 48 + 32));
        p.press(Phone.SOFT_RIGHT);
        assertEquals(2, p.i("gameState"));
    }

    // A score too low for the table: checkHighScore resets the game to the title (state 1),
    // not to the table, and the table and record stay as they were.
    @Test
    public void lowScoreGoesBackToTheTitle() throws Exception {
        Phone p = Phone.atMenu();
        byte[] before = Phone.record();
        gameOver(p, 6000);
        assertEquals(1, p.i("gameState"));
        // 6000 is below the last entry of 7000, so no row changes.
        assertEquals(7000, ((int[][]) p.get("highScores"))[1][5]);
        assertArrayEquals(before, Phone.record());
        // The title then reaches the main menu within 100 frames.
        p.until(2, 100);
    }

    // After the fifth stage: the ending (14) saves its unlock step, shows its title once it has
    // advanced, and the right soft key goes on to the high scores.
    @Test
    public void endingUnlocksAndGoesOnToTheHighScores() throws Exception {
        Phone p = inPlay();
        p.set("score", 25000);
        p.set("stageIndex", 4);
        p.set("stateTimer", 16);
        // State 13 on stage index 4 moves to the ending on the next frame and closes the music.
        p.set("gameState", 13);
        p.frame();
        assertEquals(14, p.i("gameState"));
        assertNull("music closed", p.get("musicPlayer"));
        p.frame();
        assertEquals(3, p.i("shipsUnlocked"));
        // Record byte 2 holds shipsUnlocked and is saved as soon as the step applies.
        assertEquals(3, Phone.record()[2]);
        p.press(Phone.SOFT_RIGHT);
        // The right soft key is ignored until the ending has run one more frame.
        assertEquals("too early", 14, p.i("gameState"));
        // The title row sits fontHeight + 6 pixels above the middle row, 58.
        assertFalse(shows(p, "Congratulations", 0xffffff, 58 - p.i("fontHeight") - 6));
        p.frame();
        assertTrue(shows(p, "Congratulations", 0xffffff, 58 - p.i("fontHeight") - 6));
        p.press(Phone.SOFT_RIGHT);
        assertEquals(65, p.i("gameState"));
        // 25000 sits between 30000 and 20000, so it takes rank 1.
        assertEquals(1, p.i("nameRank"));
    }

    // In play the left soft key opens the in-game menu (7), which holds the game; help and about
    // come back to it, and resume (or the left soft key) goes back to play.
    @Test
    public void inGameMenuHoldsAndResumesPlay() throws Exception {
        Phone p = inPlay();
        p.press(Phone.SOFT_LEFT);
        assertEquals(7, p.i("gameState"));
        int scroll = p.i("scrollY");
        p.frames(5);
        // scrollY is unchanged over five frames because the menu holds play.
        assertEquals("play is held", scroll, p.i("scrollY"));
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        p.press(Phone.SELECT);
        assertEquals("help", 9, p.i("gameState"));
        p.press(Phone.SELECT);
        assertEquals(7, p.i("gameState"));
        // Returning from help keeps the cursor on help, so one step down reaches about.
        p.press(Phone.DOWN);
        p.press(Phone.SELECT);
        assertEquals("about", 8, p.i("gameState"));
        p.press(Phone.SOFT_RIGHT);
        assertEquals(7, p.i("gameState"));
        p.press(Phone.SOFT_LEFT);
        assertEquals(3, p.i("gameState"));
        p.press(Phone.SOFT_LEFT);
        // Up then down leaves the cursor on resume, entry 0.
        p.press(Phone.UP);
        p.press(Phone.DOWN);
        p.press(Phone.SELECT);
        assertEquals("resume", 3, p.i("gameState"));
        // Resuming pops what opening the menu pushed.
        assertEquals(0, p.i("stackDepth"));
        p.frames(5);
        assertTrue(p.i("scrollY") != scroll);
    }

    // Settings from the in-game menu (19): music on/off, the detail setting, saved on leaving.
    @Test
    public void inGameSettingsAreSaved() throws Exception {
        Phone p = inPlay();
        Player music = (Player) p.get("musicPlayer");
        p.press(Phone.SOFT_LEFT);
        p.press(Phone.DOWN);
        p.press(Phone.SELECT);
        assertEquals(19, p.i("gameState"));
        // Detail runs 0..3 and wraps both ways.
        p.press(Phone.RIGHT);           // detail 3 -> 0
        assertEquals(0, p.i("detail"));
        p.press(Phone.LEFT);
        p.press(Phone.LEFT);            // 0 -> 3 -> 2
        assertEquals(2, p.i("detail"));
        p.press(Phone.UP);
        p.press(Phone.RIGHT);           // music off
        assertFalse(p.b("musicOn"));
        // Turning music off leaves the player prefetched rather than closed, so turning it back on
        // restarts it.
        assertEquals(Player.PREFETCHED, music.getState());
        p.press(Phone.LEFT);
        assertEquals(Player.STARTED, music.getState());
        p.press(Phone.LEFT);
        p.press(Phone.SOFT_RIGHT);
        assertEquals(7, p.i("gameState"));
        // Byte 0 holds music in bit 0, auto-fire in bit 1 and detail from bit 2: 2 | 2 << 2 = 10.
        assertEquals("music off, auto-fire on, detail 2", 2 | 2 << 2, Phone.record()[0]);
    }

    // Quit in the in-game menu stops the music and goes on to the high-score check.
    @Test
    public void quitStopsTheMusicAndChecksTheScore() throws Exception {
        Phone p = inPlay();
        Player music = (Player) p.get("musicPlayer");
        p.set("score", 9500);
        p.press(Phone.SOFT_LEFT);
        // Up from resume wraps to quit, the last entry.
        p.press(Phone.UP);
        p.press(Phone.SELECT);
        assertNull(p.get("musicPlayer"));
        assertEquals(Player.CLOSED, music.getState());
        assertEquals(65, p.i("gameState"));
        // 9500 sits between 10000 and 9000, so it takes rank 3.
        assertEquals(3, p.i("nameRank"));
        assertEquals(0, p.i("stackDepth"));
    }

    // hideNotify in play clears the held keys and opens the in-game menu (once only).
    @Test
    public void hidingInPlayOpensTheMenu() throws Exception {
        Phone p = inPlay();
        p.game.keyPressed(Phone.RIGHT);
        p.game.keyPressed(Phone.UP);
        p.frame();
        p.game.hideNotify();
        // All four held-key flags are cleared.
        assertArrayEquals(new boolean[4], (boolean[]) p.get("heldKeys"));
        assertEquals(7, p.i("gameState"));
        assertEquals(0, p.i("cursorIndex"));
        p.game.hideNotify();
        // The second hideNotify finds the menu already open and pushes nothing.
        assertEquals("not pushed twice", 1, p.i("stackDepth"));
        p.press(Phone.SELECT);
        assertEquals(3, p.i("gameState"));
        int x = ((Sprite) p.get("player")).posX;
        p.frames(3);
        // The ship stays put because the keys pressed before hiding no longer count as held.
        assertEquals("no key still held", x, ((Sprite) p.get("player")).posX);
    }

    // Rank in the difficulty's table: a tie never displaces, lower rows shift down, a tie with
    // the last row makes no entry.
    @Test
    public void scoreRanksInItsTable() throws Exception {
        Phone p = Phone.atMenu();
        int[][] scores = (int[][]) p.get("highScores");
        gameOver(p, 20000);
        assertEquals(2, p.i("nameRank"));
        // A tie goes below the equal score; 10000, 9000 and 8000 shift down and 7000 drops off.
        assertArrayEquals(new int[] {30000, 20000, 20000, 10000, 9000, 8000}, scores[1]);
        // The name of the former rank 2 moves down with its score.
        assertArrayEquals(new byte[] {3, 1, 18, 12}, name(p, 1, 3));
        p.set("difficulty", 2);
        gameOver(p, 30001);
        assertEquals(0, p.i("nameRank"));
        // The table shown follows the difficulty, here 2.
        assertEquals(2, p.i("cursorIndex"));
        assertEquals(30001, scores[2][0]);
        // Each difficulty has its own table, so table 1 is untouched.
        assertEquals(20000, scores[1][2]);
        p.set("difficulty", 0);
        gameOver(p, 7000);
        assertEquals(1, p.i("gameState"));
        // 7000 only ties the last row, so it makes no entry and play returns to the title.
        assertEquals(7000, scores[0][5]);
    }

    // Name entry letters: each digit key walks its own range and a key of another range commits
    // the letter; '1' does nothing, up wraps 0 -> 26, '0' commits a blank, the left soft key
    // first clears then steps back, left cannot go before the first letter, and an all-blank
    // name gets the fixed name.
    @Test
    public void nameEntryLetterRangesAndStepBack() throws Exception {
        Phone p = Phone.atMenu();
        gameOver(p, 50000);
        // Key code, first letter, last letter; codes 50..57 are the keypad digits 2..9, and keys 7
        // and 9 carry four letters each.
        int[][] ranges = {{50, 1, 3}, {51, 4, 6}, {52, 7, 9}, {53, 10, 12}, {54, 13, 15},
            {55, 16, 19}, {56, 20, 22}, {57, 23, 26}};
        for (int[] r : ranges) {
            p.press(r[0]);
            for (int letter = r[1]; letter <= r[2]; letter++) {
                assertEquals(0, p.i("namePos"));
                assertEquals(letter, p.i("nameLetter"));
                p.press(r[0]);
            }
            // One press past the last letter wraps back to the first of the range.
            assertEquals("wraps", r[1], p.i("nameLetter"));
            // At the first position, left clears the letter but cannot step back.
            p.press(Phone.LEFT);
            assertEquals(0, p.i("nameLetter"));
        }
        // Key code 49 is the digit 1 and changes nothing.
        p.press(49);
        assertEquals(0, p.i("nameLetter"));
        p.press(Phone.UP);
        assertEquals(26, p.i("nameLetter"));
        p.press(Phone.DOWN);
        p.press(52);                    // 7
        p.press(50);                    // commits 7, next letter 1
        assertEquals(1, p.i("namePos"));
        assertEquals(1, p.i("nameLetter"));
        // The left soft key first clears the current letter and only steps back on the next press.
        p.press(Phone.SOFT_LEFT);
        assertEquals(1, p.i("namePos"));
        assertEquals(0, p.i("nameLetter"));
        p.press(Phone.SOFT_LEFT);
        assertEquals(0, p.i("namePos"));
        p.press(Phone.SOFT_LEFT);
        assertEquals(0, p.i("namePos"));
        // Four zeros commit four blanks, and an all-blank name is replaced by the fixed name.
        for (int k = 0; k < 4; k++) {
            p.press(48);
        }
        assertEquals(64, p.i("gameState"));
        assertArrayEquals(new byte[] {14, 21, 12, 12}, name(p, 1, 0));
    }

    // The ending's unlock steps: 2 -> 3 with any ship and difficulty, 3 -> 4 only with ship 2 on
    // difficulty 2; both steps can come in one ending.
    @Test
    public void endingUnlockSteps() throws Exception {
        Phone p = Phone.atMenu();
        int[][] cases = { // ship, difficulty, shipsUnlocked before, after
            {0, 0, 2, 3}, {2, 1, 3, 3}, {1, 2, 3, 3}, {2, 2, 3, 4}, {2, 2, 2, 4}, {2, 2, 4, 4}};
        for (int[] c : cases) {
            ((Sprite) p.get("player")).kind = c[0];
            p.set("difficulty", c[1]);
            p.set("shipsUnlocked", c[2]);
            p.set("gameState", 14);
            p.set("endingStep", 0);
            // Two frames let the ending apply and save its unlock steps.
            p.frames(2);
            assertEquals(c[3], p.i("shipsUnlocked"));
            assertEquals(c[3], Phone.record()[2]);
        }
    }

    private static Phone inPlay() throws Exception {
        Phone p = Phone.inStage();
        assertNotNull(p.get("musicPlayer"));
        // Three frames get play running before each test continues.
        p.frames(3);
        return p;
    }

    /** Game over with this score: state 16, then the right soft key. */
    private static void gameOver(Phone p, int score) {
        p.set("score", score);
        p.set("gameState", 16);
        // In state 16 the right soft key runs the high-score check.
        p.press(Phone.SOFT_RIGHT);
    }

    private static byte[] name(Phone p, int difficulty, int rank) {
        byte[] names = ((byte[][]) p.get("highScoreNames"))[difficulty];
        return java.util.Arrays.copyOfRange(names, rank * 4, rank * 4 + 4);
    }

    /** Whether the screen rows at y hold exactly this text, centred, in this colour on black. */
    private static boolean shows(Phone p, String text, int color, int y) throws Exception {
        // Reads the canvas's private back buffer by the field name of the GameCanvas in use.
        Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
        f.setAccessible(true);
        Image expect = Image.createImage(128, 116);
        Graphics g = expect.getGraphics();
        Font font = (Font) p.get("font");
        g.setColor(0);
        g.fillRect(0, 0, 128, 116);
        g.setFont(font);
        g.setColor(color);
        // The text is centred at x (128 - width) / 2 and drawn with anchor 0, so y is its top row.
        g.drawString(text, 128 - font.stringWidth(text) >> 1, y, 0);
        int[] want = new int[128 * font.getHeight()];
        int[] got = new int[want.length];
        // Only the font-height rows at y are compared, across the full width.
        expect.getRGB(want, 0, 128, 0, y, 128, font.getHeight());
        ((Image) f.get(p.game)).getRGB(got, 0, 128, 0, y, 128, font.getHeight());
        return java.util.Arrays.equals(want, got);
    }
}
