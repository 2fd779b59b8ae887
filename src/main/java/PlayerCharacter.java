/*
 * Drives the player's character on top of the shared Actor state. Each frame, update decodes held
 * keys and completed key combos into inputAction, turns that into a facing, and then dispatches on
 * state[3] to one handler per state. Those handlers move the character, call performAttack and
 * pick the next state through changeState, which also gates skills on mana and cooldown. Items
 * live in two Hashtables keyed by uid strings: worn items record their uid in stats[22..26], and
 * recalculateStats rebuilds every derived stat from level curves, equipment, skills and permanent
 * bonuses. paint draws the frame and runs the effects that other methods only flag, such as the
 * level-up banner, crits, combo digits and skill overlays. onStateSet must run before update or
 * recalculateStats, because it creates the stats array and the four skill slots they read.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Slots used throughout: state[3] is the current state, state[8] and state[9] the position, and
 * state[16] the horizontal direction (0 or not). In stats, [0] is the level, [1] move speed,
 * [2]/[3] health and its maximum, [4]/[5] mana and its maximum, [6] attack, [7] defence, [8] crit
 * rate, [10] money, [17] combo mana cost, [18] mana regained per interval, [20] class row and
 * [22..26] worn item uids.
 */
public final class PlayerCharacter extends Actor {
   public boolean[] achievementReached = new boolean[15];
   /**
    * Maps a state number to an animation frame group; onStateUpdate indexes it directly by
    * state[3], so any state above 43 other than 33 or 100 would overflow this table.
    */
   public static final short[][] stateFrames = {{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {11}, {12}, {13}, {14},
         {15}, {16}, {17}, {18}, {19}, {20}, {21}, {22}, {23}, {24}, {25}, {26}, {27}, {28}, {29}, {30}, {31}, {32},
         {33}, {34}, {35}, {36}, {37}, {38}, {39}, {40}, {41}, {42}, {43}};
   // One row per key combo; columns are addressed by the IDX_* indices below.
   public int[][] skillConfig;
   // Key sequence of each combo row.
   public int[][] skillKeyCodes;
   /**
    * Written into state[7] by updateDying: entries 0 and 1 serve the two vertical inputs, and
    * entry 2 serves both horizontal ones.
    */
   public static final short[] facingTable = new short[]{2, 1, 0, 0, 2, 1, 0, 0};
   /**
    * Column indices into skillConfig rows, fixed in the static block. STATE is progress through
    * the row's key sequence (-2 disables the row, -1 means completed, 0 and up is the next key to
    * match). COUNT counts frames, INTERVAL is the frame limit for an unfinished sequence, PRIORITY
    * decides between completed rows, ACTION is the inputAction a completed row yields, and FLAG
    * marks rows that stay armed while their last key is held.
    */
   public static int IDX_STATE;
   public static int IDX_FLAG;
   public static int IDX_INTERVAL;
   public static int IDX_PRIORITY;
   public static int IDX_ACTION;
   public int[] achievementProgress = new int[5];
   /**
    * Eleven of its twelve slots are filled by recalculateStats; slot 11 of the curve goes to
    * maxExperience instead. Slot 7 before equipment becomes the base move speed stats[1].
    */
   public short[] statValues;
   /**
    * Indexed by the result of equipById, which returns 0 (equipped), 1 (level too low) or 3
    * (already worn).
    */
   public static final String[] EQUIP_MESSAGES;
   public static int IDX_COUNT;
   /**
    * Indexed by the result of useItemById: 0 used, 1 no such item, 2 mana already full, 3 health
    * already full.
    */
   public static final String[] USE_MESSAGES;
   /**
    * Each pet gets petId = nextId + 7, so the first pet is 8. The counter only grows, so ids are
    * not reused after a pet leaves.
    */
   public int nextId;
   /**
    * Position 0..2 within the three combo states 5, 6 and 7.
    */
   private int comboIndex;
   /**
    * Attack presses buffered during one combo swing. changeState clears it on entering states 5-7,
    * so it only carries into the next swing.
    */
   public int waitCounter;
   /**
    * While set, update takes the updateDying path and paint draws only the base actor.
    */
   public boolean dying;
   /**
    * Width of the black panel behind the round counter drawn in paint: three wide characters.
    */
   private static final int PANEL_WIDTH;
   public int stageFrames;
   /**
    * Pet following the player. It adds crit rate at low health, shares potion effects and
    * contributes to recalculateStats.
    */
   public Monster2 mount;
   public int experience;
   /**
    * Set from curve slot 11 in recalculateStats; paint levels up once experience reaches it.
    */
   public int maxExperience;
   /**
    * Position of the last enemy hit; the crit overlay in paint is drawn there.
    */
   public static int lastTargetX;
   public static int lastTargetY;
   public boolean[] achievementRewarded = new boolean[15];
   /**
    * Set each frame by updateFacing when the input points opposite the current phase; onWalk and
    * onAttackInput then drop back to stand.
    */
   private boolean turningBack;
   /**
    * Worn and wearable items keyed by String.valueOf(uid); data[6] == 1 marks an item currently
    * worn.
    */
   public Hashtable equipped;
   /**
    * Consumable and stacked items keyed by String.valueOf(uid); data[2] is the stack count.
    */
   public Hashtable bag;
   /**
    * Pets keyed by their petId as a string; addPet caps it at six entries.
    */
   public Hashtable summons;
   /**
    * Encodes the combo: actionTicks / 50 is the hit count and the remainder counts frames since
    * the last hit. A hit adds 50 and rounds down, so 137 becomes 150 (combo 3); if no hit follows,
    * update resets it when it reaches 199.
    */
   public int actionTicks;
   /**
    * Set by performAttack on a critical hit and consumed by paint, which spawns the crit overlays
    * once overlay 5 is free.
    */
   public static boolean critHit;
   public boolean critEffectActive;
   public boolean levelUpPaused;
   public boolean bannerShown;
   public static boolean showComboNumber;
   /**
    * Set when a skill state 11-14 is entered from a different state; paint then attaches overlay
    * 67 to the player and clears the flag.
    */
   public static boolean pendingShot;
   public boolean shotEffectActive;
   /**
    * Cleared at every hit frame and set when a hit lands. While it is true, update does not
    * advance offsetBuffer[1] on the ground.
    */
   public boolean attacked;
   public int maxCombo;
   public static int frameTicks;
   /**
    * Starts at regenInterval - 1, so the first update that reaches the regen check brings it to
    * regenInterval and regenerates at once.
    */
   public int regenTicks;
   /**
    * Uncapped money total; stats[10] holds the same value capped at 32767.
    */
   public int score;
   /**
    * This frame's decoded input: 0 is none, 1-4 are the plain directions held, and higher values
    * come from completed combo rows.
    */
   private int inputAction;
   public int playTime;
   /**
    * Permanent stat gains from used items, added last in recalculateStats.
    */
   public short[] statBonuses;
   /**
    * Actor slot of the enemy grabbed in onWalk, or -1. Being hit releases it.
    */
   public int targetIndex = -1;
   /**
    * Starting at 49 keeps the combo bar hidden, because drawAttackBar draws only while
    * barAnimFrame % 50 < 49, until the first hit resets it to 0.
    */
   public int barAnimFrame = 49;
   public SkillLevel[] skills;
   public int damageTaken;
   public Vector unlockedIds = new Vector();
   /**
    * Shared by all instances. Entering skill, rush, hurt and death states sets it to 40, and
    * update counts it down to -1; isActive reports false while it is above 0.
    */
   public static int cooldownFrames = -1;

   static {
      PANEL_WIDTH = 3 * Fonts.wideCharWidth;
      // Rows read {state, priority, count, flag, action, interval}. For example, row 1 {0, 1, 0,
      // 0, 19, 6} has priority 1, no hold flag, yields action 19 and times out after 6 frames.
      IDX_STATE = 0;
      IDX_PRIORITY = 1;
      IDX_COUNT = 2;
      IDX_FLAG = 3;
      IDX_ACTION = 4;
      IDX_INTERVAL = 5;
      EQUIP_MESSAGES = new String[]{"装备成功", "等级不够", "这是其他职业的装备", "这件装备你已经穿上了"};
      USE_MESSAGES = new String[]{"使用成功!", "没有此物品!", "体力值已满!", "生命值已满!"};
   }

   public PlayerCharacter() {
      this.skills = new SkillLevel[4];
      this.statValues = new short[12];
      this.statBonuses = new short[12];
      // See regenTicks: this fires regeneration on the first eligible update.
      this.regenTicks = (int)(Game.regenInterval - 1L);
      this.attacked = false;
      this.waitCounter = 0;
      // Parallel to skillConfig row by row; row 0 is empty and is disabled by its state -2. Rows 7
      // and 8 need the same key twice, and rows 5 and 6 share one key.
      this.skillKeyCodes = new int[][]{new int[0], {32}, {128}, {2048}, {8192}, {262656}, {262656}, {260, 260}, {1032, 1032}};
      // Rows 5 and 6 both yield action 18 with priority 2 and interval 1, but only row 6 has the
      // hold flag. Rows 7 and 8 yield actions 11 and 12.
      this.skillConfig = new int[][]{{-2, -1, 0, 1, 0, 1}, {0, 1, 0, 0, 19, 6}, {0, 1, 0, 0, 29, 6}, {0, 1, 0, 0, 21, 6}, {0, 1, 0, 0, 22, 6}, {0, 2, 0, 0, 18, 1}, {0, 2, 0, 1, 18, 1}, {0, 1, 0, 1, 11, 6}, {0, 1, 0, 1, 12, 6}};
      this.equipped = new Hashtable();
      this.bag = new Hashtable();
      this.summons = new Hashtable(7);
      this.mount = null;
      this.nextId = 1;
   }

   /**
    * Levelling up raises the level stats[0] by one and stats[11] on every even value, then refills
    * health and mana through mode 0 and pauses all actors until paint sees the banner finish.
    */
   public final void levelUp() {
      // Excess experience is discarded: 130 of 100 leaves 0, not 30.
      this.experience = 0;
      ++this.stats[0];
      if(this.stats[0] % 2 == 0) {
         ++this.stats[11];
      }

      this.recalculateStats((byte)0);
      Actor.paused = true;
      this.levelUpPaused = true;
   }

   /**
    * Per-frame step, in order: regeneration, skill cooldowns, combo-key progress, input decoding,
    * facing, combo timer, then the state handler and the frame advance. It returns false on every
    * path.
    */
   public final boolean update() {
      if(this.dying) {
         this.updateDying();
         return false;
      }

      // Achievement type 1 is fed the current combo count every frame.
      Achievement.updateProgress((byte)1, this.actionTicks / 50);
      ++this.regenTicks;
      // Combat, skill and death states hold regenTicks at 0, so after leaving them a full
      // regenInterval must pass before stats[4] gains stats[18] again.
      switch(this.state[3]) {
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 11:
      case 12:
      case 13:
      case 14:
      case 18:
      case 33:
      case 34:
         this.regenTicks = 0;
         break;
      default:
         if(this.regenTicks % Game.regenInterval == 0L) {
            this.stats[4] += this.stats[18];
            this.clampStats();
            this.regenTicks = 0;
         }
      }

      // A skill's bonus works as its cooldown: changeState sets it to maxValue on use and refuses
      // the skill while it is non-zero, and this loop counts it down once per frame.
      for(int i = 0; i < this.skills.length; ++i) {
         if(this.skills[i].enabled) {
            this.skills[i].setBonus(this.skills[i].bonus - 1);
         }
      }

      // Key sequences advance only on frames where a key press is reported; updateInputAction
      // below still ages unfinished rows every frame.
      if(KeyInput.anyPressed()) {
         this.advanceSkillStates();
      }

      // inputAction must be decoded before updateFacing and the state handler, which both read it.
      this.updateInputAction();
      this.updateFacing();
      // In rush state 20 and while debugOverlay or godMode the combo timer does not run.
      if(this.state[3] != 20 && !Actor.debugOverlay && !Actor.godMode) {
         ++this.actionTicks;
      }

      if(this.actionTicks / 50 > this.maxCombo) {
         this.maxCombo = this.actionTicks / 50;
      }

      // A remainder of 49 means 49 frames passed since the last hit, so the combo drops to 0.
      if(this.actionTicks % 50 == 49) {
         this.actionTicks = 0;
      }

      if(this.isOnGround()) {
         this.moveByFrameStep();
      }

      if(cooldownFrames >= 0) {
         --cooldownFrames;
      }

      // States 3, 4, 10, 15-17, 28-30, 32, 35, 42 and 43 have no handler; for them only the frame
      // advance below runs.
      switch(this.state[3]) {
      case 0:
         this.onStand();
         break;
      case 1:
         this.onWalk();
         break;
      case 2:
         this.onAttackInput();
         break;
      case 5:
      case 6:
      case 7:
         this.onComboAttack();
         break;
      case 8:
         this.onSkip();
         break;
      case 9:
         this.onBlockInput();
         break;
      case 11:
         this.onChargeStart();
         break;
      case 12:
         this.onCharge();
         break;
      case 13:
         this.onSkillCast();
         break;
      case 14:
         this.onSkillFinish();
         break;
      case 18:
         this.onChargeWindup();
         break;
      case 19:
         this.onIdle();
         break;
      case 20:
         this.onRush();
         break;
      case 21:
         this.onIdleTimeout();
         break;
      case 22:
         this.onDodge();
         break;
      case 23:
      case 24:
      case 25:
         this.onHurt();
         break;
      case 26:
      case 27:
         this.onIdle2();
         break;
      case 31:
         this.onStagger();
         break;
      case 33:
      case 34:
         this.onEscape();
         break;
      case 36:
         this.onEnrage();
         break;
      case 37:
         this.applyAttackStance();
         break;
      case 38:
         this.performAreaAttack();
         break;
      case 39:
         this.onRecover();
         break;
      case 40:
         this.onEnd();
         break;
      case 41:
         this.onRestore();
         break;
      case 100:
         this.onStart();
      }

      // The animation clock advances only on the ground and while no hit has landed since the last
      // hit frame.
      if(this.isOnGround() && !this.attacked) {
         this.offsetBuffer[1] += this.getFrameLength();
      }

      return false;
   }

   /**
    * Forces speed 4 and allows only steering. Input 0 stops early; 1 and 2 set a vertical facing,
    * 3 and 4 a horizontal facing and direction; any other input keeps the old facing but still
    * moves.
    */
   public final void updateDying() {
      this.stats[1] = 4;
      if(KeyInput.anyPressed()) {
         this.advanceSkillStates();
      }

      this.updateInputAction();
      switch(this.inputAction) {
      case 0:
         return;
      case 1:
         this.state[7] = facingTable[0];
         this.facing = 2;
         break;
      case 2:
         this.state[7] = facingTable[1];
         this.facing = 3;
         break;
      case 3:
         this.state[7] = facingTable[2];
         this.facing = 0;
         this.direction = toAxis(this.facing);
         this.applyDirection();
         break;
      case 4:
         this.state[7] = facingTable[2];
         this.facing = 1;
         this.direction = toAxis(this.facing);
         this.applyDirection();
      }

      if(this.state[15] != this.facing) {
         this.applyFacing();
      }

      this.tryMove(this.state[15], this.stats[1], this.stats[1]);
   }

   /**
    * Raises data[3] by the largest uid among equipped items of the same type id, plus 100. With no
    * match, it adds just 100: data[3] 5 with same-type uids 105 and 207 becomes 312. The count is
    * then set to one and the item stored under its uid; it returns true on every path.
    */
   public final boolean addToEquipped(Actor2 item, boolean notify) {
      short maxUid = 0;
      Enumeration items = this.equipped.elements();

      while(items.hasMoreElements()) {
         Actor2 other;
         if((other = (Actor2)items.nextElement()).getTypeId() == item.getTypeId()) {
            maxUid = other.getUid() > maxUid?other.getUid():maxUid;
         }
      }

      item.data[3] += maxUid + 100;
      item.data[2] = 1;
      this.equipped.put(String.valueOf(item.getUid()), item);
      if(notify) {
         Game.bubbles.addElement(new TextBubble(5, item.getName(), this.state[8], this.state[9]));
      }

      return true;
   }

   public final boolean addToBag(Actor2 item, boolean notify) {
      // An item with data[0] == 1 in category 3 becomes a fresh pet for Game.players[0] instead of
      // an item; the result is whether addPet accepted it.
      if(item.data[0] == 1 && item.getCategory() == 3) {
         Monster2 pet = Monster2.cloneTemplate(-1);
         return Game.players[0].addPet(pet);
      } else if(item.getCategory() == 2) {
         // Category 2 items never stack. The uid search starts at data[3] + 101 and climbs until
         // the key is free: data[3] 7 tries 108, then 109, and so on.
         short uid = (short)(item.data[3] + 100);

         while(this.bag.get(String.valueOf(++uid)) != null) {
            ;
         }

         item.data[3] = uid;
         item.data[2] = 1;
         this.bag.put(String.valueOf(item.getUid()), item);
         if(notify) {
            Game.bubbles.addElement(new TextBubble(4, item.getName(), this.state[8], this.state[9]));
         }

         return true;
      } else {
         // All other items, including category 3 items without the pet flag, add one to the count
         // of a bag entry of the same kind. With no such entry, the item itself goes in with its
         // own count raised by one.
         Enumeration keys = this.bag.keys();
         Actor2 stack;

         do {
            if(!keys.hasMoreElements()) {
               ++item.data[2];
               this.bag.put(String.valueOf(item.getUid()), item);
               if(notify) {
                  Game.bubbles.addElement(new TextBubble(4, item.getName(), this.state[8], this.state[9]));
               }

               return true;
            }
         } while(!Actor2.sameKind(stack = (Actor2)this.bag.get((String)keys.nextElement()), item));

         ++stack.data[2];
         if(notify) {
            Game.bubbles.addElement(new TextBubble(4, item.getName(), this.state[8], this.state[9]));
         }

         return true;
      }
   }

   /**
    * Refuses null or a seventh pet. Ids come from nextId, so the first pet is keyed "8".
    */
   public final boolean addPet(Monster2 pet) {
      if(pet == null) {
         return false;
      } else if(this.summons.size() >= 6) {
         return false;
      } else {
         pet.petId = this.nextId + 7;
         this.summons.put(new StringBuffer().append(pet.petId).append("").toString(), pet);
         ++this.nextId;
         return true;
      }
   }

   public final void addExperience(int amount) {
      this.experience += amount;
      // Only gains show a bubble; the level-up check waits for paint.
      if(amount > 0) {
         Game.bubbles.addElement(new TextBubble(2, amount, this.state[8], this.state[9]));
      }

   }

   public final void addHealth(int amount) {
      this.stats[2] += amount;
      Game.bubbles.addElement(new TextBubble(0, amount, this.state[8], this.state[9]));
      this.clampStats();
   }

   /**
    * Ordinary items are added as one stack of count. Categories 2 and 3 are recreated one by one
    * from data[1] through addToBag, so each gets its own uid or pet.
    */
   public final boolean addItemStack(Actor2 item, int count, boolean petCheck) {
      if(item.getCategory() != 3 && item.getCategory() != 2) {
         Enumeration keys = this.bag.keys();

         Actor2 stack;
         do {
            if(!keys.hasMoreElements()) {
               item.data[2] += count;
               this.bag.put(String.valueOf(item.getUid()), item);
               return true;
            }
         } while(!Actor2.sameKind(stack = (Actor2)this.bag.get((String)keys.nextElement()), item));

         stack.data[2] += count;
         return true;
      } else {
         for(int i = 0; i < count; ++i) {
            Actor2 single = Actor2.create((short)1, item.data[1]);
            // With petCheck, each type-46 item that would exceed six pets is swapped for 10
            // type-47 items, and a notice says the pet slots are full. Three such items with full
            // slots give 30.
            if(petCheck && single.getTypeId() == 46) {
               if(this.summons.size() >= 6) {
                  Game.showNotice = true;
                  Game.noticeText = "由于你的宠物栏已满,送你10个宠物口粮!";
                  this.addItemStack(Actor2.create((short)1, (short)47), 10, false);
               } else {
                  this.addToBag(single, false);
               }
            } else {
               this.addToBag(single, false);
            }
         }

         return true;
      }
   }

   public final void addMana(int amount, boolean notify) {
      this.stats[4] += amount;
      if(notify) {
         Game.bubbles.addElement(new TextBubble(1, amount, this.state[8], this.state[9]));
      }

      this.clampStats();
   }

   public final void addMoney(int amount) {
      // Brings score up to stats[10] first, in case money was set elsewhere. Example: score 32000
      // plus 1000 gives score 33000 while stats[10] stops at 32767.
      if(this.score < this.stats[10]) {
         this.score = this.stats[10];
      }

      if((this.score += amount) < 32767) {
         this.stats[10] = (short)this.score;
      } else {
         this.stats[10] = 32767;
      }

      if(amount > 0) {
         Game.bubbles.addElement(new TextBubble(3, amount, this.state[8], this.state[9]));
      }

      // Only one of the two money achievements is unlocked per call; at 200000 or more, only id
      // 11.
      if(this.score >= 200000) {
         Achievement.unlock(Game.player, (byte)11);
      } else if(this.score >= 50000) {
         Achievement.unlock(Game.player, (byte)10);
      }

   }

   public final void addUnlock(int id) {
      // Ids are stored as strings, so contains compares by string equality and duplicates are
      // ignored.
      if(!this.unlockedIds.contains(String.valueOf(id))) {
         this.unlockedIds.addElement(String.valueOf(id));
      }

   }

   /**
    * Moves one axis at a time toward (targetX, targetY), x first. When the step overshoots the
    * target, the position is snapped to it. After 4 blocked steps or on arrival, the actor returns
    * to stand facing returnPhase.
    */
   public final void moveToTarget() {
      // Axis order decides the path: x is closed first, and y is touched only once x matches.
      int dir = 1;
      if(this.state[8] < this.targetX) {
         dir = 1;
      } else if(this.state[8] > this.targetX) {
         dir = 0;
      } else if(this.state[9] < this.targetY) {
         dir = 3;
      } else if(this.state[9] > this.targetY) {
         dir = 2;
      }

      if(dir != this.state[15]) {
         this.setPhase((short)dir);
      }

      this.direction = toAxis((short)dir);
      this.applyDirection();
      if(!this.tryMove(this.state[15], 0, 0)) {
         ++this.stuckCount;
      }

      // tryX and tryY are checked against the target for the current phase; if the step passed it,
      // the axis is snapped. Example: x 100 moving left to target 97 with tryX 96 sets x to 97.
      switch(this.state[15]) {
      case 0:
         if(this.tryX < this.targetX) {
            this.state[8] = this.targetX;
         }
         break;
      case 1:
         if(this.tryX > this.targetX) {
            this.state[8] = this.targetX;
         }
         break;
      case 2:
         if(this.tryY < this.targetY) {
            this.state[9] = this.targetY;
         }
         break;
      case 3:
         if(this.tryY > this.targetY) {
            this.state[9] = this.targetY;
         }
      }

      if(this.stuckCount >= 4 || this.state[8] == this.targetX && this.state[9] == this.targetY) {
         this.changeState((short)0);
         this.setPhase(this.returnPhase);
         this.direction = toAxis(this.returnPhase);
         this.applyDirection();
         // Status 2048 marks a pending move; clearing it once keeps Actor.pendingMoves in step.
         if(this.hasStatus(2048)) {
            this.clearStatus(2048);
            Actor.pendingMoves--;
         }
      }

   }

   /**
    * A stats[2] of -1 means no hit can register. Otherwise it needs statuses 16 and 8, no 8192,
    * and a state outside 22..34; findTarget mode 1 uses it.
    */
   public final boolean isBlocked() {
      if(this.stats != null && this.stats[2] == -1) {
         return false;
      } else if(this.hasStatus(16) && this.hasStatus(8) && !this.hasStatus(8192) && (this.state[3] < 22 || this.state[3] > 34)) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean isActive() {
      // Besides the status checks of isBlocked, it is false while a mounted pet is in its special
      // state, in the listed hurt, skill and scripted states, or while cooldownFrames is above 0.
      if(this.stats != null && this.stats[2] == -1 || this.mount != null && this.mount.isSpecialState()) {
         return false;
      } else if(this.hasStatus(16) && this.hasStatus(8) && !this.hasStatus(8192) && this.state[3] != 33 && this.state[3] != 20 && this.state[3] != 34 && this.state[3] != 23 && this.state[3] != 27 && this.state[3] != 11 && this.state[3] != 22 && this.state[3] != 37 && this.state[3] != 39 && this.state[3] != 40 && this.state[3] != 41 && this.state[3] != 38 && cooldownFrames <= 0) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean mountPet(Monster2 pet) {
      // An attached pet cannot be mounted again; an existing mount is released before the new one
      // is attached.
      if(pet != null && !pet.attached) {
         if(this.mount != null) {
            this.detachPet();
         }

         this.mount = pet;
         this.attachPet();
         return true;
      } else {
         return false;
      }
   }

   public final void attachPet() {
      if(this.mount != null) {
         // The mount must sit in Game.actors at the index stored in its state[1]. If it does not
         // and no slot is free, it stays unattached.
         if(this.mount.state[1] >= Game.actors.length || Game.actors[this.mount.state[1]] != this.mount) {
            int slot;
            if((slot = Game.findFreeSlot()) == -1) {
               return;
            }

            Game.actors[slot] = this.mount;
            this.mount.state[1] = (short)slot;
         }

         this.mount.clearStatus(8192);
         this.mount.attached = true;
         this.mount.setStatus(16);
         this.mount.setStatus(8);
         this.mount.changeState((short)1);
         // Placed at the player's x, 10 units above the player's y.
         this.mount.setPosition(this.state[8], (short)(this.state[9] - 10));
      }
   }

   public final void detachPet() {
      if(this.mount != null) {
         // Undoes attachPet's flags and marks the pet with 8192, but leaves it in whatever actor
         // slot it had.
         this.mount.attached = false;
         this.mount.clearStatus(16);
         this.mount.clearStatus(8);
         this.mount.setStatus(8192);
         this.mount = null;
      }
   }

   public final void onIdle2() {
      // States 26 and 27 end in state 22 rather than stand.
      if(this.isIdle()) {
         this.changeState((short)22);
      }

      this.tryMove(this.state[15], this.stats[1], this.stats[1]);
   }

   public final void onStart() {
      // State 100 walks to targetX, targetY before handing control back.
      this.moveToTarget();
   }

   public final void onRecover() {
      if(this.isIdle()) {
         this.changeState((short)0);
      }

   }

   public final void onChargeWindup() {
      this.isHitFrame();
      // State 18 leads into state 12 when its animation ends.
      if(this.isIdle()) {
         this.changeState((short)12);
      }

   }

   public final void onIdle() {
      if(this.isIdle()) {
         this.changeState((short)0);
      }

   }

   public final void onEscape() {
      // States 33 and 34 (33 is entered when health runs out) remove the player from play and
      // switch the game to state 5 once their animation ends.
      if(this.isIdle()) {
         Game.player.setStatus(8192);
         Game.player.clearStatus(16);
         Game.player.clearStatus(8);
         Game.setState((byte)5);
      }

      this.tryMove(this.state[15], this.stats[1], this.stats[1]);
   }

   public final void onRestore() {
      if(this.isIdle()) {
         this.changeState((short)0);
      }

   }

   /**
    * State 37 runs at speed 12 and picks one of three facings from the input; no input counts as
    * facing 1. It then attacks and moves in the same frame.
    */
   public final void applyAttackStance() {
      switch(this.inputAction) {
      case 0:
         this.stats[1] = 12;
         this.facing = 1;
         this.applyFacing();
         break;
      case 1:
      case 6:
      case 9:
      case 14:
         this.stats[1] = 12;
         this.facing = 5;
         this.applyFacing();
         break;
      case 2:
      case 8:
      case 10:
      case 16:
         this.stats[1] = 12;
         this.facing = 7;
         this.applyFacing();
         break;
      case 3:
      case 11:
         this.stats[1] = 12;
         this.facing = 1;
         this.applyFacing();
         break;
      case 4:
      case 12:
         this.stats[1] = 12;
         this.facing = 1;
         this.applyFacing();
         break;
      case 5:
      case 13:
         this.stats[1] = 12;
         this.facing = 5;
         this.applyFacing();
         break;
      case 7:
      case 15:
         this.stats[1] = 12;
         this.facing = 7;
         this.applyFacing();
      }

      this.performAttack();
      this.tryMove(this.state[15], this.stats[1], this.stats[1]);
   }

   public final void performAreaAttack() {
      // State 38 refills mana to its maximum every frame, and pulls x to the camera's x + 120
      // unless that tile holds 1.
      this.stats[4] = this.stats[5];
      if(Game.tileMap.getTileAt((byte)2, Game.cameraX + 120, this.state[9]) != 1) {
         this.state[8] = (short)(Game.cameraX + 120);
      }

      if(this.isIdle()) {
         this.changeState((short)0);
      }

      if(this.isOnGround() && this.isHitFrame()) {
         Game.shake(1, 400);
         this.attacked = false;

         // The hit reaches every active enemy in the list, with no range or box test. Power is
         // (hitPower - 1) * 20, so hitPower 3 passes 40.
         for(int i = 0; i < Game.enemyCount; ++i) {
            Actor target;
            if((target = Game.actors[Game.enemyIndices[i]]) != null && target.hasBlockFlags() && target.isActive()) {
               target.facing = compareBit((int)target.state[8], (int)this.state[8]);
               target.changeState((short)(13 + this.getAttackAnim()));
               target.canInteract(this, (Game.animations[this.state[6]].hitPower(this.state[7], this.offsetBuffer[0]) - 1) * 20);
            }
         }

      }
   }

   public final void onStagger() {
      if(this.isIdle()) {
         this.changeState((short)22);
      }

      this.tryMove(this.state[15], this.stats[1], this.stats[1]);
   }

   public final void onEnrage() {
      // Attack is forced to 5000 each frame of state 36, until the next recalculateStats rewrites
      // stats[6].
      this.stats[6] = 5000;
      this.performAttack();
      if(this.isIdle()) {
         this.changeState((short)0);
      }

   }

   public final void onWalk() {
      // Grab: on the ground with no current target, the first touching active enemy is put in
      // state 10, turned to match the player's direction, and placed one unit in front of and one
      // unit above the player.
      if(this.isOnGround() && this.targetIndex == -1 && this.findTarget(0)) {
         Game.actors[this.targetIndex].direction = this.bitIfZero(this.state[16]);
         Game.actors[this.targetIndex].changeState((short)10);
         if(this.state[16] == 0) {
            Game.actors[this.targetIndex].state[8] = (short)(this.state[8] - 1);
         } else {
            Game.actors[this.targetIndex].state[8] = (short)(this.state[8] + 1);
         }

         Game.actors[this.targetIndex].state[9] = (short)(this.state[9] - 1);
      } else if(this.turningBack) {
         this.changeState((short)0);
      } else {
         switch(this.inputAction) {
         case 0:
            this.changeState((short)0);
            return;
         case 1:
         case 2:
         case 3:
         case 4:
            if(this.state[15] != this.facing) {
               this.applyDirection();
               this.applyFacing();
            }

            this.tryMove(this.state[15], this.stats[1], this.stats[1]);
            return;
         case 9:
         case 10:
         case 11:
         case 12:
            return;
         case 17:
            this.changeState((short)3);
            return;
         case 18:
            // Pick-up takes only the first drop within reach, applies it to Game.player and
            // removes it from the list. That leads to state 19, or to the first combo swing (state
            // 5) when nothing was in reach.
            boolean pickedUp = false;

            for(int i = 0; i < Monster2.instances.size(); ++i) {
               Projectile2 drop;
               if((drop = (Projectile2)Monster2.instances.elementAt(i)) != null && drop.isReachableBy(this)) {
                  drop.applyEffect(Game.player);
                  Monster2.instances.removeElementAt(i);
                  pickedUp = true;
                  break;
               }
            }

            if(!pickedUp) {
               this.changeState((short)5);
               return;
            }

            this.changeState((short)19);
            return;
         case 19:
            this.changeState((short)11);
            return;
         case 20:
            this.changeState((short)12);
            return;
         case 21:
            this.changeState((short)13);
            return;
         case 22:
            this.changeState((short)14);
         }

      }
   }

   public final void onIdleTimeout() {
      // State 21 is entered from stand after 41 idle frames; any input ends it.
      if(this.inputAction > 0) {
         this.changeState((short)0);
      }

   }

   public final void onDodge() {
      if(this.isIdle()) {
         this.changeState((short)0);
      }

      this.tryMove(this.state[15], this.stats[1], this.stats[1]);
   }

   public final void onAttackInput() {
      if(this.turningBack) {
         this.changeState((short)0);
      } else {
         // State 2 is entered from stand with actions 9-12; action 17 leads to state 4 and action
         // 18 to state 9.
         switch(this.inputAction) {
         case 0:
            // animCounter counts down while there is no input; about 6 idle frames end the
            // attack-input state.
            if(this.animCounter > 0) {
               this.animCounter = -1;
            } else {
               --this.animCounter;
            }

            if(this.animCounter < -5) {
               this.changeState((short)0);
            }

            this.tryMove(this.state[15], this.stats[1], this.stats[1]);
            return;
         case 1:
         case 2:
         case 3:
         case 4:
            if(this.state[15] != this.facing) {
               this.applyDirection();
               this.applyFacing();
            }

            this.tryMove(this.state[15], this.stats[1], this.stats[1]);
            return;
         case 9:
         case 10:
         case 11:
         case 12:
            if(this.state[15] != this.facing) {
               this.applyDirection();
               this.applyFacing();
            }

            this.tryMove(this.state[15], this.stats[1], this.stats[1]);
            return;
         case 17:
            this.changeState((short)4);
            return;
         case 18:
            this.facing = this.toBit(this.state[16]);
            this.applyFacing();
            this.changeState((short)9);
            return;
         case 19:
            this.changeState((short)11);
            return;
         case 20:
            this.changeState((short)12);
            return;
         case 21:
            this.changeState((short)13);
            return;
         case 22:
            this.changeState((short)14);
         }

      }
   }

   public final void onBlockInput() {
      // State 9 attacks every frame. Direction or double-tap actions return it to state 2 once its
      // animation ends, and actions 17-21 return it to stand.
      this.performAttack();
      switch(this.inputAction) {
      case 0:
         if(this.isIdle()) {
            this.changeState((short)0);
         }

         this.tryMove(this.state[15], this.stats[1], this.stats[1]);
         return;
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
         if(this.isIdle()) {
            this.changeState((short)2);
         }

         if(this.state[15] != this.facing) {
            this.applyDirection();
            this.applyFacing();
         }

         this.tryMove(this.state[15], this.stats[1], this.stats[1]);
         return;
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
         if(this.isIdle()) {
            this.changeState((short)2);
         }

         if(this.state[15] != this.facing) {
            this.applyDirection();
            this.applyFacing();
         }

         this.tryMove(this.state[15], this.stats[1], this.stats[1]);
         return;
      case 17:
         if(this.isIdle()) {
            this.changeState((short)0);
            return;
         }
         break;
      case 18:
         if(this.isIdle()) {
            this.changeState((short)0);
            return;
         }
         break;
      case 19:
         if(this.isIdle()) {
            this.changeState((short)0);
            return;
         }
         break;
      case 20:
         if(this.isIdle()) {
            this.changeState((short)0);
            return;
         }
         break;
      case 21:
         if(this.isIdle()) {
            this.changeState((short)0);
         }
      }

   }

   public final void onChargeStart() {
      ++this.animCounter;
      this.performAttack();
      if(this.isIdle()) {
         this.changeState((short)0);
      }

   }

   public final void onCharge() {
      ++this.animCounter;
      switch(this.inputAction) {
      case 1:
      case 2:
      case 3:
      case 4:
         if(this.state[15] != this.facing) {
            this.applyDirection();
            this.applyFacing();
         }
      }

      this.performAttack();
      // State 12 repeats while the key at SkillLevel.thresholds[skills[1].limit] stays held; on
      // release after the animation it moves to state 8.
      if(this.isIdle() && !KeyInput.isHeld(SkillLevel.thresholds[this.skills[1].limit])) {
         this.changeState((short)8);
      }

   }

   public final void onSkillCast() {
      ++this.animCounter;
      switch(this.inputAction) {
      case 1:
      case 2:
      case 3:
      case 4:
         if(this.state[15] != this.facing) {
            this.applyDirection();
            this.applyFacing();
         }
      }

      this.performAttack();
      if(this.isIdle()) {
         this.changeState((short)0);
      }

   }

   public final void onSkillFinish() {
      ++this.animCounter;
      switch(this.inputAction) {
      case 1:
      case 2:
      case 3:
      case 4:
         if(this.state[15] != this.facing) {
            this.applyDirection();
            this.applyFacing();
         }
      }

      this.performAttack();
      if(this.isIdle()) {
         this.changeState((short)0);
      }

   }

   public final void onStand() {
      switch(this.inputAction) {
      // changeState resets animCounter to 0, so the 41st idle frame reaches 41 > 40 and enters
      // state 21.
      case 0:
         ++this.animCounter;
         if(this.animCounter > 40) {
            this.changeState((short)21);
            return;
         }
         break;
      case 1:
      case 2:
      case 3:
      case 4:
         if(this.state[15] != this.facing) {
            this.applyDirection();
            this.applyFacing();
            this.changeState((short)1);
            return;
         }

         this.changeState((short)1);
         return;
      case 9:
      case 10:
      case 11:
      case 12:
         this.changeState((short)2);
         return;
      case 17:
         this.changeState((short)3);
         return;
      case 18:
         boolean pickedUp = false;

         for(int i = 0; i < Monster2.instances.size(); ++i) {
            Projectile2 drop;
            if((drop = (Projectile2)Monster2.instances.elementAt(i)) != null && drop.isReachableBy(this)) {
               drop.applyEffect(Game.player);
               Monster2.instances.removeElementAt(i);
               pickedUp = true;
               break;
            }
         }

         if(!pickedUp) {
            this.changeState((short)5);
            return;
         }

         this.changeState((short)19);
         return;
      case 19:
         this.changeState((short)11);
         return;
      case 20:
         this.changeState((short)12);
         return;
      case 21:
         this.changeState((short)13);
         return;
      case 22:
         this.changeState((short)14);
         return;
      // Action 29 starts state 18, which changeState binds to skill slot 1.
      case 29:
         this.changeState((short)18);
      }

   }

   public final void onComboAttack() {
      // Combo swings face the stored direction and resolve hits only on the ground.
      if(this.isOnGround()) {
         this.clampStats();
         this.performAttack();
         this.facing = this.toBit(this.state[16]);
         this.applyFacing();
      }

      switch(this.inputAction) {
      case 0:
         // At the end of a swing with no input, a buffered press moves on to the next of states 5,
         // 6 and 7; after the third swing, or with no press buffered, it returns to stand.
         if(this.isIdle()) {
            if(this.waitCounter > 0) {
               --this.waitCounter;
               ++this.comboIndex;
               if(this.comboIndex > 2) {
                  this.comboIndex = 0;
                  this.changeState((short)0);
               } else {
                  this.changeState((short)(5 + this.comboIndex));
               }
            } else {
               this.changeState((short)0);
            }

            return;
         }
         break;
      case 1:
      case 2:
      case 3:
      case 4:
         if(this.isIdle()) {
            this.changeState((short)1);
         }

         if(this.state[15] != this.facing) {
            this.applyDirection();
            this.applyFacing();
            return;
         }
         break;
      case 9:
      case 10:
      case 11:
      case 12:
         if(this.isIdle()) {
            this.changeState((short)2);
         }

         if(this.state[15] != this.facing) {
            this.applyDirection();
            this.applyFacing();
            return;
         }
         break;
      case 17:
         this.changeState((short)3);
         return;
      case 18:
         // Holding the attack action keeps waitCounter positive, so each swing chains into the
         // next. In state 7, comboIndex 2 wraps to 0 and the combo loops back to state 5.
         ++this.waitCounter;
         if(this.isIdle()) {
            if(this.waitCounter > 0) {
               --this.waitCounter;
               ++this.comboIndex;
            } else {
               this.comboIndex = 0;
            }

            if(this.comboIndex > 2) {
               this.comboIndex = 0;
               this.changeState((short)(5 + this.comboIndex));
            } else {
               this.changeState((short)(5 + this.comboIndex));
            }

            return;
         }
         break;
      case 19:
         this.changeState((short)11);
         return;
      case 20:
         this.changeState((short)12);
         return;
      case 21:
         this.changeState((short)13);
         return;
      case 22:
         this.changeState((short)14);
      }

   }

   public final void onHurt() {
      if(this.isIdle()) {
         this.changeState((short)0);
      }

      this.tryMove(this.state[15], this.stats[1], this.stats[1]);
   }

   public final void onSkip() {
      // State 8 resolves hits like the others before returning to stand.
      this.isHitFrame();
      this.performAttack();
      if(this.isIdle()) {
         this.changeState((short)0);
      }

   }

   public final void onEnd() {
      if(this.isIdle()) {
         this.changeState((short)0);
      }

   }

   public final void onRush() {
      this.performAttack();
      if(this.isIdle()) {
         this.changeState((short)0);
      }

   }

   // Draws the combo timer bar and the attack bonus earned by the current combo.
   private void drawAttackBar(Graphics graphics) {
      // The bar shrinks over 49 frames after a hit. At barAnimFrame 25, the offset 25 * 71 / 50 =
      // 35 gives x 188 and width 36.
      if(this.barAnimFrame % 50 < 49) {
         ++this.barAnimFrame;
         graphics.drawImage(Game.barImage, 228, 88, Graphics.RIGHT | Graphics.VCENTER);
         graphics.setColor(16769536);
         graphics.fillRect(153 + this.barAnimFrame * 71 / 50, 87, 71 - this.barAnimFrame * 71 / 50, 1);
         graphics.setColor(16719360);
         graphics.fillRect(153 + this.barAnimFrame * 71 / 50, 88, 71 - this.barAnimFrame * 71 / 50, 1);
      }

      int combo = this.actionTicks / 50;
      StringBuffer buffer = new StringBuffer();
      buffer.append("攻击力+");
      int bonus = 0;
      // These percentages match the combo multipliers in performAttack: 5 hits give +5%, 20 give
      // +20%, 30 give +50%, 50 give +100%, 75 give +200% and 100 give +400%.
      if(combo >= 100) {
         bonus = 400;
      } else if(combo >= 75) {
         bonus = 200;
      } else if(combo >= 50) {
         bonus = 100;
      } else if(combo >= 30) {
         bonus = 50;
      } else if(combo >= 20) {
         bonus = 20;
      } else if(combo >= 5) {
         bonus = 5;
      }

      if(this.state[3] >= 11 && this.state[3] <= 14) {
         bonus += this.skills[this.state[3] - 11].getTable()[9];
      }

      if(bonus != 0) {
         buffer.append(bonus);
      }

      buffer.append("%");
      // The label without a number is five characters, so a length of 5 means no bonus and nothing
      // is drawn. Otherwise it is right-aligned to x 235 on a translucent strip.
      if(buffer.length() != 5) {
         int width = buffer.length() * TextDraw.charWidth;
         int left = 235 - width;
         HudRenderer.fillRectAlpha(graphics, 0, left, 93, width, Fonts.lineHeightAdjust, 60);
         TextDraw.drawAnchoredString(graphics, buffer.toString(), left + width / 2, 93 + Fonts.lineHeightAdjust / 2, Graphics.HCENTER | Graphics.VCENTER, 7729884);
      }
   }

   public final boolean consumeEquipped(Actor2 item, int count) {
      if(item == null) {
         return false;
      } else {
         return this.consumeItem(item.getUid(), count);
      }
   }

   public final boolean consumeItem(int id, int count) {
      if(id < 0) {
         return false;
      } else {
         Actor2 item;
         // Worn items (data[6] == 1) cannot be consumed. A count that uses up the stack removes
         // the entry: 3 minus 3 leaves 0, so the item is removed.
         if((item = (Actor2)this.equipped.get(String.valueOf(id))) == null || item.data[6] == 1) {
            return false;
         } else {
            int left;
            if((left = item.data[2] - count) > 0) {
               item.data[2] = (short)left;
            } else {
               this.equipped.remove(String.valueOf(id));
            }

            return true;
         }
      }
   }

   public final boolean discardItem(Actor2 item, int count) {
      return this.discardById(item.getUid(), count);
   }

   public final boolean discardById(int id, int count) {
      Actor2 item;
      // A missing uid is only reported on the console, with the id masked to its low 12 bits, and
      // false is returned.
      if((item = (Actor2)this.bag.get(String.valueOf(id))) == null) {
         System.out.println(new StringBuffer().append("丢弃的物品不存在，id =  ").append(id & 4095).toString());
         return false;
      } else {
         int left;
         if((left = item.data[2] - count) > 0) {
            item.data[2] = (short)left;
         } else {
            // The remaining count, possibly zero or negative, is stored before removal, so callers
            // holding the item see it.
            item.data[2] = (short)left;
            this.bag.remove(String.valueOf(id));
         }

         return true;
      }
   }

   public final void addPlayTime(int amount) {
      this.playTime += amount;
   }

   public final void updateInputAction() {
      // Input is decoded only in game state 4; in any other state the player sees no input.
      if(Game.state != 4) {
         this.inputAction = 0;
      } else {
         int best = 0;
         this.inputAction = 0;
         // Direction keys are tested in a fixed order, so with two held, the earlier test wins.
         if(KeyInput.isHeld(65)) {
            this.inputAction = 1;
         } else if(KeyInput.isHeld(4098)) {
            this.inputAction = 2;
         } else if(KeyInput.isHeld(260)) {
            this.inputAction = 3;
         } else if(KeyInput.isHeld(1032)) {
            this.inputAction = 4;
         }

         // Any completed row outranks a held direction, because best starts at row 0, whose
         // priority is -1. Among completed rows, a later one replaces the chosen one only with a
         // strictly higher priority, and the replaced row is reset. Unfinished rows age by one
         // frame; once COUNT is a multiple of INTERVAL they start over, so with interval 6 the
         // next key of row 7 must come within five frames.
         for(int i = 0; i < this.skillConfig.length; ++i) {
            if(this.skillConfig[i][IDX_STATE] == -1) {
               if(this.inputAction == 0) {
                  this.inputAction = this.skillConfig[i][IDX_ACTION];
                  best = i;
                  // A flagged row stays armed only while its last key is still held; otherwise it
                  // is reset the same frame it fires. Action 18 from a flagged row is dropped
                  // unless Game.comboEnabled is set.
                  if(this.skillConfig[i][IDX_FLAG] == 1 && KeyInput.isHeld(this.skillKeyCodes[i][this.skillKeyCodes[i].length - 1])) {
                     if(!Game.comboEnabled && this.skillConfig[i][IDX_ACTION] == 18) {
                        this.inputAction = 0;
                        this.resetSkillState(i);
                     }
                  } else {
                     if(!Game.comboEnabled && this.skillConfig[i][IDX_FLAG] == 1 && this.skillConfig[i][IDX_ACTION] == 18) {
                        this.inputAction = 0;
                     }

                     this.resetSkillState(i);
                  }
               } else if(this.skillConfig[i][IDX_PRIORITY] > this.skillConfig[best][IDX_PRIORITY]) {
                  this.resetSkillState(best);
                  this.inputAction = this.skillConfig[i][IDX_ACTION];
                  best = i;
                  if(this.skillConfig[i][IDX_FLAG] == 1 && KeyInput.isHeld(this.skillKeyCodes[i][this.skillKeyCodes[i].length - 1])) {
                     if(!Game.comboEnabled && this.skillConfig[i][IDX_ACTION] == 18) {
                        this.inputAction = 0;
                        this.resetSkillState(i);
                     }
                  } else {
                     if(!Game.comboEnabled && this.skillConfig[i][IDX_FLAG] == 1 && this.skillConfig[i][IDX_ACTION] == 18) {
                        this.inputAction = 0;
                     }

                     this.resetSkillState(i);
                  }
               }
            } else if(this.skillConfig[i][IDX_STATE] >= 0) {
               ++this.skillConfig[i][IDX_COUNT];
               if(this.skillConfig[i][IDX_COUNT] % this.skillConfig[i][IDX_INTERVAL] == 0) {
                  this.resetSkillState(i);
               }
            }
         }

      }
   }

   public final int getAttackAnim() {
      // Reads the hit-reaction type of the current animation frame; performAttack adds it to 13 to
      // pick the target's hurt state.
      return Game.animations[this.state[6]].getHitReaction(this.state[7], this.offsetBuffer[0]);
   }

   public final boolean findTarget(int mode) {
      // The first match in enemy-list order wins. Mode 0 needs an active enemy and mode 1 a
      // blocked one; both need it nearby and overlapping the player's box.
      this.targetIndex = -1;
      int i;
      switch(mode) {
      case 0:
         for(i = 0; i < Game.enemyCount; ++i) {
            if(Game.actors[Game.enemyIndices[i]] != null && this.isNearby(Game.actors[Game.enemyIndices[i]]) && Game.actors[Game.enemyIndices[i]].hasBlockFlags() && Game.actors[Game.enemyIndices[i]].isActive() && Collision.intersects(this.getFlippedBox(), Game.actors[Game.enemyIndices[i]].getMirroredBox())) {
               this.targetIndex = Game.enemyIndices[i];
               return true;
            }
         }
         break;
      case 1:
         for(i = 0; i < Game.enemyCount; ++i) {
            if(Game.actors[Game.enemyIndices[i]] != null && this.isNearby(Game.actors[Game.enemyIndices[i]]) && Game.actors[Game.enemyIndices[i]].hasBlockFlags() && Game.actors[Game.enemyIndices[i]].isBlocked() && Collision.intersects(this.getFlippedBox(), Game.actors[Game.enemyIndices[i]].getMirroredBox())) {
               this.targetIndex = Game.enemyIndices[i];
               return true;
            }
         }
      }

      return false;
   }

   // Returns the stats the player would have with the given item equipped.
   public final short[] getStatsFor(Actor2 item) {
      // Slot is 22 plus the item category; other categories return the live Game.player.stats
      // array itself.
      int slot = -1;
      switch(item.getCategory()) {
      case 0:
         slot = 22;
         break;
      case 1:
         slot = 23;
         break;
      case 2:
         slot = 24;
         break;
      case 3:
         slot = 25;
         break;
      case 4:
         slot = 26;
      }

      if(slot != -1) {
         Actor2 current;
         if((current = (Actor2)this.equipped.get(String.valueOf(this.stats[slot]))) == null) {
            HudRenderer.statDelta = item.getStats()[7];
         }

         // Preview by trial: the worn item is swapped for the candidate, the 34 stats are copied,
         // and the original is restored. statDelta ends as the change in statValues[7]. This works
         // on Game.player rather than this.
         short before = this.statValues[7];
         if(current != null) {
            Game.player.unequipItem(current);
         }

         Game.player.equipItem(item);
         HudRenderer.statDelta = (short)(this.statValues[7] - before);
         short[] preview = new short[34];

         for(int i = 0; i < preview.length; ++i) {
            preview[i] = Game.player.stats[i];
         }

         Game.player.unequipItem(item);
         if(current != null) {
            Game.player.equipItem(current);
         }

         return preview;
      } else {
         return Game.player.stats;
      }
   }

   public final byte[][] getBlockData() {
      return null;
   }

   public static final PlayerCharacter checkPlayer(PlayerCharacter player) {
      return player == null?null:player;
   }

   public final void takeDamage(int amount) {
      // Status 8192 makes the player immune; reaching 0 health enters state 33 with status 16384.
      if(!this.hasStatus(8192)) {
         this.stats[2] -= amount;
         if(this.stats[2] <= 0) {
            this.changeState((short)33);
            this.setStatus(16384);
         }
      }

   }

   public final boolean canInteract(Actor attacker, int power) {
      if(this.hasStatus(8192)) {
         return false;
      } else {
         int damage;
         // Damage is attack plus power minus defence, and a non-positive result becomes
         // Collision.random(6). Example: attack 30 and power 10 against defence 45 gives -5, so a
         // small random hit.
         if((damage = attacker.stats[6] + power - this.stats[7]) <= 0) {
            damage = Collision.random(6);
         }

         // Setting 44 off keeps the player alive at 1 HP.
         if(Game.flags[44] == 0 && this.stats[2] <= damage) {
            this.stats[2] = 1;
         } else {
            this.stats[2] -= damage;
         }

         this.damageTaken += damage;
         Game.bubbles.addElement(new TextBubble(13, damage, this.state[8] - 20, this.state[9]));
         if(this.stats[2] <= 0) {
            this.changeState((short)33);
            this.setStatus(16384);
         }

         // Being hit releases any grabbed enemy back to state 1.
         if(this.targetIndex != -1) {
            Game.actors[this.targetIndex].changeState((short)1);
            this.targetIndex = -1;
         }

         Game.playerHit = true;
         return true;
      }
   }

   public final void performAttack() {
      // Everything here runs only on a hit frame while on the ground.
      if(this.isOnGround() && this.isHitFrame()) {
         // Combo swings cost stats[17] per hit frame and state 12 costs skill 1's mana per hit
         // frame. Too little mana switches to state 8, but this frame's hits below are still
         // resolved.
         if(this.state[3] != 5 && this.state[3] != 6 && this.state[3] != 7) {
            if(this.state[3] == 12) {
               if(this.stats[4] < this.skills[1].getManaCost()) {
                  this.changeState((short)8);
                  Game.bubbles.addElement(new TextBubble(9, -1, this.state[8], this.state[9]));
               } else {
                  this.addMana(-this.skills[1].getManaCost());
               }
            }
         } else if(this.stats[4] < this.stats[17]) {
            this.changeState((short)8);
            Game.bubbles.addElement(new TextBubble(9, -1, this.state[8], this.state[9]));
         } else {
            this.addMana(-this.stats[17]);
         }

         this.attacked = false;

         for(int i = 0; i < Game.enemyCount; ++i) {
            Actor target;
            if((target = Game.actors[Game.enemyIndices[i]]) != null && this.isNearby(target) && target.hasBlockFlags() && target.isActive() && Collision.intersects(this.getFlippedBox(), target.getMirroredBox())) {
               // Stunned targets (states 4-8) dodge at a third of their evasion.
               if((target.state[3] != 4 && target.state[3] != 5 && target.state[3] != 6 && target.state[3] != 7 && target.state[3] != 8 || !Collision.chance(target.stats[13] / 3, 100)) && (target.state[3] == 4 || target.state[3] == 5 || target.state[3] == 6 || target.state[3] == 7 || target.state[3] == 8 || !Collision.chance(target.stats[13], 100))) {
                  target.facing = compareBit((int)target.state[8], (int)this.state[8]);
                  boolean stunned = false;
                  if(target.state[3] == 4 || target.state[3] == 5 || target.state[3] == 6 || target.state[3] == 7 || target.state[3] == 8) {
                     stunned = true;
                     Effect.spawnMoving(Game.effectSheet, (short)79, 120, 160, 0, 0, 0, 0, null, (byte)1);
                     target.changeState((short)(13 + this.getAttackAnim()));
                  }

                  int power = Game.animations[this.state[6]].hitPower(this.state[7], this.offsetBuffer[0]);
                  // Base damage is attack plus up to a random share of it: with attack 50 and a
                  // roll of 4, 4 * 50 / 100 + 50 = 52.
                  int damage = Collision.random(10) * this.stats[6] / 100 + this.stats[6];
                  int critRate = this.stats[8];
                  // At half health or less, the mount's stats[27] adds to the crit chance: 40 of
                  // 100 health qualifies.
                  if(this.stats[2] * 100 / this.stats[3] <= 50 && this.mount != null) {
                     critRate += this.mount.stats[27];
                  }

                  lastTargetX = target.state[8];
                  lastTargetY = target.state[9];
                  if(Collision.chance(critRate)) {
                     // A crit doubles damage before the combo multiplier, so with 30 hits a crit
                     // turns 52 into 104, then 156.
                     damage <<= 1;
                     critHit = true;
                     if(target instanceof Monster) {
                        ((Monster)target).criticalHit = true;
                     }
                  } else {
                     critHit = false;
                     int effectId = Collision.random(5) + 33;
                     if(this.state[3] == 9 || this.state[3] == 13) {
                        effectId = 38;
                     }

                     Effect.spawnStatic(Game.effectSheet, (short)effectId, lastTargetX, lastTargetY, (byte)1);
                     if(target instanceof Monster) {
                        ((Monster)target).criticalHit = false;
                     }
                  }

                  int combo;
                  if((combo = this.actionTicks / 50) >= 100) {
                     damage *= 5;
                  } else if(combo >= 75) {
                     damage *= 3;
                  } else if(combo >= 50) {
                     damage *= 2;
                  } else if(combo >= 30) {
                     damage += damage / 2;
                  } else if(combo >= 20) {
                     damage += damage / 5;
                  } else if(combo >= 5) {
                     damage += damage / 20;
                  }

                  // Skill states add the skill's flat table[4] plus table[9] percent of attack.
                  if(this.state[3] >= 11 && this.state[3] <= 14) {
                     damage = damage + this.skills[this.state[3] - 11].getTable()[4] + this.stats[6] * this.skills[this.state[3] - 11].getTable()[9] / 100;
                  }

                  if(stunned) {
                     damage = (int)(damage * 1.2D);
                  }

                  target.canInteract(this, damage);
                  if(power > 4) {
                     Game.shake(5, 400);
                  }

                  // A landed hit adds one to the combo and drops the frame remainder, restarts the
                  // bar, and asks paint to show the new count.
                  this.attacked = true;
                  this.actionTicks += 50;
                  this.actionTicks = this.actionTicks / 50 * 50;
                  this.barAnimFrame = 0;
                  showComboNumber = true;
               } else {
                  // An evaded swing only flinches the target into state 9, unless it is a Monster
                  // in the air or off its ground line.
                  boolean react = true;
                  Monster monster;
                  if(target instanceof Monster && ((monster = (Monster)target).airborne || monster.state[9] != monster.groundY)) {
                     react = false;
                  }

                  if(react) {
                     target.changeState((short)9);
                  }
               }
            }
         }

         this.hitObjects();
      }
   }

   private void hitObjects() {
      // Breakable objects (anything in the object list but Monster2) take (hitPower - 1) * 20 with
      // no mana cost, crit or combo bonus.
      for(int i = 0; i < Game.objectCount; ++i) {
         Actor object;
         if((object = Game.actors[Game.objectIndices[i]]) != null && !(object instanceof Monster2) && this.isNearby(object) && object.isActive() && Collision.intersects(this.getFlippedBox(), object.getMirroredBox())) {
            object.canInteract(this, (Game.animations[this.state[6]].hitPower(this.state[7], this.offsetBuffer[0]) - 1) * 20);
            int effectId = Collision.random(5) + 33;
            if(this.state[3] == 9 || this.state[3] == 13) {
               effectId = 38;
            }

            Effect.spawnStatic(Game.effectSheet, (short)effectId, object.state[8], object.state[9], (byte)1);
            this.attacked = true;
         }
      }

   }

   // -1 resets every combo row, otherwise only the given one.
   public final void resetSkillState(int row) {
      // Rows with state -2 are never touched, so they stay disabled.
      if(row == -1) {
         for(int i = 0; i < this.skillConfig.length; ++i) {
            if(this.skillConfig[i][IDX_STATE] != -2) {
               this.skillConfig[i][IDX_STATE] = 0;
               this.skillConfig[i][IDX_COUNT] = 0;
            }
         }

      } else {
         if(this.skillConfig[row][IDX_STATE] != -2) {
            this.skillConfig[row][IDX_STATE] = 0;
            this.skillConfig[row][IDX_COUNT] = 0;
         }

      }
   }

   public final void onStateSet() {
      // Builds a fresh 34-slot stats array from spawn data in state[23..27], with all five
      // equipment slots empty (-1).
      this.stats = new short[34];
      this.stats[15] = this.state[23];
      this.stats[16] = this.state[24];
      this.stats[12] = this.state[25];
      this.stats[17] = this.state[26];
      this.stats[18] = this.state[27];
      this.stats[20] = 0;
      this.stats[22] = -1;
      this.stats[23] = -1;
      this.stats[24] = -1;
      this.stats[25] = -1;
      this.stats[26] = -1;
      short[] skillIds = DataTables.classSkills[this.stats[20]];

      // Skills come from the even entries of the class row, and must exist before
      // recalculateStats, which reads them.
      for(int i = 0; i < 4; ++i) {
         this.skills[i] = new SkillLevel(skillIds[i * 2], i);
      }

      this.stats[0] = 1;
      // Mode 0 starts at level 1 with full health and mana.
      this.recalculateStats((byte)0);
      this.state[3] = 0;
      this.facing = this.state[15];
      this.direction = this.state[16];
      cooldownFrames = -1;
   }

   public final void onEnter(boolean skip) {
      // With skip set, nothing changes. Otherwise the pet is re-attached when flag 6 is not -1,
      // and the player starts at animation 0 in stand.
      if(!skip) {
         this.dying = false;
         if(Game.flags[6] != -1) {
            this.attachPet();
         }

         this.state[6] = 0;
         this.changeState((short)0);
      }
   }

   public final boolean isInBattleState() {
      // True exactly for states 5 through 17.
      if(this.state[3] != 5 && this.state[3] != 5 && this.state[3] != 6 && this.state[3] != 7 && this.state[3] != 8 && this.state[3] != 9 && this.state[3] != 10 && this.state[3] != 11 && this.state[3] != 12 && this.state[3] != 13 && this.state[3] != 14 && this.state[3] != 15 && this.state[3] != 16 && this.state[3] != 17) {
         return false;
      } else {
         return true;
      }
   }

   public final void paint(Graphics graphics, int offsetX, int offsetY) {
      // Overlay 1 stays up while stats[11] is positive and is dropped otherwise.
      if(this.stats[11] > 0) {
         if(Effect.overlays[1] == null) {
            Effect.setOverlayOwned((byte)1, Game.effectSheet, (short)74, 80, 50, null, (byte)-1);
         }
      } else {
         Effect.overlays[1] = null;
      }

      // Play time and achievement 0 grow by Game.elapsed on each paint, including while dying.
      this.addPlayTime(Game.elapsed);
      Achievement.updateProgress((byte)0, Game.elapsed);
      if(this.dying) {
         this.renderBase(graphics, offsetX, offsetY);
      } else {
         Animation anim;
         if((anim = this.getAnimation()) == null) {
            return;
         }

         anim.drawFrame(graphics, this.state[7], this.offsetBuffer[0], offsetX, offsetY, this.state[16] == 0, this.drawOffsets);
         if(!this.hasStatus(8192)) {
            this.paintOverlay(graphics, offsetX, offsetY - 50);
         }

         // experience reaching maxExperience triggers a level-up and its banner. frameTicks is
         // restarted so paint waits at least one frame before unpausing.
         if(this.experience >= this.maxExperience) {
            this.levelUp();
            Effect.setOverlayOwned((byte)0, Game.effectSheet, (short)62, 120, 160, null, (byte)1);
            frameTicks = 0;
         }

         this.bannerShown = Effect.overlays[0] != null && !Effect.overlays[0].isAtAnimationStart();
         // The pause set by levelUp ends only when the banner overlay is back at its start and at
         // least one frame has passed.
         if(this.levelUpPaused && !this.bannerShown && frameTicks != 0) {
            Actor.paused = false;
            this.levelUpPaused = false;
         }

         ++frameTicks;
         if(showComboNumber) {
            showComboNumber = false;
            // Digits are spawned right to left as effects 10-19, ending at x 155, with effect 32
            // at x 200. Combo 12 puts "1" at 130 and "2" at 155; a count of 0 shows nothing.
            String digits = String.valueOf(this.actionTicks / 50);
            if(this.actionTicks / 50 != 0) {
               for(int i = 0; i < digits.length(); ++i) {
                  Effect.spawnEffect(Game.effectSheet, (short)(10 + digits.charAt(i) - 48), 180 - (digits.length() - i) * 25, 70, 0, 0, 0, 0, 0, 0, null, (byte)1);
                  if(i == digits.length() - 1) {
                     Effect.spawnEffect(Game.effectSheet, (short)32, 200, 70, 0, 0, 0, 0, 0, 0, null, (byte)1);
                  }
               }
            }
         }

         this.critEffectActive = Effect.overlays[5] != null && !Effect.overlays[5].isAtAnimationStart();
         // If overlay 5 is still playing, critHit stays set and the crit effects wait for a later
         // frame.
         if(critHit && !this.critEffectActive) {
            int effectId = Collision.random(2) + 39;
            Effect.setOverlay((byte)5, Game.effectSheet, (short)effectId, lastTargetX, lastTargetY, (byte)1);
            Effect.setOverlayOwned((byte)6, Game.effectSheet, (short)61, 120, 160, null, (byte)1);
            Game.shake(4, 400);
            critHit = false;
         }

         this.shotEffectActive = Effect.overlays[2] != null && !Effect.overlays[2].isAtAnimationStart();
         if(pendingShot && !this.shotEffectActive) {
            Effect.setOverlayOwned((byte)2, Game.effectSheet, (short)67, this.state[8] - Game.cameraX, this.state[9] - Game.cameraY, this, (byte)1);
            pendingShot = false;
         }

         this.drawAttackBar(graphics);
         // On stages whose state[34] is 1, a panel shows the round number, which is
         // SpawnController.ticks + 1.
         if(Game.stage != null && Game.stage.state.length > 34 && Game.stage.state[34] == 1) {
            graphics.setColor(0);
            graphics.fillRect(110, 35, PANEL_WIDTH, Fonts.lineHeightAdjust);
            StringBuffer buffer = new StringBuffer();
            buffer.append("第");
            buffer.append(SpawnController.ticks + 1);
            buffer.append("轮");
            TextDraw.drawAnchoredString(graphics, buffer.toString(), 110 + PANEL_WIDTH / 2, 35 + Fonts.lineHeightAdjust / 2, Graphics.HCENTER | Graphics.VCENTER, 7729884);
         }
      }
   }

   public final void renderBase(Graphics graphics, int offsetX, int offsetY) {
      super.paint(graphics, offsetX, offsetY);
   }

   public final boolean unequipItem(Actor2 item) {
      return this.unequipById(item.getUid());
   }

   /**
    * Empties the category's slot and its data slot (slot + 5) and recalculates without refilling
    * (mode 1).
    */
   public final boolean unequipById(int id) {
      Actor2 item = (Actor2)this.equipped.get(String.valueOf(id));
      int slot = -1;
      switch(item.getCategory()) {
      case 0:
         slot = 22;
         break;
      case 1:
         slot = 23;
         break;
      case 2:
         slot = 24;
         break;
      case 3:
         slot = 25;
         break;
      case 4:
         slot = 26;
      }

      this.stats[slot] = -1;
      this.stats[slot + 5] = 0;
      this.recalculateStats((byte)1);
      item.data[6] = 0;
      return true;
   }

   public final int equipItem(Actor2 item) {
      return this.equipById(item.getUid());
   }

   public final int equipById(int id) {
      Actor2 item;
      // Returns 3 if already worn, 1 if the level is below attribute 2, else 0 after replacing
      // whatever the slot held.
      if((item = (Actor2)this.equipped.get(String.valueOf(id))).data[6] == 1) {
         return 3;
      } else if(this.stats[0] < item.getAttribute(2)) {
         return 1;
      } else {
         int slot = -1;
         switch(item.getCategory()) {
         case 0:
            slot = 22;
            break;
         case 1:
            slot = 23;
            break;
         case 2:
            slot = 24;
            break;
         case 3:
            slot = 25;
            break;
         case 4:
            slot = 26;
         }

         if(this.stats[slot] != -1) {
            this.unequipById(this.stats[slot]);
         }

         this.stats[slot] = (short)id;
         // slot + 5 (27..31) keeps the item's data[4] next to its uid.
         this.stats[slot + 5] = item.data[4];
         this.recalculateStats((byte)1);
         item.data[6] = 1;
         return 0;
      }
   }

   public final void onStateUpdate() {
      if(this.state[3] == 100) {
         super.setFrame((short)1);
      } else if(this.state[3] == 33) {
         super.setFrame((short)32);
      } else {
         // States 100 and 33 use fixed frames; others index stateFrames directly.
         super.setFrame(stateFrames[this.state[3]][0]);
      }
   }

   public final void changeState(short newState) {
      this.requestedState = newState;
      this.previousState = this.state[3];
      // skillSlot counts down through the fall-through below.
      int skillSlot = 4;
      Actor.resetCheats();
      this.lastState = this.state[3];
      this.state[3] = newState;
      this.animCounter = 0;
      this.applyDirection();
      this.applyFacing();
      // Leaving stand always restarts the combo at its first swing.
      switch(this.lastState) {
      case 0:
         this.comboIndex = 0;
      }

      switch(this.state[3]) {
      case 1:
         this.targetIndex = -1;
         break;
      case 5:
         this.waitCounter = 0;
         this.comboIndex = 0;
         this.targetIndex = -1;
         break;
      case 6:
         this.waitCounter = 0;
         this.comboIndex = 1;
         this.targetIndex = -1;
         break;
      case 7:
         this.waitCounter = 0;
         this.comboIndex = 2;
         this.targetIndex = -1;
         break;
      // Skill states fall through to pick their skill slot.
      case 11:
         --skillSlot;
      case 18:
         --skillSlot;
      case 13:
         --skillSlot;
      case 14:
         --skillSlot;
         this.facing = this.toBit(this.state[16]);
         this.applyFacing();
         short cost = this.skills[skillSlot].getManaCost();
         if(!this.skills[skillSlot].enabled) {
            this.changeState((short)0);
            return;
         }

         if(this.skills[skillSlot].bonus != 0) {
            Game.bubbles.addElement(new TextBubble(13, "技能冷却中!", this.state[8], this.state[9]));
            this.changeState((short)0);
            return;
         }

         if(this.stats[4] - cost < 0) {
            Game.bubbles.addElement(new TextBubble(9, -1, this.state[8], this.state[9]));
            this.changeState((short)0);
            return;
         }

         this.addMana(-cost);
         // On success the mana is paid, the cooldown is set to maxValue, and cooldownFrames makes
         // isActive false for 40 frames.
         this.skills[skillSlot].setBonus(this.skills[skillSlot].maxValue * 100 / 100);
         cooldownFrames = 40;
         break;
      case 20:
         cooldownFrames = 40;
         break;
      case 23:
      case 27:
         cooldownFrames = 40;
         break;
      case 33:
         cooldownFrames = 40;
         break;
      case 34:
         cooldownFrames = 40;
      }

      switch(this.state[3]) {
      case 5:
      case 6:
      case 7:
         pendingShot = false;
         // Combo swings check mana again, so a swing that cannot be paid for falls back to stand
         // with a bubble.
         if(this.stats[4] < this.stats[17]) {
            this.changeState((short)0);
            Game.bubbles.addElement(new TextBubble(9, -1, this.state[8], this.state[9]));
            return;
         }
         break;
      case 11:
      case 12:
      case 13:
      case 14:
         // Chaining from 11 into 12 still re-arms the skill overlay, since only re-entering the
         // same state is excluded.
         if(this.lastState != newState) {
            pendingShot = true;
         }
         break;
      default:
         pendingShot = false;
      }

      this.onStateUpdate();
      // Speed is the average of the animation's speed and the equipment speed gain: 6 and 2 give
      // 4.
      this.stats[1] = (short)((this.getActionSpeed() + this.stats[21]) / 2);
   }

   public final void advanceSkillStates() {
      for(int i = 0; i < this.skillConfig.length; ++i) {
         int step;
         // A row advances when its next key is held, restarting its timeout; it becomes -1 once
         // the last key matches. Any press that is not its next key sends the row back to 0.
         if((step = this.skillConfig[i][IDX_STATE]) >= 0) {
            if(KeyInput.isHeld(this.skillKeyCodes[i][step])) {
               ++this.skillConfig[i][IDX_STATE];
               this.skillConfig[i][IDX_COUNT] = 0;
               if(this.skillConfig[i][IDX_STATE] >= this.skillKeyCodes[i].length) {
                  this.skillConfig[i][IDX_STATE] = -1;
               }
            } else {
               this.resetSkillState(i);
            }
         }
      }

   }

   public final void updateFacing() {
      // Cleared every call, so it reflects only this frame's input.
      this.turningBack = false;
      // Diagonal and double-tap actions also set the horizontal direction: odd pairs face 0, even
      // pairs face 1.
      switch(this.inputAction) {
      case 3:
      case 5:
      case 7:
      case 11:
      case 13:
      case 15:
         this.direction = 0;
         break;
      case 4:
      case 6:
      case 8:
      case 12:
      case 14:
      case 16:
         this.direction = 1;
      }

      // Actions 1-8 and 9-16 map to the same eight facings; the opposed pairs tested below are
      // 2/3, 0/1, 4/7 and 5/6.
      switch(this.inputAction) {
      case 1:
      case 9:
         this.facing = 2;
         break;
      case 2:
      case 10:
         this.facing = 3;
         break;
      case 3:
      case 11:
         this.facing = 0;
         break;
      case 4:
      case 12:
         this.facing = 1;
         break;
      case 5:
      case 13:
         this.facing = 4;
         break;
      case 6:
      case 14:
         this.facing = 5;
         break;
      case 7:
      case 15:
         this.facing = 6;
         break;
      case 8:
      case 16:
         this.facing = 7;
      }

      // Input pointing opposite to the current facing.
      if(this.facing == 2 && this.state[15] == 3) {
         this.turningBack = true;
      } else if(this.facing == 3 && this.state[15] == 2) {
         this.turningBack = true;
      } else if(this.facing == 0 && this.state[15] == 1) {
         this.turningBack = true;
      } else if(this.facing == 1 && this.state[15] == 0) {
         this.turningBack = true;
      } else if(this.facing == 4 && this.state[15] == 7) {
         this.turningBack = true;
      } else if(this.facing == 7 && this.state[15] == 4) {
         this.turningBack = true;
      } else if(this.facing == 5 && this.state[15] == 6) {
         this.turningBack = true;
      } else if(this.facing == 6 && this.state[15] == 5) {
         this.turningBack = true;
      }
   }

   public final void recalculateStats(byte mode) {
      this.statValues = new short[12];
      short level = this.stats[0];

      for(int i = 0; i < 12; ++i) {
         short cubic = DataTables.statCurves[this.stats[20]][i][0];
         short square = DataTables.statCurves[this.stats[20]][i][1];
         short linear = DataTables.statCurves[this.stats[20]][i][2];
         short base = DataTables.statCurves[this.stats[20]][i][3];
         // Each term is divided separately. Level 3 with coefficients 100, 50, 200 and 1000 gives
         // 27 + 4 + 6 + 10 = 47.
         int value = level * level * level * cubic / 100 + level * level * square / 100 + level * linear / 100 + base / 100;
         if(i == 11) {
            this.maxExperience = value;
         } else {
            this.statValues[i] = (short)value;
         }
      }

      // Base speed is taken before equipment; stats[21] below keeps only what equipment, skills
      // and bonuses add on top.
      this.stats[1] = this.statValues[7];

      // Bonuses are stacked in order: worn items, then active special skills, then permanent item
      // bonuses, then the mount's applyEquipBonus.
      for(int i = 0; i < 5; ++i) {
         if(this.stats[22 + i] != -1) {
            Actor2 item = (Actor2)this.equipped.get(String.valueOf(this.stats[22 + i]));
            short[] bonus = item.getStats();

            for(int j = 0; j < 12; ++j) {
               this.statValues[j] += bonus[j];
            }
         }
      }

      for(int i = 0; i < this.skills.length; ++i) {
         if(this.skills[i].activeCount != 0 && this.skills[i].isSpecial()) {
            short[] table = this.skills[i].getTable();

            for(int j = 0; j < 12; ++j) {
               this.statValues[j] += table[j];
            }
         }
      }

      for(int i = 0; i < 12; ++i) {
         this.statValues[i] += this.statBonuses[i];
      }

      if(this.mount != null) {
         this.mount.applyEquipBonus(this);
      }

      this.stats[3] = this.statValues[1];
      this.stats[5] = this.statValues[3];
      // Only modes 0 and 7 refill health and mana to the new maxima; other modes leave them for
      // clampStats.
      if(mode == 0 || mode == 7) {
         this.stats[2] = this.stats[3];
         this.stats[4] = this.stats[5];
      }

      this.stats[6] = this.statValues[4];
      this.stats[7] = this.statValues[5];
      // Percent bonuses scale the flat values: attack 80 with statValues[9] of 25 becomes 100.
      this.stats[6] += this.stats[6] * this.statValues[9] / 100;
      this.stats[7] += this.stats[7] * this.statValues[10] / 100;
      this.stats[8] = this.statValues[6];
      this.stats[21] = (short)(this.statValues[7] - this.stats[1]);
      this.stats[32] = this.statValues[8];
      // achievement rewards go on top of the stats just set
      Achievement.applyAchievements(this);
      if(this.stats[7] > 99) {
         Achievement.unlock(Game.player, (byte)8);
      }

      if(this.stats[6] > 149) {
         Achievement.unlock(Game.player, (byte)9);
      }

      // When flag 44 is 0, the maxima are forced to 999, and modes 0 and 4 refill to that.
      if(Game.flags[44] == 0) {
         this.stats[3] = 999;
         this.stats[5] = 999;
         if(mode == 0 || mode == 4) {
            this.stats[2] = this.stats[3];
            this.stats[4] = this.stats[5];
         }
      }

      this.clampStats();
   }

   public final void reloadSummons() {
      // Takes off and puts back each worn item, so every equipped slot's stats are recalculated
      // from the item's current data.
      for(int i = 0; i < 5; ++i) {
         if(this.stats[22 + i] != -1) {
            Actor2 item = (Actor2)this.equipped.get(String.valueOf(this.stats[22 + i]));
            this.unequipItem(item);
            this.equipItem(item);
         }
      }

   }

   public final byte useItem(Actor2 item) {
      return this.useItemById(item.getUid());
   }

   public final byte useItemById(int id) {
      Actor2 item;
      if((item = (Actor2)this.bag.get(String.valueOf(id))) == null) {
         return 1;
      } else if(item.data[2] > 0) {
         short[] effects = item.getStats();

         // Index 0 heals and index 2 restores mana, each also applied to the mount; any other
         // index is a permanent bonus that triggers a recalculation in mode 6.
         for(int i = 0; i < effects.length; ++i) {
            if(effects[i] != 0) {
               switch(i) {
               case 0:
                  if(this.stats[2] == this.stats[3]) {
                     return 3;
                  }

                  this.addHealth(effects[i]);
                  if(this.mount != null) {
                     this.mount.addHealth(effects[i]);
                  }
                  break;
               case 2:
                  if(this.stats[4] == this.stats[5]) {
                     return 2;
                  }

                  this.addMana(effects[i], true);
                  if(this.mount != null) {
                     this.mount.addMana((int)effects[i]);
                  }
                  break;
               default:
                  this.statBonuses[i] += effects[i];
                  this.recalculateStats((byte)6);
               }
            }
         }

         this.clampStats();
         if(this.mount != null) {
            this.mount.clampStats();
         }

         // One use removes one from the stack; the entry goes when none are left.
         --item.data[2];
         if(item.data[2] <= 0) {
            this.bag.remove(String.valueOf(id));
         }

         return 0;
      } else {
         return 1;
      }
   }

   public final boolean useItemOfKind(byte kind) {
      // Kind 0 searches item types 0-3 and kind 1 types 4-7, in that order. It uses the first bag
      // item of the first type found and returns true whatever useItem returned.
      switch(kind) {
      case 0:
         for(short typeIndex = 0; typeIndex < 4; ++typeIndex) {
            Actor2 template = Actor2.create((short)1, typeIndex);
            Enumeration items = this.bag.elements();

            while(items.hasMoreElements()) {
               Actor2 candidate = (Actor2)items.nextElement();
               if(candidate.getTypeId() == template.getTypeId()) {
                  this.useItem(candidate);
                  return true;
               }
            }
         }

         return false;
      case 1:
         for(short typeIndex = 4; typeIndex < 8; ++typeIndex) {
            Actor2 template = Actor2.create((short)1, typeIndex);
            Enumeration items = this.bag.elements();

            while(items.hasMoreElements()) {
               Actor2 candidate = (Actor2)items.nextElement();
               if(candidate.getTypeId() == template.getTypeId()) {
                  this.useItem(candidate);
                  return true;
               }
            }
         }

         return false;
      default:
         return false;
      }
   }
}
