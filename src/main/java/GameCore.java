import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCore extends Canvas implements Runnable {
    public static String[] mimeTypes = {"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};
    public static final int[] soundMimeIndexes = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
    public static final int[] soundGroupSizes = {2, 2, 2, 2, 3};
    public static int levelIndex = 0;
    public static final int[] LEVEL_DATA = {2, 10, 60000, 0, 0, 150, 0, 10, 74000, 0, -1, 116, 1, 10, 82000, 0, -1, 120, 2, 10,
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
    public static int currentChapter = 0;
    public static final int[] chapterTable = {0, 4, 297, 5, 9, 298, 10, 14, 299, 15, 19, 300, 20, 24, 301, 25, 29, 302, 30, 34,
            303, 35, 39, 304, 40, 44, 305};
    public static final int[] speedTable = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    public static final int[] LEVEL_ROW_MAP = {0, 2, 10, 16, 29};
    public static final int[][] laneKeys = {{2, 4112, 17444, 8256, 8}, {4240, 2, 17444, 8, 8768}};
    public static final int[] pageTable = {0, 5000, 1, 5000, 2, 7000};
    public static final int[] BOARD_ROW_STARTS = {0, 9, 18, 29};
    public static final int[] SINGER_X_SHIFTS;
    public static final boolean[] SINGER_CLIP_FLAGS;
    public static int initialState;
    public static int currentMenu;
    public static int selectedItem;
    public static final int[][] menuTable;
    public static Graphics screenGraphics;
    public static int pointerX;
    public static int pointerY;
    public static Image[] images;
    public static Graphics[] bufferGraphics;
    public static boolean[] bufferDirty;
    public static SpriteObject[][] layerSprites;
    public static int[] layerCounts;
    public static int lastLayerKey;
    public static int bufferIndex;
    public static int frameStep;
    public static Graphics scoreBarGraphics;
    public static boolean canvasHidden;
    public static int gameMode;
    public static boolean redrawPending;
    public Image backgroundImage = null;
    public static boolean paused;
    public static int frameCounter;
    public static long lastTickTime;
    public static long frameDelta;
    public static long lastPaintTime;
    public static boolean careerMode;
    public int languageIndex = 0;
    public static boolean scoreDirty;
    public static boolean needsRedraw;
    public static Image scoreBarImage;
    public static boolean flag5;
    public static int loadStep;
    public static byte[][] rawLayerData;
    public static SpriteObject[][] singerLayerSprites;
    public static SpriteObject[] spriteCache;
    public static int[] singerLayerCounts;
    public static int spriteCacheCount;
    public static int stageIndex;
    public static int parsingLayerIndex;
    public Renderer backgroundPanel;
    public static int activeLayer;
    public static int songPreviewTimer;
    public static int tickCount;
    public int menuIndex;
    public static int pendingAction2;
    public Image waveImage;
    public static int animFrame3;
    private static boolean canVibrate;
    public long loadStartTime;
    public Renderer titleSprite;
    public Renderer iconSprite;
    public int selection;
    public static boolean pendingReset;
    public static int creditsX;
    public static boolean creditsDone;
    public Image splashImage;
    public int scrollPos;
    public String titleText;
    public String bodyText;
    public String footerText;
    public static boolean backgroundReady;
    public static int askState;
    public static int answerChoice;
    public int pageIndex;
    public static boolean firstLoadDone;
    public int menuAfterLoading;
    public static int portalKeyCode;
    public byte[] levelData;
    public Renderer[] sprites;
    public Renderer panelSprite;
    public static int queuedSoundIndex;
    public static int gridHeight;
    public static int gridOffset;
    public static int boardX;
    public static int pendingDelay;
    public static int animFrame;
    public static int boardY;
    public static Renderer endSprite;
    public static int particleLife;
    public static boolean chapterCompletePending;
    public static int footerY;
    public static int headerY;
    public static int headerX;
    public static boolean liveAvailable;
    public static boolean initialized;
    public static final int[] pageStarts;
    public static final int[] pageTitleIds;
    public static int[] pageStartIndex;
    public static int scoreValue;
    public static int hitCount;
    public static int missCount;
    public static int comboCount;
    public static int dataIndex;
    public static int completionPercent;
    public static int singerIndex;
    public static Renderer effectSprite;
    public static Renderer[] rendererSlots;
    public Renderer[] noteSprites;
    public int noteX;
    public int noteY;
    public int noteLane;
    public int noteSpeed;
    public int noteTimer;
    public int[] laneStates;
    public static boolean boardActive;
    public static boolean newUnlock;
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
    public static int keyLayout;
    public static final int[] animOffsetsX;
    public static final int[] animOffsetsY;
    public static int helpIndex;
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
    public static boolean beatStarted;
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
    public static int cassetorInputTimer;
    public static int songCash;
    public int perfectCount;
    public int hitStreak = 0;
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
    public static int bankedCash;
    public int blinkTimer;
    public static boolean dirty;
    public static int drawMessage;
    public int messageTimer;
    public static int[] tailIndexes;
    public int messageX;
    public int messageY;
    public static int drawCredits;
    public static int hitRowY;
    public static int missStreak;
    public boolean creditsScrolling;
    public int creditsY;
    public int creditsLine;
    public int creditsTimer;
    public int helpPage;
    public int helpPageCount;
    public int helpScroll;
    public static int menuChoice;
    public byte[] saveData;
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
    public int bonusScale = 1;
    public int optionCount;
    public int optionX;
    public int optionY;
    public int optionTimer;
    public static int[] highScores;
    public static int highScoreCount;
    public static Renderer[] iconSprites;
    private static RecordStore recordStore;
    public static boolean hasSaveData;
    public static int tipsSeen;
    public static boolean showNewRecord;
    public static int score2;
    public int focusItem;
    public static Random random;
    public static String versionText;
    public static int resourceCount;
    public static byte[][] resourceData;
    public static byte[][] textData;
    public static short[][] textOffsets;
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
    public static boolean allLevelsCleared;
    public static int soundVolumeLevel;
    public int vibrateTimer;
    public static boolean soundEnabled;
    public static boolean soundPending;
    public static int soundToPlay;
    public static int soundStartDelay;
    public static Player player;
    public static int playingSound;
    public static ByteArrayInputStream[] soundStreams;
    public static int soundLoopCount;
    public static long soundStartTime;
    public static int lastPlayerState;
    public static boolean touchPressed;
    public static boolean touchDragged;
    public static boolean touchReleased;

    static {
        int[] layoutValues = {0, 0, 0, 32, 120, 164, -1, 22, 187, 35, 106, 28, 190, 132, -1, 0, 181, 8, 0, 0, 0, 70, 120, 169, 51,
                70, 158, 70, 115, 65, 118, 128, 26, 0, 141, 1, 56, 0, 74, 84, 242, 200, 147, 118, 272, 94, 206, 88, 238,
                157, 116, 6, 234, 1};
        // Twelve entries, indexed by stageIndex * 3 + parsingLayerIndex.
        SINGER_X_SHIFTS = new int[]{0, 0, 0, 0, 0, 15, 0, 0, 10, 0, 0, 0};
        SINGER_CLIP_FLAGS = new boolean[]{true, true, true, true, true, false, true, true, false, true, true, false};
        initialState = 20;
        currentMenu = 0;
        selectedItem = 0;
        menuTable = new int[][]{{-1, 119, 0, 79, 1, 82, 8, 81, 5, -1, -1, 101, -1, 85, 10, 83, 12, 84, 11, 87, -1},
                {0, 79, 1, 89, -1, 90, -1, 91, -1, 92, -1, 93, -1}, {0, 88, 2}, {-1, 312, 3}, {0, 328, 4}, {0, 330, 5},
                {-1, 325, 6}, {1, 82, 7}, {0, 82, 0, 397, 1, 398, 1, 399, 1},
                {7, 82, 0, 306, -1, 307, -1, 308, -1, 309, -1}, {0, 85, 10}, {0, 84, 11}, {0, 83, 12}, {0, 441, 13},
                {-1, 441, 14}};
        screenGraphics = null;
        images = new Image[2];
        bufferGraphics = new Graphics[2];
        bufferDirty = new boolean[2];
        // Forty slots per layer matches the capacity parseLayer fills.
        layerSprites = new SpriteObject[3][40];
        layerCounts = new int[3];
        lastLayerKey = -1;
        bufferIndex = 0;
        frameStep = 0;
        scoreBarGraphics = null;
        lastPaintTime = 0L;
        careerMode = false;
        scoreDirty = false;
        needsRedraw = false;
        flag5 = true;
        loadStep = 0;
        rawLayerData = new byte[3][];
        singerLayerSprites = new SpriteObject[3][40];
        spriteCache = new SpriteObject[40];
        singerLayerCounts = new int[3];
        stageIndex = -1;
        parsingLayerIndex = -1;
        pendingAction2 = 0;
        animFrame3 = 0;
        canVibrate = true;
        pendingReset = true;
        creditsX = 240;
        creditsDone = false;
        backgroundReady = false;
        askState = 0;
        answerChoice = 0;
        firstLoadDone = false;
        pendingDelay = -1;
        animFrame = 0;
        endSprite = null;
        chapterCompletePending = false;
        footerY = 286;
        headerY = 80;
        headerX = 120;
        liveAvailable = false;
        initialized = false;
        pageStarts = new int[]{244, 251, 255, 260, 264, 267, 272, 275, 278};
        pageTitleIds = new int[]{279, 280, 281, 282, 283, 284, 285, 286, 287};
        rendererSlots = new Renderer[27];
        boardActive = false;
        newUnlock = false;
        keyLayout = 0;
        animOffsetsX = new int[]{0, 18, 36, 18, 0};
        animOffsetsY = new int[]{17, 35, 37, 35, 17};
        hintsEnabled = true;
        beatStarted = false;
        hitRowY = -1;
        missStreak = 0;
        menuChoice = 0;
        helpIndex = 0;
        unlockMask = 0;
        hasSaveData = false;
        dirty = false;
        completionPercent = 0;
        bankedCash = 0;
        tipsSeen = 0;
        showNewRecord = true;
        score2 = 0;
        random = new Random(System.currentTimeMillis());
        textData = new byte[1][];
        textOffsets = new short[1][];
        tickCounter = 0;
        allLevelsCleared = false;
        soundEnabled = true;
        soundPending = false;
        queuedSoundIndex = -2;
        playingSound = -1;
        soundStreams = null;
        lastPlayerState = -1;
        new Vector<>(10);
        touchPressed = false;
        touchDragged = false;
        touchReleased = false;
    }

    public final void paint(Graphics graphics) {

        // A long gap between frames means the application was suspended
        if (System.currentTimeMillis() - lastPaintTime > 3000L && lastPaintTime != 0L) {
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
        lastPaintTime = System.currentTimeMillis();
        frameCounter++;
        updateInput();
        screenGraphics = graphics;
        Renderer.setGraphics(screenGraphics);
        try {
            // Any exception ends this frame's update early, skipping drawSoftKeys and updateSoundTimers.
            // needsRedraw is still cleared and later frames continue.
            updateState();
        } catch (Exception ex) {
        }
        redrawPending = false;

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
        // startApp makes the canvas current (start): showing it here as well would make the host
        // hide it again when startApp shows it a second time.
        new Thread(this).start();
    }


    public final void start() {
        Display.getDisplay(GloftGRTO.instance).setCurrent(this);

    }

    public static void pause() {
        paused = true;

    }


    public final void destroy() {
        stopSound();
        saveProgress();


    }

    public final void hideNotify() {
        Thread.yield();
        stopCurrentSound();

        resetInput();
        // A pending answer is discarded when the screen is hidden mid-question.
        if (askState == ASK_QUESTION) {
            answerChoice = 0;
        }

        paused = true;
        // Set so showNotify can force a full redraw on return.
        canvasHidden = true;
    }

    public final void showNotify() {
        Thread.yield();
        paused = false;
        if (canvasHidden) {
            canvasHidden = false;
            redrawPending = true;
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

    // Draws start every frame on the full screen: a clip left by the previous frame is dropped.
    private static void resetScreenClip() {
        screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Maps the device locale to a language index.
     */
    private static int localeIndex() {
        try {
            String locale = System.getProperty("microedition.locale");
            // Without a locale property, or if reading it throws, the first language is used.
            if (locale == null) return 0;
            locale = locale.toUpperCase();
            // Order matters because matching is by substring: English wins over anything else, and
            // "BR" is tested before "PT". "pt-BR" gives 5 and "pt-PT" gives 6. The seven results
            // line up with the seven entries of the language menu.
            if (locale.indexOf("EN") >= 0) return 0;
            if (locale.indexOf("DE") >= 0) return 1;
            if (locale.indexOf("FR") >= 0) return 2;
            if (locale.indexOf("IT") >= 0) return 3;
            if (locale.indexOf("ES") >= 0) return 4;
            if (locale.indexOf("BR") >= 0) return 5;
            if (locale.indexOf("PT") >= 0) return 6;
        } catch (Exception e) {
        }
        return 0;
    }

    private void updateState() {
        resetScreenClip();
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
                loadMainFont();
                openResource("/d1");
                rendererSlots[SPR_ARROW] = new Renderer();
                rendererSlots[SPR_ARROW].load(takeChunk(2), 0);
                menuAfterLoading = -1;
                releaseResources();
                rendererSlots[SPR_ARROW].decodeFrames(0, 0, -1, -1);
                loadSplash();
                openResource("/d1");
                rendererSlots[8] = new Renderer();
                rendererSlots[8].load(takeChunk(4), 0);
                rendererSlots[8].decodeFrames(0, 0, -1, -1);
                releaseResources();
                // Only the pre-rendered 240x20 strip is kept, the renderer itself is dropped. Rows
                // 0-18 are black and row 19 is an orange rule. Redirecting the renderer to this
                // strip lasts only until the next paint resets it.
                scoreBarImage = Image.createImage(240, 20);
                scoreBarGraphics = scoreBarImage.getGraphics();
                scoreBarGraphics.setColor(0);
                scoreBarGraphics.fillRect(0, 0, 240, 19);
                scoreBarGraphics.setColor(0xd56a00);
                scoreBarGraphics.drawLine(0, 19, 240, 19);
                Renderer.setGraphics(scoreBarGraphics);
                rendererSlots[8].draw(0, 0, 0, 0);
                rendererSlots[8] = null;
                break;
            }

            case 1: {
                resetProgressArray();
                resetCheats();
                loadProgress();
                if (this.hasSaveData) {
                    this.gameMode = 12;
                } else {
                    this.languageIndex = localeIndex();
                    this.gameMode = 2;
                }
                releaseSplash();
                initSound();
                loadAssets();
                // The shift binds after the addition, so this selects bits 2*languageIndex and
                // 2*languageIndex+1. For languageIndex 2 that is bits 4 and 5 (mask 0x30), matching chunks 4
                // and 5 taken on the next line. The highest index, 6, needs bit 13, so the int
                // fits before the widening to long.
                loadResource("/str", (long) (1 << 0 + (this.languageIndex << 1) | 1 << 1 + (this.languageIndex << 1)));
                setTextBank(0, takeChunk(0 + (this.languageIndex << 1)), takeChunk(1 + (this.languageIndex << 1)));
                releaseResources();

                singerIndex = -1;

                break;
            }

            case 2: {
                screenGraphics.setColor(0x0);
                screenGraphics.fillRect(0, 0, 240, 320);
                screenGraphics.setColor(0xff0000);

                drawLine(0, getString(3), 120, rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing, 0x11);

                drawLine(0, getString(1), 0, 318, 0x24);

                for (int i = 0; i < 7; ++i) {
                    drawLine(0, getString(9 + i), 120, 66 + i * (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing + 16), 0x3);
                    if (i == this.languageIndex) {
                        // The marker is placed from the centred text's width, moved left by a
                        // quarter of the line height.
                        rendererSlots[SPR_ARROW].draw(3 + animFrame, (240 - measureTextWidth(getString(9 + i), rendererSlots[0]) >> 1) - (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing >> 2), 66 + i * (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing + 16), 0);
                    }
                }
                if (isJustPressed(RSK_CANCEL) || isJustReleased(16416)) {
                    // Strings are reloaded for the chosen language before saving, so the next mode
                    // shows the new language.
                    loadResource("/str", (long) (1 << 0 + (this.languageIndex << 1) | 1 << 1 + (this.languageIndex << 1)));
                    setTextBank(0, takeChunk(0 + (this.languageIndex << 1)), takeChunk(1 + (this.languageIndex << 1)));
                    releaseResources();
                    saveProgress();
                    this.gameMode = 12;
                    break;
                }
                if (isJustPressed(2304)) {
                    // Adding 6 instead of subtracting 1 keeps the operand non-negative, so going
                    // up from entry 0 wraps to 6.
                    this.languageIndex = (this.languageIndex + 1) % 7;
                    break;
                }
                if (isJustPressed(1028)) {
                    this.languageIndex = (this.languageIndex + 7 - 1) % 7;
                    break;
                }
                break;
            }

            case 5: {
                System.out.println("_loadingStep " + loadStep);
                setScreenState(-1);
                // A negative step ends loading. The return skips drawSoftKeys and updateSoundTimers for this
                // frame.
                if (loadStep < 0) {
                    unloadMenu();
                    resetScreen();
                    finishMenuUnload();
                    return;
                } else {
                    drawLoadingAndCheckSkip();
                    // One load step runs per frame, so the loading screen keeps redrawing.
                    loadStep = runLoadStep(loadStep);
                    if (loadStep >= 35) {
                        // Only the first completed load goes to mode 10. After that firstLoadDone
                        // stays set and later loads go to mode 6.
                        if (firstLoadDone == false) {
                            keyReleased(-6);
                            gameMode = 10;
                            firstLoadDone = true;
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
                updateMenuScreen();
                break;
            }

            case 7: {
                // Same early return as mode 5: a negative step finishes and skips drawSoftKeys and
                // updateSoundTimers.
                if (loadStep < 0) {
                    releaseLevelResources();
                    resetScreen();
                    switchMode(5, 0);
                    return;
                } else {
                    drawLoadingAndCheckSkip();
                    loadStep = stepLoad(loadStep);
                    break;
                }
            }

            case 8: {
                hintsEnabled = false;
                updateGame();
                break;
            }

            case 9: {
                handleLevelPickerInput();
                break;
            }
            case 10: {
                updateTitleScreen();
                break;
            }
            case 11: {
                updateSplash();
                break;
            }
            case 12: {
                updateSoundPrompt();
                break;
            }
            case 13: {
                updateGamePortal();
                break;
            }
            default: {
                break;
            }
        }
        drawSoftKeys();
        updateSoundTimers();
    }



    private static void releaseSongSounds() {
        for (int i = 0; i < 0xb; ++i) {
            releaseSound(i);
        }
    }

    private static void releaseEffectSounds() {
        releaseSound(0xc);
        releaseSound(0xe);
    }


    private void updateGamePortal() {
        portalKeyCode = 0;
        // The first matching key wins; two different masks both select 0x19.
        if (isJustPressed(0x400)) portalKeyCode = 0x15;
        else if (isJustPressed(0x800)) portalKeyCode = 0x16;
        else if (isJustPressed(0x1010)) portalKeyCode = 0x17;
        else if (isJustPressed(0x2000)) portalKeyCode = 0x18;
        else if (isJustPressed(RSK_CANCEL)) portalKeyCode = 0x19;
        else if (isJustPressed(0x4020)) portalKeyCode = 0x19;
        else if (isJustPressed(0x8000)) portalKeyCode = 0x1a;

        System.out.println(" flag5       "+flag5);
        BitmapLoader.setGraphics(screenGraphics);
        boolean done = BitmapLoader.processInput(portalKeyCode);
        // Cleared after use so one press is passed to processInput only once.
        portalKeyCode = 0;
        if (done) {
            switchMode(5, 0);
        }
    }


    private static void clearCache() {
        // Whole rows are dropped, not emptied. updateSingerSprites, renderSingerSprites and any
        // other indexing into these rows must see them reallocated first.
        for (int i = 0; i < 3; ++i) {
            layerSprites[i] = null;
        }
        for (int i = 0; i < 3; ++i) {
            singerLayerSprites[i] = null;
        }
        // Emptied from the top so the count ends at zero with no stale references left.
        while (spriteCacheCount > 0) {
            spriteCache[--spriteCacheCount] = null;
        }
    }

    private static void updateSingerSprites() {
        // Requires the active row of singerLayerSprites to exist and hold at least
        // singerLayerCounts[activeLayer] entries.
        for (int i = 0; i < singerLayerCounts[activeLayer]; ++i) {
            singerLayerSprites[activeLayer][i].update();
        }
    }

    private static void renderSingerSprites() {
        for (int i = 0; i < singerLayerCounts[activeLayer]; ++i) {
            singerLayerSprites[activeLayer][i].render();
        }
    }

    /**
     * Input is a run of records, each a count byte followed by that many little-endian 16-bit
     * fields. Bytes 0x34, 0x12 give 0x1234. A count over 20 overruns the fields array. Fields
     * beyond a record's count keep the previous record's values.
     */
    private static SpriteObject[] parseLayer(byte[] bytes, boolean collect) {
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
                        // The index assumes stageIndex 0..3 and parsingLayerIndex 0..2 against twelve
                        // entries. Both start at -1, so they must be set before a collecting
                        // parse. For stageIndex 1, parsingLayerIndex 2 this reads entry 5, a shift of 15.
                        objects[spriteCacheCount].move(SINGER_X_SHIFTS[(stageIndex * 3) + parsingLayerIndex], 0);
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

    private void releaseSprites() {
        rendererSlots[11] = null;
        rendererSlots[14] = null;
        rendererSlots[12] = null;
        rendererSlots[10] = null;
        backgroundPanel = null;
        // The wave image is kept unless dataIndex is 0.
        if (dataIndex == 0) {
            waveImage = null;
        }
        clearCache();
        for (int i = 0; i < 3; ++i) {
            rawLayerData[i] = null;
        }
        // Covers entries 10 through 26, the end of the 27-slot array. This also includes the
        // entries cleared one by one above.
        for (int i = 10; i < 0x1b; ++i) {
            rendererSlots[i] = null;
        }
    }


    /**
     * Width of one LEVEL_DATA row. Field 0 gives the sound id and a string offset from 279. Field
     * 3 is compared with 0 and 3. Field 4 is an item sprite index or -1. Field 5 is the divisor in
     * computeSpriteFrameDelay.
     */
    public static final int ENTRY_FIELDS = 6;
    private static final int PAGE_HELP = 2;

    public static final int ASK_NO_QUESTION = 1;
    public static final int ASK_QUESTION = 2;
    public static final int ASK_YES_STATE = 3;
    public static final int ASK_NO_STATE = 4;

    public static final int KEY_FIRE = 32;
    public static final int RSK_CANCEL = 65536;

    public static final int SPR_ARROW = 3;
    public static final int IMG_BG = 4;

    /**
     * Triples of first entry, last entry and heading string id. handleLevelPickerInput keeps levelIndex
     * inside the triple chosen by currentChapter. The group count is length / 3, which is 9 here.
     */
    public static int[] sizeBar;
    public static boolean stateFlag;
    public static long frameTime;
    public int modeTimer = 0;
    public static int screenMode;
    public static int stage;
    public static int animationFrameMs;
    public int scrollY;
    public long vibrationBlockedUntil;
    public Renderer titleAnimation;
    public int titleFrameCount;
    public int splashElapsedMs;
    public String loadingTip;
    public String loadingPrompt;
    public String loadingSongName;
    public int savedScreenState;
    public static int endAnimationFrame;
    public byte[] chunkData;
    public Renderer hud;
    public static int firstVisibleSlot;
    public static int actionDelay;
    public static int animTimer;
    public static int mode;
    public static int firstHandleSlot;
    public static int subState;
    public static int subTimer;
    public static int subCounter;
    public static int displayValue;
    public static int hideUi;
    public int animPhase;
    public static int gameState;
    public static int songEndPhase;
    public long failTimeMs;
    public int savedMenuState;
    public static int cycleIndex;
    public static int stageEvent;
    public static Renderer cassetorSprite;
    public static int cassetorMessageId;
    public static int cassetorSpriteX;
    public static int cassetorPanelHeight;
    public int freePlaySongIndex;
    public int freePlayStageIndex;
    public static Renderer[] itemSprites;
    private static int pendingReleases;
    public int animIndex;
    public static int resumeState;
    public static int endingPhase;
    public int endTimer;

    private void computeSpriteFrameDelay() {
        // Field 5 of the current entry is the divisor, so it must be non-zero for any entry that
        // reaches this.
        animationFrameMs = fromFixed(toFixed(8000) / LEVEL_DATA[(levelIndex * ENTRY_FIELDS) + 5]);
    }

    private void applyStagePage() {
        if(gameState != 4 && gameState != 1) {
            if(stageEvent == 6) {
                if(cycleIndex >= 0) return;
                cycleIndex = 0;
            }
        } else {
            if(cycleIndex >= 0) return;
            cycleIndex = 0;
        }
        activeLayer = pageTable[cycleIndex];
        if(hideUi != 0 && activeLayer == PAGE_HELP) {
            cycleIndex = 0;
            // The recursive call cannot recurse again. cycleIndex is now 0, so it either returns
            // early or reads page 0, which is not PAGE_HELP.
            applyStagePage();
            return;
        }

        stage = 0;
    }

    private void updateStepCounter() {
        if(gameState == 3) { return; }
        // Nothing to do when the entry type is 0: field 3 in career mode, freePlayStageIndex otherwise.
        if(careerMode && LEVEL_DATA[(levelIndex * ENTRY_FIELDS) + 3] == 0 || !careerMode && freePlayStageIndex == 0) return;
        if(activeLayer == PAGE_HELP) {
            if((animPhase & 1) == 0) {
                // On even animPhase the help page steps stage back by one. For type 3 past phase
                // 1, the increment below cancels it and stage holds.
                stage--;
                if((careerMode && LEVEL_DATA[(levelIndex * ENTRY_FIELDS) + 3] == 3 || !careerMode && freePlayStageIndex == 3) && animPhase > 1) {
                    stage++;
                }
            }
        }
    }

    private void createWaveImage() {
        int[] values = new int[128];
        int[] colours = new int[7680];
        int row, col;

        // alpha fades out from the top row to the bottom row
        for(int i = 0; i < 128; i++) {
            // The shift applies after the division, so the alpha byte is 255 at row 0, 127 at row
            // 64 and 1 at row 127. The colour bits stay 0, giving black.
            values[i] = 255 * (128 - i) / 128 << 24;
        }
        row = 0;
        col = 0;
        // 60 pixels per row, 128 rows
        for(int i = 0; i < 7680; i++) {
            if(col >= 60) {
                row++;
                col = 0;
            }
            colours[i] = values[row];
            col++;
        }
        scrollY = rendererSlots[8].getFrameHeight(0);
        waveImage = Image.createRGBImage(colours, 60, 128, true);
    }

    private void updateWaveOffset() {
        if(gameState == 1) {
            scrollY -= 10;
            // Rises 10 per frame until the top sits at -(128 - frame height), leaving one frame
            // height of the 128-row image on screen. From there it is clamped.
            if(scrollY > -(waveImage.getHeight() - rendererSlots[8].getFrameHeight(0))) return;
        } else {
            if(gameState == 5 && failTimeMs != -1L) {
                // Falls 8 per frame and stops one frame height from the top, the position
                // createWaveImage starts from.
                scrollY += 8;
                if(scrollY >= rendererSlots[8].getFrameHeight(0)) {
                    scrollY = rendererSlots[8].getFrameHeight(0);
                }
                return;
            }
            if(pendingAction2 == 0) {
                // With no pending action, four frame heights stay visible instead of one. With a
                // 20-pixel frame, scrollY is -(128 - 80) = -48.
                scrollY = -(waveImage.getHeight() - (rendererSlots[8].getFrameHeight(0) << 2));
                return;
            }
        }
        scrollY = -(waveImage.getHeight() - rendererSlots[8].getFrameHeight(0));
    }

    private void drawWaves() {
        // Four 60-pixel tiles cover the 240-pixel width.
        for(int i = 0; i < 240; i += 60) {
            screenGraphics.drawImage(waveImage, i, scrollY, 0);
        }
    }

    private void returnToMenu() {
        scrollY += 8;
        // 320 is the screen height, so the overlay has left the screen before the state switches.
        if(scrollY >= 320) {
            setScreenState(20);
            gameState = 5;
        }
    }

    private void drawExitCurtain() {
        if(hideUi == 0) drawWaves();
        // Rows above the overlay's top edge are painted black so nothing shows through as it
        // descends.
        if(scrollY > rendererSlots[8].getFrameHeight(0)) {
            screenGraphics.setColor(0);// black
            screenGraphics.fillRect(0, 0, 240, scrollY);
        }
    }

    public static boolean isClipping() {
        // There are three flags per stageIndex row, so activeLayer must stay in 0 to 2.
        return SINGER_CLIP_FLAGS[(stageIndex * 3) + activeLayer];
    }

    private void drawFrame() {
        if(hideUi == 0 && beatStarted) pendingAction2 = 0;
        if(gameState != 3) updateSingerSprites();
        // Rows 0 to 19 lie outside this clip, leaving the strip drawCreditsBar paints. The full
        // 240x320 clip is restored at the end.
        screenGraphics.setClip(0, 20, 240, 300);
        renderSingerSprites();
        if(hideUi == 0) {
            if(songEndPhase != 6 && gameState != 4) {
                updateWaveOffset();
                drawWaves();
            }
            if(beatStarted) {
                animFrame3++;
                // Both tests together mean ">= 7", so animFrame3 runs 0 to 6.
                if(animFrame3 >= 6 && animFrame3 >= 7) animFrame3 = 0;
            }
        }
        screenGraphics.setClip(0, 0, 240, 320);
    }

    private void vibrateDevice(int duration) {
        if(!canVibrate || vibrationBlockedUntil >= System.currentTimeMillis()) return;
        try {
            Display.getDisplay(GloftGRTO.instance).vibrate(duration);
            // Further calls are ignored until twice the duration has passed: a 100 ms vibration
            // blocks new ones for 200 ms. Exceptions from vibrate are swallowed.
            vibrationBlockedUntil = System.currentTimeMillis() + (duration << 1);
            return;
        } catch (Exception e) {
        }
    }

    private void loadAssets() {
        openResource("/d5");
        titleSprite = new Renderer();
        titleSprite.load(takeChunk(1), 0);
        titleAnimation = new Renderer();
        titleAnimation.load(takeChunk(2), 0);
        releaseResources();
        titleSprite.decodeFrames(0, 0, -1, -1);
        titleSprite.finishLoading();
        titleAnimation.decodeFrames(0, 0, -1, -1);
        titleAnimation.finishLoading();
        BitmapLoader.load(GloftGRTO.instance, GloftGRTO.game, 240, 320);
    }

    private void releaseTitleSprites() {
        titleSprite = null;
        titleAnimation = null;
    }

    private void updateTitleScreen() {
        if(pendingReset) {
            queuePendingSound(0, 2);
            pendingReset = false;
        }

        titleFrameCount++;
        // 16416 is KEY_FIRE (32) plus 16384. The same bits, 0x4020, are set in pendingReleases after
        // a confirm.
        if(isJustPressed(16416)) {
            resetInput();
            gameMode = 6;
            setScreenState(0);
            releaseTitleSprites();
        } else {
            drawTitleScreen();
        }
    }

    private void drawTitleScreen() {
        titleSprite.draw(0, 120, 160, 0);
        // The layer offset repeats every 50 frames.
        titleAnimation.drawAnimFrame(0, titleFrameCount % 50, 0, 0, 0);

        // Bit 2 of titleFrameCount makes the prompt blink: shown for 4 frames, hidden for 4.
        if(((titleFrameCount >> 2) & 1) == 0) {
            drawLine(0, getString(5), 120, 285, 3);
        }
        if(soundEnabled && !creditsDone) scrollCredits();
    }

    private static void drawCreditsBar() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 20);
        drawLine(0, "BANQUET; Written by Kele Okereke, Russell Lissack, Gordon Moakes and Matt Tong ", creditsX, 10, 6);
    }

    private void scrollCredits() {
        // The done flag is set once the text passes -600, but this frame still draws.
        // drawTitleScreen stops calling this afterwards.
        if(creditsX < -600) {
            creditsDone = true;
        }
        creditsX -= 2;
        drawCreditsBar();
    }

    private void loadSplash() {
        loadResource("/d5", 8L);
        byte[] bytes = takeChunk(3);
        splashImage = Image.createImage(bytes, 0, bytes.length);
        releaseResources();
        splashElapsedMs = 0;
        screenGraphics.setColor(16777215);
    }

    private void releaseSplash() {
        splashImage = null;
    }

    private void updateSplash() {
        splashElapsedMs += frameDelta;
        // frameDelta accumulates into an int. Once it passes 3500 the mode changes, and the splash
        // is still drawn this frame.
        if(splashElapsedMs > 3500) {
            gameMode = 1;
        }
        drawSplash();
    }

    private void drawSplash() {
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, 240, 320);
        screenGraphics.drawImage(splashImage, 120, 160, 3);
    }

    private void switchMode(int gamemode, int loadstep) {
        setScreenState(-1);
        // resetScreen runs before gameMode and loadStep change, so it tests the previous mode when
        // deciding whether to drop the background.
        resetScreen();
        gameMode = gamemode;
        loadStep = loadstep;
        if(gameMode == 7 && loadStep == 0) {
            // frameCounter % 10 picks one of ten title strings, 428 to 437.
            loadingTip = getString(428 + (frameCounter % 10));
            loadingPrompt = getString(438);
            if(careerMode) {
                if(levelIndex == 0) {
                    // Level 0 in career mode has its own caption. Other entries offset field 0 by
                    // 279.
                    loadingSongName = getString(278);
                    return;
                }
                loadingSongName = getString(LEVEL_DATA[(levelIndex * ENTRY_FIELDS) + 0] + 279);
                return;
            }
            loadingSongName = getString(279 + freePlaySongIndex);
        }
    }

    private void resetScreen() {
        backgroundReady = false;
        loadingTip = null;
        loadingPrompt = null;
        loadingSongName = null;
        if(gameMode == 7 && loadStep >= 0) {
            rendererSlots[IMG_BG] = null;
        }
        System.gc();
    }

    private void checkSkipInput() {
        // Skipping is only allowed once loading has reached step 52, the full bar outside mode 5.
        if(gameMode == 7 && loadStep >= 52) {
            if(isJustPressed(KEY_FIRE) || isJustPressed(16416)) {
                resetScreen();
                gameMode = 8;
            }
        }
    }

    private void drawLoading() {
        // Mode 5 loads in 35 steps, others in 52. At step 26 of 52 the bar is 120 pixels wide.
        int totalSteps = gameMode != 5 ? 52 : 35;
        if(backgroundReady) {
            screenGraphics.drawImage(images[0], 0, 0, 0);
        } else if(firstLoadDone && rendererSlots[IMG_BG] != null &&
            rendererSlots[IMG_BG].imageCache != null) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            rendererSlots[IMG_BG].draw(0, 120, 160, 0);
        } else {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
        }

        screenGraphics.setColor(255); // BLUE
        screenGraphics.fillRect(0, 300, (loadStep * 240) / totalSteps, 5);
        screenGraphics.setColor(16777215);
        // drawRect covers width plus one pixel, so 239 spans all 240 columns.
        screenGraphics.drawRect(0, 300, 239, 5);
        if(rendererSlots[0] != null) {
            if(loadingTip != null) {
                if(gameMode != 7 || loadStep < 52) {
                    drawLine(0, getString(78), 120, 240, 3);
                } else {
                    drawLine(0, loadingPrompt, 120 + (frameCounter & 3), 280 + (frameCounter & 3) - 0, 3);
                }
                drawLine(0, loadingSongName, 120, 80, 3);
                rendererSlots[0].wrapText(loadingTip, 240, 320);
                rendererSlots[0].drawWrappedText(loadingTip, null, 120, 160, 0, -1, 3);
            } else {
                drawLine(0, getString(78), 120, 160, 3);
            }
        }
    }

    private void drawLoadingAndCheckSkip() {
        drawLoading();
        setScreenState(-1);
        checkSkipInput();
    }

    private void openAskPrompt(int newAskState) {
        askState = newAskState;
        answerChoice = 0;
        resetCassetorPanel();
        // Saved so that updateQuestionState can return to this screen once the prompt is answered.
        savedScreenState = initialState;
        setScreenState(0);
        resetInput();
        if(gameMode != 6) renderFrame();
    }

    private void updateQuestionState() {
        System.out.println(" this is updatequestion  ");
        if(canvasHidden) {
            answerChoice = 0;
        }
        animateCassetorPanel();
        System.out.println("updateQuestion" + askState);

        switch (askState) {
            case ASK_NO_QUESTION:
                System.out.println("ASK.NO_QUESTION" + isJustPressed(16416));
                if(!isJustPressed(KEY_FIRE) && !isJustPressed(16416)) {
                    break;
                }
                System.out.println(" inside no_question  ");
                // State 5 has no named constant. It falls through and returns to savedScreenState, the
                // screen saved by openAskPrompt.
                askState = 5;
                // falls through
            case ASK_YES_STATE:
            case ASK_NO_STATE:
            case 5:
                setScreenState(savedScreenState);
                break;
            case ASK_QUESTION:
                animateCassetorPanel();
                System.out.println(" ask question FIRE " + isJustPressed(16416) + "5 KEy" + isJustPressed(KEY_FIRE) + "RSK " + isJustPressed(RSK_CANCEL));
                // 3332 combines the masks 2304 and 1028 that handleLevelPickerInput uses for stepping
                // forward and back. Either direction toggles answerChoice between 0 and 1.
                if(isJustPressed(3332)) {
                    answerChoice++;
                    answerChoice = (answerChoice & 1);
                    return;
                }
                // 81952 is RSK_CANCEL plus 16416, so the cancel bit and the fire bits both
                // confirm. An answerChoice of 1 gives ASK_YES_STATE.
                if(isJustPressed(81952)) {
                    if(answerChoice != 0) {
                        askState = ASK_YES_STATE;
                        setScreenState(savedScreenState);
                    } else {
                        askState = ASK_NO_STATE;
                        setScreenState(savedScreenState);
                    }
                    if(isJustPressed(16416)) {
                        System.out.println("Releasing KEY FIRE");
                        pendingReleases |= 0x4020;
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void renderQuestionWindow(int id, boolean isQuestion) {
        System.out.println("MENU_TAP_SCREEN renderQuestionWindow");

        int boxTop;
        int baseHeight;
        if(isQuestion) {
            boxTop = 160 - (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing);
            baseHeight = 40 + (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing);
        } else {
            boxTop = 264 + -hud.getFrameHeight(1);
            baseHeight = 40;
        }

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, boxTop, 240, cassetorPanelHeight + baseHeight);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(0, boxTop, 239, cassetorPanelHeight + baseHeight);
        // Text appears only when cassetorPanelHeight equals 56. cassetorPanelHeight also adds to
        // the box height. An id of -1 draws an empty box.
        if(cassetorPanelHeight != 56 || id == -1) return;
        if(isQuestion && (askState == ASK_QUESTION || askState == ASK_YES_STATE || askState == ASK_NO_STATE)) {
            drawCenteredText(0, getExpandedString(id), 120, boxTop + (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing) + 2, 236, 52, 0);
        } else {
            drawCenteredText(0, getExpandedString(id), 120, boxTop + (cassetorPanelHeight + baseHeight >> 1) - 4, 236, cassetorPanelHeight + baseHeight, 0);
            if(id == 402) {
                System.out.println("TEXT.MENU_NEW_CHAPTER");
                drawCenteredText(0, getExpandedString(438), 120, boxTop + (cassetorPanelHeight + baseHeight >> 1) - 4 + 15, 236, cassetorPanelHeight + baseHeight, 0);
            }
        }
    }

    private void renderQuestion(int id) {
        System.out.println(" renderQuestion function  ");
        if(askState != ASK_YES_STATE) {
            System.out.println("m_askStates != ASK.YES renderQuestion");
            renderQuestionWindow(id, true);
        }
        if(cassetorPanelHeight != 56) return;
        if(askState == ASK_QUESTION) {
            int arrowY;
            int labelWidth;
            if(answerChoice == 0) {
                arrowY = 190 + (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing << 1) + (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing >> 2) - 25;
                labelWidth = measureTextWidth(getString(311), rendererSlots[0]);
            } else {
                // Java uses only the low five bits of a shift count, so ">> -8" shifts by 24. For
                // any height below 16777216 this term is 0, so the lower arrow row lacks the
                // quarter-height term the upper row adds.
                arrowY = 190 + (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing) * 3 + (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing >> -8);
                labelWidth = measureTextWidth(getString(310), rendererSlots[0]);
            }
            // The arrows flank the selected label, and precedence makes this
            // (240 - labelWidth - w) / 2. A 100-pixel label with 10-pixel arrows puts them at 65 and
            // 175.
            rendererSlots[SPR_ARROW].draw(3 + animFrame, 240 - labelWidth - rendererSlots[SPR_ARROW].getFrameWidth(3) >> 1, arrowY, 0);
            rendererSlots[SPR_ARROW].draw(5 + animFrame, 240 + labelWidth + rendererSlots[SPR_ARROW].getFrameWidth(5) >> 1, arrowY, 0);
            if(gameMode == 6) {
                drawLine(0, getString(311), 120, 165 + (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing << 1) + (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing >> 2), 3);
                drawLine(0, getString(310), 120, 185 + (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing) * 3 + (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing >> 2), 3);
            } else {
                drawLine(0, getString(77), 120, 165 + (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing << 1) + (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing >> 2), 3);
                drawLine(0, getString(76), 120, 185 + (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing) * 3 + (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing >> 2), 3);
            }
        }
    }

    private void updateSoundPrompt() {
        // Tested first, so if both inputs are pressed, sound ends up off.
        if(isJustPressed(32768)) {
            gameMode = 5;
            soundEnabled = false;
        } else if(isJustPressed(81952)) {
            gameMode = 5;
            soundEnabled = true;
        } else {
            drawSoundPrompt();
        }
    }

    private static void drawSoundPrompt() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        drawLine(0, getString(6), 120, 160, 3);
        drawLine(0, getString(7), 0, 318, 36);
        drawLine(0, getString(8), 240, 318, 40);
    }

    private static void startLevelLoading() {
        gameMode = 7;
        loadStep = 0;
    }

    private void playSelectedSong() {
        if(currentMenu == 7 || currentMenu == 9) {
            if(currentMenu != 9) {
                loadSoundData(selectedItem);
                queuePendingSound(0, selectedItem);
            } else {
                loadSoundData(freePlaySongIndex);
                queuePendingSound(0, freePlaySongIndex);
            }
            return;
        }
        // Outside menus 7 and 9, the sound id is field 0 of the current entry.
        loadSoundData(LEVEL_DATA[(levelIndex * ENTRY_FIELDS)]);
        queuePendingSound(0, LEVEL_DATA[(levelIndex * ENTRY_FIELDS)]);
    }

    private void stopAndReleaseSongs() {
        stopCurrentSound();
        closeCurrentSound();
        releaseSound(LEVEL_DATA[(levelIndex * ENTRY_FIELDS)]);
        stopSound();
        releaseSongSounds();
    }

    private void handleLevelPickerInput() {
        if(isJustPressed(2304)) {
            stopAndReleaseSongs();
            levelIndex++;
            // Stepping past the group's last entry wraps to its first, and stepping below the
            // first wraps to the last.
            if(levelIndex > chapterTable[(currentChapter * 3) + 1]) {
                levelIndex = chapterTable[(currentChapter * 3)];
            }
            playSelectedSong();
        } else if(isJustPressed(1028)) {
            stopAndReleaseSongs();
            levelIndex--;
            if(levelIndex < chapterTable[(currentChapter * 3) + 0]) {
                levelIndex = chapterTable[(currentChapter * 3) + 1];
            }
            playSelectedSong();
        } else if(isJustPressed(8256)) {
            currentChapter++;
            // Group changes wrap over the nine triples and always land on the group's first entry.
            if(currentChapter >= chapterTable.length / 3) {
                currentChapter = 0;
            }
            stopAndReleaseSongs();
            levelIndex = chapterTable[(currentChapter * 3) + 0];
            playSelectedSong();
        } else if(isJustPressed(4112)) {
            currentChapter--;
            if(currentChapter < 0) {
                currentChapter = chapterTable.length / 3 - 1;
            }
            stopAndReleaseSongs();
            levelIndex = chapterTable[(currentChapter * 3) + 0];
            playSelectedSong();
        } else if(isJustReleased(16416) || isJustPressed(32768) || isJustPressed(KEY_FIRE)) {
            System.out.println("handleMenuEntrySelected");
            stopAndReleaseSongs();
            startLevelLoading();
        }
        // Checked even when a branch above already acted this frame. Cancel negates loadStep,
        // keeping its magnitude, and leaves for mode 5.
        if(isJustPressed(RSK_CANCEL)) {
            loadStep = -loadStep;
            gameMode = 5;
            stopAndReleaseSongs();
        } else {
            // startLevelLoading sets mode 7, so the popup is not drawn in the frame a selection
            // is made.
            if(gameMode == 9) {
                drawLevelPicker();
            }
        }
    }

    private static void drawLevelPicker() {
        int lineHeight = screenGraphics.getFont().getHeight();
        // One font height per entry. With lineHeight = 16 and 5 entries, boxHeight = 80 and the list
        // starts at textY = 120. The box top boxTop is 104 with height 88, and the heading box is 24
        // high at y 72.
        int boxHeight = lineHeight * (chapterTable[(currentChapter * 3) + 1] - chapterTable[(currentChapter * 3) + 0] + 1);
        int textY = 160 - (boxHeight >> 1);
        boxHeight += lineHeight >> 1;
        int boxTop = textY - lineHeight;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(3, boxTop, 233, boxHeight);
        screenGraphics.fillRect(3, boxTop - lineHeight * 2, 233, (lineHeight * 3) / 2);
        screenGraphics.setColor(16711935);
        screenGraphics.drawRect(3, boxTop, 233, boxHeight);
        screenGraphics.drawRect(3, boxTop - lineHeight * 2, 233, (lineHeight * 3) / 2);
        screenGraphics.setColor(16777215);
        // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so y is the bottom edge of each string.
        screenGraphics.drawString(getString(chapterTable[(currentChapter * 3) + 2]), 120, boxTop - lineHeight, 33);
        for(int i = chapterTable[(currentChapter * 3) + 0]; i <= chapterTable[(currentChapter * 3) + 1]; i++) {
            if(i == levelIndex) {
                screenGraphics.setColor(16776960);
            } else {
                screenGraphics.setColor(16777215);
            }
            screenGraphics.drawString(getString(LEVEL_DATA[(i * ENTRY_FIELDS)] + 279), 120, textY, 33);
            textY += lineHeight;
        }

        rendererSlots[SPR_ARROW].draw(5, rendererSlots[SPR_ARROW].getFrameWidth(3), 160, 0);

        rendererSlots[SPR_ARROW].draw(3, 240 - rendererSlots[SPR_ARROW].getFrameWidth(5), 160, 0);
    }

    // performs one loading step and returns the index of the next one
    private int runLoadStep(int step) {
        switch(step) {
            case 1: {
                if(rendererSlots[IMG_BG] != null) {
                    // If the background renderer is still held, this step returns 4 and skips its
                    // creation and build in steps 2 and 3. resetScreen nulls it in mode 7 so that
                    // a new pass rebuilds it.
                    step += 2;
                }
                loadResource("/d5", 1L);
                break;
            }
            case 2: {
                rendererSlots[IMG_BG] = new Renderer();
                rendererSlots[IMG_BG].load(takeChunk(0), 0);
                break;
            }
            case 3: {
                rendererSlots[IMG_BG].decodeFrames(0, 0, -1, -1);
                rendererSlots[IMG_BG].finishLoading();
                releaseResources();
                break;
            }
            case 4: {
                openResource("/d0");
                break;
            }
            case 5: {
                rendererSlots[1] = new Renderer();
                rendererSlots[2] = new Renderer();
                chunkData = takeChunk(0);
                rendererSlots[1].load(takeChunk(2), 0);
                Renderer.loadFontMap(chunkData);
                Renderer.lastResult = 120;
                rendererSlots[2].load(takeChunk(3), 0);
                Renderer.loadFontMap(chunkData);
                Renderer.lastResult = 120;
                rendererSlots[2].lineSpacing = 3;
                releaseResources();
                break;
            }
            case 6: {
                openResource("/d5");
                // The sprite count is half of the row length less three, so a row of 21 gives 9
                // sprites.
                sprites = new Renderer[((menuTable[1].length - 3) >> 1)];
                break;
            }
            case 7:
            case 8:
            case 9: {
                // Steps 7, 8 and 9 each build one third of sprites. The integer-division bounds
                // meet without gaps: for 10 sprites the slices are 0 to 2, 3 to 5 and 6 to 9.
                for(int j = (sprites.length * (step - 7)) / 3; j < (sprites.length * (step - 6)) / 3; j++) {
                    sprites[j] = new Renderer();
                    sprites[j].load(takeChunk(4 + j), 0);
                    sprites[j].decodeFrames(0, 0, -1, -1);
                    sprites[j].finishLoading();
                }
                break;
            }
            case 10: {
                hud = new Renderer();
                hud.load(takeChunk(9), 0);
                break;
            }
            case 11: {
                hud.decodeFrames(0, 0, -1, -1);
                hud.finishLoading();
                releaseResources();
                break;
            }
            case 12: {
                itemSprites = new Renderer[23];
                openResource("/d7");
                break;
            }
            case 13:
            case 14:
            case 15:
            case 16:
            case 17: {
                // Steps 13 to 17 load the 23 item sprites in five slices starting at 0, 4, 9, 13
                // and 18, the last ending at 23. Item k comes from chunk k.
                for(int k = (23 * (step - 13)) / 5; k < (23 * (step - 12)) / 5; k++) {
                    itemSprites[k] = new Renderer();
                    itemSprites[k].load(takeChunk(0 + k), 0);
                }
                break;
            }
            case 18: {
                releaseResources();
                break;
            }
            case 19:
            case 20:
            case 21:
            case 22:
            case 23: {
                // Steps 19 to 23 split the six-field entries into five slices the same way. An
                // entry whose item bit is set in unlockMask gets state 0, otherwise state 1.
                // Entries with -1 in field 4 are skipped.
                for(int entry = (LEVEL_DATA.length / ENTRY_FIELDS * (step - 19)) / 5; entry < (LEVEL_DATA.length / ENTRY_FIELDS * (step - 18)) / 5; entry++) {
                    if(LEVEL_DATA[(entry * ENTRY_FIELDS) + 4] != -1) {
                        itemSprites[LEVEL_DATA[(entry * ENTRY_FIELDS) + 4]].decodeFrames(1, 0, -1, -1);
                        itemSprites[LEVEL_DATA[(entry * ENTRY_FIELDS) + 4]].decodeFrames(0, 0, -1, -1);
                        if((unlockMask & (1 << LEVEL_DATA[(entry * ENTRY_FIELDS) + 4])) != 0) {
                            itemSprites[LEVEL_DATA[(entry * ENTRY_FIELDS) + 4]].setPalette(0);
                        } else {
                            itemSprites[LEVEL_DATA[(entry * ENTRY_FIELDS) + 4]].setPalette(1);
                        }
                        itemSprites[LEVEL_DATA[(entry * ENTRY_FIELDS) + 4]].finishLoading();
                    }
                }
                break;
            }
            case 24: {
                rendererSlots[1].decodeFrames(0, 0, -1, -1);
                rendererSlots[1].decodeFrames(1, 0, -1, -1);
                firstVisibleSlot = 0;
                songPreviewTimer = -1;
                pendingDelay = -1;
                animFrame = 0;
                animTimer = 0;
                endSprite = null;
                break;
            }
            case 25: {
                loadResource("/d5", 1024L);
                break;
            }
            case 26: {
                cassetorSprite = new Renderer();
                cassetorSprite.load(takeChunk(10), 0);
                break;
            }
            case 27: {
                cassetorSprite.decodeFrames(0, 0, -1, -1);
                cassetorSprite.finishLoading();
                // Starts one frame width left of x 0, so a 40-pixel frame gives -40.
                cassetorSpriteX = -cassetorSprite.getFrameWidth(0);
                releaseResources();
                cassetorPanelHeight = 2;
                cassetorMessageId = -1;
                break;
            }
            case 28: {
                if(!allLevelsCleared) {
                    // Unless all levels are cleared, this returns 32 and skips the end-sprite
                    // steps 29 to 31. Step 32 has no case and only advances to 33.
                    step += 3;
                    break;
                }
                loadResource("/d1", (long) (1 << (8 + singerIndex)));
                break;
            }
            case 29: {
                endSprite = new Renderer();
                endSprite.load(takeChunk(8 + singerIndex), 0);
                releaseResources();
                break;
            }
            case 30: {
                System.out.println(" case 300000000000  ENDGAMESTATES.START");
                endSprite.decodeFrames(0, 0, -1, -1);
                endSprite.finishLoading();
                endingPhase = 0;
                break;
            }
            case 31: {
                setParticleLife();
                initParticles();
                endTimer = 0;
                break;
            }
            case 33: {
                if(!firstLoadDone) {
                    loadSoundData(2);
                    preparePlayer(2);
                } else {
                    loadSoundData(LEVEL_DATA[(levelIndex * ENTRY_FIELDS)]);
                    preparePlayer(LEVEL_DATA[(levelIndex * ENTRY_FIELDS)]);
                }
                break;
            }
            case 34: {
                if(menuAfterLoading == -1) {
                    // A menuAfterLoading of -1 means no stored choice and opens menu 0. It is reset to -1
                    // after use.
                    openMenu(0);
                } else {
                    openMenu(menuAfterLoading);
                }
                menuAfterLoading = -1;
                if(firstLoadDone) {
                    queuePendingSound(0, LEVEL_DATA[(levelIndex * ENTRY_FIELDS)]);
                }
                break;
            }
            default:
                break;
        }
        step++;
        return step;
    }

    private void unloadMenu() {
        releaseMenuResources();
        stopAndReleaseSongs();
        System.gc();
        stopSound();
    }

    public static final int[] rowOffsets = {0, 2, 10, 16, 29};
    public static int cashCountDelayTimer;
    public static int resultRatingIndex;
    public static int pendingCash;
    public static int bonusPhase;
    public static int mode2;
    public int cursorPos;
    public int lastAction;
    public int hoverIndex;
    public int animFrame2;
    public static int baseWidth;
    public int animDir;
    public int bannerTimer;
    public int drawX;
    public int noteScreenY;
    public int noteSizeFrame;
    public int laneState;
    public int lastBeatStartMs;
    public int firstLiveEventIndex;
    public int cursorX2;
    public int boardOffset;
    public int hudSpacing2;
    public int lastCursor;
    public static int notesHit;
    public static int totalCount;
    public boolean allPacksUnlocked;
    public int difficulty;
    public int freeSkin;
    public static int[] levelProgress;
    public static int unlockedChapter;
    public static int centerDelta;
    public int progressCountUpLevel;
    public static int packScreenState;
    public int displayedProgress;

    private void finishMenuUnload()
    {
        System.out.println("handleMenuEndUnloading");
        // In menu 0, only the entry labelled 101 starts the exit sequence here.
        if( currentMenu == 0 )
        {
            if (menuTable[currentMenu][3 + selectedItem * 2 + 0] == 101 )
            {
                showNewRecord = false;
                saveProgress();
                System.gc();
                portalKeyCode = 0;
                pointerX = -1;
                pointerY = -1;
                BitmapLoader.showMessage( getString( 78 ), languageIndex );
                setScreenState( 20 );
                gameMode = 13;
            }
        }
        else if( ( currentMenu == 2 ) || ( currentMenu == 3 ) || ( currentMenu == 9 ) )
        {
            // Menu 9 leaves career mode and menu 2 enters it. Menu 3 keeps the current setting.
            if (currentMenu == 9)
            {
                careerMode = false;
            } else if (currentMenu == 2)
            {
                careerMode = true;
            }
            System.out.println("LOAD_UNLOAD_INGAME after MENU_PACK");
            switchMode( 7, 0 );
        }
    }

    /**
     * Menu logic runs only while gameMode is 6.
     */
    private void updateMenuScreen()
    {
        if (gameMode != 6)
        {
            return;
        }
        updateMenu();
    }

    /**
     * Drops references to menu graphics so System.gc can reclaim them before the game screen
     * loads.
     */
    private void releaseMenuResources()
    {
        rendererSlots[1] = null;
        rendererSlots[2] = null;
        chunkData = null;
        sprites = null;
        hud = null;
        endSprite = null;
        releaseCassetorSprite();
        releaseGiftSprites();
    }

    private void openMenu(int menuId)
    {
        currentMenu = menuId;
        selectedItem = 0;
        firstVisibleSlot = 0;
        resetInput();
        resetCassetorPanel();
        if (menuTable[currentMenu][0] != -1)
        {
            setScreenState(2);
            // -1 marks an unset pack, which resets both pack and level to the first ones.
            if (currentChapter == -1)
            {
                currentChapter = 0;
                levelIndex = 0;
            }
            // These menus override the screen state just set to 2.
            if ((currentMenu == 5) || (currentMenu == 12) || (currentMenu == 11)) {
                setScreenState(3);
            }
            if( currentMenu == 8 )
            {
                careerMode = false;
            }
            if (levelIndex == -1)
            {
                levelIndex = 0;
            }
            if (currentMenu == 1)
            {
                selectedItem = 0;
                if (songPreviewTimer == -1)
                {
                    songPreviewTimer = 0;
                }
                endSprite = null;
            }
            // Opening the pack menu with no progress and not all packs unlocked starts at the first row.
            if (currentMenu == 2 && unlockedChapter == 0 && !allPacksUnlocked) {
                System.out.println("MENU_PACK in setgenericmenu");
                selectedItem = 0;
            }
            if (currentMenu == 2)
            {
                System.out.println(new StringBuffer().append("MENU_PACK mmmmmmmmmmmmmmm").append( unlockedChapter ).toString());
                updateGroupComplete();
                // Each pack owns three chapterTable entries: first level, last level and title
                // string id. Pack 2 reads entries 6..8, giving levels 10..14 and title 299.
                int first = chapterTable[unlockedChapter * 3 + 0];
                if( currentChapter == unlockedChapter )
                {
                    // select the first level of the pack that is not finished yet
                    for( ; first <= chapterTable[unlockedChapter * 3 + 1]; first++ )
                    {
                        if( levelProgress[first] == 0 )
                        {
                            levelIndex = first;
                            break;
                        }
                    }
                }

                // Converts the absolute level into a row within the pack. With pack 2 and
                // levelIndex 13, selectedItem is 3.
                selectedItem = levelIndex - chapterTable[currentChapter * 3 + 0];
                // Keeps at most 9 rows visible. With selectedItem 11 and firstVisibleSlot 0, the
                // list scrolls to start at 3, which shows rows 3..11.
                if (selectedItem - firstVisibleSlot >= 9)
                {
                    firstVisibleSlot = (selectedItem - 9) + 1;
                }
                // 1000 is the timer's firing threshold. Starting the timer there makes
                // updateSongPreviewDelay fire the selection refresh on the very next update instead
                // of waiting.
                songPreviewTimer = 1000;
                setScreenState( 2 );
            }
        } else if (gameMode == 6)
        {
            setScreenState(0);
        }
        if (currentMenu == 4)
        {
            if (!dirty || completionPercent == 0)
            {
                System.out.println(" 267    ");
                // With no recorded progress the first message is shown. The range check below may
                // then replace it with one of 413..416, picked by frameCounter % 4.
                openCassetor( 404 );
            }
            if (cassetorMessageId < 404 || cassetorMessageId > 412)
            {
                System.out.println(" 273    ");
                openCassetor( 413 + frameCounter % 4 );
            }
        } else if (currentMenu == 11) {
            initPages();
            setScreenState(3);
        } else if (currentMenu == 12)
        {
            openHelpMenu();
            setScreenState(3);
        } else if (currentMenu == 10)
        {
            openCassetor(-1);
        } else if (currentMenu != 1 &&
                 currentMenu != 3 && currentMenu != 5 &&
                 currentMenu != 0 && currentMenu != 2 &&
                 currentMenu != 8)
        {
            openCassetor(menuTable[currentMenu][1]);
        } else if (currentMenu == 2)
        {
            openCassetor(0);
        } else
        {
            cashCountDelayTimer = 0;
            openCassetor(-1);
            if (currentMenu == 3)
            {
                // A failed song skips straight to phase 2, so no reward is counted up.
                // Otherwise the reward waits in pendingCash until a fire press banks it.
                if (failTimeMs != -1L)
                {
                    songCash = 0;
                    bonusPhase = 2;
                } else
                {
                    // Integer percentage of completed items, which requires totalCount to be
                    // non-zero. For example, 17 of 20 gives 85, which selects resultRatingIndex 3.
                    int percent = (notesHit * 100) / totalCount;
                    pendingCash = songCash;
                    bonusPhase = 0;
                    if (percent >= 90)
                    {
                        resultRatingIndex = 4;
                    } else if (percent >= 80)
                    {
                        resultRatingIndex = 3;
                    } else if (percent >= 50)
                    {
                        resultRatingIndex = 2;
                    } else if (percent >= 30)
                    {
                        resultRatingIndex = 1;
                    } else
                    {
                        resultRatingIndex = 0;
                    }
                }
            }
        }
        if (currentMenu == 0)
        {
            if (BitmapLoader.isOnline())
            {
                // Index 11 is the label slot of entry 4, since (11 - 3) / 2 = 4. Setting it to -1
                // hides that entry from drawing and makes list navigation skip it.
                menuTable[currentMenu][11] = 101;
            } else
            {
                menuTable[currentMenu][11] = -1;
            }
            singerIndex = -1;
        }
    }

    private void updateSongPreviewDelay()
    {
        // songPreviewTimer doubles as a countdown. -1 means idle, and any other value grows by
        // frameDelta each update until it reaches 1000, then it fires once and returns to -1.
        if ((currentMenu == 2 || currentMenu == 7 || currentMenu == 9) && songPreviewTimer > -1) {
            songPreviewTimer += (int) frameDelta;
            if (songPreviewTimer >= 1000)
            {
                songPreviewTimer = -1;
                stopAndReleaseSongs();
                playSelectedSong();
            }
        }
    }

    private void handleMenuNavigation() {
        System.out.println(" handle menu navigation    ");
        if (currentMenu == 8)
        {
            difficulty = selectedItem;
        }
        // When a row was remembered and the chosen entry leads to menu 1 in career mode, menu 1 is
        // bypassed and the world menu opens on the first unfinished level.
        if (singerIndex != -1 && menuTable[currentMenu][3 + selectedItem * 2 + 1] == 1 && careerMode) {
            for (int i = chapterTable[unlockedChapter * 3 + 0]; i <= chapterTable[unlockedChapter * 3 + 1]; i++) {
                if (levelProgress[i] == 0) {
                    levelIndex = i;
                    break;
                }
            }
            // In the last pack (index chapterTable.length / 3 - 1 = 8), a levelIndex still below the
            // pack's first level is clamped to the pack's last level.
            if (levelIndex < chapterTable[unlockedChapter * 3 + 0] && unlockedChapter == chapterTable.length / 3 - 1) {
                levelIndex = chapterTable[unlockedChapter * 3 + 1];
            }
            // currentChapter only ever moves up here, to the highest pack reached.
            if (unlockedChapter > currentChapter) {
                currentChapter = unlockedChapter;
            }
            openMenu(4);
            return;
        }
        openMenu(menuTable[currentMenu][3 + selectedItem * 2 + 1]);
    }

    /**
     * Progress is saved before sound and banks are reset. gameMode -1 marks the shutdown.
     */
    private void shutdown() {
        saveProgress();
        stopSound();
        releaseSongSounds();
        releaseEffectSounds();
        gameMode = -1;
    }

    private void openGamePortal()
    {
            setScreenState( 20 );
            stopSound();
            stopAndReleaseSongs();
            releaseMenuResources();
            showNewRecord = false;
            // saveProgress runs, but dirty is put back to its earlier value so the flag survives
            // the save.
            boolean savedDirty = dirty;
            saveProgress();
            dirty = savedDirty;
            System.gc();
            pointerX = -1;
            pointerY = -1;
            portalKeyCode = 0;
            BitmapLoader.showMessage( getString( 78 ), languageIndex );
            gameMode = 13;
    }

    private void handleMenuAction() {
        System.out.println(new StringBuffer().append("handleMenuAction").append(currentMenu).append("MENU_TYPE_OPTIONS ").append(10).toString());
        switch (currentMenu) {
            case 0:
                if (menuTable[currentMenu][3 + selectedItem * 2 + 0] == 87)
                {
                    // The entry labelled 87 does nothing while askState is 1 or 2.
                    if (askState == ASK_QUESTION || askState == ASK_NO_QUESTION)
                        break;
                    System.out.println(" qqqqqqqqqqqqqqqqqqqqqqqqqqqqq  ");
                    stopSound();
                    openAskPrompt(2);
                    return;
                } else if (menuTable[currentMenu][3 + selectedItem * 2 + 0] == 101 )
                {
                    openGamePortal();
                    return;
                }
                break;
            case 1:
                releaseEndSprite();
                if (careerMode) {
                    for (int i = chapterTable[unlockedChapter * 3 + 0]; i <= chapterTable[unlockedChapter * 3 + 1]; i++) {
                        if (levelProgress[i] == 0) {
                            levelIndex = i;
                            break;
                        }
                    }
                    if (levelIndex < chapterTable[unlockedChapter * 3 + 0] && unlockedChapter == chapterTable.length / 3 - 1) {
                        levelIndex = chapterTable[unlockedChapter * 3 + 1];
                    }
                    if (unlockedChapter > currentChapter) {
                        currentChapter = unlockedChapter;
                    }
                    openMenu(4);
                    return;
                }
                freeSkin = selectedItem;
                songPreviewTimer = 0;
                openMenu(7);
                return;
            case 2:
                // The first press only moves into mode 5. Later presses do nothing.
                if (packScreenState != 5) {
                    tickCounter = 0;
                    setScreenState(-2);
                    packScreenState = 5;
                    return;
                }
                break;
            case 3:
            case 6:
                if (failTimeMs != -1L) {
                    if (selectedItem == 0) {
                        // Negates loadStep. Doing it twice restores the original value.
                        loadStep *= -1;
                        gameMode = 5;
                        return;
                    }
                    openMenu(0);
                    return;
                } else if (careerMode) {
                    // A paused-music return reopens menu 6 with the current level's message and
                    // clears the pause flag.
                    if (newUnlock) {
                        openMenu(6);
                        // The id is offset by field 4 of the six ints that each level has in
                        // LEVEL_DATA.
                        openCassetor(354 + LEVEL_DATA[levelIndex * ENTRY_FIELDS + 4]);
                        newUnlock = false;
                        return;
                    } else if (!allLevelsCleared) {
                        if (failTimeMs == -1L) {
                            progressCountUpLevel = levelIndex;
                            displayedProgress = 0;
                            packScreenState = 2;
                            // Finishing a pack's last level sets chapterCompletePending only when
                            // isGroupComplete reports the group done.
                            if (isGroupComplete()) {
                                chapterCompletePending = true;
                            }
                        } else {
                            packScreenState = 1;
                        }
                        openMenu(2);
                    } else {
                        // With every level cleared, the final screen opens instead of the pack
                        // menu and skips the save below.
                        openMenu(13);
                        cassetorPanelHeight = 56;
                        cassetorSpriteX = 0;
                        setupCassetor(99, true);
                        setScreenState(20);
                        return;
                    }
                } else {
                    openMenu(0);
                }
                saveProgress();
                return;
            case 4:
                System.out.println("MENU_TYPE_WORLD toooooo MENU_PACK");
                packScreenState = 1;
                resetInput();
                openMenu(2);
                return;
            case 7:
                System.out.println("MENU_FREE");
                freePlaySongIndex = selectedItem;
                openMenu(9);
                return;
            case 9:
                System.out.println("MENU_FREE_SCENE");
                freePlayStageIndex = selectedItem;
                loadStep *= -1;
                System.out.println(new StringBuffer().append("_loadingStep MENU_FREE_SCENE is ").append(loadStep).toString());
                gameMode = 5;
                return;
            case 10:
                System.out.println(" going to options  ");
                handleOptionsSelect();
                break;
            case 13:
                saveProgress();
                clearEndingData();
                // Offline play returns to the main menu, while online play goes on to menu 14.
                if (BitmapLoader.isOnline()) {
                    openMenu(14);
                    openCassetor( -1 );
                    return;
                }
                openMenu( 0 );
                return;
            case 14:
                openGamePortal();
                return;
            default:
                break;
        }
    }

    private static void handleListNavigation()
    {
        if (isJustPressed(2304))
        {
            selectedItem++;
            // (length - 3) >> 1 is the item count, because subtraction binds tighter than the
            // shift. Each row holds the parent menu at [0], the title id at [1] and the menu type
            // at [2], then one (label id, target menu) pair per item. A row of length 13 has 5
            // items, numbered 0..4.
            if (selectedItem >= menuTable[currentMenu].length - 3 >> 1)
            {
                selectedItem = 0;
                firstVisibleSlot = 0;
            }
            // Scrolls forward until the selection is within the 9 visible rows.
            while (selectedItem - firstVisibleSlot >= 9)
            {
                firstVisibleSlot++;
            }
        }
        if (isJustPressed(1028))
        {
            selectedItem--;
            if (selectedItem < 0)
            {
                selectedItem = (menuTable[currentMenu].length - 3 >> 1) - 1;
            }
            while (selectedItem - firstVisibleSlot >= 9)
            {
                firstVisibleSlot++;
            }
            if (selectedItem < firstVisibleSlot)
            {
                firstVisibleSlot = selectedItem;
            }
        }
    }

    private static void handleKeyNavigation()
    {
        if (isJustPressed(8256))
        {
            selectedItem++;
            if (selectedItem >= menuTable[currentMenu].length - 3 >> 1)
            {
                selectedItem = 0;
            }
            // Any key movement restarts the countdown from 0.
            songPreviewTimer = 0;
        }
        if (isJustPressed(4112))
        {
            selectedItem--;
            if (selectedItem < 0)
            {
                selectedItem = (menuTable[currentMenu].length - 3 >> 1) - 1;
            }
            songPreviewTimer = 0;
        }
    }

    private void handleMenuScreenInput()
    {
        switch( menuTable[currentMenu][2] )
        {
        case 0:
            System.out.println("MENU_TYPE_LIST");
            handleListNavigation();
            // skip entries without an action
            if (menuTable[currentMenu][3 + selectedItem * 2 + 0] == -1)
            {
                handleMenuScreenInput();
            }
            break;
        case 1:
            handleKeyNavigation();
            break;
        case 2:
            System.out.println("MENU_TYPE_PACK");
            handleChapterMenuInput();
            if (packScreenState == 5)
            {
                return;
            }
            break;
        case 3:
            handleResultsInput();
            break;
        case 5:
            handleGalleryKeys();
            break;
        case 7:
            System.out.println(" type free  ");
            handleFreeInput();
            break;
        case 10:
            moveOptionSelection();
            break;
        case 11:
            handlePageInput();
            break;
        case 12:
            changeHelpPage();
            break;
        case 13:
            if( endingPhase == 0 )
            {
                return;
            }
            break;
        default:
            break;
        }
        System.out.println(new StringBuffer().append("m_cassetorMsgID is -1 and released").append(cassetorMessageId).append("Right ").append(isJustPressed(RSK_CANCEL)).append("Fire ").append(isJustPressed(16416)).toString());
        System.out.println(new StringBuffer().append("Key_Pressed(KEY.MENU_SOFT_L)").append(isJustPressed(32768)).append("GET_MENU_TYPE ").append(menuTable[currentMenu][2]).append("MENU_STORM").append(6).toString());
        if (isJustPressed(16416))
        {
            if (menuTable[currentMenu][2] == 10)
            {
                handleCassetorInput();
            }
            if (menuTable[currentMenu][2] != 4 &&
                menuTable[currentMenu][2] != 2 &&
                menuTable[currentMenu][2] != 7 &&
                menuTable[currentMenu][2] != 0 || cassetorMessageId != -1)
            {
                if (menuTable[currentMenu][2] == 4 && cassetorMessageId != -1)
                {
                    handleCassetorInput();
                } else if (menuTable[currentMenu][2] == 6)
                {
                    handleCassetorInput();
                } else if (cassetorMessageId == -1 && menuTable[currentMenu][2] != 6)
                {
                    // a pending reward is banked first
                    if (menuTable[currentMenu][2] == 3 &&
                      pendingCash != 0 &&
                      failTimeMs == -1L &&
                      bonusPhase <= 1 )
                    {
                        bankedCash += pendingCash;
                        pendingCash = 0;
                        bonusPhase = 2;
                        return;
                    }
                    resetInput();
                    dispatchMenuKey();
                }
            } else
            {
                if (menuTable[currentMenu][2] == 3 &&
                pendingCash != 0 &&
                failTimeMs == -1L &&
                bonusPhase <= 1 )
                {
                    bankedCash += pendingCash;
                    pendingCash = 0;
                    bonusPhase = 2;
                    return;
                }
                resetInput();
                dispatchMenuKey();
            }
        }
        if (isJustPressed(RSK_CANCEL) && cassetorMessageId == -1 && menuTable[currentMenu][2] != 5 && menuTable[currentMenu][2] != 3 )
        {
            System.out.println("Key_Pressed(KEY.MENU_SOFT_R) for handleValidMenu");
            if (menuTable[currentMenu][2] == 3 &&
                pendingCash != 0 &&
                failTimeMs == -1L &&
                bonusPhase <= 1 )
            {
                bankedCash += pendingCash;
                pendingCash = 0;
                bonusPhase = 2;
                return;
            }
            resetInput();
            dispatchMenuKey();
            return;
        }
        // Soft-left goes back to the row's parent menu ([0]). A parent of -1 means there is no way
        // back. Type-1 menus outside career mode return to menu 8 instead.
        if (isJustPressed(32768) && ( initialState == 2 || initialState == 3 ))
        {
            System.out.println("MENU_SOFT_L");
            if (menuTable[currentMenu][0] != -1)
            {
                if (menuTable[currentMenu][2] == 1 && !careerMode)
                {
                    openMenu(8);
                    return;
                }
                openMenu(menuTable[currentMenu][0]);
                return;
            }
        } else
        {
            System.out.println("going to call handleCassetorInputs");
            handleCassetorInput();
        }
    }

    private void dispatchMenuKey()
    {
        // A length above 4 means the row has at least one (label, target) pair at indices 3 and 4.
        // A target of -1 runs the item's action, and any other target opens that menu.
        if (menuTable[currentMenu].length > 4)
        {
            // Picking the entry labelled 79 switches into career mode before the target is
            // resolved.
            if (menuTable[currentMenu][3 + selectedItem * 2 + 0] == 79)
            {
                careerMode = true;
            }
            if (menuTable[currentMenu][2] == 1 && careerMode)
            {
                // In career mode the chosen row of a type-1 menu is stored in singerIndex.
                // handleMenuNavigation checks singerIndex against -1.
                singerIndex = selectedItem;
            }
            if (menuTable[currentMenu][3 + selectedItem * 2 + 1] == -1)
            {
                System.out.println("calling handleMenuAction");
                handleMenuAction();
                return;
            }
            System.out.println("calling handleMenuNavigation");
            handleMenuNavigation();
            return;
        }
        System.out.println("handleMenuAction");
        handleMenuAction();
    }

    private void drawMenuFrame() {
        rendererSlots[IMG_BG].draw(0, 120, 160, 0);
        hud.draw(0, 120, -10, 0);
        hud.draw(1, 0, 325, 0);
        if (menuTable[currentMenu][2] == 2 || menuTable[currentMenu][2] == 5) {
            // Only pack and page menus (types 2 and 5) show the bankedCash total.
            drawFontText(1, rendererSlots[1], formatNumber(bankedCash), 215, 310, 40);
        }
        screenGraphics.setColor(0);
        // Draws a separator 5 pixels into the bottom hud frame across the 240-pixel-wide screen.
        // The layout assumes a 240x320 canvas.
        screenGraphics.drawLine(0, 320 - hud.getFrameHeight(1) + 5, 240, 320 - hud.getFrameHeight(1) + 5);
    }

    private void drawMenuTitle() {
        String heading;
        if (menuTable[currentMenu][2] == 4) {
            // Type-4 titles show the pack number starting at 1, so currentChapter 0 shows as 1.
            heading = new StringBuffer().append(getString(401)).append(" ").append(currentChapter + 1).toString();
        } else if (menuTable[currentMenu][2] != 2 && menuTable[currentMenu][2] != 7) {
            if (menuTable[currentMenu][2] == 1 && !careerMode) {
                heading = getString(82);
            } else {
                heading = getString(menuTable[currentMenu][1]);
            }
        } else if (menuTable[currentMenu][2] == 7) {
            // Type-7 menus take their title from consecutive strings starting at 397, indexed by
            // difficulty.
            heading = getString(397 + difficulty);
        } else {
            // Pack menus take their title id from the third entry of the current pack's chapterTable
            // triple.
            heading = getString(chapterTable[currentChapter * 3 + 2]);
        }
        drawSmallText(0, heading, 120, 4, 238, 20, 0, 17);
    }

    private void drawMenuItems() {
        int line = 0;

        // The footer's y depends on both the online state and liveAvailable. Both true gives 286,
        // both false gives 261, and a mix gives 274.
        if (BitmapLoader.isOnline() && liveAvailable)
        {
            footerY = 286;
        } else if (!BitmapLoader.isOnline() && !liveAvailable)
        {
            footerY = 261;
        } else
        {
            footerY = 274;
        }

        if (currentMenu == 0)
        {
            rendererSlots[SPR_ARROW].draw(13 + animFrame, headerX, headerY, 0);
            rendererSlots[SPR_ARROW].draw(15 + animFrame, headerX, footerY, 0);
        }

        // At most 9 lines are drawn. Entries with label -1 are skipped without using up a line.
        for (int j = firstVisibleSlot; j < (menuTable[currentMenu].length - 3) >> 1 && line < 9; j++) {
            if (menuTable[currentMenu][3 + j * 2 + 0] != -1) {
                if ("GAMELOFT LIVE!".equals(getString(menuTable[currentMenu][3 + j * 2 + 0])) && !liveAvailable) {
                    // Index 13 is the label slot of entry 5. Clearing it hides the entry on later
                    // frames and makes list navigation skip over it.
                    menuTable[currentMenu][13] = -1;
                } else {
                    String label;
                    if (menuTable[currentMenu][3 + j * 2 + 0] == 79)
                    {
                        if (dirty && completionPercent != 0)
                        {
                            label = new StringBuffer().append(getString(menuTable[currentMenu][3 + j * 2 + 0])).append(" ").append(completionPercent).append("%").toString();
                        } else
                        {
                            label = getString(80);
                        }
                        int w = measureTextWidth(label, rendererSlots[1]) + rendererSlots[SPR_ARROW].getFrameWidth(11);
                        // Two copies of icon 11 frame the centered text. One is at (240 - w) / 2,
                        // and the other is at the mirrored x, 240 minus that.
                        rendererSlots[SPR_ARROW].draw(11, 240 - w >> 1, line * (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2) + hud.getFrameHeight(0) - 15 + (rendererSlots[SPR_ARROW].getFrameHeight(11) >> 1) + 8 + j * 4, 0);
                        rendererSlots[SPR_ARROW].draw(11, 240 - (240 - w >> 1), line * (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2) + hud.getFrameHeight(0) - 15 + (rendererSlots[SPR_ARROW].getFrameHeight(11) >> 1) + 8 + j * 4, 0);
                    } else
                    {
                        label = getString(menuTable[currentMenu][3 + j * 2 + 0]);
                    }
                    // Row y steps by font height plus twice its margin minus 2 per drawn line. The
                    // extra j * 4 uses the item index, not the drawn line.
                    int y = line * (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2) + hud.getFrameHeight(0) - 15 + 8 + j * 4;
                    if (menuTable[currentMenu][3 + j * 2 + 0] != 101 && menuTable[currentMenu][3 + j * 2 + 0] != 102)
                    {
                        if (j == selectedItem)
                        {
                            drawFontText(1, rendererSlots[1], label, 120, y, 17);
                        } else
                        {
                            drawFontText(0, rendererSlots[1], label, 120, y, 17);
                        }
                    } else if (menuTable[currentMenu][3 + j * 2 + 0] == 101)
                    {
                        // The login type can replace the entry text. Type 1 is checked last, so it
                        // wins if both checks applied.
                        if ( BitmapLoader.getLoginType() == 2 )
                        {
                            label = getString( 440 );
                        }

                        if ( BitmapLoader.getLoginType() == 1 )
                        {
                            label = getString( 439 );
                        }
                        System.out.println( new StringBuffer().append("textEntry is ").append(label).toString() );
                        drawFontText(j == selectedItem ? 1 : 2, rendererSlots[1], label, 120, y, 17);
                        if (showNewRecord && animFrame != 0)
                        {
                            // red "New!" label to the right of the entry, moved up a row if it does not fit
                            String badgeText = "New!";
                            // Right edge of the centered entry text plus 4. A text width of 100
                            // gives 174.
                            int badgeX = (240 + measureTextWidth(label, rendererSlots[1]) >> 1) + 4;
                            int badgeWidth = measureTextWidth(badgeText, rendererSlots[0]) + rendererSlots[0].lineSpacing;
                            int badgeY = line * (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2) + hud.getFrameHeight(0) - 15 + 0 + 8 + 20;
                            // A badge reaching past x 236 is pulled left to end at 236 and lifted
                            // one row. With badgeX 204 and badgeWidth 40, badgeX becomes 196.
                            if (badgeX + badgeWidth > 236)
                            {
                                badgeX -= badgeX + badgeWidth - 240 + 4;
                                badgeY -= rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2;
                            }
                            screenGraphics.setColor(16711680);
                            screenGraphics.fillRect(badgeX, badgeY, badgeWidth, rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing + rendererSlots[0].lineSpacing);
                            drawLine(0, badgeText, badgeX + 1, badgeY + rendererSlots[0].lineSpacing - 1, 20);
                        }
                    } else
                    {
                        drawFontText( j == selectedItem ? 1 : 2, rendererSlots[1], label, 120, y, 17 );
                        if ( ( ! liveAvailable ) && ( animFrame != 0 ) )
                        {
                            String badgeText = "New!";
                            // The same badge as above, shown for this entry whenever liveAvailable
                            // is false.
                            int badgeX = ( 240 + measureTextWidth( label, rendererSlots[1] ) >> 1 ) + 4;
                            int badgeWidth = measureTextWidth( badgeText, rendererSlots[0] ) + rendererSlots[0].lineSpacing;
                            int badgeY = line * ( rendererSlots[1].getLineHeight() + ( rendererSlots[1].lineSpacing << 1 ) - 2 ) + hud.getFrameHeight( 0 ) - 15 + 0 + 8 + 20;
                            if ( badgeX + badgeWidth > 236 )
                            {
                                badgeX -= badgeX + badgeWidth - 240 + 4;
                                badgeY -= rendererSlots[1].getLineHeight() + ( rendererSlots[1].lineSpacing << 1 ) - 2;
                            }
                           screenGraphics.setColor( 16711680 );
                           screenGraphics.fillRect( badgeX, badgeY, badgeWidth, rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing + rendererSlots[0].lineSpacing );
                           drawLine( 0, badgeText, badgeX + 1, badgeY + rendererSlots[0].lineSpacing - 1, 20 );
                        }
                    }
                    line++;
                }
            }
        }
    }

    private void updateTimers() {
        // Same countdown as updateSongPreviewDelay, but it runs in any menu and fires nothing when
        // it expires.
        if (songPreviewTimer != -1) {
            songPreviewTimer += (int) frameDelta;
            if (songPreviewTimer >= 1000) {
                songPreviewTimer = -1;
            }
        }
    }

    private static void releaseEndSprite() {
        endSprite = null;
        System.gc();
    }

    private void drawSingerSelect() {
        int textBottom = (320 - hud.getFrameHeight(1)) - 56;
        updateTimers();
        // Pulls the list back by 6 rows per frame until it rests at 0.
        firstVisibleSlot -= 6;
        if (firstVisibleSlot < 0) {
            firstVisibleSlot = 0;
        }
        // Drawing only happens for a selection that has a portrait sprite.
        if (selectedItem < sprites.length) {
            sprites[selectedItem].draw(0, 48, hud.getFrameHeight(0) - 15, 0);
            int portraitMidX = 48 + (sprites[selectedItem].getFrameWidth(0) >> 1);
            // Text is centered horizontally between the portrait's midpoint and the right edge.
            // Vertically it is centered between the header bottom and textBottom, which sits 56 above the
            // bottom hud frame.
            drawFontText(1, rendererSlots[1], getString(menuTable[currentMenu][3 + selectedItem * 2 + 0]), portraitMidX + ((240 - portraitMidX) >> 1), hud.getFrameHeight(0) - 15 + ((textBottom - (hud.getFrameHeight(0) - 15)) >> 1), 33);
            cassetorPanelHeight = 56;
            renderQuestionWindow(94 + selectedItem, false);
        }
    }

    private static final String STRING_PACK_PATH = "/str";

    /**
     * Read in groups of three. The first two values of each group bound consecutive ranges of five
     * (0–4, 5–9, …), and the third rises by one per group.
     */
    /**
     * Indexed by freePlaySongIndex. It is the divisor for the completion percentage outside career mode.
     */






    public int confirmFlag;

    public static int introPhase;

    public int continueFlag;
    public int penalty;
    public int hudWidth;
    public int lastColumn;
    public int firstLiveNoteIndex;
    public int msPerBeat;

    public int beatStartMs;
    public int perfectHits;
    public static int bestScore2;
    private static int lastTick;

    public int drawCassetor;

    public static int animPhase2;



    // Draws the body of the current menu, chosen by its screen type.
    private void drawScreen() {
        // Column 2 of the current menu's row is its screen type. drawScreenContent switches on the
        // same value to draw overlays.
        switch (menuTable[currentMenu][2]) {
            case 0:
                drawMenuItems();
                return;
            case 1:
                drawSingerSelect();
                return;
            case 2:
                drawChapterLevelList();
                return;
            case 3:
                drawStatsPanel();
                return;
            case 4:
                drawChapterTitle();
                return;
            case 5:
                drawGiftGalleryEntry();
                return;
            case 6:
                drawNewGiftScreen();
                return;
            case 7:
                drawFreePlaySongList();
                return;

            case 10:
                // The initialized flag limits the stopSound call to the first frame of this
                // screen, not every frame.
                if (!initialized) {
                    stopSound();
                    initialized = true;
                }
                drawOptionsMenu();
                return;
            case 11:
                stopSound();
                layoutEntries(true);
                return;
            case 12:
                stopSound();
                drawHelpMenu();
                return;
            case 13:
                stopSound();
                updateEnding();
                return;
            case 14:
            case 15:
                drawSpecialScreen();
                break;
            default:
                break;
        }
    }

    private void drawStatusLine() {
        // A row of length 4 has no item entries. Item labels are stored in pairs from index 3,
        // with the label id first.
        if (menuTable[currentMenu].length == 4) return;

        if (askState != ASK_QUESTION && askState != ASK_NO_QUESTION) {
            String label;
            // Label 79 gets the completionPercent percentage appended, but only when dirty and the value
            // is nonzero; otherwise string 80 is shown instead.
            if (menuTable[currentMenu][3 + selectedItem * 2 + 0] == 79) {
                if (dirty && completionPercent != 0) {
                    label = getString(menuTable[currentMenu][3 + (selectedItem) * 2 + 0]) + " " + completionPercent + "%";
                } else {
                    label = getString(80);
                }
            } else {
                label = getString(menuTable[currentMenu][3 + (selectedItem) * 2 + 0]);
            }
            measureTextWidth(label, rendererSlots[1]);
        }
    }

    private void drawSingerArrows() {
        if (menuTable[currentMenu].length == 4) return;
        String label = getString(menuTable[currentMenu][3 + selectedItem * 2 + 0]);
        int areaBottom = 264 + (-hud.getFrameHeight(1));
        // Vertically midway between the top of the content area and 264 minus the bottom HUD size.
        int labelY = hud.getFrameHeight(0) - 15 + (areaBottom - (hud.getFrameHeight(0) - 15) >> 1);
        int labelWidth = measureTextWidth(label, rendererSlots[1]) + rendererSlots[SPR_ARROW].getFrameWidth(3);
        int portraitMidX = 48 + (sprites[selectedItem].getFrameWidth(0) >> 1);
        // The arrows are centred on the region from portraitMidX to 240 and placed outside both ends of the
        // label width labelWidth.
        rendererSlots[SPR_ARROW].draw(5 + animFrame, portraitMidX + (240 - portraitMidX >> 1) - (labelWidth >> 1) - rendererSlots[SPR_ARROW].getFrameWidth(5), labelY, 0);
        rendererSlots[SPR_ARROW].draw(3 + animFrame, portraitMidX + (240 - portraitMidX >> 1) + (labelWidth >> 1) + rendererSlots[SPR_ARROW].getFrameWidth(5), labelY, 0);
    }

    private void drawScreenContent() {
        switch (menuTable[currentMenu][2]) {
            default:
                break;
            case 0:
                drawStatusLine();
                break;
            case 1:
                drawSingerArrows();
                break;
            case 2:
                drawChapterArrows();
                break;
            case 3:
                drawSelector();
                break;
            case 4:
                break;
            case 5:
                drawGalleryArrows();
                break;
        }
    }

    private void drawMenuScreen() {
        // The order matters: frame, title and body come first, so the cursors and arrows from
        // drawScreenContent are drawn over them.
        drawMenuFrame();
        drawMenuTitle();
        drawScreen();
        drawCassetorPanel();
        drawCassetorSprite();
        drawScreenContent();
    }

    private void updateMenu() {
        if (initialState == -1) {
            setScreenState(0);
            if (currentMenu == 2 || currentMenu == 7) {
                setScreenState(2);
            }
        }
        animTimer += frameDelta;
        if (menuTable[currentMenu][2] == 2 && packScreenState == 2) {
            if (animTimer >= 250) {
                // animFrame alternates between 0 and 1. It flips every 250 on screen type 2 in
                // mode 2, and every 500 otherwise.
                animFrame = (animFrame + 1) & 1;
                animTimer = 0;
            }
        } else if (animTimer >= 500) {
            animFrame = (animFrame + 1) & 1;
            animTimer = 0;
            // In mode 5 tickCounter advances once per 500-step flip.
            if (menuTable[currentMenu][2] == 2 && packScreenState == 5) {
                tickCounter++;
            }
        }
        updateSongPreviewDelay();
        drawMenuScreen();
        if (pendingDelay > 0) {
            pendingDelay -= (int) frameDelta;
            if (pendingDelay <= 0) {
                if (menuTable[currentMenu][2] == 2 || menuTable[currentMenu][2] == 7) {
                    playSelectedSong();
                } else {
                    queuePendingSound(0, LEVEL_DATA[levelIndex * ENTRY_FIELDS + 0]);
                }
                // Setting -1 instead of 0 keeps the expired delay from firing again, because only
                // values above 0 count down.
                pendingDelay = -1;
            }
        }
        {
            System.out.println("m_askStates MAIN_MENU" + askState);
            // While a question is open (askState 1 or 2) this branch returns early, so the menu
            // gets no input. askState 3 after updateQuestionState means the answer was confirmed.
            if (askState == ASK_QUESTION || askState == ASK_NO_QUESTION) {
                System.out.println("updateQuestion MENU_QUIT_ASK" + askState);
                updateQuestionState();
                if (menuTable[currentMenu][2] == 0) {
                    System.out.println("MAIN_MENU  MENU_QUIT_ASK" + askState);
                    renderQuestion(0x1aa);
                    if (askState == ASK_YES_STATE) {
                        shutdown();
                    }
                } else if (menuTable[currentMenu][2] == 10) {
                    if (askState == ASK_QUESTION) {
                        renderQuestion(0x1a9);
                    } else if (askState == ASK_NO_QUESTION) {
                        renderQuestion(0x1ab);
                        selectedItem = 0;
                    }

                    if (askState == ASK_YES_STATE) {
                        resetProgress();
                        openAskPrompt(1);
                    }
                } else if (menuTable[currentMenu][2] == 2) {

                    renderQuestion(0x192);
                }
                return;
            }

            System.out.println(" handleMenuInput  ");
            handleMenuScreenInput();


        }
    }


    private void initPages() {
        openCassetor(-1);
        pageIndex = 0;
        // Allocated only once, so computed page starts persist between visits. Entry 0 is always
        // 0, and -1 marks a start that layoutEntries has not yet computed.
        if (pageStartIndex == null) {
            pageStartIndex = new int[30];
            pageStartIndex[0] = 0;
            for (int i = 1; i < 30; i++) {
                pageStartIndex[i] = -1;
            }
        }
    }

    private void handlePageInput() {
        if (isJustPressed(2304)) {
            pageIndex++;
            // Moving forward reads a start stored when the previous page was laid out.
            // layoutEntries(false) then computes the following start without drawing.
            selectedItem = pageStartIndex[pageIndex];
            layoutEntries(false);
            // A step past the last page is undone and the selection clamped to its final index.
            if (selectedItem >= 121 + (pageStarts.length - 1) * ((320 - hud.getFrameHeight(1) - rendererSlots[SPR_ARROW].getFrameHeight(15) - hud.getFrameHeight(0) - 15 + 0) / (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing))) {
                selectedItem = 121 + (pageStarts.length - 1) * ((320 - hud.getFrameHeight(1) - rendererSlots[SPR_ARROW].getFrameHeight(15) - hud.getFrameHeight(0) - 15 + 0) / (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing)) - 1;
                pageIndex--;
            }
        } else if (isJustPressed(1028)) {
            pageIndex--;
            if (pageIndex < 0) {
                pageIndex = 0;
            }
            selectedItem = pageStartIndex[pageIndex];
        }
    }

    private void drawPage(int page) {
        int y = hud.getFrameHeight(0) - 15 + 20;
        drawLine(1, getString(pageTitleIds[page]), 120, y, 17);
        y += rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing;
        String text = "";
        for (int stringId = pageStarts[page]; stringId < pageStarts[page + 1]; stringId++) {
            text += getString(stringId) + " ";
        }
        rendererSlots[0].wrapText(text, 238, 320);
        drawWrappedParagraph(0, text, 120, y, 240, rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing << 1, 0, 17);
    }

    // Lays out the entries of the current page and, on first visit, records where the next page starts.
    private void layoutEntries(boolean shouldDraw) {
        if (selectedItem + 120 < 241) {
            int y = hud.getFrameHeight(0) - 15 + 20;
            int endIndex = 0;
            int index = selectedItem;
            // Entries are string ids 120 to 240. The loop stops at the first entry whose wrapped
            // lines would reach the bottom of the content area.
            while ((y < hud.getFrameHeight(0) - 15 + (320 - hud.getFrameHeight(1) - rendererSlots[SPR_ARROW].getFrameHeight(15) - hud.getFrameHeight(0) - 15 + 0)) && (index + 120) < 241) {
                String text = getExpandedString(index + 120);
                short[] result = rendererSlots[0].wrapText(text, 230, rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing << 1);
                if ((y + result[0] * (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing)) >= (hud.getFrameHeight(0) - 15 + (320 - hud.getFrameHeight(1) - rendererSlots[SPR_ARROW].getFrameHeight(15) - hud.getFrameHeight(0) - 15 + 0))) {
                    endIndex = index;
                    break;
                }
                // While drawing, entries from the next page's start onward are skipped, so a page
                // shows only its own entries.
                if (shouldDraw && index < pageStartIndex[pageIndex + 1]) {
                    rendererSlots[0].drawWrappedText(text, result, 120, y, 0, 4, 17);
                }
                y += result[0] * (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing);
                index++;
            }
            // The next page's start is only unknown on the first visit to this page; after that
            // the stored value is reused.
            if (pageStartIndex[pageIndex + 1] == -1) {
                // Entries of length 1 or less act as separators. The new page starts just after
                // the nearest separator at or before the overflowing entry.
                while (getString(index + 120).length() > 1) {
                    index--;
                }
                if (getString(index + 120).length() <= 1) {
                    index++;
                }
                pageStartIndex[pageIndex + 1] = index;
                // If that backs up to this page's own start, or would drop more than two entries,
                // the page breaks at the overflowing entry instead.
                if (pageStartIndex[pageIndex] == pageStartIndex[pageIndex + 1] || endIndex - index > 2) {
                    pageStartIndex[pageIndex + 1] = endIndex;
                }
            }
        } else {
            // Positions beyond 241 index fixed-length pages. The page number is the offset divided
            // by the number of lines that fit, which is the content height over the line step.
            if (shouldDraw) {
                drawPage((selectedItem + 120 - 241) / ((320 - hud.getFrameHeight(1) - rendererSlots[SPR_ARROW].getFrameHeight(15) - hud.getFrameHeight(0) - 15 + 0) / (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing)));
            }
            if (pageStartIndex[pageIndex + 1] == -1) {
                pageStartIndex[pageIndex + 1] = pageStartIndex[pageIndex] + (320 - hud.getFrameHeight(1) - rendererSlots[SPR_ARROW].getFrameHeight(15) - hud.getFrameHeight(0) - 15 + 0) / (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing);
            }
        }
        drawPageArrows();
    }

    private void drawPageArrows() {
        if (selectedItem != 0) {
            rendererSlots[SPR_ARROW].draw(13 + animFrame, 120, hud.getFrameHeight(0) - 15 - rendererSlots[SPR_ARROW].getFrameHeight(13) + 20, 0);
        }
        // The down arrow shows on every page before the last, and the up arrow on every page but
        // the first.
        if (selectedItem < 121 + ((pageStarts.length - 2) * ((320 - hud.getFrameHeight(1) - rendererSlots[SPR_ARROW].getFrameHeight(15) - hud.getFrameHeight(0) - 15 + 0) / (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing)))) {
            rendererSlots[SPR_ARROW].draw(15 + animFrame, 120, (320 - hud.getFrameHeight(1) - rendererSlots[SPR_ARROW].getFrameHeight(15) + 0), 0);
        }
    }

    private void openHelpMenu() {
        helpIndex = 0;
        openCassetor(-1);
    }

    private static void changeHelpPage() {

        if (isJustPressed(8256) || isJustPressed(64)) {
            helpIndex++;
            // helpIndex cycles through 0..2 in both directions.
            if (helpIndex == 3) {
                helpIndex = 0;
            }
        } else if (isJustPressed(4112) || isJustPressed(16)) {
            helpIndex--;
            if (helpIndex == -1) {
                helpIndex = 2;
            }
        }
    }

    private void drawHelpMenu() {
        drawHelpPage();
    }


    private void handleOptionsSelect() {
        System.out.println("handleMenuOptionsValidActions");
        if (selectedItem == 3) {
            // Item 3 acts only when dirty is set and no question is open, matching the rule that
            // it is shown only when dirty.
            if (!dirty || askState == ASK_QUESTION || askState == ASK_NO_QUESTION) {
                return;
            }
            openAskPrompt(2);
            return;
        }
        if (selectedItem == 2) {
            languageIndex++;
            // languageIndex cycles through 0..6, which in drawOptionsMenu selects label string 9 +
            // languageIndex.
            if (languageIndex >= 7) {
                languageIndex = 0;
            }
            // `1 << 0 + 2 * languageIndex` parses as 1 << (2 * languageIndex), so each
            // languageIndex selects two adjacent chunks. For languageIndex 1 the mask is bits 2 and
            // 3, which is 12. Both chunks are taken before the resource is released.
            loadResource(STRING_PACK_PATH, 1 << 0 + 2 * languageIndex | 1 << 1 + 2 * languageIndex);
            setTextBank(0, takeChunk(0 + 2 * languageIndex), takeChunk(1 + 2 * languageIndex));
            releaseResources();
            return;
        }
        if (selectedItem == 0) {
            System.out.println("OPT_SOUND_IDX");
            soundEnabled = !soundEnabled;
            if (soundEnabled) {
                loadSoundData(0xb);

                playSound(11);
                queuePendingSound(0, 0xb);
            } else {
                stopSound();
            }
        } else if (selectedItem == 1) {
            canVibrate = !canVibrate;
            // A 100 pulse is given only on switching vibration on, as feedback.
            if (canVibrate) {
                vibrateDevice(100);
            }
        }
    }

    private static void moveOptionSelection() {
        if (isJustPressed(2304)) {
            selectedItem++;
            // Item 3 is skipped unless dirty. Moving down from 2 then goes to 4 and wraps to 0,
            // and moving up from 0 wraps to 2 instead of 3.
            if (!dirty && selectedItem == 3) {
                selectedItem++;
            }
            if (selectedItem >= 4) {
                selectedItem = 0;
                return;
            }
        } else if (isJustPressed(1028)) {
            selectedItem--;
            if (!dirty && selectedItem == 3) {
                selectedItem--;
            }
            if (selectedItem < 0) {
                if (dirty) {
                    selectedItem = 3;
                    return;
                } else {
                    selectedItem = 2;
                }
            }
        }
    }

    private void drawOptionsMenu() {
        int centerX = 120;
        int rowStep = rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2;


        // Parses as (160 - 4 * rowStep) >> 1, which centres the four rows vertically in 160. Rows 0, 2
        // and 3 are then shifted by -30, +30 and +60.
        int topOffset = 160 - (4 * rowStep) >> 1 ;
        String label = null;
        if (soundEnabled) {
            label = getString(420) + " " + getString(423);
        } else {
            label = getString(420) + " " + getString(424);
        }
        if (selectedItem == 0) {
            drawFontText(1, rendererSlots[1], label, centerX, (0 * rowStep) + (hud.getFrameHeight(0) - 15) + topOffset - 20 - 10, 17);
            {
                drawSelectionMarker(label, (0 * rowStep) + (hud.getFrameHeight(0) - 15) + topOffset - 20 - 10);
            }

        } else {
            drawFontText(0, rendererSlots[1], label, centerX, (0 * rowStep) + (hud.getFrameHeight(0) - 15) + topOffset - 20 - 10, 17);
        }
        if (canVibrate) {
            label = getString(421) + " " + getString(423);
        } else {
            label = getString(421) + " " + getString(424);
        }
        if ((selectedItem ) == 1) {
            drawFontText(1, rendererSlots[1], label, centerX, (1 * rowStep) + (hud.getFrameHeight(0) - 15) + topOffset, 17);
            {
                drawSelectionMarker(label, (1 * rowStep) + (hud.getFrameHeight(0) - 15) + topOffset);
            }
        } else {
            drawFontText(0, rendererSlots[1], label, centerX, (1 * rowStep) + (hud.getFrameHeight(0) - 15) + topOffset, 17);
        }

        getString(419);
        label = getString(9 + languageIndex);
        if ((selectedItem ) == 2) {
            drawFontText(1, rendererSlots[1], label, centerX, (2 * rowStep) + (hud.getFrameHeight(0) - 15) + topOffset + 30, 17);
            {
                drawSelectionMarker(label, (2 * rowStep) + (hud.getFrameHeight(0) - 15) + topOffset + 30);
            }
        } else {
            drawFontText(0, rendererSlots[1], label, centerX, (2 * rowStep) + (hud.getFrameHeight(0) - 15) + topOffset + 30, 17);
        }

           label = getString(422);
        if ((selectedItem ) == 3) {
            drawFontText(1, rendererSlots[1], label, centerX, (3 * rowStep) + (hud.getFrameHeight(0) - 15) + topOffset + (2 * 30), 17);
            {
                drawSelectionMarker(label, (3 * rowStep) + (hud.getFrameHeight(0) - 15) + topOffset + (2 * 30));
            }
        } else if (dirty) {
            drawFontText(0, rendererSlots[1], label, centerX, (3 * rowStep) + (hud.getFrameHeight(0) - 15) + topOffset + (2 * 30), 17);
        }
    }

    private void drawSelectionMarker(String text, int y) {
        if (askState == ASK_QUESTION || askState == ASK_NO_QUESTION) {
            return;
        }
        // The marker sits left of the centred text, as in the language menu, on the middle of
        // the line drawn from its top at y.
        rendererSlots[SPR_ARROW].draw(3 + animFrame, (240 - measureTextWidth(text, rendererSlots[1]) >> 1) - (rendererSlots[1].getLineHeight() + rendererSlots[1].lineSpacing >> 2), y + (rendererSlots[1].getLineHeight() >> 1), 0);
    }

    private void handleResultsInput() {
        updatePhase();
        if (isJustPressed(8256) || isJustPressed(4112)) {
            // Both keys toggle between the two choices, 0 and 1.
            selectedItem = (selectedItem + 1) & 1;
        }
    }


    // Phase 0 waits, phase 1 counts the remaining bonus into the total, phase 2 is done.
    private void updatePhase() {
        switch (bonusPhase) {
            case 0:
                // Phase 0 only lasts until 1200 of accumulated frameDelta have passed.
                cashCountDelayTimer += (int) frameDelta;
                if (cashCountDelayTimer >= 1200) {
                    currentSound = -1;
                    bonusPhase = 1;
                }
                return;
            case 1:
                if (pendingCash <= 0) {
                    return;
                }
                cashCountDelayTimer = 0;
                int divisor = 1000000;
                // Any remainder of at least 1 finds a divisor by divisor == 1 at the latest, so the
                // loop always returns before divisor reaches 0.
                do {
                    if (divisor <= 0) {
                        break;
                    }
                    if ((pendingCash / divisor) >= 1) {
                        if (divisor != 1) {
                            divisor >>= 2;
                        }
                        bankedCash += divisor;
                        pendingCash -= divisor;
                        if (pendingCash == 0) {
                            pendingCash = 0;
                            bonusPhase = 2;
                            playSound(14);
                        }
                        return;
                    }
                    divisor /= 10;
                } while (true);
                break;
        }
    }

    private void drawStatsPanel() {
        int rowY = 0;


        drawFontText(0, rendererSlots[1], getString(313), 7, hud.getFrameHeight(0) - 15 + rowY, 0);
        // A failTimeMs of -1 marks a full result. It shows 100% plus the count, score and
        // bonus rows, and hides the Retry choice.
        if (failTimeMs == -1L) {
            drawFontText(1, rendererSlots[1], "100%", 233, hud.getFrameHeight(0) - 15 + rowY, 24);
        } else if (careerMode) {
            // The product is taken in long to keep failTimeMs * 100 from overflowing. With
            // failTimeMs 97500 and target 195000 this shows 50%.
            drawFontText(1, rendererSlots[1], "" + (failTimeMs * 100L / LEVEL_DATA[levelIndex * ENTRY_FIELDS + 2]) + "%", 233, hud.getFrameHeight(0) - 15 + rowY, 24);
        } else {
            // Outside career mode the target is the speedTable entry for freePlaySongIndex.
            drawFontText(1, rendererSlots[1], "" + (failTimeMs * 100L / speedTable[freePlaySongIndex]) + "%", 233, hud.getFrameHeight(0) - 15 + rowY, 24);
        }



        rowY += (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2);


        if (failTimeMs == -1L) {
            drawFontText(0, rendererSlots[1], getString(314), 7, hud.getFrameHeight(0) - 15 + rowY, 0);
            drawFontText(1, rendererSlots[1], "" + notesHit + "/" + totalCount, 233, hud.getFrameHeight(0) - 15 + rowY, 24);
        }
        rowY += rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2;


        if (failTimeMs == -1L) {
            drawFontText(0, rendererSlots[1], getString(315), 7, hud.getFrameHeight(0) - 15 + rowY, 0);
            drawFontText(1, rendererSlots[1], "" + perfectHits + "/" + notesHit + "", 233, hud.getFrameHeight(0) - 15 + rowY, 24);
        }
        rowY += rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2;


        drawFontText(0, rendererSlots[1], getString(316), 7, hud.getFrameHeight(0) - 15 + rowY, 0);


        drawFontText(1, rendererSlots[1], "" + ((100 * perfectHits) / totalCount) + "%", 233, hud.getFrameHeight(0) - 15 + rowY, 24);

        rowY += rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2 << 1;



        // The rows below appear step by step: score and bonus from phase 1, then the choice or
        // rating from phase 2.
        if (bonusPhase < 1) {
            return;
        }

        if (failTimeMs == -1L) {
            drawFontText(0, rendererSlots[1], getString(317), 7, hud.getFrameHeight(0) - 15 + rowY, 0);
            drawFontText(1, rendererSlots[1], formatNumber(songCash), 233, hud.getFrameHeight(0) - 15 + rowY, 24);
        }
        rowY += rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2;
        if (failTimeMs == -1L) {
            drawFontText(0, rendererSlots[1], getString(403), 7, hud.getFrameHeight(0) - 15 + rowY, 0);
            drawFontText(1, rendererSlots[1], formatNumber(bankedCash), 233, hud.getFrameHeight(0) - 15 + rowY, 24);
        }




        if (bonusPhase < 2) {
            return;
        }

        if (failTimeMs != -1L) {
            rowY += 0;

            drawFontText(0, rendererSlots[1], getString(319), 120, hud.getFrameHeight(0) - 15 + rowY, 17);


            rowY += (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2 << 1);



            if (selectedItem == 0) {

                drawFontText(1, rendererSlots[1], getString(310), 60, hud.getFrameHeight(0) - 15 + rowY, 3);
                drawFontText(0, rendererSlots[1], getString(311), 180, hud.getFrameHeight(0) - 15 + rowY, 3);

            } else {

                drawFontText(0, rendererSlots[1], getString(310), 60, hud.getFrameHeight(0) - 15 + rowY, 3);
                drawFontText(1, rendererSlots[1], getString(311), 180, hud.getFrameHeight(0) - 15 + rowY, 3);

            }
            return;
        }

        // The rating, string 320 + resultRatingIndex, waits until the whole bonus has been counted in.
        if (pendingCash != 0) {
            return;
        }

        rowY += rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2 + (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2 >> 1);
        drawFontText(0, rendererSlots[1], getString(318), 7, hud.getFrameHeight(0) - 15 + rowY, 0);
        drawFontText(1, rendererSlots[1], getString(320 + resultRatingIndex), 233, hud.getFrameHeight(0) - 15 + rowY, 24);

    }

    private void drawSelector() {
        if (failTimeMs == -1L) {
            return;
        }
        // Eight row steps put the cursors on the choice row that drawStatsPanel draws after its
        // title. Both positions must change together.
        int y = (0 + (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2 << 2)) + ((rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2) << 1) + ((rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2) << 1);
        y += hud.getFrameHeight(0) - 15 - 0;
        y += 0;
        int x = 60;

        if (selectedItem == 0) {
            x = 60;

        } else {
            x = 180;
        }
        // The cursors sit either side of the chosen label, centred at x 60 or 180 as in
        // drawStatsPanel.
        rendererSlots[SPR_ARROW].draw(3 + animFrame, x - (rendererSlots[SPR_ARROW].getFrameWidth(3) << 1), y, 0);
        rendererSlots[SPR_ARROW].draw(5 + animFrame, x + (rendererSlots[SPR_ARROW].getFrameWidth(5) << 1), y, 0);

    }


    public static int selectionIndex = 0;
    public static final int[] ANIM_DELAYS = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    public static long frameStartTime;
    public int tick = 0;
    public static int cursorY;
    public static int laneIndex;
    public static int layoutY;
    public static int loadMode;
    public static Renderer laneButtons;
    public Renderer[] animLayers;
    public int lastCombo;
    public int shakeOffset;
    public int[] laneHitAnims;
    public int[] rawChart;
    public int[] noteStarts;
    public int[] chartEvents;
    public int nextState;
    public int stateTimer;
    public int revealFrame;
    public int revealStep;
    public static int introStep;
    public int tipPage;
    public int tipIndex;
    public int tipPending;
    public static long gameTimeMs;
    public byte[] heldHitTypes;
    public int hudX;
    public int hudY;
    public int hudHeight;
    public int flashTimer;
    public int flashFrame = 0;
    public int bonusFrame;
    public int bonusStep;
    public int effectStep;
    public static int comboBonus;
    public static int rowOffset;
    public int pulseTimer;
    public int pulseFrame;
    public int edgeLanesEnabled;
    public int loadCounter;
    public int bannerTextId;
    public static int cassetorLineCount;
    public static int cassetorFirstLine;
    public static int bonusCount;
    public static int flashLane;
    public static int flashTicks;
    public int menuCursor;
    public int menuStep = 1;
    public static int bonusState;
    public static int bonusTick;
    public int effectIndex;

    private void loadChart() {
        openResource("/d4");
        int chartId;
        int eventsId;
        if (careerMode) {
            chartId = levelIndex + 11;
            eventsId = LEVEL_DATA[levelIndex * ENTRY_FIELDS + 0];
        } else {
            chartId = 56 + freePlaySongIndex + difficulty * 8;
            eventsId = freePlaySongIndex;
        }
        rawChart = readIntTable(chartId, true);
        // Each note is three ints: start, lane, length. A remainder of one or two ints is ignored.
        noteCount = rawChart.length / 3;
        noteStarts = new int[noteCount];
        noteLanes = new int[noteCount];
        noteLengths = new int[noteCount];
        for (int i = 0; i < noteCount; i++) {
            noteStarts[i] = rawChart[i * 3];
            noteLanes[i] = rawChart[i * 3 + 1];
            noteLengths[i] = rawChart[i * 3 + 2];
        }
        // Released once split; only the three note arrays are used from here on.
        rawChart = null;
        chartEvents = readIntTable(eventsId, true);
        releaseResources();
        // Drop notes that lie inside an earlier hold, trim overlapping holds and compact the arrays in place
        int prev;
        // Entries with a lane above 4 are never used as the reference hold and never dropped. Both
        // scans need at least two entries with lane 0 to 4, or they run past the array.
        for (prev = 0; noteLanes[prev] > 4; prev++) {}
        int cur;
        for (cur = prev + 1; noteLanes[cur] > 4; cur++) {}
        // Everything before the second note stays where it is, so out starts level with cur and
        // only falls behind it once a note is dropped.
        int out = cur;
        for (; cur < noteCount; cur++) {
            if (noteLanes[cur] <= 4) {
                // A note that starts and ends within the previous hold is skipped before the copy,
                // so it leaves no entry.
                if (noteStarts[prev] <= noteStarts[cur] && noteStarts[prev] + noteLengths[prev] >= noteStarts[cur] + noteLengths[cur]) {
                    continue;
                }
                // A note that starts inside the previous hold but ends later is kept, and the two
                // are trimmed apart.
                if (noteStarts[prev] <= noteStarts[cur] && noteStarts[cur] < noteStarts[prev] + noteLengths[prev]) {
                    int gap;
                    // Close starts keep the earlier hold at 301 and push the later one past it.
                    // For example, prev at 1000 and cur at 1200 with length 800 give a gap of 200,
                    // so prev gets length 301 and cur becomes 1302 with length 698, still ending
                    // at 2000.
                    if ((gap = noteStarts[cur] - noteStarts[prev]) <= 300) {
                        // out + prev - cur is prev's index moved back by cur - out, the number of
                        // entries dropped so far.
                        noteLengths[out + prev - cur] = 301;
                        noteStarts[cur] += 302 - gap;
                        noteLengths[cur] -= 302 - gap;
                    } else {
                        // Wider gaps cut the earlier hold so it ends where the later one starts; a
                        // gap of 400 gives it length 400.
                        noteLengths[out + prev - cur] = gap;
                    }
                }
                // Only a kept note becomes the reference, so later notes are compared against the
                // last surviving hold.
                prev = cur;
            }
            noteStarts[out] = noteStarts[cur];
            noteLanes[out] = noteLanes[cur];
            noteLengths[out] = noteLengths[cur];
            out++;
        }
        noteCount = out;
    }

    private void releaseChart() {
        noteStarts = null;
        noteLanes = null;
        noteLengths = null;
        chartEvents = null;
    }

    /**
     * Loads incrementally: one step per call, returning the next step number. Steps with no case
     * only advance. Every openResource is closed by a later step before the next one opens, so the
     * steps must run in order because reads go to the open resource.
     */
    private int stepLoad(int step) {
        switch (step) {
            case 0:
                {
                    initBuffers();
                    // The backdrop is drawn once into bufferGraphics[0]. Both screenGraphics and
                    // the Renderer target are swapped and then restored, so later drawing still
                    // reaches the screen.
                    Graphics saved = screenGraphics;
                    screenGraphics = bufferGraphics[0];
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    Renderer.setGraphics(screenGraphics);
                    rendererSlots[IMG_BG].draw(0, 120, 160, 0);
                    Renderer.setGraphics(saved);
                    // rendererSlots[IMG_BG] is dropped after this single use.
                    rendererSlots[IMG_BG] = null;
                    screenGraphics = saved;
                    backgroundReady = true;
                    break;
                }
            case 2:
                loadChart();
                break;
            case 3:
                openResource("/d1");
                break;
            case 4:
                rendererSlots[5] = new Renderer();
                rendererSlots[5].load(takeChunk(0), 0);
                laneButtons = new Renderer();
                laneButtons.load(takeChunk(1), 0);
                break;
            case 5:
                rendererSlots[7] = new Renderer();
                rendererSlots[7].load(takeChunk(3), 0);
                rendererSlots[8] = new Renderer();
                rendererSlots[8].load(takeChunk(4), 0);
                break;
            case 6:
                rendererSlots[6] = new Renderer();
                rendererSlots[6].load(takeChunk(5), 0);
                releaseResources();
                break;
            case 7:
                openResource("/d0");
                break;
            case 8:
                rendererSlots[1] = new Renderer();
                rendererSlots[2] = new Renderer();
                chunkData = takeChunk(0);
                rendererSlots[1].load(takeChunk(2), 0);
                Renderer.loadFontMap(chunkData);
                rendererSlots[2].load(takeChunk(3), 0);
                Renderer.loadFontMap(chunkData);
                rendererSlots[2].lineSpacing = 3;
                releaseResources();
                break;
            case 9:
                for (int i = 0; i < rendererSlots[2].paletteCount; i++) {
                    rendererSlots[2].decodeFrames(i, 0, -1, -1);
                }
                rendererSlots[2].finishLoading();
                // The last frame of rendererSlots[1] is left undecoded.
                for (int i = 0; i < rendererSlots[1].paletteCount - 1; i++) {
                    rendererSlots[1].decodeFrames(i, 0, -1, -1);
                }
                rendererSlots[1].finishLoading();
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                // Each of these seven steps decodes one seventh of the frames
                for (int i = rendererSlots[5].paletteCount * (step - 10) / 7; i < rendererSlots[5].paletteCount * (step - 9) / 7; i++) {
                    // The second-to-last frame decodes only part 8, and the last frame is skipped.
                    if (i == rendererSlots[5].paletteCount - 2) {
                        rendererSlots[5].decodeFrames(i, 8, 8, -1);
                    } else if (i != rendererSlots[5].paletteCount - 1) {
                        rendererSlots[5].decodeFrames(i, 0, 21, -1);
                        rendererSlots[5].decodeFrames(i, 24, 29, -1);
                        rendererSlots[5].decodeFrames(i, 30, 32, -1);
                        rendererSlots[5].decodeFrames(i, 33, -1, -1);
                    }
                }
                for (int i = 0; i < laneButtons.paletteCount; i++) {
                    if (i < 5) {
                        for (int j = 0; j < 2; j++) {
                            laneButtons.decodeFrames(i, j, j, -1);
                        }
                        laneButtons.decodeFrames(i, i + 2, i + 2, -1);
                    } else {
                        laneButtons.decodeFrames(i, 0, -1, -1);
                    }
                }
                laneButtons.finishLoading();
                break;
            case 17:
                rendererSlots[5].finishLoading();
                break;
            case 18:
            case 19:
            case 20:
                for (int i = 0; i < rendererSlots[6].paletteCount; i++) {
                    if (i < 5) {
                        rendererSlots[6].decodeFrames(i, animOffsetsX[i], animOffsetsY[i], -1);
                    } else {
                        rendererSlots[6].decodeFrames(i, 0, -1, -1);
                    }
                }
                break;
            case 21:
                rendererSlots[6].finishLoading();
                for (int i = 0; i < 4; i++) {
                    rendererSlots[7].decodeFrames(0, i, i, -1);
                }
                break;
            case 22:
                for (int i = 0; i < rendererSlots[7].paletteCount; i++) {
                    for (int j = 4; j < 8; j++) {
                        rendererSlots[7].decodeFrames(i, j, j, -1);
                    }
                }
                rendererSlots[7].finishLoading();
                break;
            case 23:
                rendererSlots[8].decodeFrames(0, 0, -1, -1);
                rendererSlots[8].finishLoading();
                laneHitAnims = new int[4];
                break;
            case 24:
                openResource("/d2");
                break;
            case 25:
                {
                    animLayers = new Renderer[2];
                    for (int i = 0; i < animLayers.length; i++) {
                        animLayers[i] = new Renderer();
                        animLayers[i].load(takeChunk(1 + i), 0);
                        animLayers[i].decodeFrames(0, 0, -1, -1);
                        animLayers[i].finishLoading();
                    }
                    releaseResources();
                    break;
                }
            case 26:
                openResource("/d1");
                break;
            case 27:
                rendererSlots[12] = new Renderer();
                // The skin picks the entry, at 8 + skin.
                rendererSlots[12].load(takeChunk(8 + (careerMode ? singerIndex : freeSkin)), 0);
                break;
            case 28:
                rendererSlots[12].decodeFrames(0, 0, -1, -1);
                rendererSlots[12].finishLoading();
                break;
            case 29:
                rendererSlots[10] = new Renderer();
                rendererSlots[10].load(takeChunk(6), 0);
                break;
            case 30:
                rendererSlots[10].decodeFrames(0, 0, -1, -1);
                rendererSlots[10].finishLoading();
                break;
            case 31:
                rendererSlots[11] = new Renderer();
                rendererSlots[11].load(takeChunk(7), 0);
                break;
            case 32:
                rendererSlots[11].decodeFrames(0, 0, -1, -1);
                rendererSlots[11].finishLoading();
                break;
            case 33:
                rendererSlots[14] = new Renderer();
                rendererSlots[14].load(takeChunk(14), 0);
                break;
            case 34:
                rendererSlots[14].decodeFrames(0, 0, -1, -1);
                rendererSlots[14].finishLoading();
                break;
            case 35:
                rendererSlots[13] = new Renderer();
                rendererSlots[13].load(takeChunk(13), 0);
                break;
            case 36:
                rendererSlots[13].decodeFrames(0, 0, -1, -1);
                rendererSlots[13].finishLoading();
                break;
            case 38:
                releaseResources();
                if (loadMode == 0) {
                    createWaveImage();
                }
                break;
            case 39:
                openResource("/d6");
                break;
            case 40:
                {
                    // Each stage has three layer chunks starting at stage * 3, so stage 2 reads
                    // chunks 6, 7 and 8. They are kept for both parses in steps 46 and 48.
                    int firstChunk = (careerMode ? LEVEL_DATA[levelIndex * ENTRY_FIELDS + 3] : freePlayStageIndex) * 3 + 0;
                    for (int i = 0; i < 3; i++) {
                        rawLayerData[i] = takeChunk(firstChunk + i);
                    }
                    releaseResources();
                    break;
                }
            case 41:
                openResource("/d3");
                break;
            case 42:
            case 43:
            case 44:
                {
                    int stageId = careerMode ? LEVEL_DATA[levelIndex * ENTRY_FIELDS + 3] : freePlayStageIndex;
                    int first = BOARD_ROW_STARTS[stageId];
                    // The last stage runs up to entry 38. For example, stage 1 covers entries 9 to
                    // 17, three per step, into slots 16 to 24.
                    int end = stageId < BOARD_ROW_STARTS.length - 1 ? BOARD_ROW_STARTS[stageId + 1] : 38;
                    // Each of these three steps loads one third of the stage's images
                    for (int i = first + (end - first) * (step - 42) / 3; i < first + (end - first) * (step - 41) / 3; i++) {
                        // Stage images always start at slot 16, whatever the stage.
                        int slot = 16 + i - first;
                        rendererSlots[slot] = new Renderer();
                        rendererSlots[slot].load(takeChunk(i), 0);
                        rendererSlots[slot].decodeFrames(0, 0, -1, -1);
                        rendererSlots[slot].finishLoading();
                    }
                    break;
                }
            case 45:
                releaseResources();
                break;
            case 46:
                // -1 clears the stored layer key before the first parse.
                lastLayerKey = -1;
                stageIndex = careerMode ? LEVEL_DATA[levelIndex * ENTRY_FIELDS + 3] : freePlayStageIndex;
                for (int i = 0; i < 3; i++) {
                    parsingLayerIndex = i;
                    layerSprites[i] = parseLayer(rawLayerData[i], false);
                    // spriteCacheCount is read straight after each parse, so each layer keeps its own
                    // height.
                    layerCounts[i] = spriteCacheCount;
                }
                openResource("/d2");
                break;
            case 47:
                {
                    int[] tint = {0, 50, 1, 50, 2, 50, 3, 50, 4, 50};
                    backgroundPanel = new Renderer();
                    backgroundPanel.load(takeChunk(0), 0);
                    // The tint is on only while panel decodes and is switched off before anything
                    // else loads.
                    Renderer.setTint(true, tint);
                    backgroundPanel.decodeFrames(0, 0, -1, -1);
                    Renderer.setTint(false, null);
                    backgroundPanel.finishLoading();
                    releaseResources();
                    break;
                }
            case 48:
                for (int i = 0; i < 3; i++) {
                    parsingLayerIndex = i;
                    singerLayerSprites[i] = parseLayer(rawLayerData[i], true);
                    singerLayerCounts[i] = spriteCacheCount;
                }
                break;
            case 49:
                if (careerMode) {
                    loadSoundData(LEVEL_DATA[levelIndex * ENTRY_FIELDS + 0]);
                    preparePlayer(LEVEL_DATA[levelIndex * ENTRY_FIELDS + 0]);
                    break;
                }
                loadSoundData(freePlaySongIndex);
                preparePlayer(freePlaySongIndex);
                break;
            case 50:
                initGame();
                break;
            case 51:
                {
                    System.currentTimeMillis();
                    resetClock();
                    resetInput();
                    break;
                }
            case 52:
                // Last step: stay here
                step--;
                break;
            default:
                break;
        }
        step++;
        return step;
    }

    // Both layer buffers are drawn anew for the level about to load.
    private static void initBuffers() {
        bufferDirty[0] = true;
        bufferDirty[1] = true;
        lastLayerKey = -1;
    }

    // Restarts frame timing, so the time spent loading or ending is not counted as one frame.
    private static void resetClock() {
        lastTickTime = System.currentTimeMillis();
        frameDelta = 0L;
    }

    private void releaseLevelResources() {
        rendererSlots[1] = null;
        rendererSlots[5] = null;
        rendererSlots[7] = null;
        rendererSlots[8] = null;
        rendererSlots[6] = null;
        rendererSlots[1] = null;
        rendererSlots[2] = null;
        animLayers = null;
        laneButtons = null;
        releaseSprites();
        releaseGameplayData();
        releaseTitleSprites();
        if (isPlayerBusy()) {
            stopCurrentSound();
            closeCurrentSound();
        }
        releaseSongSounds();
        boardActive = false;
        loadingSongName = null;
    }

    private void renderFrame() {
        screenGraphics.setClip(0, 0, 240, 320);
        drawBackground();
        drawTrack();
        // Only the notes are shaken. translate is cumulative on the Graphics, so removeShake must
        // follow before anything else is drawn.
        applyShake();
        drawNotes(true);
        removeShake();
        // Both off-screen buffers are redrawn once, then the flag is cleared until the next
        // request.
        if (needsRedraw) {
            for (int i = 0; i < 2; i++) {
                Renderer.setGraphics(bufferGraphics[i]);
                drawStreakCounter();
            }
            Renderer.setGraphics(screenGraphics);
            needsRedraw = false;
        }
        drawFrame();
        drawEffects();
        drawLaneLabels();
        drawCombo();
        drawScore();
        drawProgress();
        // && binds tighter than ||, so the exit curtain is always drawn in state 5 but in state 4
        // only at sub-state 6.
        if (songEndPhase == 6 && gameState == 4 || gameState == 5) {
            drawExitCurtain();
        }
        drawSoftKeys();
    }

    // Streak flash and label, power bar, then the rising feedback label, all over the stage.
    private void drawEffects() {
        drawHits();
        drawPowerMeter();
        drawFeedback();
    }

    private void drawLaneLabels() {
        for (int lane = -2; lane <= 2; lane++) {
            // The outer lanes -2 and 2 get labels only when edgeLanesEnabled is non-zero.
            if (hintsEnabled && boardActive && (edgeLanesEnabled != 0 || lane != -2 && lane != 2)) {
                drawLaneLabel(lane + 2);
            }
        }
    }

    private void startShake() {
        // Starting at 2, the offsets drawn are 2, -2, 1, -1, and then updateShake sets -20 and
        // shaking stops.
        shakeOffset = 2;
    }

    // -20 means no shake; otherwise the offset flips side and shrinks each step
    private void updateShake() {
        if (shakeOffset != -20) {
            shakeOffset = -shakeOffset;
            if (shakeOffset > 0) {
                shakeOffset--;
            }
            if (shakeOffset == 0) {
                shakeOffset = -20;
            }
        }
    }

    private void applyShake() {
        if (shakeOffset != -20) {
            screenGraphics.translate(shakeOffset, 0);
        }
    }

    private void removeShake() {
        if (shakeOffset != -20) {
            screenGraphics.translate(-shakeOffset, 0);
        }
    }

    private void endLevel() {
        gameState = 4;
        cycleIndex = -1;
        stopParticles();
        lastCombo = baseWidth;
        // With failTimeMs -1, playback stops now; otherwise sound 12 plays and stageEvent becomes 8.
        if (failTimeMs == -1L) {
            playSound(14);
            stopSound();
            resetClock();
        } else {
            playSound(12);
            stageEvent = 8;
        }
        subTimer = 0;
        if (tipIndex != -1) {
            tipPage = 3;
        }
        songEndPhase = 1;
    }

    /**
     * Sub-states: 1 waits up to 5000 ms, 2 shows the results once, 3 only holds the timer at zero,
     * 4 waits 5000 ms (2500 in a demo), 5 waits 1250 ms, and 6 returns to the menu after 1250 ms.
     * Key mask 16416 cuts each wait short.
     */
    private void updateGameState() {
        if (gameState == 5) {
            finishResults();
            return;
        }
        if (songEndPhase != 1) {
            updatePowerMode();
            updateLaneAnimations();
        }
        switch (songEndPhase) {
            case 1:
                subTimer += (int) frameDelta;
                if (subTimer <= 5000 && !isJustPressed(16416)) {
                    break;
                }
                songEndPhase = 2;
                return;
            case 2:
                initParticles();
                bannerTextId = -1;
                if (failTimeMs == -1L) {
                    stageEvent = 7;
                }
                songEndPhase = 3;
                return;
            case 3:
                subTimer = 0;
                return;
            case 4:
                {
                    isPlayerBusy();
                    subTimer += (int) frameDelta;
                    // A combo of zero ends the wait at once.
                    if (failTimeMs == -1L && subTimer >= 5000 || failTimeMs != -1L && subTimer >= 2500 || baseWidth == 0 || isJustPressed(16416)) {
                        if (failTimeMs == -1L) {
                            bannerTextId = 51;
                            songEndPhase = 5;
                            subTimer = 0;
                            return;
                        }
                        // A demo skips sub-state 5, and -1 makes the first frame of sub-state 6
                        // start one below zero.
                        subTimer = -1;
                        songEndPhase = 6;
                        return;
                    }
                    break;
                }
            case 5:
                subTimer += (int) frameDelta;
                if (subTimer <= 1250 && !isJustPressed(16416)) {
                    break;
                }
                songEndPhase = 6;
                bannerTextId = -1;
                subTimer = 0;
                return;
            case 6:
                // The check comes before the delta is added, so the exit happens one frame after
                // the 1250 ms mark.
                if (subTimer > 1250 || isJustPressed(16416)) {
                    returnToMenu();
                }
                subTimer += (int) frameDelta;
                break;
            default:
                break;
        }
    }

    private void finishResults() {
        tipsSeen = 1;
        if (!isPlayerBusy() && !isPlayerBusy()) {
            if (failTimeMs == -1L) {
                // levelProgress holds the best percentage of notes hit for each career level, then
                // the best songCash for each career level, then from 2 * levelCount the best
                // free-play songCash at difficulty * 8 + track.
                int levelCount = LEVEL_DATA.length / ENTRY_FIELDS;
                if (careerMode) {
                    // First clear of a level unlocks its reward
                    if (levelProgress[levelIndex] == 0 && LEVEL_DATA[levelIndex * ENTRY_FIELDS + 4] != -1 && (unlockMask & 1 << LEVEL_DATA[levelIndex * ENTRY_FIELDS + 4]) == 0) {
                        unlockMask |= 1 << LEVEL_DATA[levelIndex * ENTRY_FIELDS + 4];
                        newUnlock = true;
                    }
                    // The count is taken before this level's progress is written, so levelCount -
                    // 1 cleared levels means this clear completes the set.
                    if (levelProgress[levelIndex] == 0) {
                        int cleared = 0;
                        for (int i = 0; i < levelCount; i++) {
                            if (levelProgress[i] > 0) {
                                cleared++;
                            }
                        }
                        if (cleared == levelCount - 1) {
                            allLevelsCleared = true;
                        }
                    }
                    // Integer percentage: 45 of 60 notes gives 75. totalCount must not be zero.
                    // Stored values only ever rise.
                    if (levelProgress[levelIndex] < notesHit * 100 / totalCount) {
                        levelProgress[levelIndex] = notesHit * 100 / totalCount;
                    }
                    if (levelProgress[levelIndex + levelCount] < songCash) {
                        levelProgress[levelIndex + levelCount] = songCash;
                    }
                } else if (levelProgress[(levelCount << 1) + difficulty * 8 + freePlaySongIndex] < songCash) {
                    levelProgress[(levelCount << 1) + difficulty * 8 + freePlaySongIndex] = songCash;
                }
            }
            menuAfterLoading = 3;
            switchMode(7, -loadStep);
        } else {
            releaseSongSounds();
        }
        // Records are stored on both branches, whether or not the player was still busy.
        saveProgress();
    }

    private void setupIntroTips() {
        // Career levels listed in LEVEL_ROW_MAP always get their own tip. tipPage -1 with
        // tipPending is set only the first time any tip is seen.
        tipIndex = -1;
        tipPage = 0;
        if (careerMode) {
            for (int i = 0; i < LEVEL_ROW_MAP.length; i++) {
                if (LEVEL_ROW_MAP[i] == levelIndex) {
                    if (tipsSeen == 0) {
                        tipPage = -1;
                        tipPending = 1;
                    }
                    tipIndex = i;
                    tipsSeen = 1;
                    showTip();
                    return;
                }
            }
        }
        // Other levels and free play show tip 0 only if no tip has ever been seen.
        if (tipsSeen == 0) {
            tipPending = 1;
            tipPage = -1;
            tipIndex = 0;
            tipsSeen = 1;
            showTip();
        }
    }

    // A tip page starts its 3500 ms from now.
    private void showTip() {
        stateTimer = 0;
    }

    private void updateTips() {
        stateTimer += (int) frameDelta;
        // Each page stays up for 3500 ms; reaching page 4 ends the intro tips.
        if (stateTimer >= 3500) {
            tipPage++;
            stateTimer = 0;
            if (tipPage >= 4) {
                introStep = 2;
            }
        }
    }

    private void drawTip() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 80, 240, 56);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(0, 80, 239, 56);
        if (tipPage >= 4 && gameState == 1) {
            return;
        }
        // Page p uses string 57 + p.
        drawCenteredText(0, getString(57 + tipPage), 120, 108, 236, 52, 0);
        if (gameState == 1) {
            drawLine(0, getString(62), 120, 136 + (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing), 3);
        }
    }

    private void drawLaneButtons() {
        for (int lane = -2; lane <= 2; lane++) {
            int frame = lane + 2;
            drawX = 120;
            if (edgeLanesEnabled == 0 && (lane == -2 || lane == 2)) {
                laneButtons.setPalette(rendererSlots[5].paletteCount - 2);
                laneButtons.draw(frame, drawX, 165, 0);
            } else {
                laneButtons.setPalette(lane + 2);
                laneButtons.draw(frame, drawX, 165, 0);
            }
        }
    }

    private void drawLaneLabel(int lane) {
        if (gameState == 3) {
            return;
        }
        // Lane x runs 38, 79, 120, 161, 202 for lanes 0 to 4. (keyLayout + 1) & 1 adds 5 for even
        // layouts, so keyLayout 0 with lane 0 uses string 68.
        drawFontText(1, rendererSlots[1], getString(63 + lane + 5 * (keyLayout + 1 & 1)), 120 + (lane - 2) * 41, hitRowY - 5, 3);
    }

    private void updateIntro() {
        switch (introStep) {
            case 1:
                updateTips();
                renderFrame();
                drawTip();
                drawLaneButtons();
                if (!isHeld(32768) && !isJustPressed(16416)) {
                    break;
                }
                introStep = 2;
                return;
            case 2:
                playSound(14);
                revealFrame = 0;
                revealStep = 1;
                stateTimer = 0;
                introStep = 3;
                rendererSlots[1].lineSpacing = 0;
                renderFrame();
                return;
            case 3:
                renderFrame();
                return;
            case 4:
                stateTimer += (int) frameDelta;
                // revealFrame climbs from 0 to 5 one step per 100 ms, then revealStep flips to -1
                // and it falls back to -1, where it stops.
                if (revealFrame != -1 && stateTimer >= 100) {
                    revealFrame += revealStep;
                    if (revealFrame == 5) {
                        revealStep = -1;
                    }
                    stateTimer = 0;
                }
                updateFrame();
                renderFrame();
                drawCountdownMessages();
                break;
            default:
                break;
        }
    }

    private void drawIntroLaneButtons() {
        if (introStep == 4) {
            for (int lane = -2; lane <= 2; lane++) {
                int frame = lane + 2;
                int litFrame = lane + 2 + 5;
                // While climbing, lanes up to revealFrame show lit and the rest show nothing. On
                // the way down, unlit buttons reappear above it.
                if (revealFrame >= lane + 2) {
                    drawX = 120;
                    laneButtons.setPalette(lane + 2);
                    laneButtons.draw(litFrame, 120, 165, 0);
                } else if (revealStep == -1) {
                    drawX = 120;
                    if (edgeLanesEnabled == 0 && (lane == -2 || lane == 2)) {
                        laneButtons.setPalette(rendererSlots[5].paletteCount - 2);
                    } else {
                        laneButtons.setPalette(lane + 2);
                    }
                    laneButtons.draw(frame, drawX, 165, 0);
                }
            }
        }
    }

    private void resumeGame() {
        resetInput();
        for (int i = 0; i < 5; i++) {
            heldHitTypes[i] = 0;
        }
        // Music starts only for states 2 and 3 when sound is on. State 1 instead sets gameTimeMs
        // to -1500.
        if (nextState != 1) {
            if (soundEnabled && nextState < 4) {
                if (careerMode) {
                    queuePendingSound(0, LEVEL_DATA[levelIndex * ENTRY_FIELDS + 0]);
                } else {
                    queuePendingSound(0, freePlaySongIndex);
                }
                Thread.yield();
            }
        } else {
            gameTimeMs = -1500L;
            playSound(14);
        }
        setScreenState(4);
        // gameState changes last, after input, hold timers and soft keys have been reset.
        gameState = nextState;
    }

    // Key codes per lane, one row per key layout
    // Pairs of (step id, duration in ms)
    public static final int[] sectionStarts = {0, 9, 18, 29};
    public static int pendingState;
    public static int pendingParam;
    public static boolean optionFlag;
    public static int loopCount;
    public int optionValue = 0;
    public static int menuTop;
    public static int menuSize;
    public static int scrollX;
    public static int drawY;
    public static int menuOffset;
    public static int chunkOffset;
    public int missedLane;
    public int noteWidth;
    public int scaleFactor;
    public boolean freezeInput;
    public static boolean powerActive;
    public short[] laneGrid;
    public int[] pendingNotes;
    public byte[] hitMarks;
    public byte[] laneTimingWindow;
    public byte[] goodMarks;
    public byte[] perfectMarks;
    public int lateHits;
    public int earlyHits;
    public int missedNotes;
    public int edgeHits;
    public int bestStreak;
    public int meterLevel;
    public int comboMultiplier;
    public int powerMultiplier;
    public static int meterValue;
    public int meterProgress;
    public int powerMeter;
    public int powerTimer;
    public int labelFrame;
    public long cycleDeadline;
    public int cycleSpeedPct;
    public static boolean soundFinished;
    public static int hitType;
    public static int[] balanceTable;
    public int lowMeterBlinkCounter;
    public int meterStepWidth;
    public boolean comboBroken;
    public int pauseMenuRow;
    public int floatingLabelTimer;
    public int sideBannerFrames;
    public int labelKey;
    public int eventParam;
    public static int menuRows;
    public static int menuColumns;
    public static int boardSelection;
    public static int boardCount;
    public boolean missesIgnored;
    public int boardRow;
    public int boardPage;
    public static int creditsOffset;
    public static int creditsSpeed;

    private void updateGame() {

        if (gameMode != 8)
            return;

        if (initialState == -1) {
            setScreenState(4);
        }

        // The level is rebuilt on the first frame and after a pause, then the pause screen opens
        // unless it is already showing.
        if (canvasHidden || redrawPending) {
            System.gc();
            renderFrame();

            stopAndReleaseSongs();
            if (careerMode) {
                loadSoundData(LEVEL_DATA[levelIndex * ENTRY_FIELDS + 0]);
                preparePlayer(LEVEL_DATA[levelIndex * ENTRY_FIELDS + 0]);
            } else {
                loadSoundData(freePlaySongIndex);
                preparePlayer(freePlaySongIndex);
            }

            if (gameState != 3) {
                openPauseScreen();
            }
        }
        animTimer += (int) frameDelta;

        // animFrame toggles between 0 and 1 every 500 ms.
        if (animTimer >= (500)) {
            animFrame += 1;
            animFrame = animFrame & 1;
            animTimer = 0;
        }

        // While actionDelay is non-zero no state updates run, but the pause key below is still
        // checked.
        if (actionDelay == 0) {
            switch (gameState) {

                case 1:
                    updateIntro();
                    break;

                case 2:
                    updateFrame();
                    processLanes();
                    updateLaneAnimations();
                    updatePowerMode();
                    updateShake();
                    renderFrame();
                    animateParticles();
                    break;

                case 4:
                case 5:
                    updateGameState();
                    processLanes();
                    updateShake();
                    renderFrame();
                    drawBanner();

                    animateParticles();
                    if (tipPending == 1 && songEndPhase > 1 && songEndPhase <= 6) {
                        drawTip();
                    }

                    break;
                case 3:

                    switch (menuChoice) {
                        case 1:
                            renderFrame();
                            screenGraphics.setColor(0x580000);

                            // The panel height follows the menu size. With 4 rows and lineSpacing 2
                            // it is 10 * (4 + 4 - 2 + 8) = 140.
                            screenGraphics.fillRect(0, 40, 240,
                                    10 * (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2 + 8));

                            screenGraphics.setColor(0xFFFFFF);
                            screenGraphics.drawRect(0, 40, 239,
                                    10 * (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2 + 8));
                            drawHelpPage();

                            changeHelpPage();
                            if (isJustPressed(32768)) {
                                System.gc();
                                setScreenState(2);
                                renderFrame();
                                resetHelpPage();
                                menuChoice = 0;
                                keyReleased(-6);
                            }
                            break;
                        case 2:
                            System.out.println("m_askStates IGMStates.MAIN" + askState);
                            // askState 1 or 2 means the question is still open, 3 is yes and 4 is
                            // no. A no closes the dialog and returns to the pause menu.
                            if ((askState == ASK_QUESTION) || askState == ASK_NO_QUESTION) {
                                updateQuestionState();
                                System.out.println("After updateQuestion IGMStates.MAIN" + askState);
                            }
                            drawPauseMenu();
                            if (askState == ASK_QUESTION) {
                                System.out.println("calling renderQuestion");
                                renderQuestion(75);
                            } else if (askState == ASK_YES_STATE) {
                                System.out.println("ASK.YES in IGMStates.MAIN");
                                saveProgress();
                                switchMode(7, -loadStep);
                                if (careerMode) {
                                    menuAfterLoading = 2;
                                    packScreenState = 1;
                                    return;
                                }
                                menuAfterLoading = 7;
                                return;

                            } else if (askState == ASK_NO_STATE) {
                                System.out.println("ASK.NO in IGMStates.MAIN");
                                menuChoice = 0;
                                renderFrame();
                                drawPauseMenu();
                            }
                            break;
                        case 3:
                            System.out.println("IGMStates.EXIT " + askState);

                            if ((askState == ASK_QUESTION) || askState == ASK_NO_QUESTION) {
                                updateQuestionState();

                            }
                            drawPauseMenu();
                            if (askState == ASK_QUESTION) {
                                renderQuestion(73);

                            } else if (askState == ASK_YES_STATE) {

                                shutdown();
                                return;

                            } else if (askState == ASK_NO_STATE) {
                                menuChoice = 0;
                                renderFrame();
                                drawPauseMenu();
                            }
                            break;

                        case 4:
                            System.out.println("IGMStates.RESTART " + askState);
                            if ((askState == ASK_QUESTION) || askState == ASK_NO_QUESTION) {
                                updateQuestionState();
                            }
                            drawPauseMenu();
                            if (askState == ASK_QUESTION) {
                                renderQuestion(74);
                            } else if (askState == ASK_YES_STATE) {
                                stopAndReleaseSongs();
                                if (careerMode) {
                                    loadSoundData(LEVEL_DATA[levelIndex * ENTRY_FIELDS + 0]);
                                    preparePlayer(LEVEL_DATA[levelIndex * ENTRY_FIELDS + 0]);
                                } else {
                                    loadSoundData(freePlaySongIndex);
                                    preparePlayer(freePlaySongIndex);
                                }

                                resetInput();
                                resetRound();

                                stopCurrentSound();

                                hitType = 1;

                                animPhase2 = 0;
                                setScreenState(4);
                                return;
                            } else if (askState == ASK_NO_STATE) {
                                menuChoice = 0;
                                renderFrame();
                                drawPauseMenu();
                            }

                            break;
                        case 5:
                            handleInGameOptionsInput();
                            drawInGameOptions();
                            break;
                        default:
                            handlePauseMenuInput();
                            drawPauseMenu();
                            break;
                    }
                    break;
            }

        }
        // The pause key is ignored while already on the pause screen.
        if (isJustPressed(RSK_CANCEL)) {
            if (gameState != 3)
                openPauseScreen();

        }

    }

    private void openPauseScreen() {
        pauseMenuRow = 0;
        selectionIndex = 0;
        // nextState keeps the state to return to when the pause screen closes.
        nextState = gameState;
        gameState = 3;
        setScreenState(2);
        resetInput();
        menuChoice = 0;
        lastCombo = baseWidth;
        stopSound();

    }

    // Draws the current double-buffered layer, flipping buffers on beat ticks.
    private void drawBackground() {

        // A layer change invalidates both buffers. frameStep -1 makes the next beat tick count as
        // 0, so the first flip waits two beats.
        if (lastLayerKey != activeLayer) {
            lastLayerKey = activeLayer;
            for (int slot = 0; slot < 2; slot++)
                bufferDirty[slot] = true;
            bufferIndex = 0;
            frameStep = -1;
        }

        if (beatStarted && (gameState != 3)) {
            frameStep = frameStep + 1;
            // The buffers alternate every second beat and never flip while paused (gameState 3).
            if (frameStep == 2) {
                frameStep = 0;
                bufferIndex = bufferIndex + 1;
                bufferIndex = bufferIndex % 2;
            }
        }

        // Each buffer is redrawn only when dirty, so its image is reused on later flips.
        if (bufferDirty[bufferIndex]) {
            bufferDirty[bufferIndex] = false;
            renderLayer(bufferIndex);
        }

        screenGraphics.drawImage(images[bufferIndex], 0, 20, 0);

    }

    // Renders the layer into the off-screen buffer of the given slot.
    private void renderLayer(int frameSlot) {

        int i;
        Graphics savedGraphics = screenGraphics;
        // screenGraphics is pointed at the off-screen buffer so helpers such as drawStreakCounter
        // draw into it. It must be restored at the end, or later drawing goes to the buffer.
        Graphics offGraphics = screenGraphics = bufferGraphics[frameSlot];

        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, 240, 300);

        for (i = 0; i < layerCounts[activeLayer]; i++) {
            layerSprites[activeLayer][i].setFrame(frameSlot);
            layerSprites[activeLayer][i].renderOffset(offGraphics, savedGraphics, 20);
        }
        Renderer.setGraphics(offGraphics);
        backgroundPanel.draw(0, 120, 300, 0);
        Renderer.setGraphics(savedGraphics);
        Renderer.setGraphics(offGraphics);
        drawStreakCounter();
        Renderer.setGraphics(savedGraphics);

        Renderer.setGraphics(offGraphics);
        rendererSlots[8].draw(2, rendererSlots[8].getFrameWidth(3), 86, 0);
        Renderer.setGraphics(savedGraphics);
        Renderer.setGraphics(offGraphics);
        animLayers[0].draw(0, 220, 140, 0);
        Renderer.setGraphics(savedGraphics);
        // Restores the real screen. An exception above would skip this line.
        screenGraphics = savedGraphics;
    }

    private void calcScale() {
        scaleFactor = toFixed(153) / 155;
    }

    private void computeNoteWidth() {
        // The row width grows from 85 at depth 0 to 85 + 135 = 220 at depth 153.
        noteWidth = 85 + noteScreenY * 135 / 153;
    }

    // Computes screen position and size of a note in the given lane and row.
    private void placeNote(int lane, int row) {
        noteScreenY = fromFixed(row * (scaleFactor - (142 - row + 1)));
        computeNoteWidth();
        lane -= 2;
        // Lanes are shifted to -2..2 so lane 2 sits at x 120, the middle of the 240-wide screen.
        // The spacing is a fifth of the row width.
        drawX = lane * (noteWidth / 5) + 120;
        noteSizeFrame = 13 - fromFixed(toFixed((218 - noteWidth) * 13) / 133);
        // Rounding can push the size past 13, so it is capped there.
        noteSizeFrame = noteSizeFrame > 13 ? 13 : noteSizeFrame;
        noteScreenY += 167;
    }

    private void initGame() {

        // These arrays must exist before resetRound, which clears laneGrid and laneHitAnims.
        laneGrid = new short[160];
        pendingNotes = new int[10];
        heldHitTypes = new byte[5];
        hitMarks = new byte[5];
        laneTimingWindow = new byte[5];
        goodMarks = new byte[5];
        perfectMarks = new byte[5];
        laneHitAnims = new int[10];

        byte[] balanceBytes;
        openResource("/d2");
        chunkOffset = 0;
        balanceBytes = takeChunk(3 + chunkOffset);
        // Balance values are stored as little-endian 16-bit words
        balanceTable = new int[balanceBytes.length / 2];

        for (int i = 0; i < balanceBytes.length / 2; i++) {
            // The short cast sign-extends each word, so stored values can be negative. An odd
            // trailing byte is ignored.
            balanceTable[i] = (short) ((balanceBytes[2 * i] & 0xFF) | ((balanceBytes[2 * i + 1] & 0xFF) << 8));

        }
        releaseResources();

        // Milliseconds per beat from the level tempo, e.g. 60000 / 120 = 500. A tempo of 0 throws
        // ArithmeticException.
        msPerBeat = 60000 / LEVEL_DATA[levelIndex * ENTRY_FIELDS + 5];

        calcScale();

        tipPending = 0;

        resetRound();

        // hitRowY is computed only once, while it is still -1, and then shared by later levels.
        if (hitRowY == -1) {
            noteScreenY = fromFixed(141 * (scaleFactor - 2));
            noteScreenY = 167 + (noteScreenY);
            hitRowY = noteScreenY;
        }

        computeSpriteFrameDelay();
    }

    // Leaving the in-game help: it opens again on its first page.
    private static void resetHelpPage() {
        helpIndex = 0;
    }

    private void resetRound() {
        selectionIndex = 0;

        newUnlock = false;
        freezeInput = false;
        powerActive = false;
        boardActive = false;
        soundFinished = true;

        lastBeatStartMs = 0;
        vibrationBlockedUntil = 0L;
        shakeOffset = -20;
        missedLane = -10;
        animPhase = 0;
        notesHit = 0;
        perfectHits = 0;
        lateHits = 0;
        earlyHits = 0;
        missedNotes = 0;
        edgeHits = 0;
        bestStreak = 0;
        hitStreak = 0;
        meterLevel = 1;
        powerMultiplier = 1;
        songCash = 0;
        powerMeter = 0;
        flashTicks = 0;
        flashLane = -1;
        labelFrame = 0;

        floatingLabelTimer = 0;
        sideBannerFrames = 0;

        labelKey = 0;
        gameState = 1;
        setupIntroTips();

        if (tipIndex != -1 && tipPage == -1) {
            tipPage = 0;
            introStep = 1;

        } else {
            introStep = 2;
        }

        // Starts 1.5 s before zero to give a lead-in before the first beat.
        gameTimeMs = -1500L;
        firstLiveNoteIndex = 0;
        firstLiveEventIndex = 0;
        cycleDeadline = 0L;
        // Slower tempos get longer cycle steps
        if (LEVEL_DATA[levelIndex * ENTRY_FIELDS + 5] <= 100)
            cycleSpeedPct = 125;
        else if (LEVEL_DATA[levelIndex * ENTRY_FIELDS + 5] <= 129 || LEVEL_DATA[levelIndex * ENTRY_FIELDS + 5] > 300)
            cycleSpeedPct = 100;
        else
            cycleSpeedPct = 75;
        bannerTextId = -1;
        edgeLanesEnabled = 0;
        totalCount = 0;
        // Lanes of type 3 or 4 turn on the edge keys. Types 5 and 6 are left out of
        // totalCount.
        for (int i = 0; i < noteCount; i++) {
            if ((noteLanes[i] == 3) || (noteLanes[i] == 4))
                edgeLanesEnabled = 1;
            if ((noteLanes[i] != 5) && (noteLanes[i] != 6))
                totalCount++;
        }
        resetPlayerStats();
        cycleIndex = -1;

        applyStagePage();

        // Requires balanceTable[5] != 4, or the division fails.
        meterStepWidth = fromFixed(toFixed(1) / (balanceTable[5] - 4) * (rendererSlots[8].getFrameWidth(0) - 8));
        currentSound = -1;
        clearLaneGrid();
        resetLaneAnimations();
        missStreak = 0;
        comboMultiplier = 1;
        beatStarted = false;
        stageEvent = 6;
        clearMarks();
        scoreDirty = true;
        needsRedraw = true;

    }

    private void clearLaneGrid() {
        for (int i = 159; i >= 0; i--)
            laneGrid[i] = 0x0;
    }

    private void resetPlayerStats() {
        meterValue = balanceTable[1];
        meterProgress = 0;
        lowMeterBlinkCounter = 0;
        failTimeMs = -1L;

    }

    // Moves the meter up on a hit or down on a miss; an empty meter ends the level.
    private void advanceMeter(boolean success) {
        // Every press adds balanceTable[3]. A clean hit also adds balanceTable[2]. A step up or
        // down happens only when the total reaches ±balanceTable[4].
        meterProgress = meterProgress + balanceTable[3];
        if (!success) {
            missStreak++;
            // From the fourth miss in a row each miss also takes (missStreak >> 1) - 1 off the meter.
            if (missStreak > 1)
                meterValue = meterValue - ((missStreak >> 1) - 1);
        } else {
            missStreak = 0;
            if (!powerActive) {
                meterProgress = meterProgress + balanceTable[2];
            } else {
                // During power mode, progress is set straight to the threshold. A powered hit
                // therefore raises meterValue here and again in the threshold step below, capped
                // at balanceTable[5].
                meterProgress = balanceTable[4];
                meterValue++;
            }

        }
        if (meterProgress >= balanceTable[4]) {
            meterProgress = 0;
            lowMeterBlinkCounter = 0;
            meterValue++;

            if (meterValue >= balanceTable[5])
                meterValue = balanceTable[5];
            updateMultiplier();
        } else if (0 - meterProgress >= balanceTable[4]) {
            meterProgress = 0;
            lowMeterBlinkCounter = 0;
            meterValue--;

            updateMultiplier();
            if (meterValue < 0) {
                meterValue = 0;
                // failTimeMs stays at -1 until the first failure, so endLevel runs only once
                // per round. bannerTextId 50 is set even if endLevel throws.
                if (failTimeMs == -1L) {
                    failTimeMs = gameTimeMs;
                    try {
                        endLevel();
                    } catch (Exception ex) {
                    }
                    bannerTextId = 50;
                }
            }
        }
    }

    public static int thresholdHigh() {
        return balanceTable[7];

    }

    public static int thresholdLow() {
        return balanceTable[6];
    }

    private void updateMultiplier() {
        // Tests the higher threshold first. The 3/2/1 levels only make sense if balanceTable[7] >=
        // balanceTable[6].
        if (meterValue >= balanceTable[7]) {
            meterLevel = 3;
        } else if (meterValue >= balanceTable[6]) {
            meterLevel = 2;

        } else {
            meterLevel = 1;
        }

    }

    // Add to or subtract from the power meter
    private void addPowerMeter(int points) {
        if (powerActive)
            return;
        if (missesIgnored && (points < 0)) {
            return;
        }

        // The meter stays at 0..6000. Once it reaches exactly 6000 it no longer changes, which
        // keeps it full until the power key (257) spends it.
        if (powerMeter != 6000) {
            powerMeter += points;
            if (powerMeter < 0) {
                powerMeter = 0;
                return;
            }
            if (powerMeter > 6000)
                powerMeter = 6000;
        }
    }

    private void updatePowerMode() {
        if (powerActive) {
            powerTimer = powerTimer - (int) frameDelta;
            // Drains the meter in step with the 10000 ms power timer set in handleLaneInput. When
            // the timer runs out, the score multiplier powerMultiplier drops back from 4 to 1.
            powerMeter = fromFixed(toFixed(6000) / 10000 * powerTimer);
            if (powerTimer <= 0) {
                powerMultiplier = 1;
                powerActive = false;
                powerMeter = 0;
            }
        }

    }

    /**
     * Release level state.
     */
    private void releaseGameplayData() {

        // Game methods touching these arrays fail until setupLevel allocates them again.
        releaseChart();
        laneHitAnims = null;
        laneGrid = null;

        perfectMarks = null;
        laneTimingWindow = null;
        goodMarks = null;
        pendingNotes = null;
        heldHitTypes = null;
        hitMarks = null;
        balanceTable = null;

    }

    private static void setLastHitFlag(boolean value) {
        if (isPlayerBusy()) {

            // soundFinished changes only while a sound plays and boardActive is set.
            if (soundFinished != value) {

                if (boardActive) {
                    try {
                        soundFinished = value;
                    } catch (Exception ex) {
                    }
                }

            }

        }
    }

    /**
     * Clears the hold on a missed lane and records the miss.
     */
    private void missLane(int chan) {
        heldHitTypes[chan] = 0;

        vibrateDevice(500);

        startShake();
        // Stored as lane + 1. resetRound uses -10 for no miss.
        missedLane = chan + 1;

    }

    private void resetLaneAnimations() {
        // Visits pair starts 8, 6, 4, 2, 0, which covers all 10 entries for the 5 lanes.
        for (int i = 4 * 2; i >= 0; i -= 2) {
            laneHitAnims[i] = -1;
            laneHitAnims[i + 1] = 0;
        }

    }

    /**
     * Counts the run of type-1 cells in the given lane near the hit line.
     *
     * @param lane int
     * @return the run length if it ends on a type-2 or type-3 cell, else 0
     */
    private int countMarkers(int lane) {
        int ret = 0;

        // Scans rows 152 down to 126 around the hit line. A run of type-1 cells counts only if the
        // next cell is type 2 or 3. A run that reaches row 126 unended returns 0.
        for (int i = 152; i >= 126; i--) {
            // The shift is 12 - 2*lane because subtraction binds tighter than >>, so lane 0 reads
            // bits 12-13 and lane 2 reads bits 8-9 of the grid word.
            laneState = laneGrid[i] >> 12 - (lane << 1);
            laneState = laneState & 3;

            if (laneState == 1) {
                ret++;
                continue;
            }
            if ((ret > 0)) {
                if ((laneState == 2) || (laneState == 3)) {
                    return ret;
                } else {
                    return 0;
                }
            }

        }
        return 0;

    }

    /**
     * Update hit timers for hit markers.
     */
    private void updateLaneAnimations() {
        for (int i = 0; i < 10; i += 2) {
            if (laneHitAnims[i] != -1) {
                laneHitAnims[i + 1] = laneHitAnims[i + 1] + 1;
                // laneHitAnims holds pairs of (animation id, tick count) per lane, and -1 means
                // idle. Animation 0 plays once and goes idle. Any other id restarts its count and
                // loops.
                if (laneHitAnims[i + 1] >= rendererSlots[5].getFrameCount(laneHitAnims[i])) {
                    if (laneHitAnims[i] == 0) {
                        laneHitAnims[i] = -1;
                    }
                    laneHitAnims[i + 1] = 0;
                }
            } else {
                laneHitAnims[i + 1] = 0;
            }
        }

    }

    private void startLaneAnimation(int chan) {
        // Animation 1 is chosen when a type-1 run ends on a marker or a type-2 cell sits at the
        // hit line. Otherwise animation 0 is used.
        if ((countMarkers(chan) > 0) || ((laneGrid[142] >> 12 - (chan << 1)) & 3) == 2)
            laneHitAnims[chan << 1] = 1;
        else
            laneHitAnims[chan << 1] = 0;
        laneHitAnims[(chan << 1) + 1] = 0;

    }

    /**
     * Scores a type-three hit.
     * 
     * @param lane int
     */
    private void awardLateHit(int lane) {

        if (gameState == 2) {
            bannerTextId = 52;
            sideBannerFrames = 15;
        }

        setLastHitFlag(true);
        heldHitTypes[lane] = 3;

        startLaneAnimation(lane);
        if (careerMode) {
            songCash += (18 * comboMultiplier * powerMultiplier) / LEVEL_DATA[levelIndex * ENTRY_FIELDS + 1];
        } else {
            songCash += (18 * comboMultiplier * powerMultiplier) / (difficulty == 0 ? 10 : (difficulty == 1) ? 5 : 1);
        }
        addPowerMeter(18);

        lateHits = lateHits + 1;

        recordHit(lane);

        hitMarks[lane] = 5;

    }

    /**
     * Scores a type-two hit.
     * 
     * @param lane int
     */
    private void awardEarlyHit(int lane) {

        if (gameState == 2) {
            bannerTextId = 52;
            sideBannerFrames = 15;
        }

        setLastHitFlag(true);
        heldHitTypes[lane] = 2;

        startLaneAnimation(lane);
        if (careerMode) {
            songCash += (15 * comboMultiplier * powerMultiplier) / LEVEL_DATA[levelIndex * ENTRY_FIELDS + 1];
        } else {
            songCash += (15 * comboMultiplier * powerMultiplier) / (difficulty == 0 ? 10 : (difficulty == 1) ? 5 : 1);
        }
        addPowerMeter(15);

        earlyHits = earlyHits + 1;

        recordHit(lane);

        hitMarks[lane] = 5;

    }

    /**
     * Scores a type-one hit.
     * 
     * @param lane int
     */
    private void awardPerfectHit(int lane) {

        if (gameState == 2) {
            bannerTextId = 51;
            sideBannerFrames = 15;
        }

        setLastHitFlag(true);

        heldHitTypes[lane] = 1;

        startLaneAnimation(lane);

        if (careerMode) {
            // Points are base * combo * powerMultiplier / divisor, using integer division. With
            // difficulty 0 and power on, 20 * 1 * 4 / 10 = 8. Without power, an 18-point hit gives
            // 18 / 10 = 1. In career mode, LEVEL_DATA offset 1 is the divisor and must not be 0.
            songCash += (20 * comboMultiplier * powerMultiplier) / LEVEL_DATA[levelIndex * ENTRY_FIELDS + 1];
        } else {
            songCash += (20 * comboMultiplier * powerMultiplier) / (difficulty == 0 ? 10 : (difficulty == 1) ? 5 : 1);
        }
        addPowerMeter(20);

        perfectHits = perfectHits + 1;

        recordHit(lane);

        hitMarks[lane] = 5;

    }

    private void recordHit(int chan) {
        notesHit = notesHit + 1;
        // Lanes 0 and 4 are the edge lanes and are counted separately.
        if (chan == 0 || chan == 4)
            edgeHits = edgeHits + 1;

        registerHit(true, chan);

        // Compared after registerHit, so bestStreak sees the streak as registerHit left it.
        if (bestStreak < hitStreak)
            bestStreak = hitStreak;
    }

    // Handles hits and misses on a lane key press, and power activation
    private void handleLaneInput(int chan) {

        // hitMarks is set to 5 by every award, so a lane whose hitMarks is still 5 ignores further
        // presses. The laneTimingWindow value (1, 2 or 3) picks the hit type. 0 counts as a miss only
        // while playing (gameState 2).
        if (isJustPressed(laneKeys[keyLayout][chan]) && hitMarks[chan] != 5) {

            if (laneTimingWindow[chan] == 1) {
                awardPerfectHit(chan);
            } else if (laneTimingWindow[chan] == 3) {
                awardLateHit(chan);
            } else if (laneTimingWindow[chan] == 2) {
                awardEarlyHit(chan);
            } else {
                if (gameState == 2) {

                    missLane(chan);
                    hitStreak = 0;
                    advanceMeter(false);
                    comboBroken = false;
                    needsRedraw = true;
                }

            }
        }

        // Power needs a full meter and active play. powerMultiplier 4 quadruples every score award
        // until updatePowerMode ends it.
        if (isJustPressed(257) && (powerMeter == 6000) && (gameState == 2)) {
            powerActive = true;
            powerMultiplier = 4;

            powerTimer = 10000;
            showLabel(45);
            flashTicks = 40;
            setParticleLife();
            initParticles();
        }
    }

    private void advanceStagePage() {

        long currentTime = System.currentTimeMillis();

        if (cycleDeadline <= currentTime) {
            cycleIndex += 2;
            if (cycleIndex >= pageTable.length) {
                cycleIndex = 0;
            }

            // The step length is scaled by tempo, e.g. a 7000 ms step at 75% lasts 5250 ms. The
            // deadline of 0 set in resetRound forces a step on the first call.
            cycleDeadline = currentTime + pageTable[cycleIndex + 1] * cycleSpeedPct / 100;

            applyStagePage();

        }

    }

    private void updateHold(int chan) {
        if (isHeld(laneKeys[keyLayout][chan])) {
            if (heldHitTypes[chan] > 0) {

                // A hold ends once the hit-line row (142) is empty in this lane and no mark is
                // pending. Otherwise it earns 10 base points every frame the key stays down.
                if ((((laneGrid[142] >> 12 - (chan << 1)) & 3) == 0) && (laneTimingWindow[chan] == 0)) {
                    heldHitTypes[chan] = 0;

                } else {

                    if (careerMode) {
                        songCash += (10 * comboMultiplier * powerMultiplier) / LEVEL_DATA[levelIndex * ENTRY_FIELDS + 1];
                    } else {
                        songCash += (10 * comboMultiplier * powerMultiplier) / (difficulty == 0 ? 10 : (difficulty == 1) ? 5 : 1);
                    }
                    addPowerMeter(10);
                    return;
                }
            }

            heldHitTypes[chan] = 0;
        }
    }

    private void checkRelease(int chan) {
        if (isJustReleased(laneKeys[keyLayout][chan])) {
            releaseHold(chan);

        }
    }

    private void processLanes() {

        int previousScore = songCash;

        for (int chan = 0; chan < 5; chan++) {

            // Edge lanes are only active when the level uses them
            if ((chan == 0) || (chan == 4)) {
                if (!(edgeLanesEnabled != 0)) {
                    continue;
                }

            }

            // Hold scoring runs before the press check. A note hit this frame starts earning hold
            // points from the next frame, not the same one.
            updateHold(chan);
            handleLaneInput(chan);
            checkRelease(chan);

        }
        if (previousScore != songCash)
            scoreDirty = true;
    }

    /**
     * Sets the 2-bit field of the lane's column in a grid word.
     * 
     * @param direction lane index
     * @param word grid index
     * @param bits field value
     */
    private void markGrid(int direction, int word, int bits) {
        // The lane type picks the 2-bit field: types 3, 0, 1, 2, 4 and 6 use shifts 12, 10, 8, 6,
        // 4 and 0, so types 3 to 4 line up with lanes 0 to 4 as countMarkers reads them. Type 5
        // and any other type leave the word unchanged.
        if (noteLanes[direction] == 0) {
            laneGrid[word] = (short) ((laneGrid[word] & 0xf3ff) | ((bits & 3) << 10));
        } else if (noteLanes[direction] == 1) {
            laneGrid[word] = (short) ((laneGrid[word] & 0xfcff) | ((bits & 3) << 8));
        } else if (noteLanes[direction] == 2) {
            laneGrid[word] = (short) ((laneGrid[word] & 0xff3f) | ((bits & 3) << 6));
        } else if (noteLanes[direction] == 3) {
            laneGrid[word] = (short) ((laneGrid[word] & 0xcfff) | ((bits & 3) << 12));
        } else if (noteLanes[direction] == 4) {
            laneGrid[word] = (short) ((laneGrid[word] & 0xffcf) | ((bits & 3) << 4));
        } else if (noteLanes[direction] == 6) {
            laneGrid[word] = (short) ((laneGrid[word] & 0xfffc) | (bits & 3));
        }
    }

    // Checks whether level time exceeded
    private void updateTiming() {
        gameTimeMs += frameDelta;
        int timeLimit;

        if (careerMode)
            timeLimit = LEVEL_DATA[levelIndex * ENTRY_FIELDS + 2];
        else
            timeLimit = speedTable[freePlaySongIndex];
        // The limit is in milliseconds, e.g. 195000 is 195 s. It comes from LEVEL_DATA offset 2 in
        // career mode, otherwise from speedTable by board. State 4 is skipped so endLevel does not
        // repeat.
        if (gameTimeMs > (timeLimit) && gameState != 4) {
            bannerTextId = 54;
            endLevel();
            return;
        }
    }

    /**
     * Compute the current beat position and flag a new beat.
     */
    private void updateBeat() {

        // Finds the latest beat start at or before gameTimeMs. With msPerBeat 500 and gameTimeMs
        // 1250, the loop stops at 1500 and backs off to 1000. During the negative lead-in the loop
        // never runs, so beatStartMs is -msPerBeat. The loop runs once per elapsed beat on every
        // call.
        beatStartMs = 0;
        beatStarted = false;
        while (beatStartMs <= gameTimeMs) {
            beatStartMs = beatStartMs + msPerBeat;
        }
        beatStartMs -= msPerBeat;

        // beatStarted is true only on the first call after a new beat starts. drawBackground uses
        // it to flip buffers.
        if (lastBeatStartMs != beatStartMs) {
            lastBeatStartMs = beatStartMs;
            beatStarted = true;
        }

    }



    public static final int[] levelTargetScores = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    public static Graphics[] layerGraphics;
    public static boolean[] stateFlags;
    public static boolean activeFlag;
    public static int frameCount;
    public static int soundId;
    public int scrollOffset;
    public int actionCode;
    public int updateCount;
    public static int cassetorTextWidth;
    public static int cassetorTextX;
    public int selectionX;
    public int selectionY;
    public static int bonusValue;
    public static int streakCount;
    public int noteIndex;
    public static int trackIndex;
    public int beatTimer;
    public int beatPhase;
    public int rating;
    public static int ratingTimer;
    public static int totalScore;


    private void handleInGameOptionsInput() {
        if (isJustPressed(0x8000)) {
            menuChoice = 0;
        } else if (isJustPressed(RSK_CANCEL) || isJustPressed(0x4020)) {
            if (selectedItem == 2) {
                languageIndex++;
                if (languageIndex >= 7) {
                    languageIndex = 0;
                }
                loadResource("/str", (long) ((1 << (1 + 2 * languageIndex)) | (1 << (0 + 2 * languageIndex))));
                setTextBank(0, takeChunk(0 + 2 * languageIndex), takeChunk(1 + 2 * languageIndex));
                releaseResources();
                renderFrame();
            } else if (selectedItem == 0) {
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    loadSoundData(11);
                    playSound(11);
                    queuePendingSound(0, 11);
                }
            } else if (selectedItem == 1) {
                canVibrate = !canVibrate;
                if (canVibrate) {
                    vibrateDevice(100);
                }
            }
        }
        if (isJustPressed(2304)) {
            selectedItem++;
            if (selectedItem == 3) {
                selectedItem++;
            }
            if (selectedItem >= 4) {
                selectedItem = 0;
            }
        } else if (isJustPressed(1028)) {
            selectedItem--;
            if (selectedItem == 3) {
                selectedItem--;
            }
            if (selectedItem < 0) {
                selectedItem = 2;
            }
        }
    }
    private void drawInGameOptions() {
        drawMenuBackdrop();
        int y = 101;
        String label;
        if (soundEnabled) {
            label = new StringBuffer().append(getString(33)).append(" ").append(getString(29)).toString();
        } else {
            label = new StringBuffer().append(getString(33)).append(" ").append(getString(30)).toString();
        }

        drawFontText(selectedItem == 0 ? 1 : 0, rendererSlots[1], label, rendererSlots[SPR_ARROW].getFrameWidth(3) + 60, y, 20);
        y += rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2 + 12;
        if (canVibrate) {
            label = new StringBuffer().append(getString(34)).append(" ").append(getString(29)).toString();
        } else {
            label = new StringBuffer().append(getString(34)).append(" ").append(getString(30)).toString();
        }

        drawFontText(selectedItem == 1 ? 1 : 0, rendererSlots[1], label, rendererSlots[SPR_ARROW].getFrameWidth(3) + 60, y, 20);
        y += rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2 + 12;
        drawFontText(selectedItem == 2 ? 1 : 0, rendererSlots[1], getString(9 + languageIndex), rendererSlots[SPR_ARROW].getFrameWidth(3) + 60, y, 20);
        if (selectedItem > 2) {
            --selectedItem;
            System.out.println(" in 980 hud.h");
        }

    }
    private void handlePauseMenuInput() {
        if (isJustPressed(0x8000) || (isJustPressed(RSK_CANCEL) || isJustPressed(0x4020)) && pauseMenuRow == 0) {
            resumeGame();
        } else if (isJustPressed(RSK_CANCEL) || isJustPressed(0x4020)) {
            System.out.println("Key_Pressed(KEY.FIRE) in handleInGameMenu");
            if (pauseMenuRow == 5) {
                menuChoice = 3;
                openAskPrompt(2);
            } else if (pauseMenuRow == 3) {
                openAskPrompt(2);
                menuChoice = 4;
            } else if (pauseMenuRow == 4) {
                menuChoice = 2;
                openAskPrompt(2);
            } else if (pauseMenuRow == 2) {
                menuChoice = 5;
                selectedItem = 0;
            } else if (pauseMenuRow == 1) {
                setScreenState(3);
                drawMenuBackdrop();
                selectedItem = 0;
                helpIndex = 0;
                System.gc();
                savedScreenState = initialState;
                menuChoice = 1;
            }
        }

        if (isJustPressed(1028)) {
            pauseMenuRow = pauseMenuRow == 0 ? 5 : pauseMenuRow - 1;
        } else if (isJustPressed(2304)) {
            pauseMenuRow = pauseMenuRow == 5 ? 0 : pauseMenuRow + 1;
        }
    }
    private void drawMenuBackdrop() {
        renderFrame();
        screenGraphics.setColor(5767168);
        screenGraphics.fillRect(0, 101 - (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1)-2), 240,8 * (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing<<1)-2+8));
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(0, 101 - (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1)-2), 239, 8 * (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing<<1) -2+ 8));
    }

    private void drawPauseMenu() {
        if (menuChoice != 1 && menuChoice != 5) {
            drawMenuBackdrop();
            int y = 101;
            drawFontText(pauseMenuRow == 0 ? 1 : 0, rendererSlots[1], getString(35), rendererSlots[SPR_ARROW].getFrameWidth(3) + 60, y, 20);
            y += rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1)-2 + 12;
            drawFontText(pauseMenuRow == 1 ? 1 : 0, rendererSlots[1], getString(39), rendererSlots[SPR_ARROW].getFrameWidth(3) + 60, y, 20);
            y += rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1)-2 + 12;
            drawFontText(pauseMenuRow == 2 ? 1 : 0, rendererSlots[1], getString(31), rendererSlots[SPR_ARROW].getFrameWidth(3) + 60, y, 20);
            y += rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1)-2 + 12;
            drawFontText(pauseMenuRow == 3 ? 1 : 0, rendererSlots[1], getString(36), rendererSlots[SPR_ARROW].getFrameWidth(3) + 60, y, 20);
            y += rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1)-2 + 12;
            drawFontText(pauseMenuRow == 4 ? 1 : 0, rendererSlots[1], getString(37), rendererSlots[SPR_ARROW].getFrameWidth(3) + 60, y, 20);
            y += rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1)-2 + 12;
            drawFontText(pauseMenuRow == 5 ? 1 : 0, rendererSlots[1], getString(38), rendererSlots[SPR_ARROW].getFrameWidth(3) + 60, y, 20);
        }
    }

    private void showLabel(int labelKey) {
        this.floatingLabelTimer = 60;
        this.labelKey = labelKey;
    }

    private void drawFeedback() {
        if (gameState == 3) {
            return;
        }
        if (floatingLabelTimer > 0) {
            placeNote(2, 142);
            drawFontText(0, rendererSlots[1], getString(labelKey),drawX, noteScreenY - (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2) - (30 - floatingLabelTimer), 3);
            floatingLabelTimer -= 2;
        }
    }

    private void drawBanner() {
        if (bannerTextId == -1) {
            return;
        }
        int y;
        if (songEndPhase == 5 && gameState == 4) {
            y = 214;
        } else {
            y = 106;
        }
        drawFontText(0,rendererSlots[2], getString(bannerTextId), 120, y, 0x3);
    }

    private static void drawCountdownMessages() {
        if (-gameTimeMs > 300L) {
            rendererSlots[2].drawString(getString(48), 120, 64, 3);
            int y = (rendererSlots[2].getLineHeight() + rendererSlots[2].lineSpacing << 1) + 64;
            rendererSlots[2].drawString(getString(47), 120, y, 3);
            y += rendererSlots[2].getLineHeight() + rendererSlots[2].lineSpacing << 1;
            rendererSlots[2].drawString(getString(46), 120, y, 3);
        } else {
            rendererSlots[2].drawString(getString(49), 120, 106, 3);
        }
    }
    
    private void drawCombo() {
        int layerHeight;
        if (sideBannerFrames > 0 && bannerTextId != -1) {
            rendererSlots[1].setPalette(0);
            layerHeight =  animLayers[0].getFrameHeight(0);
            rendererSlots[1].drawString(getString(bannerTextId), 239, 160 + (layerHeight >> 1) - 0, 9);
            sideBannerFrames--;
        } else if (failTimeMs == -1L && gameState != 4) {
            bannerTextId = -1;
        }

        comboMultiplier = hitStreak / 8 + 1;
        comboMultiplier = Math.min(comboMultiplier, 5);
        if (comboMultiplier > 1) {
            int lineHeight = rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1)-2;
            int layerFrameHeight = animLayers[0].getFrameHeight(0);
            String label = new StringBuffer().append("X").append(comboMultiplier).toString();
            drawFontText(0, rendererSlots[1], label, 239, 160 + (layerFrameHeight >> 1) - 0 + lineHeight, 9);
        }
    }
    

    private void drawHelpPage() {
        if (helpIndex + 104 < 113) {
             drawLine(1, getString(103), 120, 51, 3);
        } else {
             drawLine(1, getString(112), 120, 101, 3);
        }

        drawCenteredText(0, getString(helpIndex * 3 + 104), 120, 90, 240, rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing << 1, 0);
        System.out.println(new StringBuffer().append("m_helpIndex is ").append(helpIndex).toString());
        drawCenteredText(0, getString(helpIndex * 3 + 105), 120, 160, 240, rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing << 1, 0);
        if (helpIndex != 2) {
            drawCenteredText(0, getString(helpIndex * 3 + 106), 120, 240, 240, rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing << 1, 0);
        }

        drawHelpArrows();
    }

    private static void drawHelpArrows() {
        rendererSlots[SPR_ARROW].draw(3 + animFrame, 240 - rendererSlots[SPR_ARROW].getFrameWidth(3), 101, 0);
        rendererSlots[SPR_ARROW].draw(5 + animFrame, rendererSlots[SPR_ARROW].getFrameWidth(5), 101, 0);
    }
    private void loadMainFont() {
        if (rendererSlots[0] != null) {
            return;
        }

        rendererSlots[0] = new Renderer();

        loadResource("/d0", 3L);
        chunkData = takeChunk(0);
        rendererSlots[0].load(takeChunk(1), 0);
        releaseResources();
        Renderer.loadFontMap(chunkData);
        rendererSlots[0].decodeFrames(0, 0, -1, -1);
        rendererSlots[0].lineSpacing = 3;
        Renderer.lastResult = 120;
    }
    
    private static void drawLine(int palette, String str, int x, int y, int anchor) {
        if (str.startsWith("\\n")) {
            return;
        }

        // a leading \u0001 selects the highlight palette
        if (str.startsWith("\u0001")) {
            rendererSlots[0].setPalette(1);
            str = str.substring(1);
        } else {
            rendererSlots[0].setPalette(palette);
        }

        rendererSlots[0].drawString(str, x, y, anchor);
    }

    private void drawWrappedParagraph(int palette, String str, int x, int y, int width, int maxRows, int firstLine, int anchor) {
        rendererSlots[0].setPalette(palette);
        short[] lineWidths = rendererSlots[0].wrapText(str, width, maxRows);
        int maxLines;
        if (currentMenu == 11) {
            maxLines = (320 - hud.getFrameHeight(1) - rendererSlots[SPR_ARROW].getFrameHeight(15) - hud.getFrameHeight(0) - 15 + 0) / (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing);
        } else {
            maxLines = 4;
        }

        rendererSlots[0].drawWrappedText(str, lineWidths,x, y, firstLine, maxLines, anchor);
    }

    
    private static int measureTextWidth(String resource, Renderer sprite) {
        return sprite.getTextWidth(resource);
    }

    private static void drawFontText(int palette, Renderer r, String str, int x, int y, int anchor) {
        if (r == null) {
            return;
        }
        r.setPalette(palette);
        r.drawWrappedText(str, r.wrapText(str, 240, 320), x, y, 0, 4, anchor);
    }

    private void drawWrappedFontText(int palette, Renderer r, String str, int x, int y, int anchor) {
        int lineOffset = 0;
        if (r == null) {
            return;
        }
        // draws each space-separated word on its own line
        for (int splitFrom = str.indexOf(32, 0); splitFrom != -1; splitFrom = str.indexOf(32, lineOffset)) {
            drawFontText(palette, r, str.substring(lineOffset, splitFrom), x, y, anchor);
            lineOffset = splitFrom + 1;
            y += (r.getLineHeight() + r.lineSpacing) * 3 / 2 / 2 + 8;
        }

        drawFontText(palette, r, str.substring(lineOffset), x, y, anchor);
    }

    private static void drawSmallText(int palette, String text, int x, int y, int width, int rowCount, int firstLine, int anchor) {
        if (text.startsWith("\u0001")) {
            text = text.substring(1);
        }

        short[] lineWidths = rendererSlots[2].wrapText(text, width, rowCount);
        rendererSlots[2].setPalette(palette);
        rendererSlots[2].drawWrappedText(text, lineWidths, x, y, firstLine, 4, anchor);
    }

    private void drawCenteredText(int palette, String text, int x, int y, int width, int rowCount, int firstLine) {
        short[] lineWidths = rendererSlots[0].wrapText(text, width, rowCount);
        int lineCount = lineWidths[0];
        int visibleRows = 4;
        if (lineCount - firstLine < 4) {
            lineCount -= firstLine;
        }
        if (4 > lineCount) {
            visibleRows = lineCount;
        }

        drawWrappedParagraph(palette, text, x, y - ((rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing) * visibleRows >> 1), width, rowCount, firstLine, 17);
    }

    private static String getExpandedString(int index) {
        String name = null;
        String text = getString(index);
        int pos;
        for (pos = text.indexOf("NAME"); pos != -1; pos = text.indexOf("NAME")) {
            if (name == null) {
                name = getString(89 + singerIndex);
            }

            text = new StringBuffer().append(text.substring(0, pos)).append(name).append(text.substring(pos + "NAME".length())).toString();
        }

        for (pos = text.indexOf("VERSION"); pos != -1; pos = text.indexOf("VERSION")) {
            text = new StringBuffer().append(text.substring(0, pos))
                    .append(((MIDlet) GloftGRTO.instance).getAppProperty("MIDlet-Version"))
                    .append(text.substring(pos + "VERSION".length())).toString();
        }

        return text;
    }

    private static String formatNumber(int score) {
        String result = "";
        int index = 1;
        int remainder = 0;
        if (score == 0) {
            result = new StringBuffer().append("").append(score).toString();
        }

        while (score >= 1) {
            remainder = score % 10;
            if (index % 3 == 0 && score >= 10) {
                result = new StringBuffer().append("").append(',').append(remainder).append(result).toString();
            } else {
                result = new StringBuffer().append("").append(remainder).append(result).toString();
            }

            score = (score - remainder) / 10;
            index++;
        }

        return new StringBuffer().append("$").append(result).toString();
    }
    private static void releaseCassetorSprite() {
        cassetorSprite = null;
        cassetorMessageId = -1;
    }
    private static void resetCassetorPanel() {
        if (cassetorSprite != null) {
            cassetorSpriteX = -cassetorSprite.getFrameWidth(0);
        }

        cassetorPanelHeight = 2;
    }

    private void openCassetor(int cassetorId) {
        setupCassetor(cassetorId, false);
    }
    
    
    private void setupCassetor(int cassetorId, boolean asDialog) {
        cassetorMessageId = cassetorId;
        cassetorFirstLine = 0;
        cassetorInputTimer = 0;
        if (asDialog) {
            cassetorTextWidth = 236;
        } else {
            cassetorTextWidth = 116;
        }

        cassetorSpriteOffsetX = 0;
        if (asDialog) {
            cassetorTextX = 120;
        } else {
            cassetorTextX = cassetorSprite.getFrameWidth(0) + 60 - 0;
        }

        if (cassetorMessageId == -1 || this.menuTable[currentMenu][2] == 2) {
            cassetorLineCount = 0;
        } else {
            cassetorLineCount = rendererSlots[0].wrapText(getExpandedString(cassetorMessageId), cassetorTextWidth, 52)[0];
        }
    }


    private void handleCassetorInput() {
        System.out.println("handleCassetorInputs");
        cassetorInputTimer += (int) frameDelta;
        System.out.println(new StringBuffer().append("handleCassetorInputs").append(cassetorInputTimer).append("CASSETOR_INPUT_TIMER ").append(20).toString());
        if (cassetorInputTimer > 20 || cassetorLineCount <= 4) {
            System.out.println("going to change message");
            if (isJustPressed(RSK_CANCEL) || menuTable[currentMenu][2] == 2 && isJustPressed(16416) || menuTable[currentMenu][2] == 7 && isJustPressed(16416) || menuTable[currentMenu][2] == 0 && isJustPressed(16416) || menuTable[currentMenu][2] == 4 && isJustPressed(16416) || menuTable[currentMenu][2] == 6 && isJustPressed(16416)) {
                System.out.println("m_cassetorPage changing");
                if (4 >= cassetorLineCount - cassetorFirstLine) {
                    System.out.println("handleValidMenu calling");
                    dispatchMenuKey();
                    return;
                }

                cassetorFirstLine += 4;
                cassetorInputTimer = 0;
            }
        }

    }
    
    private static void animateCassetorPanel() {
        // first grow the panel to full height, then slide the sprite in
        if (cassetorPanelHeight < 56) {
            cassetorPanelHeight += 11;
            if (cassetorPanelHeight > 56) {
                cassetorPanelHeight = 56;
                return;
            }
        } else if (cassetorSpriteX < 0) {
            if (cassetorSprite != null) {
                cassetorSpriteX += cassetorSprite.getFrameWidth(0) / 5;
                if (cassetorSpriteX <= 0) {
                    return;
                }
            }

            cassetorSpriteX = 0;
        }
    }

    private void drawCassetorPanel() {
        if (cassetorMessageId == -1 || this.menuTable[currentMenu][2] == 2 && packScreenState != 1) {
            return;
        }

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 264 + -hud.getFrameHeight(1), 240, cassetorPanelHeight);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(0, 264 + -hud.getFrameHeight(1), 239, cassetorPanelHeight);
        if (cassetorPanelHeight == 56 && cassetorSpriteX == 0) {
            if (this.menuTable[currentMenu][2] != 2 && this.menuTable[currentMenu][2] != 7) {
                drawCenteredText(0, getExpandedString(cassetorMessageId), cassetorTextX, 292 + -hud.getFrameHeight(1), cassetorTextWidth, 52, cassetorFirstLine);
                flashCassetorLabel();
                return;
            }

            if (packScreenState == 3) {
                return;
            }

            int y = 264 + -hud.getFrameHeight(1) + (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing >> 1) - 4;
            if (careerMode) {
                int nameIndex;
                if (levelIndex == 0) {
                    nameIndex = 278;
                } else {
                    nameIndex = LEVEL_DATA[levelIndex * ENTRY_FIELDS + 0] + 379;
                }

                drawLine(0, getString(nameIndex), rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing >> 2, y, 20);
            } else {
                drawLine(0, getString(379 + selectedItem), rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing >> 2, y, 20);
            }

            y += rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing + 2 - 0;
            int difficultyIndex;
            if (careerMode) {
                if (LEVEL_DATA[levelIndex * ENTRY_FIELDS + 1] == 10) {
                    difficultyIndex = 0;
                } else if (LEVEL_DATA[levelIndex * ENTRY_FIELDS + 1] == 5) {
                    difficultyIndex = 1;
                } else {
                    difficultyIndex = 2;
                }
            } else {
                difficultyIndex = difficulty;
            }

            drawLine(0, getString(difficultyIndex + 397), rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing >> 2, y, 20);
            y += rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing + 2 - 0;
            drawLine(0, getString(400), rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing >> 2, y, 20);
            if (careerMode) {
                drawLine(0, formatNumber(levelProgress[levelIndex + LEVEL_DATA.length / ENTRY_FIELDS]), 239, y, 24);
                return;
            }

            drawLine(0, formatNumber(levelProgress[(LEVEL_DATA.length / ENTRY_FIELDS << 1) + difficulty * 8 + selectedItem]), 239, y, 24);
        }
    }
    public static int cassetorSpriteOffsetX;
    private static void flashCassetorLabel() {
        if (cassetorInputTimer > 20 && animFrame == 0) {
            screenGraphics.setColor(16711680);
        }
    }

    private void drawCassetorSprite() {
        if (cassetorMessageId == -1) {
            return;
        }

        if (this.menuTable[currentMenu][2] != 2 && this.menuTable[currentMenu][2] != 7 && this.menuTable[currentMenu][2] != 13) {
            if (languageIndex == 1) {
                cassetorSpriteOffsetX = 0;
            }

            cassetorSprite.draw(0, cassetorSpriteX - cassetorSpriteOffsetX, 320 + -hud.getFrameHeight(1), 0);
        }

        animateCassetorPanel();
    }

    private void resetCheats() {
        this.missesIgnored = false;
        this.allPacksUnlocked = false;
        this.typedDigits = 0;
        this.bonusScale = 1;

        for (int i = 1; i < 5; ++i) {
            this.bonusScale *= 10;
        }

    }
    
    public int typedDigits;
    
    private void appendDigit(int digit) {
        this.typedDigits %= this.bonusScale;
        this.typedDigits = this.typedDigits * 10 + digit;
    }
    private void handleDigitKeys() {
        if (this.bonusScale == 0) {
            return;
        }

        if (isJustPressed(1)) {
            this.appendDigit(0);
        }

        if (isJustPressed(2)) {
            this.appendDigit(1);
        }

        if (isJustPressed(4) || isJustPressed(1024)) {
            this.appendDigit(2);
        }

        if (isJustPressed(8)) {
            this.appendDigit(3);
        }

        if (isJustPressed(16) || isJustPressed(4096)) {
            this.appendDigit(4);
        }

        if (isJustPressed(32)) {
            this.appendDigit(5);
        }

        if (isJustPressed(64) || isJustPressed(8192)) {
            this.appendDigit(6);
        }

        if (isJustPressed(128)) {
            this.appendDigit(7);
        }

        if (isJustPressed(256) || isJustPressed(2048)) {
            this.appendDigit(8);
        }

        if (isJustPressed(512)) {
            this.appendDigit(9);
        }

    }

    private void handleFreeInput() {
        if (isJustPressed(2304)) {
            ++this.selectedItem;
            if (this.selectedItem >= 8) {
                this.selectedItem = 0;
                firstVisibleSlot = 0;
            }

            int rows = (264 + -hud.getFrameHeight(1) - rendererSlots[SPR_ARROW].getFrameHeight(15) - hud.getFrameHeight(0) - 15) / (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1)-2);
            if (this.selectedItem - firstVisibleSlot >= rows) {
                firstVisibleSlot = this.selectedItem - (264 + -hud.getFrameHeight(1) - rendererSlots[SPR_ARROW].getFrameHeight(15) - hud.getFrameHeight(0) - 15) / (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1)-2) + 1;
            }

            songPreviewTimer = 0;
            this.openCassetor(379 + this.selectedItem);
        } else if (isJustPressed(1028)) {
            --this.selectedItem;
            if (this.selectedItem < 0) {
                this.selectedItem = 7;
            }

            songPreviewTimer = 0;
            this.openCassetor(379 + this.selectedItem);
        }

        // keep the selected entry inside the visible window
        if (this.selectedItem - firstVisibleSlot >= (264 + -hud.getFrameHeight(1) - rendererSlots[SPR_ARROW].getFrameHeight(15) - hud.getFrameHeight(0) - 15) / (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1)-2) - 1) {
            firstVisibleSlot = this.selectedItem - (264 + -hud.getFrameHeight(1) - rendererSlots[SPR_ARROW].getFrameHeight(15) - hud.getFrameHeight(0) - 15) / (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1)-2) + 1;
        }

        if (this.selectedItem < firstVisibleSlot) {
            firstVisibleSlot = this.selectedItem;
        }

    }


    // Chapters as triples: first level, last level, title text id
    public static final int[] TIME_TABLE = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    public static int viewWidth;
    public static int viewHeight;
    public static Image[] layerImages;
    public static SpriteObject[][] pictures;
    public static boolean running;
    public Image bufferImage = null;
    public static long lastTime;
    public static int state;
    public static int progressValue;
    public static String loadedPack;
    public static byte[][] resources;
    public static int keysPressed;
    public static int keysReleased;
    private static int pendingPresses;
    public int chapterComplete;
    public int timer;
    public static int playingLoops;
    public static int shakeTimer;
    public static int fadeLevel;

    private void drawFreePlaySongList() {
        int song = firstVisibleSlot;
        // Visible rows are the free height between the frames and the arrow divided by the row
        // height. Row height is line height plus twice the padding, minus 2. At most the 8
        // songs from firstVisibleSlot are drawn.
        for (int row = 0; song < 8
                && row < (264 + -hud.getFrameHeight(1) - rendererSlots[SPR_ARROW].getFrameHeight(15) - hud.getFrameHeight(0) - 15) / (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2); row++, song++) {
            if (song == selectedItem) {
                // Anchor 20 is Graphics.TOP | LEFT; the selected song uses style 1. Each row
                // also moves down 4 pixels per song index.
                drawFontText(1, rendererSlots[1], getString(279 + song), rendererSlots[SPR_ARROW].getFrameWidth(5) << 1,
                        row * (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2) + hud.getFrameHeight(0) - 15 + 0 + song * 4, 20);
            } else {
                drawFontText(0, rendererSlots[1], getString(279 + song), rendererSlots[SPR_ARROW].getFrameWidth(5) << 1,
                        row * (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2) + hud.getFrameHeight(0) - 15 + 0 + song * 4, 20);
            }
        }
        drawScrollArrows();
    }

    private void drawScrollArrows() {
        // Arrows only when not all songs fit on screen
        if (8 > (264 + -hud.getFrameHeight(1) - rendererSlots[SPR_ARROW].getFrameHeight(15) - hud.getFrameHeight(0) - 15) / (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2)) {
            rendererSlots[SPR_ARROW].draw(13 + animFrame, 120, hud.getFrameHeight(0) - 15 + 0 - rendererSlots[SPR_ARROW].getFrameHeight(13) + 0, 0);
            rendererSlots[SPR_ARROW].draw(15 + animFrame, 120, 264 + -hud.getFrameHeight(1) + 0 - rendererSlots[SPR_ARROW].getFrameHeight(15) - 0, 0);
        }
    }

    private static void resetProgressArray() {
        // Slots hold one result per level, then one int per level, then 24 extra ints; the save
        // record keeps the same order.
        levelProgress = new int[(LEVEL_DATA.length / ENTRY_FIELDS << 1) + 24];
        for (int i = 0; i < levelProgress.length; i++) {
            levelProgress[i] = 0;
        }
        unlockedChapter = 0;
    }

    private static boolean isGroupComplete() {
        // Returns false for the last chapter whatever its progress, so callers never step
        // unlockedChapter past it.
        if (unlockedChapter >= chapterTable.length / 3 - 1) {
            return false;
        }
        int cleared = 0;
        for (int i = chapterTable[unlockedChapter * 3 + 0]; i <= chapterTable[unlockedChapter * 3 + 1]; i++) {
            if (levelProgress[i] > 0) {
                cleared++;
            }
        }
        // True only when every level in chapter unlockedChapter has a result above 0.
        if (cleared == chapterTable[unlockedChapter * 3 + 1] - chapterTable[unlockedChapter * 3 + 0] + 1) {
            return true;
        }
        return false;
    }

    private static void releaseGiftSprites() {
        for (int i = 0; i < 23; i++) {
            itemSprites[i] = null;
        }
        itemSprites = null;
    }

    private void handleGalleryKeys() {
        // Right or key 6
        if (isJustPressed(8256)) {
            selectedItem++;
            // 23 gallery entries, wrapping at both ends. This keeps 1 << selectedItem inside the
            // 32-bit unlockMask.
            if (selectedItem >= 23) {
                selectedItem = 0;
            }
        }
        // Left or key 4
        if (isJustPressed(4112)) {
            selectedItem--;
            if (selectedItem < 0) {
                selectedItem = 22;
            }
        }
    }

    private void drawGiftGalleryEntry() {
        int descriptionId;
        if ((unlockMask & 1 << selectedItem) != 0) {
            descriptionId = 354 + selectedItem;
            // Anchor 17 is Graphics.TOP | HCENTER. Bit i of unlockMask unlocks entry i; locked
            // entries show texts 378 and 377 instead of 331 + i and 354 + i.
            drawLine(0, getString(331 + selectedItem), 120, hud.getFrameHeight(0) - 15, 17);
        } else {
            descriptionId = 377;
            drawLine(0, getString(378), 120, hud.getFrameHeight(0) - 15, 17);
        }
        itemSprites[selectedItem].draw(0, 120, 160, 0);
        drawWrappedParagraph(0, getString(descriptionId), 120, 320 - hud.getFrameHeight(0) - 15 - 0, 216, (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing) * 10, 0, 17);
        drawLine(0, new StringBuffer().append("").append(selectedItem + 1).append("/").append(23).toString(), 120,
                320 - (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing) - hud.getFrameHeight(1), 17);
    }

    private static void drawGalleryArrows() {
        rendererSlots[SPR_ARROW].draw(5 + animFrame, 60, 160, 0);
        rendererSlots[SPR_ARROW].draw(3 + animFrame, 180, 160, 0);
    }

    private void drawNewGiftScreen() {
        drawLine(0, getString(326), 120, hud.getFrameHeight(0) - 15, 17);
        // LEVEL_DATA field 4 is used as a song index, and -1 marks a level without one, so
        // levelIndex must name a level that has a song.
        itemSprites[LEVEL_DATA[levelIndex * ENTRY_FIELDS + 4]].draw(0, 60, hud.getFrameHeight(0) - 15 + (sprites[singerIndex].getFrameHeight(0) >> 1) + (itemSprites[LEVEL_DATA[levelIndex * ENTRY_FIELDS + 4]].getFrameHeight(0) >> 1) - 0, 0);
        sprites[singerIndex].draw(0, 160 + (sprites[singerIndex].getFrameWidth(0) >> 2) + 0, hud.getFrameHeight(0) - 15 + (sprites[singerIndex].getFrameHeight(0) >> 2) + 0, 0);
    }

    private static void closeSaveStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException ignore) {/* empty */}
        recordStore = null;
    }

    private static void openSaveStore(final String recordStoreName) throws RecordStoreException {
        // true creates the store when it does not exist.
        recordStore = RecordStore.openRecordStore(recordStoreName, true);
    }

    private static byte[] readSaveRecord(final String recordStoreName) {
        byte[] data = null;
        try {
            openSaveStore(recordStoreName);
            // Only record ID 1 is used. An empty store or any store failure gives null, and the
            // store is closed on every path.
            if (recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            data = null;
        }
        closeSaveStore();
        return data;
    }

    private static void writeSaveRecord(final String recordStoreName, final byte[] data) {
        try {
            openSaveStore(recordStoreName);
            // A new store's first added record gets ID 1, which is what the read side fetches.
            // Failures are ignored, so a save may not happen.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException ignore) {/* empty */}
        closeSaveStore();
    }

    // Save record: 15 header bytes, one result byte per level, one int per level, then 24 ints
    private void loadProgress() {
        final byte[] data;
        // The record must be exactly 15 header bytes, one byte and one 4-byte int per level, and
        // 96 bytes for the 24 trailing ints. With n levels that is 15 + 5n + 96, e.g. 336 bytes
        // for n = 45. Any other length, or no record at all, resets everything through resetProgress.
        if ((data = readSaveRecord("GLEGENDS")) == null || data.length != (15 + LEVEL_DATA.length / ENTRY_FIELDS + LEVEL_DATA.length / ENTRY_FIELDS * 4 + 96)) {
            resetProgress();
        } else {
            if (data[4] != 0) {
                hasSaveData = true;
            }
            // dirty is set when any byte other than 0, 1 and 4 is nonzero, or when byte 1 is zero.
            // Bytes 0 and 4 alone never set it.
            for (int i = 0; i < data.length; i++) {
                if (i != 0 && data[i] != 0) {
                    if (i != 1 && i != 4) {
                        dirty = true;
                        break;
                    }
                } else if (i == 1) {
                    dirty = true;
                    break;
                }
            }
            showNewRecord = (data[0] == 1);
            canVibrate = (data[1] == 1);
            // Byte 4 holds languageIndex + 1, and gameMode 1 writes 0 there. A zero byte therefore
            // gives languageIndex -1 and leaves hasSaveData unset.
            languageIndex = data[4] - 1;
            hintsEnabled = (data[5] == 1);
            tipsSeen = data[2];
            levelIndex = data[3];
            // Ints are stored little-endian. Each byte is masked with 0xFF so sign extension
            // cannot spill into the higher bytes.
            bankedCash = data[6] & 0xFF;
            bankedCash |= (data[7] & 0xFF) << 8;
            bankedCash |= (data[8] & 0xFF) << 16;
            bankedCash |= (data[9] & 0xFF) << 24;
            unlockMask = data[10] & 0xFF;
            unlockMask |= (data[11] & 0xFF) << 8;
            unlockMask |= (data[12] & 0xFF) << 16;
            unlockMask |= (data[13] & 0xFF) << 24;
            keyLayout = data[14];
            // currentChapter keeps its previous value if levelIndex lies in no chapter range.
            for (int i = 0; i < chapterTable.length / 3; ++i) {
                if (levelIndex >= chapterTable[i * 3] && levelIndex <= chapterTable[i * 3 + 1]) {
                    currentChapter = i;
                    break;
                }
            }
            for (int i = 0; i < LEVEL_DATA.length / ENTRY_FIELDS; ++i) {
                levelProgress[i + LEVEL_DATA.length / ENTRY_FIELDS] = data[15 + LEVEL_DATA.length / ENTRY_FIELDS + i * 4] & 0xFF;
                levelProgress[i + LEVEL_DATA.length / ENTRY_FIELDS] |= (data[15 + LEVEL_DATA.length / ENTRY_FIELDS + i * 4 + 1] & 0xFF) << 8;
                levelProgress[i + LEVEL_DATA.length / ENTRY_FIELDS] |= (data[15 + LEVEL_DATA.length / ENTRY_FIELDS + i * 4 + 2] & 0xFF) << 16;
                levelProgress[i + LEVEL_DATA.length / ENTRY_FIELDS] |= (data[15 + LEVEL_DATA.length / ENTRY_FIELDS + i * 4 + 3] & 0xFF) << 24;
            }
            for (int i = 0; i < 24; ++i) {
                levelProgress[i + (LEVEL_DATA.length / ENTRY_FIELDS) * 2] = data[15 + LEVEL_DATA.length / ENTRY_FIELDS + LEVEL_DATA.length / ENTRY_FIELDS * 4 + i * 4] & 0xFF;
                levelProgress[i + (LEVEL_DATA.length / ENTRY_FIELDS) * 2] |= (data[15 + LEVEL_DATA.length / ENTRY_FIELDS + LEVEL_DATA.length / ENTRY_FIELDS * 4 + i * 4 + 1] & 0xFF) << 8;
                levelProgress[i + (LEVEL_DATA.length / ENTRY_FIELDS) * 2] |= (data[15 + LEVEL_DATA.length / ENTRY_FIELDS + LEVEL_DATA.length / ENTRY_FIELDS * 4 + i * 4 + 2] & 0xFF) << 16;
                levelProgress[i + (LEVEL_DATA.length / ENTRY_FIELDS) * 2] |= (data[15 + LEVEL_DATA.length / ENTRY_FIELDS + LEVEL_DATA.length / ENTRY_FIELDS * 4 + i * 4 + 3] & 0xFF) << 24;
            }
            // Result bytes are read without masking, so they come back in -128..127; only values
            // above 0 count as cleared. unlockedChapter ends as the chapter of the highest cleared
            // level.
            for (int i = 0; i < LEVEL_DATA.length / ENTRY_FIELDS; ++i) {
                levelProgress[i] = data[i + 15];
                if (levelProgress[i] > 0) {
                    int j = 0;
                    while (true) {
                        if (j < chapterTable.length / 3) {
                            if (i >= chapterTable[j * 3] && i <= chapterTable[j * 3 + 1]) {
                                unlockedChapter = j;
                                break;
                            }
                            ++j;
                        } else {
                            break;
                        }
                    }
                }
            }
            // Move on to the next chapter once the current one is fully cleared. unlockedChapter never
            // advances past the last chapter, which keeps unlockedChapter * 3 + 1 inside chapterTable.
            if (isGroupComplete()) {
                ++unlockedChapter;
            }
            // score2 is not cleared first. It becomes the larger of its current value and the
            // largest level field 3 up to the end of the unlocked chapter, then drops by one.
            for (int i = 0; i <= chapterTable[unlockedChapter * 3 + 1]; ++i) {
                if (score2 < LEVEL_DATA[i * ENTRY_FIELDS + 3]) {
                    score2 = LEVEL_DATA[i * ENTRY_FIELDS + 3];
                }
            }
            --score2;
            updateCompletionPercent();
        }
    }

    private void saveProgress() {
        // Must match the layout loadProgress checks. Every levelProgress slot is read, so
        // resetProgressArray must already have run.
        final byte[] data = new byte[15 + LEVEL_DATA.length / ENTRY_FIELDS + (LEVEL_DATA.length / ENTRY_FIELDS) * 4 + 96];
        data[0] = (byte) (showNewRecord ? 1 : 0);
        data[1] = (byte) (canVibrate ? 1 : 0);
        data[2] = (byte) tipsSeen;
        // Byte 3 is the first uncleared level of the unlocked chapter; when all are cleared it
        // stays 0.
        for (int i = chapterTable[unlockedChapter * 3]; i <= chapterTable[unlockedChapter * 3 + 1]; i++) {
            if (levelProgress[i] == 0) {
                data[3] = (byte) i;
                break;
            }
        }
        if (gameMode == 1) {
            data[4] = 0;
        } else {
            data[4] = (byte) (languageIndex + 1);
        }
        data[5] = (byte) (hintsEnabled ? 1 : 0);
        data[6] = (byte) (bankedCash & 0xFF);
        data[7] = (byte) ((bankedCash & 0xFF00) >> 8);
        data[8] = (byte) ((bankedCash & 0xFF0000) >> 16);
        // The top byte uses ~0xFFFFFF and an arithmetic shift. The byte cast keeps only the low 8
        // bits, so the sign does not matter.
        data[9] = (byte) ((bankedCash & ~0xFFFFFF) >> 24);
        data[10] = (byte) (unlockMask & 0xFF);
        data[11] = (byte) ((unlockMask & 0xFF00) >> 8);
        data[12] = (byte) ((unlockMask & 0xFF0000) >> 16);
        data[13] = (byte) ((unlockMask & ~0xFFFFFF) >> 24);
        data[14] = (byte) keyLayout;

        for (int i = 0; i < LEVEL_DATA.length / ENTRY_FIELDS; i++) {
            data[i + 15] = (byte) levelProgress[i];
        }
        for (int i = 0; i < LEVEL_DATA.length / ENTRY_FIELDS; i++) {
            data[15 + LEVEL_DATA.length / ENTRY_FIELDS + i * 4] = (byte) (levelProgress[i + LEVEL_DATA.length / ENTRY_FIELDS] & 0xFF);
            data[15 + LEVEL_DATA.length / ENTRY_FIELDS + i * 4 + 1] = (byte) ((levelProgress[i + LEVEL_DATA.length / ENTRY_FIELDS] & 0xFF00) >> 8);
            data[15 + LEVEL_DATA.length / ENTRY_FIELDS + i * 4 + 2] = (byte) ((levelProgress[i + LEVEL_DATA.length / ENTRY_FIELDS] & 0xFF0000) >> 16);
            data[15 + LEVEL_DATA.length / ENTRY_FIELDS + i * 4 + 3] = (byte) ((levelProgress[i + LEVEL_DATA.length / ENTRY_FIELDS] & 0xFF000000L) >> 24);
        }
        for (int i = 0; i < 24; i++) {
            data[15 + LEVEL_DATA.length / ENTRY_FIELDS + LEVEL_DATA.length / ENTRY_FIELDS * 4 + i * 4] = (byte) (levelProgress[i + (LEVEL_DATA.length / ENTRY_FIELDS) * 2] & 0xFF);
            data[15 + LEVEL_DATA.length / ENTRY_FIELDS + LEVEL_DATA.length / ENTRY_FIELDS * 4 + i * 4 + 1] = (byte) ((levelProgress[i + (LEVEL_DATA.length / ENTRY_FIELDS) * 2] & 0xFF00) >> 8);
            data[15 + LEVEL_DATA.length / ENTRY_FIELDS + LEVEL_DATA.length / ENTRY_FIELDS * 4 + i * 4 + 2] = (byte) ((levelProgress[i + (LEVEL_DATA.length / ENTRY_FIELDS) * 2] & 0xFF0000) >> 16);
            data[15 + LEVEL_DATA.length / ENTRY_FIELDS + LEVEL_DATA.length / ENTRY_FIELDS * 4 + i * 4 + 3] = (byte) ((levelProgress[i + (LEVEL_DATA.length / ENTRY_FIELDS) * 2] & 0xFF000000L) >> 24);
        }
        writeSaveRecord("GLEGENDS", data);
        // Writing counts as a change; resetProgress clears dirty again after calling this.
        dirty = true;
        updateCompletionPercent();
    }

    private static void updateCompletionPercent() {
        // Counts levels with any nonzero result, negatives included, and rounds down: 7 of 45
        // gives 15. At least one level is needed to avoid division by zero.
        int levelsWithResult = LEVEL_DATA.length / ENTRY_FIELDS;
        for (int i = 0; i < LEVEL_DATA.length / ENTRY_FIELDS; i++) {
            if (levelProgress[i] == 0) {
                levelsWithResult--;
            }
        }
        completionPercent = levelsWithResult * 100 / (LEVEL_DATA.length / ENTRY_FIELDS);
    }

    private void resetProgress() {
        if (levelProgress != null) {
            for (int i = 0; i < levelProgress.length; i++) {
                levelProgress[i] = 0;
            }
        }
        hintsEnabled = true;
        unlockedChapter = 0;
        score2 = 0;
        levelIndex = 0;
        currentChapter = 0;
        progressValue = 0;
        bankedCash = 0;
        singerIndex = -1;
        keyLayout = 0;
        tipsSeen = 0;
        canVibrate = true;
        // unlockMask is zeroed before the loop, so every level with a song (field 4 not -1) gets
        // state 1.
        unlockMask = 0;
        if (itemSprites != null) {
            for (int i = 0; i < LEVEL_DATA.length / ENTRY_FIELDS; i++) {
                if (LEVEL_DATA[i * ENTRY_FIELDS + 4] != -1) {
                    if ((unlockMask & 1 << LEVEL_DATA[i * ENTRY_FIELDS + 4]) != 0) {
                        itemSprites[LEVEL_DATA[i * ENTRY_FIELDS + 4]].setPalette(0);
                    } else {
                        itemSprites[LEVEL_DATA[i * ENTRY_FIELDS + 4]].setPalette(1);
                    }
                }
            }
        }
        // saveProgress sets dirty, so it has to be cleared after this call, not before.
        saveProgress();
        dirty = false;
    }

    private void drawChapterTitle() {
        // Slot 2 of the current chapter's triple is its title text id.
        drawSmallText(0, getString(chapterTable[currentChapter * 3 + 2]), 120, 106, 240, 20, 0, 17);
    }

    private void playSound(int sound) {
        // The sound is reloaded only when it changes, but it is played on every call.
        if (this.currentSound != sound) {
            releaseSound(this.currentSound);
            this.currentSound = sound;
            loadSoundData(this.currentSound);
        }
        queuePendingSound(1, this.currentSound);
    }

    // 24.8 fixed point
    private static int toFixed(int value) {
        return value << 8;
    }

    private static int fromFixed(int value) {
        // Adds half a unit before shifting, rounding to nearest: 384 (1.5) gives 2, 383 gives 1.
        return value + 128 >> 8;
    }

    /**
     * For max > min the result runs from min up to but excluding max; equal bounds return max.
     */
    private static int randomInRange(int min, int max) {
        if (max != min) {
            int next;
            if ((next = random.nextInt()) < 0) {
                next *= -1;
            }
            return min + next % (max - min);
        }
        return max;
    }

    private static void openResource(String name) {
        loadResource(name, -1L);
    }

    // Reads a resource pack; only entries whose bit is set in mask are kept
    private static void loadResource(String name, long mask) {
        // Matching is by substring of the loaded name, so a name contained in it returns at once,
        // even with a different mask.
        if (loadedPack != null && loadedPack.indexOf(name) != -1) {
            return;
        }
        releaseResources();
        try {
            DataInputStream in;
            // Pack header: a 16-bit little-endian entry count, then that many 32-bit little-endian
            // offsets. Entry i spans offsets[i] to offsets[i + 1], so the last offset only marks
            // the end and yields no entry.
            resourceCount = (in = new DataInputStream("a".getClass().getResourceAsStream(name))).read() & 0xff;
            resourceCount += (in.read() & 0xff) << 8;
            int[] offsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                offsets[i] = in.read() & 0xff;
                offsets[i] += (in.read() & 0xff) << 8;
                offsets[i] += (in.read() & 0xff) << 16;
                offsets[i] += (in.read() & 0xff) << 24;
            }
            resources = new byte[resourceCount][];
            for (int i = 0; i < resourceCount - 1; i++) {
                int size;
                // Entries with a size of 0 or less are neither read nor skipped and stay null.
                if ((size = offsets[i + 1] - offsets[i]) > 0) {
                    // Java masks a long shift distance to 6 bits, so entries from 64 on reuse bits
                    // 0 onward. The default mask -1 keeps every entry.
                    if ((mask & 1L << i) != 0L) {
                        resources[i] = new byte[size];
                        in.readFully(resources[i]);
                    } else {
                        in.skipBytes(size);
                    }
                }
            }
            in.close();
            loadedPack = name;
        } catch (Exception ignore) {/* empty */}
        System.gc();
    }

    private static void releaseResources() {
        loadedPack = null;
        resources = null;
        resourceCount = 0;
        System.gc();
    }

    private static byte[] takeChunk(int index) {
        byte[] data = resources[index];
        // Each resource can be taken once. The slot is cleared so its memory can be reclaimed, and
        // a second take returns null.
        resources[index] = null;
        return data;
    }

    // Decodes a 16-bit count followed by 7-bit variable-length ints; with delta, every third value adds to the one three before
    private static int[] readIntTable(int index, boolean delta) {
        int pos = 0;
        byte[] data = takeChunk(index);
        pos++;
        int low = data[0] & 0xff;
        pos++;
        int count;
        int[] values = new int[count = low | (data[1] & 0xff) << 8];
        for (int i = 0; i < count; i++) {
            int value;
            // Big-endian 7-bit groups: a set high bit means another byte follows. Bytes 0x81 0x05
            // give (1 << 7) + 5 = 133; a single byte below 0x80 is the value itself.
            if (((value = data[pos++] & 0xff) & 0x80) != 0) {
                value &= 0x7f;
                int next;
                do {
                    next = data[pos++] & 0xff;
                    value = (value << 7) + (next & 0x7f);
                } while ((next & 0x80) != 0);
            }
            // Raw values 10, 5, 7, 4 decode to 10, 5, 7, 14.
            if (delta && i > 0 && i % 3 == 0) {
                values[i] = value + values[i - 3];
            } else {
                values[i] = value;
            }
        }
        return values;
    }

    // Without an offset table, strings are zero-terminated and their ends are found by scanning
    private static void setTextBank(int bank, byte[] text, byte[] offsets) {
        textData[bank] = text;
        if (offsets != null) {
            // Offset table: a 16-bit little-endian count, then one 16-bit little-endian end
            // position per string.
            int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
            textOffsets[bank] = new short[count];
            int pos = 2;
            for (int i = 0; i < count; i++) {
                textOffsets[bank][i] = (short) ((offsets[pos++] & 0xff) + ((offsets[pos++] & 0xff) << 8));
            }
        } else {
            int count = 0;
            for (int i = 0; i < textData[bank].length; i++) {
                if (textData[bank][i] == 0) {
                    count++;
                }
            }
            textOffsets[bank] = new short[count];
            int next = 0;
            for (int i = 0; i < textData[bank].length; i++) {
                if (textData[bank][i] == 0) {
                    // Each end is the index just past the zero terminator, the same convention as
                    // the offset table, which getText relies on.
                    textOffsets[bank][next++] = (short) (i + 1);
                }
            }
        }
    }

    private static String getString(int index) {
        return getText(0, index);
    }

    private static String getText(int bank, int index) {
        // A string runs from the previous end to its own end, minus the terminator byte. For
        // "AB\0C\0" the ends are 3 and 5, so index 1 is start 3, length 1: "C". The & 0xffff lets
        // ends up to 65535 survive the short type.
        int start = index == 0 ? 0 : textOffsets[bank][index - 1] & 0xffff;
        int length = (textOffsets[bank][index] & 0xffff) - start - 1;
        try {
            // ISO8859_1 maps one byte to one char; if the encoding is unavailable the text is "".
            return new String(textData[bank], start, length, "ISO8859_1");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private static void resetInput() {
        keyState = 0;
        keysPressed = 0;
        keysReleased = 0;
        pendingPresses = 0;
        pendingReleases = 0;
    }

    public final void keyPressed(int keyCode) {
        pendingPresses |= keyCodeToMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        pendingReleases |= keyCodeToMask(keyCode);
    }

    /**
     * Digit keys 0 to 9 map to bits 0 to 9, '*' to bit 18 and '#' to bit 19. The negative device
     * codes take bits 10 to 17, 20 and 21. Unknown codes give 0 and are ignored.
     */
    private static int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case -110:
                return 2097152;
            case -100:
                return 1048576;
            case -8:
                return 131072;
            case -7:
                return 32768;
            case -6:
                return 65536;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Runs once per frame. keyPressed and keyReleased only collect bits, so keysPressed and
     * keysReleased hold the edges between two calls.
     */
    private static void updateInput() {
        int previous = keyState;
        // Releases go before presses, so a key pressed and released within one frame still reads
        // as down for this frame.
        keyState &= ~pendingReleases;
        keyState |= pendingPresses;
        // Keep only releases of keys pressed this frame, so they take effect on the next call.
        pendingReleases &= pendingPresses;
        pendingPresses = 0;
        keysPressed = keyState & ~previous;
        keysReleased = previous & ~keyState;
    }

    private static boolean isJustPressed(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isJustReleased(int mask) {
        if ((keysReleased & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isHeld(int mask) {
        if ((keyState & mask) != 0) {
            return true;
        }
        return false;
    }

    private static int starsForScore(int percent) {
        if (percent >= 90) {
            return 5;
        }
        if (percent >= 80) {
            return 4;
        }
        if (percent >= 50) {
            return 3;
        }
        if (percent >= 30) {
            return 2;
        }
        // Any nonzero value below 30, negatives included, gives grade 1.
        if (percent != 0) {
            return 1;
        }
        return 0;
    }

    private void updateGroupComplete() {
        int cleared = 0;
        for (int i = chapterTable[currentChapter * 3 + 0]; i <= chapterTable[currentChapter * 3 + 1]; i++) {
            if (levelProgress[i] > 0) {
                cleared++;
            }
        }
        if (cleared >= chapterTable[currentChapter * 3 + 1] - chapterTable[currentChapter * 3 + 0]) {
            chapterComplete = 1;
            return;
        }
        chapterComplete = 0;
    }

    // Index into mimeTypes for each sound.
    /**
     * Number of sounds in each file "/s1", "/s2", and so on, in index order.
     */
    // Packs as triples; the first two values are the first and last level index of the pack.
    // Each entry packs x offset, y offset, x step and y step in its four bytes.
    public int[] particleData;
    public int particleTimer;
    public int particleLifeLeft;
    // Each entry packs x, y and size phase in its three low bytes.
    public static int[] starData;
    public int starTimer;
    public static int queuedSoundChannel;
    public static Player currentPlayer;

    private void drawChapterLevelList() {
    	int j;
    	if(currentMenu == 2){
    		rendererSlots[SPR_ARROW].draw(13 + animFrame, 120, 80, 0);  
    		rendererSlots[SPR_ARROW].draw(15 + animFrame, 120, 220, 0); 
    	}
        int i = 0;
        int y = hud.getFrameHeight(0) - 15 + 0 + 10;
    	// Shows at most 9 rows of the current pack, starting firstVisibleSlot levels past the
    	// pack's first level. The pack's range comes from its chapterTable triple.
    	for (j = firstVisibleSlot + chapterTable[(currentChapter * 3) + 0];  j <= chapterTable[(currentChapter * 3) + 1] && i < 9; j++, i++){
    		if(packScreenState != 5 || j == levelIndex){
    			// With chapterComplete 0, the pack's last level is hidden. This matches the
    			// selection range in moveSelectionDown and moveSelectionUp.
    			if(chapterComplete == 0 && j == chapterTable[(currentChapter * 3) + 1]){
    				continue;
    			}
    			// In mode 5 the selected row is highlighted only when bit 1 of frameCounter is
    			// set, so it blinks.
    			int palette = j == levelIndex && (packScreenState != 5 || (frameCounter & 2) != 0) ? 1 : 0;
    			// In mode 2 the focused level shows displayedProgress, which counts up toward its
    			// stored progress.
    			int stars = packScreenState != 2 || j != progressCountUpLevel ? starsForScore(levelProgress[j]) : starsForScore(displayedProgress) - ((animFrame != 0) ? 1 : 0);
    			if(j == 0){
    				String levelName = getString(278) ;
    				drawFontText(palette, rendererSlots[1], levelName, 120, y, 17);
    				if(j == levelIndex){
    					drawSelectionMarker(levelName, y);
    				}
    			} else {
    				String levelName = getString(279 + LEVEL_DATA[j * ENTRY_FIELDS + 0]);
    				drawFontText(palette, rendererSlots[1], levelName, 120, y, 17);
    				if(j == levelIndex){
    					drawSelectionMarker(levelName, y);
    				}
    			}
    			// Five star slots are centred on x = 120. Slot starSlot is drawn when
    			// stars >= starSlot + 3, so stars = 3 fills the three leftmost slots.
    			for(int starSlot = -2; starSlot <= 2; starSlot++){
    				if(stars >= starSlot + 2 + 1){
    					rendererSlots[3].draw(11, 120 + starSlot * rendererSlots[3].getFrameWidth(11), y + (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2) + 2, 0);
    				}
    			}
    		}
    		// The row height is added even for rows hidden in mode 5, so the shown row keeps its
    		// place.
    		y += rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2 + rendererSlots[3].getFrameHeight(11);
    	}
    	if(packScreenState == 2){
    		updateStars();
    	}
    }

    private void drawChapterArrows() {
    	if(packScreenState != 5 && packScreenState != 3){
    		if(menuTable[currentMenu].length == 4){
    			return;
    		}
        	if(unlockedChapter == 0 && !allPacksUnlocked){
        		return;
        	}
        	if(currentChapter != 0){
        		rendererSlots[SPR_ARROW].draw(9 + animFrame, 0, 166, 0);
        	}
        	// Unless all packs are unlocked, the right arrow shows only up to pack unlockedChapter.
        	// With all unlocked, it shows up to the last pack, which is chapterTable.length / 3 - 1 = 8.
        	if(!allPacksUnlocked && currentChapter < (unlockedChapter) || allPacksUnlocked && currentChapter < ((chapterTable.length) / 3- 1)){
        		rendererSlots[SPR_ARROW].draw(7 + animFrame, 240, 160, 0);
        	}
    	}
    }

    private void handleChapterMenuInput() {
    	setScreenState(2);
    	// In mode 5 all navigation keys are ignored.
    	boolean navLocked = packScreenState == 5; 
    	if(isJustPressed(8256) && !navLocked){
    		currentChapter++;
    		// Undoes the increment past the last allowed pack. updateGroupComplete still runs
    		// either way.
    		if(allPacksUnlocked && currentChapter >= ((chapterTable.length) / 3) || !allPacksUnlocked && currentChapter > (unlockedChapter)){
    			currentChapter--;
    		} else {
    			levelIndex = chapterTable[(currentChapter * 3) + 0];
    			selectedItem = 0;
    			songPreviewTimer = 0;
    			firstVisibleSlot = 0;
    		}
    		updateGroupComplete();
    		return;
    	}
    	if(isJustPressed(4112) && !navLocked){
    		currentChapter--;
    		if(currentChapter < 0){
    			currentChapter = 0;
    		} else {
    			songPreviewTimer = 0;
    			selectedItem = 0;
    			levelIndex = chapterTable[(currentChapter * 3) + 0];
    			firstVisibleSlot = 0;
    		}
    		updateGroupComplete();
    		return;
    	}
    	if(isJustPressed(2304) && !navLocked){
    		System.out.println("Key_Pressed(KEY.MENU_DOWN) in MENU_PACK");
			moveSelectionDown();
    	}                              
    	if(isJustPressed(1028) && !navLocked){
			moveSelectionUp();
    	}
    	switch(packScreenState){
    	default:
    		break;
    	case 4: 
    		if(tickCounter == 4){
    			songPreviewTimer = 1000;
    			saveProgress();
    			packScreenState = 1; 
    		}
    		break;
    	case 2: 
    		// Counts the shown progress up by 2 per update until it passes the stored value.
    		int shownProgress = displayedProgress += 2;
    		if(shownProgress > levelProgress[progressCountUpLevel]){
    			if(isGroupComplete()){
    				chapterCompletePending = false;
    				packScreenState = 3;
    				openAskPrompt(1);
    			} else {
    				clearStars();
    				packScreenState = 1;
    			}
    			return;
    		}
    		break;
    	case 3: 
    		// askState 5 is set by beginEnding. It unlocks the next pack, moves to its first level
    		// and saves.
    		if(askState == 5){
    			packScreenState = 1;
    			clearStars();
    			unlockedChapter++;
    			currentChapter = (unlockedChapter);
    			levelIndex = chapterTable[(currentChapter * 3) + 0];
    			openMenu(4);
    			openCassetor(404 + unlockedChapter);
    			songPreviewTimer = 0;
    			saveProgress();
    			return;
    		}
    		break; 
    	case 5:
    		System.out.println("PackStates.VALID _loadingStep -1");
        	setScreenState(20);
    		if(tickCounter == 4){
    			loadStep *= -1;
    			gameMode = 5;
    		}
    		break;
    	case 1: 
    		if(chapterCompletePending){
    			chapterCompletePending = false; 
    			packScreenState = 3;
    			openAskPrompt(1);
    			return;
    		}
    		break;
    	}
    }

    private void moveSelectionDown() {
		selectedItem++;
		
		// Selection runs from 0 to last minus first, or one less when chapterComplete is 0. Past
		// the end it wraps to 0; pack 0 gives 0 to 4, or 0 to 3.
		if(selectedItem > chapterTable[(currentChapter * 3) + 1] - chapterTable[(currentChapter * 3) + 0] || selectedItem == chapterTable[(currentChapter * 3) + 1] - chapterTable[(currentChapter * 3) + 0] && chapterComplete == 0){
			selectedItem = 0;
			firstVisibleSlot = 0;
		}
		levelIndex = chapterTable[(currentChapter * 3) + 0] + selectedItem;
		songPreviewTimer = 0;
		int visibleRow = selectedItem - firstVisibleSlot;
		// Scrolls so the selection stays within the 9 visible rows.
		if(visibleRow >= 9){
			firstVisibleSlot = selectedItem - 9 + 1;
		}
		// The argument is 379 + levelIndex.
		openCassetor(666 - 287 + levelIndex);
    }

    private void moveSelectionUp() {
			selectedItem--;
			if(selectedItem < 0){
				// Wrapping upward goes to the pack's last shown level. Scrolling keeps it in view.
				selectedItem = chapterTable[(currentChapter * 3) + 1] - chapterTable[(currentChapter * 3) + 0]; 
				if(chapterComplete == 0){
					selectedItem = chapterTable[(currentChapter * 3) + 1] - chapterTable[(currentChapter * 3) + 0] - 1;
				}
				if(selectedItem - firstVisibleSlot >= 9){
					firstVisibleSlot = selectedItem - 9 + 1;
				}
			}
			if(selectedItem - firstVisibleSlot < 0){
				firstVisibleSlot = selectedItem;
			}
			levelIndex = chapterTable[(currentChapter * 3) + 0] + selectedItem;
			songPreviewTimer = 0;
			openCassetor(666 - 287 + levelIndex);
    }

    private void initParticles() {
        if(particleData == null){
        	// 40 entries, which fills all four quadrants in drawParticles.
        	particleData = new int [20 * 2];
        }
        reseedParticles();
        setParticleLife();
    }

    private void setParticleLife() {
        if(gameState == 4){
        	particleLifeLeft = 4;
        } else {
        	if(gameState == 2){
            	particleLifeLeft = 2; 
            } else if(gameState == 1){
            	particleLifeLeft = 0;
            } else {
            	particleLifeLeft = 8;
            }
        }
    }

    private void stopParticles() {
    	particleLifeLeft = 0;
    }

    private void reseedParticles() {
    	// Decrements before checking, so a life of 4 gives three more reseeds after this point.
    	particleLifeLeft--;
    	if(particleLifeLeft <= 0){
    		return;
    	}
    	for (int i = 0; i < particleData.length; i++){
    		 particleData[i] = (particleData[i] & 0xffffff00) | (byte) randomInRange(0, 6) & 0xff;
    		 particleData[i] = (particleData[i] & 0xffff00ff) | ((byte) randomInRange(0, 6) & 0xff) << 8;
    		 particleData[i] = (particleData[i] & 0xff00ffff) | ((byte) randomInRange(1, 10) & 0xff) << 16;
   			 // Step bytes are 1 to 10, below 128, so the arithmetic >> 24 in animateParticles cannot
   			 // sign-extend.
   			 particleData[i] = (particleData[i] & 0x00ffffff) | ((byte) randomInRange(1, 10) & 0xff) << 24;
    	}
    	// Frames drawn before the offsets are reseeded.
    	particleTimer = 10;
    }

    private void clearParticleData() {
    	particleData = null;
    }

    private void animateParticles() {
    	if(particleLifeLeft <= 0){
    		return;
    	}
    	if(particleData != null && (gameMode == 6 || gameState == 4 || gameState == 2)){
    		for(int i = 0; i < particleData.length; i++){
    			// + binds tighter than &, so this is (offset + step) & 0xff. The offset wraps at
    			// 256.
    			particleData[i] = (particleData[i] & 0xffffff00) | (particleData[i] & 0xff) + ((particleData[i] & 0xff0000) >> 16) & 0xff;
    			particleData[i] = (particleData[i] & 0xffff00ff) | ((((particleData[i] & 0xff00) >> 8) + ((particleData[i] & 0xff000000) >> 24)) & 0xff) << 8;
    		}
    		drawParticles();
    		return;
    	}
    }

    private void drawParticles() {
    	screenGraphics.setColor(0xffffff);
    	for (int i = 0; i < particleData.length; i++){
    		// The 40 entries form four groups of 10, one per quadrant around (114, 154). Indices 0
    		// to 9 go up-left and 30 to 39 go down-right.
    		if(i >= 30){
    			screenGraphics.fillRect((120 - 6) + (particleData[i] & 0xff), 154 + ((particleData[i] & 0xff00) >> 8), 2, 2);
    		} else if(i >= 20){
    			screenGraphics.fillRect((120 - 6) - (particleData[i] & 0xff), 154 + ((particleData[i] & 0xff00) >> 8), 2, 2);
    		} else if(i >= 10){
    			screenGraphics.fillRect((120 - 6) + (particleData[i] & 0xff), 154 - ((particleData[i] & 0xff00) >> 8), 2, 2);
    		} else {
    			screenGraphics.fillRect((120 - 6) - (particleData[i] & 0xff), 154 - ((particleData[i] & 0xff00) >> 8), 2, 2);
    		}
    	}
    	particleTimer--;
    	if(particleTimer <= 0){
    		reseedParticles();
    	}
    }

    private void initStars() {
    	starData = new int [10];
    	resetStars();
    }

    private void resetStars() {
        for(int i = 0; i < starData.length; i++){
        	// x ranges over 0 to 120 and y over 0 to 160. Both fit the 8-bit fields because they
        	// are read back with & 0xff.
        	starData[i] = (starData[i] & 0xffffff00) | randomInRange(0, 2 * 60) & 0xff;
        	starData[i] = (starData[i] & 0xffff00ff) | (randomInRange(0, 2 * 80) & 0xff) << 8;
        	starData[i] = (starData[i] & 0xff00ffff) | (randomInRange(1, 5) & 0xff) << 16;
        }
        // Frames before the stars are rerolled.
        starTimer = 15;
    }

    private static void clearStars() {
        starData = null;
    }

    private void updateStars() {
        if(starData == null){
        	initStars();
        	return;
        }                            
        for(int i = 0; i < starData.length; i++){
        	// The size phase cycles 0 to 4. Each star is a cross with arms of half-length phase >>
        	// 1.
        	starData[i] = (starData[i] & 0xff00ffff) | (((((starData[i] & 0xff0000) >> 16) + 1) % 5) & 0xff) << 16;
        }
        drawStars();
    }

    private void drawStars() {
    	screenGraphics.setColor(0xffffff);
    	for(int i = 0; i < starData.length; i++){
    		screenGraphics.drawLine((starData[i] & 0xff) - (((starData[i] & 0xff0000) >> 16) >> 1) + 60, ((starData[i] & 0xff00) >> 8) + 80, (starData[i] & 0xff) + 
    				(((starData[i] & 0xff0000) >> 16) >> 1) + 60, ((starData[i] & 0xff00) >> 8) + 80);
    		screenGraphics.drawLine((starData[i] & 0xff) + 60, ((starData[i] & 0xff00) >> 8) - (((starData[i] & 0xff0000) >> 16) >> 1) + 80, (starData[i] & 0xff) + 60, 
    				((starData[i] & 0xff00) >> 8) + (((starData[i] & 0xff0000)>> 16) >> 1) + 80);
    	}
    	starTimer--;
    	if(starTimer <= 0){
    		resetStars();
    	}
    }

    private void clearEndingData() {
    	endSprite = null;
    	allLevelsCleared = false;
    	clearParticleData();
    }
    		
    private void updateEnding() {
        drawEndingScene();            
        if(endingPhase == 0){
        	animateParticles();
        	// endTimer accumulates frameDelta. Phase 1 starts once it reaches 3000.
        	if((endTimer += frameDelta) >= 3000){
        		endingPhase = 1;
            	setScreenState(0);
        	}
        }
    }

    private void drawEndingScene() {
        sprites[singerIndex].draw(0, 80, (hud.getFrameHeight(0) - 15), 0);
        endSprite.drawAnimFrame(7, endAnimationFrame, 160 + (endSprite.getFrameWidth(0) >> 1), hud.getFrameHeight(0) - 15 + endSprite.getFrameHeight(0), 0);
        // Advances only on odd frames. The animation then holds on its last frame.
        endAnimationFrame += frameCounter & 1;
        if (endSprite.getFrameCount(7) <= endAnimationFrame){
        	endAnimationFrame = (endSprite.getFrameCount(7) - 1);
        }
    }

    private void drawSpecialScreen() {
    	// handleChapterMenuInput mode 3 waits for this value.
    	askState = 5;
    	cassetorPanelHeight = 7 * 8;
    	renderQuestionWindow(200 >> 1, true);
    	if(animFrame == 0){
    		drawLine(0, getString(438), 240 >> 1, 240, 3);
    	}
    }

    private static  void loadSoundData(int sound) {
    	try{
    		// An index that is already loaded is kept, so each sound is read once until
    		// releaseSound clears its slot.
    		if(soundStreams[sound] != null){
            	return;
            }
            // Find the sound file holding this index and the index within it.
            int fileIndex = 0;
            int firstInFile = 0;
            // Finds the sound file for index sound and sound's position in it. With groups
            // 2,2,2,2,3 and sound = 5, firstInFile grows 0, 2, 4 and the loop stops at
            // fileIndex = 2, so chunk 1 of "/s3" is loaded.
            for(; fileIndex < soundGroupSizes.length && sound >= firstInFile + soundGroupSizes[fileIndex]; fileIndex++){
            	firstInFile += soundGroupSizes[fileIndex];
            }
            byte data[];
            	openResource("/s" + (fileIndex + 1));
            data = takeChunk(sound - firstInFile);
            releaseResources();
            try{ 
            	 soundStreams[sound] = new ByteArrayInputStream(data);
            } catch (Exception ex) { }
            System.gc();
    	} catch (Exception e){
    		System.out.println((new StringBuffer()).append("Exception in loading sounds   ").append(e).append(" ind ").append(sound).toString());
    	}
    }

    private static void preparePlayer(int sound) {
			if(currentPlayer != null){
				currentPlayer.close();
			}
			currentPlayer = createPlayer(sound);
    		playingSound = sound;
    }

    private static void releaseAllSounds() {
    	// Covers all 15 slots created by initSound.
    	for(int i = 0; i < 15; i++){
    		releaseSound(i);
    	}
    }

    private static void releaseSound( int sound) {
    		// A negative index (no sound) is ignored.
    		if(sound < 0){
    			return;
    		}
    		// soundStreams may already be null during shutdown, but a playing player is still
    		// closed.
    		if(soundStreams != null){
    			soundStreams[sound] = null;
    		}
    		if(sound == playingSound){
    			playingSound = -1;
    			if(currentPlayer != null){
    				currentPlayer.close();
    			}
    			currentPlayer = null;
    		}
    		System.gc();
    }

    private static boolean isPlayerBusy() {
        try{
	    	if(playingSound >= 0){
	        	// 400 is Player.STARTED. A sound counts as playing only while its player is
	        	// started.
	        	if(currentPlayer == null || currentPlayer.getState() != 400){ 
	        		return false;
	        	} else {
	        		return true;
	        	}
	        } else {
	        	return false;
	        } 
        }catch (Exception e){
        	return false;
        }
    }

    private static void queuePendingSound(int channel, int sound) {
    	if(sound >= 0 && soundEnabled){
    		// The first queued sound is kept until it is played. Later requests are ignored while
    		// one is pending, unless queuedSoundIndex is -1. A negative sound index, or disabled sound,
    		// is never queued.
    		if(!soundPending || queuedSoundIndex == -1){
    			queuedSoundIndex = sound;
    			queuedSoundChannel = channel;
    			soundPending = true;
    		}
    	}
    }

    private static Player createPlayer(int sound) {
    	Player player = null;
    	try{
    		System.out.println((new StringBuffer()).append("Sound in create player   ").append(sound).toString());
    		if(soundStreams[sound] == null){
    			loadSoundData(sound);
    		}
    		try {
    			// Rewinds the cached stream to its start so the same sound can be played again.
    			soundStreams[sound].reset();
    			System.out.println((new StringBuffer()).append("in 257 util_Sound.h ").append(sound).append(" fr ").append(soundMimeIndexes[sound]).toString());
    			// soundMimeIndexes[sound] picks the MIME type for this sound.
    			player = Manager.createPlayer(soundStreams[sound], mimeTypes[soundMimeIndexes[sound]]);
    		} catch (Exception ex) {
    			System.out.println(" 259  util_sound.h ");
    		}
    		// If loading or creation failed, player is still null here and the call throws. The
    		// exception is caught, so createPlayer returns null.
    		try { 
    			player.prefetch();
    		} catch (Exception ex) {
    			System.out.println(" 273 util_Sound.h ");
    		}
    	} catch (Exception exception) {
        	System.out.println((new StringBuffer()).append(" cacth 276 util_sound.h  :").append(exception).toString());
        }
        return player;
    }

    private static void playPendingSound() {
    	if(!soundEnabled || queuedSoundIndex < 0){
    		return;
    	}
    	// lastSoundCheck is reset whenever the player state changes. A queued sound therefore
    	// waits until the state has been unchanged for 300 ms.
    	if(System.currentTimeMillis() - lastSoundCheck < 300L){
    		return;
    	}
    	stopCurrentSound();
    	// The same sound reuses its stopped player. A different sound closes it so a new player is
    	// created below.
    	if(playingSound != queuedSoundIndex){
    		closeCurrentSound();
    	}
    	// Cleared before starting, so queuePendingSound accepts the next request even if creation
    	// fails.
    	soundPending = false;
    	try{
    		Player player;
    		if(currentPlayer == null){
    			currentPlayer = createPlayer(queuedSoundIndex);
    		}
    		if((player = currentPlayer) != null){
    			player.start();
    			baseWidth = 100;
    			playingSound = queuedSoundIndex;
    		}
    	} catch(Exception exception){
    		exception.printStackTrace();
    	}
    }

    private static void stopCurrentSound() {
    	if(playingSound >= 0){
    		try{
    			Player player;
    		  	if((player = currentPlayer) != null && player.getState() == 400){
        			player.stop();
        		}
    		}catch(Exception exception){ }
    	}
    }

    private static void closeCurrentSound() {
    	if(currentPlayer != null){
    		currentPlayer.close();
    	}
    	currentPlayer = null;
    	playingSound = -1;
    }

    private static void stopSound() {
        stopCurrentSound();
    }

    private static void initSound() {
        releaseSoundResources();
        baseWidth = 0;
        soundStreams = new ByteArrayInputStream[15];
    }

    private static void releaseSoundResources() {
        releaseAllSounds();
        currentPlayer = null;
        soundStreams = null;
    }

    private static void shutdownSound() {
    	System.out.println(" Snd_Quit()  ");
    	releaseSoundResources();
    }

    private static void updateSoundTimers() {
    	if(currentPlayer == null){
    		// lastPlayerState holds the last seen player state, or -1 when there is no player.
    		if(lastPlayerState != -1){
    			lastPlayerState = -1;
    			lastSoundCheck = System.currentTimeMillis();
    		}
    	} else if(lastPlayerState != currentPlayer.getState()){
    		lastSoundCheck = System.currentTimeMillis();
    		lastPlayerState = currentPlayer.getState();
    	}
    	// While hitType is 2, the animPhase2 countdown is paused.
    	if(hitType == 2){
    		return;
    	}
    	if(animPhase2 > 0){
    		animPhase2 = (int)((long)animPhase2 - frameDelta);
    		if(animPhase2 <= 0){
    			// soundFinished is set once, when the countdown first reaches zero or below.
    			soundFinished = true;
    		}
        }
    }

    public final void pointerPressed(int x, int y) {
		touchPressed = true;
		// Drag and release flags are reset before any handler sees the new press.
		touchReleased = false;
		touchDragged = false;
		pointerX = x;
		pointerY = y;
		BitmapLoader.onPointerPressed(x, y);
        handleTouchInput();
    }


    /**
     * Read in groups of three per pack, indexed by currentChapter. Slot 3*c is the pack's first level
     * index and slot 3*c+1 is its last; only these two are read here. Nine packs fit the 27
     * entries.
     */

    /* variable for select */
    /**
     * One highlight index shared by every menu in this method. Each handler writes the row it
     * owns, and the ask pass resets it to 0.
     */

    /* renderer */

    /**
     * Set by the in-game menu pass to the touched row, from 0 to 5.
     */



    
    /**
     * Read-only in this method. touchReleased is treated as the release of the current touch.
     */

    /**
     * Turns the current pointer flags into selection changes and synthetic key events. Four
     * separate passes run in order on every call: the in-game menu by gameState, the note columns
     * when gameMode is 8, the screens by gameMode, and the question prompt by askState. Press and
     * drag usually only move the highlight. A release (touchReleased) is what confirms, mostly
     * by sending key -6, the code these handlers log as SOFT_L.
     */
    private void handleTouchInput() {
        switch (gameState) {
            case 3://UPDATE_INGAME_MENU
                switch (menuChoice) {
                    default:
                        break;
                    // In-game options only move the highlight among rows 0 to 2. Nothing here
                    // confirms a choice.
                    case 5://INGM_OPTION
                        System.out.println(" options    ");
                        if (touchPressed || touchDragged) {
                            if (hitTest(60, 95, 120, 28)) {
                                if (selectedItem != 0) {
                                    selectedItem = 0;
                                }
                            }
                            if (hitTest(60, 125, 120, 28)) {
                                if (selectedItem != 1) {
                                    selectedItem = 1;
                                }
                            }
                            if (hitTest(60, 155, 120, 28)) {
                                if (selectedItem != 2) {
                                    selectedItem = 2;
                                }
                            }

                        }
                        break;
                    case 0:
                        // Resume to Exit set pauseMenuRow only on press or drag. A release alone
                        // changes nothing in this pass.
                        System.out.println(" UPDATE_INGAME IGMStates.NONE  pointerReleased  ");
                        if (hitTest(60, 95, 90, 28)) {    //RESUME
                            System.out.println("Resume");
                            if (touchPressed || touchDragged)  {
                                // pauseMenuRow holds the in-game menu row: 0 resume, 1 help, 2
                                // options, 3 retry, 4 song menu, 5 exit.
                                pauseMenuRow = 0; 
                            }

                        }
                        if (hitTest(60, 125, 90, 28)) {   // HELP
                            System.out.println("Help");
                            if (touchPressed || touchDragged)  {pauseMenuRow = 1; }
                        }
                        if (hitTest(60, 155, 90, 28)) {//OPTION
                            System.out.println("Options");
                            if (touchPressed || touchDragged)  {
                                 pauseMenuRow = 2; 
                            }
                        }
                        if (hitTest(60, 185, 90, 28)) {   //RETRY
                            System.out.println("Restart");
                            if (touchPressed || touchDragged)  {
                            pauseMenuRow = 3; 
                            }
                        }
                        if (hitTest(60, 215, 90, 28)) {   //songmenu
                            System.out.println("Songmenu");
                            if (touchPressed || touchDragged)  {pauseMenuRow = 4; }
                        }
                        if (hitTest(60, 245, 90, 28)) {  ///Exit
                            System.out.println("Exit");
                            if (touchPressed || touchDragged)pauseMenuRow = 5;
                        }

                        break;
                }
        }

        // Touches on the five note columns are mapped to key events
        if (gameMode == 8) {
            // Note columns take touches only while gameState is 2. Each column is 41 px wide,
            // running from x 21 to 226, in a band from y 215 to 315.
            switch (gameState) {
                default:
                    break;
                case 2:
                    if (touchPressed) {
                        if (pointerX >= 21 && pointerX < 62 && pointerY >= 215 && pointerY <= 315) {
                            // Columns map left to right to keys '1', '4', '5', '6', '3'. The order
                            // follows the key codes the game listens for, not numeric order.
                            keyPressed(('1'));
                            System.out.println("Pressed num1");
                        }
                        if (pointerX >= 62 && pointerX < 103 && pointerY >= 215 && pointerY <= 315) {
                            keyPressed(('4'));
                            System.out.println("Pressed num2");

                        }
                        if (pointerX >= 103 && pointerX < 144 && pointerY >= 215 && pointerY <= 315) {
                            keyPressed(('5'));
                            System.out.println("Pressed num3");

                        }
                        if (pointerX >= 144 && pointerX < 185 && pointerY >= 215 && pointerY <= 315) {
                            keyPressed(('6'));
                            System.out.println("Pressed num4");

                        }
                        if (pointerX >= 185 && pointerX <= 226 && pointerY >= 215 && pointerY <= 315) {
                            keyPressed(('3'));
                            System.out.println("Pressed num5");

                        }
                    }
                    // A release sends keyReleased for the column under the release point. A finger
                    // that slid to another column before lifting releases that column's key, not
                    // the one pressed.
                    if (touchReleased) { // isReleased 
                        if (pointerX >= 21 && pointerX < 62 && pointerY >= 215 && pointerY <= 315) {
                            keyReleased(('1'));
                            System.out.println("isReleased num1");
                        }
                        if (pointerX >= 62 && pointerX < 103 && pointerY >= 215 && pointerY <= 315) {
                            keyReleased(('4'));
                            System.out.println("isReleased num2");

                        }
                        if (pointerX >= 103 && pointerX < 144 && pointerY >= 215 && pointerY <= 315) {
                            keyReleased(('5'));
                            System.out.println("isReleased num3");

                        }
                        if (pointerX >= 144 && pointerX < 185 && pointerY >= 215 && pointerY <= 315) {
                            keyReleased(('6'));
                            System.out.println("isReleased num4");

                        }
                        if (pointerX >= 185 && pointerX <= 226 && pointerY >= 215 && pointerY <= 315) {
                            keyReleased(('3'));
                            System.out.println("isReleased num5");

                        }

                    }
                    break;
            }
        }
    
        // This switch runs for every gameMode, independent of the in-game passes above. Modes 2, 6
        // and 7 are handled here.
        switch (gameMode) {
            case 2://SELECT_LANGUAGE
                // Language rows start 30 px apart but are 32 tall. Where two boxes both match,
                // languageIndex ends on the lower row.
                if (touchDragged || touchPressed) {
                    System.out.println("isDraged SELECT_LANGUAGE");
                    if (hitTest(30, 50, 160, 32)) {
                        if (languageIndex != 0) {
                            languageIndex = 0;
                        }
                    }
                    if (hitTest(30, 80, 160, 32)) {
                        if (languageIndex != 1) {
                            languageIndex = 1;
                        }
                    }
                    if (hitTest(30, 110, 160, 32)) {
                        if (languageIndex != 2) {
                            languageIndex = 2;
                        }
                    }
                    if (hitTest(30, 140, 160, 32)) {
                        if (languageIndex != 3) {
                            languageIndex = 3;
                        }
                    }
                    if (hitTest(30, 170, 160, 32)) {
                        if (languageIndex != 4) {
                            languageIndex = 4;
                        }
                    }
                    if (hitTest(30, 200, 160, 32)) {
                        if (languageIndex != 5) {
                            languageIndex = 5;
                        }
                    }
                    if (hitTest(30, 230, 160, 32)) {
                        if (languageIndex != 6) {
                            languageIndex = 6;
                        }
                    }
                }
                // Each matching row sends its own -6. A release in a spot where two rows match
                // confirms twice.
                if (touchReleased) {
                    System.out.println("isReleased in SELECT_LANGUAGE");
                    if (hitTest(30, 50, 160, 32)) {
                        if (languageIndex != 0) {
                            languageIndex = 0;
                        }
                        keyPressed(-6);
                        keyReleased(-6);
                    }
                    if (hitTest(30, 80, 160, 32)) {
                        if (languageIndex != 1) {
                            languageIndex = 1;
                        }
                        keyPressed(-6);
                        keyReleased(-6);
                    }
                    if (hitTest(30, 110, 160, 32)) {
                        if (languageIndex != 2) {
                            languageIndex = 2;
                        }
                        keyPressed(-6);
                        keyReleased(-6);
                    }
                    if (hitTest(30, 140, 160, 32)) {
                        if (languageIndex != 3) {
                            languageIndex = 3;
                        }
                        keyPressed(-6);
                        keyReleased(-6);
                    }
                    if (hitTest(30, 170, 160, 32)) {
                        if (languageIndex != 4) {
                            languageIndex = 4;
                        }
                        keyPressed(-6);
                        keyReleased(-6);
                    }
                    if (hitTest(30, 200, 160, 32)) {
                        if (languageIndex != 5) {
                            languageIndex = 5;
                        }
                        keyPressed(-6);
                        keyReleased(-6);
                    }
                    if (hitTest(30, 230, 160, 32)) {
                        if (languageIndex != 6) {
                            languageIndex = 6;
                        }
                        keyPressed(-6);
                        keyReleased(-6);
                    }
                }
                break;

            // Screen handling for gameMode 6, chosen by currentMenu. Values 0 to 14 are listed.
            case 6:

                switch (currentMenu) {
                default:
                break;
                case 0://MENU_MAIN
                    System.out.println(" main menu    " + askState);
                    // Main-menu rows are ignored while askState is 2, so an open question takes
                    // the touch through the ask pass at the end.
                    if (askState != ASK_QUESTION) {
                        System.out.println("m_askStates !=2 MAIN_MENU");
                        
                        if (touchReleased) {
                            // The top arrow sends a full press-and-release of -1 in one touch,
                            // mirroring the -2 pair sent by the down arrow.
                            if (hitTest(107, 58, 28, 28))
                            {
                                keyPressed(-1);
                                keyReleased(-1);
                            }
                        }

                        // Touch rows set items 0, 1 and 2, then 4 to 8 (IGP) or 5 to 8
                        // (otherwise). Item 3 is never set from a touch in this menu.
                        if (hitTest(63, 85, 117, 21)) {//option0
                            System.out.println("MAIN_MENU Option 0");
                            if (touchReleased || touchDragged || touchPressed) {
                                if (selectedItem != 0) {
                                    selectedItem = 0;
                                }
                                if (touchReleased) {
                                    System.out.println("isReleased in Option 0");
                                    keyPressed(-6);
                                }
                            }
                        }

                        if (hitTest(63, 105, 117, 21)) {
                            System.out.println("MAIN_MENU Option 1");
                            if (touchReleased || touchDragged || touchPressed) {
                                if (selectedItem != 1) {
                                    selectedItem = 1;
                                }
                                if (touchReleased) {
                                    keyPressed(-6);
                                }
                            }
                        }

                        if (hitTest(63, 127, 117, 21)) {//option2
                            System.out.println("MAIN_MENU Option 2");
                            if (touchReleased || touchDragged || touchPressed) {
                                if (selectedItem != 2) {
                                    selectedItem = 2;
                                }
                                if (touchReleased) {
                                    keyPressed(-6);
                                }
                            }
                        }
                        // The two layouts differ. The down arrow sits at y 269 with IGP and at y
                        // 257 without, and the rows below item 2 sit at different heights.
                        if (BitmapLoader.isIgpActive()) {
                            System.out.println("IGP pppppppppppp");
                            if (touchReleased) { //KEY_DOWN
                                if (hitTest(105, 269, 27, 33)) // PressDown
                                {
                                    keyPressed(-2);
                                    keyReleased(-2);
                                }
                            }
                            if (hitTest(63, 151, 117, 21)) {//option4
                                if (touchReleased || touchDragged || touchPressed) {
                                    if (selectedItem != 4) {
                                        selectedItem = 4;
                                    }
                                    if (touchReleased) {
                                        keyPressed(-6);
                                    }
                                }
                            }

                            if (hitTest(63, 175, 117, 21)) {
                                if (touchReleased || touchDragged || touchPressed) {
                                    if (selectedItem != 5) {
                                        selectedItem = 5;
                                    }
                                    if (touchReleased) {
                                        keyPressed(-6);
                                    }
                                }
                            }

                            if (hitTest(63, 198, 117, 21)) {
                                if (touchReleased || touchDragged || touchPressed) {
                                    if (selectedItem != 6) {
                                        selectedItem = 6;
                                    }
                                    if (touchReleased) {
                                        keyPressed(-6);
                                    }
                                }
                            }
                            if (hitTest(63, 218, 117, 21)) {
                                if (touchReleased || touchDragged || touchPressed) {
                                    if (selectedItem != 7) {
                                        selectedItem = 7;
                                    }
                                    if (touchReleased) {
                                        keyPressed(-6);
                                    }
                                }
                            }
                            if (hitTest(63, 240, 117, 21)) {
                                if (touchReleased || touchDragged || touchPressed) {
                                    if (selectedItem != 8) {
                                        selectedItem = 8;
                                    }
                                    if (touchReleased) {
                                        keyPressed(-6);
                                    }
                                }
                            }
                        } else if (!BitmapLoader.isIgpActive()) {
                            System.out.println("NONIGPPP");
                            if (touchReleased) {
                                if (hitTest(105, 257, 27, 33)) {
                                    System.out.println("pressDOWN in MAIN_MENU");
                                    keyPressed(-2);
                                    keyReleased(-2);
                                }
                            }
                            if (hitTest(63, 154, 117, 27)) {
                                System.out.println("MAIN_MENU Option 5");
                                System.out.println("");
                                if (touchReleased || touchDragged || touchPressed) {
                                    if (selectedItem != 5) {
                                        selectedItem = 5;
                                    }
                                    if (touchReleased) {
                                        keyPressed(-6);
                                    }
                                }
                            }
                            if (hitTest(63, 180, 117, 21)) {
                                System.out.println("MAIN_MENU Option 6");
                                if (touchReleased || touchDragged || touchPressed) {
                                    if (selectedItem != 6) {
                                        selectedItem = 6;
                                    }
                                    if (touchReleased) {
                                        keyPressed(-6);
                                    }
                                }
                            }

                            if (hitTest(63, 202, 117, 21)) {
                                System.out.println("MAIN_MENU Option 7");
                                if (touchReleased || touchDragged || touchPressed) {
                                    if (selectedItem != 7) {
                                        selectedItem = 7;
                                    }
                                    if (touchReleased) {
                                        keyPressed(-6);
                                    }
                                }
                            }
                            if (hitTest(63, 224, 117, 21)) {
                                System.out.println("MAIN_MENU Option 8");
                                if (touchReleased || touchDragged || touchPressed) {
                                    if (selectedItem != 8) {
                                        selectedItem = 8;
                                    }
                                    if (touchReleased) {
                                        keyPressed(-6);
                                    }
                                }
                            }

                        }
                    }
                    break;
                case 1://MENU_CHOOSE_SINGER
                    System.out.println(" MENU_CHOOSE_SINGER 111111111 ");
                    // The box at x 60 sends '6' and the box at x 168 sends '4'. Each is a full
                    // press-and-release on a single release event.
                    if (touchReleased  && hitTest(60, 140, 100, 38)) {
                        keyPressed('6');
                        keyReleased('6');
                    }

                    if (touchReleased && hitTest(168, 140, 70, 38)) {
                        keyPressed(('4'));
                        keyReleased(('4'));
                    }
                    break;
                case 2://MENU_PACK
                    // The pack's song count is its end entry minus its start entry. For
                    // currentChapter = 2 that is chapterTable[7] - chapterTable[6] = 14 - 10 = 4.
                    // currentChapter must stay between 0 and 8, or the index runs past the 27-entry
                    // table.
                    System.out.println(" MENU_PACK method ebtries " + (chapterTable[(3 * currentChapter) + 1] - chapterTable[(3 * currentChapter) + 0]));
                    System.out.println("m_lastSongDisplayed "+ chapterComplete);
                    // The up and down arrows send '2' and '8' as a full key pair, only on release.
                    if (touchReleased) {
                        // UP arrow 
                        if (hitTest(112, 70, 16, 10)) {
                            System.out.println("UP in SONGS");
                            keyPressed(('2'));
                            keyReleased(('2'));
                        }
                        // DOWN arrow
                        if (hitTest(112, 220, 16, 10)) {
                            System.out.println("DOWN in SONGS");
                            keyPressed(('8'));
                            keyReleased(('8'));
                        }
                    }
                    // left arrow 
                    if (hitTest(0, 136, 20, 60)) {
                        if (touchReleased) {
                            keyPressed(('4'));
                            keyReleased(('4'));
                        }
                        System.out.println(" MENU_PACK BIG ARROW LEFT");
                    }

                    // right arrow 
                    if (hitTest(220, 130, 20, 60)) {
                        if (touchReleased) {
                            keyPressed(('6'));
                            keyReleased(('6'));
                        }
                        System.out.println(" MENU_PACK BIG ARROW RIGHT");
                    }

                    // Any press, drag or release on a song row recomputes levelIndex as the pack's
                    // first index plus the row. It resets songPreviewTimer and calls openCassetor
                    // again, so a drag repeats the call on every event. For currentChapter = 1 and
                    // row 2: levelIndex = 5 + 2 = 7, so openCassetor(386) is called.
                    if (hitTest(20, 85, 200, 25)) {
                        System.out.println("isDragged 000000 "+ touchDragged + "isReleased "+ touchReleased);
                            
                        if (touchDragged || touchReleased || touchPressed) {
                            System.out.println("000000");
                            selectedItem = 0;
                            levelIndex = chapterTable[(3 * currentChapter) + 0] + selectedItem;

                            {
                                songPreviewTimer = 0;
                                openCassetor(379 + levelIndex);
                            }
                            if (touchReleased) {
                                keyPressed(-6);
                            }

                        }
                    }
                    if (hitTest(20, 111, 200, 24)) {
                        System.out.println("isDragged 11111111 "+ touchDragged + "isReleased "+ touchReleased);
                        if (touchDragged || touchReleased || touchPressed) {
                            System.out.println("111111");
                            selectedItem = 1;
                            levelIndex = chapterTable[(3 * currentChapter) + 0] + selectedItem;

                            {
                                songPreviewTimer = 0;
                                openCassetor(379 + levelIndex);
                            }
                            if (touchReleased) {
                                keyPressed(-6);
                            }
                        }
                    }
                    if (hitTest(20, 136, 200, 24)) {
                        System.out.println("isDragged 222222222 "+ touchDragged + "isReleased "+ touchReleased);
                        if (touchDragged || touchReleased || touchPressed) {
                            System.out.println("222222");
                            selectedItem = 2;

                            levelIndex = chapterTable[(3 * currentChapter) + 0] + selectedItem;

                            {

                                songPreviewTimer = 0;
                                openCassetor(379 + levelIndex);

                            }
                            if (touchReleased) {
                                keyPressed(-6);
                            }
                        }
                    }

                    if (hitTest(20, 161, 200, 24)) {
                        System.out.println("isDragged 333333333 "+ touchDragged + "isReleased "+ touchReleased);
                        if (touchDragged || touchReleased || touchPressed) {
                            System.out.println("3333333");
                            selectedItem = 3;
                            levelIndex = chapterTable[currentChapter * 3 + 0] + selectedItem;
                            {
                                songPreviewTimer = 0;
                                openCassetor(379 + levelIndex);
                            }
                            if (touchReleased) {
                                keyPressed(-6);
                            }

                        }
                    }

                    // The fifth song row only takes touches when chapterComplete is 1. Otherwise
                    // rows 0 to 3 are the only ones that can set selectedItem here.
                    if (chapterComplete == 1) {
                        if (hitTest(20, 186, 200, 24)) {
                            System.out.println("isDragged 444444444 "+ touchDragged + "isReleased "+ touchReleased);
                         
                            if (touchDragged || touchReleased || touchPressed) {

                                System.out.println("444444");
                                selectedItem = 4;
                                levelIndex = chapterTable[currentChapter * 3+ 0] + selectedItem;
                                {
                                    songPreviewTimer = 0;
                                    openCassetor(379 + levelIndex);
                                }
                                if (touchReleased) {
                                    keyPressed(-6);
                                }

                            }
                        }
                    }
                    break;
                case 6://MENU_STORM
                    System.out.println(" MENU_STORM  ");
                    // The box width comes from the rendererSlots[0] line width plus its char spacing
                    // plus 20, so rendererSlots[0] must be loaded before this menu takes touches.
                    if (touchReleased && hitTest(0, 302, 0 + (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing + 20), 320)) {
                        keyPressed(-6);
                        keyReleased(-6);
                    }
                    break;
                case 7://MENU_FREE
                    System.out.println(" menu free ");
                    {
                        // firstVisibleSlot 0 maps the seven boxes to items 0 to 6. Any other value
                        // maps the same boxes to items 1 to 7, a one-row shift, whatever the
                        // actual offset is.
                        if (firstVisibleSlot == 0) {
                            if (hitTest(14, 80, 145, 16)) {
                                System.out.println("MENU_FREE ID 0");
                                if (touchDragged || touchReleased || touchPressed) {

                                    if (selectedItem != 0) {
                                        selectedItem = 0;
                                    }
                                    if (touchReleased) {
                                        keyPressed(-6);
                                    }
                                }
                            }
                            if (hitTest(14, 97, 145, 22)) {
                                System.out.println("MENU_FREE ID 1");
                                if (touchDragged || touchReleased || touchPressed) {

                                    if (selectedItem != 1) {
                                        selectedItem = 1;
                                    }
                                    if (touchReleased) {
                                        keyPressed(-6);
                                    }

                                }
                            }
                            if (hitTest(14, 120, 145, 20)) {
                                System.out.println("MENU_FREE ID 2");
                                if (touchDragged || touchReleased || touchPressed) {

                                    if (selectedItem != 2) {
                                        selectedItem = 2;
                                    }
                                    if (touchReleased) {
                                        keyPressed(-6);
                                    }
                                }

                            }
                            if (hitTest(14, 140, 145, 20)) {
                                System.out.println("MENU_FREE ID 3");
                                if (touchDragged || touchReleased || touchPressed) {

                                    if (selectedItem != 3) {
                                        selectedItem = 3;
                                    }
                                    if (touchReleased) {
                                        keyPressed(-6);
                                    }
                                }

                            }
                            if (hitTest(14, 160, 145, 20)) {
                                System.out.println("MENU_FREE ID 4");
                                if (touchDragged || touchReleased || touchPressed) {

                                    if (selectedItem != 4) {
                                        selectedItem = 4;
                                    }
                                    if (touchReleased) {
                                        keyPressed(-6);
                                    }
                                }

                            }

                            if (hitTest(14, 180, 145, 22)) {
                                System.out.println("MENU_FREE ID 5");
                                if (touchDragged || touchReleased || touchPressed) {
                                    if (selectedItem != 5) {
                                        selectedItem = 5;
                                    }
                                    if (touchReleased) {
                                        keyPressed(-6);
                                    }
                                }

                            }
                            if (hitTest(14, 203, 145, 16)) {
                                System.out.println("MENU_FREE ID 6");
                                if (touchDragged || touchReleased || touchPressed) {

                                    if (selectedItem != 6) {
                                        selectedItem = 6;
                                    }
                                    if (touchReleased) {
                                        keyPressed(-6);
                                    }

                                }

                            }

                        } else {
                            if (hitTest(14, 80, 145, 16)) {
                                System.out.println("MENU_FREEEEEEEEEEE ID 1");
                                if (touchDragged || touchReleased || touchPressed) {

                                    if (selectedItem != 1) {
                                        selectedItem = 1;
                                    }
                                    if (touchReleased) {
                                        keyPressed(-6);
                                    }
                                }
                            }
                            if (hitTest(14, 97, 145, 22)) {
                                System.out.println("MENU_FREEEEEEEEEEE ID 2");
                                if (touchDragged || touchReleased || touchPressed) {

                                    if (selectedItem != 2) {
                                        selectedItem = 2;
                                    }
                                    if (touchReleased) {
                                        keyPressed(-6);
                                    }

                                }
                            }
                            if (hitTest(14, 120, 145, 20)) {
                                System.out.println("MENU_FREEEEEEEEEEE ID 3");
                                if (touchDragged || touchReleased || touchPressed) {

                                    if (selectedItem != 3) {
                                        selectedItem = 3;
                                    }
                                    if (touchReleased) {
                                        keyPressed(-6);
                                    }

                                }
                            }
                            if (hitTest(14, 140, 145, 20)) {
                                System.out.println("MENU_FREEEEEEEEEEE ID 4");
                                if (touchDragged || touchReleased || touchPressed) {

                                    if (selectedItem != 4) {
                                        selectedItem = 4;
                                    }
                                    if (touchReleased) {
                                        keyPressed(-6);
                                    }

                                }
                            }
                            if (hitTest(14, 160, 145, 20)) {
                                System.out.println("MENU_FREEEEEEEEEEE ID 5");
                                if (touchDragged || touchReleased || touchPressed) {

                                    if (selectedItem != 5) {
                                        selectedItem = 5;
                                    }
                                    if (touchReleased) {
                                        keyPressed(-6);
                                    }
                                }
                            }
                            if (hitTest(14, 180, 145, 22)) {
                                System.out.println("MENU_FREEEEEEEEEEE ID 6");
                                if (touchDragged || touchReleased || touchPressed) {

                                    if (selectedItem != 6) {
                                        selectedItem = 6;
                                    }
                                    if (touchReleased) {
                                        keyPressed(-6);
                                    }
                                }
                            }
                            if (hitTest(14, 203, 145, 16)) {
                                System.out.println("MENU_FREEEEEEEEEEE ID 7");
                                if (touchDragged || touchReleased || touchPressed) {

                                    if (selectedItem != 7) {
                                        selectedItem = 7;
                                    }
                                    if (touchReleased) {
                                        keyPressed(-6);
                                    }
                                }
                            }
                        }
                    
                        // The scroll arrows send '8' (down) and '2' (up) as full key pairs, only
                        // on release, in both scroll states.
                        if (hitTest(110, 226, 20, 12)) { //FREE MENUU
                            if (touchReleased) {
                                System.out.println("MENU_FREEEEEEEEEEE NUM8");
                                keyPressed(('8'));
                                keyReleased(('8'));
                            }
                        }
                        if (hitTest(110, 60, 20, 10)) { //FREE MENUU
                            if (touchReleased) {
                                System.out.println("MENU_FREEEEEEEEEEE NUM2");
                                keyPressed(('2'));
                                keyReleased(('2'));
                            }
                        }
                    }
                    break;
                case 8://MENU_FREE_OPTION
                    System.out.println(" menu free option  ");
                    if (hitTest(60, 83, 126, 22)) {
                        if (touchDragged || touchReleased || touchPressed) {

                            if (selectedItem != 0) {
                                selectedItem = 0;
                            }
                            if (touchReleased) {
                                keyPressed(-6);
                            }

                        }
                    }

                    // The second and third rows start at x 50 while the first starts at 60. Each
                    // row reacts only to its own box.
                    if (hitTest(50, 105, 127, 21)) {
                        if (touchDragged || touchReleased || touchPressed) {

                            if (selectedItem != 1) {
                                selectedItem = 1;
                            }
                            if (touchReleased) {
                                keyPressed(-6);
                            }
                        }
                    }
                    if (hitTest(50, 127, 117, 21)) {
                        if (touchDragged || touchReleased || touchPressed) {

                            if (selectedItem != 2) {
                                selectedItem = 2;
                            }
                            if (touchReleased) {
                                keyPressed(-6);
                            }
                        }

                    }

                    break;

                case 9://MENU_FREE_SCENE
                    System.out.println(" this is free scene  ");
                    // Scene rows are 20 px apart but 22 tall, so the lower row wins where two
                    // boxes match.
                    if (hitTest(40, 87, 163, 22)) {
                        System.out.println("MENU_FREE_SCENE 000000");
                        if (touchDragged || touchReleased || touchPressed) {
                            if (selectedItem != 0) {
                                selectedItem = 0;

                            }
                            if (touchReleased) {
                                keyPressed(-6);
                            }                         
                        }
                    }

                    if (hitTest(40, 107, 163, 22)) {
                        System.out.println("MENU_FREE_SCENE 11111111");
                        if (touchDragged || touchReleased || touchPressed) {
                            if (selectedItem != 1) {
                                selectedItem = 1;
                            }
                            if (touchReleased) {
                                keyPressed(-6);
                            } 
                        }
                    }

                    if (hitTest(40, 127, 163, 22)) {
                        System.out.println("MENU_FREE_SCENE 22222222");
                        if (touchDragged || touchReleased || touchPressed) {
                            if (selectedItem != 2) {
                                selectedItem = 2;
                            }
                            if (touchReleased) {
                                keyPressed(-6);
                            } 
                        }
                    }

                    if (hitTest(40, 147, 163, 22)) {
                        System.out.println("MENU_FREE_SCENE 33333333");
                        if (touchDragged || touchReleased || touchPressed) {
                            if (selectedItem != 3) {
                                selectedItem = 3;
                            }
                            if (touchReleased) {
                                keyPressed(-6);
                            }
                        
                        }
                    }

                    break;

                case 3://MENU_STATS
                    System.out.println(" menu stats function  ");
                    
                    // failTimeMs of -1 means no Yes/No prompt is taken. Any other value
                    // enables both buttons.
                    if (failTimeMs != -1) {
                        System.out.println("RESTART YES NO");
                        if (hitTest(26, 200, 75, 35)) {//YES
                            if (touchDragged || touchReleased || touchPressed) {

                                if (selectedItem != 0) {
                                    selectedItem = 0;
                                }
                                if (touchReleased) {
                                    keyPressed(-6);
                                }

                            }
                        }

                        if (hitTest(142, 200, 75, 35)) {//No
                            if (touchDragged || touchReleased || touchPressed) {

                                if (selectedItem != 1) {
                                    selectedItem = 1;
                                }
                                if (touchReleased) {
                                    keyPressed(-6);
                                }
                            }
                        }
                    }
                    break;
                case 4://MENU_CHOOSE_WORLD
                    System.out.println(" type world  ");
                    break;
                
                case 5://MENU_GIFT
                    // rendererSlots[SPR_ARROW] must already be loaded, because frame 5's size is read on
                    // every touch in this menu.
                    System.out.println(" menu gift  TOUCH_GIFT_RX" + (180 - 2 * (rendererSlots[SPR_ARROW].getFrameWidth(5) >> 1)) + "TOUCH_GIFT_W " + (rendererSlots[SPR_ARROW].getFrameWidth(5)) + "TOUCH_GIFT_H" + (rendererSlots[SPR_ARROW].getFrameHeight(5)) + "TOUCH_GIFT_Y" + (160 - (rendererSlots[SPR_ARROW].getFrameHeight(5) >> 1)));

                    // The box is twice the sprite's size, with its left and top edges set back by
                    // one half-size. With width 20 and height 16 it starts at x = 60 - 10 = 50 and
                    // y = 160 - 8 - 8 = 144, and is 40 by 32. The shift right halves with >> 1 and
                    // rounds odd sizes down.
                    if (hitTest(60 - (rendererSlots[SPR_ARROW].getFrameWidth(5) >> 1), 160 - (rendererSlots[SPR_ARROW].getFrameHeight(5) >> 1) - (rendererSlots[SPR_ARROW].getFrameHeight(5) >> 1), 2 * rendererSlots[SPR_ARROW].getFrameWidth(5), 2 * rendererSlots[SPR_ARROW].getFrameHeight(5))) {
                        System.out.println("MENU_GIFT LEFT");
                        if (touchReleased) {
                            keyPressed(('4'));
                            keyReleased(('4'));

                        }

                    } else if (hitTest(180 - 2 * (rendererSlots[SPR_ARROW].getFrameWidth(5) >> 1) - (rendererSlots[SPR_ARROW].getFrameWidth(5) >> 1), 160 - (rendererSlots[SPR_ARROW].getFrameHeight(5) >> 1) - (rendererSlots[SPR_ARROW].getFrameHeight(5) >> 1), 2 * rendererSlots[SPR_ARROW].getFrameWidth(5), 2 * rendererSlots[SPR_ARROW].getFrameHeight(5))) {
                        System.out.println("MENU_GIFT RIGHT");
                        if (touchReleased) {
                            keyPressed(('6'));
                            keyReleased(('6'));
                        }
                    }

                    break;

                case 10://MENU_OPTION
                    System.out.println(" this is MENU_OPTION   " + askState);
                    // Option rows take no touches while askState is 1. The ask pass at the end
                    // handles that state instead.
                    if (askState != ASK_NO_QUESTION) {
                
                        if (hitTest(77, 85, 89, 32)) {
                            System.out.println("SOUND" + askState);
                            if (touchDragged || touchReleased || touchPressed) {

                                if (selectedItem != 0) {
                                    selectedItem = 0;
                                }
                                if (touchReleased) {
                                    System.out.println("SOFT_L SOUND");
                                    // Option rows send a full -6 press-and-release, where most
                                    // menus here send only the press.
                                    keyPressed(-6);

                                    keyReleased(-6);
                                }

                            }
                        }

                        if (hitTest(70, 135, 105, 27)) {
                            System.out.println("VIBRATION");
                            if (touchDragged || touchReleased || touchPressed) {
                                if (selectedItem != 1) {
                                    selectedItem = 1;
                                }
                                if (touchReleased) {
                                    System.out.println("SOFT_L VIBRATION");
                                    keyPressed(-6);

                                    keyReleased(-6);

                                }
                            
                            }
                        }
                        if (hitTest(76, 183, 92, 34)) {
                            System.out.println("LANGUAGE");
                            if (touchDragged || touchReleased || touchPressed) {
                        
                                if (selectedItem != 2) {
                                    selectedItem = 2;
                                }
                                if (touchReleased) {
                                    System.out.println("SOFT_L LANGUAGE");
                                    keyPressed(-6);
                                    keyReleased(-6);
                                }
                            }
                        }
                        if (hitTest(76, 225, 95, 33)) {
                            // The reset row responds only when dirty is true. Otherwise touches in
                            // its box are ignored.
                            if (dirty) {
                                System.out.println("RESET" + askState);
                                if (touchDragged || touchReleased || touchPressed) {
                                    if (selectedItem != 3) {
                                        selectedItem = 3;
                                    }
                                    if (touchReleased) {
                                        System.out.println("SOFT_L RESET");
                                        keyPressed(-6);
                                        keyReleased(-6);
                                    }
                                }
                            }
                        }
                    }
                    
                    break;
                case 11://MENU_ABOUT
                    System.out.println(" MENU__ABOUT  ");
                    
                    // The lower arrow scrolls with '8' and the upper one with '2', only on
                    // release.
                    if (hitTest(108, 278, 28, 22)) { //SCROLL IN ABOUT
                        if (touchReleased) {
                            keyPressed(('8'));
                            keyReleased(('8'));

                        }
                    }

                    if (hitTest(108, 73, 28, 22)) { //SCROLL IN ABOUT
                        if (touchReleased) {
                            keyPressed(('2'));
                            keyReleased(('2'));

                        }
                    }
                    
                    break;
                case 12://MENU_HELP
                    System.out.println(" MENU__HELP ");
                    // The right-edge box sends '6' and the left-edge box sends '4' to page the
                    // help screen.
                    if (hitTest(210, 88, 26, 26)) {
                        if (touchReleased) {
                            keyPressed(('6'));
                            keyReleased(('6'));
                        }
                    }
                    if (hitTest(0, 90, 26, 26)) {
                        if (touchReleased) {
                            keyPressed(('4'));
                            keyReleased(('4'));
                        }
                    }                
                
                    break;
                case 13://MENU_END
                    System.out.println("MENU__END");
                    // The end screen confirms on release only while endingPhase is 0.
                    if (endingPhase == 0) {
                        if (touchReleased) {
                            keyPressed(-6);
                            keyReleased(-6);
                        }
                    }
                    break;
                case 14://MENU_END_IGP
                    System.out.println("MENU__END_IGP");
                    if (touchReleased) {
                        keyPressed(-6);
                        keyReleased(-6);
                    }
                    break;
                }
                break;
            // While loading or unloading in game, any release sends '5' regardless of position.
            case 7: //LOAD_UNLOAD_INGAME
                if (touchReleased) {
                    System.out.println("isReleased LOAD_UNLOAD_INGAME");
                    keyPressed(('5'));
                    keyReleased(('5'));
                }
                break;
        }

        //ASK MANAGER

        switch (askState) {
            case ASK_QUESTION:
                System.out.println("ASK QUESTION");
                // While a question is open, selectedItem is forced to 0 on every call. This
                // overrides any row a menu handler above set on the same touch.
                selectedItem = 0;
                if (hitTest(90, 182, 63, 34)) {
                    if (touchDragged || touchReleased || touchPressed) {
                        {
                            // answerChoice only switches between 0 and 1. Any other value is left
                            // as it is by both boxes.
                            if (answerChoice == 1) {
                                answerChoice = 0;
                                System.out.println(" dddddddddddd  ");
                            }
                            // Only keyPressed('5') is sent on release, with no matching
                            // keyReleased, unlike most other buttons in this method.
                            if (touchReleased){
                                keyPressed(('5'));  
                                System.out.println(" aaaaaaaaaaa  ");
                            }

                        }

                    }
                }

                if (hitTest(90, 218, 63, 34)) {
                    if (touchDragged || touchReleased || touchPressed) {
                        {
                            if (answerChoice == 0) {
                                answerChoice = 1;
                                System.out.println("  eeeeeeeeee ");
                            }
                            if (touchReleased){
                                keyPressed(('5'));
                                System.out.println("  bbbbbbbbbbbb ");
                            }

                        }
                    }
                }
                break;
            // With askState 1, a release anywhere sends '5'. The option menu skips its own rows in
            // this state, so this is the only response.
            case ASK_NO_QUESTION:
                if (touchReleased) {                 
                    keyPressed(('5'));
                }
                break;
        }
    }



	// Touch state
	



		

	

	
	public final void pointerDragged(int x, int y) {

		// Setting pressed and consumed to false marks a drag as still in progress, unlike a
		// release.
		touchDragged = true;
		touchPressed = false;
		touchReleased = false;

		pointerX = x;
		pointerY = y;

		
		// A drag only moves the highlight. No key event is sent until the pointer is released.
		if(gameMode == 8){
			switch (gameState) {
			
			
			case 3:
				switch (menuChoice) {

				case 5:
					System.out.println(" options   pointerDragged ");
					if (hitTest(60, 95, 120, 28) && selectedItem != 0)
						selectedItem = 0;
					if (hitTest(60, 125, 120, 28) && selectedItem != 1)
						selectedItem = 1;
					if (hitTest(60, 155, 120, 28) && selectedItem != 2)
						selectedItem = 2;
					break;

				case 0:
					if (hitTest(60, 95, 90, 28) && pauseMenuRow != 0)
						pauseMenuRow = 0;
					if (hitTest(60, 125, 90, 28) && pauseMenuRow != 1)
						pauseMenuRow = 1;
					if (hitTest(60, 155, 90, 28) && pauseMenuRow != 2)
						pauseMenuRow = 2;
					if (hitTest(60, 185, 90, 28) && pauseMenuRow != 3)
						pauseMenuRow = 3;
					if (hitTest(60, 215, 90, 28) && pauseMenuRow != 4)
						pauseMenuRow = 4;
					if (hitTest(60, 245, 90, 28) && pauseMenuRow != 5)
						pauseMenuRow = 5;
					break;
					
				}
				break;
	

			}
		
		
		}
		
		handleTouchInput();
	}
	

	public final void pointerReleased(int x, int y) {
		touchPressed = false;
		touchDragged = false;
		touchReleased = true;
		pointerX = x;
		pointerY = y;

		if (gameMode == 10) {
			System.out.println("SPLASH");
			// Any tap on this screen stands in for a press and release of Canvas.KEY_NUM5.
			keyPressed(53);
			keyReleased(53);
		}
		
		if (gameMode == 8) {
			
			switch (gameState) {
			case 1:
				System.out.println(" intro    ");
		            	if(hitTest(40,100, 150, 60))
		                {
		                    keyPressed(53);
	        				keyReleased(53);
		                }
		            break;
			
			case 2:
				
				// Five 41-pixel columns from x 21 to 226 send number-key codes. The codes are not
				// in column order: the fifth column sends 51.
				if(pointerX >= 21 && pointerX < 62 && pointerY >= 215 && pointerY <= 315){
					keyPressed(49);
					System.out.println("num1");
					keyReleased(49);
				}
				
				if(pointerX >= 62 && pointerX < 103 && pointerY >= 215 && pointerY <= 315){
					keyPressed(52);
					System.out.println("num2");
					keyReleased(52);
				}
				
				if(pointerX >= 103 && pointerX < 144 && pointerY >= 215 && pointerY <= 315){
					keyPressed(53);
					System.out.println("num3");
					keyReleased(53);
				}
				
				if(pointerX >= 144 && pointerX < 185 && pointerY >= 215 && pointerY <= 315){
					keyPressed(54);
					System.out.println("num4");
					keyReleased(54);
				}
				
				if(pointerX >= 185 && pointerX <= 226 && pointerY >= 215 && pointerY <= 315){
					keyPressed(51);
					System.out.println("num5");
					keyReleased(51);

				}
				
				if(pointerX >= 206 && pointerX <= 235 && pointerY >= 91 && pointerY <= 211){
					
					if(powerMeter == 6000){
					keyPressed(48);
					keyReleased(48);
					}
				
				}
				
				break;
				
			case 3:

				switch (menuChoice) {
				case 1:
					System.out.println(" help    ");

					if (hitTest(210, 88, 26, 26)) {
						keyPressed(54);
						keyReleased(54);
					}

					if (hitTest(0, 90, 26, 26)) {
						keyPressed(52);
						keyReleased(52);
					}

					break;
				case 5:
					System.out.println(" options    ");
					if (hitTest(60, 95, 120, 28)) 
					{
						if(selectedItem != 0)
							selectedItem = 0;
						// The row is highlighted before the key is sent, so the key handler sees
						// the tapped row.
						keyPressed(-6);
						keyReleased(-6);
					}
					if (hitTest(60, 125, 120, 28)) {
						if (selectedItem != 1)
							selectedItem = 1;
						keyPressed(-6);
						keyReleased(-6);
					}
					if (hitTest(60, 155, 120, 28)) 
					{
						if (selectedItem != 2)
							selectedItem = 2;
						keyPressed(-6);
						keyReleased(-6);
					}

					break;

				case 0:

				System.out.println(" UPDATE_INGAME IGMStates.NONE " + " "
						+ "pointerReleased" + " ");
				if (hitTest(60, 95, 90, 28))
				{
					//Resume
					System.out.println("Resume");
					pauseMenuRow = 0;
					keyPressed(-6);
					keyReleased(-6);
				
				}
				if (hitTest(60, 125, 90, 28)){
					//Help
					System.out.println("Help");
					pauseMenuRow = 1;
					keyPressed(-6);
					keyReleased(-6);

				}
				if (hitTest(60, 155, 90, 28)){ //Option
					System.out.println("Options");
					pauseMenuRow = 2;
					keyPressed(-6);
					keyReleased(-6);
					
				}
				if (hitTest(60, 185, 90, 28)){ //Restart
					System.out.println("Restart");
					pauseMenuRow = 3;
					keyPressed(-6);
					keyReleased(-6);
					
				}
				if (hitTest(60, 215, 90, 28)){ //Songmenu
					System.out.println("Songmenu");
					pauseMenuRow = 4;
					keyPressed(-6);
					keyReleased(-6);
					
				}if (hitTest(60, 245, 90, 28)){ //Exit
					System.out.println("Exit");
					pauseMenuRow = 5;
					keyPressed(-6);
					keyReleased(-6);
					
				}
				break;
				}
				break;
			
			}

		}

		
		// The soft-key width follows the first sprite. With a height of 16 and padding of 4, each
		// key is 40 wide and the right one starts at x 200.
		if (hitTest(0, 302, rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing
				+ 20, 20)) {
			System.out.println("Left soft key");
			keyPressed(-6);
			keyReleased(-6);
		}
		
		System.out.println("TOUCH_SOFT_KEY_Y "
				+ (320 - (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing + 20) - 2));

		if (hitTest((240 - (rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing + 20)),
				302, rendererSlots[0].getLineHeight() + rendererSlots[0].lineSpacing
						+ 20, 20)) {
			System.out.println("Right soft key");
			keyPressed(-7);
			keyReleased(-7);
			
		}
		// This runs after the synthesized keys, so the touch state already holds the release
		// position.
		BitmapLoader.onPointerReleased(x, y);
		handleTouchInput();
	}

	// True if the last pointer position lies inside the given rectangle (edges included).
	private static boolean hitTest(int left, int top, int width, int height) {
		if (pointerX >= left && pointerY >= top && pointerX <= left + width
				&& pointerY <= top + height)
			return true;
		return false;
	}
	

	public static final int addResources[] = {
		0, 9, 18, 29
	};
	public static long lastFrameTimeStamp;
	// One entry per visible row: two bits per lane at 12 - (lane << 1), beat marker in bits 2-3.
	public int powerReadyBannerTimer;

	private void updateFrame()
	{
		advanceStagePage();
		updateStepCounter();
		updateTiming();
		// Once the countdown reaches 0 the song starts exactly once and the clock is reset to 0.
		if(!boardActive && gameTimeMs >= 0x0L)
		{
			gameState = 2;
			if(careerMode)
				queuePendingSound(0, LEVEL_DATA[levelIndex * ENTRY_FIELDS + 0]);
			else
				queuePendingSound(0, freePlaySongIndex);
			boardActive = true;
			gameTimeMs = 0x0L;
		}
		// Rows are laid out from this lagged time: row 159 is gameTimeMs - 360 and each row up
		// adds 20 ms, so row 142 sits at gameTimeMs - 20 and row 0 at gameTimeMs + 2820.
		long time = gameTimeMs - 0x168L;
		// Skips notes whose end is behind the oldest row. It only moves forward and stops at the
		// first note still live, so notes must be ordered so that none after it ended earlier.
		for(int note = firstLiveNoteIndex; note < noteCount && time > (long)(noteStarts[note] + noteLengths[note]); note++)
			firstLiveNoteIndex++;

		// chartEvents holds triples of start, type and duration.
		for(int event = firstLiveEventIndex; event < chartEvents.length / 3; event++)
		{
			if(time > (long)(chartEvents[event * 3] + chartEvents[event * 3 + 2]))
				firstLiveEventIndex++;
			// An event fires only in the frame whose window (time - frameDelta, time] holds its
			// start, so it fires once; type 5 is a beat marker and is only drawn.
			if(chartEvents[event * 3 + 1] != 5 && chartEvents[event * 3] > time - frameDelta && chartEvents[event * 3] <= time)
				if(chartEvents[event * 3 + 1] == 6 || chartEvents[event * 3 + 1] == 3)
				{
					if(chartEvents[event * 3 + 1] == 6)
					{
						stageEvent = 6;
						cycleIndex = -1;
						applyStagePage();
					} else
					if(gameState != 4)
						playSound(14);
				} else
				if(gameState != 4)
					stageEvent = chartEvents[event * 3 + 1];
			if(time < (long)chartEvents[event * 3])
				break;
		}

		// One row past row 0 (2820 + 20), so the scans stop at the first event or note beyond the
		// grid.
		long gridEndTime = gameTimeMs + 0xb18L;
		clearMarks();
		for(int row = 0x9f; row >= 0; row--)
		{
			laneGrid[row] = 0;
			for(int event = firstLiveEventIndex; event < chartEvents.length / 3; event++)
			{
				if(gridEndTime <= (long)chartEvents[event * 3])
					break;
				// ±10 ms around rows spaced 20 ms apart puts each marker in about one row.
				if(chartEvents[event * 3] > time - 10L && chartEvents[event * 3] <= time + 10L && chartEvents[event * 3 + 1] == 5)
				{
					// The first event in the whole table gets marker value 3, later ones 1;
					// drawTrack draws both as beat lines.
					if(event == 0)
						laneGrid[row] = (short)(laneGrid[row] & 0xfff3 | 0xc);
					else
						laneGrid[row] = (short)(laneGrid[row] & 0xfff3 | 4);
				}
			}

			for(int note = firstLiveNoteIndex; note < noteCount; note++)
			{
				if(gridEndTime <= (long)noteStarts[note])
					break;
				// Notes longer than 75 are holds: value 2 fills the body, 3 marks the end row, 1
				// the start row.
				if(noteLengths[note] > 75)
				{
					if(noteStarts[note] < time && noteStarts[note] + noteLengths[note] > time)
						markGrid(note, row, 2);
					if(noteStarts[note] + noteLengths[note] > time - 10L && noteStarts[note] + noteLengths[note] <= time + 10L)
						markGrid(note, row, 3);
				}
				if(noteStarts[note] > time - 10L && noteStarts[note] <= time + 10L)
					markGrid(note, row, 1);
				// Judging runs once per frame, at the hit row, against gameTimeMs rather than the
				// row time.
				if(row == 142)
				{
					// Within 125 ms either way gives 1; 125 to 333 ms late gives 3; 125 to 250 ms
					// early gives 2, so the late window is 83 ms wider.
					if(noteStarts[note] > gameTimeMs - 125L && noteStarts[note] < gameTimeMs + 125L)
					{
						setMarkFlag(note, 1, laneTimingWindow, true);
						setMark(note, 1, goodMarks);
					} else
					if(noteStarts[note] <= gameTimeMs - 125L && noteStarts[note] >= gameTimeMs - 250L - 83L)
					{
						setMarkFlag(note, 3, laneTimingWindow, true);
						setMark(note, 1, goodMarks);
					} else
					if(noteStarts[note] >= gameTimeMs + 125L && noteStarts[note] <= gameTimeMs + 250L)
						setMarkFlag(note, 2, laneTimingWindow, true);
					if(noteStarts[note] > gameTimeMs - 250L && noteStarts[note] <= gameTimeMs + 250L)
						setMark(note, 1, goodMarks);
					if(noteLengths[note] > 75)
					{
						if(noteStarts[note] + noteLengths[note] >= gameTimeMs - 125L && noteStarts[note] + noteLengths[note] <= gameTimeMs + 125L)
							setMarkFlag(note, 1, perfectMarks, false);
					} else
					if(noteStarts[note] + noteLengths[note] > gameTimeMs - 125L && noteStarts[note] + noteLengths[note] <= gameTimeMs + 125L)
						setMarkFlag(note, 1, perfectMarks, false);
				}
			}

			time += 20L;
		}

		updateBeat();
		// Cycles 0..3; several blinks and wobbles key off it being above 1.
		animPhase = animPhase + 1 & 3;
		// Blink counter: with meterValue 1 it runs 1,2,3,4,0 and drawScore shows the red frame
		// while it exceeds 1, three frames of five.
		if(meterValue <= 3)
			if(++lowMeterBlinkCounter > (meterValue + 1) * 2)
				lowMeterBlinkCounter = 0;
	}

	private void clearMarks()
	{
		for(int i = 0; i < 5; i++)
		{
			laneTimingWindow[i] = 0;
			goodMarks[i] = 0;
			perfectMarks[i] = 0;
		}

	}

	/**
	 * Maps a note lane to one of five mark slots: lane 3 to slot 0, lanes 0-2 to slots 1-3, lane 4
	 * to slot 4; lanes 5 and 6 set nothing.
	 */
	private void setMark(int note, int value, byte marks[])
	{
		if(noteLanes[note] == 3 || noteLanes[note] == 4 || noteLanes[note] == 5 || noteLanes[note] == 6)
		{
			if(noteLanes[note] == 3)
				marks[0] = (byte)value;
			else
			if(noteLanes[note] == 4)
				marks[noteLanes[note] - 0] = (byte)value;
		} else
		{
			marks[noteLanes[note] + 1] = (byte)value;
		}
	}

	/**
	 * Same slot mapping as setMark. A hit flag arms hitMarks with 4 unless the slot holds 5. Lane
	 * 6 only toggles comboBroken; the first unflagged call after a flagged one pays 2000 once.
	 */
	private void setMarkFlag(int note, int value, byte marks[], boolean markHit)
	{
		if(noteLanes[note] == 3 || noteLanes[note] == 4 || noteLanes[note] == 5 || noteLanes[note] == 6)
		{
			if(noteLanes[note] == 4 || noteLanes[note] == 5 || noteLanes[note] == 6)
			{
				if(noteLanes[note] == 5 || noteLanes[note] == 6)
				{
					if(noteLanes[note] == 6)
					{
						if(markHit)
							comboBroken = true;
						else
						if(comboBroken)
						{
							comboBroken = false;
							addPowerMeter(2000);
						}
					}
				} else
				{
					marks[noteLanes[note] - 0] = (byte)value;
					if(markHit && value != 0 && hitMarks[noteLanes[note] - 0] != 5)
						hitMarks[noteLanes[note] - 0] = 4;
				}
			} else
			{
				marks[0] = (byte)value;
				if(markHit && value != 0 && hitMarks[0] != 5)
					hitMarks[0] = 4;
			}
		} else
		{
			marks[noteLanes[note] + 1] = (byte)value;
			if(markHit && value != 0 && hitMarks[noteLanes[note] + 1] != 5)
				hitMarks[noteLanes[note] + 1] = 4;
		}
	}

	/**
	 * Marks are cleared every frame, so a zero laneTimingWindow slot has no note inside a judging window
	 * now. A slot still armed with 4 then counts as a miss, and every such slot is disarmed.
	 */
	private void checkMisses()
	{
		for(int i = 0; i < 5; i++)
		{
			if(laneTimingWindow[i] == 0)
			{
				if(laneHitAnims[i << 1] == 1 && (laneGrid[142] >> 12 - (i << 1) & 3) == 0)
					laneHitAnims[i << 1] = -1;
				if(hitMarks[i] == 4 && failTimeMs == -1L)
				{
					if(gameState == 2)
					{
						bannerTextId = 53;
						sideBannerFrames = 30;
					}
					registerHit(false, -1);
					setLastHitFlag(false);
					missedNotes++;
					comboBroken = false;
					heldHitTypes[i] = 0;
				}
				hitMarks[i] = 0;
			}
		}

	}

	/**
	 * While missesIgnored is set, misses are ignored but hits still count.
	 */
	private void registerHit(boolean hit, int lane)
	{
		if(!missesIgnored || hit)
		{
			advanceMeter(hit);
			if(hit)
			{
				if(freezeInput)
					labelFrame++;
				needsRedraw = true;
				// every eighth hit in a row pays a bonus
				if(++hitStreak - hitStreak / 8 * 8 == 0)
				{
					// Multiplies before shifting: multiplier 2 adds 80. The bonus at 8 hits is 40,
					// at 16 it is 60.
					songCash += meterLevel * 20 << 1;
					addPowerMeter(20 * (hitStreak / 8 + 1));
					flashTicks = 40;
					flashLane = lane;
				}
			} else
			{
				// Any counted miss restarts the streak.
				hitStreak = 0;
				needsRedraw = true;
			}
		}
	}

	/**
	 * pendingNotes holds per-lane pairs, even index the lower (start) row and odd the upper (end)
	 * row, -1 when empty. A row maps to y as fromFixed(row * (scaleFactor - (143 - row))) + 167.
	 * Each drawn pair is reset to -1.
	 */
	private void drawNotes(boolean flush)
	{
		checkMisses();
		for(int i = 0; i < 10; i += 2)
		{
			if((pendingNotes[i] != -1 || flush) && pendingNotes[i + 1] != -1)
			{
				int part = i + animPhase % 2;
				int frameSet = i >> 1;
				noteScreenY = fromFixed(pendingNotes[i + 1] * (scaleFactor - (142 - pendingNotes[i + 1] + 1)));
				noteScreenY += 0xa7;
				int top = noteScreenY;
				int bottom;
				// On the final flush a segment with no start row runs to the screen bottom.
				if(flush && pendingNotes[i] == -1)
				{
					bottom = 320;
				} else
				{
					noteScreenY = fromFixed(pendingNotes[i] * (scaleFactor - (142 - pendingNotes[i] + 1)));
					noteScreenY += 0xa7;
					bottom = noteScreenY;
				}
				// At the hit row an active hold draws its held frames to the bottom, an unjudged
				// note uses the last frame set, and anything else is cut at hitRowY.
				if(pendingNotes[i] >= 142 || pendingNotes[i] == -1)
				{
					if(heldHitTypes[i >> 1] > 0)
					{
						part = 10 + i + (animPhase > 1 ? 0 : 1);
						bottom = 320;
						hitType = hitType != 2 ? 1 : 2;
					} else
					if((laneGrid[142] >> 12 - (i >> 1 << 1) & 3) != 0 && perfectMarks[i >> 1] == 0)
					{
						if(hitMarks[i >> 1] == 5 || laneTimingWindow[i >> 1] != 0)
							continue;
						frameSet = rendererSlots[6].paletteCount - 1;
						hitType = 2;
						comboBroken = false;
						laneHitAnims[i] = -1;
					} else
					{
						bottom = hitRowY;
					}
				}
				// The whole sprite is drawn and clipped to the segment; the full clip is restored
				// after the pass.
				if(bottom - top > 0)
				{
					screenGraphics.setClip(0, top, 240, bottom - top);
					rendererSlots[6].setPalette(frameSet);
					rendererSlots[6].draw(part, 120, 167, 0);
				}
				pendingNotes[i] = -1;
				pendingNotes[i + 1] = -1;
			}
		}

	}

	private void drawTrack()
	{
		hitType = 0;
		int lastMarkerRow = -1;
		for(int i = 0x9f; i >= 0; i--)
		{
			// Each pair of beat markers gets a gray midline; when a further marker at the same
			// spacing would fall off the grid, one more midline is extrapolated. Markers at rows
			// 150 and 130 give midlines at 140 and, since 170 >= 160, at 160.
			if((laneGrid[i] >> 2 & 3) == 1 || (laneGrid[i] >> 2 & 3) == 3)
			{
				screenGraphics.setColor(0xffffff);
				noteScreenY = fromFixed(i * (scaleFactor - (142 - i + 1)));
				computeNoteWidth();
				noteScreenY += 0xa7;
				screenGraphics.drawLine(120 - (noteWidth >> 1), noteScreenY, 120 + (noteWidth >> 1), noteScreenY);
				if(lastMarkerRow != -1)
				{
					screenGraphics.setColor(0x8f8f8f);
					if(lastMarkerRow + (lastMarkerRow - i) >= 160 && (laneGrid[lastMarkerRow] >> 2 & 3) == 1)
					{
						noteScreenY = fromFixed((lastMarkerRow + (lastMarkerRow - i >> 1)) * (scaleFactor - (142 - (lastMarkerRow + (lastMarkerRow - i >> 1)) + 1)));
						computeNoteWidth();
						noteScreenY += 0xa7;
						screenGraphics.drawLine(120 - (noteWidth >> 1), noteScreenY, 120 + (noteWidth >> 1), noteScreenY);
					}
					noteScreenY = fromFixed((lastMarkerRow - (lastMarkerRow - i >> 1)) * (scaleFactor - (142 - (lastMarkerRow - (lastMarkerRow - i >> 1)) + 1)));
					computeNoteWidth();
					noteScreenY += 0xa7;
					screenGraphics.drawLine(120 - (noteWidth >> 1), noteScreenY, 120 + (noteWidth >> 1), noteScreenY);
					if(i - (lastMarkerRow - i) < 0)
					{
						noteScreenY = fromFixed((i - (lastMarkerRow - i >> 1)) * (scaleFactor - (142 - (i - (lastMarkerRow - i >> 1)) + 1)));
						computeNoteWidth();
						noteScreenY += 0xa7;
						screenGraphics.drawLine(120 - (noteWidth >> 1), noteScreenY, 120 + (noteWidth >> 1), noteScreenY);
					}
				}
				lastMarkerRow = i;
			}
		}

		for(int j = 0; j < 10; j++)
			pendingNotes[j] = -1;

		// A hold body in row 0 continues past the top of the grid, so its upper end is seeded at
		// row 0.
		for(int lane = 0; lane < 5; lane++)
			if((laneGrid[0] >> 12 - (lane << 1) & 3) == 2)
				pendingNotes[(lane << 1) + 1] = 0;

		if(hitType == 1)
			setLastHitFlag(true);
		else
		if(hitType == 2)
			setLastHitFlag(false);
		screenGraphics.setClip(0, 0, 240, 320);
		if(gameState != 1)
		{
			for(int offset = -2; offset <= 2; offset++)
			{
				drawX = 120;
				// Key wiggle: missedLane 1..5 picks the column; it shifts left 5 and flips the
				// sign, the next frame matches the negative, shifts right 5 and parks at -10.
				if(missedLane == offset + 3)
				{
					drawX -= 5;
					missedLane = -missedLane;
				} else
				if(missedLane == -(offset + 3))
				{
					drawX += 5;
					missedLane = -10;
				}
				if(edgeLanesEnabled == 0 && (offset == -2 || offset == 2))
					laneButtons.setPalette(rendererSlots[5].paletteCount - 2);
				else
					laneButtons.setPalette(offset + 2);
				laneButtons.draw(offset + 2, drawX, 165, 0);
				// laneKeys holds one isHeld value per column, with the row picked by
				// keyLayout.
				if(gameState != 4 && gameState != 3 && isHeld(laneKeys[keyLayout][offset + 2]))
					laneButtons.draw(offset + 7, drawX, 165, 0);
			}

		} else
		{
			drawIntroLaneButtons();
		}
		for(int row = 0; row < 160; row++)
		{
			for(int lane = 0; lane < 5; lane++)
			{
				laneState = laneGrid[row] >> 12 - (lane << 1) & 3;
				if(laneState == 1)
				{
					if(row <= 0 || (laneGrid[row - 1] >> 12 - (lane << 1) & 3) != 0)
					{
						pendingNotes[lane << 1] = row;
						if(pendingNotes[(lane << 1) + 1] == -1)
							pendingNotes[(lane << 1) + 1] = 0;
					}
					drawNotes(false);
				}
				if(laneState == 3)
				{
					pendingNotes[(lane << 1) + 1] = row;
					drawNotes(false);
				}
			}

		}

		drawNotes(true);
		screenGraphics.setClip(0, 0, 240, 320);
		for(int row = 0; row < 160; row++)
		{
			for(int lane = 0; lane < 5; lane++)
				if((laneGrid[row] >> 12 - (lane << 1) & 3) == 1 && (row < 142 || row >= 142 && hitMarks[lane] == 4))
				{
					placeNote(lane, row);
					rendererSlots[5].setPalette(lane);
					if(powerActive && animPhase > 1)
						noteSizeFrame += 33;
					rendererSlots[5].draw(noteSizeFrame, drawX, noteScreenY, 0);
				}

		}

		for(int offset = -2; offset <= 2; offset++)
		{
			if(edgeLanesEnabled == 0 && (offset == -2 || offset == 2))
				rendererSlots[5].setPalette(rendererSlots[5].paletteCount - 2);
			else
				rendererSlots[5].setPalette(offset + 2);
			if(laneHitAnims[offset + 2 << 1] != -1 && gameState == 2)
				rendererSlots[5].drawAnimFrame(laneHitAnims[offset + 2 << 1], laneHitAnims[(offset + 2 << 1) + 1], 120 + offset * 41, hitRowY, 0);
		}

	}

	private void releaseHold(int lane)
	{
		// a hold ending on the hit row pays out
		if((laneGrid[142] >> 12 - (lane << 1) & 3) == 3)
		{
			// The payout divisor is 10, 5 or 1 by difficulty, or the level's second LEVEL_DATA
			// entry in career mode. comboMultiplier 3, powerMultiplier 4 and difficulty 1 give 24.
			if(careerMode)
				songCash += 10 * comboMultiplier * powerMultiplier / LEVEL_DATA[levelIndex * ENTRY_FIELDS + 1];
			else
				songCash += 10 * comboMultiplier * powerMultiplier / (difficulty == 0 ? 10 : difficulty == 1 ? 5 : 1);
		}
		heldHitTypes[lane] = 0;
	}

	private static void setScreenState(int value)
	{
		initialState = value;
	}

	private static void drawSoftKeys()
	{
		if(rendererSlots[3] == null && gameMode != 0 || initialState == 20 || gameMode == 5)
			return;
		if(initialState == 0 || initialState == 1 || initialState == 2)
			rendererSlots[3].draw(1, 10, 318, 0);
		if(initialState == 1)
			rendererSlots[3].draw(0, 10, 320, 0);
		if(initialState == 4)
			rendererSlots[3].draw(0, 10, 320, 0);
		if(initialState == 2 || initialState == 3)
			rendererSlots[3].draw(2, 240 - 10, 318, 0);
	}

	private void drawScore()
	{
		// The score text is redrawn into scoreBarGraphics only when scoreDirty is set.
		if(scoreDirty)
		{
			Renderer.setGraphics(scoreBarGraphics);
			scoreBarGraphics.setColor(0);
			scoreBarGraphics.fillRect(150 - (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2), 0, 240 - (150 - (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2)), 19);
			drawFontText(0, rendererSlots[1], (new StringBuffer()).append("$").append(songCash).toString(), 238, 0, 24);
			drawFontText(0, rendererSlots[1], (new StringBuffer()).append("").append(notesHit).toString(), 150 - (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2), 0, 20);
			scoreDirty = false;
			Renderer.setGraphics(screenGraphics);
		}
		screenGraphics.drawImage(scoreBarImage, 0, 0, 0);
		if(meterValue <= 3)
			if(lowMeterBlinkCounter > meterValue)
			{
				screenGraphics.setColor(0xff0000);
				screenGraphics.drawRoundRect(0, 0, rendererSlots[8].getFrameWidth(0) - 2, rendererSlots[8].getFrameHeight(0) - 2, 2, 2);
			}
		// Meter position on a 96-unit scale, then scaled to the frame width; past meterValue 3 it
		// moves a full meterStepWidth per step, below that a quarter.
		int meterX;
		if(meterValue > 3)
			meterX = 4 + meterStepWidth * (meterValue - 3);
		else
			meterX = 4 + (meterStepWidth * meterValue) / 4;
		meterX = meterX * rendererSlots[8].getFrameWidth(0) / 96;
		int wobble = animPhase > 1 ? 0 : 1;
		rendererSlots[8].draw(1, meterX - wobble, 0, 0);
		if(meterValue <= 3)
			if(lowMeterBlinkCounter > meterValue)
			{
				screenGraphics.setColor(0xff0000);
				screenGraphics.drawRect(0, 0, 240 - 1, 320 - 1);
			}
	}

	private void drawProgress()
	{
		int needleY;
		// The needle rises in proportion to elapsed time over the song length (third LEVEL_DATA
		// entry, or speedTable for the board) and stops at y 106; before the start it rests at the
		// bottom.
		if(gameTimeMs < 0x0L)
			needleY = 106 + (rendererSlots[8].getFrameHeight(2) - 4);
		else
		if(careerMode)
			needleY = 106 + (rendererSlots[8].getFrameHeight(2) - 4) - fromFixed(toFixed((int)gameTimeMs) / LEVEL_DATA[levelIndex * ENTRY_FIELDS + 2] * (rendererSlots[8].getFrameHeight(2) - 4));
		else
			needleY = 106 + (rendererSlots[8].getFrameHeight(2) - 4) - fromFixed(toFixed((int)gameTimeMs) / speedTable[freePlaySongIndex] * (rendererSlots[8].getFrameHeight(2) - 4));
		if(needleY < 106)
			needleY = 106;
		int needleX = 3 + (rendererSlots[8].getFrameWidth(3) - 4);
		needleY += 2;
		needleY -= 2;
		rendererSlots[8].draw(3, needleX, needleY, 0);
	}

	private void drawPowerMeter()
	{
		int barX = 220;
		// powerMeter reaches 6000 when full; the clip reveals the bar from the bottom up.
		int fillHeight = powerMeter * animLayers[1].getFrameHeight(0) / 6000;
		screenGraphics.setClip(0, 160 + (animLayers[1].getFrameHeight(0) >> 1) - fillHeight, 240, fillHeight);
		// When full the bar shakes: animPhase 0..3 gives x 220, 218, 222, 224.
		if(powerMeter == 6000)
			barX = 220 - (animPhase > 1 ? -animPhase + 1 : animPhase) * 2;
		animLayers[1].draw(0, barX, 160, 0);
		screenGraphics.setClip(0, 0, 240, 320);
		if(gameState != 2)
			return;
		if(powerMeter == 6000)
		{
			// -1 means the full banner has not started; it shows string 55 for 40 frames, then 56,
			// and rearms once powerMeter drops.
			if(powerReadyBannerTimer == -1)
				powerReadyBannerTimer = 40;
			if(powerReadyBannerTimer > 0)
			{
				powerReadyBannerTimer--;
				drawFontText(0, rendererSlots[2], getString(55), 120, 80, 3);
			} else
			{
				drawFontText(0, rendererSlots[2], getString(56), 120, 80 - (rendererSlots[2].getLineHeight() << 1) + 30 - 20, 3);
			}
		} else
		{
			powerReadyBannerTimer = -1;
		}
	}

	private void drawStreakCounter()
	{
		// groupsDone counts completed groups of eight hits, hitsLeft the hits still needed in the
		// current group.
		int groupsDone = hitStreak / 8;
		int hitsLeft = 8 - (hitStreak - groupsDone * 8);
		noteScreenY = 0x99;
		int groupPalette = groupsDone <= 0 ? groupsDone : groupsDone - 1;
		for(int k = 0; k < 3; k++)
			noteScreenY -= rendererSlots[7].getFrameHeight(k) >> 1;

		for(int segment = 0; segment < 8; segment++)
		{
			int segmentPalette;
			if(segment < hitsLeft || groupPalette + 1 >= rendererSlots[7].paletteCount || hitStreak <= 8)
				segmentPalette = groupPalette;
			else
				segmentPalette = groupPalette + 1;
			if(segmentPalette >= rendererSlots[7].paletteCount)
				segmentPalette = rendererSlots[7].paletteCount - 1;
			if((segment & 1) == 0)
			{
				if(segment == 6 || hitStreak < 8 && segment < hitsLeft)
				{
					rendererSlots[7].setPalette(0);
					rendererSlots[7].draw(segment >> 1, 240, 300, 0);
				}
				if(hitStreak >= 8 || segment >= hitsLeft)
				{
					rendererSlots[7].setPalette(segmentPalette);
					rendererSlots[7].draw(segment + 8 >> 1, 240, 300, 0);
				}
			} else
			{
				if(segment == 7 || hitStreak < 8 && segment < hitsLeft)
				{
					rendererSlots[7].setPalette(0);
					rendererSlots[7].draw(segment >> 1, 0, 300, 1);
				}
				if(hitStreak >= 8 || segment >= hitsLeft)
				{
					rendererSlots[7].setPalette(segmentPalette);
					rendererSlots[7].draw(segment + 8 >> 1, 0, 300, 1);
				}
			}
		}

	}

	private void drawHits()
	{
		if(gameState == 3)
			return;
		if(flashTicks > 0)
		{
			// flashTicks starts at 40 and the burst draws only while above 30, the first 10
			// frames.
			int burstFrame = flashTicks % rendererSlots[5].getFrameCount(2);
			if(powerActive)
			{
				// In flipped mode the burst sweeps columns 0 to 4 one per frame, then stays on the
				// middle column.
				for(int i = 0; i < 5; i++)
					if((40 - flashTicks < 5 || i == 2) && (40 - flashTicks == i || 40 - flashTicks >= 5) && flashTicks > 30)
					{
						placeNote(i, 141);
						rendererSlots[5].setPalette(i);
						rendererSlots[5].drawAnimFrame(2, burstFrame, drawX, noteScreenY, 0);
					}

			} else
			{
				if(laneHitAnims[flashLane << 1] != -1 && flashTicks > 30)
				{
					placeNote(flashLane, 141);
					rendererSlots[5].setPalette(flashLane);
					rendererSlots[5].drawAnimFrame(2, burstFrame, drawX, noteScreenY, 0);
				}
				// Label 40 at eight hits, 41 at 16, capped at 43.
				int labelId = 40 + (hitStreak / 8 - 1);
				if(labelId > 43)
					labelId = 43;
				if(labelId < 40)
					labelId = 40;
				if(powerMeter == 6000)
					drawFontText(0, rendererSlots[1], getString(labelId), 120, rendererSlots[8].getFrameHeight(0) + (rendererSlots[1].getLineHeight() + (rendererSlots[1].lineSpacing << 1) - 2) * 1, 3);
				else
					drawFontText(0, rendererSlots[1], getString(labelId), 120, 80, 3);
			}
			flashTicks--;
		} else
		{
			flashLane = -1;
		}
	}

}
