import javax.microedition.lcdui.Graphics;

/**
 * An enemy. It sleeps until status 16 and 8 are set (by its spawner), then walks up to the hero
 * and strikes with its animation's attack boxes, or shoots the Projectile weapon in state[27].
 * States: 0-1 stand, 2 walk, 3 attack, 4 flung up, 5-8 down, 9 knocked back, 10 held by the hero,
 * 11 dying, 12 leaving, 13+k hit reaction k, 100 scripted walk.
 * Scene data: state[17..19] spawner trigger, [20] HP, [21] attack, [22] defence, [23] evasion %,
 * [24] speed, [25] experience, [26] coin value, [27] weapon key (-1 melee).
 */
public final class Monster extends Actor {
   /** Animation action per state 0-12; 13 and up use 3, 100 uses 1. */
   private static final byte[] ACTIONS = new byte[]{0, 0, 1, 2, 5, 6, 6, 6, 6, 3, 4, 7, 1};
   /** The ground line: state[9] while on the ground, the landing line while flung up. */
   public short groundY;
   public boolean airborne;
   /** Set by the hero just before a hit; a critical hit flings the monster up. */
   public boolean criticalHit;
   private int velocityY;

   public final void onStateSet() {
      // Stats are rebuilt from the scene data on every load; HP (stats[2]) and its maximum
      // (stats[3]) both start at state[20], so a monster always begins at full health.
      this.stats = new short[16];
      this.stats[3] = this.stats[2] = this.state[20];
      this.stats[6] = this.state[21];
      this.stats[7] = this.state[22];
      this.stats[13] = this.state[23];
      this.stats[1] = this.state[24];
      this.stats[15] = this.state[25];
      this.stats[14] = this.state[26];
      this.groundY = this.state[9];
      // Picks the animation for whatever state the scene data gave, before the first update runs.
      this.onStateUpdate();
   }

   public final boolean updateState() {
      // When tryRegister returns true, or the monster is gone (8192), this frame does nothing at
      // all.
      if (this.tryRegister() || this.hasStatus(8192)) {
         return false;
      }

      // Without status 8 the monster sleeps: no gravity, no movement, no counter.
      if (!this.hasStatus(8)) {
         // a sleeper sent away by its spawner is simply gone
         if (this.state[3] == 12) {
            this.setStatus(8192);
         }

         return false;
      }

      if (this.airborne) {
         // Gravity: a fling starts at -12 and gains 2 a frame, so it rises 12+10+8+6+4+2 = 42 px
         // and lands 13 frames later.
         this.state[9] = (short)(this.state[9] + this.velocityY);
         this.velocityY += 2;
         if (this.state[9] >= this.groundY) {
            this.state[9] = this.groundY;
            this.airborne = false;
            // A monster killed in mid-air keeps state 11 so its death animation still ends in
            // die(); any other lands into down state 5.
            if (this.state[3] != 11) {
               this.changeState((short)5);
            }
         }
      } else {
         // On the ground the landing line follows the monster, so a fling comes down on the line
         // it left from.
         this.groundY = this.state[9];
      }

      if (this.isOnGround()) {
         this.moveByFrameStep();
      }

      switch(this.state[3]) {
      case 0:
      case 1:
      case 2:
         this.approach();
         break;
      case 3:
         // Blows and shots go out only on the attack's hit frame and never in mid-air.
         if (this.isOnGround() && this.isHitFrame()) {
            this.strike();
         }

         if (this.animationDone()) {
            this.changeState((short)1);
         }
         break;
      case 10:
         // The hero's hold lasts at most 60 frames.
         if (this.animCounter > 60) {
            this.changeState((short)1);
         }
         break;
      case 11:
         if (this.animationDone()) {
            this.die();
         }
         break;
      case 12:
         // walks away from the hero and is gone after 30 frames, with no reward
         this.state[15] = this.state[16] = Game.player.state[8] < this.state[8] ? (short)1 : (short)0;
         this.tryMove(this.state[15], 0, 0);
         if (this.animCounter > 30) {
            this.clearSleepFlags();
            this.setStatus(8192);
         }
         break;
      case 100:
         this.stepTowardTarget();
         break;
      default:
         if (this.animationDone()) {
            // States 4-9 and 13+ end when their animation wraps: back to flung (4) while still
            // airborne, else standing.
            this.changeState(this.airborne ? (short)4 : (short)1);
         }
      }

      // The counter stops at 1000 so a long stand cannot overflow it; every test above stays true
      // once reached.
      if (this.animCounter < 1000) {
         ++this.animCounter;
      }

      return false;
   }

