/*
 * Checks which sound index the game queues and plays at each point: the title track, the level's
 * song, silence once sound is switched off in the in-game options, and the options jingle followed
 * by the song after it is switched back on. It uses InGameMenuTest's navigation and Player checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Which sound the game queues and plays, through MicroEmulator's players (silent without audio). */
public class SoundTest {
    static final int DOWN = -2, FIRE = -5, RSK = -7;

    static void toInGameOptions(final GameHarness h) throws Exception {
        InGameMenuTest.openMenu(h);
        // Two DOWNs from the in-game menu's first row reach Options, where FIRE toggles
        // soundEnabled.
        h.key(DOWN);
        h.key(DOWN);
        h.key(FIRE);
        h.waitFor("in-game options", 5000, () -> h.i("menuChoice") == 5);
    }

    static void resume(final GameHarness h) throws Exception {
        // Both right soft key presses are needed before gameState returns to 2.
        h.key(RSK);
        h.key(RSK);
        h.waitFor("song going on", 5000, () -> h.i("gameState") == 2);
    }

    @Test
    public void titleAndSongMusicAndNoneWhenSwitchedOff() throws Exception {
        final GameHarness h = InGameMenuTest.toTitle(true);
        try {
            h.waitFor("title music", 5000, () -> InGameMenuTest.playing(h));
            assertEquals(2, h.i("queuedSoundIndex"));
            assertEquals(2, h.i("playingSound"));

            InGameMenuTest.toSong(h);
            // Each level takes six ints in LEVEL_DATA, and the first of them is the sound index of
            // its song; for level 0 that is LEVEL_DATA[0].
            final int song = ((int[]) h.get("LEVEL_DATA"))[h.i("levelIndex") * 6];
            h.waitFor("song music", 5000, () -> InGameMenuTest.playing(h) && h.i("playingSound") == song);
            assertEquals(song, h.i("queuedSoundIndex"));
            final Player p = InGameMenuTest.player(h);

            toInGameOptions(h);
            assertEquals(Player.PREFETCHED, p.getState());
            assertTrue(h.b("soundEnabled"));
            h.key(FIRE);
            h.waitFor("sound off", 5000, () -> !h.b("soundEnabled"));
            resume(h);
            final long t = h.l("gameTimeMs");
            // The test waits for more than 600 ms of song time, so a queued sound has frames in
            // which it could start, and then checks that nothing is pending or playing.
            h.waitFor("frames", 5000, () -> h.l("gameTimeMs") > t + 600);
            assertFalse(h.b("soundPending"));
            assertFalse(InGameMenuTest.playing(h));

            // switched on again: the options jingle is queued, and the song plays on resume
            toInGameOptions(h);
            h.key(FIRE);
            h.waitFor("sound on", 5000, () -> h.b("soundEnabled"));
            // Index 11 is queued as soon as sound is switched on, while the game is still paused.
            assertEquals(11, h.i("queuedSoundIndex"));
            resume(h);
            h.waitFor("song music", 5000, () -> InGameMenuTest.playing(h) && h.i("playingSound") == song);
        } finally {
            h.stop();
        }
    }
}
