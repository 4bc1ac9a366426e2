import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable {
    private static final String STR_get_APPNAME = "/str";
    public static int levelIndex = 0;
    public static int comboCount2 = 0;

    /**
     * Read in groups of three. The first two values of each group bound consecutive ranges of five
     * (0–4, 5–9, …), and the third rises by one per group.
     */
    public static final int[] eventTable = new int[]{0, 4, 297, 5, 9, 298, 10, 14, 299, 15, 19, 300, 20, 24, 301, 25, 29, 302, 30, 34, 303, 35, 39, 304, 40, 44, 305};
    /**
     * Indexed by boardCol. It is the divisor for the completion percentage outside custom mode.
     */
    public static final int[] speedTable = new int[]{195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    public static final boolean[] levelFlags;
    public static int initialState;
    public static int currentMenu;
    public static int selectedItem;
    public static final int[][] getLowThreshold;
    public static Graphics[] bufferGraphics;
    public static boolean[] bufferDirty;
    public Image backgroundImage = null;
    public static long frameDelta;
    public static long elapsedTime;
    public static boolean customMode;
    public int cursorX = 0;
    public static int stage;
    public int scrollY;
    public static int animFrame3;
    private static boolean canVibrate;
    public int fieldX;
    public static int askState;
    public Renderer[] sprites;
    public Renderer hud;

    public static int highlightAnim;
    public static int iconIndex;
    public static int pendingDelay;
    public static int animFrame;
    public static int animTimer;
    public static int actionState;
    public static boolean initialized;
    public static final int[] pageStarts;

    public static final int[] pageTitleIds;
    public static int[] pageStartIndex;

    public static int pageIndex;
    public static int remainingBonus;
    public static int phase;
    public static int hideUi;
    public static int episode;
    public static Renderer[] sprites2;
    public int bestScore;

    public int lastAction;
    public static int gameState;

    public int hoverIndex;

    public int confirmFlag;
    public static int chartIndex;
    public static int menuPhase;

    public int helpPage;
    public static int introPhase;

    public int continueFlag;
    public int penalty;
    public int bannerTimer;
    public int drawX;
    public int bannerY;
    public int hudWidth;
    public int hudSpacing;
    public int lastColumn;
    public int fadeAlpha;
    public int fadeStep;
    public long completionScore;
    public int laneState;
    public int pressCount;
    public int animTimer2;

    public int stepCounter;
    public static int completedCount;
    public int correctCount;
    public static int totalCount;
    public static int beatLength;
    public int boardCol;
    public static boolean dirty;
    public static int bestCombo;
    public static int buttonState;
    public int animState;
    public static int bestScore2;
    private static int lastTick;

    public static int mode;
    public int drawCassetor;
    public static int bonusCounter;
    public int endTimer;

    public static boolean soundEnabled;
    public static int animPhase2;

    public static int finalScore;


    // Draws the body of the current menu, chosen by its screen type.
    private void drawScreen() {
        // Column 2 of the current menu's row is its screen type. drawScreenContent switches on the
        // same value to draw overlays.
        switch (getLowThreshold[currentMenu][2]) {
            case 0:
                drawMenuItems();
                return;
            case 1:
                drawDialogText();
                return;
            case 2:
                drawMenuItems2();
                return;
            case 3:
                drawStatsPanel();
                return;
            case 4:
                drawLevelName();
                return;
            case 5:
                drawLevelSelection();
                return;
            case 6:
                drawHeader();
                return;
            case 7:
                drawLevelGrid();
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
                beginLevel();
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
        if (getLowThreshold[currentMenu].length == 4) return;

        if (askState != 2 && askState != 1) {
            String str4;
            // Label 79 gets the bestCombo percentage appended, but only when dirty and the value
            // is nonzero; otherwise string 80 is shown instead.
            if (getLowThreshold[currentMenu][3 + selectedItem * 2 + 0] == 79) {
                if (dirty && bestCombo != 0) {
                    str4 = getString(getLowThreshold[currentMenu][3 + (selectedItem) * 2 + 0]) + " " + bestCombo + "%";
                } else {
                    str4 = getString(80);
                }
            } else {
                str4 = getString(getLowThreshold[currentMenu][3 + (selectedItem) * 2 + 0]);
            }
            loadSpriteData(str4, sprites2[1]);
        }
    }

    private void drawTwoLineLabel() {
        if (getLowThreshold[currentMenu].length == 4) return;
        String sb = getString(getLowThreshold[currentMenu][3 + selectedItem * 2 + 0]);
        int i2 = 264 + (-hud.getSize(1));
        // Vertically midway between the top of the content area and 264 minus the bottom HUD size.
        int j2 = hud.getSize(0) - 15 + (i2 - (hud.getSize(0) - 15) >> 1);
        int k2 = loadSpriteData(sb, sprites2[1]) + sprites2[3].getRegionWidth(3);
        int l2 = 48 + (sprites[selectedItem].getRegionWidth(0) >> 1);
        // The arrows are centred on the region from l2 to 240 and placed outside both ends of the
        // label width k2.
        sprites2[3].drawFrame(5 + animFrame, l2 + (240 - l2 >> 1) - (k2 >> 1) - sprites2[3].getRegionWidth(5), j2, 0);
        sprites2[3].drawFrame(3 + animFrame, l2 + (240 - l2 >> 1) + (k2 >> 1) + sprites2[3].getRegionWidth(5), j2, 0);
    }

    private void drawScreenContent() {
        switch (getLowThreshold[currentMenu][2]) {
            default:
                break;
            case 0:
                drawStatusLine();
                break;
            case 1:
                drawTwoLineLabel();
                break;
            case 2:
                drawPageArrows2();
                break;
            case 3:
                drawSelector();
                break;
            case 4:
                break;
            case 5:
                drawMenuPanels();
                break;
        }
    }

    private void renderFrame2() {
        // The order matters: frame, title and body come first, so the cursors and arrows from
        // drawScreenContent are drawn over them.
        drawMenuFrame();
        drawMenuTitle();
        drawScreen();
        drawCassetorPanel();
        drawBonusCounter();
        drawScreenContent();
    }

    private void tick() {
        if (initialState == -1) {
            setScreenState(0);
            if (currentMenu == 2 || currentMenu == 7) {
                setScreenState(2);
            }
        }
        animTimer += frameDelta;
        if (getLowThreshold[currentMenu][2] == 2 && mode == 2) {
            if (animTimer >= 250) {
                // animFrame alternates between 0 and 1. It flips every 250 on screen type 2 in
                // mode 2, and every 500 otherwise.
                animFrame = (animFrame + 1) & 1;
                animTimer = 0;
            }
        } else if (animTimer >= 500) {
            animFrame = (animFrame + 1) & 1;
            animTimer = 0;
            // In mode 5 bonusCounter advances once per 500-step flip.
            if (getLowThreshold[currentMenu][2] == 2 && mode == 5) {
                bonusCounter++;
            }
        }
        updateTransitionTimer();
        renderFrame2();
        if (pendingDelay > 0) {
            pendingDelay -= (int) frameDelta;
            if (pendingDelay <= 0) {
                if (getLowThreshold[currentMenu][2] == 2 || getLowThreshold[currentMenu][2] == 7) {
                    refreshMenuSelection();
                } else {
                    queuePendingSound(0, levelInfo[levelIndex * 6 + 0]);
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
            if (askState == 2 || askState == 1) {
                System.out.println("updateQuestion MENU_QUIT_ASK" + askState);
                updateQuestionState();
                if (getLowThreshold[currentMenu][2] == 0) {
                    System.out.println("MAIN_MENU  MENU_QUIT_ASK" + askState);
                    renderQuestion(0x1aa);
                    if (askState == 3) {
                        shutdown();
                    }
                } else if (getLowThreshold[currentMenu][2] == 10) {
                    if (askState == 2) {
                        renderQuestion(0x1a9);
                    } else if (askState == 1) {
                        renderQuestion(0x1ab);
                        selectedItem = 0;
                    }

                    if (askState == 3) {
                        resetProgress();
                        enterScreen(1);
                    }
                } else if (getLowThreshold[currentMenu][2] == 2) {

                    renderQuestion(0x192);
                }
                return;
            }

            System.out.println(" handleMenuInput  ");
            handleMenuInput2();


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
            if (selectedItem >= 121 + (pageStarts.length - 1) * ((320 - hud.getSize(1) - sprites2[3].getSize(15) - hud.getSize(0) - 15 + 0) / (sprites2[0].getLineHeight() + sprites2[0].spacing))) {
                selectedItem = 121 + (pageStarts.length - 1) * ((320 - hud.getSize(1) - sprites2[3].getSize(15) - hud.getSize(0) - 15 + 0) / (sprites2[0].getLineHeight() + sprites2[0].spacing)) - 1;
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
        int i1 = hud.getSize(0) - 15 + 20;
        drawLine(1, getString(pageTitleIds[page]), 120, i1, 17);
        i1 += sprites2[0].getLineHeight() + sprites2[0].spacing;
        String text = "";
        for (int k1 = pageStarts[page]; k1 < pageStarts[page + 1]; k1++) {
            text += getString(k1) + " ";
        }
        sprites2[0].layoutText(text, 238, 320);
        drawMenuItem(0, text, 120, i1, 240, sprites2[0].getLineHeight() + sprites2[0].spacing << 1, 0, 17);
    }

    // Lays out the entries of the current page and, on first visit, records where the next page starts.
    private void layoutEntries(boolean flag) {
        if (selectedItem + 120 < 241) {
            int i1 = hud.getSize(0) - 15 + 20;
            int endIndex = 0;
            int index = selectedItem;
            // Entries are string ids 120 to 240. The loop stops at the first entry whose wrapped
            // lines would reach the bottom of the content area.
            while ((i1 < hud.getSize(0) - 15 + (320 - hud.getSize(1) - sprites2[3].getSize(15) - hud.getSize(0) - 15 + 0)) && (index + 120) < 241) {
                String text = getLocalizedString(index + 120);
                short[] result = sprites2[0].layoutText(text, 230, sprites2[0].getLineHeight() + sprites2[0].spacing << 1);
                if ((i1 + result[0] * (sprites2[0].getLineHeight() + sprites2[0].spacing)) >= (hud.getSize(0) - 15 + (320 - hud.getSize(1) - sprites2[3].getSize(15) - hud.getSize(0) - 15 + 0))) {
                    endIndex = index;
                    break;
                }
                // While drawing, entries from the next page's start onward are skipped, so a page
                // shows only its own entries.
                if (flag && index < pageStartIndex[pageIndex + 1]) {
                    sprites2[0].drawText(text, result, 120, i1, 0, 4, 17);
                }
                i1 += result[0] * (sprites2[0].getLineHeight() + sprites2[0].spacing);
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
            if (flag) {
                drawPage((selectedItem + 120 - 241) / ((320 - hud.getSize(1) - sprites2[3].getSize(15) - hud.getSize(0) - 15 + 0) / (sprites2[0].getLineHeight() + sprites2[0].spacing)));
            }
            if (pageStartIndex[pageIndex + 1] == -1) {
                pageStartIndex[pageIndex + 1] = pageStartIndex[pageIndex] + (320 - hud.getSize(1) - sprites2[3].getSize(15) - hud.getSize(0) - 15 + 0) / (sprites2[0].getLineHeight() + sprites2[0].spacing);
            }
        }
        drawPageArrows();
    }

    private void drawPageArrows() {
        if (selectedItem != 0) {
            sprites2[3].drawFrame(13 + animFrame, 120, hud.getSize(0) - 15 - sprites2[3].getSize(13) + 20, 0);
        }
        // The down arrow shows on every page before the last, and the up arrow on every page but
        // the first.
        if (selectedItem < 121 + ((pageStarts.length - 2) * ((320 - hud.getSize(1) - sprites2[3].getSize(15) - hud.getSize(0) - 15 + 0) / (sprites2[0].getLineHeight() + sprites2[0].spacing)))) {
            sprites2[3].drawFrame(15 + animFrame, 120, (320 - hud.getSize(1) - sprites2[3].getSize(15) + 0), 0);
        }
    }

    private void resetSelection() {
        beatLength = 0;
        openCassetor(-1);
    }

    private static void moveFocus() {

        if (isJustPressed(8256) || isJustPressed(64)) {
            beatLength++;
            // beatLength cycles through 0..2 in both directions.
            if (beatLength == 3) {
                beatLength = 0;
            }
        } else if (isJustPressed(4112) || isJustPressed(16)) {
            beatLength--;
            if (beatLength == -1) {
                beatLength = 2;
            }
        }
    }

    private void beginLevel() {
        resetLevel();
    }


    private void handleOptionsSelect() {
        System.out.println("handleMenuOptionsValidActions");
        if (selectedItem == 3) {
            // Item 3 acts only when dirty is set and no question is open, matching the rule that
            // it is shown only when dirty.
            if (!dirty || askState == 2 || askState == 1) {
                return;
            }
            enterScreen(2);
            return;
        }
        if (selectedItem == 2) {
            cursorX++;
            // cursorX cycles through 0..6, which in drawOptionsMenu selects label string 9 +
            // cursorX.
            if (cursorX >= 7) {
                cursorX = 0;
            }
            // `1 << 0 + 2 * cursorX` parses as 1 << (2 * cursorX), so each cursorX selects two
            // adjacent chunks. For cursorX 1 the mask is bits 2 and 3, which is 12. Both chunks
            // are taken before the resource is released.
            loadResource(STR_get_APPNAME, 1 << 0 + 2 * cursorX | 1 << 1 + 2 * cursorX);
            setChunk(0, takeChunk(0 + 2 * cursorX), takeChunk(1 + 2 * cursorX));
            releaseResources();
            return;
        }
        if (selectedItem == 0) {
            System.out.println("OPT_SOUND_IDX");
            soundEnabled = !soundEnabled;
            if (soundEnabled) {
                loadSoundData(0xb);

                setScreenState2(11);
                queuePendingSound(0, 0xb);
            } else {
                stopSound();
            }
        } else if (selectedItem == 1) {
            canVibrate = !canVibrate;
            // A 100 pulse is given only on switching vibration on, as feedback.
            if (canVibrate) {
                vibrate2(100);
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
        int i1 = 120;
        int k1 = sprites2[1].getLineHeight() + (sprites2[1].spacing << 1) - 2;


        // Parses as (160 - 4 * k1) >> 1, which centres the four rows vertically in 160. Rows 0, 2
        // and 3 are then shifted by -30, +30 and +60.
        int i2 = 160 - (4 * k1) >> 1 ;
        String s = null;
        if (soundEnabled) {
            s = getString(420) + " " + getString(423);
        } else {
            s = getString(420) + " " + getString(424);
        }
        if (selectedItem == 0) {
            drawFontText(1, sprites2[1], s, i1, (0 * k1) + (hud.getSize(0) - 15) + i2 - 20 - 10, 17);
            {
                drawCenteredText(s, (0 * k1) + (hud.getSize(0) - 15) + i2 - 20 - 10);
            }

        } else {
            drawFontText(0, sprites2[1], s, i1, (0 * k1) + (hud.getSize(0) - 15) + i2 - 20 - 10, 17);
        }
        if (canVibrate) {
            s = getString(421) + " " + getString(423);
        } else {
            s = getString(421) + " " + getString(424);
        }
        if ((selectedItem ) == 1) {
            drawFontText(1, sprites2[1], s, i1, (1 * k1) + (hud.getSize(0) - 15) + i2, 17);
            {
                drawCenteredText(s, (1 * k1) + (hud.getSize(0) - 15) + i2);
            }
        } else {
            drawFontText(0, sprites2[1], s, i1, (1 * k1) + (hud.getSize(0) - 15) + i2, 17);
        }

        getString(419);
        int k = 9 + cursorX;
        s = getString(k);
        if ((selectedItem ) == 2) {
            drawFontText(1, sprites2[1], s, i1, (2 * k1) + (hud.getSize(0) - 15) + i2 + 30, 17);
            {
                drawCenteredText(s, (2 * k1) + (hud.getSize(0) - 15) + i2 + 30);
            }
        } else {
            drawFontText(0, sprites2[1], s, i1, (2 * k1) + (hud.getSize(0) - 15) + i2 + 30, 17);
        }

           s = getString(422);
        if ((selectedItem ) == 3) {
            drawFontText(1, sprites2[1], s, i1, (3 * k1) + (hud.getSize(0) - 15) + i2 + (2 * 30), 17);
            {
                drawCenteredText(s, (3 * k1) + (hud.getSize(0) - 15) + i2 + (2 * 30));
            }
        } else if (dirty) {
            drawFontText(0, sprites2[1], s, i1, (3 * k1) + (hud.getSize(0) - 15) + i2 + (2 * 30), 17);
        }
    }

    private void drawCenteredText(String s, int k1) {
        if (askState == 2 || askState == 1) {
            return;
        }
        loadSpriteData(s, sprites2[1]);
    }

    private void pollInput() {
        updatePhase();
        if (isJustPressed(8256) || isJustPressed(4112)) {
            // Both keys toggle between the two choices, 0 and 1.
            selectedItem = (selectedItem + 1) & 1;
        }
    }


    // Phase 0 waits, phase 1 counts the remaining bonus into the total, phase 2 is done.
    private void updatePhase() {
        switch (phase) {
            case 0:
                // Phase 0 only lasts until 1200 of accumulated frameDelta have passed.
                highlightAnim += (int) frameDelta;
                if (highlightAnim >= 1200) {
                    animState = -1;
                    phase = 1;
                }
                return;
            case 1:
                if (remainingBonus <= 0) {
                    return;
                }
                highlightAnim = 0;
                int i1 = 1000000;
                // Any remainder of at least 1 finds a divisor by i1 == 1 at the latest, so the
                // loop always returns before i1 reaches 0.
                do {
                    if (i1 <= 0) {
                        break;
                    }
                    if ((remainingBonus / i1) >= 1) {
                        if (i1 != 1) {
                            i1 >>= 2;
                        }
                        buttonState += i1;
                        remainingBonus -= i1;
                        if (remainingBonus == 0) {
                            remainingBonus = 0;
                            phase = 2;
                            setScreenState2(14);
                        }
                        return;
                    }
                    i1 /= 10;
                } while (true);
                break;
        }
    }

    private void drawStatsPanel() {
        int i1 = 0;


        drawFontText(0, sprites2[1], getString(313), 7, hud.getSize(0) - 15 + i1, 0);
        // A completionScore of -1 marks a full result. It shows 100% plus the count, score and
        // bonus rows, and hides the Retry choice.
        if (completionScore == -1L) {
            drawFontText(1, sprites2[1], "100%", 233, hud.getSize(0) - 15 + i1, 24);
        } else if (customMode) {
            // The product is taken in long to keep completionScore * 100 from overflowing. With
            // completionScore 97500 and target 195000 this shows 50%.
            drawFontText(1, sprites2[1], "" + (completionScore * 100L / levelInfo[levelIndex * 6 + 2]) + "%", 233, hud.getSize(0) - 15 + i1, 24);
        } else {
            // Outside custom mode the target is the speedTable entry for boardCol.
            drawFontText(1, sprites2[1], "" + (completionScore * 100L / speedTable[boardCol]) + "%", 233, hud.getSize(0) - 15 + i1, 24);
        }



        i1 += (sprites2[1].getLineHeight() + (sprites2[1].spacing << 1) - 2);


        if (completionScore == -1L) {
            drawFontText(0, sprites2[1], getString(314), 7, hud.getSize(0) - 15 + i1, 0);
            drawFontText(1, sprites2[1], "" + completedCount + "/" + totalCount, 233, hud.getSize(0) - 15 + i1, 24);
        }
        i1 += sprites2[1].getLineHeight() + (sprites2[1].spacing << 1) - 2;


        if (completionScore == -1L) {
            drawFontText(0, sprites2[1], getString(315), 7, hud.getSize(0) - 15 + i1, 0);
            drawFontText(1, sprites2[1], "" + correctCount + "/" + completedCount + "", 233, hud.getSize(0) - 15 + i1, 24);
        }
        i1 += sprites2[1].getLineHeight() + (sprites2[1].spacing << 1) - 2;


        drawFontText(0, sprites2[1], getString(316), 7, hud.getSize(0) - 15 + i1, 0);


        drawFontText(1, sprites2[1], "" + ((100 * correctCount) / totalCount) + "%", 233, hud.getSize(0) - 15 + i1, 24);

        i1 += sprites2[1].getLineHeight() + (sprites2[1].spacing << 1) - 2 << 1;



        // The rows below appear step by step: score and bonus from phase 1, then the choice or
        // rating from phase 2.
        if (phase < 1) {
            return;
        }

        if (completionScore == -1L) {
            drawFontText(0, sprites2[1], getString(317), 7, hud.getSize(0) - 15 + i1, 0);
            drawFontText(1, sprites2[1], formatNumber(bestScore), 233, hud.getSize(0) - 15 + i1, 24);
        }
        i1 += sprites2[1].getLineHeight() + (sprites2[1].spacing << 1) - 2;
        if (completionScore == -1L) {
            drawFontText(0, sprites2[1], getString(403), 7, hud.getSize(0) - 15 + i1, 0);
            drawFontText(1, sprites2[1], formatNumber(buttonState), 233, hud.getSize(0) - 15 + i1, 24);
        }




        if (phase < 2) {
            return;
        }

        if (completionScore != -1L) {
            i1 += 0;

            drawFontText(0, sprites2[1], getString(319), 120, hud.getSize(0) - 15 + i1, 17);


            i1 += (sprites2[1].getLineHeight() + (sprites2[1].spacing << 1) - 2 << 1);



            if (selectedItem == 0) {

                drawFontText(1, sprites2[1], getString(310), 60, hud.getSize(0) - 15 + i1, 3);
                drawFontText(0, sprites2[1], getString(311), 180, hud.getSize(0) - 15 + i1, 3);

            } else {

                drawFontText(0, sprites2[1], getString(310), 60, hud.getSize(0) - 15 + i1, 3);
                drawFontText(1, sprites2[1], getString(311), 180, hud.getSize(0) - 15 + i1, 3);

            }
            return;
        }

        // The rating, string 320 + iconIndex, waits until the whole bonus has been counted in.
        if (remainingBonus != 0) {
            return;
        }

        i1 += sprites2[1].getLineHeight() + (sprites2[1].spacing << 1) - 2 + (sprites2[1].getLineHeight() + (sprites2[1].spacing << 1) - 2 >> 1);
        drawFontText(0, sprites2[1], getString(318), 7, hud.getSize(0) - 15 + i1, 0);
        drawFontText(1, sprites2[1], getString(320 + iconIndex), 233, hud.getSize(0) - 15 + i1, 24);

    }

    private void drawSelector() {
        if (completionScore == -1L) {
            return;
        }
        // Eight row steps put the cursors on the choice row that drawStatsPanel draws after its
        // title. Both positions must change together.
        int i1 = (0 + (sprites2[1].getLineHeight() + (sprites2[1].spacing << 1) - 2 << 2)) + ((sprites2[1].getLineHeight() + (sprites2[1].spacing << 1) - 2) << 1) + ((sprites2[1].getLineHeight() + (sprites2[1].spacing << 1) - 2) << 1);
        i1 += hud.getSize(0) - 15 - 0;
        i1 += 0;
        int j1 = 60;

        if (selectedItem == 0) {
            j1 = 60;

        } else {
            j1 = 180;
        }
        // The cursors sit either side of the chosen label, centred at x 60 or 180 as in
        // drawStatsPanel.
        sprites2[3].drawFrame(3 + animFrame, j1 - (sprites2[3].getRegionWidth(3) << 1), i1, 0);
        sprites2[3].drawFrame(5 + animFrame, j1 + (sprites2[3].getRegionWidth(5) << 1), i1, 0);

    }

}
