import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Game canvas. Most state is static and shared by the static helpers: the save record, resource
 * packs, text banks and key input.
 */
public final class GameCore extends Canvas implements Runnable {
    public static int levelIndex = 0;
    public static int eventIndex = 0;
    // Chapters as triples: first level, last level, title text id
    public static final int[] EVENT_TABLE = {0, 4, 297, 5, 9, 298, 10, 14, 299, 15, 19, 300, 20, 24, 301, 25, 29, 302, 30, 34,
            303, 35, 39, 304, 40, 44, 305};
    public static final int[] TIME_TABLE = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    public static int menuIndex;
    public static int selectedIndex;
    public static Graphics screenGraphics;
    public static int viewWidth;
    public static int viewHeight;
    public static Image[] layerImages;
    public static Graphics[] layerGraphics;
    public static Picture[][] pictures;
    public static Graphics bufferGraphics;
    public static boolean paused;
    public static int gameMode;
    public static boolean running;
    public Image bufferImage = null;
    public static long lastTime;
    public int easyMode = 0;
    public Image splashImage;
    public static int state;
    private static boolean canVibrate;
    public int nextState;
    public int subState;
    public GameSprite[] portraits;
    public GameSprite frameSprite;
    public static int scrollOffset;
    public static int blinkFrame;
    public static int progressValue;
    public static int soundIndex;
    public static GameSprite[] uiSprites;
    public static int savedOption;
    public static boolean hintsEnabled;
    public static int[] levelProgress;
    public static int animFrame;
    public static GameSprite[] song;
    public static int unlockMask;
    private static RecordStore recordStore;
    public static boolean hasSaveData;
    public static boolean dirty;
    public static int completionPercent;
    public static int bestScore;
    public static int drawMessage;
    public static boolean showNewRecord;
    public static int score2;
    public int currentSound;
    public static Random random;
    public static String loadedPack;
    public static int resourceCount;
    public static byte[][] resources;
    public static byte[][] textData;
    public static short[][] textOffsets;
    public static int keyState;
    public static int keysPressed;
    public static int keysReleased;
    private static int pendingPresses;
    private static int pendingReleases;
    public int chapterComplete;
    public int timer;
    public static int playingSound;
    public static int playingLoops;
    public static int flashTimer;
    public static int shakeTimer;
    public static int fadeLevel;
    public static int fadeStep;

    private void drawChapterMenu() {
        int chapter = scrollOffset;
        // Visible rows are the free height between the frames and the arrow divided by the row
        // height. Row height is line height plus twice the padding, minus 2. At most the 8
        // chapters from scrollOffset are drawn.
        for (int row = 0; chapter < 8
                && row < (264 + -frameSprite.getFrameHeight(1) - uiSprites[3].getFrameHeight(15) - frameSprite.getFrameHeight(0) - 15) / (uiSprites[1].getLineHeight() + (uiSprites[1].padding << 1) - 2); row++, chapter++) {
            if (chapter == selectedIndex) {
                // Anchor 20 is Graphics.TOP | LEFT; the selected chapter uses style 1. Each row
                // also moves down 4 pixels per chapter index.
                drawText(1, uiSprites[1], getText(279 + chapter), uiSprites[3].getFrameWidth(5) << 1,
                        row * (uiSprites[1].getLineHeight() + (uiSprites[1].padding << 1) - 2) + frameSprite.getFrameHeight(0) - 15 + 0 + chapter * 4, 20);
            } else {
                drawText(0, uiSprites[1], getText(279 + chapter), uiSprites[3].getFrameWidth(5) << 1,
                        row * (uiSprites[1].getLineHeight() + (uiSprites[1].padding << 1) - 2) + frameSprite.getFrameHeight(0) - 15 + 0 + chapter * 4, 20);
            }
        }
        drawScrollArrows();
    }

    private void drawScrollArrows() {
        // Arrows only when not all chapters fit on screen
        if (8 > (264 + -frameSprite.getFrameHeight(1) - uiSprites[3].getFrameHeight(15) - frameSprite.getFrameHeight(0) - 15) / (uiSprites[1].getLineHeight() + (uiSprites[1].padding << 1) - 2)) {
            uiSprites[3].drawFrame(13 + blinkFrame, 120, frameSprite.getFrameHeight(0) - 15 + 0 - uiSprites[3].getFrameHeight(13) + 0, 0);
            uiSprites[3].drawFrame(15 + blinkFrame, 120, 264 + -frameSprite.getFrameHeight(1) + 0 - uiSprites[3].getFrameHeight(15) - 0, 0);
        }
    }

