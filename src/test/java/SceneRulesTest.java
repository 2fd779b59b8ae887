/*
 * Tests game rules directly by setting static Game fields instead of letting the emulator loop
 * drive them. A keyframe track is built as bytes and stepped by setting Game.frameTick and
 * Game.timeline by hand. KeyInput replays a key script frame by frame, and ScriptEntry reads
 * entries from a stream that returns few bytes per read. Game.compare is checked against a table
 * of six operators, and CheatCodeScreen matches keys against strings in Game.messages.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import static org.junit.Assert.*;

/** The rules under the scenes: keyframe tracks, TriggerAction's comparisons and the key prompt's matching. */
public class SceneRulesTest {

    /** A key as tools/gen_scenes.py writes it: time, action, direction, x, y, flags (1 left, 8 end). */
    static void key(DataOutputStream out, int time, int action, int dir, int x, int y, int flags) throws Exception {
        // Each key is 9 bytes in DataOutputStream's big-endian order: short time, byte action,
        // byte direction, short x, short y, byte flags.
        out.writeShort(time);
        out.writeByte(action);
        out.writeByte(dir);
        out.writeShort(x);
        out.writeShort(y);
        out.writeByte(flags);
    }

    /**
     * The timeline is frameTick / 3, so ticks 3, 9 and 15 are times 1, 3 and 5, the times of the
     * three keys below.
     */
    static void tick(Actor a, int frameTick) {
        Game.frameTick = frameTick;
        Game.timeline = frameTick / 3;
        a.advanceTrack();
    }

    @Test
    public void trackKeysAndInterpolation() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        key(out, 1, 1, 2, 10, 20, 1);
        key(out, 3, 2, -1, 30, 60, 0);
        key(out, 5, 0, -1, 30, 60, 8);
        // frameScripts is indexed by map, then track; mapIndex 0 and trackIndex 0 select the
        // single track built here.
        Game.frameScripts = new byte[][][] {{bytes.toByteArray()}};
        Game.mapIndex = 0;
        GameScene a = new GameScene();
        // Seventeen slots leave room for index 16, the direction slot; actor b below has only 16.
        a.state = new short[17];
        a.state[0] = 3;   // a class whose key directions become Game.pendingDirection (Walker)
        a.state[2] = 16;
        a.trackIndex = 0;

        tick(a, 0);
        assertFalse("hidden before its first key", a.hasStatus(16));
        tick(a, 3);
        assertTrue(a.hasStatus(16));
        assertArrayEquals(new short[] {1, 0, 10, 20}, new short[] {a.state[7], a.state[15], a.state[8], a.state[9]});
        assertEquals(2, Game.pendingDirection);
        // Tick 4 is one of the six frames between the keys at ticks 3 and 9: x = 10 + 20·1/6 = 13
        // and y = 20 + 40·1/6 = 26, rounded down; tick 7 gives 23 and 46.
        tick(a, 4);
        assertArrayEquals("a third of the way, in frames", new short[] {13, 26}, new short[] {a.state[8], a.state[9]});
        tick(a, 7);
        assertArrayEquals(new short[] {23, 46}, new short[] {a.state[8], a.state[9]});
        tick(a, 9);
        assertArrayEquals(new short[] {2, 1, 30, 60}, new short[] {a.state[7], a.state[15], a.state[8], a.state[9]});
        assertEquals(-1, Game.pendingDirection);
        // Going back to tick 6 gives (6-3)/6 of the way, 20,40, so the position is computed from
        // the keys each time rather than stepped.
        tick(a, 6);
        assertArrayEquals("back in time", new short[] {20, 40}, new short[] {a.state[8], a.state[9]});
        // Tick 15 is time 5, the key with flag 8, after which the track index drops to -1.
        tick(a, 15);
        assertEquals("the end key", -1, a.trackIndex);

