/*
 * Places a Sprite at a fixed offset and starts the given action on construction. It then draws the
 * current step there, mirrored when direction is -1, using the default sheet params (null).
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends Sprite
{
  public int offsetX;
  public int offsetY;

  public AnimatedSprite(Animation animation, int startX, int startY, int animationIndex)
  {
    super(animation);

    this.offsetX = startX;
    this.offsetY = startY;

    startAction(animationIndex);
  }

  public final void render(Graphics g) {
    // A direction of -1 draws the sprite mirrored.
    boolean mirror = this.direction == -1;
    drawWithParams(g, this.actionId, this.sequenceIndex, this.offsetX, this.offsetY, mirror, null);
  }
}
