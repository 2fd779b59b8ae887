/*
 * Runs a fixed pool of 40 projectiles that fly, land, bounce once, may wait on a fuse, hit actors,
 * and then play a wait action before their slot is freed. The spawn methods fill a free slot's
 * attrs. updateAll steps every live projectile by one tick: its animation, movement and
 * collisions, and its marker tile on tile layer 3. draw renders it. nextFree and liveCount are
 * shared by all slots, and so is hitStateOffset, which the latest spawnFromTable sets for every
 * live projectile.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile {
  /**
   * One row per weapon key: start frame, wait frame, x speed, y speed, z speed, fuse, unused here,
   * and the hit-state offset copied into hitStateOffset.
   */
  public static final byte[][] TABLE = { { 0, 1, 12, 0, 0, -1, 127, 2 }, { 2, 3, 12, 0, 0, -1, 0, 0 }, { 4, 5, 12, 0, 0, -1, 0, 0 }, { 6, 7, 12, 0, 4, 0, 20, 6 }, { 8, 9, 12, 0, 0, -1, 0, 2 } };

  public static Projectile[] pool = new Projectile[40];
  /**
   * Lowest free slot, or 40 when the pool is full: spawn scans upward past it, and destroy lowers
   * it to the freed slot.
   */
  private static int nextFree = 0;
  public static int liveCount = 0;
  /**
   * Slot layout: 0 pool index or -1 when free, 1 phase (1 = playing the wait action), 2 flags, 3
   * index into Game.animations, 4 current action, 5 wait action or -1, 6 and 7 x and y, 8 height,
   * 9 to 11 x, y and z speed, 14 damage, 16 fuse.
   */
  public int[] attrs = new int[17];
  /**
   * Ticks since the last setArcParams; the height change grows with it.
   */
  public int age;
  private Actor owner;
  /**
   * Set by the first landing, so the second landing starts the fuse or ends the flight.
   */
  private boolean bounced;
  /**
   * 1 for weapons named "grenade". The height then keeps falling while z > 0, even with no z
   * speed.
   */
  private int grenadeFlag;
  /**
   * Next position, computed by advance and written to attrs[6] and attrs[7] only if updateAll
   * allows the move.
   */
  public int posX;
  public int posY;
  /**
   * Added to the hit states 23 (players) and 13 (monsters).
   */
  public static int hitStateOffset = 0;
  /**
   * Not a speed: this is the {step, tick} pair of the current action that Animation.advanceStep
   * moves on.
   */
  public short[] velocity = new short[2];
  /**
   * Fuse ticks left, or -1 while no fuse runs. Only at -1 does the projectile move and collide.
   */
  private int countdown;

  /**
   * Every slot starts free (attrs[0] = -1).
   */
  static
  {
    for (int i = 0; i < 40; i++) {
      pool[i] = new Projectile();
      pool[i].attrs[0] = -1;
    }
  }

  public static final void updateAll()
  {
    Projectile p = null;

    for (int i = 39; i >= 0; i--)
      if (pool[i].attrs[0] >= 0)
      {
        p = pool[i];
        p.setFrame();

        // A fuse of 3 gives countdown 60, and the slot advances when the count passes 0 to -1. A
        // fuse of 0 gives countdown 0, so it ends on the next update.
        if (p.countdown >= 0)
        {
          p.countdown--;
          if (p.countdown == -1)
          {
            p.advanceOrDestroy();
          }
        }
        else if (p.attrs[1] == 1) {
          collideWithTargets(p);
          if (p.isAnimationDone())
            p.destroy(); 
        }
        else {
          if (collideWithTargets(p))
          {
            p.advanceOrDestroy();
          } else {
            // advance returns true on landing. The first landing relaunches the projectile at
            // height 30 with speeds 2, 2 and 3. The next landing starts the fuse, or ends the
            // flight when the fuse is -1.
            if (p.advance()) {
              if (p.bounced)
              {
                if (p.attrs[16] == -1) {
                  p.advanceOrDestroy();
                  continue;
                }

                // fuse time converted to 50 ms ticks
                p.countdown = p.attrs[16] * 1000 / 50;
              } else {
                p.bounced = true;
                p.setArcParams(30, 2, 2, 3);
              }
            }

            // With flag 0x1 the projectile moves through anything; with 0x2 it moves only onto
            // tiles the map does not block. Leaving Game.mapBounds or a refused step ends the
            // flight.
            if (Collision.inBounds(p.posX, p.posY, Game.mapBounds))
            {
              if (((p.attrs[2] & 0x1) == 1) || (((p.attrs[2] & 0x2) == 2) && 
                (!Game.tileMap.isBlocked(p.posX, p.posY))))
              {
                // move the marker tile of this slot to the new position
                Game.tileMap.setTileAt((byte)3, p.attrs[6], p.attrs[7], (byte)0);
                p.attrs[6] = p.posX;
                p.attrs[7] = p.posY;
                // The tile value tags the slot, e.g. slot 5 writes -127 + 5 = -122.
                Game.tileMap.setTileAt((byte)3, p.attrs[6], p.attrs[7], (byte)(-127 + p.attrs[0]));
              } else {
                p.advanceOrDestroy();
              }
            }
            else p.advanceOrDestroy();
          }
        }
      }
  }

  /**
   * The owner type picks the flags. Monster gives 21 (0x1|0x4|0x10: players and any actor),
   * PlayerCharacter gives 25 (0x1|0x8|0x10: monsters and any actor), and any other owner gives 29
   * (all three). Facing left adds 0x20 (mirror) and negates the x speed. Damage is 5 +
   * owner.stats[6].
   */
  public static final Projectile spawnFromTable(String name, int weaponKey, boolean facingLeft, int x, int y, int z, Actor owner) {
    int flags = 0;

    if ((owner instanceof Monster))
    {
      flags = 21;
    }
    else if ((owner instanceof PlayerCharacter))
    {
      flags = 25;
    }
    else
    {
      flags = 29;
    }

    hitStateOffset = TABLE[weaponKey][7];

    return spawnWeapon(name, facingLeft ? flags | 0x20 : flags, Game.effectSheet, TABLE[weaponKey][0], TABLE[weaponKey][1], x, y, z, facingLeft ? -TABLE[weaponKey][2] : TABLE[weaponKey][2], TABLE[weaponKey][3], TABLE[weaponKey][4], TABLE[weaponKey][5], owner, 5 + owner.stats[6]);
  }

  /**
   * Returns null when the pool is full, or, with flag 0x2, when tile layer 1 at (x, y) holds a
   * value above -1. The marker tile is first written by updateAll.
   */
  public static final Projectile spawn(String name, int flags, int spriteType, int startFrame, int waitFrame, int x, int y, int z, int velX, int velY, int velZ, int fuseTime, Actor owner)
  {
    Projectile p = null;

    if (nextFree == 40) {
      return null;
    }

    if (((flags & 0x2) == 2) && (Game.tileMap.getTileAt((byte)1, x, y) > -1)) {
      return null;
    }
    p = pool[nextFree];
    p.attrs[0] = nextFree;
    p.attrs[1] = 0;
    p.attrs[2] = flags;
    p.attrs[3] = spriteType;
    p.attrs[4] = startFrame;
    p.attrs[5] = waitFrame;
    p.attrs[6] = x;
    p.attrs[7] = y;
    p.setArcParams(z, velX, velY, velZ);
    p.attrs[16] = fuseTime;
    p.owner = owner;
    p.countdown = -1;

    nextFree += 1;

    // advance to the next unused slot
    for (int i = nextFree; i < 40; i++) {
      if (pool[i].attrs[0] < 0) {
        nextFree = i;
        break;
      }

      nextFree += 1;
    }

    liveCount += 1;

    return p;
  }

  /**
   * attrs[14] holds the damage later passed to canInteract. bounced and grenadeFlag are reset for
   * the new flight.
   */
  public static final Projectile spawnWeapon(String name, int flags, int spriteType, int startFrame, int waitFrame, int x, int y, int z, int velX, int velY, int velZ, int fuseTime, Actor owner, int damage)
  {
    Projectile p = null;

    p = spawn(name, flags, spriteType, startFrame, waitFrame, x, y, z, velX, velY, velZ, fuseTime, owner);

    if (p != null)
    {
      p.attrs[14] = damage;
      p.attrs[15] = 1;
      p.grenadeFlag = 0;
      p.bounced = false;

      if (name.equals("grenade"))
      {
        p.grenadeFlag = 1;
      }

    }

    return p;
  }

  /**
   * Uses the attack box (type 2) of the current step, moved to (x, y - height) as it is drawn. A
   * target must be active and within half a tile height in y. Every matching player is hit; under
   * 0x8 and 0x10 only the first matching actor in Game.actorOrder is hit, and actors with status
   * 8192 are skipped. A hit target faces toBit(1) when the projectile moves right, else toBit(0).
   * Returns whether anything was hit.
   */
  private static boolean collideWithTargets(Projectile p)
  {
    short[] box = null;
    Actor actor = null;
    boolean result = false;

    box = Game.animations[p.attrs[3]].getBox((byte)2, p.attrs[4], p.velocity[0]);
    Collision.offsetBox(box, p.attrs[6], p.attrs[7] - p.attrs[8]);

    if ((p.attrs[2] & 0x4) == 4)
    {
      for (int i = 0; i < Game.players.length; i++)
      {
        short[] pbox = Game.players[i].getMirroredBox();
        int actorY = Game.players[i].state[9];

        if ((Math.abs(actorY - p.attrs[7]) < Game.tileMap.tileHeight >> 1) && (Collision.intersects(box, pbox)) && (Game.players[i].isActive()))
        {
          if (p.attrs[9] > 0)
            Game.players[i].facing = Game.players[i].toBit((short)1);
          else {
            Game.players[i].facing = Game.players[i].toBit((short)0);
          }
          Game.players[i].changeState((short)(23 + hitStateOffset));

          Game.players[i].canInteract(p.owner, p.attrs[14]);
          result = true;
        }
      }
    }

    if ((p.attrs[2] & 0x8) == 8)
    {
      actor = null;

      for (int i = 0; i < Game.actorCount; i++)
      {
        if ((actor = Game.actors[Game.actorOrder[i]]) != null) {
          if (!actor.hasStatus(8192)) {
            if (actor.isActive()) {
              if ((Math.abs(actor.state[9] - p.attrs[7]) < Game.tileMap.tileHeight >> 1) && (Collision.intersects(box, actor.getMirroredBox())) && ((actor instanceof Monster)))
              {
                if (p.attrs[9] > 0)
                  actor.facing = actor.toBit((short)1);
                else {
                  actor.facing = actor.toBit((short)0);
                }
                actor.changeState((short)(13 + hitStateOffset));

                actor.canInteract(p.owner, p.attrs[14]);
                result = true;
                break;
              }
            }
          }
        }
      }
    }

    if ((p.attrs[2] & 0x10) == 16)
    {
      actor = null;

      for (int i = 0; i < Game.actorCount; i++)
      {
        if ((actor = Game.actors[Game.actorOrder[i]]) != null) {
          if (!actor.hasStatus(8192)) {
            if (actor.isActive()) {
              if ((Math.abs(actor.state[9] - p.attrs[7]) < Game.tileMap.tileHeight >> 1) && (Collision.intersects(box, actor.getMirroredBox())))
              {
                if (p.attrs[9] > 0)
                  actor.facing = actor.toBit((short)1);
                else {
                  actor.facing = actor.toBit((short)0);
                }
                actor.canInteract(p.owner, p.attrs[14]);
                result = true;
                break;
              }
            }
          }
        }
      }
    }

    return result;
  }

  /**
   * Keeps nextFree at the lowest free slot and clears the marker tile at the last position
   * written.
   */
  private void destroy() {
    if (this.attrs[0] < nextFree) {
      nextFree = this.attrs[0];

      if (this.attrs[0] < 0)
        System.out.println("destroy(): error!");
    }
    this.attrs[0] = -1;
    this.owner = null;
    liveCount -= 1;

    Game.tileMap.setTileAt((byte)3, this.attrs[6], this.attrs[7], (byte)0);
  }

  public static final void destroyAll() {
    for (int i = 0; i < 40; i++)
      if (pool[i].attrs[0] >= 0)
        pool[i].destroy();
  }

  /**
   * The next position is one step of the speed from the current one (attrs[6], attrs[7]), which
   * update moves along once the step is allowed. Height follows the change velZ*age - 4*age²,
   * with -8 standing in for gravity.
   */
  private boolean advance()
  {
    this.posX = this.attrs[6];
    this.posY = this.attrs[7];
    this.age += 1;

    if (this.attrs[9] != 0) {
      this.posX += this.attrs[9];
    }

    if (this.attrs[10] != 0) {
      this.posY += this.attrs[10];
    }

    if ((this.attrs[11] != 0) || ((this.attrs[8] > 0) && (this.grenadeFlag > 0)))
    {
      // Example: z 10 and velZ 4. At age 1 the change is 4 - 4 = 0, so z stays 10. At age 2 the
      // change is 8 - 16 = -8, so z becomes 2.
      this.attrs[8] += this.attrs[11] * this.age + (-8 * this.age * this.age >> 1);

      // The second test lands the projectile when adding this tick's change once more would reach
      // 0 or below. In the example, -8 + 2 <= 0, so it lands at age 2 and setArcParams zeroes the
      // height and speeds.
      if ((this.attrs[8] <= 0) || (this.attrs[11] * this.age + (-8 * this.age * this.age >> 1) + this.attrs[8] <= 0))
      {
        setArcParams(0, 0, 0, 0);
        return true;
      }
    }
    return false;
  }

  /**
   * True at step 0, tick 0, where advanceStep leaves the pair after the last step.
   */
  private boolean isAnimationDone() {
    if ((this.velocity[0] == 0) && (this.velocity[1] == 0)) {
      return true;
    }

    return false;
  }

  public final void draw(Graphics g, int x, int y)
  {
    // Height lifts the drawn position, and flag 0x20 mirrors the frame.
    Game.animations[this.attrs[3]].drawFrame(g, this.attrs[4], this.velocity[0], x, y - this.attrs[8], (this.attrs[2] & 0x20) == 32);

    if (this.countdown >= 0) {
      g.setColor(16711680);
      // Shows the fuse in whole seconds, e.g. countdown 59 gives 59*50/1000 = 2.
      g.drawString(String.valueOf(this.countdown * 50 / 1000), x, y - this.attrs[8] - 10, Graphics.BOTTOM | Graphics.HCENTER);
    }
  }

  /**
   * Resets age, so the height change starts again from the first tick.
   */
  private void setArcParams(int z, int velX, int velY, int velZ)
  {
    this.attrs[8] = z;
    this.attrs[9] = velX;
    this.attrs[10] = velY;
    this.attrs[11] = velZ;
    this.age = 0;
  }

  /**
   * With no wait action (-1) the slot is freed. Otherwise the wait action replaces the current one
   * and phase 1 begins, which updateAll ends once the action wraps.
   */
  public final void advanceOrDestroy() {
    if (this.attrs[5] == -1) {
      destroy();
    } else {
      this.attrs[4] = this.attrs[5];
      this.attrs[1] = 1;
    }
  }

  private void setFrame() {
    Game.animations[this.attrs[3]].advanceStep((short)this.attrs[4], this.velocity);
  }
}