   /**
    * The animation wrapped back to its start at least one update after the state changed.
    */
   private boolean animationDone() {
      // The animCounter test skips the update in which the state changed, when the new animation
      // still reads as idle.
      return this.animCounter > 0 && this.isIdle();
   }

   /**
    * Faces the hero and walks until it is in reach (30 px, 160 for a shooter, on the same line),
    * then attacks after standing 20 frames. A hero who is down or far off is only watched.
    */
   private void approach() {
      PlayerCharacter hero = Game.player;
      int dx = hero.state[8] - this.state[8];
      int dy = hero.state[9] - this.state[9];
      // Direction 0 when the hero is left, 1 when right; facing is stored the other way round.
      short dir = dx < 0 ? (short)0 : (short)1;
      this.state[15] = this.state[16] = dir;
      this.facing = (short)(1 - dir);
      int reach = this.state[27] < 0 ? 30 : 160;
      // Walks while the hero is there, alive and within 240 px across and 160 in depth, but out of
      // reach or more than 6 px off its line; otherwise it stands.
      if (!hero.hasStatus(8192) && hero.stats[2] > 0 && Math.abs(dx) <= 240 && Math.abs(dy) <= 160 && (Math.abs(dx) > reach || Math.abs(dy) > 6)) {
         if (this.state[3] != 2) {
            this.changeState((short)2);
         }

         int speed = this.stats[1];
         // Moves across only beyond reach - 8 (22 px for melee), so once lined up it stops short.
         // Depth steps are clamped to speed: 3 px off at speed 4 moves 3, never past the line.
         this.tryMove(-1, Math.abs(dx) > reach - 8 ? (dir == 1 ? speed : -speed) : 0, dy > 0 ? Math.min(dy, speed) : Math.max(dy, -speed));
      } else if (this.state[3] != 1) {
         this.changeState((short)1);
      } else if (this.animCounter > 20 && Math.abs(dx) <= reach && Math.abs(dy) <= 6 && hero.isActive()) {
         this.changeState((short)3);
      }
   }

   /**
    * The hit frame of an attack: a shot starts 30 px ahead; a blow lands on the hero when this
    * frame's attack box meets his body box, putting him into hurt state 23.
    */
   private void strike() {
      PlayerCharacter hero = Game.player;
      if (this.state[27] >= 0) {
         // The shot starts 30 px ahead on the side state[16] names: 0 is left.
         Projectile.spawnFromTable(this.state[27] == 3 ? "grenade" : "", this.state[27], this.state[16] == 0, this.state[8] + (this.state[16] == 0 ? -30 : 30), this.state[9], 20, this);
      } else if (hero.isActive() && this.isNearby(hero) && Collision.intersects(this.getFlippedBox(), hero.getMirroredBox())) {
         hero.facing = this.compareBit(hero.state[8], this.state[8]);
         hero.changeState((short)23);
         // Damage is a random(10) roll times attack over 100, truncated: a roll of 7 with attack
         // 50 gives 3.
         hero.canInteract(this, Collision.random(10) * this.stats[6] / 100);
         Effect.spawnStatic(Game.effectSheet, (short)(Collision.random(5) + 33), hero.state[8], hero.state[9], (byte)1);
      }
   }

