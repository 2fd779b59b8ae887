/**
 * A pickup lying in the world (MovingSprite, the coin). Pickups live in Monster2.instances, not
 * in Game.actors; the hero and the pet take them with isReachableBy and applyEffect.
 */
public abstract class Projectile2 extends Actor {
   public int tick;
   public int blinkTimer;

   public abstract void applyEffect(PlayerCharacter player);

   /**
    * Only a resting or blinking pickup can be taken, from within 24 px across and 12 px in depth;
    * the pet stops about 5 px to its left.
    */
   public final boolean isReachableBy(Actor collector) {
      // Only states 0 and 2 can be taken, never a gone one; both limits include their edge, so
      // exactly 24 px across still reaches.
      return !this.hasStatus(8192) && (this.state[3] == 0 || this.state[3] == 2) && Math.abs(collector.state[8] - this.state[8]) <= 24 && Math.abs(collector.state[9] - this.state[9]) <= 12;
   }

   public final boolean isActive() {
      return false;
   }

   public final boolean isBlocked() {
      return false;
   }

   public final byte[][] getBlockData() {
      return null;
   }
}
