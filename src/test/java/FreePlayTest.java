/*
 * Plays free-play songs through the menus with real key codes, reusing CareerTest's helpers to
 * start, play and close a song. One test checks that drawing the singer on stage page 2 leaves the
 * graphics clip whole; the other checks that the best score for a song and difficulty is saved,
 * kept over a lower score and read back after a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FreePlayTest {
    /** Medium (1), song 2, scene 1; its best is the free-play slot after the two per-level blocks. */
    static final int SLOT = 45 * 2 + 1 * 8 + 2;

    /** From the main menu to the song load: Medium, first singer, song 2, scene 1. */
    static void toSong(GameHarness h) throws Exception {
        // Each move is a down press (-2) and a select (-5); the two downs at the song menu reach
        // index 2, as asserted in playSong.
        h.key(-2);
        h.key(-5);
        CareerTest.waitMenu(h, 8);
        h.key(-2);
        h.key(-5);
        CareerTest.waitMenu(h, 1);
        h.key(-5);
        CareerTest.waitMenu(h, 7);
        h.key(-2);
        h.key(-2);
        h.key(-5);
        CareerTest.waitMenu(h, 9);
        h.key(-2);
        h.key(-5);
    }

    /**
     * Returns the round's songCash; notes limits how many of the chart's first notes are pressed,
     * and 186000 is the song clock skipped to once they are done.
     */
    static int playSong(GameHarness h, int notes) throws Exception {
        toSong(h);
        CareerTest.startSong(h);
        assertEquals(1, h.i("difficulty"));
        assertEquals(2, h.i("freePlaySongIndex"));
        assertEquals(1, h.i("freePlayStageIndex"));
        CareerTest.play(h, notes, 186000);
        CareerTest.toResults(h);
        int score = h.i("songCash");
        // Two fire presses leave the results and return to the main menu.
        h.key(-5);
        h.key(-5);
        CareerTest.waitMenu(h, 0);
        return score;
    }

    /** Scene 1 draws its singer unclipped on stage page 2, and then leaves the clip as it was. */
    @Test
    public void unclippedSingerKeepsTheClip() throws Exception {
        GameHarness.wipeSaves();
        final GameHarness h = GameHarness.start();
        try {
            h.toMainMenu(false);
            toSong(h);
            CareerTest.startSong(h);
            h.waitFor("stage page 2", 20000, () -> h.i("activeLayer") == 2);
            h.call("hideNotify");
            Thread.sleep(300);
            // A 240 by 320 image is the test's own target, so its full clip height is 320 until
            // something changes it.
            Graphics g = Image.createImage(240, 320).getGraphics();
            ClassLoader loader = h.core.getClassLoader();
            loader.loadClass("Renderer").getMethod("setGraphics", Graphics.class).invoke(null, g);
            Object singer = ((Object[][]) h.get("singerLayerSprites"))[2][0];
            loader.loadClass("SpriteObject").getMethod("render").invoke(singer);
            // A clip height other than 320 means render left its clip in place.
            assertEquals(320, g.getClipHeight());
        } finally {
            h.stop();
        }
    }

    @Test
    public void bestResultPerSongAndDifficultyIsKept() throws Exception {
        GameHarness.wipeSaves();
        GameHarness h = GameHarness.start();
        try {
            h.toMainMenu(false);
            int best = playSong(h, 24);
            assertTrue(best > 0);
            assertEquals(best, ((int[]) h.get("levelProgress"))[SLOT]);
            // Pressing only 16 notes must score below the first play, so the saved slot shows
            // whether a lower score overwrites it.
            int lower = playSong(h, 16);
            assertTrue(lower < best);
            h.stop();
            h = GameHarness.start();
            h.toMainMenu(false);
            assertEquals(best, ((int[]) h.get("levelProgress"))[SLOT]);
        } finally {
            h.stop();
        }
    }
}
