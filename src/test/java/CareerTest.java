import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {
    /** The first 24 notes of every chart: time in ms, chart lane; holds end at 8000 and 14200. */
    static final int[] NOTES = {3000, 3, 3600, 0, 4200, 1, 4800, 2, 5400, 4, 6000, 3, 6600, 0, 7200, 1,
        8600, 2, 9200, 4, 9800, 3, 10400, 0, 11000, 1, 11600, 2, 12200, 4, 12800, 3, 13400, 0, 14800, 1,
        15400, 2, 16000, 4, 16600, 3, 17200, 0, 17800, 1, 18400, 2};
    /** Key for each chart lane in key layout 0: lane 3 '1', 0 left, 1 '2', 2 right, 4 '3'. */
    static final int[] LANE_KEY = {-3, 50, -4, 49, 51};

    static void waitMenu(final GameHarness h, final int menu) throws Exception {
        h.waitFor("menu " + menu, 30000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return h.i("gameMode") == 6 && h.i("currentMenu") == menu;
            }
        });
    }

    /** Waits out the level load, starts the song and skips the first-time tips. */
    static void startSong(final GameHarness h) throws Exception {
        h.waitFor("level loaded", 30000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return h.i("gameMode") == 7 && h.i("loadStep") >= 52;
            }
        });
        h.key(-5);
        h.waitMode(8, 5000);
        if (h.i("introStep") == 1) {
            h.key(-5);
        }
    }

    /** Presses the lane key of the first count notes on the song clock, then ends the round. */
    static void play(GameHarness h, int count, long timeLimit) throws Exception {
        for (int n = 0; n < count * 2; n += 2) {
            int code = LANE_KEY[NOTES[n + 1]];
            // The notes at 7200 and 13400 are the holds, held to 8000 and 14200. Every other key
            // is held 150 ms.
            int end = NOTES[n] == 7200 ? 8000 : NOTES[n] == 13400 ? 14200 : NOTES[n] + 150;
            // Each key goes down 60 ms before its note, e.g. at 2940 for the note at 3000. The
            // song clock is polled every 2 ms.
            while (h.l("gameTimeMs") < NOTES[n] - 60) {
                Thread.sleep(2);
            }
            h.press(code);
            while (h.l("gameTimeMs") < end) {
                Thread.sleep(2);
            }
            h.release(code);
        }
        // 18600 is 200 ms after the last listed note at 18400, so the final release has been seen.
        while (h.l("gameTimeMs") < 18600) {
            Thread.sleep(10);
        }
        // Moves the song clock on to the round's time limit, past the notes left unplayed, only to
        // skip waiting; notes that never reach the hit row count as neither hit nor miss.
        h.set("gameTimeMs", new Long(timeLimit - 100));
    }

    /** Skips the in-game results with the fire key, as a player does, up to the results menu. */
    static void toResults(final GameHarness h) throws Exception {
        h.waitFor("round end", 30000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return h.i("gameState") == 4;
            }
        });
        h.key(-5);
        h.waitFor("fire to cut the first wait", 3000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return h.i("songEndPhase") > 1;
            }
        });
        long end = System.currentTimeMillis() + 30000;
        // Fire is repeated until the game leaves mode 8, for at most 30 s.
        while (h.i("gameMode") == 8 && System.currentTimeMillis() < end) {
            h.key(-5);
        }
        waitMenu(h, 3);
    }

    @Test
    public void clearedLevelIsSavedAndTheNextOneSelected() throws Exception {
        GameHarness.wipeSaves();
        GameHarness h = GameHarness.start();
        try {
            h.toMainMenu(false);
            h.key(-5);
            waitMenu(h, 1);
            // Moves to the second singer, which the next assert checks as index 1.
            h.key(-4);
            h.key(-5);
            assertEquals(1, h.i("singerIndex"));
            waitMenu(h, 4);
            h.key(-5);
            waitMenu(h, 2);
            assertEquals(0, h.i("levelIndex"));
            h.key(-5);
            startSong(h);
            play(h, 24, 60000);
            toResults(h);
            // Integer percent, so it matches the whole-number value the save holds.
            int percent = h.i("notesHit") * 100 / h.i("totalCount");
            int reward = h.i("songCash");
            // At least half of the 24 notes played must land.
            assertTrue(h.i("notesHit") >= 12 && percent > 0 && reward > 0);
            h.key(-5);
            assertEquals(reward, h.i("bankedCash"));
            h.key(-5);
            waitMenu(h, 6);
            h.key(-5);
            waitMenu(h, 2);
            assertEquals(1, h.i("levelIndex"));
            // Restarting proves the progress, cash, unlock and level were saved, not just held in
            // memory.
            h.stop();
            h = GameHarness.start();
            h.toMainMenu(false);
            assertEquals(percent, ((int[]) h.get("levelProgress"))[0]);
            assertEquals(reward, h.i("bankedCash"));
            assertEquals(1, h.i("unlockMask"));
            assertEquals(1, h.i("levelIndex"));
        } finally {
            h.stop();
        }
    }

    @Test
    public void songPlayedWithoutKeysFailsAndAdvancesNothing() throws Exception {
        GameHarness.wipeSaves();
        GameHarness h = GameHarness.start();
        try {
            h.toMainMenu(false);
            h.key(-5);
            waitMenu(h, 1);
            h.key(-5);
            waitMenu(h, 4);
            h.key(-5);
            waitMenu(h, 2);
            h.key(-5);
            startSong(h);
            toResults(h);
            // With no key pressed, the round must end in a fail.
            assertTrue(h.l("failTimeMs") > 0);
            h.key(-4);
            h.key(-5);
            waitMenu(h, 0);
            h.stop();
            h = GameHarness.start();
            h.toMainMenu(false);
            assertEquals(0, ((int[]) h.get("levelProgress"))[0]);
            assertEquals(0, h.i("bankedCash"));
            assertEquals(0, h.i("unlockMask"));
            assertEquals(0, h.i("levelIndex"));
        } finally {
            h.stop();
        }
    }
}
