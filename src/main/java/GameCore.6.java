import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main gameplay canvas.
public final class GameCore extends Canvas implements Runnable {
    public static int levelIndex = 0;
    public static final int[] speedTable = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    // Key codes per lane, one row per key layout
    public static final int[][] laneKeys = {{2, 4112, 17444, 8256, 8}, {4240, 2, 17444, 8, 8768}};
    // Pairs of (step id, duration in ms)
    public static final int[] pageTable = {0, 5000, 1, 5000, 2, 7000};
    public static final int[] sectionStarts = {0, 9, 18, 29};
    public static final int[] lookupTable;
    public static int initialState;
    public static int pendingState;
    public static int pendingParam;
    public static final int[][] rowTable;
    public static Graphics screenGraphics;
    public static Image[] images;
    public static Graphics[] bufferGraphics;
    public static boolean[] bufferDirty;
    public static SpriteObject[][] layerSprites;
    public static int[] initSlot;
    public static int lastLayerKey;
    public static int bufferIndex;
    public static int frameStep;
    public static boolean firstFrame;
    public static int mode;
    public static boolean paused;
    public Image backgroundImage = null;
    public static boolean optionFlag;
    public static int loopCount;
    public static long frameDelta;
    public static boolean customMode;
    public int optionValue = 0;
    public static boolean scoreDirty;
    public static boolean meterDirty;
    public static int loadStep;
    public static int menuItem;
    public static int menuTop;
    public static int menuSize;
    public Renderer backgroundPanel;
    public static int activeLayer;
    public static int scrollX;
    public static int scrollY;
    public Image cursorImage;
    public long lastTickTime;
    public Renderer activePanel;
    public int fieldX;
    public static int drawY;
    public static int askState;
    public int lastCursor;
    public static int menuIndex;
    public static int animFrame;
    public static int animTimer;
    public static int menuOffset;
    public static int actionDelay;
    public static int chunkOffset;
    public static int menuWidth;
    public static Renderer[] sprites2;
    public Renderer[] animLayers;
    public int savedWidth;
    public int score;
    public int missedLane;
    public int messageIndex;
    public int messageTimer;
    public int[] columnCounts;
    public static boolean boardActive;
    public static boolean stateFlag;
    public int[] noteLanes;
    public int laneCount;
    public static int gameState;
    public int previousState;
    public static int keyLayout;
    public static int menuPhase;
    public static int playMode;
    public int trackProgress;
    public int selectedTrack;
    public int hoverIndex;
    public int noteX;
    public int noteDepth;
    public int noteWidth;
    public int noteSize;
    public int scaleFactor;
    public int beatCount;
    public int beatPhase;
    public static long gameTimeMs;
    public long failTime;
    public boolean roundFlag;
    public static boolean powerActive;
    public int laneState;
    public short[] laneGrid;
    public int[] pendingNotes;
    public byte[] holdTimers;
    public byte[] hitMarks;
    public byte[] missMarks;
    public byte[] goodMarks;
    public byte[] perfectMarks;
    public int pressCount;
    public int animTimer2;
    public int stepCounter;
    public static int totalHits;
    public int typeOneHits;
    public int typeThreeHits;
    public int typeTwoHits;
    public int extraHits;
    public int edgeHits;
    public static int activeLaneCount;
    public int bestStreak;
    public int streak = 0;
    public int meterLevel;
    public int comboMultiplier;
    public int rowsCleared;
    public static int meterValue;
    public int meterProgress;
    public int powerMeter;
    public int powerTimer;
    public static int labelTimer;
    public static int highlightLane;
    public int labelFrame;
    public long cycleDeadline;
    public static int cycleIndex;
    public int cycleSpeedPct;
    public static boolean soundFinished;
    public static int hitType;
    public int edgeLanesEnabled;
    public static int[] balanceTable;
    public int meterSubStep;
    public int meterStepWidth;
    public static boolean isActive;
    public static int introCountdown;
    public static int startDepth;
    public static int missStreak;
    public boolean perfectRun;
    public int pauseCounter;
    public int bonusCount;
    public int eventTimer;
    public int labelId;
    public int eventId;
    public int eventParam;
    public static int menuChoice;
    public static int menuCursor;
    public static int menuRows;
    public static int menuColumns;
    public static int boardSelection;
    public static int boardCount;
    public static int selectionIndex;
    public boolean noPenalty;
    public int difficulty;
    public int boardCol;
    public int boardRow;
    public int boardPage;
    public static int creditsOffset;
    public static int creditsLine;
    public static int creditsSpeed;
    public static int creditsTimer;
    public int focusIndex;
    public static int tipIndex;
    public static int inMapScreen;
    public static int baseWidth;
    public static int animPhase2;

