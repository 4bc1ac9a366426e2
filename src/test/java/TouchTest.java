/*
 * Sends touches to the game and checks what each one selects: the language row, the sound answer,
 * main menu items, a lane, and pause menu rows. A touch on empty space must leave the menu
 * unchanged. Touches go through GameHarness.touch, or through the game's pointer methods called by
 * reflection when only a press or a release is wanted. The last test works out row positions from
 * the font and hud sizes, so each press lands in the middle of a low menu row.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** Touches at the fixed 240x320 positions of the touch handlers (pointerPressed/Dragged/Released). */
public class TouchTest {
    /**
     * Looks up the public (int, int) method by name on h.core and invokes it on h.game; getMethod
     * finds public methods only.
     */
    private static void pointer(GameHarness h, String name, int x, int y) throws Exception {
        Method m = h.core.getMethod(name, new Class[] {int.class, int.class});
        m.invoke(h.game, new Object[] {new Integer(x), new Integer(y)});
    }

    @Test
    public void touchOpensMainMenuItemAndIgnoresTouchOutside() throws Exception {
        GameHarness.wipeSaves();
        final GameHarness h = GameHarness.start();
        try {
            h.waitMode(2, 20000);
            h.touch(120, 96); // second language row
            h.waitMode(12, 5000);
            assertEquals(1, h.i("languageIndex"));
            h.touch(10, 312); // left soft key "Yes": one tap answers
            h.waitMode(10, 20000);
            assertEquals(true, h.b("soundEnabled"));
            h.touch(120, 200);
            h.waitMode(6, 5000);
            assertEquals(0, h.i("currentMenu"));

            h.touch(200, 40); // no item there
            // The frame counter is read after the touch and three more frames must pass, so the
            // touch has been handled by the time mode, menu and selected item are checked as
            // unchanged.
            final int frame = h.i("frameCounter");
            h.waitFor("three frames", 5000, new GameHarness.Condition() {
                public boolean holds() throws Exception {
                    return h.i("frameCounter") >= frame + 3;
                }
            });
            assertEquals(6, h.i("gameMode"));
            assertEquals(0, h.i("currentMenu"));
            assertEquals(0, h.i("selectedItem"));

            h.touch(120, 165); // Options
            h.waitInt("currentMenu", 10, 5000);
        } finally {
            h.stop();
        }
    }

    @Test
    public void laneTouchIsThatLanesKeyAndPauseRowsAnswerTouch() throws Exception {
        GameHarness.wipeSaves();
        final GameHarness h = GameHarness.start();
        try {
            h.toMainMenu(false);
            h.key(-2);
            h.key(-5); // Free Play
            playFreePlaySong(h);

            // laneKeys holds one bit mask per lane for each key layout, and keyState is a bit set:
            // the middle lane's bit must be set and every other lane's bit must stay clear.
            int[] lanes = ((int[][]) h.get("laneKeys"))[h.i("keyLayout")];
            final int middle = lanes[2];
            // x 123 lies in the third of five lanes across the 240-pixel width.
            pointer(h, "pointerPressed", 123, 290); // third lane
            h.waitFor("middle lane key down", 5000, new GameHarness.Condition() {
                public boolean holds() throws Exception {
                    return (h.i("keyState") & middle) != 0;
                }
            });
            assertEquals(0, h.i("keyState") & (lanes[0] | lanes[1] | lanes[3] | lanes[4]));
            pointer(h, "pointerReleased", 123, 290);
            h.waitFor("middle lane key up", 5000, new GameHarness.Condition() {
                public boolean holds() throws Exception {
                    return (h.i("keyState") & middle) == 0;
                }
            });

            h.touch(10, 312); // left soft key pauses
            h.waitInt("gameState", 3, 5000);
            // A touch on a row selects it and acts on it at once: the Retry touch opens its
            // question straight away (askState 2, pauseMenuRow 3), and FIRE answers No, which
            // returns menuChoice to 0.
            h.touch(100, 200); // Retry row
            h.waitInt("menuChoice", 4, 5000);
            assertEquals(3, h.i("pauseMenuRow"));
            assertEquals(2, h.i("askState"));
            h.key(-5); // "No"
            h.waitInt("menuChoice", 0, 5000);
            h.touch(100, 240); // lower edge of the Song menu row, above the Exit row
            h.waitInt("menuChoice", 2, 5000);
            assertEquals(4, h.i("pauseMenuRow"));
        } finally {
            h.stop();
        }
    }

    /** From the free play difficulty list to the first song, playing. */
    private static void playFreePlaySong(final GameHarness h) throws Exception {
        // Each key is sent only after currentMenu shows the screen it is meant for: difficulty 8,
        // singer 1, song 7, scene 9.
        h.waitInt("currentMenu", 8, 5000);
        h.key(-5); // difficulty
        h.waitInt("currentMenu", 1, 5000);
        h.key(-6); // singer
        h.waitInt("currentMenu", 7, 5000);
        h.key(-5); // song
        h.waitInt("currentMenu", 9, 5000);
        h.key(-5); // scene
        // loadStep 52 or beyond counts as loaded; free play loading gets a 40 s wait.
        h.waitFor("song loaded", 40000, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return h.i("gameMode") == 7 && h.i("loadStep") >= 52;
            }
        });
        h.touch(120, 200); // any touch goes on from the loading screen
        h.waitMode(8, 5000);
        h.waitInt("introStep", 1, 10000);
        h.touch(120, 130); // skips the tip
        h.waitInt("gameState", 2, 30000);
    }

    /**
     * Calls a public method reflectively and unboxes its Integer result, so a method that returns
     * any other type fails with ClassCastException.
     */
    private static int number(Object o, String method, Class[] types, Object[] args) throws Exception {
        return ((Integer) o.getClass().getMethod(method, types).invoke(o, args)).intValue();
    }

    @Test
    public void pressAtTheMiddleOfTheLowestMenuRowsSelectsThatRow() throws Exception {
        GameHarness.wipeSaves();
        final GameHarness h = GameHarness.start();
        try {
            h.toMainMenu(false);
            // Where drawMenuItems and drawPauseMenu draw font 1's rows.
            Object font = ((Object[]) h.get("rendererSlots"))[1];
            int line = number(font, "getLineHeight", new Class[0], new Object[0]);
            int row = line + (font.getClass().getField("lineSpacing").getInt(font) << 1) - 2;
            int menuTop = number(h.get("hud"), "getFrameHeight", new Class[] {int.class}, new Object[] {new Integer(0)}) - 15 + 8;
            // Offline, Exit (item 8) is the seventh drawn line: items 3 and 4 are hidden.
            pointer(h, "pointerPressed", 120, menuTop + 6 * row + 8 * 4 + line / 2);
            assertEquals(8, h.i("selectedItem"));

            h.touch(120, 113); // Free Play
            playFreePlaySong(h);
            h.touch(10, 312); // left soft key pauses
            h.waitInt("gameState", 3, 5000);
            pointer(h, "pointerPressed", 100, 101 + 5 * (row + 12) + line / 2); // Exit game
            assertEquals(5, h.i("pauseMenuRow"));
        } finally {
            h.stop();
        }
    }
}
