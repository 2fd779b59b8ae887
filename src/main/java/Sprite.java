/*
 * Plays and draws frame-sequence actions stored in an Animation's packed tables. startAction picks
 * an action and resets the step and timer. tick advances frameTimer by frameStepSize and moves
 * sequenceIndex forward or backward according to the flags. Each new step calls updateParams,
 * which fills the twelve params from two four-short slices of the current sequence and mirrors
 * them when direction is -1. drawActions decodes each placed frame of the current sequence and
 * flips it for reversed drawing; drawWithParams first remaps Animation.sharedItems.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Animated object whose current frame and hit-box parameters are driven by packed tables in
 * Animation; flags bit 1 freezes the timer, 2 plays backwards, 4 marks the action finished, 8
 * holds on the last frame instead of looping.
 */
public abstract class Sprite {

    public final void clearFlag(int mask)
    {
        this.flags &= ~mask;
    }

    public final void drawWithParams(Graphics g, int actionID, int actionSequenceID
            , int x, int y, boolean isReverse, short[] params)
    {
        if(params == null)
        {
            // With no params, the cached flags stand in, so they must have at least entryCount
            // entries.
            params = this.animation.cachedFlags;
        }
        for(int i = 0; i < this.animation.entryCount; i++)
        {
            // The high byte of params[i] picks the source and the low byte is the index passed to
            // shareFrom. For example, 0x0203 uses entryRefs[i][1] with index 3.
            int type = (params[i] >> 8) & 255;
            int index = params[i] & 255;
            // 0 means use entryIds from this, otherwise look up entryRefs
            if(type == 0)
            {
                this.animation.itemIndex[i] = this.animation.entryIds[i];
            }
            else
            {
                this.animation.itemIndex[i] = this.animation.entryRefs[i][type - 1];
            }
            // The remap writes into the static Animation.sharedItems before drawActions runs, so
            // the draw sees the remapped items, and the change stays for later draws.
            Animation.sharedItems[this.animation.itemIndex[i]].shareFrom(Animation.sharedItems[animation.entryIds[i]], index);
        }
        drawActions(g, actionID, actionSequenceID, x, y, isReverse);
    }

    public final void drawActions(Graphics g, int actionID, int actionSequenceID, int x, int y, boolean isReverse)
    {
        // Each sequence step takes two shorts in points starting at recordOffsets[actionID]; the low 10
        // bits of the first short are the sequence id, so ids run 0 to 1023.
        int sequenceID = animation.points[animation.recordOffsets[actionID]
                + (actionSequenceID << 1) + 0] & 1023;
        // groupBytes gives the number of placements in the sequence and groupOffsets gives where
        // they start in extraIntValues. Each placement int packs the transform in bits 28-30, the
        // frame id in bits 18-27, dx in bits 9-17 and dy in bits 0-8.
        for(int i = 0; i < this.animation.groupBytes[sequenceID]; i++)
        {
            int index = animation.groupOffsets[sequenceID] + i;
            int frameID = animation.extraIntValues[index] >> 18 & 1023;
            int dx = animation.extraIntValues[index] >> 9 & 511;
            int dy = animation.extraIntValues[index] & 511;
            int transform = animation.extraIntValues[index] >> 28 & 7;
            // Sign-extends the 9-bit offsets. For example, 0x1F0 (496) has bit 256 set and becomes
            // -16.
            if((dx & 256) != 0)
            {
                dx |= -512;
            }
            if((dy & 256) != 0)
            {
                dy |= -512;
            }
            // intValues packs the sheet id in the high 16 bits and the frame index in the low 16 bits.
            int sheetId = animation.intValues[frameID] >> 16 & '\uffff';
            int frameIndex = animation.intValues[frameID] & '\uffff';
            SpriteSheet spriteSheet = animation.itemFor(sheetId);
            if(spriteSheet != null)
            {
                // For reversed drawing, dx is negated and shifted by the frame's width, or by its
                // height for transforms 1, 3, 6 and 7, so the frame lands mirrored about x. For
                // example, dx 10 with width 24 becomes -34. The transform is swapped for its
                // mirrored partner; 6 and 7 keep theirs.
                if(isReverse)
                {
                    switch(transform)
                    {
                        default:
                            dx = -dx - spriteSheet.getFrameWidth(frameIndex);
                            transform = 4;
                            break;
                        case 4:
                            dx = -dx - spriteSheet.getFrameWidth(frameIndex);
                            transform = 0;
                            break;
                        case 2:
                            dx = -dx - spriteSheet.getFrameWidth(frameIndex);
                            transform = 5;
                            break;
                        case 5:
                            dx = -dx - spriteSheet.getFrameWidth(frameIndex);
                            transform = 2;
                            break;
                        case 1:
                            dx = -dx - spriteSheet.getFrameHeight(frameIndex);
                            transform = 6;
                            break;
                        case 3:
                            dx = -dx - spriteSheet.getFrameHeight(frameIndex);
                            transform = 7;
                            break;
                        case 6:
                        case 7:
                            dx = -dx - spriteSheet.getFrameHeight(frameIndex);
                            break;
                    }
                }
                spriteSheet.drawFrame(g, frameIndex, x + dx, y + dy, Graphics.TOP | Graphics.LEFT, transform);
            }
        }
    }