    private void updateGame() {

        if (mode != 8)
            return;

        if (initialState == -1) {
            navigateTo(4);
        }

        // The level is rebuilt on the first frame and after a pause, then the pause screen opens
        // unless it is already showing.
        if (firstFrame || paused) {
            System.gc();
            renderFrame();

            clearMenuSelection();
            if (customMode) {
                startLevel(levelData[levelIndex * 6 + 0]);
                levelGoal(levelData[levelIndex * 6 + 0]);
            } else {
                startLevel(boardCol);
                levelGoal(boardCol);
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
                    updateMarkTimers();
                    tickFlipTimer();
                    updateShake();
                    renderFrame();
                    fadeParticles();
                    break;

                case 4:
                case 5:
                    updateGameState();
                    processLanes();
                    updateShake();
                    renderFrame();
                    drawHud();

                    fadeParticles();
                    if (hoverIndex == 1 && menuPhase > 1 && menuPhase <= 6) {
                        drawLevelBanner();
                    }

                    break;
                case 3:

                    switch (menuChoice) {
                        case 1:
                            renderFrame();
                            screenGraphics.setColor(0x580000);

                            // The panel height follows the menu size. With 4 rows and spanCount 2
                            // it is 10 * (4 + 4 - 2 + 8) = 140.
                            screenGraphics.fillRect(0, 40, 240,
                                    10 * (sprites2[1].getRowCount() + (sprites2[1].spanCount << 1) - 2 + 8));

                            screenGraphics.setColor(0xFFFFFF);
                            screenGraphics.drawRect(0, 40, 239,
                                    10 * (sprites2[1].getRowCount() + (sprites2[1].spanCount << 1) - 2 + 8));
                            drawPauseBackground();

                            moveFocus();
                            if (isJustPressed(32768)) {
                                System.gc();
                                navigateTo(2);
                                renderFrame();
                                resetPauseMenu();
                                menuChoice = 0;
                                keyReleased(-6);
                            }
                            break;
                        case 2:
                            System.out.println("m_askStates IGMStates.MAIN" + askState);
                            // askState 1 or 2 means the question is still open, 3 is yes and 4 is
                            // no. A no closes the dialog and returns to the pause menu.
                            if ((askState == 2) || askState == 1) {
                                updateQuestionState();
                                System.out.println("After updateQuestion IGMStates.MAIN" + askState);
                            }
                            refreshAskState();
                            if (askState == 2) {
                                System.out.println("calling renderQuestion");
                                renderQuestion(75);
                            } else if (askState == 3) {
                                System.out.println("ASK.YES in IGMStates.MAIN");
                                saveProgress();
                                setScreenState(7, -loadStep);
                                if (customMode) {
                                    lastCursor = 2;
                                    inMapScreen = 1;
                                    return;
                                }
                                lastCursor = 7;
                                return;

                            } else if (askState == 4) {
                                System.out.println("ASK.NO in IGMStates.MAIN");
                                menuChoice = 0;
                                renderFrame();
                                refreshAskState();
                            }
                            break;
                        case 3:
                            System.out.println("IGMStates.EXIT " + askState);

                            if ((askState == 2) || askState == 1) {
                                updateQuestionState();

                            }
                            refreshAskState();
                            if (askState == 2) {
                                renderQuestion(73);

                            } else if (askState == 3) {

                                shutdown();
                                return;

                            } else if (askState == 4) {
                                menuChoice = 0;
                                renderFrame();
                                refreshAskState();
                            }
                            break;

                        case 4:
                            System.out.println("IGMStates.RESTART " + askState);
                            if ((askState == 2) || askState == 1) {
                                updateQuestionState();
                            }
                            refreshAskState();
                            if (askState == 2) {
                                renderQuestion(74);
                            } else if (askState == 3) {
                                clearMenuSelection();
                                if (customMode) {
                                    startLevel(levelData[levelIndex * 6 + 0]);
                                    levelGoal(levelData[levelIndex * 6 + 0]);
                                } else {
                                    startLevel(boardCol);
                                    levelGoal(boardCol);
                                }

                                resetInput();
                                resetRound();

                                stopCurrentSound();

                                hitType = 1;

                                animPhase2 = 0;
                                navigateTo(4);
                                return;
                            } else if (askState == 4) {
                                menuChoice = 0;
                                renderFrame();
                                refreshAskState();
                            }

                            break;
                        case 5:
                            updateBoard();
                            advanceBoardIndex();
                            break;
                        default:
                            handleIdle();
                            refreshAskState();
                            break;
                    }
                    break;
            }

        }
        // The pause key is ignored while already on the pause screen.
        if (isJustPressed(65536)) {
            if (gameState != 3)
                openPauseScreen();

        }

    }

