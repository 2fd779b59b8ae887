import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: random rolls, integer geometry, boxes {x1,y1,x2,y2}, images, save-file arrays,
 * clock parts, text wrapping and alpha fills.
 */
public final class Collision {

    private static final Random rng = new Random();

    /** sin(0..90 degrees) * 1024. */
    private static final int[] SIN = new int[91];

    static {
        for (int i = 0; i <= 90; i++) {
            // Rounded to the nearest unit: SIN[30] = 512 and SIN[90] = 1024.
            SIN[i] = (int) (Math.sin(Math.toRadians(i)) * 1024 + 0.5);
        }
    }

    // 0..n-1
    public static int random(int n) {
        // n must be positive; Random.nextInt throws IllegalArgumentException otherwise.
        return rng.nextInt(n);
    }

    public static boolean chance(int percent) {
        return random(100) < percent;
    }

    // True with probability a/b.
    public static boolean chance(int a, int b) {
        // random(b) is uniform over 0..b-1, so a of the b values pass.
        return random(b) < a;
    }

    // Rounded down; 0 for v <= 0.
    public static int sqrt(int v) {
        return v <= 0 ? 0 : (int) Math.sqrt(v);
    }

    /** Direction of (dx, dy) in degrees 0..359: 0 is +x, 90 is +y (down). (0,0) gives 0. */
    public static int angleTo(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int ax = Math.abs(dx), ay = Math.abs(dy), a = 0;
        // Largest a in 0..90 with tan(a) <= ay/ax, i.e. ay*cos(a) >= ax*sin(a).
        while (a < 90 && ay * SIN[89 - a] >= ax * SIN[a + 1]) {
            a++;
        }
        if (dx < 0) {
            // Folds the first-quadrant angle into the left half.
            a = 180 - a;
        }
        // Upward directions mirror to 360 - a; % 360 maps the 360 of a level rightward vector back
        // to 0.
        return dy < 0 ? (360 - a) % 360 : a;
    }

    /** r * sin(deg), truncated toward zero. */
    public static int scaleSin(int r, int deg) {
        // Brings negative degrees into range: -30 becomes 330.
        deg = (deg % 360 + 360) % 360;
        // Folds the angle into 0..90 with a sign: 210 gives -SIN[30] = -512.
        int s = deg <= 90 ? SIN[deg] : deg <= 180 ? SIN[180 - deg] : deg <= 270 ? -SIN[deg - 180] : -SIN[360 - deg];
        // Integer division truncates toward zero: r = 100 at 30 degrees gives 50, at 210 gives
        // -50.
        return r * s / 1024;
    }

    public static int scaleCos(int r, int deg) {
        return scaleSin(r, deg + 90);
    }

    /** Strict overlap of two boxes; a box with no width or height meets nothing. */
    public static boolean intersects(short[] a, short[] b) {
        // Shared edges do not count: x ranges 0..10 and 10..20 do not meet.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3]
                && a[0] < a[2] && a[1] < a[3] && b[0] < b[2] && b[1] < b[3];
    }

    /** Moves the box in place. */
    public static void offsetBox(short[] box, int dx, int dy) {
        box[0] += dx;
        box[2] += dx;
        box[1] += dy;
        box[3] += dy;
    }

    /** Point inside the box, edges included. */
    public static boolean inBounds(int x, int y, short[] box) {
        return box[0] <= x && x <= box[2] && box[1] <= y && y <= box[3];
    }

    /** Loads /bin/name.png; null when it is missing. The flag is unused. */
    public static Image loadImage(String name, boolean flag) {
        try {
            return Image.createImage("/bin/" + name + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    /** Keeps an image already loaded, else loads it. */
    public static Image loadImage(String name, Image current) {
        return current != null ? current : loadImage(name, false);
    }

    // Length first (-1 for null), then the values.
    public static void writeArray(short[] a, DataOutputStream out) throws IOException {
        // The -1 length is what readArray and readIntArray turn back into null.
        out.writeInt(a == null ? -1 : a.length);
        for (int i = 0; a != null && i < a.length; i++) {
            out.writeShort(a[i]);
        }
    }

    public static void writeArray(int[] a, DataOutputStream out) throws IOException {
        out.writeInt(a == null ? -1 : a.length);
        for (int i = 0; a != null && i < a.length; i++) {
            out.writeInt(a[i]);
        }
    }

    public static short[] readArray(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        short[] a = new short[n];
        for (int i = 0; i < n; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    public static int[] readIntArray(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = in.readInt();
        }
        return a;
    }

    /** Unit 0 seconds in the minute, 1 minutes in the hour, 2 whole hours. */
    public static long timePart(byte unit, long ms) {
        // 3,723,000 ms gives 1 hour (unit 2), 2 minutes (unit 1) and 3 seconds (unit 0).
        return unit == 2 ? ms / 3600000 : unit == 1 ? ms / 60000 % 60 : ms / 1000 % 60;
    }

    /**
     * Lines no wider than width; '&' and '\n' break the line. A line breaks at its last space when
     * it has one, else between characters.
     */
    public static String[] wrapText(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0, space = -1, n = text.length();
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            if (c == '&' || c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                space = -1;
                continue;
            }
            if (c == ' ') {
                space = i;
            }
            // i > start keeps at least one character on a line, even when that character alone is
            // wider than width.
            if (i > start && font.substringWidth(text, start, i + 1 - start) > width) {
                int end = space > start ? space : i;
                lines.addElement(text.substring(start, end));
                // Breaking at a space drops the space itself; the next line starts after it.
                start = space > start ? space + 1 : i;
                space = -1;
            }
        }
        // Empty text gives an empty array. A trailing break adds no empty last line.
        if (start < n) {
            lines.addElement(text.substring(start));
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /** Blends an ARGB rectangle over what is drawn; the top byte is the alpha. */
    public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
        // DirectUtils' fillPolygon takes the colour as ARGB, which plain Graphics.fillRect cannot
        // blend.
        DirectUtils.getDirectGraphics(g).fillPolygon(new int[]{x, x + w, x + w, x}, 0, new int[]{y, y, y + h, y + h}, 0, 4, argb);
    }

    /**
     * Wrapped text in the layout box {unused, x, y, w, h}, first line at screen y; returns the
     * text height.
     */
    public static int drawTextBox(Graphics g, String s, int y, short[] box, int anchor, int color) {
        return TextBox.draw(g, s, y - box[2], box[1], box[2], box[3], box[4], anchor, color, -1);
    }
}
