/*
 * Runs the actors of a 9-line by 7-column match-three board, each a pooled TileSprite whose type
 * picks its per-tick behaviour in update: colour tiles, item tiles, the player cursor, magic
 * gauges, one-shot effects and an invisible board controller. Positions are fixed point with 8
 * fractional bits, and setAnimation loads both frames and a motion vector from the shared sprite
 * sheet; paint then advances frames and sets finished, which update uses to step each tile's state
 * machine. The static board array maps each cell to an actor slot and is shared by the cursor, the
 * tiles and the controller; swapCells and moveDown move entries between cells, and clearMatchesAt
 * marks runs of three or more for removal. The controller (type 11) refills the top line, swaps
 * back moves that matched nothing, and rebuilds the board once no move is left. init must run
 * after type and sprite are set, which create does.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TileSprite {
   /**
    * Counts update calls; the constructor and clearState both set it to 50.
    */
   private int tick;
   /**
    * Index of this actor in GameCanvas.actors and the value stored in board cells; -1 marks a free
    * actor, which update skips and loadState may claim.
    */
   int slot;
   int index;
   private int pos;
   private Button sprite;
   int animId;
   /**
    * Shorts read by loadState after the fixed header, two bytes each.
    */
   private short[] frames;
   private boolean flipY;
   boolean flipX;
   /**
    * Tile state driven by moveStep: 0 idle, 1 sliding in a swap, 2 playing the drop-start
    * animation, 3 falling, 4 playing the landing animation, 5 merging away; item tiles use 2000
    * while their appear animation runs.
    */
   int state;
   /**
    * Position in fixed point with 8 fractional bits: paint draws at x >> 8, so 66 << 8 = 16896 is
    * pixel 66.
    */
   int x;
   int y;
   /**
    * Per-tick velocity and acceleration in the same fixed point, loaded from the sprite's motion
    * table by setAnimation and integrated in update for types 0 and 2.
    */
   private int velX;
   private int velY;
   private int accelX;
   private int accelY;
   int layer;
   private int type;
   int actionMode;
   private int counter;
   /**
    * frameTimer counts paint calls spent on the current frame; frameLength and frameId are
    * unpacked from the frame data by loadFrameData.
    */
   private int frameTimer;
   private int frameLength;
   private int frameId;
   /**
    * Index of the current frame within the animation; -1 right after the last frame ends.
    */
   int frameNum;
   /**
    * Set by advanceFrame when an animation runs past its last frame and cleared only by
    * playAnimation and setAnimation; the state steps in update and moveStep wait on it.
    */
   boolean finished;
   private int waitTicks;
   /**
    * Pixel point (30, 215) that the vine-up icon moves toward in paint; the type 3 gauge only
    * fills while the icon rests on it.
    */
   private static int[] flyTarget = {30, 215};
   /**
    * Current pixel position of that icon, set from the position of a merged awakened tile.
    */
   private static int flyX;
   private static int flyY;
   int lineId;
   /**
    * Index of the keyframe record followKeyframes interpolates from; kept between calls so the
    * search starts near the last match.
    */
   int pairIndex;
   /**
    * Once set by a keyframe that starts scene 16, followKeyframes does nothing for any actor.
    */
   private static boolean triggered = false;
   static short[] tileData = new short[4];
   /**
    * Counts updates since the last setAnimation; the board controller uses it to wait 10 ticks
    * between marking a reshuffle and rebuilding.
    */
   private int moveTicks;
   /**
    * -1 for no item, otherwise 0–3: on a colour tile, the item it leaves behind when it merges; on
    * an item tile (type 2), the effect it fires and its animation block itemKind * 12.
    */
   private int itemKind;
   /**
    * Level-data column chosen by pickBlockItem and the value read there.
    */
   private int spawnValue;
   private int spawnCol;
   private static TileSprite bannerSprite;
   private static TileSprite comboSprite;
   /**
    * Awakened tiles merged in the current level, capped at the level's target in levelData column
    * 1; reaching the target ends the level in clearMatchesAt, and the type 3 gauge fills in
    * proportion to it.
    */
   static int awakenedCleared;
   private static int pendingHint;
   private int flags;
   private int moveDir;
   /**
    * Fixed-point x or y at which the slide stops, one cell (23 or 22 pixels) from where it
    * started.
    */
   private int moveTarget;
   private int col;
   private int row;
   /**
    * Marks a tile that plays the alternate animation range chosen by mapFrame and counts toward
    * awakenedCleared when merged.
    */
   boolean awakened;
   /**
    * Fixed-point y of the line the tile is falling to, set by updateTargetY.
    */
   private int targetY;
   /**
    * Cursor cell with the same meaning as col and row: curCol is the line, curRow the column.
    */
   static int curCol;
   static int curRow;
   /**
    * True while the cursor has grabbed a tile; the next cursor step swaps it with the neighbour
    * and clears it.
    */
   static boolean holding;
   private boolean dragging;
   static short[][] board;
   static TileSprite cursorSprite;
   /**
    * Matches since the board was last free of merging tiles; the controller zeroes it on a tick
    * with no tile in state 5.
    */
   private static int mergeCount;
   /**
    * Set when no swap can make a run; blocks the cursor and, after a 10-tick delay, makes the
    * controller rebuild the board.
    */
   static boolean reshufflePending;
   /**
    * int[2] pairs of actor slots {first, second} from player swaps, kept until both tiles finish
    * sliding so the controller can swap back a move that matched nothing.
    */
   private static Vector pendingSwaps;
   /**
    * Incremented for each awakened tile spawned at the top and decremented when an awakened tile
    * finishes merging.
    */
   private static int fallCount;
   /**
    * Controller ticks since the last awakened spawn; once it reaches 36 the next tile spawned into
    * the top line is awakened.
    */
   private static int spawnTimer;
   static boolean comboActive;
   static int scoreBonus;
   /**
    * Incremented by markMerging for every tile sent into state 5.
    */
   static int tilesCleared;
   static int maxCombo;
   /**
    * 10 per full group of three in the combo total, capped at 99 by recordCombo.
    */
   static int comboPercent;
   /**
    * Colour index of a tile, which also selects its animation block (color << 5); clearState sets
    * -1, and canHold and the select key treat -1 as a non-colour actor.
    */
   public int color;
   /**
    * Start animation of each colour: entry c is c * 32, so spawnToken's start animation equals
    * color << 5 for colours 0–5.
    */
   private static int[] rowOffsets;

   static {
      int[][] spans = {{6, 2}, {6, 2}, {6, 2}, {6, 2}};
      // Filled so that offsets[c] == c << 5 for the six colours.
      int[] offsets = new int[6];
      offsets[1] = 32;
      offsets[2] = 64;
      offsets[3] = 96;
      offsets[4] = 128;
      offsets[5] = 160;
      rowOffsets = offsets;
   }

   /**
    * A new actor starts free (slot -1), so loadState can claim it.
    */
   public TileSprite() {
      this.tick = 50;
      this.pairIndex = 0;
      this.slot = -1;
   }

   /**
    * Claims a free actor for a record index and returns false without change if this actor already
    * holds a slot. A negative index gives an actor of type -1, which init skips; otherwise the
    * record is parsed and the animation started before the slot is stored.
    */
   final boolean loadState(int slot, int index) {
      if(this.slot >= 0) {
         return false;
      } else {
         this.index = index;
         this.clearState();
         if(index >= 0) {
            int offset = ((int[])null)[index];
            byte[] data = null;
            // Record layout read below: two skipped bytes, type, animation, a four-byte flag word
            // (value 1 flipX, value 2 flipY), layer, a byte holding twice the frame count,
            // two-byte x and y in pixels, eight skipped bytes, then two bytes per frame.
            offset += 2;
            this.type = data[offset++];
            this.animId = data[offset++];
            int bits = GameCanvas.bytesToInt(data, offset, 4);
            offset += 4;
            this.flipX = (bits & 1) != 0;
            this.flipY = (bits & 2) != 0;
            this.layer = data[offset++];
            // The byte is halved, so a stored 6 gives 3 frames.
            int frameCount = data[offset++] >> 1;
            this.frames = new short[frameCount];
            // Pixel coordinates are shifted into the 8-bit fixed point used by x and y.
            this.x = GameCanvas.bytesToInt(data, offset, 2) << 8;
            offset += 2;
            this.y = GameCanvas.bytesToInt(data, offset, 2) << 8;
            offset += 2;
            offset += 8;
            if(frameCount > 0) {
               for(int i = 0; i < frameCount; ++i) {
                  this.frames[i] = (short)GameCanvas.bytesToInt(data, offset, 2);
                  offset += 2;
               }
            }

            // The sprite must be set before setAnimation, which reads its motion table.
            this.sprite = GameCanvas.slots[this.type];
            this.setAnimation(this.animId, true);
         } else {
            this.type = -1;
         }

         this.slot = slot;
         return true;
      }
   }

   /**
    * Drops the sprite and flips and frees the slot; returns true only if the actor was in use, so
    * a second call returns false.
    */
   final boolean release() {
      this.flipX = false;
      this.flipY = false;
      if(this.sprite != null) {
         this.sprite = null;
      }

      if(this.slot < 0) {
         return false;
      } else {
         slot = -1;
         return true;
      }
   }

   /**
    * Takes an actor from GameCanvas.activateActor and sets type, sprite and fixed-point position
    * before calling init, so positions set in init replace the x and y passed here (types 3, 8, 9,
    * and type 4 with animation 4 or with animation 0 in worlds 0–3). animId -1 skips setAnimation.
    */
   static TileSprite create(int type, int animId, int x, int y, boolean flip) {
      TileSprite actor = GameCanvas.activateActor(-1, true);
      actor.x = x;
      actor.y = y;
      actor.type = type;
      actor.sprite = GameCanvas.slots[type];
      actor.flipX = false;
      actor.layer = 10;
      if(animId != -1) {
         actor.setAnimation(animId, true);
      }

      actor.init();
      return actor;
   }

   /**
    * Resets motion, layer, timers, colour, frames and sprite and always returns true; flips,
    * awakened, state and board cell are left as they were.
    */
   final boolean clearState() {
      this.velX = 0;
      this.velY = 0;
      this.accelX = 0;
      this.accelY = 0;
      this.layer = -1;
      this.waitTicks = 0;
      this.pos = 0;
      this.actionMode = 0;
      this.counter = 0;
      this.tick = 50;
      this.color = -1;
      this.frames = null;
      this.sprite = null;
      return true;
   }

   /**
    * Restarts animId from frame 0 and clears finished; unlike setAnimation it keeps the current
    * velocity and acceleration and restarts even when the animation is unchanged.
    */
   final void playAnimation(int animId) {
      finished = false;
      this.animId = animId;
      this.frameNum = 0;
      this.frameTimer = 0;
      loadFrameData();
   }

   /**
    * Switches animation and loads its motion. -1 only prints and returns, so callers whose switch
    * found no animation leave the actor as it was; the same animation without force is ignored,
    * which lets per-tick calls avoid restarting a running loop.
    */
   final void setAnimation(int animId, boolean force) {
      if (animId == -1) {
         System.out.println("m_animationID" + type);
         System.out.println("Unnnnnnnnnnnnnndefinedddddddddddddd");
         return;
      }
      if (animId == this.animId && !force) {
         return;
      }
      finished = false;
      this.animId = animId;
      this.frameNum = 0;
      this.frameTimer = 0;
      this.loadFrameData();
      if (this.type == 3) {
         System.out.println("ChangeAction_if (m_animationID == Const.ID_TENG)");
      }
      // motionRow maps the animation to a row of four ints in motion: velX, velY, accelX, accelY;
      // e.g. row 3 reads motion[12] to motion[15].
      int motionIndex = this.sprite.motionRow[this.animId];
      this.velX = 0;
      this.velY = 0;
      this.accelX = 0;
      this.accelY = 0;
      this.velX = this.sprite.motion[(motionIndex << 2) + 0];
      this.velY = this.sprite.motion[(motionIndex << 2) + 1];
      this.accelX = this.sprite.motion[(motionIndex << 2) + 2];
      this.accelY = this.sprite.motion[(motionIndex << 2) + 3];
      // Mirrored actors move the other way horizontally; vertical motion is unchanged.
      if (this.flipX) {
         this.velX = -this.velX;
         this.accelX = -this.accelX;
      }
      // Resetting moveTicks here makes it count ticks since this animation began.
      this.moveTicks = 0;
   }

   /**
    * Called once per paint. With frameLength 3 the first two calls keep the frame and the third
    * moves on. Past the last frame it sets finished and frameNum -1; on the next due step frameNum
    * becomes 0 and the animation loops while finished stays true until the next playAnimation or
    * setAnimation. Type 3 stops at the end without finished and without reloading, so the frameId
    * its update writes is kept.
    */
   private int advanceFrame() {
      if (this.frameTimer >= 0) {
         ++this.frameTimer;
      }
      if (this.frameTimer < this.frameLength) {
         return this.frameId;
      }
      ++this.frameNum;
      try {
         if (this.frameNum >= this.sprite.frameCounts[this.animId]) {
            if (this.type == 3) {
               return 0;
            }
            this.frameNum = -1;
            this.finished = true;
            return 0;
         }
      } catch (Exception e) {
      }
      this.frameTimer = 0;
      this.loadFrameData();
      return this.frameId;
   }

   /**
    * Re-reads frameId and frameLength for the current frame without touching frameNum or the
    * timer.
    */
   public final void reloadFrame() {
      this.loadFrameData();
   }

   /**
    * Two bytes per frame: e.g. bytes 1 and 35 pack to 291, giving frameId 9 and a length of 3
    * paints. Any index error, such as frameNum -1, leaves the previous frameId and frameLength in
    * place.
    */
   private void loadFrameData() {
      try {
         // high 11 bits: frame id, low 5 bits: frame length in ticks
         int packed = (this.sprite.frameData[this.animId][this.frameNum << 1] << 8) + (this.sprite.frameData[this.animId][(this.frameNum << 1) + 1] & 255);
         this.frameId = packed >> 5;
         this.frameLength = packed & 31;
      } catch (Exception ex) {
         return;
      }
   }

   /**
    * Draws the current frame at the actor's pixel position, then advances the animation, so
    * animation timing is counted in paint calls. Type 11 returns before both, so the controller
    * never advances or finishes an animation.
    */
   final void paint(Graphics g) {
      try {
         if (this.type == 11) {
            return;
         }
         int frame = this.frameId;
         if (GameCanvas.gameState != 11) {
            this.sprite.draw(0, frame, this.x >> 8, this.y >> 8, this.flipX,
                    this.flipY);
         } else {
            this.sprite.draw(0, frame, this.x >> 8, this.y >> 8, this.flipX,
                    this.flipY);
         }
         // The clip is reset to the full 240-pixel width and screen height after each sprite draw.
         g.setClip(0, 0, 240, ScreenSize.height);
         this.advanceFrame();
         // The vine-up icon is drawn and stepped from every painted actor: flyX and flyY are
         // static, so it moves one pixel per painted actor per frame until it reaches flyTarget.
         if (!GameCanvas.vineUpFlying) {
            return;
         }
         // Draws the first of six equal-width frames laid side by side in the image.
         GameCanvas.screenGraphics.drawRegion(GameCanvas.vineUpImage,
                 0 * GameCanvas.vineUpImage.getWidth() / 6, 0,
                 GameCanvas.vineUpImage.getWidth() / 6, GameCanvas.vineUpImage.getHeight(),
                 0, flyX, flyY, 0);
         // x only moves left toward 30 while y moves toward 215 from either side; both are clamped
         // so they stop exactly on the target.
         if (flyX > flyTarget[0]) {
            flyX--;
            flyX = flyX < flyTarget[0] ? flyTarget[0] : flyX;
         }
         if (flyY > flyTarget[1]) {
            flyY--;
            flyY = flyY < flyTarget[1] ? flyTarget[1] : flyY;
         } else {
            if (flyY < flyTarget[1]) {
               flyY++;
               flyY = flyY > flyTarget[1] ? flyTarget[1] : flyY;
            }
         }
         // The flag clears only when both coordinates sit on the target, the same condition that
         // lets the type 3 gauge fill.
         if (flyX != flyTarget[0] || flyY != flyTarget[1]) {
            return;
         }
         GameCanvas.vineUpFlying = false;
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Moves an actor along 8-byte keyframe records: byte 0 the tick, byte 1 an animation, byte 2 a
    * scene trigger when not negative, bytes 3–4 and 5–6 x and y, byte 7 flags (value 1 flipX,
    * value 4 remove). The loop finds the record bracketing GameCanvas.moveTick, fires its event on
    * an exact tick, then interpolates toward the next record.
    */
   final void followKeyframes() {
      if (TileSprite.triggered) {
         return;
      }
      byte[] keyframes = null;
      int total = keyframes.length / 8;
      int base;
      while (true) {
         base = this.pairIndex << 3;
         byte flagsByte = keyframes[base + 7];
         // moveOffset counts thirds of a tick, so requiring a multiple of 3 fires each record's
         // event only on the first of its three sub-steps.
         if (GameCanvas.moveTick == (keyframes[base] & 255)) {
            if (GameCanvas.moveOffset % 3 == 0) {
               // Flag value 4 removes the actor and sets bit 1024 in the scene flag entry for this
               // actor's record index.
               if ((flagsByte & 4) != 0) {
                  GameCanvas.deactivateActor(this.slot);
                  int[] sceneFlags = null;
                  sceneFlags[this.index] |= 1024;
                  return;
               }
               int unlockLevel;
               // A non-negative byte 2 stops keyframe playback for every actor and switches to
               // scene 16.
               if ((unlockLevel = keyframes[base + 2]) >= 0) {
                  TileSprite.triggered = true;
                  GameCanvas.setScene(16);
                  return;
               }
               int targetAnim = keyframes[base + 1] & 255;
               this.flipX = (flagsByte & 1) == 1;
               this.setAnimation(targetAnim, true);
            }
            break;
         }
         // Stops searching when past the last record's tick or strictly inside the current pair;
         // otherwise steps pairIndex back or forward by one record per pass.
         if (GameCanvas.moveTick > (keyframes[keyframes.length - 8] & 255)
                 || GameCanvas.moveTick > (keyframes[base] & 255) && GameCanvas.moveTick < (keyframes[base + 8] & 255)) {
            break;
         }
         if (GameCanvas.moveTick < (keyframes[base] & 255)) {
            --this.pairIndex;
            if (this.pairIndex < 0) {
               this.pairIndex = 0;
               return;
            }
            continue;
         }
         if (GameCanvas.moveTick >= (keyframes[base + 8] & 255)) {
            ++this.pairIndex;
         }
      }
      // Interpolates only when a next record exists. Records at ticks 10 and 20 give span 30; at
      // moveOffset 45 elapsed is 15, so x going from 100 to 160 lands at 130 pixels before the
      // shift into fixed point.
      if (this.pairIndex < total - 1) {
         final short startX = GameCanvas.toShort(keyframes[base + 3], keyframes[base + 3 + 1]);
         final short startY = GameCanvas.toShort(keyframes[base + 5], keyframes[base + 5 + 1]);
         final short endX = GameCanvas.toShort(keyframes[base + 3 + 8], keyframes[base + 3 + 8 + 1]);
         final short endY = GameCanvas.toShort(keyframes[base + 5 + 8], keyframes[base + 5 + 8 + 1]);
         int span = ((keyframes[base + 8] & 255) - (keyframes[base] & 255)) * 3;
         int elapsed = GameCanvas.moveOffset - (keyframes[base] & 255) * 3;
         this.x = startX + (endX - startX) * elapsed / span << 8;
         this.y = startY + (endY - startY) * elapsed / span << 8;
      }
   }

   /**
    * Per-tick behaviour chosen by type; free actors (slot -1) are skipped. Types 0 and 2 run their
    * state step before integrating motion, so an animation change made in the step also sets the
    * motion applied in the same tick.
    */
   final void update() {
      if (this.slot == -1) {
         return;
      }
      ++moveTicks;
      ++this.tick;
      switch (this.type) {
         case 0:
            this.moveStep();
            this.velX += this.accelX;
            this.velY += this.accelY;
            this.x += this.velX;
            this.y += this.velY;
            return;
         case 1: {
            // In training the cursor may act only on ticks where cursorStepAllowed is set, and
            // each such tick consumes it.
            if (GameCanvas.trainingActive) {
               if (!GameCanvas.cursorStepAllowed) {
                  return;
               }
               GameCanvas.cursorStepAllowed = false;
            }
            this.layer = 19;
            // While the board is being rebuilt the cursor ignores input and skips its animation
            // upkeep.
            if (reshufflePending) {
               return;
            }
            // The cursor cell is recomputed from its pixel position: x 135, y 132 gives column
            // (135 - 66) / 23 = 3 and line (220 - 132) / 22 = 4.
            curRow = ((this.x >> 8) - 66) / 23;
            int oldCol = curCol = (220 - (this.y >> 8)) / 22;
            int oldRow = curRow;
            // Moves one column left (x minus 23 pixels). With a tile held the target must be
            // selectable; isSelectable rejects out-of-range cells, so a held move never wraps, and
            // a refused move restores the cell, plays cursor animation 3 and leaves the switch,
            // skipping the upkeep below for this tick.
            if (GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(256)) {
               --curRow;
               if (holding) {
                  if (!this.isSelectable()) {
                     curRow = oldRow;
                     this.setAnimation(3, true);
                     break;
                  }
                  this.setAnimation(0, true);
                  // The held tile goes back to idle state and its idle animation before the swap
                  // sets it sliding.
                  this.settleCell(oldCol, oldRow);
               }
               this.x -= 5888;
               // A free cursor wraps from column 0 to column 6 at pixel 66 + 6 * 23 = 204.
               if (curRow < 0) {
                  curRow = 6;
                  this.x = 66 + curRow * 23 << 8;
               }
               if (holding) {
                  // The old cell slides left (direction 2) and the neighbour right (-2); holding
                  // ends after one swap.
                  this.swapCells(oldCol, oldRow, 2, curCol, curRow, -2, false);
                  holding = false;
               }
            } else if (GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(1024)) {
               ++curRow;
               if (holding) {
                  if (!this.isSelectable()) {
                     curRow = oldRow;
                     this.setAnimation(3, true);
                     break;
                  }
                  this.setAnimation(0, true);
                  this.settleCell(oldCol, oldRow);
               }
               this.x += 5888;
               if (curRow >= 7) {
                  curRow = 0;
                  this.x = 16896;
               }
               if (holding) {
                  this.swapCells(oldCol, oldRow, -2, curCol, curRow, 2, false);
                  holding = false;
               }
            } else if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(64)) {
               ++curCol;
               if (holding) {
                  if (!this.isSelectable()) {
                     curCol = oldCol;
                     this.setAnimation(3, true);
                     break;
                  }
                  this.setAnimation(0, true);
                  this.settleCell(oldCol, oldRow);
               }
               this.y -= 5632;
               if (curCol >= 9) {
                  curCol = 0;
                  this.y = 56320;
               }
               if (holding) {
                  this.swapCells(oldCol, oldRow, 1, curCol, curRow, -1, false);
                  holding = false;
               }
            } else if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(4096)) {
               --curCol;
               if (holding) {
                  if (!this.isSelectable()) {
                     curCol = oldCol;
                     this.setAnimation(3, true);
                     break;
                  }
                  this.setAnimation(0, true);
                  this.settleCell(oldCol, oldRow);
               }
               this.y += 5632;
               if (curCol < 0) {
                  curCol = 8;
                  this.y = 220 - curCol * 22 << 8;
               }
               if (holding) {
                  this.swapCells(oldCol, oldRow, -1, curCol, curRow, 1, false);
                  holding = false;
               }
            } else if (GameCanvas.isKeyPressed(1048576) || GameCanvas.isKeyPressed(512)) {
               // ready is false for empty cells and for tiles not in state 0, so sliding, falling
               // or merging cells ignore the key.
               boolean ready = board[curCol][curRow] != -1 && board[curCol][curRow] != -2
                       ? GameCanvas.actors[board[curCol][curRow]].hasState(0) : false;
               if (!ready) {
                  return;
               }
               if (GameCanvas.actors[board[curCol][curRow]].color == -1
                       && board[curCol][curRow] != -1
                       && board[curCol][curRow] != -2) {
                  // These are the idle animations itemKind * 12 for kinds 0–3, so an item fires
                  // only while it rests.
                  if (GameCanvas.actors[board[curCol][curRow]].animId == 0
                          || GameCanvas.actors[board[curCol][curRow]].animId == 24
                          || GameCanvas.actors[board[curCol][curRow]].animId == 36
                          || GameCanvas.actors[board[curCol][curRow]].animId == 12) {
                     int line = curCol;
                     int column = curRow;
                     if (board[line][column] != -2 && board[line][column] != -1
                             && GameCanvas.actors[board[line][column]].color == -1) {
                        // Each kind calls its own GameCanvas effect; kind 1 takes crossItemLevel
                        // and kind 3 lightningItemLevel as strength, and both also vibrate for
                        // 200.
                        switch (GameCanvas.actors[board[line][column]].itemKind) {
                           case 0:
                              GameCanvas.bonusActive = true;
                              GameCanvas.drawTimeBonus();
                              if (GameCanvas.gameState == 10 && GameCanvas.selectedRow == 0
                                      && GameCanvas.stageIndex == 0) {
                              }
                              break;
                           case 1:
                              GameCanvas.vibrate(200);
                              GameCanvas.explodeLine(line, column, GameCanvas.crossItemLevel);
                              if (GameCanvas.gameState == 10 && GameCanvas.selectedRow == 0
                                      && GameCanvas.stageIndex == 0) {
                              }
                              break;
                           case 2:
                              GameCanvas.timedEffectActive = true;
                              GameCanvas.timedEffectStart = System.currentTimeMillis();
                              if (GameCanvas.gameState == 10 && GameCanvas.selectedRow == 0
                                      && GameCanvas.stageIndex == 0) {
                              }
                              break;
                           case 3:
                              GameCanvas.vibrate(200);
                              GameCanvas.clearRandomColor(GameCanvas.lightningItemLevel);
                              break;
                           default:
                              break;
                        }
                        // Starts the removal animation: 53 + crossItemLevel for kind 1, otherwise
                        // 11 + kind * 12 (kind 2 plays 35); update type 2 frees the actor and
                        // empties the cell once either finishes.
                        if (GameCanvas.actors[board[line][column]].animId == 0
                                || GameCanvas.actors[board[line][column]].animId == 12
                                || GameCanvas.actors[board[line][column]].animId == 24
                                || GameCanvas.actors[board[line][column]].animId == 36) {
                           if (GameCanvas.actors[board[line][column]].itemKind == 1) {
                              GameCanvas.actors[board[line][column]].layer = 25;
                              GameCanvas.actors[board[line][column]].playAnimation(53 + GameCanvas.crossItemLevel);
                           } else {
                              int kind = GameCanvas.actors[board[line][column]].animId / 12;
                              GameCanvas.actors[board[line][column]].layer = 25;
                              GameCanvas.actors[board[line][column]].playAnimation(11 + kind * 12);
                           }
                        }
                     }
                  }
               } else {
                  // Grabbing needs canHold; the cursor plays animation 2 and the tile its grab
                  // animation, offset 7 of its colour block, or offset 24 when its current
                  // animation is already in the awakened range (offset 15 or more).
                  if (!holding) {
                     if (!canHold()) {
                        return;
                     }
                     this.setAnimation(2, true);
                     TileSprite target = GameCanvas.actors[board[curCol][curRow]];
                     int targetAnim = -1;
                     switch (target.type) {
                        case 0: {
                           int base = (target.color << 5) + 7;
                           if (target.animId % 32 >= 15) {
                              base = (target.color << 5) + 24;
                           }
                           targetAnim = this.mapFrame(base);
                           break;
                        }
                        default:
                           break;
                     }
                     // Item tiles and other types leave targetAnim at -1, which setAnimation
                     // ignores.
                     target.setAnimation(targetAnim, true);
                  } else {
                     // Releasing without moving plays release offset 9, or itemKind * 12 + 8 for
                     // an item; moveStep later returns either to idle.
                     this.setAnimation(0, true);
                     TileSprite target = GameCanvas.actors[board[curCol][curRow]];
                     int targetAnim = -1;
                     switch (target.type) {
                        case 0:
                           targetAnim = this.mapFrame((target.color << 5) + 9);
                           break;
                        case 2:
                           targetAnim = target.itemKind * 12 + 8;
                           break;
                        default:
                           break;
                     }
                     target.setAnimation(targetAnim, true);
                  }
                  // holding and dragging flip together. heldTileColor is read after the new
                  // animation is set, and animId / 32 is the colour block: grabbing colour 2 plays
                  // 71, giving 2. magicCheckState 0 lets the next match from this move check for
                  // magic.
                  holding = !holding;
                  this.dragging = !this.dragging;
                  GameCanvas.heldTileColor = GameCanvas.actors[board[curCol][curRow]].animId / 32;
                  GameCanvas.magicCheckState = 0;
               }
            }

            // Cursor upkeep: animation 1 while the cell cannot be held, 0 when it can, and a
            // finished animation 3 (refused move) goes back to 2; the unforced call keeps
            // animation 1 running rather than restarting it each tick.
            if (canHold()) {
               if (this.animId == 1) {
                  this.setAnimation(0, true);
               }
            } else {
               this.setAnimation(1, false);
            }

            if (this.animId == 3 && this.finished) {
               this.setAnimation(2, true);
            }
            return;
         }
         // Animation 69 is the combo effect made by createCombo: it only waits to finish and then
         // frees itself.
         case 2:
            if (this.animId == 69) {
               this.layer = 20;
               if (this.finished) {
                  this.animId = 68;
                  GameCanvas.deactivateActor(this.slot);
               }
               break;
            }
            this.layer = 18;
            // A finished removal animation (offset 11 of an item block, or 53 and up) frees the
            // item and empties its cell, found from the pixel position with the same formulas the
            // cursor uses.
            if (this.finished && (this.animId % 12 == 11 || this.animId >= 53)) {
               int column = ((this.x >> 8) - 66) / 23;
               int line = (220 - (this.y >> 8)) / 22;
               GameCanvas.deactivateActor(this.slot);
               board[line][column] = -1;
               break;
            }
            this.moveStep();
            this.velX += this.accelX;
            this.velY += this.accelY;
            this.x += this.velX;
            this.y += this.velY;
            // State 2000 covers an item's appear animation itemKind * 12 + 1; when it ends the
            // tile goes idle on itemKind * 12.
            switch (this.state) {
               case 2000:
                  if (this.finished) {
                     this.state = 0;
                     this.setAnimation(this.animId - 1, true);
                  }
                  break;
               default:
                  break;
            }
            return;
         // Gauge: each update adds one frame up to awakenedCleared * (70 / target), but only while
         // the vine-up icon rests on its target. With target 10 each cleared tile is worth 7
         // frames, so 3 cleared allow frame 21; with target 8 integer division gives 8 per tile
         // and a top of 64. gameMode 1 pins it at 70.
         case 3:
            if (GameCanvas.gameMode == 1) {
               this.frameId = 70;
               break;
            }
            if (flyX == flyTarget[0] && flyY == flyTarget[1]) {
               int next = ++this.frameId;
               int max = awakenedCleared * (70 / GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.stageIndex][1]);
               next = next > max ? max : next;
               this.frameId = next;
            }
            return;
         case 4:
            // Red group (animations 0–2) and blue group (4, 5, 7, 9) follow the requests in
            // GameCanvas.redMagicAnim and blueMagicAnim; a request other than the current
            // animation restarts on it.
            switch (this.animId) {
               case 0:
               case 1:
               case 2:
                  if (GameCanvas.redMagicAnim >= 0 && this.animId != GameCanvas.redMagicAnim) {
                     this.playAnimation(GameCanvas.redMagicAnim);
                     return;
                  }
                  // Animation 1 repeats until another request arrives. Animation 2 finishing
                  // freezes the clock, disarms, and adds (redMagicLevel + 1) * 10000 to the level
                  // timer and (redMagicLevel + 1) * 10 to comboCount, e.g. 20000 and 20 at level
                  // 1; any finished animation other than 1 then returns to 0.
                  if (this.finished && this.animId != 1) {
                     if (this.animId == 2) {
                        GameCanvas.clockFrozen = true;
                        GameCanvas.vibrateBrief(500);
                        GameCanvas.redMagicAnim = -1;
                        GameCanvas.armedMagicColor = -1;
                        GameCanvas.levelTimer.setRemaining(GameCanvas.levelTimer.getRemaining() + (GameCanvas.redMagicLevel + 1) * 10000);
                        GameCanvas.comboCount += (GameCanvas.redMagicLevel + 1) * 10;
                     }
                     this.playAnimation(0);
                  }
                  break;
               case 4:
               case 5:
               case 7:
               case 9:
                  if (GameCanvas.blueMagicAnim >= 0 && this.animId != GameCanvas.blueMagicAnim) {
                     this.playAnimation(GameCanvas.blueMagicAnim);
                     return;
                  }
                  // Blue 7 repeats while armed; 4, 5 and 9 finishing clear the request and return
                  // to 4.
                  if (this.finished && this.animId != 7) {
                     GameCanvas.blueMagicAnim = -1;
                     this.playAnimation(4);
                     return;
                  }
                  break;
               default:
                  break;
            }
            return;
         // One-shot effect: freed as soon as its animation finishes.
         case 5:
            if (this.finished) {
               GameCanvas.deactivateActor(this.slot);
            }
            return;
         case 8:
            // White follows whiteMagicAnim like the red group but without a reward: a finished
            // animation other than 1 clears the request and returns to 0.
            if (GameCanvas.whiteMagicAnim >= 0 && this.animId != GameCanvas.whiteMagicAnim) {
               this.playAnimation(GameCanvas.whiteMagicAnim);
               break;
            }
            if (this.finished && this.animId != 1) {
               GameCanvas.whiteMagicAnim = -1;
               this.playAnimation(0);
            }
            return;
         case 9:
            // Yellow behaves the same way with yellowMagicAnim.
            if (GameCanvas.yellowMagicAnim >= 0 && this.animId != GameCanvas.yellowMagicAnim) {
               this.playAnimation(GameCanvas.yellowMagicAnim);
               break;
            }
            if (this.finished && this.animId != 1) {
               GameCanvas.yellowMagicAnim = -1;
               this.playAnimation(0);
            }
            return;
         // Board controller, run every tick while on animation 0; the actor is never drawn.
         case 11:
            switch (this.animId) {
               case 0: {
                  boolean idle = true;
                  // The break leaves only the column loop; the line loop goes on but idle is
                  // already false, so mergeCount resets only on a tick with no tile merging.
                  for (int line = 0; line < 9; line++) {
                     for (int column = 0; column < 7; column++) {
                        if (board[line][column] != -1 && board[line][column] != -2
                                && GameCanvas.actors[board[line][column]].hasState(5)) {
                           idle = false;
                           break;
                        }
                     }
                  }
                  if (idle) {
                     mergeCount = 0;
                  }

                  // refill empty cells of the top line
                  int spawnX = 66;
                  for (int column = 0; column < 7; column++) {
                     if (board[8][column] == -1) {
                        boolean hint;
                        // spawnTimer is only reset by a spawn, so the first top-line spawn at or
                        // after 36 controller ticks since the last awakened one is awakened; other
                        // cells filled on the same tick are normal.
                        if (spawnTimer >= 36) {
                           spawnTimer = 0;
                           ++fallCount;
                           hint = true;
                        } else {
                           hint = false;
                        }
                        TileSprite spawned;
                        if (hint) {
                           spawned = this.createBoardTile(8, column, spawnX, 22, false, true);
                        } else {
                           spawned = this.createBoardTile(8, column, spawnX, 22, false, false);
                        }
                        spawned.startDrop();
                        spawned.flags = 0;
                        spawned.flags |= 1;
                        spawned.updateTargetY();
                     }
                     spawnX += 23;
                  }
                  ++spawnTimer;

                  // swaps that produced no match are swapped back
                  int[] donePairs = new int[pendingSwaps.size()];
                  for (int k = 0; k < donePairs.length; k++) {
                     donePairs[k] = -1;
                  }
                  int doneCount = 0;
                  for (int k = 0; k < pendingSwaps.size(); k++) {
                     int[] pair = (int[]) pendingSwaps.elementAt(k);
                     TileSprite first = GameCanvas.actors[pair[0]];
                     TileSprite second = GameCanvas.actors[pair[1]];
                     // A pair is settled once neither tile is still sliding; it is swapped back
                     // unless one of its colour tiles is merging. The swap back uses the tiles'
                     // current cells and negated directions with revert true, so it is not queued
                     // again, and the pair is dropped whether or not the swap back ran.
                     if (!first.hasState(1) && !second.hasState(1)) {
                        boolean revert = true;
                        if (first.type == 0 && first.hasState(5)) {
                           revert = false;
                        }
                        if (second.type == 0 && second.hasState(5)) {
                           revert = false;
                        }
                        if (revert) {
                           this.swapCells(second.col, second.row, -second.moveDir, first.col, first.row, -first.moveDir, true);
                        }
                        donePairs[doneCount] = k;
                        doneCount++;
                     }
                  }
                  // Removal runs from the highest recorded index down so the indices still to
                  // remove stay valid as elements shift.
                  for (int k = doneCount - 1; k >= 0; k--) {
                     pendingSwaps.removeElementAt(donePairs[k]);
                  }

                  // Dead-board check: any empty cell means tiles are still falling, so the check
                  // waits for a later tick; any colour tile not idle counts as a move left.
                  if (!reshufflePending) {
                     for (int line = 0; line < 9; line++) {
                        for (int column = 0; column < 7; column++) {
                           if (board[line][column] == -1 || board[line][column] == -2) {
                              return;
                           }
                           TileSprite tile = GameCanvas.actors[board[line][column]];
                           boolean playable;
                           if (tile.type == 0) {
                              if (!tile.hasState(0)) {
                                 playable = true;
                              } else {
                                 int tileCol = tile.col;
                                 int tileRow = tile.row;
                                 // Tries the tile one step in each direction; each checkRun call
                                 // blocks the scan back toward the tile's own cell so the tile is
                                 // not counted, and succeeds if two idle tiles of its colour line
                                 // up with the new cell.
                                 if (checkRun(tile.color, tileCol, tileRow - 1, false, true, false, false)) {
                                    playable = true;
                                 } else if (checkRun(tile.color, tileCol, tileRow + 1, true, false, false, false)) {
                                    playable = true;
                                 } else if (checkRun(tile.color, tileCol - 1, tileRow, false, false, false, true)) {
                                    playable = true;
                                 } else if (checkRun(tile.color, tileCol + 1, tileRow, false, false, true, false)) {
                                    playable = true;
                                 } else {
                                    playable = false;
                                 }
                              }
                           } else {
                              // Item tiles never count as a possible move.
                              playable = false;
                           }
                           if (playable) {
                              return;
                           }
                        }
                     }
                     // no move left: mark the board for reshuffle
                     reshufflePending = true;
                     // Every cell holds a tile here because the scan above returned on any empty
                     // cell. Colour tiles play the merge animation, offset 14 or 31 when awakened,
                     // during the 10-tick wait.
                     for (int line = 0; line < 9; line++) {
                        for (int column = 0; column < 7; column++) {
                           TileSprite tile = GameCanvas.actors[board[line][column]];
                           if (tile.type == 0) {
                              if (tile.awakened) {
                                 tile.setAnimation((tile.color << 5) + 31, true);
                              } else {
                                 tile.setAnimation((tile.color << 5) + 14, true);
                              }
                           }
                        }
                     }
                     // Starts the 10-tick delay, counted by the controller's own moveTicks.
                     this.moveTicks = 0;
                     return;
                  }
                  if (this.moveTicks >= 10) {
                     for (int line = 0; line < 9; line++) {
                        for (int column = 0; column < 7; column++) {
                           if (board[line][column] != -2 && board[line][column] != -1) {
                              TileSprite tile = GameCanvas.actors[board[line][column]];
                              GameCanvas.deactivateActor(tile.slot);
                           }
                        }
                     }
                     board = new short[9][7];
                     int yOffset = 220;
                     for (int line = 0; line < 9; line++) {
                        int xOffset = 66;
                        for (int column = 0; column < 7; column++) {
                           this.createBoardTile(line, column, xOffset, yOffset, true, false);
                           xOffset += 23;
                        }
                        yOffset -= 22;
                     }
                     fallCount = 0;
                     spawnTimer = 0;
                     reshufflePending = false;
                  }
                  break;
               }
               default:
                  break;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Per-type setup run by create after type and sprite are set; type -1 does nothing. Only types
    * below SHEET_COUNT get their frame set from GameCanvas.frames.
    */
   public final void init() {
      if(this.type != -1) {
         if(this.type < GameCanvas.SHEET_COUNT) {
            this.sprite.frameSet = GameCanvas.frames[this.type];
         }

         this.flags = 0;
         switch(this.type) {
            case 0:
               // A new colour tile is idle, carries no item and is not awakened; spawnToken sets
               // colour and cell afterwards.
               this.state = 0;
               this.itemKind = -1;
               this.awakened = false;
               return;
            case 1:
               // Creating a cursor drops any previous hold.
               this.layer = 13;
               holding = false;
               this.dragging = false;
               return;
            case 2:
               return;
            case 3:
               // Fixed pixel position 28, 168 for the gauge, replacing create's arguments.
               this.x = 7168;
               this.y = 43008;
               this.frameId = 0;
               pendingHint = 0;
               return;
            case 4:
               // Red group at pixel x 200, y 250 in worlds 0 and 2 and y 260 in worlds 1 and 3;
               // blue group (animation 4) at 0, 190.
               switch(this.animId) {
                  case 0:
                     switch(GameCanvas.worldIndex) {
                        case 0:
                           this.x = 51200;
                           this.y = 64000;
                           break;
                        case 1:
                           this.x = 51200;
                           this.y = 66560;
                           break;
                        case 2:
                           this.x = 51200;
                           this.y = 64000;
                           break;
                        case 3:
                           this.x = 51200;
                           this.y = 66560;
                           break;
                        default:
                           break;
                     }
                     return;
                  case 4:
                     this.x = 0;
                     this.y = 48640;
                     break;
                  default:
                     break;
               }
               return;
            case 5:
               return;
            case 8:
               // White at pixel 20, 100; yellow (case 9) at 30, 160.
               this.x = 5120;
               this.y = 25600;
               return;
            case 9:
               this.x = 7680;
               this.y = 40960;
               return;
            case 11:
               switch(this.animId) {
                  case 0: {
                     // Builds the first board line by line from the bottom, pixel y 220 going up
                     // by 22 and x 66 going right by 23, each tile avoiding three in a line with
                     // those already placed.
                     board = new short[9][7];
                     int yOffset = 220;
                     for (int rowIdx = 0; rowIdx < 9; rowIdx++) {
                        int xOffset = 66;

                        for(int colIdx = 0; colIdx < 7; ++colIdx) {
                           this.createBoardTile(rowIdx, colIdx, xOffset, yOffset, true, false);
                           xOffset += 23;
                        }

                        yOffset -= 22;
                     }

                     cursorSprite = create(1, 0, 34560, 33792, false);
                     cursorSprite.layer = 19;
                     create(3, 11, 16896, 56320, false);
                     // Magic gauges: mode 0 creates each only when its level-data column (9 red, 8
                     // blue, 11 white, 10 yellow) is not -1; mode 1 creates all; other modes
                     // create blue, white and yellow but not red.
                     if(GameCanvas.gameMode == 0) {
                        if(GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.stageIndex][9] != -1) {
                           create(4, 0, 16896, 56320, false);
                        }
                     } else if(GameCanvas.gameMode == 1) {
                        create(4, 0, 16896, 56320, false);
                     }

                     if(GameCanvas.gameMode == 0) {
                        if(GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.stageIndex][8] != -1) {
                           create(4, 4, 16896, 56320, false);
                        }
                     } else {
                        create(4, 4, 16896, 56320, false);
                     }

                     if(GameCanvas.gameMode == 0) {
                        if(GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.stageIndex][11] != -1) {
                           create(8, 0, 16896, 56320, false);
                        }
                     } else {
                        create(8, 0, 16896, 56320, false);
                     }

                     if(GameCanvas.gameMode == 0) {
                        if(GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.stageIndex][10] != -1) {
                           create(9, 0, 16896, 56320, false);
                        }
                     } else {
                        create(9, 0, 16896, 56320, false);
                     }

                     // Resets the controller's shared state; pendingSwaps must exist before the
                     // first controller tick reads it.
                     curCol = 4;
                     curRow = 3;
                     mergeCount = 0;
                     pendingSwaps = new Vector();
                     reshufflePending = false;
                     fallCount = 0;
                     spawnTimer = 0;
                     break;
                  }
                  default:
                     break;
               }
               break;
            default:
               break;
         }
      }
   }

   /**
    * Gives a merging tile an item when its match had four or more tiles (kind is the match size).
    * Mode 0 draws item columns from Rand.range(4, 7) until the level value there is not -1 and
    * uses column - 4 as the kind; mode 1 and other modes pick the kind directly. The item appears
    * when the tile's merge ends in moveStep.
    */
   private static void pickBlockItem(final TileSprite tile, final int kind) {
      if (kind >= 4) {
         if (GameCanvas.gameMode == 0) {
            do {
               tile.spawnCol = Rand.range(4, 7);
               tile.spawnValue = GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.stageIndex][tile.spawnCol];
            } while (tile.spawnValue == -1);
            tile.itemKind = tile.spawnCol - 4;
            return;
         }
         if (GameCanvas.gameMode == 1) {
            tile.spawnCol = Rand.range(0, 3);
            tile.itemKind = tile.spawnCol;
            return;
         }
         tile.itemKind = new Random().nextInt(4);
      }
   }

   /**
    * Stores a new type 5 effect at pixel 135, 154 playing animation 2 as the banner; like every
    * type 5 actor it frees itself when its animation ends.
    */
   static void createBanner(int bannerType, int bannerValue) {
      if (bannerSprite != null) {
         bannerSprite = null;
      }
      bannerSprite = create(5, 2, 34560, 39424, false);
      bannerSprite.layer = 20;
   }

   /**
    * Places the combo effect (a type 2 actor on animation 69) over a cell; col is the line and row
    * the column, as in board.
    */
   static void createCombo(int col, int row) {
      comboSprite = create(2, 69, 66 + row * 23 << 8, 220 - col * 22 << 8, false);
      comboSprite.col = col;
      comboSprite.row = row;
      comboSprite.layer = 20;
   }

   /**
    * Places a one-shot type 5 effect with the given animation over a cell, using the same line and
    * column convention.
    */
   static void spawnAt(int animId, int col, int row) {
      TileSprite effect = create(5, animId, 66 + row * 23 << 8, 220 - col * 22 << 8, false);
      effect.col = col;
      effect.row = row;
      effect.layer = 20;
   }

   /**
    * Two-stage colour magic. A match of the grabbed colour arms it and sets that group's charge
    * animation (red 1, blue 7, white 1, yellow 1) with the other groups idle; the next such match
    * of the armed colour fires it if the level has that gauge or the mode allows, and disarms
    * either way. Colours 0 and 5 only idle every group. magicCheckState -1 at the end limits each
    * grab to one check.
    */
   private static void checkColorMagic() {
      if(GameCanvas.armedMagicColor != -1 && GameCanvas.armedMagicColor == GameCanvas.magicMatchColor) {
         if(GameCanvas.armedMagicColor == 2) {
            if(GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.stageIndex][9] != -1 && GameCanvas.gameMode != 1) {
               GameCanvas.redMagicAnim = 2;
            }
         } else if(GameCanvas.armedMagicColor == 4) {
            if(GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.stageIndex][8] != -1 || GameCanvas.gameMode == 1 || GameCanvas.trainingActive || GameCanvas.gameMode == 2) {
               GameCanvas.blueMagicAnim = 9;
               GameCanvas.explodeArea(GameCanvas.blueMagicLevel);
               GameCanvas.vibrate(200);
            }
         } else if(GameCanvas.armedMagicColor == 1) {
            if(GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.stageIndex][11] != -1 || GameCanvas.gameMode == 1) {
               GameCanvas.whiteMagicAnim = 2;
               GameCanvas.sprinkleSpecials(GameCanvas.whiteMagicLevel);
               GameCanvas.vibrate(200);
            }
         } else if(GameCanvas.armedMagicColor == 3) {
            if(GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.stageIndex][10] != -1 || GameCanvas.gameMode == 1) {
               GameCanvas.yellowMagicAnim = 2;
               GameCanvas.yellowClearCount = 0;
               GameCanvas.explodeSpecial(GameCanvas.yellowMagicLevel);
               GameCanvas.vibrate(200);
            }
         } else if(GameCanvas.armedMagicColor == 5 || GameCanvas.armedMagicColor == 0) {
            GameCanvas.yellowMagicAnim = 0;
            GameCanvas.redMagicAnim = 0;
            GameCanvas.whiteMagicAnim = 0;
            GameCanvas.blueMagicAnim = 4;
         }

         GameCanvas.armedMagicColor = -1;
         GameCanvas.heldTileColor = -1;
      } else if((GameCanvas.armedMagicColor = GameCanvas.magicMatchColor) == 2) {
         GameCanvas.redMagicAnim = 1;
         GameCanvas.whiteMagicAnim = 0;
         GameCanvas.yellowMagicAnim = 0;
         GameCanvas.blueMagicAnim = 4;
      } else if(GameCanvas.armedMagicColor == 4) {
         GameCanvas.blueMagicAnim = 7;
         GameCanvas.whiteMagicAnim = 0;
         GameCanvas.yellowMagicAnim = 0;
         GameCanvas.redMagicAnim = 0;
      } else if(GameCanvas.armedMagicColor == 1) {
         GameCanvas.whiteMagicAnim = 1;
         GameCanvas.yellowMagicAnim = 0;
         GameCanvas.redMagicAnim = 0;
         GameCanvas.blueMagicAnim = 4;
      } else if(GameCanvas.armedMagicColor == 3) {
         GameCanvas.yellowMagicAnim = 1;
         GameCanvas.redMagicAnim = 0;
         GameCanvas.whiteMagicAnim = 0;
         GameCanvas.blueMagicAnim = 4;
      } else if(GameCanvas.armedMagicColor == 5 || GameCanvas.armedMagicColor == 0) {
         GameCanvas.yellowMagicAnim = 0;
         GameCanvas.redMagicAnim = 0;
         GameCanvas.whiteMagicAnim = 0;
         GameCanvas.blueMagicAnim = 4;
      }

      GameCanvas.magicCheckState = -1;
   }

   /**
    * Tile state step for colour (type 0) and item (type 2) tiles, followed by cursor focus and
    * animation chaining. Falls use the velocity setAnimation loads for the fall animation; this
    * method only decides when a fall starts and stops.
    */
   private void moveStep() {
      int frame;
      if ((frame = this.animId % 32) >= 6 && frame < 15 || frame >= 23 || this.animId == 192) {
         this.layer = 15;
      } else if (this.color == 10) {
         this.layer = 14;
      } else {
         this.layer = 10;
      }

      int settled = -1;
      switch(this.state) {
         case 0:
            if(this.col != 0 && board[this.col - 1][this.row] == -1 && (board[this.col][this.row] != -2 || board[this.col][this.row] == -2 && (board[this.col][this.row + 1] == -2 && board[this.col - 1][this.row + 1] == -1 || board[this.col][this.row + 1] == -2 && board[this.col - 1][this.row + 1] == -1))) {
               this.startDrop();
            }
            break;
         case 1: {
            // Swap slide at 8 pixels (2048) per tick, snapped to moveTarget: a 23-pixel move takes
            // 3 ticks (8, 16, then 24 clamped to 23). Arrival returns to idle and checks matches
            // with hintMode true, since the move was the player's.
            boolean arrived = false;
            switch(this.moveDir) {
               case -2:
                  this.x += 2048;
                  if(this.x >= this.moveTarget) {
                     this.x = this.moveTarget;
                     this.state = 0;
                     arrived = true;
                  }
                  break;
               case -1:
                  this.y += 2048;
                  if(this.y >= this.moveTarget) {
                     this.y = this.moveTarget;
                     this.state = 0;
                     arrived = true;
                  }
                  break;
               case 1:
                  this.y -= 2048;
                  if(this.y <= this.moveTarget) {
                     this.y = this.moveTarget;
                     this.state = 0;
                     arrived = true;
                  }
                  break;
               case 2:
                  this.x -= 2048;
                  if(this.x <= this.moveTarget) {
                     this.x = this.moveTarget;
                     this.state = 0;
                     arrived = true;
                  }
                  break;
               default:
                  break;
            }

            if(arrived && this.type == 0) {
               this.clearMatchesAt(this.col, this.row, this, true);
               this.dragging = false;
            }
            break;
         }
         // Drop start: when its animation ends the tile enters the fall state with offset 2
         // (itemKind * 12 + 3 for items) and, unless it was spawned above the top line, moves its
         // board entry one line down.
         case 2:
            switch(this.type) {
               case 0:
                  settled = mapFrame((this.color << 5) + 2);
                  break;
               case 2:
                  settled = this.itemKind * 12 + 3;
                  break;
               default:
                  break;
            }

            if(this.finished) {
               this.state = 3;
               this.setAnimation(settled, true);
               if((this.flags & 1) == 0) {
                  this.moveDown();
               }

               this.flags &= ~1;
            }
            break;
         case 3:
            switch(this.type) {
               case 0:
                  settled = mapFrame((this.color << 5) + 3);
                  break;
               case 2:
                  settled = this.itemKind * 12 + 4;
                  break;
               default:
                  break;
            }

            if(this.y >= this.targetY) {
               if(this.col == 0) {
                  this.y = this.targetY;
                  this.state = 4;
                  this.setAnimation(settled, true);
                  int line = this.col;
                  int column = this.row;
                  TileSprite below;
                  if(this.col != 0 && (below = GameCanvas.actors[board[line - 1][column]]).type == 0 && below.hasState(0)) {
                     if(this.awakened) {
                        below.setAnimation((below.color << 5) + 30, true);
                        break;
                     }
                     below.setAnimation((below.color << 5) + 13, true);
                  }
                  break;
               }

               int lower = this.col - 1;
               if(board[lower][this.row] == -1 && lower != 0) {
                  this.moveDown();
                  break;
               }

               this.y = this.targetY;
               this.state = 4;
               this.setAnimation(settled, true);
            }
            break;
         // Landing: once the animation ends the tile goes idle and checks matches with hintMode
         // false, so cascades never trigger magic.
         case 4:
            if(this.finished) {
               this.settleCell(this.col, this.row);
               if(this.type == 0) {
                  this.clearMatchesAt(this.col, this.row, this, false);
                  this.dragging = false;
               }
            }
            break;
         // Merging colour tile: after the merge animation it plays 192; when that ends the cell
         // gets the pending item (a new type 2 actor in state 2000 in the same cell) or becomes
         // empty, and the tile is freed.
         case 5:
            switch(this.type) {
               case 0:
                  if(this.finished) {
                     if(this.animId != 192) {
                        this.layer = 15;
                        this.setAnimation(192, true);
                     } else {
                        if(this.itemKind != -1) {
                           int bossType = this.itemKind;
                           int bossLine = this.col;
                           int bossRow = this.row;
                           TileSprite bossActor = create(2, bossType * 12 + 1, 66 + bossRow * 23 << 8, 220 - bossLine * 22 << 8, false);
                           bossActor.col = bossLine;
                           bossActor.row = bossRow;
                           bossActor.state = 2000;
                           bossActor.itemKind = bossType;
                           board[bossLine][bossRow] = (short)bossActor.slot;
                           this.itemKind = -1;
                        } else {
                           board[this.col][this.row] = -1;
                        }

                        // An awakened tile lowers fallCount and, outside mode 1, launches the
                        // vine-up icon from its own pixel position.
                        if(this.awakened) {
                           --fallCount;
                           if(GameCanvas.gameMode != 1) {
                              GameCanvas.vineUpFlying = true;
                              flyX = this.x >> 8;
                              flyY = this.y >> 8;
                           }

                           this.color = 0;
                        }

                        GameCanvas.deactivateActor(this.slot);
                     }
                  }
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }

      // Focus: the idle tile under the cursor plays its focus animation (offset 6, or itemKind *
      // 12 + 5) unless it is already in a grab, held or release animation and provided the cell's
      // actor has a colour; the unforced call lets it run instead of restarting each tick.
      if(curCol == this.col && curRow == this.row) {
         if(this.hasState(0)) {
            boolean focused;
            switch(this.type) {
               case 0:
                  if(this.awakened) {
                     focused = this.animId == (this.color << 5) + 24 || this.animId == (this.color << 5) + 25 || this.animId == (this.color << 5) + 26;
                     break;
                  }
                  focused = this.animId == (this.color << 5) + 7 || this.animId == (this.color << 5) + 8 || this.animId == (this.color << 5) + 9;
                  break;
               case 2:
                  focused = this.animId == this.itemKind * 12 + 6 || this.animId == this.itemKind * 12 + 7 || this.animId == this.itemKind * 12 + 8;
                  break;
               default:
                  focused = false;
                  break;
            }

            if(!focused && GameCanvas.actors[board[curCol][curRow]].color != -1) {
               int focusAnim = -1;
               switch(this.type) {
                  case 0:
                     focusAnim = this.mapFrame((this.color << 5) + 6);
                     break;
                  case 2:
                     focusAnim = this.itemKind * 12 + 5;
                     break;
                  default:
                     break;
               }

               this.setAnimation(focusAnim, false);
            }
         }
      } else {
         // A tile the cursor has left returns to its idle animation once its focus animation
         // finishes.
         boolean unfocus;
         switch(this.type) {
            case 0:
               unfocus = (this.animId == (this.color << 5) + 6 || this.animId == (this.color << 5) + 23) && this.finished;
               break;
            case 2:
               unfocus = this.animId == this.itemKind * 12 + 5 && this.finished;
               break;
            default:
               unfocus = false;
               break;
         }

         if(unfocus) {
            switch(this.type) {
               case 0:
                  settled = this.mapFrame(this.color << 5);
                  break;
               case 2:
                  settled = this.itemKind * 12;
                  break;
               default:
                  break;
            }

            this.setAnimation(settled, false);
         }
      }

      // Animation chains on finish: offset 13 goes to idle 0 and 30 to awakened idle 15; grab 7
      // goes to held 8 and 24 to 25; release 9 goes to 0 and 26 to 15; for items 6 goes to 7 and 8
      // to idle.
      if(this.type == 0 && this.finished) {
         if(this.animId == (this.color << 5) + 30) {
            this.setAnimation((this.color << 5) + 15, true);
         } else if(this.animId == (this.color << 5) + 13) {
            this.setAnimation(this.color << 5, true);
         }
      }

      switch(this.type) {
         case 0:
            if(this.finished) {
               if(this.animId == (this.color << 5) + 24) {
                  this.setAnimation(this.animId + 1, true);
                  break;
               }
               if(this.animId == (this.color << 5) + 7) {
                  this.setAnimation(this.animId + 1, true);
               }
            }
            break;
         case 2:
            if(this.animId == this.itemKind * 12 + 6 && this.finished) {
               this.setAnimation(this.animId + 1, true);
            }
            break;
         default:
            break;
      }

      switch(this.type) {
         case 0:
            if(this.finished) {
               if(this.animId == (this.color << 5) + 26) {
                  this.setAnimation((this.color << 5) + 15, true);
                  return;
               }
               if(this.animId == (this.color << 5) + 9) {
                  this.setAnimation(this.color << 5, true);
                  return;
               }
            }
            break;
         case 2:
            if(this.animId == this.itemKind * 12 + 8 && this.finished) {
               this.setAnimation(this.itemKind * 12, true);
            }
            break;
         default:
            break;
      }
   }

   private void settleCell(final int row, final int col) {
      if (row >= 0 && row < 9 && col >= 0 && col < 7) {
         final TileSprite tile = GameCanvas.actors[TileSprite.board[row][col]];
         tile.state = 0;
         int animValue = -1;
         switch (tile.type) {
            case 0:
               animValue = this.mapFrame(tile.color << 5);
               break;
            case 2:
               animValue = tile.itemKind * 12;
               break;
            default:
               break;
         }
         tile.setAnimation(animValue, true);
      } else {
         System.out.println("line_id = " + row);
         System.out.println("row_id = " + col);
      }
   }

   final boolean hasState(final int target) {
      if (this.state == target) {
         return true;
      }
      return false;
   }

   /**
    * Translates an offset in a colour block to the awakened range when this tile is awakened:
    * offset 0 goes to 15 and offsets 1–14 to 18–31, all in this tile's own colour block; colour 2
    * offset 7 gives 64 + 24 = 88. Offsets 15 and above give -1, which setAnimation ignores; a tile
    * that is not awakened gets its input back.
    */
   private int mapFrame(final int animId) {
      if (this.awakened) {
         final int offset = animId % 32;
         switch (offset) {
            case 0:
               return 15 + (this.color << 5);
            case 1:
               return 18 + (this.color << 5);
            case 2:
               return 19 + (this.color << 5);
            case 3:
               return 20 + (this.color << 5);
            case 4:
               return 21 + (this.color << 5);
            case 5:
               return 22 + (this.color << 5);
            case 6:
               return 23 + (this.color << 5);
            case 7:
               return 24 + (this.color << 5);
            case 8:
               return 25 + (this.color << 5);
            case 9:
               return 26 + (this.color << 5);
            case 10:
               return 27 + (this.color << 5);
            case 11:
               return 28 + (this.color << 5);
            case 12:
               return 29 + (this.color << 5);
            case 13:
               return 30 + (this.color << 5);
            case 14:
               return 31 + (this.color << 5);
            default:
               return -1;
         }
      }
      return animId;
   }

   private void updateTargetY() {
      this.targetY = 220 - this.col * 22 << 8;
   }

   private void moveDown() {
      board[this.col - 1][this.row] = board[this.col][this.row];
      board[this.col][this.row] = -1;
      --this.col;
      this.updateTargetY();
   }

   /**
    * Enters the drop-start state with offset 1 (18 when awakened) or itemKind * 12 + 2; other
    * types only change state.
    */
   private void startDrop() {
      this.state = 2;
      switch(this.type) {
         case 0:
            if(this.awakened) {
               this.setAnimation((this.color << 5) + 18, true);
               return;
            }
            this.setAnimation((this.color << 5) + 1, true);
            return;
         case 2:
            this.setAnimation(this.itemKind * 12 + 2, true);
            break;
         default:
            break;
      }
   }

   private static boolean isIdle(TileSprite tile) {
      return tile.hasState(0);
   }

   private static void markSwapping(TileSprite tile) {
      tile.state = 1;
   }

   /**
    * Swaps the tiles of two cells, but only if both are idle; otherwise nothing changes and
    * nothing is queued. Board entries and each tile's col and row change at once, while the
    * sprites slide in moveStep toward a moveTarget one cell away. The first tile gets layer 11 and
    * the second 10. Player swaps are queued in pendingSwaps for the controller's swap-back check.
    */
   private void swapCells(int col1, int row1, int dir1, int col2, int row2, int dir2, boolean revert) {
      TileSprite first = GameCanvas.actors[board[col1][row1]];
      TileSprite second = GameCanvas.actors[board[col2][row2]];
      if(isIdle(first) && isIdle(second)) {
         markSwapping(first);
         first.moveDir = dir1;
         first.layer = 11;
         switch(dir1) {
            case -2:
               first.moveTarget = first.x + 5888;
               break;
            case -1:
               first.moveTarget = first.y + 5632;
               break;
            case 1:
               first.moveTarget = first.y - 5632;
               break;
            case 2:
               first.moveTarget = first.x - 5888;
               break;
            default:
               break;
         }

         board[col1][row1] = (short)second.slot;
         second.col = col1;
         second.row = row1;
         markSwapping(second);
         second.moveDir = dir2;
         second.layer = 10;
         switch(dir2) {
            case -2:
               second.moveTarget = second.x + 5888;
               break;
            case -1:
               second.moveTarget = second.y + 5632;
               break;
            case 1:
               second.moveTarget = second.y - 5632;
               break;
            case 2:
               second.moveTarget = second.x - 5888;
               break;
            default:
               break;
         }

         board[col2][row2] = (short)first.slot;
         first.col = col2;
         first.row = row2;
         if(!revert) {
            int[] pair = new int[]{first.slot, second.slot};
            pendingSwaps.addElement(pair);
         }
      }
   }

   /**
    * True for an in-range cursor cell holding an idle tile; this bounds check is what keeps held
    * moves from wrapping.
    */
   private boolean isSelectable() {
      if(curCol < 9 && curRow >= 0 && curCol >= 0 && curRow < 7) {
         if(board[curCol][curRow] == -1 || board[curCol][curRow] == -2) {
            return false;
         }

         TileSprite tile = GameCanvas.actors[board[curCol][curRow]];
         if(isIdle(tile)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Has no bounds check and relies on the cursor wrap keeping curCol in 0–8 and curRow in 0–6.
    * Items (colour -1) and tiles not idle cannot be held.
    */
   private static boolean canHold() {
      if(board[curCol][curRow] == -1 || board[curCol][curRow] == -2) {
         return false;
      }

      TileSprite tile = GameCanvas.actors[board[curCol][curRow]];
      return tile.color == -1?false:tile.hasState(0);
   }

   /**
    * Whether a tile of colour level placed at (line col, column row) would have two idle tiles of
    * that colour next to it in a straight line. The two column scans share one count, so one
    * neighbour on each side also counts; the count is cleared before the two line scans. upBlock
    * skips lower columns, downBlock higher columns, leftBlock lower lines and rightBlock higher
    * lines. Out-of-range cells give false.
    */
   private static boolean checkRun(final int level, final int col, final int row, boolean upBlock, boolean downBlock, boolean leftBlock, boolean rightBlock) {
      if (col < 0 || row < 0 || col >= 9 || row >= 7) {
         return false;
      }
      final Vector v = new Vector();
      int r2;
      TileSprite t;
      if (!upBlock) {
         r2 = row;
         while (--r2 >= 0) {
            if (TileSprite.board[col][r2] == -1 || TileSprite.board[col][r2] == -2) {
               break;
            }
            t = GameCanvas.actors[TileSprite.board[col][r2]];
            if (!t.hasState(0)) {
               break;
            }
            if (t.color != level) {
               break;
            }
            v.addElement(t);
            if (v.size() >= 2) {
               return true;
            }
         }
      }
      if (!downBlock) {
         r2 = row;
         while (++r2 < 7) {
            if (TileSprite.board[col][r2] == -1 || TileSprite.board[col][r2] == -2) {
               break;
            }
            t = GameCanvas.actors[TileSprite.board[col][r2]];
            if (!t.hasState(0)) {
               break;
            }
            if (t.color != level) {
               break;
            }
            v.addElement(t);
            if (v.size() >= 2) {
               return true;
            }
         }
      }
      int c2 = col;
      v.removeAllElements();
      if (!leftBlock) {
         while (--c2 >= 0) {
            if (TileSprite.board[c2][row] == -1 || TileSprite.board[c2][row] == -2) {
               break;
            }
            t = GameCanvas.actors[TileSprite.board[c2][row]];
            if (!t.hasState(0)) {
               break;
            }
            if (t.color != level) {
               break;
            }
            v.addElement(t);
            if (v.size() >= 2) {
               return true;
            }
         }
      }
      if (!rightBlock) {
         c2 = col;
         while (++c2 < 9) {
            if (TileSprite.board[c2][row] == -1 || TileSprite.board[c2][row] == -2) {
               break;
            }
            t = GameCanvas.actors[TileSprite.board[c2][row]];
            if (!t.hasState(0)) {
               break;
            }
            if (t.color != level) {
               break;
            }
            v.addElement(t);
            if (v.size() >= 2) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Finds runs through the tile at (line col, column row): tiles of origin's colour that are idle
    * or already merging, scanned across columns and then across lines. A run needs two tiles
    * besides origin; its members and origin go to state 5 and each run calls recordCombo. The
    * match size picks an item for origin, and reaching the awakened target ends the level.
    */
   private void clearMatchesAt(int col, int row, TileSprite origin, boolean hintMode) {
      int scan = row;
      Vector run = new Vector();
      TileSprite tile;
      while(--scan >= 0 && board[col][scan] != -1 && board[col][scan] != -2
              && ((tile = GameCanvas.actors[board[col][scan]]).hasState(0) || tile.hasState(5))
              && tile.color == origin.color) {
         run.addElement(tile);
      }

      int scanUp = row;
      while(++scanUp < 7 && board[col][scanUp] != -1 && board[col][scanUp] != -2
              && ((tile = GameCanvas.actors[board[col][scanUp]]).hasState(0) || tile.hasState(5))
              && tile.color == origin.color) {
         run.addElement(tile);
      }

      if(run.size() >= 2) {
         for(int k = 0; k < run.size(); ++k) {
            TileSprite member = (TileSprite)run.elementAt(k);
            this.markMerging(member);
            if(member.awakened && GameCanvas.gameState == 10) {
               ++awakenedCleared;
               // awakenedCleared is capped at the level's target in levelData column 1.
               awakenedCleared = awakenedCleared < GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.stageIndex][1]?awakenedCleared:GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.stageIndex][1];
            }
         }

         recordCombo();
         this.markMerging(origin);
         // After markMerging an awakened origin plays offset 31 and any other plays 14, so animId
         // % 32 >= 15 here means origin is awakened.
         if(origin.animId % 32 >= 15 && GameCanvas.gameState == 10) {
            ++awakenedCleared;
            awakenedCleared = awakenedCleared < GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.stageIndex][1]?awakenedCleared:GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.stageIndex][1];
         }

         // Only a player's swap (hintMode) can trigger magic, once per grab: the match colour must
         // equal the grabbed colour, otherwise the armed colour is dropped and every magic group
         // idles.
         if(hintMode && GameCanvas.magicCheckState != -1) {
            if(GameCanvas.heldTileColor == origin.animId / 32) {
               GameCanvas.magicMatchColor = GameCanvas.heldTileColor;
               checkColorMagic();
            } else {
               GameCanvas.magicMatchColor = 0;
               GameCanvas.armedMagicColor = -1;
               GameCanvas.yellowMagicAnim = 0;
               GameCanvas.redMagicAnim = 0;
               GameCanvas.whiteMagicAnim = 0;
               GameCanvas.blueMagicAnim = 4;
            }
         }
      }

      int scanLine = col;
      Vector crossRun = new Vector();
      while(--scanLine >= 0 && board[scanLine][row] != -1 && board[scanLine][row] != -2
              && ((tile = GameCanvas.actors[board[scanLine][row]]).hasState(0) || tile.hasState(5))
              && tile.color == origin.color) {
         crossRun.addElement(tile);
      }

      int scanLineUp = col;
      while(++scanLineUp < 9 && board[scanLineUp][row] != -1 && board[scanLineUp][row] != -2
              && ((tile = GameCanvas.actors[board[scanLineUp][row]]).hasState(0) || tile.hasState(5))
              && tile.color == origin.color) {
         crossRun.addElement(tile);
      }

      if(crossRun.size() >= 2) {
         for(int k = 0; k < crossRun.size(); ++k) {
            TileSprite member = (TileSprite)crossRun.elementAt(k);
            this.markMerging(member);
            if(member.awakened && GameCanvas.gameState == 10) {
               ++awakenedCleared;
               awakenedCleared = awakenedCleared < GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.stageIndex][1]?awakenedCleared:GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.stageIndex][1];
            }
         }

         recordCombo();
         this.markMerging(origin);
         if(origin.animId % 32 >= 15 && GameCanvas.gameState == 10) {
            ++awakenedCleared;
            awakenedCleared = awakenedCleared < GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.stageIndex][1]?awakenedCleared:GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.stageIndex][1];
         }

         if(hintMode && GameCanvas.magicCheckState != -1) {
            if(GameCanvas.heldTileColor == origin.animId / 32) {
               GameCanvas.magicMatchColor = GameCanvas.heldTileColor;
               checkColorMagic();
            } else {
               GameCanvas.magicMatchColor = 0;
               GameCanvas.armedMagicColor = -1;
               GameCanvas.yellowMagicAnim = 0;
               GameCanvas.redMagicAnim = 0;
               GameCanvas.whiteMagicAnim = 0;
               GameCanvas.blueMagicAnim = 4;
            }
         }
      }

      // Match size for pickBlockItem counts origin once: two others in its line plus two in its
      // column give 5, a straight four gives 4.
      if(run.size() >= 2 && crossRun.size() >= 2) {
         pickBlockItem(origin, run.size() + crossRun.size() + 1);
      } else if(run.size() >= 2) {
         pickBlockItem(origin, run.size() + 1);
      } else if(crossRun.size() >= 2) {
         pickBlockItem(origin, crossRun.size() + 1);
      }

      if(run.size() >= 2 || crossRun.size() >= 2) {
         ++mergeCount;
      }

      // Level clear: elapsed seconds are 3600000 minus the play timer's remaining value, divided
      // by 1000, so 3540000 remaining gives 60. Idle awakened tiles play offset 21 of their block
      // before scene 92 starts.
      if(GameCanvas.gameMode != 1 && GameCanvas.gameState == 10 && awakenedCleared >= GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.stageIndex][1]) {
         GameCanvas.levelClearSeconds = (int)((3600000L - GameCanvas.playTimer.getRemaining()) / 1000L);

         for(int i = 0; i < 9; ++i) {
            for(int j = 0; j < 7; ++j) {
               if(board[i][j] != -2 && board[i][j] != -1 && GameCanvas.actors[board[i][j]].awakened && GameCanvas.actors[board[i][j]].hasState(0)) {
                  GameCanvas.actors[board[i][j]].playAnimation(21 + (GameCanvas.actors[board[i][j]].color << 5));
               }
            }
         }

         GameCanvas.setScene(92);
         return;
      }
   }

   /**
    * Counts one more combo. maxCombo takes the raw total before the total is raised to at least 3.
    * comboPercent is 10 per full three, capped at 99, and scoreBonus grows by 10 times the
    * remainder: a total of 7 gives 20 percent and adds 10, and a total of 30 would give 100,
    * capped to 99.
    */
   static void recordCombo() {
      ++GameCanvas.comboTotal;
      GameCanvas.comboShown = true;
      if(GameCanvas.comboTotal >= 2 && GameCanvas.gameState == 10) {
         GameCanvas.comboShown = true;
         if(GameCanvas.comboTotal >= 20) {
            GameCanvas.coolShown = true;
         }
      }

      if(GameCanvas.comboTotal > maxCombo) {
         maxCombo = GameCanvas.comboTotal;
      }

      GameCanvas.lastComboTime = System.currentTimeMillis();
      if(GameCanvas.comboTotal < 3) {
         GameCanvas.comboTotal = 3;
      }

      comboPercent = 10 * (GameCanvas.comboTotal / 3);
      System.out.println("CGame.gameConStr========" + GameCanvas.comboTotal);
      if(comboPercent > 99) {
         comboPercent = 99;
      }

      GameCanvas.bonusRise = 0;
      comboActive = true;
      scoreBonus += 10 * (GameCanvas.comboTotal % 3);
   }

   /**
    * Adds the tile to tilesCleared, puts it in state 5 and plays offset 14, or 31 through mapFrame
    * when awakened; clearMatchesAt calls it for each run member and for origin.
    */
   final void markMerging(TileSprite that) {
      ++tilesCleared;
      that.state = 5;
      that.setAnimation((that.color << 5) + 14, true);
      if(that.awakened) {
         that.setAnimation(that.mapFrame(that.animId), true);
      }
   }

   private TileSprite createBoardTile(int line, int row, int x, int y, boolean avoidRuns, boolean hint) {
      if(GameCanvas.worldIndex == 0 && GameCanvas.stageIndex == 0 && GameCanvas.trainingActive && GameCanvas.trainingStep <= 0 && GameCanvas.gameMode == 0
              || GameCanvas.gameMode == 2 && GameCanvas.trainingStep <= 0) {
         short preset = GameCanvas.trainingBoard[line][row];
         if(line == 6 && row == 1) {
            return spawnToken(preset, line, row, x, y, true);
         }
         return spawnToken(preset, line, row, x, y, hint);
      }

      int kind;
      if(GameCanvas.gameMode == 1) {
         kind = Rand.range(0, 4);
      } else {
         kind = Rand.range(0, GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.stageIndex][0] - 1);
      }

      if(!avoidRuns) {
         return spawnToken(kind, line, row, x, y, hint);
      }

      // pick a kind that does not complete three in a line
      while(true) {
         int left1;
         if(row - 1 < 0) {
            left1 = -1;
         } else {
            left1 = GameCanvas.actors[board[line][row - 1]].color;
         }

         int left2;
         if(row - 2 < 0) {
            left2 = -1;
         } else {
            left2 = GameCanvas.actors[board[line][row - 2]].color;
         }

         int below1;
         if(line - 1 < 0) {
            below1 = -1;
         } else {
            below1 = GameCanvas.actors[board[line - 1][row]].color;
         }

         int below2;
         if(line - 2 < 0) {
            below2 = -1;
         } else {
            below2 = GameCanvas.actors[board[line - 2][row]].color;
         }

         if(!(left1 == left2 && left1 == kind) && !(below1 == below2 && below1 == kind)) {
            return spawnToken(kind, line, row, x, y, hint);
         }

         // With 5 colours, both left cells 2 and a roll of 2, kind becomes 3; if the two cells
         // below are also 3 it becomes 4.
         kind++;
         if(kind >= GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.stageIndex][0]) {
            kind = 0;
         }
      }
   }

   /**
    * Creates a colour tile of colour level, records its slot in board[col][row] and, when hint is
    * set, marks it awakened with the mapped animation; create runs init first, which clears
    * awakened, so these assignments must follow it.
    */
   private static TileSprite spawnToken(int level, int col, int row, int x, int y, boolean hint) {
      TileSprite tile = create(0, rowOffsets[level], x << 8, y << 8, false);
      tile.color = level;
      tile.col = col;
      tile.row = row;
      board[col][row] = (short)tile.slot;
      if(hint) {
         tile.awakened = true;
         tile.setAnimation(tile.mapFrame(tile.animId), true);
      }

      return tile;
   }
}
