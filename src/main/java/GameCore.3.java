import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable {
    public static int levelIndex = 0;
    public static int comboCount2 = 0;
    public static final int[] eventTable = {0, 4, 297, 5, 9, 298, 10, 14, 299, 15, 19, 300, 20, 24, 301, 25, 29, 302, 30, 34,
            303, 35, 39, 304, 40, 44, 305};
    public static final int[] speedTable = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    public static final int[] rowOffsets = {0, 2, 10, 16, 29};
    public static int initialState;
    public static int currentMenu;
    public static int selectedItem;
    public static final int[][] getLowThreshold;
    public static Graphics screenGraphics;
    public static int pointerX;
    public static int pointerY;
    public static boolean[] bufferDirty;
    public static Graphics backBuffer;
    public static int gameMode;
    public Image backgroundImage = null;
    public static int frameCounter;
    public static long frameDelta;
    public static long elapsedTime;
    public static boolean customMode;
    public int cursorX = 0;
    public static int loadStep;
    public static int episode;
    public int scrollY;
    public static int askState;
    public static int focusIndex;
    public byte[] chunkData;
    public Renderer[] sprites;
    public Renderer hud;
    public static int firstVisibleSlot;
    public static int pendingAction;
    public static int highlightAnim;
    public static int iconIndex;
    public static int animFrame;
    public static Renderer endSprite;
    public static int currentSound;
    public static boolean downloadQueued;
    public static int footerY;
    public static int headerY;
    public static int headerX;
    public static boolean liveAvailable;
    public static int pendingCombo;
    public static int phase;
    public static int mode2;
    public static int stage;
    public static int dataIndex;
    public static int lastRow;
    public static Renderer[] sprites2;
    public int cursorPos;
    public int levelReward;
    public int animPhase;
    public int lastAction;
    public int hoverIndex;
    public static boolean musicPaused;
    public int animFrame2;
    public static int baseWidth;
    public int animDir;
    public int bannerTimer;
    public int drawX;
    public int bannerY;
    public static int actionState;
    public int hudSpacing;
    public int laneState;
    public int animTimer2;
    public int fadeStep;
    public int cursorX2;
    public int boardOffset;
    public long completionScore;
    public int hudSpacing2;
    public int lastCursor;
    public static int completedCount;
    public static int totalCount;
    public static int bonusCount2;
    public static int bestScore3;
    public static int dialogTimer;
    public boolean hasSave;
    public int difficulty;
    public int boardCol;
    public int lastColumn;
    public int boardIndex;
    public static int[] levelProgress;
    public static int comboLimit;
    public static boolean dirty;
    public static int bestCombo;
    public static int buttonState;
    public static boolean showNewRecord;
    public static int centerDelta;
    public int levelIndex2;
    public int animTimer;
    public static int mode;
    public int drawCassetor;
    public static int bonusCounter;
    public static boolean allLevelsCleared;
    public static int endPhase;
    public static int gameState;
    public static int chartIndex;

    private void handleUnloadEnd()
    {
        System.out.println("handleMenuEndUnloading");
        // In menu 0, only the entry labelled 101 starts the exit sequence here.
        if( currentMenu == 0 )
        {
            if (getLowThreshold[currentMenu][3 + selectedItem * 2 + 0] == 101 )
            {
                showNewRecord = false;
                saveProgress();
                System.gc();
                focusIndex = 0;
                pointerX = -1;
                pointerY = -1;
                BitmapLoader.showMessage( getString( 78 ), cursorX );
                setScreenState( 20 );
                gameMode = 13;
            }
        }
        else if( ( currentMenu == 2 ) || ( currentMenu == 3 ) || ( currentMenu == 9 ) )
        {
            // Menu 9 leaves custom mode and menu 2 enters it. Menu 3 keeps the current setting.
            if (currentMenu == 9)
            {
                customMode = false;
            } else if (currentMenu == 2)
            {
                customMode = true;
            }
            System.out.println("LOAD_UNLOAD_INGAME after MENU_PACK");
            setLoadState( 7, 0 );
        }
    }

    /**
     * Menu logic runs only while gameMode is 6.
     */
    private void updateMenuIfActive()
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
        sprites2[1] = null;
        sprites2[2] = null;
        chunkData = null;
        sprites = null;
        hud = null;
        endSprite = null;
        releaseLevelButtons();
        clearSprites();
    }

    private void openMenu(int i)
    {
        currentMenu = i;
        selectedItem = 0;
        firstVisibleSlot = 0;
        resetInput();
        resetFocusIndex();
        if (getLowThreshold[currentMenu][0] != -1)
        {
            setScreenState(2);
            // -1 marks an unset pack, which resets both pack and level to the first ones.
            if (comboCount2 == -1)
            {
                comboCount2 = 0;
                levelIndex = 0;
            }
            // These menus override the screen state just set to 2.
            if ((currentMenu == 5) || (currentMenu == 12) || (currentMenu == 11)) {
                setScreenState(3);
            }
            if( currentMenu == 8 )
            {
                customMode = false;
            }
            if (levelIndex == -1)
            {
                levelIndex = 0;
            }
            if (currentMenu == 1)
            {
                selectedItem = 0;
                if (pendingAction == -1)
                {
                    pendingAction = 0;
                }
                endSprite = null;
            }
            // Opening the pack menu with no progress and no save starts at the first row.
            if (currentMenu == 2 && comboLimit == 0 && !hasSave) {
                System.out.println("MENU_PACK in setgenericmenu");
                selectedItem = 0;
            }
            if (currentMenu == 2)
            {
                System.out.println(new StringBuffer().append("MENU_PACK mmmmmmmmmmmmmmm").append( comboLimit ).toString());
                initPackMenu();
                // Each pack owns three eventTable entries: first level, last level and title
                // string id. Pack 2 reads entries 6..8, giving levels 10..14 and title 299.
                int first = eventTable[comboLimit * 3 + 0];
                if( comboCount2 == comboLimit )
                {
                    // select the first level of the pack that is not finished yet
                    for( ; first <= eventTable[comboLimit * 3 + 1]; first++ )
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
                selectedItem = levelIndex - eventTable[comboCount2 * 3 + 0];
                // Keeps at most 9 rows visible. With selectedItem 11 and firstVisibleSlot 0, the
                // list scrolls to start at 3, which shows rows 3..11.
                if (selectedItem - firstVisibleSlot >= 9)
                {
                    firstVisibleSlot = (selectedItem - 9) + 1;
                }
                // 1000 is the timer's firing threshold. Starting the timer there makes
                // updateTransitionTimer fire the selection refresh on the very next update instead
                // of waiting.
                pendingAction = 1000;
                setScreenState( 2 );
            }
        } else if (gameMode == 6)
        {
            setScreenState(0);
        }
        if (currentMenu == 4)
        {
            if (!dirty || bestCombo == 0)
            {
                System.out.println(" 267    ");
                // With no recorded progress the first message is shown. The range check below may
                // then replace it with one of 413..416, picked by frameCounter % 4.
                openCassetor( 404 );
            }
            if (bonusCount2 < 404 || bonusCount2 > 412)
            {
                System.out.println(" 273    ");
                openCassetor( 413 + frameCounter % 4 );
            }
        } else if (currentMenu == 11) {
            initPages();
            setScreenState(3);
        } else if (currentMenu == 12)
        {
            resetSelection();
            setScreenState(3);
        } else if (currentMenu == 10)
        {
            openCassetor(-1);
        } else if (currentMenu != 1 &&
                 currentMenu != 3 && currentMenu != 5 &&
                 currentMenu != 0 && currentMenu != 2 &&
                 currentMenu != 8)
        {
            openCassetor(getLowThreshold[currentMenu][1]);
        } else if (currentMenu == 2)
        {
            openCassetor(0);
        } else
        {
            highlightAnim = 0;
            openCassetor(-1);
            if (currentMenu == 3)
            {
                // A finished score skips straight to phase 2, so no reward is counted up.
                // Otherwise the reward waits in pendingCombo until a fire press banks it.
                if (completionScore != -1L)
                {
                    levelReward = 0;
                    phase = 2;
                } else
                {
                    // Integer percentage of completed items, which requires totalCount to be
                    // non-zero. For example, 17 of 20 gives 85, which selects iconIndex 3.
                    int temp2 = (completedCount * 100) / totalCount;
                    pendingCombo = levelReward;
                    phase = 0;
                    if (temp2 >= 90)
                    {
                        iconIndex = 4;
                    } else if (temp2 >= 80)
                    {
                        iconIndex = 3;
                    } else if (temp2 >= 50)
                    {
                        iconIndex = 2;
                    } else if (temp2 >= 30)
                    {
                        iconIndex = 1;
                    } else
                    {
                        iconIndex = 0;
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
                getLowThreshold[currentMenu][11] = 101;
            } else
            {
                getLowThreshold[currentMenu][11] = -1;
            }
            lastRow = -1;
        }
    }

    private void updateTransitionTimer()
    {
        // pendingAction doubles as a countdown. -1 means idle, and any other value grows by
        // frameDelta each update until it reaches 1000, then it fires once and returns to -1.
        if ((currentMenu == 2 || currentMenu == 7 || currentMenu == 9) && pendingAction > -1) {
            pendingAction += (int) frameDelta;
            if (pendingAction >= 1000)
            {
                pendingAction = -1;
                clearMenuSelection();
                refreshMenuSelection();
            }
        }
    }

    private void handleMenuNavigation() {
        System.out.println(" handle menu navigation    ");
        if (currentMenu == 8)
        {
            difficulty = selectedItem;
        }
        // When a row was remembered and the chosen entry leads to menu 1 in custom mode, menu 1 is
        // bypassed and the world menu opens on the first unfinished level.
        if (lastRow != -1 && getLowThreshold[currentMenu][3 + selectedItem * 2 + 1] == 1 && customMode) {
            for (int i = eventTable[comboLimit * 3 + 0]; i <= eventTable[comboLimit * 3 + 1]; i++) {
                if (levelProgress[i] == 0) {
                    levelIndex = i;
                    break;
                }
            }
            // In the last pack (index eventTable.length / 3 - 1 = 8), a levelIndex still below the
            // pack's first level is clamped to the pack's last level.
            if (levelIndex < eventTable[comboLimit * 3 + 0] && comboLimit == eventTable.length / 3 - 1) {
                levelIndex = eventTable[comboLimit * 3 + 1];
            }
            // comboCount2 only ever moves up here, to the highest pack reached.
            if (comboLimit > comboCount2) {
                comboCount2 = comboLimit;
            }
            openMenu(4);
            return;
        }
        openMenu(getLowThreshold[currentMenu][3 + selectedItem * 2 + 1]);
    }

    /**
     * Progress is saved before sound and banks are reset. gameMode -1 marks the shutdown.
     */
    private void shutdown() {
        saveProgress();
        stopSound();
        initBanks();
        initExtras();
        gameMode = -1;
    }

    private void restartGame()
    {
            setScreenState( 20 );
            stopSound();
            clearMenuSelection();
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
            focusIndex = 0;
            BitmapLoader.showMessage( getString( 78 ), cursorX );
            gameMode = 13;
    }

    private void handleMenuAction() {
        System.out.println(new StringBuffer().append("handleMenuAction").append(currentMenu).append("MENU_TYPE_OPTIONS ").append(10).toString());
        switch (currentMenu) {
            case 0:
                if (getLowThreshold[currentMenu][3 + selectedItem * 2 + 0] == 87)
                {
                    // The entry labelled 87 does nothing while askState is 1 or 2.
                    if (askState == 2 || askState == 1)
                        break;
                    System.out.println(" qqqqqqqqqqqqqqqqqqqqqqqqqqqqq  ");
                    stopSound();
                    enterScreen(2);
                    return;
                } else if (getLowThreshold[currentMenu][3 + selectedItem * 2 + 0] == 101 )
                {
                    restartGame();
                    return;
                }
                break;
            case 1:
                releasePreview();
                if (customMode) {
                    for (int i = eventTable[comboLimit * 3 + 0]; i <= eventTable[comboLimit * 3 + 1]; i++) {
                        if (levelProgress[i] == 0) {
                            levelIndex = i;
                            break;
                        }
                    }
                    if (levelIndex < eventTable[comboLimit * 3 + 0] && comboLimit == eventTable.length / 3 - 1) {
                        levelIndex = eventTable[comboLimit * 3 + 1];
                    }
                    if (comboLimit > comboCount2) {
                        comboCount2 = comboLimit;
                    }
                    openMenu(4);
                    return;
                }
                lastColumn = selectedItem;
                pendingAction = 0;
                openMenu(7);
                return;
            case 2:
                // The first press only moves into mode 5. Later presses do nothing.
                if (mode != 5) {
                    bonusCounter = 0;
                    setScreenState(-2);
                    mode = 5;
                    return;
                }
                break;
            case 3:
            case 6:
                if (completionScore != -1L) {
                    if (selectedItem == 0) {
                        // Negates loadStep. Doing it twice restores the original value.
                        loadStep *= -1;
                        gameMode = 5;
                        return;
                    }
                    openMenu(0);
                    return;
                } else if (customMode) {
                    // A paused-music return reopens menu 6 with the current level's message and
                    // clears the pause flag.
                    if (musicPaused) {
                        openMenu(6);
                        // The id is offset by field 4 of the six ints that each level has in
                        // levelData.
                        openCassetor(354 + levelData[levelIndex * 6 + 4]);
                        musicPaused = false;
                        return;
                    } else if (!allLevelsCleared) {
                        if (completionScore == -1L) {
                            levelIndex2 = levelIndex;
                            drawCassetor = 0;
                            mode = 2;
                            // Finishing a pack's last level queues a download only when
                            // isGroupComplete reports the group done.
                            if (isGroupComplete()) {
                                downloadQueued = true;
                            }
                        } else {
                            mode = 1;
                        }
                        openMenu(2);
                    } else {
                        // With every level cleared, the final screen opens instead of the pack
                        // menu and skips the save below.
                        openMenu(13);
                        dialogTimer = 56;
                        bestScore3 = 0;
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
                mode = 1;
                resetInput();
                openMenu(2);
                return;
            case 7:
                System.out.println("MENU_FREE");
                boardCol = selectedItem;
                openMenu(9);
                return;
            case 9:
                System.out.println("MENU_FREE_SCENE");
                boardIndex = selectedItem;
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
                resetGameState2();
                // Offline play returns to the main menu, while online play goes on to menu 14.
                if (BitmapLoader.isOnline()) {
                    openMenu(14);
                    openCassetor( -1 );
                    return;
                }
                openMenu( 0 );
                return;
            case 14:
                restartGame();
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
            if (selectedItem >= getLowThreshold[currentMenu].length - 3 >> 1)
            {
                selectedItem = 0;
            }
            // Scrolls forward until the selection is no more than 9 rows past the first visible
            // one.
            while (selectedItem - firstVisibleSlot > 9)
            {
                firstVisibleSlot++;
            }
        }
        if (isJustPressed(1028))
        {
            selectedItem--;
            if (selectedItem < 0)
            {
                selectedItem = (getLowThreshold[currentMenu].length - 3 >> 1) - 1;
            }
            while (selectedItem - firstVisibleSlot > 9)
            {
                firstVisibleSlot++;
            }
        }
    }

    private static void handleKeyNavigation()
    {
        if (isJustPressed(8256))
        {
            selectedItem++;
            if (selectedItem >= getLowThreshold[currentMenu].length - 3 >> 1)
            {
                selectedItem = 0;
            }
            // Any key movement restarts the countdown from 0.
            pendingAction = 0;
        }
        if (isJustPressed(4112))
        {
            selectedItem--;
            if (selectedItem < 0)
            {
                selectedItem = (getLowThreshold[currentMenu].length - 3 >> 1) - 1;
            }
            pendingAction = 0;
        }
    }

    private void handleMenuInput2()
    {
        switch( getLowThreshold[currentMenu][2] )
        {
        case 0:
            System.out.println("MENU_TYPE_LIST");
            handleListNavigation();
            // skip entries without an action
            if (getLowThreshold[currentMenu][3 + selectedItem * 2 + 0] == -1)
            {
                handleMenuInput2();
            }
            break;
        case 1:
            handleKeyNavigation();
            break;
        case 2:
            System.out.println("MENU_TYPE_PACK");
            updateGame();
            if (mode == 5)
            {
                return;
            }
            break;
        case 3:
            handleResultsInput();
            break;
        case 5:
            handlePageInput();
            break;
        case 7:
            System.out.println(" type free  ");
            handleFreeInput();
            break;
        case 10:
            moveOptionSelection();
            break;
        case 11:
            moveFocus();
            break;
        case 12:
            moveSelection();
            break;
        case 13:
            if( endPhase == 0 )
            {
                return;
            }
            break;
        default:
            break;
        }
        System.out.println(new StringBuffer().append("m_cassetorMsgID is -1 and released").append(bonusCount2).append("Right ").append(isJustPressed(65536)).append("Fire ").append(isJustPressed(16416)).toString());
        System.out.println(new StringBuffer().append("Key_Pressed(KEY.MENU_SOFT_L)").append(isJustPressed(32768)).append("GET_MENU_TYPE ").append(getLowThreshold[currentMenu][2]).append("MENU_STORM").append(6).toString());
        if (isJustPressed(16416))
        {
            if (getLowThreshold[currentMenu][2] == 10)
            {
                handleCassetorInput();
            }
            if (getLowThreshold[currentMenu][2] != 4 &&
                getLowThreshold[currentMenu][2] != 2 &&
                getLowThreshold[currentMenu][2] != 7 &&
                getLowThreshold[currentMenu][2] != 0 || bonusCount2 != -1)
            {
                if (getLowThreshold[currentMenu][2] == 4 && bonusCount2 != -1)
                {
                    handleCassetorInput();
                } else if (getLowThreshold[currentMenu][2] == 6)
                {
                    handleCassetorInput();
                } else if (bonusCount2 == -1 && getLowThreshold[currentMenu][2] != 6)
                {
                    // a pending reward is banked first
                    if (getLowThreshold[currentMenu][2] == 3 &&
                      pendingCombo != 0 &&
                      completionScore == -1L &&
                      phase <= 1 )
                    {
                        buttonState += pendingCombo;
                        pendingCombo = 0;
                        phase = 2;
                        return;
                    }
                    resetInput();
                    dispatchMenuKey();
                }
            } else
            {
                if (getLowThreshold[currentMenu][2] == 3 &&
                pendingCombo != 0 &&
                completionScore == -1L &&
                phase <= 1 )
                {
                    buttonState += pendingCombo;
                    pendingCombo = 0;
                    phase = 2;
                    return;
                }
                resetInput();
                dispatchMenuKey();
            }
        }
        if (isJustPressed(65536) && bonusCount2 == -1 && getLowThreshold[currentMenu][2] != 5 && getLowThreshold[currentMenu][2] != 3 )
        {
            System.out.println("Key_Pressed(KEY.MENU_SOFT_R) for handleValidMenu");
            if (getLowThreshold[currentMenu][2] == 3 &&
                pendingCombo != 0 &&
                completionScore == -1L &&
                phase <= 1 )
            {
                buttonState += pendingCombo;
                pendingCombo = 0;
                phase = 2;
                return;
            }
            resetInput();
            dispatchMenuKey();
            return;
        }
        // Soft-left goes back to the row's parent menu ([0]). A parent of -1 means there is no way
        // back. Type-1 menus outside custom mode return to menu 8 instead.
        if (isJustPressed(32768) && ( initialState == 2 || initialState == 3 ))
        {
            System.out.println("MENU_SOFT_L");
            if (getLowThreshold[currentMenu][0] != -1)
            {
                if (getLowThreshold[currentMenu][2] == 1 && !customMode)
                {
                    openMenu(8);
                    return;
                }
                openMenu(getLowThreshold[currentMenu][0]);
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
        if (getLowThreshold[currentMenu].length > 4)
        {
            // Picking the entry labelled 79 switches into custom mode before the target is
            // resolved.
            if (getLowThreshold[currentMenu][3 + selectedItem * 2 + 0] == 79)
            {
                customMode = true;
            }
            if (getLowThreshold[currentMenu][2] == 1 && customMode)
            {
                // In custom mode the chosen row of a type-1 menu is stored in lastRow.
                // handleMenuNavigation checks lastRow against -1.
                lastRow = selectedItem;
            }
            if (getLowThreshold[currentMenu][3 + selectedItem * 2 + 1] == -1)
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
        sprites2[4].draw(0, 120, 160, 0);
        hud.draw(0, 120, -10, 0);
        hud.draw(1, 0, 325, 0);
        if (getLowThreshold[currentMenu][2] == 2 || getLowThreshold[currentMenu][2] == 5) {
            // Only pack and page menus (types 2 and 5) show the buttonState total.
            drawFontText(1, sprites2[1], formatNumber(buttonState), 215, 310, 40);
        }
        screenGraphics.setColor(0);
        // Draws a separator 5 pixels into the bottom hud frame across the 240-pixel-wide screen.
        // The layout assumes a 240x320 canvas.
        screenGraphics.drawLine(0, 320 - hud.getFrameHeight(1) + 5, 240, 320 - hud.getFrameHeight(1) + 5);
    }

    private void drawMenuTitle() {
        String lang;
        if (getLowThreshold[currentMenu][2] == 4) {
            // Type-4 titles show the pack number starting at 1, so comboCount2 0 shows as 1.
            lang = new StringBuffer().append(getString(401)).append(" ").append(comboCount2 + 1).toString();
        } else if (getLowThreshold[currentMenu][2] != 2 && getLowThreshold[currentMenu][2] != 7) {
            if (getLowThreshold[currentMenu][2] == 1 && !customMode) {
                lang = getString(82);
            } else {
                lang = getString(getLowThreshold[currentMenu][1]);
            }
        } else if (getLowThreshold[currentMenu][2] == 7) {
            // Type-7 menus take their title from consecutive strings starting at 397, indexed by
            // difficulty.
            lang = getString(397 + difficulty);
        } else {
            // Pack menus take their title id from the third entry of the current pack's eventTable
            // triple.
            lang = getString(eventTable[comboCount2 * 3 + 2]);
        }
        drawSmallText(0, lang, 120, 4, 238, 20, 0, 17);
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
            sprites2[3].draw(13 + animFrame, headerX, headerY, 0);
            sprites2[3].draw(15 + animFrame, headerX, footerY, 0);
        }

        // At most 9 lines are drawn. Entries with label -1 are skipped without using up a line.
        for (int j = firstVisibleSlot; j < (getLowThreshold[currentMenu].length - 3) >> 1 && line < 9; j++) {
            if (getLowThreshold[currentMenu][3 + j * 2 + 0] != -1) {
                if ("GAMELOFT LIVE!".equals(getString(getLowThreshold[currentMenu][3 + j * 2 + 0])) && !liveAvailable) {
                    // Index 13 is the label slot of entry 5. Clearing it hides the entry on later
                    // frames and makes list navigation skip over it.
                    getLowThreshold[currentMenu][13] = -1;
                } else {
                    String s;
                    if (getLowThreshold[currentMenu][3 + j * 2 + 0] == 79)
                    {
                        if (dirty && bestCombo != 0)
                        {
                            s = new StringBuffer().append(getString(getLowThreshold[currentMenu][3 + j * 2 + 0])).append(" ").append(bestCombo).append("%").toString();
                        } else
                        {
                            s = getString(80);
                        }
                        int w = loadSpriteData(s, sprites2[1]) + sprites2[3].getFrameWidth(11);
                        // Two copies of icon 11 frame the centered text. One is at (240 - w) / 2,
                        // and the other is at the mirrored x, 240 minus that.
                        sprites2[3].draw(11, 240 - w >> 1, line * (sprites2[1].getHeight() + (sprites2[1].margin << 1) - 2) + hud.getFrameHeight(0) - 15 + (sprites2[3].getFrameHeight(11) >> 1) + 8 + j * 4, 0);
                        sprites2[3].draw(11, 240 - (240 - w >> 1), line * (sprites2[1].getHeight() + (sprites2[1].margin << 1) - 2) + hud.getFrameHeight(0) - 15 + (sprites2[3].getFrameHeight(11) >> 1) + 8 + j * 4, 0);
                    } else
                    {
                        s = getString(getLowThreshold[currentMenu][3 + j * 2 + 0]);
                    }
                    // Row y steps by font height plus twice its margin minus 2 per drawn line. The
                    // extra j * 4 uses the item index, not the drawn line.
                    int y = line * (sprites2[1].getHeight() + (sprites2[1].margin << 1) - 2) + hud.getFrameHeight(0) - 15 + 8 + j * 4;
                    if (getLowThreshold[currentMenu][3 + j * 2 + 0] != 101 && getLowThreshold[currentMenu][3 + j * 2 + 0] != 102)
                    {
                        if (j == selectedItem)
                        {
                            drawFontText(1, sprites2[1], s, 120, y, 17);
                        } else
                        {
                            drawFontText(0, sprites2[1], s, 120, y, 17);
                        }
                    } else if (getLowThreshold[currentMenu][3 + j * 2 + 0] == 101)
                    {
                        // The login type can replace the entry text. Type 1 is checked last, so it
                        // wins if both checks applied.
                        if ( BitmapLoader.getLoginType() == 2 )
                        {
                            s = getString( 440 );
                        }

                        if ( BitmapLoader.getLoginType() == 1 )
                        {
                            s = getString( 439 );
                        }
                        System.out.println( new StringBuffer().append("textEntry is ").append(s).toString() );
                        drawFontText(j == selectedItem ? 1 : 2, sprites2[1], s, 120, y, 17);
                        if (showNewRecord && animFrame != 0)
                        {
                            // red "New!" label to the right of the entry, moved up a row if it does not fit
                            String s1 = "New!";
                            // Right edge of the centered entry text plus 4. A text width of 100
                            // gives 174.
                            int w = (240 + loadSpriteData(s, sprites2[1]) >> 1) + 4;
                            int w2 = loadSpriteData(s1, sprites2[0]) + sprites2[0].margin;
                            int badgeY = line * (sprites2[1].getHeight() + (sprites2[1].margin << 1) - 2) + hud.getFrameHeight(0) - 15 + 0 + 8 + 20;
                            // A badge reaching past x 236 is pulled left to end at 236 and lifted
                            // one row. With w 204 and w2 40, w becomes 196.
                            if (w + w2 > 236)
                            {
                                w -= w + w2 - 240 + 4;
                                badgeY -= sprites2[1].getHeight() + (sprites2[1].margin << 1) - 2;
                            }
                            screenGraphics.setColor(16711680);
                            screenGraphics.fillRect(w, badgeY, w2, sprites2[0].getHeight() + sprites2[0].margin + sprites2[0].margin);
                            drawLine(0, s1, w + 1, badgeY + sprites2[0].margin - 1, 20);
                        }
                    } else
                    {
                        drawFontText( j == selectedItem ? 1 : 2, sprites2[1], s, 120, y, 17 );
                        if ( ( ! liveAvailable ) && ( animFrame != 0 ) )
                        {
                            String s1 = "New!";
                            // The same badge as above, shown for this entry whenever liveAvailable
                            // is false.
                            int w = ( 240 + loadSpriteData( s, sprites2[1] ) >> 1 ) + 4;
                            int w2 = loadSpriteData( s1, sprites2[0] ) + sprites2[0].margin;
                            int badgeY = line * ( sprites2[1].getHeight() + ( sprites2[1].margin << 1 ) - 2 ) + hud.getFrameHeight( 0 ) - 15 + 0 + 8 + 20;
                            if ( w + w2 > 236 )
                            {
                                w -= w + w2 - 240 + 4;
                                badgeY -= sprites2[1].getHeight() + ( sprites2[1].margin << 1 ) - 2;
                            }
                           screenGraphics.setColor( 16711680 );
                           screenGraphics.fillRect( w, badgeY, w2, sprites2[0].getHeight() + sprites2[0].margin + sprites2[0].margin );
                           drawLine( 0, s1, w + 1, badgeY + sprites2[0].margin - 1, 20 );
                        }
                    }
                    line++;
                }
            }
        }
    }

    private void updateTimers() {
        // Same countdown as updateTransitionTimer, but it runs in any menu and fires nothing when
        // it expires.
        if (pendingAction != -1) {
            pendingAction += (int) frameDelta;
            if (pendingAction >= 1000) {
                pendingAction = -1;
            }
        }
    }

    private static void releasePreview() {
        endSprite = null;
        System.gc();
    }

    private void drawDialogText() {
        int i = (320 - hud.getFrameHeight(1)) - 56;
        updateTimers();
        // Pulls the list back by 6 rows per frame until it rests at 0.
        firstVisibleSlot -= 6;
        if (firstVisibleSlot < 0) {
            firstVisibleSlot = 0;
        }
        // Drawing only happens for a selection that has a portrait sprite.
        if (selectedItem < sprites.length) {
            sprites[selectedItem].draw(0, 48, hud.getFrameHeight(0) - 15, 0);
            int frameWidth = 48 + (sprites[selectedItem].getFrameWidth(0) >> 1);
            // Text is centered horizontally between the portrait's midpoint and the right edge.
            // Vertically it is centered between the header bottom and i, which sits 56 above the
            // bottom hud frame.
            drawFontText(1, sprites2[1], getString(getLowThreshold[currentMenu][3 + selectedItem * 2 + 0]), frameWidth + ((240 - frameWidth) >> 1), hud.getFrameHeight(0) - 15 + ((i - (hud.getFrameHeight(0) - 15)) >> 1), 33);
            dialogTimer = 56;
            renderQuestionWindow(94 + selectedItem, false);
        }
    }
}