    /**
     * Slices come back in shared static buffers, so the next call with the same type overwrites
     * them and callers must read them at once. Any type other than 1 or 2 returns null.
     */
    public final short[] getParamSlice(byte sliceType, int actionID, int actionSequenceID)
    {
        int sequenceID = animation.points[animation.recordOffsets[actionID]
                + (actionSequenceID << 1) + 0] & 1023;
        switch(sliceType)
        {
            case 1:
                // Each sequence has two bytes in groupPairBytes, one per slice, and each byte selects a
                // group of four shorts, so byte 3 copies shorts 12 to 15.
                int rectIndex = (animation.groupPairBytes[(sequenceID << 1) + 0]&0xff) << 2;
                System.arraycopy( animation.rects, rectIndex, firstSliceBuffer, 0, 4);
                return firstSliceBuffer;
            case 2:
                int extraRectIndex = (animation.groupPairBytes[(sequenceID << 1) + 1]&0xff) << 2;
                System.arraycopy(animation.extraRects, extraRectIndex, secondSliceBuffer, 0, 4);
                return secondSliceBuffer;
        }
        return null;
    }

    public static final int frameStepSize()
    {
        // tick measures step length as duration * 3, so steps of 1 in smallMode make each frame
        // last three times as many ticks.
        return smallMode ? 1 : 3;
    }

    /**
     * Entries 1, 3, 5 and 7 copy the slices' odd fields unchanged. Because + binds tighter than
     * >>, entries 10 and 11 are midpoints. For example, firstSlice[0] = -5 and [2] = 15 give
     * params[10] = 5. With direction -1, the even fields are negated and swapped: params[0] = -15,
     * params[2] = 5, params[10] = -5.
     */
    public final void updateParams()
    {
        short[] firstSlice = this.getParamSlice((byte)1, this.actionId, this.sequenceIndex);
        short[] secondSlice = this.getParamSlice((byte)2, this.actionId, this.sequenceIndex);
        this.setParam(1, firstSlice[1]);
        this.setParam(3, firstSlice[3]);
        this.setParam(5, secondSlice[1]);
        this.setParam(7, secondSlice[3]);
        this.setParam(11, firstSlice[1] + firstSlice[3] >> 1);
        if(this.direction == -1)
        {
            this.setParam(0, -firstSlice[2]);
            this.setParam(2, -firstSlice[0]);
            this.setParam(4, -secondSlice[2]);
            this.setParam(6, -secondSlice[0]);
            this.setParam(8, -firstSlice[2]);
            this.setParam(9, -firstSlice[0]);
            this.setParam(10, -(firstSlice[2] + firstSlice[0] >> 1));
        }
        else
        {
            this.setParam(0, firstSlice[0]);
            this.setParam(2, firstSlice[2]);
            this.setParam(4, secondSlice[0]);
            this.setParam(6, secondSlice[2]);
            this.setParam(8, firstSlice[2]);
            this.setParam(9, firstSlice[0]);
            this.setParam(10, firstSlice[2] + firstSlice[0] >> 1);
        }
    }

    public final void setParam(int index, int value)
    {
        this.params[index] = (short)value;
    }

    public final void setFlag(int mask)
    {
        this.flags |= mask;
    }