    private void openPauseScreen() {
        pauseCounter = 0;
        selectionIndex = 0;
        // previousState keeps the state to return to when the pause screen closes.
        previousState = gameState;
        gameState = 3;
        navigateTo(2);
        resetInput();
        menuChoice = 0;
        savedWidth = baseWidth;
        stopSound();

    }

    // Draws the current double-buffered layer, flipping buffers on beat ticks.
    private void drawLayerBuffers() {

        // A layer change invalidates both buffers. frameStep -1 makes the next beat tick count as
        // 0, so the first flip waits two beats.
        if (lastLayerKey != activeLayer) {
            lastLayerKey = activeLayer;
            for (int slot = 0; slot < 2; slot++)
                bufferDirty[slot] = true;
            bufferIndex = 0;
            frameStep = -1;
        }

        if (isActive && (gameState != 3)) {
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
        Graphics gTemp = screenGraphics;
        // screenGraphics is pointed at the off-screen buffer so helpers such as drawBeatCounter
        // draw into it. It must be restored at the end, or later drawing goes to the buffer.
        Graphics m_offGraphics = screenGraphics = bufferGraphics[frameSlot];

        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, 240, 300);

        for (i = 0; i < initSlot[activeLayer]; i++) {
            layerSprites[activeLayer][i].setFrame(frameSlot);
            layerSprites[activeLayer][i].renderOffset(m_offGraphics, gTemp, 20);
        }
        Renderer.setClipTarget(m_offGraphics);
        backgroundPanel.drawPanel(0, 120, 300, 0);
        Renderer.setClipTarget(gTemp);
        Renderer.setClipTarget(m_offGraphics);
        drawBeatCounter();
        Renderer.setClipTarget(gTemp);

        Renderer.setClipTarget(m_offGraphics);
        sprites2[8].drawPanel(2, sprites2[8].getSpan(3), 86, 0);
        Renderer.setClipTarget(gTemp);
        Renderer.setClipTarget(m_offGraphics);
        animLayers[0].drawPanel(0, 220, 140, 0);
        Renderer.setClipTarget(gTemp);
        // Restores the real screen. An exception above would skip this line.
        screenGraphics = gTemp;
    }

    private void calcScale() {
        scaleFactor = toFixed(153) / 155;
    }

    private void computeNoteWidth() {
        // The row width grows from 85 at depth 0 to 85 + 135 = 220 at depth 153.
        noteWidth = 85 + noteDepth * 135 / 153;
    }

