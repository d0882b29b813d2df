import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
   public static final byte[] excludedIds = new byte[0];
   public static final byte[] pairTable = new byte[]{0, 1, 1, 2, 2, 1, 3, 2, 4, 4, 5, 3, 6, 3, 7, 3, 8, 4, 9, 3, 10, 3, 11, 3, 12, 3,
           13, 2, 14, 3, 15, 3, 16, 3, 17, 2, 18, 1, 19, 1, 20, 1, 21, 1, 22, 1, 23, 1, 24, 1, 25, 1, 26, 1, 27, 1, 28,
           2, 29, 1, 30, 1, 31, 1};
   /**
    * Reads a static field through a null cast, so no NullPointerException is thrown. The value is
    * simply the length of excludedIds.
    */
   public static final int dataLength = ((GameCanvas)null).excludedIds.length;
   public static int halfSize = 104;
   public static int hudY = 104;
   public static int cameraX3 = 0;
   public static int cameraY2 = 0;
   public static Sprite[] sprites;
   public static Sprite font;
   public static Sprite auxSprite;
   public static int frameCount2;
   public static String version = "x.x.x";
   private static String versionKey = "MIDlet-Version";
   private static String appName = "Chuk";
   public static GameCanvas instance;
   public static boolean paused = false;
   public static int currentLevel2 = -1;
   public static boolean debugMode = false;
   public static boolean paused2;
   public static long frameTime;
   public static int counter = 0;
   private static long startTime4 = 0L;
   /**
    * Starts below zero so the run loop can tell that no frame has finished yet and skip the sleep
    * on the first pass.
    */
   private static long endTime = -1L;
   public static Image background;
   public static Graphics screenGraphics;
   public static Graphics frontBuffer;
   public static int animTick;
   public static int stage2;
   public static int frameCount3;
   public static int[] codeTable = new int[]{60, 1, 131074, 77, 61, 3, 59, 15, 4, 5, 60, 54};
   public static int[] digitKeyCodes = new int[]{77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 53, 54};
   public static int[] actionCodes = new int[]{3, 7, 9, 11, 14, 53, 54};
   public static int[] battleItems = new int[]{60, 30, 40, 7, 9, 15, 0, 5, 53, 54};
   public static int scrollOffset = 0;
   public static int[] tileIndices = new int[]{16, 17, 18, 19, 53, 54};
   public static int[] currentMenu;
   public static int menuLength;
   public static byte[] resourceBuffer = new byte[40];
   public static byte lastRowOffset = 0;
   public static int loadCount = 0;
   public static int menuPage;
   public static int gold = 0;
   public static int[] savedScreens = new int[8];
   public static int[][] levelTable = new int[8][];
   public static int[] savedSelections = new int[8];
   public static int actionCount2 = -1;
   public static boolean inBattle = false;
   public static int arrowY;
   public static boolean hardModeFlag = false;
   public static int countB2 = 0;
   public static int rightAction = 0;
   public static boolean battleFlag = true;
   public static int lastTime = 0;
   public static int energy;
   public static int health = 0;
   public static long startTime2 = 0L;
   public static Image splashImage;
   public static boolean autoFlag = false;
   private static int bytesRead = 0;
   public static int armor = -1;
   public static int ammo;
   public static int elapsedTicks = 0;
   public static int actionCount = -1;
   public static int bankCount = -1;
   public static byte[] levelData;
   public static int cellCount;
   public static short[] cellIds;
   public static byte[] cellSizes;
   public static int listBottom;
   public static short[] objectOffsets;
   public static byte[] palette;
   public static boolean[] flags;
   public static int[] flagsTable;
   public static byte[] objectMap;
   public static byte[] objectFlags;
   public static int[] lastScriptPos;
   public static int[] frameTable;
   public static int[] offsets;
   public static int[] moveDx;
   public static int[] counts;
   public static Sprite2[] items;
   public static Sprite2[] objectShapes;
   public static int groupCount;
   public static int cameraX;
   public static boolean hasHero;
   public static Sprite2 followTarget;
   public static int cursorX;
   public static int cursorY;
   public static short[] levelStars = new short[128];
   public static Sprite2 previousHero = null;
   public static int animStep;
   public static boolean dirty;
   public static int cachedCount = -1;
   public static int cameraOffsetX = 0;
   public static int cameraOffsetY = 0;
   public static int columnCount;
   public static int moveCount;
   public static int menuMode;
   public static final int[] itemCosts = new int[]{334, 339, 347, 350, 353};
   public static boolean showText = false;
   public static int pageIndex;
   public static Sprite2 activeAction;
   public static long eventTime;
   public static Sprite2 selectedEntity;
   public static long warningTime;
   public static long cooldown2;
   public static Sprite2 eventQueue;
   public static long actionTimeout;
   public static long freezeTime;
   public static Sprite2 focusSprite;
   public static byte cameraMode;
   public static int cursorX2;
   public static int cursorY2;
   public static boolean cameraEnabled = false;
   public static int cameraLimitX = 0;
   public static int cameraLimitY = 0;
   public static int columnCount2 = -1;
   public static int lastGridY = -1;
   public static boolean loaded = false;
   public static Sprite2 pendingEvent = null;
   public static int currentLevel = 0;
   public static int hintTimer = 0;
   public static int itemOffset = 0;
   public static final int[] scaleA = new int[]{10, 15, 20};
   public static final int[] scaleB = new int[]{20, 25, 30};
   public static final int[] scaleC = new int[]{30, 35, 40};
   public static final int[] scaleD = new int[]{40, 45, 50};
   public static final int[] scaleE = new int[]{50, 75, 100};
   /**
    * Each row holds six values.
    */
   public static final int[][] levelTable2 = new int[][]{{500, 250, 100, 0, 0, 0}, {500, 500, 400, 200, 0, 0}, {500, 500, 500, 400, 200, 0}};
   public static int bodyFrame = 0;
   public static int gameState;
   public static int nextScreen = -1;
   public static int tickCount;
   public static int deferredSetup = 1;
   public static int levelIndex = -1;
   public static int gameMode = -1;
   public static Sprite2 activeActor;
   public static Sprite2 camera;
   public static int fillColor = 0;
   public static int bonusCounter;
   public static int comboCount;
   public static int fadeStep;
   public static int inputX;
   public static int ambientLevel;
   public static byte[] stateBytes;
   public static int banner;
   public static int selectedItem;
   public static int textOffsetX;
   public static int fadeStep2;
   public static final int[] stepTable = new int[]{262144, 128, 512, 8, 2, 262144};
   public static int resetFlag = 0;
   public static int frameCount = 0;
   public static final int[] comboMasks = new int[]{262144, 2, 8, 512, 128, 262144};
   public static int comboPos = 0;
   public static int comboTimeout = 0;
   public static int lastU = -1;
   public static int effectTimer;
   public static byte[] effectData;
   public static int effectX;
   public static int effectY;
   public static byte effectType;
   public static byte effectFrame;
   public static int viewX;
   public static int viewY;
   public static int cameraOffsetX2 = 0;
   public static int cameraOffsetY2 = 0;
   public static int clipW = 208;
   public static int clipHeight = 208;
   public static int clipTop;
   public static boolean clipEnabled;
   public static boolean busy = false;
   public static int hintX;
   public static final int[][] textPages = new int[][]{new int[]{306, 307, 308}, new int[]{309, 310}, new int[]{311, 312}, new int[]{313, 314}, new int[]{315, 316}, new int[]{319, 320}, new int[]{323, 324}, new int[]{327, 328}, new int[]{331, 332}};
   public static int slideY = 169;
   public static int slideTimer = 0;
   /**
    * bodyFrames and flags2 both have nine entries, the same count as levelIds.
    */
   public static final int[] bodyFrames = new int[]{0, 0, 0, 1, 1, 2, 2, 0, 1};
   public static final int[] flags2 = new int[]{2, 2, 2, 1, 1, 0, 0, 2, 1};
   public static final int[] paletteColors = new int[]{8640241, 16777215, 9891071};
   public static final int[] scrollLocked = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   public static final int[] timeLimits = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 60, -1, -1, -1};
   public static final int[] levelIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
   public static int elapsed;
   public static int loadedLevel = -1;
   public static byte[] imageData;
   public static int mapWidth;
   public static int mapHeight;
   public static int scrollLimit;
   public static boolean finished = false;
   public static int cameraX2;
   public static int cameraY;
   public static int savedState;
   public static boolean dirty2 = false;
   public static boolean finished2 = false;
   public static int pendingKey;
   public static byte[] textBitmap;
   public static byte[] subtitleBitmap;
   public static long startTime3;
   public static int highlightIndex;
   public static boolean[] spriteEnabled = new boolean[40];
   public static boolean stateChanged = false;
   public static boolean layoutChanged = false;
   public static boolean scriptRunning;
   public static int objectCount;
   public static int maxY = 0;
   public static int scriptBase = 0;
   public static int stage;
   public static boolean gameOver;
   public static boolean attackPending = false;
   public static boolean exiting = false;
   public static int activeSlot = 0;
   /**
    * Every row holds 17 values and rows are indexed together with upgradeLevels, so adding a row
    * also grows that array.
    */
   public static final int[][] gameDataTable = new int[][]{new int[]{398, 412, 0, 0, 15, -1, -1, -1, -1, -1, 2000, -1, -1, -1, -1, 88, 2}, new int[]{407, 421, 171, 0, 5, -1, -1, -1, -1, -1, 3000, -1, -1, -1, -1, 88, 2}, new int[]{411, 425, 57, 1, 80, 25, 0, 44, 0, 13, 0, -1, -1, -1, -1, 60, 2}, new int[]{405, 419, 31, 1, 20, 20, 0, 5, 0, 2, 1500, -1, -1, -1, -1, 88, 0}, new int[]{399, 413, 0, 2, 30, -1, -1, -1, -1, -1, 2000, -1, -1, -1, -1, 88, 2}, new int[]{405, 419, 201, 3, 20, 20, 0, 5, 0, 2, 2000, -1, -1, -1, -1, 88, 1}, new int[]{403, 417, 55, 5, 60, 20, 0, 83, 0, 8, 2500, 83, 84, 83, 84, 60, 1}, new int[]{402, 416, 53, 7, 35, 20, 0, 83, 0, 4, 3000, 79, 80, 81, 82, 60, 1}, new int[]{408, 422, 171, 6, 10, -1, -1, -1, -1, -1, 2500, -1, -1, -1, -1, 88, 2}};
   public static int itemCount = 0;
   /**
    * One byte per gameDataTable row. This must stay below gameDataTable, because static
    * initializers run in textual order and the table would still be null here.
    */
   public static byte[] upgradeLevels = new byte[gameDataTable.length];
   public static int cooldown;
   public static int attackTicks;
   public static Sprite2 playerSprite;
   public static Sprite2 selectorSprite;
   public static Sprite2 targetSprite;
   public static Sprite2 enemySprite;
   public static int spawnX = 88;
   public static int spawnY = 180;
   public static boolean needsRedraw2 = false;
   public static int levelIndex2 = -1;
   public static Sprite2[] buildings = new Sprite2[50];
   public static Sprite2[] doorList = new Sprite2[25];
   public static Sprite2[] bulletSprites = new Sprite2[25];
   public static Sprite2[] enemyList = new Sprite2[100];
   public static Sprite2[] itemSprites = new Sprite2[100];
   public static Sprite2[] switchList = new Sprite2[25];
   public static Sprite2[] doorSprites = new Sprite2[1];
   public static Sprite2[] itemList = new Sprite2[50];
   public static Sprite2[] coinList = new Sprite2[50];
   public static Sprite2[] particleSprites = new Sprite2[10];
   public static Sprite2 bossSprite = null;
   public static Sprite2[] gateList = new Sprite2[10];
   public static Sprite2[] effectEntities = new Sprite2[50];
   public static Sprite2 bossA = null;
   public static Sprite2 bossActor = null;
   public static Sprite2 keyActor = null;
   public static Sprite2[] activeSprites = new Sprite2[200];
   public static int objectCount2 = 0;
   public static Sprite2[] staticSprites = new Sprite2[128];
   public static int staticCount = 0;
   public static int deferredCount = 0;
   public static Sprite2[] deferredSprites = new Sprite2[50];
   public static int hudCount = 0;
   public static Sprite2[] hudSprites = new Sprite2[10];
   public static Sprite2[] actorSlots = new Sprite2[328];
   public static boolean deferring;
   public static int[] drawOrder = new int[200];
   public static int[] sortIndex = new int[100];
   public static int[] sortKeys = new int[100];
   public static int renderCount;
   public static int itemCount2;
   public static byte[] tileLayer = new byte[100];
   public static short[] tileSpriteIndex = new short[100];
   public static byte[] tileKind = new byte[100];
   public static short[] tileX = new short[100];
   public static short[] tileY = new short[100];
   public static boolean[] objectActive = new boolean[100];
   public static Sprite2[] itemSprites2 = new Sprite2[25];
   public static short[] cellEntries;
   public static short[] cellStart;
   public static int[] cellCounts = new int[3];
   public static short[][] cellIndexLists = new short[3][50];
   /**
    * This is the same array as cellIndexLists[2], not a copy. Writes through either name are seen
    * by both, and replacing cellIndexLists[2] would break the link.
    */
   public static short[] objectIndexes = cellIndexLists[2];
   public static int lastCellX;
   public static int lastCellY;
   public static int gridCols;
   public static int gridRows;
   public static int saveHeaderSize = 236;
   public static boolean loadFailed = false;
   public static boolean saveEnabled = true;
   public static byte[] extraData;
   public static byte editMode = -1;
   public static int[] snowX;
   public static int[] snowY;
   public static int[] snowSpeed;
   public static int[] streakX;
   public static int[] streakY;
   public static int weatherIntensity = 0;
   public static int weatherTarget = 0;
   public static int weatherTimer = 0;
   public static int weatherPhase = 8;
   public static int weatherThreshold = 48;
   public static int weatherTimeLimit = 10;
   public static Random random = new Random();
   public static short[] levelData2;
   public static int[] actorLinks;
   public static boolean soundEnabled = true;
   public static boolean vibrationEnabled = true;
   public static int currentSoundId = -2;
   public static byte[][] soundData;
   public static int[] soundTypes;
   public static Player currentPlayer;
   public static long lastVibrateTime = 0L;
   public static byte[] soundSlotMap;
   public static String[] soundMimeTypes = new String[]{"audio/x-wav", "audio/midi", "audio/amr"};
   public static final byte[] soundHeaderBytes = new byte[]{82, 77, 35};
   public static boolean soundDisabled = false;
   public static int inputLockTicks;
   public static int heldKeys;
   public static int keyState;
   public static int prevHeldKeys;
   public static int idleTicks = 0;
   public static int repeatCountdown = -1;
   public static int repeatKey;
   public static boolean repeatFired = false;
   private static int pendingPressed;
   private static int pendingReleased;
   public static int[] keyBuffer = new int[32];
   public static int keyWriteIndex = 0;
   public static int keyCount = 0;
   public static byte[][] blockData = new byte[2][];
   public static short[][] blockOffsets = new short[2][];
   public static String currentResource;
   public static int[] resourceOffsets;
   public static int resourceCount;
   public static byte[][] resourceCache;
   public static boolean timerSuspended = true;
   public static long lastFrameTime = 0L;
   public static long playTimeMs = 0L;
   public static int seconds = 0;
   public static int bestScore = 0;
   public static boolean newRecord;
   public static int score = 0;
   public static boolean needsRedraw = false;
   public static int bonusCount = 0;
   public static int coins = 0;
   public static boolean hovering = false;
   public static short countA;
   public static short countB;
   public static short countC;
   public static short countD;
   public static short coins2;
   public static short attempts;
   public static short bonus;
   public static short counterH;
   public static short counterI;
   public static short counterJ;
   public static short counterK;
   public static short counterL;
   public static short counterM;
   public static short baseBonus;
   public static short state;
   public static int hoverX;
   public static int textY;
   public static int hoverY;
   public static int baseX;
   public static int mode = 0;

   public GameCanvas() {
      // Switches to full-screen mode before the canvas is shown.
      this.setFullScreenMode(true);
      Display.getDisplay(GloftCHUK.getInstance()).setCurrent(this);
      // Set before the game thread starts, so run() and any static helper can already reach the
      // instance.
      instance = this;
      (new Thread(this)).start();
   }

   private static GameCanvas getInstance() {
      return instance;
   }

   /**
    * Called by the platform when the canvas becomes visible again.
    */
   public final void showNotify() {
      onResume();
   }

   private static void onResume() {
      Thread.yield();
      paused = false;
      cameraX3 = -1;
      resetInputState(5);

      // actionCount2 starts at -1, so it is checked before indexing the eight-entry savedScreens.
      if(actionCount2 >= 0 && savedScreens != null && savedScreens[actionCount2] == 6) {
         cameraY2 = -1;
      }

      if (getScreen() == 5) {
         menuLength = 1;
      }

   }

   /**
    * Called by the platform when the canvas is hidden, and used to pause the game.
    */
   public final void hideNotify() {
      Thread.yield();
      pauseGame();
   }

   public final void activate() {
      Display.getDisplay(GloftCHUK.getInstance()).setCurrent(this);
   }

   /**
    * Sets the flag the run loop checks, silences sound and clears input before any screen-specific
    * handling.
    */
   private static void pauseGame() {
      paused = true;
      cameraX3 = -1;
      stopSound();
      resetInputState(3);
      gold = 0;
      int screen;
      switch(screen = getScreen()) {
      case 2:
      case 6:
         return;
      case 4:
         // On screen 4, currentLevel2 is set to 2 only when isReadyToStart() holds.
         if(isReadyToStart()) {
            currentLevel2 = 2;
         }
         break;
      default:
         break;
      }
   }

   public static void refresh() {
      stopSound();
      // The record is stored only when both flags are set. Sound is stopped first in every case.
      if(loadFailed && saveEnabled) {
         storeRecord(true);
      }

   }

   public final void run() {
      setScreen(0);
      Sprite.init();

      while(!debugMode) {
         frameTime = System.currentTimeMillis();
         boolean sleepAllowed = true;
         // These states run without the frame-rate sleep. States 0 and 1 only skip it unless
         // stage2 is 1 or armor is -2 respectively.
         if(frameCount3 == 21 || frameCount3 == 10 || frameCount3 == 0 && stage2 != 1 || frameCount3 == 1 && armor != -2) {
            sleepAllowed = false;
         }

         if(endTime < 0L) {
            sleepAllowed = false;
         }

         long sinceFrame;
         if(sleepAllowed) {
            // Caps the frame rate at one frame every 62 ms
            try {
               // The gap is measured from the end of the previous frame. If it was 40 ms, the
               // sleep is 22 ms. If 62 ms or more have already passed, a 10 ms sleep still gives
               // other threads time.
               if((sinceFrame = frameTime - endTime) < 62L) {
                  Thread.sleep(62L - sinceFrame);
               } else {
                  Thread.sleep(10L);
               }
            } catch (Exception sleepError) {
               ;
            }
         }

         // The time is read again after the sleep, so endTime and counter reflect the moment the
         // frame actually starts.
         frameTime = System.currentTimeMillis();
         endTime = frameTime;
         // counter is the number of milliseconds between the starts of two consecutive loop
         // passes, including the sleep.
         counter = (int)(frameTime - startTime4);
         startTime4 = frameTime;
         Thread.yield();
         // While paused, the loop still sleeps and updates its timing but skips input, update and
         // painting.
         if(paused) {
            continue;
         }

         updateInput();
         // paused2 is false only while updateFrame runs.
         paused2 = false;
         updateFrame();
         paused2 = true;
         // serviceRepaints blocks until the paint finishes, so drawing never overlaps the next
         // update.
         this.repaint();
         this.serviceRepaints();
         // The second clause is always true when the first holds, so this reduces to state 4 and
         // isReadyToStart().
         if(frameCount3 == 4 && (frameCount3 != 4 || isReadyToStart())) {
            // Setting the start 1 ms in the past makes seconds at least 1 below, so this start-up
            // branch is not taken again on the next frame.
            if(seconds == 0) {
               playTimeMs = System.currentTimeMillis() - 1L;
            }

            // After a pause, shift the start time so the paused span is not counted
            if(timerSuspended) {
               // A fresh start was just set above, so it needs no shift. Only a resumed run adds
               // the time since the last counted frame.
               if(seconds != 0) {
                  playTimeMs += System.currentTimeMillis() - lastFrameTime;
               }

               timerSuspended = false;
            }

            // Remembers the last counted moment so that the length of a later suspension can be
            // added to playTimeMs.
            lastFrameTime = System.currentTimeMillis();
            // Despite its name, seconds holds elapsed milliseconds, cast to int.
            seconds = (int)(System.currentTimeMillis() - playTimeMs);
         } else {
            // Any frame outside state 4, or before isReadyToStart() holds, suspends the play
            // timer.
            timerSuspended = true;
         }

         // Matches a five-key sequence, one key bit index per byte of the constant
         if(frameCount2 < 5 && keyState != 0) {
            // The shift (5 - frameCount2 - 1) << 3 parses as (4 - frameCount2) * 8, since shift
            // binds looser than subtraction. With frameCount2 = 0 it reads the byte at bit 32, and
            // with frameCount2 = 4 it reads the lowest byte.
            if((keyState & 1 << (int)(77326780163L >> (5 - frameCount2 - 1 << 3) & 255L)) != 0) {
               ++frameCount2;
            } else {
               frameCount2 = 0;
            }
         }
      }

      // The loop ends only when debugMode becomes true, and then the MIDlet is destroyed.
      GloftCHUK.getInstance().destroyApp(true);
   }

   private static void updateFrame() {
      // Any exception thrown by a state handler is swallowed, so that frame's work is dropped and
      // the loop keeps running.
      try {
         // Both counters advance once per unpaused frame, before dispatch, whatever the state.
         ++animTick;
         ++stage2;
         // States without a case here do nothing during the update step.
         switch (frameCount3) {
            case 0: {
               loadStage();
               break;
            }
            case 1: {
               updateStage2();
               break;
            }
            case 2: {
               updateFrame2();
               break;
            }
            case 4: {
               updateGame();
               break;
            }
            case 5: {
               handleMenuInput();
               break;
            }
            case 6: {
               tickInput();
               break;
            }
            case 10: {
               runCurrentStage();
               break;
            }
            case 11: {
               cleanupStage();
               break;
            }
            case 12: {
               updateLoad();
               break;
            }
            case 13: {
               updateMenu();
               break;
            }
            case 14: {
               processKeys();
               break;
            }
            case 21: {
               Sprite.updateAll();
               int action = 0;
               // The first matching mask wins, so if several keys are held, the earlier test
               // decides. Both 16416 and 65536 give action 25.
               if ((keyState & 32768) != 0) {
                  action = 26;
               } else if ((keyState & 65536) != 0) {
                  action = 25;
               } else if ((keyState & 16416) != 0) {
                  action = 25;
               } else if ((keyState & 1028) != 0) {
                  action = 21;
               } else if ((keyState & 2304) != 0) {
                  action = 32;
               } else if ((keyState & 4112) != 0) {
                  action = 23;
               } else if ((keyState & 8256) != 0) {
                  action = 24;
               }
               boolean ready;
               // Only when processAction returns true does the menu change. A push or pop is then
               // chosen by whether sprites[43] is null.
               if (ready = Menu.processAction(action)) {
                  if (sprites[43] == null) {
                     setScreen(11);
                     pushMenu();
                  } else {
                     popMenu();
                  }
               }
               break;
            }
            case 23: {
               handleInput();
               break;
            }
            case 24: {
               updateStage();
               break;
            }
            case 25: {
               updateState();
               break;
            }
            case 100: {
               updateTitle();
               break;
            }
            case 101: {
               resetSelection();
               break;
            }
         }
      } catch (Exception ex) {
      }
   }
}
