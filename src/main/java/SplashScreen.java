/*
 * Runs a splash sequence on a 240x320 canvas. A static frame table gives, for each of three
 * columns, an image type and a vertical offset, and paint dispatches on splashState to a timed
 * logo screen, a static logo screen or the frame-by-frame animation. The constructor resolves the
 * url from the midlet-url property, falling back to a built-in value, and loads every image. When
 * the last frame is drawn, release drops the images and Game state 2 is set. The class also paints
 * and handles keys for an exit dialog; it shares url and moreGamesPage with them, and confirming
 * passes url to platformRequest.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
{

    private static Image backgroundImage;
    private static Image logoImage;
    /**
     * Added to the base row for non-type-5 cells; drawAnimationFrame also compares cell values
     * with entry 2 (5) to decide when to pause.
     */
    public static int[] riseOffsets;
    /**
     * For type 5 cells these values act as tags: entries 0 to 2 select the high bounce image,
     * logoImages[5] or the low bounce image, and entry 3 (0) matches none, so that cell draws
     * nothing.
     */
    public static int[] bounceOffsets;
    /**
     * Row of animationFrames drawn by the next drawAnimationFrame call; advanced once per call and
     * reset to 0 by release.
     */
    public static int frameIndex = 0;
    /**
     * Selects the second page of the non-confirm exit dialog; set by key mask 0x20000 on the first
     * page.
     */
    public static boolean moreGamesPage;
    /**
     * Counts paintLogoTimed calls; on the 20th call splashState becomes 2.
     */
    private static int logoTicks;
    /**
     * logo0 to logo5, indexed directly by the image type stored in animationFrames cells.
     */
    private static Image[] logoImages;
    /**
     * Column i of a row is the pair at positions 2i and 2i+1, and type -1 leaves that column
     * blank.
     */
    public static int[][] animationFrames;
    /**
     * 0 is the timed logo, 1 the static logo and 2 the animation; any other value makes paint draw
     * nothing.
     */
    public static int splashState;
    /**
     * Zero until loadImages sets it to 38; added to the top of both bounce images.
     */
    private static int bounceTop;
    /**
     * Zero until loadImages sets it to 58; added to every logo y.
     */
    private static int verticalOffset;
    /**
     * Declared before the static block, so its value 40 is already set when the table rows copy
     * it.
     */
    private static int defaultDuration = 40;
    private static Image bounceImageHigh;
    private static Image bounceImageLow;
    public static Image moreGameImage;
    public static String url;
    /**
     * These starting values are replaced by 49, 120 and 190 in loadImages, unless an exception is
     * thrown first.
     */
    public static int[] columnX = {35, 88, 140};

    static
    {
        // Both offset arrays must be filled before animationFrames is built, because each row
        // copies the int values; later changes to these arrays would not change the table.
        riseOffsets = new int[] {16, 14, 5, 1, -3, -2, 2};
        bounceOffsets = new int[] {18, 15, -2, 0};
        // Each row: image type and y offset for each of the three columns, then a duration
        animationFrames = new int[][] {
            {2, riseOffsets[6], 0, riseOffsets[6], 1, riseOffsets[6], 500},
            {2, riseOffsets[2], 0, riseOffsets[2], 1, riseOffsets[2], defaultDuration},
            {2, riseOffsets[1], 0, riseOffsets[1], 1, riseOffsets[1], defaultDuration},
            {2, riseOffsets[0], 0, riseOffsets[0], 1, riseOffsets[0], defaultDuration, 2},
            {-1, bounceOffsets[0], -1, bounceOffsets[0], -1, bounceOffsets[0], defaultDuration},
            {-1, bounceOffsets[0], 5, bounceOffsets[0], -1, bounceOffsets[0], defaultDuration},
            {-1, bounceOffsets[0], 5, bounceOffsets[1], -1, bounceOffsets[0], defaultDuration},
            {-1, bounceOffsets[0], 5, bounceOffsets[2], -1, bounceOffsets[0], defaultDuration},
            {-1, bounceOffsets[0], 5, bounceOffsets[3], -1, bounceOffsets[0], defaultDuration},
            {-1, bounceOffsets[0], 5, bounceOffsets[0], -1, bounceOffsets[0], defaultDuration},
            {-1, bounceOffsets[0], 5, bounceOffsets[1], 5, bounceOffsets[0], defaultDuration, 1},
            {-1, bounceOffsets[0], 5, bounceOffsets[2], 5, bounceOffsets[1], defaultDuration},
            {5, bounceOffsets[0], 5, bounceOffsets[3], 5, bounceOffsets[2], defaultDuration},
            {5, bounceOffsets[1], 5, bounceOffsets[0], 5, bounceOffsets[3], defaultDuration},
            {5, bounceOffsets[2], 5, bounceOffsets[1], 5, bounceOffsets[0], defaultDuration},
            {5, bounceOffsets[3], 5, bounceOffsets[2], 5, bounceOffsets[1], defaultDuration},
            {5, bounceOffsets[0], 5, bounceOffsets[3], 5, bounceOffsets[2], defaultDuration},
            {5, bounceOffsets[1], 5, bounceOffsets[0], 5, bounceOffsets[3], defaultDuration},
            {5, bounceOffsets[2], 2, riseOffsets[0], 5, bounceOffsets[0], defaultDuration},
            {5, bounceOffsets[3], 2, riseOffsets[1], 5, bounceOffsets[1], defaultDuration},
            {5, bounceOffsets[0], 2, riseOffsets[2], 5, bounceOffsets[2], defaultDuration},
            {5, bounceOffsets[1], 2, riseOffsets[3], 5, bounceOffsets[3], defaultDuration},
            {5, bounceOffsets[2], 2, riseOffsets[4], 5, bounceOffsets[0], defaultDuration},
            {5, bounceOffsets[3], 2, riseOffsets[5], 5, bounceOffsets[1], defaultDuration},
            {3, riseOffsets[0], 2, riseOffsets[6], 5, bounceOffsets[2], defaultDuration},
            {3, riseOffsets[1], 2, riseOffsets[6], 5, bounceOffsets[3], defaultDuration},
            {3, riseOffsets[2], 2, riseOffsets[6], 5, bounceOffsets[0], defaultDuration},
            {3, riseOffsets[3], 2, riseOffsets[6], 5, bounceOffsets[1], defaultDuration},
            {3, riseOffsets[4], 2, riseOffsets[6], 5, bounceOffsets[2], defaultDuration},
            {3, riseOffsets[5], 2, riseOffsets[6], 5, bounceOffsets[3], defaultDuration},
            {4, riseOffsets[0], 2, riseOffsets[6], 3, riseOffsets[6], defaultDuration},
            {4, riseOffsets[1], 2, riseOffsets[6], 3, riseOffsets[6], defaultDuration},
            {4, riseOffsets[2], 2, riseOffsets[6], 3, riseOffsets[6], defaultDuration},
            {4, riseOffsets[6], 2, riseOffsets[6], 3, riseOffsets[6], 1000}
        };
        logoTicks = 0;
        moreGamesPage = false;
    }

    public SplashScreen()
    {
        // CMIDlet.instance must already be set when a SplashScreen is constructed.
        url = CMIDlet.instance.getAppProperty("midlet-url");
        // A missing property or one that is only whitespace both lead to the fallback.
        if(url == null || url.trim().length() == 0)
        {
            url = "http://wap.games.example/?from=game";
        }
        System.out.println((new StringBuffer()).append("urlStr:").append(url).toString());
        // All images are static, so constructing an instance is what makes them available to the
        // static paint methods.
        loadImages();
    }

    /**
     * Draws text four times in outlineColor at one-pixel offsets left, right, up and down, then
     * once in color on top, so a glyph gets a one-pixel rim; the graphics colour is restored
     * afterwards.
     */
    public static final void drawOutlinedString(Graphics graphics, String text, int x, int y, int anchor, int color, int outlineColor)
    {
        int previousColor = graphics.getColor();
        // For a BASELINE|HCENTER anchor the y is shifted by Fonts.baselineCenter before
        // drawing.
        if(anchor == (Graphics.BASELINE | Graphics.HCENTER))
        {
            // Only this exact anchor combination is shifted; other anchors use y as given.
            y += Fonts.baselineCenter;
        }
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
        graphics.setColor(previousColor);
    }

    /**
     * Draws the background centred at (120,160), then each column of the current row. For example,
     * with row 0 column 0 (type 2, offset 2) after loading, logoImages[2] is drawn centred at x
     * 49, y 2+100+58 = 160. The frame index then advances.
     */
    private static void drawAnimationFrame(Graphics graphics)
    {
        graphics.drawImage(backgroundImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        for(int i = 0; i < 3; i++)
        {
            try
            {
                // Only the second row matches (types 0 and 1 at offset 5), so painting that frame
                // blocks for about one second in total; an interruption only cuts the wait short.
                if((animationFrames[frameIndex][i * 2] == 0 || animationFrames[frameIndex][i * 2] == 1) && animationFrames[frameIndex][i * 2 + 1] == riseOffsets[2])
                {
                    Thread.sleep(500L);
                }
            }
            catch(Exception exception) { }
            if(animationFrames[frameIndex][i * 2] != -1)
            {
                int x = columnX[i];
                // Types 3 and 4 ignore their own column: in the closing rows type 4 sits in column
                // 0 but is drawn at the right, and type 3 in column 2 is drawn at the left, so the
                // two images swap sides.
                if(animationFrames[frameIndex][i * 2] == 3)
                {
                    x = columnX[0];
                } else
                if(animationFrames[frameIndex][i * 2] == 4)
                {
                    x = columnX[2];
                }
                if(animationFrames[frameIndex][i * 2] == 5)
                {
                    // Moves the bounce images one pixel left in columns 1 and 2.
                    int xAdjust[] = {
                        0, -1, -1
                    };
                    if(animationFrames[frameIndex][i * 2 + 1] == bounceOffsets[0])
                    {
                        // After loading, the top edge is at 73+38 = 111.
                        graphics.drawImage(bounceImageHigh, x + xAdjust[i], 73 + bounceTop, Graphics.TOP | Graphics.HCENTER);
                    } else
                    if(animationFrames[frameIndex][i * 2 + 1] == bounceOffsets[1])
                    {
                        // The y ignores the offset value: logoImages[5] is centred at 100+58 =
                        // 158.
                        graphics.drawImage(logoImages[animationFrames[frameIndex][i * 2]], x, 100 + verticalOffset, Graphics.HCENTER | Graphics.VCENTER);
                    } else
                    if(animationFrames[frameIndex][i * 2 + 1] == bounceOffsets[2])
                    {
                        // After loading, the top edge is at 72+38 = 110.
                        graphics.drawImage(bounceImageLow, x + xAdjust[i], 72 + bounceTop, Graphics.TOP | Graphics.HCENTER);
                    }
                } else
                {
                    graphics.drawImage(logoImages[animationFrames[frameIndex][i * 2]], x, animationFrames[frameIndex][i * 2 + 1] + 100 + verticalOffset, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }

        frameIndex++;
        // After the 34th and last row, the images are released, the game moves to state 2 and the
        // thread sleeps one second.
        if(frameIndex >= animationFrames.length)
        {
            release();
            Game.setState((byte)2);
            try
            {
                Thread.sleep(1000L);
                return;
            }
            catch(InterruptedException interruptedexception)
            {
                return;
            }
        }
    }

    /**
     * Because of operator precedence, 240 - width >> 1 is (240 - width) >> 1, so a 100-pixel-wide
     * logo gets x 70. logoImages[2] is placed 64 pixels below the logo's bottom edge.
     */
    public static final void paintLogoTimed(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(logoImage, 240 - logoImage.getWidth() >> 1, 160 - logoImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(logoImages[2], 120, logoImage.getHeight() + (160 - logoImage.getHeight() >> 1) + 64, Graphics.TOP | Graphics.HCENTER);
        logoTicks++;
        if(logoTicks >= 20)
        {
            splashState = 2;
        }
    }

    /**
     * Same layout as paintLogoTimed but without counting, so it stays until splashState is changed
     * elsewhere.
     */
    public static final void paintLogo(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(logoImage, 240 - logoImage.getWidth() >> 1, 160 - logoImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(logoImages[2], 120, logoImage.getHeight() + (160 - logoImage.getHeight() >> 1) + 64, Graphics.TOP | Graphics.HCENTER);
    }

    public static final void paintAnimation(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawAnimationFrame(graphics);
    }

    /**
     * Draws one of three layouts, chosen first by confirmVisit and then by moreGamesPage; these
     * match the branches of handleExitDialogKeys. Nothing is drawn once Game.running is false.
     */
    public static final void paintExitDialog(Graphics graphics, boolean confirmVisit)
    {
        if(!Game.running)
        {
            return;
        }
        Game.drawBackground(graphics, 0);
        String lines[] = new String[3];
        graphics.setColor(0xffffff);
        if(confirmVisit)
        {
            graphics.drawImage(moreGameImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            lines[0] = "\u4F60\u786E\u5B9A\u8BBF\u95EE";
            lines[1] = "\u6E38\u620F\u9891\u9053";
            lines[2] = " \u5E76\u9000\u51FA\u6E38\u620F\uFF1F";
            for(int i = 0; i < lines.length; i++)
            {
                // Lines are bottom-anchored and stacked one font height plus one pixel apart; with
                // a 16-pixel font they sit at y 160, 177 and 194.
                graphics.drawString(lines[i], 120, 160 + i * (graphics.getFont().getHeight() + 1), Graphics.BOTTOM | Graphics.HCENTER);
            }

            graphics.drawString("\u786E\u5B9A", 5, 315, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString("\u8FD4\u56DE", 235, 315, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        if(moreGamesPage)
        {
            graphics.drawImage(moreGameImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            lines[0] = "\u66F4\u591A\u7CBE\u5F69\u6E38\u620F";
            lines[1] = "\u5C3D\u5728\u6E38\u620F\u9891\u9053";
            lines[2] = "wap.games.example";
            for(int i = 0; i < lines.length; i++)
            {
                graphics.drawString(lines[i], 120, 160 + i * (graphics.getFont().getHeight() + 1), Graphics.BOTTOM | Graphics.HCENTER);
            }

            drawOutlinedString(graphics, "\u786E\u8BA4", 5, 315, Graphics.BOTTOM | Graphics.LEFT, 0, 0xff0000);
            // 65280 is 0x00FF00, so the two corner labels get red and green outlines around black
            // text.
            drawOutlinedString(graphics, "\u9000\u51FA", 235, 315, Graphics.BOTTOM | Graphics.RIGHT, 0, 65280);
            return;
        }
        Game.drawBackground(graphics, 0);
        drawOutlinedString(graphics, "\u786E\u8BA4\u9000\u51FA", 120, 160, Graphics.BOTTOM | Graphics.HCENTER, 0, 0xffffff);
        drawOutlinedString(graphics, "\u662F", 235, 315, Graphics.BOTTOM | Graphics.RIGHT, 0, 0xff0000);
        drawOutlinedString(graphics, "\u5426", 5, 315, Graphics.BOTTOM | Graphics.LEFT, 0, 65280);
    }

    /**
     * After this, logoImages is null, so loadImages must run again before any frame or logo is
     * drawn; frameIndex is reset so the animation restarts at its first row.
     */
    public static final void release()
    {
        logoImage = null;
        backgroundImage = null;
        for(int i = 0; i < logoImages.length; i++)
        {
            logoImages[i] = null;
        }

        logoImages = null;
        bounceImageHigh = null;
        bounceImageLow = null;
        frameIndex = 0;
    }

    /**
     * loadImage turns IOException into null, so this catch sees only other failures; the layout
     * values below are applied only if no exception is thrown before them.
     */
    public final void loadImages()
    {
        try
        {
            logoImages = new Image[6];
            logoImage = loadImage("/bin/sp/gamelogo.png");
            for(int i = 0; i < logoImages.length; i++)
            {
                logoImages[i] = loadImage((new StringBuffer()).append("/bin/sp/logo").append(i).append(".png").toString());
            }

            backgroundImage = loadImage("/bin/sp/bg.png");
            bounceImageHigh = loadImage("/bin/sp/logo51.png");
            bounceImageLow = loadImage("/bin/sp/logo52.png");
            columnX[0] = 49;
            columnX[1] = 120;
            columnX[2] = 190;
            verticalOffset = 58;
            bounceTop = 38;
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Loads the image lazily, once; if loading fails the field stays null and the next call tries
     * again.
     */
    public static final void loadMoreGameImage()
    {
        if(moreGameImage == null)
        {
            moreGameImage = loadImage("/bin/sp/moreGame.png");
        }
    }

    /**
     * Key masks 0x10000 and 0x20000 mean different actions on each page. On the confirm page,
     * 0x10000 stops the game and opens url, and 0x20000 returns to menu state 0. On the first
     * plain page, 0x20000 moves to the more-games page and 0x10000 returns to the menu. On the
     * more-games page, 0x20000 only stops the game, and 0x10000 stops it and opens url.
     */
    public static final void handleExitDialogKeys(boolean confirmVisit)
    {
        if(confirmVisit)
        {
            if(KeyInput.isPressed(0x10000))
            {
                // Game.running is cleared before the request, so the game stops even if
                // platformRequest throws.
                Game.running = false;
                try
                {
                    CMIDlet.instance.platformRequest(url);
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }
            if(KeyInput.isPressed(0x20000))
            {
                MenuScreen.selectedIndex = 0;
                MenuScreen.screenState = 0;
            }
            return;
        }
        if(!moreGamesPage)
        {
            if(KeyInput.isPressed(0x20000))
            {
                moreGamesPage = true;
            }
            if(KeyInput.isPressed(0x10000))
            {
                MenuScreen.selectedIndex = 0;
                MenuScreen.screenState = 0;
            }
            return;
        }
        if(KeyInput.isPressed(0x20000))
        {
            Game.running = false;
        }
        if(KeyInput.isPressed(0x10000))
        {
            Game.running = false;
            try
            {
                CMIDlet.instance.platformRequest(url);
                return;
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                return;
            }
        }
    }

    /**
     * Returns null instead of throwing when the resource cannot be read, so callers get a null
     * Image on failure.
     */
    private static Image loadImage(String path)
    {
        Image image = null;
        try
        {
            image = Image.createImage(path);
        }
        catch(IOException ioexception) { }
        return image;
    }

    public static final void paint(Graphics graphics)
    {
        // Case 2 draws the animation frame, which may release images and change the game state.
        switch(splashState)
        {
        case 0:
            paintLogoTimed(graphics);
            return;

        case 1:
            paintLogo(graphics);
            return;

        case 2:
            paintAnimation(graphics);
            break;

        default:
            break;
        }
    }
}
