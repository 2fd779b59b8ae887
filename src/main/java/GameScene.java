/**
 * An Actor whose update only calls tryRegister, whose other hooks do nothing or report false, and
 * which has no block data.
 */
public final class GameScene extends Actor {
   public final boolean updateState() {
      this.tryRegister();
      return false;
   }

   public final void onStateSet() {
   }

   public final void onStateUpdate() {
   }

   public final boolean isBlocked() {
      return false;
   }

   public final boolean isActive() {
      return false;
   }

   public final byte[][] getBlockData() {
      return null;
   }
}
