/*
 * Checks that each data pack opens and reads through the game's own private static loaders,
 * reached by reflection on GameCore. Most entries go to Renderer.load and must declare at least
 * one palette, /d6 entries go through parseLayer, /d4 entries are read as integer tables and /str
 * chunks are installed as text banks, then each sound is loaded. Each pack is opened, read chunk
 * by chunk and released before the next opens, so only one pack is open at a time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** Every pack the game reads loads through the game's own loaders, with the entries the code takes. */
public class DataPacksTest {
    private GameHarness h;

    /**
     * Calls a static method declared on GameCore, whatever its access; the types must match the
     * declared parameters exactly, since the lookup goes by parameter types.
     */
    private Object run(String name, Class[] types, Object[] args) throws Exception {
        Method m = h.core.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * Reads chunk i of whichever pack open() last opened.
     */
    private byte[] take(int i) throws Exception {
        return (byte[]) run("takeChunk", new Class[] {int.class}, new Object[] {new Integer(i)});
    }

    private void open(String pack) throws Exception {
        run("openResource", new Class[] {String.class}, new Object[] {pack});
    }

    @Test
    public void packsLoadThroughTheGameLoaders() throws Exception {
        GameHarness.wipeSaves();
        h = GameHarness.start();
        try {
            // The language screen loads nothing per frame, so the pack slot is free for the test.
            h.waitMode(2, 20000);
            String[] packs = {"/d0", "/d1", "/d2", "/d3", "/d5", "/d6", "/d7"};
            int[] entries = {4, 15, 4, 38, 11, 12, 23};
            Class renderer = h.core.getClassLoader().loadClass("Renderer");
            Method load = renderer.getMethod("load", new Class[] {byte[].class, int.class});
            for (int p = 0; p < packs.length; p++) {
                open(packs[p]);
                // The game counts one more resource than the entries checked here, so /d0 must
                // report 5 for its 4 entries.
                assertEquals(packs[p], entries[p] + 1, h.i("resourceCount"));
                for (int i = 0; i < entries[p]; i++) {
                    byte[] data = take(i);
                    assertNotNull(packs[p] + "#" + i, data);
                    // Index p counts positions in packs, so p == 4 is /d5 and p == 5 is /d6;
                    // /d0#0, /d2#3 and /d5#3 are only checked for being present.
                    boolean sprite = !(p == 0 && i == 0) && !(p == 2 && i == 3) && !(p == 4 && i == 3) && p != 5;
                    if (sprite) {
                        // A fresh Renderer per entry, each read from offset 0, so no entry leans
                        // on state left by the one before.
                        Object r = renderer.newInstance();
                        load.invoke(r, new Object[] {data, new Integer(0)});
                        assertTrue(packs[p] + "#" + i, renderer.getField("paletteCount").getInt(r) > 0);
                    } else if (p == 5) {
                        Object[] layer = (Object[]) run("parseLayer", new Class[] {byte[].class, boolean.class},
                                new Object[] {data, Boolean.FALSE});
                        assertNotNull(layer[0]);
                    }
                }
                // Frees the pack before the loop opens the next one.
                run("releaseResources", new Class[0], new Object[0]);
            }
            open("/d4");
            for (int i = 0; i < 80; i++) {
                // Entries 0 to 79 of /d4 must each give a table whose length is a multiple of
                // three, e.g. 3, 6 or 9 values.
                int[] table = (int[]) run("readIntTable", new Class[] {int.class, boolean.class},
                        new Object[] {new Integer(i), Boolean.TRUE});
                assertTrue("/d4#" + i, table.length > 0 && table.length % 3 == 0);
            }
            run("releaseResources", new Class[0], new Object[0]);
            for (int c = 0; c < 7; c++) {
                // /str is opened again each pass because the pass ends by releasing it; pass c
                // takes chunks 2c and 2c+1.
                open("/str");
                run("setTextBank", new Class[] {int.class, byte[].class, byte[].class},
                        new Object[] {new Integer(0), take(2 * c), take(2 * c + 1)});
                run("releaseResources", new Class[0], new Object[0]);
                // The string is read after releaseResources, so the bank must still answer once
                // its pack is gone.
                assertTrue(((String) run("getString", new Class[] {int.class}, new Object[] {new Integer(441)})).length() > 0);
            }
            for (int s = 0; s < 15; s++) {
                // Sounds 0 to 14 each leave a stream in soundStreams.
                run("loadSoundData", new Class[] {int.class}, new Object[] {new Integer(s)});
                assertNotNull("sound " + s, ((Object[]) h.get("soundStreams"))[s]);
            }
        } finally {
            h.stop();
        }
    }
}
