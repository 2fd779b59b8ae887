import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends Sprite
{
  public int offsetX;
  public int offsetY;

  public AnimatedSprite(LevelData level, int startX, int startY, int animationIndex)
  {
    super(level);

    this.offsetX = startX;
    this.offsetY = startY;

    setFrame(animationIndex);
  }

  public final void render(Graphics g) {
    // A loopCounter of -1 draws the sprite mirrored.
    boolean mirror = this.loopCounter == -1;
    drawSprite(g, this.posX, this.posY, this.offsetX, this.offsetY, mirror, null);
  }
}