    /**
     * A negative action returns false and changes nothing. Backward play (flag 2) starts on the
     * last step, recordExtraBytes - 1. Flag 4 is cleared so that completion is reported fresh, and
     * params are refreshed immediately for the first step.
     */
    public final boolean startAction(int action)
    {
        if(action < 0)
        {
            return false;
        }
        this.actionId = action;
        if(this.hasFlags(2))
        {
            this.sequenceIndex = this.animation.recordExtraBytes[this.actionId] - 1;
        }
        else
        {
            this.sequenceIndex = 0;
        }
        if(this.hasFlags(1))
        {
            this.frameTimer = -1;
        }
        else
        {
            this.frameTimer = 0;
        }
        this.clearFlag(4);
        this.updateParams();
        return true;
    }

    public final boolean hasFlags(int mask)
    {
        // True only when every bit in mask is set, not just any one of them.
        return (this.flags & mask) == mask;
    }

    /**
     * A step lasts (5-bit duration in bits 10-14 of its first short + timeBias) * 3. For example,
     * a duration of 4 gives 12, so with steps of 3 the sequence advances on the fourth tick.
     * timeBias is cleared once a step completes, so it lengthens a single step.
     */
    public final void tick()
    {

        if(this.actionId < 0)
        {
            return;
        }
        // flag 2 plays the action backwards
        if(!this.hasFlags(2))
        {
            // With flag 1 the timer does not move and flag 4 is set on every tick.
            if(!this.hasFlags(1))
            {
                this.frameTimer += frameStepSize();
            }
            else
            {
                this.setFlag(4);
            }
            short offset = this.animation.recordOffsets[this.actionId];
            // If the table read throws, the details are printed and execution falls through, so
            // the step still advances.
            try
            {
                if(this.frameTimer < (((animation.points[offset + (sequenceIndex << 1)] >> 10) & 31) + this.timeBias) * 3)
                {
                    return;
                }
                this.timeBias = 0;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                System.out.println("***m_actionID=" + this.actionId);
                System.out.println("m_actionSequenceID ="
                        + this.sequenceIndex);
                System.out.println("offset =" + offset);
                System.out.println("count="
                        + this.animation.recordExtraBytes[this.actionId]);
            }
            this.frameTimer = 0;
            ++this.sequenceIndex;
            if(this.sequenceIndex < this.animation.recordExtraBytes[this.actionId])
            {
                this.updateParams();
                return;
            }
            // Running past the last step sets flag 4. With flag 8 the sprite stays on the last
            // step; otherwise it wraps to step 0.
            this.setFlag(4);
            if(this.hasFlags(8))
            {
                --this.sequenceIndex;
                return;
            }
            this.sequenceIndex = 0;
            this.updateParams();
            return;
        }
        // Backward play follows the same timing, but steps down and wraps to the last step.
        if(!this.hasFlags(1))
        {
            this.frameTimer += frameStepSize();
        }
        else
        {
            this.setFlag(4);
        }
        short offset = this.animation.recordOffsets[this.actionId];
        try
        {
            if(this.frameTimer < (((animation.points[offset + (sequenceIndex << 1)] >> 10) & 31) + this.timeBias) * 3)
            {
                return;
            }
            this.timeBias = 0;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.out.println("***m_actionID=" + this.actionId + "$$$m_actorID==");
            System.out.println("m_actionSequenceID ="
                    + this.sequenceIndex);
            System.out.println("offset =" + offset);
            System.out.println("count="
                    + this.animation.recordExtraBytes[this.actionId]);
        }
        this.frameTimer = 0;
        --this.sequenceIndex;
        if(this.sequenceIndex >= 0)
        {
            this.updateParams();
        }
        else
        {
            // With flag 8 the index goes back to 0 and params are not refreshed, since step 0 is
            // already loaded.
            this.setFlag(4);
            if(this.hasFlags(8))
            {
                ++this.sequenceIndex;
            }
            else
            {
                this.sequenceIndex = this.animation.recordExtraBytes[this.actionId] - 1;
                this.updateParams();
            }
        }
    }

    public Sprite(Animation animation)
    {
        // Sized to hold indices 0 to 11, all of which updateParams writes.
        this.params = new short[12];
        this.animation = animation;
    }

    public short[] params;
    public int flags;
    /**
     * -1 mirrors the horizontal params in updateParams; any other value keeps them unmirrored.
     */
    public int direction;
    public int frameTimer;
    public int sequenceIndex;
    public int actionId;
    /**
     * Extra duration units added to the current step only; tick resets it when the step ends.
     */
    public int timeBias;
    public Animation animation;
    private static short[] firstSliceBuffer = new short[4];
    private static short[] secondSliceBuffer = new short[4];
    public static boolean smallMode;
}
