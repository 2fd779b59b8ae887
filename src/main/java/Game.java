import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The canvas CMIDlet shows. Its thread runs the 50 ms frame loop; it turns key events into
 * KeyInput masks, owns the top-level state and builds and runs the scenes of /bin/scene.bin
 * (map, actors, tracks and the entries that start shops, arenas, prompts, cutscenes, tasks and
 * reward rolls).
 */
public final class Game extends Canvas implements Runnable {
   // top-level states (Game.state); 0, 2, 4, 5 and 15 are the values the other classes set
   private static final byte NEW_GAME = 0;
   private static final byte SPLASH = 1;
   private static final byte MAIN_MENU = 2;
   private static final byte MENU = 3;
   private static final byte PLAY = 4;
   private static final byte DEAD = 5;
   private static final byte CUTSCENE = 8;
   private static final byte INTRO = 15;
   private static final byte DIALOGUE = 17;
   /** Key masks: FIRE, the right soft key (opens the in-game menu), FIRE or the left soft key. */
   private static final int FIRE = 262144;
   private static final int MENU_KEY = 131072;
   private static final int OK = 327680;
   /** The pack's transform codes 0-7 (rotation by 90, 180, 270, then mirrored) as Sprite.TRANS_*. */
   private static final int[] TRANSFORMS = new int[]{0, 5, 3, 6, 2, 1, 7, 4};
   /** Per class id: 1 no frame advance by Game (logic-only actors), 2 solid, 4 drawn with offsets. */
   public static final byte[] classMasks = new byte[]{0, 0, 0, 0, 1, 1, 0, 1, 1, 1, 0};
   /** Per class id: 1 = a track key's direction byte becomes the phase (Walker). */
   public static final byte[] classFlags = new byte[]{0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0};
   /** Per class id: 16 = a TimerActor that follows game variable 9. */
   public static final byte[] actorKinds = new byte[]{0, 0, 0, 0, 0, 0, 16, 0, 0, 0, 0};
   private static final short[] DIALOGUE_BOX = new short[]{-1, 14, 262, 212, 54};

   public static byte state = SPLASH;
   public static byte lastState;
   /** The state whose entry work has run; paint draws this one. */
   private static byte shown = SPLASH;
   /** State KeyInput enters when a scripted input has played (8 = the armed cutscene). */
   public static int pendingMode;
   /** The application runs while true; the exit dialogs clear it. */
   public static boolean running = true;
   /** Start and Continue refuse to run on an emulator while this is set. */
   public static boolean emulatorMode = true;
   private static boolean paused;

   public static long frameMillis = 50L;
   /** Frames between two stamina regenerations of the hero. */
   public static long regenInterval = 20L;
   public static int frameCount;
   public static int elapsed;
   public static int frameTick;
   public static int timeline;
   /** Frames since the current map was entered (TriggerAction's time conditions). */
   public static int mapFrames;
   public static int hitCounter;
   public static boolean preloadImages;

   public static PlayerCharacter player;
   public static PlayerCharacter[] players = new PlayerCharacter[1];
   /** The scene's actors by id (state[1]); slot 0 is the hero. */
   public static Actor[] actors = new Actor[64];
   /** Slots of the scene's actors (not the hero), by y: the update and draw order. */
   public static int[] actorOrder = new int[64];
   public static int actorCount;
   public static int[] enemyIndices = new int[64];
   public static int enemyCount;
   public static int[] partyIndices = new int[64];
   public static int partyCount;
   public static int[] summonIndices = new int[64];
   public static int summonCount;
   public static int[] objectIndices = new int[64];
   public static int objectCount;
   public static SpawnController stage;
   public static SelectedUnit selectedUnit;
   public static Actor selectedTarget;
   public static byte pendingDirection = -1;
   public static Vector bubbles = new Vector();
   public static boolean showNotice;
   public static String noticeText = "";
   public static boolean playerHit;
   public static boolean comboEnabled = true;
   public static boolean soundOn = true;
   public static short[] flags = new short[100];
   public static int currentTask;
   public static byte taskPhase;
   public static short taskStep;

   public static TileMap tileMap;
   public static int mapIndex;
   public static int viewFlags;
   public static int tileSetCount;
   public static short[] mapBounds = new short[4];
   public static int cameraX;
   public static int cameraY;
   public static short[] cameraBounds = new short[4];
   /** The inn's cell, where a defeated hero wakes up. */
   public static Cell homePoint;
   /** [map][track] keyframe tracks, 9 bytes a key. */
   public static byte[][][] frameScripts;

