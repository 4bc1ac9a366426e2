import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the online "more games" portal that the game hands its screen to (gameMode 13).
 * The portal service can't be had, so this one is always offline and never logged in: the game
 * hides its portal entries, and if its screen is ever shown it only says so and ends on the back
 * or select key (or a touch), so the game goes on.
 */
public final class BitmapLoader {
    // Key codes the game passes to processInput (GameCore.updateGamePortal): 0x19 fire or right
    // soft key, 0x1a left soft key.
    private static final int KEY_SELECT = 0x19;
    private static final int KEY_BACK = 0x1a;

    private static Graphics target;
    private static String message = "";
    private static boolean touched;

    private BitmapLoader() {
    }

    public static void load(MIDlet midlet, Object game, int width, int height) {
        touched = false;
    }

    public static boolean isOnline() {
        return false;
    }

    public static boolean isIgpActive() {
        return false;
    }

    // 0 = not logged in (1 and 2 are the logged-in kinds the main menu labels).
    public static int getLoginType() {
        return 0;
    }

    public static void showMessage(String text, int language) {
        message = text;
        touched = false;
    }

    public static void setGraphics(Graphics g) {
        target = g;
    }

    public static void onPointerPressed(int x, int y) {
        touched = true;
    }

    public static void onPointerReleased(int x, int y) {
    }

    /** Draws the portal screen; true once the player leaves it. */
    public static boolean processInput(int key) {
        if (target != null) {
            target.setColor(0);
            target.fillRect(0, 0, 240, 320);
            target.setColor(0xffffff);
            target.drawString(message, 120, 150, Graphics.HCENTER | Graphics.TOP);
        }
        boolean done = touched || key == KEY_SELECT || key == KEY_BACK;
        touched = false;
        return done;
    }
}
