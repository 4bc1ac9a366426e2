import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCore extends Canvas implements Runnable {

    public static int levelIndex = 0;
    public static final int[] levelTargetScores = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    public static final boolean[] levelFlags;
    public static int initialState;
    public static int currentMenu;
    public static int selectedItem;
    public static final int[][] getLowThreshold;
    public static Graphics screenGraphics;
    public static Graphics[] layerGraphics;
    public static boolean[] stateFlags;
    public static boolean activeFlag;
    public static boolean customMode;
    public static int frameCount;
    public static int tickCount;
    public int stateTimer;
    public static int loadStep;
    public static int soundId;
    public int scrollOffset;
    public int currentLevel;
    public Renderer hud;
    public static int pendingAction;
    public static int animFrame;
    public static int episode;
    public static Renderer[] sprites2;
    public Renderer[] animLayers;
    public int actionCode;
    public static int gameState;
    public static int menuPhase;
    public int drawX;
    public int bannerY;
    public static long gameTimeMs;
    public long completionScore;
    public int animPhase;
    public int animTicks = 0;
    public int comboMultiplier;
    public int updateCount;
    public int bannerTarget;
    public static int menuChoice;
    public static int beatLength;
    public static int dialogTimer;
    public static int bonusFlags;
    public static int resultCode;
    public boolean lockedState;
    public boolean hasSave;
    public int difficulty;
    public int selectionX;
    public int selectionY;
    public static int[] levelProgress;
    public static int bonusValue;
    public static int comboCount;
    public static int hitCount;
    public static int missCount;
    public static int streakCount;
    public static int bestStreak;
    public int noteIndex;
    public static int noteCount;
    public static int trackIndex;
    public static int trackLength;
    public static int beatIndex;
    public int beatTimer;
    public int beatPhase;
    public int rating;
    public static int ratingTimer;
    public int scoreDisplay;
    public int scoreStep;
    public int scoreTarget;
    public static int totalScore;
    public static boolean soundEnabled;

    public Image backgroundImage = null;

    public static long frameDelta, elapsedTime;
    public int cursorX = 0;
    private void handleOptionsInput() {
        if (isJustPressed(0x8000)) {
            menuChoice = 0;
        } else if (isJustPressed(0x10000) || isJustReleased(0x4020)) {
            if (selectedItem == 2) {
                cursorX++;
                if (cursorX >= 7) {
                    cursorX = 0;
                }
                loadResource("/str", (long) ((1 << (1 + 2 * cursorX)) | (1 << (0 + 2 * cursorX))));
                setChunk(0, takeChunk(0 + 2 * cursorX), takeChunk(1 + 2 * cursorX));
                releaseResources();
                renderFrame();
            } else if (selectedItem == 0) {
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    loadSoundData(11);
                    setScreenState2(11);
                    queuePendingSound(0, 11);
                }
            } else if (selectedItem == 1) {
                canVibrate = !canVibrate;
                if (canVibrate) {
                    vibrate2(100);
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
    private void drawOptionsMenu() {
        drawMenuBackdrop();
        int i = 101;
        String label;
        if (soundEnabled) {
            label = new StringBuffer().append(getString(33)).append(" ").append(getString(29)).toString();
        } else {
            label = new StringBuffer().append(getString(33)).append(" ").append(getString(30)).toString();
        }

        drawFontText(selectedItem == 0 ? 1 : 0, sprites2[1], label, sprites2[3].getFrameWidth(3) + 60, i, 20);
        i += sprites2[1].getLineHeight() + (sprites2[1].lineSpacing << 1) - 2 + 12;
        if (canVibrate) {
            label = new StringBuffer().append(getString(34)).append(" ").append(getString(29)).toString();
        } else {
            label = new StringBuffer().append(getString(34)).append(" ").append(getString(30)).toString();
        }

        drawFontText(selectedItem == 1 ? 1 : 0, sprites2[1], label, sprites2[3].getFrameWidth(3) + 60, i, 20);
        i += sprites2[1].getLineHeight() + (sprites2[1].lineSpacing << 1) - 2 + 12;
        drawFontText(selectedItem == 2 ? 1 : 0, sprites2[1], getString(9 + cursorX), sprites2[3].getFrameWidth(3) + 60, i, 20);
        if (selectedItem > 2) {
            --selectedItem;
            System.out.println(" in 980 hud.h");
        }

    }
    private static boolean canVibrate;
    private void handleInGameMenuInput() {
        if (isJustPressed(0x8000) || (isJustPressed(0x10000) || isJustPressed(0x4020)) && bannerDelta == 0) {
            resetGameState();
        } else if (isJustPressed(0x10000) || isJustPressed(0x4020)) {
            System.out.println("Key_Pressed(KEY.FIRE) in handleInGameMenu");
            if (bannerDelta == 5) {
                menuChoice = 3;
                enterScreen(2);
            } else if (bannerDelta == 3) {
                enterScreen(2);
                menuChoice = 4;
            } else if (bannerDelta == 4) {
                menuChoice = 2;
                enterScreen(2);
            } else if (bannerDelta == 2) {
                menuChoice = 5;
                selectedItem = 0;
            } else if (bannerDelta == 1) {
                setScreenState(3);
                drawMenuBackdrop();
                selectedItem = 0;
                beatLength = 0;
                System.gc();
                currentLevel = initialState;
                menuChoice = 1;
            }
        }

        if (isJustPressed(1028)) {
            bannerDelta = bannerDelta == 0 ? 5 : bannerDelta - 1;
        } else if (isJustPressed(2304)) {
            bannerDelta = bannerDelta == 5 ? 0 : bannerDelta + 1;
        }
    }
    private void drawMenuBackdrop() {
        renderFrame();
        screenGraphics.setColor(5767168);
        screenGraphics.fillRect(0, 101 - (sprites2[1].getLineHeight() + (sprites2[1].lineSpacing << 1)-2), 240,8 * (sprites2[1].getLineHeight() + (sprites2[1].lineSpacing<<1)-2+8));
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(0, 101 - (sprites2[1].getLineHeight() + (sprites2[1].lineSpacing << 1)-2), 239, 8 * (sprites2[1].getLineHeight() + (sprites2[1].lineSpacing<<1) -2+ 8));
    }

    private void drawPauseMenu() {
        if (menuChoice != 1 && menuChoice != 5) {
            drawMenuBackdrop();
            int var1 = 101;
            drawFontText(bannerDelta == 0 ? 1 : 0, sprites2[1], getString(35), sprites2[3].getFrameWidth(3) + 60, var1, 20);
            var1 += sprites2[1].getLineHeight() + (sprites2[1].lineSpacing << 1)-2 + 12;
            drawFontText(bannerDelta == 1 ? 1 : 0, sprites2[1], getString(39), sprites2[3].getFrameWidth(3) + 60, var1, 20);
            var1 += sprites2[1].getLineHeight() + (sprites2[1].lineSpacing << 1)-2 + 12;
            drawFontText(bannerDelta == 2 ? 1 : 0, sprites2[1], getString(31), sprites2[3].getFrameWidth(3) + 60, var1, 20);
            var1 += sprites2[1].getLineHeight() + (sprites2[1].lineSpacing << 1)-2 + 12;
            drawFontText(bannerDelta == 3 ? 1 : 0, sprites2[1], getString(36), sprites2[3].getFrameWidth(3) + 60, var1, 20);
            var1 += sprites2[1].getLineHeight() + (sprites2[1].lineSpacing << 1)-2 + 12;
            drawFontText(bannerDelta == 4 ? 1 : 0, sprites2[1], getString(37), sprites2[3].getFrameWidth(3) + 60, var1, 20);
            var1 += sprites2[1].getLineHeight() + (sprites2[1].lineSpacing << 1)-2 + 12;
            drawFontText(bannerDelta == 5 ? 1 : 0, sprites2[1], getString(38), sprites2[3].getFrameWidth(3) + 60, var1, 20);
        }
    }

    private void showLabel(int labelKey) {
        this.initPlayerStats = 60;
        this.labelKey = labelKey;
    }
    public int initPlayerStats;

    private void drawFeedback() {
        if (gameState == 3) {
            return;
        }
        if (initPlayerStats > 0) {
            setClipRegion(2, 142);
            drawFontText(0, sprites2[1], getString(labelKey),drawX, bannerY - (sprites2[1].getLineHeight() + (sprites2[1].lineSpacing << 1) - 2) - (30 - initPlayerStats), 3);
            initPlayerStats -= 2;
        }
    }
    public int feedbackX, labelKey;

    private void drawMessage() {
        if (bannerTarget == -1) {
            return;
        }
        int y;
        if (menuPhase == 5 && gameState == 4) {
            y = 214;
        } else {
            y = 106;
        }
        drawFontText(0,sprites2[2], getString(bannerTarget), 120, y, 0x3);
    }

    private static void drawCredits() {
        if (-gameTimeMs > 300L) {
            sprites2[2].drawString(getString(48), 120, 64, 3);
            int var1 = (sprites2[2].getLineHeight() + sprites2[2].lineSpacing << 1) + 64;
            sprites2[2].drawString(getString(47), 120, var1, 3);
            var1 += sprites2[2].getLineHeight() + sprites2[2].lineSpacing << 1;
            sprites2[2].drawString(getString(46), 120, var1, 3);
        } else {
            sprites2[2].drawString(getString(49), 120, 106, 3);
        }
    }
    
    private void animState() {
        int layerHeight;
        if (feedbackX > 0 && bannerTarget != -1) {
            sprites2[1].setPalette(0);
            layerHeight =  animLayers[0].getFrameHeight(0);
            sprites2[1].drawString(getString(bannerTarget), 239, 160 + (layerHeight >> 1) - 0, 9);
            feedbackX--;
        } else if (completionScore == -1L && gameState != 4) {
            bannerTarget = -1;
        }

        comboMultiplier = animTicks / 8 + 1;
        comboMultiplier = Math.min(comboMultiplier, 5);
        if (comboMultiplier > 1) {
            int lineHeight = sprites2[1].getLineHeight() + (sprites2[1].lineSpacing << 1)-2;
            int layerFrameHeight = animLayers[0].getFrameHeight(0);
            String label = new StringBuffer().append("X").append(comboMultiplier).toString();
            drawFontText(0, sprites2[1], label, 239, 160 + (layerFrameHeight >> 1) - 0 + lineHeight, 9);
        }
    }
    
    public int bannerDelta;

    private void bestScore2() {
        if (beatLength + 104 < 113) {
             drawLine(1, getString(103), 120, 51, 3);
        } else {
             drawLine(1, getString(112), 120, 101, 3);
        }

        drawCenteredText(0, getString(beatLength * 3 + 104), 120, 90, 240, sprites2[0].getLineHeight() + sprites2[0].lineSpacing << 1, 0);
        System.out.println(new StringBuffer().append("m_helpIndex is ").append(beatLength).toString());
        drawCenteredText(0, getString(beatLength * 3 + 105), 120, 160, 240, sprites2[0].getLineHeight() + sprites2[0].lineSpacing << 1, 0);
        if (beatLength != 2) {
            drawCenteredText(0, getString(beatLength * 3 + 106), 120, 240, 240, sprites2[0].getLineHeight() + sprites2[0].lineSpacing << 1, 0);
        }

        drawHelpFrame();
    }

    private static void drawHelpFrame() {
        sprites2[3].paintFrame(3 + animFrame, 240 - sprites2[3].getFrameWidth(3), 101, 0);
        sprites2[3].paintFrame(5 + animFrame, sprites2[3].getFrameWidth(5), 101, 0);
    }
    private void justPressed() {
        if (sprites2[0] != null) {
            return;
        }

        sprites2[0] = new Renderer();

        loadResource("/d0", 3L);
        dataBytes = takeChunk(0);
        sprites2[0].loadSprite(takeChunk(1), 0);
        releaseResources();
        Renderer.loadFontMap(dataBytes);
        sprites2[0].buildCache(0, 0, -1, -1);
        sprites2[0].lineSpacing = 3;
        Renderer.lastResult = 120;
    }
    
    private static void drawLine(int id, String str, int x, int y, int style) {
        if (str.startsWith("\\n")) {
            return;
        }

        // a leading \u0001 selects the highlight palette
        if (str.startsWith("\u0001")) {
            sprites2[0].setPalette(1);
            str = str.substring(1);
        } else {
            sprites2[0].setPalette(id);
        }

        sprites2[0].drawString(str, x, y, style);
    }

    private void drawMenuItem(int id, String str, int x, int y, int width, int maxRows, int layout, int spacing) {
        sprites2[0].setPalette(id);
        short[] lineWidths = sprites2[0].wrapText(str, width, maxRows);
        int maxLines;
        if (currentMenu == 11) {
            maxLines = (320 - hud.getFrameHeight(1) - sprites2[3].getFrameHeight(15) - hud.getFrameHeight(0) - 15 + 0) / (sprites2[0].getLineHeight() + sprites2[0].lineSpacing);
        } else {
            maxLines = 4;
        }

        sprites2[0].drawWrappedText(str, lineWidths,x, y, layout, maxLines, spacing);
    }

    public byte[] dataBytes;
    
    private static int loadSpriteData(String resource, Renderer sprite) {
        sprite.loadFrom(Renderer.readResource(resource));
        return Renderer.lastResult;
    }

    private static void drawFontText(int id, Renderer r, String str, int x, int y, int anchor) {
        if (r == null) {
            return;
        }
        r.setPalette(id);
        r.drawWrappedText(str, r.wrapText(str, 240, 320), x, y, 0, 4, anchor);
    }

    private void drawWrappedFontText(int id, Renderer r, String str, int width, int y, int xOffset) {
        int lineOffset = 0;
        if (r == null) {
            return;
        }
        // draws each space-separated word on its own line
        for (int splitFrom = str.indexOf(32, 0); splitFrom != -1; splitFrom = str.indexOf(32, lineOffset)) {
            drawFontText(id, r, str.substring(lineOffset, splitFrom), width, y, xOffset);
            lineOffset = splitFrom + 1;
            y += (r.getLineHeight() + r.lineSpacing) * 3 / 2 / 2 + 8;
        }

        drawFontText(id, r, str.substring(lineOffset), width, y, xOffset);
    }

    private static void drawSmallText(int index, String text, int x, int y, int width, int rowCount, int displayFlags, int operator) {
        if (text.startsWith("\u0001")) {
            text = text.substring(1);
        }

        short[] lineWidths = sprites2[2].wrapText(text, width, rowCount);
        sprites2[2].setPalette(index);
        sprites2[2].drawWrappedText(text, lineWidths, x, y, displayFlags, 4, operator);
    }

    private void drawCenteredText(int id, String text, int x, int y, int width, int rowCount, int extraY) {
        short[] lineWidths = sprites2[0].wrapText(text, width, rowCount);
        int lineCount = lineWidths[0];
        int visibleRows = 4;
        if (lineCount - extraY < 4) {
            lineCount -= extraY;
        }
        if (4 > lineCount) {
            visibleRows = lineCount;
        }

        drawMenuItem(id, text, x, y - ((sprites2[0].getLineHeight() + sprites2[0].lineSpacing) * visibleRows >> 1), width, rowCount, extraY, 17);
    }

    private static String getLocalizedString(int index) {
        String name = null;
        String text = getString(index);
        int pos;
        for (pos = text.indexOf("NAME"); pos != -1; pos = text.indexOf("NAME")) {
            if (name == null) {
                name = getString(89 + episode);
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
    public static Renderer menuBackSprite;
    public int bonusScale = 1;
    private static void clearCassetorState() {
        menuBackSprite = null;
        bonusCount2 = -1;
    }
    public static int bestScore3;
    private static void focusIndex2() {
        if (menuBackSprite != null) {
            bestScore3 = -menuBackSprite.getFrameWidth(0);
        }

        dialogTimer = 2;
    }

    private void openCassetor(int cassetorId) {
        setupCassetor(cassetorId, false);
    }
    
    public static int bonusCount2;
    
    private void setupCassetor(int cassetorId, boolean asDialog) {
        bonusCount2 = cassetorId;
        bonusPoints = 0;
        bonusTimer = 0;
        if (asDialog) {
            bonusFlags = 236;
        } else {
            bonusFlags = 116;
        }

        bonusMult = 0;
        if (asDialog) {
            resultCode = 120;
        } else {
            resultCode = menuBackSprite.getFrameWidth(0) + 60 - 0;
        }

        if (bonusCount2 == -1 || this.getLowThreshold[currentMenu][2] == 2) {
            bonusLevel = 0;
        } else {
            short[] var2;
            bonusLevel = (var2 = sprites2[0].wrapText(getLocalizedString(bonusCount2), bonusFlags, 52))[0];
        }
    }

    public static int bonusLevel;

    private void allowWrap() {
        System.out.println("handleCassetorInputs");
        bonusTimer += (int) frameDelta;
        System.out.println(new StringBuffer().append("handleCassetorInputs").append(bonusTimer).append("CASSETOR_INPUT_TIMER ").append(20).toString());
        if (bonusTimer > 20 || bonusLevel <= 4) {
            System.out.println("going to change message");
            if (isJustPressed(0x10000) || getLowThreshold[currentMenu][2] == 2 && isJustPressed(16416) || getLowThreshold[currentMenu][2] == 7 && isJustPressed(16416) || getLowThreshold[currentMenu][2] == 0 && isJustPressed(16416) || getLowThreshold[currentMenu][2] == 4 && isJustPressed(16416) || getLowThreshold[currentMenu][2] == 6 && isJustPressed(16416)) {
                System.out.println("m_cassetorPage changing");
                if (4 >= bonusLevel - bonusPoints) {
                    System.out.println("handleValidMenu calling");
                    dispatchMenuKey();
                    return;
                }

                bonusPoints += 4;
                bonusTimer = 0;
            }
        }

    }
    
    private static void mode() {
        // first grow the panel to full height, then slide the sprite in
        if (dialogTimer < 56) {
            dialogTimer += 11;
            if (dialogTimer > 56) {
                dialogTimer = 56;
                return;
            }
        } else if (bestScore3 < 0) {
            if (menuBackSprite != null) {
                bestScore3 += menuBackSprite.getFrameWidth(0) / 5;
                if (bestScore3 <= 0) {
                    return;
                }
            }

            bestScore3 = 0;
        }
    }
    public static int bonusPoints;
    public static int mode;
    public static int firstVisibleSlot;
    public static int bonusTimer;

    private void drawCassetor() {
        if (bonusCount2 == -1 || this.getLowThreshold[currentMenu][2] == 2 && mode != 1) {
            return;
        }

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 264 + -hud.getFrameHeight(1), 240, dialogTimer);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(0, 264 + -hud.getFrameHeight(1), 239, dialogTimer);
        if (dialogTimer == 56 && bestScore3 == 0) {
            if (this.getLowThreshold[currentMenu][2] != 2 && this.getLowThreshold[currentMenu][2] != 7) {
                drawCenteredText(0, getLocalizedString(bonusCount2), resultCode, 292 + -hud.getFrameHeight(1), bonusFlags, 52, bonusPoints);
                flashCassetorLabel();
                return;
            }

            if (mode == 3) {
                return;
            }

            int y = 264 + -hud.getFrameHeight(1) + (sprites2[0].getLineHeight() + sprites2[0].lineSpacing >> 1) - 4;
            if (customMode) {
                int nameIndex;
                if (levelIndex == 0) {
                    nameIndex = 278;
                } else {
                    nameIndex = levelParams[levelIndex * 6 + 0] + 379;
                }

                drawLine(0, getString(nameIndex), sprites2[0].getLineHeight() + sprites2[0].lineSpacing >> 2, y, 20);
            } else {
                drawLine(0, getString(379 + selectedItem), sprites2[0].getLineHeight() + sprites2[0].lineSpacing >> 2, y, 20);
            }

            y += sprites2[0].getLineHeight() + sprites2[0].lineSpacing + 2 - 0;
            int difficultyIndex;
            if (customMode) {
                if (levelParams[levelIndex * 6 + 1] == 10) {
                    difficultyIndex = 0;
                } else if (levelParams[levelIndex * 6 + 1] == 5) {
                    difficultyIndex = 1;
                } else {
                    difficultyIndex = 2;
                }
            } else {
                difficultyIndex = difficulty;
            }

            drawLine(0, getString(difficultyIndex + 397), sprites2[0].getLineHeight() + sprites2[0].lineSpacing >> 2, y, 20);
            y += sprites2[0].getLineHeight() + sprites2[0].lineSpacing + 2 - 0;
            drawLine(0, getString(400), sprites2[0].getLineHeight() + sprites2[0].lineSpacing >> 2, y, 20);
            if (customMode) {
                drawLine(0, formatNumber(levelProgress[levelIndex + levelParams.length / 6]), 239, y, 24);
                return;
            }

            drawLine(0, formatNumber(levelProgress[(levelParams.length / 6 << 1) + difficulty * 8 + selectedItem]), 239, y, 24);
        }
    }
    public static int bonusMult;
    private static void flashCassetorLabel() {
        if (bonusTimer > 20 && animFrame == 0) {
            screenGraphics.setColor(16711680);
        }
    }

    private void bonusCounter() {
        if (bonusCount2 == -1) {
            return;
        }

        if (this.getLowThreshold[currentMenu][2] != 2 && this.getLowThreshold[currentMenu][2] != 7 && this.getLowThreshold[currentMenu][2] != 13) {
            if (cursorX == 1) {
                bonusMult = 0;
            }

            menuBackSprite.paintFrame(0, bestScore3 - bonusMult, 320 + -hud.getFrameHeight(1), 0);
        }

        mode();
    }

    private void particleLife() {
        this.lockedState = false;
        this.hasSave = false;
        this.bonusRow = 0;
        this.bonusScale = 1;

        for (int i = 1; i < 5; ++i) {
            this.bonusScale *= 10;
        }

    }
    
    public int bonusRow;
    
    private void appendDigit(int digit) {
        this.bonusRow %= this.bonusScale;
        this.bonusRow = this.bonusRow * 10 + digit;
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

    private void endPhase() {
        if (isJustPressed(2304)) {
            ++this.selectedItem;
            if (this.selectedItem >= 8) {
                this.selectedItem = 0;
                firstVisibleSlot = 0;
            }

            int rows = (264 + -hud.getFrameHeight(1) - sprites2[3].getFrameHeight(15) - hud.getFrameHeight(0) - 15) / (sprites2[1].getLineHeight() + (sprites2[1].lineSpacing << 1)-2);
            if (this.selectedItem - firstVisibleSlot >= rows) {
                firstVisibleSlot = this.selectedItem - (264 + -hud.getFrameHeight(1) - sprites2[3].getFrameHeight(15) - hud.getFrameHeight(0) - 15) / (sprites2[1].getLineHeight() + (sprites2[1].lineSpacing << 1)-2) + 1;
            }

            pendingAction = 0;
            this.openCassetor(379 + this.selectedItem);
        } else if (isJustPressed(1028)) {
            --this.selectedItem;
            if (this.selectedItem < 0) {
                this.selectedItem = 7;
            }

            pendingAction = 0;
            this.openCassetor(379 + this.selectedItem);
        }

        // keep the selected entry inside the visible window
        if (this.selectedItem - firstVisibleSlot >= (264 + -hud.getFrameHeight(1) - sprites2[3].getFrameHeight(15) - hud.getFrameHeight(0) - 15) / (sprites2[1].getLineHeight() + (sprites2[1].lineSpacing << 1)-2) - 1) {
            firstVisibleSlot = this.selectedItem - (264 + -hud.getFrameHeight(1) - sprites2[3].getFrameHeight(15) - hud.getFrameHeight(0) - 15) / (sprites2[1].getLineHeight() + (sprites2[1].lineSpacing << 1)-2) + 1;
        }

        if (this.selectedItem < firstVisibleSlot) {
            firstVisibleSlot = this.selectedItem;
        }

    }

}