    // Computes screen position and size of a note in the given lane and row.
    private void positionNote(int lane, int row) {
        noteDepth = fromFixed(row * (scaleFactor - (142 - row + 1)));
        computeNoteWidth();
        lane -= 2;
        // Lanes are shifted to -2..2 so lane 2 sits at x 120, the middle of the 240-wide screen.
        // The spacing is a fifth of the row width.
        noteX = lane * (noteWidth / 5) + 120;
        noteSize = 13 - fromFixed(toFixed((218 - noteWidth) * 13) / 133);
        // Rounding can push the size past 13, so it is capped there.
        noteSize = noteSize > 13 ? 13 : noteSize;
        noteDepth += 167;
    }

    private void setupLevel() {

        // These arrays must exist before resetRound, which clears laneGrid and columnCounts.
        laneGrid = new short[160];
        pendingNotes = new int[10];
        holdTimers = new byte[5];
        hitMarks = new byte[5];
        missMarks = new byte[5];
        goodMarks = new byte[5];
        perfectMarks = new byte[5];
        columnCounts = new int[10];

        byte[] temp;
        loadResourceDefault("/d2");
        chunkOffset = 0;
        temp = takeChunk(3 + chunkOffset);
        // Balance values are stored as little-endian 16-bit words
        balanceTable = new int[temp.length / 2];

        for (int i = 0; i < temp.length / 2; i++) {
            // The short cast sign-extends each word, so stored values can be negative. An odd
            // trailing byte is ignored.
            balanceTable[i] = (short) ((temp[2 * i] & 0xFF) | ((temp[2 * i + 1] & 0xFF) << 8));

        }
        closeResource();

        // Milliseconds per beat from the level tempo, e.g. 60000 / 120 = 500. A tempo of 0 throws
        // ArithmeticException.
        pressCount = 60000 / levelData[levelIndex * 6 + 5];

        calcScale();

        hoverIndex = 0;

        resetRound();

        // startDepth is computed only once, while it is still -1, and then shared by later levels.
        if (startDepth == -1) {
            noteDepth = fromFixed(141 * (scaleFactor - 2));
            noteDepth = 167 + (noteDepth);
            startDepth = noteDepth;
        }

        computeRandomDelay();
    }

    private void resetRound() {
        selectionIndex = 0;

        stateFlag = false;
        roundFlag = false;
        powerActive = false;
        boardActive = false;
        soundFinished = true;

        animTimer2 = 0;
        lastTickTime = 0L;
        messageTimer = -20;
        missedLane = -10;
        messageIndex = 0;
        totalHits = 0;
        typeOneHits = 0;
        typeThreeHits = 0;
        typeTwoHits = 0;
        extraHits = 0;
        edgeHits = 0;
        bestStreak = 0;
        streak = 0;
        meterLevel = 1;
        rowsCleared = 1;
        score = 0;
        powerMeter = 0;
        labelTimer = 0;
        highlightLane = -1;
        labelFrame = 0;

        bonusCount = 0;
        eventTimer = 0;

        labelId = 0;
        gameState = 1;
        selectLevelAtCursor();

        if (selectedTrack != -1 && trackProgress == -1) {
            trackProgress = 0;
            playMode = 1;

        } else {
            playMode = 2;
        }

        // Starts 1.5 s before zero to give a lead-in before the first beat.
        gameTimeMs = -1500L;
        beatCount = 0;
        beatPhase = 0;
        cycleDeadline = 0L;
        // Slower tempos get longer cycle steps
        if (levelData[levelIndex * 6 + 5] <= 100)
            cycleSpeedPct = 125;
        else if (levelData[levelIndex * 6 + 5] <= 129 || levelData[levelIndex * 6 + 5] > 300)
            cycleSpeedPct = 100;
        else
            cycleSpeedPct = 75;
        eventId = -1;
        edgeLanesEnabled = 0;
        activeLaneCount = 0;
        // Lanes of type 3 or 4 turn on the edge keys. Types 5 and 6 are left out of
        // activeLaneCount.
        for (int i = 0; i < laneCount; i++) {
            if ((noteLanes[i] == 3) || (noteLanes[i] == 4))
                edgeLanesEnabled = 1;
            if ((noteLanes[i] != 5) && (noteLanes[i] != 6))
                activeLaneCount++;
        }
        resetPlayerStats();
        cycleIndex = -1;

        resetStep();

        // Requires balanceTable[5] != 4, or the division fails.
        meterStepWidth = fromFixed(toFixed(1) / (balanceTable[5] - 4) * (sprites2[8].getSpan(0) - 8));
        focusIndex = -1;
        clearLaneGrid();
        resetMarkSlots();
        missStreak = 0;
        comboMultiplier = 1;
        isActive = false;
        introCountdown = 6;
        clearMarks();
        scoreDirty = true;
        meterDirty = true;

    }

