import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: note-lane grid, hit and miss marks, the bonus and score drawing,
// and the per-frame update step.
public final class GameCanvas extends Canvas implements Runnable
{
	public static final int chapterSizes[] = {
		3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2
	};
	public static int levelIndex = 0;
	public static int comboCount2 = 0;
	public static final int eventTable[] = {
        0, 4, 297, 5, 9, 298, 10, 14, 299, 15, 
        19, 300, 20, 24, 301, 25, 29, 302, 30, 34, 
        303, 35, 39, 304, 40, 44, 305
    };
	public static final int speedTable[] = {
        195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000
    };
	public static final int getHighThreshold[][] = {
        {
            2, 4112, 17444, 8256, 8
        }, {
            4240, 2, 17444, 8, 8768
        }
    };
	public static final int addResources[] = {
		0, 9, 18, 29
	};
	public static int initialState;
	public static int currentMenu;
	public static int selectedItem;
	public static Graphics screenGraphics;
	public static Graphics backBuffer;
	public static int gameMode;
	public static long frameDelta;
	public static long lastFrameTimeStamp;
	public static boolean customMode;
	public int cursorX = 0;
	public static boolean layoutDirty;
	public static boolean needsRedraw;
	public static Image background;
	public static int loadStep;
	public static int activeLayer;
	public static int stage;
	public Image cursorImage;
	public static int animFrame3;
	public static Renderer bonusLayer;
	public static Renderer sprites2[];
	public Renderer animLayers[];
	public int bestScore;
	public int lastCursor;
	public int animPhase;
	public int columnCounts[];
	public static boolean boardActive;
	public int noteStarts[];
	public int noteLanes[];
	public int noteLengths[];
	public int chartEvents[];
	public int lastRow;
	public static int gameState;
	public static int chartIndex;
	public int drawX;
	public int bannerY;
	public int hudSpacing;
	public int lastColumn;
	public int fadeAlpha;
	public int fadeStep;
	public static long gameTimeMs;
	public long completionScore;
	public boolean freezeInput;
	public static boolean flipped;
	public int laneState;
	// One entry per visible row: two bits per lane at 12 - (lane << 1), beat marker in bits 2-3.
	public short laneGrid[];
	public int pendingNotes[];
	public byte holdTimers[];
	public byte hitMarks[];
	public byte missMarks[];
	public byte goodMarks[];
	public byte perfectMarks[];
	public static int completedCount;
	public int bonusCount;
	public int animTicks = 0;
	public int multiplier;
	public int comboMultiplier;
	public int rowsCleared;
	public static int comboCount;
	public int cellY;
	public static int flashTicks;
	public static int flashLane;
	public int specialCount;
	public static int cycleIndex;
	public static int hitType;
	public int enterPauseMenu;
	public int drawBufferedLayer;
	public int computeScale;
	public static int computeBarWidth;
	public static int bannerY2;
	public boolean comboBroken;
	public int feedbackX;
	public int bannerTarget;
	public int clearQueuedEvents;
	public static int beatLength;
	public static int bonusTimer;
	public static int bonusCount2;
	public static int bonusLevel;
	public static int bestScore3;
	public static int dialogTimer;
	public static int bonusFlags;
	public static int resultCode;
	public static int bonusMult;
	public boolean lockedState;
	public int bonusRow;
	public int bonusScale = 1;
	public int difficulty;
	public int boardCol;