   public static Animation[] animations;
   public static short effectSheet;
   public static int spriteIndex;
   public static Image digitImage;
   public static Image progressImage;
   public static Image lockImage;
   public static Image equippedMark;
   public static Image barImage;
   public static Image cursorImage;
   public static Image dialogImage;
   public static String cursorLabel = "";
   public static int cursorLabelColor;
   public static short currentType;
   public static String[] messages;
   public static String[] wrappedLines;
   public static String[] helpText = new String[]{"\u65b9\u5411\u952e\u6216 2/4/6/8 \u884c\u8d70,\u8fde\u6309\u4e24\u6b21\u5de6\u53f3\u5954\u8dd1\u3002"
         + "5 \u952e\u6216\u4e2d\u95f4\u952e\u653b\u51fb,\u8fde\u7eed\u547d\u4e2d\u53ef\u4ee5\u8fde\u51fb\u3002"
         + "1/3/7/9 \u952e\u4f7f\u7528\u6280\u80fd\u3002\u9760\u8fd1\u6389\u843d\u7269\u6309 5 \u952e\u62fe\u53d6,"
         + "\u9760\u8fd1\u4eba\u7269\u6309 5 \u952e\u4ea4\u8c08\u3002&\u53f3\u8f6f\u952e\u6253\u5f00\u83dc\u5355,"
         + "\u5de6\u53f3\u952e\u6216 1/3 \u952e\u6362\u9875,\u53f3\u8f6f\u952e\u8fd4\u56de\u3002\u6bcf\u6b21\u8fdb\u5165\u5730\u56fe\u81ea\u52a8\u5b58\u6863\u3002"
         + "&\u5f00\u59cb\u6e38\u620f\u65f6\u9009\u62e9\u7a7a\u5b58\u6863\u5f00\u59cb\u65b0\u6e38\u620f,\u5728\u5df2\u7528\u5b58\u6863\u4e0a\u63090\u952e\u5220\u9664\u5b58\u6863\u3002\u7ee7\u7eed\u6e38\u620f\u8bfb\u53d6\u6240\u9009\u5b58\u6863\u3002\u5e2e\u52a9\u4e0e\u5173\u4e8e\u4e2d\u5de6\u53f3\u952e\u7ffb\u9875\u3002"};
   public static String[] aboutText = new String[]{"\u4e00\u6b3e Java ME (MIDP 2.0) \u52a8\u4f5c\u89d2\u8272\u626e\u6f14\u6e38\u620f,"
         + "\u753b\u9762 240x320\u3002&\u56fe\u7247\u4e0e\u6570\u636e\u5747\u4e3a\u5360\u4f4d\u5185\u5bb9,\u7531\u4ed3\u5e93\u4e2d\u7684\u751f\u6210\u5668\u751f\u6210\u3002"};

   // scene data from /bin/scene.bin; info = viewFlags, homeCol, homeRow, bounds x1, y1, x2, y2
   private static String mapFile;
   private static short[] heroTemplate;
   private static short[][] sceneInfo;
   private static short[][][] sceneActors;
   /** Entries: kind, trigger, actor id, rect x1, y1, x2, y2, flag, args... */
   private static short[][][] sceneEntries;
   private static boolean[] entryInside;
   /** Counts scene loads, so a loop over the old scene stops when an entry changes the map. */
   private static int scenes;
   private static short[] cameraLock;
   private static CheatCodeScreen prompt;
   private static String dialogueText = "";
   private static int shakeTicks;
   private static int shakeStrength;
   private static int noticeTicks;
   private static int overlayAction = -1;
   private static short[] overlayStep = new short[2];

   public Game() {
      this.setFullScreenMode(true);
      new SplashScreen();
      new Thread(this).start();
   }

   public final void run() {
      long last = System.currentTimeMillis();
      while (running) {
         long start = System.currentTimeMillis();
         if (!paused) {
            // Time between two loop starts, sleep included.
            elapsed = (int)(start - last);
            ++frameCount;
            try {
               update();
            } catch (Exception e) {
               // a failing frame is reported; the game goes on with the next one
               e.printStackTrace();
            }

            this.repaint();
            this.serviceRepaints();
         }

         last = start;
         // Sleeps out the rest of the 50 ms frame. A frame that ran over still sleeps 1 ms, so
         // other threads get to run.
         long wait = frameMillis - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(wait > 0L ? wait : 1L);
         } catch (InterruptedException e) {
         }
      }

