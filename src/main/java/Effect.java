/*
 * Short-lived animated sprites live in two fixed pools: effects, filled by the spawn methods, and
 * overlays, set by slot number. Each effect gets a motion type when it is created. renderAll walks
 * both pools every frame, calling renderFrame to move, draw and advance each effect, and it
 * empties a slot once its effect reports that it has finished. Lifetime counts animation loops,
 * and -1 keeps an effect forever.
 */
import javax.microedition.lcdui.Graphics;

public final class Effect {
   /**
    * Eight slots drawn after the effects pool, so they appear on top; a slot is overwritten
    * directly rather than searched for.
    */
   public static Effect[] overlays = new Effect[8];
   /**
    * Ninety slots, where null marks a free slot; spawning while every slot is full drops the new
    * effect silently.
    */
   public static Effect[] effects = new Effect[90];
   public short spriteId;
   /**
    * Playback position, updated in place by Animation.advanceStep; index 0 is the frame drawn.
    */
   public short[] offsets = new short[2];
   /**
    * Motion type: 0 still, 1 follows owner, 2 velocity plus acceleration, 3 like 2 with vertical
    * velocity held at stopY, 4 still in map space.
    */
   public byte type;
   public int posX;
   public int posY;
   public int velocityX;
   public int velocityY;
   public int accelX;
   public int accelY;
   /**
    * Used by type 3 only: once velocityY equals this value exactly, accelY is no longer added.
    */
   public int stopY;
   public Actor owner;
   public short animIndex;
   /**
    * Animation loops left; -1 never counts down, and 0 removes the effect on its next render
    * without drawing it.
    */
   public byte lifetime;

   public Effect(short animIndex, short spriteId, int posX, int posY, Actor owner, byte type, byte lifetime) {
      this.spriteId = 0;
      this.posX = 0;
      this.posY = 0;
      this.velocityX = 0;
      this.velocityY = 0;
      this.accelX = 0;
      this.accelY = 0;
      this.stopY = 0;
      this.type = 0;
      this.owner = null;
      this.lifetime = 0;
      this.animIndex = animIndex;
      this.spriteId = spriteId;
      this.posX = posX;
      this.posY = posY;
      this.owner = owner;
      this.type = type;
      this.lifetime = lifetime;
   }

   /**
    * An owner gives type 1; otherwise a zero sum of the four motion values gives type 0, a nonzero
    * stopX + stopY gives type 3, and anything else gives type 2. The test is on the sum, so
    * velocityX 2 with velocityY -2 and no acceleration gives a still type 0 effect.
    */
   public static final void spawnEffect(short animIndex, short spriteId, int posX, int posY, int velocityX, int velocityY, int accelX, int accelY, int stopX, int stopY, Actor owner, byte lifetime) {
      Effect effect;
      if (owner != null) {
         effect = new Effect(animIndex, spriteId, posX, posY, owner, (byte)1, lifetime);
      } else if (velocityX + velocityY + accelX + accelY == 0) {
         effect = new Effect(animIndex, spriteId, posX, posY, owner, (byte)0, lifetime);
      } else {
         if (stopX + stopY != 0) {
            effect = new Effect(animIndex, spriteId, posX, posY, owner, (byte)3, lifetime);
            effect.stopY = stopY;
         } else {
            effect = new Effect(animIndex, spriteId, posX, posY, owner, (byte)2, lifetime);
         }

         effect.velocityX = velocityX;
         effect.velocityY = velocityY;
         effect.accelX = accelX;
         effect.accelY = accelY;
      }

      for(int slot = 89; slot >= 0; --slot) {
         if (effects[slot] == null) {
            effects[slot] = effect;
            break;
         }
      }

   }

   public static final void spawnStatic(short animIndex, short spriteId, int posX, int posY, byte lifetime) {
      Effect effect = new Effect(animIndex, spriteId, posX, posY, null, (byte)4, lifetime);

      for(int slot = 89; slot >= 0; --slot) {
         if (effects[slot] == null) {
            effects[slot] = effect;
            break;
         }
      }

   }