        GameScene b = new GameScene();
        b.state = new short[16];   // no slot for the direction
        b.trackIndex = 0;
        // With only 16 slots, x is still placed at 10 at tick 3 and the direction write is left
        // out without failing.
        tick(b, 3);
        assertEquals(10, b.state[8]);
    }

    @Test
    public void scriptedInputReplaysItsStepForEachLoop() {
        KeyInput.reset();
        KeyInput.loadScript(new int[] {2, 0, 2, 1});   // key 2 (up), held 2 frames, one loop
        StringBuffer held = new StringBuffer();
        int presses = 0;
        for (int frame = 0; frame < 7; frame++) {
            KeyInput.update();
            held.append(KeyInput.isHeld(1) ? 'x' : '-');
            if (KeyInput.isPressed(1)) presses++;
        }
        // The step plays twice, held for two frames each time with one released frame between;
        // then the script ends, giving two presses and scripted false.
        assertEquals("xx-xx--", held.toString());
        assertEquals(2, presses);
        assertFalse(KeyInput.scripted);
    }

    @Test
    public void scriptEntriesLoadAnyCountEachTime() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each of the eleven entries has a kind byte, two UTF strings, a data length of 1 and one
        // data byte i, so entry 10 carries 10.
        out.writeShort(11);
        for (int i = 0; i < 11; i++) {
            out.writeByte(0);
            out.writeUTF("");
            out.writeUTF("");
            out.writeShort(1);
            out.writeByte(i);
        }
        // Loading twice must again give 11 entries, so a second load rebuilds the table rather
        // than adding to the first.
        for (int load = 0; load < 2; load++) {
            ScriptEntry.loadEntries(Host.trickle(bytes.toByteArray()));
            assertEquals(11, ScriptEntry.entryCount);
            assertEquals(10, ScriptEntry.entries[10].data[0]);
        }
    }

    @Test
    public void compareOperators() {
        // ==, !=, <, <=, >, >= against 1 for the values 0, 1, 2
        String[] cases = {"-+-", "+-+", "+--", "++-", "--+", "-++"};
        for (int op = 0; op < cases.length; op++) {
            for (int v = 0; v < 3; v++) {
                assertEquals("op " + op + " value " + v, cases[op].charAt(v) == '+', Game.compare(v, (short) op, (short) 1));
            }
        }
    }

    static CheatCodeScreen prompt(int... values) {
        short[] state = new short[19 + values.length];
        state[1] = 70;
        for (int i = 0; i < values.length; i++) state[15 + i] = (short) values[i];
        CheatCodeScreen p = new CheatCodeScreen();
        p.init(state);
        p.linkTo(p);
        return p;
    }

    @Test
    public void promptMatching() {
        Game.messages = new String[] {"hint", "1a5", "done", "28", "b9"};
        // with a hint, no loop: a wrong key is passed over; LSK stands for 'a', FIRE for '5'
        CheatCodeScreen p = prompt(1, 0, 1, 2, 0, 1, 0);
        assertTrue(CheatCodeScreen.firstVisit);
        assertTrue(p.handleKey('1') && p.handleKey('2') && p.handleKey(6));
        assertFalse(p.complete);
        assertTrue(p.handleKey(5));
        assertTrue(p.complete);
        p.reset();
        assertFalse(CheatCodeScreen.firstVisit);

        // no hint, loop, two stages: a wrong key answers false; the match restarts every 6 keys
        p = prompt(0, 1, 2, 2, 0, 3, 33, 0, 4, 34);
        assertTrue(p.handleKey('2'));
        assertFalse(p.handleKey('3'));
        assertTrue(p.handleKey('8'));
        assertEquals(1, p.stage);
        assertTrue(p.handleKey(7));
        assertFalse(p.handleKey('1'));
        // The keys so far are '2', '3', '8', 7, '1', '9', six in all; the sixth restarts the
        // match, so '9' alone fails and 7 then '9' completes the second stage.
        assertFalse("the sixth key starts over", p.handleKey('9'));
        assertTrue(p.handleKey(7) && p.handleKey('9'));
        assertTrue(p.complete);
        // Once complete, the prompt takes any key.
        assertTrue("then every key is taken", p.handleKey('0'));
    }
}