	private void updateFrame()
	{
		preUpdate();
		updateStepCounter();
		updateTiming();
		// Once the countdown reaches 0 the song starts exactly once and the clock is reset to 0.
		if(!boardActive && gameTimeMs >= 0x0L)
		{
			gameState = 2;
			if(customMode)
				playSong(0, levelData[levelIndex * 6 + 0]);
			else
				playSong(0, boardCol);
			boardActive = true;
			gameTimeMs = 0x0L;
		}
		// Rows are laid out from this lagged time: row 159 is gameTimeMs - 360 and each row up
		// adds 20 ms, so row 142 sits at gameTimeMs - 20 and row 0 at gameTimeMs + 2820.
		long time = gameTimeMs - 0x168L;
		// Skips notes whose end is behind the oldest row. It only moves forward and stops at the
		// first note still live, so notes must be ordered so that none after it ended earlier.
		for(int i1 = fadeAlpha; i1 < lastRow && time > (long)((int)noteStarts[i1] + (int)noteLengths[i1]); i1++)
			fadeAlpha++;

		// chartEvents holds triples of start, type and duration.
		for(int i2 = fadeStep; i2 < chartEvents.length / 3; i2++)
		{
			if(time > (long)((int)chartEvents[i2 * 3] + (int)chartEvents[i2 * 3 + 2]))
				fadeStep++;
			// An event fires only in the frame whose window (time - frameDelta, time] holds its
			// start, so it fires once; type 5 is a beat marker and is only drawn.
			if(chartEvents[i2 * 3 + 1] != 5 && (int)chartEvents[i2 * 3] > (long)(time - frameDelta) && (int)chartEvents[i2 * 3] <= time)
				if(chartEvents[i2 * 3 + 1] == 6 || chartEvents[i2 * 3 + 1] == 3)
				{
					if(chartEvents[i2 * 3 + 1] == 6)
					{
						computeBarWidth = 6;
						cycleIndex = -1;
						handleEndEvent();
					} else
					if(gameState != 4)
						switchMode(14);
				} else
				if(gameState != 4)
					computeBarWidth = chartEvents[i2 * 3 + 1];
			if(time < (long)chartEvents[i2 * 3])
				break;
		}

		// One row past row 0 (2820 + 20), so the scans stop at the first event or note beyond the
		// grid.
		long l1 = gameTimeMs + 0xb18L;
		clearMarks();
		for(int l = 0x9f; l >= 0; l--)
		{
			laneGrid[l] = 0;
			for(int k2 = fadeStep; k2 < chartEvents.length / 3; k2++)
			{
				if(l1 <= (long)chartEvents[k2 * 3])
					break;
				// ±10 ms around rows spaced 20 ms apart puts each marker in about one row.
				if((int)chartEvents[k2 * 3] > (long)(time - 10L) && (int)chartEvents[k2 * 3] <= time + 10L && chartEvents[k2 * 3 + 1] == 5)
				{
					// The first event in the whole table gets marker value 3, later ones 1;
					// drawTrack draws both as beat lines.
					if(k2 == 0)
						laneGrid[l] = (short)(laneGrid[l] & 0xfff3 | 0xc);
					else
						laneGrid[l] = (short)(laneGrid[l] & 0xfff3 | 4);
				}
			}

			for(int i3 = fadeAlpha; i3 < lastRow; i3++)
			{
				if(l1 <= (long)noteStarts[i3])
					break;
				// Notes longer than 75 are holds: value 2 fills the body, 3 marks the end row, 1
				// the start row.
				if(noteLengths[i3] > 75)
				{
					if(noteStarts[i3] < time && (int)noteStarts[i3] + (int)noteLengths[i3] > time)
						markGrid(i3, l, 2);
					if((int)noteStarts[i3] + (int)noteLengths[i3] > (long)(time - 10L) && (int)noteStarts[i3] + (int)noteLengths[i3] <= time + 10L)
						markGrid(i3, l, 3);
				}
				if((int)noteStarts[i3] > (long)(time - 10L) && (int)noteStarts[i3] <= time + 10L)
					markGrid(i3, l, 1);
				// Judging runs once per frame, at the hit row, against gameTimeMs rather than the
				// row time.
				if(l == 142)
				{
					// Within 125 ms either way gives 1; 125 to 333 ms late gives 3; 125 to 250 ms
					// early gives 2, so the late window is 83 ms wider.
					if((int)noteStarts[i3] > gameTimeMs - 125L && (int)noteStarts[i3] < gameTimeMs + 125L)
					{
						setMarkFlag(i3, 1, missMarks, true);
						setMark(i3, 1, goodMarks);
					} else
					if((int)noteStarts[i3] <= gameTimeMs - 125L && noteStarts[i3] >= gameTimeMs - 250L - 83L)
					{
						setMarkFlag(i3, 3, missMarks, true);
						setMark(i3, 1, goodMarks);
					} else
					if((int)noteStarts[i3] > gameTimeMs + 125L && (int)noteStarts[i3] <= gameTimeMs + 250L)
						setMarkFlag(i3, 2, missMarks, true);
					if(noteStarts[i3] > gameTimeMs - 250L && noteStarts[i3] <= gameTimeMs + 250L)
						setMark(i3, 1, goodMarks);
					if(noteLengths[i3] > 75)
					{
						if(noteStarts[i3] + noteLengths[i3] >= gameTimeMs - 125L && noteStarts[i3] + noteLengths[i3] <= gameTimeMs + 125L)
							setMarkFlag(i3, 1, perfectMarks, false);
					} else
					if(noteStarts[i3] + noteLengths[i3] > gameTimeMs - 125L && noteStarts[i3] + noteLengths[i3] <= gameTimeMs + 125L)
						setMarkFlag(i3, 1, perfectMarks, false);
				}
			}

			time += 20L;
		}

		postUpdate();
		// Cycles 0..3; several blinks and wobbles key off it being above 1.
		animPhase = animPhase + 1 & 3;
		// Blink counter: with comboCount 1 it runs 1,2,3,4,0 and drawScoreBar shows the red frame
		// while it exceeds 1, three frames of five.
		if(comboCount <= 3)
			if(++drawBufferedLayer > (comboCount + 1) * 2)
				drawBufferedLayer = 0;
	}