    private static void initProgress() {
        // Slots hold one result per level, then one int per level, then 24 extra ints; the save
        // record keeps the same order.
        levelProgress = new int[(LEVEL_DATA.length / 6 << 1) + 24];
        for (int i = 0; i < levelProgress.length; i++) {
            levelProgress[i] = 0;
        }
        animFrame = 0;
    }

    private static boolean noble() {
        // Returns false for the last chapter whatever its progress, so callers never step
        // animFrame past it.
        if (animFrame >= EVENT_TABLE.length / 3 - 1) {
            return false;
        }
        int cleared = 0;
        for (int i = EVENT_TABLE[animFrame * 3 + 0]; i <= EVENT_TABLE[animFrame * 3 + 1]; i++) {
            if (levelProgress[i] > 0) {
                cleared++;
            }
        }
        // True only when every level in chapter animFrame has a result above 0.
        if (cleared == EVENT_TABLE[animFrame * 3 + 1] - EVENT_TABLE[animFrame * 3 + 0] + 1) {
            return true;
        }
        return false;
    }

    private static void freeSongs() {
        for (int i = 0; i < 23; i++) {
            song[i] = null;
        }
        song = null;
    }

    private void handleGalleryKeys() {
        // Right or key 6
        if (isJustPressed(8256)) {
            selectedIndex++;
            // 23 gallery entries, wrapping at both ends. This keeps 1 << selectedIndex inside the
            // 32-bit unlockMask.
            if (selectedIndex >= 23) {
                selectedIndex = 0;
            }
        }
        // Left or key 4
        if (isJustPressed(4112)) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = 22;
            }
        }
    }

    private void drawGalleryEntry() {
        int descriptionId;
        if ((unlockMask & 1 << selectedIndex) != 0) {
            descriptionId = 354 + selectedIndex;
            // Anchor 17 is Graphics.TOP | HCENTER. Bit i of unlockMask unlocks entry i; locked
            // entries show texts 378 and 377 instead of 331 + i and 354 + i.
            drawText(0, getText(331 + selectedIndex), 120, frameSprite.getFrameHeight(0) - 15, 17);
        } else {
            descriptionId = 377;
            drawText(0, getText(378), 120, frameSprite.getFrameHeight(0) - 15, 17);
        }
        song[selectedIndex].drawFrame(0, 120, 160, 0);
        drawTextBox(0, getText(descriptionId), 120, 320 - frameSprite.getFrameHeight(0) - 15 - 0, 216, (uiSprites[0].getLineHeight() + uiSprites[0].padding) * 10, 0, 17);
        drawText(0, new StringBuffer().append("").append(selectedIndex + 1).append("/").append(23).toString(), 120,
                320 - (uiSprites[0].getLineHeight() + uiSprites[0].padding) - frameSprite.getFrameHeight(1), 17);
    }

    private static void drawSideArrows() {
        uiSprites[3].drawFrame(5 + blinkFrame, 60, 160, 0);
        uiSprites[3].drawFrame(3 + blinkFrame, 180, 160, 0);
    }

    private void drawUnlockScreen() {
        drawText(0, getText(326), 120, frameSprite.getFrameHeight(0) - 15, 17);
        // LEVEL_DATA field 4 is used as a song index, and -1 marks a level without one, so
        // levelIndex must name a level that has a song.
        song[LEVEL_DATA[levelIndex * 6 + 4]].drawFrame(0, 60, frameSprite.getFrameHeight(0) - 15 + (portraits[soundIndex].getFrameHeight(0) >> 1) + (song[LEVEL_DATA[levelIndex * 6 + 4]].getFrameHeight(0) >> 1) - 0, 0);
        portraits[soundIndex].drawFrame(0, 160 + (portraits[soundIndex].getFrameWidth(0) >> 2) + 0, frameSprite.getFrameHeight(0) - 15 + (portraits[soundIndex].getFrameHeight(0) >> 2) + 0, 0);
    }

    private static void telePad() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException ignore) {/* empty */}
        recordStore = null;
    }

    private static void superTonic(final String recordStoreName) throws RecordStoreException {
        // true creates the store when it does not exist.
        recordStore = RecordStore.openRecordStore(recordStoreName, true);
    }

    private static byte[] oreo(final String recordStoreName) {
        byte[] data = null;
        try {
            superTonic(recordStoreName);
            // Only record ID 1 is used. An empty store or any store failure gives null, and the
            // store is closed on every path.
            if (recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            data = null;
        }
        telePad();
        return data;
    }

    private static void jelly(final String recordStoreName, final byte[] data) {
        try {
            superTonic(recordStoreName);
            // A new store's first added record gets ID 1, which is what the read side fetches.
            // Failures are ignored, so a save may not happen.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException ignore) {/* empty */}
        telePad();
    }

    // Save record: 15 header bytes, one result byte per level, one int per level, then 24 ints
    private void slowTide() {
        final byte[] data;
        // The record must be exactly 15 header bytes, one byte and one 4-byte int per level, and
        // 96 bytes for the 24 trailing ints. With n levels that is 15 + 5n + 96, e.g. 336 bytes
        // for n = 45. Any other length, or no record at all, resets everything through starFall.
        if ((data = oreo("GLEGENDS")) == null || data.length != (15 + LEVEL_DATA.length / 6 + LEVEL_DATA.length / 6 * 4 + 96)) {
            starFall();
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
            // Byte 4 holds easyMode + 1, and gameMode 1 writes 0 there. A zero byte therefore
            // gives easyMode -1 and leaves hasSaveData unset.
            easyMode = data[4] - 1;
            hintsEnabled = (data[5] == 1);
            drawMessage = data[2];
            levelIndex = data[3];
            // Ints are stored little-endian. Each byte is masked with 0xFF so sign extension
            // cannot spill into the higher bytes.
            bestScore = data[6] & 0xFF;
            bestScore |= (data[7] & 0xFF) << 8;
            bestScore |= (data[8] & 0xFF) << 16;
            bestScore |= (data[9] & 0xFF) << 24;
            unlockMask = data[10] & 0xFF;
            unlockMask |= (data[11] & 0xFF) << 8;
            unlockMask |= (data[12] & 0xFF) << 16;
            unlockMask |= (data[13] & 0xFF) << 24;
            savedOption = data[14];
            // eventIndex keeps its previous value if levelIndex lies in no chapter range.
            for (int i = 0; i < EVENT_TABLE.length / 3; ++i) {
                if (levelIndex >= EVENT_TABLE[i * 3] && levelIndex <= EVENT_TABLE[i * 3 + 1]) {
                    eventIndex = i;
                    break;
                }
            }
            for (int i = 0; i < LEVEL_DATA.length / 6; ++i) {
                levelProgress[i + LEVEL_DATA.length / 6] = data[15 + LEVEL_DATA.length / 6 + i * 4] & 0xFF;
                levelProgress[i + LEVEL_DATA.length / 6] |= (data[15 + LEVEL_DATA.length / 6 + i * 4 + 1] & 0xFF) << 8;
                levelProgress[i + LEVEL_DATA.length / 6] |= (data[15 + LEVEL_DATA.length / 6 + i * 4 + 2] & 0xFF) << 16;
                levelProgress[i + LEVEL_DATA.length / 6] |= (data[15 + LEVEL_DATA.length / 6 + i * 4 + 3] & 0xFF) << 24;
            }
            for (int i = 0; i < 24; ++i) {
                levelProgress[i + (LEVEL_DATA.length / 6) * 2] = data[15 + LEVEL_DATA.length / 6 + LEVEL_DATA.length / 6 * 4 + i * 4] & 0xFF;
                levelProgress[i + (LEVEL_DATA.length / 6) * 2] |= (data[15 + LEVEL_DATA.length / 6 + LEVEL_DATA.length / 6 * 4 + i * 4 + 1] & 0xFF) << 8;
                levelProgress[i + (LEVEL_DATA.length / 6) * 2] |= (data[15 + LEVEL_DATA.length / 6 + LEVEL_DATA.length / 6 * 4 + i * 4 + 2] & 0xFF) << 16;
                levelProgress[i + (LEVEL_DATA.length / 6) * 2] |= (data[15 + LEVEL_DATA.length / 6 + LEVEL_DATA.length / 6 * 4 + i * 4 + 3] & 0xFF) << 24;
            }
            // Result bytes are read without masking, so they come back in -128..127; only values
            // above 0 count as cleared. animFrame ends as the chapter of the highest cleared
            // level.
            for (int i = 0; i < LEVEL_DATA.length / 6; ++i) {
                levelProgress[i] = data[i + 15];
                if (levelProgress[i] > 0) {
                    int j = 0;
                    while (true) {
                        if (j < EVENT_TABLE.length / 3) {
                            if (i >= EVENT_TABLE[j * 3] && i <= EVENT_TABLE[j * 3 + 1]) {
                                animFrame = j;
                                break;
                            }
                            ++j;
                        } else {
                            break;
                        }
                    }
                }
            }
            // Move on to the next chapter once the current one is fully cleared. noble never
            // advances past the last chapter, which keeps animFrame * 3 + 1 inside EVENT_TABLE.
            if (noble()) {
                ++animFrame;
            }
            // score2 is not cleared first. It becomes the larger of its current value and the
            // largest level field 3 up to the end of the current chapter, then drops by one.
            for (int i = 0; i <= EVENT_TABLE[animFrame * 3 + 1]; ++i) {
                if (score2 < LEVEL_DATA[i * 6 + 3]) {
                    score2 = LEVEL_DATA[i * 6 + 3];
                }
            }
            --score2;
            mix();
        }
    }

    private void swell() {
        // Must match the layout slowTide checks. Every levelProgress slot is read, so initProgress
        // must already have run.
        final byte[] data = new byte[15 + LEVEL_DATA.length / 6 + (LEVEL_DATA.length / 6) * 4 + 96];
        data[0] = (byte) (showNewRecord ? 1 : 0);
        data[1] = (byte) (canVibrate ? 1 : 0);
        data[2] = (byte) drawMessage;
        // Byte 3 is the first uncleared level of the current chapter; when all are cleared it
        // stays 0.
        for (int i = EVENT_TABLE[animFrame * 3]; i <= EVENT_TABLE[animFrame * 3 + 1]; i++) {
            if (levelProgress[i] == 0) {
                data[3] = (byte) i;
                break;
            }
        }
        if (gameMode == 1) {
            data[4] = 0;
        } else {
            data[4] = (byte) (easyMode + 1);
        }
        data[5] = (byte) (hintsEnabled ? 1 : 0);
        data[6] = (byte) (bestScore & 0xFF);
        data[7] = (byte) ((bestScore & 0xFF00) >> 8);
        data[8] = (byte) ((bestScore & 0xFF0000) >> 16);
        // The top byte uses ~0xFFFFFF and an arithmetic shift. The byte cast keeps only the low 8
        // bits, so the sign does not matter.
        data[9] = (byte) ((bestScore & ~0xFFFFFF) >> 24);
        data[10] = (byte) (unlockMask & 0xFF);
        data[11] = (byte) ((unlockMask & 0xFF00) >> 8);
        data[12] = (byte) ((unlockMask & 0xFF0000) >> 16);
        data[13] = (byte) ((unlockMask & ~0xFFFFFF) >> 24);
        data[14] = (byte) savedOption;

        for (int i = 0; i < LEVEL_DATA.length / 6; i++) {
            data[i + 15] = (byte) levelProgress[i];
        }
        for (int i = 0; i < LEVEL_DATA.length / 6; i++) {
            data[15 + LEVEL_DATA.length / 6 + i * 4] = (byte) (levelProgress[i + LEVEL_DATA.length / 6] & 0xFF);
            data[15 + LEVEL_DATA.length / 6 + i * 4 + 1] = (byte) ((levelProgress[i + LEVEL_DATA.length / 6] & 0xFF00) >> 8);
            data[15 + LEVEL_DATA.length / 6 + i * 4 + 2] = (byte) ((levelProgress[i + LEVEL_DATA.length / 6] & 0xFF0000) >> 16);
            data[15 + LEVEL_DATA.length / 6 + i * 4 + 3] = (byte) ((levelProgress[i + LEVEL_DATA.length / 6] & 0xFF000000L) >> 24);
        }
        for (int i = 0; i < 24; i++) {
            data[15 + LEVEL_DATA.length / 6 + LEVEL_DATA.length / 6 * 4 + i * 4] = (byte) (levelProgress[i + (LEVEL_DATA.length / 6) * 2] & 0xFF);
            data[15 + LEVEL_DATA.length / 6 + LEVEL_DATA.length / 6 * 4 + i * 4 + 1] = (byte) ((levelProgress[i + (LEVEL_DATA.length / 6) * 2] & 0xFF00) >> 8);
            data[15 + LEVEL_DATA.length / 6 + LEVEL_DATA.length / 6 * 4 + i * 4 + 2] = (byte) ((levelProgress[i + (LEVEL_DATA.length / 6) * 2] & 0xFF0000) >> 16);
            data[15 + LEVEL_DATA.length / 6 + LEVEL_DATA.length / 6 * 4 + i * 4 + 3] = (byte) ((levelProgress[i + (LEVEL_DATA.length / 6) * 2] & 0xFF000000L) >> 24);
        }
        jelly("GLEGENDS", data);
        // Writing counts as a change; starFall clears dirty again after calling this.
        dirty = true;
        mix();
    }

    private static void mix() {
        // Counts levels with any nonzero result, negatives included, and rounds down: 7 of 45
        // gives 15. At least one level is needed to avoid division by zero.
        int percent = LEVEL_DATA.length / 6;
        for (int i = 0; i < LEVEL_DATA.length / 6; i++) {
            if (levelProgress[i] == 0) {
                percent--;
            }
        }
        completionPercent = percent * 100 / (LEVEL_DATA.length / 6);
    }

    private void starFall() {
        if (levelProgress != null) {
            for (int i = 0; i < levelProgress.length; i++) {
                levelProgress[i] = 0;
            }
        }
        hintsEnabled = true;
        animFrame = 0;
        score2 = 0;
        levelIndex = 0;
        eventIndex = 0;
        progressValue = 0;
        bestScore = 0;
        soundIndex = -1;
        savedOption = 0;
        drawMessage = 0;
        canVibrate = true;
        // unlockMask is zeroed before the loop, so every level with a song (field 4 not -1) gets
        // state 1.
        unlockMask = 0;
        if (song != null) {
            for (int i = 0; i < LEVEL_DATA.length / 6; i++) {
                if (LEVEL_DATA[i * 6 + 4] != -1) {
                    if ((unlockMask & 1 << LEVEL_DATA[i * 6 + 4]) != 0) {
                        song[LEVEL_DATA[i * 6 + 4]].setState(0);
                    } else {
                        song[LEVEL_DATA[i * 6 + 4]].setState(1);
                    }
                }
            }
        }
        // swell sets dirty, so it has to be cleared after this call, not before.
        swell();
        dirty = false;
    }

    private void drawChapterTitle() {
        // Slot 2 of the current chapter's triple is its title text id.
        drawTextArea(0, getText(EVENT_TABLE[eventIndex * 3 + 2]), 120, 106, 240, 20, 0, 17);
    }

    private void playTrack(int sound) {
        // The sound is reloaded only when it changes, but it is played on every call.
        if (this.currentSound != sound) {
            unloadSound(this.currentSound);
            this.currentSound = sound;
            loadSound(this.currentSound);
        }
        playSound(1, this.currentSound);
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
    private static int randomBetween(int min, int max) {
        if (max != min) {
            int next;
            if ((next = random.nextInt()) < 0) {
                next *= -1;
            }
            return min + next % (max - min);
        }
        return max;
    }

    private static void loadPack(String name) {
        loadPack(name, -1L);
    }

    // Reads a resource pack; only entries whose bit is set in mask are kept
    private static void loadPack(String name, long mask) {
        // Matching is by substring of the loaded name, so a name contained in it returns at once,
        // even with a different mask.
        if (loadedPack != null && loadedPack.indexOf(name) != -1) {
            return;
        }
        unloadPack();
        loadedPack = name;
        try {
            InputStream in;
            // Pack header: a 16-bit little-endian entry count, then that many 32-bit little-endian
            // offsets. Entry i spans offsets[i] to offsets[i + 1], so the last offset only marks
            // the end and yields no entry.
            resourceCount = (in = "a".getClass().getResourceAsStream(name)).read() & 0xff;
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
                        in.read(resources[i]);
                    } else {
                        in.skip(size);
                    }
                }
            }
            in.close();
        } catch (Exception ignore) {/* empty */}
        System.gc();
    }

    private static void unloadPack() {
        loadedPack = null;
        resources = (byte[][]) null;
        resourceCount = 0;
        System.gc();
    }

    private static byte[] takeResource(int index) {
        byte[] data = resources[index];
        // Each resource can be taken once. The slot is cleared so its memory can be reclaimed, and
        // a second take returns null.
        resources[index] = null;
        return data;
    }

    // Decodes a 16-bit count followed by 7-bit variable-length ints; with delta, every third value adds to the one three before
    private static int[] readPackedInts(int index, boolean delta) {
        int pos = 0;
        byte[] data = takeResource(index);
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

    private static String getText(int index) {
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

    private static void resetKeys() {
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
    private static void updateKeys() {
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

    private static boolean isKeyDown(int mask) {
        if ((keyState & mask) != 0) {
            return true;
        }
        return false;
    }

    private static int gradeFor(int percent) {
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

    private void tick() {
        runFrame();
    }

    private void checkChapterProgress() {
        int cleared = 0;
        for (int i = EVENT_TABLE[eventIndex * 3 + 0]; i <= EVENT_TABLE[eventIndex * 3 + 1]; i++) {
            if (levelProgress[i] > 0) {
                cleared++;
            }
        }
        if (cleared >= EVENT_TABLE[animFrame * 3 + 1] - EVENT_TABLE[animFrame * 3 + 0]) {
            chapterComplete = 1;
            return;
        }
        chapterComplete = 0;
    }
}
