import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstRunChoosesLanguageThenMenu() throws Exception {
        GameHarness.wipeSaves();
        GameHarness h = GameHarness.start();
        try {
            h.waitMode(2, 20000);
            h.key(-2);
            assertEquals(1, h.i("cursorX"));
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
    }
}
