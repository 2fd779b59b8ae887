/*
 * Abstract base for game objects that keeps each actor's data in a shared short array (state) and
 * a stats array for speed, health and mana. updateState dispatches on the state number to subclass
 * hooks, and state 100 drives scripted walking through startMove and stepTowardTarget. Movement
 * goes through tryMove, which checks the tile map on each axis and, for solid classes, other
 * actors through resolveSlide. Animation queries forward to the Animation in Game.animations
 * picked by state[6] and state[7], with the cursor kept in offsetBuffer. advanceTrack plays
 * per-map keyframe scripts against Game.timeline, and the static switches toggled by onDebugKey
 * are shared by all actors.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Actor {
   public static boolean paused;
   public static final byte[] ignoredTypeIds = new byte[]{2, 3, 4, 7, 8, 9, 15};
   public short returnPhase;
   public int stuckCount;
   public short targetX;
   public short targetY;
   public int previousState;
   /**
    * Collision rectangle as left, top, right, bottom; shiftBounds moves both x edges by dx and
    * both y edges by dy, and resolveSlide tests it against other solid actors.
    */
   public short[] bounds = new short[4];
   /**
    * Global debug switches shared by all actors; onDebugKey toggles them one at a time and
    * resetCheats turns every one off.
    */
   public static boolean debugOverlay = false;
   public static boolean godMode = false;
   public static boolean fastMode = false;
   public static boolean noClipEnabled = false;
   public static boolean showHitBoxes = false;
   public static boolean skipCollision = false;
   /**
    * Number of actors in a counted scripted move: startMove with counted set adds one and marks
    * status 2048, and stepTowardTarget subtracts one when it clears that status on arrival or
    * after giving up.
    */
   public static byte pendingMoves;
   public short animCounter;
   public short lastState;
   public short tryX;
   public short tryY;
   public static boolean reverseSpeed = false;
   public int overlayId = -1;
   /**
    * getAnimBox returns this same array on each call, so a caller that keeps the box must copy it
    * before the next call.
    */
   public short[] rectBuffer = new short[4];
   public int requestedState;
   /**
    * Animation cursor: index 0 is the frame within the current action and index 1 the tick within
    * that frame; setFrame zeroes both.
    */
   public short[] offsetBuffer = new short[2];
   /**
    * Per-actor record: 0 class index into Game.classMasks and Game.classFlags, 2 status bits, 3
    * state number, 4 mode, 6 animation id, 7 action, 8 and 9 position, 10 to 13 animation box, 15
    * phase, 16 facing. Some arrays have only 15 or 16 entries, which is why setPhase and
    * applyDirection check the length.
    */
   public short[] state;
   public short pendingState;
   public byte[] attributes;
   public short facing;
   public short angle;
   public short direction;
   public short[] drawOffsets;
   public byte[][] boxTable;
   public byte[][] flags;
   public int trackIndex;
   public boolean saved;
   public int frameIndex;
   public boolean registered;
   /**
    * Indices used here: 1 movement speed, 2 and 3 health and its maximum, 4 and 5 mana and its
    * maximum.
    */
   public short[] stats;

   /**
    * Dispatches on state[3]: 1 idle, 5 move, 6 death, 8 start, 100 scripted walk; any other state
    * does nothing, and the result is false in every case.
    */
   public boolean updateState() {
      switch(this.state[3]) {
      case 1:
         this.onIdle();
         break;
      case 5:
         this.onMove();
         break;
      case 6:
         this.onDeath();
         break;
      case 8:
         this.onStart();
         break;
      case 100:
         this.stepTowardTarget();
      }

      return false;
   }

   /**
    * Status 16 is what resolveSlide requires before another actor can block this one;
    * clearSleepFlags removes the same two bits.
    */
   public final void setAwakeFlags() {
      this.setStatus(16);
      this.setStatus(8);
   }

   /**
    * Returns 1 only when left is strictly greater, so equal values give 0.
    */
   public final short compareBit(int left, int right) {
      if (left > right) {
         return 1;
      } else {
         return 0;
      }
   }

   /**
    * clampStats keeps the result within 0 and stats[3]; for example health 90, maximum 100 and
    * amount 25 ends at 100.
    */
   public void addHealth(int amount) {
      this.stats[2] += amount;
      this.clampStats();
   }

   public final void addMana(int amount) {
      this.stats[4] += amount;
      this.clampStats();
   }

   public void onDamaged(int amount) {
   }

   /**
    * Keeps health within 0 and stats[3] and mana within 0 and stats[5], applying only the bound
    * that was crossed.
    */
   public final void clampStats() {
      if (this.stats[2] < 0) {
         this.stats[2] = 0;
      } else if (this.stats[2] > this.stats[3]) {
         this.stats[2] = this.stats[3];
      }

      if (this.stats[4] < 0) {
         this.stats[4] = 0;
      } else if (this.stats[4] > this.stats[5]) {
         this.stats[4] = this.stats[5];
      }

   }

   public abstract boolean isActive();

   public abstract boolean isBlocked();

   public final short bitIfZero(short value) {
      if (value == 0) {
         return 1;
      } else {
         return 0;
      }
   }

   public final short flagIfZero(short value) {
      if (value == 0) {
         return 1;
      } else {
         return 0;
      }
   }

   public abstract byte[][] getBlockData();

   public abstract void onStateSet();

   /**
    * Only classes with type flag 2 take part. The bounds are shifted by delta on one axis and
    * tested against the player, then against Game.actors; on any overlap the shift is undone and
    * true is returned, otherwise the bounds keep the shift so they follow the move tryMove is
    * about to commit.
    */
   private boolean resolveSlide(boolean horizontal, int delta) {
      if (!this.hasTypeFlag(2)) {
         return false;
      } else {
         boolean blocked = false;
         this.shiftBounds(horizontal ? delta : 0, horizontal ? 0 : delta);
         boolean overlapping = false;
         Actor player;
         // The other actor must differ from this one and have both status 16 and type flag 2.
         if ((player = Game.player) != null && player != this && player.hasStatus(16) && player.hasTypeFlag(2) && Collision.intersects(this.bounds, player.bounds)) {
            overlapping = true;
         }

         if (!overlapping) {
            // The pre-decrement means the scan covers indices length-1 down to 1 and stops before
            // index 0.
            int index = Game.actors.length;

            while(true) {
               --index;
               if (index <= 0) {
                  break;
               }

               Actor other;
               if ((other = Game.actors[index]) != null && other != this && other.hasStatus(16) && other.hasTypeFlag(2)) {
                  if (Collision.intersects(this.bounds, other.bounds)) {
                     overlapping = true;
                  }

                  if (overlapping) {
                     break;
                  }
               }
            }
         }

         if (overlapping) {
            blocked = true;
            this.shiftBounds(horizontal ? -delta : 0, horizontal ? 0 : -delta);
         }

         return blocked;
      }
   }

   public final int getActionType() {
      return Game.animations[this.state[6]].getActionType(this.state[7]);
   }

   public final int getActionSpeed() {
      return Game.animations[this.state[6]].getActionSpeed(this.state[7]);
   }

   public final int getActionHeight() {
      return Game.animations[this.state[6]].getActionHeight(this.state[7]);
   }

   public final short[] getAnimBox() {
      this.rectBuffer[0] = this.state[10];
      this.rectBuffer[1] = this.state[11];
      this.rectBuffer[2] = this.state[12];
      this.rectBuffer[3] = this.state[13];
      return this.rectBuffer;
   }

   public final int getFrameCount() {
      return Game.animations[this.state[6]].getFrameCount(this.state[7]);
   }

   public final int advanceStep() {
      return Game.animations[this.state[6]].advanceStep(this.state[7], this.offsetBuffer);
   }

   /**
    * A negative animation id means no animation; an unloaded animation is reported on the console
    * and also yields null, which paint treats as nothing to draw.
    */
   public final Animation getAnimation() {
      short animId;
      if ((animId = this.state[6]) < 0) {
         return null;
      } else {
         Animation anim;
         if ((anim = Game.animations[animId]) == null) {
            System.out.println(">>ERROR：动画资源没有载入 =null!! getAnimation(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=" + this.state[1] + "\n\tclassID=" + this.state[0]);
            return null;
         } else {
            return anim;
         }
      }
   }

   /**
    * Fetches box type 2 for the current frame and, when state[16] is 0, mirrors it about the
    * actor's x by negating and swapping the x edges before shifting it to the actor position.
    * Example: x edges -5 and 10 become -10 and 5.
    */
   public final short[] getFlippedBox() {
      short[] box;
      if (((box = Game.animations[this.state[6]].getBox((byte)2, this.state[7], this.offsetBuffer[0]))[0] != 0 || box[0] != box[2]) && this.state[16] == 0) {
         short left = box[0];
         box[0] = (short)(-box[2]);
         box[2] = (short)(-left);
      }

      Collision.offsetBox(box, this.state[8], this.state[9]);
      return box;
   }

   public int getHitReaction() {
      return Game.animations[this.state[6]].getHitReaction(this.state[7], this.offsetBuffer[0]);
   }

   public final int getFrameStep() {
      return Game.animations[this.state[6]].getFrameStep(this.state[7], this.offsetBuffer[0]);
   }

   public final int getFrameLength() {
      return Game.animations[this.state[6]].getFrameLength(this.state[7], this.offsetBuffer[0]);
   }

   /**
    * Box type 1 counterpart of getFlippedBox: it mirrors when state has no index 16 or state[16]
    * is 0, and mirroring x edges that are both 0 leaves them unchanged.
    */
   public final short[] getMirroredBox() {
      short[] box;
      if ((box = Game.animations[this.state[6]].getBox((byte)1, this.state[7], this.offsetBuffer[0]))[0] == 0 && box[0] == box[2] || this.state.length <= 16 || this.state[16] == 0) {
         short left = box[0];
         box[0] = (short)(-box[2]);
         box[2] = (short)(-left);
      }

      Collision.offsetBox(box, this.state[8], this.state[9]);
      return box;
   }

   /**
    * Pairs left 0 with right 1 and up 2 with down 3, as tryMove reads them; diagonals and other
    * values give -1.
    */
   public static final byte oppositeDirection(int dir) {
      switch(dir) {
      case 0:
         return 1;
      case 1:
         return 0;
      case 2:
         return 3;
      case 3:
         return 2;
      default:
         return -1;
      }
   }

   public final short toBit(short value) {
      if (value == 1) {
         return 1;
      } else {
         return 0;
      }
   }

   /**
    * Reduces a movement direction to a horizontal facing: leftward 0, 4 and 6 give 0, rightward 1,
    * 5 and 7 give 1, and vertical 2 and 3 fall back to 0.
    */
   public final short toAxis(short dir) {
      short axis = 0;
      switch(dir) {
      case 0:
      case 4:
      case 6:
         axis = 0;
         break;
      case 1:
      case 5:
      case 7:
         axis = 1;
      }

      return axis;
   }

   public static final boolean compareBitMask(int value, int mask) {
      if ((value & mask) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * The mask is Game.classMasks at state[0]; the uses shown here are 1 to stop restoreAnimFrame,
    * 2 for actor-to-actor blocking and 4 for drawing with drawOffsets.
    */
   public final boolean hasTypeFlag(int mask) {
      return compareBitMask(Game.classMasks[this.state[0]], mask);
   }

   public boolean canInteract(Actor other, int type) {
      return true;
   }

   /**
    * The array is stored first so that Game.attachActor and the onStateSet hook can read it.
    */
   public final void init(short[] data) {
      this.state = data;
      Game.attachActor(this);
      this.onStateSet();
   }

   /**
    * Passes true as the flip argument when state has no index 16 or state[16] is 0, then draws the
    * overlay 50 pixels higher unless status 8192 is set.
    */
   public void paint(Graphics g, int x, int y) {
      Animation anim;
      if ((anim = this.getAnimation()) == null) {
         return;
      }

      if (this.hasTypeFlag(4)) {
         anim.drawFrame(g, this.state[7], this.offsetBuffer[0], x, y, this.state.length > 16 ? this.state[16] == 0 : true, this.drawOffsets);
      } else {
         anim.drawFrame(g, this.state[7], this.offsetBuffer[0], x, y, this.state.length > 16 ? this.state[16] == 0 : true);
      }

      if (!this.hasStatus(8192)) {
         this.paintOverlay(g, x, y - 50);
      }

   }

   public final boolean hasStatus(int mask) {
      if ((this.state[2] & mask) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public final void clearStatus(int mask) {
      this.state[2] &= ~mask;
   }

   /**
    * Needs a non-negative state[5], no earlier registration and CheatCodeScreen.firstVisit false;
    * success is judged by whether Game.registerActor set registered.
    */
   public final boolean tryRegister() {
      if (this.state[5] > -1 && !this.registered && !CheatCodeScreen.firstVisit) {
         Game.registerActor(this);
         if (this.registered) {
            return true;
         }
      }

      return false;
   }

   public final void setOffset(short frame, short tick) {
      this.offsetBuffer[0] = frame;
      this.offsetBuffer[1] = tick;
   }

   /**
    * Moves the cursor to the last tick of the last frame, so 5 frames with a last frame of 3 ticks
    * give offset (4, 2). With hold, status 4096 stops restoreAnimFrame from advancing until
    * setFrame clears it.
    */
   public final void resetToLastFrame(boolean hold) {
      Animation anim;
      int frameTotal = (anim = this.getAnimation()).getFrameCount(this.state[7]);
      this.setOffset((short)(frameTotal - 1), (short)(anim.getFrameDuration(this.state[7], frameTotal - 1) - 1));
      if (hold) {
         this.setStatus(4096);
      }

   }

   public void onMove() {
   }

   /**
    * An array of length 15 has no index 15, so it ignores phase changes; otherwise onStateUpdate
    * runs after the write.
    */
   public void setPhase(short phase) {
      if (this.state.length == 15) {
         return;
      }

      this.state[15] = phase;
      this.onStateUpdate();
   }

   /**
    * Changing action releases any hold left by resetToLastFrame and restarts at frame 0, tick 0.
    */
   public final void setFrame(short action) {
      if (this.hasStatus(4096)) {
         this.clearStatus(4096);
      }

      this.state[7] = action;
      this.offsetBuffer[1] = 0;
      this.offsetBuffer[0] = 0;
   }

   /**
    * Enters state 100, where stepTowardTarget runs each update. When counted is set, status 2048
    * marks this actor in pendingMoves until it stops.
    */
   public final void startMove(int x, int y, int endPhase, boolean counted) {
      this.targetX = (short)x;
      this.targetY = (short)y;
      this.returnPhase = (short)endPhase;
      this.stuckCount = 0;
      this.changeState((short)100);
      if (counted) {
         this.setStatus(2048);
         ++pendingMoves;
      }

   }

   /**
    * Takes one step per call, finishing the x axis before the y axis; direction 1 is kept when the
    * position already equals the target, where the end test below then succeeds.
    */
   public void stepTowardTarget() {
      int dir = 1;
      if (this.state[8] < this.targetX) {
         dir = 1;
      } else if (this.state[8] > this.targetX) {
         dir = 0;
      } else if (this.state[9] < this.targetY) {
         dir = 3;
      } else if (this.state[9] > this.targetY) {
         dir = 2;
      }

      if (dir != this.state[15]) {
         this.setPhase((short)dir);
      }

      this.direction = this.toAxis((short)dir);
      this.applyDirection();
      // A failed move counts toward the limit of four checked below.
      if (!this.tryMove(this.state[15], 0, 0)) {
         ++this.stuckCount;
      }

      // Snaps to the target when the candidate passed it: at x 38, target 40 and speed 4 moving
      // right, tryX is 42, so x becomes 40.
      switch(this.state[15]) {
      case 0:
         if (this.tryX < this.targetX) {
            this.state[8] = this.targetX;
         }
         break;
      case 1:
         if (this.tryX > this.targetX) {
            this.state[8] = this.targetX;
         }
         break;
      case 2:
         if (this.tryY < this.targetY) {
            this.state[9] = this.targetY;
         }
         break;
      case 3:
         if (this.tryY > this.targetY) {
            this.state[9] = this.targetY;
         }
      }

      // Ends the walk on arrival or after four failed moves: state 0, phase and facing from
      // returnPhase, and the pendingMoves count released if this move was counted.
      if (this.stuckCount >= 4 || this.state[8] == this.targetX && this.state[9] == this.targetY) {
         this.changeState((short)0);
         this.setPhase(this.returnPhase);
         this.direction = this.toAxis(this.returnPhase);
         this.applyDirection();
         if (this.hasStatus(2048)) {
            this.clearStatus(2048);
            --pendingMoves;
         }
      }

   }

   public void onStart() {
   }

   public void onDeath() {
   }

   public final void applyFacing() {
      this.state[15] = this.facing;
   }

   /**
    * Plays keyframe script trackIndex of the current map against Game.timeline, moving frameIndex
    * forward or back until it brackets the timeline.
    */
   public final void advanceTrack() {
      // each key is 9 bytes: time (2), action, direction, x (2), y (2), flags
      byte[] script;
      int keyCount = (script = Game.frameScripts[Game.mapIndex][this.trackIndex]).length / 9;
      int offset;

      while(true) {
         offset = this.frameIndex * 9;
         byte keyFlags = script[offset + 8];
         // On an exact key time the key is applied only on frame ticks divisible by 3; flags 2 or
         // 4 clear status 16 (4 also clears 8), flag 1 selects facing 0 instead of 1, and flag 8
         // ends the track by setting trackIndex to -1. A SelectedUnit keeps its own status and
         // facing.
         if (Game.timeline == Game.readShort(script[offset + 0], script[offset + 0 + 1])) {
            if (Game.frameTick % 3 == 0) {
               if (!(this instanceof SelectedUnit)) {
                  if ((keyFlags & 2) != 2 && (keyFlags & 4) != 4) {
                     this.setStatus(16);
                  } else {
                     this.clearStatus(16);
                     if ((keyFlags & 4) == 4) {
                        this.clearStatus(8);
                     }
                  }

                  if ((keyFlags & 1) != 1) {
                     this.facing = 1;
                     this.applyFacing();
                     this.direction = 1;
                     this.applyDirection();
                     this.onStateUpdate();
                  } else {
                     this.facing = 0;
                     this.applyFacing();
                     this.direction = 0;
                     this.applyDirection();
                     this.onStateUpdate();
                  }
               }

               if ((keyFlags & 8) == 8) {
                  this.trackIndex = -1;
                  return;
               }

               int action = script[offset + 2] & 255;
               this.state[8] = Game.readShort(script[offset + 4], script[offset + 4 + 1]);
               this.state[9] = Game.readShort(script[offset + 6], script[offset + 6 + 1]);
               byte directionByte = script[offset + 3];
               boolean hasDirection = directionByte >= 0;
               // Classes whose classFlags entry is 1 publish the key's direction byte to
               // Game.pendingDirection, a negative byte becoming -1.
               if (Game.classFlags[this.state[0]] == 1) {
                  if (hasDirection) {
                     Game.pendingDirection = directionByte;
                  } else {
                     Game.pendingDirection = -1;
                  }
               }

               this.setFrame((short)action);
            }
            break;
         }

         // Stops once the timeline is past the last key or lies strictly between this key and the
         // next; short-circuiting keeps the next-key read from running when this is the last key.
         if (Game.timeline > Game.readShort(script[script.length - 9 + 0], script[script.length - 9 + 0 + 1]) || Game.timeline > Game.readShort(script[offset + 0], script[offset + 0 + 1]) && Game.timeline < Game.readShort(script[offset + 9 + 0], script[offset + 9 + 0 + 1])) {
            break;
         }

         // Steps back; falling before the first key clears status 16 and parks frameIndex at 0.
         if (Game.timeline < Game.readShort(script[offset + 0], script[offset + 0 + 1])) {
            --this.frameIndex;
            if (this.frameIndex < 0) {
               this.clearStatus(16);
               this.frameIndex = 0;
               return;
            }
            continue;
         }

         if (Game.timeline >= Game.readShort(script[offset + 9 + 0], script[offset + 9 + 0 + 1])) {
            ++this.frameIndex;
         }
      }

      // Between two keys the position is linearly interpolated in frame ticks, three per timeline
      // unit. Example: keys at 10 and 12 with x 100 and 160 give span 6; at frameTick 33 elapsed
      // is 3, so x is 100 + 60*3/6 = 130.
      if (this.frameIndex < keyCount - 1) {
         short startX = Game.readShort(script[offset + 4], script[offset + 4 + 1]);
         short startY = Game.readShort(script[offset + 6], script[offset + 6 + 1]);
         short endX = Game.readShort(script[offset + 4 + 9], script[offset + 4 + 9 + 1]);
         short endY = Game.readShort(script[offset + 6 + 9], script[offset + 6 + 9 + 1]);
         int span = (Game.readShort(script[offset + 9 + 0], script[offset + 9 + 0 + 1]) - Game.readShort(script[offset + 0], script[offset + 0 + 1])) * 3;
         int elapsed = Game.frameTick - Game.readShort(script[offset + 0], script[offset + 0 + 1]) * 3;
         this.state[8] = (short)(startX + (endX - startX) * elapsed / span);
         this.state[9] = (short)(startY + (endY - startY) * elapsed / span);
      }
   }

   public abstract void onStateUpdate();

   /**
    * An array of 16 or fewer entries has no facing slot, so the direction stays only in the field.
    */
   public void applyDirection() {
      if (this.state.length <= 16) {
         return;
      }

      this.state[16] = this.direction;
   }

   public final void setOverlay(int id) {
      if (this.overlayId != id) {
         this.overlayId = id;
      }

   }

   public final void setStatus(int mask) {
      this.state[2] |= mask;
   }

   public final void setMode(short mode) {
      this.state[4] = mode;
   }

   /**
    * Each key toggles one switch: 2 reverseSpeed, 8 calls Game.shake(1, 400), 9 fastMode with
    * frame time 150 ms when on and 50 ms when off, 10 to 14 the overlay, god, noclip, hit box and
    * collision switches, 15 resetCheats; other keys do nothing.
    */
   public static final void onDebugKey(int key) {
      switch(key) {
      case 2:
         reverseSpeed = !reverseSpeed;
         break;
      case 7:
      default:
         break;
      case 8:
         Game.shake(1, 400);
         break;
      case 9:
         fastMode = !fastMode;
         if (fastMode) {
            Game.frameMillis = 150L;
         } else {
            Game.frameMillis = 50L;
         }
         break;
      case 10:
         debugOverlay = !debugOverlay;
         break;
      case 11:
         godMode = !godMode;
         break;
      case 12:
         noClipEnabled = !noClipEnabled;
         break;
      case 13:
         showHitBoxes = !showHitBoxes;
         break;
      case 14:
         skipCollision = !skipCollision;
         break;
      case 15:
         resetCheats();
      }

   }

   public void onIdle() {
   }

   /**
    * Records the outgoing state in previousState and lastState, restarts animCounter for every
    * class but SpawnController, and lets the subclass react through onStateUpdate.
    */
   public void changeState(short newState) {
      this.requestedState = newState;
      this.previousState = this.state[3];
      this.lastState = this.state[3];
      this.state[3] = newState;
      if (!(this instanceof SpawnController)) {
         this.animCounter = 0;
      }

      this.onStateUpdate();
   }

   public void setPosition(short x, short y) {
      this.state[8] = x;
      this.state[9] = y;
   }

   public final void paintOverlay(Graphics g, int x, int y) {
      // Once Game.drawSprite returns true, the overlay id is reset to -1 so it is not drawn on
      // later frames.
      if (this.overlayId != -1 && Game.drawSprite(g, (byte)0, this.overlayId, x, y, false)) {
         this.setOverlay(-1);
      }

   }

   /**
    * Skipped while Game.state is 9 or value is not positive; max must be nonzero. The bar sits the
    * box height plus 20 pixels above the actor, as nested rectangles 44, 42 and 40 wide with a red
    * fill of value*40/max (30 of 60 fills 20); the clip is then reset to 240 by 320.
    */
   public final void paintHealthBar(Graphics g, int value, int max) {
      if (Game.state != 9 && value > 0) {
         short[] box = this.getMirroredBox();
         int x = this.state[8] - Game.cameraX;
         int y = this.state[9] - Game.cameraY - (box[3] - box[1]) - 20;
         g.setColor(4863554);
         g.fillRect(x - 22, y - 3, 44, 6);
         g.setColor(16768117);
         g.fillRect(x - 21, y - 2, 42, 4);
         g.setColor(4863554);
         g.fillRect(x - 20, y - 1, 40, 2);
         g.setColor(16711680);
         g.fillRect(x - 20, y - 1, value * 40 / max, 2);
         g.setClip(0, 0, 240, 320);
      }

   }

   public final void clearSleepFlags() {
      this.clearStatus(16);
      this.clearStatus(8);
   }

   public final void shiftBounds(int dx, int dy) {
      this.bounds[0] = (short)(this.bounds[0] + dx);
      this.bounds[1] = (short)(this.bounds[1] + dy);
      this.bounds[2] = (short)(this.bounds[2] + dx);
      this.bounds[3] = (short)(this.bounds[3] + dy);
   }

   /**
    * True only on the first tick of a frame that the animation marks as a key frame.
    */
   public final boolean isOnGround() {
      boolean grounded = Game.animations[this.state[6]].isKeyFrame(this.state[7], this.offsetBuffer[0]);
      if (this.offsetBuffer[1] == 0 && grounded) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * The frame's step temporarily replaces speed stats[1] (negated under reverseSpeed) for one
    * tryMove along state[15], then the old speed is restored.
    */
   public final void moveByFrameStep() {
      short step;
      if ((step = (short)this.getFrameStep()) != 0) {
         short savedSpeed = this.stats[1];
         if (reverseSpeed) {
            this.stats[1] = (short)(-step);
         } else {
            this.stats[1] = step;
         }

         this.tryMove(this.state[15], 0, 0);
         this.stats[1] = savedSpeed;
      }

   }

   /**
    * frameMillis is set back to 50 only when fastMode was on, before the switches are cleared.
    */
   public static final void resetCheats() {
      if (fastMode) {
         Game.frameMillis = 50L;
      }

      fastMode = false;
      debugOverlay = false;
      godMode = false;
      noClipEnabled = false;
      showHitBoxes = false;
      skipCollision = false;
      reverseSpeed = false;
   }

   /**
    * Advances the cursor one step unless the class has type flag 1, status 4096 holds the frame,
    * or the animation or action id is negative or unloaded.
    */
   public final void restoreAnimFrame() {
      if (this.hasTypeFlag(1)) {
         return;
      }

      if (this.hasStatus(4096)) {
         return;
      }

      short animId = this.state[6];
      short action = this.state[7];
      if (animId >= 0 && action >= 0) {
         Animation anim;
         if ((anim = Game.animations[animId]) == null) {
            return;
         }

         anim.advanceStep(action, this.offsetBuffer);
      }
   }

   public final boolean hasBlockFlags() {
      if (!this.hasStatus(256) && !this.hasStatus(512)) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * The frame event goes through onDebugKey before it is tested, so an event matching one of its
    * keys also runs that case. A hit frame is the first tick of a frame whose event is 1 to 7.
    */
   public final boolean isHitFrame() {
      int event;
      onDebugKey(event = Game.animations[this.state[6]].getFrameEvent(this.state[7], this.offsetBuffer[0]));
      if (this.offsetBuffer[1] == 0 && event > 0 && event < 8) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Nearby means vertical distance of at most 14; a Monster is measured by its groundY field.
    */
   public final boolean isNearby(Actor other) {
      if (other instanceof Monster) {
         if (Math.abs(((Monster)other).groundY - this.state[9]) <= 14) {
            return true;
         }
      } else if (Math.abs(other.state[9] - this.state[9]) <= 14) {
         return true;
      }

      return false;
   }

   /**
    * True only at frame 0, tick 0, where setFrame restarts the cursor.
    */
   public final boolean isIdle() {
      if (this.offsetBuffer[0] == 0 && this.offsetBuffer[1] == 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Builds a candidate position in tryX and tryY, tests each axis separately so an actor can
    * slide along a wall, and commits the unblocked axes through setPosition.
    */
   public final boolean tryMove(int dir, int dx, int dy) {
      short startX = this.tryX = this.state[8];
      short startY = this.tryY = this.state[9];
      // The layer 1 tile at the start position is saved here and written back at the end, whatever
      // the outcome.
      int savedTile = Game.tileMap.getTileAt((byte)1, startX, startY);
      // clear own tile so the actor does not block itself
      Game.tileMap.setTileAt((byte)1, startX, startY, (byte)-1);
      // Directions 0 to 3 are left, right, up and down, 4 to 7 the diagonals; an axis moves only
      // if it stays more than speed pixels inside the map. With dir -1, dx and dy are added, and a
      // result at or past an edge is clamped to 8 pixels inside.
      if (dir != -1) {
         short speed = this.stats[1];
         switch(dir) {
         case 0:
            if (this.tryX > speed) {
               this.tryX -= speed;
            }
            break;
         case 1:
            if (this.tryX < Game.tileMap.pixelWidth - speed) {
               this.tryX += speed;
            }
            break;
         case 2:
            if (this.tryY > speed) {
               this.tryY -= speed;
            }
            break;
         case 3:
            if (this.tryY < Game.tileMap.pixelHeight - speed) {
               this.tryY += speed;
            }
            break;
         case 4:
            if (this.tryY > speed) {
               this.tryY -= speed;
            }

            if (this.tryX > speed) {
               this.tryX -= speed;
            }
            break;
         case 5:
            if (this.tryY > speed) {
               this.tryY -= speed;
            }

            if (this.tryX < Game.tileMap.pixelWidth - speed) {
               this.tryX += speed;
            }
            break;
         case 6:
            if (this.tryY < Game.tileMap.pixelHeight - speed) {
               this.tryY += speed;
            }

            if (this.tryX > speed) {
               this.tryX -= speed;
            }
            break;
         case 7:
            if (this.tryY < Game.tileMap.pixelHeight - speed) {
               this.tryY += speed;
            }

            if (this.tryX < Game.tileMap.pixelWidth - speed) {
               this.tryX += speed;
            }
         }
      } else {
         this.tryX = (short)(this.tryX + dx);
         this.tryY = (short)(this.tryY + dy);
         if (this.tryX <= 0) {
            this.tryX = 8;
         } else if (this.tryX >= Game.tileMap.pixelWidth) {
            this.tryX = (short)(Game.tileMap.pixelWidth - 8);
         }

         if (this.tryY <= 0) {
            this.tryY = 8;
         } else if (this.tryY >= Game.tileMap.pixelHeight) {
            this.tryY = (short)(Game.tileMap.pixelHeight - 8);
         }
      }

      boolean blockedX = false;
      boolean blockedY = false;
      // In mode 100 only a Monster tests its x axis; otherwise x is tested at (tryX, startY) and y
      // at (startX, tryY), and a clear tile still defers to resolveSlide for other actors.
      if (this.state[4] != 100) {
         if (startX != this.tryX && !(blockedX = Game.tileMap.isBlocked(this.tryX, startY))) {
            blockedX = this.resolveSlide(true, this.tryX - startX);
         }

         if (startY != this.tryY && !(blockedY = Game.tileMap.isBlocked(startX, this.tryY))) {
            blockedY = this.resolveSlide(false, this.tryY - startY);
         }
      } else if (this instanceof Monster && startX != this.tryX && !(blockedX = Game.tileMap.isBlocked(this.tryX, startY))) {
         blockedX = this.resolveSlide(true, this.tryX - startX);
      }

      // A PlayerCharacter may not leave Game.mapBounds, and a Monster with status 4096 cannot move
      // at all.
      if (this instanceof PlayerCharacter && !Collision.inBounds(this.tryX, this.tryY, Game.mapBounds)) {
         blockedX = true;
         blockedY = true;
      }

      if (this instanceof Monster && this.hasStatus(4096)) {
         blockedX = true;
         blockedY = true;
      }

      if (!blockedX) {
         this.setPosition(this.tryX, this.state[9]);
      }

      if (!blockedY) {
         this.setPosition(this.state[8], this.tryY);
      }

      Game.tileMap.setTileAt((byte)1, startX, startY, (byte)savedTile);
      // True unless both axes are blocked; an axis whose coordinate did not change counts as
      // unblocked.
      return !blockedX || !blockedY;
   }
}