    private void clearLaneGrid() {
        for (int i = 159; i >= 0; i--)
            laneGrid[i] = 0x0;
    }

    private void resetPlayerStats() {
        meterValue = balanceTable[1];
        meterProgress = 0;
        meterSubStep = 0;
        failTime = -1L;

    }

    // Moves the meter up on a hit or down on a miss; an empty meter ends the level.
    private void advanceMeter(boolean success) {
        // Every press adds balanceTable[3]. A clean hit also adds balanceTable[2]. A step up or
        // down happens only when the total reaches ±balanceTable[4].
        meterProgress = meterProgress + balanceTable[3];
        if (!success) {
            missStreak++;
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
            meterSubStep = 0;
            meterValue++;

            if (meterValue >= balanceTable[5])
                meterValue = balanceTable[5];
            updateMultiplier();
        } else if (0 - meterProgress >= balanceTable[4]) {
            meterProgress = 0;
            meterSubStep = 0;
            meterValue--;

            updateMultiplier();
            if (meterValue < 0) {
                meterValue = 0;
                // failTime stays at -1 until the first failure, so endLevel runs only once per
                // round. eventId 50 is set even if endLevel throws.
                if (failTime == -1L) {
                    failTime = gameTimeMs;
                    try {
                        endLevel();
                    } catch (Exception ex) {
                    }
                    eventId = 50;
                }
            }
        }
    }

    public static int getHighThreshold() {
        return balanceTable[7];

    }

