import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Plays the first career level ("New Career", first singer, tour and level) through the game. */
public class GameplayTest {
    /** Key of each chart lane (layout 0): lane 3 is column 0 ('1'), lanes 0-2 columns 1-3, lane 4 column 4. */
    static final int[] KEY = {52, 53, 54, 49, 51};

    GameHarness h;
    DisplayAccess keys;
    /**
     * Notes whose start lies in skipFrom..skipTo are never pressed, and letGo is the latest time
     * any hold is let go. The defaults give an empty range and no limit. These fields are volatile
     * because the player thread reads them.
     */
    volatile int skipFrom = Integer.MAX_VALUE, skipTo = -1, letGo = Integer.MAX_VALUE;
    /**
     * While set, the player thread stops at its next check. tearDown sets it so the daemon thread
     * does not outlive the test.
     */
    volatile boolean idle;

    @After
    public void tearDown() throws Exception {
        idle = true;
        if (h != null) {
            h.stop();
        }
    }

    /** Starts the game, opens the first career level and waits for the song to start. */
    void begin() throws Exception {
        GameHarness.wipeSaves();
        h = GameHarness.start();
        keys = MIDletBridge.getMIDletAccess(h.midlet).getDisplayAccess();
        h.toMainMenu(false);
        // Each fire waits for the next menu, so a tap is not spent on a screen that is still
        // changing.
        int[] menus = {1, 4, 2};
        for (int i = 0; i < menus.length; i++) {
            tap(-5);
            h.waitInt("currentMenu", menus[i], 5000);
        }
        tap(-5);
        h.waitFor("level loaded", 30000, () -> h.i("gameMode") == 7 && h.i("loadStep") == 52);
        tap(53);
        h.waitInt("introStep", 1, 10000);
        tap(53);
        h.waitInt("gameState", 2, 20000);
        Thread player = new Thread(this::play);
        player.setDaemon(true);
        player.start();
    }

    /** Sent through the emulator's event queue, as the device's keypad sends them. */
    void tap(int code) throws Exception {
        keys.keyPressed(code);
        // The pauses keep the press and the release apart, so each reaches the game as its own
        // event.
        Thread.sleep(120);
        keys.keyReleased(code);
        Thread.sleep(120);
    }

    void waitTime(final long t) throws Exception {
        h.waitFor("song time " + t, 30000, () -> h.l("gameTimeMs") >= t);
    }

    /** A player: each key goes down 230 ms before its note; taps are let go at once, holds after their end. */
    void play() {
        try {
            int[] start = (int[]) h.get("noteStarts");
            int[] lane = (int[]) h.get("noteLanes");
            int[] length = (int[]) h.get("noteLengths");
            int[] state = new int[start.length];
            while (h.i("gameState") == 2 && !idle) {
                long t = h.l("gameTimeMs");
                for (int n = 0; n < start.length; n++) {
                    // Lanes above 4 have no entry in KEY. Skipped notes are left in state 0 and so
                    // count as misses.
                    if (lane[n] > 4 || start[n] >= skipFrom && start[n] <= skipTo) {
                        continue;
                    }
                    // A note longer than 75 ms is a hold, let go 100 ms after its end or at letGo
                    // if that is earlier. For example, start 7000 and length 500 give a press at
                    // 6770 and a release at 7600, or at 7450 with letGo 7450. Taps get end 0, so
                    // they are released in the same pass as their press.
                    long end = length[n] > 75 ? Math.min(letGo, start[n] + length[n] + 100) : 0;
                    // Per note, 0 is not yet pressed, 1 is down and 2 is done, so each key goes
                    // down and up once per note.
                    if (state[n] == 0 && t >= start[n] - 230) {
                        keys.keyPressed(KEY[lane[n]]);
                        state[n] = 1;
                    }
                    if (state[n] == 1 && t >= end) {
                        keys.keyReleased(KEY[lane[n]]);
                        state[n] = 2;
                    }
                }
                Thread.sleep(5);
            }
        } catch (Exception e) {
            // This ends only the player thread; the test then sees it as hits that never come and
            // a timed-out wait.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void hitsStreakHoldAndPower() throws Exception {
        begin();
        h.waitInt("notesHit", 1, 10000);
        assertTrue("a hit inside the window scores", h.i("songCash") > 0);
        h.waitInt("notesHit", 6, 10000);
        waitTime(6300);
        int six = h.i("songCash");
        // Read as soon as the seventh hit counts: the eighth (pressed at 6970) must not be in it.
        h.waitInt("notesHit", 7, 5000);
        int seven = h.i("songCash");
        h.waitInt("notesHit", 8, 5000);
        waitTime(7350);
        int eight = h.i("songCash");
        assertTrue("no bonus before the eighth hit", seven - six < 40);
        assertTrue("the eighth hit in a row pays the streak bonus", eight - seven >= 40);
        assertEquals(2, h.i("comboMultiplier"));
        assertTrue("the hold is held", ((byte[]) h.get("heldHitTypes"))[2] > 0);
        waitTime(7950);
        assertTrue("a hold held to its end keeps paying", h.i("songCash") > eight);
        // Three bonus phrases played without a miss fill the meter.
        h.waitInt("powerMeter", 6000, 15000);
        // Key 56 ('8') sets off the power once the meter is full.
        tap(56);
        h.waitFor("power on", 3000, () -> h.b("powerActive"));
        assertEquals(4, h.i("powerMultiplier"));
        assertNotNull("the power burst", h.get("particleData"));
        h.waitFor("power drains", 3000, () -> h.i("powerMeter") < 6000);
    }

    @Test
    public void outOfWindowPressMissAndEarlyRelease() throws Exception {
        // Three notes left unplayed, so the misses are counted well before the next hit.
        skipFrom = 4800;
        skipTo = 6000;
        // This releases the hold before its end, which the hold check at 7500 relies on.
        letGo = 7450;
        begin();
        waitTime(1500);
        int meter = h.i("meterValue");
        // The first note's key, 1.5 s early.
        tap(49);
        h.waitInt("missStreak", 1, 3000);
        assertEquals("a first miss does not raise the meter", meter, h.i("meterValue"));
        assertEquals("a press far outside the window does not count", 0, h.i("notesHit"));
        h.waitInt("notesHit", 3, 10000);
        h.waitFor("a miss", 5000, () -> h.i("missedNotes") >= 1);
        assertEquals("a missed note breaks the streak", 0, h.i("hitStreak"));
        // These are the three hits made before the skipped notes.
        assertEquals(3, h.i("bestStreak"));
        h.waitInt("notesHit", 5, 10000);
        h.waitFor("hold let go", 5000, () -> h.l("gameTimeMs") >= 7500 && ((byte[]) h.get("heldHitTypes"))[2] == 0);
        int early = h.i("songCash");
        waitTime(8100);
        assertEquals("a hold let go early pays nothing more", early, h.i("songCash"));
    }

    @Test
    public void everyNoteMissedFailsTheSong() throws Exception {
        // With this set before begin, the player thread quits at once, so every note is missed.
        idle = true;
        begin();
        h.waitInt("gameState", 4, 30000);
        assertTrue("failed", h.l("failTimeMs") != -1L);
        assertEquals(0, h.i("notesHit"));
        assertEquals(0, h.i("meterValue"));
        // 18400 ms is taken here as the time of the song's last note.
        assertTrue("before the song's last note", h.l("failTimeMs") < 18400);
    }
}
