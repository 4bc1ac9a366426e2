/*
 * Drives the front-end menus and checks what outlives a restart: options, reset of career cash and
 * gallery unlocks. Values are written into GameCore fields by reflection, then the game is stopped
 * and started again so the read-back comes from saved data. Yes/no prompts are followed through
 * askState, whose default answer leaves everything as it was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class FrontEndTest {
    /**
     * Answers the sound question with -6, so sound starts on.
     */
    static GameHarness toMainMenu() throws Exception {
        GameHarness h = GameHarness.start();
        h.toMainMenu(true);
        return h;
    }

    /** Moves down the current menu to the item and selects it. */
    static void choose(GameHarness h, int item) throws Exception {
        // Gives up after nine down presses and lets the assert fail if the item was never reached.
        for (int n = 0; n < 9 && h.i("selectedItem") != item; n++) {
            h.key(-2);
        }
        assertEquals(item, h.i("selectedItem"));
        h.key(-5);
    }

    @Test
    public void optionsAreSavedAndReadBackAndExitAsks() throws Exception {
        GameHarness.wipeSaves();
        GameHarness h = toMainMenu();
        try {
            choose(h, 5);
            h.waitInt("currentMenu", 10, 5000);
            // Sound starts on, so the first select turns it off and the second turns it back on.
            h.key(-5);
            assertFalse(h.b("soundEnabled"));
            h.key(-5);
            assertTrue(h.b("soundEnabled"));
            // switching sound on queues its jingle, sound 11
            assertEquals(11, h.i("queuedSoundIndex"));
            h.key(-2);
            h.key(-5);
            assertFalse(h.b("canVibrate"));
            // One more down reaches the language entry, where -6 moves the index from 0 to 1.
            h.key(-2);
            h.key(-6);
            assertEquals(1, h.i("languageIndex"));
            // -7 leaves the options for the main menu.
            h.key(-7);
            h.waitInt("currentMenu", 0, 5000);
            choose(h, 8);
            h.waitInt("askState", 2, 5000);
            // The default answer keeps the game in the main menu; only moving down before
            // selecting ends it, with gameMode -1.
            h.key(-5);
            h.waitInt("askState", 4, 5000);
            assertEquals(6, h.i("gameMode"));
            assertEquals(0, h.i("currentMenu"));
            h.key(-5);
            h.waitInt("askState", 2, 5000);
            h.key(-2);
            h.key(-5);
            h.waitMode(-1, 5000);
        } finally {
            h.stop();
        }
        // A second start must read the language and vibration choices back from the saved data.
        h = toMainMenu();
        try {
            assertEquals(1, h.i("languageIndex"));
            assertFalse(h.b("canVibrate"));
        } finally {
            h.stop();
        }
    }

    @Test
    public void resetProgressClearsOnlyAfterYes() throws Exception {
        GameHarness.wipeSaves();
        GameHarness h = toMainMenu();
        // stands in for cash earned in career songs, saved when the game ends
        h.set("bankedCash", new Integer(1234));
        h.stop();
        h = toMainMenu();
        try {
            assertEquals(1234, h.i("bankedCash"));
            choose(h, 5);
            h.waitInt("currentMenu", 10, 5000);
            // One up press from the first item of the options lands on item 3, the reset entry.
            h.key(-1);
            assertEquals(3, h.i("selectedItem"));
            h.key(-5);
            h.waitInt("askState", 2, 5000);
            // The default answer must leave the banked cash at 1234.
            h.key(-5);
            h.waitInt("askState", 4, 5000);
            assertEquals(1234, h.i("bankedCash"));
            h.key(-5);
            h.waitInt("askState", 2, 5000);
            // Moving down before selecting clears the cash to 0 and returns askState to 1.
            h.key(-2);
            h.key(-5);
            h.waitInt("askState", 1, 5000);
            assertEquals(0, h.i("bankedCash"));
        } finally {
            h.stop();
        }
        h = toMainMenu();
        try {
            assertEquals(0, h.i("bankedCash"));
        } finally {
            h.stop();
        }
    }

    static int palette(GameHarness h, int item) throws Exception {
        // Reads the private palette field of the item's sprite object.
        Object sprite = ((Object[]) h.get("itemSprites"))[item];
        Field f = sprite.getClass().getDeclaredField("palette");
        f.setAccessible(true);
        return f.getInt(sprite);
    }

    @Test
    public void galleryShowsSavedUnlocksAndWraps() throws Exception {
        GameHarness.wipeSaves();
        GameHarness h = toMainMenu();
        // stands in for gift 1 won in the career, saved when the game ends
        h.set("unlockMask", new Integer(1 << 1));
        h.stop();
        h = toMainMenu();
        try {
            choose(h, 2);
            h.waitInt("currentMenu", 5, 5000);
            assertEquals(0, h.i("selectedItem"));
            // With only bit 1 of unlockMask set, item 0 shows in palette 1 and item 1 in palette
            // 0.
            assertEquals(1, palette(h, 0));
            h.key(-4);
            assertEquals(1, h.i("selectedItem"));
            assertEquals(0, palette(h, 1));
            // Two left presses from item 1 wrap to item 22 and one right press wraps back to 0,
            // which bears out 23 items.
            h.key(-3);
            h.key(-3);
            assertEquals(22, h.i("selectedItem"));
            h.key(-4);
            assertEquals(0, h.i("selectedItem"));
        } finally {
            h.stop();
        }
    }
}
