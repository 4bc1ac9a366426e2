import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCore extends Canvas implements Runnable {
    public static String[] mimeTypes = {"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};
    // Index into mimeTypes for each sound.
    public static final int[] chapterSizes = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
    /**
     * Number of sounds in each file "/s1", "/s2", and so on, in index order.
     */
    public static final int[] soundGroupSizes = {2, 2, 2, 2, 3};
    public static int levelIndex = 0; 		
    public static int comboCount2 = 0;
    // Packs as triples; the first two values are the first and last level index of the pack.
    public static final int[] eventTable = new int[]{0, 4, 297, 5, 9, 298, 10, 14, 299, 15, 19, 300, 20, 24, 301, 25, 29, 302, 30, 34, 303, 35, 39, 304, 40, 44, 305};
    public static final int[] speedTable = new int[]{195000, 307000, 186000, 238000, 252000, 251000,   216000, 273000};
    public static int currentMenu;
    public static int selectedItem;
    public static final int[][] getLowThreshold;
    public static Graphics screenGraphics;   	
    public static int pointerX;     	 
    public static int pointerY;    
    public static Image[] images;
    public static Graphics[] bufferGraphics;      
    public static Graphics backBuffer;  
    public static int gameMode;
    public Image backgroundImage = null;
    public static int frameCounter;
    public static long lastTickTime;       	
    public static long frameDelta;
    public static long elapsedTime;
    public static int loadStep;                  
    public static int stage;
    public int scrollY;
    public Renderer activePanel;
    public int fieldX;
    public static int creditsX;
    public int itemSpacing;
    public static int askState;
    public Renderer[] sprites;
    public Renderer hud;
    public static int firstVisibleSlot; 
    public static int pendingAction;
    public static int animFrame;
    public static Renderer endSprite;
    public static int actionState;
    public static boolean downloadQueued;
    public static int episode;
    public static Renderer[] sprites2;
    public static int gameState;
    public static boolean soundFinished;
    public static int hitType;
    public static int dialogTimer;
    public boolean hasSave;
    public static int[] levelProgress;
    public static int bestScore4;
    public int focusIndex2;
    public int allowWrap;
    public static int mode;
    public int drawCassetor;
    public static int bonusCounter;
    // Each entry packs x offset, y offset, x step and y step in its four bytes.
    public int[] particleData;
    public int flashCassetorLabel;
    public int particleLife;
    // Each entry packs x, y and size phase in its three low bytes.
    public static int[] starData;
    public int handleDigitKeys;
    public static boolean allLevelsCleared;
    public static int endPhase;
    public int endTimer;
    public static boolean soundEnabled;
    public static boolean soundPending;
    public static int gridWidth;
    public static int bestLevel;
    public static int baseWidth;
    public static Player currentPlayer;
    public static int currentSound;
    public static ByteArrayInputStream[] soundStreams;
    public static int animPhase2;
    public static long lastSoundCheck;
    public static int finalScore;
    public static boolean pointerPressed;
    public static boolean pointerDragged;
    public static boolean pointerConsumed;

    private void drawMenuItems2() {
    	int j;
    	if(currentMenu == 2){
    		sprites2[3].drawFrame(13 + animFrame, 120, 80, 0);  
    		sprites2[3].drawFrame(15 + animFrame, 120, 220, 0); 
    	}
        int i = 0;
        int k = hud.getFrameHeight(0) - 15 + 0 + 10;
    	// Shows at most 9 rows of the current pack, starting firstVisibleSlot levels past the
    	// pack's first level. The pack's range comes from its eventTable triple.
    	for (j = firstVisibleSlot + eventTable[(comboCount2 * 3) + 0];  j <= eventTable[(comboCount2 * 3) + 1] && i < 9; j++, i++){
    		if(mode != 5 || j == levelIndex){
    			// With allowWrap 0, the pack's last level is hidden. This matches the selection
    			// range in moveSelectionDown and moveSelectionUp.
    			if(allowWrap == 0 && j == eventTable[(comboCount2 * 3) + 1]){
    				continue;
    			}
    			// In mode 5 the selected row is highlighted only when bit 1 of frameCounter is
    			// set, so it blinks.
    			int flag = j == levelIndex && (mode != 5 || (frameCounter & 2) != 0) ? 1 : 0;
    			// In mode 2 the focused level shows drawCassetor, which counts up toward its
    			// stored progress.
    			int k1 = mode != 2 || j != focusIndex2 ? starsForScore(levelProgress[j]) : starsForScore(drawCassetor) - ((animFrame != 0) ? 1 : 0);
    			if(j == 0){
    				String s = getString(278) ;
    				drawMenuText(flag, sprites2[1], s, 120, k, 17);
    				if(j == levelIndex){
    					drawSelectionMarker(s, k);
    				}
    			} else {
    				String s1 = getString(279 + setTransitionFlag[j * 6 + 0]);
    				drawMenuText(flag, sprites2[1], s1, 120, k, 17);
    				if(j == levelIndex){
    					drawSelectionMarker(s1, k);
    				}
    			}
    			// Five star slots are centred on x = 120. Slot l1 is drawn when k1 >= l1 + 3, so
    			// k1 = 3 fills the three leftmost slots.
    			for(int l1 = -2; l1 <= 2; l1++){
    				if(k1 >= l1 + 2 + 1){
    					sprites2[3].drawFrame(11, 120 + l1 * sprites2[3].getFrameWidth(11), k + (sprites2[1].getLineHeight() + (sprites2[1].lineSpacing << 1) - 2) + 2, 0);
    				}
    			}
    		}
    		// The row height is added even for rows hidden in mode 5, so the shown row keeps its
    		// place.
    		k += sprites2[1].getLineHeight() + (sprites2[1].lineSpacing << 1) - 2 + sprites2[3].getFrameHeight(11);
    	}
    	if(mode == 2){
    		updateStars();
    	}
    }

    private void drawPageArrows2() {
    	if(mode != 5 && mode != 3){
    		if(getLowThreshold[currentMenu].length == 4){
    			return;
    		}
        	if(bestScore4 == 0 && !hasSave){
        		return;
        	}
        	if(comboCount2 != 0){
        		sprites2[3].drawFrame(9 + animFrame, 0, 166, 0);
        	}
        	// Without a save, the right arrow shows only up to pack bestScore4. With a save, it
        	// shows up to the last pack, which is eventTable.length / 3 - 1 = 8.
        	if(!hasSave && comboCount2 < (bestScore4) || hasSave && comboCount2 < ((eventTable.length) / 3- 1)){
        		sprites2[3].drawFrame(7 + animFrame, 240, 160, 0);
        	}
    	}
    }

    private void updateMenuInput() {
    	setScreenState(2);
    	// In mode 5 all navigation keys are ignored.
    	boolean flag = mode == 5; 
    	if(isJustPressed(8256) && !flag){
    		comboCount2++;
    		// Undoes the increment past the last allowed pack. updateGroupComplete still runs
    		// either way.
    		if(hasSave && comboCount2 >= ((eventTable.length) / 3) || !hasSave && comboCount2 > (bestScore4)){
    			comboCount2--;
    		} else {
    			levelIndex = eventTable[(comboCount2 * 3) + 0];
    			selectedItem = 0;
    			pendingAction = 0;
    			firstVisibleSlot = 0;
    		}
    		updateGroupComplete();
    		return;
    	}
    	if(isJustPressed(4112) && !flag){
    		comboCount2--;
    		if(comboCount2 < 0){
    			comboCount2 = 0;
    		} else {
    			pendingAction = 0;
    			selectedItem = 0;
    			levelIndex = eventTable[(comboCount2 * 3) + 0];
    			firstVisibleSlot = 0;
    		}
    		updateGroupComplete();
    		return;
    	}
    	if(isJustPressed(2304) && !flag){
    		System.out.println("Key_Pressed(KEY.MENU_DOWN) in MENU_PACK");
			moveSelectionDown();
    	}                              
    	if(isJustPressed(1028) && !flag){
			moveSelectionUp();
    	}
    	switch(mode){
    	default:
    		break;
    	case 4: 
    		if(bonusCounter == 4){
    			pendingAction = 1000;
    			saveProgress();
    			mode = 1; 
    		}
    		break;
    	case 2: 
    		// Counts the shown progress up by 2 per update until it passes the stored value.
    		int i = drawCassetor += 2;
    		if(i > levelProgress[focusIndex2]){
    			if(isGroupComplete()){
    				downloadQueued = false;
    				mode = 3;
    				enterScreen(1);
    			} else {
    				clearStars();
    				mode = 1;
    			}
    			return;
    		}
    		break;
    	case 3: 
    		// askState 5 is set by beginEnding. It unlocks the next pack, moves to its first level
    		// and saves.
    		if(askState == 5){
    			mode = 1;
    			clearStars();
    			bestScore4++;
    			comboCount2 = (bestScore4);
    			levelIndex = eventTable[(comboCount2 * 3) + 0];
    			openMenu(4);
    			openCassetor(404 + bestScore4);
    			pendingAction = 0;
    			saveProgress();
    			return;
    		}
    		break; 
    	case 5:
    		System.out.println("PackStates.VALID _loadingStep -1");
        	setScreenState(20);
    		if(bonusCounter == 4){
    			loadStep *= -1;
    			gameMode = 5;
    		}
    		break;
    	case 1: 
    		if(downloadQueued){
    			downloadQueued = false; 
    			mode = 3;
    			enterScreen(1);
    			return;
    		}
    		break;
    	}
    }

    private void moveSelectionDown() {
		int j;
		selectedItem++;
		
		// Selection runs from 0 to last minus first, or one less when allowWrap is 0. Past the end
		// it wraps to 0; pack 0 gives 0 to 4, or 0 to 3.
		if(selectedItem > eventTable[(comboCount2 * 3) + 1] - eventTable[(comboCount2 * 3) + 0] || selectedItem == eventTable[(comboCount2 * 3) + 1] - eventTable[(comboCount2 * 3) + 0] && allowWrap == 0){
			j = 0;
			selectedItem = j;
			firstVisibleSlot = j;
		}
		levelIndex = eventTable[(comboCount2 * 3) + 0] + selectedItem;
		pendingAction = 0;
		int i = selectedItem - firstVisibleSlot;
		// Scrolls so the selection stays within the 9 visible rows.
		if(i >= 9){
			firstVisibleSlot = selectedItem - 9 + 1;
		}
		// The argument is 379 + levelIndex.
		openCassetor(666 - 287 + levelIndex);
    }

    private void moveSelectionUp() {
    	int j;
			selectedItem--;
			if(selectedItem < 0){
				// Wrapping upward goes to the pack's last shown level. Scrolling keeps it in view.
				j = eventTable[(comboCount2 * 3) + 1] - eventTable[(comboCount2 * 3) + 0]; 
				selectedItem = j;
				if(allowWrap == 0){
					selectedItem = eventTable[(comboCount2 * 3) + 1] - eventTable[(comboCount2 * 3) + 0] - 1;
				}
				if(selectedItem - firstVisibleSlot >= 9){
					firstVisibleSlot = selectedItem - 9 + 1;
				}
			}
			if(selectedItem - firstVisibleSlot < 0){
				firstVisibleSlot = selectedItem;
			}
			levelIndex = eventTable[(comboCount2 * 3) + 0] + selectedItem;
			pendingAction = 0;
			openCassetor(666 - 287 + levelIndex);
    }

    private void initParticles() {
        if(particleData == null){
        	// 40 entries, which fills all four quadrants in drawParticles.
        	particleData = new int [20 * 2];
        }
        updateParticles();
        setParticleLife();
    }

    private void setParticleLife() {
        if(gameState == 4){
        	particleLife = 4;
        } else {
        	if(gameState == 2){
            	particleLife = 2; 
            } else if(gameState == 1){
            	particleLife = 0;
            } else {
            	particleLife = 8;
            }
        }
    }

    private void stopParticles() {
    	particleLife = 0;
    }

    private void updateParticles() {
    	// Decrements before checking, so a life of 4 gives three more reseeds after this point.
    	particleLife--;
    	if(particleLife <= 0){
    		return;
    	}
    	for (int i = 0; i < particleData.length; i++){
    		 particleData[i] = (particleData[i] & 0xffffff00) | (byte) randomInRange(0, 6) & 0xff;
    		 particleData[i] = (particleData[i] & 0xffff00ff) | ((byte) randomInRange(0, 6) & 0xff) << 8;
    		 particleData[i] = (particleData[i] & 0xff00ffff) | ((byte) randomInRange(1, 10) & 0xff) << 16;
   			 // Step bytes are 1 to 10, below 128, so the arithmetic >> 24 in fadeParticles cannot
   			 // sign-extend.
   			 particleData[i] = (particleData[i] & 0x00ffffff) | ((byte) randomInRange(1, 10) & 0xff) << 24;
    	}
    	// Frames drawn before the offsets are reseeded.
    	flashCassetorLabel = 10;
    }

    private void clearParticleData() {
    	particleData = null;
    }

    private void fadeParticles() {
    	if(particleLife <= 0){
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
    	flashCassetorLabel--;
    	if(flashCassetorLabel <= 0){
    		updateParticles();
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
        handleDigitKeys = 15;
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
    	handleDigitKeys--;
    	if(handleDigitKeys <= 0){
    		resetStars();
    	}
    }

    private void resetGameState2() {
    	endSprite = null;
    	allLevelsCleared = false;
    	clearParticleData();
    }
    		
    private void updateEnding() {
        drawMeter();            
        if(endPhase == 0){
        	fadeParticles();
        	// endTimer accumulates frameDelta. Phase 1 starts once it reaches 3000.
        	if((endTimer += frameDelta) >= 3000){
        		endPhase = 1;
            	setScreenState(0);
        	}
        }
    }

    private void drawMeter() {
        sprites[episode].drawFrame(0, 80, (hud.getFrameHeight(0) - 15), 0);
        endSprite.drawAnimFrame(7, actionState, 160 + (endSprite.getFrameWidth(0) >> 1), hud.getFrameHeight(0) - 15 + endSprite.getFrameHeight(0), 0);
        // Advances only on odd frames. The animation then holds on its last frame.
        actionState += frameCounter & 1;
        if (endSprite.getFrameCount(7) <= actionState){
        	actionState = (endSprite.getFrameCount(7) - 1);
        }
    }

    private void beginEnding() {
    	// updateMenuInput mode 3 waits for this value.
    	askState = 5;
    	dialogTimer = 7 * 8;
    	renderQuestionWindow(200 >> 1, true);
    	if(animFrame == 0){
    		drawLine(0, getString(438), 240 >> 1, 240, 3);
    	}
    }

    private static  void loadSoundData(int i) {
    	try{
    		// An index that is already loaded is kept, so each sound is read once until
    		// releaseSound clears its slot.
    		if(soundStreams[i] != null){
            	return;
            }
            // Find the sound file holding this index and the index within it.
            int j = 0;
            int k = 0;
            // Finds the sound file for index i and i's position in it. With groups 2,2,2,2,3 and i
            // = 5, k grows 0, 2, 4 and the loop stops at j = 2, so chunk 1 of "/s3" is loaded.
            for(; j < soundGroupSizes.length && i >= k + soundGroupSizes[j]; j++){
            	k += soundGroupSizes[j];
            }
            byte abyte0[];
            	loadResourceDefault("/s" + (j + 1));
            abyte0 = takeChunk(i - k);
            releaseResources();
            try{ 
            	 ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(abyte0);
            	 soundStreams[i] = byteArrayInputStream;
            } catch (Exception ex) { }
            System.gc();
    	} catch (Exception e){
    		System.out.println((new StringBuffer()).append("Exception in loading sounds   ").append(e).append(" ind ").append(i).toString());
    	}
    }

    private static void playSoundIndex(int i) {
			if(currentPlayer != null){
				currentPlayer.close();
			}
			currentPlayer = createPlayer(i);
    		currentSound = i;
    }

    private static void releaseAllSounds() {
    	// Covers all 15 slots created by initSound.
    	for(int i = 0; i < 15; i++){
    		releaseSound(i);
    	}
    }

    private static void releaseSound( int i) {
    		// A negative index (no sound) is ignored.
    		if(i < 0){
    			return;
    		}
    		// soundStreams may already be null during shutdown, but a playing player is still
    		// closed.
    		if(soundStreams != null){
    			soundStreams[i] = null;
    		}
    		if(i == currentSound){
    			currentSound = -1;
    			if(currentPlayer != null){
    				currentPlayer.close();
    			}
    			currentPlayer = null;
    		}
    		System.gc();
    }

    private static boolean isCurrentSoundPlaying() {
        int i;
        try{
	    	if((i = currentSound) >= 0){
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

    private static void queuePendingSound(int i, int j) {
    	if(j >= 0 && soundEnabled){
    		// The first queued sound is kept until it is played. Later requests are ignored while
    		// one is pending, unless gridWidth is -1. A negative sound index, or disabled sound,
    		// is never queued.
    		if(!soundPending || gridWidth == -1){
    			gridWidth = j;
    			bestLevel = i;
    			soundPending = true;
    		}
    	}
    }

    private static Player createPlayer(int i) {
    	Player player = null;
    	try{
    		System.out.println((new StringBuffer()).append("Sound in create player   ").append(i).toString());
    		if(soundStreams[i] == null){
    			loadSoundData(i);
    		}
    		try {
    			// Rewinds the cached stream to its start so the same sound can be played again.
    			soundStreams[i].reset();
    			System.out.println((new StringBuffer()).append("in 257 util_Sound.h ").append(i).append(" fr ").append(chapterSizes[i]).toString());
    			// chapterSizes[i] picks the MIME type for sound i.
    			player = Manager.createPlayer(soundStreams[i], mimeTypes[chapterSizes[i]]);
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
    	if(!soundEnabled || gridWidth < 0){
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
    	if(currentSound != gridWidth){
    		closeCurrentSound();
    	}
    	// Cleared before starting, so queuePendingSound accepts the next request even if creation
    	// fails.
    	soundPending = false;
    	try{
    		Player player;
    		if(currentPlayer == null){
    			currentPlayer = createPlayer(gridWidth);
    		}
    		if((player = currentPlayer) != null){
    			player.start();
    			baseWidth = 100;
    			currentSound = gridWidth;
    		}
    	} catch(Exception exception){
    		exception.printStackTrace();
    	}
    }

    private static void stopCurrentSound() {
    	int i;
    	if((i = currentSound) >= 0){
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
    	currentSound = -1;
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
    		// finalScore holds the last seen player state, or -1 when there is no player.
    		if(finalScore != -1){
    			finalScore = -1;
    			lastSoundCheck = System.currentTimeMillis();
    		}
    	} else if(finalScore != currentPlayer.getState()){
    		lastSoundCheck = System.currentTimeMillis();
    		finalScore = currentPlayer.getState();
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

    public final void pointerPressed(int i, int j) {
		pointerPressed = true;
		// Drag and consumed flags are reset before any handler sees the new press.
		pointerConsumed = false;
		pointerDragged = false;
		pointerX = i;
		pointerY = j;
		BitmapLoader.onPointerPressed(i, j);
        handleInput();
    }
}
