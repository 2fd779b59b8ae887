/*
 * Popup positioned in world coordinates and drawn relative to the camera each frame. draw paints a
 * label row from alertImage chosen by kind, then the value as digits from digitsImage, then
 * optional outlined text. After that it moves the popup upward and ages it, and returns true on
 * its 21st call so the owner can drop it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextBubble {
   public static Image digitsImage = Collision.loadImage("suzi", false);
   public static Image alertImage;
   public int kind;
   public int value;
   public int age;
   public int screenX;
   public int screenY;
   public String text = "";
   public int velocity = -10;
   public int acceleration = 1;

   static {
      alertImage = Collision.loadImage("tishiwenzi", false);
   }

   /**
    * Both constructors anchor the bubble 25 pixels left of and 55 pixels above the given point.
    */
   public TextBubble(int kind, String text, int x, int y) {
      this.kind = kind;
      this.text = text;
      this.screenX = x - 25;
      this.screenY = y - 55;
   }

   public TextBubble(int kind, int value, int x, int y) {
      this.kind = kind;
      this.value = value;
      this.screenX = x - 25;
      this.screenY = y - 55;
   }

   public final boolean isValidKind() {
      if (this.kind != 0 && this.kind != 1 && this.kind != 2 && this.kind != 3 && this.kind != 6 && this.kind != 7 && this.kind != 8 && this.kind != 9) {
         return false;
      } else {
         return true;
      }
   }

   public final boolean draw(Graphics g) {
      if (this.kind != 13) {
         g.drawRegion(alertImage, 0, 13 * this.kind, 56, 13, 0, this.screenX - Game.cameraX, this.screenY - Game.cameraY, 0);
      }

      int remaining = this.value;

      // Digits are drawn right to left from screenX+47, 7 pixels apart, so 305 draws 5, 0 and 3 at
      // offsets 47, 40 and 33; a zero or negative value draws none.
      for(int digit = 0; remaining > 0; ++digit) {
         g.drawRegion(digitsImage, 7 * (remaining % 10), this.kind != 0 && this.kind != 2 ? 10 : 0, 7, 10, 0, this.screenX + 47 - digit * 7 - Game.cameraX, this.screenY + 2 - Game.cameraY, 0);
         remaining /= 10;
      }

      if (!this.text.equals("")) {
         int textX = this.kind != 4 && this.kind != 5 ? this.screenX + 34 - Game.cameraX : this.screenX + 58 - Game.cameraX;
         int textY = this.screenY - Game.cameraY + 1;
         int textColor = this.kind == 4 ? 16756217 : 11395071;
         int outlineColor = this.kind == 4 ? 6030647 : 334940;
         TextDraw.drawOutlinedString(g, this.text, textX, textY, 0, textColor, outlineColor);
      }

      ++this.age;
      if (this.age > 20) {
         return true;
      } else {
         // velocity goes -10, -9 up to -1 and then stays at -1, so over 20 frames the bubble rises
         // 55 + 10 = 65 pixels.
         this.screenY += this.velocity;
         if (this.velocity != -1) {
            this.velocity += this.acceleration;
         }

         return false;
      }
   }
}
