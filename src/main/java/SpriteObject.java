/*
 * Animates and draws one sprite built from a short-array record, using GameCore's shared timing
 * and state. The constructor picks a renderer slot and a display mode. update advances the frame,
 * then reselects the clip for animation types 2 and 3. Some end-of-clip cases write back into
 * GameCore.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteObject {
  public byte animType;
  public int frameTimer;
  public int x;
  public int y;
  public int spriteId;
  public Renderer frames;
  public int animIndex;
  public int frame;
  public int baseAnimIndex;
  public int layer;
  public int savedClipX = 0;
  public int savedClipY = 0;
  public int savedClipWidth = 0;
  public int savedClipHeight = 0;

  /**
   * Record fields: [0] slot offset type, [2] and [3] position, [4] slot, [5] to [8] animation
   * mode, [9] layer, [10] animType. data[4] is changed in place, so reusing the same array shifts
   * the slot again.
   */
  public SpriteObject(short[] data) {
    // For example, type 0 with data[4] = 3 gives slot 13, and type 2 gives 19; other types keep
    // the slot unchanged.
    switch (data[0] & 0xFF) {
      case 0:
        data[4] += 10;
        break;
      case 2:
        data[4] += 16;
        break;
    }

    this.frames = GameCore.rendererSlots[data[4]];
    this.spriteId = data[4];
    this.animIndex = 0;
    this.frameTimer = 0;

    // A frameTimer of -1 marks static drawing, which advanceAnimation skips. If all three are
    // negative, the sprite animates clip 0 from frame 0.
    if (data[5] >= 0) {
      this.frameTimer = -1;
      this.animIndex = data[5];
    } else if (data[6] >= 0) {
      this.frameTimer = -1;
      this.animIndex = -1;
      this.frame = data[6];
    } else if (data[7] >= 0) {
      this.animIndex = data[7];
      this.frame = data[8];
      this.baseAnimIndex = this.animIndex;
    }

    this.x = data[2];
    this.y = data[3];
    this.layer = data[9];
    this.animType = (byte) data[10];
  }

  public final void update() {
    advanceAnimation();

    switch (this.animType) {
      case 2: {
        // Offset from baseAnimIndex: power wins, then the high threshold, then the low one. For
        // example, a meter below both thresholds selects base+3.
        int clipIndex;
        if (GameCore.powerActive) {
          clipIndex = 0;
        } else if (GameCore.meterValue >= GameCore.thresholdHigh()) {
          clipIndex = 1;
        } else if (GameCore.meterValue >= GameCore.thresholdLow()) {
          clipIndex = 2;
        } else {
          clipIndex = 3;
        }
        setAnimation(this.baseAnimIndex + clipIndex);
        // This runs after any clip change, so a newly chosen clip tests its frame 0.
        if (this.frames.getFrameParts(this.animIndex, this.frame) < 2
            && this.animIndex != 3) {
          GameCore.pendingAction2 = 1;
        }
        break;
      }
      case 3:
        setAnimation(this.baseAnimIndex + GameCore.stageEvent);
        break;
      default:
        break;
    }
  }

  public final void move(int dx, int dy) {
    this.x += dx;
    this.y += dy;
  }

  /**
   * Resets only on a real change, so calling this every update with the same index keeps the clip
   * running.
   */
  private void setAnimation(int newAnimIndex) {
    if (newAnimIndex != this.animIndex) {
      this.animIndex = newAnimIndex;
      this.frame = 0;
      this.frameTimer = 0;
    }
  }

  private void advanceAnimation() {
    // Steps at most one frame per call once the accumulated delta reaches animationFrameMs, and
    // leftover time is dropped. While a gate below blocks, the timer keeps growing.
    if (this.frames != null && this.frameTimer >= 0 && this.animIndex != -1) {
      this.frameTimer += (int) GameCore.frameDelta;
      if (this.frameTimer >= GameCore.animationFrameMs) {
        // AnimType 2 sprites and slots 10, 11 and 14 wait for beatStarted.
        if (this.animType != 2 || GameCore.beatStarted) {
          if ((this.spriteId != 10 || GameCore.beatStarted)
              && (this.spriteId != 11 || GameCore.beatStarted)
              && (this.spriteId != 14 || GameCore.beatStarted)) {
            if (this.animType != 3
                || (GameCore.gameState != 1 || GameCore.introStep != 4)
                    && (GameCore.gameState != 1 || GameCore.introStep != 1)
                    && (GameCore.gameState != 2 || this.animIndex != 6)) {
              // Every path from here either holds or loops; none steps past the last frame.
              if (this.frame >= this.frames.getFrameCount(this.animIndex) - 1) {
                if (GameCore.animationFrameMs > 0) {
                  // Clips 7 and 8 of animType 3 in state 4 hold their last frame and move
                  // songEndPhase from 3 to 4.
                  if (this.animType == 3 && GameCore.gameState == 4
                      && (this.animIndex == 7 || this.animIndex == 8)) {
                          if (GameCore.songEndPhase == 3 && GameCore.gameState == 4
                              && GameCore.songEndPhase < 4) {
                            GameCore.songEndPhase = 4;
                          }
                    } else if (this.animType == 3 && GameCore.gameState == 1) {
                      // At other intro steps the last frame is held. Setting introStep to 4
                      // triggers the freeze gate above.
                      if (GameCore.introStep == 3) {
                        this.frame = 13;
                        this.frameTimer = 0;
                        GameCore.introStep = 4;
                      }
                    } else {
                      this.frame = 0;
                      this.frameTimer = 0;
                    }
                } else {
                  return;
                }
              } else {
                this.frame++;
                this.frameTimer = 0;
              }
            }
          }
        }
      }
    }
  }

  /**
   * Resetting the timer gives the new frame a full interval.
   */
  public final void setFrame(int frame) {
    if (this.spriteId == 10 || this.spriteId == 11 || this.spriteId == 14) {
      this.frame = frame;
      this.frameTimer = 0;
    }
  }

  private void drawAt(int cx, int cy) {
    if (this.frames == null) {
      return;
    }

    // The prior clip is saved in fields and restored after drawing.
    if (this.spriteId == 12 && GameCore.isClipping()) {
      this.savedClipX = Renderer.getGraphics().getClipX();
      this.savedClipY = Renderer.getGraphics().getClipY();
      this.savedClipWidth = Renderer.getGraphics().getClipWidth();
      this.savedClipHeight = Renderer.getGraphics().getClipHeight();
      Renderer.getGraphics().setClip(0, 20, 240, 141);
    }

    if (this.frameTimer >= 0) {
      this.frames.drawAnimFrame(this.animIndex, this.frame, cx, cy, this.layer);
    } else if (this.animIndex >= 0) {
      this.frames.drawAnim(this.animIndex, cx, cy, this.layer);
    } else if (this.frame >= 0) {
      this.frames.draw(this.frame, cx, cy, this.layer);
    }

    if (this.spriteId == 12 && GameCore.isClipping()) {
      Renderer.getGraphics().setClip(this.savedClipX, this.savedClipY, this.savedClipWidth,
          this.savedClipHeight);
    }
  }

  public final void render() {
    drawAt(this.x, this.y);
  }

  /**
   * g2 is left as the Renderer's target afterwards, not the target that was active before the
   * call.
   */
  public final void renderOffset(Graphics g1, Graphics g2, int offset) {
    Renderer.setGraphics(g1);
    drawAt(this.x, this.y - offset);
    Renderer.setGraphics(g2);
  }
}
