import java.io.ByteArrayInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCore extends Canvas implements Runnable  {
    public static String[] mimeTypes = {"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};
    public static final int[] chapterSizes = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
    public static final int[] soundGroupSizes = {2, 2, 2, 2, 3};
    public static int levelIndex = 0;
    public static final int[] songTable = {2, 10, 60000, 0, 0, 150, 0, 10, 74000, 0, -1, 116, 1, 10, 82000, 0, -1, 120, 2, 10,
            120000, 0, -1, 150, 8, 10, 123000, 1, 1, 122, 3, 10, 80000, 0, -1, 123, 4, 10, 81000, 1, 2, 150, 1, 10,
            120000, 0, 3, 120, 0, 10, 120000, 1, -1, 116, 9, 10, 120000, 0, 4, 145, 5, 5, 80000, 2, -1, 120, 7, 10,
            120000, 0, -1, 100, 3, 5, 81000, 3, 5, 123, 6, 5, 82000, 1, -1, 140, 10, 10, 120000, 1, 6, 120, 2, 5,
            120000, 2, -1, 150, 1, 5, 83000, 1, 7, 120, 4, 5, 82000, 2, 8, 150, 7, 5, 120000, 1, -1, 120, 8, 5, 187000,
            3, 9, 122, 0, 5, 120000, 0, 10, 116, 5, 5, 120000, 1, -1, 120, 3, 5, 125000, 0, 11, 123, 2, 5, 186000, 2,
            -1, 150, 9, 5, 120000, 1, 12, 145, 0, 1, 77000, 2, -1, 116, 4, 5, 198000, 3, 13, 150, 6, 1, 82000, 3, -1,
            140, 1, 1, 83000, 2, 14, 120, 10, 5, 120000, 3, -1, 120, 5, 1, 80000, 0, 15, 120, 3, 1, 134000, 1, 16, 123,
            2, 1, 120000, 2, -1, 150, 6, 1, 126000, 1, -1, 140, 8, 1, 130000, 1, 17, 122, 7, 1, 179000, 3, -1, 100, 4,
            1, 198000, 3, 18, 150, 0, 1, 77000, 2, -1, 116, 6, 1, 120000, 1, -1, 140, 9, 1, 120000, 1, 19, 122, 2, 1,
            81000, 0, 20, 150, 3, 1, 135000, 1, -1, 123, 4, 1, 198000, 2, 21, 150, 5, 1, 185000, 2, -1, 120, 10, 1,
            180000, 3, 22, 122};
    public static int selectedSong = 0;
    public static final int[] songRanges = {0, 4, 297, 5, 9, 298, 10, 14, 299, 15, 19, 300, 20, 24, 301, 25, 29, 302, 30, 34,
            303, 35, 39, 304, 40, 44, 305};
    public static final int[] trackDurations = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    public static final int[] tierStarts = {0, 2, 10, 16, 29};
    public static final int[][] keyMasks = {{2, 4112, 17444, 8256, 8}, {4240, 2, 17444, 8, 8768}};
    public static final int[] bonusTable = {0, 5000, 1, 5000, 2, 7000};
    public static final int[] pageStarts = {0, 9, 18, 29};
    public static final int[] discardSlot;
    public static final boolean[] levelFlags;
    public static int stepSize;
    public static int scrollX;
    public static int scrollY;
    public static final int[][] menuTable;
    public static Graphics screenGraphics;
    public static int pointerX;
    public static int pointerY;
    public static Image[] images;
    public static Graphics[] bufferGraphics;
    public static boolean[] bufferValid;
    public static SpriteObject[][] layerSprites;
    public static int[] layerCounts;
    public static int activeBuffer;
    public static int bufferOffsetX;
    public static int bufferOffsetY;
    public static Graphics backBuffer;
    public static boolean wasHidden;
    public static int gameMode;
    public static boolean needsRedraw;
    public Image backgroundImage = null;
    public static boolean paused;
    public static int frameCounter;
    public static long lastTickTime;
    public static long frameDelta;
    public static long elapsedTime;
    public static boolean layoutDirty;
    public int cursorX = 0;
    public static boolean backgroundReady;
    public static boolean creditsDone;
    public static Image background;
    public static boolean flag5;
    public static int loadStep;
    public static byte[][] rawLayerData;
    public static SpriteObject[][] segmentsAlt;
    public static SpriteObject[] spriteCache;
    public static int[] layerHeights;
    public static int spriteCacheCount;
    public static int lastLayerKey;
    public static int variant;
    public Renderer backgroundPanel;
    public static int activeLayer;
    public static int pendingAction;
    public static int tickCount;
    public int menuIndex;
    public static int menuOffset;
    public Image cursorImage;
    public static int lastSpawnColumn;
    private static boolean canVibrate;
    public long loadStartTime;
    public Renderer titleSprite;
    public Renderer iconSprite;
    public int selection;
    public static boolean soundEnabled;
    public static int viewWidth;
    public static boolean vibrationEnabled;
    public Image splashImage;
    public int scrollPos;
    public String titleText;
    public String bodyText;
    public String footerText;
    public static boolean noteFlashEnabled;
    public static int askState;
    public static int answerChoice;
    public int pageIndex;
    public static boolean hasBackground;
    public int cursor;
    public static int focusIndex;
    public byte[] levelData;
    public Renderer[] sprites;
    public Renderer panelSprite;
    public static int gridWidth;
    public static int gridHeight;
    public static int gridOffset;
    public static int boardX;
    public static int lastJumpType;
    public static int animFrame;
    public static int boardY;
    public static Renderer fontSprite;
    public static int particleLife;
    public static boolean boardActive;
    public static int footerY;
    public static int headerY;
    public static int headerX;
    public static boolean musicPaused;
    public static boolean allLevelsCleared;
    public static final int[] textResourceStarts;
    public static final int[] textResourceIds;
    public static int[] pageStartIndex;
    public static int scoreValue;
    public static int hitCount;
    public static int missCount;
    public static int comboCount;
    public static int dataIndex;
    public static int bestCombo;
    public static int initialState;
    public static Renderer effectSprite;
    public static Renderer[] topLayer;
    public Renderer[] noteSprites;
    public int noteX;
    public int noteY;
    public int noteLane;
    public int noteSpeed;
    public int noteTimer;
    public int[] laneStates;
    public static boolean comboActive;
    public static boolean feverActive;
    public int[] noteTimes;
    public int[] noteTypes;
    public int[] noteLanes;
    public int[] noteLengths;
    public int[] noteStates;
    public int noteCount;
    public static int currentNote;
    public int hitWindow;
    public int goodWindow;
    public int perfectWindow;
    public int missWindow;
    public static int lifeValue;
    public static final int[] animOffsetsX;
    public static final int[] animOffsetsY;
    public static int beatLength;
    public int beatIndex;
    public static int unlockMask;
    public int measureIndex;
    public int measureTime;
    public int measureCount;
    public static boolean hintsEnabled;
    public int effectX;
    public int effectY;
    public int effectFrame;
    public int effectTimer;
    public int effectType;
    public int effectColor;
    public int effectLife;
    public static long lastSoundCheck;
    public long songStartTime;
    public boolean songPlaying;
    public static boolean isActive;
    public int trackLength;
    public short[] chartData;
    public int[] chartTimes;
    public byte[] chartLanes;
    public byte[] chartTypes;
    public byte[] chartLengths;
    public byte[] chartFlags;
    public byte[] chartStates;
    public int chartIndex;
    public int chartCount;
    public int chartEnd;
    public static int missedTicks;
    public int scoreDisplay;
    public int scoreTarget;
    public int scoreStep;
    public int bonusScore;
    public int bonusTimer;
    public static int bestScore;
    public int perfectCount;
    public int greatCount = 0;
    public int goodCount;
    public int badCount;
    public int missTotal;
    public static int rankIndex;
    public int resultStep;
    public int resultTimer;
    public int resultScore;
    public static int totalNotes;
    public static int hitNotes;
    public int accuracy;
    public long resultStartTime;
    public static int buttonState;
    public int blinkTimer;
    public static boolean dirty;
    public static int drawMessage;
    public int messageTimer;
    public static int[] tailIndexes;
    public int messageX;
    public int messageY;
    public static boolean showNewRecord;
    public static int drawCredits;
    public static int justPressed;
    public static int lastTick;
    public boolean creditsScrolling;
    public int creditsY;
    public int creditsLine;
    public int creditsTimer;
    public int helpPage;
    public int helpPageCount;
    public int helpScroll;
    public static int drawHelpFrame;
    public static int mode;
    public byte[] saveData;
    public static int comboCount2;
    public static int pendingAction2;
    public static Renderer menuSprite;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuItemCount;
    public static int menuItem;
    public static int menuScroll;
    public boolean confirmShown;
    public boolean confirmResult;
    public int optionIndex;
    public int soundVolume = 1;
    public int optionCount;
    public int optionX;
    public int optionY;
    public int optionTimer;
    public static int[] highScores;
    public static int highScoreCount;
    public static Renderer[] iconSprites;
    public static int pointerClearState;
    private static RecordStore recordStore;
    public static boolean hasSaveData;
    public static boolean downloadQueued;
    public static int pointerDownState;
    public static int pointerWaitTimer;
    public static int pendingDelay;
    public static boolean firstRun;
    public static int actionState;
    public int focusItem;
    public static Random random;
    public static String versionText;
    public static int resourceCount;
    public static byte[][] resourceData;
    public static byte[][] chunkData;
    public static short[][] chunkOffsets;
    public static int resourceIndex;
    public static int resourceSize;
    public static int resourceOffset;
    private static int keyState;
    private static int keyPrevState;
    public int soundIndex;
    public int soundTimer;
    public static int currentSound;
    public int soundLoop;
    public static int tickCounter;
    public int[] soundQueue;
    public int soundQueueHead;
    public int soundQueueTail;
    public static int[] soundLengths;
    public int soundPriority;
    public static boolean soundMuted;
    public static int soundVolumeLevel;
    public int vibrateTimer;
    public static boolean soundAvailable;
    public static boolean soundPending;
    public static int pendingSound;
    public static int soundToPlay;
    public static int soundStartDelay;
    public static Player player;
    public static int playingSound;
    public static ByteArrayInputStream[] soundStreams;
    public static int soundLoopCount;
    public static long soundStartTime;
    public static int lastPlayedSound;
    public static boolean vibratePending;
    public static boolean lightOn;
    public static boolean keyRepeat;

    static {
        int[] layoutValues = {0, 0, 0, 32, 120, 164, -1, 22, 187, 35, 106, 28, 190, 132, -1, 0, 181, 8, 0, 0, 0, 70, 120, 169, 51,
                70, 158, 70, 115, 65, 118, 128, 26, 0, 141, 1, 56, 0, 74, 84, 242, 200, 147, 118, 272, 94, 206, 88, 238,
                157, 116, 6, 234, 1};
        // Twelve entries, indexed by lastLayerKey * 3 + variant.
        discardSlot = new int[]{0, 0, 0, 0, 0, 15, 0, 0, 10, 0, 0, 0};
        levelFlags = new boolean[]{true, true, true, true, true, false, true, true, false, true, true, false};
        stepSize = 20;
        scrollX = 0;
        scrollY = 0;
        menuTable = new int[][]{{-1, 119, 0, 79, 1, 82, 8, 81, 5, -1, -1, 101, -1, 85, 10, 83, 12, 84, 11, 87, -1},
                {0, 79, 1, 89, -1, 90, -1, 91, -1, 92, -1, 93, -1}, {0, 88, 2}, {-1, 312, 3}, {0, 328, 4}, {0, 330, 5},
                {-1, 325, 6}, {1, 82, 7}, {0, 82, 0, 397, 1, 398, 1, 399, 1},
                {7, 82, 0, 306, -1, 307, -1, 308, -1, 309, -1}, {0, 85, 10}, {0, 84, 11}, {0, 83, 12}, {0, 441, 13},
                {-1, 441, 14}};
        screenGraphics = null;
        images = new Image[2];
        bufferGraphics = new Graphics[2];
        bufferValid = new boolean[2];
        // Forty slots per layer matches the capacity parseObjects fills.
        layerSprites = new SpriteObject[3][40];
        layerCounts = new int[3];
        activeBuffer = -1;
        bufferOffsetX = 0;
        bufferOffsetY = 0;
        backBuffer = null;
        elapsedTime = 0L;
        layoutDirty = false;
        backgroundReady = false;
        creditsDone = false;
        flag5 = true;
        loadStep = 0;
        rawLayerData = new byte[3][];
        segmentsAlt = new SpriteObject[3][40];
        spriteCache = new SpriteObject[40];
        layerHeights = new int[3];
        lastLayerKey = -1;
        variant = -1;
        menuOffset = 0;
        lastSpawnColumn = 0;
        canVibrate = true;
        soundEnabled = true;
        viewWidth = 240;
        vibrationEnabled = false;
        noteFlashEnabled = false;
        askState = 0;
        answerChoice = 0;
        hasBackground = false;
        lastJumpType = -1;
        animFrame = 0;
        fontSprite = null;
        boardActive = false;
        footerY = 286;
        headerY = 80;
        headerX = 120;
        musicPaused = false;
        allLevelsCleared = false;
        textResourceStarts = new int[]{244, 251, 255, 260, 264, 267, 272, 275, 278};
        textResourceIds = new int[]{279, 280, 281, 282, 283, 284, 285, 286, 287};
        topLayer = new Renderer[27];
        comboActive = false;
        feverActive = false;
        lifeValue = 0;
        animOffsetsX = new int[]{0, 18, 36, 18, 0};
        animOffsetsY = new int[]{17, 35, 37, 35, 17};
        hintsEnabled = true;
        showNewRecord = false;
        justPressed = -1;
        lastTick = 0;
        drawHelpFrame = 0;
        mode = 0;
        pointerClearState = 0;
        hasSaveData = false;
        downloadQueued = false;
        pointerDownState = 0;
        pointerWaitTimer = 0;
        pendingDelay = 0;
        firstRun = true;
        actionState = 0;
        random = new Random(System.currentTimeMillis());
        chunkData = new byte[1][];
        chunkOffsets = new short[1][];
        tickCounter = 0;
        soundMuted = false;
        soundAvailable = true;
        soundPending = false;
        pendingSound = -2;
        playingSound = -1;
        soundStreams = null;
        lastPlayedSound = -1;
        new Vector<>(10);
        vibratePending = false;
        lightOn = false;
        keyRepeat = false;
    }

    public final void paint(Graphics graphics) {

        // A long gap between frames means the application was suspended
        if (System.currentTimeMillis() - elapsedTime > 3000L && elapsedTime != 0L) {
            if (gameMode == 5 || gameMode == 10) {
                stopCurrentSound();
            }
            // Running both in order leaves paused false and needsRedraw true, as a real resume
            // would. The input and answer reset in hideNotify also applies.
            this.hideNotify();
            this.showNotify();
        }

        // Stamped after the gap check so the check compares with the previous frame. Zero means no
        // frame yet, which skips the check.
        elapsedTime = System.currentTimeMillis();
        frameCounter++;
        updateInput();
        screenGraphics = graphics;
        Renderer.setGraphics(screenGraphics);
        try {
            // Any exception ends this frame's update early, skipping afterUpdate and endPaint.
            // needsRedraw is still cleared and later frames continue.
            updateState();
        } catch (Exception ex) {
        }
        needsRedraw = false;

        // A failed load leaves the field null, so loading is retried every frame. Drawing starts
        // on the frame after a successful load, with the top-left at y 320.
        if (backgroundImage == null) {
            try {
                backgroundImage = Image.createImage("/j.png");
            } catch (Exception e) {
            }
        } else {
            graphics.drawImage(backgroundImage, 0, 0 + 320, 0);
        }
    }


    public GameCore() {
        setFullScreenMode(true);
        // The thread starts last, so its first repaint targets a canvas that is already current
        // and full-screen.
        Display.getDisplay(GloftGRTO.instance).setCurrent(this);
        new Thread(this).start();
    }


    public final void showScreen() {
        Display.getDisplay(GloftGRTO.instance).setCurrent(this);

    }

    public static void setPaused() {
        paused = true;

    }


    public final void restartGame2() {
        stopSound();
        saveProgress();


    }

    public final void hideNotify() {
        Thread.yield();
        stopCurrentSound();

        resetInput();
        // A pending answer is discarded when the screen is hidden mid-question.
        if (askState == 2) {
            answerChoice = 0;
        }

        paused = true;
        // Set so showNotify can force a full redraw on return.
        wasHidden = true;
    }

    public final void showNotify() {
        Thread.yield();
        paused = false;
        if (wasHidden) {
            wasHidden = false;
            needsRedraw = true;
        }
    }


    public final void run() {
        gameMode = 0;
        frameCounter = 0;
        lastTickTime = System.currentTimeMillis();
        frameDelta = 0L;
        // Setting gameMode to -1 ends the loop and destroys the application from this thread.
        while (gameMode != -1) {
            if (paused && (gameMode == 5 || gameMode == 10)) {
                stopCurrentSound();
            }
            Thread.yield();
            // Frames are paced to 83 ms; a clock jump resets the timer
            frameDelta = System.currentTimeMillis() - lastTickTime;
            // 36,000,000 ms is ten hours. Anything negative or longer counts as one ordinary frame
            // instead of stalling or racing.
            if (frameDelta < 0L || frameDelta > 36000000L) {
                frameDelta = 83L;
                lastTickTime = System.currentTimeMillis() - frameDelta;
            }
            try {
                // Polling in 5 ms steps holds frames to at least 83 ms, about 12 per second.
                while (frameDelta < 83L) {
                    Thread.sleep(5L);
                    frameDelta = System.currentTimeMillis() - lastTickTime;
                    if (frameDelta < 0L || frameDelta > 36000000L) {
                        frameDelta = 83L;
                        lastTickTime = System.currentTimeMillis() - frameDelta;
                    }
                }
            } catch (Exception e) {
            }

            // lastTickTime ends at the moment of the last measurement, so a late frame does not
            // make the next one shorter.
            lastTickTime += frameDelta;
            // Checked again after the wait because a pause can arrive while sleeping.
            if (paused && (gameMode == 5 || gameMode == 10)) {
                stopCurrentSound();
            }
            if (!paused) {
                // repaint only queues paint; the update itself runs inside paint, while pending
                // sound is started from this thread.
                repaint();
                if (soundPending) {
                    playPendingSound();
                }
            }
        }
        GloftGRTO.instance.destroyApp(true);
    }

    /**
     * Maps the device locale to a language index.
     */
    private static int localeIndex() {
        try {
            String l = System.getProperty("microedition.locale");
            // Without a locale property, or if reading it throws, the first language is used.
            if (l == null) return 0;
            l = l.toUpperCase();
            // Order matters because matching is by substring: English wins over anything else, and
            // "BR" is tested before "PT". "pt-BR" gives 5 and "pt-PT" gives 6. The seven results
            // line up with the seven entries of the language menu.
            if (l.indexOf("EN") >= 0) return 0;
            if (l.indexOf("DE") >= 0) return 1;
            if (l.indexOf("FR") >= 0) return 2;
            if (l.indexOf("IT") >= 0) return 3;
            if (l.indexOf("ES") >= 0) return 4;
            if (l.indexOf("BR") >= 0) return 5;
            if (l.indexOf("PT") >= 0) return 6;
        } catch (Exception e) {
        }
        return 0;
    }

    private void updateState() {
        finishFrame();
        switch (gameMode) {

            case -1: {
                stopSound();
                shutdownSound();
                break;
            }

            case 0: {
                // The first frame only paints white, so something appears before the slow loading
                // below runs on the next frame.
                if (frameCounter <= 1) {
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    break;
                }
                for (int i = 0; i < 2; ++i) {
                    // Two off-screen buffers of 240x300 are created once, on the second frame.
                    images[i] = Image.createImage(240, 300);
                    bufferGraphics[i] = images[i].getGraphics();
                }
                gameMode = 11;
                clearJustPressed();
                loadResourceDefault("/d1");
                topLayer[3] = new Renderer();
                topLayer[3].load(takeChunk(2), 0);
                cursor = -1;
                releaseResources();
                topLayer[3].buildFrames(0, 0, -1, -1);
                loadSplash();
                loadResourceDefault("/d1");
                topLayer[8] = new Renderer();
                topLayer[8].load(takeChunk(4), 0);
                topLayer[8].buildFrames(0, 0, -1, -1);
                releaseResources();
                // Only the pre-rendered 240x20 strip is kept, the renderer itself is dropped. Rows
                // 0-18 are black and row 19 is an orange rule. Redirecting the renderer to this
                // strip lasts only until the next paint resets it.
                background = Image.createImage(240, 20);
                backBuffer = background.getGraphics();
                backBuffer.setColor(0);
                backBuffer.fillRect(0, 0, 240, 19);
                backBuffer.setColor(0xd56a00);
                backBuffer.drawLine(0, 19, 240, 19);
                Renderer.setGraphics(backBuffer);
                topLayer[8].drawFrame(0, 0, 0, 0);
                topLayer[8] = null;
                break;
            }

            case 1: {
                resetProgressArray();
                clearParticles();
                loadProgress();
                if (this.hasSaveData) {
                    this.gameMode = 12;
                } else {
                    this.cursorX = localeIndex();
                    this.gameMode = 2;
                }
                releaseSplash();
                initSound();
                loadAssets();
                // The shift binds after the addition, so this selects bits 2*cursorX and
                // 2*cursorX+1. For cursorX 2 that is bits 4 and 5 (mask 0x30), matching chunks 4
                // and 5 taken on the next line. The highest index, 6, needs bit 13, so the int
                // fits before the widening to long.
                loadResource("/str", (long) (1 << 0 + (this.cursorX << 1) | 1 << 1 + (this.cursorX << 1)));
                setChunk(0, takeChunk(0 + (this.cursorX << 1)), takeChunk(1 + (this.cursorX << 1)));
                releaseResources();

                initialState = -1;

                break;
            }

            case 2: {
                screenGraphics.setColor(0x0);
                screenGraphics.fillRect(0, 0, 240, 320);
                screenGraphics.setColor(0xff0000);

                drawLine(0, getString(3), 120, topLayer[0].getFontHeight() + topLayer[0].lineSpacing, 0x11);

                drawLine(0, getString(1), 0, 318, 0x24);

                for (int i = 0; i < 7; ++i) {
                    drawLine(0, getString(9 + i), 120, 66 + i * (topLayer[0].getFontHeight() + topLayer[0].lineSpacing + 16), 0x3);
                    if (i == this.cursorX) {
                        // The marker is placed from the centred text's width, moved left by a
                        // quarter of the line height.
                        topLayer[3].drawFrame(3 + animFrame, (240 - loadSpriteData(getString(9 + i), topLayer[0]) >> 1) - (topLayer[0].getFontHeight() + topLayer[0].lineSpacing >> 2), 66 + i * (topLayer[0].getFontHeight() + topLayer[0].lineSpacing + 16), 0);
                    }
                }
                if (isJustPressed(65536) || isJustReleased(16416)) {
                    // Strings are reloaded for the chosen language before saving, so the next mode
                    // shows the new language.
                    loadResource("/str", (long) (1 << 0 + (this.cursorX << 1) | 1 << 1 + (this.cursorX << 1)));
                    setChunk(0, takeChunk(0 + (this.cursorX << 1)), takeChunk(1 + (this.cursorX << 1)));
                    releaseResources();
                    saveProgress();
                    this.gameMode = 12;
                    break;
                }
                if (isJustPressed(2304)) {
                    // Adding 6 instead of subtracting 1 keeps the operand non-negative, so going
                    // up from entry 0 wraps to 6.
                    this.cursorX = (this.cursorX + 1) % 7;
                    break;
                }
                if (isJustPressed(1028)) {
                    this.cursorX = (this.cursorX + 7 - 1) % 7;
                    break;
                }
                break;
            }

            case 5: {
                System.out.println("_loadingStep " + loadStep);
                setScreenState(-1);
                // A negative step ends loading. The return skips afterUpdate and endPaint for this
                // frame.
                if (loadStep < 0) {
                    finishLoad();
                    resetScreen();
                    finishReset();
                    return;
                } else {
                    drawAndCheck();
                    // One load step runs per frame, so the loading screen keeps redrawing.
                    loadStep = runLoadStep(loadStep);
                    if (loadStep >= 35) {
                        // Only the first completed load goes to mode 10. After that hasBackground
                        // stays set and later loads go to mode 6.
                        if (hasBackground == false) {
                            keyReleased(-6);
                            gameMode = 10;
                            hasBackground = true;
                            setScreenState(0x14);
                            break;
                        }
                        gameMode = 6;
                        setScreenState(-1);
                        break;
                    }
                    break;
                }
            }

            case 6: {
                updateLoadingState();
                break;
            }

            case 7: {
                // Same early return as mode 5: a negative step finishes and skips afterUpdate and
                // endPaint.
                if (loadStep < 0) {
                    resetLevelData();
                    resetScreen();
                    switchMode(5, 0);
                    return;
                } else {
                    drawAndCheck();
                    loadStep = stepLoad(loadStep);
                    break;
                }
            }

            case 8: {
                hintsEnabled = false;
                resetHitState();
                break;
            }

            case 9: {
                handleMenuInput();
                break;
            }
            case 10: {
                tickQuestionFrame();
                break;
            }
            case 11: {
                updateSplash();
                break;
            }
            case 12: {
                checkExitInput();
                break;
            }
            case 13: {
                handleSoundMenu();
                break;
            }
            default: {
                break;
            }
        }
        afterUpdate();
        endPaint();
    }



    private static void initBanks() {
        for (int i = 0; i < 0xb; ++i) {
            releaseSound(i);
        }
    }

    private static void initExtras() {
        releaseSound(0xc);
        releaseSound(0xe);
    }


    private void handleSoundMenu() {
        focusIndex = 0;
        // The first matching key wins; two different masks both select 0x19.
        if (isJustPressed(0x400)) focusIndex = 0x15;
        else if (isJustPressed(0x800)) focusIndex = 0x20;
        else if (isJustPressed(0x1010)) focusIndex = 0x17;
        else if (isJustPressed(0x2000)) focusIndex = 0x18;
        else if (isJustPressed(0x10000)) focusIndex = 0x19;
        else if (isJustPressed(0x4020)) focusIndex = 0x19;
        else if (isJustPressed(0x8000)) focusIndex = 0x1a;

        System.out.println(" flag5       "+flag5);
        BitmapLoader.setGraphics(screenGraphics);
        boolean done = BitmapLoader.processInput(focusIndex);
        // Cleared after use so one press is passed to processInput only once.
        focusIndex = 0;
        if (done) {
            switchMode(5, 0);
        }
    }


    private static void clearCache() {
        // Whole rows are dropped, not emptied. stopAll, startAll and any other indexing into these
        // rows must see them reallocated first.
        for (int i = 0; i < 3; ++i) {
            layerSprites[i] = null;
        }
        for (int i = 0; i < 3; ++i) {
            segmentsAlt[i] = null;
        }
        // Emptied from the top so the count ends at zero with no stale references left.
        while (spriteCacheCount > 0) {
            spriteCache[--spriteCacheCount] = null;
        }
    }

    private static void stopAll() {
        // Requires the active row of segmentsAlt to exist and hold at least
        // layerHeights[activeLayer] entries.
        for (int i = 0; i < layerHeights[activeLayer]; ++i) {
            segmentsAlt[activeLayer][i].update();
        }
    }

    private static void startAll() {
        for (int i = 0; i < layerHeights[activeLayer]; ++i) {
            segmentsAlt[activeLayer][i].render();
        }
    }

    /**
     * Input is a run of records, each a count byte followed by that many little-endian 16-bit
     * fields. Bytes 0x34, 0x12 give 0x1234. A count over 20 overruns the fields array. Fields
     * beyond a record's count keep the previous record's values.
     */
    private static SpriteObject[] parseObjects(byte[] bytes, boolean collect) {
        short[] fields = new short[20];
        int pos = 0;
        spriteCacheCount = 0;
        SpriteObject[] objects = new SpriteObject[40];
        while (pos < bytes.length) {
            int count;
            // A zero count is an empty record and produces no object.
            if ((count = bytes[pos++] & 0xff) == 0) continue;
            for (int j = 0; j < count; ++j) {
                fields[j] = (short) ((bytes[pos++] & 0xff) | ((bytes[pos++] & 0xff) << 8));
            }
            // Objects whose field 10 has a low byte of 2 are never created.
            if ((byte) fields[10] == 2) continue;
            objects[spriteCacheCount] = new SpriteObject(fields);
            // Type 12 objects are kept only when collecting, other types only when not
            if (objects[spriteCacheCount].spriteId != 10 && objects[spriteCacheCount].spriteId == 12) {
                if (collect) {
                    if (objects[spriteCacheCount].spriteId == 12) {
                        // The index assumes lastLayerKey 0..3 and variant 0..2 against twelve
                        // entries. Both start at -1, so they must be set before a collecting
                        // parse. For key 1, variant 2 this reads entry 5, a shift of 15.
                        objects[spriteCacheCount].move(discardSlot[(lastLayerKey * 3) + variant], 0);
                    }
                    ++spriteCacheCount;
                }
                continue;
            }

            // Not advancing the count leaves the slot to be overwritten by the next object, so
            // rejected objects never survive in the result.
            if (collect) continue;
            ++spriteCacheCount;
        }

        // The array always has 40 slots. Only the first spriteCacheCount are meaningful; more than
        // 40 kept objects overflow it.
        return objects;
    }

    private void releaseResources2() {
        topLayer[11] = null;
        topLayer[14] = null;
        topLayer[12] = null;
        topLayer[10] = null;
        backgroundPanel = null;
        // The cursor image is kept unless dataIndex is 0.
        if (dataIndex == 0) {
            cursorImage = null;
        }
        clearCache();
        for (int i = 0; i < 3; ++i) {
            rawLayerData[i] = null;
        }
        // Covers entries 10 through 26, the end of the 27-slot array. This also includes the
        // entries cleared one by one above.
        for (int i = 10; i < 0x1b; ++i) {
            topLayer[i] = null;
        }
    }

}