   /**
    * The hit hook: damage less defence, at least 1. A hit outside a hit reaction starts the
    * reaction of the attacker's frame; a kill gives the hero (and his pet) the experience.
    */
   public final boolean canInteract(Actor attacker, int damage) {
      if (!this.isActive()) {
         return false;
      }

      // A hit during a hit reaction (13+) does not restart it.
      if (this.state[3] < 13) {
         this.changeState((short)(13 + attacker.getHitReaction()));
      }

      // Damage at or below defence still hurts 1 + random(3), so no blow is ever free.
      int hurt = damage - this.stats[7];
      if (hurt <= 0) {
         hurt = 1 + Collision.random(3);
      }

      this.addHealth(-hurt);
      Game.bubbles.addElement(new TextBubble(13, hurt, this.state[8] - 20, this.state[9]));
      if (attacker == Game.player) {
         Achievement.updateProgress((byte)4, hurt);
         // One hit of 1000 or more unlocks achievement 14.
         if (hurt >= 1000) {
            Achievement.unlock(Game.player, (byte)14);
         }
      }

      // A kill pays stats[15] to the hero and adds the same amount to his mount's stats[15].
      if (this.stats[2] <= 0) {
         this.changeState((short)11);
         Game.player.addExperience(this.stats[15]);
         if (Game.player.mount != null) {
            Game.player.mount.stats[15] += this.stats[15];
         }
      } else if (this.criticalHit) {
         this.airborne = true;
         this.velocityY = -12;
         this.changeState((short)4);
      }

      // Consumed by every hit that lands, kills included, so the flag never carries over to a
      // later hit.
      this.criticalHit = false;
      return true;
   }

   /**
    * The end of the dying animation: the body goes (status 8192, which the spawner and the
    * triggers count) and leaves a coin worth stats[14] in Monster2.instances.
    */
   private void die() {
      this.clearSleepFlags();
      this.setStatus(8192);
      // A coin value of 0 or less leaves no coin.
      if (this.stats[14] > 0) {
         MovingSprite coin = new MovingSprite();
         // The coin starts where the body lies and carries the monster's coin value at state[15].
         coin.state = new short[]{this.state[0], -1, 24, 0, 0, -1, Game.effectSheet, 0, this.state[8], this.state[9], 0, 0, 0, 0, 0, this.stats[14], 1};
         coin.onStateSet();
         coin.changeState((short)1);
         Monster2.instances.addElement(coin);
      }
   }

   public final void onStateUpdate() {
      short current = this.state[3];
      // 100 uses action 1 and every hit reaction (13+) uses action 3; only 0-12 index the table.
      short action = current == 100 ? 1 : current >= 13 ? 3 : ACTIONS[current];
      if (action == 3) {
         // knocked away from the attacker, looking back at him
         this.state[15] = this.facing;
         this.state[16] = (short)(1 - this.facing);
      } else if (current == 10) {
         this.state[16] = this.direction;
      }

      this.setFrame(action);
   }

   public final void paint(Graphics g, int x, int y) {
      // Only a shown (16), not-yet-gone monster is drawn; a sleeper that isn't shown stays
      // invisible.
      if (!this.hasStatus(16) || this.hasStatus(8192)) {
         return;
      }

      super.paint(g, x, y);
      // No bar once HP reaches zero, during the dying animation.
      if (this.stats[2] > 0) {
         this.paintHealthBar(g, this.stats[2], this.stats[3]);
      }
   }

   public final boolean isActive() {
      // A target must be shown, awake, not gone, alive and not leaving.
      return this.hasStatus(16) && this.hasStatus(8) && !this.hasStatus(8192) && this.stats[2] > 0 && this.state[3] != 12;
   }

   public final boolean isBlocked() {
      return false;
   }

   public final byte[][] getBlockData() {
      return null;
   }
}
