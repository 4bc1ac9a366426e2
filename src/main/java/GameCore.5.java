import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable {
    public static int levelIndex = 0;
    public static int selectionIndex = 0;
    public static final int[] ANIM_DELAYS = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    public static final int[] LEVEL_ROW_MAP = {0, 2, 10, 16, 29};
    public static final int[] BOARD_ROW_STARTS = {0, 9, 18, 29};
    public static Graphics screenGraphics;
    public static Graphics[] bufferGraphics;
    public static SpriteObject[][] layerSprites;
    public static int[] layerHeights;
    public static int lastLayerKey;
    public static int frameCounter;
    public static boolean paused;
    public Image backgroundImage = null;
    public static long frameDelta;
    public static long frameStartTime;
    public static boolean careerMode;
    public int tick = 0;
    public static boolean needsRedraw;
    public static int resultParam;
    public static byte[][] rawLayerData;
    public static SpriteObject[][] segmentsAlt;
    public static int[] altLayerHeights;
    public static int parsedHeight;
    public static int stage;
    public static int activeLayer;
    public Renderer panel;
    public static int cursorX;
    public static int cursorY;
    public static int cursorLimit;
    public static int laneIndex;
    public Renderer background;
    public int fieldX;
    public static int layoutY;
    public String caption;
    public static boolean backgroundReady;
    public int screenState;
    public byte[] paletteData;
    public static int missCount;
    public static int loadMode;
    public static int careerSkin;
    public static Renderer laneButtons;
    public static Renderer[] images;
    public Renderer[] animLayers;
    public int lastCombo;
    public int maxCombo;
    public int shakeOffset;
    public int[] laneHits;
    public static boolean labelsEnabled;
    public static boolean newUnlock;
    public int[] rawChart;
    public int[] noteStarts;
    public int[] noteLanes;
    public int[] noteLengths;
    public int[] chartEvents;
    public int noteCount;
    public static int gameState;
    public int nextState;
    public int stateTimer;
    public int revealFrame;
    public int revealStep;
    public static int keyLayout;
    public static final int[] ANIM_FRAME_X;
    public static final int[] ANIM_FRAME_Y;
    public static int subState;
    public int subTimer;
    public static int introStep;
    public int tipPage;
    public int tipIndex;
    public int tipPending;
    public static boolean labelsShown;
    public int buttonX;
    public static long resumeTime;
    public long demoId;
    public byte[] holdTimers;
    public static int notesHit;
    public int hudX;
    public int hudY;
    public int hudWidth;
    public int hudHeight;
    public static int notesTotal;
    public int flashTimer;
    public int flashFrame = 0;
    public int bonusTimer;
    public int bonusFrame;
    public int bonusStep;
    public static int bonusScore;
    public int effectTimer;
    public int effectFrame;
    public int effectStep;
    public static int comboBonus;
    public static int rowOffset;
    public int pulseTimer;
    public static int selectedLane;
    public int pulseFrame;
    public int wideLanes;
    public int effectX;
    public static int pendingSound;
    public static int laneY;
    public int loadCounter;
    public int pendingLoadStep;
    public static int bonusLevel;
    public static int bonusPoints;
    public static int bonusCount;
    public static int comboCount;
    public static int flashLane;
    public static int flashTicks;
    public int menuCursor;
    public int menuStep = 1;
    public int difficulty;
    public int track;
    public int freeSkin;
    public int freeStage;
    public static int[] levelProgress;
    public static int unlockMask;
    public static int bonusState;
    public static int tipsSeen;
    public static int bonusTick;
    public int effectIndex;
    public static boolean allLevelsCleared;
    public static boolean soundEnabled;
    public static int comboValue;

    private void loadChart() {
        openResource("/d4");
        int chartId;
        int eventsId;
        if (careerMode) {
            chartId = levelIndex + 11;
            eventsId = LEVEL_TABLE[levelIndex * 6 + 0];
        } else {
            chartId = 56 + track + difficulty * 8;
            eventsId = track;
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
        closeResource();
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

    private void freeChart() {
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
    private int runLoadStep(int step) {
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
                    Renderer.setTarget(screenGraphics);
                    images[4].draw(0, 120, 160, 0);
                    Renderer.setTarget(saved);
                    // images[4] is dropped after this single use.
                    images[4] = null;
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
                images[5] = new Renderer();
                images[5].load(readBytes(0), 0);
                laneButtons = new Renderer();
                laneButtons.load(readBytes(1), 0);
                break;
            case 5:
                images[7] = new Renderer();
                images[7].load(readBytes(3), 0);
                images[8] = new Renderer();
                images[8].load(readBytes(4), 0);
                break;
            case 6:
                images[6] = new Renderer();
                images[6].load(readBytes(5), 0);
                closeResource();
                break;
            case 7:
                openResource("/d0");
                break;
            case 8:
                images[1] = new Renderer();
                images[2] = new Renderer();
                paletteData = readBytes(0);
                images[1].load(readBytes(2), 0);
                Renderer.setPalette(paletteData);
                images[2].load(readBytes(3), 0);
                Renderer.setPalette(paletteData);
                images[2].spacing = 3;
                closeResource();
                break;
            case 9:
                for (int i = 0; i < images[2].frameCount; i++) {
                    images[2].decodeFrames(i, 0, -1, -1);
                }
                images[2].finishLoading();
                // The last frame of images[1] is left undecoded.
                for (int i = 0; i < images[1].frameCount - 1; i++) {
                    images[1].decodeFrames(i, 0, -1, -1);
                }
                images[1].finishLoading();
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                // Each of these seven steps decodes one seventh of the frames
                for (int i = images[5].frameCount * (step - 10) / 7; i < images[5].frameCount * (step - 9) / 7; i++) {
                    // The second-to-last frame decodes only part 8, and the last frame is skipped.
                    if (i == images[5].frameCount - 2) {
                        images[5].decodeFrames(i, 8, 8, -1);
                    } else if (i != images[5].frameCount - 1) {
                        images[5].decodeFrames(i, 0, 21, -1);
                        images[5].decodeFrames(i, 24, 29, -1);
                        images[5].decodeFrames(i, 30, 32, -1);
                        images[5].decodeFrames(i, 33, -1, -1);
                    }
                }
                for (int i = 0; i < laneButtons.frameCount; i++) {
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
                images[5].finishLoading();
                break;
            case 18:
            case 19:
            case 20:
                for (int i = 0; i < images[6].frameCount; i++) {
                    if (i < 5) {
                        images[6].decodeFrames(i, ANIM_FRAME_X[i], ANIM_FRAME_Y[i], -1);
                    } else {
                        images[6].decodeFrames(i, 0, -1, -1);
                    }
                }
                break;
            case 21:
                images[6].finishLoading();
                for (int i = 0; i < 4; i++) {
                    images[7].decodeFrames(0, i, i, -1);
                }
                break;
            case 22:
                for (int i = 0; i < images[7].frameCount; i++) {
                    for (int j = 4; j < 8; j++) {
                        images[7].decodeFrames(i, j, j, -1);
                    }
                }
                images[7].finishLoading();
                break;
            case 23:
                images[8].decodeFrames(0, 0, -1, -1);
                images[8].finishLoading();
                laneHits = new int[4];
                break;
            case 24:
                openResource("/d2");
                break;
            case 25:
                {
                    animLayers = new Renderer[2];
                    for (int i = 0; i < animLayers.length; i++) {
                        animLayers[i] = new Renderer();
                        animLayers[i].load(readBytes(1 + i), 0);
                        animLayers[i].decodeFrames(0, 0, -1, -1);
                        animLayers[i].finishLoading();
                    }
                    closeResource();
                    break;
                }
            case 26:
                openResource("/d1");
                break;
            case 27:
                images[12] = new Renderer();
                // The skin picks the entry, at 8 + skin.
                images[12].load(readBytes(8 + (careerMode ? careerSkin : freeSkin)), 0);
                break;
            case 28:
                images[12].decodeFrames(0, 0, -1, -1);
                images[12].finishLoading();
                break;
            case 29:
                images[10] = new Renderer();
                images[10].load(readBytes(6), 0);
                break;
            case 30:
                images[10].decodeFrames(0, 0, -1, -1);
                images[10].finishLoading();
                break;
            case 31:
                images[11] = new Renderer();
                images[11].load(readBytes(7), 0);
                break;
            case 32:
                images[11].decodeFrames(0, 0, -1, -1);
                images[11].finishLoading();
                break;
            case 33:
                images[14] = new Renderer();
                images[14].load(readBytes(14), 0);
                break;
            case 34:
                images[14].decodeFrames(0, 0, -1, -1);
                images[14].finishLoading();
                break;
            case 35:
                images[13] = new Renderer();
                images[13].load(readBytes(13), 0);
                break;
            case 36:
                images[13].decodeFrames(0, 0, -1, -1);
                images[13].finishLoading();
                break;
            case 38:
                closeResource();
                if (loadMode == 0) {
                    startMusic();
                }
                break;
            case 39:
                openResource("/d6");
                break;
            case 40:
                {
                    // Each stage has three layer chunks starting at stage * 3, so stage 2 reads
                    // chunks 6, 7 and 8. They are kept for both parses in steps 46 and 48.
                    int firstChunk = (careerMode ? LEVEL_TABLE[levelIndex * 6 + 3] : freeStage) * 3 + 0;
                    for (int i = 0; i < 3; i++) {
                        rawLayerData[i] = readBytes(firstChunk + i);
                    }
                    closeResource();
                    break;
                }
            case 41:
                openResource("/d3");
                break;
            case 42:
            case 43:
            case 44:
                {
                    int stageId = careerMode ? LEVEL_TABLE[levelIndex * 6 + 3] : freeStage;
                    int first = BOARD_ROW_STARTS[stageId];
                    // The last stage runs up to entry 38. For example, stage 1 covers entries 9 to
                    // 17, three per step, into slots 16 to 24.
                    int end = stageId < BOARD_ROW_STARTS.length - 1 ? BOARD_ROW_STARTS[stageId + 1] : 38;
                    // Each of these three steps loads one third of the stage's images
                    for (int i = first + (end - first) * (step - 42) / 3; i < first + (end - first) * (step - 41) / 3; i++) {
                        // Stage images always start at slot 16, whatever the stage.
                        int slot = 16 + i - first;
                        images[slot] = new Renderer();
                        images[slot].load(readBytes(i), 0);
                        images[slot].decodeFrames(0, 0, -1, -1);
                        images[slot].finishLoading();
                    }
                    break;
                }
            case 45:
                closeResource();
                break;
            case 46:
                // -1 clears the stored layer key before the first parse.
                lastLayerKey = -1;
                stage = careerMode ? LEVEL_TABLE[levelIndex * 6 + 3] : freeStage;
                for (int i = 0; i < 3; i++) {
                    activeLayer = i;
                    layerSprites[i] = parseLayer(rawLayerData[i], false);
                    // parsedHeight is read straight after each parse, so each layer keeps its own
                    // height.
                    layerHeights[i] = parsedHeight;
                }
                openResource("/d2");
                break;
            case 47:
                {
                    int[] tint = {0, 50, 1, 50, 2, 50, 3, 50, 4, 50};
                    panel = new Renderer();
                    panel.load(readBytes(0), 0);
                    // The tint is on only while panel decodes and is switched off before anything
                    // else loads.
                    Renderer.setTint(true, tint);
                    panel.decodeFrames(0, 0, -1, -1);
                    Renderer.setTint(false, null);
                    panel.finishLoading();
                    closeResource();
                    break;
                }
            case 48:
                for (int i = 0; i < 3; i++) {
                    activeLayer = i;
                    segmentsAlt[i] = parseLayer(rawLayerData[i], true);
                    altLayerHeights[i] = parsedHeight;
                }
                break;
            case 49:
                if (careerMode) {
                    loadTrack(LEVEL_TABLE[levelIndex * 6 + 0]);
                    prepareTrack(LEVEL_TABLE[levelIndex * 6 + 0]);
                    break;
                }
                loadTrack(track);
                prepareTrack(track);
                break;
            case 50:
                initGame();
                break;
            case 51:
                {
                    System.currentTimeMillis();
                    resetClock();
                    startPlayback();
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

    private void unloadResources() {
        images[1] = null;
        images[5] = null;
        images[7] = null;
        images[8] = null;
        images[6] = null;
        images[1] = null;
        images[2] = null;
        animLayers = null;
        laneButtons = null;
        releaseSprites();
        releaseEffects();
        releaseLayers();
        if (isPlayerBusy()) {
            stopPlayer();
            closePlayer();
        }
        releasePlayer();
        labelsEnabled = false;
        caption = null;
    }

    private void drawGame() {
        screenGraphics.setClip(0, 0, 240, 320);
        drawBackground();
        drawTrack();
        // Only the notes are shaken. translate is cumulative on the Graphics, so removeShake must
        // follow before anything else is drawn.
        applyShake();
        drawNotes();
        removeShake();
        // Both off-screen buffers are redrawn once, then the flag is cleared until the next
        // request.
        if (needsRedraw) {
            for (int i = 0; i < 2; i++) {
                Renderer.setTarget(bufferGraphics[i]);
                drawBufferLayer();
            }
            Renderer.setTarget(screenGraphics);
            needsRedraw = false;
        }
        drawHits();
        drawEffects();
        drawLaneLabels();
        drawCombo();
        drawScore();
        drawProgress();
        // && binds tighter than ||, so results are always drawn in state 5 but in state 4 only at
        // sub-state 6.
        if (subState == 6 && gameState == 4 || gameState == 5) {
            drawResults();
        }
        drawSoftKeys();
    }

    private void drawLaneLabels() {
        for (int lane = -2; lane <= 2; lane++) {
            // The outer lanes -2 and 2 get labels only when wideLanes is non-zero.
            if (labelsShown && labelsEnabled && (wideLanes != 0 || lane != -2 && lane != 2)) {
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

    private void enterResults() {
        gameState = 4;
        selectedLane = -1;
        stopGame();
        lastCombo = comboValue;
        // With demoId -1, playback stops now; otherwise sound 8 is queued for later.
        if (demoId == -1L) {
            playSound(14);
            stopPlayback();
            resetClock();
        } else {
            playSound(12);
            pendingSound = 8;
        }
        subTimer = 0;
        if (tipIndex != -1) {
            tipPage = 3;
        }
        subState = 1;
    }

    /**
     * Sub-states: 1 waits up to 5000 ms, 2 shows the results once, 3 only holds the timer at zero,
     * 4 waits 5000 ms (2500 in a demo), 5 waits 1250 ms, and 6 returns to the menu after 1250 ms.
     * Key mask 16416 cuts each wait short.
     */
    private void updateResults() {
        if (gameState == 5) {
            finishResults();
            return;
        }
        if (subState != 1) {
            updateEffects();
            updateButtons();
        }
        switch (subState) {
            case 1:
                updateInput();
                subTimer += (int) frameDelta;
                if (subTimer <= 5000 && !wasPressed(16416)) {
                    break;
                }
                subState = 2;
                return;
            case 2:
                showResults();
                pendingLoadStep = -1;
                if (demoId == -1L) {
                    pendingSound = 7;
                }
                subState = 3;
                return;
            case 3:
                subTimer = 0;
                return;
            case 4:
                {
                    isPlayerBusy();
                    subTimer += (int) frameDelta;
                    // A combo of zero ends the wait at once.
                    if (demoId == -1L && subTimer >= 5000 || demoId != -1L && subTimer >= 2500 || comboValue == 0 || wasPressed(16416)) {
                        if (demoId == -1L) {
                            pendingLoadStep = 51;
                            subState = 5;
                            subTimer = 0;
                            return;
                        }
                        // A demo skips sub-state 5, and -1 makes the first frame of sub-state 6
                        // start one below zero.
                        subTimer = -1;
                        subState = 6;
                        return;
                    }
                    break;
                }
            case 5:
                subTimer += (int) frameDelta;
                if (subTimer <= 1250 && !wasPressed(16416)) {
                    break;
                }
                subState = 6;
                pendingLoadStep = -1;
                subTimer = 0;
                return;
            case 6:
                // The check comes before the delta is added, so the exit happens one frame after
                // the 1250 ms mark.
                if (subTimer > 1250 || wasPressed(16416)) {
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
            if (demoId == -1L) {
                // levelProgress holds the best percentage of notes hit for each career level, then
                // the best combo for each career level, then from 2 * levelCount the best
                // free-play combo at difficulty * 8 + track.
                int levelCount = LEVEL_TABLE.length / 6;
                if (careerMode) {
                    // First clear of a level unlocks its reward
                    if (levelProgress[levelIndex] == 0 && LEVEL_TABLE[levelIndex * 6 + 4] != -1 && (unlockMask & 1 << LEVEL_TABLE[levelIndex * 6 + 4]) == 0) {
                        unlockMask |= 1 << LEVEL_TABLE[levelIndex * 6 + 4];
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
                    // Integer percentage: 45 of 60 notes gives 75. notesTotal must not be zero.
                    // Stored values only ever rise.
                    if (levelProgress[levelIndex] < notesHit * 100 / notesTotal) {
                        levelProgress[levelIndex] = notesHit * 100 / notesTotal;
                    }
                    if (levelProgress[levelIndex + levelCount] < maxCombo) {
                        levelProgress[levelIndex + levelCount] = maxCombo;
                    }
                } else if (levelProgress[(levelCount << 1) + difficulty * 8 + track] < maxCombo) {
                    levelProgress[(levelCount << 1) + difficulty * 8 + track] = maxCombo;
                }
            }
            screenState = 3;
            changeState(7, -resultParam);
        } else {
            releasePlayer();
        }
        // Records are stored on both branches, whether or not the player was still busy.
        storeRecords();
    }

    private void checkTips() {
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
        drawTextBox(0, getString(57 + tipPage), 120, 108, 236, 52, 0);
        if (gameState == 1) {
            drawText(0, getString(62), 120, 136 + (images[0].getHeight() + images[0].spacing), 3);
        }
    }

    private void drawLaneButtons() {
        for (int lane = -2; lane <= 2; lane++) {
            int frame = lane + 2;
            buttonX = 120;
            if (wideLanes == 0 && (lane == -2 || lane == 2)) {
                laneButtons.selectFrame(images[5].frameCount - 2);
                laneButtons.draw(frame, buttonX, 165, 0);
            } else {
                laneButtons.selectFrame(lane + 2);
                laneButtons.draw(frame, buttonX, 165, 0);
            }
        }
    }

    private void drawLaneLabel(int lane) {
        if (gameState == 3) {
            return;
        }
        // Lane x runs 38, 79, 120, 161, 202 for lanes 0 to 4. (keyLayout + 1) & 1 adds 5 for even
        // layouts, so keyLayout 0 with lane 0 uses string 68.
        drawTextFont(1, images[1], getString(63 + lane + 5 * (keyLayout + 1 & 1)), 120 + (lane - 2) * 41, laneY - 5, 3);
    }

    private void updateIntro() {
        switch (introStep) {
            case 1:
                updateTips();
                drawGame();
                drawTip();
                drawLaneButtons();
                if (!isHeld(32768) && !wasPressed(16416)) {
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
                images[1].spacing = 0;
                drawGame();
                return;
            case 3:
                drawGame();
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
                updateInput();
                updateNotes();
                drawGame();
                updateMusic();
                break;
            default:
                break;
        }
    }

    private void drawIntroButtons() {
        if (introStep == 4) {
            for (int lane = -2; lane <= 2; lane++) {
                int frame = lane + 2;
                int litFrame = lane + 2 + 5;
                // While climbing, lanes up to revealFrame show lit and the rest show nothing. On
                // the way down, unlit buttons reappear above it.
                if (revealFrame >= lane + 2) {
                    buttonX = 120;
                    laneButtons.selectFrame(lane + 2);
                    laneButtons.draw(litFrame, 120, 165, 0);
                } else if (revealStep == -1) {
                    buttonX = 120;
                    if (wideLanes == 0 && (lane == -2 || lane == 2)) {
                        laneButtons.selectFrame(images[5].frameCount - 2);
                    } else {
                        laneButtons.selectFrame(lane + 2);
                    }
                    laneButtons.draw(frame, buttonX, 165, 0);
                }
            }
        }
    }

    private void applyStateChange() {
        clearInput();
        for (int i = 0; i < 5; i++) {
            holdTimers[i] = 0;
        }
        // Music starts only for states 2 and 3 when sound is on. State 1 instead sets resumeTime
        // to -1500.
        if (nextState != 1) {
            if (soundEnabled && nextState < 4) {
                if (careerMode) {
                    playTrack(0, LEVEL_TABLE[levelIndex * 6 + 0]);
                } else {
                    playTrack(0, track);
                }
                Thread.yield();
            }
        } else {
            resumeTime = -1500L;
            playSound(14);
        }
        setSoftKeys(4);
        // gameState changes last, after input, hold timers and soft keys have been reset.
        gameState = nextState;
    }
}