      // Leaving the loop ends the application.
      if (CMIDlet.instance != null) {
         CMIDlet.instance.destroyApp(true);
      }
   }

   /** Pause: the loop stops until the canvas is shown again. */
   public final void hideNotify() {
      paused = true;
      KeyInput.reset();
   }

   protected final void showNotify() {
      paused = false;
   }

   protected final void keyPressed(int keyCode) {
      // Negative key codes are folded to positive, so keyToMask sees a single form of each key.
      int code = keyCode < 0 ? -keyCode : keyCode;
      KeyInput.heldMask |= KeyInput.keyToMask(code);
      // The whole held mask is offered after every change.
      KeyInput.offer(KeyInput.heldMask);
      // a wrong key of a looping key prompt shakes the screen
      if (CheatCodeScreen.firstVisit && !CheatCodeScreen.instance.handleKey(code)) {
         shake(2, 200);
      }
   }

   protected final void keyReleased(int keyCode) {
      int code = keyCode < 0 ? -keyCode : keyCode;
      KeyInput.heldMask &= ~KeyInput.keyToMask(code);
      KeyInput.offer(KeyInput.heldMask);
   }

   /** Changes the state; settle runs its leave and entry work within the frame loop. */
   public static void setState(int s) {
      // lastState lets a state return to its caller; the dialogue state goes back through it.
      lastState = state;
      state = (byte)s;
   }

   public static boolean isEmulator() {
      String platform = System.getProperty("microedition.platform");
      return platform != null && platform.startsWith("MicroEmulator");
   }

   private static void update() {
      KeyInput.update();
      // Settling before the frame makes this frame's update run in the state set since the last
      // one.
      settle();
      switch (shown) {
      case MAIN_MENU:
         MenuScreen.updateScreen();
         break;
      case INTRO:
         MenuScreen.tickIntro();
         break;
      case PLAY:
         updatePlay();
         break;
      case MENU:
      case DEAD:
         FrameManager.updateFrame();
         break;
      case CUTSCENE:
         updateCutscene();
         break;
      case DIALOGUE:
         // the task text stays until OK, taken after a short delay
         if (++taskStep > 10 && KeyInput.isPressed(OK)) {
            taskPhase = 2;
            setState(lastState);
         }
      }

      if (shakeTicks > 0) {
         --shakeTicks;
      }

      // Settling again after the update, so paint never draws a state whose entry work has not
      // run.
      settle();
   }

   /** Runs the leave and entry work of every state change since the last call, so paint sees it. */
   private static void settle() {
      // An entry can set another state (newGame puts the hero on a map and sets PLAY), so this
      // repeats until the state holds.
      while (shown != state) {
         byte from = shown;
         // shown is set before leave and enter, so a setState inside them is caught by the next
         // round.
         shown = state;
         leave(from);
         enter(shown);
      }
   }

   private static void enter(int s) {
      switch (s) {
      case NEW_GAME:
         newGame();
         break;
      case MAIN_MENU:
         MenuScreen.loadMainMenu();
         break;
      case DEAD:
         FrameManager.setFrame(29);
         break;
      case CUTSCENE:
         pendingMode = 0;
         break;
      case INTRO:
         MenuScreen.loadStoryImages();
      }
   }

   private static void leave(int s) {
      switch (s) {
      case MAIN_MENU:
         MenuScreen.releaseImages();
         break;
      case MENU:
      case DEAD:
         FrameManager.resetFrameState();
         break;
      case INTRO:
         MenuScreen.clearIntro();
      }
   }

   /** Loads what the save slots and the game need, once; the slot labels every time. */
   public static void launch() {
      // A null animations array marks the first launch; everything in this block is loaded once.
      if (animations == null) {
         try {
            readScenes(openResource("scene.bin"));
            ScriptEntry.loadEntries(openResource("script.bin"));
         } catch (Exception e) {
            e.printStackTrace();
         }

         loadTasks();
         digitImage = Collision.loadImage("digits", false);
         progressImage = Collision.loadImage("progress", false);
         lockImage = Collision.loadImage("lock", false);
         equippedMark = Collision.loadImage("equipped", false);
         barImage = Collision.loadImage("combobar", false);
         cursorImage = Collision.loadImage("softkey", false);
         TileMap.tileSets = new SpriteSheet[tileSetCount];
         tileMap = new TileMap();
         new UiManager();
         new FrameManager();
         FlyerData.loadFlyerData();
      }

      // The slot labels are rebuilt on every launch.
      SaveSlots.refreshSlots();
   }

   private static void loadTasks() {
      try {
         Task.loadTasks(openResource("task.bin"));
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void readScenes(DataInputStream in) throws Exception {
      String pack = in.readUTF();
      // The counts are signed bytes, so at most 127 packs and 127 sheets.
      animations = new Animation[in.readByte()];
      SpriteSheet[] sheets = new SpriteSheet[in.readByte()];
      effectSheet = in.readByte();
      spriteIndex = in.readByte();
      int[] ids = new int[animations.length];
      for (int i = 0; i < ids.length; ++i) {
         ids[i] = i;
      }

      // every pack is loaded before anything that draws or times an action
      Animation.loadLevels("/bin/" + pack, ids, animations, sheets);
      mapFile = in.readUTF();
      tileSetCount = in.readByte();
      messages = new String[in.readShort()];
      for (int i = 0; i < messages.length; ++i) {
         messages[i] = in.readUTF();
      }

      heroTemplate = readShorts(in);
      // templates live off the map: the pets that items and icons clone
      for (int i = in.readShort() - 1; i >= 0; --i) {
         // Templates are keyed by their index as a string.
         Monster2.templates.put(String.valueOf(i), createActor(readShorts(in)));
      }

      int count = in.readShort();
      sceneInfo = new short[count][];
      sceneActors = new short[count][][];
      frameScripts = new byte[count][][];
      sceneEntries = new short[count][][];
      for (int i = 0; i < count; ++i) {
         // A zero byte means no scene for this index; its arrays stay null.
         if (in.readByte() == 0) {
            continue;
         }

         sceneInfo[i] = new short[7];
         for (int k = 0; k < 7; ++k) {
            sceneInfo[i][k] = in.readShort();
         }

         sceneActors[i] = new short[in.readShort()][];
         for (int k = 0; k < sceneActors[i].length; ++k) {
            sceneActors[i][k] = readShorts(in);
         }

         frameScripts[i] = new byte[in.readShort()][];
         for (int k = 0; k < frameScripts[i].length; ++k) {
            frameScripts[i][k] = new byte[in.readShort()];
            in.readFully(frameScripts[i][k]);
         }

         sceneEntries[i] = new short[in.readShort()][];
         for (int k = 0; k < sceneEntries[i].length; ++k) {
            sceneEntries[i][k] = readShorts(in);
         }
      }

      in.close();
      homePoint = new Cell();
      // The inn's cell comes from scene 4, which must exist.
      homePoint.col = sceneInfo[4][1];
      homePoint.row = sceneInfo[4][2];
   }

   private static short[] readShorts(DataInputStream in) throws Exception {
      short[] values = new short[in.readShort()];
      for (int i = 0; i < values.length; ++i) {
         values[i] = in.readShort();
      }

      return values;
   }

   /** State 0: a new hero from the template, on the home point of map mapIndex. */
   private static void newGame() {
      loadTasks();
      flags = new short[100];
      // no companion attached yet; 44 = 0 would be the invulnerable test mode
      flags[6] = -1;
      // flags is new, so every one-shot scene entry can run again in a new game.
      flags[44] = 1;
      currentTask = 0;
      taskPhase = 0;
      player = new PlayerCharacter();
      players[0] = player;
      player.init(copy(heroTemplate));
      // the hero starts with the class's four skills
      for (int i = 0; i < player.skills.length; ++i) {
         player.skills[i].forceEnable();
      }

      player.recalculateStats((byte)0);
      short[] info = sceneInfo[mapIndex];
      // A cell becomes pixels at 11.5 per column and 16.5 per row: column 10 is x 115, row 6 is y
      // 99.
      enterMap(mapIndex, (short)(11 * info[1] + (info[1] >> 1)), (short)(16 * info[2] + (info[2] >> 1)), 1, true);
   }

   /**
    * From the main menu: continues with the hero SaveSlots just loaded, where the slot was saved.
    * In play: a new round of the stage, whose actors come back while the hero and the running
    * spawner stay.
    */
   public static void startMap(int map) {
      if (state == MAIN_MENU) {
         // defaultSlot counts from 1, slots from 0.
         player = SaveSlots.slots[SaveSlots.defaultSlot - 1];
         players[0] = player;
         // state[8] and state[9] are the saved position, state[15] the saved direction.
         enterMap(map, player.state[8], player.state[9], player.state[15], true);
      } else {
         loadScene(map, stage);
      }
   }

   /**
    * Puts the hero on a map at (x, y) facing dir and saves the slot. revive clears a dying or hurt
    * hero through onEnter.
    */
   public static void enterMap(int map, short x, short y, int dir, boolean revive) {
      mapIndex = map;
      loadScene(map, null);
      // loadScene emptied every slot but 0, so the hero goes back into the slot of its id.
      attachActor(player);
      player.setPosition(x, y);
      player.facing = (short)dir;
      player.applyFacing();
      player.direction = player.toAxis((short)dir);
      player.applyDirection();
      // paintActor skips actors with status 8192; clearing it shows the hero again.
      player.clearStatus(8192);
      player.setAwakeFlags();
      player.onEnter(!revive);
      // a hero without a companion takes his first pet along; flags[6] keeps it on later maps
      if (player.mount == null && !player.summons.isEmpty()) {
         // The first pet the Vector enumerates.
         Monster2 pet = (Monster2)player.summons.elements().nextElement();
         player.mountPet(pet);
         flags[6] = (short)pet.petId;
      }

      followCamera();
      tileMap.updateView(cameraX, cameraY, true);
      setState(PLAY);
      short[][] entries = sceneEntries[map];
      entryInside = new boolean[entries.length];
      // An entry that loads another scene raises scenes. That ends this loop and skips the save
      // below, because the new enterMap saves for itself.
      int scene = scenes;
      for (int i = 0; i < entries.length && scene == scenes; ++i) {
         // Recorded for every entry, so a hero placed inside a step-in rect fires it only after
         // leaving and coming back.
         entryInside[i] = inside(entries[i]);
         // Trigger 0 runs on map entry.
         if (entries[i][1] == 0) {
            run(entries[i]);
         }
      }

      // the slot is saved on every map entry, after the entry's own scene entries ran
      if (scene == scenes) {
         SaveSlots.saveStore("RMS_SJL_ROL", SaveSlots.defaultSlot);
         SaveSlots.saveStore("RMS_SJL_SEN", SaveSlots.defaultSlot);
         SaveSlots.saveStore("RMS_SJL_PUB", 1);
      }
   }

   /** Builds the actors of a map; keep (a running spawner) stays in its slot. */
   private static void loadScene(int map, Actor keep) {
      short[] info = sceneInfo[map];
      // Raised first, so any loop still walking the old scene's entries or actors stops.
      ++scenes;
      Projectile.destroyAll();
      viewFlags = info[0];
      tileMap.loadMap(map, mapFile);
      TileMap.setViewMode(map);
      // Slot 0, the hero, is kept.
      for (int i = 1; i < actors.length; ++i) {
         actors[i] = null;
      }

      // a new round keeps the arena's lock and bounds
      if (keep == null) {
         System.arraycopy(info, 3, mapBounds, 0, 4);
         stage = null;
         cameraLock = null;
      } else {
         // The running spawner keeps its id slot, so its members can find it.
         actors[keep.state[1]] = keep;
      }

      selectedUnit = null;
      selectedTarget = null;
      Actor.paused = false;
      Monster2.instances.removeAllElements();
      bubbles.removeAllElements();
      short[][] list = sceneActors[map];
      Actor[] made = new Actor[list.length];
      for (int i = 0; i < list.length; ++i) {
         // The kept spawner is not built again from the scene data.
         if (keep == null || list[i][1] != keep.state[1]) {
            made[i] = createActor(copy(list[i]));
         }
      }

      // spawns join their spawner once the whole scene exists; a new round wakes its first wave
      for (int i = 0; i < made.length; ++i) {
         // Registration waits until every actor exists, so a spawner listed after its members is
         // found. On a new round, members of the kept spawner with state[17] == 0 wake at once.
         if (made[i] != null && made[i].tryRegister() && keep != null && made[i].state[5] == keep.state[1] && made[i].state[17] == 0) {
            made[i].setAwakeFlags();
         }
      }

      mapFrames = 0;
      rebuildOrder();
   }

   /** Creates an actor of the state's class id and initialises it; pickups go to Monster2.instances. */
   private static Actor createActor(short[] data) {
      Actor actor;
      switch (data[0]) {
      case 1:
         actor = new Monster();
         break;
      case 2:
         actor = new Monster2();
         break;
      case 3:
         actor = new Walker();
         break;
      case 4:
         actor = new TriggerAction();
         break;
      case 5:
         actor = new SpawnController();
         break;
      case 6:
         actor = new TimerActor();
         break;
      case 7:
         actor = new SelectedUnit();
         break;
      case 8:
         actor = new GameScene();
         break;
      case 9:
         actor = new CheatCodeScreen();
         break;
      case 10:
         actor = new MovingSprite();
         // Pickups also go into Monster2.instances, which updateWorld and paintScene walk apart
         // from the slot order.
         Monster2.instances.addElement(actor);
         break;
      default:
         // Class id 0 and any id without a case become a PlayerCharacter.
         actor = new PlayerCharacter();
      }

      actor.init(data);
      return actor;
   }

   private static short[] copy(short[] data) {
      short[] result = new short[data.length];
      System.arraycopy(data, 0, result, 0, data.length);
      return result;
   }

   /** Tears the game down before the main menu comes back. */
   public static void exitToMenu() {
      Projectile.destroyAll();
      tileMap.releaseArrays();
      for (int i = 0; i < actors.length; ++i) {
         actors[i] = null;
      }

      for (int i = 0; i < Effect.effects.length; ++i) {
         Effect.effects[i] = null;
      }

      for (int i = 0; i < Effect.overlays.length; ++i) {
         Effect.overlays[i] = null;
      }

      Monster2.instances.removeAllElements();
      bubbles.removeAllElements();
      FrameManager.clearRewardState();
      stage = null;
      cameraLock = null;
      prompt = null;
      player = null;
      players[0] = null;
      actorCount = 0;
      Actor.paused = false;
      KeyInput.reset();
   }

   public static Actor findActor(short id) {
      // Ids out of range, including -1, give null.
      return id >= 0 && id < actors.length ? actors[id] : null;
   }

   public static int findFreeSlot() {
      // The search starts at 1; slot 0 belongs to the hero.
      for (int i = 1; i < actors.length; ++i) {
         if (actors[i] == null) {
            return i;
         }
      }

      return -1;
   }

   /** Actor.init's registration: the actor takes the slot of its id (none for ids out of range). */
   public static void attachActor(Actor actor) {
      // -1 means no cutscene track.
      actor.trackIndex = -1;
      short id = actor.state[1];
      if (id >= 0 && id < actors.length) {
         actors[id] = actor;
      }
   }

   /** An actor with state[5] > -1 joins that spawner. */
   public static void registerActor(Actor actor) {
      Actor spawner = findActor(actor.state[5]);
      if (spawner instanceof SpawnController) {
         ((SpawnController)spawner).registerSpawn(actor);
         actor.registered = true;
      }
   }

   /** The actor order by y and the enemy, party (walkers), summon (pets) and object lists. */
   private static void rebuildOrder() {
      actorCount = enemyCount = partyCount = summonCount = objectCount = 0;
      for (int i = 1; i < actors.length; ++i) {
         Actor actor = actors[i];
         if (actor == null) {
            continue;
         }

         int n = actorCount++;
         // Insertion by y (state[9]); the strict > keeps slot order among actors of equal y.
         while (n > 0 && actors[actorOrder[n - 1]].state[9] > actor.state[9]) {
            actorOrder[n] = actorOrder[n - 1];
            --n;
         }

         actorOrder[n] = i;
         // The first matching test decides the list an actor goes into.
         if (actor instanceof Monster) {
            enemyIndices[enemyCount++] = i;
         } else if (actor instanceof Monster2) {
            summonIndices[summonCount++] = i;
         } else if (actor instanceof Walker) {
            partyIndices[partyCount++] = i;
         } else {
            objectIndices[objectCount++] = i;
         }
      }
   }

   /** TriggerAction's comparisons: op 0 ==, 1 !=, 2 <, 3 <=, 4 >, 5 >=. */
   public static boolean compare(int value, short op, short threshold) {
      switch (op) {
      case 0:
         return value == threshold;
      case 1:
         return value != threshold;
      case 2:
         return value < threshold;
      case 3:
         return value <= threshold;
      case 4:
         return value > threshold;
      default:
         // Any op above 4 acts as >=.
         return value >= threshold;
      }
   }

   private static void updatePlay() {
      // the key prompt holds the scene; keyPressed feeds it
      if (CheatCodeScreen.firstVisit) {
         return;
      }

      if (prompt != null) {
         short id = prompt.state[1];
         // The prompt is cleared before its entries fire, so an entry may arm a new one.
         prompt = null;
         fire(3, id);
         // An entry may have left play; nothing else of this frame runs then.
         if (state != PLAY) {
            return;
         }
      }

      // an achievement popup holds the scene until OK
      if (FrameManager.holdsForRewardPrompt()) {
         return;
      }

      if (KeyInput.isPressed(MENU_KEY)) {
         FrameManager.setFrame(1);
         setState(MENU);
         return;
      }

      // 40 frames, about two seconds.
      if (showNotice && ++noticeTicks > 40) {
         showNotice = false;
         noticeTicks = 0;
      }

      ++mapFrames;
      // Status 8 is a running arena; stageFrames counts the hero's frames inside one.
      if (stage != null && stage.hasStatus(8)) {
         ++player.stageFrames;
      }

      checkEntries();
      // An entry may have opened a menu, dialogue or cutscene; the world then stands still this
      // frame.
      if (state == PLAY) {
         updateWorld();
         followCamera();
      }
   }

   /**
    * One frame of the hero, the actors, the pickups and the shots. Awake actors (status 8) run; a
    * spawner's members run asleep too, so they can join and leave it.
    */
   private static void updateWorld() {
      rebuildOrder();
      // The order is still rebuilt while paused, so paint draws the current actors.
      if (Actor.paused) {
         return;
      }

      player.update();
      player.restoreAnimFrame();
      int scene = scenes;
      // An actor's update may load a scene; the scenes check stops the walk over the old order.
      for (int i = 0; i < actorCount && scene == scenes; ++i) {
         Actor actor = actors[actorOrder[i]];
         if (actor != null && !actor.hasStatus(8192) && (actor.hasStatus(8) || actor.state[5] > -1)) {
            if (actor.updateState()) {
               actorDone(actor);
            }

            actor.restoreAnimFrame();
         }
      }

      // Backwards, so removing an element does not skip the next one.
      for (int i = Monster2.instances.size() - 1; i >= 0; --i) {
         Projectile2 pickup = (Projectile2)Monster2.instances.elementAt(i);
         if (pickup.hasStatus(8192)) {
            Monster2.instances.removeElementAt(i);
         } else {
            pickup.updateState();
            pickup.restoreAnimFrame();
         }
      }

      Projectile.updateAll();
   }

   /** An actor reported done: a finished arena shows its results, then its entries fire. */
   private static void actorDone(Actor actor) {
      if (actor == stage) {
         stage.applyRewardTier();
         cameraLock = null;
         // Once the arena ends, the map's own bounds replace the arena's margins.
         System.arraycopy(sceneInfo[mapIndex], 3, mapBounds, 0, 4);
         // the world waits until the results close (frame 17's exit clears it)
         Actor.paused = true;
         FrameManager.setFrame(17);
         setState(MENU);
      }

      // A TriggerAction that ended with result -1 fires trigger 4; any other finished actor fires
      // trigger 3 with its id.
      fire(actor instanceof TriggerAction && TriggerAction.result == -1 ? 4 : 3, actor.state[1]);
   }

   private static boolean inside(short[] entry) {
      short x = player.state[8];
      short y = player.state[9];
      // The rect's edges count as inside.
      return x >= entry[3] && x <= entry[5] && y >= entry[4] && y <= entry[6];
   }

   /** Triggers 1 (the hero steps into the rect) and 2 (FIRE in the rect). */
   private static void checkEntries() {
      short[][] entries = sceneEntries[mapIndex];
      int scene = scenes;
      for (int i = 0; i < entries.length && scene == scenes && state == PLAY; ++i) {
         boolean in = inside(entries[i]);
         boolean was = entryInside[i];
         // Stored before the entry runs, so a trigger-1 entry fires once per step into the rect.
         entryInside[i] = in;
         // && binds before ||: inside and either stepping in (trigger 1) or pressing FIRE (trigger
         // 2).
         if (in && (entries[i][1] == 1 && !was || entries[i][1] == 2 && KeyInput.isPressed(FIRE))) {
            run(entries[i]);
         }
      }
   }

   private static void fire(int trigger, int id) {
      short[][] entries = sceneEntries[mapIndex];
      int scene = scenes;
      for (int i = 0; i < entries.length && scene == scenes; ++i) {
         if (entries[i][1] == trigger && entries[i][2] == id) {
            run(entries[i]);
         }
      }
   }

   /** Runs a scene entry; a flag >= 0 makes it one-shot through Game.flags. */
   private static void run(short[] entry) {
      short flag = entry[7];
      if (flag >= 0) {
         // A flag must be below 100; once set to non-zero, the entry never runs again in this
         // game.
         if (flags[flag] != 0) {
            return;
         }

         // Set before the action, so an entry that changes maps cannot run itself again.
         flags[flag] = 1;
      }

      switch (entry[0]) {
      case 0:
         enterMap(entry[8], entry[9], entry[10], entry[11], true);
         break;
      case 1:
         // a shop (0) or the warehouse (1) of one shop kind
         FrameManager.setFrame(22);
         FrameManager.optionMode = (byte)entry[8];
         FrameManager.tradeKind = (byte)entry[9];
         setState(MENU);
         break;
      case 2:
         Actor spawner = findActor(entry[8]);
         // a running or finished (8192) arena does not start again
         if (spawner instanceof SpawnController && !spawner.hasStatus(8) && !spawner.hasStatus(8192)) {
            ((SpawnController)spawner).activate();
         }
         break;
      case 3:
         Actor screen = findActor(entry[8]);
         if (screen instanceof CheatCodeScreen) {
            prompt = (CheatCodeScreen)screen;
            prompt.linkTo(prompt);
         }
         break;
      case 4:
         startCutscene(entry);
         break;
      case 5:
         runTask(entry[8], entry[9]);
         break;
      case 6:
         FrameManager.rewardType = (byte)entry[8];
         FrameManager.setFrame(60);
         setState(MENU);
         break;
      case 7:
         // Kind 7 adds entry[9] to a flag, a counter for later entries.
         flags[entry[8]] += entry[9];
         break;
      default:
         // a walker (or the hero) walks to (x, y), then faces dir
         findActor(entry[8]).startMove(entry[9], entry[10], entry[11], false);
      }
   }

   /**
    * Arms the tracks (actor id, track pairs after the input script). With a script the hero plays
    * it first and KeyInput enters the cutscene through pendingMode; else it starts now.
    */
   private static void startCutscene(short[] entry) {
      int length = entry[8];
      // Every actor's old track is cleared, so only the tracks this entry names play.
      for (int i = 0; i < actors.length; ++i) {
         if (actors[i] != null) {
            actors[i].trackIndex = -1;
         }
      }

      // entry[8] is the script length; the script follows from 9, then pairs of actor id and
      // track. With length 2 the pairs start at 11.
      for (int i = 9 + length; i + 1 < entry.length; i += 2) {
         Actor actor = findActor(entry[i]);
         if (actor != null) {
            actor.trackIndex = entry[i + 1];
            // Each armed track starts from its first key.
            actor.frameIndex = 0;
         }
      }

      frameTick = 0;
      timeline = 0;
      if (length > 0) {
         int[] script = new int[length];
         for (int i = 0; i < length; ++i) {
            script[i] = entry[9 + i];
         }

         KeyInput.loadScript(script);
         pendingMode = CUTSCENE;
      } else {
         setState(CUTSCENE);
      }
   }

   /** The tracks move their actors; the hero stands (no keys out of play); the rest waits. */
   private static void updateCutscene() {
      boolean running = false;
      for (int i = 0; i < actors.length; ++i) {
         Actor actor = actors[i];
         if (actor != null && actor.trackIndex >= 0) {
            actor.advanceTrack();
            // a walker's key may also give its walking direction
            if (classFlags[actor.state[0]] == 1 && pendingDirection >= 0) {
               actor.facing = pendingDirection;
               actor.applyFacing();
               pendingDirection = -1;
            }

            if (actor != player) {
               actor.restoreAnimFrame();
            }

            running = true;
         }
      }

      ++frameTick;
      // timeline advances once every three ticks.
      timeline = frameTick / 3;
      player.update();
      followCamera();
      // The cutscene ends once no actor has a track left.
      if (!running) {
         setState(PLAY);
      }
   }

   /**
    * Phase 1 gives task id (progress 1) with its text in the dialogue box; phase 2 completes a
    * given task (progress 2) and pays.
    */
   private static void runTask(int id, int phase) {
      Task task = Task.tasks[id];
      if (phase == 1) {
         currentTask = id;
         Task.currentId = id;
         taskPhase = 1;
         taskStep = 0;
         task.progress = 1;
         cursorLabel = task.title;
         cursorLabelColor = 16776960;
         // '|' becomes '&', the line break of the item texts and wrapText.
         dialogueText = task.describeAll().replace('|', '&');
         MenuScreen.highlightRadius = 0;
         setState(DIALOGUE);
      } else if (task.progress == 1) {
         // only a task that was given completes
         task.progress = 2;
         reward(task.rewardType1, task.rewardValue1);
         reward(task.rewardType2, task.rewardValue2);
         for (int i = 0; i < task.rewardItemCount; ++i) {
            player.addToBag(Actor2.create((short)1, task.rewardItem), true);
         }

         for (int i = 0; i < task.rewardAltCount; ++i) {
            player.addToEquipped(Actor2.create((short)0, task.rewardAlt), true);
         }

         // Completing a task other than the current one leaves the current one running.
         if (currentTask == id) {
            currentTask = 0;
            Task.currentId = -1;
            taskPhase = 0;
         }

         noticeText = "\u4efb\u52a1\u5b8c\u6210: " + task.title;
         showNotice = true;
         noticeTicks = 0;
      }
   }

   /** Task reward types as Task.describeRewards names them: 9 experience, 10 money, 2 health, 4 stamina. */
   private static void reward(short type, short value) {
      switch (type) {
      case 9:
         player.addExperience(value);
         break;
      case 10:
         player.addMoney(value);
         break;
      case 2:
         player.addHealth(value);
         break;
      case 4:
         player.addMana(value);
      }
   }

   /** The camera follows the hero, inside a locked arena if any, always inside the map. */
   private static void followCamera() {
      // The hero sits at x 120 of the 240-pixel screen and y 200 of 320.
      int x = player.state[8] - 120;
      int y = player.state[9] - 200;
      if (cameraLock != null) {
         // Inside a lock the view stays within the arena, then within the map.
         x = clamp(x, cameraLock[0], cameraLock[2] - 240);
         y = clamp(y, cameraLock[1], cameraLock[3] - 320);
      }

      cameraX = clamp(x, 0, tileMap.pixelWidth - 240);
      cameraY = clamp(y, 0, tileMap.pixelHeight - 320);
      cameraBounds[0] = (short)cameraX;
      cameraBounds[1] = (short)cameraY;
      cameraBounds[2] = (short)(cameraX + 240);
      cameraBounds[3] = (short)(cameraY + 320);
   }

   private static int clamp(int value, int min, int max) {
      // When max is below min, min wins: a map 200 pixels wide gives a max of -40, and the camera
      // stays at 0.
      return value > max ? Math.max(max, min) : Math.max(value, min);
   }

   /** Holds the camera on an arena; the hero stays margin pixels inside it until it ends. */
   public static void lockCamera(short[] bounds, int margin) {
      cameraLock = new short[]{bounds[0], bounds[1], bounds[2], bounds[3]};
      // The margin narrows mapBounds only; the camera uses the full arena.
      mapBounds[0] = (short)(bounds[0] + margin);
      mapBounds[1] = (short)(bounds[1] + margin);
      mapBounds[2] = (short)(bounds[2] - margin);
      mapBounds[3] = (short)(bounds[3] - margin);
   }

   /** Screen shake of strength pixels for ms; a shake that starts sounds a short tone. */
   public static void shake(int strength, int ms) {
      if (shakeTicks == 0) {
         // Strength 2 plays note 68 for 80 ms. A shake that is already running only takes the new
         // strength and length.
         tone(60 + strength * 4, 80);
      }

      shakeStrength = strength;
      // 200 ms at 50 ms frames is 4 ticks.
      shakeTicks = (int)(ms / frameMillis);
   }

   /** Arena music: a tone per track (14 normal, 15 final). */
   public static void playTrack(int track) {
      tone(track == 15 ? 72 : 67, 400);
   }

   private static void tone(int note, int ms) {
      if (soundOn) {
         try {
            // Volume 60 of 100.
            Manager.playTone(note, ms, 60);
         } catch (Exception e) {
            // no tone device: stay silent
         }
      }
   }

   protected final void paint(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setFont(Fonts.defaultFont);
      switch (shown) {
      case SPLASH:
         // the splash's last paint releases its images and hands over to the menu
         if (state == SPLASH) {
            SplashScreen.paint(g);
         }
         break;
      case MAIN_MENU:
         MenuScreen.paintScreen(g);
         break;
      case INTRO:
         MenuScreen.drawIntro(g);
         break;
      case PLAY:
      case CUTSCENE:
         paintScene(g);
         for (int i = bubbles.size() - 1; i >= 0; --i) {
            if (((TextBubble)bubbles.elementAt(i)).draw(g)) {
               bubbles.removeElementAt(i);
            }
         }

         Effect.renderAll(g);
         if (CheatCodeScreen.firstVisit) {
            CheatCodeScreen.instance.paint(g);
         }

         drawHud(g);
         FrameManager.paintOverlay(g);
         if (showNotice) {
            HudRenderer.drawMessageBar(g, noticeText);
         }

         if (playerHit) {
            g.setColor(16711680);
            g.drawRect(0, 0, 239, 319);
            g.drawRect(1, 1, 237, 317);
            // The red border shows for one frame per hit.
            playerHit = false;
         }
         break;
      case DIALOGUE:
         paintScene(g);
         MenuScreen.drawFrameBox(g, OK);
         MenuScreen.drawCursor(g, OK);
         Collision.drawTextBox(g, dialogueText, DIALOGUE_BOX[2], DIALOGUE_BOX, Graphics.TOP | Graphics.HCENTER, 16777215);
         break;
      case MENU:
      case DEAD:
         paintScene(g);
         FrameManager.paintFrame(g);
      }
   }

   /** The map, the actors and the hero by y, the pickups and the shots; shaken while a shake runs. */
   private static void paintScene(Graphics g) {
      int dx = 0;
      int dy = 0;
      if (shakeTicks > 0) {
         // Each offset is random in -strength..strength.
         dx = Collision.random(2 * shakeStrength + 1) - shakeStrength;
         dy = Collision.random(2 * shakeStrength + 1) - shakeStrength;
      }

      g.translate(dx, dy);
      tileMap.updateView(cameraX, cameraY, false);
      tileMap.paint(g, cameraX, cameraY);
      boolean heroDrawn = false;
      for (int i = 0; i < actorCount; ++i) {
         Actor actor = actors[actorOrder[i]];
         if (actor == null) {
            continue;
         }

         // The hero is not in actorOrder; he is drawn just before the first actor lower on the
         // screen.
         if (!heroDrawn && actor.state[9] > player.state[9]) {
            paintActor(g, player);
            heroDrawn = true;
         }

         // Only actors with status 16 are drawn.
         if (actor.hasStatus(16)) {
            paintActor(g, actor);
         }
      }

      if (!heroDrawn) {
         paintActor(g, player);
      }

      for (int i = 0; i < Monster2.instances.size(); ++i) {
         paintActor(g, (Actor)Monster2.instances.elementAt(i));
      }

      for (int i = 0; i < Projectile.pool.length; ++i) {
         Projectile shot = Projectile.pool[i];
         // A shot with attrs[0] below 0 is free in the pool and not drawn.
         if (shot.attrs[0] >= 0) {
            shot.draw(g, shot.attrs[6] - cameraX, shot.attrs[7] - cameraY);
         }
      }

      // The shake offset is undone, so the HUD drawn after it stays still.
      g.translate(-dx, -dy);
   }

   private static void paintActor(Graphics g, Actor actor) {
      if (!actor.hasStatus(8192)) {
         actor.paint(g, actor.state[8] - cameraX, actor.state[9] - cameraY);
      }
   }

   /** Full-screen background behind the text pages, the save slots and the dialogs. */
   public static void drawBackground(Graphics g, int style) {
      g.setClip(0, 0, 240, 320);
      g.setColor(style == 0 ? 1055800 : 0);
      g.fillRect(0, 0, 240, 320);
   }

   /** In play the hero's level, health and stamina and the menu key; elsewhere the soft keys. */
   public static void drawHud(Graphics g) {
      if (shown == PLAY || shown == CUTSCENE) {
         // -2147483648 is ARGB black at alpha 128, a half-dark panel.
         Collision.fillRect(g, 2, 2, 96, 24, -2147483648);
         HudRenderer.drawSmallNumber(g, player.stats[0], 6, 9);
         drawBar(g, 32, 6, player.stats[2], player.stats[3], 14688288);
         drawBar(g, 32, 16, player.stats[4], player.stats[5], 2138336);
         if (shown == PLAY) {
            TextDraw.drawAnchoredString(g, "\u83dc\u5355", 238, 318, Graphics.BOTTOM | Graphics.RIGHT, 16777215);
         }
      } else {
         TextDraw.drawAnchoredString(g, "\u786e\u5b9a", 2, 318, Graphics.BOTTOM | Graphics.LEFT, 16777215);
         TextDraw.drawAnchoredString(g, "\u8fd4\u56de", 238, 318, Graphics.BOTTOM | Graphics.RIGHT, 16777215);
      }
   }

   private static void drawBar(Graphics g, int x, int y, int value, int max, int color) {
      g.setColor(3158064);
      g.fillRect(x, y, 60, 6);
      g.setColor(color);
      // A negative value or a max of 0 draws an empty bar. Health 30 of 120 fills 15 pixels.
      g.fillRect(x, y, max > 0 ? 60 * Math.max(value, 0) / max : 0, 6);
   }

   /** Draws part of an image with the pack's transform code 0-7. */
   public static void drawImagePart(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y, int anchor, int transform) {
      if (width > 0 && height > 0) {
         g.drawRegion(image, srcX, srcY, width, height, TRANSFORMS[transform & 7], x, y, anchor);
      }
   }

   /**
    * Draws an overlay action (set 0 = the effect pack) and advances it; true once a run that does
    * not loop has ended.
    */
   public static boolean drawSprite(Graphics g, byte set, int id, int x, int y, boolean loop) {
      // A new action id restarts at step 0, tick 0.
      if (id != overlayAction) {
         overlayAction = id;
         overlayStep[0] = overlayStep[1] = 0;
      }

      animations[set == 0 ? effectSheet : set].draw(g, id, overlayStep, x, y, false);
      // advanceStep wraps to (0, 0) after the last step, which marks the end of a run that does
      // not loop.
      return !loop && overlayStep[0] == 0 && overlayStep[1] == 0;
   }

   public static short readShort(byte high, byte low) {
      // & 255 stops the low byte's sign from spreading: high 1, low -1 gives 511.
      return (short)(high << 8 | low & 255);
   }

   /** Opens /bin/name through the MIDlet's class loader. */
   public static DataInputStream openResource(String name) {
      return new DataInputStream("".getClass().getResourceAsStream("/bin/" + name));
   }

   /** A map cell. */
   public static final class Cell {
      public short col;
      public short row;
   }
}
