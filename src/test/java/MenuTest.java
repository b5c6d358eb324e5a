import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class MenuTest {

    // Splash /l0../l2 in order, the title ignoring keys for 30 frames, then the seven-entry menu
    // that wraps and picks on select or the right soft key.
    @Test
    public void splashTitleAndMainMenu() throws Exception {
        Phone p = Phone.start(false);
        Image s = screen(p);
        int shown = 0;
        // Capped at 200 frames, so a splash that never ends fails on the next assert instead of
        // hanging.
        for (int f = 0; f < 200 && p.i("gameState") == 0; f++) {
            p.frame();
            // Checked once per splash image, on the frame where splashHold is 1.
            if (p.i("splashHold") == 1) {
                Image l = Image.createImage("/l" + shown + ".png");
                assertEquals(shown, p.i("splashIndex"));
                // The 96 x 40 image is centred: (128 - 96) / 2 = 16 and (116 - 40) / 2 = 38.
                assertTrue("splash " + shown, shows(s, l, 0, 0, 96, 40, 16, 38));
                shown++;
            }
        }
        assertEquals(3, shown);
        assertEquals(1, p.i("gameState"));
        // These 30 presses fall within the title's 30 ignored frames; the next press opens the
        // menu.
        press(p, Phone.SELECT, 30);
        assertEquals(1, p.i("gameState"));
        p.press(Phone.SELECT);
        assertEquals(2, p.i("gameState"));
        assertEquals(0, p.i("cursorIndex"));
        s = screen(p);
        p.press(Phone.UP);
        // Up from the first entry wraps to the last, 6.
        assertEquals(6, p.i("cursorIndex"));
        Image c = ((Image[]) p.get("uiImages"))[7];
        int w = c.getWidth(), h = c.getHeight();
        // Rows are 17 pixels apart from y 29 and four are visible, so entry 6 sits on the bottom
        // row, 29 + 3 * 17 = 80.
        assertTrue(shows(s, c, 0, 0, w, h, 128 - w >> 1, 30 + 3 * 17 - 1)); // last of a 4-row window
        p.press(Phone.DOWN);
        assertEquals(0, p.i("cursorIndex"));
        assertTrue(shows(s, c, 0, 0, w, h, 128 - w >> 1, 29));
        for (int k = 1; k <= 7; k++) {
            p.press(Phone.DOWN);
            // Seven steps down wrap back to entry 0.
            assertEquals(k % 7, p.i("cursorIndex"));
        }
        // The left soft key and left change nothing on the main menu.
        p.press(Phone.SOFT_LEFT);
        p.press(Phone.LEFT);
        assertEquals(2, p.i("gameState"));
        // Two steps up from entry 0 reach entry 5, about.
        press(p, Phone.UP, 2);
        p.press(Phone.SOFT_RIGHT);
        assertEquals(8, p.i("gameState"));
    }

    // Entry 0 starts a new game at stage 0 with fresh counters and goes to ship select.
    @Test
    public void newGame() throws Exception {
        Phone p = Phone.atMenu();
        p.set("score", 500);
        p.set("stageIndex", 3);
        p.press(Phone.SELECT);
        assertEquals(6, p.i("gameState"));
        assertEquals(0, p.i("stageIndex"));
        assertEquals(0, p.i("score"));
        // A new game resets bombs and lives to 3.
        assertEquals(3, p.i("bombs"));
        assertEquals(3, p.i("lives"));
    }

    // Entry 1 offers only the unlocked stages, starts on the highest, the left soft key goes back;
    // with one stage unlocked the entry is a new game.
    @Test
    public void stageSelect() throws Exception {
        Phone p = Phone.atMenu();
        p.set("stagesUnlocked", 3);
        p.press(Phone.DOWN);
        p.press(Phone.SELECT);
        assertEquals(62, p.i("gameState"));
        // The cursor starts on the highest unlocked stage; down stops at the last and up stops at
        // 0.
        assertEquals(2, p.i("cursorIndex"));
        p.press(Phone.DOWN);
        assertEquals(2, p.i("cursorIndex"));
        press(p, Phone.UP, 3);
        assertEquals(0, p.i("cursorIndex"));
        p.press(Phone.SOFT_LEFT);
        assertEquals(2, p.i("gameState"));
        // Going back leaves the menu cursor on entry 1.
        assertEquals(1, p.i("cursorIndex"));
        p.press(Phone.SELECT);
        // Stage select opens on stage 2 again, so one step up picks stage 1.
        p.press(Phone.UP);
        p.press(Phone.SELECT);
        assertEquals(6, p.i("gameState"));
        assertEquals(1, p.i("stageIndex"));

        p = Phone.atMenu();
        // A fresh store unlocks a single stage, so entry 1 starts a new game and resets
        // stageIndex.
        assertEquals(1, p.i("stagesUnlocked"));
        p.set("stageIndex", 4);
        p.press(Phone.DOWN);
        p.press(Phone.SELECT);
        assertEquals(6, p.i("gameState"));
        assertEquals(0, p.i("stageIndex"));
    }

    // Entry 2 shows the saved names and scores of each difficulty; left and right switch the
    // table within 0..2; the left soft key goes back.
    @Test
    public void highScores() throws Exception {
        Phone.atMenu();
        byte[] rec = Phone.record();
        for (int r = 0; r < 6; r++) { // table 2: other names (0 = blank) and 8-digit scores
            // Table 2 starts at 4 + 96; every score stays eight digits, down to 16744688 - 5 *
            // 1111 = 16739133.
            int at = 4 + 96 + 8 * r, score = 16744688 - r * 1111;
            // The fourth name byte is 0, a blank.
            System.arraycopy(new byte[] {(byte) (r + 1), 26, (byte) (13 + r), 0}, 0, rec, at, 4);
            for (int j = 0; j < 4; j++) {
                // Scores are stored big-endian.
                rec[at + 4 + j] = (byte) (score >>> (24 - 8 * j));
            }
        }
        RecordStore rs = RecordStore.openRecordStore("hs_stg", false);
        rs.setRecord(1, rec, 0, rec.length);
        rs.closeRecordStore();

        Phone p = Phone.start(true);
        p.until(2, 200);
        Image s = screen(p);
        press(p, Phone.DOWN, 2);
        p.press(Phone.SELECT);
        assertEquals(64, p.i("gameState"));
        // The table opens on the current difficulty, 1 by default.
        assertEquals(1, p.i("cursorIndex"));
        assertTable(p, s, rec, 1);
        p.press(Phone.RIGHT);
        assertTable(p, s, rec, 2);
        p.press(Phone.RIGHT);
        // Right stops at table 2 and left stops at 0; neither wraps.
        assertEquals(2, p.i("cursorIndex"));
        press(p, Phone.LEFT, 3);
        assertEquals(0, p.i("cursorIndex"));
        assertTable(p, s, rec, 0);
        p.press(Phone.SOFT_LEFT);
        assertEquals(2, p.i("gameState"));
        // Going back leaves the menu cursor on entry 2.
        assertEquals(2, p.i("cursorIndex"));
    }

    // Entry 3: up/down pick the option, left/right change it (all wrapping), leaving saves and
    // the next start reads the options back.
    @Test
    public void optionsAreSavedAndReadBack() throws Exception {
        Phone p = Phone.atMenu();
        press(p, Phone.DOWN, 3);
        p.press(Phone.SELECT);
        assertEquals(20, p.i("gameState"));
        int r = Phone.RIGHT, l = Phone.LEFT, d = Phone.DOWN;
        // Key, field, expected value after the key. The third option sets firing and autoFire
        // together, so each step checks only one of them.
        Object[][] steps = {
            {r, "musicOn", false}, {l, "musicOn", true}, {r, "musicOn", false}, {d, "cursorIndex", 1},
            {r, "difficulty", 2}, {r, "difficulty", 0}, {l, "difficulty", 2}, {d, "cursorIndex", 2},
            {l, "firing", false}, {r, "firing", true}, {l, "autoFire", false}, {d, "cursorIndex", 3},
            {r, "detail", 0}, {l, "detail", 3}, {l, "detail", 2}, {d, "cursorIndex", 0}, {Phone.UP, "cursorIndex", 3}};
        for (Object[] st : steps) {
            p.press((Integer) st[0]);
            assertEquals(st[1] + "", st[2] + "", p.get((String) st[1]) + "");
        }
        p.press(Phone.SOFT_RIGHT);
        assertEquals(2, p.i("gameState"));
        assertEquals(3, p.i("cursorIndex"));
        // Byte 0 = 2 << 2 = 8: music and auto-fire bits clear, detail 2.
        assertEquals(2 << 2, Phone.record()[0]);

        // A new start must read the saved options back.
        p = Phone.start(true);
        p.until(1, 200);
        assertFalse(p.b("musicOn"));
        assertFalse(p.b("autoFire"));
        assertFalse(p.b("firing"));
        assertEquals(2, p.i("detail"));
        assertEquals(2, p.i("difficulty"));
    }

    // Entries 4 (help) and 5 (about): the text in its colour, up/down scroll it a line at a time
    // within the text, any other key goes back to the menu.
    @Test
    public void helpAndAboutPages() throws Exception {
        Phone p = Phone.atMenu();
        Image s = screen(p);
        press(p, Phone.DOWN, 4);
        p.press(Phone.SELECT);
        assertEquals(9, p.i("gameState"));
        // Rows 30..89 of the first page hold more than 100 text pixels.
        boolean[] first = text(s, 30, 60);
        assertTrue(count(first) > 100);
        int lines = p.i("lineCount");
        assertTrue(lines > 5);
        p.press(Phone.UP);
        // Up on the first line stays at page 0.
        assertEquals(0, p.i("page"));
        p.press(Phone.DOWN);
        assertEquals(1, p.i("page"));
        boolean[] second = text(s, 30, 48);
        int off = 0;
        for (int k = 0; k < second.length; k++) {
            // Lines are 12 pixels apart, so rows 30..77 after one step should match rows 42..89
            // before it; fewer than one pixel in ten may differ.
            off += second[k] != first[k + 12 * 128] ? 1 : 0;
        }
        assertTrue("scrolled one line: " + off, off * 10 < count(second));
        press(p, Phone.DOWN, lines + 2);
        // Scrolling stops with the last line at the top, page lines - 1.
        assertEquals(lines - 1, p.i("page"));
        assertTrue(count(text(s, 30, 12)) > 0);
        p.press(Phone.UP);
        assertEquals(lines - 2, p.i("page"));
        // Left counts as any other key and goes back, with the cursor on help.
        p.press(Phone.LEFT);
        assertEquals(2, p.i("gameState"));
        assertEquals(4, p.i("cursorIndex"));

        p.press(Phone.DOWN);
        p.press(Phone.SELECT);
        assertEquals(8, p.i("gameState"));
        assertEquals(0, p.i("page"));
        assertTrue(count(text(s, 30, 24)) > 50);
        p.press(Phone.SELECT);
        assertEquals(2, p.i("gameState"));
        assertEquals(5, p.i("cursorIndex"));
    }

    // Entry 6 saves and ends the game loop.
    @Test
    public void exitSavesAndStops() throws Exception {
        Phone p = Phone.atMenu();
        ((int[][]) p.get("highScores"))[2][5] = 4242;
        p.set("difficulty", 0);
        p.press(Phone.UP);
        p.press(Phone.SELECT);
        assertFalse(p.b("running"));
        byte[] rec = Phone.record();
        assertEquals(0, rec[1]);
        // Table 2, rank 5: score bytes at 4 + 96 + 5 * 8 + 4.
        assertEquals(4242, be(rec, 4 + 96 + 40 + 4));
    }

    // The save layout: everything saveData writes comes back on the next start.
    @Test
    public void saveRecordRoundTrip() throws Exception {
        Phone p = Phone.atMenu();
        int[][] scores = (int[][]) p.get("highScores");
        byte[][] names = (byte[][]) p.get("highScoreNames");
        for (int i = 0; i < 3; i++) {
            for (int k = 0; k < 24; k++) {
                // Letter values stay within 0..26.
                names[i][k] = (byte) ((i * 24 + k) % 27);
            }
            for (int r = 0; r < 6; r++) {
                // All 18 scores differ, and the largest, 18 * 0x818181, still fits a positive int.
                scores[i][r] = (i * 6 + r + 1) * 0x00818181;
            }
        }
        p.set("musicOn", false);
        p.set("autoFire", true);
        p.set("detail", 3);
        p.set("difficulty", 2);
        p.set("shipsUnlocked", 4);
        p.set("stagesUnlocked", 5);
        p.call("saveData");

        Phone q = Phone.start(true);
        q.until(1, 200);
        assertLoaded(q, Phone.record());
        assertFalse(q.b("musicOn"));
        assertTrue(q.b("autoFire"));
        assertEquals(3, q.i("detail"));
        assertEquals(2, q.i("difficulty"));
        assertEquals(4, q.i("shipsUnlocked"));
        assertEquals(5, q.i("stagesUnlocked"));
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(scores[i], ((int[][]) q.get("highScores"))[i]);
            assertArrayEquals(names[i], ((byte[][]) q.get("highScoreNames"))[i]);
        }
    }

    // A first start with no store writes the default record 1 and uses exactly its contents:
    // music, auto-fire, detail 3, normal difficulty, 2 ships, 1 stage, falling score tables.
    @Test
    public void firstRunDefaultRecord() throws Exception {
        Phone p = Phone.start(false);
        p.until(1, 200);
        byte[] rec = Phone.record();
        // 148 = 4 option bytes + 3 tables * 6 rows * 8 bytes.
        assertEquals(148, rec.length);
        // 15 = music (1) | auto-fire (2) | detail 3 << 2; then difficulty 1, 2 ships, 1 stage.
        assertArrayEquals(new byte[] {15, 1, 2, 1}, new byte[] {rec[0], rec[1], rec[2], rec[3]});
        assertLoaded(p, rec);
        for (int i = 0; i < 3; i++) {
            for (int r = 1; r < 6; r++) {
                // Each default score is lower than the one above it.
                assertTrue(be(rec, 4 + 48 * i + 8 * r + 4) < be(rec, 4 + 48 * i + 8 * r - 4));
            }
        }
    }

    private static void press(Phone p, int key, int times) {
        for (int k = 0; k < times; k++) {
            p.press(key);
        }
    }

    /** The game's settings, unlocks and tables are those of record bytes rec. */
    private static void assertLoaded(Phone p, byte[] rec) {
        assertEquals((rec[0] & 1) == 1, p.b("musicOn"));
        assertEquals((rec[0] & 2) == 2, p.b("autoFire"));
        // On loading, firing starts equal to autoFire.
        assertEquals(p.b("autoFire"), p.b("firing"));
        assertEquals(rec[0] >> 2, p.i("detail"));
        assertEquals(rec[1], p.i("difficulty"));
        assertEquals(rec[2], p.i("shipsUnlocked"));
        assertEquals(rec[3], p.i("stagesUnlocked"));
        for (int i = 0; i < 3; i++) {
            for (int r = 0; r < 6; r++) {
                int at = 4 + 48 * i + 8 * r;
                assertEquals(be(rec, at + 4), ((int[][]) p.get("highScores"))[i][r]);
                for (int j = 0; j < 4; j++) {
                    assertEquals(rec[at + j], ((byte[][]) p.get("highScoreNames"))[i][4 * r + j]);
                }
            }
        }
    }

    /** The high-score screen shows table d of record rec: each score and each name letter. */
    private static void assertTable(Phone p, Image s, byte[] rec, int d) {
        Image digits = ((Image[]) p.get("uiImages"))[6];
        Image letters = ((Image[]) p.get("listImages"))[2];
        for (int r = 0; r < 6; r++) {
            int at = 4 + 48 * d + 8 * r;
            String score = Integer.toString(be(rec, at + 4));
            // Scores are right-aligned to end at x 124, in digits 5 pixels wide.
            int x = 124 - 5 * score.length();
            for (int k = 0; k < score.length(); k++) {
                int dg = score.charAt(k) - '0';
                if (free(x + 5 * k, 5, r)) {
                    assertTrue("score " + d + "/" + r, shows(s, digits, 5 * dg, 0, 5, 8, x + 5 * k, 31 + 14 * r));
                }
            }
            for (int c = 0; c < 4; c++) {
                // Blank letters (0) draw nothing and are skipped; letter n sits at x 10 * n in the
                // sheet.
                if (rec[at + c] > 0 && free(24 + 10 * c, 10, r)) {
                    assertTrue("name " + d + "/" + r, shows(s, letters, 10 * rec[at + c], 0, 10, 8, 24 + 10 * c, 30 + 14 * r));
                }
            }
        }
    }

    /** Cells of rank 6 under the soft-key labels (x 2..31 and 96..125) are hidden. */
    private static boolean free(int x, int w, int r) {
        // Only the last row (r = 5) reaches under the labels.
        return r < 5 || x >= 32 && x + w <= 96;
    }

    private static int be(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }

    /** A 128 x 116 screen that renderFrame draws into from now on, without particles. */
    private static Image screen(Phone p) {
        Image s = Image.createImage(128, 116);
        Graphics g = s.getGraphics();
        g.setFont((Font) p.get("font"));
        p.set("graphics", g);
        p.set("particleCount", 0); // no menu particles: they move at random over what is checked
        p.set("random", new Random() {
            public int nextInt() {
                return 255;
            }
        });
        return s;
    }

    /** Pixels of rows y0..y0+h-1 in the text colour 0x00F7BF, also where antialiased. */
    private static boolean[] text(Image s, int y0, int h) {
        int[] px = new int[128 * h];
        s.getRGB(px, 0, 128, 0, y0, 128, h);
        boolean[] t = new boolean[px.length];
        for (int k = 0; k < px.length; k++) {
            int r = px[k] >> 16 & 255, g = px[k] >> 8 & 255, b = px[k] & 255;
            // Loose bounds, so antialiased edges of the text colour still count.
            t[k] = r < 0x30 && g > 0x60 && b > 0x40 && g >= b;
        }
        return t;
    }

    private static int count(boolean[] t) {
        int n = 0;
        for (boolean b : t) {
            n += b ? 1 : 0;
        }
        return n;
    }

    /** Every opaque pixel of the w x h cell (sx, sy) of sheet is on screen s at (x, y). */
    private static boolean shows(Image s, Image sheet, int sx, int sy, int w, int h, int x, int y) {
        int[] a = new int[w * h];
        int[] b = new int[w * h];
        sheet.getRGB(a, 0, w, sx, sy, w, h);
        s.getRGB(b, 0, w, x, y, w, h);
        boolean any = false;
        for (int k = 0; k < a.length; k++) {
            // Only fully opaque sheet pixels are compared; an all-transparent cell returns false
            // through any.
            if (a[k] >>> 24 == 255) {
                any = true;
                if ((a[k] & 0xffffff) != (b[k] & 0xffffff)) {
                    return false;
                }
            }
        }
        return any;
    }
}
