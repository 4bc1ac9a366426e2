/*
 * Runs a first start on wiped saves: it picks the second language with DOWN, answers the sound
 * question and reaches the main menu. A second start on the same saves must skip the language
 * screen, keep languageIndex 1 and go straight to the sound question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstRunChoosesLanguageThenMenu() throws Exception {
        GameHarness.wipeSaves();
        GameHarness h = GameHarness.start();
        try {
            h.waitMode(2, 20000);
            // DOWN moves the language cursor, so languageIndex becomes 1 before FIRE accepts it.
            h.key(-2);
            assertEquals(1, h.i("languageIndex"));
            h.key(-5);
            h.waitMode(12, 5000);
            h.key(-6);
            h.waitMode(10, 20000);
            h.key(-5);
            h.waitMode(6, 5000);
            assertEquals(0, h.i("currentMenu"));
        } finally {
            h.stop();
        }
        // The next start reads the saved language and skips the language screen.
        final GameHarness g = GameHarness.start();
        try {
            g.waitFor("the sound question", 20000, new GameHarness.Condition() {
                public boolean holds() throws Exception {
                    // The assertion inside the condition fails the test at once if the language
                    // screen (mode 2) ever appears during the wait.
                    assertNotEquals(2, g.i("gameMode"));
                    return g.i("gameMode") == 12;
                }
            });
            assertEquals(1, g.i("languageIndex"));
            g.key(-7);
            g.waitMode(10, 20000);
            g.key(-5);
            g.waitMode(6, 5000);
            assertEquals(0, g.i("currentMenu"));
        } finally {
            g.stop();
        }
    }
}
