import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable {
    /**
     * Width of one entryTable row. Field 0 gives the sound id and a string offset from 279. Field
     * 3 is compared with 0 and 3. Field 4 is an item sprite index or -1. Field 5 is the divisor in
     * computeRandomDelay.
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

    public static final int[] chapterSizes = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
    public static int levelIndex = 0;
    public static int comboCount2 = 0;
    /**
     * Triples of first entry, last entry and heading string id. handleMenuInput keeps levelIndex
     * inside the triple chosen by comboCount2. The group count is length / 3, which is 9 here.
     */
    public static final int[] eventTable = {0, 4, 297, 5, 9, 298, 10, 14, 299, 15, 19, 300, 20, 24, 301, 25, 29, 302, 30, 34,
            303, 35, 39, 304, 40, 44, 305};
    public static final int[] speedTable = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    public static final int[] pageTable = {0, 5000, 1, 5000, 2, 7000};
    public static final int[] initSlot;
    public static final boolean[] levelFlags;
    public static int initialState;
    public static int currentMenu;
    public static int selectedItem;
    public static final int[][] getLowThreshold;
    public static Graphics screenGraphics;
    public static Image[] images;
    public static Graphics[] bufferGraphics;
    public static int[] sizeBar;
    public static boolean firstFrame;
    public static int gameMode;
    public static boolean stateFlag;
    public Image backgroundImage = null;
    public static int frameCounter;
    public static long frameDelta;
    public static long frameTime;
    public static boolean customMode;
    public int modeTimer = 0;
    public static int loadStep;
    public static int screenMode;
    public static int cursorLimit;
    public static int headerX;
    public static int activeLayer;
    public static int stage;
    public static int gameTick;
    public int scrollY;
    public static int pendingAction2;
    public Image cursorImage;
    public static int animFrame3;
    private static boolean canVibrate;
    public long lastTickTime2;
    public Renderer topLayer;
    public Renderer activePanel;
    public int fieldX;
    public static boolean pendingReset;
    public static int creditsX;
    public static boolean creditsDone;
    public Image splashImage;
    public int itemSpacing;
    public String title;
    public String subtitle;
    public String caption;
    public static boolean backgroundReady;
    public static int askState;
    public static int answerChoice;
    public int currentLevel;
    public static boolean hasBackground;
    public int cursor;
    public static int actionState;
    public byte[] chunkData;
    public Renderer[] sprites;
    public Renderer hud;
    public static int firstVisibleSlot;
    public static int pendingAction;
    public static int actionDelay;
    public static int pendingDelay;
    public static int animFrame;
    public static int animTimer;
    public static Renderer endSprite;
    public static int mode;
    public static int firstHandleSlot;
    public static int subState;
    public static int subTimer;
    public static int subCounter;
    public static int displayValue;
    public static int hideUi;
    public static int episode;
    public static Renderer[] sprites2;
    public int animPhase;
    public static int gameState;
    public static int menuPhase;
    public long completionScore;
    public int savedMenuState;
    public static int cycleIndex;
    public static boolean isActive;
    public static int computeBarWidth;
    public static Renderer menuBackSprite;
    public static int bonusCount2;
    public static int bestScore3;
    public static int dialogTimer;
    public int boardCol;
    public int boardIndex;
    public static Renderer[] itemSprites;
    public static int unlockMask;
    private static int pendingFlags;
    public int animIndex;
    public static int resumeState;
    public static boolean allLevelsCleared;
    public static int endPhase;
    public int endTimer;
    public static boolean soundEnabled;

    private void computeRandomDelay() {
        // Field 5 of the current entry is the divisor, so it must be non-zero for any entry that
        // reaches this.
        gameTick = fromFixed(toFixed(8000) / entryTable[(levelIndex * ENTRY_FIELDS) + 5]);
    }

    private void resetStep() {
        if(gameState != 4 && gameState != 1) {
            if(computeBarWidth == 6) {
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
            resetStep();
            return;
        }

        stage = 0;
    }

    private void updateStepCounter() {
        if(gameState == 3) { return; }
        // Nothing to do when the entry type is 0: field 3 in custom mode, boardIndex otherwise.
        if(customMode && entryTable[(levelIndex * ENTRY_FIELDS) + 3] == 0 || !customMode && boardIndex == 0) return;
        if(activeLayer == PAGE_HELP) {
            if((animPhase & 1) == 0) {
                // On even animPhase the help page steps stage back by one. For type 3 past phase
                // 1, the increment below cancels it and stage holds.
                stage--;
                if((customMode && entryTable[(levelIndex * ENTRY_FIELDS) + 3] == 3 || !customMode && boardIndex == 3) && animPhase > 1) {
                    stage++;
                }
            }
        }
    }

    private void buildWaveImage() {
        int[] values = new int[128];
        int[] colours = new int[7680];
        int ir, ccnt;

        // alpha fades out from the top row to the bottom row
        for(int i = 0; i < 128; i++) {
            // The shift applies after the division, so the alpha byte is 255 at row 0, 127 at row
            // 64 and 1 at row 127. The colour bits stay 0, giving black.
            values[i] = 255 * (128 - i) / 128 << 24;
        }
        ir = 0;
        ccnt = 0;
        // 60 pixels per row, 128 rows
        for(int i = 0; i < 7680; i++) {
            if(ccnt >= 60) {
                ir++;
                ccnt = 0;
            }
            colours[i] = values[ir];
            ccnt++;
        }
        scrollY = sprites2[8].frameHeight(0);
        cursorImage = Image.createRGBImage(colours, 60, 128, true);
    }

    private void updateWaveOffset() {
        if(gameState == 1) {
            scrollY -= 10;
            // Rises 10 per frame until the top sits at -(128 - frame height), leaving one frame
            // height of the 128-row image on screen. From there it is clamped.
            if(scrollY > -(cursorImage.getHeight() - sprites2[8].frameHeight(0))) return;
        } else {
            if(gameState == 5 && completionScore != -1L) {
                // Falls 8 per frame and stops one frame height from the top, the position
                // buildWaveImage starts from.
                scrollY += 8;
                if(scrollY >= sprites2[8].frameHeight(0)) {
                    scrollY = sprites2[8].frameHeight(0);
                }
                return;
            }
            if(pendingAction2 == 0) {
                // With no pending action, four frame heights stay visible instead of one. With a
                // 20-pixel frame, scrollY is -(128 - 80) = -48.
                scrollY = -(cursorImage.getHeight() - (sprites2[8].frameHeight(0) << 2));
                return;
            }
        }
        scrollY = -(cursorImage.getHeight() - sprites2[8].frameHeight(0));
    }

    private void drawWaves() {
        // Four 60-pixel tiles cover the 240-pixel width.
        for(int i = 0; i < 240; i += 60) {
            screenGraphics.drawImage(cursorImage, i, scrollY, 0);
        }
    }

    private void riseWaves() {
        scrollY += 8;
        // 320 is the screen height, so the overlay has left the screen before the state switches.
        if(scrollY >= 320) {
            setScreenState(20);
            gameState = 5;
        }
    }

    private void drawWaveFill() {
        if(hideUi == 0) drawWaves();
        // Rows above the overlay's top edge are painted black so nothing shows through as it
        // descends.
        if(scrollY > sprites2[8].frameHeight(0)) {
            screenGraphics.setColor(0);// black
            screenGraphics.fillRect(0, 0, 240, scrollY);
        }
    }

    public static boolean isFlagSet() {
        // There are three flags per cursorLimit row, so activeLayer must stay in 0 to 2.
        return levelFlags[(cursorLimit * 3) + activeLayer];
    }

    private void drawFrame() {
        if(hideUi == 0 && isActive) pendingAction2 = 0;
        if(gameState != 3) stopAll();
        // Rows 0 to 19 lie outside this clip, leaving the strip drawCreditsBar paints. The full
        // 240x320 clip is restored at the end.
        screenGraphics.setClip(0, 20, 240, 300);
        startAll();
        if(hideUi == 0) {
            if(menuPhase != 6 && gameState != 4) {
                updateWaveOffset();
                drawWaves();
            }
            if(isActive) {
                animFrame3++;
                // Both tests together mean ">= 7", so animFrame3 runs 0 to 6.
                if(animFrame3 >= 6 && animFrame3 >= 7) animFrame3 = 0;
            }
        }
        screenGraphics.setClip(0, 0, 240, 320);
    }

    private void vibrate2(int lvl) {
        if(!canVibrate || lastTickTime2 >= System.currentTimeMillis()) return;
        try {
            Display.getDisplay(GloftGRTO.instance).vibrate(lvl);
            // Further calls are ignored until twice the duration has passed: a 100 ms vibration
            // blocks new ones for 200 ms. Exceptions from vibrate are swallowed.
            lastTickTime2 = System.currentTimeMillis() + (lvl << 1);
            return;
        } catch (Exception e) {
        }
    }

    private void loadAssets() {
        loadResourceDefault("/d5");
        topLayer = new Renderer();
        topLayer.load(takeChunk(1), 0);
        activePanel = new Renderer();
        activePanel.load(takeChunk(2), 0);
        releaseResources();
        topLayer.setBounds(0, 0, -1, -1);
        topLayer.build();
        activePanel.setBounds(0, 0, -1, -1);
        activePanel.build();
        BitmapLoader.load(GloftGRTO.instance, GloftGRTO.game, 240, 320);
    }

    private void releaseLayers() {
        topLayer = null;
        activePanel = null;
    }

    private void tickQuestionFrame() {
        if(pendingReset) {
            queuePendingSound(0, 2);
            pendingReset = false;
        }

        fieldX++;
        // 16416 is KEY_FIRE (32) plus 16384. The same bits, 0x4020, are set in pendingFlags after
        // a confirm.
        if(isJustPressed(16416)) {
            resetInput();
            gameMode = 6;
            setScreenState(0);
            releaseLayers();
        } else {
            drawQuestionBackground();
        }
    }

    private void drawQuestionBackground() {
        topLayer.draw(0, 120, 160, 0);
        // The layer offset repeats every 50 frames.
        activePanel.drawLayer(0, fieldX % 50, 0, 0, 0);

        // Bit 2 of fieldX makes the prompt blink: shown for 4 frames, hidden for 4.
        if(((fieldX >> 2) & 1) == 0) {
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
        // drawQuestionBackground stops calling this afterwards.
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
        itemSpacing = 0;
        screenGraphics.setColor(16777215);
    }

    private void releaseSplash() {
        splashImage = null;
    }

    private void updateSplash() {
        itemSpacing += frameDelta;
        // frameDelta accumulates into an int. Once it passes 3500 the mode changes, and the splash
        // is still drawn this frame.
        if(itemSpacing > 3500) {
            gameMode = 1;
        }
        drawSplash();
    }

    private void drawSplash() {
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, 240, 320);
        screenGraphics.drawImage(splashImage, 120, 160, 3);
    }

    private void setGameMode(int gamemode, int loadstep) {
        setScreenState(-1);
        // resetScreen runs before gameMode and loadStep change, so it tests the previous mode when
        // deciding whether to drop the background.
        resetScreen();
        gameMode = gamemode;
        loadStep = loadstep;
        if(gameMode == 7 && loadStep == 0) {
            // frameCounter % 10 picks one of ten title strings, 428 to 437.
            title = getString(428 + (frameCounter % 10));
            subtitle = getString(438);
            if(customMode) {
                if(levelIndex == 0) {
                    // Level 0 in custom mode has its own caption. Other entries offset field 0 by
                    // 279.
                    caption = getString(278);
                    return;
                }
                caption = getString(entryTable[(levelIndex * ENTRY_FIELDS) + 0] + 279);
                return;
            }
            caption = getString(279 + boardCol);
        }
    }

    private void resetScreen() {
        backgroundReady = false;
        title = null;
        subtitle = null;
        caption = null;
        if(gameMode == 7 && loadStep >= 0) {
            sprites2[IMG_BG] = null;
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
        } else if(hasBackground && sprites2[IMG_BG] != null &&
            sprites2[IMG_BG].layerSprites != null) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            sprites2[IMG_BG].draw(0, 120, 160, 0);
        } else {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
        }

        screenGraphics.setColor(255); // BLUE
        screenGraphics.fillRect(0, 300, (loadStep * 240) / totalSteps, 5);
        screenGraphics.setColor(16777215);
        // drawRect covers width plus one pixel, so 239 spans all 240 columns.
        screenGraphics.drawRect(0, 300, 239, 5);
        if(sprites2[0] != null) {
            if(title != null) {
                if(gameMode != 7 || loadStep < 52) {
                    drawLine(0, getString(78), 120, 240, 3);
                } else {
                    drawLine(0, subtitle, 120 + (frameCounter & 3), 280 + (frameCounter & 3) - 0, 3);
                }
                drawLine(0, caption, 120, 80, 3);
                sprites2[0].drawText(title, 240, 320);
                sprites2[0].drawTextBlock(title, null, 120, 160, 0, -1, 3);
            } else {
                drawLine(0, getString(78), 120, 160, 3);
            }
        }
    }

    private void drawAndCheck() {
        drawLoading();
        setScreenState(-1);
        checkSkipInput();
    }

    private void enterScreen(int i) {
        askState = i;
        answerChoice = 0;
        resetFocus();
        // Saved so that updateQuestionState can return to this screen once the prompt is answered.
        currentLevel = initialState;
        setScreenState(0);
        resetInput();
        if(gameMode != 6) renderFrame();
    }

    private void updateQuestionState() {
        System.out.println(" this is updatequestion  ");
        if(firstFrame) {
            answerChoice = 0;
        }
        resetMode();
        System.out.println("updateQuestion" + askState);

        switch (askState) {
            case ASK_NO_QUESTION:
                System.out.println("ASK.NO_QUESTION" + isJustPressed(16416));
                if(!isJustPressed(KEY_FIRE) && !isJustPressed(16416)) {
                    break;
                }
                System.out.println(" inside no_question  ");
                // State 5 has no named constant. It falls through and returns to currentLevel, the
                // screen saved by enterScreen.
                askState = 5;
                // falls through
            case ASK_YES_STATE:
            case ASK_NO_STATE:
            case 5:
                setScreenState(currentLevel);
                break;
            case ASK_QUESTION:
                resetMode();
                System.out.println(" ask question FIRE " + isJustPressed(16416) + "5 KEy" + isJustPressed(KEY_FIRE) + "RSK " + isJustPressed(RSK_CANCEL));
                // 3332 combines the masks 2304 and 1028 that handleMenuInput uses for stepping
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
                        setScreenState(currentLevel);
                    } else {
                        askState = ASK_NO_STATE;
                        setScreenState(currentLevel);
                    }
                    if(isJustPressed(16416)) {
                        System.out.println("Releasing KEY FIRE");
                        pendingFlags |= 0x4020;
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

        int k;
        int w;
        if(isQuestion) {
            k = 160 - (sprites2[0].height() + sprites2[0].anchor);
            w = 40 + (sprites2[0].height() + sprites2[0].anchor);
        } else {
            k = 264 + -hud.frameHeight(1);
            w = 40;
        }

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, k, 240, dialogTimer + w);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(0, k, 239, dialogTimer + w);
        // Text appears only when dialogTimer equals 56. dialogTimer also adds to the box height.
        // An id of -1 draws an empty box.
        if(dialogTimer != 56 || id == -1) return;
        if(isQuestion && (askState == ASK_QUESTION || askState == ASK_YES_STATE || askState == ASK_NO_STATE)) {
            drawCenteredText(0, getLocalizedString(id), 120, k + (sprites2[0].height() + sprites2[0].anchor) + 2, 236, 52, 0);
        } else {
            drawCenteredText(0, getLocalizedString(id), 120, k + (dialogTimer + w >> 1) - 4, 236, dialogTimer + w, 0);
            if(id == 402) {
                System.out.println("TEXT.MENU_NEW_CHAPTER");
                drawCenteredText(0, getLocalizedString(438), 120, k + (dialogTimer + w >> 1) - 4 + 15, 236, dialogTimer + w, 0);
            }
        }
    }

    private void renderQuestion(int id) {
        System.out.println(" renderQuestion function  ");
        if(askState != ASK_YES_STATE) {
            System.out.println("m_askStates != ASK.YES renderQuestion");
            renderQuestionWindow(id, true);
        }
        if(dialogTimer != 56) return;
        if(askState == ASK_QUESTION) {
            int i;
            int x;
            if(answerChoice == 0) {
                i = 190 + (sprites2[0].height() + sprites2[0].anchor << 1) + (sprites2[0].height() + sprites2[0].anchor >> 2) - 25;
                x = loadSpriteData(getString(311), sprites2[0]);
            } else {
                // Java uses only the low five bits of a shift count, so ">> -8" shifts by 24. For
                // any height below 16777216 this term is 0, so the lower arrow row lacks the
                // quarter-height term the upper row adds.
                i = 190 + (sprites2[0].height() + sprites2[0].anchor) * 3 + (sprites2[0].height() + sprites2[0].anchor >> -8);
                x = loadSpriteData(getString(310), sprites2[0]);
            }
            // The arrows flank the selected label, and precedence makes this (240 - x - w) / 2. A
            // 100-pixel label with 10-pixel arrows puts them at 65 and 175.
            sprites2[SPR_ARROW].draw(3 + animFrame, 240 - x - sprites2[SPR_ARROW].frameWidth(3) >> 1, i, 0);
            sprites2[SPR_ARROW].draw(5 + animFrame, 240 + x + sprites2[SPR_ARROW].frameWidth(5) >> 1, i, 0);
            if(gameMode == 6) {
                drawLine(0, getString(311), 120, 165 + (sprites2[0].height() + sprites2[0].anchor << 1) + (sprites2[0].height() + sprites2[0].anchor >> 2), 3);
                drawLine(0, getString(310), 120, 185 + (sprites2[0].height() + sprites2[0].anchor) * 3 + (sprites2[0].height() + sprites2[0].anchor >> 2), 3);
            } else {
                drawLine(0, getString(77), 120, 165 + (sprites2[0].height() + sprites2[0].anchor << 1) + (sprites2[0].height() + sprites2[0].anchor >> 2), 3);
                drawLine(0, getString(76), 120, 185 + (sprites2[0].height() + sprites2[0].anchor) * 3 + (sprites2[0].height() + sprites2[0].anchor >> 2), 3);
            }
        }
    }

    private void checkExitInput() {
        // Tested first, so if both inputs are pressed, sound ends up off.
        if(isJustPressed(32768)) {
            gameMode = 5;
            soundEnabled = false;
        } else if(isJustPressed(81952)) {
            gameMode = 5;
            soundEnabled = true;
        } else {
            drawExitMenu();
        }
    }

    private static void drawExitMenu() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        drawLine(0, getString(6), 120, 160, 3);
        drawLine(0, getString(7), 0, 318, 36);
        drawLine(0, getString(8), 240, 318, 40);
    }

    private static void startMenuSelection() {
        gameMode = 7;
        loadStep = 0;
    }

    private void refreshMenuSelection() {
        if(currentMenu == 7 || currentMenu == 9) {
            if(currentMenu != 9) {
                loadSoundData(selectedItem);
                queuePendingSound(0, selectedItem);
            } else {
                loadSoundData(boardCol);
                queuePendingSound(0, boardCol);
            }
            return;
        }
        // Outside menus 7 and 9, the sound id is field 0 of the current entry.
        loadSoundData(entryTable[(levelIndex * ENTRY_FIELDS)]);
        queuePendingSound(0, entryTable[(levelIndex * ENTRY_FIELDS)]);
    }

    private void clearMenuSelection() {
        stopCurrentSound();
        closeCurrentSound();
        releaseSound(entryTable[(levelIndex * ENTRY_FIELDS)]);
        stopSound();
        initBanks();
    }

    private void handleMenuInput() {
        if(isJustPressed(2304)) {
            clearMenuSelection();
            levelIndex++;
            // Stepping past the group's last entry wraps to its first, and stepping below the
            // first wraps to the last.
            if(levelIndex > eventTable[(comboCount2 * 3) + 1]) {
                levelIndex = eventTable[(comboCount2 * 3)];
            }
            refreshMenuSelection();
        } else if(isJustPressed(1028)) {
            clearMenuSelection();
            levelIndex--;
            if(levelIndex < eventTable[(comboCount2 * 3) + 0]) {
                levelIndex = eventTable[(comboCount2 * 3) + 1];
            }
            refreshMenuSelection();
        } else if(isJustPressed(8256)) {
            comboCount2++;
            // Group changes wrap over the nine triples and always land on the group's first entry.
            if(comboCount2 >= eventTable.length / 3) {
                comboCount2 = 0;
            }
            clearMenuSelection();
            levelIndex = eventTable[(comboCount2 * 3) + 0];
            refreshMenuSelection();
        } else if(isJustPressed(4112)) {
            comboCount2--;
            if(comboCount2 < 0) {
                comboCount2 = eventTable.length / 3 - 1;
            }
            clearMenuSelection();
            levelIndex = eventTable[(comboCount2 * 3) + 0];
            refreshMenuSelection();
        } else if(isJustReleased(16416) || isJustPressed(32768) || isJustPressed(KEY_FIRE)) {
            System.out.println("handleMenuEntrySelected");
            clearMenuSelection();
            startMenuSelection();
        }
        // Checked even when a branch above already acted this frame. Cancel negates loadStep,
        // keeping its magnitude, and leaves for mode 5.
        if(isJustPressed(RSK_CANCEL)) {
            loadStep = -loadStep;
            gameMode = 5;
            clearMenuSelection();
        } else {
            // startMenuSelection sets mode 7, so the popup is not drawn in the frame a selection
            // is made.
            if(gameMode == 9) {
                drawMenuPopup();
            }
        }
    }

    private static void drawMenuPopup() {
        int h = screenGraphics.getFont().getHeight();
        // One font height per entry. With h = 16 and 5 entries, k = 80 and the list starts at j =
        // 120. The box top l is 104 with height 88, and the heading box is 24 high at y 72.
        int k = h * (eventTable[(comboCount2 * 3) + 1] - eventTable[(comboCount2 * 3) + 0] + 1);
        int j = 160 - (k >> 1);
        k += h >> 1;
        int l = j - h;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(3, l, 233, k);
        screenGraphics.fillRect(3, l - h * 2, 233, (h * 3) / 2);
        screenGraphics.setColor(16711935);
        screenGraphics.drawRect(3, l, 233, k);
        screenGraphics.drawRect(3, l - h * 2, 233, (h * 3) / 2);
        screenGraphics.setColor(16777215);
        // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so y is the bottom edge of each string.
        screenGraphics.drawString(getString(eventTable[(comboCount2 * 3) + 2]), 120, l - h, 33);
        for(int i = eventTable[(comboCount2 * 3) + 0]; i <= eventTable[(comboCount2 * 3) + 1]; i++) {
            if(i == levelIndex) {
                screenGraphics.setColor(16776960);
            } else {
                screenGraphics.setColor(16777215);
            }
            screenGraphics.drawString(getString(entryTable[(i * ENTRY_FIELDS)] + 279), 120, j, 33);
            j += h;
        }

        sprites2[SPR_ARROW].draw(5, sprites2[SPR_ARROW].frameWidth(3), 160, 0);

        sprites2[SPR_ARROW].draw(3, 240 - sprites2[SPR_ARROW].frameWidth(5), 160, 0);
    }

    // performs one loading step and returns the index of the next one
    private int runLoadStep(int i) {
        switch(i) {
            case 1: {
                if(sprites2[IMG_BG] != null) {
                    // If the background renderer is still held, this step returns 4 and skips its
                    // creation and build in steps 2 and 3. resetScreen nulls it in mode 7 so that
                    // a new pass rebuilds it.
                    i += 2;
                }
                loadResource("/d5", 1L);
                break;
            }
            case 2: {
                sprites2[IMG_BG] = new Renderer();
                sprites2[IMG_BG].load(takeChunk(0), 0);
                break;
            }
            case 3: {
                sprites2[IMG_BG].setBounds(0, 0, -1, -1);
                sprites2[IMG_BG].build();
                releaseResources();
                break;
            }
            case 4: {
                loadResourceDefault("/d0");
                break;
            }
            case 5: {
                sprites2[1] = new Renderer();
                sprites2[2] = new Renderer();
                chunkData = takeChunk(0);
                sprites2[1].load(takeChunk(2), 0);
                Renderer.setSource(chunkData);
                Renderer.originX = 120;
                sprites2[2].load(takeChunk(3), 0);
                Renderer.setSource(chunkData);
                Renderer.originX = 120;
                sprites2[2].anchor = 3;
                releaseResources();
                break;
            }
            case 6: {
                loadResourceDefault("/d5");
                // The sprite count is half of the row length less three, so a row of 21 gives 9
                // sprites.
                sprites = new Renderer[((getLowThreshold[1].length - 3) >> 1)];
                break;
            }
            case 7:
            case 8:
            case 9: {
                // Steps 7, 8 and 9 each build one third of sprites. The integer-division bounds
                // meet without gaps: for 10 sprites the slices are 0 to 2, 3 to 5 and 6 to 9.
                for(int j = (sprites.length * (i - 7)) / 3; j < (sprites.length * (i - 6)) / 3; j++) {
                    sprites[j] = new Renderer();
                    sprites[j].load(takeChunk(4 + j), 0);
                    sprites[j].setBounds(0, 0, -1, -1);
                    sprites[j].build();
                }
                break;
            }
            case 10: {
                hud = new Renderer();
                hud.load(takeChunk(9), 0);
                break;
            }
            case 11: {
                hud.setBounds(0, 0, -1, -1);
                hud.build();
                releaseResources();
                break;
            }
            case 12: {
                itemSprites = new Renderer[23];
                loadResourceDefault("/d7");
                break;
            }
            case 13:
            case 14:
            case 15:
            case 16:
            case 17: {
                // Steps 13 to 17 load the 23 item sprites in five slices starting at 0, 4, 9, 13
                // and 18, the last ending at 23. Item k comes from chunk k.
                for(int k = (23 * (i - 13)) / 5; k < (23 * (i - 12)) / 5; k++) {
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
                for(int l = (entryTable.length / 6 * (i - 19)) / 5; l < (entryTable.length / 6 * (i - 18)) / 5; l++) {
                    if(entryTable[(l * 6) + 4] != -1) {
                        itemSprites[entryTable[(l * 6) + 4]].setBounds(1, 0, -1, -1);
                        itemSprites[entryTable[(l * 6) + 4]].setBounds(0, 0, -1, -1);
                        if((unlockMask & (1 << entryTable[(l * 6) + 4])) != 0) {
                            itemSprites[entryTable[(l * 6) + 4]].setState(0);
                        } else {
                            itemSprites[entryTable[(l * 6) + 4]].setState(1);
                        }
                        itemSprites[entryTable[(l * 6) + 4]].build();
                    }
                }
                break;
            }
            case 24: {
                sprites2[1].setBounds(0, 0, -1, -1);
                sprites2[1].setBounds(1, 0, -1, -1);
                firstVisibleSlot = 0;
                pendingAction = -1;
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
                menuBackSprite = new Renderer();
                menuBackSprite.load(takeChunk(10), 0);
                break;
            }
            case 27: {
                menuBackSprite.setBounds(0, 0, -1, -1);
                menuBackSprite.build();
                // Starts one frame width left of x 0, so a 40-pixel frame gives -40.
                bestScore3 = -menuBackSprite.frameWidth(0);
                releaseResources();
                dialogTimer = 2;
                bonusCount2 = -1;
                break;
            }
            case 28: {
                if(!allLevelsCleared) {
                    // Unless all levels are cleared, this returns 32 and skips the end-sprite
                    // steps 29 to 31. Step 32 has no case and only advances to 33.
                    i += 3;
                    break;
                }
                loadResource("/d1", (long) (1 << (8 + episode)));
                break;
            }
            case 29: {
                endSprite = new Renderer();
                endSprite.load(takeChunk(8 + episode), 0);
                releaseResources();
                break;
            }
            case 30: {
                System.out.println(" case 300000000000  ENDGAMESTATES.START");
                endSprite.setBounds(0, 0, -1, -1);
                endSprite.build();
                endPhase = 0;
                break;
            }
            case 31: {
                setParticleLife();
                initParticles();
                endTimer = 0;
                break;
            }
            case 33: {
                if(!hasBackground) {
                    loadSoundData(2);
                    playSoundIndex(2);
                } else {
                    loadSoundData(entryTable[(levelIndex * ENTRY_FIELDS)]);
                    playSoundIndex(entryTable[(levelIndex * ENTRY_FIELDS)]);
                }
                break;
            }
            case 34: {
                if(cursor == -1) {
                    // A cursor of -1 means no stored choice and opens menu 0. It is reset to -1
                    // after use.
                    openMenu(0);
                } else {
                    openMenu(cursor);
                }
                cursor = -1;
                if(hasBackground) {
                    queuePendingSound(0, entryTable[(levelIndex * ENTRY_FIELDS)]);
                }
                break;
            }
            default:
                break;
        }
        i++;
        return i;
    }

    private void finishLoad() {
        releaseMenuResources();
        clearMenuSelection();
        System.gc();
        stopSound();
    }
}
