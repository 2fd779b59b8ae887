/*
 * Writes one pack level with DataOutputStream in the field order Animation.load reads, loads it
 * through a stream that gives one byte per call, then checks the parsed values through Animation's
 * getters. The @Before method loads a fresh instance for each test, so the in-place mirroring in
 * the box test cannot leak into the others.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** Step timing, key-frame values and box copies of one pack level built in memory. */
public class AnimationTest {

    Animation anim;

    // one action of two steps: 2 ticks (sequence 0), then a 3-tick key frame (sequence 1, chunk 0)
    @Before
    public void load() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);                              // sheet slots
        out.writeShort(0);                              // modules
        out.writeShort(2);                              // sequences
        out.write(new byte[] {0, 0, 1, 1, 0, 0});       // box indices, piece counts
        for (int i = 0; i < 3; i++) out.writeShort(0);  // first pieces
        out.writeShort(0);                              // pieces
        out.writeShort(1);                              // actions
        out.write(new byte[] {0x35, 2});                // type 3 | speed 5, step count
        out.writeShort(0);
        out.writeShort(4);
        out.writeShort(2);                              // steps
        // Each step is two shorts: the sequence in the bits below 10 with the tick count shifted
        // left by 10, then a key-frame chunk index, or -1 for none.
        out.writeShort(0 | 2 << 10);
        out.writeShort(-1);
        out.writeShort(1 | 3 << 10);
        out.writeShort(0);
        out.writeShort(2);                              // body boxes
        out.writeShort(2);                              // attack boxes
        // Four shorts per box (left, top, right, bottom), both body boxes first; attack box 0 is
        // all zero.
        short[] boxes = {-5, -40, 7, 0, -6, -30, 8, 0, 0, 0, 0, 0, 10, -20, 30, -10};
        for (int i = 0; i < boxes.length; i++) out.writeShort(boxes[i]);
        out.writeShort(1);                              // key-frame chunks
        // The five bytes of the chunk come back in order from getFrameEvent, getHitReaction,
        // hitPower, getFrameLength and getFrameStep.
        out.write(new byte[] {1, 2, 3, -1, 4});
        anim = new Animation();
        // Any read of a byte array here returns at most one byte and any skip skips at most one,
        // so load passes only if it keeps reading until each block is full.
        anim.load(Host.trickle(bytes.toByteArray()));   // a byte a call, as a resource stream may
    }

    @Test
    public void stepTiming() {
        assertEquals(2, anim.getFrameCount(0));
        assertEquals(2, anim.getFrameDuration(0, 0));
        assertEquals(3, anim.getFrameDuration(0, 1));
        // advanceStep updates this pair in place: index 0 is the step, index 1 the ticks spent in
        // it.
        short[] off = new short[2];
        // Pairs of (step, tick) after each call: step 0 lasts 2 ticks, so (0,1), then (1,0); step
        // 1 lasts 3, so (1,1), (1,2), then the action wraps to (0,0).
        int[] expected = {0, 1, 1, 0, 1, 1, 1, 2, 0, 0};
        for (int i = 0; i < expected.length; i += 2) {
            anim.advanceStep(0, off);
            assertEquals("step after tick " + i / 2, expected[i], off[0]);
            assertEquals("tick after tick " + i / 2, expected[i + 1], off[1]);
        }
        assertEquals(5, anim.getActionSpeed(0));
        assertEquals(3, anim.getActionType(0));
        assertEquals(40, anim.getActionHeight(0));
    }

    @Test
    public void keyFrames() {
        // Step 0 has chunk -1, so it has no key frame and its hit power reads 0.
        assertFalse(anim.isKeyFrame(0, 0));
        assertEquals(0, anim.hitPower(0, 0));
        assertTrue(anim.isKeyFrame(0, 1));
        assertEquals(1, anim.getFrameEvent(0, 1));
        assertEquals(2, anim.getHitReaction(0, 1));
        assertEquals(3, anim.hitPower(0, 1));
        assertEquals(-1, anim.getFrameLength(0, 1));
        assertEquals(4, anim.getFrameStep(0, 1));
    }

    @Test
    public void boxesAreCopiesTheCallerMirrors() {
        short[] body = anim.getBox((byte) 1, 0, 1);
        short[] attack = anim.getBox((byte) 2, 0, 1);
        // mirrored the way Actor.getFlippedBox does it
        short left = attack[0];
        // Mirroring swaps the two sides and negates them: {10,-20,30,-10} becomes
        // {-30,-20,-10,-10}.
        attack[0] = (short) -attack[2];
        attack[2] = (short) -left;
        assertArrayEquals(new short[] {-30, -20, -10, -10}, attack);
        assertArrayEquals(new short[] {-6, -30, 8, 0}, body);
        // A fresh getBox still gives the unmirrored values, so the edit above changed only the
        // returned array.
        assertArrayEquals(new short[] {10, -20, 30, -10}, anim.getBox((byte) 2, 0, 1));
        assertArrayEquals(new short[] {0, 0, 0, 0}, anim.getBox((byte) 2, 0, 0));
    }
}