	private void clearMarks()
	{
		for(int i = 0; i < 5; i++)
		{
			missMarks[i] = 0;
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
							addBonus(2000);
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
	 * Marks are cleared every frame, so a zero missMarks slot has no note inside a judging window
	 * now. A slot still armed with 4 then counts as a miss, and every such slot is disarmed.
	 */
	private void checkMisses()
	{
		for(int i = 0; i < 5; i++)
		{
			if(missMarks[i] == 0)
			{
				if(columnCounts[i << 1] == 1 && (laneGrid[142] >> 12 - (i << 1) & 3) == 0)
					columnCounts[i << 1] = -1;
				if(hitMarks[i] == 4 && completionScore == -1L)
				{
					if(gameState == 2)
					{
						bannerTarget = 53;
						feedbackX = 30;
					}
					registerHit(false, -1);
					playFeedback(false);
					bonusCount++;
					comboBroken = false;
					holdTimers[i] = 0;
				}
				hitMarks[i] = 0;
			}
		}

	}

	/**
	 * While lockedState is set, misses are ignored but hits still count.
	 */
	private void registerHit(boolean hit, int lane)
	{
		if(!lockedState || hit)
		{
			updateHitState(hit);
			if(hit)
			{
				if(freezeInput)
					specialCount++;
				needsRedraw = true;
				// every eighth hit in a row pays a bonus
				if(++animTicks - animTicks / 8 * 8 == 0)
				{
					// Multiplies before shifting: multiplier 2 adds 80. The bonus at 8 hits is 40,
					// at 16 it is 60.
					bestScore += multiplier * 20 << 1;
					addBonus(20 * (animTicks / 8 + 1));
					flashTicks = 40;
					flashLane = lane;
				}
			} else
			{
				// Any counted miss restarts the streak.
				animTicks = 0;
				needsRedraw = true;
			}
		}
	}

	/**
	 * pendingNotes holds per-lane pairs, even index the lower (start) row and odd the upper (end)
	 * row, -1 when empty. A row maps to y as fromFixed(row * (lastColumn - (143 - row))) + 167.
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
				bannerY = fromFixed(pendingNotes[i + 1] * (lastColumn - (142 - pendingNotes[i + 1] + 1)));
				bannerY += 0xa7;
				int top = bannerY;
				int bottom;
				// On the final flush a segment with no start row runs to the screen bottom.
				if(flush && pendingNotes[i] == -1)
				{
					bottom = 320;
				} else
				{
					bannerY = fromFixed(pendingNotes[i] * (lastColumn - (142 - pendingNotes[i] + 1)));
					bannerY += 0xa7;
					bottom = bannerY;
				}
				// At the hit row an active hold draws its held frames to the bottom, an unjudged
				// note uses the last frame set, and anything else is cut at bannerY2.
				if(pendingNotes[i] >= 142 || pendingNotes[i] == -1)
				{
					if(holdTimers[i >> 1] > 0)
					{
						part = 10 + i + (animPhase > 1 ? 0 : 1);
						bottom = 320;
						hitType = hitType != 2 ? 1 : 2;
					} else
					if((laneGrid[142] >> 12 - (i >> 1 << 1) & 3) != 0 && perfectMarks[i >> 1] == 0)
					{
						if(hitMarks[i >> 1] == 5 || missMarks[i >> 1] != 0)
							continue;
						frameSet = sprites2[6].frameCount - 1;
						hitType = 2;
						comboBroken = false;
						columnCounts[i] = -1;
					} else
					{
						bottom = bannerY2;
					}
				}
				// The whole sprite is drawn and clipped to the segment; the full clip is restored
				// after the pass.
				if(bottom - top > 0)
				{
					screenGraphics.setClip(0, top, 240, bottom - top);
					sprites2[6].selectFrame(frameSet);
					sprites2[6].draw(part, 120, 167, 0);
				}
				pendingNotes[i] = -1;
				pendingNotes[i + 1] = -1;
			}
		}

	}

	private void drawTrack()
	{
		hitType = 0;
		int k = -1;
		for(int i = 0x9f; i >= 0; i--)
		{
			// Each pair of beat markers gets a gray midline; when a further marker at the same
			// spacing would fall off the grid, one more midline is extrapolated. Markers at rows
			// 150 and 130 give midlines at 140 and, since 170 >= 160, at 160.
			if((laneGrid[i] >> 2 & 3) == 1 || (laneGrid[i] >> 2 & 3) == 3)
			{
				screenGraphics.setColor(0xffffff);
				bannerY = fromFixed(i * (lastColumn - (142 - i + 1)));
				computeBarWidthStep();
				bannerY += 0xa7;
				if(k != -1)
				{
					screenGraphics.setColor(0x8f8f8f);
					if(k + (k - i) >= 160 && (laneGrid[k] >> 2 & 3) == 1)
					{
						bannerY = fromFixed((k + (k - i >> 1)) * (lastColumn - (142 - (k + (k - i >> 1)) + 1)));
						computeBarWidthStep();
						bannerY += 0xa7;
					}
					bannerY = fromFixed((k - (k - i >> 1)) * (lastColumn - (142 - (k - (k - i >> 1)) + 1)));
					computeBarWidthStep();
					bannerY += 0xa7;
					if(i - (k - i) < 0)
					{
						bannerY = fromFixed((i - (k - i >> 1)) * (lastColumn - (142 - (i - (k - i >> 1)) + 1)));
						computeBarWidthStep();
						bannerY += 0xa7;
					}
				}
				k = i;
			}
		}

		for(int j = 0; j < 10; j++)
			pendingNotes[j] = -1;

		// A hold body in row 0 continues past the top of the grid, so its upper end is seeded at
		// row 0.
		for(int l = 0; l < 5; l++)
			if((laneGrid[0] >> 12 - (l << 1) & 3) == 2)
				pendingNotes[(l << 1) + 1] = 0;

		if(hitType == 1)
			playFeedback(true);
		else
		if(hitType == 2)
			playFeedback(false);
		screenGraphics.setClip(0, 0, 240, 320);
		if(gameState != 1)
		{
			for(int i1 = -2; i1 <= 2; i1++)
			{
				drawX = 120;
				// Key wiggle: lastCursor 1..5 picks the column; it shifts left 5 and flips the
				// sign, the next frame matches the negative, shifts right 5 and parks at -10.
				if(lastCursor == i1 + 3)
				{
					drawX -= 5;
					lastCursor = -lastCursor;
				} else
				if(lastCursor == -(i1 + 3))
				{
					drawX += 5;
					lastCursor = -10;
				}
				if(enterPauseMenu == 0 && (i1 == -2 || i1 == 2))
					bonusLayer.selectFrame(sprites2[5].frameCount - 2);
				else
					bonusLayer.selectFrame(i1 + 2);
				bonusLayer.draw(i1 + 2, drawX, 165, 0);
				// getHighThreshold holds one isKeyDown value per column, with the row picked by
				// chartIndex.
				if(gameState != 4 && gameState != 3 && isKeyDown(getHighThreshold[chartIndex][i1 + 2]))
					bonusLayer.draw(i1 + 7, drawX, 165, 0);
			}

		} else
		{
			drawIdleKeys();
		}
		for(int j1 = 0; j1 < 160; j1++)
		{
			for(int k1 = 0; k1 < 5; k1++)
			{
				laneState = laneGrid[j1] >> 12 - (k1 << 1) & 3;
				if(laneState == 1)
				{
					if(j1 <= 0 || (laneGrid[j1 - 1] >> 12 - (k1 << 1) & 3) != 0)
					{
						pendingNotes[k1 << 1] = j1;
						if(pendingNotes[(k1 << 1) + 1] == -1)
							pendingNotes[(k1 << 1) + 1] = 0;
					}
					drawNotes(false);
				}
				if(laneState == 3)
				{
					pendingNotes[(k1 << 1) + 1] = j1;
					drawNotes(false);
				}
			}

		}

		drawNotes(true);
		screenGraphics.setClip(0, 0, 240, 320);
		for(int l1 = 0; l1 < 160; l1++)
		{
			for(int i2 = 0; i2 < 5; i2++)
				if((laneGrid[l1] >> 12 - (i2 << 1) & 3) == 1 && (l1 < 142 || l1 >= 142 && hitMarks[i2] == 4))
				{
					placeNote(i2, l1);
					sprites2[5].selectFrame(i2);
					if(flipped && animPhase > 1)
						hudSpacing += 33;
					sprites2[5].draw(hudSpacing, drawX, bannerY, 0);
				}

		}

		for(int j2 = -2; j2 <= 2; j2++)
		{
			if(enterPauseMenu == 0 && (j2 == -2 || j2 == 2))
				sprites2[5].selectFrame(sprites2[5].frameCount - 2);
			else
				sprites2[5].selectFrame(j2 + 2);
			if(columnCounts[j2 + 2 << 1] != -1 && gameState == 2)
				sprites2[5].drawSprite(columnCounts[j2 + 2 << 1], columnCounts[(j2 + 2 << 1) + 1], 120 + j2 * 41, bannerY2, 0);
		}

	}

	private void finishHold(int lane)
	{
		// a hold ending on the hit row pays out
		if((laneGrid[142] >> 12 - (lane << 1) & 3) == 3)
		{
			// The payout divisor is 10, 5 or 1 by difficulty, or the level's second levelData
			// entry in custom mode. comboMultiplier 3, rowsCleared 20 and difficulty 1 give 120.
			if(customMode)
				bestScore += 10 * comboMultiplier * rowsCleared / levelData[levelIndex * 6 + 1];
			else
				bestScore += 10 * comboMultiplier * rowsCleared / (difficulty == 0 ? 10 : difficulty == 1 ? 5 : 1);
		}
		holdTimers[lane] = 0;
	}

	private static void setInitialState(int value)
	{
		initialState = value;
	}

	private static void drawStateIcon()
	{
		if(sprites2[3] == null && gameMode != 0 || initialState == 20 || gameMode == 5)
			return;
		if(initialState == 0 || initialState == 1 || initialState == 2)
			sprites2[3].draw(1, 10, 318, 0);
		if(initialState == 1)
			sprites2[3].draw(0, 10, 320, 0);
		if(initialState == 4)
			sprites2[3].draw(0, 10, 320, 0);
		if(initialState == 2 || initialState == 3)
			sprites2[3].draw(2, 240 - 10, 318, 0);
	}

	private void drawScoreBar()
	{
		// The score text is redrawn into backBuffer only when layoutDirty is set.
		if(layoutDirty)
		{
			Renderer.setTarget(backBuffer);
			backBuffer.setColor(0);
			backBuffer.fillRect(150 - (sprites2[1].textWidth() + (sprites2[1].padding << 1) - 2), 0, 240 - (150 - (sprites2[1].textWidth() + (sprites2[1].padding << 1) - 2)), 19);
			drawFontText(0, sprites2[1], (new StringBuffer()).append("$").append(bestScore).toString(), 238, 0, 24);
			drawFontText(0, sprites2[1], (new StringBuffer()).append("").append(completedCount).toString(), 150 - (sprites2[1].textWidth() + (sprites2[1].padding << 1) - 2), 0, 20);
			layoutDirty = false;
			Renderer.setTarget(screenGraphics);
		}
		screenGraphics.drawImage(background, 0, 0, 0);
		if(comboCount <= 3)
			if(drawBufferedLayer > comboCount)
			{
				screenGraphics.setColor(0xff0000);
				screenGraphics.drawRoundRect(0, 0, sprites2[8].frameWidth(0) - 2, sprites2[8].frameHeight(0) - 2, 2, 2);
			}
		// Meter position on a 96-unit scale, then scaled to the frame width; past comboCount 3 it
		// moves a full computeScale per step, below that a quarter.
		int i;
		if(comboCount > 3)
			i = 4 + computeScale * (comboCount - 3);
		else
			i = 4 + (computeScale * comboCount) / 4;
		i = i * sprites2[8].frameWidth(0) / 96;
		int k = animPhase > 1 ? 0 : 1;
		sprites2[8].draw(1, i - k, 0, 0);
		if(comboCount <= 3)
			if(drawBufferedLayer > comboCount)
			{
				screenGraphics.setColor(0xff0000);
				screenGraphics.drawRect(0, 0, 240 - 1, 320 - 1);
			}
	}

	private void drawNeedle()
	{
		int j;
		// The needle rises in proportion to elapsed time over the song length (third levelData
		// entry, or speedTable for the board) and stops at y 106; before the start it rests at the
		// bottom.
		if(gameTimeMs < 0x0L)
			j = 106 + (sprites2[8].frameHeight(2) - 4);
		else
		if(customMode)
			j = 106 + (sprites2[8].frameHeight(2) - 4) - fromFixed(toFixed((int)gameTimeMs) / levelData[levelIndex * 6 + 2] * (sprites2[8].frameHeight(2) - 4));
		else
			j = 106 + (sprites2[8].frameHeight(2) - 4) - fromFixed(toFixed((int)gameTimeMs) / speedTable[boardCol] * (sprites2[8].frameHeight(2) - 4));
		if(j < 106)
			j = 106;
		int k = 3 + (sprites2[8].frameWidth(3) - 4);
		j += 2;
		j -= 2;
		sprites2[8].draw(3, k, j, 0);
	}

	private void drawProgressBar()
	{
		int i = 220;
		// cellY reaches 6000 when full; the clip reveals the bar from the bottom up.
		int j = cellY * animLayers[1].frameHeight(0) / 6000;
		screenGraphics.setClip(0, 160 + (animLayers[1].frameHeight(0) >> 1) - j, 240, j);
		// When full the bar shakes: animPhase 0..3 gives x 220, 218, 222, 224.
		if(cellY == 6000)
			i = 220 - (animPhase > 1 ? -animPhase + 1 : animPhase) * 2;
		animLayers[1].draw(0, i, 160, 0);
		screenGraphics.setClip(0, 0, 240, 320);
		if(gameState != 2)
			return;
		if(cellY == 6000)
		{
			// -1 means the full banner has not started; it shows string 55 for 40 frames, then 56,
			// and rearms once cellY drops.
			if(clearQueuedEvents == -1)
				clearQueuedEvents = 40;
			if(clearQueuedEvents > 0)
			{
				clearQueuedEvents--;
				drawLabel(0, sprites2[2], getString(55), 120, 80, 3);
			} else
			{
				drawLabel(0, sprites2[2], getString(56), 120, 80 - (sprites2[2].textWidth() << 1) + 30 - 20, 3);
			}
		} else
		{
			clearQueuedEvents = -1;
		}
	}

	private void drawBeatCounter()
	{
		// i counts completed groups of eight hits, j the hits still needed in the current group.
		int i = animTicks / 8;
		int j = 8 - (animTicks - i * 8);
		bannerY = 0x99;
		int l = i <= 0 ? i : i - 1;
		for(int k = 0; k < 3; k++)
			bannerY -= sprites2[7].frameHeight(k) >> 1;

		for(int i1 = 0; i1 < 8; i1++)
		{
			int j1;
			if(i1 < j || l + 1 >= sprites2[7].frameCount || animTicks <= 8)
				j1 = l;
			else
				j1 = l + 1;
			if(j1 >= sprites2[7].frameCount)
				j1 = sprites2[7].frameCount - 1;
			if((i1 & 1) == 0)
			{
				if(i1 == 6 || animTicks < 8 && i1 < j)
				{
					sprites2[7].selectFrame(0);
					sprites2[7].draw(i1 >> 1, 240, 300, 0);
				}
				if(animTicks >= 8 || i1 >= j)
				{
					sprites2[7].selectFrame(j1);
					sprites2[7].draw(i1 + 8 >> 1, 240, 300, 0);
				}
			} else
			{
				if(i1 == 7 || animTicks < 8 && i1 < j)
				{
					sprites2[7].selectFrame(0);
					sprites2[7].draw(i1 >> 1, 0, 300, 1);
				}
				if(animTicks >= 8 || i1 >= j - 3)
				{
					sprites2[7].selectFrame(j1);
					sprites2[7].draw(i1 + 8 >> 1, 0, 300, 1);
				}
			}
		}

	}

	private void drawFlashes()
	{
		if(gameState == 3)
			return;
		if(flashTicks > 0)
		{
			// flashTicks starts at 40 and the burst draws only while above 30, the first 10
			// frames.
			int k = flashTicks % sprites2[5].frameSize(2);
			if(flipped)
			{
				// In flipped mode the burst sweeps columns 0 to 4 one per frame, then stays on the
				// middle column.
				for(int i = 0; i < 5; i++)
					if((40 - flashTicks < 5 || i == 2) && (40 - flashTicks == i || 40 - flashTicks >= 5) && flashTicks > 30)
					{
						placeNote(i, 141);
						sprites2[5].selectFrame(i);
						sprites2[5].drawSprite(2, k, drawX, bannerY, 0);
					}

			} else
			{
				if(columnCounts[flashLane << 1] != -1 && flashTicks > 30)
				{
					placeNote(flashLane, 141);
					sprites2[5].selectFrame(flashLane);
					sprites2[5].drawSprite(2, k, drawX, bannerY, 0);
				}
				// Label 40 at eight hits, 41 at 16, capped at 43.
				int j = 40 + (animTicks / 8 - 1);
				if(j > 43)
					j = 43;
				if(j < 40)
					j = 40;
				if(cellY == 6000)
					drawFontText(0, sprites2[1], getString(j), 120, sprites2[8].frameHeight(0) + (sprites2[1].textWidth() + (sprites2[1].padding << 1) - 2) * 1, 3);
				else
					drawFontText(0, sprites2[1], getString(j), 120, 80, 3);
			}
			flashTicks--;
		} else
		{
			flashLane = -1;
		}
	}
}
