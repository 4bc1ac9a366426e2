/*
 * Drives the game through GameHarness from wiped saves to a running career song and checks the
 * in-game menu. Pausing must freeze the song clock and drop the music Player to PREFETCHED, and
 * resuming must start that same Player again. It also covers the retry and song-menu questions,
 * and pausing that comes from hideNotify or from a stale lastPaintTime. Every step waits on a game
 * field before sending the next key, so a press is not lost while the screen is still changing.
 * SoundTest reuses toTitle, toSong, openMenu, player and playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** The in-game menu (left soft key during a song), its questions, and hiding the game. */
public class InGameMenuTest {
    /**
     * Key codes for GameHarness.key; StartTest and TouchTest send the same values as bare numbers.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, LSK = -6, RSK = -7;

    /** A new game up to the title: language, then the sound question. */
    static GameHarness toTitle(boolean sound) throws Exception {
        GameHarness.wipeSaves();
        GameHarness h = GameHarness.start();
        // Mode 2 is the language screen of a first run; FIRE accepts the language row as it
        // stands.
        h.waitMode(2, 20000);
        h.key(FIRE);
        h.waitMode(12, 5000);
        // The left soft key answers yes to the sound question and the right soft key answers no,
        // which sets soundEnabled.
        h.key(sound ? LSK : RSK);
        h.waitMode(10, 20000);
        return h;
    }

    /** From the title: New Career, singer, pack, level 0, load, then fire past the tips. */
    static void toSong(final GameHarness h) throws Exception {
        h.key(FIRE);
        h.waitMode(6, 5000);
        int[] menus = {1, 4, 2};
        for (int i = 0; i < menus.length; i++) {
            // The lambda can only capture an effectively final local, so each pass copies menus[i]
            // into m.
            final int m = menus[i];
            h.key(FIRE);
            h.waitFor("menu " + m, 5000, () -> h.i("currentMenu") == m);
        }
        h.key(FIRE);
        // Testing loadStep with >= 52 still matches a loader that has already gone past that step.
        h.waitFor("level loaded", 30000, () -> h.i("gameMode") == 7 && h.i("loadStep") >= 52);
        h.key(FIRE);
        h.waitMode(8, 5000);
        h.key(FIRE);
        h.waitFor("song running", 15000, () -> h.i("gameState") == 2);
    }

    /**
     * Returns whatever currentPlayer holds at the moment of the call, so a caller that must follow
     * one track across a pause keeps the returned reference.
     */
    static Player player(GameHarness h) throws Exception {
        return (Player) h.get("currentPlayer");
    }

    static boolean playing(GameHarness h) throws Exception {
        // False when no Player is set, or when it is set but not STARTED.
        return player(h) != null && player(h).getState() == Player.STARTED;
    }

    static void openMenu(final GameHarness h) throws Exception {
        h.key(LSK);
        h.waitFor("in-game menu", 5000, () -> h.i("gameState") == 3);
    }

    @Test
    public void resumeRetryAndSongMenu() throws Exception {
        final GameHarness h = toTitle(true);
        try {
            toSong(h);
            h.waitFor("music", 5000, () -> playing(h));
            final Player song = player(h);
            openMenu(h);
            // The clock read while paused must stay at t, and after resuming it must move on from
            // t by less than 3 s rather than jump ahead.
            final long t = h.l("gameTimeMs");
            h.waitFor("music stopped", 5000, () -> song.getState() == Player.PREFETCHED);
            assertEquals(t, h.l("gameTimeMs"));
            h.key(FIRE);
            h.waitFor("song clock going on", 5000, () -> h.i("gameState") == 2 && h.l("gameTimeMs") > t);
            assertTrue(h.l("gameTimeMs") < t + 3000);
            h.waitFor("music going on", 5000, () -> song.getState() == Player.STARTED);
            assertSame(song, player(h));

            // score with the first notes, then retry
            int[] starts = (int[]) h.get("noteStarts");
            int[] lanes = (int[]) h.get("noteLanes");
            int[] laneKeys = {52, 53, 54, 49, 51}; // keys 4, 5, 6, 1, 3
            // Presses each playable note's key 30 ms before its start and stops after the first
            // note that scores; lanes above 4 have no key and are skipped.
            for (int i = 0; i < starts.length && h.i("songCash") == 0; i++) {
                final int start = starts[i];
                if (lanes[i] > 4) {
                    continue;
                }
                h.waitFor("note " + i, 30000, () -> h.l("gameTimeMs") >= start - 30);
                h.key(laneKeys[lanes[i]]);
            }
            assertTrue(h.i("songCash") > 0);
            openMenu(h);
            // Three DOWNs from the first row reach Retry (pauseMenuRow 3). On its question UP then
            // FIRE answers Yes, which restarts the level with songCash back at 0 and the clock
            // below zero.
            h.key(DOWN);
            h.key(DOWN);
            h.key(DOWN);
            h.key(FIRE);
            h.waitFor("retry question", 5000, () -> h.i("askState") == 2);
            h.key(UP);
            h.key(FIRE);
            h.waitFor("level restarted", 5000, () -> h.i("gameState") == 1);
            assertEquals(0, h.i("songCash"));
            assertTrue(h.l("gameTimeMs") < 0);

            // "No" leaves the player in the menu; "Yes" unloads the level to the pack menu
            h.waitFor("song running", 15000, () -> h.i("gameState") == 2);
            openMenu(h);
            // Two UPs from the row the menu opens on reach Song menu, pauseMenuRow 4.
            h.key(UP);
            h.key(UP);
            h.key(FIRE);
            h.waitFor("song menu question", 5000, () -> h.i("askState") == 2);
            // FIRE alone takes the default answer, No, which gives askState 4 and keeps the game
            // paused in mode 8 on the same row. UP then FIRE is Yes, which unloads the level,
            // returns to mode 6 on currentMenu 2 and clears laneButtons.
            h.key(FIRE);
            h.waitFor("answered", 5000, () -> h.i("askState") == 4);
            assertEquals(8, h.i("gameMode"));
            assertEquals(3, h.i("gameState"));
            assertEquals(0, h.i("menuChoice"));
            assertEquals(4, h.i("pauseMenuRow"));
            h.key(FIRE);
            h.waitFor("song menu question", 5000, () -> h.i("askState") == 2);
            h.key(UP);
            h.key(FIRE);
            h.waitMode(6, 30000);
            assertEquals(2, h.i("currentMenu"));
            assertNull(h.get("laneButtons"));
        } finally {
            h.stop();
        }
    }

    @Test
    public void hiddenOrLateGamePausesTheSong() throws Exception {
        final GameHarness h = toTitle(true);
        try {
            toSong(h);
            h.waitFor("music", 5000, () -> playing(h));
            final Player song = player(h);
            // hideNotify is called directly, the way the platform reports the game being hidden.
            // It must set paused and stop the music at once, and showNotify then opens the in-game
            // menu instead of going back to the song.
            h.call("hideNotify");
            assertTrue(h.b("paused"));
            assertEquals(Player.PREFETCHED, song.getState());
            h.call("showNotify");
            h.waitFor("in-game menu", 5000, () -> h.i("gameState") == 3);
            assertEquals(8, h.i("gameMode"));

            h.key(RSK);
            h.waitFor("music again", 5000, () -> h.i("gameState") == 2 && playing(h));
            // as if the last frame had been drawn 4 s ago
            h.set("lastPaintTime", new Long(System.currentTimeMillis() - 4000));
            h.waitFor("in-game menu", 5000, () -> h.i("gameState") == 3);
            assertTrue(!playing(h));
        } finally {
            h.stop();
        }
    }
}
