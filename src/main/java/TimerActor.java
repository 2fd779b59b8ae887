/*
 * An actor whose displayed action, state[7], follows how state[15] compares with Game.flags[9]: 1
 * when equal, 2 when below and 0 when above. updateState runs the comparison only for actors of
 * kind 16, and then always calls tryRegister. paint draws the state[7] action, then an overlay 50
 * pixels higher unless status 8192 is set, and finally restores the anim frame unless status 8 or
 * 4 is set. Actors of kind 12 are not drawn in game states 8 and 9.
 */
import javax.microedition.lcdui.Graphics;

public final class TimerActor extends Actor
{

    public TimerActor(boolean enable)
    {
        enabled = false;
        // The explicit false is overwritten at once by the argument.
        enabled = enable;
    }

    public TimerActor()
    {
        enabled = false;
    }

    public final boolean updateState()
    {
        if(16 == Game.actorKinds[state[0]])
        {
            activate();
        }
        tryRegister();
        return false;
    }

    public final void activate()
    {
        // Each branch writes only when state[7] differs from the target value. For example, with
        // state[15] = 3 and flags[9] = 5 the actor switches to action 2.
        if(state[15] == Game.flags[9] && state[7] != 1)
        {
            state[7] = 1;
        } else
        if(state[15] < Game.flags[9] && state[7] != 2)
        {
            state[7] = 2;
        } else
        if(state[7] != 0 && state[15] > Game.flags[9])
        {
            state[7] = 0;
        }
    }

    public final boolean isBlocked()
    {
        return false;
    }

    public final boolean isActive()
    {
        return false;
    }

    public final void paint(Graphics g, int x, int y)
    {
        if(12 == Game.actorKinds[state[0]] && (Game.state == 8 || Game.state == 9))
        {
            return;
        }
        Animation anim = this.getAnimation();
        if(anim == null)
        {
            return;
        }
        // Status bit 1 is passed as the flip flag, and offsetBuffer[0] as the sequence.
        anim.drawFrame(g, state[7], offsetBuffer[0], x, y, hasStatus(1));
        if(!hasStatus(8192))
        {
            paintOverlay(g, x, y - 50);
        }
        if(!hasStatus(8) && !hasStatus(4))
        {
            restoreAnimFrame();
        }
    }

    public final void onStateUpdate()
    {
    }

    public final void onStateSet()
    {
    }

    public final byte[][] getBlockData()
    {
        return null;
    }

    public final void setPhase(short phase) {}

    public final void applyDirection() {}

    public boolean enabled;
}
