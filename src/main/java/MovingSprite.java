import javax.microedition.lcdui.Graphics;

public final class MovingSprite extends Projectile2
{
	
	public int targetY;
	
	public int wobbleStep = 2;
	
	public int accel;
	
	public int velocity;
	
	public final boolean update()
	{
		// switch to the blinking state after 400 ticks
		if (tick >= 400 && attributes[3] != 2)
		{
			changeState((short)2);
		}
		++tick;
		switch (attributes[3])
		{
			default:
				return false;
			case 2:
			{
				// Blinking lasts more than 10 frames, then ends once the animation finishes.
				if (blinkTimer++ > 10)
				{
					if (animationFinished())
					{
						clearFlag(16);
						clearFlag(8);
						setFlag(8192);
					}
				}
				break;
			}
			case 1:
			{
				// Movement stops while the next step would take the y coordinate below 0.
				if (attributes[9] + velocity >= 0)
				{
					attributes[8] -= wobbleStep;
					attributes[9] += velocity;
					velocity += accel;
				}
				// Landing clamps y to targetY and returns to state 0.
				if (attributes[9] >= targetY)
				{
					attributes[9] = (short)targetY;
					changeState((short)0);
				}
				break;
			}
		}
		return false;
	}
	
	public final void reset()
	{
		stats = new short[15];
		stats[14] = attributes[15];
		setAnimation((short)0);
		attributes[3] = 0;
	}
	
	public final void paint(Graphics graphics, int x, int y)
	{
		switch (attributes[3])
		{
			case 0:
			{
				super.paint(graphics, x, y);
				break;
			}
			case 2:
			{
				// Drawn only every third blink frame to flicker.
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
		player.onDamaged((int)stats[14]);
		Game.hitCounter = 0;
		clearFlag(16);
		changeState((short)3);
	}
	
	public final void randomizeMotion()
	{
		if (attributes[3] == 1)
		{
			tick = 0;
			int roll = Collision.random(9);
			// Start velocity is -18 plus a roll; with roll 4 it is -14, rising upward while accel
			// 2 slows it.
			velocity = -9 * 2 + roll;
			accel = 2;
			int drift = Collision.random(5);
			// Rolls above 4 drift one way and lower rolls the other, by up to the drift value.
			wobbleStep = roll > 9 / 2 ? drift : -drift;
			if (velocity != 0)
			{
				targetY = attributes[9];
			}
		}
		if (3 != attributes[3])
		{
			setFrame((short)0);
		}
	}
}
