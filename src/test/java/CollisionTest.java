/*
 * Checks Collision's static helpers on the plain JVM. Boxes are {left, top, right, bottom}:
 * intersects needs a strict overlap, while inBounds counts points on the edges. Saved arrays are
 * written in turn and read back in the same order from one stream.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import static org.junit.Assert.*;

/** Issue 3: Collision's boxes, save arrays and clock parts (plain JVM; wrapping needs a device font: MenuTest). */
public class CollisionTest {

    @Test
    public void boxes() {
        short[] a = {0, 0, 10, 10};
        assertTrue(Collision.intersects(a, new short[] {9, 9, 20, 20}));
        assertFalse("touching edges do not meet", Collision.intersects(a, new short[] {10, 0, 20, 10}));
        // A box with zero width overlaps nothing, even when it lies inside a.
        assertFalse("an empty box meets nothing", Collision.intersects(a, new short[] {5, 5, 5, 8}));
        // Both corners move: x by 10, y by -5.
        Collision.offsetBox(a, 10, -5);
        assertArrayEquals(new short[] {10, -5, 20, 5}, a);
        assertTrue("edges belong to the box", Collision.inBounds(20, 5, a));
        assertFalse(Collision.inBounds(21, 0, a));
    }

    @Test
    public void saveArraysReadBackWhatWasWritten() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Collision.writeArray(new short[] {-1, 0, 32767}, out);
        // A null array and an empty one must stay different after reading back: readIntArray
        // returns a length-0 array for one and null for the other.
        Collision.writeArray((short[]) null, out);
        Collision.writeArray(new int[] {260, -70000}, out);
        Collision.writeArray(new int[0], out);
        Collision.writeArray((int[]) null, out);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals(new short[] {-1, 0, 32767}, Collision.readArray(in));
        assertNull(Collision.readArray(in));
        assertArrayEquals(new int[] {260, -70000}, Collision.readIntArray(in));
        assertEquals(0, Collision.readIntArray(in).length);
        assertNull(Collision.readIntArray(in));
        assertEquals("nothing left over", -1, in.read());
    }

    @Test
    public void timeParts() {
        // 26 h 5 min 7.999 s, which is 93,907,999 ms. Hours are not wrapped at 24, and the 999 ms
        // are dropped from the seconds.
        long ms = ((26 * 60 + 5) * 60 + 7) * 1000L + 999;
        assertEquals("seconds", 7, Collision.timePart((byte) 0, ms));
        assertEquals("minutes", 5, Collision.timePart((byte) 1, ms));
        assertEquals("whole hours", 26, Collision.timePart((byte) 2, ms));
    }
}
