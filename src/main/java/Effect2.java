import javax.microedition.lcdui.Graphics;

/**
 * A prompt effect drawn at a point given on each render: it plays action spriteId of
 * Game.animations[animId] through an Effect. state is the Effect lifetime: -1 loops until the
 * stage changes, 1 plays once and then isFinished.
 */
public final class Effect2 {
   private final Effect effect;

   public Effect2(short animId, short spriteId, int posX, int posY, int posZ, int z, boolean removeTile, byte state, int freq) {
      // The position given here holds only until render sets it again.
      this.effect = new Effect(animId, spriteId, posX, posY, null, (byte)0, state);
   }

   public final void render(Graphics g, int x, int y, int scale) {
      this.effect.posX = x;
      this.effect.posY = y;
      this.effect.renderFrame(g);
   }

   public final boolean isFinished() {
      // Only a lifetime that has run down to 0 counts; a looping effect (-1) never finishes.
      return this.effect.lifetime == 0;
   }
}
