/*
 * Draws the HUD pieces for UI layouts: numbers from digit strips, scrolling labels, sprite icons,
 * stat panels, bars, a trailing mouse chain, a sliding frame transition and translucent fills.
 * Positions come from UiManager.getBounds for a layout and element, shifted by UiManager.offsetX
 * and offsetY. Animated pieces keep their state in static fields between calls: scroll offsets,
 * chain positions and the slide offsets, velocities and idle flag. So they are meant to be called
 * once per frame. saveClip and restoreClip share one saved clip, so their pairs cannot nest.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudRenderer {
    /**
     * Read once when the class initializes, so Game.animations must already hold the entry at
     * Game.spriteIndex by then.
     */
    public static Animation spriteRenderer = Game.animations[Game.spriteIndex];
    public static Image[] mouseFrames;
    public static Image mouseImage;
    public static Image redDigits;
    public static Image greenDigits;
    /**
     * Screen positions of the four chain links drawn by drawChain, persisting across frames.
     */
    public static int[] chainY;
    public static int[] chainX;

    // Draws a "+123" / "-123" string: the sign picks the green or red digit strip
    private static void drawSignedNumber(Graphics graphics, String text, int layout, int element) {
        // Uses the same 3,4 inset as drawLabelAt with padded set, so a signed value lines up with
        // a padded number.
        rect = UiManager.getBounds(layout, element);
        int x = rect[0] + 3 - UiManager.offsetX;
        int y = rect[1] + 4 - UiManager.offsetY;
        Image digits;
        if (text.charAt(0) == '-') {
            digits = redDigits;
            // The sign glyph is taken from offset 70 of the chosen strip, and the remaining
            // characters are drawn as digits in the same colour.
            graphics.drawRegion(digits, 70, 0, 7, 7, 0, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            digits = greenDigits;
            graphics.drawRegion(digits, 70, 0, 7, 7, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }

        for(int i = 1; i < text.length(); ++i) {
            // Each character c is cut from the strip at (c - '0') * 7; for example '5' gives
            // source x 35. Glyphs are laid out 7 px apart, starting after the sign.
            graphics.drawRegion(digits, (text.charAt(i) - 48) * 7, 0, 7, 7, 0, x + i * 7, y, Graphics.TOP | Graphics.LEFT);
        }

    }

    public static long lastScrollTime;
    public static int scrollOffset;
    public static short statDelta;
    private static short[] statBuffer;

    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;

    private static int slideOffsetX = 0;
    private static int slideOffsetY = 0;
    private static int slideTargetX = 0;
    private static int slideTargetY = 0;

    private static int slideVelocityX = 0;
    private static int slideVelocityY = 0;

    private static int slideAccelX = 10;
    private static int slideAccelY = 10;

    private static short textScrollOffset = 0;
    private static boolean slideIdle = true;

    private static String lastScrollText = "";

    /**
     * Shared scratch bounds, overwritten by several drawing methods with whatever getBounds last
     * returned.
     */
    public static short[] rect = new short[4];


    static {
        redDigits = Collision.loadImage("UI_shuzired", false); // Digits
        greenDigits = Collision.loadImage("UI_shuzigreen", false);

        mouseFrames = new Image[4];
        mouseImage = Collision.loadImage("mouse", false); // Mouse trail
        // The sheet is split into equal-width frames by integer division; a width of 64 gives four
        // 16 px frames.
        int frameWidth = mouseImage.getWidth() / mouseFrames.length;
        int frameHeight = mouseImage.getHeight();

        for(int i = 0; i < mouseFrames.length; ++i) {
            mouseFrames[i] = Image.createImage(mouseImage, i * frameWidth, 0, frameWidth, frameHeight, 0);
        }

        // Only the sliced frames are kept after this.
        mouseImage = null;
        statBuffer = new short[34];
        chainX = new int[4];
        chainY = new int[4];
    }

    public static final void drawScrollingText(Graphics graphics, String text, int layout, int element, int color, int outlineColor) {
        short[] bounds = UiManager.getBounds(layout, element);
        // Bounds are shifted into screen space by the UI offsets before clipping and drawing.
        Rect area = new Rect(bounds[0] - UiManager.offsetX, bounds[1] - UiManager.offsetY, bounds[2], bounds[3]);
        if (text != null && text != "") {
            // Scrolling starts only after 1500 ms have passed since lastScrollTime, and only when
            // the text is estimated to overflow the area. The estimate is length * charWidth, not
            // the measured width.
            boolean idle = (System.currentTimeMillis() - lastScrollTime >= 1500L && text.length() * TextDraw.charWidth > area.width);
            // Below the threshold the text is drawn unscrolled at the left edge, and scrollOffset
            // is left unchanged.
            int offset = idle ? scrollOffset : 0;
            // The clip is not saved or restored here, so the caller's later drawing stays clipped
            // to this area.
            graphics.setClip(area.x, area.y, area.width - 3, area.height);
            TextDraw.drawOutlinedString(graphics, text, area.x - offset, area.y, Graphics.TOP | Graphics.LEFT, color, outlineColor);
            if (idle) {
                scrollOffset += 3;
                if (scrollOffset > FontRenderer.measureWidth(text)) {
                    // Resetting to minus the width makes the text re-enter from the right edge
                    // after it has fully scrolled out on the left.
                    scrollOffset = (short)(-area.width);
                }
            }
        }
    }

    public static final void drawScrollingLabel(Graphics graphics, String text, Rect area, int color, int outlineColor) {
        if (text != null && text != "") {
            // A new text restarts the scroll at minus half the width; for a 100 px area the text
            // starts at x + 51.
            if (!lastScrollText.equals(text)) {
                textScrollOffset = (short)(-(area.width / 2));
                lastScrollText = text;
            }

            // The caller's clip is saved and put back after drawing.
            saveClip(graphics);
            graphics.setClip(area.x, area.y, area.width - 3, area.height);
            TextDraw.drawOutlinedString(graphics, text, area.x - textScrollOffset + 1, area.y, Graphics.TOP | Graphics.LEFT, color, outlineColor);
            textScrollOffset += 3;
            // The 3 px per call advance and the wrap test use the measured width, unlike
            // drawScrollingText's start test.
            if (textScrollOffset > FontRenderer.measureWidth(text)) {
                textScrollOffset = (short)(-area.width);
            }

            restoreClip(graphics);
        }
    }

    public static final void drawIcon(Graphics graphics, int layout, int element, int frame) {
        // A frame of -1 draws nothing.
        if (frame != -1) {
            rect = UiManager.getBounds(layout, element);
            // The icon is centred on the element: bounds 10,20,30,40 give 25,40 before the UI
            // offset.
            int x = rect[0] + rect[2] / 2;
            int y = rect[1] + rect[3] / 2;
            x -= UiManager.offsetX;
            y -= UiManager.offsetY;
            spriteRenderer.drawFrame(graphics, frame, 0, x, y, false);
        }
    }

    public static final void drawNumberAt(Graphics graphics, int value, int layout, int element) {
        drawLabelAt(graphics, value, layout, element, false);
    }

    public static final void drawLabelAt(Graphics graphics, int value, int layout, int element, boolean padded) {
        rect = UiManager.getBounds(layout, element);
        int x = padded ? rect[0] + 3 : rect[0];
        int y = padded ? rect[1] + 4 : rect[1];
        x -= UiManager.offsetX;
        y -= UiManager.offsetY;
        drawSmallNumber(graphics, value, x, y);
    }

    public static final void drawDigits(Graphics graphics, Image image, int frameCount, int value, int x, int y, int spacing) {
        String digits = String.valueOf(value);
        for(int i = 0; i < digits.length(); ++i) {
            // Glyph width is the image width divided by frameCount, and each digit steps that
            // width minus spacing. A 100 px strip with 10 frames and spacing 2 puts digits 8 px
            // apart, so they overlap by 2 px.
            int advance = i * (image.getWidth() / frameCount - spacing);
            graphics.drawRegion(image, (digits.charAt(i) - 48) * (image.getWidth() / frameCount), 0, image.getWidth() / frameCount, image.getHeight(), 0, x + advance, y, Graphics.TOP | Graphics.LEFT);
        }

    }

    public static final void drawSmallNumber(Graphics graphics, int value, int x, int y) {
        // Negative values are clamped to 0 so that only digit characters index the strip.
        if (value < 0) {
            value = 0;
        }

        String digits = String.valueOf(value);

        for(int i = 0; i < digits.length(); ++i) {
            graphics.drawRegion(Game.digitImage, (digits.charAt(i) - 48) * 7, 0, 7, 7, 0, x + i * 7, y, Graphics.TOP | Graphics.LEFT);
        }

    }

    public static final boolean slideTransition(Graphics graphics, int layout, int velocityX, int velocityY, int accelX, int accelY) {
        short[] bounds = UiManager.getBounds(layout, 1);
        // The first call after a finished slide sets up a new one: the start offset is half of
        // element 1's size minus 320 or 240, and the target is 0. A height of 200 starts at -140.
        if (slideIdle) {
            slideOffsetX = bounds[2] / 2 - 320;
            slideOffsetY = bounds[3] / 2 - 240;
            slideTargetX = 0;
            slideTargetY = 0;
            slideIdle = false;
            slideVelocityX = velocityX;
            slideAccelX = accelX;
            slideVelocityY = velocityY;
            slideAccelY = accelY;
        }

        // Only the argument accelY picks the axis: the vertical path wins when it is non-zero.
        // With both accelerations zero nothing is drawn, and the method keeps returning false.
        if (accelY != 0) {
            FrameManager.drawFrameAt(graphics, layout, 0, slideOffsetY);
            // The frame is drawn before the move, so the final position is drawn once more before
            // true is returned and the slide resets for next time.
            if (slideOffsetY == slideTargetY) {
                slideIdle = true;
                return true;
            }

            slideOffsetY += slideVelocityY;
            slideVelocityY += slideAccelY;
            // Shakes each frame in which the next step would reach or pass the target.
            if (slideOffsetY + slideVelocityY >= slideTargetY) {
                Game.shake(3, 400);
            }

            // Overshoot: snap when close, otherwise bounce back
            if (slideOffsetY > slideTargetY) {
                // Starting at -140 with velocity 0 and acceleration 10, the offsets run -140,
                // -130, -110, -80, -40, 10. At 10 the overshoot is not under 4, so the velocity
                // flips to -12 and the frame swings back.
                if (slideOffsetY - slideTargetY < 4) {
                    slideOffsetY = slideTargetY;
                }

                slideVelocityY = -12;
            }
        } else if (accelX != 0) {
            FrameManager.drawFrameAt(graphics, layout, slideOffsetX, 0);
            if (slideOffsetX == slideTargetX) {
                slideIdle = true;
                return true;
            }

            slideOffsetX += slideVelocityX;
            slideVelocityX += slideAccelX;
            if (slideOffsetX + slideVelocityX >= slideTargetX) {
                Game.shake(3, 400);
            }

            // Overshoot: snap when close, otherwise bounce back, as on the vertical path
            if (slideOffsetX >= slideTargetX) {
                if (slideOffsetX - slideTargetX < 4) {
                    slideOffsetX = slideTargetX;
                }

                slideVelocityX = -12;
            }
        }

        return false;
    }

    public static final void drawChain(Graphics graphics, int layout, int element) {
        short[] bounds = UiManager.getBounds(layout, element);

        // Each frame follows the previous one; the first follows the element's corner
        for(int i = mouseFrames.length - 1; i > -1; --i) {
            // A link is drawn before it moves, so it shows last frame's position. The anchor 0 is
            // treated as top-left.
            graphics.drawImage(mouseFrames[i], chainX[i], chainY[i], 0);
            int targetX = bounds[0] + bounds[2] - UiManager.offsetX;
            int targetY = bounds[1] + bounds[3] - UiManager.offsetY;
            if (i != 0) {
                targetX = chainX[i - 1];
                targetY = chainY[i - 1];
            }

            if (chainX[i] != targetX) {
                // Each step halves the remaining gap and snaps once the next half would be zero.
                // From 0 toward 9 the link goes 4, 6, 7, 8 and then snaps to 9.
                chainX[i] += (targetX - chainX[i]) / 2;
                if ((targetX - chainX[i]) / 2 == 0) {
                    chainX[i] = targetX;
                }
            }

            if (chainY[i] != targetY) {
                chainY[i] += (targetY - chainY[i]) / 2;
                if ((targetY - chainY[i]) / 2 == 0) {
                    chainY[i] = targetY;
                }
            }
        }

    }

    public static final void drawTwoToneBar(Graphics graphics, int layout, int element, int width, int filled, int fillColor, int emptyColor, int height, boolean lowered) {
        rect = UiManager.getBounds(layout, element);
        // lowered moves the bar down 6 px, and x gets the same 3 px inset as padded labels.
        int x = rect[0] + 3 - UiManager.offsetX;
        int y = rect[1] + (lowered ? 6 : 0) - UiManager.offsetY;
        // The fill is reduced by 2 so it stays inside the 1 px white border. With width 50 and
        // filled 20, the fill spans 18 px from x+1 and the empty part 30 px from x+19, together
        // the inner 48 px.
        if (filled > 2) {
            filled -= 2;
        }

        graphics.setColor(16777215);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 1, y + 1, filled, height - 2);
        graphics.setColor(emptyColor);
        graphics.fillRect(x + 1 + filled, y + 1, width - filled - 2, height - 2);
    }

    public static final void drawStatsPanel(Graphics graphics, Actor2 item, int layout, int element, boolean hideChanges) {
        // The first six elements show the current stats of player 0.
        drawNumberAt(graphics, Game.players[0].stats[3], layout, element);
        drawNumberAt(graphics, Game.players[0].stats[5], layout, element + 1);
        drawLabelAt(graphics, Game.players[0].stats[6], layout, element + 2, true);
        drawLabelAt(graphics, Game.players[0].stats[7], layout, element + 3, true);
        drawLabelAt(graphics, Game.players[0].statValues[7], layout, element + 4, true);
        drawLabelAt(graphics, Game.players[0].stats[8], layout, element + 5, true);
        if (item != null && !hideChanges) {
            statBuffer = null;
            // The buffer holds the stats as they would be with the item, and is indexed up to 33
            // below.
            statBuffer = Game.players[0].getStatsFor(item);
            int line = 0;

            for(int stat = 0; stat < 34; ++stat) {
                // line counts all five compared stats whether or not they changed, so each keeps a
                // fixed slot. Stat 8, the fifth, goes to element + 11, leaving element + 10 for
                // the statValues[7] preview.
                if (stat == 3 || stat == 5 || stat == 6 || stat == 7 || stat == 8) {
                    if (statBuffer[stat] != Game.player.stats[stat]) {
                        String sign = statBuffer[stat] < Game.player.stats[stat] ? "-" : "+";
                        // The new value is drawn, not the difference; the sign only marks whether
                        // it is lower or higher than the current one.
                        drawSignedNumber(graphics, (new StringBuffer()).append(sign).append(statBuffer[stat]).toString(), layout, element + 6 + (line == 4 ? 5 : line));
                    }

                    ++line;
                }
            }

            if (item.getStats()[7] != 0 && statDelta != 0) {
                String sign = statDelta < 0 ? "-" : "+";
                drawSignedNumber(graphics, (new StringBuffer()).append(sign).append(Game.players[0].statValues[7] + statDelta).toString(), layout, element + 10);
            }
        }

    }

    public static final void drawVerticalBar(Graphics graphics, int[] bounds, int position, int count) {
        graphics.setColor(16777215);
        graphics.drawRect(bounds[0], bounds[1], bounds[2], bounds[3]);
        // The thumb is 1/count of the inner height, placed at position/count of it. Height 102,
        // count 10 and position 3 give a thumb 32 px down and 7 px tall. count must be non-zero.
        graphics.fillRect(bounds[0] + 2, bounds[1] + 2 + (bounds[3] - 2) * position / count, bounds[2] - 3, bounds[3] / count - 3);
    }

    public static final void drawFillBar(Graphics graphics, int layout, int element, int position, int count) {
        short[] bounds = UiManager.getBounds(layout, element);
        // The same placement as drawVerticalBar, but with no outline, no inset and a thumb of
        // bounds[3] / count.
        int y = bounds[1] - UiManager.offsetY + (bounds[3] - 2) * position / count;
        int x = bounds[0];
        x -= UiManager.offsetX;
        graphics.setColor(16777215);
        graphics.fillRect(x, y, bounds[2], bounds[3] / count);
    }

    public static final void drawTextAt(Graphics graphics, String text, int layout, int element) {
        rect = UiManager.getBounds(layout, element);
        int x = rect[0];
        int y = rect[1];
        x -= UiManager.offsetX;
        y -= UiManager.offsetY;
        drawSmallText(graphics, text, x, y);
    }

    public static final void drawSmallText(Graphics graphics, String text, int x, int y) {
        for(int i = 0; i < text.length(); ++i) {
            // Spaces draw nothing but still use a 7 px slot.
            if (text.charAt(i) != ' ') {
                // '/' is the 5 px glyph at offset 70, and every other character is cut at (c -
                // '0') * 7 as a digit.
                graphics.drawRegion(Game.digitImage, text.charAt(i) == '/' ? 70 : (text.charAt(i) - 48) * 7, 0, text.charAt(i) == '/' ? 5 : 7, 7, 0, x + i * 7, y, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    public static final void drawItemSlot(Graphics graphics, int layout, int element, int itemId) {
        if (itemId != -1) {
            // Equipped items are keyed by the decimal string of the id.
            Actor2 item = (Actor2)Game.players[0].equipped.get(String.valueOf(itemId));
            // A non-zero data[7] fills the slot background before the icon is drawn over it.
            if (item.data[7] != 0) {
                short[] bounds = UiManager.getBounds(layout, element);
                graphics.setColor(16764536);
                graphics.fillRect(bounds[0] - UiManager.offsetX, bounds[1] - UiManager.offsetY, bounds[2], bounds[3]);
            }

            drawIcon(graphics, layout, element, item.getIcon());
        }
    }

    public static final void restoreClip(Graphics graphics) {
        // Restores only the last values saved by saveClip; a nested save overwrites them.
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public static final void drawMessageBar(Graphics graphics, String message) {
        // Fills a 40 px translucent band across 240 px, framed by double lines at its top and
        // bottom edges. The message is centred at 120,160, the middle of the band.
        Collision.fillRect(graphics, 0, 140, 240, 40, -802610135);
        graphics.setColor(11265340);
        graphics.drawLine(0, 140, 240, 140);
        graphics.drawLine(0, 141, 240, 141);
        graphics.drawLine(0, 179, 240, 179);
        graphics.drawLine(0, 180, 240, 180);
        TextDraw.drawAnchoredString(graphics, message, 120, 160, Graphics.HCENTER | Graphics.VCENTER, 16764023);
    }

    public static final void saveClip(Graphics graphics) {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }

    // opacity is a percentage (0..100) turned into the alpha byte
    public static final void fillRectAlpha(Graphics graphics, int color, int x, int y, int width, int height, int opacity) {
        // Integer scaling: opacity 50 gives alpha 127, that is 0x7F000000. The colour's own top
        // byte is ORed into it, so colour should carry only RGB bits.
        int alpha = opacity * 255 / 100;
        int alphaBits = alpha << 24;
        fillRectPolygon(DirectUtils.getDirectGraphics(graphics), x, y, width, height, 0, 0, alphaBits | color);
    }

    private static void fillRectPolygon(DirectGraphics graphics, int x, int y, int width, int height, int xOffset, int yOffset, int argb) {
        // The rectangle is filled as a four-corner polygon so that DirectGraphics can apply the
        // ARGB alpha.
        int[] xPoints = new int[]{x, x + width, x + width, x};
        int[] yPoints = new int[]{y, y, y + height, y + height};
        graphics.fillPolygon(xPoints, xOffset, yPoints, yOffset, 4, argb);
    }
}