   public static final void spawnMoving(short animIndex, short spriteId, int posX, int posY, int velocityX, int velocityY, int accelX, int accelY, Actor owner, byte lifetime) {
      Effect effect;
      if (owner != null) {
         effect = new Effect(animIndex, spriteId, posX, posY, owner, (byte)1, lifetime);
      } else if (velocityX + velocityY + accelX + accelY == 0) {
         effect = new Effect(animIndex, spriteId, posX, posY, owner, (byte)0, lifetime);
      } else {
         effect = new Effect(animIndex, spriteId, posX, posY, owner, (byte)2, lifetime);
         effect.velocityX = velocityX;
         effect.velocityY = velocityY;
         effect.accelX = accelX;
         effect.accelY = accelY;
      }

      for(int slot = 89; slot >= 0; --slot) {
         if (effects[slot] == null) {
            effects[slot] = effect;
            break;
         }
      }

   }

   public final boolean isAtAnimationStart() {
      return this.offsets[0] == 0 && this.offsets[1] == 0;
   }

   /**
    * Returns true when the caller should empty the slot. The effect moves before it is drawn, and
    * lifetime drops only when playFrame brings both offsets back to zero, so lifetime 2 ends after
    * the second loop.
    */
   public final boolean renderFrame(Graphics graphics) {
      if (this.lifetime == 0) {
         return true;
      } else {
         this.advance();
         boolean finished = false;
         Animation animation = Game.animations[this.animIndex];
         if (this.type == 4) {
            animation.drawFrame(graphics, this.spriteId, this.offsets[0], this.posX - Game.cameraX, this.posY - Game.cameraY, false);
         } else {
            animation.drawFrame(graphics, this.spriteId, this.offsets[0], this.posX, this.posY, false);
         }

         this.playFrame();
         if (this.isAtAnimationStart()) {
            if (this.lifetime != -1) {
               --this.lifetime;
            }

            if (this.lifetime == 0) {
               finished = true;
            }
         }

         return finished;
      }
   }

   public static final void renderAll(Graphics graphics) {
      int slot;
      for(slot = 89; slot >= 0; --slot) {
         if (effects[slot] != null && effects[slot].renderFrame(graphics)) {
            effects[slot] = null;
         }
      }

      for(slot = 7; slot >= 0; --slot) {
         if (overlays[slot] != null && overlays[slot].renderFrame(graphics)) {
            overlays[slot] = null;
         }
      }

   }

   public final void playFrame() {
      Game.animations[this.animIndex].advanceStep(this.spriteId, this.offsets);
   }

   private void advance() {
      switch(this.type) {
      case 0:
         return;
      case 1:
         if (this.owner != null) {
            // Owner state entries 8 and 9, minus the camera, become the screen position each
            // frame.
            this.posX = this.owner.state[8] - Game.cameraX;
            this.posY = this.owner.state[9] - Game.cameraY;
            return;
         }
         break;
      case 2:
         // The velocity moves the position each frame, and the acceleration is then added to the
         // velocity.
         this.posX += this.velocityX;
         this.posY += this.velocityY;
         this.velocityX += this.accelX;
         this.velocityY += this.accelY;
         return;
      case 3:
         this.posX += this.velocityX;
         this.posY += this.velocityY;
         this.velocityX += this.accelX;
         // Only an exact match stops the change: velocityY -6 with accelY 2 and stopY 4 reaches 4
         // after five frames and holds there.
         if (this.velocityY != this.stopY) {
            this.velocityY += this.accelY;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Without an owner the effect becomes type 2 with zero motion, so it stays where it was placed.
    */
   public static final void setOverlayOwned(byte slot, short animIndex, short spriteId, int posX, int posY, Actor owner, byte lifetime) {
      Effect effect;
      if (owner != null) {
         effect = new Effect(animIndex, spriteId, posX, posY, owner, (byte)1, lifetime);
      } else {
         effect = new Effect(animIndex, spriteId, posX, posY, owner, (byte)2, lifetime);
      }

      overlays[slot] = effect;
   }

   public static final void setOverlay(byte slot, short animIndex, short spriteId, int posX, int posY, byte lifetime) {
      overlays[slot] = new Effect(animIndex, spriteId, posX, posY, null, (byte)4, lifetime);
   }
}
