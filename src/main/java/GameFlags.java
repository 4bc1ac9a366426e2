/**
 * Holds global settings and runtime switches as mutable public static fields with default values.
 * Any class can read or overwrite them directly, and no range checks are made here.
 */
public final class GameFlags {
    public static boolean musicEnabled = true;
    public static int difficulty = 2;
    public static int frameCounter = 0;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    public static boolean cheatsEnabled = false;
    public static boolean hintsEnabled = true;
    public static int speed = 1;
    public static boolean showFps = true;
    public static boolean debugMode = false;
    public static boolean autoSave = true;
    public static boolean tutorialShown = false;
    public static boolean paused = false;
    public static boolean godMode = false;
}
