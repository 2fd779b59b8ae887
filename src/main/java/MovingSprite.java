/*
 * Drives a money pickup that flies off in an arc, lands back at the height it started from, rests,
 * blinks once 400 ticks have passed, and is hidden after it is collected. Its phase is kept in
 * state[3]: 0 is resting, 1 is flying, 2 is blinking and 3 is collected. updateState, paint and
 * onStateUpdate each branch on that phase. onStateSet copies the amount from state[15] into
 * stats[14], and applyEffect pays that amount to the player.
 */
import javax.microedition.lcdui.Graphics;

public final class MovingSprite extends Projectile2
{
	
	public int targetY;
	
	public int wobbleStep = 2;
	
	public int accel;
	
	public int velocity;
	
	public final boolean updateState()
	{
		// switch to the blinking state after 400 ticks
		if (tick >= 400 && state[3] != 2)
		{
			changeState((short)2);
		}
		++tick;
		switch (state[3])
		{
			default:
				return false;
			case 2:
			{
				if (blinkTimer++ > 10)
				{
					if (isIdle())
					{
						clearStatus(16);
						clearStatus(8);
						setStatus(8192);
					}
				}
				break;
			}
			case 1:
			{
				// A step is taken only while the new y would stay non-negative. Each step shifts x
				// by minus wobbleStep, adds velocity to y, and speeds the fall by accel.
				if (state[9] + velocity >= 0)
				{
					state[8] -= wobbleStep;
					state[9] += velocity;
					velocity += accel;
				}
				if (state[9] >= targetY)
				{
					state[9] = (short)targetY;
					changeState((short)0);
				}
				break;
			}
		}
		return false;
	}
	
	public final void onStateSet()
	{
		stats = new short[15];
		stats[14] = state[15];
		setPhase((short)0);
		state[3] = 0;
	}
	
	public final void paint(Graphics graphics, int x, int y)
	{
		switch (state[3])
		{
			case 0:
			{
				super.paint(graphics, x, y);
				break;
			}
			case 2:
			{
				// Draws only when blinkTimer is a multiple of 3, which makes the sprite flicker.
				if (blinkTimer % 3 == 0)
				{
					super.paint(graphics, x, y);
				}
				break;
			}
			case 1:
			{
				super.paint(graphics, x, y);
				break;
			}
			case 3:
				return;
		}
	}
	
	public final void applyEffect(PlayerCharacter player)
	{
		player.addMoney((int)stats[14]);
		Game.hitCounter = 0;
		clearStatus(16);
		changeState((short)3);
	}
	
	public final void onStateUpdate()
	{
		if (state[3] == 1)
		{
			tick = 0;
			int roll = Collision.random(9);
			// With a roll of 3, velocity starts at -15, and an accel of 2 turns it positive after
			// eight steps. A roll above 4 gives a wobble of drift; any other roll gives minus
			// drift.
			velocity = -9 * 2 + roll;
			accel = 2;
			int drift = Collision.random(5);
			wobbleStep = roll > 9 / 2 ? drift : -drift;
			if (velocity != 0)
			{
				// The landing height is the starting y, so the arc comes back down where it began.
				targetY = state[9];
			}
		}
		if (3 != state[3])
		{
			setFrame((short)0);
		}
	}
}