    public static int getLowThreshold() {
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
    private void addScore(int points) {
        if (powerActive)
            return;
        if (noPenalty && (points < 0)) {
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

    private void tickFlipTimer() {
        int size;

        if (powerActive) {
            powerTimer = powerTimer - (int) frameDelta;
            // Drains the meter in step with the 10000 ms power timer set in handleLaneInput. When
            // the timer runs out, the score multiplier rowsCleared drops back from 4 to 1.
            size = toFixed(6000) / 10000 * powerTimer;
            powerMeter = fromFixed(size);
            if (powerTimer <= 0) {
                rowsCleared = 1;
                powerActive = false;
                powerMeter = 0;
            }
        }

    }

    /**
     * Release level state.
     */
    private void releaseLevelData() {

        // Game methods touching these arrays fail until setupLevel allocates them again.
        clearSegments();
        columnCounts = null;
        laneGrid = null;

        perfectMarks = null;
        missMarks = null;
        goodMarks = null;
        pendingNotes = null;
        holdTimers = null;
        hitMarks = null;
        balanceTable = null;

    }

    private static void setTransitionFlag(boolean value) {
        if (isCurrentSoundPlaying()) {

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
        holdTimers[chan] = 0;

        vibrate2(500);

        recordHitCounter();
        // Stored as lane + 1. resetRound uses -10 for no miss.
        missedLane = chan + 1;

    }

    private void resetMarkSlots() {
        // Visits pair starts 8, 6, 4, 2, 0, which covers all 10 entries for the 5 lanes.
        for (int i = 4 * 2; i >= 0; i -= 2) {
            columnCounts[i] = -1;
            columnCounts[i + 1] = 0;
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
    private void updateMarkTimers() {
        for (int i = 0; i < 10; i += 2) {
            if (columnCounts[i] != -1) {
                columnCounts[i + 1] = columnCounts[i + 1] + 1;
                // columnCounts holds pairs of (animation id, tick count) per lane, and -1 means
                // idle. Animation 0 plays once and goes idle. Any other id restarts its count and
                // loops.
                if (columnCounts[i + 1] >= sprites2[5].getFrameTicks(columnCounts[i])) {
                    if (columnCounts[i] == 0) {
                        columnCounts[i] = -1;
                    }
                    columnCounts[i + 1] = 0;
                }
            } else {
                columnCounts[i + 1] = 0;
            }
        }

    }

    private void setColumnState(int chan) {
        // Animation 1 is chosen when a type-1 run ends on a marker or a type-2 cell sits at the
        // hit line. Otherwise animation 0 is used.
        if ((countMarkers(chan) > 0) || ((laneGrid[142] >> 12 - (chan << 1)) & 3) == 2)
            columnCounts[chan << 1] = 1;
        else
            columnCounts[chan << 1] = 0;
        columnCounts[(chan << 1) + 1] = 0;

    }

    /**
     * Scores a type-three hit.
     * 
     * @param l int
     */
    private void awardTypeThree(int l) {

        if (gameState == 2) {
            eventId = 52;
            eventTimer = 15;
        }

        setTransitionFlag(true);
        holdTimers[l] = 3;

        setColumnState(l);
        if (customMode) {
            score += (18 * comboMultiplier * rowsCleared) / levelData[levelIndex * 6 + 1];
        } else {
            score += (18 * comboMultiplier * rowsCleared) / (difficulty == 0 ? 10 : (difficulty == 1) ? 5 : 1);
        }
        addScore(18);

        typeThreeHits = typeThreeHits + 1;

        recordHit(l);

        hitMarks[l] = 5;

    }

    /**
     * Scores a type-two hit.
     * 
     * @param l int
     */
    private void awardTypeTwo(int l) {

        if (gameState == 2) {
            eventId = 52;
            eventTimer = 15;
        }

        setTransitionFlag(true);
        holdTimers[l] = 2;

        setColumnState(l);
        if (customMode) {
            score += (15 * comboMultiplier * rowsCleared) / levelData[levelIndex * 6 + 1];
        } else {
            score += (15 * comboMultiplier * rowsCleared) / (difficulty == 0 ? 10 : (difficulty == 1) ? 5 : 1);
        }
        addScore(15);

        typeTwoHits = typeTwoHits + 1;

        recordHit(l);

        hitMarks[l] = 5;

    }

    /**
     * Scores a type-one hit.
     * 
     * @param l int
     */
    private void awardTypeOne(int l) {

        if (gameState == 2) {
            eventId = 51;
            eventTimer = 15;
        }

        setTransitionFlag(true);

        holdTimers[l] = 1;

        setColumnState(l);

        if (customMode) {
            // Points are base * combo * rowsCleared / divisor, using integer division. With
            // difficulty 0 and power on, 20 * 1 * 4 / 10 = 8. Without power, an 18-point hit gives
            // 18 / 10 = 1. In custom mode, levelData offset 1 is the divisor and must not be 0.
            score += (20 * comboMultiplier * rowsCleared) / levelData[levelIndex * 6 + 1];
        } else {
            score += (20 * comboMultiplier * rowsCleared) / (difficulty == 0 ? 10 : (difficulty == 1) ? 5 : 1);
        }
        addScore(20);

        typeOneHits = typeOneHits + 1;

        recordHit(l);

        hitMarks[l] = 5;

    }

    private void recordHit(int chan) {
        totalHits = totalHits + 1;
        // Lanes 0 and 4 are the edge lanes and are counted separately.
        if (chan == 0 || chan == 4)
            edgeHits = edgeHits + 1;

        registerHit(true, chan);

        // Compared after registerHit, so bestStreak sees the streak as registerHit left it.
        if (bestStreak < streak)
            bestStreak = streak;
    }

    // Handles hits and misses on a lane key press, and power activation
    private void handleLaneInput(int chan) {

        // hitMarks is set to 5 by every award, so a lane whose hitMarks is still 5 ignores further
        // presses. The missMarks value (1, 2 or 3) picks the hit type. 0 counts as a miss only
        // while playing (gameState 2).
        if (isJustPressed(laneKeys[keyLayout][chan]) && hitMarks[chan] != 5) {

            if (missMarks[chan] == 1) {
                awardTypeOne(chan);
            } else if (missMarks[chan] == 3) {
                awardTypeThree(chan);
            } else if (missMarks[chan] == 2) {
                awardTypeTwo(chan);
            } else {
                if (gameState == 2) {

                    missLane(chan);
                    streak = 0;
                    advanceMeter(false);
                    perfectRun = false;
                    meterDirty = true;
                }

            }
        }

        // Power needs a full meter and active play. rowsCleared 4 quadruples every score award
        // until tickFlipTimer ends it.
        if (isJustPressed(257) && (powerMeter == 6000) && (gameState == 2)) {
            powerActive = true;
            rowsCleared = 4;

            powerTimer = 10000;
            showLabel(45);
            labelTimer = 40;
            setParticleLife();
            updateParticles();
        }
    }

    private void updateCycle() {

        long currentTime = System.currentTimeMillis();

        if (cycleDeadline <= currentTime) {
            cycleIndex += 2;
            if (cycleIndex >= pageTable.length) {
                cycleIndex = 0;
            }

            // The step length is scaled by tempo, e.g. a 7000 ms step at 75% lasts 5250 ms. The
            // deadline of 0 set in resetRound forces a step on the first call.
            cycleDeadline = currentTime + pageTable[cycleIndex + 1] * cycleSpeedPct / 100;

            resetStep();

        }

    }

    private void updateHold(int chan) {
        if (isHeld(laneKeys[keyLayout][chan])) {
            if (holdTimers[chan] > 0) {

                // A hold ends once the hit-line row (142) is empty in this lane and no mark is
                // pending. Otherwise it earns 10 base points every frame the key stays down.
                if ((((laneGrid[142] >> 12 - (chan << 1)) & 3) == 0) && (missMarks[chan] == 0)) {
                    holdTimers[chan] = 0;

                } else {

                    if (customMode) {
                        score += (10 * comboMultiplier * rowsCleared) / levelData[levelIndex * 6 + 1];
                    } else {
                        score += (10 * comboMultiplier * rowsCleared) / (difficulty == 0 ? 10 : (difficulty == 1) ? 5 : 1);
                    }
                    addScore(10);
                    return;
                }
            }

            holdTimers[chan] = 0;
        }
    }

    private void checkRelease(int chan) {
        if (isJustReleased(laneKeys[keyLayout][chan])) {
            releaseHold(chan);

        }
    }

    private void processLanes() {

        int previousScore = score;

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
        if (previousScore != score)
            scoreDirty = true;
    }

    /**
     * Sets the 2-bit field of the lane's column in a grid word.
     * 
     * @param direction lane index
     * @param word grid index
     * @param bits field value
     */
    private void setLaneField(int direction, int word, int bits) {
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
    private void checkTimeout() {
        gameTimeMs += frameDelta;
        int temp;

        if (customMode)
            temp = levelData[levelIndex * 6 + 2];
        else
            temp = speedTable[boardCol];
        // The limit is in milliseconds, e.g. 195000 is 195 s. It comes from levelData offset 2 in
        // custom mode, otherwise from speedTable by board. State 4 is skipped so endLevel does not
        // repeat.
        if (gameTimeMs > (temp) && gameState != 4) {
            eventId = 54;
            endLevel();
            return;
        }
    }

    /**
     * Compute the current beat position and flag a new beat.
     */
    private void computeStepTick() {

        // Finds the latest beat start at or before gameTimeMs. With pressCount 500 and gameTimeMs
        // 1250, the loop stops at 1500 and backs off to 1000. During the negative lead-in the loop
        // never runs, so stepCounter is -pressCount. The loop runs once per elapsed beat on every
        // call.
        stepCounter = 0;
        isActive = false;
        while (stepCounter <= gameTimeMs) {
            stepCounter = stepCounter + pressCount;
        }
        stepCounter -= pressCount;

        // isActive is true only on the first call after a new beat starts. drawLayerBuffers uses
        // it to flip buffers.
        if (animTimer2 != stepCounter) {
            animTimer2 = stepCounter;
            isActive = true;
        }

    }

}
