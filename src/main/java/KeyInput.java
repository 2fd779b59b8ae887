import java.util.Vector;

public final class KeyInput {

    public static int heldMask;

    private static int heldKeys;
    private static int pressedKeys;
    private static int repeatKeys;
    private static int lastPressed;
    private static int frameCount;
    /** Circular key event queue. */
    private static int[] queue = new int[6];
    private static int readIndex;
    private static int writeIndex;

    /** Script-driven input playback. */
    public static boolean scripted;
    private static Vector scriptSteps = new Vector();

    /** Maps device key codes to key bit masks. */
    public static final int keyToMask(int code) {
        switch (code) {
            case -1:
                return 524288;
            case 1:
            case '2':
                return 1;
            case 2:
            case '8':
                return 2;
            case 3:
            case '4':
                return 4;
            case 4:
            case '6':
                return 8;
            case 5:
            case '5':
                return 262144;
            case 6:
                return 65536;
            case 7:
                return 131072;
            case '#':
                return 32768;
            case '*':
                return 16384;
            case '0':
                return 16;
            case '1':
                return 32;
            case '3':
                return 128;
            case '7':
                return 2048;
            case '9':
                return 8192;
            default:
                return 0;
        }
    }

    /** Returns true if any key is currently pressed. */
    public static final boolean anyPressed() {
        return pressedKeys != 0;
    }

    /** Returns true if the specified key bit is currently held down. */
    public static final boolean isHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    /** Returns true if any of the specified key bits were just pressed this frame. */
    public static final boolean isPressed(int mask) {
        // A mask of zero returns true when no key was pressed this frame.
        if (mask == 0) {
            if (pressedKeys == 0) return true;
        }
        if ((pressedKeys & mask) != 0) return true;
        return false;
    }

    /** Drains the key event queue. Returns heldMask if the queue is empty. */
    public static final int poll() {
        // Empty when the read and write indices meet; poll never clears heldMask, so callers keep
        // seeing the last value until reset sets it to zero.
        if (writeIndex == readIndex) return heldMask;
        int val = queue[readIndex];
        // Wraps over the six slots, e.g. readIndex 5 becomes 0.
        readIndex = (readIndex + 1) % queue.length;
        return val;
    }

    /** Enqueues a key event. Returns false if queue is full. */
    public static final boolean offer(int value) {
        // One slot always stays unused so a full queue can be told apart from an empty one; at
        // most five events are held at once.
        if ((writeIndex + 1) % queue.length == readIndex) return false;
        queue[writeIndex] = value;
        writeIndex = (writeIndex + 1) % queue.length;
        return true;
    }

    /** Polls input and updates key state bits for the current frame.
     *  When in script playback mode, reads input from scriptSteps instead. */
    public static final void update() {
        if (scripted) {
            // 无脚本——停止脚本模式
            if (scriptSteps.size() == 0) {
                scripted = false;
                if (Game.pendingMode == 8) {
                    Game.setState(Game.pendingMode);
                }
                return;
            }

            // The current step is always the first five elements in order key, action, duration,
            // loops, full duration; the parse fails with an exception if fewer than five remain or
            // a value is not a number.
            int duration = Integer.parseInt((String) scriptSteps.elementAt(2));
            int action = Integer.parseInt((String) scriptSteps.elementAt(1));
            int loops = Integer.parseInt((String) scriptSteps.elementAt(3));
            int bit;
            // An unknown script key id gives -1, which sets every bit in code and, after the
            // held-key mask, presses every key not already held.
            int code = bit = scriptKeyToMask(Integer.parseInt(
                    (String) scriptSteps.elementAt(0)));

            // Action 2 drops the key from the held state so it registers as a new press
            if (action == 2) {
                heldKeys &= ~bit;
            }

            // 时长
            if (duration == 0) {
                // On the last frame of a step the key is released, so its bit is neither held nor
                // newly pressed.
                code &= ~bit;

                // 是否还有剩余循环次数
                if (loops > 0) {
                    // reset also clears the event queue and all repeat tracking before the step is
                    // replayed.
                    reset();
                    loops--;
                    // The loop count is written back as a string in place, keeping the step
                    // layout, and the next loop holds the key for the full duration again.
                    scriptSteps.removeElementAt(3);
                    scriptSteps.insertElementAt(String.valueOf(loops), 3);
                    scriptSteps.setElementAt(scriptSteps.elementAt(4), 2);
                    return;
                }

                // 无剩余循环，移除此step
                scriptSteps.removeElementAt(4);    // 全部时长
                scriptSteps.removeElementAt(3);    // loop次数
                scriptSteps.removeElementAt(2);    // 时长
                scriptSteps.removeElementAt(1);    // action
                scriptSteps.removeElementAt(0);    // code
            } else if (duration > 0) {
                // 减少时长
                duration--;
                // Duration counts down by one each frame, so a duration of 3 keeps the key held
                // for three frames before the release frame.
                scriptSteps.removeElementAt(2);
                scriptSteps.insertElementAt(String.valueOf(duration), 2);
            }

            // A key counts as pressed only on the frame its bit appears that was not held the
            // frame before.
            pressedKeys = code & (~heldKeys);
            heldKeys = code;
        } else {
            int polled = poll();
            pressedKeys = polled & (~heldKeys);
            heldKeys = polled;
        }

        // Frames since the last distinct press, used to spot a quick second press of the same
        // keys.
        frameCount++;

        if (pressedKeys != 0) {
            // Fast-repeat detection
            if (lastPressed != 0
                    && frameCount < 4
                    && lastPressed == pressedKeys) {
                repeatKeys = pressedKeys;
                lastPressed = 0;
            } else {
                frameCount = 0;
                repeatKeys = 0;
                lastPressed = pressedKeys;
            }
        } else {
            if (repeatKeys != 0) repeatKeys = 0;
        }
    }

    /**
     * 脚本按键编号到键位掩码转换.
     */
    public static final int scriptKeyToMask(int keyId) {
        switch (keyId) {
            case 0:
                return 16;
            case 1:
                return 32;
            case 2:
                return 1;
            case 3:
                return 128;
            case 4:
                return 4;
            case 5:
                return 262144;
            case 6:
                return 8;
            case 7:
                return 2048;
            case 8:
                return 2;
            case 9:
                return 8192;
            case 10:
                return 16384;
            case 11:
                return 32768;
            default:
                return -1;
        }
    }

    /** Appends script steps for input playback.
     * Each step is four values: key, action, duration, loop count; the duration is kept once more
     * after them, for each loop.
     */
    public static final void loadScript(int[] script) {
        // Steps are appended, so loading while a script runs queues the new steps after the
        // current ones.
        scripted = true;
        for (int stepIndex = 0; stepIndex < script.length; stepIndex++) {
            scriptSteps.addElement(String.valueOf(script[stepIndex]));
            if (stepIndex % 4 == 3) {
                scriptSteps.addElement(String.valueOf(script[stepIndex - 1]));
            }
        }
    }

    /** Reset all input state and clear the event queue. */
    public static final void reset() {
        heldKeys = 0;
        pressedKeys = 0;
        repeatKeys = 0;
        lastPressed = 0;
        frameCount = 0;
        heldMask = 0;
        for (int i = 0; i < queue.length; i++) {
            queue[i] = 0;
        }
        readIndex = 0;
        writeIndex = 0;
    }
}
