import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that also runs as a Runnable. handleInput maps touch positions onto the key codes the
 * keypad handlers already understand.
 */
public final class GameCore extends Canvas implements Runnable {

    public static int levelIndex = 0;
    public static int comboCount2 = 0;
    /**
     * Read in groups of three per pack, indexed by comboCount2. Slot 3*c is the pack's first level
     * index and slot 3*c+1 is its last; only these two are read here. Nine packs fit the 27
     * entries.
     */
    public static final int[] eventTable = {0, 4, 297, 5, 9, 298, 10, 14, 299, 15, 19, 300, 20, 24, 301, 25, 29, 302, 30, 34, 303, 35, 39, 304, 40, 44, 305};
    public static final int[] speedTable = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};

    /* variable for select */
    public static int currentMenu;
    /**
     * One highlight index shared by every menu in this method. Each handler writes the row it
     * owns, and the ask pass resets it to 0.
     */
    public static int selectedItem;
    public int cursorX = 0;
    public int scrollY;
    public static int askState;
    public static int answerChoice;
    public static int firstVisibleSlot;
    public static int pendingAction;

    /* renderer */
    public static Renderer[] sprites2;
    public static int gameState;
    public long completionScore;

    public static int gameMode;
    public static int menuChoice;
    /**
     * Set by the in-game menu pass to the touched row, from 0 to 5.
     */
    public int bannerDelta;

    public static int pointerY;
    public static int pointerX;

    public int allowWrap;
    public static boolean dirty;

    public static int endPhase;
    
    /**
     * Read-only in this method. pointerConsumed is treated as the release of the current touch.
     */
    public static boolean pointerPressed, pointerDragged, pointerConsumed;

    /**
     * Turns the current pointer flags into selection changes and synthetic key events. Four
     * separate passes run in order on every call: the in-game menu by gameState, the note columns
     * when gameMode is 8, the screens by gameMode, and the question prompt by askState. Press and
     * drag usually only move the highlight. A release (pointerConsumed) is what confirms, mostly
     * by sending key -6, the code these handlers log as SOFT_L.
     */
    private void handleInput() {
        switch (gameState) {
            case 3://UPDATE_INGAME_MENU
                switch (menuChoice) {
                    default:
                        break;
                    // In-game options only move the highlight among rows 0 to 2. Nothing here
                    // confirms a choice.
                    case 5://INGM_OPTION
                        System.out.println(" options    ");
                        if (pointerPressed || pointerDragged) {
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
                        // Resume to Exit set bannerDelta only on press or drag. A release alone
                        // changes nothing in this pass.
                        System.out.println(" UPDATE_INGAME IGMStates.NONE  pointerReleased  ");
                        if (hitTest(60, 95, 90, 28)) {    //RESUME
                            System.out.println("Resume");
                            if (pointerPressed || pointerDragged)  {
                                // bannerDelta holds the in-game menu row: 0 resume, 1 help, 2
                                // options, 3 retry, 4 song menu, 5 exit.
                                bannerDelta = 0; 
                            }

                        }
                        if (hitTest(60, 125, 90, 28)) {   // HELP
                            System.out.println("Help");
                            if (pointerPressed || pointerDragged)  {bannerDelta = 1; }
                        }
                        if (hitTest(60, 155, 90, 28)) {//OPTION
                            System.out.println("Options");
                            if (pointerPressed || pointerDragged)  {
                                 bannerDelta = 2; 
                            }
                        }
                        if (hitTest(60, 185, 90, 28)) {   //RETRY
                            System.out.println("Restart");
                            if (pointerPressed || pointerDragged)  {
                            bannerDelta = 3; 
                            }
                        }
                        if (hitTest(60, 215, 90, 28)) {   //songmenu
                            System.out.println("Songmenu");
                            if (pointerPressed || pointerDragged)  {bannerDelta = 4; }
                        }
                        // The songmenu box starts at y 215 and this one at 235, each 28 tall. When
                        // a point hits both, this check runs last and bannerDelta ends at 5.
                        if (hitTest(60, 235, 90, 28)) {  ///Exit
                            System.out.println("Exit");
                            if (pointerPressed || pointerDragged)bannerDelta = 5;
                        }

                        break;
                }
        }

        // Touches on the five note columns are mapped to key events
        if (gameMode == 8) {
            // Note columns take touches only while gameState is 2. Each column is 41 px wide,
            // running from x 21 to 226, in a band from y 215 to 315. Bounds are inclusive, so x =
            // 62 hits both the first and second column and fires '1' and '4' together.
            switch (gameState) {
                default:
                    break;
                case 2:
                    if (pointerPressed) {
                        if (pointerX >= 21 && pointerX <= 62 && pointerY >= 215 && pointerY <= 315) {
                            // Columns map left to right to keys '1', '4', '5', '6', '3'. The order
                            // follows the key codes the game listens for, not numeric order.
                            keyPressed(('1'));
                            System.out.println("Pressed num1");
                        }
                        if (pointerX >= 62 && pointerX <= 103 && pointerY >= 215 && pointerY <= 315) {
                            keyPressed(('4'));
                            System.out.println("Pressed num2");

                        }
                        if (pointerX >= 103 && pointerX <= 144 && pointerY >= 215 && pointerY <= 315) {
                            keyPressed(('5'));
                            System.out.println("Pressed num3");

                        }
                        if (pointerX >= 144 && pointerX <= 185 && pointerY >= 215 && pointerY <= 315) {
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
                    if (pointerConsumed) { // isReleased 
                        if (pointerX >= 21 && pointerX <= 62 && pointerY >= 215 && pointerY <= 315) {
                            keyReleased(('1'));
                            System.out.println("isReleased num1");
                        }
                        if (pointerX >= 62 && pointerX <= 103 && pointerY >= 215 && pointerY <= 315) {
                            keyReleased(('4'));
                            System.out.println("isReleased num2");

                        }
                        if (pointerX >= 103 && pointerX <= 144 && pointerY >= 215 && pointerY <= 315) {
                            keyReleased(('5'));
                            System.out.println("isReleased num3");

                        }
                        if (pointerX >= 144 && pointerX <= 185 && pointerY >= 215 && pointerY <= 315) {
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
                // cursorX ends on the lower row.
                if (pointerDragged || pointerPressed) {
                    System.out.println("isDraged SELECT_LANGUAGE");
                    if (hitTest(30, 50, 160, 32)) {
                        if (cursorX != 0) {
                            cursorX = 0;
                        }
                    }
                    if (hitTest(30, 80, 160, 32)) {
                        if (cursorX != 1) {
                            cursorX = 1;
                        }
                    }
                    if (hitTest(30, 110, 160, 32)) {
                        if (cursorX != 2) {
                            cursorX = 2;
                        }
                    }
                    if (hitTest(30, 140, 160, 32)) {
                        if (cursorX != 3) {
                            cursorX = 3;
                        }
                    }
                    if (hitTest(30, 170, 160, 32)) {
                        if (cursorX != 4) {
                            cursorX = 4;
                        }
                    }
                    if (hitTest(30, 200, 160, 32)) {
                        if (cursorX != 5) {
                            cursorX = 5;
                        }
                    }
                    if (hitTest(30, 230, 160, 32)) {
                        if (cursorX != 6) {
                            cursorX = 6;
                        }
                    }
                }
                // Each matching row sends its own -6. A release in a spot where two rows match
                // confirms twice.
                if (pointerConsumed) {
                    System.out.println("isReleased in SELECT_LANGUAGE");
                    if (hitTest(30, 50, 160, 32)) {
                        if (cursorX != 0) {
                            cursorX = 0;
                        }
                        keyPressed(-6);
                    }
                    if (hitTest(30, 80, 160, 32)) {
                        if (cursorX != 1) {
                            cursorX = 1;
                        }
                        keyPressed(-6);
                    }
                    if (hitTest(30, 110, 160, 32)) {
                        if (cursorX != 2) {
                            cursorX = 2;
                        }
                        keyPressed(-6);
                    }
                    if (hitTest(30, 140, 160, 32)) {
                        if (cursorX != 3) {
                            cursorX = 3;
                        }
                        keyPressed(-6);
                    }
                    if (hitTest(30, 170, 160, 32)) {
                        if (cursorX != 4) {
                            cursorX = 4;
                        }
                        keyPressed(-6);
                    }
                    if (hitTest(30, 200, 160, 32)) {
                        if (cursorX != 5) {
                            cursorX = 5;
                        }
                        keyPressed(-6);
                    }
                    if (hitTest(30, 230, 160, 32)) {
                        if (cursorX != 6) {
                            cursorX = 6;
                        }
                        keyPressed(-6);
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
                    if (askState != 2) {
                        System.out.println("m_askStates !=2 MAIN_MENU");
                        
                        if (pointerConsumed) {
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
                            if (pointerConsumed || pointerDragged || pointerPressed) {
                                if (selectedItem != 0) {
                                    selectedItem = 0;
                                }
                                if (pointerConsumed) {
                                    System.out.println("isReleased in Option 0");
                                    keyPressed(-6);
                                }
                            }
                        }

                        if (hitTest(63, 105, 117, 21)) {
                            System.out.println("MAIN_MENU Option 1");
                            if (pointerConsumed || pointerDragged || pointerPressed) {
                                if (selectedItem != 1) {
                                    selectedItem = 1;
                                }
                                if (pointerConsumed) {
                                    keyPressed(-6);
                                }
                            }
                        }

                        if (hitTest(63, 127, 117, 21)) {//option2
                            System.out.println("MAIN_MENU Option 2");
                            if (pointerConsumed || pointerDragged || pointerPressed) {
                                if (selectedItem != 2) {
                                    selectedItem = 2;
                                }
                                if (pointerConsumed) {
                                    keyPressed(-6);
                                }
                            }
                        }
                        // The two layouts differ. The down arrow sits at y 269 with IGP and at y
                        // 257 without, and the rows below item 2 sit at different heights.
                        if (BitmapLoader.isIgpActive()) {
                            System.out.println("IGP pppppppppppp");
                            if (pointerConsumed) { //KEY_DOWN
                                if (hitTest(105, 269, 27, 33)) // PressDown
                                {
                                    keyPressed(-2);
                                    keyReleased(-2);
                                }
                            }
                            if (hitTest(63, 151, 117, 21)) {//option4
                                if (pointerConsumed || pointerDragged || pointerPressed) {
                                    if (selectedItem != 4) {
                                        selectedItem = 4;
                                    }
                                    if (pointerConsumed) {
                                        keyPressed(-6);
                                    }
                                }
                            }

                            if (hitTest(63, 175, 117, 21)) {
                                if (pointerConsumed || pointerDragged || pointerPressed) {
                                    if (selectedItem != 5) {
                                        selectedItem = 5;
                                    }
                                    if (pointerConsumed) {
                                        keyPressed(-6);
                                    }
                                }
                            }

                            if (hitTest(63, 198, 117, 21)) {
                                if (pointerConsumed || pointerDragged || pointerPressed) {
                                    if (selectedItem != 6) {
                                        selectedItem = 6;
                                    }
                                    if (pointerConsumed) {
                                        keyPressed(-6);
                                    }
                                }
                            }
                            if (hitTest(63, 218, 117, 21)) {
                                if (pointerConsumed || pointerDragged || pointerPressed) {
                                    if (selectedItem != 7) {
                                        selectedItem = 7;
                                    }
                                    if (pointerConsumed) {
                                        keyPressed(-6);
                                    }
                                }
                            }
                            if (hitTest(63, 240, 117, 21)) {
                                if (pointerConsumed || pointerDragged || pointerPressed) {
                                    if (selectedItem != 8) {
                                        selectedItem = 8;
                                    }
                                    if (pointerConsumed) {
                                        keyPressed(-6);
                                    }
                                }
                            }
                        } else if (!BitmapLoader.isIgpActive()) {
                            System.out.println("NONIGPPP");
                            if (pointerConsumed) {
                                if (hitTest(105, 257, 27, 33)) {
                                    System.out.println("pressDOWN in MAIN_MENU");
                                    keyPressed(-2);
                                    keyReleased(-2);
                                }
                            }
                            if (hitTest(63, 154, 117, 27)) {
                                System.out.println("MAIN_MENU Option 5");
                                System.out.println("");
                                if (pointerConsumed || pointerDragged || pointerPressed) {
                                    if (selectedItem != 5) {
                                        selectedItem = 5;
                                    }
                                    if (pointerConsumed) {
                                        keyPressed(-6);
                                    }
                                }
                            }
                            if (hitTest(63, 180, 117, 21)) {
                                System.out.println("MAIN_MENU Option 6");
                                if (pointerConsumed || pointerDragged || pointerPressed) {
                                    if (selectedItem != 6) {
                                        selectedItem = 6;
                                    }
                                    if (pointerConsumed) {
                                        keyPressed(-6);
                                    }
                                }
                            }

                            if (hitTest(63, 202, 117, 21)) {
                                System.out.println("MAIN_MENU Option 7");
                                if (pointerConsumed || pointerDragged || pointerPressed) {
                                    if (selectedItem != 7) {
                                        selectedItem = 7;
                                    }
                                    if (pointerConsumed) {
                                        keyPressed(-6);
                                    }
                                }
                            }
                            if (hitTest(63, 224, 117, 21)) {
                                System.out.println("MAIN_MENU Option 8");
                                if (pointerConsumed || pointerDragged || pointerPressed) {
                                    if (selectedItem != 8) {
                                        selectedItem = 8;
                                    }
                                    if (pointerConsumed) {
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
                    if (pointerConsumed  && hitTest(60, 140, 100, 38)) {
                        keyPressed('6');
                        keyReleased('6');
                    }

                    if (pointerConsumed && hitTest(168, 140, 70, 38)) {
                        keyPressed(('4'));
                        keyReleased(('4'));
                    }
                    break;
                case 2://MENU_PACK
                    // The pack's song count is its end entry minus its start entry. For
                    // comboCount2 = 2 that is eventTable[7] - eventTable[6] = 14 - 10 = 4.
                    // comboCount2 must stay between 0 and 8, or the index runs past the 27-entry
                    // table.
                    System.out.println(" MENU_PACK method ebtries " + (eventTable[(3 * comboCount2) + 1] - eventTable[(3 * comboCount2) + 0]));
                    System.out.println("m_lastSongDisplayed "+ allowWrap);
                    // The up and down arrows send '2' and '8' as a full key pair, only on release.
                    if (pointerConsumed) {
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
                        if (pointerConsumed) {
                            keyPressed(('4'));
                            keyReleased(('4'));
                        }
                        System.out.println(" MENU_PACK BIG ARROW LEFT");
                    }

                    // right arrow 
                    if (hitTest(220, 130, 20, 60)) {
                        if (pointerConsumed) {
                            keyPressed(('6'));
                            keyReleased(('6'));
                        }
                        System.out.println(" MENU_PACK BIG ARROW RIGHT");
                    }

                    // Any press, drag or release on a song row recomputes levelIndex as the pack's
                    // first index plus the row. It resets pendingAction and calls openCassetor
                    // again, so a drag repeats the call on every event. For comboCount2 = 1 and
                    // row 2: levelIndex = 5 + 2 = 7, so openCassetor(386) is called.
                    if (hitTest(20, 85, 200, 25)) {
                        System.out.println("isDragged 000000 "+ pointerDragged + "isReleased "+ pointerConsumed);
                            
                        if (pointerDragged || pointerConsumed || pointerPressed) {
                            System.out.println("000000");
                            selectedItem = 0;
                            levelIndex = eventTable[(3 * comboCount2) + 0] + selectedItem;

                            {
                                pendingAction = 0;
                                openCassetor(379 + levelIndex);
                            }
                            if (pointerConsumed) {
                                keyPressed(-6);
                            }

                        }
                    }
                    if (hitTest(20, 111, 200, 24)) {
                        System.out.println("isDragged 11111111 "+ pointerDragged + "isReleased "+ pointerConsumed);
                        if (pointerDragged || pointerConsumed || pointerPressed) {
                            System.out.println("111111");
                            selectedItem = 1;
                            levelIndex = eventTable[(3 * comboCount2) + 0] + selectedItem;

                            {
                                pendingAction = 0;
                                openCassetor(379 + levelIndex);
                            }
                            if (pointerConsumed) {
                                keyPressed(-6);
                            }
                        }
                    }
                    if (hitTest(20, 136, 200, 24)) {
                        System.out.println("isDragged 222222222 "+ pointerDragged + "isReleased "+ pointerConsumed);
                        if (pointerDragged || pointerConsumed || pointerPressed) {
                            System.out.println("222222");
                            selectedItem = 2;

                            levelIndex = eventTable[(3 * comboCount2) + 0] + selectedItem;

                            {

                                pendingAction = 0;
                                openCassetor(379 + levelIndex);

                            }
                            if (pointerConsumed) {
                                keyPressed(-6);
                            }
                        }
                    }

                    if (hitTest(20, 161, 200, 24)) {
                        System.out.println("isDragged 333333333 "+ pointerDragged + "isReleased "+ pointerConsumed);
                        if (pointerDragged || pointerConsumed || pointerPressed) {
                            System.out.println("3333333");
                            selectedItem = 3;
                            levelIndex = eventTable[comboCount2 * 3 + 0] + selectedItem;
                            {
                                pendingAction = 0;
                                openCassetor(379 + levelIndex);
                            }
                            if (pointerConsumed) {
                                keyPressed(-6);
                            }

                        }
                    }

                    // The fifth song row only takes touches when allowWrap is 1. Otherwise rows 0
                    // to 3 are the only ones that can set selectedItem here.
                    if (allowWrap == 1) {
                        if (hitTest(20, 186, 200, 24)) {
                            System.out.println("isDragged 444444444 "+ pointerDragged + "isReleased "+ pointerConsumed);
                         
                            if (pointerDragged || pointerConsumed || pointerPressed) {

                                System.out.println("444444");
                                selectedItem = 4;
                                levelIndex = eventTable[comboCount2 * 3+ 0] + selectedItem;
                                {
                                    pendingAction = 0;
                                    openCassetor(379 + levelIndex);
                                }
                                if (pointerConsumed) {
                                    keyPressed(-6);
                                }

                            }
                        }
                    }
                    break;
                case 6://MENU_STORM
                    System.out.println(" MENU_STORM  ");
                    // The box width comes from the sprites2[0] line width plus its char spacing
                    // plus 20, so sprites2[0] must be loaded before this menu takes touches.
                    if (pointerConsumed && hitTest(0, 302, 0 + (sprites2[0].lineWidth() + sprites2[0].charSpacing + 20), 320)) {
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
                                if (pointerDragged || pointerConsumed || pointerPressed) {

                                    if (selectedItem != 0) {
                                        selectedItem = 0;
                                    }
                                    if (pointerConsumed) {
                                        keyPressed(-6);
                                    }
                                }
                            }
                            if (hitTest(14, 97, 145, 22)) {
                                System.out.println("MENU_FREE ID 1");
                                if (pointerDragged || pointerConsumed || pointerPressed) {

                                    if (selectedItem != 1) {
                                        selectedItem = 1;
                                    }
                                    if (pointerConsumed) {
                                        keyPressed(-6);
                                    }

                                }
                            }
                            if (hitTest(14, 120, 145, 20)) {
                                System.out.println("MENU_FREE ID 2");
                                if (pointerDragged || pointerConsumed || pointerPressed) {

                                    if (selectedItem != 2) {
                                        selectedItem = 2;
                                    }
                                    if (pointerConsumed) {
                                        keyPressed(-6);
                                    }
                                }

                            }
                            if (hitTest(14, 140, 145, 20)) {
                                System.out.println("MENU_FREE ID 3");
                                if (pointerDragged || pointerConsumed || pointerPressed) {

                                    if (selectedItem != 3) {
                                        selectedItem = 3;
                                    }
                                    if (pointerConsumed) {
                                        keyPressed(-6);
                                    }
                                }

                            }
                            if (hitTest(14, 160, 145, 20)) {
                                System.out.println("MENU_FREE ID 4");
                                if (pointerDragged || pointerConsumed || pointerPressed) {

                                    if (selectedItem != 4) {
                                        selectedItem = 4;
                                    }
                                    if (pointerConsumed) {
                                        keyPressed(-6);
                                    }
                                }

                            }

                            if (hitTest(14, 180, 145, 22)) {
                                System.out.println("MENU_FREE ID 5");
                                if (pointerDragged || pointerConsumed || pointerPressed) {
                                    if (selectedItem != 5) {
                                        selectedItem = 5;
                                    }
                                    if (pointerConsumed) {
                                        keyPressed(-6);
                                    }
                                }

                            }
                            if (hitTest(14, 203, 145, 16)) {
                                System.out.println("MENU_FREE ID 6");
                                if (pointerDragged || pointerConsumed || pointerPressed) {

                                    if (selectedItem != 6) {
                                        selectedItem = 6;
                                    }
                                    if (pointerConsumed) {
                                        keyPressed(-6);
                                    }

                                }

                            }

                        } else {
                            if (hitTest(14, 80, 145, 16)) {
                                System.out.println("MENU_FREEEEEEEEEEE ID 1");
                                if (pointerDragged || pointerConsumed || pointerPressed) {

                                    if (selectedItem != 1) {
                                        selectedItem = 1;
                                    }
                                    if (pointerConsumed) {
                                        keyPressed(-6);
                                    }
                                }
                            }
                            if (hitTest(14, 97, 145, 22)) {
                                System.out.println("MENU_FREEEEEEEEEEE ID 2");
                                if (pointerDragged || pointerConsumed || pointerPressed) {

                                    if (selectedItem != 2) {
                                        selectedItem = 2;
                                    }
                                    if (pointerConsumed) {
                                        keyPressed(-6);
                                    }

                                }
                            }
                            if (hitTest(14, 120, 145, 20)) {
                                System.out.println("MENU_FREEEEEEEEEEE ID 3");
                                if (pointerDragged || pointerConsumed || pointerPressed) {

                                    if (selectedItem != 3) {
                                        selectedItem = 3;
                                    }
                                    if (pointerConsumed) {
                                        keyPressed(-6);
                                    }

                                }
                            }
                            if (hitTest(14, 140, 145, 20)) {
                                System.out.println("MENU_FREEEEEEEEEEE ID 4");
                                if (pointerDragged || pointerConsumed || pointerPressed) {

                                    if (selectedItem != 4) {
                                        selectedItem = 4;
                                    }
                                    if (pointerConsumed) {
                                        keyPressed(-6);
                                    }

                                }
                            }
                            if (hitTest(14, 160, 145, 20)) {
                                System.out.println("MENU_FREEEEEEEEEEE ID 5");
                                if (pointerDragged || pointerConsumed || pointerPressed) {

                                    if (selectedItem != 5) {
                                        selectedItem = 5;
                                    }
                                    if (pointerConsumed) {
                                        keyPressed(-6);
                                    }
                                }
                            }
                            if (hitTest(14, 180, 145, 22)) {
                                System.out.println("MENU_FREEEEEEEEEEE ID 6");
                                if (pointerDragged || pointerConsumed || pointerPressed) {

                                    if (selectedItem != 6) {
                                        selectedItem = 6;
                                    }
                                    if (pointerConsumed) {
                                        keyPressed(-6);
                                    }
                                }
                            }
                            if (hitTest(14, 203, 145, 16)) {
                                System.out.println("MENU_FREEEEEEEEEEE ID 7");
                                if (pointerDragged || pointerConsumed || pointerPressed) {

                                    if (selectedItem != 7) {
                                        selectedItem = 7;
                                    }
                                    if (pointerConsumed) {
                                        keyPressed(-6);
                                    }
                                }
                            }
                        }
                    
                        // The scroll arrows send '8' (down) and '2' (up) as full key pairs, only
                        // on release, in both scroll states.
                        if (hitTest(110, 226, 20, 12)) { //FREE MENUU
                            if (pointerConsumed) {
                                System.out.println("MENU_FREEEEEEEEEEE NUM8");
                                keyPressed(('8'));
                                keyReleased(('8'));
                            }
                        }
                        if (hitTest(110, 60, 20, 10)) { //FREE MENUU
                            if (pointerConsumed) {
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
                        if (pointerDragged || pointerConsumed || pointerPressed) {

                            if (selectedItem != 0) {
                                selectedItem = 0;
                            }
                            if (pointerConsumed) {
                                keyPressed(-6);
                            }

                        }
                    }

                    // The second and third rows start at x 50 while the first starts at 60. Each
                    // row reacts only to its own box.
                    if (hitTest(50, 105, 127, 21)) {
                        if (pointerDragged || pointerConsumed || pointerPressed) {

                            if (selectedItem != 1) {
                                selectedItem = 1;
                            }
                            if (pointerConsumed) {
                                keyPressed(-6);
                            }
                        }
                    }
                    if (hitTest(50, 127, 117, 21)) {
                        if (pointerDragged || pointerConsumed || pointerPressed) {

                            if (selectedItem != 2) {
                                selectedItem = 2;
                            }
                            if (pointerConsumed) {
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
                        if (pointerDragged || pointerConsumed || pointerPressed) {
                            if (selectedItem != 0) {
                                selectedItem = 0;

                            }
                            if (pointerConsumed) {
                                keyPressed(-6);
                            }                         
                        }
                    }

                    if (hitTest(40, 107, 163, 22)) {
                        System.out.println("MENU_FREE_SCENE 11111111");
                        if (pointerDragged || pointerConsumed || pointerPressed) {
                            if (selectedItem != 1) {
                                selectedItem = 1;
                            }
                            if (pointerConsumed) {
                                keyPressed(-6);
                            } 
                        }
                    }

                    if (hitTest(40, 127, 163, 22)) {
                        System.out.println("MENU_FREE_SCENE 22222222");
                        if (pointerDragged || pointerConsumed || pointerPressed) {
                            if (selectedItem != 2) {
                                selectedItem = 2;
                            }
                            if (pointerConsumed) {
                                keyPressed(-6);
                            } 
                        }
                    }

                    if (hitTest(40, 147, 163, 22)) {
                        System.out.println("MENU_FREE_SCENE 33333333");
                        if (pointerDragged || pointerConsumed || pointerPressed) {
                            if (selectedItem != 3) {
                                selectedItem = 3;
                            }
                            if (pointerConsumed) {
                                keyPressed(-6);
                            }
                        
                        }
                    }

                    break;

                case 3://MENU_STATS
                    System.out.println(" menu stats function  ");
                    
                    // completionScore of -1 means no Yes/No prompt is taken. Any other value
                    // enables both buttons.
                    if (completionScore != -1) {
                        System.out.println("RESTART YES NO");
                        if (hitTest(26, 200, 75, 35)) {//YES
                            if (pointerDragged || pointerConsumed || pointerPressed) {

                                if (selectedItem != 0) {
                                    selectedItem = 0;
                                }
                                if (pointerConsumed) {
                                    keyPressed(-6);
                                }

                            }
                        }

                        if (hitTest(142, 200, 75, 35)) {//No
                            if (pointerDragged || pointerConsumed || pointerPressed) {

                                if (selectedItem != 1) {
                                    selectedItem = 1;
                                }
                                if (pointerConsumed) {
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
                    // sprites2[3] must already be loaded, because frame 5's size is read on every
                    // touch in this menu.
                    System.out.println(" menu gift  TOUCH_GIFT_RX" + (180 - 2 * (sprites2[3].widthOf(5) >> 1)) + "TOUCH_GIFT_W " + (sprites2[3].widthOf(5)) + "TOUCH_GIFT_H" + (sprites2[3].heightOf(5)) + "TOUCH_GIFT_Y" + (160 - (sprites2[3].heightOf(5) >> 1)));

                    // The box is twice the sprite's size, with its left and top edges set back by
                    // one half-size. With width 20 and height 16 it starts at x = 60 - 10 = 50 and
                    // y = 160 - 8 - 8 = 144, and is 40 by 32. The shift right halves with >> 1 and
                    // rounds odd sizes down.
                    if (hitTest(60 - (sprites2[3].widthOf(5) >> 1), 160 - (sprites2[3].heightOf(5) >> 1) - (sprites2[3].heightOf(5) >> 1), 2 * sprites2[3].widthOf(5), 2 * sprites2[3].heightOf(5))) {
                        System.out.println("MENU_GIFT LEFT");
                        if (pointerConsumed) {
                            keyPressed(('4'));
                            keyReleased(('4'));

                        }

                    } else if (hitTest(180 - 2 * (sprites2[3].widthOf(5) >> 1) - (sprites2[3].widthOf(5) >> 1), 160 - (sprites2[3].heightOf(5) >> 1) - (sprites2[3].heightOf(5) >> 1), 2 * sprites2[3].widthOf(5), 2 * sprites2[3].heightOf(5))) {
                        System.out.println("MENU_GIFT RIGHT");
                        if (pointerConsumed) {
                            keyPressed(('6'));
                            keyReleased(('6'));
                        }
                    }

                    break;

                case 10://MENU_OPTION
                    System.out.println(" this is MENU_OPTION   " + askState);
                    // Option rows take no touches while askState is 1. The ask pass at the end
                    // handles that state instead.
                    if (askState != 1) {
                
                        if (hitTest(77, 85, 89, 32)) {
                            System.out.println("SOUND" + askState);
                            if (pointerDragged || pointerConsumed || pointerPressed) {

                                if (selectedItem != 0) {
                                    selectedItem = 0;
                                }
                                if (pointerConsumed) {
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
                            if (pointerDragged || pointerConsumed || pointerPressed) {
                                if (selectedItem != 1) {
                                    selectedItem = 1;
                                }
                                if (pointerConsumed) {
                                    System.out.println("SOFT_L VIBRATION");
                                    keyPressed(-6);

                                    keyReleased(-6);

                                }
                            
                            }
                        }
                        if (hitTest(76, 183, 92, 34)) {
                            System.out.println("LANGUAGE");
                            if (pointerDragged || pointerConsumed || pointerPressed) {
                        
                                if (selectedItem != 2) {
                                    selectedItem = 2;
                                }
                                if (pointerConsumed) {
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
                                if (pointerDragged || pointerConsumed || pointerPressed) {
                                    if (selectedItem != 3) {
                                        selectedItem = 3;
                                    }
                                    if (pointerConsumed) {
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
                        if (pointerConsumed) {
                            keyPressed(('8'));
                            keyReleased(('8'));

                        }
                    }

                    if (hitTest(108, 73, 28, 22)) { //SCROLL IN ABOUT
                        if (pointerConsumed) {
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
                        if (pointerConsumed) {
                            keyPressed(('6'));
                            keyReleased(('6'));
                        }
                    }
                    if (hitTest(0, 90, 26, 26)) {
                        if (pointerConsumed) {
                            keyPressed(('4'));
                            keyReleased(('4'));
                        }
                    }                
                
                    break;
                case 13://MENU_END
                    System.out.println("MENU__END");
                    // The end screen confirms on release only while endPhase is 0.
                    if (endPhase == 0) {
                        if (pointerConsumed) {
                            keyPressed(-6);
                            keyReleased(-6);
                        }
                    }
                    break;
                case 14://MENU_END_IGP
                    System.out.println("MENU__END_IGP");
                    if (pointerConsumed) {
                        keyPressed(-6);
                        keyReleased(-6);
                    }
                    break;
                }
                break;
            // While loading or unloading in game, any release sends '5' regardless of position.
            case 7: //LOAD_UNLOAD_INGAME
                if (pointerConsumed) {
                    System.out.println("isReleased LOAD_UNLOAD_INGAME");
                    keyPressed(('5'));
                    keyReleased(('5'));
                }
                break;
        }

        //ASK MANAGER

        switch (askState) {
            case 2://ASK_QUES
                System.out.println("ASK QUESTION");
                // While a question is open, selectedItem is forced to 0 on every call. This
                // overrides any row a menu handler above set on the same touch.
                selectedItem = 0;
                if (hitTest(90, 182, 63, 34)) {
                    if (pointerDragged || pointerConsumed || pointerPressed) {
                        {
                            // answerChoice only switches between 0 and 1. Any other value is left
                            // as it is by both boxes.
                            if (answerChoice == 1) {
                                answerChoice = 0;
                                System.out.println(" dddddddddddd  ");
                            }
                            // Only keyPressed('5') is sent on release, with no matching
                            // keyReleased, unlike most other buttons in this method.
                            if (pointerConsumed){
                                keyPressed(('5'));  
                                System.out.println(" aaaaaaaaaaa  ");
                            }

                        }

                    }
                }

                if (hitTest(90, 218, 63, 34)) {
                    if (pointerDragged || pointerConsumed || pointerPressed) {
                        {
                            if (answerChoice == 0) {
                                answerChoice = 1;
                                System.out.println("  eeeeeeeeee ");
                            }
                            if (pointerConsumed){
                                keyPressed(('5'));
                                System.out.println("  bbbbbbbbbbbb ");
                            }

                        }
                    }
                }
                break;
            // With askState 1, a release anywhere sends '5'. The option menu skips its own rows in
            // this state, so this is the only response.
            case 1:
                if (pointerConsumed) {                 
                    keyPressed(('5'));
                }
                break;
        }
    }
}
